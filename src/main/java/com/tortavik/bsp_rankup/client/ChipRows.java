package com.tortavik.bsp_rankup.client;

import java.util.ArrayList;
import java.util.List;

/**
 * How a line of chips wraps: fill the width between {@code left} and {@code right} one row
 * at a time over at most {@code maxRows} rows, fold what does not fit into a "more" chip,
 * and leave room for an optional trailing chip.
 */
public final class ChipRows {

    /** A placed chip; {@code index} is its position in the input. */
    public record Placed(int index, int x, int row) {}

    public record Layout(List<Placed> chips, int hidden, int moreX, int moreRow, int tailX, int tailRow, int rows) {}

    private ChipRows() {}

    /**
     * Widths are placed in input order and none is skipped: once one fails to fit, it and all
     * later chips are counted as hidden.
     */
    public static Layout lay(int[] widths, int tailW, int left, int right, int maxRows, int moreW, int gap) {
        List<Placed> placed = new ArrayList<>();
        int cx = left;
        int row = 0;
        int hidden = 0;
        int n = widths.length;
        for (int i = 0; i < n; i++) {
            int w = widths[i];
            // The cx > left test places the first chip of a row even when it is wider than the row
            // itself.
            if (cx + w > right && cx > left) {
                // Only a full earlier row wraps. On the last row the chip is hidden instead.
                if (row == maxRows - 1) { hidden = n - i; break; }   // no row is left
                row++;
                cx = left;
            }
            // Stop short of the last row's edge: leave room for the tail chip,
            // and the "more" chip if a later chip falls off the end.
            if (row == maxRows - 1) {
                // Example: w=30, gap=4, tailW=20, moreW=16, not the last chip. need = 30 + 24 + 20
                // = 74. The last chip needs no room for "more".
                int need = w + (tailW > 0 ? gap + tailW : 0) + (i == n - 1 ? 0 : gap + moreW);
                if (cx + need > right) { hidden = n - i; break; }
            }
            placed.add(new Placed(i, cx, row));
            cx += w + gap;
        }

        int moreX = -1;
        // Taken before the tail may wrap, so "more" stays on the row of the placed chips.
        int moreRow = row;
        if (hidden > 0) { moreX = cx; cx += moreW + gap; }
        // The tail moves to a fresh row only when one is still left under maxRows.
        if (tailW > 0 && cx + tailW > right && cx > left && row < maxRows - 1) { row++; cx = left; }
        // rows counts every row used, the tail's included. moreX and tailX are -1 when that chip
        // is absent.
        return new Layout(placed, hidden, moreX, moreRow, tailW > 0 ? cx : -1, row, row + 1);
    }
}
