/*
 * Reads, writes, renumbers and deletes sales invoices across the header table FacturaV and its
 * child tables, keyed by invoice number and type, while DteImporter keeps the matching DTV row
 * whose id is stored as idDoc. The static methods work inside a section the caller has already
 * opened on the session. The instance methods at the end wrap them in forCaller, which opens a
 * read section or a write transaction, checks the session and turns failures into AppException.
 * Loading reads the header, then the references, issuer and received DTE by idDoc, then the lines,
 * then each line's real lines. persistInvoice needs the DTV row before the header so that idDoc is
 * known.
 */
package facturacion.servidor;

import facturacion.config.Configuracion;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.TaxDocument;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Timestamp;
import reutil.Util;

/**
 * The sales invoices of a company: the header (FacturaV), its lines (DetalleFV), the real lines
 * behind each line (DetalleFVReal), the series (SerieDetFV), the document taxes (ImpDocFV) and the
 * links to the guides it bills (FaGuiV). Each invoice is registered in DTV through DteImporter,
 * whose id is the invoice's idDoc.
 */
public class InvoiceService {

    /**
     * Returns the first row of a query result, or null when it had none; this is how the
     * single-row lookups here signal "not found".
     */
    private static <T> T first(Vector<T> v) {
        return v.isEmpty() ? null : v.get(0);
    }

    /**
     * A DateValue is stored in its int form; null stays null, so the column is written as NULL.
     */
    private static Object date(DateValue d) {
        return d == null ? null : Integer.valueOf(d.toInt());
    }

    /**
     * Used on both read and write, so a NULL amount column loads as 0 and a missing amount is
     * saved as 0 rather than NULL.
     */
    private static BigDecimal zeroIfNull(BigDecimal b) {
        return b == null ? BigDecimal.ZERO : b;
    }

    // ------------------------------------------------------------------ header

    /** True when an invoice with this number and type exists. */
    public static boolean existe(DbSession s, long numero, int tipo) throws SQLException {
        // Only whether any row came back matters; the numero read from each row is discarded.
        return !DbHelper.select(s, "SELECT numero FROM FacturaV WHERE numero=? AND tipo=?", rs -> rs.getLong(1), numero, tipo).isEmpty();
    }

    /** True when the sales document idDoc is an invoice. */
    public static boolean invoiceExistsByDocId(DbSession s, int idDoc) throws SQLException {
        // Same existence test as existe, but keyed by the DTV id instead of number and type.
        return !DbHelper.select(s, "SELECT idDoc FROM FacturaV WHERE idDoc=?", rs -> rs.getInt(1), idDoc).isEmpty();
    }

    /** The header of the invoice, without its lines; null when there is none. */
    public static TaxDocument readInvoiceRow(DbSession s, long numero, int tipo) throws SQLException {
        // SELECT * lets readHeader pick each column by name; a missing header ends the load before
        // any idDoc lookup.
        TaxDocument f = first(DbHelper.select(s, "SELECT * FROM FacturaV WHERE numero=? AND tipo=?", InvoiceService::readHeader, numero, tipo));
        if (f == null) {
            return null;
        }
        // Both depend on idDoc, so they are read once the header is in.
        f.referencias = DteImporter.getReferencias(s, f.idDoc);
        // FacturaV keeps only the issuer's RUT; an invoice saved without it has the company and
        // its issuing branch as issuer, as the other sales documents fill it when they are saved.
        if (f.emisor.rut == null || f.emisor.rut.length() == 0) {
            DteImporter.fillDocumentFields(s, f.emisor, CompanyInfoRepository.queryCompanyInfo(s), SucursalDao.loadSucursal(s, f.idSucursal));
        }
        // Like the references, this is looked up by idDoc, so it needs the header read above.
        f.dteRecibido = DteImporter.buscarDteRecibido(s, f.idDoc);
        return f;
    }

