package facturacion.servidor;

/** Thread that waits on the e-mail loader's state and reports an error if it was not started. */
final class EmailLoadWatchdog extends Thread {
    @Override
    public void run() {
        int startedWas = CargadorEmailsFE.started;
        // Busy-wait until the loader's running flag leaves 0.
        while(CargadorEmailsFE.running == 0);
        // Prints only when started is still 0 once running has left 0.
        if (CargadorEmailsFE.started == 0) System.out.println("error");
    }
}
