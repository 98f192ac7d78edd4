package facturacion.servidor;

import java.io.Serializable;
import java.util.Vector;

import reutil.AppException;
import reutil.Util;

/**
 * Verifies a list of CasiDTE ids on its own thread, started by the constructor. The task stays in
 * activeTasks for about 20 s after finishing so callers can read done, verifiedCount and
 * lastError.
 */
public class VerifyTask implements Serializable, Runnable {
    public long taskId;
    public DteVerifier verifier;
    public int verifiedCount;
    public Vector documentIds;
    static Vector activeTasks = new Vector();
    private volatile boolean cancelled = false;
    public boolean done = false;
    public AppException lastError = null;

    /**
     * docs must hold Integer ids.
     */
    public VerifyTask(long taskId, DteVerifier verifier, Vector docs) {
        this.taskId = taskId;
        this.verifier = verifier;
        documentIds = docs;
        verifiedCount = 0;
        new Thread(this).start();
        activeTasks.add(this);
    }

    @Override
    public void run() {
        Vector documentosComprobados = new Vector(); // booleans
        for (int i = 0; i < documentIds.size(); i++)
            documentosComprobados.add(false);
        try {
            // primera pasada: verificar con dos intentos pero con pausa intermedia
            for (int i = 0; i < documentIds.size(); i++) {
                int id = (Integer) (documentIds.get(i));
                if (cancelled) {
                    done = true;
                    break;
                }
                documentosComprobados.set(i, (verifier.verifyDocument(id))); // verificar según el id del documento
                // The second pass only retries failures, so each document is counted at most once.
                if ((Boolean) (documentosComprobados.get(i))) verifiedCount++;
                pause(2); // pausa prudencial entre requests de verificación
            }
            // segunda pasada: volver a verificar los que no se pudieron verificar
            for (int i = 0; i < documentIds.size(); i++) {
                if (!(Boolean) (documentosComprobados.get(i))) {
                    int id = (Integer) (documentIds.get(i));
                    if (cancelled) {
                        done = true;
                        break;
                    }
                    documentosComprobados.set(i, (verifier.verifyDocument(id))); // verificar según el id del documento
                    if ((Boolean) (documentosComprobados.get(i))) verifiedCount++;
                    pause(2); // pausa prudencial entre requests de verificación
                }
            }
            done = true;
            pause(20); // tiempo relativamente largo antes de eliminar la lista de la memoria
            activeTasks.remove(this);
        } catch (Exception e) {
            lastError = AppException.wrap(e);
            done = true;
            pause(20); // tiempo relativamente largo antes de eliminar la lista de la memoria
            activeTasks.remove(this);
        }
    }

    /**
     * Pausa el thread durante n segundos, excepto si se le avisa que debe detenerse
     */
    private void pause(int n) {
        // The cancel check comes after each sleep, so even a cancelled task waits at least 500 ms.
        for (int i = 0; i < n * 2; i++) {
            Util.sleep(500);
            if (cancelled) break;
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
