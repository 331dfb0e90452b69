/*
 * Stands in as a full block for damaged glass, with a GlassData block entity holding the original
 * block state and the current shapes. Light opacity and sky-light pass-through come from the
 * LIGHT_BLOCK and SKYLIGHT state properties. Sound, mining speed and drops are taken from the
 * stored original whenever the block entity is present. Projectiles collide with the block
 * entity's ray shape, and everything else collides with its collision shape.
 */
package dev.pridetec.neoforge;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DamagedGlass extends Block implements EntityBlock {
    public static final IntegerProperty LIGHT_BLOCK = IntegerProperty.create("light_block", 0, 15);
    public static final BooleanProperty SKYLIGHT = BooleanProperty.create("skylight");

    public DamagedGlass(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state starts fully opaque at 15, with sky light not passing through.
        registerDefaultState(stateDefinition.any().setValue(LIGHT_BLOCK, 15).setValue(SKYLIGHT, false));
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIGHT_BLOCK, SKYLIGHT);
    }

    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(LIGHT_BLOCK);
    }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(SKYLIGHT);
    }

    /**
     * Falls back to the plain block's sound when no GlassData is found at the position.
     */
    @SuppressWarnings("deprecation")
    @Override public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
        return level.getBlockEntity(pos) instanceof GlassData data
                ? data.original().getSoundType(level, pos, entity)
                : super.getSoundType(state, level, pos, entity);
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new GlassData(pos, state); }

    /**
     * Projectiles get the separate ray shape, so what stops them can differ from what stops
     * entities moving into the block. With no block entity, the plain block shape applies.
     */
    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (level.getBlockEntity(pos) instanceof GlassData data) {
            if (context instanceof EntityCollisionContext entityContext
                    && entityContext.getEntity() instanceof Projectile) return data.ray();
            return data.collision();
        }
        return super.getCollisionShape(state, level, pos, context);
    }

    /**
     * Mining speed is that of the original block, so a damaged block breaks at the original's
     * pace.
     */
    @Override protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof GlassData data
                ? data.original().getDestroyProgress(player, level, pos)
                : super.getDestroyProgress(state, player, level, pos);
    }

    /**
     * Returns the original's own drops, with BLOCK_STATE replaced by the original so its loot sees
     * its own state rather than this block. Without a block entity in the loot parameters, nothing
     * drops.
     */
    @SuppressWarnings("deprecation")
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof GlassData data)
            return data.original().getDrops(params.withParameter(LootContextParams.BLOCK_STATE, data.original()));
        return List.of();
    }
}
