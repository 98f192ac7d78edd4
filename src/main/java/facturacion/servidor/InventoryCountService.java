/*
 * Manages stock-take documents stored in TomaInventario and their line, sub-detail and serial
 * tables: reading them, inserting, updating, deleting and renumbering, posting revisions, merging
 * two of them, and generating counts that zero or correct stock. Each public method opens a read
 * or a transaction on the DbSession, does its work through the static helpers, and ends with
 * endRead or commit; any exception is handed to DbHelper.handleError and the result is rethrown.
 * readCount is the shared loader, building the header, lines, serials, sub-details and optional
 * lots into an InventoryCount. insertCount is the shared writer, inserting the header, lines,
 * sub-details and serials before creating the adjustment voucher. postAdjustment records a bare
 * RevisionRecord for a count through InventoryRevisionService.
 */
package facturacion.servidor;

import facturacion.config.Configuracion;
import facturacion.ent.Bodega;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.InventoryCount;
import facturacion.ent.InventoryLine;
import facturacion.ent.Product;
import facturacion.ent.RevisionRecord;
import facturacion.ent.RevisionSubDetail;
import facturacion.ent.SerialItem;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Timestamp;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Application services for inventory stock-takes.
 */
public class InventoryCountService {

	/**
     * Merge two consecutive stock-takes: lines of the first that are missing in the second
     * are added to the second, and the first is annulled.
     */
    public void mergeCounts(DbSession session, int idDoc1, int idDoc2) throws AppException {
        // Loading, posting and the revision on the second count all run inside this one
        // transaction, and the commit is the last step of the try block.
        try {
            DbHelper.beginTransaction(session);

            // The arguments are ValeAjuste idDoc values, not stock-take numbers;
            // loadCountForVoucher maps each voucher to its stock-take and yields null when the
            // voucher has none.
            InventoryCount toma1 = loadCountForVoucher(session, idDoc1);
            InventoryCount toma2 = loadCountForVoucher(session, idDoc2);
            if (toma1 == null || toma2 == null)
                throw AppException.noLongerExists();

            // Order matters: vouchers 41 and 42 pass, but 42 and 41 are rejected because idDoc1
            // must be exactly idDoc2 - 1.
            if (idDoc1 != idDoc2 - 1)
                throw new AppException("Las dos tomas de inventario seleccionadas no son consecutivas, deben estar juntas y consecutivas en el listado de vales general.");

            // An empty first count is rejected here, so every later step runs with at least one
            // line in toma1.
            if (toma1.lineas.size() == 0)
                throw new AppException(
                        "Esta fusión en realidad anula la primera toma de inventario,\n"
                                + "dejando lo que tenía en la segunda(productos que no se repitan).\n"
                                + "Pero la primera toma de inventario NO TIENE DETALLES.");

            // agregar a la segunda los registros de la primera que
            // no estén en la segunda
            boolean agregados = false;
            // Lines are matched only on the (product, warehouse) pair, so for a pair present in
            // both counts the second count's quantity is kept. Example: toma1 has (5,1) and (7,1),
            // toma2 has (5,1); only (7,1) is added and agregados becomes true.
            for (int i = 0; i < toma1.lineas.size(); i++) {
                InventoryLine lineaT1 = (InventoryLine) toma1.lineas.get(i);

                if (toma2.indexOfLine(lineaT1.idProducto, lineaT1.idBodega)
                        == -1) {
                    toma2.addLine(lineaT1);
                    agregados = true;
                }
            }

            // postear el vale de ajuste anul y agregados
            if (toma1.lineas.size() > 0)   // 0 en verdad no tiene detalles, es una nulidad
                postAdjustment(session, toma1.numero);

            // The first count is posted through postAdjustment with no details, while the second
            // count gets a revision only when lines were added, carrying its summary and its full
            // merged detail list.
            if (agregados) {
                RevisionRecord revision = new RevisionRecord();
                revision.fecha = new DateValue();
                revision.docNumber = toma2.numero;
                System.out.println(revision.docNumber + "");
                revision.obs = toma2.getSummary();
                revision.details = toma2.getDetails();
                // As in postAdjustment, prepare is called only after every field it may use has
                // been set, and before applyRevision.
                revision.prepare();
                InventoryRevisionService.applyRevision(session, revision);
            }

            DbHelper.commit(session);
        } catch (Exception sqlEx) {
            throw DbHelper.handleError(session, sqlEx);
        }
    }

