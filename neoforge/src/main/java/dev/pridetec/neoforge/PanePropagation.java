/*
 * Spreads an impact on a glass pane or bar block to its up-to-four neighbours that lie in the
 * plane of the hit, skipping the two directions along the normal axis. Each neighbour that is
 * loaded, eligible, made of the same block and, for bars, linked to the source, gets a new impact
 * queued through PaneImpacts. Bullet hits always spread, as an aimed shockwave whose energy falls
 * with distance; other sources spread only when the config enables propagation, as a weaker copy
 * of the original hit.
 */
package dev.pridetec.neoforge;

import dev.pridetec.core.GameplayConfig;
import dev.pridetec.core.GameplayRules;
import dev.pridetec.core.GlassVolume;
import dev.pridetec.core.ShockwaveRules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class PanePropagation {
	/**
	 * normalAxis is an index into Direction.Axis.values(), so 0, 1 and 2 mean X, Y and Z.
	 */
	public static void spread(ServerLevel level, BlockPos origin, BlockState source, Vec3 position,
            Vec3 velocity, double energy, GameplayConfig config, Entity entity, int normalAxis,
            GameplayRules.Source sourceKind) {
		boolean bulletShockwave = sourceKind == GameplayRules.Source.BULLET;
        if (!bulletShockwave && !config.propagation()) return;
		boolean bar = source.getBlock() instanceof IronBarsBlock;
		Direction.Axis axis = Direction.Axis.values()[normalAxis];
		for (Direction direction : Direction.values()) {
			if (direction.getAxis() == axis) continue;
			BlockPos target = origin.relative(direction);
			if (!level.hasChunkAt(target)
                    || !PaneImpacts.eligibleAt(level, target)) continue;
			// A block that is already cracked keeps its original state in GlassData, so that state
			// is what gets compared, not the cracked block's current state.
			BlockState state = level.getBlockEntity(target) instanceof GlassData data
                    ? data.original() : level.getBlockState(target);
			// Non-bar sources count as connected to any neighbour. Bars need facing arms, unless
			// this is a bullet shockwave and the neighbour runs in the same plane.
			boolean connected = !bar || connected(source, state, direction, axis)
                    || (bulletShockwave && samePlane(source, state, axis));
			if (!GameplayRules.propagates(
                    true,
                    true,
                    state.getBlock() == source.getBlock(),
                    connected
            )) continue;
            if (bulletShockwave) {
                // Contact point in the neighbour's own block space, so the coordinates
                // ShockwaveRules returns are local offsets from the target's lower corner.
                Vec3 local = position.subtract(Vec3.atLowerCornerOf(target));
                double cx = ShockwaveRules.coordinate(local.x);
                double cy = ShockwaveRules.coordinate(local.y);
                double cz = ShockwaveRules.coordinate(local.z);
                if (state.getBlock() instanceof IronBarsBlock) {
                    // With normal Z the pane runs along X, so x is clamped using the west and east
                    // arms. Otherwise z is clamped using the north and south arms.
                    boolean x = axis == Direction.Axis.Z;
                    // Keep the contact point inside the neighbouring pane's actual extent
                    double minimum = state.getValue(
                            x ? IronBarsBlock.WEST : IronBarsBlock.NORTH
                    ) ? 0.0 : 0.4375;
                    double maximum = state.getValue(
                            x ? IronBarsBlock.EAST : IronBarsBlock.SOUTH
                    ) ? 1.0 : 0.5625;
                    // The 0.015 margin keeps the point strictly inside. With no west arm, minimum
                    // is 0.4375 and cx ends up at least 0.4525.
                    if (x) cx = Math.max(minimum + 0.015, Math.min(maximum - 0.015, cx));
                    else cz = Math.max(minimum + 0.015, Math.min(maximum - 0.015, cz));
                }
                Vec3 entry = Vec3.atLowerCornerOf(target).add(cx, cy, cz);
                // The square root of a square is just the absolute gap along the step direction's
                // axis between the raw and adjusted contact coordinate. This gap drives the
                // falloff in ShockwaveRules.energy.
                double distance = Math.sqrt(Math.pow(
                        local.get(direction.getAxis()) - switch (direction.getAxis()) {
                            case X -> cx;
                            case Y -> cy;
                            case Z -> cz;
                        },
                        2.0
                ));
                GlassVolume.Vec3 directionRay = ShockwaveRules.ray(
                        normalAxis,
                        new GlassVolume.Vec3(
                                velocity.x,
                                velocity.y,
                                velocity.z
                        ));
                Vec3 ray = new Vec3(directionRay.x(), directionRay.y(), directionRay.z());
                // Snaps the entry onto the neighbour's centre plane along the normal axis, since
                // the pane slab sits at 0.5 in its block.
                entry = switch (axis) {
                    case X -> new Vec3(target.getX() + 0.5, entry.y, entry.z);
                    case Y -> new Vec3(entry.x, target.getY() + 0.5, entry.z);
                    case Z -> new Vec3(entry.x, entry.y, target.getZ() + 0.5);
                };
                PaneImpacts.enqueue(
                        level,
                        target,
                        entry.subtract(ray.scale(0.5)),
                        ray,
                        new GameplayRules.SourceFacts(
                                GameplayRules.Source.SHOCKWAVE,
                                0.0,
                                ShockwaveRules.energy(energy, distance),
                                0
                        ),
                        config,
                        entity,
                        ItemStack.EMPTY,
                        null,
                        false,
                        true
                );
            } else {
                // Moves the original hit point one block toward the neighbour and keeps the same
                // velocity.
                Vec3 entry = position.add(
                        Vec3.atLowerCornerOf(direction.getNormal()));
                PaneImpacts.enqueue(
                        level,
                        target,
                        entry, velocity,
                        new GameplayRules.SourceFacts(
                                GameplayRules.Source.PROPAGATION,
                                0.0,
                                Math.min(1.5, energy * 0.2),
                                0
                        ),
                        config,
                        entity,
                        ItemStack.EMPTY,
                        null,
                        false,
                        true
                );
            }
        }
    }

    /**
     * A bar with east or west arms, or with no north or south arms (a lone post), counts as
     * running along X. Normal Z needs that X run, normal X needs a north–south run, and normal Y
     * never matches.
     */
    private static boolean samePlane(BlockState a, BlockState b, Direction.Axis axis) {
        if (!(b.getBlock() instanceof IronBarsBlock)) return false;
        boolean bx = b.getValue(IronBarsBlock.EAST)
                || b.getValue(IronBarsBlock.WEST)
                || (!b.getValue(IronBarsBlock.NORTH)
                && !b.getValue(IronBarsBlock.SOUTH));
        boolean bz = b.getValue(IronBarsBlock.NORTH)
                || b.getValue(IronBarsBlock.SOUTH);
        return axis == Direction.Axis.Z ? bx : axis == Direction.Axis.X && bz;
    }

	private static boolean connected(BlockState a, BlockState b, Direction direction, Direction.Axis axis) {
		if (!(b.getBlock() instanceof IronBarsBlock)) return false;
		boolean ax = a.getValue(IronBarsBlock.EAST) || a.getValue(IronBarsBlock.WEST)
                || (!a.getValue(IronBarsBlock.NORTH) && !a.getValue(IronBarsBlock.SOUTH));
		boolean az = a.getValue(IronBarsBlock.NORTH) || a.getValue(IronBarsBlock.SOUTH);
		boolean bx = b.getValue(IronBarsBlock.EAST) || b.getValue(IronBarsBlock.WEST)
                || (!b.getValue(IronBarsBlock.NORTH) && !b.getValue(IronBarsBlock.SOUTH));
		boolean bz = b.getValue(IronBarsBlock.NORTH) || b.getValue(IronBarsBlock.SOUTH);
		// Both bars must run across the hit plane, using the same lone-post rule as samePlane.
		if (!(axis == Direction.Axis.Z ? ax && bx : az && bz)) return false;
		// A horizontal step needs the source's arm and the neighbour's opposite arm both present.
		// Vertical steps pass once the plane check above holds.
		return switch (direction) {
			case EAST -> ax && bx && a.getValue(IronBarsBlock.EAST) && b.getValue(IronBarsBlock.WEST);
			case WEST -> ax && bx && a.getValue(IronBarsBlock.WEST) && b.getValue(IronBarsBlock.EAST);
			case NORTH -> az && bz && a.getValue(IronBarsBlock.NORTH) && b.getValue(IronBarsBlock.SOUTH);
			case SOUTH -> az && bz && a.getValue(IronBarsBlock.SOUTH) && b.getValue(IronBarsBlock.NORTH);
			case UP, DOWN -> true;
		};
    }

    private PanePropagation() {}
}
