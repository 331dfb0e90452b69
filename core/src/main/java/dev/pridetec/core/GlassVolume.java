/*
 * Models one glass block as the unit cube in block-local coordinates, with material removed by
 * prisms (cutters) extruded from the fragments that face fracture states mark as removed. Every
 * value is immutable: impacts, rays, pressure, support checks and destroy return a new
 * GlassVolume, or this when nothing changes, with the boundary mesh, remaining volume, 16×16×16
 * empty-cell grid, collision boxes and per-face crack states rebuilt together. A volume is built
 * in one of two ways. The replay constructor rebuilds everything from an impact history; applyCuts
 * clips only the existing mesh against new cutters and hands the results to the snapshot
 * constructor. Passing a budget on impacts, cutters, surfaces or clip pairs shatters the block
 * into the volume-zero state, with no mesh and every cell empty. encode writes the snapshot
 * schema, and decode accepts it or a history schema, checking mesh, volume and grid against each
 * other.
 */
package dev.pridetec.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Immutable glass block volume with the material removed by impacts cut away. */
public final class GlassVolume {
    /**
     * Most impacts one volume keeps; applyCuts shatters instead of adding a hole once this many
     * are stored, and both decoders reject larger counts.
     */
    public static final int MAX_IMPACTS = 16;
    /**
     * Most cutters in total; the replay constructor throws BudgetExceeded above it, applyCuts
     * shatters, and readSnapshot rejects larger counts.
     */
    public static final int MAX_CUTTERS = 128;
    /**
     * Cap on mesh surfaces while replaying a history or decoding a snapshot, and on pieces inside
     * subtractAll; incremental cuts use the tighter MAX_CURRENT_SURFACES.
     */
    public static final int MAX_SURFACES = 8_192;
    /**
     * Plane tolerance: a point within EPS of a plane counts as on it, and so as inside that
     * half-space for contains and subtract.
     */
    private static final double EPS = 1.0e-9;
    /**
     * Cube faces; axis picks x, y or z (0, 1, 2) and depth is the face plane's coordinate, 0 or 1,
     * on that axis.
     */
    public enum Face {
        X_MIN(0, 0), X_MAX(0, 1), Y_MIN(1, 0), Y_MAX(1, 1), Z_MIN(2, 0), Z_MAX(2, 1);
        public final int axis, depth;
        Face(int a, int d) { axis = a; depth = d; }
        /**
         * Lifts face coordinates (u, v) onto the face plane; on the x faces u runs along z and v
         * along y, matching project so that project(point(u, v)) returns (u, v).
         */
        public Vec3 point(double u, double v) {
            return axis == 0 ? new Vec3(depth, v, u) : axis == 1 ? new Vec3(u, depth, v)
                : new Vec3(u, v, depth);
        }
        /**
         * Drops the face's own axis, so it inverts point for points on the plane and projects
         * along the axis otherwise.
         */
        public Polygons.P project(Vec3 p) {
            return axis == 0 ? new Polygons.P(p.z, p.y)
                : axis == 1 ? new Polygons.P(p.x, p.z) : new Polygons.P(p.x, p.y);
        }
        /**
         * Outward unit normal: depth 0 gives -1 and depth 1 gives +1 on the face's axis, e.g.
         * Y_MAX gives (0, 1, 0).
         */
        public Vec3 normal() {
            return axis == 0 ? new Vec3(depth * 2 - 1.0, 0.0, 0.0)
                : axis == 1 ? new Vec3(0.0, depth * 2 - 1.0, 0.0)
                : new Vec3(0.0, 0.0, depth * 2 - 1.0);
        }
    }

    public record Vec3(double x, double y, double z) {
        public Vec3 add(Vec3 v) { return new Vec3(x + v.x, y + v.y, z + v.z); }
        public Vec3 sub(Vec3 v) { return new Vec3(x - v.x, y - v.y, z - v.z); }
        public Vec3 mul(double s) { return new Vec3(x * s, y * s, z * s); }
        public double dot(Vec3 v) { return x * v.x + y * v.y + z * v.z; }
        public Vec3 cross(Vec3 v) {
            return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
        }
        /**
         * Throws for a zero-length or non-finite vector, so every direction and area vector passed
         * through here must be nonzero.
         */
        public Vec3 normalized() {
            double l = Math.sqrt(dot(this));
            if (!Double.isFinite(l) || l < 1.0e-12) throw new IllegalArgumentException("Invalid direction");
            return mul(1.0 / l);
        }
        /**
         * Any index other than 0 or 1 returns z.
         */
        public double axis(int a) { return a == 0 ? x : a == 1 ? y : z; }
    }

    /** Convex planar surface of the remaining material, in block-local coordinates. */
    public record Surface(List<Vec3> vertices, Vec3 normal, Face outerFace) {
        /**
         * Copies the vertices into an unmodifiable list, so a surface never shares the caller's
         * mutable list; List.copyOf also rejects null vertices.
         */
        public Surface { vertices = List.copyOf(vertices); }
    }
    /**
     * Axis-aligned box in block-local coordinates; contains includes the boundary.
     */
    public record Box(Vec3 min, Vec3 max) {
        public boolean contains(Vec3 p) {
            return p.x >= min.x && p.x <= max.x && p.y >= min.y && p.y <= max.y
                && p.z >= min.z && p.z <= max.z;
        }
    }
    /**
     * t is the fraction along the traced segment where material is met, normal is the material's
     * outward normal there, and inside is set only when t is exactly 0.
     */
    public record Hit(double t, Vec3 normal, boolean inside) {}
    /**
     * The face hit, a unit direction entering it, and the fracture state whose removed fragments
     * become cutters.
     */
    public record Impact(Face face, Vec3 direction, GlassState fracture) {}

    /**
     * Half-space normal·p <= offset: value is positive outside, zero on the plane and negative
     * inside.
     */
    private record Plane(Vec3 normal, double offset) {
        double value(Vec3 p) { return normal.dot(p) - offset; }
    }
    /**
     * Convex removed region: the intersection of its planes, one through each fragment edge and
     * parallel to the impact direction, so it has no end caps; walls are its sides clipped to the
     * cube and wound to face into the removed region.
     */
    private record Cutter(List<Plane> planes, List<Surface> walls) {}
    /**
     * Parameter range [lo, hi] of a segment inside a convex set, with the normals of the planes
     * where it enters and leaves.
     */
    private record Interval(double lo, double hi, Vec3 entry, Vec3 exit) {}

    /**
     * The unit cube as six outward planes, offset 0 on min faces and 1 on max faces, e.g. X_MIN
     * gives -x <= 0 and X_MAX gives x <= 1.
     */
    private static final List<Plane> CUBE = Arrays.stream(Face.values())
        .map(f -> new Plane(f.normal(), f.depth == 0 ? 0 : 1)).toList();
    /**
     * Impacts whose cuts changed geometry, in order; a hit that adds no cutter leaves this list as
     * it was.
     */
    private final List<Impact> impacts;
    /**
     * All cutters, oldest first; the order decides which coplanar walls survive in subtractAll and
     * applyCuts.
     */
    private final List<Cutter> cutters;
    /**
     * Boundary of the remaining material as convex planar polygons wound to outward normals;
     * cube-face pieces carry their Face and cutter walls carry null.
     */
    private final List<Surface> surfaces;
    private final List<Box> collision;
    /**
     * Crack lines per face, taken from the face states when the volume is built.
     */
    private final Map<Face, List<GlassState.Line>> cracks;
    /**
     * Remaining material as a fraction of the full block, in [0, 1]; 0 marks a shattered volume,
     * which most operations return unchanged.
     */
    private final double volume;
    /**
     * Count of state changes: the replay constructor sets it to the impact count and each
     * successor built through the snapshot constructor adds one.
     */
    private final int revision;
    /**
     * Fracture state of each cube face, indexed by Face ordinal.
     */
    private final GlassState[] faces;
    /**
     * Per face, the counterclockwise (u, v) polygons of material left on it, indexed by ordinal;
     * read by clipFace and passed to retain.
     */
    private final java.util.List<java.util.List<Polygons.P>>[] facePolygons;
    /**
     * 16³ cells at bit (z << 8) | (y << 4) | x, set when the cell lies wholly inside one cutter; a
     * shattered volume has all 4096 bits set.
     */
    private final BitSet emptyCells;
    /**
     * Cap on mesh surfaces during incremental cuts and on the surfaces a hit may start from.
     */
    private static final int MAX_CURRENT_SURFACES = 384;
    /**
     * Cap on existing surfaces times new cutters for one cut, e.g. 300 surfaces and 7 new cutters
     * make 2100 pairs and shatter the block.
     */
    private static final int MAX_CLIP_PAIRS = 2048;

