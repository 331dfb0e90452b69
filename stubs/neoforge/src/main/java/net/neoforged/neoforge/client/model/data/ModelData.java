// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.data.ModelData.
package net.neoforged.neoforge.client.model.data;

import java.util.IdentityHashMap;
import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());
    private final Map<ModelProperty<?>, Object> values;

    private ModelData(Map<ModelProperty<?>, Object> values) { this.values = values; }

    public static Builder builder() { return new Builder(); }

    @SuppressWarnings("unchecked") public <T> T get(ModelProperty<T> property) { return (T) values.get(property); }
    public boolean has(ModelProperty<?> property) { return values.containsKey(property); }
    @Override public boolean equals(Object o) { return o instanceof ModelData d && d.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> values = new IdentityHashMap<>();
        /**
         * Stores value unchecked; NeoForge's builder first tests it with the property's predicate,
         * throwing IllegalStateException on failure.
         */
        public <T> Builder with(ModelProperty<T> property, T value) { values.put(property, value); return this; }
        public ModelData build() { return new ModelData(Map.copyOf(values)); }
    }
}
