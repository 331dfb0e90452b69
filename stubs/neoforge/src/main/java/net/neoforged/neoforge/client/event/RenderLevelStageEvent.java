// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RenderLevelStageEvent.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Camera camera;
    private final Matrix4f modelView, projection;

    public RenderLevelStageEvent(Stage stage, Camera camera, Matrix4f modelView, Matrix4f projection) {
        this.stage = stage; this.camera = camera; this.modelView = modelView; this.projection = projection;
    }

    public Stage getStage() { return stage; }
    public Camera getCamera() { return camera; }
    public Matrix4f getModelViewMatrix() { return modelView; }
    public Matrix4f getProjectionMatrix() { return projection; }

    /**
     * An enum of four; NeoForge's Stage is a class with more stages, like AFTER_SKY.
     */
    public enum Stage { AFTER_SOLID_BLOCKS, AFTER_BLOCK_ENTITIES, AFTER_PARTICLES, AFTER_LEVEL }
}
