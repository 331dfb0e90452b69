// Stand-in for Forge 47's net.minecraftforge.network.PacketDistributor: which players' connections a message goes to.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    /** Players within this many chunks (on each axis) watch a chunk or an entity. */
    public static final int VIEW_DISTANCE = 10;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((d, p) -> p.get().connection == null ? List.of() : List.of(p.get().connection));
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((d, v) -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        List<Connection> out = new ArrayList<>();
        if (server != null) for (ServerPlayer p : server.m_6846_().m_11314_()) if (p.connection != null) out.add(p.connection);
        return out;
    });
    /**
     * Watchers here are players within a fixed square of VIEW_DISTANCE chunks, while Forge asks
     * the server's chunk map which players track the chunk or entity.
     */
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK = new PacketDistributor<>((d, c) -> {
        LevelChunk chunk = c.get();
        return watchers(chunk.m_62953_(), chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, null);
    });
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>((d, e) -> {
        Entity entity = e.get();
        return watchers(entity.m_9236_(), entity.m_20183_().m_123341_() >> 4, entity.m_20183_().m_123343_() >> 4, entity);
    });

    private final BiFunction<PacketDistributor<T>, Supplier<T>, List<Connection>> targets;

    private PacketDistributor(BiFunction<PacketDistributor<T>, Supplier<T>, List<Connection>> targets) { this.targets = targets; }

    private static List<Connection> watchers(net.minecraft.world.level.Level level, int chunkX, int chunkZ, Entity except) {
        List<Connection> out = new ArrayList<>();
        if (!(level instanceof ServerLevel server)) return out;
        for (ServerPlayer p : server.m_6907_()) {
            int px = p.m_20183_().m_123341_() >> 4, pz = p.m_20183_().m_123343_() >> 4;
            if (p != except && p.connection != null && Math.abs(px - chunkX) <= VIEW_DISTANCE && Math.abs(pz - chunkZ) <= VIEW_DISTANCE) out.add(p.connection);
        }
        return out;
    }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(() -> targets.apply(this, input)); }
    public PacketTarget noArg() { return new PacketTarget(() -> targets.apply(this, () -> null)); }

    /**
     * Holds only the list of connections, while Forge's PacketTarget also carries the packet
     * sender and the direction.
     */
    public record PacketTarget(Supplier<List<Connection>> connections) {}
}
