// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList (SRG names): who is on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkRegistry;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return players; }
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** placeNewPlayer: the login phase on the connection, then the player joins its level and its client gets the level's blocks and entities. */
    public void m_11261_(Connection connection, ServerPlayer player) {
        NetworkRegistry.login(connection);
        player.connection = connection;
        players.add(player);
        ServerLevel level = player.m_284548_();
        level.m_7967_(player);
        // Sends every stored block, one packet each, where Minecraft sends the chunks within view
        // distance.
        level.blocks().forEach((pos, state) -> connection.m_129512_(new ClientboundBlockUpdatePacket(pos, state)));
        for (BlockEntity entity : level.blockEntities().values()) {
            Packet<?> update = entity.m_58483_();
            if (update != null) connection.m_129512_(update);
        }
        for (Entity entity : level.entities()) if (entity != player) connection.m_129512_(new ClientboundAddEntityPacket(entity));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        // Saves nothing, where Minecraft saves the player's data before removing it.
        player.m_146870_();
    }
}
