/*
 * Builds the supplier account statement as a DataTable. The optional supplier and period filters
 * form one SQL fragment reused in every query. A grouped union over FacturaC, NotaDC, FacturaCC
 * and BoletaHC (counted by Liquido) yields one row per supplier. A walk over those rows then runs
 * per-supplier queries for discounts and overdue amounts and removes rows failing the pending or
 * overdue filters, before the column totals are added to the header.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.Statement;

import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.SqlFormat;
import reutil.Util;

public class EstadoCuentasProveedores
{
  /**
   * -1 for idProveedor and a null periodo mean no filter. Only orden 0 adds an ORDER BY (name,
   * then id).
   */
  public static DataTable estadoCuentasProveedores(DbSession db, int orden, int idProveedor, DateRange periodo, boolean soloPendientes, boolean soloVencidos)
    throws Exception
  {
    DataTable tabla = new DataTable("ESTADO DE CUENTAS CON PROVEEDORES");
    String filtro = "";
    if (idProveedor != -1)
    {
      filtro = filtro + "AND b.IdProveedor=" + idProveedor + " ";
      tabla.addInfo("Proveedor", ProveedorDao.queryNombre(db, idProveedor));
    }
    if (periodo != null)
    {
      filtro = filtro + "AND b.FechaEmision>='" + SqlFormat.formatDate(periodo.start) + "' ";
      filtro = filtro + "AND b.FechaEmision<='" + SqlFormat.formatDate(periodo.end) + "' ";
      tabla.addInfo("Período Documentos", "" + periodo);
    }
    if (soloPendientes) {
      tabla.addInfo("Filtro", "Con monto pendiente > 0");
    }
    if (soloVencidos) {
      tabla.addInfo("Filtro", "Con monto vencido > 0");
    }
    // Retenido is pagoRet*(B_MONTO-MontoPagado): 1000 billed and 900 paid adds 100 when pagoRet is
    // 1 and nothing when it is 0, and FacturaCC always adds 0. Unlike the client report, pending
    // has no cancelada factor. The literal 0 columns are slots for discounts and overdue.
    String sql = "SELECT Id, Rut, Nombre, SUM(B_MONTO), 0, SUM(pagoRet*(B_MONTO-MontoPagado)), SUM(MontoPagado), SUM(B_MONTO-MontoPagado), 0 FROM (SELECT a.Id, a.Rut, a.Nombre, b.Monto AS B_MONTO, b.MontoPagado, b.pagoRet FROM Proveedor a, FacturaC b WHERE a.Id=b.IdProveedor " + filtro + "UNION ALL " + "SELECT a.Id, a.Rut, a.Nombre, b.Monto AS B_MONTO, b.MontoPagado, b.pagoRet " + "FROM Proveedor a, NotaDC b WHERE a.Id=b.IdProveedor " + filtro + "UNION ALL " + "SELECT a.Id, a.Rut, a.Nombre, b.Monto AS B_MONTO, b.MontoPagado, 0 " + "FROM Proveedor a, FacturaCC b WHERE a.Id=b.IdProveedor " + filtro + "UNION ALL " + "SELECT a.Id, a.Rut, a.Nombre, b.Liquido AS B_MONTO, b.MontoPagado, b.pagoRet " + "FROM Proveedor a, BoletaHC b WHERE a.Id=b.IdProveedor " + filtro + ") ";
    sql = sql + "GROUP BY Id, Rut, Nombre ";
    if (orden == 0) {
      sql = sql + "ORDER BY Nombre, id ";
    }
    tabla.load(db, sql);
    // The indices below follow the titles set at the end: 2 total, 3 discounts, 4 retained, 5
    // paid, 6 pending, 7 overdue.
    tabla.setColumnName(0, "IdProveedor");
    for (int fila = 0; fila < tabla.rowCount(); fila++)
    {
      int id = ((Integer)tabla.getValue(fila, "IdProveedor")).intValue();
      long montoTotal = tabla.getLong(fila, 2);
      long montoDescontado = 0L;
      long montoCobrado = tabla.getLong(fila, 5);
      long montoPendiente = tabla.getLong(fila, 6);
      // A row is kept when no filter is active or its pending is non-zero; soloVencidos is checked
      // again on the overdue amount.
      if (((!soloPendientes) && (!soloVencidos)) || (montoPendiente != 0L))
      {
        tabla.setValue(fila, 2, new Long(montoTotal));
        tabla.setValue(fila, 6, new Long(montoPendiente));
        // Discounts are DetallePagoC amounts whose PagoC has Tipo 'DE', across all four document
        // types. They are subtracted from the paid column: 800 paid with 50 discounted shows 750.
        String sqlDescuentos = "SELECT SUM(Monto) FROM (SELECT c.Monto FROM FacturaC b, DetallePagoC c, PagoC d WHERE d.Tipo='DE' AND b.IdDoc=c.IdDoc AND c.IdPago=d.Id AND b.IdProveedor=" + id + " " + filtro + "UNION ALL " + "SELECT c.Monto " + "FROM NotaDC b, DetallePagoC c, PagoC d " + "WHERE d.Tipo='DE' AND b.IdDoc=c.IdDoc " + "AND c.IdPago=d.Id AND b.IdProveedor=" + id + " " + filtro + "UNION ALL " + "SELECT c.Monto " + "FROM FacturaCC b, DetallePagoC c, PagoC d " + "WHERE d.Tipo='DE' AND b.IdDoc=c.IdDoc " + "AND c.IdPago=d.Id AND b.IdProveedor=" + id + " " + filtro + "UNION ALL " + "SELECT c.Monto " + "FROM BoletaHC b, DetallePagoC c, PagoC d " + "WHERE d.Tipo='DE' AND b.IdDoc=c.IdDoc " + "AND c.IdPago=d.Id AND b.IdProveedor=" + id + " " + filtro + ") ";
        Statement statement = DbHelper.createStatement(db);
        // The finally closes the statement even if a query throws. Both queries share it, so the
        // discount result set is closed before the overdue query runs.
        try {
        ResultSet rs = statement.executeQuery(sqlDescuentos);
        if (rs.next())
        {
          montoDescontado = Util.getLong(rs, 1);
          montoCobrado -= montoDescontado;
        }
        tabla.setValue(fila, 3, new Long(montoDescontado));
        tabla.setValue(fila, 5, new Long(montoCobrado));
        // Overdue sums the unpaid part of documents due before the SQL string of a new DateValue,
        // under the same supplier and period filters.
        String sqlVencido = "SELECT SUM(B_MONTO-MontoPagado) FROM (SELECT b.Monto AS B_MONTO, b.MontoPagado FROM FacturaC b WHERE b.FechaVencimiento<'" + new DateValue().toSqlString() + "' AND " + "b.IdProveedor=" + id + " " + filtro + "UNION ALL " + "SELECT b.Monto AS B_MONTO, b.MontoPagado " + "FROM NotaDC b WHERE b.FechaVencimiento<'" + new DateValue().toSqlString() + "' AND " + "b.IdProveedor=" + id + " " + filtro + "UNION ALL " + "SELECT b.Monto AS B_MONTO, b.MontoPagado " + "FROM FacturaCC b WHERE b.FechaVencimiento<'" + new DateValue().toSqlString() + "' AND " + "b.IdProveedor=" + id + " " + filtro + "UNION ALL " + "SELECT b.Liquido AS B_MONTO, b.MontoPagado " + "FROM BoletaHC b WHERE b.FechaVencimiento<'" + new DateValue().toSqlString() + "' AND " + "b.IdProveedor=" + id + " " + filtro + ") ";
        rs.close();
        rs = statement.executeQuery(sqlVencido);
        if (!rs.next())
        {
          if (soloVencidos)
          {
            tabla.removeRow(fila);
            fila--;
          }
        }
        else
        {
          long montoVencido = Util.getLong(rs, 1);
          if ((soloVencidos) && (montoVencido == 0L))
          {
            tabla.removeRow(fila);
            fila--;
          }
          else
          {
            tabla.setValue(fila, 7, new Long(montoVencido));
          }
        }
        } finally {
          statement.close();
        }
      }
      else
      {
        // fila-- revisits the index that the next row shifted into after the removal.
        tabla.removeRow(fila);
        fila--;
      }
    }
    // Totals are taken after filtering, so they cover only the kept rows.
    tabla.addInfo("Monto Total", tabla.sumColumn(2));
    tabla.addInfo("Monto Descontado", tabla.sumColumn(3));
    tabla.addInfo("Monto Retenido", tabla.sumColumn(4));
    tabla.addInfo("Monto Cobrado", tabla.sumColumn(5));
    tabla.addInfo("Monto Pendiente", tabla.sumColumn(6));
    tabla.addInfo("Monto Vencido", tabla.sumColumn(7));
    tabla.setColumnTitles(new String[]{"RUT", "Nombre", "Total", "Descontado", "Retenido", "Cobrado", "Pendiente", "Vencido"});
    tabla.setNumericColumns(new int[] { 2, 3, 4, 5, 6, 7 });
    return tabla;
  }
}
