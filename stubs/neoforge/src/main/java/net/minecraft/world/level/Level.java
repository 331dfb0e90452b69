// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Level (Mojang names): stores block states,
// block entities and entities, and ticks them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private long gameTime;

    protected Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.isClientSide = clientSide;
        this.dimension = dimension;
    }

    @Override public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public long getGameTime() { return gameTime; }
    public GameRules getGameRules() { return gameRules; }
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
    /**
     * These are fixed overworld heights for every dimension; Minecraft takes them from the level's
     * dimension type.
     */
    @Override public int getHeight() { return 384; }
    @Override public int getMinBuildHeight() { return -64; }
    /** Every chunk inside the world border is loaded in this stand-in. */
    @Override public boolean hasChunkAt(BlockPos pos) { return Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000; }
    public boolean mayInteract(Player player, BlockPos pos) { return hasChunkAt(pos); }

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Stores the state, replaces or creates the block entity, and updates the neighbours' shapes. */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Unlike Minecraft, there is no build-height check and onPlace and onRemove are not
        // called. UPDATE_NEIGHBORS brings no neighbour-changed calls, so neighbours only get the
        // shape updates below.
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        BlockEntity entity = blockEntities.get(pos);
        if (entity != null && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) {
            blockEntities.remove(pos);
            entity.setRemoved();
            entity = null;
        } else if (entity != null) entity.setBlockState(state);
        if (entity == null && state.getBlock() instanceof EntityBlock block) {
            BlockEntity created = block.newBlockEntity(pos, state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(pos, created);
                created.onLoad();
            }
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0)
            for (Direction side : Direction.values()) {
                BlockPos next = pos.relative(side);
                BlockState neighbour = getBlockState(next);
                BlockState updated = neighbour.updateShape(side.getOpposite(), state, this, next, pos);
                if (updated != neighbour) setBlock(next, updated, flags & ~Block.UPDATE_NEIGHBORS | Block.UPDATE_KNOWN_SHAPE);
            }
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    /**
     * The moved flag is ignored; Minecraft adds the moved-block bit to the flags when it is set.
     */
    public boolean removeBlock(BlockPos pos, boolean moved) { return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL); }

    /** Breaks the block, dropping its loot when asked, and leaves its fluid behind. */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && !isClientSide) {
            LootParams.Builder loot = new LootParams.Builder((net.minecraft.server.level.ServerLevel) this)
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos)).withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                    .withOptionalParameter(LootContextParams.BLOCK_ENTITY, getBlockEntity(pos));
            for (ItemStack item : state.getDrops(loot)) Block.popResource(this, pos, item);
        }
        levelEvent(2001, pos, Block.getId(state));
        return setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
    }

    /** Client mirrors and renderers hear of the change; see ServerLevel and ClientLevel. */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}
    /** Sounds and level events are heard by no one in this stand-in. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void levelEvent(int type, BlockPos pos, int data) {}

    public boolean addFreshEntity(Entity entity) {
        // This never refuses an entity and posts no EntityJoinLevelEvent. A NeoForge server level
        // posts that event and drops the entity when it is cancelled.
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }
    public Entity getEntity(int id) { return entities.get(id); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    public Iterable<Entity> entitiesForRendering() { return List.copyOf(entities.values()); }

    public Explosion explode(Entity source, double x, double y, double z, float radius, Explosion.BlockInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius, false, interaction);
        explosion.explode();
        explosion.finalizeExplosion(true);
        return explosion;
    }

    /** One game tick: time advances, entities tick, and the level tick events are posted. */
    public void tick(BooleanSupplier hasTime) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTime, this));
        // Only game time and entities advance here. Minecraft's level tick also runs weather, day
        // time, scheduled and random block ticks and block entity tickers.
        gameTime++;
        for (Entity entity : List.copyOf(entities.values())) {
            if (entity.isRemoved()) continue;
            entity.tickCount++;
            entity.tick();
        }
        entities.values().removeIf(Entity::isRemoved);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTime, this));
    }
}
