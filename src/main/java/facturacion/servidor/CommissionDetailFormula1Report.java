/*
 * Builds one seller's per-item commission detail from invoice and boleta lines, read with a single
 * UNION ALL, and computes each row's commission in Java from a flat rate that can shrink with
 * discount. One WHERE fragment is built from the optional period, customer-type and void filters
 * and appended to both branches. Totals, the seller's fixed pay and the combined income are added
 * as summaries after the row loop.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import facturacion.ent.Empleado;
import facturacion.ent.Vendedor;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

/**
 * Helper para reportes - DETALLE COMISIONES DE VENDEDOR (fórmula 1)
 */
public class CommissionDetailFormula1Report {
   

   /**
    * idTipo -1 skips the customer-type filter and a null rango skips the date filter. A null
    * porcDescMax pays the flat porcComision on every row. orden 0, 1 or 2 sorts by date,
    * description or customer; any other value adds no ORDER BY.
    */
   public static DataTable buildCommissionDetailFormula1(DbSession db, int orden, int idVendedor, int idTipo, DateRange rango, BigDecimal porcComision, BigDecimal porcDescMax, boolean anuladas) throws Exception {

        DataTable t = new DataTable("DETALLE COMISIONES DE VENDEDOR (fórmula 1)");
        Empleado v = EmpleadoDao.loadEmpleado(db, idVendedor);
        // v gives the subtitle name; when v2 is null the salary and bonus block below is left out.
        Vendedor v2 = SellerDao.loadSeller(db, idVendedor);

        // Each fragment starts with AND and ends with a space, so it can follow the fixed join
        // conditions of either branch.
        String WHERE = "AND a.IdVendedor="+ idVendedor +" ";
        t.addSubtitle(v.nombre);
        if ( rango!=null ) {
            WHERE += "AND a.FechaEmision>='" + DateFormatter.toIsoDate(rango.start) + "' ";
            WHERE += "AND a.FechaEmision<='" + DateFormatter.toIsoDate(rango.end) + "' ";
            t.addParam("Período", ""+rango);
        }

        if ( idTipo!=-1 ) {
            WHERE += "AND b.idTipo=" + idTipo + " ";
            t.addParam("Tipo Cliente", CustomerTypeService.queryName(db, idTipo));
        }

        // true keeps only documents with anuladaPost=0; false adds no condition, so voided
        // documents stay in.
        if(anuladas){
           WHERE += "AND a.anuladaPost=0 ";
           t.addParam("Filtro", "se excluyen anuladas");
        }else{
           t.addParam("Obs", "se incluyen anuladas");
        }
                             
        t.addParam("% Comisión", Util.formatDecimal(porcComision));
        if ( porcDescMax!=null ) {
            t.addParam("% Máximo Descuento", Util.formatDecimal(porcDescMax));
        }

        // Both branches return the same eleven columns, as UNION ALL requires, and only lines of
        // tipo 0 or 4 are read. The trailing literal 0 reserves the commission column.
        final String BASE = "SELECT c.IdProducto, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, " +
            "b.Nombre AS B_NOMBRE, c.Cantidad, c.Descripcion AS C_DESCRIPCION, c.costoTotalNEX, c.PrecioTotalNEXAjustado, c.PrecioTotalListaNEX, 0 " + 
            "FROM FacturaV a, Cliente b, DetalleFV c " +
            "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc AND (c.tipo=0 OR c.tipo=4) " + WHERE +
            "UNION ALL " +
            "SELECT c.IdProducto, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, " +
            "b.Nombre AS B_NOMBRE, c.Cantidad, c.Descripcion AS C_DESCRIPCION, c.costoTotalNEX, c.PrecioTotalNEXAjustado, c.PrecioTotalListaNEX, 0 " +
            "FROM BoletaV a, Cliente b, DetalleBV c " +
            "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc AND (c.tipo=0 OR c.tipo=4) " +
            WHERE;

        String SQL=BASE;
        // ORDER BY applies to the whole union, so it uses the output aliases.
        if ( orden==0 ) {
            SQL += "ORDER BY A_FECHA, A_TIPO, A_NUMERO";
        } else if ( orden==1 ) {
            SQL += "ORDER BY C_DESCRIPCION, A_TIPO, A_NUMERO";
        } else if ( orden==2 ) {
            SQL += "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO";
        }
        t.query(db, SQL);
        // With column 0 as key, later indexes count the remaining columns: 0 is the document type,
        // 7 the adjusted total, 8 the list total and 9 the commission slot.
        t.setColumnKey(0,"IdProducto");
        
        for (int i=0; i<t.rowCount(); i++) {
            t.setValue(i, 0, (Object) DocumentType.nombreTipo(((Integer) t.getValue(i, 0)).intValue()));
            // costo is column 7, the adjusted total, and precio is column 8, the list total.
            BigDecimal costo = (BigDecimal) t.getValue(i, 7);
            BigDecimal precio = (BigDecimal) t.getValue(i, 8);
            BigDecimal porc = porcComision;
            if ( porcDescMax!=null ) {
                // precioMin is the list total minus porcDescMax percent of it, to 2 decimals: list
                // 1000 at 10 gives 900.00. At or below that the row earns 0. Between it and the
                // list total the rate falls linearly: rate 5 and adjusted total 950 give 5 -
                // 5*50/100 = 2.50. At or above list the full rate stays.
                BigDecimal precioMin = precio.subtract(precio.multiply(porcDescMax).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
                if ( costo.compareTo(precioMin)<=0 ) {
                    t.setValue(i, 9, Long.valueOf(0L));
                    // Skips the percentage call, so the zero just written stays.
                    continue;
                } else if ( costo.compareTo(precio)<0 ) {
                    //la comisión baja linealmente entre el precio normal y el precio mínimo
                    porc = porcComision.subtract(porcComision.multiply(precio.subtract(costo)
                                                      ).divide(precio.subtract(precioMin), 2, BigDecimal.ROUND_HALF_UP));
                }
            }
            // Commission is Util.percentage of the adjusted total at the chosen rate, with 0 as
            // the last argument, stored as a Long.
            t.setValue(i, 9, Long.valueOf(Util.percentage(costo, porc, 0).longValue()));
        }

        // Column 4 is the quantity, summed as decimals; columns 6 to 8 give cost, adjusted total
        // and list total.
        t.addSummary("Cantidad de Ítems", t.sumDecimalColumn(4));
        t.addLongParam("Costo", t.sumColumn(6));
        t.addLongParam("Total", t.sumColumn(7));
        t.addLongParam("Total Normal", t.sumColumn(8));
       
        long totalComision = t.sumColumn(9);
        t.addLongParam("Total Comisión", totalComision);
        if(  v2 != null ){
            t.addSummary("", (Object) "");
            t.addLongParam("Sueldo Base", v2.sueldoBase);
            t.addLongParam("Bono Transporte", v2.bonoTransporte);
            t.addLongParam("Bono Colación", v2.bonoColacion);
            t.addLongParam("Bono Otros", v2.bonoOtros);
             t.addSummary("", (Object) "");
            // Income is the commission total plus the four fixed amounts from the Vendedor record.
            t.addLongParam("Total Ingreso Vendedor", totalComision+ v2.sueldoBase + v2.bonoTransporte + v2.bonoColacion + v2.bonoOtros);
        }
        t.addSummary("", (Object) "");
        t.addSummary("Advertencia:", (Object) "Este informe no toma en cuenta Notas de Crédito/Débito");

        // Ten headers, one for each non-key column in query order.
        t.setHeaders(new String[] {"Doc", "Fecha", "Número", "Cliente", "Cantidad", "Descripción", "Costo Total", "$ Total", "Total Normal", "Comisión"});
        t.setColumnType(4, DataTable.TIPO_NUMERICO);
        t.setNumericColumns(new int[] {4,6,7,8, 9});
        t.setDecimals(6,2);
        t.setDecimals(7,2);
        t.setDecimals(8,2);
        t.setDecimals(9,2);

        return t;
    }
   
}
