// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.projectile.Projectile (Mojang names): thrown flight.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(Level level) { super(level); }

    public Entity getOwner() { return owner; }
    public void setOwner(Entity owner) { this.owner = owner; }

    /** A player owner needs build rights there; other owners need mobGriefing. */
    public boolean mayInteract(Level level, BlockPos pos) {
        Entity owner = getOwner();
        return owner instanceof Player player ? player.mayInteract(level, pos) : owner == null || level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    protected ProjectileDeflection hitTargetOrDeflectSelf(HitResult hit) {
        // Never deflects here; Minecraft first asks a hit entity for a deflection and skips onHit
        // if it deflects.
        onHit(hit);
        return ProjectileDeflection.NONE;
    }

    protected void onHit(HitResult hit) {
        if (hit.getType() == HitResult.Type.BLOCK) onHitBlock((BlockHitResult) hit);
        else if (hit.getType() == HitResult.Type.ENTITY) onHitEntity((EntityHitResult) hit);
    }
    protected void onHitBlock(BlockHitResult hit) {}
    protected void onHitEntity(EntityHitResult hit) {}
    protected double getDefaultGravity() { return 0.03; }
    protected float getInertia() { return 0.99f; }

    /** Moves along the motion; a block hit posts the impact event and, unless cancelled, is applied. */
    @Override public void tick() {
        super.tick();
        Vec3 start = position();
        HitResult hit = level().clip(new ClipContext(start, start.add(getDeltaMovement()), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS && !EventHooks.onProjectileImpact(this, hit)) hitTargetOrDeflectSelf(hit);
        if (isRemoved()) return;
        Vec3 motion = getDeltaMovement();
        setPos(position().add(motion));
        setDeltaMovement(motion.scale(getInertia()).add(0, -getDefaultGravity(), 0));
    }
}
