// Stand-in for Minecraft 1.20.1's InventoryScreen: the player's inventory, 176 by 166, centred.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryScreen extends Screen {
    private final Player player;

    public InventoryScreen(Player player) {
        super(Component.m_237115_("container.crafting"));
        this.player = player;
    }

    public int getGuiLeft() { return (f_96543_ - 176) / 2; }

    public int getGuiTop() { return (f_96544_ - 166) / 2; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.m_280509_(getGuiLeft(), getGuiTop(), getGuiLeft() + 176, getGuiTop() + 166, 0xFFC6C6C6);
        g.m_280614_(f_96547_, f_96539_, getGuiLeft() + 97, getGuiTop() + 6, 0xFF404040, false);
        int i = 0;
        for (ItemStack s : player.m_150109_().f_35974_) {
            // Draws the hotbar first, in the top row; Minecraft puts it at y 142, below slots 9 to
            // 35.
            if (!s.m_41619_()) g.m_280480_(s, getGuiLeft() + 8 + i % 9 * 18, getGuiTop() + 84 + i / 9 * 18);
            i++;
        }
        super.m_88315_(g, mouseX, mouseY, partial);
    }
}