    private static TaxDocument readHeader(ResultSet rs) throws SQLException {
        // JDBC getInt and getLong give 0 for a SQL NULL, so unset ids and flags load as 0. Strings
        // and porcIva keep null, while the other BigDecimal amounts pass through zeroIfNull.
        TaxDocument f = new TaxDocument();
        f.numero = rs.getLong("numero");
        f.tipo = rs.getInt("tipo");
        f.idDoc = rs.getInt("idDoc");
        f.idCliente = rs.getInt("IdCliente");
        f.idVendedor = rs.getInt("IdVendedor");
        f.idSucursal = rs.getInt("idSucursal");
        // The client branch goes into receptor rather than onto the header fields; persistInvoice
        // writes it back from there.
        f.receptor.idSucursalCliente = rs.getInt("idSucursalCliente");
        f.idCentroCosto = rs.getInt("idCentroCosto");
        f.idCanalVenta = rs.getInt("idCanalVenta");
        f.idConceptoCont = rs.getInt("idConceptoCont");
        f.idPeriodoContable = rs.getInt("idPeriodoContable");
        f.idLibro = rs.getInt("idLibro");
        f.idMandante = rs.getInt("IdMandante");
        f.idRemate = rs.getInt("IdRemate");
        // idChofer goes into chofer.id; persistInvoice writes that same id to both idChofer and
        // TR_idChofer, and only idChofer is read back.
        f.chofer.id = rs.getInt("idChofer");
        f.fechaEmision = DateValue.read(rs, "FechaEmision");
        f.fechaVencimiento = DateValue.read(rs, "FechaVencimiento");
        f.fechaRegistro = DateValue.read(rs, "FechaRegistro");
        f.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
        f.anulada = rs.getInt("anulada");
        f.cancelada = rs.getInt("cancelada");
        f.montosBrutos = rs.getInt("montosBrutos");
        f.condicionPago = rs.getString("condicionPago");
        f.descripcionTerminosPago = rs.getString("PA_descripcionTerminosPago");
        f.despachoA = rs.getString("despachoA");
        f.ordenCompra = rs.getString("ordenCompra");
        f.obsInterna = rs.getString("obsInt");
        f.receptor.rut = rs.getString("RE_rut");
        f.receptor.nombre = rs.getString("RE_nombre");
        f.receptor.idComuna = rs.getInt("re_idComuna");
        f.receptor.giro = rs.getString("RE_giro");
        f.receptor.direccion = rs.getString("RE_direccion");
        f.receptor.comuna = rs.getString("RE_comuna");
        f.emisor.rut = rs.getString("EM_Rut");
        f.transporte.direccionDestino = rs.getString("TR_direccionDestino");
        f.transporte.idComunaDestino = rs.getInt("TR_idComunaDestino");
        f.firmaTimbre = rs.getString("firmaTimbre");
        f.firmaDTE = rs.getString("firmaDTE");
        f.digestDTE = rs.getString("digestDTE");
        f.fhFirmaTimbre = Timestamp.read(rs, "fhFirmaTimbre");
        f.fhFirmaDTE = Timestamp.read(rs, "fhFirmaDTE");
        // Payments default to 0, so callers can add to them without a null check.
        f.montoPagado = zeroIfNull(rs.getBigDecimal("MontoPagado"));
        f.montoPagadoInteres = zeroIfNull(rs.getBigDecimal("MontoPagadoInteres"));
        f.totales.neto = zeroIfNull(rs.getBigDecimal("Neto"));
        f.totales.exento = zeroIfNull(rs.getBigDecimal("Exento"));
        f.totales.iva = zeroIfNull(rs.getBigDecimal("Iva"));
        f.totales.impAdic = zeroIfNull(rs.getBigDecimal("ImpAdic"));
        f.totales.monto = zeroIfNull(rs.getBigDecimal("monto"));
        f.totales.montoComision = rs.getInt("montoComision");
        // porcIva is the one amount loaded as is, so it can be null here, while persistInvoice
        // saves a null as 0.
        f.totales.porcIva = rs.getBigDecimal("porcIva");
        f.totales.descuento = zeroIfNull(rs.getBigDecimal("Descuento"));
        f.totales.descuentoNEX = zeroIfNull(rs.getBigDecimal("DescuentoNEX"));
        f.totales.recargo = zeroIfNull(rs.getBigDecimal("Recargo"));
        f.totales.recargoNEX = zeroIfNull(rs.getBigDecimal("RecargoNEX"));
        f.totales.ivaPropio = rs.getLong("ivaPropio");
        f.totales.ivaTerceros = rs.getLong("ivaTerceros");
        f.totales.creditoEC = rs.getLong("creditoEC");
        f.totales.costoNEX = rs.getLong("CostoNEX");
        f.totales.montoInteres = zeroIfNull(rs.getBigDecimal("MontoInteres"));
        f.totales.montoSinDev = zeroIfNull(rs.getBigDecimal("montoSinDev"));
        f.totales.montoNEXNormal = zeroIfNull(rs.getBigDecimal("montoNEXNormal"));
        f.totales.montoBrutoNormal = zeroIfNull(rs.getBigDecimal("montoBrutoNormal"));
        return f;
    }

    /** The invoice with its lines, null when there is none. */
    public static TaxDocument loadInvoice(DbSession s, long numero, int tipo) throws SQLException {
        TaxDocument f = readInvoiceRow(s, numero, tipo);
        // No header means no lines are read.
        if (f == null) {
            return null;
        }
        // Lines are looked up by the numero and tipo asked for, which match the header just found.
        f.detalles = getDetalles(s, numero, tipo);
        return f;
    }

    /** The invoice registered as the sales document idDoc, with its lines; null when there is none. */
    public static TaxDocument findInvoiceByDocId(DbSession s, int idDoc) throws SQLException {
        // Two steps: idDoc to number and type, then the full load by those. An idDoc with no
        // FacturaV row gives null without reading any lines.
        DocumentRef ref = first(DbHelper.select(s, "SELECT numero, tipo FROM FacturaV WHERE idDoc=?",
            rs -> new DocumentRef(rs.getLong(1), rs.getInt(2)), idDoc));
        return ref == null ? null : loadInvoice(s, ref.numero, ref.tipo);
    }

    /** The due date of the invoice idDoc, null when there is none. */
    public static DateValue getFechaVencimiento(DbSession s, int idDoc) throws SQLException {
        // DateValue.read is given the column name, so the query must keep selecting it under that
        // name; the same holds in getFechaBase.
        return first(DbHelper.select(s, "SELECT FechaVencimiento FROM FacturaV WHERE idDoc=?", rs -> DateValue.read(rs, "FechaVencimiento"), idDoc));
    }

    /** The issue date of the invoice idDoc, the date the due-date modes count from; null when there is none. */
    public static DateValue getFechaBase(DbSession s, int idDoc) throws SQLException {
        return first(DbHelper.select(s, "SELECT FechaEmision FROM FacturaV WHERE idDoc=?", rs -> DateValue.read(rs, "FechaEmision"), idDoc));
    }

