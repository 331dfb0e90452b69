// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.IronBarsBlock (SRG names): a post with arms towards connected sides.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * In this stub a pane connects only to other bars or panes and to sturdy faces, where Minecraft
 * also joins walls and refuses the sturdy faces of blocks such as leaves.
 */
public class IronBarsBlock extends Block {
    public static final BooleanProperty f_52309_ = BooleanProperty.m_61465_("north");
    public static final BooleanProperty f_52310_ = BooleanProperty.m_61465_("east");
    public static final BooleanProperty f_52311_ = BooleanProperty.m_61465_("south");
    public static final BooleanProperty f_52312_ = BooleanProperty.m_61465_("west");
    public static final BooleanProperty f_52313_ = BooleanProperty.m_61465_("waterlogged");

    public IronBarsBlock(Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_52309_, false).m_61124_(f_52310_, false).m_61124_(f_52311_, false).m_61124_(f_52312_, false).m_61124_(f_52313_, false));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_52309_, f_52310_, f_52311_, f_52312_, f_52313_); }

    public static BooleanProperty property(Direction d) {
        return switch (d) { case NORTH -> f_52309_; case EAST -> f_52310_; case SOUTH -> f_52311_; case WEST -> f_52312_; default -> null; };
    }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = m_49796_(7, 0, 7, 9, 16, 9);
        if (state.m_61143_(f_52309_)) shape = Shapes.m_83110_(shape, m_49796_(7, 0, 0, 9, 16, 9));
        if (state.m_61143_(f_52311_)) shape = Shapes.m_83110_(shape, m_49796_(7, 0, 7, 9, 16, 16));
        if (state.m_61143_(f_52312_)) shape = Shapes.m_83110_(shape, m_49796_(0, 0, 7, 9, 16, 9));
        if (state.m_61143_(f_52310_)) shape = Shapes.m_83110_(shape, m_49796_(7, 0, 7, 16, 16, 9));
        return shape;
    }

    /** attachsTo: other bars and panes, and sturdy faces. */
    public final boolean m_54217_(BlockState neighbour, boolean sturdy) { return neighbour.m_60734_() instanceof IronBarsBlock || sturdy; }

    @Override public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        BooleanProperty side = property(direction);
        if (side == null) return state;
        return state.m_61124_(side, m_54217_(neighbour, neighbour.m_60783_(level, neighbourPos, direction.m_122424_())));
    }
}
