package reutil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Vector;

/** A printed paragraph: the text is broken into lines that fit the block's width. */
public class TextBlock extends PrintBlock
{
    private final int x;
    private final int width;
    private Font font;
    private String text = "";
    private int alignment = Alignment.TOP;

    public TextBlock(int x, int width)
    {
        this.x = x;
        this.width = width;
    }

    public void setFont(Font f) { font = f; }

    public void setText(String s) { text = s == null ? "" : s; }

    public void setAlignment(int a) { alignment = a; }

    public int getAlignment() { return alignment; }

    private Vector<String> lines(PrintCanvas gc)
    {
        if (font != null) gc.setFont(font);
        FontMetrics fm = gc.getFontMetrics();
        Vector<String> out = new Vector<>();
        for (String para : text.split("\n", -1))
        {
            String line = "";
            for (String word : para.split(" "))
            {
                String next = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && fm.stringWidth(next) > width)
                {
                    out.add(line);
                    line = word;
                }
                else line = next;
            }
            out.add(line);
        }
        return out;
    }

    @Override
    public void paint(PrintCanvas gc, int pos)
    {
        Vector<String> lines = lines(gc);
        FontMetrics fm = gc.getFontMetrics();
        int y = pos + fm.getAscent();
        for (String l : lines)
        {
            gc.drawString(l, x, y);
            y += fm.getHeight();
        }
    }

    @Override
    public int getHeight(PrintCanvas gc, int ancho)
    {
        return lines(gc).size() * gc.getFontMetrics().getHeight();
    }
}
