/*
 * Maintains crossings for one product at a time. A crossing links a stock output (a sale-voucher
 * item, or a negative adjustment item) to an entry item (an entry-voucher item, or a positive
 * adjustment item) that supplies part of its quantity. Each crossing row in CruceESVS or CruceESVA
 * holds a quantity. The cantidadCruzadaES counters on both linked items are raised by that
 * quantity when the row is inserted and lowered by it before the row is deleted.
 * removeProductCrossings tears down the crossings of outputs from a document position onward,
 * recrossPendingEntries rebuilds them oldest entry first, and releaseCrossingsOnDate picks between
 * a full rebuild and a local release for a single document.
 */
package facturacion.servidor;

import facturacion.ent.CorreccionCostoLoader;
import facturacion.ent.DocumentType;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Vector;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.SqlFormat;

/**
 * Holds no state; every method is static and works only through the DbSession passed in.
 */
public class InventoryCrossing {

    /**
     * Treats each element of itemIds as a product id and releases that product's crossings in
     * document idDoc. Elements must be Integer objects: the cast throws ClassCastException
     * otherwise, and a null element fails on unboxing. An empty vector does nothing.
     */
    static void removeCrossingsForItems(DbSession session, Vector itemIds, int idDoc) throws SQLException {
        for (int i = 0; i < itemIds.size(); i++) {
            releaseCrossingsOnDate(session, (Integer) itemIds.get(i), idDoc);
        }
    }

    /**
     * Undoes every crossing of the product's outputs in documents at or after idDoc, then rebuilds
     * them from the same position with no document excluded. Entries in idDoc itself therefore
     * stay available to outputs in later documents.
     */
    static void removeCrossingsForProduct(DbSession session, int idProducto, int idDoc) throws SQLException {
        removeProductCrossings(session, idProducto, idDoc);
        recrossProduct(session, idProducto, idDoc);
    }

