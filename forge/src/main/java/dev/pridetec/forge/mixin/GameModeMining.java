/*
 * Injects into the server's per-player game mode so that each block-break action is reported to
 * MeleeHooks with the acting player and the block position, after the game mode has handled it.
 * The mixin keeps no state of its own; it reads the target's player field and passes the packet's
 * action on unchanged.
 */
package dev.pridetec.forge.mixin;

import dev.pridetec.forge.MeleeHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayerGameMode.class)
public abstract class GameModeMining {
    @Shadow @Final protected ServerPlayer f_9244_;

    /** Hands every START, STOP and ABORT_DESTROY_BLOCK to MeleeHooks once the game mode has acted on it (an abort has ended the mining). */
    @Inject(method = "handleBlockBreakAction", at = @At("RETURN"))
    private void glass$mining(final BlockPos pos, final ServerboundPlayerActionPacket.Action action,
                              final Direction face, final int maxBuildHeight, final int sequence, final CallbackInfo ci) {
        MeleeHooks.mining(f_9244_, action, pos);
    }
}
