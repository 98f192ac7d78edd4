/*
 * Loads a table of rut numbers and email addresses into the company database on its own thread,
 * which starts as soon as either constructor runs. Each row is inserted into or updated in
 * FacturadorE. Rows for a rut known as a supplier, customer or Mandante also get the address and
 * an electronic-invoicing flag. When lastUpdate is given, Valores2.fechaUltActEmails is set to it
 * only after every row succeeds.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.Util;

public class CargadorEmailsFE implements Runnable {

  /**
   * Column 0 is the rut number without check digit; column 1 is the email or the marker s.
   */
  DataTable emails;
  reutil.DbSession conn;
  DateValue lastUpdate = null;

  public CargadorEmailsFE(reutil.DbSession conn, DataTable emails) {
    this.conn = conn;
    this.emails = emails;
    new Thread(this).start();
  }

  public CargadorEmailsFE(reutil.DbSession conn, DataTable emails,
      DateValue lastUpdate) {
    this.conn = conn;
    this.emails = emails;
    this.lastUpdate = lastUpdate;
    new Thread(this).start();
  }

  static volatile int running = 0;
  static int started = 0;

  private static void ejecutar(reutil.DbSession conn, String sql,
      Object... params) throws SQLException {
    PreparedStatement ps = DbHelper.getConnection(conn).prepareStatement(sql);
    try {
      for (int i = 0; i < params.length; i++) {
        ps.setObject(i + 1, params[i]);
      }
      ps.executeUpdate();
    } finally {
      ps.close();
    }
  }

  public void run() {

    try {
      DbHelper.open(conn);

      System.gc();
      Runtime r = Runtime.getRuntime();
      System.out.println("(" + conn.companyRut + ") " + "5 RAM USADA =  "
          + (r.totalMemory() - r.freeMemory()) / 1024 + ",  " +
          "RAM TOTAL RESERVADA = " + (r.totalMemory()) / 1024);

      // The union yields each rut once and in sorted order, which the binarySearch below relies
      // on.
      DataTable rutps = DbHelper
          .query(
              conn,
              "SELECT rut FROM Proveedor UNION SELECT rut FROM Cliente UNION SELECT rut FROM Mandante ORDER BY rut");


      String[] rutsSrt = new String[rutps.rowCount()];
      for (int i = 0; i < rutps.rowCount(); i++) {
        rutsSrt[i] = "" + rutps.get(i, 0);
      }
      rutps = null;
      r = null;
      System.gc();
      r = Runtime.getRuntime();
      System.out.println("(" + conn.companyRut + ") " + "6 RAM USADA =  "
          + (r.totalMemory() - r.freeMemory()) / 1024 +
          ",  RAM TOTAL RESERVADA = " + (r.totalMemory()) / 1024);

      DataTable t2 = DbHelper.query(conn,
          "SELECT rutSinDV, email FROM FacturadorE ORDER BY rutSinDV");
      r = null;
      System.gc();
      r = Runtime.getRuntime();
      System.out
          .println("("
              + conn.companyRut
              + ") "
              + "7 RAM USADA =  "
              + (r.totalMemory() - r.freeMemory()) / 1024
              + ",  "
              +
              "RAM TOTAL RESERVADA = " + (r.totalMemory()) / 1024);

      for (int i = 0; i < emails.rowCount(); i++) {
        // At row 0 and every 200 rows after it, the session is closed, paused for 40 ms and
        // reopened.
        if (i % 200 == 0) {
          DbHelper.close(conn);
          Util.sleep(40);
          DbHelper.open(conn);
        }

        int rut = emails.getInt(i, 0);
        String email = "" + emails.get(i, 1);
        if (email.equals("s")) {
          email = "FacturacionMIPYME@sii.cl";
        }
        // Recomputed here case-insensitively; any third column in the table is ignored.
        int portalsii = email.toLowerCase().endsWith("@sii.cl") ? 1 : 0;
        int i1 = t2.findRow(rut, 0);
        if (i1 != -1) {
          email = "" + email;
          // An existing row is rewritten only when its stored email differs, and portalSII changes
          // only together with it.
          if (("" + t2.get(i1, 1)).compareTo(email) != 0) {
            ejecutar(conn, "UPDATE FacturadorE SET portalSII=" + portalsii
                + ", email=? WHERE rutSinDV=" + rut, email);
          }
        } else {
          ejecutar(
              conn,
              "INSERT INTO FacturadorE (rutSinDV, email, portalSII) VALUES ("
                  + rut + ", ?, " + portalsii + ")", email);
        }

        // Rebuilds the formatted rut with its check digit so it matches the rut text stored in the
        // other three tables.
        String dv = Util.checkDigit("" + rut);
        String rut_con_dv = Util.formatRut((rut + "-" + dv));
        if (Arrays.binarySearch(rutsSrt, rut_con_dv) >= 0) {
          // esFacturElec becomes 2 for an sii.cl address and 1 otherwise, set by rut in all three
          // tables.
          if (portalsii == 1) {
            ejecutar(conn,
                "UPDATE Cliente SET esFacturElec=2, emailIntercambioXML=? WHERE rut=?",
                email, rut_con_dv);
            ejecutar(conn,
                "UPDATE Proveedor SET esFacturElec=2, emailIntercambioXML=? WHERE rut=?",
                email, rut_con_dv);
            ejecutar(conn,
                "UPDATE Mandante SET esFacturElec=2, emailIntercambioXML=? WHERE rut=?",
                email, rut_con_dv);
          } else {
            ejecutar(conn,
                "UPDATE Cliente SET esFacturElec=1, emailIntercambioXML=? WHERE rut=?",
                email, rut_con_dv);
            ejecutar(conn,
                "UPDATE Proveedor SET esFacturElec=1, emailIntercambioXML=? WHERE rut=?",
                email, rut_con_dv);
            ejecutar(conn,
                "UPDATE Mandante SET esFacturElec=1, emailIntercambioXML=? WHERE rut=?",
                email, rut_con_dv);
          }
        }
      }

      // An exception skips this, so fechaUltActEmails stays older and those days remain eligible
      // for another try.
      if (lastUpdate != null) {
        DbHelper.execute(conn,
            "UPDATE Valores2 SET fechaUltActEmails=" + lastUpdate.toSql());
      }

      DbHelper.close(conn);

    } catch (Exception e) {
      // The error is only printed; nothing waits on this thread's result.
      DbHelper.close(conn);
      System.out.println(e.getMessage());
    }
  }

  public static void main(String[] args) throws Exception {
    // Starts 100 EmailLoadWatchdog threads, then sets the static counters.
    for (int i = 0; i < 100; i++) {
      new EmailLoadWatchdog().start();
    }

    started = 1;
    running = 1;
  }

}