    /**
     * Groups the cube-face surfaces of a mesh by face as counterclockwise (u, v) polygons,
     * skipping walls, whose outerFace is null; the array's lists and their inner lists are all
     * unmodifiable.
     */
    private static java.util.List<java.util.List<Polygons.P>>[] projectFaces(List<Surface> mesh) {
        @SuppressWarnings("unchecked")
        final List<List<Polygons.P>>[] out = new List[Face.values().length];
        for (int i = 0; i < out.length; i++) out[i] = new ArrayList<>();
        for (Surface s : mesh) {
            if (s.outerFace == null) continue;
            out[s.outerFace.ordinal()].add(java.util.List.copyOf(projected(s)));
        }
        for (int i = 0; i < out.length; i++) out[i] = java.util.List.copyOf(out[i]);
        return out;
    }

    /** A cube-face surface in its face's (u, v) plane, wound counterclockwise. */
    private static List<Polygons.P> projected(Surface s) {
        List<Polygons.P> p = new ArrayList<>();
        for (Vec3 v : s.vertices) p.add(s.outerFace.project(v));
        // Shoelace sum, twice the signed area, is negative when the projection runs clockwise, so
        // the order is reversed to make it counterclockwise.
        double sum = 0; for (int i = 0; i < p.size(); i++) sum += p.get(i).cross(p.get((i + 1) % p.size()));
        if (sum < 0) java.util.Collections.reverse(p);
        return p;
    }

    /**
     * Rebuilds everything from an impact history: each impact's removed fragments become cutters,
     * the mesh is the six cube faces minus every cutter plus each cutter's walls minus the others,
     * and face states are replayed from each impact's first hit. Throws BudgetExceeded when the
     * cutter or surface caps are passed.
     */
    private GlassVolume(List<Impact> ordered) {
        impacts = List.copyOf(ordered);
        List<Cutter> cs = new ArrayList<>();
        for (Impact impact : ordered)
            for (int i = 0; i < impact.fracture.fragments().size(); i++)
                if (impact.fracture.removed(i)) cs.add(cutter(impact, impact.fracture.fragments().get(i)));
        // Checked before any clipping, so an oversized history fails before the costly mesh work.
        if (cs.size() > MAX_CUTTERS) throw new BudgetExceeded();
        cutters = List.copyOf(cs);
        List<Surface> mesh = new ArrayList<>();
        for (Face face : Face.values()) {
            // Each face starts as the unit square lifted onto its plane and wound to its outward
            // normal, which the volume sum below needs for consistent signs.
            List<Vec3> outer = oriented(Polygons.UNIT.stream().map(p -> face.point(p.x(), p.y())).toList(),
                face.normal());
            // -1 exempts no cutter, so every cutter cuts the cube faces.
            for (List<Vec3> p : subtractAll(outer, -1))
                mesh.add(new Surface(p, face.normal(), face));
        }
        for (int i = 0; i < cutters.size(); i++) {
            for (Surface wall : cutters.get(i).walls)
                for (List<Vec3> p : subtractAll(wall.vertices, i)) {
                    mesh.add(new Surface(p, wall.normal, null));
                    if (mesh.size() > MAX_SURFACES) throw new BudgetExceeded();
                }
        }
        // Also covers a mesh that grew only from cube-face pieces, which the check inside the loop
        // never sees.
        if (mesh.size() > MAX_SURFACES) throw new BudgetExceeded();
        surfaces = List.copyOf(mesh);
        double measured = 0;
        // Divergence theorem: fan-triangulating each outward-wound polygon and summing v0·(vi ×
        // vi+1)/6 gives the enclosed volume; the untouched cube sums to 1.
        for (Surface s : mesh)
            for (int i = 1; i + 1 < s.vertices.size(); i++)
                measured += s.vertices.get(0).dot(s.vertices.get(i).cross(s.vertices.get(i + 1))) / 6.0;
        // Clamped to [0, 1] to absorb rounding.
        volume = Math.max(0, Math.min(1, measured));
        // buildCollision reads cutters, which is already set by this point.
        collision = buildCollision();
        revision = ordered.size();
        // Every face starts pristine; the loop below replays the crack patterns onto it.
        faces = new GlassState[6]; java.util.Arrays.fill(faces, GlassState.pristine());
        facePolygons = projectFaces(mesh);
        emptyCells = new BitSet(4096); updateEmptyCells(emptyCells, cutters);
        for (Impact impact : ordered)
            if (!impact.fracture.hits().isEmpty()) {
                var hit = impact.fracture.hits().get(0);
                Vec3 start = impact.face.point(hit.u(), hit.v());
                // Follows the impact line from the hit to each face plane, the impact's own face
                // included, where t is 0 and the point is the hit itself.
                for (Face target : Face.values()) {
                    double den = impact.direction.axis(target.axis);
                    // Faces whose axis the direction runs parallel to are never reached.
                    if (Math.abs(den) < 1.0e-8) continue;
                    // E.g. a hit at (0, 0.5, 0.5) on X_MIN with direction (1, 0, 0) gives t = 1 on
                    // X_MAX, point (1, 0.5, 0.5), projected to (0.5, 0.5).
                    double t = (target.depth - start.axis(target.axis)) / den;
                    Polygons.P q = target.project(start.add(impact.direction.mul(t)));
                    // Only points inside the face's unit square get a crack, with energy capped at
                    // 3 and the hit's seed.
                    if (q.x() >= 0 && q.x() <= 1 && q.y() >= 0 && q.y() <= 1)
                        faces[target.ordinal()] = faces[target.ordinal()].impact(q.x(), q.y(),
                            Math.min(3, hit.energy()), hit.seed());
                }
            }
        // Trims each face state to the material left on that face.
        for (Face f : Face.values()) faces[f.ordinal()] = faces[f.ordinal()].retain(facePolygons[f.ordinal()]);
        EnumMap<Face, List<GlassState.Line>> lines = new EnumMap<>(Face.class);
        for (Face f : Face.values()) lines.put(f, faces[f.ordinal()].cracks());
        cracks = Collections.unmodifiableMap(lines);
    }

    /**
     * Builds a volume from already computed geometry, copying the lists, grid and face array, and
     * deriving face polygons, collision boxes from the grid, and crack lines from the face states.
     */
    private GlassVolume(int revision, List<Impact> impacts, List<Cutter> cutters, List<Surface> surfaces,
                        BitSet emptyCells, GlassState[] faces, double volume) {
        this.revision = revision;
        this.impacts = List.copyOf(impacts);
        this.cutters = List.copyOf(cutters);
        this.surfaces = List.copyOf(surfaces);
        this.emptyCells = (BitSet) emptyCells.clone();
        this.faces = faces.clone();
        this.volume = volume;
        facePolygons = projectFaces(surfaces);
        // Unlike the replay constructor, boxes come from the grid, merged greedily in three
        // dimensions.
        collision = collisionFromGrid(emptyCells);
        EnumMap<Face, List<GlassState.Line>> lines = new EnumMap<>(Face.class);
        for (Face f : Face.values()) lines.put(f, faces[f.ordinal()].cracks());
        cracks = Collections.unmodifiableMap(lines);
    }
    /**
     * The untouched block: no impacts, six unit-square faces, volume 1 and revision 0.
     */
    private static final GlassVolume PRISTINE = new GlassVolume(List.of());
    public static GlassVolume pristine() { return PRISTINE; }

    /**
     * Volume-zero successor: no impacts, cutters or surfaces, every grid cell empty so no
     * collision boxes, and each face state retained to nothing; revision still advances by one.
     */
    private GlassVolume shattered() {
        BitSet filled = new BitSet(4096);
        filled.set(0, 4096);
        GlassState[] state = new GlassState[6];
        for (int i = 0; i < state.length; i++) state[i] = GlassState.pristine().retain(java.util.List.of());
        return new GlassVolume(revision + 1, java.util.List.of(), java.util.List.of(),
            java.util.List.of(), filled, state, 0);
    }
    /**
     * Strikes the block along the segment from start to end; ray finds the face and (u, v).
     */
    public GlassVolume impactRay(Vec3 start, Vec3 end, double energy, long seed) {
        return ray(start, end, energy, seed, (state, u, v) -> state.impact(u, v, energy, seed));
    }

