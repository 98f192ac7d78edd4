/*
 * Builds a report of received payments from the Pago table, filtered and sorted as the caller
 * chooses. Each active filter appends an "AND ..." fragment to one shared SQL string and records a
 * readable parameter on the report. That fragment is pasted into every branch of a UNION ALL query
 * whose branches are picked by the factoring flags. After loading, rows are walked from last to
 * first, so filters that need per-payment lookups (branch, product, destination period) can drop
 * them while their documents, amount, destination date and destination are filled in. Surviving
 * rows feed two running totals that become the report's summary lines.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import reutil.Util;

/**
 * Holds one static builder; no state is kept between calls.
 */
public class PaymentReportBuilder {

    /**
     * Each int filter is switched off by -1, as is nDocumento, and the date ranges and usuario are
     * switched off by null. Any orden other than 0, 1 or 2 sorts by amount. The returned table has
     * payment id in column 0, date 1, type code 2, C/P marker 3, name 4, currency symbol 5, amount
     * 6, documents 7, destination date 8 and destination 9. When conFactoring is false it also has
     * cheque number, cheque date, bank and comment. Any database or lookup failure propagates as
     * an exception.
     */
    public static reutil.DataTable buildPaymentReport(
            reutil.DbSession ed,
            int orden, //0:fecha,1:cliente,2:idpago
            int branchId,
            int clientId,
            reutil.DateRange periodo,
            int tipoPago, //-1:todos los tipos
            int cuentaId,
            int vendedorId, //-1:todos los vendedores
            int productoId,
            String usuario,
            long nDocumento,
            boolean excluirFactoringCheques,
            boolean soloProveedor,
            boolean conAdelanto,
            boolean conSobrante,
            boolean conFactoring,
            reutil.DateRange periodoRegistro,
            reutil.DateRange periodoDocVenta,
            reutil.DateRange periodoFechaCheque,
            reutil.DateRange periodoDestinamiento
        )
            throws Exception {

        // Filter descriptions, rows and totals are all added to this one object as the method
        // goes.
        reutil.DataTable report = new reutil.DataTable("LISTADO DE PAGOS RECIBIDOS");

        // Each fragment begins with AND and ends with a space, because it follows an existing join
        // condition in every query branch and is followed directly by the next fragment or by
        // ORDER BY.
        String filtro = "";

        // Only start is tested for null; when it is set, both bounds are applied as inclusive
        // comparisons on Pago.Fecha.
        if (periodo != null && periodo.start != null) {
            filtro += "AND a.Fecha>='"+reutil.DateFormatter.toSql(periodo.start)+"' ";
            filtro += "AND a.Fecha<='"+reutil.DateFormatter.toSql(periodo.end)+"' ";
            report.addParameter("Período", ""+periodo);
        }
        // The numeric type is turned into its stored code for the SQL, and that code is turned
        // into a display name for the parameter list.
        if (tipoPago != -1) {
            String codigoTipo = facturacion.ent.Payment.typeCode(tipoPago);
            filtro+="AND a.Tipo='"+codigoTipo+"' ";
            report.addParameter("Forma de Pago", facturacion.ent.Payment.typeName(codigoTipo));
        }
        // Keeps payments that have a CuentaDestinoPago row for this account; the account is loaded
        // only to print its bank name and number.
        if (cuentaId != -1) {
            filtro += "AND a.Id IN (SELECT a.IdPago FROM CuentaDestinoPago a WHERE a.IdCuenta="+cuentaId+") ";
            final facturacion.ent.BankAccount cuenta = OwnAccountDao.loadById(ed, cuentaId);
            report.addParameter("Cuenta incluida", BankRepository.queryBankName(ed,cuenta.idBanco)+" - "+cuenta.numero);
        }
        // Matches through DetallePagoV to DTV documents of the client, so a payment qualifies if
        // at least one of its documents belongs to that client.
        if (clientId != -1) {
            filtro += "AND a.Id IN "
                    + "(SELECT b.IdPago FROM DTV a, DetallePagoV b "
                    + "WHERE a.id=b.idDoc AND a.idCliente="+clientId+") ";
            report.addParameter("Cliente", ClienteServicio.consultarNombre(ed, clientId));
        }
        // The seller is stored on each document table separately, so the subquery unions four of
        // them to collect every payment linked to a document of that seller.
        if (vendedorId != -1) {
            filtro += "AND a.Id IN "
                    + "(SELECT b.IdPago FROM FacturaV a, DetallePagoV b "
                    + "WHERE a.idDoc=b.idDoc AND a.IdVendedor="+vendedorId+" "
                    + "UNION ALL "
                    + "SELECT b.IdPago FROM BoletaV a, DetallePagoV b "
                    + "WHERE a.idDoc=b.idDoc AND a.IdVendedor="+vendedorId+" "
                    + "UNION ALL "
                    + "SELECT b.IdPago FROM NotaDV a, DetallePagoV b "
                    + "WHERE a.idDoc=b.idDoc AND a.IdVendedor="+vendedorId+" "
                    + "UNION ALL "
                    + "SELECT b.IdPago FROM FacturaCV a, DetallePagoV b "
                    + "WHERE a.idDoc=b.idDoc AND a.IdVendedor="+vendedorId+") ";
            report.addParameter("Vendedor", EmpleadoDao.queryNombre(ed, vendedorId));
        }
        // A payment passes if any of its documents, across five document tables joined to their
        // line tables, has a line for the product; the per-row step later narrows the amount to
        // that product.
        if (productoId != -1) {
            filtro += "AND a.Id IN "
                    + "(SELECT a.idPago FROM DetallePagoV a, FacturaV b, DetalleFV c "
                    + "WHERE a.idDoc=b.idDoc AND b.numero=c.nDoc AND b.tipo=c.tipoDoc AND c.idProducto="+productoId+" "
                    + "UNION ALL "
                    + "SELECT a.idPago FROM DetallePagoV a, BoletaV b, DetalleBV c "
                    + "WHERE a.idDoc=b.idDoc AND b.numero=c.nDoc AND b.tipo=c.tipoDoc AND c.idProducto="+productoId+" "
                    + "UNION ALL "
                    + "SELECT a.idPago FROM DetallePagoV a, FacturaCV b, DetalleFCV c "
                    + "WHERE a.idDoc=b.idDoc AND b.numero=c.nDoc AND b.tipo=c.tipoDoc "
                    + "AND b.idCliente=c.idCliente AND c.idProducto="+productoId+" "
                    + "UNION ALL "
                    + "SELECT a.idPago FROM DetallePagoV a, NotaDV b, DetalleNDV c "
                    + "WHERE a.idDoc=b.idDoc AND b.numero=c.nDoc AND b.tipo=c.tipoDoc AND c.idProducto="+productoId+" "
                    + "UNION ALL "
                    + "SELECT a.idPago FROM DetallePagoV a, NotaCV b, DetalleNCV c "
                    + "WHERE a.idDoc=b.idDoc AND b.numero=c.nDoc AND b.tipo=c.tipoDoc AND c.idProducto="+productoId+") ";
            report.addParameter("Producto", ProductoDao.queryDescripcion(ed,productoId));
        }
        if (usuario != null) {
            // comillas duplicadas para no romper el literal SQL
            filtro+="AND a.IdUsuarioAg='"+usuario.replace("'", "''")+"' ";
            report.addParameter("Usuario(agregador)", UserRemoteService.loadUserName(ed,usuario));
        }
        // Applied whenever the range object is non-null, so the caller must fill both start and
        // end.
        if (periodoRegistro != null) {
            filtro += "AND a.fechaRegistro>='"+reutil.DateFormatter.toSql(periodoRegistro.start)+"' ";
            filtro += "AND a.fechaRegistro<='"+reutil.DateFormatter.toSql(periodoRegistro.end)+"' ";
            report.addParameter("Período Registro", ""+periodoRegistro);
        }
        // Keeps payments linked to at least one DTV document issued inside the range, inclusive at
        // both ends.
        if (periodoDocVenta != null) {
            filtro += "AND a.id IN "
                    + "(SELECT a.idPago FROM DetallePagoV a, DTV b "
                    + "WHERE a.idDoc=b.id AND b.fechaEmision>='"+reutil.DateFormatter.toSql(periodoDocVenta.start)+"' "
                    + "AND b.fechaEmision<='"+reutil.DateFormatter.toSql(periodoDocVenta.end)+"') ";
            report.addParameter("Período Doc.Venta incluido", ""+periodoDocVenta);
        }
        // Also limits the type to CH or VV, so every other payment type disappears once a cheque
        // period is given.
        if (periodoFechaCheque != null) {
            filtro += "AND (a.tipo='CH' OR a.tipo='VV') AND a.fechaCheque>='"+reutil.DateFormatter.toSql(periodoFechaCheque.start)+"' ";
            filtro += "AND a.fechaCheque<='"+reutil.DateFormatter.toSql(periodoFechaCheque.end)+"' ";
            report.addParameter("Período Fecha Cheque/VV", ""+periodoFechaCheque);
        }
        // Only recorded here; the destination date is known only after each row's destination is
        // resolved in the loop, where this range is enforced.
        if (periodoDestinamiento != null) {
            report.addParameter("Período Destinamiento", ""+periodoDestinamiento);
        }
        // Matches payments applied to a DTV document with this number, or payments whose idDocNC
        // points to such a document.
        if (nDocumento != -1) {
            filtro += "AND (a.Id IN "
                    + "(SELECT b.IdPago FROM DTV a, DetallePagoV b "
                    + "WHERE a.id=b.idDoc AND a.nDoc="+nDocumento+") "
                    + "OR (a.idDocNC IS NOT NULL AND a.idDocNC IN "
                    + "(SELECT id FROM DTV WHERE nDoc="+nDocumento+"))) ";
            report.addParameter("N°Documento", ""+nDocumento);
        }
        // Only the parameter is set here; branch filtering happens per row in the loop.
        if (branchId != -1) {
            report.addParameter("Sucursal", SucursalDao.loadNombreSucursal(ed,branchId));
        }
        // If both this flag and conSobrante are set, a payment must be linked to an advance and
        // also to a surplus, since both fragments are ANDed.
        if (conAdelanto) {
            filtro+="AND a.id IN (SELECT a.idPago FROM DetallePagoV a, Adelanto b "
                  + "WHERE a.idDoc=b.idDoc) ";
            report.addParameter("filtro", "con adelanto");
        }
        if (conSobrante) {
            filtro+="AND a.id IN (SELECT a.idPago FROM DetallePagoV a, SobrantePago b "
                  + "WHERE a.idDoc=b.idDoc) ";
            report.addParameter("filtro", "con sobrante");
        }
        String sql;
        // Customer branches join Cliente by IdCliente, and provider branches reach Proveedor
        // through Factoring or FactoringCheques; the literal 'C' or 'P' fills the CP column.
        // filtro is repeated in every branch so each filter applies to all of them.
        if (conFactoring) {
            // This query has fourteen columns and no cheque, bank or comment data. Its three
            // trailing blanks become Documentos, Fecha Dest and Destino once the four leading id
            // columns are extracted.
            sql = "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
                + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'C', b.Nombre AS B_NOMBRE, "
                + "a.tipoMoneda, a.Monto AS A_MONTO, '' AS A_FECHACHEQUE, '', '' "
                + "FROM Pago a, Cliente b WHERE a.IdCliente=b.Id "+filtro
                //FACTORING
                + "UNION ALL "
                + "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
                + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
                + "a.tipoMoneda, a.Monto AS A_MONTO, '' AS A_FECHACHEQUE, '', '' "
                + "FROM Pago a, Factoring c, Proveedor b WHERE a.idFactoring=c.id AND c.IdProveedor=b.Id "+filtro
                //FACTORING CHEQUES
                + "UNION ALL "
                + "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
                + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
                + "a.tipoMoneda, a.Monto AS A_MONTO, '' AS A_FECHACHEQUE, '', '' "
                + "FROM Pago a, FactoringCheques c, Proveedor b WHERE a.idFactoringCheques=c.id AND c.IdProveedor=b.Id "+filtro;
            // excluirFactoringCheques takes precedence over soloProveedor when both are true,
            // leaving only customer payments with no factoring-cheques link.
            if (excluirFactoringCheques) {
                sql = "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
                    + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'C', b.Nombre AS B_NOMBRE, "
                    + "a.tipoMoneda, a.Monto AS A_MONTO, '' AS A_FECHACHEQUE, '', '' "
                    + "FROM Pago a, Cliente b WHERE a.IdCliente=b.Id AND a.idFactoringCheques IS NULL "+filtro;
            } else if (soloProveedor) {
                // Keeps only the two provider branches and drops customer payments.
                sql = "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
                    + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
                    + "a.tipoMoneda, a.Monto AS A_MONTO, '' AS A_FECHACHEQUE, '', '' "
                    + "FROM Pago a, Factoring c, Proveedor b WHERE a.idFactoring=c.id AND c.IdProveedor=b.Id "+filtro
                    //FACTORING CHEQUES
                    + "UNION ALL "
                    + "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
                    + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
                    + "a.tipoMoneda, a.Monto AS A_MONTO, '' AS A_FECHACHEQUE, '', '' "
                    + "FROM Pago a, FactoringCheques c, Proveedor b WHERE a.idFactoringCheques=c.id AND c.IdProveedor=b.Id "+filtro;
            }
        //SIN FACTORING
        } else {
            // Each of the three sources appears twice. One branch uses idBanco IS NULL with blank
            // bank fields; the other inner-joins Banco to add cheque number, cheque date and bank
            // name. This way a payment is listed whether or not it has a bank. The result has
            // eighteen columns, fourteen after extraction.
            sql = "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
                + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'C', b.Nombre AS B_NOMBRE, "
                + "a.tipoMoneda, a.Monto AS A_MONTO, '', '', '' , '', NULL AS A_FECHACHEQUE, '', a.comentario "
                + "FROM Pago a, Cliente b WHERE a.IdCliente=b.Id AND a.idBanco IS NULL "+filtro
            //FACTORING
            + "UNION ALL "
            + "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
            + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
            + "a.tipoMoneda, a.Monto AS A_MONTO, '', '', '' "
            + ", '', NULL AS A_FECHACHEQUE, '', a.comentario "
            + "FROM Pago a, Factoring c, Proveedor b WHERE a.idFactoring=c.id AND c.IdProveedor=b.Id AND a.idBanco IS NULL "+filtro
            //FACTORING CHEQUES
            + "UNION ALL "
            + "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
            + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
            + "a.tipoMoneda, a.Monto AS A_MONTO, '', '', '' "
            + ", '', NULL AS A_FECHACHEQUE, '', a.comentario "
            + "FROM Pago a, FactoringCheques c, Proveedor b WHERE a.idFactoringCheques=c.id AND c.IdProveedor=b.Id AND a.idBanco IS NULL "+filtro
            //OTROS BANCOS
            + "UNION ALL "
            + "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
            + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'C', b.Nombre AS B_NOMBRE, "
            + "a.tipoMoneda, a.Monto AS A_MONTO, '', '', '' "
            + ", a.numero, a.fechaCheque AS A_FECHACHEQUE, c.nombre, a.comentario "
            + "FROM Pago a, Cliente b, Banco c WHERE a.IdCliente=b.Id AND a.idBanco=c.id "+filtro
            //FACTORING
            + "UNION ALL "
            + "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
            + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
            + "a.tipoMoneda, a.Monto AS A_MONTO, '', '', '' "
            + ", a.numero, a.fechaCheque AS A_FECHACHEQUE, d.nombre, a.comentario "
            + "FROM Pago a, Factoring c, Proveedor b, Banco d WHERE a.idFactoring=c.id AND c.IdProveedor=b.Id AND a.idBanco=d.id "+filtro
            //FACTORING CHEQUES
            + "UNION ALL "
            + "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
            + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
            + "a.tipoMoneda, a.Monto AS A_MONTO, '', '', '' "
            + ", a.numero, a.fechaCheque AS A_FECHACHEQUE, d.nombre, a.comentario "
            + "FROM Pago a, FactoringCheques c, Proveedor b, Banco d WHERE a.idFactoringCheques=c.id AND c.IdProveedor=b.Id AND a.idBanco=d.id "+filtro;
            // Keeps just the two customer branches, with and without bank.
            if (excluirFactoringCheques) {
                sql = "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
                    + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'C', b.Nombre AS B_NOMBRE, "
                    + "a.tipoMoneda, a.Monto AS A_MONTO, '', '', '' "
                    + ", '', NULL AS A_FECHACHEQUE, '', a.comentario "
                    + "FROM Pago a, Cliente b WHERE a.IdCliente=b.Id AND a.idBanco IS NULL "+filtro
                //OTROS BANCOS
                + "UNION ALL "
                + "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
                + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'C', b.Nombre AS B_NOMBRE, "
                + "a.tipoMoneda, a.Monto AS A_MONTO, '', '', '' "
                + ", a.numero, a.fechaCheque AS A_FECHACHEQUE, c.nombre, a.comentario "
                + "FROM Pago a, Cliente b, Banco c WHERE a.IdCliente=b.Id AND a.idBanco=c.id "+filtro;
            } else if (soloProveedor) {
                // Keeps the four provider branches: factoring and factoring cheques, each with and
                // without bank.
                sql = "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
                    + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
                    + "a.tipoMoneda, a.Monto AS A_MONTO, '', '', '' "
                    + ", '', NULL AS A_FECHACHEQUE, '', a.comentario "
                    + "FROM Pago a, Factoring c, Proveedor b WHERE a.idFactoring=c.id AND c.IdProveedor=b.Id AND a.idBanco IS NULL "+filtro
                //FACTORING
                + "UNION ALL "
                + "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
                + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
                + "a.tipoMoneda, a.Monto AS A_MONTO, '', '', '' "
                + ", a.numero, a.fechaCheque AS A_FECHACHEQUE, d.nombre, a.comentario "
                + "FROM Pago a, Factoring c, Proveedor b, Banco d WHERE a.idFactoring=c.id AND c.IdProveedor=b.Id AND a.idBanco=d.id "+filtro
                //FACTORING CHEQUES
                + "UNION ALL "
                + "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
                + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
                + "a.tipoMoneda, a.Monto AS A_MONTO, '', '', '' "
                + ", '', NULL AS A_FECHACHEQUE, '', a.comentario "
                + "FROM Pago a, FactoringCheques c, Proveedor b WHERE a.idFactoringCheques=c.id AND c.IdProveedor=b.Id AND a.idBanco IS NULL "+filtro
                //FACTORING CHEQUES
                + "UNION ALL "
                + "SELECT a.idFactoring, a.idFactoringCheques, a.idFactoringCambiador, a.fechaCobro, "
                + "a.Id AS A_ID, a.Fecha AS A_FECHA, a.Tipo, 'P', b.Nombre AS B_NOMBRE, "
                + "a.tipoMoneda, a.Monto AS A_MONTO, '', '', '' "
                + ", a.numero, a.fechaCheque AS A_FECHACHEQUE, d.nombre, a.comentario "
                + "FROM Pago a, FactoringCheques c, Proveedor b, Banco d WHERE a.idFactoringCheques=c.id AND c.IdProveedor=b.Id AND a.idBanco=d.id "+filtro;
            }
        }
        String sqlOrdenado;

        // Because the query is a UNION ALL, ORDER BY uses the aliases defined in the first branch.
        // A_ID is the last key, so rows with an equal date or name come out in a fixed order.
        if (orden == 0) {
            sqlOrdenado = sql+"ORDER BY A_FECHA, A_ID";
        } else if (orden == 1) {
            sqlOrdenado =  sql+"ORDER BY B_NOMBRE, A_FECHA, A_ID";
        } else if (orden == 2) {
            sqlOrdenado =  sql+"ORDER BY A_ID";
        } else {
            // Every orden other than 0, 1 or 2 lands here.
            sqlOrdenado =  sql+"ORDER BY A_MONTO, A_FECHA, A_ID ";
        }

        //EJECUCION DE CONSULTA
        report.load(ed, sqlOrdenado);
        // Indices here are those of the raw query, where 9 is tipoMoneda. It is copied to a named
        // column because its positional slot is overwritten with a currency symbol in the loop.
        report.copyColumn(9,"tipoMoneda");
        // Extraction runs from index 3 down to 0, so each step leaves the lower indices where they
        // were. Afterwards A_ID sits at 0, the type at 2 and the amount at 6, matching the indices
        // used in the loop and the headers.
        report.extractColumn(3,"fechaCobro");
        report.extractColumn(2,"idFactoringCambiador");
        report.extractColumn(1,"idFactoringCheques");
        report.extractColumn(0,"idFactoring");
        //FORMATEAR DATOS
        final facturacion.ent.AmountTotal totalNormal = new facturacion.ent.AmountTotal();
        final facturacion.ent.AmountTotal totalFactoring = new facturacion.ent.AmountTotal();
        // Walking from the last row down means removeRow only shifts rows already visited, so no
        // row is skipped.
        for (int row=report.rowCount()-1;row >= 0;row--) {
            final int tipoMoneda = report.getNamedInt(row, "tipoMoneda");
            // The numeric currency is replaced by its symbol for display, while the named copy
            // keeps the number for Payments.buildPaymentDescription.
            report.setValue(row, 5, Util.currencySymbol(tipoMoneda));
            final int idPago = report.getInt(row,0);
            // A zero in these id columns is treated as no link by the checks below.
            final int idFactoring = report.getNamedInt(row, "idFactoring");
            final int idFactoringCheques = report.getNamedInt(row, "idFactoringCheques");
            final int idFactoringCambiador = report.getNamedInt(row, "idFactoringCambiador");
            //FILTRAR POR SUCURSAL
            if (branchId != -1 &&
                reutil.DbHelper.query(ed,
                    "SELECT a.idSucursal FROM FacturaV a, DetallePagoV b "
                    + "WHERE a.idDoc=b.idDoc AND b.idPago="+idPago+" "
                    + " AND a.idSucursal="+branchId+" "
                    + "UNION ALL "
                    + "SELECT a.idSucursal FROM BoletaV a, DetallePagoV b "
                    + "WHERE a.idDoc=b.idDoc AND b.idPago="+idPago+" "
                    + " AND a.idSucursal="+branchId+" "
            + "UNION ALL "
            + "SELECT a.idSucursal FROM NotaDV a, DetallePagoV b "
            + "WHERE a.idDoc=b.idDoc AND b.idPago="+idPago+" "
            + " AND a.idSucursal="+branchId+" "
            + "UNION ALL "
            + "SELECT a.idSucursal FROM NotaCV a, DetallePagoV b "
            + "WHERE a.idDoc=b.idDoc AND b.idPago="+idPago+" "
                    + " AND a.idSucursal="+branchId
                    ).rowCount()==0
            ) {
                // A payment stays only when at least one document in FacturaV, BoletaV, NotaDV or
                // NotaCV, linked through DetallePagoV, has this idSucursal. Removed rows never
                // reach the totals.
                report.removeRow(row);
                continue;
            }

            // idFactoring is checked first, so a payment linked to both kinds shows only the
            // FTR(f) tag.
            String documentos = "";
            if (idFactoring != 0) {
                documentos = "[FTR(f) "+idFactoring+"]";
            } else if (idFactoringCheques != 0) {
                documentos = "[FTR(ch) "+idFactoringCheques+"]";
            }
            // When any document-level filter is active, the amount is recomputed from only the
            // matching documents instead of the payment's full amount, and the documents column
            // lists just those documents.
            if (vendedorId != -1 || productoId != -1 || clientId != -1 || branchId != -1) {
                // The conditions use alias b, which is the document table in each branch of the
                // query below.
                String filtroRelacion = "";
                if (vendedorId != -1) {
                    filtroRelacion += "AND b.idVendedor="+vendedorId+" ";
                }
                if (branchId != -1) {
                    filtroRelacion += "AND b.idSucursal="+branchId+" ";
                }
                if (clientId != -1) {
                    filtroRelacion += "AND b.idCliente="+clientId+" ";
                }
                if (productoId != -1) {
                    // Each line returns the document number and type, the paid amount from
                    // DetallePagoV, the document total, and the product line's adjusted gross
                    // total.
                    final reutil.DataTable detalle = reutil.DbHelper.query(ed,
                        "SELECT b.numero AS B_NUMERO, b.tipo AS B_TIPO, a.monto, b.monto, c.precioTotalBrutoAjustado "
                        + "FROM DetallePagoV a, FacturaV b, DetalleFV c "
                        + "WHERE a.idDoc=b.idDoc AND b.numero=c.nDoc AND b.tipo=c.tipoDoc AND a.idPago="+idPago+" "
                        + "AND c.idProducto="+productoId+" "+filtroRelacion
                        + "UNION ALL "
                        + "SELECT b.numero AS B_NUMERO, b.tipo AS B_TIPO, a.monto, b.monto, c.precioTotalBrutoAjustado "
                        + "FROM DetallePagoV a, BoletaV b, DetalleBV c "
                        + "WHERE a.idDoc=b.idDoc AND b.numero=c.nDoc AND b.tipo=c.tipoDoc AND a.idPago="+idPago+" "
                        + "AND c.idProducto="+productoId+" "+filtroRelacion
                        + "UNION ALL "
                        + "SELECT b.numero AS B_NUMERO, b.tipo AS B_TIPO, a.monto, b.monto, c.precioTotalBrutoAjustado "
                        + "FROM DetallePagoV a, NotaDV b, DetalleNDV c "
                        + "WHERE a.idDoc=b.idDoc AND b.numero=c.nDoc AND b.tipo=c.tipoDoc AND a.idPago="+idPago+" "
                        + "AND c.idProducto="+productoId+" "+filtroRelacion
                        + "ORDER BY B_TIPO, B_NUMERO");
                    // No matching line means the payment has nothing attributable under all
                    // filters combined, even though it passed the SQL filter, so it is dropped.
                    if (detalle.rowCount() == 0) {
                        report.removeRow(row);
                        continue;
                    }
                    BigDecimal monto = BigDecimal.ZERO;
                    for (int k=0;k < detalle.rowCount();k++) {
                        if (k > 0) {
                            documentos += ",";
                        }
                        final int tipoDoc = detalle.getInt(k,1);
                        documentos += facturacion.ent.DocumentType.prefix(tipoDoc) + detalle.getInt(k,0);
                        BigDecimal precio = detalle.getDecimal(k,2);
                        BigDecimal montoDoc = detalle.getDecimal(k,3);
                        monto = monto.add(precio.multiply(detalle.getDecimal(k, 4)).divide(montoDoc, 2, 4));
                    }
                    report.setValue(row, 7, documentos);
                    // Overwrites the amount that came from the query.
                    report.setValue(row, 6, Util.round(monto, 2));
                } else {
                    // Without a product filter, the amount is the plain sum of detail amounts for
                    // the matching documents.
                    String consultaDocs = ""
                        + "SELECT b.numero AS B_NUMERO, b.tipo AS B_TIPO, a.monto "
                        + "FROM DetallePagoV a, FacturaV b  "
                        + "WHERE a.idDoc=b.idDoc AND a.idPago="+idPago+" "+filtroRelacion
                        + "UNION ALL "
                        + ""
                        + "SELECT b.numero AS B_NUMERO, b.tipo AS B_TIPO, a.monto "
                        + "FROM DetallePagoV a, BoletaV b  "
                        + "WHERE a.idDoc=b.idDoc AND a.idPago="+idPago+" "+filtroRelacion
                        + "UNION ALL "
                        + ""
                        + "SELECT b.numero AS B_NUMERO, b.tipo AS B_TIPO, a.monto "
                        + "FROM DetallePagoV a, NotaDV b  "
                        + "WHERE a.idDoc=b.idDoc AND a.idPago="+idPago+" "+filtroRelacion;
                    // Advance rows carry number 0 and the ADVANCE type code. They are added only
                    // when neither branch nor seller is filtered, so filtroRelacion then holds at
                    // most the client condition.
                    if (branchId == -1 && vendedorId == -1) {
                    consultaDocs +=
                          "UNION ALL "
                        + ""
                        + "SELECT 0 AS B_NUMERO, "+facturacion.ent.DocumentType.ADVANCE+" AS B_TIPO, a.monto "
                        + "FROM DetallePagoV a, Adelanto b  "
                        + "WHERE a.idDoc=b.idDoc AND a.idPago="+idPago+" "+filtroRelacion;
                    }
                    // Sorting by type and then number groups each document kind together in the
                    // listing.
                    final reutil.DataTable detalle = reutil.DbHelper.query(ed,consultaDocs+"ORDER BY B_TIPO, B_NUMERO");
                    if (detalle.rowCount() == 0) {
                        report.removeRow(row);
                        continue;
                    }
                    BigDecimal monto = BigDecimal.ZERO;
                    for (int k=0;k < detalle.rowCount();k++) {
                        final int tipoDoc = detalle.getInt(k,1);
                        if (k > 0) {
                            documentos += ",";
                        }
                        // Advances print only their prefix, since their number is the fixed 0.
                        if (tipoDoc != facturacion.ent.DocumentType.ADVANCE) {
                            documentos += facturacion.ent.DocumentType.prefix(tipoDoc) + detalle.getInt(k,0);
                        } else {
                            documentos += facturacion.ent.DocumentType.prefix(tipoDoc);
                        }
                        // Detail amounts 30 and 20, for example, give 50.00.
                        monto = monto.add(detalle.getDecimal(k,2));
                    }
                    report.setValue(row, 7, documentos);
                    report.setValue(row, 6, Util.round(monto, 2));
                }
            } else {
                // With no document-level filter, the query amount stays and the description covers
                // the whole payment, after any factoring tag.
                final BigDecimal monto = report.getDecimal(row, 6);
                report.setValue(row, 7, documentos+Payments.buildPaymentDescription(ed, idPago,
                    monto,tipoMoneda));
            }
            //TIPO DE PAGO / TIPO DE COBRANZA
            final String codigoForma = ""+report.getValue(row, 2);
            reutil.DataTable detalle = null;
            // For CH and VV the destination is the deposit holding the payment: its date and its
            // bank name, taken from the first row if several.
            if (codigoForma.equals("CH") || codigoForma.equals("VV")) {
                detalle = reutil.DbHelper.query(ed,
                    "SELECT c.fecha, a.nombre "
                    +"FROM Banco a, CuentaPropia b, Deposito c, DetalleDep d "
                    +"WHERE a.Id=b.IdBanco AND b.Id=c.IdCuenta AND c.Id=d.IdDeposito "
                    +"AND d.IdPago="+idPago);
            }
            // Order of precedence: deposit, then factoring exchanger, then collection date, then
            // destination accounts chosen by payment type.
            if (detalle != null && detalle.rowCount() > 0) {
                report.setValue(row, 8, detalle.getValue(0,0));
                report.setValue(row, 9, detalle.getValue(0,1));
            } else if (idFactoringCambiador != 0) {
                // Only the destination text is set; column 8 keeps the value it had from the
                // query.
                report.setValue(row, 9, "[FTR "+idFactoringCambiador+"]");
            } else {
                final reutil.DateValue fechaCobro = ((reutil.DateValue) report.getNamedValue(row, "fechaCobro"));
                // The collection date itself becomes the destination date, and the destination is
                // the nombreCaja of the first destination account found, if any.
                if (fechaCobro != null) {
                    final reutil.DataTable cuentas = reutil.DbHelper.query(ed,
                        "SELECT b.nombreCaja "
                        +"FROM CuentaDestinoPago a, CuentaPropia b "
                        +"WHERE a.IdCuenta=b.Id AND a.IdPago="+idPago);
                    report.setValue(row, 8, fechaCobro);
                    if (cuentas.rowCount() > 0) {
                        report.setValue(row, 9, cuentas.getValue(0,0));
                    }
                } else if (!codigoForma.equals("CH") && !codigoForma.equals("VV")
                    && !codigoForma.equals("DE")
                ) {
                    // EF looks only at accounts of tipo 1 or 2, OT at those plus bank names, and
                    // other codes at bank names only. CH, VV and DE without a deposit or
                    // collection date get no destination.
                    final String consultaDocs="SELECT b.nombreCaja FROM CuentaDestinoPago a, CuentaPropia b "
                        + "WHERE a.IdCuenta=b.Id AND (b.tipo=1 OR b.tipo=2) AND a.IdPago="+idPago;
                    final String consultaBancos="SELECT c.nombre FROM CuentaDestinoPago a, CuentaPropia b, Banco c "
                        + "WHERE a.IdCuenta=b.Id AND b.idBanco=c.id AND a.IdPago="+idPago;
                    final reutil.DataTable cuentas;
                    if (codigoForma.equals("EF")) {
                        cuentas = reutil.DbHelper.query(ed,consultaDocs);
                    } else if (codigoForma.equals("OT")) {
                        cuentas = reutil.DbHelper.query(ed,consultaDocs+" UNION ALL "+consultaBancos);
                    } else {
                        cuentas = reutil.DbHelper.query(ed,consultaBancos);
                    }
                    if (cuentas.rowCount() > 0) {
                        // Here the destination date is the payment date from column 1; more than
                        // one matching account shows "-varios-" instead of a name.
                        report.setValue(row, 8, report.getValue(row, 1));
                        if (cuentas.rowCount() > 1) {
                            report.setValue(row, 9, "-varios-");
                        } else {
                            report.setValue(row, 9, cuentas.getValue(0,0));
                        }
                    }
                }
            }
            if (periodoDestinamiento != null) {
                // Rows whose destination date never became a date, such as the blank left when no
                // destination was found, are dropped when this range is given.
                if (!(report.getValue(row, 8) instanceof reutil.DateValue)) {
                    report.removeRow(row);
                    continue;
                }
                // A destination date outside the range also drops the row.
                if (!report.getDate(row, 8).isIn(periodoDestinamiento)) {
                    report.removeRow(row);
                    continue;
                }
            }
            // Reads the amount after any recomputation above, so the totals match what each row
            // shows.
            final BigDecimal monto = report.getDecimal(row, 6);
            if (idFactoringCheques != 0) {
                totalFactoring.add(monto, codigoForma);
            } else {
                totalNormal.add(monto, codigoForma);
            }
        }

        // compareTo is used rather than equals so that a zero of any scale, such as 0.00, counts
        // as zero; the label then mentions factoring of cheques only when that total exists.
        if (totalFactoring.total().compareTo(BigDecimal.ZERO) != 0) {
            report.addSummary("Monto Total(sin descuentos ni pagos de factoring de cheques)", totalNormal.format(false));
        } else {
            report.addSummary("Monto Total(sin descuentos)", totalNormal.format(false));
        }
        // An empty summary pair acts as a spacer line.
        report.addSummary("", "");
        totalNormal.appendDetail(report, false, true);
        // The factoring-cheques block is added only when its total is non-zero.
        if (totalFactoring.total().compareTo(BigDecimal.ZERO) != 0) {
            report.addSummary("", "");
            report.addSummary("Monto Recibido de Factoring de Cheques", totalFactoring.total());
            report.addSummary("", "");
            totalFactoring.appendBreakdown(report, false);
        }
        // The header count must match the columns left after extraction: ten with conFactoring,
        // fourteen otherwise.
        if (conFactoring) {
            report.setHeaders(new String[]{"ID","Fecha","Tipo","CP","Cliente"," ","Monto","Documentos","Fecha Dest","Destino"});
        } else {
            report.setHeaders(new String[]{"ID","Fecha","Tipo","CP","Cliente"," ","Monto","Documentos","Fecha Dest","Destino","N°Cheque","Fecha Cheque","Banco","Obs"});
        }
        // Marks the id and amount columns as numeric.
        report.setNumericColumns(new int[]{0,6});

        return report;
    }

}
