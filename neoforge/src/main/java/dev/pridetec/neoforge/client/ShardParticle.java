/*
 * Client-side glass debris: each particle is a flat polygon cut from one face of a broken block,
 * textured with that block's particle sprite, thrown outward, spun and faded out. Spawning enters
 * through receive, which uses shard shapes sent with a ShardEvent, or full, which lays out fixed
 * fallback triangles. Both reset the shared live count when the client level changes, scale by the
 * particle setting and stop once ShardLimits.canSpawn refuses the live count. The constructor
 * precomputes face-local vertices, UVs and edge strips; render rotates them each frame and draws a
 * tinted wash, the textured face and outlines.
 */
package dev.pridetec.neoforge.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridetec.core.Polygons;
import dev.pridetec.core.ShardBurstGeometry;
import dev.pridetec.core.ShardLimits;
import dev.pridetec.neoforge.ShardEvent;
import dev.pridetec.neoforge.ShatterBurst;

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

public final class ShardParticle extends Particle {
    /**
     * Incremented once per particle added by full or receive; nothing here resets it, so it totals
     * across levels.
     */
    private static long created;
    public static final int LIVE_CAP = 512;
    /**
     * live counts particles built while budgetLevel was the client level; both spawn paths zero it
     * when the level object changes, so shards of an earlier level never use up the new level's
     * budget.
     */
    private static int live; private static ClientLevel budgetLevel;

    /** Total glass debris particles the client has actually created. */
    public static long createdParticles() { return created; }

    /** Clears the live-shard budget when the level it belongs to is unloaded. */
    public static void clear(ClientLevel unloaded) {
        // Compared by identity; unloading any other level leaves the current budget untouched.
        if (budgetLevel == unloaded) { budgetLevel = null; live = 0; }
    }

    /**
     * points and edges hold offsets from the polygon centre, three floats per vertex; the
     * transformed arrays are rewritten every frame by transform and read by wash, emit and the
     * edge loop.
     */
    private final float[] points, uv, edges, transformedPoints, transformedEdges; private final float edgeU, edgeV, spin; private float renderGlint; private final Quaternionf rotation = new Quaternionf(); private final Vector3f vertex = new Vector3f();
    private record ShardShape(List<Polygons.P> polygon, int axis, double depth) { }
    /** Writes a face-local 2D point into the two 3D slots that lie in the face plane of the given axis. */
    private static void point(float[] out, int at, Polygons.P p, int axis) {
        // For axis 0 the 2D x goes to the z slot and y to the y slot; axis 1 maps to x and z; axis
        // 2 to x and y, matching the placement in setPos below.
        out[at + (axis == 0 ? 2 : 0)] = (float) p.x(); out[at + (axis == 1 ? 2 : 1)] = (float) p.y();
    }

