/*
 * Read-only accessors for the server game mode's isDestroyingBlock and hasDelayedDestroy flags; no
 * setters are declared.
 */
package dev.pridetec.forge.mixin;

import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerPlayerGameMode.class)
public interface GameModeAccess {

    @Accessor("isDestroyingBlock")
    boolean glass$isDestroying();

    @Accessor("hasDelayedDestroy")
    boolean glass$hasDelayedDestroy();
}
