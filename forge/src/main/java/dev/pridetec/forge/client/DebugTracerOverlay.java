/*
 * Draws debug traces received from elsewhere as coloured world-space lines, each shown for four
 * seconds and fading during its last second. receive stores traces in a list capped at 512, and
 * drops labels from older traces that end at the same point. Drawing spans three render stages.
 * AFTER_SKY clears any captured pose. AFTER_PARTICLES prunes expired traces and captures the pose,
 * tick and level. AFTER_LEVEL draws only if the capture came from the same level and render tick.
 * Around the draw, OpenGL and RenderSystem state is saved and then restored in a finally block.
 */
package dev.pridetec.forge.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.pridetec.forge.DebugTrace;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Draws recently received debug traces as world-space lines. */
@Mod.EventBusSubscriber(modid = "pridetec", value = Dist.CLIENT)
public final class DebugTracerOverlay {
    @SuppressWarnings("deprecation")
    private static final class Lines extends RenderType {
        /**
         * Line render type with a 32768-byte buffer and a 2.0 line width; every trace segment and
         * marker goes through it.
         */
        static final RenderType TYPE = RenderType.m_173215_(
                "pridetec_debug_trace", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES,
                32768, false, false, RenderType.CompositeState.m_110628_()
                        .m_173292_(RenderStateShard.f_173095_).m_110685_(RenderStateShard.f_110139_)
                        .m_110663_(RenderStateShard.f_110111_).m_110661_(RenderStateShard.f_110110_)
                        .m_110673_(new RenderStateShard.LineStateShard(java.util.OptionalDouble.of(2.0)))
                        .m_110687_(RenderStateShard.f_110115_).m_110691_(false));

        /**
         * Private, and never called within this class; only the static TYPE is used.
         */
        private Lines() {
            super("unused", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES, 0, false,
                    false, () -> {}, () -> {});
        }
    }

    /**
     * expires is a System.nanoTime value; a trace is removed once the current time passes it.
     */
    private record Visible(DebugTrace trace, long expires) {}

    /**
     * Shared between receive, unload and render without locking; the newest trace is always at the
     * end.
     */
    private static final java.util.ArrayList<Visible> visible = new java.util.ArrayList<>();
    private static final net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
            net.minecraft.client.renderer.MultiBufferSource.m_109898_(new com.mojang.blaze3d.vertex.BufferBuilder(32768));
    private static final org.joml.Matrix4f worldPose = new org.joml.Matrix4f();
    private static final org.joml.Matrix3f worldNormal = new org.joml.Matrix3f();
    /**
     * Non-null only between an AFTER_PARTICLES capture and the next stage that consumes or clears
     * it; it marks worldPose, worldNormal and poseTick as valid.
     */
    private static ClientLevel poseLevel;
    private static int poseTick;
    /**
     * rendered grows by one per trace drawn, however many segments its marker adds.
     */
    private static long received, rendered;

    static {
        // Incoming traces reach receive through this hook once the class has been initialised.
        DebugTrace.receiver = DebugTracerOverlay::receive;
    }

    public static long receivedPackets() { return received; }
    public static long renderedSegments() { return rendered; }
    public static int visibleEvents() { return visible.size(); }

