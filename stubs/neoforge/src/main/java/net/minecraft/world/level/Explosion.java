// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Explosion (Mojang names).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire;
        this.blockInteraction = interaction;
    }

    /**
     * Collects the blocks a straight ray from the centre reaches with strength left: the ray starts
     * at the radius and loses 0.225 per 0.3 step plus (resistance + 0.3) * 0.3 in each solid block.
     * Then the detonate event is posted.
     */
    public void explode() {
        // Unlike Minecraft, a ray goes to each block centre in the cube with no random starting
        // strength. Each block's resistance counts once, not at every step. Entities are only
        // gathered for the event and are never damaged or pushed.
        int r = (int) Math.ceil(radius);
        Vec3 centre = center();
        BlockPos c = BlockPos.containing(centre);
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r))) {
            Vec3 target = Vec3.atCenterOf(p);
            double distance = target.distanceTo(centre);
            if (distance > radius || level.getBlockState(p).isAir()) continue;
            double strength = radius;
            BlockPos last = null;
            for (double t = 0; t <= distance + 1e-9 && strength > 0; t += 0.3) {
                BlockPos at = BlockPos.containing(centre.lerp(target, distance == 0 ? 1 : t / distance));
                if (!at.equals(last)) {
                    BlockState state = level.getBlockState(at);
                    if (!state.isAir()) strength -= (state.getBlock().getExplosionResistance() + 0.3) * 0.3;
                    last = at;
                }
                strength -= 0.225;
            }
            if (strength > 0 || distance < 1e-9) toBlow.add(p.immutable());
        }
        List<Entity> hit = level.getEntities(source, new AABB(centre, centre).inflate(radius * 2), e -> true);
        EventHooks.onExplosionDetonate(level, this, hit, radius * 2);
    }

    /** Removes the collected blocks unless the interaction keeps them; decay drops loot 1 in radius times. */
    public void finalizeExplosion(boolean spawnParticles) {
        // Sound, particles, fire and dropFromExplosion are ignored here, and TRIGGER_BLOCK
        // triggers nothing.
        if (blockInteraction == BlockInteraction.KEEP || blockInteraction == BlockInteraction.TRIGGER_BLOCK) return;
        for (BlockPos p : toBlow) {
            if (level.getBlockState(p).isAir()) continue;
            boolean drop = blockInteraction == BlockInteraction.DESTROY || level.random.nextFloat() < 1 / radius;
            level.destroyBlock(p, drop);
        }
    }

    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }
    public BlockInteraction getBlockInteraction() { return blockInteraction; }
    public List<BlockPos> getToBlow() { return toBlow; }
    public Entity getDirectSourceEntity() { return source; }
    public Entity getIndirectSourceEntity() { return source instanceof Projectile p && p.getOwner() != null ? p.getOwner() : source; }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
