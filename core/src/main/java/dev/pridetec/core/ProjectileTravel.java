package dev.pridetec.core;

/** Fraction of a tick's movement left after part of it has been travelled. */
public final class ProjectileTravel {
    /**
     * Example: fraction 1.0, distance 1.5, speed 3.0 gives 0.5. The result is clamped at 0.
     * Non-finite or out-of-range input throws. Zero speed gives 0.
     */
    public static double remaining(double tickFraction, double travelledDistance, double vanillaSpeed) {
        if (!Double.isFinite(tickFraction) || !Double.isFinite(travelledDistance) || !Double.isFinite(vanillaSpeed)
                || tickFraction < 0 || tickFraction > 1 || travelledDistance < 0 || vanillaSpeed < 0)
            throw new IllegalArgumentException("Invalid projectile travel");
        if (vanillaSpeed == 0) return 0;
        return Math.max(0, tickFraction - travelledDistance / vanillaSpeed);
    }

    private ProjectileTravel() {}
}
