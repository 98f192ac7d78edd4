package facturacion.servidor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.AdjustmentNote;
import facturacion.ent.DocumentType;
import facturacion.ent.ImageRecord;
import facturacion.ent.Product;
import facturacion.ent.ProductSummary;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

/**
 * Operaciones de servidor sobre productos: clasificación, proveedores, códigos por cliente y eliminación.
 */
public class ProductoDao {

   /**
    * For every product with id > 0 and every classification, keeps exactly one ProdCat row and one
    * ProdSubCat row within that category. A product without one gets the "* sin clasificar *"
    * placeholder of that classification or category, which must exist.
    */
   static void clasificarProductos(DbSession sesion) throws SQLException {

      DataTable prods = DbHelper.query(sesion, "SELECT id FROM Producto WHERE id>0 ORDER BY id");
      DataTable clasfs = DbHelper.query(sesion, "SELECT id FROM Clasificacion ORDER BY id");
      for (int i = 0; i < prods.rowCount(); i++) {
         int prodId = prods.getInt(i, 0);
         for (int j = 0; j < clasfs.rowCount(); j++) {
            int clasfId = clasfs.getInt(j, 0);
            int categId = -1;
            // Sorted descending, so the highest category id is kept. With categories 5 and 9 in
            // one classification, 9 stays and 5 is deleted.
            DataTable dtCateg = DbHelper.query(sesion, "SELECT a.idCategoria FROM ProdCat a, Categoria b WHERE a.idCategoria"
                  + "=b.id AND a.idProducto=" + prodId + " AND b.idClasificacion=" + clasfId
                  + " ORDER BY a.idCategoria DESC");
            if (dtCateg.rowCount() == 0) {
               // The same placeholder name is looked up per classification, so each classification
               // needs its own.
               categId = CategoryStore.findByNameAndClassification(sesion, "* sin clasificar *", clasfId).id;
               DbHelper.update(sesion, "INSERT INTO ProdCat (idProducto, idCategoria) VALUES (" + prodId + ", "
                     + categId + ")");
            } else {
               categId = dtCateg.getInt(0, 0);
               // The subcategories of categories deleted here are removed by the ProdSubCat
               // cleanup that follows. That cleanup must run after this pass.
               if (dtCateg.rowCount() > 1) {
                  // Eliminar las otras categorías de esta clasificación, pues redundan. Hacemos sin validar.
                  for (int k = 1; k < dtCateg.rowCount(); k++) {
                     int idCateg = dtCateg.getInt(k, 0);
                     DbHelper.update(sesion, "DELETE FROM ProdCat WHERE idProducto=" + prodId + " AND idCategoria="
                           + idCateg);
                  }
               }
            }

            // Borrar las subcategorías que no pertenezcan a alguna categoría del producto
            DbHelper.update(sesion, "DELETE FROM ProdSubCat WHERE idProducto=" + prodId + " AND idSubCategoria NOT IN "
                  + "(SELECT a.id FROM SubCategoria a, ProdCat b WHERE a.idCategoria=b.idCategoria AND b.idProducto="
                  + prodId + ")");

            // Asegurarnos de que el producto tenga una subcategoría de la categoría actual, cuando menos la
            // subcategoría sin clasificar
            DataTable dtSubCat = DbHelper.query(sesion, "SELECT a.idSubCategoria FROM ProdSubCat a, SubCategoria b WHERE "
                  + "a.idSubCategoria=b.id AND b.idCategoria=" + categId + " AND a.idProducto=" + prodId
                  + " ORDER BY a.idSubCategoria DESC");
            if (dtSubCat.rowCount() == 0) {
               // The placeholder subcategory is looked up inside the category kept for this
               // classification.
               int subProdSinAsignar = SubCategoryService.findByName(sesion, "* sin clasificar *", categId).id;
               DbHelper.update(sesion, "INSERT INTO ProdSubCat (idProducto, idSubCategoria) VALUES (" + prodId + ", "
                     + subProdSinAsignar + ")");
            } else {
               int subProdId = dtSubCat.getInt(0, 0);
               if (dtSubCat.rowCount() > 1) {
                  // Eliminar las otras subcategorías, pues redundan. Hacemos sin validar.
                  for (int k = 1; k < dtSubCat.rowCount(); k++) {
                     int idSub = dtSubCat.getInt(k, 0);
                     DbHelper.update(sesion, "DELETE FROM ProdSubCat WHERE idProducto=" + prodId + " AND "
                           + "idSubCategoria=" + idSub);
                  }
               }
            }
         }
      }
   }

