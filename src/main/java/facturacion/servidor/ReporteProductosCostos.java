/*
 * Lists the products of one classification with their cost figures. A SELECT over Producto, joined
 * to subcategory, category and classification, is extended with optional filters and an ordering,
 * then loaded. When a minimum percentage is given, rows whose current cost stays within that
 * percentage of the reference cost are removed in memory. Each remaining row has its cost-method
 * code turned into a label before the count and titles are added.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class ReporteProductosCostos {
    public static DataTable listarProductosCostos(DbSession session, int orden,
        DateRange periodoVenta, DateRange periodoCompra, int idClasificacion,
        int idCategoria, int idSubCategoria, String filtro,
        BigDecimal porcentajeMinimo,
        boolean soloConStock, boolean soloSinStock, boolean incluirInactivos) throws Exception {

        // An empty filter is treated the same as no filter.
        if(filtro != null && filtro.length() == 0)filtro = null;
        DataTable tabla = new DataTable("LISTADO DE PRODUCTOS Y SERVICIOS, vista c/costos");

        // Only products with a positive Id and Tipo 0 or 4 are listed. A product linked to several
        // subcategories of the classification appears once per link.
        String sql = "SELECT a.Id, d.Nombre, c.Nombre, a.Codigo, "+
            "a.Descripcion, a.costoStockInicialNEX, a.costoNEXReferencia, a.costoNEX, "
            +"a.costoNEXUCAjustado, metodoCalcCosto "+
            "FROM Producto a, ProdSubCat b, SubCategoria c, Categoria d WHERE a.Id=b.IdProducto AND b.IdSubCategoria=c.Id "+
            "AND c.IdCategoria=d.Id AND d.IdClasificacion="+idClasificacion+" AND a.Id>0 AND (a.Tipo=0 OR a.Tipo=4) ";

        // A product passes when it appears on a FacturaV, FacturaCV or BoletaV emitted within the
        // range, with both ends inclusive.
        if (periodoVenta != null) {
            sql += "AND (a.Id IN (SELECT b.IdProducto FROM FacturaV a, DetalleFV b WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND "
                + "a.FechaEmision>='"+DateFormatter.toSqlDate(periodoVenta.start)+"' "
                + "AND a.FechaEmision<='"+DateFormatter.toSqlDate(periodoVenta.end)+"') "
                
                + "OR a.id IN "
                + "(SELECT b.IdProducto FROM FacturaCV a, DetalleFCV b "
                + "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND a.idCliente=b.idCliente "
                + "AND a.FechaEmision>='"+DateFormatter.toSqlDate(periodoVenta.start)+"' "
                + "AND a.FechaEmision<='"+DateFormatter.toSqlDate(periodoVenta.end)+"') "

                + "OR a.id IN "
                + "(SELECT b.IdProducto FROM BoletaV a, DetalleBV b "
                + "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
                + "AND a.FechaEmision>='"+DateFormatter.toSqlDate(periodoVenta.start)+"' "
                + "AND a.FechaEmision<='"+DateFormatter.toSqlDate(periodoVenta.end)+"')) ";
            tabla.addParameter("Período Venta",""+periodoVenta);
        }
        // Applies the same test to the purchase documents FacturaC, FacturaCC and BoletaHC.
        if (periodoCompra != null) {
            sql += "AND (a.Id IN (SELECT b.IdProducto FROM FacturaC a, DetalleFC b WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
                + "AND a.IdProveedor=b.IdProveedor AND a.FechaEmision>='"+DateFormatter.toSqlDate(periodoCompra.start)+"' "
                + "AND a.FechaEmision<='"+DateFormatter.toSqlDate(periodoCompra.end)+"') "

                + "OR a.id IN "
                + "(SELECT b.IdProducto FROM FacturaCC a, DetalleFCC b "
                + "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc "
                + "AND a.FechaEmision>='"+DateFormatter.toSqlDate(periodoCompra.start)+"' "
                + "AND a.FechaEmision<='"+DateFormatter.toSqlDate(periodoCompra.end)+"') "
                
                + "OR a.id IN "
                + "(SELECT b.IdProducto FROM BoletaHC a, DetalleBHC b "
                + "WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND a.IdProveedor=b.IdProveedor "
                + "AND a.FechaEmision>='"+DateFormatter.toSqlDate(periodoCompra.start)+"' "
                + "AND a.FechaEmision<='"+DateFormatter.toSqlDate(periodoCompra.end)+"')) ";
            tabla.addParameter("Período Compra",""+periodoCompra);
        }

        tabla.addParameter("Clasificación",ClasificacionDao.queryName(session,idClasificacion));
        if(idCategoria!=-1){
            // A category of the chosen classification filters on the joined category. A category
            // from another classification instead keeps the products listed for it in ProdCat.
            if(CategoryStore.findCategoryById(session,idCategoria).idClasificacion==idClasificacion)
                sql+="AND d.Id="+idCategoria+" ";
            else // la categoría es de otra clasificación
                sql+="AND a.id IN (SELECT idProducto FROM ProdCat WHERE idCategoria="+idCategoria+") ";
            tabla.addParameter("Categoría de Productos",CategoryStore.queryCategoryName(session,idCategoria));
        }
        if(idSubCategoria!=-1){
            // Makes the same choice for a subcategory, based on its parent category's
            // classification, with ProdSubCat as the alternative.
            if(CategoryStore.findCategoryById(session,SubCategoryService.findSubCategory(session,idSubCategoria).idCategoria).idClasificacion==idClasificacion)
                sql+="AND c.Id="+idSubCategoria+" ";
            else // la subcategoría es de otra clasificación
                sql+="AND a.id IN (SELECT idProducto FROM ProdSubCat WHERE idSubCategoria="+idSubCategoria+") ";
            tabla.addParameter("Categoría de Productos",SubCategoryService.buildFullName(session,idSubCategoria));
        }
        if(filtro!=null){
            String filtroNorm=Util.normalize(filtro);
            // Matches when the code starts with the normalized text, or when the description
            // contains every space-separated word: "ab cd" gives codigoNorm LIKE 'ab cd%' OR
            // (descripcionNorm LIKE '%ab%' AND descripcionNorm LIKE '%cd%').
            sql+="AND (a.codigoNorm LIKE '"+filtroNorm.replace("'","''")+"%' OR (";
            String[] palabras=filtroNorm.split(" ");
            for(int i=0;i<palabras.length;++i){
                String palabra=palabras[i].replace("'","''");
                if(i==0)sql+="a.descripcionNorm LIKE '%"+palabra+"%' ";
                else sql+="AND a.descripcionNorm LIKE '%"+palabra+"%' ";
            }
            sql+=")) ";
            tabla.addParameter("Filtro código/descripción",filtroNorm);
        }
        // If both stock flags are set, their conditions exclude each other and no product is
        // listed.
        if(soloConStock){
            sql+="AND a.llevaStock=1 ";
            tabla.addParameter("filtro","productos que llevan stock");
        }
        if (soloSinStock) {
            sql+="AND a.llevaStock=0 ";
            tabla.addParameter("filtro","productos que no llevan stock");
        }
        // The percentage is not applied in SQL but in the row loop below.
        if (porcentajeMinimo!=null)
            tabla.addParameter("% mínimo dif. costo actual v/s referencia",Util.formatDecimal(porcentajeMinimo));
        if(!incluirInactivos){
            sql+="AND a.Inactivo=0 ";
            tabla.addParameter("Filtro","No se incluyen inactivos");
        }

        // Any orden other than the constants 0 to 4 sorts by current cost, highest first.
        if(orden==ORDEN_CATEG_SUBCATEG)
            sql+="ORDER BY d.Nombre, c.Nombre, a.Descripcion, a.Codigo";
        else if(orden==ORDEN_CATEG_SUBCATEG_CODIGO)
            sql+="ORDER BY d.Nombre, c.Nombre, a.Codigo, a.Descripcion";
        else if(orden==ORDEN_DESCRIPCION)
            sql+="ORDER BY a.Descripcion, a.Codigo";
        else if(orden==ORDEN_CODIGO)
            sql+="ORDER BY a.Codigo, a.Descripcion";
        else if(orden==ORDEN_COSTO_REF)
            sql+="ORDER BY a.costoNEXReferencia DESC";
        else 
            sql+="ORDER BY a.costoNEX DESC";

        tabla.load(session,sql);
        // Id becomes the key column and is skipped by later indices, so 0 and 1 are category and
        // subcategory, 5 the reference cost, 6 the current cost and 8 the cost method.
        tabla.setKeyColumn(0,"Id");
        tabla.replaceInColumn(0,"* sin clasificar *","");
        tabla.replaceInColumn(1,"* sin clasificar *","");

        for(int i=0;i<tabla.rowCount();++i){
            if (porcentajeMinimo!=null) {
                BigDecimal costoReferencia=tabla.getDecimal(i,5);
                BigDecimal costoActual=tabla.getDecimal(i,6);

                BigDecimal minimo=BigDecimal.ZERO;
                // With reference cost 1000 and 10 percent, minimo is 900 and maximo 1100. A
                // current cost of 950 is dropped, while 900 or 1100 stays because both bounds are
                // exclusive. Above 100 percent the lower bound stays 0; for example, 150 percent
                // gives 0 to 2500.
                if (porcentajeMinimo.compareTo(new BigDecimal(100))<=0) {
                    minimo=costoReferencia.multiply(new BigDecimal(100)
                        .subtract(porcentajeMinimo)
                        .divide(new BigDecimal(100),8,BigDecimal.ROUND_HALF_UP));
                }
                BigDecimal maximo=costoReferencia.multiply(new BigDecimal(100)
                    .add(porcentajeMinimo)
                    .divide(new BigDecimal(100),8,BigDecimal.ROUND_HALF_UP));

                // se omiten los productos cuyo costo actual está dentro del rango permitido
                if (costoActual.compareTo(minimo)>0 && costoActual.compareTo(maximo)<0) {
                    tabla.removeRow(i);
                    // Stepping back re-checks the row that moved into position i, and continue
                    // skips labelling the removed row.
                    --i;
                    continue;
                }
            }
            // Cost method 0 shows PROM; any other value shows ULT.
            if (tabla.getInt(i,8)==0)
                tabla.setValue(i,8,"PROM");
            else
                tabla.setValue(i,8,"ULT");
        }
        // Counted after the removals, so it matches the listed rows.
        tabla.addSummary("Total de Productos",tabla.rowCount());

        tabla.setTitles(new String[]{"Categoría","SubCategoría","Código","Descripción",
            "Costo stock inicial","Costo referencia","Costo actual","Últ.$Compra","M.C."});
        tabla.setNumericColumns(new int[]{4,5,6,7});
        tabla.configureColumn(6,0);
        return tabla;
    }

    /**
     * Values accepted for orden in listarProductosCostos.
     */
    private static final int ORDEN_CATEG_SUBCATEG=0;
    private static final int ORDEN_CATEG_SUBCATEG_CODIGO=1;
    private static final int ORDEN_DESCRIPCION=2;
    private static final int ORDEN_CODIGO=3;
    private static final int ORDEN_COSTO_REF=4;
}
