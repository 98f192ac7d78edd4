/*
 * Reads and changes production orders, each stored as a header row in OrdenProduccion, item rows
 * in DetalleOP and sub-item rows in SubDetalleOP, all keyed by the order number and the item
 * numbers. Each public method opens a read or a transaction on the given session, checks access,
 * does its work through the static helpers and then commits. Any exception is handed to
 * DbHelper.handleException, and the method throws what that call returns. Most changes follow one
 * permission rule: holders of 652 may act on any date, while holders of 651 (or of 650 when
 * creating or annulling) may act only on orders dated today. The static helpers open no
 * transaction of their own, so they rely on the caller's.
 */
package facturacion.servidor;

import facturacion.ent.AbonoAsociado;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.OrderStatus;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

/**
 * Has no fields, so one instance can serve any number of sessions; all state lives in the database
 * and in the OrderStatus objects passed in.
 */
public class ProductionOrderService {

    /**
     * Matches annulled rows as well, since there is no Anulada filter, so renumbering onto the
     * number of an annulled order is refused too.
     */
    static boolean exists(DbSession conn, long numero) throws SQLException {
        return DbHelper.hasRows(conn, "SELECT Numero FROM OrdenProduccion WHERE Numero=" + numero);
    }

    /**
     * Returns null rather than throwing when no header row has that number. endRead is reached
     * only on success; on failure, cleanup is left to handleException.
     */
    public OrderStatus getOrder(DbSession sesion, long nroDoc)
            throws AppException {
        try {
            DbHelper.beginRead(sesion);
            Permisos.checkAccess(sesion, 0);
            OrderStatus doc = loadWithDetails(sesion, nroDoc);
            DbHelper.endRead(sesion);
            return doc;
        } catch (Exception e) {
            throw DbHelper.handleException(sesion, e);
        }
    }

    /**
     * Builds the header, then its items in NItem order, then each item's sub-items in NSubItem
     * order, and hangs sub-items off their item's subDetalles list. Returns null when the header
     * is missing, without querying the detail tables.
     */
    static OrderStatus loadWithDetails(DbSession conn, long nroDoc) throws SQLException {
        OrderStatus doc = loadHeader(conn, nroDoc);
        if (doc == null) {
            return null;
        }
        // A single Statement serves every query. All items are read into the list before any
        // sub-item query runs, because in JDBC running a new query on a Statement closes the
        // ResultSet it has open.
        Statement stm = DbHelper.createStatement(conn);
        ResultSet rst = stm.executeQuery("SELECT * FROM DetalleOP WHERE NDoc=" + nroDoc + " ORDER BY NItem");
        while (rst.next()) {
            DetalleDocumento det = new DetalleDocumento();
            det.nDoc = nroDoc;
            det.nItem = rst.getInt("NItem");
            det.cantidad = rst.getBigDecimal("Cantidad");
            det.cantidadReal = rst.getBigDecimal("CantidadReal");
            det.idProducto = rst.getInt("IdProducto");
            det.codigo = rst.getString("Codigo");
            det.unidad = rst.getString("Unidad");
            det.descripcion = rst.getString("Descripcion");
            doc.detalles.add(det);
        }
        for (int i = 0; i < doc.detalles.size(); i++) {
            DetalleDocumento det = doc.detalles.get(i);
            // On the first pass this closes the exhausted item result set; after that it closes
            // the previous item's sub-item set.
            rst.close();
            rst = stm.executeQuery("SELECT * FROM SubDetalleOP WHERE NDoc=" + nroDoc + " AND NItem=" + det.nItem + " ORDER BY NSubItem");
            while (rst.next()) {
                DetalleDocumento sbd = new DetalleDocumento();
                sbd.nDoc = nroDoc;
                sbd.nItem = det.nItem;
                sbd.nSubItem = rst.getInt("NSubItem");
                sbd.cantidad = rst.getBigDecimal("Cantidad");
                sbd.cantidadReal = rst.getBigDecimal("CantidadReal");
                sbd.idProducto = rst.getInt("IdProducto");
                sbd.codigo = rst.getString("Codigo");
                sbd.unidad = rst.getString("Unidad");
                sbd.descripcion = rst.getString("Descripcion");
                sbd.precio = rst.getBigDecimal("Precio");
                sbd.precioBruto = rst.getBigDecimal("PrecioBruto");
                sbd.precioNEX = rst.getBigDecimal("PrecioNEX");
                // PrecioTotal is read with getLong, so it becomes a BigDecimal with scale 0, while
                // the other prices keep the scale the driver returns.
                sbd.precioTotal = new BigDecimal(rst.getLong("PrecioTotal"));
                sbd.precioTotalBruto = rst.getBigDecimal("PrecioTotalBruto");
                sbd.precioTotalNEX = rst.getBigDecimal("PrecioTotalNEX");
                sbd.infoImpuestos.exento = rst.getInt("Exento");
                det.subDetalles.add(sbd);
            }
        }
        // In JDBC, closing the Statement also closes the last ResultSet it produced.
        stm.close();
        return doc;
    }

