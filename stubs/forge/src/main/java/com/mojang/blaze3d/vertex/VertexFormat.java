// Stand-in for Mojang blaze3d's VertexFormat: a named layout and its primitive modes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;
    private final int ints;
    public VertexFormat(String name, int ints) { this.name = name; this.ints = ints; }
    public int getIntegerSize() { return ints; }
    @Override public String toString() { return name; }

    public enum Mode { LINES, DEBUG_LINES, TRIANGLES, QUADS }
}
