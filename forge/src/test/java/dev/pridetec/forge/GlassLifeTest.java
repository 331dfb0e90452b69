/*
 * Tests what happens to glass in the booted game after it is first damaged: blasts near and far,
 * breaking past a threshold, timed healing, spreading to a joined pane, collapse without support,
 * and saving and loading. Each test builds its panes at its own coordinates, far from the other
 * tests', in the one shared world. It fires an arrow or sets off a blast through the Gameplay
 * helpers, settles the world, then checks block states and GlassData. Server settings change
 * through Gameplay.set in try-with-resources, so each is restored even when an assertion fails.
 * The save and load helpers follow the chunk path, so persistence goes through the binary form and
 * construction off the main thread.
 */
package dev.pridetec.forge;

import static dev.pridetec.forge.Gameplay.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.core.GlassState;
import dev.pridetec.stubs.forge.ForgeGame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Explosions, shattering, healing and persistence of damaged glass. */
class GlassLifeTest {
    @Test
    void explosionDamagesGlassInRangeOnly() throws Exception {
        ForgeGame game = TestGame.boot();
        // The near pane's centre is 3 blocks from the power 3 blast at z -2.5; the far one is 15
        // blocks away, past twice the radius (6), so nothing may reach it.
        BlockPos near = pane(new BlockPos(1200, 64, 0)), far = pane(new BlockPos(1200, 64, 12));
        game.level.m_254849_(null, 1200.5, 64.5, -2.5, 3, Level.ExplosionInteraction.TNT);
        settle();
        assertSame(PrideTec.PANE.get(), game.level.m_8055_(near).m_60734_());
        // A remaining area below 1 means glass was taken out, not only cracked; MeleeTest's tap
        // checks the opposite case, an area of exactly 1.
        assertTrue(data(near).glass().remainingArea() < 1, "blown open");
        assertSame(Blocks.f_50185_, game.level.m_8055_(far).m_60734_(), "out of range, left alone");
    }

    @Test
    void blastReachesPanesWithinTwiceItsRadiusUnlessCovered() throws Exception {
        ForgeGame game = TestGame.boot();
        // Five blocks from a radius 4 blast (outside its own reach, inside twice it): one pane in the open, one behind stone.
        BlockPos open = pane(new BlockPos(1270, 64, 5)), covered = pane(new BlockPos(1280, 64, 5));
        // Stone one block in front of the covered pane sits between its blast (z 0.5) and the
        // pane's centre (z 5.5).
        TestGame.place(covered.m_7918_(0, 0, -1), Blocks.f_50069_.m_49966_());
        // Both blasts are radius 4 and 5 blocks from their pane's centre: 5 > 4 and 5 < 8.
        game.level.m_254849_(null, 1270.5, 64.5, 0.5, 4, Level.ExplosionInteraction.TNT);
        game.level.m_254849_(null, 1280.5, 64.5, 0.5, 4, Level.ExplosionInteraction.TNT);
        settle();
        assertSame(PrideTec.PANE.get(), game.level.m_8055_(open).m_60734_(), "reached by the deferred scan");
        assertSame(Blocks.f_50185_, game.level.m_8055_(covered).m_60734_(), "shielded");
    }

