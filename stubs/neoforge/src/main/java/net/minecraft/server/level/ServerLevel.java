// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel (Mojang names).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    /** The entities whose copies the clients here were sent. */
    private final List<Entity> mirrored = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public GameRules getGameRules() { return server.getGameRules(); }
    @Override public boolean mayInteract(Player player, BlockPos pos) { return hasChunkAt(pos); }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) if (player.level() == this) out.add(player);
        return out;
    }

    /** Sends the new state, and the block entity's update packet when it gives one, to every player here. */
    @Override public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        BlockEntity entity = getBlockEntity(pos);
        ClientboundBlockEntityDataPacket packet = entity == null ? null : entity.getUpdatePacket();
        for (ServerPlayer player : players()) if (player.connection != null) player.connection.sendBlockUpdate(pos.immutable(), getBlockState(pos), packet);
    }

    /** Adds the entity, and the clients here get a copy of it (not of players: each client has its own). */
    @Override public boolean addFreshEntity(Entity entity) {
        boolean added = super.addFreshEntity(entity);
        if (!(entity instanceof Player)) {
            mirrored.add(entity);
            for (ServerPlayer player : players()) if (player.connection != null) player.connection.sendAddEntity(entity);
        }
        return added;
    }

    /** One tick; the copies of entities removed since the last one leave the clients. */
    @Override public void tick(BooleanSupplier hasTime) {
        super.tick(hasTime);
        for (Iterator<Entity> it = mirrored.iterator(); it.hasNext(); ) {
            Entity entity = it.next();
            if (!entity.isRemoved()) continue;
            it.remove();
            for (ServerPlayer player : players()) if (player.connection != null) player.connection.sendRemoveEntity(entity.getId());
        }
    }
}