    /**
     * Works on outputs whose document position is at or after idDoc. Counters are lowered first,
     * while the crossing rows still exist, because those rows are the only record of how much each
     * entry gave. Deleting first would leave cantidadCruzadaES too high on both sides.
     */
    static void removeProductCrossings(DbSession session, int idProducto, int idDoc) throws SQLException {
        //Quitar cruces de ventas
        DataTable aCruces = DbHelper.select(session, "SELECT c.nDoc, c.nItem, c.nSubItem, c.cantidad, c.nDocVE, c.nItemVE, c.nDocVA, c.nItemVA " +
                "FROM ValeSalida a, DetalleVS b, CruceESVS c " +
                "WHERE a.numero=b.nDoc AND b.nDoc=c.nDoc AND b.nItem=c.nItem AND " +
                "b.idProducto=" + idProducto + " AND a.idDoc>=" + idDoc);
        for (int i = 0; i < aCruces.rowCount(); i++) {
            int nDoc = aCruces.getInt(i, 0);
            int nItem = aCruces.getInt(i, 1);
            // abs() takes the size of the crossing whatever its stored sign, so the subtraction
            // always lowers the counter; a crossing of 5 lowers the output item and its entry item
            // by 5 each.
            BigDecimal cantidad = aCruces.getDecimal(i, 3).abs();
            int nDocVE = aCruces.getInt(i, 4);
            int nItemVE = aCruces.getInt(i, 5);
            int nDocVA = aCruces.getInt(i, 6);
            int nItemVA = aCruces.getInt(i, 7);
            DbHelper.execute(session, "UPDATE DetalleVS SET cantidadCruzadaES=cantidadCruzadaES-" + cantidad + " WHERE nDoc=" + nDoc + " AND nItem=" + nItem);
            // A crossing points at an entry-voucher item when nDocVE is above zero; otherwise its
            // entry is the adjustment item named by nDocVA and nItemVA.
            if (nDocVE > 0) {
                DbHelper.execute(session, "UPDATE DetalleVE SET cantidadCruzadaES=cantidadCruzadaES-" + cantidad + " WHERE nDoc=" + nDocVE + " AND nItem=" + nItemVE);
            } else {
                DbHelper.execute(session, "UPDATE DetalleVA SET cantidadCruzadaES=cantidadCruzadaES-" + cantidad + " WHERE nDoc=" + nDocVA + " AND nItem=" + nItemVA);
            }
        }
        //Quitar cruces de ajustes negativos
        aCruces = DbHelper.select(session, "SELECT c.nDoc, c.nItem, c.nSubItem, c.cantidad, c.nDocVE, c.nItemVE, c.nDocVA, c.nItemVA " +
                "FROM ValeAjuste a, DetalleVA b, CruceESVA c " +
                "WHERE a.numero=b.nDoc AND b.nDoc=c.nDoc AND b.nItem=c.nItem AND " +
                "b.idProducto=" + idProducto + " AND b.cantidad<0 AND a.idDoc>=" + idDoc);
        // Same release for negative adjustments, whose crossings live in CruceESVA. Here the
        // output counter is on DetalleVA, and the entry may again be of either kind.
        for (int i = 0; i < aCruces.rowCount(); i++) {
            int nDoc = aCruces.getInt(i, 0);
            int nItem = aCruces.getInt(i, 1);
            BigDecimal cantidad = aCruces.getDecimal(i, 3).abs();
            int nDocVE = aCruces.getInt(i, 4);
            int nItemVE = aCruces.getInt(i, 5);
            int nDocVA = aCruces.getInt(i, 6);
            int nItemVA = aCruces.getInt(i, 7);
            DbHelper.execute(session, "UPDATE DetalleVA SET cantidadCruzadaES=cantidadCruzadaES-" + cantidad + " WHERE nDoc=" + nDoc + " AND nItem=" + nItem);
            if (nDocVE > 0) {
                DbHelper.execute(session, "UPDATE DetalleVE SET cantidadCruzadaES=cantidadCruzadaES-" + cantidad + " WHERE nDoc=" + nDocVE + " AND nItem=" + nItemVE);
            } else{
                DbHelper.execute(session, "UPDATE DetalleVA SET cantidadCruzadaES=cantidadCruzadaES-" + cantidad + " WHERE nDoc=" + nDocVA + " AND nItem=" + nItemVA);
            }
        }
        //Borrar documentos de cruce
        aCruces = DbHelper.select(session, "SELECT b.nDoc, b.nItem " +
                "FROM ValeSalida a, DetalleVS b " +
                "WHERE a.numero=b.nDoc AND " +
                "b.idProducto=" + idProducto + " AND a.idDoc>=" + idDoc);
        // Deletion is keyed by output item only, so all sub-item crossings of each selected item
        // go at once.
        for (int i = 0; i < aCruces.rowCount(); i++) {
            int nDoc = aCruces.getInt(i, 0);
            int nItem = aCruces.getInt(i, 1);
            DbHelper.execute(session, "DELETE FROM CruceESVS WHERE nDoc=" + nDoc + " AND nItem=" + nItem);
        }
        aCruces = DbHelper.select(session, "SELECT b.nDoc, b.nItem " +
                "FROM ValeAjuste a, DetalleVA b " +
                "WHERE a.numero=b.nDoc AND " +
                "b.idProducto=" + idProducto + " AND a.idDoc>=" + idDoc);
        for (int i = 0; i < aCruces.rowCount(); i++) {
            int nDoc = aCruces.getInt(i, 0);
            int nItem = aCruces.getInt(i, 1);
            DbHelper.execute(session, "DELETE FROM CruceESVA WHERE nDoc=" + nDoc + " AND nItem=" + nItem);
        }
    }

