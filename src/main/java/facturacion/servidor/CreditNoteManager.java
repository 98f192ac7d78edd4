/*
 * Reads, creates, edits, renumbers, annuls and deletes credit notes kept in NotaCV and their child
 * rows in DetalleNCV, ImpDetNCV, ImpDocNCV, AsigCCDetNCV and CuadreNCV, along with the symmetric
 * links in DocRelV. Each public method follows the same pattern. It opens a read or write
 * transaction on the DbSession, loads permissions, calls the static helpers and then commits or
 * ends the read; any exception goes through DbHelper.wrapError and is rethrown. Reading runs
 * through loadNoteHeader, then loadNote, then readDetail. Writing runs through persistNote for new
 * notes, applyNoteChanges for edits, deleteNoteRecords for removal and insertNoteRow for bare
 * annulled-folio rows. The static helpers open no transaction, so they rely on their caller having
 * already begun one on the same session.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.AbonoAsociado;
import facturacion.ent.AccountingPeriod;
import facturacion.ent.AsignacionCentroCosto;
import facturacion.ent.CotizacionRef;
import facturacion.ent.CuadreNotaVenta;
import facturacion.ent.DetailBalance;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.Product;
import facturacion.ent.Referencia;
import facturacion.ent.SalesBook;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.Util;

public class CreditNoteManager {

    // ================================================================
    // Local helper methods
    // ================================================================

    static void refreshCostCenters(DbSession session, long numero, int tipo, int depth) throws SQLException {
        // Limita la propagación encadenada hacia notas de débito
        if (depth == 3) {
            // A call that arrives with depth 3 returns before loading anything, so this note's
            // AsigCCDetNCV rows stay exactly as stored. Every recursive hop through
            // DebitNoteService passes depth + 1.
            return;
        }
        // Reloads the full note with its details, allocations and cuadres so that cost centers are
        // recomputed from the stored data. The note must exist, because the loop dereferences the
        // result without a null check.
        TaxDocument vc = loadNote(session, numero, tipo);
        for (int i = 0; i < vc.detalles.size(); i++) {
            DetalleDocumento dv = (DetalleDocumento) vc.detalles.get(i);
            // Only item lines have their cost center recomputed. Allocations on other line types
            // are still deleted and re-inserted below with the values just loaded.
            if (Product.isItem(dv.tipo)) {
                // Order of precedence for the center: an invoice named on the line itself; then,
                // when the line has no boleta, the first cuadre that names an invoice, boleta or
                // debit-note line; otherwise the boleta on the line. For example, a line with
                // nDocF=0, nDocB=0 and a single cuadre pointing at a debit-note item takes its
                // center from that item's AsigCCDetNDV row.
                if (dv.nDocF != 0) {
                    int idCC = DbHelper.queryInt(session, "SELECT idCentroCosto FROM FacturaV WHERE " +
                                                          "numero=" + dv.nDocF + " AND tipo=" + dv.tipoDocF);
                    // Only the first allocation of the line is overwritten. Any further
                    // allocations keep the centers they were loaded with.
                    dv.asignacionesCC.get(0).idCentroCosto = idCC;
                }
                else if (dv.nDocB <= 0) {
                    // Cuadres come in nSubItem order from readDetail. The first cuadre with a
                    // nonzero invoice, boleta or debit-note reference decides the center, and
                    // break stops the scan there.
                    for (int j = 0; j < dv.cuadres.size(); j++) {
                        DetailBalance cuadre = (DetailBalance) dv.cuadres.get(j);
                        if (cuadre.nDocF != 0) {
                            int idCC = DbHelper.queryInt(session, "SELECT idCentroCosto FROM FacturaV WHERE " +
                                                                  "numero=" + cuadre.nDocF + " AND tipo=" + cuadre.tipoDocF);
                            dv.asignacionesCC.get(0).idCentroCosto = idCC;
                            break;
                        }
                        if (cuadre.nDocB != 0) {
                            int idCC = DbHelper.queryInt(session, "SELECT idCentroCosto FROM BoletaV WHERE " +
                                                                  "numero=" + cuadre.nDocB + " AND tipo=" + cuadre.tipoDocB);
                            dv.asignacionesCC.get(0).idCentroCosto = idCC;
                            break;
                        }
                        if (cuadre.nDocNd != 0) {
                            // Debit-note sources are looked up per item in the debit note's own
                            // allocation table, not in its header, because the center is kept at
                            // the item level there.
                            int idCC = DbHelper.queryInt(session, "SELECT idCentroCosto FROM AsigCCDetNDV WHERE " +
                                                                  "nDoc=" + cuadre.nDocNd + " AND tipoDoc=" + cuadre.tipoDocNd + " AND nItem=" + cuadre.nItemNd);
                            dv.asignacionesCC.get(0).idCentroCosto = idCC;
                            break;
                        }
                    }
                    // recalcularAsignaciones runs only on this branch, after the cuadre scan, and
                    // covers the whole note. The direct-invoice and direct-boleta branches do not
                    // call it.
                    vc.recalcularAsignaciones();
                }
                else {
                    int idCC = DbHelper.queryInt(session, "SELECT idCentroCosto FROM BoletaV WHERE " +
                                                          "numero=" + dv.nDocB + " AND tipo=" + dv.tipoDocB);
                    dv.asignacionesCC.get(0).idCentroCosto = idCC;
                }
            }
        }
        // Allocations are replaced wholesale. The delete must come before
        // insertCostCenterAllocations, or the new rows would sit next to the old ones under the
        // same note key.
        DbHelper.execute(session, "DELETE FROM AsigCCDetNCV WHERE nDoc=" + vc.numero + " AND tipoDoc=" + vc.tipo);
        insertCostCenterAllocations(session, vc);
        // Once this note is rewritten, each debit note linked to it is recalculated in turn with
        // depth + 1. Those recalculations can come back here, which is why the depth guard exists.
        for (int i = 0; i < vc.docRefs.size(); i++) {
            DocumentRef rel = (DocumentRef) vc.docRefs.get(i);
            if (DocumentType.isNotaDebito(rel.tipo)) {
                DebitNoteService.recalculateCostCenters(session, rel.numero, rel.tipo, depth + 1);
            }
        }
    }

    /**
     * Writes one AsigCCDetNCV row for each allocation of each detail. The key columns are taken
     * from the allocation's own nDoc, tipoDoc and nItem fields, not from the note. Callers must
     * clear the note's previous rows first, as refreshCostCenters does.
     */
    static void insertCostCenterAllocations(DbSession session, TaxDocument ncv) throws SQLException {
        for (int i = 0; i < ncv.getDetalles().size(); i++) {
            DetalleDocumento dv = (DetalleDocumento) ncv.getDetalles().get(i);
            for (int j = 0; j < dv.asignacionesCC.size(); j++) {
                AsignacionCentroCosto ac = dv.asignacionesCC.get(j);
                DbHelper.execute(session,
                    "INSERT INTO AsigCCDetNCV (nDoc, tipoDoc, nItem, idCentroCosto, cantidad, cantidadInf, precioTotal, " +
                    "precioTotalNEX, precioTotalBruto, precioTotalNEXAjustado, precioTotalBrutoAjustado) VALUES (" +
                    ac.nDoc + ", " + ac.tipoDoc + ", " + ac.nItem + ", " + ac.idCentroCosto + ", " +
                    ac.cantidad + ", " + ac.cantidadInf + ", " + ac.precioTotal + ", " +
                    ac.precioTotalNex + ", " + ac.precioTotalBruto + ", " +
                    ac.precioTotalNexAjustado + ", " + ac.precioTotalBrutoAjustado + ")");
            }
        }
    }

    /**
     * These four helpers delete every CuadreNCV row that balances against the given source
     * document: by invoice, debit note, boleta or the nDocLF/tipoDocLF columns. The rows are
     * removed across all credit notes, not only those of one note.
     */
    static void deleteCuadreByInvoice(DbSession session, long nDocF, int tipoDocF) throws SQLException {
        DbHelper.execute(session, "DELETE FROM CuadreNCV WHERE nDocF=" + nDocF + " AND tipoDocF=" + tipoDocF);
    }

    static void deleteCuadreByDebitNote(DbSession session, long nDocND, int tipoDocND) throws SQLException {
        DbHelper.execute(session, "DELETE FROM CuadreNCV WHERE nDocND=" + nDocND + " AND tipoDocND=" + tipoDocND);
    }

    static void deleteCuadreByBoleta(DbSession session, long nDocB, int tipoDocB) throws SQLException {
        DbHelper.execute(session, "DELETE FROM CuadreNCV WHERE nDocB=" + nDocB + " AND tipoDocB=" + tipoDocB);
    }

    static void deleteCuadreByLf(DbSession session, long nDocLF, int tipoDocLF) throws SQLException {
        DbHelper.execute(session, "DELETE FROM CuadreNCV WHERE nDocLF=" + nDocLF + " AND tipoDocLF=" + tipoDocLF);
    }

    /**
     * Checks whether the credit note exists.
     */
    static boolean existsCreditNote(DbSession session, long numero, int tipo) throws SQLException {
        // Matches on Numero and Tipo only. An annulled placeholder row written by insertNoteRow
        // therefore counts as an existing note, which blocks reusing its number.
        return DbHelper.exists(session,
                "SELECT Numero FROM NotaCV WHERE Numero=" + numero + " AND Tipo=" + tipo);
    }

    // ================================================================
    // CRUD operations
    // ================================================================

    public void setIvaFueraPlazo(DbSession session, long numero, int tipo, boolean quitar) throws AppException {
        try {
            // Works only on the header row. The guard below treats annulled notes and errata or
            // price-correction notes as stale and refuses to change them.
            DbHelper.beginUpdate(session);
            Permisos.loadPermissions(session, 0);
            TaxDocument vc = loadNoteHeader(session, numero, tipo);
            if (vc == null || vc.anulada == 1 || vc.modalidad == TaxDocument.ERRATAS ||
                vc.modalidad == TaxDocument.CORRECCION_PRECIOS) {
                throw AppException.staleRecord();
            }
            // A book whose estado is not 1 is reported as not open. The flag can only be changed
            // while the note's sales book is in that state.
            SalesBook libro = BookQueries.readLibro(session, vc.idLibro);
            if (libro.estado != 1) {
                throw new AppException("El libro de venta de " + libro.describir() + " NO se encuentra abierto");
            }
            // With quitar true the late-IVA amount is cleared to 0. Otherwise it copies the note's
            // whole IVA as a long, so any fraction is dropped; an iva of 19000 stores
            // ivaFueraPlazo=19000.
            long ivaFueraPlazo = quitar ? 0L : vc.totales.iva.longValue();
            DbHelper.execute(session, "UPDATE NotaCV SET ivaFueraPlazo=" + ivaFueraPlazo +
                             " WHERE numero=" + numero + " AND tipo=" + tipo);
            DbHelper.endRead(session);
        }
        catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    public void relateDocument(DbSession session, long numero, int tipo, int idDocRel) throws AppException {
        try {
            // Write transaction wrapper: checks and link insertion happen in linkDocument, and
            // everything commits together or goes through wrapError.
            DbHelper.beginWrite(session);
            Permisos.loadPermissions(session, 0);
            linkDocument(session, numero, tipo, idDocRel);
            DbHelper.commit(session);
        }
        catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    public void unrelateDocument(DbSession session, long numero, int tipo, int idDocRel) throws AppException {
        try {
            // Write transaction wrapper around unlinkDocument. The commit covers both DocRelV
            // deletions.
            DbHelper.beginWrite(session);
            Permisos.loadPermissions(session, 0);
            unlinkDocument(session, numero, tipo, idDocRel);
            DbHelper.commit(session);
        }
        catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    static void unlinkDocument(DbSession session, long numero, int tipo, int idDocRel)
            throws SQLException, AppException {
        // The note must exist and must not be annulled. The other document only has to exist in
        // the sales document registry; its type and client are not checked when unlinking.
        TaxDocument vc = loadNote(session, numero, tipo);
        if (vc == null) {
            throw new AppException("YA NO EXISTE la " + DocumentType.getNombre(tipo) + " N°" + numero);
        }
        if (vc.anulada == 1) {
            throw new AppException("La " + DocumentType.getNombre(tipo) + " N°" + numero + " está ANULADA");
        }
        if (DteImporter.loadSalesDocument(session, idDocRel) == null) {
            throw new AppException("YA NO EXISTE el documento al que se iba a dejar de relacionar");
        }
        // Links are stored as a pair of rows, one in each direction. Both must go, or the other
        // document would still list this note as related.
        DbHelper.execute(session, "DELETE FROM DocRelV WHERE idDoc=" + vc.idDoc + " AND idDocRel=" + idDocRel);
        DbHelper.execute(session, "DELETE FROM DocRelV WHERE idDoc=" + idDocRel + " AND idDocRel=" + vc.idDoc);
    }

    static void linkDocument(DbSession session, long numero, int tipo, int idDocRel)
            throws SQLException, AppException {
        // Preconditions for linking, in order: the note exists and is not annulled; the other
        // document exists; both have the same client; the other document is an invoice; and the
        // note's modalidad is ERRATAS.
        TaxDocument vc = loadNote(session, numero, tipo);
        if (vc == null) {
            throw new AppException("YA NO EXISTE la " + DocumentType.getNombre(tipo) + " N°" + numero);
        }
        if (vc.anulada == 1) {
            throw new AppException("La " + DocumentType.getNombre(tipo) + " N°" + numero + " está ANULADA");
        }
        DocumentRef doc = DteImporter.loadSalesDocument(session, idDocRel);
        if (doc == null) {
            throw new AppException("YA NO EXISTE el documento al que se iba a relacionar");
        }
        if (doc.idCliente != vc.idCliente) {
            throw new AppException("El CLIENTE NO ES EL MISMO en ambos documentos");
        }
        if (!DocumentType.isFactura(doc.tipo)) {
            throw new AppException("No se puede relacionar con dicho documento.");
        }
        if (vc.modalidad != TaxDocument.ERRATAS) {
            throw new AppException("La Nota de Crédito no es por fe de erratas. Sólo puede indicar Factura a nivel de detalles.");
        }
        if (vc.modalidad == TaxDocument.ERRATAS) {
            // Any existing links of the note, in either direction, are erased first. After this,
            // an errata note is related to exactly the one invoice given here.
            DbHelper.execute(session, "DELETE FROM DocRelV WHERE idDoc=" + vc.idDoc + " OR idDocRel=" + vc.idDoc);
        }
        // Inserts the symmetric pair, matching the two-row convention that unlinkDocument and the
        // relation loop in persistNote follow.
        DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (" + vc.idDoc + "," + doc.idDoc + ")");
        DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (" + doc.idDoc + "," + vc.idDoc + ")");
    }

    public long nextNumber(DbSession session, int tipo, int idSucursal) throws AppException {
        try {
            DbHelper.beginRead(session);
            // Para documentos DTE se usa el folio disponible
            if (Configuracion.electronicaActiva && DocumentType.isDte(session, tipo)) {
                long folioDte = CafManager.nextAvailableFolio(session, tipo, idSucursal);
                DbHelper.endRead(session);
                return folioDte;
            }
            // findFreeFolio receives two candidates: one past the last folio for the type and one
            // past the last folio of the branch. For example, a last folio of 120 and a branch
            // last of 87 pass 121 and 88.
            int nuevonumero = FolioManager.findFreeFolio(session, FolioManager.getLastFolio(session, tipo) + 1,
                FolioManager.getLastBranchFolio(session, tipo, idSucursal) + 1, tipo, idSucursal);
            DbHelper.endRead(session);
            return nuevonumero;
        } catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    public TaxDocument getCreditNote(DbSession session, long numero, int tipo)
            throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.loadPermissions(session, 0);
            // Returns null when no NotaCV row matches; the read is still ended normally.
            TaxDocument vc = loadNote(session, numero, tipo);
            DbHelper.endRead(session);
            return vc;
        }
        catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    public TaxDocument getCreditNoteWithCuadres(DbSession session, long numero, int tipo)
            throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.loadPermissions(session, 0);
            TaxDocument vc = loadNote(session, numero, tipo);
            // Returns null for a missing note, for an errata note, and when the note's tipo equals
            // TaxDocument.ANULA_DOCUMENTO. Otherwise it fills reference data into each item line
            // that has cuadres.
            if (vc == null || vc.modalidad == TaxDocument.ERRATAS || vc.tipo == TaxDocument.ANULA_DOCUMENTO) {
                DbHelper.endRead(session);
                return null;
            }
            for (int i = 0; i < vc.detalles.size(); i++) {
                DetalleDocumento det = (DetalleDocumento) vc.detalles.get(i);
                if (!Product.isItem(det.tipo)) continue;
                if (det.cuadres.size() == 0) continue;
                // Only the first cuadre of each line provides the reference, even if the line is
                // balanced against several source lines.
                DetailBalance cuadre = (DetailBalance) det.cuadres.get(0);

                DetalleDocumento det2;
                TaxDocument fv;
                // The source is chosen from that cuadre: an invoice line if nDocF > 0, else a
                // boleta line if nDocB > 0, else a debit-note line. The source header is loaded
                // too, for its pricing parameters.
                if (cuadre.nDocF > 0) {
                    det2 = InvoiceService.readDetailLine(session, cuadre.nDocF, cuadre.tipoDocF, cuadre.nItemF);
                    fv = InvoiceService.readInvoiceRow(session, cuadre.nDocF, cuadre.tipoDocF);
                }
                else if (cuadre.nDocB > 0) {
                    det2 = BoletaService.loadDetalleItem(session, cuadre.nDocB, cuadre.tipoDocB, cuadre.nItemB);
                    fv = BoletaService.loadBoletaHeader(session, cuadre.nDocB, cuadre.tipoDocB);
                }
                else {
                    det2 = DebitNoteService.loadDetailLine(session, cuadre.nDocNd, cuadre.tipoDocNd, cuadre.nItemNd);
                    fv = DebitNoteService.readNoteHeader(session, cuadre.nDocNd, cuadre.tipoDocNd);
                }
                // Recomputes the source line's reference prices using the source document's own
                // calculation factor, gross-amount flag and IVA percentage, so they reflect how
                // that document was priced.
                det2.recalcularPrecios(fv.factorCalculo, fv.montosBrutos, fv.totales.porcIva);

                // The reference quantity is copied as is. Prices follow this note's montosBrutos:
                // with 1 the gross reference prices are copied; otherwise the net ones are copied.
                det.cantidadRef = det2.cantidad;
                if (vc.montosBrutos == 1) {
                    det.precioRef = det2.precioRefBruto;
                    det.precioRefNex = det2.precioRefNexBruto;
                }
                else {
                    det.precioRef = det2.precioRefNeto;
                    det.precioRefNex = det2.precioRefNexNeto;
                }

                det2.recalcularPrecios(fv.factorCalculo, fv.montosBrutos, fv.totales.porcIva);

                det.cantidadRef = det2.cantidad;
                if (vc.montosBrutos == 1) {
                    det.precioRef = det2.precioRefBruto;
                    det.precioRefNex = det2.precioRefNexBruto;
                }
                else {
                    det.precioRef = det2.precioRefNeto;
                    det.precioRefNex = det2.precioRefNexNeto;
                }
            }
            DbHelper.endRead(session);
            return vc;
        }
        catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    public TaxDocument getCreditNoteHeader(DbSession session, long numero, int tipo)
            throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.loadPermissions(session, 0);
            // Header only: no detail lines are read, but the related docs, references and document
            // taxes that loadNoteHeader fills are included.
            TaxDocument vc = loadNoteHeader(session, numero, tipo);
            DbHelper.endRead(session);
            return vc;
        }
        catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    // ================================================================
    // Local helper methods
    // ================================================================
    static DetalleDocumento loadDetail(DbSession session, long nDoc, int tipoDoc, int nItem) throws
        SQLException {
        // Fetches one detail line by its full key. Returns null when the line is missing;
        // otherwise it builds the line with readDetail.
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rsDet = stmt.executeQuery(
            "SELECT * FROM DetalleNCV WHERE NDoc=" + nDoc + " AND TipoDoc=" +
            tipoDoc + " AND nItem=" + nItem);
        if (!rsDet.next()) {
            stmt.close();
            return null;
        }
        // readDetail opens its own statement for sub-queries, so it can be called while this
        // result set is positioned on the row.
        DetalleDocumento dv = readDetail(session, rsDet);
        stmt.close();
        return dv;
    }

    /**
     * Maps the current row of the caller's result set into a DetalleDocumento. It then adds the
     * line's taxes, cost-center allocations and cuadres through a separate statement. The caller's
     * result set is not advanced.
     */
    static DetalleDocumento readDetail(DbSession session, ResultSet rsDet) throws SQLException {
        DetalleDocumento dv = new DetalleDocumento();
        dv.nDoc = rsDet.getInt("nDoc");
        dv.tipoDoc = rsDet.getInt("tipoDoc");
        dv.nItem = rsDet.getInt("NItem");
        dv.cantidad = rsDet.getBigDecimal("Cantidad");
        dv.idProducto = rsDet.getInt("IdProducto");
        dv.codigo = rsDet.getString("Codigo");
        dv.unidad = rsDet.getString("Unidad");
        dv.descripcion = rsDet.getString("Descripcion");
        dv.precio = rsDet.getBigDecimal("Precio");
        dv.precioBruto = rsDet.getBigDecimal("PrecioBruto");
        dv.precioNEX = rsDet.getBigDecimal("PrecioNEX");
        dv.precioEnPorc = rsDet.getBigDecimal("PrecioEnPorc");
        dv.precioSobreQue = rsDet.getInt("PrecioSobreQue");
        dv.porcDescuento = rsDet.getBigDecimal("PorcDescuento");
        // MontoDescuento and PrecioTotal are read as long, so any fraction in those columns is
        // lost; the other amounts are read as BigDecimal.
        dv.montoDescuento = new BigDecimal( rsDet.getLong("MontoDescuento"));
        dv.drEnPesos = rsDet.getInt("drEnPesos");
        dv.precioTotal = new BigDecimal( rsDet.getLong("PrecioTotal"));
        dv.precioTotalBruto = rsDet.getBigDecimal("PrecioTotalBruto");
        dv.precioTotalNEX = rsDet.getBigDecimal("PrecioTotalNEX");

        dv.infoImpuestos.exento = rsDet.getInt("Exento");
        dv.tipo = rsDet.getInt("Tipo");
        dv.nDocF = rsDet.getInt("nDocF");
        dv.tipoDocF = rsDet.getInt("tipoDocF");
        dv.nDocB = rsDet.getInt("nDocB");
        dv.tipoDocB = rsDet.getInt("tipoDocB");
        dv.esComiMart = rsDet.getInt("esComiMart");

        // One statement serves three queries in turn. Running the next query on the same Statement
        // closes the previous ResultSet under JDBC, so each result set is fully consumed before
        // the next query.
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rsImp = stmt.executeQuery("SELECT * FROM ImpDetNCV WHERE NDoc=" +
            dv.nDoc + " AND TipoDoc=" + dv.tipoDoc + " AND NItem=" + dv.nItem);
        while (rsImp.next()) {
            ImpuestoDetalle imp = new ImpuestoDetalle();
            imp.idImpuesto = rsImp.getInt("IdImpuesto");
            imp.codigoSII = rsImp.getString("CodigoSII");
            imp.nombre = rsImp.getString("Nombre");
            imp.porcentaje = rsImp.getBigDecimal("Porcentaje");
            imp.tipo = rsImp.getInt("tipo");
            imp.montoXM3 = rsImp.getBigDecimal("montoXM3");
            imp.montoXM3Base = rsImp.getBigDecimal("montoXM3Base");
            dv.infoImpuestos.impuestos.add(imp);
        }
        rsImp.close();

        // The join with CentroCosto keeps only allocations whose center id has a CentroCosto row,
        // sorted by center name for display.
        ResultSet rsAsig = stmt.executeQuery(
            "SELECT a.* FROM AsigCCDetNCV a, CentroCosto b WHERE a.nDoc=" + dv.nDoc +
            " AND a.tipoDoc=" + dv.tipoDoc +
            " AND a.nItem=" + dv.nItem +
            " AND a.idCentroCosto=b.id ORDER BY b.nombre");
        while (rsAsig.next()) {
            AsignacionCentroCosto ac = new AsignacionCentroCosto();
            ac.nDoc = dv.nDoc;
            ac.tipoDoc = dv.tipoDoc;
            ac.nItem = dv.nItem;
            ac.cantidad = rsAsig.getBigDecimal("cantidad");
            ac.cantidadInf = rsAsig.getBigDecimal("cantidadInf");
            ac.idCentroCosto = rsAsig.getInt("idCentroCosto");
            ac.precioTotal = rsAsig.getLong("precioTotal");
            ac.precioTotalBruto = rsAsig.getBigDecimal("precioTotalBruto");
            ac.precioTotalNex = rsAsig.getBigDecimal("precioTotalNEX");
            ac.precioTotalBrutoAjustado = rsAsig.getBigDecimal("precioTotalBrutoAjustado");
            ac.precioTotalNexAjustado = rsAsig.getBigDecimal("precioTotalNEXAjustado");
            dv.asignacionesCC.add(ac);
        }

        // La asignación sin centro de costo queda al final
        if (dv.asignacionesCC.size() > 1 &&
            dv.asignacionesCC.get(0).idCentroCosto == 0) {
            // Rotates the list by moving the first entry to the end. Only the first entry is
            // checked, so with ids [0, 5, 7] the order becomes [5, 7, 0]. A single allocation is
            // left in place.
            dv.asignacionesCC.add(dv.asignacionesCC.get(0));
            dv.asignacionesCC.remove(0);
        }

        rsAsig.close();

        // Cuadres are ordered by nSubItem. refreshCostCenters and getCreditNoteWithCuadres rely on
        // this order when they take the first cuadre.
        ResultSet rsCuad = stmt.executeQuery("SELECT * FROM CuadreNCV WHERE nDoc=" +
                                             dv.nDoc + " AND tipoDoc=" +
                                             dv.tipoDoc + " AND nItem=" +
                                             dv.nItem + " ORDER BY nSubItem");
        while (rsCuad.next()) {
            DetailBalance cuad = new DetailBalance();
            cuad.nDoc = dv.nDoc;
            cuad.tipoDoc = dv.tipoDoc;
            cuad.nItem = dv.nItem;
            cuad.nSubItem = rsCuad.getInt("nSubItem");
            cuad.nDocF = rsCuad.getInt("nDocF");
            cuad.tipoDocF = rsCuad.getInt("tipoDocF");
            cuad.nItemF = rsCuad.getInt("nItemF");
            cuad.nDocB = rsCuad.getInt("nDocB");
            cuad.tipoDocB = rsCuad.getInt("tipoDocB");
            cuad.nItemB = rsCuad.getInt("nItemB");
            cuad.nDocNd = rsCuad.getInt("nDocND");
            cuad.tipoDocNd = rsCuad.getInt("tipoDocND");
            cuad.nItemNd = rsCuad.getInt("nItemND");
            cuad.cantidad = rsCuad.getBigDecimal("cantidad");
            dv.cuadres.add(cuad);
        }

        stmt.close();
        return dv;
    }

    static TaxDocument loadNote(DbSession session, long numero, int tipo) throws
        SQLException {
        // The header is read first; a missing header yields null without running the detail query.
        TaxDocument vc = loadNoteHeader(session, numero, tipo);
        if (vc == null) {
            return null;
        }
        Statement stmt = DbHelper.createStatement(session);
        // Details are appended in NItem order. For each row, readDetail runs its three extra
        // queries on its own statement.
        ResultSet rsDet = stmt.executeQuery("SELECT * FROM DetalleNCV WHERE NDoc=" +
            numero + " AND TipoDoc="+tipo+" ORDER BY NItem");
        while (rsDet.next()) {
            DetalleDocumento dv = readDetail(session, rsDet);
            vc.detalles.add(dv);
        }
        stmt.close();
        return vc;
    }

    static TaxDocument loadNoteHeader(DbSession session, long numero, int tipo) throws
        SQLException {
        // The object is created before the query, but only returned when a row matches; otherwise
        // null is returned.
        TaxDocument vc = new TaxDocument();
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rsVc = stmt.executeQuery("SELECT * FROM NotaCV WHERE " +
                                           "numero=" + numero +" AND tipo="+tipo);
        if (!rsVc.next()) {
            stmt.close();
            return null;
        }
        // tipo and numero come from the arguments rather than the row, since the query already
        // filtered on both.
        vc.tipo = tipo;
        vc.numero = numero;
        vc.idDoc = rsVc.getInt("idDoc");
        vc.idCliente = rsVc.getInt("idCliente");
        vc.modalidad = rsVc.getInt("modalidad");
        vc.idSucursal = rsVc.getInt("idSucursal");
        vc.fechaEmision = DateValue.fromResultSet(rsVc, "FechaEmision");
        vc.fechaVencimiento = DateValue.fromResultSet(rsVc, "FechaVencimiento");
        vc.idUsuarioAgregador = rsVc.getString("idUsuarioAgregador");
        vc.fechaRegistro = DateValue.fromResultSet(rsVc, "fechaRegistro");
        vc.horaRegistro = SqlTime.fromResultSet(rsVc, "horaRegistro");
        // Discount, surcharge and the main totals are read as long and wrapped in BigDecimal, so
        // they carry whole units only. The NEX and gross variants keep their decimal values.
        vc.totales.descuento = new BigDecimal( rsVc.getLong("descuento"));
        vc.totales.descuentoNEX = rsVc.getBigDecimal("descuentoNEX");
        vc.totales.descuentoBruto = rsVc.getBigDecimal("descuentoBruto");
        vc.totales.recargo = new BigDecimal( rsVc.getLong("recargo"));
        vc.totales.recargoNEX = rsVc.getBigDecimal("recargoNEX");
        vc.totales.recargoBruto = rsVc.getBigDecimal("recargoBruto");

        vc.totales.neto = new BigDecimal( rsVc.getLong("Neto"));
        vc.totales.exento = new BigDecimal( rsVc.getLong("Exento"));
        vc.totales.iva = new BigDecimal( rsVc.getLong("Iva"));
        vc.totales.ivaFueraPlazo = new BigDecimal( rsVc.getLong("ivaFueraPlazo"));
        vc.totales.impAdic = new BigDecimal( rsVc.getLong("ImpAdic"));
        vc.totales.monto = new BigDecimal( rsVc.getLong("Monto"));

        vc.montoPagado = rsVc.getBigDecimal("MontoPagado");
        vc.cancelada = rsVc.getInt("Cancelada");
        vc.anulada = rsVc.getInt("Anulada");
        vc.facturas = rsVc.getString("Facturas");
        vc.ordenCompra = rsVc.getString("OrdenCompra");
        vc.condicionPago = rsVc.getString("PA_condicionPago");
        vc.formaPago = rsVc.getInt("PA_formaPago");
        vc.medioPago = rsVc.getString("PA_medioPago");
        vc.codigoTerminos = rsVc.getString("PA_codigoTerminosPago");
        vc.descripcionTerminos = rsVc.getString("PA_descripcionTerminosPago");
        vc.diasPago = rsVc.getInt("PA_diasPago");
        vc.receptor.rut = rsVc.getString("RE_rut");
        vc.receptor.nombre = rsVc.getString("RE_nombre");
        vc.receptor.giro = rsVc.getString("RE_giro");
        vc.receptor.direccion = rsVc.getString("RE_direccion");
        vc.receptor.comuna = rsVc.getString("RE_comuna");
        vc.receptor.idComuna = rsVc.getInt("RE_idComuna");
        vc.receptor.ciudad = rsVc.getString("RE_ciudad");
        vc.receptor.fono = rsVc.getString("RE_fono");
        vc.receptor.fax = rsVc.getString("RE_fax");
        vc.receptor.celular = rsVc.getString("RE_celular");
        vc.receptor.idSucursalCliente = rsVc.getInt("idSucursalCliente");
        vc.despachoA = rsVc.getString("DespachoA");
        vc.atencion = rsVc.getString("Atencion");
        vc.comentario = rsVc.getString("Comentario");
        vc.textoCorreccion = rsVc.getString("TextoCorreccion");
        vc.totales.porcIva = rsVc.getBigDecimal("PorcIva");
        vc.montosBrutos = rsVc.getInt("MontosBrutos");
        vc.idPeriodoContable = rsVc.getInt("idPeriodoContable");
        vc.idCentroCosto = rsVc.getInt("IdCentroCosto");
        vc.idConceptoCont = rsVc.getInt("idConceptoCont");
        vc.idVendedor = rsVc.getInt("IdVendedor");
        vc.obs = rsVc.getString("obs");
        vc.emisor.rut = rsVc.getString("EM_Rut");
        vc.emisor.codigoAdic = rsVc.getString("EM_CodigoAdic");
        vc.emisor.nombre = rsVc.getString("EM_Nombre");
        vc.emisor.giro = rsVc.getString("EM_Giro");
        vc.emisor.email = rsVc.getString("EM_Email");
        vc.emisor.direccion = rsVc.getString("EM_Direccion");
        vc.emisor.comuna = rsVc.getString("EM_Comuna");
        vc.emisor.ciudad = rsVc.getString("EM_Ciudad");
        vc.emisor.fono = rsVc.getString("EM_Fono");
        vc.emisor.fono2 = rsVc.getString("EM_Fono2");
        vc.emisor.nombreSucursal = rsVc.getString("EM_nombreSucursal");
        vc.emisor.codigoSucursal = rsVc.getInt("EM_CodigoSucursal");
        vc.emisor.codigoAdicSucursal = rsVc.getString("EM_CodigoAdicSucursal");
        vc.emisor.codVendedor = rsVc.getString("EM_CodVendedor");
        vc.emisor.celVendedor = rsVc.getString("EM_CelVendedor");
        vc.rutSolicitante = rsVc.getString("rutSolicitante");
        vc.idLibro = rsVc.getInt("idLibro");
        vc.firmaTimbre = rsVc.getString("firmaTimbre");
        vc.firmaDTE = rsVc.getString("firmaDTE");
        vc.fhFirmaTimbre = Timestamp.fromResultSet(rsVc, "fhFirmaTimbre");
        vc.fhFirmaDTE = Timestamp.fromResultSet(rsVc, "fhFirmaDTE");
        vc.digestDTE = rsVc.getString("digestDTE");
        vc.idCertificado = rsVc.getInt("idCertificado");
        vc.maxNCarDescXml = rsVc.getInt("maxNCarDescXML");

        // Related documents and DTE references are loaded by idDoc and by the note's reference.
        // These run other queries on the session while this statement is still open.
        vc.docRefs = DteImporter.getRelatedDocs(session, vc.idDoc);
        vc.referencias = DteImporter.loadDocReferences(session, vc.getRef());

        // The header statement is closed before a second statement reads the document-level taxes.
        stmt.close();
        Statement stmt2 = DbHelper.createStatement(session);
        // Document taxes are ordered by codigoSII, then idImpuesto, and appended to
        // totales.impuestos.
        ResultSet rsImp = stmt2.executeQuery(
            "SELECT * FROM ImpDocNCV WHERE nDoc=" + vc.numero + " AND tipoDoc=" +
            vc.tipo+" ORDER BY codigoSII, idImpuesto");
        while (rsImp.next()) {
            DocTax imp = new DocTax();
            imp.nDoc = vc.numero;
            imp.tipoDoc = vc.tipo;
            imp.idImpuesto = rsImp.getInt("idImpuesto");
            imp.codigoSII = rsImp.getString("codigoSII");
            imp.monto = new BigDecimal( rsImp.getLong("monto"));
            imp.porcentaje = rsImp.getBigDecimal("porcentaje");
            imp.montoXm3 = rsImp.getBigDecimal("montoXM3");
            imp.montoXm3Base = rsImp.getBigDecimal("montoXM3Base");
            imp.tipo = rsImp.getInt("tipo");
            vc.totales.impuestos.add(imp);
        }
        stmt2.close();
        return vc;
    }

    public void updateNote(DbSession session, TaxDocument nota)
        throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.loadPermissions(session, 0);
            // prepararDatos is applied to the incoming note before any comparison. The stored copy
            // loaded next is the reference for every check.
            nota.prepararDatos();
            TaxDocument vc = loadNote(session, nota.numero,nota.tipo);
            if (vc == null) {
              throw new AppException("La nota de crédito "+nota.numero+" ya no existe.");
            }
            // The stale check compares idDoc and anulada with the database row. If the note was
            // deleted and re-registered, or annulled, in the meantime, the edit is refused.
            if (vc.idDoc != nota.idDoc ||
                vc.anulada != nota.anulada) {
                throw AppException.staleRecord();
            }
            DateValue fechaOriginal = vc.fechaEmision;
            // Permission 900 allows any edit. Without it, permission 901 allows an edit only when
            // both the stored and the new emission dates pass isFechaActual. With neither
            // permission the edit is refused.
            if (!Permisos.hasPermission(session, 900)) {
                if (Permisos.hasPermission(session, 901)) {
                    if (!DateFormatter.isFechaActual(fechaOriginal) ||
                        !DateFormatter.isFechaActual(nota.fechaEmision))
                        throw new AppException(
                            "No tiene permiso para modificar nota de crédito de fecha no actual.");
                }
                else {
                    throw new AppException(
                        "No tiene permiso para modificar notas de crédito.");
                }
            }
            // Con período fijo se conserva el período original; si no, ambos períodos deben estar abiertos
            if (nota.idPeriodoContable != vc.idPeriodoContable) {
                // If the period may move, both the new period and the original one must be open
                // for sales. Under mantenerPeriodoOriginal, the requested period is silently
                // replaced by the stored one.
                if (!Configuracion.mantenerPeriodoOriginal) {
                    AccountingPeriod periodoRef;
                    periodoRef = PeriodoContableDao.consultarPeriodo(session, nota.idPeriodoContable);
                    if (periodoRef.cerradoVentas == 1)
                        throw new AppException("El período contable relacionado(" +
                            periodoRef + ") está CERRADO a movimientos de VENTAS.");

                    periodoRef = PeriodoContableDao.consultarPeriodo(session, vc.idPeriodoContable);
                    if (periodoRef.cerradoVentas == 1)
                        throw new AppException(
                            "El período contable relacionado originalmente(" +
                            periodoRef + ") está CERRADO a movimientos de VENTAS.");
                }
                else {
                    nota.idPeriodoContable = vc.idPeriodoContable;
                }
            }

            // The total amount must not change. compareTo ignores scale, so 1000 and 1000.00 count
            // as equal.
            if (vc.totales.monto.compareTo(nota.totales.monto) != 0) {
                throw new AppException("La nota de crédito tiene monto $"+vc.totales.monto+", no es posible modificarlo.");
            }

            // The stored idDoc is copied into the incoming note, so the write below targets the
            // existing sales-document record.
            nota.idDoc = vc.idDoc;

            // A date change needs three things. Holders of permission 3570 must not touch a closed
            // day, old or new. Both dates are checked against date blocks, each at its own branch.
            // A branch change with an unchanged date is checked at both branches.
            if (nota.fechaEmision.comparar(vc.fechaEmision) != 0) {
                if (Permisos.hasPermission(session, 3570)) {
                    if (DayClosing.isClosed(session, nota.fechaEmision))
                        throw new AppException("El día " + nota.fechaEmision +
                                               " se encuentra cerrado c/r a ventas y pagos recibidos. " +
                                               "No tiene permiso para modificar la fecha así.");
                    if (DayClosing.isClosed(session, vc.fechaEmision))
                        throw new AppException("El día " + vc.fechaEmision +
                                               " se encuentra cerrado c/r a ventas y pagos recibidos. " +
                                               "No tiene permiso para modificar la fecha así.");
                }
                //Verifica bloqueo para la nueva fecha
                BlockExceptionService.isDateBlocked(session, nota.tipo, nota.fechaEmision, nota.idSucursal);
                //y para la fecha original
                BlockExceptionService.isDateBlocked(session, nota.tipo, vc.fechaEmision, vc.idSucursal);
            }
            else if (nota.idSucursal != vc.idSucursal) {
                //Verifica bloqueo para la fecha en ambas sucursales
                BlockExceptionService.isDateBlocked(session, nota.tipo, nota.fechaEmision, nota.idSucursal);
                BlockExceptionService.isDateBlocked(session, nota.tipo, vc.fechaEmision, vc.idSucursal);
            }
            // All validation is done before this call; the header, payment terms and item
            // descriptions are written inside the same transaction and committed together.
            applyNoteChanges(session, vc, nota);
            DbHelper.commit(session);
        }
        catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    static void applyNoteChanges(DbSession session, TaxDocument vcOriginal, TaxDocument in) throws AppException, SQLException {
        // Special case: the note is electronic, is a DTE type and already has an SII send. The
        // ledger entry moves to the new branch, and only the fields copied below are taken from
        // the edit.
        if (Configuracion.electronicaActiva &&
            DocumentType.isDte(session, in.tipo) &&
            SiiSender.existsSiiSend(session, in.idDoc)) {
            //Con envío al SII, sobre el documento original sólo se aplican estos cambios:
            DteImporter.updateSalesLedger(session, in.getRef(), vcOriginal.idSucursal, in.idSucursal);
            // From here `in` points at the stored note, and the listed fields are copied onto it
            // from a copy of the edit. For example, an edit of comentario and idVendedor on a sent
            // DTE writes the new idVendedor, while comentario is rewritten with its stored value.
            TaxDocument vcCopia = in.copiar();
            in = vcOriginal;
            in.idSucursal     = vcCopia.idSucursal;
            in.idVendedor     = vcCopia.idVendedor;
            in.emisor.codVendedor = vcCopia.emisor.codVendedor;
            in.emisor.celVendedor = vcCopia.emisor.celVendedor;
            in.cuentaCorriente = vcCopia.cuentaCorriente;
            in.bancoRef = vcCopia.bancoRef;
            in.cuentaRef = vcCopia.cuentaRef;
            in.vendedorAux = vcCopia.vendedorAux;
            in.idConceptoCont = vcCopia.idConceptoCont;
            in.tipoVenta = vcCopia.tipoVenta;
            in.observacionInterna = vcCopia.observacionInterna;
        }
        else {
            // For notes without an SII send, the sales-document record gets the new date and
            // branch through updateSalesDocumentDate.
            DteImporter.updateSalesDocumentDate(session, in.getRef(), vcOriginal.idSucursal, in.idSucursal);
        }
        // Totals are recalculated on the object, but the UPDATE below writes dates, period, text
        // fields, seller, branch and concept only; amounts in NotaCV stay untouched.
        in.calcularMontos();
        DbHelper.execute(session, "UPDATE NotaCV SET " +
                         "FechaEmision='" + DateFormatter.formatSql(in.fechaEmision) + "', " +
                         "FechaVencimiento='" + DateFormatter.formatSql(in.fechaVencimiento) +
                         "',IdPeriodoContable=" + in.idPeriodoContable +
                         ",TextoCorreccion=" + SqlFormat.formatSql(in.textoCorreccion) +
                         ",Atencion=" + SqlFormat.formatSql(in.atencion) + ",Comentario=" + SqlFormat.formatSql(in.comentario) +
                         ",DespachoA=" + SqlFormat.formatSql(in.despachoA) + ",Facturas=" +
                         SqlFormat.formatSql(in.facturas) + ",IdCentroCosto=" + in.idCentroCosto +
                         ",IdVendedor=" + in.idVendedor +
                         ",EM_codVendedor=" + SqlFormat.formatSql(in.emisor.codVendedor) +
                         ",OrdenCompra=" + SqlFormat.formatSql(in.ordenCompra) +
                         ",idSucursal=" + in.idSucursal +
                         ", idConceptoCont=" + in.idConceptoCont +
                         " WHERE Numero=" + in.numero + " AND Tipo=" + in.tipo);
        //Condiciones de pago siempre se actualizan
        DbHelper.execute(session, "UPDATE NotaCV SET " +
                         "PA_CondicionPago=" + SqlFormat.formatSql(in.condicionPago) +
                         ", PA_FormaPago=" + in.formaPago +
                         ", PA_CodigoTerminosPago=" + SqlFormat.formatSql(in.codigoTerminos) + ", " +
                         "PA_DescripcionTerminosPago=" + SqlFormat.formatSql(in.descripcionTerminos) +
                         ", PA_DiasPago=" + in.diasPago +
                         ", PA_MedioPago=" + SqlFormat.formatSql(in.medioPago) + " " +
                         "WHERE Numero=" + in.numero + " AND Tipo=" + in.tipo);

        // Only item lines are touched, and only their description, normalized description and
        // unit. Quantities, prices, taxes, allocations and cuadres are not updated by an edit.
        for (int i = 0; i < in.getDetalles().size(); i++) {
            DetalleDocumento dv = (DetalleDocumento) in.getDetalles().get(i);
            if (Product.isItem(dv.tipo)) {
                DbHelper.execute(session, "UPDATE DetalleNCV SET " +
                                 "Descripcion=" + SqlFormat.formatSql(dv.descripcion) + "," +
                                 "DescripcionNorm=" + SqlFormat.formatSql(Util.normalize(dv.descripcion)) + ", " +
                                 "unidad=" + SqlFormat.formatSql(dv.unidad) + " " +
                                 "WHERE NDoc=" + in.numero + " AND TipoDoc=" + in.tipo +
                                 " AND NItem=" + dv.nItem);
            }
        }
    }

    public void purgeNote(DbSession session, long numero, int tipo)
            throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.loadPermissions(session, 0);
            // Purging applies only to annulled notes (anulada 1). A missing note and a live note
            // are both refused with the same message.
            TaxDocument vc = loadNote(session, numero, tipo);
            if (vc == null || vc.anulada == 0)
                throw new AppException("La " + DocumentType.getNombre(tipo) +
                                    " N°" + numero +  " YA había sido eliminada, o no existe o no está anulada.");
            // The closed-day check applies only to sessions holding permission 3572; other
            // sessions skip it.
            if (Permisos.hasPermission(session, 3572))
                if (DayClosing.isClosed(session, vc.fechaEmision))
                    throw new AppException("El día " + vc.fechaEmision +
                                           " se encuentra cerrado c/r a ventas y pagos recibidos. " +
                                           "No tiene permiso para efectuar esta operación.");

            // Removes the annulled row and its sales-document entry through the common deletion
            // path, which also applies the period, payment and block checks.
            deleteNoteRecords(session, vc.getRef());
            DbHelper.commit(session);
        }
        catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    public void annulNote(DbSession session, long numero, int tipo, int codigoAnulacion)
        throws AppException {
      try {
          DbHelper.beginWrite(session);
          Permisos.loadPermissions(session, 0);
          TaxDocument vc = loadNote(session, numero, tipo);
          // The note must exist and must not already be annulled. The permission rules match
          // updateNote, but only the stored emission date is checked.
          if (vc == null || vc.anulada == 1)
              throw new AppException("YA NO EXISTE nota de crédito "+numero+" que no esté anulada.");
          if (!Permisos.hasPermission(session, 900)) {
              if (Permisos.hasPermission(session, 901)) {
                  if (!DateFormatter.isFechaActual(vc.fechaEmision))
                      throw new AppException(
                          "No tiene permiso para anular notas de crédito de fecha no actual.");
              }
              else {
                  throw new AppException(
                      "No tiene permiso para anular notas de crédito.");
              }
          }
          if (Permisos.hasPermission(session, 3572))
              if (DayClosing.isClosed(session, vc.fechaEmision))
                  throw new AppException("El día " + vc.fechaEmision +
                                         " se encuentra cerrado c/r a ventas y pagos recibidos. " +
                                         "No tiene permiso para efectuar esta operación.");
          // Vouchers are unlinked and remembered before the note's records are deleted. Annulling
          // them afterwards needs the new idDoc, which only exists once insertNoteRow has run.
          Vector valesDesvincular = ValeStockManager.unlinkSalesVouchers(session, vc.idDoc);
          deleteNoteRecords(session, vc.getRef());
          // The number stays in use as an annulled folio: a bare NotaCV row with Anulada=1 on the
          // same date and branch replaces the deleted note, under a new idDoc.
          vc.idDoc = insertNoteRow(session, numero, tipo, vc.fechaEmision, vc.idSucursal, codigoAnulacion);
          ValeStockManager.annulVouchersForSale(session, valesDesvincular, vc.idDoc, vc.numero, vc.tipo);
          // Runs after deleteNoteRecords, whose last steps archive the deleted note through
          // DeletedDocDao.
          DeletedDocDao.markLastAsAnnulled(session);
          DbHelper.commit(session);
        }
        catch (Exception exc) {
          throw DbHelper.wrapError(session, exc);
        }
    }

    public void registerAnnulledNote(DbSession session, long numero, int tipo, DateValue fecha, int idSucursal,
        int codigoAnulacion) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.loadPermissions(session, 0);
            // Permission 900 bypasses both checks. Otherwise 901 is required, and the date must
            // pass isFechaActual.
            if (!Permisos.hasPermission(session, 900)) {
                if (!Permisos.hasPermission(session, 901)) {
                    throw new AppException("No tiene permiso para registrar notas de crédito.");
                }
                if (!DateFormatter.isFechaActual(fecha)) {
                    throw new AppException("No tiene permiso para registrar notas de crédito de fecha no actual.");
                }
            }
            // Any existing row with this number and type blocks the registration, whether it is
            // annulled or not.
            if (DbHelper.exists(session, "SELECT * FROM NotaCV WHERE Numero=" + numero + " AND Tipo=" + tipo)) {
                throw new AppException("YA EXISTE una " + DocumentType.getNombre(tipo) + " N°" + numero + " registrada.");
            }
            if (Permisos.hasPermission(session, 3572) && DayClosing.isClosed(session, fecha)) {
                throw new AppException("El día " + fecha +
                                       " se encuentra cerrado c/r a ventas y pagos recibidos. " +
                                       "No tiene permiso para efectuar esta operación.");
            }
            // Dates too far in the future, as judged by DateFormatter.isTooFarAhead, are rejected
            // regardless of permissions.
            if (DateFormatter.isTooFarAhead(fecha)) {
                throw new AppException("No puede registrar " + DocumentType.getNombre(tipo) +
                                       " con FECHA de EMISIÓN tan posterior");
            }
            insertNoteRow(session, numero, tipo, fecha, idSucursal, codigoAnulacion);
            DbHelper.commit(session);
        }
        catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    static int insertNoteRow(DbSession session, long numero, int tipo, DateValue fecha, int idSucursal,
        int codigoAnulacion) throws AppException, SQLException {
        // Chooses the book for the date: a current book found for the date must be in estado 1.
        // Otherwise a book keyed by year*100+month is ensured, so month 3 of year Y uses key
        // Y*100+3, and its accounting period is read.
        SalesBook libro = BookQueries.findLibroVigenteByFecha(session, fecha);
        int idLibro;
        int idPeriodo;
        if (libro != null) {
            if (libro.estado != 1) {
                throw new AppException("El libro de ventas del período " + libro.describir() +
                                       " NO se encuentra en etapa de INGRESO");
            }
            idLibro = libro.id;
            idPeriodo = libro.idPC;
        }
        else {
            idLibro = BookQueries.ensureLibroId(session, fecha.year * 100 + fecha.mes);
            idPeriodo = BookQueries.getPeriodoContable(session, idLibro);
        }
        // The sales-document registry entry is created first, because its idDoc goes into the
        // NotaCV row and is returned to the caller.
        int idDoc = DteImporter.insertSalesDocument(session, new DocumentRef(numero, tipo, fecha), idSucursal);
        // Inserts a minimal header: the given date serves as both emission and due date, and
        // Anulada=1. No client, amounts or details are stored.
        DbHelper.execute(session,
            "INSERT INTO NotaCV (Numero, Tipo, IdDoc, FechaEmision, FechaVencimiento, Anulada, " +
            "IdPeriodoContable, idLibro, idSucursal) VALUES (" +
            numero + "," + tipo + "," + idDoc + ",'" + DateFormatter.formatSql(fecha) + "','" +
            DateFormatter.formatSql(fecha) + "',1, " + idPeriodo + "," + idLibro + "," + idSucursal + ")");
        // For DTE types, a book found for the document itself overrides the book and period chosen
        // by date.
        if (DocumentType.isDte(session, tipo)) {
            SalesBook libroDoc = BookQueries.findLibroByDocumento(session, numero, tipo, null);
            if (libroDoc != null) {
                DbHelper.execute(session,
                    "UPDATE NotaCV SET idLibro=" + libroDoc.id + ", idPeriodoContable=" + libroDoc.idPC +
                    " WHERE numero=" + numero + " AND tipo=" + tipo);
            }
        }
        return idDoc;
    }

    public void renumber(DbSession session, long prevNumero, int tipoDoc, int nuevoNumero) throws
        AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.loadPermissions(session, 0);
            // Plain renumbering: the old number is not kept as an annulled folio (removeFolio
            // false), so the -1 annulment code is never used.
            applyNumberChange(session, prevNumero, tipoDoc, nuevoNumero, false, -1);
            DbHelper.commit(session);
        }
        catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    public void renumberFull(DbSession session, long prevNumero, int tipoDoc, int nuevoNumero,
        boolean manualFolio, int codigoAnulacion) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.loadPermissions(session, 0);
            // manualFolio is passed as removeFolio. When it is true, the old number is
            // re-registered as an annulled folio with codigoAnulacion after the move.
            applyNumberChange(session, prevNumero, tipoDoc, nuevoNumero, manualFolio, codigoAnulacion);
            DbHelper.commit(session);
        }
        catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    static void applyNumberChange(DbSession session, long prevNumero, int tipoDoc, long nuevoNumero, boolean removeFolio, int codigoAnulacion) throws Exception {
        // The source note must exist and the target number must be free for the same type. Holders
        // of permission 3570 also may not renumber on a closed day.
        TaxDocument vc = loadNoteHeader(session, prevNumero, tipoDoc);
        if (vc == null) {
            throw new AppException("YA NO EXISTE la nota de crédito referenciada");
        }
        if (existsCreditNote(session, nuevoNumero, tipoDoc)) {
            throw new AppException("YA EXISTE una nota de crédito NÚMERO " + nuevoNumero);
        }
        if (Permisos.hasPermission(session, 3570))
            if (DayClosing.isClosed(session, vc.fechaEmision))
                throw new AppException("El día " + vc.fechaEmision +
                                       " se encuentra cerrado c/r a ventas y pagos recibidos. " +
                                       "Esto incluye modificación de folios.");

        // Changes Numero in the header row and then in the sales-document registry under the same
        // idDoc.
        DbHelper.execute(session, "UPDATE NotaCV SET Numero=" + nuevoNumero + " WHERE Numero=" + prevNumero + " AND Tipo=" + tipoDoc);
        DteImporter.changeSalesDocumentNumber(session, vc.idDoc, vc.idSucursal, tipoDoc, prevNumero, nuevoNumero);
        // Re-registering the old number must come after the UPDATE; otherwise the old Numero and
        // Tipo would still be taken and the placeholder insert would clash with the note.
        if (removeFolio) {
            insertNoteRow(session, prevNumero, tipoDoc, vc.fechaEmision, vc.idSucursal, codigoAnulacion);
        }
    }

    public void changeNoteType(DbSession session, long numero, int prevTipo, int nuevoTipo) throws
        AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.loadPermissions(session, 0);
            // The target type must be free for this number before the header is loaded. Holders of
            // permission 3570 may not change type on a closed day.
            if (existsCreditNote(session, numero, nuevoTipo)) {
                throw new AppException(
                    "YA EXISTE una nota de crédito registrada del tipo indicado, con el mismo número");
            }
            TaxDocument vc = loadNoteHeader(session, numero, prevTipo);
            if (vc == null) {
                throw new AppException("La nota de crédito indicada YA NO EXISTE.");
            }
            if (Permisos.hasPermission(session, 3570))
                if (DayClosing.isClosed(session, vc.fechaEmision))
                    throw new AppException("El día " + vc.fechaEmision +
                                           " se encuentra cerrado c/r a ventas y pagos recibidos. " +
                                           "Esto incluye modificación de tipo documento.");
            // Changes Tipo in the header, then in the sales-document registry, using the type read
            // from the stored header as the previous type.
            DbHelper.execute(session, "UPDATE NotaCV SET Tipo=" + nuevoTipo +" WHERE Numero=" + numero + " AND Tipo=" + prevTipo);
            DteImporter.changeSalesDocumentType(session, vc.idDoc, vc.idSucursal, numero, vc.tipo, nuevoTipo);

            DbHelper.commit(session);
        }
        catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    public void deleteNote(DbSession session, long numero, int tipo) throws
        AppException {
      try {
           DbHelper.beginWrite(session);
           Permisos.loadPermissions(session, 0);
           // The permission rules are the same as annulNote. Any existing note can be deleted,
           // annulled or not; purgeNote, by contrast, requires anulada 1.
           TaxDocument vc = loadNote(session, numero, tipo);
           if (vc == null)
               throw new AppException("La nota de crédito " + numero +
                                   " ya no existe.");
           if (!Permisos.hasPermission(session, 900)) {
               if (Permisos.hasPermission(session, 901)) {
                   if (!DateFormatter.isFechaActual(vc.fechaEmision))
                       throw new AppException(
                           "No tiene permiso para eliminar nota de crédito de fecha no actual.");
               }
               else {
                   throw new AppException(
                       "No tiene permiso para eliminar notas de crédito.");
               }
           }
           if (Permisos.hasPermission(session, 3572))
               if (DayClosing.isClosed(session, vc.fechaEmision))
                   throw new AppException("El día " + vc.fechaEmision +
                                          " se encuentra cerrado c/r a ventas y pagos recibidos. " +
                                          "No tiene permiso para efectuar esta operación.");
           deleteNoteRecords(session, vc.getRef());
           DbHelper.commit(session);
       }
       catch (Exception exc) {
           throw DbHelper.wrapError(session, exc);
       }
    }

    static void deleteNoteRecords(DbSession session, DocumentRef docRef) throws
        SQLException, AppException {
      // Reloads the whole note so that its period, date, branch, modalidad and related documents
      // are available, and so it can be archived after the rows are gone. The note must exist.
      TaxDocument vc = loadNote(session,docRef.numero,docRef.tipo);

      AccountingPeriod periodoRef;
      periodoRef = PeriodoContableDao.consultarPeriodo(session, vc.idPeriodoContable);
      if (periodoRef.cerradoVentas == 1)
          throw new AppException("El período contable relacionado(" +
              periodoRef + ") está CERRADO a movimientos de VENTAS.");

      // A payment row that uses this note as the rebating credit (Pago.idDocNC) blocks deletion.
      // That rebate has to be removed first.
      if (DbHelper.exists(session,
          "SELECT id FROM Pago WHERE idDocNC="+docRef.idDoc)) {
        throw new AppException(
            "No se puede anular ni eliminar la Nota de Crédito porque monto ya se ha rebajado " +
          "de facturas.\nSe debe eliminar dicho rebaje de deuda primero por persona autorizada(menú Cobros).");
      }

      BlockExceptionService.isDateBlocked(session, vc.tipo, vc.fechaEmision, vc.idSucursal);

      // Requests that pointed at this note are released, so they can be fulfilled by another note.
      DbHelper.execute(session, "UPDATE SolicitudNCV SET numeroNC=NULL, tipoNC=NULL " +
                       "WHERE numeroNC=" + docRef.numero +
                       " AND tipoNC="+docRef.tipo);

      // The note's own cuadres are removed here. deleteCuadreBy* helpers above remove rows by
      // source document instead.
      DbHelper.execute(session, "DELETE FROM CuadreNCV WHERE nDoc=" + docRef.numero +
                       " AND tipoDoc=" + docRef.tipo);

      EntryVoucherService.detachFromDocV(session, docRef);

      DebitNoteService.deleteBalancesByCreditNote(session, docRef.numero, docRef.tipo);

      // Child rows go before the header: allocations, item taxes, serials, details, then document
      // taxes. The closed-book check comes after them and before the NotaCV row is removed.
      DbHelper.execute(session, "DELETE FROM AsigCCDetNCV WHERE nDoc=" + docRef.numero +
                       " AND tipoDoc=" + docRef.tipo);

      DbHelper.execute(session, "DELETE FROM ImpDetNCV WHERE nDoc="+docRef.numero+" AND tipoDoc="+docRef.tipo);
      DbHelper.execute(session, "DELETE FROM SerieDetNC WHERE NDoc=" + docRef.numero + " AND TipoDoc="+docRef.tipo);
      DbHelper.execute(session, "DELETE FROM DetalleNCV WHERE NDoc=" + docRef.numero + " AND TipoDoc="+docRef.tipo);
      DbHelper.execute(session, "DELETE FROM ImpDocNCV WHERE nDoc="+docRef.numero+" AND tipoDoc="+docRef.tipo);
      BookQueries.checkDocumentoNotInClosedLibro(session, docRef);

      DbHelper.execute(session, "DELETE FROM NotaCV WHERE Numero=" + docRef.numero +
                       " AND Tipo="+docRef.tipo);

      // The registry entry is removed using the branch read from the stored note.
      DteImporter.deleteSalesDocument(session, docRef, vc.idSucursal);

      // Only for a note that annulled documents. Each referenced invoice or debit note gets
      // anuladaPost=0 back, unless another annulling note still links to it. This note's NotaCV
      // row is already gone at this point, so the query cannot find the note itself.
      if (vc.modalidad == TaxDocument.ANULA_DOCUMENTO) {
          for (int i=0;i<vc.docRefs.size();i++) {
              DocumentRef rel = (DocumentRef) vc.docRefs.get(i);
              if (DocumentType.isFactura(rel.tipo) ||
                  DocumentType.isNotaDebito(rel.tipo)) {
                //ver si existen otras notas de crédito que estén anulando a esta misma factura/ND
                if (!DbHelper.exists(session,
                    "SELECT b.idDoc "+
                    "FROM DocRelV a, NotaCV b "+
                    "WHERE a.idDocRel=b.idDoc AND a.idDoc="+rel.idDoc+" AND "+
                    "b.modalidad="+TaxDocument.ANULA_DOCUMENTO)) {
                    DbHelper.execute(session, "UPDATE "+ DteImporter.getSaleDocName(rel.tipo)+" SET anuladaPost=0 "+
                                     "WHERE numero="+rel.numero+" AND tipo="+rel.tipo);
                }
              }
          }
      }

      // Archives the in-memory copy loaded at the start, after all rows are deleted, then removes
      // the stored PDF for this idDoc.
      DeletedDocDao.archiveTaxDocument(session, vc);
      PdfStore.deletePdf(session, 1, vc.idDoc);
      return;
    }

    public DataTable getAssociatedDocs(DbSession session, int idDoc) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.loadPermissions(session, 0);
            // Read-only wrapper: the table is built from DocRelV links of the given idDoc.
            DataTable docs = buildAssociatedDocs(session, idDoc);
            DbHelper.endRead(session);
            return docs;
        }
        catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    static DataTable buildAssociatedDocs(DbSession session, int idDoc) throws SQLException {
        //Documentos asociados a la nota de crédito
        Vector docRefs = DteImporter.getRelatedDocs(session, idDoc);
        // Columns in order are idDoc, date, type and number. Column 0 becomes the key.
        DataTable docs = new DataTable("Documentos asociados");
        DocumentRef doc;
        for (int i = 0; i < docRefs.size(); i++) {
            doc = (DocumentRef) docRefs.get(i);
            // One row per related document: idDoc, date, type as Integer, number as Long.
            docs.addRow(new Object[] {Integer.valueOf(doc.idDoc),
                        doc.fecha, Integer.valueOf(doc.tipo), Long.valueOf(doc.numero)});
        }
        // Column 2 is renamed to tipoDoc, and column 0 becomes the key column named idDoc, before
        // the cells are rewritten.
        docs.renameColumn(2, "tipoDoc");
        docs.setKeyColumn(0, "idDoc");

        for (int i = 0; i < docs.rowCount(); i++) {
            // For each row, cell 1 is replaced by the name DocumentType.getNombre returns for the
            // Integer read from that cell, so the grid shows a type name instead of a code.
            docs.setCell(i, 1, (Object) DocumentType.getNombre( (Integer) docs.getCell(i, 1)));
        }
        // Three display headers are set: date, document type, document number.
        docs.setHeaders(new String[] {"Fecha", "Tipo Doc.", "N° Doc."});
        return docs;
    }

    public CotizacionRef registerNote(DbSession session, TaxDocument nota, Vector otCtx)
            throws AppException {
        try {
            // Initialize transaction context
            DbHelper.beginWrite(session);
            Permisos.loadPermissions(session, 0);

            // Prepare data
            nota.prepararDatos();
            // Every associated AbonoAsociado applies its changes before any permission check. A
            // later failure undoes them only through the transaction handling in wrapError.
            for (AbonoAsociado ot : (Vector<AbonoAsociado>) otCtx)
                ot.aplicar();

            // Validate registration permission and date
            if (!Permisos.hasPermission(session, 900)) {
                if (!Permisos.hasPermission(session, 901)) {
                    throw new AppException("No tiene permiso para registrar notas de crédito.");
                }
                if (!DateFormatter.isFechaActual(nota.fechaEmision))
                    throw new AppException(
                        "No tiene permiso para registrar notas de crédito de fecha no actual.");
            }

            // Validate closed day restrictions
            if (Permisos.hasPermission(session, 3572))
                if (DayClosing.isClosed(session, nota.fechaEmision))
                    throw new AppException("El día " + nota.fechaEmision +
                                           " se encuentra cerrado c/r a ventas y pagos recibidos. " +
                                           "No tiene permiso para efectuar esta operación.");

            // usaFolioSii is true when SII mode is active, the type is a DTE and the caller
            // already supplied a number. In that case no liquidation is created or looked up.
            boolean usaFolioSii = Configuracion.modoSiiActivo() && DocumentType.isDte(session, nota.tipo) && nota.numero > 0;
            // A positive idOp makes registration idempotent. If a note with that idOp is already
            // stored, its reference is returned and nothing is inserted. A client that retries
            // with the same idOp gets back the first note's number.
            if (nota.idOp > 0) {
                //Si la operación ya fue registrada, se retorna la nota existente
                DataTable res = DbHelper.queryTable(session,
                    "SELECT numero, idDoc, fechaRegistro, horaRegistro " +
                    "FROM NotaCV " +
                    "WHERE idOp=" + nota.idOp);
                if (res.rowCount() > 0) {
                    // Built from columns 2, 3 and 1 of the query: registration date, registration
                    // time and idDoc. The number comes from column 0.
                    CotizacionRef docRef = new CotizacionRef(res.getDate(0, 2), res.getTime(0, 3), res.getInt(0, 1));
                    docRef.numero = res.getLong(0, 0);
                    docRef.referencias = DteImporter.loadDocReferences(session, nota.getRef());
                    // For an existing DTE, the liquidation is looked up rather than created, so a
                    // retry does not start a second SII send.
                    if (DocumentType.isDte(session, nota.tipo) && Configuracion.generaLiquidacion(session) && !usaFolioSii) {
                        docRef.liquidacion = SiiSender.findSiiEnvio(session, docRef.idDoc);
                        docRef.esFacturaElectronica = ClienteServicio.esFacturaElectronica(session, nota.idCliente);
                        docRef.emailEnvioPdf = ClienteServicio.consultarEmailEnvioPdf(session, nota.idCliente);
                    }
                    DbHelper.commit(session);
                    return docRef;
                }
            }
            // Persists the note with usaFoliosManuales false, so the amount limit against several
            // referenced documents is enforced.
            persistNote(session, nota, otCtx, false);

            // Prepare response reference
            CotizacionRef docRef = new CotizacionRef(nota.fechaRegistro, nota.horaRegistro, nota.idDoc);
            docRef.numero = nota.numero;
            // Liquidation data is attached only for electronic types when the configuration
            // generates liquidations and the number did not come from the caller under SII mode.
            if (DocumentType.isElectronico(nota.tipo)) {
                if (Configuracion.generaLiquidacion(session) && !usaFolioSii) {
                    docRef.liquidacion = SiiSender.createSiiEnvio(session, nota);
                    docRef.esFacturaElectronica = ClienteServicio.esFacturaElectronica(session, nota.idCliente);
                    docRef.emailEnvioPdf = ClienteServicio.consultarEmailEnvioPdf(session, nota.idCliente);
                }
            }

            // Commit changes
            DbHelper.commit(session);
            return docRef;
        }
        catch (Exception exc) {
            throw DbHelper.wrapError(session, exc);
        }
    }

    static void persistNote(DbSession session, TaxDocument in, Vector otCtx, boolean usaFoliosManuales)
            throws AppException, SQLException {
        // Long invoice lists are cut to exactly 500 characters: 497 kept plus "...". A
        // 600-character list becomes its first 497 characters followed by "...".
        if (in.facturas.length() > 500)
            in.facturas = in.facturas.substring(0, 497) + "...";

        // A number of 0 asks for automatic numbering. This is allowed only for DTE types with
        // folios enabled, and a result of -1 from CafManager means no folio is left.
        if (in.numero == 0) {
            if (!DocumentType.isDte(session, in.tipo) || !Configuracion.permiteFolios(session)) {
                throw new AppException("Documento sin número!");
            }

            in.numero = CafManager.nextAvailableFolio(session, in.tipo, in.idSucursal);
            if (in.numero == -1) {
                throw new AppException("No hay folio disponible! (Debe cargar folios nuevos en menú SII)");
            }
        }
        else {
            // An explicit number must be free for this type. For DTE types with folios enabled,
            // that folio is then consumed in the CAF table.
            if (existsCreditNote(session, in.numero, in.tipo)) {
                throw new AppException("YA EXISTE una " + DocumentType.getNombre(in.tipo) +
                                       " registrada con el NÚMERO " + in.numero);
            }
            //'Autorizar' el folio en tabla de CAF
            if (DocumentType.isDte(session, in.tipo) && Configuracion.permiteFolios(session)) {
                CafManager.consumeFolio(session, in.numero, in.tipo);
            }
        }

        // With no libro given, the libro for the issue year and month is ensured, and its period
        // replaces in.idPeriodoContable. A libro outside the entry stage (estado 1) is rejected.
        if (in.idLibro == 0) {
            in.idLibro = BookQueries.ensureLibroId(session, in.fechaEmision.toAnoMes());
            SalesBook libro = BookQueries.readLibro(session, in.idLibro);
            in.idPeriodoContable = libro.idPC;
            if (libro.estado != 1) {
                throw new AppException("El Libro de Venta de " + libro.describir() +
                        " NO se encuentra abierto (en etapa de INGRESO)");
            }
        }
        // The period check applies whether the period was supplied or derived from the book above.
        AccountingPeriod periodoRef;
        periodoRef = PeriodoContableDao.consultarPeriodo(session, in.idPeriodoContable);
        if (periodoRef.cerradoVentas == 1) {
            throw new AppException("El período contable relacionado(" +
                periodoRef + ") está CERRADO a movimientos de VENTAS.");
        }

        //Si hay un evento bloqueado para la fecha, no se permite ingresar documentos:
        BlockExceptionService.isDateBlocked(session, in.tipo, in.fechaEmision, in.idSucursal);

        // Audit fields come from the session user and a single Timestamp, so the registration date
        // and time are taken from the same instant.
        in.idUsuarioAgregador = session.user;
        Timestamp tmst = new Timestamp();
        in.fechaRegistro = tmst.getFecha();
        in.horaRegistro = tmst.getHora();
        // Registra el documento de venta y obtiene su idDoc
        in.idDoc = DteImporter.insertSalesDocument(session, in.getRef(), in.idSucursal);
        // Totals are recalculated after idDoc is known and before the header INSERT writes them.
        in.calcularMontos();

        // A missing client branch defaults to the client's head office.
        if (in.receptor.idSucursalCliente == 0) {
            in.receptor.idSucursalCliente = ClienteServicio.consultarIdCasaMatriz(session, in.idCliente);
        }

        // hasBoleta is inserted raw into refBoleta as 0 or 1. External notes always get 1. Other
        // notes get 1 if any related document is a boleta, any line names a boleta, or any cuadre
        // points at a boleta line.
        String hasBoleta = "0";
        if (!in.isExterna()) {
            for (int i = 0; i < in.docRefs.size(); i++) {
                DocumentRef rel = (DocumentRef) in.docRefs.get(i);
                if (DocumentType.isBoleta(rel.tipo)) {
                    hasBoleta = "1";
                    break;
                }
            }
            if (hasBoleta.equals("0")) {
                for (int i = 0; i < in.detalles.size(); i++) {
                    DetalleDocumento dv = (DetalleDocumento) in.detalles.get(i);
                    if (dv.nDocB > 0) {
                        hasBoleta = "1";
                        break;
                    }
                    for (int j = 0; j < dv.cuadres.size(); j++) {
                        DetailBalance cuadre = (DetailBalance) dv.cuadres.get(j);
                        if (cuadre.nDocB > 0) {
                            hasBoleta = "1";
                            break;
                        }
                    }
                }
            }
        }
        else {
            hasBoleta = "1";
        }

        // Inserta la cabecera de la nota de crédito
        DbHelper.execute(session,
                "INSERT INTO NotaCV (Numero, Tipo, IdDoc, " +
                "IdCliente, modalidad, FechaEmision, " +
                "FechaVencimiento, Descuento, DescuentoNEX, DescuentoBruto, Recargo, RecargoNEX, RecargoBruto, " +
                "Neto, Exento, Iva, ivaFueraPlazo, ImpAdic, " +
                "Monto, Facturas, OrdenCompra, " +
                "DespachoA, Atencion, Comentario, " +
                "PorcIva, IdVendedor, " +
                "EM_codVendedor, EM_CelVendedor, IdCentroCosto, IdPeriodoContable, " +
                "idLibro, " +
                "MontosBrutos, TextoCorreccion, " +
                "RE_rut, RE_nombre, RE_giro, RE_direccion, RE_comuna, " +
                "RE_idComuna, RE_ciudad, RE_fono, RE_fax, RE_celular, " +
                "PA_CondicionPago, PA_FormaPago, PA_CodigoTerminosPago, PA_DescripcionTerminosPago, PA_DiasPago, PA_MedioPago, " +
                "idUsuarioAgregador, fechaRegistro, horaRegistro, " +
                "idSucursal, obs, rutSolicitante, maxNCarDescXML, idConceptoCont, " +
                "idOp, idSucursalCliente, " +
                "nexEspecies, netoCM, ivaCM, nexOtrosRecargos, ivaOtrosRecargos, " +
                "idRemate, refBoleta) VALUES (" +
                in.numero + "," + in.tipo + ","  + in.idDoc + "," + in.idCliente + "," +
                in.modalidad + ",'" + DateFormatter.formatSql(in.fechaEmision) + "','" +
                DateFormatter.formatSql(in.fechaVencimiento) + "'," +
                in.totales.descuento + "," + in.totales.descuentoNEX + "," + in.totales.descuentoBruto + "," +
                in.totales.recargo+"," + in.totales.recargoNEX + "," + in.totales.recargoBruto+"," +
                in.totales.neto + "," + in.totales.exento + "," + in.totales.iva+","+in.totales.ivaFueraPlazo+", "+
                in.totales.impAdic+"," + in.totales.monto + "," + SqlFormat.formatSql(in.facturas) + "," +
                SqlFormat.formatSql(in.ordenCompra) + "," + SqlFormat.formatSql(in.despachoA) + "," + SqlFormat.formatSql(in.atencion) + "," +
                SqlFormat.formatSql(in.comentario) + "," + in.totales.porcIva + "," + in.idVendedor + "," +
                SqlFormat.formatSql(in.emisor.codVendedor) + "," + SqlFormat.formatSql(in.emisor.celVendedor) + "," + in.idCentroCosto + "," +
                in.idPeriodoContable + "," + in.idLibro + "," + in.montosBrutos + "," + SqlFormat.formatSql(in.textoCorreccion) + "," +
                SqlFormat.formatSql(in.receptor.rut) + "," + SqlFormat.formatSql(in.receptor.nombre) + "," + SqlFormat.formatSql(in.receptor.giro) + "," +
                SqlFormat.formatSql(in.receptor.direccion) + "," +
                SqlFormat.formatSql(in.receptor.comuna) + "," + in.receptor.idComuna + "," + SqlFormat.formatSql(in.receptor.ciudad) + "," +
                SqlFormat.formatSql(in.receptor.fono) + "," + SqlFormat.formatSql(in.receptor.fax) + "," + SqlFormat.formatSql(in.receptor.celular) + "," +
                SqlFormat.formatSql(in.condicionPago) + "," + in.formaPago + "," + SqlFormat.formatSql(in.codigoTerminos) +
                "," + SqlFormat.formatSql(in.descripcionTerminos) + "," + in.diasPago +
                "," + SqlFormat.formatSql(in.medioPago) + "," + SqlFormat.formatSql(in.idUsuarioAgregador) + ",'" +
                in.fechaRegistro.toSql() + "'," + in.horaRegistro.toSql() + "," +
                in.idSucursal + "," + SqlFormat.formatSql(in.obs) + "," + SqlFormat.formatSql(in.rutSolicitante) + "," +
                in.maxNCarDescXml + "," + in.idConceptoCont + "," + in.idOp + "," +
                in.receptor.idSucursalCliente + "," +
                in.totales.nexEspecies + "," + in.totales.netoCm + "," + in.totales.ivaCm + "," +
                in.totales.nexOtrosRecargos + "," + in.totales.ivaOtrosRecargos + "," +
                SqlFormat.formatSql( (long) in.idRemate) + "," + hasBoleta + ")");

        // The issuer data comes from the note when it has a RUT. Otherwise it is filled from
        // company info and the note's branch. In both cases the EM_ columns are written by this
        // separate UPDATE after the insert.
        if (in.emisor.rut.length() == 0) {
            DocumentRecord emRec = CompanyInfoRepository.queryCompanyInfo(session);
            BranchInfo sucursal = SucursalDao.loadSucursal(session, in.idSucursal);
            DteImporter.fillDocumentFields(session, in.emisor, emRec, sucursal);
        }
        DbHelper.execute(session,
                "UPDATE NotaCV SET " +
                "EM_Rut=" +  SqlFormat.formatSql(in.emisor.rut) + ", " +
                "EM_Nombre=" + SqlFormat.formatSql(in.emisor.nombre) + ", " +
                "EM_Giro=" + SqlFormat.formatSql(in.emisor.giro) + ", " +
                "EM_Direccion=" + SqlFormat.formatSql(in.emisor.direccion) + ", " +
                "EM_Comuna=" + SqlFormat.formatSql(in.emisor.comuna) + ", " +
                "EM_Ciudad=" + SqlFormat.formatSql(in.emisor.ciudad) + ", " +
                "EM_Fono=" + SqlFormat.formatSql(in.emisor.fono) + ", " +
                "EM_Fono2=" + SqlFormat.formatSql(in.emisor.fono2) + ", " +
                "EM_Email=" + SqlFormat.formatSql(in.emisor.email) + ", " +
                "EM_NombreSucursal=" + SqlFormat.formatSql(in.emisor.nombreSucursal) + ", " +
                "EM_CodigoSucursal=" + in.emisor.codigoSucursal + " " +
                "WHERE Numero=" + in.numero + " AND Tipo=" + in.tipo);

        // Stamp signature data is written only when the note carries one; otherwise those columns
        // keep whatever the INSERT left.
        if (in.firmaTimbre.length() > 0) {
            DbHelper.execute(session, "UPDATE NotaCV SET fhFirmaTimbre=" + in.fhFirmaTimbre.toSql() + ", " +
                             "firmaTimbre=" + SqlFormat.formatSql(in.firmaTimbre) + " " +
                             "WHERE numero=" + in.numero + " AND tipo=" + in.tipo);
        }

        // Document-level taxes are resolved on the note first, then each is stored using its own
        // nDoc and tipoDoc fields.
        TaxDataAccess.resolveDocumentTaxes(session, in, true);
        for (int i = 0; i < in.totales.impuestos.size(); i++) {
            DocTax imp = in.totales.impuestos.get(i);
            DbHelper.execute(session,
                             "INSERT INTO ImpDocNCV (nDoc, tipoDoc, idImpuesto, " +
                             "codigoSII, monto, porcentaje, tipo, montoXM3, montoXM3Base) VALUES (" +
                             imp.nDoc + ", " + imp.tipoDoc + ", " +
                             SqlFormat.formatSql( (long) imp.idImpuesto) + ", " +
                             SqlFormat.formatSql(imp.codigoSII) + ", " + imp.monto + ", " + imp.porcentaje + ", " + imp.tipo + ", " + imp.montoXm3 + ", " + imp.montoXm3Base + ")");
        }

        /*
         Inserta los detalles de la nota de crédito
         */
        for (int i = 0; i < in.getDetalles().size(); i++) {
            // Detail rows and their item taxes use i + 1 as NItem, so stored items are numbered
            // from 1 whatever dv.nItem held. Allocations and cuadres are stored with their own
            // nItem fields.
            DetalleDocumento dv = (DetalleDocumento) in.getDetalles().get(i);

            // Los ítems de tipo 2 llevan factor de descuento -1
            int factorDescuento = 1;
            // Lines of type 2 are stored with factorDescuento -1; all other lines with 1.
            if (dv.tipo == 2)
                factorDescuento = -1;

            DbHelper.execute(session,
                             "INSERT INTO DetalleNCV (NDoc, TipoDoc, NItem, " +
                             "Cantidad, cantidadInf, IdProducto, Codigo, Unidad, " +
                             "Descripcion, DescripcionNorm, Precio, PrecioEnPorc, " +
                             "PrecioSobreQue, PorcDescuento, MontoDescuento, drEnPesos, PrecioTotal, " +
                             "Exento, Tipo, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, factorDescuento, " +
                             "nDocF, tipoDocF, nDocB, tipoDocB, esComiMart) VALUES (" +
                             in.numero + "," + in.tipo + "," + (i + 1) + "," +
                             dv.cantidad + "," + dv.cantidadInf + "," + dv.idProducto + "," +
                             SqlFormat.formatSql(dv.codigo) + "," + SqlFormat.formatSql(dv.unidad) + "," + SqlFormat.formatSql(dv.descripcion) + "," + SqlFormat.formatSql(Util.normalize(dv.descripcion)) + "," +
                             dv.precio + "," + dv.precioEnPorc + "," +
                             dv.precioSobreQue + "," + dv.porcDescuento + "," +
                             dv.montoDescuento + "," + dv.drEnPesos + "," + dv.precioTotal + "," +
                             dv.infoImpuestos.exento + "," + dv.tipo + "," +
                             dv.precioBruto + "," + dv.precioNEX + "," + dv.precioTotalBruto + "," +
                             dv.precioTotalNEX + "," + factorDescuento + "," +
                             SqlFormat.formatSql(dv.nDocF) + "," + SqlFormat.formatSql( (long) dv.tipoDocF) + "," +
                             SqlFormat.formatSql(dv.nDocB) + "," + SqlFormat.formatSql( (long) dv.tipoDocB) + "," +
                             dv.esComiMart + ")");

            /*
             IMPUESTOS AL DETALLE (ITEM)
             */
            for (int idx = 0; idx < dv.infoImpuestos.impuestos.size(); idx++) {
                ImpuestoDetalle itv = (ImpuestoDetalle) dv.infoImpuestos.impuestos.get(idx);
                DbHelper.execute(session,
                    "INSERT INTO ImpDetNCV (NDoc, TipoDoc, NItem, IdImpuesto, " +
                    "CodigoSII, Nombre, Porcentaje, tipo, montoXM3, montoXM3Base) VALUES (" +
                    in.numero + ", " + in.tipo + ", " +
                    (i + 1) + ", " + itv.idImpuesto + ", " +
                    SqlFormat.formatSql(itv.codigoSII) + ", " +
                    SqlFormat.formatSql(itv.nombre) + ", " + itv.porcentaje + ", " + itv.tipo + ", " + itv.montoXM3 + ", " + itv.montoXM3Base + ")");
            }

            /*
             El centro de costo se toma del documento referido
             */
            if (dv.nDocF > 0) {
                // The center comes from the referenced document: the invoice on the line, else the
                // boleta on the line, else the first cuadre's invoice, boleta or debit-note item.
                // Every allocation of the line gets that center, not only the first.
                int idCC = DbHelper.queryInt(session, "SELECT idCentroCosto FROM FacturaV WHERE " +
                                                      "numero=" + dv.nDocF + " AND tipo=" + dv.tipoDocF);
                for (int idx = 0; idx < dv.asignacionesCC.size(); idx++) {
                    AsignacionCentroCosto ac = dv.asignacionesCC.get(idx);
                    ac.idCentroCosto = idCC;
                }
            }
            else if (dv.nDocB > 0) {
                int idCC = DbHelper.queryInt(session, "SELECT idCentroCosto FROM BoletaV WHERE " +
                                                      "numero=" + dv.nDocB + " AND tipo=" + dv.tipoDocB);
                for (int idx = 0; idx < dv.asignacionesCC.size(); idx++) {
                    AsignacionCentroCosto ac = dv.asignacionesCC.get(idx);
                    ac.idCentroCosto = idCC;
                }
            }
            else if (dv.cuadres.size() > 0) {
                DetailBalance cuadre1 = (DetailBalance) dv.cuadres.get(0);
                if (cuadre1.nDocF > 0) {
                    int idCC = DbHelper.queryInt(session,
                    "SELECT idCentroCosto FROM FacturaV WHERE " +
                    "numero=" + cuadre1.nDocF + " AND tipo=" + cuadre1.tipoDocF);
                    for (int idx = 0; idx < dv.asignacionesCC.size(); idx++) {
                        AsignacionCentroCosto ac = dv.asignacionesCC.get(idx);
                        ac.idCentroCosto = idCC;
                    }
                }
                else if (cuadre1.nDocB > 0) {
                    int idCC = DbHelper.queryInt(session,
                        "SELECT idCentroCosto FROM BoletaV WHERE " +
                        "numero=" + cuadre1.nDocB + " AND tipo=" + cuadre1.tipoDocB);
                    for (int idx = 0; idx < dv.asignacionesCC.size(); idx++) {
                        AsignacionCentroCosto ac = dv.asignacionesCC.get(idx);
                        ac.idCentroCosto = idCC;
                    }
                }
                else if (cuadre1.nDocNd > 0) { //Nota de débito
                    int idCC = DbHelper.queryInt(session,
                        "SELECT idCentroCosto FROM AsigCCDetNDV WHERE " +
                        "nDoc=" + cuadre1.nDocNd + " AND tipoDoc=" + cuadre1.tipoDocNd + " AND nItem=" + cuadre1.nItemNd);
                    for (int idx = 0; idx < dv.asignacionesCC.size(); idx++) {
                        AsignacionCentroCosto ac = dv.asignacionesCC.get(idx);
                        ac.idCentroCosto = idCC;
                    }
                }
            }

            /*
             CENTROS DE COSTO ASIGNADOS AL DETALLE (ITEM)
             */
            for (int idx = 0; idx < dv.asignacionesCC.size(); idx++) {
                // Allocation rows are written only after the center override above, so the stored
                // center is always the derived one when a source exists.
                AsignacionCentroCosto ac = dv.asignacionesCC.get(idx);
                DbHelper.execute(session,
                     "INSERT INTO AsigCCDetNCV (nDoc, tipoDoc, nItem, idCentroCosto, cantidad, cantidadInf, " +
                     "precioTotal, precioTotalNEX, precioTotalBruto, precioTotalNEXAjustado, precioTotalBrutoAjustado) VALUES (" +
                     ac.nDoc + ", " + ac.tipoDoc + ", " + ac.nItem + ", " + ac.idCentroCosto + ", " + ac.cantidad + ", " + ac.cantidadInf + ", " +
                     ac.precioTotal + ", " + ac.precioTotalNex + ", " + ac.precioTotalBruto + ", " + ac.precioTotalNexAjustado + ", " + ac.precioTotalBrutoAjustado + ")");
            }

            for (int k = 0; k < dv.cuadres.size(); k++) {
                DetailBalance cuadre2 = (DetailBalance) dv.cuadres.get(k);
                DataTable cuad;
                if (cuadre2.nDocF > 0) {
                    // Each cuadre's source line must still exist. The query returns the source
                    // document's idDoc and the line's quantity, for the limit checks and the
                    // reference list below.
                    cuad = DbHelper.queryTable(session,
                        "SELECT a.idDoc, b.cantidad " +
                        "FROM FacturaV a, DetalleFV b " +
                        "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND " +
                        "b.nDoc=" + cuadre2.nDocF + " AND b.tipoDoc=" + cuadre2.tipoDocF +
                        " AND b.nItem=" + cuadre2.nItemF);
                    if (cuad.rowCount() == 0) {
                        throw new AppException("YA NO EXISTE el detalle de factura referenciado" +
                                               "\n(detalle N°" + cuadre2.nItemF +
                                               " de la " + DocumentType.getNombre(cuadre2.tipoDocF) +
                                               " N°" + cuadre2.nDocF + ")");
                    }
                }
                else if (cuadre2.nDocB > 0) {
                    cuad = DbHelper.queryTable(session,
                        "SELECT a.idDoc, b.cantidad " +
                        "FROM BoletaV a, DetalleBV b " +
                        "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND " +
                        "b.nDoc=" + cuadre2.nDocB + " AND b.tipoDoc=" + cuadre2.tipoDocB +
                        " AND b.nItem=" + cuadre2.nItemB);
                    if (cuad.rowCount() == 0) {
                        throw new AppException("YA NO EXISTE el detalle de boleta referenciado" +
                                               "\n(detalle N°" + cuadre2.nItemB +
                                               " de la " + DocumentType.getNombre(cuadre2.tipoDocB) +
                                               " N°" + cuadre2.nDocB + ")");
                    }
                }
                else {
                    cuad = DbHelper.queryTable(session,
                        "SELECT a.idDoc, b.cantidad " +
                        "FROM NotaDV a, DetalleNDV b " +
                        "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND " +
                        "b.nDoc=" + cuadre2.nDocNd + " AND b.tipoDoc=" + cuadre2.tipoDocNd +
                        " AND b.nItem=" + cuadre2.nItemNd);
                    if (cuad.rowCount() == 0) {
                        throw new AppException("YA NO EXISTE el detalle de nota de débito referenciado" +
                                               "\n(detalle N°" + cuadre2.nItemNd +
                                               " de la " + DocumentType.getNombre(cuadre2.tipoDocNd) +
                                               " N°" + cuadre2.nDocNd + ")");
                    }
                }
                int idDocRef = cuad.getInt(0, 0);
                BigDecimal cantidadCuadrada = cuad.getBigDecimal(0, 1);
                // Price corrections only require that the cuadre quantity not exceed the source
                // line's own quantity. Other notes are ignored; a price correction of 4 units
                // against a 3-unit line is refused.
                if (in.modalidad == TaxDocument.CORRECCION_PRECIOS) {
                    if (cuadre2.cantidad.compareTo(cantidadCuadrada) > 0) {
                        if (cuadre2.nDocF > 0)
                            throw new AppException("La cantidad indicada en el detalle N°" + (i + 1) + ",\n" +
                                                   "estaría SOBREPASANDO la cantidad en el detalle N°" + cuadre2.nItemF +
                                                   " de la " + DocumentType.getNombre(cuadre2.tipoDocF) +
                                                   " N°" + cuadre2.nDocF);
                        else
                            throw new AppException("La cantidad indicada en el detalle N°" + (i + 1) + ",\n" +
                                                   "estaría SOBREPASANDO la cantidad en el detalle N°" + cuadre2.nItemB +
                                                   " de la " + DocumentType.getNombre(cuadre2.tipoDocB) +
                                                   " N°" + cuadre2.nDocB);
                    }
                }
                else {
                    // Other modalities add the cuadre's quantity to the value DataTable.getDecimal
                    // gives for earlier annul, quantity-correction and return notes
                    // (anuladaPost=0). The sum must not exceed the source line: a value of 6 plus
                    // this 5 against a 10-unit line is refused. Debit-note sources are not checked
                    // here.
                    if (cuadre2.nDocF > 0) {
                        cuad = DbHelper.queryTable(session,
                              "SELECT b.cantidad " +
                              "FROM NotaCV a, CuadreNCV b " +
                              "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND " +
                              "(a.modalidad=" + TaxDocument.ANULA_DOCUMENTO +
                              " OR a.modalidad=" + TaxDocument.CORRECCION_CANTIDAD +
                              " OR a.modalidad=" + TaxDocument.DEVOLUCION + ") " +
                              "AND a.anuladaPost=0 " +
                              "AND b.nDocF=" + cuadre2.nDocF +
                              " AND b.tipoDocF=" + cuadre2.tipoDocF +
                              " AND b.nItemF=" + cuadre2.nItemF);

                        BigDecimal cantidadCuadradaAcum = cuad.getDecimal(0);
                        cantidadCuadradaAcum = cantidadCuadradaAcum.add(cuadre2.cantidad);
                        if (cantidadCuadradaAcum.compareTo(cantidadCuadrada) > 0) {
                            throw new AppException("La cantidad indicada en el detalle N°" + (i + 1) + ",\n" +
                                                   "cuadrada con el detalle N°" + cuadre2.nItemF +
                                                   " de la " + DocumentType.getNombre(cuadre2.tipoDocF) +
                                                   " N°" + cuadre2.nDocF + "\n" +
                                                   "estaría SOBREPASANDO la cantidad en la factura.\n" +
                                                   "(tomando en cuenta también otras Notas de Crédito)");
                        }
                    }
                    else if (cuadre2.nDocB > 0) {
                        cuad = DbHelper.queryTable(session,
                              "SELECT b.cantidad " +
                              "FROM NotaCV a, CuadreNCV b " +
                              "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND " +
                              "(a.modalidad=" + TaxDocument.ANULA_DOCUMENTO +
                              " OR a.modalidad=" + TaxDocument.CORRECCION_CANTIDAD +
                              " OR a.modalidad=" + TaxDocument.DEVOLUCION + ") " +
                              "AND a.anuladaPost=0 " +
                              "AND b.nDocB=" + cuadre2.nDocB +
                              " AND b.tipoDocB=" + cuadre2.tipoDocB +
                              " AND b.nItemB=" + cuadre2.nItemB);

                        BigDecimal cantidadCuadradaAcum = cuad.getDecimal(0);
                        cantidadCuadradaAcum = cantidadCuadradaAcum.add(cuadre2.cantidad);
                        if (cantidadCuadradaAcum.compareTo(cantidadCuadrada) > 0) {
                            throw new AppException("La cantidad indicada en el detalle N°" + (i + 1) + ",\n" +
                                                   "cuadrada con el detalle N°" + cuadre2.nItemB +
                                                   " de la " + DocumentType.getNombre(cuadre2.tipoDocB) +
                                                   " N°" + cuadre2.nDocB + "\n" +
                                                   "estaría SOBREPASANDO la cantidad en la boleta.\n" +
                                                   "(tomando en cuenta también otras Notas de Crédito)");
                        }
                    }
                }

                // The cuadre row is keyed by its own nDoc, tipoDoc, nItem and nSubItem. The source
                // columns are formatted by SqlFormat.formatSql, so unused source references are
                // written in whatever form it gives them.
                DbHelper.execute(session,
                                 "INSERT INTO CuadreNCV (nDoc, tipoDoc, nItem, nSubItem, cantidad, " +
                                 "nDocF, tipoDocF, nItemF, nDocB, tipoDocB, nItemB, nDocND, tipoDocND, nItemND) VALUES (" +
                                 cuadre2.nDoc + ", " + cuadre2.tipoDoc + ", " + cuadre2.nItem +
                                 ", " + cuadre2.nSubItem + ", " + cuadre2.cantidad + ", " +
                                 SqlFormat.formatSql(cuadre2.nDocF) + ", " + SqlFormat.formatSql( (long) cuadre2.tipoDocF) +
                                 ", " + SqlFormat.formatSql( (long) cuadre2.nItemF) + ", " +
                                 SqlFormat.formatSql(cuadre2.nDocB) + ", " + SqlFormat.formatSql( (long) cuadre2.tipoDocB) + ", " +
                                 SqlFormat.formatSql( (long) cuadre2.nItemB) + ", " +
                                 SqlFormat.formatSql( cuadre2.nDocNd) + ", " + SqlFormat.formatSql( (long) cuadre2.tipoDocNd) + ", " +
                                 SqlFormat.formatSql( (long) cuadre2.nItemNd) + ")");
                // Adds the source document to docRefs when missing, so the status validation, DTE
                // references and DocRelV links below cover it.
                if (!DocumentRef.containsDoc(idDocRef, in.docRefs)) {
                    DocumentRef docRef2;
                    if (cuadre2.nDocF > 0) {
                        docRef2 = new DocumentRef(idDocRef, cuadre2.nDocF, cuadre2.tipoDocF);
                        in.docRefs.add(docRef2);
                    }
                    else if (cuadre2.nDocB > 0) {
                        docRef2 = new DocumentRef(idDocRef, cuadre2.nDocB, cuadre2.tipoDocB);
                        in.docRefs.add(docRef2);
                    }
                    else {
                        docRef2 = new DocumentRef(idDocRef, cuadre2.nDocNd, cuadre2.tipoDocNd);
                        in.docRefs.add(docRef2);
                    }
                }
            }

            /*
             Agrega la referencia al documento indicado en el detalle
             */
            if (dv.nDocF > 0) {
                // A document named directly on the line must exist for this client, since -1 is
                // returned otherwise. It is then added to docRefs once.
                int idDocRef = DteImporter.queryDocumentIdByType(session, dv.nDocF, dv.tipoDocF, in.idCliente);
                if (idDocRef == -1)
                    throw new AppException(
                        "YA NO EXISTE LA " + DocumentType.getNombre(dv.tipoDocF) + " N°" + dv.nDocF);
                if (!DocumentRef.containsDoc(idDocRef, in.docRefs)) {
                    DocumentRef docRef2 = new DocumentRef(idDocRef, dv.nDocF, dv.tipoDocF);
                    in.docRefs.add(docRef2);
                }
            }
            else if (dv.nDocB > 0) {
                int idDocRef = DteImporter.queryDocumentIdByType(session, dv.nDocB, dv.tipoDocB, in.idCliente);
                if (idDocRef == -1)
                    throw new AppException(
                        "YA NO EXISTE LA " + DocumentType.getNombre(dv.tipoDocB) + " N°" + dv.nDocB);
                if (!DocumentRef.containsDoc(idDocRef, in.docRefs)) {
                    DocumentRef docRef2 = new DocumentRef(idDocRef, dv.nDocB, dv.tipoDocB);
                    in.docRefs.add(docRef2);
                }
            }
        }

        /*
         En correcciones de cantidad/precio y devoluciones, el monto total no puede
         superar el monto de los documentos referenciados.
         */
        if (!in.isSinRef() && (in.modalidad == TaxDocument.CORRECCION_CANTIDAD ||
                               in.modalidad == TaxDocument.DEVOLUCION ||
                               in.modalidad == TaxDocument.CORRECCION_PRECIOS)) {
            // For notes with references in the three correction or return modalities, the note
            // total may not exceed the referenced amount. A single document is compared directly.
            // Several are summed, and that check is skipped for manual folios: 50,000 plus 30,000
            // refuses a 90,000 note.
            Vector docRefs2 = DocumentRef.unique(in.docRefs);
            DocumentRef.ordenar(docRefs2);

            if (docRefs2.size() == 1) {
                DocumentRef docRef2 = DteImporter.loadSalesDocument(session,
                    ((DocumentRef) docRefs2.get(0)).idDoc);
                if (in.totales.monto.compareTo(docRef2.monto) > 0)
                    throw new AppException(
                        "La Nota de Crédito no puede superar el monto del documento referido.");
            }
            else {
                BigDecimal montoAcum = BigDecimal.ZERO;
                for (int i = 0; i < docRefs2.size(); i++) {
                    montoAcum = montoAcum.add(DteImporter.loadSalesDocument(session, ( (DocumentRef) docRefs2.get(i)).idDoc).monto);
                }
                if (!usaFoliosManuales && in.totales.monto.compareTo(montoAcum) > 0)
                    throw new AppException(
                        "La Nota de Crédito no puede superar el monto de los documentos referidos.");
            }
        }

        if (in.modalidad == TaxDocument.ANULA_DOCUMENTO ||
            in.modalidad == TaxDocument.DEVOLUCION ||
            in.modalidad == TaxDocument.CORRECCION_CANTIDAD) {
            // Annulment, return and quantity-correction notes create a stock entry voucher from
            // their items, together with the associated context.
            EntryVoucherService.createVoucherFromItems(session, in, otCtx);
        }

        // Annulment processing only acts on the first entry of docRefs, loaded as an invoice.
        // Nothing happens when it is missing or already annulled.
        if (in.modalidad == TaxDocument.ANULA_DOCUMENTO &&
            in.docRefs.size() > 0) {
            //anular factura
            DocumentRef docRef2 = (DocumentRef) in.docRefs.get(0);
            TaxDocument vf = InvoiceService.loadInvoice(session, docRef2.numero, docRef2.tipo);
            if (vf != null && vf.anulada == 0) {
                // Internal notes of 2500 characters or more are reset before the annulment text is
                // appended; shorter non-empty notes get a //// separator.
                if (vf.obsInterna.length() >= 2500) {
                    vf.obsInterna = "";
                }
                else if (vf.obsInterna.length() > 0) {
                    vf.obsInterna += "////";
                }

                //Cuadres de notas de venta, OT y guías con la factura
                DataTable ntCuadre = DbHelper.queryTable(session,
                    "SELECT a.nDoc, a.tipoDoc, a.nItem, a.cantidad, b.idDoc, a.nItemF AS A_NITEMF " +
                    "FROM cuadreNVV a, NotaVenta b " +
                    "WHERE a.nDoc=b.numero AND a.tipoDoc=b.tipo " +
                    "AND a.nDocF=" + vf.numero + " AND a.tipoDocF=" + vf.tipo + " " +
                    "UNION ALL " +
                    "SELECT a.nDoc, a.tipoDoc, a.nItem, a.cantidad, b.idDoc, a.nItemF AS A_NITEMF " +
                    "FROM cuadreOTTAV a, OrdenTrabajoTA b " +
                    "WHERE a.nDoc=b.numero AND a.tipoDoc=b.tipo " +
                    "AND a.nDocF=" + vf.numero + " AND a.tipoDocF=" + vf.tipo + " " +
                    "UNION ALL " +
                    "SELECT a.nDoc, a.tipoDoc, a.nItem, a.cantidad, b.idDoc, a.nItemF AS A_NITEMF " +
                    "FROM cuadreGFV a, GuiaV b " +
                    "WHERE a.nDoc=b.numero AND a.tipoDoc=b.tipo " +
                    "AND a.nDocF=" + vf.numero + " AND a.tipoDocF=" + vf.tipo + " " +
                    "ORDER BY A_NITEMF");

                // ntCuadre, built above, holds every sales-note, work-order and guide line
                // balanced against this invoice, ordered by invoice item number. Each of these
                // links is recorded and then removed.
                vf.obsInterna += "Esta factura fue anulada con " + DocumentType.getNombre(in.tipo) + " N° " + in.numero;
                Vector docRefsAux = new Vector();
                Vector docRefsOt = new Vector();
                Vector docRefsGuia = new Vector();
                int nDet;
                // Before the links are removed, each invoice item's original links are saved to
                // obsDetOrigAnul in the form <prefix><nDoc>-<nItem>, comma-separated and cut to 50
                // characters. The column is written only when the value differs. The scan stops at
                // the first non-item line.
                if (ntCuadre.rowCount() > 0) {

                            // Guarda en cada detalle de la factura sus cuadres originales
                            DetalleDocumento detalleFV;
                            for (int ti = 0; ti < vf.detalles.size(); ti++) {
                                detalleFV = (DetalleDocumento)vf.detalles.get(ti);
                                if(!Product.isItem(detalleFV.tipo))
                                    break;
                                String obsDetalleFV = "";
                                for (int j = 0; j < detalleFV.cuadresVentas.size(); j++) {
                                    if (obsDetalleFV.length() > 0) {
                                        obsDetalleFV += ",";
                                    }
                                    CuadreNotaVenta cnv = (CuadreNotaVenta)detalleFV.cuadresVentas.get(j);
                                    obsDetalleFV += DocumentType.getPrefijo(cnv.tipoDoc) +
                                                          cnv.nDoc + "-" + cnv.nItem;
                                }
                                for (int j = 0; j < detalleFV.cuadresOtros.size(); j++) {
                                    if (obsDetalleFV.length() > 0) {
                                        obsDetalleFV += ",";
                                    }
                                    CuadreNotaVenta cnv = (CuadreNotaVenta)detalleFV.cuadresOtros.get(j);
                                    obsDetalleFV += DocumentType.getPrefijo(cnv.tipoDoc) +
                                            cnv.nDoc + "-" + cnv.nItem;
                                }

                                if(!(obsDetalleFV.compareTo(detalleFV.obsDetOrigAnul) == 0)){
                                    String strAux = Util.truncate(obsDetalleFV, 50);
                                    DbHelper.execute(session, "UPDATE DetalleFV SET obsDetOrigAnul=" + SqlFormat.formatSql(strAux) + " " +
                                                "WHERE nDoc=" + detalleFV.nDoc +
                                                " AND tipoDoc=" + detalleFV.tipoDoc +
                                                " AND nItem=" + detalleFV.nItem);
                                }

                            }
                    vf.obsInterna += ". Se encontraba relacionada con:////";
                    for (int i = 0; i < ntCuadre.rowCount(); i++) {
                        if (i > 0)
                            vf.obsInterna += "//";
                        long nDoc3 = ntCuadre.getLong(i, 0);
                        int tipoDoc3 = ntCuadre.getInt(i, 1);
                        int nItem3 = ntCuadre.getInt(i, 2);
                        BigDecimal cantidad3 = ntCuadre.getBigDecimal(i, 3);
                        nDet = ntCuadre.getInt(i, 5); //'A_NITEMF'
                        vf.obsInterna += "Det.N°"+ nDet + ": con " + DocumentType.getDescripcion(tipoDoc3) + " N°" +
                                         Util.formatNumber(nDoc3) + " N°Ítem " + nItem3 + " (cantidad: " + Util.formatDecimal(cantidad3) + ")";
                        // The linked document is sorted by type into sales notes, guides or work
                        // orders. Its cuadre with this invoice line is then removed through the
                        // service for that type.
                        DocumentRef docRef3 = new DocumentRef(ntCuadre.getInt(i, 4), nDoc3, tipoDoc3);
                        if(DocumentType.isNotaVenta(tipoDoc3))
                            docRefsAux.add(docRef3);
                        else if(DocumentType.isGuia(tipoDoc3))
                            docRefsGuia.add(docRef3);
                        else
                            docRefsOt.add(docRef3);

                        if (DocumentType.isNotaVenta(tipoDoc3))
                            SalesNoteService.deleteSaleLink(session, nDoc3, tipoDoc3, nItem3, vf.numero, vf.tipo, nDet);
                        else if(DocumentType.isGuia(tipoDoc3))
                             GuiaDespachoDao2.quitarCuadresRelacion(session, nDoc3, tipoDoc3, nItem3, vf.numero, vf.tipo, nDet);
                        else
                            OrdenTrabajoService.quitarRelacion(session, nDoc3, tipoDoc3, nItem3, vf.numero, vf.tipo, nDet);
                    }
                    // The accumulated internal note is capped at 5000 characters and saved to
                    // FacturaV.obsInt.
                    vf.obsInterna = Util.truncate(vf.obsInterna, 5000);
                    DbHelper.execute(session, "UPDATE FacturaV SET obsInt=" + SqlFormat.formatSql(vf.obsInterna) + " " +
                                     "WHERE numero=" + vf.numero + " AND tipo=" + vf.tipo);
                }//if

                /*
                Se desvinculan de la factura las guías, notas de venta y OT relacionadas
                */
                DataTable docs = DbHelper.queryTable(session,
                    "SELECT a.numero, a.tipo, a.idDoc "+
                    "FROM GuiaV a, DocRelV b "+
                    "WHERE a.idDoc=b.idDoc AND b.idDocRel="+vf.idDoc);
                // Documents linked to the invoice through DocRelV are added to the same three
                // lists, so the lists can hold a document twice; each list is then sorted.
                DataTable notasVenta = DbHelper.queryTable(session,
                    "SELECT a.numero, a.tipo, a.idDoc "+
                    "FROM NotaVenta a, DocRelV b "+
                    "WHERE a.idDoc=b.idDoc AND b.idDocRel="+vf.idDoc);
                DataTable orTa = DbHelper.queryTable(session,
                    "SELECT a.numero, a.tipo, a.idDoc "+
                    "FROM OrdenTrabajoTA a, DocRelV b "+
                    "WHERE a.idDoc=b.idDoc AND b.idDocRel="+vf.idDoc);
                for (int i=0;i<docs.rowCount();i++) {
                    docRefsGuia.add(new DocumentRef(docs.getInt(i,2), docs.getLong(i,0), docs.getInt(i,1)));
                }
                for (int i=0;i<notasVenta.rowCount();i++) {
                    docRefsAux.add(new DocumentRef(notasVenta.getInt(i,2), notasVenta.getLong(i,0), notasVenta.getInt(i,1)));
                }
                for (int i=0;i<orTa.rowCount();i++) {
                    docRefsOt.add(new DocumentRef(orTa.getInt(i,2), orTa.getLong(i,0), orTa.getInt(i,1)));
                }
                DocumentRef.ordenar(docRefsGuia);
                DocumentRef.ordenar(docRefsAux);
                DocumentRef.ordenar(docRefsOt);

                DocumentRef rel;
                // Each guide loses both DocRelV rows with the invoice and gets facturada=0. Sales
                // notes and work orders lose only the links.
                for (int i=0;i<docRefsGuia.size();i++) {
                    rel = (DocumentRef)docRefsGuia.get(i);
                    DbHelper.execute(session, "DELETE FROM DocRelV WHERE idDoc="+vf.idDoc+" AND idDocRel="+rel.idDoc);
                    DbHelper.execute(session, "DELETE FROM DocRelV WHERE idDocRel="+vf.idDoc+" AND idDoc="+rel.idDoc);
                    DbHelper.execute(session, "UPDATE GuiaV SET facturada=0 WHERE numero="+rel.numero+" AND tipo="+rel.tipo);
                }
                for (int i=0;i<docRefsAux.size();i++) {
                    rel = (DocumentRef)docRefsAux.get(i);
                    DbHelper.execute(session, "DELETE FROM DocRelV WHERE idDoc="+vf.idDoc+" AND idDocRel="+rel.idDoc);
                    DbHelper.execute(session, "DELETE FROM DocRelV WHERE idDocRel="+vf.idDoc+" AND idDoc="+rel.idDoc);
                }
                for (int i=0;i<docRefsOt.size();i++) {
                    rel = (DocumentRef)docRefsOt.get(i);
                    DbHelper.execute(session, "DELETE FROM DocRelV WHERE idDoc="+vf.idDoc+" AND idDocRel="+rel.idDoc);
                    DbHelper.execute(session, "DELETE FROM DocRelV WHERE idDocRel="+vf.idDoc+" AND idDoc="+rel.idDoc);
                }
            }
        }

        //Valida el estado de cada documento referido y, si la nota anula,
        //lo marca como anulado posteriormente.
        for (int i = 0; i < in.docRefs.size(); i++) {
            DocumentRef docRef2 = (DocumentRef) in.docRefs.get(i);
            DataTable dt;
            int anulada,anuladaPost,idDocRef;
            // Referenced invoices and boletas must exist and must not be annulled. If anuladaPost
            // is 1, the reference is refused only while another annulling note with anuladaPost=0
            // still links to the document. An annulling note then sets anuladaPost=1 on it.
            if (DocumentType.isFactura(docRef2.tipo)) {
                dt = DbHelper.queryTable(session, "SELECT anulada, anuladaPost, idDoc FROM FacturaV " +
                                    "WHERE numero=" + docRef2.numero +
                                    " AND tipo=" + docRef2.tipo);
                if (dt.rowCount()==0) {
                  throw new AppException("No existe la "+DocumentType.getNombre(docRef2.tipo)+" N°"+docRef2.numero);
                }
                anulada = dt.getInt(0,0);anuladaPost = dt.getInt(0,1);idDocRef = dt.getInt(0,2);
                if (anulada == 1)
                    throw new AppException("La " + DocumentType.getNombre(docRef2.tipo) +
                        " N°" + docRef2.numero + " está ANULADA (folio anulado)");
                if (anuladaPost == 1) {
                    //ver si existen otras notas de crédito que estén anulando a esta FV
                    if (DbHelper.exists(session,
                            "SELECT a.numero " +
                            "FROM NotaCV a, DocRelV b " +
                            "WHERE a.idDoc=b.idDoc AND b.idDocRel=" + idDocRef + " AND " +
                            "a.modalidad=" + TaxDocument.ANULA_DOCUMENTO + " AND a.anuladaPost=0"))
                      throw new AppException("La " + DocumentType.getNombre(docRef2.tipo) +
                            " N°" + docRef2.numero +
                            " está ANULADA con otra Nota de Crédito");
                }
                if (in.modalidad == TaxDocument.ANULA_DOCUMENTO) {
                    DbHelper.execute(session, "UPDATE FacturaV SET anuladaPost=1 " +
                                     "WHERE numero=" + docRef2.numero +
                                     " AND tipo=" + docRef2.tipo);
                }
            }
            else if (DocumentType.isBoleta(docRef2.tipo)) {
                dt = DbHelper.queryTable(session, "SELECT anulada, anuladaPost, idDoc FROM BoletaV " +
                                    "WHERE numero=" + docRef2.numero +
                                    " AND tipo=" + docRef2.tipo);
                if (dt.rowCount()==0) {
                  throw new AppException("No existe la "+DocumentType.getNombre(docRef2.tipo)+" N°"+docRef2.numero);
                }
                anulada = dt.getInt(0,0);anuladaPost = dt.getInt(0,1);idDocRef = dt.getInt(0,2);
                if (anulada == 1)
                    throw new AppException("La " + DocumentType.getNombre(docRef2.tipo) +
                        " N°" + docRef2.numero + " está ANULADA (folio anulado)");
                if (anuladaPost == 1) {
                    //ver si existen otras notas de crédito que estén anulando a esta boleta
                    if (DbHelper.exists(session,
                            "SELECT a.numero " +
                            "FROM NotaCV a, DocRelV b " +
                            "WHERE a.idDoc=b.idDoc AND b.idDocRel=" + idDocRef + " AND " +
                            "a.modalidad=" + TaxDocument.ANULA_DOCUMENTO + " AND a.anuladaPost=0"))
                      throw new AppException("La " + DocumentType.getNombre(docRef2.tipo) +
                                        " N°" + docRef2.numero +
                                        " está ANULADA con otra Nota de Crédito");
                }
                if (in.modalidad == TaxDocument.ANULA_DOCUMENTO) {
                    DbHelper.execute(session, "UPDATE BoletaV SET anuladaPost=1 " +
                                     "WHERE numero=" + docRef2.numero +
                                     " AND tipo=" + docRef2.tipo);
                }
            }
            else if (DocumentType.isNotaDebito(docRef2.tipo)) {
                // Debit notes are stricter: any anuladaPost=1 is refused outright. A debit note
                // whose own modalidad is POR_ANULACION cannot be referenced by any credit note.
                dt = DbHelper.queryTable(session, "SELECT anulada, anuladaPost, modalidad FROM NotaDV " +
                                    "WHERE numero=" + docRef2.numero +
                                    " AND tipo=" + docRef2.tipo);
                if (dt.rowCount()==0) {
                  throw new AppException("No existe la "+DocumentType.getNombre(docRef2.tipo)+" N°"+docRef2.numero);
                }
                anulada = dt.getInt(0,0);anuladaPost = dt.getInt(0,1);
                int modalidad =dt.getInt(0,2);
                if (anulada == 1)
                    throw new AppException("La " + DocumentType.getNombre(docRef2.tipo) +
                        " N°" + docRef2.numero + " está ANULADA directamente, sin Nota de Crédito");
                if (anuladaPost == 1)
                    throw new AppException("La " + DocumentType.getNombre(docRef2.tipo) +
                        " N°" + docRef2.numero + " ya está ANULADA con Nota de Crédito");
                if (modalidad==TaxDocument.POR_ANULACION)
                  throw new AppException("La " + DocumentType.getNombre(docRef2.tipo) +
                      " N°" + docRef2.numero + " es por ANULACIÓN, no se puede anular de forma encadenada.");
                if (in.modalidad == TaxDocument.ANULA_DOCUMENTO) {
                    DbHelper.execute(session, "UPDATE NotaDV SET anuladaPost=1 " +
                                     "WHERE numero=" + docRef2.numero +
                                     " AND tipo=" + docRef2.tipo);
                }
            }

            //Si el documento referido aún no está en in.referencias,
            //entonces hay que agregarlo
            if (!Referencia.contiene(in.referencias, docRef2) && (DocumentType.isFactura(docRef2.tipo) ||
                DocumentType.isBoleta(docRef2.tipo) || DocumentType.isNotaDebito(docRef2.tipo))) {
                // A DTE reference is added for each invoice, boleta or debit note not yet listed,
                // numbered after the existing ones. Annulment gets code 1, errata gets code 2 with
                // the correction text as reason, and returns and corrections get code 3.
                DocumentRef docRefAux = DteImporter.queryInvoice(session, docRef2.numero, docRef2.tipo);
                Referencia ref3 = new Referencia(in.getRef(), docRefAux);
                ref3.nroLinea = in.referencias.size() + 1;
                if (in.modalidad == TaxDocument.ANULA_DOCUMENTO) {
                    ref3.codigo = 1;ref3.razonRef = "ANULA DOCUMENTO";
                }
                else if (in.modalidad == TaxDocument.ERRATAS) {
                    ref3.codigo = 2;ref3.razonRef = in.textoCorreccion;
                }
                else if (in.modalidad == TaxDocument.DEVOLUCION) {
                    ref3.codigo = 3;ref3.razonRef = "DEVOLUCIÓN DE MERCADERÍAS";
                }
                else if (in.modalidad == TaxDocument.CORRECCION_PRECIOS) {
                    ref3.codigo = 3;ref3.razonRef = "CORRECCIÓN DE PRECIOS";
                }
                else if (in.modalidad == TaxDocument.CORRECCION_CANTIDAD) {
                    ref3.codigo = 3;ref3.razonRef = "CORRECCIÓN DE CANTIDAD";
                }
                in.referencias.add(ref3);
            }
        }
        // All references, both those supplied and those added above, are stored under the new
        // idDoc in one call.
        DteImporter.insertDocReferences(session, in.idDoc, in.referencias);

        // Documentos no electrónicos: se asigna el libro de ventas del documento
        if (!DocumentType.isElectronico(in.tipo)) {
            // Non-electronic notes take the book found for the document itself when one exists,
            // replacing the book chosen earlier.
            int idLibro = BookQueries.findLibroIdByDocumento(session, in.numero, in.tipo, null);
            if (idLibro > 0) {
                in.idLibro = idLibro;
                DbHelper.execute(session,
                    "UPDATE NotaCV SET idLibro=" + idLibro +
                    " WHERE numero=" + in.numero + " AND tipo=" + in.tipo);
            }
        }

        /*
         ACTUALIZAR RELACIONES DEL DOCUMENTO
         */
        for (int i = 0; i < in.docRefs.size(); i++) {
            // Requests in docRefs are marked as fulfilled by this note. Invoices, boletas and
            // debit notes get the symmetric DocRelV pair unless the forward row already exists;
            // only the forward direction is checked.
            DocumentRef rel = (DocumentRef) in.docRefs.get(i);
            if (rel.tipo == DocumentType.TIPO_SOLICITUD) {
                DbHelper.execute(session, "UPDATE SolicitudNCV SET numeroNC=" +
                                 in.numero + ", tipoNC=" + in.tipo +
                                 " WHERE numero=" + rel.numero);
            }
            else if (DocumentType.isFactura(rel.tipo)) {
                if (!DbHelper.exists(session, "SELECT * FROM DocRelV WHERE idDoc=" + in.idDoc + " AND idDocRel=" + rel.idDoc)) {
                    DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (" + in.idDoc + ", " + rel.idDoc + ")");
                    DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (" + rel.idDoc + ", " + in.idDoc + ")");
                }
            }
            else if (DocumentType.isBoleta(rel.tipo)) {
                //Actualizar relación con objeto de doc.relacionados.
                if (!DbHelper.exists(session, "SELECT * FROM DocRelV WHERE idDoc=" + in.idDoc + " AND idDocRel=" + rel.idDoc)) {
                    DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (" + in.idDoc + ", " + rel.idDoc + ")");
                    DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (" + rel.idDoc + ", " + in.idDoc + ")");
                }
            }
            else if (DocumentType.isNotaDebito(rel.tipo)) {
                //Actualizar relación con objeto de doc.relacionados.
                if (!DbHelper.exists(session, "SELECT * FROM DocRelV WHERE idDoc=" + in.idDoc + " AND idDocRel=" + rel.idDoc)) {
                    DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (" + in.idDoc + ", " + rel.idDoc + ")");
                    DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (" + rel.idDoc + ", " + in.idDoc + ")");
                }
            }
        }
    }
}
