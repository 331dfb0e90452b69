// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Explosion (SRG names): collects the blocks in reach, posts Detonate, then breaks them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * In this stub explode takes each non-air block within ceil(radius) of the centre whose centre
 * lies inside the radius and whose resistance is from 0 up to below four times the radius (radius
 * 4 takes stone at 6 and leaves bedrock), where Minecraft casts rays that weaken. Entities are
 * only passed to the Detonate event and are never hurt or pushed, and the fire flag and the
 * particle argument are ignored.
 */
public class Explosion {
    private final boolean f_46009_;
    private final BlockInteraction f_46010_;
    private final Level f_46012_;
    private final double f_46013_, f_46014_, f_46015_;
    private final Entity f_46016_;
    private final float f_46017_;
    private final List<BlockPos> f_46020_ = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        f_46012_ = level; f_46016_ = source; f_46013_ = x; f_46014_ = y; f_46015_ = z; f_46017_ = radius; f_46009_ = fire; f_46010_ = interaction;
    }

    public Vec3 getPosition() { return new Vec3(f_46013_, f_46014_, f_46015_); }
    public List<BlockPos> m_46081_() { return f_46020_; }
    public Entity m_253049_() { return f_46016_; }
    /** getIndirectSourceEntity: a projectile's owner, or the living source itself. */
    public LivingEntity m_252906_() {
        // Minecraft also resolves a primed TNT source to its owner, which this stub does not.
        if (f_46016_ instanceof Projectile p) return p.m_19749_() instanceof LivingEntity owner ? owner : null;
        return f_46016_ instanceof LivingEntity living ? living : null;
    }

    /** explode: every non-air block whose centre lies in the radius and whose resistance the blast beats, then the Detonate event. */
    public void m_46061_() {
        int r = (int) Math.ceil(f_46017_);
        BlockPos centre = BlockPos.m_274446_(getPosition());
        for (BlockPos pos : BlockPos.m_121940_(centre.m_7918_(-r, -r, -r), centre.m_7918_(r, r, r))) {
            BlockState state = f_46012_.m_8055_(pos);
            if (state.m_60795_() || Vec3.m_82512_(pos).m_82554_(getPosition()) > f_46017_) continue;
            if (state.m_60734_().m_7325_() < 0 || state.m_60734_().m_7325_() >= f_46017_ * 4) continue;
            f_46020_.add(pos);
        }
        List<Entity> entities = f_46012_.m_6249_(f_46016_, new net.minecraft.world.phys.AABB(centre).m_82400_(f_46017_ * 2), e -> true);
        ForgeEventFactory.onExplosionDetonate(f_46012_, this, entities, f_46017_ * 2);
    }

    /** finalizeExplosion: on the server, the listed blocks drop their loot and become air. */
    public void m_46075_(boolean spawnParticles) {
        if (f_46010_ == BlockInteraction.KEEP || !(f_46012_ instanceof ServerLevel level)) return;
        for (BlockPos pos : new ArrayList<>(f_46020_)) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            if (state.canDropFromExplosion(level, pos, this)) {
                LootParams.Builder loot = new LootParams.Builder(level)
                        .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(pos))
                        .m_287286_(LootContextParams.f_81463_, ItemStack.f_41583_)
                        .m_287286_(LootContextParams.f_81461_, state)
                        .m_287289_(LootContextParams.f_81462_, level.m_7702_(pos))
                        .m_287289_(LootContextParams.f_81455_, f_46016_);
                if (f_46010_ == BlockInteraction.DESTROY_WITH_DECAY) loot.m_287286_(LootContextParams.f_81464_, f_46017_);
                for (ItemStack item : state.m_287290_(loot)) Block.m_49840_(level, pos, item);
            }
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY }
}
