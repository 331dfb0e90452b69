/*
 * Turns a tap on a block into a melee impact on glass panes. Each player gets an Intent in a weak
 * map, so an entry can go away once nothing else holds that player object. mining() updates the
 * intent as start, stop and abort actions arrive, and validPending() lets other code ask whether
 * an impact was accepted recently. A release only counts if the MeleeTap agrees, the player is not
 * still mining, and a fresh view trace within block reach lands on the very block named in the
 * action.
 */
package dev.pridetec.forge;

import dev.pridetec.core.GameplayRules;
import dev.pridetec.core.MeleeTap;
import dev.pridetec.forge.mixin.GameModeAccess;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

public final class MeleeHooks {
    private static final Map<ServerPlayer, Intent> INTENTS = new WeakHashMap<>();

    private static final class Intent {
        final MeleeTap tap = new MeleeTap();
        BlockPos pos;
        /**
         * Marks that nothing was accepted: at a clock value of 0, 0 - (-100) = 100 exceeds the 40
         * that validPending allows, so a reset intent reads as not pending.
         */
        long accepted = -100L;
    }

    public static void mining(ServerPlayer player, ServerboundPlayerActionPacket.Action action, BlockPos pos) {
        Intent intent = INTENTS.computeIfAbsent(player, p -> new Intent());
        long now = player.m_284548_().m_46467_();
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            // A new press restarts the tap timer and clears any earlier acceptance, so an old
            // accepted tap cannot carry over to this one.
            intent.tap.start(now); intent.pos = pos.m_7949_(); intent.accepted = -100L; return;
        }
        if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) { intent.tap.cancel(); intent.accepted = -100L; return; }
        if (action != ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK) return;
        // release is told whether the aborted position matches the one stored at start, so
        // aborting on a different block does not count.
        if (!intent.tap.release(now, pos.equals(intent.pos), GlassConfig.current().melee()) || miningHeld(player) || player.m_5833_() || !player.m_36326_()) return;
        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(player.getBlockReach()));
        // Fluids are ignored and blocks are traced by their collision shape; the first block hit
        // must be the aborted one, so an action naming a block behind another or beyond reach is
        // dropped.
        BlockHitResult hit = player.m_284548_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK || !hit.m_82425_().equals(pos)) return;
        // Set before enqueueing, so validPending already reports this tap as pending.
        intent.accepted = now;
        PaneImpacts.enqueue(player.m_284548_(), pos, start, end.m_82546_(start), new GameplayRules.SourceFacts(GameplayRules.Source.MELEE, 0.0, 2.5, 0, player.m_21205_().m_41619_()), GlassConfig.current(), player, player.m_21205_(), null, false, false);
    }

    public static void swing(ServerPlayer player, InteractionHand hand) {
    }

    public static void tick(TickEvent.PlayerTickEvent event) {
    }

    private static boolean miningHeld(ServerPlayer player) {
        // Reads the game mode's destroy state through a mixin accessor; either flag means a break
        // is still in progress.
        GameModeAccess mode = (GameModeAccess) player.f_8941_;
        return mode.glass$isDestroying() || mode.glass$hasDelayedDestroy();
    }

    static boolean validPending(ServerPlayer player) {
        Intent intent = INTENTS.get(player);
        return intent != null && !miningHeld(player) && player.m_284548_().m_46467_() - intent.accepted <= 40L;
    }

    private MeleeHooks() { }
}
