// Stand-in for Forge 47's net.minecraftforge.forgespi.language.IModInfo: a mod's id and version.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();
    String getVersion();
}
