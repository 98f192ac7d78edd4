/*
 * Lists purchase documents with their amounts, outstanding balance and a text summary of the
 * payments applied to each. The filters build a shared condition string, and the flags choose
 * which pieces join the UNION ALL: invoices with debit notes, credit notes, and fee receipts.
 * After loading, each row's payments are fetched through one reused Statement. The amount columns
 * are then summed into the summary, and the breakdown columns are dropped before titling.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.Statement;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;

public class PurchaseDocumentReport {

    /**
     * exclBH takes precedence over soloBH when both are set; with neither set, fee receipts are
     * appended after the other documents.
     */
    public static DataTable buildPaymentListing(DbSession sess, int sortOrder, int idProveedor,
            DateRange emision, DateRange vencto, DateRange registro,
            boolean exclBH, boolean soloBH, boolean exclNC, boolean soloDeuda, boolean retenido)
            throws Exception {
        DataTable dtab = new DataTable("LISTADO DE DOCUMENTOS DE COMPRA, CON INFO DE PAGOS");

        String cond = "";

        if (idProveedor != -1) {
            cond += "AND a.idProveedor=" + idProveedor + " ";
            dtab.addHeaderInfo("Proveedor", ProveedorDao.queryNombre(sess, idProveedor));
        }
        if (emision != null) {
            cond += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(emision.start) + "' ";
            cond += "AND a.FechaEmision<='" + DateFormatter.toSqlDate(emision.end) + "' ";
            dtab.addHeaderInfo("Período Emisión", "" + emision);
        }
        if (vencto != null) {
            cond += "AND a.FechaVencimiento>='" + DateFormatter.toSqlDate(vencto.start) + "' ";
            cond += "AND a.FechaVencimiento<='" + DateFormatter.toSqlDate(vencto.end) + "' ";
            dtab.addHeaderInfo("Período Vencto.", "" + vencto);
        }
        if (registro != null) {
            cond += "AND a.FechaRegistro>='" + DateFormatter.toSqlDate(registro.start) + "' ";
            cond += "AND a.FechaRegistro<='" + DateFormatter.toSqlDate(registro.end) + "' ";
            dtab.addHeaderInfo("Período Registro", "" + registro);
        }

        if (exclBH) {
            dtab.addHeaderInfo("Filtro", "no se incluyen boletas de honorarios");
        }
        if (soloBH) {
            dtab.addHeaderInfo("Filtro", "sólo boletas de honorarios");
        }
        // Cancelada is treated as a 0/1 flag, both here and in the balance expression below.
        if (soloDeuda) {
            cond += "AND a.Cancelada=0 ";
            dtab.addHeaderInfo("Filtro", "Sólo documentos con deuda");
        }

        // Captured before the pagoRet clause is added, for use by the credit-note branch.
        String condSinRetenido = cond;
        if (retenido) {
            cond += "AND a.pagoRet=1 ";
            dtab.addHeaderInfo("Filtro", "con pago retenido");
        }

        // Both SELECTs produce eighteen columns in the same order. The balance is (amount - paid)
        // * (1 - Cancelada): 1000 with 400 paid gives 600 while open, and 0 once Cancelada is 1.
        // Fee receipts use Liquido as the amount and put Liquido and Impuesto in the Neto and
        // ImpAdic positions.
        String sql_bhc = "SELECT a.Tipo AS A_TIPO, a.IdProveedor AS A_IDPROVEEDOR, " +
            "a.FechaEmision AS A_FECHAEMISION, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
            "a.Numero AS A_NUMERO, ''||a.numero, b.Rut AS B_RUT, " +
            "b.Nombre AS B_NOMBRE, a.Liquido AS A_MONTO, " +
            "(a.Liquido-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, " +
            "0, 0, 0, a.Liquido, 0, a.Impuesto, a.IdDoc " +
            "FROM BoletaHC a, Proveedor b WHERE a.IdProveedor=b.Id " + cond;

        String sql_fc_nd_c = "SELECT a.Tipo AS A_TIPO, a.IdProveedor AS A_IDPROVEEDOR, " +
            "a.FechaEmision AS A_FECHAEMISION, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
            "a.numero AS A_NUMERO, a.numeroReal, b.rut AS B_RUT, " +
            "b.Nombre AS B_NOMBRE, a.Monto AS A_MONTO, " +
            "(a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, " +
            "a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.IdDoc " +
            "FROM FacturaC a, Proveedor b WHERE a.IdProveedor=b.Id " + cond +

            "UNION ALL SELECT a.Tipo AS A_TIPO, a.IdProveedor AS A_IDPROVEEDOR, " +
            "a.FechaEmision AS A_FECHAEMISION, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
            "a.Numero AS A_NUMERO, ''||a.numero, b.Rut AS B_RUT, " +
            "b.Nombre AS B_NOMBRE, a.Monto AS A_MONTO, " +
            "(a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, a.RecargoNEX, " +
            "a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.IdDoc " +
            "FROM NotaDC a, Proveedor b WHERE a.IdProveedor=b.Id " + cond;

        // Credit notes are left out whenever retenido is set; when included, their amounts and
        // balance are negated so they offset the other documents in the column sums, and their due
        // date is NULL.
        if (!exclNC && !retenido) {
            // Credit notes ignore the retained-payment filter
            sql_fc_nd_c += "UNION ALL SELECT a.Tipo AS A_TIPO, a.IdProveedor AS A_IDPROVEEDOR, " +
                "a.FechaEmision AS A_FECHAEMISION, " +
                "NULL AS A_FECHAVENCIMIENTO, a.Numero AS A_NUMERO, " +
                "''||a.numero, b.Rut AS B_RUT, b.Nombre AS B_NOMBRE, " +
                "-a.Monto AS A_MONTO, -(a.Monto-a.MontoPagado)*(1-a.Cancelada), " +
                "a.Cancelada, -a.RecargoNEX, -a.DescuentoNEX, -a.Exento, " +
                "-a.Neto, -a.Iva, -a.ImpAdic, a.IdDoc FROM NotaCC a, Proveedor b " +
                "WHERE a.IdProveedor=b.Id " + condSinRetenido;
        }

        String  sql = "";
        if (exclBH) {
            sql = sql_fc_nd_c;
        } else if (soloBH){
            sql = sql_bhc;
        } else {
            sql = sql_fc_nd_c +
            "UNION ALL " +

            sql_bhc;
        }

        if (sortOrder == 0) {
            sql += "ORDER BY A_FECHAEMISION, B_NOMBRE, A_IDPROVEEDOR, A_TIPO, A_NUMERO ";
        } else if (sortOrder == 1){
            sql += "ORDER BY B_NOMBRE, A_IDPROVEEDOR, A_TIPO, A_NUMERO ";
        } else if (sortOrder == 2){
            sql += "ORDER BY B_NOMBRE, A_IDPROVEEDOR, A_FECHAEMISION, A_TIPO, A_NUMERO ";
        } else if (sortOrder == 3) {
            sql += "ORDER BY B_NOMBRE, A_IDPROVEEDOR, A_FECHAVENCIMIENTO, A_TIPO, A_NUMERO ";
        } else if (sortOrder == 4){
            sql += "ORDER BY A_FECHAVENCIMIENTO, B_NOMBRE, A_IDPROVEEDOR, A_TIPO, A_NUMERO ";
        } else if (sortOrder == 5){
            sql += "ORDER BY A_TIPO, A_NUMERO, B_NOMBRE, A_IDPROVEEDOR ";
        } else {
            // Any sortOrder outside 0 to 5 sorts by amount.
            sql += "ORDER BY A_MONTO, A_FECHAEMISION, A_TIPO, A_NUMERO ";
        }
        dtab.loadQuery(sess, sql);
        // Taking numero (4) and IdProveedor (1) out as keys leaves type at 0, amount at 6, balance
        // at 7, Cancelada at 8, the breakdown at 9 to 14 and IdDoc at 15, which the loop and sums
        // below rely on.
        dtab.extractKeyColumn(4, "numero");

        dtab.extractKeyColumn(1, "IdProveedor");

        dtab.copyKeyColumn(0, "Tipo");

        String pagos, tipoPago;
        int idDoc, tipo, i, idPago, pagoVuelta;
        long monto;
        ResultSet rsetAux;
        // One Statement serves every per-row query; under JDBC, each executeQuery on it closes the
        // previous ResultSet, so only one is open at a time.
        Statement stmt = DbHelper.createStatement(sess);;
        for (i=0; i<dtab.getRowCount(); i++) {
            pagos = "";
            // The type code must be read before its name overwrites column 0 two lines down.
            tipo = ((Integer) dtab.getValue(i, 0)).intValue();
            idDoc = ((Integer) dtab.getValue(i, 15)).intValue();
            dtab.setValue(i, 0, (Object) DocumentType.getName(tipo));
            rsetAux = stmt.executeQuery("SELECT a.*, b.Tipo, b.Fecha FROM " +
                "DetallePagoC a, PagoC b WHERE a.IdDoc=" + idDoc +
                " AND a.IdPago=b.Id");
            // pagoVuelta counts payments so a space separates entries from the second one on; two
            // payments render as T12($500,date) T15($300,date), giving the payment type, its id,
            // the amount and the formatted date.
            pagoVuelta = 0;
            while (rsetAux.next()) {
                pagoVuelta++;
                idPago = rsetAux.getInt("IdPago");
                monto = rsetAux.getLong("Monto");
                tipoPago = rsetAux.getString("Tipo");
                pagos += ((pagoVuelta>=2) ? " " : "") + tipoPago + idPago + "($" + monto +
                    "," + DateValue.formatColumn(rsetAux, "Fecha") + ")";
            }
            // The payment text goes into column 8, replacing the Cancelada flag, which the report
            // no longer needs.
            dtab.setValue(i, 8, (Object) pagos);
        }
        stmt.close();

        // Sums are taken before the breakdown columns are removed; credit-note rows are negative
        // and reduce each total.
        long monto_total = dtab.sumColumn(6);
        long monto_impago = dtab.sumColumn(7);
        long recargos = dtab.sumColumn(9);
        long descuentos = dtab.sumColumn(10);
        long exento = dtab.sumColumn(11);
        long neto = dtab.sumColumn(12);
        long iva = dtab.sumColumn(13);
        long imp = dtab.sumColumn(14);
        dtab.addSummaryAmount("Recargos globales (s/IVA)", recargos);
        dtab.addSummaryAmount("Descuentos globales (s/IVA)", descuentos);
        dtab.addSummaryAmount("Exento", exento);
        dtab.addSummaryAmount("Neto", neto);
        dtab.addSummaryAmount("IVA", iva);
        dtab.addSummaryAmount("Impuestos adic.", imp);
        dtab.addSummaryAmount("Monto Total", monto_total);
        dtab.addSummaryAmount("Monto Impago", monto_impago);

        // Removes IdDoc and the breakdown columns from the end backwards, leaving the nine titled
        // columns.
        for (i=15; i>=9; i--) dtab.removeColumn(i);

        String[] cols = {"Doc", "Fecha", "Vencto", "Número", "RUT",
            "Proveedor", "Monto", "Saldo", "Pagos"};
        dtab.setColumnTitles(cols);
        // Número, Monto and Saldo are the numeric columns of the final layout.
        dtab.setNumericColumns(new int[] {3, 6, 7});
        dtab.setColumnLink(5, "Proveedor.nombre", "idProveedor");
        return dtab;
    }
}
