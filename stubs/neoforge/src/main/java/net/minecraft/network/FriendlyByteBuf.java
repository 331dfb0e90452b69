// Stand-in for Minecraft 1.21.1's net.minecraft.network.FriendlyByteBuf (Mojang names): a netty buffer with
// the game's encodings. It wraps rather than extends io.netty.buffer.ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Wraps a netty ByteBuf rather than extending it. ByteBuf methods not forwarded here are reached
 * through unwrap().
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public ByteBuf unwrap() { return source; }
    public int readableBytes() { return source.readableBytes(); }
    public boolean isReadable() { return source.isReadable(); }
    public boolean release() { return source.release(); }

    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }
    public FriendlyByteBuf writeBytes(byte[] v) { source.writeBytes(v); return this; }
    public byte readByte() { return source.readByte(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public boolean readBoolean() { return source.readBoolean(); }
    public int readInt() { return source.readInt(); }
    public long readLong() { return source.readLong(); }
    public float readFloat() { return source.readFloat(); }
    public double readDouble() { return source.readDouble(); }
    public FriendlyByteBuf readBytes(byte[] out) { source.readBytes(out); return this; }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) { source.writeByte(value & 127 | 128); value >>>= 7; }
        source.writeByte(value);
        return this;
    }
    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) { return writeLong(pos.asLong()); }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    public FriendlyByteBuf writeByteArray(byte[] bytes) { writeVarInt(bytes.length); source.writeBytes(bytes); return this; }
    public byte[] readByteArray() { return readByteArray(readableBytes()); }
    /**
     * Throws IllegalArgumentException here, where the game throws netty's DecoderException.
     */
    public byte[] readByteArray(int max) {
        int length = readVarInt();
        if (length < 0 || length > max) throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + max);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, 32767); }
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        return writeByteArray(text.getBytes(StandardCharsets.UTF_8));
    }
    public String readUtf() { return readUtf(32767); }
    /**
     * Oversized or negative lengths throw IllegalArgumentException here, where the game's readUtf
     * throws netty's DecoderException.
     */
    public String readUtf(int maxLength) {
        String text = new String(readByteArray(maxLength * 3), StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    /** A null tag is one zero byte. */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        if (tag == null) return writeByte(0);
        writeByte(10);
        // Write failures throw IllegalArgumentException here, where the game throws netty's
        // EncoderException.
        try (ByteBufOutputStream out = new ByteBufOutputStream(source)) { tag.write(out); } catch (IOException e) { throw new IllegalArgumentException(e); }
        return this;
    }
    /**
     * Reads with no size quota and throws IllegalArgumentException for a non-compound root. The
     * game reads through a 2 MiB NbtAccounter and throws DecoderException.
     */
    public CompoundTag readNbt() {
        byte type = readByte();
        if (type == 0) return null;
        if (type != 10) throw new IllegalArgumentException("Root tag must be a compound, was " + type);
        try (ByteBufInputStream in = new ByteBufInputStream(source)) { return CompoundTag.read(in, 0); } catch (IOException e) { throw new IllegalArgumentException(e); }
    }
}
