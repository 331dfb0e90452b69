// Stand-in for NeoForge 21.1's net.neoforged.neoforgespi.language.IModInfo.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();
    /** The version from the mod's metadata; the real one is an ArtifactVersion, printed the same way. */
    String getVersion();
}
