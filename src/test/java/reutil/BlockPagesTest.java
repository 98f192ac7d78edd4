/*
 * Checks how BlockPages splits a list of print blocks into pages and at what position it paints
 * each one. Box stands in for a block of fixed height and records the position it was last painted
 * at.
 */
package reutil;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;
import org.junit.Test;

public class BlockPagesTest {

    /** A block of fixed height that records where it was painted. */
    static class Box extends PrintBlock {
        final int h;
        int paintedAt = -1;
        Box(int h) { this.h = h; }
        public void paint(PrintCanvas gc, int pos) { paintedAt = pos; }
        public int getHeight(PrintCanvas gc, int ancho) { return h; }
    }

    @Test
    public void blocksThatDoNotFitGoToTheNextPage() {
        Vector v = new Vector();
        Box a = new Box(60), b = new Box(30), c = new Box(30);
        v.add(a); v.add(b); v.add(c);
        // The blocks are laid out between 10 and 110, which leaves 100 units. a fills 10 to 70 and
        // b fills 70 to 100. c would end at 130, so it starts page 1, giving two pages.
        BlockPages pages = new BlockPages(v, 10, 110);
        assertEquals(2, pages.getPageCount());
        Graphics2D g = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB).createGraphics();
        pages.paint(g, 10, 1);
        assertEquals(10, c.paintedAt);
        pages.paint(g, 10, 0);
        assertEquals(10, a.paintedAt);
        assertEquals(70, b.paintedAt);
    }

    @Test
    public void bottomAlignedTextAndWhatFollowsSitAtThePageBottom() {
        Vector v = new Vector();
        Box head = new Box(20), foot = new Box(10);
        // The note reports a height of 15 whatever its text, so the layout does not depend on font
        // measurement.
        TextBlock note = new TextBlock(0, 100) {
            public int getHeight(PrintCanvas gc, int ancho) { return 15; }
        };
        note.setAlignment(Alignment.BOTTOM);
        v.add(head); v.add(note); v.add(foot);
        new BlockPages(v, 0, 100).paint(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB).createGraphics(), 0, 0);
        assertEquals(0, head.paintedAt);
        // foot ends exactly at the page bottom of 100, so it sits at 100 − 10 = 90. That puts the
        // bottom-aligned note just above it, and head stays at the top.
        assertEquals(90, foot.paintedAt);
    }
}
