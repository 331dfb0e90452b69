// Stand-in for Forge 47's net.minecraftforge.fml.ModLoadingContext: registers a mod's configs with the config tracker.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private String activeModId = "minecraft";
    public static ModLoadingContext get() { return INSTANCE; }
    public String getActiveNamespace() { return activeModId; }
    public void setActiveModId(String modId) { activeModId = modId; }
    /**
     * Adds the config straight to the tracker, while Forge registers it through the active mod's
     * container.
     */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) { ConfigTracker.INSTANCE.add(new ModConfig(type, spec, activeModId)); }
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) { ConfigTracker.INSTANCE.add(new ModConfig(type, spec, activeModId, fileName)); }
}
