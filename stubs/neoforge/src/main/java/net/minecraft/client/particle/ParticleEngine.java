// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.ParticleEngine (Mojang names).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    /**
     * Adds at once and uncapped; Minecraft queues new particles until the next tick and caps each
     * render type.
     */
    public void add(Particle particle) { particles.add(particle); }
    public List<Particle> particles() { return List.copyOf(particles); }

    public void tick() {
        for (Particle p : List.copyOf(particles)) p.tick();
        particles.removeIf(p -> !p.isAlive());
    }
}
