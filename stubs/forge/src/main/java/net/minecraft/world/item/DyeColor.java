// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DyeColor (SRG names): a few dyes with plain stand-in colours.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE(0xFFFFFF), RED(0xFF0000), GREEN(0x00FF00), BLUE(0x0000FF), BLACK(0x000000);

    private final int rgb;
    DyeColor(int rgb) { this.rgb = rgb; }
    /** getTextureDiffuseColors: red, green and blue from 0 to 1. */
    public float[] m_41068_() { return new float[] {(rgb >> 16 & 255) / 255F, (rgb >> 8 & 255) / 255F, (rgb & 255) / 255F}; }
}
