/*
 * Keeps the fracture state of one glass block: either up to two thin panes (one along X, one
 * crossing it) or a solid cube volume, plus heat, blast direction and healing timers. The static
 * prepare step turns an immutable Visual snapshot into collision, remaining material and encoded
 * bytes; install copies a Prepared result into the fields and bumps revision, and changed then
 * marks the entity dirty, breaks the block when no material is left and pushes light and model
 * updates. Saved tags are decoded through the shared DECODED cache: the server installs the result
 * at once, while the client installs it later through the clientPrepare and clientDispatch hooks,
 * guarded by loadToken. updateOriginal works the same way off-thread and drops any result whose
 * revision or position no longer matches.
 */
package dev.pridetec.forge;

import dev.pridetec.core.CollisionGrid;
import dev.pridetec.core.GameplayConfig;
import dev.pridetec.core.GeometryWork;
import dev.pridetec.core.GlassState;
import dev.pridetec.core.GlassVolume;
import dev.pridetec.core.ImpactMetrics;
import dev.pridetec.core.Polygons;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.TickTask;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;

import org.slf4j.LoggerFactory;

public final class GlassData extends BlockEntity {
    /**
     * Client-side hooks with inert defaults. clientChange receives this entity and the visual from
     * before a live load that lowered material. clientDispatch runs commits and by default runs
     * them inline. clientThread is asked only when there is no level. clientPrepare's future must
     * finish before a client result is installed.
     */
    public static BiConsumer<GlassData, Visual> clientChange = (data, old) -> {};
    public static Consumer<Runnable> clientDispatch = Runnable::run;
    public static BooleanSupplier clientThread = () -> false;
    public static BiFunction<Visual, Long, CompletableFuture<?>> clientPrepare =
            (view, id) -> CompletableFuture.completedFuture(null);
    /**
     * Incremented by every install and every updateOriginal; a pending updateOriginal commit whose
     * captured revision differs is discarded.
     */
    private long revision;
    /**
     * Incremented for each tag whose key differs from the last one, so only the newest
     * asynchronous client decode may install.
     */
    private long loadToken;
    private long impactId;
    /**
     * True only while onDataPacket or applyDelta runs a load, so shard effects fire for live
     * updates and not for ordinary chunk loads.
     */
    private boolean livePacketLoad;
    private int heat;
    private double heatX = 0.5, heatY = 0.5, heatZ = 0.5;
    /**
     * healAfterTick is an absolute m_46467_() value, with 0 meaning not scheduled; healRemaining
     * is the tick count kept while paused and written to the tag.
     */
    private long healAfterTick, healRemaining;
    private Vec3 blastDirection = Vec3.f_82478_;
    /**
     * Bytes from the last installed Prepared, reused when saving so nothing is re-encoded.
     * encodedVolume stays null for panes, which is how saving tells a pane from a cube.
     */
    private byte[] encodedGlass = GlassState.pristine().encode(), encodedCross = encodedGlass, encodedVolume;
    /**
     * Material left: for a pristine pane the summed plane widths, otherwise the value from
     * material(). changed() breaks the block once this falls to 1e-10 or below.
     */
    private double remaining = 1;
    /**
     * Key of the last loaded tag; a load with an equal key returns early, and any local change
     * clears it.
     */
    private SnapshotKey loadedKey;
    // Shared cache of decoded snapshot geometry, keyed by the saved data
    private static final GeometryWork<SnapshotKey, Prepared> DECODED = new GeometryWork<>(32, GeometryWork.WORKER);
    public static final ModelProperty<Visual> MODEL = new ModelProperty<>();
    private ModelData model = ModelData.EMPTY;
    private BlockState original = Blocks.f_50185_.m_49966_();
    private GlassState glass = GlassState.pristine(), crossGlass = GlassState.pristine();
    private GlassVolume volume;
    private VoxelShape collision = Shapes.m_83040_(), ray = Shapes.m_83040_();
    private RenderBounds renderBounds;
    /**
     * Tells which of glass and crossGlass belongs to the along-X plane; glass(boolean) uses it to
     * map a plane to a field.
     */
    private boolean alongX = true;

