/*
 * Holds the validated gameplay settings for glass breaking and converts them to and from a compact
 * byte form. The canonical constructor rejects any out-of-range value. Each shorter constructor
 * fills in one more trailing field and delegates down the chain, so every instance, including one
 * built by decode, passes the same checks. encode writes the fields in declaration order with the
 * impact policy in the middle, and decode must read them back in exactly that order.
 */
package dev.pridetec.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

public record GameplayConfig(boolean arrows, boolean projectiles, boolean explosions, boolean melee, double strength,
                             double holeSize, boolean drops, boolean healing, int healDelayTicks,
                             int healIntervalTicks, int maxWebs, boolean propagation, ImpactPolicy policy,
                             double shatterThreshold, boolean taczCompat, double taczDamageMultiplier,
                             double bulletGlassToughness) {
    /**
     * Built through the twelve-argument constructor, so the chain supplies the rest:
     * ImpactPolicy.DEFAULT, a shatter threshold of 25, TACZ compatibility on with multiplier 1,
     * and bullet glass toughness .7.
     */
    public static final GameplayConfig DEFAULT = new GameplayConfig(true, true, true, false, 1, 1, true, false,
            1200, 200, 16, false);
    /**
     * Upper bound on the encoded length that decode accepts; encode does not check it.
     */
    public static final int MAX_BYTES = 104882;
    /**
     * Every range is inclusive, and a NaN or infinite double fails the isFinite test before its
     * bounds are compared. All failures share one message, so the message does not say which field
     * was bad.
     */
    public GameplayConfig {
        // A null policy fails with NullPointerException, not IllegalArgumentException.
        Objects.requireNonNull(policy);
        if (!Double.isFinite(bulletGlassToughness) || bulletGlassToughness < .1 || bulletGlassToughness > 10) {
            throw new IllegalArgumentException("Invalid Better Glass Breaking gameplay config");
        }
        if (!Double.isFinite(taczDamageMultiplier) || taczDamageMultiplier < 0 || taczDamageMultiplier > 10) {
            throw new IllegalArgumentException("Invalid Better Glass Breaking gameplay config");
        }
        if (!Double.isFinite(shatterThreshold) || shatterThreshold < 0 || shatterThreshold > 100) {
            throw new IllegalArgumentException("Invalid Better Glass Breaking gameplay config");
        }
        if (!Double.isFinite(strength) || strength < .1 || strength > 10
                || !Double.isFinite(holeSize) || holeSize < .1 || holeSize > 4
                || healDelayTicks < 1 || healDelayTicks > 1728000
                || healIntervalTicks < 1 || healIntervalTicks > 72000
                || maxWebs < 1 || maxWebs > 64) {
            throw new IllegalArgumentException("Invalid Better Glass Breaking gameplay config");
        }
    }
    /**
     * Defaults bulletGlassToughness to .7, which lies inside the .1 to 10 range checked above.
     */
    public GameplayConfig(boolean arrows, boolean projectiles, boolean explosions, boolean melee, double strength,
                          double holeSize, boolean drops, boolean healing, int healDelay, int healInt, int webs,
                          boolean propagation, ImpactPolicy policy, double shatterThreshold, boolean taczCompat,
                          double taczDamageMultiplier) {
        this(arrows,projectiles,explosions,melee,strength,holeSize,drops,healing,healDelay,healInt,webs,
                propagation,policy,shatterThreshold,taczCompat,taczDamageMultiplier,.7);
    }
    public GameplayConfig(boolean arrows, boolean projectiles, boolean explosions, boolean melee, double strength,
                          double holeSize, boolean drops, boolean healing, int healDelay, int healInt, int webs,
                          boolean propagation, ImpactPolicy policy, double shatterThreshold) {
        this(arrows,projectiles,explosions,melee,strength,holeSize,drops,healing,healDelay,healInt,webs,
                propagation,policy,shatterThreshold,true,1);
    }
    public GameplayConfig(boolean arrows, boolean projectiles, boolean explosions, boolean melee, double strength,
                          double holeSize, boolean drops, boolean healing, int healDelay, int healInt, int webs,
                          boolean propagation, ImpactPolicy policy) {
        this(arrows,projectiles,explosions,melee,strength,holeSize,drops,healing,healDelay,healInt,webs,
                propagation,policy,25);
    }
    public GameplayConfig(boolean arrows, boolean projectiles, boolean explosions, boolean melee, double strength,
                          double holeSize, boolean drops, boolean healing, int healDelay, int healInt, int webs,
                          boolean propagation) { this(arrows,projectiles,explosions,melee,strength,holeSize,drops,healing,healDelay,healInt,webs,propagation,ImpactPolicy.DEFAULT); }
    /**
     * Produces the form decode reads; adding, removing or reordering a write here needs the same
     * change in decode's reads and its length bounds.
     */
    public byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(arrows); out.writeBoolean(projectiles); out.writeBoolean(explosions); out.writeBoolean(melee);
            out.writeDouble(strength); out.writeDouble(holeSize); out.writeBoolean(drops); out.writeBoolean(healing);
            out.writeInt(healDelayTicks); out.writeInt(healIntervalTicks); out.writeInt(maxWebs); out.writeBoolean(propagation);
            policy.write(out);
            out.writeDouble(shatterThreshold);
            out.writeBoolean(taczCompat);
            out.writeDouble(taczDamageMultiplier);
            out.writeDouble(bulletGlassToughness);
            return bytes.toByteArray();
        } catch (IOException impossible) { throw new IllegalStateException(impossible); }
    }
    public static GameplayConfig decode(byte[] bytes) {
        // Length is checked before parsing. The fields outside the policy take 60 bytes (eight
        // booleans, five doubles and three ints), so the 96-byte floor also requires some policy
        // bytes.
        if(bytes.length > MAX_BYTES || bytes.length < 96) throw new IllegalArgumentException("Invalid gameplay config length");
        // A truncated input ends in EOFException, which is rethrown as IllegalArgumentException,
        // the same type the range checks throw.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // Java evaluates constructor arguments left to right, so the reads follow encode's
            // write order. The constructor's range checks then reject out-of-range decoded values.
            GameplayConfig value = new GameplayConfig(in.readBoolean(), in.readBoolean(), in.readBoolean(),
                    in.readBoolean(), in.readDouble(), in.readDouble(), in.readBoolean(), in.readBoolean(),
                    in.readInt(), in.readInt(), in.readInt(), in.readBoolean(), ImpactPolicy.read(in),
                    in.readDouble(), in.readBoolean(), in.readDouble(), in.readDouble());
            // ByteArrayInputStream.available reports the unread byte count, so leftover bytes
            // after the last field reject the input instead of being ignored.
            if(in.available() != 0) throw new IllegalArgumentException("Trailing gameplay config data");
            return value;
        } catch(IOException invalid) { throw new IllegalArgumentException("Invalid gameplay config", invalid); }
    }
}
