// Stand-in for Minecraft 1.20.1's GuiGraphics: paints fills, text and glyphs onto a BufferedImage
// through its pose and scissor, and keeps the text it drew.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

public class GuiGraphics {
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);

    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    /** Every text drawn, in order. */
    public final List<String> drawnText = new ArrayList<>();

    public GuiGraphics(BufferedImage image) {
        this.image = image;
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public BufferedImage image() { return image; }

    public PoseStack m_280168_() { return pose; } // pose

    private void apply() {
        Matrix4f m = pose.m_85850_().m_252922_();
        g.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        g.setClip(scissors.isEmpty() ? null : transformedClip(scissors.peek()));
    }

    private java.awt.Shape transformedClip(Rectangle r) {
        try {
            return g.getTransform().createInverse().createTransformedShape(r);
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            return r;
        }
    }

    private static Color color(int argb) {
        int a = argb >>> 24;
        // Zero alpha becomes opaque here for fills too; the game does that only for text, and
        // there for any alpha below 4.
        return new Color(argb >> 16 & 255, argb >> 8 & 255, argb & 255, a == 0 ? 255 : a);
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int argb) { // fill
        apply();
        g.setComposite(AlphaComposite.SrcOver);
        g.setColor(color(argb));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Clips to the rectangle given in screen coordinates. */
    public void m_280588_(int x1, int y1, int x2, int y2) { // enableScissor
        // Pushed unchanged; the game intersects each new scissor with the one on top, so nested
        // ones only shrink.
        scissors.push(new Rectangle(x1, y1, x2 - x1, y2 - y1));
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { // drawString
        return m_280649_(font, out -> out.accept(Style.f_131099_, text), x, y, color, shadow);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) { // drawString
        return m_280649_(font, out -> text.visit(Style.f_131099_, out), x, y, color, shadow);
    }

    /** Each piece in its own font, and in its own colour where it has one. */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { // drawString
        // The shadow flag is ignored: no shadow is drawn, and the returned x lacks the extra pixel
        // the game adds for one.
        int[] at = {x};
        text.visit((style, piece) -> at[0] = paint(font, piece, style, at[0], y,
                style.m_131135_() != null ? 0xFF000000 | style.m_131135_().m_131265_() : color));
        drawnText.add(text.text());
        return at[0];
    }

    private int paint(Font font, String text, Style style, int x, int y, int color) {
        apply();
        ResourceLocation fontId = style.m_131192_();
        for (int cp : text.codePoints().toArray()) {
            BufferedImage glyph = font.fonts() == null ? null : font.fonts().glyph(fontId, cp);
            if (glyph != null) {
                int w = Math.max(1, glyph.getWidth() * 8 / Math.max(1, glyph.getHeight()));
                g.drawImage(glyph, x, y, w, 8, null);
                x += w + 1;
            } else {
                g.setColor(color(color));
                g.setFont(AWT_FONT);
                g.drawString(new String(Character.toChars(cp)), x, y + 7);
                x += Font.charWidth(cp);
            }
        }
        return x;
    }

    /** An item drawn as a grey square with its count. */
    public void m_280480_(ItemStack stack, int x, int y) { // renderItem
        m_280509_(x + 1, y + 1, x + 15, y + 15, 0xFF8B8B8B);
        drawnText.add("[" + stack.m_41786_().getString() + "]");
    }

    public void m_280557_(Font font, Component text, int x, int y) { // renderTooltip
        m_280509_(x + 8, y - 12, x + 12 + font.m_92852_(text), y, 0xF0100010);
        m_280614_(font, text, x + 10, y - 10, 0xFFFFFFFF, false);
    }
}