    /**
     * Same path as impactRay, with the fracture from GlassState.bullet, which receives maxWebs.
     */
    public GlassVolume bulletRay(Vec3 start, Vec3 end, double energy, long seed, int maxWebs) {
        return ray(start, end, energy, seed, (state, u, v) -> state.bullet(u, v, energy, seed, maxWebs));
    }

    /**
     * Same path as impactRay, with the fracture from GlassState.shockwave, which receives maxWebs.
     */
    public GlassVolume shockwaveRay(Vec3 start, Vec3 end, double energy, long seed, int maxWebs) {
        return ray(start, end, energy, seed, (state, u, v) -> state.shockwave(u, v, energy, seed, maxWebs));
    }

    /** The crack a hit at (u, v) leaves on one face's state. */
    private interface Fracture { GlassState apply(GlassState state, double u, double v); }

    /**
     * Applies the fracture where a segment strikes the block. The segment must meet material
     * according to trace, but the face and (u, v) come from where the padded line enters the cube,
     * not from where material is first met.
     */
    private GlassVolume ray(Vec3 start, Vec3 end, double energy, long seed, Fracture fracture) {
        // Energy must be finite and in [0, 10000].
        if (!Double.isFinite(energy) || energy < 0 || energy > 10_000)
            throw new IllegalArgumentException("Invalid energy");
        // Zero energy or a shattered block returns this; normalized below throws when start equals
        // end.
        if (energy == 0 || volume == 0) return this;
        Vec3 delta = end.sub(start), direction = delta.normalized();
        if (trace(start, end) == null) return this;
        // Padding by at least 4, more than the cube's diagonal of about 1.73, puts lineStart
        // outside the cube, so interval reports a real entry plane; e.g. a segment of length 0.5
        // gives pad 4 and a line of length 8.5.
        double pad = Math.max(4.0, Math.sqrt(delta.dot(delta)) + 2.0);
        Vec3 lineStart = start.sub(direction.mul(pad));
        Vec3 lineDelta = end.add(direction.mul(pad)).sub(lineStart);
        Interval hit = interval(CUBE, lineStart, lineDelta);
        if (hit == null) return this;
        // The entry normal is the outward normal of the cube face crossed first, so that face
        // scores the largest dot product, 1; best starts below any reachable value.
        Face face = Face.X_MIN; double best = -2.0;
        for (Face candidate : Face.values()) {
            double s = candidate.normal().dot(hit.entry);
            if (s > best) { best = s; face = candidate; }
        }
        // The entry point is projected into the face and clamped to [0, 1] to absorb rounding
        // before hit validates it.
        Polygons.P p = face.project(lineStart.add(lineDelta.mul(hit.lo)));
        return hit(face, Math.max(0, Math.min(1, p.x())), Math.max(0, Math.min(1, p.y())),
            direction, energy, seed, fracture);
    }

    public GlassVolume impactRay(Vec3 start, Vec3 end, double energy, long seed, int maxWebs) {
        // Caps outside 1 to 64 are rejected.
        if (maxWebs < 1 || maxWebs > 64) throw new IllegalArgumentException("Invalid web cap");
        // With maxWebs 16, or while revision is below the cap, this is a plain impactRay.
        if (maxWebs == 16 || revision < maxWebs) return impactRay(start, end, energy, seed);
        // Past the cap a ray of energy at least 3.5 that meets material shatters the block and
        // anything weaker changes nothing, e.g. maxWebs 8 at revision 8.
        return energy >= 3.5 && trace(start, end) != null ? shattered() : this;
    }

    /**
     * Always shatters, whatever the current state, and advances revision.
     */
    public GlassVolume destroy() { return shattered(); }

    /** Shatters the volume when too little remains or some surface cannot reach a supporting face. */
    public GlassVolume supported(int frame, double threshold) {
        // Bit i of frame marks the face with ordinal i as held by its whole unit square; frame 0
        // means no support, e.g. frame 4 supports only Y_MIN.
        return supported(threshold, frame == 0,
            face -> (frame & (1 << face.ordinal())) != 0 ? List.of(Polygons.UNIT) : List.of());
    }

    /**
     * Shatters the volume when too little remains or some surface cannot reach a supported face:
     * contacts holds, per face, the polygons (the frame's unit square, or a neighbour's facing
     * material) that hold the volume up.
     */
    public GlassVolume supported(Map<Face, List<List<Polygons.P>>> contacts, double threshold) {
        // An empty map counts as no support at all.
        return supported(threshold, contacts.isEmpty(), face -> contacts.getOrDefault(face, List.of()));
    }

    /**
     * Keeps the volume only when every surface connects, through shared edges, to a surface
     * overlapping some contact; otherwise it shatters.
     */
    private GlassVolume supported(double threshold, boolean unsupported,
                                  java.util.function.Function<Face, List<List<Polygons.P>>> contacts) {
        // A shattered or full block is returned unchanged whatever the contacts.
        if (volume == 0 || volume >= 0.9999999999) return this;
        // threshold is a percentage of the full block: threshold 5 shatters anything below 0.05.
        if (volume < threshold / 100.0 || unsupported) return shattered();
        // Breadth-first search. Each index is marked before it is queued, so surfaces.size() slots
        // suffice.
        BitSet reached = new BitSet(surfaces.size());
        int[] queue = new int[surfaces.size()];
        int head = 0, tail = 0;
        // Seeds are the cube-face surfaces that overlap one of their face's contacts.
        for (int i = 0; i < surfaces.size(); i++) {
            if (touchesContact(surfaces.get(i), contacts)) {
                reached.set(i);
                queue[tail++] = i;
            }
        }
        // Each dequeued surface scans every surface for a shared edge, so the search is quadratic
        // in surface count.
        while (head < tail) {
            Surface c = surfaces.get(queue[head++]);
            for (int i = 0; i < surfaces.size(); i++) {
                if (reached.get(i) || !touchSurface(c, surfaces.get(i))) continue;
                reached.set(i);
                queue[tail++] = i;
            }
        }
        // Any unreached surface is material with no path to a contact, and the whole block
        // shatters.
        return reached.cardinality() == surfaces.size() ? this : shattered();
    }

    /** True when the surface lies on a cube face and overlaps one of that face's contacts. */
    private static boolean touchesContact(Surface surface,
                                          java.util.function.Function<Face, List<List<Polygons.P>>> contacts) {
        // Walls carry no face, so they never seed the search.
        if (surface.outerFace == null) return false;
        // intersect clips against a counterclockwise polygon.
        List<Polygons.P> projected = projected(surface);
        // Any non-empty overlap counts, however small.
        for (List<Polygons.P> contact : contacts.apply(surface.outerFace))
            if (!Polygons.intersect(contact, projected).isEmpty()) return true;
        return false;
    }

    /**
     * True when an edge of a and an edge of b lie on the same line and overlap by a positive
     * length; sharing only an endpoint does not count.
     */
    private static boolean touchSurface(Surface a, Surface b) {
        for (int ai = 0; ai < a.vertices.size(); ai++) {
            Vec3 p = a.vertices.get(ai), q = a.vertices.get((ai + 1) % a.vertices.size());
            double dx = q.x - p.x, dy = q.y - p.y, dz = q.z - p.z;
            double l2 = dx * dx + dy * dy + dz * dz;
            // Skips zero-length edges, which would divide by zero below.
            if (l2 < 1.0e-16) continue;
            for (int bi = 0; bi < b.vertices.size(); bi++) {
                Vec3 r = b.vertices.get(bi), s = b.vertices.get((bi + 1) % b.vertices.size());
                // |d × (r - p)|² equals l2 times r's squared distance from the line, so r passes
                // only within 1e-8 of the line.
                double cx = dy * (r.z - p.z) - dz * (r.y - p.y), cy = dz * (r.x - p.x) - dx * (r.z - p.z);
                double cz = dx * (r.y - p.y) - dy * (r.x - p.x);
                if (cx * cx + cy * cy + cz * cz > l2 * 1.0e-16) continue;
                // Same distance test for s, the other end of b's edge.
                cx = dy * (s.z - p.z) - dz * (s.y - p.y); cy = dz * (s.x - p.x) - dx * (s.z - p.z);
                cz = dx * (s.y - p.y) - dy * (s.x - p.x);
                if (cx * cx + cy * cy + cz * cz > l2 * 1.0e-16) continue;
                // Positions of r and s along p→q, 0 at p and 1 at q.
                double t0 = ((r.x - p.x) * dx + (r.y - p.y) * dy + (r.z - p.z) * dz) / l2;
                double t1 = ((s.x - p.x) * dx + (s.y - p.y) * dy + (s.z - p.z) * dz) / l2;
                // Overlap of [min(t0, t1), max(t0, t1)] with [0, 1]: t0 = 0.5 and t1 = 2 overlap
                // by 0.5 and touch, while t0 = 1 and t1 = 2 overlap by 0 and do not.
                if (Math.min(1, Math.max(t0, t1)) - Math.max(0, Math.min(t0, t1)) > 1.0e-7) return true;
            }
        }
        return false;
    }

