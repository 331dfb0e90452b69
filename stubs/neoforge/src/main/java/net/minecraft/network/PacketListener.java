// Stand-in for Minecraft 1.21.1's net.minecraft.network.PacketListener (Mojang names).
package net.minecraft.network;

public interface PacketListener {
    Connection getConnection();
}
