/*
 * Builds a per-client report of average days late, where each overdue or settled sales invoice and
 * receipt is weighted by how much of it was paid, or is still owed, at each lateness. One query
 * loads every matching document sorted by client. For each document a second query reads its
 * payments, and the document gets a weighted lateness figure. The client's first row then receives
 * the average of those figures, and the client's other rows are deleted. Due-date period, client,
 * seller and client type narrow the documents, and each is also recorded as a filter label on the
 * table.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import reutil.DataTable;
import reutil.DbHelper;
import reutil.Util;

public class AverageDaysLateReport {
    /**
     * A value of -1 for any id, or a null periodo, leaves that filter out; orden 1 re-sorts the
     * final rows by client name, and any other value keeps them in the order of the average sort.
     */
    public static reutil.DataTable buildAverageDaysLate(reutil.DbSession session,
                                                        int orden,
                                                        reutil.DateRange periodo,
                                                        int idCliente,
                                                        int idTipoCliente,
                                                        int idVendedor) throws Exception {
        DataTable t = new DataTable("PROMEDIO DÍAS DE ATRASO");
        t.addSubtitle("(fechas vencimiento v/s fechas pago/cheque)");
        String filtro = "";
        if (periodo != null) {
            filtro += "AND b.FechaVencimiento>='"+reutil.DateFormatter.toSql(periodo.start)+"' ";
            filtro += "AND b.FechaVencimiento<='"+reutil.DateFormatter.toSql(periodo.end)+"' ";
            t.addFilter("Período", ""+periodo);
        }
        
        if (idCliente != -1) {
            filtro += "AND b.IdCliente="+idCliente+" ";
            t.addFilter("Cliente", ClienteServicio.consultarNombre(session,idCliente));
        }

        if (idVendedor != -1) {
            filtro += "AND b.IdVendedor="+idVendedor+" ";
            t.addFilter("Vendedor", 
                     EmpleadoDao.queryNombre(session,idVendedor));
        }

        if (idTipoCliente != -1) {
            filtro += "AND a.IdTipo="+idTipoCliente+" ";
            t.addFilter("Tipo Cliente",
                    CustomerTypeService.queryName(session,idTipoCliente));
        }
        
        // Only documents with a positive amount that are due before the report date or already
        // cancelled are read, from both FacturaV and BoletaV. Ordering by A_ID puts each client's
        // documents in one contiguous run, which the grouping loop below depends on. The two blank
        // columns reserve positions for the row number and the average.
        String select =
            "SELECT "+
            "a.id AS A_ID, "+ // idCliente
            "'', "+ // blank for row number
            "a.rut, "+
            "a.nombre, "+
            "'', "+ // blank for prom dias atraso
            "b.fechaVencimiento, "+
            "b.monto, "+
            "b.idDoc, "+
            "b.cancelada "+
            "FROM Cliente a, FacturaV b "+
            "WHERE a.id=b.idCliente "+
            "AND (b.fechaVencimiento<'"+t.reportDate().toSqlString()+"' OR b.cancelada=1) "+
            "AND b.monto>0 "+
            filtro +
            "UNION ALL "+
            "SELECT "+
            "a.id AS A_ID, "+ // idCliente
            "'', "+ // blank for row number
            "a.rut, "+
            "a.nombre, "+
            "'', "+ // blank for prom dias atraso
            "b.fechaVencimiento, "+
            "b.monto, "+
            "b.idDoc, "+
            "b.cancelada " +
            "FROM Cliente a, BoletaV b "+
            "WHERE a.id=b.idCliente "+
            "AND (b.fechaVencimiento<'"+t.reportDate().toSqlString()+"' OR b.cancelada=1) "+
            "AND b.monto>0 "+
            filtro +
            "ORDER BY A_ID";
        t.load(session, select);
        // Extracting the client id shifts the visible columns left by one, so from here on 4 is
        // the due date, 5 the amount and 6 the document id.
        t.extractColumn(0, "idCliente");
        // Each pass handles one client: row i is the first row of its group because the previous
        // pass removed the rest of the prior group, and fin ends as the index of the group's last
        // row.
        for (int i=0;i<t.rowCount();i++) {
            int idClienteActual = t.getHiddenInteger(i,"idCliente");
            Vector v = new Vector();
            int j=i, fin = i;
            for (j=i;j<t.rowCount();j++) {
                if (t.getHiddenInteger(j,"idCliente") != idClienteActual) {
                    fin = j-1;
                    break;
                }
                int idFactura      = t.getInt(j,6);
                BigDecimal montoDeuda       = t.getDecimal(j,5);
                reutil.DateValue fechaVencimiento = t.getDate(j,4);
                // vMontos and v30 are parallel lists: entry k pairs an amount with the days late
                // at which it was paid or is still owed.
                Vector vMontos = new Vector();
                Vector v30 = new Vector();
                reutil.DataTable d =
                    DbHelper.query(session,
                                    "SELECT a.fecha, a.fechaCheque, b.monto, a.tipo, "+
                                    "a.borraMorosidadIndefinida "+
                                    "FROM Pago a, DetallePagoV b "+
                                    "WHERE a.id=b.idPago AND b.idDoc="+idFactura);
                for (int k=0;k<d.rowCount();k++) {
                    reutil.DateValue fechaPago      = d.getDate(k,0);
                    BigDecimal Monto      = d.getDecimal(k,2);
                    String TipoPago = ""+d.getValue(k,3);
                    int Borra       = d.getInt(k,4);
                    // A cheque payment is dated by its cheque date rather than by the payment
                    // record date.
                    if (TipoPago.equals("CH"))
                        fechaPago = d.getDate(k,1);
                    // A DE entry with borraMorosidadIndefinida 0 lowers the debt itself and adds
                    // no lateness; any other value counts it as paid a flat 30 days late.
                    if (TipoPago.equals("DE")) {
                        if (Borra==0)
                            montoDeuda = montoDeuda.subtract(Monto);
                        else {
                            v30.add(new Integer(30));
                            vMontos.add(Monto);
                        }
                    } else {
                        // Other payments count 0 days when made on or before the due date, and
                        // otherwise the days between the due date and the payment date.
                        if (fechaVencimiento.compareWith(fechaPago) >= 0)
                            v30.add(new Integer(0));
                        else
                            v30.add(new Integer(reutil.DateFormatter.daysBetween(fechaPago, fechaVencimiento)));
                        vMontos.add(Monto);
                    }
                }
                // A document whose whole debt was written down by DE entries adds nothing to the
                // client's average. The last-row check still runs so that fin reaches the table
                // end, since otherwise it would stay at i.
                if (montoDeuda.compareTo(new BigDecimal(0))==0) {
                    if (j == t.rowCount()-1) {
                        fin = j;
                        break;
                    }
                } else {
                    BigDecimal montoPagado = Util.sum(vMontos);
                
                    // Any balance still owed is weighted by its lateness at the report date.
                    // Example: a debt of 1000, with 600 paid 10 days late and 400 unpaid 20 days
                    // past due, gives (600*10 + 400*20)/1000 = 14.00.
                    BigDecimal montoImpago = montoDeuda.subtract(montoPagado);
                    if (montoImpago.compareTo(new BigDecimal(0)) > 0) {
                        if (fechaVencimiento.compareWith(t.reportDate()) >= 0)
                            v30.add(new Integer(0));
                        else
                            v30.add(new Integer(reutil.DateFormatter.daysBetween(t.reportDate(), fechaVencimiento)));
                        vMontos.add(montoImpago);
                    }
                    BigDecimal sum = new BigDecimal(0);
                    for (int k=0;k<v30.size();k++) {
                        sum = sum.add(((BigDecimal) vMontos.get(k)).multiply(new BigDecimal((Integer) v30.get(k))));
                    }
                    v.add(sum.divide(montoDeuda, 2, BigDecimal.ROUND_HALF_UP));
                    if (j == t.rowCount()-1) {
                        fin = j;
                        break;
                    }
                }
            }
            // When the average comes back null, the client's row is removed and i steps back, so
            // the next client, now at index i, is not skipped.
            BigDecimal promedio = Util.average(v, 1);
            if (promedio != null)
                t.setValue(i, 3, promedio);
            // keep a single row per client
            for (j=i+1;j<=fin;j++) 
                t.removeRow(i+1);
            if (promedio == null) {
                t.removeRow(i);
                i--;
            }
        }
        // The overall figure averages the per-client values in column 3, to one decimal.
        BigDecimal promedio = t.columnAverage(3,1);
        if (promedio != null)
            t.addDecimalTotal("Promedio días atraso", promedio);
        // Columns are removed from the highest index down so that each removal leaves the lower
        // indices unchanged, leaving number, RUT, name and average.
        t.removeColumn(7);
        t.removeColumn(6);
        t.removeColumn(5);
        t.removeColumn(4);
        t.setHeaders(new String[] {"N","RUT","Cliente","Prom.Días Atraso"});
        t.setAmountColumns(new int[] { 3 });
        t.setDecimals(3,1);
        t.sortBy(3, false);
        // Rows are numbered after the sort on the average, so N ranks clients by average and stays
        // with each row if orden 1 then re-sorts by name.
        for (int i=0;i<t.rowCount();i++)
            t.setValue(i,0,new Integer(i+1));
        if (orden == 1)
            t.sortBy(2, true);
        // The name column links to the client record through the hidden idCliente.
        t.setLink(2, "Cliente.nombre", "idCliente");
        return t;
    }
}
