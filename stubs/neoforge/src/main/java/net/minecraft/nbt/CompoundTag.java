// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.CompoundTag (Mojang names), with its binary form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class CompoundTag implements Tag {
    private static final int BYTE = 1, INT = 3, LONG = 4, DOUBLE = 6, BYTES = 7, STRING = 8, COMPOUND = 10, INTS = 11;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean isEmpty() { return values.isEmpty(); }
    public Set<String> getAllKeys() { return values.keySet(); }
    public boolean contains(String key) { return values.containsKey(key); }
    public void remove(String key) { values.remove(key); }

    public void put(String key, Tag tag) { values.put(key, tag); }
    public void putByte(String key, byte v) { values.put(key, v); }
    public void putBoolean(String key, boolean v) { values.put(key, (byte) (v ? 1 : 0)); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putDouble(String key, double v) { values.put(key, v); }
    public void putString(String key, String v) { values.put(key, v); }
    public void putByteArray(String key, byte[] v) { values.put(key, v); }
    public void putIntArray(String key, int[] v) { values.put(key, v); }

    private Number number(String key) { return values.get(key) instanceof Number n ? n : 0; }
    public byte getByte(String key) { return number(key).byteValue(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public byte[] getByteArray(String key) { return values.get(key) instanceof byte[] b ? b : new byte[0]; }
    public int[] getIntArray(String key) { return values.get(key) instanceof int[] i ? i : new int[0]; }
    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    @Override public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v instanceof byte[] b ? b.clone() : v instanceof int[] i ? i.clone() : v instanceof Tag t ? t.copy() : v));
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            int type = v instanceof Byte ? BYTE : v instanceof Integer ? INT : v instanceof Long ? LONG : v instanceof Double ? DOUBLE
                    : v instanceof byte[] ? BYTES : v instanceof String ? STRING : v instanceof CompoundTag ? COMPOUND : INTS;
            out.writeByte(type);
            out.writeUTF(e.getKey());
            switch (type) {
                case BYTE -> out.writeByte((Byte) v);
                case INT -> out.writeInt((Integer) v);
                case LONG -> out.writeLong((Long) v);
                case DOUBLE -> out.writeDouble((Double) v);
                case BYTES -> { out.writeInt(((byte[]) v).length); out.write((byte[]) v); }
                case STRING -> out.writeUTF((String) v);
                case COMPOUND -> ((CompoundTag) v).write(out);
                default -> { out.writeInt(((int[]) v).length); for (int i : (int[]) v) out.writeInt(i); }
            }
        }
        out.writeByte(0);
    }

    public static CompoundTag read(DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity");
        CompoundTag tag = new CompoundTag();
        // Reads just these eight tag types; the game's short, float, list and long-array tags fail
        // here as unknown.
        for (int type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            tag.values.put(key, switch (type) {
                case BYTE -> in.readByte();
                case INT -> in.readInt();
                case LONG -> in.readLong();
                case DOUBLE -> in.readDouble();
                case BYTES -> { byte[] b = new byte[length(in)]; in.readFully(b); yield b; }
                case STRING -> in.readUTF();
                case COMPOUND -> read(in, depth + 1);
                case INTS -> { int[] a = new int[length(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); yield a; }
                default -> throw new IOException("Unknown tag type " + type);
            });
        }
        return tag;
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        // Caps each array by count; the game instead charges every tag against a byte quota and
        // fails once it runs out.
        if (n < 0 || n > 2_097_152) throw new IOException("Bad array length " + n);
        return n;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof CompoundTag other) || !other.values.keySet().equals(values.keySet())) return false;
        for (String k : values.keySet()) if (!Arrays.deepEquals(new Object[] {values.get(k)}, new Object[] {other.values.get(k)})) return false;
        return true;
    }
    /**
     * Hashes the keys only, while the game's hash also covers the values.
     */
    @Override public int hashCode() { return values.keySet().hashCode(); }
    /**
     * Prints like a Java map, {key=value}, not in the game's SNBT form.
     */
    @Override public String toString() { return values.toString(); }
}
