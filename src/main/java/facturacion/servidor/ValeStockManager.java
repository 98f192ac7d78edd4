/*
 * Keeps stock vouchers (entrada, salida, ajuste, traspaso, stock-take adjustments and cost
 * corrections) consistent with the running stock, cost and sales-document figures derived from
 * them. Each public method opens a transaction or read, checks permissions, calls static helpers,
 * then commits or passes any exception to DbHelper.rollbackAndWrap. The ValeStock Id of a voucher
 * is its chronological position. Moving a voucher renumbers those Ids and then runs
 * recalcProductStock, which rewrites per-line running stocks and then calls recalcProductCosts.
 * That cost pass rewrites average costs, pushes them into invoices, boletas and guías, and
 * rebuilds the StockPrecio layers. Other helpers link or unlink vouchers from commercial
 * documents, set manual costs and replace kit products by their components.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.ActualizacionPrecio;
import facturacion.ent.AdjustmentNote;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleVD;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EntradaNote;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.InventoryCount;
import facturacion.ent.LotStockDocument;
import facturacion.ent.LoteMovimiento;
import facturacion.ent.PdtDBRecord;
import facturacion.ent.Product;
import facturacion.ent.ProductCostEntry;
import facturacion.ent.ProductCostGroup;
import facturacion.ent.ProductRef;
import facturacion.ent.ProductoBodega;
import facturacion.ent.RevisionRecord;
import facturacion.ent.TaxDocument;
import facturacion.ent.ValeTraspaso;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

/** Subsistema Vales de Stock: gestión de documentos de movimiento de
 *  existencias (vales de entrada/salida/ajuste/traspaso, correcciones de
 *  costo, conteos), sus enlaces con documentos comerciales, reverso y
 *  recálculo de stock/costo, y expansión de componentes. */