    /**
     * The sales documents related to the invoice idDoc (DocRelV): issue date, id, number and type
     * (tipoDoc), in type and number order.
     */
    public static DataTable buildRelatedDocsTable(DbSession s, int idDoc) throws SQLException {
        // Joins DocRelV to DTV so each idDocRel yields its DTV row. Only rows where this invoice
        // is idDoc are used, which is one direction of the pair relateDocuments writes.
        PreparedStatement ps = DbHelper.getConnection(s).prepareStatement("SELECT b.fechaEmision, b.id, b.nDoc, b.tipoDoc "
            + "FROM DocRelV a, DTV b WHERE a.idDocRel=b.id AND a.idDoc=? ORDER BY b.tipoDoc, b.nDoc");
        try {
            ps.setInt(1, idDoc);
            return new DataTable(ps.executeQuery());
        } finally {
            // The statement is closed in finally whether the query succeeds or fails.
            ps.close();
        }
    }

    /**
     * The last price charged to the client for the product on an invoice that is not void, gross
     * when modoIva is 1 and net otherwise, with its discount percentage: at most one row.
     */
    public static DataTable queryLastPrices(DbSession s, int idCliente, int idProducto, int modoIva) throws SQLException {
        // modoIva 1 picks the gross adjusted price; any other value picks the net one.
        String precio = modoIva == 1 ? "b.precioBrutoAjustado" : "b.precioNEXAjustado";
        // Voided invoices are skipped. The newest issue date wins, ties go to the higher idDoc and
        // then the higher item, and LIMIT 1 keeps one row, so an empty table means no earlier
        // sale. For example, two invoices on the same day with idDoc 40 and 41 give the price of
        // 41's last matching line.
        PreparedStatement ps = DbHelper.getConnection(s).prepareStatement("SELECT " + precio + ", b.PorcDescuento "
            + "FROM FacturaV a, DetalleFV b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.anulada=0 "
            + "AND a.IdCliente=? AND b.idProducto=? ORDER BY a.FechaEmision DESC, a.idDoc DESC, b.nItem DESC LIMIT 1");
        try {
            ps.setInt(1, idCliente);
            ps.setInt(2, idProducto);
            return new DataTable(ps.executeQuery());
        } finally {
            ps.close();
        }
    }

    // ------------------------------------------------------------------ lines

    /** The lines of the invoice in item order, each with its real lines; empty when there are none. */
    public static Vector getDetalles(DbSession s, long numero, int tipo) throws SQLException {
        // One query for the lines, then one more query per line for its real lines, so the cost
        // grows with the line count.
        Vector detalles = DbHelper.select(s, "SELECT * FROM DetalleFV WHERE nDoc=? AND tipoDoc=? ORDER BY nItem", InvoiceService::readDetail, numero, tipo);
        for (int i = 0; i < detalles.size(); i++) {
            readRealLines(s, (DetalleDocumento) detalles.get(i));
        }
        // An invoice with no lines gives an empty Vector, never null.
        return detalles;
    }

    /** One line of the invoice, null when there is no such line. */
    public static DetalleDocumento readDetailLine(DbSession s, long numero, int tipo, int nItem) throws SQLException {
        // The single line is fetched by its full key, then completed the same way getDetalles
        // completes each line.
        DetalleDocumento d = first(DbHelper.select(s, "SELECT * FROM DetalleFV WHERE nDoc=? AND tipoDoc=? AND nItem=?",
            InvoiceService::readDetail, numero, tipo, nItem));
        if (d != null) {
            readRealLines(s, d);
        }
        return d;
    }

    private static DetalleDocumento readDetail(ResultSet rs) throws SQLException {
        DetalleDocumento d = new DetalleDocumento();
        d.nDoc = rs.getLong("nDoc");
        d.tipoDoc = rs.getInt("tipoDoc");
        d.nItem = rs.getInt("nItem");
        d.cantidad = rs.getBigDecimal("Cantidad");
        d.idProducto = rs.getInt("idProducto");
        d.codigo = rs.getString("codigo");
        d.descripcion = rs.getString("Descripcion");
        // The exemption flag goes to infoImpuestos.exento rather than to a field on the line
        // itself.
        d.infoImpuestos.exento = rs.getInt("Exento");
        d.tipo = rs.getInt("tipo");
        d.porcDescuento = rs.getBigDecimal("PorcDescuento");
        d.montoDescuento = rs.getBigDecimal("montoDescuento");
        d.precio = rs.getBigDecimal("Precio");
        d.precioNEX = rs.getBigDecimal("PrecioNEX");
        d.precioTotal = rs.getBigDecimal("PrecioTotal");
        d.unidad = rs.getString("Unidad");
        d.precioBruto = rs.getBigDecimal("PrecioBruto");
        d.precioTotalBruto = rs.getBigDecimal("PrecioTotalBruto");
        d.precioTotalNEX = rs.getBigDecimal("precioTotalNEX");
        d.precioAjustado = rs.getBigDecimal("precioAjustado");
        d.precioTotalAjustado = rs.getBigDecimal("precioTotalAjustado");
        d.porcDescuentoAjustado = rs.getBigDecimal("porcDescuentoAjustado");
        d.precioNEXAjustado = rs.getBigDecimal("precioNEXAjustado");
        d.precioBrutoAjustado = rs.getBigDecimal("precioBrutoAjustado");
        d.precioTotalNEXAjustado = rs.getBigDecimal("precioTotalNEXAjustado");
        d.precioTotalBrutoAjustado = rs.getBigDecimal("precioTotalBrutoAjustado");
        d.precioListaNEX = rs.getBigDecimal("precioListaNEX");
        d.precioTotalListaNEX = rs.getBigDecimal("PrecioTotalListaNEX");
        d.costoTotalNEX = rs.getBigDecimal("costoTotalNEX");
        d.costoNEXReferencia = rs.getBigDecimal("costoNEXReferencia");
        d.tipoCosto = rs.getInt("tipoCosto");
        d.porcComision = rs.getBigDecimal("porcComision");
        d.montoComision = rs.getLong("montoComision");
        d.tipoReglaComision = rs.getString("tipoReglaComision");
        d.obsDetOrigAnul = rs.getString("obsDetOrigAnul");
        return d;
    }

