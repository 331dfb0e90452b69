// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer (Mojang names): levels, players, a task
// queue, the server tick, and the block tags of the data packs on the class path.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Commands commands;
    private volatile Thread serverThread = Thread.currentThread();
    private int tickCount;

    /** Starts a server with an overworld; listeners of RegisterCommandsEvent must already be on the game bus. */
    public MinecraftServer() {
        ServerLifecycleHooks.handleServerAboutToStart(this);
        loadBlockTags();
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        commands = new Commands();
    }

    /**
     * Binds every block tag that a data pack on the class path defines (data/NAMESPACE/tags/block/PATH.json):
     * the copies of one tag are merged in class path order ("replace" drops what came before), and "#tag"
     * entries take in the members of that tag.
     */
    private static void loadBlockTags() {
        ClassLoader loader = MinecraftServer.class.getClassLoader();
        Map<ResourceLocation, Set<String>> entries = new LinkedHashMap<>();
        try {
            Set<String> files = new TreeSet<>();
            for (URL root : Collections.list(loader.getResources("data"))) {
                URI uri = root.toURI();
                if (uri.getScheme().equals("jar")) try (FileSystem jar = FileSystems.newFileSystem(uri, Map.of())) { files.addAll(tagFiles(jar.getPath("data"))); }
                else files.addAll(tagFiles(Path.of(uri)));
            }
            for (String file : files) {
                String[] parts = file.split("/", 4); // namespace, "tags", "block", path.json
                Set<String> members = entries.computeIfAbsent(ResourceLocation.fromNamespaceAndPath(parts[0], parts[3].substring(0, parts[3].length() - 5)), k -> new LinkedHashSet<>());
                for (URL copy : Collections.list(loader.getResources("data/" + file)))
                    try (Reader reader = new InputStreamReader(copy.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject tag = JsonParser.parseReader(reader).getAsJsonObject();
                        if (tag.has("replace") && tag.get("replace").getAsBoolean()) members.clear();
                        for (JsonElement value : tag.getAsJsonArray("values"))
                            members.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                    }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Data packs could not be read", e);
        }
        for (ResourceLocation id : entries.keySet())
            BuiltInRegistries.BLOCK.bindTag(TagKey.create(Registries.BLOCK, id), blocks(id, entries, new HashSet<>()));
    }

    private static List<String> tagFiles(Path data) {
        try (Stream<Path> files = Files.walk(data)) {
            return files.map(file -> data.relativize(file).toString().replace('\\', '/'))
                    .filter(name -> name.matches("[^/]+/tags/block/.+\\.json")).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Set<Block> blocks(ResourceLocation tag, Map<ResourceLocation, Set<String>> entries, Set<ResourceLocation> visiting) {
        Set<Block> out = new LinkedHashSet<>();
        if (!visiting.add(tag)) return out;
        for (String entry : entries.getOrDefault(tag, Set.of())) {
            // Ids of unknown blocks are dropped without notice, even for required entries. The
            // game refuses to load a tag that has a missing required entry.
            if (entry.startsWith("#")) out.addAll(blocks(ResourceLocation.parse(entry.substring(1)), entries, visiting));
            else if (BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse(entry))) out.add(BuiltInRegistries.BLOCK.get(ResourceLocation.parse(entry)));
        }
        return out;
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }
    public PlayerList getPlayerList() { return playerList; }
    public GameRules getGameRules() { return gameRules; }
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
    public Commands getCommands() { return commands; }
    public int getTickCount() { return tickCount; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs at once on the server thread, else queues for the next tick. */
    public void execute(Runnable task) { if (isSameThread()) task.run(); else tasks.add(task); }
    public void tell(Runnable task) { tasks.add(task); }

    /**
     * Runs only the tasks queued when the call began, so tasks they queue wait for the next call.
     * The game keeps polling until the queue is empty.
     */
    public void runAllTasks() {
        List<Runnable> batch = new ArrayList<>();
        for (Runnable task; (task = tasks.poll()) != null; ) batch.add(task);
        batch.forEach(Runnable::run);
    }

    public void tickServer(BooleanSupplier hasTime) {
        // Whichever thread calls this becomes the server thread for isSameThread and execute. The
        // game's server thread stays fixed.
        serverThread = Thread.currentThread();
        tickCount++;
        // Queued tasks run here, before the Pre tick event, where the game runs them while waiting
        // between ticks.
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
        for (ServerLevel level : getAllLevels()) level.tick(hasTime);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
    }

    public void stopServer() {
        for (var player : List.copyOf(playerList.getPlayers())) playerList.remove(player);
        for (ServerLevel level : getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.handleServerStopped(this);
    }
}
