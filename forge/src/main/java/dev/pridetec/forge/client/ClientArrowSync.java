/*
 * Applies a received ArrowSync to the world held in f_91073_ of the client's Minecraft instance.
 */
package dev.pridetec.forge.client;

import dev.pridetec.forge.ArrowSync;

import net.minecraft.client.Minecraft;

public final class ClientArrowSync {
    public static void receive(ArrowSync state) {
        state.apply(Minecraft.m_91087_().f_91073_);
    }

    private ClientArrowSync() {
    }
}
