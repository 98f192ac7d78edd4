/*
 * Keeps the company's sales (DTV) and purchase (DTC) registries in step with the documents they
 * index. Inserts take an id from DbHelper.nextId, derive the es* kind flags from the type and, for
 * sales only, pass the number to FolioManager so the branch folio counters follow. Lookups work
 * either by id or by the number and type key, optionally with a client or supplier, and report
 * absence as null or -1. A long run of alias methods only forwards to these. Instance methods
 * serve remote callers: readForCaller wraps each static read in a read section and a permission
 * check, and requireRow or requireSalesDocument refuse missing rows with "YA NO EXISTE" messages.
 */
package facturacion.servidor;

import facturacion.ent.Bodega;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.Referencia;
import facturacion.ent.TaxDocument;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;

/**
 * The document registries of a company: DTV holds one row per sales document (its id is the
 * idDoc the document tables carry), DTC one per purchase document. Beside them: the related
 * documents (DocRelV, DocRelC), the references (DocRefV, DocRefC), the table of each document
 * type, the SQL filter fragments the reports append, and the issuer data of an emitted document.
 */
public class DteImporter {

    /**
     * readSales reads these columns by name. A column added here must also be read there, and
     * getRelatedDocs spells out the same list with its b. alias.
     */
    private static final String DTV_COLUMNS = "id, nDoc, tipoDoc, fechaEmision, idCliente, monto, idMandante";
    /**
     * The DTC counterpart, read by readPurchase: idProveedor takes the place of idCliente, and
     * there is no idMandante.
     */
    private static final String DTC_COLUMNS = "id, nDoc, tipoDoc, fechaEmision, idProveedor, monto";

    /**
     * Only the first row counts, and an empty result gives null. When a query has no ORDER BY, the
     * database decides which of several matching rows comes first.
     */
    private static <T> T first(Vector<T> v) {
        return v.isEmpty() ? null : v.get(0);
    }

    /**
     * The integer form of first: -1 is the not-found value, and callers test for it with < 0.
     */
    private static int firstId(Vector<Integer> v) {
        return v.isEmpty() ? -1 : v.get(0).intValue();
    }

    /**
     * Dates are stored as the int from DateValue.toInt. A null date becomes SQL NULL instead of
     * throwing.
     */
    private static Object date(DateValue d) {
        return d == null ? null : Integer.valueOf(d.toInt());
    }

    /**
     * Reads by column name, so it fits any query whose select list carries these names, with or
     * without a table alias.
     */
    private static DocumentRef readSales(ResultSet rs) throws SQLException {
        DocumentRef r = new DocumentRef(rs.getInt("id"), rs.getLong("nDoc"), rs.getInt("tipoDoc"));
        r.fecha = DateValue.read(rs, "fechaEmision");
        r.idCliente = rs.getInt("idCliente");
        r.monto = rs.getBigDecimal("monto");
        r.idMandante = rs.getInt("idMandante");
        return r;
    }

    /**
     * DTC rows carry a supplier instead of a client, and they have no idMandante. The DocumentRef
     * fields for those are left as the constructor set them.
     */
    private static DocumentRef readPurchase(ResultSet rs) throws SQLException {
        DocumentRef r = new DocumentRef(rs.getInt("id"), rs.getLong("nDoc"), rs.getInt("tipoDoc"));
        r.fecha = DateValue.read(rs, "fechaEmision");
        r.idProveedor = rs.getInt("idProveedor");
        r.monto = rs.getBigDecimal("monto");
        return r;
    }

    /**
     * The es* columns hold 1 or 0, not booleans.
     */
    private static int flag(boolean b) {
        return b ? 1 : 0;
    }

    // ------------------------------------------------------------------ sales registry (DTV)

    /** The sales document idDoc, or null when DTV holds no such row. */
    public static DocumentRef loadSalesDocument(DbSession s, int idDoc) throws SQLException {
        // This is the central id lookup behind the many alias names below and behind the remote
        // findSalesDocument.
        return first(DbHelper.select(s, "SELECT " + DTV_COLUMNS + " FROM DTV WHERE id=?", DteImporter::readSales, idDoc));
    }

    /** The sales document of that number and type, or null. */
    public static DocumentRef queryInvoice(DbSession s, long nDoc, int tipo) throws SQLException {
        // If DTV held two rows with the same number and type, only the first would be returned.
        return first(DbHelper.select(s, "SELECT " + DTV_COLUMNS + " FROM DTV WHERE nDoc=? AND tipoDoc=?",
            DteImporter::readSales, nDoc, tipo));
    }

    /** The id of the sales document of that number and type, -1 when there is none. */
    public static int queryDocumentId(DbSession s, long nDoc, int tipo) throws SQLException {
        // Passing -1 as the client drops the client condition.
        return queryDocumentIdByType(s, nDoc, tipo, -1);
    }

    /** As queryDocumentId, restricted to the client idCliente unless it is negative. */
    public static int queryDocumentIdByType(DbSession s, long nDoc, int tipo, int idCliente) throws SQLException {
        // Any negative client, not only -1, selects the query without the client column.
        if (idCliente < 0) {
            return firstId(DbHelper.select(s, "SELECT id FROM DTV WHERE nDoc=? AND tipoDoc=?", rs -> rs.getInt(1), nDoc, tipo));
        }
        return firstId(DbHelper.select(s, "SELECT id FROM DTV WHERE nDoc=? AND tipoDoc=? AND idCliente=?",
            rs -> rs.getInt(1), nDoc, tipo, idCliente));
    }

    /** The client of the sales document of that number and type, -1 when there is none. */
    public static int getIdCliente(DbSession s, long nDoc, int tipo) throws SQLException {
        // A matching row whose idCliente is NULL reads as 0 through getInt, not as -1.
        return firstId(DbHelper.select(s, "SELECT idCliente FROM DTV WHERE nDoc=? AND tipoDoc=?", rs -> rs.getInt(1), nDoc, tipo));
    }

    /** The client of the sales document idDoc, -1 when there is none. */
    public static int getClientId(DbSession s, int idDoc) throws SQLException {
        return firstId(DbHelper.select(s, "SELECT idCliente FROM DTV WHERE id=?", rs -> rs.getInt(1), idDoc));
    }

    /**
     * Registers a sales document and gives its new idDoc. DTV keeps no branch: idSucursal only
     * raises the last folio of the type in that branch (FolioManager).
     */
    public static int insertSalesDocument(DbSession s, DocumentRef ref, int idSucursal) throws SQLException {
        // The id is taken before the insert. It is the value returned, and it becomes the idDoc
        // that the document tables carry.
        int id = DbHelper.nextId(s, "DTV");
        int t = ref.tipo;
        // A null monto is stored as zero. Each es* flag is computed from the type, so a query can
        // filter by kind without knowing the type codes. The honorarios receipt flag is tested
        // directly against its two type constants.
        DbHelper.execute(s, "INSERT INTO DTV (id, nDoc, tipoDoc, fechaEmision, idCliente, idMandante, monto, esFactura, "
            + "esFacturaCompra, esBoleta, esBoletaHonorarios, esGuiaDespacho, esNotaCredito, esNotaDebito) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            id, ref.numero, t, date(ref.fecha), ref.idCliente, ref.idMandante, ref.monto == null ? BigDecimal.ZERO : ref.monto,
            flag(DocumentType.isFacturaVenta(t)), flag(DocumentType.isFacturaCompra(t)), flag(DocumentType.isBoleta(t)),
            flag(t == DocumentType.BOLETA_HONORARIOS || t == DocumentType.BOLETA_HONORARIOS_ELECTRONICA),
            flag(DocumentType.isGuia(t)), flag(DocumentType.isNotaCredito(t)), flag(DocumentType.isNotaDebito(t)));
        // Runs after the insert, with the number the document was registered under.
        FolioManager.updateLastFolio(s, t, idSucursal, ref.numero);
        return id;
    }

    /**
     * Removes the sales document from DTV, with the references written for it, and revises the last
     * folio of its type in the branch idSucursal.
     */
    public static void deleteSalesDocument(DbSession s, DocumentRef ref, int idSucursal) throws SQLException {
        // Without a positive ref.idDoc, the number and type key is used instead. If that finds
        // nothing, id is -1 and both deletes match no row, but the folio revision below still
        // runs.
        int id = ref.idDoc > 0 ? ref.idDoc : queryDocumentId(s, ref.numero, ref.tipo);
        // The references go before the registry row, so none is left keyed to an idDoc that is
        // gone.
        DbHelper.execute(s, "DELETE FROM DocRefV WHERE idDoc=?", id);
        DbHelper.execute(s, "DELETE FROM DTV WHERE id=?", id);
        // The type and number come from the caller's ref, not from the deleted row.
        FolioManager.reviseLastFolio(s, ref.tipo, idSucursal, ref.numero);
    }

