package dev.pridetec.forge;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.forge.compat.TaczHooks;
import com.mojang.blaze3d.vertex.VertexBuffer;

import dev.pridetec.forge.mixin.ArrowAccess;
import dev.pridetec.forge.mixin.ArrowIgnored;
import dev.pridetec.forge.mixin.ExplosionAccess;
import dev.pridetec.forge.mixin.GameModeAccess;
import dev.pridetec.forge.mixin.ProjectileAccess;
import dev.pridetec.stubs.forge.ForgeGame;

import java.nio.file.Files;
import java.util.Arrays;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.service.MixinService;

/** The mod loads in the Forge stand-in as the loader starts it. */
class LoadingTest {
    @Test
    void modConstructsRegistersAndSetsUp() throws Exception {
        ForgeGame game = TestGame.boot();
        // Blocks and block entity type, registered from the deferred registers.
        assertSame(PrideTec.PANE.get(), BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("pridetec", "damaged_pane")));
        assertSame(PrideTec.CUBE.get(), BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("pridetec", "damaged_glass")));
        assertSame(PrideTec.DATA.get(), BuiltInRegistries.f_257049_.m_7745_(new ResourceLocation("pridetec", "glass")));
        // Configs, written to disk from their specs.
        assertTrue(Files.readString(game.directory.resolve("world/serverconfig/pridetec-server.toml")).contains("glassWhitelist"));
        assertTrue(Files.exists(game.directory.resolve("config/pridetec-client.toml")));
        // Network: the login phase sent the joining client a decoded copy of the server's gameplay config.
        assertEquals("gameplay-7/1.0.0", GlassNetwork.PROTOCOL);
        assertEquals(GlassConfig.serverCurrent(), GlassConfig.clientCurrent());
        assertNotSame(GlassConfig.serverCurrent(), GlassConfig.clientCurrent());
        // Listeners: the client subscriber on the mod bus wrapped the baked models of the mod's blocks.
        BlockState pane = PrideTec.PANE.get().m_49966_();
        assertEquals("PaneModel", game.client.m_91304_().m_119422_(BlockModelShaper.m_110895_(pane), pane).getClass().getSimpleName());
        // Mixins applied: accessors on their targets, handlers merged in (one that fails to apply stops the JVM).
        assertTrue(ArrowAccess.class.isAssignableFrom(AbstractArrow.class) && ArrowIgnored.class.isAssignableFrom(AbstractArrow.class));
        assertTrue(ProjectileAccess.class.isAssignableFrom(Projectile.class));
        assertTrue(ExplosionAccess.class.isAssignableFrom(Explosion.class));
        assertTrue(GameModeAccess.class.isAssignableFrom(ServerPlayerGameMode.class));
        assertTrue(merged(AbstractArrow.class, "glass$inside") && merged(AbstractArrow.class, "glass$waitForGeometry"));
        assertTrue(merged(Explosion.class, "glass$afterEvents"));
        assertTrue(merged(VertexBuffer.class, "glass$skipAbsentVertices"));
        // Common setup ran its work (failed work stops the boot): TaCZ detection loaded TaCZ's bullet class, which
        // carries the TaCZ hooks, and the warm-up ran. Whether the adapter turns active is TaczTest's business.
        assertTrue(MixinService.getService().getClassTracker().isClassLoaded("com.tacz.guns.entity.EntityKineticBullet"));
        assertTrue(TaczHooks.class.isAssignableFrom(Class.forName("com.tacz.guns.entity.EntityKineticBullet")));
        assertTrue(MixinService.getService().getClassTracker().isClassLoaded("dev.pridetec.forge.GlassPreparation"));
    }

    private static boolean merged(Class<?> target, String handler) {
        return Arrays.stream(target.getDeclaredMethods()).anyMatch(m -> m.getName().contains(handler));
    }
}