    /**
     * Fills only the header and leaves the detalles list as the OrderStatus constructor makes it.
     * The statement is closed on both the not-found path and the found path.
     */
    static OrderStatus loadHeader(DbSession conn, long nroDoc) throws SQLException {
        Statement stm = DbHelper.createStatement(conn);
        ResultSet rst = stm.executeQuery("SELECT * FROM OrdenProduccion WHERE Numero=" + nroDoc);
        if (!rst.next()) {
            stm.close();
            return null;
        }
        OrderStatus doc = new OrderStatus();
        doc.numero = nroDoc;
        doc.fechaEmision = DateValue.fromResultSet(rst, "fechaEmision");
        doc.anulada = rst.getInt("anulada");
        doc.estado = rst.getInt("estado");
        doc.idBodegaTrabajo = rst.getInt("idBodegaTrabajo");
        doc.idBodegaMP = rst.getInt("idBodegaMP");
        doc.idBodegaProduccion = rst.getInt("idBodegaProduccion");
        doc.idEncargado = rst.getInt("IdEncargado");
        doc.comentario = rst.getString("comentario");
        // The four totals come through getLong and so are whole-number BigDecimals, while porcIva
        // keeps its column scale.
        doc.totales.neto = new BigDecimal(rst.getLong("neto"));
        doc.totales.exento = new BigDecimal(rst.getLong("exento"));
        doc.totales.iva = new BigDecimal(rst.getLong("iva"));
        doc.totales.monto = new BigDecimal(rst.getLong("monto"));
        doc.totales.porcIva = rst.getBigDecimal("porcIva");
        stm.close();
        return doc;
    }

