/*
 * Subclasses supply both methods, and getHeight must agree with what paint draws at that width,
 * since the height decides where the next block starts.
 */
package reutil;

/**
 * A part of a printed page, stacked from top to bottom by BlockPages. A block paints itself at the
 * vertical position it is given and tells how high it is for a given width.
 */
public abstract class PrintBlock
{
    public PrintBlock()
    {
    }

    /** Paints the block with its top at pos. */
    public abstract void paint(PrintCanvas gc, int pos);

    /** Height the block needs when it is given the width ancho. */
    public abstract int getHeight(PrintCanvas gc, int ancho);
}
