/*
 * Wraps a Graphics2D for printing and keeps the current font and color. begin attaches a
 * Graphics2D and resets it to the style's font and black, end detaches it, and between them each
 * draw call is forwarded. While nothing is attached, draw calls are skipped but measuring still
 * works, so layout code can compute widths and heights before painting.
 */
package reutil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Drawing surface of a printed page: a Graphics2D (a printer's or a PDF template's) with the page's
 * default style. Without a Graphics2D, drawing does nothing and text is measured on an image.
 */
public class PrintCanvas
{
    public Graphics2D graphics;
    private final PrintStyle style;
    private Font font;
    private Color color = Color.black;

    public PrintCanvas(PrintStyle style)
    {
        // The style is copied, so later changes to the caller's PrintStyle do not affect this
        // canvas, and a null style gives the defaults.
        this.style = style == null ? new PrintStyle() : style.copy();
        this.font = this.style.toFont();
    }

    /** Starts drawing on g with the default font and black. */
    public void begin(Graphics2D g)
    {
        graphics = g;
        // Each begin resets font and color, so settings from an earlier page do not carry over.
        font = style.toFont();
        color = Color.black;
        if (g != null)
        {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            g.setColor(color);
        }
    }

    /** Ends drawing on g. */
    public void end(Graphics2D g)
    {
        // Only the Graphics2D being drawn on is detached, so an end for some other g leaves the
        // current one in place.
        if (graphics == g) graphics = null;
    }

    public void setColor(Color c)
    {
        color = c;
        if (graphics != null) graphics.setColor(c);
    }

    public void setFont(Font f)
    {
        font = f;
        if (graphics != null) graphics.setFont(f);
    }

    public Font getFont()
    {
        return font;
    }

    public FontMetrics getFontMetrics()
    {
        // Metrics come from the attached Graphics2D with the current font when there is one.
        // Otherwise they come from a throwaway 1 by 1 image, which is disposed after use.
        if (graphics != null) return graphics.getFontMetrics(font);
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        try
        {
            return g.getFontMetrics(font);
        }
        finally
        {
            g.dispose();
        }
    }

    public int textWidth(String s)
    {
        // Null text is measured as empty, so its width is 0.
        return getFontMetrics().stringWidth(s == null ? "" : s);
    }

    /** Draws s with its baseline at y. */
    public void drawString(String s, int x, int y)
    {
        // Null text is skipped instead of being passed to the Graphics2D.
        if (graphics != null && s != null) graphics.drawString(s, x, y);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        if (graphics != null) graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int w, int h)
    {
        if (graphics != null) graphics.drawRect(x, y, w, h);
    }

    public void drawImage(Image img, int x, int y)
    {
        if (graphics != null && img != null) graphics.drawImage(img, x, y, null);
    }

    public void drawScaledImage(Image img, int x, int y, int w, int h)
    {
        if (graphics != null && img != null) graphics.drawImage(img, x, y, w, h, null);
    }
}
