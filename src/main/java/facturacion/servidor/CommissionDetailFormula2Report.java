/*
 * Lists one seller's per-item commissions as already stored on each invoice and boleta line (rate,
 * amount, manual flag, rule type, observation), rather than computing them. A shared WHERE
 * fragment from the period, customer-type and void filters is appended to both UNION ALL branches,
 * which also join Producto for the product code. After the query, the row loop only reformats the
 * rate and manual flag. Totals, the seller's fixed pay and optional hiding of cost columns follow.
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
 * Helper para reportes - DETALLE COMISIONES DE VENDEDOR (fórmula 2)
 */
public class CommissionDetailFormula2Report {
   

   /**
    * orden 0, 1 or 2 sorts by date, description or customer, each then by type, number and item;
    * other values add no ORDER BY. idTipo -1 and a null rango skip their filters. costo true hides
    * columns 10 to 16.
    */
   public static DataTable buildCommissionDetailFormula2(DbSession db, int orden, int idVendedor, int idTipo, DateRange rango, boolean costo, boolean anuladas) throws Exception {
        DataTable t = new DataTable("DETALLE COMISIONES DE VENDEDOR(fórmula 2)");
        Empleado v = EmpleadoDao.loadEmpleado(db, idVendedor);
        // When v2 is null the salary and bonus block is omitted.
        Vendedor v2 = SellerDao.loadSeller(db, idVendedor);

        String WHERE = "AND a.idVendedor="+ idVendedor +" ";
        t.addSubtitle(v.nombre);
        if ( rango!=null ) {
            WHERE += "AND a.fechaEmision>='" + DateFormatter.toIsoDate(rango.start) + "' ";
            WHERE += "AND a.fechaEmision<='" + DateFormatter.toIsoDate(rango.end) + "' ";
            t.addParam("Período", ""+rango);
        }

        if ( idTipo!=-1 ) {
            WHERE += "AND b.idTipo=" + idTipo + " ";
            t.addParam("Tipo Cliente", CustomerTypeService.queryName(db, idTipo));
        }
        
        // true keeps only documents with anuladaPost=0; false adds nothing, so voided documents
        // are listed.
        if(anuladas){
           WHERE += "AND a.anuladaPost=0 ";
           t.addParam("Filtro", "se excluyen anuladas");
        }else{
           t.addParam("Obs", "se incluyen anuladas");
        }
        
        // Nineteen columns in the same order in both branches. The inner join with Producto drops
        // any line whose idProducto has no product row.
        final String BASE = "SELECT c.IdProducto, c.nItem AS C_NITEM, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, " +
            "b.Nombre AS B_NOMBRE, c.Cantidad, d.codigo, c.Descripcion AS C_DESCRIPCION, " +
            "c.PrecioTotalNEXAjustado, c.porcComision, c.montoComision, " +
            "c.comisionManual, c.tipoReglaComision, c.costoNEX, c.costoTotalNEX, c.precioListaNEX, c.precioTotalListaNEX, c.comisionObs " +
            "FROM FacturaV a, Cliente b, DetalleFV c, Producto d " +
            "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc AND (c.tipo=0 OR c.tipo=4) AND c.idProducto=d.id " + WHERE +
            "UNION ALL " +
            "SELECT c.IdProducto, c.nItem AS C_NITEM, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, " +
            "b.Nombre AS B_NOMBRE, c.Cantidad, d.codigo, c.Descripcion AS C_DESCRIPCION, " +
            "c.precioTotalNEXAjustado, c.porcComision, c.montoComision, " +
            "c.comisionManual, c.tipoReglaComision, c.costoNEX, c.costoTotalNEX, c.precioListaNEX, c.precioTotalListaNEX, c.comisionObs " +
            "FROM BoletaV a, Cliente b, DetalleBV c, Producto d " +
            "WHERE a.IdCliente=b.Id AND a.Numero=c.NDoc AND a.Tipo=c.TipoDoc AND (c.tipo=0 OR c.tipo=4) " +
            "AND c.idProducto=d.id " + WHERE;

        String SQL=BASE;
        if ( orden==0 ) {
            // C_NITEM as the last sort key keeps a document's lines in item order.
            SQL += "ORDER BY A_FECHA, A_TIPO, A_NUMERO, C_NITEM";
        } else if ( orden==1 ) {
            SQL += "ORDER BY C_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
        } else if ( orden==2 ) {
            SQL += "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO, C_NITEM";
        }

        //usa la tabla ProductoMem en lugar de Producto cuando está habilitada
        if( ProductMemSync.isEnabled(db)){
            // String.replace swaps every occurrence, so both branches switch tables. The
            // surrounding spaces match only the table name in each FROM list, leaving c.idProducto
            // and d.id untouched.
            SQL = SQL.replace(" Producto "," ProductoMem ");
        }


        t.query(db, SQL);
        // These calls use the query's raw positions, from highest to lowest: 2 is A_TIPO, 1
        // C_NITEM and 0 IdProducto. Afterwards indexes count only non-key columns, so 8 is
        // porcComision, 9 montoComision and 10 comisionManual, as the inline notes show.
        t.setSortField(2,"tipoDoc");
        t.setColumnKey(1,"nItem");
        t.setColumnKey(0,"idProducto");
        for (int i=0; i<t.rowCount(); i++) {
            t.setValue(i, 0, (Object) DocumentType.nombreTipo(((Integer) t.getValue(i, 0)).intValue()));//int tipodoc
            BigDecimal porc = t.getDecimal(i, 8);
            // Column 8 now holds text: the formatted rate followed by a percent sign.
            t.setValue(i, 8, (Object) (Util.formatNumber(porc)+"%"));//BigDecimal porcComision
            // Any comisionManual value other than 1 shows blank.
            if ( ((Integer) t.getValue(i, 10)).intValue()==1 ) {//int comisionManual
                t.setValue(i, 10, (Object) "M");
            } else {
                t.setValue(i, 10, (Object) "");
            }
        }

        t.addSummary("Cantidad de Ítems", t.sumDecimalColumn(4));
        // 13 is costoTotalNEX, 7 the adjusted total and 15 precioTotalListaNEX.
        t.addLongParam("Costo", t.sumColumn(13));
        t.addLongParam("Total", t.sumColumn(7));//BigDecimal precioTotalNEXAjustado
        t.addLongParam("Total Normal", t.sumColumn(15));
       
        // The commission total comes from the stored montoComision amounts, not from recomputed
        // rates.
        long totalComision = t.sumColumn(9);//BigDecimal montoComision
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

        // 17 headers, one for each of the 17 non-key columns in query order.
        t.setHeaders(new String[] {"Doc", "Fecha", "Número", "Cliente", "Cantidad", "Código", "Descripción", "$ Total", "% Com.", "Comisión", "Man?", "TR", "$ Costo U.", "Costo Total", "$ Normal U.", "Normal Total", "Observación"});
        t.setColumnType(4, DataTable.TIPO_NUMERICO);
        t.setNumericColumns(new int[] {2,4, 7,8,9,     12,13,14,15});
        t.setDecimals(7,2);
        t.setDecimals(8,2);
        t.setDecimals(9,2);
        t.setDecimals(12,2);
        t.setDecimals(13,2);
        t.setDecimals(14,2);
        t.setDecimals(15,2);

        //aqui quitamos las columnas de costo y utilidad (o margen de contribucion)
        if (costo){
            // Hides the manual flag, rule type, unit and total cost, unit and total list price,
            // and observation columns.
            t.setColumnHidden(16, true);// COSTO / Observación
            t.setColumnHidden(15, true);// COSTO / Normal total
            t.setColumnHidden(14, true);// COSTO / Normal U
            t.setColumnHidden(13, true);// COSTO / Costo Total

            t.setColumnHidden(12, true);// COSTO / Costo U
            t.setColumnHidden(11, true);// A,Man  / TR
            t.setColumnHidden(10, true);// COSTO / A,Man
        }

        return t;
    }
   
}
