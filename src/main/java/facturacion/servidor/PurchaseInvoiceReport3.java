/*
 * Lists purchase invoices with amount and unpaid balance, optionally filtered by supplier, issue
 * or due date range, pending or overdue status and a withheld-payment flag, and attaches the
 * payments made against each invoice. Payments appear either as one text cell per invoice or, when
 * conPagos is set, as separate columns with one row per payment, extra rows being inserted under
 * the invoice. One Statement is reused for every per-invoice payment query and closed after the
 * loop. Totals are taken afterwards, and which columns are removed and titled depends on the same
 * conPagos flag.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.Statement;

public class PurchaseInvoiceReport3 {
    public static reutil.DataTable buildPurchaseInvoiceReport(
            reutil.DbSession sesion,
            int orden,
            int idProvTodos,
            reutil.DateRange rango,
            reutil.DateRange rangoVcto,
            boolean pendientes,
            boolean vencidos,
            boolean filtroPagoRet,
            boolean conPagos) throws Exception {

        reutil.DataTable resp = new reutil.DataTable("LISTADO DE FACTURAS DE COMPRA");

        // The balance expression yields monto minus montoPagado while cancelada is 0, and 0 when
        // it is 1; e.g. monto 1000 with 400 paid gives 600, or 0 once cancelled.
        String sql = "SELECT a.tipo, a.idProveedor, a.fechaEmision, a.fechaVencimiento, "
                + "a.numero, a.numeroReal, b.rut, b.nombre, a.monto, "
                + "(a.monto-a.montoPagado)*(1-a.cancelada), a.Cancelada, "
                + "a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, "
                + "a.IdDoc, "
                + // (15) id del documento, para buscar sus pagos
                "'', '', '', '', '', '', '', '', '' " // 9 columnas para los pagos relativos al documento
                + // (16) idPago, (17) tipo,
                // (18)  fecha, (19) $ pagado doc, (20) $ pagado, (21) numero, (22) fecha cheque
                // (23) nombre banco (en cuenta propia), (24) número cuenta (en cuenta propia)
                "FROM FacturaC a, Proveedor b "
                + "WHERE a.IdProveedor=b.Id ";

        // Filters go straight into sql here; -1 skips the supplier and a null range skips its date
        // bounds.
        if (idProvTodos != -1) {
            sql += "AND a.idProveedor=" + idProvTodos + " ";
            resp.addHeader("Proveedor",
                    ProveedorDao.queryNombre(sesion, idProvTodos));
        }

        if (rango != null) {
            sql += "AND a.FechaEmision>='" + reutil.DateFormatter.toSql(rango.start) + "' ";
            sql += "AND a.FechaEmision<='" + reutil.DateFormatter.toSql(rango.end) + "' ";

            resp.addHeader("Período Emisión", "" + rango);
        }

        if (rangoVcto != null) {
            sql += "AND a.FechaVencimiento>='" + reutil.DateFormatter.toSql(rangoVcto.start) + "' ";
            sql += "AND a.FechaVencimiento<='" + reutil.DateFormatter.toSql(rangoVcto.end) + "' ";

            resp.addHeader("Período Vencto.", "" + rangoVcto);
        }

        if (pendientes) {
            sql += "AND a.Cancelada=0 ";

            resp.addHeader("Filtro", "Sólo documentos con deuda");
        }

        // Also requires cancelada 0, so it narrows like pendientes plus a due date on or before
        // that of a newly built DateValue.
        if (vencidos) {
            sql += "AND a.cancelada=0 AND a.fechaVencimiento<='" + new reutil.DateValue().toSqlString() + "' ";

            resp.addHeader("Filtro", "Sólo facturas vencidas");
        }

        if (filtroPagoRet) {
            sql += "AND a.pagoRet=1 ";

            resp.addHeader("Filtro", "c/pago retenido");
        }

        // Any other orden adds no ORDER BY.
        if (orden == 0) {
            sql += "ORDER BY a.FechaEmision, b.Nombre, a.Numero ";
        } else if (orden == 1) {
            sql += "ORDER BY b.Nombre, a.FechaEmision ";
        } else if (orden == 2) {
            sql += "ORDER BY a.Monto, a.FechaEmision ";
        } else if (orden == 3) {
            sql += "ORDER BY a.FechaVencimiento, b.Nombre, a.Numero ";
        }

        resp.loadQuery(sesion, sql);


        // After extracting numero and the supplier id the layout is: type 0, dates 1 and 2,
        // numeroReal 3, rut 4, name 5, monto 6, balance 7, cancelada 8, Recargo 9, Descuento 10,
        // Exento 11 to ImpAdic 14, IdDoc 15, payment slots 16 to 24.
        resp.extractColumn(4, "numero");
        resp.extractColumn(1, "idProveedor");
        resp.copyColumn(0, "tipo");

        // Each executeQuery on a JDBC Statement closes its previous ResultSet, so every row's
        // payment results are read completely before the next query runs.
        Statement st = reutil.DbHelper.createStatement(sesion);

        for (int x=0; x<resp.getRowCount(); x++) {
            resp.setValue(x, 0, facturacion.ent.DocumentType.getName(resp.getHiddenValue(x,"tipo")));

            int idDoc = (Integer)resp.getValue(x,15);

            if (!conPagos) {
                // agregar todos los pagos en una misma celda
                String strPagosTotal="";
                ResultSet rs = st.executeQuery("SELECT a.*, b.Tipo, b.Fecha FROM DetallePagoC a, PagoC b WHERE a.IdDoc=" + idDoc + " AND a.IdPago=b.Id");
                int cont=0;
                while (rs.next()) {
                    cont++;
                    int idPago = rs.getInt("IdPago");
                    long montoDoc = rs.getLong("Monto");
                    String tipoPago = rs.getString("Tipo");
                    reutil.DateValue fecha = reutil.DateValue.fromResultSet(rs,"Fecha");

                    // Each payment renders as type, id, then the amount applied to this invoice
                    // and the payment date; e.g. type T, id 15, 5000 gives T15($5000,fecha), and
                    // from the second entry on a space separates them.
                    String pagosDoc = tipoPago+idPago+"($"+montoDoc+","+fecha+")";
                    if (cont>=2)
                        pagosDoc=" "+pagosDoc;

                    strPagosTotal += pagosDoc;
                }

                // The text goes into column 8, which held cancelada; the non-conPagos branch later
                // keeps only columns 0 to 8, so it becomes the Pagos column.
                resp.setValue(x, 8, strPagosTotal);

            } else {
                // Three UNION ALL branches cover payments from an own account with a bank (bank
                // name and account number filled), from an own account without a bank, and with no
                // origin-account row at all (both blank), ordered by payment date then id.
                ResultSet rs = st.executeQuery("SELECT a.id AS A_ID, a.tipo, a.fecha AS A_FECHA, b.monto AS B_MONTO, a.monto AS A_MONTO, a.numero, a.fechaCheque, e.nombre AS C_NOMBRE, d.numero AS D_NUMERO FROM PagoC a, DetallePagoC b, CuentaOrigenPago c, CuentaPropia d, Banco e WHERE a.id=b.idPago AND a.id=c.idPago AND c.idCuenta=d.id AND d.idBanco=e.id AND b.IdDoc=" + idDoc + " UNION ALL SELECT a.id AS A_ID, a.tipo, a.fecha AS A_FECHA, b.monto AS B_MONTO, a.monto AS A_MONTO, a.numero, a.fechaCheque, '' AS C_NOMBRE, '' AS D_NUMERO FROM PagoC a, DetallePagoC b, CuentaOrigenPago c, CuentaPropia d WHERE a.id=b.idPago AND a.id=c.idPago AND c.idCuenta=d.id AND d.idBanco IS NULL AND b.IdDoc=" + idDoc + " UNION ALL SELECT a.id AS A_ID, a.tipo, a.fecha AS A_FECHA, b.monto AS B_MONTO, a.monto AS A_MONTO, a.numero, a.fechaCheque, '' AS C_NOMBRE, '' AS D_NUMERO FROM PagoC a, DetallePagoC b WHERE a.id=b.idPago AND a.id NOT IN (SELECT idPago FROM CuentaOrigenPago) AND b.IdDoc=" + idDoc + " ORDER BY A_FECHA, A_ID");

                // generar múltiples filas para mostrar más de un pago relativo al mismo documento
                int cont=0;
                while (rs.next()) {
                    cont++;
                    // The first payment fills the invoice's own row; each later one gets a new row
                    // right below and x moves onto it, so the outer loop resumes after the last
                    // inserted row. An invoice without payments keeps empty slots.
                    if (cont>=2) {
                        resp.insertRow(x+1, true);
                        x++;
                    }

                    int idPago = rs.getInt("A_ID");
                    String tipo = rs.getString("tipo");
                    reutil.DateValue fechaPago = reutil.DateValue.fromResultSet(rs, "A_FECHA");
                    long montoDoc = rs.getLong("B_MONTO");
                    long montoPago = rs.getLong("A_MONTO");
                    String numero = rs.getString("numero");
                    reutil.DateValue fechaCheque = reutil.DateValue.fromResultSet(rs, "fechaCheque");
                    String nombreBanco = rs.getString("C_NOMBRE");
                    String numCuenta = rs.getString("D_NUMERO");

                    resp.setValue(x, 16, idPago);
                    resp.setValue(x, 17, tipo);
                    resp.setValue(x, 18, fechaPago);
                    resp.setValue(x, 19, montoDoc);
                    // B_MONTO is the part applied to this invoice, A_MONTO the whole payment.
                    resp.setValue(x, 20, montoPago);
                    resp.setValue(x, 21, numero);
                    resp.setValue(x, 22, fechaCheque);
                    resp.setValue(x, 23, nombreBanco);
                    resp.setValue(x, 24, numCuenta);
                }

            }
        }


        st.close();


        // Monto Total comes from monto at column 6 and Monto Impago from the balance at column 7.
        long totFact = resp.sumColumn(6);
        long totFactPend = resp.sumColumn(7);

        long exento = resp.sumColumn(11);
        long neto = resp.sumColumn(12);
        long iva = resp.sumColumn(13);
        long impAdic = resp.sumColumn(14);

        resp.addTotal("Exento", exento);
        resp.addTotal("Neto", neto);
        resp.addTotal("IVA", iva);
        resp.addTotal("Impuestos adic.", impAdic);
        resp.addTotal("Monto Total", totFact);
        resp.addTotal("Monto Impago", totFactPend);

        if (conPagos) {
            // Removes IdDoc down to cancelada from the top so indices don't shift, leaving the
            // payment slots at 8 to 16 beside the 17 titles.
            for (int x=15; x>=8; x--)
                resp.removeColumn(x);
            resp.setColumnTitles(new String[]{"Doc", "Fecha", "Vencto", "Número", "RUT", "Proveedor", "Monto", "Saldo", "ID Pago", "Tipo", "Fecha", "$ Pago Doc", "$ Pago Total", "N°Cheque", "Fecha Cheque", "Banco", "N°Cuenta"});
            resp.setNumericColumns(new int[]{3, 6, 7, 8, 11, 12});
            resp.setLink(5, "Proveedor.nombre", "idProveedor");
        } else {
            // Removes 24 down to 9, keeping columns 0 to 8 with the payment text last.
            for (int x=24; x>=9; x--)
                resp.removeColumn(x);
            resp.setColumnTitles(new String[]{"Doc", "Fecha", "Vencto", "Número", "RUT", "Proveedor", "Monto", "Saldo", "Pagos"});
            resp.setNumericColumns(new int[]{3, 6, 7});

            resp.setLink(5, "Proveedor.nombre", "idProveedor");
        }


        return resp;

    }
}
