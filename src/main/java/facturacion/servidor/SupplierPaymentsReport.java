/*
 * Builds the listing of supplier and expense payments from PagoC as a DataTable. Each active
 * filter adds an AND clause to a shared condition string and a caption, and that string is
 * repeated in every SELECT of the chosen query. reporteSimple decides whether cheque number,
 * cheque date, bank and remark are included. verGasto chooses supplier payments, expense payments
 * or both. After loading, the supplier id is pulled out of the visible columns, the currency code
 * becomes its name, non-expense rows get a document label, and amounts are summed per payment type
 * into the footer; the select lists, the loop and the header arrays share one column order.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.BankAccount;
import facturacion.ent.Payment;
import reutil.DateRange;
import reutil.Dates;
import reutil.DbSession;
import reutil.DataTable;
import reutil.Util;

public class SupplierPaymentsReport {

    /**
     * An int filter of -1 or a null user id leaves that filter out. tipoOrden picks the sort
     * order.
     */
    public static DataTable generate(DbSession session, int tipoOrden,
                                    int idProveedor, DateRange fecha,
                                    int formaPagoPago,
                                    int idCuenta,
                                    int verGasto, String idUsuarioAg,
                                    long nDocOriginal, boolean reporteSimple) throws Exception {
        DataTable tab = new DataTable("LISTADO DE PAGOS A PROVEEDORES");
        String condicion = "";
        if(fecha != null && fecha.start != null) {
            // Each condition fragment starts with AND and ends with a space, so it can follow any
            // WHERE clause below and the ORDER BY added later.
            condicion += "AND a.Fecha>='"+Dates.toSql(fecha.start)+"' "
                    + "AND a.Fecha<='"+Dates.toSql(fecha.end)+"' ";
            tab.addFilter("Período", ""+fecha);
        }
        if(formaPagoPago != -1) {
            String tipoPago = Payment.typeCode(formaPagoPago);
            condicion += "AND a.Tipo='"+tipoPago+"' ";
            tab.addFilter("Forma de Pago", Payment.typeName(tipoPago));
        }
        if(idProveedor != -1) {
            condicion += "AND a.IdProveedor="+idProveedor+" ";
            tab.addFilter("Proveedor", ProveedorDao.queryNombre(session, idProveedor));
        }
        if(idCuenta != -1) {
            // Keeps payments that have a CuentaOrigenPago row for the chosen own account. The
            // caption is the account's bank name and number.
            condicion += "AND a.Id IN (SELECT a.IdPago FROM CuentaOrigenPago a WHERE a.IdCuenta="+idCuenta+") ";
            BankAccount cuenta = OwnAccountDao.loadById(session, idCuenta);
            tab.addFilter("Cuenta", BankRepository.queryBankName(session, cuenta.idBanco)+" - "+cuenta.numero);
        }
        if(idUsuarioAg != null) {
            // Single quotes are doubled so the user id stays inside the SQL string literal.
            condicion += "AND a.IdUsuarioAg='"+idUsuarioAg.replace("'", "''")+"' ";
            tab.addFilter("Usuario(agregador)", UserRemoteService.loadUserName(session, idUsuarioAg));
        }
        if(nDocOriginal != -1) {
            // A payment matches the document number in either of two ways: its DetallePagoC lines
            // point to a DTC row with that nDoc, or its idDocNC points to such a row.
            condicion += "AND (a.Id IN (SELECT b.IdPago FROM DTC a, DetallePagoC b WHERE a.id=b.idDoc AND a.nDoc="+nDocOriginal+") "
                    + "OR (a.idDocNC IS NOT NULL AND a.idDocNC IN (SELECT id FROM DTC WHERE nDoc="+nDocOriginal+"))) ";
            tab.addFilter("N°Documento", ""+nDocOriginal);
        }
        String sql;
        if (reporteSimple) {
            // Supplier payments join Proveedor for RUT and name and leave the expense column NULL.
            // Expense payments get a blank RUT and name and carry a.idGasto, which later decides
            // whether a document label is built.
            if (verGasto == Payment.STANDARD_ONLY) {
                tab.addFilter("Filtro", "pagos estándar(no de gastos)");
                sql = "SELECT a.idProveedor, a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, "
                        + "b.Rut AS B_RUT, b.Nombre AS B_NOMBRE, a.tipoMoneda, a.Monto AS A_MONTO, '', NULL "
                        + "FROM PagoC a, Proveedor b WHERE a.IdProveedor=b.Id "
                        + condicion;
            } else if (verGasto == Payment.EXPENSES_ONLY) {
                tab.addFilter("Filtro", "sólo pagos de gastos");
                sql = "SELECT a.idProveedor, a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, "
                        + "'' AS B_RUT, '' AS B_NOMBRE, a.tipoMoneda, a.Monto AS A_MONTO, '', a.idGasto "
                        + "FROM PagoC a WHERE a.idGasto IS NOT NULL "
                        + condicion;
            } else {
                // Any other verGasto value lists both kinds through UNION ALL and adds no filter
                // caption.
                sql = "SELECT a.idProveedor, a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, "
                        + "b.Rut AS B_RUT, b.Nombre AS B_NOMBRE, a.tipoMoneda, a.Monto AS A_MONTO, '', NULL "
                        + "FROM PagoC a, Proveedor b WHERE a.IdProveedor=b.Id "
                        + condicion
                        + "UNION ALL "
                        + "SELECT a.idProveedor, a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, "
                        + "'' AS B_RUT, '' AS B_NOMBRE, "
                        + "a.tipoMoneda, a.Monto AS A_MONTO, '', a.idGasto "
                        + "FROM PagoC a WHERE a.idGasto IS NOT NULL "
                        + condicion;
            }
        } else {
            if (verGasto == Payment.STANDARD_ONLY) {
                tab.addFilter("Filtro", "pagos estándar(no de gastos)");
                // Only cheques (tipo CH) are joined through CuentaOrigenPago, CuentaPropia and
                // Banco to get the bank name. Other types fill cheque number, date and bank with
                // blanks or NULL, so both halves of the union keep the same columns.
                sql = "SELECT a.idProveedor, a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, "
                        + "b.Rut AS B_RUT, b.Nombre AS B_NOMBRE, a.tipoMoneda, a.Monto AS A_MONTO, '', NULL "
                        + ", a.numero, a.fechaCheque, e.nombre, a.comentario "
                        + "FROM PagoC a, Proveedor b, CuentaOrigenPago c, CuentaPropia d, Banco e "
                        + "WHERE a.IdProveedor=b.Id AND a.id=c.idPago AND c.idCuenta=d.id AND d.idBanco=e.id "
                        + "AND (a.tipo='CH') "
                        + condicion
                        + "UNION ALL "
                        + "SELECT a.idProveedor, a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, "
                        + "b.Rut AS B_RUT, b.Nombre AS B_NOMBRE, "
                        + "a.tipoMoneda, a.Monto AS A_MONTO, '', NULL "
                        + ", '', NULL, '', a.comentario "
                        + "FROM PagoC a, Proveedor b WHERE a.IdProveedor=b.Id "
                        + "AND a.tipo<>'CH' "
                        + condicion;
            } else if (verGasto == Payment.EXPENSES_ONLY) {
                tab.addFilter("Filtro", "sólo pagos de gastos");
                sql = "SELECT a.idProveedor, a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, "
                        + "'' AS B_RUT, '' AS B_NOMBRE, a.tipoMoneda, a.Monto AS A_MONTO, '', a.idGasto "
                        + ", a.numero, a.fechaCheque, e.nombre, a.comentario "
                        + "FROM PagoC a, CuentaOrigenPago c, CuentaPropia d, Banco e "
                        + "WHERE a.id=c.idPago AND c.idCuenta=d.id AND d.idBanco=e.id "
                        + "AND a.idGasto IS NOT NULL "
                        + "AND a.tipo='CH' "
                        + condicion
                        + "UNION ALL "
                        + "SELECT a.idProveedor, a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, "
                        + "'' AS B_RUT, '' AS B_NOMBRE, "
                        + "a.tipoMoneda, a.Monto AS A_MONTO, '', a.idGasto "
                        + ", '', NULL, '', a.comentario "
                        + "FROM PagoC a WHERE a.idGasto IS NOT NULL "
                        + "AND a.tipo<>'CH' "
                        + condicion;
            } else {
                // A four-way union of supplier cheques, other supplier payments, expense cheques
                // and other expense payments, each pair split on tipo CH as in the branches above.
                sql = "SELECT a.idProveedor, a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, "
                        + "b.Rut AS B_RUT, b.Nombre AS B_NOMBRE, a.tipoMoneda, a.Monto AS A_MONTO, '', NULL "
                        + ", a.numero, a.fechaCheque, e.nombre, a.comentario "
                        + "FROM PagoC a, Proveedor b, CuentaOrigenPago c, CuentaPropia d, Banco e "
                        + "WHERE a.IdProveedor=b.Id AND a.id=c.idPago AND c.idCuenta=d.id AND d.idBanco=e.id "
                        + "AND (a.tipo='CH') "
                        + condicion
                        + "UNION ALL "
                        + "SELECT a.idProveedor, a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, "
                        + "b.Rut AS B_RUT, b.Nombre AS B_NOMBRE, "
                        + "a.tipoMoneda, a.Monto AS A_MONTO, '', NULL "
                        + ", '', NULL, '', a.comentario "
                        + "FROM PagoC a, Proveedor b WHERE a.IdProveedor=b.Id "
                        + "AND a.tipo<>'CH' "
                        + condicion
                        + "UNION ALL "
                        + "SELECT a.idProveedor, a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, "
                        + "'' AS B_RUT, '' AS B_NOMBRE, "
                        + "a.tipoMoneda, a.Monto AS A_MONTO, '', a.idGasto "
                        + ", a.numero, a.fechaCheque, e.nombre, a.comentario "
                        + "FROM PagoC a, CuentaOrigenPago c, CuentaPropia d, Banco e "
                        + "WHERE a.id=c.idPago AND c.idCuenta=d.id AND d.idBanco=e.id "
                        + "AND a.idGasto IS NOT NULL "
                        + "AND a.tipo='CH' "
                        + condicion
                        + "UNION ALL "
                        + "SELECT a.idProveedor, a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, "
                        + "'' AS B_RUT, '' AS B_NOMBRE, "
                        + "a.tipoMoneda, a.Monto AS A_MONTO, '', a.idGasto "
                        + ", '', NULL, '', a.comentario "
                        + "FROM PagoC a WHERE a.idGasto IS NOT NULL "
                        + "AND a.tipo<>'CH' "
                        + condicion;
            }
        }
        //orden del reporte
        if (tipoOrden == 0) {
            sql += "ORDER BY A_FECHA, A_ID";
        } else if (tipoOrden == 1) {
            // Ordering 1 groups rows by supplier name and RUT; expense rows have blank names, so
            // they sort together.
            sql += "ORDER BY B_NOMBRE, B_RUT, A_FECHA, A_ID";
        } else if (tipoOrden == 2) {
            sql += "ORDER BY A_ID";
        } else {
            // A_ID ends each ordering, so ties come back in a fixed order; the aliases come from
            // the first SELECT of the union.
            sql += "ORDER BY A_MONTO, A_FECHA, A_ID ";
        }
        tab.load(session, sql);
        // The names are set while the indexes still match the select list; getNamedInt and setLink
        // find these columns after the extraction shifts them.
        tab.nameColumn(9, "idGasto");
        tab.nameColumn(6, "tipoMoneda");
        // After idProveedor is extracted, the indexes read below are 0 payment id, 1 date, 2 type,
        // 3 RUT, 4 name, 5 currency, 6 amount, 7 documents, 8 expense id, and in the full layout 9
        // to 12 for cheque number, cheque date, bank and remark.
        tab.extractColumn(0, "idProveedor");
        // There is one accumulator per payment type; sinDesctos collects every amount whose type
        // is not DE.
        BigDecimal sinDesctos = BigDecimal.ZERO;
        BigDecimal efectivo = BigDecimal.ZERO;
        BigDecimal cheques = BigDecimal.ZERO;
        BigDecimal valesV = BigDecimal.ZERO;
        BigDecimal tarjCredito = BigDecimal.ZERO;
        BigDecimal tarjDebito = BigDecimal.ZERO;
        BigDecimal transf = BigDecimal.ZERO;
        BigDecimal dep = BigDecimal.ZERO;
        BigDecimal descuentos = BigDecimal.ZERO;
        BigDecimal otros = BigDecimal.ZERO;
        for(int i=0; i < tab.rowCount(); i++) {
            int tipoMoneda = tab.getNamedInt(i, "tipoMoneda");
            tab.setValue(i, 5, Util.currencyName(tipoMoneda));
            int idPago = tab.getInt(i, 0);
            BigDecimal monto = tab.getDecimal(i, 6);
            String tipo = ""+tab.getValue(i, 2);
            // Documents are listed only for rows whose Gasto column is null.
            if(tab.isNull(i, 8)) {
                // The label is built from the payment id, amount and currency. Expense rows keep
                // the blank column from the query.
                tab.setValue(i, 7, PagoService.buildPagoDocsLabel(session, idPago, monto, tipoMoneda));
            }
            // A type code that matches neither this chain nor DE still counts toward sinDesctos
            // but appears in no per-type total. For example, rows EF 100, CH 250 and DE 30 give
            // efectivo 100, cheques 250, descuentos 30 and sinDesctos 350.
            if (tipo.equals("EF")) {
                efectivo = efectivo.add(monto);
            } else if (tipo.equals("CH")) {
                cheques = cheques.add(monto);
            } else if (tipo.equals("VV")) {
                valesV = valesV.add(monto);
            } else if (tipo.equals("TC")) {
                tarjCredito = tarjCredito.add(monto);
            } else if (tipo.equals("TD")) {
                tarjDebito = tarjDebito.add(monto);
            } else if (tipo.equals("TR")) {
                transf = transf.add(monto);
            } else if (tipo.equals("DEP")) {
                dep = dep.add(monto);
            } else if (tipo.equals("OT")) {
                otros = otros.add(monto);
            }
            // DE rows are kept apart as discounts, so the first total leaves them out while the
            // last footer line still shows them.
            if(tipo.equals("DE")) {
                descuentos = descuentos.add(monto);
            } else {
                sinDesctos = sinDesctos.add(monto);
            }
        }
        // The grand total comes first, then a blank separator, then one line per payment type in a
        // fixed order, whether or not that type's sum is zero.
        tab.addTotal("Monto Total(sin descuentos)", sinDesctos);
        tab.addSummaryLine("", "");
        tab.addTotal("Total Efectivo", efectivo);
        tab.addTotal("Total Cheques", cheques);
        tab.addTotal("Total Vales Vista", valesV);
        tab.addTotal("Total Transferencias", transf);
        tab.addTotal("Total Depósito Efectivo", dep);
        tab.addTotal("Total Tarjetas de Crédito", tarjCredito);
        tab.addTotal("Total Tarjetas de Débito", tarjDebito);
        tab.addTotal("Total Otros", otros);
        tab.addTotal("Total Descuentos", descuentos);
        if (reporteSimple) {
            tab.setHeaders(new String[]{"ID", "Fecha", "Tipo", "RUT", "Proveedor", " ",
                "Monto", "Documentos", "Gasto"});
        } else {
            tab.setHeaders(new String[]{"ID", "Fecha", "Tipo", "RUT", "Proveedor", " ",
                "Monto", "Documentos", "Gasto", "N°Cheque", "Fecha Cheque", "Banco", "Obs"});
        }
        // Payment id and amount are the numeric columns in both layouts.
        tab.setNumericColumns(new int[]{0, 6});
        // Makes the supplier name column a link keyed by the hidden idProveedor column extracted
        // after loading.
        tab.setLink(4, "Proveedor.nombre", "idProveedor", true, true);
        return tab;
    }

}
