/*
 * Models one cracked glass pane as an immutable set of convex cells in the unit square, a mask of
 * fallen cells, a capped hit history and the crack lines still visible over live cells. Impact,
 * bullet, shockwave, cut, retain and support operations each build a new state from this one, and
 * most of them fall back to an empty shattered state when the result exceeds 512 cells or encodes
 * to more than 32768 bytes. encode and decode share a magic word whose low byte picks the schema:
 * 1 to 4 rebuild cells by replaying stored hits, 5 writes an explicit vertex-indexed snapshot, 6
 * replays a chain of preview bullets over a base, 7 pairs a stored base with a removal mask, and 8
 * replays a blast over a base. Preview links and the reconstruction bytes are the only fields set
 * after construction, on freshly built states just before they are returned.
 */
package dev.pridetec.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Cracked state of one glass pane: convex fragments in unit coordinates, the mask of removed
 * fragments, the impact history and the visible crack lines.
 */
public final class GlassState {
    /**
     * One impact in unit pane coordinates; the public impact methods reject u or v outside [0, 1]
     * and energy outside [0, 10000], and zero energy never produces a Hit.
     */
    public record Hit(double u, double v, double energy, long seed) {}

    /**
     * Crack segment whose strength varies linearly from strengthA at a to strengthB at b, so
     * clipped pieces can keep the strength of their own stretch.
     */
    public record Line(Polygons.P a, Polygons.P b, double strengthA, double strengthB) {
        /**
         * Full strength at both ends, as used for the web lines.
         */
        public Line(Polygons.P a, Polygons.P b) { this(a, b, 1, 1); }

        /**
         * Linear interpolation over the segment parameter: with strengthA 1, strengthB 0.5 and t
         * 0.4 the result is 1 - 0.5 * 0.4 = 0.8.
         */
        public double strength(double t) { return strengthA + (strengthB - strengthA) * t; }
    }

    /**
     * At most 16 entries; each operation that adds a hit drops the oldest one first.
     */
    private final List<Hit> hits;
    /**
     * Convex cells; the index of each cell is the index of its bit in removed, so reordering this
     * list requires rebuilding the mask.
     */
    private final List<List<Polygons.P>> fragments;
    /**
     * Bit i set means cell i has fallen out; cloned on the way in and out so no caller shares it.
     */
    private final BitSet removed;
    /**
     * Deduplicated lines, built by the constructor in a way that depends on schema.
     */
    private final List<Line> cracks;
    /**
     * Counts web-adding impacts; impact and accumulated compare it with maxWebs to decide whether
     * a hit still splits cells.
     */
    private final int revision;
    /**
     * Format encode writes; states built by this class's operations use 5, while decode keeps 1 to
     * 4 for replayed legacy data.
     */
    private final int schema;
    /**
     * Encoded earlier state that schema 4 replays on top of; written back unchanged by encode.
     */
    private final byte[] legacyBase;
    /**
     * Summed area of live cells; zero for the shattered state, which supported and blastRecipe
     * test for.
     */
    private final double area;
    /** Parent state while this is an unrefined preview. */
    private GlassState previewParent;
    /**
     * Arguments of the bullet this preview segment stands for; encode writes them so decode can
     * replay the segment.
     */
    private Hit previewHit;
    private int previewMaxWebs;
    /**
     * Bytes compactEncode writes in place of the full encoding: a preview chain (schema 6) or a
     * blast recipe (schema 8).
     */
    private byte[] reconstruction;

    /**
     * Builds a state without a legacy base, which every schema other than 4 uses.
     */
    private GlassState(List<Hit> hits, List<List<Polygons.P>> fragments, BitSet removed,
                       List<Line> cracks, int revision, int schema) {
        this(hits, fragments, removed, cracks, revision, schema, null);
    }

    /**
     * Computes the live area and the crack list: schemas 1 and 2 clip raw lines to each live cell,
     * 3 merges clipped runs, 4 derives edges from the cell graph, 5 takes the lines as given, then
     * duplicates by endpoint are dropped.
     */
    private GlassState(List<Hit> hits, List<List<Polygons.P>> fragments, BitSet removed,
                       List<Line> cracks, int revision, int schema, byte[] legacyBase) {
        this.schema = schema; this.legacyBase = legacyBase == null ? null : legacyBase.clone();
        this.hits = List.copyOf(hits); this.fragments = List.copyOf(fragments);
        this.removed = (BitSet) removed.clone(); this.revision = revision;
        double sum = 0;
        List<Line> validated = new ArrayList<>();
        for (int i = 0; i < fragments.size(); i++) {
            if (!removed.get(i)) {
                sum += Polygons.area(fragments.get(i));
                // A line crossing three live cells yields up to three clipped pieces here.
                if (schema < 3) for (Line line : cracks) {
                    Line clipped = Polygons.clip(line, fragments.get(i));
                    if (clipped != null) validated.add(clipped);
                }
            }
        }
        if (schema == 4) validated.addAll(CrackGraph.visibleEdges(fragments, removed, hits));
        if (schema == 3) validated.addAll(visibleLines(cracks, fragments, removed));
        if (schema == 5) validated.addAll(cracks);
        // Endpoints are rounded to 1e-9 for the key, so 0.1234567891 and 0.12345678912 collide and
        // the first line wins; a line with swapped ends keeps a distinct key and stays.
        Map<String, Line> unique = new LinkedHashMap<>();
        for (Line line : validated) unique.putIfAbsent(
                Math.round(line.a.x() * 1_000_000_000.0) + ":"
                        + Math.round(line.a.y() * 1_000_000_000.0) + ":"
                        + Math.round(line.b.x() * 1_000_000_000.0) + ":"
                        + Math.round(line.b.y() * 1_000_000_000.0), line);
        this.area = sum; this.cracks = List.copyOf(unique.values());
    }

