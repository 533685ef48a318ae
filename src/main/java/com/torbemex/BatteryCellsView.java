package com.torbemex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import unnamed.AppUtils;
import unnamed.Strings;
import unnamed.ViewFactory;

/**
 * Battery cell-voltage overview: all 104 cells as a 13 x 8 block beside the
 * lowest and highest cell, with a status pill for the spread between them.
 * The block's shading grows stronger with the spread, and the cell most often
 * reported as the lowest is named once enough reports are in.
 */
final class BatteryCellsView extends View {
    /**
     * The grid below is 13 columns by 8 rows, which holds exactly these 104 cells.
     */
    private static final int CELL_COUNT = 104;

    public final float density;
    public final float scaledDensity;
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint detailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint cellNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** [0] lowest cell mV, [1] its number, [2] highest cell mV, [3] its number; null until a report arrives. */
    public double[] cells;
    /** Per cell (indexed by its number): how often it has been reported as the lowest. */
    public int[] cellCounts = new int[0];
    /** Per cell (indexed by its number): negative leans low, positive leans high, 0 is neutral. */
    public int[] cellFlags = new int[0];
    /** Pack state of charge; at the extremes a spread is treated as normal. */
    public double chargePercent = Double.NaN;
    /** Whether a cell report is still expected, rather than the data link being unavailable. */
    public boolean waiting = true;

