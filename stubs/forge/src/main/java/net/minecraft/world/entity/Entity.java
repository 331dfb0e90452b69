// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity (SRG names) with Forge's persistent data: position, motion, box and block collision.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private int id = IDS.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.f_82478_, deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    private boolean removed;
    private CompoundTag persistentData;
    /**
     * These sizes are fixed here, while Minecraft takes an entity's box from its type's
     * dimensions.
     */
    protected float width = 0.25F, height = 0.25F, eyeHeight = 0.13F;
    public boolean f_19812_, f_19861_;
    public int f_19797_;

    protected Entity(Level level) { this.level = level; }

    public int m_19879_() { return id; }
    public void m_20234_(int value) { id = value; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID value) { uuid = value; }
    public Level m_9236_() { return level; }
    public void setLevel(Level value) { level = value; }
    public MinecraftServer m_20194_() { return level.m_7654_(); }

    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public Vec3 m_20182_() { return position; }
    public BlockPos m_20183_() { return BlockPos.m_274446_(position); }
    public void m_146884_(Vec3 pos) { position = pos; }
    public void m_6034_(double x, double y, double z) { position = new Vec3(x, y, z); }
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { deltaMovement = motion; }
    public void m_146922_(float value) { yRot = value; }
    public void m_146926_(float value) { xRot = value; }
    public Vec3 m_146892_() { return position.m_82520_(0, eyeHeight, 0); }
    /** getLookAngle: the view vector from pitch and yaw in degrees. */
    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    public AABB m_20191_() { return new AABB(position.f_82479_ - width / 2, position.f_82480_, position.f_82481_ - width / 2, position.f_82479_ + width / 2, position.f_82480_ + height, position.f_82481_ + width / 2); }
    public double m_20238_(Vec3 point) { return position.m_82557_(point); }

    public void m_146870_() { removed = true; }
    public boolean m_213877_() { return removed; }
    public boolean m_5833_() { return false; }
    public boolean m_20310_(int level) { return false; }
    /** isInWater: the fluid at the entity's block. */
    public boolean m_20069_() { return level != null && !level.m_6425_(m_20183_()).m_76178_(); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    /**
     * Counts ticks here, while in Minecraft the level raises tickCount before it calls tick, and
     * tick runs baseTick.
     */
    public void m_8119_() { f_19797_++; }

    /** move: the motion cut short by the collision shapes of the blocks around, y first, then x and z. */
    public void m_6478_(MoverType type, Vec3 motion) {
        // Only block collision shapes clip the motion here, with no step-up, world border or
        // entity boxes, and X always goes before Z, while Minecraft moves the larger horizontal
        // part first.
        AABB box = m_20191_();
        List<AABB> solids = new ArrayList<>();
        AABB reach = box.m_82369_(motion).m_82400_(1.0E-7);
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.m_274446_(new Vec3(reach.f_82288_, reach.f_82289_, reach.f_82290_)), BlockPos.m_274446_(new Vec3(reach.f_82291_, reach.f_82292_, reach.f_82293_))))
            for (AABB b : level.m_8055_(pos).m_60742_(level, pos, CollisionContext.m_82749_(this)).m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_83299_()) solids.add(b);
        double[] move = {motion.f_82479_, motion.f_82480_, motion.f_82481_};
        for (Direction.Axis axis : new Direction.Axis[] {Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z}) {
            int i = axis.ordinal();
            for (AABB s : solids) move[i] = clamp(box, s, axis, move[i]);
            box = box.m_82386_(i == 0 ? move[0] : 0, i == 1 ? move[1] : 0, i == 2 ? move[2] : 0);
        }
        f_19861_ = motion.f_82480_ < 0 && move[1] != motion.f_82480_;
        position = position.m_82520_(move[0], move[1], move[2]);
    }

    private static double clamp(AABB box, AABB solid, Direction.Axis axis, double offset) {
        for (Direction.Axis other : Direction.Axis.values())
            if (other != axis && (box.max(other) <= solid.min(other) + 1.0E-7 || box.min(other) >= solid.max(other) - 1.0E-7)) return offset;
        if (offset > 0 && box.max(axis) <= solid.min(axis) + 1.0E-7) return Math.min(offset, solid.min(axis) - box.max(axis));
        if (offset < 0 && box.min(axis) >= solid.max(axis) - 1.0E-7) return Math.max(offset, solid.max(axis) - box.min(axis));
        return offset;
    }
}
