/*
 * Keeps the revision history of inventory counts (TomaInventario) in RevisionTI, DetalleRTI and
 * SubDetalleRTI, where each detail line can carry sub-details with a quantity and an observation.
 * The public methods wrap the static helpers in a read or a transaction, with a permission check
 * and DbHelper.handleError. A revision deletes the count data and inserts it again with the new
 * lines. It then restores the number, creator and registration time of the linked adjustment
 * voucher, and the number and creator of the count, before storing the history again along with
 * the new revision. Stock is then recomputed for every product and date touched before or after
 * the change.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DetalleVD;
import facturacion.ent.DocumentType;
import facturacion.ent.InventoryCount;
import facturacion.ent.InventoryLine;
import facturacion.ent.RevisionRecord;
import facturacion.ent.RevisionSubDetail;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Timestamp;
import reutil.Util;

public class InventoryRevisionService {

    /**
     * Follows the same rule as the voucher history: null for a missing count, empty when
     * unrevised, and otherwise revisions 0 to nRevisiones inclusive, for example four records when
     * nRevisiones=3.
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
     * Returns null when no RevisionTI row matches the number and revision.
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
     * A count that no longer exists raises an error; an unrevised count is returned from its live
     * lines.
     */
    public RevisionRecord getDocument(DbSession dbSession, long docNumber) throws AppException {
        try {
            DbHelper.beginRead(dbSession);
            Permisos.check(dbSession, 0);
            RevisionRecord revision = loadDocument(dbSession, docNumber);
            if (revision == null) {
                throw new AppException("YA NO EXISTE la Toma de Inventario N°" + docNumber);
            }
            DbHelper.endRead(dbSession);
            return revision;
        } catch (Exception ex) {
            throw DbHelper.handleError(dbSession, ex);
        }
    }

    /**
     * Once any revisions exist, the latest one is the current state. Otherwise the details come
     * from getDetails of the live count, the date is a fresh DateValue and the revision field
     * keeps its default.
     */
    static RevisionRecord loadDocument(DbSession dbSession, long docNumber) throws SQLException {
        int nRevisions = countRevisions(dbSession, docNumber);
        if (nRevisions == -1) {
            return null;
        }
        if (nRevisions > 0) {
            return loadRevision(dbSession, docNumber, nRevisions);
        }
        InventoryCount invt = InventoryCountService.readCount(dbSession, docNumber);
        RevisionRecord revision = new RevisionRecord();
        revision.docNumber = invt.numero;
        revision.date = new DateValue();
        revision.details = invt.getDetails();
        return revision;
    }

    /**
     * -1 means there is no TomaInventario row, which keeps it apart from a valid count of zero.
     */
    static int countRevisions(DbSession dbSession, long docNumber) throws SQLException {
        DataTable tbl = DbHelper.query(dbSession, "SELECT a.nRevisiones FROM TomaInventario a WHERE a.numero=" + docNumber);
        if (tbl.rowCount() == 0) {
            return -1;
        }
        return tbl.getInt(0, 0);
    }

    /**
     * Reads three levels, each with its own statement: the header, the detail lines in nItem order
     * and, for each line, its sub-details in nSubItem order. The header and detail statements stay
     * open while each per-line sub-detail statement runs and is closed.
     */
    static RevisionRecord loadRevision(DbSession dbSession, long docNumber, int rev) throws SQLException {
        Statement stmt = DbHelper.createStatement(dbSession);
        ResultSet rs = stmt.executeQuery("SELECT * FROM RevisionTI WHERE nDoc=" + docNumber + " AND nRevision=" + rev);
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
        ResultSet rsDt = stmtDt.executeQuery("SELECT * FROM DetalleRTI WHERE nDoc=" + revision.docNumber + " AND nRevision=" + revision.revision + " ORDER BY nItem");
        while (rsDt.next()) {
            DetalleVD dtl = new DetalleVD();
            dtl.nDoc = docNumber;
            dtl.revision = rev;
            dtl.nItem = rsDt.getInt("nItem");
            dtl.idBodega = rsDt.getInt("idBodega");
            dtl.cantidad = rsDt.getBigDecimal("cantidad");
            dtl.idProducto = rsDt.getInt("idProducto");

            Statement stmtSdt = DbHelper.createStatement(dbSession);
            // Sub-details are keyed by document, revision and the line's nItem, so each line
            // collects only its own rows.
            ResultSet rsSdt = stmtSdt.executeQuery("SELECT * FROM SubDetalleRTI WHERE nDoc=" + revision.docNumber + " AND nRevision=" + revision.revision + " AND nItem=" + dtl.nItem + " ORDER BY nSubItem");
            while (rsSdt.next()) {
                RevisionSubDetail sdtl = new RevisionSubDetail();
                sdtl.docNumber = docNumber;
                sdtl.item = dtl.nItem;
                sdtl.subItem = rsSdt.getInt("nSubItem");
                sdtl.quantity = rsSdt.getBigDecimal("cantidad");
                sdtl.obs = rsSdt.getString("obs");
                dtl.subDetails.add(sdtl);
            }
            stmtSdt.close();

            revision.details.add(dtl);
        }
        stmtDt.close();
        stmt.close();
        return revision;
    }

    /**
     * All steps run in one transaction, and the commit covers the rewritten count, the restored
     * numbers, the history rows and the recomputed stock together.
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
        InventoryCount invtBk = InventoryCountService.readCount(dbSession, revision.docNumber);
        // History is read before deleteCountData and written back later, after the count has been
        // inserted again.
        Vector revisions = loadRevisions(dbSession, revision.docNumber);
        // invtBk is the unchanged before-image; identical details end the transaction with an
        // error.
        if (DetalleVD.sameDetails(revision.details, invtBk.getDetails())) {
            throw new AppException("NO hizo ninguna MODIFICACIÓN");
        }

        // A second copy is loaded so it can be rewritten, which leaves invtBk for revision 0 and
        // for the affected dates and products.
        InventoryCount invtAux = InventoryCountService.readCount(dbSession, revision.docNumber);
        // The adjustment voucher linked to this count is read first so that its number, creator
        // and registration time can be put back after the count is re-inserted; the first row is
        // taken as that voucher.
        DataTable tblAux = DbHelper.query(dbSession, "SELECT idDoc, numero, idUsuarioAgregador, fhRegistro FROM ValeAjuste WHERE nTomaInventario=" + invtAux.numero);
        int idDoc = tblAux.getInt(0, 0);
        int valeNum = tblAux.getInt(0, 1);
        String usuario = "" + tblAux.getValue(0, 2);
        Timestamp fhRegistro = tblAux.getTimestamp(0, 3);

        InventoryCountService.deleteCountData(dbSession, invtAux.numero, false);

        // The new lines, converted from the revision's details, replace the loaded ones.
        invtAux.lineas = revision.toInventoryLines();
        revision.revision = invtBk.nRevisiones + 1;
        revision.userId = dbSession.user;
        // insertCount receives the linked voucher's idDoc, the same id that is later passed to the
        // stock recompute.
        InventoryCountService.insertCount(dbSession, invtAux, idDoc);
        // Tuvimos que generar un número de Vale auxiliar, hay que restaurar el número correcto.
        int valeAux = DbHelper.query(dbSession, "SELECT numero FROM ValeAjuste WHERE nTomaInventario=" + invtAux.numero).getInt(0, 0);
        // The voucher found under the auxiliary number gets back its original number, creator and
        // registration time, and its revision count rises by one, for example from 1 to 2.
        DbHelper.execute(dbSession, "UPDATE ValeAjuste SET numero=" + valeNum + ",idUsuarioAgregador=" + SqlFormat.quote(usuario) + ", fhRegistro=" + fhRegistro.toSql() + ", nRevisiones=" + (invtBk.nRevisiones + 1) + " WHERE numero=" + valeAux);
        // Se corrige el número de la Toma auxiliar
        DbHelper.execute(dbSession, "UPDATE TomaInventario SET numero=" + invtBk.numero + ",idUsuarioAgregador=" + SqlFormat.quote("" + invtBk.idUsuarioAgregador) + ",nRevisiones=" + (invtBk.nRevisiones + 1) + " WHERE numero=" + invtAux.numero);
        // The in-memory copy takes the restored number so that the final fhUltRev update finds the
        // row.
        invtAux.numero = invtBk.numero;

        // Guardar revisiones anteriores
        for (int i = 0; i < revisions.size(); i++) {
            insertRevision(dbSession, (RevisionRecord) revisions.get(i));
        }
        // Guardar esta revisión (ahora vigente)
        revision.revision = invtBk.nRevisiones + 1;
        // The date and user are set on the server side, overwriting what the caller sent.
        revision.date = new DateValue();
        revision.userId = dbSession.user;
        insertRevision(dbSession, revision);
        // Si es la primera revisión, se guarda la versión original del documento como revisión 0:
        if (invtBk.nRevisiones == 0) {
            // On the first revision, revision 0 is built from the original lines through toDetail,
            // with the count's date and creator, and written after revision 1.
            RevisionRecord firstRev = new RevisionRecord();
            firstRev.docNumber = invtBk.numero;
            firstRev.revision = 0;
            firstRev.date = invtBk.fecha;
            firstRev.userId = invtBk.idUsuarioAgregador;
            for (int i = 0; i < invtBk.lineas.size(); i++) {
                DetalleVD dtl = ((InventoryLine) invtBk.lineas.get(i)).toDetail();
                firstRev.details.add(dtl);
            }
            insertRevision(dbSession, firstRev);
        }

        // Dates from both versions are merged and deduplicated, so stock is rebuilt for removed
        // lines as well.
        Vector affectedDates = invtBk.getDates();
        affectedDates.addAll(invtAux.getDates());
        Util.removeDuplicates(affectedDates);
        Vector bodegas = BodegaService.cargarIdsBodegas(dbSession, DocumentType.VALE_AJUSTE);
        // addMissing merges the product ids of the new lines into the old ones, and stock is then
        // recomputed per product with the linked voucher's idDoc.
        Vector products = invtBk.getProductIds();
        Util.addMissing(products, invtAux.getProductIds());
        for (int i = 0; i < products.size(); i++) {
            ValeStockManager.recomputeProductStock(dbSession, ((Integer) products.get(i)).intValue(), affectedDates, bodegas, idDoc);
        }

        // fhUltRev is stamped last, on the row that carries the restored number.
        DbHelper.execute(dbSession, "UPDATE TomaInventario SET fhUltRev=" + new Timestamp().toSql() + " WHERE numero=" + invtAux.numero);

        // Returns the number given to the new revision, one above the stored count from before
        // this call.
        return invtBk.nRevisiones + 1;
    }

    /**
     * Writes the header, then each detail as nItem i+1 and each sub-detail as nSubItem j+1, so the
     * stored numbering follows list order rather than the loaded numbers. A null observation is
     * written as an empty string.
     */
    static void insertRevision(DbSession dbSession, RevisionRecord revision) throws SQLException {
        DbHelper.execute(dbSession, "INSERT INTO RevisionTI (nDoc, nRevision, fecha, idUsuario, automatica) "
                + "VALUES (" + revision.docNumber + ", " + revision.revision + ", " + SqlFormat.formatDate(revision.date) + ", " + SqlFormat.quote(revision.userId) + ", " + revision.automatic + ")");
        for (int i = 0; i < revision.details.size(); i++) {
            DetalleVD dtl = (DetalleVD) revision.details.get(i);
            DbHelper.execute(dbSession, "INSERT INTO DetalleRTI (nDoc, nRevision, nItem, cantidad, idProducto, idBodega) "
                    + "VALUES (" + revision.docNumber + ", " + revision.revision + ", " + (i + 1) + ", " + dtl.cantidad + ", " + dtl.idProducto + ", " + dtl.idBodega + ")");
            for (int j = 0; j < dtl.subDetails.size(); j++) {
                RevisionSubDetail sdtl = (RevisionSubDetail) dtl.subDetails.get(j);
                // Las comillas simples de la observación se escapan para el literal SQL
                DbHelper.execute(dbSession, "INSERT INTO SubDetalleRTI (nDoc, nRevision, nItem, nSubItem, cantidad, obs) "
                        + "VALUES (" + revision.docNumber + ", " + revision.revision + ", " + (i + 1) + ", " + (j + 1) + ", " + sdtl.quantity + ", '" + (sdtl.obs == null ? "" : sdtl.obs).replace("'", "''") + "')");

            }
        }
    }
}
