/*
 * Lists quotation requests from SolicitudCotizacion in three unioned branches. The first gives
 * requests with a responded answer, showing category and answering supplier. The second gives
 * requests not annulled and not closed, showing the category with no supplier. The third gives
 * annulled requests with a "NULA" placeholder and flag 1. The same filter fragment is appended to
 * every branch, and a per-row pass turns state codes into names while counting open ones.
 */
package facturacion.servidor;

import facturacion.ent.QuotationRequest;
import facturacion.ent.QuotationStatus;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

/**
 * LISTADO DE SOLICITUDES DE COTIZACIÓN.
 */
public class QuoteResponseReport {

    /**
     * Genera el listado de solicitudes de cotización de acuerdo a los
     * parámetros entregados.
     * @param proveedor
     *     - proveedor elegido en las respuestas a las solicitudes.
     * @param categoria
     *     - categoría a la que pertenecen las solicitudes.
     * @param estado
     *     - tipo de estado que deben tener las solicitudes.
     */
    public static DataTable buildQuoteResponseList(DbSession con, int orderBy,
                                                  int proveedor, DateRange period, int categoria,
                                                  int estado) throws Exception {
      DataTable dt = new DataTable("LISTADO DE SOLICITUDES DE COTIZACIÓN");
      String swhere1 = "";
      // Keeps requests that have a RespuestaSC row from that supplier in RESPONDIDA state, matched
      // through a subquery on the request number.
      if (proveedor != -1) {
        swhere1 += "AND a.Numero IN (SELECT NDoc FROM RespuestaSC WHERE IdProveedor="
           +  proveedor + " AND Estado=" + QuotationStatus.RESPONDIDA + ") ";
        dt.addParam("Proveedor elegido", ProveedorDao.queryNombre(con, proveedor));
      }
      if (period != null) {
        swhere1 += "AND a.FechaEmision>='" + DateFormatter.format(period.start) + "' ";
        swhere1 += "AND a.FechaEmision<='" + DateFormatter.format(period.end) + "' ";
        dt.addParam("Período Emisión", "" + period);
      }
      if (categoria != -1) {
        swhere1 += "AND a.IdCategoria=" + categoria + " ";
        dt.addParam("Categoría de Cotizaciones", QuoteCategoryStore.findCategoryName(con, categoria));
      }
      // -1 for categoria or estado skips the filter; when given, the state condition also narrows
      // the annulled branch.
      if (estado != -1) {
        swhere1 += "AND a.Estado=" + estado + " ";
        dt.addParam("Estado", QuotationRequest.nombreEstado(estado));
      }

      // Every branch yields the same six columns (date, number, category, supplier, state code and
      // annulled flag 0 or 1), as UNION ALL needs matching columns.
      String swhere = "SELECT a.FechaEmision, a.Numero AS A_NUMERO," +
                                 " d.Nombre AS D_NOMBRE, c.Nombre AS C_NOMBRE, a.Estado, 0" +
                                 " FROM SolicitudCotizacion a, RespuestaSC b," +
                                 " Proveedor c, CategoriaCot d" +
                                 " WHERE a.Numero=b.NDoc AND b.IdProveedor=c.Id" +
                                 " AND b.Estado=" + QuotationStatus.RESPONDIDA + " AND a.IdCategoria=d.Id " + swhere1 +
                                 " UNION ALL" +
                                 " SELECT a.FechaEmision, a.Numero AS A_NUMERO," +
                                 " d.Nombre AS D_NOMBRE, '' AS C_NOMBRE, a.Estado, 0" +
                                 " FROM SolicitudCotizacion a, CategoriaCot d" +
                                 " WHERE a.Anulada=0 AND a.Estado<>" + QuotationRequest.CERRADA +
                                 " AND a.IdCategoria=d.Id " + swhere1 +
                                 " UNION ALL" +
                                 " SELECT a.FechaEmision, a.Numero AS A_NUMERO," +
                                 " '' AS D_NOMBRE, '***  N U L A  ***' AS C_NOMBRE, a.Estado, 1" +
                                 " FROM SolicitudCotizacion a" +
                                 " WHERE a.Anulada=1 " + swhere1;
      // Only 0 and 1 add an ORDER BY; with 1, open rows sort on '' and annulled rows on the
      // placeholder.
      if (orderBy == 0)
        swhere += "ORDER BY A_NUMERO ";
      else if (orderBy == 1)
        swhere += "ORDER BY C_NOMBRE, A_NUMERO ";
      dt.query(con, swhere);
      int sol_ab = 0;
      for (int i = 0; i < dt.rowCount(); i++) {
        // No id column is set, so indexes follow the SELECT: 4 is the state code and 5 the flag;
        // the casts require both to come back as Integer.
        int anul = ((Integer) dt.getObject(i, 5)).intValue();
        int est = ((Integer) dt.getObject(i, 4)).intValue();
        // Annulled rows show "N/A"; every other row gets its state name, and ABIERTA rows are
        // counted.
        if (anul == 1)
          dt.setValue(i, 4, "N/A");
        else {
          dt.setValue(i, 4, QuotationRequest.nombreEstado(est));
          if (est == QuotationRequest.ABIERTA)
            sol_ab++;
        }
      }
      dt.addParam("Cantidad de Solicitudes", dt.rowCount());
      // The open count is taken over result rows, not distinct request numbers.
      dt.addParam("Cantidad de Solicitudes abiertas", sol_ab);
      // La columna 5 marca las filas anuladas; no se muestra.
      dt.hideColumn(5);
      dt.setHeaders(new String[]{"Fecha",
                                 "Número", "Categoría", "Proveedor elegido", "Estado"});
      return dt;
    }
}
