/*
 * A single callback with no arguments, for code that reacts when the main window is minimised.
 */
package reutil;

/** Told when the main window is minimised. */
public interface IconifyHandler
{
    void onIconified();
}
