/*
 * Serves remote client calls that read or change sales notes, low-price requests, the print queue
 * and stock-alert marks. It also answers lookups that only verify that a client, supplier,
 * terminal or document exists and then return an empty form object. Every public method passes its
 * work as a lambda to read or write, which open a read section or a transaction on the session,
 * run Permisos.check(s, 0) before the work, and turn any exception into the AppException from
 * DbHelper.wrapError. A write commits only after the whole lambda returns, so a batch over several
 * folios or products either lands as a whole or leaves at its first error.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.*;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

/**
 * The remote calls of the client that no other service answers: batches over sales notes
 * (NotaVenta, by folio), low-price requests (SolicitudPB) pending review, the print queue, stock
 * alerts (products below their minimum stock, marks kept in AlertaStock), the SII acceptance of a
 * document, counts and lookups by RUT, and the form loaders whose result carries no content.
 * Public methods open a read section or a transaction, check the session and wrap any exception
 * with DbHelper.wrapError.
 */
public class FetchPHPDataService {

    /** A piece of work run inside the section the public method opened. */
    private interface Work<T> {
        /**
         * run may throw any checked exception; read and write catch it, so the public methods only
         * ever declare AppException.
         */
        T run() throws Exception;
    }

    /**
     * Opens the read section, checks the session with code 0, then runs the work. endRead is
     * reached only when the work returns; an exception from any of these steps goes through
     * DbHelper.wrapError instead.
     */
    private static <T> T read(DbSession s, Work<T> w) throws AppException {
        try {
            DbHelper.beginRead(s);
            Permisos.check(s, 0);
            T value = w.run();
            DbHelper.endRead(s);
            return value;
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /**
     * Same shape as read but inside a transaction: commit is reached only after the whole work
     * returns, so a lambda that updates several rows either commits them all or leaves through
     * wrapError at its first failure.
     */
    private static void write(DbSession s, Work<?> w) throws AppException {
        try {
            DbHelper.beginTransaction(s);
            Permisos.check(s, 0);
            w.run();
            DbHelper.commit(s);
        } catch (Exception e) {
            throw DbHelper.wrapError(s, e);
        }
    }

    /**
     * True when the query yields at least one row; what the selected column holds does not matter,
     * only the row count.
     */
    private static boolean exists(DbSession s, String sql, Object... values) throws Exception {
        return DbHelper.query(s, sql, values).rowCount() > 0;
    }

    /** Sets one column of every sales note whose folio is in folios to value. */
    private static void setOnNotes(DbSession s, Vector folios, String column, Object value) throws AppException {
        // Delegates with no check query, so every folio is updated without first verifying that
        // anything else exists.
        write(s, () -> setOnNotes(s, folios, column, value, null, null));
    }

    /** As above, once the row that checkSql finds for value is there; refused with message if not. */
    private static Object setOnNotes(DbSession s, Vector folios, String column, Object value, String checkSql, String message)
        throws Exception {
        // The check runs once, before any folio is touched, with value as its only parameter. For
        // example, a missing branch 7 is refused with "YA NO EXISTE la Sucursal 7" and no note
        // changes.
        if (checkSql != null && !exists(s, checkSql, value)) {
            throw new AppException(message + value);
        }
        // One UPDATE per folio; a folio with no matching note updates nothing and raises no error.
        // Each element must be a Number, or the cast fails and the whole transaction is refused.
        // The column name is joined into the SQL text, and only the fixed names passed by this
        // class's callers reach it.
        for (Object folio : folios) {
            DbHelper.execute(s, "UPDATE NotaVenta SET " + column + "=? WHERE numero=?", value, ((Number) folio).longValue());
        }
        // The null only satisfies the return type Work requires.
        return null;
    }

    private static Integer date(DateValue d) {
        // A null date stays null, so the column is written as NULL rather than as a number.
        return d == null ? null : Integer.valueOf(d.toInt());
    }

    /** The id of the client or supplier (table) with that RUT; refused when there is none. */
    private static int party(DbSession s, String table, long rut, int dv) throws Exception {
        // A check digit of 10 is written as the letter K and any other as its digit: rut 12345678
        // with dv 10 becomes "12345678K" before normalizeRut. The stored Rut is compared after
        // removing dots and spaces and upper-casing, so stored forms with separators or a
        // lower-case k still match.
        String text = Util.normalizeRut(rut + (dv == 10 ? "K" : String.valueOf(dv)));
        DataTable t = DbHelper.query(s, "SELECT id FROM " + table + " WHERE UPPER(REPLACE(REPLACE(Rut, '.', ''), ' ', ''))=?", text);
        if (t.rowCount() == 0) {
            throw new AppException("NO EXISTE " + ("Cliente".equals(table) ? "el cliente" : "el proveedor") + " RUT " + text);
        }
        // When several rows match, the id of the first row is used.
        return t.getInt(0, 0);
    }

    /** value, once the client or supplier with that RUT is found. */
    private static <T> T forParty(DbSession s, String table, long rut, int dv, T value) throws Exception {
        // The id is discarded; the call only enforces that the party exists, throwing the
        // not-found AppException otherwise.
        party(s, table, rut, dv);
        return value;
    }

    /** The sales document idDoc of the client with that RUT; refused when it is not registered. */
    private static void clientDocument(DbSession s, long rut, int dv, int idDoc) throws Exception {
        // The document must belong to that client: an idDoc registered in DTV for another client
        // is refused in the same way as one that does not exist.
        int idCliente = party(s, "Cliente", rut, dv);
        if (!exists(s, "SELECT id FROM DTV WHERE id=? AND idCliente=?", idDoc, idCliente)) {
            throw new AppException("NO EXISTE el documento " + idDoc + " del cliente.");
        }
    }

    // ------------------------------------------------------------------ sales notes by folio

    /** Every folio gets the same emission date. */
    public void updateDocumentDates(DbSession s, Vector folios, DateValue fecha) throws AppException {
        // A null fecha clears the emission date of every listed note.
        setOnNotes(s, folios, "FechaEmision", date(fecha));
    }

    /** The date the client's purchase order arrived. */
    public void updateReceptionDates(DbSession s, Vector folios, DateValue fecha) throws AppException {
        setOnNotes(s, folios, "fechaLlegadaOC", date(fecha));
    }

    public void updateAcceptanceDates(DbSession s, Vector folios, DateValue fecha) throws AppException {
        setOnNotes(s, folios, "fechaAprobacion", date(fecha));
    }

    /** estado is SalesNote.PENDING or SalesNote.COMPLETED. */
    public void updateDocumentStatus(DbSession s, Vector folios, int estado) throws AppException {
        // The integer is written as given; nothing here limits estado to the two values named
        // above.
        setOnNotes(s, folios, "estado", estado);
    }

    /** The type of document the notes ask to be issued. */
    public void registerDocuments(DbSession s, Vector folios, int tipoDcto) throws AppException {
        setOnNotes(s, folios, "tipoDocPedido", tipoDcto);
    }

    public void updateDocumentBranch(DbSession s, Vector folios, int idSucursal) throws AppException {
        // The branch must still exist in Sucursal before any note takes it; the check and the
        // updates share one transaction.
        write(s, () -> setOnNotes(s, folios, "idSucursal", idSucursal, "SELECT id FROM Sucursal WHERE id=?",
            "YA NO EXISTE la Sucursal "));
    }

    public void updateClientBranch(DbSession s, Vector folios, int idSucursalCliente) throws AppException {
        // Same as updateDocumentBranch, but checked against SucursalCliente.
        write(s, () -> setOnNotes(s, folios, "idSucursalCliente", idSucursalCliente, "SELECT id FROM SucursalCliente WHERE id=?",
            "YA NO EXISTE la Sucursal de cliente "));
    }

    /** The sales notes, not annulled, in that state. */
    public DataTable listByStatus(DbSession s, int estado) throws AppException {
        // Annulled notes are left out whatever their estado; rows come in folio order.
        return read(s, () -> DbHelper.query(s, "SELECT numero, tipo, FechaEmision, IdCliente, RE_nombre, Monto, idSucursal FROM NotaVenta "
            + "WHERE estado=? AND anulada=0 ORDER BY numero", estado));
    }

    // ------------------------------------------------------------------ low-price requests

    /**
     * The low-price requests waiting for review; the first time also those already taken, so a
     * reviewer who comes back sees them again. includePrices adds the amounts.
     */
    public DataTable listPendingRequests(DbSession s, boolean firstTime, boolean includePrices) throws AppException {
        // firstTime needs two placeholders for the two states and otherwise one. The values array
        // matches that count and is passed as the query's varargs.
        String estados = firstTime ? "?, ?" : "?";
        Object[] values = firstTime ? new Object[] {SolicitudPrecioBajo.ESTADO_PENDIENTE, SolicitudPrecioBajo.ESTADO_TOMADA}
            : new Object[] {SolicitudPrecioBajo.ESTADO_PENDIENTE};
        // includePrices only appends the four amount columns. The LEFT JOIN keeps a request whose
        // client row is missing, with a null Nombre.
        return read(s, () -> DbHelper.query(s, "SELECT a.numero, a.tipo, a.fechaEmision, a.hora, a.idCliente, b.Nombre, a.idSucursal, "
            + "a.idUsuarioFacturador, a.estado" + (includePrices ? ", a.neto, a.exento, a.iva, a.monto" : "")
            + " FROM SolicitudPB a LEFT JOIN Cliente b ON a.idCliente=b.Id WHERE a.anulada=0 AND a.estado IN (" + estados + ") "
            + "ORDER BY a.numero", values));
    }

    /** Removes the requests of those numbers, all or none. */
    public void discardItems(DbSession s, Vector numeros) throws AppException {
        // The dao is built outside the transaction but used only inside it, so a failure on any
        // number rolls back the removals already done.
        SolicitudPrecioBajoDao dao = new SolicitudPrecioBajoDao();
        write(s, () -> {
            for (Object n : numeros) {
                dao.eliminarSolicitud(s, ((Number) n).longValue());
            }
            return null;
        });
    }

    // ------------------------------------------------------------------ print queue

    public void exportPdfs(DbSession s) throws AppException {
        // Empties the whole ImpresionPendiente table in one statement, whatever rows it holds.
        write(s, () -> DbHelper.execute(s, "DELETE FROM ImpresionPendiente"));
    }

    // ------------------------------------------------------------------ stock alerts

    /**
     * Products that carry stock and have less than their minimum: their whole stock, or with web
     * only what the warehouses sold on the web hold (Bodega.idBodInternet). Marks of the first and
     * second list (AlertaStock.lista 1 and 2) come as the columns lista1 and lista2.
     */
    private static DataTable alerts(DbSession s, boolean web) throws Exception {
        // With web, stock is summed over the product's warehouses that have a web warehouse id.
        // COALESCE makes it 0 when there are none, so such a product is listed whenever its
        // StockMinimo is above 0. StockMinimo 5 with web stock 3 gives a row with STOCK 3. The
        // same expression serves as both the column and the filter.
        String stock = web ? "(SELECT COALESCE(SUM(b.Stock), 0) FROM ProdBod b, Bodega c WHERE b.IdProducto=a.id "
            + "AND b.IdBodega=c.Id AND c.idBodInternet IS NOT NULL)" : "a.stock";
        // LISTA1 and LISTA2 are counts of marks, 0 when unmarked; mark keeps at most one mark per
        // product and list.
        return DbHelper.query(s, "SELECT a.id, a.codigo, a.descripcion, " + stock + " AS STOCK, a.StockMinimo, "
            + "(SELECT COUNT(*) FROM AlertaStock d WHERE d.idProducto=a.id AND d.lista=1) AS LISTA1, "
            + "(SELECT COUNT(*) FROM AlertaStock d WHERE d.idProducto=a.id AND d.lista=2) AS LISTA2 "
            + "FROM Producto a WHERE a.LlevaStock=1 AND a.Inactivo=0 AND " + stock + "<a.StockMinimo ORDER BY a.codigo");
    }

    private static void mark(DbSession s, Vector idProductos, int lista, boolean on) throws AppException {
        write(s, () -> {
            for (Object id : idProductos) {
                // Deleting first makes marking idempotent: marking a product twice still leaves
                // one row, and unmarking is the delete alone.
                DbHelper.execute(s, "DELETE FROM AlertaStock WHERE idProducto=? AND lista=?", id, lista);
                if (on) {
                    DbHelper.execute(s, "INSERT INTO AlertaStock (idProducto, lista) VALUES (?, ?)", id, lista);
                }
            }
            return null;
        });
    }

    /** Drops the marks of both lists. */
    public void clearStockAlerts(DbSession s) throws AppException {
        // Removes every mark of both lists, including those of products no longer below their
        // minimum.
        write(s, () -> DbHelper.execute(s, "DELETE FROM AlertaStock"));
    }

    public boolean hasStockAlerts(DbSession s, boolean utilizadaWeb) throws AppException {
        // Runs the full alerts query and only tests whether it returned rows.
        return read(s, () -> alerts(s, utilizadaWeb).rowCount() > 0);
    }

    public DataTable listStockAlerts(DbSession s, boolean utilizadaWeb) throws AppException {
        return read(s, () -> alerts(s, utilizadaWeb));
    }

    public void markAlertsFirstList(DbSession s, Vector idProductos) throws AppException {
        mark(s, idProductos, 1, true);
    }

    public void markAlertsSecondList(DbSession s, Vector idProductos) throws AppException {
        mark(s, idProductos, 2, true);
    }

    public void unmarkAlertsSecondList(DbSession s, Vector idProductos) throws AppException {
        mark(s, idProductos, 2, false);
    }

    // ------------------------------------------------------------------ dates, SII, counts

    /** The server's date. */
    public DateValue getCurrentDate(DbSession s) throws AppException {
        // Built inside read, so the session is checked before the date is handed out.
        return read(s, () -> new DateValue());
    }

    /** Whether the SII accepted the sales document idDocV in one of its sends. */
    public boolean isSiiAccepted(DbSession s, int idDocV) throws AppException {
        // Any send row with aceptado=1 counts, whatever the other sends of the same document say.
        return read(s, () -> exists(s, "SELECT idDocV FROM DetalleEnvioAlSII WHERE idDocV=? AND aceptado=1", idDocV));
    }

    /** The sales documents of type tipo of the client with that RUT. */
    public int countDocuments(DbSession s, long rut, int dv, int tipo) throws AppException {
        // party runs first, as a parameter value, so an unknown RUT is refused before the count
        // runs; a known client with no documents of that type gives 0.
        return read(s, () -> DbHelper.query(s, "SELECT COUNT(*) FROM DTV WHERE idCliente=? AND tipoDoc=?",
            party(s, "Cliente", rut, dv), tipo).getInt(0, 0));
    }

    /** Sets the non-recoverable VAT of the purchase invoice to the document's amount. */
    public void updateNonRecoverableTax(DbSession s, DocumentRef doc, ImportRecord record) throws AppException {
        write(s, () -> {
            // Zero rows updated means no purchase invoice matches that number, type and supplier,
            // so the call is refused and the transaction leaves through wrapError.
            if (DbHelper.execute(s, "UPDATE FacturaC SET ivaNoRec=? WHERE numero=? AND tipo=? AND IdProveedor=?",
                doc.monto, doc.numero, doc.tipo, doc.idProveedor) == 0) {
                throw new AppException("YA NO EXISTE la " + DocumentType.getName(doc.tipo) + " N°" + doc.numero);
            }
            return null;
        });
    }

    public PriceList getClientRequirements(DbSession s, int idLista) throws AppException {
        // Calls PriceListService directly, without opening a section or checking the session here.
        return new PriceListService().getPriceListById(s, idLista, false);
    }

    // ------------------------------------------------------------------ loaders with no content

    public SalesOptions getSalesOptionsOne(DbSession s) throws AppException {
        // Gives a new, empty SalesOptions once the session is checked; the other numbered loaders
        // below do the same.
        return read(s, () -> new SalesOptions());
    }

    public SalesOptions getSalesOptionsTwo(DbSession s) throws AppException {
        return read(s, () -> new SalesOptions());
    }

    public SalesOptions getSalesOptionsThree(DbSession s) throws AppException {
        return read(s, () -> new SalesOptions());
    }

    public SalesOptions getSalesOptionsFour(DbSession s) throws AppException {
        return read(s, () -> new SalesOptions());
    }

    public SalesOptions getSalesOptionsFive(DbSession s) throws AppException {
        return read(s, () -> new SalesOptions());
    }

    /** For the terminal (PC) idPc. */
    public StockLevel getPosConfiguration(DbSession s, int idPc) throws AppException {
        return read(s, () -> {
            // Only the terminal's existence is checked; the StockLevel returned is a fresh, empty
            // object.
            if (!exists(s, "SELECT Id FROM PC WHERE Id=?", idPc)) {
                throw new AppException("NO EXISTE el equipo " + idPc);
            }
            return new StockLevel();
        });
    }

    public SupplierTerms getDispatchDetail(DbSession s, long rut, int dv) throws AppException {
        // Refused with the supplier not-found message when no Proveedor has that RUT; otherwise an
        // empty SupplierTerms is returned.
        return read(s, () -> forParty(s, "Proveedor", rut, dv, new SupplierTerms()));
    }

    public SupplierAddress getDocumentLine(DbSession s, long rut, int dv) throws AppException {
        return read(s, () -> forParty(s, "Proveedor", rut, dv, new SupplierAddress()));
    }

    /**
     * Looked up in Cliente, so the not-found message names the client.
     */
    public CustomerTerms getDebitNoteDetail(DbSession s, long rut, int dv) throws AppException {
        return read(s, () -> forParty(s, "Cliente", rut, dv, new CustomerTerms()));
    }

    public SupplierInfo getProductDetail(DbSession s, long rut, int dv) throws AppException {
        return read(s, () -> forParty(s, "Proveedor", rut, dv, new SupplierInfo()));
    }

    public SupplierContact getReceiptDetail(DbSession s, long rut, int dv) throws AppException {
        return read(s, () -> forParty(s, "Proveedor", rut, dv, new SupplierContact()));
    }

    public SupplierBank getBankDetail(DbSession s, long rut, int dv) throws AppException {
        return read(s, () -> forParty(s, "Proveedor", rut, dv, new SupplierBank()));
    }

    public CustomerInfo getCustomerDetail(DbSession s, long rut, int dv) throws AppException {
        return read(s, () -> forParty(s, "Cliente", rut, dv, new CustomerInfo()));
    }

    /**
     * tipoDcto is not used; every type gets the same empty object.
     */
    public ShipmentInfo loadConfigDocVenta(DbSession s, int tipoDcto) throws AppException {
        return read(s, () -> new ShipmentInfo());
    }

    public LicenseInfo loadLicenseInfo(DbSession s, int tipoDcto) throws AppException {
        return read(s, () -> new LicenseInfo());
    }

    public UserRoles loadPagosCompraConfig(DbSession s) throws AppException {
        return read(s, () -> new UserRoles());
    }

    public BranchList loadConfigOrdenTrabajo(DbSession s) throws AppException {
        return read(s, () -> new BranchList());
    }

    /** Of the session's user, whom Permisos.check finds. */
    public UserProfile loadUserProfile(DbSession s) throws AppException {
        return read(s, () -> new UserProfile());
    }

    public VoucherType loadVoucherType(DbSession s, int tipoDcto) throws AppException {
        return read(s, () -> new VoucherType());
    }

    /** Of the session's user, whom Permisos.check finds. */
    public UserSettings loadUserSettings(DbSession s) throws AppException {
        return read(s, () -> new UserSettings());
    }

    /** For the client with that RUT. */
    public ContractItem loadComprobanteVentaA(DbSession s, long rut, int dv) throws AppException {
        return read(s, () -> forParty(s, "Cliente", rut, dv, new ContractItem()));
    }

    /** For the sales document idDoc of the client with that RUT; B, C and D alike. */
    public ContractItem loadComprobanteVentaB(DbSession s, long rut, int dv, int idDoc) throws AppException {
        return read(s, () -> {
            // Refused when the client, or that client's document, does not exist; the result
            // carries nothing from either.
            clientDocument(s, rut, dv, idDoc);
            return new ContractItem();
        });
    }

    public ContractItem loadComprobanteVentaC(DbSession s, long rut, int dv, int idDoc) throws AppException {
        // Same checks and result as loadComprobanteVentaB.
        return loadComprobanteVentaB(s, rut, dv, idDoc);
    }

    public ContractItem loadComprobanteVentaD(DbSession s, long rut, int dv, int idDoc) throws AppException {
        return loadComprobanteVentaB(s, rut, dv, idDoc);
    }

    /** For the sales document of that folio and type, of the client idCliente unless negative. */
    public ContractSchedule loadComprobanteVentaE(DbSession s, long folio, int tipo, int idCliente) throws AppException {
        return read(s, () -> {
            // A negative id from queryDocumentIdByType is taken as not found and refused with the
            // type's name and the folio.
            if (DteImporter.queryDocumentIdByType(s, folio, tipo, idCliente) < 0) {
                throw new AppException("NO EXISTE " + DocumentType.getName(tipo) + " N°" + folio);
            }
            return new ContractSchedule();
        });
    }

    public OrderLineList loadOrderLineList(DbSession s) throws AppException {
        return read(s, () -> new OrderLineList());
    }
}
