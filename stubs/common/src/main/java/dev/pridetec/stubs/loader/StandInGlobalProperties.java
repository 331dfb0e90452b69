// Stand-in for the loaders' global property store (the launcher blackboard that sponge-mixin keeps
// its state in).
package dev.pridetec.stubs.loader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public final class StandInGlobalProperties implements IGlobalPropertyService {
    private record Key(String name) implements IPropertyKey {}

    private final Map<IPropertyKey, Object> values = Collections.synchronizedMap(new HashMap<>());

    /**
     * Each call makes a new Key, but records compare by name, so equal names reach the same stored
     * value.
     */
    @Override public IPropertyKey resolveKey(final String name) { return new Key(name); }

    @SuppressWarnings("unchecked")
    @Override public <T> T getProperty(final IPropertyKey key) { return (T) values.get(key); }

    @Override public void setProperty(final IPropertyKey key, final Object value) { values.put(key, value); }

    @SuppressWarnings("unchecked")
    @Override public <T> T getProperty(final IPropertyKey key, final T fallback) { return (T) values.getOrDefault(key, fallback); }

    @Override
    public String getPropertyString(final IPropertyKey key, final String fallback) {
        final Object value = values.get(key);
        return value == null ? fallback : value.toString();
    }
}
