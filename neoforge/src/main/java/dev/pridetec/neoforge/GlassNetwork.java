/*
 * Registers the mod's network payloads and provides the server-side helpers that send them. Five
 * play-phase payloads go only to clients and wrap objects that serialise themselves; their client
 * handlers pass each object to that class's static receiver or applies it to the client world.
 * During connection configuration, a client lacking the config channel is disconnected with the
 * protocol string. Otherwise a task sends the current GameplayConfig and stays open until the
 * client's Ack finishes it. The config can also be rebroadcast later during play.
 */
package dev.pridetec.neoforge;

import dev.pridetec.core.GameplayConfig;
import dev.pridetec.neoforge.compat.TaczCompat;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class GlassNetwork {
    /**
     * Serialisation is delegated to GlassDeltaBatch.write and read, so any size or validity check
     * there applies to incoming packets.
     */
    public record DeltaPayload(GlassDeltaBatch batch) implements CustomPacketPayload {
        public static final Type<DeltaPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("pridetec", "glass_delta"));
        public static final StreamCodec<FriendlyByteBuf, DeltaPayload> CODEC = StreamCodec.of(
                (buf, payload) -> payload.batch().write(buf),
                buf -> new DeltaPayload(GlassDeltaBatch.read(buf)));

        @Override
        public Type<DeltaPayload> type() {
            return TYPE;
        }
    }

    public record ShardPayload(ShardEvent event) implements CustomPacketPayload {
        public static final Type<ShardPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("pridetec", "shards"));
        public static final StreamCodec<FriendlyByteBuf, ShardPayload> CODEC = StreamCodec.of(
                (buf, payload) -> payload.event().write(buf),
                buf -> new ShardPayload(ShardEvent.read(buf)));

        @Override
        public Type<ShardPayload> type() {
            return TYPE;
        }
    }

    public record ShatterPayload(ShatterBurst burst) implements CustomPacketPayload {
        public static final Type<ShatterPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("pridetec", "shatter"));
        public static final StreamCodec<FriendlyByteBuf, ShatterPayload> CODEC = StreamCodec.of(
                (buf, payload) -> payload.burst().write(buf),
                buf -> new ShatterPayload(ShatterBurst.read(buf)));

        @Override
        public Type<ShatterPayload> type() {
            return TYPE;
        }
    }

    /**
     * Used as the registrar version; it combines a fixed gameplay tag with the installed mod
     * version, and class loading fails if the mod container is absent.
     */
    public static final String PROTOCOL = "gameplay-7/" + ModList.get().getModContainerById("pridetec")
            .orElseThrow().getModInfo().getVersion();
    /**
     * Identifies the configuration task that the Ack handler finishes.
     */
    private static final ConfigurationTask.Type TASK = new ConfigurationTask.Type(
            "pridetec:gameplay");

    public record ArrowPayload(ArrowSync state) implements CustomPacketPayload {
        public static final Type<ArrowPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("pridetec", "arrow_state"));
        public static final StreamCodec<FriendlyByteBuf, ArrowPayload> CODEC = StreamCodec.of(
                (buf, payload) -> payload.state().write(buf),
                buf -> new ArrowPayload(ArrowSync.read(buf)));

        @Override
        public Type<ArrowPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sent only for arrows or bullets recognised by TaczCompat that are still present, to players
     * tracking that entity.
     */
    public static void arrowState(Projectile projectile, boolean held) {
        if ((projectile instanceof AbstractArrow || TaczCompat.isBullet(projectile)) && !projectile.isRemoved()) {
            PacketDistributor.sendToPlayersTrackingEntity(projectile,
                    new ArrowPayload(ArrowSync.capture(projectile, held)));
        }
    }

    /**
     * Reaches players tracking the chunk that contains the burst position.
     */
    public static void shatter(ServerLevel level, ShatterBurst burst) {
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(burst.pos()), new ShatterPayload(burst));
    }

    /**
     * A null event is silently ignored.
     */
    public static void shards(ServerLevel level, ShardEvent event) {
        if (event != null) {
            PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(event.pos()),
                    new ShardPayload(event));
        }
    }

    /**
     * The batch constructor guarantees every entry lies in batch.chunk(), so tracking that one
     * chunk covers all of them.
     */
    public static void deltas(ServerLevel level, GlassDeltaBatch batch) {
        PacketDistributor.sendToPlayersTrackingChunk(level, batch.chunk(), new DeltaPayload(batch));
    }

    public record TracePayload(DebugTrace trace) implements CustomPacketPayload {
        public static final Type<TracePayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("pridetec", "debug_trace"));
        public static final StreamCodec<FriendlyByteBuf, TracePayload> CODEC = StreamCodec.of(
                (buf, p) -> p.trace().write(buf), buf -> new TracePayload(DebugTrace.read(buf)));

        @Override
        public Type<TracePayload> type() {
            return TYPE;
        }
    }

    public static void trace(ServerPlayer player, DebugTrace trace) {
        PacketDistributor.sendToPlayer(player, new TracePayload(trace));
    }

    /**
     * Each play handler forwards to a static receiver, except arrow state, which is applied to the
     * receiving player's level.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar(PROTOCOL);
        registrar.playToClient(TracePayload.TYPE, TracePayload.CODEC,
                (payload, context) -> DebugTrace.receiver.accept(payload.trace()));
        registrar.playToClient(ShatterPayload.TYPE, ShatterPayload.CODEC,
                (payload, context) -> ShatterBurst.receiver.accept(payload.burst()));
        registrar.playToClient(ShardPayload.TYPE, ShardPayload.CODEC,
                (payload, context) -> ShardEvent.receiver.accept(payload.event()));
        registrar.playToClient(DeltaPayload.TYPE, DeltaPayload.CODEC,
                (payload, context) -> GlassDeltaBatch.receiver.accept(payload.batch()));
        registrar.playToClient(ArrowPayload.TYPE, ArrowPayload.CODEC,
                (payload, context) -> payload.state().apply(context.player().level()));
        // Accepted in both configuration and play; the reply is sent only in configuration, where
        // the server is waiting on the task.
        registrar.commonToClient(ConfigPayload.TYPE, ConfigPayload.CODEC, (payload, context) -> {
            GlassConfig.received(payload.config());
            if (context.listener() instanceof ClientConfigurationPacketListener) {
                context.reply(new Ack());
            }
        });
        // Finishing the task lets the connection leave configuration.
        registrar.configurationToServer(Ack.TYPE, Ack.CODEC,
                (payload, context) -> context.finishCurrentTask(TASK));
    }

    /**
     * A client without the config channel is disconnected with the protocol string. Otherwise the
     * config task is registered, and login waits on it.
     */
    public static void tasks(RegisterConfigurationTasksEvent event) {
        if (!event.getListener().hasChannel(ConfigPayload.TYPE)) {
            event.getListener().disconnect(Component.literal(
                    "Better Glass Breaking requires the same mod and gameplay protocol on both client and server ("
                            + PROTOCOL + ")."));
            return;
        }
        // run only sends the config; completion comes later from the Ack handler.
        event.register(new ICustomConfigurationTask() {
            @Override
            public Type type() {
                return TASK;
            }

            @Override
            public void run(Consumer<CustomPacketPayload> sender) {
                sender.accept(new ConfigPayload(GlassConfig.current()));
            }
        });
    }

    /**
     * Goes to every player in play, so no Ack is sent back.
     */
    public static void broadcast(GameplayConfig config) {
        PacketDistributor.sendToAllPlayers(new ConfigPayload(config));
    }

    public record ConfigPayload(GameplayConfig config) implements CustomPacketPayload {
        public static final Type<ConfigPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("pridetec", "gameplay_config"));
        /**
         * The client reads at most GameplayConfig.MAX_BYTES before decoding.
         */
        public static final StreamCodec<FriendlyByteBuf, ConfigPayload> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeByteArray(payload.config().encode()),
                buf -> new ConfigPayload(GameplayConfig.decode(
                        buf.readByteArray(GameplayConfig.MAX_BYTES))));

        @Override
        public Type<ConfigPayload> type() {
            return TYPE;
        }
    }

    public record Ack() implements CustomPacketPayload {
        public static final Type<Ack> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("pridetec", "gameplay_ack"));
        /**
         * The acknowledgement carries no data; decoding always yields a fresh Ack.
         */
        public static final StreamCodec<FriendlyByteBuf, Ack> CODEC = StreamCodec.unit(new Ack());

        @Override
        public Type<Ack> type() {
            return TYPE;
        }
    }

    private GlassNetwork() {
    }
}
