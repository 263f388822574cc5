// Stand-in for Minecraft 1.20.1's EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() { return value; } // getValue

    public void m_94144_(String v) { // setValue
        value = v.length() > maxLength ? v.substring(0, maxLength) : v;
        if (responder != null) responder.accept(value);
    }

    public void m_94199_(int max) { maxLength = max; } // setMaxLength

    public void m_94182_(boolean b) { bordered = b; } // setBordered

    public void m_94194_(boolean visible) { f_93624_ = visible; } // setVisible

    public void m_94151_(Consumer<String> r) { responder = r; } // setResponder

    public void m_257771_(Component h) { hint = h; } // setHint

    public void m_94120_() {} // tick

    @Override public void m_5716_(double mx, double my) { m_93692_(true); }

    @Override
    public boolean m_5534_(char c, int modifiers) { // charTyped
        if (!f_93624_ || !m_93696_() || c < ' ') return false;
        // Appends at the end; Minecraft inserts at the cursor, replacing any selection.
        if (value.length() < maxLength) m_94144_(value + c);
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) { // keyPressed: backspace
        if (!f_93624_ || !m_93696_()) return false;
        // Only Backspace is handled, cutting the last character; Minecraft also handles Delete,
        // arrows, Home, End and clipboard keys.
        if (key == 259 && !value.isEmpty()) {
            m_94144_(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        if (bordered) g.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, 0xFFA0A0A0);
        if (bordered) g.m_280509_(x, y, x + width, y + height, 0xFF000000);
        if (value.isEmpty() && hint != null && !m_93696_()) g.m_280614_(font, hint, x + 2, y + 1, 0xFF707070, false);
        else g.m_280056_(font, value + (m_93696_() ? "_" : ""), x + 2, y + 1, 0xFFE0E0E0, false);
    }
}
