/*
 * Runs the glass fracture, refinement, block-entity update, state encoding and packet
 * serialization paths once per sample during startup and discards every result, so these code
 * paths have run before the first real impact. Eight samples fracture a pristine pane with
 * alternating inputs. Each sample previews and applies the fracture on a detached block entity
 * that is not placed in any level. It then round-trips the refined state through compact encoding
 * and writes a shatter burst and, when one is produced, a shard event into a throwaway buffer.
 */
package dev.pridetec.neoforge;

import dev.pridetec.core.GlassState;
import dev.pridetec.core.ImpactMetrics;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/** Warms glass fracture, encoding and packet paths at startup. */
final class GlassPreparation {
  static void initialize() {
    long started = System.nanoTime();
    ImpactMetrics.currentId();

    BlockState original = Blocks.GLASS_PANE.defaultBlockState()
        .setValue(IronBarsBlock.WEST, true)
        .setValue(IronBarsBlock.EAST, true);
    BlockState state = PrideTec.PANE.get().defaultBlockState()
        .setValue(IronBarsBlock.WEST, true)
        .setValue(IronBarsBlock.EAST, true);
    GlassData.Visual before = new GlassData.Visual(
        original, GlassState.pristine(), true, GlassState.pristine(), null);
    // Even samples pass 7.0 and odd samples pass 20.0 as the third argument, and the sample index
    // as the fourth, so both settings are exercised.
    for (int sample = 0; sample < 8; sample++) {
      GlassState fracture = GlassState.pristine()
          .previewBullet(0.5, 0.5, sample % 2 == 0 ? 7.0 : 20.0, sample, 16);
      GlassData.Visual visual = new GlassData.Visual(
          original, fracture, true, GlassState.pristine(), null);
      GlassData detached = new GlassData(BlockPos.ZERO, state);
      detached.preview(visual, 0L);
      detached.apply(GlassData.prepare(new GlassData.Visual(
          original, fracture.refined(), true, GlassState.pristine(), null)));
      GlassState.decode(fracture.refined().compactEncode());
      FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
      try {
        new ShatterBurst(BlockPos.ZERO, Block.getId(original),
            Vec3.ZERO, 2).write(buffer);
        ShardEvent shards = ShardEvent.create(BlockPos.ZERO, before,
            visual, 0L, Vec3.ZERO, 0L);
        // ShardEvent.create can return null, and then there is nothing to serialize.
        if (shards != null) {
          shards.write(buffer);
        }
      } finally {
        // Releasing in finally frees the Netty buffer even when a write throws.
        buffer.release();
      }
    }
    // Boolean.getBoolean is true only when the system property is set to the text "true", so
    // timing is logged only on request.
    if (Boolean.getBoolean("pridetec.renderMetrics")) {
      LoggerFactory.getLogger(GlassPreparation.class).info(
          "Glass startup preparation: {} ms", (System.nanoTime() - started) / 1_000_000.0);
    }
  }

  private GlassPreparation() {}
}