public class ValeStockManager
{
/**
 * Replaces the lot assignment of one voucher line and recomputes the stock of every lot whose rows
 * changed. newDet identifies the line by nDoc and 1-based nItem. newLotRows holds LoteMovimiento
 * rows and is modified in place: exit quantities are negated. The stored line must still have the
 * same product and quantity, otherwise AppException.staleData is thrown. The whole operation
 * commits or rolls back as one transaction.
 */
public void updateLotAssignments(DbSession session, long docNumber, int docType, DetalleVD newDet, Vector newLotRows)
        throws AppException
{
try {
    // The transaction is opened before the permission check, so a failed check also ends in the
    // catch below.
    DbHelper.beginTransaction(session);
    reutil.Permisos.check(session, 0);

    DteImporter.getDetailTable(docType);
    String loteTable= DteImporter.getLotDetailTable(docType);

    // Only ENTRADA, SALIDA, AJUSTE and CONTEO are loaded; with any other docType, det stays null
    // and the comparison after the chain fails inside the try.
    int idDoc= -1;
    DetalleVD det= null;
    if (docType == DocumentType.ENTRADA) {
        EntradaNote nv= EntryVoucherService.loadVoucherRecord(session, newDet.nDoc);
        // nItem is 1-based, so a voucher with fewer lines than nItem means the line was removed
        // after the client read it; this is reported as stale data, not as a bad index.
        if (nv == null || nv.detalles.size() < newDet.nItem)
            throw AppException.staleData();
        idDoc= nv.idDoc;
        det= nv.detalles.get(newDet.nItem-1);
    }
    else if (docType == DocumentType.SALIDA) {
        LotStockDocument ns= ValeSalidaDao.loadByNumero(session,
                                              newDet.nDoc);
        if (ns == null || ns.detalles.size() < newDet.nItem)
            throw AppException.staleData();
        idDoc= ns.idDoc;
        det= ns.detalles.get(newDet.nItem-1);
    }
    else if (docType == DocumentType.AJUSTE) {
        AdjustmentNote na= AdjustmentVoucherDb.readVoucher(session, newDet.nDoc);
        if (na == null || na.items.size() < newDet.nItem)
            throw AppException.staleData();
        idDoc= na.idDoc;
        det= na.items.get(newDet.nItem-1);
    }
    else if (docType == DocumentType.CONTEO) {
        InventoryCount nc= InventoryCountService.readCount(session,
                                     newDet.nDoc);
        if (nc == null || nc.lineas.size() < newDet.nItem)
            throw AppException.staleData();
        // For a stock take the lot rows belong to the adjustment voucher created from it, so idDoc
        // is looked up through the count number instead of being read from the count itself.
        idDoc= AdjustmentVoucherDb.findDocIdByStockTake(session, nc.numero);
        det= (DetalleVD)nc.details().get(newDet.nItem-1);
    }
    // Optimistic check: the client's copy of the line must still match the stored product and
    // quantity. compareTo ignores scale, so 5 and 5.00 are treated as equal.
    if (newDet.idProducto != det.idProducto || newDet.cantidad.compareTo(det.cantidad) != 0)
        throw AppException.staleData();

    // Current rows come back ordered by idLoteV, so two identical assignments compare in the same
    // order.
    Vector oldLotRows= loadLotRows(session, newDet.nDoc, docType, newDet.nItem);
    // el rebajo/salida siempre existe en negativo
    if (docType == DocumentType.SALIDA || (docType == DocumentType.AJUSTE && newDet.cantidad.compareTo(BigDecimal.ZERO) < 0)) {
        // Exit quantities are stored negative whatever sign the client sent: abs().negate() turns
        // both 3 and -3 into -3. Without this, the sum check below would compare +10 against a
        // detail quantity of -10 and always fail for exits.
        for (int i= 0; i < newLotRows.size(); i++) {
            LoteMovimiento l= (LoteMovimiento)newLotRows.get(i);
            l.quantity= l.quantity.abs().negate();
        }
    }
    // When the new rows equal the stored ones nothing is deleted, inserted or recalculated, and
    // the transaction just commits.
    if (!LoteMovimiento.sameLots(newLotRows, oldLotRows)) {
        // Hay cambios: verificar y actualizar
        BigDecimal total= BigDecimal.ZERO;
        for (int i= 0; i < newLotRows.size(); i++) {
            LoteMovimiento l= (LoteMovimiento)newLotRows.get(i);
            total= total.add(l.quantity);
        }
        // The lot quantities must add up exactly to the line quantity. Example: line -10 with lots
        // -4 and -6 sums to -10 and passes; lots -4 and -5 give -9 and fail, and the message shows
        // 9 using abs().
        if (total.compareTo(newDet.cantidad) != 0)
            throw new AppException("Cantidad total reportada en lotes no coincide con total del detalle.\n"
                                   +"Cantidad con lote asignado es "
                                   +total.abs());
        // 1. borrar ids actuales en vale
        DbHelper.execute(session, "DELETE FROM "+loteTable+" WHERE nDoc="+docNumber+" AND nItem="+newDet.nItem);
        // 2. Actualizar Vale i/s/a/c
        for (int i= 0; i < newLotRows.size(); i++) {
            LoteMovimiento l= (LoteMovimiento)newLotRows.get(i);
            // Rows are rewritten from scratch after the DELETE above, so the table ends with
            // exactly the new assignment, including the negated exit quantities.
            DbHelper.execute(session, "INSERT INTO "+loteTable+" (nDoc, nItem, idLoteV, cantidad) VALUES (" +
              docNumber+", "+newDet.nItem+", "+l.loteId+", "+l.quantity+")");
        }
        // 3. actualizar stock de los lotes cambiados
        Vector indexes= LoteMovimiento.unmatchedIndexes(newLotRows, oldLotRows);
        // Only the lots that differ between the old and new assignment are recomputed; lots
        // present with the same quantity keep their stock untouched.
        for (int i= 0; i < indexes.size(); i++) {
            int loteId= ((Integer)indexes.get(i)).intValue();
            // updateLotStock recomputes the lot from every voucher row that references it, so the
            // newly inserted rows are already included because they were written in this same
            // transaction.
            updateLotStock(session, newDet.idProducto, loteId,
                           idDoc);
        }
    }

    DbHelper.commit(session);
} catch (Exception ex) {
    // Any failure after beginTransaction, including staleData and the quantity mismatch, leaves
    // through here, so none of the DELETE or INSERT statements above survive on error.
    throw DbHelper.rollbackAndWrap(session, ex);
}
}

/** Lee los lotes asignados a un detalle de vale, ordenados por lote. */
static Vector loadLotRows(DbSession session, long docNumber, int docType, int itemNumber)
  throws SQLException
{
// Read helper with no transaction handling; it runs inside the caller's session, so it sees rows
// the caller has written but not committed.
String loteTable;
Statement st;
ResultSet rs;
Vector rows;

    loteTable= DteImporter.getLotDetailTable(docType);
    st= DbHelper.createStatement(session);
    // Rows are ordered by idLoteV so that two reads of the same assignment produce the same
    // sequence for positional comparison.
    rs= st.executeQuery("SELECT cantidad, idLoteV FROM "+loteTable+" WHERE nDoc="+docNumber+" AND nItem="
                        +itemNumber+" ORDER BY idLoteV");
    rows= new Vector();
    while (rs.next()) {
        LoteMovimiento l= new LoteMovimiento();
        l.loteId= rs.getInt("idLoteV");
        l.quantity= rs.getBigDecimal("cantidad");
        // docNumber and itemNumber are copied from the arguments rather than read from the row, so
        // every returned row carries the requested voucher and line.
        l.docNumber= docNumber;
        l.itemNumber= itemNumber;
        rows.add(l);
    }
    st.close();
    return rows;
}

/** Recalcula el stock de un lote sumando las cantidades de sus movimientos
 *  en vales de entrada, salida y ajuste (productId e idHasta no se usan). */
static void updateLotStock(DbSession session, int productId,
                                   int loteId, int idHasta)
    throws SQLException
{
String sql;
BigDecimal stock;

    // Gathers every lot row for this lot from the three voucher kinds. The literal type in the
    // second column only labels the origin; the sum uses the quantity column. Exit rows already
    // hold negative quantities, so the sum is the net stock, e.g. entries 10 and 5 with an exit of
    // -3 give 12.
    sql= "SELECT a.idDoc, "+DocumentType.ENTRADA+", c.cantidad FROM ValeEntrada a, DetalleVE b, DetalleLoteVVE c "
        +"WHERE a.numero=b.nDoc AND b.nDoc=c.nDoc AND b.nItem=c.nItem "
        +"AND c.idLoteV="+loteId+" "
        +"UNION ALL "
        +"SELECT a.idDoc, "+DocumentType.SALIDA+", c.cantidad FROM ValeSalida a, DetalleVS b, DetalleLoteVVS c "
        +"WHERE a.numero=b.nDoc AND b.nDoc=c.nDoc AND b.nItem=c.nItem "
        +"AND c.idLoteV="+loteId+" "
        +"UNION ALL "
        +"SELECT a.idDoc, "+DocumentType.AJUSTE+", c.cantidad FROM ValeAjuste a, DetalleVA b, DetalleLoteVVA c "
        +"WHERE a.numero=b.nDoc AND b.nDoc=c.nDoc AND b.nItem=c.nItem "
        +"AND c.idLoteV="+loteId;

    // Column 2 is the quantity; an empty result gives a stock of zero only if sumDecimal treats it
    // that way.
    stock= DbHelper.query(session, sql).sumDecimal(2);
    // The stock is overwritten with the recomputed total rather than adjusted by a delta, so
    // calling this twice for the same lot gives the same result.
    sql= "UPDATE LoteV SET stock="+stock
        +" WHERE id="+loteId;
    DbHelper.execute(session, sql);
}

/** Regenera los detalles de los vales <code>vales</code> a partir del documento
 *  de compra (idDocC) o de venta (idDocV) al que están enlazados. */
public void refreshLinkedDocuments(DbSession session, Vector vales, int idBodega)
  throws AppException
{
// Rebuilds the lines of each voucher from the commercial document it is linked to, in one
// transaction. Vouchers linked to a purchase document (idDocC) take precedence over a sales link
// (idDocV). Every rebuilt line is placed in idBodega. Vouchers with neither link, and AJUSTE
// vouchers, which are never loaded here, are left untouched.
ProductRef det;
RevisionRecord rz;
DocumentRef v;
TaxDocument fc;

    try {
    DbHelper.beginTransaction(session);
    reutil.Permisos.check(session, 0);

    int idDocC, idDocV;
    // Vouchers are processed in the order DocumentRef.sort gives, and each revision is applied
    // before the next voucher is read.
    DocumentRef.sort(vales);
    for (int i= 0; i < vales.size(); i++) {
        // Both links are reset for every voucher so a value from the previous iteration can never
        // leak into a voucher whose type has no link loaded.
        idDocC= idDocV= -1;
        v= (DocumentRef)vales.get(i);
        if (v.tipo == DocumentType.ENTRADA) {
            EntradaNote nv= EntryVoucherService.loadVoucherRecord(session, v.numero);
            idDocC= nv.idDocC;
            idDocV= nv.idDocV;
        }
        else if (v.tipo == DocumentType.SALIDA) {
            LotStockDocument ns= ValeSalidaDao.loadByNumero(session, v.numero);
            idDocC= ns.idDocC;
            idDocV= ns.idDocV;
        }
        else if (v.tipo == DocumentType.TRASPASO) {
            ValeTraspaso nt= TransferVoucherDao.loadComplete(session, v.numero);
            // A traspaso only has a sales-side link, so its idDocC stays -1 and it can only be
            // refreshed through the idDocV branch.
            idDocV= nt.idDocV;
        }

        // Details of each vale are rebuilt from its linked document. With idBodega as their bodega, the items become a
        // RevisionRecord that is applied as a new revision.
        if (idDocC > 0) {
            // refrescar detalles
            DocumentRef doc= DteImporter.findPurchaseDoc(session, idDocC);
            // The revision record carries the current session user and the voucher number; its
            // lines are added after the source document's products are collected.
            rz= new RevisionRecord();
            rz.fecha= new reutil.DateValue();
            rz.usuario= session.user;
            rz.docNumber= v.numero;

            Vector productos;
            // The loader depends on the kind of linked document; every result goes through
            // expandWithComponents so kit products become their stock-carrying components before
            // they turn into voucher lines. Any unlisted document kind skips the voucher through
            // the final else.
            if (DocumentType.isFacturaVenta(doc.tipo)) {
                productos= expandWithComponents(session,
                        PurchaseInvoiceService.loadInvoiceWithDetails(session, doc.numero, doc.tipo, doc.idProveedor).productRefs());
            }
            else if (DocumentType.isFacturaCompra(doc.tipo)) {
                productos= expandWithComponents(session,
                        FacturaCompraService.cargarFacturaConDetalle(session, doc.numero, doc.tipo).productRefs());
            }
            else if (DocumentType.isGuiaDespacho(doc.tipo)) {
                productos= expandWithComponents(session,
                        GuiaDespachoDao.loadGuia(session, doc.numero, doc.tipo, doc.idProveedor).productRefs());
            }
            else if (DocumentType.isNotaDebito(doc.tipo)) {
                fc= DebitNoteDao.loadWithDetails(session, doc.numero, doc.tipo, doc.idProveedor);
                // A debit note that is neither VIGENTE nor EMITIDO does not refresh the voucher at
                // all; continue moves straight to the next voucher with no revision applied.
                if (fc.estado != TaxDocument.ESTADO_VIGENTE && fc.estado != TaxDocument.ESTADO_EMITIDO)
                    continue;
                productos= expandWithComponents(session, fc.productRefs());
            }
            else if (DocumentType.isNotaCredito(doc.tipo)) {
                fc= CreditNoteService.loadCreditNoteWithDetails(session, doc.numero, doc.tipo, doc.idProveedor);
                if (fc.estado != TaxDocument.ESTADO_VIGENTE && fc.estado != TaxDocument.ESTADO_EMITIDO)
                    continue;
                productos= expandWithComponents(session, fc.productRefs());
            }
            else
                continue;

            // For invoices, the products of the related guías are merged into the invoice
            // products, so goods shipped on a guía before invoicing also appear in the voucher.
            if (DocumentType.isFacturaVenta(doc.tipo) || DocumentType.isFacturaCompra(doc.tipo)) {
                Vector guias= GuiaDespachoDao.queryGuiasRelacionadas(session, doc);
                if (guias.size() > 0) {
                    ProductRef.mergeInto(productos, loadPurchaseGuideProducts(session, guias), true);
                }
            }
            // Every collected product becomes a DetalleVD assigned to idBodega, whatever bodega
            // the source document used.
            for (int n= 0; n < productos.size(); n++) {
                det= (ProductRef)productos.get(n);
                rz.add(new DetalleVD(det, idBodega));
            }
            // Only entrada and salida vouchers get a purchase-side revision; a traspaso never
            // reaches this branch because its idDocC is -1.
            try {
                if (v.tipo == DocumentType.ENTRADA)
                    ValeEntradaRevisions.applyRevision(session, rz);
                else if (v.tipo == DocumentType.SALIDA)
                    ValeSalidaRevisions.applyRevision(session, rz);
            } catch (Exception ex) {
                // An error whose message starts with "NO hizo" is swallowed and the loop goes on
                // to the next voucher; any other exception is rethrown and the whole batch rolls
                // back.
                if (!ex.getMessage().startsWith("NO hizo"))
                    throw ex;
            }
        }
        else if (idDocV > 0) {
            // refrescar detalles
            DocumentRef doc= DteImporter.findSalesDoc(session, idDocV);
            // Sales-side counterpart of the purchase branch above: the same revision record is
            // built from the sales document found by idDocV.
            rz= new RevisionRecord();
            rz.fecha= new reutil.DateValue();
            rz.usuario= session.user;
            rz.docNumber= v.numero;

            Vector productos;
            if (DocumentType.isFacturaVenta(doc.tipo)) {
                TaxDocument fv= InvoiceService.find(session, doc.numero, doc.tipo);
                productos= expandWithComponents(session, fv.productRefs());
            }
            else if (DocumentType.isBoletaVenta(doc.tipo)) {
                TaxDocument fv= BoletaService.loadBoletaDetail(session, doc.numero, doc.tipo);
                productos= expandWithComponents(session, fv.productRefs());
            }
            else if (DocumentType.isFacturaCompra(doc.tipo)) {
                TaxDocument fv= PurchaseInvoiceDao.loadWithDetails(session, doc.numero, doc.tipo, doc.idCliente);
                productos= expandWithComponents(session, fv.productRefs());
            }
            else if (DocumentType.isGuiaDespacho(doc.tipo)) {
                GuiaDespacho dv= GuiaDespachoDao2.cargarGuia(session, doc.numero, doc.tipo);
                productos= expandWithComponents(session, dv.productRefs());
                // Only a guía supplies origin and destination bodegas, which the revision needs
                // when the voucher is a traspaso.
                rz.bodegaOrigen= dv.idBodegaOrigen;
                rz.bodegaDestino= dv.idBodegaDestino;
            }
            else if (DocumentType.isNotaDebito(doc.tipo)) {
                TaxDocument frd= DebitNoteService.loadNote(session, doc.numero, doc.tipo);
                if (frd.estado != TaxDocument.ESTADO_VIGENTE && frd.estado != TaxDocument.ESTADO_EMITIDO)
                    continue;
                productos= expandWithComponents(session, frd.productRefs());
            }
            else if (DocumentType.isNotaCredito(doc.tipo)) {
                TaxDocument frx= CreditNoteManager.loadNote(session, doc.numero, doc.tipo);
                if (frx.estado != TaxDocument.ESTADO_VIGENTE && frx.estado != TaxDocument.ESTADO_EMITIDO)
                    continue;
                productos= expandWithComponents(session, frx.productRefs());
            }
            else
                continue;

            // Sales invoices merge products from sales guías (loadGuideProducts), while the
            // purchase branch above uses purchase guías (loadPurchaseGuideProducts).
            if (DocumentType.isFacturaVenta(doc.tipo) || DocumentType.isFacturaCompra(doc.tipo)) {
                Vector guias= GuiaDespachoDao2.leerRefsGuias(session, doc);
                if (guias.size() > 0) {
                    ProductRef.mergeInto(productos, loadGuideProducts(session, guias), true);
                }
            }
            for (int n= 0; n < productos.size(); n++) {
                det= (ProductRef)productos.get(n);
                rz.add(new DetalleVD(det, idBodega));
            }

            // Unlike the purchase branch, a traspaso linked to a sales document is saved through
            // ValeRevisionService.
            try {
                if (v.tipo == DocumentType.SALIDA)
                    ValeSalidaRevisions.applyRevision(session, rz);
                else if (v.tipo == DocumentType.ENTRADA)
                    ValeEntradaRevisions.applyRevision(session, rz);
                else if (v.tipo == DocumentType.TRASPASO)
                    ValeRevisionService.saveRevision(session, rz);
            } catch (Exception ex) {
                if (!ex.getMessage().startsWith("NO hizo"))
                    throw ex;
            }
        }
    }

    DbHelper.commit(session);
} catch (Exception ex) {
    throw DbHelper.rollbackAndWrap(session, ex);
}
}

/** Desvincula (idDocV=NULL) los vales enlazados al documento
 *  <code>docId</code>; devuelve las referencias de esos vales. */
static Vector unlinkSalesVouchers(DbSession session, int docId)
  throws SQLException
{
String sql;
DataTable dt;
Vector notas;

    // Returns at most three refs, in the order SALIDA, ENTRADA, TRASPASO, one per voucher table
    // that had a link.
    notas= new Vector();

    // Only the first matching row of each table is read with getLong(0, 0) and unlinked; any
    // further voucher pointing to the same document keeps its idDocV.
    sql="SELECT numero FROM ValeSalida WHERE idDocV="+docId;
    dt= DbHelper.query(session, sql);
    if (dt.rowCount() > 0) {
        // The voucher number is recorded before its link is cleared, so the caller can re-attach
        // the same vouchers later with annulVouchersForSale.
        long nDoc= dt.getLong(0, 0);
        notas.add(new DocumentRef(nDoc, DocumentType.SALIDA));
        sql="UPDATE ValeSalida SET idDocV=NULL WHERE numero="+nDoc;
        DbHelper.execute(session, sql);
    }

    sql="SELECT numero FROM ValeEntrada WHERE idDocV="+docId;
    dt= DbHelper.query(session, sql);
    if (dt.rowCount() > 0) {
        long nDoc= dt.getLong(0, 0);
        notas.add(new DocumentRef(nDoc, DocumentType.ENTRADA));
        sql="UPDATE ValeEntrada SET idDocV=NULL WHERE numero="+nDoc;
        DbHelper.execute(session, sql);
    }

    sql="SELECT numero FROM ValeTraspaso WHERE idDocV="+docId;
    dt= DbHelper.query(session, sql);
    if (dt.rowCount() > 0) {
        long nDoc= dt.getLong(0, 0);
        notas.add(new DocumentRef(nDoc, DocumentType.TRASPASO));
        sql="UPDATE ValeTraspaso SET idDocV=NULL WHERE numero="+nDoc;
        DbHelper.execute(session, sql);
    }

    return notas;
}

/** Vincula los vales <code>r</code> al documento <code>docId</code>
 *  (idDocV), los titula 'Documento anulado' y limpia sus detalles. */
static void annulVouchersForSale(DbSession session, Vector r, int docId, long docNumber, int idCliente)
  throws AppException, SQLException
{
DocumentRef v;
String sql;

    // r holds DocumentRefs of the shape unlinkSalesVouchers returns. Each voucher is linked to
    // docId, retitled 'Documento anulado' and emptied of its lines, so it stays attached to the
    // annulled document without moving stock.
    for (int i= 0; i < r.size(); i++) {
        v= (DocumentRef)r.get(i);
        if (v.tipo == DocumentType.ENTRADA) {
            sql="UPDATE ValeEntrada SET idDocV="+docId
              +", titulo='Documento anulado'"
              +" WHERE numero="+v.numero;
            DbHelper.execute(session, sql);
            // The voucher is reloaded after the UPDATE, and its lines are removed only when it
            // still has any, so an already empty voucher is not processed again.
            if (EntryVoucherService.loadVoucherRecord(session, v.numero).detalles.size() != 0)
                EntryVoucherService.deleteVoucherItems(session, v.numero);
        }
        else if (v.tipo == DocumentType.SALIDA) {
            sql="UPDATE ValeSalida SET idDocV="+docId
              +", titulo='Documento anulado'"
              +" WHERE numero="+v.numero;
            DbHelper.execute(session, sql);
            // Salida and traspaso vouchers are emptied through saveRevision(session, numero)
            // rather than through a delete call as entrada vouchers are.
            if (ValeSalidaDao.loadByNumero(session, v.numero).detalles.size() != 0)
                ValeSalidaDao.saveRevision(session, v.numero);
        }
        else { // TRASPASO
            sql="UPDATE ValeTraspaso SET idDocV="+docId
              +", titulo='Documento anulado'"
              +" WHERE numero="+v.numero;
            DbHelper.execute(session, sql);
            if (TransferVoucherDao.loadComplete(session, v.numero).detalles.size() != 0)
                TransferVoucherDao.saveRevision(session, v.numero);
        }
    } // for each vale
}

// Desenlaza los vales de compra relacionados
static Vector unlinkPurchaseVouchers(DbSession session, int docId)
  throws SQLException
{
String sql;
DataTable dt;
Vector notas;

    notas= new Vector();

    // Purchase-side counterpart of unlinkSalesVouchers: it clears idDocC and only looks at salida
    // and entrada vouchers, so it returns at most two refs, SALIDA first.
    sql="SELECT numero FROM ValeSalida WHERE idDocC="+docId;
    dt= DbHelper.query(session, sql);
    if (dt.rowCount() > 0) {
        long nDoc= dt.getLong(0, 0);
        notas.add(new DocumentRef(nDoc, DocumentType.SALIDA));
        sql="UPDATE ValeSalida SET idDocC=NULL WHERE numero="+nDoc;
        DbHelper.execute(session, sql);
    }

    sql="SELECT numero FROM ValeEntrada WHERE idDocC="+docId;
    dt= DbHelper.query(session, sql);
    if (dt.rowCount() > 0) {
        long nDoc= dt.getLong(0, 0);
        notas.add(new DocumentRef(nDoc, DocumentType.ENTRADA));
        sql="UPDATE ValeEntrada SET idDocC=NULL WHERE numero="+nDoc;
        DbHelper.execute(session, sql);
    }

    return notas;
}

/**
 * Purchase-side counterpart of annulVouchersForSale: each voucher gets idDocC set to docId and the
 * 'Documento anulado' title, and its lines are removed when it still has any. Any ref that is
 * neither ENTRADA nor SALIDA is treated as a traspaso and updated in ValeTraspaso.
 */
static void annulVouchersForPurchase(DbSession session, Vector r, int docId, long docNumber, int idCliente)
  throws AppException, SQLException
{
DocumentRef v;
String sql;

    for (int i= 0; i < r.size(); i++) {
        v= (DocumentRef)r.get(i);
        if (v.tipo == DocumentType.ENTRADA) {
            sql="UPDATE ValeEntrada SET idDocC="+docId
              +", titulo='Documento anulado'"
              +" WHERE numero="+v.numero;
            DbHelper.execute(session, sql);
            if (EntryVoucherService.loadVoucherRecord(session, v.numero).detalles.size() != 0)
                EntryVoucherService.deleteVoucherItems(session, v.numero);
        }
        else if (v.tipo == DocumentType.SALIDA) {
            sql="UPDATE ValeSalida SET idDocC="+docId
              +", titulo='Documento anulado'"
              +" WHERE numero="+v.numero;
            DbHelper.execute(session, sql);
            if (ValeSalidaDao.loadByNumero(session, v.numero).detalles.size() != 0)
                ValeSalidaDao.saveRevision(session, v.numero);
        }
        else { // TRASPASO
            sql="UPDATE ValeTraspaso SET idDocC="+docId
              +", titulo='Documento anulado'"
              +" WHERE numero="+v.numero;
            DbHelper.execute(session, sql);
            if (TransferVoucherDao.loadComplete(session, v.numero).detalles.size() != 0)
                TransferVoucherDao.saveRevision(session, v.numero);
        }
    } // for each vale
}

/** Busca el vale (salida, traspaso o entrada) correspondiente al
 *  documento indicado.
 *  @return el vale encontrado o null. */
public Object findVoucherByNumber(DbSession session, long docNumber, int docType)
  throws AppException
{
try {
    DbHelper.beginTransaction(session);
    reutil.Permisos.check(session, 0);

    // The document number and type are resolved to the internal id that vouchers store in idDocV.
    int idDoc= DteImporter.queryDocumentId(session, docNumber, docType);

    // Voucher kinds are searched in a fixed order (salida, traspaso, entrada) and the first hit is
    // returned, so if several kinds point to one document only the salida is seen.
    LotStockDocument ns= ValeSalidaDao.loadByDocV(session, idDoc);
    if (ns != null) {
        DbHelper.commit(session);
        return ns;
    }
    ValeTraspaso nt;
    nt= TransferVoucherDao.findByDocumentId(session, idDoc);
    if (nt != null) {
        DbHelper.commit(session);
        return nt;
    }
    EntradaNote nv= EntryVoucherService.loadVoucherByDoc(session, idDoc);
    if (nv != null) {
        DbHelper.commit(session);
        return nv;
    }

    // No linked voucher is not an error: the read transaction is committed and null is returned.
    DbHelper.commit(session);
    return null;
} catch (Exception ex) {
    throw DbHelper.rollbackAndWrap(session, ex);
}
}

static void shiftStockIdsForVale(DbSession session, int oldDocId,
                                     AdjustmentNote orig)
  throws SQLException, AppException
{
int maxId, i, idProd;
Vector v, bodegas;

        // The highest Id in use is taken as one below the next free Id that DbHelper.nextId
        // reports.
        maxId= DbHelper.nextId(session, "ValeStock", "id")-1;
        // Closes the gap left at oldDocId by moving every later Id down one. Example: oldDocId 5
        // and maxId 8 gives 6→5, 7→6, 8→7. Ascending order works because each target Id has just
        // been freed, so the row at oldDocId must already be gone.
        for (i= oldDocId+1; i <= maxId; i++)
            DbHelper.execute(session, "UPDATE ValeStock SET Id="+(i-1)
                                +" WHERE Id="+i);

        // recalcular stocks de los productos del vale
        bodegas= BodegaService.cargarIdsBodegas(session, DocumentType.TODAS_BODEGAS);
        // Each product of the removed voucher is recomputed from oldDocId, the first position
        // whose predecessors changed; orig supplies the product ids and, per product, the bodega
        // list passed to recomputeProductStock.
        v= orig.productIds();
        for (i= 0; i < v.size(); i++) {
            idProd= ((Integer)v.get(i)).intValue();
            recomputeProductStock(session, idProd, orig.entriesFor(idProd),
                                              bodegas, oldDocId);
        }
}

static void shiftStockIdsForAdjustment(DbSession session, int oldDocId,
                                           ValeTraspaso orig)
  throws SQLException, AppException
{
int maxId, i;
Vector v, bodegas;

        // Same Id compaction as shiftStockIdsForVale, used when the removed voucher was a
        // traspaso.
        maxId= DbHelper.nextId(session, "ValeStock", "id")-1;
        for (i= oldDocId+1; i <= maxId; i++)
            DbHelper.execute(session, "UPDATE ValeStock SET Id="+(i-1)
                                +" WHERE Id="+i);

        // recalcular stocks de los productos del vale
        bodegas= BodegaService.cargarIdsBodegas(session, DocumentType.TODAS_BODEGAS);
        // For a traspaso, orig.entries() is passed as the bodega list for every product instead of
        // a per-product list.
        v= orig.productIds();
        for (i= 0; i < v.size(); i++) {
            recomputeProductStock(session, ((Integer)v.get(i)).intValue(), orig.entries(),
                                              bodegas, oldDocId);
        }
}

public void applyVoucherMoves(DbSession session, Vector vales, int movements)
  throws AppException
{
try {
    DbHelper.beginTransaction(session);
    reutil.Permisos.check(session, 0);

    // Vouchers are moved one at a time in sorted order, and each move renumbers neighbouring Ids,
    // so the order and the stored idDoc of later vouchers matter: moveStockPosition rejects a
    // voucher whose Id no longer matches.
    DocumentRef.sort(vales);
    for (int i= 0; i < vales.size(); i++) {
        DocumentRef v= (DocumentRef)vales.get(i);
        moveStockPosition(session, v.idDoc, v.numero, v.tipo, movements);
    }

    DbHelper.commit(session);
} catch (Exception ex) {
    throw DbHelper.rollbackAndWrap(session, ex);
}
}

/** Mueve un vale <code>movements</code> posiciones hacia atrás en
 *  ValeStock, recalculando stocks y costos de sus productos. */
static void moveStockPosition(DbSession session, int docId, long docNumber,
                                     int docType, int movements)
  throws AppException, SQLException
{
String sql;
int i, idProd;
Vector idsProd, bodegas;
EntradaNote nv;
LotStockDocument ns;
AdjustmentNote na;
ValeTraspaso nt;

    // The target position docId-movements must be an existing ValeStock row, otherwise the move is
    // refused with "FUERA DEL RANGO" before anything is changed.
    sql="SELECT Id FROM ValeStock WHERE Id="+(docId-movements);
    if (!DbHelper.exists(session, sql))
        throw new AppException("Quedaría FUERA DEL RANGO");

    // All bodegas are loaded once and passed as the full list to every stock recalculation below.
    bodegas= BodegaService.cargarIdsBodegas(session, DocumentType.TODAS_BODEGAS);
    if (docType == DocumentType.ENTRADA) {
        nv= EntryVoucherService.loadVoucherRecord(session, docNumber);
        if (nv == null)
            throw new AppException("YA NO EXISTE el vale referenciado.");
        // The voucher must still sit at the Id the client saw; if an earlier move shifted it, the
        // client is told its view is out of date.
        if (nv.idDoc != docId)
            throw new AppException("El Vale referenciado ya no está "
                                   +"en el orden en que usted lo ve.\n"
                                   +"Está trabajando con información "
                                   +"NO ACTUALIZADA.");
        idsProd= nv.productIds();
        // Products with no movement between the target and the old position are dropped from the
        // list, since jumping over none of their movements does not change their running stock.
        removeProductsWithoutMovements(session, idsProd,
                                               docId-movements, docId-1);
        // desplazar rangos
        DbHelper.execute(session, "UPDATE ValeStock SET Id=0 WHERE Id="+docId);
        // Rotates the block: the voucher is parked at Id 0, every Id from docId-1 down to the
        // target moves up one, and the parked row takes the target. Example: docId 10, movements 3
        // gives 10→0, 9→10, 8→9, 7→8, 0→7. No real voucher may hold Id 0.
        for (i= docId-1; i >= docId-movements; i--)
            DbHelper.execute(session, "UPDATE ValeStock SET Id="+(i+1)+" WHERE Id="+i);
        // The loop runs downward so each UPDATE writes into the Id that was freed just before;
        // running it upward would collide with rows not yet moved.
        DbHelper.execute(session, "UPDATE ValeStock SET Id="+(docId-movements)
                                      +" WHERE Id=0");
        // recalcular costos
        for (i= 0; i < idsProd.size(); i++) {
            // Stock and cost are recomputed from the new, earlier position, the first point whose
            // history changed; passing the old docId would leave the lines between the two
            // positions stale.
            idProd= ((Integer)idsProd.get(i)).intValue();
            recomputeProductStock(session, idProd, nv.entriesFor(idProd),
                                              bodegas, docId-movements);
        }
    }
    else if (docType == DocumentType.SALIDA) {
        ns= ValeSalidaDao.loadByNumero(session, docNumber);
        if (ns == null)
            throw new AppException("YA NO EXISTE el vale referenciado.");
        if (ns.idDoc != docId)
            throw new AppException("El Vale referenciado ya no está "
                                   +"en el orden en que usted lo ve.\n"
                                   +"Está trabajando con información "
                                   +"NO ACTUALIZADA.");
        idsProd= ns.productIds();
        removeProductsWithoutMovements(session, idsProd,
                                               docId-movements, docId-1);
        // desplazar rangos
        DbHelper.execute(session, "UPDATE ValeStock SET Id=0 WHERE Id="+docId);
        for (i= docId-1; i >= docId-movements; i--)
            DbHelper.execute(session, "UPDATE ValeStock SET Id="+(i+1)+" WHERE Id="+i);
        DbHelper.execute(session, "UPDATE ValeStock SET Id="+(docId-movements)
                                      +" WHERE Id=0");
        // recalcular costos
        for (i= 0; i < idsProd.size(); i++) {
            idProd= ((Integer)idsProd.get(i)).intValue();
            recomputeProductStock(session, idProd, ns.entriesFor(idProd),
                                              bodegas, docId-movements);
        }
    }
    else if (docType == DocumentType.AJUSTE) {
        na= AdjustmentVoucherDb.readVoucher(session, docNumber);
        if (na == null)
            throw new AppException("YA NO EXISTE el vale referenciado.");
        if (na.idDoc != docId)
            throw new AppException("El Vale referenciado ya no está "
                                   +"en el orden en que usted lo ve.\n"
                                   +"Está trabajando con información "
                                   +"NO ACTUALIZADA.");
        idsProd= na.productIds();
        removeProductsWithoutMovements(session, idsProd,
                                               docId-movements, docId-1);
        // desplazar rangos
        DbHelper.execute(session, "UPDATE ValeStock SET Id=0 WHERE Id="+docId);
        for (i= docId-1; i >= docId-movements; i--)
            DbHelper.execute(session, "UPDATE ValeStock SET Id="+(i+1)+" WHERE Id="+i);
        DbHelper.execute(session, "UPDATE ValeStock SET Id="+(docId-movements)
                                      +" WHERE Id=0");
        // recalcular costos
        for (i= 0; i < idsProd.size(); i++) {
            idProd= ((Integer)idsProd.get(i)).intValue();
            recomputeProductStock(session, idProd, na.entriesFor(idProd),
                                              bodegas, docId-movements);
        }
    }
    else if (docType == DocumentType.TRASPASO) {
        nt= TransferVoucherDao.loadComplete(session, docNumber);
        if (nt == null)
            throw new AppException("YA NO EXISTE el vale referenciado.");
        if (nt.idDoc != docId)
            throw new AppException("El Vale referenciado ya no está "
                                   +"en el orden en que usted lo ve.\n"
                                   +"Está trabajando con información "
                                   +"NO ACTUALIZADA.");
        idsProd= nt.productIds();
        removeProductsWithoutMovements(session, idsProd,
                                               docId-movements, docId-1);
        // desplazar rangos
        DbHelper.execute(session, "UPDATE ValeStock SET Id=0 WHERE Id="+docId);
        for (i= docId-1; i >= docId-movements; i--)
            DbHelper.execute(session, "UPDATE ValeStock SET Id="+(i+1)+" WHERE Id="+i);
        DbHelper.execute(session, "UPDATE ValeStock SET Id="+(docId-movements)
                                      +" WHERE Id=0");
        // recalcular costos
        for (i= 0; i < idsProd.size(); i++) {
            idProd= ((Integer)idsProd.get(i)).intValue();
            recomputeProductStock(session, idProd, nt.entries(),
                                              bodegas, docId-movements);
        }
    }
    else if (docType == DocumentType.CORRECCION_COSTO) {
        // A cost correction does not change quantities, so after the same Id rotation only costs
        // are recomputed through recalcCostsFrom, not stock.
        ActualizacionPrecio nc;
        nc= CorreccionCostoDao.loadByNumber(session, docNumber);
        if (nc == null)
            throw new AppException("YA NO EXISTE la corrección de costo referenciada.");
        if (nc.idDoc != docId)
            throw new AppException("La corrección de costo referenciada ya no está "
                                   +"en el orden en que usted lo ve.\n"
                                   +"Está trabajando con información "
                                   +"NO ACTUALIZADA.");
        idsProd= nc.productIds();
        removeProductsWithoutMovements(session, idsProd,
                                               docId-movements, docId-1);
        // desplazar rangos
        DbHelper.execute(session, "UPDATE ValeStock SET Id=0 WHERE Id="+docId);
        for (i= docId-1; i >= docId-movements; i--)
            DbHelper.execute(session, "UPDATE ValeStock SET Id="+(i+1)+" WHERE Id="+i);
        DbHelper.execute(session, "UPDATE ValeStock SET Id="+(docId-movements)
                                      +" WHERE Id=0");
        // recalcular costos
        for (i= 0; i < idsProd.size(); i++) {
            idProd= ((Integer)idsProd.get(i)).intValue();
            recalcCostsFrom(session, idProd, docId-movements);
        }
    }
}

public void reverseStockMoves(DbSession session, Vector vales, int movements)
  throws AppException
{
try {
    DbHelper.beginTransaction(session);
    reutil.Permisos.check(session, 0);

    // The range check and all moves run inside one transaction, so a failure in any voucher rolls
    // back every move of the batch.
    reverseStockMovesChecked(session, vales, movements);

    DbHelper.commit(session);
} catch (Exception ex) {
    throw DbHelper.rollbackAndWrap(session, ex);
}
}

/** Mueve los vales <code>movements</code> posiciones hacia adelante,
 *  empezando por el último. */
static void reverseStockMovesChecked(DbSession session, Vector vales,
                                                     int movements)
  throws AppException, SQLException
{
String sql;
int i;
DocumentRef vz, vale;

    // After sorting, the last element is the one checked against the upper bound; an empty Vector
    // makes lastElement throw and the batch fails.
    DocumentRef.sort(vales);
    vz= (DocumentRef)vales.lastElement();

    // el destino del último vale debe existir en ValeStock
    sql="SELECT Id FROM ValeStock WHERE Id="+(vz.idDoc+movements);
    // Only the last voucher's destination is checked; the other vouchers are assumed to land
    // within range because they sort before it.
    if (!DbHelper.exists(session, sql))
        throw new AppException("Quedaría FUERA DEL RANGO");

    // Vouchers are moved from last to first, so the voucher that moves furthest forward is placed
    // before the ones behind it shift their Ids.
    for (i= vales.size()-1; i >= 0; i--) {
        vale= (DocumentRef)vales.get(i);
        reverseStockPosition(session, vale.idDoc, vale.numero,
                                 vale.tipo, movements);
    }
}

static void reverseStockPosition(DbSession session, int docId, long docNumber,
                                         int docType, int movements)
  throws AppException, SQLException
{
int i, idProd;
Vector idsProd, bodegas;
EntradaNote nv;
LotStockDocument ns;

    // Forward counterpart of moveStockPosition: the voucher at docId moves to docId+movements, and
    // the vouchers it jumps over move back one position. There is no range check here;
    // reverseStockMovesChecked makes it for the batch.
    bodegas= BodegaService.cargarIdsBodegas(session, DocumentType.TODAS_BODEGAS);
    if (docType == DocumentType.ENTRADA) {
        nv= EntryVoucherService.loadVoucherRecord(session, docNumber);
        if (nv == null)
            throw new AppException("YA NO EXISTE el vale referenciado.");
        if (nv.idDoc != docId)
            throw new AppException("El Vale referenciado ya no está "
                                   +"en el orden en que usted lo ve.\n"
                                   +"Está trabajando con información "
                                   +"NO ACTUALIZADA.");
        idsProd= nv.productIds();
        // Only products with a movement in the positions being jumped, docId+1 to docId+movements,
        // need recomputation.
        removeProductsWithoutMovements(session, idsProd,
                                               docId+1, docId+movements);
        // desplazar rangos
        DbHelper.execute(session, "UPDATE ValeStock SET Id=0 WHERE Id="+docId);
        // Ascending shift downward: park docId at 0, move each following Id down one, then place
        // the parked row at the end. Example: docId 7, movements 3 gives 7→0, 8→7, 9→8, 10→9,
        // 0→10.
        for (i= docId+1; i <= docId+movements; i++)
            DbHelper.execute(session, "UPDATE ValeStock SET Id="+(i-1)+" WHERE Id="+i);
        DbHelper.execute(session, "UPDATE ValeStock SET Id="+(docId+movements)
                                      +" WHERE Id=0");
        // recalcular costos
        for (i= 0; i < idsProd.size(); i++) {
            idProd= ((Integer)idsProd.get(i)).intValue();
            // Recalculation starts at the old position docId, the earliest point whose order
            // changed, and the result covers the voucher's new place too.
            recomputeProductStock(session, idProd, nv.entriesFor(idProd), bodegas, docId);
        }
    }
    else if (docType == DocumentType.SALIDA) {
        ns= ValeSalidaDao.loadByNumero(session, docNumber);
        if (ns == null)
            throw new AppException("YA NO EXISTE el vale referenciado.");
        if (ns.idDoc != docId)
            throw new AppException("El Vale referenciado ya no está "
                                   +"en el orden en que usted lo ve.\n"
                                   +"Está trabajando con información "
                                   +"NO ACTUALIZADA.");
        idsProd= ns.productIds();
        removeProductsWithoutMovements(session, idsProd,
                                               docId+1, docId+movements);
        // desplazar rangos
        DbHelper.execute(session, "UPDATE ValeStock SET Id=0 WHERE Id="+docId);
        for (i= docId+1; i <= docId+movements; i++)
            DbHelper.execute(session, "UPDATE ValeStock SET Id="+(i-1)+" WHERE Id="+i);
        DbHelper.execute(session, "UPDATE ValeStock SET Id="+(docId+movements)
                                      +" WHERE Id=0");
        // recalcular costos
        for (i= 0; i < idsProd.size(); i++) {
            idProd= ((Integer)idsProd.get(i)).intValue();
            recomputeProductStock(session, idProd, ns.entriesFor(idProd), bodegas, docId);
        }
    }
    else if (docType == DocumentType.AJUSTE) {
        AdjustmentNote na;
        na= AdjustmentVoucherDb.readVoucher(session, docNumber);
        if (na == null)
            throw new AppException("YA NO EXISTE el vale referenciado.");
        if (na.idDoc != docId)
            throw new AppException("El Vale referenciado ya no está "
                                   +"en el orden en que usted lo ve.\n"
                                   +"Está trabajando con información "
                                   +"NO ACTUALIZADA.");
        idsProd= na.productIds();
        removeProductsWithoutMovements(session, idsProd,
                                               docId+1, docId+movements);
        // desplazar rangos
        DbHelper.execute(session, "UPDATE ValeStock SET Id=0 WHERE Id="+docId);
        for (i= docId+1; i <= docId+movements; i++)
            DbHelper.execute(session, "UPDATE ValeStock SET Id="+(i-1)+" WHERE Id="+i);
        DbHelper.execute(session, "UPDATE ValeStock SET Id="+(docId+movements)
                                      +" WHERE Id=0");
        // recalcular costos
        for (i= 0; i < idsProd.size(); i++) {
            idProd= ((Integer)idsProd.get(i)).intValue();
            recomputeProductStock(session, idProd, na.entriesFor(idProd), bodegas, docId);
        }
    }
    else if (docType == DocumentType.TRASPASO) {
        ValeTraspaso nt;
        nt= TransferVoucherDao.loadComplete(session, docNumber);
        if (nt == null)
            throw new AppException("YA NO EXISTE el vale referenciado.");
        if (nt.idDoc != docId)
            throw new AppException("El Vale referenciado ya no está "
                                   +"en el orden en que usted lo ve.\n"
                                   +"Está trabajando con información "
                                   +"NO ACTUALIZADA.");
        idsProd= nt.productIds();
        removeProductsWithoutMovements(session, idsProd,
                                               docId+1, docId+movements);
        // desplazar rangos
        DbHelper.execute(session, "UPDATE ValeStock SET Id=0 WHERE Id="+docId);
        for (i= docId+1; i <= docId+movements; i++)
            DbHelper.execute(session, "UPDATE ValeStock SET Id="+(i-1)+" WHERE Id="+i);
        DbHelper.execute(session, "UPDATE ValeStock SET Id="+(docId+movements)
                                      +" WHERE Id=0");
        // recalcular costos
        for (i= 0; i < idsProd.size(); i++) {
            idProd= ((Integer)idsProd.get(i)).intValue();
            recomputeProductStock(session, idProd, nt.entries(), bodegas, docId);
        }
    }
    else if (docType == DocumentType.CORRECCION_COSTO) {
        ActualizacionPrecio nc;
        nc= CorreccionCostoDao.loadByNumber(session, docNumber);
        if (nc == null)
            throw new AppException("YA NO EXISTE la corrección de costo referenciada.");
        if (nc.idDoc != docId)
            throw new AppException("La corrección de costo referenciada ya no está "
                                   +"en el orden en que usted lo ve.\n"
                                   +"Está trabajando con información "
                                   +"NO ACTUALIZADA.");
        idsProd= nc.productIds();
        removeProductsWithoutMovements(session, idsProd,
                                               docId+1, docId+movements);
        // desplazar rangos
        DbHelper.execute(session, "UPDATE ValeStock SET Id=0 WHERE Id="+docId);
        for (i= docId+1; i <= docId+movements; i++)
            DbHelper.execute(session, "UPDATE ValeStock SET Id="+(i-1)+" WHERE Id="+i);
        DbHelper.execute(session, "UPDATE ValeStock SET Id="+(docId+movements)
                                      +" WHERE Id=0");
        // recalcular costos
        for (i= 0; i < idsProd.size(); i++) {
            idProd= ((Integer)idsProd.get(i)).intValue();
            // Cost corrections again only need cost recalculation from the old position, with no
            // stock pass.
            recalcCostsFrom(session, idProd, docId);
        }
    }
} // reverseStockPosition

// Remueve de idsProd, los productos que no tienen ningún movimiento entre los desde-hasta
static void removeProductsWithoutMovements(DbSession session, Vector idsProd,
                                                   int desde, int hasta)
  throws SQLException
{
String sql;
int i, prodId;
DataTable dt;

    // The Vector passed in is modified: products with no movement in the Id range are removed, so
    // callers see the shortened list afterwards.
    for (i= 0; i < idsProd.size(); i++) {
        // buscar si hay algún movimiento de este producto
        prodId= ((Integer)idsProd.get(i)).intValue();
        // Voucher tables are probed in turn and the next query runs only while no row has been
        // found, so a product stops being checked at its first movement.
        sql="SELECT a.numero FROM ValeAjuste a, DetalleVA b "
            +"WHERE a.numero=b.nDoc AND b.idProducto="+prodId
            +" AND a.idDoc>="+desde+" AND a.idDoc<="+hasta;
        dt= DbHelper.query(session, sql);
        if (dt.rowCount() == 0) {
            sql="SELECT a.numero FROM ValeEntrada a, DetalleVE b "
                +"WHERE a.numero=b.nDoc AND b.idProducto="+prodId
                +" AND a.idDoc>="+desde+" AND a.idDoc<="+hasta;
            dt= DbHelper.query(session, sql);
        }
        if (dt.rowCount() == 0) {
            sql="SELECT a.numero FROM ValeSalida a, DetalleVS b "
                +"WHERE a.numero=b.nDoc AND b.idProducto="+prodId
                +" AND a.idDoc>="+desde+" AND a.idDoc<="+hasta;
            dt= DbHelper.query(session, sql);
        }
        if (dt.rowCount() == 0) {
            sql="SELECT a.numero FROM ValeTraspaso a, DetalleVT b "
                +"WHERE a.numero=b.nDoc AND b.idProducto="+prodId
                +" AND a.idDoc>="+desde+" AND a.idDoc<="+hasta;
            dt= DbHelper.query(session, sql);
        }
        if (dt.rowCount() == 0) {
            sql="SELECT a.numero FROM CorreccionCosto a, DetalleCC b "
                +"WHERE a.numero=b.nDoc AND b.idProducto="+prodId
                +" AND a.idDoc>="+desde+" AND a.idDoc<="+hasta;
            dt= DbHelper.query(session, sql);
        }
        if (dt.rowCount() == 0) {
            // After removing element i the index is stepped back, so the element that slid into
            // position i is checked next. Example: [3, 5] with no movements for 3 becomes [5] and
            // 5 is still examined.
            idsProd.remove(i);
            i--;
        }
    }
}

public void recomputeStockForProducts(DbSession session, Vector idsProducto)
  throws AppException
{
try {
    DbHelper.beginTransaction(session);
    reutil.Permisos.check(session, 0);

    // Requests of 300 or more ids are refused before any work, so at most 299 products are
    // processed in one call.
    if (idsProducto.size() >= 300)
        throw new AppException("Ha seleccionado demasiados productos. Esto demora mucho. "
                               +"Máximo 300 productos.");

    Vector bodegas= BodegaService.cargarIdsBodegas(session, DocumentType.TODAS_BODEGAS);
    for (int i= 0; i < idsProducto.size(); i++) {
        int idProd= ((Integer)idsProducto.get(i)).intValue();
        // Both bodega arguments get the full list and idDoc 1, so every bodega of each product is
        // recomputed from the start of the history.
        recomputeProductStock(session, idProd, bodegas, bodegas, 1);
    }

    DbHelper.commit(session);
} catch (Exception ex) {
    throw DbHelper.rollbackAndWrap(session, ex);
}
}

static void recomputeProductStock(DbSession session,
                                          int productId, Vector idBod,
                                          Vector bodegas, int idDoc)
  throws SQLException, AppException
{
// xdebug -1 and all=true mean the cost pass that follows also refreshes sales-document totals.
recalcProductStock(session, productId, idBod,
        bodegas, idDoc, -1, true);
}

/** Recalcula los stocks anteriores/posteriores de los vales del producto
 *  desde <code>idDoc</code>, para el total y para las bodegas
 *  <code>idBod</code>; luego actualiza ProdBod, el stock del producto y
 *  sus costos. */
static void recalcProductStock(DbSession session,
                                       int productId, Vector idBod,
                                       Vector bodegas, int idDoc,
                                       int xdebug, boolean all)
  throws SQLException, AppException
{
String sql;
int i, idBodega, tipoVale, nItem, idBodegaTraspaso;
long nDoc, nTomaInventario;
DataTable dt;
Vector initialStocks;
BigDecimal stock, stocka, stockNuevo, cantidad, stockAnterior, stockPosterior, stockInicial, stockFinal;
Product prod;
ProductoBodega p;

    // A null or empty list means all bodegas, for both the full list and the list to recalculate.
    if (bodegas == null || bodegas.size() == 0)
        bodegas= BodegaService.cargarIdsBodegas(session, DocumentType.TODAS_BODEGAS);
    if (idBod == null || idBod.size() == 0)
        idBod= BodegaService.cargarIdsBodegas(session, DocumentType.TODAS_BODEGAS);

    initialStocks= new Vector();
    // With no earlier movement the running total starts at zero.
    stock= BigDecimal.ZERO;
    // stock total anterior a idDoc
    sql="SELECT TOP 1 B_IDDOC, A_NITEM, A_STOCK_POSTERIOR_TOTAL "
        +"FROM (SELECT b.idDoc AS B_IDDOC, a.nItem AS A_NITEM, "
        +"a.stockPosteriorTotal AS A_STOCK_POSTERIOR_TOTAL "
        +"FROM DetalleVE a, ValeEntrada b "
        +"WHERE a.nDoc=b.numero AND a.idProducto="+productId+" "
        +"AND b.idDoc<"+idDoc+" "
        +"UNION ALL "
        +"SELECT b.idDoc AS B_IDDOC, a.nItem AS A_NITEM, "
        +"a.stockPosteriorTotal AS A_STOCK_POSTERIOR_TOTAL "
        +"FROM DetalleVS a, ValeSalida b "
        +"WHERE a.nDoc=b.numero AND a.idProducto="+productId+" "
        +"AND b.idDoc<"+idDoc+" "
        +"UNION ALL "
        +"SELECT b.idDoc AS B_IDDOC, a.nItem AS A_NITEM, "
        +"a.stockPosteriorTotal AS A_STOCK_POSTERIOR_TOTAL "
        +"FROM DetalleVA a, ValeAjuste b "
        +"WHERE a.nDoc=b.numero AND a.idProducto="+productId+" "
        +"AND b.idDoc<"+idDoc+" "
        +"UNION ALL "
        +"SELECT b.idDoc AS B_IDDOC, a.nItem AS A_NITEM, "
        +"a.stockPosteriorTotal AS A_STOCK_POSTERIOR_TOTAL "
        +"FROM DetalleVT a, ValeTraspaso b "
        +"WHERE a.nDoc=b.numero AND a.idProducto="+productId+" "
        +"AND b.idDoc<"+idDoc+") "
        +"ORDER BY B_IDDOC DESC, A_NITEM DESC";
    // TOP 1 with idDoc and nItem descending picks the last movement before idDoc, whose
    // stockPosteriorTotal is the total at the start of the recalculation.
    dt= DbHelper.query(session, sql);
    if (dt.rowCount() != 0)
        stock= dt.getDecimal(0, 2);

    // stock de cada bodega anterior a idDoc
    for (i= 0; i < idBod.size(); i++) {
        // Per-bodega starting stock: as origin of a traspaso the bodega takes the line's
        // stockPosterior, as destination it takes stockPosteriorDestinoTraspaso, so either side of
        // a transfer can be the last movement.
        idBodega= ((Integer)idBod.get(i)).intValue();
        sql="SELECT TOP 1 B_IDDOC, A_NITEM, A_STOCK_POSTERIOR "
                        +"FROM (SELECT b.idDoc AS B_IDDOC, a.nItem AS A_NITEM, "
                        +"a.stockPosterior AS A_STOCK_POSTERIOR "
                        +"FROM DetalleVE a, ValeEntrada b "
                        +"WHERE a.nDoc=b.numero AND a.idProducto="+productId+" "
                        +"AND a.idBodega="+idBodega+" "
                        +"AND b.idDoc<"+idDoc+" "
                        +"UNION ALL "
                        +"SELECT b.idDoc AS B_IDDOC, a.nItem AS A_NITEM, "
                        +"a.stockPosterior AS A_STOCK_POSTERIOR "
                        +"FROM DetalleVS a, ValeSalida b "
                        +"WHERE a.nDoc=b.numero AND a.idProducto="+productId+" "
                        +"AND a.idBodega="+idBodega+" "
                        +"AND b.idDoc<"+idDoc+" "
                        +"UNION ALL "
                        +"SELECT b.idDoc AS B_IDDOC, a.nItem AS A_NITEM, "
                        +"a.stockPosterior AS A_STOCK_POSTERIOR "
                        +"FROM DetalleVA a, ValeAjuste b "
                        +"WHERE a.nDoc=b.numero AND a.idProducto="+productId
                        +" AND a.idBodega="+idBodega
                        +" AND b.idDoc<"+idDoc+" "
                        +"UNION ALL "
                        +"SELECT b.idDoc AS B_IDDOC, a.nItem AS A_NITEM, "
                        +"a.stockPosterior AS A_STOCK_POSTERIOR "
                        +"FROM DetalleVT a, ValeTraspaso b "
                        +"WHERE a.nDoc=b.numero AND a.idProducto="+productId
                        +" AND b.idBodegaOrigen="+idBodega
                        +" AND b.idDoc<"+idDoc+" "
                        +"UNION ALL "
                        +"SELECT b.idDoc AS B_IDDOC, a.nItem AS A_NITEM, "
                        +"a.stockPosteriorDestinoTraspaso AS A_STOCK_POSTERIOR "
                        +"FROM DetalleVT a, ValeTraspaso b "
                        +"WHERE a.nDoc=b.numero AND a.idProducto="+productId
                        +" AND b.idBodegaDestino="+idBodega
                        +" AND b.idDoc<"+idDoc+") "
                        +"ORDER BY B_IDDOC DESC, A_NITEM DESC";
        dt= DbHelper.query(session, sql);
        stockInicial= BigDecimal.ZERO;
        if (dt.rowCount() != 0)
            stockInicial= dt.getDecimal(0, 2);
        // initialStocks is parallel to idBod by index; with no earlier movement in that bodega its
        // start is zero.
        initialStocks.add(stockInicial);
    }

    // prod is only an in-memory ledger of running stock per recalculated bodega; the loop below
    // updates it through addStock as each line is processed.
    prod= new Product();
    for (i= 0; i < idBod.size(); i++) {
        p= new ProductoBodega();
        p.bodegaId= ((Integer)idBod.get(i)).intValue();
        p.stock= (BigDecimal)initialStocks.get(i);
        prod.stockList.add(p);
    }

    // Every movement of the product from idDoc on, ordered by position then line. Column 5 is the
    // bodega (origin for traspasos), column 6 the destination bodega (traspasos only) and column 7
    // the stock-take number (adjustments only); other kinds supply 0 there.
    sql="SELECT a.idDoc AS A_IDDOC, "+DocumentType.ENTRADA+", b.nDoc AS B_NDOC, "
        +"b.nItem AS B_NITEM, b.cantidad, "
        +"b.idBodega, 0, 0 "
        +"FROM ValeEntrada a, DetalleVE b "
        +"WHERE a.numero=b.nDoc AND b.idProducto="+productId+" "
        +"AND a.idDoc>="+idDoc+" "
        +"UNION ALL "
        +"SELECT a.idDoc AS A_IDDOC, "+DocumentType.SALIDA+", b.nDoc AS B_NDOC, "
        +"b.nItem AS B_NITEM, b.cantidad, "
        +"b.idBodega, 0, 0 "
        +"FROM ValeSalida a, DetalleVS b "
        +"WHERE a.numero=b.nDoc AND b.idProducto="+productId+" "
        +"AND a.idDoc>="+idDoc+" "
        +"UNION ALL "
        +"SELECT a.idDoc AS A_IDDOC, "+DocumentType.AJUSTE+", b.nDoc AS B_NDOC, "
        +"b.nItem AS B_NITEM, b.cantidad, "
        +"b.idBodega, 0, a.nTomaInventario "
        +"FROM ValeAjuste a, DetalleVA b "
        +"WHERE a.numero=b.nDoc AND b.idProducto="+productId+" "
        +"AND a.idDoc>="+idDoc+" "
        +"UNION ALL "
        +"SELECT a.idDoc AS A_IDDOC, "+DocumentType.TRASPASO+", b.nDoc AS B_NDOC, "
        +"b.nItem AS B_NITEM, b.cantidad, "
        +"a.idBodegaOrigen, a.idBodegaDestino, 0 "
        +"FROM ValeTraspaso a, DetalleVT b "
        +"WHERE a.numero=b.nDoc AND b.idProducto="+productId+" "
        +"AND a.idDoc>="+idDoc+" "
        +"ORDER BY A_IDDOC, B_NITEM";
    dt= DbHelper.query(session, sql);
    for (i= 0; i < dt.rowCount(); i++) {
        tipoVale= ((Integer)dt.get(i, 1)).intValue();
        nDoc= dt.getLong(i, 2);
        nItem= ((Integer)dt.get(i, 3)).intValue();
        cantidad= (BigDecimal)dt.get(i, 4);
        idBodega= ((Integer)dt.get(i, 5)).intValue();
        idBodegaTraspaso= ((Integer)dt.get(i, 6)).intValue();
        nTomaInventario= 0;
        // The stock-take number can be null for adjustments, so it is read only when present and
        // otherwise left at 0.
        if (dt.hasValue(i, 7))
            nTomaInventario= dt.getLong(i, 7);
        if (tipoVale == DocumentType.ENTRADA) {
            stocka= stock;
            // stocka keeps the total before the line and stockNuevo the total after it; both are
            // written to the line so a later recalculation can start from stockPosteriorTotal.
            stockNuevo= stock.add(cantidad);
            // actualizar la hoja de stocks segun la bodega donde está
            if (Util.contains(idBodega, idBod)) {
                // When the line's bodega is being recalculated, its before and after stocks come
                // from the ledger, e.g. bodega at 4 with an entry of 6 writes 4 and 10 and moves
                // the ledger to 10.
                stockAnterior= prod.getStock(idBodega);
                stockPosterior= stockAnterior.add(cantidad);
                sql="UPDATE DetalleVE SET StockAnteriorTotal="+stocka+", "
                    +"StockPosteriorTotal="+stockNuevo+", "
                    +"StockAnterior="+stockAnterior+", "
                    +"stockPosterior="+stockPosterior
                    +" WHERE nDoc="+nDoc+" AND nItem="+nItem;
                DbHelper.execute(session, sql);
                prod.addStock(idBodega, cantidad);
            }
            else {
                // For a bodega outside idBod only the total columns are rewritten; its per-bodega
                // columns keep their stored values.
                sql="UPDATE DetalleVE SET StockAnteriorTotal="+stocka+", "
                    +"StockPosteriorTotal="+stockNuevo
                    +" WHERE nDoc="+nDoc+" AND nItem="+nItem;
                DbHelper.execute(session, sql);
            }
            stock= stockNuevo;
        }
        else if (tipoVale == DocumentType.SALIDA) {
            stocka= stock;
            // The quantity is added for exits too, so an exit lowers stock only through a negative
            // stored cantidad: total 10 with cantidad -3 gives 7.
            stockNuevo= stock.add(cantidad);
            // actualizar la hoja de stocks segun la bodega donde está
            if (Util.contains(idBodega, idBod)) {
                stockAnterior= prod.getStock(idBodega);
                stockPosterior= stockAnterior.add(cantidad);
                sql="UPDATE DetalleVS SET StockAnteriorTotal="+stocka+", "
                    +"StockPosteriorTotal="+stockNuevo+", "
                    +"StockAnterior="+stockAnterior+", "
                    +"stockPosterior="+stockPosterior
                    +" WHERE nDoc="+nDoc+" AND nItem="+nItem;
                DbHelper.execute(session, sql);
                prod.addStock(idBodega, cantidad);
            }
            else {
                sql="UPDATE DetalleVS SET StockAnteriorTotal="+stocka+", "
                    +"StockPosteriorTotal="+stockNuevo
                    +" WHERE nDoc="+nDoc+" AND nItem="+nItem;
                DbHelper.execute(session, sql);
            }
            stock= stockNuevo;
        }
        else if (tipoVale == DocumentType.AJUSTE) {
            stocka= stock;
            stockNuevo= stocka.add(cantidad);
            // A line tied to a stock take is recomputed so the bodega ends at the counted
            // quantity; its stored cantidad matters only when the bodega is outside idBod.
            if (nTomaInventario != 0) {
                if (Util.contains(idBodega, idBod)) {
                    stockAnterior= prod.getStock(idBodega);
                    stockAnterior.add(cantidad);
                    // la cantidad ajustada lleva la bodega al stock contado en la toma de inventario
                    sql="SELECT Cantidad FROM DetalleTI WHERE nDoc="+nTomaInventario
                        +" AND idProducto="+productId+" AND idBodega="+idBodega;
                    // The adjustment is the counted quantity minus the bodega stock before the
                    // line. Example: stock 8, count 5 gives -3, so the line is rewritten with
                    // cantidad -3, stockPosterior 5, and the total drops by 3.
                    BigDecimal ajuste= DbHelper.queryDecimal(session, sql).subtract(stockAnterior);
                    stockNuevo= stocka.add(ajuste);
                    stockPosterior= stockAnterior.add(ajuste);
                    sql="UPDATE DetalleVA SET StockAnteriorTotal="+stocka+", "
                        +"StockPosteriorTotal="+stockNuevo+", "
                        +"StockAnterior="+stockAnterior+", "
                        +"stockPosterior="+stockPosterior+", "
                        +"cantidad="+ajuste
                        +" WHERE nDoc="+nDoc+" AND nItem="+nItem;
                    DbHelper.execute(session, sql);
                    prod.addStock(idBodega, ajuste);
                }
                else {
                    // When the bodega of a stock-take line is not recalculated, the stored
                    // cantidad is used for the total instead of a recomputed adjustment.
                    sql="UPDATE DetalleVA SET StockAnteriorTotal="+stocka+", "
                        +"StockPosteriorTotal="+stockNuevo
                        +" WHERE nDoc="+nDoc+" AND nItem="+nItem;
                    DbHelper.execute(session, sql);
                }
            }
            else if (Util.contains(idBodega, idBod)) {
                // actualizar la hoja de stocks segun la bodega donde está
                stockAnterior= prod.getStock(idBodega);
                stockPosterior= stockAnterior.add(cantidad);
                sql="UPDATE DetalleVA SET StockAnteriorTotal="+stocka+", "
                    +"StockPosteriorTotal="+stockNuevo+", "
                    +"StockAnterior="+stockAnterior+", "
                    +"stockPosterior="+stockPosterior
                    +" WHERE nDoc="+nDoc+" AND nItem="+nItem;
                DbHelper.execute(session, sql);
                prod.addStock(idBodega, cantidad);
            }
            else {
                sql="UPDATE DetalleVA SET StockAnteriorTotal="+stocka+", "
                    +"StockPosteriorTotal="+stockNuevo
                    +" WHERE nDoc="+nDoc+" AND nItem="+nItem;
                DbHelper.execute(session, sql);
            }
            stock= stockNuevo;
        }
        else if (tipoVale == DocumentType.TRASPASO) {
            // en traspaso: idBodega es origen, idBodegaTraspaso es destino; el total no cambia
            stocka= stock;
            // A transfer only moves stock between bodegas, so the before and after totals written
            // to the line are equal.
            stockNuevo= stock;
            if (Util.contains(idBodega, idBod)) {
                stockAnterior= prod.getStock(idBodega);
                // Transfer quantities are subtracted from the origin, so here cantidad is
                // positive. Example: origin 10 and destination 2 with cantidad 4 become 6 and 6.
                stockPosterior= stockAnterior.subtract(cantidad);
                // The destination side is written only when that bodega is also being
                // recalculated; otherwise its stored destination columns stay as they are.
                if (Util.contains(idBodegaTraspaso, idBod)) {
                    BigDecimal destinoAnterior= prod.getStock(idBodegaTraspaso);
                    BigDecimal destinoPosterior= destinoAnterior.add(cantidad);
                    sql="UPDATE DetalleVT SET StockAnterior="+stockAnterior+", "
                        +"StockPosterior="+stockPosterior+", "
                        +"StockAnteriorTotal="+stocka+", "
                        +"StockPosteriorTotal="+stockNuevo+", "
                        +"StockAnteriorDestinoTraspaso="+destinoAnterior+", "
                        +"stockPosteriorDestinoTraspaso="+destinoPosterior
                        +" WHERE nDoc="+nDoc+" AND nItem="+nItem;
                    DbHelper.execute(session, sql);
                    // The origin bodega is debited here, the destination credited wherever it is
                    // being recalculated.
                    prod.addStock(idBodega, cantidad.negate());
                    prod.addStock(idBodegaTraspaso, cantidad);
                }
                else {
                    sql="UPDATE DetalleVT SET StockAnterior="+stockAnterior+", "
                        +"StockPosterior="+stockPosterior+", "
                        +"StockAnteriorTotal="+stocka+", "
                        +"StockPosteriorTotal="+stockNuevo
                        +" WHERE nDoc="+nDoc+" AND nItem="+nItem;
                    DbHelper.execute(session, sql);
                    prod.addStock(idBodega, cantidad.negate());
                }
            }
            else {
                // Origin not recalculated: only the totals are rewritten, and the destination
                // columns are updated separately when the destination bodega is in idBod.
                sql="UPDATE DetalleVT SET StockAnteriorTotal="+stocka+", "
                    +"StockPosteriorTotal="+stockNuevo
                    +" WHERE nDoc="+nDoc+" AND nItem="+nItem;
                DbHelper.execute(session, sql);
                if (Util.contains(idBodegaTraspaso, idBod)) {
                    BigDecimal destinoAnterior= prod.getStock(idBodegaTraspaso);
                    // This statement takes bound parameters instead of values concatenated into
                    // the text.
                    DbHelper.execute(session, "UPDATE DetalleVT SET StockAnteriorDestinoTraspaso=?, "
                        +"stockPosteriorDestinoTraspaso=? WHERE nDoc=? AND nItem=?",
                        destinoAnterior, destinoAnterior.add(cantidad), nDoc, nItem);
                    prod.addStock(idBodegaTraspaso, cantidad);
                }
            }
        }
    } // for each vale

    // actualizar stock de producto y ProdBod
    stockFinal= BigDecimal.ZERO;
    // ProdBod gets the final ledger stock of each recalculated bodega, and those values are summed
    // as the candidate product total.
    for (i= 0; i < idBod.size(); i++) {
        idBodega= ((Integer)idBod.get(i)).intValue();
        stockPosterior= prod.getStock(idBodega);
        sql="UPDATE ProdBod SET stock="+stockPosterior+" WHERE idProducto="+productId
            +" AND idBodega="+idBodega;
        DbHelper.execute(session, sql);
        stockFinal= stockFinal.add(stockPosterior);
    }
    // When only some bodegas were recalculated the product total is re-read as the sum of all
    // ProdBod rows, since the other bodegas keep their stored stock; a null sum becomes zero.
    if (idBod.size() < bodegas.size()) {
        // hay bodegas que no se recalcularon
        sql="SELECT SUM(stock) FROM ProdBod WHERE idProducto="+productId;
        stockFinal= DbHelper.queryDecimal(session, sql);
        if (stockFinal == null)
            stockFinal= BigDecimal.ZERO;
    }
    ProductoDao.setStock(session, productId, stockFinal);

    // Costs are recomputed from the same position because the cost pass reads the
    // stockAnteriorTotal values written above; all decides whether sales-document totals are
    // refreshed.
    recalcProductCosts(session, productId, idDoc, -1, all, false);
}

static void recalcCostsFrom(DbSession session, int productId, int idDoc)
  throws SQLException, AppException
{
// Cost-only recalculation with sales-document totals refreshed, used when a voucher's position
// changed without changing any quantity, as with cost corrections.
recalcProductCosts(session, productId, idDoc, -1, true, false);
}

static void setCostAndRebuildLayers(DbSession session, int productId, int idDoc, BigDecimal cost)
  throws SQLException, AppException
{
// The product cost is set first, then the layers are reduced to one layer at that cost covering
// the whole stock, linked to idDoc.
ProductoDao.updateCostoNEX(session, productId, cost);
updateStockPrecioLayers(session, productId, idDoc, cost);
}

/** Recalcula los costos de los vales del producto desde <code>idDoc</code>
 *  y los propaga a los documentos de venta relacionados. Con
 *  <code>onlyCorrections</code> sólo se recorren las correcciones de costo. */
static void recalcProductCosts(DbSession session, int idProducto, int idDoc, int xdebug,
                                       boolean updateTotals, boolean onlyCorrections)
  throws SQLException, AppException
{
DataTable dt, dtx;
String sql, sqlCorrecciones;
BigDecimal costo, costoInicial, cantidad, stockAnterior, stockPosterior, costoStockAnterior,
           precioUnit, costoXUnidad;
int i, j, nItem, tipo, tipoDocX, idDocX, idClienteX, firstIdDoc;
long nDocVale, nDocX;
Vector idDocGuias, relaciones;
DocumentRef guiaV, update1;

    // A cost method of 1 disables weighted averaging: entries then take their own price as the new
    // cost instead of blending it with the stock already on hand.
    int costMethod= ProductoDao.getCostMethod(session, idProducto);
    // Cleared only for a full pass; a corrections-only pass keeps the product's existing
    // crossings.
    if (!onlyCorrections)
        InventoryCrossing.removeCrossingsForProduct(session, idProducto, idDoc);

    // costo vigente antes de idDoc: última entrada con costo o corrección de costo
    sql="SELECT TOP 1 B_COSTONEX "
        +"FROM (SELECT a.idDoc AS A_IDDOC, b.nItem AS B_NITEM, "
        +"b.costoNEXPosterior AS B_COSTONEX "
        +"FROM ValeEntrada a, DetalleVE b "
        +"WHERE a.numero=b.nDoc AND b.idProducto="+idProducto+" "
        +"AND a.idDoc<"+idDoc+" "
        +"AND b.costoNEXPosterior>0 "
        +"UNION ALL "
        +"SELECT a.idDoc AS A_IDDOC, b.nItem AS B_NITEM, "
        +"b.costoNEX AS B_COSTONEX "
        +"FROM CorreccionCosto a, DetalleCC b "
        +"WHERE a.numero=b.nDoc AND b.idProducto="+idProducto+" "
        +"AND a.idDoc<"+idDoc+") "
        +"ORDER BY A_IDDOC DESC, B_NITEM DESC";
    // Starting cost: the latest positive costoNEXPosterior of an entry or costoNEX of a correction
    // before idDoc, ordered by position and line descending.
    dt= DbHelper.query(session, sql);

    // With no earlier entry or correction the product's initial stock cost is used.
    if (dt.rowCount() > 0)
        costo= (BigDecimal)dt.get(0, 0);
    else {
        // inventario inicial
        sql="SELECT costoStockInicialNEX FROM Producto WHERE id="+idProducto;
        costo= (BigDecimal)DbHelper.query(session, sql).get(0, 0);
    }
    // costoInicial is kept apart because sales lines with a zero average fall back to it after the
    // loop has moved costo on.
    costoInicial= costo;
    firstIdDoc= -1;

    // Corrección de costo
    sqlCorrecciones="SELECT a.idDoc AS A_IDDOC, a.numero, b.nItem AS B_NITEM, "
        +DocumentType.CORRECCION_COSTO+", "
        +"0, 0, b.costoNEX, a.numero, "+DocumentType.CORRECCION_COSTO+", 0, 0, 0 "
        +"FROM CorreccionCosto a, DetalleCC b "
        +"WHERE a.numero=b.nDoc AND b.idProducto="+idProducto
        +" AND a.idDoc>="+idDoc+" ";
    // All movements from idDoc in one result with a common layout: 0 position, 1 voucher number, 2
    // line, 3 kind, 4 cantidad, 5 stockAnteriorTotal, 6 price (costoNEX for corrections), 7 linked
    // document number, 8 linked document type, 9 supplier, 10 linked document id, 11 client.
    // Unlinked vouchers supply zeros for 7 to 11.
    sql="SELECT a.idDoc AS A_IDDOC, a.numero, b.nItem AS B_NITEM, "
        +DocumentType.ENTRADA+", "
        +"b.cantidad, b.stockAnteriorTotal, b.precioNEX, 0, 0, 0, 0, 0 "
        +"FROM ValeEntrada a, DetalleVE b "
        +"WHERE a.numero=b.nDoc AND b.idProducto="+idProducto
        +" AND a.idDocC IS NULL AND a.idDoc>="+idDoc+" "
        +"UNION ALL "
        +"SELECT a.idDoc AS A_IDDOC, a.numero, b.nItem AS B_NITEM, "
        +DocumentType.ENTRADA+", "
        +"b.cantidad, b.stockAnteriorTotal, b.precioNEX, c.nDoc, c.tipoDoc, c.idProveedor, c.id, 0 "
        +"FROM ValeEntrada a, DetalleVE b, DTC c "
        +"WHERE a.numero=b.nDoc AND a.idDocC=c.id AND b.idProducto="+idProducto
        +" AND a.idDoc>="+idDoc+" "
        +"UNION ALL "
        +"SELECT a.idDoc AS A_IDDOC, a.numero, b.nItem AS B_NITEM, "
        +DocumentType.SALIDA+", "
        +"b.cantidad, b.stockAnteriorTotal, 0, c.nDoc, c.tipoDoc, 0, c.id, c.idCliente "
        +"FROM ValeSalida a, DetalleVS b, DTV c "
        +"WHERE a.numero=b.nDoc AND a.idDocV=c.id AND b.idProducto="+idProducto
        +" AND a.idDoc>="+idDoc+" "
        +"UNION ALL "
        +"SELECT a.idDoc AS A_IDDOC, a.numero, b.nItem AS B_NITEM, "
        +DocumentType.SALIDA+", "
        +"b.cantidad, b.stockAnteriorTotal, 0, 0, 0, 0, 0, 0 "
        +"FROM ValeSalida a, DetalleVS b "
        +"WHERE a.numero=b.nDoc AND a.idDocV IS NULL AND b.idProducto="+idProducto
        +" AND a.idDoc>="+idDoc+" "
        +"UNION ALL "
        +"SELECT a.idDoc AS A_IDDOC, a.numero, b.nItem AS B_NITEM, "
        +DocumentType.AJUSTE+", "
        +"b.cantidad, b.stockAnteriorTotal, 0, c.nDoc, c.tipoDoc, 0, c.id, c.idCliente "
        +"FROM ValeAjuste a, DetalleVA b, DTV c "
        +"WHERE a.numero=b.nDoc AND a.idDocV=c.id AND b.idProducto="+idProducto
        +" AND a.idDoc>="+idDoc+" "
        +"UNION ALL "
        +"SELECT a.idDoc AS A_IDDOC, a.numero, b.nItem AS B_NITEM, "
        +DocumentType.AJUSTE+", "
        +"b.cantidad, b.stockAnteriorTotal, 0, 0, 0, 0, 0, 0 "
        +"FROM ValeAjuste a, DetalleVA b "
        +"WHERE a.numero=b.nDoc AND a.idDocV IS NULL AND b.idProducto="+idProducto
        +" AND a.idDoc>="+idDoc+" "
        +"UNION ALL "
        +"SELECT a.idDoc AS A_IDDOC, a.numero, b.nItem AS B_NITEM, "
        +DocumentType.TRASPASO+", "
        +"b.cantidad, b.stockAnteriorTotal, 0, c.nDoc, c.tipoDoc, 0, c.id, c.idCliente "
        +"FROM ValeTraspaso a, DetalleVT b, DTV c "
        +"WHERE a.numero=b.nDoc AND a.idDocV=c.id AND b.idProducto="+idProducto
        +" AND a.idDoc>="+idDoc+" "
        +"UNION ALL "
        +"SELECT a.idDoc AS A_IDDOC, a.numero, b.nItem AS B_NITEM, "
        +DocumentType.TRASPASO+", "
        +"b.cantidad, b.stockAnteriorTotal, 0, 0, 0, 0, 0, 0 "
        +"FROM ValeTraspaso a, DetalleVT b "
        +"WHERE a.numero=b.nDoc AND a.idDocV IS NULL AND b.idProducto="+idProducto
        +" AND a.idDoc>="+idDoc+" "
        +"UNION ALL "
        +sqlCorrecciones
        +"ORDER BY A_IDDOC, B_NITEM";
    // A corrections-only pass replaces the whole union with the correction rows, keeping the same
    // ordering.
    if (onlyCorrections)
        sql= sqlCorrecciones+"ORDER BY A_IDDOC, B_NITEM";
    dt= DbHelper.query(session, sql);

    // Collects the sales guías whose line cost was actually updated, so their related invoices and
    // boletas can be refreshed after the loop.
    idDocGuias= new Vector();
    for (i= 0; i < dt.rowCount(); i++) {
        nDocVale= dt.getLong(i, 1);
        nItem= ((Integer)dt.get(i, 2)).intValue();
        tipo= ((Integer)dt.get(i, 3)).intValue();
        cantidad= dt.getDecimal(i, 4);
        stockAnterior= dt.getDecimal(i, 5);
        // The after-stock is derived from the stored stockAnteriorTotal, so recalcProductStock
        // must have rewritten those columns before this pass runs.
        stockPosterior= stockAnterior.add(cantidad);
        // Value of the stock already on hand at the running cost, the first term of every weighted
        // average below.
        costoStockAnterior= stockAnterior.multiply(costo);
        nDocX= dt.getLong(i, 7);
        tipoDocX= ((Integer)dt.get(i, 8)).intValue();
        idDocX= ((Integer)dt.get(i, 10)).intValue();
        idClienteX= dt.getInt(i, 11);
        // A correction simply replaces the running cost for all later rows; it writes nothing to
        // its own line.
        if (tipo == DocumentType.CORRECCION_COSTO) {
            costo= (BigDecimal)dt.get(i, 6);
        }
        else if (tipo == DocumentType.ENTRADA) {
            precioUnit= (BigDecimal)dt.get(i, 6);
            if (firstIdDoc == -1)
                firstIdDoc= ((Integer)dt.get(0, 0)).intValue();
            // Entries linked to something other than a purchase invoice, sales invoice or purchase
            // boleta are handled by kind; invoices and unlinked entries (type 0) use the price
            // branch further down.
            if (!DocumentType.isFacturaVenta(tipoDocX)
                && !DocumentType.isFacturaCompra(tipoDocX)
                && !DocumentType.isBoletaCompra(tipoDocX)
                && tipoDocX != 0) {
                if (DocumentType.isGuiaDespacho(tipoDocX)) {
                    int idProveedorX= ((Integer)dt.get(i, 9)).intValue();
                    // facturas de compra asociadas a la guía
                    sql="SELECT a.cantidad, a.precioNEXAjustado "
                        +"FROM DetalleFC a, FacturaC b, FaGuiC c "
                        +"WHERE a.nDoc=b.numero AND a.tipoDoc=b.tipo "
                        +"AND a.idProveedor=b.idProveedor "
                        +"AND b.idDoc=c.idDocC "
                        +"AND c.nDocG="+nDocX+" AND c.tipoDocG="+tipoDocX
                        +" AND c.idProveedorG="+idProveedorX
                        +" AND a.idProducto="+idProducto;
                    dtx= DbHelper.query(session, sql);
                    if (dtx.rowCount() > 0) {
                        BigDecimal cantidadFacturada= BigDecimal.ZERO;
                        BigDecimal totalFacturado= BigDecimal.ZERO;
                        for (j= 0; j < dtx.rowCount(); j++) {
                            BigDecimal cantidadFC= (BigDecimal)dtx.get(j, 0);
                            BigDecimal costoAjustado= (BigDecimal)dtx.get(j, 1);
                            // Adjusted invoice prices below 1 are raised to 1 before averaging.
                            if (costoAjustado.compareTo(BigDecimal.ONE) < 0)
                                costoAjustado= BigDecimal.ONE;
                            cantidadFacturada= cantidadFacturada.add(cantidadFC);
                            totalFacturado= totalFacturado.add(cantidadFC.multiply(costoAjustado));
                        }
                        // Divisions use scale 6 with HALF_UP, so averages are kept to six
                        // decimals.
                        BigDecimal precioFactura= totalFacturado.divide(cantidadFacturada, 6, BigDecimal.ROUND_HALF_UP);
                        // Averaging needs positive stock on hand and a cost method other than 1;
                        // otherwise the invoice price becomes the new cost outright.
                        if (stockAnterior.compareTo(BigDecimal.ZERO) > 0 && costMethod != 1)
                            costoXUnidad= costoStockAnterior.add(precioFactura.multiply(cantidad))
                                              .divide(stockPosterior, 6, BigDecimal.ROUND_HALF_UP);
                        else
                            costoXUnidad= precioFactura;
                        sql="UPDATE DetalleVE SET CostoNEXAnterior="+costo+", "
                            +"costoNEXPosterior="+costoXUnidad
                            +" WHERE nDoc="+nDocVale+" AND nItem="+nItem;
                        DbHelper.execute(session, sql);
                        costo= costoXUnidad;
                    }
                    else if (precioUnit.compareTo(BigDecimal.ONE) > 0) {
                        // guía sin factura: se usa su precio
                        if (stockAnterior.compareTo(BigDecimal.ZERO) < 0)
                            costoXUnidad= precioUnit;
                        else
                            costoXUnidad= costoStockAnterior.add(precioUnit.multiply(cantidad))
                                              .divide(stockPosterior, 6, BigDecimal.ROUND_HALF_UP);
                        // A guía not yet invoiced uses its own price when that exceeds 1. With
                        // negative stock on hand the price is taken directly; with zero stock the
                        // average reduces to the price, because stockPosterior equals the
                        // quantity.
                        sql="UPDATE DetalleVE SET CostoNEXAnterior="+costo+", "
                            +"costoNEXPosterior="+costoXUnidad
                            +" WHERE nDoc="+nDocVale+" AND nItem="+nItem;
                        DbHelper.execute(session, sql);
                        costo= costoXUnidad;
                    }
                    else {
                        // With no invoice and a price of 1 or less the cost does not change; the
                        // line just records the running cost on both sides.
                        sql="UPDATE DetalleVE SET CostoNEXAnterior="+costo+", "
                            +"costoNEXPosterior="+costo
                            +" WHERE nDoc="+nDocVale+" AND nItem="+nItem;
                        DbHelper.execute(session, sql);
                    }
                }
                else if (DocumentType.isNotaCredito(tipoDocX)) {
                    // el precio de la devolución es el costo promedio de las facturas cuadradas
                    sql="SELECT b.cantidad, a.costoNEXPromedio "
                        +"FROM DetalleFV a, CuadreNCV b "
                        +"WHERE a.nDoc=b.nDocF AND a.tipoDoc=b.tipoDocF "
                        +"AND b.nDoc="+nDocX+" AND b.tipoDoc="+tipoDocX
                        +" AND a.idProducto="+idProducto;
                    // For a credit-note entry the return is priced at the average cost of the
                    // invoices it was reconciled against (CuadreNCV), while the running cost
                    // itself stays unchanged.
                    dtx= DbHelper.query(session, sql);
                    BigDecimal cantidadCuadrada= dtx.sumDecimal(0);
                    // Any quantity not covered by reconciliation is added as an extra row at the
                    // running cost. Example: 3 of 5 reconciled adds a row of 2 units at the
                    // current cost before weighting.
                    if (cantidadCuadrada.compareTo(cantidad) < 0)
                        dtx.addRow(new Object[]{cantidad.subtract(cantidadCuadrada), costo});
                    BigDecimal precioNC= dtx.weightedAverage(0, 1, 6);
                    BigDecimal totalNC= Util.roundTo(precioNC.multiply(cantidad), 6);
                    // The credit-note price replaces the entry's precioNEX and total, and
                    // costoNEXAnterior and costoNEXPosterior both keep the running cost.
                    sql="UPDATE DetalleVE SET precioNEX="+precioNC+", "
                        +"precioTotalNEX="+totalNC+", "
                        +"costoNEXAnterior="+costo+", "
                        +"costoNEXPosterior="+costo
                        +" WHERE nDoc="+nDocVale+" AND nItem="+nItem;
                    DbHelper.execute(session, sql);
                }
            }
            else {
                // An unlinked entry with zero price keeps the running cost. Otherwise the price is
                // averaged in when stock is positive and the method is not 1, and in every other
                // case the price becomes the cost. Example: on-hand 0, price 50 gives cost 50.
                if (tipoDocX == 0 && precioUnit.compareTo(BigDecimal.ZERO) == 0)
                    costoXUnidad= costo;
                else if (stockAnterior.compareTo(BigDecimal.ZERO) > 0 && costMethod != 1)
                    costoXUnidad= costoStockAnterior.add(precioUnit.multiply(cantidad))
                                      .divide(stockPosterior, 6, BigDecimal.ROUND_HALF_UP);
                else
                    costoXUnidad= precioUnit;
                sql="UPDATE DetalleVE SET costoNEXAnterior="+costo+", "
                    +"costoNEXPosterior="+costoXUnidad
                    +" WHERE nDoc="+nDocVale+" AND nItem="+nItem;
                DbHelper.execute(session, sql);
                costo= costoXUnidad;
            }
        }
        else if (tipo == DocumentType.SALIDA) {
            // Exit lines take the running cost; the total uses abs because exit quantities are
            // negative, e.g. -4 at 12.5 gives 50.
            sql="UPDATE DetalleVS SET costoNEX="+costo
                +", costoTotalNEX="+Util.roundTo(costo.multiply(cantidad).abs(), 6)
                +" WHERE nDoc="+nDocVale+" AND nItem="+nItem;
            DbHelper.execute(session, sql);
            // The cost is also copied to CostoNEXPromedio on every line of that product in the
            // linked sales document.
            if (DocumentType.isFacturaVenta(tipoDocX)) {
                sql="UPDATE DetalleFV SET CostoNEXPromedio="+costo
                    +" WHERE nDoc="+nDocX+" AND tipoDoc="+tipoDocX
                    +" AND idProducto="+idProducto;
                DbHelper.execute(session, sql);
            }
            else if (DocumentType.isFacturaCompra(tipoDocX)) {
                sql="UPDATE DetalleFCV SET CostoNEXPromedio="+costo
                    +" WHERE nDoc="+nDocX+" AND tipoDoc="+tipoDocX
                    +" AND idCliente="+idClienteX
                    +" AND idProducto="+idProducto;
                DbHelper.execute(session, sql);
            }
            else if (DocumentType.isBoletaVenta(tipoDocX)) {
                sql="UPDATE DetalleBV SET CostoNEXPromedio="+costo
                    +" WHERE nDoc="+nDocX+" AND tipoDoc="+tipoDocX
                    +" AND idProducto="+idProducto;
                DbHelper.execute(session, sql);
            }
            else if (DocumentType.isGuiaDespacho(tipoDocX)
                     && DbHelper.execute(session, "UPDATE DetalleGV SET CostoNEX="+costo
                                         +" WHERE nDoc="+nDocX+" AND tipoDoc="+tipoDocX
                                         +" AND idProducto="+idProducto) != 0) {
                // recordar la guía para actualizar sus documentos relacionados
                guiaV= new DocumentRef();
                // A guía is remembered only when the UPDATE above changed at least one DetalleGV
                // row, since DbHelper.execute returns the affected row count.
                guiaV.numero= nDocX;
                guiaV.tipo= tipoDocX;
                guiaV.idDoc= idDocX;
                idDocGuias.add(guiaV);
            }
        }
        else if (tipo == DocumentType.AJUSTE) {
            // Adjustment lines get the running cost and a total scaled to six decimals with
            // trailing zeros stripped, using the absolute quantity.
            sql="UPDATE DetalleVA SET costoNEX="+costo+", "
                +"costoTotalNEX="+Util.stripZeros(Util.scale(costo.multiply(cantidad.abs()), 6))
                +" WHERE nDoc="+nDocVale+" AND nItem="+nItem;
            DbHelper.execute(session, sql);
            if (DocumentType.isFacturaVenta(tipoDocX)) {
                sql="UPDATE DetalleFV SET CostoNEXPromedio="+costo
                    +" WHERE nDoc="+nDocX+" AND tipoDoc="+tipoDocX
                    +" AND idProducto="+idProducto;
                DbHelper.execute(session, sql);
            }
            else if (DocumentType.isFacturaCompra(tipoDocX)) {
                sql="UPDATE DetalleFCV SET CostoNEXPromedio="+costo
                    +" WHERE nDoc="+nDocX+" AND tipoDoc="+tipoDocX
                    +" AND idCliente="+idClienteX
                    +" AND idProducto="+idProducto;
                DbHelper.execute(session, sql);
            }
            else if (DocumentType.isBoletaVenta(tipoDocX)) {
                sql="UPDATE DetalleBV SET CostoNEXPromedio="+costo
                    +" WHERE nDoc="+nDocX+" AND tipoDoc="+tipoDocX
                    +" AND idProducto="+idProducto;
                DbHelper.execute(session, sql);
            }
            else if (DocumentType.isGuiaDespacho(tipoDocX)
                     && DbHelper.execute(session, "UPDATE DetalleGV SET CostoNEX="+costo
                                         +" WHERE nDoc="+nDocX+" AND tipoDoc="+tipoDocX
                                         +" AND idProducto="+idProducto) != 0) {
                guiaV= new DocumentRef();
                guiaV.numero= nDocX;
                guiaV.tipo= tipoDocX;
                guiaV.idDoc= idDocX;
                idDocGuias.add(guiaV);
            }
        }
        else {
            // es de traspaso
            sql="UPDATE DetalleVT SET costoNEX="+costo+", "
                +"costoTotalNEX="+Util.stripZeros(Util.scale(costo.multiply(cantidad.abs()), 6))
                +" WHERE nDoc="+nDocVale+" AND nItem="+nItem;
            // Transfers do not change cost; their lines just record it, and a linked guía gets the
            // same cost.
            DbHelper.execute(session, sql);
            if (DocumentType.isGuiaDespacho(tipoDocX)
                && DbHelper.execute(session, "UPDATE DetalleGV SET CostoNEX="+costo
                                    +" WHERE nDoc="+nDocX+" AND tipoDoc="+tipoDocX
                                    +" AND idProducto="+idProducto) != 0) {
                guiaV= new DocumentRef();
                guiaV.numero= nDocX;
                guiaV.tipo= tipoDocX;
                guiaV.idDoc= idDocX;
                idDocGuias.add(guiaV);
            }
        }
    } // for each vale

    // The cost left after the last row becomes the product's current cost.
    ProductoDao.updateCostoNEX(session, idProducto, costo);

    // documentos de venta relacionados con las guías actualizadas (sin repetir)
    relaciones= new Vector();
    // For each updated guía the invoices, purchase invoices and boletas that reference it through
    // DocRelV are collected; FacturaV and BoletaV rows use -1 as client because only FacturaCV is
    // keyed by client.
    for (i= 0; i < idDocGuias.size(); i++) {
        guiaV= (DocumentRef)idDocGuias.get(i);
        // In DocRelV, idDoc is the guía and idDocRel the related sales document.
        sql="SELECT b.idDoc, b.numero, b.tipo, -1 "
            +"FROM DocRelV a, FacturaV b WHERE a.idDocRel=b.idDoc AND a.idDoc="+guiaV.idDoc
            +" UNION ALL "
            +"SELECT b.idDoc, b.numero, b.tipo, b.idCliente "
            +"FROM DocRelV a, FacturaCV b WHERE a.idDocRel=b.idDoc AND a.idDoc="+guiaV.idDoc
            +" UNION ALL "
            +"SELECT b.idDoc, b.numero, b.tipo, -1 "
            +"FROM DocRelV a, BoletaV b WHERE a.idDocRel=b.idDoc AND a.idDoc="+guiaV.idDoc;
        dtx= DbHelper.query(session, sql);
        for (j= 0; j < dtx.rowCount(); j++) {
            int idDocRel= ((Integer)dtx.get(j, 0)).intValue();
            long nDocRel= dtx.getLong(j, 1);
            int tipoRel= ((Integer)dtx.get(j, 2)).intValue();
            int idClienteRel= dtx.getInt(j, 3);
            // Duplicates are skipped by document id, so a document related to several updated
            // guías is recomputed only once.
            boolean found= false;
            for (int k= 0; k < relaciones.size(); k++) {
                if (((DocumentRef)relaciones.get(k)).idDoc == idDocRel) {
                    found= true;
                    break;
                }
            }
            if (!found) {
                update1= new DocumentRef();
                update1.idDoc= idDocRel;
                update1.numero= nDocRel;
                update1.tipo= tipoRel;
                update1.idCliente= idClienteRel;
                relaciones.add(update1);
            }
        }
    }
    // Each related document's average cost for this product is recomputed from its guías.
    for (i= 0; i < relaciones.size(); i++) {
        updateProductAverageCost(session, (DocumentRef)relaciones.get(i), idProducto);
    }

    // Sales lines with a non-manual cost whose document has a salida from idDoc on get costoNEX
    // reset from their stored average. The guía part maps costoNEX into the average column and
    // always counts as automatic cost.
    if (!onlyCorrections) {
        // documentos de venta con costo automático asociados a vales de salida
        sql="SELECT b.nDoc, b.tipoDoc, a.idCliente, b.nItem, b.cantidad, "
            +"b.costoNEXPromedio, b.costoNEXReferencia, b.tipoCosto, c.idDoc "
            +"FROM FacturaV a, DetalleFV b, ValeSalida c "
            +"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idDoc=c.idDocV "
            +"AND b.idProducto="+idProducto
            +" AND b.tipoCosto<>"+DocumentType.COSTO_MANUAL
            +" AND c.idDoc>="+idDoc+" "
            +"UNION ALL "
            +"SELECT b.nDoc, b.tipoDoc, a.idCliente, b.nItem, b.cantidad, "
            +"b.costoNEXPromedio, b.costoNEXReferencia, b.tipoCosto, c.idDoc "
            +"FROM FacturaCV a, DetalleFCV b, ValeSalida c "
            +"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idCliente=b.idCliente AND a.idDoc=c.idDocV "
            +"AND b.idProducto="+idProducto
            +" AND b.tipoCosto<>"+DocumentType.COSTO_MANUAL
            +" AND c.idDoc>="+idDoc+" "
            +"UNION ALL "
            +"SELECT b.nDoc, b.tipoDoc, a.idCliente, b.nItem, b.cantidad, "
            +"b.costoNEXPromedio, b.costoNEXReferencia, b.tipoCosto, c.idDoc "
            +"FROM BoletaV a, DetalleBV b, ValeSalida c "
            +"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idDoc=c.idDocV "
            +"AND b.idProducto="+idProducto
            +" AND b.tipoCosto<>"+DocumentType.COSTO_MANUAL
            +" AND c.idDoc>="+idDoc+" "
            +"UNION ALL "
            +"SELECT b.nDoc, b.tipoDoc, a.idCliente, b.nItem, b.cantidad, "
            +"b.costoNEX, NULL, "+DocumentType.COSTO_AUTOMATICO+", c.idDoc "
            +"FROM GuiaV a, DetalleGV b, ValeSalida c "
            +"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idDoc=c.idDocV "
            +"AND b.idProducto="+idProducto
            +" AND c.idDoc>="+idDoc;
        // A document can appear once per line and once per linked salida; each row updates only
        // the line given by its nItem.
        dt= DbHelper.query(session, sql);

        for (i= 0; i < dt.rowCount(); i++) {
            long nDoc= dt.getLong(i, 0);
            int tipoDoc= ((Integer)dt.get(i, 1)).intValue();
            int idClienteDoc= dt.getInt(i, 2);
            int nItemDoc= ((Integer)dt.get(i, 3)).intValue();
            BigDecimal cantidadDoc= (BigDecimal)dt.get(i, 4);
            BigDecimal costoNEXPromedio= (BigDecimal)dt.get(i, 5);
            ((Integer)dt.get(i, 7)).intValue();
            int idDocVale= ((Integer)dt.get(i, 8)).intValue();
            BigDecimal costoDoc;
            int tipoCosto;
            // A zero stored average falls back to the cost in force before idDoc, and that value
            // is also written back as the line's average.
            if (costoNEXPromedio.compareTo(BigDecimal.ZERO) == 0) {
                System.out.println("no hay costoNEXPromedio!?, idDocVale="+idDocVale);
                costoDoc= costoInicial;
                costoNEXPromedio= costoInicial;
                tipoCosto= DocumentType.COSTO_AUTOMATICO;
            }
            else {
                costoDoc= costoNEXPromedio;
                tipoCosto= DocumentType.COSTO_AUTOMATICO;
            }
            // Line total is cantidad × unit cost scaled to six decimals, e.g. 3 × 12.5 = 37.5.
            BigDecimal costoTotalDoc= Util.scale(cantidadDoc.multiply(costoDoc), 6);
            if (DocumentType.isFacturaVenta(tipoDoc)) {
                sql="UPDATE DetalleFV SET costoNEX="+costoDoc
                    +", costoTotalNEX="+costoTotalDoc
                    +", costoNEXPromedio="+costoNEXPromedio
                    +", tipoCosto="+tipoCosto
                    +" WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc
                    +" AND nItem="+nItemDoc;
                DbHelper.execute(session, sql);
            }
            else if (DocumentType.isFacturaCompra(tipoDoc)) {
                sql="UPDATE DetalleFCV SET costoNEX="+costoDoc
                    +", costoTotalNEX="+costoTotalDoc
                    +", costoNEXPromedio="+costoNEXPromedio
                    +", tipoCosto="+tipoCosto
                    +" WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc
                    +" AND idCliente="+idClienteDoc
                    +" AND nItem="+nItemDoc;
                DbHelper.execute(session, sql);
            }
            else if (DocumentType.isBoletaVenta(tipoDoc)) {
                sql="UPDATE DetalleBV SET costoNEX="+costoDoc
                    +", costoTotalNEX="+costoTotalDoc
                    +", costoNEXPromedio="+costoNEXPromedio
                    +", tipoCosto="+tipoCosto
                    +" WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc
                    +" AND nItem="+nItemDoc;
                DbHelper.execute(session, sql);
            }
            else { // guías
                // Guía lines have no average or cost-type columns, so only unit cost and total are
                // written.
                sql="UPDATE DetalleGV SET costoNEX="+costoDoc
                    +", costoTotalNEX="+costoTotalDoc
                    +" WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc
                    +" AND nItem="+nItemDoc;
                DbHelper.execute(session, sql);
            }
        }
    }

    // reconstruir las capas de stock/precio
    if (!onlyCorrections)
        rebuildStockPrecioLayers(session, idProducto);
    else
        rebuildStockPrecioFromCorrections(session, idProducto);

    // Callers pass updateTotals false when the document headers are refreshed elsewhere or not
    // needed.
    if (!updateTotals)
        return;
    // Headers are refreshed only for documents with this product and a salida at or after idDoc.
    updateDocumentTotals(session, idProducto, idDoc);
}

/** Actualiza el CostoNEX total de facturas, facturas-de-compra y boletas
 *  (filtrando por producto e idDoc del vale de salida cuando no son -1). */
static void updateDocumentTotals(DbSession session, int productoId, int idDoc)
  throws SQLException
{
String sql, filtroFV, filtroFCV, filtroBV, dosp;
DataTable dt;
long nDoc;
int i, tipoDoc, idClienteDoc;
BigDecimal costoTotal;

    // Empty filters mean every document is included.
    filtroFV= "";
    filtroFCV= "";
    filtroBV= "";
    // productoId -1 disables the product filter; otherwise only documents containing the product
    // are summed.
    if (productoId != -1) {
        filtroFV= "AND a.numero IN (SELECT b.nDoc FROM DetalleFV b "
                      +"WHERE b.idProducto="+productoId+") ";
        filtroFCV= "AND a.numero IN (SELECT b.nDoc FROM DetalleFCV b "
                      +"WHERE b.idProducto="+productoId+") ";
        filtroBV= "AND a.numero IN (SELECT b.nDoc FROM DetalleBV b "
                      +"WHERE b.idProducto="+productoId+") ";
    }
    // With idDoc set, documents are joined to their salida vouchers and limited to those at or
    // after that position; -1 sums every document.
    if (idDoc != -1) {
        dosp= "AND c.idDoc>="+idDoc+" ";
        sql="SELECT b.nDoc AS B_NDOC, b.tipoDoc AS B_TIPODOC, a.idCliente AS A_IDCLIENTE, "
            +"SUM(b.costoTotalNEX) "
            +"FROM FacturaV a, DetalleFV b, ValeSalida c "
            +"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idDoc=c.idDocV "
            +dosp+filtroFV
            +"GROUP BY b.nDoc, b.tipoDoc, a.idCliente "
            +"UNION ALL "
            +"SELECT b.nDoc AS B_NDOC, b.tipoDoc AS B_TIPODOC, a.idCliente AS A_IDCLIENTE, "
            +"SUM(b.costoTotalNEX) "
            +"FROM FacturaCV a, DetalleFCV b, ValeSalida c "
            +"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idCliente=b.idCliente AND a.idDoc=c.idDocV "
            +dosp+filtroFCV
            +"GROUP BY b.nDoc, b.tipoDoc, a.idCliente "
            +"UNION ALL "
            +"SELECT b.nDoc AS B_NDOC, b.tipoDoc AS B_TIPODOC, a.idCliente AS A_IDCLIENTE, "
            +"SUM(b.costoTotalNEX) "
            +"FROM BoletaV a, DetalleBV b, ValeSalida c "
            +"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idDoc=c.idDocV "
            +dosp+filtroBV
            +"GROUP BY b.nDoc, b.tipoDoc, a.idCliente "
        +"ORDER BY B_NDOC, B_TIPODOC, A_IDCLIENTE";
    }
    else {
        sql="SELECT b.nDoc AS B_NDOC, b.tipoDoc AS B_TIPODOC, a.idCliente AS A_IDCLIENTE, "
            +"SUM(b.costoTotalNEX) "
            +"FROM FacturaV a, DetalleFV b "
            +"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc "
            +filtroFV
            +"GROUP BY b.nDoc, b.tipoDoc, a.idCliente "
            +"UNION ALL "
            +"SELECT b.nDoc AS B_NDOC, b.tipoDoc AS B_TIPODOC, a.idCliente AS A_IDCLIENTE, "
            +"SUM(b.costoTotalNEX) "
            +"FROM FacturaCV a, DetalleFCV b "
            +"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idCliente=b.idCliente "
            +filtroFCV
            +"GROUP BY b.nDoc, b.tipoDoc, a.idCliente "
            +"UNION ALL "
            +"SELECT b.nDoc AS B_NDOC, b.tipoDoc AS B_TIPODOC, a.idCliente AS A_IDCLIENTE, "
            +"SUM(b.costoTotalNEX) "
            +"FROM BoletaV a, DetalleBV b "
            +"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc "
            +filtroBV
            +"GROUP BY b.nDoc, b.tipoDoc, a.idCliente "
        +"ORDER BY B_NDOC, B_TIPODOC, A_IDCLIENTE";
    }
    dt= DbHelper.query(session, sql);
    System.out.println("Actualizando costos totales de documentos ahora("+dt.rowCount()+")...");
    for (i= 0; i < dt.rowCount(); i++) {
        nDoc= dt.getLong(i, 0);
        tipoDoc= ((Integer)dt.get(i, 1)).intValue();
        idClienteDoc= dt.getInt(i, 2);
        costoTotal= dt.getDecimal(i, 3);
        if (DocumentType.isFacturaVenta(tipoDoc)) {
            // The header receives longValue(), which drops the fractional part, e.g. 1234.99
            // becomes 1234.
            sql="UPDATE FacturaV SET CostoNEX="+costoTotal.longValue()
                +" WHERE numero="+nDoc+" AND tipo="+tipoDoc;
            DbHelper.execute(session, sql);
        }
        else if (DocumentType.isFacturaCompra(tipoDoc)) {
            sql="UPDATE FacturaCV SET CostoNEX="+costoTotal.longValue()
                +" WHERE numero="+nDoc+" AND tipo="+tipoDoc
                +" AND idCliente="+idClienteDoc;
            DbHelper.execute(session, sql);
        }
        else {
            sql="UPDATE BoletaV SET CostoNEX="+costoTotal.longValue()
                +" WHERE numero="+nDoc+" AND tipo="+tipoDoc;
            DbHelper.execute(session, sql);
        }
    }
}

// Recalcula costoNEX y costoTotalNEX de los detalles del documento y su costo total;
// es llamado desde updateDocumentCosts
static void updateDocumentCost(DbSession session, DocumentRef update)
  throws SQLException
{
String sql;
DataTable dt;
BigDecimal costo, cantidad, costoPromedio, costoNetoXUnidad, precioNetoTotal;
int tipo, nItem, i;
long nDoc;

    // Any document type other than sales invoice, purchase invoice or boleta returns without
    // changes.
    if (DocumentType.isFacturaVenta(update.tipo))
        sql="SELECT nDoc, tipoDoc, nItem, cantidad, costoNEX, costoNEXPromedio, tipoCosto "
            +"FROM DetalleFV WHERE nDoc="+update.numero+" AND tipoDoc="+update.tipo;
    else if (DocumentType.isFacturaCompra(update.tipo))
        sql="SELECT nDoc, tipoDoc, nItem, cantidad, costoNEX, costoNEXPromedio, tipoCosto "
            +"FROM DetalleFCV WHERE nDoc="+update.numero+" AND tipoDoc="+update.tipo
            +" AND idCliente="+update.idCliente;
    else if (DocumentType.isBoletaVenta(update.tipo))
        sql="SELECT nDoc, tipoDoc, nItem, cantidad, costoNEX, costoNEXPromedio, tipoCosto "
            +"FROM DetalleBV WHERE nDoc="+update.numero+" AND tipoDoc="+update.tipo;
    else
        return;
    dt= DbHelper.query(session, sql);

    precioNetoTotal= BigDecimal.ZERO;
    for (i= 0; i < dt.rowCount(); i++) {
        nDoc= dt.getLong(i, 0);
        tipo= dt.getInt(i, 1);
        nItem= dt.getInt(i, 2);
        cantidad= dt.getDecimal(i, 3);
        costoNetoXUnidad= dt.getDecimal(i, 4);
        costoPromedio= dt.getDecimal(i, 5);
        // Automatic-cost lines take their average as unit cost; manual-cost lines keep their
        // stored costoNEX.
        if (dt.getInt(i, 6) == DocumentType.COSTO_AUTOMATICO)
            costoNetoXUnidad= costoPromedio;  // el costoNEX se basa en costoPromedio
        // Each line total is scaled to six decimals before being added to the header total.
        costo= Util.scale(cantidad.multiply(costoNetoXUnidad), 6);
        if (DocumentType.isFacturaVenta(tipo)) {
            sql="UPDATE DetalleFV SET costoNEX="+costoNetoXUnidad
                +", costoTotalNEX="+costo
                +" WHERE nDoc="+nDoc+" AND tipoDoc="+tipo
                +" AND nItem="+nItem;
            DbHelper.execute(session, sql);
        }
        else if (DocumentType.isFacturaCompra(tipo)) {
            sql="UPDATE DetalleFCV SET costoNEX="+costoNetoXUnidad
                +", costoTotalNEX="+costo
                +" WHERE nDoc="+nDoc+" AND tipoDoc="+tipo
                +" AND idCliente="+update.idCliente+" AND nItem="+nItem;
            DbHelper.execute(session, sql);
        }
        else {
            sql="UPDATE DetalleBV SET costoNEX="+costoNetoXUnidad
                +", costoTotalNEX="+costo
                +" WHERE nDoc="+nDoc+" AND tipoDoc="+tipo
                +" AND nItem="+nItem;
            DbHelper.execute(session, sql);
        }
        precioNetoTotal= precioNetoTotal.add(costo);
    }
    // actualizar los totales
    if (DocumentType.isFacturaVenta(update.tipo)) {
        // The header receives the full decimal sum of line totals, unlike updateDocumentTotals,
        // which truncates to a long.
        sql="UPDATE FacturaV SET costoNEX="+precioNetoTotal
            +" WHERE numero="+update.numero+" AND tipo="+update.tipo;
    }
    else if (DocumentType.isFacturaCompra(update.tipo)) {
        sql="UPDATE FacturaCV SET costoNEX="+precioNetoTotal
            +" WHERE numero="+update.numero+" AND tipo="+update.tipo
            +" AND idCliente="+update.idCliente;
    }
    else {
        sql="UPDATE BoletaV SET costoNEX="+precioNetoTotal
            +" WHERE numero="+update.numero+" AND tipo="+update.tipo;
    }
    DbHelper.execute(session, sql);
}

// Recalcula el costo promedio de cada producto del documento (DetalleFV)
// y luego sus costos totales
static void updateDocumentCosts(DbSession session, DocumentRef update)
    throws SQLException
{
Vector ids;

    // Product ids are read from DetalleFV lines with tipo=0 for the given numero and tipoDoc; each
    // is averaged first and the document totals are recomputed afterwards.
    ids=  DbHelper.queryColumn(session,
               "SELECT DISTINCT idProducto FROM DetalleFV "
               +"WHERE nDoc="+update.numero+" AND tipoDoc="+update.tipo+" AND tipo=0");
    for (int i= 0; i < ids.size(); i++) {
        updateProductAverageCost(session, update, ((Integer)ids.get(i)).intValue());
    }
    // Runs after the averages so automatic-cost lines pick up the new values.
    updateDocumentCost(session, update);
}

// recalcular costoNEXPromedio del documento según las guías relacionadas
static void updateProductAverageCost(DbSession session,
                                             DocumentRef update, int idProducto)
  throws SQLException
{
String sql;
DataTable dt;
BigDecimal costo, costoTotalp, cantidadp, cantidadTotal, cantidadGuia;
int i;

    // guías relacionadas
    sql="SELECT b.cantidad, b.costoNEX "
        +"FROM GuiaV a, DetalleGV b, DocRelV c "
        +"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idDoc=c.idDoc "
        +"AND c.idDocRel="+update.idDoc+" AND b.idProducto="+idProducto;
    // Quantities and costs of this product on every guía related to the document through DocRelV.
    dt= DbHelper.query(session, sql);

    // cantidadp is the quantity on guías and costoTotalp their value at guía cost.
    cantidadp= dt.sumDecimal(0);
    costoTotalp= BigDecimal.ZERO;
    for (i= 0; i < dt.rowCount(); i++)
        costoTotalp= costoTotalp.add(dt.getDecimal(i, 0).multiply(dt.getDecimal(i, 1)));

    // detalles del documento
    if (DocumentType.isFacturaVenta(update.tipo))
        sql="SELECT a.cantidad, a.costoNEXPromedio, a.tipoCosto FROM DetalleFV a "
            +"WHERE a.nDoc="+update.numero+" AND a.tipoDoc="+update.tipo+" AND a.idProducto="+idProducto;
    else if (DocumentType.isFacturaCompra(update.tipo))
        sql="SELECT a.cantidad, a.costoNEXPromedio, a.tipoCosto FROM DetalleFCV a "
            +"WHERE a.nDoc="+update.numero+" AND a.tipoDoc="+update.tipo
            +" AND a.idCliente="+update.idCliente
            +" AND a.idProducto="+idProducto;
    else {
        sql="SELECT a.cantidad, a.costoNEXPromedio, a.tipoCosto FROM DetalleBV a "
            +"WHERE a.nDoc="+update.numero+" AND a.tipoDoc="+update.tipo+" AND a.idProducto="+idProducto;
    }
    dt= DbHelper.query(session, sql);

    cantidadTotal= dt.sumDecimal(0);
    // Quantity of the document not covered by its guías.
    cantidadGuia= cantidadTotal.subtract(cantidadp);
    BigDecimal costoXUnidadp= BigDecimal.ZERO;
    // The document's current average, taken from its first line of the product, values the
    // uncovered part.
    if (dt.rowCount() > 0)
        costoXUnidadp= dt.getDecimal(0, 1);
    // When the guías cover the whole quantity the average is theirs alone. Example: 4 at 10 and 6
    // at 12 give 112/10 = 11.2. If both quantities are zero this division throws
    // ArithmeticException.
    if (cantidadp.compareTo(cantidadTotal) >= 0) {
        // las guías cubren todo el documento
        costo= costoTotalp.divide(cantidadp, 6, BigDecimal.ROUND_HALF_UP);
    }
    else {
        sql="SELECT numero FROM ValeSalida a, DetalleVS b "
            +"WHERE a.numero=b.nDoc AND a.idDocV="+update.idDoc+" AND b.idProducto="+idProducto;
        // When the document also has its own salida, the uncovered part keeps the current average.
        // Example: guías 4 at 10, document 10 units with average 12 give (40 + 72)/10 = 11.2.
        if (DbHelper.exists(session, sql)) {
            costo= costoTotalp.add( cantidadGuia.multiply(costoXUnidadp))
                        .divide(cantidadTotal, 6, BigDecimal.ROUND_HALF_UP);
        }
        else {
            // Without a salida and without guía quantity there is nothing to average, so the
            // stored value is kept.
            if (cantidadp.compareTo(BigDecimal.ZERO) == 0)
                return;
            costo= costoTotalp.divide(cantidadp, 6, BigDecimal.ROUND_HALF_UP);
        }
    }
    // The new average is written to every line of the product in the document.
    if (DocumentType.isFacturaVenta(update.tipo))
        sql="UPDATE DetalleFV SET CostoNEXPromedio="+costo
            +" WHERE nDoc="+update.numero+" AND tipoDoc="+update.tipo
            +" AND idProducto="+idProducto;
    else if (DocumentType.isFacturaCompra(update.tipo))
        sql="UPDATE DetalleFCV SET CostoNEXPromedio="+costo
        +" WHERE nDoc="+update.numero+" AND tipoDoc="+update.tipo
        +" AND idCliente="+update.idCliente
        +" AND idProducto="+idProducto;
    else {
        sql="UPDATE DetalleBV SET CostoNEXPromedio="+costo
        +" WHERE nDoc="+update.numero+" AND tipoDoc="+update.tipo
        +" AND idProducto="+idProducto;
    }
    DbHelper.execute(session, sql);
}

/** Deja una sola capa de stock/precio con todo el stock actual al costo
 *  <code>cost</code>, vinculada al vale <code>idDoc</code>. */
static void updateStockPrecioLayers(DbSession session, int productId,
                                            int idDoc,
                                            BigDecimal cost)
  throws SQLException
{
String sql;
BigDecimal stock;

    // Both layer tables are emptied first, and the detail table before the layer table.
    sql="DELETE FROM StockPrecioVale WHERE idProducto="+productId;
    DbHelper.execute(session, sql);
    sql="DELETE FROM StockPrecio WHERE idProducto="+productId;
    DbHelper.execute(session, sql);

    stock= ProductoDao.loadStock(session,
                                    productId);
    // With no stock or non-positive stock the product is left with no layers.
    if (stock == null || stock.compareTo(BigDecimal.ZERO) <= 0)
        return;
    // Crear nuevamente
    sql="INSERT INTO StockPrecio (idProducto, nItem, stock, costoNEX) "
        +"VALUES ("+productId+", 1, "+stock+", "+cost+")";
    // The single layer is numbered 1 and holds the whole current stock.
    DbHelper.execute(session, sql);
    sql="INSERT INTO StockPrecioVale (idProducto, nItem, idVale, stock) "
        +"VALUES ("+productId+", 1, "+idDoc+", "+stock+")";
    DbHelper.execute(session, sql);
}

/** Deja una sola capa de stock/precio con todo el stock actual al costo de
 *  la última corrección de costo. */
static void rebuildStockPrecioFromCorrections(DbSession session, int productId)
  throws SQLException
{
String sql;
BigDecimal stock;
int docIdx;
DataTable dt;

    // Same reset as updateStockPrecioLayers, but the cost comes from the latest cost correction.
    sql="DELETE FROM StockPrecioVale WHERE idProducto="+productId;
    DbHelper.execute(session, sql);
    sql="DELETE FROM StockPrecio WHERE idProducto="+productId;
    DbHelper.execute(session, sql);

    stock= ProductoDao.loadStock(session,
                                    productId);
    if (stock == null || stock.compareTo(BigDecimal.ZERO) <= 0)
        return;
    // Crear nuevamente
    sql="SELECT TOP 1 a.idDoc AS A_IDDOC, b.nItem AS B_NITEM, b.costoNEX AS B_PRECIO "
        +"FROM CorreccionCosto a, DetalleCC b "
        +"WHERE a.numero=b.nDoc AND b.idProducto="+productId+" "
        +"ORDER BY A_IDDOC DESC, B_NITEM DESC";
    // The latest correction by position and line supplies the cost and the voucher id; with
    // positive stock the product must have at least one correction for row 0 to exist.
    dt= DbHelper.query(session, sql);

    docIdx= dt.getInt(0, 0);
    BigDecimal precio= dt.getDecimal(0, 2);

    sql="INSERT INTO StockPrecio (idProducto, nItem, stock, costoNEX) "
        +"VALUES ("+productId+", 1, "+stock+", "+precio+")";
    DbHelper.execute(session, sql);
    sql="INSERT INTO StockPrecioVale (idProducto, nItem, idVale, stock) "
        +"VALUES ("+productId+", 1, "+docIdx+", "+stock+")";
    DbHelper.execute(session, sql);
}

// Reconstruir las capas de stock/precio desde los vales de entrada y las correcciones
static void rebuildStockPrecioLayers(DbSession session, int productId)
  throws SQLException
{
String sql;
BigDecimal stock, acum, actualStock;
DataTable dt;
Vector cps1;
ProductCostGroup cp;
ProductCostEntry cv, cvx;
int idVale, q;

    // Layers are rebuilt from scratch on every call, so the result depends only on current stock
    // and voucher history.
    sql="DELETE FROM StockPrecioVale WHERE idProducto="+productId;
    DbHelper.execute(session, sql);
    sql="DELETE FROM StockPrecio WHERE idProducto="+productId;
    DbHelper.execute(session, sql);

    stock= ProductoDao.loadStock(session,
                                    productId);
    if (stock == null || stock.compareTo(BigDecimal.ZERO) <= 0)
        return;

    // obtener todos los vales entrada y las correcciones
    sql="SELECT a.idDoc AS A_IDDOC, b.nItem AS B_NITEM, b.cantidad, b.precioNEX AS B_PRECIO "
        +"FROM ValeEntrada a, DetalleVE b "
        +"WHERE a.numero=b.nDoc AND b.idProducto="+productId+" "
        +"AND b.precioNEX>0 "
        +"UNION ALL "
        +"SELECT a.idDoc AS A_IDDOC, b.nItem AS B_NITEM, -1.0, b.costoNEX AS B_PRECIO "
        +"FROM CorreccionCosto a, DetalleCC b "
        +"WHERE a.numero=b.nDoc AND b.idProducto="+productId+" "
        +"ORDER BY A_IDDOC DESC, B_NITEM DESC";
    // Entries with a positive price and every correction, newest first; corrections report -1 as
    // quantity.
    dt= DbHelper.query(session, sql);

    // Walks back through history filling the current stock, grouping consecutive rows with the
    // same cost into one layer. Example: stock 12 and newest-first rows 5 at 10, 4 at 10, 10 at 8
    // give layer 1 of 9 at 10 and layer 2 of 3 at 8.
    cps1= new Vector();
    acum= BigDecimal.ZERO;
    // del más reciente al más antiguo; cantidad -1 (corrección) toma el stock restante
    for (int i= 0; i < dt.rowCount(); i++) {
        idVale= dt.getInt(i, 0);
        cp= new ProductCostGroup();
        cp.stock= dt.getDecimal(i, 2);
        // A correction (-1, compared regardless of scale) absorbs all stock not yet assigned to
        // newer layers.
        if (cp.stock.compareTo(new BigDecimal(-1)) == 0)
            cp.stock= stock.subtract(acum);
        cp.costo= dt.getDecimal(i, 3);
        cps1.add(cp);
        cp.entries= new Vector();
        cv= new ProductCostEntry();
        cv.idVale= idVale;
        cv.stock= cp.stock;
        cp.entries.add(cv);
        acum= acum.add(cp.stock);
        // If this row alone fills the stock, its amount is cut back to the remainder and the walk
        // ends.
        if (acum.compareTo(stock) >= 0) {
            cp.stock= cv.stock= cv.stock.subtract(acum.subtract(stock));
            break;
        }
        // Agregar los siguientes con igual costo al mismo grupo
        int j= i+1;
        while (true) {
            // Reaching the end of the rows sets i so the outer loop terminates.
            if (j == dt.rowCount()) {
                i= dt.rowCount()-1;
                break;
            }
            q= dt.getInt(j, 0);
            actualStock= dt.getDecimal(j, 2);
            if (dt.getDecimal(j, 3).compareTo(cp.costo) != 0) {
                // A different cost closes the group; i becomes j-1 so the outer loop's increment
                // resumes at row j.
                i= j-1;
                break;
            }
            if (actualStock.compareTo(new BigDecimal(-1)) == 0)
                actualStock= stock.subtract(acum);
            cp.stock= cp.stock.add(actualStock);
            // Another line of the same voucher is added to the current entry instead of creating a
            // new one.
            if (q == idVale)
                cv.stock= cv.stock.add(actualStock);
            else {
                cv= new ProductCostEntry();
                cv.idVale= q;
                cv.stock= actualStock;
                cp.entries.add(cv);
            }
            acum= acum.add(actualStock);
            // Filling the stock here trims both the group and its last entry by the excess, then
            // forces the outer loop to stop.
            if (acum.compareTo(stock) >= 0) {
                cp.stock= cp.stock.subtract(acum.subtract(stock));
                cv.stock= cv.stock.subtract(acum.subtract(stock));
                i= dt.rowCount()-1;
                break;
            }
            j++;
        }
    }

    // Layers are numbered from 1 in the order built, newest first.
    for (int i= 0; i < cps1.size(); i++) {
        cp= (ProductCostGroup)cps1.get(i);
        cp.productId= productId;
        cp.nItem= i+1;
        sql="INSERT INTO StockPrecio (idProducto, nItem, stock, costoNEX) "
            +"VALUES ("+cp.productId+", "+cp.nItem+", "+cp.stock+", "+cp.costo+")";
        DbHelper.execute(session, sql);
        for (int j= 0; j < cp.entries.size(); j++) {
            cvx= (ProductCostEntry)cp.entries.get(j);
            cvx.productId= productId;
            cvx.nItem= cp.nItem;
            // fusionar las entradas contiguas del mismo vale
            while (j+1 < cp.entries.size()) {
                // Adjacent entries for the same voucher are folded into one row before insertion.
                cv= (ProductCostEntry)cp.entries.get(j+1);
                if (cv.idVale != cvx.idVale)
                    break;
                cvx.stock= cvx.stock.add(cv.stock);
                cp.entries.remove(j+1);
            }
            sql="INSERT INTO StockPrecioVale (idProducto, nItem, idVale, stock) "
                +"VALUES ("+cvx.productId+", "+cvx.nItem+", "+cvx.idVale+", "+cvx.stock+")";
            DbHelper.execute(session, sql);
        }
    }
}

public void setManualCost(DbSession session, long docNumber, int docType, int detailNumber,
                                      BigDecimal manualCost)
  throws AppException
{
try {
    DbHelper.beginTransaction(session);
    reutil.Permisos.check(session, 0);

    // cust is passed as -1, so a purchase invoice here is read and its header updated with client
    // -1.
    applyManualCost(session, docNumber, docType, -1,
                                 detailNumber, manualCost);

    DbHelper.commit(session);
} catch (Exception ex) {
    throw DbHelper.rollbackAndWrap(session, ex);
}
}

/** Fija un costo manual (costoNEX/costoNEXManual/costoTotal) sobre el
 *  detalle <code>detailNumber</code> del documento. */
static void applyManualCost(DbSession session, long docNumber, int docType, int cust,
                                    int detailNumber,
                                    BigDecimal manualCost)
  throws SQLException, AppException
{
TaxDocument fc;
DetalleDocumento df;
String sql;

    if (DocumentType.isFacturaVenta(docType)) {
        fc= InvoiceService.find(session, docNumber, docType);
        if (fc == null)
            throw new AppException("YA NO EXISTE la factura referenciada.");
        // detailNumber is 1-based.
        df= (DetalleDocumento)fc.detalles.get(detailNumber-1);
        // Only lines of tipo 0 are product lines; other lines cannot take a cost.
        if (df.tipo != 0)
            throw new AppException("El detalle referenciado NO CORRESPONDE A UN PRODUCTO");
        df.costoManual= manualCost;
        df.costoNex= manualCost;
        df.tipoCosto= DocumentType.COSTO_MANUAL;
        // The line total and document total written below are read back after fc.recalculate(), so
        // this call must precede the UPDATEs.
        fc.recalculate();

        sql="UPDATE DetalleFV SET "
            +"costoNEX="+df.costoNex+", "
            +"costoNEXManual="+df.costoNex+", "
            +"costoTotalNEX="+df.costoTotalNEX+", "
            +"tipoCosto="+df.tipoCosto
            +" WHERE nDoc="+docNumber+" AND tipoDoc="+docType
            +" AND nItem="+detailNumber;
        DbHelper.execute(session, sql);

        sql="UPDATE FacturaV SET "
            +"CostoNEX="+fc.totales.costoNEX+" "
            +"WHERE numero="+docNumber+" AND tipo="+docType;
        DbHelper.execute(session, sql);
    }
    else if (DocumentType.isFacturaCompra(docType)) {

        // For purchase invoices the detail row is matched by the line's own idCliente, while the
        // header uses cust.
        fc= PurchaseInvoiceDao.loadWithDetails(session, docNumber, docType, cust);
        if (fc == null)
            throw new AppException("YA NO EXISTE la factura-de-compra referenciada.");
        df= (DetalleDocumento)fc.detalles.get(detailNumber-1);
        if (df.tipo != 0)
            throw new AppException("El detalle referenciado NO CORRESPONDE A UN PRODUCTO");
        df.costoManual= manualCost;
        df.costoNex= manualCost;
        df.tipoCosto= DocumentType.COSTO_MANUAL;
        fc.recalculate();

        // costoNEX and costoNEXManual both receive the manual cost, and tipoCosto marks the line
        // manual so the automatic cost passes skip it.
        sql="UPDATE DetalleFCV SET "
            +"costoNEX="+df.costoNex+", "
            +"costoNEXManual="+df.costoNex+", "
            +"costoTotalNEX="+df.costoTotalNEX+", "
            +"tipoCosto="+df.tipoCosto
            +" WHERE nDoc="+docNumber+" AND tipoDoc="+docType
            +" AND idCliente="+df.idCliente+" AND nItem="+detailNumber;
        DbHelper.execute(session, sql);

        sql="UPDATE FacturaCV SET "
            +"CostoNEX="+fc.totales.costoNEX+" "
            +"WHERE numero="+docNumber+" AND tipo="+docType
            +" AND idCliente="+cust;
        DbHelper.execute(session, sql);
    }
    else {
        // Any document type that is not a sales or purchase invoice is treated as a boleta.
        fc= BoletaService.loadBoletaDetail(session, docNumber, docType);
        if (fc == null)
            throw new AppException("YA NO EXISTE la boleta referenciada.");
        df= (DetalleDocumento)fc.detalles.get(detailNumber-1);
        if (df.tipo != 0)
            throw new AppException("El detalle referenciado NO CORRESPONDE A UN PRODUCTO");
        df.costoManual= manualCost;
        df.costoNex= manualCost;
        df.tipoCosto= DocumentType.COSTO_MANUAL;
        fc.recalculate();

        sql="UPDATE DetalleBV SET "
            +"costoNEX="+df.costoNex+", "
            +"costoNEXManual="+df.costoNex+", "
            +"costoTotalNEX="+df.costoTotalNEX+", "
            +"tipoCosto="+df.tipoCosto
            +" WHERE nDoc="+docNumber+" AND tipoDoc="+docType
            +" AND nItem="+detailNumber;
        DbHelper.execute(session, sql);

        sql="UPDATE BoletaV SET "
            +"CostoNEX="+fc.totales.costoNEX+" "
            +"WHERE numero="+docNumber+" AND tipo="+docType;
        DbHelper.execute(session, sql);
    }
}

public void resetCost(DbSession session, long docNumber, int docType, int detailNumber)
  throws AppException
{
try {
    DbHelper.beginTransaction(session);
    reutil.Permisos.check(session, 0);

    // As with setManualCost, cust is -1.
    applyResetCost(session, docNumber, docType, -1,
                               detailNumber);

    DbHelper.commit(session);
} catch (Exception ex) {
    throw DbHelper.rollbackAndWrap(session, ex);
}
}

/** Restablece el costo de un detalle al costo promedio (costo automático). */
static void applyResetCost(DbSession session, long docNumber, int docType, int cust,
                                   int detailNumber)
  throws SQLException, AppException
{
TaxDocument fc;
DetalleDocumento df;
String sql;

    if (DocumentType.isFacturaVenta(docType)) {
        fc= InvoiceService.find(session, docNumber, docType);
        if (fc == null)
            throw new AppException("YA NO EXISTE la factura referenciada.");
        df= (DetalleDocumento)fc.detalles.get(detailNumber-1);
        if (df.tipo != 0)
            throw new AppException("El detalle referenciado NO CORRESPONDE A UN PRODUCTO");
        // Clears the manual cost, restores the stored average as unit cost and marks the line
        // automatic, so later cost passes update it again.
        df.costoManual= BigDecimal.ZERO;
        df.costoNex= df.costoPromedio;
        df.tipoCosto= DocumentType.COSTO_AUTOMATICO;
        fc.recalculate();

        sql="UPDATE DetalleFV SET "
            +"costoNEX="+df.costoNex+", "
            +"costoNEXManual="+df.costoManual+", "
            +"costoTotalNEX="+df.costoTotalNEX+", "
            +"tipoCosto="+df.tipoCosto
            +" WHERE nDoc="+docNumber+" AND tipoDoc="+docType
            +" AND nItem="+detailNumber;
        DbHelper.execute(session, sql);

        sql="UPDATE FacturaV SET "
            +"CostoNEX="+fc.totales.costoNEX+" "
            +"WHERE numero="+docNumber+" AND tipo="+docType;
        DbHelper.execute(session, sql);
    }
    else if (DocumentType.isFacturaCompra(docType)) {

        // Same structure as the sales-invoice branch, with the client in both detail and header
        // keys.
        fc= PurchaseInvoiceDao.loadWithDetails(session, docNumber, docType, cust);
        if (fc == null)
            throw new AppException("YA NO EXISTE la factura-de-compra referenciada.");
        df= (DetalleDocumento)fc.detalles.get(detailNumber-1);
        if (df.tipo != 0)
            throw new AppException("El detalle referenciado NO CORRESPONDE A UN PRODUCTO");
        df.costoManual= BigDecimal.ZERO;
        df.costoNex= df.costoPromedio;
        df.tipoCosto= DocumentType.COSTO_AUTOMATICO;
        fc.recalculate();

        sql="UPDATE DetalleFCV SET "
            +"costoNEX="+df.costoNex+", "
            +"costoNEXManual="+df.costoManual+", "
            +"costoTotalNEX="+df.costoTotalNEX+", "
            +"tipoCosto="+df.tipoCosto
            +" WHERE nDoc="+docNumber+" AND tipoDoc="+docType
            +" AND idCliente="+cust+" AND nItem="+detailNumber;
        DbHelper.execute(session, sql);

        sql="UPDATE FacturaCV SET "
            +"CostoNEX="+fc.totales.costoNEX+" "
            +"WHERE numero="+docNumber+" AND tipo="+docType
            +" AND idCliente="+cust;
        DbHelper.execute(session, sql);
    }
    else {
        fc= BoletaService.loadBoletaDetail(session, docNumber, docType);
        if (fc == null)
            throw new AppException("YA NO EXISTE la boleta referenciada.");
        df= (DetalleDocumento)fc.detalles.get(detailNumber-1);
        if (df.tipo != 0)
            throw new AppException("El detalle referenciado NO CORRESPONDE A UN PRODUCTO");
        df.costoManual= BigDecimal.ZERO;
        df.costoNex= df.costoPromedio;
        df.tipoCosto= DocumentType.COSTO_AUTOMATICO;
        fc.recalculate();

        sql="UPDATE DetalleBV SET "
            +"costoNEX="+df.costoNex+", "
            +"costoNEXManual="+df.costoManual+", "
            +"costoTotalNEX="+df.costoTotalNEX+", "
            +"tipoCosto="+df.tipoCosto
            +" WHERE nDoc="+docNumber+" AND tipoDoc="+docType
            +" AND nItem="+detailNumber;
        DbHelper.execute(session, sql);

        sql="UPDATE BoletaV SET "
            +"CostoNEX="+fc.totales.costoNEX+" "
            +"WHERE numero="+docNumber+" AND tipo="+docType;
        DbHelper.execute(session, sql);
    }
}

public Vector expandProductList(DbSession session, int c, DocumentRef v, Vector productRefs)
  throws AppException
{
try {
    Vector consolidated;

    // Read-only: no data is written, and a failure is still routed through rollbackAndWrap.
    DbHelper.beginRead(session);
    reutil.Permisos.check(session, 0);

    consolidated= explodeComponents(session, productRefs);

    DbHelper.endRead(session);
    return consolidated;
} catch (Exception ex) {
    throw DbHelper.rollbackAndWrap(session, ex);
}
}

/** Expande los productos indicados y luego reemplaza los que no llevan
 *  stock por sus componentes. */
static Vector expandWithComponents(DbSession session, Vector det)
    throws SQLException, AppException
{
// Products are first expanded by ProductRef.expand and then kits are replaced by their components.
return explodeComponents(session, ProductRef.expand(det, true, false));
}

/** Consolida <code>productRefs</code> y reemplaza cada producto que no
 *  lleva stock por sus componentes, multiplicando las cantidades. */
static Vector explodeComponents(DbSession session, Vector productRefs)
    throws SQLException, AppException
{
BigDecimal cantidad;
Vector v, vector;
int catProd;
ProductRef detx, det2;

    // The input is consolidated first, so each product appears once before kit replacement.
    v= ProductRef.consolidate(productRefs);
    for (int i= 0; i != v.size(); i++) {
        detx= (ProductRef)v.get(i);
        // -1 means the product no longer exists, 1 means it carries stock and stays; any other
        // value replaces it by its components.
        catProd= ProductoDao.queryLlevaStock(session, detx.productId);

        if (catProd == -1)
            throw new AppException("YA NO EXISTE un producto de los indicados");
        if (catProd == 1) // lleva stock: se deja tal cual
            continue;

        // The kit is removed in place, and its components are inserted at the same index.
        vector= ProductoDao.queryStockEntries(session, detx.productId, true);
        cantidad= detx.quantity;
        v.removeElementAt(i);
        // A kit with no components is simply dropped; stepping i back makes the next element, now
        // at index i, be examined.
        if (vector.size() == 0) {
            i--;
            continue;
        }
        for (int j= 0; j != vector.size(); j++) {
            facturacion.ent.ProductComponent dbr= (facturacion.ent.ProductComponent)vector.get(j);
            det2= new ProductRef();
            det2.productId= dbr.idProductoEs;
            // Component quantity is its per-kit quantity times the kit quantity, scaled to six
            // decimals with trailing zeros stripped, e.g. 0.5 per kit × 3 kits = 1.5.
            det2.quantity= dbr.cantidad.multiply(cantidad);
            det2.quantity = Util.stripZeros(Util.scale(det2.quantity, 6));
            v.insertElementAt(det2, i+j);
        }
        // i skips past the inserted components, so components are not expanded again and are not
        // re-consolidated; a component shared by two kits appears twice.
        i+= vector.size()-1;
    }
    return v;
}

public Vector expandGuideProducts(DbSession session, Vector refs)
    throws AppException
{
try {
    Vector consolidado;

    DbHelper.beginRead(session);
    reutil.Permisos.check(session, 0);

    // Read-only wrapper around loadGuideProducts.
    consolidado= loadGuideProducts(session, refs);

    DbHelper.endRead(session);
    return consolidado;
} catch (Exception ex) {
    throw DbHelper.rollbackAndWrap(session, ex);
}
}

/** Devuelve todos los productos involucrados en las guías de venta
 *  <code>refs</code>. */
static Vector loadGuideProducts(DbSession session, Vector refs)
    throws AppException, SQLException
{
Vector v;
DocumentRef ref;
DataTable dt;
ProductRef det;
long nDoc;
int tipo;

    v= new Vector();
    for (int ig= 0; ig < refs.size(); ig++) {
        ref= (DocumentRef)refs.get(ig);

        nDoc= ref.numero;
        tipo= ref.tipo;
        // Sales-guía lines in line order; lines with idProducto 0 are not products and are
        // skipped.
        dt= DbHelper.query(session,
                          "SELECT cantidad, idProducto FROM DetalleGV "
                          +"WHERE NDoc="+nDoc+" AND tipoDoc="+tipo+" AND idProducto<>0 "
                          +"ORDER BY nItem");
        for (int i= 0; i < dt.rowCount(); i++) {
            det= new ProductRef();
            det.quantity= dt.getDecimal(i, 0);
            det.productId= ((Integer)dt.get(i, 1)).intValue();
            v.add(det);
        }
    } // for each guia
    // Lines from all guías are combined before consolidation and kit replacement.
    return explodeComponents(session, v);
}

public Vector expandPurchaseGuideProducts(DbSession session, Vector refs)
    throws AppException
{
try {
    Vector consolidado;

    DbHelper.beginRead(session);
    reutil.Permisos.check(session, 0);

    // Read-only wrapper around loadPurchaseGuideProducts.
    consolidado= loadPurchaseGuideProducts(session, refs);

    DbHelper.endRead(session);
    return consolidado;
} catch (Exception ex) {
    throw DbHelper.rollbackAndWrap(session, ex);
}
}

/** Devuelve todos los productos involucrados en las guías de compra
 *  <code>refs</code>. */
static Vector loadPurchaseGuideProducts(DbSession session, Vector refs)
    throws AppException, SQLException
{
Vector productRefs;
DocumentRef ref;
DataTable dt;
ProductRef det;
long nDoc;
int tipo, proveedorId;

    productRefs= new Vector();
    for (int ig= 0; ig < refs.size(); ig++) {
        ref= (DocumentRef)refs.get(ig);

        nDoc= ref.numero;
        tipo= ref.tipo;
        proveedorId= ref.idProveedor;
        // Purchase guías are also keyed by supplier, so IdProveedor is part of the filter.
        dt= DbHelper.query(session,
                          "SELECT cantidad, idProducto FROM DetalleGC "
                          +"WHERE NDoc="+nDoc+" AND tipoDoc="+tipo
                          +" AND IdProveedor="+proveedorId+" AND idProducto<>0 "
                          +"ORDER BY nItem");
        for (int i= 0; i < dt.rowCount(); i++) {
            det= new ProductRef();
            det.quantity= dt.getDecimal(i, 0);
            det.productId= ((Integer)dt.get(i, 1)).intValue();
            productRefs.add(det);
        }
    } // for each guia
    return explodeComponents(session, productRefs);
}

}
