/*
 * Builds a tabular report of issued dispatch notes from the GuiaV table, filtered by optional
 * criteria and returned as a DataTable. A single WHERE fragment built from the arguments is
 * appended to every branch of a UNION ALL query: sales, client transfers, voided notes, returns
 * and transfers without a registered client. After loading, each non-voided row is enriched with
 * further queries: client branch text, summed bottle and dispenser quantities from the movement
 * table matching its document type, and a billing status built from related invoices or receipts.
 * Helper columns are then dropped and headers, numeric columns and a net total are set.
 */
package facturacion.servidor;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

public class GuiaDespachoReport {

    /**
     * An int filter of -1, a null period or a false flag means the criterion is not applied;
     * sortMode picks the ORDER BY, and any value outside 0 to 5 leaves the result unordered.
     */
    public static DataTable buildDispatchNoteList(DbSession dbSession, int sortMode, int clienteId,
                                                  DateRange fechaPeriodo, int vendedorId, boolean soloVentas,
                                                  boolean soloTraslados, boolean soloPendienteFacturar,
                                                  long nSiniestro, int sucursalId, int vehiculoId,
                                                  int choferId) throws Exception {
        // Construir Cláusula WHERE dinámica y resumen de filtros
        String filtros = "";
        // Each applied filter is also recorded as a readable criterion on this table, so the
        // report shows what it was restricted to.
        DataTable rs = new DataTable("LISTADO DE GUÍAS DE DESPACHO EMITIDAS");
        
        // Every fragment starts with "AND" and uses alias "a", so it can follow any branch's own
        // WHERE condition, since every branch names GuiaV as "a".
        if (sucursalId != -1) { 
            filtros += "AND a.idSucursal=" + sucursalId + " ";
            rs.addCriterion("Sucursal", SucursalDao.loadNombreSucursal(dbSession, sucursalId));
        }
        
        if (clienteId != -1) { 
            filtros += "AND a.idCliente=" + clienteId + " ";
            rs.addCriterion("Cliente", ClienteServicio.consultarNombre(dbSession, clienteId));
        }
        
        if (fechaPeriodo != null) {
            filtros += "AND a.FechaEmision>='" + DateFormatter.formatSql(fechaPeriodo.start) +
                    "' ";
            filtros += "AND a.FechaEmision<='" + DateFormatter.formatSql(fechaPeriodo.end) +
                    "' ";
            rs.addCriterion("Período", fechaPeriodo.toString());
        }
        
        if (vendedorId != -1) { 
            filtros += "AND a.idVendedor=" + vendedorId + " ";
            rs.addCriterion("Vendedor", EmpleadoDao.queryNombre(dbSession, vendedorId));
        }
        
        // When both soloVentas and soloTraslados are true, only the sales filter applies, because
        // of the else-if.
        if (soloVentas) { 
            filtros += "AND a.Modalidad=" + GuiaDespacho.MODALIDAD_VENTA + " ";
            rs.addCriterion("Tipo", "por Venta");
        } else if (soloTraslados) { 
            filtros += "AND a.Modalidad<>" + GuiaDespacho.MODALIDAD_VENTA + " ";
            rs.addCriterion("Tipo", "por Traslado");
        }
        
        // Pending billing forces sales modality and unbilled notes; combined with soloTraslados it
        // yields contradictory conditions and no rows.
        if (soloPendienteFacturar) { 
            filtros += "AND a.Modalidad=" + GuiaDespacho.MODALIDAD_VENTA + " ";
            filtros += "AND a.Facturada=0 ";
            rs.addCriterion("Filtro", "Facturación pendiente");
        }
        
        if (nSiniestro != -1) { 
            filtros += "AND a.nSiniestro=" + nSiniestro + " ";
            rs.addCriterion("N° Siniestro", nSiniestro + "");
        }
        
        if (vehiculoId != -1) { 
            filtros += "AND a.idVehiculoSimple=" + vehiculoId + " ";
            rs.addCriterion("Vehículo", SimpleVehicleDao.describeVehicle(dbSession, vehiculoId));
        }
        
        if (choferId != -1) { 
            filtros += "AND a.idChofer=" + choferId + " ";
            rs.addCriterion("Chofer", EmpleadoDao.queryNombre(dbSession, choferId));
        }
        
        String sql;
        
        // Generar SQL
        // Nota: Como las Guías tienen el campo Modalidad, puede considerarse como una venta o como un traslado
        //       por lo que debemos evaluarla para cada caso, por lo que a igual modalidad la incluímos en cada caso,
        //       y a diferente en el otro.
        
        // -- Por Venta
        sql = "SELECT a.tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, 'VEN', a.RE_nombre AS A_NOMBRE, a.RE_rut AS A_RUT, a.ordenCompra AS A_OC, a.neto+a.exento, 0, '', a.Modalidad, a.Facturada, a.fechaRecepcion, a.idDoc, a.idSucursalCliente, 0, 0, 0, 0, 0, 0, 0, 0, 0 ";
        // The inner join with Cliente keeps only notes whose client exists; the final branch
        // covers transfers without one.
        sql += "FROM GuiaV a, Cliente b ";
        sql += "WHERE a.IdCliente=b.Id AND a.Modalidad=" + GuiaDespacho.MODALIDAD_VENTA + " " +
                filtros;

        // Only sales notes can be pending billing, so the other branches are added only when that
        // filter is off.
        if (!soloPendienteFacturar) {
            // -- Por Traslado
            sql += "UNION ALL ";
            sql += "SELECT a.Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, 'TRA', a.RE_nombre AS A_NOMBRE, a.RE_rut AS A_RUT, a.ordenCompra AS A_OC, a.neto+a.exento, 0, '', a.Modalidad, 0, a.fechaRecepcion, a.idDoc, a.idSucursalCliente, 0, 0, 0, 0, 0, 0, 0, 0, 0 ";
            sql += "FROM GuiaV a, Cliente b ";
            sql += "WHERE a.IdCliente=b.Id AND a.Modalidad=" + GuiaDespacho.MODALIDAD_TRASLADO_CLIENTE +
                    " " + filtros;

            // -- Anuladas
            sql += "UNION ALL ";
            // Voided notes get a fixed "N U L A" name, empty RUT and the literal 1 in column 8,
            // the value the row loop uses to recognise them; every other branch puts 0 there.
            sql += "SELECT a.Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, '', '***  N U L A  ***' AS A_NOMBRE, '' AS A_RUT, a.ordenCompra AS A_OC, a.neto+a.exento, 1, '', 0, 0, NULL, a.idDoc, NULL, 0, 0, 0, 0, 0, 0, 0, 0, 0 ";
            sql += "FROM GuiaV a ";
            sql += "WHERE a.Anulada=1 " + filtros;
            
            // -- En devolución
            sql += "UNION ALL ";
            sql += "SELECT a.Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, 'DEV', a.RE_nombre AS A_NOMBRE, a.RE_Rut AS A_RUT, a.ordenCompra AS A_OC, a.neto+a.exento, 0, '', a.Modalidad, 0, a.fechaRecepcion, a.idDoc, NULL, 0, 0, 0, 0, 0, 0, 0, 0, 0 ";
            sql += "FROM GuiaV a ";
            sql += "WHERE a.Modalidad=" + GuiaDespacho.MODALIDAD_DEVOLUCION + " " + filtros;
            
            // -- Traslado sin cliente registrado (los con cliente van en "Por Traslado")
            sql += "UNION ALL ";
            // The NOT EXISTS complements the inner join of the transfer branch above, so each
            // client transfer note appears through exactly one of the two branches.
            sql += "SELECT a.Tipo, a.FechaEmision AS A_FECHAEMISION, a.Numero AS A_NUMERO, 'TRA', a.RE_nombre AS A_NOMBRE, a.RE_Rut AS A_RUT, a.ordenCompra AS A_OC, a.neto+a.exento, 0, '', a.Modalidad, 0, a.fechaRecepcion, a.idDoc, a.idSucursalCliente, 0, 0, 0, 0, 0, 0, 0, 0, 0 ";
            sql += "FROM GuiaV a ";
            sql += "WHERE a.Modalidad=" + GuiaDespacho.MODALIDAD_TRASLADO_CLIENTE +
                    " AND NOT EXISTS (SELECT 1 FROM Cliente b WHERE b.Id=a.IdCliente) " + filtros;
        }
        
        // ORDER BY applies to the whole UNION and uses aliases from the first SELECT, which is why
        // every branch gives the sort columns the same positions.
        if (sortMode == 0) {
            // Ordena por Número
            sql += "ORDER BY A_NUMERO ";
        } else if (sortMode == 1) {
            // Ordena por Fecha
            sql += "ORDER BY A_FECHAEMISION, A_NUMERO ";
        } else if (sortMode == 2) {
            // Ordena por Cliente (nombre)
            sql += "ORDER BY A_NOMBRE, A_RUT, A_NUMERO ";
        } else if (sortMode == 3) {
            // Ordena por Cliente (RUT)
            sql += "ORDER BY A_RUT, A_NOMBRE, A_NUMERO ";
        } else if (sortMode == 4) {
            // Ordena por Cliente (nombre) y OC
            sql += "ORDER BY A_NOMBRE, A_RUT, A_OC ";
        } else if (sortMode == 5) {
            // Ordena por Cliente (RUT) y OC
            sql += "ORDER BY A_RUT, A_NOMBRE, A_OC ";
        }
        // The query runs here; every following step works on the rows already in memory.
        rs.load(dbSession, sql);
        // Column 13 is registered under the key "idDoc", which the sales branch of the row loop
        // later reads through getColumnInt.
        rs.setColumnKey(13, "idDoc");
        rs.setHeader(0, "tipo");

        // Ahora para el campo de documento de referencia (vale decir si está facturada)
        // debemos buscar las facturas o boletas relacionadas con ella, si existen
        Statement stmt = DbHelper.createStatement(dbSession);

        // Each row costs several further queries (branch, quantities, related documents), so the
        // work grows with the number of listed notes.
        for (int i = 0; i < rs.rowCount(); i++) {
            // Mapear Doc
            int nDoc = rs.getInt(i, 2);
            int tipoDoc = rs.getInt(i, 0);
            // The numeric type is read before being replaced by its display name, because tipoDoc
            // is still needed for the movement-table choice below.
            rs.setValue(i, 0, (Object) DocumentType.getName(tipoDoc));

            // Voided rows get a blank amount and "n/a" billing and skip all enrichment queries.
            if (((Integer) rs.getValue(i, 8)).intValue() == 1) {
                rs.setValue(i, 7, (Object) "");
                rs.setValue(i, 9, (Object) "n/a");
            } else {
                // Obtener Sucursal Cliente como un string.
                // Por defecto se obtiene un número de sucursalcliente, que deberá ser reemplazado por el nombre
                // representativo de la sucursal.
                int idSucursalCliente = rs.getInt(i, 13);

                // Zero or negative ids mean no client branch, and the column is set to an empty
                // string.
                if (idSucursalCliente > 0) {
                    // Obtener Sucursal y reemplazar el id por su texto
                    DataTable rsSC = DbHelper.query(dbSession,
                            "SELECT a.nombre, a.direccion, b.nombre FROM SucursalCliente a, Comuna b WHERE a.idComuna=b.id AND a.id=" + idSucursalCliente);
                    String nombreSucursal = "" + rsSC.getValue(0, 0);
                    String direccionSucursal = "" + rsSC.getValue(0, 1);
                    String comunaSucursal = "" + rsSC.getValue(0, 2);

                    // With a branch name the text reads "(name)address, commune"; with an empty
                    // name only "address, commune".
                    if (nombreSucursal.length() > 0) {
                        rs.setValue(i, 13, (Object) ("(" + nombreSucursal + ")" + direccionSucursal + ", " + comunaSucursal));
                    } else {
                        rs.setValue(i, 13, (Object) ("" + direccionSucursal + ", " + comunaSucursal));
                    }
                } else {
                    rs.setValue(i, 13, (Object) "");
                }

                // Obtener Cantidades de Botellón y Dispensador
                DataTable rsCantidades;
                DataTable rsCantidadesDispensador;
                // The document type picks the movement table pair: the G tables for dispatch
                // notes, the F tables for invoices, and the B tables for every other type.
                if (DocumentType.isGuia(tipoDoc)) {
                    // Guía
                    // Obtener Cantidades de Botellón en Documento
                    rsCantidades = DbHelper.query(dbSession, "SELECT cantEnviada, cantRetBuena, cantRetMala FROM MovBotG WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);

                    // Obtener Cantidades de Dispensador en Documento
                    rsCantidadesDispensador = DbHelper.query(dbSession,
                            "SELECT cantEnviadaArriendo, cantEnviadaComodato, cantEnviadaVariable, cantRetArriendo, cantRetComodato, cantRetVariable FROM MovDispG WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);
                } else if (DocumentType.isFactura(tipoDoc)) {
                    // Factura
                    // Obtener Cantidades de Botellón en Documento
                    rsCantidades = DbHelper.query(dbSession, "SELECT cantEnviada, cantRetBuena, cantRetMala FROM MovBotF WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);

                    // Obtener Cantidades de Dispensador en Documento
                    rsCantidadesDispensador = DbHelper.query(dbSession,
                            "SELECT cantEnviadaArriendo, cantEnviadaComodato, cantEnviadaVariable, cantRetArriendo, cantRetComodato, cantRetVariable FROM MovDispF WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);
                } else {
                    // Boleta, para todo otro tipo
                    // Obtener Cantidades de Botellón en Documento
                    rsCantidades = DbHelper.query(dbSession, "SELECT cantEnviada, cantRetBuena, cantRetMala FROM MovBotB WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);

                    // Obtener Cantidades de Dispensador en Documento
                    rsCantidadesDispensador = DbHelper.query(dbSession,
                            "SELECT cantEnviadaArriendo, cantEnviadaComodato, cantEnviadaVariable, cantRetArriendo, cantRetComodato, cantRetVariable FROM MovDispB WHERE nDoc=" + nDoc + " AND tipoDoc=" + tipoDoc);
                }

                // Each quantity is summed over every movement row of the document, so a note with
                // several movement lines shows one total per column.
                rs.setValue(i, 14, Long.valueOf(rsCantidades.sumColumn(0)));
                rs.setValue(i, 15, Long.valueOf(rsCantidades.sumColumn(1)));
                rs.setValue(i, 16, Long.valueOf(rsCantidades.sumColumn(2)));

                // Columns 17 to 22 take the six dispenser columns in query order: sent as rental,
                // loan and variable, then returned in the same order.
                rs.setValue(i, 17, Long.valueOf(rsCantidadesDispensador.sumColumn(0)));
                rs.setValue(i, 18, Long.valueOf(rsCantidadesDispensador.sumColumn(1)));
                rs.setValue(i, 19, Long.valueOf(rsCantidadesDispensador.sumColumn(2)));
                rs.setValue(i, 20, Long.valueOf(rsCantidadesDispensador.sumColumn(3)));
                rs.setValue(i, 21, Long.valueOf(rsCantidadesDispensador.sumColumn(4)));
                rs.setValue(i, 22, Long.valueOf(rsCantidadesDispensador.sumColumn(5)));

                // Column 10 holds the modality; only sales notes look up a related document, all
                // others show "n/a".
                if (((Integer) rs.getValue(i, 10)).intValue() !=
                        GuiaDespacho.MODALIDAD_VENTA) {
                    // Solo las guías por venta tienen un documento de referencia (factura o boleta).
                    rs.setValue(i, 9, (Object) "n/a");
                } else {
                    // The lookup keeps only related documents whose type is an invoice, a receipt
                    // or a purchase invoice.
                    int idDoc = rs.getColumnInt(i, "idDoc");
                    int facturada = ((Integer) rs.getValue(i, 11)).intValue();

                    // Construir query
                    ResultSet rsq = stmt.executeQuery("SELECT a.idDocRel FROM DocRelV a, DTV b WHERE a.idDocRel=b.id AND a.idDoc=" + idDoc + " AND (b.esFactura=1 OR b.esBoleta=1 OR b.esFacturaCompra=1)");
                    // Each related id is turned into a DocumentRef so its type name and number can
                    // be listed.
                    Vector rels = new Vector();

                    while (rsq.next()) {
                        rels.add(DteImporter.getDocumentRef(dbSession, rsq.getInt("idDocRel")));
                    }

                    // Recorrer
                    if (rels.size() == 0) {
                        // Without related documents the Facturada flag alone decides between
                        // "facturada, s/n" and "por facturar".
                        if (facturada == 1) {
                            // La guía está marcada como facturada
                            rs.setValue(i, 9, (Object) "facturada, s/n");
                        } else {
                            // Guía que no está facturada
                            rs.setValue(i, 9, (Object) "por facturar");
                        }
                    } else {
                        // The list is built as "name number, " per related document; for numbers
                        // 120 and 45 it ends "120, ... 45, ".
                        String lista = "";
                        Iterator it = rels.iterator();
                        DocumentRef doc;
                        
                        while (it.hasNext()) {
                            doc = (DocumentRef) it.next();
                            lista += DocumentType.getName(doc.tipo)
                                    + " " + doc.numero + ", ";
                        }
                        
                        // Cutting the last two characters removes the trailing ", ", leaving "...
                        // 120, ... 45"; rels is non-empty here, so at least those two characters
                        // exist.
                        lista = lista.substring(0, lista.length() - 2);

                        // When related documents exist but the note is not flagged as billed, the
                        // list is prefixed with "(*)" to mark the mismatch.
                        if (facturada == 1) {
                            rs.setValue(i, 9, (Object) lista);
                        } else {
                            rs.setValue(i, 9, (Object) ("(*)" + lista));
                        }
                    }
                }
            }
        }

        // The statement is reused for every row's related-document query and closed only after the
        // loop.
        stmt.close();

        // Eliminar columnas no útiles
        rs.removeColumn(11);
        // Columns are removed from the highest index down, so each removal leaves the indices
        // still to be removed unchanged; removing 8 first would shift 10 to 9 and 11 to 10.
        rs.removeColumn(10);
        rs.removeColumn(8);

        // The net total is taken from column 7 after the removals, which did not touch indices
        // below 8.
        rs.addTotal("Total Neto", rs.sumColumn(7));
        // Definir Cabeceras de Columnas
        rs.setHeaders(new String[]{"Doc", "Fecha", "Número", " ",
                                "Cliente", "RUT", "O.Compra",
                                "Neto", "Facturación", "Fecha Recep.",
                                "Sucursal Cliente", "Bot.Env", "Bot.Ret.B",
                                "Bot.Ret.M", "Disp.Env.A", "Disp.Env.C", "Disp.Env.V",
                                "Disp.Ret.A", "Disp.Ret.C", "Disp.Ret.V"
                        });
        // These indices refer to the layout left after the three removals.
        rs.setNumericColumns(new int[]{2, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19});

        // The caller receives the table with its criteria, total and headers already set.
        return rs;
    }

}
