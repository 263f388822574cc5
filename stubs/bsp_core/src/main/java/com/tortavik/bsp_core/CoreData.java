// Stand-in for BSP-Core's world data: bank balances, kits, kits owed and scores, in world/data/bsp_core.dat.
package com.tortavik.bsp_core;

import com.tortavik.bsp_core.kit.Kit;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class CoreData extends SavedData {
    public final Map<UUID, Long> bank = new LinkedHashMap<>();
    public final Map<UUID, Integer> scores = new LinkedHashMap<>();
    public final Map<String, Kit> kits = new LinkedHashMap<>();
    public final Map<UUID, Set<String>> owed = new LinkedHashMap<>();

    public static CoreData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(CoreData::load, CoreData::new, "bsp_core");
    }

    private static CoreData load(CompoundTag tag) {
        CoreData d = new CoreData();
        CompoundTag bank = tag.m_128469_("Bank");
        for (String k : bank.m_128431_()) d.bank.put(UUID.fromString(k), bank.m_128454_(k));
        CompoundTag scores = tag.m_128469_("Scores");
        for (String k : scores.m_128431_()) d.scores.put(UUID.fromString(k), scores.m_128451_(k));
        ListTag kits = tag.m_128437_("Kits", Tag.TAG_COMPOUND);
        for (int i = 0; i < kits.size(); i++) {
            Kit kit = Kit.load(kits.m_128728_(i));
            d.kits.put(kit.id, kit);
        }
        CompoundTag owed = tag.m_128469_("Owed");
        for (String k : owed.m_128431_()) {
            ListTag ids = owed.m_128437_(k, 8);
            Set<String> set = new LinkedHashSet<>();
            for (int i = 0; i < ids.size(); i++) set.add(ids.m_128778_(i));
            d.owed.put(UUID.fromString(k), set);
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag bank = new CompoundTag();
        this.bank.forEach((k, v) -> bank.m_128356_(k.toString(), v));
        tag.m_128365_("Bank", bank);
        CompoundTag scores = new CompoundTag();
        this.scores.forEach((k, v) -> scores.m_128405_(k.toString(), v));
        tag.m_128365_("Scores", scores);
        ListTag kits = new ListTag();
        this.kits.values().forEach(k -> kits.add(k.save()));
        tag.m_128365_("Kits", kits);
        CompoundTag owed = new CompoundTag();
        this.owed.forEach((k, v) -> {
            ListTag ids = new ListTag();
            v.forEach(id -> ids.add(StringTag.m_129297_(id)));
            owed.m_128365_(k.toString(), ids);
        });
        tag.m_128365_("Owed", owed);
        return tag;
    }
}
