/*
 * Runnable that the dialog's refresher thread posts so that refreshHourField runs on the Swing
 * event thread.
 */
package facturacion.servidor;

class HourRefresher
        implements Runnable {

    final HourAdjustDialog dialog;

    HourRefresher(HourAdjustDialog dialog) {
        this.dialog = dialog;
    }

    public void run() {
        dialog.refreshHourField();
    }

}
