// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.DiscreteVoxelShape (SRG names): filled cells of a grid.
package net.minecraft.world.phys.shapes;

public abstract class DiscreteVoxelShape {
    protected final int f_82781_, f_82782_, f_82783_;
    protected DiscreteVoxelShape(int x, int y, int z) { f_82781_ = x; f_82782_ = y; f_82783_ = z; }
    public abstract boolean m_6696_(int x, int y, int z);
    public abstract void m_142703_(int x, int y, int z);
    /**
     * An int axis (0 x, 1 y, any other z), where Minecraft's size lookup takes a Direction.Axis.
     */
    public int size(int axis) { return axis == 0 ? f_82781_ : axis == 1 ? f_82782_ : f_82783_; }
    public boolean m_82843_(int x, int y, int z) { return x >= 0 && y >= 0 && z >= 0 && x < f_82781_ && y < f_82782_ && z < f_82783_ && m_6696_(x, y, z); }
    public boolean m_6224_() {
        for (int x = 0; x < f_82781_; x++) for (int y = 0; y < f_82782_; y++) for (int z = 0; z < f_82783_; z++) if (m_6696_(x, y, z)) return false;
        return true;
    }
}
