// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Component (Mojang names): plain text only.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) { return new Literal(text); }

    record Literal(String getString) implements Component {
        @Override public String toString() { return getString; }
    }
}
