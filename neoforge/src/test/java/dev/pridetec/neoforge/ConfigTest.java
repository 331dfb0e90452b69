package dev.pridetec.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.pridetec.stubs.neoforge.ModLoading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

/** Job 13: the configs load, and reload when their file changes. */
class ConfigTest {
    /** Writes the value into the spec's file and reloads it, from another thread as NeoForge's file watcher does. */
    static void reload(ModConfigSpec spec, String key, Object value) {
        ModConfig config = ModList.get().getModContainerById(PrideTec.ID).orElseThrow().getConfigs().stream()
                .filter(c -> c.getSpec() == spec).findFirst().orElseThrow();
        Path file = TestGame.get().configFile(config);
        CompletableFuture.runAsync(() -> {
            try (CommentedFileConfig data = CommentedFileConfig.builder(file).sync().build()) {
                data.load();
                data.set(key, value);
                data.save();
                ModLoading.readConfig(config, file, true);
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }).join();
    }
}
