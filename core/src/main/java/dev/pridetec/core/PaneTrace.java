/*
 * Finds where a segment from (u0,v0,n0) to (u1,v1,n1) first enters any fragment that is not
 * removed. Each fragment is treated as a prism: its polygon in u and v, limited to u in [min,max]
 * and depth n in [0.4375,0.5625]. entry clips the segment's parameter range against each bounding
 * plane using one reused Interval, and keeps the hit with the smallest t together with the normal
 * of the plane it entered through. It returns null for a zero-length segment or when no fragment
 * is hit.
 */
package dev.pridetec.core;

import java.util.List;

public final class PaneTrace {
    /**
     * t is the fraction along the segment. inside is true when lo stayed at 0, meaning the start
     * point lies in the prism or on its boundary.
     */
    public record Hit(double t, double normalU, double normalV, double normalDepth, boolean inside) {}

    public static Hit entry(GlassState glass, double u0, double v0, double n0, double u1, double v1, double n1) {
        return entry(glass, 0, 1, u0, v0, n0, u1, v1, n1);
    }

    public static Hit entry(GlassState glass, double min, double max, double u0, double v0, double n0, double u1, double v1, double n1) {
        double du = u1 - u0;
        double dv = v1 - v0;
        double dn = n1 - n0;
        double squaredLength = du * du + dv * dv + dn * dn;
        if (squaredLength < 1.0e-20) return null;

        Hit best = null;
        Interval interval = new Interval();
        for (int index = 0; index < glass.fragments().size(); index++) {
            if (glass.removed(index)) continue;
            interval.reset(du, dv, dn);
            // Each clip call encodes rhs + t*rate ≥ 0 with that plane's outward normal; in order
            // the four calls bound u ≥ min, u ≤ max, n ≥ 0.4375 and n ≤ 0.5625.
            if (!interval.clip(u0 - min, du, -1, 0, 0) || !interval.clip(max - u0, -du, 1, 0, 0)
                    || !interval.clip(n0 - 0.4375, dn, 0, 0, -1) || !interval.clip(0.5625 - n0, -dn, 0, 0, 1)) continue;

            List<Polygons.P> ring = glass.fragments().get(index);
            boolean usable = true;
            for (int i = 0; i < ring.size(); i++) {
                var a = ring.get(i);
                var b = ring.get((i + 1) % ring.size());
                double edgeU = b.x() - a.x();
                double edgeV = b.y() - a.y();
                // Each edge keeps the points left of a→b and uses the right-hand normal as its
                // outward normal. The fragment is treated as the intersection of these
                // half-planes, which matches the polygon when the ring is convex and
                // counterclockwise.
                usable = interval.clip(edgeU * (v0 - a.y()) - edgeV * (u0 - a.x()), edgeU * dv - edgeV * du, edgeV, -edgeU, 0);
                if (!usable) break;
            }
            // The smallest entry parameter wins, and a tie keeps the lower fragment index.
            if (usable && (best == null || interval.lo < best.t())) {
                best = new Hit(interval.lo, interval.u, interval.v, interval.n, interval.lo == 0);
            }
        }
        return best;
    }

    // Parametric segment interval narrowed one half-space at a time, remembering the entry normal
    private static final class Interval {
        double lo;
        double hi;
        double u;
        double v;
        double n;

        void reset(double du, double dv, double dn) {
            lo = 0;
            hi = 1;
            // The starting normal is the reverse of the segment direction and remains only when no
            // plane raises lo.
            u = -du;
            v = -dv;
            n = -dn;
        }

        boolean clip(double rhs, double rate, double normalU, double normalV, double normalN) {
            // A segment parallel to the plane is either wholly inside it, within tolerance, or
            // wholly outside.
            if (Math.abs(rate) < 1.0e-12) return rhs >= -1.0e-10;
            // This is the t where rhs + t*rate = 0. A positive rate means the segment is entering
            // and raises lo; a negative rate means it is leaving and lowers hi. For example, rhs
            // -0.2 and rate 0.5 give an entry at 0.4.
            double entry = -rhs / rate;
            if (rate > 0) {
                if (entry > lo) {
                    lo = entry;
                    u = normalU;
                    v = normalV;
                    n = normalN;
                }
            } else {
                hi = Math.min(hi, entry);
            }
            // The interval is empty once lo passes hi or the range falls outside [0,1].
            return lo <= hi && hi >= 0 && lo <= 1;
        }
    }

    private PaneTrace() {}
}
