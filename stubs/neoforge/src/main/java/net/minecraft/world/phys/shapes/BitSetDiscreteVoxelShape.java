// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape (Mojang names).
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

public final class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
    private final BitSet storage;

    public BitSetDiscreteVoxelShape(int x, int y, int z) { super(x, y, z); storage = new BitSet(x * y * z); }

    private int index(int x, int y, int z) { return (x * ySize + y) * zSize + z; }
    @Override public boolean isFull(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < xSize && y < ySize && z < zSize && storage.get(index(x, y, z));
    }
    /**
     * Sets only the bit; Minecraft also widens the filled bounds per axis.
     */
    @Override public void fill(int x, int y, int z) { storage.set(index(x, y, z)); }
    @Override public boolean isEmpty() { return storage.isEmpty(); }
}
