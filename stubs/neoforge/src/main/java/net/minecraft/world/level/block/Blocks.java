// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Blocks (Mojang names): the vanilla blocks the mod and its runs use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5f, 6)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1, 3_600_000)));
    /**
     * A plain Block with a fixed water fluid state, not Minecraft's LiquidBlock with a level
     * property.
     */
    public static final Block WATER = register("water", new Block(Properties.of().liquid().strength(100)) {
        @Override protected FluidState getFluidState(BlockState state) { return FluidState.WATER; }
    });
    public static final Block GLASS = register("glass", new Block(glass()));
    /**
     * A plain Block here, where Minecraft uses TintedGlassBlock.
     */
    public static final Block TINTED_GLASS = register("tinted_glass", new Block(glass()));
    public static final Block WHITE_STAINED_GLASS = register("white_stained_glass", new StainedGlassBlock(glass()));
    public static final Block GLASS_PANE = register("glass_pane", new IronBarsBlock(glass()));
    public static final Block WHITE_STAINED_GLASS_PANE = register("white_stained_glass_pane", new StainedGlassPaneBlock(glass()));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(Properties.of().strength(5, 6).sound(SoundType.METAL).noOcclusion()));

    private static Properties glass() { return Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion(); }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }

    private Blocks() {}
}
