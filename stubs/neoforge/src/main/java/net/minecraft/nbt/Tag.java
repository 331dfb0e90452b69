// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.Tag (Mojang names).
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
