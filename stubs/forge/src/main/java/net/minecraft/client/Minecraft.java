// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft (SRG names): the in-process client, its level mirror, particles, models and packet handling.
package net.minecraft.client;

import java.util.function.Function;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkRegistry;

public class Minecraft extends BlockableEventLoop<Runnable> {
    private static Minecraft instance;
    public ClientLevel f_91073_;
    public final LevelRenderer f_91060_ = new LevelRenderer();
    public final ParticleEngine f_91061_ = new ParticleEngine();
    public final Options f_91066_ = new Options();
    private final TextureAtlas blockAtlas = new TextureAtlas(InventoryMenu.f_39692_);
    private final ModelManager modelManager = new ModelManager(blockAtlas);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
    private final BlockColors blockColors = new BlockColors();
    private final BlockEntityRenderDispatcher blockEntityRenderer = new BlockEntityRenderDispatcher();

    public Minecraft() { instance = this; blockEntityRenderer.f_112249_ = new Camera(); }

    public static Minecraft m_91087_() { return instance; }
    @Override protected Runnable m_6681_(Runnable runnable) { return runnable; }

    public BlockColors m_91298_() { return blockColors; }
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }
    public ModelManager m_91304_() { return modelManager; }
    public BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderer; }
    /**
     * The atlas argument is ignored and the block atlas answers for every location, unlike
     * Minecraft, which looks up the atlas named.
     */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) { return blockAtlas; }

    /** A connection whose packets this client handles: Forge channel packets at once, game packets on the client thread. */
    public Connection connectLocal() {
        Connection[] self = new Connection[1];
        self[0] = new Connection(packet -> {
            if (!NetworkRegistry.receive(self[0], packet)) execute(() -> handle(self[0], packet));
        }, true);
        return self[0];
    }

    /**
     * Only block updates, block entity data, and entity add and remove packets reach the mirror
     * level; any other packet is dropped, as is every packet while no level is set.
     */
    private void handle(Connection connection, Packet<?> packet) {
        ClientLevel level = f_91073_;
        if (level == null) return;
        if (packet instanceof ClientboundBlockUpdatePacket update) level.m_7731_(update.m_131749_(), update.m_131752_(), 19);
        else if (packet instanceof ClientboundBlockEntityDataPacket data) {
            BlockEntity entity = level.m_7702_(data.m_131703_());
            if (entity != null) entity.onDataPacket(connection, data);
        } else if (packet instanceof ClientboundAddEntityPacket add) {
            try {
                // Client copies are built through the entity class's (Level) constructor rather
                // than Minecraft's entity type factory, and a class without one is skipped.
                Entity entity = add.type().getConstructor(Level.class).newInstance(level);
                entity.m_20234_(add.id());
                entity.m_20084_(add.uuid());
                entity.m_146884_(add.position());
                entity.m_20256_(add.motion());
                level.m_7967_(entity);
            } catch (ReflectiveOperationException unsupported) {
                org.slf4j.LoggerFactory.getLogger(Minecraft.class).debug("No client copy of {}", add.type());
            }
        } else if (packet instanceof ClientboundRemoveEntitiesPacket remove) {
            Entity entity = level.m_6815_(remove.id());
            if (entity != null) entity.m_146870_();
        }
    }

    /** tick: queued tasks, the level and the particles. */
    public void m_91398_() {
        m_18699_();
        if (f_91073_ != null) f_91073_.tickLevel();
        f_91061_.m_107388_();
    }
}