    @Test
    void glassPastItsThresholdBreaksDropsItsLootAndBursts() throws Exception {
        ForgeGame game = TestGame.boot();
        // Within the client's view, so the burst reaches it.
        BlockPos pos = pane(new BlockPos(-150, 80, -120));
        List<ShatterBurst> bursts = new ArrayList<>();
        Consumer<ShatterBurst> client = ShatterBurst.receiver;
        // Records each burst and still forwards it to the previous receiver, so the client side
        // keeps running during the test.
        ShatterBurst.receiver = burst -> { bursts.add(burst); client.accept(burst); };
        // With the threshold at 95.0, a single speed 3 arrow is expected to take the pane past it
        // and break it.
        try (var fragile = set(GlassConfig.SHATTER_THRESHOLD, 95.0)) {
            arrow(pos, 0, 0, 3);
            settle();
        } finally {
            // Restored in finally, so a failing assertion in the block does not leave the recorder
            // in place for later tests.
            ShatterBurst.receiver = client;
        }
        assertTrue(game.level.m_8055_(pos).m_60795_(), "broken");
        assertEquals(1, bursts.size());
        assertEquals(pos, bursts.get(0).pos());
        // The burst carries the original glass pane's state, not the mod's damaged block.
        assertSame(Blocks.f_50185_.m_49966_().m_60734_(), Block.m_49803_(bursts.get(0).state()).m_60734_());
        List<ItemStack> drops = new ArrayList<>();
        for (Entity e : game.level.entities())
            if (e instanceof ItemEntity item && item.m_20182_().equals(Vec3.m_82512_(pos))) drops.add(item.m_32055_());
        assertEquals(1, drops.size());
        // The drop is the vanilla pane's item, so breaking a damaged pane yields the loot of the
        // block it replaced.
        assertSame(Blocks.f_50185_.m_5456_(), drops.get(0).m_41720_(), "the original pane's loot");
    }

    @Test
    void damagedGlassHealsAfterTheConfiguredTimeOnceNothingIsInTheWay() throws Exception {
        ForgeGame game = TestGame.boot();
        BlockPos pos = pane(new BlockPos(1220, 64, 0));
        try (var healing = set(GlassConfig.HEALING, true); var delay = set(GlassConfig.HEAL_DELAY, 20); var interval = set(GlassConfig.HEAL_INTERVAL, 5)) {
            Arrow arrow = arrow(pos, 0, 0, 1.5);
            settle();
            BlockState damaged = game.level.m_8055_(pos);
            assertSame(PrideTec.PANE.get(), damaged.m_60734_());
            // The heal is scheduled for a later tick, worked out from the 20 tick delay set above.
            long due = data(pos).healAfterTick();
            assertTrue(due > game.level.m_46467_());
            // The arrow stuck in the pane is in the way: no heal, a retry one interval later.
            game.tickUntil(() -> game.level.m_46467_() >= due, 40);
            // One more tick past the due tick so the heal attempt actually runs and finds the
            // arrow.
            game.tick();
            assertSame(damaged, game.level.m_8055_(pos));
            // The retry is stored four ticks past the current tick when the interval is 5; at tick
            // 1000 it is 1004.
            assertEquals(game.level.m_46467_() + 5 - 1, data(pos).healAfterTick());
            // Removing the arrow clears the way; the pane should heal within 6 ticks, one interval
            // and one tick.
            arrow.m_146870_();
            assertTrue(game.tickUntil(() -> game.level.m_8055_(pos).m_60734_() == Blocks.f_50185_, 6) >= 0, "healed");
            // The whole state is compared, so the healed pane must also carry those two connection
            // properties, not just be the right block.
            assertEquals(Blocks.f_50185_.m_49966_().m_61124_(IronBarsBlock.f_52310_, true).m_61124_(IronBarsBlock.f_52312_, true), game.level.m_8055_(pos));
        }
    }

    @Test
    void heavyImpactSpreadsToTheJoinedPaneWhenPropagationIsOn() throws Exception {
        ForgeGame game = TestGame.boot();
        // Two joined panes in a stone frame, twice: propagation on, then off.
        for (boolean on : new boolean[] {true, false}) {
            // A different x on each pass gives the off case fresh panes; the neighbour takes the
            // spot where pane() put its east stone.
            BlockPos pos = pane(new BlockPos(on ? 1240 : 1250, 64, 0)), neighbour = pos.m_121945_(Direction.EAST);
            TestGame.place(neighbour.m_121945_(Direction.EAST), Blocks.f_50069_.m_49966_());
            // Glass overwrites that stone, so the two panes touch, and the stone placed one
            // further east frames the second pane.
            TestGame.place(neighbour, Blocks.f_50185_.m_49966_());
            try (var spread = set(GlassConfig.PROPAGATION, on)) {
                arrow(pos, 0, 0, 3);
                settle();
            }
            assertSame(PrideTec.PANE.get(), game.level.m_8055_(pos).m_60734_());
            if (on) assertFalse(data(neighbour).glass().cracks().isEmpty(), "the joined pane cracked too");
            else assertSame(Blocks.f_50185_, game.level.m_8055_(neighbour).m_60734_(), "left alone");
        }
    }

