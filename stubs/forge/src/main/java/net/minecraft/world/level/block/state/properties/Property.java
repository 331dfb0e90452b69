// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.Property (SRG names).
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * Compared by identity here; the game compares properties by content.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    protected Property(String name, Class<T> type) { this.name = name; this.type = type; }
    public String m_61708_() { return name; }
    public abstract Collection<T> m_6908_();
    public String m_6940_(T value) { return value.toString(); }
    public Optional<T> m_6215_(String value) { return m_6908_().stream().filter(v -> m_6940_(v).equals(value)).findFirst(); }
    @Override public String toString() { return name; }
}
