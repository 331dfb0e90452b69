// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.ParticleRenderType (Mojang names).
package net.minecraft.client.particle;

public interface ParticleRenderType {
    ParticleRenderType TERRAIN_SHEET = () -> "TERRAIN_SHEET";
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = () -> "PARTICLE_SHEET_TRANSLUCENT";

    String name();
}
