// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundAddEntityPacket: an entity's class, id, place and motion.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ClientboundAddEntityPacket(Class<? extends Entity> type, int id, java.util.UUID uuid, Vec3 position, Vec3 motion) implements Packet<ClientGamePacketListener> {
    public ClientboundAddEntityPacket(Entity entity) { this(entity.getClass(), entity.m_19879_(), entity.m_20148_(), entity.m_20182_(), entity.m_20184_()); }
}
