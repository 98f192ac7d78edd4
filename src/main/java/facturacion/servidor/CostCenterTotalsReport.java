/*
 * Builds a report table with one row per cost center, showing its net sales, purchases, fee
 * receipts, expenses, margin and margin percentage. The center list is loaded first, filtered by
 * client, period, name words and the inactive flag. Then, for each row, four aggregate queries
 * fill the amount columns. Invoices, receipts and expenses are matched through the center recorded
 * on the document. Notes, supplier documents and fee receipts are matched through their
 * cost-center allocation detail rows. Totals and the overall margin percentage follow the same
 * over-costs or over-sales rule as the per-row percentage.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class CostCenterTotalsReport {
  /**
   * A value of -1 for sucursalId, clienteId or proveedorId, or a null rango, skips that filter.
   * The supplier limits only purchases and fee receipts; it never affects sales, expenses or which
   * centers are listed.
   */
  public static DataTable buildCostCenterTotals(DbSession db, int orden, int sucursalId, int clienteId, int proveedorId, DateRange rango, String filtro, boolean incluirInactivos) throws Exception {
    // This must be non-null, since both percentage steps call equals on it.
    String tipoMargen = CodigoSecuencia.loadTipoMargenInf(db);
    String filtroNombre = Util.normalizeText(filtro);
    // A filter that normalizes to empty counts as no filter.
    if (filtroNombre != null && filtroNombre.length() == 0)
      filtroNombre = null;
    DataTable tabla = new DataTable("TOTALES POR CENTRO DE COSTO");
    // Each clause starts with AND, so it can follow either WHERE of the union below.
    String condicion = "";
    if (sucursalId != -1)
      tabla.addInfo("Sucursal", SucursalDao.loadNombreSucursal(db, sucursalId));
    if (clienteId != -1) {
      // The client filter becomes part of condicion, so it is applied to both branches of the
      // union.
      condicion = String.valueOf(condicion) + "AND c.IdCliente=" + clienteId + " ";
      tabla.addInfo("Cliente", ClienteServicio.consultarNombre(db, clienteId));
    }
    if (rango != null) {
      // only cost centers with movements in the period
      condicion = String.valueOf(condicion) + "AND (c.Id IN (SELECT b.idCentroCosto FROM FacturaV b WHERE b.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT b.idCentroCosto FROM BoletaV b WHERE " + "b.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT c.idCentroCosto FROM NotaDV b, AsigCCDetNDV c WHERE " + "b.numero=c.nDoc AND b.tipo=c.tipoDoc AND " + "b.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT c.idCentroCosto FROM NotaCV b, AsigCCDetNCV c WHERE " + "b.numero=c.nDoc AND b.tipo=c.tipoDoc AND " + "b.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT c.idCentroCosto FROM FacturaC b, AsigCCDetFC c WHERE " + "b.numero=c.nDoc AND b.tipo=c.tipoDoc AND b.idProveedor=c.idProveedor AND " + "b.fechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT c.idCentroCosto FROM NotaCC b, AsigCCDetNCC c WHERE " + "b.numero=c.nDoc AND b.tipo=c.tipoDoc AND b.idProveedor=c.idProveedor AND " + "b.fechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT c.idCentroCosto FROM NotaDC b, AsigCCDetNDC c WHERE " + "b.numero=c.nDoc AND b.tipo=c.tipoDoc AND b.idProveedor=c.idProveedor AND " + "b.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT c.idCentroCosto FROM BoletaHC b, AsigCCDetBHC c WHERE " + "b.numero=c.nDoc AND b.tipo=c.tipoDoc AND b.idProveedor=c.idProveedor AND " + "b.fechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT b.idCentroCosto FROM Gasto b WHERE " + "b.Fecha>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.Fecha<='" + DateFormatter.toSqlDate(rango.end) + "')) ";
      tabla.addInfo("Período", String.valueOf(rango));
    } 
    if (filtroNombre != null) {
      // Every word must appear in the name, since each one adds a LIKE clause joined by AND.
      // Doubled quotes keep the literal intact.
      String[] palabras = filtroNombre.split(" ");
      for (int p = 0; p < palabras.length; p++) {
        String palabra = palabras[p];
        if (p >= 0)
          condicion = String.valueOf(condicion) + "AND "; 
        condicion = String.valueOf(condicion) + "c.nombre LIKE '%" + palabra.replace("'", "''") + "%' ";
      } 
      tabla.addInfo("Filtro nombre", filtroNombre);
    } 
    if (!incluirInactivos) {
      // The info line records this filter for the report header.
      condicion = String.valueOf(condicion) + "AND c.Inactivo=0 ";
      tabla.addInfo("Filtro", "No se incluyen inactivos");
    } 
    // condicion is appended to both branches, so every filter applies equally to centers without a
    // client and to centers linked to an existing client. The ORDER BY appended next uses aliases
    // that both branches share.
    String sqlBase = "SELECT c.Id, c.codigo AS C_CODIGO, c.Nombre AS C_NOMBRE, '', 0, 0, 0, 0, 0, 0 FROM CentroCosto c WHERE c.IdCliente IS NULL " + condicion + "UNION ALL " + "SELECT c.Id, c.codigo AS C_CODIGO, c.Nombre AS C_NOMBRE, d.nombre, 0, 0, 0, 0, 0, 0 " + "FROM CentroCosto c, Cliente d " + "WHERE c.IdCliente=d.Id " + condicion;
    String sqlFinal;
    if (orden == 0) {
      sqlFinal = String.valueOf(sqlBase) + "ORDER BY C_NOMBRE";
    } else {
      sqlFinal = String.valueOf(sqlBase) + "ORDER BY C_CODIGO, C_NOMBRE";
    } 
    tabla.load(db, sqlFinal);
    // Naming column 0 lets the loop read each center id through getInt(fila, "id").
    tabla.setColumnName(0, "id");
    // These conditions use the header alias b, even in queries that join allocation rows as c, so
    // dates and branch always come from the document header.
    String condFechaSucursal = "";
    if (rango != null) {
      condFechaSucursal = String.valueOf(condFechaSucursal) + "AND b.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' ";
      condFechaSucursal = String.valueOf(condFechaSucursal) + "AND b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
    } 
    if (sucursalId != -1)
      condFechaSucursal = String.valueOf(condFechaSucursal) + "AND b.idSucursal=" + sucursalId + " "; 
    String condProveedor = condFechaSucursal;
    if (proveedorId != -1) {
      // Only condProveedor gets this clause, so sales and expenses still count every supplier.
      condProveedor = String.valueOf(condProveedor) + "AND b.idProveedor=" + proveedorId + " ";
      tabla.addInfo("Proveedor", ProveedorDao.queryNombre(db, proveedorId));
    } 
    String condGasto = "";
    if (rango != null) {
      condGasto = String.valueOf(condGasto) + "AND b.Fecha>='" + DateFormatter.toSqlDate(rango.start) + "' ";
      condGasto = String.valueOf(condGasto) + "AND b.Fecha<='" + DateFormatter.toSqlDate(rango.end) + "' ";
    } 
    // The expense branch is on the GastoSucursal allocation (alias c), not on the expense header.
    if (sucursalId != -1)
      condGasto = String.valueOf(condGasto) + "AND c.idSucursal=" + sucursalId + " "; 
    // Four queries run for each center, so the time taken grows with the number of centers listed.
    for (int fila = 0; fila < tabla.getRowCount(); fila++) {
      int centroId = tabla.getInt(fila, "id");
      DataTable ventas = new DataTable();
      // Invoices and receipts contribute neto plus exento from the header. Debit and credit notes
      // contribute precioTotalNEXAjustado from their allocation rows, with credit notes negated.
      ventas.load(db, "SELECT SUM(B_TOTALNEX)  FROM (SELECT b.neto+b.exento AS B_TOTALNEX FROM FacturaV b WHERE b.IdCentroCosto=" + centroId + " " + condFechaSucursal + "UNION ALL " + "SELECT b.neto+b.exento AS B_TOTALNEX " + "FROM BoletaV b WHERE b.IdCentroCosto=" + centroId + " " + condFechaSucursal + "UNION ALL " + "SELECT c.precioTotalNEXAjustado AS B_TOTALNEX " + "FROM NotaDV b, AsigCCDetNDV c WHERE b.numero=c.nDoc AND b.tipo=c.tipoDoc AND c.IdCentroCosto=" + centroId + " " + condFechaSucursal + "UNION ALL " + "SELECT -(c.precioTotalNEXAjustado) AS B_TOTALNEX " + "FROM NotaCV b, AsigCCDetNCV c WHERE b.numero=c.nDoc AND b.tipo=c.tipoDoc AND c.idCentroCosto=" + centroId + " " + condFechaSucursal + ")");
      DataTable compras = new DataTable();
      // Every purchase amount comes from allocation rows, so a document split over centers counts
      // only the share allocated to this center; credit notes subtract.
      compras.load(db, "SELECT SUM(B_TOTALNEX)  FROM (SELECT c.precioTotalNEXAjustado AS B_TOTALNEX FROM FacturaC b, AsigCCDetFC c WHERE b.numero=c.nDoc AND b.tipo=c.tipoDoc AND b.idProveedor=c.idProveedor AND c.IdCentroCosto=" + centroId + " " + condProveedor + "UNION ALL " + "SELECT c.precioTotalNEXAjustado AS B_TOTALNEX " + "FROM NotaDC b, AsigCCDetNDC c WHERE b.numero=c.nDoc AND b.tipo=c.tipoDoc AND b.idProveedor=c.idProveedor " + "AND c.IdCentroCosto=" + centroId + " " + condProveedor + "UNION ALL " + "SELECT -c.precioTotalNEXAjustado AS B_TOTALNEX " + "FROM NotaCC b, AsigCCDetNCC c WHERE b.numero=c.nDoc AND b.tipo=c.tipoDoc AND b.idProveedor=c.idProveedor " + "AND c.IdCentroCosto=" + centroId + " " + condProveedor + ")");
      DataTable honorarios = new DataTable();
      // Fee receipts use the adjusted gross amount of the allocation, not a net figure.
      honorarios.load(db, "SELECT SUM(B_TOTALNEX)  FROM (SELECT c.precioTotalBrutoAjustado AS B_TOTALNEX FROM BoletaHC b, AsigCCDetBHC c WHERE b.numero=c.nDoc AND b.tipo=c.tipoDoc AND b.idProveedor=c.idProveedor AND c.IdCentroCosto=" + centroId + " " + condProveedor + ")");
      DataTable gastos = new DataTable();
      // Expenses are matched on the center stored on the expense header and summed per branch
      // allocation.
      gastos.load(db, "SELECT SUM(C_TOTALNEX)  FROM (SELECT c.monto AS C_TOTALNEX FROM Gasto b, GastoSucursal c WHERE b.id=c.idGasto AND b.IdCentroCosto=" + centroId + " " + condGasto + ")");
      long sumVentas = 0L;
      // SUM over no rows yields null, so each total stays at 0 in that case.
      if (ventas.getValue(0, 0) != null)
        sumVentas = ventas.getLong(0, 0); 
      tabla.setValue(fila, 3, Long.valueOf(sumVentas));
      long sumCompras = 0L;
      if (compras.getValue(0, 0) != null)
        sumCompras = compras.getLong(0, 0); 
      tabla.setValue(fila, 4, Long.valueOf(sumCompras));
      long sumHon = 0L;
      if (honorarios.getValue(0, 0) != null)
        sumHon = honorarios.getLong(0, 0); 
      tabla.setValue(fila, 5, Long.valueOf(sumHon));
      long sumGastos = 0L;
      if (gastos.getValue(0, 0) != null)
        sumGastos = gastos.getLong(0, 0); 
      tabla.setValue(fila, 6, Long.valueOf(sumGastos));
      // The margin is sales minus purchases, fees and expenses; for example, 8000 - 5000 - 500 -
      // 1000 = 1500.
      tabla.setValue(fila, 7, Long.valueOf(sumVentas - sumCompras - sumHon - sumGastos));
    } 
    // "M": margin percentage over costs, otherwise over sales
    if (tipoMargen.equals("M")) {
      tabla.setPercentOfSumColumn(8, 7, new int[] { 4, 5, 6 }, 2);
    } else {
      tabla.setPercentColumn(8, 7, 3, 2);
    } 
    // Cost totals are shown negated, while totalCostos below keeps them positive as the M-mode
    // divisor.
    long ventasNetas = tabla.getColumnTotal(3);
    tabla.addTotal("$ s/IVA Ventas", ventasNetas);
    tabla.addTotal("$ s/IVA Compras", -tabla.getColumnTotal(4));
    tabla.addTotal("$ Bol.Honorarios", -tabla.getColumnTotal(5));
    tabla.addTotal("$ Gastos", -tabla.getColumnTotal(6));
    long margen = tabla.getColumnTotal(7);
    tabla.addTotal("Margen", margen);
    long totalCostos = tabla.getColumnTotal(4) + tabla.getColumnTotal(5) + tabla.getColumnTotal(6);
    // The division uses scale 2 with HALF_UP rounding (mode 4). In M mode, a margin of 1500 over
    // costs of 6500 gives 150000 / 6500 = 23.08.
    BigDecimal margenPct = (new BigDecimal(margen)).multiply(new BigDecimal(100));
    // Zero sales gives n/a in both modes. In M mode, zero costs also gives n/a instead of dividing
    // by zero.
    if (ventasNetas != 0L) {
      if (tipoMargen.equals("M")) {
        if (totalCostos != 0L) {
          tabla.addTotalValue("Margen(%)", margenPct.divide(new BigDecimal(totalCostos), 2, 4));
        } else {
          tabla.addTotalValue("Margen(%)", (Object) "n/a");
        } 
      } else {
        tabla.addTotalValue("Margen(%)", margenPct.divide(new BigDecimal(ventasNetas), 2, 4));
      } 
    } else {
      tabla.addTotalValue("Margen(%)", (Object) "n/a");
    } 
    // Presentation settings come last, once every value has been written.
    tabla.markColumns(new int[] { 4, 5, 6 });
    tabla.setColumnTitles(new String[] { "C\u00f3digo", "Nombre", "Cliente relac.", "$ s/IVA Ventas", "$ s/IVA Compras", "$ Bol.Hon.", "$ Gastos", "Margen", "% Margen" });
    tabla.setNumericColumns(new int[] { 3, 4, 5, 6, 7, 8 });
    return tabla;
  }
}