   /**
    * Moves each product from any category of classification idClasficOriginal to idCategSel, and
    * from any subcategory of that classification to idSubcategSel. ids must hold Integer values or
    * the cast fails. Products with no row in that classification are left unchanged, since the
    * UPDATE matches nothing. It runs in the caller's session with no transaction handling of its
    * own.
    */
   @SuppressWarnings("unchecked")
   static void reasignarCategorias(DbSession sesion, Vector ids, int idClasficOriginal, int idCategSel,
         int idSubcategSel) throws SQLException, AppException {
      // La primera o sin clasificar, si viene con -1
      if (idSubcategSel == -1)
         idSubcategSel = SubCategoryService.findUnclassified(sesion, idCategSel).id;
      // Every matching row of a product is set to the same new id.
      for (Integer prodId : (Vector<Integer>) ids) {
         DbHelper.update(sesion, "UPDATE ProdCat SET IdCategoria=" + idCategSel + " WHERE IdProducto=" + prodId
               + " AND IdCategoria IN (SELECT Id FROM Categoria WHERE IdClasificacion=" + idClasficOriginal + ")");
         DbHelper.update(sesion, "UPDATE ProdSubCat SET IdSubCategoria=" + idSubcategSel + " WHERE IdProducto=" + prodId
               + " AND IdSubCategoria IN (SELECT a.Id FROM SubCategoria a, Categoria b WHERE "
               + "a.IdCategoria=b.Id AND b.IdClasificacion=" + idClasficOriginal + ")");
      }
   }

   /**
    * Lists only products of Tipo 4, sorted by description. ACTIVOS keeps Inactivo=0, INACTIVOS
    * keeps Inactivo=1, and any other value lists both.
    */
   public Vector listarProductos(DbSession sesion, int soloActivosOinactivos) throws AppException {

      try {
         DbHelper.beginRead(sesion);
         Permisos.verificar(sesion, 0);
         String qry = "SELECT id, codigo, descripcion FROM Producto WHERE Tipo=4 ";
         if (soloActivosOinactivos == DocumentType.ACTIVOS)
            qry += "AND Inactivo=0 ";
         else if (soloActivosOinactivos == DocumentType.INACTIVOS)
            qry += "AND Inactivo=1 ";
         Vector v = new Vector();
         Statement st = DbHelper.createStatement(sesion);
         ResultSet cr = st.executeQuery(qry + "ORDER BY Descripcion");
         while (cr.next()) {
            Product r = new Product();
            r.id = cr.getInt("Id");
            if (r.id == 0) // excluir el producto de id 0
               continue;
            r.codigo = cr.getString("codigo");
            r.descripcion = cr.getString("Descripcion");
            // Matches the Tipo=4 filter of the query.
            r.tipo = 4;
            v.add(r);
         }
         st.close();
         DbHelper.release(sesion);
         return v;
      } catch (Exception ex) {
         throw DbHelper.wrapException(sesion, ex);
      }
   }

   public DataTable listarProveedoresProducto(DbSession sesion, int idProducto) throws AppException {

      try {
         DbHelper.beginRead(sesion);
         Permisos.verificar(sesion, 0);
         DataTable dt = consultarProveedoresProducto(sesion, idProducto);
         DbHelper.release(sesion);
         return dt;
      } catch (Exception ex) {
         throw DbHelper.wrapException(sesion, ex);
      }
   }

