/*
 * Base of the jobs handed to PleaseWait. Subclasses implement run and must set done or error
 * themselves, since nothing here sets them.
 */
package reutil;

/**
 * A job run by PleaseWait while a wait window shows its title and message. run sets done when it
 * finishes well, or leaves the exception in error.
 */
public abstract class ProgressTask implements Runnable
{
    public final String title;
    public final String message;
    public final boolean cancelable;
    public final boolean showProgress;
    /**
     * These are volatile because run writes them on the worker thread and PleaseWait reads them on
     * the caller's thread.
     */
    public volatile boolean done = false;
    public volatile Exception error = null;

    public ProgressTask(String title, String message, boolean cancelable, boolean showProgress)
    {
        this.title = title;
        this.message = message;
        this.cancelable = cancelable;
        this.showProgress = showProgress;
    }
}
