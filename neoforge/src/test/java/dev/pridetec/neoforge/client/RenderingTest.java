/*
 * Hits panes on the server and checks what the client draws. The checks cover holes left open,
 * full-bright glints along cracks, a scorch tint after a fireball, the replaced block's colour,
 * and the crack renderer. quads waits until the client's GlassData matches the server's and its
 * model has built quads. at, covers and glint read the packed vertex ints of those quads, where
 * each vertex is 8 ints in the block format: position 0 to 2, colour 3, uv 4 to 5, light 6, normal
 * 7.
 */
package dev.pridetec.neoforge.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.neoforge.GlassData;
import dev.pridetec.neoforge.PrideTec;
import dev.pridetec.neoforge.SyncTest;
import dev.pridetec.neoforge.TestGame;
import dev.pridetec.stubs.neoforge.StandInGame;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Damaged glass is drawn by the mod's model, colours and block-entity renderer. */
class RenderingTest {
    /** The client's GlassData at pos once it matches the server's, and its model's quads once they are built. */
    static List<BakedQuad> quads(BlockPos pos, GlassData server) {
        StandInGame game = TestGame.get();
        // Heat is compared separately as well, so scorch tests wait until the client's heat
        // matches the server's.
        TestGame.tickUntil(() -> SyncTest.sameOnClient(pos, server) && server.heat() == ((GlassData) game.client.level.getBlockEntity(pos)).heat(), 400);
        GlassData data = (GlassData) game.client.level.getBlockEntity(pos);
        var model = game.client.getBlockRenderer().getBlockModel(data.getBlockState());
        assertInstanceOf(PaneModel.class, model);
        // The model can report no quads until they are built, so this waits up to 400 ticks.
        TestGame.tickUntil(() -> !model.getQuads(data.getBlockState(), null, RandomSource.create(), data.getModelData(), null).isEmpty(), 400);
        return model.getQuads(data.getBlockState(), null, RandomSource.create(), data.getModelData(), null);
    }

    static float at(BakedQuad quad, int vertex, int component) {
        // The float is read from its int bits. For example, vertex 2's y is at index 2 * 8 + 1 =
        // 17.
        return Float.intBitsToFloat(quad.getVertices()[vertex * 8 + component]);
    }

    /** Whether the quad, on a face across z, covers the point (x, y). */
    static boolean covers(BakedQuad quad, double x, double y) {
        int sign = 0;
        for (int v = 0; v < 4; v++) {
            int w = (v + 1) % 4;
            // This is the 2D cross product of edge v→w with the vector from v to the point. For a
            // convex quad, the point is inside when every non-zero cross has the same sign.
            double cross = (at(quad, w, 0) - at(quad, v, 0)) * (y - at(quad, v, 1)) - (at(quad, w, 1) - at(quad, v, 1)) * (x - at(quad, v, 0));
            // A point on an edge's line adds no sign. If every cross is zero, sign stays 0 and the
            // result is false.
            if (Math.abs(cross) < 1e-9) continue;
            if (sign != 0 && (int) Math.signum(cross) != sign) return false;
            sign = (int) Math.signum(cross);
        }
        return sign != 0;
    }

    static boolean glint(BakedQuad quad) {
        // Index 6 is the first vertex's packed light; 0x00F000F0 is full block and sky light,
        // which marks crack quads drawn as glints.
        return quad.getSprite().contents().getPath().equals("block/crack") && quad.getVertices()[6] == 0x00F000F0;
    }

    @Test
    void damagedPaneIsDrawnOpenWithGlintsScorchedAfterFireballAndTinted() {
        StandInGame game = TestGame.get();
        BlockPos pane = new BlockPos(210, 64, 200);
        GlassData server = SyncTest.hit(pane, SyncTest.shoot(pane, 3.0), () -> {});
        var hole = server.glass().hits().getFirst();
        // The first hit's point is open on the server, so the client's model must leave a gap
        // there.
        assertFalse(server.glass().solid(hole.u(), hole.v()));
        List<BakedQuad> quads = quads(pane, server);
        assertTrue(quads.stream().anyMatch(RenderingTest::glint));
        assertTrue(quads.stream().filter(q -> !glint(q) && q.getDirection().getAxis() == net.minecraft.core.Direction.Axis.Z)
                .noneMatch(q -> covers(q, hole.u(), hole.v())), "the hole stays open");
        assertTrue(quads.stream().filter(q -> !glint(q)).anyMatch(q -> covers(q, 0.1, 0.1) || covers(q, 0.9, 0.9)), "the rest of the pane is drawn");
        // Index 3 is the first vertex's colour; -1 is opaque white, meaning untinted.
        assertTrue(quads.stream().allMatch(q -> q.getVertices()[3] == -1), "unscorched");

        BlockPos scorched = new BlockPos(214, 64, 200);
        SyncTest.frame(scorched);
        SmallFireball fireball = TestGame.spawn(new SmallFireball(game.level, 214.5, 64.5, 197.5));
        // The fireball starts 2.5 blocks in front of the pane's centre and moves +z at 1 per tick.
        fireball.setDeltaMovement(0, 0, 1.0);
        TestGame.tickUntil(() -> game.level.getBlockEntity(scorched) instanceof GlassData data && data.heat() > 0, 60);
        TestGame.tickUntilIdle();
        // At least one quad's colour differs from -1, meaning a scorch tint is drawn.
        assertTrue(quads(scorched, (GlassData) game.level.getBlockEntity(scorched)).stream().anyMatch(q -> q.getVertices()[3] != -1));

        // Damaged glass takes the colour of the block it replaced; CrackOverlay draws its cracks.
        game.client.getBlockColors().register((state, level, pos, tint) -> 0x3366CC, Blocks.GLASS_PANE);
        GlassData data = (GlassData) game.client.level.getBlockEntity(pane);
        assertEquals(0x3366CC, game.client.getBlockColors().getColor(data.getBlockState(), game.client.level, pane, 0));
        // The mod's bare default state, with no level or position, gets -1, meaning no tint.
        assertEquals(-1, game.client.getBlockColors().getColor(PrideTec.PANE.get().defaultBlockState(), null, null, 0));
        assertInstanceOf(CrackOverlay.class, game.client.getBlockEntityRenderDispatcher().getRenderer(data));
    }
}
