package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.AbonoAsociado;
import facturacion.ent.AdjustmentNote;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleVD;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.InventoryCount;
import facturacion.ent.InventoryLine;
import facturacion.ent.RevisionRecord;
import facturacion.ent.SerialItem;
import facturacion.ent.TaxDocument;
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
 * Adjustment voucher persistence.
 */
public class AdjustmentVoucherDb {
    /**
     * Only a positive id counts as found. Anything else is reported as -1.
     */
    static int findDocIdByStockTake(DbSession session, long stocktakeid) throws SQLException {
        int id1 = DbHelper.queryInt(session, "SELECT idDoc FROM ValeAjuste WHERE nTomaInventario=" + stocktakeid);
        if (id1 > 0)
            return id1;
        return -1;
    }


    /**
     * Devuelve el texto como literal SQL entre comillas simples.
     */
    private static String sqlText(String value) {
        // Single quotes are doubled, so it's becomes 'it''s'. A null value is written as the text
        // 'null', not as SQL NULL.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }


    /**
     * Loads the detail DataTable for a given adjustment voucher.
     */
    public DataTable loadDetailTable(DbSession session, int idvale) throws AppException {
        try {
            DbHelper.openRead(session);
            Permisos.checkAccess(session, 0);
            DataTable tb1 = new DataTable();
            tb1 = DbHelper.query(session,
                    "SELECT b.id, c.id, b.nombre, a.cantidad, c.codigo, c.descripcion, a.stockAnterior, a.stockPosterior, a.stockAnteriorTotal, a.stockPosteriorTotal FROM DetalleVA a, Bodega b, Producto c WHERE a.idBodega=b.id AND a.idProducto=c.id AND a.nDoc=" + idvale + " ORDER BY nItem");
            tb1.setColumnKey(1, "idProducto");
            tb1.setColumnKey(0, "idBodega");
            // The eight headers match the visible columns. The two id columns are registered as
            // keys, so the indexes below count from Bodega as 0 and Movimiento as 1.
            tb1.setHeaders(new String[]{"Bodega", "Movimiento", "Código", "Descripción", "S.Ant.Bod.", "S.Post.Bod.", "S.Ant.Tot.", "S.Post.Tot."});
            tb1.setNumericColumns(new int[]{1, 4, 5, 6, 7});
            tb1.setColumnFormat(1, DataTable.FORMAT_NUMBER);
            tb1.setColumnFormat(4, DataTable.FORMAT_NUMBER);
            tb1.setColumnFormat(5, DataTable.FORMAT_NUMBER);
            tb1.setColumnFormat(6, DataTable.FORMAT_NUMBER);
            tb1.setColumnFormat(7, DataTable.FORMAT_NUMBER);
            tb1.setLookup(0, "Bodega.nombre", "idBodega", true, true);
            tb1.setLookup(2, "Producto.codigo", "idProducto", true);
            tb1.setLookup(3, "Producto.descripcion", "idProducto");
            DbHelper.closeRead(session);
            return tb1;
        } catch (Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }

    /**
     * Llena datos del documento en un nuevo vale y lo guarda.
     *
     * @param doc
     * @param items
     * @throws SQLException
     * @throws AppException
     */
    static void fillDocument(DbSession session, TaxDocument doc, Vector items) throws SQLException, AppException {
        AdjustmentNote vale = new AdjustmentNote();
        // llena datos

        if (CodigoSecuencia.loadValesConFechaDocRel(session) == 1) {
            vale.fechaEmision = doc.fechaEmision; // se usan la misma fecha
        }

        // completar idDocV o bien idDocC
        if (doc.saleIndicator > 0) {
            vale.idDocV = doc.idDoc; // completa idDocV
        } else {
            vale.idDocC = doc.idDoc; // completa idDocC
        }
        vale.titulo = "Documento";

        // llena items
        for (int i = 0; i < items.size(); i++) {
            AbonoAsociado item = (AbonoAsociado) items.get(i);
            DetalleVD detalle = DetalleVD.fromAbono(item);
            vale.addItem(detalle);
        }
        // Prices and totals must be in place before saveVoucher, because the detail rows are
        // inserted with them. The -1 requests a new ValeStock id.
        applyPrices(session, vale, doc);
        saveVoucher(session, vale, -1);
    }


    /**
     * Lines whose product does not appear in the document keep their current prices. Totals are
     * recomputed for all lines either way.
     */
    static void applyPrices(DbSession session, AdjustmentNote vale, TaxDocument doc) throws SQLException, AppException {
        for (int i = 0; i < vale.items.size(); i++) {
            DetalleVD item = vale.items.get(i);
            DetalleDocumento itembd = doc.findItemByProduct(item.idProducto);
            if (itembd != null) {
                item.precioNEX = itembd.precioNEX;
                item.precioBruto = itembd.precioBruto;
            }
        }
        vale.computeTotals();
    }


    /**
     * Verifica si el numero de vale de ajuste existe o no.
     *
     * @param numero
     * @return true si existe, false en caso contrario.
     * @throws SQLException
     */
    static boolean numberExists(DbSession session, long numero) throws SQLException {
        return DbHelper.exists(session, "SELECT Numero FROM ValeAjuste WHERE Numero=" + numero);
    }


    /**
     * Carga el vale de ajuste.
     *
     * @param numero
     * @return vale de ajuste o null.
     * @throws AppException
     */
    public AdjustmentNote loadVoucher(DbSession session, long numero) throws AppException {
        try {
            DbHelper.openRead(session);
            Permisos.checkAccess(session, 0);
            AdjustmentNote vale = readVoucher(session, numero);
            DbHelper.closeRead(session);
            return vale;
        } catch (Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }

    static AdjustmentNote readVoucher(DbSession session, long numero) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT * FROM ValeAjuste WHERE numero=" + numero);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        AdjustmentNote vale = new AdjustmentNote();
        vale.numero = rs.getInt("numero");
        vale.fechaEmision = DateValue.read(rs, "fechaEmision");
        vale.idDoc = rs.getInt("idDoc");
        vale.anulado = rs.getInt("anulado");
        vale.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
        vale.fhRegistro = Timestamp.read(rs, "fhRegistro");
        vale.fhUltRev = Timestamp.read(rs, "fhUltRev");
        // An annulled voucher is returned with its header fields only. It has no items, serials,
        // lots or links, and those fields keep their defaults.
        if (vale.anulado == 1) {
            stmt.close();
            return vale;
        }
        vale.revisionCount = rs.getInt("nRevisiones");
        vale.titulo = rs.getString("titulo");
        vale.obs = rs.getString("obs");
        vale.nTomaInventario = rs.getInt("nTomaInventario");
        vale.nOrdenProduccion = rs.getInt("nOrdenProduccion");
        vale.idDocV = rs.getInt("idDocV");
        vale.idDocC = rs.getInt("idDocC");
        vale.idBodegaUnica = rs.getInt("idBodegaUnica");
        vale.deDoc = rs.getInt("deDoc");
        vale.idBodeguero = rs.getInt("idBodeguero");
        vale.montoNEX = rs.getLong("montoNEX");
        vale.obsDocRelEliminado = rs.getString("obsDocRelEliminado");
        stmt.close();
        // lee DetalleVA
        stmt = DbHelper.createStatement(session);
        rs = stmt.executeQuery("SELECT * FROM DetalleVA WHERE nDoc=" + vale.numero + " ORDER BY NItem");
        while (rs.next()) {
            DetalleVD item = new DetalleVD();
            item.nDoc = rs.getInt("nDoc");
            item.nItem = rs.getInt("nItem");
            item.cantidad = rs.getBigDecimal("cantidad");
                    item.idBodega = rs.getInt("idBodega");
            item.idProducto = rs.getInt("idProducto");
            item.codigo = rs.getString("codigo");
            item.unidad = rs.getString("unidad");
            item.descripcion = rs.getString("descripcion");
            item.stockAnterior = rs.getBigDecimal("stockAnterior");
            item.stockPosterior = rs.getBigDecimal("stockPosterior");
            item.stockAnteriorTotal = rs.getBigDecimal("stockAnteriorTotal");
            item.stockPosteriorTotal = rs.getBigDecimal("stockPosteriorTotal");
            item.precioNEX = rs.getBigDecimal("precioNEX"); // (- IVA)
                    item.precioBruto = rs.getBigDecimal("precioBruto"); // (+ IVA)
                    item.precioTotalNEX = rs.getBigDecimal("precioTotalNEX"); // (- IVA)
                    item.precioTotalBruto = rs.getBigDecimal("precioTotalBruto"); // (+ IVA)
                    vale.items.add(item);
        }
        stmt.close();
        // lee SerieDetalleVA (series, si existen)
        for (int i = 0; i < vale.items.size(); i++) {
            DetalleVD item = vale.items.get(i);
            stmt = DbHelper.createStatement(session);
            rs = stmt.executeQuery("SELECT * FROM SerieDetalleVA WHERE nDoc=" + vale.numero + " AND nItem=" + item.nItem + " ORDER BY codigo");
            while (rs.next()) {
                SerialItem serie = new SerialItem();
                serie.codigo = rs.getString("codigo");
                item.series.add(serie);
            }
            stmt.close();
            // lee detalle de lotes (si hay)
            if (Configuracion.usaLotes) {
                item.lotes = LoteServidor.cargarDetalleLotes(session,
                        numero, DocumentType.VALE_AJUSTE, item.nItem);
            }
        }
        return vale;
    }


    /**
     * Obtiene vale de ajuste correspondiente al documento entregado.
     *
     * @param idDoc
     * @return vale de ajuste o null.
     * @throws SQLException
     */
    static AdjustmentNote findByDocId(DbSession session, int idDoc) throws SQLException {
        // If several vouchers share idDoc, only the first row returned is used.
        DataTable table = DbHelper.query(session, "SELECT numero FROM ValeAjuste WHERE idDoc=" + idDoc);
        if (table.rowCount() == 0) {
            return null;
        }
        long numero = table.getLong(0, 0);
        return readVoucher(session, numero);
    }


    /**
     * Actualiza el documento.
     *
     * @param vale
     * @throws AppException
     */
    public void updateVoucher(DbSession session, AdjustmentNote vale) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            vale.validate();
            // Verifica el estado previo del vale.
            AdjustmentNote vale0 = readVoucher(session, vale.numero);
            if (vale0 == null) {
                throw new AppException("El documento referenciado ya no existe.");
            }
            // Verifica si se puede emitir el vale (fecha actual).
            boolean modificar = false;
            // Permission 570 allows any change. With only 571, both the stored date and the new
            // date must be today. With neither, the update is refused.
            if (!modificar && !Permisos.hasPermission(session, 570)) {
                if (!Permisos.hasPermission(session, 571)) {
                    throw new AppException("No tiene permiso para modificar este tipo de documentos.");
                } else {
                    if (!DateFormatter.isToday(vale0.fechaEmision) || !DateFormatter.isToday(vale.fechaEmision)) {
                        throw new AppException("No tiene permiso para modificar este documento, de fecha no actual.");
                    }
                }
            }
            // usuario puede modificar.
            // Si vale tiene toma de inventario asociada, NO SE PUEDE TOCAR LA FECHA, PERO SI LO DEMAS
            if (vale0.nTomaInventario != 0) {
                vale.fechaEmision = vale0.fechaEmision;
            }
            // Actualiza documento.
            DbHelper.execute(session, "UPDATE ValeAjuste SET "
                    + "fechaEmision=" + SqlFormat.date(vale.fechaEmision) + ", "
                    + "titulo=" + sqlText(vale.titulo) + ", "
                    + "obs=" + sqlText(vale.obs) + ", "
                    + "idBodeguero=" + SqlFormat.nullableId((long) vale.idBodeguero) + ", "
                    + "montoNEX=" + vale.montoNEX + " "
                    + "WHERE numero=" + vale.numero);
            // actualiza detalles.
            for (int i = 0; i < vale.getItems().size(); i++) {
                DetalleVD detalle = vale.getItems().get(i);
                DbHelper.execute(session, "UPDATE DetalleVA SET "
                        + "Descripcion=" + sqlText(detalle.descripcion) + ", "
                        + "precioNEX=" + detalle.precioNEX + ", "
                        + "precioTotalNEX=" + detalle.precioTotalNEX + ", "
                        + "precioBruto=" + detalle.precioBruto + ", "
                        + "precioTotalBruto=" + detalle.precioTotalBruto + " "
                        + "WHERE NDoc=" + vale.numero + " "
                        + "AND NItem=" + detalle.nItem);
            }
            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }


    /**
     * Elimina el vale.
     *
     * @param numero
     * @throws SQLException
     * @throws AppException
     */
    static void deleteVoucher(DbSession session, long numero, boolean borrarStockId) throws SQLException, AppException {
        AdjustmentNote vale = readVoucher(session, numero);
        // Deletion runs children before parents: crossings and serials, then revision rows, then
        // details, then the header. The ValeStock row goes last because ValeAjuste.idDoc points to
        // it.
        InventoryCrossing.removeCrossingsForItems(session, vale.getStockItems(), vale.idDoc);
        // elimina series (primero)
        DbHelper.execute(session, "DELETE FROM SerieDetalleRVA WHERE nDoc=" + numero); // detalle de revisiones (series si es que existen)
        DbHelper.execute(session, "DELETE FROM SerieDetalleVA WHERE nDoc=" + numero); // series si es que existen
        // elimina revisiones
        DbHelper.execute(session, "DELETE FROM DetalleRVA WHERE nDoc=" + numero); // borra detalle de la revision
        DbHelper.execute(session, "DELETE FROM RevisionVA WHERE nDoc=" + numero); // borra revision
        // borra vale
        DbHelper.execute(session, "DELETE FROM DetalleVA WHERE NDoc=" + numero);
        DbHelper.execute(session, "DELETE FROM ValeAjuste WHERE Numero=" + numero);
        // The ValeStock id is removed even when borrarStockId is false. That flag only controls
        // whether later ids are shifted.
        DbHelper.execute(session, "DELETE FROM ValeStock WHERE Id=" + vale.idDoc);
        // actualiza nro. de ValeStock
        if (borrarStockId) {
            // Later ValeStock ids are shifted only on request. Deletion by production order always
            // requests it.
            ValeStockManager.shiftStockIdsForVale(session, vale.idDoc, vale);
        }
    }


    /**
     * Elimina el vale de la toma de inventario.
     *
     * @param idToma
     * @throws SQLException
     * @throws AppException
     */
    static void deleteByStockTake(DbSession session, long idToma, boolean borrarStockId) throws SQLException, AppException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT numero FROM ValeAjuste WHERE nTomaInventario=" + idToma);
        // With no voucher for the stock-take, nothing is deleted. If there are several, only the
        // first row is deleted.
        if (!rs.next()) {
            // no hay vale asociado
            stmt.close();
            return;
        }
        int numero = rs.getInt("numero");
        stmt.close();
        deleteVoucher(session, numero, borrarStockId);
    }


