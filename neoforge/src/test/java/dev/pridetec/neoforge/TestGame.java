package dev.pridetec.neoforge;

import dev.pridetec.stubs.neoforge.StandInGame;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The game with the mod, booted once per JVM through the stand-in loader (in target/run, on the side
 * that -Dpridetec.side names), for every test of the port. Tests share one overworld, so each builds
 * at its own positions.
 */
public final class TestGame {
    private static StandInGame game;
    private static String bootLog;

    public static synchronized StandInGame get() {
        if (game == null) {
            // What the game logs while it boots is kept (and still shown) for the tests to read.
            PrintStream err = System.err;
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            System.setErr(new PrintStream(new OutputStream() {
                @Override public void write(int b) { err.write(b); log.write(b); }
                @Override public void write(byte[] b, int off, int len) { err.write(b, off, len); log.write(b, off, len); }
            }, true));
            try {
                game = StandInGame.start(Path.of("target", "run"));
            } catch (Exception failure) {
                throw new IllegalStateException("The game did not start", failure);
            } finally {
                System.setErr(err);
                bootLog = log.toString(StandardCharsets.UTF_8);
            }
        }
        return game;
    }

    public static String bootLog() {
        get();
        return bootLog;
    }

    public static ServerLevel level() {
        return get().level;
    }

    /** Sets the block as the game does (neighbours' shapes updated, clients told). */
    public static BlockPos place(BlockPos pos, BlockState state) {
        level().setBlock(pos, state, Block.UPDATE_ALL);
        return pos;
    }

    public static <E extends Entity> E spawn(E entity) {
        level().addFreshEntity(entity);
        return entity;
    }

    /** Ticks server and client until done, at most maxTicks; returns the ticks taken. */
    public static int tickUntil(BooleanSupplier done, int maxTicks) {
        try {
            return get().tickUntil(done, maxTicks);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(interrupted);
        }
    }

    /** Ticks until the mod has no queued or running glass work and no explosion scan left. */
    public static int tickUntilIdle() {
        return tickUntil(() -> {
            PaneImpacts.Stats work = PaneImpacts.stats(level());
            return work.queued() == 0 && work.inFlight() == 0 && !ExplosionHooks.pending(level());
        }, 400);
    }

    private TestGame() {}
}