    /**
     * One live unit-square cell, no hits, revision 0, snapshot schema.
     */
    public static GlassState pristine() {
        return new GlassState(List.of(), List.of(Polygons.UNIT), new BitSet(), List.of(), 0, 5);
    }

    public GlassState impact(double u, double v, double energy, long seed) {
        // Out-of-range or non-finite input throws; valid input that cannot change the pane returns
        // this, so callers can test for no effect by identity.
        if (!Double.isFinite(u) || !Double.isFinite(v) || !Double.isFinite(energy)
                || u < 0 || u > 1 || v < 0 || v > 1 || energy < 0 || energy > 10_000)
            throw new IllegalArgumentException("Invalid impact");
        return energy == 0 || !solid(u, v) ? this : impactGraph(new Hit(u, v, energy, seed));
    }

    /** Impact limited to maxWebs crack webs; past the cap only hits of at least 3.5 break out cells. */
    public GlassState impact(double u, double v, double energy, long seed, int maxWebs) {
        if (maxWebs < 1 || maxWebs > 64)
            throw new IllegalArgumentException("Invalid web cap");
        // A cap of 16 takes the uncapped path.
        if (maxWebs == 16) return impact(u, v, energy, seed);
        if (!Double.isFinite(u) || !Double.isFinite(v) || !Double.isFinite(energy)
                || u < 0 || u > 1 || v < 0 || v > 1 || energy < 0 || energy > 10_000)
            throw new IllegalArgumentException("Invalid impact");
        if (energy == 0 || !solid(u, v)) return this;
        // Below the cap a hit still adds a full web.
        if (revision < maxWebs) return impact(u, v, energy, seed);
        // Past the cap, hits below 3.5 leave the pane unchanged.
        if (energy < 3.5) return this;
        Hit hit = new Hit(u, v, energy, seed);
        BitSet next = (BitSet) removed.clone();
        // Only the mask changes here: fragments stay, and breakOut marks cells in the cloned mask.
        new CrackGraph(hit).breakOut(fragments, next, hit, hits);
        // A strong hit past the cap that removes no cell shatters the whole pane.
        if (next.equals(removed)) return shattered();
        // History is not extended on this path, but revision still grows by one.
        return new GlassState(hits, fragments, next, visibleLines(cracks, fragments, next),
                revision + 1, 5);
    }

    /** Bullet impact; energy of all earlier hits accumulates into the break-out. */
    public GlassState bullet(double u, double v, double energy, long seed, int maxWebs) {
        // Every earlier hit adds its energy, whatever its distance.
        return accumulated(u, v, energy, seed, maxWebs, true);
    }

    /**
     * True only for states built by previewBullet or replayPreviewBullet and not yet refined.
     */
    public boolean isPreview() { return previewParent != null; }

    /**
     * Bullet impact recorded as a preview segment over this state. Chains of 64 segments or
     * results that encode too large destroy the pane.
     */
    public GlassState previewBullet(double u, double v, double energy, long seed, int maxWebs) {
        // Same validation as accumulated, with the web cap checked as well.
        if (!Double.isFinite(u) || !Double.isFinite(v) || !Double.isFinite(energy)
                || u < 0 || u > 1 || v < 0 || v > 1 || energy < 0 || energy > 10_000
                || maxWebs < 1 || maxWebs > 64)
            throw new IllegalArgumentException("Invalid impact");
        if (energy == 0 || !solid(u, v)) return this;
        // depth counts this state and its preview ancestors; once it reaches 64, another segment
        // would exceed the 64 that decode reads, so the pane is destroyed.
        int depth = 0;
        for (GlassState state = this; state.isPreview(); state = state.previewParent)
            if (++depth >= 64) return destroy();
        // The preview's content is the ordinary bullet result; when the bullet changes nothing no
        // segment is recorded.
        GlassState fallback = bullet(u, v, energy, seed, maxWebs);
        if (fallback == this) return this;
        // bullet returns a new object whenever it is not this, so these writes touch no shared
        // state.
        fallback.previewParent = this;
        fallback.previewHit = new Hit(u, v, energy, seed);
        fallback.previewMaxWebs = maxWebs;
        // A preview's encoding holds its whole chain, 33 bytes per segment after the base, and
        // decode takes a chain base, stored at byte 4, of at most 32700 bytes. The two caps
        // therefore bound the chain to what decode accepts.
        byte[] chain = fallback.encode();
        return chain.length <= 32768 && ByteBuffer.wrap(chain).getInt(4) <= 32700 ? fallback : destroy();
    }

    /**
     * Replays a decoded preview segment. When the hit no longer lands on glass, its accumulated
     * bullet energy still breaks out cells.
     */
    private GlassState replayPreviewBullet(double u, double v, double energy, long seed, int maxWebs) {
        // Falls through to the extra break-out only when the ordinary preview returned this
        // unchanged and the pane still has glass.
        GlassState preview = previewBullet(u, v, energy, seed, maxWebs);
        if (preview != this || energy == 0 || area <= 0) return preview;
        Hit hit = new Hit(u, v, energy, seed);
        List<Hit> history = new ArrayList<>(hits);
        // History is capped at 16 as in accumulated.
        if (history.size() == 16) history.remove(0);
        history.add(hit);
        // Cumulative energy adds every earlier hit, as for a bullet.
        double cumulative = energy;
        for (Hit previous : hits) cumulative += previous.energy();
        BitSet dead = (BitSet) removed.clone();
        CrackGraph graph = new CrackGraph(hit, true);
        // The break-out anchor is the first recorded hit, or this hit's own origin when there is
        // no history.
        graph.breakOutBullet(fragments, dead, hit, cumulative,
                hits.isEmpty() ? graph.origin : new Polygons.P(hits.get(0).u, hits.get(0).v));
        // Cells are not split here; only the mask grows and revision advances.
        GlassState replayed = new GlassState(history, fragments, dead,
                visibleLines(cracks, fragments, dead), revision + 1, 5);
        replayed.previewParent = this;
        replayed.previewHit = hit;
        replayed.previewMaxWebs = maxWebs;
        // An oversized chain encoding destroys the pane.
        return replayed.encode().length <= 32768 ? replayed : destroy();
    }

