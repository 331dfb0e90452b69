// Stand-in for Minecraft 1.21.1's start under NeoForge 21.1 (the client with its integrated server, or the
// dedicated server): loads the mods, starts the server with its overworld, lets the in-process client join,
// and ticks both.
package dev.pridetec.stubs.neoforge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class StandInGame {
    public final Path runDir;
    /** The in-process client; null on the dedicated server. */
    public final Minecraft client;
    public final MinecraftServer server;
    public final ServerLevel level;
    /** The client's player on the server; null on the dedicated server. */
    public final ServerPlayer player;

    private StandInGame(Path runDir, Minecraft client, MinecraftServer server) {
        this.runDir = runDir;
        this.client = client;
        this.server = server;
        this.level = server.overworld();
        this.player = client == null ? null : join(NetworkRegistry.channels());
    }

    /**
     * Starts the game in a fresh runDir (its config/ and world/serverconfig/ hold the config files): the client
     * (when the side is CLIENT) comes first, then the mods load, the client registers colours and renderers and
     * bakes its models, the server starts and reads the SERVER configs, and the client joins it.
     */
    public static StandInGame start(Path runDir) throws IOException, ReflectiveOperationException {
        if (Files.exists(runDir)) try (Stream<Path> files = Files.walk(runDir)) {
            for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(file);
        }
        Files.createDirectories(runDir);
        Minecraft client = ModLoading.dist().isClient() ? new Minecraft() : null;
        ModLoading.load(runDir.resolve("config"));
        if (client != null) {
            ModLoader.postEvent(new RegisterColorHandlersEvent.Block(client.getBlockColors()));
            ModLoader.postEvent(new EntityRenderersEvent.RegisterRenderers());
            client.bakeModels();
        }
        MinecraftServer server = new MinecraftServer();
        ModLoading.loadConfigs(ModConfig.Type.SERVER, serverConfigDir(runDir));
        return new StandInGame(runDir, client, server);
    }

    private static Path serverConfigDir(Path runDir) {
        return runDir.resolve("world").resolve("serverconfig");
    }

    /** Where the game keeps this config's file. */
    public Path configFile(ModConfig config) {
        return (config.getType() == ModConfig.Type.SERVER ? serverConfigDir(runDir) : runDir.resolve("config")).resolve(config.getFileName());
    }

    /**
     * A client that knows these payload channels joins: the configuration phase runs the mods' tasks, and once
     * they are finished the player is in the overworld and the in-process client has its level mirror and local
     * player. A client that is turned away has its connection closed (Connection.getDisconnectReason).
     */
    public ServerPlayer join(Set<ResourceLocation> channels) {
        Connection connection = new Connection(server, client, channels);
        ServerPlayer joining = new ServerPlayer(server, level);
        server.getPlayerList().placeNewPlayer(connection, joining);
        if (client != null && connection.isConnected() && !connection.isConfiguring()) {
            client.level = new ClientLevel(level.dimension());
            client.player = new LocalPlayer(client.level);
            client.player.setId(joining.getId());
            client.player.setUUID(joining.getUUID());
        }
        return joining;
    }

    /** One game tick: the server's, then the client's. */
    public void tick() {
        server.tickServer(() -> true);
        if (client != null) client.tick();
    }

    /**
     * Ticks until done answers true, and returns the ticks it took. Work that the mods run on other threads
     * gets a moment between ticks (the game's 50 ms per tick are not waited for).
     */
    public int tickUntil(BooleanSupplier done, int maxTicks) throws InterruptedException {
        for (int ticks = 0; ticks <= maxTicks; ticks++) {
            if (done.getAsBoolean()) return ticks;
            tick();
            Thread.sleep(1);
        }
        throw new IllegalStateException("Not done after " + maxTicks + " ticks");
    }

    public void stop() {
        server.stopServer();
    }
}
