// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component (SRG names): literal text.
package net.minecraft.network.chat;

public interface Component {
    String getString();
    static Component m_237113_(String text) { return () -> text; }
}
