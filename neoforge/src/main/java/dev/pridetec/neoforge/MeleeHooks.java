/*
 * Tracks a mining start and release on one block per player through a MeleeTap and turns a
 * qualifying release into a melee impact on that block. START records the tick and position, STOP
 * cancels, and ABORT asks the tap whether the release counts, given whether the position matches
 * and the melee config. The release then also requires that the player is not still destroying, is
 * not a spectator, may build, and that a collider ray of block-interaction range hits the same
 * position. An accepted tap stamps its tick, and validPending treats it as live for 40 ticks while
 * the player is not mining.
 */
package dev.pridetec.neoforge;

import dev.pridetec.core.GameplayRules;
import dev.pridetec.core.MeleeTap;
import dev.pridetec.neoforge.mixin.GameModeAccess;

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
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Turns a short mining tap on a block into a queued melee glass impact. */
public final class MeleeHooks {
    private static final class Intent {
        final MeleeTap tap = new MeleeTap();
        BlockPos pos;
        /**
         * -100 marks no accepted tap; even at game time 0 the difference is 100, which is over the
         * 40-tick window in validPending.
         */
        long accepted = -100;
    }

    /**
     * Weak keys let an entry go once its player object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Intent> INTENTS = new WeakHashMap<>();

    public static void swing(ServerPlayer player, InteractionHand hand) {}

    public static void mining(ServerPlayer player, ServerboundPlayerActionPacket.Action action, BlockPos pos) {
        Intent intent = INTENTS.computeIfAbsent(player, ignored -> new Intent());
        long now = player.serverLevel().getGameTime();
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            // Stores an immutable copy of the position for the later same-block check, and a new
            // start clears any earlier accepted tap.
            intent.tap.start(now); intent.pos = pos.immutable(); intent.accepted = -100;
        } else if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) {
            intent.tap.cancel();
            intent.accepted = -100;
        } else if (action == ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK &&
                intent.tap.release(now, pos.equals(intent.pos), GlassConfig.current().melee())) {
            // The tap counts only if the player's line of sight still hits the same block.
            if (miningHeld(player) || player.isSpectator() || !player.mayBuild()) return;
            Vec3 start = player.getEyePosition();
            Vec3 end = start.add(player.getLookAngle().scale(player.blockInteractionRange()));
            BlockHitResult hit = player.serverLevel().clip(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.getType() != HitResult.Type.BLOCK || !hit.getBlockPos().equals(pos)) return;
            intent.accepted = now;
            // The direction passed is the full ray vector, end minus start, so its length equals
            // the player's block-interaction range.
            PaneImpacts.enqueue(player.serverLevel(), pos, start, end.subtract(start),
                    new GameplayRules.SourceFacts(GameplayRules.Source.MELEE, 0, 2.5, 0,
                            player.getMainHandItem().isEmpty()), GlassConfig.current(),
                    player, player.getMainHandItem(), null, false, false);
        }
    }

    public static void tick(PlayerTickEvent.Post event) { /* pending expiry is timestamp validated */ }

    private static boolean miningHeld(ServerPlayer player) {
        // The cast exposes the game mode's destroying and delayed-destroy flags, and either one
        // counts as mining held.
        var gameMode = ((GameModeAccess) player.gameMode);
        return gameMode.glass$isDestroying() || gameMode.glass$hasDelayedDestroy();
    }

    /** True while the player's last accepted tap is recent and they are not mining. */
    static boolean validPending(ServerPlayer player) {
        Intent intent = INTENTS.get(player);
        // A tap accepted at tick 200 stays valid through tick 240 and fails from tick 241.
        return intent != null && !miningHeld(player) && player.serverLevel().getGameTime() - intent.accepted <= 40;
    }

    private MeleeHooks() {}
}
