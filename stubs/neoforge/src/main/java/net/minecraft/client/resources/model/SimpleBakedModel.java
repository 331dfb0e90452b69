// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.model.SimpleBakedModel (Mojang names): the plain
// model this stand-in bakes for a block state, one textured quad per face of each collision box.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> unculled;
    private final Map<Direction, List<BakedQuad>> culled;
    private final TextureAtlasSprite particle;
    private final RenderType renderType;

    public SimpleBakedModel(List<BakedQuad> unculled, Map<Direction, List<BakedQuad>> culled, TextureAtlasSprite particle, RenderType renderType) {
        this.unculled = unculled; this.culled = culled; this.particle = particle; this.renderType = renderType;
    }

    /** Faces on the block boundary are culled quads of that side; inner faces are general quads. */
    public static SimpleBakedModel bake(BlockState state, TextureAtlasSprite sprite, RenderType renderType) {
        List<BakedQuad> unculled = new ArrayList<>();
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) culled.put(d, new ArrayList<>());
        // Quads are built from the state's shape boxes, not read from a model file, unlike
        // Minecraft, whose quads and cull sides come from the model JSON.
        for (AABB box : state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs())
            for (Direction face : Direction.values()) {
                BakedQuad quad = face(box, face, sprite);
                double at = face.getAxis().choose(face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? box.maxX : box.minX,
                        face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? box.maxY : box.minY,
                        face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? box.maxZ : box.minZ);
                boolean boundary = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? at >= 1 : at <= 0;
                (boundary ? culled.get(face) : unculled).add(quad);
            }
        return new SimpleBakedModel(unculled, culled, sprite, renderType);
    }

    private static BakedQuad face(AABB b, Direction face, TextureAtlasSprite sprite) {
        double[][] corners = switch (face) {
            case DOWN -> new double[][] {{b.minX, b.minY, b.maxZ}, {b.minX, b.minY, b.minZ}, {b.maxX, b.minY, b.minZ}, {b.maxX, b.minY, b.maxZ}};
            case UP -> new double[][] {{b.minX, b.maxY, b.minZ}, {b.minX, b.maxY, b.maxZ}, {b.maxX, b.maxY, b.maxZ}, {b.maxX, b.maxY, b.minZ}};
            case NORTH -> new double[][] {{b.maxX, b.maxY, b.minZ}, {b.maxX, b.minY, b.minZ}, {b.minX, b.minY, b.minZ}, {b.minX, b.maxY, b.minZ}};
            case SOUTH -> new double[][] {{b.minX, b.maxY, b.maxZ}, {b.minX, b.minY, b.maxZ}, {b.maxX, b.minY, b.maxZ}, {b.maxX, b.maxY, b.maxZ}};
            case WEST -> new double[][] {{b.minX, b.maxY, b.minZ}, {b.minX, b.minY, b.minZ}, {b.minX, b.minY, b.maxZ}, {b.minX, b.maxY, b.maxZ}};
            case EAST -> new double[][] {{b.maxX, b.maxY, b.maxZ}, {b.maxX, b.minY, b.maxZ}, {b.maxX, b.minY, b.minZ}, {b.maxX, b.maxY, b.minZ}};
        };
        int[] raw = new int[32];
        for (int v = 0; v < 4; v++) {
            double[] c = corners[v];
            double u = face.getAxis() == Direction.Axis.X ? c[2] : c[0], w = face.getAxis() == Direction.Axis.Y ? c[2] : 1 - c[1];
            raw[v * 8] = Float.floatToRawIntBits((float) c[0]);
            raw[v * 8 + 1] = Float.floatToRawIntBits((float) c[1]);
            raw[v * 8 + 2] = Float.floatToRawIntBits((float) c[2]);
            raw[v * 8 + 3] = -1;
            raw[v * 8 + 4] = Float.floatToRawIntBits(sprite.getU((float) u));
            raw[v * 8 + 5] = Float.floatToRawIntBits(sprite.getV((float) w));
        }
        // Tint index is always -1, and shade and ambient occlusion are always true; Minecraft
        // takes these from the model faces and the model.
        return new BakedQuad(raw, -1, face, sprite, true, true);
    }

    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return side == null ? unculled : culled.get(side); }
    @Override public TextureAtlasSprite getParticleIcon() { return particle; }
    /**
     * Always the one type passed to bake; NeoForge's model uses its render_type hint and otherwise
     * falls back to the block's registered layers.
     */
    @Override public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) { return ChunkRenderTypeSet.of(renderType); }
}
