// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.tick.LevelTickEvent.
package net.neoforged.neoforge.event.tick;

import java.util.function.BooleanSupplier;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    private final BooleanSupplier hasTime;
    private final Level level;

    protected LevelTickEvent(BooleanSupplier hasTime, Level level) { this.hasTime = hasTime; this.level = level; }

    public Level getLevel() { return level; }
    public boolean hasTime() { return hasTime.getAsBoolean(); }

    public static class Pre extends LevelTickEvent { public Pre(BooleanSupplier hasTime, Level level) { super(hasTime, level); } }
    public static class Post extends LevelTickEvent { public Post(BooleanSupplier hasTime, Level level) { super(hasTime, level); } }
}
