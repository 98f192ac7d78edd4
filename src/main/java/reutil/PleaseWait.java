/*
 * Shows an indeterminate progress bar in a dialog while a ProgressTask runs on a worker thread,
 * and blocks the caller until that thread ends. The worker disposes the dialog on the event thread
 * when run returns or throws, which lets a modal setVisible return. The constructor then joins the
 * worker. Callers read the outcome afterwards through succeeded and getError, which read the
 * task's done and error fields.
 */
package reutil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Runs a ProgressTask in its own thread while a modal window asks to wait; the constructor returns
 * when the task has ended. Without a display the task simply runs.
 */
public class PleaseWait
{
    private final ProgressTask task;

    public PleaseWait(Frame owner, boolean modal, ProgressTask task)
    {
        this.task = task;
        // With no display the task runs on the calling thread and no window is built, so succeeded
        // and getError still report the same way.
        if (UtilI.headless || GraphicsEnvironment.isHeadless())
        {
            task.run();
            return;
        }
        JDialog dialog = new JDialog(owner, task.title, modal);
        // The close box does nothing, so the dialog goes away only when the worker disposes it.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JLabel label = new JLabel(task.message);
        label.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        dialog.getContentPane().add(label, BorderLayout.CENTER);
        dialog.getContentPane().add(bar, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        Thread t = new Thread(() -> {
            try
            {
                task.run();
            }
            finally
            {
                // Disposing in finally closes the dialog even when run throws, and invokeLater
                // keeps that call on the event thread.
                SwingUtilities.invokeLater(dialog::dispose);
            }
        }, "PleaseWait");
        t.start();
        // The worker must start before this call, because a modal setVisible blocks until the
        // dialog is disposed.
        dialog.setVisible(true);
        try
        {
            t.join();
        }
        catch (InterruptedException ex)
        {
            // The interrupt flag is restored, and the constructor may then return before the task
            // has ended.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * True only if the task set done, which is meaningful once the constructor has returned.
     */
    public boolean succeeded()
    {
        return task.done;
    }

    public Exception getError()
    {
        return task.error;
    }
}
