/*
 * Wires up the client side through mod-bus events. Client setup installs the packet receivers and
 * the GlassData main-thread and mesh hooks. Block entity renderer registration attaches
 * CrackOverlay, and the colour handler tints pane and cube blocks with their original block's
 * colour. On every model bake it empties the PaneModel and CrackOverlay caches, then wraps each
 * pane and cube state model in a PaneModel.
 */
package dev.pridetec.neoforge.client;

import dev.pridetec.neoforge.PrideTec;
import dev.pridetec.neoforge.GlassData;
import dev.pridetec.neoforge.GlassDeltaBatch;
import dev.pridetec.neoforge.ShardEvent;
import dev.pridetec.neoforge.ShatterBurst;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/** Client-side registration of packet receivers, renderers, block colors and models. */
@EventBusSubscriber(modid = "pridetec", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GlassModels {
    @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers these static hook assignments to the main thread after parallel
        // setup.
        event.enqueueWork(() -> {
            ShatterBurst.receiver = ShardParticle::full;
            ShardEvent.receiver = ShardParticle::receive;
            // Applies synced glass deltas to block entities in loaded chunks.
            GlassDeltaBatch.receiver = batch -> {
                // With no client level the whole batch is dropped. Entries whose chunk is
                // unloaded, or whose block entity is not GlassData, are skipped.
                var level = Minecraft.getInstance().level; if (level == null) return;
                for (var entry : batch.entries()) if (level.hasChunkAt(entry.pos())
                        && level.getBlockEntity(entry.pos()) instanceof GlassData data) data.applyDelta(entry.tag());
            };
            // Main-thread hooks and asynchronous crack and pane mesh preparation.
            GlassData.clientDispatch = Minecraft.getInstance()::tell;
            GlassData.clientThread = Minecraft.getInstance()::isSameThread;
            // The pane mesh starts only after the crack mesh future completes. If the crack build
            // fails, the composed future fails and the pane mesh is never prepared.
            GlassData.clientPrepare = (view, id) -> CrackOverlay.prepare(view, id)
                    .thenCompose(ignored -> PaneModel.prepare(view, id));
        });
    }
    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(PrideTec.DATA.get(),
                context -> new CrackOverlay());
    }
    @SubscribeEvent public static void colors(RegisterColorHandlersEvent.Block event) {
        event.register((state, world, pos, tint) -> {
            // Delegates to the colour of the original block state. -1 is returned when world, pos
            // or GlassData is missing.
            if (world != null && pos != null && world.getBlockEntity(pos) instanceof GlassData data)
                return Minecraft.getInstance().getBlockColors().getColor(data.original(), world, pos, tint);
            return -1;
        }, PrideTec.PANE.get(), PrideTec.CUBE.get());
    }
    public static long meshBuilds() { return PaneModel.meshBuilds(); }

    /**
     * Clears cached meshes and wraps every pane and cube state model in a
     * PaneModel on each model bake.
     */
    @SubscribeEvent public static void bake(ModelEvent.ModifyBakingResult event) {
        // Clearing first stops meshes cached for the previous bake from being reused with the new
        // models.
        PaneModel.clear(); CrackOverlay.clear();
        for (var block : List.of(PrideTec.PANE.get(), PrideTec.CUBE.get()))
            for (var state : block.getStateDefinition().getPossibleStates()) {
            var location = BlockModelShaper.stateToModelLocation(state);
            // computeIfPresent leaves states that have no baked model entry untouched.
            event.getModels().computeIfPresent(location, (id, model) -> new PaneModel(model));
        }
    }
}
