/*
 * Stores and retrieves purchase invoices as a header row in FacturaCV, keyed by Numero, Tipo and
 * IdCliente, and also identified by a surrogate IdDoc. The dependent rows live in DetalleFCV
 * (lines), ImpDetFCV and RetDetFCV (per-line taxes and retentions), ImpDocFCV and RetDocFCV
 * (document-level taxes and retentions), FaGuiV (linked dispatch guides) and PagoProgV (scheduled
 * payments). Each public method opens a read or a transaction on the DbSession, checks access,
 * does its work through the static helpers and then ends the read or commits. Any exception is
 * passed to DbHelper.handleError, and the exception it returns is thrown. The static helpers such
 * as insertCascade, deleteCascade and loadWithDetails open no transaction of their own, so they
 * rely on the caller's session state.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.AbonoAsociado;
import facturacion.ent.AccountingPeriod;
import facturacion.ent.CreditNoteRetention;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DispatchGuideRef;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.ItemRetention;
import facturacion.ent.Payment;
import facturacion.ent.PaymentSchedule;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.Util;

/**
 * Holds no instance state, so every call depends only on its arguments and the session. The public
 * methods mark the read or transaction boundaries, and the package-level statics do the row work
 * inside them.
 */
public class PurchaseInvoiceDao {
    /**
     * Runs one parameterised statement and binds params to the ? markers in order, starting at
     * JDBC index 1. For example, ("a", null) binds 'a' to the first marker and NULL to the second.
     * A plain Statement is created only to reach its connection, and the finally blocks close both
     * objects even when the update fails.
     */
    private static void executeUpdate(DbSession session, String sql, Object... params) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        try {
            PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
            try {
                for (int i = 0; i < params.length; i++) {
                    // setNull needs a SQL type, so every null argument is sent as a VARCHAR null,
                    // whatever the column's real type.
                    if (params[i] == null) {
                        ps.setNull(i + 1, Types.VARCHAR);
                    } else {
                        ps.setObject(i + 1, params[i]);
                    }
                }
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * The key has three parts, so the same number and type can exist once for each client.
     * insertCascade, changeNumber and changeType use this check to refuse duplicates.
     */
    static boolean existsInvoice(DbSession session, long numero, int tipo, int idCliente) throws SQLException {
        return DbHelper.exists(session, "SELECT Numero FROM FacturaCV WHERE Numero=" + numero + " AND Tipo=" + tipo + " AND IdCliente=" + idCliente);
    }

    /**
     * Looks the invoice up by the surrogate IdDoc alone instead of by the three-part key.
     */
    static boolean existsByDocId(DbSession session, int docId) throws SQLException {
        return DbHelper.exists(session, "SELECT Numero FROM FacturaCV WHERE IdDoc=" + docId);
    }

    /**
     * Turns an IdDoc into the three-part key and then loads the full document, lines included. It
     * returns null when no header has that IdDoc.
     */
    static TaxDocument loadByDocId(DbSession session, int docId) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT Numero, Tipo, IdCliente FROM FacturaCV WHERE IdDoc=" + docId);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        int numero = rs.getInt("Numero");
        int tipo = rs.getInt("Tipo");
        int idCliente = rs.getInt("IdCliente");
        // The lookup statement is closed before loadWithDetails, which opens its own statements.
        stmt.close();
        return loadWithDetails(session, numero, tipo, idCliente);
    }

    /**
     * Wraps loadWithDetails in a read bracket with an access check, and returns null when the key
     * matches no row. endRead is reached only on the success path, and failures go through
     * handleError.
     */
    public TaxDocument loadInvoice(DbSession session, long numero, int tipo, int idCliente) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session, 0);
            TaxDocument doc = loadWithDetails(session, numero, tipo, idCliente);
            DbHelper.endRead(session);
            return doc;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Loads the header first and returns null at once when it is missing, so no line query runs
     * for an absent document. Otherwise it attaches the lines in NItem order.
     */
    static TaxDocument loadWithDetails(DbSession session, long numero, int tipo, int idCliente) throws SQLException {
        TaxDocument doc = loadHeader(session, numero, tipo, idCliente);
        if (doc == null) {
            return null;
        }
        doc.detalles = loadLines(session, numero, tipo, idCliente);
        return doc;
    }

