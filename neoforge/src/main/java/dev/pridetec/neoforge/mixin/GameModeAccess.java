/*
 * Generates getters only, with no setters, so other code can check whether a player is mid-break
 * or has a pending delayed destroy.
 */
package dev.pridetec.neoforge.mixin;

import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Read access to the player's block-destroying state.
@Mixin(ServerPlayerGameMode.class)
public interface GameModeAccess {
    @Accessor("isDestroyingBlock")
    boolean glass$isDestroying();

    @Accessor("hasDelayedDestroy")
    boolean glass$hasDelayedDestroy();
}
