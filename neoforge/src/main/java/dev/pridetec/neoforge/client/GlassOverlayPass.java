/*
 * Clears the crack mesh cache and the level's shard particles when a client level unloads. Once
 * per AFTER_BLOCK_ENTITIES stage it calls CrackOverlay.flush, which advances that renderer's frame
 * counter.
 */
package dev.pridetec.neoforge.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Clears overlay state on client level unload and counts overlay frames. */
@EventBusSubscriber(modid = "pridetec", value = Dist.CLIENT)
public final class GlassOverlayPass {
    @SubscribeEvent public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) {
            CrackOverlay.clear();
            // Shard clearing needs the concrete ClientLevel, so it is skipped for any other
            // client-side level type.
            if (event.getLevel() instanceof ClientLevel level) ShardParticle.clear(level);
        }
    }
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES)
            CrackOverlay.flush(event.getProjectionMatrix());
    }
}
