/*
 * Checks how the client draws damaged glass: the pane and glass block models, the crack overlay,
 * the open hole, crack glints, frost, heat darkening and block colour tints. quads reads the
 * client block's model together with its block entity's model data. covers and inside test the
 * geometry of single quads from their raw vertex words. Each test hits glass through ClientGame
 * and waits for synced before reading the client's copy.
 */
package dev.pridetec.forge.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.core.GlassState;
import dev.pridetec.core.Polygons;
import dev.pridetec.forge.ClientGame;
import dev.pridetec.forge.GlassData;
import dev.pridetec.stubs.forge.ForgeGame;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Damaged glass as the client draws it. */
class RenderingTest {
    /** The quads the chunk renderer takes for the client's block at pos, with its model data. */
    static List<BakedQuad> quads(BlockPos pos) {
        ForgeGame game = ClientGame.game();
        BlockState state = game.client.f_91073_.m_8055_(pos);
        BakedModel model = game.client.m_91289_().m_110910_(state);
        // The block entity's model data is passed through the model, so the quads reflect the
        // client's glass state.
        var data = model.getModelData(game.client.f_91073_, pos, state, game.client.f_91073_.m_7702_(pos).getModelData());
        // A null side takes the quads not tied to one face; seed 1 keeps any random choice the
        // same from call to call.
        return model.getQuads(state, null, RandomSource.m_216335_(1), data, null);
    }

    static TextureAtlasSprite sprite(String name) {
        // Looks up a pridetec sprite by name, such as block/crack or block/frost.
        return ClientGame.game().client.m_91258_(InventoryMenu.f_39692_).apply(new ResourceLocation("pridetec", name));
    }

    /** Whether a quad facing north or south covers the pane point (x, y). */
    private static boolean covers(BakedQuad quad, double x, double y) {
        if (quad.m_111306_().m_122434_() != Direction.Axis.Z) return false;
        // Each vertex spans eight ints, and its first two hold x and y as float bits. Only the
        // first three vertices are read, so one triangle of the quad is tested.
        int[] raw = quad.m_111303_();
        double[] p = new double[6];
        for (int v = 0; v < 3; v++) {
            p[v * 2] = Float.intBitsToFloat(raw[v * 8]);
            p[v * 2 + 1] = Float.intBitsToFloat(raw[v * 8 + 1]);
        }
        // Each cross product tells which side of an edge the point lies on. For the triangle
        // (0,0), (1,0), (0,1) and the point (0.25, 0.25), they are 0.25, 0.5 and 0.25.
        double d1 = cross(p[0], p[1], p[2], p[3], x, y), d2 = cross(p[2], p[3], p[4], p[5], x, y), d3 = cross(p[4], p[5], p[0], p[1], x, y);
        // The point counts as covered when all three values are non-negative or all are
        // non-positive. Either winding is accepted, and points on an edge count too.
        return !(d1 < 0 || d2 < 0 || d3 < 0) || !(d1 > 0 || d2 > 0 || d3 > 0);
    }

    private static double cross(double ax, double ay, double bx, double by, double x, double y) {
        // Positive when (x, y) lies to the left of the line from a to b, negative to the right,
        // and zero on the line.
        return (bx - ax) * (y - ay) - (by - ay) * (x - ax);
    }

