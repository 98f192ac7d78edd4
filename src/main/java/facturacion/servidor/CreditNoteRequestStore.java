/*
 * Stores and manages credit-note requests in four tables: the SolicitudNCV header, DetalleSolNCV
 * lines, ImpDetSolNCV per-line taxes, and CuadreSolNCV balance links that point each line at an
 * invoice, boleta or debit-note line. Each public method follows the same order: open a
 * transaction (or a read with DbHelper.beginRead), call Permisos.verificarAcceso, run the static
 * loaders or writers, then commit or end the read. Every failure goes through
 * DbHelper.handleError. A sales-document entry in DteImporter is created, moved, renumbered and
 * deleted together with each header. Annulment replaces a request with a header-only row flagged
 * Anulada=1. Notices to other users are written through MessageService.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import reutil.AppException;
import reutil.DateFormatter;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

/**
 * The class has no fields. All state lives in the DbSession and the database, so one instance can
 * serve any number of calls. The static helpers never begin or commit a transaction, so callers
 * must wrap them in one.
 */
public class CreditNoteRequestStore {

    /**
     * Changes estadoSolicitudNC on an existing, non-annulled request and then may send notices.
     * The request is loaded before the UPDATE, so solicitud.estadoSolicitudNC still holds the
     * previous state when it is compared with the new one. For example, going from pending to
     * approved sends notices, while approving an already approved request sends none. Moving back
     * to pending never sends notices.
     */
    public void cambiarEstado(DbSession session, long numero, int tipo, int estado) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.verificarAcceso(session, 0);

            // 1) verificar que existe la solicitud y no está anulada
            facturacion.ent.TaxDocument solicitud = loadWithDetails(session, numero, tipo);
            // loadWithDetails returns null when no header row matches numero and tipo. In that
            // case the state change is refused before anything is written.
            if (solicitud == null) {
                throw new AppException("YA NO EXISTE la " + facturacion.ent.DocumentType.nombre(tipo) + " N\u00B0" + numero);
            }
            // An annulled request is only a placeholder row, so its state may not be changed.
            if (solicitud.anulada == 1) {
                throw new AppException("La " + facturacion.ent.DocumentType.nombre(tipo) + " N\u00B0" + numero + " está ANULADA");
            }

            // 2) actualizar estado
            DbHelper.execute(session, "UPDATE SolicitudNCV SET estadoSolicitudNC=" + estado + " WHERE numero=" + numero + " AND tipo=" + tipo);

            // 3) enviar mensajes si acaba de ser aprobada o rechazada
            if (estado != facturacion.ent.TaxDocument.ESTADO_PENDIENTE && estado != solicitud.estadoSolicitudNC) {
                // enviar avisos si hay usuarios configurados para recibir los mensajes
                reutil.DataTable usuarios = DbHelper.query(session,
                        "SELECT nick, avisoSolNCAprob FROM Usuario " +
                        "WHERE avisoSolNCAprob=1 OR " +
                        "(avisoSolNCAprobPropia=1 AND nick='" + solicitud.idUsuarioAgregador + "')");
                // Each row is either a user subscribed to all approval notices (avisoSolNCAprob=1)
                // or the request's creator when that user subscribed only to notices about their
                // own requests. Column 1 tells these two cases apart below.
                for (int j = 0; j < usuarios.rowCount(); j++) {
                    String nick = "" + usuarios.getValue(j, 0);
                    // The comparison ignores case, which matches how nicks are compared elsewhere
                    // in this class.
                    if (nick.equalsIgnoreCase(session.user)) {
                        // no enviar aviso al mismo usuario que se encuentra viendo la solicitud
                        continue;
                    }
                    // If aviso is 0, the row can only have come from the own-requests clause of
                    // the query, so the recipient is the creator.
                    int aviso = usuarios.getInt(j, 1);
                    // Any non-pending state other than ESTADO_APROBADA is treated as a rejection
                    // here.
                    if (estado == facturacion.ent.TaxDocument.ESTADO_APROBADA) {
                        // enviar mensaje de aviso de aprobación

                        if (aviso == 0 || nick.equalsIgnoreCase(solicitud.idUsuarioAgregador)) {
                            // solo enviar mensaje al usuario que registró la solicitud
                            MessageService.insert(session, new reutil.MensajeAviso(
                                    "Su Solicitud de Nota de Crédito fue APROBADA, N\u00B0" + solicitud.numero, nick, 1,
                                    solicitud.numero, solicitud.tipo, -1));
                        } else {
                            // verificar que el usuario tenga permiso para ver esta solicitud
                            if (Permisos.tienePermiso(session, 907)) {
                                // Permission 907 is checked against the session, that is the user
                                // making the change, not the recipient. Its result is therefore
                                // the same for every user in this loop.
                                MessageService.insert(session, new reutil.MensajeAviso(
                                        "Solicitud de Nota de Crédito APROBADA, N\u00B0" + solicitud.numero, nick, 1,
                                        solicitud.numero, solicitud.tipo, -1));
                            }
                        }

                    } else {
                        // enviar mensaje de aviso de rechazo
                        if (nick.equalsIgnoreCase(solicitud.idUsuarioAgregador)) {
                            // solo enviar mensaje al usuario que registró la solicitud
                            MessageService.insert(session, new reutil.MensajeAviso(
                                    "Su Solicitud de Nota de Crédito fue RECHAZADA, N\u00B0" + solicitud.numero, nick, 1,
                                    solicitud.numero, solicitud.tipo, -1));
                        }
                    }
                }
            }

