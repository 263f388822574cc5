package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.client.ChipRows;

import java.util.Arrays;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Pins down how {@link ChipRows} wraps the ladder chips: nine to a row, at most three rows,
 * the trailing AWARDS chip last.
 */
@GameTestHolder("bsp_rankup")
@PrefixGameTestTemplate(false)
public class ChipRowsGameTests {

  private static final String EMPTY = "empty";

  /** Screen width and chip geometry used by the layout. */
  private static final int RIGHT = 504, TAIL = 52, MORE = 22, GAP = 3;

  @GameTest(m_177046_ = EMPTY)
  public void ladder_chips_wrap_with_the_trailing_chip_last(GameTestHelper h) {
    // Three ladders fit on one row, and AWARDS goes after them on the same row.
    ChipRows.Layout one = lay(3, TAIL);
    // Each chip takes 50 + 3, so AWARDS starts at 3 * 53 = 159.
    h.m_246336_(one.rows() == 1 && one.chips().size() == 3 && one.tailRow() == 0 && one.tailX() == 159
      && one.hidden() == 0, "three ladders: one row as today, AWARDS after them: " + one);

    // Fourteen break onto a second row ...
    ChipRows.Layout two = lay(14, TAIL);
    // Nine chips reach 8 * 53 + 50 = 474 of 504; a tenth would end at 527.
    h.m_246336_(two.rows() == 2 && two.chips().size() == 14 && two.hidden() == 0
        && two.chips().get(8).row() == 0 && two.chips().get(9).row() == 1
        && two.chips().get(9).x() == 0,
      "fourteen: nine on the first row, the rest on the second (D116): " + two);
    // ... and AWARDS follows them on it.
    h.m_246336_(two.tailRow() == 1 && two.tailX() == 265, "AWARDS last, on the second row: " + two);

    // Nine ladders fill the row, so AWARDS starts the next.
    ChipRows.Layout pushed = lay(9, TAIL);
    // After nine chips AWARDS would start at 477 and end at 529, past 504, so it wraps to x 0.
    h.m_246336_(pushed.rows() == 2 && pushed.tailRow() == 1 && pushed.tailX() == 0,
      "nine fill the row: AWARDS starts the next: " + pushed);

    // At most three rows; the rest are counted.
    ChipRows.Layout many = lay(40, TAIL);
    // Nine, nine and eight chips make 26 shown; the eighth chip on the last row leaves room for
    // "+n" and AWARDS.
    h.m_246336_(many.rows() == 3 && many.chips().size() == 26 && many.hidden() == 14,
      "at most three rows, the rest counted (D118): " + many);
    // Room on the last row for "+n" and the trailing chip.
    h.m_246336_(many.moreRow() == 2 && many.moreX() == 424 && many.tailRow() == 2
        && many.tailX() == many.moreX() + MORE + GAP && many.tailX() + TAIL <= RIGHT,
      "\"+n\" then AWARDS fit on the last row: " + many);

    // Without awards there is no trailing chip.
    ChipRows.Layout bare = lay(14, 0);
    // A tail width of 0 means no trailing chip, reported as tailX -1.
    h.m_246336_(bare.tailX() == -1 && bare.rows() == 2, "no awards: no trailing chip: " + bare);

    // Every chip sits inside the screen, wherever it lands.
    for (ChipRows.Layout l : new ChipRows.Layout[] {one, two, pushed, many, bare})
      for (ChipRows.Placed p : l.chips()) h.m_246336_(p.x() + 50 <= RIGHT, "every chip inside the screen: " + p);
    h.m_177412_();
  }

  private static ChipRows.Layout lay(int ladders, int tail) {
    int[] widths = new int[ladders];
    Arrays.fill(widths, 50);
    return ChipRows.lay(widths, tail, 0, RIGHT, GAP, MORE, 3);
  }
}
