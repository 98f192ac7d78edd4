/*
 * Manages stock entry vouchers, which are stored as a ValeEntrada header, DetalleVE item rows,
 * SerieDetalleVE serial rows and one ValeStock row that supplies the voucher's idDoc. Every public
 * method opens a DbHelper read or write scope, and each one converts any exception through
 * DbHelper.toAppException. The static helpers expect the caller to have opened a scope already.
 * Creation runs through a createVoucherFrom method, then a price-filling method, then
 * insertVoucher and insertVoucherDetails, which write the rows, move product and serial stock, and
 * recalculate costs. Lookups follow the idDocC (purchase) or idDocV (sales) link, and detaching
 * applies a revision before that link is cleared.
 */
package facturacion.servidor;

import facturacion.config.Configuracion;
import facturacion.ent.AbonoAsociado;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleVD;
import facturacion.ent.DocumentType;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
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
import reutil.SqlFormat;
import reutil.Timestamp;

/**
 * Server-side operations for stock entry vouchers (ValeEntrada): loading,
 * creation, price synchronisation, revisions and detaching from documents.
 */
public class EntryVoucherService {

    /** Executes an update statement binding the given text values in order. */
    private static int executeWithText(DbSession session, String sql, String... values) throws SQLException {
        // The plain statement serves only to reach its connection for the PreparedStatement. The
        // finally block closes it whether or not the update throws.
        Statement stmt = DbHelper.createStatement(session);
        try (PreparedStatement ps = stmt.getConnection().prepareStatement(sql)) {
            // JDBC parameters are 1-based, so values[i] fills placeholder i+1. Values must be
            // passed in the same order as the ? marks appear in sql.
            for (int i = 0; i < values.length; i++)
                ps.setString(i + 1, values[i]);
            return ps.executeUpdate();
        } finally {
            stmt.close();
        }
    }

	/**
	 * Refreshes detail prices from a delivery note.
	 */
    static void refreshPricesFromDocument(DbSession session, facturacion.ent.GuiaDespacho delivery)
            throws AppException, SQLException {
        // Converts the delivery note to a TaxDocument and reuses the same synchronisation. Only a
        // voucher linked through idDocC to that document's idDoc is affected.
        syncDetailPrices(session, delivery.toTaxDocument());
    }

    /** Updates voucher detail prices from a document. */
    static void syncDetailPrices(DbSession session, facturacion.ent.TaxDocument doc)
            throws AppException, SQLException {
        // The voucher is found by its purchase-document link (idDocC). A null result means no
        // voucher exists for this document, so there is nothing to sync.
        facturacion.ent.EntradaNote voucher = loadVoucherByDocC(session, doc.idDoc);
        if (voucher == null)
            return;
        // the voucher was found; update detail prices
        boolean costoCambiado = false;
        for (var i = 0; i < voucher.detalles.size(); i++) {
            DetalleVD d = voucher.detalles.get(i);
            // Items are matched by product id. Voucher items whose product is absent from the
            // document keep their stored prices.
            DetalleDocumento dd = doc.findDetalle(d.idProducto);
            if (dd == null)
                continue;
            // A price below DocumentType.precioMinimo is raised to that floor, and precioBruto is
            // recomputed with tax. The floor is written into the document's own detail object dd
            // before being copied to the voucher item.
            if (dd.precioNEX.compareTo(DocumentType.precioMinimo) < 0) {
                dd.precioNEX = DocumentType.precioMinimo;
                dd.precioBruto = ProductoDao.addTax(session, dd.idProducto, dd.precioNEX);
            }
            d.precioNEX = dd.precioNEX;
            d.precioBruto = dd.precioBruto;
            // Only the unit prices of this one item are written here, keyed by nDoc and nItem.
            // Item totals are written later by updateVoucherTotals.
            DbHelper.execute(session, "UPDATE DetalleVE SET precioNEX=" + d.precioNEX + ", precioBruto="
                    + d.precioBruto + " WHERE nDoc=" + d.nDoc + " AND nItem=" + d.nItem);
            costoCambiado = true;
            // Cost recalculation runs once per matched item, after that item's new prices are
            // written. It is given the voucher's ValeStock idDoc, not its number.
            ValeStockManager.recalcCostsFrom(session, d.idProducto, voucher.idDoc);
        }
        if (!costoCambiado)
            return;
        // Totals are recomputed in memory from the new unit prices and then persisted. This step
        // is reached only when at least one item changed.
        voucher.recalcTotals();
        updateVoucherTotals(session, voucher);
    }

    /**
     * Writes only amounts already computed on the object: montoNEX on the header and the two line
     * totals on each item. Call recalcTotals first, or stale totals are stored.
     */
    static void updateVoucherTotals(DbSession session, facturacion.ent.EntradaNote voucher) throws SQLException {
        DbHelper.execute(session, "UPDATE ValeEntrada SET montoNEX=" + voucher.montoNEX + " WHERE numero=" + voucher.numero);
        for (var i = 0; i < voucher.detalles.size(); i++) {
            DetalleVD d = voucher.detalles.get(i);
            DbHelper.execute(session, "UPDATE DetalleVE SET precioTotalNEX=" + d.precioTotalNEX + ", precioTotalBruto="
                    + d.precioTotalBruto + " WHERE nDoc=" + d.nDoc + " AND nItem=" + d.nItem);
        }
    }