    /** Detaches a preview from its chain, keeping the chain's encoding as reconstruction base. */
    public GlassState refined() {
        // Non-preview states already are their own exact form.
        if (!isPreview()) return this;
        GlassState exact = new GlassState(hits, fragments, removed, cracks, revision, schema,
                legacyBase);
        // encode on this preview writes the whole chain (schema 6), which becomes the base for
        // compactEncode.
        exact.reconstruction = encode();
        return exact;
    }

    /** Encodes as reconstruction base plus removal mask when that is shorter than the full encoding. */
    public byte[] compactEncode() {
        // Without a stored base the full encoding is the only form.
        if (reconstruction == null) return encode();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: magic with schema 7, base length, base bytes, mask length as a short, mask
            // bytes; decode accepts only schema 6 or 8 bases inside it.
            out.writeInt(0x42474207);
            out.writeInt(reconstruction.length);
            out.write(reconstruction);
            byte[] mask = removed.toByteArray();
            out.writeShort(mask.length); out.write(mask);
            byte[] compact = bytes.toByteArray();
            // The compact form is used only when strictly shorter; a tie writes the full encoding.
            return compact.length < encode().length ? compact : encode();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Records the blast that produced this state from the given one, for compact encoding. */
    GlassState blastRecipe(GlassState authoritative, double energy, long seed, int maxWebs) {
        // No recipe for an unchanged or fully shattered result.
        if (this == authoritative || area == 0) return this;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            byte[] base = authoritative.encode();
            // Layout: magic with schema 8, base length, encoded source state, energy, seed, cap
            // byte; decode feeds these to BlastDamage.pane to rebuild the result.
            out.writeInt(0x42474208); out.writeInt(base.length); out.write(base);
            out.writeDouble(energy); out.writeLong(seed); out.writeByte(maxWebs);
            // Sets the recipe on this state and returns it for chaining.
            reconstruction = bytes.toByteArray();
            return this;
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Shockwave impact; energy of nearby earlier hits accumulates into the break-out. */
    public GlassState shockwave(double u, double v, double energy, long seed, int maxWebs) {
        // Only earlier hits within distance 0.4 of the origin add their energy.
        return accumulated(u, v, energy, seed, maxWebs, false);
    }

    private GlassState accumulated(double u, double v, double energy, long seed, int maxWebs,
                                   boolean bullet) {
        // Non-finite, out-of-range or cap values outside 1 to 64 throw.
        if (!Double.isFinite(u) || !Double.isFinite(v) || !Double.isFinite(energy)
                || u < 0 || u > 1 || v < 0 || v > 1 || energy < 0 || energy > 10_000
                || maxWebs < 1 || maxWebs > 64)
            throw new IllegalArgumentException("Invalid impact");
        if (energy == 0 || !solid(u, v)) return this;
        Hit hit = new Hit(u, v, energy, seed);
        CrackGraph graph = new CrackGraph(hit, bullet);
        // owner becomes the largest live cell containing the origin, so a point on a shared edge
        // goes to the bigger cell.
        int owner = -1; double largest = -1; double cumulative = energy;
        // For a shockwave, an earlier hit 0.3 away gives 0.09 < 0.16 and counts, while one 0.5
        // away gives 0.25 and does not.
        for (Hit previous : hits) if (bullet || Polygons.distance2(graph.origin,
                new Polygons.P(previous.u, previous.v)) < 0.16)
            cumulative += previous.energy();
        for (int i = 0; i < fragments.size(); i++)
            if (!removed.get(i) && Polygons.contains(fragments.get(i), graph.origin)
                    && Polygons.area(fragments.get(i)) > largest) { largest = Polygons.area(fragments.get(i)); owner = i; }
        // An origin inside no live cell leaves the pane unchanged.
        if (owner < 0) return this;
        // Past the web cap the owner stays whole, as a one-element list, so the rebuild below runs
        // unchanged.
        List<List<Polygons.P>> generated = revision < maxWebs
                ? graph.partition(fragments.get(owner)) : List.of(fragments.get(owner));
        // The owner is replaced in place by its cells and removed bits follow their cells to new
        // indices: [A, B removed, C] with A split in three gives [A1, A2, A3, B, C] with bit 3
        // set.
        List<List<Polygons.P>> next = new ArrayList<>(); BitSet dead = new BitSet();
        for (int i = 0; i < fragments.size(); i++) {
            if (i == owner) next.addAll(generated); else {
                if (removed.get(i)) dead.set(next.size()); next.add(fragments.get(i));
            }
        }
        // 512 cells is the limit decode enforces.
        if (next.size() > 512) return shattered();
        List<Hit> history = new ArrayList<>(hits);
        if (history.size() == 16) history.remove(0);
        history.add(hit);
        // Previous visible cracks plus the edges the new cells add; visibleLines then clips them
        // to the new mask.
        List<Line> raw = new ArrayList<>(cracks);
        raw.addAll(CrackGraph.newEdges(generated, fragments.get(owner), hit));
        if (bullet) graph.breakOutBullet(next, dead, hit, cumulative,
                hits.isEmpty() ? graph.origin : new Polygons.P(hits.get(0).u, hits.get(0).v));
        else if (cumulative >= 12.0) graph.breakOut(next, dead,
                new Hit(u, v, 7.0 + (cumulative - 12.0) * .2, seed), hits);
        GlassState result = new GlassState(history, next, dead, visibleLines(raw, next, dead),
                revision + 1, 5);
        // Shatters when the snapshot encoding exceeds 32768 bytes, the limit decode reads.
        return result.encode().length <= 32768 ? result : shattered();
    }

    /**
     * Public entry to the shattered state: no cells, no hits, revision plus one.
     */
    public GlassState destroy() { return shattered(); }

    /**
     * Each live cell is split by every hole in turn: the overlap becomes a new removed cell and
     * the remainder meets the next hole, so a cell touching two holes yields two removed pieces
     * plus its leftovers.
     */
    public GlassState cut(List<List<Polygons.P>> holes) {
        List<List<Polygons.P>> next = new ArrayList<>(); BitSet dead = new BitSet();
        for (int i = 0; i < fragments.size(); i++) {
            // Cells already removed are copied through with their bit moved to the new index.
            if (removed.get(i)) { dead.set(next.size()); next.add(fragments.get(i)); continue; }
            List<List<Polygons.P>> leftovers = List.of(fragments.get(i));
            for (List<Polygons.P> hole : holes) {
                List<List<Polygons.P>> nextLeft = new ArrayList<>();
                for (List<Polygons.P> piece : leftovers) {
                    List<Polygons.P> detached = Polygons.intersect(piece, hole);
                    if (!detached.isEmpty()) { dead.set(next.size()); next.add(detached); }
                    nextLeft.addAll(Polygons.subtract(piece, hole));
                }
                leftovers = nextLeft;
            }
            next.addAll(leftovers);
            // Checked after each cell so an overflowing cut stops early.
            if (next.size() > 512) return shattered();
        }
        // Hits and revision are unchanged by a cut.
        GlassState result = new GlassState(hits, next, dead, visibleLines(cracks, next, dead),
                revision, 5);
        // Removed cells after the last live one are counted here too, as decode takes 512 cells.
        return result.encode().length <= 32768 && next.size() <= 512 ? result : shattered();
    }

    public GlassState supported(List<Line> supports, double sourceArea, double threshold) {
        // An already shattered pane has nothing to support.
        if (area == 0) return this;
        // The returned set becomes the new removal mask outright.
        BitSet fallen = StructuralIntegrity.unsupported(fragments, removed, supports);
        double surviving = 0;
        double largest = 0;
        for (int i = 0; i < fragments.size(); i++) if (!fallen.get(i)) {
            double current = Polygons.area(fragments.get(i));
            surviving += current;
            largest = Math.max(largest, current);
        }
        // Shatters when survivors fall below threshold percent of sourceArea, are essentially
        // nothing, or hold no piece of at least 0.25% of sourceArea: sourceArea 1 and threshold 20
        // need 0.2 surviving and a piece of 0.0025.
        if (surviving < sourceArea * threshold / 100.0 || surviving < 1.0e-10
                || largest < sourceArea * .0025) return shattered();
        // Nothing new fell, so this state is kept as is.
        if (fallen.equals(removed)) return this;
        GlassState gravity = new GlassState(hits, fragments, fallen,
                visibleLines(cracks, fragments, fallen), revision, 5);
        // Keeps the base so compactEncode can write the base with this larger mask.
        gravity.reconstruction = reconstruction;
        return gravity;
    }

    private GlassState impactGraph(Hit hit) {
        // Uncapped path: the owner cell is always partitioned.
        CrackGraph graph = new CrackGraph(hit);
        // Same owner rule as accumulated: the largest live cell containing the origin.
        int owner = -1; double largest = -1;
        for (int i = 0; i < fragments.size(); i++)
            if (!removed.get(i) && Polygons.contains(fragments.get(i), graph.origin)
                    && Polygons.area(fragments.get(i)) > largest) {
                largest = Polygons.area(fragments.get(i)); owner = i;
            }
        if (owner < 0) return this;

        List<List<Polygons.P>> generated = graph.partition(fragments.get(owner));
        List<List<Polygons.P>> next = new ArrayList<>(fragments.size() + generated.size());
        BitSet dead = new BitSet();
        // Same in-place rebuild with re-indexed removed bits as in accumulated.
        for (int i = 0; i < fragments.size(); i++) {
            if (i == owner) { next.addAll(generated); continue; }
            if (removed.get(i)) dead.set(next.size());
            next.add(fragments.get(i));
        }
        if (next.size() > 512) return shattered();

        // Hits below 3.5 are kept in the history only of snapshot states.
        List<Hit> nextHits = new ArrayList<>();
        // Non-snapshot states drop their earlier weak hits during this conversion.
        for (Hit oldHit : hits) if (schema >= 5 || oldHit.energy >= 3.5)
            nextHits.add(oldHit);
        // Only a hit of at least 3.5 enters the history.
        if (hit.energy >= 3.5) {
            if (nextHits.size() == 16) nextHits.remove(0);
            nextHits.add(hit);
        }
        List<Line> raw = new ArrayList<>(cracks);
        raw.addAll(CrackGraph.newEdges(generated, fragments.get(owner), hit));
        // breakOut sees the history from before this hit.
        graph.breakOut(next, dead, hit, hits);
        // Weak hits skip clipping to the updated mask and pass the raw lines on.
        List<Line> visible = hit.energy >= 3.5
                ? visibleLines(raw, next, dead) : raw;
        GlassState result = new GlassState(nextHits, next, dead, visible, revision + 1, 5);
        return result.encode().length <= 32768 ? result : shattered();
    }

    private GlassState shattered() {
        // Empty lists give zero area, so every later operation sees a pane with no glass.
        return new GlassState(List.of(), List.of(), new BitSet(), List.of(), revision + 1, 5);
    }

    /**
     * Keeps only the parts of live cells that lie inside the given corner polygons; removed cells
     * are dropped entirely, so the result has an empty mask.
     */
    public GlassState retain(List<List<Polygons.P>> corners) {
        List<List<Polygons.P>> next = new ArrayList<>(); List<Line> raw = new ArrayList<>(cracks);
        for (int i = 0; i < fragments.size(); i++) if (!removed.get(i)) {
            List<Polygons.P> old = fragments.get(i); List<List<Polygons.P>> visible = new ArrayList<>();
            double sum = 0;
            for (List<Polygons.P> corner : corners) {
                List<Polygons.P> piece = Polygons.intersect(old, corner);
                if (!piece.isEmpty()) { visible.add(piece); sum += Polygons.area(piece); }
            }
            // A cell whose clipped pieces sum to its own area within 1e-10 is kept unchanged.
            if (Math.abs(sum - Polygons.area(old)) < 1.0e-10) next.add(old);
            else {
                // Clipped pieces are merged and their new edges added as crack lines.
                CrackGraph.mergeConvex(visible);
                raw.addAll(CrackGraph.newEdges(visible, old, hits)); next.addAll(visible);
            }
            // Same 512-cell limit as the other operations.
            if (next.size() > 512) return shattered();
        }
        List<Hit> nextHits = new ArrayList<>();
        // Weak hits are filtered as in impactGraph.
        for (Hit oldHit : hits) if (schema >= 5 || oldHit.energy >= 3.5) nextHits.add(oldHit);
        // Revision is unchanged and the mask is empty because removed cells were not copied.
        GlassState truncated = new GlassState(nextHits, next, new BitSet(),
                visibleLines(raw, next, new BitSet()), revision, 5);
        return truncated.encode().length <= 32768
                ? truncated : shattered();
    }

    /**
     * For each line, finds the parameter ranges lying inside live cells, merges touching ranges
     * and emits one line per merged run with interpolated end strengths.
     */
    private static List<Line> visibleLines(List<Line> raw, List<List<Polygons.P>> fragments,
                                           BitSet removed) {
        List<Line> visible = new ArrayList<>();
        for (Line line : raw) {
            Polygons.P delta = line.b.sub(line.a);
            double length2 = delta.x() * delta.x() + delta.y() * delta.y();
            // Lines shorter than 1e-8 are dropped.
            if (length2 < 1.0e-16) continue;
            List<double[]> segments = new ArrayList<>();
            for (int i = 0; i < fragments.size(); i++) if (!removed.get(i)) {
                Line part = Polygons.clip(line, fragments.get(i));
                if (part == null) continue;
                Polygons.P left = part.a.sub(line.a);
                Polygons.P right = part.b.sub(line.a);
                // Clipped ends become parameters along the line: for (0,0)-(1,0), a piece
                // (0.2,0)-(0.5,0) gives [0.2, 0.5].
                segments.add(new double[] {
                        (left.x() * delta.x() + left.y() * delta.y()) / length2,
                        (right.x() * delta.x() + right.y() * delta.y()) / length2});
            }
            // Sorting by start lets one pass merge runs.
            segments.sort(Comparator.comparingDouble(segment -> segment[0]));
            double start = -1, end = -1;
            for (double[] segment : segments) {
                // A gap of at most 1e-8 still joins: [0, 0.4] and [0.4, 1] merge to [0, 1], while
                // [0, 0.3] and [0.5, 1] give two lines.
                if (start < 0) { start = segment[0]; end = segment[1]; }
                else if (segment[0] <= end + 1.0e-8) end = Math.max(end, segment[1]);
                else {
                    visible.add(new Line(line.a.add(delta.mul(start)),
                            line.a.add(delta.mul(end)), line.strength(start), line.strength(end)));
                    start = segment[0];
                    end = segment[1];
                }
            }
            // A run spanning the whole line reuses the original object, keeping its exact
            // endpoints for the dedupe keys.
            if (start >= 0) visible.add((start <= 1.0e-10 && end >= 0.9999999999) ? line
                    : new Line(line.a.add(delta.mul(start)), line.a.add(delta.mul(end)),
                    line.strength(start), line.strength(end)));
        }
        return visible;
    }

    /**
     * Per-spoke points on three rings around a hit, plus the crack lines joining them.
     */
    private record Web(List<Polygons.P> inner, List<Polygons.P> middle,
                       List<Polygons.P> outer, List<Line> lines) {}

    /**
     * The seeded generator makes the same hit produce the same web, which schema 1 replay relies
     * on; changing the order of its calls would change stored panes.
     */
    private static Web web(Hit hit) {
        // Seven to nine spokes, starting at a random angle.
        Random rng = new Random(hit.seed); int spokes = 7 + rng.nextInt(3);
        double angle = rng.nextDouble() * Math.PI * 2;
        // Core radius grows above energy 3 and is capped at 0.35; outer radius is capped at 0.7:
        // energy 5 gives 0.073 and 0.375.
        double core = 0.035 + Math.max(0, hit.energy - 3) * 0.019;
        core = Math.min(0.35, core);
        double outer = Math.min(0.7, 0.25 + hit.energy * 0.025);
        List<Polygons.P> inner = new ArrayList<>(), middle = new ArrayList<>(), far = new ArrayList<>();
        Polygons.P origin = new Polygons.P(hit.u, hit.v);
        for (int i = 0; i < spokes; i++) {
            // Spokes are evenly spaced, each shifted by up to 0.06 radians.
            double current = angle + Math.PI * 2 * i / spokes + (rng.nextDouble() - .5) * .12;
            Polygons.P direction = new Polygons.P(Math.cos(current), Math.sin(current));
            // A factor between 0.90 and 1.09 scales all three points of one spoke alike.
            double jitter = .90 + rng.nextDouble() * .19;
            inner.add(origin.add(direction.mul(core * jitter)));
            middle.add(origin.add(direction.mul((core + outer) * .5 * jitter)));
            far.add(origin.add(direction.mul(outer * jitter)));
        }
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < spokes; i++) {
            int next = (i + 1) % spokes;
            lines.add(new Line(origin, inner.get(i))); lines.add(new Line(inner.get(i), middle.get(i)));
            lines.add(new Line(middle.get(i), far.get(i))); lines.add(new Line(inner.get(i), inner.get(next)));
            // Below energy 3 only even spokes get a middle-ring chord.
            if (hit.energy >= 3 || i % 2 == 0) lines.add(new Line(middle.get(i), middle.get(next)));
        }
        return new Web(List.copyOf(inner), List.copyOf(middle), List.copyOf(far), List.copyOf(lines));
    }

    /**
     * Splits a cell into the part outside the outer ring, the core and two rings of clipped
     * petals; a web that misses the cell leaves it whole.
     */
    private static List<List<Polygons.P>> partition(List<Polygons.P> whole, Web web) {
        if (Polygons.intersect(whole, web.outer).isEmpty()) return List.of(whole);
        List<List<Polygons.P>> cells = new ArrayList<>(Polygons.subtract(whole, web.outer));
        List<Polygons.P> core = Polygons.intersect(whole, web.inner); if (!core.isEmpty()) cells.add(core);
        for (int ring = 0; ring < 2; ++ring) {
            List<Polygons.P> a = ring == 0 ? web.inner : web.middle;
            List<Polygons.P> b = ring == 0 ? web.middle : web.outer;
            for (int i = 0; i < a.size(); i++) {
                int next = (i + 1) % a.size();
                // Quadrilateral between two neighbouring spokes across one ring.
                List<Polygons.P> petal = List.of(a.get(i), b.get(i), b.get(next), a.get(next));
                List<Polygons.P> piece = Polygons.intersect(whole, petal); if (!piece.isEmpty()) cells.add(piece);
            }
        }
        return cells;
    }

    /**
     * Regenerates legacy crack lines from the hits: schema 1 uses the web, 2 a pattern relative to
     * the first hit, and others a pattern given all earlier hits.
     */
    private static List<Line> rawCracks(List<Hit> hits, int schema) {
        List<Line> raw = new ArrayList<>();
        for (int i = 0; i < hits.size(); i++) {
            Hit hit = hits.get(i);
            raw.addAll(schema == 1 ? web(hit).lines : schema == 2
                    ? new FracturePattern(hits.get(0), hit).lines
                    : new ImpactPattern(hit, hits.subList(0, i)).lines);
        }
        return raw;
    }
    public List<Line> cracks() { return cracks; }
    public int revision() { return revision; }
    /**
     * Zero once the pane is shattered.
     */
    public double remainingArea() { return area; }

    /**
     * True when the point lies in any live cell; every impact entry uses this to ignore hits on
     * empty space.
     */
    public boolean solid(double u, double v) {
        Polygons.P point = new Polygons.P(u, v);
        for (int i = 0; i < fragments.size(); i++)
            if (!removed.get(i) && Polygons.contains(fragments.get(i), point)) return true;
        return false;
    }

    /**
     * Unmodifiable list, as produced by List.copyOf.
     */
    public List<List<Polygons.P>> fragments() { return fragments; }
    public boolean removed(int index) { return removed.get(index); }
    /**
     * Returns a copy, so callers cannot change this state's mask.
     */
    public BitSet removed() { return (BitSet) removed.clone(); }
    public List<Hit> hits() { return hits; }

    public byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (isPreview()) {
                // A preview chain is its root state followed by the preview hits, oldest first.
                ArrayDeque<GlassState> chain = new ArrayDeque<>();
                GlassState base = this;
                // Walks up to the non-preview root; addFirst puts the oldest segment first, the
                // order decode replays in.
                while (base.isPreview()) { chain.addFirst(base); base = base.previewParent; }
                byte[] baseBytes = base.encode();
                // Layout: schema 6 magic, base length, base bytes, segment count, then 33 bytes
                // per segment.
                out.writeInt(0x42474206); out.writeInt(baseBytes.length); out.write(baseBytes);
                out.writeByte(chain.size());
                for (GlassState segment : chain) {
                    Hit hit = segment.previewHit;
                    out.writeDouble(hit.u()); out.writeDouble(hit.v());
                    out.writeDouble(hit.energy()); out.writeLong(hit.seed());
                    out.writeByte(segment.previewMaxWebs);
                }
                return bytes.toByteArray();
            }
            // The low byte of the magic carries the schema.
            out.writeInt(0x42474200 | schema);
            if (schema == 5) {
                writeSnapshot(out);
                return bytes.toByteArray();
            }
            // Schema 4 prefixes its legacy base with a short length, 0 when absent.
            if (schema == 4) {
                out.writeShort(legacyBase == null ? 0 : legacyBase.length);
                if (legacyBase != null) out.write(legacyBase);
            }
            out.writeInt(revision); out.writeByte(hits.size());
            for (Hit hit : hits) {
                // Legacy hits use fixed point: u 0.5 is stored as 2048 and energy 3.5 as 896.
                out.writeShort((int) Math.rint(hit.u * 4096));
                out.writeShort((int) Math.rint(hit.v * 4096));
                out.writeInt((int) Math.rint(hit.energy * 256)); out.writeLong(hit.seed);
            }
            byte[] mask = removed.toByteArray(); out.writeShort(mask.length); out.write(mask);
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static GlassState decode(byte[] data) {
        // 32768 bytes is the largest input accepted at any nesting level.
        if (data.length > 32768)
            throw new IllegalArgumentException("Oversized glass state");
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The upper three bytes must match the constant; the low byte picks the schema.
            int magic = in.readInt(), schema = magic & 0xff;
            if ((magic & 0xffffff00) != 0x42474200 || schema < 1 || schema > 8)
                throw new IOException("Unknown glass schema");
            if (schema == 7 || schema == 8) {
                int size = in.readInt();
                // The nested base must fit in the remaining input; its byte 3 is the schema byte
                // of its own magic.
                if (size < 4 || size > 32700 || size > in.available())
                    throw new IOException("Invalid reconstruction base");
                byte[] base = in.readNBytes(size);
                if (schema == 8) {
                    // A blast base must be a plain schema 1 to 5 state, so recipes cannot nest.
                    if (base[3] < 1 || base[3] > 5) throw new IOException("Nested blast reconstruction");
                    double energy = in.readDouble(); long seed = in.readLong();
                    int maxWebs = in.readUnsignedByte();
                    if (!Double.isFinite(energy) || energy <= 0 || energy > 10_000
                            || maxWebs < 1 || maxWebs > 64 || in.available() != 0)
                        throw new IOException("Invalid blast recipe");
                    // The state is recomputed by replaying the blast, not read.
                    return BlastDamage.pane(decode(base), energy, seed, maxWebs);
                }
                // A reconstruction base must be a preview chain or a blast recipe.
                if (base[3] != 6 && base[3] != 8) throw new IOException("Invalid reconstruction recipe");
                // refined turns a decoded preview chain into a plain state.
                GlassState exact = decode(base).refined(); int maskBytes = in.readUnsignedShort();
                if (maskBytes > 64 || maskBytes > in.available())
                    throw new IOException("Invalid reconstruction mask");
                BitSet required = BitSet.valueOf(in.readNBytes(maskBytes));
                // The mask may only add removals: base removed {2} with mask {2, 5} passes, mask
                // {5} is rejected.
                BitSet extra = (BitSet) exact.removed.clone(); extra.andNot(required);
                if (required.length() > exact.fragments.size() || !extra.isEmpty() || in.available() != 0)
                    throw new IOException("Invalid reconstruction topology");
                if (required.equals(exact.removed)) return exact;
                GlassState reconstructed = new GlassState(exact.hits, exact.fragments, required,
                        visibleLines(exact.cracks, exact.fragments, required), exact.revision, 5);
                // Keeps the base so a later compactEncode writes the same form.
                reconstructed.reconstruction = base;
                return reconstructed;
            }
            if (schema == 6) {
                int baseBytes = in.readInt();
                if (baseBytes < 4 || baseBytes > 32700
                        || baseBytes > in.available()) throw new IOException("Invalid preview base");
                byte[] base = in.readNBytes(baseBytes);
                // A preview base must be plain; nested previews are rejected.
                if (base[3] < 1 || base[3] > 5) throw new IOException("Nested preview base");
                GlassState state = decode(base);
                int count = in.readUnsignedByte();
                if (count < 1 || count > 64) throw new IOException("Invalid preview count");
                for (int i = 0; i < count; ++i) {
                    // Java evaluates arguments left to right, matching the order encode wrote u,
                    // v, energy, seed and cap.
                    state = state.replayPreviewBullet(in.readDouble(), in.readDouble(),
                            in.readDouble(), in.readLong(), in.readUnsignedByte());
                }
                if (in.available() != 0) throw new IOException("Trailing preview data");
                return state;
            }
            if (schema == 5) return readSnapshot(in);
            byte[] base = null; GlassState migrationBase = null;
            // A schema 4 base must itself be schema 1 to 3; its cells seed the replay.
            if (schema == 4) {
                int baseBytes = in.readUnsignedShort();
                if (baseBytes > 32700) throw new IOException("Invalid base size");
                if (baseBytes > 0) {
                    base = in.readNBytes(baseBytes);
                    if (base.length != baseBytes || baseBytes < 4 || base[3] < 1 || base[3] > 3)
                        throw new IOException("Invalid legacy base");
                    migrationBase = decode(base);
                }
            }
            int revision = in.readInt(), count = in.readUnsignedByte();
            // Each stored hit counts toward revision, so revision must be at least the hit count.
            if (count > 16 || revision < count || revision < 0)
                throw new IOException("Invalid history");
            List<Hit> hits = new ArrayList<>(); List<List<Polygons.P>> fragments =
                    migrationBase == null ? List.of(Polygons.UNIT) : migrationBase.fragments;
            // With a base, revision must also cover the base's own impacts.
            if (migrationBase != null && revision < migrationBase.revision + count)
                throw new IOException("Invalid migrated history");
            for (int i = 0; i < count; i++) {
                Hit hit = new Hit(in.readUnsignedShort() / 4096.0, in.readUnsignedShort() / 4096.0,
                        in.readInt() / 256.0, in.readLong());
                if (hit.u > 1 || hit.v > 1 || hit.energy <= 0 || hit.energy > 10_000)
                    throw new IOException("Invalid hit");
                // Schema 3 replaces the starting cells with broad cells on the first hit.
                if (schema == 3 && i == 0) fragments = ImpactPattern.broadCells(hit.seed);
                CrackGraph graph = schema == 4 ? new CrackGraph(hit) : null;
                ImpactPattern broad = schema == 3 ? new ImpactPattern(hit, hits) : null;
                FracturePattern fracture = schema == 2
                        ? new FracturePattern(hit) : null;
                List<List<Polygons.P>> expanded = new ArrayList<>();
                // Every cell is split by each hit in turn; schema 2 splits only on the first hit
                // and later hits leave the cells alone.
                for (List<Polygons.P> fragment : fragments)
                    expanded.addAll(schema == 4 ? graph.partition(fragment)
                            : schema == 1 ? partition(fragment, web(hit))
                            : schema == 3 ? broad.partition(fragment) : i == 0
                            ? fracture.partition(fragment) : List.of(fragment));
                // Same 512-cell limit the operations keep.
                if (expanded.size() > 512) throw new IOException("Invalid topology budget");
                fragments = List.copyOf(expanded); hits.add(hit);
            }
            int maskBytes = in.readUnsignedShort();
            if (maskBytes > 64) throw new IOException("Invalid mask size");
            byte[] mask = in.readNBytes(maskBytes);
            if (mask.length != maskBytes || in.available() != 0)
                throw new IOException("Truncated/trailing state");
            // Mask bits past the last cell are rejected.
            BitSet removed = BitSet.valueOf(mask); if (removed.length() > fragments.size())
                throw new IOException("Mask outside topology");
            // Schema 4 passes no lines because its constructor derives them from the cell graph.
            return new GlassState(hits, fragments, removed, schema == 4
                    ? List.of() : rawCracks(hits, schema), revision, schema, base);
        } catch (IOException | RuntimeException exception) {
            throw new IllegalArgumentException("Invalid glass state", exception);
        }
    }

