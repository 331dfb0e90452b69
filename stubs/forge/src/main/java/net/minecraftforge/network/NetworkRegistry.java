// Stand-in for Forge 47's net.minecraftforge.network.NetworkRegistry: the channels, their login phase and the delivery of their packets.
package net.minecraftforge.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new CopyOnWriteArrayList<>();

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        SimpleChannel channel = new SimpleChannel(name, version, clientAccepted, serverAccepted);
        CHANNELS.add(channel);
        return channel;
    }

    /** The login phase: each channel's version must be accepted by the other side, then its login messages are sent and handled. */
    public static void login(Connection connection) {
        for (SimpleChannel channel : CHANNELS) channel.login(connection);
    }

    /** Delivers a channel packet on the receiving side; false for other packets. */
    public static boolean receive(Connection connection, Packet<?> packet) {
        if (!(packet instanceof SimpleChannel.Payload payload)) return false;
        payload.channel().receive(connection, payload);
        return true;
    }

    private NetworkRegistry() {}
}
