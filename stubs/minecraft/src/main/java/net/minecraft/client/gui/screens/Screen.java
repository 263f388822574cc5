// Stand-in for Minecraft 1.20.1's Screen: a titled screen with its widgets, input sent to the widget
// under the pointer or the focused one.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component f_96539_; // title
    public Minecraft f_96541_; // minecraft
    public int f_96543_, f_96544_; // width, height
    protected Font f_96547_; // font
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) { this.f_96539_ = title; }

    public List<AbstractWidget> children() { return children; }

    /** Sets the screen up in a window of this size. */
    public final void m_6575_(Minecraft mc, int width, int height) { // init
        f_96541_ = mc;
        f_96547_ = mc.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        children.clear();
        focused = null;
        m_7856_();
        // Only Init.Post is posted; Forge also posts Init.Pre before init.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.Init.Post(this, children::add));
    }

    protected void m_7856_() {} // init

    protected <T extends AbstractWidget> T m_142416_(T widget) { children.add(widget); return widget; } // addRenderableWidget

    public void m_7522_(AbstractWidget widget) { // setFocused
        if (focused != null) focused.m_93692_(false);
        focused = widget;
        if (widget != null) widget.m_93692_(true);
    }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) { // render
        for (AbstractWidget w : children) w.m_88315_(g, mouseX, mouseY, partial);
    }

    /**
     * A flat fill; Minecraft draws a gradient over a world, otherwise a dirt texture.
     */
    public void m_280273_(GuiGraphics g) { g.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010); } // renderBackground

    public boolean m_6375_(double mx, double my, int button) { // mouseClicked
        for (AbstractWidget w : List.copyOf(children)) {
            if (w.m_6375_(mx, my, button)) {
                m_7522_(w);
                return true;
            }
        }
        return false;
    }

    public boolean m_6348_(double mx, double my, int button) { return false; } // mouseReleased

    public boolean m_7979_(double mx, double my, int button, double dx, double dy) { return false; } // mouseDragged

    public boolean m_6050_(double mx, double my, double delta) { return false; } // mouseScrolled

    public void m_94757_(double mx, double my) {} // mouseMoved

    public boolean m_7933_(int key, int scan, int modifiers) { // keyPressed
        if (key == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        // Tab and arrows move no focus; Minecraft's Screen uses them to move focus between widgets
        // before passing the key on.
        return focused != null && focused.m_7933_(key, scan, modifiers);
    }

    public boolean m_5534_(char c, int modifiers) { return focused != null && focused.m_5534_(c, modifiers); } // charTyped

    public void m_86600_() {} // tick

    public boolean m_6913_() { return true; } // shouldCloseOnEsc

    public boolean m_7043_() { return true; } // isPauseScreen

    public void m_7379_() { f_96541_.m_91152_(null); } // onClose
}
