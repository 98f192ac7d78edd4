/*
 * Lists customers with their type, payment condition, seller, credit and insurance code. Filters
 * are sales periods, seller, type, active state, blocked state and insurance, in any mix. Each
 * filter appends an AND clause to one SQL string and records a matching report parameter, and the
 * chosen ordering goes last. After the query the inactive and blocked flags become letters, and
 * the customer count is added as a summary.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DbSession;
import reutil.DateFormatter;

/**
 * Helper para reportes - LISTADO DE CLIENTES Y CREDITOS
 */
public class CustomerListReport {
   

   /**
    * -1 turns off the idVenddor, idTipo and idSeguroVentas filters. bloqueado 1 keeps only blocked
    * customers, 0 only unblocked ones, and any other value keeps both. soloPrimeraVenta matters
    * only when rango is given.
    */
   public static DataTable buildCustomerList(DbSession db, int orden, DateRange rango, boolean soloPrimeraVenta, DateRange sinVenta, int idVenddor, int idTipo, int inactivo, int bloqueado, int idSeguroVentas) throws Exception {
        boolean soloBloqueados = bloqueado==1;
        boolean soloSinBloquear = bloqueado==0;

        DataTable t = new DataTable("LISTADO DE CLIENTES Y CRÉDITOS ASIGNADOS");
        // Inner joins keep only customers with matching type, commune, payment condition, seller
        // and insurance rows; a.id<>1 leaves customer 1 out.
        final String BASE = "SELECT a.Id, c.Nombre, a.Rut, a.NombreCorto, a.Nombre, a.inactivo, a.bloqueado, d.descripcion, e.nombre, a.credito, f.codigo " +
            "FROM TipoCliente c, Cliente a, Comuna b, CondicionPago d, Empleado e, SeguroVentas f " +
            "WHERE c.Id=a.IdTipo AND a.IdComuna=b.Id AND a.idCondicionPago=d.id AND a.idVendedor=e.id AND a.idSeguroVentas=f.id AND a.id<>1 ";
        
        String SQL =BASE;
        if ( rango!=null ) {
            // A customer qualifies with at least one invoice or boleta dated within rango, both
            // ends inclusive.
            SQL += "AND a.Id IN (SELECT IdCliente FROM FacturaV WHERE FechaEmision>='" +
                DateFormatter.toIsoDate(rango.start) + "' " + "AND FechaEmision<='" +
                DateFormatter.toIsoDate(rango.end) + "' " + "AND IdCliente IS NOT NULL " + "UNION ALL " +
                "SELECT IdCliente FROM BoletaV WHERE " + "FechaEmision>='" +
                DateFormatter.toIsoDate(rango.start) + "' " + "AND FechaEmision<='" +
                DateFormatter.toIsoDate(rango.end) + "' " + "AND IdCliente IS NOT NULL) ";
            // Also excludes customers with sales strictly before rango.start, so only those whose
            // first sale falls in the range remain. IS NOT NULL matters in NOT IN: under SQL rules
            // one NULL in the list makes the test unknown for every row, so no customers would be
            // returned.
            if ( soloPrimeraVenta ) {
                //Esto significa que se preguntará por clientes que tiene ventas sólo en el rango señalado,
                //esto es, que no tienen ventas antes del rango
                SQL += "AND a.Id NOT IN (SELECT IdCliente FROM FacturaV WHERE FechaEmision<'" +
                    DateFormatter.toIsoDate(rango.start) + "' " + "AND IdCliente IS NOT NULL " + "UNION ALL " +
                    "SELECT IdCliente FROM BoletaV WHERE " + "FechaEmision<'" +
                    DateFormatter.toIsoDate(rango.start) + "' " + "AND IdCliente IS NOT NULL) ";
                t.addParam("Período con Venta", rango + " (primera venta)");
            } else { 
                t.addParam("Período con Venta", "" + rango);
            }
        }

        if ( sinVenta!=null ) {
            // Drops customers with any invoice or boleta inside sinVenta; with rango also set, a
            // customer needs sales in one period and none in the other.
            SQL += "AND a.Id NOT IN (SELECT IdCliente FROM FacturaV WHERE FechaEmision>='" +
                DateFormatter.toIsoDate(sinVenta.start) + "' " + "AND FechaEmision<='" +
                DateFormatter.toIsoDate(sinVenta.end) + "' " + "AND IdCliente IS NOT NULL " + "UNION ALL " +
                "SELECT IdCliente FROM BoletaV WHERE " + "FechaEmision>='" +
                DateFormatter.toIsoDate(sinVenta.start) + "' " + "AND FechaEmision<='" + 
                DateFormatter.toIsoDate(sinVenta.end) + "' " + "AND IdCliente IS NOT NULL) ";
            t.addParam("Período sin Venta", "" + sinVenta);
        }

        if ( idVenddor!=-1 ) {
            SQL += "AND a.IdVendedor="+idVenddor+" ";
            t.addParam("Vendedor", EmpleadoDao.queryNombre(db, idVenddor));
        }
        if ( idTipo!=-1 ) {
            SQL += "AND a.IdTipo="+ idTipo +" ";
            t.addParam("Tipo", CustomerTypeService.queryName(db, idTipo));
        }
        // Any value other than these two constants adds no condition, so active and inactive
        // customers are both listed.
        if ( inactivo==DocumentType.ACTIVOS ) {
            SQL += "AND a.inactivo=0 ";
            t.addParam("Filtro", "No se incluyen inactivos");
        } else if ( inactivo==DocumentType.INACTIVOS ) {
            SQL += "AND a.inactivo=1 ";
            t.addParam("Filtro", "Sólo inactivos");
        }

        if ( soloBloqueados ) {
            SQL += "AND a.bloqueado=1 ";
            t.addParam("Filtro", "Clientes bloqueados");
        }

        if ( soloSinBloquear ) {
            SQL += "AND a.bloqueado=0 ";
            t.addParam("Filtro", "Clientes no bloqueados");
        }

        if ( idSeguroVentas!=-1 ) {
            SQL += "AND a.idSeguroVentas="+ idSeguroVentas +" ";

            // Id 0 is filtered like any other id, but it is labelled as no insurance instead of
            // having its name looked up.
            if (idSeguroVentas==0){
                t.addParam("Filtro", "sin aseguramiento");
            }else{
                t.addParam("Aseguramiento", SeguroVentaService.buscarNombre(db, idSeguroVentas)); 
            }
        }


        // orden 0 to 3 sort by name, RUT, short name or type; any other value sorts by credit,
        // highest first.
        if ( orden==0 ) {
            SQL += "ORDER BY a.Nombre";
        } else if ( orden==1 ) {
            SQL += "ORDER BY a.Rut, a.Nombre";
        } else if ( orden==2 ) {
            SQL += "ORDER BY a.NombreCorto, a.Nombre";
        } else if ( orden==3 ) {
            SQL += "ORDER BY c.Nombre, a.Nombre";
        } else {
            SQL += "ORDER BY a.credito DESC";
        }
        t.query(db, SQL);
        // With column 0 as key, index 4 below is inactivo and 5 is bloqueado, shown under A/I and
        // B.
        t.setColumnKey(0,"idCliente");
        for (int i=0; i<t.rowCount(); i++) {
            if ( t.getInt(i, 4)==1 ) {
                t.setValue(i, 4, (Object) "I");
            } else {
                t.setValue(i, 4, (Object) "A");
            }
            if ( t.getInt(i, 5)==1 ) {
                t.setValue(i, 5, (Object) "B");
            } else {
                t.setValue(i, 5, (Object) "");
            }
        }

        // Count of rows left after every filter.
        t.addLongParam("Total de Clientes", t.rowCount());

        t.setHeaders(new String[] {"Tipo", "RUT", "Nombre corto", "Nombre", "A/I", "B", "Cond.Pago", "Vendedor", "Crédito", "As"});
        // Only the credit column, index 8, is numeric.
        t.setNumericColumns(new int[] {8});
        return t;
    }
   
}
