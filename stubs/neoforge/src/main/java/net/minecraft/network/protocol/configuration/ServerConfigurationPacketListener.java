// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener
// (Mojang names, with NeoForge's channel and task members).
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;

public interface ServerConfigurationPacketListener extends PacketListener {
    boolean hasChannel(CustomPacketPayload.Type<?> type);
    void disconnect(Component reason);
    void finishCurrentTask(ConfigurationTask.Type task);
}