    /**
     * Strikes face at (u, v) with an explicit direction, which must enter that face.
     */
    public GlassVolume impact(Face face, double u, double v, Vec3 direction, double energy, long seed) {
        return hit(face, u, v, direction, energy, seed, (state, uu, vv) -> state.impact(uu, vv, energy, seed));
    }

    /**
     * Validates a hit, applies the fracture to the struck face's state, turns the fragments it
     * newly removed into cutters and passes them to applyCuts.
     */
    private GlassVolume hit(Face face, double u, double v, Vec3 direction, double energy, long seed,
                            Fracture fracture) {
        Objects.requireNonNull(face);
        Vec3 ray = direction.normalized();
        // The normalized direction must point into the block, against the outward normal by more
        // than 1e-6.
        if (ray.dot(face.normal()) >= -1.0e-6)
            throw new IllegalArgumentException("Direction must enter selected face");
        if (!Double.isFinite(u) || !Double.isFinite(v) || !Double.isFinite(energy)
            || u < 0 || u > 1 || v < 0 || v > 1 || energy < 0 || energy > 10_000)
            throw new IllegalArgumentException("Invalid impact");
        if (energy == 0 || volume == 0) return this;
        GlassState before = faces[face.ordinal()];
        // (u, v) already lies in a hole: a hit of energy at least 3.5 whose ray, followed 4 units
        // inward, still meets material shatters the block; weaker ones change nothing.
        if (!before.solid(u, v)) {
            Vec3 p = face.point(u, v);
            return energy < 3.5 || trace(p, p.add(ray.mul(4))) == null ? this : shattered();
        }
        // Too many surfaces to cut incrementally within budget.
        if (surfaces.size() > MAX_CURRENT_SURFACES) return shattered();
        GlassState after = fracture.apply(before, u, v);
        // The same state object back means nothing broke.
        if (after == before) return this;
        GlassState[] nextFaces = faces.clone(); nextFaces[face.ordinal()] = after;
        // A face with no area left shatters the whole block.
        if (after.remainingArea() == 0) return shattered();
        Impact impact = new Impact(face, ray, after);
        List<Cutter> created = new ArrayList<>();
        // Only fragments this hit removed become cutters: a removed fragment whose centre was
        // still solid before the hit is new, while one already hollow was cut earlier.
        for (int i = 0; i < after.fragments().size(); i++) {
            if (!after.removed(i)) continue;
            List<Polygons.P> fragment = after.fragments().get(i);
            Polygons.P centre = Polygons.centre(fragment);
            if (before.solid(centre.x(), centre.y())) created.add(cutter(impact, fragment));
        }
        return applyCuts(face, u, v, ray, energy, seed, impact, created, nextFaces);
    }

    /**
     * Blasts the block from inwardFace: the face pair on that axis takes pane damage with force
     * capped at 3, BlastDamage.holes supplies hole polygons, and they are cut through along the
     * inward normal from the face centre.
     */
    public GlassVolume pressure(Face inwardFace, double force, long seed, int maxWebs) {
        // Zero or negative force, or a shattered block, returns this.
        if (force <= 0 || volume == 0) return this;
        Vec3 ray = inwardFace.normal().mul(-1);
        GlassState[] nextFaces = faces.clone();
        for (Face face : Face.values())
            if (face.axis == inwardFace.axis)
                nextFaces[face.ordinal()] = BlastDamage.pane(faces[face.ordinal()], Math.min(3, force),
                    seed, maxWebs);
        var created = BlastDamage.holes(force, seed);
        // The recorded fracture is the inward face's damaged state with the holes cut into it.
        Impact impact = new Impact(inwardFace, ray, nextFaces[inwardFace.ordinal()].cut(created));
        List<Cutter> cutters = new ArrayList<>();
        for (var hole : created) cutters.add(cutter(impact, hole));
        return applyCuts(inwardFace, .5, .5, ray, force, seed, impact, cutters, nextFaces);
    }

    /**
     * Finishes a hit: carries cracks to the other faces along the ray, then, when new cutters
     * exist, clips the mesh against them, checks the volume and builds the successor; any budget
     * overrun shatters the block.
     */
    private GlassVolume applyCuts(Face face, double u, double v, Vec3 ray, double energy, long seed,
                                  Impact impact, List<Cutter> created, GlassState[] nextFaces) {
        boolean creatingHole = !created.isEmpty();
        // Budgets apply only when holes are being made; cracks alone never trip them.
        if (creatingHole && (impacts.size() >= MAX_IMPACTS || cutters.size() + created.size() > MAX_CUTTERS
            || (long) surfaces.size() * created.size() > MAX_CLIP_PAIRS))
            return shattered();
        Vec3 localHit = face.point(u, v);
        // For each other face, the ray line's point on its plane is projected to (u, v) and
        // skipped outside the unit square or where that face is already hollow.
        for (Face target : Face.values()) {
            if (target == face) continue;
            double den = ray.axis(target.axis);
            if (Math.abs(den) < 1.0e-8) continue;
            Polygons.P q = target.project(localHit.add(ray.mul((target.depth - localHit.axis(target.axis)) / den)));
            if (q.x() < 0 || q.x() > 1 || q.y() < 0 || q.y() > 1 || !nextFaces[target.ordinal()].solid(q.x(), q.y()))
                continue;
            // Secondary cracks use energy capped at 3 and the same seed.
            nextFaces[target.ordinal()] = nextFaces[target.ordinal()].impact(q.x(), q.y(), Math.min(energy, 3), seed);
        }
        // Without new cutters, geometry, grid and volume stay as they are; only face states and
        // revision change.
        if (!creatingHole) return new GlassVolume(revision + 1, impacts, cutters, surfaces,
            emptyCells, nextFaces, volume);
        try {
            List<Cutter> allCutters = new ArrayList<>(cutters); allCutters.addAll(created);
            List<Surface> next = new ArrayList<>();
            // Existing surfaces are cut only by the new cutters, since older ones shaped them
            // already.
            for (Surface surface : surfaces) {
                List<List<Vec3>> pieces = List.of(surface.vertices);
                for (Cutter cutter : created) {
                    // A surface on one of the cutter's planes, with normal opposite that plane's,
                    // is not cut by it, since subtract counts on-plane points as inside.
                    if (sameBoundary(surface.vertices, cutter)) continue;
                    pieces = subtractPieces(pieces, cutter);
                }
                for (List<Vec3> p : pieces) {
                    next.add(new Surface(p, surface.normal, surface.outerFace));
                    if (next.size() > MAX_CURRENT_SURFACES) throw new BudgetExceeded();
                }
            }
            // Each new cutter's walls are cut by every other cutter, old and new, stopping once
            // nothing is left.
            for (int cutterIndex = cutters.size(); cutterIndex < allCutters.size(); cutterIndex++)
                for (Surface wall : allCutters.get(cutterIndex).walls) {
                    List<List<Vec3>> pieces = List.of(wall.vertices);
                    for (int otherIndex = 0; otherIndex < allCutters.size() && !pieces.isEmpty(); otherIndex++)
                        if (otherIndex != cutterIndex && (otherIndex <= cutterIndex
                            || !sameBoundary(wall.vertices, allCutters.get(otherIndex))))
                            pieces = subtractPieces(pieces, allCutters.get(otherIndex));
                    for (List<Vec3> p : pieces) {
                        next.add(new Surface(p, wall.normal, null));
                        if (next.size() > MAX_CURRENT_SURFACES) throw new BudgetExceeded();
                    }
                }
            // Same divergence-theorem sum as the replay constructor, clamped to [0, volume] so
            // rounding never adds material.
            double measured = 0;
            for (Surface surface : next)
                for (int i = 1; i + 1 < surface.vertices.size(); i++)
                    measured += surface.vertices.get(0).dot(surface.vertices.get(i)
                        .cross(surface.vertices.get(i + 1))) / 6.0;
            measured = Math.max(0, Math.min(volume, measured));
            // Shatters when under 0.06 of the block remains, or when the cut removed no measurable
            // material.
            if (measured < .06 || measured >= volume - 1.0e-10) return shattered();
            var nextPolys = projectFaces(next);
            // Face states are trimmed to the new face polygons.
            for (Face f : Face.values()) nextFaces[f.ordinal()] = nextFaces[f.ordinal()].retain(nextPolys[f.ordinal()]);
            // Only the new cutters need testing; cells already empty stay empty.
            BitSet nextCells = (BitSet) emptyCells.clone();
            updateEmptyCells(nextCells, created);
            List<Impact> nextImpacts = new ArrayList<>(impacts); nextImpacts.add(impact);
            return new GlassVolume(revision + 1, nextImpacts, allCutters, next, nextCells, nextFaces, measured);
        } catch (BudgetExceeded budget) { return shattered(); }
    }

