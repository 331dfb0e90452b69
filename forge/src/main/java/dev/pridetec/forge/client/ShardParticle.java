/*
 * Spawns and draws client-side glass splinters: each particle is a flat polygon cut from a block
 * face, textured with that block's sprite, flying off and tumbling until it fades. The static
 * methods `full` and `receive` spawn them, from a fixed triangle grid or from polygons carried by
 * an event. Both share a static live count tied to one level. The constructor raises that count
 * and removal lowers it. On each frame, rendering builds a rotation from age and spin, moves the
 * local vertex offsets into camera-relative space, and then emits a tinted wash, the textured face
 * and an outline strip on both sides.
 */
package dev.pridetec.forge.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridetec.core.Polygons;
import dev.pridetec.core.ShardBurstGeometry;
import dev.pridetec.core.ShardLimits;
import dev.pridetec.forge.ShardEvent;
import dev.pridetec.forge.ShatterBurst;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A short-lived, spinning glass splinter particle. */
public final class ShardParticle extends Particle {
    /** Number of shard particles created so far. */
    private static long created;

    /** Total shard particles allocated since class load. */
    public static long createdParticles() { return created; }

    public static final int LIVE_CAP = 512;
    /**
     * Shards counted as alive in `budgetLevel`; spawning stops once `ShardLimits.canSpawn` rejects
     * this against the configured maximum.
     */
    private static int live;
    /**
     * Level the live count belongs to; a spawn in any other level resets the count to zero.
     */
    private static ClientLevel budgetLevel;

    /** Resets the live-shard budget when the tracked level is unloaded. */
    public static void clear(ClientLevel unloaded) {
        // Compares by identity, so unloading a level other than the tracked one leaves the count
        // alone.
        if (budgetLevel == unloaded) { budgetLevel = null; live = 0; }
    }

    /**
     * Vertex offsets from the polygon centre, three floats per point, before rotation.
     */
    private final float[] points;
    private final float[] uv;
    private final float[] edges;
    /**
     * Per-frame scratch arrays matching `points` and `edges`, refilled by `transform` before any
     * vertex is written.
     */
    private final float[] transformedPoints;
    private final float[] transformedEdges;
    /**
     * Alpha multiplier for the wash, recomputed every frame.
     */
    private float renderGlint;
    private final float edgeU;
    private final float edgeV;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f vertex = new Vector3f();
    private final float spin;

    /** Polygon, facing axis and depth of one splinter. */
    private record ShardShape(List<Polygons.P> polygon, int axis, double depth) {}

    /** Writes a 2D polygon point into a 3D triple, placing it in the plane perpendicular to {@code axis}. */
    private static void point(float[] out, int at, Polygons.P p, int axis) {
        // The component along `axis` is never written and stays zero. With axis 0, p = (0.3, 0.7)
        // becomes (0, 0.7, 0.3), the same mapping the constructor uses to place the centre.
        out[at + (axis == 0 ? 2 : 0)] = (float) p.x();
        out[at + (axis == 1 ? 2 : 1)] = (float) p.y();
    }

