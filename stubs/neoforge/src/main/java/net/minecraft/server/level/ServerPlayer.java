// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayer (Mojang names).
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import org.slf4j.LoggerFactory;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public Connection connection;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level) {
        super(level);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    /** 0 for a plain player, 2 or more for an operator. */
    public void setPermissionLevel(int level) { permissionLevel = level; }
    /**
     * Compares with the value last given to setPermissionLevel, where the game looks the player up
     * in the server's operator list.
     */
    public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, permissionLevel); }
    /** The chat line goes to the log; the stand-in client has no chat. */
    public void sendSystemMessage(Component message) { LoggerFactory.getLogger(ServerPlayer.class).info("[to {}] {}", getUUID(), message.getString()); }

    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == ServerPlayerGameMode.GameType.SPECTATOR; }
    @Override public boolean mayBuild() {
        var mode = gameMode.getGameModeForPlayer();
        return mode != ServerPlayerGameMode.GameType.ADVENTURE && mode != ServerPlayerGameMode.GameType.SPECTATOR;
    }

    @Override public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        gameMode.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
}
