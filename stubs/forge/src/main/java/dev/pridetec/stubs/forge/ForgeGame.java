// Stand-in for the game Forge 47 starts around the mods: the client (on the client side), the mod loading, an integrated server with its overworld, and the client's player joined to it, ticked together on one thread.
package dev.pridetec.stubs.forge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ForgeGame {
    private static ForgeGame game;
    /** The game directory: config/ holds the CLIENT and COMMON configs, world/serverconfig/ the SERVER ones. */
    public final Path directory;
    /** The client; null on a dedicated server. */
    public final Minecraft client;
    public final MinecraftServer server;
    /** The server's overworld. */
    public final ServerLevel level;
    /** The client's player on the server, at (0.5, 100, 0.5) in the overworld; null on a dedicated server. */
    public final ServerPlayer player;

    private ForgeGame(Path directory) throws IOException, ReflectiveOperationException {
        this.directory = directory;
        client = FMLEnvironment.dist.isClient() ? new Minecraft() : null;
        ForgeMods.load(directory);
        server = new MinecraftServer();
        ServerLifecycleHooks.handleServerAboutToStart(server);
        level = server.addLevel(Level.f_46428_);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, Files.createDirectories(directory.resolve("world/serverconfig")));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        if (client == null) { player = null; return; }
        client.f_91073_ = new ClientLevel(Level.f_46428_);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(client.f_91073_));
        player = new ServerPlayer(level, "Player");
        player.m_146884_(new Vec3(0.5, 100, 0.5));
        server.m_6846_().m_11261_(client.connectLocal(), player);
        client.m_91398_();
    }

    /** Starts the game once per JVM in {@code directory} (made fresh by the caller); later calls return the same game. */
    public static synchronized ForgeGame boot(Path directory) throws IOException, ReflectiveOperationException {
        if (game == null) game = new ForgeGame(directory);
        return game;
    }

    /** One game tick: the server's, then the client's. */
    public void tick() {
        server.m_5705_(() -> true);
        if (client != null) client.m_91398_();
    }

    /**
     * Ticks until {@code done} holds, at most {@code maxTicks} times, giving the mod's worker threads a moment between
     * ticks; returns the ticks run, or -1 when {@code done} never held.
     */
    public int tickUntil(BooleanSupplier done, int maxTicks) throws InterruptedException {
        for (int ticks = 0; ticks <= maxTicks; ticks++) {
            if (done.getAsBoolean()) return ticks;
            if (ticks == maxTicks) break;
            tick();
            Thread.sleep(2);
        }
        return -1;
    }
}
