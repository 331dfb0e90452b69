// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level (SRG names): block states, block entities and entities in maps, ticked by its owner.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Blocks live in a map in which a missing position reads as air. The height range is fixed at the
 * overworld's for every dimension, where Minecraft takes it from the dimension type.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public final boolean f_46443_;
    public final RandomSource f_46441_;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Set<ChunkPos> unloaded = new HashSet<>();
    private final GameRules gameRules = new GameRules();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean client, long seed) {
        this.dimension = dimension;
        this.f_46443_ = client;
        this.f_46441_ = RandomSource.m_216335_(seed);
    }

    @Override public int m_141928_() { return 384; }
    @Override public int m_141937_() { return -64; }
    @Override public boolean m_5776_() { return f_46443_; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public GameRules m_46469_() { return gameRules; }
    public long m_46467_() { return gameTime; }
    public void setGameTime(long time) { gameTime = time; }
    public abstract MinecraftServer m_7654_();

    /** hasChunkAt: inside the build height, in a chunk that is not unloaded. */
    public boolean m_46805_(BlockPos pos) { return !m_151570_(pos) && !unloaded.contains(new ChunkPos(pos)); }
    public void setChunkLoaded(ChunkPos chunk, boolean loaded) { if (loaded) unloaded.remove(chunk); else unloaded.add(chunk); }
    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    /**
     * Each call builds a new chunk object, where Minecraft returns the chunk that is loaded.
     */
    public LevelChunk m_6325_(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); }

    @Override public BlockState m_8055_(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_()); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** setBlock: stores the state, replaces the block entity where the block changed, then lets the neighbours fit (unless flag 16) and sends the change (flag 2). */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flag 1 neighbour notifications and the onPlace and onRemove hooks never run in this
        // stub; only shape fitting and the flag 2 send happen.
        if (m_151570_(pos)) return false;
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        if (state.m_60795_()) blocks.remove(pos); else blocks.put(pos, state);
        BlockEntity entity = blockEntities.get(pos);
        if (entity != null && (old.m_60734_() != state.m_60734_() || !(state.m_60734_() instanceof EntityBlock))) {
            blockEntities.remove(pos);
            entity.m_7651_();
            entity = null;
        }
        if (entity != null) entity.m_155250_(state);
        else if (state.m_60734_() instanceof EntityBlock block) {
            BlockEntity created = block.m_142194_(pos, state);
            if (created != null) m_151523_(created);
        }
        if ((flags & 16) == 0)
            for (Direction d : Direction.values()) {
                BlockPos other = pos.m_121945_(d);
                BlockState neighbour = m_8055_(other);
                if (neighbour.m_60795_()) continue;
                BlockState fitted = neighbour.m_60728_(d.m_122424_(), state, this, other, pos);
                if (fitted != neighbour) m_7731_(other, fitted, (flags & ~1) | 16);
            }
        if ((flags & 2) != 0) m_7260_(pos, old, state, flags);
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    /** setBlockEntity: places an entity made elsewhere and runs its load hook. */
    public void m_151523_(BlockEntity entity) {
        BlockPos pos = entity.m_58899_();
        BlockEntity old = blockEntities.put(pos, entity);
        if (old != null && old != entity) old.m_7651_();
        entity.m_142339_(this);
        entity.m_6339_();
        entity.onLoad();
    }


    /** destroyBlock: level event 2001, drops on the server when asked, then air. */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        m_46796_(2001, pos, Block.m_49956_(state));
        if (drop && this instanceof net.minecraft.server.level.ServerLevel server) {
            var loot = new net.minecraft.world.level.storage.loot.LootParams.Builder(server)
                    .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81460_, Vec3.m_82512_(pos))
                    .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81463_, ItemStack.f_41583_)
                    .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81461_, state)
                    .m_287289_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81462_, m_7702_(pos));
            for (ItemStack item : state.m_287290_(loot)) Block.m_49840_(this, pos, item);
        }
        return m_7731_(pos, state.m_60819_().m_76188_(), 3);
    }

    /** sendBlockUpdated: a server level sends the change to its players. */
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) { }
    /** levelEvent: effects for players (2001 = block break). The stand-in shows none. */
    public void m_46796_(int type, BlockPos pos, int data) { }
    /**
     * Sounds and particles do nothing here, like sendBlockUpdated and levelEvent above, so no
     * player receives any effect.
     */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { }
    public void m_7106_(Object particle, double x, double y, double z, double dx, double dy, double dz) { }
    public void blockEntityChanged(BlockPos pos) { }
    /** mayInteract: inside the build height. */
    public boolean m_7966_(Player player, BlockPos pos) { return !m_151570_(pos); }

    /**
     * This always returns true, where Minecraft can refuse an entity, for example when its join
     * event is cancelled.
     */
    public boolean m_7967_(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.m_19879_(), entity);
        return true;
    }
    public Entity m_6815_(int id) { return entities.get(id); }
    public Iterable<Entity> entities() { return new ArrayList<>(entities.values()); }
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (e != except && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }

    /** explode: makes the explosion, runs it and finalizes it. */
    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Unlike Minecraft, BLOCK and TNT always decay here without reading the
        // blockExplosionDropDecay and tntExplosionDropDecay rules, MOB skips the
        // mobExplosionDropDecay rule, and no cancellable start event is posted.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case MOB -> gameRules.m_46207_(GameRules.f_46132_) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
            default -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
        };
        Explosion explosion = new Explosion(this, source, x, y, z, radius, false, blocks);
        explosion.m_46061_();
        explosion.m_46075_(true);
        return explosion;
    }

    /** One game tick: time moves on, entities tick, removed entities leave. */
    public void tickLevel() {
        gameTime++;
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.m_213877_()) e.m_8119_();
            if (e.m_213877_()) { entities.remove(e.m_19879_()); entityRemoved(e); }
        }
    }

    protected void entityRemoved(Entity entity) { }
    public Map<BlockPos, BlockState> blocks() { return java.util.Collections.unmodifiableMap(blocks); }
    public Map<BlockPos, BlockEntity> blockEntities() { return java.util.Collections.unmodifiableMap(blockEntities); }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
}
