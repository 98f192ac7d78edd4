/*
 * Reads and writes purchase invoices kept in the InvoiceC header table and its child tables
 * DetalleInvC, DRIntInvC, DRIntDetInvC, ImpDetInvC and OtraMonedaDetInvC, all keyed by document
 * number and type. Public methods open a session through DbHelper (beginTransaction,
 * beginExclusive or beginRead), call Permisos.verify, do their work and then commit or release,
 * passing any exception to DbHelper.handleError. Package-level static methods do the same work
 * without opening or ending a session, and the public methods call them inside their own. Reads
 * build a TaxDocument from the header row and its concept rows, and loadInvoiceWithDetails then
 * adds each line with its currency, discount and tax rows. Inserts, edits and renumbering also
 * call DteImporter, and changes to concepts or to the conversion factor end in
 * EntryVoucherService.syncDetailPrices.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.AbonoAsociado;
import facturacion.ent.DescuentoRecargoDetalle;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentConcept;
import facturacion.ent.DocumentRef;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.OtherCurrencyDetail;
import facturacion.ent.Payment;
import facturacion.ent.Product;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DataTable;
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
 * Has no fields; each method works only through the DbSession passed to it.
 */
public class InvoiceRepository {
    /**
     * Replaces the document-level discount and surcharge concepts and every line's discount and
     * surcharge entries of one invoice, leaving the line rows themselves in place. Both lists are
     * validated before anything is read. The stored invoice must still exist and belong to
     * idProveedor, and detalles is matched by position against the stored lines. All concept rows
     * are deleted and rewritten in list order, and the changed in-memory invoice then goes to
     * EntryVoucherService.syncDetailPrices before commit.
     */
    public void replaceInvoiceDetails(DbSession con, long nInvoice, int tipoDoc,
                                      int idProveedor, Vector conceptosDoc,
                                      Vector detalles) throws AppException {
        try {
            DbHelper.beginTransaction(con);
            Permisos.verify(con, 0);

            // Validation of both lists comes before the invoice is loaded, so invalid input fails
            // before any row is read or changed.
            for (DocumentConcept concepto : (Vector<DocumentConcept>) conceptosDoc) {
                concepto.validate();
            }
            for (DetalleDocumento detalle : (Vector<DetalleDocumento>) detalles) {
                detalle.validate();
            }

            // Loaded with its lines so that each position in detalles can be checked against a
            // stored line, and so that syncDetailPrices receives the invoice with its lines.
            TaxDocument invoice = loadInvoiceWithDetails(con, nInvoice, tipoDoc);
            // A provider mismatch is reported with the same does-not-exist message as a missing
            // invoice.
            if (invoice == null || invoice.idProveedor != idProveedor) {
                throw new AppException("La invoice indicada ya no existe.");
            }

            // Both concept tables are cleared for the whole invoice, including lines that detalles
            // does not cover; a stored line with no counterpart in detalles ends up with no
            // discount or surcharge rows.
            DbHelper.execute(con, "DELETE FROM DRIntInvC WHERE nDoc=" + nInvoice + " AND tipoDoc=" + tipoDoc);
            DbHelper.execute(con, "DELETE FROM DRIntDetInvC WHERE nDoc=" + nInvoice + " AND tipoDoc=" + tipoDoc);
            // Applied in memory, so the invoice object handed to EntryVoucherService.syncDetailPrices carries
            // the new concepts rather than the ones just deleted.
            invoice.setDescuentosRecargos(conceptosDoc);

            // Concepts are numbered by list position from 1, so the stored nItem values follow the
            // new order and not any nItem the objects already carry. Example: a list of three
            // concepts is written with nItem 1, 2 and 3.
            for (int i = 0; i < conceptosDoc.size(); i++) {
                DocumentConcept drInvCEx = (DocumentConcept) conceptosDoc.get(i);
                // The sign is derived from tipo and written back onto the object before the
                // insert: tipo 1 gives 1, and any other tipo, such as 2, gives -1.
                drInvCEx.factorDescuento = (drInvCEx.tipo == 1) ? 1 : -1;
                DbHelper.execute(con, "INSERT INTO DRIntInvC (nDoc, tipoDoc, nItem, tipo, precioEnPorc, monto, factorDescuento, idConcepto, obsAdic) VALUES (" +
                        nInvoice + ", " + tipoDoc + ", " + (i + 1) + ", " + drInvCEx.tipo + ", " + drInvCEx.precioEnPorc + ", " + drInvCEx.monto +
                        ", " + drInvCEx.factorDescuento + ", " + drInvCEx.idConcepto + ", '" + sqlText(drInvCEx.obsAdic) + "')");
            }

            // Indexes into the stored lines with the same position i, so detalles must not be
            // longer than the invoice's current line list, and each pair must carry the same
            // product id.
            for (int i = 0; i < detalles.size(); i++) {
                DetalleDocumento detalleNuevo = (DetalleDocumento) detalles.get(i);
                DetalleDocumento detalle = (DetalleDocumento) invoice.getDetallesActuales().get(i);

                // A product mismatch at any position means the caller's copy of the invoice no
                // longer matches the stored one, and the whole call fails before commit.
                if (detalleNuevo.idProducto != detalle.idProducto) {
                    throw new AppException("Usted está trabajando con información no actualizada(detalle de factura no coincide)\npor favor repita la operación desde el principio.");
                }

                // Sub-items are numbered from 1 in list order, while nDoc, tipoDoc and nItem come
                // from the new line object itself rather than from nInvoice and tipoDoc.
                for (int j = 0; j < detalleNuevo.descuentosRecargos.size(); j++) {
                    DescuentoRecargoDetalle detalleDRIntDetC = detalleNuevo.descuentosRecargos.get(j);
                    detalleDRIntDetC.factorDescuento = (detalleDRIntDetC.tipo == 1) ? 1 : -1;
                    DbHelper.execute(con, "INSERT INTO DRIntDetInvC (nDoc, tipoDoc, nItem, nSubItem, tipo, precioEnPorc, monto, montoEsUnit, factorDescuento, idConcepto, obsAdic) VALUES (" +
                            detalleNuevo.nDoc + ", " + detalleNuevo.tipoDoc +
                            ", " + detalleNuevo.nItem + ", " + (j + 1) +
                            ", " + detalleDRIntDetC.tipo + ", " + detalleDRIntDetC.precioEnPorc +
                            ", " + detalleDRIntDetC.monto + ", " + detalleDRIntDetC.montoEsUnit +
                            ", " + detalleDRIntDetC.factorDescuento + ", " + detalleDRIntDetC.idConcepto +
                            ", '" + sqlText(detalleDRIntDetC.obsAdic) + "')");
                }

                // Puts the new entries onto the stored line in memory, so the invoice passed on
                // below reflects them and not the rows just deleted.
                invoice.setDescuentosRecargosDetalle(detalle, detalleNuevo.descuentosRecargos);
            }

            // Runs after every insert, inside the same transaction, so it sees the rows just
            // written together with the updated in-memory invoice.
            EntryVoucherService.syncDetailPrices(con, invoice);
            DbHelper.commit(con);
        } catch (Exception e) {
            // Every failure, including the AppExceptions thrown above, ends here; the caller
            // receives whatever DbHelper.handleError returns, thrown as it is.
            throw DbHelper.handleError(con, e);
        }
    }

