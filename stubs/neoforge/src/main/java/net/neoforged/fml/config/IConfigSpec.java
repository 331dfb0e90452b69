// Stand-in for NeoForge 21.1's net.neoforged.fml.config.IConfigSpec.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    /** Fills missing or invalid entries with their defaults and comments; returns how many were fixed. */
    int correct(CommentedConfig config);
    /** Binds the loaded (and corrected) config, so the values read from it. */
    void acceptConfig(CommentedConfig config);
    boolean isLoaded();
}
