// Stand-in for Forge 47's net.minecraftforge.network.simple.SimpleChannel: indexed messages encoded to a FriendlyByteBuf, decoded and handled on the receiving side.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted, serverAccepted;
    private final Map<Class<?>, MessageBuilder<?>> byType = new HashMap<>();
    private final Map<Integer, MessageBuilder<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name; this.version = version; this.clientAccepted = clientAccepted; this.serverAccepted = serverAccepted;
    }

    public ResourceLocation name() { return name; }
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) { return new MessageBuilder<>(this, type, index, direction); }

    /** A channel packet: the channel and the encoded message (index first). */
    public record Payload(SimpleChannel channel, byte[] bytes, NetworkDirection direction) implements Packet<Object> {}

    private <M> byte[] encode(MessageBuilder<M> builder, M message) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buffer.m_130130_(builder.index);
            builder.encoder.accept(message, buffer);
            byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        } finally { buffer.release(); }
    }

    @SuppressWarnings("unchecked")
    public void send(PacketDistributor.PacketTarget target, Object message) {
        MessageBuilder<Object> builder = (MessageBuilder<Object>) byType.get(message.getClass());
        if (builder == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        byte[] bytes = encode(builder, message);
        // Each connection gets the payload object itself, while Forge writes it into a
        // custom-payload packet on the wire.
        for (Connection connection : target.connections().get()) connection.m_129512_(new Payload(this, bytes, builder.direction));
    }

    /** Decodes a payload and runs its handler with a context; main-thread handlers are queued on the client. */
    @SuppressWarnings("unchecked")
    public void receive(Connection connection, Payload payload) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.bytes()));
        try {
            MessageBuilder<Object> builder = (MessageBuilder<Object>) byIndex.get(buffer.m_130242_());
            if (builder == null || builder.decoder == null || builder.consumer == null) return;
            Object message = builder.decoder.apply(buffer);
            NetworkEvent.Context context = new NetworkEvent.Context(connection, payload.direction());
            builder.consumer.accept(message, () -> context);
        } finally { buffer.release(); }
    }

    /**
     * Tests the channel's own version against both predicates within this process and passes each
     * login message straight to this channel's receive, while Forge exchanges versions and login
     * packets with the other side over the connection.
     */
    @SuppressWarnings("unchecked")
    public void login(Connection connection) {
        if (!clientAccepted.test(version.get()) || !serverAccepted.test(version.get()))
            throw new IllegalStateException("Channel " + name + " refused version " + version.get());
        for (MessageBuilder<?> raw : byIndex.values()) {
            MessageBuilder<Object> builder = (MessageBuilder<Object>) raw;
            if (builder.loginPackets == null) continue;
            for (Pair<String, Object> pair : builder.loginPackets.apply(connection.m_129531_())) {
                if (builder.loginIndexSetter != null) builder.loginIndexSetter.accept(pair.getValue(), byIndex.size());
                receive(connection, new Payload(this, encode(builder, pair.getValue()), NetworkDirection.LOGIN_TO_CLIENT));
            }
        }
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder = (m, b) -> {};
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;
        private Function<Boolean, List<Pair<String, M>>> loginPackets;
        private Function<M, Integer> loginIndexGetter;
        private BiConsumer<M, Integer> loginIndexSetter;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) { this.channel = channel; this.type = type; this.index = index; this.direction = direction; }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> value) { encoder = value; return this; }
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> value) { decoder = value; return this; }
        public MessageBuilder<M> loginIndex(Function<M, Integer> getter, BiConsumer<M, Integer> setter) { loginIndexGetter = getter; loginIndexSetter = setter; return this; }
        public MessageBuilder<M> buildLoginPacketList(Function<Boolean, List<Pair<String, M>>> value) { loginPackets = value; return this; }
        /**
         * Ignored here, while in Forge it marks a login message as needing no reply.
         */
        public MessageBuilder<M> noResponse() { return this; }
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> value) { consumer = value; return this; }
        /** consumerMainThread: the handler runs as enqueued work, and the packet counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> value) {
            consumer = (message, context) -> { context.get().enqueueWork(() -> value.accept(message, context)); context.get().setPacketHandled(true); };
            return this;
        }
        public void add() {
            if (channel.byIndex.containsKey(index)) throw new IllegalArgumentException("Duplicate message index " + index + " on " + channel.name);
            channel.byIndex.put(index, this);
            channel.byType.put(type, this);
        }
    }
}
