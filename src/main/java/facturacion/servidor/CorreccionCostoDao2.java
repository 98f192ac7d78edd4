/*
 * Reads and writes cost-correction revisions. Each correction keeps a revision counter in
 * CorreccionCosto, one RevisionCC header per revision with its items in DetalleRCC, and its
 * current items in DetalleCC. The public methods open a read or a transaction through DbHelper,
 * check permissions, delegate to the static helpers and pass any exception to
 * DbHelper.handleError. Loading returns the latest revision, or builds one from the actualizacion
 * when none exists yet. Adding a revision rewrites DetalleCC, stores the new revision, also stores
 * the original items as revision 0 on the first addition, and then recomputes product costs.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.ActualizacionPrecio;
import facturacion.ent.CorreccionCosto;
import facturacion.ent.DetalleCorreccion;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Timestamp;
import reutil.Util;

/**
 * Persistence of cost correction revisions (RevisionCC and DetalleRCC).
 */
public class CorreccionCostoDao2 {

    /**
     * Returns null when no RevisionCC row has that nDoc and nRevision, because loadRevisionRow
     * yields null in that case.
     */
    public CorreccionCosto loadRevision(DbSession session, long nDoc, int nRevision) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            CorreccionCosto cor = loadRevisionRow(session, nDoc, nRevision);
            DbHelper.end(session);
            return cor;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Turns the null from loadCorreccion, which means no CorreccionCosto row, into an
     * AppException. It is thrown inside the try, so handleError also processes it.
     */
    public CorreccionCosto getCorreccion(DbSession session, long numero) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            CorreccionCosto cor = loadCorreccion(session, numero);
            if (cor == null)
                throw new AppException("YA NO EXISTE la Corrección de Costo N°" + numero);
            DbHelper.end(session);
            return cor;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * The revision count picks the source. A count of -1 means there is no CorreccionCosto row and
     * yields null. A count such as 3 loads revision 3. A count of 0 builds an unsaved
     * CorreccionCosto that carries the current date and the items of the actualizacion.
     */
    static CorreccionCosto loadCorreccion(DbSession session, long numero) throws java.sql.SQLException {
        CorreccionCosto cor;
        ActualizacionPrecio act;
        int nRev;
        // Any revisions yet?
        nRev = countRevisiones(session, numero);
        if (nRev == -1)
            return null;
        else if (nRev > 0)
            cor = loadRevisionRow(session, numero, nRev); // latest revision
        else {
            // From the actualizacion
            act = CorreccionCostoDao.loadByNumber(session, numero);
            cor = new CorreccionCosto();
            cor.nDoc = act.numero;
            cor.fecha = new DateValue();
            cor.items = act.items;
        }
        return cor;
    }

    /**
     * Returns -1 rather than a count when the number has no row, so callers can tell a missing
     * correction from one with zero revisions.
     */
    static int countRevisiones(DbSession session, long numero) throws java.sql.SQLException {
        DataTable rs;
        // How many revisions created so far?
        rs = DbHelper.queryTable(session, "SELECT a.nRevisiones FROM CorreccionCosto a" +
                " WHERE a.numero=" + numero);
        if (rs.rowCount() == 0)
            return -1; // not found
        return rs.getInt(0, 0);
    }

    /**
     * Reads the RevisionCC header first and then its DetalleRCC items in nItem order, appending
     * them to cor.items. That list is expected to exist already after the CorreccionCosto
     * constructor. When the header is missing it returns null and reads no items.
     */
    static CorreccionCosto loadRevisionRow(DbSession session, long nDoc, int nRevision) throws java.sql.SQLException {
        CorreccionCosto cor;
        java.sql.Statement stmt = DbHelper.createStatement(session);
        java.sql.ResultSet rs = stmt.executeQuery(
                "SELECT * FROM RevisionCC" +
                        " WHERE nDoc=" + nDoc + " AND nRevision=" + nRevision);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        cor = new CorreccionCosto();
        cor.nDoc = nDoc;
        cor.nRevision = nRevision;
        cor.fecha = DateValue.read(rs, "fecha");
        cor.idUsuario = rs.getString("idUsuario");
        cor.automatica = rs.getInt("automatica");
        // Details
        java.sql.Statement stmt2 = DbHelper.createStatement(session);
        java.sql.ResultSet rsi = stmt2.executeQuery(
                "SELECT * FROM DetalleRCC" +
                        " WHERE nDoc=" + cor.nDoc + " AND nRevision=" + cor.nRevision +
                        " ORDER BY nItem");
        while (rsi.next()) {
            DetalleCorreccion item = new DetalleCorreccion();
            item.nDoc = nDoc;
            item.nRevision = nRevision;
            item.nItem = rsi.getInt("nItem");
            item.idProducto = rsi.getInt("idProducto");
            item.costoNEX = rsi.getBigDecimal("costoNEX");
            item.costoBruto = rsi.getBigDecimal("costoBruto");
            cor.items.add(item);
        }
        stmt2.close();
        stmt.close();
        return cor;
    }

