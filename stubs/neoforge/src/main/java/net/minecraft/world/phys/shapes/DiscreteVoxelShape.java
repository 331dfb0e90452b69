// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.shapes.DiscreteVoxelShape (Mojang names).
package net.minecraft.world.phys.shapes;

public abstract class DiscreteVoxelShape {
    protected final int xSize, ySize, zSize;

    protected DiscreteVoxelShape(int x, int y, int z) { xSize = x; ySize = y; zSize = z; }

    public abstract boolean isFull(int x, int y, int z);
    public abstract void fill(int x, int y, int z);
    public abstract boolean isEmpty();
    public int getXSize() { return xSize; }
    public int getYSize() { return ySize; }
    public int getZSize() { return zSize; }
}