    /** Fills the real lines (DetalleFVReal) of the invoice line: number, type, item, sub-item and product. */
    private static void readRealLines(DbSession s, DetalleDocumento d) throws SQLException {
        // Replaces whatever detallesReales the line held. Ordering by sub-item matches the
        // numbering 1, 2, … that writeInvoiceRows gives.
        d.detallesReales = DbHelper.select(s, "SELECT NDoc, TipoDoc, NItem, NSubItem, IdProducto FROM DetalleFVReal "
            + "WHERE NDoc=? AND TipoDoc=? AND NItem=? ORDER BY NSubItem", InvoiceService::readRealDetail, d.nDoc, d.tipoDoc, d.nItem);
    }

    private static DetalleDocumento readRealDetail(ResultSet rs) throws SQLException {
        // Real lines reuse DetalleDocumento, filling only the key and product fields, read by
        // column position from the SELECT above.
        DetalleDocumento r = new DetalleDocumento();
        r.nDoc = rs.getLong(1);
        r.tipoDoc = rs.getInt(2);
        r.nItem = rs.getInt(3);
        r.nSubItem = rs.getInt(4);
        r.idProducto = rs.getInt(5);
        return r;
    }

    /**
     * The invoice real lines that were liquidated into the line nItemLF of the liquidation-invoice
     * numeroLF of type tipoLF.
     */
    public static Vector getRealDetails(DbSession s, long numeroLF, int tipoLF, int nItemLF) throws SQLException {
        // Selects by the liquidation columns rather than by the invoice's own key, so the rows may
        // come from several invoices; they are ordered by invoice, item and sub-item.
        return DbHelper.select(s, "SELECT NDoc, TipoDoc, NItem, NSubItem, IdProducto FROM DetalleFVReal "
            + "WHERE NDocLF=? AND TipoDocLF=? AND NItemLF=? ORDER BY NDoc, NItem, NSubItem",
            InvoiceService::readRealDetail, numeroLF, tipoLF, nItemLF);
    }

    // ------------------------------------------------------------------ writing

