// Stand-in for Minecraft 1.20.1's Items: a handful of the game's items, registered in ForgeRegistries.ITEMS.
package net.minecraft.world.item;

import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    private Items() {}

    public static final Item f_41852_ = item("air", 64); // AIR
    public static final Item f_42415_ = item("diamond", 64); // DIAMOND
    public static final Item f_42417_ = item("iron_ingot", 64); // IRON_INGOT
    public static final Item f_42406_ = item("bread", 64); // BREAD
    public static final Item f_42410_ = item("apple", 64); // APPLE
    public static final Item f_42398_ = item("stick", 64); // STICK

    private static Item item(String name, int maxStack) {
        Item item = new Item("item.minecraft." + name, maxStack);
        ForgeRegistries.ITEMS.register(name, item);
        return item;
    }
}
