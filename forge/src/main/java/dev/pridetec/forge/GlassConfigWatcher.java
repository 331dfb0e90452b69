/*
 * Reloads the server gameplay config whenever its file changes on disk while a server runs. A
 * daemon thread blocks on a WatchService registered on the file's directory. It gathers events
 * that arrive less than 100 ms apart into one batch, and if any of them named the file or
 * overflowed, it queues a single reload task on the server thread. The static field holds at most
 * one active watcher; start stops the previous one first, and closing its watch service is what
 * wakes and ends that watcher's thread. The reload task, start and stop all hold the class lock,
 * so a reload never sees the active watcher swapped part-way through.
 */
package dev.pridetec.forge;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileWatcher;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.server.ServerLifecycleHooks;

final class GlassConfigWatcher implements AutoCloseable {
  /**
   * Current watcher; run and the reload task compare against it to notice that they have been
   * replaced.
   */
  private static volatile GlassConfigWatcher active;

  private final CommentedFileConfig config;
  private final Path path;
  private final WatchService watcher;
  /**
   * True while a reload task is queued on the server thread but has not yet begun, so a burst of
   * batches queues only one task.
   */
  private final AtomicBoolean queued = new AtomicBoolean();

  static synchronized void start(ModConfig modConfig) {
    stop();
    if (!(modConfig.getConfigData() instanceof CommentedFileConfig file)) {
      return;
    }
    GlassConfigWatcher next = null;
    try {
      next = new GlassConfigWatcher(file, modConfig.getFullPath());
      // Register the file with NightConfig's default watcher as well.
      FileWatcher.defaultInstance().setWatch(modConfig.getFullPath(), () -> {});
      // Published before the thread starts so that run's loop condition already holds on its first
      // check.
      active = next;
      Thread thread = new Thread(next::run, "Better Glass server config watcher");
      thread.setDaemon(true);
      thread.start();
    } catch (IOException exception) {
      // next is non-null only if the constructor succeeded, so a failure in a later step still
      // closes its watch service.
      if (next != null) {
        next.close();
      }
      LogUtils.getLogger().error("Unable to watch Better Glass server config", exception);
    }
  }
  static synchronized void stop() {
    GlassConfigWatcher previous = active;
    active = null;
    if (previous != null) {
      previous.close();
    }
  }
  private GlassConfigWatcher(CommentedFileConfig config, Path path) throws IOException {
    this.config = config;
    // The absolute form guarantees a parent directory to register, even when the path is a bare
    // file name.
    this.path = path.toAbsolutePath().normalize();
    watcher = path.getFileSystem().newWatchService();
    try {
      // A WatchService registers directories, not files, so events for sibling entries arrive too
      // and are filtered by file name in changed.
      this.path
          .getParent()
          .register(
              watcher,
              StandardWatchEventKinds.ENTRY_MODIFY,
              StandardWatchEventKinds.ENTRY_CREATE,
              StandardWatchEventKinds.ENTRY_DELETE);
    } catch (IOException exception) {
      watcher.close();
      throw exception;
    }
  }
  private boolean changed(WatchKey key) {
    boolean changed = false;
    for (WatchEvent<?> event : key.pollEvents()) {
      // OVERFLOW means events were lost and the file may have changed; context is the entry name
      // relative to the watched directory.
      if (event.kind() == StandardWatchEventKinds.OVERFLOW
          || path.getFileName().equals(event.context())) {
        changed = true;
      }
    }
    // Without reset the key stays signalled and delivers no further events.
    key.reset();
    return changed;
  }
  private void run() {
    try {
      while (active == this) {
        boolean changed = changed(watcher.take());
        WatchKey next;
        // Keeps draining until 100 ms pass with no new key, so a save that creates and then
        // modifies the file gives one reload.
        while ((next = watcher.poll(100, TimeUnit.MILLISECONDS)) != null) {
          changed |= changed(next);
        }
        if (changed) {
          requestReload();
        }
      }
    } catch (ClosedWatchServiceException ignored) {
      // The watcher was closed by stop(); end the thread quietly.
    } catch (InterruptedException exception) {
      Thread.currentThread().interrupt();
    }
  }
  private void requestReload() {
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    // compareAndSet lets only the first request since the last task started queue a new task.
    if (server == null || active != this || !queued.compareAndSet(false, true)) {
      return;
    }
    server.execute(
        () -> {
          synchronized (GlassConfigWatcher.class) {
            // Cleared before loading so that a change made during the load queues a fresh reload.
            queued.set(false);
            // If the file was deleted, or the watcher was replaced after queueing, the current
            // values stay in place.
            if (active != this || !Files.isRegularFile(path)) {
              return;
            }
            try {
              config.load();
              // Invalid or missing entries are corrected and written back before the spec's values
              // are read.
              if (!GlassConfig.SPEC.isCorrect(config)) {
                GlassConfig.SPEC.correct(config);
                config.save();
              }
              GlassConfig.SPEC.afterReload();
              GlassConfig.reloadFromSpec();
            } catch (RuntimeException exception) {
              LogUtils.getLogger()
                  .warn(
                      "Unable to reload Better Glass server config; keeping active gameplay values",
                      exception);
            }
          }
        });
  }
  @Override
  public void close() {
    try {
      // Closing makes a blocked take or poll in run throw ClosedWatchServiceException, which ends
      // the thread.
      watcher.close();
    } catch (IOException exception) {
      LogUtils.getLogger().warn("Unable to close Better Glass config watcher", exception);
    }
  }
}