    /**
     * Inserts the invoice: registers it in DTV (which gives its idDoc), then writes the header, the
     * lines with their real lines, the document taxes, the guide links and the references. A number
     * of 0 takes the next number of its type. User and registration date are stamped when missing.
     */
    public static void persistInvoice(DbSession s, TaxDocument doc, Vector payments, Vector abonos)
        throws SQLException, AppException {
        // The user and registration date are stamped before initialize and the totals, so those
        // steps see the final values.
        if (doc.idUsuarioAgregador == null) {
            doc.idUsuarioAgregador = s.user;
        }
        if (doc.fechaRegistro == null) {
            // The registration date defaults to today's date.
            doc.fechaRegistro = new Timestamp().getDate();
        }
        doc.initialize();
        if (doc.totales.monto == null) doc.calcularTotales(); // a document that comes with its lines only
        // An electronic invoice numbered 0 takes the next CAF folio, as the notes do
        // (CreditNoteManager.persistNote; -1: none left), and its folio is taken off the CAF's count.
        boolean folioSii = DocumentType.esElectronico(s, doc.tipo) && Configuracion.usaFoliosSii(s);
        // The number is chosen in one of two ways. An electronic type using SII folios takes the
        // next CAF folio for its type and branch; anything else takes MAX+1 within its type. An
        // empty type gives COALESCE 0 + 1 = 1, and numbers 1 to 41 give 42. A positive number
        // supplied by the caller is kept.
        if (doc.numero <= 0 && folioSii) {
            doc.numero = CafManager.nextAvailableFolio(s, doc.tipo, doc.idSucursal);
            if (doc.numero == -1) {
                throw new AppException("No hay folio disponible! (Debe cargar folios nuevos en menú SII)");
            }
        } else if (doc.numero <= 0) {
            doc.numero = first(DbHelper.select(s, "SELECT COALESCE(MAX(numero), 0) + 1 FROM FacturaV WHERE tipo=?", rs -> rs.getLong(1), doc.tipo));
        }
        // The duplicate check comes after numbering and before consumeFolio, so a clash refuses
        // the invoice before the CAF count changes or any row is written.
        if (existe(s, doc.numero, doc.tipo)) {
            throw new AppException("Ya existe la factura " + doc.numero + " de tipo " + doc.tipo + ".");
        }
        // This runs whenever folioSii holds, including when the caller supplied the number.
        if (folioSii) {
            CafManager.consumeFolio(s, doc.numero, doc.tipo);
        }
        // DTV receives the total, so the totals must be computed first. Its returned id becomes
        // idDoc, which the header, the links and the references all carry.
        DocumentRef ref = doc.getRef();
        ref.monto = doc.totales.monto;
        ref.idMandante = doc.idMandante;
        // The DTV row is written before FacturaV because the header stores the id it returns.
        doc.idDoc = DteImporter.insertSalesDocument(s, ref, doc.idSucursal);
        // An invoice without a client branch takes its client's head office, as boletas do (not for
        // the anonymous client).
        if (doc.receptor.idSucursalCliente == 0 && doc.idCliente > 1) {
            doc.receptor.idSucursalCliente = ClienteServicio.consultarIdCasaMatriz(s, doc.idCliente);
        }
        // The 63 columns and the 63 values must stay aligned position by position. Signature
        // timestamps are stored through toLong and dates as ints, and montoSinDev falls back to
        // the total when unset.
        DbHelper.execute(s, "INSERT INTO FacturaV (numero, tipo, idDoc, IdCliente, IdVendedor, idSucursal, idSucursalCliente, "
            + "idChofer, TR_idChofer, idCentroCosto, idCanalVenta, idConceptoCont, idPeriodoContable, idLibro, IdMandante, IdRemate, "
            + "FechaEmision, FechaVencimiento, FechaRegistro, idUsuarioAgregador, anulada, cancelada, montosBrutos, "
            + "condicionPago, PA_descripcionTerminosPago, despachoA, ordenCompra, obsInt, RE_rut, RE_nombre, re_idComuna, "
            + "RE_giro, RE_direccion, RE_comuna, EM_Rut, "
            + "TR_direccionDestino, TR_idComunaDestino, firmaTimbre, firmaDTE, digestDTE, fhFirmaTimbre, fhFirmaDTE, "
            + "MontoPagado, MontoPagadoInteres, Neto, Exento, Iva, ImpAdic, monto, montoComision, porcIva, Descuento, DescuentoNEX, "
            + "Recargo, RecargoNEX, ivaPropio, ivaTerceros, creditoEC, CostoNEX, MontoInteres, montoSinDev, "
            + "montoNEXNormal, montoBrutoNormal) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
            + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
            + "?, ?, ?, ?, ?, ?, ?, ?)",
            doc.numero, doc.tipo, doc.idDoc, doc.idCliente, doc.idVendedor, doc.idSucursal, doc.receptor.idSucursalCliente,
            doc.chofer.id, doc.chofer.id,
            doc.idCentroCosto, doc.idCanalVenta, doc.idConceptoCont, doc.idPeriodoContable, doc.idLibro, doc.idMandante, doc.idRemate,
            date(doc.fechaEmision), date(doc.fechaVencimiento), date(doc.fechaRegistro), doc.idUsuarioAgregador,
            doc.anulada, doc.cancelada, doc.montosBrutos,
            doc.condicionPago, doc.descripcionTerminosPago, doc.despachoA, doc.ordenCompra, doc.obsInterna,
            doc.receptor.rut, doc.receptor.nombre, doc.receptor.idComuna,
            doc.receptor.giro, doc.receptor.direccion, doc.receptor.comuna, doc.emisor.rut,
            doc.transporte.direccionDestino, doc.transporte.idComunaDestino,
            doc.firmaTimbre, doc.firmaDTE, doc.digestDTE,
            doc.fhFirmaTimbre == null ? null : Long.valueOf(doc.fhFirmaTimbre.toLong()),
            doc.fhFirmaDTE == null ? null : Long.valueOf(doc.fhFirmaDTE.toLong()),
            zeroIfNull(doc.montoPagado), zeroIfNull(doc.montoPagadoInteres),
            zeroIfNull(doc.totales.neto), zeroIfNull(doc.totales.exento), zeroIfNull(doc.totales.iva),
            zeroIfNull(doc.totales.impAdic), zeroIfNull(doc.totales.monto), doc.totales.montoComision, zeroIfNull(doc.totales.porcIva),
            zeroIfNull(doc.totales.descuento), zeroIfNull(doc.totales.descuentoNEX),
            zeroIfNull(doc.totales.recargo), zeroIfNull(doc.totales.recargoNEX),
            doc.totales.ivaPropio, doc.totales.ivaTerceros, doc.totales.creditoEC, doc.totales.costoNEX,
            zeroIfNull(doc.totales.montoInteres), doc.totales.montoSinDev == null ? zeroIfNull(doc.totales.monto) : doc.totales.montoSinDev,
            zeroIfNull(doc.totales.montoNEXNormal), zeroIfNull(doc.totales.montoBrutoNormal));
        // Lines, real lines and taxes follow the header; the references go last, keyed by idDoc.
        writeInvoiceRows(s, doc);
        DteImporter.insertDocReferences(s, doc.idDoc, doc.referencias);
    }

