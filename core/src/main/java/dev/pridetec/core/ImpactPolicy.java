/*
 * Holds validated impact settings: six strength multipliers, three identifier filter lists and a
 * protection flag. The compact constructor checks every field, so every instance, including one
 * read from a stream, has multipliers in [0,10] and at most 128 well-formed entries per list.
 * allows decides by block id, tag test and dimension, and multiplier picks the strength factor for
 * a damage source. write and read use a fixed field order (six doubles, three count-prefixed
 * string lists, then the boolean) and must stay in step.
 */
package dev.pridetec.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public record ImpactPolicy(double arrow, double trident, double projectile, double explosion, double melee, double fist,
               List<String> blacklist, List<String> whitelist, List<String> dimensions, boolean respectProtection) {
    /**
     * All multipliers are 1 and all lists are empty, so allows returns true for every block and
     * dimension.
     */
    public static final ImpactPolicy DEFAULT = new ImpactPolicy(1, 1, 1, 1, 1, 1, List.of(), List.of(), List.of(), true);

    public ImpactPolicy {
        for (double multiplier : new double[]{arrow, trident, projectile, explosion, melee, fist}) {
            // NaN, infinities, negative values and values above 10 are rejected; 10 itself is
            // allowed.
            if (!Double.isFinite(multiplier) || multiplier < 0 || multiplier > 10) throw new IllegalArgumentException("Invalid strength multiplier");
        }
        // Reassigning the parameters stores the validated, unmodifiable copies. Only the two tag
        // lists accept a leading '#'.
        blacklist = validated(blacklist, true); whitelist = validated(whitelist, true); dimensions = validated(dimensions, false);
    }

    private static List<String> validated(List<String> values, boolean tags) {
        if (values.size() > 128) throw new IllegalArgumentException("Too many filter entries");
        // An entry must be namespace:path in lowercase letters, digits, '_', '.' or '-', and the
        // path may also use '/'. For example, "#ns:glass" is valid in a tag list but not in
        // dimensions.
        for (String value : values) if (value.length() > 256 || !value.matches((tags ? "#?" : "") + "[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid filter entry: " + value);
        }
        return List.copyOf(values);
    }

    public boolean allows(String blockId, Predicate<String> hasTag, String dimensionId) {
        // A listed dimension denies outright, and any blacklist match denies next. An empty
        // whitelist then allows everything, otherwise a whitelist match is required, so a block
        // that is in both lists is denied.
        return !dimensions.contains(dimensionId) && blacklist.stream().noneMatch(value -> matches(value, blockId, hasTag))
                && (whitelist.isEmpty() || whitelist.stream().anyMatch(value -> matches(value, blockId, hasTag)));
    }

    private static boolean matches(String value, String blockId, Predicate<String> hasTag) {
        // A '#' entry passes the name without its prefix to hasTag; any other entry needs exact
        // equality with the block id.
        return value.startsWith("#") ? hasTag.test(value.substring(1)) : value.equals(blockId);
    }

    public double multiplier(GameplayRules.Source source, boolean emptyHand) {
        return switch (source) {
            case TRIDENT -> trident;
            case ARROW -> arrow;
            case EXPLOSION -> explosion;
            case PROPAGATION -> 1;
            // With an empty hand the two factors multiply, so melee 2 and fist 0.5 give 1.
            // PROPAGATION always gives 1, and any other source falls to the projectile factor.
            case MELEE -> melee * (emptyHand ? fist : 1);
            default -> projectile;
        };
    }

    void write(DataOutputStream output) throws IOException {
        for (double value : new double[]{arrow, trident, projectile, explosion, melee, fist}) output.writeDouble(value);
        for (List<String> list : List.of(blacklist, whitelist, dimensions)) { output.writeInt(list.size()); for (String value : list) output.writeUTF(value); }
        output.writeBoolean(respectProtection);
    }

    static ImpactPolicy read(DataInputStream input) throws IOException {
        // Java evaluates arguments left to right, so the fields are read in the order write wrote
        // them.
        return new ImpactPolicy(input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble(),
                input.readDouble(), input.readDouble(), readList(input), readList(input), readList(input), input.readBoolean());
    }

    private static List<String> readList(DataInputStream input) throws IOException {
        // The count is checked before allocating, so a corrupt size cannot reserve a huge list.
        // The entries themselves are checked later by the constructor.
        int size = input.readInt(); if (size < 0 || size > 128) throw new IllegalArgumentException("Invalid filter size");
        List<String> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) values.add(input.readUTF());
        return values;
    }
}
