/*
 * Reads, creates, edits, renumbers and deletes transfer vouchers that move product stock from an
 * origin warehouse to a destination warehouse. Public methods open a read or a transaction on the
 * DbSession, check access, commit on success, and pass every exception through
 * DbHelper.handleException. Package-level static methods open no transaction, so they run inside
 * the caller's. Creation goes through insert, which allocates numbers and snapshots stock levels.
 * It then writes the header and detail rows, shifts ProdBod and SerieBod stock, and stores a NEX
 * cost per line. Reads build the header with loadHeader, then details, serials and lots with
 * loadDetails.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.AbonoAsociado;
import facturacion.ent.DetalleVD;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.RevisionRecord;
import facturacion.ent.SerialItem;
import facturacion.ent.ValeTraspaso;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Timestamp;
import reutil.Util;

/**
 * Data access for ValeTraspaso (transfer vouchers) and their details,
 * serials, lots, and stock-by-price rows.
 */
public class TransferVoucherDao {

    // ---- Read methods ----

    /**
     * Finds the linked document number, type, and date for a transfer voucher.
     */
    public DocumentRef findLinkedDocument(DbSession session, long docNumber) throws AppException {
        // The not-found AppException thrown below is itself caught by the catch block and routed
        // through DbHelper.handleException, like any SQL error.
        try {
            DbHelper.beginRead(session);
            Permisos.verifyAccess(session, 0);
            Statement sqlSt = DbHelper.createStatement(session);
            // The inner join on idDocV means a voucher whose idDocV is NULL returns no row, so it
            // gets the same message as a missing voucher.
            ResultSet rs = sqlSt.executeQuery("SELECT b.nDoc, b.tipoDoc, b.fechaEmision, b.id FROM " +
                    "ValeTraspaso a, DTV b WHERE a.idDocV=b.id AND a.numero=" + docNumber);
            // Only the first joined row is used.
            if (rs.next()) {
                DocumentRef retVal = new DocumentRef();
                retVal.idDoc = rs.getInt("id");
                retVal.numero = rs.getInt("nDoc");
                retVal.tipo = rs.getInt("tipoDoc");
                retVal.fecha = DateValue.fromResultSet(rs, "fechaEmision");
                sqlSt.close();
                DbHelper.endRead(session);
                return retVal;
            } else {
                sqlSt.close();
                throw new AppException("YA NO EXISTE el vale, o bien ya no tiene documento relacionado.");
            }
        } catch (Exception ex) {
            // Every failure, including permission checks and the not-found case, leaves through
            // handleException, which returns the exception to throw.
            throw DbHelper.handleException(session, ex);
        }
    }

    // ---- Document-related methods ----

    static void buildDocument(DbSession session,
            GuiaDespacho fac, Vector abonosAsociados) throws SQLException, AppException {
        // Builds a voucher from a dispatch guide and its associated credits. The guide's issue
        // date is copied only when CodigoSecuencia.loadValesConFechaDocRel returns 1. Otherwise
        // fechaEmision stays null and insert fills it with a new DateValue.
        ValeTraspaso vd = new ValeTraspaso();
        if (CodigoSecuencia.loadValesConFechaDocRel(session) == 1) {
            vd.fechaEmision = fac.fechaEmision;
        }
        // idDocV links the voucher to the guide; findByDocumentId and onDocumentDeleted look it up
        // by this value.
        vd.idDocV = fac.idDoc;
        vd.titulo = "Documento";
        vd.idBodegaOrigen = fac.idBodegaOrigen;
        vd.idBodegaDestino = fac.idBodegaDestino;
        // Each credit becomes one detail line through DetalleVD.fromAbono, kept in the Vector's
        // order.
        for (int i = 0; i < abonosAsociados.size(); i++) {
            vd.addDetalle(DetalleVD.fromAbono((AbonoAsociado)abonosAsociados.get(i)));
        }
        // Passing -1 makes insert allocate a new number and id and capture current stocks; this
        // runs in the caller's transaction.
        insert(session, vd, -1);
    }

    static boolean exists(DbSession session, long nVal) throws SQLException {
        // Existence is checked by voucher number (Numero), not by idDoc.
        return DbHelper.exists(session, "SELECT Numero FROM ValeTraspaso WHERE Numero=" + nVal);
    }

