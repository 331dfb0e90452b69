/*
 * Covers the server side of damaged glass in the shared overworld: blast damage that rays can
 * reach, shattering with drops and bursts, timed healing, saving and reloading damage, spreading
 * to a neighbour, and unsupported panes falling. Each test builds at its own x range. Config
 * changes go through configure, whose returned Runnable restores the old value; tests run these in
 * finally, and several at once are undone in reverse order.
 */
package dev.pridetec.neoforge;

import static dev.pridetec.neoforge.ProjectileTest.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.core.GlassState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

/** Explosions, shattering, propagation and support, healing, persistence. */
class WorldTest {
    /** Sets a server config value (as the game does when its file changes), and returns what undoes it. */
    static <T> Runnable configure(ModConfigSpec.ConfigValue<T> value, T now) {
        // The game is booted first, so the value read as old is the one the running mod holds.
        TestGame.get();
        T old = value.get();
        value.set(now);
        // The set value counts only once GlassConfig reloads from the spec; the undo does the same
        // after restoring the old value.
        GlassConfig.reloadFromSpec();
        return () -> { value.set(old); GlassConfig.reloadFromSpec(); };
    }

    static List<ItemEntity> items(BlockPos pos) {
        List<ItemEntity> items = new ArrayList<>();
        // The block's box inflated by 1 on every side spans the 3x3x3 blocks around pos; only item
        // entities are kept.
        for (Entity e : TestGame.level().getEntities(null, new AABB(pos).inflate(1), e -> e instanceof ItemEntity)) items.add((ItemEntity) e);
        return items;
    }

    @Test
    void explosionDamagesExposedGlassInRangeOnly() {
        // The blast goes off 2.5 blocks in front of near. far is 8 blocks east and should be
        // beyond a power-3 blast, and hidden is 4 blocks west.
        BlockPos near = framedPane(new BlockPos(200, 64, 0)), far = framedPane(new BlockPos(208, 64, 0));
        // In range, but behind a bedrock wall that blocks every ray from the blast.
        BlockPos hidden = framedPane(new BlockPos(196, 64, 0));
        // A bedrock wall at z -1, x 196 to 199, y 63 to 65, stands between the blast at x 200.5, z
        // -2.5 and the hidden pane at z 0.
        for (int x = 196; x <= 199; x++) for (int y = 63; y <= 65; y++) TestGame.place(new BlockPos(x, y, -1), Blocks.BEDROCK.defaultBlockState());
        TestGame.level().explode(null, near.getX() + 0.5, near.getY() + 0.5, near.getZ() - 2.5, 3, Explosion.BlockInteraction.DESTROY);
        TestGame.tickUntilIdle();
        // The block is still the mod's pane, so the blast damaged it without breaking it.
        assertSame(PrideTec.PANE.get(), TestGame.level().getBlockState(near).getBlock(), "the blast left the glass standing, damaged");
        assertFalse(data(near).glass().cracks().isEmpty());
        // far and hidden keep the vanilla pane block, so neither took any damage.
        assertSame(Blocks.GLASS_PANE, TestGame.level().getBlockState(far).getBlock(), "out of range");
        assertSame(Blocks.GLASS_PANE, TestGame.level().getBlockState(hidden).getBlock(), "shielded");
    }

    @Test
    void glassPastItsThresholdShattersDropsAndBursts() {
        List<ShatterBurst> bursts = new ArrayList<>();
        Consumer<ShatterBurst> receiver = ShatterBurst.receiver;
        // Records each burst and still forwards it to the previous receiver, so the client keeps
        // getting them; the receiver is put back in finally.
        ShatterBurst.receiver = burst -> { bursts.add(burst); receiver.accept(burst); };
        // At a threshold of 95.0, this one arrow at speed 3.0 is expected to break the pane
        // outright.
        Runnable undo = configure(GlassConfig.SHATTER_THRESHOLD, 95.0);
        try {
            BlockPos pane = framedPane(new BlockPos(220, 64, 0));
            Arrow arrow = shoot(arrow(), pane, 3.0);
            TestGame.tickUntil(() -> PaneImpacts.pending(arrow), 10);
            TestGame.tickUntilIdle();
            assertTrue(TestGame.level().getBlockState(pane).isAir(), "broken");
            // Exactly one drop, and it is the vanilla pane item, not the mod's block.
            assertEquals(List.of(Blocks.GLASS_PANE.asItem()), items(pane).stream().map(item -> item.getItem().getItem()).toList());
            // The burst can arrive a few ticks after the block breaks, so this waits up to 5
            // ticks.
            TestGame.tickUntil(() -> !bursts.isEmpty(), 5);
            assertEquals(pane, bursts.getFirst().pos());
        } finally {
            undo.run();
            ShatterBurst.receiver = receiver;
        }
    }

