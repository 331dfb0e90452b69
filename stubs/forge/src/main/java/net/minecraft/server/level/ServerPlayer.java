// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer (SRG names): a player on the server with a connection and an operator level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    public Connection connection;
    public int permissionLevel;
    private final String name;
    private final List<String> messages = new ArrayList<>();

    public ServerPlayer(ServerLevel level, String name) { super(level); this.name = name; }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public String name() { return name; }
    @Override public boolean m_20310_(int level) { return permissionLevel >= level; }
    /**
     * Records the text in messages, where Minecraft sends a chat packet to the client.
     */
    public void m_213846_(Component message) { messages.add(message.getString()); }
    public List<String> messages() { return messages; }
    public CommandSourceStack m_20203_() { return new CommandSourceStack(this, permissionLevel); }
}