    /**
     * Runs saveConversionFactor inside its own transaction after Permisos.verify; the session is
     * committed only after every update has run without an exception.
     */
    public void setConversionFactor(DbSession con, long nInvoice, int tipoDoc,
                                    int idProveedor, BigDecimal factorConv) throws AppException {
        try {
            DbHelper.beginTransaction(con);
            Permisos.verify(con, 0);
            saveConversionFactor(con, nInvoice, tipoDoc, idProveedor, factorConv);
            DbHelper.commit(con);
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }

    /**
     * Sets a new conversion factor on an invoice kept in another currency and rewrites the stored
     * amounts that depend on it. The invoice is reloaded with its lines, the factor is applied in
     * memory against tipoMonedaRef, and the resulting header totals and per-line prices are
     * written back before syncDetailPrices runs. It opens no transaction itself and runs in
     * whatever session the caller opened.
     */
    static void saveConversionFactor(DbSession dbSession, long numero, int tipo,
                                     int idProveedor, BigDecimal factorConv)
            throws SQLException, AppException {
        TaxDocument invoice = loadInvoiceWithDetails(dbSession, numero, tipo);
        // Fails with the same message when the invoice is missing, belongs to another provider, or
        // has no other currency defined.
        if (invoice == null || invoice.idProveedor != idProveedor || !invoice.otraMoneda.isDefined()) {
            throw new AppException("La invoice indicada ya no existe.");
        }

        // Recomputes totals and line prices on the loaded object only; nothing in the database
        // changes until the statements below.
        invoice.applyConversionFactor(invoice.tipoMonedaRef, factorConv);
        // Writes the factor plus every header total taken from the recalculated invoice; the other
        // OM_ amount columns are not part of this update.
        DbHelper.execute(dbSession,
                "UPDATE InvoiceC SET OM_factorConv=" + factorConv +
                        ", Recargo=" + invoice.totales.recargo +
                        ", RecargoNEX=" + invoice.totales.recargoNEX +
                        ", RecargoBruto=" + invoice.totales.recargoBruto +
                        ", Descuento=" + invoice.totales.descuento +
                        ", descuentoNEX=" + invoice.totales.descuentoNEX +
                        ", DescuentoBruto=" + invoice.totales.descuentoBruto +
                        ", Neto=" + invoice.totales.neto +
                        ", exento=" + invoice.totales.exento +
                        ", iva=" + invoice.totales.iva +
                        ", IvaPropio=" + invoice.totales.ivaPropio +
                        ", IvaTerceros=" + invoice.totales.ivaTerceros +
                        ", ImpAdic=" + invoice.totales.impAdic +
                        ", Monto=" + invoice.totales.monto +
                        ", montoNoFacturable=" + invoice.totales.montoNoFacturable +
                        ", SaldoAnterior=" + invoice.totales.saldoAnterior +
                        ", ValorAPagar=" + invoice.totales.valorAPagar +
                        " WHERE numero=" + invoice.numero + " AND tipo=" + invoice.tipo);

        // Each stored line is updated by its nItem with twelve price columns from the recalculated
        // object; quantities, products and descriptions stay as they were.
        for (int i = 0; i < invoice.detalles.size(); i++) {
            DetalleDocumento d = (DetalleDocumento) invoice.detalles.get(i);
            DbHelper.execute(dbSession,
                    "UPDATE DetalleInvC SET" +
                            " Precio=" + d.precio +
                            ", PrecioEnPorc=" + d.precioEnPorc +
                            ", MontoDescuento=" + d.montoDescuento +
                            ", PrecioTotal=" + d.precioTotal +
                            ", PrecioBruto=" + d.precioBruto +
                            ", PrecioNEX=" + d.precioNEX +
                            ", PrecioTotalBruto=" + d.precioTotalBruto +
                            ", PrecioTotalNEX=" + d.precioTotalNEX +
                            ", PrecioBrutoAjustado=" + d.precioBrutoAjustado +
                            ", PrecioNEXAjustado=" + d.precioNEXAjustado +
                            ", PrecioTotalBrutoAjustado=" + d.precioTotalBrutoAjustado +
                            ", PrecioTotalNEXAjustado=" + d.precioTotalNEXAjustado +
                            " WHERE nDoc=" + invoice.numero +
                            " AND tipoDoc=" + invoice.tipo +
                            " AND nItem=" + d.nItem);
        }

        // Called last, so the entry voucher step sees the header and line rows written above.
        EntryVoucherService.syncDetailPrices(dbSession, invoice);
    }

    /**
     * Sets or clears the llego flag of one invoice under an exclusive session, ending with
     * DbHelper.release rather than commit. Setting it requires a stored fechaArribo; clearing it
     * is refused while a ValeEntrada row refers to the invoice's idDoc.
     */
    public void setArrived(DbSession con, long nInvoice, int tipoDoc, boolean llego)
            throws AppException {
        try {
            DbHelper.beginExclusive(con);
            Permisos.verify(con, 0);

            // idDoc is read here because the ValeEntrada check below looks entries up by document
            // id, not by number and type.
            DataTable dt = DbHelper.query(con, "SELECT idDoc, fechaArribo FROM InvoiceC WHERE numero=" +
                    nInvoice + " AND tipo=" + tipoDoc);
            if (dt.rowCount() == 0) {
                throw new AppException("YA NO EXISTE la Invoice referenciada de ID " + nInvoice + ".\n" +
                        "Usted está trabajando con información no actualizada, por favor repita la operación desde el principio.");
            }

            if (llego) {
                // Column 1 is fechaArribo; a null value means no arrival date has been entered, so
                // the flag cannot be set yet.
                if (!dt.isNotNull(0, 1)) {
                    throw new AppException("Por favor indique primero fecha de arribo.");
                }

                DbHelper.execute(con, "UPDATE InvoiceC SET llego=1 WHERE numero=" + nInvoice + " AND tipo=" + tipoDoc);
            } else {
                int idDocC = dt.getInt(0, 0);
                // One ValeEntrada row with this idDocC is enough to refuse clearing the flag.
                if (DbHelper.exists(con, "SELECT idDocC FROM ValeEntrada WHERE idDocC=" + idDocC)) {
                    throw new AppException("No puede marcarla como que no ha arribado ya que hay un vale de entrada de stock relacionado que tiene detalles.");
                }

                DbHelper.execute(con, "UPDATE InvoiceC SET llego=0 WHERE numero=" + nInvoice + " AND tipo=" + tipoDoc);
            }

            DbHelper.release(con);
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }

    /**
     * Sets or clears the embarcada flag under an exclusive session. Setting it needs a stored
     * fechaEmbarque; clearing it has no further check, unlike setArrived.
     */
    public void setShipped(DbSession con, long nInvoice, int tipoDoc, boolean embarcada)
            throws AppException {
        try {
            DbHelper.beginExclusive(con);
            Permisos.verify(con, 0);

            DataTable dt = DbHelper.query(con, "SELECT fechaEmbarque FROM InvoiceC WHERE numero=" +
                    nInvoice + " AND tipo=" + tipoDoc);
            if (dt.rowCount() == 0) {
                throw new AppException("YA NO EXISTE la Invoice referenciada de ID " + nInvoice + ".\n" +
                        "Usted está trabajando con información no actualizada, por favor repita la operación desde el principio.");
            }

            if (embarcada) {
                // Column 0 is fechaEmbarque, the only column selected.
                if (!dt.isNotNull(0, 0)) {
                    throw new AppException("Por favor indique primero fecha de embarque");
                }

                DbHelper.execute(con, "UPDATE InvoiceC SET embarcada=1 WHERE numero=" +
                        nInvoice + " AND tipo=" + tipoDoc);
            } else {
                DbHelper.execute(con, "UPDATE InvoiceC SET embarcada=0 WHERE numero=" +
                        nInvoice + " AND tipo=" + tipoDoc);
            }

            DbHelper.release(con);
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }

    /**
     * Reports whether the provider already has an invoice of this type with the given supplier
     * reference. The reference goes through Util.clean first, the same cleaning that
     * listProviderIds and findInvoiceByReference apply.
     */
    public boolean existsByReference(DbSession con, String numeroRef, int tipoDoc, int idProveedor)
            throws AppException {
        try {
            DbHelper.beginRead(con);
            Permisos.verify(con, 0);
            boolean flag = hasReference(con, Util.clean(numeroRef), tipoDoc, idProveedor);
            DbHelper.release(con);
            return flag;
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }

    /**
     * True when a header row with this number and type exists; renumberInvoice uses it to keep
     * numbers unique within a type.
     */
    static boolean existsInvoice(DbSession con, long numero, int tipo) throws SQLException {
        return DbHelper.exists(con, "SELECT Numero FROM InvoiceC WHERE Numero=" + numero + " AND Tipo=" + tipo);
    }

    /**
     * Compares the reference exactly as given, without Util.clean, after quoting it through
     * sqlText; callers that want the cleaned form clean it first.
     */
    static boolean hasReference(DbSession con, String numeroRef, int tipo, int idProveedor) throws SQLException {
        return DbHelper.exists(con, "SELECT Numero FROM InvoiceC WHERE numeroRef='" + sqlText(numeroRef) +
                "' AND tipo=" + tipo + " AND idProveedor=" + idProveedor);
    }

    /**
     * Returns the invoice with its lines, concepts, taxes and currency rows, or null when no
     * header row matches.
     */
    public TaxDocument findInvoice(DbSession con, long numero, int tipo) throws AppException {
        try {
            DbHelper.beginRead(con);
            Permisos.verify(con, 0);
            TaxDocument invoice = loadInvoiceWithDetails(con, numero, tipo);
            DbHelper.release(con);
            return invoice;
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }

    /**
     * Same as findInvoice, but locates the invoice by its IdDoc column; returns null when no row
     * has that id.
     */
    public TaxDocument findInvoiceById(DbSession con, int idDoc) throws AppException {
        try {
            DbHelper.beginRead(con);
            Permisos.verify(con, 0);
            TaxDocument invoice = loadInvoiceById(con, idDoc);
            DbHelper.release(con);
            return invoice;
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal; for example a'b
     * becomes a''b. String.valueOf turns a null value into the text null, and that word is what
     * gets written.
     */
    private static String sqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Looks up Numero and Tipo for the id, closes that statement, then loads the full invoice by
     * number and type, so a found id costs one extra query.
     */
    static TaxDocument loadInvoiceById(DbSession con, int idDoc) throws SQLException {
        Statement stmt = DbHelper.createStatement(con);
        ResultSet rs = stmt.executeQuery("SELECT Numero, Tipo FROM InvoiceC WHERE IdDoc=" + idDoc);
        if (!rs.next()) {
            stmt.close();
            return null;
        }

        // Numero is read as int and widened to long for loadInvoiceWithDetails.
        int numero = rs.getInt("Numero");
        int tipo = rs.getInt("Tipo");
        stmt.close();
        return loadInvoiceWithDetails(con, numero, tipo);
    }

    /**
     * Reads the header and its document-level concepts but no lines; update, delete, renumber and
     * reference changes use it when they only need existence or header fields.
     */
    static TaxDocument queryInvoice(DbSession con, long numero, int tipo) throws SQLException {
        return readInvoice(con, "SELECT * FROM InvoiceC WHERE Numero=" + numero + " AND Tipo=" + tipo);
    }

    /**
     * Builds a TaxDocument from the first row the query returns, ignoring any later rows, then
     * adds the DRIntInvC concepts for that number and type in nItem order. Returns null, after
     * closing the statement, when the query returns nothing. The header result set is closed
     * before the same Statement is reused for the concept query.
     */
    static TaxDocument readInvoice(DbSession con, String sql) throws SQLException {
        Statement stmt = DbHelper.createStatement(con);
        ResultSet rs = stmt.executeQuery(sql);
        if (!rs.next()) {
            stmt.close();
            return null;
        }

        // emisor, receptor, totales, otraMoneda and the concept list are used without being
        // created here, so a new TaxDocument must already hold them.
        TaxDocument invoice = new TaxDocument();
        invoice.numero = rs.getInt("numero");
        invoice.tipo = rs.getInt("tipo");
        invoice.idProveedor = rs.getInt("idProveedor");
        invoice.numeroRef = rs.getString("numeroRef");
        invoice.idDoc = rs.getInt("IdDoc");
        invoice.idSucursal = rs.getInt("idSucursal");
        // Issuer fields come from the EM_ columns and receiver fields from the RE_ columns.
        invoice.emisor.rut = rs.getString("EM_Rut");
        invoice.emisor.codigoAdic = rs.getString("EM_CodigoAdic");
        invoice.emisor.nombre = rs.getString("EM_Nombre");
        invoice.emisor.giro = rs.getString("EM_Giro");
        invoice.emisor.email = rs.getString("EM_Email");
        invoice.emisor.direccion = rs.getString("EM_Direccion");
        invoice.emisor.comuna = rs.getString("EM_Comuna");
        invoice.emisor.ciudad = rs.getString("EM_Ciudad");
        invoice.emisor.fono = rs.getString("EM_Fono");
        invoice.emisor.fono2 = rs.getString("EM_Fono2");
        invoice.emisor.codigoSucursal = rs.getInt("EM_CodigoSucursal");
        invoice.emisor.codigoAdicSucursal = rs.getString("EM_CodigoAdicSucursal");
        invoice.emisor.codigoTE = rs.getInt("EM_CodigoTE");
        invoice.emisor.folioAutTE = rs.getInt("EM_FolioAutTE");
        invoice.emisor.fechaAutTE = DateValue.read(rs, "EM_FechaAutTE");
        invoice.emisor.codVendedor = rs.getString("EM_CodVendedor");
        invoice.receptor.rut = rs.getString("RE_Rut");
        invoice.receptor.codigo = rs.getString("RE_Codigo");
        invoice.receptor.nombre = rs.getString("RE_Nombre");
        invoice.receptor.giro = rs.getString("RE_Giro");
        invoice.receptor.contacto = rs.getString("RE_Contacto");
        invoice.receptor.emailContacto = rs.getString("RE_EmailContacto");
        invoice.receptor.direccion = rs.getString("RE_Direccion");
        invoice.receptor.comuna = rs.getString("RE_Comuna");
        invoice.receptor.ciudad = rs.getString("RE_Ciudad");
        invoice.receptor.direccionPostal = rs.getString("RE_DireccionPostal");
        invoice.receptor.comunaPostal = rs.getString("RE_ComunaPostal");
        invoice.receptor.ciudadPostal = rs.getString("RE_CiudadPostal");
        invoice.receptor.fono = rs.getString("RE_Fono");
        invoice.receptor.fax = rs.getString("RE_Fax");
        invoice.receptor.celular = rs.getString("RE_Celular");
        invoice.receptor.codigoExtranjero = rs.getString("RE_CodigoExtranjero");
        invoice.receptor.nacionalidadExtranjero = rs.getString("RE_NacionalidadExtranjero");
        invoice.receptor.codigoAdicExtranjero = rs.getString("RE_CodigoAdicExtranjero");
        invoice.fechaEmision = DateValue.read(rs, "FechaEmision");
        invoice.fechaVencimiento = DateValue.read(rs, "FechaVencimiento");
        invoice.periodoDesde = DateValue.read(rs, "PeriodoDesde");
        invoice.periodoHasta = DateValue.read(rs, "PeriodoHasta");
        invoice.montoPagado = rs.getBigDecimal("MontoPagado");
        invoice.cancelada = rs.getInt("Cancelada");
        invoice.atencion = rs.getString("Atencion");
        invoice.comentario = rs.getString("Comentario");
        invoice.cotizacion = rs.getString("Cotizacion");
        invoice.despachoA = rs.getString("DespachoA");
        invoice.guiaDespacho = rs.getString("GuiaDespacho");
        invoice.ordenCompra = rs.getString("OrdenCompra");
        invoice.idCentroCosto = rs.getInt("idCentroCosto");
        invoice.descripcion = rs.getString("descripcion");
        invoice.obs = rs.getString("Obs");
        invoice.idMotivoCompra = rs.getInt("idMotivoCompra");
        invoice.ncSinRebaja = rs.getInt("NCSinRebaja");
        invoice.tipoDespacho = rs.getInt("TipoDespacho");
        invoice.tipoServicios = rs.getInt("TipoServicios");
        invoice.montosBrutos = rs.getInt("MontosBrutos");
        invoice.formaPago = rs.getInt("PA_FormaPago");
        invoice.formaPagoExp = rs.getInt("PA_FormaPagoExp");
        invoice.fechaCancelacionPrevia = DateValue.read(rs, "PA_fechaCancelacionPrevia");
        // Payment balances go through getLong, while MontoPagado above keeps BigDecimal precision.
        invoice.montoPagadoAlEmitir = rs.getLong("PA_montoPagadoAlEmitir");
        invoice.saldoInsoluto = rs.getLong("PA_SaldoInsoluto");
        invoice.condicionPago = rs.getString("PA_CondicionPago");
        invoice.medioPago = rs.getString("PA_MedioPago");
        invoice.tipoCuentaPago = rs.getString("PA_TipoCuentaPago");
        invoice.cuentaPago = rs.getString("PA_CuentaPago");
        invoice.bancoPago = rs.getString("PA_BancoPago");
        invoice.codigoTerminosPago = rs.getString("PA_CodigoTerminosPago");
        invoice.descripcionTerminosPago = rs.getString("PA_DescripcionTerminosPago");
        invoice.diasPago = rs.getInt("PA_DiasPago");
        // Descuento, Recargo, Neto, Exento, Iva, ImpAdic and Monto are read as long and wrapped in
        // BigDecimal, so they come back with scale 0; the NEX and Bruto variants are read as
        // BigDecimal and keep their stored scale.
        invoice.totales.descuento = new BigDecimal(rs.getLong("Descuento"));
        invoice.totales.descuentoNEX = rs.getBigDecimal("DescuentoNEX");
        invoice.totales.descuentoBruto = rs.getBigDecimal("DescuentoBruto");
        invoice.totales.recargo = new BigDecimal(rs.getLong("Recargo"));
        invoice.totales.recargoNEX = rs.getBigDecimal("RecargoNEX");
        invoice.totales.recargoBruto = rs.getBigDecimal("RecargoBruto");
        invoice.totales.neto = new BigDecimal(rs.getLong("Neto"));
        invoice.totales.exento = new BigDecimal(rs.getLong("Exento"));
        invoice.totales.iva = new BigDecimal(rs.getLong("Iva"));
        invoice.totales.impAdic = new BigDecimal(rs.getLong("ImpAdic"));
        invoice.totales.monto = new BigDecimal(rs.getLong("Monto"));
        invoice.totales.porcIva = rs.getBigDecimal("PorcIva");
        invoice.totales.montoBaseFaena = rs.getLong("AR_MontoBaseFaena");
        invoice.totales.montoBaseComer = rs.getLong("AR_MontoBaseComer");
        invoice.totales.ivaPropio = rs.getLong("IvaPropio");
        invoice.totales.ivaTerceros = rs.getLong("IvaTerceros");
        invoice.totales.creditoEC = rs.getLong("CreditoEC");
        invoice.totales.garantiaDep = rs.getLong("GarantiaDep");
        invoice.totales.montoNoFacturable = rs.getLong("MontoNoFacturable");
        invoice.totales.saldoAnterior = rs.getLong("SaldoAnterior");
        invoice.totales.valorAPagar = rs.getLong("ValorAPagar");
        // tipoMonedaRef is the currency that saveConversionFactor later passes to
        // applyConversionFactor.
        invoice.tipoMoneda = rs.getInt("tipoMoneda");
        invoice.tipoMonedaRef = rs.getInt("tipoMonedaRef");
        // The OM_ columns fill otraMoneda, and saveConversionFactor checks otraMoneda.isDefined on
        // the result of this read.
        invoice.otraMoneda.codigo = rs.getString("OM_Codigo");
        invoice.otraMoneda.factorConv = rs.getBigDecimal("OM_FactorConv");
        invoice.otraMoneda.exento = rs.getBigDecimal("OM_Exento");
        invoice.otraMoneda.neto = rs.getBigDecimal("OM_Neto");
        invoice.otraMoneda.iva = rs.getBigDecimal("OM_Iva");
        invoice.otraMoneda.monto = rs.getBigDecimal("OM_Monto");
        invoice.otraMoneda.montoBaseComer = rs.getBigDecimal("OM_MontoBaseComer");
        invoice.otraMoneda.montoBaseFaena = rs.getBigDecimal("OM_MontoBaseFaena");
        invoice.otraMoneda.descuento = rs.getBigDecimal("OM_descuento");
        invoice.otraMoneda.recargo = rs.getBigDecimal("OM_recargo");
        invoice.otraMoneda.impAdic = rs.getBigDecimal("OM_impAdic");
        invoice.fechaEmbarque = DateValue.read(rs, "fechaEmbarque");
        invoice.fechaArribo = DateValue.read(rs, "fechaArribo");
        invoice.nCartaCredito = rs.getString("nCartaCredito");
        invoice.idBancoCartaCredito = rs.getInt("idBancoCartaCredito");
        invoice.idPuertoArribo = rs.getInt("idPuertoArribo");
        invoice.barco = rs.getString("barco");
        invoice.nBillOfLoading = rs.getString("nBillOfLoading");
        invoice.embarcada = rs.getInt("embarcada");
        invoice.llego = rs.getInt("llego");
        invoice.nDI = rs.getString("nDI");
        invoice.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
        invoice.fechaRegistro = DateValue.read(rs, "fechaRegistro");
        invoice.horaRegistro = SqlTime.read(rs, "horaRegistro");
        rs.close();

        // Concepts are loaded in nItem order, matching the 1-based numbering that
        // replaceInvoiceDetails uses when it rewrites them.
        ResultSet rs2 = stmt.executeQuery("SELECT * FROM DRIntInvC WHERE nDoc=" +
                invoice.numero + " AND tipoDoc=" + invoice.tipo + " ORDER BY nItem");
        while (rs2.next()) {
            DocumentConcept drInvCEx = new DocumentConcept();
            drInvCEx.nDoc = rs2.getInt("nDoc");
            drInvCEx.tipoDoc = rs2.getInt("tipoDoc");
            drInvCEx.nItem = rs2.getInt("nItem");
            drInvCEx.tipo = rs2.getInt("tipo");
            drInvCEx.precioEnPorc = rs2.getBigDecimal("precioEnPorc");
            drInvCEx.monto = rs2.getBigDecimal("monto");
            drInvCEx.factorDescuento = rs2.getInt("factorDescuento");
            drInvCEx.idConcepto = rs2.getInt("idConcepto");
            drInvCEx.obsAdic = rs2.getString("obsAdic");
            invoice.descuentosRecargos.add(drInvCEx);
        }

        stmt.close();
        return invoice;
    }

    /**
     * Returns null when the header is missing; otherwise appends every DetalleInvC row in nItem
     * order, each filled in by readInvoiceDetail.
     */
    static TaxDocument loadInvoiceWithDetails(DbSession con, long numero, int tipo) throws SQLException {
        TaxDocument invoice = queryInvoice(con, numero, tipo);
        if (invoice == null) {
            return null;
        }

        // A new Statement is opened here, and readInvoiceDetail opens yet another for each line,
        // so this result set stays open while the per-line queries run.
        Statement stmt = DbHelper.createStatement(con);
        ResultSet rs = stmt.executeQuery("SELECT * FROM DetalleInvC WHERE nDoc=" +
                numero + " AND tipoDoc=" + tipo + " ORDER BY nItem");
        while (rs.next()) {
            DetalleDocumento d = readInvoiceDetail(con, rs);
            invoice.detalles.add(d);
        }

        stmt.close();
        return invoice;
    }

    /**
     * Maps the current DetalleInvC row to a DetalleDocumento without moving the cursor, then loads
     * that line's other-currency prices, discount and surcharge entries, and taxes with three
     * queries on one new Statement. Each child query filters by the line's nDoc, tipoDoc and nItem
     * as read from the row.
     */
    static DetalleDocumento readInvoiceDetail(DbSession con, ResultSet rs) throws SQLException {
        DetalleDocumento d = new DetalleDocumento();
        d.nDoc = rs.getInt("nDoc");
        d.tipoDoc = rs.getInt("tipoDoc");
        d.nItem = rs.getInt("NItem");
        d.cantidad = rs.getBigDecimal("Cantidad");
        d.idProducto = rs.getInt("IdProducto");
        d.codigo = rs.getString("Codigo");
        d.unidad = rs.getString("Unidad");
        d.descripcion = rs.getString("Descripcion");
        d.descripcionAdic = rs.getString("DescripcionAdic");
        d.precio = rs.getBigDecimal("Precio");
        d.precioBruto = rs.getBigDecimal("PrecioBruto");
        d.precioNEX = rs.getBigDecimal("PrecioNEX");
        d.precioEnPorc = rs.getBigDecimal("PrecioEnPorc");
        d.porcDescuento = rs.getBigDecimal("PorcDescuento");
        // MontoDescuento and PrecioTotal are read as long, so they carry whole values, while the
        // gross, NEX and adjusted prices keep their decimal scale.
        d.montoDescuento = new BigDecimal(rs.getLong("MontoDescuento"));
        d.precioTotal = new BigDecimal(rs.getLong("PrecioTotal"));
        d.precioTotalBruto = rs.getBigDecimal("PrecioTotalBruto");
        d.precioTotalNEX = rs.getBigDecimal("PrecioTotalNEX");
        d.precioNEXAjustado = rs.getBigDecimal("PrecioNEXAjustado");
        d.precioBrutoAjustado = rs.getBigDecimal("PrecioBrutoAjustado");
        d.precioTotalNEXAjustado = rs.getBigDecimal("PrecioTotalNEXAjustado");
        d.precioTotalBrutoAjustado = rs.getBigDecimal("PrecioTotalBrutoAjustado");
        d.precioSobreQue = rs.getInt("PrecioSobreQue");
        // The stored Exento column goes into infoImpuestos.exento, next to the tax list filled
        // below.
        d.infoImpuestos.exento = rs.getInt("Exento");
        d.tipo = rs.getInt("Tipo");
        d.indFacturacion = rs.getInt("IndFacturacion");
        d.fechaElaboracion = DateValue.read(rs, "FechaElaboracion");
        d.fechaVencimiento = DateValue.read(rs, "FechaVencimiento");
        d.refCantidad = rs.getBigDecimal("REF_Cantidad");
        d.refUnidad = rs.getString("REF_Unidad");
        d.refPrecio = rs.getBigDecimal("REF_Precio");
        d.esAgenteRetenedor = rs.getInt("AR_EsAgenteRetenedor");
        d.montoBaseFaena = rs.getLong("AR_MontoBaseFaena");
        d.montoBaseComer = rs.getLong("AR_MontoBaseComer");
        d.precioConsFinal = rs.getLong("AR_PrecioConsFinal");

        Statement stmt = DbHelper.createStatement(con);
        // Currency rows come back in their numero order, the 1-based position that insertInvoice
        // gives them.
        ResultSet rs2 = stmt.executeQuery("SELECT * FROM OtraMonedaDetInvC WHERE nDoc=" +
                d.nDoc + " AND tipoDoc=" + d.tipoDoc + " AND nItem=" + d.nItem + " ORDER BY numero");
        while (rs2.next()) {
            OtherCurrencyDetail omd = new OtherCurrencyDetail();
            omd.codigo = rs2.getString("Codigo");
            omd.precio = rs2.getBigDecimal("Precio");
            omd.factorConv = rs2.getBigDecimal("FactorConv");
            omd.porcDescuento = rs2.getBigDecimal("PorcDescuento");
            omd.porcRecargo = rs2.getBigDecimal("PorcRecargo");
            omd.precioTotal = rs2.getBigDecimal("PrecioTotal");
            d.otrasMonedas.add(omd);
        }

        rs2.close();
        rs2 = stmt.executeQuery("SELECT * FROM DRIntDetInvC WHERE nDoc=" +
                d.nDoc + " AND tipoDoc=" + d.tipoDoc + " AND nItem=" + d.nItem +
                " ORDER BY nSubItem");
        while (rs2.next()) {
            // nDoc, tipoDoc and nItem are copied from the line rather than read from the row,
            // since the query already filtered on them.
            DescuentoRecargoDetalle ddi = new DescuentoRecargoDetalle();
            ddi.nDoc = d.nDoc;
            ddi.tipoDoc = d.tipoDoc;
            ddi.nItem = d.nItem;
            ddi.nSubItem = rs2.getInt("nSubItem");
            ddi.tipo = rs2.getInt("tipo");
            ddi.precioEnPorc = rs2.getBigDecimal("precioEnPorc");
            ddi.monto = rs2.getBigDecimal("monto");
            ddi.factorDescuento = rs2.getInt("factorDescuento");
            ddi.idConcepto = rs2.getInt("idConcepto");
            ddi.obsAdic = rs2.getString("obsAdic");
            ddi.montoEsUnit = rs2.getInt("montoEsUnit");
            d.descuentosRecargos.add(ddi);
        }

        rs2.close();
        // No ORDER BY here, so tax entries come in whatever order the database returns.
        rs2 = stmt.executeQuery("SELECT * FROM ImpDetInvC WHERE nDoc=" +
                d.nDoc + " AND tipoDoc=" + d.tipoDoc + " AND nItem=" + d.nItem);
        while (rs2.next()) {
            ImpuestoDetalle imp = new ImpuestoDetalle();
            imp.idImpuesto = rs2.getInt("IdImpuesto");
            imp.codigoSII = rs2.getString("CodigoSII");
            imp.nombre = rs2.getString("Nombre");
            imp.porcentaje = rs2.getBigDecimal("Porcentaje");
            d.infoImpuestos.impuestos.add(imp);
        }

        stmt.close();
        return d;
    }


    /**
     * Lists every distinct provider id that has an invoice of this type under the cleaned
     * reference, as Integer objects; the vector is empty when none match. More than one entry can
     * occur because hasReference keeps a reference unique only per provider and type.
     */
    public Vector listProviderIds(DbSession con, String numero, int tipo) throws AppException {
        try {
            DbHelper.beginRead(con);
            Permisos.verify(con, 0);
            String numeroRef = Util.clean(numero);
            DataTable dt = DbHelper.query(con, "SELECT DISTINCT idProveedor FROM InvoiceC WHERE numeroRef='" +
                    sqlText(numeroRef) + "' AND tipo=" + tipo);
            Vector proveedores = new Vector();
            // Row order follows the database; no ORDER BY is given.
            for (int i = 0; i < dt.rowCount(); i++) {
                proveedores.add(Integer.valueOf(dt.getInt(i, 0)));
            }
            DbHelper.release(con);
            return proveedores;
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }


    /**
     * Resolves a supplier reference to a DocumentRef holding idDoc, numero, tipo and idProveedor,
     * or returns null when no invoice matches. If several rows match, the first one returned is
     * used.
     */
    public DocumentRef findInvoiceByReference(DbSession con, String numeroRef, int tipo, int idProveedor) throws AppException {
        try {
            DbHelper.beginRead(con);
            Permisos.verify(con, 0);
            String numero = Util.clean(numeroRef);
            DataTable dt = DbHelper.query(con, "SELECT idDoc, numero FROM InvoiceC WHERE numeroRef='" +
                    sqlText(numero) + "' AND tipo=" + tipo + " AND idProveedor=" + idProveedor);
            if (dt.rowCount() == 0) {
                DbHelper.release(con);
                return null;
            }

            DocumentRef document = new DocumentRef();
            document.idDoc = dt.getInt(0, 0);
            // numero is column 1 and is read as long; tipo and idProveedor are copied from the
            // arguments, not from the row.
            document.numero = dt.getLong(0, 1);
            document.tipo = tipo;
            document.idProveedor = idProveedor;
            DbHelper.release(con);
            return document;
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }


    /**
     * Returns the IdDoc for a number and type, or -1 when no header row matches, so callers test
     * for -1 rather than null.
     */
    public int findInvoiceId(DbSession con, long numero, int tipo) throws AppException {
        try {
            DbHelper.beginRead(con);
            Permisos.verify(con, 0);
            // Only column 0, idDoc, is selected.
            DataTable dt = DbHelper.query(con, "SELECT idDoc FROM InvoiceC WHERE numero=" +
                    numero + " AND tipo=" + tipo);
            if (dt.rowCount() == 0) {
                DbHelper.release(con);
                return -1;
            }

            int idDoc = dt.getInt(0, 0);
            DbHelper.release(con);
            return idDoc;
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }


    /**
     * Writes the editable header fields of an existing invoice and the description of each of its
     * lines. The stored row is read only to check that it exists and to carry its idDoc over onto
     * the edited object. numero, tipo, idProveedor, numeroRef and the EM_, RE_ and OM_ columns are
     * not part of the update.
     */
    public void updateInvoice(DbSession con, TaxDocument edited) throws AppException {
        try {
            DbHelper.beginTransaction(con);
            Permisos.verify(con, 0);
            // Validation comes before the existence and permission checks, so an invalid edit is
            // rejected before the stored invoice is read.
            edited.validate();
            TaxDocument invoice = queryInvoice(con, edited.numero, edited.tipo);
            if (invoice == null) {
                throw new AppException("YA NO EXISTE la Invoice indicada.");
            }

            // The permission check follows the existence check, so a missing invoice is reported
            // even to a user without permission 1130.
            if (!Permisos.hasPermission(con, 1130)) {
                throw new AppException("No tiene permiso para modificar invoices.");
            }

            // Totals are recalculated before both DteImporter.updatePurchaseDocumentFields and the InvoiceC update.
            edited.recalculate();
            // The caller's idDoc is replaced by the stored one before DteImporter receives the
            // object.
            edited.idDoc = invoice.idDoc;
            DteImporter.updatePurchaseDocumentFields(con, edited);
            // Set after DteImporter.updatePurchaseDocumentFields, so only the InvoiceC row is written with 1.
            edited.idSucursal = 1;
            // Issue and due dates are quoted from DateFormatter, while the embarkation and arrival
            // dates use SqlFormat.dateOrNull and PA_fechaCancelacionPrevia uses DateValue.toSql,
            // each appended without quotes by this code.
            DbHelper.execute(con, "UPDATE InvoiceC SET FechaEmision='" + DateFormatter.format(edited.fechaEmision) + "', " +
                    "FechaVencimiento='" + DateFormatter.format(edited.fechaVencimiento) + "', " +
                    "MontosBrutos=" + edited.montosBrutos +
                    ", Recargo=" + edited.totales.recargo +
                    ", Descuento=" + edited.totales.descuento +
                    ", RecargoNEX=" + edited.totales.recargoNEX +
                    ", RecargoBruto=" + edited.totales.recargoBruto +
                    ", DescuentoNEX=" + edited.totales.descuentoNEX +
                    ", DescuentoBruto=" + edited.totales.descuentoBruto +
                    ", Neto=" + edited.totales.neto +
                    ", Exento=" + edited.totales.exento +
                    ", Iva=" + edited.totales.iva +
                    ", ImpAdic=" + edited.totales.impAdic +
                    ", Monto=" + edited.totales.monto +
                    ", DespachoA='" + sqlText(edited.despachoA) + "'" +
                    ", Atencion='" + sqlText(edited.atencion) + "'" +
                    ", Comentario='" + sqlText(edited.comentario) + "'" +
                    ", Cotizacion='" + sqlText(edited.cotizacion) + "'" +
                    ", GuiaDespacho='" + sqlText(edited.guiaDespacho) + "'" +
                    ", OrdenCompra='" + sqlText(edited.ordenCompra) + "', PorcIva=" + edited.totales.porcIva +
                    ", IdCentroCosto=" + edited.idCentroCosto + ", Descripcion='" + sqlText(edited.descripcion) + "'" +
                    ", Obs='" + sqlText(edited.obs) + "'" +
                    ",idMotivoCompra=" + edited.idMotivoCompra +
                    ",idSucursal=" + edited.idSucursal +
                    ", PA_condicionPago='" + sqlText(edited.condicionPago) + "', " +
                    "PA_formaPago=" + edited.formaPago +
                    ", PA_formaPagoExp=" + edited.formaPagoExp +
                    ", " + "PA_fechaCancelacionPrevia=" + DateValue.toSql(edited.fechaCancelacionPrevia) +
                    ", " + "PA_montoPagadoAlEmitir=" + edited.montoPagadoAlEmitir +
                    ", " + "PA_saldoInsoluto=" + edited.saldoInsoluto +
                    ", PA_medioPago='" + sqlText(edited.medioPago) + "', " +
                    "PA_tipoCuentaPago='" + sqlText(edited.tipoCuentaPago) + "'" +
                    ", PA_cuentaPago='" + sqlText(edited.cuentaPago) + "', " +
                    "PA_bancoPago='" + sqlText(edited.bancoPago) + "'" +
                    ", PA_codigoTerminosPago='" + sqlText(edited.codigoTerminosPago) + "', " +
                    "PA_descripcionTerminosPago='" + sqlText(edited.descripcionTerminosPago) + "'" +
                    ", PA_diasPago=" + edited.diasPago +
                    ",fechaEmbarque=" + SqlFormat.dateOrNull(edited.fechaEmbarque) + ", " +
                    "fechaArribo=" + SqlFormat.dateOrNull(edited.fechaArribo) +
                    ", nCartaCredito='" + sqlText(edited.nCartaCredito) + "', " +
                    "idBancoCartaCredito=" + edited.idBancoCartaCredito +
                    ", idPuertoArribo=" + edited.idPuertoArribo + ", " +
                    "barco='" + sqlText(edited.barco) + "'" +
                    ", nBillOfLoading='" + sqlText(edited.nBillOfLoading) + "'" +
                    ", nDI='" + sqlText(edited.nDI) + "' " +
                    "WHERE numero=" + edited.numero + " AND tipo=" + edited.tipo);

            // Only the description and its normalized copy change per line; the row must match
            // both nItem and idProducto, so a line whose product differs in the edit is left as
            // stored.
            for (int i = 0; i < edited.getDetalles().size(); i++) {
                DetalleDocumento d = (DetalleDocumento) edited.getDetalles().get(i);
                DbHelper.execute(con, "UPDATE DetalleInvC SET descripcion='" + sqlText(d.descripcion) + "'" +
                        ", descripcionNorm='" + sqlText(Util.normalize(d.descripcion)) + "'" +
                        " WHERE nDoc=" + edited.numero + " AND tipoDoc=" + edited.tipo + " AND nItem=" + d.nItem +
                        " AND idProducto=" + d.idProducto);
            }

            DbHelper.commit(con);
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }


    /**
     * Deletes one invoice after the existence and permission checks, leaving the row removal to
     * deleteInvoiceRows inside this transaction.
     */
    public void deleteInvoice(DbSession con, long numero, int tipo) throws AppException {
        try {
            DbHelper.beginTransaction(con);
            Permisos.verify(con, 0);
            TaxDocument invoice = queryInvoice(con, numero, tipo);
            if (invoice == null) {
                throw new AppException("La Invoice indicada ya no existe.");
            }

            if (!Permisos.hasPermission(con, 1130)) {
                throw new AppException("No tiene permiso para eliminar invoices.");
            }

            deleteInvoiceRows(con, numero, tipo);
            DbHelper.commit(con);
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }

    /**
     * Removes an invoice and everything keyed to it. The full invoice is loaded first because its
     * key, idDoc and lines are still needed after the rows are gone: EntryVoucherService detaches
     * it, child tables are cleared before the header, the DTC row goes by idDoc, stock-tracked
     * products get updateLastPurchase, and the loaded object is archived. The invoice must exist;
     * a null load fails at getKey.
     */
    static void deleteInvoiceRows(DbSession con, long numero, int tipo) throws SQLException, AppException {
        TaxDocument invoice = loadInvoiceWithDetails(con, numero, tipo);
        // Detaching runs before any delete, while the invoice's rows are still present.
        EntryVoucherService.detachFromDocC(con, invoice.getKey());
        DbHelper.execute(con, "DELETE FROM DRIntInvC WHERE nDoc=" + numero + " AND tipoDoc=" + tipo);
        DbHelper.execute(con, "DELETE FROM DRIntDetInvC WHERE nDoc=" + numero + " AND tipoDoc=" + tipo);
        DbHelper.execute(con, "DELETE FROM ImpDetInvC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo);
        DbHelper.execute(con, "DELETE FROM OtraMonedaDetInvC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo);
        DbHelper.execute(con, "DELETE FROM DetalleInvC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo);
        DbHelper.execute(con, "DELETE FROM InvoiceC WHERE Numero=" + numero + " AND Tipo=" + tipo);
        // DTC is keyed by the document id taken from the loaded header, not by number and type.
        DbHelper.execute(con, "DELETE FROM DTC WHERE Id=" + invoice.idDoc);

        // Runs after the deletes for each line whose product id is not 0 and whose tipo
        // Product.tracksStock accepts; a product that appears on several lines is updated once per
        // line.
        for (int i = 0; i < invoice.getDetalles().size(); i++) {
            DetalleDocumento d = (DetalleDocumento) invoice.getDetalles().get(i);
            if (d.idProducto != 0 && Product.tracksStock(d.tipo)) {
                ProductoDao.updateLastPurchase(con, d.idProducto);
            }
        }

        // Receives the in-memory copy loaded at the start, which is the only copy of the deleted
        // rows this method still holds.
        DeletedDocDao.archiveTaxDocument(con, invoice);
    }


    /**
     * Assigns the next number for the type, then inserts the invoice with its lines, payments and
     * abonos in one transaction. Returns the new number.
     */
    public long addInvoice(DbSession con, TaxDocument invoice, Vector payments, Vector pasDoc, Vector documentosEx) throws AppException {
        try {
            DbHelper.beginTransaction(con);
            Permisos.verify(con, 0);
            // The invoice, every payment and every abono are validated before any lookup or
            // numbering, so a bad entry stops the call before the database is read.
            invoice.validate();
            for (Payment payment : (Vector<Payment>) payments) {
                payment.validate();
            }
            for (AbonoAsociado abonoAsociado : (Vector<AbonoAsociado>) pasDoc) {
                abonoAsociado.validate();
            }
            // An empty reference skips the duplicate check, so invoices without one are never
            // refused here; a non-empty one must be unused for this provider and type, compared
            // exactly as given.
            if (invoice.numeroRef.length() != 0) {
                if (hasReference(con, invoice.numeroRef, invoice.tipo, invoice.idProveedor)) {
                    throw new AppException("YA EXISTE una invoice registrada con ese NÚMERO de referencia del proveedor.");
                }
            }

            // The next number is computed only among rows of the same tipo, so each type keeps its
            // own sequence; it is taken before the permission check, and a refused call reaches
            // the exception handler before anything is inserted.
            invoice.numero = DbHelper.nextNumber(con, "InvoiceC", "numero", "WHERE tipo=" + invoice.tipo);
            // Either permission 1130 or 1301 allows adding, while the edit and delete paths in
            // this class check only 1130.
            if (!(Permisos.hasPermission(con, 1130) || Permisos.hasPermission(con, 1301))) {
                throw new AppException("No tiene permiso para agregar invoices.");
            }

            // User and timestamp are stamped here, so insertInvoice keeps these values instead of
            // filling its own defaults.
            invoice.idUsuarioAgregador = con.user;
            Timestamp ts = new Timestamp();
            invoice.fechaRegistro = ts.getDate();
            invoice.horaRegistro = ts.getTime();
            insertInvoice(con, invoice, payments, pasDoc);
            DbHelper.commit(con);
            return invoice.numero;
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }

    /**
     * Writes a complete new invoice without a transaction of its own: the purchase document
     * through DteImporter, the InvoiceC header, optional header columns, concepts, then lines with
     * their taxes, currency rows and discount entries, and finally payments and abonos. dt.numero
     * must already be set, because the header, lines and taxes are keyed by it.
     */
    static void insertInvoice(DbSession con, TaxDocument dt, Vector payments, Vector pasDoc) throws SQLException, AppException {
        // Fills the user only when the caller left it null, so a value set by addInvoice or
        // another caller is kept.
        if (dt.idUsuarioAgregador == null) {
            dt.idUsuarioAgregador = con.user;
        }

        // Date and time are filled together from one Timestamp, but only when fechaRegistro is
        // missing; horaRegistro on its own is never checked.
        if (dt.fechaRegistro == null) {
            Timestamp ts = new Timestamp();
            dt.fechaRegistro = ts.getDate();
            dt.horaRegistro = ts.getTime();
        }

        // Recalculated before anything is written. The InvoiceC row takes IdDoc from dt.idDoc as
        // it stands after DteImporter.insertPurchaseDocument.
        dt.recalculate();
        DteImporter.insertPurchaseDocument(con, dt);
        // Every new header is written with 1 whatever value the invoice arrived with, and this is
        // set only after DteImporter has seen the object.
        dt.idSucursal = 1;
        DbHelper.execute(con, "INSERT INTO InvoiceC (Numero, Tipo, IdProveedor, IdDoc, " +
                "FechaEmision, FechaVencimiento, " +
                "NCSinRebaja, TipoDespacho, TipoServicios, " +
                "MontosBrutos, Recargo, RecargoNEX, RecargoBruto, " +
                "Descuento, DescuentoNEX, DescuentoBruto, Neto, Exento, Iva, IvaPropio, IvaTerceros, " +
                "ImpAdic, Monto, MontoNoFacturable, SaldoAnterior, ValorAPagar, " +
                "CreditoEC, GarantiaDep, " +
                "PA_CondicionPago, " +
                "PA_FormaPago, PA_FormaPagoExp, " +
                "PA_TipoCuentaPago, PA_CuentaPago, PA_BancoPago, " +
                "PA_CodigoTerminosPago, PA_DescripcionTerminosPago, " +
                "PA_DiasPago, AR_MontoBaseFaena, AR_MontoBaseComer, " +
                "EM_Rut, EM_Nombre, EM_Giro, EM_CodigoAdic, EM_Email, " +
                "EM_CodigoTE, EM_FolioAutTE, EM_NombreSucursal, " +
                "EM_CodigoSucursal, EM_CodigoAdicSucursal, EM_Direccion, EM_Comuna, EM_Ciudad, " +
                "EM_Fono, EM_Fono2, EM_CodVendedor, " +
                "RE_Rut, RE_Codigo, RE_Nombre, RE_Giro, RE_Contacto, RE_EmailContacto, " +
                "RE_Direccion, RE_Comuna, RE_Ciudad, " +
                "RE_DireccionPostal, RE_ComunaPostal, RE_CiudadPostal, " +
                "RE_Fono, RE_Fax, RE_Celular, " +
                "OM_Codigo, OM_FactorConv, OM_descuento, OM_recargo, OM_impAdic, OM_Exento, OM_Neto, OM_Iva, OM_MontoBaseFaena, OM_MontoBaseComer, OM_Monto, " +
                "DespachoA, Comentario, Atencion, Cotizacion, " +
                "GuiaDespacho, OrdenCompra, PorcIva, IdCentroCosto, Descripcion, Obs, " +
                "idMotivoCompra, idSucursal, tipoMoneda, tipoMonedaRef, " +
                "fechaEmbarque, fechaArribo, nCartaCredito, idBancoCartaCredito, idPuertoArribo, " +
                "barco, nBillOfLoading, nDI, numeroRef, idUsuarioAgregador, fechaRegistro, horaRegistro) VALUES (" + dt.numero + "," + dt.tipo + "," + dt.idProveedor + "," + dt.idDoc + ",'" + DateFormatter.format(dt.fechaEmision) + "','" + DateFormatter.format(dt.fechaVencimiento) + "',"
                + dt.ncSinRebaja + "," + dt.tipoDespacho + "," + dt.tipoServicios + "," + dt.montosBrutos + "," + dt.totales.recargo + "," + dt.totales.recargoNEX + "," + dt.totales.recargoBruto + ","
                + dt.totales.descuento + "," + dt.totales.descuentoNEX + "," + dt.totales.descuentoBruto + "," + dt.totales.neto + "," + dt.totales.exento + "," + dt.totales.iva + "," + dt.totales.ivaPropio + "," + dt.totales.ivaTerceros + ","
                + dt.totales.impAdic + "," + dt.totales.monto + "," + dt.totales.montoNoFacturable + "," + dt.totales.saldoAnterior + "," + dt.totales.valorAPagar + ","
                + dt.totales.creditoEC + "," + dt.totales.garantiaDep + ",'" + sqlText(dt.condicionPago) + "'," + dt.formaPago + "," + dt.formaPagoExp + ",'" + sqlText(dt.tipoCuentaPago) + "','" + sqlText(dt.cuentaPago) + "','" + sqlText(dt.bancoPago) + "','" + sqlText(dt.codigoTerminosPago) + "','" + sqlText(dt.descripcionTerminosPago) + "',"
                + dt.diasPago + "," + dt.totales.montoBaseFaena + "," + dt.totales.montoBaseComer + ",'" + sqlText(dt.emisor.rut) + "','" + sqlText(dt.emisor.nombre) + "','" + sqlText(dt.emisor.giro) + "','" + sqlText(dt.emisor.codigoAdic) + "','" + sqlText(dt.emisor.email) + "',"
                + dt.emisor.codigoTE + "," + dt.emisor.folioAutTE + ",'" + sqlText(dt.emisor.nombreSucursal) + "'," + dt.emisor.codigoSucursal + ",'" + sqlText(dt.emisor.codigoAdicSucursal) + "','" + sqlText(dt.emisor.direccion) + "','" + sqlText(dt.emisor.comuna) + "','" + sqlText(dt.emisor.ciudad) + "','" + sqlText(dt.emisor.fono) + "','" + sqlText(dt.emisor.fono2) + "','" + sqlText(dt.emisor.codVendedor) + "',"
                + "'" + sqlText(dt.receptor.rut) + "','" + sqlText(dt.receptor.codigo) + "','" + sqlText(dt.receptor.nombre) + "','" + sqlText(dt.receptor.giro) + "','" + sqlText(dt.receptor.contacto) + "','" + sqlText(dt.receptor.emailContacto) + "',"
                + "'" + sqlText(dt.receptor.direccion) + "','" + sqlText(dt.receptor.comuna) + "','" + sqlText(dt.receptor.ciudad) + "',"
                + "'" + sqlText(dt.receptor.direccionPostal) + "','" + sqlText(dt.receptor.comunaPostal) + "','" + sqlText(dt.receptor.ciudadPostal) + "',"
                + "'" + sqlText(dt.receptor.fono) + "','" + sqlText(dt.receptor.fax) + "','" + sqlText(dt.receptor.celular) + "',"
                + "'" + sqlText(dt.otraMoneda.codigo) + "'," + dt.otraMoneda.factorConv + "," + dt.otraMoneda.descuento + "," + dt.otraMoneda.recargo + "," + dt.otraMoneda.impAdic + "," + dt.otraMoneda.exento + "," + dt.otraMoneda.neto + "," + dt.otraMoneda.iva + "," + dt.otraMoneda.montoBaseFaena + "," + dt.otraMoneda.montoBaseComer + "," + dt.otraMoneda.monto + ","
                + "'" + sqlText(dt.despachoA) + "','" + sqlText(dt.comentario) + "','" + sqlText(dt.atencion) + "','" + sqlText(dt.cotizacion) + "',"
                + "'" + sqlText(dt.guiaDespacho) + "','" + sqlText(dt.ordenCompra) + "'," + dt.totales.porcIva + "," + dt.idCentroCosto + ",'" + sqlText(dt.descripcion) + "','" + sqlText(dt.obs) + "'," + dt.idMotivoCompra + "," + dt.idSucursal + ","
                + dt.tipoMoneda + "," + dt.tipoMonedaRef + ", " + SqlFormat.dateOrNull(dt.fechaEmbarque) + ", " + SqlFormat.dateOrNull(dt.fechaArribo) + ", '" + sqlText(dt.nCartaCredito) + "', " + dt.idBancoCartaCredito + ", " + dt.idPuertoArribo + ", '" + sqlText(dt.barco) + "', '" + sqlText(dt.nBillOfLoading) + "','" + sqlText(dt.nDI) + "','" + sqlText(dt.numeroRef) + "','" + sqlText(dt.idUsuarioAgregador) + "','" + dt.fechaRegistro.toDbString() + "'," + dt.horaRegistro.toSql() + ")");
        // Period dates are written by a follow-up update only when periodoDesde is set;
        // periodoHasta goes into the same statement without a check of its own.
        if (dt.periodoDesde != null) {
            DbHelper.execute(con, "UPDATE InvoiceC SET PeriodoDesde='" + DateFormatter.format(dt.periodoDesde) + "', PeriodoHasta='" + DateFormatter.format(dt.periodoHasta) + "' WHERE Numero=" + dt.numero + " AND Tipo=" + dt.tipo);
        }

        if (dt.emisor.fechaAutTE != null) {
            DbHelper.execute(con, "UPDATE InvoiceC SET EM_FechaAutTE='" + DateFormatter.format(dt.emisor.fechaAutTE) + "' WHERE Numero=" + dt.numero + " AND Tipo=" + dt.tipo);
        }

        // Foreign-receiver fields are written only when codigoExtranjero is non-empty, and then
        // all three together.
        if (dt.receptor.codigoExtranjero.length() != 0) {
            DbHelper.execute(con, "UPDATE InvoiceC SET RE_CodigoExtranjero='" + sqlText(dt.receptor.codigoExtranjero) + "', RE_NacionalidadExtranjero='" + sqlText(dt.receptor.nacionalidadExtranjero) + "', RE_CodigoAdicExtranjero='" + sqlText(dt.receptor.codigoAdicExtranjero) + "' WHERE Numero=" + dt.numero + " AND Tipo=" + dt.tipo);
        }

        // Concept rows take nDoc, tipoDoc and nItem from each object, not from dt.numero or the
        // list position, and the sign derived from tipo is stored back on the object as in
        // replaceInvoiceDetails.
        for (int i = 0; i < dt.descuentosRecargos.size(); i++) {
            DocumentConcept drIntInvCEx = (DocumentConcept) dt.descuentosRecargos.get(i);
            drIntInvCEx.factorDescuento = (drIntInvCEx.tipo == 1) ? 1 : -1;
            DbHelper.execute(con, "INSERT INTO DRIntInvC (nDoc, tipoDoc, nItem, tipo, precioEnPorc, monto, factorDescuento, idConcepto, obsAdic) VALUES (" +
                    drIntInvCEx.nDoc + ", " + drIntInvCEx.tipoDoc + ", " + drIntInvCEx.nItem + ", " + drIntInvCEx.tipo + ", " +
                    drIntInvCEx.precioEnPorc + ", " + drIntInvCEx.monto + ", " + drIntInvCEx.factorDescuento + ", " + drIntInvCEx.idConcepto + ", '" + sqlText(drIntInvCEx.obsAdic) + "')");
        }

        for (int i = 0; i < dt.getDetalles().size(); i++) {
            DetalleDocumento detalleDocumento = (DetalleDocumento) dt.getDetalles().get(i);
            // Lines use a different sign rule from concepts: tipo 2 gives -1 and every other tipo
            // gives 1. Example: a line of tipo 3 is stored with 1, while a concept of tipo 3 gets
            // -1.
            int factorDescuento = 1;
            if (detalleDocumento.tipo == 2) {
                factorDescuento = -1;
            }

            // Lines are numbered from 1 by list position and keyed by dt.numero and dt.tipo, with
            // a normalized copy of the description in DescripcionNorm.
            DbHelper.execute(con, "INSERT INTO DetalleInvC (NDoc, TipoDoc, NItem, " +
                    "Cantidad, IdProducto, Codigo, Unidad, Descripcion, DescripcionAdic, DescripcionNorm, " +
                    "Precio, PrecioEnPorc, PorcDescuento, MontoDescuento, PrecioTotal, PrecioSobreQue, " +
                    "Exento, Tipo, FactorDescuento, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, " +
                    "PrecioBrutoAjustado, PrecioNEXAjustado, PrecioTotalBrutoAjustado, PrecioTotalNEXAjustado, " +
                    "idCentroCosto) VALUES (" + dt.numero + "," + dt.tipo + "," + (i + 1) + "," +
                    detalleDocumento.cantidad + "," + detalleDocumento.idProducto + ",'" + sqlText(detalleDocumento.codigo) + "','" + sqlText(detalleDocumento.unidad) + "','" + sqlText(detalleDocumento.descripcion) + "'," +
                    "'" + sqlText(detalleDocumento.descripcionAdic) + "','" + sqlText(Util.normalize(detalleDocumento.descripcion)) + "'," +
                    detalleDocumento.precio + "," + detalleDocumento.precioEnPorc + "," +
                    detalleDocumento.porcDescuento + "," + detalleDocumento.montoDescuento + ","
                    + detalleDocumento.precioTotal + "," + detalleDocumento.precioSobreQue + "," + detalleDocumento.infoImpuestos.exento + ","
                    + detalleDocumento.tipo + "," + factorDescuento + "," +
                    detalleDocumento.precioBruto + "," + detalleDocumento.precioNEX + "," + detalleDocumento.precioTotalBruto + "," +
                    detalleDocumento.precioTotalNEX + "," + detalleDocumento.precioBrutoAjustado + "," + detalleDocumento.precioNEXAjustado + "," + detalleDocumento.precioTotalBrutoAjustado + "," + detalleDocumento.precioTotalNEXAjustado + ","
                    + detalleDocumento.idCentroCosto + ")");

            // Tax rows use the same dt.numero and position-based item number as their line, plus
            // the invoice's provider id.
            for (int j = 0; j < detalleDocumento.infoImpuestos.impuestos.size(); j++) {
                ImpuestoDetalle ImpuestoDetalle = (ImpuestoDetalle) detalleDocumento.infoImpuestos.impuestos.get(j);
                DbHelper.execute(con, "INSERT INTO ImpDetInvC (NDoc, TipoDoc, IdProveedor, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje) VALUES (" + dt.numero + "," + dt.tipo + "," + dt.idProveedor +
                        "," + (i + 1) + "," + ImpuestoDetalle.idImpuesto + ",'" + sqlText(ImpuestoDetalle.codigoSII) + "','" + sqlText(ImpuestoDetalle.nombre) + "'," +
                        ImpuestoDetalle.porcentaje + ")");
            }

            // Currency rows are numbered 1, 2 and so on within each line, but their nDoc, tipoDoc
            // and nItem come from the line object rather than from dt and the position used for
            // the line row.
            for (int j = 0; j < detalleDocumento.otrasMonedas.size(); j++) {
                OtherCurrencyDetail omd = (OtherCurrencyDetail) detalleDocumento.otrasMonedas.get(j);
                DbHelper.execute(con, "INSERT INTO OtraMonedaDetInvC (nDoc, tipoDoc, nItem, numero, codigo, precio, factorConv, porcDescuento, porcRecargo, precioTotal) VALUES (" +
                        detalleDocumento.nDoc + ", " + detalleDocumento.tipoDoc +
                        ", " + detalleDocumento.nItem + ", " + (j + 1) +
                        ", '" + sqlText(omd.codigo) + "', " + omd.precio +
                        ", " + omd.factorConv + ", " + omd.porcDescuento +
                        ", " + omd.porcRecargo + ", " + omd.precioTotal + ")");
            }

            // Discount rows keep the nSubItem already on each object, and the sign is computed
            // locally without being stored back, unlike the concept loop above.
            for (int j = 0; j < detalleDocumento.descuentosRecargos.size(); j++) {
                DescuentoRecargoDetalle drIntDetInvCEx = detalleDocumento.descuentosRecargos.get(j);
                int factor = (drIntDetInvCEx.tipo == 1) ? 1 : -1;
                DbHelper.execute(con, "INSERT INTO DRIntDetInvC (nDoc, " +
                        "tipoDoc, nItem, nSubItem, tipo, precioEnPorc, monto, montoEsUnit, factorDescuento, idConcepto, obsAdic) VALUES (" +
                        drIntDetInvCEx.nDoc +
                        ", " + drIntDetInvCEx.tipoDoc +
                        ", " + drIntDetInvCEx.nItem +
                        ", " + drIntDetInvCEx.nSubItem +
                        ", " + drIntDetInvCEx.tipo +
                        ", " + drIntDetInvCEx.precioEnPorc +
                        ", " + drIntDetInvCEx.monto +
                        ", " + drIntDetInvCEx.montoEsUnit +
                        ", " + factor +
                        ", " + drIntDetInvCEx.idConcepto +
                        ", '" + sqlText(drIntDetInvCEx.obsAdic) + "')");
            }
        }

        // Each payment is inserted through PagoService in list order, within the caller's session.
        for (int i = 0; i < payments.size(); i++) {
            Payment payment = (Payment) payments.get(i);
            PagoService.insertPagoRecord(con, payment);
        }

        // The abonos received go into the invoice's entry voucher, if there are any.
        if (pasDoc.size() != 0) {
            EntryVoucherService.createVoucherFromItems(con, dt, pasDoc);
        }
    }


    /**
     * Moves an invoice to another number within the same type: checks that the old number exists
     * and the new one is free, updates the header and the five child tables, then updates the
     * purchase document through its idDoc. Renumbering to the current number fails, because
     * existsInvoice then finds the invoice itself.
     */
    public void renumberInvoice(DbSession con, long numero, int tipo, long nuevoNumero) throws AppException {
        try {
            DbHelper.beginTransaction(con);
            Permisos.verify(con, 0);
            TaxDocument invoice = queryInvoice(con, numero, tipo);
            if (invoice == null) {
                throw new AppException("YA NO EXISTE la invoice referenciada.");
            }

            if (existsInvoice(con, nuevoNumero, tipo)) {
                throw new AppException("YA EXISTE una invoice registrada con el número " + nuevoNumero);
            }

            // Header first, then each child table, all within the transaction opened above and
            // committed together at the end.
            DbHelper.execute(con, "UPDATE InvoiceC SET numero=" + nuevoNumero +
                    " WHERE numero=" + numero + " AND tipo=" + tipo);
            DbHelper.execute(con, "UPDATE DetalleInvC SET nDoc=" + nuevoNumero + " WHERE nDoc=" + numero + " AND tipoDoc=" + tipo);
            DbHelper.execute(con, "UPDATE ImpDetInvC SET nDoc=" + nuevoNumero + " WHERE nDoc=" + numero + " AND tipoDoc=" + tipo);
            DbHelper.execute(con, "UPDATE OtraMonedaDetInvC SET nDoc=" + nuevoNumero + " WHERE nDoc=" + numero + " AND tipoDoc=" + tipo);
            DbHelper.execute(con, "UPDATE DRIntInvC SET nDoc=" + nuevoNumero + " WHERE nDoc=" + numero + " AND tipoDoc=" + tipo);
            DbHelper.execute(con, "UPDATE DRIntDetInvC SET nDoc=" + nuevoNumero + " WHERE nDoc=" + numero + " AND tipoDoc=" + tipo);
            // DteImporter receives the document id, the new number and the type.
            DteImporter.updatePurchaseDocumentNumber(con, invoice.idDoc, nuevoNumero, tipo);
            DbHelper.commit(con);
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }


    /**
     * Replaces the supplier reference of one invoice after cleaning it with Util.clean. The new
     * reference must not already exist for this provider and type, and since the invoice itself is
     * included in that check, setting the reference it already holds is refused as well.
     */
    public void updateReference(DbSession con, long numero, int tipo, String numeroRefNuevo) throws AppException {
        try {
            DbHelper.beginTransaction(con);
            Permisos.verify(con, 0);
            String numeroRef = Util.clean(numeroRefNuevo);
            TaxDocument invoice = queryInvoice(con, numero, tipo);
            if (invoice == null) {
                throw new AppException("YA NO EXISTE la invoice referenciada.");
            }

            if (hasReference(con, numeroRef, tipo, invoice.idProveedor)) {
                throw new AppException("YA EXISTE una invoice del proveedor registrada con el número de referencia " + numeroRef);
            }

            DbHelper.execute(con, "UPDATE InvoiceC SET numeroRef='" + sqlText(numeroRef) +
                    "' WHERE Numero=" + numero + " AND Tipo=" + tipo);
            DbHelper.commit(con);
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }


    /**
     * Validates the line, then moves it from detalle.idProducto to numeroNuevo through
     * applyDetailProductUpdate; the line object supplies the invoice number, type and item.
     */
    public void updateDetail(DbSession con, DetalleDocumento detalle,
                             int numeroNuevo, boolean flag) throws AppException {
        try {
            DbHelper.beginTransaction(con);
            Permisos.verify(con, 0);
            detalle.validate();
            applyDetailProductUpdate(con, detalle.nDoc, detalle.tipoDoc, detalle.nItem,
                    detalle.idProducto, numeroNuevo, flag);
            DbHelper.commit(con);
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }


    /**
     * Same product change as updateDetail, but the line is named by invoice number, type, item and
     * its current product id instead of a DetalleDocumento, and nothing is validated first.
     */
    public void updateDetailProduct(DbSession con, long nInvoice,
                                    int tipoDoc, int nItem, int numeroViejo,
                                    int numeroNuevo, boolean flag) throws AppException {
        try {
            DbHelper.beginTransaction(con);
            Permisos.verify(con, 0);
            applyDetailProductUpdate(con, nInvoice, tipoDoc, nItem, numeroViejo,
                    numeroNuevo, flag);
            DbHelper.commit(con);
        } catch (Exception e) {
            throw DbHelper.handleError(con, e);
        }
    }

    /**
     * Changes the product of one stored line, without a transaction of its own. The invoice and
     * the new product must exist, the line must still hold numeroViejo, and its stored tipo must
     * equal the new product's tipo; when flag is true the description and its normalized copy are
     * replaced with the product's. Prices and the other line fields are left unchanged.
     */
    static void applyDetailProductUpdate(DbSession con, long nInvoice,
                                         int tipoDoc, int nItem, int numeroViejo,
                                         int numeroNuevo, boolean flag)
            throws SQLException, AppException {

        // Loaded in full, although here only its existence is checked.
        TaxDocument invoice = loadInvoiceWithDetails(con, nInvoice, tipoDoc);
        if (invoice == null) {
            throw new AppException("YA NO EXISTE invoice " + nInvoice);
        }

        if (!Permisos.hasPermission(con, 1130)) {
            throw new AppException("No tiene permiso para modificar invoices.");
        }

        // Read before the line check, so a missing product is reported even when the line is gone
        // too.
        Product producto = ProductoDao.readProducto(con, numeroNuevo);
        if (producto == null) {
            throw new AppException("El producto indicado YA NO EXISTE");
        }

        // Filtering on the old product id means a line whose product has already changed is
        // reported as missing.
        DataTable dt = DbHelper.query(con, "SELECT tipo FROM DetalleInvC WHERE nDoc=" +
                nInvoice + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem +
                " AND IdProducto=" + numeroViejo);
        if (dt.rowCount() == 0) {
            throw new AppException("YA NO EXISTE el detalle referenciado");
        }

        // the new product must have the same type as the detail line
        if (dt.getInt(0, 0) != producto.tipo) {
            throw AppException.inconsistentData();
        }

        String sql = "UPDATE DetalleInvC SET IdProducto=" + numeroNuevo;
        // Without flag the line keeps its previous description text while pointing at the new
        // product.
        if (flag) {
            sql = sql + ", Descripcion='" + sqlText(producto.descripcion) + "', DescripcionNorm='" + sqlText(Util.normalize(producto.descripcion)) + "'";
        }

        // The update matches on item alone, the old product id having been confirmed by the query
        // above.
        DbHelper.execute(con, sql + " WHERE nDoc=" + nInvoice + " AND tipoDoc=" + tipoDoc + " AND nItem=" + nItem);
    }
}
