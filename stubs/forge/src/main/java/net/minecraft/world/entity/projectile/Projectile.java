// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Projectile (SRG names): owner, hits and shooting.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(Level level) { super(level); }

    public Entity m_19749_() { return owner == null || owner.m_213877_() ? null : owner; }
    public void m_5602_(Entity value) { owner = value; }

    /** mayInteract: a player owner's own right, otherwise the mobGriefing rule (an ownerless projectile may). */
    public boolean m_142265_(Level level, BlockPos pos) {
        Entity shooter = m_19749_();
        if (shooter instanceof Player player) return player.m_36326_() && level.m_7966_(player, pos);
        return shooter == null || level.m_46469_().m_46207_(GameRules.f_46132_);
    }

    /** shoot: the motion along a direction at a speed. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        m_20256_(new Vec3(x, y, z).m_82541_().m_82490_(velocity));
    }

    protected void m_6532_(HitResult result) {
        if (result.m_6662_() == HitResult.Type.ENTITY) m_5790_((EntityHitResult) result);
        else if (result.m_6662_() == HitResult.Type.BLOCK) m_8060_((BlockHitResult) result);
    }
    protected void m_5790_(EntityHitResult result) { }
    protected void m_8060_(BlockHitResult result) { }
}