    public BatteryCellsView(Context ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        scaledDensity = ctx.getResources().getDisplayMetrics().scaledDensity;
        titlePaint.setTypeface(AppUtils.getMediumTypeface());
        titlePaint.setTextSize(18 * scaledDensity);
        titlePaint.setColor(ViewFactory.dividerColor);
        labelPaint.setTypeface(AppUtils.getRegularTypeface());
        labelPaint.setTextSize(15 * scaledDensity);
        labelPaint.setColor(ViewFactory.dividerColor);
        valuePaint.setTypeface(AppUtils.getBoldTypeface());
        valuePaint.setTextSize(24 * scaledDensity);
        valuePaint.setColor(ViewFactory.accentLight);
        detailPaint.setTypeface(AppUtils.getRegularTypeface());
        detailPaint.setTextSize(14 * scaledDensity);
        detailPaint.setColor(ViewFactory.dividerColor);
        cellNumberPaint.setTypeface(AppUtils.getBoldTypeface());
        cellNumberPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * density);
        setBackground(AppUtils.roundedBackground(ViewFactory.toggleBackground, 18, ctx));
    }

    /**
     * Blends the neutral cell colour (0xFF4F7FE0) towards the given colour by
     * amount, clamped to 0..1. The result is always opaque.
     */
    public static int blend(int color, float amount) {
        // Values outside 0..1 are clamped. At 0 the result is exactly 0xFF4F7FE0, and at 1 it is
        // the given colour with its alpha forced to opaque.
        float t = Math.max(0.0F, Math.min(1.0F, amount));
        return 0xFF000000 | (int) (79 + ((color >> 16 & 0xFF) - 79) * t) << 16
                | (int) (127 + ((color >> 8 & 0xFF) - 127) * t) << 8
                | (int) (224 + ((color & 0xFF) - 224) * t);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float pad = 14 * density;

        String title = Strings.translate("Battery cells");
        float y = pad + titlePaint.getTextSize();
        drawTextLine(canvas, title, pad, y, titlePaint);

        if (cells == null) {
            labelPaint.setTextAlign(Paint.Align.CENTER);
            String hint = Strings.translate(waiting
                    ? "Waiting for the battery's cell report (about once a minute)"
                    : "Cell readings need the Vehicle data link");
            canvas.drawText(hint, width / 2f, height / 2f, labelPaint);
            labelPaint.setTextAlign(Paint.Align.LEFT);
            return;
        }

        // Cell numbers arrive as doubles and are truncated to match the 1-based cell numbers in
        // the grid.
        double minCell = cells[0], maxCell = cells[2];
        int minIdx = (int) cells[1], maxIdx = (int) cells[3];
        double spread = maxCell - minCell;

        String status;
        int statusColor;
        // The charge extremes are checked first, so at 90% or above, or at 10% or below, any
        // spread counts as normal. A NaN charge skips this check and falls through to the spread
        // thresholds.
        if (!Double.isNaN(chargePercent) && (chargePercent >= 90 || chargePercent <= 10)) {
            status = Strings.translate("Normal at this charge level");
            statusColor = ViewFactory.neutralColor;
        } else if (spread < 15) {
            status = Strings.translate("Well balanced");
            statusColor = ViewFactory.neutralColor;
        } else if (spread < 35) {
            status = Strings.translate("Slightly apart");
            statusColor = ViewFactory.cautionColor;
        } else {
            status = Strings.translate("Out of balance");
            statusColor = ViewFactory.alertColor;
        }

        // Status pill: the result and the spread in mV.
        String pillText = status + " \u00b7 " + Strings.isolate(AppUtils.formatDouble(spread, "%.0f") + " mV");
        float pillTextWidth = detailPaint.measureText(pillText);
        float pillPadH = 11 * density;
        float pillW = pillTextWidth + 2 * pillPadH;
        float pillH = 20 * density;
        float pillX = Strings.rtl ? pad : width - pad - pillW;
        // This keeps the status colour's RGB and sets its alpha to round(0.18 * 255) = 46.
        fillPaint.setColor(statusColor & 0x00FFFFFF | Math.max(0, Math.min(255, Math.round(0.18f * 255))) << 24);
        // The pill spans from pillH above the title baseline to 8dp below it, so it sits level
        // with the title.
        canvas.drawRoundRect(pillX, y - pillH, pillX + pillW, y + 8 * density,
                14 * density, 14 * density, fillPaint);
        fillPaint.setColor(statusColor);
        canvas.drawCircle(pillX + pillPadH, y - 6 * density, 3.5f * density, fillPaint);
        detailPaint.setColor(statusColor);
        canvas.drawText(pillText, pillX + 18 * density, y - density, detailPaint);
        detailPaint.setColor(ViewFactory.dividerColor);

        // The block (left) and the statistics (right) swap sides in RTL locales;
        // the statistics keep the remaining width.
        float blockTop = y + 20 * density;
        float blockBottom = height - pad - detailPaint.getTextSize();
        float gap = 4 * density;
        float cellsTotalW = width - 2 * pad;
        float colCount = 13, rowCount = 8;
        // The grid may take at most 62% of the inner width. Taking the smaller of the width and
        // height limits keeps the tiles square.
        float maxCellW = (cellsTotalW * 0.62f - gap * (colCount - 1)) / colCount;
        float maxCellH = (blockBottom - blockTop - 10 * density - gap * (rowCount - 1)) / rowCount;
        float cellSize = Math.min(maxCellW, maxCellH);
        float gridW = cellSize * colCount + gap * (colCount - 1);
        // The statistics column gets whatever width the grid leaves, minus a 20dp gutter.
        float statW = cellsTotalW - gridW - 20 * density;
        float gridX = Strings.rtl ? width - pad - gridW : pad;
        // This centres the grid vertically in the block, keeping 10dp clear above the legend.
        float gridY = blockTop + (blockBottom - blockTop - 10 * density - (cellSize * rowCount + gap * (rowCount - 1))) / 2;

        int totalReports = 0;
        // Index 0 is never counted, because counts are kept by 1-based cell number. The length
        // check keeps a short or empty array from being read past its end.
        for (int k = 1; k <= CELL_COUNT && k < cellCounts.length; k++) totalReports += cellCounts[k];

        // The cells' shading grows stronger with the pack's spread.
        float saturation = (float) Math.max(0.35, Math.min(1.0, ((spread / 40.0) * 0.65) + 0.35));

        // Cell numbers scale with the tile, with a readable minimum.
        cellNumberPaint.setTextSize(Math.max(8 * scaledDensity, cellSize * 0.38f));

        for (int idx = 0; idx < CELL_COUNT; idx++) {
            int row = idx / (int) colCount;
            int col = idx % (int) colCount;
            // In an RTL layout the grid fills in mirrored, keeping cell 1 nearest
            // the start edge.
            float cellX = Strings.rtl
                    ? gridX + gridW - (col + 1) * cellSize - col * gap
                    : gridX + col * (cellSize + gap);
            float cellY = gridY + row * (cellSize + gap);
            boolean isLow = (idx + 1) == minIdx;
            boolean isHigh = (idx + 1) == maxIdx;
            // A cell's flag: negative leans low, positive leans high.
            int flag = (idx + 1) < cellFlags.length ? cellFlags[idx + 1] : 0;
            // Low cells shade towards dark blue, high cells towards pale blue.
            int fill;
            if (isLow) fill = blend(0xFF0C1A3A, saturation);
            else if (isHigh) fill = blend(0xFFE4EDFF, saturation);
            else if (flag < 0) fill = blend(0xFF0C1A3A, saturation * 0.72f);
            else if (flag > 0) fill = blend(0xFFE4EDFF, saturation * 0.72f);
            else fill = 0xFF4F7FE0;
            fillPaint.setColor(fill);
            float rounding = Math.max(2 * density, cellSize * 0.18f);
            canvas.drawRoundRect(cellX, cellY, cellX + cellSize, cellY + cellSize,
                    rounding, rounding, fillPaint);
            // The lowest and highest cells get an outline and their number.
            if (isLow || isHigh) {
                strokePaint.setColor(ViewFactory.accentLight);
                // The outline sits 2dp outside the tile, and its corner radius grows by the same
                // 2dp so the curve stays parallel.
                canvas.drawRoundRect(cellX - 2 * density, cellY - 2 * density,
                        cellX + cellSize + 2 * density, cellY + cellSize + 2 * density,
                        rounding + 2 * density, rounding + 2 * density, strokePaint);
                // White is used on the dark lowest tile and dark text on the pale highest tile, so
                // the number stays readable.
                cellNumberPaint.setColor(isLow ? 0xFFFFFFFF : 0xFF0B1630);
                canvas.drawText(String.valueOf(idx + 1), cellX + cellSize / 2f,
                        cellY + cellSize / 2f + cellNumberPaint.getTextSize() * 0.36f,
                        cellNumberPaint);
            }
        }

        float statY = blockTop + 4 * density;
        statY = drawStatRow(canvas, statY, pad, statW, Strings.translate("Lowest cell"),
                AppUtils.formatDouble(minCell / 1000.0, "%.3f") + " V",
                Strings.format("cell %s", new Object[]{String.valueOf(minIdx)}), blend(0xFF0C1A3A, saturation)) + 8 * density;
        statY = drawStatRow(canvas, statY, pad, statW, Strings.translate("Highest cell"),
                AppUtils.formatDouble(maxCell / 1000.0, "%.3f") + " V",
                Strings.format("cell %s", new Object[]{String.valueOf(maxIdx)}), blend(0xFFE4EDFF, saturation)) + 12 * density;

        // Only name the "most often lowest" cell once there are reports to back it.
        int modeIdx = 0;
        for (int k = 1; k <= CELL_COUNT && k < cellCounts.length; k++) {
            // A strict greater-than keeps the lowest cell number on ties. A modeIdx of 0 means no
            // cell has a count above zero.
            if (cellCounts[k] > (modeIdx == 0 ? 0 : cellCounts[modeIdx])) modeIdx = k;
        }
        // At least five reports in total are needed before naming a cell.
        if (totalReports >= 5 && modeIdx > 0) {
            statY += labelPaint.getTextSize();
            drawAlignedText(pad, statY, statW, canvas, labelPaint, Strings.translate("Most often lowest"));
            String survey = Strings.format("cell %1$s \u00b7 %2$s of %3$s reports", String.valueOf(modeIdx),
                    String.valueOf(cellCounts[modeIdx]), String.valueOf(totalReports));
            statY += labelPaint.getTextSize() + 6 * density;
            drawAlignedText(pad, statY, statW, canvas, detailPaint, survey);
        }

        // Legend for the cell shading.
        String legend = Strings.translate("Darker: lowest \u00b7 lighter: highest");
        drawTextLine(canvas, legend, pad, height - pad, detailPaint);
    }

    /** One labelled statistic: the label, then a coloured dot, the value and a note on the far side.
     * Returns the baseline of the value line so the next statistic can follow. */
    public final float drawStatRow(Canvas canvas, float top, float bx, float bw,
                                   String label, String value, String take, int color) {
        float ty = top + labelPaint.getTextSize();
        drawAlignedText(bx, ty, bw, canvas, labelPaint, label);
        float vy = ty + valuePaint.getTextSize() + 4 * density;
        // The column lies bx from the right edge in LTR, from the left edge in RTL.
        if (!Strings.rtl) {
            // The column's left edge is converted from a distance off the right edge. This
            // reassigns bx, so the lines below use the converted value.
            bx = getWidth() - bx - bw;
        }
        // A small colour dot at the start side of the value marks the cell.
        float swipeX = Strings.rtl ? bx + bw - 5 * density : bx + 5 * density;
        fillPaint.setColor(color);
        canvas.drawCircle(swipeX, vy - valuePaint.getTextSize() * 0.35f, 5 * density, fillPaint);
        float ix = Strings.rtl ? bx + bw - 16 * density : bx + 16 * density;
        // Shared paints have their alignment reset to LEFT after each draw, because other drawing
        // code assumes that default.
        valuePaint.setTextAlign(Strings.rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
        canvas.drawText(Strings.isolate(value), ix, vy, valuePaint);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        // The note sits at the column's end side.
        detailPaint.setTextAlign(Strings.rtl ? Paint.Align.LEFT : Paint.Align.RIGHT);
        canvas.drawText(take, Strings.rtl ? bx : bx + bw, vy, detailPaint);
        detailPaint.setTextAlign(Paint.Align.LEFT);
        return vy;
    }

    /** Draws text at the start of a column of the given width that lies x from the
     * right edge in LTR and x from the left edge in RTL. */
    public final void drawAlignedText(float x, float y, float columnWidth, Canvas canvas, Paint paint, String text) {
        float w = getWidth();
        if (!Strings.rtl) {
            x = w - x - columnWidth;
        }
        paint.setTextAlign(Strings.rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // In RTL the text is prefixed with a right-to-left mark so a leading neutral character
        // takes right-to-left direction. Right alignment anchors it at the column's far edge.
        canvas.drawText(Strings.rtl ? "\u200f" + text : text, Strings.rtl ? x + columnWidth : x, y, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** Draws one line of text that follows the view's reading order: x from the
     * left edge in LTR, from the right edge in RTL. */
    public final void drawTextLine(Canvas canvas, String text, float x, float y, Paint paint) {
        int w = getWidth();
        paint.setTextAlign(Strings.rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // In RTL, x is measured from the right edge.
        canvas.drawText(Strings.rtl ? "\u200f" + text : text, Strings.rtl ? w - x : x, y, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
