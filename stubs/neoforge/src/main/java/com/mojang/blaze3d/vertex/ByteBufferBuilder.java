// Stand-in for Mojang blaze3d's com.mojang.blaze3d.vertex.ByteBufferBuilder: a capacity with no native memory.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
    private final int capacity;

    public ByteBufferBuilder(int capacity) { this.capacity = capacity; }

    public int capacity() { return capacity; }
}
