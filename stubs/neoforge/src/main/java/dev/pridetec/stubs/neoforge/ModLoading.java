// Stand-in for NeoForge 21.1's FML mod loading: finds the mods on the class path, constructs each on its own
// mod bus, registers its @EventBusSubscriber classes, and runs the registry, network, config and setup stages.
package dev.pridetec.stubs.neoforge;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import dev.pridetec.stubs.loader.MixinAgent;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class ModLoading {
    private static final String METADATA = "META-INF/neoforge.mods.toml";
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    /** The side that runs, from the mixin agent's {@code pridetec.side}. */
    public static Dist dist() {
        return MixinAgent.isClient() ? Dist.CLIENT : Dist.DEDICATED_SERVER;
    }

    /**
     * Loads every mod whose META-INF/neoforge.mods.toml is on the class path: each [[mods]] entry gets a
     * container in ModList, then its @Mod class is constructed and its subscribers registered; the blocks and
     * block entity types are registered, the COMMON and STARTUP configs (and CLIENT ones on the client) are
     * read from configDir, the payload handlers registered, and common and client setup run.
     */
    public static void load(Path configDir) throws IOException, ReflectiveOperationException {
        Map<ModContainer, List<ClassNode>> mods = new java.util.LinkedHashMap<>();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources(METADATA))) {
            CommentedConfig toml;
            try (InputStream in = url.openStream()) { toml = new TomlParser().parse(in); }
            List<ClassNode> annotated = scan(url);
            for (Config mod : toml.<List<Config>>get("mods")) {
                // The mod bus takes mod bus events only, as NeoForge's does.
                IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                ModContainer container = new ModContainer(mod.get("modId"), mod.get("version"), bus);
                ModList.get().add(container);
                mods.put(container, annotated);
            }
        }
        for (var mod : mods.entrySet()) construct(mod.getKey(), mod.getValue());
        ModLoader.postEvent(new RegisterEvent(BuiltInRegistries.BLOCK));
        ModLoader.postEvent(new RegisterEvent(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        loadConfigs(ModConfig.Type.STARTUP, configDir);
        loadConfigs(ModConfig.Type.COMMON, configDir);
        if (dist().isClient()) loadConfigs(ModConfig.Type.CLIENT, configDir);
        ModLoader.postEvent(new RegisterPayloadHandlersEvent());
        setup(new FMLCommonSetupEvent());
        if (dist().isClient()) setup(new FMLClientSetupEvent());
    }

    private static void setup(ParallelDispatchEvent event) {
        ModLoader.postEvent(event);
        event.runEnqueuedWork();
    }

    /** Reads every mod's configs of this type from dir (file <modid>-<type>.toml), as the server does at start for SERVER. */
    public static void loadConfigs(ModConfig.Type type, Path dir) throws IOException {
        for (ModContainer mod : ModList.get().getMods())
            for (ModConfig config : mod.getConfigs()) if (config.getType() == type) readConfig(config, dir.resolve(config.getFileName()), false);
    }

    /**
     * Reads the config file (created with the defaults when missing, and written back corrected), hands it to
     * the spec and posts ModConfigEvent.Loading, or Reloading when the file changed while loaded.
     */
    public static void readConfig(ModConfig config, Path file, boolean reloading) throws IOException {
        Files.createDirectories(file.getParent());
        CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance()).preserveInsertionOrder().sync().build();
        data.load();
        config.getSpec().acceptConfig(data);
        data.save();
        config.getContainer().getEventBus().post(reloading ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config));
    }

    /** Constructs the mod's @Mod class for this side, then registers its @EventBusSubscriber classes for this side. */
    private static void construct(ModContainer container, List<ClassNode> classes) throws ReflectiveOperationException {
        for (ClassNode node : classes) {
            Map<String, Object> mod = values(node, MOD);
            if (mod == null || !container.getModId().equals(mod.get("value")) || !onSide(mod.get("dist"))) continue;
            Constructor<?> constructor = Class.forName(node.name.replace('/', '.')).getConstructors()[0];
            Class<?>[] types = constructor.getParameterTypes();
            Object[] arguments = new Object[types.length];
            for (int i = 0; i < types.length; i++)
                arguments[i] = types[i] == IEventBus.class ? container.getEventBus() : types[i] == ModContainer.class ? container
                        : types[i] == Dist.class ? dist() : null;
            constructor.newInstance(arguments);
        }
        for (ClassNode node : classes) {
            Map<String, Object> subscriber = values(node, SUBSCRIBER);
            if (subscriber == null || !onSide(subscriber.get("value"))) continue;
            Object modId = subscriber.getOrDefault("modid", "");
            if (!modId.equals(container.getModId()) && !modId.equals("")) continue;
            boolean modBus = subscriber.get("bus") instanceof String[] bus && bus[1].equals("MOD");
            (modBus ? container.getEventBus() : NeoForge.EVENT_BUS).register(Class.forName(node.name.replace('/', '.')));
        }
    }

    /** Whether an annotation's Dist[] (absent: both sides) names the side that runs. */
    private static boolean onSide(Object dists) {
        return dists == null || ((List<?>) dists).stream().anyMatch(d -> ((String[]) d)[1].equals(dist().name()));
    }

    private static Map<String, Object> values(ClassNode node, String annotation) {
        if (node.visibleAnnotations != null) for (AnnotationNode found : node.visibleAnnotations) {
            if (!found.desc.equals(annotation)) continue;
            Map<String, Object> values = new HashMap<>();
            if (found.values != null) for (int i = 0; i < found.values.size(); i += 2) values.put((String) found.values.get(i), found.values.get(i + 1));
            return values;
        }
        return null;
    }

    /** The classes beside the metadata file (its directory or jar) that carry @Mod or @EventBusSubscriber, read without loading them. */
    private static List<ClassNode> scan(URL metadata) throws IOException {
        String location = metadata.toString();
        Path root = location.startsWith("jar:")
                ? FileSystems.newFileSystem(Path.of(URI.create(location.substring(4, location.indexOf("!/"))))).getPath("/")
                : Path.of(URI.create(location.substring(0, location.length() - METADATA.length())));
        List<ClassNode> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (values(node, MOD) != null || values(node, SUBSCRIBER) != null) found.add(node);
            }
        }
        return found;
    }

    private ModLoading() {}
}
