// Stand-in for TaCZ's com.tacz.guns.util.TacHitResult: an entity hit by a bullet.
package com.tacz.guns.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class TacHitResult extends EntityHitResult {
    public TacHitResult(Entity entity, Vec3 location) { super(entity, location); }
}
