// Stand-in for Minecraft 1.21.1's net.minecraft.server.network.ConfigurationTask (Mojang names).
package net.minecraft.server.network;

public interface ConfigurationTask {
    Type type();

    record Type(String id) {}
}
