// Stand-in for the loaders' mixin service (what Forge's and NeoForge's launchers give sponge-mixin):
// classes and their bytes come from the class path, the side from MixinAgent.
package dev.pridetec.stubs.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

public final class StandInMixinService implements IMixinService, IClassProvider, IClassBytecodeProvider, IClassTracker {
    private static volatile IMixinTransformerFactory transformerFactory;
    private final ReEntranceLock lock = new ReEntranceLock(1);
    private final Map<String, ILogger> loggers = new ConcurrentHashMap<>();

    static IMixinTransformerFactory transformerFactory() {
        return transformerFactory;
    }

    private static ClassLoader loader() {
        return ClassLoader.getSystemClassLoader();
    }

    @Override public String getName() { return "PrideTec stand-in loader"; }
    @Override public boolean isValid() { return true; }
    @Override public void prepare() {}
    @Override public Phase getInitialPhase() { return Phase.PREINIT; }

    @Override
    public void offer(final IMixinInternal internal) {
        // Only the transformer factory is kept from what sponge-mixin offers. It stays null until
        // that offer arrives, and MixinAgent.premain reads it afterwards to build its transformer.
        if (internal instanceof IMixinTransformerFactory factory) transformerFactory = factory;
    }

    @Override public void init() {}
    @Override public void beginPhase() {}
    @Override public void checkEnv(final Object bootSource) {}
    @Override public ReEntranceLock getReEntranceLock() { return lock; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    @Override public InputStream getResourceAsStream(final String name) { return loader().getResourceAsStream(name); }
    @Override public String getSideName() { return MixinAgent.side(); }
    @Override public CompatibilityLevel getMinCompatibilityLevel() { return null; }
    @Override public CompatibilityLevel getMaxCompatibilityLevel() { return null; }

    @Override
    public ILogger getLogger(final String name) {
        return loggers.computeIfAbsent(name, WarnLogger::new);
    }

    /**
     * Mixin's console logger, kept to warnings and errors (on System.err): its info lines would come
     * before a test runner takes over System.out, and it shows a caught exception at every level.
     * With -Dmixin.debug.verbose=true the info lines show too, among them each "Mixing ... into ...".
     */
    private static final class WarnLogger extends LoggerAdapterConsole {
        private static final Level SHOWN = Boolean.getBoolean("mixin.debug.verbose") ? Level.INFO : Level.WARN;

        WarnLogger(final String name) {
            super(name);
        }

        private static boolean shown(final Level level) {
            return level.compareTo(SHOWN) <= 0;
        }

        @Override
        public void catching(final Level level, final Throwable caught) {
            if (shown(level)) super.catching(level, caught);
        }

        @Override
        public void log(final Level level, final String message, final Object... parameters) {
            if (shown(level)) super.log(level, message, parameters);
        }

        @Override
        public void log(final Level level, final String message, final Throwable thrown) {
            if (shown(level)) super.log(level, message, thrown);
        }
    }

    /**
     * This gives an empty class path; classes and their bytes are found through the system class
     * loader instead.
     */
    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(final String name) throws ClassNotFoundException { return Class.forName(name, true, loader()); }

    @Override
    public Class<?> findClass(final String name, final boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(final String name, final boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public ClassNode getClassNode(final String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(final String name, final boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /** There are no other transformers here, so the bytes on the class path are the class. */
    @Override
    public ClassNode getClassNode(final String name, final boolean runTransformers, final int readerFlags)
            throws ClassNotFoundException, IOException {
        // The runTransformers flag is ignored here. A class with no .class resource on the system
        // class path gives ClassNotFoundException.
        try (InputStream in = loader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            final ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    @Override public void registerInvalidClass(final String name) {}
    /**
     * This is true only for names that MixinAgent's transformer has handled. Classes loaded before
     * the agent was added, by the JDK's loaders, or from the mixin and ASM packages never count.
     */
    @Override public boolean isClassLoaded(final String name) { return MixinAgent.loaded(name); }
    @Override public String getClassRestrictions(final String name) { return ""; }
}
