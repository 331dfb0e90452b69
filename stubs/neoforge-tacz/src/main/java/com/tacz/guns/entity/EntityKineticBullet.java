// Stand-in for TaCZ's com.tacz.guns.entity.EntityKineticBullet: a bullet that steps along its motion each tick,
// traces blocks, posts AmmoHitBlockEvent, returns when it is cancelled, and otherwise leaves a hole and stops.
package com.tacz.guns.entity;

import com.tacz.guns.api.event.server.AmmoHitBlockEvent;
import com.tacz.guns.particles.BulletHoleOption;
import com.tacz.guns.util.block.BlockRayTrace;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

public class EntityKineticBullet extends Projectile {
    private boolean explosion;
    private boolean igniteBlock;
    private float friction = 0.01f;
    private float gravity = 0.0f;
    private float damageAmount;
    private final String ammoId = "tacz:ammo", gunId = "tacz:gun";

    public EntityKineticBullet(Level level, double x, double y, double z, Vec3 velocity, float damage) {
        super(level);
        setPos(x, y, z);
        setDeltaMovement(velocity);
        this.damageAmount = damage;
    }

    /**
     * These two flags are stored but never read here, so a hit causes no explosion or fire, unlike
     * in TaCZ.
     */
    public void setExplosion(boolean value) { explosion = value; }
    public void setIgniteBlock(boolean value) { igniteBlock = value; }
    public void setGravity(float value) { gravity = value; }
    public void setFriction(float value) { friction = value; }

    @Override public void tick() {
        xo = getX(); yo = getY(); zo = getZ();
        onBulletTick();
        if (tickCount > 200 && !isRemoved()) discard();
    }

    protected void onBulletTick() {
        Vec3 start = position(), motion = getDeltaMovement(), end = start.add(motion);
        // Only blocks are traced here, while TaCZ's bullet also traces entities along the same
        // segment and damages them.
        BlockHitResult hit = BlockRayTrace.rayTraceBlocks(level(), new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            onHitBlock(hit, start, end);
            return;
        }
        setPos(end);
        setDeltaMovement(motion.scale(1 - friction).add(0, -gravity, 0));
    }

    /** The server posts the hit (a server event) and makes the hole; the client's copy just stops there. */
    protected void onHitBlock(BlockHitResult result, Vec3 start, Vec3 end) {
        if (!level().isClientSide) {
            AmmoHitBlockEvent event = new AmmoHitBlockEvent(level(), result, level().getBlockState(result.getBlockPos()), this);
            NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) return;
            new BulletHoleOption(result.getDirection(), result.getBlockPos(), ammoId, gunId).spawn(result.getLocation());
        }
        setPos(result.getLocation());
        discard();
    }

    /**
     * Returns the flat damage whatever the hit point, while TaCZ adjusts damage by the distance
     * travelled.
     */
    public float getDamage(Vec3 hitVec) { return damageAmount; }
}