    /** The lines (numbered from 1 in list order), their real lines, and the document taxes. */
    private static void writeInvoiceRows(DbSession s, TaxDocument doc) throws SQLException, AppException {
        // Every line is renumbered 1..n by its list position and given the invoice's number and
        // type, overwriting any values it came with.
        for (int i = 0; i < doc.detalles.size(); i++) {
            DetalleDocumento d = (DetalleDocumento) doc.detalles.get(i);
            d.nDoc = doc.numero;
            d.tipoDoc = doc.tipo;
            d.nItem = i + 1;
            // A line of tipo 2 is a discount, stored with factor -1.
            int factor = d.tipo == 2 ? -1 : 1;
            // Unset text fields are stored as empty strings and a product id of 0 as NULL.
            // descripcionNorm receives Util.normalizeText of the description.
            DbHelper.execute(s, "INSERT INTO DetalleFV (nDoc, tipoDoc, nItem, Cantidad, idProducto, codigo, Descripcion, "
                + "descripcionNorm, Exento, tipo, FactorDescuento, PorcDescuento, montoDescuento, PrecioBruto, PrecioTotalBruto, "
                + "precioTotalNEX, precioAjustado, precioTotalAjustado, porcDescuentoAjustado, precioNEXAjustado, "
                + "precioBrutoAjustado, precioTotalNEXAjustado, precioTotalBrutoAjustado, precioListaNEX, PrecioTotalListaNEX, "
                + "costoTotalNEX, costoNEXReferencia, tipoCosto, porcComision, montoComision, tipoReglaComision, obsDetOrigAnul, "
                + "Precio, PrecioNEX, PrecioTotal, Unidad) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                d.nDoc, d.tipoDoc, d.nItem, zeroIfNull(d.cantidad), d.idProducto == 0 ? null : Integer.valueOf(d.idProducto),
                d.codigo == null ? "" : d.codigo, d.descripcion == null ? "" : d.descripcion,
                d.descripcion == null ? "" : Util.normalizeText(d.descripcion), d.infoImpuestos.exento, d.tipo, factor,
                zeroIfNull(d.porcDescuento), zeroIfNull(d.montoDescuento), zeroIfNull(d.precioBruto), zeroIfNull(d.precioTotalBruto),
                zeroIfNull(d.precioTotalNEX), zeroIfNull(d.precioAjustado), zeroIfNull(d.precioTotalAjustado),
                zeroIfNull(d.porcDescuentoAjustado), zeroIfNull(d.precioNEXAjustado), zeroIfNull(d.precioBrutoAjustado),
                zeroIfNull(d.precioTotalNEXAjustado), zeroIfNull(d.precioTotalBrutoAjustado), zeroIfNull(d.precioListaNEX),
                zeroIfNull(d.precioTotalListaNEX), zeroIfNull(d.costoTotalNEX), zeroIfNull(d.costoNEXReferencia), d.tipoCosto,
                zeroIfNull(d.porcComision), d.montoComision, d.tipoReglaComision == null ? "" : d.tipoReglaComision,
                d.obsDetOrigAnul == null ? "" : d.obsDetOrigAnul,
                zeroIfNull(d.precio), zeroIfNull(d.precioNEX), zeroIfNull(d.precioTotal), d.unidad == null ? "" : d.unidad);
            // Sub-items are numbered 1..n by position. detallesReales is iterated without a null
            // check, so each line must carry a list, possibly an empty one.
            for (int j = 0; j < d.detallesReales.size(); j++) {
                DetalleDocumento r = (DetalleDocumento) d.detallesReales.get(j);
                DbHelper.execute(s, "INSERT INTO DetalleFVReal (NDoc, TipoDoc, NItem, NSubItem, IdProducto) VALUES (?, ?, ?, ?, ?)",
                    doc.numero, doc.tipo, d.nItem, j + 1, r.idProducto == 0 ? null : Integer.valueOf(r.idProducto));
            }
            // The sales-note (or work-order) lines this line bills.
            BoletaService.linkCuadres(s, d, doc.idDoc);
        }
        // With no tax list the write ends after the lines, leaving ImpDocFV without rows for this
        // invoice.
        if (doc.totales.impuestos == null) {
            return;
        }
        for (int i = 0; i < doc.totales.impuestos.size(); i++) {
            DocTax t = doc.totales.impuestos.get(i);
            // A null codigoSII is stored as an empty string and null amounts as 0.
            DbHelper.execute(s, "INSERT INTO ImpDocFV (nDoc, tipoDoc, idImpuesto, codigoSII, monto, porcentaje, tipo) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", doc.numero, doc.tipo, t.idImpuesto, t.codigoSII == null ? "" : t.codigoSII,
                zeroIfNull(t.monto), zeroIfNull(t.porcentaje), t.tipo);
        }
    }

    /**
     * Removes the invoice and everything written for it: real lines, series, lines, taxes, guide
     * links, the header and its DTV row with its references. Nothing happens when it does not exist.
     */
    public static void deleteInvoiceInternal(DbSession s, long numero, int tipo) throws SQLException {
        // The header is read first because FaGuiV is keyed by idDoc and DTV needs the header's
        // reference and branch. A missing invoice returns without deleting anything.
        TaxDocument f = readInvoiceRow(s, numero, tipo);
        if (f == null) {
            return;
        }
        // Child rows go before the header, and the DTV row goes last through DteImporter, using
        // the reference built from the loaded header.
        DbHelper.execute(s, "DELETE FROM FaGuiV WHERE IdDocV=?", f.idDoc);
        DbHelper.execute(s, "DELETE FROM DetalleFVReal WHERE NDoc=? AND TipoDoc=?", numero, tipo);
        DbHelper.execute(s, "DELETE FROM SerieDetFV WHERE nDoc=? AND tipoDoc=?", numero, tipo);
        DbHelper.execute(s, "DELETE FROM DetalleFV WHERE nDoc=? AND tipoDoc=?", numero, tipo);
        DbHelper.execute(s, "DELETE FROM ImpDocFV WHERE nDoc=? AND tipoDoc=?", numero, tipo);
        DbHelper.execute(s, "DELETE FROM FacturaV WHERE numero=? AND tipo=?", numero, tipo);
        DteImporter.deleteSalesDocument(s, f.getRef(), f.idSucursal);
    }

    // ------------------------------------------------------------------ other names callers use

    public static TaxDocument cargar(DbSession s, long numero, int tipo) throws SQLException { return loadInvoice(s, numero, tipo); }
    /**
     * Each of these names returns exactly what loadInvoice, readInvoiceRow (header only, no
     * lines), findInvoiceByDocId or readDetailLine returns for the same arguments.
     */
    public static TaxDocument getFactura(DbSession s, long numero, int tipo) throws SQLException { return loadInvoice(s, numero, tipo); }
    public static TaxDocument find(DbSession s, long numero, int tipo) throws SQLException { return loadInvoice(s, numero, tipo); }
    public static TaxDocument findByNumero(DbSession s, long numero, int tipo) throws SQLException { return loadInvoice(s, numero, tipo); }
    public static TaxDocument findInvoice(DbSession s, long numero, int tipo) throws SQLException { return loadInvoice(s, numero, tipo); }
    public static TaxDocument loadFactura(DbSession s, long numero, int tipo) throws SQLException { return loadInvoice(s, numero, tipo); }
    public static TaxDocument cargarBasico(DbSession s, long numero, int tipo) throws SQLException { return readInvoiceRow(s, numero, tipo); }
    public static TaxDocument cargarDocumento(DbSession s, long numero, int tipo) throws SQLException { return readInvoiceRow(s, numero, tipo); }
    public static TaxDocument findLoadedInvoiceByDocId(DbSession s, int idDoc) throws SQLException { return findInvoiceByDocId(s, idDoc); }
    public static TaxDocument getDocumento(DbSession s, int idDoc) throws SQLException { return findInvoiceByDocId(s, idDoc); }
    public static TaxDocument findDocumento(DbSession s, int idDoc) throws SQLException { return findInvoiceByDocId(s, idDoc); }
    public static DetalleDocumento cargarDetalle(DbSession s, long numero, int tipo, int nItem) throws SQLException { return readDetailLine(s, numero, tipo, nItem); }
    public static DetalleDocumento getDetalle(DbSession s, long numero, int tipo, int nItem) throws SQLException { return readDetailLine(s, numero, tipo, nItem); }