            // The commit comes after both the state UPDATE and the notice inserts, so they become
            // visible together or, on failure, not at all.
            DbHelper.commit(session);
        } catch (Exception ex) {
            // Every failure is handed to DbHelper.handleError, whose result is rethrown. This
            // includes the AppExceptions thrown above for missing or annulled requests.
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Returns true when a header row exists for that number and type; detail tables are not looked
     * at. cambiarNumero uses it to refuse a target number that is already taken.
     */
    static boolean existe(DbSession session, long numero, int tipo) throws SQLException {
        return DbHelper.exists(session, "SELECT Numero FROM SolicitudNCV WHERE Numero=" + numero + " AND Tipo=" + tipo);
    }

    /**
     * Read-only load of the header with all lines, their taxes and balance links. It returns
     * whatever loadWithDetails returns, including null for a missing request, and closes the read
     * before returning.
     */
    public facturacion.ent.TaxDocument getWithDetails(DbSession session, long numero, int tipo) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.verificarAcceso(session, 0);

            facturacion.ent.TaxDocument solicitud = loadWithDetails(session, numero, tipo);

            DbHelper.endRead(session);
            return solicitud;
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Loads a request and, for each product line that has at least one balance link, copies the
     * referenced line's quantity, price and total into cantidadRef, precioRef and totalRef. This
     * lets a caller compare what is being credited with what was originally billed. Null is
     * returned for a missing request and for the MODALIDAD_MONTO and MODALIDAD_ANULACION
     * modalities, where no line values are filled.
     */
    public facturacion.ent.TaxDocument getWithReferences(DbSession session, long numero, int tipo) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.verificarAcceso(session, 0);

            facturacion.ent.TaxDocument solicitud = loadWithDetails(session, numero, tipo);

            // endRead is called before this early return too, so the read is closed on every path
            // that does not throw.
            if (solicitud == null || solicitud.modalidad == facturacion.ent.TaxDocument.MODALIDAD_MONTO ||
                    solicitud.modalidad == facturacion.ent.TaxDocument.MODALIDAD_ANULACION) {
                DbHelper.endRead(session);
                return null;
            }

            // obtener por cada detalle los valores del detalle referenciado
            // en la factura, boleta o nota de débito
            for (int i = 0; i < solicitud.detalles.size(); i++) {
                facturacion.ent.DetalleDocumento detalle = (facturacion.ent.DetalleDocumento) solicitud.detalles.get(i);
                // Lines that are not products, or that have no balance link, keep their reference
                // fields untouched.
                if (!facturacion.ent.Product.esProducto(detalle.tipo) || detalle.cuadres.size() == 0) {
                    continue;
                }
                // Only the first link is used. readDetail orders links by nSubItem, so this is the
                // one with the lowest sub-item; any further links do not affect the reference
                // values.
                facturacion.ent.DetailBalance cuadre = (facturacion.ent.DetailBalance) detalle.cuadres.get(0);
                facturacion.ent.DetalleDocumento detalleRef;
                facturacion.ent.TaxDocument docRef;
                // The source document is chosen by precedence: an invoice if nDocF > 0, else a
                // boleta if nDocB > 0, else a debit note. For example, nDocF=0 and nDocB=15 loads
                // line nItemB of boleta 15.
                if (cuadre.nDocF > 0) {
                    detalleRef = InvoiceService.cargarDetalle(session, cuadre.nDocF, cuadre.tipoDocF, cuadre.nItemF);
                    docRef = InvoiceService.cargarDocumento(session, cuadre.nDocF, cuadre.tipoDocF);
                } else if (cuadre.nDocB > 0) {
                    detalleRef = BoletaService.loadDetalleItem(session, cuadre.nDocB, cuadre.tipoDocB, cuadre.nItemB);
                    docRef = BoletaService.loadBoletaHeader(session, cuadre.nDocB, cuadre.tipoDocB);
                } else {
                    detalleRef = DebitNoteService.loadDetailLine(session, cuadre.nDocND, cuadre.tipoDocND, cuadre.nItemND);
                    docRef = DebitNoteService.readNoteHeader(session, cuadre.nDocND, cuadre.tipoDocND);
                }
                // The referenced line's prices are recalculated with its own document's factor,
                // gross flag and VAT percentage, so the values copied below are on that document's
                // terms.
                detalleRef.recalcularPrecios(docRef.factorCalculo, docRef.montosBrutos, docRef.totales.porcIva);
                detalle.cantidadRef = detalleRef.cantidad;
                // MontosBrutos=1 selects gross reference values and anything else selects net
                // ones. This keeps the reference values in the same basis as the request's own
                // prices.
                if (solicitud.montosBrutos == 1) {
                    detalle.precioRef = detalleRef.precioRefBruto;
                    detalle.totalRef = detalleRef.totalCalculadoBruto;
                } else {
                    detalle.precioRef = detalleRef.precioRefNeto;
                    detalle.totalRef = detalleRef.totalCalculadoNeto;
                }
            }

            DbHelper.endRead(session);
            return solicitud;
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Header-only read that skips lines, taxes and links. It returns null when no row matches.
     */
    public facturacion.ent.TaxDocument getHeader(DbSession session, long numero, int tipo) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.verificarAcceso(session, 0);

            facturacion.ent.TaxDocument solicitud = loadHeader(session, numero, tipo);

            DbHelper.endRead(session);
            return solicitud;
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Builds a DetalleDocumento from the current row of rs, which belongs to a DetalleSolNCV
     * query, and then fills its taxes and balance links. Those two lookups run on a new Statement.
     * In JDBC, executing on the caller's statement would close rs and end the caller's loop.
     */
    static facturacion.ent.DetalleDocumento readDetail(DbSession session, ResultSet rs) throws SQLException {
        facturacion.ent.DetalleDocumento detalle = new facturacion.ent.DetalleDocumento();
        // DATOS GENERALES DEL DETALLE
        detalle.nDoc = rs.getInt("nDoc");
        detalle.tipoDoc = rs.getInt("tipoDoc");
        detalle.nItem = rs.getInt("NItem");

        detalle.cantidad = rs.getBigDecimal("Cantidad");
        detalle.idProducto = rs.getInt("IdProducto");
        detalle.codigo = rs.getString("Codigo");
        detalle.unidad = rs.getString("Unidad");
        detalle.descripcion = rs.getString("Descripcion");
        detalle.precio = rs.getBigDecimal("Precio");
        detalle.precioBruto = rs.getBigDecimal("PrecioBruto");
        detalle.precioNEX = rs.getBigDecimal("PrecioNEX");
        detalle.precioEnPorc = rs.getBigDecimal("PrecioEnPorc");
        detalle.precioSobreQue = rs.getInt("PrecioSobreQue");
        detalle.porcDescuento = rs.getBigDecimal("PorcDescuento");
        // MontoDescuento and PrecioTotal are read with getLong and wrapped in BigDecimal, so they
        // load as whole numbers. The other price columns keep their decimals through
        // getBigDecimal.
        detalle.montoDescuento = new BigDecimal(rs.getLong("MontoDescuento"));
        detalle.precioTotal = new BigDecimal(rs.getLong("PrecioTotal"));
        detalle.precioTotalBruto = rs.getBigDecimal("PrecioTotalBruto");
        detalle.precioTotalNEX = rs.getBigDecimal("PrecioTotalNEX");
        detalle.infoImpuestos.exento = rs.getInt("Exento");
        detalle.tipo = rs.getInt("Tipo");

        // These line-level document references are separate from the per-sub-item references held
        // in cuadres below.
        detalle.nDocF = rs.getInt("nDocF");
        detalle.tipoDocF = rs.getInt("tipoDocF");
        detalle.nDocB = rs.getInt("nDocB");
        detalle.tipoDocB = rs.getInt("tipoDocB");

        // IMPUESTOS DEL DETALLE
        Statement stmt = DbHelper.createStatement(session);
        // Taxes are matched on the line's full key: NDoc, TipoDoc and NItem.
        ResultSet rsImp = stmt.executeQuery("SELECT * FROM ImpDetSolNCV WHERE " +
                "NDoc=" + detalle.nDoc + " AND TipoDoc=" + detalle.tipoDoc +
                " AND NItem=" + detalle.nItem);
        while (rsImp.next()) {
            facturacion.ent.ImpuestoDetalle impuesto = new facturacion.ent.ImpuestoDetalle();
            impuesto.idImpuesto = rsImp.getInt("IdImpuesto");
            impuesto.codigoSII = rsImp.getString("CodigoSII");
            impuesto.nombre = rsImp.getString("Nombre");
            impuesto.porcentaje = rsImp.getBigDecimal("Porcentaje");
            detalle.infoImpuestos.impuestos.add(impuesto);
        }
        // The tax result set is closed before the same statement runs the next query.
        rsImp.close();

        // TABLA DE CUADRES DEL DETALLE
        ResultSet rsCuadre = stmt.executeQuery("SELECT * FROM CuadreSolNCV WHERE " +
                "nDoc=" + detalle.nDoc + " AND tipoDoc=" + detalle.tipoDoc +
                " AND nItem=" + detalle.nItem + " ORDER BY nSubItem");
        // The key fields are copied from the line instead of being read from the row; the WHERE
        // clause already guarantees they are equal. The ORDER BY nSubItem fixes the list order
        // that getWithReferences relies on.
        while (rsCuadre.next()) {
            facturacion.ent.DetailBalance cuadre = new facturacion.ent.DetailBalance();
            cuadre.nDoc = detalle.nDoc;
            cuadre.tipoDoc = detalle.tipoDoc;
            cuadre.nItem = detalle.nItem;
            cuadre.nSubItem = rsCuadre.getInt("nSubItem");
            cuadre.nDocF = rsCuadre.getInt("nDocF");
            cuadre.tipoDocF = rsCuadre.getInt("tipoDocF");
            cuadre.nItemF = rsCuadre.getInt("nItemF");
            cuadre.nDocB = rsCuadre.getInt("nDocB");
            cuadre.tipoDocB = rsCuadre.getInt("tipoDocB");
            cuadre.nItemB = rsCuadre.getInt("nItemB");
            cuadre.nDocND = rsCuadre.getInt("nDocND");
            cuadre.tipoDocND = rsCuadre.getInt("tipoDocND");
            cuadre.nItemND = rsCuadre.getInt("nItemND");
            cuadre.cantidad = rsCuadre.getBigDecimal("cantidad");
            detalle.cuadres.add(cuadre);
        }
        // Closing the statement also closes rsCuadre, its last open result set.
        stmt.close();

        return detalle;
    }

    /**
     * Loads the header through loadHeader, then every DetalleSolNCV row ordered by NItem.
     * readDetail loads each line's taxes and links, which costs two extra queries per line.
     */
    static facturacion.ent.TaxDocument loadWithDetails(DbSession session, long numero, int tipo) throws SQLException {
        facturacion.ent.TaxDocument solicitud = loadHeader(session, numero, tipo);

        // DETALLES DE LA SOLICITUD DE NOTA DE CRÉDITO
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT * FROM DetalleSolNCV WHERE " +
                "NDoc=" + numero + " AND TipoDoc=" + tipo + " ORDER BY NItem");
        while (rs.next()) {
            facturacion.ent.DetalleDocumento detalle = readDetail(session, rs);
            solicitud.detalles.add(detalle);
        }
        stmt.close();


        return solicitud;
    }

    /**
     * Reads the one SolicitudNCV row keyed by Numero and Tipo into a new TaxDocument. It returns
     * null when there is no such row, and the statement is closed on both paths. The amount
     * columns descuento, recargo, Neto, Exento, Iva, ImpAdic and Monto are read with getLong,
     * while their NEX and Bruto variants and MontoPagado keep decimals.
     */
    static facturacion.ent.TaxDocument loadHeader(DbSession session, long numero, int tipo) throws SQLException {
        facturacion.ent.TaxDocument solicitud = new facturacion.ent.TaxDocument();

        // ENCABEZADO DE LA SOLICITUD DE NOTA DE CRÉDITO
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT * FROM SolicitudNCV " +
                "WHERE Numero=" + numero + " AND Tipo=" + tipo);
        if (rs.next()) {
            // numero and tipo come from the arguments, not the row; they are equal because of the
            // WHERE clause.
            solicitud.tipo = tipo;
            solicitud.numero = numero;
            solicitud.idDoc = rs.getInt("IdDoc");
            solicitud.idCliente = rs.getInt("IdCliente");
            solicitud.modalidad = rs.getInt("modalidad");
            solicitud.idSucursal = rs.getInt("idSucursal");
            solicitud.fechaEmision = reutil.DateValue.fromResultSet(rs, "FechaEmision");
            solicitud.fechaVencimiento = reutil.DateValue.fromResultSet(rs, "FechaVencimiento");
            solicitud.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
            solicitud.fechaRegistro = reutil.DateValue.fromResultSet(rs, "fechaRegistro");
            solicitud.horaRegistro = reutil.SqlTime.fromResultSet(rs, "horaRegistro");
            solicitud.totales.descuento = new BigDecimal(rs.getLong("descuento"));
            solicitud.totales.descuentoNEX = rs.getBigDecimal("descuentoNEX");
            solicitud.totales.descuentoBruto = rs.getBigDecimal("descuentoBruto");
            solicitud.totales.recargo = new BigDecimal(rs.getLong("recargo"));
            solicitud.totales.recargoNEX = rs.getBigDecimal("recargoNEX");
            solicitud.totales.recargoBruto = rs.getBigDecimal("recargoBruto");
            solicitud.totales.neto = new BigDecimal(rs.getLong("Neto"));
            solicitud.totales.exento = new BigDecimal(rs.getLong("Exento"));
            solicitud.totales.iva = new BigDecimal(rs.getLong("Iva"));
            solicitud.totales.impAdic = new BigDecimal(rs.getLong("ImpAdic"));
            solicitud.totales.monto = new BigDecimal(rs.getLong("Monto"));
            solicitud.montoPagado = rs.getBigDecimal("MontoPagado");
            solicitud.cancelada = rs.getInt("Cancelada");
            solicitud.anulada = rs.getInt("Anulada");
            solicitud.facturas = rs.getString("Facturas");
            solicitud.ordenCompra = rs.getString("OrdenCompra");

            // The PA_ payment columns are not part of the header INSERT. insertar and modificar
            // write them with a separate UPDATE.
            solicitud.condicionPago = rs.getString("PA_condicionPago");
            solicitud.formaPago = rs.getInt("PA_formaPago");
            solicitud.medioPago = rs.getString("PA_medioPago");
            solicitud.codigoTerminosPago = rs.getString("PA_codigoTerminosPago");
            solicitud.descripcionTerminosPago = rs.getString("PA_descripcionTerminosPago");
            solicitud.diasPago = rs.getInt("PA_diasPago");

            solicitud.receptor.rut = rs.getString("RE_rut");
            solicitud.receptor.nombre = rs.getString("RE_nombre");
            solicitud.receptor.giro = rs.getString("RE_giro");
            solicitud.receptor.direccion = rs.getString("RE_direccion");
            solicitud.receptor.comuna = rs.getString("RE_comuna");
            solicitud.receptor.idComuna = rs.getInt("RE_idComuna");
            solicitud.receptor.ciudad = rs.getString("RE_ciudad");
            solicitud.receptor.fono = rs.getString("RE_fono");
            solicitud.receptor.fax = rs.getString("RE_fax");
            solicitud.receptor.celular = rs.getString("RE_celular");

            solicitud.despachoA = rs.getString("DespachoA");
            solicitud.atencion = rs.getString("Atencion");
            solicitud.comentario = rs.getString("Comentario");
            solicitud.textoCorreccion = rs.getString("TextoCorreccion");
            solicitud.totales.porcIva = rs.getBigDecimal("PorcIva");
            solicitud.montosBrutos = rs.getInt("MontosBrutos");

            solicitud.idPeriodoContable = rs.getInt("idPeriodoContable");
            solicitud.idCentroCosto = rs.getInt("IdCentroCosto");
            solicitud.idVendedor = rs.getInt("IdVendedor");

            // After desasociarNotaCredito sets these columns to NULL, JDBC getInt returns 0 for
            // them.
            solicitud.numeroNC = rs.getInt("numeroNC");
            solicitud.tipoNC = rs.getInt("tipoNC");

            // estadoSolicitudNC is 0 while the request is pending; modificar relies on that value.
            solicitud.estadoSolicitudNC = rs.getInt("estadoSolicitudNC");
            solicitud.obsSolicitanteNC = rs.getString("obsSolicitanteNC");
            solicitud.obsRevisadorSolNC = rs.getString("obsRevisadorSolNC");
        } else {
            stmt.close();
            return null;
        }
        stmt.close();

        return solicitud;
    }

    /**
     * Updates only the editable parts of a request: dates, accounting period, texts, cost center,
     * seller, purchase order, branch, payment terms and product-line descriptions. Amounts,
     * quantities, taxes and balance links are never rewritten here. The order of steps is:
     * prepararGrabacion, reload the stored copy, stale-copy check, permission check, date-block
     * checks, branch move in DteImporter, and finally the UPDATEs.
     */
    public void modificar(DbSession session, facturacion.ent.TaxDocument solicitud) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.verificarAcceso(session, 0);

            solicitud.prepararGrabacion();

            // 1) recuperar la solicitud y verificar que existe y ID de empresa y estado de anulación
            facturacion.ent.TaxDocument existente = loadWithDetails(session, solicitud.numero, solicitud.tipo);
            // The stored copy is reloaded inside this transaction, so the checks below see current
            // data.
            if (existente == null) {
                throw new AppException("La solicitud de nota de crédito " + solicitud.numero + " ya no existe.");
            }
            // anular deletes a request and reinserts it with a new idDoc. A caller still holding
            // the pre-annulment copy therefore fails this check, as does one whose copy has a
            // different anulada flag.
            if (existente.idDoc != solicitud.idDoc || existente.anulada != solicitud.anulada) {
                throw AppException.documentoModificado();
            }

            // 2) validar permisos y estado de la solicitud
            if (!Permisos.tienePermiso(session, 907)) {
                // Permission 907 allows editing any request. Permission 906 allows editing only
                // requests the user created, and only while they are pending. A user with neither
                // permission is refused.
                if (Permisos.tienePermiso(session, 906)) {
                    // si el usuario solo tiene permiso para modificar solicitudes propias,
                    // la solicitud debe haber sido registrada por él
                    if (existente.idUsuarioAgregador.compareToIgnoreCase(session.user) != 0) {
                        throw new AppException("No tiene permiso para modificar solicitud de nota de crédito no registrada por usted.");
                    }
                    // el usuario solo puede modificar solicitudes propias SOLO antes de que sean aceptadas o rechazadas
                    if (existente.estadoSolicitudNC != 0) {
                        throw new AppException("La solicitud de nota de crédito YA FUE ACEPTADA O RECHAZADA. No puede modificarla.");
                    }
                } else {
                    throw new AppException("No tiene permiso para modificar solicitudes de nota de crédito.");
                }
            }

            // 3) verificar bloqueos de documentos para la fecha y sucursal propuestas y las anteriores
            if (solicitud.fechaEmision.comparar(existente.fechaEmision) != 0) {
                // When the date changes, both the new and the old date-and-branch pairs are
                // checked. The same pair of checks runs when only the branch changes. If neither
                // changes, no block check runs.
                BlockExceptionService.isDateBlocked(session, solicitud.tipo, solicitud.fechaEmision, solicitud.idSucursal);
                BlockExceptionService.isDateBlocked(session, solicitud.tipo, existente.fechaEmision, existente.idSucursal);
            } else if (solicitud.idSucursal != existente.idSucursal) {
                BlockExceptionService.isDateBlocked(session, solicitud.tipo, solicitud.fechaEmision, solicitud.idSucursal);
                BlockExceptionService.isDateBlocked(session, solicitud.tipo, existente.fechaEmision, existente.idSucursal);
            }

            // DteImporter receives the old and the new branch even when they are equal.
            DteImporter.changeSalesDocumentBranch(session, solicitud.getDocumentRef(), existente.idSucursal, solicitud.idSucursal);

            // 4) actualizar encabezado de solicitud de nota de crédito
            ejecutar(session, "UPDATE SolicitudNCV SET " +
                    "FechaEmision='" + DateFormatter.toSql(solicitud.fechaEmision) + "', " +
                    "FechaVencimiento='" + DateFormatter.toSql(solicitud.fechaVencimiento) + "'," +
                    "IdPeriodoContable=" + solicitud.idPeriodoContable + "," +
                    "TextoCorreccion=?," +
                    "Atencion=?," +
                    "Comentario=?," +
                    "DespachoA=?," +
                    "Facturas=?," +
                    "IdCentroCosto=" + solicitud.idCentroCosto + "," +
                    "IdVendedor=" + solicitud.idVendedor + "," +
                    "OrdenCompra=?," +
                    "idSucursal=" + solicitud.idSucursal +
                    " WHERE Numero=" + solicitud.numero +
                    " AND Tipo=" + solicitud.tipo,
                    new Object[] {
                        solicitud.textoCorreccion,
                        solicitud.atencion,
                        solicitud.comentario,
                        solicitud.despachoA,
                        solicitud.facturas,
                        solicitud.ordenCompra
                    });

            // Payment terms are written with a second UPDATE that has the same shape as the one
            // insertar uses. The parameter array must follow the order of the ? placeholders.
            ejecutar(session, "UPDATE SolicitudNCV SET " +
                    "PA_CondicionPago=?, " +
                        "PA_FormaPago=" + solicitud.formaPago + ", " +
                        "PA_CodigoTerminosPago=?, " +
                        "PA_DescripcionTerminosPago=?" +
                        ", PA_DiasPago=" + solicitud.diasPago +
                        ", PA_MedioPago=?" +
                    " WHERE Numero=" + solicitud.numero +
                    " AND Tipo=" + solicitud.tipo,
                    new Object[] {
                        solicitud.condicionPago,
                        solicitud.codigoTerminosPago,
                        solicitud.descripcionTerminosPago,
                        solicitud.medioPago
                    });

            // 5) actualizar las descripciones de los detalles de solicitud de nota de crédito
            for (int i = 0; i < solicitud.getDetalles().size(); i++) {
                // The UPDATE matches on detalle.nItem from the caller's copy. That value must
                // therefore be the NItem stored for the line, as readDetail loads it.
                facturacion.ent.DetalleDocumento detalle = (facturacion.ent.DetalleDocumento)solicitud.getDetalles().get(i);
                // Only product lines get their descriptions updated; other line types keep the
                // stored text.
                if (!facturacion.ent.Product.esProducto(detalle.tipo)) {
                    continue;
                }
                // DescripcionNorm is recomputed from the new text with Util.normalizar, so the two
                // columns stay consistent.
                ejecutar(session, "UPDATE DetalleSolNCV SET " +
                        "Descripcion=?," +
                        "DescripcionNorm=?" +
                        " WHERE NDoc=" + solicitud.numero +
                        " AND TipoDoc=" + solicitud.tipo +
                        " AND NItem=" + detalle.nItem,
                        new Object[] { detalle.descripcion, Util.normalizar(detalle.descripcion) });
            }

            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Deletes a request completely, including its annulled placeholder if it is one. Permission
     * 907 may delete any request and 906 only the user's own. Unlike modificar, there is no check
     * that the request is still pending.
     */
    public void eliminar(DbSession session, long numero, int tipo) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.verificarAcceso(session, 0);

            facturacion.ent.TaxDocument solicitud = loadHeader(session, numero, tipo);
            if (solicitud == null) {
                throw new AppException("La solicitud de nota de crédito " + numero + " ya no existe.");
            }

            if (!Permisos.tienePermiso(session, 907)) {
                if (Permisos.tienePermiso(session, 906)) {
                    // verificar que sea del mismo usuario
                    if (solicitud.idUsuarioAgregador.compareToIgnoreCase(session.user) != 0) {
                        // el usuario solo puede eliminar solicitudes propias
                        throw new AppException("No tiene permiso para eliminar solicitud de nota de crédito no registrada por usted.");
                    }
                } else {
                    throw new AppException("No tiene permiso para eliminar solicitudes de nota de crédito.");
                }
            }

            // The request's stored date and branch, not caller-supplied values, decide the block
            // check inside borrar.
            borrar(session, solicitud);

            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * First runs the date-block check for the request's date and branch. It then deletes links,
     * taxes, lines and header in that order, children before the parent, and finally the
     * DteImporter entry. It does not commit; the caller's transaction makes the whole removal
     * atomic.
     */
    static void borrar(DbSession session, facturacion.ent.TaxDocument solicitud) throws SQLException, AppException {
        BlockExceptionService.isDateBlocked(session, solicitud.tipo, solicitud.fechaEmision, solicitud.idSucursal);

        DbHelper.execute(session, "DELETE FROM CuadreSolNCV WHERE nDoc=" + solicitud.numero +
                " AND tipoDoc=" + solicitud.tipo);
        DbHelper.execute(session, "DELETE FROM ImpDetSolNCV WHERE nDoc=" + solicitud.numero +
                " AND tipoDoc=" + solicitud.tipo);
        DbHelper.execute(session, "DELETE FROM DetalleSolNCV WHERE nDoc=" + solicitud.numero +
                " AND tipoDoc=" + solicitud.tipo);
        DbHelper.execute(session, "DELETE FROM SolicitudNCV WHERE Numero=" + solicitud.numero +
                " AND Tipo=" + solicitud.tipo);

        DteImporter.deleteSalesDocument(session, solicitud.getDocumentRef(), solicitud.idSucursal);
    }

    /**
     * Creates a request and returns its number. A positive idOp acts as an idempotency key. For
     * example, a retry with idOp 77 that was already stored as request 1203 returns 1203 without
     * inserting again. An idOp of 0 or less always inserts.
     */
    public long agregar(DbSession session, facturacion.ent.TaxDocument solicitud) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.verificarAcceso(session, 0);

            solicitud.prepararGrabacion();

            // Either 907 or 906 allows creating requests.
            if (!Permisos.tienePermiso(session, 907) && !Permisos.tienePermiso(session, 906)) {
                throw new AppException("No tiene permiso para agregar solicitudes de nota de crédito.");
            }

            // si la operación ya fue registrada, retornar el número
            // de la solicitud previamente registrada
            if (solicitud.idOp > 0) {
                reutil.DataTable tabla = DbHelper.query(session, "SELECT numero FROM SolicitudNCV WHERE idOp=" + solicitud.idOp);
                if (tabla.rowCount() > 0) {
                    long numeroExistente = tabla.getLong(0, 0);
                    // The early return still commits, so the transaction opened above is closed.
                    DbHelper.commit(session);
                    return numeroExistente;
                }
            }

            // The creator and the registration date and time are set on the server from the
            // session and the current time, replacing any values sent by the caller.
            solicitud.idUsuarioAgregador = session.user;
            reutil.Timestamp ahora = new reutil.Timestamp();
            solicitud.fechaRegistro = ahora.getFecha();
            solicitud.horaRegistro = ahora.getHora();

            // insertar assigns solicitud.numero when it was 0, which is why the field is returned
            // after the commit.
            insertar(session, solicitud);

            DbHelper.commit(session);

            return solicitud.numero;
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Writes a complete request inside the caller's transaction. It runs the date-block check,
     * creates the DteImporter entry, recalculates totals, inserts the header, payment terms,
     * lines, taxes and links, and sends new-request notices. Balance quantities are validated line
     * by line. A failure part way relies on the caller rolling back the rows already inserted.
     */
    static void insertar(DbSession session, facturacion.ent.TaxDocument solicitud) throws AppException, SQLException {
        // Facturas is capped at 500 characters. For example, a 620-character value keeps its first
        // 497 characters plus "...", giving exactly 500.
        if (solicitud.facturas.length() > 500) {
            solicitud.facturas = solicitud.facturas.substring(0, 500 - 3) + "...";
        }

        // 1) generar el siguiente número de solicitud (si no había sido asignado)
        if (solicitud.numero == 0) {
            // A number is taken from DbHelper.nextNumber on SolicitudNCV.Numero only when none was
            // given. A nonzero number supplied by the caller is used unchanged.
            solicitud.numero = DbHelper.nextNumber(session, "SolicitudNCV", "Numero");
        }

        // The block check runs before the DteImporter entry is created.
        BlockExceptionService.isDateBlocked(session, solicitud.tipo, solicitud.fechaEmision, solicitud.idSucursal);

        // The id returned by DteImporter is stored in the header's IdDoc column. Later renumbering
        // uses it through cambiarNumero.
        solicitud.idDoc = DteImporter.insertSalesDocument(session, solicitud.getDocumentRef(), solicitud.idSucursal);

        // 2) recalcular totales de la solicitud
        solicitud.recalcularTotales();

        // 3) insertar solicitud
        ejecutar(session, "INSERT INTO SolicitudNCV (Numero, Tipo, IdDoc, IdCliente, " +
                    "modalidad, FechaEmision, FechaVencimiento, Descuento, DescuentoNEX, " +
                    "DescuentoBruto, Recargo, RecargoNEX, RecargoBruto, Neto, Exento, " +
                    "Iva, ImpAdic, Monto, Facturas, OrdenCompra, DespachoA, Atencion, Comentario, " +
                    "PorcIva, IdVendedor, IdCentroCosto, IdPeriodoContable, MontosBrutos, TextoCorreccion, " +
                    "RE_rut, RE_nombre, RE_giro, RE_direccion, RE_comuna, RE_idComuna, " +
                    "RE_ciudad, RE_fono, RE_fax, RE_celular, " +
                    "idUsuarioAgregador, fechaRegistro, horaRegistro, idSucursal, idOp) VALUES (" +
                solicitud.numero + "," +
                solicitud.tipo + "," +
                solicitud.idDoc + "," +
                solicitud.idCliente + "," +
                solicitud.modalidad + "," +
                "'" + DateFormatter.toSql(solicitud.fechaEmision) + "'," +
                "'" + DateFormatter.toSql(solicitud.fechaVencimiento) + "'," +
                solicitud.totales.descuento + "," +
                solicitud.totales.descuentoNEX + "," +
                solicitud.totales.descuentoBruto + "," +
                solicitud.totales.recargo + "," +
                solicitud.totales.recargoNEX + "," +
                solicitud.totales.recargoBruto + "," +
                solicitud.totales.neto + "," +
                solicitud.totales.exento + "," +
                solicitud.totales.iva + "," +
                solicitud.totales.impAdic + "," +
                solicitud.totales.monto + "," +
                "?," +
                "?," +
                "?," +
                "?," +
                "?," +
                solicitud.totales.porcIva + "," +
                solicitud.idVendedor + "," +
                solicitud.idCentroCosto + "," +
                solicitud.idPeriodoContable + "," +
                solicitud.montosBrutos + "," +
                "?," +
                "?," +
                "?," +
                "?," +
                "?," +
                "?," +
                solicitud.receptor.idComuna + "," +
                "?," +
                "?," +
                "?," +
                "?," +
                reutil.SqlFormat.nullableString(solicitud.idUsuarioAgregador) + "," +
                "'" + solicitud.fechaRegistro.toSqlString() + "'," +
                solicitud.horaRegistro.toSqlValue() + "," +
                solicitud.idSucursal + "," +
                solicitud.idOp + ")",
                new Object[] {
                    solicitud.facturas,
                    solicitud.ordenCompra,
                    solicitud.despachoA,
                    solicitud.atencion,
                    solicitud.comentario,
                    solicitud.textoCorreccion,
                    solicitud.receptor.rut,
                    solicitud.receptor.nombre,
                    solicitud.receptor.giro,
                    solicitud.receptor.direccion,
                    solicitud.receptor.comuna,
                    solicitud.receptor.ciudad,
                    solicitud.receptor.fono,
                    solicitud.receptor.fax,
                    solicitud.receptor.celular
                });

        // This UPDATE needs the header row inserted just above, and it writes the same PA_ columns
        // that modificar updates.
        ejecutar(session, "UPDATE SolicitudNCV SET " +
                    "PA_CondicionPago=?, " +
                        "PA_FormaPago=" + solicitud.formaPago + ", " +
                        "PA_CodigoTerminosPago=?, " +
                        "PA_DescripcionTerminosPago=?" +
                        ", PA_DiasPago=" + solicitud.diasPago +
                        ", PA_MedioPago=?" +
                    " WHERE Numero=" + solicitud.numero +
                    " AND Tipo=" + solicitud.tipo,
                    new Object[] {
                        solicitud.condicionPago,
                        solicitud.codigoTerminosPago,
                        solicitud.descripcionTerminosPago,
                        solicitud.medioPago
                    });

        // 4) recorrer detalles (por cada ítem) de la solicitud, efectuar revisiones
        //    y grabarlos junto a sus impuestos y cuadres
        for (int i = 0; i < solicitud.getDetalles().size(); i++) {
            // Lines are written with NItem = i + 1 regardless of detalle.nItem. Their taxes and
            // links below use the same value.
            facturacion.ent.DetalleDocumento detalle = (facturacion.ent.DetalleDocumento) solicitud.getDetalles().get(i);

            // factorDescuento is stored as -1 for type-2 lines and 1 for every other type.
            int factorDescuento = 1;
            if (detalle.tipo == 2) {
                // el detalle es un descuento
                factorDescuento = -1;
            }

            // agregar este detalle a la solicitud
            ejecutar(session, "INSERT INTO DetalleSolNCV (NDoc, TipoDoc, NItem, " +
                        "Cantidad, cantidadInf, IdProducto, Codigo, Unidad, Descripcion, " +
                        "DescripcionNorm, Precio, PrecioEnPorc, PrecioSobreQue, PorcDescuento, " +
                        "MontoDescuento, PrecioTotal, Exento, Tipo, " +
                        "PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, factorDescuento, " +
                        "nDocF, tipoDocF, nDocB, tipoDocB) VALUES (" +
                    solicitud.numero + "," +
                    solicitud.tipo + "," +
                    (i + 1) + "," +
                    detalle.cantidad + "," +
                    detalle.cantidadInf + "," +
                    detalle.idProducto + "," +
                    "?," +
                    "?," +
                    "?," +
                    "?," +
                    detalle.precio + "," +
                    detalle.precioEnPorc + "," +
                    detalle.precioSobreQue + "," +
                    detalle.porcDescuento + "," +
                    detalle.montoDescuento + "," +
                    detalle.precioTotal + "," +
                    detalle.infoImpuestos.exento + "," +
                    detalle.tipo + "," +
                    detalle.precioBruto + "," +
                    detalle.precioNEX + "," +
                    detalle.precioTotalBruto + "," +
                    detalle.precioTotalNEX + "," +
                    factorDescuento + "," +
                    reutil.SqlFormat.nullableNumber(detalle.nDocF) + "," +
                    reutil.SqlFormat.nullableNumber((long) detalle.tipoDocF) + "," +
                    reutil.SqlFormat.nullableNumber(detalle.nDocB) + "," +
                    reutil.SqlFormat.nullableNumber((long) detalle.tipoDocB) + ")",
                    new Object[] {
                        detalle.codigo,
                        detalle.unidad,
                        detalle.descripcion,
                        Util.normalizar(detalle.descripcion)
                    });

            // Each tax row repeats the line key (i + 1) so readDetail can find it again.
            for (int j = 0; j < detalle.infoImpuestos.impuestos.size(); j++) {
                facturacion.ent.ImpuestoDetalle impuesto = (facturacion.ent.ImpuestoDetalle) detalle.infoImpuestos.impuestos.get(j);
                ejecutar(session, "INSERT INTO ImpDetSolNCV " +
                        "(NDoc, TipoDoc, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje) VALUES (" +
                            solicitud.numero + ", " +
                        "" + solicitud.tipo + ", " +
                        "" + (i + 1) + ", " +
                        "" + impuesto.idImpuesto + ", " +
                        "?, " +
                        "?, " +
                        "" + impuesto.porcentaje + ")",
                        new Object[] { impuesto.codigoSII, impuesto.nombre });
            }

            for (int j = 0; j < detalle.cuadres.size(); j++) {
                // Each link is validated against its source document and then stored.
                facturacion.ent.DetailBalance cuadre = (facturacion.ent.DetailBalance) detalle.cuadres.get(j);
                // verificar si cantidad pedida en solicitud
                // no sobrepasa la cantidad del documento hoja (factura, boleta o nota de débito)
                reutil.DataTable tabla;
                // The source line is looked up by the same precedence getWithReferences uses:
                // invoice, then boleta, then debit note. The header table is joined in, so a line
                // whose header no longer exists counts as missing. A missing line aborts the
                // insert with a message naming that document and item.
                if (cuadre.nDocF > 0) {
                    tabla = DbHelper.query(session, "SELECT a.idDoc, b.cantidad " +
                            "FROM FacturaV a, DetalleFV b " +
                            "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc " +
                            "AND b.nDoc=" + cuadre.nDocF + " AND b.tipoDoc=" + cuadre.tipoDocF +
                            " AND b.nItem=" + cuadre.nItemF);
                    if (tabla.rowCount() == 0) {
                        throw new AppException("YA NO EXISTE el detalle de factura referenciado!\n" +
                                "(detalle N\u00B0" + cuadre.nItemF + " de la " +
                                facturacion.ent.DocumentType.nombre(cuadre.tipoDocF) + " N\u00B0" +
                                cuadre.nDocF + ")");
                    }
                } else if (cuadre.nDocB > 0) {
                    tabla = DbHelper.query(session, "SELECT a.idDoc, b.cantidad " +
                            "FROM BoletaV a, DetalleBV b " +
                            "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc " +
                            "AND b.nDoc=" + cuadre.nDocB + " AND b.tipoDoc=" + cuadre.tipoDocB +
                            " AND b.nItem=" + cuadre.nItemB);
                    if (tabla.rowCount() == 0) {
                        throw new AppException("YA NO EXISTE el detalle de boleta referenciado!\n" +
                                "(detalle N\u00B0" + cuadre.nItemB + " de la " +
                                facturacion.ent.DocumentType.nombre(cuadre.tipoDocB) + " N\u00B0" +
                                cuadre.nDocB + ")");
                    }
                } else {
                    tabla = DbHelper.query(session, "SELECT a.idDoc, b.cantidad " +
                            "FROM NotaDV a, DetalleNDV b " +
                            "WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc " +
                            "AND b.nDoc=" + cuadre.nDocND + " AND b.tipoDoc=" + cuadre.tipoDocND +
                            " AND b.nItem=" + cuadre.nItemND);
                    if (tabla.rowCount() == 0) {
                        throw new AppException("YA NO EXISTE el detalle de nota de débito referenciado\n" +
                                "(detalle N\u00B0" + cuadre.nItemND + " de la " +
                                facturacion.ent.DocumentType.nombre(cuadre.tipoDocND) + " N\u00B0" +
                                cuadre.nDocND + ")");
                    }
                }

                tabla.getInt(0, 0);

                // Column 1 of the row just selected is the quantity on the source line.
                BigDecimal cantidadOriginal = tabla.getBigDecimal(0, 1);

                // In MODALIDAD_TEXTO only this link's own quantity is compared with the source
                // line. In every other modality, the quantities already credited by live credit
                // notes are added first.
                if (solicitud.modalidad == facturacion.ent.TaxDocument.MODALIDAD_TEXTO) {
                    // verificar que la cantidad indicada sea <= cantidad
                    // del detalle en el documento hoja
                    if (cuadre.cantidad.compareTo(cantidadOriginal) > 0) {
                        if (cuadre.nDocF > 0) {
                            throw new AppException("La cantidad indicada en el detalle N\u00B0" + (i + 1) + ",\n" +
                                "estaría SOBREPASANDO la cantidad en el detalle N\u00B0" + cuadre.nItemF +
                                " de la " + facturacion.ent.DocumentType.nombre(cuadre.tipoDocF) + " N\u00B0" +
                                cuadre.nDocF);
                        } else if (cuadre.nDocB > 0) {
                            throw new AppException("La cantidad indicada en el detalle N\u00B0" + (i + 1) + ",\n" +
                                "estaría SOBREPASANDO la cantidad en el detalle N\u00B0" + cuadre.nItemB +
                                " de la " + facturacion.ent.DocumentType.nombre(cuadre.tipoDocB) + " N\u00B0" +
                                cuadre.nDocB);
                        }
                    }
                } else {
                    // verificar que la cantidad indicada sumada con las otras
                    // cantidades en notas de crédito, no supere a la cantidad
                    // en el documento hoja (factura o boleta)
                    if (cuadre.nDocF > 0) {
                        // cuadre a factura
                        tabla = DbHelper.query(session, "SELECT b.cantidad FROM NotaCV a, CuadreNCV b WHERE " +
                            "a.numero=b.nDoc AND a.tipo=b.tipoDoc " +
                            "AND (a.modalidad=" + facturacion.ent.TaxDocument.MODALIDAD_ANULACION + " OR " +
                            "a.modalidad=" + facturacion.ent.TaxDocument.MODALIDAD_DEVOLUCION + " OR " +
                            "a.modalidad=" + facturacion.ent.TaxDocument.MODALIDAD_DESCUENTO + ") " +
                            "AND a.anuladaPost=0 " +
                            "AND b.nDocF=" + cuadre.nDocF + " AND b.tipoDocF=" + cuadre.tipoDocF + " " +
                            "AND b.nItemF=" + cuadre.nItemF);
                        // Only credit notes in annulment, return or discount modality with
                        // anuladaPost=0 are summed; other requests are not counted. For example,
                        // with 10 on the invoice line and 7 already credited, a request for 4
                        // gives 11 > 10 and is rejected, while 3 is accepted.
                        if (tabla.sumDecimal(0).add(cuadre.cantidad).compareTo(cantidadOriginal) > 0) {
                            throw new AppException("La cantidad indicada en el detalle N\u00B0" + (i + 1) + ",\n" +
                                "cuadrada con el detalle N\u00B0" + cuadre.nItemF + " de la " +
                                facturacion.ent.DocumentType.nombre(cuadre.tipoDocF) + " N\u00B0" + cuadre.nDocF + "\n" +
                                "estaría SOBREPASANDO la cantidad en la factura.\n" +
                                "(tomando en cuenta también otras Notas de Crédito ya emitidas)");
                        }
                    } else if (cuadre.nDocB > 0) {
                        // cuadre a boleta
                        if (DbHelper.query(session, "SELECT b.cantidad FROM NotaCV a, CuadreNCV b WHERE " +
                            "a.numero=b.nDoc AND a.tipo=b.tipoDoc " +
                            "AND (a.modalidad=" + facturacion.ent.TaxDocument.MODALIDAD_ANULACION + " OR " +
                            "a.modalidad=" + facturacion.ent.TaxDocument.MODALIDAD_DEVOLUCION + " OR " +
                            "a.modalidad=" + facturacion.ent.TaxDocument.MODALIDAD_DESCUENTO + ") " +
                            "AND a.anuladaPost=0 AND b.nDocB=" + cuadre.nDocB +
                            " AND b.tipoDocB=" + cuadre.tipoDocB + " AND b.nItemB=" + cuadre.nItemB).sumDecimal(0).add(cuadre.cantidad).compareTo(cantidadOriginal) > 0) {
                            throw new AppException("La cantidad indicada en el detalle N\u00B0" + (i + 1) + ",\n" +
                                "cuadrada con el detalle N\u00B0" + cuadre.nItemB + " de la " +
                                facturacion.ent.DocumentType.nombre(cuadre.tipoDocB) + " N\u00B0" + cuadre.nDocB + "\n" +
                                "estaría SOBREPASANDO la cantidad en la boleta.\n" +
                                "(tomando en cuenta también otras Notas de Crédito)");
                        }
                    }
                }

                // The link is stored under line i + 1 with the caller's nSubItem, which readDetail
                // later uses for ordering.
                DbHelper.execute(session, "INSERT INTO CuadreSolNCV " +
                        "(nDoc, tipoDoc, nItem, nSubItem, cantidad, " +
                        "nDocF, tipoDocF, nItemF, nDocB, tipoDocB, nItemB, " +
                        "nDocND, tipoDocND, nItemND) VALUES (" +
                        solicitud.numero + ", " +
                        solicitud.tipo + ", " +
                        (i + 1) + ", " +
                        cuadre.nSubItem + ", " +
                        cuadre.cantidad + ", " +
                        cuadre.nDocF + ", " +
                        cuadre.tipoDocF + ", " +
                        cuadre.nItemF + ", " +
                        reutil.SqlFormat.nullableNumber(cuadre.nDocB) + ", " +
                        reutil.SqlFormat.nullableNumber((long) cuadre.tipoDocB) + ", " +
                        reutil.SqlFormat.nullableNumber((long) cuadre.nItemB) + ", " +
                        reutil.SqlFormat.nullableNumber(cuadre.nDocND) + ", " +
                        reutil.SqlFormat.nullableNumber((long) cuadre.tipoDocND) + ", " +
                        reutil.SqlFormat.nullableNumber((long) cuadre.nItemND) + ")");
            }
        }

        // verificar si existen usuarios configurados para recibir mensajes avisándole
        // que un usuario registró una nueva solicitud de nota de crédito
        reutil.DataTable usuarios = DbHelper.query(session, "SELECT nick FROM Usuario " +
                "WHERE avisoSolNC=1");
        // Users subscribed with avisoSolNC=1 are notified, except the user creating the request.
        // These inserts belong to the same transaction, so they are undone together with the
        // request on failure.
        for (int j = 0; j < usuarios.rowCount(); j++) {
            String nick = "" + usuarios.getValue(j, 0);
            if (nick.equalsIgnoreCase(session.user)) {
                // no enviar aviso al mismo usuario que se encuentra emitiendo la solicitud
                continue;
            }

            // verificar que el usuario tenga permiso para ver esta solicitud
            if (Permisos.tienePermiso(session, 907)) {
                // The 907 check is made on the session, so the outcome is the same for every
                // recipient.
                MessageService.insert(session, new reutil.MensajeAviso(
                    "Nueva Solicitud de Nota de Crédito, N\u00B0" + solicitud.numero, nick, 1, solicitud.numero, solicitud.tipo, -1));
            }
        }
    }

    /**
     * Reserves a number as an annulled placeholder, for example so the number is not left as a
     * gap. Only permission 907 may do this, and a number that already exists for this type is
     * refused.
     */
    public void agregarNula(DbSession session, long numero, int tipo, reutil.DateValue fecha, int sucursal) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.verificarAcceso(session, 0);

            if (!Permisos.tienePermiso(session, 907)) {
                throw new AppException("No tiene permiso para agregar solicitudes de nota de crédito nulas.");
            }

            if (DbHelper.exists(session, "SELECT * FROM SolicitudNCV WHERE Numero=" + numero + " AND Tipo=" + tipo)) {
                throw new AppException("YA EXISTE una solicitud de nota de crédito N\u00B0" + numero + ".");
            }

            // Placeholder rows carry no lines, so no totals, numbering or balance checks are
            // involved.
            insertarNula(session, numero, tipo, fecha, sucursal);

            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Creates the DteImporter entry for numero, tipo and fecha, then a header with Anulada=1 whose
     * emission and due dates both equal fecha. Every other column is left to its default. The new
     * DteImporter id is returned so anular can keep it on the request.
     */
    static int insertarNula(DbSession session, long numero, int tipo, reutil.DateValue fecha, int sucursal) throws SQLException {
        int id = DteImporter.insertSalesDocument(session, new facturacion.ent.DocumentRef(numero, tipo, fecha), sucursal);
        DbHelper.execute(session, "INSERT INTO SolicitudNCV " +
                "(Numero, Tipo, IdDoc, FechaEmision, FechaVencimiento, Anulada) VALUES (" +
                numero + "," +
                tipo + "," +
                id + "," +
                "'" + DateFormatter.toSql(fecha) + "'," +
                "'" + DateFormatter.toSql(fecha) + "',1)");

        return id;
    }

    /**
     * Removes only annulled placeholders and requires permission 907. A live request or a missing
     * number is refused with the same message.
     */
    public void eliminarNula(DbSession session, long numero, int tipo) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.verificarAcceso(session, 0);

            if (!Permisos.tienePermiso(session, 907)) {
                throw new AppException("No tiene permiso para eliminar solicitudes de nota de crédito nulas.");
            }

            facturacion.ent.TaxDocument solicitud = loadHeader(session, numero, tipo);
            if (solicitud == null || solicitud.anulada == 0) {
                throw new AppException("YA NO EXISTÍA solicitud de nota de crédito " + numero + " que esté anulada.");
            }

            // borrar's child deletes match nothing for a placeholder, so in effect only the header
            // and its DteImporter entry are removed.
            borrar(session, solicitud);

            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Annuls a live request by deleting it completely and reinserting a placeholder with the same
     * number, emission date and branch. Lines, amounts, links, the creator and any linked credit
     * note are not kept. The new DteImporter id makes older copies of the request fail modificar's
     * stale check.
     */
    public void anular(DbSession session, long numero, int tipo) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.verificarAcceso(session, 0);

            facturacion.ent.TaxDocument solicitud = loadHeader(session, numero, tipo);
            if (solicitud == null || solicitud.anulada == 1) {
                throw new AppException("YA NO EXISTE la " + facturacion.ent.DocumentType.nombre(tipo) + " N\u00B0" + numero + " o está anulada.");
            }

            // Same permission rule as eliminar: 907 may annul any request, 906 only the user's
            // own.
            if (!Permisos.tienePermiso(session, 907)) {
                if (Permisos.tienePermiso(session, 906)) {
                    // verificar que sea del mismo usuario
                    if (solicitud.idUsuarioAgregador.compareToIgnoreCase(session.user) != 0) {
                        // el usuario solo puede anular solicitudes propias
                        throw new AppException("No tiene permiso para anular solicitud de nota de crédito no registrada por usted.");
                    }
                } else {
                    throw new AppException("No tiene permiso para anular solicitudes de nota de crédito.");
                }
            }

            // Deleting before inserting is required, because the placeholder reuses the same
            // Numero and Tipo key.
            borrar(session, solicitud);

            // grabar solicitud anulada
            solicitud.idDoc = insertarNula(session, numero, tipo, solicitud.fechaEmision, solicitud.idSucursal);

            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Links a live request to an existing, non-annulled credit note of the same client by storing
     * its number and type in the header. Any previous link is overwritten, and the request's
     * approval state is not checked.
     */
    public void asociarNotaCredito(DbSession session, long numero, int tipo, long numeroNc, int tipoNc) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.verificarAcceso(session, 0);

            facturacion.ent.TaxDocument solicitud = loadHeader(session, numero, tipo);
            if (solicitud == null || solicitud.anulada == 1) {
                throw new AppException("YA NO EXISTE la " + facturacion.ent.DocumentType.nombre(tipo) + " N\u00B0" + numero + " o está anulada.");
            }

            facturacion.ent.TaxDocument notaCredito = CreditNoteManager.loadNoteHeader(session, numeroNc, tipoNc);
            if (notaCredito == null || notaCredito.anulada == 1) {
                throw new AppException("YA NO EXISTE la " + facturacion.ent.DocumentType.nombre(tipoNc) + " N\u00B0" + numeroNc + " o está anulada");
            }
            // Clients are compared by id, so a credit note for another client cannot be linked
            // even when the numbers match.
            if (solicitud.idCliente != notaCredito.idCliente) {
                throw new AppException("La " + facturacion.ent.DocumentType.nombre(tipoNc) + " N\u00B0" + numeroNc + " corresponde a OTRO CLIENTE");
            }

            // "amarrar" solicitud con nota de crédito
            DbHelper.execute(session, "UPDATE SolicitudNCV SET " +
                    "numeroNC=" + numeroNc + ", tipoNC=" + tipoNc +
                    " WHERE numero=" + numero + " AND tipo=" + tipo);

            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Clears the credit-note link of a live request by setting numeroNC and tipoNC to NULL. It
     * succeeds even when no link was set.
     */
    public void desasociarNotaCredito(DbSession session, long numero, int tipo) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.verificarAcceso(session, 0);

            facturacion.ent.TaxDocument solicitud = loadHeader(session, numero, tipo);
            if (solicitud == null || solicitud.anulada == 1) {
                throw new AppException("YA NO EXISTE la " + facturacion.ent.DocumentType.nombre(tipo) + " N\u00B0" + numero + " o está anulada.");
            }

            // "desamarrar" solicitud de la nota de crédito
            DbHelper.execute(session, "UPDATE SolicitudNCV SET " +
                    "numeroNC=NULL, tipoNC=NULL" +
                    " WHERE numero=" + numero + " AND tipo=" + tipo);

            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Renumbers a request, changing its key in the header, line, tax and link tables and in the
     * DteImporter entry, all in one transaction. The target number must be free for the same type.
     */
    public void cambiarNumero(DbSession session, long numero, int tipo, int nuevoNumero) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.verificarAcceso(session, 0);

            facturacion.ent.TaxDocument solicitud = loadWithDetails(session, numero, tipo);
            if (solicitud == null) {
                throw new AppException("YA NO EXISTE la solicitud de nota de crédito referenciada");
            }

            if (existe(session, nuevoNumero, tipo)) {
                throw new AppException("YA EXISTE una solicitud de nota de crédito NÚMERO " + nuevoNumero);
            }

            // All four UPDATEs use the old numero in their WHERE clauses, so the order among them
            // does not change which rows are matched.
            DbHelper.execute(session, "UPDATE SolicitudNCV SET " +
                    "Numero=" + nuevoNumero +
                    " WHERE Numero=" + numero +
                    " AND Tipo=" + tipo);

            DbHelper.execute(session, "UPDATE DetalleSolNCV SET NDoc=" + nuevoNumero +
                    " WHERE NDoc=" + numero + " AND TipoDoc=" + tipo);
            DbHelper.execute(session, "UPDATE ImpDetSolNCV SET NDoc=" + nuevoNumero +
                    " WHERE NDoc=" + numero + " AND TipoDoc=" + tipo);
            DbHelper.execute(session, "UPDATE CuadreSolNCV SET nDoc=" + nuevoNumero +
                    " WHERE nDoc=" + numero + " AND tipoDoc=" + tipo);

            // DteImporter is given both the stored idDoc and branch and the old and new numbers.
            DteImporter.changeSalesDocumentNumber(session, solicitud.idDoc, solicitud.idSucursal, tipo, numero, nuevoNumero);

            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Runs one write with positional parameters. valores[i] binds to the (i + 1)th ? in the SQL,
     * so the array must match the placeholders in count and order. The Statement is used only to
     * reach its Connection, so the prepared statement runs on the session's connection and inside
     * its transaction. Both objects are closed in finally blocks, even when execution fails.
     */
    private static void ejecutar(DbSession session, String sql, Object[] valores) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        try {
            PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
            try {
                for (int i = 0; i < valores.length; i++) {
                    if (valores[i] == null) {
                        // Null is bound with an explicit VARCHAR type because setNull needs a type
                        // and every value bound in this class is text.
                        ps.setNull(i + 1, Types.VARCHAR);
                    } else {
                        ps.setObject(i + 1, valores[i]);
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
}
