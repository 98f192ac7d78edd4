package facturacion.servidor;

import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;

import reutil.ProgressTask;

/**  Se encarga de generar el archivo de respaldo. */
class BackupTask extends ProgressTask {
  public BackupTask(Servidor servidor, JFrame owner, File archivo, String sClave, Vector vEmp,
      boolean bComp) {
    // The four super arguments set the progress title and message and two false flags.
    super("Respaldo de datos", "Grabando archivo...", false, false);
    this.servidor = servidor;
    this.owner = owner;
    this.archivo = archivo;
    sPsw = sClave;
    gEmp = vEmp;
    bComprimir = bComp;
  }

  /**
   * done is set only when the export finishes without throwing. Any exception is kept in error,
   * and the method returns with done unset.
   */
  public void run() {
    try {
      // Grabar el archivo de respaldo
      BackupManager
          .exportMasterBackup(owner, gEmp, archivo.getAbsolutePath(),
              sPsw.toCharArray(), bComprimir);
    } catch (Exception e) {
      error = e;
      return;
    }
    // El respaldo salio bien. Avisar que termino
    done = true;
  }

  JFrame owner;

  File archivo;

  String sPsw;

  Vector gEmp;

  boolean bComprimir;

  final Servidor servidor;
}
