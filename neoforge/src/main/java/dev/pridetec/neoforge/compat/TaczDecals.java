/*
 * Decides whether a block counts as glass for bullet-hole decals, and whether a decal flagged born
 * should be removed while the adapter and its compat switch are on. With glass data, removal
 * follows whether the point under the decal is still solid; otherwise it follows whether the block
 * is still supported glass.
 */
package dev.pridetec.neoforge.compat;

import dev.pridetec.neoforge.GlassConfig;
import dev.pridetec.neoforge.GlassData;
import dev.pridetec.neoforge.PaneImpacts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TaczDecals {
   public static boolean glass(Level level, BlockPos pos) {
      return level.getBlockEntity(pos) instanceof GlassData || PaneImpacts.supported(level.getBlockState(pos));
   }

   public static boolean remove(Level level, BlockPos pos, boolean born, Vec3 origin, Direction face) {
      if (!born
         || !TaczCompat.active()
         || !(level.isClientSide() ? GlassConfig.clientCurrent() : GlassConfig.current()).taczCompat()) {
         return false;
      } else if (level.getBlockEntity(pos) instanceof GlassData data) {
         // Sample just inside the face the decal sits on.
         double x = origin.x - pos.getX() - face.getStepX() * 0.001;
         // For a decal on the up face at y equal to pos.getY() + 1, y becomes 1 - 0.001 = 0.999.
         double y = origin.y - pos.getY() - face.getStepY() * 0.001;
         double z = origin.z - pos.getZ() - face.getStepZ() * 0.001;
         return !data.solid(x, y, z);
      } else {
         return !PaneImpacts.supported(level.getBlockState(pos));
      }
   }

   private TaczDecals() {
   }
}
