/*
 * Queues per-level NBT updates for glass block entities, keyed by block position, so a later
 * update for the same position replaces the earlier one. At the end of each server tick, the queue
 * for each level is taken whole. Entries whose block entity is gone are dropped, and the rest are
 * grouped by chunk and cut into size-bounded batches for GlassNetwork.deltas. Each entry encodes
 * its tag once, and write, read and the byte estimates all follow that one layout. Per-level
 * counters record what was sent, coalesced or refused, and level unload discards both the queue
 * and the counters.
 */
package dev.pridetec.neoforge;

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
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "pridetec")
public final class GlassDeltaBatch {
    public static final int MAX_ENTRIES = 128;
    /**
     * A single entry always fits in one batch: a 48 KiB tag costs 8 + 3 + 49152 = 49163 bytes,
     * plus a header of 8 + 2, which is well under 61440.
     */
    public static final int MAX_PACKET_BYTES = 60 * 1024;
    public static final int MAX_ENTRY_BYTES = 48 * 1024;

    /**
     * Per-level queue caps; once either is reached, enqueue refuses new positions and counts a
     * fallback.
     */
    public static final int MAX_PENDING = 2048;
    public static final int MAX_PENDING_BYTES = 4 * 1024 * 1024;

    public record Stats(int pending, int pendingBytes, long packets, long entries, long bytes, long coalesced,
            long fallback) {
    }

    /**
     * Client-side hook for decoded batches, called by GlassNetwork's DeltaPayload handler; it does
     * nothing until replaced.
     */
    public static Consumer<GlassDeltaBatch> receiver = b -> {
    };

    /**
     * The weak owner lets a queued update stop holding its block entity; flush skips entries whose
     * owner has been collected.
     */
    private record Pending(WeakReference<GlassData> owner, Entry entry) {
    }

    private static final Map<ServerLevel, Queue> PENDING = new WeakHashMap<>();
    private static final Map<ServerLevel, Counters> COUNTERS = new WeakHashMap<>();

    private static final class Queue {

        /**
         * Insertion-ordered; re-enqueueing a position removes it first, so the newest update moves
         * to the end.
         */
        private final Map<BlockPos, Pending> entries = new LinkedHashMap<>();

        /**
         * Running sum of wireBytes over the queued entries, kept in step on every remove and put.
         */
        private int bytes;
    }

    private static final class Counters {

        private long packets;

        private long entries;

        private long bytes;

        private long coalesced;

        /**
         * Counts both oversized entries and full queues.
         */
        private long fallbackFull;
    }

    /**
     * Counts 7-bit groups as a VarInt would: 127 gives 1, 128 gives 2, 49152 gives 3 (49152, 384,
     * 3, then 0).
     */
    private static int varIntBytes(int value) {
        int bytes = 1;
        while ((value >>>= 7) != 0) {
            bytes++;
        }
        return bytes;
    }

    public static final class Entry {

        private final BlockPos pos;

        private final CompoundTag tag;

        private final byte[] encoded;

        /**
         * Copies the position and tag, then serialises the tag once into a temporary buffer that
         * is released even on failure. It throws when the encoding exceeds MAX_ENTRY_BYTES, which
         * enqueue turns into a refusal.
         */
        public Entry(BlockPos pos, CompoundTag tag) {
            this.pos = pos.immutable();
            this.tag = tag.copy();
            var writer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                writer.writeNbt(this.tag);
                this.encoded = new byte[writer.readableBytes()];
                writer.readBytes(this.encoded);
            } finally {
                writer.release();
            }
            if (encoded.length > MAX_ENTRY_BYTES) {
                throw new IllegalArgumentException("Glass delta entry is too large");
            }
        }