    /**
     * Handles exactly one document position, not a range. It first counts the crossings in either
     * crossing table that draw on this product's entry items in that document; that count decides
     * between a full rebuild and a local release.
     */
    static void releaseCrossingsOnDate(DbSession session, int idProducto, int idDoc) throws SQLException {
        // Entradas por vale de entrada
        int rowsDeleted = 0;
        DataTable aCruces = DbHelper.select(session, "SELECT b.nDoc, b.nItem " +
                "FROM ValeEntrada a, DetalleVE b " +
                "WHERE a.numero=b.nDoc AND " +
                "b.idProducto=" + idProducto + " AND a.idDoc=" + idDoc);
        // Rows are only counted here and released below with their counters; rowsDeleted only
        // decides which path follows.
        for (int i = 0; i < aCruces.rowCount(); i++) {
            // Each entry item is looked up in both crossing tables, because it may feed a sale
            // item through CruceESVS or a negative adjustment through CruceESVA.
            rowsDeleted += DbHelper.select(session, "SELECT nDoc FROM CruceESVS WHERE nDocVE=" + aCruces.getInt(i, 0) + " AND nItemVE=" + aCruces.getInt(i, 1)).rowCount()
                         + DbHelper.select(session, "SELECT nDoc FROM CruceESVA WHERE nDocVE=" + aCruces.getInt(i, 0) + " AND nItemVE=" + aCruces.getInt(i, 1)).rowCount();
        }
        // Entradas por ajuste
        aCruces = DbHelper.select(session, "SELECT b.nDoc, b.nItem " +
                "FROM ValeAjuste a, DetalleVA b " +
                "WHERE a.numero=b.nDoc AND " +
                "b.idProducto=" + idProducto + " AND a.idDoc=" + idDoc);
        // Adjustment items of any sign are selected, but only rows that reference them as the
        // entry side, through nDocVA and nItemVA, add to the count.
        for (int i = 0; i < aCruces.rowCount(); i++) {
            rowsDeleted += DbHelper.select(session, "SELECT nDoc FROM CruceESVS WHERE nDocVA=" + aCruces.getInt(i, 0) + " AND nItemVA=" + aCruces.getInt(i, 1)).rowCount()
                         + DbHelper.select(session, "SELECT nDoc FROM CruceESVA WHERE nDocVA=" + aCruces.getInt(i, 0) + " AND nItemVA=" + aCruces.getInt(i, 1)).rowCount();
        }
        // Crossings built by recrossPendingEntries only draw on entries from earlier documents, so
        // the whole tail from idDoc is undone and rebuilt from idDoc + 1 with idDoc excluded.
        // Outputs in idDoc itself are undone but not rebuilt, because the rebuild starts after
        // them. Example: an entry in document 40 feeds a sale in 42, so the count is 1. Every
        // crossing from 40 onward goes, and outputs from 41 on are recrossed from other entries.
        if (rowsDeleted > 0) {
            removeProductCrossings(session, idProducto, idDoc);
            // Recruzar desde el documento siguiente, sin usar las entradas de este documento
            recrossPendingEntries(session, idProducto, idDoc + 1, idDoc);
            return;
        }
        //Quitar cruces de ventas
        aCruces = DbHelper.select(session, "SELECT c.nDoc, c.nItem, c.nSubItem, c.cantidad, c.nDocVE, c.nItemVE, c.nDocVA, c.nItemVA " +
                "FROM ValeSalida a, DetalleVS b, CruceESVS c " +
                "WHERE a.numero=b.nDoc AND b.nDoc=c.nDoc AND b.nItem=c.nItem AND " +
                "b.idProducto=" + idProducto + " AND a.idDoc=" + idDoc);
        // With no such consumers, only the outputs of document idDoc lose their crossings, in the
        // same counter-then-delete order as removeProductCrossings. Nothing is rebuilt, so the
        // entries freed here stay unused until a later recross.
        for (int i = 0; i < aCruces.rowCount(); i++) {
            int nDoc = aCruces.getInt(i, 0);
            int nItem = aCruces.getInt(i, 1);
            BigDecimal cantidad = aCruces.getDecimal(i, 3).abs();
            int nDocVE = aCruces.getInt(i, 4);
            int nItemVE = aCruces.getInt(i, 5);
            int nDocVA = aCruces.getInt(i, 6);
            int nItemVA = aCruces.getInt(i, 7);
            DbHelper.execute(session, "UPDATE DetalleVS SET cantidadCruzadaES=cantidadCruzadaES-" + cantidad + " WHERE nDoc=" + nDoc + " AND nItem=" + nItem);
            if (nDocVE > 0) {
                DbHelper.execute(session, "UPDATE DetalleVE SET cantidadCruzadaES=cantidadCruzadaES-" + cantidad + " WHERE nDoc=" + nDocVE + " AND nItem=" + nItemVE);
            } else {
                DbHelper.execute(session, "UPDATE DetalleVA SET cantidadCruzadaES=cantidadCruzadaES-" + cantidad + " WHERE nDoc=" + nDocVA + " AND nItem=" + nItemVA);
            }
        }
        //Quitar cruces de ajustes negativos
        aCruces = DbHelper.select(session, "SELECT c.nDoc, c.nItem, c.nSubItem, c.cantidad, c.nDocVE, c.nItemVE, c.nDocVA, c.nItemVA " +
                "FROM ValeAjuste a, DetalleVA b, CruceESVA c " +
                "WHERE a.numero=b.nDoc AND b.nDoc=c.nDoc AND b.nItem=c.nItem AND " +
                "b.idProducto=" + idProducto + " AND b.cantidad<0 AND a.idDoc=" + idDoc);
        for (int i = 0; i < aCruces.rowCount(); i++) {
            int nDoc = aCruces.getInt(i, 0);
            int nItem = aCruces.getInt(i, 1);
            BigDecimal cantidad = aCruces.getDecimal(i, 3).abs();
            int nDocVE = aCruces.getInt(i, 4);
            int nItemVE = aCruces.getInt(i, 5);
            int nDocVA = aCruces.getInt(i, 6);
            int nItemVA = aCruces.getInt(i, 7);
            DbHelper.execute(session, "UPDATE DetalleVA SET cantidadCruzadaES=cantidadCruzadaES-" + cantidad + " WHERE nDoc=" + nDoc + " AND nItem=" + nItem);
            if (nDocVE > 0) {
                DbHelper.execute(session, "UPDATE DetalleVE SET cantidadCruzadaES=cantidadCruzadaES-" + cantidad + " WHERE nDoc=" + nDocVE + " AND nItem=" + nItemVE);
            } else{
                DbHelper.execute(session, "UPDATE DetalleVA SET cantidadCruzadaES=cantidadCruzadaES-" + cantidad + " WHERE nDoc=" + nDocVA + " AND nItem=" + nItemVA);
            }
        }
        //Borrar documentos de cruce
        aCruces = DbHelper.select(session, "SELECT b.nDoc, b.nItem " +
                "FROM ValeSalida a, DetalleVS b " +
                "WHERE a.numero=b.nDoc AND " +
                "b.idProducto=" + idProducto + " AND a.idDoc=" + idDoc);
        for (int i = 0; i < aCruces.rowCount(); i++) {
            int nDoc = aCruces.getInt(i, 0);
            int nItem = aCruces.getInt(i, 1);
            DbHelper.execute(session, "DELETE FROM CruceESVS WHERE nDoc=" + nDoc + " AND nItem=" + nItem);
        }
        aCruces = DbHelper.select(session, "SELECT b.nDoc, b.nItem " +
                "FROM ValeAjuste a, DetalleVA b " +
                "WHERE a.numero=b.nDoc AND " +
                "b.idProducto=" + idProducto + " AND a.idDoc=" + idDoc);
        for (int i = 0; i < aCruces.rowCount(); i++) {
            int nDoc = aCruces.getInt(i, 0);
            int nItem = aCruces.getInt(i, 1);
            DbHelper.execute(session, "DELETE FROM CruceESVA WHERE nDoc=" + nDoc + " AND nItem=" + nItem);
        }
    }