    public Vec3 blastDirection() { return blastDirection; }
    public int heat() { return heat; }
    public long healAfterTick() { return healAfterTick; }
    public long healRemaining() { return healRemaining; }
    /**
     * Marks the entity dirty so the new deadline is saved.
     */
    public void healAfterTick(long value) { healAfterTick = value; m_6596_(); }

    public void damageMetadata(boolean heated, GameplayConfig config) { damageMetadata(heated, config, Vec3.f_82478_); }
    /**
     * With healing on, the countdown is delay plus one interval, e.g. delay 200 and interval 20
     * give 220 ticks, due at the current m_46467_() plus 220. Without a level only healRemaining
     * is set; loading turns it back into a deadline.
     */
    public void damageMetadata(boolean heated, GameplayConfig config, Vec3 direction) {
        blastDirection = direction;
        healRemaining = config.healing() ? (long) config.healDelayTicks() + config.healIntervalTicks() : 0;
        healAfterTick = f_58857_ != null && config.healing() ? f_58857_.m_46467_() + healRemaining : 0;
    }
    public void pauseHealing() {
        // Turns the absolute deadline into ticks left, at least 1 so an overdue heal stays
        // pending: due at 1000 with time 990 gives 10, with time 1005 gives 1. When already paused
        // (healAfterTick 0) the stored count is kept.
        healRemaining = f_58857_ != null && healAfterTick > 0 ? Math.max(1, healAfterTick - f_58857_.m_46467_()) : healRemaining;
        healAfterTick = 0; m_6596_();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        HealingScheduler.loaded(this);
        if (f_58857_ instanceof ServerLevel server) PaneImpacts.recoverPreview(server, this);
    }

    @Override
    public void m_7651_() {
        HealingScheduler.removed(this);
        super.m_7651_();
    }

    public long revision() { return revision; }
    public long impactId() { return impactId; }
    public Visual visual() { return new Visual(original, glass, alongX, crossGlass, volume, heat, heatX, heatY, heatZ); }

    @Override
    public AABB getRenderBoundingBox() {
        AABB bounds = super.getRenderBoundingBox();
        if (!Double.isFinite(bounds.f_82288_) || !Double.isFinite(bounds.f_82289_)
                || !Double.isFinite(bounds.f_82290_) || !Double.isFinite(bounds.f_82291_)
                || !Double.isFinite(bounds.f_82292_) || !Double.isFinite(bounds.f_82293_)) return bounds;
        if (renderBounds == null || !renderBounds.matches(bounds)) renderBounds = new RenderBounds(this, bounds);
        return renderBounds;
    }

    /**
     * A DamagedGlass block starts as a pristine cube with full-block collision. Any other block
     * copies its shared properties into original and gets one full-height slab from 0.4375 to
     * 0.5625 per plane. Each plane adds its width to remaining: a plane running edge to edge adds
     * 1, an unconnected one adds 0.5625 - 0.4375 = 0.125.
     */
    public GlassData(BlockPos pos, BlockState state) {
        super(PrideTec.DATA.get(), pos, state);
        if (state.m_60734_() instanceof DamagedGlass) {
            original = Blocks.f_50058_.m_49966_();
            volume = GlassVolume.pristine();
            encodedVolume = volume.encode();
            collision = Shapes.m_83144_();
        } else {
            for (Property<?> property : original.m_61147_())
                if (state.m_61138_(property)) original = copyInitial(original, state, property);
            alongX = original.m_61143_(IronBarsBlock.f_52310_) || original.m_61143_(IronBarsBlock.f_52312_);
            remaining = 0;
            var shape = new GlassCollisionShape();
            for (int i = 0; i < 2; i++) {
                boolean along = i == 0;
                if (!hasPlane(along)) continue;
                remaining += maxU(along) - minU(along);
                if (along) shape.fill(minU(along), 0, 0.4375, maxU(along), 1, 0.5625);
                else shape.fill(0.4375, 0, minU(along), 0.5625, 1, maxU(along));
            }
            collision = shape;
        }
        // The ray shape reads this entity, so it is rebuilt whenever the geometry changes.
        ray = new PaneRayShape(this);
    }

