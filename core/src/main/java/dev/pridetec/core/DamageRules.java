package dev.pridetec.core;

/** Converts damage sources into glass-breaking energy. */
public final class DamageRules {
    public enum Kind { PIERCING, BLUNT, WIND, HEAT, EXPLOSIVE }

    /** Ceiling of speed times base damage, plus the bonus on a critical hit, capped at 10000. */
    public static double arrow(double velocity, double baseDamage, boolean critical,
                               int powerLevel) {
        if (!Double.isFinite(velocity) || !Double.isFinite(baseDamage) || velocity < 0
                || baseDamage < 0 || powerLevel < 0)
            throw new IllegalArgumentException("Invalid arrow facts");
        double product = Math.min(10000.0, velocity * baseDamage);
        return Math.min(10000.0, Math.ceil(product) + (critical ? powerLevel : 0));
    }

    /** Blunt damage gives no energy; wind and heat are capped at 2, the rest at 10000. */
    public static double energy(Kind kind, double value) {
        // NaN, infinite and negative values are rejected for every kind, including blunt.
        if (!Double.isFinite(value) || value < 0)
            throw new IllegalArgumentException("Invalid energy");
        return switch (kind) {
            case EXPLOSIVE -> Math.min(10000, value);
            case PIERCING -> Math.min(10000, value);
            case WIND, HEAT -> Math.min(2, value);
            case BLUNT -> 0;
        };
    }

    public static double paneTransmission() { return 0.78; }

    private DamageRules() {}
}
