// Stand-in for Minecraft 1.20.1's FriendlyByteBuf: a netty buffer with the game's encodings (VarInt,
// length-capped UTF-8, UUID, NBT, byte arrays, collections and maps).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends io.netty.buffer.DuplicatedByteBuf {
    /**
     * Reads and writes here move this duplicate's own reader and writer indexes, not the source's,
     * while the game's buffer passes every call to the source, so the source's indexes move with
     * it there.
     */
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public FriendlyByteBuf m_130130_(int value) { // writeVarInt
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int m_130242_() { // readVarInt
        int value = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }

    public FriendlyByteBuf m_130103_(long value) { // writeVarLong
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long m_130258_() { // readVarLong
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 128) != 0);
        return value;
    }

    public FriendlyByteBuf m_130072_(String s, int maxLength) { // writeUtf
        if (s.length() > maxLength) throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String m_130136_(int maxLength) { // readUtf
        int bytes = m_130242_();
        if (bytes > maxLength * 3) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        if (bytes < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        String s = toString(readerIndex(), bytes, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + bytes);
        if (s.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf m_130077_(UUID id) { // writeUUID
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() { return new UUID(readLong(), readLong()); } // readUUID

    public FriendlyByteBuf m_130087_(byte[] bytes) { // writeByteArray
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] m_130101_(int maxSize) { // readByteArray
        int n = m_130242_();
        if (n > maxSize) throw new DecoderException("ByteArray with size " + n + " is bigger than allowed " + maxSize);
        byte[] out = new byte[n];
        readBytes(out);
        return out;
    }

    public FriendlyByteBuf m_130079_(CompoundTag tag) { // writeNbt
        if (tag == null) {
            writeByte(0);
            return this;
        }
        try (var out = new java.io.DataOutputStream(new ByteBufOutputStream(this))) {
            // No root name follows the id here, while the game's 1.20.1 network NBT writes an
            // empty name (two zero bytes) after it and reads one back, so these bytes do not match
            // the game's.
            out.writeByte(10);
            tag.write(out);
        } catch (IOException e) {
            throw new EncoderException(e);
        }
        return this;
    }

    public CompoundTag m_130260_() { // readNbt
        int start = readerIndex();
        if (readByte() == 0) return null;
        readerIndex(start + 1);
        try {
            // No size limit is kept here, while the game's readNbt counts the bytes read and
            // throws past 2097152.
            return (CompoundTag) Tag.read((byte) 10, new java.io.DataInputStream(new ByteBufInputStream(this)));
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }

    public <T> void m_236828_(Collection<T> items, BiConsumer<FriendlyByteBuf, T> writer) { // writeCollection
        m_130130_(items.size());
        for (T t : items) writer.accept(this, t);
    }

    public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> reader) { // readList
        int n = m_130242_();
        List<T> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(reader.apply(this));
        return out;
    }

    public <K, V> void m_236831_(Map<K, V> map, BiConsumer<FriendlyByteBuf, K> keys, BiConsumer<FriendlyByteBuf, V> values) { // writeMap
        m_130130_(map.size());
        map.forEach((k, v) -> {
            keys.accept(this, k);
            values.accept(this, v);
        });
    }

    public <K, V> Map<K, V> m_236847_(Function<FriendlyByteBuf, K> keys, Function<FriendlyByteBuf, V> values) { // readMap
        int n = m_130242_();
        Map<K, V> out = new HashMap<>();
        for (int i = 0; i < n; i++) out.put(keys.apply(this), values.apply(this));
        return out;
    }
}
