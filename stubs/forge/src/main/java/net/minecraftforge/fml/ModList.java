// Stand-in for Forge 47's net.minecraftforge.fml.ModList: the loaded mods, filled by the loader.
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    public static ModList get() { return INSTANCE; }
    /**
     * Forge's ModList has no public add, because the loader builds it.
     */
    public void add(ModContainer container) { mods.put(container.getModId(), container); }
    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
    public boolean isLoaded(String modId) { return mods.containsKey(modId); }
}
