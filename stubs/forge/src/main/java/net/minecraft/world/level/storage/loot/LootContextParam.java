// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.parameters.LootContextParam, placed with LootParams.
package net.minecraft.world.level.storage.loot;

public final class LootContextParam<T> {
    private final String name;
    public LootContextParam(String name) { this.name = name; }
    @Override public String toString() { return "<parameter " + name + ">"; }
}
