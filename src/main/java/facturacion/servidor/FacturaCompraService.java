/*
 * Reads, stores, edits, renumbers, annuls and deletes purchase invoices. Each invoice is held in a
 * FacturaCC header row, DetalleFCC lines with their ImpDetFCC taxes and RetDetFCC retentions, and
 * rows in PagoProgC, FaGuiC and DocRefC keyed by the DTC document id. Public methods open a read
 * or a transaction, check level 0, call the static helpers and end with endRead or commit, sending
 * any exception through DbHelper.handleError. Static helpers check no permissions and run inside
 * the caller's transaction. Loading goes leerFactura, then cargarFacturaConDetalle with
 * leerDetalle; saving goes agregarFactura to insertarFactura, which obtains the DTC id before
 * writing any dependent row.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.AbonoAsociado;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DispatchGuideRef;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.ItemRetention;
import facturacion.ent.Payment;
import facturacion.ent.PaymentSchedule;
import facturacion.ent.Referencia;
import facturacion.ent.TaxDocument;
import reutil.AppException;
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
 * Holds no fields, so one instance can serve any number of sessions; all state lives in the
 * database and in the DbSession passed to each call.
 */
public class FacturaCompraService {

    // Devuelve true si existe la factura-de-compra indicada.
    static boolean existeFacturaCompra(DbSession session, long numero, int tipo) throws SQLException {
        // An invoice is identified by Numero together with Tipo, so the same number under another
        // type counts as a different invoice.
        return DbHelper.exists(session, "SELECT Numero FROM FacturaCC WHERE Numero=" + numero + " AND Tipo=" + tipo);
    }

    // Devuelve true si existe la factura-de-compra asociada con el numero de documento indicado.
    static boolean existeFacturaPorIdDoc(DbSession session, int idDoc) throws SQLException {
        // IdDoc is the id that DteImporter.insertPurchaseDocument returned when the invoice was
        // stored, so this finds the invoice by its DTC row rather than by number and type.
        return DbHelper.exists(session, "SELECT Numero FROM FacturaCC WHERE IdDoc=" + idDoc);
    }

