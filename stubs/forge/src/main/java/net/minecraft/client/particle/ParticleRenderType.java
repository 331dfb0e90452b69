// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleRenderType (SRG names).
package net.minecraft.client.particle;

/**
 * Has no begin or end methods, unlike Minecraft's.
 */
public interface ParticleRenderType {
    ParticleRenderType f_107429_ = new ParticleRenderType() { @Override public String toString() { return "TERRAIN_SHEET"; } };
    ParticleRenderType f_107431_ = new ParticleRenderType() { @Override public String toString() { return "PARTICLE_SHEET_TRANSLUCENT"; } };
}