    /**
     * Builds the document from the FacturaCV row, then its guide links, document taxes and
     * document retentions. All four queries share one Statement, so the header row must be fully
     * read before the guide query reuses the statement. The method returns null when no header
     * matches.
     */
    static TaxDocument loadHeader(DbSession session, long numero, int tipo, int idCliente) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT * FROM FacturaCV WHERE Numero=" + numero + " AND Tipo=" + tipo + " AND IdCliente=" + idCliente);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        TaxDocument doc = new TaxDocument();
        // The key fields are taken from the arguments, not read back from the row.
        doc.tipo = tipo;
        doc.numero = numero;
        doc.idCliente = idCliente;
        doc.idDoc = rs.getInt("IdDoc");
        doc.idSucursal = rs.getInt("idSucursal");
        doc.fechaEmision = DateValue.read(rs, "FechaEmision");
        doc.fechaVencimiento = DateValue.read(rs, "FechaVencimiento");
        doc.idPeriodoContable = rs.getInt("IdPeriodoContable");
        doc.emisor.rut = rs.getString("EM_Rut");
        doc.emisor.codigoAdic = rs.getString("EM_CodigoAdic");
        doc.emisor.nombre = rs.getString("EM_Nombre");
        doc.emisor.giro = rs.getString("EM_Giro");
        doc.emisor.email = rs.getString("EM_Email");
        doc.emisor.direccion = rs.getString("EM_Direccion");
        doc.emisor.comuna = rs.getString("EM_Comuna");
        doc.emisor.ciudad = rs.getString("EM_Ciudad");
        doc.emisor.fono = rs.getString("EM_Fono");
        doc.emisor.fono2 = rs.getString("EM_Fono2");
        doc.emisor.nombreSucursal = rs.getString("EM_nombreSucursal");
        doc.emisor.codigoSucursal = rs.getInt("EM_CodigoSucursal");
        doc.emisor.codigoAdicSucursal = rs.getString("EM_CodigoAdicSucursal");
        doc.emisor.idSucursalCliente = rs.getInt("idSucursalCliente");
        doc.emisor.codVendedor = rs.getString("EM_CodVendedor");
        doc.emisor.celVendedor = rs.getString("EM_CelVendedor");
        doc.receptor.rut = rs.getString("RE_Rut");
        doc.receptor.nombre = rs.getString("RE_Nombre");
        doc.receptor.giro = rs.getString("RE_Giro");
        doc.receptor.direccion = rs.getString("RE_Direccion");
        doc.receptor.comuna = rs.getString("RE_Comuna");
        doc.receptor.ciudad = rs.getString("RE_Ciudad");
        doc.receptor.fono = rs.getString("RE_Fono");
        doc.receptor.fax = rs.getString("RE_Fax");
        doc.receptor.celular = rs.getString("RE_Celular");
        doc.tipoDespacho = rs.getInt("TipoDespacho");
        doc.transporte.patente = rs.getString("TR_patente");
        doc.transporte.rutTransportista = rs.getString("TR_rutTransportista");
        doc.transporte.rutChofer = rs.getString("TR_rutChofer");
        doc.transporte.nombreChofer = rs.getString("TR_nombreChofer");
        doc.transporte.direccionOrigen = rs.getString("TR_direccionOrigen");
        doc.transporte.comunaOrigen = rs.getString("TR_comunaOrigen");
        doc.transporte.ciudadOrigen = rs.getString("TR_ciudadOrigen");
        doc.transporte.direccionDestino = rs.getString("TR_direccionDestino");
        doc.transporte.comunaDestino = rs.getString("TR_comunaDestino");
        doc.transporte.idComunaDestino = rs.getInt("TR_idComunaDestino");
        doc.transporte.ciudadDestino = rs.getString("TR_ciudadDestino");
        doc.montoPagado = rs.getBigDecimal("MontoPagado");
        doc.montoPagadoInteres = rs.getBigDecimal("MontoPagadoInteres");
        doc.cancelada = rs.getInt("Cancelada");
        doc.guiaDespacho = rs.getString("GuiaDespacho");
        doc.ordenCompra = rs.getString("OrdenCompra");
        doc.condicionPago = rs.getString("CondicionPago");
        doc.despachoA = rs.getString("DespachoA");
        doc.atencion = rs.getString("Atencion");
        doc.cotizacion = rs.getString("Cotizacion");
        doc.comentario = rs.getString("Comentario");
        doc.tipoServicios = rs.getInt("TipoServicios");
        doc.idVendedor = rs.getInt("IdVendedor");
        doc.idCentroCosto = rs.getInt("IdCentroCosto");
        doc.idConceptoCont = rs.getInt("idConceptoCont");
        doc.montosBrutos = rs.getInt("MontosBrutos");
        doc.obs = rs.getString("Obs");
        doc.totales.porcIva = rs.getBigDecimal("PorcIva");
        doc.totales.porcIvaRet = rs.getBigDecimal("PorcIvaRet");
        // Descuento, Recargo, Neto, Exento, Iva, IvaRet and ImpAdic are read through getLong and
        // wrapped as whole numbers. Their NEX and Bruto counterparts are read through
        // getBigDecimal and keep their decimal scale.
        doc.totales.descuento = new BigDecimal(rs.getLong("Descuento"));
        doc.totales.descuentoNEX = rs.getBigDecimal("DescuentoNEX");
        doc.totales.descuentoBruto = rs.getBigDecimal("DescuentoBruto");
        doc.totales.recargo = new BigDecimal(rs.getLong("Recargo"));
        doc.totales.recargoNEX = rs.getBigDecimal("RecargoNEX");
        doc.totales.recargoBruto = rs.getBigDecimal("RecargoBruto");
        doc.totales.neto = new BigDecimal(rs.getLong("Neto"));
        doc.totales.exento = new BigDecimal(rs.getLong("Exento"));
        doc.totales.iva = new BigDecimal(rs.getLong("Iva"));
        doc.totales.ivaRet = new BigDecimal(rs.getLong("IvaRet"));
        doc.totales.impAdic = new BigDecimal(rs.getLong("ImpAdic"));
        doc.totales.monto = rs.getBigDecimal("Monto");
        doc.totales.montoInteres = rs.getBigDecimal("MontoInteres");
        doc.totales.costoNEX = rs.getLong("CostoNEX");
        doc.formaPago = rs.getInt("PA_formaPago");
        doc.fechaCancelacionPrevia = DateValue.read(rs, "PA_fechaCancelacionPrevia");
        doc.montoPagadoAlEmitir = rs.getLong("PA_montoPagadoAlEmitir");
        doc.saldoInsoluto = rs.getLong("PA_saldoInsoluto");
        doc.medioPago = rs.getString("PA_medioPago");
        doc.tipoCuentaPago = rs.getString("PA_tipoCuentaPago");
        doc.cuentaPago = rs.getString("PA_cuentaPago");
        doc.bancoPago = rs.getString("PA_bancoPago");
        doc.codigoTerminosPago = rs.getString("PA_codigoTerminosPago");
        doc.descripcionTerminosPago = rs.getString("PA_descripcionTerminosPago");
        doc.diasPago = rs.getInt("PA_diasPago");
        doc.fechaRegistro = DateValue.read(rs, "fechaRegistro");
        doc.horaRegistro = SqlTime.read(rs, "horaRegistro");
        doc.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
        rs.close();
        // The inner join with GuiaV supplies each guide's emission date, so a FaGuiV link whose
        // guide has no GuiaV row is not returned. Each DispatchGuideRef also records the invoice
        // key it belongs to.
        ResultSet guias = stmt.executeQuery("SELECT a.*, b.fechaEmision FROM FaGuiV a, GuiaV b WHERE a.nDocG=b.numero AND a.tipoDocG=b.tipo AND a.idDocV=" + doc.idDoc);
        while (guias.next()) {
            DispatchGuideRef guia = new DispatchGuideRef();
            guia.numeroFactura = numero;
            guia.tipoFactura = tipo;
            guia.idCliente = idCliente;
            guia.numero = guias.getInt("nDocG");
            guia.tipo = guias.getInt("tipoDocG");
            guia.fechaEmision = DateValue.read(guias, "fechaEmision");
            doc.guias.add(guia);
        }
        guias.close();
        // Ordering by codigoSII and then idImpuesto makes the order of totales.impuestos
        // repeatable from one load to the next.
        ResultSet impuestos = stmt.executeQuery("SELECT * FROM ImpDocFCV WHERE nDoc=" + doc.numero + " AND tipoDoc=" + doc.tipo + " AND idCliente=" + doc.idCliente + " ORDER BY codigoSII, idImpuesto");
        while (impuestos.next()) {
            DocTax impuesto = new DocTax();
            impuesto.nDoc = impuestos.getInt("nDoc");
            impuesto.tipoDoc = impuestos.getInt("tipoDoc");
            impuesto.idCliente = impuestos.getInt("idCliente");
            impuesto.idImpuesto = impuestos.getInt("idImpuesto");
            impuesto.codigoSII = impuestos.getString("codigoSII");
            impuesto.monto = new BigDecimal(impuestos.getLong("monto"));
            impuesto.porcentaje = impuestos.getBigDecimal("porcentaje");
            impuesto.tipo = impuestos.getInt("tipo");
            doc.totales.impuestos.add(impuesto);
        }
        impuestos.close();
        // Retentions use the same ordering rule, by codigoSII and then idRetencion.
        ResultSet retenciones = stmt.executeQuery("SELECT * FROM RetDocFCV WHERE nDoc=" + doc.numero + " AND tipoDoc=" + doc.tipo + " AND idCliente=" + doc.idCliente + " ORDER BY codigoSII, idRetencion");
        while (retenciones.next()) {
            CreditNoteRetention retencion = new CreditNoteRetention();
            retencion.nDoc = retenciones.getInt("nDoc");
            retencion.tipoDoc = retenciones.getInt("tipoDoc");
            retencion.idCliente = retenciones.getInt("idCliente");
            retencion.idRetencion = retenciones.getInt("idRetencion");
            retencion.codigoSII = retenciones.getString("codigoSII");
            retencion.monto = new BigDecimal(retenciones.getLong("monto"));
            retencion.porcentaje = retenciones.getBigDecimal("porcentaje");
            doc.totales.retenciones.add(retencion);
        }
        // Closing the statement also closes its current result set, which is the retention result
        // set.
        stmt.close();
        return doc;
    }

    /**
     * Maps the current row of a DetalleFCV result set without moving its cursor, then loads that
     * line's taxes. The tax query runs on a separate statement so the caller's result set stays
     * open while it iterates. A document with N lines therefore costs N+1 queries.
     */
    static DetalleDocumento readLine(DbSession session, ResultSet rs) throws SQLException {
        DetalleDocumento line = new DetalleDocumento();
        line.nDoc = rs.getInt("nDoc");
        line.tipoDoc = rs.getInt("tipoDoc");
        line.idCliente = rs.getInt("idCliente");
        line.nItem = rs.getInt("NItem");
        line.cantidad = rs.getBigDecimal("Cantidad");
        line.idProducto = rs.getInt("IdProducto");
        line.codigo = rs.getString("Codigo");
        line.unidad = rs.getString("Unidad");
        line.descripcion = rs.getString("Descripcion");
        line.precio = rs.getBigDecimal("Precio");
        line.precioBruto = rs.getBigDecimal("PrecioBruto");
        line.precioNEX = rs.getBigDecimal("PrecioNEX");
        line.precioEnPorc = rs.getBigDecimal("PrecioEnPorc");
        line.porcDescuento = rs.getBigDecimal("PorcDescuento");
        // MontoDescuento and PrecioTotal are read as whole numbers, unlike the other price
        // columns, which keep their decimal scale.
        line.montoDescuento = new BigDecimal(rs.getLong("MontoDescuento"));
        line.precioTotal = new BigDecimal(rs.getLong("PrecioTotal"));
        line.precioTotalBruto = rs.getBigDecimal("PrecioTotalBruto");
        line.precioTotalNEX = rs.getBigDecimal("PrecioTotalNEX");
        line.precioSobreQue = rs.getInt("PrecioSobreQue");
        line.infoImpuestos.exento = rs.getInt("Exento");
        line.tipo = rs.getInt("Tipo");
        line.precioTotalNormal = rs.getBigDecimal("precioTotalNormal");
        line.precioTotalNEXNormal = rs.getBigDecimal("precioTotalNEXNormal");
        line.precioTotalBrutoNormal = rs.getBigDecimal("precioTotalBrutoNormal");
        line.tipoCosto = rs.getInt("tipoCosto");
        line.drEnPesos = rs.getInt("drEnPesos");
        line.tipoDescuento = rs.getInt("tipoDescuento");
        line.costoPromedio = rs.getBigDecimal("costoNEXPromedio");
        line.costoManual = rs.getBigDecimal("costoNEXManual");
        line.costoNEXReferencia = rs.getBigDecimal("costoNEXReferencia");
        line.precioNEXAjustado = rs.getBigDecimal("precioNEXAjustado");
        line.precioTotalNEXAjustado = rs.getBigDecimal("precioTotalNEXAjustado");
        line.precioBrutoAjustado = rs.getBigDecimal("precioBrutoAjustado");
        line.precioTotalBrutoAjustado = rs.getBigDecimal("precioTotalBrutoAjustado");
        line.precioTotalMin = rs.getLong("precioTotalMin");
        line.porcDescuentoAjustado = rs.getBigDecimal("porcDescuentoAjustado");
        line.porcComision = rs.getBigDecimal("porcComision");
        // longValue drops any fractional part, so a stored 12.9 becomes 12.
        line.montoComision = rs.getBigDecimal("montoComision").longValue();
        line.tipoReglaComision = rs.getString("tipoReglaComision");
        line.porcMargenAjustadoM = rs.getBigDecimal("porcMargenAjustadoM");
        line.porcMargenAjustadoD = rs.getBigDecimal("porcMargenAjustadoD");
        line.precioNormal = rs.getBigDecimal("precioNormal");
        line.precioNEXNormal = rs.getBigDecimal("precioNEXNormal");
        line.precioBrutoNormal = rs.getBigDecimal("precioBrutoNormal");
        line.precioAjustado = rs.getBigDecimal("precioAjustado");
        line.precioTotalAjustado = rs.getBigDecimal("precioTotalAjustado");
        line.impAbrev = rs.getInt("impAbrev");
        Statement stmt = DbHelper.createStatement(session);
        // Taxes are matched on the full four-part line key, including NItem. Each row becomes an
        // ImpuestoDetalle added to infoImpuestos.impuestos.
        ResultSet imp = stmt.executeQuery("SELECT * FROM ImpDetFCV WHERE NDoc=" + line.nDoc + " AND TipoDoc=" + line.tipoDoc + " AND IdCliente=" + line.idCliente + " AND NItem=" + line.nItem);
        while (imp.next()) {
            ImpuestoDetalle impuesto = new ImpuestoDetalle();
            impuesto.idImpuesto = imp.getInt("IdImpuesto");
            impuesto.codigoSII = imp.getString("CodigoSII");
            impuesto.nombre = imp.getString("Nombre");
            impuesto.porcentaje = imp.getBigDecimal("Porcentaje");
            line.infoImpuestos.impuestos.add(impuesto);
        }
        imp.close();
        stmt.close();
        return line;
    }

    /**
     * Loads a single line by its NItem and returns null when that line does not exist.
     */
    static DetalleDocumento loadLine(DbSession session, long numero, int tipo, int idCliente, int nItem) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT * FROM DetalleFCV WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND idCliente=" + idCliente + " AND nItem=" + nItem);
        if (!rs.next()) {
            return null;
        }
        DetalleDocumento line = readLine(session, rs);
        stmt.close();
        return line;
    }

    /**
     * Returns lines in NItem order. When there are none it returns an empty Vector, never null.
     * The outer statement stays open while readLine runs its own per-line queries.
     */
    static Vector loadLines(DbSession session, long numero, int tipo, int idCliente) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT * FROM DetalleFCV WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdCliente=" + idCliente + " ORDER BY NItem");
        Vector lines = new Vector();
        while (rs.next()) {
            lines.add(readLine(session, rs));
        }
        stmt.close();
        return lines;
    }

    /**
     * Lists every client that has an invoice with this number and type, because the number alone
     * does not identify one invoice. Each IdCliente value is cast to Integer, and the result is
     * empty when there is no match.
     */
    public Vector listClientIds(DbSession session, int numero, int tipo) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session, 0);
            Vector rows = DbHelper.queryRows(session, "SELECT IdCliente FROM FacturaCV WHERE Numero=" + numero + " AND Tipo=" + tipo);
            Vector ids = new Vector();
            // Each row from queryRows is a Vector, and the selected IdCliente is its only column,
            // at index 0.
            for (Vector row : (Vector<Vector>) rows) {
                ids.add((Integer) row.get(0));
            }
            DbHelper.endRead(session);
            return ids;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Edits an existing invoice in place. Only header fields and line descriptions are rewritten;
     * stored line amounts, taxes, guides and scheduled payments stay as they were. The checks run
     * in this order: the stored copy exists, its IdDoc matches, the user has permission, a changed
     * amount has no payments, and the period rule in the comment below holds.
     */
    public void update(DbSession session, TaxDocument doc) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            doc.prepare();
            TaxDocument stored = loadWithDetails(session, doc.numero, doc.tipo, doc.idCliente);
            if (stored == null) {
                throw new AppException("YA NO EXISTE la factura-de-compra referenciada.");
            }
            // A different IdDoc under the same three-part key means the stored row is not the
            // document the caller is editing.
            if (stored.idDoc != doc.idDoc) {
                throw AppException.inconsistency();
            }
            // Permission 1350 allows edits on any date. Permission 1351 allows them only when both
            // the stored and the new emission dates are today. For example, a stored date of
            // yesterday moved to today is refused under 1351. With neither permission the edit is
            // refused.
            if (Permisos.hasPermission(session, 1350)) {
            } else if (Permisos.hasPermission(session, 1351)) {
                if (DateFormatter.isToday(stored.fechaEmision) && DateFormatter.isToday(doc.fechaEmision)) {
                } else {
                    throw new AppException("No tiene permiso para modificar factura-de-compra de fecha no actual.");
                }
            } else {
                throw new AppException("No tiene permiso para modificar facturas-de-compra.");
            }
            // The amounts are compared with compareTo, so 100.0 and 100.00 count as equal. Take a
            // stored amount of 1000: with 200 already paid, a new amount of 1100 is refused, and
            // with 0 paid it is accepted.
            if (stored.totales.monto.compareTo(doc.totales.monto) != 0 && stored.montoPagado.compareTo(BigDecimal.ZERO) != 0) {
                throw new AppException("La factura-de-compra tiene monto $" + stored.totales.monto + ", y ya tiene pagos. No es posible modificarlo.");
            }
            // Nothing is checked when the period is unchanged. When it differs, mantenerPeriodoOriginal
            // silently restores the stored period. Otherwise both the new and the original period
            // must be open for sales, meaning cerradoVentas is not 1.
            if (doc.idPeriodoContable != stored.idPeriodoContable) {
                if (Configuracion.mantenerPeriodoOriginal) {
                    doc.idPeriodoContable = stored.idPeriodoContable;
                } else {
                    AccountingPeriod periodo = PeriodoContableDao.consultarPeriodo(session, doc.idPeriodoContable);
                    if (periodo.cerradoVentas == 1) {
                        throw new AppException("El período contable relacionado(" + periodo + ") está CERRADO c/r a movimientos de VENTAS.");
                    }
                    AccountingPeriod periodoOriginal = PeriodoContableDao.consultarPeriodo(session, stored.idPeriodoContable);
                    if (periodoOriginal.cerradoVentas == 1) {
                        throw new AppException("El período contable relacionado originalmente(" + periodoOriginal + ") está CERRADO a movimientos de VENTAS.");
                    }
                }
            }
            // The branch move receives the stored and the new idSucursal before the header row is
            // rewritten with the new one.
            DteImporter.moveBranch(session, doc.getDocumentKey(), stored.idSucursal, doc.idSucursal);
            // Numbers and dates are concatenated into the SQL, while the ten text values are bound
            // in marker order: GuiaDespacho through Comentario, then EM_CodVendedor,
            // EM_CelVendedor and Obs. This statement does not change the issuer and receiver
            // names, the transport data or the payment terms.
            executeUpdate(session,
                    "UPDATE FacturaCV SET FechaEmision='" + DateFormatter.toSqlString(doc.fechaEmision) + "',FechaVencimiento='" + DateFormatter.toSqlString(doc.fechaVencimiento) + "',Descuento=" + doc.totales.descuento + ",DescuentoNEX=" + doc.totales.descuentoNEX + ",DescuentoBruto=" + doc.totales.descuentoBruto + ",Recargo=" + doc.totales.recargo + ",RecargoNEX=" + doc.totales.recargoNEX + ",RecargoBruto=" + doc.totales.recargoBruto + ",Neto=" + doc.totales.neto + ",Exento=" + doc.totales.exento + ",Iva=" + doc.totales.iva + ",IvaRet=" + doc.totales.ivaRet + ",ImpAdic=" + doc.totales.impAdic + ",Monto=" + doc.totales.monto + ",GuiaDespacho=?,OrdenCompra=?,CondicionPago=?,DespachoA=?,Atencion=?,Cotizacion=?,Comentario=?,PorcIva=" + doc.totales.porcIva + ",IdVendedor=" + doc.idVendedor + ",EM_CodVendedor=?,EM_CelVendedor=?,IdCentroCosto=" + doc.idCentroCosto + ", idPeriodoContable=" + doc.idPeriodoContable + ",MontosBrutos=" + doc.montosBrutos + ",Obs=?,idSucursal=" + doc.idSucursal + ", idConceptoCont=" + doc.idConceptoCont + " WHERE Numero=" + doc.numero + " AND Tipo=" + doc.tipo + " AND IdCliente=" + doc.idCliente,
                    doc.guiaDespacho, doc.ordenCompra, doc.condicionPago, doc.despachoA, doc.atencion, doc.cotizacion, doc.comentario, doc.emisor.codVendedor, doc.emisor.celVendedor, doc.obs);
            // Each line is matched by nItem, and only Descripcion and its normalised form are
            // written. An nItem with no stored row updates nothing.
            for (int idx = 0; idx < doc.getItems().size(); idx++) {
                DetalleDocumento line = (DetalleDocumento) doc.getItems().get(idx);
                executeUpdate(session,
                        "UPDATE DetalleFCV SET Descripcion=?, DescripcionNorm=? WHERE NDoc=" + doc.numero + " AND TipoDoc=" + doc.tipo + " AND IdCliente=" + doc.idCliente + " AND NItem=" + line.nItem,
                        line.descripcion, Util.normalize(line.descripcion));
            }
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Deletes an invoice after checks similar to update, except that 1351 looks only at the stored
     * emission date. The delete is refused when any DetallePagoV row references the IdDoc. It is
     * also refused when the user holds permission 3572 and the emission day is closed.
     */
    public void delete(DbSession session, long numero, int tipo, int idCliente) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            TaxDocument doc = loadWithDetails(session, numero, tipo, idCliente);
            if (doc == null) {
                throw new AppException("La factura-de-compra indicada ya no existe.");
            }
            if (Permisos.hasPermission(session, 1350)) {
            } else if (Permisos.hasPermission(session, 1351)) {
                if (DateFormatter.isToday(doc.fechaEmision)) {
                } else {
                    throw new AppException("No tiene permiso para eliminar factura de fecha no actual.");
                }
            } else {
                throw new AppException("No tiene permiso para eliminar facturas.");
            }
            if (DbHelper.exists(session, "SELECT * FROM DetallePagoV WHERE IdDoc=" + doc.idDoc)) {
                throw new AppException("La Factura-de-Compra registra Pagos. No se eliminará.");
            }
            if (Permisos.hasPermission(session, 3572) && DayClosing.isClosed(session, doc.fechaEmision)) {
                throw new AppException("El día " + doc.fechaEmision + " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para efectuar esta operación.");
            }
            // deleteCascade loads the document again inside the same transaction and does the row
            // removal.
            deleteCascade(session, numero, tipo, idCliente);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Removes an invoice and everything that hangs off it, inside the caller's transaction. The
     * document must exist, because its fields are read right after loading. The period and
     * date-block checks run first. Then child rows are removed before the header, and the archive
     * receives the copy that was loaded before anything was deleted.
     */
    static void deleteCascade(DbSession session, long numero, int tipo, int idCliente) throws SQLException, AppException {
        TaxDocument doc = loadWithDetails(session, numero, tipo, idCliente);
        AccountingPeriod periodo = PeriodoContableDao.consultarPeriodo(session, doc.idPeriodoContable);
        if (periodo.cerradoVentas == 1) {
            throw new AppException("El período contable relacionado(" + periodo + ") está CERRADO c/r a VENTAS.");
        }
        BlockExceptionService.isDateBlocked(session, doc.tipo, doc.fechaEmision, doc.idSucursal);
        ValeSalidaDao.unlinkDocV(session, doc.getDocumentKey());
        // Guides linked through FaGuiV go back to unbilled. The list comes from the join loaded
        // earlier, so it is still available after FaGuiV is cleared.
        for (DispatchGuideRef guia : (Vector<DispatchGuideRef>) doc.guias) {
            DbHelper.execute(session, "UPDATE GuiaV SET facturada=0 WHERE numero=" + guia.numero + " AND tipo=" + guia.tipo);
        }
        DbHelper.execute(session, "DELETE FROM FaGuiV WHERE IdDocV=" + doc.idDoc);
        // Per-line taxes and retentions are removed before DetalleFCV, and all child tables are
        // emptied before the FacturaCV header.
        DbHelper.execute(session, "DELETE FROM ImpDetFCV WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdCliente=" + idCliente);
        DbHelper.execute(session, "DELETE FROM RetDetFCV WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdCliente=" + idCliente);
        DbHelper.execute(session, "DELETE FROM DetalleFCV WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdCliente=" + idCliente);
        DbHelper.execute(session, "DELETE FROM ImpDocFCV WHERE nDoc=" + numero + " AND tipoDoc=" + tipo + " AND idCliente=" + idCliente);
        DbHelper.execute(session, "DELETE FROM RetDocFCV WHERE nDoc=" + numero + " AND tipoDoc=" + tipo + " AND idCliente=" + idCliente);
        // The closed-book check runs after the child deletes and before the header delete. If it
        // throws, the header delete and every later step do not run.
        BookQueries.checkDocumentoNotInClosedLibro(session, doc.getDocumentKey());
        DbHelper.execute(session, "DELETE FROM FacturaCV WHERE Numero=" + numero + " AND Tipo=" + tipo + " AND IdCliente=" + idCliente);
        DteImporter.unregister(session, doc.getDocumentKey(), doc.idSucursal);
        // Referenced documents of a dispatch-guide type are also reset to unbilled, in addition to
        // the FaGuiV links handled earlier.
        for (DocumentRef ref : (Vector<DocumentRef>) doc.referencias) {
            if (DocumentType.isDispatchGuide(ref.tipo)) {
                DbHelper.execute(session, "UPDATE GuiaV SET facturada=0 WHERE numero=" + ref.numero + " AND tipo=" + ref.tipo);
            }
        }
        DteImporter.updateClient(session, doc.idCliente);
        // The archived object is the one read at the start, so it still holds the lines, taxes and
        // guides that were just deleted.
        DeletedDocDao.archiveTaxDocument(session, doc);
    }

    /**
     * Prepares the document, each payment and each abono before anything is written. Then it
     * applies the same day-closing rule as delete and runs insertCascade in one transaction.
     */
    public void insert(DbSession session, TaxDocument doc, Vector payments, Vector abonos) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            doc.prepare();
            for (Payment payment : (Vector<Payment>) payments) {
                payment.prepare();
            }
            for (AbonoAsociado abono : (Vector<AbonoAsociado>) abonos) {
                abono.prepare();
            }
            if (Permisos.hasPermission(session, 3572) && DayClosing.isClosed(session, doc.fechaEmision)) {
                throw new AppException("El día " + doc.fechaEmision + " se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para efectuar esta operación.");
            }
            insertCascade(session, doc, payments, abonos);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Writes a new invoice and its dependents inside the caller's transaction. An existing invoice
     * with the same three-part key is refused. An idVendedor of 0 is replaced by 1.
     */
    static void insertCascade(DbSession session, TaxDocument doc, Vector payments, Vector abonos) throws SQLException, AppException {
        if (existsInvoice(session, doc.numero, doc.tipo, doc.idCliente)) {
            throw new AppException("Ya existe una factura-de-compra registrada con ese número del cliente.");
        }
        if (doc.idVendedor == 0) {
            doc.idVendedor = 1;
        }
        BlockExceptionService.isDateBlocked(session, doc.tipo, doc.fechaEmision, doc.idSucursal);
        // Looks the commune id up by name only while it is unset. A lookup result of 0 or less
        // leaves it at 0.
        if (doc.emisor.idComuna == 0) {
            int idComuna = ComunaService.findIdComuna(session, doc.emisor.comuna);
            if (idComuna > 0) {
                doc.emisor.idComuna = idComuna;
            }
        }
        // The registration date, time and user are always overwritten here, whatever values the
        // caller supplied.
        Timestamp ts = new Timestamp();
        doc.fechaRegistro = ts.getDate();
        doc.horaRegistro = ts.getTime();
        doc.idUsuarioAgregador = session.user;
        // With no book given, the book is derived from the emission date and the period is taken
        // from that book. When the caller supplies idLibro, idPeriodoContable is kept as given.
        if (doc.idLibro == 0) {
            doc.idLibro = BookQueries.getIdLibroForPeriodo(session, doc.fechaEmision);
            doc.idPeriodoContable = BookQueries.readLibro(session, doc.idLibro).idPC;
        }
        // Whichever period results, insertion is refused when its cerradoVentas is 1.
        AccountingPeriod periodo = PeriodoContableDao.consultarPeriodo(session, doc.idPeriodoContable);
        if (periodo.cerradoVentas == 1) {
            throw new AppException("El período contable relacionado(" + periodo + ") está CERRADO a movimientos de VENTAS.");
        }
        // Product lines (tipo 0 with a product id) get their reference cost. Those whose product
        // is not in abonos start with zero cost and COSTO_NO_ASIGNADO, and the block near the end
        // may later give them a manual cost.
        for (int idx = 0; idx < doc.detalles.size(); idx++) {
            DetalleDocumento line = (DetalleDocumento) doc.detalles.get(idx);
            if (line.tipo == 0 && line.idProducto != 0) {
                line.costoNEXReferencia = ProductoDao.queryCostoNEXReferencia(session, line.idProducto);
                if (!AbonoAsociado.containsProduct(abonos, line.idProducto)) {
                    line.costoNex = BigDecimal.ZERO;
                    line.tipoCosto = DocumentType.COSTO_NO_ASIGNADO;
                }
            }
        }
        // Current list prices are applied before any row is written, so the inserted amounts
        // include them.
        PriceListService.applyCurrentPricesToSale(session, doc);
        // Registration yields the IdDoc, which the header insert needs, as do the FaGuiV and
        // PagoProgV rows written later.
        doc.idDoc = DteImporter.register(session, doc.getDocumentKey(), doc.idSucursal);
        // The twenty ? markers are bound in column order: Atencion, GuiaDespacho, OrdenCompra,
        // CondicionPago, the two seller fields, the nine RE_ fields, DespachoA, Cotizacion,
        // Comentario, then Obs and idUsuarioAgregador. Adding a text column means adding its
        // marker and its argument at the same position.
        executeUpdate(session,
                "INSERT INTO FacturaCV (Numero, Tipo, IdDoc, FechaEmision, FechaVencimiento, IdCliente, Descuento, DescuentoNEX, DescuentoBruto, Recargo, RecargoNEX, RecargoBruto, Neto, Exento, Iva, IvaRet, ImpAdic, Monto, CostoNEX, Atencion, GuiaDespacho, OrdenCompra, CondicionPago, EM_CodVendedor, EM_CelVendedor, RE_Rut, RE_Nombre, RE_Giro, RE_Direccion, RE_Comuna, RE_Ciudad, RE_Fono, RE_Fax, RE_Celular, DespachoA, Cotizacion, Comentario, PorcIva, PorcIvaRet, TipoServicios, IdVendedor, IdCentroCosto, idCanalVenta, IdPeriodoContable, idLibro, MontosBrutos, Obs, idSucursal, idSucursalCliente, fechaRegistro, horaRegistro, idUsuarioAgregador, idConceptoCont) VALUES (" +
                        doc.numero + "," + doc.tipo + "," + doc.idDoc + ",'" + DateFormatter.toSqlString(doc.fechaEmision) + "','" + DateFormatter.toSqlString(doc.fechaVencimiento) + "'," +
                        doc.idCliente + "," + doc.totales.descuento + "," + doc.totales.descuentoNEX + "," + doc.totales.descuentoBruto + "," + doc.totales.recargo + "," + doc.totales.recargoNEX + "," +
                        doc.totales.recargoBruto + "," + doc.totales.neto + "," + doc.totales.exento + "," + doc.totales.iva + "," + doc.totales.ivaRet + "," + doc.totales.impAdic + "," +
                        doc.totales.monto + "," + doc.totales.costoNEX + ",?,?,?,?," +
                        "?,?,?,?,?," +
                        "?,?,?,?,?," +
                        "?,?,?,?," +
                        doc.totales.porcIva + "," + doc.totales.porcIvaRet + "," + doc.tipoServicios + "," + doc.idVendedor + "," +
                        doc.idCentroCosto + "," + doc.idCanalVenta + "," + doc.idPeriodoContable + "," + doc.idLibro + "," +
                        doc.montosBrutos + ",?," + doc.idSucursal + "," + SqlFormat.idOrNull((long) doc.emisor.idSucursalCliente) +
                        "," + doc.fechaRegistro.toSqlValue() + "," + doc.horaRegistro.toSqlValue() + ",?," + doc.idConceptoCont + ")",
                doc.atencion, doc.guiaDespacho, doc.ordenCompra, doc.condicionPago,
                doc.emisor.codVendedor, doc.emisor.celVendedor, doc.receptor.rut, doc.receptor.nombre, doc.receptor.giro,
                doc.receptor.direccion, doc.receptor.comuna, doc.receptor.ciudad, doc.receptor.fono, doc.receptor.fax,
                doc.receptor.celular, doc.despachoA, doc.cotizacion, doc.comentario,
                doc.obs, doc.idUsuarioAgregador);
        // The issuer fields go in as a separate UPDATE on the row just inserted, so this step must
        // follow the INSERT.
        executeUpdate(session,
                "UPDATE FacturaCV SET EM_Rut=?, EM_Nombre=?, EM_Giro=?, EM_Direccion=?, EM_Comuna=?, EM_Ciudad=?, EM_Fono=?, EM_Fono2=?, EM_Email=?, EM_NombreSucursal=?, EM_CodigoSucursal=" + doc.emisor.codigoSucursal + " WHERE Numero=" + doc.numero + " AND Tipo=" + doc.tipo + " AND IdCliente=" + doc.idCliente,
                doc.emisor.rut, doc.emisor.nombre, doc.emisor.giro, doc.emisor.direccion, doc.emisor.comuna, doc.emisor.ciudad, doc.emisor.fono, doc.emisor.fono2, doc.emisor.email, doc.emisor.nombreSucursal);
        // The payment terms are written to the same header row, with the previous cancellation
        // date formatted through DateValue.toSqlLiteral.
        executeUpdate(session,
                "UPDATE FacturaCV SET PA_montoPagadoAlEmitir=" + doc.montoPagadoAlEmitir + ", PA_fechaCancelacionPrevia=" + DateValue.toSqlLiteral(doc.fechaCancelacionPrevia) + ", PA_FormaPago=" + doc.formaPago + ", PA_TipoCuentaPago=?, PA_CuentaPago=?, PA_BancoPago=?, PA_CodigoTerminosPago=?, PA_DescripcionTerminosPago=?, PA_DiasPago=" + doc.diasPago + ", PA_MedioPago=? WHERE Numero=" + doc.numero + " AND Tipo=" + doc.tipo + " AND IdCliente=" + doc.idCliente,
                doc.tipoCuentaPago, doc.cuentaPago, doc.bancoPago, doc.codigoTerminosPago, doc.descripcionTerminosPago, doc.medioPago);
        // The transport and dispatch fields are written last among the unconditional header
        // updates.
        executeUpdate(session,
                "UPDATE FacturaCV SET tipoDespacho=" + doc.tipoDespacho + ", TR_Patente=?, TR_RutTransportista=?, TR_RutChofer=?, TR_NombreChofer=?, TR_DireccionOrigen=?, TR_ComunaOrigen=?, TR_CiudadOrigen=?, TR_DireccionDestino=?, TR_ComunaDestino=?, TR_IdComunaDestino=" + doc.transporte.idComunaDestino + ", TR_CiudadDestino=? WHERE Numero=" + doc.numero + " AND Tipo=" + doc.tipo + " AND IdCliente=" + doc.idCliente,
                doc.transporte.patente, doc.transporte.rutTransportista, doc.transporte.rutChofer, doc.transporte.nombreChofer, doc.transporte.direccionOrigen, doc.transporte.comunaOrigen, doc.transporte.ciudadOrigen, doc.transporte.direccionDestino, doc.transporte.comunaDestino, doc.transporte.ciudadDestino);
        // The service period is written only when periodoDesde is set, and periodoHasta is stored
        // in the same statement.
        if (doc.periodoDesde != null) {
            DbHelper.execute(session,
                    "UPDATE FacturaCV SET periodoDesde='" + DateFormatter.toSqlString(doc.periodoDesde) + "', periodoHasta='" + DateFormatter.toSqlString(doc.periodoHasta) + "' WHERE numero=" + doc.numero + " AND tipo=" + doc.tipo + " AND idCliente=" + doc.idCliente);
        }
        if (doc.emisor.fechaAutTE != null) {
            DbHelper.execute(session, "UPDATE FacturaCV SET EM_FechaAutTE='" + DateFormatter.toSqlString(doc.emisor.fechaAutTE) + "' WHERE Numero=" + doc.numero + " AND Tipo=" + doc.tipo + " AND IdCliente=" + doc.idCliente);
        }
        // Foreign-receiver data is written only when codigoExtranjero is non-empty. That field
        // must not be null, because length() is called on it.
        if (doc.receptor.codigoExtranjero.length() != 0) {
            executeUpdate(session,
                    "UPDATE FacturaCV SET RE_CodigoExtranjero=?, RE_NacionalidadExtranjero=?, RE_CodigoAdicExtranjero=? WHERE Numero=" + doc.numero + " AND Tipo=" + doc.tipo + " AND IdCliente=" + doc.idCliente,
                    doc.receptor.codigoExtranjero, doc.receptor.nacionalidadExtranjero, doc.receptor.codigoAdicExtranjero);
        }
        // Resolving the taxes fills totales.impuestos. Each DocTax is inserted with its own nDoc,
        // tipoDoc and idCliente, so those fields must already hold this document's key.
        TaxDataAccess.resolveDocumentTaxes(session, doc, true);
        for (int idx = 0; idx < doc.totales.impuestos.size(); idx++) {
            DocTax impuesto = doc.totales.impuestos.get(idx);
            executeUpdate(session,
                    "INSERT INTO ImpDocFCV (nDoc, tipoDoc, idCliente, idImpuesto, codigoSII, monto, porcentaje, tipo) VALUES (" +
                            impuesto.nDoc + ", " + impuesto.tipoDoc + ", " + impuesto.idCliente + ", " + SqlFormat.idOrNull((long) impuesto.idImpuesto) + ", ?, " + impuesto.monto + ", " + impuesto.porcentaje + ", " + impuesto.tipo + ")",
                    impuesto.codigoSII);
        }
        // Lines are renumbered from 1 in list order, overwriting any incoming nItem, so three
        // lines get 1, 2 and 3. FactorDescuento is -1 for tipo 2 lines and +1 for every other
        // line. The cost query at the end matches rows by these nItem values.
        for (int idx = 0; idx < doc.getItems().size(); idx++) {
            DetalleDocumento line = (DetalleDocumento) doc.getItems().get(idx);
            line.nItem = idx + 1;
            int signo = 1;
            if (line.tipo == 2) {
                signo = -1;
            }
            executeUpdate(session,
                    "INSERT INTO DetalleFCV (NDoc, TipoDoc, IdCliente, NItem, Cantidad, IdProducto, Codigo, Unidad, Descripcion, DescripcionNorm, Precio, PrecioEnPorc, PorcDescuento, MontoDescuento, PrecioTotal, PrecioSobreQue, Exento, Tipo, FactorDescuento, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, PrecioListaNEX, PrecioTotalListaNEX, PrecioBrutoAjustado, PrecioNEXAjustado, tipoCosto, drEnPesos,  tipoDescuento, PrecioTotalBrutoAjustado, PrecioTotalNEXAjustado, precioTotalMin, precioNormal, precioNEXNormal, precioBrutoNormal, precioTotalNormal, precioTotalNEXNormal, precioTotalBrutoNormal, precioAjustado, precioTotalAjustado, impAbrev, costoNEXReferencia) VALUES (" +
                            doc.numero + "," + doc.tipo + "," + doc.idCliente + "," + line.nItem + "," + line.cantidad + "," + line.idProducto + ",?,?,?,?," + line.precio + "," + line.precioEnPorc + "," + line.porcDescuento + "," + line.montoDescuento + "," + line.precioTotal + "," + line.precioSobreQue + "," + line.infoImpuestos.exento + "," + line.tipo + "," + signo + "," + line.precioBruto + "," + line.precioNEX + "," + line.precioTotalBruto + "," + line.precioTotalNEX + "," + line.precioListaNEX + "," + line.precioTotalListaNEX + "," + line.precioBrutoAjustado + "," + line.precioNEXAjustado + "," + line.tipoCosto + "," + line.drEnPesos + "," + line.tipoDescuento + "," + line.precioTotalBrutoAjustado + "," + line.precioTotalNEXAjustado + "," + line.precioTotalMin + "," + line.precioNormal + "," + line.precioNEXNormal + "," + line.precioBrutoNormal + "," + line.precioTotalNormal + "," + line.precioTotalNEXNormal + "," + line.precioTotalBrutoNormal + "," + line.precioAjustado + "," + line.precioTotalAjustado + "," + line.impAbrev + "," + line.costoNEXReferencia + ")",
                    line.codigo, line.unidad, line.descripcion, Util.normalize(line.descripcion));
            // Each line's taxes are stored under its new nItem.
            for (int k = 0; k < line.infoImpuestos.impuestos.size(); k++) {
                ImpuestoDetalle impuestoDet = (ImpuestoDetalle) line.infoImpuestos.impuestos.get(k);
                executeUpdate(session,
                        "INSERT INTO ImpDetFCV (NDoc, TipoDoc, IdCliente, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje) VALUES (" +
                                doc.numero + ", " + doc.tipo + ", " + doc.idCliente + ", " + line.nItem + ", " + impuestoDet.idImpuesto + ", ?, ?, " + impuestoDet.porcentaje + ")",
                        impuestoDet.codigoSII, impuestoDet.nombre);
            }
            // Each line's retentions are stored in RetDetFCV in the same way.
            for (int k = 0; k < line.infoImpuestos.retenciones.size(); k++) {
                ItemRetention ret = (ItemRetention) line.infoImpuestos.retenciones.get(k);
                executeUpdate(session,
                        "INSERT INTO RetDetFCV (NDoc, TipoDoc, IdCliente, NItem, IdRetencion, CodigoSII, Nombre, Porcentaje) VALUES (" +
                                doc.numero + ", " + doc.tipo + ", " + doc.idCliente + ", " + line.nItem + ", " + ret.idRetencion + ", ?, ?, " + ret.porcentaje + ")",
                        ret.codigoSII, ret.nombre);
            }
        }
        // Every guide is linked through FaGuiV, but only a guide with facturar equal to 1 is
        // marked as billed.
        for (int idx = 0; idx < doc.guias.size(); idx++) {
            DispatchGuideRef guia = (DispatchGuideRef) doc.guias.get(idx);
            DbHelper.execute(session, "INSERT INTO FaGuiV (IdDocV, NDocG, TipoDocG, IdProveedorG) VALUES (" + doc.idDoc + ", " + guia.numero + ", " + guia.tipo + ", " + guia.idProveedor + ")");
            if (guia.facturar == 1) {
                DbHelper.execute(session, "UPDATE GuiaV SET Facturada=1 WHERE Numero=" + guia.numero + " AND Tipo=" + guia.tipo);
            }
        }
        // Scheduled payments are numbered NPP from 1 in list order and keyed by IdDoc.
        for (int idx = 0; idx < doc.pagosProgramados.size(); idx++) {
            PaymentSchedule cuota = (PaymentSchedule) doc.pagosProgramados.get(idx);
            executeUpdate(session,
                    "INSERT INTO PagoProgV (IdDoc, NPP, Fecha, Monto, Descripcion) VALUES (" +
                            doc.idDoc + ", " + (idx + 1) + ", '" + DateFormatter.toSqlString(cuota.fecha) + "', " + cuota.monto + ", ?)",
                    cuota.descripcion);
        }
        for (int idx = 0; idx < payments.size(); idx++) {
            Payment payment = (Payment) payments.get(idx);
            // The escaped comment is assigned back into the caller's Payment object before it is
            // saved.
            payment.comentario = Util.escapeSql(payment.comentario);
            Payments.savePayment(session, payment);
        }
        // The exit voucher is created after the header and lines exist.
        ValeSalidaDao.createFromDocument(session, doc, abonos);
        // Product lines still without a stored cost take the product's manual cost.
        boolean conProducto = false;
        for (int idx = 0; idx < doc.detalles.size(); idx++) {
            DetalleDocumento line = (DetalleDocumento) doc.detalles.get(idx);
            // All four conditions must hold: a product line, a product not covered by abonos, and
            // an in-memory cost of zero. The stored costoNEX is then read again, and only a zero
            // there lets the manual cost replace it.
            if (line.tipo == 0 && line.idProducto != 0 && !AbonoAsociado.containsProduct(abonos, line.idProducto) && line.costoNex.compareTo(BigDecimal.ZERO) == 0) {
                if (DbHelper.queryDecimal(session, "SELECT costoNEX FROM DetalleFCV WHERE nDoc=" + line.nDoc + " AND tipoDoc=" + line.tipoDoc + " AND idCliente=" + line.idCliente + " AND nItem=" + line.nItem).compareTo(BigDecimal.ZERO) == 0) {
                    // The product's manual cost becomes both the line cost and the recorded manual
                    // cost.
                    line.costoNex = line.costoManual = ProductoDao.queryCostoNEX(session, line.idProducto);
                    line.tipoCosto = DocumentType.COSTO_MANUAL;
                    conProducto = true;
                }
            }
        }
        // Totals are recalculated only when at least one line received a manual cost. The header
        // cost is then written, followed by every line whose tipoCosto is COSTO_MANUAL.
        if (conProducto) {
            doc.recalculateTotals();
            DbHelper.execute(session, "UPDATE FacturaCV SET costoNEX=" + doc.totales.costoNEX + " WHERE numero=" + doc.numero + " AND tipo=" + doc.tipo + " AND idCliente=" + doc.idCliente);
            for (int idx = 0; idx < doc.detalles.size(); idx++) {
                DetalleDocumento line = (DetalleDocumento) doc.detalles.get(idx);
                if (line.tipoCosto == DocumentType.COSTO_MANUAL) {
                    DbHelper.execute(session,
                            "UPDATE DetalleFCV SET costoNEX=" + line.costoNex + ", costoNEXManual=" + line.costoManual + ", costoTotalNEX=" + line.costoTotalNEX + ", tipoCosto=" + DocumentType.COSTO_MANUAL + " WHERE nDoc=" + doc.numero + " AND tipoDoc=" + doc.tipo + " AND idCliente=" + doc.idCliente + " AND nItem=" + line.nItem);
                }
            }
        }
    }

    /**
     * Renumbers an invoice under the same type and client. The target number must be free for that
     * pair. The header and the five child tables keyed by number are updated. FaGuiV and PagoProgV
     * need no change because the IdDoc is kept.
     */
    public void changeNumber(DbSession session, long numero, int tipo, int idCliente, long nuevoNumero) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            TaxDocument doc = loadHeader(session, numero, tipo, idCliente);
            if (doc == null) {
                throw new AppException("YA NO EXISTE la factura-de-compra referenciada");
            }
            if (existsInvoice(session, nuevoNumero, tipo, idCliente)) {
                throw new AppException("YA EXISTE una factura-de-compra registrada con el número " + nuevoNumero);
            }
            DbHelper.execute(session, "UPDATE FacturaCV SET Numero=" + nuevoNumero + " WHERE Numero=" + numero + " AND Tipo=" + tipo + " AND IdCliente=" + idCliente);
            // These five tables share the NDoc, TipoDoc and IdCliente key, so the same statement
            // shape serves them all.
            for (String tabla : new String[] {"DetalleFCV", "ImpDetFCV", "RetDetFCV", "ImpDocFCV", "RetDocFCV"}) {
                DbHelper.execute(session, "UPDATE " + tabla + " SET NDoc=" + nuevoNumero + " WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdCliente=" + idCliente);
            }
            DteImporter.renumber(session, doc.idDoc, doc.idSucursal, tipo, numero, nuevoNumero);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Changes the type with the same pattern as changeNumber. The target key (same number, new
     * type, same client) must be free, and only the tables keyed by type are rewritten.
     */
    public void changeType(DbSession session, long numero, int tipo, int idCliente, int nuevoTipo) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            TaxDocument doc = loadHeader(session, numero, tipo, idCliente);
            if (doc == null) {
                throw new AppException("YA NO EXISTE la factura-de-compra referenciada");
            }
            if (existsInvoice(session, numero, nuevoTipo, idCliente)) {
                throw new AppException("Ya hay una factura-de-compra registrada del tipo indicado, con el mismo número");
            }
            DbHelper.execute(session, "UPDATE FacturaCV SET tipo=" + nuevoTipo + " WHERE numero=" + numero + " AND tipo=" + tipo + " AND idCliente=" + idCliente);
            for (String tabla : new String[] {"DetalleFCV", "ImpDetFCV", "RetDetFCV", "ImpDocFCV", "RetDocFCV"}) {
                DbHelper.execute(session, "UPDATE " + tabla + " SET TipoDoc=" + nuevoTipo + " WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdCliente=" + idCliente);
            }
            // The stored type from the loaded header is passed as the old value, along with the
            // new one.
            DteImporter.changeType(session, doc.idDoc, doc.idSucursal, numero, doc.tipo, nuevoTipo);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Assigns one of the client's branches to the invoice. The branch must exist and belong to the
     * invoice's client; for example, a branch of client 7 on an invoice of client 9 is refused as
     * an inconsistency.
     */
    public void changeBranch(DbSession session, long numero, int tipo, int idCliente, int idSucursal, boolean conDatos) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            TaxDocument doc = loadHeader(session, numero, tipo, idCliente);
            if (doc == null) {
                throw new AppException("YA NO EXISTE la " + DocumentType.getName(tipo) + " N°" + numero + " del cliente indicado");
            }
            BranchInfo branch = ClienteServicio.consultarSucursal(session, idSucursal);
            if (branch == null) {
                throw new AppException("YA NO EXISTE la Sucursal referenciada");
            }
            if (doc.idCliente != branch.idCliente) {
                throw AppException.inconsistency();
            }
            // With conDatos, the branch address, commune name, phone and fax are also copied into
            // the EM_ columns. Otherwise only idSucursalCliente changes.
            if (conDatos) {
                String comuna = ComunaService.queryNombreComuna(session, branch.idComuna);
                executeUpdate(session,
                        "UPDATE FacturaCV SET idSucursalCliente=" + idSucursal + ", EM_direccion=?, EM_comuna=?, EM_fono=?, EM_fax=? " +
                                "WHERE numero=" + numero + " AND tipo=" + tipo + " AND idCliente=" + idCliente,
                        branch.direccion, comuna, branch.fono1, branch.fax);
            } else {
                DbHelper.execute(session, "UPDATE FacturaCV SET idSucursalCliente=" + idSucursal + " WHERE numero=" + numero + " AND tipo=" + tipo + " AND idCliente=" + idCliente);
            }
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }
}