    private void writeSnapshot(DataOutputStream out) throws IOException {
        out.writeInt(revision); out.writeByte(hits.size());
        for (Hit hit : hits) {
            out.writeDouble(hit.u); out.writeDouble(hit.v);
            out.writeDouble(hit.energy); out.writeLong(hit.seed);
        }
        // Shared vertex table; cells and cracks are written as indices into it.
        Map<Polygons.P, Integer> vertices = new LinkedHashMap<>();
        for (List<Polygons.P> fragment : fragments)
            for (Polygons.P point : fragment) vertices.computeIfAbsent(point, ignored -> vertices.size());
        for (Line line : cracks) {
            vertices.computeIfAbsent(line.a, ignored -> vertices.size());
            vertices.computeIfAbsent(line.b, ignored -> vertices.size());
        }
        // Counts and indices are written as shorts; readSnapshot limits vertices and lines to 2048
        // and cells to 512.
        out.writeShort(vertices.size());
        for (Polygons.P point : vertices.keySet()) { out.writeDouble(point.x()); out.writeDouble(point.y()); }
        out.writeShort(fragments.size());
        for (List<Polygons.P> fragment : fragments) {
            out.writeShort(fragment.size());
            for (Polygons.P point : fragment) out.writeShort(vertices.get(point));
        }
        byte[] mask = removed.toByteArray(); out.writeShort(mask.length); out.write(mask);
        out.writeShort(cracks.size());
        for (Line line : cracks) {
            out.writeShort(vertices.get(line.a)); out.writeShort(vertices.get(line.b));
            // Strengths are written exactly, as doubles.
            out.writeDouble(line.strengthA); out.writeDouble(line.strengthB);
        }
    }

