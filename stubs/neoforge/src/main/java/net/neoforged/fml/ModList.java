// Stand-in for NeoForge 21.1's net.neoforged.fml.ModList: the loaded mods.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModContainer> mods = new ArrayList<>();

    public static ModList get() { return INSTANCE; }

    /** The loader adds each mod as it constructs it. */
    public synchronized void add(ModContainer container) { mods.add(container); }
    public synchronized List<ModContainer> getMods() { return List.copyOf(mods); }
    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst();
    }
    public boolean isLoaded(String modId) { return getModContainerById(modId).isPresent(); }
}
