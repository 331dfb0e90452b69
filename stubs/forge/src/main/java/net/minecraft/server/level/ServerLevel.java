// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel (SRG names): the server's level; sends its changes to the players in it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, dimension.m_135782_().hashCode());
        this.server = server;
    }

    @Override public MinecraftServer m_7654_() { return server; }

    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : entities()) if (e instanceof ServerPlayer p && !p.m_213877_()) players.add(p);
        return players;
    }

    public void broadcast(Packet<?> packet) {
        for (ServerPlayer player : m_6907_()) if (player.connection != null) player.connection.m_129512_(packet);
    }

    /** sendBlockUpdated: the block and its block entity's update packet go to the players. */
    @Override public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {
        // Sends at once to every player in the level; Minecraft marks the chunk and sends at its
        // next broadcast to the players tracking that chunk.
        broadcast(new ClientboundBlockUpdatePacket(pos, m_8055_(pos)));
        BlockEntity entity = m_7702_(pos);
        Packet<?> update = entity == null ? null : entity.m_58483_();
        if (update != null) broadcast(update);
    }

    @Override public boolean m_7967_(Entity entity) {
        super.m_7967_(entity);
        if (!(entity instanceof ServerPlayer)) broadcast(new ClientboundAddEntityPacket(entity));
        // Always true, where Minecraft returns false when the entity is not added.
        return true;
    }

    @Override protected void entityRemoved(Entity entity) { broadcast(new ClientboundRemoveEntitiesPacket(entity.m_19879_())); }

    /** tick */
    public void m_8793_(BooleanSupplier hasTime) { tickLevel(); }
}