    /**
     * Tests only for a header row with this number; renumberCount uses it to refuse a target
     * number that is already taken.
     */
    static boolean existsCount(DbSession session, long nTomaInventario)
            throws SQLException {
        String sqlStr = "SELECT Numero FROM TomaInventario WHERE Numero=" + nTomaInventario;
        return DbHelper.exists(session, sqlStr);
    }

    /**
     * Load one stock-take with details and serial information.
     */
    public InventoryCount loadCount(DbSession session, long nTomaInv) throws AppException {
        // Returns null rather than throwing when the number does not exist, because readCount
        // returns null in that case.
        try {
            DbHelper.beginRead(session);
            InventoryCount toma = readCount(session, nTomaInv);
            DbHelper.endRead(session);
            return toma;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Needs a read or transaction already open on the session. One statement serves the header and
     * then the lines, and a second statement per line serves the serials and sub-details.
     */
    static InventoryCount readCount(DbSession session, long nTomaInv)
            throws SQLException {
        Statement stmt = DbHelper.getConnection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

        String sqlStr = "SELECT * FROM TomaInventario WHERE numero=" + nTomaInv + "";
        ResultSet rs = stmt.executeQuery(sqlStr);

        // A missing header gives null; callers are expected to test for it.
        if (!rs.next()) {
            stmt.close();
            return null;
        }

        InventoryCount toma = new InventoryCount();

        // The number comes from the argument, not from the column.
        toma.numero = nTomaInv;
        toma.fecha = DateValue.fromResultSet(rs, "fecha");
        toma.tipo = rs.getInt("tipo");
        toma.titulo = rs.getString("titulo");
        toma.obs = rs.getString("obs");
        toma.idBodegaUnica = rs.getInt("idBodegaUnica");
        toma.anulada = rs.getInt("anulada");
        toma.nRevisiones = rs.getInt("nRevisiones");
        toma.idBodeguero = rs.getInt("idBodeguero");
        toma.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
        toma.fhRegistro = Timestamp.fromResultSet(rs, "fhRegistro");
        toma.fhUltRev = Timestamp.fromResultSet(rs, "fhUltRev");

        // The header result set is closed before the same statement is reused for the lines query.
        rs.close();

        // detalles de stocks
        sqlStr = "SELECT * FROM DetalleTI WHERE nDoc=" + nTomaInv + " ORDER BY NItem";
        // Lines come back ordered by nItem, which is also the key used to fetch their serials and
        // sub-details.
        rs = stmt.executeQuery(sqlStr);
        while (rs.next()) {
            InventoryLine linea = new InventoryLine();

            linea.nDoc  = nTomaInv;
            linea.nItem     = rs.getInt("nItem");
            linea.idBodega  = rs.getInt("idBodega");
            linea.cantidad     = rs.getBigDecimal("cantidad");
            linea.idProducto = rs.getInt("idProducto");


            // A separate statement is needed because running a new query on stmt would close the
            // lines result set that the outer loop is still reading.
            Statement subStmt = DbHelper.createStatement(session);

            sqlStr = "SELECT * FROM SerieDetalleTI WHERE nDoc=" + toma.numero + " AND nItem=" + linea.nItem + " ORDER BY codigo";
            ResultSet rsSDetail = subStmt.executeQuery(sqlStr);

            while (rsSDetail.next()) {
                SerialItem articuloSerie = new SerialItem();

                // Only the serial code is read; SerieDetalleTI rows are fetched in code order, not
                // in the nSubItem order insertCount writes.
                articuloSerie.codigo = rsSDetail.getString("codigo");

                linea.series.add(articuloSerie);
            }

            rsSDetail.close();

            // detalles de subdetalles de revisiones
            sqlStr = "SELECT * FROM SubDetalleTI WHERE nDoc=" + toma.numero + " AND nItem=" + linea.nItem + " ORDER BY nSubItem";
            rsSDetail = subStmt.executeQuery(sqlStr);
            while (rsSDetail.next()) {
                RevisionSubDetail subDetalle = new RevisionSubDetail();

                // nDoc and nItem are copied from the parent line rather than read from the row.
                subDetalle.nDoc = nTomaInv;
                subDetalle.nItem = linea.nItem;
                subDetalle.nSubItem = rsSDetail.getInt("nSubItem");
                subDetalle.cantidad = rsSDetail.getBigDecimal("cantidad");
                subDetalle.obs = rsSDetail.getString("obs");

                linea.subDetalles.add(subDetalle);
            }

            // Closing subStmt also closes the sub-detail result set still open on it.
            subStmt.close();

            // Lots are loaded only when Configuracion.usaLotes is set; otherwise linea.lotes keeps
            // whatever InventoryLine starts with.
            if (Configuracion.usaLotes) {
                linea.lotes = LoteServidor.cargarDetalleLotes(session, nTomaInv, DocumentType.TOMA_INVENTARIO, linea.nItem);
            }

            toma.lineas.add(linea);
        }

        // Closing stmt also closes the last lines result set; the early-return path closes it as
        // well.
        stmt.close();

        return toma;
    }

    /**
     * Called in the shown code only from mergeCounts, inside its transaction.
     */
    static InventoryCount loadCountForVoucher(DbSession session, int idVale) throws SQLException {
        String sqlStr = "SELECT nTomaInventario FROM ValeAjuste a WHERE idDoc=" + idVale;
        int nTomaInv = DbHelper.queryInt(session, sqlStr);

        // Any number of zero or less is treated as no stock-take for the voucher.
        if (nTomaInv <= 0) return null;

        return readCount(session, nTomaInv);
    }

    /**
     * Find the adjustment voucher generated by a stock-take.
     */
    public DocumentRef loadVoucherForCount(DbSession session, long nTomaInv)
            throws AppException {
        // Only the first matching voucher row is used. When none exists the statement is closed
        // and an exception is thrown, so endRead is skipped and the error goes through
        // handleError.
        try {
            DbHelper.beginRead(session);

            Permisos.checkAccess(session, 0);

            Statement stmt = DbHelper.createStatement(session);
            String sqlStr
                    = "SELECT a.numero, a.fechaEmision"
                    + " FROM ValeAjuste a"
                    + " WHERE a.nTomaInventario=" + nTomaInv;
            ResultSet rs = stmt.executeQuery(sqlStr);

            if (!rs.next()) {
                stmt.close();
                throw new AppException("YA NO EXISTE la toma de inventario.");
            }

            DocumentRef docRef = new DocumentRef();

            docRef.numero = rs.getInt("numero");
            docRef.tipo = DocumentType.VALE_AJUSTE;
            docRef.fecha = DateValue.fromResultSet(rs, "fechaEmision");

            stmt.close();

            DbHelper.endRead(session);

            return docRef;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Validation runs before anything is written. When idOp is set and a count already carries
     * that idOp, its number is returned without inserting, so repeating the same request does not
     * create a duplicate.
     */
    public long saveCount(DbSession session, InventoryCount toma) throws AppException {
        try {
            DbHelper.beginTransaction(session);

            toma.validate();

            // An idOp of zero or less skips the lookup and always inserts.
            if (toma.idOp > 0) {
                String sqlStr = "SELECT numero FROM TomaInventario WHERE idOp=" + toma.idOp;
                DataTable qr = DbHelper.query(session, sqlStr);
                if (qr.rowCount() > 0) {
                    long nTomaInventario = qr.getLong(0, 0);
                    // The transaction is committed on the early return too, so it is not left
                    // open.
                    DbHelper.commit(session);
                    return nTomaInventario;
                }
            }

            // The -1 is insertCount's separate idOp argument, which is passed to the voucher
            // creation; the header's idOp column still comes from toma.idOp.
            long nTomaInventario = insertCount(session, toma, -1);

            DbHelper.commit(session);

            return nTomaInventario;
        } catch (Exception sqlEx) {
            throw DbHelper.handleError(session, sqlEx);
        }
    }

    /**
     * Insert a stock-take with its details and create its adjustment voucher.
     */
    static long insertCount(DbSession session, InventoryCount toma, int idOp) throws SQLException, AppException {
        // The number is taken before prepare and before any insert, because the header, every
        // detail row and the voucher all use toma.numero.
        toma.numero = DbHelper.nextNumber(session, "TomaInventario", "numero");
        toma.prepare();

        // Missing values get defaults: today's date, the session user, and the current time.
        if (toma.fecha == null)
            toma.fecha = new DateValue();

        if (toma.idUsuarioAgregador == null)
            toma.idUsuarioAgregador = session.user;

        // fhUltRev receives the same Timestamp only when fhRegistro was missing; a caller-supplied
        // fhRegistro leaves fhUltRev as given.
        if (toma.fhRegistro == null)
            toma.fhRegistro = toma.fhUltRev = new Timestamp();

        // Numbers, dates and ids are inlined, with ids going through SqlFormat.idOrNull after
        // widening to long; only the three free-text values use ? placeholders.
        String sqlStr = "INSERT INTO TomaInventario"
                + " (numero, fecha, tipo, titulo, obs, idBodegaUnica, idBodeguero, "
                + "idUsuarioAgregador, fhRegistro, fhUltRev, idOp) VALUES ("
                + toma.numero + ", " + DateValue.sqlLiteral(toma.fecha) + ", "
                + toma.tipo + ", ?, ?"
                + ", " + SqlFormat.idOrNull((long) toma.idBodegaUnica)
                + ", " + SqlFormat.idOrNull((long) toma.idBodeguero) + ", ?, "
                + toma.fhRegistro.toSqlLiteral() + ", "
                + toma.fhUltRev.toSqlLiteral() + ", " + toma.idOp + ")";

        // The values are bound in placeholder order: titulo, obs, idUsuarioAgregador.
        executeWithStrings(session, sqlStr, toma.titulo, toma.obs, toma.idUsuarioAgregador);

        // nItem is taken from the line as it stands after prepare, and readCount later uses that
        // value to find the sub-details and serials.
        for (InventoryLine linea : (Vector<InventoryLine>) toma.lineas) {
            sqlStr = "INSERT INTO DetalleTI"
                    + " (nDoc, nItem, idProducto, cantidad, idBodega)"
                    + " VALUES ("
                    + toma.numero + ", "
                    + linea.nItem + ", " + linea.idProducto + ", "
                    + linea.cantidad + ""
                    + ", " + linea.idBodega + ")";

            DbHelper.execute(session, sqlStr);

            // Sub-detail rows take nItem from the sub-detail itself, while readCount attaches them
            // by the parent line's nItem, so the two values must agree for the rows to load back
            // under the same line.
            for (int i = 0; i < linea.subDetalles.size(); i++) {
                RevisionSubDetail subDetalle = linea.subDetalles.get(i);

                sqlStr = "INSERT INTO SubDetalleTI (nDoc, nItem, nSubItem, cantidad, obs) VALUES ("
                        + toma.numero + ","
                        + subDetalle.nItem + ","
                        + subDetalle.nSubItem + ","
                        + subDetalle.cantidad + ","
                        + "?)";

                executeWithStrings(session, sqlStr, subDetalle.obs);
            }

            // Serials are numbered by position, so a line with three serials gets nSubItem 1, 2
            // and 3.
            for (int i = 0; i < linea.series.size(); i++) {
                SerialItem articuloSerie = linea.series.get(i);

                sqlStr = "INSERT INTO SerieDetalleTI (nDoc, nItem, nSubItem, codigo) VALUES ("
                        + toma.numero + ","
                        + linea.nItem + ","
                        + (i + 1) + ","
                        + "?)";

                executeWithStrings(session, sqlStr, articuloSerie.codigo);
            }
        }

        // The voucher is created only after every row of the count exists, and receives the idOp
        // argument, which every caller in this class passes as -1.
        AdjustmentVoucherDb.createFromRequest(session, toma, idOp);

        return toma.numero;
    }

    /**
     * Binds each value as a string at positions 1..n in argument order, so the count and order
     * must match the placeholders. The statement is closed in finally even if the update throws.
     */
    private static void executeWithStrings(DbSession session, String sqlStr, String... values) throws SQLException {
        PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(sqlStr);
        try {
            for (int i = 0; i < values.length; i++)
                ps.setString(i + 1, values[i]);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Only the header's date, title, notes and warehouse-keeper change here; lines are left
     * untouched, and the voucher's issue date is then set to the same date.
     */
    public void updateCount(DbSession session, InventoryCount toma) throws AppException {
        try {
            DbHelper.beginTransaction(session);

            toma.validate();

            // The date is inlined as a quoted toSqlString value, while title and notes are bound
            // by executeWithStrings.
            String sqlStr = "UPDATE TomaInventario SET fecha='" + toma.fecha.toSqlString() + "'," +
                    " titulo=?, " +
                    "obs=?, " +
                    "idBodeguero=" + SqlFormat.idOrNull((long) toma.idBodeguero) +
                    " WHERE numero=" + toma.numero + "";

            executeWithStrings(session, sqlStr, toma.titulo, toma.obs);

            sqlStr = "UPDATE ValeAjuste SET fechaEmision='" + toma.fecha.toSqlString() + "'"
                    + " WHERE nTomaInventario=" + toma.numero + "";

            DbHelper.execute(session, sqlStr);

            DbHelper.commit(session);
        } catch (Exception sqlEx) {
            throw DbHelper.handleError(session, sqlEx);
        }
    }

    /**
     * The voucher is removed first, passing viaReversa through. The other rows for the count are
     * then deleted table by table, with the header row last.
     */
    static void deleteCountData(DbSession session, long nTomaInventario, boolean viaReversa)
            throws SQLException, AppException {
        AdjustmentVoucherDb.deleteByStockTake(session, nTomaInventario, viaReversa);

        String sqlStr = "DELETE FROM SerieDetalleRTI WHERE nDoc=" + nTomaInventario;
        DbHelper.execute(session, sqlStr);

        sqlStr = "DELETE FROM SerieDetalleTI WHERE nDoc=" + nTomaInventario;
        DbHelper.execute(session, sqlStr);

        sqlStr = "DELETE FROM SubDetalleRTI WHERE nDoc=" + nTomaInventario;
        DbHelper.execute(session, sqlStr);

        sqlStr = "DELETE FROM DetalleRTI WHERE nDoc=" + nTomaInventario;
        DbHelper.execute(session, sqlStr);

        sqlStr = "DELETE FROM RevisionTI WHERE nDoc=" + nTomaInventario;
        DbHelper.execute(session, sqlStr);

        sqlStr = "DELETE FROM SubDetalleTI WHERE nDoc=" + nTomaInventario;
        DbHelper.execute(session, sqlStr);

        sqlStr = "DELETE FROM DetalleTI WHERE nDoc=" + nTomaInventario;
        DbHelper.execute(session, sqlStr);

        sqlStr = "DELETE FROM TomaInventario WHERE numero=" + nTomaInventario;
        DbHelper.execute(session, sqlStr);
    }

    /**
     * Requires an existing count with at least one line and the edit permissions checked below,
     * then posts a revision with no details through postAdjustment.
     */
    public void createRevision(DbSession session, long nTomaInv) throws AppException {
        try {
            DbHelper.beginTransaction(session);

            Permisos.checkAccess(session, 0);

            InventoryCount toma = readCount(session, nTomaInv);
            if (toma == null)
                throw new AppException("YA NO EXISTE la Toma de Inventario N°" + nTomaInv);

            if (toma.lineas.size() == 0)
                throw new AppException("La Toma de Inventario NO TIENE DETALLES. No es necesario crear nueva revisión.");

            // tests de permisos

            boolean todosLosPermisos = false;

            // Permission 504 allows any count; without it, 518 allows only counts dated today;
            // with neither the request fails. Example: a user holding only 518 editing yesterday's
            // count is refused.
            if (!todosLosPermisos) {
                if (!Permisos.hasPermission(session, 504)) {
                    if (Permisos.hasPermission(session, 518)) {
                        if (!DateFormatter.isToday(toma.fecha))
                            throw new AppException("No tiene permiso para modificar tomas de inventario de fecha no actual.");
                    } else {
                        throw new AppException("No tiene permiso para modificar tomas de inventario.");
                    }
                }
            }

            // postear el vale de ajuste

            postAdjustment(session, nTomaInv);

            // fin

            DbHelper.commit(session);
        } catch (Exception sqlEx) {
            throw DbHelper.handleError(session, sqlEx);
        }
    }

    /**
     * The revision carries only today's date and the count number, with no title, notes or
     * details; createRevision and mergeCounts both post through it.
     */
    static void postAdjustment(DbSession session, long nTomaInventario) throws SQLException, AppException {
        // postear el vale de ajuste

        RevisionRecord revision = new RevisionRecord();

        revision.fecha = new DateValue();
        revision.docNumber = nTomaInventario;
        revision.prepare();

        // revision irá sin titulo, por ahora

        InventoryRevisionService.applyRevision(session, revision);
    }

    /**
     * Uses the same permission rules as createRevision, then allows deletion only for a count
     * whose lines all have zero quantity for one product, with no revisions and no movements of
     * that product elsewhere.
     */
    public void deleteCount(DbSession session, long nTomaInv) throws AppException {
        try {
            DbHelper.beginTransaction(session);

            Permisos.checkAccess(session, 0);

            InventoryCount toma = readCount(session, nTomaInv);
            if (toma == null)
                throw new AppException("YA NO EXISTE la Toma de Inventario N°" + nTomaInv);

            // tests de permisos

            boolean todosLosPermisos = false;

            if (!todosLosPermisos) {
                if (!Permisos.hasPermission(session, 504)) {
                    if (Permisos.hasPermission(session, 518)) {
                        if (!DateFormatter.isToday(toma.fecha))
                            throw new AppException("No tiene permiso para eliminar tomas de inventario de fecha no actual.");
                    } else {
                        throw new AppException("No tiene permiso para eliminar tomas de inventario.");
                    }
                }
            }

            // puede borrar la toma de inventario sólo si se trata de una
            // toma de inventario con el stock de un solo producto que se dio de baja
            // y el stock no tenía movimientos

            String titMsg = "Sólo se puede eliminar si se trata de una única constancia para un producto de que ya no lleva stock, y el producto nunca tuvo stock.";

            if (toma.lineas.size() == 0 || ((InventoryLine) toma.lineas.get(0)).cantidad.compareTo(BigDecimal.ZERO) != 0
                    || InventoryRevisionService.countRevisions(session, nTomaInv) > 0)
                throw new AppException(titMsg);

            for (int i = 1; i < toma.lineas.size(); i++) {
                InventoryLine linea = (InventoryLine) toma.lineas.get(i);

                if (linea.cantidad.compareTo(BigDecimal.ZERO) != 0
                        || linea.idProducto != ((InventoryLine) toma.lineas.get(0)).idProducto)
                    throw new AppException(titMsg);
            }

            // veamos tmb que no haya movimientos en detalles para ese producto, aunque
            // no haya ninguno para ese stock

            int idProd = ((InventoryLine) toma.lineas.get(0)).idProducto;

            // Any row for the product in these movement tables blocks the deletion.
            String sqlStr = "SELECT idProducto FROM DetalleVE WHERE idProducto=" + idProd;
            if (DbHelper.query(session, sqlStr).rowCount() != 0)   // por si acaso
                throw new AppException(titMsg);

            sqlStr = "SELECT idProducto FROM DetalleVS WHERE idProducto=" + idProd;
            if (DbHelper.query(session, sqlStr).rowCount() != 0)   // por si acaso
                throw new AppException(titMsg);

            sqlStr = "SELECT idProducto FROM DetalleVT WHERE idProducto=" + idProd;
            if (DbHelper.query(session, sqlStr).rowCount() != 0)   // por si acaso
                throw new AppException(titMsg);

            sqlStr = "SELECT idProducto FROM DetalleVA WHERE idProducto=" + idProd;
            // Exactly one row is required here instead of none, so any other count of this
            // product, or none at all, blocks the deletion.
            if (DbHelper.query(session, sqlStr).rowCount() != 1)   // la misma toma inv
                throw new AppException(titMsg);

            sqlStr = "SELECT idProducto FROM DetalleRVE WHERE idProducto=" + idProd;
            if (DbHelper.query(session, sqlStr).rowCount() != 0)   // por si acaso
                throw new AppException(titMsg);

            sqlStr = "SELECT idProducto FROM DetalleRVS WHERE idProducto=" + idProd;
            if (DbHelper.query(session, sqlStr).rowCount() != 0)   // por si acaso
                throw new AppException(titMsg);

            sqlStr = "SELECT idProducto FROM DetalleRVT WHERE idProducto=" + idProd;
            if (DbHelper.query(session, sqlStr).rowCount() != 0)   // por si acaso
                throw new AppException(titMsg);

            sqlStr = "SELECT idProducto FROM DetalleRVA WHERE idProducto=" + idProd;
            if (DbHelper.query(session, sqlStr).rowCount() != 0)   // por si acaso
                throw new AppException(titMsg);

            // ok

            deleteCountData(session, nTomaInv, true);

            // The commit comes after deleteCountData, called with viaReversa true, removes the
            // voucher and all rows of the count.
            DbHelper.commit(session);
        } catch (Exception sqlEx) {
            throw DbHelper.handleError(session, sqlEx);
        }
    }

    /**
     * Create a stock-take for all products in one warehouse and set their stock to zero.
     */
    public void zeroWarehouseStock(DbSession session, int idBodega) throws AppException {
        // Builds one zero-quantity line for each ProdBod row of the warehouse, whatever its
        // current stock; the Stock column is selected but not read.
        try {
            DbHelper.beginTransaction(session);

            Permisos.checkAccess(session, 0);

            InventoryCount toma = new InventoryCount();

            toma.fecha = new DateValue();
            toma.tipo = InventoryCount.TYPE_WAREHOUSE_ZERO;
            toma.titulo = "STOCK DE BODEGA A CERO";

            Statement stmt = DbHelper.createStatement(session);
            String sqlStr
                    = "SELECT IdProducto, Stock"
                    + " FROM ProdBod"
                    + " WHERE IdBodega=" + idBodega;
            // The statement is closed after the loop and before insertCount runs.
            ResultSet rs = stmt.executeQuery(sqlStr);

            while (rs.next()) {
                InventoryLine linea = new InventoryLine();

                linea.idBodega = idBodega;
                linea.idProducto = rs.getInt("IdProducto");
                linea.cantidad = BigDecimal.ZERO;

                toma.addLine(linea);
            }

            stmt.close();

            // A warehouse with no ProdBod rows creates no count, but the transaction is still
            // committed.
            if (toma.lineas.size() != 0)
                insertCount(session, toma, -1);

            DbHelper.commit(session);
        } catch (Exception sqlEx) {
            throw DbHelper.handleError(session, sqlEx);
        }
    }

    /**
     * Rewrite one stock value through an adjustment stock-take.
     */
    public void correctProductStock(DbSession session, int idProd, int idBodega, BigDecimal vcStock)
            throws AppException {
        // Writes a one-line count whose quantity is vcStock, so the stored stock becomes that
        // value; tipo is left at InventoryCount's default.
        try {
            DbHelper.beginTransaction(session);

            Permisos.checkAccess(session, 0);

            Product prod = ProductoDao.readProducto(session, idProd);
            if (prod == null)
                throw new AppException("El producto indicado YA NO EXISTE");

            // An idBodega of -1 means none was given and is resolved to the single active
            // warehouse.
            if (idBodega == -1) {   // nada indicado pero sólo debe haber una bodega
                Vector bodegas = BodegaService.cargarBodegas(session, DocumentType.TIPO_BODEGA);

                // Both zero and several warehouses fail here, since exactly one is required.
                if (bodegas.size() != 1)
                    throw new AppException("Existe MÁS DE UNA BODEGA ACTIVA, por ende debe indicar explícitamente la Bodega.");

                Bodega bodega = (Bodega) bodegas.get(0);

                idBodega = bodega.id;
            }

            InventoryCount toma = new InventoryCount();

            toma.fecha = new DateValue();
            toma.titulo = "CORRECCIÓN DE STOCK DE PRODUCTO: ";

            if (prod.codigo.length() != 0)
                toma.titulo += "(" + prod.codigo + ") ";

            // Descriptions over 35 characters are cut to 34 plus "...": a 40-character description
            // becomes 37 characters in the title.
            String strDescripcion = prod.descripcion;
            // controlar que la descripción no supere los 35 caracteres
            if (strDescripcion.length() > 35)
                strDescripcion = strDescripcion.substring(0, 34) + "...";
            toma.titulo += strDescripcion;

            InventoryLine linea = new InventoryLine();

            linea.idBodega = idBodega;
            linea.idProducto = idProd;
            linea.cantidad = vcStock;

            toma.addLine(linea);

            insertCount(session, toma, -1);

            DbHelper.commit(session);
        } catch (Exception sqlEx) {
            throw DbHelper.handleError(session, sqlEx);
        }
    }

    /**
     * Create a stock-take that sets the supplied products to zero.
     */
    public void zeroProductsStock(DbSession session, Vector idProds) throws AppException {
        // Every product is checked before anything is written, so one missing product aborts the
        // whole batch.
        try {
            DbHelper.beginTransaction(session);

            Permisos.checkAccess(session, 0);

            // verificar que no se dé de baja productos que ya no
            // están

            for (int i = 0; i < idProds.size(); i++) {
                // The elements are unboxed from Integer; any other element type fails with a
                // ClassCastException.
                int idProd = (Integer) idProds.get(i);

                if (ProductoDao.readProducto(session, idProd) == null) {
                    String strProd = ProductoDao.queryDescripcion(session, idProd);

                    throw new AppException("El producto " + strProd + " YA NO EXISTE");
                }
            }

            zeroStockForProducts(session, idProds);

            DbHelper.commit(session);
        } catch (Exception sqlEx) {
            throw DbHelper.handleError(session, sqlEx);
        }
    }

    /**
     * An empty list does nothing and a single product goes to zeroStockForProduct for its
     * descriptive title. Two or more produce one count with a generic title, and insertCount runs
     * even if no warehouse lines were found.
     */
    static void zeroStockForProducts(DbSession session, Vector idProds) throws AppException, SQLException {
        if (idProds.size() == 0) return;

        if (idProds.size() == 1) {
            zeroStockForProduct(session, (Integer) idProds.get(0));
            return;
        }

        InventoryCount toma = new InventoryCount();

        toma.fecha = new DateValue();
        toma.tipo = InventoryCount.TYPE_PRODUCTS_ZERO;
        toma.titulo = "Stock de Productos en CERO";

        for (int i = 0; i < idProds.size(); i++) {
            int idProd = (Integer) idProds.get(i);

            // Only warehouses linked through ProdBod that are active or still hold non-zero stock
            // are kept, ordered by name. An inactive warehouse with zero stock is skipped, while
            // an inactive one holding 3 units gets a zero line.
            String sqlStr = "SELECT a.id"
                    + " FROM Bodega a, ProdBod b"
                    + " WHERE a.id=b.idBodega AND b.idProducto=" + idProd + ""
                    + " AND (a.inactiva=0 OR b.stock<>0)"
                    + " ORDER BY a.nombre";

            DataTable qrBodegas = DbHelper.query(session, sqlStr);

            for (int j = 0; j < qrBodegas.rowCount(); j++) {
                int idBodega = qrBodegas.getInt(j, 0);

                InventoryLine linea = new InventoryLine();

                linea.idBodega = idBodega;
                linea.idProducto = idProd;
                linea.cantidad = BigDecimal.ZERO;

                toma.addLine(linea);
            }
        }

        insertCount(session, toma, -1);
    }

    /**
     * prod is used without a null check; zeroProductsStock checks that each product exists before
     * the call reaches here.
     */
    static void zeroStockForProduct(DbSession session, int idProd) throws AppException, SQLException {
        // determinar todas las bodegas del producto y armar detalle
        // al stock cero

        Product prod = ProductoDao.readProducto(session, idProd);

        // crear cabecera de la toma de inventario

        InventoryCount toma = new InventoryCount();

        toma.fecha = new DateValue();
        toma.tipo = InventoryCount.TYPE_PRODUCTS_ZERO;
        // A product with sinStock equal to 1 gets the title saying it no longer keeps stock; any
        // other value gets the zero-stock title.
        if (prod.sinStock == 1)
            toma.titulo = "Producto YA NO LLEVA STOCK: ";
        else
            toma.titulo = "Stock de Producto en CERO: ";
        if (prod.codigo.length() != 0)
            toma.titulo += "(" + prod.codigo + ") ";

        // Same truncation as in correctProductStock: more than 35 characters become 34 plus "...".
        String strDescripcion = prod.descripcion;
        // controlar que la descripción no supere los 35 caracteres
        if (strDescripcion.length() > 35)
            strDescripcion = strDescripcion.substring(0, 34) + "...";
        toma.titulo += strDescripcion;

        // Same warehouse filter as zeroStockForProducts, so the one-product and many-product paths
        // zero the same warehouses.
        String sqlStr = "SELECT a.id"
                + " FROM Bodega a, ProdBod b"
                + " WHERE a.id=b.idBodega AND b.idProducto=" + idProd + ""
                + " AND (a.inactiva=0 OR b.stock<>0)"
                + " ORDER BY a.nombre";

        DataTable qrBodegas = DbHelper.query(session, sqlStr);

        for (int i = 0; i < qrBodegas.rowCount(); i++) {
            int idBodega = qrBodegas.getInt(i, 0);

            InventoryLine linea = new InventoryLine();

            linea.idBodega = idBodega;
            linea.idProducto = idProd;
            linea.cantidad = BigDecimal.ZERO;

            toma.addLine(linea);
        }

        insertCount(session, toma, -1);
    }

    /**
     * The target number must be free. Only the TomaInventario header row is updated; this method
     * changes no other table.
     */
    public void renumberCount(DbSession session, long numeroActual, long nuevoNumero) throws AppException {
        try {
            DbHelper.beginTransaction(session);

            Permisos.checkAccess(session, 0);

            // verificar que no exista una de numero nuevo ya

            if (existsCount(session, nuevoNumero))
                throw new AppException("YA EXISTE una Toma de Inventario N°" + nuevoNumero);

            // renumerar

            String sqlStr
                    = "UPDATE TomaInventario SET Numero=" + nuevoNumero
                    + " WHERE Numero=" + numeroActual;
            // If numeroActual does not exist, the update matches no row and the transaction still
            // commits without error.
            DbHelper.execute(session, sqlStr);

            DbHelper.commit(session);
        } catch (Exception sqlEx) {
            throw DbHelper.handleError(session, sqlEx);
        }
    }
}
