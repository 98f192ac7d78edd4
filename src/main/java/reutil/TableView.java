package reutil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * How a DataTable is drawn on a printed page: its visible columns side by side, a header row, and
 * at least minRows body rows.
 */
public class TableView
{
    public static final int NONE = 0;
    public static final int GRID = 1;
    public static final int FIT = 0;
    public static final int FILL = 1;
    private static final int PAD = 2;

    private final DataTable table;
    private int x;
    public int minRows;
    private int borderStyle = NONE;
    private int fillMode = FIT;

    public TableView(DataTable table)
    {
        this.table = table;
    }

    public void setX(int x) { this.x = x; }

    public void setBorderStyle(int style) { borderStyle = style; }

    public void setFillMode(int mode) { fillMode = mode; }

    private Vector<Integer> visibleColumns()
    {
        Vector<Integer> cols = new Vector<>();
        for (int c = 0; c < table.getColumnCount(); c++)
            if (!Boolean.TRUE.equals(table.getColumnAttribute(c, "hidden"))) cols.add(c);
        return cols;
    }

    private String text(int row, int col)
    {
        Object v = table.getValue(row, col);
        String s = v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
        return Boolean.TRUE.equals(table.getColumnAttribute(col, "uppercase")) ? s.toUpperCase() : s;
    }

    /** Column widths for the visible columns, filling width where the table was fitted to it. */
    private int[] widths(PrintCanvas gc, Font header, Font body, int width)
    {
        Vector<Integer> cols = visibleColumns();
        int[] w = new int[cols.size()];
        int used = 0, fills = 0;
        for (int i = 0; i < w.length; i++)
        {
            int c = cols.get(i);
            if (Boolean.TRUE.equals(table.getColumnAttribute(c, "fill"))) { fills++; continue; }
            if (header != null) gc.setFont(header);
            int max = gc.textWidth(table.getColumnTitle(c));
            if (body != null) gc.setFont(body);
            for (int r = 0; r < table.getRowCount(); r++) max = Math.max(max, gc.textWidth(text(r, c)));
            w[i] = max + 2 * PAD;
            used += w[i];
        }
        int free = Math.max(0, (table.getFitWidth() > 0 ? table.getFitWidth() : width) - used);
        for (int i = 0; i < w.length; i++)
            if (Boolean.TRUE.equals(table.getColumnAttribute(cols.get(i), "fill"))) w[i] = free / fills;
        if (fills == 0 && fillMode == FILL && w.length > 0) w[w.length - 1] += Math.max(0, width - used);
        return w;
    }

    private int rowHeight(PrintCanvas gc, Font f)
    {
        if (f != null) gc.setFont(f);
        return gc.getFontMetrics().getHeight() + PAD;
    }

    public int getHeight(PrintCanvas gc, Font header, Font body)
    {
        return rowHeight(gc, header) + Math.max(table.getRowCount(), minRows) * rowHeight(gc, body);
    }

    /** Draws the table with its top at y; border draws the frame around it. */
    public void paint(PrintCanvas gc, int y, int width, Font header, Font body, boolean border)
    {
        Vector<Integer> cols = visibleColumns();
        int[] w = widths(gc, header, body, width);
        int total = 0;
        for (int v : w) total += v;
        int hh = rowHeight(gc, header), bh = rowHeight(gc, body);
        int rows = Math.max(table.getRowCount(), minRows);
        drawRow(gc, header, y, hh, w, cols, -1);
        for (int r = 0; r < table.getRowCount(); r++) drawRow(gc, body, y + hh + r * bh, bh, w, cols, r);
        int bottom = y + hh + rows * bh;
        if (border) gc.drawRect(x, y, total, bottom - y);
        gc.drawLine(x, y + hh, x + total, y + hh);
        if (borderStyle == GRID)
        {
            int cx = x;
            for (int i = 0; i < w.length - 1; i++) { cx += w[i]; gc.drawLine(cx, y, cx, bottom); }
            for (int r = 1; r < rows; r++) gc.drawLine(x, y + hh + r * bh, x + total, y + hh + r * bh);
        }
    }

    private void drawRow(PrintCanvas gc, Font f, int y, int h, int[] w, Vector<Integer> cols, int row)
    {
        if (f != null) gc.setFont(f);
        FontMetrics fm = gc.getFontMetrics();
        int cx = x;
        for (int i = 0; i < w.length; i++)
        {
            int c = cols.get(i);
            String s = row < 0 ? table.getColumnTitle(c) : text(row, c);
            Object align = table.getColumnAttribute(c, "align");
            int tx = Integer.valueOf(DataTable.RIGHT).equals(align) ? cx + w[i] - PAD - fm.stringWidth(s) : cx + PAD;
            gc.drawString(s, tx, y + fm.getAscent());
            cx += w[i];
        }
    }
}
