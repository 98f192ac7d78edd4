package facturacion.servidor;

import facturacion.ent.ImageRecord;
import facturacion.ent.ProductComponent;
import facturacion.ent.ProductInfo;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ImageFile;
import reutil.Permisos;

public class ProductLookup {

  /**
   * Returns the thumbnail of the lowest-numbered image, or null when the product has no images.
   * The session is opened and closed here.
   */
  public ImageFile getMainImage(DbSession session, int id) throws AppException {
    try {
      DbHelper.openRead(session);
      Vector images = queryImageRecords(session, id);
      if (images.size() == 0) {
        DbHelper.close(session);
        return null;
      }

      // Index 0 is the main image because queryImageRecords orders by Numero.
      ImageFile mainImage = ImageStore.readThumbnail(session, ( (ImageRecord) images.get(0)).
                                         archivoMini);

      DbHelper.close(session);
      return mainImage;
    }
    catch (Exception ex) {
      throw DbHelper.handleError(session, ex);
    }

  }

  /**
   * Returns the full-size files, renamed from the product's base name and keeping each file's own
   * extension.
   */
  public Vector getImageFiles(DbSession session, int id) throws AppException {
    try {
      DbHelper.openRead(session);
      ProductInfo productInfo = getProductInfo(session, id);
      Vector result = new Vector();
      Vector images = queryImageRecords(session, id);
      String extension;
      ImageFile image;
      for (int i = 0; i < images.size(); i++) {
        image = ImageStore.readFile(session, ( (ImageRecord) images.get(i)).archivo);
        // The extension keeps its dot. A stored name with no dot makes lastIndexOf return -1, so
        // substring throws and the whole call fails through handleError.
        extension = image.name.substring(image.name.lastIndexOf("."));
        // For base name "perno" and three .jpg files, the names are "perno.jpg", "perno_2.jpg" and
        // "perno_3.jpg".
        if (productInfo.baseName.length() > 0) {
          if (i == 0) {
            image.name = productInfo.baseName + extension;
          }
          else {
            image.name = productInfo.baseName + "_" + (i + 1) + extension;
          }
        }
        else {
          // Without a base name, id 42 with a .png file gives "_id42_.png".
          image.name = "_id" + id + "_" + extension;
        }

        result.add(image);
      }

      DbHelper.close(session);
      return result;
    }
    catch (Exception ex) {
      throw DbHelper.handleError(session, ex);
    }
  }

  public Vector getImageRecords(DbSession session, int id) throws AppException {
    try {
      DbHelper.openRead(session);
      Vector images = queryImageRecords(session, id);
      DbHelper.close(session);
      return images;
    }
    catch (Exception ex) {
      throw DbHelper.handleError(session, ex);
    }
  }

  /**
   * Runs on a session the caller has already opened. Rows come back ordered by Numero, and the
   * first one counts as the main image.
   */
  static Vector queryImageRecords(DbSession session, int id) throws SQLException {
    Statement statement = DbHelper.createStatement(session);
    ResultSet resultSet = statement.executeQuery(
        "SELECT * FROM ImagenProducto WHERE IdProducto=" + id + " ORDER BY Numero");
    Vector result = new Vector();
    ImageRecord imageRecord;
    while (resultSet.next()) {
      imageRecord = new ImageRecord();
      imageRecord.numero = resultSet.getInt("numero");
      imageRecord.archivo = resultSet.getLong("nArchivo");
      imageRecord.archivoMini = resultSet.getLong("nArchivoMini");
      result.add(imageRecord);
    }

    statement.close();

    return result;
  }

  /**
   * Runs inside the caller's session or transaction. The new image takes the next Numero for this
   * product.
   */
  static void addImage(DbSession session, int id, long image, long smallImage) throws SQLException {
    ImageRecord imgRecord = new ImageRecord();
    imgRecord.archivo = image;
    imgRecord.archivoMini = smallImage;
    imgRecord.numero = DbHelper.nextNumber(session, "ImagenProducto", "Numero", "WHERE IdProducto=" + id);
    DbHelper.execute(session,
              "INSERT INTO ImagenProducto (idProducto, numero, nArchivo, nArchivoMini) VALUES (" +
              id + ", " + imgRecord.numero + ", " + imgRecord.archivo + ", " +
              imgRecord.archivoMini + ")");

    //  by default this img is used as main img.
    if (imgRecord.numero == 1) {
      // This runs only for the first image, so the flag and the membership sync happen once per
      // product and not on later additions.
      DbHelper.execute(session, "UPDATE Producto SET tieneImagen=1 WHERE id=" + id);
      Membership.syncProduct(session, id, 1);
    }

  }

