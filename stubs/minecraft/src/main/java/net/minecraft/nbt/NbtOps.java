// Stand-in for Minecraft 1.20.1's NbtOps: NBT trees for DynamicOps.convertTo. As in the game, a number
// that comes from another format becomes a DoubleTag and a boolean a ByteTag.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps f_128958_ = new NbtOps(); // INSTANCE

    private NbtOps() {}

    @Override
    public Object toPlain(Tag input) {
        if (input instanceof NumericTag n) return n.m_8103_();
        if (input instanceof CompoundTag c) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String k : c.m_128431_()) map.put(k, toPlain(c.m_128423_(k)));
            return map;
        }
        List<Object> list = new ArrayList<>();
        if (input instanceof ListTag l) l.forEach(t -> list.add(toPlain(t)));
        else if (input instanceof ByteArrayTag b) for (byte x : b.m_128227_()) list.add(x);
        else if (input instanceof IntArrayTag a) for (int x : a.m_128648_()) list.add(x);
        else return input == null ? null : input.m_7916_();
        return list;
    }

    @Override
    public Tag fromPlain(Object plain) {
        if (plain instanceof Map<?, ?> map) {
            CompoundTag c = new CompoundTag();
            map.forEach((k, v) -> { if (v != null) c.m_128365_((String) k, fromPlain(v)); });
            return c;
        }
        if (plain instanceof List<?> list) {
            // Always a ListTag, while the game's createList turns a list of bytes, ints or longs
            // into an array tag.
            ListTag l = new ListTag();
            for (Object v : list) if (v != null) l.add(fromPlain(v));
            return l;
        }
        if (plain instanceof Boolean b) return ByteTag.m_128266_((byte) (b ? 1 : 0));
        if (plain instanceof Byte b) return ByteTag.m_128266_(b);
        if (plain instanceof Integer i) return IntTag.m_128679_(i);
        if (plain instanceof Long l) return LongTag.m_128882_(l);
        // A Short or Float also lands here as a DoubleTag, unlike the game's createShort and
        // createFloat.
        if (plain instanceof Number n) return DoubleTag.m_128500_(n.doubleValue());
        return StringTag.m_129297_(String.valueOf(plain));
    }
}
