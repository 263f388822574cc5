// Stand-in for BSP-Core's Kit: a named set of items.
package com.tortavik.bsp_core.kit;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class Kit {
    public final String id;
    public final String name;
    public final long created;
    public final List<ItemStack> items = new ArrayList<>();

    public Kit(String id, String name, long created) {
        this.id = id;
        this.name = name;
        this.created = created;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Id", id);
        tag.m_128359_("Name", name);
        tag.m_128356_("Created", created);
        ListTag list = new ListTag();
        for (ItemStack s : items) {
            CompoundTag item = new CompoundTag();
            item.m_128359_("id", String.valueOf(ForgeRegistries.ITEMS.getKey(s.m_41720_())));
            item.m_128405_("Count", s.m_41613_());
            list.add(item);
        }
        tag.m_128365_("Items", list);
        return tag;
    }

    public static Kit load(CompoundTag tag) {
        Kit kit = new Kit(tag.m_128461_("Id"), tag.m_128461_("Name"), tag.m_128454_("Created"));
        ListTag list = tag.m_128437_("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag item = list.m_128728_(i);
            var type = ForgeRegistries.ITEMS.getValue(new ResourceLocation(item.m_128461_("id")));
            if (type != null) kit.items.add(new ItemStack(type, item.m_128451_("Count")));
        }
        return kit;
    }
}
