// Stand-in for TaCZ's com.tacz.guns.particles.BulletHoleOption: a bullet hole to show on a block face; on a client level it becomes a decal particle.
package com.tacz.guns.particles;

import com.tacz.guns.client.particle.BulletHoleParticle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BulletHoleOption {
    private final Direction direction;
    private final BlockPos pos;
    public BulletHoleOption(Direction direction, BlockPos pos) { this.direction = direction; this.pos = pos; }
    public Direction direction() { return direction; }
    public BlockPos pos() { return pos; }

    public void spawn(Level level, Vec3 at) {
        if (level instanceof ClientLevel client && Minecraft.m_91087_() != null)
            Minecraft.m_91087_().f_91061_.m_107344_(new BulletHoleParticle(client, at.f_82479_, at.f_82480_, at.f_82481_, direction, pos, "tacz:ammo", "tacz:gun", "#FFFFFF"));
    }
}