    // Ejecuta la sentencia indicada asignando los valores de texto a sus parametros, en orden.
    private static void ejecutarUpdate(DbSession session, String sql, Object... valores) throws SQLException {
        // A plain statement is opened only to reach the session's connection, so the prepared
        // statement runs on the same connection and inside the same transaction as the DbHelper
        // calls around it.
        Statement stmt = DbHelper.createStatement(session);
        try {
            // The SQL text may already hold literal values concatenated into it alongside ?
            // placeholders; only the placeholders are filled from valores.
            PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
            try {
                for (int i = 0; i < valores.length; i++) {
                    // Every value is bound as text through String.valueOf, and a null becomes SQL
                    // NULL. The number of values must equal the number of placeholders and follow
                    // their order: for ("A=?, B=?", "x", 5), "x" goes to A and "5" to B.
                    ps.setString(i + 1, valores[i] == null ? null : String.valueOf(valores[i]));
                }
                ps.executeUpdate();
            } finally {
                // The prepared statement is closed first and the helper statement after it, each
                // in its own finally block, so both are released even when executeUpdate throws.
                ps.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Returna el siguiente numero posible disponible para la factura-de-compra indicada
     */
    public int siguienteNumero(DbSession session, int tipo) throws AppException {
        try {
            // beginRead and endRead bracket the query; on any failure endRead is skipped and
            // handleError receives the exception instead.
            DbHelper.beginRead(session);
            // nivel_requerido=0 // No requiere login.
            Permisos.checkLevel(session, 0);

            int numero = 1;
            Statement stmt = DbHelper.getConnection(session).createStatement();
            ResultSet rst = stmt.executeQuery("SELECT MAX(Numero) FROM FacturaCC WHERE Tipo=" + tipo);
            if (rst.next()) {
                // MAX over no rows yields SQL NULL, which getInt reads as 0, so a type with no
                // invoices starts at 1.
                numero = rst.getInt(1) + 1;
            }
            stmt.close();

            // Hasta aqui hemos sido exitosos!
            DbHelper.endRead(session);
            return numero;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    };

    /**
     * Lee la factura de compra indicada y retorna el TaxDocument con todos los datos.
     */
    public TaxDocument cargarFactura(DbSession session, long numero, int tipo) throws AppException {
        try {
            DbHelper.beginRead(session);
            // nivel_requerido=0 // No requiere login.
            Permisos.checkLevel(session, 0);

            TaxDocument ret = cargarFacturaConDetalle(session, numero, tipo);

            // Hasta aqui hemos sido exitosos!
            DbHelper.endRead(session);
            return ret;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    // Lee la factura de compra indicada y retorna el TaxDocument con todos los datos. Es como public cargarFactura() pero no verifica el permiso
    static TaxDocument cargarFacturaPorIdDoc(DbSession session, int idDoc) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        // Leemos la factura indicada
        ResultSet rst = stmt.executeQuery("SELECT Numero, Tipo FROM FacturaCC WHERE IdDoc=" + idDoc);
        if (!rst.next()) {
            stmt.close();
            return null;
        }

        // Ok, leimos la Factura
        long numero = rst.getLong("Numero");
        int tipo = rst.getInt("Tipo");
        // The statement is closed before cargarFacturaConDetalle runs, since that method opens
        // statements of its own and needs only the number and type read here.
        stmt.close();

        return cargarFacturaConDetalle(session, numero, tipo);
    }

    // Lee la factura de compra indicada y retorna el TaxDocument con todos los datos. NO carga los Detalles.
    static TaxDocument leerFactura(DbSession session, long numero, int tipo) throws SQLException {
        TaxDocument ret = new TaxDocument();

        Statement stmt = DbHelper.createStatement(session);
        // Leemos la factura indicada
        ResultSet rst = stmt.executeQuery("SELECT * FROM FacturaCC WHERE Numero=" + numero + " AND Tipo=" + tipo);
        if (!rst.next()) {
            stmt.close();
            return null;
        }

        // Ok, leimos la Factura
        ret.numero = numero;
        ret.tipo = tipo;
        ret.idProveedor = rst.getInt("IdProveedor");
        ret.idDoc = rst.getInt("IdDoc");
        ret.idSucursal = rst.getInt("idSucursal");
        ret.fechaEmision = DateValue.read(rst, "FechaEmision");
        ret.fechaVencimiento = DateValue.read(rst, "FechaVencimiento");
        ret.idPeriodoContable = rst.getInt("IdPeriodoContable");

        ret.idUsuarioAgregador = rst.getString("idUsuarioAgregador");
        ret.fechaRegistro = DateValue.read(rst, "fechaRegistro");
        ret.horaRegistro = SqlTime.read(rst, "horaRegistro");

        ret.anulada = rst.getInt("Anulada");
        // The early return skips every other column and all related lists, which matches
        // crearFacturaAnulada storing only the key, dates, Anulada and period.
        if (ret.anulada == 1) {
            // Si la factura está anulada no tiene datos. Las dejamos vacías.
            ret.totales.porcIva = BigDecimal.ZERO;
            // Closing the statement also closes its open result set.
            stmt.close();
            return ret;
        }

        // Datos de la empresa
        ret.emisor.rut = rst.getString("EM_Rut");
        ret.emisor.codigoAdic = rst.getString("EM_CodigoAdic");
        ret.emisor.nombre = rst.getString("EM_Nombre");
        ret.emisor.giro = rst.getString("EM_Giro");
        ret.emisor.email = rst.getString("EM_Email");
        ret.emisor.direccion = rst.getString("EM_Direccion");
        ret.emisor.comuna = rst.getString("EM_Comuna");
        ret.emisor.ciudad = rst.getString("EM_Ciudad");
        ret.emisor.fono = rst.getString("EM_Fono");
        ret.emisor.fono2 = rst.getString("EM_Fono2");
        ret.emisor.codigoSucursal = rst.getInt("EM_CodigoSucursal");
        ret.emisor.codigoAdicSucursal = rst.getString("EM_CodigoAdicSucursal");
        ret.emisor.codigoTE = rst.getInt("EM_CodigoTE");
        ret.emisor.folioAutTE = rst.getInt("EM_FolioAutTE");
        ret.emisor.fechaAutTE = DateValue.read(rst, "EM_FechaAutTE");
        ret.emisor.codVendedor = rst.getString("EM_CodVendedor");

        // Datos del Receptor
        ret.receptor.rut = rst.getString("RE_Rut");
        ret.receptor.codigo = rst.getString("RE_Codigo");
        ret.receptor.nombre = rst.getString("RE_Nombre");
        ret.receptor.giro = rst.getString("RE_Giro");
        ret.receptor.contacto = rst.getString("RE_Contacto");
        ret.receptor.emailContacto = rst.getString("RE_EmailContacto");
        ret.receptor.direccion = rst.getString("RE_Direccion");
        ret.receptor.comuna = rst.getString("RE_Comuna");
        ret.receptor.ciudad = rst.getString("RE_Ciudad");
        ret.receptor.direccionPostal = rst.getString("RE_DireccionPostal");
        ret.receptor.comunaPostal = rst.getString("RE_ComunaPostal");
        ret.receptor.ciudadPostal = rst.getString("RE_CiudadPostal");
        ret.receptor.fono = rst.getString("RE_Fono");
        ret.receptor.fax = rst.getString("RE_Fax");
        ret.receptor.celular = rst.getString("RE_Celular");

        ret.receptor.codigoExtranjero = rst.getString("RE_CodigoExtranjero");
        ret.receptor.nacionalidadExtranjero = rst.getString("RE_NacionalidadExtranjero");
        ret.receptor.codigoAdicExtranjero = rst.getString("RE_CodigoAdicExtranjero");

        ret.periodoDesde = DateValue.read(rst, "PeriodoDesde");
        ret.periodoHasta = DateValue.read(rst, "PeriodoHasta");

        // Pagos
        ret.montoPagado = rst.getBigDecimal("MontoPagado");
        ret.cancelada = rst.getInt("Cancelada");

        // Cabecera
        ret.atencion = rst.getString("Atencion");
        ret.comentario = rst.getString("Comentario");
        ret.condicionPago = rst.getString("PA_CondicionPago");
        ret.despachoA = rst.getString("DespachoA");
        ret.idCentroCosto = rst.getInt("IdCentroCosto");
        ret.idRendicionFondos = rst.getInt("IdRendicionFondos");

        ret.descripcion = rst.getString("Descripcion");
        ret.obs = rst.getString("Obs");

        // Campos o Flags importantes
        ret.ncSinRebaja = rst.getInt("NCSinRebaja");
        ret.tipoDespacho = rst.getInt("TipoDespacho");
        ret.tipoServicios = rst.getInt("TipoServicios");

        ret.montosBrutos = rst.getInt("MontosBrutos");

        ret.formaPago = rst.getInt("PA_FormaPago");
        ret.formaPagoExp = rst.getInt("PA_FormaPagoExp");
        ret.fechaCancelacionPrevia = DateValue.read(rst, "PA_fechaCancelacionPrevia");

        ret.montoPagadoAlEmitir = rst.getLong("PA_montoPagadoAlEmitir");
        ret.saldoInsoluto = rst.getLong("PA_SaldoInsoluto");

        ret.medioPago = rst.getString("PA_MedioPago");
        ret.tipoCuentaPago = rst.getString("PA_TipoCuentaPago");
        ret.cuentaPago = rst.getString("PA_CuentaPago");
        ret.bancoPago = rst.getString("PA_BancoPago");
        ret.codigoTerminosPago = rst.getString("PA_CodigoTerminosPago");
        ret.descripcionTerminosPago = rst.getString("PA_DescripcionTerminosPago");
        ret.diasPago = rst.getInt("PA_DiasPago");

        // Mandante y solicitante
        ret.rutMandante = rst.getString("RutMandante");
        ret.rutSolicitante = rst.getString("RutSolicitante");

        // Totales
        ret.totales.descuento = new BigDecimal(rst.getLong("Descuento"));
        ret.totales.descuentoNEX = rst.getBigDecimal("DescuentoNEX");
        ret.totales.descuentoBruto = rst.getBigDecimal("DescuentoBruto");

        ret.totales.recargo = new BigDecimal(rst.getLong("Recargo"));
        ret.totales.recargoNEX = rst.getBigDecimal("RecargoNEX");
        ret.totales.recargoBruto = rst.getBigDecimal("RecargoBruto");

        ret.totales.neto = new BigDecimal(rst.getLong("Neto"));
        ret.totales.exento = new BigDecimal(rst.getLong("Exento"));
        ret.totales.iva = new BigDecimal(rst.getLong("Iva"));

        ret.totales.ivaRet = new BigDecimal(rst.getLong("IvaRetenido"));

        ret.totales.ivaUsoComun = rst.getLong("ivaUsoComun");

        ret.totales.impAdic = new BigDecimal(rst.getLong("ImpAdic"));
        ret.totales.monto = new BigDecimal(rst.getLong("Monto"));

        ret.totales.porcIva = rst.getBigDecimal("PorcIva");

        // Sub-totales
        ret.totales.montoBaseFaena = rst.getLong("AR_MontoBaseFaena");
        ret.totales.montoBaseComer = rst.getLong("AR_MontoBaseComer");

        ret.totales.ivaPropio = rst.getLong("IvaPropio");
        ret.totales.ivaTerceros = rst.getLong("IvaTerceros");
        ret.totales.creditoEC = rst.getLong("CreditoEC");
        ret.totales.garantiaDep = rst.getLong("GarantiaDep");
        ret.totales.montoNoFacturable = rst.getLong("MontoNoFacturable");
        ret.totales.saldoAnterior = rst.getLong("SaldoAnterior");
        ret.totales.valorAPagar = rst.getLong("ValorAPagar");

        // Montos en otra moneda
        ret.otraMoneda.codigo = rst.getString("OM_Codigo");
        ret.otraMoneda.factorConv = rst.getBigDecimal("OM_FactorConv");
        ret.otraMoneda.exento = rst.getBigDecimal("OM_Exento");
        ret.otraMoneda.neto = rst.getBigDecimal("OM_Neto");
        ret.otraMoneda.iva = rst.getBigDecimal("OM_Iva");
        ret.otraMoneda.monto = rst.getBigDecimal("OM_Monto");
        ret.otraMoneda.montoBaseComer = rst.getBigDecimal("OM_MontoBaseComer");
        ret.otraMoneda.montoBaseFaena = rst.getBigDecimal("OM_MontoBaseFaena");

        // Datos de transporte
        ret.transporte.patente = rst.getString("TR_patente");
        ret.transporte.rutTransportista = rst.getString("TR_rutTransportista");
        ret.transporte.rutChofer = rst.getString("TR_rutChofer");
        ret.transporte.nombreChofer = rst.getString("TR_nombreChofer");

        ret.transporte.direccionOrigen = rst.getString("TR_direccionOrigen");
        ret.transporte.comunaOrigen = rst.getString("TR_comunaOrigen");
        ret.transporte.ciudadOrigen = rst.getString("TR_ciudadOrigen");

        ret.transporte.direccionDestino = rst.getString("TR_direccionDestino");
        ret.transporte.comunaDestino = rst.getString("TR_comunaDestino");
        ret.transporte.idComunaDestino = rst.getInt("TR_idComunaDestino");
        ret.transporte.ciudadDestino = rst.getString("TR_ciudadDestino");

        // The header result set is closed before the same statement runs the next queries, since a
        // JDBC statement keeps only one open result set at a time.
        rst.close();

        // Pagos programados
        ResultSet rst4 = stmt.executeQuery("SELECT * FROM PagoProgC WHERE IdDoc=" + ret.idDoc + " ORDER BY Fecha");
        while (rst4.next()) {
            PaymentSchedule pe = new PaymentSchedule();
            pe.docId = ret.idDoc;
            pe.date = DateValue.read(rst4, "Fecha");
            pe.amount = rst4.getLong("Monto");
            pe.description = rst4.getString("Descripcion");
            ret.scheduledPayments.add(pe);
        }
        rst4.close();

        // Referencias a guias de despacho
        ResultSet rst2 = stmt.executeQuery("SELECT a.*, b.fechaEmision FROM FaGuiC a, GuiaC b WHERE a.nDocG=b.numero AND a.tipoDocG=b.tipo AND a.IdProveedorG=b.idProveedor  AND IdDocC=" + ret.idDoc);
        while (rst2.next()) {
            DispatchGuideRef prf = new DispatchGuideRef();
            // The invoice side of each reference comes from the header just read, and the guide
            // side comes from the link row.
            prf.invoiceNumber = numero;
            prf.invoiceType = tipo;
            prf.supplierId = ret.idProveedor;
            prf.guideNumber = rst2.getInt("nDocG");
            prf.guideType = rst2.getInt("tipoDocG");
            prf.guideSupplierId = rst2.getInt("idProveedorG");
            prf.guideIssueDate = DateValue.read(rst2, "fechaEmision");
            ret.dispatchGuides.add(prf);
        }
        // Closing the statement here also closes the guide result set before the references are
        // loaded through DteImporter.
        stmt.close();

        // Referencias
        ret.referencias = DteImporter.loadPurchaseReferences(session, ret.getDocKey());

        // Hasta aquí
        return ret;
    }

    // Lee la factura de compra indicada y retorna el TaxDocument con todos los datos, incluyendo sus Detalles.
    static TaxDocument cargarFacturaConDetalle(DbSession session, long numero, int tipo) throws SQLException {
        // Header, schedule, guides and references come from leerFactura; a missing invoice stops
        // here with null before any line query runs.
        TaxDocument ret = leerFactura(session, numero, tipo);
        if (ret == null) return null;

        // Leemos los detalles
        Statement stmt = DbHelper.createStatement(session);
        // Lines are read in NItem order, so ret.detalles follows the item numbering; for an
        // annulled invoice the query still runs and adds whatever lines are stored.
        ResultSet rst3 = stmt.executeQuery("SELECT * FROM DetalleFCC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " ORDER BY NItem");
        while (rst3.next()) {
            // leerDetalle opens its own statement for taxes and retentions, because rst3 is still
            // being iterated on this one.
            DetalleDocumento de = leerDetalle(session, rst3);
            ret.detalles.add(de);
        }
        stmt.close();

        // Hasta aquí
        return ret;
    }

    // Lee el detalle de la factura de compra indicada y retorna el DetalleDocumento con todos los datos.
    static DetalleDocumento obtenerDetalle(DbSession session, long nDocC, int tipoDocC, int itemDocC) throws SQLException {
        // Fetches a single line by invoice number, type and item number; itemDocC must match the
        // stored NItem, not a list position.
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rst3 = stmt.executeQuery("SELECT * FROM DetalleFCC WHERE NDoc=" + nDocC + " AND TipoDoc=" + tipoDocC + " AND nItem=" + itemDocC);
        // Returns null when no line has that key.
        if (!rst3.next()) return null;
        DetalleDocumento de = leerDetalle(session, rst3);
        stmt.close();

        return de;
    }

    /**
     * Lee el detalle de documento en rst3 y devuelve el objeto DetalleDocumento correspondiente.
     */
    static DetalleDocumento leerDetalle(DbSession session, ResultSet rst3) throws SQLException {
        // Reads the row that rst3 is positioned on and never moves the cursor, so callers must
        // call next() first. Taxes and retentions are then fetched with a second statement, keyed
        // by the NDoc, TipoDoc and NItem read from that row.
        DetalleDocumento ret = new DetalleDocumento();

        ret.nDoc = rst3.getInt("nDoc");
        ret.tipoDoc = rst3.getInt("tipoDoc");
        ret.idProveedor = rst3.getInt("idProveedor");

        ret.nItem = rst3.getInt("NItem");
        ret.cantidad = rst3.getBigDecimal("Cantidad");
        ret.idProducto = rst3.getInt("IdProducto");
        ret.codigo = rst3.getString("Codigo");
        ret.unidad = rst3.getString("Unidad");
        ret.descripcion = rst3.getString("Descripcion");
        ret.descripcionAdic = rst3.getString("DescripcionAdic");
        ret.precio = rst3.getBigDecimal("Precio");

        ret.precioBruto = rst3.getBigDecimal("PrecioBruto");
        ret.precioNEX = rst3.getBigDecimal("PrecioNEX");

        ret.precioEnPorc = rst3.getBigDecimal("PrecioEnPorc");
        ret.porcDescuento = rst3.getBigDecimal("PorcDescuento");
        // MontoDescuento and PrecioTotal are whole amounts read as long and wrapped in BigDecimal,
        // while the price columns around them keep their decimals.
        ret.montoDescuento = new BigDecimal(rst3.getLong("MontoDescuento"));
        ret.precioTotal = new BigDecimal(rst3.getLong("PrecioTotal"));

        ret.precioTotalBruto = rst3.getBigDecimal("PrecioTotalBruto");
        ret.precioTotalNEX = rst3.getBigDecimal("PrecioTotalNEX");

        ret.precioSobreQue = rst3.getInt("PrecioSobreQue");
        // The line's Exento flag is kept inside infoImpuestos together with the tax and retention
        // lists filled below.
        ret.infoImpuestos.exento = rst3.getInt("Exento");
        ret.tipo = rst3.getInt("Tipo");

        ret.indFacturacion = rst3.getInt("IndFacturacion");

        ret.fechaElaboracion = DateValue.read(rst3, "FechaElaboracion");
        ret.fechaVencimiento = DateValue.read(rst3, "FechaVencimiento");

        // Impuestos del detalle
        Statement stmt2 = DbHelper.createStatement(session);
        // A separate statement is needed because rst3 belongs to the caller's statement and must
        // stay open for the caller's loop.
        ResultSet rst4 = stmt2.executeQuery("SELECT * FROM ImpDetFCC WHERE NDoc=" + ret.nDoc + " AND TipoDoc=" + ret.tipoDoc + " AND NItem=" + ret.nItem);
        while (rst4.next()) {
            ImpuestoDetalle id = new ImpuestoDetalle();
            id.idImpuesto = rst4.getInt("IdImpuesto");
            id.codigoSII = rst4.getString("CodigoSII");
            id.nombre = rst4.getString("Nombre");
            id.porcentaje = rst4.getBigDecimal("Porcentaje");
            ret.infoImpuestos.impuestos.add(id);
        }
        // The tax result set is closed before stmt2 is reused for retentions.
        rst4.close();

        // Retenciones del detalle
        ResultSet rst5 = stmt2.executeQuery("SELECT * FROM RetDetFCC WHERE NDoc=" + ret.nDoc + " AND TipoDoc=" + ret.tipoDoc + " AND NItem=" + ret.nItem);
        while (rst5.next()) {
            ItemRetention ir = new ItemRetention();
            ir.idRetencion = rst5.getInt("IdRetencion");
            ir.codigoSII = rst5.getString("CodigoSII");
            ir.nombre = rst5.getString("Nombre");
            ir.porcentaje = rst5.getBigDecimal("Porcentaje");
            ret.infoImpuestos.retenciones.add(ir);
        }
        // Closing stmt2 also releases the retention result set.
        stmt2.close();

        // Hasta aquí
        return ret;
    }

    /**
     * Graba nuevamente la factura-de-compra recibida como parametro en la base de datos (se indica claramente al clase
     * cual tenemos que modificar segun su numero y tipo)
     */
    public void modificarFactura(DbSession session, TaxDocument factura) throws AppException {
        // Rewrites an existing invoice inside one transaction. The data is validated and prepared,
        // the stored header is loaded and permission is checked. An amount change is refused when
        // payments exist. The DTC date and amount are updated, the header is updated in two
        // statements, and all lines are rebuilt with their taxes and retentions. Issuer, receiver,
        // transport, supplier, guides, scheduled payments and references are not rewritten and
        // keep their stored values.
        try {
            DbHelper.begin(session);
            Permisos.checkLevel(session, 0);

            // validate and prepareForUpdate run before anything is read, so invalid input fails
            // without touching the database.
            factura.validate();
            factura.prepareForUpdate();

            // Verificamos que el documento ya existe en la BD
            TaxDocument fc0 = leerFactura(session, factura.numero, factura.tipo);
            if (fc0 == null) throw new AppException("La factura-de-compra indicada ya no existe.");

            // Verificamos que el usuario tenga permiso para grabar estas facturas (1300: modificar, 1301: modificar solo fecha actual)
            if (!Permisos.hasPermission(session, 1300)) {
                if (!Permisos.hasPermission(session, 1301)) {
                    throw new AppException("No tiene permiso para modificar facturas-de-compra.");
                }

                // Se asume que la factura es FECHA ACTUAL
                if (!(DateFormatter.isToday(fc0.fechaEmision) && DateFormatter.isToday(factura.fechaEmision))) {
                    throw new AppException("No tiene permiso para modificar factura-de-compra de fecha no actual.");
                }
            }

            // ¿Estamos intentando modificar el monto y hay PAGOS de por medio?
            if (fc0.totales.monto.compareTo(factura.totales.monto) != 0 && fc0.montoPagado.compareTo(BigDecimal.ZERO) != 0) {
                throw new AppException("La factura-de-compra tiene monto $" + fc0.totales.monto + ", y registra pagos, así que no es posible modificarlo.");
            }

            // Actualizamos fecha y monto del documento en el DTC
            DteImporter.updatePurchaseDocumentAmount(session, fc0.idDoc, factura.fechaEmision, factura.totales.monto);

            // Numeric totals are concatenated using BigDecimal's string form. The six text columns
            // are bound in the order despachoA, atencion, comentario, cotizacion, descripcion,
            // obs. Cotizacion is written here although insertarFactura does not set it.
            ejecutarUpdate(session, "UPDATE FacturaCC SET "
                    + "FechaEmision='" + DateFormatter.toSql(factura.fechaEmision) + "', "
                    + "FechaVencimiento='" + DateFormatter.toSql(factura.fechaVencimiento) + "', "
                    + "MontosBrutos=" + factura.montosBrutos + ", "
                    + "Recargo=" + factura.totales.recargo + ", "
                    + "Descuento=" + factura.totales.descuento + ", "
                    + "RecargoNEX=" + factura.totales.recargoNEX + ", "
                    + "RecargoBruto=" + factura.totales.recargoBruto + ", "
                    + "DescuentoNEX=" + factura.totales.descuentoNEX + ", "
                    + "DescuentoBruto=" + factura.totales.descuentoBruto + ", "
                    + "Neto=" + factura.totales.neto + ", "
                    + "Exento=" + factura.totales.exento + ", "
                    + "Iva=" + factura.totales.iva + ", "
                    + "IvaRetenido=" + factura.totales.ivaRet + ", "
                    + "ImpAdic=" + factura.totales.impAdic + ", "
                    + "Monto=" + factura.totales.monto + ", "
                    + "DespachoA=?, "
                    + "Atencion=?, "
                    + "Comentario=?, "
                    + "Cotizacion=?, "
                    + "PorcIva=" + factura.totales.porcIva + ", "
                    + "IdCentroCosto=" + factura.idCentroCosto + ", "
                    + "IdPeriodoContable=" + factura.idPeriodoContable + ", "
                    + "Descripcion=?, "
                    + "Obs=?,"
                    + "idSucursal=" + factura.idSucursal
                    + " WHERE Numero=" + factura.numero + " AND Tipo=" + factura.tipo,
                    factura.despachoA, factura.atencion, factura.comentario, factura.cotizacion, factura.descripcion, factura.obs);

            // Data condiciones y formas de pago.
            ejecutarUpdate(session, "UPDATE FacturaCC SET "
                    + "PA_condicionPago=?, "
                    + "PA_formaPago=" + factura.formaPago + ", "
                    + "PA_formaPagoExp=" + factura.formaPagoExp + ", "
                    + "PA_fechaCancelacionPrevia=" + DateValue.toSql(factura.fechaCancelacionPrevia) + ", "
                    + "PA_montoPagadoAlEmitir=" + factura.montoPagadoAlEmitir + ", "
                    + "PA_saldoInsoluto=" + factura.saldoInsoluto + ", "
                    + "PA_medioPago=?, "
                    + "PA_tipoCuentaPago=?, "
                    + "PA_cuentaPago=?, "
                    + "PA_bancoPago=?, "
                    + "PA_codigoTerminosPago=?, "
                    + "PA_descripcionTerminosPago=?, "
                    + "PA_diasPago=" + factura.diasPago
                    + " WHERE Numero=" + factura.numero + " AND Tipo=" + factura.tipo,
                    factura.condicionPago, factura.medioPago, factura.tipoCuentaPago, factura.cuentaPago, factura.bancoPago, factura.codigoTerminosPago, factura.descripcionTerminosPago);

            // Actualizamos los impuestos y detalles de la factura
            DbHelper.executeUpdate(session, "DELETE FROM ImpDetFCC WHERE NDoc=" + factura.numero + " AND TipoDoc=" + factura.tipo);
            // All stored tax, retention and line rows of the invoice are removed and then rebuilt
            // from factura.getDetails(). A line missing from the list disappears, and an empty
            // list leaves the invoice with no lines.
            DbHelper.executeUpdate(session, "DELETE FROM RetDetFCC WHERE NDoc=" + factura.numero + " AND TipoDoc=" + factura.tipo);
            DbHelper.executeUpdate(session, "DELETE FROM DetalleFCC WHERE NDoc=" + factura.numero + " AND TipoDoc=" + factura.tipo);
            // Each pass writes one line and then its taxes and retentions, so every child row is
            // inserted after the line it belongs to.
            for (int i = 0; i < factura.getDetails().size(); i++) {
                DetalleDocumento di = (DetalleDocumento) factura.getDetails().get(i);

                // Los items de tipo 2 descuentan
                int FactorDescuento = 1;
                // The factor is stored with the line, so queries can sign its amounts without
                // looking at Tipo; every other type gets 1.
                if (di.tipo == 2) {
                    FactorDescuento = -1;
                }

                // NItem is taken from di.nItem as supplied, and DescripcionNorm stores
                // Util.normalize of the description next to the raw text.
                ejecutarUpdate(session, "INSERT INTO DetalleFCC (NDoc, TipoDoc, NItem, Cantidad, IdProducto, Codigo, Unidad, Descripcion, DescripcionAdic, DescripcionNorm, Precio, PrecioEnPorc, PorcDescuento, MontoDescuento, PrecioTotal, PrecioSobreQue, Exento, Tipo, FactorDescuento, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX) VALUES ("
                        + factura.numero + "," + factura.tipo + "," + di.nItem + "," + di.cantidad + "," + di.idProducto + ",?,?,?,?,?," + di.precio + "," + di.precioEnPorc + "," + di.porcDescuento + "," + di.montoDescuento + "," + di.precioTotal + "," + di.precioSobreQue + "," + di.infoImpuestos.exento + "," + di.tipo + "," + FactorDescuento + "," + di.precioBruto + "," + di.precioNEX + "," + di.precioTotalBruto + "," + di.precioTotalNEX + ")",
                        di.codigo, di.unidad, di.descripcion, di.descripcionAdic, Util.normalize(di.descripcion));
                for (int j = 0; j < di.infoImpuestos.impuestos.size(); j++) {
                    ImpuestoDetalle imp = (ImpuestoDetalle) di.infoImpuestos.impuestos.get(j);
                    // Tax rows carry the invoice's supplier id and are numbered by list position i
                    // + 1.
                    ejecutarUpdate(session, "INSERT INTO ImpDetFCC (NDoc, TipoDoc, IdProveedor, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje) VALUES (" + factura.numero + "," + factura.tipo + "," + factura.idProveedor + "," + (i + 1) + "," + imp.idImpuesto + ",?,?," + imp.porcentaje + ")",
                            imp.codigoSII, imp.nombre);
                }
                for (int j = 0; j < di.infoImpuestos.retenciones.size(); j++) {
                    ItemRetention ir = (ItemRetention) di.infoImpuestos.retenciones.get(j);
                    // Retentions are stored the same way as taxes: number, type, supplier and list
                    // position, with the code and name bound as text.
                    ejecutarUpdate(session, "INSERT INTO RetDetFCC (NDoc, TipoDoc, IdProveedor, NItem, IdRetencion, CodigoSII, Nombre, Porcentaje) VALUES (" + factura.numero + "," + factura.tipo + "," + factura.idProveedor + "," + (i + 1) + "," + ir.idRetencion + ",?,?," + ir.porcentaje + ")",
                            ir.codigoSII, ir.nombre);
                }
            }

            // Cuidamos la modificación de la factura en una rendición de fondos
            if (fc0.idRendicionFondos != 0) {
                // Si cambia el monto verificamos que la rendición lo permita
                if (fc0.totales.monto.compareTo(factura.totales.monto) != 0) RendicionFondosService.checkMontoEditable(session, fc0.idRendicionFondos);

                // Actualizamos la OT de la rendición.
                RendicionFondosService.updateOrdenTrabajoGastos(session, fc0.idRendicionFondos);
            }

            // Hasta aquí hemos sido exitosos!
            DbHelper.commit(session);
        } catch (Exception e) {
            // DbHelper.handleError receives every failure, including the AppExceptions raised
            // above, and what it returns is what the caller sees.
            throw DbHelper.handleError(session, e);
        }
    };

    public void eliminarFactura(DbSession session, long numero, int tipo) throws AppException {
        try {
            // Deletes an invoice after checking, in this order, that it exists, that it is not
            // part of a funds report, that the user may delete it, and that nothing has been paid.
            // Only a positive paid amount blocks the deletion; a paid amount of zero lets it
            // through. The removal itself is done by borrarFactura inside this transaction.
            DbHelper.begin(session);
            Permisos.checkLevel(session, 0);

            // Verificamos que el documento ya existe en la BD
            TaxDocument fc0 = leerFactura(session, numero, tipo);
            if (fc0 == null) throw new AppException("La factura indicada ya no existe.");

            // Verificamos la relación de esta FC con una rendición de fondos
            if (fc0.idRendicionFondos != 0) throw new AppException("La factura se menciona en una rendición de fondos, no se puede eliminar.");

            // Verificamos que el usuario tenga permiso
            if (!Permisos.hasPermission(session, 1300)) {
                // A user holding only 1301 may delete only an invoice whose stored issue date is
                // today.
                if (!Permisos.hasPermission(session, 1301)) {
                    throw new AppException("No tiene permiso para eliminar facturas.");
                }

                // Se asume que la factura es FECHA ACTUAL
                if (!(DateFormatter.isToday(fc0.fechaEmision))) {
                    throw new AppException("No tiene permiso para eliminar factura de fecha no actual.");
                }
            }

            // Verificamos que no existen pagos
            if (fc0.montoPagado.compareTo(BigDecimal.ZERO) > 0) throw new AppException("La Factura registra Pagos. No se eliminará.");

            // procedemos a borrarla
            borrarFactura(session, numero, tipo);

            // todo ok!
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    };

    // Borramos la FC. No verificamos nada, eso lo hace eliminarFactura() en su caso
    static void borrarFactura(DbSession session, long numero, int tipo) throws SQLException, AppException {
        // Obtenemos la factura con todos los datos
        TaxDocument fc = cargarFacturaConDetalle(session, numero, tipo);

        // Actualizamos las guías asociadas
        for (int i = 0; i < fc.dispatchGuides.size(); i++) {
            // fc comes from cargarFacturaConDetalle and is used without a null check, so callers
            // must make sure the invoice exists first; eliminarFactura and anularFactura both do.
            DispatchGuideRef f2g = (DispatchGuideRef) fc.dispatchGuides.get(i);
            // Every linked guide is set back to Facturada=0, whether or not insertarFactura marked
            // it invoiced when the link was made.
            DbHelper.executeUpdate(session, "UPDATE GuiaC SET Facturada=0 WHERE Numero=" + f2g.guideNumber + " AND Tipo=" + f2g.guideType + " AND IdProveedor=" + f2g.guideSupplierId);
        }
        // FaGuiC links are keyed only by the invoice's DTC id, so one delete clears every guide
        // link.
        DbHelper.executeUpdate(session, "DELETE FROM FaGuiC WHERE IdDocC=" + fc.idDoc);

        // Desasociamos el documento en caso de tener uno contable asociado
        EntryVoucherService.detachFromDocC(session, fc.getDocKey());

        // Borramos esta FC
        DbHelper.executeUpdate(session, "DELETE FROM ImpDetFCC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo);
        DbHelper.executeUpdate(session, "DELETE FROM RetDetFCC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo);
        DbHelper.executeUpdate(session, "DELETE FROM DetalleFCC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo);

        // The deletability check runs after the lines are gone but before the header and the DTC
        // row are removed. If it throws, the exception leaves borrarFactura before those deletes
        // and reaches the caller's handleError.
        LibroCompraDb.checkDocumentDeletable(session, fc.getDocKey());
        DbHelper.executeUpdate(session, "DELETE FROM FacturaCC WHERE Numero=" + numero + " AND Tipo=" + tipo);
        // The DTC row whose Id is the invoice's idDoc is removed last. The archived copy written
        // next is the invoice loaded at the start, with its lines and guides still in it.
        DbHelper.executeUpdate(session, "DELETE FROM DTC WHERE Id=" + fc.idDoc);

        // Registramos la eliminación del documento
        DeletedDocDao.archiveTaxDocument(session, fc);
    }

    /**
     * Graba el documento recibido en la base de datos, verificando que aún no exista.
     * @param session
     * @param factura
     * @param pagos
     * @param abonos
     * @param nCot
     * @param tCot - estos 2 campos contienen el documento origen (OC) que se menciona en el DocRelOC. Si es nCot==-1 entonces no se agrega relación
     * @throws AppException
     */
    public void agregarFactura(DbSession session, TaxDocument factura, Vector pagos, Vector abonos, long nCot, long tCot) throws AppException {
        // Validation of the invoice, payments and credits comes before any database check. The
        // duplicate-number and permission checks follow, then audit stamping, insertion and the
        // optional link to the source order, all in one transaction.
        try {
            DbHelper.begin(session);
            Permisos.checkLevel(session, 0);

            // Verificamos los datos de la factura
            factura.validate();

            // Verificamos los pagos
            for (Payment p : (Vector<Payment>) pagos) {
                // pagos and abonos are raw Vectors cast per element; an element of another type
                // throws ClassCastException, which handleError receives like any other failure.
                p.validate();
            }

            // Verificamos los abonos
            for (AbonoAsociado a : (Vector<AbonoAsociado>) abonos) {
                a.validate();
            }

            // Verificamos que el documento aun no existe en la BD
            if (existeFacturaCompra(session, factura.numero, factura.tipo)) {
                // Number and type must both be free. siguienteNumero can suggest a number, but
                // only this check guards against a duplicate.
                throw new AppException("Ya existe una factura registrada con ese número del proveedor.");
            }

            // Verificamos que el usuario tenga permiso para grabar estas facturas
            if (!Permisos.hasPermission(session, 1300)) {
                if (!Permisos.hasPermission(session, 1301)) {
                    throw new AppException("No tiene permiso para agregar facturas.");
                }
                // Se asume que la factura es FECHA ACTUAL
                if (!DateFormatter.isToday(factura.fechaEmision)) {
                    // Unlike modificarFactura, only the new invoice's issue date is checked, since
                    // nothing is stored yet.
                    throw new AppException("No tiene permiso para agregar factura de fecha no actual.");
                }
            }

            // The adding user and the registration date and time are always set here, overwriting
            // whatever the caller put in factura. One Timestamp supplies both, so the date and
            // time come from the same instant.
            factura.idUsuarioAgregador = session.user;
            Timestamp ahora = new Timestamp();
            factura.fechaRegistro = ahora.getDate();
            factura.horaRegistro = ahora.getTime();

            // Grabamos el documento
            insertarFactura(session, factura, pagos, abonos);

            // Si esto es una recepción -a partir de una OC- debemos vincular ambos documentos
            if (nCot != -1) DbHelper.executeUpdate(session, "INSERT INTO DocRelOC (nDoc, tipoDoc, IdDocRel) VALUES (" + nCot + ", " + tCot + ", " + factura.idDoc + ")");

            // Hasta aqui hemos sido exitosos!
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    // Inserta efectivamente la factura en la BD
    static void insertarFactura(DbSession session, TaxDocument fc, Vector pagos, Vector abonos) throws SQLException, AppException {
        // Insertamos el documento en la tabla de documentos tributarios comprados (DTC)
        fc.idDoc = DteImporter.insertPurchaseDocument(session, fc.numero, fc.tipo, fc.idProveedor, fc.fechaEmision, fc.totales.monto);

        // Ahora la factura
        ejecutarUpdate(session, "INSERT INTO FacturaCC (Numero, Tipo, IdProveedor, IdDoc, FechaEmision, FechaVencimiento, NCSinRebaja, TipoDespacho, TipoServicios, MontosBrutos, Recargo, RecargoNEX, RecargoBruto, Descuento, DescuentoNEX, DescuentoBruto, Neto, Exento, Iva, IvaPropio, IvaTerceros, ivaUsoComun, ImpAdic, Monto, MontoNoFacturable, SaldoAnterior, ValorAPagar, CreditoEC, GarantiaDep, RutMandante, RutSolicitante, PA_CondicionPago, PA_FormaPago, PA_FormaPagoExp, PA_TipoCuentaPago, PA_CuentaPago, PA_BancoPago, PA_CodigoTerminosPago, PA_DescripcionTerminosPago, PA_DiasPago, AR_MontoBaseFaena, AR_MontoBaseComer, EM_Rut, EM_Nombre, EM_Giro, EM_CodigoAdic, EM_Email, EM_CodigoTE, EM_FolioAutTE, EM_NombreSucursal, EM_CodigoSucursal, EM_CodigoAdicSucursal, EM_Direccion, EM_Comuna, EM_Ciudad, EM_Fono, EM_Fono2, EM_CodVendedor, "
                + "RE_Rut, RE_Codigo, RE_Nombre, RE_Giro, RE_Contacto, RE_EmailContacto, RE_Direccion, RE_Comuna, RE_Ciudad, RE_DireccionPostal, RE_ComunaPostal, RE_CiudadPostal, RE_Fono, RE_Fax, RE_Celular, "
                + "OM_Codigo, OM_FactorConv, OM_Exento, OM_Neto, OM_Iva, OM_MontoBaseFaena, OM_MontoBaseComer, OM_Monto, DespachoA, Comentario, PorcIva, IdCentroCosto, Descripcion, IdPeriodoContable, Obs, idUsuarioAgregador, fechaRegistro, horaRegistro, idSucursal) "
                + "VALUES ("
                + fc.numero + "," + fc.tipo + "," + fc.idProveedor + "," + fc.idDoc + ",'" + DateFormatter.toSql(fc.fechaEmision) + "','" + DateFormatter.toSql(fc.fechaVencimiento) + "'," + fc.ncSinRebaja + "," + fc.tipoDespacho + "," + fc.tipoServicios + "," + fc.montosBrutos + "," + fc.totales.recargo + "," + fc.totales.recargoNEX + "," + fc.totales.recargoBruto + "," + fc.totales.descuento + "," + fc.totales.descuentoNEX + "," + fc.totales.descuentoBruto + "," + fc.totales.neto + "," + fc.totales.exento + "," + fc.totales.iva + "," + fc.totales.ivaPropio + "," + fc.totales.ivaTerceros + "," + fc.totales.ivaUsoComun + "," + fc.totales.impAdic + "," + fc.totales.monto + "," + fc.totales.montoNoFacturable + "," + fc.totales.saldoAnterior + "," + fc.totales.valorAPagar + "," + fc.totales.creditoEC + "," + fc.totales.garantiaDep + ","
                + "?,?,"
                + "?," + fc.formaPago + "," + fc.formaPagoExp + ","
                + "?,?,?,?,?," + fc.diasPago + ","
                + fc.totales.montoBaseFaena + "," + fc.totales.montoBaseComer + ","
                + "?,?,?,?,?," + fc.emisor.codigoTE + "," + fc.emisor.folioAutTE + ","
                + "?," + fc.emisor.codigoSucursal + ",?,?,?,?,?,?,?,"
                + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                + "?," + fc.otraMoneda.factorConv + "," + fc.otraMoneda.exento + "," + fc.otraMoneda.neto + "," + fc.otraMoneda.iva + "," + fc.otraMoneda.montoBaseFaena + "," + fc.otraMoneda.montoBaseComer + "," + fc.otraMoneda.monto + ","
                + "?,?," + fc.totales.porcIva + "," + fc.idCentroCosto + ",?," + fc.idPeriodoContable + ",?,"
                + SqlFormat.stringOrNull(fc.idUsuarioAgregador) + ",'" + fc.fechaRegistro.toDateString() + "'," + fc.horaRegistro.toSqlValue() + "," + fc.idSucursal
                + ")",
                fc.rutMandante, fc.rutSolicitante,
                fc.condicionPago,
                fc.tipoCuentaPago, fc.cuentaPago, fc.bancoPago, fc.codigoTerminosPago, fc.descripcionTerminosPago,
                fc.emisor.rut, fc.emisor.nombre, fc.emisor.giro, fc.emisor.codigoAdic, fc.emisor.email,
                fc.emisor.nombreSucursal, fc.emisor.codigoAdicSucursal, fc.emisor.direccion, fc.emisor.comuna, fc.emisor.ciudad, fc.emisor.fono, fc.emisor.fono2, fc.emisor.codVendedor,
                fc.receptor.rut, fc.receptor.codigo, fc.receptor.nombre, fc.receptor.giro, fc.receptor.contacto, fc.receptor.emailContacto, fc.receptor.direccion, fc.receptor.comuna, fc.receptor.ciudad, fc.receptor.direccionPostal, fc.receptor.comunaPostal, fc.receptor.ciudadPostal, fc.receptor.fono, fc.receptor.fax, fc.receptor.celular,
                fc.otraMoneda.codigo,
                fc.despachoA, fc.comentario, fc.descripcion, fc.obs);

        // By now fc.idDoc holds the id returned by DteImporter.insertPurchaseDocument and the
        // FacturaCC row exists; the funds-report registration and every later insert rely on both.
        // The header INSERT binds its ? placeholders to the text values listed after the SQL, in
        // the same order.
        if (fc.idRendicionFondos != 0) {
            // Agregamos la factura a la rendición de fondos
            RendicionFondosService.addFacturaCompra(session, fc.idRendicionFondos, fc.numero, fc.tipo);
        }

        // Registramos el periodo de la fc
        if (fc.periodoDesde != null) {
            // PeriodoHasta is written only when periodoDesde is set, and always together with it.
            DbHelper.executeUpdate(session, "UPDATE FacturaCC SET PeriodoDesde='" + DateFormatter.toSql(fc.periodoDesde) + "', PeriodoHasta='" + DateFormatter.toSql(fc.periodoHasta) + "' WHERE Numero=" + fc.numero + " AND Tipo=" + fc.tipo);
        }

        // Fecha de la Autorizacion del Timbraje
        if (fc.emisor.fechaAutTE != null) {
            // The authorization date column is left unwritten when fechaAutTE is null.
            DbHelper.executeUpdate(session, "UPDATE FacturaCC SET EM_FechaAutTE='" + DateFormatter.toSql(fc.emisor.fechaAutTE) + "' WHERE Numero=" + fc.numero + " AND Tipo=" + fc.tipo);
        }

        // Datos del receptor extranjero
        if (fc.receptor.codigoExtranjero.length() != 0) {
            // The foreign-receiver columns are written only when codigoExtranjero is non-empty;
            // the field must not be null here, since length() is called on it.
            ejecutarUpdate(session, "UPDATE FacturaCC SET RE_CodigoExtranjero=?, RE_NacionalidadExtranjero=?, RE_CodigoAdicExtranjero=? WHERE Numero=" + fc.numero + " AND Tipo=" + fc.tipo,
                    fc.receptor.codigoExtranjero, fc.receptor.nacionalidadExtranjero, fc.receptor.codigoAdicExtranjero);
        }

        // Datos de transporte
        ejecutarUpdate(session, "UPDATE FacturaCC SET TR_Patente=?,"
                + " TR_RutTransportista=?,"
                + " TR_RutChofer=?,"
                + " TR_NombreChofer=?,"
                + " TR_DireccionOrigen=?,"
                + " TR_ComunaOrigen=?,"
                + " TR_CiudadOrigen=?,"
                + " TR_DireccionDestino=?,"
                + " TR_ComunaDestino=?,"
                + " TR_IdComunaDestino=" + fc.transporte.idComunaDestino + ","
                + " TR_CiudadDestino=?"
                + " WHERE Numero=" + fc.numero + " AND Tipo=" + fc.tipo,
                fc.transporte.patente, fc.transporte.rutTransportista, fc.transporte.rutChofer, fc.transporte.nombreChofer,
                fc.transporte.direccionOrigen, fc.transporte.comunaOrigen, fc.transporte.ciudadOrigen,
                fc.transporte.direccionDestino, fc.transporte.comunaDestino, fc.transporte.ciudadDestino);

        // Called after the header is stored and before any line is written, so whatever it sets on
        // fc and its lines is what the loop below saves.
        TaxDataAccess.resolveDocumentTaxes(session, fc, true);

        // Insertamos los detalles y los impuestos
        // Le preguntamos si se actualizan los costos al recibir una compra
        int actualizarCostos = CodigoSecuencia.loadActCostosConCompras(session);

        // Lines are numbered here by list position, so NItem becomes 1, 2, 3 and so on, whatever
        // di.nItem holds.
        for (int i = 0; i < fc.getDetails().size(); i++) {
            DetalleDocumento di = (DetalleDocumento) fc.getDetails().get(i);

            // Los items de tipo 2 descuentan
            int FactorDescuento = 1;
            if (di.tipo == 2) {
                FactorDescuento = -1;
            }

            ejecutarUpdate(session, "INSERT INTO DetalleFCC (NDoc, TipoDoc, NItem, Cantidad, IdProducto, Codigo, Unidad, Descripcion, DescripcionAdic, DescripcionNorm, Precio, PrecioEnPorc, PorcDescuento, MontoDescuento, PrecioTotal, PrecioSobreQue, Exento, Tipo, FactorDescuento, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX) VALUES ("
                    + fc.numero + "," + fc.tipo + "," + (i + 1) + "," + di.cantidad + "," + di.idProducto + ",?,?,?,?,?," + di.precio + "," + di.precioEnPorc + "," + di.porcDescuento + "," + di.montoDescuento + "," + di.precioTotal + "," + di.precioSobreQue + "," + di.infoImpuestos.exento + "," + di.tipo + "," + FactorDescuento + "," + di.precioBruto + "," + di.precioNEX + "," + di.precioTotalBruto + "," + di.precioTotalNEX + ")",
                    di.codigo, di.unidad, di.descripcion, di.descripcionAdic, Util.normalize(di.descripcion));

            // Actualizamos el costo.
            if (actualizarCostos == 1 && di.tipo == 0) {
                // Runs only when the cost setting equals 1, and only for tipo 0 lines. The
                // product's CostoNEX takes the line's precioNEX and its Margen is reset to 0. If
                // two lines carry the same product, the later one wins: prices 1500 and then 1600
                // leave CostoNEX at 1600.
                DbHelper.executeUpdate(session, "UPDATE Producto SET CostoNEX=" + di.precioNEX + ", Margen=0 "
                        + "WHERE Id=" + di.idProducto);
            }

            for (int j = 0; j < di.infoImpuestos.impuestos.size(); j++) {
                ImpuestoDetalle imp = (ImpuestoDetalle) di.infoImpuestos.impuestos.get(j);
                // Tax rows use the same i + 1 number as the line just inserted, which is what
                // leerDetalle matches on.
                ejecutarUpdate(session, "INSERT INTO ImpDetFCC (NDoc, TipoDoc, IdProveedor, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje) VALUES (" + fc.numero + "," + fc.tipo + "," + fc.idProveedor + "," + (i + 1) + "," + imp.idImpuesto + ",?,?," + imp.porcentaje + ")",
                        imp.codigoSII, imp.nombre);
            }

            // Insertamos las retenciones derivadas
            for (int j = 0; j < di.infoImpuestos.retenciones.size(); j++) {
                ItemRetention ir = (ItemRetention) di.infoImpuestos.retenciones.get(j);
                ejecutarUpdate(session, "INSERT INTO RetDetFCC (NDoc, TipoDoc, IdProveedor, NItem, IdRetencion, CodigoSII, Nombre, Porcentaje) VALUES (" + fc.numero + "," + fc.tipo + "," + fc.idProveedor + "," + (i + 1) + "," + ir.idRetencion + ",?,?," + ir.porcentaje + ")",
                        ir.codigoSII, ir.nombre);
            }
        }

        // Registramos las guias despachos asociadas
        for (int i = 0; i < fc.dispatchGuides.size(); i++) {
            DispatchGuideRef f2g = (DispatchGuideRef) fc.dispatchGuides.get(i);
            // Each guide is linked by DTC id whether or not it is marked invoiced; borrarFactura
            // later resets Facturada to 0 for every linked guide.
            DbHelper.executeUpdate(session, "INSERT INTO FaGuiC (IdDocC, NDocG, TipoDocG, IdProveedorG) VALUES (" + fc.idDoc + ", " + f2g.guideNumber + ", " + f2g.guideType + ", " + f2g.guideSupplierId + ")");

            // Opcionalmente actualizamos las guías facturadas
            if (f2g.markInvoiced == 1) {
                // Only guides whose markInvoiced equals 1 get Facturada=1.
                DbHelper.executeUpdate(session, "UPDATE GuiaC SET Facturada=1 WHERE Numero=" + f2g.guideNumber + " AND Tipo=" + f2g.guideType + " AND IdProveedor=" + f2g.guideSupplierId);
            }
        }

        // Pagos programados
        for (int i = 0; i < fc.scheduledPayments.size(); i++) {
            PaymentSchedule pe = (PaymentSchedule) fc.scheduledPayments.get(i);
            // NPP is the list position, so a three-entry schedule is stored as 1, 2 and 3; only
            // the description is bound as a parameter.
            ejecutarUpdate(session, "INSERT INTO PagoProgC (IdDoc, NPP, Fecha, Monto, Descripcion) VALUES (" + fc.idDoc + ", " + (i + 1) + ", '" + DateFormatter.toSql(pe.date) + "', " + pe.amount + ", ?)",
                    pe.description);
        }

        // Insertamos las referencias a otros documentos tributarios DocRefC
        for (int i = 0; i < fc.referencias.size(); i++) {
            Referencia r = (Referencia) fc.referencias.get(i);
            // nReferencia numbers references by position. fechaDocRef goes through
            // SqlFormat.dateOrNull, refGlobal and codigo are concatenated, and folio, tipoDoc,
            // razonRef, codAdicOtro and rutOtro are bound as text in that order.
            ejecutarUpdate(session, "INSERT INTO DocRefC (idDoc, nReferencia, nDocRef, tipoDocRef, fechaDocRef, refGlobal, codigoRef, razonRef, codAdicOtro, RUTOtro) VALUES ("
                    + fc.idDoc + ", "
                    + (i + 1) + ", "
                    + "?, "
                    + "?, "
                    + SqlFormat.dateOrNull(r.fechaDocRef) + ", "
                    + r.refGlobal + ", "
                    + r.codigo + ", "
                    + "?, "
                    + "?, "
                    + "?)",
                    r.folio, r.tipoDoc, r.razonRef, r.codAdicOtro, r.rutOtro);
        }
        // Los Pagos del documento -si es que hay que pagar algo-
        for (int i = 0; i < pagos.size(); i++) {
            Payment p = (Payment) pagos.get(i);
            // Each payment was validated in agregarFactura before anything was written, and each
            // is stored through PagoService.
            PagoService.insertPagoRecord(session, p);
        }

        // Generamos el comprobante con los abonos recibidos, si los hay
        if (abonos.size() != 0) {
            // An accounting voucher is created only when credits were given; an empty list skips
            // it.
            EntryVoucherService.createVoucherFromItems(session, fc, abonos);
        }
    }

    // Crea una factura-de-compra anulada con los datos mínimos y devuelve el Id del documento creado.
    static int crearFacturaAnulada(DbSession session, long nroFC, int tipoFC, DateValue fecha, int idPeriodo) throws SQLException {
        // The DTC row gets supplier 0 and amount zero. The header row gets only number, type, DTC
        // id, the same date as issue and due date, Anulada=1 and the period, which is exactly what
        // leerFactura reads for an annulled invoice. The new DTC id is returned.
        int idDocC = DteImporter.insertPurchaseDocument(session, nroFC, tipoFC, 0, fecha, BigDecimal.ZERO);
        DbHelper.executeUpdate(session, "INSERT INTO FacturaCC (Numero, Tipo, IdDoc, FechaEmision, FechaVencimiento, Anulada, IdPeriodoContable) VALUES ("
                + nroFC + "," + tipoFC + "," + idDocC + ",'" + DateFormatter.toSql(fecha) + "','" + DateFormatter.toSql(fecha) + "', 1, " + idPeriodo + ")"); // Bastan fechas iguales pues es una FC anulada

        // The returned id is a fresh DTC row, never the id of the invoice that was deleted before.
        return idDocC;
    }

    // Anulamos la factura-de-compra indicada
    public void anularFactura(DbSession session, long numero, int tipo) throws AppException {
        // Replaces an invoice with an annulled one under the same number and type. A missing or
        // already annulled invoice is refused, permission is checked, and any DetallePagoC row
        // naming the DTC id blocks the annulment. Stock vouchers are unlinked before borrarFactura
        // removes the DTC row. The annulled invoice is then created with the old issue date and
        // period, and the unlinked vouchers are annulled against its new DTC id. Finally the
        // deletion record written by borrarFactura is marked as an annulment.
        try {
            DbHelper.begin(session);
            Permisos.checkLevel(session, 0);

            // Obtenemos la factura con todos los datos
            TaxDocument fc = cargarFacturaConDetalle(session, numero, tipo);
            if (fc == null) throw new AppException("YA NO EXISTE la factura-de-compra indicada.");
            if (fc.anulada == 1) throw new AppException("La factura-de-compra indicada YA ESTABA nula.");

            // Verificamos que el usuario tenga permiso para anular facturas
            if (!Permisos.hasPermission(session, 1300)) {
                // A user holding only 1301 may annul only an invoice whose stored issue date is
                // today.
                if (!Permisos.hasPermission(session, 1301)) {
                    throw new AppException("No tiene permiso para anular facturas-de-compra.");
                }

                // Se asume que la factura es FECHA ACTUAL
                if (!(DateFormatter.isToday(fc.fechaEmision))) {
                    throw new AppException("No tiene permiso para anular factura-de-compra de fecha no actual.");
                }
            }

            // Si está mencionada en algún pago entonces no podemos anularla!
            if (DbHelper.exists(session, "SELECT * FROM DetallePagoC WHERE IdDoc=" + fc.idDoc)) {
                throw new AppException("La Factura-de-compra registra Pagos. No se eliminará.");
            }

            // Desvinculamos los vales de stock asociados a la FC
            Vector annulVouchers = ValeStockManager.unlinkPurchaseVouchers(session, fc.idDoc);

            // Borramos la factura...
            borrarFactura(session, numero, tipo);

            // ...y la volvemos a crear como anulada
            fc.idDoc = crearFacturaAnulada(session, numero, tipo, fc.fechaEmision, fc.idPeriodoContable);

            // Anulamos los VS que mencionan a esta FC que acaba de anularse.
            ValeStockManager.annulVouchersForPurchase(session, annulVouchers, fc.idDoc, fc.numero, fc.tipo);

            // Marcamos el último registro de eliminación como anulación
            DeletedDocDao.markLastAsAnnulled(session);

            // Hasta aqui...
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    };

    // Cambiamos el Numero de la factura (no puede estar repetida)
    public void cambiarNumero(DbSession session, long nDoc, int tipoDoc, int nuevoNumero) throws AppException {
        // Renumbers without leaving anything behind under the old number; the work is
        // actualizarNumero with actualizar false.
        try {
            DbHelper.begin(session);
            Permisos.checkLevel(session, 0);

            actualizarNumero(session, nDoc, tipoDoc, nuevoNumero, false);

            // Hasta aqui...
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    };

    /**
     * Same as cambiarNumero, except that when actualizar is true an annulled invoice is created
     * under the old number so that number stays taken.
     */
    public void cambiarNumeroYActualizar(DbSession session, long nDoc, int tipoDoc, int nuevoNumero, boolean actualizar) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.checkLevel(session, 0);

            actualizarNumero(session, nDoc, tipoDoc, nuevoNumero, actualizar);

            // Hasta aqui...
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Moves the invoice to nuevoNumero in FacturaCC, DetalleFCC, ImpDetFCC, RetDetFCC and the DTC
     * row, keeping its type and DTC id. Scheduled payments, guide links and references are keyed
     * only by the DTC id, so they need no change. Passing the current number fails the duplicate
     * check, because the invoice finds itself.
     */
    static void actualizarNumero(DbSession session, long nDoc, int tipoDoc, int nuevoNumero, boolean actualizar) throws SQLException, AppException {
        TaxDocument fc = leerFactura(session, nDoc, tipoDoc);
        if (fc == null) throw new AppException("La factura-de-compra indicada YA NO EXISTE.");

        // Cuidamos que el nuevo número no esté repetido
        if (existeFacturaCompra(session, nuevoNumero, tipoDoc)) {
            throw new AppException("Ya hay una factura-de-compra registrada con el número " + nuevoNumero);
        }

        // Ahora sí ponemos el nuevo número
        DbHelper.executeUpdate(session, "UPDATE FacturaCC SET Numero=" + nuevoNumero + " WHERE Numero=" + nDoc + " AND Tipo=" + tipoDoc);
        DbHelper.executeUpdate(session, "UPDATE DetalleFCC SET NDoc=" + nuevoNumero + " WHERE NDoc=" + nDoc + " AND TipoDoc=" + tipoDoc);
        DbHelper.executeUpdate(session, "UPDATE ImpDetFCC SET NDoc=" + nuevoNumero + " WHERE NDoc=" + nDoc + " AND TipoDoc=" + tipoDoc);
        DbHelper.executeUpdate(session, "UPDATE RetDetFCC SET NDoc=" + nuevoNumero + " WHERE NDoc=" + nDoc + " AND TipoDoc=" + tipoDoc);
        // nuevoNumero is widened to long for the DTC update; the DTC id itself stays the same.
        DteImporter.updatePurchaseDocumentNumber(session, fc.idDoc, (long) nuevoNumero, tipoDoc);

        // Si se pide, creamos una FC anulada con el número anterior
        if (actualizar) {
            // The placeholder takes the old number, with the invoice's issue date and period, and
            // receives a DTC id of its own.
            crearFacturaAnulada(session, nDoc, tipoDoc, fc.fechaEmision, fc.idPeriodoContable);
        }
    }

    // Cambiamos el tipo de la fc (no puede estar repetida)
    public void cambiarTipo(DbSession session, long nDoc, int tipoDoc, int nuevoTipo) throws AppException {
        // Moves the invoice to nuevoTipo in the same tables actualizarNumero touches, keeping the
        // number and the DTC id. An existing invoice with that number and the new type blocks the
        // change, and so does passing the current type.
        try {
            DbHelper.begin(session);
            Permisos.checkLevel(session, 0);

            TaxDocument fc = leerFactura(session, nDoc, tipoDoc);
            if (fc == null) throw new AppException("La factura-de-compra indicada YA NO EXISTE.");

            // Cuidamos que no esté repetida
            if (existeFacturaCompra(session, nDoc, nuevoTipo)) {
                throw new AppException("Ya hay una factura-de-compra de ese tipo con el número " + nDoc);
            }

            // Ahora sí ponemos el nuevo tipo
            DbHelper.executeUpdate(session, "UPDATE FacturaCC SET Tipo=" + nuevoTipo + " WHERE Numero=" + nDoc + " AND Tipo=" + tipoDoc);
            DbHelper.executeUpdate(session, "UPDATE DetalleFCC SET TipoDoc=" + nuevoTipo + " WHERE NDoc=" + nDoc + " AND TipoDoc=" + tipoDoc);
            DbHelper.executeUpdate(session, "UPDATE ImpDetFCC SET TipoDoc=" + nuevoTipo + " WHERE NDoc=" + nDoc + " AND TipoDoc=" + tipoDoc);
            DbHelper.executeUpdate(session, "UPDATE RetDetFCC SET TipoDoc=" + nuevoTipo + " WHERE NDoc=" + nDoc + " AND TipoDoc=" + tipoDoc);
            // The DTC row keeps its number and takes the new type.
            DteImporter.updatePurchaseDocumentNumber(session, fc.idDoc, nDoc, nuevoTipo);

            // Hasta aqui...
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    };
}