    /** Gives the sales document idDoc the number nuevo; the last folio is revised for numero, then raised to nuevo. */
    public static void changeSalesDocumentNumber(DbSession s, int idDoc, int idSucursal, int tipo, long numero, long nuevo)
        throws SQLException {
        // Only nDoc changes. The row keeps its id, so references and details keyed by idDoc still
        // point at it.
        DbHelper.execute(s, "UPDATE DTV SET nDoc=? WHERE id=?", nuevo, idDoc);
        FolioManager.updateFolioPair(s, tipo, idSucursal, numero, nuevo);
    }

    /**
     * Gives the sales document idDoc the type nuevoTipo, with the kind flags that follow it; in the
     * branch the last folio of tipo is revised and that of nuevoTipo raised.
     */
    public static void changeSalesDocumentType(DbSession s, int idDoc, int idSucursal, long numero, int tipo, int nuevoTipo)
        throws SQLException {
        int t = nuevoTipo;
        // The flags are recomputed from nuevoTipo the same way insertSalesDocument computes them,
        // so queries on esFactura and the like follow the new type.
        DbHelper.execute(s, "UPDATE DTV SET tipoDoc=?, esFactura=?, esFacturaCompra=?, esBoleta=?, esGuiaDespacho=?, "
            + "esNotaCredito=?, esNotaDebito=? WHERE id=?", t, flag(DocumentType.isFacturaVenta(t)),
            flag(DocumentType.isFacturaCompra(t)), flag(DocumentType.isBoleta(t)), flag(DocumentType.isGuia(t)),
            flag(DocumentType.isNotaCredito(t)), flag(DocumentType.isNotaDebito(t)), idDoc);
        // Gets both the old and the new type, so the counter of each type in the branch can be
        // corrected.
        FolioManager.updateFolioPairForBranch(s, idSucursal, numero, tipo, nuevoTipo);
    }

    /**
     * Rewrites the registry row of a sales document that was saved again (date, client, amount).
     * DTV keeps no branch: when the document moves, the last folio is revised in the old branch and
     * raised in the new one.
     */
    public static void changeSalesDocumentBranch(DbSession s, DocumentRef ref, int oldSucursal, int newSucursal)
        throws SQLException {
        // Resolves the id the same way deleteSalesDocument does.
        int id = ref.idDoc > 0 ? ref.idDoc : queryDocumentId(s, ref.numero, ref.tipo);
        // A null amount leaves the stored monto as it is. This differs from insertSalesDocument,
        // which writes zero for null.
        if (ref.monto == null) {
            DbHelper.execute(s, "UPDATE DTV SET fechaEmision=?, idCliente=? WHERE id=?", date(ref.fecha), ref.idCliente, id);
        } else {
            DbHelper.execute(s, "UPDATE DTV SET fechaEmision=?, idCliente=?, monto=? WHERE id=?",
                date(ref.fecha), ref.idCliente, ref.monto, id);
        }
        // The folios are moved after the row is rewritten, using the ref's type and number.
        FolioManager.reviseFolioPairForBranch(s, ref.tipo, ref.numero, oldSucursal, newSucursal);
    }

    /** Throws when the registry no longer holds the sales document of that number and type. */
    public static void verificarFolio(DbSession s, DocumentRef ref) throws SQLException, AppException {
        // Only presence by number and type is checked. Client, date and amount are not compared.
        if (queryDocumentId(s, ref.numero, ref.tipo) < 0) {
            // The message carries the type's name from DocumentType.getName and the number, for
            // example "YA NO EXISTE <name> N°123 en el registro de documentos."
            throw new AppException("YA NO EXISTE " + DocumentType.getName(ref.tipo) + " N°" + ref.numero
                + " en el registro de documentos.");
        }
    }

    /** Moves the sales document idDoc to the client idCliente. */
    public static void changeSalesDocumentClient(DbSession s, int idDoc, int idCliente) throws SQLException {
        // Only the DTV column changes. Neither client's fechaUC is recomputed here.
        DbHelper.execute(s, "UPDATE DTV SET idCliente=? WHERE id=?", idCliente, idDoc);
    }

    /** Sets the client's date of last sale (fechaUC) to its latest invoice or receipt in DTV. */
    public static void updateClientLastDate(DbSession s, int idCliente) throws SQLException {
        // The same id fills both parameters. With no invoice or receipt left for the client, MAX
        // gives NULL and fechaUC becomes NULL. Guides, notes and other types never count.
        DbHelper.execute(s, "UPDATE Cliente SET fechaUC=(SELECT MAX(fechaEmision) FROM DTV WHERE idCliente=? "
            + "AND (esFactura=1 OR esBoleta=1)) WHERE id=?", idCliente, idCliente);
    }

    // ------------------------------------------------------------------ purchase registry (DTC)

    /** The purchase document idDoc, or null when DTC holds no such row. */
    public static DocumentRef queryPurchaseDocument(DbSession s, int idDoc) throws SQLException {
        // The key is a DTC id, taken with nextId(s, "DTC"). It must not be mixed up with a DTV id.
        return first(DbHelper.select(s, "SELECT " + DTC_COLUMNS + " FROM DTC WHERE id=?", DteImporter::readPurchase, idDoc));
    }

    /** The purchase document of that number, type and supplier (any supplier when negative), or null. */
    public static DocumentRef queryPurchaseDocumentByKey(DbSession s, long nDoc, int tipo, int idProveedor) throws SQLException {
        // A negative supplier means any supplier. The first purchase document of that number and
        // type is then returned, even though different suppliers can use the same number.
        if (idProveedor < 0) {
            return first(DbHelper.select(s, "SELECT " + DTC_COLUMNS + " FROM DTC WHERE nDoc=? AND tipoDoc=?",
                DteImporter::readPurchase, nDoc, tipo));
        }
        return first(DbHelper.select(s, "SELECT " + DTC_COLUMNS + " FROM DTC WHERE nDoc=? AND tipoDoc=? AND idProveedor=?",
            DteImporter::readPurchase, nDoc, tipo, idProveedor));
    }

    /** The id of the purchase document of that key, -1 when there is none. */
    public static int queryPurchaseDocumentId(DbSession s, long nDoc, int tipo, int idProveedor) throws SQLException {
        // Reads the whole row and keeps only its id.
        DocumentRef r = queryPurchaseDocumentByKey(s, nDoc, tipo, idProveedor);
        return r == null ? -1 : r.idDoc;
    }

    /** Registers a purchase document and gives its new idDoc. */
    public static int insertPurchaseDocument(DbSession s, long nDoc, int tipo, int idProveedor, DateValue fecha, BigDecimal monto)
        throws SQLException {
        // No folio is touched for a purchase. FolioManager is called only on the sales side.
        int id = DbHelper.nextId(s, "DTC");
        // Only esFactura (through isFactura, any invoice type) and esGuiaDespacho are written. The
        // other flag columns take whatever the table gives them.
        DbHelper.execute(s, "INSERT INTO DTC (id, nDoc, tipoDoc, idProveedor, fechaEmision, monto, esFactura, esGuiaDespacho) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", id, nDoc, tipo, idProveedor, date(fecha),
            monto == null ? BigDecimal.ZERO : monto, flag(DocumentType.isFactura(tipo)), flag(DocumentType.isGuia(tipo)));
        return id;
    }

    /**
     * Lets callers pass a whole-number amount. BigDecimal.valueOf keeps it exact with scale zero.
     */
    public static int insertPurchaseDocument(DbSession s, long nDoc, int tipo, int idProveedor, DateValue fecha, long monto)
        throws SQLException {
        return insertPurchaseDocument(s, nDoc, tipo, idProveedor, fecha, BigDecimal.valueOf(monto));
    }

    /** Registers the purchase document doc and stores its new id in doc.idDoc. */
    public static int insertPurchaseDocument(DbSession s, TaxDocument doc) throws SQLException {
        // The overload used depends on the declared type of doc.totales.monto. doc.idDoc is
        // overwritten, so the caller's object carries the registry id afterwards.
        doc.idDoc = insertPurchaseDocument(s, doc.numero, doc.tipo, doc.idProveedor, doc.fechaEmision, doc.totales.monto);
        return doc.idDoc;
    }

