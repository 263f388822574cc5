// Stand-in for Minecraft 1.20.1's AbstractWidget: a rectangle on a screen that can be clicked and drawn.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected int x, y, width, height;
    protected Component message;
    public boolean f_93624_ = true; // visible
    public boolean f_93623_ = true; // active
    private boolean focused;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void m_252865_(int x) { this.x = x; } // setX

    public void m_253211_(int y) { this.y = y; } // setY

    public void m_264152_(int x, int y) { this.x = x; this.y = y; } // setPosition

    public void m_93674_(int width) { this.width = width; } // setWidth

    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; } // setTooltip

    public boolean m_93696_() { return focused; } // isFocused

    public void m_93692_(boolean focused) { this.focused = focused; } // setFocused

    public boolean m_5953_(double mx, double my) { // isMouseOver
        return f_93624_ && f_93623_ && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public final void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) { // render
        // Only draws; Minecraft also tracks hovering and shows the tooltip here, so a stored
        // tooltip never appears.
        if (f_93624_) m_87963_(g, mouseX, mouseY, partial);
    }

    protected abstract void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partial); // renderWidget

    /**
     * Any button clicks, silently; Minecraft takes only the left button by default and plays a
     * sound.
     */
    public boolean m_6375_(double mx, double my, int button) { // mouseClicked
        if (!m_5953_(mx, my)) return false;
        m_5716_(mx, my);
        return true;
    }

    public void m_5716_(double mx, double my) {} // onClick

    public boolean m_5534_(char c, int modifiers) { return false; } // charTyped

    public boolean m_7933_(int key, int scan, int modifiers) { return false; } // keyPressed
}
