// Stand-in for Mojang blaze3d's DefaultVertexFormat (SRG names): the block and line layouts.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat f_85812_ = new VertexFormat("BLOCK", 8);
    public static final VertexFormat f_166851_ = new VertexFormat("POSITION_COLOR_NORMAL", 7);
    private DefaultVertexFormat() {}
}
