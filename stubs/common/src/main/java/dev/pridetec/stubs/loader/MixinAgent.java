// Stand-in for the mixin half of Forge 47's and NeoForge 21.1's loaders: a -javaagent that has the
// real sponge-mixin apply the mod's mixin configs to classes as they load.
package dev.pridetec.stubs.loader;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Every JVM that runs the mod starts with {@code -javaagent:<path>/stubs-common-1.0.0.jar}. At start
 * the agent takes the mixin configs that the mod metadata on the class path names (see
 * {@link ModFiles#mixinConfigs()}), and from then on hands each class that loads to the mixin
 * transformer. The side is the system property {@value #SIDE_PROPERTY}: {@code CLIENT} (the
 * default; a client also runs the integrated server) or {@code SERVER}. It picks the configs'
 * "client" or "server" mixins and is fixed at start.
 */
public final class MixinAgent implements ClassFileTransformer {
    public static final String SIDE_PROPERTY = "pridetec.side";
    private static final String SIDE = readSide();
    private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
    private static volatile List<String> configs;
    private final IMixinTransformer transformer;

    private MixinAgent(final IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(final String arguments, final Instrumentation instrumentation)
            throws IOException, ReflectiveOperationException {
        MixinBootstrap.init();
        final List<String> found = ModFiles.mixinConfigs();
        found.forEach(Mixins::addConfiguration);
        // The loaders move the mixin environment to its DEFAULT phase once the game starts; sponge-mixin
        // keeps that step package-private, so it is reached by reflection.
        final Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new MixinAgent(StandInMixinService.transformerFactory().createTransformer()));
        configs = found;
    }

    /** Whether this JVM started with the agent, so that the mod's mixins apply. */
    public static boolean active() {
        return configs != null;
    }

    /** The mixin configs being applied; empty without the agent. */
    public static List<String> configs() {
        return configs == null ? List.of() : configs;
    }

    /** {@code CLIENT} or {@code SERVER}. */
    public static String side() {
        return SIDE;
    }

    public static boolean isClient() {
        return SIDE.equals("CLIENT");
    }

    static boolean loaded(final String name) {
        return LOADED.contains(name);
    }

    private static String readSide() {
        final String side = System.getProperty(SIDE_PROPERTY, "CLIENT").toUpperCase(Locale.ROOT);
        if (!side.equals("CLIENT") && !side.equals("SERVER"))
            throw new IllegalArgumentException(SIDE_PROPERTY + " must be CLIENT or SERVER, not " + side);
        return side;
    }

    @Override
    public byte[] transform(final ClassLoader loader, final String internalName, final Class<?> redefined,
            final ProtectionDomain domain, final byte[] bytes) {
        // The JDK's own classes and the mixin machinery are never targets.
        if (internalName == null || redefined != null || loader == null || loader == ClassLoader.getPlatformClassLoader()
                || internalName.startsWith("org/spongepowered/") || internalName.startsWith("org/objectweb/asm/")) return null;
        final String name = internalName.replace('/', '.');
        try {
            final byte[] result = transformer.transformClassBytes(name, name, bytes);
            return result == bytes ? null : result;
        } catch (final Throwable failure) {
            // The JVM would drop the error and load the class unmixed; a loader stops the game instead.
            System.err.println("Mixin transformation of " + name + " failed; stopping.");
            failure.printStackTrace();
            System.err.flush();
            Runtime.getRuntime().halt(1);
            return null;
        } finally {
            LOADED.add(name);
        }
    }
}
