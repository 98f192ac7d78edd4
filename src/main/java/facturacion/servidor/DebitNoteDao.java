/*
 * Data access for supplier debit notes stored in NotaDC, keyed by the triple Numero, Tipo and
 * IdProveedor, together with child tables for line items, per-line taxes, cost-centre assignments,
 * document taxes, retentions, non-recoverable VAT items and balance rows. Public methods open a
 * read or a transaction on the given DbSession, run Permisos.check, do their work through the
 * static helpers, and rethrow any exception as what DbHelper.handleError returns. Loading goes
 * from loadWithDetails to loadDebitNote for the header and to readDetailItem for each line.
 * Writing goes through insertWithItems, modify's update-and-reinsert, or deleteCascade, which also
 * keep the DTE, purchase book and voucher records in step. Text values are bound as parameters
 * through executeWithText, while numbers and dates are concatenated into the SQL.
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
import facturacion.ent.AdditionalItem;
import facturacion.ent.AsignacionCentroCosto;
import facturacion.ent.CreditNoteRetention;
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
 * Has no fields, so one instance can serve any number of calls; every method works only through
 * the DbSession it is given.
 */
public class DebitNoteDao
{
    // -- check existence --

    public boolean checkExists(DbSession session, long numero, int tipo, int idProveedor)
        throws AppException
    {
        // Read-only probe for callers outside this package: opens a read on the session, checks
        // permission 0 and delegates to queryExists. If anything throws, endRead is not reached
        // and the exception goes to DbHelper.handleError, whose result is thrown.
        try
        {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            boolean exists = queryExists(session, numero, tipo, idProveedor);
            DbHelper.endRead(session);
            return exists;
        }
        catch ( Exception ex )
        {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * All three of Numero, Tipo and IdProveedor must match, because the same number may exist for
     * other suppliers or other types. It is the duplicate guard used by insertWithItems, renumber
     * and changeType.
     */
    static boolean queryExists(DbSession session, long numero, int tipo, int idProveedor)
        throws SQLException
    {
        return DbHelper.exists(session, "SELECT Numero FROM NotaDC WHERE Numero="+ numero +" AND Tipo="+ tipo +" AND IdProveedor="+ idProveedor);
    }

    /**
     * Matches on the IdDoc link instead of the key triple, and is true as soon as any NotaDC row
     * carries that id.
     */
    static boolean existsByDocId(DbSession session, int idDoc)
        throws SQLException
    {
        return DbHelper.exists(session, "SELECT Numero FROM NotaDC WHERE IdDoc="+ idDoc);
    }

    // -- get debit note (full with details) --

    public TaxDocument getDebitNote(DbSession session, long numero, int tipo, int idProveedor)
        throws AppException
    {
        try
        {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            // Returns header, document-level children and line items together; a missing note
            // comes back as null rather than as an error.
            TaxDocument doc = loadWithDetails(session, numero, tipo, idProveedor);
            DbHelper.endRead(session);
            return doc;
        }
        catch ( Exception ex )
        {
            throw DbHelper.handleError(session, ex);
        }
    }

    // -- load by DTC doc id --

    static TaxDocument loadByDocId(DbSession session, int idDoc)
        throws SQLException
    {
        // Resolves an IdDoc to the key triple and closes that statement before the full load opens
        // its own. Returns null when no NotaDC row has the id; if several rows had it, only the
        // first one returned is used.
        Statement statement = DbHelper.createStatement(session);
        ResultSet rs = statement.executeQuery("SELECT Numero, Tipo, IdProveedor FROM NotaDC WHERE IdDoc="+ idDoc);
        if ( !rs.next() )
        {
            statement.close();
            return null;
        }
        long numero = rs.getLong("Numero");
        int tipo = rs.getInt("Tipo");
        int idProv = rs.getInt("IdProveedor");
        statement.close();
        return loadWithDetails(session, numero, tipo, idProv);
    }

    // -- load header --

    static TaxDocument loadDebitNote(DbSession session, long numero, int tipo, int idProveedor)
        throws SQLException
    {
        // Reads the header row and its document-level children but not the line items. Returns
        // null when the key is absent, which modify and delete report as a note that no longer
        // exists. The key fields come from the arguments, not from the row.
        TaxDocument doc = new TaxDocument();
        Statement statement = DbHelper.createStatement(session);
        ResultSet rs = statement.executeQuery("SELECT * FROM NotaDC WHERE Numero="+ numero +" AND Tipo="+ tipo +" AND IdProveedor="+ idProveedor);
        if ( !rs.next() )
        {
            statement.close();
            return null;
        }
        doc.numero = numero;
        doc.tipo = tipo;
        doc.idProveedor = idProveedor;
        doc.idDoc = rs.getInt("idDoc");
        doc.idSucursal = rs.getInt("idSucursal");
        doc.fechaEmision = DateValue.read(rs, "fechaEmision");
        doc.fechaVencimiento = DateValue.read(rs, "fechaVencimiento");
        // Some amounts are read through getLong and wrapped, so they come back as whole numbers;
        // the others use getBigDecimal and keep their scale. Under JDBC, getBigDecimal gives null
        // for a NULL column, while getInt and getLong give 0.
        doc.totales.descuento = new BigDecimal(rs.getLong("descuento"));
        doc.totales.descuentoNEX = rs.getBigDecimal("descuentoNEX");
        doc.totales.descuentoBruto = rs.getBigDecimal("descuentoBruto");
        doc.totales.recargo = new BigDecimal(rs.getLong("recargo"));
        doc.totales.recargoNEX = rs.getBigDecimal("recargoNEX");
        doc.totales.recargoBruto = rs.getBigDecimal("recargoBruto");
        doc.totales.neto = new BigDecimal(rs.getLong("neto"));
        doc.totales.exento = new BigDecimal(rs.getLong("exento"));
        doc.totales.iva = new BigDecimal(rs.getLong("iva"));
        doc.totales.ivaNoRec = rs.getLong("IvaNoRec");
        doc.totales.ivaUsoComun = rs.getLong("ivaUsoComun");
        doc.totales.impAdic = new BigDecimal(rs.getLong("impAdic"));
        doc.totales.impAdicCC = new BigDecimal(rs.getLong("impAdicCC"));
        doc.totales.monto = new BigDecimal(rs.getLong("monto"));
        doc.totales.montoInteres = rs.getBigDecimal("montoInteres");
        doc.totales.netoActivoFijo = rs.getBigDecimal("netoActivoFijo");
        doc.totales.ivaActivoFijo = rs.getBigDecimal("ivaActivoFijo");
        doc.totales.tabPuros = rs.getLong("tabPuros");
        doc.totales.tabCigarrillos = rs.getLong("tabCigarrillos");
        doc.totales.tabElaborado = rs.getLong("tabElaborado");
        doc.totales.impVehiculo = rs.getLong("impVehiculo");
        doc.montoPagado = rs.getBigDecimal("montoPagado");
        doc.montoPagadoInteres = rs.getBigDecimal("montoPagadoInteres");
        doc.cancelada = rs.getInt("cancelada");
        doc.facturas = rs.getString("facturas");
        doc.ordenCompra = rs.getString("ordenCompra");
        doc.condicionPago = rs.getString("PA_condicionPago");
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
        doc.atencion = rs.getString("atencion");
        doc.comentario = rs.getString("comentario");
        doc.textoCorreccion = rs.getString("textoCorreccion");
        doc.totales.porcIva = rs.getBigDecimal("porcIva");
        doc.montosBrutos = rs.getInt("montosBrutos");
        doc.idRendicionFondos = rs.getInt("idRendicionFondos");
        doc.idPeriodoContable = rs.getInt("idPeriodoContable");
        doc.idCuentaContable = rs.getInt("idCuentaContable");
        doc.idConceptoCont = rs.getInt("idConceptoCont");
        doc.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
        doc.fechaRegistro = DateValue.read(rs, "fechaRegistro");
        doc.horaRegistro = SqlTime.read(rs, "horaRegistro");
        doc.pagoRet = rs.getInt("pagoRet");
        doc.modalidad = rs.getInt("modalidad");
        doc.idLibro = rs.getInt("idLibro");
        statement.close();

        // IVA no recuperable
        Statement detailStmt = DbHelper.createStatement(session);
        // One statement serves the three child queries in turn. Each result set is read to the end
        // before the next query runs, because executing a Statement again closes its previous
        // ResultSet.
        ResultSet rsItems = detailStmt.executeQuery("SELECT * FROM IvaNoRecNDC WHERE nDoc="+ doc.numero +" AND tipoDoc="+ doc.tipo +" AND idProveedor="+ doc.idProveedor +" ORDER BY nItem");
        while ( rsItems.next() )
        {
            AdditionalItem item = new AdditionalItem();
            item.nDoc = rsItems.getInt("nDoc");
            item.tipoDoc = rsItems.getInt("tipoDoc");
            item.idProveedor = rsItems.getInt("idProveedor");
            item.nItem = rsItems.getInt("nItem");
            item.causal = rsItems.getInt("causal");
            item.monto = rsItems.getLong("monto");
            doc.totales.ivaNoRecItems.add(item);
        }
        rsItems.close();

        // tax details
        ResultSet rsTax = detailStmt.executeQuery("SELECT * FROM ImpDocNDC WHERE nDoc="+ doc.numero +" AND tipoDoc="+ doc.tipo +" AND idProveedor="+ doc.idProveedor +" ORDER BY idImpuesto");
        while ( rsTax.next() )
        {
            DocTax docTax = new DocTax();
            docTax.nDoc = rsTax.getInt("nDoc");
            docTax.tipoDoc = rsTax.getInt("tipoDoc");
            docTax.idProveedor = rsTax.getInt("idProveedor");
            docTax.idImpuesto = rsTax.getInt("idImpuesto");
            docTax.codigoSII = rsTax.getString("codigoSII");
            docTax.monto = new BigDecimal(rsTax.getLong("monto"));
            docTax.porcentaje = rsTax.getBigDecimal("porcentaje");
            docTax.daCredF = rsTax.getInt("daCredF");
            docTax.tipo = rsTax.getInt("tipo");
            doc.totales.impuestos.add(docTax);
        }
        rsTax.close();

        // retention details
        ResultSet rsRet = detailStmt.executeQuery("SELECT * FROM RetDocNDC WHERE nDoc="+ doc.numero +" AND tipoDoc="+ doc.tipo +" AND idProveedor="+ doc.idProveedor +" ORDER BY idRetencion");
        while ( rsRet.next() )
        {
            CreditNoteRetention retention = new CreditNoteRetention();
            retention.nDoc = rsRet.getInt("nDoc");
            retention.tipoDoc = rsRet.getInt("tipoDoc");
            retention.idProveedor = rsRet.getInt("idProveedor");
            retention.idRetencion = rsRet.getInt("idRetencion");
            retention.codigoSII = rsRet.getString("codigoSII");
            retention.monto = new BigDecimal(rsRet.getLong("monto"));
            retention.porcentaje = rsRet.getBigDecimal("porcentaje");
            doc.totales.retenciones.add(retention);
        }
        // Closing the statement also closes the retention result set, which is not closed on its
        // own.
        detailStmt.close();

        // Related documents are fetched by idDoc and references by the full key, so both need the
        // header fields filled above.
        doc.docRefs = DteImporter.loadRelatedDocs(session, doc.idDoc);
        doc.referencias = DteImporter.loadReferences(session, doc.getKey());
        return doc;
    }

    // -- load with line items --

    static TaxDocument loadWithDetails(DbSession session, long numero, int tipo, int idProveedor)
        throws SQLException
    {
        // Line items are read only after the header is found; a missing header returns null
        // without querying DetalleNDC. Lines come in NItem order, and each readDetailItem call
        // runs its own tax and cost-centre queries, so a note with n lines costs 2n extra queries.
        TaxDocument doc = loadDebitNote(session, numero, tipo, idProveedor);
        if ( doc == null )
            return null;

        Statement statement = DbHelper.createStatement(session);
        ResultSet rs = statement.executeQuery("SELECT * FROM DetalleNDC WHERE NDoc="+ numero +" AND TipoDoc="+ tipo +" AND IdProveedor="+ idProveedor +" ORDER BY NItem");
        while ( rs.next() )
        {
            DetalleDocumento detail = readDetailItem(session, rs);
            doc.detalles.add(detail);
        }
        // Closing the statement ends the line result set; the statements opened inside
        // readDetailItem were already closed there.
        statement.close();
        return doc;
    }

    // --- detail item ---

    static DetalleDocumento loadDetailItem(DbSession session, long numero, int tipo, int idProveedor, int nItem)
        throws SQLException
    {
        // Single-line form of the loop in loadWithDetails: null when the line is missing,
        // otherwise the same object readDetailItem builds for the list.
        Statement statement = DbHelper.createStatement(session);
        ResultSet rs = statement.executeQuery("SELECT * FROM DetalleNDC WHERE NDoc="+ numero +" AND TipoDoc="+ tipo +" AND IdProveedor="+ idProveedor +" AND nItem="+ nItem);
        if ( !rs.next() )
        {
            statement.close();
            return null;
        }
        DetalleDocumento detail = readDetailItem(session, rs);
        statement.close();
        return detail;
    }

    /**
     * Maps the current row of rs into a DetalleDocumento, so the caller must already have moved rs
     * onto a row with next(). The line's taxes and cost-centre assignments are then read on a
     * separate statement, which leaves the caller's result set open and positioned.
     */
    static DetalleDocumento readDetailItem(DbSession session, ResultSet rs)
        throws SQLException
    {
        DetalleDocumento detail = new DetalleDocumento();
        detail.nDoc = rs.getInt("nDoc");
        detail.tipoDoc = rs.getInt("tipoDoc");
        detail.idProveedor = rs.getInt("idProveedor");
        detail.nItem = rs.getInt("NItem");
        detail.cantidad = rs.getBigDecimal("Cantidad");
        detail.idProducto = rs.getInt("IdProducto");
        detail.codigo = rs.getString("Codigo");
        detail.unidad = rs.getString("Unidad");
        detail.descripcion = rs.getString("Descripcion");
        detail.precio = rs.getBigDecimal("Precio");
        detail.precioBruto = rs.getBigDecimal("PrecioBruto");
        detail.precioNEX = rs.getBigDecimal("PrecioNEX");
        detail.precioEnPorc = rs.getBigDecimal("PrecioEnPorc");
        detail.porcDescuento = rs.getBigDecimal("PorcDescuento");
        detail.montoDescuento = new BigDecimal(rs.getLong("MontoDescuento"));
        detail.drEnPesos = rs.getInt("drEnPesos");
        detail.precioTotal = new BigDecimal(rs.getLong("PrecioTotal"));
        detail.precioTotalBruto = rs.getBigDecimal("PrecioTotalBruto");
        detail.precioTotalNEX = rs.getBigDecimal("PrecioTotalNEX");
        detail.precioBrutoAjustado = rs.getBigDecimal("PrecioBrutoAjustado");
        detail.precioNEXAjustado = rs.getBigDecimal("PrecioNEXAjustado");
        detail.precioTotalBrutoAjustado = rs.getBigDecimal("PrecioTotalBrutoAjustado");
        detail.precioTotalNEXAjustado = rs.getBigDecimal("PrecioTotalNEXAjustado");
        detail.precioSobreQue = rs.getInt("PrecioSobreQue");
        detail.infoImpuestos.exento = rs.getInt("Exento");
        detail.tipo = rs.getInt("Tipo");

        // impuestos por detalle
        Statement statement = DbHelper.createStatement(session);
        // Taxes and assignments are matched on the key just read from the row, including its
        // stored NItem.
        ResultSet rsTax = statement.executeQuery("SELECT * FROM ImpDetNDC WHERE NDoc="+ detail.nDoc +" AND TipoDoc="+ detail.tipoDoc +" AND IdProveedor="+ detail.idProveedor +" AND NItem="+ detail.nItem);
        while ( rsTax.next() )
        {
            ImpuestoDetalle impuesto = new ImpuestoDetalle();
            impuesto.idImpuesto = rsTax.getInt("IdImpuesto");
            impuesto.codigoSII = rsTax.getString("CodigoSII");
            impuesto.nombre = rsTax.getString("Nombre");
            impuesto.porcentaje = rsTax.getBigDecimal("Porcentaje");
            detail.infoImpuestos.impuestos.add(impuesto);
        }
        rsTax.close();
        // centro de costo por detalle
        ResultSet rsAsig = statement.executeQuery("SELECT * FROM AsigCCDetNDC WHERE nDoc="+ detail.nDoc +" AND tipoDoc="+ detail.tipoDoc +" AND idProveedor="+ detail.idProveedor +" AND NItem="+ detail.nItem);
        while ( rsAsig.next() )
        {
            AsignacionCentroCosto asig = new AsignacionCentroCosto();
            // The assignment's key fields are copied from the parent line, not read from
            // AsigCCDetNDC, so they always match the line they hang from.
            asig.nDoc = detail.nDoc;
            asig.tipoDoc = detail.tipoDoc;
            asig.idProveedor = detail.idProveedor;
            asig.nItem = detail.nItem;
            asig.cantidad = rsAsig.getBigDecimal("cantidad");
            asig.idCentroCosto = rsAsig.getInt("idCentroCosto");
            asig.precioTotal = rsAsig.getLong("precioTotal");
            asig.precioTotalBruto = rsAsig.getBigDecimal("precioTotalBruto");
            asig.precioTotalNEX = rsAsig.getBigDecimal("precioTotalNEX");
            asig.precioTotalBrutoAjustado = rsAsig.getBigDecimal("precioTotalBrutoAjustado");
            asig.precioTotalNEXAjustado = rsAsig.getBigDecimal("precioTotalNEXAjustado");
            detail.asignacionesCC.add(asig);
        }
        statement.close();

        return detail;
    }

    // -- supplier ids --

    public Vector getSupplierIds(DbSession session, long numero, int tipo)
        throws AppException
    {
        // Lists every supplier that has a note with this number and type, and returns an empty
        // Vector when none does. The order is whatever the database returns, since the query has
        // no ORDER BY. The cast on each row's first column relies on the driver returning
        // IdProveedor as an Integer.
        try
        {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            Vector rows = DbHelper.queryRows(session, "SELECT IdProveedor FROM NotaDC WHERE Numero="+ numero +" AND Tipo="+ tipo);
            Vector ids = new Vector();
            for ( Vector row : (Vector<Vector>) rows )
                ids.add((Integer) row.get(0));
            DbHelper.endRead(session);
            return ids;
        }
        catch ( Exception ex )
        {
            throw DbHelper.handleError(session, ex);
        }
    }

    // -- modify --

    public void modify(DbSession session, TaxDocument doc)
        throws AppException
    {
        // Updates an existing note in one transaction. Every business check runs against the
        // stored copy before anything is written. Only the header, the payment terms, the lines,
        // their taxes and their cost-centre assignments are rewritten; document taxes, retentions,
        // non-recoverable VAT items and balance rows stay as stored.
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            doc.validate();

            // -- load stored state for business validations --
            TaxDocument stored = loadDebitNote(session, doc.numero, doc.tipo, doc.idProveedor);
            // A note deleted since the caller read it fails here, before any other check or write.
            if ( stored == null )
                throw new AppException("La nota de débito indicada ya no existe.");

            // ID doc is immutable
            if ( stored.idDoc != doc.idDoc )
                throw AppException.inconsistent();

            // permissions
            if ( !Permisos.has(session, 1190) )
            {
                // Without permission 1190 the user needs 1192, and then both the stored and the
                // new emission dates must be today. With 1192 alone, a note from another day
                // cannot be edited and a note from today cannot be moved to another date.
                if ( !Permisos.has(session, 1192) )
                    throw new AppException("No tiene permiso para modificar.");
                else if ( !DateFormatter.isToday(stored.fechaEmision) || !DateFormatter.isToday(doc.fechaEmision) )
                    throw new AppException("No tiene permiso para modificar nota de débito de fecha no actual.");
            }

            // XML verification
            if ( ArchiveStore.existsDteRecibidoCompra(session, doc.idDoc) )
            {
                // Once a received XML is on record, a different emission date or totals that
                // sameAmounts rejects both block the change.
                if ( (stored.fechaEmision.compare(doc.fechaEmision) != 0) || !stored.totales.sameAmounts(doc.totales) )
                    throw new AppException("La "+ DocumentType.nombre(doc.tipo) +" ya está ligada a XML recibido.\nNo puede modificarle fecha de emisión ni totales, no tiene sentido.");
            }

            // Monto
            if ( (stored.totales.monto.compareTo(doc.totales.monto) != 0) && (stored.montoPagado.compareTo(BigDecimal.ZERO) != 0) )
                throw new AppException("La nota de débito tiene monto $"+ stored.totales.monto +", y registra pagos, así que no es posible modificarlo.");

            // Período contable
            if ( doc.idPeriodoContable != stored.idPeriodoContable )
            {
                // Reached only when the period differs. With Configuracion.mantenerPeriodoOriginal
                // set, the new period is replaced by the stored one without an error. Otherwise
                // both the new and the original period must be open for purchases, so a note can
                // neither leave nor enter a period closed to purchases.
                if ( !Configuracion.mantenerPeriodoOriginal )
                {
                    AccountingPeriod period = PeriodoContableDao.consultarPeriodo(session, doc.idPeriodoContable);
                    if ( period.cerradoCompras == 1 )
                        throw new AppException("El período contable relacionado("+ period +") está CERRADO a movimientos de COMPRAS.");
                    AccountingPeriod originalPeriod = PeriodoContableDao.consultarPeriodo(session, stored.idPeriodoContable);
                    if ( originalPeriod.cerradoCompras == 1 )
                        throw new AppException("El período contable relacionado originalmente("+ originalPeriod +") está CERRADO a movimientos de COMPRAS.");
                }
                else
                {
                    doc.idPeriodoContable = stored.idPeriodoContable;
                }
            }

            doc.idDoc = stored.idDoc;

            // The DTE record is updated first, and then computeTotals and prepareSave run on doc,
            // so the SQL below writes doc in the state those calls leave it.
            DteImporter.updateDocument(session, doc);

            doc.computeTotals();

            doc.prepareSave();

            // -- SQL updates --
            executeWithText(session, "UPDATE NotaDC SET FechaEmision='"+ DateFormatter.toSql(doc.fechaEmision) +"', "
                +"FechaVencimiento='"+ DateFormatter.toSql(doc.fechaVencimiento) +"', "
                +"MontosBrutos="+ doc.montosBrutos+","
                +"Recargo="+ doc.totales.recargo +",RecargoNEX="+ doc.totales.recargoNEX +",RecargoBruto="+ doc.totales.recargoBruto+","
                +"Descuento="+ doc.totales.descuento +",DescuentoNEX="+ doc.totales.descuentoNEX +",DescuentoBruto="+ doc.totales.descuentoBruto+","
                +"Neto="+ doc.totales.neto +",Exento="+ doc.totales.exento +",Iva="+ doc.totales.iva +",ivaUsoComun="+ doc.totales.ivaUsoComun +","
                +"Monto="+ doc.totales.monto
                +",Atencion=?,Comentario=?,Facturas=?,"
                +"OrdenCompra=?,TextoCorreccion=?,PorcIva="+ doc.totales.porcIva+","
                +"IdPeriodoContable="+ doc.idPeriodoContable+",idSucursal="+ doc.idSucursal +","
                +"idCuentaContable="+ doc.idCuentaContable +", idConceptoCont="+ doc.idConceptoCont+", difIva="+ doc.totales.difIva+", difTotal="+ doc.totales.difTotal
                +" WHERE Numero="+ doc.numero+" AND Tipo="+ doc.tipo+" AND IdProveedor="+ doc.idProveedor,
                doc.atencion, doc.comentario, doc.facturas, doc.ordenCompra, doc.textoCorreccion);
            // Payment terms go in a second UPDATE, identical to the one insertWithItems runs after
            // its INSERT. Here the seven text values bind in order to the seven marks, starting
            // with PA_condicionPago. In the UPDATE above, the five text values bind to Atencion,
            // Comentario, Facturas, OrdenCompra and TextoCorreccion.
            executeWithText(session, "UPDATE NotaDC SET PA_condicionPago=?, "
                +"PA_formaPago="+ doc.formaPago +", "
                +"PA_fechaCancelacionPrevia="+ DateValue.toSqlOrNull(doc.fechaCancelacionPrevia) +", "
                +"PA_montoPagadoAlEmitir="+ doc.montoPagadoAlEmitir +", "
                +"PA_saldoInsoluto="+ doc.saldoInsoluto +", PA_medioPago=?, "
                +"PA_tipoCuentaPago=?, PA_cuentaPago=?, "
                +"PA_bancoPago=?, PA_codigoTerminosPago=?, "
                +"PA_descripcionTerminosPago=?, PA_diasPago="+ doc.diasPago
                +" WHERE Numero="+ doc.numero +" AND Tipo="+ doc.tipo +" AND IdProveedor="+ doc.idProveedor,
                doc.condicionPago, doc.medioPago, doc.tipoCuentaPago, doc.cuentaPago,
                doc.bancoPago, doc.codigoTerminosPago, doc.descripcionTerminosPago);
            // reinsert detalle asignacion cc
            DbHelper.execute(session, "DELETE FROM AsigCCDetNDC WHERE NDoc="+ doc.numero +" AND TipoDoc="+ doc.tipo +" AND IdProveedor="+ doc.idProveedor);
            // reinsert impuestos
            DbHelper.execute(session, "DELETE FROM ImpDetNDC WHERE NDoc="+ doc.numero +" AND TipoDoc="+ doc.tipo +" AND IdProveedor="+ doc.idProveedor);
            // reinsert detalles
            DbHelper.execute(session, "DELETE FROM DetalleNDC WHERE NDoc="+ doc.numero +" AND TipoDoc="+ doc.tipo +" AND IdProveedor="+ doc.idProveedor);
            // Lines, their taxes and their assignments were all deleted just above and are rebuilt
            // from doc. Each line is renumbered by position, so NItem becomes index+1 (1, 2, 3 and
            // so on) whatever nItem the object held.
            for ( int index = 0; index < doc.getDetalles().size(); ++index )
            {
                DetalleDocumento detail = (DetalleDocumento)doc.getDetalles().get(index);
                // FactorDescuento is stored as -1 for lines whose tipo is 2 and as +1 for any
                // other tipo; for example, tipo 2 stores -1 and tipo 1 stores 1.
                int sign = +1;
                if ( detail.tipo == 2 )
                    sign = -1;
                // The four text values are codigo, unidad, descripcion and the normalized
                // descripcion for DescripcionNorm. This column list differs from the one in
                // insertWithItems, which also writes cantidadInf and drEnPesos.
                executeWithText(session, "INSERT INTO DetalleNDC "
                    +"(NDoc, TipoDoc, IdProveedor, NItem, Cantidad, IdProducto, Codigo, Unidad, "
                    +"Descripcion, DescripcionNorm, Precio, PrecioEnPorc, PorcDescuento, MontoDescuento, "
                    +"PrecioTotal, PrecioSobreQue, Exento, Tipo, FactorDescuento, PrecioBruto, PrecioNEX, "
                    +"PrecioTotalBruto, PrecioTotalNEX, idCentroCosto, precioNEXAjustado, precioBrutoAjustado, precioTotalNEXAjustado, precioTotalBrutoAjustado) "
                    +"VALUES ("
                    +doc.numero +","
                    +doc.tipo +","
                    +doc.idProveedor +","
                    +(index+1) +","
                    +detail.cantidad +","
                    +detail.idProducto +","
                    +"?,"
                    +"?,"
                    +"?,"
                    +"?,"
                    +detail.precio +","
                    +detail.precioEnPorc +","
                    +detail.porcDescuento +","
                    +detail.montoDescuento +","
                    +detail.precioTotal +","
                    +detail.precioSobreQue +","
                    +detail.infoImpuestos.exento +","
                    +detail.tipo +","
                    +sign +","
                    +detail.precioBruto +","
                    +detail.precioNEX +","
                    +detail.precioTotalBruto +","
                    +detail.precioTotalNEX +","
                    +detail.idCentroCosto+","
                    +detail.precioNEXAjustado+","
                    +detail.precioBrutoAjustado+","
                    +detail.precioTotalNEXAjustado+","
                    +detail.precioTotalBrutoAjustado
                    +")",
                    detail.codigo, detail.unidad, detail.descripcion, Util.normalize(detail.descripcion));
                // Per-line taxes use the same index+1 as their line, so they stay attached to the
                // renumbered line.
                for ( int taxIdx = 0; taxIdx < detail.infoImpuestos.impuestos.size(); ++taxIdx )
                {
                    ImpuestoDetalle tax = (ImpuestoDetalle)detail.infoImpuestos.impuestos.get(taxIdx);
                    executeWithText(session, "INSERT INTO ImpDetNDC "
                        +"(NDoc, TipoDoc, IdProveedor, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje) "
                        +"VALUES ("
                        +doc.numero +","
                        +doc.tipo +","
                        +doc.idProveedor +","
                        +(index+1) +","
                        +tax.idImpuesto +","
                        +"?,"
                        +"?,"
                        +tax.porcentaje
                        +")",
                        tax.codigoSII, tax.nombre);
                }
                // Assignments are written with the key and nItem held by each
                // AsignacionCentroCosto rather than with the position. Those values must already
                // agree with the line's new number, or readDetailItem will not find them again.
                for ( int centroIdx = 0; centroIdx < detail.asignacionesCC.size(); ++centroIdx )
                {
                    AsignacionCentroCosto asig = detail.asignacionesCC.get(centroIdx);
                    DbHelper.execute(session, "INSERT INTO AsigCCDetNDC "
                        +"(nDoc, tipoDoc, idProveedor, nItem, idCentroCosto, cantidad, cantidadInf, "
                        +"precioTotal, precioTotalNEX, precioTotalBruto, precioTotalNEXAjustado, precioTotalBrutoAjustado) "
                        +"VALUES ("
                        +asig.nDoc +", "
                        +asig.tipoDoc +", "
                        +asig.idProveedor +", "
                        +asig.nItem +", "
                        +asig.idCentroCosto +", "
                        +asig.cantidad +", "
                        +asig.cantidadInf +", "
                        +asig.precioTotal +", "
                        +asig.precioTotalNEX +", "
                        +asig.precioTotalBruto +", "
                        +asig.precioTotalNEXAjustado +", "
                        +asig.precioTotalBrutoAjustado
                        +")");
                }
            }

            // The commit is reached only after every statement has succeeded; any exception above
            // goes to handleError without a commit.
            DbHelper.commit(session);
        }
        catch ( Exception ex )
        {
            throw DbHelper.handleError(session, ex);
        }
    }

    // -- delete --

    public void delete(DbSession session, long numero, int tipo, int idProveedor)
        throws AppException
    {
        // Deletes in one transaction. The note must exist and must not be linked to a fund
        // rendering (idRendicionFondos other than zero). It must pass the same permission rule as
        // modify, checked only against the stored date, and its montoPagado must be exactly zero
        // before deleteCascade removes it.
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);

            TaxDocument doc = loadDebitNote(session, numero, tipo, idProveedor);
            if ( doc == null )
                throw new AppException("La nota de débito indicada ya no existe.");

            if ( doc.idRendicionFondos != 0 )
                throw new AppException("La nota de débito se menciona en una rendición de fondos, no se puede eliminar.");

            if ( !Permisos.has(session, 1190) )
            {
                if ( !Permisos.has(session, 1192) )
                    throw new AppException("No tiene permiso para eliminar.");
                else if ( !DateFormatter.isToday(doc.fechaEmision) )
                    throw new AppException("No tiene permiso para eliminar nota de fecha no actual.");
            }

            if ( doc.montoPagado.compareTo(BigDecimal.ZERO) != 0 )
                throw new AppException("La nota de débito registra pagos, no se puede eliminar.");

            // All row removal, including the closed-period check, happens in deleteCascade.
            deleteCascade(session, numero, tipo, idProveedor);

            DbHelper.commit(session);
        }
        catch ( Exception ex )
        {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Removes a note and everything tied to it. Callers must already be inside a transaction and
     * must have checked that the note exists. The full note is loaded first because later steps,
     * ending with the archive copy, still need its data after its rows are gone.
     */
    static void deleteCascade(DbSession session, long numero, int tipo, int idProveedor)
        throws SQLException, AppException
    {
        // load full nota for server-side operations
        TaxDocument doc = loadWithDetails(session, numero, tipo, idProveedor);

        // A note in a period closed to purchases cannot be deleted, and this check runs before any
        // row is removed.
        AccountingPeriod period = PeriodoContableDao.consultarPeriodo(session, doc.idPeriodoContable);
        if ( period.cerradoCompras == 1 )
            throw new AppException("El período contable relacionado("+ period +") está CERRADO a movimientos de COMPRAS.");

        // Accounting vouchers are detached before the rows they refer to disappear.
        EntryVoucherService.detachFromDocC(session, doc.getKey());

        // Rows that hang off the lines go first (balance rows, line taxes, assignments), then the
        // lines themselves.
        DbHelper.execute(session, "DELETE FROM CuadreNDC WHERE NDoc="+ numero +" AND TipoDoc="+ tipo +" AND IdProveedor="+ idProveedor);

        DbHelper.execute(session, "DELETE FROM ImpDetNDC WHERE NDoc="+ numero +" AND TipoDoc="+ tipo +" AND IdProveedor="+ idProveedor);

        DbHelper.execute(session, "DELETE FROM AsigCCDetNDC WHERE NDoc="+ numero +" AND TipoDoc="+ tipo +" AND IdProveedor="+ idProveedor);

        DbHelper.execute(session, "DELETE FROM DetalleNDC WHERE NDoc="+ numero +" AND TipoDoc="+ tipo +" AND IdProveedor="+ idProveedor);

        // The purchase-book check runs between the line deletes and the document-level deletes. If
        // it throws, delete never reaches its commit.
        LibroCompraDb.checkDocumentDeletable(session, doc.getKey());

        DbHelper.execute(session, "DELETE FROM ImpDocNDC WHERE NDoc="+ numero +" AND TipoDoc="+ tipo +" AND IdProveedor="+ idProveedor);

        DbHelper.execute(session, "DELETE FROM RetDocNDC WHERE NDoc="+ numero +" AND TipoDoc="+ tipo +" AND IdProveedor="+ idProveedor);

        DbHelper.execute(session, "DELETE FROM IvaNoRecNDC WHERE NDoc="+ numero +" AND TipoDoc="+ tipo +" AND IdProveedor="+ idProveedor);

        // The header row is the last NotaDC table row removed.
        DbHelper.execute(session, "DELETE FROM NotaDC WHERE Numero="+ numero +" AND Tipo="+ tipo +" AND IdProveedor="+ idProveedor);

        // The DTE record and the purchase document are removed by idDoc and by key, and then the
        // copy loaded at the start is archived.
        DteServicio.deleteDte(session, doc.idDoc);

        DteImporter.deletePurchaseDocument(session, doc.getKey(), doc.idSucursal);

        DeletedDocDao.archiveTaxDocument(session, doc);
    }

    // -- add --

    public void add(DbSession session, TaxDocument doc, Vector abonos)
        throws AppException
    {
        // Adds a new note in one transaction. It validates the note and each associated payment,
        // applies the same permission rule as modify to the new emission date, and then hands off
        // to insertWithItems. abonos must hold only AbonoAsociado objects, or the cast in the loop
        // fails.
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);

            doc.validate();

            for ( AbonoAsociado abono : (Vector<AbonoAsociado>) abonos )
                abono.validate();

            if ( !Permisos.has(session, 1190) )
            {
                if ( !Permisos.has(session, 1192) )
                    throw new AppException("No tiene permiso para agregar notas de débito.");
                else if ( !DateFormatter.isToday(doc.fechaEmision) )
                    throw new AppException("No tiene permiso para agregar notas de débito de fecha no actual.");
            }

            // The commit runs only if insertWithItems returns normally.
            insertWithItems(session, doc, abonos);

            DbHelper.commit(session);
        }
        catch ( Exception ex )
        {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Shared insert path, run inside the caller's transaction. Steps run in this order: duplicate
     * check and defaults, prepareInsert and computeTotals, choice of period and book, prepareSave,
     * the DTE record, the header and payment terms, document taxes, retentions, non-recoverable
     * VAT, lines with their taxes and balances, cost-centre assignments, vouchers, related
     * documents, references, and finally a possible book reassignment.
     */
    static void insertWithItems(DbSession session, TaxDocument doc, Vector abonos)
        throws SQLException, AppException
    {
        if ( queryExists(session, doc.numero, doc.tipo, doc.idProveedor) )
            throw new AppException("YA EXISTE una nota de débito registrada con ese NÚMERO del proveedor.");

        // Defaults: the adding user becomes the session user, and the registration date and time
        // come from one Timestamp, so both describe the same instant. Values the caller already
        // set are kept, and horaRegistro is filled only when fechaRegistro was null.
        if ( doc.idUsuarioAgregador == null )
            doc.idUsuarioAgregador = session.user;
        if ( doc.fechaRegistro == null )
        {
            Timestamp ts = new Timestamp();
            doc.fechaRegistro = ts.getDate();
            doc.horaRegistro = ts.getTime();
        }

        // prepareInsert and computeTotals run before the period choice and prepareSave, so
        // whatever they set on doc is in place when the header values are built.
        doc.prepareInsert();

        doc.computeTotals();

        // Libro / período contable
        if ( doc.idPeriodoContable > 0 )
        {
            // An explicit period must exist and be open for purchases. Its book, if any, must have
            // estado 1 ("ETAPA de INGRESO") and becomes idLibro; with no book, idLibro falls back
            // to 1. Without a period and with idLibro 0, both values are derived from
            // fechaEmision, through the book or through the period for that date, according to
            // Configuracion.librosPorFecha. When idPeriodoContable is 0 or less but idLibro is
            // already set, both are kept as given.
            AccountingPeriod period = PeriodoContableDao.consultarPeriodo(session, doc.idPeriodoContable);
            // A missing period and a closed one fail with different messages, and both stop the
            // insert before anything is written.
            if ( period == null )
                throw new AppException("El período contable seleccionado (YA) NO EXISTE. Usted está trabajado con información no actualizada.");
            else if ( period.cerradoCompras == 1 )
                throw new AppException("El período contable relacionado("+ period +") está CERRADO a movimientos de COMPRAS.");
            SalesBook book = LibroCompraDb.getBookByPeriodCode(session, period.id);
            if ( book != null )
            {
                if ( book.estado != 1 )
                    throw new AppException("El Libro "+ book.getNombre() +" NO se encuentra en ETAPA de INGRESO");
                // An open book for the period becomes the note's book.
                doc.idLibro = book.id;
            }
            else
                doc.idLibro = 1;
        }
        else if ( doc.idLibro == 0 )
        {
            if ( Configuracion.librosPorFecha )
            {
                // With books by date, the book for fechaEmision is found or created, and its
                // period code becomes the note's period.
                doc.idLibro = LibroCompraDb.getOrCreateBookForDate(session, doc.fechaEmision);
                doc.idPeriodoContable = LibroCompraDb.getPeriodCode(session, doc.idLibro);
            }
            else
            {
                doc.idLibro = 1;
                // Otherwise book 1 is used, and the period is the open one for fechaEmision.
                doc.idPeriodoContable = PeriodoContableDao.getIdPeriodoAbierto(session, doc.fechaEmision);
            }
        }

        doc.prepareSave();

        // The DTE record is created before the NotaDC insert, which stores doc.idDoc as it stands
        // after this call.
        DteImporter.insertDocument(session, doc);

        // -- SQL updates --
        executeWithText(session, "INSERT INTO NotaDC "
            +"(numero"
            +", tipo, idProveedor, idDoc"
            +", modalidad, fechaEmision"
            +", fechaVencimiento, descuento, descuentoNEX, descuentoBruto"
            +", recargo, recargoNEX, recargoBruto, neto"
            +", exento, iva, ivaUsoComun, ivaNoRec"
            +", impAdic, impAdicCC, monto, montoInteres"
            +", montoPagado, montoPagadoInteres, cancelada, atencion"
            +", comentario, facturas, ordenCompra, textoCorreccion"
            +", porcIva, montosBrutos, idPeriodoContable"
            +", idLibro, idSucursal, idCuentaContable"
            +",idUsuarioAgregador, fechaRegistro, horaRegistro, idConceptoCont, difIva, difTotal)"
            +" VALUES ("+ doc.numero
            +", "+ doc.tipo +", "+ doc.idProveedor +", "+ doc.idDoc
            +", "+ doc.modalidad +", '"+ DateFormatter.toSql(doc.fechaEmision) +"'"
            +", '"+ DateFormatter.toSql(doc.fechaVencimiento) +"', "+ doc.totales.descuento +", "+ doc.totales.descuentoNEX +", "+ doc.totales.descuentoBruto
            +", "+ doc.totales.recargo +""
            +", "+ doc.totales.recargoNEX +", "+ doc.totales.recargoBruto +", "+ doc.totales.neto +", "+ doc.totales.exento
            +", "+ doc.totales.iva +", "+ doc.totales.ivaUsoComun +","+ doc.totales.ivaNoRec +", "+ doc.totales.impAdic
            +", "+ doc.totales.impAdicCC +", "+ doc.totales.monto +", "+ doc.totales.montoInteres +""
            +", "+ doc.montoPagado +", "+ doc.montoPagadoInteres +", "+ doc.cancelada +""
            +", ?, ?"
            +", ?, ?, ?"
            +", "+ doc.totales.porcIva +", "+ doc.montosBrutos +", "+ doc.idPeriodoContable +","+ doc.idLibro +","+ doc.idSucursal +","+ doc.idCuentaContable +",?,'"+ doc.fechaRegistro.toSqlString() +"',"+ doc.horaRegistro.toSqlValue() +","+ doc.idConceptoCont +","+ doc.totales.difIva+","+ doc.totales.difTotal+")",
            doc.atencion, doc.comentario, doc.facturas, doc.ordenCompra, doc.textoCorreccion, doc.idUsuarioAgregador
        );
        // Payment-term columns are not part of the INSERT; this follow-up UPDATE fills them on the
        // row just inserted.
        executeWithText(session, "UPDATE NotaDC SET PA_condicionPago=?, "
            +"PA_formaPago="+ doc.formaPago +", "
            +"PA_fechaCancelacionPrevia="+ DateValue.toSqlOrNull(doc.fechaCancelacionPrevia) +", "
            +"PA_montoPagadoAlEmitir="+ doc.montoPagadoAlEmitir +", "
            +"PA_saldoInsoluto="+ doc.saldoInsoluto +", PA_medioPago=?, "
            +"PA_tipoCuentaPago=?, PA_cuentaPago=?, "
            +"PA_bancoPago=?, PA_codigoTerminosPago=?, "
            +"PA_descripcionTerminosPago=?, PA_diasPago="+ doc.diasPago
            +" WHERE Numero="+ doc.numero +" AND Tipo="+ doc.tipo +" AND IdProveedor="+ doc.idProveedor,
            doc.condicionPago, doc.medioPago, doc.tipoCuentaPago, doc.cuentaPago,
            doc.bancoPago, doc.codigoTerminosPago, doc.descripcionTerminosPago);
        // A fund-rendering link is created only for a non-zero idRendicionFondos.
        if ( doc.idRendicionFondos != 0 )
            RendicionFondosService.addNotaDebito(session, doc.idRendicionFondos, doc.numero, doc.tipo, doc.idProveedor);

        // Taxes are resolved before ImpDocNDC is written, so the loop below stores the list as
        // resolveDocumentTaxes leaves it. Those rows take nDoc, tipoDoc and idProveedor from each
        // DocTax, not from doc.
        TaxDataAccess.resolveDocumentTaxes(session, doc, true);

        for ( int index = 0; index < doc.totales.impuestos.size(); ++index )
        {
            DocTax docTax = doc.totales.impuestos.get(index);
            executeWithText(session, "INSERT INTO ImpDocNDC "
                +"(nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, monto, porcentaje, daCredF, tipo)"
                +" VALUES ("
                +docTax.nDoc +", "
                +docTax.tipoDoc +", "
                +docTax.idProveedor +", "
                +docTax.idImpuesto +", "
                +"?, "
                +docTax.monto +", "
                +docTax.porcentaje +", "
                +docTax.daCredF +", "
                +docTax.tipo
                +")",
                docTax.codigoSII);
        }

        for ( int index = 0; index < doc.totales.retenciones.size(); ++index )
        {
            CreditNoteRetention retention = doc.totales.retenciones.get(index);
            executeWithText(session, "INSERT INTO RetDocNDC "
                +"(nDoc, tipoDoc, idProveedor, idRetencion, codigoSII, monto, porcentaje)"
                +" VALUES ("
                +retention.nDoc +", "
                +retention.tipoDoc +", "
                +retention.idProveedor +", "
                +retention.idRetencion +", "
                +"?, "
                +retention.monto +", "
                +retention.porcentaje
                +")",
                retention.codigoSII);
        }

        // Non-recoverable VAT items are renumbered 1..n by position; causal and monto come from
        // each item.
        for ( int index = 0; index < doc.totales.ivaNoRecItems.size(); ++index )
        {
            AdditionalItem addItem = doc.totales.ivaNoRecItems.get(index);
            DbHelper.execute(session, "INSERT INTO IvaNoRecNDC "
                +"(nDoc, tipoDoc, idProveedor, nItem, causal, monto)"
                +" VALUES ("
                +doc.numero +", "
                +doc.tipo +", "
                +doc.idProveedor +", "
                +(index+1) +", "
                +addItem.causal +", "
                +addItem.monto
                +")");
        }


        // Lines are numbered by position, as in modify, and each line's taxes reuse that number.
        for ( int index = 0; index < doc.getDetalles().size(); ++index )
        {
            DetalleDocumento detail = (DetalleDocumento)doc.getDetalles().get(index);
            int sign = +1;
            if ( detail.tipo == 2 )
                sign = -1;
            executeWithText(session, "INSERT INTO DetalleNDC "
                +"(NDoc, TipoDoc, IdProveedor, NItem, Cantidad, cantidadInf, "
                +"IdProducto, Codigo, Unidad, "
                +"Descripcion, DescripcionNorm, Precio, PrecioEnPorc, "
                +"porcDescuento, montoDescuento, drEnPesos, precioTotal, PrecioSobreQue, Exento, Tipo, FactorDescuento, "
                +"PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, idCentroCosto, precioNEXAjustado, precioBrutoAjustado, precioTotalNEXAjustado, precioTotalBrutoAjustado)"
                +" VALUES ("
                +doc.numero +","
                +doc.tipo +","
                +doc.idProveedor +","
                +(index+1) +","
                +detail.cantidad +","
                +detail.cantidadInf +","
                +detail.idProducto +","
                +"?,"
                +"?,"
                +"?,"
                +"?,"
                +detail.precio +","
                +detail.precioEnPorc +","
                +detail.porcDescuento +","
                +detail.montoDescuento +","
                +detail.drEnPesos +","
                +detail.precioTotal +","
                +detail.precioSobreQue +","
                +detail.infoImpuestos.exento +","
                +detail.tipo +","
                +sign +","
                +detail.precioBruto +","
                +detail.precioNEX +","
                +detail.precioTotalBruto +","
                +detail.precioTotalNEX +","
                +detail.idCentroCosto+","
                +detail.precioNEXAjustado+","
                +detail.precioBrutoAjustado+","
                +detail.precioTotalNEXAjustado+","
                +detail.precioTotalBrutoAjustado
                +")",
                detail.codigo, detail.unidad, detail.descripcion, Util.normalize(detail.descripcion));

            // impuestos por detalle
            for ( int taxIdx = 0; taxIdx < detail.infoImpuestos.impuestos.size(); ++taxIdx )
            {
                ImpuestoDetalle tax = (ImpuestoDetalle)detail.infoImpuestos.impuestos.get(taxIdx);
                executeWithText(session, "INSERT INTO ImpDetNDC "
                    +"(NDoc, TipoDoc, IdProveedor, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje)"
                    +" VALUES ("
                    +doc.numero +","
                    +doc.tipo +","
                    +doc.idProveedor +","
                    +(index+1) +","
                    +tax.idImpuesto +","
                    +"?,"
                    +"?,"
                    +tax.porcentaje
                    +")",
                    tax.codigoSII, tax.nombre);
            }

            // balance referencias
            for ( int balIdx = 0; balIdx < detail.cuadres.size(); ++balIdx )
            {
                DetailBalance balance = (DetailBalance)detail.cuadres.get(balIdx);
                DataTable table;
                // A balance row points either at an invoice line (nDocF > 0) or, otherwise, at a
                // credit-note line. The referenced line must belong to the same supplier and must
                // still exist.
                if ( balance.nDocF > 0 )
                {
                    table = DbHelper.queryTable(session, "SELECT a.idDoc, b.cantidad "
                        +"FROM FacturaC a, DetalleFC b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idProveedor=b.idProveedor"
                        +" AND b.nDoc="+ balance.nDocF
                        +" AND b.tipoDoc="+ balance.tipoDocF
                        +" AND b.idProveedor="+ doc.idProveedor
                        +" AND b.nItem="+ balance.nItemF);
                    if ( table.rowCount() == 0 )
                        throw new AppException("YA NO EXISTE el detalle de factura referenciado\n(detalle N°"+ balance.nItemF +" de la "+ DocumentType.nombre(balance.tipoDocF) +" N°"+ balance.nDocF +")");
                }
                else
                {
                    table = DbHelper.queryTable(session, "SELECT a.idDoc, b.cantidad "
                        +"FROM NotaCV a, DetalleNCV b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idProveedor=b.idProveedor"
                        +" AND b.nDoc="+ balance.nDocNC
                        +" AND b.tipoDoc="+ balance.tipoDocNC
                        +" AND b.idProveedor="+ doc.idProveedor
                        +" AND b.nItem="+ balance.nItemNC);
                    if ( table.rowCount() == 0 )
                        throw new AppException("YA NO EXISTE el detalle de nota de crédito referenciado\n(detalle N°"+ balance.nItemNC +" de la "+ DocumentType.nombre(balance.tipoDocNC) +" N°"+ balance.nDocNC +")");
                }
                // Only the first matching row is used: column 0 is the referenced document's idDoc
                // and column 1 is its line quantity.
                int docId = table.getInt(0, 0);
                BigDecimal cantidad = table.getBigDecimal(0, 1);
                // Quantities are capped only in MODALIDAD_CANTIDADES. A balance of 12 against a
                // referenced line of 10 gives compareTo > 0 and fails, while 10 against 10 passes.
                if ( (doc.modalidad == TaxDocument.MODALIDAD_CANTIDADES) && (balance.cantidad.compareTo(cantidad) > 0) )
                {
                    if ( balance.nDocF > 0 )
                        throw new AppException("La cantidad indicada en el detalle N°"+ (index+1) +",\nestaría SOBREPASANDO la cantidad en el detalle N°"+ balance.nItemF +" de la "+ DocumentType.nombre(balance.tipoDocF) +" N°"+ balance.nDocF);
                    throw new AppException("La cantidad indicada en el detalle N°"+ (index+1) +",\nestaría SOBREPASANDO la cantidad en el detalle N°"+ balance.nItemNC +" de la "+ DocumentType.nombre(balance.tipoDocNC) +" N°"+ balance.nDocNC);
                }

                // The balance row keeps its own key fields from the DetailBalance plus both
                // reference triples; only the triple picked by the nDocF test was checked above.
                DbHelper.execute(session, "INSERT INTO CuadreNDC "
                    +"(nDoc, tipoDoc, idProveedor, nItem, nSubItem, cantidad, nDocF"
                    +", tipoDocF, nItemF, nDocNC, tipoDocNC, nItemNC)"
                    +" VALUES ("
                    +balance.nDoc +", "
                    +balance.tipoDoc +", "
                    +balance.idProveedor +", "
                    +balance.nItem +", "
                    +balance.nSubItem +", "
                    +balance.cantidad +", "
                    +SqlFormat.orNull(balance.nDocF)+", "
                    +SqlFormat.orNull((long)balance.tipoDocF)+", "
                    +SqlFormat.orNull((long)balance.nItemF)+", "
                    +SqlFormat.orNull(balance.nDocNC)+", "
                    +SqlFormat.orNull((long)balance.tipoDocNC)+", "
                    +SqlFormat.orNull((long)balance.nItemNC)+")");

                // Each referenced document joins docRefs once, however many balance rows point at
                // it; the list feeds the DocRelC links written below.
                if ( !DocumentRef.contains(docId, doc.docRefs) )
                {
                    if ( balance.nDocF > 0 )
                    {
                        DocumentRef ref = new DocumentRef(docId, balance.nDocF, balance.tipoDocF);
                        doc.docRefs.add(ref);
                    }
                    else
                    {
                        DocumentRef ref = new DocumentRef(docId, balance.nDocNC, balance.tipoDocNC);
                        doc.docRefs.add(ref);
                    }
                }
            }
        }

        // Cost-centre assignments for all lines are written here, after every line exists.
        insertChildRows(session, doc);

        // -- asientos / contabilidad --
        boolean postToFondos = false;
        if ( doc.modalidad == TaxDocument.MODALIDAD_MONTOS )
        {
        }
        if ( !postToFondos )
            EntryVoucherService.createVoucherFromItems(session, doc, abonos);

        // doc relacionados
        for ( int refIdx = 0; refIdx < doc.docRefs.size(); ++refIdx )
        {
            // Each invoice or credit-note reference gets a pair of DocRelC rows, one in each
            // direction, written only when the forward row is absent. References of any other type
            // get no DocRelC rows.
            DocumentRef ref = (DocumentRef)doc.docRefs.get(refIdx);
            if ( DocumentType.isFactura(ref.tipo) )
            {
                if ( !DbHelper.exists(session, "SELECT * FROM DocRelC WHERE idDoc="+ doc.idDoc +" AND idDocRel="+ ref.idDoc) )
                {
                    DbHelper.execute(session, "INSERT INTO DocRelC (idDoc, idDocRel) VALUES ("+ doc.idDoc +", "+ ref.idDoc+")");
                    DbHelper.execute(session, "INSERT INTO DocRelC (idDoc, idDocRel) VALUES ("+ ref.idDoc+", "+ doc.idDoc +")");
                }
            }
            else if ( DocumentType.isNotaCredito(ref.tipo) )
            {
                if ( !DbHelper.exists(session, "SELECT * FROM DocRelC WHERE idDoc="+ doc.idDoc +" AND idDocRel="+ ref.idDoc) )
                {
                    DbHelper.execute(session, "INSERT INTO DocRelC (idDoc, idDocRel) VALUES ("+ doc.idDoc +", "+ ref.idDoc+")");
                    DbHelper.execute(session, "INSERT INTO DocRelC (idDoc, idDocRel) VALUES ("+ ref.idDoc+", "+ doc.idDoc +")");
                }
            }
        }

        // References are numbered 1..n by position in nReferencia. folio, tipoDoc, razonRef,
        // codAdicOtro and rutOtro bind as text, and fechaDocRef goes through
        // SqlFormat.literalOrNull.
        for ( int refIdx = 0; refIdx < doc.referencias.size(); ++refIdx )
        {
            Referencia refr = (Referencia)doc.referencias.get(refIdx);
            executeWithText(session, "INSERT INTO DocRefC "
                +"(idDoc, nReferencia, nDocRef, tipoDocRef, fechaDocRef, refGlobal, codigoRef, razonRef, codAdicOtro, RUTOtro) "
                +"VALUES ("+ doc.idDoc +", "
                +(refIdx+1) +", "
                +"?, "
                +"?, "
                +SqlFormat.literalOrNull(refr.fechaDocRef) +", "
                +refr.refGlobal +", "
                +refr.codigo +", "
                +"?, "
                +"?, "
                +"?)",
                refr.folio, refr.tipoDoc, refr.razonRef, refr.codAdicOtro, refr.rutOtro);
        }

        // Libro de compra
        String rut = ProveedorDao.queryRut(session, doc.idProveedor);
        // After everything is written, the purchase book is searched by number, type and the
        // supplier's RUT. A positive id overrides both idLibro and the period chosen earlier, on
        // NotaDC and, for the period, on the DTC row; zero or less keeps the earlier choice.
        int bookId = LibroCompraDb.findBookIdForDocument(session, doc.numero, doc.tipo, rut);
        if ( bookId > 0 )
        {
            doc.idLibro = bookId;
            doc.idPeriodoContable = LibroCompraDb.getPeriodCode(session, bookId);
            DbHelper.execute(session, "UPDATE NotaDC SET idLibro="+ bookId +", idPeriodoContable="+ doc.idPeriodoContable +" WHERE numero="+ doc.numero +" AND tipo="+ doc.tipo +" AND idProveedor="+ doc.idProveedor);
            DbHelper.execute(session, "UPDATE DTC SET idPeriodoContable="+ doc.idPeriodoContable +" WHERE id="+ doc.idDoc);
        }
    }

    /**
     * Writes every line's cost-centre assignments. The key values come from each
     * AsignacionCentroCosto, so they must already match the number the line got from its position.
     */
    static void insertChildRows(DbSession session, TaxDocument doc)
        throws SQLException
    {
        for ( int index = 0; index < doc.getDetalles().size(); ++index )
        {
            DetalleDocumento detail = (DetalleDocumento)doc.getDetalles().get(index);
            for ( int ai = 0; ai < detail.asignacionesCC.size(); ++ai )
            {
                AsignacionCentroCosto asig = detail.asignacionesCC.get(ai);
                DbHelper.execute(session, "INSERT INTO AsigCCDetNDC "
                    +"(nDoc, tipoDoc, idProveedor, nItem, idCentroCosto, cantidad, cantidadInf, "
                    +"precioTotal, precioTotalNEX, precioTotalBruto, precioTotalNEXAjustado, precioTotalBrutoAjustado)"
                    +" VALUES ("
                    +asig.nDoc +", "
                    +asig.tipoDoc +", "
                    +asig.idProveedor +", "
                    +asig.nItem +", "
                    +asig.idCentroCosto +", "
                    +asig.cantidad +", "
                    +asig.cantidadInf +", "
                    +asig.precioTotal +", "
                    +asig.precioTotalNEX +", "
                    +asig.precioTotalBruto +", "
                    +asig.precioTotalNEXAjustado +", "
                    +asig.precioTotalBrutoAjustado
                    +")");
            }
        }
    }

    /**
     * Runs one update where text values travel as parameters and numbers and dates are
     * concatenated into the SQL. Values bind in order to the "?" marks, so their count and order
     * must match the marks exactly. Each non-null value is bound with setString(String.valueOf(v)).
     * A null reference binds SQL NULL.
     */
    private static void executeWithText(DbSession session, String sql, Object... values)
        throws SQLException
    {
        // A plain Statement is opened only to reach its connection. The nested finally blocks
        // close the prepared statement before it, even when binding or execution throws. JDBC
        // parameters are 1-based, hence index + 1: values {"A", null} bind "A" to the first mark
        // and NULL to the second.
        Statement statement = DbHelper.createStatement(session);
        try
        {
            PreparedStatement prepared = statement.getConnection().prepareStatement(sql);
            try
            {
                for ( int index = 0; index < values.length; ++index )
                {
                    if ( values[index] == null )
                        prepared.setNull(index + 1, Types.VARCHAR);
                    else
                        prepared.setString(index + 1, String.valueOf(values[index]));
                }
                prepared.executeUpdate();
            }
            finally
            {
                prepared.close();
            }
        }
        finally
        {
            statement.close();
        }
    }

    // -- renumber --

    public void renumber(DbSession session, long numero, int tipo, int idProveedor, int nuevoNumero)
        throws AppException
    {
        // Changes only the number of an existing note, in one transaction. It refuses when the
        // note is missing, is linked to a received XML, when the new number is already taken for
        // the same type and supplier, or when the note's purchase book is not in estado 1. Here
        // only the NotaDC header is updated; the DTE side follows through renumberDocument with
        // the idDoc.
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);

            TaxDocument doc = loadWithDetails(session, numero, tipo, idProveedor);
            if ( doc == null )
                throw new AppException("YA NO EXISTE la nota de débito referenciada");
            if ( ArchiveStore.existsDteRecibidoCompra(session, doc.idDoc) )
                throw new AppException("La "+ DocumentType.nombre(doc.tipo) +" ya está ligada a XML recibido.\nNo puede modificarle número ni tipo de documento, no tiene sentido.");

            // The new number must be free for this type and supplier.
            if ( queryExists(session, nuevoNumero, tipo, idProveedor) )
                throw new AppException("YA EXISTE una nota de débito del proveedor registrada con el número "+ nuevoNumero);

            // The book comes from the stored idLibro; only estado 1 allows the change, and the
            // error message names the book's period.
            SalesBook book = LibroCompraDb.loadBook(session, doc.idLibro);
            if ( book.estado != 1 )
                throw new AppException("No puede modificar el documento pues el Libro de Compra de "+ SalesBook.periodoTexto("" + book.anomes) +" no se encuentra abierto.");

            DbHelper.execute(session, "UPDATE NotaDC SET Numero="+ nuevoNumero +" WHERE Numero="+ numero +" AND Tipo="+ tipo +" AND IdProveedor="+ idProveedor);

            DteImporter.renumberDocument(session, doc.idDoc, (long)nuevoNumero, tipo);

            DbHelper.commit(session);
        }
        catch ( Exception ex )
        {
            throw DbHelper.handleError(session, ex);
        }
    }

    // -- changeType --

    public void changeType(DbSession session, long numero, int tipo, int idProveedor, int nuevoTipo)
        throws AppException
    {
        try
        {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);

            TaxDocument doc = loadWithDetails(session, numero, tipo, idProveedor);
            if ( doc == null )
                throw new AppException("YA NO EXISTE la nota de débito referenciada");
            if ( ArchiveStore.existsDteRecibidoCompra(session, doc.idDoc) )
                throw new AppException("La "+ DocumentType.nombre(doc.tipo) +" ya está ligada a XML recibido.\nNo puede modificarle número ni tipo de documento, no tiene sentido.");

            // Uses the same checks as renumber, except that the duplicate probe looks for the
            // current number under the new type.
            if ( queryExists(session, numero, nuevoTipo, idProveedor) )
                throw new AppException("Ya hay una nota de débito del proveedor de ese tipo con el número "+ numero);

            SalesBook book = LibroCompraDb.loadBook(session, doc.idLibro);
            if ( book.estado != 1 )
                throw new AppException("No puede modificar el documento pues el Libro de Compra de "+ SalesBook.periodoTexto("" + book.anomes) +" no se encuentra abierto.");

            // The whole type change is delegated with the old key; this method updates no NotaDC
            // row itself.
            DteImporter.changeDocumentType(session, doc.getKey(), nuevoTipo);

            DbHelper.commit(session);
        }
        catch ( Exception ex )
        {
            throw DbHelper.handleError(session, ex);
        }
    }

    // -- updateProduct --

    public void updateProduct(DbSession session, DetalleDocumento detail, int idProducto, boolean updateDescription)
        throws AppException
    {
        // Points one stored line at another product. The product and the line must both still
        // exist, and the line's stored tipo must equal the product's tipo, or the change is
        // rejected as inconsistent.
        try
        {
            DbHelper.beginUpdate(session);
            Permisos.check(session, 0);
            detail.validate();

            Product product = ProductoDao.readProducto(session, idProducto);
            if ( product == null )
                throw new AppException("El producto indicado YA NO EXISTE");

            DataTable table = DbHelper.queryTable(session, "SELECT tipo FROM DetalleNDC WHERE nDoc="+ detail.nDoc +" AND tipoDoc="+ detail.tipoDoc +" AND idProveedor="+ detail.idProveedor +" AND nItem="+ detail.nItem);
            if ( table.rowCount() == 0 )
                throw new AppException("YA NO EXISTE el detalle referenciado");

            // Column 0 of the lookup is the line's stored tipo.
            if ( table.getInt(0, 0) != product.tipo )
                throw AppException.inconsistent();

            String sql = "UPDATE DetalleNDC SET IdProducto="+ idProducto;
            Object[] values = new Object[0];

            if ( updateDescription )
            {
                sql += ", Descripcion=?, DescripcionNorm=?";
                // With updateDescription, the line's description and its normalized form are
                // replaced by the product's. Without it, the empty values array binds nothing and
                // only IdProducto changes.
                values = new Object[] { product.descripcion, Util.normalize(product.descripcion) };
            }

            // The WHERE clause is appended after any description columns, so the two text values
            // bind to Descripcion and DescripcionNorm in that order.
            executeWithText(session, sql +" WHERE NDoc="+ detail.nDoc +" AND TipoDoc="+ detail.tipoDoc +" AND IdProveedor="+ detail.idProveedor +" AND NItem="+ detail.nItem, values);

            DbHelper.endRead(session);
        }
        catch ( Exception ex )
        {
            throw DbHelper.handleError(session, ex);
        }
    }
}