    // ---- Read methods ----

    public ValeTraspaso getVoucher(DbSession session, long nVal) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.verifyAccess(session, 0);
            ValeTraspaso retVal = loadComplete(session, nVal);
            DbHelper.endRead(session);
            return retVal;
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * Returns the first voucher whose idDocV equals idDoc, fully loaded, or null when none
     * matches.
     */
    static ValeTraspaso findByDocumentId(DbSession session, int idDoc) throws SQLException {
        Statement sqlSt = DbHelper.createStatement(session);
        ResultSet rs = sqlSt.executeQuery("SELECT numero FROM ValeTraspaso WHERE idDocV=" + idDoc);
        if (rs.next()) {
            long nVal = rs.getLong("numero");
            // The statement is closed before loadComplete opens its own statements.
            sqlSt.close();
            return loadComplete(session, nVal);
        } else {
            sqlSt.close();
            return null;
        }
    }

    /**
     * A missing header returns null at once, so details are never queried for a voucher that does
     * not exist.
     */
    static ValeTraspaso loadComplete(DbSession session, long nVale) throws SQLException {
        ValeTraspaso vt = loadHeader(session, nVale);
        if (vt == null) {
            return null;
        }
        vt.detalles = loadDetails(session, nVale);
        return vt;
    }

    /**
     * Maps one ValeTraspaso row into a ValeTraspaso object, or returns null when no row has that
     * number; details are left for loadDetails.
     */
    static ValeTraspaso loadHeader(DbSession session, long nVale) throws SQLException {
        Statement sqlSt = DbHelper.createStatement(session);
        ResultSet rs = sqlSt.executeQuery("SELECT * FROM ValeTraspaso WHERE numero=" + nVale);
        if (rs.next()) {
            ValeTraspaso vd = new ValeTraspaso();
            vd.numero = rs.getLong("numero");
            vd.fechaEmision = DateValue.fromResultSet(rs, "fechaEmision");
            vd.idDoc = rs.getInt("idDoc");
            vd.anulado = rs.getInt("anulado");
            vd.titulo = rs.getString("titulo");
            vd.obs = rs.getString("obs");
            vd.obsDocRelEliminado = rs.getString("obsDocRelEliminado");
            vd.idBodegaOrigen = rs.getInt("idBodegaOrigen");
            vd.idBodegaDestino = rs.getInt("idBodegaDestino");
            vd.idBodeguero = rs.getInt("idBodeguero");
            vd.idDocV = rs.getInt("idDocV");
            vd.idRetirador = rs.getInt("idRetirador");
            vd.cargoRetirador = rs.getString("cargoRetirador");
            vd.montoNEX = rs.getLong("montoNEX");
            vd.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
            vd.fhRegistro = Timestamp.fromResultSet(rs, "fhRegistro");
            vd.fhUltRev = Timestamp.fromResultSet(rs, "fhUltRev");
            vd.nRevisiones = rs.getInt("nRevisiones");
            sqlSt.close();
            return vd;
        } else {
            sqlSt.close();
            return null;
        }
    }

