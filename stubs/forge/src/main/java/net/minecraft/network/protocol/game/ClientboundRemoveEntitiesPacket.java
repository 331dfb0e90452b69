// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * One id only; Minecraft's packet carries a list of ids.
 */
public record ClientboundRemoveEntitiesPacket(int id) implements Packet<ClientGamePacketListener> {
}
