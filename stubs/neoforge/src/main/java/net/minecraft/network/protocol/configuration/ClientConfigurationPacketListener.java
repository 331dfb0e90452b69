// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener (Mojang names).
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.PacketListener;

public interface ClientConfigurationPacketListener extends PacketListener {
}
