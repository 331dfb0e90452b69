/*
 * Keeps a bounded, time-limited list of debug trace rays and draws them after the level as red
 * lines that ignore depth. The static initializer installs receive as DebugTrace.receiver. receive
 * appends new packets, caps the list at 512, and strips hit markers from older traces ending at
 * the same point. render drops expired entries and draws each ray, plus a small cross at labelled
 * hits. Before drawing it captures the GL and RenderSystem state it may disturb and restores it in
 * a finally block. The static counters report received packets and drawn traces.
 */
package dev.pridetec.neoforge.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.pridetec.neoforge.DebugTrace;

import java.util.ArrayList;
import java.util.OptionalDouble;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Diagnostic 3D overlay of received debug trace rays. */
@EventBusSubscriber(modid = "pridetec", value = Dist.CLIENT)
public final class DebugTracerOverlay {
    private DebugTracerOverlay() {}

    /**
     * Extends RenderType so the protected state shards are in scope for TYPE. TYPE draws
     * translucent 2-pixel LINES with no depth test, no culling and colour-only writes, so traces
     * never write depth.
     */
    private static final class Lines extends RenderType {
        static final RenderType TYPE = RenderType.create("pridetec_debug_trace",
                DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 32768,
                false, false, RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_LINES_SHADER)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(NO_DEPTH_TEST)
                        .setCullState(NO_CULL)
                        .setLineState(new LineStateShard(OptionalDouble.of(2.0)))
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false));

        private Lines() {
            super("unused", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES,
                    0, false, false, () -> {}, () -> {});
        }
    }

    /**
     * expires is an absolute System.nanoTime deadline.
     */
    private record Visible(DebugTrace trace, long expires) {}

    private static final ArrayList<Visible> visible = new ArrayList<>();
    /**
     * A private immediate buffer source whose lines are drawn only when render calls endBatch.
     */
    private static final MultiBufferSource.BufferSource buffers =
            MultiBufferSource.immediate(new ByteBufferBuilder(32768));
    private static long received, rendered;

    static { DebugTrace.receiver = DebugTracerOverlay::receive; }

    public static long receivedPackets() { return received; }

    public static long renderedSegments() { return rendered; }

    public static int visibleEvents() { return visible.size(); }

    /**
     * A clear packet empties the list and is not itself stored.
     */
    private static void receive(DebugTrace packet) {
        received++;
        if (packet.clear()) {
            visible.clear();
            return;
        }
        // Removing the oldest entry before the add keeps the list at no more than 512 entries.
        if (visible.size() >= 512) visible.remove(0);
        // When a labelled packet arrives, any older labelled trace ending within 0.001 (squared
        // distance below 1e-6) of the same point is replaced by a copy with an empty label. The
        // copy keeps its expiry, so only the newest marker at that hit is drawn.
        if (!packet.label().isEmpty()) for (int i = 0; i < visible.size(); i++) {
            var old = visible.get(i); var trace = old.trace();
            if (!trace.label().isEmpty() && trace.to().distanceToSqr(packet.to()) < 1.0e-6)
                visible.set(i, new Visible(new DebugTrace(trace.from(), trace.to(), trace.layer(),
                        "", false), old.expires()));
        }
        // Each trace stays visible for 4 seconds.
        visible.add(new Visible(packet, System.nanoTime() + 4_000_000_000L));
    }

    @SubscribeEvent public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) visible.clear();
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        // Draws only at AFTER_LEVEL and returns early when nothing is queued, before any GL state
        // is read.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || visible.isEmpty()) return;
        long now = System.nanoTime();
        visible.removeIf(item -> item.expires() < now);
        if (visible.isEmpty()) return;
        Vec3 eye = event.getCamera().getPosition();
        // Vertices are passed in world coordinates. The pose applies the view matrix and then
        // subtracts the camera position.
        PoseStack pose = new PoseStack(); pose.mulPose(event.getModelViewMatrix());
        pose.translate(-eye.x, -eye.y, -eye.z);
        // Snapshot of blend, depth, cull, blend functions, program and framebuffers, all restored
        // in the finally block.
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND), depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                cull = GL11.glIsEnabled(GL11.GL_CULL_FACE), depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int sourceRgb=GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), destRgb=GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                sourceAlpha=GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), destAlpha=GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA),
                depthFunction=GL11.glGetInteger(GL11.GL_DEPTH_FUNC), activeTexture=GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE),
                program=GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM),
                drawFramebuffer=GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                readFramebuffer=GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        // The GL texture bindings are saved separately from the RenderSystem texture table.
        int[] textures = new int[12], bindings = new int[12];
        // For each of 12 units, records both the RenderSystem texture table entry and the real GL
        // 2D binding. Selecting each unit changes the active unit, hence the restore just after
        // the loop.
        for (int i = 0; i < textures.length; i++) {
            textures[i] = RenderSystem.getShaderTexture(i); RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
            bindings[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        RenderSystem.activeTexture(activeTexture);
        float width = GL11.glGetFloat(GL11.GL_LINE_WIDTH); var shader = RenderSystem.getShader();
        float[] color = RenderSystem.getShaderColor().clone();
        try {
            RenderSystem.disableDepthTest();
            var out = buffers.getBuffer(Lines.TYPE);
            for (var item : visible) {
                // fade is the remaining time in seconds, capped at 1. Alpha stays 1 until the last
                // second and then falls linearly; 0.5 s left gives 0.5.
                var trace = item.trace(); float fade = (float) Math.min(1, (item.expires() - now) / 1e9);
                // Deeper layers get darker red, with a floor: layer 0 gives 1.0, layer 2 gives
                // about 0.61, and layer 5 (about 0.29) is raised to 0.30.
                float red = Math.max(0.30f, (float) Math.pow(0.78, trace.layer()));
                line(out, pose, trace.from(), trace.to(), red, fade);
                if (!trace.label().isEmpty()) {
                    // Hit marker: three axis-aligned segments, 0.16 long, centred on the hit, at
                    // full red.
                    var hit = trace.to(); double m = 0.08;
                    line(out, pose, hit.add(-m, 0, 0), hit.add(m, 0, 0), 1, fade);
                    line(out, pose, hit.add(0, -m, 0), hit.add(0, m, 0), 1, fade);
                    line(out, pose, hit.add(0, 0, -m), hit.add(0, 0, m), 1, fade);
                }
                // Counts one per trace, not per drawn segment.
                rendered++;
            }
            // Draws everything queued in the private buffer in one batch.
            buffers.endBatch();
        } finally {
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.depthMask(depthMask); RenderSystem.blendFuncSeparate(sourceRgb, destRgb, sourceAlpha, destAlpha);
            RenderSystem.depthFunc(depthFunction); for (int i = 0; i < textures.length; i++) {
                RenderSystem.setShaderTexture(i, textures[i]);
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i); RenderSystem.bindTexture(bindings[i]);
            }
            RenderSystem.activeTexture(activeTexture); GL20.glUseProgram(program);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            RenderSystem.lineWidth(width); RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        }
    }

    private static void line(VertexConsumer out, PoseStack pose, Vec3 a, Vec3 b,
            float red, float alpha) {
        // A zero-length segment normalizes to a zero vector and is skipped rather than emitted.
        Vec3 normal = b.subtract(a).normalize(); if (normal.lengthSqr() < 1e-4) return;
        // Both endpoints share the colour and use the segment direction as their normal.
        out.addVertex(pose.last(), (float) a.x, (float) a.y, (float) a.z).setColor(red, 0.04f, 0.04f, alpha)
                .setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
        out.addVertex(pose.last(), (float) b.x, (float) b.y, (float) b.z).setColor(red, 0.04f, 0.04f, alpha)
                .setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
    }
}
