/*
 * Answers bullet-hole questions for TaCZ hits on glass. glass reports whether a position holds
 * glass this mod handles. remove drops a hole that started on glass when the adapter is on and the
 * point just behind the hit is no longer solid, or when a block without GlassData is no longer
 * supported glass.
 */
package dev.pridetec.forge.compat;

import dev.pridetec.forge.GlassConfig;
import dev.pridetec.forge.GlassData;
import dev.pridetec.forge.PaneImpacts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Decides whether TaCZ bullet holes belong to and stay on glass. */
public final class TaczDecals {
    /** Recognizes damaged glass with its block entity as well as supported intact glass. */
    public static boolean glass(Level level, BlockPos pos) {
        return level.m_7702_(pos) instanceof GlassData || PaneImpacts.supported(level.m_8055_(pos));
    }
    public static boolean remove(Level level, BlockPos pos, boolean bornOnGlass, Vec3 hit, Direction face) {
        // Holes not born on glass, or with the adapter off, are kept; the config is clientCurrent
        // when m_5776_ holds, otherwise current.
        if (!bornOnGlass || !TaczCompat.active() || !(level.m_5776_() ? GlassConfig.clientCurrent() : GlassConfig.current()).taczCompat()) {
            return false;
        }
        if (level.m_7702_(pos) instanceof GlassData d) {
            // The hit is made local to the block and moved 0.001 against the face, e.g. pos x 10,
            // hit x 11.0 and a face value of 1 sample at 0.999.
            double x = hit.f_82479_ - pos.m_123341_() - face.m_122429_() * 0.001;
            double y = hit.f_82480_ - pos.m_123342_() - face.m_122430_() * 0.001;
            double z = hit.f_82481_ - pos.m_123343_() - face.m_122431_() * 0.001;
            // The hole goes once that spot in the damaged pane is no longer solid.
            return !d.solid(x, y, z);
        }
        // Without the block entity, the hole stays only while the block is supported glass.
        return !PaneImpacts.supported(level.m_8055_(pos));
    }
    private TaczDecals() {}
}
