/*
 * Builds a report table of sales invoices, credit notes and debit notes that shows exento, neto,
 * IVA and additional tax separately. Optional branch, customer, date-range and accounting-period
 * filters become SQL fragments and header data. A single UNION ALL query is loaded and then
 * processed in one pass that blanks voided rows, adds up per-type subtotals and can expand
 * documents into one row per cost centre. Afterwards, totals and per-type subtotal sections are
 * appended, helper columns are dropped and the headers are set.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class TaxSalesDocListing {
    /**
     * Id arguments of -1 and a null range disable their filters. A sortMode outside 0 to 2 adds no
     * ORDER BY. periodoId filters on the accounting period as well as, or instead of, the emission
     * dates.
     */
    public static DataTable buildTaxSalesDocListing(DbSession session, int sortMode, int clienteId, DateRange rango,
        int periodoId, int sucursalId, boolean conCentroCosto) throws Exception {
        DataTable tabla = new DataTable("LISTADO DE FACTURAS, NOTAS DE CRÉDITO y DÉBITO DE VENTA");
        String filtro = "";
        if (sucursalId != -1) {
            filtro = filtro + "AND a.idSucursal=" + sucursalId + " ";
            tabla.agregarDato("Sucursal", SucursalDao.loadNombreSucursal(session, sucursalId));
        }
        if (clienteId != -1) {
            filtro = filtro + "AND a.IdCliente=" + clienteId + " ";
            tabla.agregarDato("Cliente", ClienteServicio.consultarNombre(session, clienteId));
        }
        if (rango != null) {
            filtro = filtro + "AND a.FechaEmision>='" + DateFormatter.formatear(rango.start) + "' ";
            filtro = filtro + "AND a.FechaEmision<='" + DateFormatter.formatear(rango.end) + "' ";
            tabla.agregarDato("Período Emisión", rango + "");
        }
        if (periodoId != -1) {
            filtro = filtro + "AND a.IdPeriodoContable=" + periodoId + " ";
            tabla.agregarDato("Período Contable", PeriodoContableDao.describirPeriodo(session, periodoId) + "");
        }
        // Here the type exclusion reaches both FacturaV branches, voided ones included, while the
        // note branches use plain filtro.
        String filtroTipo = filtro;
        if (Permisos.tienePermiso(session, 3577)) {
            filtroTipo = filtroTipo + "AND (a.tipo<>" + DocumentType.TIPO_EXCLUIDO_1
                    + " AND a.tipo<>" + DocumentType.TIPO_EXCLUIDO_2 + ") ";
        }
        // Every branch returns 18 columns, with the tax parts in separate columns. Voided branches
        // have zero amounts, Anulada 1 and no Cliente join. NotaCV amounts are negated so credits
        // subtract, while NotaDV amounts keep their sign.
        String sql =
            "SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, 1 AS ORDEN, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, a.Recargo, a.Descuento, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.Monto, a.Anulada, '', '' " +
            "FROM FacturaV a, Cliente b " +
            "WHERE a.IdCliente=b.Id " + filtroTipo +
            "UNION ALL " +
            "SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, 1 AS ORDEN, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, '', " +
            "0, 0, 0, 0, 0, 0, 0, 1, '', '' " +
            "FROM FacturaV a WHERE a.Anulada=1 " + filtroTipo +
            "UNION ALL " +
            "SELECT a.idCliente, a.idDoc, a.tipo AS A_TIPO, 2 AS ORDEN, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, " +
            "-a.Recargo, -a.Descuento, -a.Exento, -a.Neto, -a.Iva, -a.ImpAdic, -a.Monto, a.Anulada, '', '' " +
            "FROM NotaCV a, Cliente b WHERE a.IdCliente=b.Id " + filtro +
            "UNION ALL " +
            "SELECT a.idCliente, a.idDoc, a.tipo AS A_TIPO, 2 AS ORDEN, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, '', " +
            "0, 0, 0, 0, 0, 0, 0, 1, '', '' " +
            "FROM NotaCV a WHERE a.Anulada=1 " + filtro +
            "UNION ALL " +
            "SELECT a.idCliente, a.idDoc, a.tipo AS A_TIPO, 3 AS ORDEN, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.Rut, " +
            "a.Recargo, a.Descuento, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.Monto, a.Anulada, '', '' " +
            "FROM NotaDV a, Cliente b WHERE a.IdCliente=b.Id " + filtro +
            "UNION ALL " +
            "SELECT a.idCliente, a.idDoc, a.tipo AS A_TIPO, 3 AS ORDEN, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, '', " +
            "0, 0, 0, 0, 0, 0, 0, 1, '', '' " +
            "FROM NotaDV a WHERE a.Anulada=1 " + filtro;
        if (sortMode == 0) {
            sql += "ORDER BY ORDEN, A_TIPO, A_NUMERO ";
        } else if (sortMode == 1) {
            sql += "ORDER BY ORDEN, A_TIPO, A_FECHA, A_NUMERO ";
        } else if (sortMode == 2) {
            sql += "ORDER BY A_FECHA, ORDEN, A_TIPO, A_NUMERO ";
        }
        // After the id columns are set aside and ORDEN is removed, the indices used below are:
        // Tipo 0, Fecha 1, Numero 2, Nombre 3, Rut 4, Recargo 5, Descuento 6, Exento 7, Neto 8,
        // Iva 9, ImpAdic 10, Monto 11, Anulada 12, and the cost-centre code and name at 13 and 14.
        tabla.cargarSql(session, sql);
        tabla.setTipoColumna(2, "tipo");
        tabla.setColumnaId(1, "idDoc");
        tabla.setColumnaId(0, "idCliente");
        tabla.quitarColumna(1);
        // Five amounts are tracked for each of the three document groups; voided rows are skipped,
        // so they never add to these.
        long exentoFacturas = 0L;
        long exentoNC = 0L;
        long exentoND = 0L;
        long netoFacturas = 0L;
        long netoNC = 0L;
        long netoND = 0L;
        long ivaFacturas = 0L;
        long ivaNC = 0L;
        long ivaND = 0L;
        long impAdicFacturas = 0L;
        long impAdicNC = 0L;
        long impAdicND = 0L;
        long montoFacturas = 0L;
        long montoNC = 0L;
        long montoND = 0L;
        for (int fila = 0; fila < tabla.size(); fila++) {
            // The type code is read by name before column 0 is replaced with the type's display
            // name.
            int tipo = ((Integer) tabla.getValorPorNombre(fila, "Tipo")).intValue();
            tabla.setValor(fila, 0, DocumentType.nombreTipo(tipo));
            // Voided rows have columns 4 to 11 blanked, which covers the RUT and every amount,
            // while the Anulada flag stays in place until column 12 is removed.
            if (((Integer) tabla.getValor(fila, 12)).intValue() == 1) {
                for (int col = 4; col <= 11; col++) {
                    tabla.setValor(fila, col, "");
                }
            } else {
                // Anything DocumentType doesn't class as factura or nota de crédito is counted as
                // a debit note.
                if (DocumentType.esFactura(tipo)) {
                    exentoFacturas += tabla.getLong(fila, 7);
                    netoFacturas += tabla.getLong(fila, 8);
                    ivaFacturas += tabla.getLong(fila, 9);
                    impAdicFacturas += tabla.getLong(fila, 10);
                    montoFacturas += tabla.getLong(fila, 11);
                } else if (DocumentType.esNotaCredito(tipo)) {
                    exentoNC += tabla.getLong(fila, 7);
                    netoNC += tabla.getLong(fila, 8);
                    ivaNC += tabla.getLong(fila, 9);
                    impAdicNC += tabla.getLong(fila, 10);
                    montoNC += tabla.getLong(fila, 11);
                } else {
                    exentoND += tabla.getLong(fila, 7);
                    netoND += tabla.getLong(fila, 8);
                    ivaND += tabla.getLong(fila, 9);
                    impAdicND += tabla.getLong(fila, 10);
                    montoND += tabla.getLong(fila, 11);
                }
                if (conCentroCosto) {
                    // The number is read only when it is needed, because it is used just to find
                    // the document's cost centres in the table that matches its type.
                    long numero = tabla.getLong(fila, 2);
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
                    // Extra centres go into hidden blank rows inserted under the document.
                    // Example: two centres at row 3 insert row 4, fill rows 3 and 4, and then fila
                    // += 1 skips the inserted row.
                    for (int cc = 0; cc < centros.size(); cc++) {
                        if (cc > 0) {
                            tabla.insertBlankRow(fila + cc, true);
                            tabla.setFilaOculta(fila + cc, true);
                        }
                        String codigoCC = centros.getValor(cc, 0) + "";
                        String nombreCC = centros.getValor(cc, 1) + "";
                        tabla.setValor(fila + cc, 13, codigoCC);
                        tabla.setValor(fila + cc, 14, nombreCC);
                    }
                    if (centros.size() > 1) {
                        fila += centros.size() - 1;
                    }
                }
            }
        }
        long exentoTotal = tabla.sumaColumna(7);
        long netoTotal = tabla.sumaColumna(8);
        // IVA is the sum of the accumulators, while the other totals are summed from the table's
        // columns.
        long ivaTotal = ivaFacturas + ivaND + ivaNC;
        long impAdicTotal = tabla.sumaColumna(10);
        long montoTotal = tabla.sumaColumna(11);
        tabla.agregarDato("Exento", exentoTotal);
        tabla.agregarDato("Neto", netoTotal);
        tabla.agregarDato("IVA", ivaTotal);
        tabla.agregarDato("Impuestos adic.", impAdicTotal);
        tabla.agregarDato("Monto Total", montoTotal);
        tabla.agregarLinea("", "");
        // A group whose five sums are all zero is reported as "no hay". That includes a group
        // whose documents exist but whose amounts add up to exactly zero.
        if (exentoFacturas == 0L && netoFacturas == 0L && ivaFacturas == 0L && impAdicFacturas == 0L && montoFacturas == 0L) {
            tabla.agregarLinea("Subtotales sólo Facturas:", "no hay");
        } else {
            tabla.agregarLinea("Subtotales sólo Facturas:", "");
            tabla.agregarLinea("", "");
            tabla.agregarDato("Exento", exentoFacturas);
            tabla.agregarDato("Neto", netoFacturas);
            tabla.agregarDato("IVA", ivaFacturas);
            tabla.agregarDato("Impuestos adic.", impAdicFacturas);
            tabla.agregarDato("Monto Total", montoFacturas);
        }
        tabla.agregarLinea("", "");
        if (exentoNC == 0L && netoNC == 0L && ivaNC == 0L && impAdicNC == 0L && montoNC == 0L) {
            tabla.agregarLinea("Subtotales sólo Notas de Crédito:", "no hay");
        } else {
            tabla.agregarLinea("Subtotales sólo Notas de Crédito:", "");
            tabla.agregarLinea("", "");
            tabla.agregarDato("Exento", exentoNC);
            tabla.agregarDato("Neto", netoNC);
            tabla.agregarDato("IVA", ivaNC);
            tabla.agregarDato("Impuestos adic.", impAdicNC);
            tabla.agregarDato("Monto Total", montoNC);
        }
        tabla.agregarLinea("", "");
        if (exentoND == 0L && netoND == 0L && ivaND == 0L && impAdicND == 0L && montoND == 0L) {
            tabla.agregarLinea("Subtotales sólo Notas de Débito:", "no hay");
        } else {
            tabla.agregarLinea("", "");
            tabla.agregarLinea("Subtotales sólo Notas de Débito:", "");
            tabla.agregarLinea("", "");
            tabla.agregarDato("Exento", exentoND);
            tabla.agregarDato("Neto", netoND);
            tabla.agregarDato("IVA", ivaND);
            tabla.agregarDato("Impuestos adic.", impAdicND);
            tabla.agregarDato("Monto Total", montoND);
        }
        // Anulada is removed first, then Descuento and then Recargo, from the highest index down
        // so the lower indices stay valid. This gives the twelve columns named in the headers.
        tabla.quitarColumna(12);
        tabla.quitarColumna(6);
        tabla.quitarColumna(5);
        tabla.setCabeceras(new String[] {"Doc.", "Fecha", "Número", "Cliente", "RUT", "Exento", "Neto", "IVA", "+ Imp.", "Monto", "Código CC", "Nombre CC"});
        tabla.setColumnasSumables(new int[] {5, 6, 7, 8, 9});
        tabla.setReferencia(3, "Cliente.nombre", "idCliente");
        tabla.setReferencia(4, "Cliente.rut", "idCliente");
        if (!conCentroCosto) {
            tabla.setColumnaSumable(11, true);
            tabla.setColumnaSumable(10, true);
        }
        return tabla;
    }
}
