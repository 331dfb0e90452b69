// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape (SRG names).
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

public final class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
    private final BitSet storage;
    public BitSetDiscreteVoxelShape(int x, int y, int z) { super(x, y, z); storage = new BitSet(x * y * z); }
    private int index(int x, int y, int z) { return (x * f_82782_ + y) * f_82783_ + z; }
    @Override public boolean m_6696_(int x, int y, int z) { return storage.get(index(x, y, z)); }
    @Override public void m_142703_(int x, int y, int z) { storage.set(index(x, y, z)); }
    @Override public boolean m_6224_() { return storage.isEmpty(); }
}
