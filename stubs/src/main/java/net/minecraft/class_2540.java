// Stand-in for Minecraft's PacketByteBuf (class_2540), so the mod can build and run without the game.
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Writes to and reads from a netty buffer, as the game's does; reading past the end throws. */
public class class_2540 {
    /**
     * Wraps a netty buffer instead of extending ByteBuf as the game's class does, so only the
     * methods below exist.
     */
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) { this.parent = parent; }

    public int readableBytes() { return parent.readableBytes(); }
    public class_2540 readBytes(byte[] bytes) { parent.readBytes(bytes); return this; }

    public class_2540 method_52964(boolean v) { parent.writeBoolean(v); return this; }
    public boolean readBoolean() { return parent.readBoolean(); }
    public class_2540 method_52940(double v) { parent.writeDouble(v); return this; }
    public double readDouble() { return parent.readDouble(); }
    public class_2540 method_52941(float v) { parent.writeFloat(v); return this; }
    public float readFloat() { return parent.readFloat(); }
    public class_2540 method_52997(int b) { parent.writeByte(b); return this; }
    public short readUnsignedByte() { return parent.readUnsignedByte(); }

    public class_2540 method_10804(int v) { // VarInt
        while ((v & ~0x7F) != 0) { parent.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        return method_52997(v);
    }
    public int method_10816() {
        int v = 0;
        for (int i = 0; ; i++) {
            if (i == 5) throw new RuntimeException("VarInt too big");
            byte b = parent.readByte();
            v |= (b & 0x7F) << i * 7;
            if ((b & 0x80) == 0) return v;
        }
    }
    public class_2540 method_10791(long v) { // VarLong
        while ((v & ~0x7FL) != 0) { parent.writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        return method_52997((int) v);
    }
    public long method_10792() {
        long v = 0;
        for (int i = 0; ; i++) {
            if (i == 10) throw new RuntimeException("VarLong too big");
            byte b = parent.readByte();
            v |= (long) (b & 0x7F) << i * 7;
            if ((b & 0x80) == 0) return v;
        }
    }

    /** A VarInt byte length then UTF-8; refuses strings over max chars. */
    public class_2540 method_10788(String s, int max) {
        // Failures here and in the readers throw IllegalArgumentException, where the game throws
        // netty's EncoderException when writing and DecoderException when reading.
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > max * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + max * 3 + ")");
        return method_10813(bytes);
    }
    public String method_10800(int max) {
        int n = method_10816();
        if (n > max * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + max * 3 + ")");
        if (n < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        byte[] bytes = new byte[n];
        parent.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > max) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        return s;
    }

    public class_2540 method_10817(Enum<?> e) { return method_10804(e.ordinal()); }
    public <T extends Enum<T>> T method_10818(Class<T> type) {
        int i = method_10816();
        T[] all = type.getEnumConstants();
        // A bad ordinal throws IllegalArgumentException here; the game indexes the constants array
        // directly, so it fails with ArrayIndexOutOfBoundsException instead.
        if (i < 0 || i >= all.length) throw new IllegalArgumentException("No " + type.getSimpleName() + " with ordinal " + i);
        return all[i];
    }

    public class_2540 method_10797(UUID u) { parent.writeLong(u.getMostSignificantBits()).writeLong(u.getLeastSignificantBits()); return this; }
    public UUID method_10790() { return new UUID(parent.readLong(), parent.readLong()); }

    /** A VarInt length then the bytes. */
    public class_2540 method_10813(byte[] bytes) { method_10804(bytes.length); parent.writeBytes(bytes); return this; }
    public byte[] method_10803(int max) {
        int n = method_10816();
        if (n < 0 || n > max) throw new IllegalArgumentException("ByteArray with size " + n + " is bigger than allowed " + max);
        byte[] bytes = new byte[n];
        parent.readBytes(bytes);
        return bytes;
    }
}
