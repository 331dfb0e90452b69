// Stand-in for Mojang blaze3d's com.mojang.blaze3d.vertex.DefaultVertexFormat.
package com.mojang.blaze3d.vertex;

/**
 * These formats hold only a name and a byte size, with no vertex elements.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat("block", 32);
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity", 36);
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal", 20);
    private DefaultVertexFormat() {}
}
