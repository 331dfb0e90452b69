/*
 * Collects per-position block-entity tag updates into per-level queues and, at the end of each
 * server tick, sends them as chunk-scoped batches. enqueue keeps only the newest tag for each
 * position, within entry and byte limits; otherwise it returns false. flush drains a level's
 * queue, drops entries whose owner is gone or has been replaced, groups the rest by chunk, and
 * splits each group into batches within the entry and byte caps. write and read define the wire
 * format, and read rejects malformed or oversized payloads. Counters stay with a level until it
 * unloads, and stats reports them.
 */
package dev.pridetec.forge;

import io.netty.buffer.Unpooled;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pridetec")
public final class GlassDeltaBatch {
    public static final int MAX_ENTRIES = 128;
    /**
     * Both byte limits use the sizes computed by wireBytes, not the encoded buffer, so they only
     * hold while those formulas match write.
     */
    public static final int MAX_PACKET_BYTES = 60 * 1024;
    public static final int MAX_ENTRY_BYTES = 48 * 1024;
    public static final int MAX_PENDING = 2048;
    public static final int MAX_PENDING_BYTES = 4 * 1024 * 1024;
    /**
     * Client-side hook for decoded batches; GlassNetwork calls it on the main thread, and by
     * default it ignores them.
     */
    public static Consumer<GlassDeltaBatch> receiver = b -> {};
    /**
     * Keyed weakly by level so a level can be collected without its queue and counters keeping it
     * alive; unload also removes both entries explicitly.
     */
    private static final Map<ServerLevel, Queue> PENDING = new WeakHashMap<>();
    private static final Map<ServerLevel, Counters> COUNTERS = new WeakHashMap<>();

    public static final class Entry {
        private final BlockPos pos;
        private final CompoundTag tag;
        private final byte[] encoded;

        /**
         * Encodes the tag once up front, so later size checks and write reuse the same bytes
         * instead of encoding again.
         */
        public Entry(BlockPos pos, CompoundTag data) {
            this.pos = pos.m_7949_();
            this.tag = data.m_6426_();
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                buffer.m_130079_(this.tag);
                encoded = new byte[buffer.readableBytes()];
                buffer.readBytes(encoded);
            } finally {
                buffer.release();
            }
            // The 48 KiB cap leaves room in a 60 KiB batch, so a single entry of any allowed size
            // always fits: 8 + 3 + 49152 + 9 = 49172 bytes.
            if (encoded.length > MAX_ENTRY_BYTES) throw new IllegalArgumentException("Glass delta entry is too large");
        }

