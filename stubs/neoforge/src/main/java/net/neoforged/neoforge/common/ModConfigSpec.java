// Stand-in for NeoForge 21.1's net.neoforged.neoforge.common.ModConfigSpec: typed values read from a
// night-config CommentedConfig, with defaults, ranges and validators applied by correct().
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private volatile CommentedConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = List.copyOf(values); }

    @Override public boolean isLoaded() { return config != null; }
    @Override public void acceptConfig(CommentedConfig config) { if (config != null) correct(config); this.config = config; }
    /**
     * This only resets defined paths that are missing or rejected, and rewrites their comments.
     * NeoForge's correct also removes entries that the spec does not define.
     */
    @Override public int correct(CommentedConfig config) {
        int fixed = 0;
        for (ConfigValue<?> value : values) {
            if (!value.accepts(config.get(value.path))) { config.set(value.path, value.defaultValue); fixed++; }
            if (value.comment != null) config.setComment(value.path, value.comment);
        }
        return fixed;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) { this.comment = comment; return this; }

        public BooleanValue define(String path, boolean defaultValue) { return add(new BooleanValue(path, defaultValue)); }
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) { return add(new ConfigValue<>(path, defaultValue, validator)); }
        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) { return add(new DoubleValue(path, defaultValue, min, max)); }
        public IntValue defineInRange(String path, int defaultValue, int min, int max) { return add(new IntValue(path, defaultValue, min, max)); }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values);
            values.forEach(v -> v.spec = spec);
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        final T defaultValue;
        private final Predicate<Object> validator;
        String comment;
        ModConfigSpec spec;

        ConfigValue(String path, T defaultValue, Predicate<Object> validator) { this.path = path; this.defaultValue = defaultValue; this.validator = validator; }

        public String getPath() { return path; }
        public T getDefault() { return defaultValue; }
        boolean accepts(Object raw) { return raw != null && validator.test(raw); }
        @SuppressWarnings("unchecked") T convert(Object raw) { return (T) raw; }

        /** The loaded value; as in NeoForge, reading before the config is loaded is an error. */
        @Override public T get() {
            CommentedConfig loaded = spec == null ? null : spec.config;
            if (loaded == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            // Reads the loaded config on every call, whereas NeoForge caches the value after the
            // first read until the cache is cleared on reload.
            Object raw = loaded.get(path);
            return accepts(raw) ? convert(raw) : defaultValue;
        }

        public void set(T value) {
            CommentedConfig loaded = spec == null ? null : spec.config;
            if (loaded == null) throw new IllegalStateException("Cannot set config value before config is loaded.");
            loaded.set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) { super(path, defaultValue, raw -> raw instanceof Boolean); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
        }
        @Override Double convert(Object raw) { return ((Number) raw).doubleValue(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> raw instanceof Number n && n.longValue() == n.doubleValue() && n.longValue() >= min && n.longValue() <= max);
        }
        @Override Integer convert(Object raw) { return ((Number) raw).intValue(); }
    }
}
