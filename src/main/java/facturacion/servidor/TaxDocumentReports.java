/*
 * Returns the most recent tax documents tied to one client, supplier, seller or principal. Each
 * method unions the relevant document tables filtered by that id, sorts them newest first, and
 * loads them into a DataTable whose subtitle is the party's name. It then keeps a named copy of
 * the integer type column, trims the table to maxdocs rows, and overwrites column 0 with
 * DocumentType.shortName of that type. The copy matters because column 0 becomes text, and the
 * type is read back by name from the copy.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DbSession;

public class TaxDocumentReports {

    /**
     * Sales-side tables, including guides; ties on date are broken by type and then number, both
     * descending.
     */
    public static DataTable clientIssuedDocs(DbSession sesion, int idCliente, int maxdocs) throws Exception {
        String sql = "";
        sql += "SELECT a.Tipo AS A_Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO FROM FacturaV a WHERE a.IdCliente=" + idCliente + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO FROM BoletaV a WHERE a.IdCliente=" + idCliente + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO FROM GuiaV a WHERE a.IdCliente=" + idCliente + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO FROM NotaCV a WHERE a.IdCliente=" + idCliente + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO FROM NotaDV a WHERE a.IdCliente=" + idCliente + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO FROM FacturaCV a WHERE a.IdCliente=" + idCliente + " ";
        sql += "ORDER BY A_FECHAEMISION DESC, A_TIPO DESC, A_NUMERO DESC ";

        DataTable dt = new DataTable("Últimos Documentos Tributarios emitidos al Cliente");
        dt.setSubtitle(ClienteServicio.consultarNombre(sesion, idCliente));
        dt.loadQuery(sesion, sql);
        // Column 0 is overwritten with text below, so its integer type is kept under the name
        // "Tipo" and read back with getValueByName.
        dt.copyColumnAs(0, "Tipo");

        // Deja solo los primeros maxdocs documentos
        for (int r = dt.rowCount() - 1; r >= maxdocs; r--) {
            // Deleting from the end keeps lower indices valid; with 8 rows and maxdocs 5, rows 7,
            // 6 and 5 go, and a maxdocs of 0 or less empties the table.
            dt.removeRow(r);
        }

        for (int r = 0; r < dt.rowCount(); r++) {
            // The cast assumes the stored type is an Integer.
            int tipo = (Integer) dt.getValueByName(r, "Tipo");
            dt.setValue(r, 0, (Object) DocumentType.shortName(tipo));
        }
        dt.setHeaders(new String[]{"Doc.", "Fecha", "Número"});
        return dt;
    }

    /**
     * Purchase-side tables; FacturaC contributes numeroReal, while the others turn numero into
     * text with ||, so the fourth column has one text type across the UNION.
     */
    public static DataTable supplierReceivedDocs(DbSession sesion, int idProveedor, int maxdocs) throws Exception {
        String sql = "";
        sql += "SELECT a.Tipo AS A_Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, a.numeroReal FROM FacturaC a WHERE a.idProveedor=" + idProveedor + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, ''||a.numero FROM GuiaC a WHERE a.idProveedor=" + idProveedor + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, ''||a.numero FROM NotaCC a WHERE a.idProveedor=" + idProveedor + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, ''||a.numero FROM NotaDC a WHERE a.idProveedor=" + idProveedor + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, ''||a.numero FROM BoletaHC a WHERE a.idProveedor=" + idProveedor + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, ''||a.numero FROM FacturaCC a WHERE a.idProveedor=" + idProveedor + " ";
        sql += "ORDER BY A_FECHAEMISION DESC, A_TIPO DESC ";

        DataTable dt = new DataTable("Últimos Documentos Tributarios recibidos del Proveedor");
        dt.setSubtitle(ProveedorDao.queryNombre(sesion, idProveedor));
        dt.loadQuery(sesion, sql);
        // The integer Numero at column 2 is moved out under the name "numero", which leaves the
        // text number from the fourth column in the visible position labelled "Número".
        dt.moveColumnAs(2, "numero");
        dt.copyColumnAs(0, "tipo");

        // Deja solo los primeros maxdocs documentos
        for (int r = dt.rowCount() - 1; r >= maxdocs; r--) {
            dt.removeRow(r);
        }

        for (int r = 0; r < dt.rowCount(); r++) {
            int tipo = (Integer) dt.getValueByName(r, "Tipo");
            dt.setValue(r, 0, (Object) DocumentType.shortName(tipo));
        }
        dt.setHeaders(new String[]{"Doc.", "Fecha", "Número"});
        // Column 2 is the document number, shown as numeric.
        dt.setNumericColumns(new int[]{2});
        return dt;
    }

    /**
     * The same documents as the client lookup, but filtered by seller; IdCliente is selected as
     * the second column, and ties on date are broken only by type.
     */
    public static DataTable sellerAssignedDocs(DbSession sesion, int idVendedor, int maxdocs) throws Exception {
        String sql = "";
        sql += "SELECT a.Tipo AS A_Tipo, a.IdCliente, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO FROM FacturaV a WHERE a.IdVendedor=" + idVendedor + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.IdCliente, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO FROM BoletaV a WHERE a.IdVendedor=" + idVendedor + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.IdCliente, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO FROM GuiaV a WHERE a.IdVendedor=" + idVendedor + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.IdCliente, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO FROM NotaCV a WHERE a.IdVendedor=" + idVendedor + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.IdCliente, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO FROM NotaDV a WHERE a.IdVendedor=" + idVendedor + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.IdCliente, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO FROM FacturaCV a WHERE a.IdVendedor=" + idVendedor + " ";
        sql += "ORDER BY A_FECHAEMISION DESC, A_TIPO DESC ";

        DataTable dt = new DataTable("Últimos Documentos Tributarios asignados al Vendedor");
        dt.setSubtitle(EmpleadoDao.queryNombre(sesion, idVendedor));
        dt.loadQuery(sesion, sql);
        dt.copyColumnAs(0, "Tipo");
        // After the copy, IdCliente sits at column 1 and is moved out by name, so the visible
        // columns line up with the three headers.
        dt.moveColumnAs(1, "IdCliente");

        // Deja solo los primeros maxdocs documentos
        for (int r = dt.rowCount() - 1; r >= maxdocs; r--) {
            dt.removeRow(r);
        }

        for (int r = 0; r < dt.rowCount(); r++) {
            int tipo = (Integer) dt.getValueByName(r, "Tipo");
            dt.setValue(r, 0, (Object) DocumentType.shortName(tipo));
        }
        dt.setHeaders(new String[]{"Doc.", "Fecha", "Número"});
        return dt;
    }

    /**
     * Unlike the other lookups, maxdocs comes before the id here; only LiqFacturaV and GuiaV rows
     * for the principal are included.
     */
    public static DataTable principalIssuedDocs(DbSession sesion, int maxdocs, int mandanteId) throws Exception {
        String sql = "";
        sql += "SELECT a.Tipo AS A_Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO FROM LiqFacturaV a WHERE a.IdMandante=" + mandanteId + " ";
        sql += "UNION ALL ";
        sql += "SELECT a.Tipo AS A_Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO FROM GuiaV a WHERE a.IdMandante=" + mandanteId + " ";
        sql += "ORDER BY A_FECHAEMISION DESC, A_TIPO DESC ";

        DataTable dt = new DataTable("Últimos Documentos Tributarios emitidos al Mandante");
        dt.setSubtitle(MandanteDao.queryNombreById(sesion, mandanteId));
        dt.loadQuery(sesion, sql);
        dt.copyColumnAs(0, "Tipo");

        // Deja solo los primeros maxdocs documentos
        for (int r = dt.rowCount() - 1; r >= maxdocs; r--) {
            dt.removeRow(r);
        }

        for (int r = 0; r < dt.rowCount(); r++) {
            int tipo = (Integer) dt.getValueByName(r, "Tipo");
            dt.setValue(r, 0, (Object) DocumentType.shortName(tipo));
        }
        dt.setHeaders(new String[]{"Doc.", "Fecha", "Número"});
        return dt;
    }

}
