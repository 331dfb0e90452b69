// Stand-in for TaCZ's com.tacz.guns.entity.EntityKineticBullet: steps along its motion, traces blocks and entities, posts AmmoHitBlockEvent and leaves a hole.
package com.tacz.guns.entity;

import com.tacz.guns.api.event.server.AmmoHitBlockEvent;
import com.tacz.guns.particles.BulletHoleOption;
import com.tacz.guns.util.TacHitResult;
import com.tacz.guns.util.block.BlockRayTrace;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

public class EntityKineticBullet extends Projectile {
    private boolean explosion, igniteBlock;
    private float friction = 0.01F, gravity = 0.0F, damage = 5.0F;

    public EntityKineticBullet(Level level) { super(level); width = 0.0625F; height = 0.0625F; }

    public void setDamage(float value) { damage = value; }
    /**
     * The hit point is ignored here, so damage is flat; TaCZ's bullet uses it to adjust damage by
     * distance.
     */
    public float getDamage(Vec3 hitVec) { return damage; }

    @Override public void m_8119_() {
        super.m_8119_();
        onBulletTick();
        if (m_213877_()) return;
        Vec3 motion = m_20184_();
        m_146884_(m_20182_().m_82549_(motion));
        m_20256_(motion.m_82490_(1.0F - friction).m_82520_(0, -gravity, 0));
    }

    /** One step: the first entity or block on the way is hit. */
    protected void onBulletTick() {
        Vec3 start = m_20182_(), end = start.m_82549_(m_20184_());
        BlockHitResult block = BlockRayTrace.rayTraceBlocks(m_9236_(), new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 reach = block.m_6662_() == HitResult.Type.MISS ? end : block.m_82450_();
        Entity target = null;
        double nearest = Double.MAX_VALUE;
        for (Entity e : m_9236_().m_6249_(this, m_20191_().m_82369_(reach.m_82546_(start)).m_82400_(1.0), e -> e != m_19749_() && !(e instanceof Projectile))) {
            AABB.Entry entry = AABB.enter(e.m_20191_(), start, reach);
            if (entry != null && entry.t() < nearest) { nearest = entry.t(); target = e; }
        }
        if (target != null) onHitEntity(new TacHitResult(target, start.m_165921_(reach, nearest)), start, end);
        else if (block.m_6662_() != HitResult.Type.MISS) onHitBlock(block, start, end);
    }

    /**
     * In this stub the bullet is only discarded on the server; TaCZ's bullet also deals its damage
     * to the entity hit.
     */
    protected void onHitEntity(TacHitResult result, Vec3 start, Vec3 end) {
        if (!m_9236_().f_46443_) m_146870_();
    }

    protected void onHitBlock(BlockHitResult result, Vec3 start, Vec3 end) {
        AmmoHitBlockEvent event = new AmmoHitBlockEvent(m_9236_(), result, m_9236_().m_8055_(result.m_82425_()), this);
        if (!m_9236_().f_46443_ && MinecraftForge.EVENT_BUS.post(event)) return;
        new BulletHoleOption(result.m_82434_(), result.m_82425_()).spawn(m_9236_(), result.m_82450_());
        if (!m_9236_().f_46443_) m_146870_();
    }
}