    /**
     * Writes the caller's document over the stored one inside one transaction. Only some header
     * fields and, for items and sub-items, only Descripcion and CantidadReal are changed.
     */
    public void update(DbSession sesion, OrderStatus doc)
            throws AppException {
        try {
            DbHelper.beginTransaction(sesion);
            Permisos.checkAccess(sesion, 0);
            doc.prepare();
            // The stored copy is loaded inside the transaction, so the existence check and the
            // stored date see the same state the updates will change.
            OrderStatus docOrig = loadWithDetails(sesion, doc.numero);
            if (docOrig == null) throw new AppException("El documento referenciado ya no existe.");
            // For a holder of 651 alone, both dates must be today. For example, a stored date of
            // yesterday with a new date of today is refused, and so is the reverse, so such a user
            // cannot move an order onto or off the current day.
            if (!Permisos.hasPermission(sesion, 652)) {
                if (!Permisos.hasPermission(sesion, 651)) {
                    throw new AppException("No tiene permiso para modificar este tipo de documentos.");
                } else {
                    if (!(DateFormatter.isToday(docOrig.fechaEmision) && DateFormatter.isToday(doc.fechaEmision))) {
                        throw new AppException("No tiene permiso para modificar este documento, de fecha no actual.");
                    }
                }
            }
            // estado, the three warehouse ids and the Anulada flag are not touched here, so those
            // values survive any update.
            DbHelper.execute(sesion, "UPDATE OrdenProduccion SET " +
                    "fechaEmision='" + DateFormatter.toSql(doc.fechaEmision) + "', " +
                    "neto=" + doc.totales.neto + ", " +
                    "exento=" + doc.totales.exento + ", " +
                    "iva=" + doc.totales.iva + ", " +
                    "Monto=" + doc.totales.monto + ", " +
                    "Comentario='" + escapeSql(doc.comentario) + "', " +
                    "porcIva=" + doc.totales.porcIva +
                    " WHERE Numero=" + doc.numero);
            // Zero is the marker for no person in charge and is stored as NULL, not 0.
            if (doc.idEncargado != 0) {
                DbHelper.execute(sesion, "UPDATE OrdenProduccion SET idEncargado=" + doc.idEncargado + " WHERE Numero=" + doc.numero);
            } else {
                DbHelper.execute(sesion, "UPDATE OrdenProduccion SET idEncargado=NULL WHERE Numero=" + doc.numero);
            }
            // Rows are matched by NItem and NSubItem. An item in doc with no stored row updates
            // nothing, stored rows missing from doc are left as they are, and no rows are inserted
            // or removed.
            for (int i = 0; i < doc.getDetalles().size(); i++) {
                DetalleDocumento det = (DetalleDocumento) doc.getDetalles().get(i);
                DbHelper.execute(sesion, "UPDATE DetalleOP SET " +
                        "Descripcion='" + escapeSql(det.descripcion) + "', " +
                        "CantidadReal=" + det.cantidadReal +
                        " WHERE NDoc=" + doc.numero + " AND NItem=" + det.nItem);
                for (int s = 0; s < det.subDetalles.size(); s++) {
                    DetalleDocumento dets = det.subDetalles.get(s);
                    DbHelper.execute(sesion, "UPDATE SubDetalleOP SET " +
                            "Descripcion='" + escapeSql(dets.descripcion) + "', " +
                            "CantidadReal=" + dets.cantidadReal +
                            " WHERE NDoc=" + doc.numero +
                            " AND NItem=" + dets.nItem +
                            " AND NSubItem=" + dets.nSubItem);
                }
            }
            DbHelper.commit(sesion);
        } catch (Exception e) {
            throw DbHelper.handleException(sesion, e);
        }
    }

    /**
     * Unlike update, the date rule here looks only at the stored emission date.
     */
    public void delete(DbSession sesion, long nroDoc)
            throws AppException {
        try {
            DbHelper.beginTransaction(sesion);
            Permisos.checkAccess(sesion, 0);
            OrderStatus doc = loadWithDetails(sesion, nroDoc);
            if (doc == null) throw new AppException("El documento referenciado ya no existe.");
            if (!Permisos.hasPermission(sesion, 652)) {
                if (!Permisos.hasPermission(sesion, 651)) {
                    throw new AppException("No tiene permiso para eliminar órdenes de producción.");
                } else {
                    if (!DateFormatter.isToday(doc.fechaEmision)) {
                        throw new AppException("No tiene permiso para eliminar una orden de producción de fecha no actual.");
                    }
                }
            }
            deleteOrder(sesion, nroDoc);
            DbHelper.commit(sesion);
        } catch (Exception e) {
            throw DbHelper.handleException(sesion, e);
        }
    }

    /**
     * Removes dependents first: the adjustment vouchers tied to the order, then sub-items, then
     * items, and only then the header they all refer to.
     */
    static void deleteOrder(DbSession con, long nroDoc) throws SQLException, AppException {
        AdjustmentVoucherDb.deleteByProductionOrder(con, nroDoc);
        DbHelper.execute(con, "DELETE FROM SubDetalleOP WHERE NDoc=" + nroDoc);
        DbHelper.execute(con, "DELETE FROM DetalleOP WHERE NDoc=" + nroDoc);
        DbHelper.execute(con, "DELETE FROM OrdenProduccion WHERE Numero=" + nroDoc);
    }

