/*
 * Marker type: projectiles implementing it count as bullets for TaczCompat.
 */
package dev.pridetec.neoforge.compat;

public interface TaczHooks {
}
