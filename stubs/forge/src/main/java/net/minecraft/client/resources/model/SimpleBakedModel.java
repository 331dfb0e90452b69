// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.SimpleBakedModel: the faces of a block state's outline boxes.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> quads = new ArrayList<>();
    private final TextureAtlasSprite sprite;

    /** One quad per face of each box of the state's outline shape, in the block vertex layout (x, y, z, colour, u, v, light, normal). */
    public SimpleBakedModel(BlockState state, TextureAtlasSprite sprite) {
        this.sprite = sprite;
        // Geometry comes from the outline shape, where Minecraft bakes quads from the model's JSON
        // elements.
        for (AABB b : state.m_60651_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_, CollisionContext.m_82750_()).m_83299_())
            for (Direction d : Direction.values()) quads.add(face(b, d));
    }

    private BakedQuad face(AABB b, Direction d) {
        double[][] corners = new double[4][];
        double lo = 0, hi = 1;
        for (int i = 0; i < 4; i++) {
            boolean s = i == 1 || i == 2, t = i >= 2;
            corners[i] = switch (d.m_122434_()) {
                case X -> new double[] {d.m_122429_() > 0 ? b.f_82291_ : b.f_82288_, s ? b.f_82292_ : b.f_82289_, t ^ d.m_122429_() > 0 ? b.f_82293_ : b.f_82290_};
                case Y -> new double[] {s ? b.f_82291_ : b.f_82288_, d.m_122430_() > 0 ? b.f_82292_ : b.f_82289_, t ^ d.m_122430_() < 0 ? b.f_82293_ : b.f_82290_};
                case Z -> new double[] {t ^ d.m_122431_() < 0 ? b.f_82291_ : b.f_82288_, s ? b.f_82292_ : b.f_82289_, d.m_122431_() > 0 ? b.f_82293_ : b.f_82290_};
            };
        }
        int[] raw = new int[32];
        for (int i = 0; i < 4; i++) {
            double[] c = corners[i];
            for (int k = 0; k < 3; k++) raw[i * 8 + k] = Float.floatToRawIntBits((float) c[k]);
            raw[i * 8 + 3] = -1;
            double u = d.m_122434_() == Direction.Axis.X ? c[2] : c[0], v = d.m_122434_() == Direction.Axis.Y ? c[2] : 1 - c[1];
            // The UVs come from corner positions clamped to 0..1, where Minecraft uses each face's
            // own UV from the model.
            raw[i * 8 + 4] = Float.floatToRawIntBits(sprite.m_118367_(16 * Math.max(lo, Math.min(hi, u))));
            raw[i * 8 + 5] = Float.floatToRawIntBits(sprite.m_118393_(16 * Math.max(lo, Math.min(hi, v))));
        }
        return new BakedQuad(raw, -1, d, sprite, true, true);
    }

    @Override public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        // A null side gives no quads here, where Minecraft returns the model's unculled quads.
        if (side == null) return List.of();
        List<BakedQuad> out = new ArrayList<>();
        for (BakedQuad q : quads) if (q.m_111306_() == side) out.add(q);
        return out;
    }
    @Override public TextureAtlasSprite m_6160_() { return sprite; }
}
