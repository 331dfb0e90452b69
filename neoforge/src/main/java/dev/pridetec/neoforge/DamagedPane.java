/*
 * Stands in as a bars-shaped block for a damaged pane, backed by a GlassData block entity that
 * holds the original state. Like DamagedGlass, it delegates sound, mining speed and drops to the
 * original and splits collision between a ray shape for projectiles and a collision shape for
 * everything else. On neighbour updates it also keeps the stored original in step, and once its
 * material is gone it swaps the pane for its fluid block or air.
 */
package dev.pridetec.neoforge;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DamagedPane extends IronBarsBlock implements EntityBlock {
    public DamagedPane(BlockBehaviour.Properties properties) { super(properties); }

    /**
     * The original is updated and stored first, so the material check and the property copy both
     * work from the new original. A property the original changes, such as one of the bars-style
     * side connections, is copied here when this state has it too; properties that only the
     * original has are ignored.
     */
    @Override protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                               LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        if (level.getBlockEntity(pos) instanceof GlassData data) {
            BlockState updatedOriginal = data.original().updateShape(direction, neighbour, level, pos, neighbourPos);
            data.updateOriginal(updatedOriginal);
            // With no material left the pane gives way to its fluid, or air.
            if (data.remainingMaterial() <= 1e-10)
                return updatedOriginal.getFluidState().createLegacyBlock();
            // Copy the updated original's properties that this pane shares.
            for (Property<?> property : updatedOriginal.getProperties())
                if (state.hasProperty(property)) state = copy(state, updatedOriginal, property);
            return state;
        }
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    /**
     * The generic helper ties the property's value type to setValue, which the wildcard
     * Property<?> in the loop cannot do.
     */
    private static <T extends Comparable<T>> BlockState copy(BlockState target, BlockState source, Property<T> property) {
        return target.setValue(property, source.getValue(property));
    }

    @SuppressWarnings("deprecation")
    @Override public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
        return level.getBlockEntity(pos) instanceof GlassData data ? data.original().getSoundType(level, pos, entity)
                : super.getSoundType(state, level, pos, entity);
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new GlassData(pos, state); }

    /**
     * Uses the same split as DamagedGlass: projectiles meet the ray shape and other contexts the
     * collision shape, and without GlassData the bars shape applies.
     */
    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (level.getBlockEntity(pos) instanceof GlassData data) {
            if (context instanceof EntityCollisionContext entityContext
                    && entityContext.getEntity() instanceof Projectile) return data.ray();
            return data.collision();
        }
        return super.getCollisionShape(state, level, pos, context);
    }

    @Override protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof GlassData data ? data.original().getDestroyProgress(player, level, pos)
                : super.getDestroyProgress(state, player, level, pos);
    }

    /**
     * Drops come from the original, with its own state set as BLOCK_STATE; without a block entity
     * parameter, nothing drops.
     */
    @SuppressWarnings("deprecation")
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof GlassData data)
            return data.original().getDrops(params.withParameter(LootContextParams.BLOCK_STATE, data.original()));
        return List.of();
    }
}