    /**
     * Loads summary data for the document related to a voucher.
     */
    public facturacion.ent.DocumentRef loadRelatedDocument(DbSession session, long numero) throws AppException {
        // The read scope is ended only on the success path. On any failure, toAppException
        // receives the session and the exception.
        try {
            DbHelper.beginRead(session);
            Permisos.setModule(session, 0);
            Statement stmt = DbHelper.createStatement(session);
            // The first branch reaches a sales document through idDocV and returns its client. The
            // second reaches a purchase document through idDocC and returns its supplier, with the
            // missing party as NULL. Only the first row returned is read.
            ResultSet rSet = stmt.executeQuery(
                    "SELECT b.nDoc, b.tipoDoc, b.idCliente AS B_IDCLIENTE, NULL AS B_IDPROVEEDOR, b.fechaEmision, b.id "
                            + "FROM ValeEntrada a, DTV b WHERE a.idDocV=b.id AND a.numero=" + numero +
                    " UNION ALL " +
                    "SELECT b.nDoc, b.tipoDoc, NULL AS B_IDCLIENTE, " +
                    "b.idProveedor AS B_IDPROVEEDOR, b.fechaEmision, b.id " +
                    "FROM ValeEntrada a, DTC b WHERE a.idDocC=b.id AND a.numero=" + numero);
            // An empty result covers two cases: the voucher number does not exist, or the voucher
            // has neither link set.
            if (!rSet.next()) {
                stmt.close();
                throw new AppException("YA NO EXISTE el vale, o bien ya no tiene documento relacionado.");
            }
            facturacion.ent.DocumentRef d = new facturacion.ent.DocumentRef();
            d.idDoc = rSet.getInt("id");
            d.numero = rSet.getInt("nDoc");
            d.tipo = rSet.getInt("tipoDoc");
            d.fecha = DateValue.read(rSet, "fechaEmision");
            // ResultSet.getInt returns 0 for SQL NULL. So for a purchase document idCliente is 0,
            // and for a sales document idProveedor is 0.
            d.idCliente = rSet.getInt("B_IDCLIENTE");
            d.idProveedor = rSet.getInt("B_IDPROVEEDOR");
            stmt.close();
            DbHelper.endRead(session);
            return d;
        } catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Loads document details with updated stock cost prices.
     */
    public Vector loadDetailsWithPrices(DbSession session, long nDoc, int tipoDoc, int esVenta) throws AppException {
        // Builds candidate voucher items for a document. The document's product references go
        // through expandWithComponents, then buildDetails with the esVenta flag, and each
        // resulting item is priced.
        try {
            DbHelper.beginRead(session);
            facturacion.ent.TaxDocument doc = InvoiceRepository.loadInvoiceWithDetails(session, nDoc, tipoDoc);
            Vector itemsDoc = DetalleVD.buildDetails(ValeStockManager.expandWithComponents(session, doc.productRefs()), esVenta, false);
            for (int j = 0; j < itemsDoc.size(); j++) {
                DetalleVD d = (DetalleVD) itemsDoc.get(j);
                DetalleDocumento dd = doc.findDetalle(d.idProducto);
                // A product present in the document takes the document's prices. Any other product
                // falls back to its current cost from queryCostoNEX, with tax added by addTax.
                if (dd != null) {
                    d.precioNEX = dd.precioNEX;
                    d.precioBruto = dd.precioBruto;
                } else {
                    d.precioNEX = ProductoDao.queryCostoNEX(session, d.idProducto);
                    d.precioBruto = ProductoDao.addTax(session, d.idProducto, d.precioNEX);
                }
                // Same floor rule as elsewhere. For example, if precioMinimo is 1 and the cost
                // found is 0, precioNEX becomes 1 and precioBruto is recomputed from 1.
                if (d.precioNEX.compareTo(DocumentType.precioMinimo) < 0) {
                    d.precioNEX = DocumentType.precioMinimo;
                    d.precioBruto = ProductoDao.addTax(session, d.idProducto, d.precioNEX);
                }
            }
            DbHelper.endRead(session);
            return itemsDoc;
        } catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    // ====== VOUCHER CREATION ==========================================================

    static void createVoucherFromItems(DbSession session, facturacion.ent.TaxDocument doc, Vector itemsDoc) throws SQLException, AppException {
        // The document's date is copied only when loadValesConFechaDocRel returns 1. Otherwise
        // fechaEmision stays null, and insertVoucher later sets it to the current date.
        facturacion.ent.EntradaNote e = new facturacion.ent.EntradaNote();
        if (CodigoSecuencia.loadValesConFechaDocRel(session) == 1)
            e.fechaEmision = doc.fechaEmision;
        // A nonzero esVenta links the voucher to the document as a sale (idDocV); zero links it as
        // a purchase (idDocC). Exactly one of the two is set.
        if (doc.esVenta != 0)
            e.idDocV = doc.idDoc;
        else
            e.idDocC = doc.idDoc;
        e.titulo = "Documento";
        // Each incoming element must be an AbonoAsociado; any other type fails the cast. It is
        // converted to a voucher item in list order.
        for (var i = 0; i < itemsDoc.size(); i++)
            e.addDetalle(DetalleVD.fromAbono((AbonoAsociado) itemsDoc.get(i)));
        // Prices and totals are filled before insertion, so the header's montoNEX and each item's
        // totals are stored already computed.
        fillItemPrices(session, e, doc);
        insertVoucher(session, e);
    }

    /**
     * Same flow as createVoucherFromItems, but for a delivery note, with prices taken from that
     * note.
     */
    static void createVoucherFromDocument(DbSession session, facturacion.ent.GuiaDespacho delivery, Vector itemsDoc, boolean asSale) throws SQLException, AppException {
        facturacion.ent.EntradaNote e = new facturacion.ent.EntradaNote();
        if (CodigoSecuencia.loadValesConFechaDocRel(session) == 1)
            e.fechaEmision = delivery.fechaEmision;
        // The purchase link is used only when the note is a purchase and asSale is false. For
        // example, esVenta=0 with asSale=true still sets idDocV.
        if (delivery.esVenta == 0 && !asSale)
            e.idDocC = delivery.idDoc;
        else
            e.idDocV = delivery.idDoc;
        e.titulo = "Documento";
        for (var i = 0; i < itemsDoc.size(); i++)
            e.addDetalle(DetalleVD.fromAbono((AbonoAsociado) itemsDoc.get(i)));
        fillItemPricesFromDocument(session, e, delivery);
        insertVoucher(session, e);
    }

    /**
     * A reception guide is always linked through idDocV. No price filling is done, so items are
     * inserted with the prices and totals that fromAbono produced.
     */
    static void createVoucherFromReceipt(DbSession session, facturacion.ent.ReceptionGuide receipt, Vector itemsDoc) throws SQLException, AppException {
        facturacion.ent.EntradaNote e = new facturacion.ent.EntradaNote();
        if (CodigoSecuencia.loadValesConFechaDocRel(session) == 1)
            e.fechaEmision = receipt.fechaEmision;
        e.idDocV = receipt.idDoc;
        e.titulo = "Documento";
        for (var i = 0; i < itemsDoc.size(); i++)
            e.addDetalle(DetalleVD.fromAbono((AbonoAsociado) itemsDoc.get(i)));
        insertVoucher(session, e);
    }

    // ---- Price computation for voucher items -----------------------------------------

    static void fillItemPrices(DbSession session, facturacion.ent.EntradaNote e, facturacion.ent.TaxDocument doc)
            throws SQLException {
        // Document types without prices skip every lookup and the minimum-price floor. Totals are
        // still recomputed from whatever prices the items already carry.
        if (DocumentType.isWithoutPrices(doc.tipo)) {
            e.recalcTotals();
            return;
        }
        // Each item takes the document detail's prices for the same product, or otherwise the
        // product's current cost plus tax, and is then floored at DocumentType.precioMinimo.
        for (var i = 0; i < e.detalles.size(); i++) {
            DetalleVD d = e.detalles.get(i);
            DetalleDocumento dd = doc.findDetalle(d.idProducto);
            if (dd != null) {
                d.precioNEX = dd.precioNEX;
                d.precioBruto = dd.precioBruto;
            } else {
                d.precioNEX = ProductoDao.queryCostoNEX(session, d.idProducto);
                d.precioBruto = ProductoDao.addTax(session, d.idProducto, d.precioNEX);
            }
            if (d.precioNEX.compareTo(DocumentType.precioMinimo) < 0) {
                d.precioNEX = DocumentType.precioMinimo;
                d.precioBruto = ProductoDao.addTax(session, d.idProducto, d.precioNEX);
            }
        }
        // Totals are recomputed after all items are priced, so montoNEX reflects the final,
        // floored prices.
        e.recalcTotals();
    }

    /**
     * Unlike fillItemPrices, this method has no isWithoutPrices check, so every item is priced
     * from the delivery note or from product cost.
     */
    static void fillItemPricesFromDocument(DbSession session, facturacion.ent.EntradaNote e, facturacion.ent.GuiaDespacho delivery)
            throws SQLException {
        for (var i = 0; i < e.detalles.size(); i++) {
            DetalleVD d = e.detalles.get(i);
            DetalleDocumento dd = delivery.findDetalle(d.idProducto);
            if (dd != null) {
                d.precioNEX = dd.precioNEX;
                d.precioBruto = dd.precioBruto;
            } else {
                d.precioNEX = ProductoDao.queryCostoNEX(session, d.idProducto);
                d.precioBruto = ProductoDao.addTax(session, d.idProducto, d.precioNEX);
            }
            if (d.precioNEX.compareTo(DocumentType.precioMinimo) < 0) {
                d.precioNEX = DocumentType.precioMinimo;
                d.precioBruto = ProductoDao.addTax(session, d.idProducto, d.precioNEX);
            }
        }
        e.recalcTotals();
    }

    // ====== CRUD ============================================================================

    /** Checks whether a voucher with the given number exists. */
    static boolean voucherExists(DbSession session, long numero) throws SQLException {
        // Matches on the voucher number only; voided vouchers (anulado=1) still count as existing.
        return DbHelper.exists(session, "SELECT Numero FROM ValeEntrada WHERE Numero=" + numero);
    }

    /**
     * Loads a complete entry voucher by number.
     */
    public facturacion.ent.EntradaNote loadVoucher(DbSession session, long numero) throws AppException {
        // Returns null when no voucher has this number, because loadVoucherRecord returns null in
        // that case.
        try {
            DbHelper.beginRead(session);
            Permisos.setModule(session, 0);
            facturacion.ent.EntradaNote e = loadVoucherRecord(session, numero);
            DbHelper.endRead(session);
            return e;
        } catch (Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }

    /**
     * Builds the full voucher with nested statements: one for the header, one for the items and
     * one per item for serials. Returns null when the header row is missing.
     */
    static facturacion.ent.EntradaNote loadVoucherRecord(DbSession session, long numero) throws SQLException {
        Statement stmt0 = DbHelper.createStatement(session);
        ResultSet rSet = stmt0.executeQuery("SELECT * FROM ValeEntrada WHERE numero=" + numero);
        if (!rSet.next()) {
            stmt0.close();
            return null;
        }
        facturacion.ent.EntradaNote e = new facturacion.ent.EntradaNote();
        e.numero = numero;
        e.fechaEmision = DateValue.read(rSet, "fechaEmision");
        e.idDoc = rSet.getInt("idDoc");
        e.anulado = rSet.getInt("anulado");
        e.fhRegistro = Timestamp.read(rSet, "fhRegistro");
        e.fhUltRev = Timestamp.read(rSet, "fhUltRev");
        e.usuarioAgregador = rSet.getString("idUsuarioAgregador");
        // A voided voucher is returned with only the header fields read so far. Title, links,
        // totals and all items are left at their defaults.
        if (e.anulado == 1) {
            stmt0.close();
            return e;
        }
        e.titulo = rSet.getString("titulo");
        e.obs = rSet.getString("obs");
        e.obsDocRelEliminado = rSet.getString("obsDocRelEliminado");
        e.idDocC = rSet.getInt("idDocC");
        e.idDocV = rSet.getInt("idDocV");
        e.idBodegaUnica = rSet.getInt("idBodegaUnica");
        e.deDoc = rSet.getInt("deDoc");
        e.idBodeguero = rSet.getInt("idBodeguero");
        e.idRecibidor = rSet.getInt("idRecibidor");
        // montoNEX is read as a whole number (getLong), while item prices are read as BigDecimal.
        e.montoNEX = rSet.getLong("montoNEX");
        e.nRevisiones = rSet.getInt("nRevisiones");
        Statement stmt1 = DbHelper.createStatement(session);
        // Details are read in nItem order. Serials are fetched with one query per item, and lots
        // are loaded only when Configuracion.usaLotes is set.
        ResultSet rSet2 = stmt1.executeQuery("SELECT * FROM DetalleVE WHERE nDoc=" + e.numero + " ORDER BY NItem");
        while (rSet2.next()) {
            DetalleVD d = new DetalleVD();
            d.nDoc = numero;
            d.nItem = rSet2.getInt("nItem");
            d.cantidad = rSet2.getBigDecimal("cantidad");
            d.idBodega = rSet2.getInt("idBodega");
            d.idProducto = rSet2.getInt("idProducto");
            d.codigo = rSet2.getString("codigo");
            d.unidad = rSet2.getString("unidad");
            d.descripcion = rSet2.getString("descripcion");
            d.stockAnterior = rSet2.getBigDecimal("stockAnterior");
            d.stockPosterior = rSet2.getBigDecimal("stockPosterior");
            d.stockAnteriorTotal = rSet2.getBigDecimal("stockAnteriorTotal");
            d.stockPosteriorTotal = rSet2.getBigDecimal("stockPosteriorTotal");
            d.precioNEX = rSet2.getBigDecimal("precioNEX");
            d.precioBruto = rSet2.getBigDecimal("precioBruto");
            d.precioTotalNEX = rSet2.getBigDecimal("precioTotalNEX");
            d.precioTotalBruto = rSet2.getBigDecimal("precioTotalBruto");
            // A fresh statement per item keeps the outer item result set open while that item's
            // serials are read.
            Statement stmt2 = DbHelper.createStatement(session);
            ResultSet rSet3 = stmt2.executeQuery("SELECT * FROM SerieDetalleVE WHERE nDoc=" + e.numero
                    + " AND nItem=" + d.nItem + " ORDER BY codigo");
            while (rSet3.next()) {
                facturacion.ent.SerialItem serial = new facturacion.ent.SerialItem();
                serial.codigo = rSet3.getString("codigo");
                d.series.add(serial);
            }
            stmt2.close();
            // Lots are loaded per item under DocumentType.tipoVale, using the voucher number and
            // the item number.
            if (Configuracion.usaLotes)
                d.lotes = LoteServidor.cargarDetalleLotes(session, numero, DocumentType.tipoVale, d.nItem);
            e.detalles.add(d);
        }
        stmt1.close();
        stmt0.close();
        return e;
    }

    /** Returns the number of the voucher for a purchase document, or -1 if there is none. */
    public int findVoucherNumberByPurchaseDocument(DbSession session, long nDoc, int tipoDoc, int idProveedor) throws AppException {
        // Returns -1 when nothing matches. If several vouchers match, only the first row's number
        // is returned.
        try {
            DbHelper.beginRead(session);
            Permisos.setModule(session, 0);
            // The voucher is found through its idDocC link to the purchase table DTC. The match is
            // on the document's nDoc, type and supplier.
            DataTable dTable = DbHelper.queryTable(session, "SELECT a.numero FROM ValeEntrada a, DTC b WHERE a.idDocC=b.id AND b.nDoc="
                    + nDoc + " AND tipoDoc=" + tipoDoc + " AND idProveedor=" + idProveedor);
            int n = -1;
            if (dTable.rowCount() > 0)
                n = dTable.getInt(0, 0);
            DbHelper.endRead(session);
            return n;
        } catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Works in two steps: the first voucher number linked to this idDocC is found, then the full
     * record is loaded by that number. The first statement is closed before loadVoucherRecord
     * opens its own.
     */
    static facturacion.ent.EntradaNote loadVoucherByDocC(DbSession session, int idDocC) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rSet = stmt.executeQuery("SELECT numero FROM ValeEntrada WHERE idDocC=" + idDocC);
        if (!rSet.next()) {
            stmt.close();
            return null;
        }
        long numTmp = rSet.getLong("numero");
        stmt.close();
        return loadVoucherRecord(session, numTmp);
    }

    /**
     * Sales-side counterpart of loadVoucherByDocC. The lookup uses idDocV, and the full record is
     * then loaded by number.
     */
    static facturacion.ent.EntradaNote loadVoucherByDocV(DbSession session, int idDocV) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rSet = stmt.executeQuery("SELECT numero FROM ValeEntrada WHERE idDocV=" + idDocV);
        if (!rSet.next()) {
            stmt.close();
            return null;
        }
        long numTmp = rSet.getLong("numero");
        stmt.close();
        return loadVoucherRecord(session, numTmp);
    }

    /**
     * Searches and loads a complete entry voucher by related document.
     */
    public facturacion.ent.EntradaNote loadVoucherByDocument(DbSession session, long nDoc, int tipoDoc, int idProveedor) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.setModule(session, 0);
            // Goes through loadVoucherOfDocumentV. The document id is resolved with
            // queryDocumentIdByType and the voucher is looked up by idDocV, with this method's
            // idProveedor passed as the client argument.
            facturacion.ent.EntradaNote e = loadVoucherOfDocumentV(session, nDoc, tipoDoc, idProveedor);
            DbHelper.endRead(session);
            return e;
        } catch (Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }

    /**
     * Searches and loads a complete entry voucher by document number.
     */
    public facturacion.ent.EntradaNote loadVoucherForDocument(DbSession session, long nDoc, int tipoDoc, int idCliente) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.setModule(session, 0);
            // Goes through loadVoucherOfDocumentC. The document id is resolved with
            // queryPurchaseDocumentId and the voucher is looked up by idDocC, with this method's
            // idCliente passed as the supplier argument.
            facturacion.ent.EntradaNote e = loadVoucherOfDocumentC(session, nDoc, tipoDoc, idCliente);
            DbHelper.endRead(session);
            return e;
        } catch (Exception ex) {
            throw DbHelper.toAppException(session, ex);
        }
    }

    static facturacion.ent.EntradaNote loadVoucherOfDocumentC(DbSession session, long nDoc, int tipoDoc, int idProveedor) throws SQLException {
        // The number, type and party are resolved to a document id, then the voucher linked by
        // idDocC is loaded. The result is null when no voucher carries that link.
        return loadVoucherByDocC(session, DteImporter.queryPurchaseDocumentId(session, nDoc, tipoDoc, idProveedor));
    }

    static facturacion.ent.EntradaNote loadVoucherOfDocumentV(DbSession session, long nDoc, int tipoDoc, int idCliente) throws SQLException {
        return loadVoucherByDocV(session, DteImporter.queryDocumentIdByType(session, nDoc, tipoDoc, idCliente));
    }

    /**
     * Searches by the ValeStock id stored in idDoc rather than by number. Returns null when no row
     * matches, and otherwise loads the first match.
     */
    static facturacion.ent.EntradaNote loadVoucherByDoc(DbSession session, int p_idDoc) throws SQLException {
        DataTable dTable = DbHelper.queryTable(session, "SELECT numero FROM ValeEntrada WHERE idDoc=" + p_idDoc);
        if (dTable.rowCount() == 0)
            return null;
        return loadVoucherRecord(session, dTable.getLong(0, 0));
    }

    // ====== USER-FACING COMMANDS ===========================================================

    /**
     * Updates an existing entry voucher.
     * Returns the number of voucher revisions.
     */
    public int updateVoucher(DbSession session, facturacion.ent.EntradaNote voucher) throws AppException {
        try {
        	// ---- 0. Initialize database ----
            DbHelper.beginWrite(session);
            Permisos.setModule(session, 0);
            // The incoming voucher is normalized before any of its fields are written. The stored
            // record is then loaded to check that it exists and to read its current date.
            voucher.normalize();
            final boolean noEliminarLotesYSeries=(0==0);
            facturacion.ent.EntradaNote e;
            if ((e = loadVoucherRecord(session,voucher.numero)) == null) {
            	throw new AppException("El documento referenciado ya no existe.");
            }
            if (noEliminarLotesYSeries) {
	            // Permission 520 allows any change. Without it, permission 521 is needed, and both
	            // the stored date and the new date must be the current date.
	            if (!Permisos.hasPermiso(session, 520)) {
	                if (!Permisos.hasPermiso(session, 521) )
	                    throw new AppException("No tiene permiso para modificar este tipo de documentos.");

	                if (!DateFormatter.isCurrentDate(e.fechaEmision) 
	                	|| !DateFormatter.isCurrentDate(voucher.fechaEmision))
	                    throw new AppException("No tiene permiso para modificar este documento, de fecha no actual.");
	            }
            }
            /* UPDATE DATA */
            String sSql = "UPDATE ValeEntrada SET fechaEmision=" + SqlFormat.format(voucher.fechaEmision)
                    + ", obs=?, "
                    + "idBodeguero=" + SqlFormat.format((long)voucher.idBodeguero) + ", "
                    + "idRecibidor=" + SqlFormat.format((long)voucher.idRecibidor)+", "
                    + "montoNEX=" + voucher.montoNEX + " ";
            // When the title is fixed, no titulo placeholder is added and the stored title stays
            // as it is.
            if (!voucher.isTituloFixed())
                sSql += ", titulo=? ";
            sSql += "WHERE numero=" + voucher.numero; 
            // Values are bound in placeholder order: obs first, then titulo when it is present.
            if (!voucher.isTituloFixed())
                executeWithText(session, sSql, voucher.obs, voucher.titulo);
            else
                executeWithText(session, sSql, voucher.obs);

            /* save */
            DbHelper.commit(session);
            // The revision count is returned exactly as the caller supplied it in the voucher
            // object; this method does not change it.
            return voucher.nRevisiones;
        } catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Deletes the stock crossings, stock price records, serials and details of a voucher.
     */
    static void deleteVoucherRecords(DbSession session, facturacion.ent.EntradaNote param) throws SQLException, AppException {
        // Linked data goes in this order: stock crossings for the items, then StockPrecioVale
        // rows, then serials, then items. The first two are keyed by the ValeStock idDoc and the
        // last two by the voucher number.
        InventoryCrossing.removeCrossingsForItems(session, param.getItems(), param.idDoc);
        DbHelper.execute(session, "DELETE FROM StockPrecioVale WHERE idVale=" + param.idDoc);
        DbHelper.execute(session, "DELETE FROM SerieDetalleVE WHERE nDoc=" + param.numero);
        DbHelper.execute(session, "DELETE FROM DetalleVE WHERE nDoc=" + param.numero);
    }

    /**
     * Saves an entry voucher to the existing numbering and enforces idOp idempotency.
     * <p>Returns the number of the newly inserted or already existing voucher.</p>
     *
     * @param voucher Complete entry-voucher object to persist.
     * @return Vale number.
     */
    public long saveVoucher(DbSession session, facturacion.ent.EntradaNote voucher) throws AppException {
        try {
        	// ---- 0. initialize database ----
            DbHelper.beginWrite(session);
            Permisos.setModule(session, 0);
            voucher.normalize();
            // ---- 1. Validate permissions  ----
            final boolean noEliminarLotesYSeries=(0==0);
            if (noEliminarLotesYSeries) {
	            // Same permission rule as updateVoucher. Without 520, the user needs 521 and the
	            // new voucher must carry the current date.
	            if (!Permisos.hasPermiso(session, 520)) {
	                if (!Permisos.hasPermiso(session, 521) )
	                    throw new AppException("No tiene permiso para emitir vales de ingreso.");
	
	                if (!DateFormatter.isCurrentDate(voucher.fechaEmision))
	                    throw new AppException("No tiene permiso para emitir vale de ingreso de fecha no actual.");
	            }
            }
            // INSERT IDEMPOTENCY: when a voucher with the same idOp already exists,
            // return its number instead of inserting it again.
            if (voucher.idOp > 0) {
            	  // When idOp is 0 or negative, this check is skipped and the voucher is always
            	  // inserted as new.
            	  DataTable dTable=DbHelper.queryTable(session, "SELECT numero FROM ValeEntrada WHERE idOp="+voucher.idOp);
            	  if (dTable.rowCount()>0) {
            		  long existente = dTable.getLong(0,0);
            		  // Committing here ends the write scope without inserting anything. A retried
            		  // request with the same idOp gets the first voucher's number back.
            		  DbHelper.commit(session);
            		  return existente;
            	  }
            }
            /*
             * check for conflicting documents
             */
            if (voucher.idDocC != 0) {
                // A purchase or sales document already linked to any voucher is rejected before
                // anything is inserted.
                if (DbHelper.exists(session, "SELECT idDocC FROM ValeEntrada WHERE idDocC=" + voucher.idDocC))
                    throw new AppException("El documento indicado YA TIENE Vale de Entrada de Stock relacionado.\n"
                            + "Si dicho vale no fue ingresado completo, considere corregirlo directamente.");
            }
            if (voucher.idDocV != 0) {
                if (DbHelper.exists(session,"SELECT idDocV FROM ValeEntrada WHERE idDocV=" + voucher.idDocV))
                    throw new AppException("El documento indicado YA TIENE Vale de Entrada de Stock relacionado.\n"
                            + "Si dicho vale no fue ingresado completo, considere corregirlo directamente.");
            }
            // insertVoucher assigns voucher.numero, so the number returned below is the new one.
            insertVoucher(session, voucher);

            DbHelper.commit(session);
            return voucher.numero;
        } catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    static long insertVoucher(DbSession session, facturacion.ent.EntradaNote e) throws SQLException, AppException {
        // The adding user is taken from the session, overriding any value the voucher already
        // holds.
        e.usuarioAgregador = session.user;
        // Two identifiers are assigned here: the next ValeEntrada number, and a separate ValeStock
        // id stored as idDoc. prepareNew runs after the number is set.
        e.numero = DbHelper.nextNumber(session, "ValeEntrada", "Numero");
        e.prepareNew();
        e.idDoc = DbHelper.nextId(session, "ValeStock");
        // A missing date becomes the current date. A missing registration time sets both
        // fhRegistro and fhUltRev to the same new Timestamp.
        if (e.fechaEmision == null) {
            e.fechaEmision = new DateValue();
        }
        if (e.fhRegistro == null) {
            e.fhRegistro = e.fhUltRev = new Timestamp();
        }
        // The ValeStock row is created first so that idDoc refers to an existing row.
        DbHelper.execute(session,"INSERT INTO ValeStock (ID) VALUES (" + e.idDoc + ")");
        // The three ? marks are bound to titulo, obs and usuarioAgregador, in that order. nItems
        // stores the number of items at insert time.
        executeWithText(session,"INSERT INTO ValeEntrada (numero, fechaEmision, idDoc, anulado, titulo, obs, idDocC, "
                + "idDocV, idBodegaUnica, deDoc, idBodeguero, idRecibidor, montoNEX, idUsuarioAgregador, "
                + "nItems, fhRegistro, fhUltRev, idOp) VALUES ("
                + e.numero
                + ", '" + e.fechaEmision.toSqlString() + "', " + e.idDoc + ", "
                + e.anulado + ", ?, ?, "
                + SqlFormat.format((long)e.idDocC) + ", "
                + SqlFormat.format((long)e.idDocV) +", "
                + SqlFormat.format((long)e.idBodegaUnica) + ", "
                + e.deDoc + ", "
                + SqlFormat.format((long)e.idBodeguero) + ", "
                + SqlFormat.format((long)e.idRecibidor) + ", "
                + e.montoNEX+", "
                + "?, " + e.getDetalles().size() + ", "
                + e.fhRegistro.toSqlValue() + ", " + e.fhUltRev.toSqlValue() + ", "+e.idOp+")",
                e.titulo, e.obs, e.usuarioAgregador);

        // Items are written after the header row, so each DetalleVE row has a ValeEntrada number
        // to refer to.
        insertVoucherDetails(session, e);
        // Applies only to a voucher that has items and a purchase link. If that purchase document
        // is of type DocumentType.tipoFactura, its InvoiceC row is marked llego=1, matched by
        // number and type.
        if (e.detalles.size() > 0 && e.idDocC > 0) {
            facturacion.ent.DocumentRef docRef0;
            if ((docRef0 = DteImporter.queryPurchaseDocument(session, e.idDocC))!=null) {
            	if (docRef0.tipo == DocumentType.tipoFactura)
            		DbHelper.execute(session,"UPDATE InvoiceC SET llego=1 WHERE numero=" + docRef0.numero + " AND tipo=" + docRef0.tipo);
            }
        }
        return e.numero;
    }

    static void insertVoucherDetails(DbSession session, facturacion.ent.EntradaNote e) throws SQLException, AppException {
    	Vector<BigDecimal> benchmarks=new Vector();
    	Vector<BigDecimal> stockAnt=new Vector();
    	Vector<BigDecimal> priceAnt=new Vector();
        // A first pass runs over all items before any item row is written. A product for which
        // queryLlevaStock returns -1 aborts the whole insert, and the message gives its 1-based
        // position.
        for (var i = 0; i < e.getDetalles().size(); i++) {
            DetalleVD d0 = (DetalleVD) e.getDetalles().get(i);
            var nPlStock = ProductoDao.queryLlevaStock(session, d0.idProducto);
            if (nPlStock == -1) {
                throw new AppException("El producto N°" + (i + 1) + " YA NO EXISTE");
            }
            DataTable dTable=DbHelper.queryTable(session,
                    "SELECT a.Stock, b.Stock, a.CostoNEX FROM Producto a, ProdBod b "
                            +"WHERE a.Id=" + d0.idProducto + " AND b.IdProducto=" + d0.idProducto 
                            +" AND b.IdBodega="+ d0.idBodega);
            stockAnt.add(dTable.getBigDecimal(0,1));
            benchmarks.add(dTable.getBigDecimal(0,0));
            priceAnt.add(dTable.getBigDecimal(0,2));
        }
        /*
         * Prepare the process data.
         */
        for (var i = 0; i < e.getDetalles().size(); i++) {
            DetalleVD d0 = (DetalleVD) e.getDetalles().get(i);
            DataTable dTable=DbHelper.queryTable(session,
                    "SELECT a.Stock, b.Stock, a.CostoNEX FROM Producto a, ProdBod b "
                            +"WHERE a.Id=" + d0.idProducto + " AND b.IdProducto=" + d0.idProducto 
                            +" AND b.IdBodega="+ d0.idBodega);
            d0.stockAnteriorTotal  = dTable.getBigDecimal(0,0);                         
            // For example, a previous total stock of 10 with cantidad 5 gives a
            // stockPosteriorTotal of 15.
            d0.stockPosteriorTotal = d0.stockAnteriorTotal.add(d0.cantidad);
            /* Previous cost (NEX) and weighted average cost after the entry */
            d0.costoNEXAnterior = dTable.getBigDecimal(0,2);
            d0.costoNEXPosterior = d0.precioNEX;
            // The new cost is a weighted average. For example, 10 units at 100 plus 5 units at 130
            // gives (1000+650)/15 = 110.000000, at scale 6 with half-up rounding. When the
            // previous total stock is 0 or negative, the new cost is simply the entry price.
            if (d0.stockAnteriorTotal.compareTo(BigDecimal.ZERO)>0) {
            	d0.costoNEXPosterior = ((d0.costoNEXAnterior.multiply(d0.stockAnteriorTotal))
            			.add(d0.precioNEX.multiply(d0.cantidad)))
            			.divide(d0.stockPosteriorTotal, 6, BigDecimal.ROUND_HALF_UP);
            }
            // Warehouse-level stock before and after, read from ProdBod for the item's idBodega.
            d0.stockAnterior = dTable.getBigDecimal(0,1);
            d0.stockPosterior = d0.stockAnterior.add(d0.cantidad);
	        // codigo, unidad and descripcion are bound in that order. All numeric values,
	        // including both cost values computed above, are written into the SQL text.
	        executeWithText(session,
	                "INSERT INTO DetalleVE (nDoc, nItem, cantidad, idBodega, idProducto, codigo, unidad, "
	                        + "descripcion, stockAnterior, stockPosterior, stockAnteriorTotal, stockPosteriorTotal, "
	                        + "precioNEX, precioTotalNEX, precioBruto, precioTotalBruto, costoNEXAnterior, costoNEXPosterior)"
	                        + " VALUES (" + d0.nDoc + ", " + d0.nItem + ", "
	                        + d0.cantidad + ", " + d0.idBodega + ", " + d0.idProducto + ", ?, ?, ?, "
	                        + d0.stockAnterior + ", " + d0.stockPosterior + ", "
	                        + d0.stockAnteriorTotal + ", " + d0.stockPosteriorTotal + ", " 
	                        + d0.precioNEX + ", " +d0.precioTotalNEX + ", "
	                        + d0.precioBruto + ", "+d0.precioTotalBruto+", "
	                        + d0.costoNEXAnterior +", "+d0.costoNEXPosterior+")",
	                d0.codigo, d0.unidad, d0.descripcion);
        	// Product stock is increased by the item's quantity only after that item's row is
        	// inserted.
        	ProductoDao.addStock(session,d0.idProducto, d0.idBodega, d0.cantidad);
            for (var j = 0; j < d0.series.size(); j++) {
                facturacion.ent.SerialItem serial = d0.series.get(j);
                executeWithText(session,"INSERT INTO SerieDetalleVE (nDoc, nItem, codigo) VALUES ("
                        + e.numero + "," + d0.nItem + ",?)", serial.codigo);
                
                // Serial stock is updated first, by one unit per serial; if no SerieBod row matched,
                // a new one is inserted. If a row was updated and left at zero, it is deleted.
                BigDecimal unidadSerie = BigDecimal.valueOf(d0.cantidad.signum());
                // An update count of 0 means the serial had no row in this warehouse, so one is
                // inserted with the signed unit as its stock.
                if (executeWithText(session,"UPDATE SerieBod SET Stock=Stock+" + unidadSerie 
                		+ " WHERE nSerie=? AND IdBodega=" + d0.idBodega, serial.codigo)==0) {
                	executeWithText(session,"INSERT INTO SerieBod (nSerie, idBodega, idProducto, stock) VALUES (" 
	                	+ "?," + d0.idBodega 
 		        		+ "," + d0.idProducto + ","	+ unidadSerie + ")", serial.codigo);
                } else {
                	/*  quedó serie con stock=0?, elimínela */
                	executeWithText(session,"DELETE FROM SerieBod WHERE nSerie=? AND IdBodega=" + d0.idBodega
                			+ " AND stock=0", serial.codigo);
                }
            }
        }
        // Cost recalculation runs after every item and serial has been written. It runs once per
        // item line, so a product repeated on several lines is recalculated once per line.
        for (var i = 0; i < e.detalles.size(); i++) {
            DetalleVD d0 = e.detalles.get(i);
            ValeStockManager.recalcCostsFrom(session, d0.idProducto, e.idDoc);
        }
    }

    /**
     * Creates a new revision for an entry voucher.
     */
    public void createRevision(DbSession session, long numero) throws AppException {
        // The write scope opens without a Permisos.setModule call. The voucher must exist and have
        // at least one item.
        try {
        	// ---- 0. Initialize database ----
            DbHelper.beginWrite(session);
            // ---- 1. Validate voucher state ----
            facturacion.ent.EntradaNote e = loadVoucherRecord(session,numero);
            if (e == null ) {
                throw new AppException("YA NO EXISTE el Vale de Entrada N°" + numero);
            }
            if (e.detalles.size() == 0 ) {
                throw new AppException(
                        "El Vale de Entrada NO TIENE DETALLES. No es necesario crear nueva revisión.");
            }
            // ---- 2. Validate permissions  ----
            final boolean noEliminarLotesYSeries=(0==0);
            if (noEliminarLotesYSeries) {
	            // Same permission rule as the other write commands, but only the stored date of
	            // the voucher is checked.
	            if (!Permisos.hasPermiso(session, 520)) {
	                if (!Permisos.hasPermiso(session, 521))
	                    throw new AppException("No tiene permiso para modificar vales de entrada.");
	                if (!DateFormatter.isCurrentDate(e.fechaEmision)) {
	                    throw new AppException("No tiene permiso para modificar vale de entrada de fecha no actual.");
	                }
	            }
            }
            /* Register the new revision */
            deleteVoucherItems(session, numero);
            /* save */
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

    /**
     * Applies a RevisionRecord dated today to the voucher; ValeEntradaRevisions.applyRevision does
     * the work.
     */
    static void deleteVoucherItems(DbSession session, long idVale) throws AppException, SQLException {
        // The revision is dated with the current date. Its docNumber receives the value passed in,
        // which the callers here supply as the voucher number, and prepare runs before the record
        // is applied.
        facturacion.ent.RevisionRecord r = new facturacion.ent.RevisionRecord();
        r.fechaEmision = new DateValue();
        r.docNumber = idVale;
        r.prepare();
        ValeEntradaRevisions.applyRevision(session, r);
    }

    /**
     * Detaches the entry voucher from a deleted purchase document: creates a
     * revision when the voucher has details, then marks it as belonging to a
     * deleted document and clears {@code idDocC}.
     */
    static void detachFromDocC(DbSession session, facturacion.ent.DocumentRef docRef0)
            throws AppException, SQLException {
        // Does nothing when no voucher is linked through idDocC. When one is found, any items are
        // revised away first, then the link is cleared and the title is changed.
        facturacion.ent.EntradaNote e = loadVoucherByDocC(session, docRef0.idDoc);
        if (e == null)
            return;
        /* Create a revision when the voucher has details */
        if (e.detalles.size() != 0) {
            deleteVoucherItems(session, e.numero);
        }
        // The description of the removed document is built before its link is nulled and kept in
        // obsDocRelEliminado, prefixed with "Era por ".
        executeWithText(session,"UPDATE ValeEntrada SET titulo='Documento eliminado', "
                + "obsDocRelEliminado=?, "
                + "idDocC=NULL "
                + "WHERE numero=" + e.numero,
                "Era por " + DteImporter.describeDocument(session, docRef0));
    }

    /**
     * Removes the link to a sales document: detach the entry voucher.
     */
    static void detachFromDocV(DbSession session, facturacion.ent.DocumentRef docRef0)
            throws AppException, SQLException {
        // Sales-side counterpart of detachFromDocC. It finds the voucher through idDocV and sets
        // idDocV to NULL after the optional revision.
        facturacion.ent.EntradaNote e = loadVoucherByDocV(session, docRef0.idDoc);
        if (e == null)
            return;
        /* Create a revision when the voucher has details */
        if (e.detalles.size() != 0) {
            deleteVoucherItems(session, e.numero);
        }
        executeWithText(session,"UPDATE ValeEntrada SET titulo='Documento eliminado', "
                + "obsDocRelEliminado=?, "
                + "idDocV=NULL "
                + "WHERE numero=" + e.numero,
                "Era por " + DteImporter.describeDocument(session, docRef0));
    }

    /** Renames an entry voucher number when the new number is free. */
    public void renameVoucher(DbSession session, long numero, long newId) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.setModule(session, 0);
            // The new number must be free. A source number that does not exist updates no rows and
            // still commits without an error.
            if (voucherExists(session, newId)) {
                throw new AppException("YA EXISTE un Vale de Entrada registrado con el NÚMERO " + newId);
            }
            // Only the Numero column of the ValeEntrada header row is changed by this statement.
            DbHelper.execute(session,"UPDATE ValeEntrada SET Numero=" + newId + " WHERE Numero=" + numero);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.toAppException(session, e);
        }
    }

}
