/*
 * Keeps the archive of removed supplier payments in PagoEliminadoC and DetallePagoElimC: writes it
 * when a payment is removed, reads it back, describes its document allocations and purges it once
 * old enough. archivePayment resolves purchase documents for each detail and any credit note,
 * fills a DeletedPayment through fromPayment and passes it to insertDeletedPayment, which stamps
 * deletion date, time and user, takes a new id and writes header and details. Supplier records
 * carry idGasto and, for instruments, idBancoDest. Public methods run in a transaction or
 * read-only block and convert every exception to an AppException. Purging needs a deletion date
 * more than 18 months old.
 */
package facturacion.servidor;

import static reutil.DateUtils.addMonths;
import static reutil.DateUtils.formatDate;
import static reutil.SqlFormat.toSql;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DeletedPayment;
import facturacion.ent.DeletedPaymentDetail;
import facturacion.ent.DetallePago;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.Payment;
import facturacion.ent.PaymentInstrument;
import reutil.AppException;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.Util;

public class DeletedSupplierPaymentStore {

    /**
     * Sets every value as a string parameter by position, so the array must match the ? marks of
     * sql in count and order. The statement and the prepared statement are closed in finally
     * blocks whether or not the update fails.
     */
    private static void executeWithText(DbSession session, String sql, String[] values) throws SQLException {
        Statement st = DbHelper.createStatement(session);
        try {
            PreparedStatement ps = st.getConnection().prepareStatement(sql);
            try {
                for (int i = 0; i < values.length; i++) {
                    ps.setString(i + 1, values[i]);
                }
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            st.close();
        }
    }

    /**
     * Runs in the caller's transaction. Purchase documents are loaded once per detail, in detail
     * order, and the payment's provider id is kept exactly as the caller set it.
     */
    static int archivePayment(DbSession session, Payment payment) throws SQLException {
        DeletedPayment deleted = new DeletedPayment();

        Vector docs = new Vector();
        for (int i = 0; i < payment.detalles.size(); i++) {
            docs.add(DteImporter.queryPurchaseDocument(session, ((DetallePago) payment.detalles.get(i)).idDoc));
        }

        DocumentRef doc = null;
        // An idDocNC of 0 leaves the credit-note document null.
        if (payment.idDocNC != 0) {
            doc = DteImporter.queryPurchaseDocument(session, payment.idDocNC);
        }

        deleted.fromPayment(payment, docs, doc);

        insertDeletedPayment(session, deleted);
        return deleted.id;
    }

    static int insertDeletedPayment(DbSession session, DeletedPayment deleted) throws SQLException {

        // One Timestamp supplies both the deletion date and the time; the deleting user comes from
        // the session.
        Timestamp now = new Timestamp();
        deleted.deleteDate = now.getDate();
        deleted.deleteTime = now.getTime();
        deleted.userDelete = session.user;

        // The id comes from PagoEliminadoC's own sequence and must exist before the insert, which
        // writes it first.
        deleted.id = DbHelper.nextId(session, "PagoEliminadoC");

        deleted.stamp();

        if (deleted.instrument == null) {
            // The no-instrument layout stores the credit-note columns and idGasto. Its four ?
            // marks are type, comment, adding user and deleting user.
            executeWithText(session, "INSERT INTO PagoEliminadoC (Id, Fecha, "
                    + "tipoMoneda, Monto, Tipo, Comentario, idPago, idProveedor, idGasto, "
                    + "nDocNC, tipoDocNC, fechaNC, montoNC, "
                    + "idUsuarioAg, fechaRegistro, horaRegistro, "
                    + "idUsuarioElim, fechaElim, horaElim) "
                    + "VALUES ("
                    + deleted.id
                    + ",'" + formatDate(deleted.date)
                    + "'," + deleted.currency + ", " + deleted.amount
                    + ",?"
                    + ",?"
                    + "," + deleted.paymentId
                    + "," + toSql(deleted.providerId)
                    + "," + toSql(deleted.expenseId)
                    + "," + deleted.ncNumber
                    + "," + deleted.ncDocType
                    + "," + toSql(deleted.ncDate)
                    + "," + deleted.ncAmount
                    + ",?"
                    + "," + deleted.registerDate.toSql()
                    + "," + deleted.registerTime.toSql()
                    + ",?"
                    + "," + deleted.deleteDate.toSql()
                    + "," + deleted.deleteTime.toSql()
                    + ")",
                    new String[] { deleted.type, deleted.comment, deleted.userAdd, deleted.userDelete });
        } else {
            // The instrument layout has no text account column and no credit-note columns, but
            // adds idCuenta and idBancoDest. Its six ? marks are number, place, type, comment,
            // adding user and deleting user, in that order.
            executeWithText(session, "INSERT INTO PagoEliminadoC (Id, Fecha, "
                    + "tipoMoneda, Monto, IdBanco, Numero, Plaza, Tipo, Comentario, idPago, idProveedor, idGasto, idCuenta, idBancoDest, "
                    + "idUsuarioAg, fechaRegistro, horaRegistro, "
                    + "idUsuarioElim, fechaElim, horaElim) "
                    + "VALUES ("
                    + deleted.id
                    + ",'" + formatDate(deleted.date)
                    + "'," + deleted.currency + ", " + deleted.amount
                    + "," + toSql(deleted.instrument.idBanco)
                    + ",?"
                    + ",?"
                    + ",?"
                    + ",?"
                    + "," + deleted.paymentId
                    + "," + toSql(deleted.providerId)
                    + "," + toSql(deleted.expenseId)
                    + "," + toSql(deleted.instrument.idCuenta)
                    + "," + toSql(deleted.instrument.idBancoDest)
                    + ",?"
                    + "," + deleted.registerDate.toSql()
                    + "," + deleted.registerTime.toSql()
                    + ",?"
                    + "," + deleted.deleteDate.toSql()
                    + "," + deleted.deleteTime.toSql()
                    + ")",
                    new String[] { deleted.instrument.numero, deleted.instrument.plaza, deleted.type,
                        deleted.comment, deleted.userAdd, deleted.userDelete });
            // Only type "CH" gets its check date, written after the header insert.
            if (deleted.type.equals("CH")) {
                DbHelper.execute(session, "UPDATE PagoEliminadoC "
                     + "SET FechaCheque='" + formatDate(deleted.instrument.fechaCheque)
                     + "' WHERE Id=" + deleted.id);
            }
        }

        // One DetallePagoElimC row per detail, written in list order after the header.
        for (int i = 0; i < deleted.details.size(); i++) {
            DeletedPaymentDetail detail = deleted.details.get(i);
            DbHelper.execute(session, "INSERT INTO DetallePagoElimC "
                + "(idPagoElim, nItem, nDoc, tipoDoc, fechaDoc, montoDoc, monto) "
                + "VALUES ("
                + detail.deletedPaymentId
                + "," + detail.item
                + "," + detail.docNumber
                + "," + detail.docType
                + "," + toSql(detail.docDate)
                + "," + detail.docAmount
                + "," + detail.amount
                + ")");
        }

        return deleted.id;
    }

    /**
     * Deletes one archived supplier payment and its details in a single transaction. Example: a
     * record deleted 6 months ago compares after today minus 18 months and is refused, while one
     * deleted 24 months ago is purged.
     */
    public void deletePayment(DbSession session, int paymentId) throws AppException {
        try {
            DbHelper.begin(session);

            Permisos.check(session, 0);

            DateValue delDate = getDeletionDate(session, paymentId);
            // A null deletion date is reported as a record that was already removed.
            if (delDate == null) {
                throw new AppException("El registro YA ESTABA ELIMINADO.");
            }
            // only records deleted more than 18 months ago may be purged
            if (delDate.compareTo(addMonths(new DateValue(), -18)) > 0) {
                throw new AppException("Para poder borrar el registro, debe tener más de 18 MESES de antigüedad");
            }

            // Details go first so that none remain without their header.
            DbHelper.execute(session, "DELETE FROM DetallePagoElimC WHERE idPagoElim=" + paymentId);
            DbHelper.execute(session, "DELETE FROM PagoEliminadoC WHERE id=" + paymentId);

            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }

    /**
     * Validates every id before deleting any of them, so a single recent record leaves the whole
     * batch untouched. Ids with no archived row pass the check and then delete nothing. Elements
     * must be Integer objects.
     */
    public void deletePayments(DbSession session, Vector paymentIds) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.check(session, 0);
            for (int i = 0; i < paymentIds.size(); i++) {
                int id = ((Integer) paymentIds.get(i)).intValue();
                DateValue delDate = getDeletionDate(session, id);

                if (delDate != null) {
                    if (delDate.compareTo(addMonths(new DateValue(), -18)) > 0) {
                        DeletedPayment deleted = loadPayment(session, id);
                        // A providerId above 0 adds the provider's name to the message. Both
                        // messages show the archive id (deleted.id).
                        if (deleted.providerId > 0) {
                            String providerName = ProveedorDao.queryNombre(session, deleted.providerId);
                            throw new AppException("Para poder borrar el registro, debe tener más de 18 MESES de antigüedad."
                                + "\n\nHay pago de ID " + deleted.id
                                + " emitido a " + providerName
                                + ", eliminado el " + delDate);
                        } else {
                            throw new AppException("Para poder borrar el registro, debe tener más de 18 MESES de antigüedad."
                                + "\n\nHay pago de ID " + deleted.id
                                + " eliminado el " + delDate);
                        }
                    }
                }
            }

            // Reached only after all ids passed the age check. Each id's details are deleted
            // before its header.
            for (int i = 0; i < paymentIds.size(); i++) {
                int id = ((Integer) paymentIds.get(i)).intValue();
                DbHelper.execute(session, "DELETE FROM DetallePagoElimC WHERE idPagoElim=" + id);
                DbHelper.execute(session, "DELETE FROM PagoEliminadoC WHERE id=" + id);
            }

            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }

    /**
     * Returns null for an id that has no archived row.
     */
    public DeletedPayment loadDeletedPayment(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginReadOnly(session);
            Permisos.check(session, 0);

            DeletedPayment pago = loadPayment(session, id);

            DbHelper.endReadOnly(session);

            return pago;
        } catch (Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }

    /**
     * Always loads details without balances.
     */
    static DeletedPayment loadPayment(DbSession session, int id) throws SQLException {
        return loadPaymentWithDetails(session, id, false);
    }

    /**
     * Returns null before querying details when the header is missing. Details come back sorted by
     * nItem.
     */
    static DeletedPayment loadPaymentWithDetails(DbSession session, int id, boolean loadBalances) throws SQLException {
        DeletedPayment deleted = readPaymentRow(session, id);
        if (deleted == null) {
            return null;
        }

        Statement st = DbHelper.createStatement(session);
        ResultSet rs = st.executeQuery("SELECT * FROM DetallePagoElimC "
            + "WHERE idPagoElim=" + deleted.id + " ORDER BY nItem");
        while (rs.next()) {
            DeletedPaymentDetail detail = new DeletedPaymentDetail();
            detail.deletedPaymentId = rs.getInt("idPagoElim");
            detail.item = rs.getInt("nItem");
            detail.docNumber = rs.getLong("nDoc");
            detail.docType = rs.getInt("tipoDoc");
            detail.docDate = reutil.DateValue.read(rs, "fechaDoc");
            detail.docAmount = rs.getBigDecimal("montoDoc");
            detail.amount = rs.getBigDecimal("monto");
            deleted.details.add(detail);
        }
        st.close();

        return deleted;
    }

    /**
     * Reads the PagoEliminadoC row for this Id into a DeletedPayment, or returns null if there is
     * none.
     */
    static DeletedPayment readPaymentRow(DbSession session, int id) throws SQLException {
        Statement st = DbHelper.createStatement(session);
        ResultSet rs = st.executeQuery("SELECT * FROM PagoEliminadoC WHERE Id=" + id);
        if (!rs.next()) {
            st.close();
            return null;
        }

        DeletedPayment deleted = new DeletedPayment();
        deleted.id = id;
        deleted.amount = rs.getBigDecimal("monto");
        deleted.currency = rs.getInt("tipoMoneda");
        // Conversion happens first, so the instrument amounts copied below use the converted
        // value.
        if (deleted.currency == Util.CONVERTED_CURRENCY) {
            deleted.amount = Util.convertAmount(deleted.amount);
        }
        deleted.date = DateValue.read(rs, "Fecha");
        deleted.type = rs.getString("Tipo");
        deleted.comment = rs.getString("Comentario");
        deleted.providerId = rs.getInt("idProveedor");
        deleted.expenseId = rs.getInt("idGasto");
        deleted.paymentId = rs.getInt("idPago");

        deleted.ncNumber = rs.getInt("nDocNC");
        deleted.ncDocType = rs.getInt("tipoDocNC");
        deleted.ncDate = DateValue.read(rs, "fechaNC");
        deleted.ncAmount = rs.getBigDecimal("montoNC");

        deleted.userAdd = rs.getString("idUsuarioAg");
        deleted.registerDate = DateValue.read(rs, "fechaRegistro");
        deleted.registerTime = SqlTime.read(rs, "horaRegistro");
        deleted.userDelete = rs.getString("idUsuarioElim");
        deleted.deleteDate = DateValue.read(rs, "fechaElim");
        deleted.deleteTime = SqlTime.read(rs, "horaElim");

        // "CH" rows get check date, bank, number, place and account.
        if (deleted.type.equals("CH")) {
            deleted.instrument = new PaymentInstrument();
            deleted.instrument.fechaCheque = DateValue.read(rs, "fechaCheque");
            deleted.instrument.idBanco = rs.getInt("idBanco");
            deleted.instrument.numero = rs.getString("numero");
            deleted.instrument.plaza = rs.getString("Plaza");
            deleted.instrument.idCuenta = rs.getInt("idCuenta");
            deleted.instrument.monto = deleted.amount;
        }
        else if (deleted.type.equals("VV")
            || deleted.type.equals("TR")
            || deleted.type.equals("DEF")
            || deleted.type.equals("TC")
            || deleted.type.equals("TD"))
        {
            // These types also get the destination bank. Types outside both lists keep a null
            // instrument.
            deleted.instrument = new PaymentInstrument();
            deleted.instrument.numero = rs.getString("numero");
            deleted.instrument.monto = deleted.amount;
            deleted.instrument.idCuenta = rs.getInt("idCuenta");
            deleted.instrument.idBanco = rs.getInt("idBanco");
            deleted.instrument.idBancoDest = rs.getInt("idBancoDest");
        }

        st.close();

        return deleted;
    }

    /**
     * A null result is treated by callers as no archived record for that id.
     */
    static DateValue getDeletionDate(DbSession session, int paymentId) throws SQLException {
        return DbHelper.queryDate(session, "SELECT fechaElim "
            + "FROM PagoEliminadoC WHERE id=" + paymentId);
    }

    /**
     * Builds a comma-separated list of the documents an archived supplier payment was applied to.
     * It returns an empty string when the payment has no detail rows, or when every row is skipped.
     */
    static String describeAllocations(DbSession session, int paymentId, BigDecimal pagado, int currency) throws SQLException {
        // The payment id is bound as a parameter, and the statement is closed in the finally block
        // even if reading fails.
        PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(
            "SELECT a.nDoc, a.tipoDoc, a.monto, a.montoDoc FROM DetallePagoElimC a WHERE a.IdPagoElim=?");
        String msg = "";
        try {
            ps.setInt(1, paymentId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Document numbers are read as long, matching how detail rows are loaded above.
                long nDoc = rs.getLong(1);
                int tipoDoc = rs.getInt(2);
                // IGNORED rows add nothing to the text.
                if (tipoDoc == DocumentType.IGNORED) {
                    continue;
                }
                BigDecimal montoPago = rs.getBigDecimal(3);
                BigDecimal montoDoc = rs.getBigDecimal(4);

                String docDesc = DocumentType.describe(tipoDoc);
                // NO_NUMBER documents get only their type description.
                if (tipoDoc != DocumentType.NO_NUMBER) {
                    docDesc += nDoc;
                }
                // the partial amount is shown only when it differs from both the paid and the document amount
                if (pagado.compareTo(montoDoc) == 0 || pagado.compareTo(montoPago) == 0) {
                    msg += docDesc + ", ";
                }
                else {
                    msg += docDesc + "($" + Util.formatAmount(montoPago, currency) + "), ";
                }
            }
        } finally {
            ps.close();
        }
        // Removes the final ", ". An empty result, as when every row was skipped, bypasses the
        // substring.
        if (msg.length() > 0) {
            msg = msg.substring(0, msg.length() - 2);
        }
        return msg;
    }
}
