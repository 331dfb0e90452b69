/*
 * Mod entry point. It declares the two damaged glass blocks and one block entity type shared by
 * both, registers client and server configs, and wires setup, config, network and gameplay
 * listeners onto the mod bus and the game event bus. The deferred registers only fill the
 * registries once the constructor attaches them to the mod bus.
 */
package dev.pridetec.neoforge;

import dev.pridetec.neoforge.client.GlassClientConfig;
import dev.pridetec.neoforge.compat.TaczCompat;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(PrideTec.ID)
public final class PrideTec {
    public static final String ID = "pridetec";

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ID);

    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);

    /**
     * Copies the vanilla glass pane's properties. dynamicShape keeps the game from caching this
     * block's shape per block state.
     */
    public static final DeferredBlock<DamagedPane> PANE = BLOCKS.register(
            "damaged_pane",
            () -> new DamagedPane(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS_PANE).dynamicShape()
            )
    );

    /**
     * Copies vanilla glass; noOcclusion keeps the block from hiding its neighbours' faces.
     */
    public static final DeferredBlock<DamagedGlass> CUBE = BLOCKS.register(
            "damaged_glass",
            () -> new DamagedGlass(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS)
                            .dynamicShape()
                            .noOcclusion()
            )
    );

    /**
     * One block entity type, GlassData, serves both blocks. The blocks are looked up inside the
     * supplier, which runs during registration. build(null) supplies no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GlassData>> DATA =
            ENTITIES.register(
                    "glass",
                    () -> BlockEntityType.Builder.of(
                            GlassData::new,
                            PANE.get(),
                            CUBE.get()
                    ).build(null)
            );

    public PrideTec(IEventBus bus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, GlassClientConfig.SPEC);
        container.registerConfig(ModConfig.Type.SERVER, GlassConfig.SPEC);

        // enqueueWork defers each initializer until after the parallel common setup phase.
        bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(TaczCompat::initialize));
        bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(GlassPreparation::initialize));
        BLOCKS.register(bus);
        ENTITIES.register(bus);
        bus.addListener(GlassConfig::loading);
        bus.addListener(GlassConfig::reloading);
        bus.addListener(GlassNetwork::register);
        bus.addListener(GlassNetwork::tasks);
        // Runs at highest priority on the game bus and is not called for events already cancelled.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ExplosionHooks::captureCandidates);
        NeoForge.EVENT_BUS.addListener(PaneImpacts::impact);
        NeoForge.EVENT_BUS.addListener(PaneImpacts::unload);
        NeoForge.EVENT_BUS.addListener(PaneImpacts::tick);
        NeoForge.EVENT_BUS.addListener(HealingScheduler::tick);
        NeoForge.EVENT_BUS.addListener(HealingScheduler::unload);
        NeoForge.EVENT_BUS.addListener(MeleeHooks::tick);
    }
}