    /**
     * Returns the number of the new order, or the number of an order already stored with the same
     * positive idOp, in which case nothing is inserted.
     */
    public long create(DbSession sesion, OrderStatus doc)
            throws AppException {
        try {
            DbHelper.beginTransaction(sesion);
            Permisos.checkAccess(sesion, 0);
            doc.prepare();
            // The permission and date checks run before the idOp lookup, so a repeated call still
            // needs permission and a current date to get the existing number back.
            if (!Permisos.hasPermission(sesion, 652)) {
                if (!(Permisos.hasPermission(sesion, 651) || Permisos.hasPermission(sesion, 650))) {
                    throw new AppException("No tiene permiso para emitir órdenes de producción.");
                } else {
                    if (!DateFormatter.isToday(doc.fechaEmision)) {
                        throw new AppException("No tiene permiso para emitir orden de producción de fecha no actual.");
                    }
                }
            }
            // An order already stored with the same operation id is returned instead of inserting it again
            if (doc.idOp > 0) {
                // An idOp of 0 or below skips this lookup, so such orders are always inserted.
                DataTable tab = DbHelper.queryTable(sesion, "SELECT numero FROM OrdenProduccion WHERE idOp=" + doc.idOp);
                if (tab.rowCount() > 0) {
                    long result = tab.getLong(0, 0);
                    DbHelper.commit(sesion);
                    return result;
                }
            }
            insertWithDetails(sesion, doc);
            DbHelper.commit(sesion);
            return doc.numero;
        } catch (Exception e) {
            throw DbHelper.handleException(sesion, e);
        }
    }

    static void insertWithDetails(DbSession con, OrderStatus doc) throws SQLException, AppException {
        // The number is drawn inside the caller's transaction and written back into doc, which is
        // how create can return it.
        doc.numero = DbHelper.nextNumber(con, "OrdenProduccion", "Numero");
        DbHelper.execute(con, "INSERT INTO OrdenProduccion " +
                "(Numero, FechaEmision, Neto, Exento, Iva, Monto, porcIva, estado, comentario, idBodegaTrabajo, idBodegaMP, idBodegaProduccion, idOp) " +
                "VALUES (" + doc.numero + "," +
                "'" + DateFormatter.toSql(doc.fechaEmision) + "'," +
                doc.totales.neto + "," +
                doc.totales.exento + "," +
                doc.totales.iva + "," +
                doc.totales.monto + "," +
                doc.totales.porcIva + "," +
                doc.estado + "," +
                "'" + escapeSql(doc.comentario) + "'," +
                doc.idBodegaTrabajo + "," +
                doc.idBodegaMP + "," +
                doc.idBodegaProduccion + "," +
                doc.idOp + ")");
        // When idEncargado is 0, the column keeps whatever the INSERT leaves in it.
        if (doc.idEncargado != 0) {
            DbHelper.execute(con, "UPDATE OrdenProduccion SET idEncargado=" + doc.idEncargado + " WHERE Numero=" + doc.numero);
        }
        for (int i = 0; i < doc.getDetalles().size(); i++) {
            DetalleDocumento det = (DetalleDocumento) doc.getDetalles().get(i);
            // Item numbers are overwritten with list positions: three items become NItem 0, 1 and
            // 2, whatever values the caller set. Later updates match rows by these numbers, so
            // documents loaded through loadWithDetails carry them back unchanged.
            det.nItem = i;
            DbHelper.execute(con, "INSERT INTO DetalleOP (NDoc, NItem, Cantidad, CantidadReal, IdProducto, Codigo, Unidad, Descripcion) " +
                    "VALUES (" + doc.numero + "," +
                    det.nItem + "," +
                    det.cantidad + "," +
                    det.cantidadReal + "," +
                    det.idProducto + "," +
                    "'" + escapeSql(det.codigo) + "'," +
                    "'" + escapeSql(det.unidad) + "'," +
                    "'" + escapeSql(det.descripcion) + "')");
            for (int s = 0; s < det.subDetalles.size(); s++) {
                DetalleDocumento dets = det.subDetalles.get(s);
                // Sub-item numbering restarts at 0 within each item; for example, item 1 with two
                // sub-items gets NSubItem 0 and 1.
                dets.nSubItem = s;
                DbHelper.execute(con, "INSERT INTO SubDetalleOP (NDoc, NItem, NSubItem, Cantidad, CantidadReal, IdProducto, Codigo, Unidad, Descripcion, Precio, PrecioTotal, Exento, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX) " +
                        "VALUES (" + doc.numero + "," +
                        det.nItem + "," +
                        dets.nSubItem + "," +
                        dets.cantidad + "," +
                        dets.cantidadReal + "," +
                        dets.idProducto + "," +
                        "'" + escapeSql(dets.codigo) + "'," +
                        "'" + escapeSql(dets.unidad) + "'," +
                        "'" + escapeSql(dets.descripcion) + "'," +
                        dets.precio + "," +
                        dets.precioTotal + "," +
                        dets.infoImpuestos.exento + "," +
                        dets.precioBruto + "," +
                        dets.precioNEX + "," +
                        dets.precioTotalBruto + "," +
                        dets.precioTotalNEX + ")");
            }
        }
    }

