// Stand-in for Minecraft 1.20.1's Item: a kind of item with its stack size.
package net.minecraft.world.item;

public class Item {
    private final int maxStackSize;
    private final String descriptionId;

    public Item(String descriptionId, int maxStackSize) {
        this.descriptionId = descriptionId;
        this.maxStackSize = maxStackSize;
    }

    public int m_41459_() { return maxStackSize; } // getMaxStackSize

    public String m_5524_() { return descriptionId; } // getDescriptionId

    @Override public String toString() { return descriptionId; }
}
