// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState (SRG names): a block with fixed property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = values; }

    public Block m_60734_() { return owner; }
    public boolean m_60713_(Block block) { return owner == block; }
    public boolean m_60795_() { return owner.isAir(); }
    public boolean m_204336_(TagKey<Block> tag) { return BuiltInRegistries.f_256975_.isTagged(tag, owner); }
    public boolean m_155947_() { return owner instanceof EntityBlock; }

    public Collection<Property<?>> m_61147_() { return values.keySet(); }
    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) value;
    }
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        if (values.get(property).equals(value)) return this;
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return owner.m_49965_().with(new java.util.LinkedHashMap<>(orderLike(next)));
    }
    private Map<Property<?>, Comparable<?>> orderLike(Map<Property<?>, Comparable<?>> next) {
        Map<Property<?>, Comparable<?>> ordered = new java.util.LinkedHashMap<>();
        for (Property<?> p : values.keySet()) ordered.put(p, next.get(p));
        return ordered;
    }

    /**
     * Always the empty fluid here; the game returns the block's own fluid state, so water or a
     * waterlogged block has a non-empty one.
     */
    public FluidState m_60819_() { return FluidState.EMPTY; }
    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.m_5939_(this, level, pos, context); }
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return m_60742_(level, pos, CollisionContext.m_82750_()); }
    public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.m_5940_(this, level, pos, context); }

    /** isCollisionShapeFullBlock: the empty-context collision shape fills the unit cube. */
    public boolean m_60838_(BlockGetter level, BlockPos pos) {
        VoxelShape shape = m_60812_(level, pos);
        if (shape.m_83281_()) return false;
        double volume = 0;
        for (AABB b : shape.m_83299_()) volume += (b.f_82291_ - b.f_82288_) * (b.f_82292_ - b.f_82289_) * (b.f_82293_ - b.f_82290_);
        AABB bounds = shape.m_83215_();
        // Passes any shape whose boxes sum to the cube's volume and whose bounds reach every cube
        // face, so a shape that also reaches out past the cube still counts; the game's check
        // requires the shape to equal the full cube.
        return volume > 1 - 1.0E-7 && bounds.f_82288_ <= 0 && bounds.f_82289_ <= 0 && bounds.f_82290_ <= 0 && bounds.f_82291_ >= 1 && bounds.f_82292_ >= 1 && bounds.f_82293_ >= 1;
    }

    /** isFaceSturdy: the collision shape covers the whole face. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        VoxelShape shape = m_60812_(level, pos);
        if (shape.m_83281_()) return false;
        Direction.Axis axis = face.m_122434_();
        double plane = face.m_122421_() == Direction.AxisDirection.POSITIVE ? 1 : 0, area = 0;
        for (AABB b : shape.m_83299_()) {
            if ((face.m_122421_() == Direction.AxisDirection.POSITIVE ? b.max(axis) : b.min(axis)) != plane) continue;
            area += axis == Direction.Axis.X ? (b.f_82292_ - b.f_82289_) * (b.f_82293_ - b.f_82290_)
                    : axis == Direction.Axis.Y ? (b.f_82291_ - b.f_82288_) * (b.f_82293_ - b.f_82290_) : (b.f_82291_ - b.f_82288_) * (b.f_82292_ - b.f_82289_);
        }
        return area > 1 - 1.0E-7;
    }

    public BlockState m_60728_(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return owner.m_7417_(this, direction, neighbour, level, pos, neighbourPos);
    }
    public float m_60625_(Player player, BlockGetter level, BlockPos pos) { return owner.m_5880_(this, player, level, pos); }
    public int m_60739_(BlockGetter level, BlockPos pos) { return owner.m_7753_(this, level, pos); }
    public boolean m_60631_(BlockGetter level, BlockPos pos) { return owner.m_7420_(this, level, pos); }
    public List<ItemStack> m_287290_(LootParams.Builder params) { return owner.m_49635_(this, params); }
    public void m_222967_(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) { owner.m_213646_(this, level, pos, tool, dropExperience); }
    public boolean canDropFromExplosion(BlockGetter level, BlockPos pos, Explosion explosion) { return owner.canDropFromExplosion(this, level, pos, explosion); }
    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return owner.getSoundType(this, level, pos, entity); }

    /**
     * Prints the values as a map, with braces and comma-space separators, where the game prints
     * name=value pairs in square brackets joined by commas.
     */
    @Override public String toString() { return owner + (values.isEmpty() ? "" : values.toString()); }
}
