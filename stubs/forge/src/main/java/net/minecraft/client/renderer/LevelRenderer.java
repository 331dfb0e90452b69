// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LevelRenderer (SRG names): draws nothing but posts Forge's render stages of a frame; counts full rebuild requests.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;

public class LevelRenderer {
    private int rebuilds, renderTicks;
    public void m_109818_() { rebuilds++; }
    public int rebuilds() { return rebuilds; }

    /** renderLevel: one frame seen from the camera, each of Forge's render stages posted in order. */
    public void renderLevel(Camera camera, float partialTick) {
        PoseStack pose = new PoseStack();
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), 16 / 9F, 0.05F, 1024F);
        Frustum frustum = new Frustum(pose.m_85850_().m_252922_(), projection);
        frustum.m_113002_(camera.m_90583_().f_82479_, camera.m_90583_().f_82480_, camera.m_90583_().f_82481_);
        int tick = ++renderTicks;
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values())
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, projection, tick, partialTick, camera, frustum));
    }
}
