// Stand-in for Forge 47's net.minecraftforge.fml.config.ModConfig: a spec bound to its TOML file through night-config.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId, fileName;
    private CommentedFileConfig data;
    private Path fullPath;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) { this(type, spec, modId, modId + "-" + type.extension() + ".toml"); }
    public ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) { this.type = type; this.spec = spec; this.modId = modId; this.fileName = fileName; }

    public Type getType() { return type; }
    public ForgeConfigSpec getSpec() { return spec; }
    public String getModId() { return modId; }
    public String getFileName() { return fileName; }
    public CommentedConfig getConfigData() { return data; }
    public Path getFullPath() { return fullPath; }

    /** Opens (creating when missing) the file in a directory, corrects it against the spec and hands it to the spec. */
    public void load(Path directory) {
        fullPath = directory.resolve(fileName).toAbsolutePath();
        data = CommentedFileConfig.builder(fullPath).sync().preserveInsertionOrder().build();
        data.load();
        spec.setConfig(data);
    }

    public void save() { if (data != null) data.save(); }

    public enum Type {
        COMMON, CLIENT, SERVER;
        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
}
