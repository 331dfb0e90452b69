package dev.pridetec.example.neoforge;

import dev.pridetec.core.GlassState;
import dev.pridetec.neoforge.GlassData;
import dev.pridetec.neoforge.PaneImpacts;
import dev.pridetec.stubs.neoforge.StandInGame;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * The neoforge port as the game runs it: the stand-in loader boots the mod, a glass pane stands in a
 * stone frame, the player shoots an arrow at it, and the game ticks until the mod has dealt with the
 * hit. Prints the pane's block, its cracks and hole, and where the arrow ended.
 */
public final class ArrowAtPane {
    public static void main(String[] args) throws Exception {
        StandInGame game = StandInGame.start(Path.of("target", "run"));
        ServerLevel level = game.level;
        BlockPos pane = new BlockPos(0, 64, 8);
        level.setBlock(pane, Blocks.GLASS_PANE.defaultBlockState(), Block.UPDATE_ALL);
        // The frame: stone below and on both sides (the pane joins them), and a wall behind to stop the arrow.
        for (BlockPos stone : new BlockPos[] {pane.below(), pane.relative(Direction.WEST), pane.relative(Direction.EAST)})
            level.setBlock(stone, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++)
            level.setBlock(pane.offset(x, y, 4), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);

        Arrow arrow = new Arrow(level, 0.5, 64.5, 4.5, ItemStack.EMPTY);
        arrow.setOwner(game.player);
        arrow.setDeltaMovement(0, 0, 3.0);
        level.addFreshEntity(arrow);
        int[] held = {0};
        int ticks = game.tickUntil(() -> {
            if (PaneImpacts.pending(arrow)) held[0]++;
            PaneImpacts.Stats work = PaneImpacts.stats(level);
            return !PaneImpacts.pending(arrow) && work.queued() == 0 && work.inFlight() == 0 && (arrow.isInGround() || arrow.isRemoved());
        }, 200);

        System.out.printf(Locale.ROOT, "pane at %s: %s%n", pane, BuiltInRegistries.BLOCK.getKey(level.getBlockState(pane).getBlock()));
        if (level.getBlockEntity(pane) instanceof GlassData data) {
            GlassState glass = data.glass();
            System.out.printf(Locale.ROOT, "  original block: %s%n", BuiltInRegistries.BLOCK.getKey(data.original().getBlock()));
            System.out.printf(Locale.ROOT, "  cracks: %d lines from %d hit(s)%n", glass.cracks().size(), glass.hits().size());
            for (GlassState.Hit hit : glass.hits())
                System.out.printf(Locale.ROOT, "    hit at u=%.3f v=%.3f, energy %.2f%n", hit.u(), hit.v(), hit.energy());
            System.out.printf(Locale.ROOT, "  hole: %d of %d fragments removed, %.1f%% of the glass left, open at the hit: %s%n",
                    glass.removed().cardinality(), glass.fragments().size(), 100 * data.remainingMaterial(),
                    glass.hits().isEmpty() ? "-" : !glass.solid(glass.hits().getFirst().u(), glass.hits().getFirst().v()));
        } else {
            System.out.println("  no GlassData: the mod left the pane alone");
        }
        Vec3 end = arrow.position();
        System.out.printf(Locale.ROOT, "arrow: held for %d tick(s) while the mod worked; after %d ticks at (%.2f, %.2f, %.2f), %s%n",
                held[0], ticks, end.x, end.y, end.z, arrow.isRemoved() ? "removed" : arrow.isInGround() ? "stuck in "
                        + BuiltInRegistries.BLOCK.getKey(level.getBlockState(BlockPos.containing(end.add(0, 0, 0.1))).getBlock()) : "flying");
        game.stop();
        System.exit(0);
    }

    private ArrowAtPane() {}
}
