/*
 * Computes a variable-rental dispenser charge for each client branch. Branches are listed with
 * optional client and client-type filters, and the count of variable dispensers up to the period
 * end is read for each one. Branches with none are removed. For the rest, the replacement products
 * delivered on dispatch guides within the period are summed and priced at a fixed unit price, and
 * the sum of the total column becomes the amount to invoice.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import reutil.DataTable;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

public class VariableRentalBilling {

    /**
     * intervalo must not be null, since both its start and its end are read in the loop; -1
     * disables the client or client-type filter.
     */
    public static DataTable buildRentalBillingReport(DbSession conn, int campoOrden, DateRange intervalo, int idCliente, int idTipoCliente) throws Exception {
        DataTable tr = new DataTable("INFORME PARA FACTURACI" + (char) 211 + "N DE ARRIENDO VARIABLE DISPENSADORES, POR SUCURSAL");
        String c = "";
        if (idCliente != -1) {
            c += "AND a.id=" + idCliente + " ";
            tr.addInfo("Cliente", ClienteServicio.consultarNombre(conn, idCliente));
        }
        if (idTipoCliente != -1) {
            c += "AND a.idTipoCliente=" + idTipoCliente + " ";
            tr.addInfo("Tipo Cliente", CustomerTypeService.queryName(conn, idTipoCliente));
        }
        // The five empty-string literals reserve the cells the loop fills; setValue index 3 onward
        // matches the header array from "Cant.Disp.".
        String sql = "SELECT a.id, b.id, a.rut, a.nombre, b.nombre, '', '', '', '', '' "
                + "FROM Cliente a, SucursalCliente b "
                + "WHERE a.id=b.idCliente " + c + " ";
        if (campoOrden == 0) {
            sql += "ORDER BY a.nombre, a.rut, b.nombre";
        } else if (campoOrden == 1) {
            sql += "ORDER BY a.rut, a.nombre, b.nombre";
        }
        tr.load(conn, sql);
        tr.setColumnName(1, "idSucursalCliente");
        tr.setColumnName(0, "idCliente");
        BigDecimal reposiciones;
        BigDecimal cantidadRepxDisp;
        BigDecimal precioLinea = new BigDecimal(4500);
        for (int i = 0; i < tr.rowCount(); i++) {
            int id = tr.getInteger(i, "idCliente");
            int idSuc = tr.getInteger(i, "idSucursalCliente");
            // The query returns both sent and returned sums, but only column 0 is used as the
            // count: variable dispensers sent on guides issued up to intervalo.end.
            long cantDisp = DbHelper.query(conn, "SELECT SUM(b.cantEnviadaVariable), "
                    + "SUM(b.cantRetVariable) "
                    + "FROM GuiaV a, MovDisp b "
                    + "WHERE a.numero=b.nDoc "
                    + "AND a.tipo=b.tipoDoc "
                    + "AND a.idSucursalCliente=" + idSuc + " "
                    + "AND a.fechaEmision<=" + intervalo.end.toSqlLiteral()).columnTotal(0);
            // Branches with a zero or negative count are dropped, which also keeps the division
            // below from dividing by zero.
            if (cantDisp <= 0) {
                tr.removeRow(i);
                --i;//la fila se borró, repetir este índice.
                continue;
            }
            // Replacements are the quantities on guide detail lines whose product has
            // esReposicion=1, issued within the period, with both ends included.
            reposiciones = Util.toDecimal(DbHelper.query(conn, "SELECT b.cantidad "
                    + "FROM GuiaV a, DetalleGV b, Producto c "
                    + "WHERE a.numero=b.nDoc "
                    + "AND a.tipo=b.tipoDoc "
                    + "AND b.idProducto=c.id "
                    + "AND a.idSucursalCliente=" + idSuc + " "
                    + "AND a.fechaEmision>=" + intervalo.start.toSqlLiteral() + " "
                    + "AND a.fechaEmision<=" + intervalo.end.toSqlLiteral() + " "
                    + "AND c.esReposicion=1").sumDecimal(0));
            // Replacements per dispenser are rounded half-up to a whole number: 25 over 4 is 6.25,
            // which gives 6, and 26 over 4 is 6.5, which gives 7.
            cantidadRepxDisp = reposiciones.divide(new BigDecimal(cantDisp), 0, BigDecimal.ROUND_HALF_UP);
            // The charge is replacements times the fixed 4500 price, e.g. 25 * 4500 = 112500; the
            // per-dispenser ratio is shown but does not enter into it.
            BigDecimal valor = Util.toDecimal(reposiciones.multiply(precioLinea));
            tr.setValue(i, 3, cantDisp);
            tr.setValue(i, 4, reposiciones);
            tr.setValue(i, 5, precioLinea.longValue());
            tr.setValue(i, 6, cantidadRepxDisp);
            tr.setValue(i, 7, valor);

        }
        tr.addInfo("Total a Facturar", tr.columnTotal(7));
        tr.setHeaders(new String[]{"RUT", "Cliente", "Sucursal", "Cant.Disp.", "Cant.Rep.", "$ Arr.Unit.", "Cant.Rep.x Disp", "Total"});
        tr.setNumericColumns(new int[]{3, 4, 5, 6, 7});
        tr.setLookupColumn(1, "Cliente.nombre", "idCliente");
        return tr;
    }
}
