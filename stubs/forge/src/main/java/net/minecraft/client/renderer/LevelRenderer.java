// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LevelRenderer (SRG names): draws nothing; counts full rebuild requests.
package net.minecraft.client.renderer;

public class LevelRenderer {
    private int rebuilds;
    public void m_109818_() { rebuilds++; }
    public int rebuilds() { return rebuilds; }
}
