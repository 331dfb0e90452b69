// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelReader (SRG names).
package net.minecraft.world.level;

public interface LevelReader extends BlockAndTintGetter {
    boolean m_5776_();
}
