/*
 * Lists purchase receipt lines (DetalleVE of a ValeEntrada tied to a FacturaC or GuiaC and its
 * supplier) with their unit cost. For each line it looks up, through CruceESVS, the sales outputs
 * in FacturaV, GuiaV or BoletaV that consumed it, running one query per line. From these it
 * derives quantity sold, sale price, sales total, margin and margin percent, with the percentage
 * base chosen by CodigoSecuencia.loadTipoMargenInf. When incluirDocVenta is true, each purchase
 * line keeps one row with summed and averaged sale figures. Otherwise rows are inserted so that
 * each sale document crossed with the line gets its own row.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

/**
 * Clase que permite obtener informes de rentabilidad de productos vistos POR
 * PRODUCTO
 */
public class PurchaseProfitReport {

   public static DataTable buildPurchaseProfitReport(DbSession sesion, int intOrden,
           int idSucursal, DateRange dateRange, int idCat, int idSub, int idProd, int idTram, int intPrecio, boolean incluirDocVenta)
           throws Exception {
      String margenInf;
      String sql, strSql;
      DataTable tabla;
      BigDecimal bdCostoUnit, bdCantVendida, bdMargen, bdMargenPorc, bdPrecioVta,
              bdVentaTotal, bdMargen_x100;
      DateValue fecha;
      int idDoc, nItem;
      String strCampoPrecio, strCampoPrecioTotal;
      String sqlGlob;
      String tablaProd;

      tabla = new DataTable("INFORME RENTABILIDAD POR PRODUCTO, vista por compra");

      // "M" makes each percentage below margin over cost; any other value makes it margin over
      // sales.
      margenInf = CodigoSecuencia.loadTipoMargenInf(sesion);
      
      // sqlGlob uses the aliases c (product) and d (purchase document), which both UNION ALL
      // branches define. Each clause starts with AND to follow their WHERE.
      sqlGlob = "";
      
      // Filtros a nivel de compras(docum. de ingreso)
      if (dateRange != null) {
         sqlGlob += "AND d.FechaEmision>='" + DateFormatter.toSqlDate(dateRange.start) + "' "
              + "AND d.FechaEmision<='" + DateFormatter.toSqlDate(dateRange.end) + "' ";
         
         tabla.addHeaderLine("Período", dateRange + "");
      }

      if (idCat != -1) {
         sqlGlob += "AND c.Id IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria=" + idCat + ") ";
         tabla.addHeaderLine("Categoría", CategoryStore.queryCategoryName(sesion, idCat));
      }
      // The category and subcategory filters both add a header labelled Categoría, and both may
      // apply at once.
      if (idSub != -1) {
         sqlGlob += "AND c.Id IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria=" + idSub + ") ";
         tabla.addHeaderLine("Categoría", SubCategoryService.buildFullName(sesion, idSub));
      }
      if (idProd != -1) {
         sqlGlob += "AND c.Id=" + idProd + " ";
         tabla.addHeaderLine("Producto", ProductoDao.queryDescripcion(sesion, idProd));
      }
      
      
      // The net or gross choice picks the purchase price fields here and the sale price field in
      // the per-line cross query, so cost and sale price are compared on the same basis.
      strCampoPrecio = "precioNEX";
      strCampoPrecioTotal = "precioTotalNEX";
      if (intPrecio == DocumentType.GROSS_PRICES) {
         strCampoPrecio = "precioBruto";
         strCampoPrecioTotal = "precioTotalBruto";
         tabla.addHeaderLine("vista", "precios brutos");
      }
      else
         tabla.addHeaderLine("vista", "precios netos");
      
      // Product data comes from ProductoMem when ProductMemSync reports it enabled for the
      // session, otherwise from Producto. Either table must expose id, stock, codigo and
      // descripcion.
      tablaProd="Producto";
      if ( ProductMemSync.isEnabled(sesion) )
         tablaProd="ProductoMem";
      
      //Item de Compras (ValesEntrada)
      strSql = "SELECT c.id, a.idDocC, c.stock, a.numero, b.nItem, d.fechaEmision, c.codigo, c.descripcion, b.cantidad, "
            + "b." + strCampoPrecio + ", b." + strCampoPrecioTotal + ", '','','','','','','','', e.nombre "
            + "FROM ValeEntrada a, DetalleVE b, " + tablaProd + " c, FacturaC d, Proveedor e "
            + "WHERE a.numero=b.nDoc AND b.idProducto=c.id AND a.idDocC=d.idDoc AND d.idProveedor=e.id "
            + sqlGlob
            + "UNION ALL "
            + "SELECT c.id, a.idDocC, c.stock, a.numero, b.nItem, d.fechaEmision, c.codigo, c.descripcion, b.cantidad, "
            + "b." + strCampoPrecio + ", b." + strCampoPrecioTotal + ", '','','','','','','','', e.nombre "
            + "FROM ValeEntrada a, DetalleVE b, " + tablaProd + " c, GuiaC d, Proveedor e "
            + "WHERE a.numero=b.nDoc AND b.idProducto=c.id AND a.idDocC=d.idDoc AND d.idProveedor=e.id "
            + sqlGlob;

      // The eight empty literals reserve the sale columns filled in the loop. The query has no
      // ORDER BY of its own, so only intOrden 0 sorts, by date and then idDocC.
      if (intOrden == 0)
         sql = strSql + "ORDER BY fechaEmision, idDocC";
      else
         sql = strSql;

      tabla.loadQuery(sesion, sql);

      // Once columns 0 and 1 are keys, the loop counts columns without them: 1 is the ValeEntrada
      // numero (held in idDoc), 2 the item number, 7 the purchase unit price, and 9 to 16 the
      // empty sale columns.
      tabla.setKeyColumn(1, "idDocC");
      tabla.setKeyColumn(0, "idProducto");

      int tipoDoc, numeroDoc;
      for (int i = 0; i < tabla.getRowCount(); i++) {
         idDoc = tabla.getInt(i, 1);
         nItem = tabla.getInt(i, 2);
         bdCostoUnit = tabla.getDecimal(i, 7);

         // Each branch matches crossings whose nDocVE and nItemVE equal this purchase line. It
         // returns the sale date, document type, number, crossed quantity and the sale line's
         // price.
         strSql = "SELECT c.fechaEmision, c.tipo, c.numero, a.cantidad, d." + strCampoPrecio + " "
                 + "FROM CruceESVS a, ValeSalida b, FacturaV c, DetalleVS d "
                 + "WHERE a.nDoc=b.numero AND b.idDocV=c.idDoc AND a.nDoc=d.nDoc AND a.nItem=d.nItem "
                 + " AND a.nDocVE=" + idDoc + " AND a.nItemVE=" + nItem + " "
                 + "UNION ALL "
                 + "SELECT c.fechaEmision, c.tipo, c.numero, a.cantidad, d." + strCampoPrecio + " "
                 + "FROM CruceESVS a, ValeSalida b, GuiaV c, DetalleVS d "
                 + "WHERE a.nDoc=b.numero AND b.idDocV=c.idDoc AND a.nDoc=d.nDoc AND a.nItem=d.nItem "
                 + " AND a.nDocVE=" + idDoc + " AND a.nItemVE=" + nItem + " "
                 + "UNION ALL "
                 + "SELECT c.fechaEmision, c.tipo, c.numero, a.cantidad, d." + strCampoPrecio + " "
                 + "FROM CruceESVS a, ValeSalida b, BoletaV c, DetalleVS d "
                 + "WHERE a.nDoc=b.numero AND b.idDocV=c.idDoc AND a.nDoc=d.nDoc AND a.nItem=d.nItem "
                 + " AND a.nDocVE=" + idDoc + " AND a.nItemVE=" + nItem + " ";
         
         DataTable tabla0 = DbHelper.queryTable(sesion, strSql);
         // Aggregate mode sums the quantity sold, averages the price, and takes the sales total
         // from sumProducts over the quantity and price columns.
         if (incluirDocVenta) {
            BigDecimal bdCantVendida_x_Precio;
            bdCantVendida = tabla0.sumDecimal(3);
            bdPrecioVta = tabla0.averageColumn(4, 0);
            bdVentaTotal = tabla0.sumProducts(3, 4);

            tabla.setValue(i, 12, bdCantVendida);
            tabla.setValue(i, 13, bdPrecioVta);
            tabla.setValue(i, 14, bdVentaTotal);

            // Example: 3 units sold at unit cost 100 give 300; a sales total of 450 then gives
            // margin 150, which is 50.00 percent under "M" and 33.33 otherwise.
            bdCantVendida_x_Precio = Util.roundAmount(bdCantVendida.multiply(bdCostoUnit));
            bdMargen = bdVentaTotal.subtract(bdCantVendida_x_Precio);
            tabla.setValue(i, 15, bdMargen);

            bdMargen_x100 = bdMargen.multiply(new BigDecimal(100));
            if (margenInf.equals("M")) {
               if (bdCantVendida_x_Precio.compareTo(BigDecimal.ZERO) != 0) {
                  bdMargenPorc = bdMargen_x100.divide(bdCantVendida_x_Precio, 2, BigDecimal.ROUND_HALF_UP);
                  tabla.setValue(i, 16, bdMargenPorc);
               }
               else {
                  tabla.setValue(i, 16, "n/a");
               }
            }
            else {
               if (bdVentaTotal.compareTo(BigDecimal.ZERO) != 0) {
                  bdMargenPorc = bdMargen_x100.divide(bdVentaTotal, 2, BigDecimal.ROUND_HALF_UP);
                  tabla.setValue(i, 16, bdMargenPorc);
               }
               else {
                  tabla.setValue(i, 16, "n/a");
               }
            }
         }
         else {
            // generar una fila por cada docum.de venta

            BigDecimal bdCantVendida_x_Precio;
            
            // The first sale document reuses row i and each further one is inserted right below,
            // at i + j, so the cost read from row i applies to all of them. After the loop, i
            // skips the inserted rows: three documents for row 4 fill rows 4 to 6, i becomes 6,
            // and the next pass reads row 7. With no crossing, the row keeps empty sale columns.
            for (int j = 0; j < tabla0.getRowCount(); j++) {
              if (j > 0)
                 tabla.insertRow(i+j, true);
              
               fecha = tabla0.getDate(j,0);
               tipoDoc = tabla0.getInt(j,1);
               numeroDoc = tabla0.getInt(j,2);
               bdCantVendida = tabla0.getDecimal(j,3);
               bdPrecioVta = tabla0.getDecimal(j,4);
               
               // The per-document total is quantity times price passed through Util.roundAmount.
               bdVentaTotal = Util.roundAmount(bdCantVendida.multiply(bdPrecioVta));
               
               tabla.setValue(i + j, 9, fecha);
               tabla.setValue(i + j, 10, DocumentType.typeName(tipoDoc));
               tabla.setValue(i + j, 11, numeroDoc);
               
               tabla.setValue(i + j, 12, bdCantVendida);
               tabla.setValue(i + j, 13, bdPrecioVta);
               tabla.setValue(i + j, 14, bdVentaTotal);

               bdCantVendida_x_Precio = Util.roundAmount(bdCantVendida.multiply(bdCostoUnit));
               bdMargen = bdVentaTotal.subtract(bdCantVendida_x_Precio);
               tabla.setValue(i + j, 15, bdMargen);

               bdMargen_x100 = bdMargen.multiply(new BigDecimal(100));
               if (margenInf.equals("M")) {
                  if (bdCantVendida_x_Precio.compareTo(BigDecimal.ZERO) != 0) {
                     bdMargenPorc = bdMargen_x100.divide(bdCantVendida_x_Precio, 2, BigDecimal.ROUND_HALF_UP);
                     tabla.setValue(i + j, 16, bdMargenPorc);
                  }
                  else {
                     tabla.setValue(i + j, 16, "n/a");
                  }
               }
               else {
                  if (bdVentaTotal.compareTo(BigDecimal.ZERO) != 0) {
                     bdMargenPorc = bdMargen_x100.divide(bdVentaTotal, 2, BigDecimal.ROUND_HALF_UP);
                     tabla.setValue(i + j, 16, bdMargenPorc);
                  }
                  else {
                     tabla.setValue(i + j, 16, "n/a");
                  }
               }
            }
            // saltar las filas agregadas
            if ( tabla0.getRowCount() > 1 )
              i += tabla0.getRowCount()-1;
         }
      }      
      
      // The higher index is removed first, so index 1 still names the vale number when it is
      // removed. The 16 titles then match the remaining columns, with % Margen at 14.
      tabla.removeColumn(2); // nItem
      tabla.removeColumn(1); // numero vale entrada
      tabla.setColumnTitles(new String[]{"Stock", "Fecha ingreso", "Código", "Producto", "Cant.Comprada",
         "Costo U.", "Costo Total", "Fecha Venta", "Doc.", "N\u00b0Doc",
         "Cant.Vendida", "Precio U.", "Precio Total", "$ Margen", "% Margen", "Proveedor"});
      tabla.setDecimals(14, 2);
      tabla.setTotalDecimals(14, 2);
      tabla.setNumericColumns(new int[]{0,4,5,6,9,10,11,12,13,14});
      // Aggregate mode never fills the sale date, type and number columns, so they are hidden.
      if (incluirDocVenta) {
         // ocultar columnas del documento de venta
         tabla.setColumnHidden("N\u00b0Doc", true);
         tabla.setColumnHidden("Doc.", true);
         tabla.setColumnHidden("Fecha Venta", true);
         // el precio mostrado es el promedio
         tabla.renameColumn("Precio U.", "Precio Prom.");
      }
      
      return tabla;
   }

}
