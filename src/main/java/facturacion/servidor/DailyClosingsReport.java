/*
 * Builds a table of each day's sales closings and reopenings, with the user who made them,
 * optionally narrowed by the day's date and by the operation's date. After loading, the one-letter
 * operation code is spelled out, and the day is shown only on the first of consecutive rows that
 * share it.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbSession;

/**
 * Builds the daily closings/reopenings report for display in the application.
 */
public class DailyClosingsReport
{
  public static DataTable buildClosingsReport(DbSession dbSession,
      int sortCode, DateRange fechaRango, DateRange fechaRangoApertura) throws
      Exception
  {
    DataTable cq;
    String sql;

    cq = new DataTable("CIERRES Y REAPERTURAS diarias de ventas y pagos recibidos");
    sql = "SELECT a.fecha, c.nick, b.tipo, b.fechaCR, b.horaCR " +
        "FROM DatosDia a, CierreOReaperturaVC b, Usuario c " +
        "WHERE a.fecha=b.fecha AND b.idUsuario=c.nick ";

    if (fechaRango != null)
    {
      sql += "AND a.fecha>=" + fechaRango.start.toSqlValue() + ' ';
      sql += "AND a.fecha<=" + fechaRango.end.toSqlValue() + ' ';
      cq.addFilter("Período", "" + fechaRango);
    }

    // Selects whole days: every operation of a day with at least one closing or reopening dated in
    // this range is kept, even operations dated outside it.
    if (fechaRangoApertura != null)
    {
      sql += "AND a.fecha IN (SELECT b.fecha FROM CierreOReaperturaVC b ";
      sql += "WHERE b.fechaCR>=" + fechaRangoApertura.start.toSqlValue() + ' ';
      sql += "AND b.fechaCR<=" + fechaRangoApertura.end.toSqlValue() + ") ";
      cq.addFilter("con cierre o reapertura en Período", "" + fechaRangoApertura);
    }

    // Only code 0 orders the rows; the day blanking below merges same-day rows only when they are
    // adjacent.
    if (sortCode == 0)
    {
      //fecha y orden de cierre/reapertura.
      sql += "ORDER BY a.fecha, b.id";
    }

    cq.load(dbSession, sql);

    cq.replaceValue(2, "c", "CIERRE");
    cq.replaceValue(2, "r", "REAPERTURA");

    // Example: with days D1, D1, D2, row 1's day is cleared and i advances to 1, so the next outer
    // pass starts at D2.
    for (int i = 0; i < cq.getRowCount(); i++)
    {
      DateValue fecha = cq.getDate(i, 0);

      for (int i2 = i + 1; i2 < cq.getRowCount(); i2++)
      {
        if (fecha.compareTo(cq.getDate(i2, 0)) == 0)
        {
          cq.setValue(i2, 0, (Object) null);
          i++;
        }
        else
        {
          break;
        }
      } //for(...;cierres/reapertura..)
    }

    cq.setColumnTitles(new String[]
        {
        "Día", "Usuario", "Operación", "Fecha oper.", "Hora oper."});
    return cq;

  } // buildClosingsReport()

} // DailyClosingsReport{}