    /** Removes the purchase document idDoc from DTC, with its related documents and references. */
    public static void deletePurchaseDocumentRecords(DbSession s, int idDoc) throws SQLException {
        // The related documents and references go first, then the DTC row they depend on.
        DbHelper.execute(s, "DELETE FROM DocRelC WHERE idDoc=?", idDoc);
        DbHelper.execute(s, "DELETE FROM DocRefC WHERE idDoc=?", idDoc);
        DbHelper.execute(s, "DELETE FROM DTC WHERE id=?", idDoc);
    }

    public static void deletePurchaseDocument(DbSession s, DocumentRef ref, int idSucursal) throws SQLException {
        // Resolves the id by the full key including the supplier. Like every purchase method here,
        // it leaves the folios alone.
        deletePurchaseDocumentRecords(s, ref.idDoc > 0 ? ref.idDoc : queryPurchaseDocumentId(s, ref.numero, ref.tipo, ref.idProveedor));
    }

    /** Sets the date and amount of the purchase document idDoc. */
    public static void updatePurchaseDocumentAmount(DbSession s, int idDoc, DateValue fecha, BigDecimal monto) throws SQLException {
        // Unlike changeSalesDocumentBranch, a null amount here writes zero.
        DbHelper.execute(s, "UPDATE DTC SET fechaEmision=?, monto=? WHERE id=?", date(fecha),
            monto == null ? BigDecimal.ZERO : monto, idDoc);
    }

    public static void updatePurchaseDocumentAmount(DbSession s, int idDoc, DateValue fecha, long monto) throws SQLException {
        updatePurchaseDocumentAmount(s, idDoc, fecha, BigDecimal.valueOf(monto));
    }

    /** Sets the number and type of the purchase document idDoc. */
    public static void updatePurchaseDocumentNumber(DbSession s, int idDoc, long nDoc, int tipo) throws SQLException {
        // The flags follow the new type, as in insertPurchaseDocument.
        DbHelper.execute(s, "UPDATE DTC SET nDoc=?, tipoDoc=?, esFactura=?, esGuiaDespacho=? WHERE id=?", nDoc, tipo,
            flag(DocumentType.isFactura(tipo)), flag(DocumentType.isGuia(tipo)), idDoc);
    }

    /** Gives the purchase document of that key the type nuevoTipo. */
    public static void changePurchaseDocumentType(DbSession s, DocumentRef ref, int nuevoTipo) throws SQLException {
        // The number is written back with its own value, so in effect only the type and flags
        // change.
        int id = ref.idDoc > 0 ? ref.idDoc : queryPurchaseDocumentId(s, ref.numero, ref.tipo, ref.idProveedor);
        updatePurchaseDocumentNumber(s, id, ref.numero, nuevoTipo);
    }

    /** Writes the date, amount and supplier of the purchase document doc (by doc.idDoc). */
    public static void updatePurchaseDocumentFields(DbSession s, TaxDocument doc) throws SQLException {
        // Two statements: the date and amount first, then the supplier.
        updatePurchaseDocumentAmount(s, doc.idDoc, doc.fechaEmision, doc.totales.monto);
        DbHelper.execute(s, "UPDATE DTC SET idProveedor=? WHERE id=?", doc.idProveedor, doc.idDoc);
    }

    /** The next book order number of the accounting period idPeriodoContable. */
    public static int nextLedgerOrderNumber(DbSession s, int idPeriodoContable) throws SQLException {
        // MAX over no rows still returns one row holding NULL, which getInt reads as 0. The first
        // order of a period is therefore 1, and with orders 4 and 7 present the next is 8.
        Vector<Integer> v = DbHelper.select(s, "SELECT MAX(nOrdenLibro) FROM DTC WHERE idPeriodoContable=?", rs -> rs.getInt(1),
            idPeriodoContable);
        // The isEmpty branch gives the same 1 when the select returns no row at all.
        return (v.isEmpty() ? 0 : v.get(0).intValue()) + 1;
    }

    // ------------------------------------------------------------------ related documents, references

    /** The sales documents related to idDoc (DocRelV), each as its DTV row. */
    public static Vector getRelatedDocs(DbSession s, int idDoc) throws SQLException {
        // Goes through the DocRelV link (a.idDoc to a.idDocRel) into DTV, so it reads the related
        // documents, not idDoc itself. They come sorted by type, then number.
        return DbHelper.select(s, "SELECT b.id, b.nDoc, b.tipoDoc, b.fechaEmision, b.idCliente, b.monto, b.idMandante "
            + "FROM DocRelV a, DTV b WHERE a.idDocRel=b.id AND a.idDoc=? ORDER BY b.tipoDoc, b.nDoc", DteImporter::readSales, idDoc);
    }

    /** The purchase documents related to idDoc (DocRelC), each as its DTC row. */
    public static Vector getRelatedPurchaseDocs(DbSession s, int idDoc) throws SQLException {
        // The DTC counterpart through DocRelC, read with readPurchase.
        return DbHelper.select(s, "SELECT b.id, b.nDoc, b.tipoDoc, b.fechaEmision, b.idProveedor, b.monto "
            + "FROM DocRelC a, DTC b WHERE a.idDocRel=b.id AND a.idDoc=? ORDER BY b.tipoDoc, b.nDoc", DteImporter::readPurchase, idDoc);
    }

    /** The references (Referencia) of the sales document idDoc, in their order. */
    public static Vector getReferencias(DbSession s, int idDoc) throws SQLException {
        // Only the folio and type are read, both as text. The other Referencia fields keep their
        // defaults.
        return DbHelper.select(s, "SELECT nDocRef, tipoDocRef FROM DocRefV WHERE idDoc=?", rs -> {
            Referencia r = new Referencia();
            r.folio = rs.getString(1);
            r.tipoDoc = rs.getString(2);
            return r;
        }, idDoc);
    }

    /** Writes the references of the sales document idDoc in place of those it had. */
    public static void insertDocReferences(DbSession s, int idDoc, Vector referencias) throws SQLException {
        // Deleting and then inserting replaces the whole list. A null list or an empty list
        // therefore just clears the references.
        DbHelper.execute(s, "DELETE FROM DocRefV WHERE idDoc=?", idDoc);
        if (referencias == null) {
            return;
        }
        for (int i = 0; i < referencias.size(); i++) {
            // Every element must be a Referencia. Any other type throws ClassCastException partway
            // through the loop, after the delete and any earlier inserts have run.
            Referencia r = (Referencia) referencias.get(i);
            DbHelper.execute(s, "INSERT INTO DocRefV (idDoc, nDocRef, tipoDocRef) VALUES (?, ?, ?)", idDoc, r.folio, r.tipoDoc);
        }
    }

    /** The references (Referencia) of the purchase document of that key, in their order (DocRefC). */
    public static Vector loadPurchaseReferences(DbSession s, DocumentRef ref) throws SQLException {
        // Without a positive ref.idDoc, the id is found by number, type and supplier.
        int id = ref.idDoc > 0 ? ref.idDoc : queryPurchaseDocumentId(s, ref.numero, ref.tipo, ref.idProveedor);
        return DbHelper.select(s, "SELECT nDocRef, tipoDocRef, fechaDocRef, refGlobal, codigoRef, razonRef, codAdicOtro, RUTOtro "
            + "FROM DocRefC WHERE idDoc=? ORDER BY nReferencia", rs -> {
                Referencia r = new Referencia();
                r.folio = rs.getString(1);
                r.tipoDoc = rs.getString(2);
                // The date is read by name through DateValue.read, and the rest by position. The
                // select list order and these indexes must change together.
                r.fechaDocRef = DateValue.read(rs, "fechaDocRef");
                r.refGlobal = rs.getInt(4);
                r.codigo = rs.getInt(5);
                r.razonRef = rs.getString(6);
                r.codAdicOtro = rs.getString(7);
                r.rutOtro = rs.getString(8);
                return r;
            }, id);
    }

