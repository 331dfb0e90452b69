// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.AbstractArrow (SRG names): moves, clips against block collision shapes, posts the impact event and sticks.
package net.minecraft.world.entity.projectile;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public abstract class AbstractArrow extends Projectile {
    private boolean f_36703_;
    private int f_36706_;
    private int inGroundTime;
    private double baseDamage = 2.0;
    private boolean crit;
    private byte pierceLevel;
    private IntOpenHashSet ignoredEntities = new IntOpenHashSet();

    protected AbstractArrow(Level level) { super(level); width = 0.5F; height = 0.5F; }

    public double m_36789_() { return baseDamage; }
    public void m_36781_(double value) { baseDamage = value; }
    public boolean m_36792_() { return crit; }
    public void m_36762_(boolean value) { crit = value; }
    public byte m_36796_() { return pierceLevel; }
    public void m_36767_(byte value) { pierceLevel = value; }
    public boolean inGround() { return f_36703_; }

    @Override public void m_8119_() {
        super.m_8119_();
        BlockPos pos = m_20183_();
        BlockState state = m_9236_().m_8055_(pos);
        if (!state.m_60795_()) {
            VoxelShape shape = state.m_60812_(m_9236_(), pos);
            if (!shape.m_83281_())
                for (AABB box : shape.m_83299_())
                    if (box.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_82390_(m_20182_())) { f_36703_ = true; break; }
        }
        if (f_36706_ > 0) f_36706_--;
        // Only counts here, while Minecraft's arrow despawns after 1200 ticks in the ground and
        // falls when its block changes.
        if (f_36703_) { inGroundTime++; return; }
        inGroundTime = 0;
        Vec3 start = m_20182_(), end = start.m_82549_(m_20184_());
        HitResult hit = m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.m_6662_() != HitResult.Type.MISS) end = hit.m_82450_();
        while (!m_213877_()) {
            EntityHitResult entity = m_6351_(start, end);
            if (entity != null) hit = entity;
            if (hit != null && hit.m_6662_() == HitResult.Type.ENTITY && ((EntityHitResult) hit).m_82443_() instanceof Player target
                    && m_19749_() instanceof Player owner && !owner.m_7099_(target)) { hit = null; entity = null; }
            if (hit != null && hit.m_6662_() != HitResult.Type.MISS) {
                ProjectileImpactEvent.ImpactResult result = ForgeEventFactory.onProjectileImpactResultNullable(this, hit);
                if (result == null) break;
                switch (result) {
                    case SKIP_ENTITY -> { if (entity != null) { ignoredEntities.add(entity.m_82443_().m_19879_()); entity = null; } else { m_6532_(hit); f_19812_ = true; } }
                    case STOP_AT_CURRENT_NO_DAMAGE -> { m_146870_(); entity = null; }
                    case STOP_AT_CURRENT -> { m_36767_((byte) 0); m_6532_(hit); f_19812_ = true; }
                    default -> { m_6532_(hit); f_19812_ = true; }
                }
            }
            if (entity == null || pierceLevel <= 0) break;
            hit = null;
        }
        if (m_213877_() || f_36703_) return;
        Vec3 motion = m_20184_();
        m_146884_(m_20182_().m_82549_(motion));
        // Drag stays 0.99, while Minecraft's arrow uses 0.6 in water.
        m_20256_(motion.m_82490_(0.99).m_82520_(0, -0.05, 0));
    }

    /** findHitEntity: the nearest pickable entity whose box the segment enters, not this arrow, its owner early on, or one ignored. */
    protected EntityHitResult m_6351_(Vec3 from, Vec3 to) {
        EntityHitResult best = null;
        double nearest = Double.MAX_VALUE;
        for (Entity e : m_9236_().m_6249_(this, m_20191_().m_82369_(to.m_82546_(from)).m_82400_(1.0), e -> !e.m_5833_())) {
            // The owner is skipped only for the arrow's first 5 ticks here, while Minecraft skips
            // it until the arrow has left the owner's box.
            if (e == m_19749_() && f_19797_ < 5 || ignoredEntities.contains(e.m_19879_()) || e instanceof Projectile || e instanceof net.minecraft.world.entity.item.ItemEntity) continue;
            AABB.Entry entry = AABB.enter(e.m_20191_().m_82400_(0.3), from, to);
            if (entry != null && entry.t() < nearest) { nearest = entry.t(); best = new EntityHitResult(e, from.m_165921_(to, entry.t())); }
        }
        return best;
    }

    /** onHitBlock: rests just short of the hit, in the ground, shaking. */
    @Override protected void m_8060_(BlockHitResult result) {
        Vec3 travel = result.m_82450_().m_82546_(m_20182_());
        m_146884_(result.m_82450_().m_82546_(travel.m_82541_().m_82490_(0.05)));
        m_20256_(Vec3.f_82478_);
        f_36703_ = true;
        f_36706_ = 7;
        m_36767_((byte) 0);
    }

    @Override protected void m_5790_(EntityHitResult result) {
        // Deals no damage and never adds the target to ignoredEntities, while Minecraft's hurts it
        // by speed times base damage and, when piercing, ignores it after that.
        if (pierceLevel <= 0) m_146870_();
    }
}
