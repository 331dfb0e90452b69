// Stand-in for Forge 47's net.minecraftforge.common.ForgeConfigSpec: typed values with defaults and validators, read from a night-config config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private volatile CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> v : values) v.spec = this;
    }

    public boolean isLoaded() { return config != null; }

    /** Takes the loaded config: corrects and saves it when it does not fit, then drops cached values. */
    public void setConfig(CommentedConfig value) {
        // Forge accepts a null config here to unload it. This stub reads from the value at once
        // and fails on null.
        if (!isCorrect(value)) {
            correct(value);
            if (value instanceof FileConfig file) file.save();
        }
        config = value;
        afterReload();
    }

    public boolean isCorrect(CommentedConfig value) {
        for (ConfigValue<?> v : values) if (!v.validator.test(value.get(v.path))) return false;
        return true;
    }

    /** Sets every missing or invalid value to its default and writes the comments; returns how many were changed. */
    public int correct(CommentedConfig value) {
        int changed = 0;
        for (ConfigValue<?> v : values) {
            // For a defineInRange value, Forge clamps an out-of-range number to the nearest bound.
            // This stub writes the default instead.
            if (!v.validator.test(value.get(v.path))) { value.set(v.path, v.defaultValue); changed++; }
            if (v.comment != null) value.setComment(v.path, v.comment);
        }
        return changed;
    }

    public void afterReload() { for (ConfigValue<?> v : values) v.cached = null; }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String text) { comment = text; return this; }

        private <V extends ConfigValue<?>> V add(V value) { value.comment = comment; comment = null; values.add(value); return value; }

        public BooleanValue define(String path, boolean defaultValue) { return add(new BooleanValue(path, defaultValue)); }
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) { return add(new ConfigValue<>(path, defaultValue, validator)); }
        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) { return add(new DoubleValue(path, defaultValue, min, max)); }
        public IntValue defineInRange(String path, int defaultValue, int min, int max) { return add(new IntValue(path, defaultValue, min, max)); }
        public ForgeConfigSpec build() { return new ForgeConfigSpec(values); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        final T defaultValue;
        final Predicate<Object> validator;
        String comment;
        ForgeConfigSpec spec;
        volatile T cached;

        ConfigValue(String path, T defaultValue, Predicate<Object> validator) { this.path = path; this.defaultValue = defaultValue; this.validator = validator; }

        public String getPath() { return path; }
        public T getDefault() { return defaultValue; }

        @Override public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded.");
            T value = cached;
            if (value == null) cached = value = read(spec.config.get(path));
            return value;
        }

        @SuppressWarnings("unchecked")
        T read(Object raw) { return raw == null ? defaultValue : (T) raw; }

        public void set(T value) {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot set config value before config is loaded.");
            spec.config.set(path, value);
            cached = null;
        }

        public void save() { if (spec.config instanceof FileConfig file) file.save(); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) { super(path, defaultValue, v -> v instanceof Boolean); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) { super(path, defaultValue, v -> v instanceof Number n && n.doubleValue() == n.intValue() && n.intValue() >= min && n.intValue() <= max); }
        @Override Integer read(Object raw) { return raw instanceof Number n ? n.intValue() : getDefault(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) { super(path, defaultValue, v -> v instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max); }
        @Override Double read(Object raw) { return raw instanceof Number n ? n.doubleValue() : getDefault(); }
    }
}
