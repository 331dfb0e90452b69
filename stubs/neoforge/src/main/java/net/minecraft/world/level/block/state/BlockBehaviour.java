// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.BlockBehaviour (Mojang names).
package net.minecraft.world.level.block.state;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }
    public float getExplosionResistance() { return properties.explosionResistance; }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) { return state; }
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return properties.air ? Shapes.empty() : Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }
    protected FluidState getFluidState(BlockState state) { return FluidState.EMPTY; }
    /** Hardness alone decides: 1 / hardness / 30 per tick, nothing for unbreakable blocks. */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = properties.destroyTime;
        // The game instead divides the player's dig speed by hardness and by 30, or 100 without
        // the right tool, so tools and effects count there.
        return hardness < 0 ? 0 : hardness == 0 ? 1 : 1 / hardness / 30;
    }
    /** The block's loot table drops the block itself. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        return properties.air || properties.liquid ? List.of() : List.of(new ItemStack((Block) this));
    }
    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {}
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !properties.canOcclude || !Block.isShapeFullBlock(state.getCollisionShape(level, pos));
    }
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.canOcclude && Block.isShapeFullBlock(state.getCollisionShape(level, pos)) ? 15 : state.propagatesSkylightDown(level, pos) ? 0 : 1;
    }

    public static class Properties {
        float destroyTime, explosionResistance;
        SoundType soundType = SoundType.STONE;
        boolean canOcclude = true, dynamicShape, hasCollision = true, air, liquid;

        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties from = block.properties, copy = new Properties();
            copy.destroyTime = from.destroyTime; copy.explosionResistance = from.explosionResistance; copy.soundType = from.soundType;
            copy.canOcclude = from.canOcclude; copy.dynamicShape = from.dynamicShape; copy.hasCollision = from.hasCollision;
            copy.air = from.air; copy.liquid = from.liquid;
            return copy;
        }

        public Properties strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = resistance; return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties sound(SoundType sound) { soundType = sound; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties dynamicShape() { dynamicShape = true; return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        /**
         * Here air also clears collision and occlusion; the game's air() only sets the air flag.
         */
        public Properties air() { air = true; return noCollission(); }
        /**
         * Likewise liquid() clears collision and occlusion here, where the game's only sets the
         * liquid flag.
         */
        public Properties liquid() { liquid = true; return noCollission(); }
        public boolean isAir() { return air; }
        public SoundType soundType() { return soundType; }
    }
}
