/*
 * Subclasses RenderType to reach its protected factory and state shards, and builds two quad
 * render types with m_173215_. Both use format f_85812_, size argument 1536 and the flags false,
 * true, and both share the same shards except for the shader shard, the texture and the m_110687_
 * shard. GLINT samples the crack texture, while FROST samples InventoryMenu.f_39692_.
 */
package dev.pridetec.forge.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

final class GlassRenderTypes extends RenderType {
	/**
	 * Private and never called here; it exists only to satisfy the superclass constructor.
	 */
	private GlassRenderTypes() {
		super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 0, false, false, () -> {
		}, () -> {
		});
	}

	static final RenderType GLINT = m_173215_("pridetec_glint", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 1536, false, true,
			RenderType.CompositeState.m_110628_()
					.m_173292_(f_234323_)
					.m_173290_(new TextureStateShard(new ResourceLocation("pridetec", "textures/block/crack.png"), false, false))
					.m_110685_(f_110139_)
					.m_110661_(f_110110_)
					.m_110671_(f_110152_)
					.m_110677_(f_110154_)
					.m_110687_(f_110114_)
					.m_110691_(false));

	/**
	 * Apart from the texture, it differs from GLINT only in shader shard f_173066_ and m_110687_
	 * shard f_110115_.
	 */
	static final RenderType FROST = m_173215_("pridetec_frost", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 1536, false, true,
			RenderType.CompositeState.m_110628_()
					.m_173292_(f_173066_)
					.m_173290_(new TextureStateShard(InventoryMenu.f_39692_, false, false))
					.m_110685_(f_110139_)
					.m_110661_(f_110110_)
					.m_110671_(f_110152_)
					.m_110677_(f_110154_)
					.m_110687_(f_110115_)
					.m_110691_(false));
}