        /**
         * Decoding path used by read: keeps the received bytes as they are and requires them to
         * hold exactly one non-null tag with nothing left over.
         */
        private Entry(BlockPos pos, byte[] encoded) {
            this.pos = pos.immutable();
            this.encoded = encoded;
            var reader = new FriendlyByteBuf(Unpooled.wrappedBuffer(encoded));
            try {
                this.tag = reader.readNbt();
                if (tag == null || reader.isReadable()) {
                    throw new IllegalArgumentException("Invalid glass delta tag");
                }
            } finally {
                reader.release();
            }
        }

        public BlockPos pos() {
            return pos;
        }

        public CompoundTag tag() {
            return tag;
        }

        /**
         * Mirrors write: an 8-byte packed position, the length prefix of writeByteArray, then the
         * bytes; a 100-byte tag costs 109.
         */
        private int wireBytes() {
            return 8 // packed BlockPos
                    + varIntBytes(encoded.length) + encoded.length;
        }
    }

    private final ChunkPos chunk;

    private final List<Entry> entries;

    private final int wireBytes;

    /**
     * Requires 1 to 128 entries, all inside the given chunk and at distinct positions. It computes
     * the exact encoded size (8-byte chunk, count VarInt, each entry) and rejects it above
     * MAX_PACKET_BYTES.
     */
    public GlassDeltaBatch(ChunkPos chunk, List<Entry> entries) {
        if (entries.isEmpty() || entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid glass delta count");
        }
        this.chunk = chunk;
        // A copy, so flush clearing its working list after sending leaves this batch intact.
        this.entries = List.copyOf(entries);
        int bytes = 8 // chunk
                + varIntBytes(entries.size());
        var positions = new HashSet<BlockPos>();
        for (Entry entry : entries) {
            if (!new ChunkPos(entry.pos()).equals(chunk) || !positions.add(entry.pos())) {
                throw new IllegalArgumentException("Invalid glass delta position");
            }
            bytes += entry.wireBytes();
        }
        if (bytes > MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("Glass delta batch is too large");
        }
        this.wireBytes = bytes;
    }

    public ChunkPos chunk() {
        return chunk;
    }

    public List<Entry> entries() {
        return entries;
    }

    public int wireBytes() {
        return wireBytes;
    }

    /**
     * Layout must stay in step with read and both wireBytes sums.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeLong(chunk.toLong());
        buf.writeVarInt(entries.size());
        for (Entry entry : entries) {
            buf.writeBlockPos(entry.pos());
            buf.writeByteArray(entry.encoded);
        }
    }

    public static GlassDeltaBatch read(FriendlyByteBuf buf) {
        // Rejects an oversized payload before parsing anything.
        if (buf.readableBytes() > MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("Glass delta payload is too large");
        }
        ChunkPos chunk = new ChunkPos(buf.readLong());
        int count = buf.readVarInt();
        if (count < 1 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid glass delta count");
        }
        var entries = new ArrayList<Entry>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(buf.readBlockPos(), buf.readByteArray(MAX_ENTRY_BYTES)));
        }
        // Leftover bytes mean the count or lengths did not match the payload.
        if (buf.isReadable()) {
            throw new IllegalArgumentException("Trailing glass delta data");
        }
        // Going through the constructor re-checks chunk membership, duplicates and total size on
        // received data.
        return new GlassDeltaBatch(chunk, entries);
    }

    /**
     * Returns false when the update was not queued: no server level, a removed block entity, an
     * oversized tag, or a full queue. The older entry for the position is dropped first, so it is
     * gone even when the new one is then refused.
     */
    public static boolean enqueue(GlassData data, CompoundTag tag) {
        if (!(data.getLevel() instanceof ServerLevel level) || data.isRemoved()) {
            return false;
        }
        var queue = PENDING.computeIfAbsent(level, ignored -> new Queue());
        var counters = COUNTERS.computeIfAbsent(level, ignored -> new Counters());
        BlockPos pos = data.getBlockPos().immutable();
        var previous = queue.entries.remove(pos);
        if (previous != null) {
            queue.bytes -= previous.entry().wireBytes();
            counters.coalesced++;
        }
        Entry entry;
        try {
            entry = new Entry(pos, tag);
        } catch (IllegalArgumentException ex) {
            counters.fallbackFull++;
            return false;
        }
        // Because the old entry was already removed, a replacement still fits at exactly
        // MAX_PENDING positions; only a new position is refused there.
        if (queue.entries.size() >= MAX_PENDING || queue.bytes + entry.wireBytes() > MAX_PENDING_BYTES) {
            counters.fallbackFull++;
            return false;
        }
        queue.entries.put(pos, new Pending(new WeakReference<>(data), entry));
        queue.bytes += entry.wireBytes();
        return true;
    }

    /**
     * Removes the level's whole queue before sending, so anything enqueued meanwhile starts a
     * fresh queue. Entries are skipped if their owner was collected or removed, the chunk isn't
     * loaded, or another block entity now sits at the position.
     */
    public static void flush(ServerLevel level, Consumer<GlassDeltaBatch> sender) {
        var queue = PENDING.remove(level);
        if (queue == null || queue.entries.isEmpty()) {
            return;
        }
        var grouped = new LinkedHashMap<ChunkPos, List<Entry>>();
        for (var pending : queue.entries.values()) {
            GlassData owner = pending.owner().get();
            Entry entry = pending.entry();
            if (owner == null || owner.isRemoved() || !level.hasChunkAt(entry.pos())
                    || level.getBlockEntity(entry.pos()) != owner) {
                continue;
            }
            grouped.computeIfAbsent(new ChunkPos(entry.pos()), ignored -> new ArrayList<>()).add(entry);
        }
        var counters = COUNTERS.computeIfAbsent(level, ignored -> new Counters());
        for (var group : grouped.entrySet()) {
            var current = new ArrayList<Entry>();
            // The header is budgeted at the 2-byte VarInt for 128, an upper bound on any count, so
            // this estimate is never below the constructor's exact size.
            int currentBytes = 8 + varIntBytes(MAX_ENTRIES);
            for (Entry entry : group.getValue()) {
                // The non-empty guard always admits the first entry; with the per-entry limit,
                // that entry alone can never overflow a batch.
                if (!current.isEmpty() && (current.size() == MAX_ENTRIES
                        || currentBytes + entry.wireBytes() > MAX_PACKET_BYTES)) {
                    send(new GlassDeltaBatch(group.getKey(), current), sender, counters);
                    current.clear();
                    currentBytes = 8 + varIntBytes(MAX_ENTRIES);
                }
                current.add(entry);
                currentBytes += entry.wireBytes();
            }
            if (!current.isEmpty()) {
                send(new GlassDeltaBatch(group.getKey(), current), sender, counters);
            }
        }
    }

    /**
     * Counters move only after the sender returns, so a throwing sender leaves them unchanged.
     */
    private static void send(GlassDeltaBatch batch, Consumer<GlassDeltaBatch> sender, Counters counters) {
        sender.accept(batch);
        counters.packets++;
        counters.entries += batch.entries.size();
        counters.bytes += batch.wireBytes;
    }

    /**
     * Levels with no state report zeros; pending figures drop to zero once a tick has flushed the
     * level.
     */
    public static Stats stats(ServerLevel level) {
        var queue = PENDING.get(level);
        var counters = COUNTERS.get(level);
        return new Stats(queue == null ? 0 : queue.entries.size(), queue == null ? 0 : queue.bytes,
                counters == null ? 0 : counters.packets, counters == null ? 0 : counters.entries,
                counters == null ? 0 : counters.bytes, counters == null ? 0 : counters.coalesced,
                counters == null ? 0 : counters.fallbackFull);
    }

    /**
     * Runs after each server tick, sending every level's batches to players tracking each chunk.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            flush(level, batch -> GlassNetwork.deltas(level, batch));
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            PENDING.remove(level);
            COUNTERS.remove(level);
        }
    }
}
