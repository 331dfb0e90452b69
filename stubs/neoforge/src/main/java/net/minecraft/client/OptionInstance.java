// Stand-in for Minecraft 1.21.1's net.minecraft.client.OptionInstance (Mojang names).
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    public T get() { return value; }
    public void set(T value) { this.value = value; }
}