    // ------------------------------------------------------------------ operations for remote callers

    /** A step on the invoices run on behalf of a remote caller. */
    private interface Step<T> {
        /**
         * As with Work in the remote service, run may throw anything; forCaller catches it.
         */
        T run() throws Exception;
    }

    /**
     * Runs the step in a read section, or in a transaction when it writes, once the caller's
     * session is checked; any failure undoes the section and reaches the caller as an AppException.
     */
    private static <T> T forCaller(DbSession s, boolean writes, Step<T> step) throws AppException {
        try {
            if (writes) {
                // Reads and writes differ only in how the section opens; both close with
                // DbHelper.end, which is reached only when the step returns.
                DbHelper.beginWrite(s);
            } else {
                DbHelper.beginRead(s);
            }
            // The session is checked inside the section, before the step runs.
            reutil.Permisos.check(s, 0);
            T value = step.run();
            DbHelper.end(s);
            return value;
        } catch (Exception e) {
            // Every failure, including the AppExceptions the steps throw themselves, leaves
            // through wrapError.
            throw DbHelper.wrapError(s, e);
        }
    }

    /** The header of the invoice, null when there is none. */
    public TaxDocument getInvoice(DbSession s, long numero, int tipo) throws AppException {
        // Header only: no lines or real lines are read.
        return forCaller(s, false, () -> readInvoiceRow(s, numero, tipo));
    }

    /** The invoice with its lines, null when there is none. */
    public TaxDocument getInvoiceWithDetails(DbSession s, long numero, int tipo) throws AppException {
        return forCaller(s, false, () -> loadInvoice(s, numero, tipo));
    }

    /** The amount paid on the invoice; zero when there is no such invoice. */
    public BigDecimal getAmountPaid(DbSession s, long numero, int tipo) throws AppException {
        return forCaller(s, false, () -> {
            // A missing invoice gives no row, and a NULL MontoPagado gives null; zeroIfNull turns
            // both into 0, so the caller cannot tell them apart.
            BigDecimal paid = first(DbHelper.select(s, "SELECT MontoPagado FROM FacturaV WHERE numero=? AND tipo=?",
                rs -> rs.getBigDecimal(1), numero, tipo));
            return zeroIfNull(paid);
        });
    }

    /** Remote form of queryLastPrices: the client's last price for the product. */
    public DataTable getLastPricesSimple(DbSession s, int idCliente, int idProducto, int modoIva) throws AppException {
        return forCaller(s, false, () -> queryLastPrices(s, idCliente, idProducto, modoIva));
    }

    /** The invoice to change, refused when it no longer exists or is void. */
    private static TaxDocument liveInvoice(DbSession s, long numero, int tipo) throws SQLException, AppException {
        // The change paths refuse a voided invoice (anulada 1) as well as a missing one, each with
        // its own message naming the type.
        TaxDocument f = readInvoiceRow(s, numero, tipo);
        if (f == null) {
            throw new AppException("YA NO EXISTE la " + facturacion.ent.DocumentType.getNombre(tipo) + " N°" + numero);
        }
        if (f.anulada == 1) {
            throw new AppException("La " + facturacion.ent.DocumentType.getNombre(tipo) + " N°" + numero + " está ANULADA");
        }
        return f;
    }