    /**
     * Cuts every piece by one cutter. When no piece changes, the same list comes back without
     * allocation; otherwise a new list is built from the first changed piece onward.
     */
    private static List<List<Vec3>> subtractPieces(List<List<Vec3>> pieces, Cutter cutter) {
        List<List<Vec3>> changed = null;
        for (int pieceIndex = 0; pieceIndex < pieces.size(); pieceIndex++) {
            List<Vec3> piece = pieces.get(pieceIndex);
            List<List<Vec3>> split = subtract(piece, cutter.planes);
            if (changed == null) {
                // subtract wraps an untouched piece as List.of(piece), so the identity test
                // detects it.
                if (split.size() == 1 && split.get(0) == piece) continue;
                changed = new ArrayList<>(pieces.size());
                for (int before = 0; before < pieceIndex; before++) changed.add(pieces.get(before));
            }
            for (int splitIndex = 0; splitIndex < split.size(); splitIndex++) changed.add(split.get(splitIndex));
        }
        List<List<Vec3>> result = changed == null ? pieces : changed;
        // Throws BudgetExceeded, which applyCuts turns into shattering.
        if (result.size() > MAX_CURRENT_SURFACES) throw new BudgetExceeded();
        return result;
    }

    public List<Impact> impacts() { return impacts; }
    public int revision() { return revision; }
    public List<Surface> surfaces() { return surfaces; }
    public List<Box> collisionBoxes() { return collision; }
    public List<GlassState.Line> cracks(Face face) { return cracks.get(face); }
    public double remainingVolume() { return volume; }
    /**
     * True when p lies in the cube, within about 1e-9, and outside every cutter; a shattered
     * volume has no solid points.
     */
    public boolean solid(Vec3 p) {
        if (volume == 0 || p.x < -EPS || p.y < -EPS || p.z < -EPS || p.x > 1.000000001 || p.y > 1.000000001
            || p.z > 1.000000001)
            return false;
        for (Cutter cutter : cutters) if (contains(cutter, p)) return false;
        return true;
    }
    /**
     * Intersects a (u, v) polygon with each piece of material left on face, returning the
     * non-empty results as an unmodifiable list.
     */
    public List<List<Polygons.P>> clipFace(Face face, List<Polygons.P> polygon) {
        List<List<Polygons.P>> out = new ArrayList<>();
        if (facePolygons == null) {
            for (List<Vec3> piece : subtractAll(polygon.stream().map(p -> face.point(p.x(), p.y())).toList(), -1)) {
                List<Polygons.P> projected = new ArrayList<>();
                for (Vec3 point : piece) projected.add(face.project(point));
                double sum = 0; for (int i = 0; i < projected.size(); i++)
                    sum += projected.get(i).cross(projected.get((i + 1) % projected.size()));
                if (sum < 0) java.util.Collections.reverse(projected);
                out.add(java.util.List.copyOf(projected));
            }
            return java.util.List.copyOf(out);
        }
        for (List<Polygons.P> solid : facePolygons[face.ordinal()]) {
            List<Polygons.P> piece = Polygons.intersect(polygon, solid);
            if (!piece.isEmpty()) out.add(piece);
        }
        return List.copyOf(out);
    }

    /** Exact three-dimensional ray/solid intersection including planar material openings. */
    public Hit trace(Vec3 start, Vec3 end) {
        if (volume == 0) return null;
        Vec3 d = end.sub(start);
        if (d.dot(d) < 1.0e-20) return null;
        // Segment range inside the cube; a segment missing it has no hit.
        Interval box = interval(CUBE, start, d);
        if (box == null) return null;
        List<Interval> holes = new ArrayList<>();
        // Each cutter's range on the segment, sorted by start so overlapping holes chain in the
        // loop below.
        for (Cutter cutter : cutters) {
            Interval hole = interval(cutter.planes, start, d);
            if (hole != null) holes.add(hole);
        }
        holes.sort(Comparator.comparingDouble(Interval::lo));
        // The first candidate is where the segment enters the cube, with that face's normal.
        double t = box.lo; Vec3 normal = box.entry;
        // A hole covering t moves t to its exit and the normal to the negated exit plane, the
        // material surface facing into the hole; a hole starting after t leaves t on material.
        for (Interval hole : holes) {
            if (hole.hi < t - EPS) continue;
            if (hole.lo > t + EPS) break;
            if (hole.hi >= t) { t = hole.hi; normal = hole.exit.mul(-1); }
            // Holes reaching the cube's far side mean the segment crosses only open space.
            if (t >= box.hi - EPS) return null;
        }
        // inside is set only when the start point itself is in material.
        return t <= box.hi ? new Hit(t, normal, t == 0) : null;
    }

    /**
     * Clips the segment start + t·d, t in [0, 1], against convex planes, returning null when no
     * part lies inside. Entry defaults to -d and exit to +d normalized when no plane bounds that
     * end, so d must be nonzero.
     */
    private static Interval interval(List<Plane> planes, Vec3 start, Vec3 d) {
        double lo = 0, hi = 1; Vec3 entry = d.mul(-1).normalized(), exit = entry.mul(-1);
        for (Plane p : planes) {
            double c = p.value(start), b = p.normal.dot(d);
            // Parallel plane: the segment lies wholly outside if its start does, otherwise the
            // plane adds no bound.
            if (Math.abs(b) < 1.0e-12) { if (c > EPS) return null; continue; }
            // value(start + t·d) = c + b·t reaches zero here; falling value (b < 0) means
            // entering, e.g. X_MAX with start x = 0.5 and d = (2, 0, 0) gives c = -0.5, b = 2, an
            // exit at t = 0.25.
            double t = -c / b;
            if (b < 0) { if (t > lo) { lo = t; entry = p.normal; } }
            else if (t < hi) { hi = t; exit = p.normal; }
            // Entry past exit: the segment misses the region.
            if (lo > hi + EPS) return null;
        }
        return new Interval(lo, hi, entry, exit);
    }

    /**
     * Inside or within EPS of every plane.
     */
    private static boolean contains(Cutter cutter, Vec3 p) {
        for (Plane plane : cutter.planes) if (plane.value(p) > EPS) return false;
        return true;
    }

