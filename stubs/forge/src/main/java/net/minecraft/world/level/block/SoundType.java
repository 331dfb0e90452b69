// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SoundType (SRG names).
package net.minecraft.world.level.block;

/**
 * Holds only a name, without Minecraft's volume, pitch and sound events.
 */
public class SoundType {
    public static final SoundType f_56742_ = new SoundType("stone");
    public static final SoundType f_56744_ = new SoundType("glass");
    private final String name;
    public SoundType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