    private ShardParticle(ClientLevel level, BlockPos pos, ShardShape shape, TextureAtlasSprite sprite, Vec3 blast, long seed) {
        super(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // Seeding from the seed, block and shape keeps each shard's lifetime, spin and velocity
        // repeatable for the same event.
        var random = new Random(seed ^ pos.asLong() ^ shape.hashCode()); var polygon = shape.polygon(); int axis = shape.axis(); var centre = Polygons.centre(polygon);
        // The depth goes on the face's normal axis and the polygon centre fills the two in-plane
        // axes, using the same slot mapping as point; xo/yo/zo are set too so the first frame does
        // not interpolate from the block centre.
        this.setPos(pos.getX() + (axis == 0 ? shape.depth() : centre.x()), pos.getY() + (axis == 1 ? shape.depth() : centre.y()), pos.getZ() + (axis == 2 ? shape.depth() : (axis == 0 ? centre.x() : centre.y()))); this.xo = x; this.yo = y; this.zo = z;
        // Vertices are stored relative to the centre so the rotation in render spins the shard
        // about its own middle; V uses 1 - y because the face's y grows upward while texture V
        // grows downward.
        points = new float[polygon.size() * 3]; uv = new float[polygon.size() * 2]; for (int i = 0; i < polygon.size(); i++) { var p = polygon.get(i); point(points, i * 3, p.sub(centre), axis); uv[i * 2] = sprite.getU((float) p.x()); uv[i * 2 + 1] = sprite.getV((float) (1 - p.y())); }
        // Each edge becomes a thin quad offset 0.0032 to both sides along its normal; an edge from
        // (0,0) to (1,0) gives n = (0, 0.0032) and corners (0,0.0032), (0,-0.0032), (1,-0.0032),
        // (1,0.0032).
        var white = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(ResourceLocation.fromNamespaceAndPath("pridetec", "block/crack")); edgeU = white.getU(0.5F); edgeV = white.getV(0.5F); edges = new float[polygon.size() * 12]; transformedPoints = new float[points.length]; transformedEdges = new float[edges.length]; for (int i = 0; i < polygon.size(); i++) { var a = polygon.get(i); var b = polygon.get((i + 1) % polygon.size()); var d = b.sub(a); double length = Math.sqrt(d.x() * d.x() + d.y() * d.y()); var n = new Polygons.P(-d.y() / length * 0.0032, d.x() / length * 0.0032); var border = new Polygons.P[]{a.add(n), a.sub(n), b.sub(n), b.add(n)}; for (int j = 0; j < 4; j++) point(edges, i * 12 + j * 3, border[j].sub(centre), axis); }
        // spin lies in [-0.3, 0.3) radians per tick; hasPhysics false lets shards pass through
        // blocks.
        this.lifetime = ShardLimits.lifetime(GlassClientConfig.SHARD_LIFETIME.get(), random.nextInt(15)); this.gravity = 0.32F; this.hasPhysics = false; spin = (random.nextFloat() - 0.5F) * 0.6F;
        // Without a blast the shard drifts: x within ±0.1, y upward 0.08 to 0.18, z 0.04 to 0.18.
        this.xd = (random.nextFloat() - 0.5) * 0.2; this.yd = 0.08 + random.nextFloat() * 0.10; this.zd = 0.04 + random.nextFloat() * 0.14;
        // A nonzero blast replaces that drift with the blast scaled by 0.9 to 1.1, plus ±0.02
        // jitter on x and z and a 0.04 lift.
        if (blast.lengthSqr() > 0) { double speed = 0.9 + random.nextFloat() * 0.2; this.xd = blast.x * speed + (random.nextFloat() - .5) * 0.04; this.yd = blast.y * speed + 0.04; this.zd = blast.z * speed + (random.nextFloat() - .5) * 0.04; }
        // Paired with the decrement in remove.
        live++;
    }

    public static void full(ShatterBurst burst) {
        var mc = Minecraft.getInstance(); if (mc.level == null) return; if (budgetLevel != mc.level) { budgetLevel = mc.level; live = 0; }
        BlockState state = Block.stateById(burst.state()); var sprite = mc.getBlockRenderer().getBlockModel(state).getParticleIcon();
        // SHARD_AMOUNT 1.0 gives floor(5) = 5; 3.0 gives 15, capped to 10, the most the four
        // fallback rows hold.
        int count = particleCount((int) Math.min(10, Math.floor(5 * GlassClientConfig.SHARD_AMOUNT.get())));
        // Fallback triangles sit in rows of three at mid-depth 0.5, rows 0.22 apart so the fourth
        // still ends on the face.
        for (int i = 0; i < count && ShardLimits.canSpawn(live, GlassClientConfig.MAX_LIVE_SHARDS.get()); i++) { double x = 0.12 + (i % 3) * 0.27, y = 0.12 + (i / 3) * 0.22; var shape = new ShardShape(List.of(new Polygons.P(x, y), new Polygons.P(x + 0.18, y + 0.03), new Polygons.P(x + 0.08, y + 0.22)), burst.axis(), 0.5); mc.particleEngine.add(new ShardParticle(mc.level, burst.pos(), shape, sprite, burst.direction(), burst.pos().asLong() ^ burst.state())); created++; }
    }

    private static int particleCount(int count) {
        // DECREASED halves with integer division, so 5 becomes 2; MINIMAL spawns nothing.
        return switch (Minecraft.getInstance().options.particles().get()) { case ALL -> count; case DECREASED -> count / 2; case MINIMAL -> 0; };
    }

    @Override
    public void remove() { if (!removed && level == budgetLevel) live = Math.max(0, live - 1); super.remove(); }

    public static void receive(ShardEvent event) {
        var mc = Minecraft.getInstance(); if (mc.level == null) return;
        if (budgetLevel != mc.level) { budgetLevel = mc.level; live = 0; }
        int count = particleCount((int) Math.min(10, Math.floor(5 * GlassClientConfig.SHARD_AMOUNT.get())));
        BlockState state = Block.stateById(event.state()); var sprite = mc.getBlockRenderer().getBlockModel(state).getParticleIcon();
        // Only the first min(count, shapes) shapes are used; impactId seeds every shard of the
        // event.
        for (int i = 0; i < Math.min(count, event.shapes().size()) && ShardLimits.canSpawn(live, GlassClientConfig.MAX_LIVE_SHARDS.get()); i++) { ShardBurstGeometry.Shape shape = event.shapes().get(i); mc.particleEngine.add(new ShardParticle(mc.level, event.pos(), new ShardShape(shape.polygon(), shape.axis(), shape.depth()), sprite, event.impulse(), event.impactId())); created++; }
    }

    @Override
    public ParticleRenderType getRenderType() { return ParticleRenderType.TERRAIN_SHEET; }
    @Override
    public void render(VertexConsumer buffer, Camera camera, float partial) {
        // The three axes turn at rates 1, 0.7 and 0.4 of spin, so the tumble does not repeat along
        // one axis.
        float time = age + partial; rotation.rotationXYZ(time * spin, time * spin * 0.7F, time * spin * 0.4F); var pos = camera.getPosition();
        // Vertices are built relative to the camera from the position interpolated between the
        // previous and current tick.
        float px = (float) (Mth.lerp(partial, xo, x) - pos.x), py = (float) (Mth.lerp(partial, yo, y) - pos.y), pz = (float) (Mth.lerp(partial, zo, z) - pos.z);
        // Alpha falls over the last 8 ticks. With lifetime 40 at time 36 it is 0.5, and past the
        // lifetime, in the last tick's frames, it stays 0.
        int light = getLightColor(partial); float fade = Math.max(0, Math.min(1, (lifetime - time) / 8F));
        // The glint alpha pulses between 0.22 and 0.42 with the spin angle.
        transform(points, transformedPoints, px, py, pz); transform(edges, transformedEdges, px, py, pz); renderGlint = 0.22F + 0.20F * Math.abs(Mth.sin(time * spin));
        // The polygon is fan-triangulated from vertex 0 and each triangle is sent as a quad with
        // its last vertex repeated; the second side reverses the winding so the face shows from
        // behind. A pentagon gives three triangles, six quads.
        for (int j = 1; j + 1 < points.length / 3; j++) for (int side = 0; side < 2; side++) { wash(buffer, 0, px, py, pz, fade, light, time); wash(buffer, side == 0 ? j : j + 1, px, py, pz, fade, light, time); wash(buffer, side == 0 ? j + 1 : j, px, py, pz, fade, light, time); wash(buffer, side == 0 ? j + 1 : j, px, py, pz, fade, light, time); }
        // Same fan again with the shard's texture at full white, drawn after the flat tinted wash.
        for (int j = 1; j + 1 < points.length / 3; j++) for (int side = 0; side < 2; side++) { emit(buffer, 0, px, py, pz, fade, light); emit(buffer, side == 0 ? j : j + 1, px, py, pz, fade, light); emit(buffer, side == 0 ? j + 1 : j, px, py, pz, fade, light); emit(buffer, side == 0 ? j + 1 : j, px, py, pz, fade, light); }
        // Each edge strip is drawn in both windings, pale blue at 85% of the fade.
        for (int i = 0; i < edges.length; i += 12) for (int side = 0; side < 2; side++) for (int j = 0; j < 4; j++) { int at = i + (side == 0 ? j : 3 - j) * 3; buffer.addVertex(transformedEdges[at], transformedEdges[at + 1], transformedEdges[at + 2]).setUv(edgeU, edgeV).setColor(0.85F, 0.95F, 1, fade * 0.85F).setLight(light); }
    }
    /**
     * Rotates every vertex about the shard centre and adds the camera-relative position.
     */
    private void transform(float[] source, float[] target, float x, float y, float z) { for (int i = 0; i < source.length; i += 3) { vertex.set(source[i], source[i + 1], source[i + 2]).rotate(rotation); target[i] = x + vertex.x; target[i + 1] = y + vertex.y; target[i + 2] = z + vertex.z; } }
    /**
     * Samples the crack sprite's single centre UV, giving a flat tint instead of texture detail.
     */
    private void wash(VertexConsumer buffer, int index, float x, float y, float z, float fade, int light, float time) { int at = index * 3; buffer.addVertex(transformedPoints[at], transformedPoints[at + 1], transformedPoints[at + 2]).setUv(edgeU, edgeV).setColor(0.68F, 0.82F, 0.87F, fade * renderGlint).setLight(light); }
    /**
     * Uses the per-vertex sprite UVs stored by the constructor.
     */
    private void emit(VertexConsumer buffer, int index, float x, float y, float z, float fade, int light) { int at = index * 3; buffer.addVertex(transformedPoints[at], transformedPoints[at + 1], transformedPoints[at + 2]).setUv(uv[index * 2], uv[index * 2 + 1]).setColor(1, 1, 1, fade).setLight(light); }
}
