// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Entity (Mojang names): position, motion, id and tags.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public abstract class Entity {
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private int id = COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO, deltaMovement = Vec3.ZERO;
    private float xRot, yRot;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    protected final RandomSource random = RandomSource.create();
    protected float width = 0.5f, height = 0.5f;
    public double xo, yo, zo;
    public boolean hasImpulse;
    protected boolean onGround;
    public boolean horizontalCollision;
    public int tickCount;

    protected Entity(Level level) { this.level = level; }

    public int getId() { return id; }
    /** Client copies take the id of their server entity. */
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RandomSource getRandom() { return random; }

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public void setPos(double x, double y, double z) { setPos(new Vec3(x, y, z)); }
    public void setPos(Vec3 pos) { position = pos; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public void setXRot(float value) { xRot = value; }
    public void setYRot(float value) { yRot = value; }
    public float getEyeHeight() { return height * 0.85f; }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    /** Unit vector of the view from pitch (xRot) and yaw (yRot) in degrees. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    public AABB getBoundingBox() { return new AABB(position.x - width / 2, position.y, position.z - width / 2, position.x + width / 2, position.y + height, position.z + width / 2); }
    public double distanceToSqr(Vec3 point) { return position.distanceToSqr(point); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position); }

    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public boolean isSpectator() { return false; }
    /** Whether projectiles collide with this entity. */
    public boolean isPickable() { return false; }
    /**
     * Any fluid at the block position counts here, lava too; Minecraft reports only touching
     * water, tracked during each tick.
     */
    public boolean isInWater() { return level != null && !level.getFluidState(blockPosition()).isEmpty(); }
    /** NeoForge's per-entity persistent tag. */
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    public boolean onGround() { return onGround; }

    /**
     * Moves by delta as far as the blocks' collision shapes (asked with this entity's context) let the
     * bounding box go: along y, then x, then z. A blocked axis loses its motion; a blocked fall lands.
     */
    public void move(MoverType type, Vec3 delta) {
        // The mover type is ignored here; Minecraft also treats piston moves apart, lets entities
        // step up ledges and stops them at the world border.
        AABB box = getBoundingBox();
        List<AABB> solids = new ArrayList<>();
        BlockPos from = BlockPos.containing(Math.min(box.minX, box.minX + delta.x), Math.min(box.minY, box.minY + delta.y) - 1, Math.min(box.minZ, box.minZ + delta.z));
        BlockPos to = BlockPos.containing(Math.max(box.maxX, box.maxX + delta.x), Math.max(box.maxY, box.maxY + delta.y), Math.max(box.maxZ, box.maxZ + delta.z));
        for (BlockPos pos : BlockPos.betweenClosed(from, to))
            for (AABB solid : level.getBlockState(pos).getCollisionShape(level, pos, CollisionContext.of(this)).toAabbs()) solids.add(solid.move(pos));
        double dy = collide(Direction.Axis.Y, box, solids, delta.y);
        box = box.move(0, dy, 0);
        double dx = collide(Direction.Axis.X, box, solids, delta.x);
        box = box.move(dx, 0, 0);
        double dz = collide(Direction.Axis.Z, box, solids, delta.z);
        setPos(position.add(dx, dy, dz));
        horizontalCollision = dx != delta.x || dz != delta.z;
        onGround = delta.y < 0 && dy != delta.y;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(dx != delta.x ? 0 : motion.x, dy != delta.y ? 0 : motion.y, dz != delta.z ? 0 : motion.z);
    }

    /** How far the box may go along the axis before it meets a solid box that overlaps it on the other two axes. */
    private static double collide(Direction.Axis axis, AABB box, List<AABB> solids, double distance) {
        for (AABB s : solids) {
            if (axis != Direction.Axis.X && (s.maxX <= box.minX || s.minX >= box.maxX) || axis != Direction.Axis.Y && (s.maxY <= box.minY || s.minY >= box.maxY)
                    || axis != Direction.Axis.Z && (s.maxZ <= box.minZ || s.minZ >= box.maxZ)) continue;
            double sMin = axis.choose(s.minX, s.minY, s.minZ), sMax = axis.choose(s.maxX, s.maxY, s.maxZ);
            double bMin = axis.choose(box.minX, box.minY, box.minZ), bMax = axis.choose(box.maxX, box.maxY, box.maxZ);
            if (distance > 0 && sMin >= bMax - 1e-7) distance = Math.min(distance, sMin - bMax);
            else if (distance < 0 && sMax <= bMin + 1e-7) distance = Math.max(distance, sMax - bMin);
        }
        return distance;
    }

    /**
     * This only records the previous position; Minecraft's tick also runs baseTick for fluids,
     * fire and portals.
     */
    public void tick() { xo = position.x; yo = position.y; zo = position.z; }

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION }
}