    /**
     * Binds the wildcard property type to T so the value read from source can be set on target.
     */
    private static <T extends Comparable<T>> BlockState copyInitial(BlockState target, BlockState source, Property<T> property) {
        return target.m_61124_(property, source.m_61143_(property));
    }

    public BlockState original() { return original; }
    public GlassState glass() { return glass; }
    public boolean alongX() { return alongX; }
    public boolean cube() { return volume != null; }
    public GlassVolume volume() { return volume; }
    public GlassState glass(boolean along) { return along == alongX ? glass : crossGlass; }

    /**
     * Cubes have no planes. The along plane exists when either of its own connections is set or
     * when neither cross connection is set, so an unconnected pane still has one plane; the cross
     * plane exists only when one of its connections is set.
     */
    public boolean hasPlane(boolean along) {
        return !cube() && (along
                ? (original.m_61143_(IronBarsBlock.f_52310_) || original.m_61143_(IronBarsBlock.f_52312_)
                || (!original.m_61143_(IronBarsBlock.f_52309_) && !original.m_61143_(IronBarsBlock.f_52311_)))
                : original.m_61143_(IronBarsBlock.f_52309_) || original.m_61143_(IronBarsBlock.f_52311_));
    }

    /**
     * A connected low side stretches the plane to the block edge at 0; otherwise it starts at the
     * centre strip, 0.4375. maxU works the same way with 1 and 0.5625.
     */
    public double minU(boolean along) {
        return original.m_61143_(along ? IronBarsBlock.f_52312_ : IronBarsBlock.f_52309_) ? 0 : 0.4375;
    }

    public double maxU(boolean along) {
        return original.m_61143_(along ? IronBarsBlock.f_52310_ : IronBarsBlock.f_52311_) ? 1 : 0.5625;
    }

    /**
     * Maps the point into plane coordinates, u along the plane and n across it, then tests the
     * plane's extent, the 1/8-thick centre strip and the glass itself. For x=0.2, z=0.5 with an
     * along plane reaching 0: u=0.2 and n=0.5 are inside, so the answer is glass(true).solid(0.2,
     * y).
     */
    public boolean solid(double x, double y, double z) {
        if (cube()) return volume.solid(new GlassVolume.Vec3(x, y, z));
        for (int plane = 0; plane < 2; plane++) {
            boolean axis = plane == 0;
            double u = axis ? x : z, n = axis ? z : x;
            if (hasPlane(axis) && u >= minU(axis) && u <= maxU(axis) && n >= 0.4375 && n <= 0.5625
                    && glass(axis).solid(u, y)) return true;
        }
        return false;
    }

    public double remainingMaterial() { return remaining; }

    /**
     * Same plane rule as hasPlane, but for any state, so static code can use it on a Visual.
     */
    private static boolean plane(BlockState state, boolean along) {
        return along
                ? state.m_61143_(IronBarsBlock.f_52310_) || state.m_61143_(IronBarsBlock.f_52312_)
                || (!state.m_61143_(IronBarsBlock.f_52309_) && !state.m_61143_(IronBarsBlock.f_52311_))
                : state.m_61143_(IronBarsBlock.f_52309_) || state.m_61143_(IronBarsBlock.f_52311_);
    }

    /**
     * Cubes report their remaining volume. Panes sum the area of every fragment not marked
     * removed, clipped to the plane's rectangle [lo, hi] by [0, 1], so pieces outside a plane's
     * connected span add nothing.
     */
    static double material(Visual view) {
        if (view.volume() != null) return view.volume().remainingVolume();
        double area = 0;
        for (int p = 0; p < 2; p++) {
            boolean along = p == 0;
            if (!plane(view.original(), along)) continue;
            double lo = view.original().m_61143_(along ? IronBarsBlock.f_52312_
                    : IronBarsBlock.f_52309_) ? 0 : 0.4375;
            double hi = view.original().m_61143_(along ? IronBarsBlock.f_52310_
                    : IronBarsBlock.f_52311_) ? 1 : 0.5625;
            var bounds = List.of(
                    new Polygons.P(lo, 0), new Polygons.P(hi, 0),
                    new Polygons.P(hi, 1), new Polygons.P(lo, 1));
            var state = along == view.alongX() ? view.glass() : view.crossGlass();
            for (int i = 0; i < state.fragments().size(); i++)
                if (!state.removed(i)) area += Polygons.area(Polygons.intersect(
                        state.fragments().get(i), bounds));
        }
        return area;
    }

