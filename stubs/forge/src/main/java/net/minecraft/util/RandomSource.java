// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource (SRG names): a seeded random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Simple wraps java.util.Random, whereas Minecraft's create returns its own
     * LegacyRandomSource.
     */
    static RandomSource m_216335_(long seed) { return new Simple(seed); }

    void m_188584_(long seed);
    long m_188505_();
    int m_188503_(int bound);
    int m_188502_();
    float m_188501_();
    double m_188500_();
    boolean m_188499_();

    final class Simple implements RandomSource {
        private final Random random;
        Simple(long seed) { random = new Random(seed); }
        @Override public void m_188584_(long seed) { random.setSeed(seed); }
        @Override public long m_188505_() { return random.nextLong(); }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public int m_188502_() { return random.nextInt(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
    }
}
