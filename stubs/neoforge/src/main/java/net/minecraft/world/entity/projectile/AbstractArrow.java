// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.projectile.AbstractArrow (Mojang names):
// flies, clips against collision shapes, posts the impact event and sticks.
package net.minecraft.world.entity.projectile;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.EventHooks;

public abstract class AbstractArrow extends Projectile {
    protected boolean inGround;
    public int shakeTime;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private byte pierceLevel;
    private final ItemStack firedFromWeapon;
    private final Set<Integer> pierced = new HashSet<>();

    protected AbstractArrow(Level level, double x, double y, double z, ItemStack weapon) {
        super(level);
        setPos(x, y, z);
        this.firedFromWeapon = weapon == null ? null : weapon.copy();
    }

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double value) { baseDamage = value; }
    public boolean isCritArrow() { return critArrow; }
    public void setCritArrow(boolean value) { critArrow = value; }
    public byte getPierceLevel() { return pierceLevel; }
    public void setPierceLevel(byte value) { pierceLevel = value; }
    public ItemStack getWeaponItem() { return firedFromWeapon; }
    public boolean isInGround() { return inGround; }
    @Override protected double getDefaultGravity() { return 0.05; }

    @Override public void tick() {
        xo = getX(); yo = getY(); zo = getZ();
        BlockPos pos = blockPosition();
        BlockState state = level().getBlockState(pos);
        if (!state.isAir() && !inGround) {
            VoxelShape shape = state.getCollisionShape(level(), pos);
            if (!shape.isEmpty()) for (AABB box : shape.toAabbs())
                if (box.move(pos).contains(position())) { inGround = true; break; }
        }
        if (shakeTime > 0) shakeTime--;
        // A stuck arrow stays forever here; Minecraft counts its time in the ground and removes it
        // after a minute.
        if (inGround) {
            if (!resting()) return;
            inGround = false;
            setDeltaMovement(getDeltaMovement().multiply(random.nextFloat() * 0.2, random.nextFloat() * 0.2, random.nextFloat() * 0.2));
        }
        Vec3 start = position(), end = start.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();
        while (!isRemoved()) {
            EntityHitResult entity = findHitEntity(start, end);
            if (entity != null) hit = entity;
            if (hit != null && hit.getType() != HitResult.Type.MISS && !EventHooks.onProjectileImpact(this, hit)) {
                hitTargetOrDeflectSelf(hit);
                hasImpulse = true;
            }
            if (entity == null || pierceLevel <= 0) break;
            hit = null;
        }
        if (isRemoved()) return;
        Vec3 motion = getDeltaMovement();
        setPos(position().add(motion));
        // Air drag applies even in water here; Minecraft slows arrows in water with a stronger
        // factor.
        if (!inGround) setDeltaMovement(motion.scale(0.99).add(0, -getDefaultGravity(), 0));
    }

    /** True when nothing solid is left within 0.06 of the arrow, so a stuck arrow falls. */
    private boolean resting() {
        AABB around = new AABB(position(), position()).inflate(0.06);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(around.minX, around.minY, around.minZ), BlockPos.containing(around.maxX, around.maxY, around.maxZ)))
            for (AABB box : level().getBlockState(p).getCollisionShape(level(), p).toAabbs())
                if (box.move(p).intersects(around)) return false;
        return true;
    }

    /** Nearest pickable entity, other than the owner and already pierced ones, whose box the path crosses. */
    protected EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        Entity best = null;
        double nearest = Double.MAX_VALUE;
        AABB sweep = new AABB(from, to).inflate(1.0);
        for (Entity e : level().getEntities(this, sweep, e -> e.isPickable() && e != getOwner() && !pierced.contains(e.getId()))) {
            var point = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (point.isPresent() && from.distanceToSqr(point.get()) < nearest) { nearest = from.distanceToSqr(point.get()); best = e; }
        }
        return best == null ? null : new EntityHitResult(best);
    }

    @Override protected void onHitEntity(EntityHitResult hit) {
        // Nothing is hurt here; Minecraft deals damage scaled by speed and base damage before this
        // step.
        if (pierceLevel > 0) pierced.add(hit.getEntity().getId());
        else discard();
    }

    /** Stops at the surface, just short of the hit point, and sticks. */
    @Override protected void onHitBlock(BlockHitResult hit) {
        Vec3 motion = hit.getLocation().subtract(position());
        setDeltaMovement(motion);
        setPos(position().subtract(motion.normalize().scale(0.05)));
        inGround = true;
        shakeTime = 7;
        critArrow = false;
        pierceLevel = 0;
    }
}
