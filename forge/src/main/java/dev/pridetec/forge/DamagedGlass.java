package dev.pridetec.forge;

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
    /**
     * Returned directly as the light dampening value, from 0 to 15.
     */
    public static final IntegerProperty LIGHT_BLOCK = IntegerProperty.m_61631_("light_block", 0, 15);
    public static final BooleanProperty SKYLIGHT = BooleanProperty.m_61465_("skylight");

    public DamagedGlass(Properties properties) {
        super(properties);
        // New states start fully light-blocking, with no skylight passing down, until they are set
        // otherwise.
        m_49959_(f_49792_.m_61090_().m_61124_(LIGHT_BLOCK, 15).m_61124_(SKYLIGHT, false));
    }

    @Override
    public void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, or setting them on the default state fails.
        builder.m_61104_(LIGHT_BLOCK, SKYLIGHT);
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_61143_(LIGHT_BLOCK);
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_61143_(SKYLIGHT);
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
        return level.m_7702_(pos) instanceof GlassData data
            ? data.original().getSoundType(level, pos, entity)
            : super.getSoundType(state, level, pos, entity);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Every placed instance gets its own GlassData holding the original state.
        return new GlassData(pos, state);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (!(level.m_7702_(pos) instanceof GlassData data)) return super.m_5939_(state, level, pos, context);

        // Only entity contexts whose entity is a projectile get the ray shape. Non-projectile
        // entities and contexts without an entity get the collision shape.
        return context instanceof EntityCollisionContext entity && entity.m_193113_() instanceof Projectile
            ? data.ray()
            : data.collision();
    }

    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Break speed is that of the original block at this position, for this player.
        return level.m_7702_(pos) instanceof GlassData data
            ? data.original().m_60625_(player, level, pos)
            : super.m_5880_(state, player, level, pos);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        // With a GlassData in the loot parameters, the drops are the original's, with the
        // block-state parameter swapped for the original state. Without one, nothing drops.
        return params.m_287159_(LootContextParams.f_81462_) instanceof GlassData data
            ? data.original().m_287290_(params.m_287286_(LootContextParams.f_81461_, data.original()))
            : List.of();
    }
}
