/*
 * Builds two overlay render types and exposes them as static constants: GLINT draws one fixed
 * crack texture with the emissive translucent entity shader, while FROST samples the block atlas
 * with the ordinary translucent entity shader. Both use the new-entity vertex format in quads with
 * a 1536-byte buffer and request sorting on upload, which translucent geometry needs to blend in
 * back-to-front order. Both also disable face culling, so each quad shows from both sides, and
 * apply the lightmap and overlay. Only GLINT writes depth, so frost drawn afterwards can't hide
 * geometry behind it.
 */
package dev.pridetec.neoforge.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/** Custom overlay layers: the crack texture and frost. */
final class GlassRenderTypes extends RenderType {
    /**
     * Extending RenderType exists only to reach its protected static create method and shard
     * constants. The private constructor keeps the class from being instantiated.
     */
    private GlassRenderTypes() {
        // These arguments only satisfy the superclass constructor signature. Nothing here calls
        // this constructor, so they never become a live render type.
        super("unused", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 0, false, false, () -> { }, () -> { });
    }

    /** Crack layer: crack texture drawn with the emissive translucent entity shader. */
    static final RenderType GLINT = create("pridetec_glint", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 1536, false, true,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                    .setTextureState(new TextureStateShard(
                            ResourceLocation.fromNamespaceAndPath("pridetec", "textures/block/crack.png"), false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_DEPTH_WRITE)
                    .createCompositeState(false));

    /** Frost layer: translucent block-atlas textures that write color but not depth. */
    static final RenderType FROST = create("pridetec_frost", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 1536, false, true,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new TextureStateShard(InventoryMenu.BLOCK_ATLAS, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setOverlayState(OVERLAY)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));
}
