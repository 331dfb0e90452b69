// Stand-in for Forge 47's mod loading (FML): finds the mods by their META-INF/mods.toml, scans their classes for @Mod and @Mod.EventBusSubscriber, constructs the mods and runs the loading stages.
package dev.pridetec.stubs.forge;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;

import dev.pridetec.stubs.loader.ModFiles;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ForgeMods {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** A class of a mod file carrying @Mod (sides null) or @Mod.EventBusSubscriber (sides and bus set). */
    private static final class Found {
        final String className;
        String modId;
        Set<Dist> sides;
        Mod.EventBusSubscriber.Bus bus = Mod.EventBusSubscriber.Bus.FORGE;
        Found(String className) { this.className = className; }
    }

    private static boolean loaded;

    private ForgeMods() {}

    /**
     * Loads every mod on the class path once per JVM, for the side FMLEnvironment.dist names: the mod list from the
     * mods.toml files; each @Mod class built with its no-arg constructor (its id active), then its subscriber classes
     * registered on their bus (client-only ones on the client only); the CLIENT and COMMON configs opened in
     * {@code gameDir/config}; the block and block entity registers; common setup with its enqueued work; on the client,
     * client setup, block entity renderers, block colours and the model bake. Enqueued work that fails stops the load.
     */
    public static synchronized void load(Path gameDir) throws IOException, ReflectiveOperationException {
        if (loaded) return;
        loaded = true;
        boolean client = FMLEnvironment.dist.isClient();
        for (CommentedConfig toml : ModFiles.tomls("META-INF/mods.toml"))
            for (Config mod : toml.<List<Config>>getOrElse("mods", List.of()))
                ModList.get().add(new ModContainer(mod.get("modId"), mod.getOrElse("version", "0")));
        List<Found> found = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/mods.toml"))) scan(url, found);

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        for (Found mod : found) {
            if (mod.sides != null) continue;
            ModLoadingContext.get().setActiveModId(mod.modId);
            Class.forName(mod.className, true, loader).getConstructor().newInstance();
            for (Found subscriber : found)
                if (subscriber.sides != null && mod.modId.equals(subscriber.modId) && subscriber.sides.contains(FMLEnvironment.dist))
                    subscriber.bus.bus().register(Class.forName(subscriber.className, true, loader));
        }
        ModLoadingContext.get().setActiveModId("minecraft");

        Path configs = Files.createDirectories(gameDir.resolve("config"));
        if (client) ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, configs);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, configs);
        modBus.post(new RegisterEvent(Registries.f_256747_));
        modBus.post(new RegisterEvent(Registries.f_256922_));
        setup(modBus, new FMLCommonSetupEvent());
        if (client) {
            setup(modBus, new FMLClientSetupEvent());
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new RegisterColorHandlersEvent.Block(Minecraft.m_91087_().m_91298_()));
            Minecraft.m_91087_().m_91304_().bake(modBus);
        }
    }

    private static void setup(IEventBus modBus, ParallelDispatchEvent event) {
        modBus.post(event);
        event.processWork();
    }

    /** Reads the annotations of every class in the mod file that holds this mods.toml (a directory or a jar). */
    private static void scan(URL toml, List<Found> found) throws IOException {
        FileSystem jar;
        Path root;
        try {
            if (toml.getProtocol().equals("jar")) {
                String file = toml.getPath().substring(0, toml.getPath().indexOf("!/"));
                jar = FileSystems.newFileSystem(Path.of(URI.create(file)));
                root = jar.getPath("/");
            } else {
                jar = null;
                root = Path.of(toml.toURI()).getParent().getParent();
            }
        } catch (URISyntaxException bad) {
            throw new IOException(bad);
        }
        List<Found> inFile = new ArrayList<>();
        try (jar; Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator)
                try (InputStream in = Files.newInputStream(file)) {
                    Found annotated = annotations(new ClassReader(in));
                    if (annotated != null) inFile.add(annotated);
                }
        }
        // A subscriber without a modid belongs to the mod of its file.
        String fileMod = inFile.stream().filter(f -> f.sides == null).map(f -> f.modId).findFirst().orElse(null);
        for (Found f : inFile) if (f.modId == null) f.modId = fileMod;
        found.addAll(inFile);
    }

    private static Found annotations(ClassReader reader) {
        Found[] result = new Found[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!descriptor.equals(MOD) && !descriptor.equals(SUBSCRIBER)) return null;
                Found f = result[0] = new Found(reader.getClassName().replace('/', '.'));
                if (descriptor.equals(SUBSCRIBER)) f.sides = EnumSet.allOf(Dist.class);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override public void visit(String name, Object value) {
                        if (name.equals("value") || name.equals("modid") && !((String) value).isEmpty()) f.modId = (String) value;
                    }
                    @Override public void visitEnum(String name, String descriptor, String value) {
                        if (name.equals("bus")) f.bus = Mod.EventBusSubscriber.Bus.valueOf(value);
                    }
                    @Override public AnnotationVisitor visitArray(String name) {
                        f.sides = EnumSet.noneOf(Dist.class);
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override public void visitEnum(String unused, String descriptor, String value) { f.sides.add(Dist.valueOf(value)); }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return result[0];
    }
}
