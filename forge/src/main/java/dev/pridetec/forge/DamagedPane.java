/*
 * Pane-shaped counterpart of the damaged glass block, built on the iron-bars connection logic and
 * backed by the same GlassData block entity. Sound, break speed, drops and the split between
 * projectile and entity collision all defer to the stored original state, as the full block does.
 * Neighbour updates are first applied to the stored original and written back to GlassData. The
 * pane is then replaced by its fluid's block once its material is used up, or else takes the
 * original's matching connection properties.
 */
package dev.pridetec.forge;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DamagedPane extends IronBarsBlock implements EntityBlock {
    public DamagedPane(Properties properties) {
        super(properties);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState adjacent,
                               LevelAccessor level, BlockPos pos, BlockPos adjacentPos) {
        if (!(level.m_7702_(pos) instanceof GlassData data))
            return super.m_7417_(state, direction, adjacent, level, pos, adjacentPos);

        // Updates the original as if it stood here, then stores it, so later sound, drops and
        // shapes follow its new connections.
        BlockState result = data.original().m_60728_(direction, adjacent, level, pos, adjacentPos);
        data.updateOriginal(result);
        // Material at or below 1e-10 counts as exhausted, and the pane becomes the block form of
        // its fluid state.
        if (data.remainingMaterial() <= 1.0E-10D) return result.m_60819_().m_76188_();

        // Copies only properties that both states declare. Properties the damaged state lacks are
        // skipped, which avoids an invalid setValue.
        for (var property : result.m_61147_())
            if (state.m_61138_(property)) state = copy(state, result, property);
        return state;
    }

    /**
     * The generic parameter ties the get and the set to the same value type, so the copy
     * type-checks for any property.
     */
    private static <T extends Comparable<T>> BlockState copy(BlockState target, BlockState source, Property<T> property) {
        return target.m_61124_(property, source.m_61143_(property));
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
        return level.m_7702_(pos) instanceof GlassData data
            ? data.original().getSoundType(level, pos, entity)
            : super.getSoundType(state, level, pos, entity);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new GlassData(pos, state);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (!(level.m_7702_(pos) instanceof GlassData data)) return super.m_5939_(state, level, pos, context);

        // Projectile entities get the ray shape, and all other contexts get the collision shape.
        return context instanceof EntityCollisionContext entity && entity.m_193113_() instanceof Projectile
            ? data.ray()
            : data.collision();
    }

    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return level.m_7702_(pos) instanceof GlassData data
            ? data.original().m_60625_(player, level, pos)
            : super.m_5880_(state, player, level, pos);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        // No GlassData in the loot parameters means an empty drop list.
        return params.m_287159_(LootContextParams.f_81462_) instanceof GlassData data
            ? data.original().m_287290_(params.m_287286_(LootContextParams.f_81461_, data.original()))
            : List.of();
    }
}
