// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.IronBarsBlock (Mojang names): panes and bars.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class IronBarsBlock extends Block {
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");

    public IronBarsBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false)
                .setValue(WEST, false).setValue(WATERLOGGED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED); }

    public static BooleanProperty arm(Direction side) {
        return switch (side) { case NORTH -> NORTH; case SOUTH -> SOUTH; case WEST -> WEST; case EAST -> EAST; default -> null; };
    }

    /** A 2/16 post in the middle with an arm to each connected side. */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        double a = 7.0 / 16, b = 9.0 / 16;
        List<AABB> boxes = new ArrayList<>(List.of(new AABB(a, 0, a, b, 1, b)));
        if (state.getValue(NORTH)) boxes.add(new AABB(a, 0, 0, b, 1, a));
        if (state.getValue(SOUTH)) boxes.add(new AABB(a, 0, b, b, 1, 1));
        if (state.getValue(WEST)) boxes.add(new AABB(0, 0, a, a, 1, b));
        if (state.getValue(EAST)) boxes.add(new AABB(b, 0, a, 1, 1, b));
        return Shapes.or(boxes.toArray(AABB[]::new));
    }

    @Override protected FluidState getFluidState(BlockState state) { return state.getValue(WATERLOGGED) ? FluidState.WATER : FluidState.EMPTY; }

    /** Connects a side to another pane or bar, or to a sturdy face. */
    @Override protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        BooleanProperty arm = arm(direction);
        if (arm == null) return state;
        // Unlike Minecraft, walls don't attract an arm, and sturdy blocks that Minecraft excludes,
        // such as leaves or shulker boxes, still connect. A waterlogged pane schedules no water
        // tick.
        boolean attach = neighbour.getBlock() instanceof IronBarsBlock || neighbour.isFaceSturdy(level, neighbourPos, direction.getOpposite());
        return state.setValue(arm, attach);
    }
}
