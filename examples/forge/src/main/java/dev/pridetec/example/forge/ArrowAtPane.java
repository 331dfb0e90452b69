/*
 * Sets up block states at and around a pane position, sends an Arrow toward it, and ticks until
 * the pane's GlassData has settled on both sides and the arrow has stopped. It then prints cracks,
 * hole size and where the arrow ended.
 */
package dev.pridetec.example.forge;

import dev.pridetec.core.GlassState;
import dev.pridetec.forge.GlassData;
import dev.pridetec.forge.PaneImpacts;
import dev.pridetec.stubs.forge.ForgeGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * The host's part for the forge port: boots the stand-in with the mod, puts a glass pane between two stone supports and
 * a stone wall behind it, shoots an arrow at the pane, ticks until the mod's job has run and the arrow has come to rest,
 * and prints what the mod made of it.
 */
public final class ArrowAtPane {
    public static void main(String[] args) throws Exception {
        Path run = Path.of("target/run");
        if (Files.exists(run)) try (Stream<Path> old = Files.walk(run)) {
            // Files.walk lists each directory before its contents, so reverse order deletes
            // children first. A failed delete returns false silently.
            old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        ForgeGame game = ForgeGame.boot(run);
        ServerLevel level = game.level;

        BlockPos pane = new BlockPos(0, 64, 0);
        level.m_46597_(pane.m_121945_(Direction.WEST), Blocks.f_50069_.m_49966_());
        level.m_46597_(pane.m_121945_(Direction.EAST), Blocks.f_50069_.m_49966_());
        level.m_46597_(pane, Block.m_49931_(Blocks.f_50185_.m_49966_(), level, pane));
        level.m_46597_(pane.m_7918_(0, 0, 4), Blocks.f_50069_.m_49966_());

        Arrow arrow = new Arrow(level);
        arrow.m_5602_(game.player);
        arrow.m_146884_(new Vec3(0.5, 64.5, -4.5));
        // Starting at (0.5, 64.5, -4.5) with a vector only along +z, the arrow heads straight at
        // the pane's centre.
        arrow.m_20256_(new Vec3(0, 0, 3));
        level.m_7967_(arrow);

        // Stops at 400 ticks at most. The pane must have a revision above zero, the arrow no
        // pending impact, no work queued or running, a matching client copy, and the arrow stuck
        // or removed.
        int ticks = game.tickUntil(() -> level.m_7702_(pane) instanceof GlassData data && data.revision() > 0
                && !PaneImpacts.pending(arrow) && idle(level) && synced(game.client.f_91073_, pane, data)
                && (arrow.inGround() || arrow.m_213877_()), 400);

        GlassData data = (GlassData) level.m_7702_(pane);
        GlassState glass = data.glass();
        System.out.println("after " + ticks + " ticks, the pane at " + pane.m_123341_() + " " + pane.m_123342_() + " " + pane.m_123343_()
                + " is " + BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pane).m_60734_())
                + " (originally " + BuiltInRegistries.f_256975_.m_7981_(data.original().m_60734_()) + ")");
        System.out.println("cracks: " + glass.cracks().size() + " crack lines from " + glass.hits().size() + " hit(s)");
        System.out.printf("hole: %d of %d fragments gone, %.1f%% of the pane open%n",
                glass.removed().cardinality(), glass.fragments().size(), 100 * (1 - glass.remainingArea()));
        System.out.println("client copy: " + ((GlassData) game.client.f_91073_.m_7702_(pane)).glass().cracks().size() + " crack lines");
        Vec3 end = arrow.m_20182_();
        System.out.printf("arrow: %s%n", arrow.m_213877_() ? "removed" : String.format("at (%.2f, %.2f, %.2f), %s", end.f_82479_, end.f_82480_, end.f_82481_,
                end.f_82481_ < 0.5 ? "stopped by the pane" : arrow.inGround() ? "through the hole, stuck in the wall behind" : "flying"));
        System.exit(0);
    }

    private static boolean idle(ServerLevel level) {
        PaneImpacts.Stats stats = PaneImpacts.stats(level);
        // Both counts must be zero: work not yet started and work still running.
        return stats.queued() == 0 && stats.inFlight() == 0;
    }

    private static boolean synced(Level client, BlockPos pos, GlassData server) {
        // Only crack-line counts are compared, so the copy counts as synced once its count equals
        // the server's.
        return client.m_7702_(pos) instanceof GlassData copy && copy.glass().cracks().size() == server.glass().cracks().size();
    }
}
