// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.Packet: a message for a listener of type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
