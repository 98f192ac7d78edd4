/*
 * Reads, inserts, updates, renames and deletes supplier credit notes stored in NotaCC and its
 * child tables, all keyed by note number, type and supplier id. Each public method opens a
 * DbHelper read or transaction, checks permission 0 and hands the database work to static helpers,
 * which the other public methods reuse and which expect the caller to have opened the session
 * already. Loading builds a TaxDocument header with its document taxes, withholdings and
 * non-recoverable VAT, and can add each detail line with its taxes, cost-centre splits and invoice
 * balances. Inserting and deleting walk the same tables in opposite order, and each public method
 * passes any failure through DbHelper.wrapException before it leaves the class.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.SQLException;

import reutil.Util;

/**
 * Has no fields. All state travels in the DbSession and the TaxDocument passed in, so one instance
 * can serve any number of calls.
 */
public class CreditNoteService {

    /**
     * Verifica si existe una nota de crédito.
     * Además del número de la nota se debe indicar el proveedor para saber si ya existe una nota de crédito con dicho #.
     */
    public boolean existsCreditNote(reutil.DbSession session, long numero, int tipo, int idProveedor) throws reutil.AppException {
        try {
            // Opens the read before the permission check, so a failed check goes to the same catch
            // as a failed query.
            reutil.DbHelper.beginRead(session);
            // Permission 0 is checked at the start of every public entry point in this class,
            // before any query runs.
            reutil.Permisos.checkPermission(session, 0);
            boolean existe = queryCreditNoteExists(session, numero, tipo, idProveedor);
            // endRead is reached only after the query succeeds. The catch does not call it and
            // hands the session to wrapException instead.
            reutil.DbHelper.endRead(session);
            return existe;
        } catch (Exception ex) {
            throw reutil.DbHelper.wrapException(session, ex);
        }
    }

    /**
     * Verifica si existe una nota de crédito del proveedor registrada con el número indicado.
     */
    static boolean queryCreditNoteExists(reutil.DbSession session, long numero, int tipo, int idProveedor) throws SQLException {
        // True as soon as a row matches all three keys. The same number under another type or
        // supplier counts as a different note, so number 120 for supplier 7 does not clash with
        // number 120 for supplier 8.
        return reutil.DbHelper.exists(session, "SELECT Numero FROM NotaCC WHERE Numero=" + numero + " AND Tipo=" + tipo + " AND IdProveedor=" + idProveedor + "");
    }

