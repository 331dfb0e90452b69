// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer (Mojang names).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level) { super(level); }
}