    /**
     * An excludeDoc of -1 excludes nothing, as long as no document has position -1.
     */
    static void recrossProduct(DbSession session, int idProducto, int idDoc) throws SQLException {
        recrossPendingEntries(session, idProducto, idDoc, -1);
    }

    /**
     * Rebuilds crossings for every output of the product at or after idDoc, oldest output first.
     * Each output asks for its full quantity, not just what is left uncrossed, so its existing
     * crossings must be removed beforehand, as both callers here do; otherwise insertCrossing
     * would count the quantity twice.
     */
    static void recrossPendingEntries(DbSession session, int idProducto, int idDoc, int excludeDoc) throws SQLException {
        //Salidas y ajustes negativos del producto desde idDoc, en orden de documento
        DataTable aSalidas = DbHelper.select(session, "SELECT a.idDoc AS A_IDDOC, " + DocumentType.VALE_SALIDA + ", b.nDoc, b.nItem, b.cantidad " +
                "FROM ValeSalida a, DetalleVS b " +
                "WHERE a.numero=b.nDoc AND b.idProducto=" + idProducto + " AND a.idDoc>=" + idDoc + " " +
                "UNION ALL " +
                "SELECT a.idDoc AS A_IDDOC, " + DocumentType.VALE_AJUSTE + ", b.nDoc, b.nItem, b.cantidad " +
                "FROM ValeAjuste a, DetalleVA b " +
                "WHERE a.numero=b.nDoc AND b.idProducto=" + idProducto + " AND a.idDoc>=" + idDoc + " AND b.cantidad<0 " +
                "ORDER BY A_IDDOC");
        if (aSalidas.rowCount() == 0) {
            return;
        }
        for (int i = 0; i < aSalidas.rowCount(); i++) {
            int idDocS = aSalidas.getInt(i, 0);
            int tipoS = aSalidas.getInt(i, 1);
            int nDocS = aSalidas.getInt(i, 2);
            int nItemS = aSalidas.getInt(i, 3);
            BigDecimal cantidadCrs = aSalidas.getDecimal(i, 4).abs();
            // Entries are re-read for every output so that counters raised by earlier
            // insertCrossing calls are seen. Only entries from strictly earlier documents with
            // unused quantity qualify, in document order, which gives first-in-first-out
            // consumption. Order among rows sharing an idDoc is left to the database.
            DataTable aEntradas = DbHelper.select(session, "SELECT a.idDoc AS A_IDDOC, " + DocumentType.VALE_ENTRADA + ", b.nDoc, b.nItem, b.cantidad, b.cantidadCruzadaES " +
                    "FROM ValeEntrada a, DetalleVE b " +
                    "WHERE a.numero=b.nDoc AND a.idDoc<" + idDocS + " AND b.idProducto=" + idProducto + " AND b.cantidadCruzadaES<b.cantidad " +
                    "UNION ALL " +
                    "SELECT a.idDoc AS A_IDDOC, " + DocumentType.VALE_AJUSTE + ", b.nDoc, b.nItem, b.cantidad, b.cantidadCruzadaES " +
                    "FROM ValeAjuste a, DetalleVA b " +
                    "WHERE a.numero=b.nDoc AND a.idDoc<" + idDocS + " AND b.idProducto=" + idProducto + " AND b.cantidadCruzadaES<b.cantidad AND b.cantidad>0 " +
                    "ORDER BY A_IDDOC");
            // If the qualifying entries are used up before cantidadCrs reaches zero, the rest of
            // the output stays uncrossed and no error is raised.
            for (int j = 0; j < aEntradas.rowCount(); j++) {
                int idDocE = aEntradas.getInt(j, 0);
                int tipoE = aEntradas.getInt(j, 1);
                int nDocE = aEntradas.getInt(j, 2);
                int nItemE = aEntradas.getInt(j, 3);
                // Entries of the excluded document are skipped entirely, so this rebuild leaves
                // their quantity unused.
                if (excludeDoc == idDocE) {
                    continue;
                }
                // Available quantity is the entry's amount less what is already crossed. Example:
                // an output of 10 against entries with 4 and 8 available gets a crossing of 4,
                // then one of 6, and stops; the second entry keeps 2.
                BigDecimal cantidadC = aEntradas.getDecimal(j, 4).subtract(aEntradas.getDecimal(j, 5));
                if (cantidadC.compareTo(cantidadCrs) >= 0) {
                    insertCrossing(session, new CorreccionCostoLoader(nDocS, nItemS, cantidadCrs,
                            nDocE, tipoE, nItemE), tipoS);
                    cantidadCrs = BigDecimal.ZERO;
                    break;
                } else {
                    insertCrossing(session, new CorreccionCostoLoader(nDocS, nItemS, cantidadC,
                            nDocE, tipoE, nItemE), tipoS);
                    cantidadCrs = cantidadCrs.subtract(cantidadC);
                }
            }
        }
    }

