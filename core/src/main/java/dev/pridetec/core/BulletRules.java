/*
 * Fixed bullet numbers: a penetrating round keeps 78% of its velocity and 80% of its damage, and
 * damage of 30 or more shatters.
 */
package dev.pridetec.core;

public final class BulletRules {
    public static double velocityTransmission() { return 0.78; }
    public static double damageTransmission() { return 0.80; }
    public static double afterPenetration(double damage) { return damage * damageTransmission(); }
    public static boolean shatters(double damage) { return damage >= 30; }

    private BulletRules() {}
}
