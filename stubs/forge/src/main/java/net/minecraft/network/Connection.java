// Stand-in for Minecraft 1.20.1's net.minecraft.network.Connection (SRG names): an in-process link from the server to one client.
package net.minecraft.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public class Connection {
    private final Consumer<Packet<?>> receiver;
    private final boolean local;

    /** receiver handles a packet on the client side (the client queues it on its own thread). */
    public Connection(Consumer<Packet<?>> receiver, boolean local) { this.receiver = receiver; this.local = local; }

    public void m_129512_(Packet<?> packet) { receiver.accept(packet); }
    public boolean m_129531_() { return local; }
}
