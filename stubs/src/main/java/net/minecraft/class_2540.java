// Stand-in for Minecraft's PacketByteBuf (class_2540), so the mod can build and run without the game.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** A growable big-endian byte buffer with a reader and a writer index; reading past the end throws. */
public class class_2540 {
    private byte[] data;
    private int readerIndex, writerIndex;

    public class_2540() { data = new byte[64]; }
    /** Reads the given bytes (copied). */
    public class_2540(byte[] bytes) { data = bytes.clone(); writerIndex = bytes.length; }

    public int readableBytes() { return writerIndex - readerIndex; }
    public int readerIndex() { return readerIndex; }
    /** The readable bytes, copied. */
    public byte[] unreadBytes() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }

    private void need(int n) {
        if (n < 0 || readableBytes() < n)
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n + ") exceeds writerIndex(" + writerIndex + ")");
    }

    public class_2540 writeByte(int b) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writerIndex++] = (byte) b;
        return this;
    }
    public class_2540 writeBytes(byte[] bytes) { for (byte b : bytes) writeByte(b); return this; }
    public byte readByte() { need(1); return data[readerIndex++]; }
    public short readUnsignedByte() { return (short) (readByte() & 0xFF); }
    public byte[] readBytes(int n) { need(n); byte[] out = Arrays.copyOfRange(data, readerIndex, readerIndex + n); readerIndex += n; return out; }

    public class_2540 writeLong(long v) { for (int s = 56; s >= 0; s -= 8) writeByte((int) (v >>> s)); return this; }
    public long readLong() { need(8); long v = 0; for (int i = 0; i < 8; i++) v = v << 8 | (readByte() & 0xFF); return v; }
    public class_2540 writeInt(int v) { for (int s = 24; s >= 0; s -= 8) writeByte(v >>> s); return this; }
    public int readInt() { need(4); int v = 0; for (int i = 0; i < 4; i++) v = v << 8 | (readByte() & 0xFF); return v; }

    public class_2540 method_52964(boolean v) { return writeByte(v ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }
    public class_2540 method_52940(double v) { return writeLong(Double.doubleToRawLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }
    public class_2540 method_52941(float v) { return writeInt(Float.floatToRawIntBits(v)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }
    public class_2540 method_52997(int b) { return writeByte(b); }

    public class_2540 method_10804(int v) { // VarInt
        while ((v & ~0x7F) != 0) { writeByte(v & 0x7F | 0x80); v >>>= 7; }
        return writeByte(v);
    }
    public int method_10816() {
        int v = 0;
        for (int i = 0; ; i++) {
            if (i == 5) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            v |= (b & 0x7F) << i * 7;
            if ((b & 0x80) == 0) return v;
        }
    }
    public class_2540 method_10791(long v) { // VarLong
        while ((v & ~0x7FL) != 0) { writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        return writeByte((int) v);
    }
    public long method_10792() {
        long v = 0;
        for (int i = 0; ; i++) {
            if (i == 10) throw new RuntimeException("VarLong too big");
            byte b = readByte();
            v |= (long) (b & 0x7F) << i * 7;
            if ((b & 0x80) == 0) return v;
        }
    }

    /** A VarInt byte length then UTF-8; refuses strings over max chars. */
    public class_2540 method_10788(String s, int max) {
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > max * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + max * 3 + ")");
        method_10804(bytes.length);
        return writeBytes(bytes);
    }
    public String method_10800(int max) {
        int n = method_10816();
        if (n > max * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + max * 3 + ")");
        if (n < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        String s = new String(readBytes(n), StandardCharsets.UTF_8);
        if (s.length() > max) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        return s;
    }

    public class_2540 method_10817(Enum<?> e) { return method_10804(e.ordinal()); }
    public <T extends Enum<T>> T method_10818(Class<T> type) {
        int i = method_10816();
        T[] all = type.getEnumConstants();
        if (i < 0 || i >= all.length) throw new IllegalArgumentException("No " + type.getSimpleName() + " with ordinal " + i);
        return all[i];
    }

    public class_2540 method_10797(UUID u) { return writeLong(u.getMostSignificantBits()).writeLong(u.getLeastSignificantBits()); }
    public UUID method_10790() { return new UUID(readLong(), readLong()); }

    /** A VarInt length then the bytes. */
    public class_2540 method_10813(byte[] bytes) { method_10804(bytes.length); return writeBytes(bytes); }
    public byte[] method_10803(int max) {
        int n = method_10816();
        if (n < 0 || n > max) throw new IllegalArgumentException("ByteArray with size " + n + " is bigger than allowed " + max);
        return readBytes(n);
    }
}