    /**
     * Runs off the main thread as well, so it reads only the snapshot. Cube collision is the
     * volume's boxes; pane collision is each CollisionGrid box clipped to the plane's u range and
     * extruded through the centre strip. Panes pass their shape through m_83296_() first, cubes
     * keep it as built. The bytes are encoded here so install and saving see the same data.
     */
    public static Prepared prepare(Visual view) {
        var shape = new GlassCollisionShape();
        if (view.volume() != null) {
            for (var box : view.volume().collisionBoxes()) {
                shape.fill(box.min().x(), box.min().y(), box.min().z(),
                        box.max().x(), box.max().y(), box.max().z());
            }
        } else for (int p = 0; p < 2; p++) {
            boolean along = p == 0;
            if (!plane(view.original(), along)) continue;
            double min = view.original().m_61143_(along ? IronBarsBlock.f_52312_
                    : IronBarsBlock.f_52309_) ? 0 : 0.4375;
            double max = view.original().m_61143_(along ? IronBarsBlock.f_52310_
                    : IronBarsBlock.f_52311_) ? 1 : 0.5625;
            for (var box : CollisionGrid.boxes(along == view.alongX()
                    ? view.glass() : view.crossGlass())) {
                // Clipping example: box 0.3..0.7 on a plane spanning 0.4375..1 gives 0.4375..0.7;
                // a box ending at 0.4 gives hi <= lo and is skipped.
                double lo = Math.max(min, box.minX()), hi = Math.min(max, box.maxX());
                if (hi <= lo) continue;
                if (along) shape.fill(lo, box.minY(), 0.4375, hi, box.maxY(), 0.5625);
                else shape.fill(0.4375, box.minY(), lo, 0.5625, box.maxY(), hi);
            }
        }
        return new Prepared(view, view.volume() == null ? shape.m_83296_() : shape, material(view),
                view.glass().encode(), view.crossGlass().encode(),
                view.volume() == null ? null : view.volume().encode());
    }

    /** Installs a previewed visual at once; the collision stays until the refined result lands. */
    public void preview(Visual view, long id) {
        // Keeps the current collision instead of computing a new one, so only the visual, material
        // and bytes change.
        apply(new Prepared(view, collision, material(view), view.glass().encode(), view.crossGlass().encode(),
                view.volume() == null ? null : view.volume().encode()), id);
    }

    public void apply(Prepared prepared) { apply(prepared, 0); }

    /**
     * The id is set before install so changed() and later saves carry it.
     */
    public void apply(Prepared prepared, long id) {
        impactId = id;
        install(prepared);
        changed();
    }

