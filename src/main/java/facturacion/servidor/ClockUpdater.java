/*
 * Writes the current time and date into the server footer label each time it runs.
 */
package facturacion.servidor;

import reutil.Timestamp;

/**  Actualiza el reloj */
class ClockUpdater implements Runnable {
  public Timestamp ultimaHora;
  final Servidor servidor;

  ClockUpdater(Servidor servidor) {
    this.servidor = servidor;
  }

  public void run() {
    Timestamp tAhora = new Timestamp();
    // The first run has no previous time, so the label is always set then; later runs skip
    // timestamps that compare equal.
    if (ultimaHora == null || tAhora.compareTo(ultimaHora) != 0) {
      servidor.footerLabel.setText(tAhora.getTimeText() + " hrs. del " + tAhora.getDateText());
      ultimaHora = tAhora;
    }
  }
  
}