    /**
     * Cambia vale de ajuste asociado a este documento (si lo hay) para que refleje que el documento fue eliminado.
     *
     * @param ref
     * @throws AppException
     * @throws SQLException
     */
    static void markDocumentDeleted(DbSession session, DocumentRef ref) throws AppException, SQLException {
        // si no hay vale de ajuste para este documento, se ignora
        AdjustmentNote vale = findBySalesDoc(session, ref.idDoc);
        if (vale == null) {
            return;
        }
        // tenia items o era (solo) referencial
        if (vale.items.size() != 0) {
            // si tenia items, se le agrega una revision que borre todos los items revisados
            createRevision(session, vale.numero);
        }
        // actualiza vale de ajuste que ahora ya no tiene relacion con documento borrable
        DbHelper.execute(session, "UPDATE ValeAjuste "
                + "SET titulo='" + "Documento eliminado" + "', "
                + "obsDocRelEliminado=" + sqlText("Era por " + DteImporter.describeDocument(session, ref)) + ", "
                + "idDocV=NULL "
                + "WHERE numero=" + vale.numero);
    }


    /**
     * Elimina el vale de la orden de produccion.
     *
     * @param nop
     * @throws SQLException
     * @throws AppException
     */
    static void deleteByProductionOrder(DbSession session, long nop) throws SQLException, AppException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT numero FROM ValeAjuste WHERE nOrdenProduccion=" + nop);
        if (!rs.next()) {
            // no hay vale asociado
            stmt.close();
            return;
        }
        int numero = rs.getInt("numero");
        stmt.close();
        deleteVoucher(session, numero, true);
    }


    /**
     * Crea y aplica una nueva revision al vale de ajuste.
     *
     * @param numero
     * @throws AppException
     * @throws SQLException
     */
    static void createRevision(DbSession session, long numero) throws AppException, SQLException {
        RevisionRecord reva = new RevisionRecord();
        // The revision is dated today.
        reva.fecha = new DateValue();
        reva.docNumber = numero;
        reva.prepare();
        AdjustmentRevisionService.applyRevision(session, reva);
    }


    /**
     * Obtiene el vale de ajuste correspondiente al documento entregado.
     *
     * @param sdoc
     * @return vale de ajuste o null.
     * @throws SQLException
     */
    static AdjustmentNote findBySalesDoc(DbSession session, int sdoc) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT numero FROM ValeAjuste WHERE idDocV=" + sdoc);
        if (!rs.next()) {
            // no encontrado
            stmt.close();
            return null;
        }
        long num = rs.getLong("numero");
        stmt.close();
        return readVoucher(session, num);
    }


    /**
     * Carga documento "dummie" asociado al vale. O NULL si no existe.
     *
     * @param numero
     * @return
     * @throws AppException
     */
    public DocumentRef loadReference(DbSession session, long numero) throws AppException {
        try {
            DbHelper.openRead(session);
            Permisos.checkAccess(session, 0);
            DocumentRef doc = readReference(session, numero);
            DbHelper.closeRead(session);
            return doc;
        } catch (Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }


    static DocumentRef readReference(DbSession session, long numero) throws SQLException {
        // The links are checked in a fixed order: sales, purchase, stock-take, production order.
        // JDBC getInt returns 0 for NULL, so an absent link never passes the > 0 test.
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT idDocV, idDocC, nTomaInventario, nOrdenProduccion FROM ValeAjuste WHERE numero=" + numero);
        if (rs.next()) {
            int idDocV = rs.getInt("idDocV");
            int idDocC = rs.getInt("idDocC");
            int nToma = rs.getInt("nTomaInventario");
            int nOP = rs.getInt("nOrdenProduccion");
            // The statement is closed before the follow-up queries on the same session.
            stmt.close();
            if (idDocV > 0) {
                return DteImporter.loadSalesDocument(session, idDocV);
            } else if (idDocC > 0) {
                return DteImporter.queryPurchaseDocument(session, idDocC);
            } else if (nToma > 0) {
                // se crea objeto documento como referencia
                DocumentRef doc = new DocumentRef(nToma, DocumentType.TOMA_INVENTARIO);
                doc.fecha = DbHelper.query(session, "SELECT fecha FROM TomaInventario WHERE numero=" + nToma).getDate(0, 0);
                return doc;
            } else if (nOP > 0) {
                // se crea objeto documento como referencia
                DocumentRef doc = new DocumentRef(nOP, DocumentType.ORDEN_PRODUCCION);
                doc.fecha = DbHelper.query(session, "SELECT fechaEmision FROM OrdenProduccion WHERE numero=" + nOP).getDate(0, 0);
                return doc;
            } else {
                return null;
            }
        } else {
            stmt.close();
            return null;
        }
    }


    /**
     * Crea el vale de ajuste en la base de datos.
     *
     * @param vale
     * @return numero del vale.
     * @throws AppException
     */
    public long insertVoucher(DbSession session, AdjustmentNote vale) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            vale.validate();
            // Verifica si se puede emitir el vale (fecha actual).
            boolean crear = false;
            // This is the same 570/571 rule as in updateVoucher, but only the new voucher's date
            // is checked.
            if (!crear && !Permisos.hasPermission(session, 570)) {
                if (!Permisos.hasPermission(session, 571)) {
                    throw new AppException("No tiene permiso para emitir vales de ajuste.");
                } else {
                    // fecha debe ser actual!
                    if (!DateFormatter.isToday(vale.fechaEmision)) {
                        throw new AppException("No tiene permiso para emitir vale de ajuste de fecha no actual.");
                    }
                }
            }
            // usuario puede modificar.
            // verifica si la orden de produccion ya tiene vale
            if (vale.idOp > 0) {
                DataTable table = DbHelper.query(session, "SELECT numero FROM ValeAjuste WHERE idOp=" + vale.idOp);
                if (table.rowCount() > 0) {
                    // ya existe, se aborta la insercion
                    long numvale = table.getLong(0, 0);
                    DbHelper.commit(session);
                    return numvale;
                }
            }
            // inserta
            long numero = saveVoucher(session, vale, -1); // -1 = obtiene nuevo id de ValeStock
            DbHelper.commit(session);
            return numero;
        } catch (Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }


    /**
     * Guarda un vale en la base de datos.
     *
     * @param vale
     * @param stockId si no es positivo se obtiene el siguiente id de ValeStock
     * @return numero del vale.
     * @throws SQLException
     * @throws AppException
     */
    static long saveVoucher(DbSession session, AdjustmentNote vale, int stockId) throws SQLException, AppException {
        // obtiene numero del vale.
        vale.numero = DbHelper.nextNumber(session, "ValeAjuste", "Numero");
        vale.idUsuarioAgregador = session.user;
        // obtiene stockId (si no se entrega, siguiente id de ValeStock)
        if (stockId > 0) {
            vale.idDoc = stockId;
        } else {
            vale.idDoc = DbHelper.nextId(session, "ValeStock");
        }
        vale.linkItems();
        // A missing date becomes today. A missing fhRegistro sets both timestamps to the same
        // instant, while an existing fhRegistro keeps fhUltRev as it was.
        if (vale.fechaEmision == null) {
            vale.fechaEmision = new DateValue();
        }
        if (vale.fhRegistro == null) {
            vale.fhRegistro = vale.fhUltRev = new Timestamp();
        }
        // debe ser antes del vale de ajuste
        DbHelper.execute(session, "INSERT INTO ValeStock (ID) " + "VALUES (" + vale.idDoc + ")");
        // inserta vale.
        DbHelper.execute(session, "INSERT INTO ValeAjuste ("
                + "numero, "
                + "fechaEmision, "
                + "idDoc, "
                + "anulado, "
                + "titulo, "
                + "obs, "
                + "nTomaInventario, "
                + "nOrdenProduccion, "
                + "idDocV, "
                + "idDocC, "
                + "idBodegaUnica, "
                + "deDoc, "
                + "idBodeguero, "
                + "montoNEX, "
                + "idUsuarioAgregador, "
                + "nItems, "
                + "fhRegistro, "
                + "fhUltRev, "
                + "idOp) "
                + "VALUES ("
                + vale.numero + ", "
                + "'" + vale.fechaEmision.toSql() + "', "
                + vale.idDoc + ", "
                + vale.anulado + ", "
                + sqlText(vale.titulo) + ", "
                + sqlText(vale.obs) + ", "
                + SqlFormat.nullableId(vale.nTomaInventario) + ", "
                + SqlFormat.nullableId(vale.nOrdenProduccion) + ", "
                + SqlFormat.nullableId((long) vale.idDocV) + ", "
                + SqlFormat.nullableId((long) vale.idDocC) + ", "
                + SqlFormat.nullableId((long) vale.idBodegaUnica) + ", "
                + vale.deDoc + ", "
                + SqlFormat.nullableId((long) vale.idBodeguero) + ", "
                + vale.montoNEX + ", "
                + sqlText(vale.idUsuarioAgregador) + ", "
                + vale.getItems().size() + ", "
                + vale.fhRegistro.toSql() + ", "
                + vale.fhUltRev.toSql() + ", "
                + vale.idOp + ")");
        //  a) verifica que producto EXISTA.
        //  b) actualiza detalle con stock actual
        //  c) inserta detalle.
        //  d) actualiza stock.
        //  e) series si hay.
        for (int i = 0; i < vale.getItems().size(); i++) {
            DetalleVD item = vale.getItems().get(i);
            // verifica que el producto EXISTA (puede haber sido borrado)
            if (ProductoDao.queryLlevaStock(session, item.idProducto) == -1) {
                throw new AppException("El producto N°" + (i + 1) + " YA NO EXISTE");
            }
            // Stock is read per line, after earlier lines have already called adjustStock. A
            // product repeated in one voucher therefore chains its stocks: the second line's
            // stockAnterior is the first line's stockPosterior.
            DataTable table = DbHelper.query(session, "SELECT a.Stock, b.Stock FROM Producto a, ProdBod b WHERE a.Id=" + item.idProducto + " AND b.IdProducto=" + item.idProducto + " AND b.IdBodega=" + item.idBodega);
            if (table.rowCount() == 0) {
                // sin stock previo en esta bodega
                item.stockAnteriorTotal = ProductoDao.loadStockBodega(session, item.idProducto, -1); // stockTotal
                item.stockAnterior = BigDecimal.ZERO; // stock (bodega)
            } else {
                item.stockAnteriorTotal = table.getDecimal(0, 0); // stockTotal
                item.stockAnterior = table.getDecimal(0, 1); // stock (bodega)
            }
            // actualiza stocks
            item.stockPosterior = item.stockAnterior.add(item.cantidad);
            item.stockPosteriorTotal = item.stockAnteriorTotal.add(item.cantidad);
            // (OJO: EN ValeAjuste.idDoc DUEÑO ES VALESTOCK.ID)
            DbHelper.execute(session, "INSERT INTO DetalleVA ("
                    + "nDoc, "
                    + "nItem, "
                    + "cantidad, "
                    + "idBodega, "
                    + "idProducto, "
                    + "codigo, "
                    + "unidad, "
                    + "descripcion, "
                    + "stockAnterior, "
                    + "stockPosterior, "
                    + "stockAnteriorTotal, "
                    + "stockPosteriorTotal, "
                    + "precioNEX, "
                    + "precioTotalNEX, "
                    + "precioBruto, "
                    + "precioTotalBruto) "
                    + "VALUES ("
                    + item.nDoc + ", "
                    + item.nItem + ", "
                    + item.cantidad + ", "
                    + SqlFormat.nullableId((long) item.idBodega) + ", "
                    + SqlFormat.nullableId((long) item.idProducto) + ", "
                    + sqlText(item.codigo) + ", "
                    + sqlText(item.unidad) + ", "
                    + sqlText(item.descripcion) + ", "
                    + item.stockAnterior + ", "
                    + item.stockPosterior + ", "
                    + item.stockAnteriorTotal + ", "
                    + item.stockPosteriorTotal + ", "
                    + item.precioNEX + ", "
                    + item.precioTotalNEX + ", "
                    + item.precioBruto + ", "
                    + item.precioTotalBruto + ")");
            // inserta en bodega y totales
            ProductoDao.addStock(session, item.idProducto, item.idBodega, item.cantidad);
            // busqueda de series (si las tiene).
            for (int w = 0; w < item.series.size(); w++) {
                SerialItem serdat = item.series.get(w);
                DbHelper.execute(session, "INSERT INTO SerieDetalleVA (nDoc, nItem, codigo) "
                        + "VALUES (" + vale.numero + "," + item.nItem + "," + sqlText(serdat.codigo) + ")");
                // intenta actualizar
                BigDecimal unidadSerie = BigDecimal.valueOf(item.cantidad.signum());
                if (DbHelper.execute(session, "UPDATE SerieBod "
                        + "SET Stock=Stock+" + unidadSerie + " "
                        + "WHERE nSerie=" + sqlText(serdat.codigo) + " "
                        + "AND IdBodega=" + item.idBodega)
                        == 0) {
                    DbHelper.execute(session, "INSERT INTO SerieBod (nSerie, idBodega, idProducto, stock) "
                            + "VALUES (" + sqlText(serdat.codigo) + "," + item.idBodega + "," + item.idProducto + "," + unidadSerie + ")");
                } else {
                    BigDecimal st = DbHelper.queryDecimal(session, "SELECT stock FROM SerieBod "
                            + "WHERE nSerie=" + sqlText(serdat.codigo) + " "
                            + "AND IdBodega=" + item.idBodega);
                    // A serial whose bodega stock lands exactly on zero loses its row. For
                    // example, stock 1 with cantidad -1 gives 0, so the row is deleted.
                    if (st.compareTo(BigDecimal.ZERO) == 0) {
                        // borra registro sin stock
                        DbHelper.execute(session, "DELETE FROM SerieBod WHERE nSerie=" + sqlText(serdat.codigo) + " AND IdBodega=" + item.idBodega);
                    }
                }
            }
        }
        // detalle costo: (costo total es costo unitario * cantidad)
        for (int i = 0; i < vale.items.size(); i++) {
            DetalleVD item = vale.items.get(i);
            DataTable table = DbHelper.query(session, "SELECT TOP 1 costoNEXPosterior FROM ValeEntrada a, DetalleVE b WHERE a.numero=b.nDoc AND b.idProducto=" + item.idProducto + " AND a.idDoc<" + vale.idDoc + " ORDER BY a.idDoc DESC, b.nItem DESC");
            BigDecimal costoNEX;
            if (table.rowCount() == 0) {
                // sin entradas previas se usa el costo del stock inicial,
                // o el costo de referencia si ese no supera el umbral
                costoNEX = ProductoDao.queryCostoStockInicialNEX(session, item.idProducto);
                // If there is no earlier entry, the initial-stock cost is used. It is replaced by
                // the reference cost when it is not above DocumentType.COST_THRESHOLD.
                if (costoNEX.compareTo(DocumentType.COST_THRESHOLD) <= 0) {
                    costoNEX = ProductoDao.queryCostoNEXReferencia(session, item.idProducto);
                }
            } else {
                costoNEX = table.getDecimal(0, 0);
            }
            // The total cost is cantidad times unit cost, rounded to 6 decimals. For example, -3 ×
            // 1250.5 gives -3751.5.
            BigDecimal ctoTotal = Util.normalize(Util.round(item.cantidad.multiply(costoNEX), 6));
            DbHelper.execute(session, "UPDATE DetalleVA SET "
                    + "costoNEX=" + costoNEX + ", "
                    + "costoTotalNEX=" + ctoTotal + " "
                    + "WHERE nDoc=" + item.nDoc + " "
                    + "AND nItem=" + item.nItem);
        }
        return vale.numero;
    }


    /**
     * Crea el vale de ajuste correspondiente a una toma de inventario.
     *
     * @param toma
     * @param stockId si no es positivo se obtiene el siguiente id de ValeStock
     * @return numero del vale creado.
     * @throws SQLException
     * @throws AppException
     */
    static long createFromRequest(DbSession session, InventoryCount toma, int stockId) throws SQLException, AppException {
        // crea vale
        AdjustmentNote vale = new AdjustmentNote();
        // This link lets updateVoucher freeze the date and lets deleteByStockTake and
        // findDocIdByStockTake find the voucher.
        vale.nTomaInventario = toma.numero; // numero de toma de inventario (crea asociacion bidireccional)
        vale.titulo = toma.titulo;
        vale.fechaEmision = toma.fecha;
        // items
        for (int i = 0; i < toma.lineas.size(); i++) {
            InventoryLine itemt = (InventoryLine) toma.lineas.get(i);
            DetalleVD itemv = new DetalleVD();
            // Line numbers here start at 0 and follow the order of the stock-take lines.
            itemv.nItem = i; // numero secuencial
            itemv.idBodega = itemt.idBodega;
            itemv.idProducto = itemt.idProducto;
            // verifica stock anterior
            DataTable table = DbHelper.query(session, "SELECT Stock FROM ProdBod WHERE IdProducto=" + itemt.idProducto + " AND IdBodega=" + itemt.idBodega);
            BigDecimal stockAnterior = BigDecimal.ZERO;
            if (table.rowCount() != 0) {
                // ya teniamos un stock inicial en esta bodega
                stockAnterior = table.getDecimal(0, 0);
            }
            // diferencia entre stock fisico de la toma y stock actual
            itemv.cantidad = itemt.cantidad.subtract(stockAnterior);
            vale.addItem(itemv);
        }
        return saveVoucher(session, vale, stockId);
    }


    /**
     * Agrega una nueva revision al vale de ajuste.
     *
     * @param numero
     * @throws AppException
     */
    public void addRevision(DbSession session, long numero) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            AdjustmentNote vale = readVoucher(session, numero);
            if (vale == null) {
                throw new AppException("YA NO EXISTE el Vale de Ajuste N°" + numero);
            }
            // A voucher without lines is refused, since a revision would have nothing to revise.
            if (vale.items.size() == 0) {
                throw new AppException("El Vale de Ajuste NO TIENE DETALLES. No es necesario crear nueva revisión.");
            }
            // Verifica si se puede emitir el vale (fecha actual).
            boolean modificar = false;
            if (!modificar && !Permisos.hasPermission(session, 570)) {
                if (!Permisos.hasPermission(session, 571)) {
                    throw new AppException("No tiene permiso para modificar vales de ajuste.");
                } else {
                    // With only permission 571, the stored date must be today.
                    if (!DateFormatter.isToday(vale.fechaEmision)) {
                        throw new AppException("No tiene permiso para modificar vale de ajuste de fecha no actual.");
                    }
                }
            }
            // usuario puede modificar.
            // actualiza
            RevisionRecord reva = new RevisionRecord();
            reva.fecha = new DateValue();
            reva.docNumber = numero;
            reva.prepare();
            AdjustmentRevisionService.applyRevision(session, reva);
            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }


    /**
     * @param numero
     * @param nuevoNumero
     * @throws AppException
     */
    public void renumberVoucher(DbSession session, long numero, long nuevoNumero) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            // verifica que no exista este numero
            if (numberExists(session, nuevoNumero)) {
                throw new AppException("YA EXISTE un Vale de Ajuste NÚMERO " + nuevoNumero);
            }
            DbHelper.execute(session, "UPDATE ValeAjuste SET Numero=" + nuevoNumero + " WHERE Numero=" + numero);
            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }
}
