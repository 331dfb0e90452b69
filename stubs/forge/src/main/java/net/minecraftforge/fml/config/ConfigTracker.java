// Stand-in for Forge 47's net.minecraftforge.fml.config.ConfigTracker: loads registered configs and posts their events on the mod bus.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public void add(ModConfig config) { configs.add(config); }
    public List<ModConfig> configs() { return configs; }

    public void loadConfigs(ModConfig.Type type, Path directory) {
        for (ModConfig config : configs) if (config.getType() == type) {
            config.load(directory);
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(config));
        }
    }

    public void reloadConfig(ModConfig config) {
        ((com.electronwill.nightconfig.core.file.FileConfig) config.getConfigData()).load();
        config.getSpec().setConfig(config.getConfigData());
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Reloading(config));
    }

    /**
     * Only posts Unloading and leaves each file open, while Forge's unloadConfigs also takes the
     * config directory and closes each file.
     */
    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs) if (config.getType() == type && config.getConfigData() != null)
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Unloading(config));
    }
}
