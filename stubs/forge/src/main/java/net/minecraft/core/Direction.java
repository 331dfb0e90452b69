// Stand-in for Minecraft 1.20.1's net.minecraft.core.Direction (SRG names): the six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final Vec3i normal;
    Direction(int x, int y, int z) { normal = new Vec3i(x, y, z); }

    public int m_122429_() { return normal.m_123341_(); }
    public int m_122430_() { return normal.m_123342_(); }
    public int m_122431_() { return normal.m_123343_(); }
    public Vec3i m_122436_() { return normal; }
    public Axis m_122434_() { return m_122429_() != 0 ? Axis.X : m_122430_() != 0 ? Axis.Y : Axis.Z; }
    public AxisDirection m_122421_() { return m_122429_() + m_122430_() + m_122431_() > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }
    public Direction m_122424_() { return values()[ordinal() ^ 1]; }

    /** getNearest: the face whose normal has the largest dot product with the vector. */
    public static Direction m_122366_(double x, double y, double z) {
        Direction best = NORTH;
        double most = Float.MIN_VALUE;
        for (Direction d : values()) {
            double dot = x * d.m_122429_() + y * d.m_122430_() + z * d.m_122431_();
            if (dot > most) { most = dot; best = d; }
        }
        return best;
    }

    public static Direction m_122387_(Axis axis, AxisDirection direction) {
        for (Direction d : values()) if (d.m_122434_() == axis && d.m_122421_() == direction) return d;
        throw new IllegalArgumentException(axis + " " + direction);
    }

    public enum Axis {
        X, Y, Z;
        public double m_6150_(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        /**
         * The step has no getter here, unlike Minecraft's AxisDirection, whose getStep returns it.
         */
        private final int step;
        AxisDirection(int step) { this.step = step; }
    }
}