    /**
     * Does not mark the entity dirty by itself; callers follow it with changed() or with their own
     * model and block updates.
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
        model = net.minecraftforge.client.model.data.ModelData.builder()
                .with(MODEL, v).build();
        revision++;
        // Pick up pane connections that changed in the world since the snapshot
        if (volume == null && f_58857_ != null && f_58857_.m_7702_(f_58858_) == this) {
            BlockState live = f_58857_.m_8055_(f_58858_), current = original;
            for (BooleanProperty property : new BooleanProperty[]{IronBarsBlock.f_52309_,
                    IronBarsBlock.f_52311_, IronBarsBlock.f_52312_, IronBarsBlock.f_52310_})
                if (live.m_61138_(property)) current = current.m_61124_(property,
                        live.m_61143_(property));
            if (current != original) updateOriginal(current);
        }
    }

    /**
     * Reuses the current impact id or allocates one and opens a capture span. Geometry is
     * recomputed off-thread, while a conservative full-height collision for the new connections is
     * installed at once. The result is committed on the client through clientDispatch or on the
     * server as a TickTask.
     */
    public void updateOriginal(BlockState value) {
        if (value == original) return;
        long current = ImpactMetrics.currentId();
        long id = current != 0 ? current : ImpactMetrics.nextId();
        // With no level, the clientThread hook decides the side.
        boolean client = f_58857_ != null ? f_58857_.f_46443_ : clientThread.getAsBoolean();
        String side = client ? "client" : "server";
        var capture = current == 0 ? ImpactMetrics.begin(id, side, "capture") : null;
        try {
            boolean was = alongX;
            original = value;
            // False when the state lacks the along property at all, unlike the constructor's
            // check.
            alongX = value.m_61138_(IronBarsBlock.f_52310_)
                    && (value.m_61143_(IronBarsBlock.f_52310_) || value.m_61143_(IronBarsBlock.f_52312_));
            // When the axis flips, glass and crossGlass (and their bytes) are swapped so each
            // state stays with the same physical plane.
            if (was != alongX) {
                var temporary = glass;
                glass = crossGlass;
                crossGlass = temporary;
                var encoded = encodedGlass;
                encodedGlass = encodedCross;
                encodedCross = encoded;
            }
            var conservative = new GlassCollisionShape();
            for (int i = 0; i < 2; i++) {
                boolean x = i == 0;
                if (!hasPlane(x)) continue;
                if (x) conservative.fill(minU(x), 0, 0.4375, maxU(x), 1, 0.5625);
                else conservative.fill(0.4375, 0, minU(x), 0.5625, 1, maxU(x));
            }
            collision = conservative;
            // Cleared so a later load of the same tag is decoded again instead of being skipped.
            loadedKey = null;
            // Any install or newer updateOriginal raises revision past this value, which makes
            // this commit drop its result.
            long expectedRevision = ++revision;
            var snapshot = visual();
            var expectedLevel = f_58857_;
            var expectedBlock = m_58900_().m_60734_();
            // Marks dirty now so the new original and swapped bytes are saved even before the
            // refined result lands.
            m_6596_();
            var future = CompletableFuture.supplyAsync(() -> {
                var work = ImpactMetrics.begin(id, side, "compute");
                try { return prepare(snapshot); } finally { ImpactMetrics.end(work); }
            }, GeometryWork.WORKER);
            // The client also waits for clientPrepare before committing.
            if (client) future = future.thenCompose(prepared ->
                    clientPrepare.apply(prepared.visual(), id).thenApply(ignored -> prepared));
            future.whenComplete((prepared, error) -> {
                Runnable commit = () -> {
                    // Drop the result if anything changed since the snapshot was taken
                    if (revision != expectedRevision || m_58901_()
                            || f_58857_ == null || f_58857_ != expectedLevel
                            || !f_58857_.m_46805_(f_58858_)
                            || f_58857_.m_7702_(f_58858_) != this
                            || m_58900_().m_60734_() != expectedBlock
                            || original != value) return;
                    // Checked after the staleness test, so a failure for an outdated request is
                    // dropped without logging.
                    if (error != null) {
                        LoggerFactory.getLogger(GlassData.class)
                                .error("Glass connection geometry failed", error);
                        return;
                    }
                    var apply = ImpactMetrics.begin(id, side, "apply");
                    try {
                        impactId = id;
                        install(prepared);
                        changed();
                    } finally { ImpactMetrics.end(apply); }
                };
                // On the server the commit is queued with the value of m_129921_(); if m_7654_()
                // is null it is never scheduled.
                if (client) clientDispatch.accept(commit);
                else if (expectedLevel != null && expectedLevel.m_7654_() != null) {
                    expectedLevel.m_7654_().m_6937_(new TickTask(
                            expectedLevel.m_7654_().m_129921_(), commit));
                }
            });
        } finally { ImpactMetrics.end(capture); }
    }

    /**
     * rebuild recomputes alongX and installs synchronously before changed() runs.
     */
    public void initializeCube(BlockState original, GlassVolume volume) {
        this.original = original;
        this.volume = volume;
        rebuild();
        changed();
    }

