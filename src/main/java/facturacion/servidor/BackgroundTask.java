/*
 * Keeps a shared static list of tasks, each tied to a session, so that stopSession can find the
 * task for a session by comparing rut case-insensitively, stop it and drop it from the list.
 * Stopping sets a flag and then blocks until run has marked the task finished.
 */
package facturacion.servidor;

import java.util.Vector;

import reutil.DocumentRecord;
import reutil.Util;

public class BackgroundTask implements Runnable {
    private volatile boolean stopRequested;
    private volatile boolean finished;
    public DocumentRecord session;
    public static Vector tasks = new Vector();

    /**
     * Acts only on the first task whose rut matches, and returns false when none matches.
     */
    public static boolean stopSession(DocumentRecord session) {
        for (int i = 0; i < tasks.size(); i++) {
            BackgroundTask task = (BackgroundTask) tasks.get(i);
            if (task.session.rut.equalsIgnoreCase(session.rut)) {
                boolean ok = task.stop();
                tasks.removeElement(task);
                return ok;
            }
        }
        return false;
    }

    @Override
    public void run() {
        try {
            work();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // Set after the catch, so a failing work() still releases any thread waiting in stop().
        finished = true;
    }

    private void work() {
    }

    /** Requests the stop and waits until the task has finished. */
    public boolean stop() {
        stopRequested = true;
        // Polls the finished flag between sleeps of 300, so the call blocks for as long as run
        // takes to return.
        while (!finished) {
            Util.sleep(300);
        }
        return true;
    }

}