    /** The received DTE (XML text) kept for the sales document idDoc, null when none was received. */
    public static String buscarDteRecibido(DbSession s, int idDoc) throws SQLException {
        try {
            byte[] xml = ArchiveStore.loadDteRecibidoVenta(s, idDoc, false);
            // ISO-8859-1 maps every byte to exactly one char, so decoding never fails and no byte
            // is lost.
            return xml == null ? null : new String(xml, StandardCharsets.ISO_8859_1);
        } catch (SQLException e) {
            // A SQLException passes through unchanged. Only other exceptions are wrapped, which
            // keeps SQLException the only checked type callers handle.
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    // ------------------------------------------------------------------ names and tables

    /** The header table of a sales document type, null for a type with none. */
    public static String getSaleDocName(int tipo) {
        // Several type codes share one table. The paper and electronic forms, exempt invoices and
        // export invoices all live in FacturaV.
        switch (tipo) {
        case DocumentType.FACTURA: case DocumentType.FACTURA_EXENTA: case DocumentType.FACTURA_ELECTRONICA:
        case DocumentType.FACTURA_EXENTA_ELECTRONICA: case DocumentType.FACTURA_EXPORTACION:
        case DocumentType.FACTURA_EXPORTACION_ELECTRONICA:
            return "FacturaV";
        case DocumentType.BOLETA: case DocumentType.BOLETA_EXENTA: case DocumentType.BOLETA_ELECTRONICA:
        case DocumentType.BOLETA_EXENTA_ELECTRONICA:
            return "BoletaV";
        case DocumentType.LIQUIDACION_FACTURA: case DocumentType.LIQUIDACION_FACTURA_ELECTRONICA:
            return "LiqFacturaV";
        // These types go to FacturaCV on the sales side, while getPurchaseDocName sends the same
        // types to FacturaCC.
        case DocumentType.FACTURA_COMPRA: case DocumentType.FACTURA_COMPRA_ELECTRONICA:
            return "FacturaCV";
        case DocumentType.GUIA_DESPACHO: case DocumentType.GUIA_DESPACHO_ELECTRONICA:
            return "GuiaV";
        case DocumentType.NOTA_DEBITO: case DocumentType.NOTA_DEBITO_ELECTRONICA:
        case DocumentType.NOTA_DEBITO_EXPORTACION_ELECTRONICA:
            return "NotaDV";
        case DocumentType.NOTA_CREDITO: case DocumentType.NOTA_CREDITO_ELECTRONICA:
        case DocumentType.NOTA_CREDITO_EXPORTACION_ELECTRONICA:
            return "NotaCV";
        case DocumentType.NOTA_VENTA: return "NotaVenta";
        case DocumentType.COTIZACION: return "Cotizacion";
        case DocumentType.ORDEN_TRABAJO: return "OrdenTrabajo";
        case DocumentType.ORDEN_DESPACHO: return "OrdenDespacho";
        case DocumentType.ORDEN_PRODUCCION: return "OrdenProduccion";
        case DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA: return "OrdenTrabajoTA";
        case DocumentType.TIPO_GUIA_RECEPCION: return "GuiaRecepcion";
        case DocumentType.DOC_ESPECIAL: return "DocEspV";
        // null means the type has no sales header table. Callers must test for it before building
        // SQL with the name.
        default: return null;
        }
    }

    /** The header table of a purchase document type, null for a type with none. */
    public static String getPurchaseDocName(int tipo) {
        switch (tipo) {
        // The export invoice types are not listed here, so they have no purchase table and give
        // null.
        case DocumentType.FACTURA: case DocumentType.FACTURA_EXENTA: case DocumentType.FACTURA_ELECTRONICA:
        case DocumentType.FACTURA_EXENTA_ELECTRONICA:
            return "FacturaC";
        case DocumentType.FACTURA_COMPRA: case DocumentType.FACTURA_COMPRA_ELECTRONICA:
            return "FacturaCC";
        case DocumentType.GUIA_DESPACHO: case DocumentType.GUIA_DESPACHO_ELECTRONICA:
            return "GuiaC";
        case DocumentType.NOTA_DEBITO: case DocumentType.NOTA_DEBITO_ELECTRONICA:
            return "NotaDC";
        case DocumentType.NOTA_CREDITO: case DocumentType.NOTA_CREDITO_ELECTRONICA:
            return "NotaCC";
        case DocumentType.LIQUIDACION_FACTURA: case DocumentType.LIQUIDACION_FACTURA_ELECTRONICA:
            return "LiqFactura";
        case DocumentType.BOLETA_HONORARIOS: case DocumentType.BOLETA_HONORARIOS_ELECTRONICA:
            return "BoletaHC";
        case DocumentType.ORDEN_COMPRA: return "OrdenCompra";
        case DocumentType.SOLICITUD_COTIZACION: return "SolicitudCotizacion";
        case DocumentType.DOC_ESPECIAL: return "DocEspC";
        default: return null;
        }
    }

    /** The detail table of a stock voucher type, null for another type. */
    public static String getDetailTable(int tipo) {
        switch (tipo) {
        case DocumentType.VALE_ENTRADA: return "DetalleVE";
        case DocumentType.VALE_SALIDA: return "DetalleVS";
        // VALE_TRASPASO has a detail table here but no entry in getLotDetailTable.
        case DocumentType.VALE_TRASPASO: return "DetalleVT";
        case DocumentType.VALE_AJUSTE: return "DetalleVA";
        default: return null;
        }
    }

    /** The lot detail table of a stock voucher type, null for a type that keeps no lots. */
    public static String getLotDetailTable(int tipo) {
        switch (tipo) {
        case DocumentType.VALE_ENTRADA: return "DetalleLoteVVE";
        case DocumentType.VALE_SALIDA: return "DetalleLoteVVS";
        case DocumentType.VALE_AJUSTE: return "DetalleLoteVVA";
        default: return null;
        }
    }

    /** "Factura electrónica N°123": the type's name and the number, as the vouchers record it. */
    public static String describeDocument(DbSession s, DocumentRef ref) throws SQLException {
        // Only the ref's type and number are used. Nothing is read from the database.
        return DocumentType.getName(ref.tipo) + " N°" + ref.numero;
    }

    // ------------------------------------------------------------------ SQL filter fragments

    private static String literal(String text) {
        // Single quotes are doubled so the text stays inside one SQL literal, and % is added at
        // both ends for a contains match: O'Brien becomes '%O''Brien%'. A % or _ inside the text
        // still acts as a LIKE wildcard.
        return "'%" + text.replace("'", "''") + "%'";
    }

    /** " AND (alias.codigo LIKE '%text%' OR alias.descripcion LIKE '%text%') ". */
    public static String buildCodeDescFilter(String text, String alias) {
        // The fragment starts with AND, so it goes after an existing WHERE condition. The alias is
        // inserted as given and must be a table alias of the caller's query. The trailing space
        // lets another fragment follow.
        return "AND (" + alias + ".codigo LIKE " + literal(text) + " OR " + alias + ".descripcion LIKE " + literal(text) + ") ";
    }

    /** " AND (alias.Rut LIKE '%text%' OR alias.Nombre LIKE '%text%') ". */
    public static String buildRutNameFilter(String text, String alias) {
        // Matches on the Rut or the Nombre column of the aliased table.
        return "AND (" + alias + ".Rut LIKE " + literal(text) + " OR " + alias + ".Nombre LIKE " + literal(text) + ") ";
    }

    /** " AND column LIKE '%text%' ". */
    public static String buildTextFilter(String text, String column) {
        // The column goes into the SQL as given, so it must be a column name, not user text.
        return "AND " + column + " LIKE " + literal(text) + " ";
    }

    /** " AND column IN (id1, id2, ...) "; no condition for an empty list. */
    public static String buildIdFilter(String column, Vector ids) {
        // Returns an empty string rather than IN (), which is not valid SQL. With no condition
        // added, all rows pass.
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        StringBuilder b = new StringBuilder("AND ").append(column).append(" IN (");
        for (int i = 0; i < ids.size(); i++) {
            // Each element is cast to Number and written with longValue, so only numbers reach the
            // SQL. Ids [3, 5] give "AND col IN (3, 5) ". A non-Number element throws
            // ClassCastException.
            b.append(i == 0 ? "" : ", ").append(((Number) ids.get(i)).longValue());
        }
        return b.append(") ").toString();
    }

    // ------------------------------------------------------------------ issuer

    private static String comuna(DbSession s, int idComuna) throws SQLException {
        // An unknown commune id gives an empty name, not null.
        String n = first(DbHelper.select(s, "SELECT Nombre FROM Comuna WHERE Id=?", rs -> rs.getString(1), idComuna));
        return n == null ? "" : n;
    }

    /** Fills the issuer of a document from the company's data and the issuing branch. */
    public static void fillDocumentFields(DbSession s, TaxDocument.Contraparte emisor, DocumentRecord empresa, BranchInfo sucursal)
        throws SQLException {
        // The RUT, name, business line and email always come from the company. Only the address,
        // commune and phones depend on the branch.
        emisor.rut = empresa.rut;
        emisor.nombre = empresa.name;

        emisor.giro = empresa.giro;
        emisor.email = empresa.email;
        // With a branch, its values replace the company's even when they are empty.
        emisor.direccion = sucursal != null ? sucursal.direccion : empresa.address;
        emisor.idComuna = sucursal != null ? sucursal.idComuna : empresa.communeId;
        // The name is looked up from the id just chosen, so the commune name and id always agree.
        emisor.comuna = comuna(s, emisor.idComuna);
        emisor.fono = sucursal != null ? sucursal.fono1 : empresa.phone1;
        emisor.fono2 = sucursal != null ? sucursal.fono2 : empresa.phone2;
        // Without a branch, idSucursal and nombreSucursal keep whatever emisor already held.
        if (sucursal != null) {
            emisor.idSucursal = sucursal.id;
            emisor.nombreSucursal = sucursal.nombre;
        }
    }

    /** The dispatch guide's issuer, from the company's data and the issuing branch. */
    public static void llenarEmisor(DbSession s, GuiaDespacho.Emisor emisor, DocumentRecord empresa, BranchInfo sucursal)
        throws SQLException {
        emisor.rut = empresa.rut;
        emisor.nombre = empresa.name;
        emisor.giro = empresa.giro;
        emisor.email = empresa.email;
        emisor.direccion = sucursal != null ? sucursal.direccion : empresa.address;
        // This issuer type carries only the commune name, not its id.
        emisor.comuna = comuna(s, sucursal != null ? sucursal.idComuna : empresa.communeId);
        emisor.fono = sucursal != null ? sucursal.fono1 : empresa.phone1;
        emisor.fono2 = sucursal != null ? sucursal.fono2 : empresa.phone2;
        if (sucursal != null) {
            emisor.nombreSucursal = sucursal.nombre;
        }
    }

    /** As llenarEmisor, with the address and phones of the warehouse the goods leave from. */
    public static void llenarEmisorConBodega(DbSession s, GuiaDespacho.Emisor emisor, DocumentRecord empresa, BranchInfo sucursal,
        Bodega bodega) throws SQLException {
        // Order matters: the branch or company fill runs first, and the warehouse then overwrites
        // the address, commune and phones. bodega must not be null.
        llenarEmisor(s, emisor, empresa, sucursal);
        emisor.direccion = bodega.direccion;
        emisor.comuna = comuna(s, bodega.idComuna);
        emisor.fono = bodega.fono1;
        emisor.fono2 = bodega.fono2;
    }

    // ------------------------------------------------------------------ other names the callers use

    public static DocumentRef fetchSalesDocument(DbSession s, int idDoc) throws SQLException { return loadSalesDocument(s, idDoc); }
    /**
     * Each method from here on only forwards, and its target's rules hold unchanged. Overloads of
     * one name can reach different registries, so the parameter list, not the name, decides which
     * table is written.
     */
    public static DocumentRef findSalesDoc(DbSession s, int idDoc) throws SQLException { return loadSalesDocument(s, idDoc); }
    public static DocumentRef loadDocumentRef(DbSession s, int idDoc) throws SQLException { return loadSalesDocument(s, idDoc); }
    public static DocumentRef getDocumentRef(DbSession s, int idDoc) throws SQLException { return loadSalesDocument(s, idDoc); }
    public static DocumentRef getDocumento(DbSession s, int idDoc) throws SQLException { return loadSalesDocument(s, idDoc); }
    public static DocumentRef leerDocumento(DbSession s, int idDoc) throws SQLException { return loadSalesDocument(s, idDoc); }
    public static DocumentRef buscarDocumento(DbSession s, int idDoc) throws SQLException { return loadSalesDocument(s, idDoc); }
    public static DocumentRef findDocument(DbSession s, int idDoc) throws SQLException { return loadSalesDocument(s, idDoc); }
    public static DocumentRef loadDocument(DbSession s, int idDoc) throws SQLException { return loadSalesDocument(s, idDoc); }
    public static DocumentRef fetchDocument(DbSession s, int idDoc) throws SQLException { return loadSalesDocument(s, idDoc); }
    public static DocumentRef findPurchaseDoc(DbSession s, int idDoc) throws SQLException { return queryPurchaseDocument(s, idDoc); }
    public static DocumentRef lookupDocument(DbSession s, DocumentRef ref) throws SQLException { return queryInvoice(s, ref.numero, ref.tipo); }
    public static DocumentRef findDocumentRef(DbSession s, long nDoc, int tipo) throws SQLException { return queryInvoice(s, nDoc, tipo); }
    /**
     * With a supplier, findDocumentRef reads DTC. With only a number and type, it reads DTV.
     */
    public static DocumentRef findDocumentRef(DbSession s, long nDoc, int tipo, int idProveedor) throws SQLException { return queryPurchaseDocumentByKey(s, nDoc, tipo, idProveedor); }

    public static int findIdDoc(DbSession s, long nDoc, int tipo, int idCliente) throws SQLException { return queryDocumentIdByType(s, nDoc, tipo, idCliente); }
    public static int loadPatente(DbSession s, long nDoc, int tipo, int idCliente) throws SQLException { return queryDocumentIdByType(s, nDoc, tipo, idCliente); }
    public static int buscarIdDocV(DbSession s, long nDoc, int tipo) throws SQLException { return queryDocumentId(s, nDoc, tipo); }
    public static int getIdDoc(DbSession s, long nDoc, int tipo) throws SQLException { return queryDocumentId(s, nDoc, tipo); }
    public static int buscarIdDoc(DbSession s, long nDoc, int tipo, int idProveedor) throws SQLException { return queryPurchaseDocumentId(s, nDoc, tipo, idProveedor); }
    public static int buscarIdDtc(DbSession s, long nDoc, int tipo, int idProveedor) throws SQLException { return queryPurchaseDocumentId(s, nDoc, tipo, idProveedor); }
    public static int buscarIdDocOrden(DbSession s, long nDoc, int tipo, int idProveedor) throws SQLException { return queryPurchaseDocumentId(s, nDoc, tipo, idProveedor); }

    /**
     * All of these register a sales document and raise its folio.
     */
    public static int insertDocumento(DbSession s, DocumentRef ref, int idSucursal) throws SQLException { return insertSalesDocument(s, ref, idSucursal); }
    public static int insertDocumentRef(DbSession s, DocumentRef ref, int idSucursal) throws SQLException { return insertSalesDocument(s, ref, idSucursal); }
    public static int insertDocument(DbSession s, DocumentRef ref, int idSucursal) throws SQLException { return insertSalesDocument(s, ref, idSucursal); }
    public static int register(DbSession s, DocumentRef ref, int idSucursal) throws SQLException { return insertSalesDocument(s, ref, idSucursal); }
    public static int registrarDocumento(DbSession s, DocumentRef ref, int idSucursal) throws SQLException { return insertSalesDocument(s, ref, idSucursal); }
    public static int registerDocument(DbSession s, DocumentRef ref, int idSucursal) throws SQLException { return insertSalesDocument(s, ref, idSucursal); }
    public static int crearIdDocConNumero(DbSession s, DocumentRef ref, int idSucursal) throws SQLException { return insertSalesDocument(s, ref, idSucursal); }
    public static int crearIdDoc(DbSession s, DocumentRef ref, int idSucursal) throws SQLException { return insertSalesDocument(s, ref, idSucursal); }
    /**
     * This overload of registrarDocumento writes a purchase to DTC. The DocumentRef overload
     * writes a sale.
     */
    public static int registrarDocumento(DbSession s, long nDoc, int tipo, int idProveedor, DateValue fecha, BigDecimal monto) throws SQLException { return insertPurchaseDocument(s, nDoc, tipo, idProveedor, fecha, monto); }
    /**
     * The row is written exactly as insertPurchaseDocument writes any purchase.
     */
    public static int registrarDocumentoAnulado(DbSession s, long nDoc, int tipo, int idProveedor, DateValue fecha, long monto) throws SQLException { return insertPurchaseDocument(s, nDoc, tipo, idProveedor, fecha, monto); }
    public static int insertDocument(DbSession s, TaxDocument doc) throws SQLException { return insertPurchaseDocument(s, doc); }
    public static int insertDocumentHeader(DbSession s, TaxDocument doc) throws SQLException { return insertPurchaseDocument(s, doc); }
    public static int savePurchaseDocument(DbSession s, TaxDocument doc) throws SQLException { return insertPurchaseDocument(s, doc); }

    public static void deleteDocument(DbSession s, DocumentRef ref, int idSucursal) throws SQLException { deleteSalesDocument(s, ref, idSucursal); }
    public static void deleteDocumento(DbSession s, DocumentRef ref, int idSucursal) throws SQLException { deleteSalesDocument(s, ref, idSucursal); }
    public static void unregister(DbSession s, DocumentRef ref, int idSucursal) throws SQLException { deleteSalesDocument(s, ref, idSucursal); }
    public static void eliminarDocumento(DbSession s, DocumentRef ref, int idSucursal) throws SQLException { deleteSalesDocument(s, ref, idSucursal); }
    /**
     * liberarFolio removes the whole sales registration with its references, not only the folio.
     */
    public static void liberarFolio(DbSession s, DocumentRef ref, int idSucursal) throws SQLException { deleteSalesDocument(s, ref, idSucursal); }
    /**
     * Given an int id, eliminarDocumento removes a purchase document. Given a DocumentRef and a
     * branch, it removes a sale.
     */
    public static void eliminarDocumento(DbSession s, int idDoc) throws SQLException { deletePurchaseDocumentRecords(s, idDoc); }
    public static void deleteDocumentHeader(DbSession s, DocumentRef ref, int idSucursal) throws SQLException { deletePurchaseDocument(s, ref, idSucursal); }

    public static void cambiarNumero(DbSession s, int idDoc, int idSucursal, int tipo, long numero, long nuevo) throws SQLException { changeSalesDocumentNumber(s, idDoc, idSucursal, tipo, numero, nuevo); }
    public static void renumber(DbSession s, int idDoc, int idSucursal, int tipo, long numero, long nuevo) throws SQLException { changeSalesDocumentNumber(s, idDoc, idSucursal, tipo, numero, nuevo); }
    public static void renumberDocumento(DbSession s, int idDoc, int idSucursal, int tipo, long numero, long nuevo) throws SQLException { changeSalesDocumentNumber(s, idDoc, idSucursal, tipo, numero, nuevo); }
    public static void renumerar(DbSession s, int idDoc, int idSucursal, int tipo, long numero, long nuevo) throws SQLException { changeSalesDocumentNumber(s, idDoc, idSucursal, tipo, numero, nuevo); }
    public static void renumberDocument(DbSession s, int idDoc, int idSucursal, int tipo, long numero, long nuevo) throws SQLException { changeSalesDocumentNumber(s, idDoc, idSucursal, tipo, numero, nuevo); }
    /**
     * The four-argument form changes a purchase's number and type. The six-argument form renumbers
     * a sale and revises its folios.
     */
    public static void renumberDocument(DbSession s, int idDoc, long nDoc, int tipo) throws SQLException { updatePurchaseDocumentNumber(s, idDoc, nDoc, tipo); }
    public static void changeNumber(DbSession s, int idDoc, long nDoc, int tipo) throws SQLException { updatePurchaseDocumentNumber(s, idDoc, nDoc, tipo); }
    public static void cambiarNumeroDocumento(DbSession s, int idDoc, long nDoc, int tipo) throws SQLException { updatePurchaseDocumentNumber(s, idDoc, nDoc, tipo); }
    public static void actualizarNumeroTipo(DbSession s, int idDoc, long nDoc, int tipo) throws SQLException { updatePurchaseDocumentNumber(s, idDoc, nDoc, tipo); }

    public static void changeType(DbSession s, int idDoc, int idSucursal, long numero, int tipo, int nuevoTipo) throws SQLException { changeSalesDocumentType(s, idDoc, idSucursal, numero, tipo, nuevoTipo); }
    public static void changeDocumentType(DbSession s, int idDoc, int idSucursal, long numero, int tipo, int nuevoTipo) throws SQLException { changeSalesDocumentType(s, idDoc, idSucursal, numero, tipo, nuevoTipo); }
    public static void cambiarTipo(DbSession s, int idDoc, int idSucursal, long numero, int tipo, int nuevoTipo) throws SQLException { changeSalesDocumentType(s, idDoc, idSucursal, numero, tipo, nuevoTipo); }
    /**
     * Given a DocumentRef and a new type, changeType and changeDocumentType work on DTC.
     */
    public static void changeType(DbSession s, DocumentRef ref, int nuevoTipo) throws SQLException { changePurchaseDocumentType(s, ref, nuevoTipo); }
    public static void changeDocumentType(DbSession s, DocumentRef ref, int nuevoTipo) throws SQLException { changePurchaseDocumentType(s, ref, nuevoTipo); }

    /**
     * Each of these rewrites the date, client and amount of a sale and moves its folio between
     * branches.
     */
    public static void updateSalesDocumentDate(DbSession s, DocumentRef ref, int oldSuc, int newSuc) throws SQLException { changeSalesDocumentBranch(s, ref, oldSuc, newSuc); }
    public static void cambiarSucursal(DbSession s, DocumentRef ref, int oldSuc, int newSuc) throws SQLException { changeSalesDocumentBranch(s, ref, oldSuc, newSuc); }
    public static void cambiarSucursalDte(DbSession s, DocumentRef ref, int oldSuc, int newSuc) throws SQLException { changeSalesDocumentBranch(s, ref, oldSuc, newSuc); }
    public static void actualizarSucursal(DbSession s, DocumentRef ref, int oldSuc, int newSuc) throws SQLException { changeSalesDocumentBranch(s, ref, oldSuc, newSuc); }
    public static void actualizarSucursalTimbrada(DbSession s, DocumentRef ref, int oldSuc, int newSuc) throws SQLException { changeSalesDocumentBranch(s, ref, oldSuc, newSuc); }
    public static void updateSucursal(DbSession s, DocumentRef ref, int oldSuc, int newSuc) throws SQLException { changeSalesDocumentBranch(s, ref, oldSuc, newSuc); }
    public static void moveBranch(DbSession s, DocumentRef ref, int oldSuc, int newSuc) throws SQLException { changeSalesDocumentBranch(s, ref, oldSuc, newSuc); }
    public static void updateLockedDocument(DbSession s, DocumentRef ref, int oldSuc, int newSuc) throws SQLException { changeSalesDocumentBranch(s, ref, oldSuc, newSuc); }
    public static void updateDocument(DbSession s, DocumentRef ref, int oldSuc, int newSuc) throws SQLException { changeSalesDocumentBranch(s, ref, oldSuc, newSuc); }
    public static void updateSalesLedger(DbSession s, DocumentRef ref, int oldSuc, int newSuc) throws SQLException { changeSalesDocumentBranch(s, ref, oldSuc, newSuc); }
    public static void verificarCambioSucursal(DbSession s, DocumentRef ref, int oldSuc, int newSuc) throws SQLException { changeSalesDocumentBranch(s, ref, oldSuc, newSuc); }
    public static void updateClient(DbSession s, int idCliente) throws SQLException { updateClientLastDate(s, idCliente); }

    public static void actualizarDocumento(DbSession s, int idDoc, DateValue fecha, BigDecimal monto) throws SQLException { updatePurchaseDocumentAmount(s, idDoc, fecha, monto); }
    /**
     * Given a TaxDocument, updateDocument writes a purchase's date, amount and supplier. Given a
     * DocumentRef and two branches, it rewrites a sale.
     */
    public static void updateDocument(DbSession s, TaxDocument doc) throws SQLException { updatePurchaseDocumentFields(s, doc); }
    public static void updateDocumentHeader(DbSession s, TaxDocument doc) throws SQLException { updatePurchaseDocumentFields(s, doc); }

    public static Vector getDocsRelacionados(DbSession s, int idDoc) throws SQLException { return getRelatedDocs(s, idDoc); }
    public static Vector getDocumentosRelacionados(DbSession s, int idDoc) throws SQLException { return getRelatedDocs(s, idDoc); }
    public static Vector leerDocsRelacionados(DbSession s, int idDoc) throws SQLException { return getRelatedDocs(s, idDoc); }
    public static Vector queryRelatedDocuments(DbSession s, int idDoc) throws SQLException { return getRelatedDocs(s, idDoc); }
    /**
     * loadRelatedDocs reads purchase relations through DocRelC, unlike the names above it.
     */
    public static Vector loadRelatedDocs(DbSession s, int idDoc) throws SQLException { return getRelatedPurchaseDocs(s, idDoc); }

    /**
     * These DocumentRef forms use ref.idDoc only, with no fallback to the number and type.
     */
    public static Vector getReferencias(DbSession s, DocumentRef ref) throws SQLException { return getReferencias(s, ref.idDoc); }
    public static Vector leerReferencias(DbSession s, DocumentRef ref) throws SQLException { return getReferencias(s, ref.idDoc); }
    public static Vector loadDocReferences(DbSession s, DocumentRef ref) throws SQLException { return getReferencias(s, ref.idDoc); }
    public static Vector obtenerReferencias(DbSession s, int idDoc) throws SQLException { return getReferencias(s, idDoc); }
    public static Vector getReferences(DbSession s, int idDoc) throws SQLException { return getReferencias(s, idDoc); }
    /**
     * These two read DocRefC, the purchase references, and fall back to the key when the ref has
     * no id.
     */
    public static Vector loadReferences(DbSession s, DocumentRef ref) throws SQLException { return loadPurchaseReferences(s, ref); }
    public static Vector loadReferencias(DbSession s, DocumentRef ref) throws SQLException { return loadPurchaseReferences(s, ref); }
    public static void guardarReferencias(DbSession s, int idDoc, Vector referencias) throws SQLException { insertDocReferences(s, idDoc, referencias); }
    public static void saveReferencias(DbSession s, int idDoc, Vector referencias) throws SQLException { insertDocReferences(s, idDoc, referencias); }

    public static String getSalesTable(int tipo) { return getSaleDocName(tipo); }
    /**
     * The primary and secondary names both give the sales header table.
     */
    public static String primaryTableName(int tipo) { return getSaleDocName(tipo); }
    public static String secondaryTableName(int tipo) { return getSaleDocName(tipo); }
    public static String getPurchaseTable(int tipo) { return getPurchaseDocName(tipo); }
    /**
     * getTableName gives the purchase table, not the sales one.
     */
    public static String getTableName(int tipo) { return getPurchaseDocName(tipo); }

    public static String buildFilterCondition(String text, String alias) { return buildCodeDescFilter(text, alias); }
    public static void fillIssuer(DbSession s, TaxDocument.Contraparte emisor, DocumentRecord empresa, BranchInfo sucursal) throws SQLException { fillDocumentFields(s, emisor, empresa, sucursal); }

    // ------------------------------------------------------------------ registry lookups for remote callers

    /** A registry read run on behalf of a remote caller. */
    private interface RegistryRead<T> {
        /**
         * Can throw AppException as well as SQLException, so a read can refuse a missing row.
         */
        T read() throws SQLException, AppException;
    }

    /** Runs the read in a read section of its own, once the caller's session is checked. */
    private static <T> T readForCaller(DbSession s, RegistryRead<T> r) throws AppException {
        try {
            // The read section begins before the permission check, so the check runs inside it.
            DbHelper.beginRead(s);
            // If the check throws, the read never runs.
            reutil.Permisos.check(s, 0);
            T value = r.read();
            // Reached only after a successful read. The section is closed before the value is
            // returned.
            DbHelper.endRead(s);
            return value;
        } catch (Exception e) {
            // Every exception, checked or not, and including the AppException a read raises,
            // leaves as the result of DbHelper.wrapError.
            throw DbHelper.wrapError(s, e);
        }
    }

    /** The sales document idDoc, or null when DTV holds no such row. */
    public DocumentRef findSalesDocument(DbSession s, int idDoc) throws AppException {
        // Instance methods like this one serve remote callers. They add the session check and read
        // section around the static lookup.
        return readForCaller(s, () -> loadSalesDocument(s, idDoc));
    }

    /** The purchase document idDoc, or null when DTC holds no such row. */
    public DocumentRef findPurchaseDocument(DbSession s, int idDoc) throws AppException {
        return readForCaller(s, () -> queryPurchaseDocument(s, idDoc));
    }

    /** The sales document of that number and type, or null. */
    public DocumentRef findInvoice(DbSession s, long nDoc, int tipo) throws AppException {
        return readForCaller(s, () -> queryInvoice(s, nDoc, tipo));
    }

    /** The id of the sales document of that number and type, -1 when there is none. */
    public int findDocumentId(DbSession s, long nDoc, int tipo) throws AppException {
        // readForCaller boxes the int as Integer and it is unboxed here, so -1 passes through
        // unchanged.
        return readForCaller(s, () -> queryDocumentId(s, nDoc, tipo)).intValue();
    }

    /** The purchase document of that number and type from the supplier idProveedor, or null. */
    public DocumentRef findPurchaseDocumentByNumber(DbSession s, long nDoc, int tipo, int idProveedor) throws AppException {
        return readForCaller(s, () -> queryPurchaseDocumentByKey(s, nDoc, tipo, idProveedor));
    }

    /**
     * The first sales document whose references (DocRefV) name the sales document idDoc by its
     * folio and type; -1 when none does or idDoc is not registered.
     */
    public static int findReference(DbSession s, int idDoc) throws SQLException {
        // The document's own number and type are needed because DocRefV names the referenced
        // document as text, not by id.
        DocumentRef doc = loadSalesDocument(s, idDoc);
        if (doc == null) {
            return -1;
        }
        // Trimmed text is compared with the number and type written as decimal strings, so number
        // 123 matches nDocRef ' 123 '. idDoc<>? skips the document's own references, and ORDER BY
        // idDoc makes the lowest id the one returned.
        return firstId(DbHelper.select(s, "SELECT idDoc FROM DocRefV WHERE TRIM(nDocRef)=? AND TRIM(tipoDocRef)=? AND idDoc<>? ORDER BY idDoc",
            rs -> rs.getInt(1), String.valueOf(doc.numero), String.valueOf(doc.tipo), idDoc));
    }

    /** The purchase invoices (their DTC rows) that billed the purchase guide idDoc (FaGuiC). */
    public static Vector relatedInvoices(DbSession s, int idDoc) throws SQLException {
        // The guide's GuiaC row is matched to FaGuiC on number, type and supplier, and
        // FaGuiC.idDocC names the invoice's DTC row. Several invoices come back sorted by type,
        // then number.
        return DbHelper.select(s, "SELECT c.id, c.nDoc, c.tipoDoc, c.fechaEmision, c.idProveedor, c.monto FROM GuiaC a, FaGuiC b, DTC c "
            + "WHERE a.numero=b.nDocG AND a.tipo=b.tipoDocG AND a.idProveedor=b.idProveedorG AND b.idDocC=c.id AND a.idDoc=? "
            + "ORDER BY c.tipoDoc, c.nDoc", DteImporter::readPurchase, idDoc);
    }

    // ------------------------------------------------------------------ form settings and lookups for remote callers

    /*
     * The entity types these return have no members. Each
     * call checks the caller's session, looks up the row its key names, refuses a missing one and
     * gives the instance.
     */

    /** Refuses the key with "YA NO EXISTE what" when the query finds no row. */
    private static void requireRow(DbSession s, String what, String sql, Object... key) throws SQLException, AppException {
        // Only whether a row exists matters, and the value from column 1 is discarded. The key
        // values bind in order to the query's ? marks.
        if (DbHelper.select(s, sql, rs -> rs.getInt(1), key).isEmpty()) {
            throw new AppException("YA NO EXISTE " + what);
        }
    }

    /** Refuses a sales document that DTV does not hold. */
    private static DocumentRef requireSalesDocument(DocumentRef doc) throws AppException {
        // Returns the doc, so a caller can check it and use it in one expression.
        if (doc == null) {
            throw new AppException("YA NO EXISTE el documento en el registro de documentos.");
        }
        return doc;
    }

    /** Refuses a sales document id of -1 (not in DTV). */
    private static void requireSalesDocument(int idDoc) throws AppException {
        if (idDoc < 0) {
            // The cast picks the DocumentRef overload, so both forms raise the same message.
            requireSalesDocument((DocumentRef) null);
        }
    }

    public facturacion.ent.ConfigCompraSimple loadConfigCompraSimple(DbSession s) throws AppException {
        // The only database work is the session check inside readForCaller. The constructor
        // reference is the whole read.
        return readForCaller(s, facturacion.ent.ConfigCompraSimple::new);
    }

    public facturacion.ent.ConfigMoneda loadConfigMoneda(DbSession s) throws AppException {
        return readForCaller(s, facturacion.ent.ConfigMoneda::new);
    }

    public facturacion.ent.ConfigNotaCredito loadConfigNotaCredito(DbSession s) throws AppException {
        return readForCaller(s, facturacion.ent.ConfigNotaCredito::new);
    }

    public facturacion.ent.ConfigNotaDebito loadConfigNotaDebito(DbSession s) throws AppException {
        return readForCaller(s, facturacion.ent.ConfigNotaDebito::new);
    }

    public facturacion.ent.CreditNoteSettings loadCreditNoteSettings(DbSession s) throws AppException {
        return readForCaller(s, facturacion.ent.CreditNoteSettings::new);
    }

    public facturacion.ent.ShippingSettings loadShippingSettings(DbSession s) throws AppException {
        return readForCaller(s, facturacion.ent.ShippingSettings::new);
    }

    public facturacion.ent.SaleOrderSettings loadSaleOrderSettings(DbSession s) throws AppException {
        return readForCaller(s, facturacion.ent.SaleOrderSettings::new);
    }

    public facturacion.ent.QuoteSettings loadQuoteSettings(DbSession s) throws AppException {
        return readForCaller(s, facturacion.ent.QuoteSettings::new);
    }

    public facturacion.ent.ProductOptionSettings loadProductOptionSettings(DbSession s) throws AppException {
        return readForCaller(s, facturacion.ent.ProductOptionSettings::new);
    }

    public facturacion.ent.PricingDefaults loadPricingDefaults(DbSession s) throws AppException {
        return readForCaller(s, facturacion.ent.PricingDefaults::new);
    }

    /** The category of the session's user; refused when Usuario does not hold the user. */
    public facturacion.ent.UserCategory loadUserCategory(DbSession s) throws AppException {
        return readForCaller(s, () -> {
            // The session's user name is the key, matched against Usuario.nick, and the same name
            // appears in the refusal message.
            requireRow(s, "el usuario " + s.user, "SELECT 1 FROM Usuario WHERE nick=?", s.user);
            return new facturacion.ent.UserCategory();
        });
    }

    /** The invoice settings of the branch idSucursal. */
    public facturacion.ent.InvoiceSettings loadInvoiceSettings(DbSession s, int idSucursal) throws AppException {
        return readForCaller(s, () -> {
            // Only the branch's existence is checked against Sucursal.
            requireRow(s, "la sucursal", "SELECT 1 FROM Sucursal WHERE id=?", idSucursal);
            return new facturacion.ent.InvoiceSettings();
        });
    }

    /** The credit-note settings of the sales document idDoc. */
    public facturacion.ent.NoteDocSettings loadCreditNoteDocSettings(DbSession s, int idDoc) throws AppException {
        return readForCaller(s, () -> {
            // An idDoc absent from DTV is refused before the result is built.
            requireSalesDocument(loadSalesDocument(s, idDoc));
            return new facturacion.ent.NoteDocSettings();
        });
    }

    /** The debit-note settings of the sales document idDoc. */
    public facturacion.ent.NoteDocSettings loadDebitNoteDocSettings(DbSession s, int idDoc) throws AppException {
        // Debit notes go through the same check and get the same result type as credit notes.
        return loadCreditNoteDocSettings(s, idDoc);
    }

    /** The settings of the product idProducto in the price list idListaPrecios (DetalleLP). */
    public facturacion.ent.PriceSettings loadPriceSettings(DbSession s, int idListaPrecios, int idProducto) throws AppException {
        return readForCaller(s, () -> {
            // The price list id and the product id together must match one DetalleLP row.
            requireRow(s, "el producto en la lista de precios", "SELECT 1 FROM DetalleLP WHERE idListaPrecios=? AND idProducto=?",
                idListaPrecios, idProducto);
            return new facturacion.ent.PriceSettings();
        });
    }

    /** The special price of the product idProducto for the client idCliente (PEC). */
    public facturacion.ent.ClientProductPrice loadClientProductPrice(DbSession s, int idCliente, int idProducto) throws AppException {
        return readForCaller(s, () -> {
            // Only the existence of the client's PEC row for the product is checked.
            requireRow(s, "el precio especial del cliente", "SELECT 1 FROM PEC WHERE idCliente=? AND idProducto=?", idCliente, idProducto);
            return new facturacion.ent.ClientProductPrice();
        });
    }

    public facturacion.ent.ProductDetail loadProductDetail(DbSession s, int idProducto) throws AppException {
        return readForCaller(s, () -> {
            // Refuses a product id that Producto does not hold.
            requireRow(s, "el producto", "SELECT 1 FROM Producto WHERE id=?", idProducto);
            return new facturacion.ent.ProductDetail();
        });
    }

    /** The pricing of the price list idListaPrecios. */
    public facturacion.ent.PricingInfo loadPricingInfo(DbSession s, int idListaPrecios) throws AppException {
        return readForCaller(s, () -> {
            requireRow(s, "la lista de precios", "SELECT 1 FROM ListaPrecios WHERE Id=?", idListaPrecios);
            return new facturacion.ent.PricingInfo();
        });
    }

    /** The sale of that number and type to the client idCliente (any client when negative), as loadPatente finds it. */
    public facturacion.ent.ClientSaleData loadClientSaleData(DbSession s, int nDoc, int tipo, int idCliente) throws AppException {
        return readForCaller(s, () -> {
            // The int number widens to long for the lookup. A negative client drops the client
            // condition, as in queryDocumentIdByType.
            requireSalesDocument(queryDocumentIdByType(s, nDoc, tipo, idCliente));
            return new facturacion.ent.ClientSaleData();
        });
    }

    /** The sales document of that number and type. */
    public facturacion.ent.DocumentContext loadDocumentContext(DbSession s, int nDoc, int tipo) throws AppException {
        return readForCaller(s, () -> {
            // The found id is only checked, not kept. A -1 is refused with the registry message.
            requireSalesDocument(queryDocumentId(s, nDoc, tipo));
            return new facturacion.ent.DocumentContext();
        });
    }

    /** The sales document idDoc. */
    public facturacion.ent.DocumentLookup loadPricingContext(DbSession s, int idDoc) throws AppException {
        return readForCaller(s, () -> {
            requireSalesDocument(loadSalesDocument(s, idDoc));
            return new facturacion.ent.DocumentLookup();
        });
    }

    /** The sales note of that number and type, of the client idCliente (any client when negative). */
    public facturacion.ent.NotaVenta loadNotaVenta(DbSession s, long numero, int tipo, int idCliente) throws AppException {
        return readForCaller(s, () -> {
            // A negative client means any client, as in queryDocumentIdByType.
            if (idCliente < 0) {
                requireRow(s, "la nota de venta N°" + numero, "SELECT 1 FROM NotaVenta WHERE numero=? AND tipo=?", numero, tipo);
            } else {
                requireRow(s, "la nota de venta N°" + numero, "SELECT 1 FROM NotaVenta WHERE numero=? AND tipo=? AND IdCliente=?",
                    numero, tipo, idCliente);
            }
            return new facturacion.ent.NotaVenta();
        });
    }

    /** The type and number of the sales document of that key, as DTV holds it. */
    public facturacion.ent.Documento loadDocumento(DbSession s, long nDoc, int tipo) throws AppException {
        return readForCaller(s, () -> {
            // The type and number are copied from the DTV row found, not from the arguments.
            DocumentRef r = requireSalesDocument(queryInvoice(s, nDoc, tipo));
            facturacion.ent.Documento d = new facturacion.ent.Documento();
            d.tipo = r.tipo;
            d.numero = r.numero;
            return d;
        });
    }

    /**
     * "Factura electrónica N°123": the label of the sales document ref (by its idDoc, else by its
     * number and type), refused when DTV does not hold it. The ids and flags are not used.
     */
    public String updateDetailProduct(DbSession s, DocumentRef ref, int id, int id2, boolean flag, boolean flag2) throws AppException {
        // A positive ref.idDoc takes precedence. Otherwise the number and type are used, and a
        // missing row is refused before describeDocument runs.
        return readForCaller(s, () -> describeDocument(s,
            requireSalesDocument(ref.idDoc > 0 ? loadSalesDocument(s, ref.idDoc) : queryInvoice(s, ref.numero, ref.tipo))));
    }

    public String updateDetailProduct2(DbSession s, DocumentRef ref, int id, int id2, boolean flag, boolean flag2) throws AppException {
        // Passes every argument through, so it gives the same label and the same refusal as
        // updateDetailProduct.
        return updateDetailProduct(s, ref, id, id2, flag, flag2);
    }
}
