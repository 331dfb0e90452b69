// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.CompoundTag (SRG names): named values, with a binary form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void m_128347_(String key, double v) { values.put(key, v); }
    public void m_128356_(String key, long v) { values.put(key, v); }
    public void m_128405_(String key, int v) { values.put(key, v); }
    public void m_128379_(String key, boolean v) { values.put(key, (byte) (v ? 1 : 0)); }
    public void m_128382_(String key, byte[] v) { values.put(key, v); }
    public void m_128385_(String key, int[] v) { values.put(key, v); }
    public void m_128359_(String key, String v) { values.put(key, v); }
    public Tag m_128365_(String key, Tag v) { values.put(key, v); return v; }

    public boolean m_128441_(String key) { return values.containsKey(key); }
    public boolean m_128456_() { return values.isEmpty(); }
    public Set<String> m_128431_() { return values.keySet(); }
    private double number(String key) { return values.get(key) instanceof Number n ? n.doubleValue() : 0; }
    public double m_128459_(String key) { return number(key); }
    public long m_128454_(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }
    public int m_128451_(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    public byte m_128445_(String key) { return values.get(key) instanceof Number n ? n.byteValue() : 0; }
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }
    public byte[] m_128463_(String key) { return values.get(key) instanceof byte[] b ? b : new byte[0]; }
    public int[] m_128465_(String key) { return values.get(key) instanceof int[] i ? i : new int[0]; }
    public String m_128461_(String key) { return values.get(key) instanceof String s ? s : ""; }
    public CompoundTag m_128469_(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    @Override public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v instanceof CompoundTag c ? c.m_6426_() : v instanceof byte[] b ? b.clone() : v instanceof int[] i ? i.clone() : v));
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            int type = v instanceof Byte ? 1 : v instanceof Integer ? 3 : v instanceof Long ? 4 : v instanceof Double ? 6 : v instanceof byte[] ? 7 : v instanceof String ? 8 : v instanceof CompoundTag ? 10 : 11;
            out.writeByte(type);
            out.writeUTF(e.getKey());
            switch (type) {
                case 1 -> out.writeByte((Byte) v);
                case 3 -> out.writeInt((Integer) v);
                case 4 -> out.writeLong((Long) v);
                case 6 -> out.writeDouble((Double) v);
                case 7 -> { out.writeInt(((byte[]) v).length); out.write((byte[]) v); }
                case 8 -> out.writeUTF((String) v);
                case 10 -> ((CompoundTag) v).write(out);
                default -> { int[] a = (int[]) v; out.writeInt(a.length); for (int i : a) out.writeInt(i); }
            }
        }
        out.writeByte(0);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (int type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            Object v = switch (type) {
                case 1 -> in.readByte();
                case 3 -> in.readInt();
                case 4 -> in.readLong();
                case 6 -> in.readDouble();
                case 7 -> { byte[] b = new byte[in.readInt()]; in.readFully(b); yield b; }
                case 8 -> in.readUTF();
                case 10 -> read(in);
                case 11 -> { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); yield a; }
                // Short, float, list and long-array entries, which Minecraft reads, fail here as
                // unknown types.
                default -> throw new IOException("Unknown tag type " + type);
            };
            tag.values.put(key, v);
        }
        return tag;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof CompoundTag c) || !c.values.keySet().equals(values.keySet())) return false;
        for (String k : values.keySet()) if (!java.util.Objects.deepEquals(values.get(k), c.values.get(k))) return false;
        return true;
    }
    /**
     * Hashes the keys only, so tags that differ just in values share a hash, where Minecraft
     * hashes the whole map.
     */
    @Override public int hashCode() { return values.keySet().hashCode(); }
    /**
     * Prints Java's map form with key=value, not Minecraft's SNBT text.
     */
    @Override public String toString() { return values.toString(); }
}
