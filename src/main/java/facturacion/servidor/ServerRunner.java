/*
 * Runnable that makes the server reload its companies table each time it runs.
 */
package facturacion.servidor;

class ServerRunner implements Runnable {
  final Servidor servidor;

  ServerRunner(Servidor servidor) {
    this.servidor = servidor;
  }

  public void run() {
    servidor.loadCompaniesTable();
  }
  
}
