// Stand-in for Minecraft 1.21.1's net.minecraft.server.network.ServerConfigurationPacketListenerImpl (Mojang names):
// collects the configuration tasks, runs them one after another and enters play when all are finished.
package net.minecraft.server.network;

import java.util.ArrayDeque;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;

public class ServerConfigurationPacketListenerImpl implements ServerConfigurationPacketListener {
    private final Connection connection;
    private final Runnable onFinished;
    private final ArrayDeque<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask current;

    public ServerConfigurationPacketListenerImpl(Connection connection, Runnable onFinished) { this.connection = connection; this.onFinished = onFinished; }

    @Override public Connection getConnection() { return connection; }
    @Override public boolean hasChannel(CustomPacketPayload.Type<?> type) { return connection.hasChannel(type.id()); }
    @Override public void disconnect(Component reason) { connection.disconnect(reason); }

    public void startConfiguration() {
        RegisterConfigurationTasksEvent event = new RegisterConfigurationTasksEvent(this);
        ModLoader.postEvent(event);
        tasks.addAll(event.getConfigurationTasks());
        if (connection.isConnected()) startNextTask();
    }

    /**
     * Only an ICustomConfigurationTask can run here and any other task throws, where the game
     * starts every task through its start method.
     */
    private void startNextTask() {
        current = tasks.poll();
        if (current == null) {
            connection.finishConfiguration();
            onFinished.run();
        } else if (current instanceof ICustomConfigurationTask custom) custom.run(connection::send);
        else throw new IllegalStateException("Unsupported configuration task " + current.type());
    }

    @Override public void finishCurrentTask(ConfigurationTask.Type task) {
        if (current == null || !current.type().equals(task))
            throw new IllegalStateException("Unexpected request for task finish, current task: " + (current == null ? null : current.type()) + ", requested: " + task);
        startNextTask();
    }

    public ConfigurationTask currentTask() { return current; }
}
