/*
 * Exercises the glass damage model through its public entry points: pane impacts, bullets and
 * shockwaves on GlassState, ray hits on GlassVolume, source gating in GameplayRules, byte
 * encodings, and shard geometry from ShardBurstGeometry. Each test starts from pristine states
 * with fixed seeds, so the random crack patterns repeat from run to run. The assertions compare
 * areas, volumes and crack lists rather than exact shapes. Where a call should change nothing,
 * assertSame checks that the very same instance comes back.
 */
package dev.pridetec.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.pridetec.core.GameplayRules.Source;
import dev.pridetec.core.GlassVolume.Face;
import dev.pridetec.core.GlassVolume.Vec3;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Pane and cube damage: cracks, holes, encodings and the shards they leave. */
class GlassDamageTest {
    private static final GameplayConfig CONFIG = GameplayConfig.DEFAULT;
    /**
     * Both points sit at x = y = 0.5, one before z = 0 and one past z = 1, so a ray between them
     * crosses the cube along z and, as the assertions expect, enters through Z_MIN.
     */
    private static final Vec3 FRONT = new Vec3(0.5, 0.5, -1), BACK = new Vec3(0.5, 0.5, 2);

    @Test
    void paneImpactsCrackWeakAndHoleStrong() {
        GlassState pristine = GlassState.pristine();
        // Energy 2 is expected to crack without removing any area, while energy 8 at the same
        // point must open a hole there.
        GlassState cracked = pristine.impact(0.5, 0.5, 2, 7L, 16);
        assertFalse(cracked.cracks().isEmpty());
        assertEquals(1.0, cracked.remainingArea(), 1e-9);
        GlassState holed = pristine.impact(0.5, 0.5, 8, 7L, 16);
        assertTrue(holed.remainingArea() < 1.0);
        assertFalse(holed.solid(0.5, 0.5));
        // A hit in an existing hole changes nothing, and the same instance comes back.
        assertSame(holed, holed.impact(0.5, 0.5, 8, 9L, 16));
        // A u of 1.5 lies outside the unit pane, and the overload without a web limit must reject
        // it.
        assertThrows(IllegalArgumentException.class, () -> pristine.impact(1.5, 0.5, 2, 1L));
    }

    @Test
    void bulletsAccumulateAndShockwavesNeedNearbyEnergy() {
        GlassState once = GlassState.pristine().bullet(0.5, 0.5, 2, 3L, 16);
        assertFalse(once.cracks().isEmpty());
        // The second bullet lands elsewhere with energy 6 and must lose area compared with the
        // single cracked pane.
        GlassState twice = once.bullet(0.3, 0.3, 6, 4L, 16);
        assertTrue(twice.remainingArea() < once.remainingArea());
        GlassState shock = GlassState.pristine().shockwave(0.5, 0.5, 6, 3L, 16);
        assertEquals(1.0, shock.remainingArea(), 1e-9, "a lone shockwave below 12 only cracks");
        // The second shockwave lands 0.05 from the first with energy 8, and only then does area
        // go, so a shockwave needs earlier energy nearby to break through.
        assertTrue(shock.shockwave(0.5, 0.55, 8, 5L, 16).remainingArea() < 1.0);
    }

    @Test
    void paneRulesGateBySource() {
        GlassState pristine = GlassState.pristine();
        // The same position, energy and seed are reused below, so only the source decides the
        // outcome.
        GlassState holed = GameplayRules.pane(pristine, 0.5, 0.5, 8, 1L, Source.ARROW, CONFIG);
        assertTrue(holed.remainingArea() < 1.0);
        // Crack-only sources never remove area, bullets in holes do nothing, heavy bullets shatter.
        assertEquals(1.0, GameplayRules.pane(pristine, 0.5, 0.5, 8, 1L, Source.MELEE, CONFIG).remainingArea(), 1e-9);
        assertSame(holed, GameplayRules.pane(holed, 0.5, 0.5, 8, 1L, Source.BULLET, CONFIG));
        // Energy 30 from a bullet leaves no area at all.
        assertEquals(0, GameplayRules.pane(pristine, 0.5, 0.5, 30, 1L, Source.BULLET, CONFIG).remainingArea());
    }

