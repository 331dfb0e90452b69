// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.Particle (Mojang names).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo, x, y, z, xd, yd, zd;
    protected boolean removed, hasPhysics = true;
    protected int age, lifetime;
    protected float gravity, friction = 0.98f;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        lifetime = (int) (4.0f / (float) (Math.random() * 0.9 + 0.1));
    }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public boolean isAlive() { return !removed; }
    public void remove() { removed = true; }
    public int getLifetime() { return lifetime; }

    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) { remove(); return; }
        yd -= 0.04 * gravity;
        // Moves with no block collision even when hasPhysics is true, unlike Minecraft, whose
        // move() stops the particle against blocks.
        x += xd; y += yd; z += zd;
        xd *= friction; yd *= friction; zd *= friction;
    }

    /** Full brightness; this stand-in has no light engine. */
    protected int getLightColor(float partialTick) { return 0xF000F0; }

    public abstract ParticleRenderType getRenderType();
    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);
}
