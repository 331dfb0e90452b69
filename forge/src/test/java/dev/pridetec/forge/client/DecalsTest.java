/*
 * Checks on the client that TaCZ bullet-hole decals on glass disappear once the hole reaches the
 * client, while decals on another block stay. A bullet crosses a pane and then hits the block
 * placed three blocks behind it. New decals are collected in the order they appear, then the test
 * waits for the client's glass to show removed fragments.
 */
package dev.pridetec.forge.client;

import static org.junit.jupiter.api.Assertions.*;

import com.tacz.guns.client.particle.BulletHoleParticle;
import com.tacz.guns.entity.EntityKineticBullet;

import dev.pridetec.forge.ClientGame;
import dev.pridetec.forge.GlassData;
import dev.pridetec.stubs.forge.ForgeGame;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** On the client: TaCZ bullet-hole decals on glass go once the glass there is gone. */
class DecalsTest {
    static List<Particle> decals() {
        // Keeps only the BulletHoleParticle instances among the client's particles.
        return ClientGame.game().client.f_91061_.particles().stream().filter(p -> p instanceof BulletHoleParticle).toList();
    }

    @Test
    void decalOnGlassGoesWhenTheHoleReachesTheClientAndDecalOnStoneStays() throws Exception {
        ForgeGame game = ClientGame.game();
        BlockPos pane = ClientGame.pane(new BlockPos(20, 64, 40));
        // A non-glass target block at pane z + 3, behind the pane along the bullet's path.
        game.level.m_46597_(pane.m_7918_(0, 0, 3), Blocks.f_50069_.m_49966_());
        List<Particle> before = decals();
        EntityKineticBullet bullet = ClientGame.spawn(new EntityKineticBullet(game.level), Vec3.m_82512_(pane).m_82520_(0, 0, -6), new Vec3(0, 0, 2));
        bullet.m_5602_(game.player);
        // The client's copy of the bullet marks the pane it crosses, then the stone behind it.
        Set<Particle> seen = new LinkedHashSet<>();
        assertTrue(game.tickUntil(() -> {
            decals().stream().filter(p -> !before.contains(p)).forEach(seen::add);
            return seen.size() == 2;
        }, 20) >= 0);
        List<Particle> made = List.copyOf(seen);
        // Waits up to 1000 ticks for the client's copy of the glass to have at least one removed
        // fragment.
        assertTrue(game.tickUntil(() -> game.client.f_91073_.m_7702_(pane) instanceof GlassData data && data.glass().removed().cardinality() > 0, 1000) >= 0);
        game.tick();
        // After one more tick, the pane's decal reports false and the block's decal still reports
        // true.
        assertFalse(made.get(0).m_107276_());
        assertTrue(made.get(1).m_107276_());
    }
}