    @Test
    void cubeRaysCrackAndHoleTheEntryFace() {
        GlassVolume pristine = GlassVolume.pristine();
        // A weak ray cracks only the face it enters, leaving the volume whole.
        GlassVolume cracked = pristine.impactRay(FRONT, BACK, 2, 5L);
        assertEquals(1.0, cracked.remainingVolume(), 1e-9);
        assertFalse(cracked.cracks(Face.Z_MIN).isEmpty());
        GlassVolume holed = pristine.impactRay(FRONT, BACK, 8, 5L);
        assertTrue(holed.remainingVolume() < 1.0);
        assertEquals(Face.Z_MIN, holed.impacts().getLast().face());
        assertFalse(holed.solid(new Vec3(0.5, 0.5, 0.02)));
        // A ray at x = y = 3 never touches the cube.
        assertSame(pristine, pristine.impactRay(new Vec3(3, 3, -1), new Vec3(3, 3, 2), 8, 5L), "a miss changes nothing");

        GlassVolume bullet = pristine.bulletRay(FRONT, BACK, 2, 5L, 16);
        assertNotSame(pristine, bullet);
        assertFalse(bullet.cracks(Face.Z_MIN).isEmpty());
        // The second bullet hits a different spot on the already cracked cube and removes volume,
        // mirroring the pane case.
        GlassVolume shot = bullet.bulletRay(new Vec3(0.3, 0.3, -1), new Vec3(0.3, 0.3, 2), 6, 6L, 16);
        assertTrue(shot.remainingVolume() < 1.0);
        assertEquals(Face.Z_MIN, shot.impacts().getLast().face());

        GlassVolume shock = pristine.shockwaveRay(new Vec3(-1, 0.5, 0.5), new Vec3(2, 0.5, 0.5), 6, 5L, 16);
        assertEquals(1.0, shock.remainingVolume(), 1e-9);
        assertFalse(shock.cracks(Face.X_MIN).isEmpty());
        // A lone shockwave at 6 only cracks X_MIN; a second one 0.05 away along y, routed through
        // GameplayRules, breaks material out.
        assertTrue(GameplayRules.cube(shock, new Vec3(-1, 0.5, 0.55), new Vec3(2, 0.5, 0.55), 8, 6L,
            Source.SHOCKWAVE, CONFIG).remainingVolume() < 1.0);
    }

    @Test
    void cubeRulesGateBySource() {
        GlassVolume pristine = GlassVolume.pristine();
        // Checks in order: a miss returns the same instance, energy 30 empties the cube, HEAT at
        // energy 8 removes nothing, and BULLET at energy 8 removes some volume.
        assertSame(pristine, GameplayRules.cube(pristine, new Vec3(3, 3, -1), new Vec3(3, 3, 2), 8, 1L, Source.BULLET, CONFIG));
        assertEquals(0, GameplayRules.cube(pristine, FRONT, BACK, 30, 1L, Source.BULLET, CONFIG).remainingVolume());
        assertEquals(1.0, GameplayRules.cube(pristine, FRONT, BACK, 8, 1L, Source.HEAT, CONFIG).remainingVolume(), 1e-9);
        assertTrue(GameplayRules.cube(pristine, FRONT, BACK, 8, 1L, Source.BULLET, CONFIG).remainingVolume() < 1.0);
    }

