// Stand-in for NeoForge 21.1's net.neoforged.neoforge.server.ServerLifecycleHooks.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

/**
 * Hooks only record the current server, posting no events.
 */
public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }
    public static void handleServerAboutToStart(MinecraftServer server) { currentServer = server; }
    public static void handleServerStopped(MinecraftServer server) { if (currentServer == server) currentServer = null; }

    private ServerLifecycleHooks() {}
}
