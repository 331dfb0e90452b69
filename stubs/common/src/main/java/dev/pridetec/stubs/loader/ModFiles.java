// Stand-in for the loaders' mod file reading (Forge 47's mods.toml and jar manifest, NeoForge 21.1's
// neoforge.mods.toml): the mod metadata is read where it sits on the class path.
package dev.pridetec.stubs.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

public final class ModFiles {
    private ModFiles() {}

    /** Every copy of a TOML resource on the class path (such as META-INF/mods.toml), parsed. */
    public static List<CommentedConfig> tomls(final String resource) throws IOException {
        final List<CommentedConfig> found = new ArrayList<>();
        for (final URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources(resource))) {
            try (InputStream in = url.openStream()) {
                found.add(new TomlParser().parse(in));
            }
        }
        return found;
    }

    /**
     * The mixin configs named on the class path: the manifest attribute {@code MixinConfigs} (as
     * Forge reads it) and the {@code [[mixins]] config = "..."} entries of META-INF/mods.toml and
     * META-INF/neoforge.mods.toml (as NeoForge reads them).
     */
    public static List<String> mixinConfigs() throws IOException {
        final Set<String> names = new LinkedHashSet<>();
        for (final URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = url.openStream()) {
                final String value = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (value != null) for (final String name : value.split(",")) if (!name.isBlank()) names.add(name.strip());
            }
        }
        for (final String file : List.of("META-INF/mods.toml", "META-INF/neoforge.mods.toml")) {
            for (final CommentedConfig toml : tomls(file)) {
                for (final Config mixin : toml.<List<Config>>getOrElse("mixins", List.of())) names.add(mixin.get("config"));
            }
        }
        return List.copyOf(names);
    }
}