    private static void receive(DebugTrace trace) {
        received++;
        // A clear trace empties the list and invalidates any captured pose instead of being
        // stored.
        if (trace.clear()) {
            visible.clear();
            poseLevel = null;
            return;
        }
        // Removes the oldest entry before adding, so the list never grows past 512.
        if (visible.size() >= 512) visible.remove(0);
        if (!trace.label().isEmpty()) {
            // Earlier labelled traces ending at the same point lose their label, so only the newest marker is drawn.
            for (int i = 0; i < visible.size(); i++) {
                Visible old = visible.get(i);
                DebugTrace seen = old.trace();
                // A squared distance below 1e-6 means the end points are within 0.001 blocks of
                // each other. The replacement keeps the old expiry and layer.
                if (!seen.label().isEmpty() && seen.to().m_82557_(trace.to()) < 1.0E-6) {
                    visible.set(i, new Visible(new DebugTrace(
                            seen.from(), seen.to(), seen.layer(), "", false), old.expires()));
                }
            }
        }
        // Traces stay visible for four seconds.
        visible.add(new Visible(trace, System.nanoTime() + 4_000_000_000L));
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Clears traces and pose only for a level that passes this check.
        if (event.getLevel().m_5776_()) {
            visible.clear();
            poseLevel = null;
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drops a pose left over from the previous frame, so a frame that skips AFTER_PARTICLES
        // cannot draw with a stale pose.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            poseLevel = null;
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            poseLevel = null;
            if (visible.isEmpty()) return;
            long now = System.nanoTime();
            // Pruning here means no pose is captured when every trace has expired, and AFTER_LEVEL
            // then draws nothing.
            visible.removeIf(live -> live.expires() < now);
            if (visible.isEmpty()) return;
            // Capture the world pose here; the lines are drawn later, after the level.
            worldPose.set(event.getPoseStack().m_85850_().m_252922_());
            worldNormal.set(event.getPoseStack().m_85850_().m_252943_());
            poseTick = event.getRenderTick();
            poseLevel = Minecraft.m_91087_().f_91073_;
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        ClientLevel level = poseLevel;
        // The capture is used at most once, whatever the outcome of the checks below.
        poseLevel = null;
        // Drawing is skipped if the level changed or the tick differs from the capture, because
        // the stored pose would not match this frame.
        if (level == null || level != Minecraft.m_91087_().f_91073_
                || poseTick != event.getRenderTick() || visible.isEmpty()) return;
        long now = System.nanoTime();
        visible.removeIf(trace -> trace.expires() < now);
        if (visible.isEmpty()) return;

        Vec3 eye = event.getCamera().m_90583_();
        // Rebuild the captured pose and make it camera-relative.
        com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
        pose.m_85850_().m_252922_().set(worldPose);
        pose.m_85850_().m_252943_().set(worldNormal);
        // Trace points are world coordinates; translating by the negative eye position turns them
        // into camera-relative positions under the captured pose.
        pose.m_85837_(-eye.f_82479_, -eye.f_82480_, -eye.f_82481_);
        // Save the GL state that drawing may change, restored in the finally block.
        boolean blend = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_BLEND);
        boolean depth = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_DEPTH_TEST);
        boolean cull = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_CULL_FACE);
        boolean write = org.lwjgl.opengl.GL11.glGetBoolean(org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK);
        int srcRgb = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB);
        int dstRgb = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB);
        int srcAlpha = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL14.GL_BLEND_SRC_ALPHA);
        int dstAlpha = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL14.GL_BLEND_DST_ALPHA);
        int function = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_DEPTH_FUNC);
        int activeUnit = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL13.GL_ACTIVE_TEXTURE);
        int program = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM);
        int drawFrame = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFrame = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING);
        // Records, for each of 12 units, both the RenderSystem shader texture slot and the actual
        // GL 2D binding. Switching the active unit while doing so is why activeUnit is put back
        // afterwards.
        int[] units = new int[12], textures = new int[12];
        for (int unit = 0; unit < units.length; unit++) {
            units[unit] = RenderSystem.getShaderTexture(unit);
            RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0 + unit);
            textures[unit] = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);
        }
        RenderSystem.activeTexture(activeUnit);
        float width = org.lwjgl.opengl.GL11.glGetFloat(org.lwjgl.opengl.GL11.GL_LINE_WIDTH);
        net.minecraft.client.renderer.ShaderInstance previous = RenderSystem.getShader();
        float[] previousColor = RenderSystem.getShaderColor().clone();
        try {
            // Depth testing is off, so traces show through blocks.
            RenderSystem.disableDepthTest();
            VertexConsumer lines = buffers.m_6299_(Lines.TYPE);
            for (Visible one : visible) {
                DebugTrace trace = one.trace();
                // Alpha is the seconds left, capped at 1: for example, 0.5 s left gives 0.5, and
                // anything over 1 s left gives full opacity.
                float alpha = (float) Math.min(1.0, (one.expires() - now) / 1.0e9);
                // Red is 0.78 to the power of the layer, floored at 0.30: layer 0 gives 1.0, layer
                // 2 gives about 0.61, and layer 5 (about 0.29) is raised to 0.30.
                float red = Math.max(0.30f, (float) Math.pow(0.78, trace.layer()));
                line(lines, pose, trace.from(), trace.to(), red, alpha);
                if (!trace.label().isEmpty()) {
                    Vec3 point = trace.to();
                    // A bright red X marks the labelled end point.
                    line(lines, pose, point.m_82520_(-0.08, 0, 0), point.m_82520_(0.08, 0, 0), 1, alpha);
                    line(lines, pose, point.m_82520_(0, -0.08, 0), point.m_82520_(0, 0.08, 0), 1, alpha);
                    line(lines, pose, point.m_82520_(0, 0, -0.08), point.m_82520_(0, 0, 0.08), 1, alpha);
                }
                rendered++;
            }
            // Ending the batch inside try makes the draw happen before the finally block restores
            // state.
            buffers.m_109911_();
        } finally {
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            RenderSystem.depthMask(write);
            RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
            RenderSystem.depthFunc(function);
            // Rebinds each unit's texture to the values saved earlier, then reactivates the unit
            // that was active before.
            for (int unit = 0; unit < units.length; unit++) {
                RenderSystem.setShaderTexture(unit, units[unit]);
                RenderSystem.activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0 + unit);
                RenderSystem.bindTexture(textures[unit]);
            }
            RenderSystem.activeTexture(activeUnit);
            org.lwjgl.opengl.GL20.glUseProgram(program);
            org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER, drawFrame);
            org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, readFrame);
            RenderSystem.lineWidth(width);
            // The saved shader is captured in a lambda because setShader takes a supplier.
            RenderSystem.setShader(() -> previous);
            RenderSystem.setShaderColor(previousColor[0], previousColor[1], previousColor[2], previousColor[3]);
        }
    }

    private static void line(VertexConsumer consumer, com.mojang.blaze3d.vertex.PoseStack pose,
                             Vec3 a, Vec3 b, float red, float alpha) {
        // The segment direction serves as the line normal for both vertices.
        Vec3 normal = b.m_82546_(a).m_82541_();
        // A zero-length segment normalises to a near-zero vector and is skipped, so no degenerate
        // line is emitted.
        if (normal.m_82556_() < 1.0e-4) return;
        // Colour is red-tinted, with green and blue fixed at 0.04, and the same for both ends.
        consumer.m_252986_(pose.m_85850_().m_252922_(), (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_)
                .m_85950_(red, 0.04f, 0.04f, alpha)
                .m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
        consumer.m_252986_(pose.m_85850_().m_252922_(), (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_)
                .m_85950_(red, 0.04f, 0.04f, alpha)
                .m_252939_(pose.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    private DebugTracerOverlay() {}
}
