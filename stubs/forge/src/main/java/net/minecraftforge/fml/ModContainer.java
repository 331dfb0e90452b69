// Stand-in for Forge 47's net.minecraftforge.fml.ModContainer: one loaded mod.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Built from an id and a version here, while Forge's ModContainer is abstract.
 */
public class ModContainer {
    private final IModInfo info;
    public ModContainer(String modId, String version) {
        info = new IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public String getVersion() { return version; }
        };
    }
    public String getModId() { return info.getModId(); }
    public IModInfo getModInfo() { return info; }
}
