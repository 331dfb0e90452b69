// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockBehaviour (SRG names): what a block does, with its properties.
package net.minecraft.world.level.block.state;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Properties here hold only destroy time, resistance, occlusion, collision, dynamic shape, air and
 * sound.
 */
public abstract class BlockBehaviour {
    protected final Properties f_60439_;

    protected BlockBehaviour(Properties properties) { f_60439_ = properties; }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83144_(); }
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_60439_.hasCollision ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) { return state; }

    /** getDestroyProgress: a share of the block per tick, from its destroy time. */
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float time = f_60439_.destroyTime;
        // Ignores the player's tool and its speed, and the divisor of 100 that Minecraft uses
        // without the right tool. A time of 1.5 gives 1 / 1.5 / 30 ≈ 0.022 per tick, a time of 0
        // gives a whole block, and a negative time gives none.
        return time < 0 ? 0 : time == 0 ? 1 : 1.0F / time / 30.0F;
    }
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return !f_60439_.canOcclude || !state.m_60838_(level, pos); }
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) { return state.m_60838_(level, pos) && f_60439_.canOcclude ? 15 : m_7420_(state, level, pos) ? 0 : 1; }
    public abstract List<ItemStack> m_49635_(BlockState state, LootParams.Builder params);
    public void m_213646_(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) { }

    public static class Properties {
        public float destroyTime, explosionResistance;
        public boolean canOcclude = true, hasCollision = true, dynamicShape, air;
        public SoundType soundType = SoundType.f_56742_;

        public static Properties m_284310_() { return new Properties(); }
        /** copy: the behaviour settings of another block. */
        public static Properties m_60926_(BlockBehaviour block) {
            Properties p = new Properties(), o = block.f_60439_;
            p.destroyTime = o.destroyTime; p.explosionResistance = o.explosionResistance; p.canOcclude = o.canOcclude;
            p.hasCollision = o.hasCollision; p.dynamicShape = o.dynamicShape; p.soundType = o.soundType; p.air = o.air;
            return p;
        }
        public Properties m_60913_(float destroyTime, float resistance) { this.destroyTime = destroyTime; explosionResistance = resistance; return this; }
        public Properties m_60978_(float strength) { return m_60913_(strength, strength); }
        public Properties m_60918_(SoundType sound) { soundType = sound; return this; }
        public Properties m_60955_() { canOcclude = false; return this; }
        public Properties m_60910_() { hasCollision = false; canOcclude = false; return this; }
        public Properties m_60988_() { dynamicShape = true; return this; }
        public Properties m_280658_() { air = true; return this; }
        public float explosionResistance() { return explosionResistance; }
    }
}
