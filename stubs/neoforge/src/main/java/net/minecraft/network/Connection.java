// Stand-in for Minecraft 1.21.1's net.minecraft.network.Connection (Mojang names): an in-process link between a
// server player and a client. Payloads are encoded through their StreamCodec into a FriendlyByteBuf, decoded,
// and handled on the receiving side's thread, as the network would.
package net.minecraft.network;

import io.netty.buffer.Unpooled;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Unlike the game's Connection, it has no packet protocol or netty channel; besides custom
 * payloads it carries only block changes, entity spawns and entity removals, through the calls
 * below.
 */
public class Connection {
    private final MinecraftServer server;
    private final Minecraft client;
    private final Set<ResourceLocation> clientChannels;
    private final ClientConfigurationPacketListener clientConfiguration = () -> this;
    private final ClientGamePacketListener clientGame = () -> this;
    private final PacketListener serverGame = () -> this;
    private ServerPlayer player;
    private ServerConfigurationPacketListenerImpl configuration;
    private boolean configuring = true, connected = true;
    private Component disconnectReason;

    /** clientChannels are the payload ids the client side knows; a client without the mod knows none. */
    public Connection(MinecraftServer server, Minecraft client, Set<ResourceLocation> clientChannels) {
        this.server = server; this.client = client; this.clientChannels = Set.copyOf(clientChannels);
    }

    public ServerPlayer getPlayer() { return player; }
    public void setPlayer(ServerPlayer player) { this.player = player; }
    public Minecraft getClient() { return client; }
    public void setConfiguration(ServerConfigurationPacketListenerImpl listener) { configuration = listener; }
    public ServerConfigurationPacketListenerImpl getConfiguration() { return configuration; }
    public boolean hasChannel(ResourceLocation id) { return clientChannels.contains(id); }
    public boolean isConnected() { return connected; }
    public boolean isConfiguring() { return configuring; }
    public void finishConfiguration() { configuring = false; }
    public Component getDisconnectReason() { return disconnectReason; }
    /**
     * Only marks the link closed and keeps the reason; no message reaches either side, whereas the
     * game closes the channel so both ends' listeners see the disconnect.
     */
    public void disconnect(Component reason) { connected = false; disconnectReason = reason; }

    /** Server to client. */
    public void send(CustomPacketPayload payload) { transfer(payload, true); }
    /** Client to server. */
    public void sendToServer(CustomPacketPayload payload) { transfer(payload, false); }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> void transfer(T payload, boolean clientbound) {
        if (!connected) return;
        NetworkRegistry.Entry<T> entry = (NetworkRegistry.Entry<T>) NetworkRegistry.get(payload.type().id());
        if (entry == null || entry.clientbound() != clientbound || !(configuring ? entry.configuration() : entry.play()) || !hasChannel(entry.type().id()))
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + (clientbound ? "to the client" : "to the server") + " now");
        T copy = wire(entry.codec(), payload);
        Context context = new Context(clientbound);
        Runnable handle = () -> entry.handler().handle(copy, context);
        if (clientbound) client.execute(handle); else server.execute(handle);
    }

    private static <T> T wire(StreamCodec<? super FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            codec.encode(buffer, value);
            T copy = codec.decode(buffer);
            if (buffer.isReadable()) throw new IllegalStateException("Payload left " + buffer.readableBytes() + " bytes unread");
            return copy;
        } finally {
            buffer.release();
        }
    }

    /** Mirrors a changed block, and its block entity's update packet when there is one, into the client level. */
    public void sendBlockUpdate(BlockPos pos, BlockState state, ClientboundBlockEntityDataPacket packet) {
        if (!connected || client == null) return;
        CompoundTag tag = null;
        if (packet != null) {
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try { buffer.writeNbt(packet.getTag()); tag = buffer.readNbt(); } finally { buffer.release(); }
        }
        CompoundTag received = tag;
        client.execute(() -> {
            var level = client.level;
            if (level == null) return;
            level.setBlock(pos, state, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
            BlockEntity entity = level.getBlockEntity(pos);
            if (received != null && entity != null) entity.onDataPacket(this, new ClientboundBlockEntityDataPacket(pos, received), level.registryAccess());
        });
    }

    /** Spawns the client's copy of the entity: one of its type in the client level, with its id, position and motion. */
    public void sendAddEntity(Entity entity) {
        if (!connected || configuring || client == null) return;
        Class<? extends Entity> type = entity.getClass();
        int id = entity.getId();
        var uuid = entity.getUUID();
        Vec3 position = entity.position(), motion = entity.getDeltaMovement();
        float xRot = entity.getXRot(), yRot = entity.getYRot();
        // The copy gets only id, UUID, position, motion and the two rotations; the game also sends
        // the entity's synched data and NeoForge spawn data, which stay at their defaults here.
        client.execute(() -> {
            if (client.level == null) return;
            Entity copy = create(type, client.level);
            if (copy == null) return;
            copy.setId(id);
            copy.setUUID(uuid);
            copy.setPos(position);
            copy.setDeltaMovement(motion);
            copy.setXRot(xRot);
            copy.setYRot(yRot);
            client.level.addFreshEntity(copy);
        });
    }

    /** Removes the client's copy of the entity with this id. */
    public void sendRemoveEntity(int id) {
        if (!connected || configuring || client == null) return;
        client.execute(() -> {
            Entity copy = client.level == null ? null : client.level.getEntity(id);
            if (copy != null) copy.discard();
        });
    }

    /** A fresh entity of the type, as its factory makes one for the level: its other constructor arguments are blank. */
    private static Entity create(Class<? extends Entity> type, Level level) {
        // The game builds the copy through the entity type's registered factory; this stub instead
        // calls the first public constructor found whose first parameter accepts the level, and
        // Class.getConstructors lists them in no set order.
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 0 || !parameters[0].isInstance(level)) continue;
            Object[] arguments = new Object[parameters.length];
            arguments[0] = level;
            for (int i = 1; i < parameters.length; i++)
                arguments[i] = parameters[i].isPrimitive() ? Array.get(Array.newInstance(parameters[i], 1), 0)
                        : parameters[i] == Vec3.class ? Vec3.ZERO : parameters[i] == ItemStack.class ? ItemStack.EMPTY : null;
            try {
                return (Entity) constructor.newInstance(arguments);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot create a client copy of " + type.getName(), failure);
            }
        }
        // A type with no (Level, ...) constructor, such as a local class, has no client copy.
        return null;
    }

    private final class Context implements IPayloadContext {
        private final boolean clientbound;

        Context(boolean clientbound) { this.clientbound = clientbound; }

        @Override public Connection connection() { return Connection.this; }
        @Override public PacketListener listener() {
            return clientbound ? (configuring ? clientConfiguration : clientGame) : configuring ? configuration : serverGame;
        }
        @Override public Player player() { return clientbound ? client.player : player; }
        @Override public void reply(CustomPacketPayload payload) { if (clientbound) sendToServer(payload); else send(payload); }
        @Override public void finishCurrentTask(ConfigurationTask.Type type) {
            if (clientbound || configuration == null) throw new UnsupportedOperationException("Tasks are finished on the server");
            configuration.finishCurrentTask(type);
        }
    }
}
