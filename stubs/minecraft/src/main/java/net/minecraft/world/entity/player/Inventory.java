// Stand-in for Minecraft 1.20.1's Inventory: 36 slots that fill stack by stack.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> f_35974_ = new ArrayList<>(); // items
    public final Player f_35978_; // player

    public Inventory(Player player) {
        this.f_35978_ = player;
        for (int i = 0; i < 36; i++) f_35974_.add(ItemStack.f_41583_);
    }

    /** Adds as much of the stack as fits; true when all of it did. What is added is taken off the stack. */
    public boolean m_36054_(ItemStack stack) { // add
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        var item = stack.m_41720_();
        for (int i = 0; i < f_35974_.size() && stack.m_41613_() > 0; i++) {
            ItemStack slot = f_35974_.get(i);
            if (slot.m_41619_()) {
                int n = Math.min(stack.m_41613_(), stack.m_41741_());
                f_35974_.set(i, new ItemStack(stack.m_41720_(), n));
                stack.m_41774_(n);
            } else if (slot.m_41720_() == stack.m_41720_() && slot.m_41613_() < slot.m_41741_()) {
                int n = Math.min(stack.m_41613_(), slot.m_41741_() - slot.m_41613_());
                slot.m_41764_(slot.m_41613_() + n);
                stack.m_41774_(n);
            }
        }
        int added = before - stack.m_41613_();
        if (added > 0) f_35978_.onInventoryChanged(new ItemStack(item, added));
        return stack.m_41613_() <= 0;
    }

    /** How many of an item the slots hold. */
    public int m_18947_(net.minecraft.world.item.Item item) { // countItem
        int n = 0;
        for (ItemStack s : f_35974_) if (s.m_41720_() == item) n += s.m_41613_();
        return n;
    }
}
