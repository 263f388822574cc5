package com.tortavik.bsp_rankup.client;

import com.tortavik.bsp_rankup.RankUpClientConfig;
import com.tortavik.bsp_rankup.RankUpConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Shared plumbing for the scaled screens: a screen is designed at a base size and drawn through
 * a uniform matrix scale fitted to the window. Mouse positions are divided back into layout units.
 * Subclasses lay out their widgets in {@link #layout()}, which re-runs on every init.
 */
abstract class HoloScreen extends Screen {
  /** Margin kept between the scaled layout and the window edge. */
  private static final float MARGIN = 8f;

  private final int baseW;
  private final int baseH;
  private float scale = 1.0f;
  private int windowW;
  private int windowH;

  // The last layout-units size derived from the window. The screen size is overwritten with it
  // during init, so that self-set size must not be mistaken for a new window size.
  private int unitsW = -1;
  private int unitsH = -1;

  protected HoloScreen(Component title, int baseW, int baseH) {
    super(title);
    this.baseW = baseW;
    this.baseH = baseH;
  }

  /** The scale for a (baseW x baseH) design in a (w x h) window, using the configured UI scale. */
  static float scaleFor(int w, int h, int baseW, int baseH) {
    return RankUpClientConfig.screenScale(
        RankUpConfig.getOr(RankUpClientConfig.UI_SCALE, 0.0), w, h, baseW, baseH, MARGIN);
  }

  @Override
  protected final void m_7856_() {
    // Any width or height other than the one last written back here must come from a real window
    // resize.
    if (f_96543_ != unitsW || f_96544_ != unitsH) {
      // The size did not come from the last layout, so it is the window size.
      windowW = f_96543_;
      windowH = f_96544_;
    }
    scale = scaleFor(windowW, windowH, baseW, baseH);
    // The screen size becomes layout units. For example, a 1920-wide window at scale 2.0 gives 960
    // units, and it is truncated.
    f_96543_ = unitsW = (int) (windowW / scale);
    f_96544_ = unitsH = (int) (windowH / scale);
    layout();
  }

  /** Build/place widgets in the rescaled screen size; runs on every init. */
  protected void layout() {}

  @Override
  public final void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
    // Push and pop keep the scale from leaking into later rendering in the frame.
    g.m_280168_().m_85836_();
    g.m_280168_().m_85841_(scale, scale, 1f);
    // Mouse coordinates are divided by the scale so subclasses hit-test in the same units they
    // draw in.
    draw(g, (int) (mouseX / scale), (int) (mouseY / scale), partial);
    g.m_280168_().m_85849_();
  }

  /** Draw the screen in the scaled layout's units. */
  protected void draw(GuiGraphics g, int mouseX, int mouseY, float partial) {
    super.m_88315_(g, mouseX, mouseY, partial);
  }

  @Override
  public final boolean m_6375_(double mx, double my, int button) {
    return onClick(mx / scale, my / scale, button);
  }

  /** Click handling in layout units. */
  protected boolean onClick(double mx, double my, int button) {
    return super.m_6375_(mx, my, button);
  }

  @Override
  public final boolean m_6050_(double mx, double my, double delta) {
    return onScroll(mx / scale, my / scale, delta);
  }

  protected boolean onScroll(double mx, double my, double delta) {
    return super.m_6050_(mx, my, delta);
  }

  @Override
  public boolean m_6348_(double mx, double my, int button) {
    // Release, drag and move are not final, so subclasses that override them must expect layout
    // units already.
    return super.m_6348_(mx / scale, my / scale, button);
  }

  @Override
  public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
    // Drag deltas are scaled as well as positions, so one window pixel of motion is 1/scale layout
    // units.
    return super.m_7979_(mx / scale, my / scale, button, dx / scale, dy / scale);
  }

  @Override
  public void m_94757_(double mx, double my) {
    super.m_94757_(mx / scale, my / scale);
  }

  /** Arm a scissor in the scaled layout's units, transformed through the current matrix. */
  static void scissor(GuiGraphics g, int x1, int y1, int x2, int y2) {
    // The scissor works in window pixels, so both corners are passed through the current pose,
    // including the scale pushed in render.
    Matrix4f m = g.m_280168_().m_85850_().m_252922_();
    Vector4f a = m.transform(new Vector4f(x1, y1, 0, 1));
    Vector4f b = m.transform(new Vector4f(x2, y2, 0, 1));
    // Flooring the first corner and ceiling the second rounds the clip outward, so partly covered
    // edge pixels stay visible.
    g.m_280588_((int) Math.floor(a.x), (int) Math.floor(a.y), (int) Math.ceil(b.x), (int) Math.ceil(b.y));
  }
}