    // Doubles single quotes so text can be placed inside an SQL literal; null keeps its former "null" text
    private static String escapeSql(String text) {
        // For example, it's becomes it''s, which the surrounding quotes turn back into it's in the
        // stored value.
        return text == null ? "null" : text.replace("'", "''");
    }

    /**
     * Reserves a number as an annulled order with no content. The date rule is applied to the
     * given date, and the insert is refused when any row already has that number, whether annulled
     * or not.
     */
    public void insertAnnulled(DbSession sesion, long nroDoc, DateValue fecha)
            throws AppException {
        try {
            DbHelper.beginTransaction(sesion);
            Permisos.checkAccess(sesion, 0);
            if (!Permisos.hasPermission(sesion, 652)) {
                if (!(Permisos.hasPermission(sesion, 651) || Permisos.hasPermission(sesion, 650))) {
                    throw new AppException("No tiene permiso para emitir órdenes de producción.");
                } else {
                    if (!DateFormatter.isToday(fecha)) {
                        throw new AppException("No tiene permiso para emitir orden de producción de fecha no actual.");
                    }
                }
            }
            if (DbHelper.queryList(sesion, "SELECT * FROM OrdenProduccion WHERE Numero=" + nroDoc).size() > 0) {
                throw new AppException("Ya existe una orden de producción del número indicado. No puede anularla desde este módulo.");
            }
            insertAnnulledRow(sesion, nroDoc, fecha);
            DbHelper.commit(sesion);
        } catch (Exception e) {
            throw DbHelper.handleException(sesion, e);
        }
    }

    /**
     * Only the number, the date and Anulada=1 are written; every other column takes what the table
     * gives it.
     */
    static void insertAnnulledRow(DbSession con, long nroDoc, DateValue fecha) throws SQLException {
        DbHelper.execute(con, "INSERT INTO OrdenProduccion (Numero, FechaEmision, Anulada) VALUES (" + nroDoc + "," +
                "'" + DateFormatter.toSql(fecha) + "'," +
                "1" + ")");
    }

    /**
     * Only a row with Anulada=1 qualifies, so this cannot remove a live order. deleteOrder still
     * clears vouchers and detail rows, although a row made by insertAnnulledRow has none.
     */
    public void deleteAnnulled(DbSession sesion, long nroDoc)
            throws AppException {
        try {
            DbHelper.beginTransaction(sesion);
            Permisos.checkAccess(sesion, 0);
            if (DbHelper.queryList(sesion, "SELECT * FROM OrdenProduccion WHERE Numero=" + nroDoc + " AND Anulada=1").size() == 0) {
                throw new AppException("NO EXISTE Orden de Producción nula como la referenciada");
            }
            deleteOrder(sesion, nroDoc);
            DbHelper.commit(sesion);
        } catch (Exception e) {
            throw DbHelper.handleException(sesion, e);
        }
    }

    public void annul(DbSession sesion, long nroDoc)
            throws AppException {
        try {
            DbHelper.beginTransaction(sesion);
            Permisos.checkAccess(sesion, 0);
            OrderStatus doc = loadWithDetails(sesion, nroDoc);
            // An order that is already annulled is refused before any permission check, using the
            // same message as a missing one.
            if (doc == null || doc.anulada == 1) {
                throw new AppException("Ya no existe orden de producción como la referenciada y que no esté anulada.");
            }
            if (!Permisos.hasPermission(sesion, 652)) {
                if (!(Permisos.hasPermission(sesion, 651) || Permisos.hasPermission(sesion, 650))) {
                    throw new AppException("No tiene permiso para anular órdenes de producción.");
                } else {
                    if (!DateFormatter.isToday(doc.fechaEmision)) {
                        throw new AppException("No tiene permiso para anular orden de producción de fecha no actual.");
                    }
                }
            }
            // The order is replaced by an empty row flagged as annulled, keeping its number and date
            deleteOrder(sesion, nroDoc);
            // The stored emission date is reused, so the number keeps its original date, and the
            // annulled row is judged by that date in any later date rule.
            insertAnnulledRow(sesion, nroDoc, doc.fechaEmision);
            DbHelper.commit(sesion);
        } catch (Exception e) {
            throw DbHelper.handleException(sesion, e);
        }
    }