    @Test
    void damagedPaneIsDrawnByPaneModelWithHoleGlintsFrostScorchAndColours() throws Exception {
        ForgeGame game = ClientGame.game();
        BlockPos pos = ClientGame.pane(new BlockPos(-12, 64, 40));
        ClientGame.hit(pos);
        assertTrue(ClientGame.synced(pos));
        GlassData data = (GlassData) game.client.f_91073_.m_7702_(pos);
        BlockState state = game.client.f_91073_.m_8055_(pos);
        assertInstanceOf(PaneModel.class, game.client.m_91289_().m_110910_(state));
        assertInstanceOf(CrackOverlay.class, game.client.m_167982_().m_112265_(data));

        // The hole stays open: material quads cover solid glass and leave removed fragments bare.
        GlassState glass = data.glass();
        Polygons.P hole = null, solid = null;
        for (int i = 0; i < glass.fragments().size(); i++) {
            Polygons.P centre = Polygons.centre(glass.fragments().get(i));
            // Takes fragments whose removed flag and solidity test agree, keeping the last one of
            // each kind; fragments where the two disagree are skipped.
            if (glass.removed(i) && !glass.solid(centre.x(), centre.y())) hole = centre;
            else if (!glass.removed(i) && glass.solid(centre.x(), centre.y())) solid = centre;
        }
        assertNotNull(hole);
        assertNotNull(solid);
        TextureAtlasSprite material = game.client.m_91289_().m_110910_(data.original()).m_6160_();
        // Frost is switched off first, so the plain quads contain no frost to confuse the checks.
        GlassClientConfig.FROST.set(false);
        List<BakedQuad> plain = quads(pos);
        // The points are copied to effectively final locals so the lambdas can use them.
        Polygons.P open = hole, kept = solid;
        assertTrue(plain.stream().noneMatch(q -> q.m_173410_() == material && covers(q, open.x(), open.y())));
        assertTrue(plain.stream().anyMatch(q -> q.m_173410_() == material && covers(q, kept.x(), kept.y())));
        // Crack glints, at full brightness; frost only when the client config asks for it.
        assertTrue(plain.stream().anyMatch(q -> q.m_173410_() == sprite("block/crack") && q.m_111303_()[6] == 0x00F000F0));
        assertTrue(plain.stream().noneMatch(q -> q.m_173410_() == sprite("block/frost")));
        GlassClientConfig.FROST.set(true);
        assertTrue(quads(pos).stream().anyMatch(q -> q.m_173410_() == sprite("block/frost")));
        // Before heating, every material quad has the low 24 bits of word 3 all set; the fireball
        // check below looks for one that does not.
        assertTrue(quads(pos).stream().filter(q -> q.m_173410_() == material).allMatch(q -> (q.m_111303_()[3] & 0xFFFFFF) == 0xFFFFFF));

        // A fireball heats the pane: its quads darken around the heat point.
        SmallFireball fireball = ClientGame.spawn(new SmallFireball(game.level), new Vec3(pos.m_123341_() + kept.x(), pos.m_123342_() + kept.y(), pos.m_123343_() - 2.5), new Vec3(0, 0, 1));
        // The test waits for heat on the server first and then for sync, so the client copy is
        // read only after the heat has been sent.
        assertTrue(game.tickUntil(() -> ((GlassData) game.level.m_7702_(pos)).heat() > 0, 40) >= 0);
        assertTrue(ClientGame.synced(pos));
        assertTrue(((GlassData) game.client.f_91073_.m_7702_(pos)).heat() > 0);
        assertTrue(quads(pos).stream().filter(q -> q.m_173410_() == material).anyMatch(q -> (q.m_111303_()[3] & 0xFFFFFF) != 0xFFFFFF));

        // Block colours: the damaged pane takes its original block's tint through GlassModels' handler.
        game.client.m_91298_().m_92589_((s, level, at, tint) -> 0x3366CC, Blocks.f_50185_);
        assertEquals(0x3366CC, game.client.m_91298_().m_92577_(state, game.client.f_91073_, pos, 0));
        // Without a level and position, the damaged pane's colour is -1 rather than the original
        // block's tint.
        assertEquals(-1, game.client.m_91298_().m_92577_(state, null, null, 0));
    }

    @Test
    void damagedGlassBlockDrawsTheWallsOfItsHole() throws Exception {
        ForgeGame game = ClientGame.game();
        BlockPos pos = new BlockPos(-36, 64, 40);
        // The block below is set before the glass block is placed.
        game.level.m_46597_(pos.m_7918_(0, -1, 0), Blocks.f_50069_.m_49966_());
        game.level.m_46597_(pos, Blocks.f_50058_.m_49966_());
        Arrow arrow = new Arrow(game.level);
        arrow.m_5602_(game.player);
        ClientGame.spawn(arrow, Vec3.m_82512_(pos).m_82520_(0, 0, -3.5), new Vec3(0, 0, 2));
        assertTrue(ClientGame.synced(pos));
        BlockState state = game.client.f_91073_.m_8055_(pos);
        // A damaged full glass block is drawn by PaneModel as well.
        assertInstanceOf(PaneModel.class, game.client.m_91289_().m_110910_(state));
        TextureAtlasSprite material = game.client.m_91289_().m_110910_(Blocks.f_50058_.m_49966_()).m_6160_();
        // The hole's walls: material quads inside the block.
        assertTrue(quads(pos).stream().anyMatch(q -> q.m_173410_() == material && inside(q)));
    }

    /** Whether a quad lies off the outer faces of the block along its own normal (a cut surface). */
    private static boolean inside(BakedQuad quad) {
        // The axis ordinal (X 0, Y 1, Z 2) indexes the first vertex's coordinate along the quad's
        // normal axis.
        float c = Float.intBitsToFloat(quad.m_111303_()[quad.m_111306_().m_122434_().ordinal()]);
        // Outer faces lie at 0 or 1, so a value strictly between them, with a 0.001 margin for
        // float error, marks a cut surface.
        return c > 0.001F && c < 0.999F;
    }
}