   /**
    * Column 0 becomes the id column "idProveedor". The five headers label the remaining columns in
    * SELECT order.
    */
   static DataTable consultarProveedoresProducto(DbSession sesion, int idProducto) throws SQLException {

      DataTable dt = DbHelper.query(sesion, "SELECT a.id, a.nombre, b.costoNEX, b.porcDescuento, b.codigo, b.obs "
            + "FROM Proveedor a, ProveProd b WHERE a.Id=b.IdProveedor AND b.IdProducto=" + idProducto
            + " ORDER BY a.Nombre");
      dt.setIdColumn(0, "idProveedor");
      dt.setDecimalColumns(new int[] { 2 });
      dt.setHeaders(new String[] { "Proveedor", "Precio Neto", "% desc", "Código", "Observación" });
      dt.setNumericColumns(new int[] { 1, 2 });
      return dt;
   }

   /** Clientes con código especial para el producto, ordenados por nombre y RUT */
   public DataTable listarClientesProducto(DbSession sesion, int idProducto) throws AppException {

      try {
         DbHelper.beginRead(sesion);
         DataTable dt = queryClientesProducto(sesion, idProducto);
         DbHelper.release(sesion);
         return dt;
      } catch (Exception ex) {
         throw DbHelper.wrapException(sesion, ex);
      }
   }

   /**
    * Column 0 is the client id. The three headers label code, name and RUT.
    */
   static DataTable queryClientesProducto(DbSession sesion, int idProducto) throws SQLException {

      DataTable dt = DbHelper.query(sesion, "SELECT b.id, a.codigo, b.nombre, b.rut FROM CodProdCli a, Cliente b WHERE "
            + "a.idCliente=b.id AND a.idProducto=" + idProducto + " ORDER BY b.nombre, b.rut ");
      dt.setIdColumn(0, "idCliente");
      dt.setHeaders(new String[] { "Código especial", "para Cliente", "RUT" });
      return dt;
   }

   /**
    * Upsert: the UPDATE runs first, and a new row is inserted only when no row matched the product
    * and client pair. The normalized form is stored next to the code as typed.
    */
   public void guardarCodigoCliente(DbSession sesion, int idProducto, int idCliente, String codigoAGuardar)
         throws AppException {

      try {
         DbHelper.beginWrite(sesion);
         Permisos.verificar(sesion, 0);
         if (DbHelper.update(sesion, "UPDATE CodProdCli SET codigo='" + escaparComillas(codigoAGuardar)
               + "', codigoNorm='" + escaparComillas(Util.normalize(codigoAGuardar)) + "' WHERE idProducto="
               + idProducto + " AND idCliente=" + idCliente) == 0) {
            DbHelper.update(sesion, "INSERT INTO CodProdCli (idProducto, idCliente, codigo, codigoNorm) VALUES ("
                  + idProducto + "," + idCliente + ",'" + escaparComillas(codigoAGuardar) + "','"
                  + escaparComillas(Util.normalize(codigoAGuardar)) + "')");
         }
         DbHelper.release(sesion);
      } catch (Exception ex) {
         throw DbHelper.wrapException(sesion, ex);
      }
   }

   /**
    * Same upsert as guardarCodigoCliente, but between beginTransaction and commit instead of
    * beginWrite and release, so the UPDATE and the INSERT share one transaction.
    */
   public void guardarCodigoClienteBloqueado(DbSession sesion, int idProducto, int idCliente, String codigoAGuardar)
         throws AppException {

      try {
         DbHelper.beginTransaction(sesion);
         Permisos.verificar(sesion, 0);
         if (DbHelper.update(sesion, "UPDATE CodProdCli SET codigo='" + escaparComillas(codigoAGuardar)
               + "', codigoNorm='" + escaparComillas(Util.normalize(codigoAGuardar)) + "' WHERE idProducto="
               + idProducto + " AND idCliente=" + idCliente) == 0) {
            DbHelper.update(sesion, "INSERT INTO CodProdCli (idProducto, idCliente, codigo, codigoNorm) VALUES ("
                  + idProducto + "," + idCliente + ",'" + escaparComillas(codigoAGuardar) + "','"
                  + escaparComillas(Util.normalize(codigoAGuardar)) + "')");
         }
         DbHelper.commit(sesion);
      } catch (Exception ex) {
         throw DbHelper.wrapException(sesion, ex);
      }
   }