    /**
     * Returns the detail lines ordered by NItem, each with its serials and, when lots are enabled,
     * its lots. It runs one extra serial query per line. An unknown voucher number yields an empty
     * Vector.
     */
    static Vector loadDetails(DbSession session, long nVale) throws SQLException {
        Vector retVal = new Vector();
        Statement sqlSt = DbHelper.createStatement(session);
        ResultSet rs = sqlSt.executeQuery("SELECT * FROM DetalleVT WHERE nDoc=" + nVale + " ORDER BY NItem");
        while (rs.next()) {
            DetalleVD dvd = new DetalleVD();
            dvd.nDoc = rs.getInt("nDoc");
            dvd.nItem = rs.getInt("nItem");
            dvd.cantidad = rs.getBigDecimal("cantidad");
            dvd.codigo = rs.getString("codigo");
            dvd.unidad = rs.getString("unidad");
            dvd.descripcion = rs.getString("descripcion");
            dvd.idProducto = rs.getInt("idProducto");
            dvd.idBodega = rs.getInt("idBodega");
            dvd.idBodegaDestinoTraspaso = rs.getInt("idBodegaDestinoTraspaso");
            dvd.stockAnterior = rs.getBigDecimal("stockAnterior");
            dvd.stockPosterior = rs.getBigDecimal("stockPosterior");
            dvd.stockAnteriorDestinoTraspaso = rs.getBigDecimal("stockAnteriorDestinoTraspaso");
            dvd.stockPosteriorDestinoTraspaso = rs.getBigDecimal("stockPosteriorDestinoTraspaso");
            dvd.precio = rs.getBigDecimal("precio");
            // precioTotal is read as a long, so it is loaded as a whole number.
            dvd.precioTotal = new BigDecimal(rs.getLong("precioTotal"));
            // Carga la serie
            Statement sqlSt2 = DbHelper.createStatement(session);
            // Serials are matched by both voucher number and item number and sorted by serial
            // code.
            ResultSet rs2 = sqlSt2.executeQuery("SELECT * FROM SerieDetalleVT WHERE nDoc=" +
                    nVale + " AND nItem=" + dvd.nItem + " ORDER BY codigo");
            while (rs2.next()) {
                SerialItem ser = new SerialItem();
                ser.codigo = rs2.getString("codigo");
                dvd.series.add(ser);
            }
            sqlSt2.close();
            // Carga lotes
            if (Configuracion.usaLotes) {
                dvd.lotes = LoteServidor.cargarDetalleLotes(
                        session, nVale, DocumentType.VALE_TRASPASO, dvd.nItem);
            }
            retVal.add(dvd);
        }
        sqlSt.close();
        return retVal;
    }

    // ---- Write methods ----