    /**
     * Inserts a new correccion_costo revision and replaces the DetalleCC rows
     * with its items.
     * 
     * @return Number of the new revision. For the initial revision = 1.
     */
    public int addRevision(DbSession session, CorreccionCosto rev) throws AppException {
        // Validation, all inserts and updates, and the cost recomputation run in one transaction,
        // and commit is reached only if every step returned without an exception.
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            rev.validate();
            int nRev = insertRevision(session, rev);
            DbHelper.commit(session);
            return nRev;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Inserts new revision.
     * 
     * @return Number of the new revision. For the initial revision = 1.
     */
    static int insertRevision(DbSession session, CorreccionCosto rev) throws java.sql.SQLException, AppException {
        ActualizacionPrecio act;
        ActualizacionPrecio actNueva; // copy of act that receives the new items
        CorreccionCosto revInicial; // original items as revision 0

        act = CorreccionCostoDao.loadByNumber(session, rev.nDoc);

        // Fill the server-side fields.
        rev.fecha = new DateValue();
        // The new number comes from the stored counter, so with nRevisiones 2 the new revision is
        // 3.
        rev.nRevision = act.nRevisiones + 1;
        rev.idUsuario = session.user;

        // DELETE DetalleCC
        DbHelper.executeUpdate(session, "DELETE FROM DetalleCC WHERE nDoc=" + act.numero);
        // Products handled before this revision
        Vector prevProdsHandled = act.productIds();

        // This will contain the final set of DetalleCC.
        actNueva = act.copy();

        // INSERT RevisionCC plus DetalleRCC of the new revision.
        insertRevisionDetails(session, rev);

        // Set new DetalleCC in actNueva
        actNueva.items = rev.items;
        // Recompute totals.
        actNueva.recalcTotals();

        // INSERT DetalleCC
        CorreccionCostoDao.insertDetails(session, actNueva);

        // UPDATE CorreccionCosto
        DbHelper.executeUpdate(session, "UPDATE CorreccionCosto SET" +
                " nRevisiones=" + (act.nRevisiones + 1) +
                ", nItems=" + actNueva.items.size() +
                " WHERE numero=" + actNueva.numero);

        // In case of initial revision, INSERT original as revision 0.
        if (act.nRevisiones == 0) {
            revInicial = new CorreccionCosto();
            revInicial.nDoc = act.numero;
            revInicial.nRevision = 0;
            revInicial.fecha = act.fechaEmision;
            revInicial.idUsuario = act.idUsuarioAgregador;
            for (int i = 0; i < act.items.size(); i++) {
                DetalleCorreccion item = act.items.get(i);
                revInicial.items.add(item);
            }
            insertRevisionDetails(session, revInicial);
        }

        // Recompute costs of the products of both the new and the previous items.
        Vector prodsHandled = actNueva.productIds();
        // Merges the new and previous product ids. For example, new {7, 9} and previous {5, 7}
        // leave 7, 9 and 5 once each after removeDuplicates, so each product is recomputed a
        // single time.
        prodsHandled.addAll(prevProdsHandled);
        Util.removeDuplicates(prodsHandled);
        int idProd;
        for (int i = 0; i < prodsHandled.size(); i++) {
            idProd = ((Integer) prodsHandled.get(i)).intValue();
            // Passes actNueva.idDoc as the document from which costs of this product are
            // recomputed.
            ValeStockManager.recalcCostsFrom(session, idProd, actNueva.idDoc);
        }

        // Update fhUltRev.
        DbHelper.executeUpdate(session, "UPDATE CorreccionCosto SET fhUltRev=" +
                new Timestamp().toSqlLiteral() +
                " WHERE numero=" + actNueva.numero);

        // Returns the same number that was assigned to rev.nRevision above.
        return act.nRevisiones + 1;
    }

    /**
     * Inserts the RevisionCC row and its DetalleRCC items, numbering the items
     * from 1.
     */
    static void insertRevisionDetails(DbSession session, CorreccionCosto rev) throws java.sql.SQLException {
        DbHelper.executeUpdate(session, "INSERT INTO RevisionCC (nDoc, nRevision, fecha, idUsuario, automatica) VALUES (" +
                rev.nDoc + ", "
                + rev.nRevision + ", " + SqlFormat.dateLiteral(rev.fecha) + ", " + SqlFormat.stringLiteral(rev.idUsuario) + ", " + rev.automatica + ")");

        for (int i = 0; i < rev.items.size(); i++) {
            DetalleCorreccion item = rev.items.get(i);
            // Overwrites nItem on the caller's item objects, so any list sharing them sees the new
            // numbers.
            item.nItem = i + 1; // Automatic numbering
            DbHelper.executeUpdate(session,
                    "INSERT INTO DetalleRCC (nDoc, nRevision, nItem, idProducto, costoNEX, costoBruto) VALUES (" +
                    rev.nDoc + ", "
                    + rev.nRevision + ", "
                    + item.nItem + ", "
                    + item.idProducto + ", "
                    + item.costoNEX + ", "
                    + item.costoBruto + ")");
        }

    }

}
