/*
 * Runs a background loop for one company session. At random intervals it downloads daily zipped
 * CSV files of taxpayer email addresses, parses them and hands a filtered table to DteServicio.
 * Progress is tracked by fechaUltActEmails in Valores2, and days on or before that date are not
 * fetched again. All instances share the static lectorLock, so only one parses a CSV at a time.
 * Other threads steer the loop through stopRequested and skipRequested.
 */
package facturacion.servidor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import facturacion.config.Configuracion;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DocumentRecord;
import reutil.Downloader;
import reutil.LectorArchTab;
import reutil.Util;
import reutil.Validators;
import reutil.ZIP;

public class ActualizadorEmailsAuto implements Runnable {
  public reutil.DbSession conn;
  /**
   * Checked every second of the wait and again after each cycle; it does not interrupt a download
   * or parse already under way.
   */
  public volatile boolean stopRequested;
  public DocumentRecord company;
  public static Vector queue = new Vector();
  /**
   * Shared by all instances; every exit from the parsing block below releases it exactly once, and
   * any new exit must do the same.
   */
  public static Semaphore lectorLock = new Semaphore(1);
  public static Semaphore uploadLock = new Semaphore(1);
  public boolean firstRun, skipRequested;

  public void run() {
    if (!Configuracion.isEnabled(conn))
      return;
    System.out.println("Actualizador emails iniciado " + conn.companyRut);
    while (!stopRequested) {
      try {
        waitInterval();
        if (stopRequested) {
          break;
        }
        DateValue hasta = new DateValue();
        try {
          System.out.println("leyendo fecha ultActEmails..");
          DateValue fechaUlt = DbHelper.quickQuery(conn,
              "SELECT fechaUltActEmails FROM Valores2").getDate(0, 0);
          System.out.println("fechaUlt=" + fechaUlt);
          // Already updated today, so the continue goes straight back to waitInterval.
          if (fechaUlt.compareTo(hasta) == 0) {
            System.out.println("(" + company.rut + ") ya tiene");
            continue;
          }
          // Walks back from today, newest first, to eight days ago at most, and stops before
          // reaching fechaUlt. With today the 10th and fechaUlt the 7th, it tries the 10th, 9th
          // and 8th.
          for (DateValue fecha = hasta.copy(); (fecha
              .compareTo(DateFormatter.addDays(hasta, -8)) >= 0)
              && (fecha.compareTo(fechaUlt) > 0); fecha = DateFormatter.addDays(fecha, -1)) {

            String dia = fecha.toString().replace('/', '-');
            String arch = "emails_" + dia + "_.zip";
            String arch_comp = "emails_" + dia + "_" + company.rut + ".zip";

            File localfile = new File(Util.baseDir() + File.separator + arch_comp);
            System.out.println("bajando " + arch + "...  (" + company.rut
                + ")");
            try {
              Downloader.download(Configuracion.hostDescargas, arch, localfile.getAbsolutePath());
            } catch (Exception e) {
              System.out.println("no existe? " + arch);
              continue;
            }

            ZIP.extract(localfile.getAbsolutePath(),
                Util.baseDir() + File.separator + company.rut);
            String arch_csv = Util.baseDir() + File.separator + company.rut
                + File.separator + "emails_" + dia + ".csv";
            localfile = new File(arch_csv);
            System.gc();
            Runtime r = Runtime.getRuntime();
            System.out.println("(" + company.rut + ") " + "2 RAM USADA =  "
                + (r.totalMemory() - r.freeMemory()) / 1024 + ",  " +
                "RAM TOTAL RESERVADA = "
                    + (r.totalMemory()) / 1024);

            DataTable t = new DataTable();
            lectorLock.acquire();
            try {
              // Reads only columns 0 and 4 of the semicolon-separated file; below, result column 0
              // is used as the rut and column 1 as the email.
              DataTable t1 = (new LectorArchTab(localfile, new int[] { 0, 4 }))
                  .read(';');

              t1.prepare();
              // A file with 60000 rows or fewer is skipped; the lock is released before moving to
              // the next older day.
              if (t1.rowCount() <= 60000) {
                lectorLock.release();
                continue;
              }

              System.gc();
              System.out.println("(" + company.rut + ") "
                  + "3 RAM USADA =  "
                  + (r.totalMemory() - r.freeMemory()) / 1024 +
                  ",  RAM TOTAL RESERVADA = "
                      + (r.totalMemory()) / 1024);

              for (int i = 0; i < t1.rowCount(); i++) {
                String rut = Util.formatRut("" + t1.get(i, 0));

                if (Validators.isValidRut(rut)) {
                  String email = "" + t1.get(i, 1);
                  if (Validators.isValidEmail(email)) {
                    // For 12.345.678-5, removing the dots and cutting at the dash leaves 12345678,
                    // stored without its check digit.
                    rut = rut.replace(".", "");
                    int rutnum = Integer.parseInt(rut.substring(0,
                        rut.indexOf("-")));
                    int portalsii = email.endsWith("@sii.cl") ? 1 : 0;
                    // This address is stored as the marker s, which CargadorEmailsFE expands back
                    // to the full address.
                    if (email.equals("FacturacionMIPYME@sii.cl")) {
                      email = "s";
                    }

                    t.addRow(new Object[] { rutnum, email, portalsii });
                  }
                }
              }

              localfile = null;
              t1 = null;
              r = null;

              lectorLock.release();
            } catch (Exception e) {
              lectorLock.release();
              throw e;
            }

            System.gc();
            r = Runtime.getRuntime();
            System.out.println("(" + company.rut + ") " + "4 RAM USADA =  "
                + (r.totalMemory() - r.freeMemory()) / 1024 +
                ",  RAM TOTAL RESERVADA = "
                    + (r.totalMemory()) / 1024);


            // The threshold is checked again on the filtered rows, so a day whose file passed
            // above can still be skipped if too few rows had a valid rut and email.
            if (t.rowCount() > 60000) {
              try {
                // Hands over a copy of the session with the day being loaded; the loop ends
                // whether or not this throws, so at most one day is loaded per cycle.
                DteServicio.cargarEmailsFEConFecha(conn.copy(), t, fecha);
                break;
              } catch (Exception e) {
                e.printStackTrace();
                break;
              }
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (stopRequested) {
        break;
      }

    }
  }

  /** Run in the server's working directory: the host is the hostDescargas of its CONFIG row, read as at start. */
  public static void main(String[] s) throws Exception {
    // Registers a connector for the local H2 configuration database, reloads Configuracion, then
    // times one download written to prueba.zip.
    reutil.DbSession config = new reutil.DbSession();
    config.companyRut = "LAYLA_SERVIDOR";
    reutil.ConectorBD conector = new reutil.ConectorBD(config.companyRut);
    conector.agregarConexion(new reutil.ParametrosConexion("org.h2.Driver", "jdbc:h2:file:datos/config/bd;IFEXISTS=TRUE", "sa", ""));
    DbHelper.registrarConector(conector, false);
    Configuracion.database = config;
    Configuracion.reload();
    long a = System.currentTimeMillis();
    URLConnection conn = Downloader.url(Configuracion.hostDescargas, "emails_03-09-2016_.zip")
        .openConnection();
    InputStream is = conn.getInputStream();
    FileOutputStream os = new FileOutputStream("prueba.zip");
    copyStream(is, os);
    long b = System.currentTimeMillis();

    System.out.println(b - a + " ms");
  }

  private static void copyStream(InputStream is, FileOutputStream os)
      throws Exception {
    // Copies 32 KB at a time until read reports the end of the stream, then closes both streams.
    BufferedInputStream bis = new BufferedInputStream(is);

    byte[] buf = new byte[32768];
    int n;
    while ((n = bis.read(buf)) > 0) {
      os.write(buf, 0, n);
    }

    os.close();
    bis.close();
  }

  // Waits a random number of minutes (shorter on the first run); stops early
  // when a stop or skip is requested.
  public void waitInterval() {
    // The first wait is 20 plus Util.random(30) minutes and later waits are 40 plus
    // Util.random(30). Sleeping one second at a time lets a stop or skip be noticed within a
    // second.
    if (firstRun) {
      firstRun = false;
      int i = Util.random(30);
      for (int j = 0; j < (20 + i) * 60; j++) {
        Util.sleep(1000);
        if (stopRequested || skipRequested) {
          // Cleared here, so one skip request shortens only the current wait.
          skipRequested = false;
          break;
        }
      }
    } else {
      int i = Util.random(30);
      for (int j = 0; j < (40 + i) * 60; j++) {
        Util.sleep(1000);
        if (stopRequested || skipRequested) {
          skipRequested = false;
          break;
        }
      }
    }
  }
}