    @Test
    void damagedGlassHealsAfterTheConfiguredTime() {
        Runnable undo = configure(GlassConfig.HEALING, true), delay = configure(GlassConfig.HEAL_DELAY, 20), interval = configure(GlassConfig.HEAL_INTERVAL, 5);
        try {
            BlockPos pane = framedPane(new BlockPos(230, 64, 0));
            SmallFireball fireball = shoot(new SmallFireball(TestGame.level(), 0, 0, 0), pane, 1.0);
            // data(pane) stays null until the fireball's hit has turned the pane into the mod's
            // block with its block entity.
            TestGame.tickUntil(() -> data(pane) != null, 400);
            long due = data(pane).healAfterTick();
            // Delay 20 plus interval 5 is 25 ticks after the hit. Because at least one tick passes
            // between the hit and this read, the lower bound here is now + 24.
            assertTrue(due >= TestGame.level().getGameTime() + 24, "due the delay and an interval after the hit");
            TestGame.tickUntil(() -> TestGame.level().getGameTime() >= due - 1, 30);
            assertNotNull(data(pane), "not healed before it is due");
            // Someone standing in the pane's place puts it off by an interval.
            ServerPlayer player = TestGame.get().player;
            Vec3 home = player.position();
            // Puts the player's feet inside the pane's block for the one tick at which healing
            // falls due, so healing is put off by an interval of 5.
            player.setPos(pane.getX() + 0.5, pane.getY(), pane.getZ() + 0.5);
            TestGame.get().tick();
            player.setPos(home);
            assertNotNull(data(pane), "not healed into the player");
            // Once the player is gone, the pane should heal within the next interval, 5 ticks,
            // back to a vanilla pane with no GlassData.
            TestGame.tickUntil(() -> TestGame.level().getBlockState(pane).is(Blocks.GLASS_PANE), 5);
            assertNull(data(pane));
        } finally {
            interval.run(); delay.run(); undo.run();
        }
    }

    @Test
    void damagedGlassKeepsItsCracksThroughNbt() {
        BlockPos pane = framedPane(new BlockPos(240, 64, 0));
        Arrow arrow = shoot(arrow(), pane, 3.0);
        TestGame.tickUntil(() -> PaneImpacts.pending(arrow), 10);
        TestGame.tickUntilIdle();
        GlassData saved = data(pane);
        CompoundTag tag = saved.saveWithFullMetadata(TestGame.level().registryAccess());
        // Loaded into a fresh block entity of the same block, as a chunk load does.
        GlassData loaded = new GlassData(pane, TestGame.level().getBlockState(pane));
        loaded.setLevel(TestGame.level());
        loaded.loadWithComponents(tag, TestGame.level().registryAccess());
        // Compared by identity: the original state read back from the tag must be the very
        // instance that was saved.
        assertSame(saved.original(), loaded.original());
        assertEquals(saved.glass().cracks(), loaded.glass().cracks());
        assertEquals(saved.glass().removed(), loaded.glass().removed());
        assertEquals(saved.remainingMaterial(), loaded.remainingMaterial(), 1e-9);
        // Its next save keeps the impact id, and the same tag loaded over a local change restores the saved glass.
        assertEquals(tag.getLong("ImpactId"), loaded.saveWithFullMetadata(TestGame.level().registryAccess()).getLong("ImpactId"));
        // Changes the loaded glass locally, so the next load must replace that state, not merge
        // into it.
        loaded.fracture(loaded.alongX(), GlassState.pristine());
        loaded.loadWithComponents(tag, TestGame.level().registryAccess());
        assertEquals(saved.glass().cracks(), loaded.glass().cracks());
    }

    @Test
    void impactsSpreadToNeighbouringPanesAndUnsupportedGlassFalls() {
        // Two panes side by side in a frame: a heavy arrow at the first cracks the second too.
        BlockPos first = framedPane(new BlockPos(250, 64, 0)), second = first.relative(Direction.EAST);
        TestGame.place(second, Blocks.GLASS_PANE.defaultBlockState());
        // Bedrock under the second pane and east of it completes its frame, so only the impact and
        // not a lack of support can crack it.
        TestGame.place(second.below(), Blocks.BEDROCK.defaultBlockState());
        TestGame.place(second.relative(Direction.EAST), Blocks.BEDROCK.defaultBlockState());
        // Propagation is on only for the shot; it is undone before the asserts, which read the
        // stored state.
        Runnable undo = configure(GlassConfig.PROPAGATION, true);
        try {
            Arrow arrow = shoot(arrow(), first, 3.0);
            TestGame.tickUntil(() -> PaneImpacts.pending(arrow), 10);
            TestGame.tickUntilIdle();
        } finally {
            undo.run();
        }
        assertSame(PrideTec.PANE.get(), TestGame.level().getBlockState(second).getBlock(), "the neighbour took damage");
        assertFalse(data(second).glass().cracks().isEmpty());

        // A pane held only by its neighbour falls when the neighbour breaks.
        BlockPos held = framedPane(new BlockPos(260, 64, 0)), hanging = held.relative(Direction.EAST);
        // hanging is the spot east of held. Whatever framedPane left there is cleared first, so
        // the pane placed there rests only on held.
        TestGame.place(held.relative(Direction.EAST), Blocks.AIR.defaultBlockState());
        TestGame.place(hanging, Blocks.GLASS_PANE.defaultBlockState());
        // With the same 95.0 threshold as above, the arrow breaks held.
        Runnable brittle = configure(GlassConfig.SHATTER_THRESHOLD, 95.0);
        try {
            Arrow arrow = shoot(arrow(), held, 3.0);
            TestGame.tickUntil(() -> PaneImpacts.pending(arrow), 10);
            TestGame.tickUntilIdle();
        } finally {
            brittle.run();
        }
        assertTrue(TestGame.level().getBlockState(held).isAir());
        assertTrue(TestGame.level().getBlockState(hanging).isAir(), "nothing holds it up");
    }
}