  /**
   * Child rows in every detail table go before the Producto row, and the membership removal comes
   * last. There is no transaction here, so the caller must supply one for all of this to succeed
   * or fail together.
   */
  static void deleteProductData(DbSession session, int id) throws SQLException {
    DbHelper.execute(session, "DELETE FROM DetalleListaCom WHERE idProducto=" + id);
    DbHelper.execute(session, "DELETE FROM DetalleES WHERE idProducto=" + id);
    DbHelper.execute(session, "DELETE FROM DetalleMP WHERE idProducto=" + id);
    DbHelper.execute(session, "DELETE FROM PEC WHERE idProducto=" + id);
    DbHelper.execute(session, "DELETE FROM ProveProd WHERE IdProducto=" + id);
    DbHelper.execute(session, "DELETE FROM DetalleLP WHERE IdProducto=" + id);
    DbHelper.execute(session, "DELETE FROM ProdBod WHERE IdProducto=" + id);
    DbHelper.execute(session, "DELETE FROM ProdSubCat WHERE IdProducto=" + id);
    DbHelper.execute(session, "DELETE FROM ProdCat WHERE IdProducto=" + id);
    DbHelper.execute(session, "DELETE FROM ImpProd WHERE IdProducto=" + id);
    DbHelper.execute(session, "DELETE FROM ImagenProducto WHERE IdProducto=" + id);
    DbHelper.execute(session, "DELETE FROM Producto WHERE Id=" + id);
    Membership.removeProduct(session, id);
  }

