/*
 * Splits a list of PrintBlock objects into pages by their heights and paints one page at a time
 * onto a Graphics2D through a PrintCanvas. The first call to pages fixes the split and keeps it,
 * so getPageCount and every paint see the same pages, and later changes to the blocks or their
 * heights are not seen. The split uses the constructor's top and bottom; paint starts its upper
 * stack at its own top argument instead. pdfContent and pageHeight are static, so every instance
 * shares them during a render.
 */
package reutil;

import com.lowagie.text.pdf.PdfContentByte;
import java.awt.Graphics2D;
import java.util.Vector;

/**
 * Stacks printed blocks from top to bottom and breaks them into pages between a top and a bottom
 * position. A block aligned to the bottom, and every block after it, is stacked against the
 * bottom of its page; with the pages aligned to the bottom, the last page's stack ends there.
 */
public class BlockPages
{
    /** The PDF page being drawn and its height, set by the caller for the length of one render. */
    public static PdfContentByte pdfContent;
    public static int pageHeight;

    private final Vector blocks;
    private final int top;
    private final int bottom;
    private int alignment = Alignment.TOP;
    private Vector<Vector<PrintBlock>> pages;

    public BlockPages(Vector blocks, int top, int bottom)
    {
        this.blocks = blocks;
        this.top = top;
        this.bottom = bottom;
    }

    public void setAlignment(int a) { alignment = a; }

    /**
     * Heights are taken at y 0, wherever the block is later painted.
     */
    private int height(PrintCanvas gc, PrintBlock b)
    {
        return b.getHeight(gc, 0);
    }

    private Vector<Vector<PrintBlock>> pages(PrintCanvas gc)
    {
        if (pages != null) return pages;
        pages = new Vector<>();
        Vector<PrintBlock> page = new Vector<>();
        int y = top;
        for (Object o : blocks)
        {
            PrintBlock b = (PrintBlock) o;
            int h = height(gc, b);
            // A block goes to a new page when it would pass bottom, unless the page is still
            // empty, so a block taller than the space sits alone on a page instead of leaving an
            // empty one. Example: top 50, bottom 750 and heights 300, 300, 300 reach 650 after two
            // blocks; the third would end at 950, so the pages hold two blocks and one.
            if (!page.isEmpty() && y + h > bottom)
            {
                pages.add(page);
                page = new Vector<>();
                y = top;
            }
            page.add(b);
            y += h;
        }
        // The last page is always added, so an empty block list still gives one empty page.
        pages.add(page);
        return pages;
    }

    public int getPageCount()
    {
        // Measures with a PrintCanvas built on null; once the pages are split, the canvas is no
        // longer used.
        return pages(new PrintCanvas(null)).size();
    }

    /** Paints page number page onto g, its first block at top. */
    public void paint(Graphics2D g, int top, int page)
    {
        PrintCanvas gc = new PrintCanvas(null);
        gc.begin(g);
        Vector<Vector<PrintBlock>> all = pages(gc);
        // A page number past the last page paints nothing.
        if (page >= all.size()) return;
        Vector<PrintBlock> blocksOfPage = all.get(page);
        // split marks where the bottom stack starts: the first TextBlock aligned to the bottom, or
        // the page's size when there is none, so that by default the whole page stacks down from
        // top.
        int split = blocksOfPage.size();
        for (int i = 0; i < blocksOfPage.size(); i++)
            if (blocksOfPage.get(i) instanceof TextBlock && ((TextBlock) blocksOfPage.get(i)).getAlignment() == Alignment.BOTTOM)
            {
                split = i;
                break;
            }
        boolean lastPage = page == all.size() - 1;
        // With the pages aligned to the bottom, the whole last page goes into the bottom stack.
        if (alignment == Alignment.BOTTOM && lastPage) split = 0;
        int y = top;
        for (int i = 0; i < split; i++)
        {
            PrintBlock b = blocksOfPage.get(i);
            b.paint(gc, y);
            y += height(gc, b);
        }
        int rest = 0;
        for (int i = split; i < blocksOfPage.size(); i++) rest += height(gc, blocksOfPage.get(i));
        // The bottom stack starts at bottom minus its total height, but never above where the top
        // stack ended. Example: bottom 750 and a bottom stack of 200 start at 550, unless the top
        // stack already ends at 600, in which case they start there.
        y = Math.max(y, bottom - rest);
        for (int i = split; i < blocksOfPage.size(); i++)
        {
            PrintBlock b = blocksOfPage.get(i);
            b.paint(gc, y);
            y += height(gc, b);
        }
        gc.end(g);
    }
}