    /**
     * The same instance is ignored; any other instance, even with equal content, triggers a
     * rebuild.
     */
    public void fracture(GlassVolume value) {
        if (value == volume) return;
        volume = value;
        rebuild();
        changed();
    }

    /**
     * No identity check here, so every call rebuilds.
     */
    public void fracture(boolean along, GlassState value) {
        if (along == alongX) glass = value;
        else crossGlass = value;
        rebuild();
        changed();
    }

    /**
     * Picks the coordinate along the primary plane.
     */
    public double u(double x, double z) { return alongX ? x : z; }
    public VoxelShape collision() { return collision; }
    public VoxelShape ray() { return ray; }

    public void initialize(BlockState original, GlassState glass) {
        this.original = original;
        this.glass = glass;
        rebuild();
        changed();
    }

    public void fracture(GlassState value) {
        if (value == glass) return;
        glass = value;
        rebuild();
        changed();
    }

    /**
     * After marking dirty, a level is needed for anything else. The shatter branch returns early,
     * skipping the light, model and block updates below.
     */
    private void changed() {
        m_6596_();
        // A local change makes the last loaded tag stale, so loading that tag again decodes it.
        loadedKey = null;
        if (f_58857_ == null) return;
        // Fully shattered: break the block on the server
        if (!f_58857_.f_46443_ && remaining <= 1.0E-10) {
            f_58857_.m_46796_(2001, f_58858_, Block.m_49956_(original));
            f_58857_.m_7731_(f_58858_, original.m_60819_().m_76188_(), 3);
            return;
        }
        // Cube light is recomputed only on the server and written only when the state differs.
        if (cube() && !f_58857_.f_46443_) {
            // Tolerance: 0.9999995 counts as closed; once open, light is 0 and the SKYLIGHT
            // property is true.
            boolean open = volume.remainingVolume() < 0.999999;
            BlockState state = m_58900_()
                    .m_61124_(DamagedGlass.LIGHT_BLOCK, open
                            ? 0 : original.m_60739_(f_58857_, f_58858_))
                    .m_61124_(DamagedGlass.SKYLIGHT, open
                            || original.m_60631_(f_58857_, f_58858_));
            if (state != m_58900_()) f_58857_.m_7731_(f_58858_, state, 3);
        }
        requestModelDataUpdate();
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    /**
     * Synchronous: prepare runs on the calling thread, unlike updateOriginal.
     */
    private void rebuild() {
        alongX = original.m_61138_(IronBarsBlock.f_52310_)
                && (original.m_61143_(IronBarsBlock.f_52310_) || original.m_61143_(IronBarsBlock.f_52312_));
        install(prepare(visual()));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Original", NbtUtils.m_129202_(original));
        tag.m_128356_("ImpactId", impactId);
        tag.m_128382_("Fracture", encodedGlass);
        tag.m_128382_("CrossFracture", encodedCross);
        if (encodedVolume != null) tag.m_128382_("Volume", encodedVolume);
        if (heat > 0) {
            tag.m_128405_("Heat", heat);
            tag.m_128347_("HeatX", heatX);
            tag.m_128347_("HeatY", heatY);
            tag.m_128347_("HeatZ", heatZ);
        }
        // Direction is stored as fixed point in 1/4096 units
        if (blastDirection.m_82556_() > 0) tag.m_128385_("BlastDirection",
                new int[]{(int) Math.rint(blastDirection.f_82479_ * 4096.0),
                        (int) Math.rint(blastDirection.f_82480_ * 4096.0),
                        (int) Math.rint(blastDirection.f_82481_ * 4096.0)});
        // Same countdown as pauseHealing, computed without changing fields; nothing is written
        // when it is 0.
        long remaining = f_58857_ != null && healAfterTick > 0 ? Math.max(1,
                healAfterTick - f_58857_.m_46467_()) : healRemaining;
        if (remaining > 0) tag.m_128356_("HealRemaining", remaining);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        heat = Math.max(0, Math.min(3, tag.m_128451_("Heat")));
        heatX = heatCoordinate(tag, "HeatX");
        heatY = heatCoordinate(tag, "HeatY");
        heatZ = heatCoordinate(tag, "HeatZ");
        healRemaining = Math.max(0, Math.min(1_800_000, tag.m_128454_("HealRemaining")));
        healAfterTick = f_58857_ == null ? 0 : f_58857_.m_46467_() + healRemaining;
        int[] blast = tag.m_128465_("BlastDirection");
        blastDirection = blast.length == 3 && Math.abs((long) blast[0]) <= 4096L
                && Math.abs((long) blast[1]) <= 4096L
                && Math.abs((long) blast[2]) <= 4096L
                ? new Vec3(blast[0] / 4096.0,
                blast[1] / 4096.0,
                blast[2] / 4096.0) : Vec3.f_82478_;
        if (blastDirection.m_82556_() > 1.01) blastDirection = Vec3.f_82478_;
        BlockState source = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(),
                tag.m_128469_("Original"));
        // ByteBuffer equality compares contents, so an identical tag gives an equal key. An empty
        // CrossFracture means a pristine cross plane and an empty Volume means a pane.
        var key = new SnapshotKey(source, ByteBuffer.wrap(tag.m_128463_("Fracture")),
                ByteBuffer.wrap(tag.m_128463_("CrossFracture")),
                ByteBuffer.wrap(tag.m_128463_("Volume")), heat, heatX, heatY, heatZ);
        if (key.equals(loadedKey)) return;
        loadedKey = key;
        long token = ++loadToken;
        // An ImpactId of 0 in the tag gets a fresh id.
        long id = tag.m_128454_("ImpactId") != 0 ? tag.m_128454_("ImpactId")
                : ImpactMetrics.nextId();
        // Identical tags share one decode through the cache. The axis below uses the same rule as
        // rebuild.
        var future = DECODED.get(key, () -> {
            var stamp = ImpactMetrics.begin(id, "client", "decode");
            try {
                GlassState a = GlassState.decode(key.glass().array());
                GlassState b = key.cross().hasRemaining()
                        ? GlassState.decode(key.cross().array()) : GlassState.pristine();
                GlassVolume v = key.volume().hasRemaining()
                        ? GlassVolume.decode(key.volume().array()) : null;
                boolean axis = source.m_61138_(IronBarsBlock.f_52310_)
                        && (source.m_61143_(IronBarsBlock.f_52310_)
                        || source.m_61143_(IronBarsBlock.f_52312_));
                return prepare(new Visual(source, a, axis, b, v, key.heat(), key.heatX(),
                        key.heatY(), key.heatZ()));
            } finally { ImpactMetrics.end(stamp); }
        });
        // Client path: a client level, or no level while clientThread reports true.
        if (f_58857_ != null && f_58857_.f_46443_ || f_58857_ == null && clientThread.getAsBoolean()) {
            var expectedLevel = f_58857_;
            // The old visual, material and live flag are captured now, because livePacketLoad is
            // restored before the callback may run.
            var old = visual();
            double previous = remainingMaterial();
            boolean emitShards = livePacketLoad;
            future.thenCompose(prepared -> clientPrepare.apply(prepared.visual(), id)
                            .thenApply(ignored -> prepared))
                    .whenComplete((prepared, error) -> clientDispatch.accept(() -> {
                        // A newer load superseded this one
                        if (token != loadToken) return;
                        if (error != null) {
                            loadedKey = null;
                            LoggerFactory.getLogger(GlassData.class)
                                    .error("Glass snapshot decode failed", error);
                            return;
                        }
                        // Installs only if still on a client level, the same level as at load time
                        // (or none then), and still registered at this position; otherwise the key
                        // is cleared so the same tag loads again.
                        if (!m_58901_() && f_58857_ != null && f_58857_.f_46443_
                                && (expectedLevel == null || f_58857_ == expectedLevel)
                                && f_58857_.m_7702_(f_58858_) == this) {
                            var stamp = ImpactMetrics.begin(id, "client", "apply");
                            try {
                                impactId = id;
                                install(prepared);
                                requestModelDataUpdate();
                                f_58857_.m_7260_(f_58858_, m_58900_(),
                                        m_58900_(), 3);
                                // Shard effects fire only for live loads that lowered the
                                // material.
                                if (emitShards && prepared.material() < previous)
                                    clientChange.accept(this, old);
                            } finally { ImpactMetrics.end(stamp); }
                        } else loadedKey = null;
                    }));
        } else { impactId = id; install(future.join()); }
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        if (packet.m_131708_().m_128456_()) return;
        var stamp = ImpactMetrics.begin(packet.m_131708_().m_128454_("ImpactId"), "client", "capture");
        boolean previous = livePacketLoad;
        livePacketLoad = true;
        try { m_142466_(packet.m_131708_()); } finally {
            livePacketLoad = previous;
            ImpactMetrics.end(stamp);
        }
    }

