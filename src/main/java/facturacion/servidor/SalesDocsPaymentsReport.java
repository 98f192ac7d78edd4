/*
 * Builds a report table of the documents in FacturaV, FacturaCV, NotaDV and NotaCV, together with
 * their payments. The single method turns each active argument into an SQL clause and a header
 * line through addInfo. It joins one SELECT per document table with UNION ALL, loads the result
 * into the DataTable, and then walks the rows to name each document type, blank or drop annulled
 * rows and fill payment data from a second query per document. At the end it sums the amount
 * columns into header totals and removes helper columns at the REP_ positions declared at the
 * bottom, which depend on the exact column order of every SELECT.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.Statement;

public class SalesDocsPaymentsReport {
	/**
	 * Ids equal to -1 and null date ranges mean no filter, and orden is expected to be one of the
	 * ORDENAR_ constants. detallePagos chooses between one row per payment and one payment text
	 * per document. conSucursal adds the client branch columns, and both flags change the final
	 * column layout. Exceptions from the lookups or queries propagate to the caller.
	 */
	public static reutil.DataTable buildSalesDocsReport(reutil.DbSession sesion, 
                                                            int orden, 
                                                            int idCliente, 
                                                            reutil.DateRange emision, 
                                                            reutil.DateRange vencimiento, 
                                                            reutil.DateRange registro, 
                                                            int idVendedor, 
                                                            reutil.DateRange pagos,
                                                            boolean soloConDeuda, 
                                                            boolean soloVencido, 
                                                            boolean vencidoOCheque,
                                                            boolean incluirFactoring, 
                                                            int idSucursal, 
                                                            int idSeguro, 
                                                            boolean conSucursal, 
                                                            boolean detallePagos) throws Exception {
        // Each addInfo call adds a header line for an active filter, and the totals are added only
        // after the row loop.
        reutil.DataTable reporte = new reutil.DataTable("LISTADO DE DOCUMENTOS DE VENTA CON INFO DE PAGOS");
        // Filtros y params
        String filtro = "";
        if (idCliente!=-1) {
            filtro += "AND a.IdCliente="+idCliente+" ";
            reporte.addInfo("Cliente", facturacion.servidor.ClienteServicio.consultarNombre(sesion, idCliente));
        }
        if (idVendedor!=-1) {
            filtro += "AND a.IdVendedor="+idVendedor+" ";
            reporte.addInfo("Vendedor",facturacion.servidor.EmpleadoDao.queryNombre(sesion, idVendedor));
        }
        if (emision!=null) {
            // Both bounds are inclusive, and the dates are formatted with DateFormatter and
            // embedded as quoted literals.
            filtro += "AND a.FechaEmision>='"+reutil.DateFormatter.formatDate(emision.start)+"' ";
            filtro += "AND a.FechaEmision<='"+reutil.DateFormatter.formatDate(emision.end)+"' ";
            reporte.addInfo("Período Emisión", ""+emision);
        }
        if (vencimiento!=null) {
            filtro += "AND a.FechaVencimiento>='"+reutil.DateFormatter.formatDate(vencimiento.start)+"' ";
            filtro += "AND a.FechaVencimiento<='"+reutil.DateFormatter.formatDate(vencimiento.end)+"' ";
            reporte.addInfo("Período Vencto.", ""+vencimiento);
        }
        if (registro!=null) {
            filtro += "AND a.FechaRegistro>='"+reutil.DateFormatter.formatDate(registro.start)+"' ";
            filtro += "AND a.FechaRegistro<='"+reutil.DateFormatter.formatDate(registro.end)+"' ";
            reporte.addInfo("Período Registro", ""+registro);
        }
        if (pagos!=null) {
            // Keeps documents that have at least one DetallePagoV line whose Pago has a fecha
            // inside the range and a tipo other than 'DE'. Inside the subquery, a and b stand for
            // Pago and DetallePagoV and shadow the outer document alias. The same range is applied
            // again when each document's payments are fetched, so only those payments are listed.
            filtro += "AND a.idDoc IN " +
                      "(SELECT b.idDoc FROM Pago a, DetallePagoV b " + 
                            "WHERE a.id=b.idPago AND a.tipo<>'DE' AND a.fecha>='"+ reutil.DateFormatter.formatDate(pagos.start)+"' "+
                            "AND a.fecha<='"+reutil.DateFormatter.formatDate(pagos.end)+"') ";
            // Only the wording of the header differs between the two modes; the filter clause is
            // the same.
            if (detallePagos)
                reporte.addInfo("Período Pagos Reales", ""+pagos+" (sólo facturas que hayan recibido pagos(sin inc.descuentos) de ese período, además sólo se detallan esos pagos)");
            else reporte.addInfo("Período Pagos Reales", ""+pagos+" (sólo facturas que hayan recibido pagos(sin inc.descuentos) de ese período, además sólo se mencionan esos pagos)");
        }
        if (idSucursal!=-1) {
            filtro += "AND a.idSucursalCliente="+idSucursal+" ";
            reutil.BranchInfo sucursal = facturacion.servidor.ClienteServicio.consultarSucursal(sesion, idSucursal);
            // A non-empty branch name is shown alone. Otherwise the header gets the empty name, a
            // comma and the comuna name looked up from idComuna.
            if (sucursal.nombre.length()>0)
                reporte.addInfo("Sucursal Cliente", sucursal.nombre);
            else reporte.addInfo("Sucursal Cliente", sucursal.nombre+", "+facturacion.servidor.ComunaService.queryNombreComuna(sesion,sucursal.idComuna));
        }
        if (soloConDeuda) {
            // Keeps only rows whose Cancelada and Anulada are both 0; the clause does not compare
            // any amounts.
            filtro += "AND a.Cancelada=0 AND a.Anulada=0 ";
            reporte.addInfo("Filtro", "Sólo documentos con deuda");
        }
        if (soloVencido) {
            // The debt clause plus a due date on or before today, where the value from
            // DateValue.hoy() is inserted as returned, without DateFormatter.
            filtro+="AND a.cancelada=0 AND a.anulada=0 AND a.fechaVencimiento<='"+new reutil.DateValue().hoy()+"' ";
            reporte.addInfo("Filtro", "Sólo vencido");
        }
        // Only the header line is added here; its clauses are built after filtroFacturas is split
        // off from filtro.
        if (vencidoOCheque) reporte.addInfo("Filtro", "Sólo vencido o con cheque pendiente");
        // Kept apart from filtro because it references alias b, which is Cliente in the joined
        // branches. The nula branches select from the document table alone, so they take filtro
        // but never filtroSeguro.
        String filtroSeguro = "";
        if (idSeguro!=-1) {
            filtroSeguro += "AND b.idSeguroVentas="+idSeguro+" ";
            reporte.addInfo("Aseguramiento Cliente", facturacion.servidor.SeguroVentaService.buscarNombre(sesion, idSeguro));
        }
        // Nula branches have no Cliente join, so they are left out whenever a client, vendor,
        // insurance, debt or overdue filter is active. The insurance test here requires idSeguro
        // above 0.
        boolean incluirNulas = true;
        if (idSeguro>0 || soloConDeuda || soloVencido ||
            vencidoOCheque || idCliente!=-1 || idVendedor!=-1)
            incluirNulas = false;
        if (!incluirFactoring) reporte.addInfo("Filtro", "No se incluyen facturas factorizadas");

        // filtroFacturas starts as a copy of filtro and is used only by the FacturaV and FacturaCV
        // branches; the clauses added next make the two strings differ.
        String filtroFacturas = filtro;
        if (vencidoOCheque) {
            // Invoices pass when overdue or when chequeContraEnt is 1, while the notes in filtro
            // pass only when overdue. Both strings also require Cancelada and Anulada at 0.
            filtroFacturas += "AND a.cancelada=0 AND a.anulada=0 AND (a.fechaVencimiento<='"+
                              new reutil.DateValue().hoy()+"' OR a.chequeContraEnt=1)";
            filtro += "AND a.cancelada=0 AND a.anulada=0 AND a.fechaVencimiento<='"+
                      new reutil.DateValue().hoy()+"' ";
        }
        // With permission 3577, the two excluded types are removed from the invoice branches only,
        // and the note branches are unaffected.
        if (reutil.Permisos.tienePermiso(sesion, 3577)) {
            filtroFacturas += "AND (a.tipo<>"+facturacion.ent.DocumentType.tipoExcluido1+" AND a.tipo<>"+facturacion.ent.DocumentType.tipoExcluido2+") ";
        }
        
        // Query
        String sql;
        // Every branch of the UNION ALL must return the same columns in the same order: 30 here,
        // 33 with conSucursal. The order is idCliente, idDoc, Tipo, two dates, Numero, name, rut,
        // Monto, saldo, Cancelada, Anulada, six amounts, idFactoring, IdDoc, nine empty
        // placeholders and condicionPago. A new column has to be added to every branch, and the
        // REP_ constants shifted to match.
        if (!conSucursal) {
            // The saldo expression (Monto-MontoPagado)*(1-Cancelada) works like this: Monto 1000
            // with 400 paid gives 600 while Cancelada is 0, and 0 once Cancelada is 1.
            sql = "SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
                      "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.rut, a.Monto AS A_MONTO, (a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, " +
                      "a.Anulada, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.idFactoring, a.IdDoc, " +
                      "'', '', '', '', '', '', '', '', '', a.condicionPago AS A_CONDICIONPAGO " +
                      "FROM FacturaV a, Cliente b " +
                      "WHERE a.IdCliente=b.Id "+filtroFacturas+filtroSeguro;
            // Appended right after the FacturaV branch, so it constrains only FacturaV rows;
            // FacturaCV rows carry NULL in that column anyway.
            if (!incluirFactoring)
                sql += "AND a.idFactoring IS NULL ";
            // Nula rows carry a fixed marker as client name, an empty rut, zero saldo and amounts
            // and Anulada 1, so the row loop treats them as annulled.
            if (incluirNulas)
                sql+= "UNION ALL SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
                          "a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, '', a.Monto AS A_MONTO, 0, 0, 1, 0, 0, 0, " +
                          "0, 0, 0, 0, a.IdDoc, '', '', '', '', '', " +
                          "'', '', '', '', '' AS A_CONDICIONPAGO " +
                          "FROM FacturaV a " +
                          "WHERE a.Anulada=1 " + filtroFacturas;
            sql+= "UNION ALL SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
                      "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.rut, a.Monto AS A_MONTO, (a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, " +
                      "a.Anulada, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, 0, a.IdDoc, " +
                      "'', '', '', '', '', '', '', '', '', '' AS A_CONDICIONPAGO " +
                      "FROM NotaDV a, Cliente b " +
                      "WHERE a.IdCliente=b.Id "+filtro+filtroSeguro;
            if (incluirNulas)
                sql+= "UNION ALL SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
                          "a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, '', a.Monto AS A_MONTO, 0, 0, 1, 0, 0, 0, " +
                          "0, 0, 0, 0, a.IdDoc, '', '', '', '', '', " +
                          "'', '', '', '', '' AS A_CONDICIONPAGO " +
                          "FROM NotaDV a " +
                          "WHERE a.Anulada=1 " +filtro;
            // NotaCV rows have every amount negated and no due date, so they subtract from the
            // totals. For example, an invoice of 1000 and a NotaCV of 200 give 800 in Monto Total.
            sql+= "UNION ALL SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, NULL AS A_FECHAVENCIMIENTO, " +
                      "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.rut, -a.Monto AS A_MONTO, -(a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, " +
                      "a.Anulada, -a.RecargoNEX, -a.DescuentoNEX, -a.Exento, -a.Neto, -a.Iva, -a.ImpAdic, 0, a.IdDoc, " +
                      "'', '', '', '', '', '', '', '', '', '' AS A_CONDICIONPAGO " +
                      "FROM NotaCV a, Cliente b " +
                      "WHERE a.IdCliente=b.Id " +filtro+filtroSeguro;
            if (incluirNulas)
                sql+= "UNION ALL SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, NULL AS A_FECHAVENCIMIENTO, " +
                          "a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, '', a.Monto AS A_MONTO, 0, 0, 1, 0, 0, 0, " +
                          "0, 0, 0, 0, a.IdDoc, '', '', '', '', '', " +
                          "'', '', '', '', '' AS A_CONDICIONPAGO " +
                          "FROM NotaCV a " +
                          "WHERE a.Anulada=1 " +filtro;
            sql+= "UNION ALL SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
                      "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.rut, a.Monto AS A_MONTO, (a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, " +
                      "a.Anulada, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, NULL, a.IdDoc, " +
                      "'', '', '', '', '', '', '', '', '', a.condicionPago AS A_CONDICIONPAGO " +
                      "FROM FacturaCV a, Cliente b " +
                      "WHERE a.IdCliente=b.Id " +filtroFacturas+filtroSeguro;
        }
        else {
            // The branch variant joins SucursalCliente and Comuna as inner joins, so a document
            // whose branch or comuna has no matching row is left out. The branch name, address and
            // comuna name sit at positions 29 to 31, before condicionPago.
            sql = "SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
                      "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.rut, a.Monto AS A_MONTO, (a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, " +
                      "a.Anulada, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.idFactoring, a.IdDoc, " +
                      "'', '', '', '', '', '', '', '', '', c.nombre, c.direccion, d.nombre, a.condicionPago AS A_CONDICIONPAGO " +
                      "FROM FacturaV a, Cliente b, SucursalCliente c, Comuna d " +
                      "WHERE a.IdCliente=b.Id AND a.idSucursalCliente=c.id AND c.idComuna=d.id "+filtroFacturas+filtroSeguro;
            if (!incluirFactoring) sql += "AND a.idFactoring IS NULL ";
            sql += "UNION ALL SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
                      "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.rut, a.Monto AS A_MONTO, (a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, " +
                      "a.Anulada, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, NULL, a.IdDoc, " +
                      "'', '', '', '', '', '', '', '', '', c.nombre, c.direccion, d.nombre, a.condicionPago AS A_CONDICIONPAGO " +
                      "FROM FacturaCV a, Cliente b, SucursalCliente c, Comuna d "+
                      "WHERE a.IdCliente=b.Id AND a.idSucursalCliente=c.id AND c.idComuna=d.id "+filtroFacturas+filtroSeguro;
            // Nula rows fill the three branch columns with empty strings, so the branch cell of
            // such a row later becomes ', '.
            if (incluirNulas)
                sql+= "UNION ALL SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
                          "a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, '', a.Monto AS A_MONTO, 0, 0, 1, 0, 0, 0, " +
                          "0, 0, 0, 0, a.IdDoc, '', '', '', '', '', " +
                          "'', '', '', '', '', '', '', '' AS A_CONDICIONPAGO " +
                          "FROM FacturaV a "+
                          "WHERE a.Anulada=1 "+filtroFacturas;
            sql += "UNION ALL SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
                      "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.rut, a.Monto AS A_MONTO, (a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, " +
                      "a.Anulada, a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, 0, a.IdDoc, " +
                      "'', '', '', '', '', '', '', '', '', c.nombre, c.direccion, d.nombre, '' AS A_CONDICIONPAGO " +
                      "FROM NotaDV a, Cliente b, SucursalCliente c, Comuna d "+
                      "WHERE a.IdCliente=b.Id AND a.idSucursalCliente=c.id AND c.idComuna=d.id "+filtro+filtroSeguro;
            if (incluirNulas)
                sql+= "UNION ALL SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, a.FechaVencimiento AS A_FECHAVENCIMIENTO, " +
                          "a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, '', a.Monto AS A_MONTO, 0, 0, 1, 0, 0, 0, " +
                          "0, 0, 0, 0, a.IdDoc, "+
                          "'', '', '', '', '', '', '', '', '', '', '', '', '' AS A_CONDICIONPAGO " +
                          "FROM NotaDV a "+
                          "WHERE a.Anulada=1 " +filtro;
            sql += "UNION ALL SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, NULL AS A_FECHAVENCIMIENTO, " +
                      "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, b.rut, -a.Monto AS A_MONTO, -(a.Monto-a.MontoPagado)*(1-a.Cancelada), a.Cancelada, " +
                      "a.Anulada, -a.RecargoNEX, -a.DescuentoNEX, -a.Exento, -a.Neto, -a.Iva, -a.ImpAdic, 0, a.IdDoc, " +
                      "'', '', '', '', '', '', '', '', '', c.nombre, c.direccion, d.nombre, '' AS A_CONDICIONPAGO " +
                      "FROM NotaCV a, Cliente b, SucursalCliente c, Comuna d " +
                      "WHERE a.IdCliente=b.Id AND a.idSucursalCliente=c.id AND c.idComuna=d.id " +filtro+filtroSeguro;
            if (incluirNulas)
                sql+= "UNION ALL SELECT a.idCliente, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision, NULL AS A_FECHAVENCIMIENTO, " +
                          "a.Numero AS A_NUMERO, '**  N U L A  **' AS B_NOMBRE, '', a.Monto AS A_MONTO, 0, 0, 1, 0, 0, 0, " +
                          "0, 0, 0, 0, a.IdDoc, "+
                          "'', '', '', '', '', '', '', '', '', '', '', '', '' AS A_CONDICIONPAGO " +
                          "FROM NotaCV a " +
                          "WHERE a.Anulada=1 " +filtro;
        }
        // The aliases in ORDER BY resolve against the first SELECT of the union. A value outside
        // the four constants adds no ORDER BY at all.
        switch(orden) {
            case ORDENAR_DOCUMENTO: sql+= "ORDER BY A_TIPO, A_NUMERO "; break;
            case ORDENAR_CLIENTE: sql+= "ORDER BY B_NOMBRE, A_FECHAVENCIMIENTO "; break;
            case ORDENAR_MONTO: sql+= "ORDER BY A_MONTO "; break;
            case ORDENAR_FECHAVENCIMIENTO: sql+= "ORDER BY A_FECHAVENCIMIENTO, A_TIPO, A_NUMERO "; break;
        }
        reporte.load(sesion,sql);
        
        // Posiciones en la consulta original, antes de apartar las columnas clave
        reporte.setIndexColumn(2, "Tipo");
        reporte.addKeyColumn(1, "idDoc");
        reporte.addKeyColumn(0, "idCliente");
        
        // An empty sucursal name is replaced with "direccion, comuna". This runs before those two
        // columns are removed.
        if (conSucursal)
            for (int i=0;i<reporte.rowCount();i++)
                if ((""+reporte.getValue(i, REP_SUCURSAL)).length()==0) {
                    reporte.setValue(i, REP_SUCURSAL, reporte.getValue(i, REP_SUC_DIRECCION)+", "+reporte.getValue(i, REP_COMUNA));
                }
        if (conSucursal) {
            // The higher index is removed first, so REP_SUC_DIRECCION still points at the address
            // column when it is removed.
            reporte.removeColumn(REP_COMUNA);
            reporte.removeColumn(REP_SUC_DIRECCION);
        }

        // Ajustar resultados de la consulta
        Statement stmt = reutil.DbHelper.createStatement(sesion);
        // rowCount() is reread on each pass because the loop removes rows and, with detallePagos,
        // inserts them.
        for (int i=0;i<reporte.rowCount();i++) {
            // A los documentos
            reporte.setValue(i, REP_DOC, facturacion.ent.DocumentType.nombreTipo(reporte.getInt(i,"Tipo")));
            // Documentos anulados
            if (((Integer)reporte.getValue(i, REP_ANULADO)).intValue()==1) {
                // Only the document ordering keeps annulled rows, with columns REP_MONTO to
                // REP_PAGOS (6 to 8) blanked. Any other ordering deletes them, so nula rows
                // survive only under ORDENAR_DOCUMENTO.
                if (orden==ORDENAR_DOCUMENTO) {
                    for (int j=REP_MONTO;j<=REP_PAGOS;j++)
                        reporte.setValue(i, j, "");
                }
                else {
                    reporte.removeRow(i);
                    // Stepping i back makes the next pass read the row that moved up into position
                    // i.
                    i--;
                    continue;
                }
            }
            else {
                // A los pagos
                ResultSet rs;
                int ftr = reporte.getInt(i, REP_FACTORING);
                int idDoc = reporte.getInt(i,REP_IDDOC);
                String sPagos = "";
                // A nonzero idFactoring becomes a prefix such as '[FTR 12] '.
                if (ftr!=0)
                    sPagos = "[FTR "+ftr+"] ";
                if (!detallePagos) {
                    // In summary mode all matching payments collapse into one text in REP_PAGOS,
                    // the position that held Cancelada. Each entry is the tipo and payment id,
                    // followed by the amount and date in parentheses. For example, payment 5 of
                    // 1000 becomes the tipo, then '5($1000,', the date and ')'.
                    String sql2 = "SELECT a.*, b.Tipo, b.Fecha FROM DetallePagoV a, Pago b " +
                                      "WHERE a.IdDoc="+idDoc+" AND a.IdPago=b.Id ";
                    // With a payment range, only payments inside it and not of tipo 'DE' are
                    // listed, matching the document filter built above.
                    if (pagos!=null) {
                        sql2+= "AND b.tipo<>'DE' AND b.fecha>='"+reutil.DateFormatter.formatDate(pagos.start)+"' ";
                        sql2+= "AND b.fecha<='"+reutil.DateFormatter.formatDate(pagos.end)+"' ";
                    }
                    rs = stmt.executeQuery(sql2);
                    int nroPagos = 0;
                    while (rs.next()) {
                        nroPagos++;
                        int idPago = rs.getInt("IdPago");
                        long monto = rs.getLong("Monto");
                        String sTipo = rs.getString("Tipo");
                        reutil.DateValue f = reutil.DateValue.fromResultSet(rs, "Fecha");
                        String s1 = sTipo+idPago+"($"+monto+","+f+")";
                        // The separator goes before every entry after the first, so the entries
                        // are joined by single spaces.
                        if (nroPagos>=2)
                            s1= " "+s1;
                        sPagos+= s1;
                    }
                    reporte.setValue(i, REP_PAGOS, sPagos);
                }
                else {
                    // Same range condition as the summary mode, here on alias a, which is Pago in
                    // this query.
                    String conFechasPagos="";
                    if (pagos!=null) {
                        conFechasPagos+= "AND a.tipo<>'DE' AND a.fecha>='"+reutil.DateFormatter.formatDate(pagos.start)+"' ";
                        conFechasPagos+= "AND a.fecha<='"+reutil.DateFormatter.formatDate(pagos.end)+"' ";
                    }
                    // A second branch is needed because the inner join on Banco would drop
                    // payments whose idBanco is NULL; it supplies an empty bank name instead.
                    // B_MONTO is the part of the payment applied to this document, and A_MONTO is
                    // the payment's whole amount. ORDER BY sorts the combined result by date, then
                    // by id.
                    rs = stmt.executeQuery("SELECT a.id AS A_ID, a.tipo, a.fecha AS A_FECHA, b.monto AS B_MONTO, a.monto AS A_MONTO, "+
                                                  "a.numero, a.fechaCheque, c.nombre AS C_NOMBRE "+
                                           "FROM Pago a, DetallePagoV b, Banco c " +
                                           "WHERE a.id=b.idPago AND a.idBanco=c.id AND b.IdDoc="+idDoc+" "+
                                           conFechasPagos+
                                           "UNION ALL "+
                                           "SELECT a.id AS A_ID, a.tipo, a.fecha AS A_FECHA, b.monto AS B_MONTO, a.monto AS A_MONTO, "+
                                           "a.numero, a.fechaCheque, '' AS C_NOMBRE "+
                                           "FROM Pago a, DetallePagoV b "+
                                           "WHERE a.id=b.idPago AND a.idBanco IS NULL AND b.IdDoc="+idDoc+" "+
                                           conFechasPagos+
                                           "ORDER BY A_FECHA, A_ID");
                    int nroPagos=0;
                    // Column 26, the last placeholder, is shown as "Factoring": the document's own
                    // row gets the tag even when it has no payment.
                    reporte.setValue(i, 26, sPagos);
                    while (rs.next()) {
                        nroPagos++;
                        // The first payment fills the document's own row, and each later payment
                        // inserts a row right below and moves i onto it. After the last payment i
                        // points at the final inserted row, so the outer loop resumes at the next
                        // document and never re-examines inserted rows.
                        if (nroPagos>=2) {
                            reporte.insertRow(i+1, true);
                            i++;
                        }
                        int idPago = rs.getInt("A_ID");
                        String sTipo = rs.getString("tipo");
                        reutil.DateValue f = reutil.DateValue.fromResultSet(rs, "A_FECHA");
                        long monto1 = rs.getLong("B_MONTO");
                        long monto2 = rs.getLong("A_MONTO");
                        String sNumero = rs.getString("numero");
                        reutil.DateValue fechaCheque = reutil.DateValue.fromResultSet(rs, "fechaCheque");
                        String nombreBanco = rs.getString("C_NOMBRE");
                        reporte.setValue(i, REP_PAGO_ID, idPago);
                        reporte.setValue(i, REP_PAGO1_TIPO, sTipo);
                        reporte.setValue(i, REP_PAGO1_FECHA, f);
                        reporte.setValue(i, REP_PAGO1_MONTO, monto1);
                        reporte.setValue(i, REP_PAGO2_MONTO, monto2);
                        reporte.setValue(i, REP_NUMERO_CHEQUE, sNumero);
                        reporte.setValue(i, REP_FECHA_CHEQUE, fechaCheque);
                        reporte.setValue(i, REP_BANCO_CHEQUE, nombreBanco);
                        // Written again so every inserted payment row also carries the factoring
                        // tag.
                        reporte.setValue(i, 26, sPagos);
                    }  
                }
            }
        }
        // Al terminar todos los cambios, hacer un par de totales
        stmt.close();
        // Summed after the row loop, so deleted rows are not counted, and NotaCV rows reduce the
        // totals through their negated amounts.
        long montoTotal = reporte.sumColumn(REP_MONTO);
        long montoImpago = reporte.sumColumn(REP_SALDO);
        long exento = reporte.sumColumn(REP_EXENTO);
        long neto = reporte.sumColumn(REP_NETO);
        long iva = reporte.sumColumn(REP_IVA);
        long impAdic = reporte.sumColumn(REP_IMPADIC);

        reporte.addInfo("Exento", exento);
        reporte.addInfo("Neto", neto);
        reporte.addInfo("IVA", iva);
        reporte.addInfo("Impuestos adic.", impAdic);
        reporte.addInfo("Monto Total", montoTotal);
        reporte.addInfo("Monto Impago", montoImpago);

        if (detallePagos) {
            // Removes positions 17 down to 8: IdDoc, factoring, the six amounts, Anulada and
            // Pagos. Going downward keeps each index pointing at the intended column. The payment
            // columns at 18 to 26 then slide down to 8 to 16.
            for (int i=REP_IDDOC; i>=REP_PAGOS; i--)
                reporte.removeColumn(i);
            if (!conSucursal) {
                // Eighteen headers: Doc to Saldo at 0 to 7, the nine payment columns ending in
                // Factoring, and condicionPago last.
                reporte.setHeaders(new String[]{"Doc", "Fecha", "Vencimiento", "Número", "Cliente", 
                                                "RUT", "Monto", "Saldo",  "ID Pago", "Tipo",
                                                  "Fecha", "$ Pago Doc", "$ Pago Total" , 
                                                  "N°Cheque", "Fecha Cheque", "Banco Cheque", 
                                                  "Factoring", "Cond.Pago"});
                reporte.setCurrencyColumns(new int[]{3, 5, 6, 7, 10, 11});
                reporte.setAlign("Cond.Pago", 2);
            }
            else {
                // With branches, the branch name moves from 27 to 17, ahead of condicionPago,
                // giving nineteen headers.
                reporte.setHeaders(new String[]{"Doc", "Fecha", "Vencimiento", "Número", "Cliente", 
                                                "RUT", "Monto", "Saldo",  "ID Pago", "Tipo",
                                                  "Fecha", "$ Pago Doc", "$ Pago Total" , 
                                                  "N°Cheque", "Fecha Cheque", "Banco Cheque",
                                                  "Factoring", "Sucursal Cliente", "Cond.Pago"});
                reporte.setAlign("Sucursal Cliente", 6);
                reporte.setCurrencyColumns(new int[]{3, 7, 8, 9, 12, 13});
                reporte.setAlign("Cond.Pago", 2);
            }
            // Cliente ends up at index 4 in both layouts, the same value as REP_CLIENTE used in
            // the other mode.
            reporte.addLookup(reporte.columnIndex("Cliente"), "Cliente.nombre", "idCliente");
        }
        else {
            // Cond.Pago sits at 27 or at 28 depending on conSucursal, so it is removed by name.
            // Because it lies above 26, removing it first does not shift the range removed next.
            reporte.removeColumn(reporte.columnIndex("A_CONDICIONPAGO"));
            // Removes positions 26 down to 9: Anulada, the six amounts, factoring, IdDoc and the
            // nine placeholders. This leaves Doc to Pagos at 0 to 8 and, with branches, the branch
            // name at 9.
            for (int i=26; i>=9; i--)
                reporte.removeColumn(i);
            if (!conSucursal) {
                reporte.setHeaders(new String[]{"Doc", "Fecha", "Vencimiento", "Número", "Cliente", 
                                                "RUT", "Monto", "Saldo", "Pagos"});
                reporte.setCurrencyColumns(new int[]{3, 6, 7});
            }
            else {
                reporte.setHeaders(new String[]{"Doc", "Fecha", "Vencimiento", "Número", "Cliente", 
                                                "RUT", "Monto", "Saldo", "Pagos", "Sucursal Cliente"});
                reporte.setAlign("Sucursal Cliente", 6);
                reporte.setCurrencyColumns(new int[]{3, 7, 8});
            }
            reporte.addLookup(REP_CLIENTE, "Cliente.nombre", "idCliente");
        }
        return reporte;
    }
    /**
     * Accepted values of orden, each selecting one ORDER BY clause in the switch.
     */
    final static int ORDENAR_DOCUMENTO=0;
    final static int ORDENAR_CLIENTE=1;
    final static int ORDENAR_MONTO=2;
    final static int ORDENAR_FECHAVENCIMIENTO=3;
    /**
     * Each REP_ index equals its position in the select list minus 2. For example, Tipo at 2 is
     * REP_DOC 0, A_MONTO at 8 is REP_MONTO 6, and c.nombre at 29 is REP_SUCURSAL 27. They hold
     * from the load until the final column removals.
     */
    final static int REP_DOC=0;
    final static int REP_CLIENTE=4;
    final static int REP_MONTO=6;
    final static int REP_SALDO=7;
    /**
     * In summary mode the Cancelada position is reused for the payment text.
     */
    final static int REP_PAGOS=8;
    final static int REP_ANULADO=9;
    final static int REP_EXENTO=12;
    final static int REP_NETO=13;
    final static int REP_IVA=14;
    final static int REP_IMPADIC=15;
    /**
     * Read with getInt to decide the FTR prefix, and removed in both final layouts.
     */
    final static int REP_FACTORING=16;
	final static int REP_IDDOC=17;
	final static int REP_PAGO_ID=18;
	final static int REP_PAGO1_TIPO=19;
	final static int REP_PAGO1_FECHA=20;
	final static int REP_PAGO1_MONTO=21;
	final static int REP_PAGO2_MONTO=22;
	final static int REP_NUMERO_CHEQUE=23;
    final static int REP_FECHA_CHEQUE=24;
    final static int REP_BANCO_CHEQUE=25;
    /**
     * Present only with conSucursal. REP_SUC_DIRECCION and REP_COMUNA are removed right after they
     * fill empty branch names.
     */
    final static int REP_SUCURSAL=27;
    final static int REP_SUC_DIRECCION=28;
    final static int REP_COMUNA=29;
}
