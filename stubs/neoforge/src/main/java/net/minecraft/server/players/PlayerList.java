// Stand-in for Minecraft 1.21.1's net.minecraft.server.players.PlayerList (Mojang names): joining runs the
// configuration phase, then the player enters its level.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** Starts the configuration phase; the player is placed once its tasks are finished. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        connection.setPlayer(player);
        player.connection = connection;
        // No PlayerLoggedInEvent is posted when the player enters, unlike the game, though remove
        // does post the logged-out event.
        ServerConfigurationPacketListenerImpl configuration = new ServerConfigurationPacketListenerImpl(connection, () -> {
            players.add(player);
            player.serverLevel().addFreshEntity(player);
        });
        connection.setConfiguration(configuration);
        configuration.startConfiguration();
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        player.discard();
    }
}
