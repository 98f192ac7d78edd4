/*
 * Runs server-side treasury operations for the daily cash view: moving cheques between days,
 * deposits, daily notes, the report tables and the daily cash summary. Each public method opens a
 * session scope (beginTransaction/commitTransaction for multi-statement changes, beginWrite or
 * beginRead with release otherwise), calls Permisos.requireAccess, does its work and closes the
 * scope. Any exception is passed through DbHelper.wrapException and rethrown as an AppException.
 * The static helpers buildDailyCash and loadDepositsByDate open no scope of their own and run
 * inside the caller's.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DailyCash;
import facturacion.ent.Deposit;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

public class TreasuryStore {

    /**
     * A non-null selectedFecha assigns every listed cheque to that daily cash day; null clears
     * each cheque's assignment. The ids are processed in order inside one transaction, and commit
     * is reached only after every id passes its checks.
     */
    public void moveChecksToDay(DbSession session, Vector aId, DateValue selectedFecha) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.requireAccess(session, 0);
            // Without permission 224 a closed target day is refused before any cheque is touched.
            if (selectedFecha != null) {
                if (!Permisos.hasPermission(session, 224)) {
                    if (DayClosing.isClosed(session, selectedFecha)) {
                        throw new AppException( "No tiene permiso para mover cheque a día con caja diaria cerrada (fecha " + selectedFecha + ")");
                    }
                }
            }
            for (int i = 0; i < aId.size(); ++i) {
                int idPago = ((Integer) aId.get(i)).intValue();
                String sql = "SELECT tipo, fecha, fechaCheque, fechaCajaDiariaEsp FROM Pago WHERE id=" + idPago;
                DataTable tablePago = DbHelper.query( session, sql);
                if (tablePago.getRowCount() == 0) {
                    throw new AppException("YA NO EXISTE el cheque de ID " + idPago);
                }
                // Concatenation turns a null tipo into the text "null", so a missing type also
                // fails the "CH" check.
                String tipo = "" + tablePago.getValue(0, 0);
                if (!tipo.equals("CH")) {
                    throw new AppException("Está trabajando con información NO ACTUALIZADA. Ya que el pago de ID " + idPago + " NO ES UN CHEQUE.\n" + "Favor repetir la operación desde el principio.");
                }

                if (selectedFecha != null) {
                    // Column 1 is fecha and column 2 fechaCheque; only a cheque dated after its
                    // payment can be moved, so fecha equal to or later than fechaCheque is
                    // rejected.
                    if (tablePago.getDate(0, 1).compareTo( tablePago.getDate(0, 2)) >= 0) {
                        throw new AppException("El cheque de ID " + idPago + " es un cheque AL DÍA. Esta operación es sólo para cheques a fecha.");
                    }
                    sql = "UPDATE Pago SET fechaCajaDiariaEsp='" + selectedFecha.toSqlString() + "' WHERE id=" + idPago;
                    DbHelper.executeUpdate( session, sql);
                }
                else {
                    // When clearing, the closed-day check uses the cheque's current day (column
                    // 3), not a new one; a cheque with no day assigned skips the check.
                    DateValue actualFcje = tablePago.getDate(0, 3);

                    if (actualFcje != null) {
                        if (!Permisos.hasPermission(session, 224)) {
                            if (DayClosing.isClosed(session, actualFcje)) {
                                throw new AppException( "No tiene permiso para quitar cheque de día con caja diaria cerrada (fecha " + actualFcje + ")");
                            }
                        }
                    }

                    sql = "UPDATE Pago SET fechaCajaDiariaEsp=NULL WHERE id=" + idPago;
                    DbHelper.executeUpdate( session, sql);
                }
            }
            DbHelper.commitTransaction(session);
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }
    
    /**
     * Reads every deposit for one date with a plain Statement; the date on each Deposit is the
     * argument, not the row's value. Closing the statement also closes its ResultSet under JDBC
     * rules.
     */
    static Vector loadDepositsByDate(DbSession session, DateValue fecha) throws SQLException {
        Statement st = DbHelper.createStatement(session);
        ResultSet rs = null;
        Vector aDeposit = new Vector();
        rs = st.executeQuery("SELECT * FROM DepositoCD WHERE Fecha='" + fecha.toSqlString() + "' ");
        while (rs.next()) {
            Deposit p = new Deposit();
            p.id = rs.getInt("Id");
            p.date = fecha;
            p.bankId = rs.getInt("idBanco");
            p.amount = rs.getLong("monto");
            p.branch = rs.getString("sucursal");
            aDeposit.add(p);
        }
        st.close();

        return aDeposit;
    }
    
     public int insertDeposit(DbSession session, Deposit deposit) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.requireAccess(session, 0);

            // Validation runs before an id is taken, so an invalid deposit inserts nothing.
            deposit.validate();

            deposit.id = DbHelper.nextId(session, "DepositoCD");
            // Apostrophes in the branch are doubled so the text stays one SQL string literal.
            String branch = deposit.branch == null ? null : deposit.branch.replace("'", "''");
            String sql = "INSERT INTO DepositoCD (id, fecha, idBanco, sucursal, monto) VALUES (" + deposit.id + ", " + SqlFormat.formatDate(deposit.date) + ", " + SqlFormat.formatNumber((long) deposit.bankId) + ", '" + branch + "'" + ", " + deposit.amount + ")";
            DbHelper.executeUpdate(session, sql);

            DbHelper.release(session);
            // The new id is both written back into the deposit and returned.
            return deposit.id;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }
     
     public void deleteDeposit(DbSession session, int idDelete) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.requireAccess(session, 0);
            String sql = "DELETE FROM DepositoCD WHERE Id=" + idDelete;
            DbHelper.executeUpdate(session, sql);
            DbHelper.release(session);
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }
     
    /**
     * Inserts the day's note if no CajaDiariaDatos row exists for the date, otherwise overwrites
     * Obs; the existence check and the write share one transaction.
     */
    public void saveDailyNote(DbSession session, DateValue fecha, String note) throws AppException {
         
        try {
            DbHelper.beginTransaction(session);
            Permisos.requireAccess(session, 0);
           
            // The note is escaped once and used by both the INSERT and the UPDATE.
            String nota = Util.escapeSql(note);
            String sql = "SELECT fecha FROM CajaDiariaDatos WHERE fecha='" + fecha.toSqlString() + "'";
            boolean existe = DbHelper.exists( session, sql);
            
            if (!existe) {
                sql = "INSERT INTO CajaDiariaDatos (Fecha, Obs) VALUES ('" + fecha.toSqlString() +"', '" + nota + "')";
                DbHelper.executeUpdate( session, sql);
            }
            else {
                sql = "UPDATE CajaDiariaDatos SET Obs='" + nota + "' WHERE Fecha='" + fecha.toSqlString() + "'";
                DbHelper.executeUpdate( session, sql);
            }

            DbHelper.commitTransaction(session);
           
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }
    
    /**
     * This and the other loadReport methods differ only in the builder they call: each opens a
     * read scope, checks access and returns the builder's table.
     */
    public DataTable loadReportOne(DbSession session, int defaultBranch, int forma, DateValue selectedFecha) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.requireAccess(session, 0);
            DataTable dtReportOne = DueChecksReport.buildDueChecks(session, defaultBranch, forma, selectedFecha);
            DbHelper.release(session);
            return dtReportOne;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }
    
    public DataTable loadReportTwo(DbSession session, int defaultBranch, int forma, DateValue selectedFecha) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.requireAccess(session, 0);
            DataTable dtReportTwo = UndueChecksReport.buildUndueChecks(session, defaultBranch, forma, selectedFecha);
            DbHelper.release(session);
              return dtReportTwo;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }
    public DataTable loadReportThree(DbSession session, int defaultBranch, int forma, DateValue selectedFecha) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.requireAccess(session, 0);
            DataTable treasuryReport = ExpenseDetailReport.buildExpenseDetail(session, defaultBranch, forma, selectedFecha);
            DbHelper.release(session);
            return treasuryReport;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }
    
    public DataTable loadReportFour(DbSession session, int defaultBranch, int forma, DateValue selectedFecha) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.requireAccess(session, 0);
            DataTable treasuryReport = ExpensesByAccountReport.buildExpensesByAccount(session, defaultBranch, forma, selectedFecha);
            DbHelper.release(session);
            return treasuryReport;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }
    
    public DataTable loadReportFive(DbSession session, int defaultBranch, int forma, DateValue selectedFecha) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.requireAccess(session, 0);
            DataTable treasuryReport = OtherPaymentsReport.buildOtherPayments(session, defaultBranch, forma, selectedFecha);
            DbHelper.release(session);
            return treasuryReport;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }
    
    public DataTable loadReportSix(DbSession session, int defaultBranch, int forma, DateValue selectedFecha) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.requireAccess(session, 0);
            DataTable treasuryReport = OtherPaymentsReport2.buildOtherPayments(session, defaultBranch, forma, selectedFecha);
            DbHelper.release(session);
            return treasuryReport;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }
    
    public DataTable loadReportSeven(DbSession session, int defaultBranch, int forma, DateValue selectedFecha) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.requireAccess(session, 0);
            DataTable treasuryReport = CreditSalesReport.buildCreditSales(session, defaultBranch, forma, selectedFecha);
            DbHelper.release(session);
            return treasuryReport;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }
    
    /**
     * Read-scoped wrapper around buildDailyCash.
     */
    public DailyCash loadDailyCash(DbSession session, int defaultBranch, int forma, DateValue selectedFecha) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.requireAccess(session, 0);
            DailyCash dailyCash = buildDailyCash(session, defaultBranch, forma, selectedFecha);
            DbHelper.release(session);
            return dailyCash;
        }
        catch (Exception ex) {
            throw DbHelper.wrapException(session, ex);
        }
    }
    
    /**
     * Starts from ClosingReports' daily summary and adds the note, deposits, closed flag, initial
     * amount and sequence code for the same date.
     */
    static DailyCash buildDailyCash(DbSession session, int defaultBranch, int forma, DateValue selectedFecha) throws Exception {
        DailyCash dailyCash = ClosingReports.buildDailySummary(session, defaultBranch, forma, selectedFecha);
        String sql = "SELECT Obs FROM CajaDiariaDatos WHERE Fecha='" + selectedFecha.toSqlString() + "'";
        DataTable dtNota = DbHelper.query( session, sql);
        // With no note row, dailyCash.note keeps whatever the summary builder set.
        if (dtNota.getRowCount() > 0) {
            dailyCash.note = "" + dtNota.getValue(0, 0);
        }
        dailyCash.deposits = TreasuryStore.loadDepositsByDate(session, selectedFecha);
        // closed is set to 1 only for a closed day; otherwise it keeps the summary's value.
        if (DayClosing.isClosed(session, selectedFecha)) {
            dailyCash.closed = 1;
        }
        sql = "SELECT montoInicial FROM DatosDia WHERE fecha=" + selectedFecha.toSqlLiteral();
        DataTable tabladiae = DbHelper.query(session, sql);
        // The initial amount is filled only when a DatosDia row exists for the date.
        if (tabladiae.getRowCount() > 0) {
            dailyCash.initialAmount = tabladiae.getNumber(0, 0);
        }
        dailyCash.sequenceCode = CodigoSecuencia.getCode(session);
        return dailyCash;
    }
}
