/*
 * Builds the per-client account statement report as a DataTable. Optional filters become SQL
 * fragments plus header info, and a grouped union over FacturaV, NotaDV, FacturaCV and optionally
 * BoletaV loads one row per client. The method then walks those rows, running per-client queries
 * for discounts and overdue amounts. When incluirCartera is set, it also queries pending cheques,
 * unbilled dispatch guides and open credit notes. Rows failing the pending or overdue filters are
 * removed during the walk, so the closing totals and the optional sort cover only the rows kept.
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

public class EstadoCuentasClientes
{
  /**
   * -1 in any id parameter and a null periodo mean no filter. orden 0 sorts by name and 1 by RUT;
   * 2 sorts in memory after loading; any other value adds no ordering.
   */
  public static DataTable estadoCuentasClientes(DbSession db, int orden, int idCliente, DateRange periodo, int idVendedor, boolean soloPendientes, boolean soloVencidos, boolean incluirBoletas, int idRuta, int idSucursal, int idSeguro, boolean incluirCartera)
    throws Exception
  {
    DataTable tabla = new DataTable("ESTADO DE CUENTAS POR CLIENTE");
    // filtroDocs holds document conditions on alias b plus the route on Cliente (alias a).
    // filtroCliente holds the client and insurance conditions, used only in the main union where
    // both aliases exist.
    String filtroDocs = "";
    String filtroCliente = "";
    if (idCliente != -1)
    {
      filtroCliente = filtroCliente + "AND b.IdCliente=" + idCliente + " ";
      tabla.addInfo("Cliente", ClienteServicio.consultarNombre(db, idCliente));
    }
    if (idSeguro != -1)
    {
      filtroCliente = filtroCliente + "AND a.idSeguroVentas=" + idSeguro + " ";
      tabla.addInfo("Aseguramiento", SeguroVentaService.buscarNombre(db, idSeguro));
    }
    if (periodo != null)
    {
      filtroDocs = filtroDocs + "AND b.FechaEmision>='" + SqlFormat.formatDate(periodo.start) + "' ";
      filtroDocs = filtroDocs + "AND b.FechaEmision<='" + SqlFormat.formatDate(periodo.end) + "' ";
      tabla.addInfo("Período Documentos", "" + periodo);
    }
    if (idVendedor != -1)
    {
      filtroDocs = filtroDocs + "AND b.IdVendedor=" + idVendedor + " ";
      tabla.addInfo("Vendedor", EmpleadoDao.queryNombre(db, idVendedor));
    }
    // These flags only add header info here; the rows themselves are dropped in the loop below.
    if (soloPendientes)
    {
      if (incluirCartera) {
        tabla.addInfo("Filtro", "Con monto pendiente(+CH.C.+G.xF.-NCaF) > 0");
      } else {
        tabla.addInfo("Filtro", "Con monto pendiente > 0");
      }
    }
    if (soloVencidos) {
      tabla.addInfo("Filtro", "Con monto vencido > 0");
    }
    if (idSucursal != -1)
    {
      filtroDocs = filtroDocs + "AND b.idSucursal=" + idSucursal + " ";
      tabla.addInfo("Sucursal", SucursalDao.loadNombreSucursal(db, idSucursal));
    }
    // document filter without the route condition, used by the per-client queries
    String filtroDocsSinRuta = filtroDocs;
    // The route is a Cliente column (alias a). The per-client queries name only alias b, so they
    // must use filtroDocsSinRuta; the portfolio branch re-applies the route as a plain idRuta
    // condition.
    if (idRuta != -1)
    {
      filtroDocs = filtroDocs + "AND a.idRuta=" + idRuta + " ";
      tabla.addInfo("Ruta Despacho", RutaDespachoService.queryRutaNombre(db, idRuta));
    }
    // Pending is (Monto-MontoPagado)*(1-cancelada): Monto 1000 with 400 paid adds 600 when
    // cancelada is 0 and nothing when it is 1. The literal 0 and NULL columns are slots filled in
    // the loop.
    String sql = "SELECT Id, Rut, Nombre, SUM(Monto), 0, SUM(MontoPagado), SUM((Monto-MontoPagado)*(1-cancelada)), 0, NULL, NULL, NULL, NULL FROM (SELECT a.Id, a.Rut, a.Nombre, b.Monto, b.MontoPagado, b.cancelada FROM Cliente a, FacturaV b WHERE a.Id=b.IdCliente " + filtroDocs + filtroCliente + "UNION ALL " + "SELECT a.Id, a.Rut, a.Nombre, b.Monto, b.MontoPagado, b.cancelada " + "FROM Cliente a, NotaDV b WHERE a.Id=b.IdCliente " + filtroDocs + filtroCliente + "UNION ALL " + "SELECT a.Id, a.Rut, a.Nombre, b.Monto, b.MontoPagado, b.cancelada " + "FROM Cliente a, FacturaCV b WHERE a.Id=b.IdCliente " + filtroDocs + filtroCliente;
    if (incluirBoletas) {
      sql = sql + "UNION ALL SELECT a.Id, a.Rut, a.Nombre, b.Monto, b.MontoPagado, b.cancelada FROM Cliente a, BoletaV b WHERE a.Id=b.IdCliente " + filtroDocs + filtroCliente + " ";
    }
    if (incluirCartera)
    {
      // also list clients without any document
      sql = sql + "UNION ALL SELECT id, rut, nombre, 0, 0, 0 FROM Cliente WHERE id NOT IN (SELECT idCliente FROM FacturaV b WHERE b.idCliente IS NOT NULL " + filtroDocsSinRuta + " " + "UNION ALL " + "SELECT idCliente FROM NotaDV b WHERE b.idCliente IS NOT NULL " + filtroDocsSinRuta + " " + "UNION ALL " + "SELECT idCliente FROM FacturaCV b WHERE b.idCliente IS NOT NULL " + filtroDocsSinRuta + " ";
      if (incluirBoletas) {
        sql = sql + "UNION ALL SELECT idCliente FROM BoletaV b WHERE b.idCliente IS NOT NULL " + filtroDocsSinRuta + " ";
      }
      // Closes the NOT IN list. The IS NOT NULL checks keep NULLs out of it, since a single NULL
      // would make NOT IN exclude every client.
      sql = sql + ") ";
      // These filters act on Cliente directly, because the NOT IN subquery names only document
      // tables.
      if (idCliente != -1) {
        sql = sql + "AND id=" + idCliente + " ";
      }
      if (idSeguro != -1) {
        sql = sql + "AND idSeguroVentas=" + idSeguro + " ";
      }
      if (idRuta != -1) {
        sql = sql + "AND idRuta=" + idRuta + " ";
      }
    }
    sql = sql + ") ";
    sql = sql + "GROUP BY Id, Rut, Nombre ";
    if (orden == 0) {
      sql = sql + "ORDER BY nombre, rut, id ";
    } else if (orden == 1) {
      sql = sql + "ORDER BY rut, nombre, id ";
    }
    tabla.load(db, sql);
    // The indices below line up with the titles set at the end: 2 total, 3 discounts, 4 paid, 5
    // pending, 6 overdue, 7 to 10 the portfolio figures.
    tabla.setColumnName(0, "idCliente");
    // Removing a row shifts the next one into the same index, so each removal is followed by
    // fila-- to revisit it.
    for (int fila = 0; fila < tabla.rowCount(); fila++)
    {
      int id = ((Integer)tabla.getValue(fila, "idCliente")).intValue();
      long montoTotal = tabla.getLong(fila, 2);
      long montoDescontado = 0L;
      long montoCobrado = tabla.getLong(fila, 4);
      long montoPendiente = tabla.getLong(fila, 5);
      // With incluirCartera, soloPendientes is judged later on the extended balance in column 10.
      // A client with zero pending but open guides is therefore kept here.
      if (((soloPendientes && !incluirCartera) || soloVencidos) && (montoPendiente == 0L))
      {
        tabla.removeRow(fila);
        fila--;
      }
      else
      {
        tabla.setValue(fila, 2, new Long(montoTotal));
        tabla.setValue(fila, 5, new Long(montoPendiente));
        // Discounts are payment details whose Pago has Tipo 'DE', linked to this client's
        // documents under the filters minus the route. They are moved out of the paid amount: 500
        // paid with 100 discounted leaves Cobrado 400.
        String sqlDescuentos = "SELECT SUM(Monto) FROM (SELECT c.Monto FROM FacturaV b, DetallePagoV c, Pago d WHERE d.Tipo='DE' AND b.IdDoc=c.IdDoc AND c.IdPago=d.Id AND b.IdCliente=" + id + " " + filtroDocsSinRuta + "UNION ALL " + "SELECT c.Monto FROM NotaDV b, DetallePagoV c, Pago d " + "WHERE d.Tipo='DE' AND b.IdDoc=c.IdDoc " + "AND c.IdPago=d.Id AND b.IdCliente=" + id + " " + filtroDocsSinRuta + "UNION ALL " + "SELECT c.Monto FROM FacturaCV b, DetallePagoV c, Pago d " + "WHERE d.tipo='DE' AND b.idDoc=c.idDoc " + "AND c.IdPago=d.Id AND b.IdCliente=" + id + " " + filtroDocsSinRuta;
        if (incluirBoletas) {
          sqlDescuentos = sqlDescuentos + "UNION ALL SELECT c.Monto FROM BoletaV b, DetallePagoV c, Pago d WHERE d.Tipo='DE' AND b.IdDoc=c.IdDoc AND c.IdPago=d.Id AND b.IdCliente=" + id + " " + filtroDocsSinRuta + ") ";
        } else {
          sqlDescuentos = sqlDescuentos + ") ";
        }
        Statement statement = DbHelper.createStatement(db);
        ResultSet rs = statement.executeQuery(sqlDescuentos);
        if (rs.next())
        {
          montoDescontado = Util.getLong(rs, 1);
          montoCobrado -= montoDescontado;
        }
        tabla.setValue(fila, 3, new Long(montoDescontado));
        tabla.setValue(fila, 4, new Long(montoCobrado));
        String sqlVencido = "SELECT SUM((Monto-MontoPagado)*(1-cancelada)) FROM (SELECT b.Monto, b.MontoPagado, b.cancelada FROM FacturaV b WHERE b.FechaVencimiento<'" + new DateValue().toSqlString() + "' AND " + "b.IdCliente=" + id + " " + filtroDocsSinRuta + "UNION ALL " + "SELECT b.Monto, b.MontoPagado, b.cancelada FROM NotaDV b " + "WHERE b.FechaVencimiento<'" + new DateValue().toSqlString() + "' AND " + "b.IdCliente=" + id + " " + filtroDocsSinRuta + "UNION ALL " + "SELECT b.Monto, b.MontoPagado, b.cancelada FROM FacturaCV b " + "WHERE b.FechaVencimiento<'" + new DateValue().toSqlString() + "' AND " + "b.IdCliente=" + id + " " + filtroDocsSinRuta;
        if (incluirBoletas)
        {
          sqlVencido = sqlVencido + "UNION ALL SELECT b.Monto, b.MontoPagado, b.cancelada FROM BoletaV b " + "WHERE b.FechaVencimiento<'" + new DateValue().toSqlString() + "' AND " + "b.IdCliente=" + id + " " + filtroDocsSinRuta + ") ";
        }
        else
        {
          sqlVencido = sqlVencido + ") ";
        }
        // Both queries share one statement, so the discount result set is closed before the
        // overdue query runs.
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
            tabla.setValue(fila, 6, new Long(montoVencido));
            if (incluirCartera)
            {
              // These figures are filtered only by client, not by period, vendor, branch or route.
              // They cover cheques of tipo 'CH' with no fechaCobro, unbilled guide lines priced as
              // precioBrutoAjustado*(cantidad-cantidadFB), and the open part of credit notes.
              long chequesCartera = DbHelper.query(db, "SELECT monto FROM Pago WHERE idCliente=" + id + " AND " + "tipo='CH' AND fechaCobro IS NULL").sumColumn(0);
              long guiasPorFacturar = DbHelper.query(db, "SELECT b.precioBrutoAjustado*(b.cantidad-b.cantidadFB) FROM GuiaV a, DetalleGV b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idCliente=" + id + " AND " + "b.tipo=0 AND b.cantidad>b.cantidadFB " + "AND a.facturada=0").sumColumn(0);
              long notasCredito = DbHelper.query(db, "SELECT (monto-montoPagado)*(1-cancelada) FROM NotaCV WHERE idCliente=" + id).sumColumn(0);
              tabla.setValue(fila, 7, new Long(notasCredito));
              tabla.setValue(fila, 8, new Long(guiasPorFacturar));
              tabla.setValue(fila, 9, new Long(chequesCartera));
              // For example, pending 600 plus cheques 200 plus guides 300 minus credit notes 100
              // gives 1000.
              tabla.setValue(fila, 10, new Long(montoPendiente + chequesCartera + guiasPorFacturar - notasCredito));
              if ((soloPendientes) && (montoPendiente + chequesCartera + guiasPorFacturar - notasCredito == 0L))
              {
                tabla.removeRow(fila);
                fila--;
              }
            }
          }
        }
        rs.close();
        statement.close();
      }
    }
    // Totals are taken after filtering, so they cover only the kept rows; the later sort does not
    // change them.
    tabla.addInfo("Monto Total", tabla.sumColumn(2));
    tabla.addInfo("Monto Descontado", tabla.sumColumn(3));
    tabla.addInfo("Monto Cobrado", tabla.sumColumn(4));
    tabla.addInfo("Monto Pendiente", tabla.sumColumn(5));
    tabla.addInfo("Monto Vencido", tabla.sumColumn(6));
    if (orden == 2) {
      tabla.sort("5;e*idCliente", false);
    }
    tabla.setColumnTitles(new String[]{"RUT", "Nombre", "Total", "Descontado", "Cobrado", "Pendiente", "Vencido", "NC A Favor", "Guías x Facturar", "Cheques en Cartera", "Pdte+CH.C.+G.xF.-NCaF"});
    tabla.setNumericColumns(new int[] { 2, 3, 4, 5, 6, 7, 8, 9, 10 });
    // Columns 7 to 10 are only filled with incluirCartera, so they are hidden otherwise.
    if (!incluirCartera)
    {
      tabla.setColumnHidden(10, true);
      tabla.setColumnHidden(9, true);
      tabla.setColumnHidden(8, true);
      tabla.setColumnHidden(7, true);
    }
    return tabla;
  }
}