    /**
     * Builds the prism under one fragment: a plane through each edge parallel to the impact
     * direction, plus a wall quad for that edge spanning the cube along the face's axis.
     */
    private static Cutter cutter(Impact impact, List<Polygons.P> polygon) {
        List<Plane> planes = new ArrayList<>(); List<Surface> walls = new ArrayList<>();
        // The fragment centre on the face orients every plane so the fragment lies inside.
        Vec3 local = impact.face.point(Polygons.centre(polygon).x(), Polygons.centre(polygon).y());
        double edgeDen = impact.direction.axis(impact.face.axis);
        for (int i = 0; i < polygon.size(); i++) {
            Polygons.P a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
            Vec3 p0 = impact.face.point(a.x(), a.y()), p1 = impact.face.point(b.x(), b.y());
            // normalized throws if an edge has zero length or runs parallel to the direction.
            Vec3 normal = p1.sub(p0).cross(impact.direction).normalized();
            // Flips the normal to point away from the centre, so contains holds for the fragment's
            // interior.
            if (normal.dot(local.sub(p0)) > 0) normal = normal.mul(-1);
            planes.add(new Plane(normal, normal.dot(p0)));
            // Offsets that carry an edge point to the face's own plane and to the opposite one: on
            // X_MIN with direction (1, 0, 0), s0 is zero and s1 is (1, 0, 0); on X_MAX with (-1,
            // 0, 0), s0 is (-1, 0, 0) and s1 is zero.
            Vec3 s0 = impact.direction.mul(-impact.face.depth / edgeDen);
            Vec3 s1 = impact.direction.mul((1 - impact.face.depth) / edgeDen);
            List<Vec3> quad = List.of(p0.add(s0), p1.add(s0), p1.add(s1), p0.add(s1));
            // Keeps the part of the quad inside all six cube planes.
            for (Plane wallPlane : CUBE) quad = half(quad, wallPlane, true);
            boolean frame = false;
            // Quads lying wholly on a cube-face plane, within EPS, and empty quads, are not kept
            // as walls.
            for (Plane wallPlane : CUBE) {
                boolean all = true;
                for (Vec3 v : quad) if (Math.abs(wallPlane.value(v)) > EPS) { all = false; break; }
                if (all) { frame = true; break; }
            }
            if (!quad.isEmpty() && !frame)
                walls.add(new Surface(oriented(quad, normal.mul(-1)), normal.mul(-1), null));
        }
        return new Cutter(List.copyOf(planes), List.copyOf(walls));
    }

    /**
     * Cuts a polygon by every cutter except creatingCutter, the cutter whose wall it is (-1 for
     * none), and except later cutters on whose planes it lies per sameBoundary; pieces stay convex
     * and BudgetExceeded is thrown above MAX_SURFACES pieces.
     */
    private List<List<Vec3>> subtractAll(List<Vec3> polygon, int creatingCutter) {
        List<List<Vec3>> pieces = List.of(polygon);
        for (int i = 0; i < cutters.size() && !pieces.isEmpty(); i++) {
            if (i == creatingCutter || (creatingCutter >= 0 && i > creatingCutter
                && sameBoundary(polygon, cutters.get(i))))
                continue;
            List<List<Vec3>> next = new ArrayList<>();
            for (List<Vec3> piece : pieces) next.addAll(subtract(piece, cutters.get(i).planes));
            if (next.size() > MAX_SURFACES) throw new BudgetExceeded();
            pieces = next;
        }
        return pieces;
    }
    /**
     * True when polygon lies within EPS of one of the cutter's planes with its vector area
     * opposite that plane's normal (cosine below -0.99999999); a zero-area polygon makes
     * normalized throw.
     */
    private static boolean sameBoundary(List<Vec3> polygon, Cutter cutter) {
        Vec3 area = new Vec3(0, 0, 0);
        for (int i = 0; i < polygon.size(); i++)
            area = area.add(polygon.get(i).cross(polygon.get((i + 1) % polygon.size())));
        area = area.normalized();
        for (Plane plane : cutter.planes) {
            if (!(plane.normal.dot(area) < -0.99999999)) continue;
            boolean coplanar = true;
            for (Vec3 point : polygon) if (Math.abs(plane.value(point)) > EPS) { coplanar = false; break; }
            if (coplanar) return true;
        }
        return false;
    }

    /**
     * Returns the parts of a convex polygon outside a convex cutter, as convex pieces.
     */
    private static List<List<Vec3>> subtract(List<Vec3> polygon, List<Plane> planes) {
        // A polygon more than EPS beyond one plane at every vertex misses the cutter and comes
        // back whole, wrapped in a single-element list.
        for (Plane plane : planes) {
            boolean keeps = true;
            for (Vec3 v : polygon) if (plane.value(v) <= EPS) { keeps = false; break; }
            if (keeps) return List.of(polygon);
        }
        // Peels plane by plane: the part outside each plane is kept, the part inside moves on, and
        // what stays inside every plane is the removed part and is dropped. E.g. a square half
        // outside the first plane and inside the rest yields one piece, that outside half.
        List<List<Vec3>> out = new ArrayList<>(); List<Vec3> rest = polygon;
        for (Plane plane : planes) {
            if (rest.isEmpty()) break;
            boolean crosses = false;
            for (Vec3 v : rest) if (plane.value(v) > EPS) { crosses = true; break; }
            if (crosses) {
                List<Vec3> outside = half(rest, plane, false);
                if (!outside.isEmpty()) out.add(outside);
            }
            rest = half(rest, plane, true);
        }
        return out;
    }

    /**
     * Clips a convex polygon by one plane, keeping the value <= 0 side when keepInside and the >=
     * 0 side otherwise; values within EPS snap to 0, so on-plane vertices are kept by both sides.
     */
    private static List<Vec3> half(List<Vec3> polygon, Plane plane, boolean keepInside) {
        if (polygon.isEmpty()) return List.of();
        int retained = 0;
        for (Vec3 v : polygon) if (snap(plane.value(v)) * (keepInside ? -1 : 1) >= 0) retained++;
        // All vertices kept: the input list itself is returned.
        if (retained == polygon.size()) return polygon;
        if (retained == 0) return List.of();
        List<Vec3> out = new ArrayList<>(); Vec3 previous = polygon.get(polygon.size() - 1);
        double pv = snap(plane.value(previous)) * (keepInside ? -1 : 1);
        for (Vec3 current : polygon) {
            double cv = snap(plane.value(current)) * (keepInside ? -1 : 1);
            if ((cv >= 0) != (pv >= 0)) {
                // Crossing point by interpolating the signed values, e.g. pv = 0.2 and cv = -0.6
                // put it a quarter of the way from previous to current.
                Vec3 intersection = previous.add(current.sub(previous).mul(pv / (pv - cv)));
                // Points within 1e-10 of the last kept point are merged.
                if (out.isEmpty() || length2(intersection.sub(out.get(out.size() - 1))) > 1.0e-20)
                    out.add(intersection);
            }
            if (cv >= 0 && (out.isEmpty() || length2(current.sub(out.get(out.size() - 1))) > 1.0e-20))
                out.add(current);
            previous = current; pv = cv;
        }
        // Drops a closing vertex that repeats the first.
        if (out.size() > 1 && length2(out.get(0).sub(out.get(out.size() - 1))) < 1.0e-20)
            out.remove(out.size() - 1);
        // Fewer than three vertices, or a zero vector area, counts as nothing left.
        if (out.size() < 3) return List.of();
        Vec3 area = new Vec3(0, 0, 0);
        for (int i = 1; i + 1 < out.size(); i++)
            area = area.add(out.get(i).sub(out.get(0)).cross(out.get(i + 1).sub(out.get(0))));
        return length2(area) < 1.0e-20 ? List.of() : List.copyOf(out);
    }
    private static double snap(double value) { return Math.abs(value) < EPS ? 0 : value; }
    private static double length2(Vec3 v) { return v.dot(v); }

    private static final class BudgetExceeded extends RuntimeException {}

    /**
     * Returns an unmodifiable copy wound so its vector area points along normal.
     */
    private static List<Vec3> oriented(List<Vec3> polygon, Vec3 normal) {
        List<Vec3> out = new ArrayList<>(polygon); Vec3 area = new Vec3(0, 0, 0);
        for (int i = 0; i < out.size(); i++) area = area.add(out.get(i).cross(out.get((i + 1) % out.size())));
        if (area.dot(normal) < 0) Collections.reverse(out);
        return List.copyOf(out);
    }

    /** Merges runs of occupied cells along x into boxes. */
    private List<Box> buildCollision() {
        // Scans each (y, z) row; x = 16 acts as a sentinel closing a run at the row end, e.g.
        // occupied cells 3 to 5 give a box from x 3/16 to 6/16.
        List<Box> out = new ArrayList<>();
        for (int z = 0; z < 16; z++) for (int y = 0; y < 16; y++) {
            int begin = -1;
            for (int x = 0; x <= 16; x++) {
                boolean occupied = x < 16 && !emptyCell(x, y, z);
                if (occupied && begin < 0) begin = x;
                if (!occupied && begin >= 0) {
                    out.add(new Box(new Vec3(begin / 16.0, y / 16.0, z / 16.0),
                        new Vec3(x / 16.0, (y + 1) / 16.0, (z + 1) / 16.0)));
                    begin = -1;
                }
            }
        }
        return List.copyOf(out);
    }

