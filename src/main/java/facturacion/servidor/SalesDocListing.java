/*
 * Builds a report table of sales documents: invoices, credit notes and debit notes, with an extra
 * invoice table in the union. Optional branch, customer, salesperson, customer-type and date
 * filters are each turned into SQL fragments and also recorded as header data on the table. One
 * UNION ALL query is loaded into a DataTable, and a single pass over its rows then does the rest.
 * That pass builds a related-documents text, blanks voided rows, adds up per-type subtotals and
 * can expand each document into one row per cost centre. After the loop, helper columns are
 * dropped and the headers are set.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class SalesDocListing {
    /**
     * Any id argument of -1 and a null range each mean that filter is off. A sortMode other than
     * 0, 1 or 2 leaves the query with no ORDER BY, so rows come back in whatever order the
     * database returns them.
     */
    public static DataTable buildSalesDocListing(DbSession session, int sortMode, int clienteId, DateRange rango,
        int vendedorId, int sucursalId, int tipoClienteId, boolean conCentroCosto) throws Exception {
        DataTable tabla = new DataTable("LISTADO DE FACTURAS, NOTAS DE CRÉDITO y DÉBITO DE VENTA");
        // Each fragment starts with "AND" and ends with a space, so the fragments can be joined
        // one after another and appended straight after a WHERE condition.
        String filtro = "";
        if (sucursalId != -1) {
            filtro = filtro + "AND a.idSucursal=" + sucursalId + " ";
            tabla.agregarDato("Sucursal", SucursalDao.loadNombreSucursal(session, sucursalId));
        }
        if (clienteId != -1) {
            filtro = filtro + "AND a.IdCliente=" + clienteId + " ";
            tabla.agregarDato("Cliente", ClienteServicio.consultarNombre(session, clienteId));
        }
        if (vendedorId != -1) {
            filtro = filtro + "AND a.idVendedor=" + vendedorId + " ";
            tabla.agregarDato("Vendedor", EmpleadoDao.queryNombre(session, vendedorId));
        }
        if (rango != null) {
            filtro = filtro + "AND a.FechaEmision>='" + DateFormatter.formatear(rango.start) + "' ";
            filtro = filtro + "AND a.FechaEmision<='" + DateFormatter.formatear(rango.end) + "' ";
            tabla.agregarDato("Período Emisión", rango + "");
        }
        // The permission check adds the exclusion of two document types, but only to the FacturaV
        // branches; the other tables keep using filtro.
        String filtroTipo = filtro;
        if (Permisos.tienePermiso(session, 3577)) {
            filtroTipo = filtroTipo + "AND (a.tipo<>" + DocumentType.TIPO_EXCLUIDO_1
                    + " AND a.tipo<>" + DocumentType.TIPO_EXCLUIDO_2 + ") ";
        }
        // These copies are taken before the customer-type condition is added, because the voided
        // branches don't join Cliente and so b.idTipo can't be used there.
        String filtroNulas = filtro;
        String filtroNulasTipo = filtroTipo;
        if (tipoClienteId != -1) {
            filtro = filtro + "AND b.idTipo=" + tipoClienteId + " ";
            filtroTipo = filtroTipo + "AND b.idTipo=" + tipoClienteId + " ";
            // The voided branches already require Anulada=1, so adding anulada=0 makes them return
            // nothing: with a customer-type filter, the separate voided rows are left out.
            filtroNulas = filtroNulas + "AND a.anulada=0 ";
            filtroNulasTipo = filtroNulasTipo + "AND a.anulada=0 ";
            tabla.agregarDato("Tipo Cliente", CustomerTypeService.queryName(session, tipoClienteId));
        }
        // All seven branches return the same 17 columns. ORDEN puts FacturaV first (1), then
        // NotaCV (2), NotaDV (3) and FacturaCV (4). Voided branches show a fixed marker as the
        // name, zero amounts and Anulada 1. NotaCV amounts are negated so that credit notes
        // subtract in the totals.
        String sql =
            "SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, 1 AS ORDEN, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, a.Recargo, a.Descuento, a.Exento+a.Neto, a.Monto, a.Anulada, '', '', a.ordenCompra, a.ocOrig " +
            "FROM FacturaV a, Cliente b " +
            "WHERE a.IdCliente=b.Id " + filtroTipo +
            "UNION ALL " +
            "SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, 1 AS ORDEN, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, '', " +
            "0, 0, 0, 0, 1, '', '', '', '' " +
            "FROM FacturaV a WHERE a.Anulada=1 " + filtroNulasTipo +
            "UNION ALL " +
            "SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, 4 AS ORDEN, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, " +
            "a.Recargo, a.Descuento, a.Exento+a.Neto, a.Monto, " +
            "a.Anulada, '', '', a.ordenCompra, '' " +
            "FROM FacturaCV a, Cliente b WHERE a.IdCliente=b.Id " + filtro +
            "UNION ALL " +
            "SELECT a.idCliente, a.idDoc, a.tipo AS A_TIPO, 2 AS ORDEN, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, " +
            "-a.Recargo, -a.Descuento, -a.Exento-a.Neto, -a.Monto, a.Anulada, '', '', a.ordenCompra, '' " +
            "FROM NotaCV a, Cliente b WHERE a.IdCliente=b.Id " + filtro +
            "UNION ALL " +
            "SELECT a.idCliente, a.idDoc, a.tipo AS A_TIPO, 2 AS ORDEN, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, '', " +
            "0, 0, 0, 0, 1, '', '', '', '' " +
            "FROM NotaCV a WHERE a.Anulada=1 " + filtroNulas +
            "UNION ALL " +
            "SELECT a.idCliente, a.idDoc, a.tipo AS A_TIPO, 3 AS ORDEN, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, " +
            "a.Recargo, a.Descuento, a.Exento+a.Neto, a.Monto, a.Anulada, '', '', a.ordenCompra, '' " +
            "FROM NotaDV a, Cliente b WHERE a.IdCliente=b.Id " + filtro +
            "UNION ALL " +
            "SELECT a.idCliente, a.idDoc, a.tipo AS A_TIPO, 3 AS ORDEN, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, '', " +
            "0, 0, 0, 0, 1, '', '', '', '' " +
            "FROM NotaDV a WHERE a.Anulada=1 " + filtroNulas;
        // Example: sortMode 2 sorts by date first, so an invoice and a credit note issued on the
        // same day sit next to each other, with the invoice first.
        if (sortMode == 0) {
            sql += "ORDER BY ORDEN, A_TIPO, A_NUMERO ";
        } else if (sortMode == 1) {
            sql += "ORDER BY ORDEN, A_TIPO, A_FECHA, A_NUMERO ";
        } else if (sortMode == 2) {
            sql += "ORDER BY A_FECHA, ORDEN, A_TIPO, A_NUMERO ";
        }
        // The index arithmetic below treats idCliente and idDoc as id columns that are reached by
        // name and removes ORDEN. That leaves Tipo at 0, Fecha 1, Numero 2, Nombre 3, Rut 4,
        // Recargo 5, Descuento 6, Exento+Neto 7, Monto 8, Anulada 9, two blanks at 10 and 11,
        // ordenCompra 12 and ocOrig 13.
        tabla.cargarSql(session, sql);
        tabla.setTipoColumna(2, "tipo");
        tabla.setColumnaId(1, "idDoc");
        tabla.setColumnaId(0, "idCliente");
        tabla.quitarColumna(1);
        // These subtotals are only added to for rows that are not voided, so voided documents
        // never count towards them.
        long netoFacturas = 0L;
        long netoCreditos = 0L;
        long netoDebitos = 0L;
        long montoFacturas = 0L;
        long montoCreditos = 0L;
        long montoDebitos = 0L;
        for (int fila = 0; fila < tabla.size(); fila++) {
            // The document number is read here because the cost-centre queries further down look
            // documents up by number and type.
            long numero = tabla.getLong(fila, 2);
            int idDoc = tabla.getValor(fila, "idDoc");
            Vector cotizaciones = new Vector();
            String refsPrimarias = "";
            String refsOtras = "";
            // Quotation references go into the primary text, and the quotation numbers linked to
            // that reference are gathered as well. Numeric references add only their own number to
            // that list, and every other reference goes into the "other" text.
            Vector referencias = DteImporter.getRelatedDocs(session, idDoc);
            for (int r = 0; r < referencias.size(); r++) {
                DocumentRef referencia = (DocumentRef) referencias.get(r);
                if (DocumentType.esCotizacion(referencia.tipo)) {
                    if (refsPrimarias.length() > 0) {
                        refsPrimarias = refsPrimarias + ", ";
                    }
                    refsPrimarias = refsPrimarias + DocumentType.prefijoTipo(referencia.tipo) + referencia.numero;
                    cotizaciones.addAll(CotizacionDao.getNumerosByDocRel(session, referencia.idDoc));
                } else if (DocumentType.esReferenciaNumerica(referencia.tipo)) {
                    cotizaciones.add(Long.valueOf(referencia.numero));
                } else {
                    if (refsOtras.length() > 0) {
                        refsOtras = refsOtras + ", ";
                    }
                    refsOtras = refsOtras + DocumentType.prefijoTipo(referencia.tipo) + referencia.numero;
                }
            }
            // The gathered quotation numbers are sorted before they are joined; an empty list
            // gives an empty string, and then no "Cot" prefix is added.
            Util.ordenar(cotizaciones);
            String cotizacionesTexto = Util.unirLista(cotizaciones);
            if (cotizacionesTexto.length() > 0) {
                cotizacionesTexto = "Cot" + cotizacionesTexto;
            }
            // An order number that differs from its original, compared without case, is marked
            // with a leading asterisk. Example: ordenCompra "450" with ocOrig "" gives "*OC450".
            // The FacturaCV and note branches select '' for ocOrig, so any order number on those
            // rows is starred.
            String ocTexto = tabla.getValor(fila, 12) + "";
            String ocOrig = tabla.getValor(fila, 13) + "";
            if (ocTexto.length() > 0) {
                if (!ocTexto.equalsIgnoreCase(ocOrig)) {
                    ocTexto = "*OC" + ocTexto;
                } else {
                    ocTexto = "OC" + ocTexto;
                }
            }
            // Column 12 now holds the combined related-documents text that is shown in the last
            // column.
            tabla.setValor(fila, 12, Util.concatenar(new String[] {ocTexto, cotizacionesTexto, refsPrimarias, refsOtras}));
            // The type code is read by name before column 0 is overwritten with its display name.
            int tipo = ((Integer) tabla.getValorPorNombre(fila, "Tipo")).intValue();
            tabla.setValor(fila, 0, DocumentType.nombreTipo(tipo));
            // For voided rows, columns 4 to 10 are blanked, which covers the RUT, the amounts and
            // the Anulada flag itself.
            if (((Integer) tabla.getValor(fila, 9)).intValue() == 1) {
                for (int col = 4; col <= 10; col++) {
                    tabla.setValor(fila, col, "");
                }
            } else {
                // A type that DocumentType counts as neither factura nor nota de crédito falls
                // into the debit subtotals.
                if (DocumentType.esFactura(tipo)) {
                    netoFacturas += tabla.getLong(fila, 7);
                    montoFacturas += tabla.getLong(fila, 8);
                } else if (DocumentType.esNotaCredito(tipo)) {
                    netoCreditos += tabla.getLong(fila, 7);
                    montoCreditos += tabla.getLong(fila, 8);
                } else {
                    netoDebitos += tabla.getLong(fila, 7);
                    montoDebitos += tabla.getLong(fila, 8);
                }
                // Only documents that are not voided are looked up. The table that is queried
                // depends on the document type, and the match is made on number and type rather
                // than on idDoc.
                if (conCentroCosto) {
                    DataTable centros;
                    if (DocumentType.esFactura(tipo)) {
                        centros = DbHelper.consultar(session, "SELECT DISTINCT b.codigo, b.nombre FROM FacturaV a, CentroCosto b WHERE a.idCentroCosto=b.id " + "AND a.numero=" + numero + " " + "AND a.tipo=" + tipo);
                    } else if (DocumentType.esBoleta(tipo)) {
                        centros = DbHelper.consultar(session, "SELECT DISTINCT b.codigo, b.nombre FROM BoletaV a, CentroCosto b WHERE a.idCentroCosto=b.id " + "AND a.numero=" + numero + " " + "AND a.tipo=" + tipo);
                    } else if (DocumentType.esNotaCredito(tipo)) {
                        centros = DbHelper.consultar(session, "SELECT DISTINCT b.codigo, b.nombre FROM AsigCCDetNCV a, CentroCosto b WHERE a.idCentroCosto=b.id " + "AND a.nDoc=" + numero + " " + "AND a.tipoDoc=" + tipo);
                    } else {
                        centros = DbHelper.consultar(session, "SELECT DISTINCT b.codigo, b.nombre FROM AsigCCDetNDV a, CentroCosto b WHERE a.idCentroCosto=b.id " + "AND a.nDoc=" + numero + " " + "AND a.tipoDoc=" + tipo);
                    }
                    // The first cost centre fills the document's own row, and each later one goes
                    // into a new hidden row inserted just below it. Example: at row 5 with three
                    // centres, rows 6 and 7 are inserted, and rows 5 to 7 each get one code and
                    // name. With no centres the columns stay blank.
                    for (int c = 0; c < centros.size(); c++) {
                        if (c > 0) {
                            tabla.insertBlankRow(fila + c, true);
                            tabla.setFilaOculta(fila + c, true);
                        }
                        String codigoCC = centros.getValor(c, 0) + "";
                        String nombreCC = centros.getValor(c, 1) + "";
                        tabla.setValor(fila + c, 10, codigoCC);
                        tabla.setValor(fila + c, 11, nombreCC);
                    }
                    // This skips past the inserted rows so the loop doesn't process them as
                    // documents. In the example above fila becomes 7, and the loop's increment
                    // moves it to row 8, because tabla.size() has grown by two.
                    if (centros.size() > 1) {
                        fila += centros.size() - 1;
                    }
                }
            }
        }
        // ocOrig is removed only after the loop, since the OC comparison needs it.
        tabla.quitarColumna(13);
        // Grand totals come from the table's columns, while the subtotals come from the
        // accumulators, which skip voided rows.
        long neto = tabla.sumaColumna(7);
        long montoTotal = tabla.sumaColumna(8);
        tabla.agregarDato("Neto", neto);
        tabla.agregarDato("Monto Total", montoTotal);
        tabla.agregarLinea("", "");
        tabla.agregarLinea("Subtotales con Facturas:", "");
        tabla.agregarLinea("", "");
        tabla.agregarDato("Neto", netoFacturas);
        tabla.agregarDato("Monto Total", montoFacturas);
        tabla.agregarLinea("", "");
        tabla.agregarLinea("Subtotales con Notas de Crédito:", "");
        tabla.agregarLinea("", "");
        tabla.agregarDato("Neto", netoCreditos);
        tabla.agregarDato("Monto Total", montoCreditos);
        tabla.agregarLinea("", "");
        tabla.agregarLinea("Subtotales con Notas de Débito:", "");
        tabla.agregarLinea("", "");
        tabla.agregarDato("Neto", netoDebitos);
        tabla.agregarDato("Monto Total", montoDebitos);
        // Columns are removed from the highest index down so that the lower indices 6 and 5 still
        // point at Descuento and Recargo. What is left is the ten-column layout named in the
        // headers.
        tabla.quitarColumna(9);
        tabla.quitarColumna(6);
        tabla.quitarColumna(5);
        tabla.setCabeceras(new String[] {"Doc.", "Fecha", "Número", "Cliente", "RUT", "Neto+Exento", "Monto", "Código CC", "Nombre CC", "Docs.Relacionados"});
        tabla.setColumnasSumables(new int[] {2, 5, 6});
        tabla.setReferencia(3, "Cliente.nombre", "idCliente");
        tabla.setReferencia(4, "Cliente.rut", "idCliente");
        if (!conCentroCosto) {
            tabla.setColumnaSumable(8, true);
            tabla.setColumnaSumable(7, true);
        }
        return tabla;
    }
}
