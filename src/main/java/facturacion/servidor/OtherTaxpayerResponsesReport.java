/*
 * Builds a report of the replies other taxpayers sent back about this company's sales documents,
 * using one SQL query that merges three sources of reply records. The filter arguments become
 * shared WHERE fragments plus header info lines, and separate fragments are then branched for each
 * source so that the rejection filters can differ. After loading, the rows are reshaped in place:
 * hidden and id columns are split off, the document type and status code are replaced with display
 * text, contact columns are folded into one hidden flag, and per-source counts are added to the
 * header.
 */
package facturacion.servidor;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class OtherTaxpayerResponsesReport {
    /**
     * An argument of -1 or null switches that filter off. A sortOption other than 0, 1 or 2 leaves
     * the query with no ORDER BY.
     */
    public static DataTable buildOtherTaxpayerResponsesReport(DbSession db, int sortOption, DateRange dateRange, int branchId, int clientId,
            int providerId, long docNumber, DocumentRef docRef, boolean onlyRejected, boolean excludeRepeatedDteRejections)
                    throws Exception {
        DataTable informe = new DataTable("RESPUESTAS DE OTROS CONTRIBUYENTES A ENVÍOS");
        String sql = "";

        if (branchId != -1) {
            sql += "AND a.idSucursal=" + branchId + " ";
            informe.addInfo("Sucursal", SucursalDao.loadNombreSucursal(db, branchId));
        }
        // Load dates are compared as integer dates from toIntDate, so the date range has both
        // bounds inclusive.
        if (dateRange != null) {
            sql += "AND a.fechaCarga>=" + dateRange.start.toIntDate() + " "
                    + "AND a.fechaCarga<=" + dateRange.end.toIntDate() + " ";
            informe.addInfo("Período Carga", "" + dateRange);
        }

        String sqlWhereCliente = sql;
        String sqlWhereProveedor = sql;
        if (clientId != -1) {
            sqlWhereCliente = sqlWhereCliente + "AND c.idCliente=" + clientId + " ";
            informe.addInfo("Cliente", ClienteServicio.consultarNombre(db, clientId));
        }
        if (providerId != -1) {
            sqlWhereProveedor = sqlWhereProveedor + "AND c.IdProveedor=" + providerId + " ";
            informe.addInfo("Proveedor", ProveedorDao.queryNombre(db, providerId));
        }

        if (docNumber != -1) {
            sqlWhereCliente = sqlWhereCliente + "AND c.nDoc=" + docNumber + " ";
            sqlWhereProveedor = sqlWhereProveedor + "AND c.nDoc=" + docNumber + " ";
            informe.addInfo("N°documento:", Util.formatNumber(docNumber));
        }
        // This filter narrows only the client-side fragment, which is the one that all three
        // branches below are built on.
        if (docRef != null) {
            sqlWhereCliente = sqlWhereCliente + "AND c.nDoc=" + docRef.numero + " AND c.tipoDoc=" + docRef.tipo
                    + " ";
            informe.addInfo("a envío de documento:", DocumentType.getLongName(docRef.tipo) + " N°" + docRef.numero);
        }

        String sqlWhereComerciales = sqlWhereCliente;
        String sqlWhereXml = sqlWhereCliente;
        // Each source marks a rejection with different codes, so each gets its own condition: XML
        // drops code 0, while COM drops both 0 and 1, which the loop later shows as "ok" and
        // "ok(*)".
        if (onlyRejected) {
            informe.addInfo("filtro", "sólo rechazos");
            sqlWhereXml = sqlWhereXml + "AND b.codEstado<>0 ";
            sqlWhereComerciales = sqlWhereComerciales + "AND b.codEstado<>0 AND b.codEstado<>1 ";
        }

        if (excludeRepeatedDteRejections) {
            informe.addInfo("filtro", "no se muestran rechazos por \"dte repetido\"");
            // Code 4 is excluded only from XML rows, because only that branch uses sqlWhereXml.
            sqlWhereXml = sqlWhereXml + "AND b.codEstado<>4 ";
        }

        String sqlRespuestas19983 = "SELECT 1 AS A_TIPOACUSE, a.id AS A_ID, a.fechaCarga AS A_FECHACARGA, "
                + "c.fechaEmision AS C_FECHAEMISION, c.tipoDoc AS C_TIPODOC, c.nDoc AS C_NDOC, "
                + "c.monto, 'cl', d.nombre, '19983', 1, '', a.nombreContacto, a.fonoContacto, a.emailContacto "
                + "FROM Respuesta19983Rec a, DetalleResp19983Rec b, DTV c, Cliente d "
                + "WHERE a.id=b.idRespuesta AND b.nDoc=c.nDoc AND b.tipoDoc=c.tipoDoc AND c.idCliente=d.id "
                + sqlWhereCliente;
        // The 19983 branch has no status column and is hard-coded to 1, so it can never hold a
        // rejection. With onlyRejected it is dropped, along with its trailing UNION ALL.
        if (onlyRejected) {
            sqlRespuestas19983 = "";
        } else {
            sqlRespuestas19983 = sqlRespuestas19983 + "UNION ALL ";
        }

        String consultaPrincipal = sqlRespuestas19983
                + "SELECT 0 AS A_TIPOACUSE, a.id AS A_ID, a.fechaCarga AS A_FECHACARGA, "
                + "c.fechaEmision AS C_FECHAEMISION, c.tipoDoc AS C_TIPODOC, c.nDoc AS C_NDOC, "
                + "c.monto, 'cl', d.nombre, 'XML', b.codEstado, b.glosaEstado, a.nombreContacto, a.fonoContacto, a.emailContacto "
                + "FROM RespuestaEnviosRec a, SubDetalleRespEnviosRec b, DTV c, Cliente d "
                + "WHERE a.id=b.idRespuesta AND b.nDoc=c.nDoc AND b.tipoDoc=c.tipoDoc AND c.idCliente=d.id "
                + sqlWhereXml
                + "UNION ALL "
                + "SELECT 2 AS A_TIPOACUSE, a.id AS A_ID, a.fechaCarga AS A_FECHACARGA, "
                + "c.fechaEmision AS C_FECHAEMISION, c.tipoDoc AS C_TIPODOC, c.nDoc AS C_NDOC, "
                + "c.monto, 'cl', d.nombre, 'COM', b.codEstado, b.glosaEstado, a.nombreContacto, a.fonoContacto, a.emailContacto "
                + "FROM AcepDTERec a, DetalleAcepDTERec b, DTV c, Cliente d "
                + "WHERE a.id=b.idAcep AND b.nDoc=c.nDoc AND b.tipoDoc=c.tipoDoc AND c.idCliente=d.id "
                + sqlWhereComerciales;

        if (sortOption == 0) {
            consultaPrincipal = consultaPrincipal + "ORDER BY A_FECHACARGA, A_TIPOACUSE, A_ID ";
        } else if (sortOption == 1) {
            consultaPrincipal = consultaPrincipal + "ORDER BY A_TIPOACUSE, A_ID ";
        } else if (sortOption == 2) {
            consultaPrincipal = consultaPrincipal + "ORDER BY C_FECHAEMISION, C_TIPODOC, C_NDOC ";
        }

        // Every branch selects the same 15 columns, so the first one (0, 1, 2) can tag each row
        // with its source, and the ORDER BY aliases work across the union.
        informe.loadQuery(db, consultaPrincipal);
        informe.copyToHidden(4, "tipoDoc");
        informe.extractIdColumn(1, "id");
        informe.removeColumn(0);
        // Once the id and source columns are gone, the columns shift: 2 holds the type, 7 the
        // source label, 8 the status code, 9 the gloss and 10 to 12 the contact name, phone and
        // e-mail.
        int k = 10;
        informe.addHiddenColumn("hayInfoContacto", false);
        for (int i = 0; i < informe.getRowCount(); i++) {
            informe.setValue(i, 2, (Object) DocumentType.getShortName(informe.getHiddenValue(i, "tipoDoc")));
            if (informe.hasValue(i, k) || informe.hasValue(i, k + 1) || informe.hasValue(i, k + 2)) {
                informe.getHiddenColumn("hayInfoContacto").set(i, true);
            }
            // The numeric code is read before the cell is overwritten. For example, an XML row
            // with code 3 becomes "rech", but a negative XML code matches no branch and keeps its
            // number.
            int codEstado = informe.getInt(i, 8);
            String tipoAcuse = "" + informe.getValue(i, 7);
            if (tipoAcuse.equals("XML")) {
                if (codEstado == 0) {
                    informe.setValue(i, 8, (Object) "ok");
                } else if (codEstado > 0) {
                    informe.setValue(i, 8, (Object) "rech");
                }

            } else if (tipoAcuse.equals("COM")) {
                if (codEstado == 0) {
                    informe.setValue(i, 8, (Object) "ok");
                } else if (codEstado == 1) {
                    informe.setValue(i, 8, (Object) "ok(*)");
                } else {
                    informe.setValue(i, 8, (Object) "rech");
                }
            } else {
                informe.setValue(i, 8, (Object) "ok");
            }
        }

        // Columns are removed from the highest index down, so each removal leaves the lower
        // indices unchanged.
        informe.removeColumn(12);
        informe.removeColumn(11);
        informe.removeColumn(10);
        informe.addInfo("Cant. Acuses XML", informe.countValues(7, "XML"));
        informe.addInfo("Cant. Acuses 19983", informe.countValues(7, "19983"));
        informe.addInfo("Cant. Acuses comerc.", informe.countValues(7, "COM"));

        // Column 5 is the constant 'cl' literal from the query, dropped only after the counts are
        // taken from column 7.
        informe.removeColumn(5);
        informe.setColumnTitles(new String[] { "Fecha Carga", "Fecha Doc", "Tipo Doc", "N°Doc", "Monto", "Cliente", "Tipo Acuse",
                "Resp", "Glosa Respuesta" });
        informe.setTotalColumns(new int[] { 3, 4 });
        return informe;
    }
}