    private ShardParticle(ClientLevel level, BlockPos pos, ShardShape shape, TextureAtlasSprite sprite,
                          Vec3 blast, long seed) {
        super(level, pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5);
        // Mixes the packed position and the shape's hash into the seed, so shapes from one burst
        // draw different random values.
        var random = new Random(seed ^ pos.m_121878_() ^ shape.hashCode());
        var loop = shape.polygon();
        int axis = shape.axis();
        var centre = Polygons.centre(loop);
        // Moves the particle from the block centre to the polygon centre, with `depth` along the
        // facing axis.
        m_107264_(pos.m_123341_() + (axis == 0 ? shape.depth() : centre.x()),
               pos.m_123342_() + (axis == 1 ? shape.depth() : centre.y()),
               pos.m_123343_() + (axis == 2 ? shape.depth() : axis == 0 ? centre.x() : centre.y()));
        // Copies the new position into the previous-position fields that rendering interpolates
        // from. Otherwise the first frame would slide from the block centre.
        this.f_107209_ = this.f_107212_; this.f_107210_ = this.f_107213_; this.f_107211_ = this.f_107214_;
        this.points = new float[loop.size() * 3];
        this.uv = new float[loop.size() * 2];
        for (int i = 0; i < loop.size(); i++) {
            var p = loop.get(i); point(this.points, i * 3, p.sub(centre), axis);
            // Polygon coordinates run over 0..1 of the face; times 16 they span the sprite. v uses
            // 1 − y so y = 1 lands at the sprite's top.
            this.uv[i * 2] = sprite.m_118367_(16.0 * (float) p.x());
            this.uv[i * 2 + 1] = sprite.m_118393_(16.0 * (float) (1.0 - p.y()));
        }
        var white = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_)
                .apply(new ResourceLocation("pridetec", "block/crack"));
        // Samples one point in the middle of that sprite, so the wash and outline get a single
        // texel coloured only by their vertex tint.
        this.edgeU = white.m_118367_(8.0);
        this.edgeV = white.m_118393_(8.0);
        // Four corners of three floats each per edge.
        this.edges = new float[loop.size() * 12];
        this.transformedPoints = new float[this.points.length];
        this.transformedEdges = new float[this.edges.length];
        // Thin quads straddling each polygon edge, used for the outline.
        for (int i = 0; i < loop.size(); i++) {
            var a = loop.get(i);
            var b = loop.get((i + 1) % loop.size());
            var direction = b.sub(a);
            // Consecutive points must differ: a zero length would make the offset NaN.
            double length = Math.sqrt(direction.x() * direction.x() + direction.y() * direction.y());
            // Unit normal of the edge times 0.0032, giving a strap 0.0064 wide. Edge (0,0)→(1,0)
            // yields offset (0, 0.0032) and corners (0,0.0032), (0,−0.0032), (1,−0.0032),
            // (1,0.0032).
            var outward = new Polygons.P(-direction.y() / length * 0.0032, direction.x() / length * 0.0032);
            Polygons.P[] strap = {a.add(outward), a.sub(outward), b.sub(outward), b.add(outward)};
            for (int j = 0; j < strap.length; j++) {
                point(this.edges, i * 12 + j * 3, strap[j].sub(centre), axis);
            }
        }
        // `nextInt(15)` adds a spread of 0 to 14 ticks.
        this.f_107225_ = ShardLimits.lifetime(GlassClientConfig.SHARD_LIFETIME.get(), random.nextInt(15));
        this.f_107226_ = .32f;
        this.f_107219_ = false;
        // Spin rate lies in [−0.3, 0.3).
        this.spin = (random.nextFloat() - .5f) * 0.6f;
        // Default drift: x within ±0.1, upward 0.08 to 0.18, z 0.04 to 0.18.
        this.f_107215_ = (random.nextFloat() - .5) * .2;
        this.f_107216_ = .08 + random.nextFloat() * .1;
        this.f_107217_ = .04 + random.nextFloat() * .14;
        // A nonzero impulse replaces the default drift: it is scaled by 0.9 to 1.1, with ±0.02
        // jitter on x and z and 0.04 extra lift. Blast (0.2, 0, 0) at scale 1 gives x = 0.2 ±
        // 0.02, y = 0.04.
        if (blast.m_82556_() > 0) {
            double scale = 0.9 + random.nextFloat() * 0.2;
            this.f_107215_ = blast.f_82479_ * scale + (random.nextFloat() - 0.5) * .04;
            this.f_107216_ = blast.f_82480_ * scale + .04;
            this.f_107217_ = blast.f_82481_ * scale + (random.nextFloat() - 0.5) * .04;
        }
        // Matched by the decrement in the removal override.
        live++;
    }

    /** Spawns a fixed grid of triangular shards for a burst. */
    public static void full(ShatterBurst b) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Restarts the count when the client has moved to another level.
        if (budgetLevel != mc.f_91073_) { budgetLevel = mc.f_91073_; live = 0; }
        BlockState state = Block.m_49803_(b.state());
        var sprite = mc.m_91289_().m_110910_(state).m_6160_();
        // Five shards per unit of the amount setting, capped at 10. A setting of 1.5 gives 7, and
        // then 3 when particles are decreased.
        int amount = particleCount(Math.min(10,
                (int) Math.floor(5.0 * GlassClientConfig.SHARD_AMOUNT.get())));
        for (int i = 0; i < amount && ShardLimits.canSpawn(live, GlassClientConfig.MAX_LIVE_SHARDS.get());
                i++) {
            // Three columns by row, rows 0.22 apart so the fourth still ends on the face; i = 4
            // gives u = 0.39, v = 0.34.
            double u = 0.12 + (i % 3) * 0.27, v = 0.12 + (i / 3) * 0.22;
            var shape = new ShardShape(List.of(
                    new Polygons.P(u, v), new Polygons.P(u + 0.18, v + 0.03), new Polygons.P(u + 0.08, v + 0.22)),
                    b.axis(), 0.5);
            // Every shard in the grid sits on the face's middle plane (depth 0.5) and uses the
            // burst direction as impulse.
            mc.f_91061_.m_107344_(new ShardParticle(mc.f_91073_, b.pos(), shape, sprite, b.direction(),
                    b.pos().m_121878_() ^ b.state()));
            ShardParticle.created++;
        }
    }

    /** Scales the requested shard count by the particle video setting. */
    private static int particleCount(int requested) {
        // Integer halving rounds down, and minimal particles spawn none.
        return switch (Minecraft.m_91087_().f_91066_.m_231929_().m_231551_()) {
            case ALL -> requested;
            case DECREASED -> requested / 2;
            case MINIMAL -> 0;
        };
    }

    @Override public void m_107274_() {
        // Lowers the count only while the checked flag is still false and the particle belongs to
        // the tracked level. The clamp keeps it from going below zero after a reset.
        if (!this.f_107220_ && this.f_107208_ == budgetLevel) live = Math.max(0, live - 1);
        super.m_107274_();
    }

    /** Spawns shards from the polygons carried by the event. */
    public static void receive(ShardEvent event) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (budgetLevel != mc.f_91073_) { budgetLevel = mc.f_91073_; live = 0; }
        int amount = particleCount(Math.min(10,
                (int) Math.floor(5.0 * GlassClientConfig.SHARD_AMOUNT.get())));
        var sprite = mc.m_91289_().m_110910_(Block.m_49803_(event.state()))
                .m_6160_();
        // Stops at the smaller of the scaled amount and the event's shape count, or earlier when
        // the live budget is spent.
        for (int i = 0; i < Math.min(amount, event.shapes().size())
                && ShardLimits.canSpawn(live, GlassClientConfig.MAX_LIVE_SHARDS.get()); i++) {
            ShardBurstGeometry.Shape shape = event.shapes().get(i);
            mc.f_91061_.m_107344_(new ShardParticle(mc.f_91073_, event.pos(),
                    new ShardShape(shape.polygon(), shape.axis(), shape.depth()),
                    sprite, event.impulse(), event.impactId()));
            ShardParticle.created++;
        }
    }

    @Override public ParticleRenderType m_7556_() { return ParticleRenderType.f_107429_; }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
        // Adding the partial tick makes spin and fade advance smoothly between ticks.
        float age = this.f_107224_ + partialTick;
        // Rotates about all three axes at rates of 1, 0.7 and 0.4 times the spin, so the splinter
        // tumbles rather than turns flat.
        rotation.rotationXYZ(age * spin, age * spin * .7f, age * spin * .4f);

        Vec3 cam = camera.m_90583_();
        // Interpolated centre relative to the camera, which the vertex buffer expects.
        float x = (float) (Mth.m_14139_(partialTick, this.f_107209_, this.f_107212_) - cam.f_82479_);
        float y = (float) (Mth.m_14139_(partialTick, this.f_107210_, this.f_107213_) - cam.f_82480_);
        float z = (float) (Mth.m_14139_(partialTick, this.f_107211_, this.f_107214_) - cam.f_82481_);
        int light = m_6355_(partialTick);
        // Fades over the last 8 ticks: lifetime 40 at age 36 gives 0.5, and past the lifetime, in
        // the last tick's frames, it stays 0.
        float alpha = Math.max(0f, Math.min(1f, (this.f_107225_ - age) / 8f));

        // Must run before the loops below, which read only the transformed arrays.
        transform(points, transformedPoints, x, y, z);
        transform(edges, transformedEdges, x, y, z);
        // Wash alpha swings between 0.22 and 0.42 as the splinter turns.
        this.renderGlint = 0.22f + 0.20f * Math.abs(Mth.m_14031_(age * spin));

        // Translucent tinted wash drawn on both sides, fanned from the first vertex.
        for (int i = 1; i + 1 < points.length / 3; i++) {
            for (int side = 0; side < 2; side++) {
                wash(buffer, 0, x, y, z, alpha, light, age);
                wash(buffer, side == 0 ? i : i + 1, x, y, z, alpha, light, age);
                wash(buffer, side == 0 ? i + 1 : i, x, y, z, alpha, light, age);
                wash(buffer, side == 0 ? i + 1 : i, x, y, z, alpha, light, age);
            }
        }
        // Textured face, drawn after the wash with the same fan and the same two windings.
        for (int i = 1; i + 1 < points.length / 3; i++) {
            for (int side = 0; side < 2; side++) {
                emit(buffer, 0, x, y, z, alpha, light);
                emit(buffer, side == 0 ? i : i + 1, x, y, z, alpha, light);
                emit(buffer, side == 0 ? i + 1 : i, x, y, z, alpha, light);
                emit(buffer, side == 0 ? i + 1 : i, x, y, z, alpha, light);
            }
        }
        // Edge outline quads, drawn on both sides.
        for (int edge = 0; edge < this.edges.length; edge += 12) {
            for (int side = 0; side < 2; side++) {
                for (int local = 0; local < 4; local++) {
                    // The second side walks the four corners in reverse so the strip shows from
                    // behind.
                    int index = edge + (side == 0 ? local : 3 - local) * 3;
                    buffer.m_5483_(transformedEdges[index], transformedEdges[index + 1], transformedEdges[index + 2])
                            .m_7421_(edgeU, edgeV)
                            .m_85950_(0.85f, 0.95f, 1f, alpha * 0.85f)
                            .m_85969_(light).m_5752_();
                }
            }
        }
    }

    /**
     * Rotates each local offset with the shared scratch vector and adds the interpolated centre.
     */
    private void transform(float[] source, float[] output, float x, float y, float z) {
        for (int i = 0; i < source.length; i += 3) {
            vertex.set(source[i], source[i + 1], source[i + 2]).rotate(rotation);
            output[i] = x + vertex.x;
            output[i + 1] = y + vertex.y;
            output[i + 2] = z + vertex.z;
        }
    }

    private void wash(VertexConsumer buffer, int index, float x, float y, float z,
                      float alpha, int light, float age) {
        int base = index * 3;
        // Tinted pale blue-grey, with the flat texel used by the outline.
        buffer.m_5483_(transformedPoints[base], transformedPoints[base + 1], transformedPoints[base + 2])
                .m_7421_(edgeU, edgeV)
                .m_85950_(0.68f, 0.82f, 0.87f, alpha * renderGlint)
                .m_85969_(light).m_5752_();
    }

    private void emit(VertexConsumer buffer, int index, float x, float y, float z, float alpha, int light) {
        int base = index * 3;
        // Carries the block sprite's coordinates for this point in a white tint, so only alpha
        // changes the texture.
        buffer.m_5483_(transformedPoints[base], transformedPoints[base + 1], transformedPoints[base + 2])
                .m_7421_(uv[index * 2], uv[index * 2 + 1])
                .m_85950_(1f, 1f, 1f, alpha)
                .m_85969_(light).m_5752_();
    }
}