    /**
     * Moves the header, item and sub-item rows from nroDoc to nroNuevo inside one transaction, and
     * refuses when the target number is already in use.
     */
    public void renumber(DbSession sesion, long nroDoc, long nroNuevo)
            throws AppException {
        try {
            DbHelper.beginTransaction(sesion);
            Permisos.checkAccess(sesion, 0);
            // The check covers only the target; the three updates are keyed on nroDoc alone.
            if (exists(sesion, nroNuevo)) {
                throw new AppException("Ya hay una orden de producción registrada con el número " + nroNuevo);
            }
            DbHelper.execute(sesion, "UPDATE OrdenProduccion SET Numero=" + nroNuevo + " WHERE Numero=" + nroDoc);
            DbHelper.execute(sesion, "UPDATE DetalleOP SET NDoc=" + nroNuevo + " WHERE NDoc=" + nroDoc);
            DbHelper.execute(sesion, "UPDATE SubDetalleOP SET NDoc=" + nroNuevo + " WHERE NDoc=" + nroDoc);
            DbHelper.commit(sesion);
        } catch (Exception e) {
            throw DbHelper.handleException(sesion, e);
        }
    }

    /**
     * Sets the order's Estado. An order that is already TERMINADA cannot change again, and the
     * permission rule uses the stored date.
     */
    public void changeState(DbSession sesion, long nroDoc, int nuevoEstado)
            throws AppException {
        try {
            DbHelper.beginTransaction(sesion);
            Permisos.checkAccess(sesion, 0);
            OrderStatus doc = loadWithDetails(sesion, nroDoc);
            if (doc == null) {
                throw new AppException("Ya no existe Orden de Producción No." + nroDoc);
            }
            if (!Permisos.hasPermission(sesion, 652)) {
                if (!Permisos.hasPermission(sesion, 651)) {
                    throw new AppException("No tiene permiso para modificar este tipo de documentos.");
                } else {
                    if (!DateFormatter.isToday(doc.fechaEmision)) {
                        throw new AppException("No tiene permiso para modificar este documento, de fecha no actual.");
                    }
                }
            }
            // The same-state check comes first, so asking for TERMINADA on an order already
            // TERMINADA gives the same-state message rather than the finished one.
            if (doc.estado == nuevoEstado) {
                throw new AppException("La Orden de Producción ya se encuentra en ese estado.");
            }
            if (doc.estado == OrderStatus.TERMINADA) {
                throw new AppException("La Orden de Producción ya se encuentra TERMINADA.");
            }
            // The new state is written before the finished-state branch, so both branches commit
            // the same update.
            DbHelper.execute(sesion, "UPDATE OrdenProduccion SET Estado=" + nuevoEstado + " WHERE Numero=" + nroDoc);
            // Any target other than TERMINADA ends here with a commit.
            if (nuevoEstado != OrderStatus.TERMINADA) {
                DbHelper.commit(sesion);
                return;
            }
            // Stock movements for a finished order: produced items in, consumed sub-items out
            Vector lista = new Vector();
            for (int i = 0; i < doc.detalles.size(); i++) {
                DetalleDocumento det = doc.detalles.get(i);
                Vector detSubs = new Vector();
                AbonoAsociado abono = new AbonoAsociado();
                abono.idBodega = doc.idBodegaTrabajo;
                abono.cantidad = det.cantidadReal;
                abono.idProducto = det.idProducto;
                lista.add(abono);
                for (int j = 0; j < det.subDetalles.size(); j++) {
                    DetalleDocumento sub = det.subDetalles.get(j);
                    AbonoAsociado abonoSub = new AbonoAsociado();
                    abonoSub.idBodega = doc.idBodegaTrabajo;
                    abonoSub.cantidad = sub.cantidadReal.negate();
                    abonoSub.idProducto = sub.idProducto;
                    detSubs.add(abonoSub);
                }
                lista.addAll(detSubs);
            }
            DbHelper.commit(sesion);
        } catch (Exception e) {
            throw DbHelper.handleException(sesion, e);
        }
    }
}