   public void eliminarCodigoCliente(DbSession sesion, int idProducto, int idCliente) throws AppException {

      try {
         DbHelper.beginWrite(sesion);
         Permisos.verificar(sesion, 0);
         // Deleting a pair that has no code affects no rows and raises no error.
         DbHelper.update(sesion, "DELETE FROM CodProdCli WHERE idProducto=" + idProducto + " AND idCliente=" + idCliente);
         DbHelper.release(sesion);
      } catch (Exception ex) {
         throw DbHelper.wrapException(sesion, ex);
      }
   }

   public void guardarObsProveedores(DbSession sesion, int idProducto, String obsAGuardar) throws AppException {

      try {
         DbHelper.beginWrite(sesion);
         Permisos.verificar(sesion, 0);
         // Replaces the whole observation text of the product.
         DbHelper.update(sesion, "UPDATE Producto SET ObsProveedores='" + escaparComillas(obsAGuardar) + "' WHERE Id="
               + idProducto);
         DbHelper.release(sesion);
      } catch (Exception ex) {
         throw DbHelper.wrapException(sesion, ex);
      }
   }

   // Duplica las comillas simples para incluir el texto en un literal SQL
   private static String escaparComillas(String s) {
      // A null input stays null. Otherwise each quote is doubled, so 10' x becomes 10'' x.
      return s == null ? null : s.replace("'", "''");
   }

   /** Elimina producto, controlando que no esté referenciado en detalles */
   public void eliminarProducto(DbSession sesion, int idProducto) throws AppException {

      try {
         DbHelper.beginTransaction(sesion);
         Permisos.verificar(sesion, 0);
         // Verificar que el producto no esté referenciado en documentos
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleFV WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se ha facturado ya. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleGV WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se ha despachado ya. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleBV WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se ha boleteado ya. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleNCV WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en nota de crédito emitida. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleNDV WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en nota de débito emitida. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleNV WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en nota de venta emitida. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleFC WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en factura recibida. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleGC WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se ha recepcionado ya. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleNDC WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en nota de débito recibida. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleNCC WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en nota de crédito recibida. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleBHC WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en boleta de honorarios recibida. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleCot WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en cotizaciones. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleOC WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en órdenes de compra. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleVE WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en actualizaciones de stock. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleVS WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en actualizaciones de stock. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleVT WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en actualizaciones de stock. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleRVE WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en actualizaciones de stock. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleRVS WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en actualizaciones de stock. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleRVT WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en actualizaciones de stock. No se puede eliminar.");
         }

         // Los detalles de ajuste con cantidad cero no impiden eliminar
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleVA WHERE IdProducto=" + idProducto + " AND cantidad<>0")) {
            throw new AppException("El ítem se referencia en actualizaciones de stock. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleRVA WHERE IdProducto=" + idProducto + " AND cantidad<>0")) {
            throw new AppException("El ítem se referencia en actualizaciones de stock. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT nDoc FROM DetalleEP WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se menciona en entrega programada. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleVC WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en vales de consumo. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleVD WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en vales de devolución. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleMP WHERE IdProductoMP=" + idProducto)) {
            throw new AppException("El ítem es materia prima de otro(s) producto(s). No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleOP WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en orden de producción. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleSC WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en solicitudes de cotización. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleOT WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en orden de trabajo. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleCC WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en una corrección de costos. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleDE WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en un registro de documento eliminado. "
                  + "No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleOTTA WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en órdenes de trabajo. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleGR WHERE IdProducto=" + idProducto)) {
            throw new AppException("El ítem se referencia en una guía de recepción. No se puede eliminar.");
         }
         if (DbHelper.exists(sesion, "SELECT * FROM DetalleES WHERE IdProductoES=" + idProducto)) {
            // The message names the product returned by queryInt for the first DetalleES match.
            ProductSummary p = getProductInfo(sesion, DbHelper.queryInt(sesion,
                  "SELECT idProducto FROM DetalleES WHERE idProductoES=" + idProducto));
            String detOtro = "Dicho otro producto ";
            // The code is mentioned only when it is non-empty.
            if (p.codigo.length() > 0)
               detOtro += "(de código: " + p.codigo + ") ";
            detOtro += "es:\n\n" + Util.formatText(p.descripcion);
            throw new AppException("El ítem es parte de la equivalencia de stock de otro producto. No se puede " +
                  "eliminar.\n\n" + detOtro);
         }

