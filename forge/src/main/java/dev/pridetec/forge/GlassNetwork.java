/*
 * Defines the mod's network channel and the server-to-client messages sent on it. register assigns
 * each message class an id, an encoder, a decoder and a client handler, and it must run before any
 * send method is used. The send helpers choose who receives each message: players tracking an
 * entity, players tracking a chunk, one player, or every player. Gameplay configuration reaches
 * the client in two ways: during login through LoginConfig, and later through broadcast.
 */
package dev.pridetec.forge;

import dev.pridetec.core.GameplayConfig;
import dev.pridetec.forge.client.ClientArrowSync;
import dev.pridetec.forge.compat.TaczCompat;

import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.commons.lang3.tuple.Pair;

public final class GlassNetwork {
    /**
     * The protocol string includes the mod version, and both sides accept only an exact match, so
     * a client and server on different mod versions do not connect on this channel.
     */
    public static final String PROTOCOL = "gameplay-7/" +
            ModList.get().getModContainerById("pridetec").orElseThrow().getModInfo().getVersion();
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("pridetec", "gameplay_config"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    /**
     * Carries the config during login; Forge stores the login index it assigns through the
     * loginIndex setter and reads it back through getAsInt.
     */
    private static final class LoginConfig implements IntSupplier {
        final GameplayConfig config;
        private int index;
        LoginConfig(GameplayConfig config) {
            this.config = config;
        }
        @Override public int getAsInt() {
            return index;
        }
    }
    public record ConfigPayload(GameplayConfig config) {}

    private GlassNetwork() {
    }

    public static void arrowState(Projectile projectile, boolean held) {
        // Sends only for arrows or bullets recognized by TaczCompat, and only when the m_213877_
        // check is false.
        if ((projectile instanceof AbstractArrow || TaczCompat.isBullet(projectile)) && !projectile.m_213877_()) {
            CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> projectile), ArrowSync.capture(projectile, held));
        }
    }

    public static void shatter(ServerLevel level, ShatterBurst payload) {
        CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(payload.pos())), payload);
    }

    public static void shards(ServerLevel level, ShardEvent event) {
        // ShardEvent.create can return null, so a null event is skipped here.
        if (event != null) CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(event.pos())), event);
    }

    public static void deltas(ServerLevel level, GlassDeltaBatch batch) {
        // Sends to players tracking the chunk at the batch's chunk x and z.
        CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> level.m_6325_(batch.chunk().f_45578_, batch.chunk().f_45579_)), batch);
    }

    public static void trace(ServerPlayer player, DebugTrace trace) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), trace);
    }

    /**
     * Each message type needs its own id on this channel; the decoders cap config payloads at
     * GameplayConfig.MAX_BYTES.
     */
    public static void register() {
        CHANNEL.messageBuilder(ShardEvent.class, 5, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShardEvent::write).decoder(ShardEvent::read)
                .consumerMainThread((p, c) -> ShardEvent.receiver.accept(p)).add();
        CHANNEL.messageBuilder(GlassDeltaBatch.class, 6, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GlassDeltaBatch::write).decoder(GlassDeltaBatch::read)
                .consumerMainThread((p, c) -> GlassDeltaBatch.receiver.accept(p)).add();
        CHANNEL.messageBuilder(DebugTrace.class, 4, NetworkDirection.PLAY_TO_CLIENT).encoder(DebugTrace::write)
                .decoder(DebugTrace::read).consumerMainThread((p, c) -> DebugTrace.receiver.accept(p)).add();
        CHANNEL.messageBuilder(ShatterBurst.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShatterBurst::write).decoder(ShatterBurst::read)
                .consumerMainThread((p, c) -> ShatterBurst.receiver.accept(p)).add();
        CHANNEL.messageBuilder(ArrowSync.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ArrowSync::write).decoder(ArrowSync::read)
                .consumerMainThread((p, c) -> ClientArrowSync.receive(p)).add();
        // Each login builds its packet from GlassConfig.serverCurrent(); the client applies it on
        // the network thread and marks it handled, without sending a reply.
        CHANNEL.messageBuilder(LoginConfig.class, 0, NetworkDirection.LOGIN_TO_CLIENT)
                .encoder((p, b) -> b.m_130087_(p.config.encode()))
                .decoder(b -> new LoginConfig(GameplayConfig.decode(b.m_130101_(GameplayConfig.MAX_BYTES))))
                .loginIndex(LoginConfig::getAsInt, (p, index) -> p.index = index)
                .buildLoginPacketList(local -> List.of(Pair.<String, LoginConfig>of(
                        "Better Glass Breaking gameplay configuration", new LoginConfig(GlassConfig.serverCurrent()))))
                .noResponse()
                .consumerNetworkThread((p, c) -> { GlassConfig.received(p.config); c.get().setPacketHandled(true); })
                .add();
        CHANNEL.messageBuilder(ConfigPayload.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((p, b) -> b.m_130087_(p.config().encode()))
                .decoder(b -> new ConfigPayload(GameplayConfig.decode(b.m_130101_(GameplayConfig.MAX_BYTES))))
                .consumerMainThread((p, c) -> GlassConfig.received(p.config())).add();
    }

    public static void broadcast(GameplayConfig config) {
        CHANNEL.send(PacketDistributor.ALL.noArg(), new ConfigPayload(config));
    }
}
