package dev.pridetec.forge;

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

/**
 * Runs the glass-fracture, visual, state-encoding and packet-writing code once during
 * initialization using throwaway inputs at the origin position, and throws away every result. It
 * repeats this for 8 fracture variants on a pane block with two connection properties set. If the
 * system property pridetec.renderMetrics is true, it logs the elapsed time in milliseconds.
 */
final class GlassPreparation {
    static void initialize() {
        long started = System.nanoTime();
        ImpactMetrics.currentId();
        BlockState source = Blocks.f_50185_.m_49966_()
                .m_61124_(IronBarsBlock.f_52312_, true)
                .m_61124_(IronBarsBlock.f_52310_, true);
        BlockState target = PrideTec.PANE.get().m_49966_()
                .m_61124_(IronBarsBlock.f_52312_, true)
                .m_61124_(IronBarsBlock.f_52310_, true);
        GlassData.Visual pristine = new GlassData.Visual(source, GlassState.pristine(), true, GlassState.pristine(), null);
        for (int i = 0; i < 8; i++) {
            // Even i values pass 7.0 and odd values pass 20.0, and i itself is passed too, so each
            // iteration uses different input.
            GlassState fracture = GlassState.pristine().previewBullet(0.5, 0.5, i % 2 == 0 ? 7.0 : 20.0, i, 16);
            GlassData.Visual visual = new GlassData.Visual(source, fracture, true, GlassState.pristine(), null);
            // A fresh GlassData each time, so preview and apply always start from a new instance.
            GlassData data = new GlassData(BlockPos.f_121853_, target);
            data.preview(visual, 0L);
            data.apply(GlassData.prepare(new GlassData.Visual(source, fracture.refined(), true, GlassState.pristine(), null)));
            GlassState.decode(fracture.refined().compactEncode());
            // The buffer is used only for writing, and the finally block releases it even if a
            // write throws.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                new ShatterBurst(BlockPos.f_121853_, Block.m_49956_(source), Vec3.f_82478_, 2).write(buffer);
                ShardEvent event = ShardEvent.create(BlockPos.f_121853_, pristine, visual, 0L, Vec3.f_82478_, 0L);
                if (event != null) event.write(buffer);
            } finally { buffer.release(); }
        }
        if (Boolean.getBoolean("pridetec.renderMetrics")) {
            LoggerFactory.getLogger(GlassPreparation.class)
                    .info("Glass startup preparation: {} ms", (System.nanoTime() - started) / 1_000_000.0);
        }
    }

    private GlassPreparation() {
    }
}
