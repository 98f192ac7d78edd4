/*
 * Builds the fund-settlement report from RendicionFondos joined to Empleado. The query is narrowed
 * by optional period, employee and not-yet-balanced filters, each also recorded as a report
 * parameter, and is sorted by the chosen key. After the query, the Cuadrada flag becomes SÍ/NO,
 * and the row count and three amount totals are added as parameters.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

/**
 * LISTADO DE RENDICIONES DE FONDOS.
 */
public class FundSettlementReport {

    /**
     * Genera el listado de rendiciones de fondos.
     * @param orderBy
     *     - 0 = FECHA, CODIGO
     *     - 1 = FECHA, EMPLEADO
     *     - 2 = EMPLEADO, FECHA
     *     - 3 = MONTO DESC
     * @param period
     *     - fechas iniciales para filtro.
     * @param idEmpleado
     *     - empleado por el cual filtrar.
     * @param porRendir
     *     - si es true, entonces filtrar por sólo rendiciones no cuadradas.
     */
    public static DataTable buildFundSettlementList(DbSession db, int orderBy,
        DateRange period, int idEmpleado, boolean porRendir) throws Exception {
        DataTable dt = new DataTable("LISTADO DE RENDICIONES DE FONDOS");
        // Each added clause starts with "AND" and ends with a space, so clauses can be appended in
        // any combination after the join condition, with ORDER BY last.
        String swhere = "SELECT a.Id, b.Nombre, a.Fecha, a.Codigo," +
            " a.MontoFacturas, a.MontoOtrosDoc," +
            " a.Monto, a.Cuadrada FROM RendicionFondos a," +
            " Empleado b WHERE a.idEmpleado=b.id ";
        if (period != null) {
            swhere += "AND a.Fecha>='" + DateFormatter.format(period.start) + "' ";
            swhere += "AND a.Fecha<='" + DateFormatter.format(period.end) + "' ";
            dt.addParam("Período", "" + period);
        }
        if (idEmpleado != -1) {
            swhere += "AND b.id=" + idEmpleado + " ";
            dt.addParam("Empleado", EmpleadoDao.queryNombre(db, idEmpleado));
        }
        if (porRendir) {
            swhere += "AND a.cuadrada=0 ";
            dt.addParam("Filtro", "Sólo sin cuadrar");
        }
        // Any orderBy other than 0, 1 or 2 falls back to amount descending.
        if (orderBy == 0)
            swhere += "ORDER BY a.Fecha, a.Codigo ";
        else if (orderBy == 1)
            swhere += "ORDER BY a.Fecha, b.Nombre ";
        else if (orderBy == 2)
            swhere += "ORDER BY b.Nombre, a.Fecha ";
        else
            swhere += "ORDER BY a.Monto DESC ";
        dt.query(db, swhere);
        // Taking Id out as the id column shifts the rest down by one: 0 Nombre, 1 Fecha, 2 Codigo,
        // 3 MontoFacturas, 4 MontoOtrosDoc, 5 Monto, 6 Cuadrada; the indexes below rely on this.
        dt.setIdColumn(0, "Id");
        for (int i = 0; i < dt.rowCount(); i++) {
            // The cast requires the column to come back as an Integer; 1 shows as SÍ and any other
            // value as NO.
            if (((Integer) dt.getObject(i, 6)).intValue() == 1)
                dt.setValue(i, 6, "SÍ");
            else
                dt.setValue(i, 6, "NO");
        }
        dt.addParam("Cantidad de rendiciones", dt.rowCount());
        // Totals are read from columns 5, 3 and 4 as positioned after the id shift, which is the
        // header order Total, $ Facturas, $ Otros Doc.
        dt.addParam("Monto Total", dt.sumColumn(5));
        dt.addParam("SubTotal Facturas", dt.sumColumn(3));
        dt.addParam("SubTotal Otros Doc.", dt.sumColumn(4));
        dt.setHeaders(new String[] { "Empleado", "Fecha", "Folio",
                "$ Facturas", "$ Otros Doc", "Total", "Cuadrada?" });
        dt.setNumericColumns(new int[] { 3, 4, 5 });
        return dt;
    }

}
