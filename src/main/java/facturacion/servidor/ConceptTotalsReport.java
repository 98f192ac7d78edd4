/*
 * Builds a report table with one row per accounting concept, showing its net sales, purchases, fee
 * receipts, expenses, margin and margin percentage. The concept list is loaded first, using a SQL
 * filter built from the period, the name words and the inactive flag. Then, for each row, four
 * aggregate queries fill the amount columns, limited by period and branch. The column totals
 * become summary lines, and an overall margin percentage is worked out either over costs or over
 * sales, depending on the stored margin type.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class ConceptTotalsReport {
  /**
   * An orden of 0 sorts by name, and any other value sorts by id and then name. A sucursalId of -1
   * or a null rango skips that filter. The branch limits only the amounts; it never changes which
   * concepts are listed.
   */
  public static DataTable buildConceptTotals(DbSession db, int orden, int sucursalId, DateRange rango, String filtro, boolean incluirInactivos) throws Exception {
    // This is read first because both the per-row percentage and the total percentage branch on
    // it. It must be non-null, since equals is called on it.
    String tipoMargen = CodigoSecuencia.loadTipoMargenInf(db);
    String filtroNombre = Util.normalizeText(filtro);
    // A filter that normalizes to empty counts as no filter, so no LIKE clauses and no info line
    // are added.
    if (filtroNombre != null && filtroNombre.length() == 0)
      filtroNombre = null;
    DataTable tabla = new DataTable("TOTALES POR CONCEPTO CONTABLE");
    // Every clause added here starts with AND, which is why the base query ends in WHERE c.id>=0,
    // a condition that is always true for these ids.
    String condicion = "";
    if (sucursalId != -1)
      tabla.addInfo("Sucursal", SucursalDao.loadNombreSucursal(db, sucursalId));
    // Both date bounds are inclusive, which matches the amount filters below. Documents are dated
    // by FechaEmision and expenses by Fecha.
    if (rango != null) {
      // only concepts with movements in the period
      condicion = String.valueOf(condicion) + "AND (c.Id IN (SELECT b.idConceptoCont FROM FacturaV b WHERE b.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT b.idConceptoCont FROM BoletaV b WHERE " + "b.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT b.idConceptoCont FROM NotaDV b WHERE " + "b.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT b.idConceptoCont FROM NotaCV b WHERE " + "b.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT b.idConceptoCont FROM FacturaC b WHERE " + "b.fechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT b.idConceptoCont FROM NotaCC b WHERE " + "b.fechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT b.idConceptoCont FROM NotaDC b WHERE " + "b.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT b.idConceptoCont FROM BoletaHC b WHERE " + "b.fechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "') " + "OR c.Id IN (SELECT b.idConceptoCont FROM Gasto b WHERE " + "b.Fecha>='" + DateFormatter.toSqlDate(rango.start) + "' AND " + "b.Fecha<='" + DateFormatter.toSqlDate(rango.end) + "')) ";
      tabla.addInfo("Período", String.valueOf(rango));
    } 
    if (filtroNombre != null) {
      // Each word adds its own LIKE clause joined by AND, so a name must contain all the words, in
      // any order. Single quotes are doubled so the literal stays intact. Two spaces in a row give
      // an empty word, and LIKE '%%' matches every name.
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
    // The query returns the id plus placeholder columns; indices 3 to 8 are overwritten below with
    // sales, purchases, fees, expenses, margin and percentage.
    String sqlBase = "SELECT c.Id, '', c.Nombre AS C_NOMBRE, '', 0, 0, 0, 0, 0, 0 FROM ConceptoCont c WHERE c.id>=0 " + condicion;
    String sqlFinal;
    if (orden == 0) {
      sqlFinal = String.valueOf(sqlBase) + "ORDER BY C_NOMBRE";
    } else {
      sqlFinal = String.valueOf(sqlBase) + "ORDER BY c.Id, C_NOMBRE";
    } 
    tabla.load(db, sqlFinal);
    // Naming column 0 lets the loop read each id through getInt(fila, "id").
    tabla.setColumnName(0, "id");
    // These conditions refer to the document alias b, so the same text can be appended to every
    // sub-select of the sales, purchase and fee sums.
    String condFechaSucursal = "";
    if (rango != null) {
      condFechaSucursal = String.valueOf(condFechaSucursal) + "AND b.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' ";
      condFechaSucursal = String.valueOf(condFechaSucursal) + "AND b.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
    } 
    if (sucursalId != -1)
      condFechaSucursal = String.valueOf(condFechaSucursal) + "AND b.idSucursal=" + sucursalId + " "; 
    String condProveedor = condFechaSucursal;
    String condGasto = "";
    // Expenses are dated by Fecha, and their branch is on the GastoSucursal row (alias c), so they
    // need their own filter.
    if (rango != null) {
      condGasto = String.valueOf(condGasto) + "AND b.Fecha>='" + DateFormatter.toSqlDate(rango.start) + "' ";
      condGasto = String.valueOf(condGasto) + "AND b.Fecha<='" + DateFormatter.toSqlDate(rango.end) + "' ";
    } 
    if (sucursalId != -1)
      condGasto = String.valueOf(condGasto) + "AND c.idSucursal=" + sucursalId + " "; 
    // Four queries run for each concept, so the time taken grows with the number of concepts
    // listed.
    for (int fila = 0; fila < tabla.getRowCount(); fila++) {
      int conceptoId = tabla.getInt(fila, "id");
      DataTable ventas = new DataTable();
      // Debit notes add to sales and credit notes subtract from them, so returns net out. Each
      // amount is neto plus exento.
      ventas.load(db, "SELECT SUM(B_TOTALNEX)  FROM (SELECT b.neto+b.exento AS B_TOTALNEX FROM FacturaV b WHERE b.idConceptoCont=" + conceptoId + " " + condFechaSucursal + "UNION ALL " + "SELECT b.neto+b.exento AS B_TOTALNEX " + "FROM BoletaV b WHERE b.idConceptoCont=" + conceptoId + " " + condFechaSucursal + "UNION ALL " + "SELECT b.neto+b.exento AS B_TOTALNEX " + "FROM NotaDV b WHERE b.idConceptoCont=" + conceptoId + " " + condFechaSucursal + "UNION ALL " + "SELECT -(b.neto+b.exento) AS B_TOTALNEX " + "FROM NotaCV b WHERE b.idConceptoCont=" + conceptoId + " " + condFechaSucursal + ")");
      DataTable compras = new DataTable();
      compras.load(db, "SELECT SUM(B_TOTALNEX)  FROM (SELECT b.neto+b.exento AS B_TOTALNEX FROM FacturaC b WHERE b.idConceptoCont=" + conceptoId + " " + condProveedor + "UNION ALL " + "SELECT b.neto+b.exento AS B_TOTALNEX " + "FROM NotaDC b WHERE b.idConceptoCont=" + conceptoId + " " + condProveedor + "UNION ALL " + "SELECT -(b.neto+b.exento) AS B_TOTALNEX " + "FROM NotaCC b WHERE b.idConceptoCont=" + conceptoId + " " + condProveedor + ")");
      DataTable honorarios = new DataTable();
      honorarios.load(db, "SELECT SUM(B_TOTALNEX)  FROM (SELECT b.monto AS B_TOTALNEX FROM BoletaHC b WHERE b.IdConceptoCont=" + conceptoId + " " + condProveedor + ")");
      DataTable gastos = new DataTable();
      // The amount summed comes from each GastoSucursal row joined to the expense, so an expense
      // split over branches adds up its allocated amounts.
      gastos.load(db, "SELECT SUM(C_TOTALNEX)  FROM (SELECT c.monto AS C_TOTALNEX FROM Gasto b, GastoSucursal c WHERE b.id=c.idGasto AND b.IdConceptoCont=" + conceptoId + " " + condGasto + ")");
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
      // The margin is sales minus all three cost types; for example, 10000 - 6000 - 1000 - 1500 =
      // 1500.
      tabla.setValue(fila, 7, Long.valueOf(sumVentas - sumCompras - sumHon - sumGastos));
    } 
    // "M": margin percentage over costs, otherwise over sales
    if (tipoMargen.equals("M")) {
      tabla.setPercentOfSumColumn(8, 7, new int[] { 4, 5, 6 }, 2);
    } else {
      tabla.setPercentColumn(8, 7, 3, 2);
    } 
    // Costs go into the summary as negative totals. totalCostos below keeps them positive, because
    // it is the divisor in M mode.
    long ventasNetas = tabla.getColumnTotal(3);
    tabla.addTotal("$ s/IVA Ventas", ventasNetas);
    tabla.addTotal("$ s/IVA Compras", -tabla.getColumnTotal(4));
    tabla.addTotal("$ Bol.Honorarios", -tabla.getColumnTotal(5));
    tabla.addTotal("$ Gastos", -tabla.getColumnTotal(6));
    long margen = tabla.getColumnTotal(7);
    tabla.addTotal("Margen", margen);
    long totalCostos = tabla.getColumnTotal(4) + tabla.getColumnTotal(5) + tabla.getColumnTotal(6);
    // The division uses scale 2 and rounding mode 4 (HALF_UP). For example, a margin of 1500 over
    // sales of 10000 gives 150000 / 10000 = 15.00.
    BigDecimal margenPct = (new BigDecimal(margen)).multiply(new BigDecimal(100));
    // Zero total sales always gives n/a, even in M mode. In M mode, zero total costs also gives
    // n/a, which avoids dividing by zero.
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
    // Marking, titles, numeric formats and hidden columns are applied last, after every value is
    // in place.
    tabla.markColumns(new int[] { 4, 5, 6 });
    tabla.setColumnTitles(new String[] { "C\u00f3digo", "Concepto Contable", "Cliente relac.", "$ s/IVA Ventas", "$ s/IVA Compras", "$ Bol.Hon.", "$ Gastos", "Margen", "% Margen" });
    tabla.setNumericColumns(new int[] { 3, 4, 5, 6, 7, 8 });
    tabla.setColumnHidden(2, true);
    tabla.setColumnHidden(0, true);
    return tabla;
  }
}
