/*
 * Lists quotation requests from SolicitudCot with supplier names. A second select, joined with
 * UNION ALL, repeats annulled requests with a "NULA" placeholder and flag 1 in the last column.
 * Supplier and period filters are built once and appended to both branches, so they use only alias
 * a. After the query, empty purchase-order numbers are blanked and the flag column is hidden.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

/**
 * LISTADO DE SOLICITUDES DE COTIZACIÓN.
 */
public class QuoteRequestReport {

    /**
     * Genera el listado de solicitudes de cotización de acuerdo a los
     * parámetros entregados.
     * @param proveedor
     *     - proveedor al que se le hicieron las solicitudes.
     */
    public static DataTable buildQuoteRequestList(DbSession con, int orderBy,
        int proveedor, DateRange period) throws Exception {
        DataTable dt = new DataTable("LISTADO DE SOLICITUDES DE COTIZACIÓN");
        String swhere1 = "";
        // -1 means no supplier filter; the name lookup runs only when a supplier is given.
        if (proveedor != -1) {
            swhere1 += "AND a.IdProveedor=" + proveedor + " ";
            dt.addParam("Proveedor", ProveedorDao.queryNombre(con, proveedor));
        }
        if (period != null) {
            swhere1 += "AND a.FechaEmision>='" + DateFormatter.format(period.start) + "' ";
            swhere1 += "AND a.FechaEmision<='" + DateFormatter.format(period.end) + "' ";
            dt.addParam("Período Emisión", "" + period);
        }
        String swhere = "SELECT a.FechaEmision, a.Numero AS A_NUMERO," +
                " b.Nombre AS B_NOMBRE, a.nOrdenCompra, 0" +
            " FROM SolicitudCot a, Proveedor b" +
            " WHERE a.IdProveedor=b.Id " + swhere1 +
            "UNION ALL SELECT a.FechaEmision, a.Numero AS A_NUMERO," +
                " '***  N U L A  ***' AS B_NOMBRE," +
                " a.nOrdenCompra, 1" +
            " FROM SolicitudCot a" +
            " WHERE a.Anulada=1 " + swhere1;
        // orderBy 0 sorts by number and 1 by supplier name then number; any other value adds no
        // ORDER BY.
        if (orderBy == 0)
            swhere += "ORDER BY A_NUMERO ";
        else if (orderBy == 1)
            swhere += "ORDER BY B_NOMBRE, A_NUMERO ";
        dt.query(con, swhere);
        for (int i = 0; i< dt.rowCount(); i++) {
            int anul = ((Integer) dt.getObject(i, 4)).intValue();
            // No id column is set here, so indexes follow the SELECT: 3 is nOrdenCompra and 4 the
            // flag. A null or 0 order number shows as empty, so 0 becomes "".
            if (dt.getObject(i, 3) == null)
                dt.setValue(i, 3, "");
            else if  (((Integer) dt.getObject(i, 3)).intValue() == 0)
                dt.setValue(i, 3, "");
        }
        dt.addParam("Cantidad de Solicitudes", dt.rowCount());
        // La columna 4 marca las filas anuladas; no se muestra.
        dt.hideColumn(4);
        dt.setHeaders(new String[] { "Fecha",
                "Número", "Proveedor", "O.C."});
        return dt;
    }

}