         // Quedan solo detalles de ajuste con cantidad cero
         DbHelper.update(sesion, "DELETE FROM DetalleRVA WHERE idProducto=" + idProducto);

         // Eliminar los vales de ajuste que solo contienen este producto
         DataTable dtValesVA = DbHelper.query(sesion, "SELECT numero FROM ValeAjuste WHERE numero IN (SELECT nDoc FROM "
               + "DetalleVA WHERE idProducto=" + idProducto + ")");
         for (int i = 0; i < dtValesVA.rowCount(); i++) {
            long numVale = dtValesVA.getLong(i, 0);
            // Supplies the stock voucher and stock-take ids that are removed together with this
            // adjustment voucher.
            AdjustmentNote vale = AdjustmentVoucherDb.readVoucher(sesion, numVale);
            // Only a voucher whose single detail is this product is removed. The nonzero checks
            // above already failed, so that detail has quantity zero. A voucher that also lists
            // other products throws, and nothing below it is deleted.
            if (vale.getDetails().size() == 1) {
               DbHelper.update(sesion, "DELETE FROM DetalleVA WHERE nDoc=" + numVale);
               DbHelper.update(sesion, "DELETE FROM ValeAjuste WHERE numero=" + numVale);
               // The loop after this block closes the gap left in ValeStock ids by moving each
               // following id down by one until an UPDATE matches no row. For example, deleting 7
               // moves 8 to 7 and 9 to 8, then stops when no row has id 10.
               DbHelper.update(sesion, "DELETE FROM ValeStock WHERE id=" + vale.stockId);
               DbHelper.update(sesion, "DELETE FROM DetalleTI WHERE nDoc=" + vale.stockTakeId);
               DbHelper.update(sesion, "DELETE FROM TomaInventario WHERE numero=" + vale.stockTakeId);
               // Renumerar los vales de stock siguientes para cerrar el hueco del eliminado
               for (int id = vale.stockId; DbHelper.update(sesion, "UPDATE ValeStock SET id=" + id + " "
                     + "WHERE id=" + (id + 1)) != 0; id++)
                  ;
            } else {
               throw new AppException("El producto se menciona en actualizaciones de stock, no se puede eliminar.");
            }
         }

         // Identificadores de archivos asociados al producto, leídos antes de borrar sus registros
         Vector ids = obtenerIdsDetalles(sesion, idProducto);

         // Must run after obtenerIdsDetalles, because the image ids are read from records this
         // call deletes.
         deleteProductData(sesion, idProducto);

         // Files are removed before the commit, using only ids collected before the delete.
         ImageStore.deleteOrphanFiles(sesion, ids);

         DbHelper.commit(sesion);
      } catch (Exception ex) {
         throw DbHelper.wrapException(sesion, ex);
      }
   }

   /**
    * Adds two ids per image record, the image and then its miniature, so the result holds twice as
    * many entries as records.
    */
   @SuppressWarnings("unchecked")
   static Vector obtenerIdsDetalles(DbSession sesion, int idProducto) throws SQLException {

      Vector detalles = queryImageRecords(sesion, idProducto);
      Vector ids = new Vector();
      for (int i = 0; i < detalles.size(); i++) {
         ImageRecord rec = (ImageRecord) detalles.get(i);
         ids.add(Long.valueOf(rec.imageId));
         ids.add(Long.valueOf(rec.miniImageId));
      }
      return ids;
   }

}
