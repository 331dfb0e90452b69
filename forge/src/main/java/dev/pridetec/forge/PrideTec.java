/*
 * Mod entry point that registers the damaged pane and cube blocks and their shared block entity
 * type, the client and server configs, setup tasks, networking and game event listeners.
 */
package dev.pridetec.forge;

import dev.pridetec.forge.client.GlassClientConfig;
import dev.pridetec.forge.compat.TaczCompat;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

@Mod(PrideTec.ID)
public final class PrideTec {

	public static final String ID = "pridetec";

	/**
	 * Both deferred registers only take effect once attached to the mod bus in the constructor.
	 */
	private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(
			Registries.f_256747_, ID);
	private static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister
			.create(Registries.f_256922_, ID);

	/**
	 * Properties are copied from block f_50185_ and changed with m_60988_; CUBE copies f_50058_
	 * and also applies m_60955_.
	 */
	public static final RegistryObject<DamagedPane> PANE = BLOCKS.register("damaged_pane",
			() -> new DamagedPane(BlockBehaviour.Properties.m_60926_(Blocks.f_50185_).m_60988_()));
	public static final RegistryObject<DamagedGlass> CUBE = BLOCKS.register("damaged_glass",
			() -> new DamagedGlass(BlockBehaviour.Properties.m_60926_(Blocks.f_50058_).m_60988_().m_60955_()));
	/**
	 * The single GlassData type is valid for both blocks; its supplier calls PANE.get() and
	 * CUBE.get(), so it needs those entries resolved when it runs.
	 */
	public static final RegistryObject<BlockEntityType<GlassData>> DATA = ENTITIES.register("glass",
			() -> BlockEntityType.Builder.m_155273_(GlassData::new, PANE.get(), CUBE.get()).m_58966_(null));

	public PrideTec() {
		IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
		ModLoadingContext context = ModLoadingContext.get();
		// The client config is registered only on a client distribution; the server config is
		// always registered.
		if (FMLEnvironment.dist.isClient()) {
			context.registerConfig(ModConfig.Type.CLIENT, GlassClientConfig.SPEC);
		}
		context.registerConfig(ModConfig.Type.SERVER, GlassConfig.SPEC);

		// TaCZ compatibility and glass preparation run on the main thread during common setup.
		bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(TaczCompat::initialize));
		bus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(GlassPreparation::initialize));

		BLOCKS.register(bus);
		ENTITIES.register(bus);
		bus.addListener(GlassConfig::loading);
		bus.addListener(GlassConfig::reloading);
		bus.addListener(GlassConfig::unloading);
		GlassNetwork.register();
		// HIGHEST priority with receiveCanceled false: it runs before default-priority listeners
		// and is skipped for events already canceled.
		MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ExplosionHooks::captureCandidates);
		// The remaining game-bus listeners use default priority, and each event type is inferred
		// from the method reference's parameter.
		MinecraftForge.EVENT_BUS.addListener(PaneImpacts::impact);
		MinecraftForge.EVENT_BUS.addListener(PaneImpacts::unload);
		MinecraftForge.EVENT_BUS.addListener(PaneImpacts::tick);
		MinecraftForge.EVENT_BUS.addListener(HealingScheduler::tick);
		MinecraftForge.EVENT_BUS.addListener(HealingScheduler::unload);
		MinecraftForge.EVENT_BUS.addListener(MeleeHooks::tick);
	}
}