    public void update(DbSession session, ValeTraspaso vt) throws AppException {
        // Edits a voucher inside a transaction. Only header text fields, people, the issue date,
        // montoNEX, and per-line description and prices change. Warehouses, quantities and stock
        // are not touched.
        try {
            DbHelper.beginTransaction(session);
            Permisos.verifyAccess(session, 0);
            vt.validate();
            // The stored voucher is loaded only to confirm it still exists and to read its stored
            // date for the permission check.
            ValeTraspaso existing = loadComplete(session, vt.numero);
            // rev is fixed at false here, so the permission block below always runs.
            boolean rev = false;
            if (existing == null) {
                throw new AppException("El documento referenciado ya no existe.");
            } else {
                // Verifica permisos
                if (!rev) {
                    // A user with permission 580 may edit any voucher. With only 581, both the
                    // stored date and the new date must be today: a voucher issued yesterday and
                    // moved to today is still refused. With neither permission, the edit is
                    // refused.
                    if (!Permisos.hasPermission(session, 580)) {
                        if (Permisos.hasPermission(session, 581)) {
                            if (!DateFormatter.isToday(existing.fechaEmision) ||
                                    !DateFormatter.isToday(vt.fechaEmision)) {
                                throw new AppException("No tiene permiso para modificar este documento, de fecha no actual.");
                            }
                        } else {
                            throw new AppException("No tiene permiso para modificar este tipo de documentos.");
                        }
                    }
                }
            }
            // Text fields go through sqlText to double quotes, and ids go through
            // SqlFormat.formatId. The date uses SqlFormat.formatDate here rather than
            // DateValue.toSql as in insert.
            DbHelper.executeUpdate(session, "UPDATE ValeTraspaso SET fechaEmision=" +
                    SqlFormat.formatDate(vt.fechaEmision) + ", " +
                    "titulo='" + sqlText(vt.titulo) + "', " +
                    "obs='" + sqlText(vt.obs) + "', " +
                    "idBodeguero=" + SqlFormat.formatId(vt.idBodeguero) + ", " +
                    "idRetirador=" + SqlFormat.formatId(vt.idRetirador) + ", " +
                    "cargoRetirador='" + sqlText(vt.cargoRetirador) + "', " +
                    "montoNEX=" + vt.montoNEX + " " +
                    "WHERE numero=" + vt.numero);
            // Lines are matched by NItem; a line whose number has no stored row updates zero rows,
            // and nothing reports it.
            for (int i = 0; i < vt.getDetalles().size(); i++) {
                DetalleVD dvd = (DetalleVD) vt.getDetalles().get(i);
                DbHelper.executeUpdate(session, "UPDATE DetalleVT SET " +
                        "Descripcion='" + sqlText(dvd.descripcion) + "', " +
                        "precio=" + dvd.precio + ", " +
                        "precioTotal=" + dvd.precioTotal + " " +
                        "WHERE NDoc=" + vt.numero + " AND NItem=" + dvd.nItem);
            }
            // Commit happens only after the header and every line have been updated, so a failure
            // part-way rolls back through handleException.
            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * Removes a voucher and all rows that hang off it, in the caller's transaction. The voucher
     * must exist: loadHeader returns null otherwise, and vdTmp.idDoc is then dereferenced.
     */
    static void deleteVoucher(DbSession session, long nVale,
            boolean revisarStockIds) throws SQLException, AppException {
        // Obtiene cabecera de documento
        ValeTraspaso vdTmp = loadHeader(session, nVale);
        // StockPrecioVale and ValeStock are keyed by idDoc rather than by voucher number, which is
        // why the header is read before anything is deleted.
        DbHelper.executeUpdate(session, "DELETE FROM StockPrecioVale WHERE idVale=" + vdTmp.idDoc);
        // Child tables (serials, revision details, revisions, details) are cleared before the
        // ValeTraspaso header, and the ValeStock row goes last.
        DbHelper.executeUpdate(session, "DELETE FROM SerieDetalleRVT WHERE nDoc=" + nVale);
        DbHelper.executeUpdate(session, "DELETE FROM SerieDetalleVT WHERE nDoc=" + nVale);
        DbHelper.executeUpdate(session, "DELETE FROM DetalleRVT WHERE NDoc=" + nVale);
        DbHelper.executeUpdate(session, "DELETE FROM RevisionVT WHERE NDoc=" + nVale);
        DbHelper.executeUpdate(session, "DELETE FROM DetalleVT WHERE NDoc=" + nVale);
        DbHelper.executeUpdate(session, "DELETE FROM ValeTraspaso WHERE Numero=" + nVale);
        DbHelper.executeUpdate(session, "DELETE FROM ValeStock WHERE Id=" + vdTmp.idDoc);
        // When revisarStockIds is true, ValeStockManager.shiftStockIdsForAdjustment gets the
        // removed idDoc and the header read before deletion.
        if (revisarStockIds) ValeStockManager.shiftStockIdsForAdjustment(session, vdTmp.idDoc, vdTmp);
    }

    /**
     * Issues a new voucher and returns its allocated number. Holders of 580 may use any date;
     * holders of only 581 must use today's date; anyone else is refused.
     */
    public long create(DbSession session, ValeTraspaso vt) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.verifyAccess(session, 0);
            vt.validate();
            if (!Permisos.hasPermission(session, 580)) {
                if (Permisos.hasPermission(session, 581)) {
                    if (!DateFormatter.isToday(vt.fechaEmision)) {
                        throw new AppException("No tiene permiso para emitir vale de traspaso de fecha no actual.");
                    }
                } else {
                    throw new AppException("No tiene permiso para emitir vales de traspaso.");
                }
            }
            // insert with -1 allocates the number, so vt.numero is only meaningful after this
            // call.
            insert(session, vt, -1);
            DbHelper.commit(session);
            return vt.numero;
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * Writes a voucher, its lines and serials, and moves stock between the two warehouses. avanza
     * == -1 marks a new voucher: numbers are allocated, stocks are snapshotted and NEX costs are
     * computed. With any other value, the caller must have set numero, idDoc and the stock
     * snapshot fields on vt already.
     */
    static long insert(DbSession session,
            ValeTraspaso vt, int avanza) throws SQLException, AppException {
        if (avanza == -1) {
            // The voucher number and the ValeStock id are separate sequences from DbHelper; the id
            // is shared with ValeStock and StockPrecioVale.
            vt.numero = DbHelper.nextNumber(session, "ValeTraspaso", "Numero");
            vt.idDoc = DbHelper.nextId(session, "ValeStock");
            vt.idUsuarioAgregador = session.user;
        }
        // Asignaciones por defecto
        vt.applyDefaults();
        if (vt.fechaEmision == null) {
            vt.fechaEmision = new DateValue();
        }
        if (vt.fhRegistro == null) {
            // Both timestamps are set to the same Timestamp instance when neither was given.
            vt.fhRegistro = vt.fhUltRev = new Timestamp();
        }
        // The ValeStock row is written before ValeTraspaso, which stores the same id in idDoc.
        DbHelper.executeUpdate(session, "INSERT INTO ValeStock (ID) VALUES (" + vt.idDoc + ")");
        // nItems is written as the current detail count, and idDocV goes through formatId like the
        // other ids.
        DbHelper.executeUpdate(session, "INSERT INTO ValeTraspaso (" +
                "numero, " +
                "fechaEmision, " +
                "idDoc, " +
                "anulado, " +
                "titulo, " +
                "obs, " +
                "idBodegaOrigen, " +
                "idBodegaDestino, " +
                "idBodeguero, " +
                "idDocV, " +
                "idRetirador, " +
                "cargoRetirador, " +
                "montoNEX, " +
                "idUsuarioAgregador, " +
                "nItems, " +
                "fhRegistro, " +
                "fhUltRev, " +
                "idOp) VALUES (" +
                vt.numero + ", '" +
                vt.fechaEmision.toSql() + "', " +
                vt.idDoc + ", " +
                vt.anulado + ", '" +
                sqlText(vt.titulo) + "', '" +
                sqlText(vt.obs) + "', " +
                vt.idBodegaOrigen + ", " +
                vt.idBodegaDestino + ", " +
                SqlFormat.formatId(vt.idBodeguero) + ", " +
                SqlFormat.formatId(vt.idDocV) + ", " +
                SqlFormat.formatId(vt.idRetirador) + ", '" +
                sqlText(vt.cargoRetirador) + "', " +
                vt.montoNEX + ", '" +
                sqlText(vt.idUsuarioAgregador) + "', " +
                vt.getDetalles().size() + ", " +
                vt.fhRegistro.toSql() + ", " +
                vt.fhUltRev.toSql() + ", " +
                vt.idOp + ")");
        // Each line is checked, snapshotted, inserted, then applied to warehouse stock and serial
        // stock, in that order per line.
        for (int i = 0; i < vt.getDetalles().size(); i++) {
            DetalleVD dvd = (DetalleVD)vt.getDetalles().get(i);
            // Verifica que todos los productos estén vigentes
            long idProdTmp = ProductoDao.productExists(session, dvd.idProducto) ? dvd.idProducto : -1;
            // idProdTmp is -1 for a product that no longer exists, which aborts the whole
            // insert. The message counts items from 1.
            if (idProdTmp == -1) {
                // A product that no longer exists aborts the whole insert with an AppException;
                // nothing is committed because the caller's transaction rolls back through
                // handleException.
                throw new AppException("El producto N°" + (i + 1) +
                        " YA NO EXISTE");
            }
            // Snapshot example: origin stock 10, destination 3, cantidad 4 give stockPosterior 6
            // and stockPosteriorDestinoTraspaso 7. The product total stays equal before and after,
            // because a transfer only moves units between warehouses.
            if (avanza == -1) {
                // Obtiene los stocks actuales
                DataTable dt = DbHelper.query(session, "SELECT a.Stock, b.Stock FROM " +
                        "Producto a, ProdBod b " +
                        "WHERE a.Id=" + dvd.idProducto + " " +
                        "AND b.IdProducto=" + dvd.idProducto + " " +
                        "AND b.IdBodega=" + dvd.idBodega);
                // Row 0 is read directly, so the product must have a ProdBod row for the origin
                // warehouse.
                dvd.stockAnteriorTotal = dt.getDecimal(0, 0);
                dvd.stockAnterior = dt.getDecimal(0, 1);
                dt = DbHelper.query(session, "SELECT Stock FROM ProdBod " +
                        "WHERE IdProducto=" + dvd.idProducto + " " +
                        "AND IdBodega=" + dvd.idBodegaDestinoTraspaso);
                // The destination query is read the same way, so a ProdBod row for the destination
                // warehouse is needed too.
                dvd.stockAnteriorDestinoTraspaso = dt.getDecimal(0, 0);
                dvd.stockPosterior = dvd.stockAnterior.subtract(dvd.cantidad);
                dvd.stockPosteriorDestinoTraspaso = dvd.stockAnteriorDestinoTraspaso.add(dvd.cantidad);
                dvd.stockPosteriorTotal = dvd.stockAnteriorTotal;
            }
            DbHelper.executeUpdate(session, "INSERT INTO DetalleVT (" +
                    "NDoc, " +
                    "NItem, " +
                    "Cantidad, " +
                    "IdProducto, " +
                    "Codigo, " +
                    "Unidad, " +
                    "Descripcion, " +
                    "idBodega, " +
                    "idBodegaDestinoTraspaso, " +
                    "stockAnterior, " +
                    "stockPosterior, " +
                    "stockAnteriorDestinoTraspaso, " +
                    "stockPosteriorDestinoTraspaso, " +
                    "Precio, " +
                    "PrecioTotal, " +
                    "stockAnteriorTotal, " +
                    "stockPosteriorTotal) VALUES (" +
                    vt.numero + "," +
                    dvd.nItem + "," +
                    dvd.cantidad + "," +
                    dvd.idProducto + ",'" +
                    sqlText(dvd.codigo) + "','" +
                    sqlText(dvd.unidad) + "','" +
                    sqlText(dvd.descripcion) + "'," +
                    dvd.idBodega + "," +
                    dvd.idBodegaDestinoTraspaso + "," +
                    dvd.stockAnterior + "," +
                    dvd.stockPosterior + "," +
                    dvd.stockAnteriorDestinoTraspaso + "," +
                    dvd.stockPosteriorDestinoTraspaso + "," +
                    dvd.precio + "," +
                    dvd.precioTotal + "," +
                    dvd.stockAnteriorTotal + "," +
                    dvd.stockPosteriorTotal + ")");
            // The stock change is applied after the detail row is written, as two relative
            // updates: origin minus cantidad, destination plus cantidad.
            DbHelper.executeUpdate(session, "UPDATE ProdBod SET Stock=Stock-" + dvd.cantidad +
                    " WHERE IdProducto=" + dvd.idProducto + " AND IdBodega=" + dvd.idBodega);
            DbHelper.executeUpdate(session, "UPDATE ProdBod SET Stock=Stock+" + dvd.cantidad +
                    " WHERE IdProducto=" + dvd.idProducto + " AND IdBodega=" + dvd.idBodegaDestinoTraspaso);
            // Each serial counts as one unit, signed like cantidad: unidadSerie is 1 for a
            // positive quantity, -1 for a negative one and 0 for zero.
            for (int j = 0; j < dvd.series.size(); j++) {
                SerialItem ser = dvd.series.get(j);
                String codSerie = sqlText(ser.codigo);
                int res;
                // Ingresa la serie al detalle
                DbHelper.executeUpdate(session, "INSERT INTO SerieDetalleVT (" +
                        "nDoc, " +
                        "nItem, " +
                        "codigo) VALUES (" +
                        "" + vt.numero + "," +
                        "" + dvd.nItem + "," +
                        "'" + codSerie + "')");
                // Actualiza stock de la serie
                BigDecimal unidadSerie = BigDecimal.valueOf(dvd.cantidad.signum());
                // res and resDestino hold how many SerieBod rows matched in each warehouse; zero
                // means the serial had no row there yet.
                res = DbHelper.executeUpdate(session, "UPDATE SerieBod SET Stock=Stock-" + unidadSerie +
                        " WHERE nSerie='" + codSerie + "'" +
                        " AND IdBodega=" + dvd.idBodega);
                int resDestino = DbHelper.executeUpdate(session, "UPDATE SerieBod SET Stock=Stock+" + unidadSerie +
                        " WHERE nSerie='" + codSerie + "'" +
                        " AND IdBodega=" + dvd.idBodegaDestinoTraspaso);
                // With no origin row, one is created holding the negation of unidadSerie, so the
                // serial shows as taken out of the origin warehouse.
                if (res == 0) {
                    DbHelper.executeUpdate(session, "INSERT INTO SerieBod (" +
                            "nSerie, " +
                            "idBodega, " +
                            "idProducto, " +
                            "stock) VALUES (" +
                            "'" + codSerie + "'," +
                            "" + dvd.idBodega + "," +
                            "" + dvd.idProducto + "," +
                            "-" + unidadSerie + ")");
                } else {
                    // When the origin row existed and its stock reaches zero, it is deleted. For
                    // example, a serial holding 1 that is moved out drops to 0 and its row is
                    // removed.
                    BigDecimal sum = DbHelper.queryDecimal(session, "SELECT stock FROM " +
                            "SerieBod WHERE nSerie='" + codSerie + "' AND IdBodega=" + dvd.idBodega);
                    if (sum.compareTo(BigDecimal.ZERO) == 0) {
                        DbHelper.executeUpdate(session, "DELETE FROM SerieBod WHERE nSerie='" + codSerie + "'" +
                                " AND idBodega=" + dvd.idBodega);
                    }
                }
                // The destination side mirrors the origin: insert with +unidadSerie when absent,
                // or delete the row when the update leaves it at zero.
                if (resDestino == 0) {
                    DbHelper.executeUpdate(session, "INSERT INTO SerieBod (" +
                            "nSerie, " +
                            "idBodega, " +
                            "idProducto, " +
                            "stock) VALUES (" +
                            "'" + codSerie + "'," +
                            "" + dvd.idBodegaDestinoTraspaso + "," +
                            "" + dvd.idProducto + "," +
                            "" + unidadSerie + ")");
                } else {
                    BigDecimal sum = DbHelper.queryDecimal(session, "SELECT stock FROM " +
                            "SerieBod WHERE nSerie='" + codSerie + "' AND idBodega=" + dvd.idBodegaDestinoTraspaso);
                    if (sum.compareTo(BigDecimal.ZERO) == 0) {
                        DbHelper.executeUpdate(session, "DELETE FROM SerieBod WHERE nSerie='" + codSerie + "'" +
                                " AND idBodega=" + dvd.idBodegaDestinoTraspaso);
                    }
                }
            }
        }
        // Runs only for new vouchers, after all lines and stock moves are written.
        if (avanza == -1) {
            // Recalcula costo NEX
            for (int i = 0; i < vt.detalles.size(); i++) {
                DetalleVD dvd = (DetalleVD)vt.detalles.get(i);
                // Busca último ingreso
                DataTable dt = DbHelper.query(session, "SELECT TOP 1 costoNEXPosterior " +
                        "FROM ValeEntrada a, DetalleVE b " +
                        "WHERE a.numero=b.nDoc " +
                        "AND b.idProducto=" + dvd.idProducto + " " +
                        "AND a.idDoc<" + vt.idDoc + " " +
                        "ORDER BY a.idDoc DESC, b.nItem DESC");
                BigDecimal costoNEX;
                // Fallback order: the initial-stock NEX cost, then the product's own NEX cost if
                // that is at or below DocumentType.COSTO_MINIMO.
                if (dt.rowCount() == 0) {
                    // Usa costo promedio
                    costoNEX = ProductoDao.queryCostoStockInicialNEX(session, dvd.idProducto);
                    if (costoNEX.compareTo(DocumentType.COSTO_MINIMO) <= 0) {
                        // Si no hay costo promedio, considera el costo NEX del producto
                        costoNEX = ProductoDao.queryCostoNEX(
                                session, dvd.idProducto);
                    }
                } else {
                    costoNEX = dt.getDecimal(0, 0);
                }
                // costoTotalNEX is cantidad times costoNEX through Util.round to 6 places and
                // Util.normalize. For example, cantidad 4 and costoNEX 2.5 give 10.0 before
                // rounding.
                BigDecimal costoNEXTotal = Util.normalize(
                        Util.round(dvd.cantidad.multiply(costoNEX), 6));
                DbHelper.executeUpdate(session, "UPDATE DetalleVT SET " +
                        "costoNEX=" + costoNEX + ", " +
                        "costoTotalNEX=" + costoNEXTotal + " " +
                        "WHERE nDoc=" + vt.numero + " AND nItem=" + dvd.nItem);
            }
        }
        return vt.numero;
    }

    /**
     * Records a revision snapshot for an existing voucher through ValeRevisionService. The voucher
     * must exist because vd is dereferenced. The record takes a new DateValue, the session user
     * and both warehouses, and prepare() runs before it is saved.
     */
    static void saveRevision(DbSession session, long nVale)
            throws AppException, SQLException {
        ValeTraspaso vd = loadComplete(session, nVale);
        RevisionRecord verRev = new RevisionRecord();
        verRev.fecha = new DateValue();
        verRev.numero = nVale;
        verRev.idUsuario = session.user;
        verRev.idBodegaOrigen = vd.idBodegaOrigen;
        verRev.idBodegaDestino = vd.idBodegaDestino;
        verRev.prepare();
        ValeRevisionService.saveRevision(session, verRev);
    }

    /**
     * Takes an explicit revision snapshot in its own transaction. It uses the same 580/581 rule as
     * create, judged on the stored issue date. It does not call Permisos.verifyAccess as the other
     * public methods do.
     */
    public void createRevision(DbSession session, long nVale) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            ValeTraspaso vt = loadComplete(session, nVale);
            if (vt == null) {
                throw new AppException("YA NO EXISTE el Vale de Traspaso N°" + nVale);
            }
            // A voucher with no lines is refused because there is nothing to snapshot.
            if (vt.detalles.size() == 0) {
                throw new AppException("El Vale de Traspaso NO TIENE DETALLES. No es necesario crear nueva revisión.");
            }
            // rev is fixed at false, so the permission checks always run.
            boolean rev = false;
            if (!rev) {
                if (!Permisos.hasPermission(session, 580)) {
                    if (Permisos.hasPermission(session, 581)) {
                        if (!DateFormatter.isToday(vt.fechaEmision)) {
                            throw new AppException("No tiene permiso para modificar vale de traspaso de fecha no actual.");
                        }
                    } else {
                        throw new AppException("No tiene permiso para modificar vales de traspaso.");
                    }
                }
            }
            // The snapshot is saved and committed together; any failure rolls back through
            // handleException.
            saveRevision(session, nVale);
            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * Handles the transfer voucher linked to a deleted document:
     * saves a revision and clears the link.
     */
    static void onDocumentDeleted(DbSession session,
            DocumentRef docfc) throws AppException, SQLException {
        // With no linked voucher, there is nothing to do.
        ValeTraspaso vt = findByDocumentId(session, docfc.idDoc);
        if (vt == null) {
            return;
        }
        // A revision is saved only when the voucher has lines, matching the rule in
        // createRevision.
        if (vt.detalles.size() != 0) {
            // Vale se registra revisión (snapshot del estado previo)
            saveRevision(session, vt.numero);
        }
        // The voucher is kept but retitled, given a description of the deleted document, and
        // unlinked. With idDocV NULL, findLinkedDocument and findByDocumentId no longer find it.
        DbHelper.executeUpdate(session, "UPDATE ValeTraspaso SET " +
                "titulo='Documento eliminado', " +
                "obsDocRelEliminado='Era por " + sqlText(DteImporter.describeDocument(session, docfc)) + "', " +
                "idDocV=NULL " +
                "WHERE numero=" + vt.numero);
    }

    /**
     * Changes only the Numero column of ValeTraspaso, after confirming the new number is unused.
     */
    public void renumber(DbSession session, long nActual, long nNuevo) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.verifyAccess(session, 0);
            // When nActual does not exist, the update matches no rows and the transaction still
            // commits without error.
            if (exists(session, nNuevo)) {
                throw new AppException("YA EXISTE un Vale de Traspaso registrado con el NÚMERO " + nNuevo);
            } else {
                DbHelper.executeUpdate(session, "UPDATE ValeTraspaso SET Numero=" + nNuevo +
                        " WHERE Numero=" + nActual);
            }
            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * Doubles single quotes so the text can be placed inside a SQL string literal.
     */
    private static String sqlText(String s) {
        // A null argument returns null, and string concatenation then writes it as the text null
        // inside the quotes. Doubling quotes keeps, for example, O'Brien as the literal
        // 'O''Brien'.
        return s == null ? null : s.replace("'", "''");
    }
}
