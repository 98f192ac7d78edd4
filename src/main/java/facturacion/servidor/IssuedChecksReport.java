/*
 * Builds the issued-checks report over check payments (PagoC rows with Tipo 'CH'). Each optional
 * argument that is set appends an AND condition to one shared filter string and records a readable
 * report parameter. The type argument then picks one of three queries, and the filter string is
 * appended to every SELECT branch before sort adds the ORDER BY. After loading, the tenth column
 * is hidden, amounts are split into cashed and uncashed totals, and titles and number formatting
 * are applied.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.PaymentKind;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class IssuedChecksReport {
    /**
     * Id arguments use -1 to mean no filter, and ranges, amount and check number use null. cashed
     * is -1 for both kinds, 0 for uncashed and any other value for cashed. Any type other than
     * PaymentKind.standard or PaymentKind.expense selects both kinds.
     */
    public static DataTable buildIssuedChecksReport(DbSession session,
        int sort, int accountId, DateRange checkRange, 
        DateRange paymentRange, int supplierId, int cashed, 
        int type, BigDecimal checkAmount, String checkNumber) 
        throws Exception
    {
        DataTable dt = new DataTable("LISTADO DE CHEQUES EMITIDOS");
        // Holds fragments that each begin with AND and end with a space, so they can follow a
        // WHERE clause directly and precede the ORDER BY.
        String filters = "";

        // Filtro de Cuenta Origen
        if (accountId != -1) {
          filters += "AND e.id="+accountId+" ";
          dt.addParameter("Cuenta Origen", OwnAccountDao.buildDisplayName(session, accountId));
        }

        // Filtro de Período de Pago
        if (paymentRange != null) {
          // Both bounds use >= and <=, so payments dated on the start or the end day are kept.
          filters += "AND a.Fecha>='"
            + DateFormatter.toSqlDate(paymentRange.start)+"' ";
          filters += "AND a.Fecha<='"
            + DateFormatter.toSqlDate(paymentRange.end)+"' ";
          dt.addParameter("Período pago", "" + paymentRange);
        }

        // Filtro de Período de Cheque
        if (checkRange != null) {
          filters += "AND a.FechaCheque>='"
            + DateFormatter.toSqlDate(checkRange.start)+"' ";
          filters += "AND a.FechaCheque<='"
            + DateFormatter.toSqlDate(checkRange.end)+"' ";
          dt.addParameter("Período cheque", "" + checkRange);
        }

        // Filtro de Proveedor
        if(supplierId != -1) {
          filters += "AND a.IdProveedor="+supplierId+" ";
          dt.addParameter("Proveedor", 
            ProveedorDao.queryNombre(session, supplierId));
        }

        // Filtro: Cobrados o no Cobrados
        if (cashed!=-1) {
            // Only 0 selects uncashed checks, and any value other than -1 and 0 falls through to
            // the cashed branch.
            if(cashed == 0) {
                filters += "AND a.FechaCobro IS NULL ";
                dt.addParameter("Filtro", "No cobrados");
            } else {
                filters += "AND a.FechaCobro IS NOT NULL ";
                dt.addParameter("Filtro", "Cobrados");
            }
        }

        // Filtro de Monto
        if (checkAmount != null) {
          filters += "AND a.monto="+checkAmount+" ";
          BigDecimal amountClone = Util.copyDecimal(checkAmount);
          // A whole amount keeps scale 0 for display, while a fractional one is shown with two
          // decimals, for example 12.5 becomes 12.50. The SQL condition above uses the caller's
          // value as given.
          if(amountClone.scale() != 0)
            amountClone = amountClone.setScale(2);
          dt.addParameter("Monto", Util.formatDecimal(amountClone));
        }

        // Filtro de Número de Cheque (comillas escapadas para SQL)
        if (checkNumber != null) {
          filters += "AND a.numero='"+ checkNumber.replace("'", "''") +"' ";
          dt.addParameter("Número", checkNumber);
        }

        String sql;
        // Every branch selects ten columns in the same order: id, payment date, supplier, bank,
        // account number, check number, amount, check date, cashing date and expense id. The
        // index-based reads below depend on that order.
        if (type == PaymentKind.standard) {
          dt.addParameter("Filtro", "pagos estándar(no gastos)");
          // buscar sólo pagos de documentos normales (no gastos)
          sql = "SELECT a.Id AS A_ID, a.Fecha AS A_FECHA, " +
              "c.Nombre, b.Nombre, e.numero, a.Numero, " +
              "a.Monto AS A_MONTO, a.FechaCheque AS A_FECHACHEQUE, " +
              "a.FechaCobro AS A_FECHACOBRO, NULL FROM " +
              "PagoC a, Proveedor c, CuentaOrigenPago d, " +
              "CuentaPropia e, Banco b  " +
              "WHERE a.IdProveedor=c.Id AND " +
              "a.id=d.idPago AND d.idCuenta=e.id AND " +
              "e.idBanco=b.id AND a.Tipo='CH' " + filters;
        } else if(type == PaymentKind.expense) {
          // Expense payments are not joined to Proveedor, so the supplier column is an empty
          // string and the tenth column carries idGasto instead of NULL.
          dt.addParameter("Filtro", "sólo pagos de gastos");
          // buscar sólo pagos de gastos
              sql = "SELECT a.Id AS A_ID, a.Fecha AS A_FECHA, " +
              "'', b.Nombre, e.numero, a.Numero, " +
              "a.Monto AS A_MONTO, a.FechaCheque AS A_FECHACHEQUE, " +
              "a.FechaCobro AS A_FECHACOBRO, a.idGasto FROM " +
              "PagoC a, CuentaOrigenPago d, " +
              "CuentaPropia e, Banco b " +
              " WHERE a.id=d.idPago AND " +
              "d.idCuenta=e.id AND e.idBanco=b.id AND " +
              "a.Tipo='CH' AND a.idGasto IS NOT NULL " + filters; 
        } else {
          // Toda la información disponible (pagos estándar y gastos)
          sql = "SELECT a.Id AS A_ID, a.Fecha AS A_FECHA, " +
              "c.Nombre, b.Nombre, e.numero, a.Numero, " +
              "a.Monto AS A_MONTO, a.FechaCheque AS A_FECHACHEQUE, " +
              "a.FechaCobro AS A_FECHACOBRO, NULL FROM " +
              "PagoC a, Proveedor c, CuentaOrigenPago d, " +
              "CuentaPropia e, Banco b  " +
              "WHERE a.IdProveedor=c.Id AND a.id=d.idPago AND " +
              "d.idCuenta=e.id AND e.idBanco=b.id AND " +
              "a.Tipo='CH' " + filters +
              "UNION ALL " +
              "SELECT a.Id AS A_ID, a.Fecha AS A_FECHA, " +
              "'', b.Nombre, e.numero, " +
              "a.Numero, a.Monto AS A_MONTO, a.FechaCheque AS A_FECHACHEQUE, " +
              "a.FechaCobro AS A_FECHACOBRO, a.idGasto " +
              "FROM PagoC a, CuentaOrigenPago d, " +
              "CuentaPropia e, Banco b  " +
              "WHERE a.id=d.idPago AND d.idCuenta=e.id " +
              "AND e.idBanco=b.id AND a.Tipo='CH' AND " +
              "a.idGasto IS NOT NULL " + filters;
        }

        // Orden
        if(sort == 0) {
          // The ORDER BY uses aliases shared by all branches, so it sorts the whole UNION ALL
          // result in the combined case. A_ID breaks ties between equal dates.
          sql += "ORDER BY A_FECHACHEQUE, A_ID ";
        } else if(sort == 1) {
          sql += "ORDER BY A_FECHA, A_ID ";
        } else if(sort == 2) {
          sql += "ORDER BY A_FECHACOBRO, A_ID";
        } else if(sort == 3) {
          sql += "ORDER BY A_ID";
         } else {
          // Any sort value other than 0 to 3 orders by amount, then payment date, then id.
          sql += "ORDER BY A_MONTO, A_FECHA, A_ID ";
        }

        // Leer documentos del resultado de la consulta
        dt.load(session, sql);

        // Columna invisible idGasto
        dt.moveToHiddenColumn(9, "idGasto");

        // Agregar totales (por cobrado y sin cobrar)
        BigDecimal monto;
        // Rows with a cashing date in column 8 add to totalCobrado and the rest add to
        // totalSinCobrar. For example, checks of 100 cashed and 50 uncashed give Monto Total 150,
        // Monto Cobrado 100 and Monto Sin Cobrar 50.
        BigDecimal totalCobrado=BigDecimal.ZERO;
        BigDecimal totalSinCobrar=BigDecimal.ZERO;

        for(int i=0; i<dt.rowCount(); ++i) {
          // Column 6 is the amount, and columns 0 to 8 keep their query positions because only
          // column 9 was moved to a hidden column.
          monto = dt.getDecimal(i, 6);
          // un cheque sin fecha de cobro no ha sido cargado
          if(dt.getValue(i,8) != null)
            totalCobrado=totalCobrado.add(monto);
          else
            totalSinCobrar=totalSinCobrar.add(monto);
        }

        dt.addTotal("Monto Total", totalSinCobrar.add(totalCobrado));
        dt.addTotal("Monto Cobrado", totalCobrado);
        dt.addTotal("Monto Sin Cobrar", totalSinCobrar);

        // reemplazar nombres de campos por texto más amigable
        dt.setColumnTitles(new String[] {"ID", "F.Emisión", "Proveedor",
                "Banco", "N°Cuenta", "Número",
                "Monto", "F.Cheque", "F.Cobro"});

        // formatear números para mostrarlos correctamente
        dt.formatAmounts(new int[] {0, 6});

        return dt;    
    }
}
