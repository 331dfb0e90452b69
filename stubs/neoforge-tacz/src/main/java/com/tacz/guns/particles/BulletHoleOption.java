// Stand-in for TaCZ's com.tacz.guns.particles.BulletHoleOption: what a bullet hole decal needs.
package com.tacz.guns.particles;

import com.tacz.guns.client.particle.BulletHoleParticle;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public record BulletHoleOption(Direction direction, BlockPos pos, String ammoId, String gunId) {
    /** Hands the decal to the client of this process, which places it on its next tick. */
    public void spawn(Vec3 at) {
        Minecraft client = Minecraft.getInstance();
        if (client != null) client.tell(() -> {
            if (client.level != null)
                client.particleEngine.add(new BulletHoleParticle(client.level, at.x, at.y, at.z, direction, pos, ammoId, gunId, "default"));
        });
    }
}