    /**
     * True when all eight corners of the 1/16 cell lie inside one cutter; the cutter is convex, so
     * the whole cell is then inside.
     */
    private boolean emptyCell(int x, int y, int z) {
        for (Cutter cutter : cutters) {
            boolean all = true;
            for (int i = 0; i < 2 && all; i++)
                for (int j = 0; j < 2 && all; j++)
                    for (int k = 0; k < 2; k++)
                        if (!contains(cutter, new Vec3((x + k) / 16.0, (y + j) / 16.0, (z + i) / 16.0))) {
                            all = false; break;
                        }
            if (all) return true;
        }
        return false;
    }
    /**
     * Marks each not yet empty cell that lies wholly inside one of created.
     */
    private static void updateEmptyCells(BitSet empty, List<Cutter> created) {
        for (int z = 0; z < 16; z++) for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            int bit = (z << 8) | (y << 4) | x;
            if (empty.get(bit)) continue;
            for (int index = 0; index < created.size(); index++) {
                Cutter cutter = created.get(index);
                boolean all = true;
                for (int i = 0, n = cutter.planes.size(); i < n; i++) {
                    Plane plane = cutter.planes.get(i);
                    // For each plane only the corner with the largest normal·p is tested, picked
                    // by the sign of each component; if even it is inside, all eight are. E.g.
                    // normal (1, 0, 0) tests the corner at x + 1.
                    double px = (x + (plane.normal.x >= 0 ? 1 : 0)) / 16.0;
                    double py = (y + (plane.normal.y >= 0 ? 1 : 0)) / 16.0;
                    double pz = (z + (plane.normal.z >= 0 ? 1 : 0)) / 16.0;
                    if (plane.normal.x * px + plane.normal.y * py + plane.normal.z * pz - plane.offset > EPS) {
                        all = false; break;
                    }
                }
                if (all) { empty.set(bit); break; }
            }
        }
    }

    /**
     * Greedy merge of solid cells into boxes: from each uncovered cell it grows along x, then
     * along y while the whole row is free, then along z while the whole slab is free, marks the
     * block covered and emits it. A fully solid grid gives one box from 0 to 1 and a fully empty
     * one gives none.
     */
    private static List<Box> collisionFromGrid(BitSet emptyCells) {
        // covered starts as the empty cells and gains each emitted box, so no cell lands in two
        // boxes.
        BitSet covered = (BitSet) emptyCells.clone(); List<Box> out = new ArrayList<>();
        for (int z = 0; z < 16; z++) for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            if (covered.get((z << 8) | (y << 4) | x)) continue;
            int x1 = x + 1, y1 = y + 1, z1 = z + 1;
            while (x1 < 16 && !covered.get((z << 8) | (y << 4) | x1)) x1++;
            expandY: while (y1 < 16) {
                for (int xx = x; xx < x1; xx++)
                    if (covered.get((z << 8) | (y1 << 4) | xx)) break expandY;
                y1++;
            }
            expandZ: while (z1 < 16) {
                for (int yy = y; yy < y1; yy++) for (int xx = x; xx < x1; xx++)
                    if (covered.get((z1 << 8) | (yy << 4) | xx)) break expandZ;
                z1++;
            }
            for (int zz = z; zz < z1; zz++) for (int yy = y; yy < y1; yy++)
                covered.set((zz << 8) | (yy << 4) | x, ((zz << 8) | (yy << 4)) + x1);
            out.add(new Box(new Vec3(x / 16.0, y / 16.0, z / 16.0), new Vec3(x1 / 16.0, y1 / 16.0, z1 / 16.0)));
        }
        return List.copyOf(out);
    }

    private List<GlassState.Line> buildCracks(Face outward) {
        List<GlassState.Line> lines = new ArrayList<>();
        var retained = clipFace(outward, Polygons.UNIT);
        for (Impact impact : impacts) {
            double den = impact.direction.axis(outward.axis);
            if (Math.abs(den) < 1.0e-8) continue;
            for (GlassState.Line local : impact.fracture.cracks()) {
                Vec3 p0 = impact.face.point(local.a().x(), local.a().y());
                Vec3 p1 = impact.face.point(local.b().x(), local.b().y());
                p0 = p0.add(impact.direction.mul((outward.depth - p0.axis(outward.axis)) / den));
                p1 = p1.add(impact.direction.mul((outward.depth - p1.axis(outward.axis)) / den));
                var projected = new GlassState.Line(outward.project(p0), outward.project(p1),
                    local.strengthA(), local.strengthB());
                for (List<Polygons.P> piece : retained) {
                    GlassState.Line clipped = Polygons.clip(projected, piece);
                    if (clipped != null) lines.add(clipped);
                    if (lines.size() > MAX_SURFACES) throw new BudgetExceeded();
                }
            }
        }
        return List.copyOf(lines);
    }

    /**
     * Writes the snapshot schema that readSnapshot reads: header, revision, volume, impacts with
     * fracture states, cutter planes, mesh surfaces, grid bytes and the six face states; cutter
     * walls are not written.
     */
    public byte[] encode() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeInt(0x42475602); out.writeInt(revision); out.writeDouble(volume);
            // Fits a byte because impacts never exceed MAX_IMPACTS.
            out.writeByte(impacts.size());
            for (Impact impact : impacts) {
                out.writeByte(impact.face.ordinal()); writeVec(out, impact.direction);
                writeState(out, impact.fracture);
            }
            out.writeShort(cutters.size());
            for (Cutter cutter : cutters) {
                out.writeByte(cutter.planes.size());
                for (Plane plane : cutter.planes) { writeVec(out, plane.normal); out.writeDouble(plane.offset); }
            }
            out.writeShort(surfaces.size());
            for (Surface surface : surfaces) {
                // 255 marks a wall, which has no outer face.
                out.writeByte(surface.outerFace == null ? 255 : surface.outerFace.ordinal());
                writeVec(out, surface.normal); out.writeShort(surface.vertices.size());
                for (Vec3 vertex : surface.vertices) writeVec(out, vertex);
            }
            // toByteArray omits trailing zero bytes, so the length varies, at most 512 bytes for
            // 4096 bits.
            byte[] grid = emptyCells.toByteArray(); out.writeShort(grid.length); out.write(grid);
            for (GlassState state : faces) writeState(out, state);
            return bytes.toByteArray();
        } catch (java.io.IOException impossible) { throw new IllegalStateException(impossible); }
    }
    private static void writeVec(java.io.DataOutputStream out, Vec3 v) throws java.io.IOException {
        out.writeDouble(v.x); out.writeDouble(v.y); out.writeDouble(v.z);
    }

    /**
     * Rejects NaN and infinite components.
     */
    private static Vec3 readVec(java.io.DataInputStream in) throws java.io.IOException {
        var v = new Vec3(in.readDouble(), in.readDouble(), in.readDouble());
        if (!Double.isFinite(v.x) || !Double.isFinite(v.y) || !Double.isFinite(v.z))
            throw new java.io.IOException("Non-finite vector");
        return v;
    }

    private static void writeState(java.io.DataOutputStream out, GlassState state) throws java.io.IOException {
        // Each state is prefixed with its length as an int.
        byte[] encoded = state.encode(); out.writeInt(encoded.length); out.write(encoded);
    }

    private static GlassState readState(java.io.DataInputStream in) throws java.io.IOException {
        // Lengths outside 4 to 32768 bytes are rejected before reading.
        int length = in.readInt(); if (length < 4 || length > 32_768) throw new java.io.IOException("Face state size");
        // readNBytes returns fewer bytes at end of stream, so a short read means truncation.
        byte[] encoded = in.readNBytes(length); if (encoded.length != length) throw new java.io.IOException("Truncated face");
        return GlassState.decode(encoded);
    }

    /**
     * Rejects a decoded mesh unless every surface is convex, non-degenerate, wound to its normal
     * and planar within 1e-8, lies on and faces like its outer face if it has one, and the
     * enclosed volume matches expectedVolume within 1e-7.
     */
    private static void validateMesh(List<Surface> mesh, double expectedVolume) throws java.io.IOException {
        double measured = 0;
        for (Surface surface : mesh) {
            Vec3 start = surface.vertices.get(0), doubleArea = new Vec3(0, 0, 0);
            for (int i = 1; i + 1 < surface.vertices.size(); i++) {
                Vec3 a = surface.vertices.get(i), b = surface.vertices.get(i + 1);
                Vec3 cross = a.sub(start).cross(b.sub(start));
                doubleArea = doubleArea.add(cross);
                // Every fan triangle must turn the same way as the normal, rejecting non-convex or
                // folded outlines.
                if (cross.dot(surface.normal) < -EPS) throw new java.io.IOException("Non-convex surface");
                measured += start.dot(a.cross(b)) / 6.0;
            }
            // Total vector area must point along the normal, so a zero-area or reversed polygon
            // fails.
            if (doubleArea.dot(surface.normal) < 1.0e-12) throw new java.io.IOException("Degenerate/reversed surface");
            for (Vec3 v : surface.vertices) {
                if (Math.abs(v.sub(start).dot(surface.normal)) > 1.0e-8)
                    throw new java.io.IOException("Non-planar surface");
                if (surface.outerFace != null && Math.abs(v.axis(surface.outerFace.axis) - surface.outerFace.depth) > 1.0e-8)
                    throw new java.io.IOException("Misplaced face");
            }
            if (surface.outerFace != null && surface.normal.dot(surface.outerFace.normal()) < 0.99999999)
                throw new java.io.IOException("Face normal");
        }
        if (Math.abs(measured - expectedVolume) > 1.0e-7) throw new java.io.IOException("Inconsistent material volume");
    }

    /**
     * Reads what encode writes, bounding each field as it goes, then checks the mesh against the
     * volume and the grid against one recomputed from the cutters.
     */
    private static GlassVolume readSnapshot(java.io.DataInputStream in) throws java.io.IOException {
        int revision = in.readInt(); double volume = in.readDouble();
        if (revision < 0 || !Double.isFinite(volume) || volume < 0 || volume > 1) throw new java.io.IOException("Invalid volume");
        int impactCount = in.readUnsignedByte();
        // More than 16 impacts, or a revision below the impact count, is rejected.
        if (impactCount > MAX_IMPACTS || revision < impactCount) throw new java.io.IOException("Impact count");
        List<Impact> impacts = new ArrayList<>();
        for (int i = 0; i < impactCount; i++) {
            int ordinal = in.readUnsignedByte(); if (ordinal >= 6) throw new java.io.IOException("Face");
            Vec3 direction = readVec(in); double length = direction.dot(direction);
            // Directions must be unit length and enter their face, as hit requires.
            if (Math.abs(length - 1) > 1.0e-8 || direction.dot(Face.values()[ordinal].normal()) >= -1e-6)
                throw new java.io.IOException("Direction");
            impacts.add(new Impact(Face.values()[ordinal], direction, readState(in)));
        }
        int cutterCount = in.readUnsignedShort(); if (cutterCount > MAX_CUTTERS) throw new java.io.IOException("Cut count");
        List<Cutter> cutters = new ArrayList<>();
        for (int i = 0; i < cutterCount; i++) {
            // Each cutter needs 3 to 64 planes.
            int planeCount = in.readUnsignedByte(); if (planeCount < 3 || planeCount > 64) throw new java.io.IOException("Plane count");
            List<Plane> planes = new ArrayList<>();
            for (int p = 0; p < planeCount; p++) {
                Vec3 normal = readVec(in); double offset = in.readDouble();
                // Normals must be unit length and offsets finite and within ±4.
                if (Math.abs(normal.dot(normal) - 1) > 1.0e-8 || !Double.isFinite(offset) || Math.abs(offset) > 4)
                    throw new java.io.IOException("Plane");
                planes.add(new Plane(normal, offset));
            }
            // Walls are not stored; applyCuts reads walls only from the cutters it creates, so
            // decoded cutters need none.
            cutters.add(new Cutter(List.copyOf(planes), List.of()));
        }
        int surfaceCount = in.readUnsignedShort(); if (surfaceCount > MAX_SURFACES) throw new java.io.IOException("Surface count");
        List<Surface> mesh = new ArrayList<>();
        for (int i = 0; i < surfaceCount; i++) {
            int ordinal = in.readUnsignedByte(); if (ordinal != 255 && ordinal >= 6) throw new java.io.IOException("Face");
            Vec3 normal = readVec(in);
            if (Math.abs(normal.dot(normal) - 1) > 1.0e-8) throw new java.io.IOException("Normal");
            // Each surface needs 3 to 128 vertices.
            int vertexCount = in.readUnsignedShort(); if (vertexCount < 3 || vertexCount > 128) throw new java.io.IOException("Vertex count");
            List<Vec3> vertices = new ArrayList<>();
            for (int v = 0; v < vertexCount; v++) {
                Vec3 vertex = readVec(in);
                // Vertices must lie in the cube, with about 1e-9 tolerance.
                if (vertex.x < -EPS || vertex.y < -EPS || vertex.z < -EPS || vertex.x > 1.000000001
                    || vertex.y > 1.000000001 || vertex.z > 1.000000001)
                    throw new java.io.IOException("Vertex");
                vertices.add(vertex);
            }
            mesh.add(new Surface(vertices, normal, ordinal == 255 ? null : Face.values()[ordinal]));
        }
        // 512 bytes hold 4096 bits, the whole grid.
        int gridLength = in.readUnsignedShort(); if (gridLength > 512) throw new java.io.IOException("Grid size");
        byte[] grid = in.readNBytes(gridLength); if (grid.length != gridLength) throw new java.io.IOException("Truncated grid");
        BitSet emptyCells = BitSet.valueOf(grid); GlassState[] faces = new GlassState[6];
        for (int i = 0; i < faces.length; i++) faces[i] = readState(in);
        // Bytes left after the face states fail the decode.
        if (in.available() != 0) throw new java.io.IOException("Trailing state");
        validateMesh(mesh, volume); BitSet recomputed = new BitSet(4096);
        // A shattered volume must have every cell empty; otherwise the grid must equal the cells
        // wholly inside the stored cutters.
        if (volume == 0) recomputed.set(0, 4096); else updateEmptyCells(recomputed, cutters);
        if (!recomputed.equals(emptyCells)) throw new java.io.IOException("Inconsistent collision grid");
        // Volume zero also requires no surfaces.
        if (volume == 0 && (surfaceCount != 0 || emptyCells.cardinality() != 4096))
            throw new java.io.IOException("Invalid shattered state");
        return new GlassVolume(revision, impacts, cutters, mesh, emptyCells, faces, volume);
    }

    /** Decodes a volume from either the snapshot schema or the impact-history schema. */
    public static GlassVolume decode(byte[] bytes) {
        // Inputs over 1 MiB are refused before parsing.
        if (bytes.length > 1_048_576) throw new IllegalArgumentException("Oversized volume state");
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes));
            int header = in.readInt();
            // Snapshot header; anything but the two known headers fails.
            if (header == 0x42475602) return readSnapshot(in);
            if (header != 0x42475601) throw new java.io.IOException("Unknown volume schema");
            // History entries, at most MAX_IMPACTS, are replayed through the full constructor.
            int count = in.readUnsignedByte(); if (count > MAX_IMPACTS) throw new java.io.IOException("Impact budget");
            List<Impact> impacts = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int faceIndex = in.readUnsignedByte(); if (faceIndex >= Face.values().length) throw new java.io.IOException("Face");
                Face face = Face.values()[faceIndex];
                Vec3 direction = new Vec3(in.readDouble(), in.readDouble(), in.readDouble());
                double length = direction.dot(direction);
                // Directions must be finite, unit length and enter their face.
                if (!Double.isFinite(length) || Math.abs(length - 1) > 1e-8 || direction.dot(face.normal()) >= -1e-6)
                    throw new java.io.IOException("Direction");
                // Each fracture is prefixed with an unsigned short length and capped at 2048
                // bytes.
                int fractureSize = in.readUnsignedShort(); if (fractureSize > 2048) throw new java.io.IOException("Fracture size");
                byte[] encoded = in.readNBytes(fractureSize); if (encoded.length != fractureSize) throw new java.io.IOException("Truncated fracture");
                GlassState fracture = GlassState.decode(encoded);
                // An entry must hold a single-hit state at revision 1 whose fourth byte is 4.
                if (fracture.hits().size() != 1 || fracture.revision() != 1 || encoded[3] != 4)
                    throw new java.io.IOException("Invalid fracture history");
                impacts.add(new Impact(face, direction, fracture));
            }
            if (in.available() != 0) throw new java.io.IOException("Trailing state");
            // Replays the history; a budget overrun or bad geometry there reaches the catch below.
            return new GlassVolume(impacts);
        } catch (java.io.IOException | RuntimeException exception) {
            throw new IllegalArgumentException("Invalid volume state", exception);
        }
    }
}
