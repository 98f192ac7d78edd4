/*
 * Builds a profitability table per category of one classification from three kinds of sales
 * document: FacturaV, FacturaCV and BoletaV. Each is joined to its detail lines, ProdCat and
 * Categoria. One SQL fragment collects the optional branch, period, seller, item type and
 * post-sale cancellation filters and is appended to all three UNION ALL branches, and each active
 * filter also adds a header line. The database groups quantity, cost and sales per category. The
 * code then puts overall totals and margin in the header and fills margin and margin percent for
 * each row, taking the percentage over cost or over sales depending on whether
 * CodigoSecuencia.loadTipoMargenInf returns "M".
 */
package facturacion.servidor;

import java.math.BigDecimal;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class CategoryProfitReport {

   /**
    * Informe de rentabilidad de productos por categoría
    */
   public static DataTable buildCategoryProfitReport(DbSession sesion, int intOrden,
         int idSucursal, DateRange dateRange, int idClas, int idVend, boolean soloProd,
         boolean soloServ, int intPrecio, boolean excluirAnuladosPostVenta) throws Exception {
      String margenInf;
      String strSql, sql0, sql;
      DataTable tabla;
      long lngCostoTotal, lngVentaTotal, margenTotal;
      BigDecimal bdMargenTotal, bdMargen, bdMargenPorc, bdMargen_x100;
      String strCampoVenta;

      // "M" makes every percentage below margin over cost; any other value makes it margin over
      // sales.
      margenInf = CodigoSecuencia.loadTipoMargenInf(sesion);

      tabla = new DataTable("INFORME RENTABILIDAD POR CATEGORÍA DE PRODUCTOS");

      // Every filter starts with AND because each branch already has a WHERE. The aliases a
      // (document header) and b (detail line) exist in all three branches.
      strSql = "";
      // Filtros contra FacturaV,FacturaCV y BoletaV
      if (idSucursal != -1) {
         strSql += "AND a.idSucursal=" + idSucursal + " ";
         tabla.addHeaderLine("Sucursal", SucursalDao.loadNombreSucursal(sesion, idSucursal));
      }
      if (dateRange != null) {
         strSql += "AND a.FechaEmision>='" + DateFormatter.toSqlDate(dateRange.start) + "' "
               + "AND a.FechaEmision<='" + DateFormatter.toSqlDate(dateRange.end) + "' ";
         tabla.addHeaderLine("Período", dateRange + "");
      }
      if (idVend != -1) {
         strSql += "AND a.IdVendedor=" + idVend + " ";
         tabla.addHeaderLine("Vendedor", EmpleadoDao.queryNombre(sesion, idVend));
      }

      // Filtros contra DetalleFV, DetalleFCV y DetalleBV
      if (soloProd) {
         // todos menos los servicios 
         strSql += "AND b.tipo=0 ";
         // soloProd is tested first, so when both soloProd and soloServ are true only tipo=0 lines
         // count.
         tabla.addHeaderLine("filtro", "sólo productos(no servicios)");
      }
      else {
         // todos menos los productos 
         if (soloServ) {
            strSql += "AND b.tipo=4 ";
            tabla.addHeaderLine("filtro", "sólo servicios");
         }
         else {
            // los productos y servicios (todos los items)
            strSql += "AND (b.tipo=0 OR b.tipo=4) ";
         }
      }

      // Filtro para excluir documentos de venta anulados post-venta
      // Aplican a los 3 documentos:  FacturaV, FacturaCV y BoletaV
      if (excluirAnuladosPostVenta) {
         strSql += "AND a.anuladaPost=0 ";
         tabla.addHeaderLine("filtro", "se excluyen doc.anulados");
      }
      
      // The same field name is used in the inner selects and in the outer SUM, so the net or gross
      // choice applies throughout.
      strCampoVenta = "precioNEXAjustado";
      if (intPrecio == DocumentType.GROSS_PRICES) {
         strCampoVenta = "precioBrutoAjustado";
      }

      // Detalle docum. Ventas(FacturaV,FacturaCV y BoletaV)
      sql0 = "SELECT id, nombre, SUM (cantidad), SUM(costoTotalNEX), SUM (cantidad*" + strCampoVenta + ") "
            + "FROM "
            // nivel0
            + "(SELECT d.id, d.nombre, b.cantidad, b.costoTotalNEX, b." + strCampoVenta + " "
            + "FROM FacturaV a, DetalleFV b, ProdCat c, Categoria d "
            + "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
            + "AND b.IdProducto=c.IdProducto AND c.idCategoria=d.id AND d.idClasificacion=" + idClas
            + " " + strSql
            + "UNION ALL "
            // nivel0
            + "SELECT d.id, d.nombre, b.cantidad, b.costoTotalNEX, b." + strCampoVenta + " "
            + "FROM FacturaCV a, DetalleFCV b, ProdCat c, Categoria d "
            + "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND a.idCliente=b.idCliente "
            + "AND b.IdProducto=c.IdProducto AND c.idCategoria=d.id AND d.idClasificacion=" + idClas
            + " " + strSql
            + "UNION ALL "
            // nivel0
            + "SELECT d.id, d.nombre, b.cantidad, b.costoTotalNEX, b." + strCampoVenta + " "
            + "FROM BoletaV a, DetalleBV b, ProdCat c, Categoria d "
            + "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
            + "AND b.IdProducto=c.IdProducto AND c.idCategoria=d.id AND d.idClasificacion=" + idClas
            + " " + strSql
            + ") ";

      // The outer query returns, per category, id, name, summed quantity, summed cost, and summed
      // quantity times price.
      sql = sql0 + "GROUP BY id, nombre ";
      
      // intOrden 0 or 1 orders by name in SQL, and 1 re-sorts by percent later; any other value
      // leaves the database order.
      if (intOrden == 0 || intOrden == 1) {
        sql += "ORDER BY nombre";
      }
      tabla.loadQuery(sesion, sql);

      // Two empty columns are appended for margin and margin percent. Once column 0 is the key,
      // the code below counts columns without it: 0 name, 1 quantity, 2 cost, 3 sales, 4 margin, 5
      // percent.
      tabla.addColumn("", 0);
      tabla.addColumn("", 0);
      tabla.setKeyColumn(0, "IdCategoria");

      // Header totals use the row sums as loaded, before the loop below rounds each row.
      lngCostoTotal = tabla.sumColumnAsLong(2);
      lngVentaTotal = tabla.sumColumnAsLong(3);
      margenTotal = lngVentaTotal - lngCostoTotal;
      tabla.addHeaderAmount("Costo Total", lngCostoTotal);
      tabla.addHeaderAmount("Venta Total", lngVentaTotal);
      tabla.addHeaderAmount("$ Margen", margenTotal);


      bdMargenTotal = new BigDecimal(margenTotal);
      bdMargen_x100 = bdMargenTotal.multiply(new BigDecimal(100));
      
      // Example: cost 800 and sales 1000 give margin 200, so "M" yields 25.00 and any other value
      // 20.00, at two decimals rounded half up. Zero sales shows n/a, and so does zero cost under
      // "M".
      if (lngVentaTotal != 0) {
         if (margenInf.equals("M")) {
            if (lngCostoTotal != 0) {
               bdMargenPorc = bdMargen_x100.divide(new BigDecimal(lngCostoTotal), 2, BigDecimal.ROUND_HALF_UP);
               tabla.addHeaderValue("Margen(%)", bdMargenPorc);
            }
            else {
               tabla.addHeaderValue("Margen(%)", "n/a");
            }
         }
         else {
            bdMargenPorc = bdMargen_x100.divide(new BigDecimal(lngVentaTotal), 2, BigDecimal.ROUND_HALF_UP);
            tabla.addHeaderValue("Margen(%)", bdMargenPorc);
         }
      }
      else {
         tabla.addHeaderValue("% Margen", "n/a");
      }
      

      BigDecimal bdCosto, bdVenta;
      for (int j = 0; j < tabla.getRowCount(); j++) {
         bdCosto = tabla.getDecimal(j, 2);
         bdVenta = tabla.getDecimal(j, 3);

         // The row margin comes from the unrounded cost and sales. Each of the three is then made
         // whole by adding 0.5 and truncating: 1234.5 becomes 1235 and 1234.4 becomes 1234, while
         // a margin of -2.7 becomes -2 because truncation goes toward zero.
         bdMargen = bdVenta.subtract(bdCosto);
         
         // convertir a enteros
         // margen                
         tabla.setValue(j, 4, bdMargen.add(new BigDecimal("0.5")).longValue());
         // costo total
         bdCosto = new BigDecimal(bdCosto.add(new BigDecimal("0.5")).longValue());
         tabla.setValue(j, 2, Util.roundAmount(bdCosto));
         // venta total
         bdVenta = new BigDecimal(bdVenta.add(new BigDecimal("0.5")).longValue());
         tabla.setValue(j, 3, Util.roundAmount(bdVenta));
         
         // The percentage divides the unrounded margin by the whole-number cost or sales from the
         // lines above, with n/a when that divisor is zero.
         bdMargen_x100 = bdMargen.multiply(new BigDecimal(100));

         if (margenInf.equals("M")) {
            if (bdCosto.compareTo(BigDecimal.ZERO) != 0) {
               bdMargenPorc = bdMargen_x100.divide(bdCosto, 2, BigDecimal.ROUND_HALF_UP);
               tabla.setValue(j, 5, bdMargenPorc);
            }
            else {
               tabla.setValue(j, 5, "n/a");
            }
         }
         else {
            if (bdVenta.compareTo(BigDecimal.ZERO) != 0) {
               bdMargenPorc = bdMargen_x100.divide(bdVenta, 2, BigDecimal.ROUND_HALF_UP);
               tabla.setValue(j, 5, bdMargenPorc);
            }
            else {
               tabla.setValue(j, 5, "n/a");
            }
         }
      }

      if (intOrden == 1) {
         // ordenar por margen(descendente) numérico
         tabla.sortByColumn(5, false);
      }
      // The sales column title follows the same net or gross choice as strCampoVenta.
      String strTituloVta = "$ Vta Total(s/IVA)";
      if (intPrecio == DocumentType.GROSS_PRICES) {
         strTituloVta = "$ Vta Total(c/IVA)";
      }
      tabla.setColumnTitles(new String[]{"Categoría", "Cant.Vendida", "Costo Total", strTituloVta, "$ Margen", "% Margen"});
      // Only the percent column is given two decimals.
      tabla.setDecimals(5, 2);
      tabla.setTotalDecimals(5, 2);
      tabla.setNumericColumns(new int[]{1, 2, 3, 4, 5});

      return tabla;
   }

}