    /**
     * Método para obtener una nota de crédito.
     */
    public facturacion.ent.TaxDocument getCreditNote(reutil.DbSession session, long numero, int tipo, int idProveedor) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.checkPermission(session, 0);
            // Yields null rather than an exception when no header row matches, because
            // loadCreditNoteWithDetails passes on the null from loadCreditNote.
            facturacion.ent.TaxDocument nota = loadCreditNoteWithDetails(session, numero, tipo, idProveedor);
            reutil.DbHelper.endRead(session);
            return nota;
        } catch (Exception ex) {
            throw reutil.DbHelper.wrapException(session, ex);
        }
    }

    /**
     * obtiene una nota de crédito sin detalles (sólo los títulos)
     */
    static facturacion.ent.TaxDocument loadCreditNote(reutil.DbSession session, long numero, int tipo, int idProveedor) throws SQLException{
        // Created before the query so the header fields can be filled in place. It is dropped when
        // no row matches.
        facturacion.ent.TaxDocument nota = new facturacion.ent.TaxDocument();

        // principal
        java.sql.Statement statement = reutil.DbHelper.createStatement(session);
        // Selects every NotaCC column, so each getter below depends on its column existing. Only
        // the first matching row is read.
        java.sql.ResultSet rs = statement.executeQuery("SELECT * FROM NotaCC WHERE Numero=" + numero + " AND Tipo=" + tipo + " AND IdProveedor=" + idProveedor);
        // Returning null is the not-found signal that the update, delete, rename and retype
        // methods test for before doing anything else.
        if (!rs.next()) {
            statement.close();
            return null;
        }

        // The key fields come from the arguments rather than from the row, so they match exactly
        // what the caller asked for.
        nota.numero = numero;
        nota.tipo = tipo;
        nota.idProveedor = idProveedor;
        // idDoc ties the note to its purchase document. The related-document lookup below, the
        // update's staleness check and the delete path all use it.
        nota.idDoc = rs.getInt("idDoc");
        nota.idSucursal = rs.getInt("idSucursal");
        nota.fechaEmision = reutil.DateValue.fromResultSet(rs, "fechaEmision");
        nota.fechaVencimiento = reutil.DateValue.fromResultSet(rs, "fechaVencimiento");
        // Descuento, recargo, neto, exento, iva, impAdic and monto are read with getLong and
        // wrapped in BigDecimal, so they carry no decimals. The NEX, Bruto and interest variants
        // use getBigDecimal and keep the column's scale.
        nota.totales.descuento = new BigDecimal(rs.getLong("descuento"));
        nota.totales.descuentoNEX = rs.getBigDecimal("descuentoNEX");
        nota.totales.descuentoBruto = rs.getBigDecimal("descuentoBruto");
        nota.totales.recargo = new BigDecimal(rs.getLong("recargo"));
        nota.totales.recargoNEX = rs.getBigDecimal("recargoNEX");
        nota.totales.recargoBruto = rs.getBigDecimal("recargoBruto");
        nota.totales.neto = new BigDecimal(rs.getLong("neto"));
        nota.totales.exento = new BigDecimal(rs.getLong("exento"));
        nota.totales.iva = new BigDecimal(rs.getLong("iva"));
        // ivaNoRec, ivaUsoComun and the tobacco and vehicle amounts stay plain long fields on
        // totales, not BigDecimal.
        nota.totales.ivaNoRec = rs.getLong("IvaNoRec");
        nota.totales.ivaUsoComun = rs.getLong("ivaUsoComun");
        nota.totales.impAdic = new BigDecimal(rs.getLong("impAdic"));
        nota.totales.impAdicCC = new BigDecimal(rs.getLong("impAdicCC"));
        nota.totales.monto = new BigDecimal(rs.getLong("monto"));
        nota.totales.montoInteres = rs.getBigDecimal("montoInteres");
        nota.totales.netoActivoFijo = rs.getBigDecimal("netoActivoFijo");
        nota.totales.ivaActivoFijo = rs.getBigDecimal("ivaActivoFijo");
        nota.totales.tabPuros = rs.getLong("tabPuros");
        nota.totales.tabCigarrillos = rs.getLong("tabCigarrillos");
        nota.totales.tabElaborado = rs.getLong("tabElaborado");
        nota.totales.impVehiculo = rs.getLong("impVehiculo");
        nota.montoPagado = rs.getBigDecimal("montoPagado");
        nota.montoPagadoInteres = rs.getBigDecimal("montoPagadoInteres");
        nota.cancelada = rs.getInt("cancelada");
        nota.facturas = rs.getString("facturas");
        nota.ordenCompra = rs.getString("ordenCompra");
        // The payment fields share the PA_ prefix. The insert and update paths write them in a
        // separate UPDATE after the main statement.
        nota.condicionPago = rs.getString("PA_condicionPago");
        nota.formaPago = rs.getInt("PA_formaPago");
        nota.fechaCancelacionPrevia = reutil.DateValue.fromResultSet(rs, "PA_fechaCancelacionPrevia");
        nota.montoPagadoAlEmitir = rs.getLong("PA_montoPagadoAlEmitir");
        nota.saldoInsoluto = rs.getLong("PA_saldoInsoluto");
        nota.medioPago = rs.getString("PA_medioPago");
        nota.tipoCuentaPago = rs.getString("PA_tipoCuentaPago");
        nota.cuentaPago = rs.getString("PA_cuentaPago");
        nota.bancoPago = rs.getString("PA_bancoPago");
        nota.codigoTerminosPago = rs.getString("PA_codigoTerminosPago");
        nota.descripcionTerminosPago = rs.getString("PA_descripcionTerminosPago");
        nota.diasPago = rs.getInt("PA_diasPago");
        nota.atencion = rs.getString("atencion");
        nota.comentario = rs.getString("comentario");
        nota.textoCorreccion = rs.getString("textoCorreccion");
        nota.totales.porcIva = rs.getBigDecimal("porcIva");
        nota.montosBrutos = rs.getInt("montosBrutos");
        nota.idRendicionFondos = rs.getInt("idRendicionFondos");
        nota.idPeriodoContable = rs.getInt("idPeriodoContable");
        nota.modalidad = rs.getInt("modalidad");
        nota.idCuentaContable = rs.getInt("idCuentaContable");
        nota.idConceptoCont = rs.getInt("idConceptoCont");
        nota.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
        // Registration date and time are loaded too. insertCreditNoteRows fills them only when
        // fechaRegistro is null, so a reloaded note keeps its original stamp.
        nota.fechaRegistro = reutil.DateValue.fromResultSet(rs, "fechaRegistro");
        nota.horaRegistro = reutil.SqlTime.fromResultSet(rs, "horaRegistro");
        nota.idLibro = rs.getInt("idLibro");
        // Closing the header statement before opening the next one keeps a single open statement
        // while the child tables are read.
        statement.close();

        // iva no recuperable
        java.sql.Statement statement1 = reutil.DbHelper.createStatement(session);
        // The three child queries run in turn on one statement. Each earlier result set is closed
        // first, which JDBC would also do when the same statement runs a new query. Ordering by
        // nItem keeps ivaNoRecItems in stored order, and insertCreditNoteRows renumbers them 1, 2,
        // 3 on save.
        java.sql.ResultSet rsIva = statement1.executeQuery("SELECT * FROM IvaNoRecNCC WHERE nDoc=" + nota.numero + " AND tipoDoc=" + nota.tipo + " AND idProveedor=" + nota.idProveedor + " ORDER BY nItem");
        while (rsIva.next()) {
            facturacion.ent.AdditionalItem adicional = new facturacion.ent.AdditionalItem();
            adicional.nDoc = rsIva.getInt("nDoc");
            adicional.tipoDoc = rsIva.getInt("tipoDoc");
            adicional.idProveedor = rsIva.getInt("idProveedor");
            adicional.nItem = rsIva.getInt("nItem");
            adicional.causal = rsIva.getInt("causal");
            adicional.monto = rsIva.getLong("monto");
            nota.totales.ivaNoRecItems.add(adicional);
        }
        rsIva.close();

        // impuestos del documento
        java.sql.ResultSet rsImp = statement1.executeQuery("SELECT * FROM ImpDocNCC WHERE nDoc=" + nota.numero + " AND tipoDoc=" + nota.tipo + " AND idProveedor=" + nota.idProveedor + " ORDER BY codigoSII, idImpuesto");
        while (rsImp.next()) {
            facturacion.ent.DocTax impuesto = new facturacion.ent.DocTax();
            impuesto.nDoc = rsImp.getInt("nDoc");
            impuesto.tipoDoc = rsImp.getInt("tipoDoc");
            impuesto.idProveedor = rsImp.getInt("idProveedor");
            impuesto.idImpuesto = rsImp.getInt("idImpuesto");
            impuesto.codigoSII = rsImp.getString("codigoSII");
            impuesto.monto = new BigDecimal(rsImp.getLong("monto"));
            impuesto.porcentaje = rsImp.getBigDecimal("porcentaje");
            impuesto.daCreditoFiscal = rsImp.getInt("daCredF");
            impuesto.tipo = rsImp.getInt("tipo");
            nota.totales.impuestos.add(impuesto);
        }
        rsImp.close();

        // retenciones a nivel de documento
        java.sql.ResultSet rsRet = statement1.executeQuery("SELECT * FROM RetDocNCC WHERE nDoc=" + nota.numero + " AND tipoDoc=" + nota.tipo + " AND idProveedor=" + nota.idProveedor + " ORDER BY idRetencion");
        while (rsRet.next()) {
            facturacion.ent.CreditNoteRetention retencion = new facturacion.ent.CreditNoteRetention();
            retencion.nDoc = rsRet.getInt("nDoc");
            retencion.tipoDoc = rsRet.getInt("tipoDoc");
            retencion.idProveedor = rsRet.getInt("idProveedor");
            retencion.idRetencion = rsRet.getInt("idRetencion");
            retencion.codigoSII = rsRet.getString("codigoSII");
            retencion.monto = new BigDecimal(rsRet.getLong("monto"));
            retencion.porcentaje = rsRet.getBigDecimal("porcentaje");
            nota.totales.retenciones.add(retencion);
        }
        statement1.close();

        // obtiene documentos relacionados
        nota.docRefs = DteImporter.getRelatedPurchaseDocs(session, nota.idDoc);

        // obtiene las referencias
        nota.referencias = DteImporter.loadPurchaseReferences(session, nota.getDocumento());
        return nota;
    }

    /**
     * obtiene una nota de crédito con sus detalles
     */
    static facturacion.ent.TaxDocument loadCreditNoteWithDetails(reutil.DbSession session, long numero, int tipo, int idProveedor) throws SQLException{
        // Reuses the header loader. A note without a header row returns null before any detail
        // query runs.
        facturacion.ent.TaxDocument nota = loadCreditNote(session, numero, tipo, idProveedor);
        if (nota == null) {
            return null;
        }

        // detalles
        java.sql.Statement statement = reutil.DbHelper.createStatement(session);
        // One query fetches all lines, ordered by NItem. Each row is expanded by readDetail on its
        // own statement, so this result set stays open across the loop.
        java.sql.ResultSet rs = statement.executeQuery("SELECT * FROM DetalleNCC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdProveedor=" + idProveedor + " ORDER BY NItem");
        while (rs.next()) {
            facturacion.ent.DetalleDocumento detalle = readDetail(session, rs);
            nota.detalles.add(detalle);
        }

        statement.close();
        return nota;
    }

    /**
     * Loads one detail line by its four-part key, with the same tax, cost-centre and balance lists
     * as the full loader, and returns null when that line is absent.
     */
    static facturacion.ent.DetalleDocumento loadDetail(reutil.DbSession session, long numero, int tipo, int idProveedor, int nItem) throws SQLException {
        java.sql.Statement statement = reutil.DbHelper.createStatement(session);
        java.sql.ResultSet rs = statement.executeQuery("SELECT * FROM DetalleNCC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdProveedor=" + idProveedor + " AND nItem=" + nItem);
        // No row means the item number does not exist for that note. The statement is closed
        // before null is returned.
        if (!rs.next()) {
            statement.close();
            return null;
        }

        facturacion.ent.DetalleDocumento detalle = readDetail(session, rs);
        statement.close();
        return detalle;
    }

    /**
     * Maps the current row of rs without moving the cursor, so callers must already have called
     * next(). Mixed spellings such as "NItem" and "nDoc" both resolve, because JDBC getters treat
     * column labels without regard to case.
     */
    static facturacion.ent.DetalleDocumento readDetail(reutil.DbSession session, java.sql.ResultSet rs) throws SQLException {
        facturacion.ent.DetalleDocumento detalle = new facturacion.ent.DetalleDocumento();
        detalle.nDoc = rs.getInt("nDoc");
        detalle.tipoDoc = rs.getInt("tipoDoc");
        detalle.idProveedor = rs.getInt("idProveedor");
        // For notes saved by insertCreditNoteRows, this stored number is the line's 1-based
        // position in the note.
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
        detalle.porcDescuento = rs.getBigDecimal("PorcDescuento");
        // MontoDescuento and PrecioTotal arrive as whole numbers via getLong, while the other
        // prices keep their decimals.
        detalle.montoDescuento = new BigDecimal(rs.getLong("MontoDescuento"));
        detalle.drEnPesos = rs.getInt("drEnPesos");
        detalle.precioTotal = new BigDecimal(rs.getLong("PrecioTotal"));
        detalle.precioTotalBruto = rs.getBigDecimal("PrecioTotalBruto");
        detalle.precioTotalNEX = rs.getBigDecimal("PrecioTotalNEX");
        detalle.precioBrutoAjustado = rs.getBigDecimal("PrecioBrutoAjustado");
        detalle.precioNEXAjustado = rs.getBigDecimal("PrecioNEXAjustado");
        detalle.precioTotalBrutoAjustado = rs.getBigDecimal("PrecioTotalBrutoAjustado");
        detalle.precioTotalNEXAjustado = rs.getBigDecimal("PrecioTotalNEXAjustado");
        detalle.precioSobreQue = rs.getInt("PrecioSobreQue");
        // Only the exento flag of infoImpuestos comes from this row. The tax list is filled from
        // ImpDetNCC below.
        detalle.infoImpuestos.exento = rs.getInt("Exento");
        detalle.tipo = rs.getInt("Tipo");

        // A second statement is needed because rs belongs to the caller's statement. Running these
        // queries there would close rs in the middle of the caller's loop.
        java.sql.Statement statement = reutil.DbHelper.createStatement(session);

        // lee impuestos
        java.sql.ResultSet rsImp = statement.executeQuery("SELECT * FROM ImpDetNCC WHERE NDoc=" + detalle.nDoc + " AND TipoDoc=" + detalle.tipoDoc + " AND IdProveedor=" + detalle.idProveedor + " AND NItem=" + detalle.nItem);
        while (rsImp.next()) {
            facturacion.ent.ImpuestoDetalle impDetalle = new facturacion.ent.ImpuestoDetalle();
            impDetalle.idImpuesto = rsImp.getInt("IdImpuesto");
            impDetalle.codigoSII = rsImp.getString("CodigoSII");
            impDetalle.nombre = rsImp.getString("Nombre");
            impDetalle.porcentaje = rsImp.getBigDecimal("Porcentaje");
            detalle.infoImpuestos.impuestos.add(impDetalle);
        }
        rsImp.close();

        // lee asignaciones a centro de costo
        java.sql.ResultSet rsCc = statement.executeQuery("SELECT * FROM AsigCCDetNCC WHERE nDoc=" + detalle.nDoc + " AND tipoDoc=" + detalle.tipoDoc + " AND idProveedor=" + detalle.idProveedor + " AND NItem=" + detalle.nItem);
        while (rsCc.next()) {
            facturacion.ent.AsignacionCentroCosto asig = new facturacion.ent.AsignacionCentroCosto();
            asig.nDoc = detalle.nDoc;
            asig.tipoDoc = detalle.tipoDoc;
            asig.idProveedor = detalle.idProveedor;
            asig.nItem = detalle.nItem;
            asig.cantidad = rsCc.getBigDecimal("cantidad");
            asig.idCentroCosto = rsCc.getInt("idCentroCosto");
            asig.precioTotal = rsCc.getLong("precioTotal");
            asig.precioTotalBruto = rsCc.getBigDecimal("precioTotalBruto");
            asig.precioTotalNEX = rsCc.getBigDecimal("precioTotalNEX");
            asig.precioTotalBrutoAjustado = rsCc.getBigDecimal("precioTotalBrutoAjustado");
            asig.precioTotalNEXAjustado = rsCc.getBigDecimal("precioTotalNEXAjustado");
            detalle.asignacionesCC.add(asig);
        }
        rsCc.close();

        // lee el cuadre del detalle
        java.sql.ResultSet rsCuadre = statement.executeQuery("SELECT * FROM CuadreNCC WHERE nDoc=" + detalle.nDoc + " AND tipoDoc=" + detalle.tipoDoc + " AND idProveedor=" + detalle.idProveedor + " AND nItem=" + detalle.nItem + " ORDER BY nSubItem");
        while (rsCuadre.next()) {
            facturacion.ent.DetailBalance cuadre = new facturacion.ent.DetailBalance();
            cuadre.nDoc = detalle.nDoc;
            cuadre.tipoDoc = detalle.tipoDoc;
            cuadre.idProveedor = detalle.idProveedor;
            cuadre.nItem = detalle.nItem;
            cuadre.nSubItem = rsCuadre.getInt("nSubItem");
            cuadre.nDocF = rsCuadre.getInt("nDocF");
            cuadre.tipoDocF = rsCuadre.getInt("tipoDocF");
            cuadre.nItemF = rsCuadre.getInt("nItemF");
            cuadre.cantidad = rsCuadre.getBigDecimal("cantidad");
            detalle.cuadres.add(cuadre);
        }

        // Closing the statement also closes rsCuadre, the last result set it produced.
        statement.close();
        return detalle;
    }

    /**
     * obtiene los id de proveedores para una nota de crédito
     */
    public java.util.Vector getSupplierIds(reutil.DbSession session, long numero, int tipo) throws reutil.AppException {
        try {
            reutil.DbHelper.beginRead(session);
            reutil.Permisos.checkPermission(session, 0);
            // Several suppliers can hold a note with the same number and type, so the query leaves
            // out idProveedor. It may return many rows, or none, which gives an empty vector.
            java.util.Vector rows = reutil.DbHelper.queryRows(session, "SELECT IdProveedor FROM NotaCC WHERE Numero=" + numero + " AND Tipo=" + tipo);

            java.util.Vector ids = new java.util.Vector();
            for (java.util.Vector row : (java.util.Vector<java.util.Vector>) rows) {
                // Each row has a single column, the supplier id, which is added to the result as
                // an Integer.
                ids.add((Integer) row.get(0));
            }

            reutil.DbHelper.endRead(session);
            return ids;
        } catch (Exception ex) {
            throw reutil.DbHelper.wrapException(session, ex);
        }
    }

    /**
     * Método para actualizar una nota de crédito emitida por el proveedor.
     */
    public void updateCreditNote(reutil.DbSession session, facturacion.ent.TaxDocument nota) throws reutil.AppException {
        try {
            // The transaction spans every check and write below. A rejection raised after the
            // UPDATEs have run still jumps past the commit at the end.
            reutil.DbHelper.beginTransaction(session);
            reutil.Permisos.checkPermission(session, 0);

            // The incoming object is validated before any read, so malformed input stops before
            // the database is touched.
            nota.validate();
            //lee nota en BD (no trae detalles)
            facturacion.ent.TaxDocument original = loadCreditNote(session, nota.numero, nota.tipo, nota.idProveedor);
            if (original == null) {
                throw new reutil.AppException("La nota de crédito indicada ya no existe.");
            }

            // A mismatch between the stored idDoc and the caller's idDoc means the caller's copy
            // is stale, so the edit is refused as outdated data.
            if (original.idDoc != nota.idDoc) {
                throw reutil.AppException.outdatedData();
            }

            // Permission 1170 allows editing any note. Without it, 1172 allows editing only when
            // both the stored and the new emission dates are the current date, so moving today's
            // note to yesterday is refused as well.
            if (!reutil.Permisos.hasPermission(session, 1170)) {
                if (!reutil.Permisos.hasPermission(session, 1172)) {
                    throw new reutil.AppException("No tiene permiso para modificar.");
                } else if (!reutil.DateFormatter.isCurrentDate(original.fechaEmision) || !reutil.DateFormatter.isCurrentDate(nota.fechaEmision)) {
                    throw new reutil.AppException("No tiene permiso para modificar nota de crédito de fecha no actual.");
                }
            }

            // no permite cambiar fecha de emisión ni montos de documentos ligados a XML recibido
            if (ArchiveStore.existsDteRecibidoCompra(session, nota.idDoc) && (original.fechaEmision.compareDate(nota.fechaEmision) != 0 || !original.totales.sameAmounts(nota.totales))) {
                throw new reutil.AppException(
                        "La " + facturacion.ent.DocumentType.nombre(nota.tipo) + " ya está ligada a XML recibido.\n" +
                        "No puede modificarle fecha de emisión ni totales, no tiene sentido."
                );
            }

            // Period checks run only when the caller changed the period. An unchanged period is
            // accepted even if it has since been closed.
            if (nota.idPeriodoContable != original.idPeriodoContable) {
                // With mantenerPeriodoOriginal off, moving a note needs both the target and the
                // source period open to purchases. With it on, the requested period is quietly
                // replaced by the stored one.
                if (!facturacion.config.Configuracion.mantenerPeriodoOriginal) {
                    facturacion.ent.AccountingPeriod periodo = PeriodoContableDao.consultarPeriodo(session, nota.idPeriodoContable);
                    if (periodo.cerradoCompras == 1) {
                        throw new reutil.AppException("El período contable relacionado(" + periodo + ") está CERRADO a movimientos de COMPRAS.");
                    }

                    facturacion.ent.AccountingPeriod periodoOriginal = PeriodoContableDao.consultarPeriodo(session, original.idPeriodoContable);
                    if (periodoOriginal.cerradoCompras == 1) {
                        throw new reutil.AppException("El período contable relacionado originalmente(" + periodoOriginal + ") está CERRADO a movimientos de COMPRAS.");
                    }
                } else {
                    nota.idPeriodoContable = original.idPeriodoContable; // fuerza mismo periodo de antes
                }
            }

            nota.idDoc = original.idDoc; // mantiene en nota el mismo documento
            // Called before computeTotals and assignAccounts, so it sees nota as it stands after
            // the period adjustment above.
            DteImporter.updatePurchaseDocumentFields(session, nota);

            // Totals are recomputed and accounts assigned before the writes, so the two UPDATEs
            // store the values these calls leave in nota, not those the client sent.
            nota.computeTotals();
            // Two updates follow. The first rewrites dates, amounts, period, branch and accounts,
            // binding five text fields in the order atencion, comentario, facturas, ordenCompra,
            // textoCorreccion. The second rewrites the PA_ payment fields. Neither one touches
            // modalidad, idLibro or the paid amounts.
            nota.assignAccounts();

            //actualiza NotaCC
            executeParamUpdate(session,
                "UPDATE NotaCC SET " +
                "FechaEmision='"+ reutil.DateFormatter.toSqlDate(nota.fechaEmision) +"', " +
                "FechaVencimiento='"+ reutil.DateFormatter.toSqlDate(nota.fechaVencimiento) +"', " +
                "MontosBrutos="+ nota.montosBrutos +"," +
                "Recargo="+ nota.totales.recargo +"," +
                "RecargoNEX="+ nota.totales.recargoNEX +"," +
                "RecargoBruto="+ nota.totales.recargoBruto +"," +
                "Descuento="+ nota.totales.descuento +"," +
                "DescuentoNEX="+ nota.totales.descuentoNEX +"," +
                "DescuentoBruto="+ nota.totales.descuentoBruto +"," +
                "Neto="+ nota.totales.neto +"," +
                "Exento="+ nota.totales.exento +"," +
                "Iva="+ nota.totales.iva +"," +
                "ivaUsoComun="+ nota.totales.ivaUsoComun +"," +
                "Monto="+ nota.totales.monto +"," +
                "Atencion=?," +
                "Comentario=?," +
                "Facturas=?," +
                "OrdenCompra=?," +
                "TextoCorreccion=?," +
                "PorcIva="+ nota.totales.porcIva +"," +
                "IdPeriodoContable="+ nota.idPeriodoContable +"," +
                "idSucursal="+ nota.idSucursal +"," +
                "idCuentaContable="+ nota.idCuentaContable +", " +
                "idConceptoCont="+ nota.idConceptoCont +", " +
                "difIva="+ nota.totales.difIva +", " +
                "difTotal="+ nota.totales.difTotal +" " +
                "WHERE numero="+ nota.numero +" " +
                "AND tipo=" + nota.tipo + " " +
                "AND idProveedor="+ nota.idProveedor +"",
                nota.atencion, nota.comentario, nota.facturas, nota.ordenCompra, nota.textoCorreccion
            );

            //actualiza campos de pago
            executeParamUpdate(session,
                    "UPDATE NotaCC SET " +
                    "PA_condicionPago=?, " +
                    "PA_formaPago="+ nota.formaPago +", " +
                    "PA_fechaCancelacionPrevia="+ reutil.DateValue.toSqlOrNull(nota.fechaCancelacionPrevia) +", " +
                    "PA_montoPagadoAlEmitir="+ nota.montoPagadoAlEmitir +", " +
                    "PA_saldoInsoluto="+ nota.saldoInsoluto +", " +
                    "PA_medioPago=?, " +
                    "PA_tipoCuentaPago=?, " +
                    "PA_cuentaPago=?, " +
                    "PA_bancoPago=?, " +
                    "PA_codigoTerminosPago=?, " +
                    "PA_descripcionTerminosPago=?, " +
                    "PA_diasPago="+ nota.diasPago +" " +
                    "WHERE Numero="+ nota.numero + " " +
                    "AND Tipo="+ nota.tipo +" " +
                    "AND IdProveedor="+ nota.idProveedor +"",
                    nota.condicionPago, nota.medioPago, nota.tipoCuentaPago, nota.cuentaPago, nota.bancoPago,
                    nota.codigoTerminosPago, nota.descripcionTerminosPago
            );

            //actualiza detalles
            reutil.DbHelper.executeUpdate(session, "DELETE FROM AsigCCDetNCC WHERE NDoc=" + nota.numero + " AND TipoDoc=" + nota.tipo + " AND IdProveedor=" + nota.idProveedor);
            // The cost-centre rows for the note were deleted just above and are re-inserted after
            // this loop, so every split is replaced by nota's current list.
            for (int i = 0; i < nota.getDetalles().size(); i++) {
                // Only Descripcion and its normalised copy change. Lines are matched by nItem, so
                // stored lines missing from nota keep their row, and lines added in nota are not
                // inserted here.
                facturacion.ent.DetalleDocumento detalle = (facturacion.ent.DetalleDocumento) nota.getDetalles().get(i);

                // el precio, cantidad, impuestos, etc. no se cambian, sólo la descripcion
                executeParamUpdate(session, "UPDATE DetalleNCC SET Descripcion=?,DescripcionNorm=? WHERE nDoc=" + nota.numero + " AND tipoDoc=" + nota.tipo + " AND idProveedor=" + detalle.idProveedor + " AND nItem=" + detalle.nItem,
                        detalle.descripcion, Util.normalize(detalle.descripcion));
            }

            // Insert uses the keys held in each allocation object. Those keys must equal this
            // note's keys, or the new rows will not be found when the note is reloaded.
            insertCostCenterAllocations(session, nota);

            //si ha cambiado el monto, debe recalcular el estado de la rendición de fondos
            if (original.idRendicionFondos != 0 && original.totales.monto != nota.totales.monto) {
                // Reached only for notes that belong to a funds settlement. Other notes skip the
                // settlement check.
                RendicionFondosService.checkMontoEditable(session, original.idRendicionFondos);
            }

            // Commit comes last. Any exception above goes to the catch instead, and the commit is
            // never reached.
            reutil.DbHelper.commit(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.wrapException(session, ex);
        }
    }

    /**
     * Método para borrar una nota de crédito emitida por el proveedor.
     */
    public void deleteCreditNote(reutil.DbSession session, long numero, int tipo, int idProveedor) throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(session);
            reutil.Permisos.checkPermission(session, 0);

            //busca documento en BD, sin obtener detalles
            facturacion.ent.TaxDocument nota = loadCreditNote(session, numero, tipo, idProveedor);
            if (nota == null) {
                throw new reutil.AppException("La nota de crédito indicada ya no existe.");
            }

            // A note referenced by a funds settlement is refused before any permission check or
            // delete.
            if (nota.idRendicionFondos != 0) {
                throw new reutil.AppException("La nota de crédito se menciona en una rendición de fondos, no se puede eliminar.");
            }

            reutil.DateValue fecha = nota.fechaEmision;

            // Without 1170, permission 1172 allows deleting only notes whose stored emission date
            // is today.
            if (!reutil.Permisos.hasPermission(session, 1170)) {
                if (!reutil.Permisos.hasPermission(session, 1172)) {
                    throw new reutil.AppException("No tiene permiso para eliminar.");
                } else if (!reutil.DateFormatter.isCurrentDate(fecha)) {
                    throw new reutil.AppException("No tiene permiso para eliminar nota de fecha no actual.");
                }
            }

            // Runs inside the same transaction, so a rejection from the cascade, such as a closed
            // period or an applied payment, leaves the commit unreached.
            deleteCreditNoteCascade(session, numero, tipo, idProveedor);
            reutil.DbHelper.commit(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.wrapException(session, ex);
        }
    }

    /**
     * elimina la nota de crédito y todas sus ocurrencias en la base de datos
     */
    static void deleteCreditNoteCascade(reutil.DbSession session, long numero, int tipo, int idProveedor) throws SQLException, reutil.AppException {
        // trae todos los detalles del documento
        facturacion.ent.TaxDocument nota = loadCreditNoteWithDetails(session, numero, tipo, idProveedor);

        // A closed purchase period blocks deletion even for a user with permission 1170, because
        // this check sits in the cascade, outside the permission block.
        facturacion.ent.AccountingPeriod periodo = PeriodoContableDao.consultarPeriodo(session, nota.idPeriodoContable);
        if (periodo.cerradoCompras == 1) {
            throw new reutil.AppException("El período contable relacionado(" + periodo + ") está CERRADO a movimientos de COMPRAS.");
        }

        // revisa si el monto de la nota habia sido rebajado de facturas
        if (reutil.DbHelper.exists(session, "SELECT id FROM PagoC WHERE idDocNC=" + nota.idDoc)) {
            throw new reutil.AppException("No se puede eliminar la Nota de Crédito porque monto ya se ha rebajado de facturas.\nSe debe eliminar dicho rebaje de deuda primero por persona autorizada(menú Pagos).");
        }

        // Runs before any row is deleted, while the note and its keys are still fully loaded.
        ValeSalidaDao.unlinkDocC(session, nota.getDocumento());

        //borra desde tablas asociadas a detalle
        reutil.DbHelper.executeUpdate(session, "DELETE FROM CuadreNCC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdProveedor=" + idProveedor);
        // Detail-level children are removed before DetalleNCC, and DetalleNCC before NotaCC, so no
        // child row is left pointing at a deleted parent.
        reutil.DbHelper.executeUpdate(session, "DELETE FROM ImpDetNCC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdProveedor=" + idProveedor);

        // borra informacion de centro de costo
        reutil.DbHelper.executeUpdate(session, "DELETE FROM AsigCCDetNCC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdProveedor=" + idProveedor);

        //borra detalle
        reutil.DbHelper.executeUpdate(session, "DELETE FROM DetalleNCC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdProveedor=" + idProveedor);

        //borra la referencia desde libro de compra
        LibroCompraDb.checkDocumentDeletable(session, nota.getDocumento());

        //borra desde tablas asociadas a nota
        reutil.DbHelper.executeUpdate(session, "DELETE FROM ImpDocNCC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdProveedor=" + idProveedor);
        // Header-level children go before the NotaCC row, the reverse of insertCreditNoteRows,
        // which writes them after it.
        reutil.DbHelper.executeUpdate(session, "DELETE FROM IvaNoRecNCC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdProveedor=" + idProveedor);
        reutil.DbHelper.executeUpdate(session, "DELETE FROM RetDocNCC WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND IdProveedor=" + idProveedor);

        //borra nota
        reutil.DbHelper.executeUpdate(session, "DELETE FROM NotaCC WHERE Numero=" + numero + " AND Tipo=" + tipo + " AND IdProveedor=" + idProveedor);

        // elimina la información del DTE asociado
        DteServicio.deleteDte(session, nota.idDoc);

        //borra info asociada a documento
        DteImporter.deletePurchaseDocument(session, nota.getDocumento(), nota.idSucursal);

        // Archives the TaxDocument loaded at the start, which still holds its details and totals
        // even though every row is now gone.
        DeletedDocDao.archiveTaxDocument(session, nota);
    }

    /**
     * Metodo para guardar una nota de crédito emitida por el proveedor.
     */
    public void insertCreditNote(reutil.DbSession session, facturacion.ent.TaxDocument nota, java.util.Vector lista) throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(session);
            reutil.Permisos.checkPermission(session, 0);

            // The note and each entry of lista are validated before anything is read. lista is
            // treated as a vector of AbonoAsociado and may be empty.
            nota.validate();
            for (facturacion.ent.AbonoAsociado abono : (java.util.Vector<facturacion.ent.AbonoAsociado>) lista) {
                abono.validate();
            }

            // Duplicate check on the three-part key. The same number under another supplier or
            // type is allowed.
            if (queryCreditNoteExists(session, nota.numero, nota.tipo, nota.idProveedor)) {
                throw new reutil.AppException("YA EXISTE una nota de credito registrada con ese número del proveedor.");
            }

            reutil.Permisos.checkPermission(session, 0);
            // Same rule as the update path: 1170 allows adding any note, while 1172 allows only
            // notes dated today.
            if (!reutil.Permisos.hasPermission(session, 1170)) {
                if (!reutil.Permisos.hasPermission(session, 1172)) {
                    throw new reutil.AppException("No tiene permiso para agregar notas de crédito.");
                } else if (!reutil.DateFormatter.isCurrentDate(nota.fechaEmision)) {
                    throw new reutil.AppException("No tiene permiso para agregar notas de crédito de fecha no actual.");
                }
            }

            // All inserts run in this transaction, and the commit happens only if every row and
            // check in insertCreditNoteRows succeeds.
            insertCreditNoteRows(session, nota, lista);
            reutil.DbHelper.commit(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.wrapException(session, ex);
        }
    }

    /**
     * Writes a new note and all its rows without opening a transaction or checking permissions, so
     * callers must do both. It also fills in defaults and may rewrite idLibro and
     * idPeriodoContable on nota.
     */
    static void insertCreditNoteRows(reutil.DbSession session, facturacion.ent.TaxDocument nota, java.util.Vector lista) throws SQLException, reutil.AppException {
        // A preset user is kept. Otherwise the session user is recorded as the one who added the
        // note.
        if (nota.idUsuarioAgregador == null) {
            nota.idUsuarioAgregador = session.user;
        }

        // The time is stamped only together with the date. A preset fechaRegistro keeps whatever
        // horaRegistro nota already holds.
        if (nota.fechaRegistro == null) {
            reutil.Timestamp ts = new reutil.Timestamp();
            nota.fechaRegistro = ts.getDate();
            nota.horaRegistro = ts.getTime();
        }

        // prepare and computeTotals run before the period logic, and assignAccounts runs after it,
        // once idPeriodoContable and idLibro are settled for this step.
        nota.prepare();
        nota.computeTotals();

        // si viene periodo contable, lo valida
        if (nota.idPeriodoContable > 0) {
            facturacion.ent.AccountingPeriod periodo = PeriodoContableDao.consultarPeriodo(session, nota.idPeriodoContable);
            if (periodo == null) {
                throw new reutil.AppException("El período contable seleccionado (YA) NO EXISTE. Usted está trabajado con información no actualizada.");
            }

            // si el periodo está cerrado a movimientos de compra, lo rechaza
            if (periodo.cerradoCompras == 1) {
                throw new reutil.AppException("El período contable relacionado(" + periodo + ") está CERRADO a movimientos de COMPRAS.");
            }

            // determina si el periodo ya está en un libro de compras
            facturacion.ent.SalesBook libro = LibroCompraDb.getBookByPeriodCode(session, periodo.id);
            // If the period already has a book, it must be in state 1 or the insert is refused. A
            // period without a book falls back to book 1.
            if (libro != null) {
                if (libro.estado != 1) {
                    throw new reutil.AppException("El Libro " + libro.getNombre() + " NO se encuentra en ETAPA de INGRESO");
                }
                nota.idLibro = libro.id;
            } else {
                // si no hay libro, se asocia al libro 1
                nota.idLibro = 1;
            }
        } else {
            // si viene en 0 en idlibro, lo busca usando la configuracion del sistema
            if (nota.idLibro == 0) {
                // When neither period nor book is set, librosPorFecha picks or creates a book for
                // the emission date and takes its period. Otherwise book 1 and the open period for
                // that date are used.
                if (facturacion.config.Configuracion.librosPorFecha) {
                    nota.idLibro = LibroCompraDb.getOrCreateBookForDate(session, nota.fechaEmision); // busca/crea libro
                    nota.idPeriodoContable = LibroCompraDb.getPeriodCode(session, nota.idLibro);
                } else {
                    nota.idLibro = 1;
                    nota.idPeriodoContable = PeriodoContableDao.getIdPeriodoAbierto(session, nota.fechaEmision);
                }
            }
        }

        nota.assignAccounts();
        // Runs before the NotaCC insert, which writes nota.idDoc into the header row, and before
        // the final DTC update that targets that id.
        DteImporter.savePurchaseDocument(session, nota);

        // Numbers and dates are concatenated into the SQL, while six text fields are bound in
        // order: atencion, comentario, facturas, ordenCompra, textoCorreccion, idUsuarioAgregador.
        // Adding a ? means adding its value at the same position in the list.
        executeParamUpdate(session,
                "INSERT INTO NotaCC (numero, tipo, idProveedor, idDoc, modalidad, " +
                "fechaEmision, fechaVencimiento, " +
                "descuento, descuentoNEX, descuentoBruto, " +
                "recargo, recargoNEX, recargoBruto, " +
                "neto, exento, iva, ivaUsoComun, ivaNoRec, " +
                "impAdic, impAdicCC, monto, montoInteres, " +
                "montoPagado, montoPagadoInteres, cancelada, " +
                "atencion, comentario, facturas, ordenCompra, textoCorreccion, " +
                "porcIva, montosBrutos, " +
                "idPeriodoContable, idLibro, idSucursal, idCuentaContable, " +
                "idUsuarioAgregador, fechaRegistro, horaRegistro, idConceptoCont, " +
                "difIva, difTotal) " +
                "VALUES ("
                + nota.numero +", "+ nota.tipo +", "+ nota.idProveedor +", "+ nota.idDoc +", "+ nota.modalidad +", "
                + "'" + reutil.DateFormatter.toSqlDate(nota.fechaEmision) +"', '"+ reutil.DateFormatter.toSqlDate(nota.fechaVencimiento) +"', "
                + nota.totales.descuento +", "+ nota.totales.descuentoNEX +", "+ nota.totales.descuentoBruto +", "
                + nota.totales.recargo +", "+ nota.totales.recargoNEX +", "+ nota.totales.recargoBruto +", "
                + nota.totales.neto +", "+ nota.totales.exento +", "+ nota.totales.iva +","+ nota.totales.ivaUsoComun +","+ nota.totales.ivaNoRec +", "
                + nota.totales.impAdic +", "+ nota.totales.impAdicCC +", "+ nota.totales.monto +", "+ nota.totales.montoInteres + "" +", "
                + nota.montoPagado +", "+ nota.montoPagadoInteres +", "+ nota.cancelada + "" +", "
                + "?, ?" +", ?, "
                + "?, ?" +", "
                + nota.totales.porcIva +", "+ nota.montosBrutos +", "+ nota.idPeriodoContable +","+ nota.idLibro +","+ nota.idSucursal +","+ nota.idCuentaContable	+ ",?,'"+ nota.fechaRegistro.toDbString() +"',"+ nota.horaRegistro.toSql() +","+ nota.idConceptoCont	+ "," +
                        nota.totales.difIva + "," + nota.totales.difTotal + ")",
                nota.atencion, nota.comentario, nota.facturas, nota.ordenCompra, nota.textoCorreccion, nota.idUsuarioAgregador
        );

        // actualiza campos de pago
        executeParamUpdate(session,
                "UPDATE NotaCC SET " +
                "PA_condicionPago=?, " +
                "PA_formaPago="+ nota.formaPago +", " +
                "PA_fechaCancelacionPrevia="+ reutil.DateValue.toSqlOrNull(nota.fechaCancelacionPrevia) +", " +
                "PA_montoPagadoAlEmitir="+ nota.montoPagadoAlEmitir +", " +
                "PA_saldoInsoluto="+ nota.saldoInsoluto +", " +
                "PA_medioPago=?, " +
                "PA_tipoCuentaPago=?, " +
                "PA_cuentaPago=?, " +
                "PA_bancoPago=?, " +
                "PA_codigoTerminosPago=?, " +
                "PA_descripcionTerminosPago=?, " +
                "PA_diasPago="+ nota.diasPago +" " +
                "WHERE Numero="+ nota.numero + " " +
                "AND Tipo="+ nota.tipo +" " +
                "AND IdProveedor="+ nota.idProveedor +"",
                nota.condicionPago, nota.medioPago, nota.tipoCuentaPago, nota.cuentaPago, nota.bancoPago,
                nota.codigoTerminosPago, nota.descripcionTerminosPago
        );

        // asocia la nota a la rendicion de fondos, si la hubiere
        if (nota.idRendicionFondos != 0) {
            // Links the note to its funds settlement by the three-part key, once the NotaCC row
            // exists.
            RendicionFondosService.addNotaCredito(session, nota.idRendicionFondos, nota.numero, nota.tipo, nota.idProveedor);
        }

        // escribe el registro "maestro"
        TaxDataAccess.resolveDocumentTaxes(session, nota, true);

        // inserta los impuestos del documento
        for (int i = 0; i < nota.totales.impuestos.size(); i++) {
            // Each tax row takes its key from the DocTax itself, not from the note, so those
            // fields must already match the note. Only codigoSII is bound as text.
            facturacion.ent.DocTax impuesto = nota.totales.impuestos.get(i);
            executeParamUpdate(session,
                    "INSERT INTO ImpDocNCC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, monto, porcentaje, daCredF, tipo) VALUES (" +
                    impuesto.nDoc +", "+ impuesto.tipoDoc +", "+ impuesto.idProveedor +", "+ impuesto.idImpuesto +", ?, "+ impuesto.monto +", "+ impuesto.porcentaje +", "+ impuesto.daCreditoFiscal +", "+ impuesto.tipo +")",
                    impuesto.codigoSII
            );
        }

        // retenciones a nivel de documento
        for (int i = 0; i < nota.totales.retenciones.size(); i++) {
            // Like the taxes, withholding rows take their keys from each object, and only
            // codigoSII is bound.
            facturacion.ent.CreditNoteRetention retencion = nota.totales.retenciones.get(i);
            executeParamUpdate(session,
                    "INSERT INTO RetDocNCC (nDoc, tipoDoc, idProveedor, idRetencion, codigoSII, monto, porcentaje) VALUES (" +
                    retencion.nDoc +", "+ retencion.tipoDoc +", "+ retencion.idProveedor +", "+ retencion.idRetencion +", ?, "+ retencion.monto +", "+ retencion.porcentaje +")",
                    retencion.codigoSII
            );
        }

        // inserta el iva no recuperable
        for (int i = 0; i < nota.totales.ivaNoRecItems.size(); i++) {
            // Unlike taxes, these rows use the note's key and renumber nItem from list position,
            // so the third entry is stored as nItem 3 whatever its own nItem says.
            facturacion.ent.AdditionalItem adicional = nota.totales.ivaNoRecItems.get(i);
            reutil.DbHelper.executeUpdate(session,
                    "INSERT INTO IvaNoRecNCC (nDoc, tipoDoc, idProveedor, nItem, causal, monto) VALUES (" +
                    nota.numero +", "+ nota.tipo +", "+ nota.idProveedor +", "+ (i+1) +", "+ adicional.causal +", "+ adicional.monto +")"
            );
        }

        //inserta detalles
        for (int i = 0; i < nota.getDetalles().size(); i++) {
            // Lines are renumbered 1, 2, 3 by position, and that number, not detalle.nItem, keys
            // the line's tax rows. Balance rows instead use cuadre.nItem.
            facturacion.ent.DetalleDocumento detalle = (facturacion.ent.DetalleDocumento) nota.getDetalles().get(i);
            // FactorDescuento stores a sign: detail tipo 2 gives -1, and every other tipo gives 1.
            int signo = 1;
            if (detalle.tipo == 2) signo = -1;

            // Four text values are bound: codigo, unidad, descripcion and its normalised form,
            // matching the four ? after IdProducto.
            executeParamUpdate(session,
                    "INSERT INTO DetalleNCC ("
                    + "NDoc, TipoDoc, IdProveedor, NItem, Cantidad, cantidadInf, IdProducto, Codigo, Unidad, Descripcion, DescripcionNorm, "
                    + "Precio, PrecioEnPorc, PorcDescuento, MontoDescuento, drEnPesos, PrecioTotal, PrecioSobreQue, "
                    + "Exento, Tipo, FactorDescuento, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, idCentroCosto,"
                    + " precioNEXAjustado, precioBrutoAjustado, precioTotalNEXAjustado, precioTotalBrutoAjustado) VALUES ("
                    + nota.numero +","
                    + nota.tipo +","
                    + nota.idProveedor +","
                    + (i + 1) +","
                    + detalle.cantidad +","
                    + detalle.cantidadInf +","
                    + detalle.idProducto +","
                    + "?,"
                    + "?,"
                    + "?,"
                    + "?,"
                    + detalle.precio +","
                    + detalle.precioEnPorc +","
                    + detalle.porcDescuento +","
                    + detalle.montoDescuento +","
                    + detalle.drEnPesos +","
                    + detalle.precioTotal +","
                    + detalle.precioSobreQue +","
                    + detalle.infoImpuestos.exento +","
                    + detalle.tipo +","
                    + signo +","
                    + detalle.precioBruto +","
                    + detalle.precioNEX +","
                    + detalle.precioTotalBruto +","
                    + detalle.precioTotalNEX +","
                    + detalle.idCentroCosto +","
                            + detalle.precioNEXAjustado + ","
                            + detalle.precioBrutoAjustado + ","
                            + detalle.precioTotalNEXAjustado + ","
                            + detalle.precioTotalBrutoAjustado + ")",
                    detalle.codigo, detalle.unidad, detalle.descripcion, Util.normalize(detalle.descripcion)
            );

            // inserta los impuestos del detalle
            for (int j = 0; j < detalle.infoImpuestos.impuestos.size(); j++) {
                // Tax rows use i + 1 as NItem, so they stay attached to the renumbered line.
                facturacion.ent.ImpuestoDetalle impDetalle = (facturacion.ent.ImpuestoDetalle) detalle.infoImpuestos.impuestos.get(j);
                executeParamUpdate(session,
                        "INSERT INTO ImpDetNCC (NDoc, TipoDoc, IdProveedor, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje) VALUES ("
                        + nota.numero +","
                        + nota.tipo +","
                        + nota.idProveedor +","
                        + (i + 1) +","
                        + impDetalle.idImpuesto +","
                        + "?,"
                        + "?,"
                        + impDetalle.porcentaje +")",
                        impDetalle.codigoSII, impDetalle.nombre
                );
            }

            // almacena el cuadre con los detalles de factura, sin superar la cantidad de cada uno
            for (int j = 0; j < detalle.cuadres.size(); j++) {
                // Each balance row ties this line to one invoice line. That invoice line is
                // fetched first for its document id and quantity.
                facturacion.ent.DetailBalance cuadre = (facturacion.ent.DetailBalance) detalle.cuadres.get(j);

                // se lee información de detalle y documento origen
                reutil.DataTable tabla = reutil.DbHelper.queryTable(session,
                        "SELECT a.idDoc, b.cantidad FROM FacturaC a, DetalleFC b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idProveedor=b.idProveedor AND " +
                        "b.nDoc="+ cuadre.nDocF +" AND b.tipoDoc="+ cuadre.tipoDocF +" AND b.idProveedor="+ cuadre.idProveedor +" AND b.nItem="+ cuadre.nItemF +""
                );
                // A missing invoice line stops the whole insert with a message naming the line the
                // client referred to.
                if (tabla.rowCount() == 0) {
                    throw new reutil.AppException("YA NO EXISTE el detalle de factura referenciado\n(detalle N°"+ cuadre.nItemF +" de la "+ facturacion.ent.DocumentType.nombre(cuadre.tipoDocF) +" N°"+ cuadre.nDocF +")");
                }

                int idDocFactura = tabla.getInt(0, 0);
                BigDecimal cantidadFactura = tabla.getBigDecimal(0, 1);

                // valida que la cantidad indicada en el subdetalle NO sea mayor que la cantidad del detalle
                if (nota.modalidad == facturacion.ent.TaxDocument.MODALIDAD_SIMPLE) { // chequea el maximo con la cantidad de la factura
                    if (cuadre.cantidad.compareTo(cantidadFactura) > 0) {
                        throw new reutil.AppException(
                                "La cantidad indicada en el detalle N°" + (i+1) + ",\n" +
                                "estaría SOBREPASANDO la cantidad en el detalle N°"+ cuadre.nItemF +" de la "+ facturacion.ent.DocumentType.nombre(cuadre.tipoDocF) +" N°"+ cuadre.nDocF
                        );
                    }
                } else { // la suma de las cantidades en subdetalle de notas de crédito no puede superar la cantidad de la factura
                    // Return modes add up quantities already balanced by return-mode notes against
                    // the same invoice line. This includes rows of this note inserted in earlier
                    // iterations, because the NotaCC row already exists. Stored 3 plus this 2
                    // gives 5, which exceeds an invoice quantity of 4 and is refused, while 3 plus
                    // 1 passes.
                    if (reutil.DbHelper.queryTable(session,
                            "SELECT b.cantidad FROM NotaCC a, CuadreNCC b WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND a.idProveedor=b.idProveedor AND " +
                            "(a.modalidad="+ facturacion.ent.TaxDocument.MODALIDAD_DEVOLUCION +" OR a.modalidad="+ facturacion.ent.TaxDocument.MODALIDAD_DEVOLUCION_PARCIAL +" OR a.modalidad="+ facturacion.ent.TaxDocument.MODALIDAD_DEVOLUCION_VALES +") AND " +
                            "b.nDocF="+ cuadre.nDocF +" AND b.tipoDocF="+ cuadre.tipoDocF +" AND b.idProveedorF="+ cuadre.idProveedor +" AND b.nItemF="+ cuadre.nItemF +""
                    ).sumDecimal(0).add(cuadre.cantidad).compareTo(cantidadFactura) > 0) {
                        throw new reutil.AppException(
                            "La cantidad indicada en el detalle N°"+ (i + 1) + ",\n" +
                            "cuadrada con el detalle N°"+ cuadre.nItemF +" de la "+ facturacion.ent.DocumentType.nombre(cuadre.tipoDocF) + " N°"+ cuadre.nDocF +"\n" +
                            "estaría SOBREPASANDO la cantidad en la factura.\n" +
                            "(tomando en cuenta también otras Notas de Crédito)"
                        );
                    }
                }

                // almacena en BD información de cuadre entre doc(detalle) de nota de credito y el de la factura
                reutil.DbHelper.executeUpdate(session,
                    "INSERT INTO CuadreNCC (nDoc, tipoDoc, idProveedor, nItem, nSubItem, cantidad, nDocF, tipoDocF, idProveedorF, nItemF) VALUES (" +
                    cuadre.nDoc +", "+ cuadre.tipoDoc +", "+ cuadre.idProveedor +", "+ cuadre.nItem +", "+ cuadre.nSubItem +", "+ cuadre.cantidad +", "+ cuadre.nDocF +", "+ cuadre.tipoDocF +", "+ cuadre.idProveedor +", "+ cuadre.nItemF +")"
                );

                //almacena en documentos relacionados una conexión a la factura original
                boolean encontrado = false;
                // Linear search, so several lines balanced against the same invoice add only one
                // reference to docRefs.
                for (int k = 0; k < nota.docRefs.size(); k++) {
                    if (((facturacion.ent.DocumentRef) nota.docRefs.get(k)).idDoc == idDocFactura) {
                        encontrado = true;
                        break;
                    }
                }

                // New references take the note's supplier and are written to DocRelC in the loop
                // further down.
                if (!encontrado) {
                    facturacion.ent.DocumentRef docRef = new facturacion.ent.DocumentRef(idDocFactura, cuadre.nDocF, cuadre.tipoDocF);
                    docRef.idProveedor = nota.idProveedor;
                    nota.docRefs.add(docRef);
                }
            }
        }

        // Cost-centre splits are inserted once all lines exist, using each allocation's own keys.
        insertCostCenterAllocations(session, nota);

        // guarda los abonos asociados segun la modalidad
        if (nota.modalidad == facturacion.ent.TaxDocument.MODALIDAD_DEVOLUCION || nota.modalidad == facturacion.ent.TaxDocument.MODALIDAD_DEVOLUCION_PARCIAL || nota.modalidad == facturacion.ent.TaxDocument.MODALIDAD_DEVOLUCION_VALES) {
            // Only the three return modes create vouchers from lista. In other modes lista is
            // validated but not stored here.
            ValeSalidaDao.createFromDocument(session, nota, lista);
        }

        // registra la relacion con los documentos relacionados
        for (int i = 0; i < nota.docRefs.size(); i++) {
            facturacion.ent.DocumentRef docRef = (facturacion.ent.DocumentRef) nota.docRefs.get(i);
            if (facturacion.ent.DocumentType.esFactura(docRef.tipo)) {
                // registra la relacion en ambos sentidos si no existe
                if (!reutil.DbHelper.exists(session, "SELECT * FROM DocRelC WHERE idDoc="+ nota.idDoc +" AND idDocRel="+ docRef.idDoc)) {
                    reutil.DbHelper.executeUpdate(session, "INSERT INTO DocRelC (idDoc, idDocRel) VALUES ("+ nota.idDoc +", "+ docRef.idDoc +")");
                    reutil.DbHelper.executeUpdate(session, "INSERT INTO DocRelC (idDoc, idDocRel) VALUES ("+ docRef.idDoc +", "+ nota.idDoc +")");
                }
            } else if (facturacion.ent.DocumentType.esNotaCredito(docRef.tipo)) {
                if (!reutil.DbHelper.exists(session, "SELECT * FROM DocRelC WHERE idDoc="+ nota.idDoc +" AND idDocRel="+ docRef.idDoc)) {
                    reutil.DbHelper.executeUpdate(session, "INSERT INTO DocRelC (idDoc, idDocRel) VALUES ("+ nota.idDoc +", "+ docRef.idDoc +")");
                    reutil.DbHelper.executeUpdate(session, "INSERT INTO DocRelC (idDoc, idDocRel) VALUES ("+ docRef.idDoc +", "+ nota.idDoc +")");
                }
            }
        }

        // inserta las referencias a documentos
        for (int i = 0; i < nota.referencias.size(); i++) {
            // References are numbered by position from 1 under the note's idDoc. folio, tipoDoc,
            // razonRef, codAdicOtro and rutOtro are bound as text in that order.
            facturacion.ent.Referencia referencia = (facturacion.ent.Referencia) nota.referencias.get(i);
            executeParamUpdate(session,
                "INSERT INTO DocRefC (idDoc, nReferencia, nDocRef, tipoDocRef, fechaDocRef, refGlobal, codigoRef, razonRef, codAdicOtro, RUTOtro) VALUES (" +
                nota.idDoc +", "+ (i + 1) +", ?, ?"+", "+ reutil.SqlFormat.toSqlValue(referencia.fechaDocRef) +", "+ referencia.refGlobal +", "+
                referencia.codigo +", ?"+", ?, ?)",
                referencia.folio, referencia.tipoDoc, referencia.razonRef, referencia.codAdicOtro, referencia.rutOtro
            );
        }

        // intenta asociar la nota de crédito a algún libro de compras
        String rutProveedor = ProveedorDao.queryRut(session, nota.idProveedor);
        // Looks up a book by number, type and supplier RUT. Any id above zero overrides the book
        // and period chosen earlier, both in NotaCC and in the DTC row for idDoc.
        int idLibro = LibroCompraDb.findBookIdForDocument(session, nota.numero, nota.tipo, rutProveedor);
        if (idLibro > 0) {
            nota.idLibro = idLibro;
            // The period is read from the found book, so both updated tables agree with it.
            nota.idPeriodoContable = LibroCompraDb.getPeriodCode(session, idLibro);

            // actualiza libro y periodo contable
            reutil.DbHelper.executeUpdate(session, "UPDATE NotaCC SET "
                + "idLibro="+ idLibro +", "
                + "idPeriodoContable="+ nota.idPeriodoContable +" "
                + "WHERE numero=" + nota.numero + " AND tipo=" + nota.tipo + " AND idProveedor=" + nota.idProveedor);

            // actualiza DTC
            reutil.DbHelper.executeUpdate(session, "UPDATE DTC SET "
                + "idPeriodoContable="+ nota.idPeriodoContable +" "
                + "WHERE id="+ nota.idDoc);
        }
    }

    /**
     * Runs sql as a PreparedStatement on the connection of a newly created Statement, binding each
     * parameter with setString, so numbers passed in params are sent as text.
     */
    private static void executeParamUpdate(reutil.DbSession session, String sql, Object... params) throws SQLException {
        java.sql.Statement statement = reutil.DbHelper.createStatement(session);
        try {
            java.sql.PreparedStatement ps = statement.getConnection().prepareStatement(sql);
            try {
                for (int i = 0; i < params.length; i++) {
                    // A null value is bound as null rather than passed through String.valueOf,
                    // which would produce the text "null".
                    ps.setString(i + 1, params[i] == null ? null : String.valueOf(params[i]));
                }
                // Both statements are closed in finally blocks, so a failed update still releases
                // them before the SQLException propagates.
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } finally {
            statement.close();
        }
    }

    /**
     * Inserts every allocation of every detail line without deleting first. Callers use it on a
     * note with no stored allocations: a new note, or updateCreditNote right after its delete.
     */
    static void insertCostCenterAllocations(reutil.DbSession session, facturacion.ent.TaxDocument nota) throws SQLException {
        for (int i = 0; i < nota.getDetalles().size(); i++) {
            facturacion.ent.DetalleDocumento detalle = (facturacion.ent.DetalleDocumento) nota.getDetalles().get(i);

            for (int j = 0; j < detalle.asignacionesCC.size(); j++) {
                facturacion.ent.AsignacionCentroCosto asig = detalle.asignacionesCC.get(j);

                // Keys come from the allocation, so each one must carry this note's numero, tipo,
                // idProveedor and its line number.
                reutil.DbHelper.executeUpdate(session,
                    "INSERT INTO AsigCCDetNCC ("
                    + "nDoc, tipoDoc, idProveedor, nItem, idCentroCosto, cantidad, cantidadInf, precioTotal, precioTotalNEX, precioTotalBruto, "+
                            "precioTotalNEXAjustado, precioTotalBrutoAjustado) VALUES ("
                    + asig.nDoc +", "
                    + asig.tipoDoc +", "
                    + asig.idProveedor +", "
                    + asig.nItem +", "
                    + asig.idCentroCosto + ", "
                    + asig.cantidad +", "
                    + asig.cantidadInf +", "
                    + asig.precioTotal +", "
                    + asig.precioTotalNEX +", "
                    + asig.precioTotalBruto + ", "+ asig.precioTotalNEXAjustado +", "+ asig.precioTotalBrutoAjustado +")"
                );
            }
        }
    }

    /**
     * Cambia el número de una nota de crédito emitida por el proveedor
     */
    public void changeCreditNoteNumber(reutil.DbSession session, long numero, int tipo, int idProveedor, int nuevoNumero) throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(session);
            reutil.Permisos.checkPermission(session, 0);

            //busca el documento en la BD
            facturacion.ent.TaxDocument nota = loadCreditNoteWithDetails(session, numero, tipo, idProveedor);
            // A missing note is refused before the duplicate and book checks.
            if (nota == null) {
                throw new reutil.AppException("YA NO EXISTE la nota de crédito referenciada");
            }

            //revisa si ya existe otra nota de crédito con ese número
            if (queryCreditNoteExists(session, nuevoNumero, tipo, idProveedor)) {
                throw new reutil.AppException("YA EXISTE una nota de crédito del proveedor registrada con el número " + nuevoNumero);
            }

            //si ya está ligado a XML Recibido no se puede modificar el número del documento
            if (ArchiveStore.existsDteRecibidoCompra(session, nota.idDoc)) {
                throw new reutil.AppException(
                        "La " + facturacion.ent.DocumentType.nombre(nota.tipo) + " ya está ligada a XML recibido.\n" +
                        "No puede modificarle número ni tipo de documento, no tiene sentido."
                );
            }

            //el libro de compras debe estar abierto
            facturacion.ent.SalesBook libro = LibroCompraDb.loadBook(session, nota.idLibro);
            // The note's purchase book must be in state 1. Otherwise the message names the book's
            // period built from anomes.
            if (libro.estado != 1) {
                throw new reutil.AppException(
                    "No puede modificar el documento pues el Libro de Compra de "+ facturacion.ent.SalesBook.nombrePeriodo("" + libro.anomes) +" no se encuentra abierto."
                );
            }

            // actualiza el número
            reutil.DbHelper.executeUpdate(session, "UPDATE NotaCC SET Numero="+ nuevoNumero + " WHERE Numero="+ numero + " AND Tipo="+ tipo + " AND IdProveedor="+ idProveedor);

            // actualiza el número en el documento
            DteImporter.changeNumber(session, nota.idDoc, (long) nuevoNumero, tipo);

            // Reached only after both the NotaCC update and the document number change succeed.
            reutil.DbHelper.commit(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.wrapException(session, ex);
        }
    }

    /**
     * Cambia el tipo de documento de una nota de crédito emitida por el proveedor
     */
    public void changeCreditNoteType(reutil.DbSession session, long numero, int tipo, int idProveedor, int nuevoTipo) throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(session);
            reutil.Permisos.checkPermission(session, 0);

            //busca el documento original en la BD, con sus detalles
            facturacion.ent.TaxDocument original = loadCreditNoteWithDetails(session, numero, tipo, idProveedor);
            if (original == null) {
                throw new reutil.AppException("YA NO EXISTE la nota de crédito referenciada");
            }

            //revisa si ya existe otra nota de crédito con ese número y tipo
            if (queryCreditNoteExists(session, numero, nuevoTipo, idProveedor)) {
                throw new reutil.AppException("YA EXISTE una nota de crédito del proveedor de ese tipo con el número " + numero);
            }

            //si ya está ligado a XML Recibido no se puede modificar el tipo del documento
            if (ArchiveStore.existsDteRecibidoCompra(session, original.idDoc)) {
                throw new reutil.AppException(
                        "La " + facturacion.ent.DocumentType.nombre(original.tipo) + " ya está ligada a XML recibido.\n" +
                        "No puede modificarle número ni tipo de documento, no tiene sentido."
                );
            }

            //el libro de compras debe estar abierto
            facturacion.ent.SalesBook libro = LibroCompraDb.loadBook(session, original.idLibro);
            if (libro.estado != 1) {
                throw new reutil.AppException(
                    "No puede modificar el documento pues el Libro de Compra de "+ facturacion.ent.SalesBook.nombrePeriodo("" + libro.anomes) +" no se encuentra abierto."
                );
            }

            // actualiza el tipo del documento
            DteImporter.changeType(session, original.getDocumento(), nuevoTipo);

            // The write itself is DteImporter.changeType on the note's current document, made
            // after the XML and open-book checks.
            reutil.DbHelper.commit(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.wrapException(session, ex);
        }
    }

    /**
     * Swaps the product on one detail line and, when asked, copies the product's description into
     * it, after checking the line still exists and has the product's tipo.
     */
    public void changeDetailProduct(reutil.DbSession session, facturacion.ent.DetalleDocumento detalle, int idProducto, boolean actualizarDescripcion) throws reutil.AppException {
        try {
            reutil.DbHelper.beginUpdate(session);
            reutil.Permisos.checkPermission(session, 0);
            detalle.validate();

            // lee el producto indicado desde BD
            facturacion.ent.Product producto = ProductoDao.readProducto(session, idProducto);
            if (producto == null) {
                throw new reutil.AppException("El producto indicado YA NO EXISTE");
            }

            reutil.DataTable tabla = reutil.DbHelper.queryTable(session, "SELECT tipo FROM DetalleNCC WHERE "
                    + "nDoc=" + detalle.nDoc + " AND tipoDoc=" + detalle.tipoDoc + " AND idProveedor=" + detalle.idProveedor + " AND nItem=" + detalle.nItem
            );
            if (tabla.rowCount() == 0) {
                throw new reutil.AppException("YA NO EXISTE el detalle referenciado");
            }

            // The stored line type must equal the product's type. Otherwise the caller's data is
            // treated as outdated.
            if (tabla.getInt(0, 0) != producto.tipo) {
                throw reutil.AppException.outdatedData();
            }

            String sql = "UPDATE DetalleNCC SET IdProducto=" + idProducto;
            // Stays empty when the description is kept, so executeParamUpdate binds nothing. With
            // actualizarDescripcion, the two ? receive the description and its normalised form.
            Object[] params = new Object[0];

            if (actualizarDescripcion) {
                // toma la descripcion del producto
                sql += ", Descripcion=?, DescripcionNorm=?";
                params = new Object[] { producto.descripcion, Util.normalize(producto.descripcion) };
            }

            executeParamUpdate(session, sql +" WHERE NDoc=" + detalle.nDoc + " AND TipoDoc=" + detalle.tipoDoc + " AND IdProveedor=" + detalle.idProveedor + " AND NItem=" + detalle.nItem, params);
            reutil.DbHelper.endRead(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.wrapException(session, ex);
        }
    }
}
