package dev.pridetec.forge.client;

import net.minecraft.world.item.DyeColor;

/** A dye's colour packed as 0xRRGGBB, the way PaneModel unpacks it. */
final class ForgeColor {
    static int rgb(DyeColor dye) {
        float[] c = dye.m_41068_();
        return Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
    }

    private ForgeColor() {}
}
