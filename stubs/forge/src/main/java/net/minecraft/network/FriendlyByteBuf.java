// Stand-in for Minecraft 1.20.1's net.minecraft.network.FriendlyByteBuf (SRG names): the game's codecs over a netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public ByteBuf unwrap() { return source; }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) { source.writeByte(value & 127 | 128); value >>>= 7; }
        source.writeByte(value);
        return this;
    }
    public int m_130242_() {
        int value = 0, shift = 0;
        byte b;
        do {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            b = source.readByte();
            value |= (b & 127) << shift;
            shift += 7;
        } while ((b & 128) != 0);
        return value;
    }
    public FriendlyByteBuf m_130064_(BlockPos pos) { source.writeLong(pos.m_121878_()); return this; }
    public BlockPos m_130135_() { return BlockPos.m_122022_(source.readLong()); }
    public FriendlyByteBuf m_130087_(byte[] bytes) { m_130130_(bytes.length); source.writeBytes(bytes); return this; }
    public byte[] m_130101_(int max) {
        int length = m_130242_();
        // Throws IllegalArgumentException where Minecraft throws netty's DecoderException.
        if (length < 0 || length > max) throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + max);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }
    public FriendlyByteBuf m_130072_(String text, int max) {
        // Checks only the char count; Minecraft also rejects more than max * 3 encoded bytes.
        if (text.length() > max) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + max + ")");
        return m_130087_(text.getBytes(StandardCharsets.UTF_8));
    }
    public String m_130136_(int max) {
        // Accepts up to max * 4 encoded bytes, where Minecraft allows at most max * 3.
        String text = new String(m_130101_(max * 4), StandardCharsets.UTF_8);
        if (text.length() > max) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + max + ")");
        return text;
    }
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        try (ByteBufOutputStream out = new ByteBufOutputStream(source)) {
            out.writeByte(tag == null ? 0 : 10);
            if (tag != null) tag.write(out);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }
    public CompoundTag m_130260_() {
        try (ByteBufInputStream in = new ByteBufInputStream(source)) {
            // Reads with no size limit, where Minecraft caps a read tag at 2097152 bytes.
            return in.readByte() == 0 ? null : CompoundTag.read(in);
        } catch (IOException e) { throw new IllegalArgumentException("Bad NBT", e); }
    }

    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public byte readByte() { return source.readByte(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }
    public double readDouble() { return source.readDouble(); }
    public FriendlyByteBuf writeBytes(byte[] v) { source.writeBytes(v); return this; }
    public FriendlyByteBuf readBytes(byte[] v) { source.readBytes(v); return this; }
    public int readableBytes() { return source.readableBytes(); }
    public boolean isReadable() { return source.isReadable(); }
    public boolean release() { return source.release(); }
}
