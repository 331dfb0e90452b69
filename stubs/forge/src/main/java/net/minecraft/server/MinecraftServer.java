// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer (SRG names): levels, players, commands and the tick, with Forge's tick events; the block tags of the data packs on the class path.
package net.minecraft.server;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

public class MinecraftServer extends BlockableEventLoop<TickTask> {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private int tickCount;

    /** Starts with the block tags of the data packs loaded, as the server's resource reload binds them. */
    public MinecraftServer() { loadBlockTags(); }

    /**
     * Reads data/<namespace>/tags/blocks/<path>.json from every class path root (a file earlier on the class path hides
     * one at the same place later on) and binds the blocks each tag lists to the block registry.
     */
    private static void loadBlockTags() {
        Map<String, String> files = new LinkedHashMap<>();
        try {
            for (URL root : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                String url = root.toString();
                try (FileSystem jar = url.startsWith("jar:") ? FileSystems.newFileSystem(Path.of(new URI(url.substring(4, url.indexOf("!/"))))) : null) {
                    Path data = jar == null ? Path.of(root.toURI()) : jar.getPath("data");
                    try (Stream<Path> walk = Files.walk(data)) {
                        for (Path file : (Iterable<Path>) walk::iterator) {
                            String[] parts = data.relativize(file).toString().replace('\\', '/').split("/", 4);
                            if (parts.length == 4 && parts[1].equals("tags") && parts[2].equals("blocks") && parts[3].endsWith(".json"))
                                files.putIfAbsent(parts[0] + ":" + parts[3].substring(0, parts[3].length() - 5), Files.readString(file));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException failed) {
            throw new IllegalStateException("Block tags failed to load", failed);
        }
        Pattern values = Pattern.compile("\"values\"\\s*:\\s*\\[([^\\]]*)\\]"), entry = Pattern.compile("\"([^\"]+)\"");
        files.forEach((tag, json) -> {
            Matcher list = values.matcher(json);
            if (list.find()) for (Matcher id = entry.matcher(list.group(1)); id.find(); ) {
                Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id.group(1)));
                if (block != null) BuiltInRegistries.f_256975_.bindTag(TagKey.m_203882_(Registries.f_256747_, new ResourceLocation(tag)), block);
            }
        });
    }

    @Override protected TickTask m_6681_(Runnable runnable) { return new TickTask(tickCount, runnable); }

    public ServerLevel addLevel(ResourceKey<Level> dimension) { return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key)); }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    public int m_129921_() { return tickCount; }
    public PlayerList m_6846_() { return playerList; }
    public Commands m_129892_() { return commands; }

    /** tickServer: queued tasks, then the tick with Forge's server tick events around it. */
    public void m_5705_(BooleanSupplier hasTime) {
        m_18699_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, hasTime, this));
        ++tickCount;
        m_5703_(hasTime);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, hasTime, this));
    }

    /** tickChildren: each level with Forge's level tick events, then each player's tick events. */
    public void m_5703_(BooleanSupplier hasTime) {
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, hasTime));
            level.m_8793_(hasTime);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, hasTime));
        }
        for (ServerPlayer player : playerList.m_11314_().toArray(new ServerPlayer[0])) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
    }
}
