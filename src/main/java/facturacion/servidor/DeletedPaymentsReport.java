/*
 * Builds the listing of deleted supplier and expense payments from PagoEliminadoC as a DataTable.
 * Each active filter adds an AND clause to one shared condition string and a caption for the
 * report. That string is pasted into every branch of a UNION ALL query. After loading, the rows
 * are reshaped by column index: the elimination date and time are merged, the currency code
 * becomes its name, each row gets a description of its allocated documents, and amounts are summed
 * by payment type into the footer. The SQL select lists, the loops after loading and the header
 * arrays share one column order, so they must change together.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.Payment;
import facturacion.ent.PaymentTotals;
import reutil.DateRange;
import reutil.Dates;
import reutil.DbSession;
import reutil.DataTable;
import reutil.DateValue;
import reutil.SqlTime;
import reutil.Util;

public class DeletedPaymentsReport {

    /**
     * A -1 int or a null string or range leaves its filter out. tipoOrden picks the sort order.
     * agrupar picks the shorter select, which has no cheque number, cheque date, bank or remark
     * columns.
     */
    public static DataTable generate(DbSession session, int tipoOrden,
                                    int verSoloGPAsociado,
                                    int idProveedor, DateRange fecha,
                                    int formaPagoPago, String idUsuarioAg,
                                    long nDocOriginal, boolean reporteSimple,
                                    boolean verWeb, boolean verSistema,
                                    boolean verTodoLocal, boolean agrupar,
                                    DateRange periodoElim, String idUsuarioElimin) throws Exception {
        DataTable tab = new DataTable("LISTADO DE PAGOS EMITIDOS ELIMINADOS");
        // Every fragment added here starts with AND and ends with a space, so it can follow any
        // branch's WHERE clause and the ORDER BY added later.
        String condicion = "";
        if(periodoElim != null) {
            condicion += "AND a.FechaElim>='"+Dates.toSql(periodoElim.start)+"' "
                + "AND a.FechaElim<='"+Dates.toSql(periodoElim.end)+"' ";
            tab.addFilter("Período Eliminación", ""+periodoElim);
        }
        if(idUsuarioAg != null) {
            // Single quotes are doubled so the user id stays inside the SQL string literal.
            condicion += "AND a.IdUsuarioAg='"+idUsuarioAg.replace("'", "''")+"' ";
            tab.addFilter("Usuario agregador", UserRemoteService.loadUserName(session, idUsuarioAg));
        }
        if(idUsuarioElimin != null) {
            condicion += "AND a.IdUsuarioElim='"+idUsuarioElimin.replace("'", "''")+"' ";
            tab.addFilter("Usuario eliminador", UserRemoteService.loadUserName(session, idUsuarioElimin));
        }
        if(fecha != null && fecha.start != null) {
            condicion += "AND a.Fecha>='"+Dates.toSql(fecha.start)+"' "
                + "AND a.Fecha<='"+Dates.toSql(fecha.end)+"' ";
            tab.addFilter("Período", ""+fecha);
        }
        if(formaPagoPago != -1) {
            // The numeric form-of-payment option is mapped to the stored type code, which is
            // matched against a.tipo and then turned back into a readable name for the caption.
            String tipoPago = Payment.typeCode(formaPagoPago);
            condicion += "AND a.tipo='"+tipoPago+"' ";
            tab.addFilter("Forma de Pago", Payment.typeName(tipoPago));
        }
        if(idProveedor != -1) {
            condicion += "AND a.idProveedor="+idProveedor+" ";
            tab.addFilter("Proveedor", ProveedorDao.queryNombre(session, idProveedor));
        }
        if(idUsuarioAg != null) {
            condicion += "AND a.IdUsuarioAg='"+idUsuarioAg.replace("'", "''")+"' ";
            tab.addFilter("Usuario(agregador)", UserRemoteService.loadUserName(session, idUsuarioAg));
        }
        if(nDocOriginal != -1) {
            // Keeps deleted payments whose DetallePagoElimC detail rows refer to the given
            // document number.
            condicion += "AND a.id IN (SELECT b.IdPagoElim FROM DetallePagoElimC b WHERE nDoc="+nDocOriginal+") ";
            tab.addFilter("N°Documento", ""+nDocOriginal);
        }
        String sql;
        if(agrupar) {
            // Rows with a supplier are tagged 'P' and take the supplier name. Rows without one are
            // tagged 'G', get a blank name and carry a.idGasto in the last column, which is
            // otherwise NULL.
            sql = "SELECT a.id AS A_ID, a.fechaElim AS A_FECHAELIM, a.horaElim AS A_HORAELIM, "
                + "a.idPago AS A_IDPAGO, a.Fecha AS A_FECHA, "
                + "a.Tipo, 'P', b.Nombre AS B_NOMBRE, a.tipoMoneda, a.Monto AS A_MONTO, '', NULL "
                + "FROM PagoEliminadoC a, Proveedor b WHERE a.idProveedor=b.id "
                + condicion
                + "UNION ALL "
                + "SELECT a.id AS A_ID, a.fechaElim AS A_FECHAELIM, a.horaElim AS A_HORAELIM, "
                + "a.idPago AS A_IDPAGO, a.Fecha AS A_FECHA, "
                + "a.Tipo, 'G', '' AS B_NOMBRE, "
                + "a.tipoMoneda, a.Monto AS A_MONTO, '', a.idGasto "
                + "FROM PagoEliminadoC a WHERE a.idProveedor IS NULL "
                + condicion;
        } else {
            // Cheques and vales vista with a supplier take their bank from CuentaPropia through
            // a.idCuenta. Other rows get blanks in the number, cheque date and bank columns. All branches keep the
            // same column order so the index-based handling lines up.
            sql = "SELECT a.id AS A_ID, a.fechaElim AS A_FECHAELIM, a.horaElim AS A_HORAELIM, "
                + "a.idPago AS A_IDPAGO, a.Fecha AS A_FECHA, "
                + "a.Tipo, 'P', b.Nombre AS B_NOMBRE, a.tipoMoneda, a.Monto AS A_MONTO, '', NULL, a.numero, a.fechaCheque, e.nombre, a.comentario "
                + "FROM PagoEliminadoC a, Proveedor b, CuentaPropia d, Banco e "
                + "WHERE a.IdProveedor=b.Id AND a.idCuenta=d.id AND d.idBanco=e.id "
                + "AND (a.tipo='CH' OR a.tipo='VV') "
                + condicion
                + "UNION ALL "
                + "SELECT a.id AS A_ID, a.fechaElim AS A_FECHAELIM, a.horaElim AS A_HORAELIM, "
                + "a.idPago AS A_IDPAGO, a.Fecha AS A_FECHA, "
                + "a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
                + "a.tipoMoneda, a.Monto AS A_MONTO, '', NULL, "
                + "'', NULL, '', a.comentario "
                + "FROM PagoEliminadoC a, Proveedor b "
                + "WHERE a.IdProveedor=b.Id "
                + " AND (a.tipo<>'CH' AND a.tipo<>'VV') "
                + condicion
                + "UNION ALL "
                + "SELECT a.id AS A_ID, a.fechaElim AS A_FECHAELIM, a.horaElim AS A_HORAELIM, "
                + "a.idPago AS A_IDPAGO, a.Fecha AS A_FECHA, "
                + "a.Tipo, 'G', '' AS B_NOMBRE, "
                + "a.tipoMoneda, a.Monto AS A_MONTO, '', a.idGasto, "
                + "'', NULL, '', a.comentario "
                + "FROM PagoEliminadoC a WHERE a.idProveedor IS NULL "
                + condicion;
        }
        //orden del reporte
        if (tipoOrden == 0) {
            // A_ID is the last key in each ordering, so rows that tie on the other keys still come
            // back in a fixed order; the aliases come from the first SELECT of the union.
            sql += "ORDER BY A_FECHAELIM, A_HORAELIM, A_ID";
        } else if (tipoOrden == 1) {
            sql += "ORDER BY A_IDPAGO, A_ID";
        } else {
            sql += "ORDER BY A_MONTO, A_FECHAELIM, A_HORAELIM, A_ID";
        }
        tab.load(session, sql);
        // The names are set while the indexes still match the select list, and the lookups by name
        // below keep working after columns move.
        tab.nameColumn(11, "idGasto");
        tab.nameColumn(8, "tipoMoneda");
        // Column 0 is taken out as the hidden named column id; the loop below reads the
        // elimination date at index 0 and its time at 1.
        tab.extractColumn(0, "id");
        for(int i=0; i < tab.rowCount(); i++) {
            DateValue fechaElim = tab.getDate(i, 0);
            SqlTime horaElim = tab.getTime(i, 1);
            tab.setValue(i, 0, fechaElim+" "+horaElim);
        }
        // With the time folded into column 0, dropping column 1 leaves the layout the headers
        // expect: 0 date-time, 1 payment id, 2 date, 3 type, 4 P/G tag, 5 name, 6 currency, 7
        // amount, 8 documents, 9 expense id.
        tab.removeColumn(1);
        PaymentTotals sinDesctos = new PaymentTotals();
        PaymentTotals descuentosFactoring = new PaymentTotals();
        for(int i=0; i < tab.rowCount(); i++) {
            int tipoMoneda = tab.getNamedInt(i, "tipoMoneda");
            tab.setValue(i, 6, Util.currencyName(tipoMoneda));
            int idPago = tab.getNamedInt(i, "id");
            String error="";
            BigDecimal monto = tab.getDecimal(i, 7);
            // The documents the deleted payment had been applied to are described from its id,
            // amount and currency; the text fills the blank documents column.
            error += DeletedSupplierPaymentStore.describeAllocations(session, idPago, monto, tipoMoneda);
            tab.setValue(i, 8, error);
            // Each amount is filed under its payment type code from column 3, which feeds both the
            // grand total and the per-type lines written below.
            sinDesctos.add(monto, tab.getValue(i, 3)+"");
        }
        // The factoring caption and section are used only when that accumulator's total is
        // nonzero; otherwise the plain caption is shown.
        if(descuentosFactoring.total().compareTo(BigDecimal.ZERO) != 0) {
            tab.addTotal("Monto Total(sin descuentos ni pagos de factoring de cheques)", sinDesctos.sum(false));
        } else {
            tab.addTotal("Monto Total(sin descuentos)", sinDesctos.sum(false));
        }
        tab.addSummaryLine("", "");
        // Writes the per-type breakdown of the accumulated amounts under a blank separator line.
        sinDesctos.writeTo(tab, false, true);
        if(descuentosFactoring.total().compareTo(BigDecimal.ZERO) != 0) {
            tab.addSummaryLine("", "");
            tab.addTotal("Monto Recibido de Factoring de Cheques", descuentosFactoring.total());
            tab.addSummaryLine("", "");
            descuentosFactoring.writeDetailTo(tab, false);
        }
        if(agrupar) {
            tab.setHeaders(new String[]{"Fecha-Hora Elim", "ID Pago", "Fecha", "Tipo",
                "GP", "Proveedor", " ", "Monto", "Documentos", "ID Gasto"});
            // Payment id, amount and expense id are the numeric columns in both layouts.
            tab.setNumericColumns(new int[]{1, 7, 9});
        } else {
            tab.setHeaders(new String[]{"Fecha-Hora Elim", "ID Pago", "Fecha", "Tipo",
                "GP", "Proveedor", " ", "Monto", "Documentos", "ID Gasto", "N°Cheque", "Fecha Cheque", "Banco", "Obs"});
            tab.setNumericColumns(new int[]{1, 7, 9});
        }
        return tab;
    }

}
