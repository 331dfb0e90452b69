package dev.pridetec.forge;

import dev.pridetec.stubs.forge.ForgeGame;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The forge game every test of a JVM shares: booted once, with the mod, in a fresh target/run. Tests build in the
 * server's overworld away from each other and tick it until the mod's queued work is done.
 */
final class TestGame {
    private static ForgeGame game;

    private TestGame() {}

    static synchronized ForgeGame boot() {
        if (game != null) return game;
        Path run = Path.of("target/run");
        try {
            if (Files.exists(run)) try (Stream<Path> old = Files.walk(run)) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            return game = ForgeGame.boot(run);
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException(failed);
        }
    }

    static ServerLevel level() {
        return boot().level;
    }

    /** Places a block as a player would: fitted to its neighbours (a pane connects), then set and sent. */
    static BlockState place(BlockPos pos, BlockState state) {
        BlockState fitted = Block.m_49931_(state, level(), pos);
        level().m_46597_(pos, fitted);
        return fitted;
    }

    /** Puts an entity made for level() at a position with a motion into the level. */
    static <T extends Entity> T spawn(T entity, Vec3 at, Vec3 motion) {
        entity.m_146884_(at);
        entity.m_20256_(motion);
        level().m_7967_(entity);
        return entity;
    }

    /** Ticks until the mod has no pane job queued or running (then two more ticks for the client); false after maxTicks. */
    static boolean tickUntilIdle(int maxTicks) throws InterruptedException {
        boolean idle = boot().tickUntil(() -> {
            PaneImpacts.Stats stats = PaneImpacts.stats(level());
            return stats.queued() == 0 && stats.inFlight() == 0;
        }, maxTicks) >= 0;
        boot().tick();
        boot().tick();
        return idle;
    }
}
