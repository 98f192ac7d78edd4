package reutil;

import java.awt.Font;

/** A printed block holding one table between a left and a right edge. */
public class TableBlock extends PrintBlock
{
    public int left;
    public int right;
    private boolean border;
    private Font headerFont;
    private Font bodyFont;
    private TableView table;

    public TableBlock(int left, int right)
    {
        this.left = left;
        this.right = right;
    }

    public void setBorder(boolean b) { border = b; }

    public void setFonts(Font header, Font body)
    {
        headerFont = header;
        bodyFont = body;
    }

    public void setTable(TableView t) { table = t; }

    @Override
    public void paint(PrintCanvas gc, int pos)
    {
        if (table != null) table.paint(gc, pos, right - left, headerFont, bodyFont, border);
    }

    @Override
    public int getHeight(PrintCanvas gc, int ancho)
    {
        return table == null ? 0 : table.getHeight(gc, headerFont, bodyFont);
    }
}
