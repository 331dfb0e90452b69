/*
 * Keeps the fracture state of one glass pane or full glass block: its original block state, one
 * fracture state per pane plane or a 3D volume for a cube, plus heat, healing timers and blast
 * direction. Every geometry change ends in install, which copies a Prepared (collision shape,
 * remaining material, encoded bytes) into the fields, rebuilds the ray shape and model data and
 * bumps revision. Local fractures build that Prepared synchronously. Connection changes and client
 * tag loads instead compute it on a worker through LatestWork and commit it only while a validity
 * check still holds. Static hooks let client code observe material loss, dispatch commits to its
 * thread and pre-build rendering.
 */
package dev.pridetec.neoforge;

import dev.pridetec.core.CollisionGrid;
import dev.pridetec.core.GameplayConfig;
import dev.pridetec.core.GeometryWork;
import dev.pridetec.core.GlassState;
import dev.pridetec.core.GlassVolume;
import dev.pridetec.core.ImpactMetrics;
import dev.pridetec.core.LatestWork;
import dev.pridetec.core.Polygons;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public final class GlassData extends BlockEntity {
    /**
     * Called on the client after a packet or delta load removed material, with this entity and its
     * visual from before the load; the default does nothing.
     */
    public static BiConsumer<GlassData, Visual> clientChange = (data, old) -> {};
    /**
     * Runs client commit steps on the client thread; the default runs them inline.
     */
    public static Consumer<Runnable> clientDispatch = Runnable::run;
    /**
     * Decides the side only when level is null; the default answers server.
     */
    public static BooleanSupplier clientThread = () -> false;
    /**
     * Client step awaited after geometry is computed and before it is installed, given the visual
     * and impact id; the default completes at once.
     */
    public static BiFunction<Visual, Long, CompletableFuture<?>> clientPrepare = (view, id) -> CompletableFuture.completedFuture(null);
    /**
     * Bumped by every install and every updateOriginal; pending connection work compares it to
     * drop results that have since been overtaken.
     */
    private long revision;
    /**
     * Bumped once per non-duplicate tag load; a snapshot result commits only while its token is
     * still the latest.
     */
    private long loadToken;
    private long impactId;
    /**
     * True only while a packet or delta is being loaded, so shard effects fire for network updates
     * and not for loads from other sources.
     */
    private boolean livePacketLoad;
    /**
     * Clamped to 0..3 on load and saved only when above zero.
     */
    private int heat;
    /**
     * Heat origin in block-local coordinates; defaults to the centre and is clamped to [0, 1] on
     * load.
     */
    private double heatX = 0.5;
    private double heatY = 0.5;
    private double heatZ = 0.5;
    /**
     * healAfterTick is an absolute game tick, 0 when no deadline is running; healRemaining holds
     * ticks left while paused or before a level exists.
     */
    private long healAfterTick;
    private long healRemaining;
    private net.minecraft.world.phys.Vec3 blastDirection = net.minecraft.world.phys.Vec3.ZERO;

    public net.minecraft.world.phys.Vec3 blastDirection() { return blastDirection; }

    public int heat() { return heat; }
    public long healAfterTick() { return healAfterTick; }
    public long healRemaining() { return healRemaining; }

    /**
     * Marks the entity changed so the new deadline reaches the next save.
     */
    public void healAfterTick(long value) { this.healAfterTick = value; setChanged(); }

    public void damageMetadata(boolean scorch, GameplayConfig config) { damageMetadata(scorch, config, net.minecraft.world.phys.Vec3.ZERO); }

    /**
     * Schedules healing from the config. With a delay of 100 and an interval of 20 the heal waits
     * 120 ticks, so the deadline is game time plus 120; the long cast keeps the sum from
     * overflowing int. Without a level only the remaining ticks are kept.
     */
    public void damageMetadata(boolean scorch, GameplayConfig config, net.minecraft.world.phys.Vec3 direction) {
        this.blastDirection = direction;
        healRemaining = config.healing() ? (long) config.healDelayTicks() + config.healIntervalTicks() : 0;
        healAfterTick = level != null && config.healing() ? level.getGameTime() + healRemaining : 0;
    }
    /**
     * Turns a running deadline into ticks left, at least 1 so a heal already due stays pending. A
     * deadline of 1050 at game time 1000 keeps 50. With no deadline, healRemaining is left
     * unchanged.
     */
    public void pauseHealing() {
        healRemaining = level != null && healAfterTick > 0
                ? Math.max(1, healAfterTick - level.getGameTime())
                : healRemaining;
        healAfterTick = 0;
        setChanged();
    }
    /**
     * Registers with the healing scheduler; on the server it also lets PaneImpacts recover a
     * preview for this entity.
     */
    @Override public void onLoad() { super.onLoad(); HealingScheduler.loaded(this); if (level instanceof ServerLevel server) PaneImpacts.recoverPreview(server, this); }
    /**
     * Unregisters from the scheduler before the entity is marked removed.
     */
    @Override public void setRemoved() { HealingScheduler.removed(this); super.setRemoved(); }
    /**
     * Both planes start from the same pristine encoding; install later replaces them with compact
     * encodings.
     */
    private byte[] encodedGlass = GlassState.pristine().encode();
    private byte[] encodedCross = encodedGlass;
    /**
     * Null for panes, and then the Volume key is not written.
     */
    private byte[] encodedVolume;
    /**
     * Measure of glass left: area for panes, volume for cubes. changed removes the block once it
     * reaches about zero.
     */
    private double remaining = 1.0;
    /**
     * Key of the tag last loaded. Local changes clear it so that the same tag loaded again is
     * decoded again.
     */
    private SnapshotKey loadedKey;
    /**
     * Shared by all entities and keyed by snapshot. The client decodes through DECODED and the
     * server through SERVER_DECODED.
     */
    private static final GeometryWork<SnapshotKey, Prepared> DECODED = new GeometryWork<>(32, GeometryWork.WORKER);
    private static final GeometryWork<SnapshotKey, Prepared> SERVER_DECODED = new GeometryWork<>(32, GeometryWork.SNAPSHOT_WORKER);
    /**
     * Separate slots, so a connection rebuild and a snapshot decode each replace only their own
     * pending job.
     */
    private final LatestWork<Prepared> connectionWork = new LatestWork<>();
    private final LatestWork<Prepared> snapshotWork = new LatestWork<>();

    /**
     * Byte arrays are wrapped in ByteBuffer so that record equality compares their contents rather
     * than array identity.
     */
    private record SnapshotKey(BlockState original, ByteBuffer glass, ByteBuffer cross, ByteBuffer volume, int heat, double heatX, double heatY, double heatZ) {}
    /**
     * Everything install needs; volumeBytes is null for panes.
     */
    public record Prepared(Visual visual, VoxelShape collision, double material, byte[] glassBytes, byte[] crossBytes, byte[] volumeBytes) {}

    public long revision() { return revision; }
    public long impactId() { return impactId; }

    /**
     * Snapshot of the current fields, safe to hand to worker threads because the fields are not
     * read again.
     */
    public Visual visual() {
        return new Visual(original, glass, alongX, crossGlass, volume, heat, heatX, heatY, heatZ);
    }

    /**
     * Immutable description of the glass, stored in model data for rendering and the input of
     * prepare.
     */
    public record Visual(BlockState original, GlassState glass, boolean alongX,
                         GlassState crossGlass, GlassVolume volume, int heat,
                         double heatX, double heatY, double heatZ) {
        /**
         * Defaults to no heat, with the heat origin at the block centre.
         */
        public Visual(BlockState original, GlassState glass, boolean alongX,
                      GlassState crossGlass, GlassVolume volume) {
            this(original, glass, alongX, crossGlass, volume, 0, 0.5, 0.5, 0.5);
        }

        public Visual withHeat(int heat, double x, double y, double z) {
            return new Visual(original, glass, alongX, crossGlass, volume, heat, x, y, z);
        }
    }
    public static final ModelProperty<Visual> MODEL = new ModelProperty<>();
    /**
     * Stays EMPTY until the first install.
     */
    private ModelData model = ModelData.EMPTY;
    private BlockState original = Blocks.GLASS_PANE.defaultBlockState();
    private GlassState glass = GlassState.pristine();
    private GlassState crossGlass = GlassState.pristine();
    /**
     * Null marks a pane; a non-null volume makes this a cube.
     */
    private GlassVolume volume;
    private VoxelShape collision = Shapes.empty(), ray = Shapes.empty();
    /**
     * True when glass belongs to the X plane; crossGlass then belongs to the Z plane.
     */
    private boolean alongX = true;

    /**
     * Damaged full blocks start as a pristine cube with full-block collision and remaining 1.0.
     * Panes copy the placed connections and sum each plane's length. A pane joined east and west
     * gets remaining 1. An unconnected post gets only the X plane, 7/16 to 9/16, which is 0.125.
     */
    public GlassData(BlockPos pos, BlockState state) {
        super(PrideTec.DATA.get(), pos, state);
        if (state.getBlock() instanceof DamagedGlass) {
            original = Blocks.GLASS.defaultBlockState();
            volume = GlassVolume.pristine();
            encodedVolume = volume.encode();
            collision = Shapes.block();
        } else {
            // Copies only the properties the default glass pane has and the placed state also
            // carries.
            for (Property<?> property : original.getProperties()) if (state.hasProperty(property)) original = copyInitial(original, state, property);
            alongX = original.getValue(IronBarsBlock.EAST) || original.getValue(IronBarsBlock.WEST);
            remaining = 0;
            GlassCollisionShape builtShape = new GlassCollisionShape();
            for (int plane = 0; plane < 2; plane++) {
                boolean x = plane == 0;
                if (!hasPlane(x)) continue;
                remaining += maxU(x) - minU(x);
                if (x) builtShape.fill(minU(x), 0, 7.0 / 16.0, maxU(x), 1, 9.0 / 16.0);
                else builtShape.fill(7.0 / 16.0, 0, minU(x), 9.0 / 16.0, 1, maxU(x));
            }
            collision = builtShape;
        }
        // Built last because the ray shape is made from this entity's fields.
        ray = new PaneRayShape(this);
    }

    /**
     * Generic helper so that getValue and setValue agree on the property's value type.
     */
    private static <T extends Comparable<T>> BlockState copyInitial(
            BlockState target, BlockState source, Property<T> property
    ) {
        return target.setValue(property, source.getValue(property));
    }

    public BlockState original() { return original; }
    public GlassState glass() { return glass; }
    public boolean alongX() { return alongX; }
    public boolean cube() { return volume != null; }
    public GlassVolume volume() { return volume; }
    /**
     * With alongX true, glass(true) is glass and glass(false) is crossGlass.
     */
    public GlassState glass(boolean x) { return x == alongX ? glass : crossGlass; }
    /**
     * The X plane exists when the pane connects east or west, or when it has no north or south
     * link, so a lone post still has one. The Z plane exists when it connects north or south.
     * Cubes have no planes.
     */
    public boolean hasPlane(boolean x) {
        return !cube() && (x
                ? original.getValue(IronBarsBlock.EAST) || original.getValue(IronBarsBlock.WEST)
                        || !original.getValue(IronBarsBlock.NORTH) && !original.getValue(IronBarsBlock.SOUTH)
                : original.getValue(IronBarsBlock.NORTH) || original.getValue(IronBarsBlock.SOUTH));
    }
    /**
     * A connected side reaches the block edge (0 or 1); otherwise the plane stops at the centre
     * post edge. A pane joined only west spans 0 to 9/16 on X.
     */
    public double minU(boolean x) { return (x ? original.getValue(IronBarsBlock.WEST) : original.getValue(IronBarsBlock.NORTH)) ? 0 : 7.0 / 16.0; }
    public double maxU(boolean x) { return (x ? original.getValue(IronBarsBlock.EAST) : original.getValue(IronBarsBlock.SOUTH)) ? 1 : 9.0 / 16.0; }

    /**
     * Point test in block-local coordinates. For each plane, u runs along it and n across it, and
     * a point counts only inside the 7/16 to 9/16 slab, bounds included.
     */
    public boolean solid(double x, double y, double z) {
        if (cube()) return volume.solid(new GlassVolume.Vec3(x, y, z));
        for (int plane = 0; plane < 2; plane++) {
            boolean axis = plane == 0;
            double u = axis ? x : z, n = axis ? z : x;
            if (hasPlane(axis) && u >= minU(axis) && u <= maxU(axis) && n >= 7.0 / 16.0 && n <= 9.0 / 16.0 && glass(axis).solid(u, y)) return true;
        }
        return false;
    }
    public double remainingMaterial() { return remaining; }

    /**
     * Same rule as hasPlane but static, so prepare and material can work on a Visual off the main
     * thread.
     */
    private static boolean plane(BlockState state, boolean x) {
        return x ? state.getValue(IronBarsBlock.EAST) || state.getValue(IronBarsBlock.WEST)
                || !state.getValue(IronBarsBlock.NORTH) && !state.getValue(IronBarsBlock.SOUTH)
                : state.getValue(IronBarsBlock.NORTH) || state.getValue(IronBarsBlock.SOUTH);
    }

    /**
     * Cubes report their remaining volume. Panes add up the area of every fragment that is not
     * removed, clipped to the plane's rectangle in (u, y). Clipping stops fragments outside the
     * spanned length from counting, so a fully covered lone post yields 0.125.
     */
    private static double material(Visual view) {
        if (view.volume() != null) return view.volume().remainingVolume();
        double area = 0;
        for (int p = 0; p < 2; p++) {
            boolean x = p == 0;
            if (!plane(view.original(), x)) continue;
            double lo = view.original().getValue(x ? IronBarsBlock.WEST : IronBarsBlock.NORTH) ? 0 : 7.0 / 16.0;
            double hi = view.original().getValue(x ? IronBarsBlock.EAST : IronBarsBlock.SOUTH) ? 1 : 9.0 / 16.0;
            var bounds = java.util.List.of(new Polygons.P(lo, 0), new Polygons.P(hi, 0), new Polygons.P(hi, 1), new Polygons.P(lo, 1));
            GlassState state = x == view.alongX() ? view.glass() : view.crossGlass();
            for (int i = 0; i < state.fragments().size(); i++) if (!state.removed(i)) area += Polygons.area(Polygons.intersect(state.fragments().get(i), bounds));
        }
        return area;
    }

    /**
     * Pure function of the visual, run on worker threads as well as inline. Cube boxes are filled
     * as given. Pane boxes are clipped along u to the plane span, dropped when nothing is left,
     * and extruded across the slab. Only pane shapes are optimized.
     */
    public static Prepared prepare(Visual view) {
        GlassCollisionShape builtShape = new GlassCollisionShape();
        if (view.volume() != null) {
            for (var b : view.volume().collisionBoxes()) builtShape.fill(b.min().x(), b.min().y(), b.min().z(), b.max().x(), b.max().y(), b.max().z());
        } else for (int p = 0; p < 2; p++) {
            boolean x = p == 0;
            if (!plane(view.original(), x)) continue;
            double min = view.original().getValue(x ? IronBarsBlock.WEST : IronBarsBlock.NORTH) ? 0 : 7.0 / 16.0;
            double max = view.original().getValue(x ? IronBarsBlock.EAST : IronBarsBlock.SOUTH) ? 1 : 9.0 / 16.0;
            for (var b : CollisionGrid.boxes(x == view.alongX() ? view.glass() : view.crossGlass())) {
                // With a span of 7/16 to 1, a box from 0 to 0.5 is clipped to 0.4375 to 0.5.
                double lo = Math.max(min, b.minX()), hi = Math.min(max, b.maxX());
                if (hi <= lo) continue;
                if (x) builtShape.fill(lo, b.minY(), 7.0 / 16.0, hi, b.maxY(), 9.0 / 16.0);
                else builtShape.fill(7.0 / 16.0, b.minY(), lo, 9.0 / 16.0, b.maxY(), hi);
            }
        }
        return new Prepared(view, view.volume() == null ? builtShape.optimize() : builtShape, material(view),
                view.glass().compactEncode(), view.crossGlass().compactEncode(),
                view.volume() == null ? null : view.volume().encode());
    }

    /**
     * Shows a visual at once and keeps the current collision, skipping the shape build. Material
     * is still recomputed, so a preview with no glass left removes the block.
     */
    public void preview(Visual view, long id) {
        apply(new Prepared(view, collision, material(view), view.glass().compactEncode(),
                view.crossGlass().compactEncode(), view.volume() == null ? null : view.volume().encode()), id);
    }

    /**
     * Clears the impact id.
     */
    public void apply(Prepared prepared) { apply(prepared, 0); }

    public void apply(Prepared prepared, long id) {
        impactId = id;
        install(prepared);
        changed();
    }

    /**
     * Fields are set before the PaneRayShape is built from them. The revision bump makes pending
     * connection work that captured the old revision fail its check.
     */
    private void install(Prepared prepared) {
        Visual v = prepared.visual();
        original = v.original();
        glass = v.glass();
        crossGlass = v.crossGlass();
        volume = v.volume();
        alongX = v.alongX();
        heat = v.heat();
        heatX = v.heatX();
        heatY = v.heatY();
        heatZ = v.heatZ();
        encodedGlass = prepared.glassBytes();
        encodedCross = prepared.crossBytes();
        encodedVolume = prepared.volumeBytes();
        remaining = prepared.material();
        collision = prepared.collision();
        ray = new PaneRayShape(this);
        model = ModelData.builder().with(MODEL, v).build();
        revision++;
        // Pick up pane connections that changed in the world while the geometry was being prepared.
        if (volume == null && level != null && level.getBlockEntity(worldPosition) == this) {
            BlockState live = level.getBlockState(worldPosition);
            BlockState current = original;
            for (BooleanProperty property : new BooleanProperty[]{IronBarsBlock.NORTH, IronBarsBlock.SOUTH, IronBarsBlock.WEST, IronBarsBlock.EAST}) if (live.hasProperty(property)) current = current.setValue(property, live.getValue(property));
            if (current != original) updateOriginal(current);
        }
    }

    /**
     * Reuses the impact id of a measurement already open; otherwise it takes a new id and opens a
     * capture stamp that the finally block closes.
     */
    public void updateOriginal(BlockState value) {
        if (value == original) return;
        long current = ImpactMetrics.currentId();
        long id = current != 0 ? current : ImpactMetrics.nextId();
        // Uses the level's side when there is a level, otherwise the clientThread hook.
        boolean client = level != null ? level.isClientSide : clientThread.getAsBoolean();
        String side = client ? "client" : "server";
        ImpactMetrics.Stamp stamp = current == 0
                ? ImpactMetrics.begin(id, side, "capture") : null;
        try {
        boolean was = alongX;
        original = value;
        // States without an EAST property give false. If the main axis flips, glass and crossGlass
        // swap along with their bytes, so each fracture stays on its physical plane.
        alongX = value.hasProperty(IronBarsBlock.EAST) && (value.getValue(IronBarsBlock.EAST) || value.getValue(IronBarsBlock.WEST));
        if (was != alongX) {
            GlassState swap = glass;
            glass = crossGlass;
            crossGlass = swap;
            byte[] bytes = encodedGlass;
            encodedGlass = encodedCross;
            encodedCross = bytes;
        }
        // Full-pane collision until the asynchronous geometry is ready.
        GlassCollisionShape conservative = new GlassCollisionShape();
        for (int i = 0; i < 2; i++) {
            boolean x = i == 0;
            if (!hasPlane(x)) continue;
            if (x) conservative.fill(minU(x), 0, 7.0 / 16.0, maxU(x), 1, 9.0 / 16.0);
            else conservative.fill(7.0 / 16.0, 0, minU(x), 9.0 / 16.0, 1, maxU(x));
        }
        collision = conservative;
        // Cleared so that a tag equal to the last loaded one is decoded again.
        loadedKey = null;
        // Captured after the bump, so any later install or updateOriginal invalidates this job.
        long expectedRevision = ++revision;
        // Taken after the swap and after original changes, so the worker sees the new connections.
        Visual snapshot = visual();
        net.minecraft.world.level.Level expectedLevel = level;
        Block expectedBlock = getBlockState().getBlock();
        setChanged();
        // The result is only applied while nothing else has changed this block entity in the meantime.
        BooleanSupplier valid = () -> revision == expectedRevision
                && !isRemoved() && level != null
                && level == expectedLevel && level.hasChunkAt(worldPosition)
                && level.getBlockEntity(worldPosition) == this
                && getBlockState().getBlock() == expectedBlock && original == value;
        // Computes on the geometry worker. On the client the result also waits for clientPrepare
        // before the commit is dispatched.
        connectionWork.replace(valid,
                () -> {
                    CompletableFuture<Prepared> future = CompletableFuture.supplyAsync(() -> {
                        ImpactMetrics.Stamp work = ImpactMetrics.begin(id, side, "compute");
                        try {
                            return prepare(snapshot);
                        } finally {
                            ImpactMetrics.end(work);
                        }
                    }, GeometryWork.WORKER);
                    return client
                            ? future.thenCompose(prepared -> clientPrepare.apply(prepared.visual(), id)
                                    .thenApply(ignored -> prepared))
                            : future;
                },
                commit -> {
                    // Client commits go through clientDispatch; server commits are queued as a
                    // tick task on the server.
                    if (client) clientDispatch.accept(commit);
                    else if (expectedLevel != null && expectedLevel.getServer() != null)
                        expectedLevel.getServer().tell(new TickTask(expectedLevel.getServer().getTickCount(), commit));
                },
                (prepared, error) -> {
                    // Failures are logged and dropped, leaving the full-pane collision in place.
                    if (error != null) {
                        org.slf4j.LoggerFactory.getLogger(GlassData.class).error("Glass connection geometry failed", error);
                        return;
                    }
                    ImpactMetrics.Stamp apply = ImpactMetrics.begin(id, side, "apply");
                    try {
                        impactId = id;
                        install(prepared);
                        changed();
                    } finally {
                        ImpactMetrics.end(apply);
                    }
                });
        GeometryRetry.submit(this, connectionWork);
        } finally {
            ImpactMetrics.end(stamp);
        }
    }

    /**
     * The initialize and fracture methods rebuild synchronously on the calling thread and then
     * call changed.
     */
    public void initializeCube(BlockState original, GlassVolume volume) { this.original = original; this.volume = volume; rebuild(); changed(); }
    /**
     * Returns early when handed the same volume instance.
     */
    public void fracture(GlassVolume value) { if (value == volume) return; volume = value; rebuild(); changed(); }
    public void fracture(boolean x, GlassState value) { if (x == alongX) glass = value; else crossGlass = value; rebuild(); changed(); }
    /**
     * Picks the coordinate along the main plane.
     */
    public double u(double x, double z) { return alongX ? x : z; }
    public VoxelShape collision() { return collision; }
    public VoxelShape ray() { return ray; }
    public void initialize(BlockState original, GlassState glass) { this.original = original; this.glass = glass; rebuild(); changed(); }
    public void fracture(GlassState value) { if (value == glass) return; glass = value; rebuild(); changed(); }

    /**
     * Marks the entity dirty and, with a level, refreshes the world and clients.
     */
    private void changed() {
        setChanged();
        // A local change makes the last loaded tag stale, so loading that tag again decodes it.
        loadedKey = null;
        if (level == null) return;
        // On the server, a block with no material left emits a level event with the original
        // block's id. It is then replaced by the legacy block of the original's fluid state, so a
        // waterlogged pane leaves its water. Returning early skips updates for the removed block.
        if (!level.isClientSide && remaining <= 1e-10) {
            level.levelEvent(2001, worldPosition, Block.getId(original));
            level.setBlock(worldPosition, original.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
            return;
        }
        if (cube() && !level.isClientSide) {
            // A cube counts as open once any volume is lost, below the 0.999999 tolerance. An open
            // cube blocks no light and lets skylight through; otherwise it copies the original's
            // values. It writes the block only when the state differs.
            boolean open = volume.remainingVolume() < 0.999999;
            BlockState state = getBlockState()
                    .setValue(DamagedGlass.LIGHT_BLOCK,
                            open ? 0 : original.getLightBlock(level, worldPosition))
                    .setValue(DamagedGlass.SKYLIGHT,
                            open || original.propagatesSkylightDown(level, worldPosition));
            if (state != getBlockState()) level.setBlock(worldPosition, state, Block.UPDATE_ALL);
        }
        // Refreshes model data and sends a block update, which reaches clients through
        // getUpdatePacket.
        requestModelDataUpdate();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Recomputes alongX from original, which gives false for cubes, and installs a freshly
     * prepared result on this thread.
     */
    private void rebuild() {
        alongX = original.hasProperty(IronBarsBlock.EAST)
                && (original.getValue(IronBarsBlock.EAST) || original.getValue(IronBarsBlock.WEST));
        install(prepare(visual()));
    }

    /**
     * Writes the encoded bytes, so saving does not re-encode.
     */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup); tag.put("Original", NbtUtils.writeBlockState(original));
        tag.putLong("ImpactId", impactId);
        tag.putByteArray("Fracture", encodedGlass);
        tag.putByteArray("CrossFracture", encodedCross);
        if (encodedVolume != null) tag.putByteArray("Volume", encodedVolume);
        if (heat > 0) {
            tag.putInt("Heat", heat);
            tag.putDouble("HeatX", heatX); tag.putDouble("HeatY", heatY); tag.putDouble("HeatZ", heatZ);
        }
        // Fixed point at 1/4096; for example, an x of 0.5 is stored as 2048.
        if (blastDirection.lengthSqr() > 0)
            tag.putIntArray("BlastDirection", new int[]{(int) Math.rint(blastDirection.x * 4096),
                    (int) Math.rint(blastDirection.y * 4096), (int) Math.rint(blastDirection.z * 4096)});
        // A running deadline is saved as ticks left, at least 1, so it stays relative to game
        // time.
        long remaining = level != null && healAfterTick > 0
                ? Math.max(1, healAfterTick - level.getGameTime()) : healRemaining;
        if (remaining > 0) tag.putLong("HealRemaining", remaining);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        // Missing keys read as zero, and heat is clamped to 0..3.
        heat = Math.max(0, Math.min(3, tag.getInt("Heat")));
        heatX = heatCoordinate(tag, "HeatX"); heatY = heatCoordinate(tag, "HeatY"); heatZ = heatCoordinate(tag, "HeatZ");
        // Caps healing at 1,800,000 ticks and resumes it relative to the current game time;
        // without a level the deadline stays 0.
        healRemaining = Math.max(0, Math.min(1_800_000, tag.getLong("HealRemaining")));
        healAfterTick = level == null ? 0 : level.getGameTime() + healRemaining;
        int[] blast = tag.getIntArray("BlastDirection");
        // Rejects arrays of the wrong length or any component beyond ±4096, which is ±1.0; the
        // long cast keeps Math.abs correct for Integer.MIN_VALUE. Vectors longer than about 1.005
        // (squared length over 1.01) are then reset to zero.
        blastDirection = blast.length != 3 || Math.abs((long) blast[0]) > 4096
                || Math.abs((long) blast[1]) > 4096 || Math.abs((long) blast[2]) > 4096
                ? net.minecraft.world.phys.Vec3.ZERO
                : new net.minecraft.world.phys.Vec3(blast[0] / 4096.0, blast[1] / 4096.0, blast[2] / 4096.0);
        if (blastDirection.lengthSqr() > 1.01) blastDirection = net.minecraft.world.phys.Vec3.ZERO;
        BlockState source = NbtUtils.readBlockState(lookup.lookupOrThrow(net.minecraft.core.registries.Registries.BLOCK),
                tag.getCompound("Original"));
        // Absent arrays read as empty, so an empty Volume buffer means a pane and an empty
        // CrossFracture decodes as pristine.
        SnapshotKey key = new SnapshotKey(source,
                ByteBuffer.wrap(tag.getByteArray("Fracture")),
                ByteBuffer.wrap(tag.getByteArray("CrossFracture")),
                ByteBuffer.wrap(tag.getByteArray("Volume")), heat, heatX, heatY, heatZ);
        // A tag identical to the one last loaded is skipped.
        if (key.equals(loadedKey)) return;
        loadedKey = key;
        long token = ++loadToken;
        // Keeps the impact id from the tag, or takes a new one when the tag holds zero.
        long id = tag.getLong("ImpactId") != 0 ? tag.getLong("ImpactId") : ImpactMetrics.nextId();
        boolean client = level != null && level.isClientSide || level == null && clientThread.getAsBoolean();
        // Decodes bytes into a Visual, recomputing the axis from the saved state, then prepares
        // geometry, timed as a decode stamp.
        java.util.function.Supplier<Prepared> decode = () -> {
            ImpactMetrics.Stamp stamp = ImpactMetrics.begin(id, client ? "client" : "server", "decode");
            try {
                GlassState a = GlassState.decode(key.glass().array());
                GlassState b = key.cross().hasRemaining() ? GlassState.decode(key.cross().array()) : GlassState.pristine();
                GlassVolume v = key.volume().hasRemaining() ? GlassVolume.decode(key.volume().array()) : null;
                boolean axis = source.hasProperty(IronBarsBlock.EAST) && (source.getValue(IronBarsBlock.EAST) || source.getValue(IronBarsBlock.WEST));
                return prepare(new Visual(source, a, axis, b, v, key.heat(), key.heatX(), key.heatY(), key.heatZ()));
            } finally {
                ImpactMetrics.end(stamp);
            }
        };
        // Captures the old visual, the material and the packet flag now, because the commit runs
        // later on another call stack.
        if (client) {
            net.minecraft.world.level.Level expectedLevel = level;
            Visual old = visual();
            double previous = remainingMaterial();
            boolean emitShards = livePacketLoad;
            snapshotWork.replace(() -> token == loadToken && !isRemoved(),
                    () -> DECODED.get(key, decode).thenCompose(prepared ->
                            clientPrepare.apply(prepared.visual(), id).thenApply(ignored -> prepared)),
                    clientDispatch::accept,
                    (prepared, error) -> {
                        // A newer load owns loadedKey, so a stale result leaves it untouched.
                        if (token != loadToken) return;
                        if (error != null) {
                            // Cleared so that the same tag can be decoded again.
                            loadedKey = null;
                            org.slf4j.LoggerFactory.getLogger(GlassData.class).error("Glass snapshot decode failed", error);
                            return;
                        }
                        // If the entity was replaced, removed or moved to another level, the
                        // result is dropped and the key cleared.
                        if (isRemoved() || level == null || !level.isClientSide
                                || expectedLevel != null && level != expectedLevel
                                || level.getBlockEntity(worldPosition) != this) {
                            loadedKey = null;
                            return;
                        }
                        ImpactMetrics.Stamp stamp = ImpactMetrics.begin(id, "client", "apply");
                        try {
                            impactId = id;
                            // Client installs refresh the rendering only; they skip changed, so
                            // nothing is saved or removed.
                            install(prepared);
                            requestModelDataUpdate();
                            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
                            // Shards appear only for live network loads that reduced material.
                            if (emitShards && prepared.material() < previous) clientChange.accept(this, old);
                        } finally {
                            ImpactMetrics.end(stamp);
                        }
                    });
            GeometryRetry.submit(this, snapshotWork);
        } else { impactId = id; install(SERVER_DECODED.get(key, decode).join()); }
    }

    /**
     * Ignores empty tags. The packet flag is restored rather than cleared, so nested loads keep
     * the outer value.
     */
    @Override public void onDataPacket(net.minecraft.network.Connection connection,
                                       ClientboundBlockEntityDataPacket packet,
                                       HolderLookup.Provider lookup) {
        if (!packet.getTag().isEmpty()) {
            ImpactMetrics.Stamp stamp = ImpactMetrics.begin(packet.getTag().getLong("ImpactId"), "client", "capture");
            boolean previous = livePacketLoad;
            livePacketLoad = true;
            try { loadWithComponents(packet.getTag(), lookup); }
            finally { livePacketLoad = previous; ImpactMetrics.end(stamp); }
        }
    }
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) { return saveWithoutMetadata(lookup); }
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // On the server, once GlassDeltaBatch accepts the tag, this returns null and no vanilla
        // packet is sent; otherwise a standard packet is built.
        return level instanceof ServerLevel && GlassDeltaBatch.enqueue(this, getUpdateTag(level.registryAccess())) ? null : ClientboundBlockEntityDataPacket.create(this);
    }
    /**
     * Needs a level for the registry lookup; shares onDataPacket's handling of the packet flag.
     */
    public void applyDelta(CompoundTag tag) {
        boolean previous = livePacketLoad;
        livePacketLoad = true;
        try { loadWithComponents(tag, level.registryAccess()); }
        finally { livePacketLoad = previous; }
    }
    @Override public ModelData getModelData() { return model; }

    /**
     * A missing or non-finite value gives 0.5; anything else is clamped, so 1.7 becomes 1.
     */
    private static double heatCoordinate(CompoundTag tag, String key) {
        double value = tag.contains(key) ? tag.getDouble(key) : 0.5;
        return Double.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0.5;
    }
}