    /**
     * Relates the invoice to the sales document idDocRel of the same client. DocRelV holds the
     * relation once per direction.
     */
    public void relateDocuments(DbSession s, long numero, int tipo, int idDocRel) throws AppException {
        forCaller(s, true, () -> {
            TaxDocument f = liveInvoice(s, numero, tipo);
            // The related document is read from DTV by its id, so any sales document type can be
            // related, provided its client equals the invoice's.
            DocumentRef doc = DteImporter.loadSalesDocument(s, idDocRel);
            if (doc == null) {
                throw new AppException("YA NO EXISTE el documento al que se iba a relacionar");
            }
            if (doc.idCliente != f.idCliente) {
                throw new AppException("El CLIENTE NO ES EL MISMO en ambos documentos");
            }
            // Removing both directions first means relating twice still leaves exactly one pair:
            // idDoc 10 and 20 end as the rows (10,20) and (20,10).
            DbHelper.execute(s, "DELETE FROM DocRelV WHERE (idDoc=? AND idDocRel=?) OR (idDoc=? AND idDocRel=?)",
                f.idDoc, doc.idDoc, doc.idDoc, f.idDoc);
            DbHelper.execute(s, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (?, ?)", f.idDoc, doc.idDoc);
            DbHelper.execute(s, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES (?, ?)", doc.idDoc, f.idDoc);
            return null;
        });
    }

    /** Removes the relation between the invoice and the sales document idDocRel, both directions. */
    public void unrelateDocuments(DbSession s, long numero, int tipo, int idDocRel) throws AppException {
        forCaller(s, true, () -> {
            TaxDocument f = liveInvoice(s, numero, tipo);
            // Only the related document's existence is checked here, not its client; the relation
            // is removed in both directions.
            if (DteImporter.loadSalesDocument(s, idDocRel) == null) {
                throw new AppException("YA NO EXISTE el documento al que se iba a dejar de relacionar");
            }
            DbHelper.execute(s, "DELETE FROM DocRelV WHERE (idDoc=? AND idDocRel=?) OR (idDoc=? AND idDocRel=?)",
                f.idDoc, idDocRel, idDocRel, f.idDoc);
            return null;
        });
    }

    /** Refuses a change of number or type on a day closed to sales, for the users the closing binds. */
    private static void checkDayOpen(DbSession s, TaxDocument f, String what) throws SQLException, AppException {
        // Refused only when Permisos.hasPermission(s, 3570) holds and DayClosing reports the issue
        // date closed; otherwise the change goes ahead.
        if (reutil.Permisos.hasPermission(s, 3570) && DayClosing.isClosed(s, f.fechaEmision)) {
            throw new AppException("El día " + f.fechaEmision + " se encuentra cerrado c/r a ventas y pagos recibidos. "
                + "Esto incluye modificación de " + what + ".");
        }
    }

    /** Gives the invoice numero of type tipo the number nuevoNumero, with its lines. */
    public void renumberInvoice(DbSession s, long numero, int tipo, int nuevoNumero) throws AppException {
        forCaller(s, true, () -> {
            // The checks run in order: the invoice exists, the new number is free within the same
            // type, the day is open. Nothing is written until all three pass.
            TaxDocument f = readInvoiceRow(s, numero, tipo);
            if (f == null) {
                throw new AppException("YA NO EXISTE la " + facturacion.ent.DocumentType.getNombre(tipo) + " N°" + numero);
            }
            if (existe(s, nuevoNumero, tipo)) {
                throw new AppException("YA EXISTE una " + facturacion.ent.DocumentType.getNombre(tipo) + " N°" + nuevoNumero);
            }
            checkDayOpen(s, f, "folios");
            // The header and the four child tables change by number and type in one transaction.
            // FaGuiV and DocRelV are keyed by idDoc, which stays the same, so they are not
            // touched.
            DbHelper.execute(s, "UPDATE FacturaV SET numero=? WHERE numero=? AND tipo=?", nuevoNumero, numero, tipo);
            for (String t : new String[] {"DetalleFV", "DetalleFVReal", "SerieDetFV", "ImpDocFV"}) {
                DbHelper.execute(s, "UPDATE " + t + " SET nDoc=? WHERE nDoc=? AND tipoDoc=?", nuevoNumero, numero, tipo);
            }
            // DTV also gets the new number, given both the old and new numbers and the branch.
            DteImporter.changeSalesDocumentNumber(s, f.idDoc, f.idSucursal, tipo, numero, nuevoNumero);
            return null;
        });
    }

    /** Gives the invoice numero of type tipo the type nuevoTipo, with its lines. */
    public void changeInvoiceType(DbSession s, long numero, int tipo, int nuevoTipo) throws AppException {
        forCaller(s, true, () -> {
            // Here the clash with the target type is checked before the invoice itself is looked
            // up.
            if (existe(s, numero, nuevoTipo)) {
                throw new AppException("YA EXISTE una " + facturacion.ent.DocumentType.getNombre(nuevoTipo) + " N°" + numero);
            }
            TaxDocument f = readInvoiceRow(s, numero, tipo);
            if (f == null) {
                throw new AppException("YA NO EXISTE la " + facturacion.ent.DocumentType.getNombre(tipo) + " N°" + numero);
            }
            checkDayOpen(s, f, "tipo documento");
            // Same tables as renumbering, matched on the unchanged number, now setting tipoDoc.
            DbHelper.execute(s, "UPDATE FacturaV SET tipo=? WHERE numero=? AND tipo=?", nuevoTipo, numero, tipo);
            for (String t : new String[] {"DetalleFV", "DetalleFVReal", "SerieDetFV", "ImpDocFV"}) {
                DbHelper.execute(s, "UPDATE " + t + " SET tipoDoc=? WHERE nDoc=? AND tipoDoc=?", nuevoTipo, numero, tipo);
            }
            // DTV is moved to the new type last, after every FacturaV-side table.
            DteImporter.changeSalesDocumentType(s, f.idDoc, f.idSucursal, numero, tipo, nuevoTipo);
            return null;
        });
    }

    /** The lines of the invoice as a table, in item order. */
    public DataTable listDetails(DbSession s, long numero, int tipo) throws AppException {
        return forCaller(s, false, () -> {
            // Raw SELECT * rows, without readDetail and without the real lines.
            PreparedStatement ps = DbHelper.getConnection(s).prepareStatement("SELECT * FROM DetalleFV WHERE nDoc=? AND tipoDoc=? ORDER BY nItem");
            try {
                ps.setLong(1, numero);
                ps.setInt(2, tipo);
                return new DataTable(ps.executeQuery());
            } finally {
                ps.close();
            }
        });
    }

    /** Remote form of buildRelatedDocsTable: the sales documents related to the invoice idDoc. */
    public DataTable listRelatedDocs(DbSession s, int idDoc) throws AppException {
        // Opens a read section around buildRelatedDocsTable, which needs a section already open.
        return forCaller(s, false, () -> buildRelatedDocsTable(s, idDoc));
    }
}