    @Test
    void supportShattersCutOffMaterial() {
        GlassVolume holed = GlassVolume.pristine().impactRay(FRONT, BACK, 8, 5L);
        // Support is given either as a face bitmask built from 1 << ordinal or as a map of contact
        // polygons per face; Y_MIN support with 5 keeps the holed cube unchanged.
        assertSame(holed, holed.supported(1 << Face.Y_MIN.ordinal(), 5));
        // An empty mask, like the empty map below, leaves nothing holding the cube, so all volume
        // goes.
        assertEquals(0, holed.supported(0, 5).remainingVolume());
        // The same Y_MIN support with 99 instead of 5 also shatters everything.
        assertEquals(0, holed.supported(1 << Face.Y_MIN.ordinal(), 99).remainingVolume());
        assertSame(holed, holed.supported(Map.of(Face.Y_MIN, List.of(Polygons.UNIT)), 5));
        assertEquals(0, holed.supported(Map.of(), 5).remainingVolume());
        // A contact that lies wholly inside the hole holds nothing up.
        List<Polygons.P> inHole = List.of(new Polygons.P(0.45, 0.45), new Polygons.P(0.55, 0.45),
            new Polygons.P(0.55, 0.55), new Polygons.P(0.45, 0.55));
        assertEquals(0, holed.supported(Map.of(Face.Z_MIN, List.of(inHole)), 5).remainingVolume());
    }

    /** A regular polygon of n corners, a round hole to cut. */
    private static List<Polygons.P> round(double x, double y, double r, int n) {
        List<Polygons.P> corners = new java.util.ArrayList<>();
        // Corners run counter-clockwise from (x + r, y); x = y = 0.5, r = 0.1, n = 4 gives (0.6,
        // 0.5), (0.5, 0.6), (0.4, 0.5), (0.5, 0.4).
        for (int i = 0; i < n; i++) corners.add(new Polygons.P(x + r * Math.cos(2 * Math.PI * i / n), y + r * Math.sin(2 * Math.PI * i / n)));
        return corners;
    }

    @Test
    void encodingsRoundTrip() {
        // One strong hit that holes and one weak hit that only cracks, so the round trip covers
        // removed area as well as cracks.
        GlassState pane = GlassState.pristine().impact(0.5, 0.5, 8, 11L, 16).impact(0.2, 0.8, 2, 12L, 16);
        GlassState paneBack = GlassState.decode(pane.encode());
        assertEquals(pane.cracks(), paneBack.cracks());
        assertEquals(pane.remainingArea(), paneBack.remainingArea(), 1e-12);

        // A preview over a pane whose own encoding is past the 32700 bytes decode takes as a chain
        // base could not be loaded again, so it destroys the pane.
        java.util.Random random = new java.util.Random(19);
        GlassState heavy = GlassState.pristine();
        // Sixty-four weak random hits with a web limit of 64, then a 140-corner cut at the left
        // border, inflate the encoding past the asserted size.
        for (int i = 0; i < 64; i++) heavy = heavy.impact(random.nextDouble(), random.nextDouble(), 1, random.nextLong(), 64);
        heavy = heavy.cut(List.of(round(0, 0.5, 0.05, 140)));
        assertTrue(heavy.encode().length > 32700);
        assertEquals(0, heavy.previewBullet(0.5, 0.5, 2, 1L, 64).remainingArea());
        // So does a cut whose cells, removed ones at the end included, pass the 512 decode takes.
        List<Polygons.P> rightStrip = List.of(new Polygons.P(0.6, -0.1), new Polygons.P(1.1, -0.1), new Polygons.P(1.1, 1.1), new Polygons.P(0.6, 1.1));
        // The 128-corner hole plus the right-hand strip already produce many cells before the
        // third cut below.
        GlassState twiceHoled = GlassState.pristine().cut(List.of(round(0.5, 0.5, 0.2, 128))).cut(List.of(rightStrip));
        assertEquals(0, twiceHoled.cut(List.of(round(0.15, 0.5, 0.1, 30))).remainingArea());

        GlassVolume crackedOnly = GlassVolume.pristine().impactRay(FRONT, BACK, 2, 5L);
        GlassVolume cube = crackedOnly.impactRay(new Vec3(0.3, -1, 0.3), new Vec3(0.3, 2, 0.3), 8, 6L);
        for (GlassVolume volume : List.of(crackedOnly, cube)) {
            GlassVolume back = GlassVolume.decode(volume.encode());
            assertEquals(volume.remainingVolume(), back.remainingVolume(), 1e-12);
            assertEquals(volume.collisionBoxes(), back.collisionBoxes());
            for (Face face : Face.values()) assertEquals(volume.cracks(face), back.cracks(face));
        }

        // The full-arity constructor, including an ImpactPolicy, must survive encode and decode
        // unchanged.
        GameplayConfig config = new GameplayConfig(false, true, true, true, 2, 1.5, false, true, 40, 20, 8, true,
            new ImpactPolicy(1, 2, 1, 1, 0.5, 0, List.of("#minecraft:impermeable"), List.of(), List.of("minecraft:the_end"), false),
            30, false, 2, 1.2);
        assertEquals(config, GameplayConfig.decode(config.encode()));
        // One extra byte after a valid encoding must be rejected, as must ten zero bytes.
        byte[] trailing = java.util.Arrays.copyOf(config.encode(), config.encode().length + 1);
        assertThrows(IllegalArgumentException.class, () -> GameplayConfig.decode(trailing));
        assertThrows(IllegalArgumentException.class, () -> GameplayConfig.decode(new byte[10]));
    }

