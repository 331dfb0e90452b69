// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleEngine (SRG names): live particles, ticked; rendering draws into a throwaway buffer.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    public void m_107344_(Particle particle) { particles.add(particle); }
    public List<Particle> particles() { return particles; }
    public void m_107388_() {
        for (Particle p : new ArrayList<>(particles)) {
            p.m_5989_();
            if (!p.m_107276_()) particles.remove(p);
        }
    }
}
