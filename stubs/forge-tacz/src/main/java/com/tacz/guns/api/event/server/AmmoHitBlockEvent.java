// Stand-in for TaCZ's com.tacz.guns.api.event.server.AmmoHitBlockEvent: a bullet reaching a block (cancelable).
package com.tacz.guns.api.event.server;

import com.tacz.guns.entity.EntityKineticBullet;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.eventbus.api.Event;

public class AmmoHitBlockEvent extends Event {
    private final Level level;
    private final BlockHitResult hitResult;
    private final BlockState state;
    private final EntityKineticBullet ammo;

    public AmmoHitBlockEvent(Level level, BlockHitResult hitResult, BlockState state, EntityKineticBullet ammo) { this.level = level; this.hitResult = hitResult; this.state = state; this.ammo = ammo; }

    @Override public boolean isCancelable() { return true; }
    public Level getLevel() { return level; }
    public BlockHitResult getHitResult() { return hitResult; }
    public BlockState getState() { return state; }
    public EntityKineticBullet getAmmo() { return ammo; }
}
