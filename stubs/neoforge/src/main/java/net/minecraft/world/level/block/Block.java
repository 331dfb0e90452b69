// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Block (Mojang names).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemLike;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_KNOWN_SHAPE = 16, UPDATE_ALL = 3;
    /** Global state ids, handed out on first use; server and client share this process. */
    private static final List<BlockState> BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, Entity entity) { return properties.soundType(); }
    public boolean dropFromExplosion(Explosion explosion) { return true; }
    /**
     * Creates and keeps a new Item for any block. Minecraft instead returns the registered block
     * item, or the air item when there is none.
     */
    @Override public Item asItem() { if (item == null) item = new Item(this); return item; }

    public static synchronized int getId(BlockState state) {
        if (state == null) return 0;
        return IDS.computeIfAbsent(state, s -> { BY_ID.add(s); return BY_ID.size() - 1; });
    }
    public static synchronized BlockState stateById(int id) {
        // Air takes id 0 when no state has an id yet. Other ids follow the order of first use, not
        // Minecraft's registry order.
        if (BY_ID.isEmpty()) getId(Blocks.AIR.defaultBlockState());
        return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : Blocks.AIR.defaultBlockState();
    }

    /** Spawns the stack as an item entity at the block centre (server only). */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) return;
        // Spawns at the exact centre, with no random offset and no doTileDrops rule check, unlike
        // Minecraft.
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        double volume = 0;
        for (AABB b : shape.toAabbs()) {
            if (b.minX < 0 || b.minY < 0 || b.minZ < 0 || b.maxX > 1 || b.maxY > 1 || b.maxZ > 1) return false;
            volume += (b.maxX - b.minX) * (b.maxY - b.minY) * (b.maxZ - b.minZ);
        }
        return volume > 1 - 1e-9;
    }

    /** Whether the shape's boxes touching that side cover the whole 1x1 face. */
    public static boolean isFaceFull(VoxelShape shape, Direction face) {
        double area = 0;
        boolean positive = face.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        for (AABB b : shape.toAabbs()) {
            double lo = face.getAxis().choose(b.minX, b.minY, b.minZ), hi = face.getAxis().choose(b.maxX, b.maxY, b.maxZ);
            if (positive ? hi < 1 - 1e-9 : lo > 1e-9) continue;
            area += switch (face.getAxis()) {
                case X -> (b.maxY - b.minY) * (b.maxZ - b.minZ);
                case Y -> (b.maxX - b.minX) * (b.maxZ - b.minZ);
                case Z -> (b.maxX - b.minX) * (b.maxY - b.minY);
            };
        }
        return area > 1 - 1e-9;
    }

    @Override public String toString() { return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
