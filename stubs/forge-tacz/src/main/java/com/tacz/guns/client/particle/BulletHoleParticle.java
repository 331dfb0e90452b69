// Stand-in for TaCZ's com.tacz.guns.client.particle.BulletHoleParticle: a decal that goes when its block does or its time is up.
package com.tacz.guns.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BulletHoleParticle extends Particle {
    private final BlockPos pos;

    public BulletHoleParticle(ClientLevel level, double x, double y, double z, Direction direction, BlockPos pos, String ammoId, String gunId, String color) {
        super(level, x, y, z);
        this.pos = pos;
        this.f_107225_ = 400;
        this.f_107219_ = false;
    }

    protected boolean shouldRemove() { return f_107208_.m_8055_(pos).m_60795_(); }

    /**
     * Removal here depends only on the block turning to air or the 400-tick limit, and rendering
     * draws nothing, while TaCZ's particle renders the hole on the block face.
     */
    @Override public void m_5989_() {
        if (shouldRemove()) { m_107274_(); return; }
        if (f_107224_++ >= f_107225_) m_107274_();
    }

    @Override public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) { }
    @Override public ParticleRenderType m_7556_() { return ParticleRenderType.f_107431_; }
}
