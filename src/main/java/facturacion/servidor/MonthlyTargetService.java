/*
 * Maintains per-seller monthly net targets in MetaMensualVend, keyed by month, year and seller id.
 * Every public method runs inside one transaction opened with beginTransaction and ended with
 * commitTransaction, and exceptions are passed to DbHelper.wrapException. rebuildMonth replaces a
 * whole month by copying the previous month's targets. The other methods add, change or remove a
 * single seller's target.
 */
package facturacion.servidor;

import facturacion.ent.MonthlyTarget;
import java.sql.SQLException;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Permisos;

public class MonthlyTargetService {
    public void rebuildMonth(DbSession session, int month, int year) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            // A DateValue built with no arguments, with its day set to 1, is the bound that the
            // target month is compared against.
            DateValue currentMonthStart = new DateValue();
            currentMonthStart.day = 1;
            DateValue targetMonth = new DateValue(1, month, year);
            DateValue previousMonth = DateFormatter.addMonths(targetMonth, -1);
            // Holders of right 125 skip both checks. Otherwise right 124 is required, and even
            // with it only months not earlier than that bound may be rebuilt.
            if (!Permisos.hasRight(125)) {
                if (!Permisos.hasRight(124)) {
                    throw new AppException("No tiene permiso para asignar metas.");
                }
                if (targetMonth.compareTo(currentMonthStart) < 0) {
                    throw new AppException("No tiene permiso para asignar metas en meses anteriores.");
                }
            }
            // All existing targets of the month are removed first, so the copy below fully
            // replaces them. If the previous month has no targets, the month ends up empty.
            DbHelper.executeUpdate(session, "DELETE FROM MetaMensualVend WHERE mes=" + month + " AND ano=" + year);
            // Copies the previous month's targets of current sellers into the given month
            DataTable table = DbHelper.queryTable(session, "SELECT idVendedor, neto FROM MetaMensualVend WHERE mes=" + previousMonth.mes + " AND ano=" + previousMonth.year + " AND idVendedor IN (SELECT idEmpleado FROM Vendedor)");
            // Column 0 is idVendedor and column 1 is neto, following the order of the SELECT.
            for (int i = 0; i < table.rowCount(); i++) {
                MonthlyTarget target = new MonthlyTarget();
                target.month = month;
                target.year = year;
                target.sellerId = table.getInt(i, 0);
                target.net = table.getNumber(i, 1);
                insertTarget(session, target);
            }
            DbHelper.commitTransaction(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public void addTarget(DbSession session, MonthlyTarget target) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            target.validate();
            // The duplicate check comes before the seller check, so an existing target is reported
            // even if the seller has since been removed.
            if (DbHelper.exists(session, "SELECT * FROM MetaMensualVend WHERE mes=" + target.month + " AND ano=" + target.year + " AND idVendedor=" + target.sellerId)) {
                throw new AppException("YA EXISTE meta definida para el vendedor en dicho mes.");
            }
            if (!DbHelper.exists(session, "SELECT * FROM Vendedor WHERE idEmpleado=" + target.sellerId)) {
                throw new AppException("YA NO EXISTE el vendedor indicado.");
            }
            insertTarget(session, target);
            DbHelper.commitTransaction(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static void insertTarget(DbSession session, MonthlyTarget target) throws SQLException {
        // All four values are numbers written straight into the SQL text.
        DbHelper.executeUpdate(session, "INSERT INTO MetaMensualVend (mes, ano, idVendedor, neto) VALUES (" + target.month + ", " + target.year + ", " + target.sellerId + ", " + target.net + ")");
    }

    public void updateTarget(DbSession session, MonthlyTarget monthlyIncentive) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            monthlyIncentive.validate();
            // Only neto changes; month, year and seller identify the row and cannot be altered
            // here.
            DbHelper.executeUpdate(session, "UPDATE MetaMensualVend SET neto=" + monthlyIncentive.net + " " + "WHERE mes=" + monthlyIncentive.month + " " + "AND ano=" + monthlyIncentive.year + " " + "AND idVendedor=" + monthlyIncentive.sellerId);
            DbHelper.commitTransaction(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public void deleteTarget(DbSession session, int month, int year, int vendedor) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            DbHelper.executeUpdate(session, "DELETE FROM MetaMensualVend WHERE mes=" + month + " AND ano=" + year + " AND idVendedor=" + vendedor);
            DbHelper.commitTransaction(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }
}