    /**
     * Writes one crossing and raises cantidadCruzadaES on both the output item and the entry item
     * by its quantity, mirroring the removal steps that lower both by the same amount. docType is
     * the output's type code: VALE_SALIDA goes to CruceESVS and DetalleVS, any other value to
     * CruceESVA and DetalleVA.
     */
    static void insertCrossing(DbSession session, CorreccionCostoLoader crossing, int docType) throws SQLException {
	if (docType == DocumentType.VALE_SALIDA) {
	        // The sub-item number comes from DbHelper.nextNumber over rows of the same output item
	        // and is stored back into crossing, so the caller's object carries it after the call.
	        crossing.nSubItem = DbHelper.nextNumber(session, "CruceESVS", "nSubItem", "WHERE nDoc=" + crossing.nDoc + " AND nItem=" + crossing.nItem);
        	DbHelper.execute(session, "INSERT INTO CruceESVS (nDoc, nItem, nSubItem, cantidad, nDocVE, nItemVE, nDocVA, nItemVA) " +
                	"VALUES (" + crossing.nDoc + ", " + crossing.nItem + ", " + crossing.nSubItem + ", " + crossing.cantidad + ", " +
	                SqlFormat.formatId(crossing.nDocVE) + ", " + SqlFormat.formatId(crossing.nItemVE) + ", " + SqlFormat.formatId(crossing.nDocVA) + ", " + SqlFormat.formatId(crossing.nItemVA) + ")");
        	DbHelper.execute(session, "UPDATE DetalleVS SET cantidadCruzadaES=cantidadCruzadaES+" + crossing.cantidad + " WHERE nDoc=" + crossing.nDoc + " AND nItem=" + crossing.nItem);
	} else {
		crossing.nSubItem = DbHelper.nextNumber(session, "CruceESVA", "nSubItem", "WHERE nDoc=" + crossing.nDoc + " AND nItem=" + crossing.nItem);
	        DbHelper.execute(session, "INSERT INTO CruceESVA (nDoc, nItem, nSubItem, cantidad, nDocVE, nItemVE, nDocVA, nItemVA) " +
        	        "VALUES (" + crossing.nDoc + ", " + crossing.nItem + ", " + crossing.nSubItem + ", " + crossing.cantidad + ", " +
	                SqlFormat.formatId(crossing.nDocVE) + ", " + SqlFormat.formatId(crossing.nItemVE) + ", " + SqlFormat.formatId(crossing.nDocVA) + ", " + SqlFormat.formatId(crossing.nItemVA) + ")");
	        DbHelper.execute(session, "UPDATE DetalleVA SET cantidadCruzadaES=cantidadCruzadaES+" + crossing.cantidad + " WHERE nDoc=" + crossing.nDoc + " AND nItem=" + crossing.nItem);
	}
        // The entry side is chosen by nDocVE, as in the removal code, so the counter raised here
        // is the one those paths later lower.
        if (crossing.nDocVE > 0) {
            DbHelper.execute(session, "UPDATE DetalleVE SET cantidadCruzadaES=cantidadCruzadaES+" + crossing.cantidad + " WHERE nDoc=" + crossing.nDocVE + " AND nItem=" + crossing.nItemVE);
        } else {
        	DbHelper.execute(session, "UPDATE DetalleVA SET cantidadCruzadaES=cantidadCruzadaES+" + crossing.cantidad + " WHERE nDoc=" + crossing.nDocVA + " AND nItem=" + crossing.nItemVA);
        }
    }
}
