/*
 * Builds a product list for one customer that shows the customer's own product code next to the
 * internal one, with optional category, subcategory, text and inactive filters and a choice of
 * sort order. Products that have a code for that customer come from a join with CodProdCli. When
 * requested, a second query appended with UNION ALL adds the remaining products with an empty
 * customer code. Each filter applied is also recorded as a criterion on the report.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DbSession;
import reutil.Util;

public class ClientCodeProductReport {
   public static DataTable buildProductosReport(DbSession dbs, int orderBy, int customerId, int itemType, int categoryId, int subCategoryId, String strFilter, boolean includeNoClientCode, boolean includeInactive) throws Exception {
      
      // An empty filter string is treated as absent, so it adds neither a condition nor a
      // criterion.
      if(strFilter!=null)
         if(strFilter.length()==0) strFilter=null;
      
      DataTable t = new DataTable("LISTA PRODUCTOS vista c/CÓDIGOS de cliente");
      
      String customerName = ClienteServicio.consultarNombre(dbs, customerId);
      t.addSubtitle(customerName);
      
      // Every fragment added to sWhere starts with AND because it follows the fixed join
      // conditions of each query; -1 for a category or subcategory means no filter.
      String sWhere = "";

      if(categoryId!=-1) {
         sWhere += "AND a.Id IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria="+categoryId+") ";
         t.addCriterion("Categoría", CategoryStore.queryCategoryName(dbs, categoryId));
      }

      if(subCategoryId!=-1) {
         sWhere += "AND a.Id IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria="+subCategoryId+") ";
         t.addCriterion("Categoría", SubCategoryService.buildFullName(dbs, subCategoryId));
      }
      
      if(strFilter!=null) {
         strFilter = Util.prepareFilter(strFilter);
         sWhere += DteImporter.buildCodeDescFilter(strFilter, "a");    
         t.addCriterion("Filtro código/descripción", strFilter);
      }
      
      if(!includeInactive) {
         sWhere += "AND a.Inactivo=0 ";
         t.addCriterion("Filtro", "No se incluyen inactivos");
      }
      
      String sql = "SELECT a.Id, a.Tipo, e.nombre AS E_NOMBRE, d.nombre AS D_NOMBRE, "+
         "a.Codigo AS A_CODIGO, b.codigo AS B_CODIGO, a.Descripcion AS A_DESCRIPCION "+
         "FROM Producto a, CodProdCli b, ProdSubCat c, SubCategoria d, Categoria e "+
         "WHERE a.Id=b.IdProducto AND a.id=c.idProducto "+
         "AND c.idSubCategoria=d.id AND d.idCategoria=e.id "+
         "AND e.idClasificacion="+itemType+" "+
         "AND b.IdCliente="+customerId+" "+
         sWhere;

      // The same sWhere is appended to both branches so both obey the same filters; a.id>0 drops
      // ids of zero or below from this branch only.
      if(includeNoClientCode) { // agrega los productos sin código del cliente
         sql += "UNION ALL SELECT a.Id, a.Tipo, e.nombre AS E_NOMBRE, d.nombre AS D_NOMBRE, "+
            "a.Codigo AS A_CODIGO, '' AS B_CODIGO, a.Descripcion AS A_DESCRIPCION "+
            "FROM Producto a, ProdSubCat c, SubCategoria d, Categoria e "+
            "WHERE a.id=c.idProducto AND c.idSubCategoria=d.id AND d.idCategoria=e.id "+
            "AND a.id NOT IN (SELECT idProducto FROM CodProdCli WHERE idCliente="+customerId+") "+
            "AND e.idClasificacion="+itemType+" "+
            "AND a.id>0 "+
            sWhere;
      }
      
      // ORDER BY uses the aliases of the first SELECT and sorts the combined result; an orderBy
      // outside 0 to 7 adds no ORDER BY.
      if(orderBy==0)
         sql += "ORDER BY A_DESCRIPCION, A_CODIGO";
      else if(orderBy==1)
         sql += "ORDER BY A_DESCRIPCION, B_CODIGO, A_CODIGO";
      else if(orderBy==2)
         sql += "ORDER BY A_CODIGO, A_DESCRIPCION";
      else if(orderBy==3)
         sql += "ORDER BY B_CODIGO, A_DESCRIPCION";
      else if(orderBy==4)
         sql += "ORDER BY E_NOMBRE, D_NOMBRE, A_DESCRIPCION, A_CODIGO";
      else if(orderBy==5)
         sql += "ORDER BY E_NOMBRE, D_NOMBRE, A_DESCRIPCION, B_CODIGO";
      else if(orderBy==6)
         sql += "ORDER BY E_NOMBRE, D_NOMBRE, A_CODIGO, A_DESCRIPCION";
      else if(orderBy==7)
         sql += "ORDER BY E_NOMBRE, D_NOMBRE, B_CODIGO, A_DESCRIPCION";

      
      /* consultando */
      t.load(dbs, sql);
      
      // Tipo is extracted before Id so index 1 still points at Tipo; afterwards the visible
      // columns are category, subcategory, internal code, customer code and description, matching
      // the titles set below.
      t.extractColumnAs(1, "Tipo");
      t.extractColumnAs(0, "Id");   
      
      t.replaceInColumn(0, "* sin clasificar *", "");
      t.replaceInColumn(1, "* sin clasificar *", "");
      
      t.addSummary("Total de Productos", t.getRowCount());
      
      t.setColumnTitles(new String[]{"Categoría", "SubCategoría", "Código interno", "Código cliente", "Descripción"});

      return t;
   }
}
