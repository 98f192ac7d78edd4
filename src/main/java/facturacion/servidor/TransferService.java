/*
 * Reads, adds, changes and deletes internal transfers between accounts stored in TransferenciaInt,
 * keeping the log and account activity in step. Each public method opens a read or a transaction
 * and checks permission. It then works through the static helpers loadTransfer and insertTransfer
 * or through direct SQL, and commits or ends the session at the end. Any failure leaves through
 * wrapException as an AppException.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TransferService {

    public facturacion.ent.BankTransfer getTransfer(reutil.DbSession pm, int id) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(pm);
            reutil.Permisos.check(pm, 0);
            facturacion.ent.BankTransfer tran = loadTransfer(pm, id);
            reutil.DbHelper.end(pm);
            return tran;
        } catch (Exception e) {
            throw reutil.DbHelper.wrapException(pm, e);
        }
    }

    static facturacion.ent.BankTransfer loadTransfer(reutil.DbSession pm, int id)
            throws SQLException {
        // Uses a scroll-insensitive, read-only statement. Only the first row is read, and the
        // statement is closed on both the found and the not-found path.
        Statement stmt = reutil.DbHelper.getConnection(pm).createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery("SELECT * FROM TransferenciaInt WHERE id=" + id);
        // No row with this id yields null, which getTransfer passes straight to its caller.
        if (!rs.next()) { //si no encontró transferencia con ese id
            stmt.close();
            return null;
        }
        facturacion.ent.BankTransfer tran = new facturacion.ent.BankTransfer();
        tran.id = id;
        tran.date = reutil.DateValue.fromResultSet(rs, "fecha");
        tran.amount = rs.getLong("monto");
        tran.sourceAccountId = rs.getInt("idCuentaOrigen");
        tran.targetAccountId = rs.getInt("idCuentaDestino");
        tran.number = rs.getLong("numero");
        tran.notes = rs.getString("obs");
        tran.type = rs.getInt("tipo");
        stmt.close();
        return tran;
    }

    public int addTransfer(reutil.DbSession pm, facturacion.ent.BankTransfer tran) throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(pm);
            reutil.Permisos.check(pm, 0);
            tran.validate(); //valida
            int id = insertTransfer(pm, tran);
            // The commit happens only after validation, insert, logging and activity posting have
            // all succeeded.
            reutil.DbHelper.commit(pm);
            return id;
        } catch (Exception e) {
            throw reutil.DbHelper.wrapException(pm, e);
        }
    }

    static int insertTransfer(reutil.DbSession pm, facturacion.ent.BankTransfer tran)
            throws SQLException, reutil.AppException {
        // The new id is written into tran before the INSERT, so the log, the activity posting and
        // the caller all see it.
        tran.id = reutil.DbHelper.nextId(pm, "TransferenciaInt");
        // Notes are quoted after escapeSql, the date goes through dateLiteral, and the numeric
        // fields are appended as they are.
        reutil.DbHelper.execute(pm, "INSERT INTO TransferenciaInt"
                + " (id, fecha, monto, idCuentaOrigen, idCuentaDestino,"
                + " numero, obs, tipo) VALUES ("
                + tran.id + ", "
                + reutil.SqlFormat.dateLiteral(tran.date) + ", "
                + tran.amount + ", "
                + tran.sourceAccountId + ", "
                + tran.targetAccountId + ", "
                + tran.number + ", "
                + "'" + reutil.Util.escapeSql(tran.notes) + "', "
                + tran.type + ")");
        // Logging and activity posting run inside the caller's transaction, after the row exists.
        Bitacora.logInsert(pm, tran); AccountActivityDao.postTransferencia(pm, tran);
        return tran.id;
    }

    public void updateTransfer(reutil.DbSession pm, facturacion.ent.BankTransfer tran)
            throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(pm);
            reutil.Permisos.check(pm, 0);
            tran.validate(); //valida
            // The stored version is read before the UPDATE so that its summary can be logged next
            // to the new one.
            facturacion.ent.BankTransfer tranVieja = loadTransfer(pm, tran.id);
            // tipo is not in the SET list, so a transfer keeps the type it was inserted with.
            reutil.DbHelper.execute(pm, "UPDATE TransferenciaInt SET "
                    + "fecha=" + reutil.SqlFormat.dateLiteral(tran.date) + ", "
                    + "monto=" + tran.amount + ", "
                    + "idCuentaOrigen=" + reutil.SqlFormat.idLiteral((long) tran.sourceAccountId) + ", "
                    + "idCuentaDestino=" + reutil.SqlFormat.idLiteral((long) tran.targetAccountId) + ", "
                    + "numero=" + tran.number + ", "
                    + "obs='" + reutil.Util.escapeSql(tran.notes) + "' "
                    + "WHERE id=" + tran.id);
            Bitacora.logUpdate(pm, tran); AccountActivityDao.replaceTransferencia(pm, tran);
            reutil.Util.logChange(tranVieja.summary(), tran.summary());

            reutil.DbHelper.commit(pm);
        } catch (Exception e) {
            throw reutil.DbHelper.wrapException(pm, e);
        }
    }

    public void deleteTransfer(reutil.DbSession pm, int id) throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(pm);
            reutil.Permisos.check(pm, 0);
            // The transfer is loaded before the DELETE because its account ids are still needed
            // after the row is gone.
            facturacion.ent.BankTransfer tran = loadTransfer(pm, id);
            Bitacora.logDelete(pm, id); AccountActivityDao.deleteByTransferencia(pm, id);
            reutil.DbHelper.execute(pm, "DELETE FROM TransferenciaInt WHERE id=" + id);
            // Both accounts' balances are updated after the DELETE and the activity removal, so
            // they run against data that no longer holds this transfer.
            OwnAccountDao.updateBalance(pm, tran.sourceAccountId);
            OwnAccountDao.updateBalance(pm, tran.targetAccountId);
            reutil.DbHelper.commit(pm);
        } catch (Exception e) {
            throw reutil.DbHelper.wrapException(pm, e);
        }
    }

}
