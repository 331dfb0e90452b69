/*
 * Clears crack overlay and shard particle state when a level unloads, and once per frame, at the
 * stage after block entities, compares the FROST config value with the last one seen and calls
 * m_109818_ on the renderer field when it differs, then flushes CrackOverlay with the projection
 * matrix. Unload resets initialized, so the first render after it just adopts the current setting.
 */
package dev.pridetec.forge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pridetec", value = Dist.CLIENT)
public final class GlassOverlayPass {
	private static boolean frost;
	/**
	 * While false, the next render records the setting without calling m_109818_.
	 */
	private static boolean initialized;

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		// Only levels passing m_5776_ are cleared; shard particles also need a ClientLevel.
		if (event.getLevel().m_5776_()) {
			CrackOverlay.clear();
			if (event.getLevel() instanceof ClientLevel level) {
				ShardParticle.clear(level);
			}
			initialized = false;
		}
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
			return;
		}

		boolean current = GlassClientConfig.FROST.get();
		if (!initialized) {
			frost = current;
			initialized = true;
		} else if (current != frost) {
			// The frost setting changed: rebuild all chunk meshes.
			frost = current;
			Minecraft.m_91087_().f_91060_.m_109818_();
		}

		// Runs on every matching frame, after the frost check.
		CrackOverlay.flush(event.getProjectionMatrix());
	}
}
