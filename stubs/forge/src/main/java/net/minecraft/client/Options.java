// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options (SRG names): the particle option.
package net.minecraft.client;

public class Options {
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    public OptionInstance<ParticleStatus> m_231929_() { return particles; }
}
