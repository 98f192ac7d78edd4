package facturacion.servidor;

/**  Carga la configuración y lanza la iniciación */
class LauncherTask implements Runnable {
  LauncherTask(String[] args) {
    this.args = args;
  }

  public void run() {
    // Any non-empty args are read as three values, args[0] to args[2], and launched without
    // showing a window. With no arguments, the configuration window opens.
    if (args != null && args.length > 0) {
      // Intentar cargar los campos automáticamente desde los argumentos
      ServerConfig dlg = new ServerConfig(args[0], args[1], args[2]);
      // Se asume que los argumentos son válidos y se lanza la iniciación directa
      dlg.launch(null);
    }
    else {
      // --- Ventana de configuración ---
      new Servidor(new ServerConfig(null, null, null), null, null, null, null);
    }
  }

  String[] args;
}