    @Test
    void unsupportedGlassCollapsesWhenHit() throws Exception {
        ForgeGame game = TestGame.boot();
        BlockPos lone = new BlockPos(1260, 70, 0);
        // Nothing is placed below or beside this glass block, unlike arrowCracksGlassBlock, which
        // sets stone under it.
        TestGame.place(lone, Blocks.f_50058_.m_49966_());
        arrow(lone, 0, 0, 2);
        settle();
        assertTrue(game.level.m_8055_(lone).m_60795_(), "nothing held it up");
    }

    @Test
    void damagedGlassSavedAndLoadedKeepsItsCracks() throws Exception {
        ForgeGame game = TestGame.boot();
        BlockPos pos = pane(new BlockPos(1230, 64, 0));
        arrow(pos, 0, 0, 3);
        settle();
        GlassData saved = data(pos);
        CompoundTag tag = save(saved);
        GlassData loaded = load(pos, tag);
        // Loading swapped the level's block entity for the one built from the tag.
        assertSame(loaded, data(pos));
        assertFalse(loaded.glass().cracks().isEmpty());
        assertEquals(saved.glass().cracks(), loaded.glass().cracks());
        assertEquals(saved.glass().removed(), loaded.glass().removed());
        assertEquals(saved.original(), loaded.original());
        assertEquals(saved.collision().m_83299_(), loaded.collision().m_83299_());
        // Its next save keeps the impact id, and the same tag loaded over a local change restores the saved glass.
        assertEquals(tag.m_128454_("ImpactId"), save(loaded).m_128454_("ImpactId"));
        // Fracturing with a pristine state changes the loaded glass locally, and loading the same
        // tag again must bring back the saved cracks.
        loaded.fracture(loaded.alongX(), GlassState.pristine());
        loaded.m_142466_(tag);
        assertEquals(saved.glass().cracks(), loaded.glass().cracks());
        // Saved the tick after a bullet's hit, while its glass is still the quick preview: loaded, it is refined.
        BlockPos shot = pane(new BlockPos(1235, 64, 0));
        TaczTest.bullet(shot, 4);
        // A single tick after the bullet, so the tag is saved while the glass is still the quick
        // preview.
        game.tick();
        CompoundTag preview = save(data(shot));
        settle();
        // The tag from that tick is loaded after the first result has settled; the loaded glass
        // starts as a preview again and is refined on its own.
        GlassData recovered = load(shot, preview);
        assertTrue(recovered.glass().isPreview());
        settle();
        assertFalse(recovered.glass().isPreview(), "refined");
    }

    /** The block entity's tag, saved with its chunk in the binary form. */
    static CompoundTag save(GlassData data) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Writing to bytes and reading back runs the tag through the binary encoding, not only an
        // in-memory copy.
        data.m_187482_().write(new DataOutputStream(file));
        return CompoundTag.read(new DataInputStream(new ByteArrayInputStream(file.toByteArray())));
    }

    /**
     * Loaded again as the server loads a chunk: on its own thread (not the client's), the block entity made from its
     * type and the tag before it joins the level.
     */
    static GlassData load(BlockPos pos, CompoundTag tag) throws Exception {
        // The state is read on the calling thread before the off-thread work starts.
        BlockState state = TestGame.level().m_8055_(pos);
        // supplyAsync runs on the common pool, so construction and loading happen away from the
        // thread that ticks the game.
        GlassData loaded = CompletableFuture.supplyAsync(() -> {
            GlassData data = PrideTec.DATA.get().m_155264_(pos, state);
            data.m_142466_(tag);
            return data;
        }).get();
        // The block entity joins the level only after the tag is loaded, as it does when a chunk
        // is loaded.
        TestGame.level().m_151523_(loaded);
        return loaded;
    }
}
