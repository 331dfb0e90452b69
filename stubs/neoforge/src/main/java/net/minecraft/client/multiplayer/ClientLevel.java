// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientLevel (Mojang names): the client's mirror.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(true, dimension); }

    @Override public MinecraftServer getServer() { return null; }
}
