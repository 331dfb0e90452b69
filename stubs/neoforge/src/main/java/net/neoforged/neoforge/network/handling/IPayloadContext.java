// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.handling.IPayloadContext.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Connection connection();
    PacketListener listener();
    Player player();
    void reply(CustomPacketPayload payload);
    void finishCurrentTask(ConfigurationTask.Type type);
}
