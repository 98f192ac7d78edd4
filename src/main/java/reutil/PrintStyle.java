/*
 * A mutable font description that toFont turns into an AWT Font. PrintCanvas copies it, so changes
 * made after a canvas is built do not reach that canvas.
 */
package reutil;

import java.awt.Font;
import java.io.Serializable;

/**
 * Default font of a printed page: the font a PrintCanvas starts with.
 */
public class PrintStyle implements Serializable
{
    public String fontName = "Tahoma";
    public int fontStyle = Font.PLAIN;
    /**
     * The size is in points, as the Font constructor takes it.
     */
    public int fontSize = 9;

    public PrintStyle copy()
    {
        PrintStyle ps = new PrintStyle();
        ps.fontName = fontName;
        ps.fontStyle = fontStyle;
        ps.fontSize = fontSize;
        return ps;
    }

    public Font toFont()
    {
        return new Font(fontName, fontStyle, fontSize);
    }
}
