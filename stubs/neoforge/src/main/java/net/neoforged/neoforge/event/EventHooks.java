// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.EventHooks: posts game events on NeoForge.EVENT_BUS.
package net.neoforged.neoforge.event;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public final class EventHooks {
    /** True when a listener cancelled the impact. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult hit) {
        return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, hit)).isCanceled();
    }

    public static void onExplosionDetonate(Level level, Explosion explosion, List<Entity> entities, double diameter) {
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, entities));
    }

    private EventHooks() {}
}
