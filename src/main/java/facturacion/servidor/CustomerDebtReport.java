/*
 * Lists open sales documents per client (invoices, debit notes, receipts and FacturaCV) with their
 * amount, payments and balance, plus each client's open credit-note balance. With mostrarCheques
 * it also adds each client's uninvoiced guide value and uncashed cheques. It further adds
 * placeholder rows for clients with none of the listed documents but with such cheques, guides or
 * open credit notes. Filters are built once as SQL fragments and reused in every branch of one
 * UNION query. After loading, a pass over the rows fills the per-client columns on each client's
 * first row, and the totals are summed.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;

public class CustomerDebtReport {
    public static reutil.DataTable buildCustomerDebts(DbSession session,
                                                      int orden,
                                                      int idCliente,
                                                      reutil.DateRange periodoEmision,
                                                      reutil.DateRange periodoVencimiento,
                                                      int idVendedor,
                                                      int idRuta,
                                                      int idSucursal,
                                                      boolean mostrarCheques) throws Exception {
        boolean incluirSoloDocumentosVigentes = true;
        boolean incluirDocumentosFactoring = false;
        DataTable t = new DataTable("LISTADO DE DEUDAS POR CLIENTE");
        
        // filtro constrains document alias a and client alias b inside each branch; filtroCliente
        // repeats only the client-side conditions, for the outer client query of the placeholder
        // branch.
        String filtro = "";
        String filtroCliente = "";
        if (idCliente != -1) {
            filtro += "AND a.IdCliente="+idCliente+" ";
            filtroCliente += "AND b.id="+idCliente+" ";
            t.addFilter("Cliente", ClienteServicio.consultarNombre(session,idCliente));
        }
        
        if (idVendedor != -1) {
            filtro += "AND a.IdVendedor="+idVendedor+" ";
            t.addFilter("Vendedor", 
                     EmpleadoDao.queryNombre(session,idVendedor));
        }
        
        if (periodoEmision != null) {
            filtro += "AND a.FechaEmision>='"+reutil.DateFormatter.toSql(periodoEmision.start)+"' ";
            filtro += "AND a.FechaEmision<='"+reutil.DateFormatter.toSql(periodoEmision.end)+"' ";
            t.addFilter("Período Emisión", ""+periodoEmision);
        }

        if (periodoVencimiento != null) {
            filtro += "AND a.FechaVencimiento>='"+reutil.DateFormatter.toSql(periodoVencimiento.start)+"' ";
            filtro += "AND a.FechaVencimiento<='"+reutil.DateFormatter.toSql(periodoVencimiento.end)+"' ";
            t.addFilter("Período Vencto.", ""+periodoVencimiento);
        }

        // With the flag set true above, only documents that are neither cancelled nor annulled are
        // listed.
        if (incluirSoloDocumentosVigentes) {
            filtro += "AND a.Cancelada=0 AND a.Anulada=0 ";
        }

        if (idRuta != -1) {
            filtro += "AND b.idRuta="+idRuta+" ";
            filtroCliente += "AND b.idRuta="+idRuta+" ";
            t.addFilter("Ruta Despacho",
                    RutaDespachoService.queryRutaNombre(session,idRuta));
        }

        if (idSucursal != -1) {
            filtro += "AND a.idSucursal="+idSucursal+" ";
            t.addFilter("Sucursal", 
                    SucursalDao.loadNombreSucursal(session,idSucursal));
        }

        // Each branch yields 14 columns: client id, RUT, name, type, issue date, due date, number,
        // amount, paid, balance, a constant 0, and three NULL slots later filled with credit
        // notes, guides to invoice and cheques.
        String select =
            "SELECT "+
            "b.id AS B_ID, "+
                "b.Rut AS B_RUT, "+
                "b.Nombre AS B_NOMBRE, "+
                "a.Tipo AS A_TIPO, "+
                "a.FechaEmision, "+
                "a.FechaVencimiento AS A_FECHAVENCIMIENTO, "+
                "a.Numero AS A_NUMERO, "+
                "a.Monto AS A_MONTO, "+
                "a.MontoPagado, "+
                "a.Monto-a.MontoPagado, "+
                "0, "+
                "NULL, "+
                "NULL, "+
                "NULL "+
            "FROM FacturaV a, Cliente b "+
            "WHERE a.IdCliente=b.Id "+
            filtro;

        // The factoring exclusion is appended only to the FacturaV branch, right after its filtro
        // and before the next UNION ALL.
        if (!incluirDocumentosFactoring) 
            select += "AND a.idFactoring IS NULL ";

        select +=
            "UNION ALL "+
            "SELECT "+
                "b.id AS B_ID, "+
                "b.Rut AS B_RUT, "+
                "b.Nombre AS B_NOMBRE, "+
                "a.Tipo AS A_TIPO, "+
                "a.FechaEmision, "+
                "a.FechaVencimiento AS A_FECHAVENCIMIENTO, "+
                "a.Numero AS A_NUMERO, "+
                "a.Monto AS A_MONTO, "+
                "a.MontoPagado, "+
                "a.Monto-a.MontoPagado, "+
                "0, "+
                "NULL, "+
                "NULL, "+
                "NULL "+
            "FROM NotaDV a, Cliente b "+
            "WHERE a.IdCliente=b.Id "+
            filtro +
            "UNION ALL "+
            "SELECT "+
                "b.id AS B_ID, "+
                "b.Rut AS B_RUT, "+
                "b.Nombre AS B_NOMBRE, "+
                "a.Tipo AS A_TIPO, "+
                "a.FechaEmision, "+
                "a.FechaVencimiento AS A_FECHAVENCIMIENTO, "+
                "a.Numero AS A_NUMERO, "+
                "a.Monto AS A_MONTO, "+
                "a.MontoPagado, "+
                "a.Monto-a.MontoPagado, "+
                "0, "+
                "NULL, "+
                "NULL, "+
                "NULL "+
            "FROM BoletaV a, Cliente b "+
            "WHERE a.IdCliente=b.Id "+
            filtro +
            "UNION ALL "+
            "SELECT "+
                "b.id AS B_ID, "+
                "b.Rut AS B_RUT, "+
                "b.Nombre AS B_NOMBRE, "+
                "a.Tipo AS A_TIPO, "+
                "a.FechaEmision, "+
                "a.FechaVencimiento AS A_FECHAVENCIMIENTO, "+
                "a.Numero AS A_NUMERO, "+
                "a.Monto AS A_MONTO, "+
                "a.MontoPagado, "+
                "a.Monto-a.MontoPagado, "+
                "0, "+
                "NULL, "+
                "NULL, "+
                "NULL "+
            "FROM FacturaCV a, Cliente b "+
            "WHERE a.IdCliente=b.Id "+
            filtro;

        // Picks clients with none of the filtered documents in the four tables but with an
        // uncashed cheque, an uninvoiced guide of positive amount outside the excluded modalidad,
        // or an uncancelled credit note. Every document column is 0, and type 0 marks these rows
        // for blanking later.
        if (mostrarCheques) {
            select +=
            "UNION ALL "+
            "SELECT "+
            "b.id AS B_ID, "+
                "b.Rut AS B_RUT, "+
                "b.Nombre AS B_NOMBRE, "+
                "0 AS A_TIPO, "+
                "0, "+
                "0 AS A_FECHAVENCIMIENTO, "+
                "0 AS A_NUMERO, "+
                "0 AS A_MONTO, "+
                "0, "+
                "0, "+
                "0, "+
                "NULL, "+
                "NULL, "+
                "NULL "+
                "FROM Cliente b WHERE b.id NOT IN ("+
                "SELECT b.id FROM FacturaV a, "+
                "Cliente b "+
                "WHERE a.IdCliente=b.Id "+
                filtro;

            // Same factoring exclusion, here on the FacturaV part of the NOT IN subquery.
            if (!incluirDocumentosFactoring) 
                select += "AND a.idFactoring IS NULL ";

            select +=
            "UNION ALL SELECT b.id FROM "+
                "BoletaV a, "+
                "Cliente b "+
                "WHERE a.IdCliente=b.Id "+
                filtro +
            "UNION ALL SELECT b.id FROM "+
                "FacturaCV a, "+
                "Cliente b "+
                "WHERE a.IdCliente=b.Id "+
                filtro +
            "UNION ALL SELECT b.id FROM "+
                "NotaDV a, "+
                "Cliente b "+
                "WHERE a.IdCliente=b.Id "+
                filtro +
            ") "+
            "AND b.id IN "+
            "(SELECT idCliente FROM Pago "+
            "WHERE tipo='CH' "+
            "AND fechaCobro IS NULL "+
            "AND idCliente IS NOT NULL "+
            "UNION ALL "+
            "SELECT idCliente FROM GuiaV "+
            "WHERE facturada=0 "+
            "AND monto>0 "+
            "AND modalidad<>"+GuiaDespacho.MODALIDAD_EXCLUIDA+" "+
            "AND idCliente IS NOT NULL "+
            "UNION ALL "+
            "SELECT idCliente FROM NotaCV "+
            "WHERE cancelada=0 "+
            "AND idCliente IS NOT NULL) "+
            filtroCliente;
        }

        // orden 0 sorts by type and number, 1 by client name, id and due date, 2 by amount, and 3
        // by due date; any other value adds no ORDER BY.
        if ((orden == 0))
            select += "ORDER BY A_TIPO, A_NUMERO ";
        else if ((orden == 1))
            select += "ORDER BY B_NOMBRE, B_ID, A_FECHAVENCIMIENTO ";
        else if ((orden == 2))
            select += "ORDER BY A_MONTO ";
        else if ((orden == 3))
            select += "ORDER BY A_FECHAVENCIMIENTO, A_TIPO, A_NUMERO ";
        t.load(session, select);
        // The type is copied before the client id is extracted, while index 3 is still the type.
        // After extraction the visible columns are RUT, name, type, issue date, due date, number,
        // amount, paid, balance, the constant 0 column and the three extra slots.
        t.copyColumn(3, "Tipo");
        t.extractColumn(0, "idCliente");
        java.util.Set<Integer> clientesOperados = new java.util.HashSet<Integer>();
        for (int i=0;i<t.rowCount();i++) {
            int Tipo = (Integer) t.getHidden(i,"Tipo");
            // Placeholder rows (type 0) have their document fields blanked, so they show only the
            // client and its extra amounts.
            if (Tipo != 0)
                t.setValue(i, 2, DocumentType.documentName(Tipo));
            else {
                t.setValue(i, 2, "");
                t.setValue(i, 3, "");
                t.setValue(i, 4, "");
                t.setValue(i, 5, "");
                t.setValue(i, 6, "");
                t.setValue(i, 7, "");
                t.setValue(i, 8, "");
            }
            // The per-client figures go only on the first row of each idCliente, whatever the
            // order, so they are added to the totals once per client.
            int idClienteActual = t.getHiddenInteger(i,"idCliente");
            boolean operar = clientesOperados.add(idClienteActual);
            if (operar) {
                // Open credit-note balance for the client: an uncancelled note counts monto minus
                // montoPagado and a cancelled one counts 0, so 500 with 200 paid gives 300.
                t.setValue(i, 10, DbHelper.query(session,
                        "SELECT (monto-montoPagado)*(1-cancelada) "+
                        "FROM NotaCV "+
                        "WHERE idCliente=" + idClienteActual).sumColumn(0));

                if (mostrarCheques) {
                    long montoCheques = DbHelper.query(session,
                        "SELECT monto FROM Pago WHERE idCliente="+idClienteActual+" "+
                        "AND tipo='CH' AND fechaCobro IS NULL").sumColumn(0);
                
                    // Value of uninvoiced guide lines with detail tipo 0: price times the quantity
                    // not yet invoiced, so price 1000, quantity 5 and 2 invoiced gives 3000.
                    long montoGuiasXFacturar = DbHelper.query(session,
                        "SELECT b.precioBrutoAjustado*(b.cantidad-b.cantidadFB) "+
                        "FROM GuiaV a, DetalleGV b "+
                        "WHERE a.numero=b.nDoc "+
                        "AND a.tipo=b.tipoDoc "+
                        "AND a.idCliente="+idClienteActual+" "+
                        "AND modalidad<>"+GuiaDespacho.MODALIDAD_EXCLUIDA+" "+
                        "AND a.facturada=0 "+
                        "AND b.tipo=0 "+
                        "AND b.cantidad>b.cantidadFB").sumColumn(0);
                    t.setValue(i, 11, montoGuiasXFacturar);
                    t.setValue(i, 12, montoCheques);
                }
            }
        }
        // Totals are taken before the constant column is dropped, while columns 6, 7 and 8 still
        // hold amount, paid and balance.
        long MontoTotal = t.sumColumn(6);
        long MontoPagado = t.sumColumn(7);
        long MontoImpago = t.sumColumn(8);
        t.addTotal("Monto Total", MontoTotal);
        t.addTotal("Monto Pagado", MontoPagado);
        t.addTotal("Monto Impago", MontoImpago);

        // Dropping the constant 0 column shifts the three per-client columns to 9, 10 and 11,
        // which the totals, headers and amount columns below use.
        t.removeColumn(9);
        // The credit-note total is added only with mostrarCheques, although column 9 is filled
        // either way.
        if (mostrarCheques) {
            t.addTotal("N.C.a Favor", t.sumColumn(9));
            t.addTotal("Guías x Facturar", t.sumColumn(10));
            t.addTotal("Cheques en cartera", t.sumColumn(11));
        }
        t.setHeaders(new String[]
                  {
                      "RUT",
                      "Nombre",
                      "Doc",
                      "Fecha",
                      "Vencimiento",
                      "Número",
                      "Monto",
                      "Pagado",
                      "Saldo",
                      "NC a Favor",
                      "Guías x Fact.",
                      "Ch.en Cartera"
                  });
        t.setAmountColumns(new int[] {6,7,8,9,10,11});
        // Without mostrarCheques, the guide and cheque columns are never filled and are hidden.
        if (!mostrarCheques) {
            t.setColumnHidden(11, true);
            t.setColumnHidden(10, true);
        }
        // The name column links to the client record through the hidden idCliente.
        t.setLink(1, "Cliente.nombre", "idCliente");
        return t;
    }
}
