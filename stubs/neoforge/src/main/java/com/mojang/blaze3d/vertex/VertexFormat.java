// Stand-in for Mojang blaze3d's com.mojang.blaze3d.vertex.VertexFormat.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name, int vertexSize) {
    public enum Mode { LINES, TRIANGLES, QUADS }
}