  /**
   * Moves every document line from oldId to newId and then deletes oldId. This is refused while
   * oldId still appears in stock vouchers, their revisions or deleted-document records.
   */
  public void replaceProduct(DbSession session, int oldId, int newId) throws AppException {
    try {
      DbHelper.beginTransaction(session);
      // The permission check and the validations run inside the transaction, so any throw goes
      // through handleError before anything is written.
      Permisos.check(session, 0);

      if (newId == 0 || oldId == 0) {
        throw new AppException("Producto inválido");
      }

      if (newId == oldId) {
        throw new AppException("No puede seleccionar el producto repetido.");
      }

      //  Aquí revisar que el producto a borrar no se haya usado
      if (DbHelper.exists(session,
                   "SELECT * FROM DetalleVE WHERE IdProducto=" + oldId)) {
        throw new AppException("El ítem se referencia en vales de stock. No se puede eliminar.");
      }

      if (DbHelper.exists(session,
                   "SELECT * FROM DetalleVS WHERE IdProducto=" + oldId)) {
        throw new AppException("El ítem se referencia en vales de stock. No se puede eliminar.");
      }

      if (DbHelper.exists(session,
                   "SELECT * FROM DetalleVA WHERE IdProducto=" + oldId)) {
        throw new AppException("El ítem se referencia en vales de stock. No se puede eliminar.");
      }

      if (DbHelper.exists(session,
                   "SELECT * FROM DetalleVT WHERE IdProducto=" + oldId)) {
        throw new AppException("El ítem se referencia en vales de stock. No se puede eliminar.");
      }

      if (DbHelper.exists(session,
                   "SELECT * FROM DetalleRVE WHERE idProducto=" + oldId)) {
        throw new AppException("El ítem se referencia en revisión de vale de stock. No se puede eliminar.");
      }

      if (DbHelper.exists(session,
                   "SELECT * FROM DetalleRVS WHERE idProducto=" + oldId)) {
        throw new AppException("El ítem se referencia en revisión de vale de stock. No se puede eliminar.");
      }

      if (DbHelper.exists(session,
                   "SELECT * FROM DetalleRVA WHERE idProducto=" + oldId)) {
        throw new AppException("El ítem se referencia en revisión de vale de stock. No se puede eliminar.");
      }

      if (DbHelper.exists(session,
                   "SELECT * FROM DetalleRVT WHERE idProducto=" + oldId)) {
        throw new AppException("El ítem se referencia en revisión de vale de stock. No se puede eliminar.");
      }

      if (DbHelper.exists(session,
                   "SELECT * FROM DetalleDE WHERE IdProducto=" + oldId)) {
        throw new AppException("El ítem se referencia en un registro de documento eliminado. No se puede eliminar.");
      }

      //  Cambiar numeros de producto en los detalles donde se usa
      DbHelper.execute(session, "UPDATE DetalleFV SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleGV SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleBV SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleNCV SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleNDV SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleNV SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);

      DbHelper.execute(session, "UPDATE DetalleFC SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleGC SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleNDC SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleNCC SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleBHC SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);

      DbHelper.execute(session, "UPDATE DetalleCot SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleOC SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);

      DbHelper.execute(session, "UPDATE DetalleMP SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);

      DbHelper.execute(session, "UPDATE DetalleOP SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);

      DbHelper.execute(session, "UPDATE DetalleSC SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);

      // DetalleES and DetalleMP are repointed before deleteProductData runs. Its deletes by oldId
      // then find nothing in those tables, and the moved rows survive under newId.
      DbHelper.execute(session, "UPDATE DetalleES SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);

      DbHelper.execute(session, "UPDATE DetalleOTTA SET IdProducto=" + newId +
                " WHERE IdProducto=" + oldId);

      //  Borrar producto
      deleteProductData(session, oldId);

      //  Termina operación
      DbHelper.commit(session);

    }
    catch (Exception ex) {
      throw DbHelper.handleError(session, ex);
    }
  }

  /**
   * Unlike replaceProduct, this does not check stock vouchers and does not delete oldId. Both
   * products stay, and their stock is recomputed.
   */
  public void mergeProduct(DbSession session, int oldId, int newId) throws AppException {
    try {
      DbHelper.beginTransaction(session);
      Permisos.check(session, 0);

      if (newId == 0 || oldId == 0) {
        throw new AppException("Producto inválido");
      }

      if (newId == oldId) {
        throw new AppException("No puede seleccionar el producto repetido.");
      }

      //  Cambiar numeros de producto en los detalles donde se usa
      DbHelper.execute(session, "UPDATE DetalleFV SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleFCV SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleGV SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleBV SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleNCV SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleNDV SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleNV SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);

      DbHelper.execute(session, "UPDATE DetalleFC SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleGC SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleNDC SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleNCC SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleBHC SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);

      DbHelper.execute(session, "UPDATE DetalleCot SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);
      DbHelper.execute(session, "UPDATE DetalleOC SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);

      DbHelper.execute(session, "UPDATE DetalleMP SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);

      DbHelper.execute(session, "UPDATE DetalleOP SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);

      DbHelper.execute(session, "UPDATE DetalleSC SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);

      DbHelper.execute(session, "UPDATE DetalleES SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);

      DbHelper.execute(session, "UPDATE DetalleOTTA SET IdProducto=" + newId +
             " WHERE IdProducto=" + oldId);

      // This runs after every line has been repointed, so each product's stock reflects the lines
      // it now owns.
      ValeStockManager.recalculateStock(session, oldId, 1);
      ValeStockManager.recalculateStock(session, newId, 1);

      //  Termina operación
      DbHelper.commit(session);
    }
    catch (Exception ex) {
      throw DbHelper.handleError(session, ex);
    }
  }

  public void deleteProducts(DbSession session, Vector ids) throws AppException {
    try {
      // The permission is checked once, in a short session of its own, before any product is
      // touched.
      DbHelper.openSession(session);
      Permisos.check(session, 0);
      DbHelper.close(session);
    }
    catch (Exception ex1) {
      throw DbHelper.handleError(session, ex1);
    }

    //  Each product is deleted in its own transaction; a failure does not stop the rest
    for (int i = 0; i < ids.size(); i++) {
      // Each element must be an Integer. This cast sits outside the per-item try, so a bad element
      // ends the loop.
      int productId = ( (Integer) ids.get(i)).intValue();
      try {
        DbHelper.beginTransaction(session);
        deleteProductData(session, productId);
        DbHelper.commit(session);
      }
      catch (Exception ex) {
        // The exception returned here is dropped on purpose, so one failed product does not stop
        // the rest.
        DbHelper.handleError(session, ex);
      }
    }
  }

  static Vector getStockEntries(DbSession session, int productId) throws SQLException {
    return queryStockEntries(session, productId, false);
  }

  /**
   * When onlyInventariables is true, the same "AND ..." filter is added to both branches of the
   * UNION. That is why it starts with AND and ends with a space.
   */
  static Vector queryStockEntries(DbSession session, int productId, boolean onlyInventariables) throws SQLException {
    String whereosql = "";
    if (onlyInventariables) {
      whereosql += "AND b.llevaStock=1 ";
    }

    // The second branch picks up components whose product has no unit and gives them an empty
    // short name. Without it, those rows would be lost in the join with Unidad. ORDER BY uses the
    // alias so that it sorts the combined result.
    String sql =
        "SELECT a.nItem AS A_NITEM, a.Cantidad, a.IdProductoES, b.Codigo, c.NombreCorto AS C_NOMBRECORTO, b.Descripcion " +
        "FROM DetalleES a, Producto b, Unidad c " +
        "WHERE a.IdProductoES=b.Id " +
        "AND b.IdUnidad=c.Id " +
        "AND a.IdProducto=" + productId + " " + whereosql +
        "UNION ALL " +
        "SELECT a.nItem AS A_NITEM, a.Cantidad, a.IdProductoES, b.Codigo, '' AS C_NOMBRECORTO, b.Descripcion " +
        "FROM DetalleES a, Producto b " +
        "WHERE a.IdProductoES=b.Id AND a.IdProducto=" + productId +
        " AND b.idUnidad IS NULL " + whereosql + "ORDER BY A_NITEM";
    Statement statement = DbHelper.createStatement(session);
    ResultSet resultSet = statement.executeQuery(sql);
    Vector result = new Vector();
    ProductComponent productComponent;
    while (resultSet.next()) {
      productComponent = new ProductComponent();
      productComponent.nItem = resultSet.getInt("A_NITEM");
      productComponent.cantidad = resultSet.getBigDecimal("Cantidad");
      productComponent.codigo = resultSet.getString("Codigo");
      productComponent.nombreCorto = resultSet.getString("C_NOMBRECORTO");
      productComponent.idProductoEs = resultSet.getInt("IdProductoES");
      productComponent.descripcion = resultSet.getString("Descripcion");
      result.add(productComponent);
    }

    statement.close();
    return result;
  }

  /**
   * This adds cantidad to the product total, to the single row for bodegaId and, when membership
   * is active, to ProductoMem. A negative cantidad subtracts. If no ProdBod row exists for that
   * warehouse, only the totals change.
   */
  static void addStock(DbSession session, int productId, int bodegaId, BigDecimal cantidad) throws SQLException{
    DbHelper.execute(session,
                         "UPDATE Producto SET Stock=Stock+" + cantidad +
                         " WHERE Id=" + productId);
    DbHelper.execute(session,
               "UPDATE ProdBod SET Stock=Stock+" + cantidad +
               " WHERE IdProducto=" + productId +
               " AND IdBodega=" + bodegaId);

    if (Membership.isActive(session)){
      DbHelper.execute(session,
                           "UPDATE ProductoMem SET Stock=Stock+" + cantidad +
                           " WHERE Id=" + productId);
    }

  }

  /**
   * This overwrites only the product total and the ProductoMem copy. Per-warehouse ProdBod rows
   * are left as they are.
   */
  static void setStock(DbSession session, int productId, BigDecimal stock) throws SQLException{
    DbHelper.execute(session,
                         "UPDATE Producto SET Stock=" + stock +
                         " WHERE Id=" + productId);
    if (Membership.isActive(session)){
      DbHelper.execute(session,
                           "UPDATE ProductoMem SET Stock=" + stock +
                           " WHERE Id=" + productId);
    }
  }
  
  
}
