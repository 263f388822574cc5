// Stand-in for Minecraft 1.20.1's ItemStack: an item and a count.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_, 0); // EMPTY

    private final Item item;
    private int count;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item == null ? Items.f_41852_ : item;
        this.count = count;
    }

    public boolean m_41619_() { return this == f_41583_ || item == Items.f_41852_ || count <= 0; } // isEmpty

    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; } // getItem

    public int m_41613_() { return m_41619_() ? 0 : count; } // getCount

    public void m_41764_(int n) { count = n; } // setCount

    public void m_41774_(int n) { count -= n; } // shrink

    public int m_41741_() { return item.m_41459_(); } // getMaxStackSize

    public ItemStack m_41777_() { return m_41619_() ? f_41583_ : new ItemStack(item, count); } // copy

    /**
     * Always the item's translated name in this stub, while the game's stack shows a custom name
     * from its tag first.
     */
    public Component m_41786_() { return Component.m_237115_(item.m_5524_()); } // getHoverName

    @Override public String toString() { return count + " " + item; }
}
