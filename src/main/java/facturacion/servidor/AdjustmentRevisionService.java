/*
 * Keeps the revision history of adjustment vouchers (ValeAjuste) in RevisionVA and DetalleRVA
 * rows. The public methods open a read or a transaction on the DbSession, check permission 0 and
 * send every failure through DbHelper.handleError, and the static helpers run inside that scope. A
 * revision rewrites the voucher with the new details and restores its number. It then stores the
 * earlier history again, adds the new revision and, on the first revision only, the original as
 * revision 0. Last, it recomputes stock for every product and date that the old or new items
 * touch.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.AdjustmentNote;
import facturacion.ent.DetalleVD;
import facturacion.ent.DocumentType;
import facturacion.ent.RevisionRecord;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Timestamp;
import reutil.Util;

public class AdjustmentRevisionService {

    /**
     * Returns null when the voucher row is missing and an empty Vector when it was never revised.
     * Otherwise it loads revisions 0 through nRevisiones, because revision 0 holds the original;
     * for nRevisiones=2 that gives three records, 0, 1 and 2. A number with no RevisionVA row adds
     * a null element.
     */
    static Vector loadRevisions(DbSession dbSession, long docNumber) throws SQLException {
        int nRevisions = countRevisions(dbSession, docNumber);
        if (nRevisions == -1) {
            return null;
        }
        Vector revisions = new Vector();
        if (nRevisions > 0) {
            for (int i = 0; i <= nRevisions; i++) {
                revisions.add(loadRevision(dbSession, docNumber, i));
            }
        }
        return revisions;
    }

    /**
     * Returns null, rather than failing, when the requested revision has no RevisionVA row.
     */
    public RevisionRecord getRevision(DbSession dbSession, long docNumber, int rev) throws AppException {
        try {
            DbHelper.beginRead(dbSession);
            Permisos.check(dbSession, 0);
            RevisionRecord revision = loadRevision(dbSession, docNumber, rev);
            DbHelper.endRead(dbSession);
            return revision;
        } catch (Exception ex) {
            throw DbHelper.handleError(dbSession, ex);
        }
    }

    /**
     * Unlike getRevision, a missing voucher is an error here, while a voucher with no revisions
     * still yields a record built from its current items.
     */
    public RevisionRecord getDocument(DbSession dbSession, long docNumber) throws AppException {
        try {
            DbHelper.beginRead(dbSession);
            Permisos.check(dbSession, 0);
            RevisionRecord revision = loadDocument(dbSession, docNumber);
            if (revision == null) {
                throw new AppException("YA NO EXISTE el Vale N°" + docNumber);
            }
            DbHelper.endRead(dbSession);
            return revision;
        } catch (Exception ex) {
            throw DbHelper.handleError(dbSession, ex);
        }
    }

    /**
     * Once revisions exist, the current state is the highest-numbered one, since applyRevision
     * stores each new revision as nRevisiones+1. With none, the record is built from the live
     * voucher: its date is a fresh DateValue rather than the issue date, and its revision field
     * keeps the RevisionRecord default.
     */
    static RevisionRecord loadDocument(DbSession dbSession, long docNumber) throws SQLException {
        int nRevisions = countRevisions(dbSession, docNumber);
        if (nRevisions == -1) {
            return null;
        }
        if (nRevisions > 0) {
            return loadRevision(dbSession, docNumber, nRevisions);
        }
        AdjustmentNote vale = AdjustmentVoucherDb.readVoucher(dbSession, docNumber);
        RevisionRecord revision = new RevisionRecord();
        revision.docNumber = vale.numero;
        revision.date = new DateValue();
        revision.details = vale.items;
        return revision;
    }

    /**
     * The -1 sentinel tells a missing voucher apart from one with zero revisions, and callers
     * check it before using the count.
     */
    static int countRevisions(DbSession dbSession, long docNumber) throws SQLException {
        DataTable tbl = DbHelper.query(dbSession, "SELECT a.nRevisiones FROM ValeAjuste a WHERE a.numero=" + docNumber);
        if (tbl.rowCount() == 0) {
            return -1;
        }
        return tbl.getInt(0, 0);
    }

    /**
     * Reads the header row, then the detail rows in nItem order; null means no header exists for
     * that document and revision. On the normal path both statements are closed, the detail
     * statement first.
     */
    static RevisionRecord loadRevision(DbSession dbSession, long docNumber, int rev) throws SQLException {
        Statement stmt = DbHelper.createStatement(dbSession);
        ResultSet rs = stmt.executeQuery("SELECT * FROM RevisionVA WHERE nDoc=" + docNumber + " AND nRevision=" + rev);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        RevisionRecord revision = new RevisionRecord();
        revision.docNumber = docNumber;
        revision.revision = rev;
        revision.date = DateValue.fromResultSet(rs, "fecha");
        revision.userId = rs.getString("idUsuario");
        revision.automatic = rs.getInt("automatica");
        Statement stmtDt = DbHelper.createStatement(dbSession);
        ResultSet rsDt = stmtDt.executeQuery("SELECT * FROM DetalleRVA WHERE nDoc=" + revision.docNumber + " AND nRevision=" + revision.revision + " order by nItem");
        while (rsDt.next()) {
            DetalleVD dtl = new DetalleVD();
            dtl.nDoc = docNumber;
            dtl.revision = rev;
            dtl.nItem = rsDt.getInt("nItem");
            dtl.idBodega = rsDt.getInt("idBodega");
            dtl.cantidad = rsDt.getBigDecimal("cantidad");
            dtl.idProducto = rsDt.getInt("idProducto");
            revision.details.add(dtl);
        }
        stmtDt.close();
        stmt.close();
        return revision;
    }

    /**
     * Normalizing before applyRevision means the change check and the stored rows both see the
     * normalized details. All writes share one transaction, so the commit covers the rewrite, the
     * history rows and the stock recompute together.
     */
    public int addRevision(DbSession dbSession, RevisionRecord revision) throws AppException {
        try {
            DbHelper.beginTransaction(dbSession);
            Permisos.check(dbSession, 0);
            revision.normalize();
            int newRev = applyRevision(dbSession, revision);
            DbHelper.commitTransaction(dbSession);
            return newRev;
        } catch (Exception ex) {
            throw DbHelper.handleError(dbSession, ex);
        }
    }

    static int applyRevision(DbSession dbSession, RevisionRecord revision) throws SQLException, AppException {
        // Chequear si hubo cambios:
        AdjustmentNote valeBk = AdjustmentVoucherDb.readVoucher(dbSession, revision.docNumber);
        // Only vouchers that report themselves independent can be revised here; the message sends
        // the user to the related document instead.
        if (!valeBk.isIndependent()) {
            throw new AppException("El Vale de Ajuste N°" + revision.docNumber + " tiene documento relacionado. Sólo es posible hacerle revisión a dicho documento.");
        }
        // The stored history is read now, before deleteVoucher runs, and written back to
        // RevisionVA after the voucher is saved again.
        Vector revisions = loadRevisions(dbSession, revision.docNumber);
        // valeBk is the state before this revision; identical details abort the whole transaction.
        if (DetalleVD.sameDetails(revision.details, valeBk.items)) {
            throw new AppException("NO hizo ninguna MODIFICACIÓN");
        }

        // A second copy is read so that valeBk stays untouched as the before-image used for
        // revision 0 and for the affected dates and products.
        AdjustmentNote valeAux = AdjustmentVoucherDb.readVoucher(dbSession, revision.docNumber);
        AdjustmentVoucherDb.deleteVoucher(dbSession, valeAux.numero, false);
        valeAux.items = revision.details;
        valeAux.refresh();
        valeAux.refresh();
        // Saving under valeBk.idDoc keeps the voucher's document id across the delete and
        // re-insert.
        AdjustmentVoucherDb.saveVoucher(dbSession, valeAux, valeBk.idDoc);
        // Matches the voucher by the number it carries after saveVoucher, sets it back to the
        // requested number and raises the count; for revisionCount=2 the stored count becomes 3.
        DbHelper.execute(dbSession, "UPDATE ValeAjuste SET numero=" + revision.docNumber + ", nRevisiones=" + (valeBk.revisionCount + 1) + " WHERE numero=" + valeAux.numero);
        // Guardar revisiones anteriores
        for (int i = 0; i < revisions.size(); i++) {
            insertRevision(dbSession, (RevisionRecord) revisions.get(i));
        }
        // Guardar esta revisión (ahora vigente)
        revision.revision = valeBk.revisionCount + 1;
        // The date and user of the new revision are set on the server side, overwriting whatever
        // the caller sent.
        revision.date = new DateValue();
        revision.userId = dbSession.user;
        insertRevision(dbSession, revision);
        // Si es la primera revisión, se guarda la versión original del documento como revisión 0:
        if (valeBk.revisionCount == 0) {
            // On the first revision, revision 0 is written after revision 1, using the voucher's
            // issue date, its creator and its items from before the change. Later revisions find
            // revision 0 in the reloaded history.
            RevisionRecord firstRev = new RevisionRecord();
            firstRev.docNumber = valeBk.numero;
            firstRev.revision = 0;
            firstRev.date = valeBk.fechaEmision;
            firstRev.userId = valeBk.idUsuarioAgregador;
            for (int i = 0; i < valeBk.items.size(); i++) {
                DetalleVD dtl = valeBk.items.get(i);
                firstRev.details.add(dtl);
            }
            insertRevision(dbSession, firstRev);
        }

        // Dates and products from the old and new items are merged and deduplicated, so stock is
        // recomputed where an item was removed as well as where one was added or changed.
        Vector affectedDates = valeBk.getDates();
        affectedDates.addAll(valeAux.getDates());
        Util.removeDuplicates(affectedDates);
        Vector products = valeBk.getProductIds();
        products.addAll(valeAux.getProductIds());
        Util.removeDuplicates(products);
        // Stock is recomputed per product over the affected dates and the warehouses loaded for
        // adjustment vouchers.
        Vector bodegas = BodegaService.cargarIdsBodegas(dbSession, DocumentType.VALE_AJUSTE);
        for (int i = 0; i < products.size(); i++) {
            ValeStockManager.recomputeProductStock(dbSession, ((Integer) products.get(i)).intValue(), affectedDates, bodegas, valeBk.idDoc);
        }

        // fhUltRev is stamped with the current time after every other step has run.
        DbHelper.execute(dbSession, "UPDATE ValeAjuste SET fhUltRev=" + new Timestamp().toSql() + " WHERE numero=" + valeAux.numero);

        // The return value equals the number given to the new revision.
        return valeBk.revisionCount + 1;
    }

    /**
     * Writes one RevisionVA header and one DetalleRVA row per detail. Item numbers come from list
     * position, i+1, and not from dtl.nItem, so a reloaded history is renumbered 1..n in its
     * stored order.
     */
    static void insertRevision(DbSession dbSession, RevisionRecord revision) throws SQLException {
        DbHelper.execute(dbSession, "INSERT INTO RevisionVA (nDoc, nRevision, fecha, idUsuario, automatica) "
                + "VALUES (" + revision.docNumber + ", " + revision.revision + ", " + SqlFormat.formatDate(revision.date) + ", " + SqlFormat.quote(revision.userId) + ", " + revision.automatic + ")");
        for (int i = 0; i < revision.details.size(); i++) {
            DetalleVD dtl = (DetalleVD) revision.details.get(i);
            DbHelper.execute(dbSession, "INSERT INTO DetalleRVA (nDoc, nRevision, nItem, cantidad, idProducto, idBodega) "
                    + "VALUES (" + revision.docNumber + ", " + revision.revision + ", " + (i + 1) + ", " + dtl.cantidad + ", " + dtl.idProducto + ", " + dtl.idBodega + ")");
        }
    }
}
