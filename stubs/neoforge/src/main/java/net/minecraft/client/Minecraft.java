// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft (Mojang names): the in-process client with its
// level mirror, task queue, particle engine, atlases, colours and baked models.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public class Minecraft {
    private static Minecraft instance;
    public ClientLevel level;
    public LocalPlayer player;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final Options options = new Options();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final BlockColors blockColors = new BlockColors();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final Camera camera = new Camera();
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
    private BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(models, null);
    private volatile Thread thread = Thread.currentThread();

    public Minecraft() {
        instance = this;
        blockEntityRenderDispatcher.camera = camera;
    }

    public static Minecraft getInstance() { return instance; }

    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public void tell(Runnable task) { tasks.add(task); }
    /** Runs at once on the client thread, else queues for the next tick. */
    public void execute(Runnable task) { if (isSameThread()) task.run(); else tasks.add(task); }
    /**
     * Only tasks queued before the call run, as a snapshot batch, so a task queued by one of them
     * waits for the next tick, unlike the real loop, which keeps polling until the queue is empty.
     */
    public void runAllTasks() {
        List<Runnable> batch = new ArrayList<>();
        for (Runnable task; (task = tasks.poll()) != null; ) batch.add(task);
        batch.forEach(Runnable::run);
    }

    public void tick() {
        // The client thread becomes whichever thread last called tick, so isSameThread follows the
        // caller; the real client fixes it when it is constructed.
        thread = Thread.currentThread();
        runAllTasks();
        if (level != null) level.tick(() -> true);
        particleEngine.tick();
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return atlases.computeIfAbsent(atlas, TextureAtlas::new)::getSprite;
    }
    public BlockColors getBlockColors() { return blockColors; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    /**
     * Returns the camera itself, where the real method returns the GameRenderer that holds the
     * camera.
     */
    public Camera gameRenderer() { return camera; }

    /**
     * Bakes a plain model for every registered block state (sprite block/<name>; translucent for stained
     * glass, cutout for other see-through blocks, solid otherwise), lets the mods modify the result, and
     * creates the block entity renderers.
     */
    public void bakeModels() {
        models.clear();
        var sprites = getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        for (Block block : BuiltInRegistries.BLOCK) {
            if (block == Blocks.AIR) continue;
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            TextureAtlasSprite sprite = sprites.apply(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()));
            // The render type is guessed from the block's class and from whether it lets skylight
            // through, where the game takes it from its render type table and the model files.
            RenderType type = block instanceof StainedGlassBlock || block instanceof StainedGlassPaneBlock ? RenderType.translucent()
                    : block.defaultBlockState().propagatesSkylightDown(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, net.minecraft.core.BlockPos.ZERO) ? RenderType.cutout() : RenderType.solid();
            for (BlockState state : block.getStateDefinition().getPossibleStates())
                models.put(BlockModelShaper.stateToModelLocation(state), SimpleBakedModel.bake(state, sprite, type));
        }
        ModLoader.postEvent(new ModelEvent.ModifyBakingResult(models));
        blockRenderer = new BlockRenderDispatcher(models, SimpleBakedModel.bake(Blocks.STONE.defaultBlockState(), sprites.apply(ResourceLocation.withDefaultNamespace("missingno")), RenderType.solid()));
        blockEntityRenderDispatcher.onResourceManagerReload();
    }

    /** One frame: the level stages are announced to the game bus; nothing reaches a GPU. */
    public void renderLevel(Matrix4f modelView, Matrix4f projection) {
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values())
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, camera, modelView, projection));
    }
}
