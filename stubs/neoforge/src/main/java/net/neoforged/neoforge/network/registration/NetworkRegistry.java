// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.registration.NetworkRegistry: the registered
// payload types with their codecs, directions, phases and handlers.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, boolean clientbound, boolean configuration, boolean play, String version) {}

    private static final Map<ResourceLocation, Entry<?>> ENTRIES = new ConcurrentHashMap<>();

    static void register(Entry<?> entry) {
        if (ENTRIES.putIfAbsent(entry.type().id(), entry) != null) throw new IllegalStateException("Duplicate payload type " + entry.type().id());
    }

    public static Entry<?> get(ResourceLocation id) { return ENTRIES.get(id); }
    /** The channels a client with the same mods negotiates. */
    public static Set<ResourceLocation> channels() { return Set.copyOf(ENTRIES.keySet()); }
    public static void clear() { ENTRIES.clear(); }

    private NetworkRegistry() {}
}