    @Override public CompoundTag m_5995_() { return m_187482_(); }
    /**
     * On a server, a tag accepted by GlassDeltaBatch.enqueue replaces the vanilla packet, so null
     * is returned.
     */
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return f_58857_ instanceof ServerLevel && GlassDeltaBatch.enqueue(this, m_5995_()) ? null
            : ClientboundBlockEntityDataPacket.m_195640_(this);
    }
    /** Loads a delta-batch tag as a live update, so shard effects fire as for the vanilla packet. */
    public void applyDelta(CompoundTag tag) {
        boolean previous = livePacketLoad;
        livePacketLoad = true;
        try { m_142466_(tag); } finally { livePacketLoad = previous; }
    }
    @Override public ModelData getModelData() { return model; }

    /**
     * Missing or non-finite values give 0.5; others are clamped to 0..1, e.g. 1.7 becomes 1.
     */
    private static double heatCoordinate(CompoundTag tag, String key) {
        double value = tag.m_128441_(key) ? tag.m_128459_(key) : 0.5;
        return Double.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0.5;
    }

    @Override
    public Packet m_58483_() { return getUpdatePacket(); }

    /**
     * Key for the last load and for the DECODED cache.
     */
    private record SnapshotKey(BlockState original, ByteBuffer glass, ByteBuffer cross,
            ByteBuffer volume, int heat, double heatX, double heatY, double heatZ) {}
    /**
     * Everything install needs: the visual, its collision, its material and the bytes encoded from
     * it.
     */
    public record Prepared(Visual visual, VoxelShape collision, double material,
            byte[] glassBytes, byte[] crossBytes, byte[] volumeBytes) {}
    /**
     * Immutable snapshot of the displayed state; the five-argument form uses heat 0 with centred
     * heat coordinates.
     */
    public record Visual(BlockState original, GlassState glass, boolean alongX,
            GlassState crossGlass, GlassVolume volume, int heat, double heatX, double heatY,
            double heatZ) {
        public Visual(BlockState original, GlassState glass, boolean alongX,
                GlassState crossGlass, GlassVolume volume) {
            this(original, glass, alongX, crossGlass, volume, 0, 0.5, 0.5, 0.5);
        }
        public Visual withHeat(int heat, double x, double y, double z) {
            return new Visual(original, glass, alongX, crossGlass, volume, heat, x, y, z);
        }
    }
    /**
     * An AABB that also carries its owning entity.
     */
    public static final class RenderBounds extends AABB {
        public final GlassData owner;
        private RenderBounds(GlassData owner, AABB bounds) {
            super(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_, bounds.f_82291_, bounds.f_82292_, bounds.f_82293_);
            this.owner = owner;
        }
        private boolean matches(AABB b) {
            return same(f_82288_, b.f_82288_) && same(f_82289_, b.f_82289_) && same(f_82290_, b.f_82290_)
                    && same(f_82291_, b.f_82291_) && same(f_82292_, b.f_82292_) && same(f_82293_, b.f_82293_);
        }
        /**
         * Raw bit comparison also tells 0.0 from -0.0 and matches identical NaN bits, which ==
         * does not.
         */
        private static boolean same(double a, double b) {
            return Double.doubleToRawLongBits(a) == Double.doubleToRawLongBits(b);
        }
    }
}