    @Test
    void shardsComeFromLostGlassOnly() {
        GlassState pristine = GlassState.pristine();
        GlassState holed = pristine.impact(0.5, 0.5, 8, 7L, 16);
        // Shards come from the area lost between pristine and holed, and each must carry the axis
        // passed in, 2.
        List<ShardBurstGeometry.Shape> shards = ShardBurstGeometry.pane(pristine, holed, 2, 0.4375, 0.5625);
        assertFalse(shards.isEmpty());
        for (var shard : shards) assertEquals(2, shard.axis());
        // A weak hit removes no area, so it yields no shards.
        assertTrue(ShardBurstGeometry.pane(pristine, pristine.impact(0.5, 0.5, 2, 7L), 2, 0, 1).isEmpty());

        GlassVolume before = GlassVolume.pristine();
        GlassVolume after = before.impactRay(FRONT, BACK, 8, 5L);
        List<ShardBurstGeometry.Shape> cubeShards = ShardBurstGeometry.cube(before, after);
        assertFalse(cubeShards.isEmpty());
        assertTrue(ShardBurstGeometry.cube(before, before).isEmpty());
        // Thirty copies of one shard are trimmed to at most MAX_SHARDS.
        assertTrue(ShardBurstGeometry.select(java.util.Collections.nCopies(30, cubeShards.get(0))).size() <= ShardBurstGeometry.MAX_SHARDS);
    }

    @Test
    void energyFollowsTheConfig() {
        var arrow = new GameplayRules.SourceFacts(Source.ARROW, 3, 2, 0);
        assertTrue(GameplayRules.energy(arrow, CONFIG) > 0);
        // This twelve-argument config gives the same arrow zero energy.
        GameplayConfig noArrows = new GameplayConfig(false, true, true, false, 1, 1, true, false, 1200, 200, 16, false);
        assertEquals(0, GameplayRules.energy(arrow, noArrows));
        // An explosion whose second fact is 30 must come out at exactly 3 energy under this
        // config.
        assertEquals(3, GameplayRules.energy(new GameplayRules.SourceFacts(Source.EXPLOSION, 0, 30, 0),
            new GameplayConfig(true, true, true, false, 10, 1, true, false, 1200, 200, 16, false)), 1e-9);
        assertTrue(GameplayRules.energy(new GameplayRules.SourceFacts(Source.MELEE, 0, 0, 0, true), CONFIG) <= 3);
        assertFalse(GameplayRules.canMelee(true, true, 5, 10));
        assertTrue(GameplayRules.canMelee(true, false, 5, 10));
        assertFalse(GameplayRules.canHeal(true, true, true, true));
        assertTrue(ImpactPolicy.DEFAULT.allows("minecraft:glass", tag -> false, "minecraft:overworld"));
        // The policy lists the tag entry #c:glass; when the tag predicate matches c:glass, glass
        // is refused, and the listed dimension refuses stone.
        var policy = new ImpactPolicy(1, 1, 1, 1, 1, 1, List.of("#c:glass"), List.of(), List.of("minecraft:the_end"), true);
        assertFalse(policy.allows("minecraft:glass", tag -> tag.equals("c:glass"), "minecraft:overworld"));
        assertFalse(policy.allows("minecraft:stone", tag -> false, "minecraft:the_end"));
    }
}
