/*
 * Builds the sales-note listing. Its filters are split into two groups. Those on the note itself
 * go into both halves of a UNION ALL, while those on the customer record reach only the live half,
 * which is joined to customer and vendor. Each active filter is also echoed as a header info line.
 * After loading, live rows have their currency, billing state and approval codes turned into text,
 * and their related documents, plus nested sub-documents, are collected into one cell. Annulled
 * rows are detected by their empty vendor name and blanked. Totals are registered before the
 * helper columns are dropped, and the final eleven columns are titled.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.ApprovalState;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.SalesNote;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

/**
 * Reporte de notas de venta filtradas.
 */
public class SalesNoteReport {

    /**
     * Genera el reporte de notas de venta.
     *
     * @param conn            conexión DB
     * @param ordenarPor      0:num, 1:vend, 2:cliente
     * @param idVendedor      -1 todos
     * @param idCliente       -1 todos
     * @param rango           intervalo de fechas de emisión, o null
     * @param idTipoCliente   -1 todos
     * @param idSectorDesp    -1 todos
     * @param idRutaDesp      -1 todos
     * @param estadoFact      -1 todos
     * @param estadoAprob     -1 todos
     * @param idEstadoEsp     -1 todos
     * @param rangoEntrega    intervalo de fechas de entrega, o null
     * @param incluirTiendaComoVendedor si false, excluye al vendedor 1 (oficina)
     * @return DataTable con el reporte completo
     */
    public static DataTable build(
            DbSession conn,
            int ordenarPor,
            int idVendedor,
            int idCliente,
            DateRange rango,
            int idTipoCliente,
            int idSectorDesp,
            int idRutaDesp,
            int estadoFact,
            int estadoAprob,
            int idEstadoEsp,
            DateRange rangoEntrega,
            boolean incluirTiendaComoVendedor) throws Exception {

        DataTable dt = new DataTable("LISTADO DE NOTAS DE VENTA EMITIDAS");
        // Each fragment begins with AND and ends with a space so fragments can be concatenated in
        // any combination.
        String wh = "";

        if (idVendedor != -1) {
            wh += "AND a.IdVendedor=" + idVendedor + " ";
            dt.addInfo("Vendedor", EmpleadoDao.queryNombre(conn, idVendedor));
        }
        if (idCliente != -1) {
            wh += "AND a.IdCliente=" + idCliente + " ";
            dt.addInfo("Cliente", ClienteServicio.consultarNombre(conn, idCliente));
        }
        if (rango != null) {
            wh += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(rango.start) + "' ";
            wh += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(rango.end) + "' ";
            dt.addInfo("Período", "" + rango);
        }
        // A note matches when its own delivery date is in the range or when any of its detail
        // lines has a delivery date in it; the subquery links detail lines to notes by note
        // number.
        if (rangoEntrega != null) {
            wh += "AND ((a.fechaEntrega>='" + DateFormatter.toSqlDate(rangoEntrega.start) + "' ";
            wh += "AND a.fechaEntrega<='" + DateFormatter.toSqlDate(rangoEntrega.end) + "') OR ";
            wh += "a.numero IN (SELECT nDoc FROM DetalleNV WHERE ";
            wh += "fechaEntrega>='" + DateFormatter.toSqlDate(rangoEntrega.start) + "' ";
            wh += "AND fechaEntrega<='" + DateFormatter.toSqlDate(rangoEntrega.end) + "')) ";
            dt.addInfo("Período Entrega", "" + rangoEntrega);
        }
        if (estadoFact != -1) {
            wh += "AND a.Estado=" + estadoFact + " ";
            dt.addInfo("Estado Facturación", SalesNote.billingStateName(estadoFact));
        }
        if (estadoAprob != -1) {
            wh += "AND a.estadoAprob=" + estadoAprob + " ";
            // Only the three known approval values add an info line, and pending additionally
            // requires the note not to be annulled. Any other value still filters, but silently.
            if (estadoAprob == ApprovalState.APPROVED) {
                dt.addInfo("Filtro", "sólo aprobadas");
            } else if (estadoAprob == ApprovalState.REJECTED) {
                dt.addInfo("Filtro", "sólo rechazadas");
            } else if (estadoAprob == ApprovalState.PENDING) {
                wh += "AND a.anulada=0 ";
                dt.addInfo("Filtro", "sólo por aprobar");
            }
        }
        if (idEstadoEsp != -1) {
            wh += "AND a.idEstadoEsp=" + idEstadoEsp + " ";
            dt.addInfo("Estado", SaleNoteStatusService.queryStatusName(conn, idEstadoEsp));
        }
        // Vendor id 1 is excluded. Because this runs before wh2 is copied, annulled notes are
        // filtered the same way.
        if (!incluirTiendaComoVendedor) {
            wh += "AND a.IdVendedor<>1 ";
            dt.addInfo("Filtro", "Sin incluir oficina como vendedor");
        }

        // Segunda parte para notas anuladas (sin filtros de sector/ruta/tipo cliente)
        String wh2 = wh;
        // wh2 was copied before these filters because they use alias b (customer), which the
        // annulled half does not join. Annulled notes are therefore listed regardless of sector,
        // route or customer type.
        if (idSectorDesp != -1) {
            wh += "AND b.idComuna IN (SELECT id FROM Comuna WHERE idSectorDespacho=" + idSectorDesp + ") ";
            dt.addInfo("Sector Despacho", SectorDespachoService.querySectorNombre(conn, idSectorDesp));
        }
        if (idRutaDesp != -1) {
            wh += "AND b.idRuta=" + idRutaDesp + " ";
            dt.addInfo("Ruta Despacho", RutaDespachoService.queryRutaNombre(conn, idRutaDesp));
        }
        if (idTipoCliente != -1) {
            wh += "AND b.idTipo=" + idTipoCliente + " ";
            dt.addInfo("Tipo Cliente", CustomerTypeService.queryName(conn, idTipoCliente));
        }

        // Each half has fifteen columns. Annulled rows carry an empty vendor name and RUT, zero
        // amounts and approval -1. C_RUT exists only for sorting by vendor and is dropped right
        // after loading.
        String sql = "SELECT c.Rut AS C_RUT, a.FechaEmision, a.Numero AS A_NUMERO, "
                + "b.rut AS B_RUT, b.Nombre AS B_NOMBRE, a.tipoMoneda, a.Monto, "
                + "c.Nombre AS C_NOMBRE, a.Exento+a.Neto, a.Estado, a.ordenCompra, "
                + "'', a.idDoc, a.estadoAprob "
                + ", '' "
                + "FROM NotaVenta a, Cliente b, Empleado c "
                + "" + "WHERE a.IdCliente=b.Id AND a.IdVendedor=c.id " + wh + "" + "UNION ALL "
                + "SELECT '' AS C_RUT, a.FechaEmision, a.Numero AS A_NUMERO, '' AS B_RUT, "
                + "'***  N U L A  ***' AS B_NOMBRE, 0, 0, '' AS C_NOMBRE, 0, a.Estado, "
                + "'', '', a.idDoc, -1, '' "
                + "FROM NotaVenta a WHERE a.Anulada=1 " + wh2;

        // ORDER BY sorts the combined union through the aliases; any other ordenarPor value adds
        // none.
        if (ordenarPor == 0) {
            sql += "ORDER BY A_NUMERO ";
        } else if (ordenarPor == 1) {
            sql += "ORDER BY C_NOMBRE, C_RUT, A_NUMERO ";
        } else if (ordenarPor == 2) {
            sql += "ORDER BY B_NOMBRE, B_RUT, A_NUMERO ";
        }

        dt.load(conn, sql);
        // The layout is now 0 date, 1 number, 2 customer RUT, 3 customer, 4 currency, 5 amount, 6
        // vendor, 7 net+exempt, 8 billing state, 9 purchase order, 10 related docs, 11 idDoc, 12
        // approval, 13 blank.
        dt.removeColumn(0);

        for (int i = 0; i < dt.getRowCount(); i++) {
            // An empty vendor name marks an annulled row, whose currency, amount, net+exempt,
            // billing state and approval cells are blanked.
            String s = "" + dt.getValue(i, 6);
            if (s.length() == 0) {
                dt.setValue(i, 4, "");
                dt.setValue(i, 5, "");
                dt.setValue(i, 7, "");
                dt.setValue(i, 8, "");
                dt.setValue(i, 12, "");
            } else {
                // The casts expect Integer values. An approval code other than the three known
                // ones is left as its number.
                dt.setValue(i, 4, Util.currencySymbol(((Integer) dt.getValue(i, 4)).intValue()));
                dt.setValue(i, 8, SalesNote.billingStateName(((Integer) dt.getValue(i, 8)).intValue()));
                int apr = ((Integer) dt.getValue(i, 12)).intValue();
                if (apr == ApprovalState.APPROVED) {
                    dt.setValue(i, 12, "ok");
                } else if (apr == ApprovalState.PENDING) {
                    dt.setValue(i, 12, "pend");
                } else if (apr == ApprovalState.REJECTED) {
                    dt.setValue(i, 12, "rech");
                }

                // Doc. rel.
                Vector v = DteImporter.getRelatedDocs(conn, dt.getInt(i, 11));
                // Related documents of the note come from idDoc in column 11 and are joined with
                // commas and no spaces. For a type with sub-documents, its own related documents
                // of listed types follow in parentheses, as in '<p>5(<q>7,<q>8),<p>9'. A parent
                // whose sub-documents are all unlisted gets no parentheses.
                s = "";
                for (int j = 0; j < v.size(); j++) {
                    DocumentRef dr = (DocumentRef) v.get(j);
                    if (j == 0) {
                        s += DocumentType.prefix(dr.tipo) + dr.numero;
                    } else {
                        s += "," + DocumentType.prefix(dr.tipo) + dr.numero;
                    }
                    if (DocumentType.hasSubDocs(dr.tipo)) {
                        Vector v1 = DteImporter.getRelatedDocs(conn, dr.idDoc);
                        String s1 = "";
                        for (int k = 0; k < v1.size(); k++) {
                            DocumentRef dr1 = (DocumentRef) v1.get(k);
                            if (DocumentType.isListedAsSubDoc(dr1.tipo)) {
                                if (s1.length() == 0) {
                                    s1 += DocumentType.prefix(dr1.tipo) + dr1.numero;
                                } else {
                                    s1 += "," + DocumentType.prefix(dr1.tipo) + dr1.numero;
                                }
                            }
                        }
                        if (s1.length() != 0) {
                            s += "(" + s1 + ")";
                        }
                    }
                }
                // Written for every live row, and left empty when nothing is related.
                dt.setValue(i, 10, s);
            }
        }

        // Dropping idDoc moves approval to 11 and the trailing blank to 12.
        dt.removeColumn(11);
        // The count includes annulled notes.
        dt.addInfoCount("Cantidad de notas de venta", dt.getRowCount());
        // Both totals take currency column 4, paired with net+exempt 7 and amount 5, so they are
        // registered before column 7 is dropped. The trailing blank, by then at 11, is removed
        // next, leaving eleven titled columns.
        dt.addTotal("Total Neto+Exento", 4, 7);
        dt.addTotal("Total Montos", 4, 5);
        dt.removeColumn(7);
        dt.removeColumn(11);
        dt.setColumnTitles(new String[]{"Fecha", "Número", "RUT", "Cliente", " ", "Monto",
            "Vendedor", "Estado", "O.Compra", "Doc.rel.", "Ap?"});
        // The note number and amount columns are marked numeric.
        dt.setNumericColumns(new int[]{1, 5});
        dt.setColumnFlag(2, true);

        return dt;
    }
}
