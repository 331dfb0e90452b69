package dev.pridetec.neoforge.mixin;

import dev.pridetec.neoforge.MeleeHooks;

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
    @Shadow @Final protected ServerPlayer player;

    // Hands every START, STOP and ABORT_DESTROY_BLOCK to MeleeHooks once the game mode has acted on it,
    // so an aborted tap no longer counts as mining held.
    @Inject(method = "handleBlockBreakAction", at = @At("RETURN"))
    private void glass$mining(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face,
                              int maxBuildHeight, int sequence, CallbackInfo ci) {
        MeleeHooks.mining(player, action, pos);
    }
}