    private static GlassState readSnapshot(DataInputStream in) throws IOException {
        int revision = in.readInt(), hitCount = in.readUnsignedByte();
        // Same history rule as legacy decode: revision covers the hit count.
        if (revision < 0 || hitCount > 16 || revision < hitCount)
            throw new IOException("Invalid snapshot revision");
        List<Hit> hits = new ArrayList<>(hitCount);
        for (int i = 0; i < hitCount; ++i) {
            Hit hit = new Hit(in.readDouble(), in.readDouble(), in.readDouble(), in.readLong());
            if (!Double.isFinite(hit.u) || !Double.isFinite(hit.v) || !Double.isFinite(hit.energy)
                    || hit.u < 0 || hit.u > 1 || hit.v < 0 || hit.v > 1
                    || hit.energy <= 0 || hit.energy > 10_000) throw new IOException("Invalid snapshot hit");
            hits.add(hit);
        }
        int vertexCount = in.readUnsignedShort();
        if (vertexCount > 2048) throw new IOException("Too many vertices");
        List<Polygons.P> vertices = new ArrayList<>(vertexCount);
        for (int i = 0; i < vertexCount; ++i) {
            Polygons.P point = new Polygons.P(in.readDouble(), in.readDouble());
            // Vertices may lie up to 1e-9 outside the unit square to allow rounding.
            if (!Double.isFinite(point.x()) || !Double.isFinite(point.y())
                    || point.x() < -1.0e-9 || point.x() > 1.000000001
                    || point.y() < -1.0e-9 || point.y() > 1.000000001)
                throw new IOException("Invalid vertex");
            vertices.add(point);
        }
        int fragmentCount = in.readUnsignedShort();
        if (fragmentCount > 512) throw new IOException("Too many cells");
        List<List<Polygons.P>> fragments = new ArrayList<>(fragmentCount);
        for (int i = 0; i < fragmentCount; ++i) {
            int size = in.readUnsignedShort();
            // Cells must have 3 to 128 points.
            if (size < 3 || size > 128) throw new IOException("Invalid polygon");
            List<Polygons.P> polygon = new ArrayList<>(size);
            // An index past the table throws and decode reports it as invalid input.
            for (int j = 0; j < size; ++j) polygon.add(vertices.get(in.readUnsignedShort()));
            if (Polygons.area(polygon) < 1.0e-10) throw new IOException("Empty polygon");
            // Every turn between consecutive edges must be non-negative within 1e-8, so each cell
            // is convex with one turning direction.
            for (int j = 0; j < size; ++j) if (polygon.get((j + 1) % size)
                    .sub(polygon.get(j)).cross(polygon.get((j + 2) % size)
                            .sub(polygon.get((j + 1) % size))) < -1.0e-8)
                throw new IOException("Nonconvex polygon");
            fragments.add(List.copyOf(polygon));
        }
        int maskBytes = in.readUnsignedShort();
        if (maskBytes > 64) throw new IOException("Invalid snapshot mask");
        byte[] mask = in.readNBytes(maskBytes);
        if (mask.length != maskBytes) throw new IOException("Truncated mask");
        BitSet removed = BitSet.valueOf(mask);
        if (removed.length() > fragments.size()) throw new IOException("Mask outside topology");
        int lineCount = in.readUnsignedShort();
        if (lineCount > 2048) throw new IOException("Too many cracks");
        List<Line> cracks = new ArrayList<>(lineCount);
        for (int i = 0; i < lineCount; ++i) {
            Polygons.P a = vertices.get(in.readUnsignedShort());
            Polygons.P b = vertices.get(in.readUnsignedShort());
            double sa = in.readDouble(), sb = in.readDouble();
            // Strengths must lie in [0, 1] and lines must not be degenerate.
            if (!Double.isFinite(sa) || !Double.isFinite(sb) || sa < 0 || sa > 1
                    || sb < 0 || sb > 1 || Polygons.distance2(a, b) < 1.0e-18)
                throw new IOException("Invalid crack");
            cracks.add(new Line(a, b, sa, sb));
        }
        if (in.available() != 0) throw new IOException("Trailing snapshot bytes");
        // Schema 5 takes the lines as read, apart from the endpoint dedupe.
        return new GlassState(hits, fragments, removed, cracks, revision, 5);
    }
}
