package dev.pridetec.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.neoforge.client.GlassClientConfig;
import dev.pridetec.neoforge.compat.TaczCompat;
import dev.pridetec.stubs.neoforge.StandInGame;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** The mod loads as NeoForge loads it. */
class LoadingTest {
    @Test
    void modConstructsRegistersAndSetsUp() throws Exception {
        StandInGame game = TestGame.get();
        assertTrue(ModList.get().isLoaded(PrideTec.ID));
        assertSame(PrideTec.PANE.get(), BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("pridetec", "damaged_pane")));
        assertSame(PrideTec.CUBE.get(), BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("pridetec", "damaged_glass")));
        assertSame(PrideTec.DATA.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("pridetec", "glass")));
        // Both configs were read from their files on disk.
        assertTrue(GlassConfig.SPEC.isLoaded() && GlassClientConfig.SPEC.isLoaded());
        for (var config : ModList.get().getModContainerById(PrideTec.ID).orElseThrow().getConfigs())
            assertTrue(java.nio.file.Files.exists(game.configFile(config)), config.getFileName());
        // The payloads are registered, and the client's configuration task was answered: it is in the game.
        assertNotNull(NetworkRegistry.get(GlassNetwork.ConfigPayload.TYPE.id()));
        assertTrue(game.server.getPlayerList().getPlayers().contains(game.player));
        // A game-bus subscriber (DebugTracers) added its command.
        assertEquals(1, game.server.getCommands().performPrefixedCommand(new CommandSourceStack(game.player, Commands.LEVEL_GAMEMASTERS), "/pridetec debug tracers off"));
        // Common setup: TaCZ (its stand-in is on the test class path) was detected, and the warm-up ran.
        assertTrue(TaczCompat.active());
        assertTrue(TestGame.bootLog().contains("Glass startup preparation"), "GlassPreparation logs its time with -Dpridetec.renderMetrics=true");
    }
}
