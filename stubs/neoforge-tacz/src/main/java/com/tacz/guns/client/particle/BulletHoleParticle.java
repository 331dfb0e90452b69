// Stand-in for TaCZ's com.tacz.guns.client.particle.BulletHoleParticle: a decal that lasts until its block goes.
package com.tacz.guns.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class BulletHoleParticle extends Particle {
    private final Direction direction;
    private final BlockPos pos;
    private final BlockState hitState;

    public BulletHoleParticle(ClientLevel level, double x, double y, double z, Direction direction, BlockPos pos, String ammoId, String gunId, String modelName) {
        super(level, x, y, z);
        this.direction = direction;
        this.pos = pos;
        this.hitState = level.getBlockState(pos);
        this.lifetime = 400;
        this.hasPhysics = false;
    }

    /** The decal goes when the block it sits on has changed. */
    public boolean shouldRemove() { return level.getBlockState(pos) != hitState; }

    @Override public void tick() {
        if (age++ >= lifetime || shouldRemove()) remove();
    }

    @Override public ParticleRenderType getRenderType() { return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT; }
    /**
     * Draws nothing in this stub, while TaCZ's particle renders the hole texture on the hit face.
     */
    @Override public void render(VertexConsumer buffer, Camera camera, float partialTick) {}

    public Direction getDirection() { return direction; }
}
