/*
 * Hooks the glass client into Forge's mod event bus. Client setup installs the static receivers
 * and callbacks that network and data classes use to reach particles, block entities, the client
 * thread and mesh preparation. Other handlers register the crack renderer and a tint handler that
 * borrows the original block's colour. On each model bake, both mesh caches are cleared and every
 * state of the two glass blocks gets a PaneModel wrapper.
 */
package dev.pridetec.forge.client;

import dev.pridetec.forge.PrideTec;
import dev.pridetec.forge.GlassData;
import dev.pridetec.forge.GlassDeltaBatch;
import dev.pridetec.forge.ShardEvent;
import dev.pridetec.forge.ShatterBurst;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "pridetec", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GlassModels {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs these assignments on the main thread after parallel setup, before any
        // of the hooks are called.
        event.enqueueWork(() -> {
            ShatterBurst.receiver = ShardParticle::full;
            ShardEvent.receiver = ShardParticle::receive;
            // Delta batches that arrive with no client level are dropped; entries whose position
            // fails the level check, or that hold no GlassData, are skipped one by one.
            GlassDeltaBatch.receiver = batch -> {
                ClientLevel level = Minecraft.m_91087_().f_91073_;
                if (level == null) return;
                for (GlassDeltaBatch.Entry delta : batch.entries()) {
                    if (level.m_46805_(delta.pos())
                            && level.m_7702_(delta.pos()) instanceof GlassData data) {
                        data.applyDelta(delta.tag());
                    }
                }
            };
            GlassData.clientDispatch = Minecraft.m_91087_()::m_6937_;
            GlassData.clientThread = Minecraft.m_91087_()::m_18695_;
            // Chains the two builds, so the pane mesh build starts only after the crack lines for
            // the same visual finish. A crack build failure also fails the combined future.
            GlassData.clientPrepare = (visual, revision) -> CrackOverlay.prepare(visual, revision)
                    .thenCompose(ignored -> PaneModel.prepare(visual, revision));
        });
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(PrideTec.DATA.get(), context -> new CrackOverlay());
    }

    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Block event) {
        event.register((state, level, pos, tint) -> {
            // -1 is returned when there is no level, no position or no GlassData.
            if (level == null || pos == null) return -1;
            // Tint with the original block's colour.
            if (!(level.m_7702_(pos) instanceof GlassData data)) return -1;
            // Delegates to the block colour handlers for the stored original state, with the same
            // level, position and tint index.
            return Minecraft.m_91087_().m_91298_().m_92577_(data.original(), level, pos, tint);
        }, PrideTec.PANE.get(), PrideTec.CUBE.get());
    }

    public static long meshBuilds() {
        return PaneModel.meshBuilds();
    }

    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        // A model reload drops all cached meshes.
        PaneModel.clear();
        CrackOverlay.clear();
        // Wrap the baked model of every state of both glass blocks.
        for (Block host : List.of(PrideTec.PANE.get(),
                PrideTec.CUBE.get())) for (BlockState state : host.m_49965_().m_61056_()) {
            ModelResourceLocation id = BlockModelShaper.m_110895_(state);
            // computeIfPresent only wraps states that already have a baked model, and leaves
            // missing ids absent.
            event.getModels().computeIfPresent(id, (location, baked) -> new PaneModel(baked));
        }
    }
}
