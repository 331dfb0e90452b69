// Stand-in for Forge 47's net.minecraftforge.network.NetworkEvent: the context a message is handled in.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;

public class NetworkEvent {
    public static class Context {
        private final Connection connection;
        private final NetworkDirection direction;
        private boolean handled;

        public Context(Connection connection, NetworkDirection direction) { this.connection = connection; this.direction = direction; }

        public NetworkDirection getDirection() { return direction; }
        public Connection getNetworkManager() { return connection; }
        public void setPacketHandled(boolean value) { handled = value; }
        public boolean getPacketHandled() { return handled; }

        /** enqueueWork: the client's main thread for messages to the client. */
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            Minecraft client = Minecraft.m_91087_();
            // With no client the task runs at once on the calling thread, while Forge queues work
            // on the receiving side's main thread, which is the server for messages to the server.
            if (client == null) { task.run(); return CompletableFuture.completedFuture(null); }
            return CompletableFuture.runAsync(task, client);
        }
    }
}