        /**
         * Used only by read: keeps the received bytes and decodes them back into a tag.
         */
        private Entry(BlockPos pos, byte[] encoded) {
            this.pos = pos.m_7949_();
            this.encoded = encoded;
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(encoded));
            try {
                tag = buffer.m_130260_();
                // A missing tag or leftover bytes means the bytes were not exactly one tag, so the
                // entry is rejected.
                if (tag == null || buffer.isReadable()) throw new IllegalArgumentException("Invalid glass delta tag");
            } finally {
                buffer.release();
            }
        }

        public BlockPos pos() { return pos; }
        public CompoundTag tag() { return tag; }
        /**
         * Counts 8 bytes for the position, the varint length prefix and the tag bytes; for a
         * 20000-byte tag that is 8 + 3 + 20000 = 20011.
         */
        private int wireBytes() { return 8 + varIntBytes(encoded.length) + encoded.length; }
    }

    /**
     * Holds the block entity weakly so queued deltas do not keep removed block entities in memory.
     */
    private record Pending(WeakReference<GlassData> owner, Entry entry) {}
    private static final class Queue {
        final Map<BlockPos, Pending> entries = new LinkedHashMap<>();
        int bytes;
    }
    private static final class Counters {
        long packets, entries, bytes, coalesced, fallback;
    }
    public record Stats(int pending, int pendingBytes, long packets, long entries, long bytes,
                        long coalesced, long fallback) {}

    private final ChunkPos chunk;
    private final List<Entry> entries;
    private final int wireBytes;

    /**
     * Rejects empty or over-128 lists, entries outside the given chunk, duplicate positions and
     * totals over MAX_PACKET_BYTES, so every batch built here can be written within the caps.
     */
    public GlassDeltaBatch(ChunkPos chunk, List<Entry> entries) {
        if (entries.isEmpty() || entries.size() > MAX_ENTRIES) throw new IllegalArgumentException("Invalid glass delta count");
        this.chunk = chunk;
        this.entries = List.copyOf(entries);
        // Header is the 8-byte chunk long plus the varint count: 127 entries take 1 count byte,
        // 128 take 2.
        int bytes = 8 + varIntBytes(entries.size());
        HashSet<BlockPos> positions = new HashSet<>();
        for (Entry entry : entries) {
            if (!new ChunkPos(entry.pos()).equals(chunk) || !positions.add(entry.pos())) {
                throw new IllegalArgumentException("Invalid glass delta position");
            }
            bytes += entry.wireBytes();
        }
        if (bytes > MAX_PACKET_BYTES) throw new IllegalArgumentException("Glass delta batch is too large");
        wireBytes = bytes;
    }

    /**
     * Each loop step shifts away 7 bits; 20000 gives 156, then 1, then 0, so 3 bytes. The unsigned
     * shift makes negative values take 5 bytes.
     */
    private static int varIntBytes(int value) {
        int bytes = 1;
        while ((value >>>= 7) != 0) bytes++;
        return bytes;
    }

    public ChunkPos chunk() { return chunk; }
    public List<Entry> entries() { return entries; }
    public int wireBytes() { return wireBytes; }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeLong(chunk.m_45588_());
        buffer.m_130130_(entries.size());
        for (Entry entry : entries) {
            buffer.m_130064_(entry.pos());
            buffer.m_130087_(entry.encoded);
        }
    }

    /**
     * Checks the whole payload size before parsing, caps each tag's bytes at MAX_ENTRY_BYTES, and
     * rejects trailing bytes; the constructor then re-checks chunk membership, duplicates and the
     * total size.
     */
    public static GlassDeltaBatch read(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PACKET_BYTES) throw new IllegalArgumentException("Glass delta payload is too large");
        ChunkPos chunk = new ChunkPos(buffer.readLong());
        int count = buffer.m_130242_();
        if (count < 1 || count > MAX_ENTRIES) throw new IllegalArgumentException("Invalid glass delta count");
        ArrayList<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(buffer.m_130135_(), buffer.m_130101_(MAX_ENTRY_BYTES)));
        }
        if (buffer.isReadable()) throw new IllegalArgumentException("Trailing glass delta data");
        return new GlassDeltaBatch(chunk, entries);
    }

    public static boolean enqueue(GlassData data, CompoundTag tag) {
        // Returns false without queueing when the level is not a server level or the m_58901_
        // check holds.
        if (!(data.m_58904_() instanceof ServerLevel level) || data.m_58901_()) return false;
        Queue queue = PENDING.computeIfAbsent(level, ignored -> new Queue());
        Counters counters = COUNTERS.computeIfAbsent(level, ignored -> new Counters());
        BlockPos pos = data.m_58899_().m_7949_();
        // Removing and re-inserting moves a repeated position to the end of the LinkedHashMap, so
        // flush order follows each position's latest update.
        Pending replaced = queue.entries.remove(pos);
        if (replaced != null) {
            queue.bytes -= replaced.entry().wireBytes();
            counters.coalesced++;
        }
        Entry entry;
        try {
            entry = new Entry(pos, tag);
        } catch (IllegalArgumentException oversized) {
            counters.fallback++;
            return false;
        }
        // Queue caps are 2048 entries and 4 MiB of wire bytes per level; false tells the caller
        // the delta was not queued.
        if (queue.entries.size() >= MAX_PENDING || queue.bytes + entry.wireBytes() > MAX_PENDING_BYTES) {
            counters.fallback++;
            return false;
        }
        queue.entries.put(pos, new Pending(new WeakReference<>(data), entry));
        queue.bytes += entry.wireBytes();
        return true;
    }

    /**
     * Removing the queue first means anything enqueued while sender runs goes into a fresh queue
     * for the next flush.
     */
    public static void flush(ServerLevel level, Consumer<GlassDeltaBatch> sender) {
        Queue queue = PENDING.remove(level);
        if (queue == null || queue.entries.isEmpty()) return;
        LinkedHashMap<ChunkPos, List<Entry>> chunks = new LinkedHashMap<>();
        for (Pending pending : queue.entries.values()) {
            GlassData data = pending.owner().get();
            Entry entry = pending.entry();
            // Skips entries whose block entity was collected, fails the m_58901_ or m_46805_
            // check, or is no longer the exact instance at that position.
            if (data == null || data.m_58901_() || !level.m_46805_(entry.pos()) || level.m_7702_(entry.pos()) != data) {
                continue;
            }
            chunks.computeIfAbsent(new ChunkPos(entry.pos()), ignored -> new ArrayList<>()).add(entry);
        }
        Counters counters = COUNTERS.computeIfAbsent(level, ignored -> new Counters());
        for (var chunk : chunks.entrySet()) {
            ArrayList<Entry> entries = new ArrayList<>();
            // chunk long plus a varint entry count of at most two bytes
            int bytes = 10;
            for (Entry entry : chunk.getValue()) {
                // Starts a new batch at 128 entries or when the next entry would pass 60 KiB. With
                // 20011-byte entries the totals are 20021, 40032 and 60043, so the fourth entry
                // starts a second batch. The emptiness guard makes sure no empty batch is sent.
                if (!entries.isEmpty() && (entries.size() == MAX_ENTRIES || bytes + entry.wireBytes() > MAX_PACKET_BYTES)) {
                    send(new GlassDeltaBatch(chunk.getKey(), entries), sender, counters);
                    entries.clear();
                    bytes = 10;
                }
                entries.add(entry);
                bytes += entry.wireBytes();
            }
            if (!entries.isEmpty()) send(new GlassDeltaBatch(chunk.getKey(), entries), sender, counters);
        }
    }

    /**
     * Counters are updated only after sender returns, so a batch whose sending throws is not
     * counted.
     */
    private static void send(GlassDeltaBatch batch, Consumer<GlassDeltaBatch> sender, Counters counters) {
        sender.accept(batch);
        counters.packets++;
        counters.entries += batch.entries.size();
        counters.bytes += batch.wireBytes;
    }

    /**
     * Reports zeros for a level with no queue or counters; pending values are read before the next
     * flush.
     */
    public static Stats stats(ServerLevel level) {
        Queue queue = PENDING.get(level);
        Counters counters = COUNTERS.get(level);
        return new Stats(queue == null ? 0 : queue.entries.size(), queue == null ? 0 : queue.bytes,
                counters == null ? 0 : counters.packets, counters == null ? 0 : counters.entries,
                counters == null ? 0 : counters.bytes, counters == null ? 0 : counters.coalesced,
                counters == null ? 0 : counters.fallback);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, so updates queued during the tick go out in the same tick.
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel level : event.getServer().m_129785_()) GlassDeltaBatch.flush(level, batch -> GlassNetwork.deltas(level, batch));
    }

    /**
     * Queued deltas for an unloading level are dropped, not sent.
     */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            PENDING.remove(level);
            COUNTERS.remove(level);
        }
    }
}
