package facturacion.servidor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;

import facturacion.ent.ImageRecord;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.FileDocument;
import reutil.Permisos;
import reutil.Util;

/**
 * Imagenes SOPORTADAS:
 *  jpg
 *  jpeg
 *  gif
 *  png
 */
public class ImageStore {

  /**
   * All three purges run on the global session, with mode set to 1 before any of them: products,
   * then employees, then signatures.
   */
  static void purgeUnusedFiles(DbSession session) throws Exception {
    DbSession sessionGlobal = session.getGlobalSession();
    sessionGlobal.mode = 1;
    purgeProductFiles(sessionGlobal);
    purgeEmployeeFiles(sessionGlobal);
    purgeSignatureFiles(sessionGlobal);
  }

  public FileDocument getSignature(DbSession session, long idEmpleado) throws AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.verificar(session, 0);
      FileDocument firma = loadSignature(session, idEmpleado);
      DbHelper.finish(session);
      return firma;
    } catch (Exception e) {
      throw DbHelper.wrapError(session, e);
    }
  }

  /**
   * Returns null, not an empty document, when no file exists under any supported extension; the
   * get methods pass that null on to their caller.
   */
  static FileDocument loadImageFile(DbSession session, String filenameWithouExtension) throws Exception {
    // Cargar el archivo del disco duro
    File f = findImageFile(session, filenameWithouExtension);
    if (f == null) return null;
    FileDocument doc = new FileDocument();
    doc.loadFrom(f);
    return doc;
  }

  /**
   * Looks for the file as .jpg, then .png, then .gif and returns the first that exists, or null
   * when none does. A .jpeg file is never found.
   */
  static File findImageFile(DbSession session, String filenameWithouExtension) throws Exception {
    File f = new File(imageDir(session) + File.separator + filenameWithouExtension + ".jpg");
    if (!f.exists())
      f = new File(imageDir(session) + File.separator + filenameWithouExtension + ".png");
    if (!f.exists())
      f = new File(imageDir(session) + File.separator + filenameWithouExtension + ".gif");
    if (!f.exists())
      return null;
    return f;
  }

  static FileDocument loadSignature(DbSession session, long idEmpleado) throws Exception {
    return loadImageFile(session, "firma_" + idEmpleado + "_");
  }

  /**
   * Points the employee at a newly reserved file number. It then checks that the upload decodes,
   * scales to 160x160 and re-encodes in memory, and only after that writes the original bytes to
   * disk and commits. The re-encoded image is discarded, so the stored signature keeps the
   * uploaded size. The previous signature file stays on disk until purgeSignatureFiles removes it.
   */
  public long saveSignature(DbSession session, int idEmpleado, FileDocument firmaDoc) throws AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.verificar(session, 0);

      firmaDoc.validate();

      // Asegurarse de que el empleado sigue existiendo
      if (!EmpleadoDao.existsById(session, idEmpleado))
        throw new AppException("Ya NO EXISTE el empleado indicado.");

      long numArchivo;
      numArchivo = nextFileNumber(session);
      DbHelper.execute(session, "UPDATE Empleado SET nArchivoFirma=" + numArchivo + " WHERE id=" + idEmpleado);

      String extension;
      System.out.println("Pesa " + firmaDoc.data.length + " bytes.");

      extension = fileExtension(firmaDoc);
      String nombreImagen = imageDir(session) + File.separator + "firma_" + numArchivo + "_." + extension;

      // Comprobar que la imagen se puede leer y escribir en su formato
      BufferedImage image;
      try {
        // Any failure while decoding, scaling or re-encoding becomes one message naming the
        // extension.
        image = ImageIO.read(new ByteArrayInputStream(firmaDoc.data));
        image = Util.scaleImage(image, 160, 160);
        ImageIO.write(image, extension, new ByteArrayOutputStream());
      } catch (Exception e) {
        throw new AppException("No se pudo leer bien la imagen, quiz\u00e1 no sea una imagen " + extension.toUpperCase() + " v\u00e1lida.");
      }

      firmaDoc.saveTo(new File(nombreImagen));
      DbHelper.commit(session);
      return numArchivo;
    } catch (Exception e) {
      throw DbHelper.wrapError(session, e);
    }
  }

  public void deleteSignature(DbSession session, int idEmpleado) throws AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.verificar(session, 0);

      // Asegurarse de que el empleado sigue existiendo
      if (!EmpleadoDao.existsById(session, idEmpleado))
        throw new AppException("Ya NO EXISTE el empleado indicado.");

      removeSignatureFile(session, idEmpleado);
      DbHelper.commit(session);
    } catch (Exception e) {
      throw DbHelper.wrapError(session, e);
    }
  }

  static void removeSignatureFile(DbSession session, int idEmpleado) throws Exception {
    long numArchivo = DbHelper.query(session, "SELECT nArchivoFirma FROM Empleado WHERE id=" + idEmpleado).getLong(0, 0);

    // 0 means the employee has no signature, so there is nothing to delete or clear.
    if (numArchivo == 0) return;

    // Borrar el archivo del disco
    File f = findImageFile(session, "firma_" + numArchivo + "_");
    // A missing file does not stop the reference from being cleared.
    if (f != null) Util.deleteFile(f); 

    // Quitar la referencia en la base de datos
    DbHelper.execute(session, "UPDATE Empleado SET nArchivoFirma=0 WHERE Id=" + idEmpleado);

  }

  public FileDocument getProductImage(DbSession session, long idProducto) throws AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.verificar(session, 0);
      FileDocument productImage = loadProductImage(session, idProducto);
      DbHelper.finish(session);
      return productImage;
    } catch (Exception e) {
      throw DbHelper.wrapError(session, e);
    }
  }

  static FileDocument loadProductImage(DbSession session, long idProducto) throws Exception {
    return loadImageFile(session, "prod_" + idProducto + "_");
  }

  public FileDocument getProductMiniImage(DbSession session, long idProducto) throws AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.verificar(session, 0);
      FileDocument productMiniImage = loadProductMiniImage(session, idProducto);
      DbHelper.finish(session);
      return productMiniImage;
    } catch (Exception e) {
      throw DbHelper.wrapError(session, e);
    }
  }

  static FileDocument loadProductMiniImage(DbSession session, long idProducto) throws Exception {
    return loadImageFile(session, "prod-mini_" + idProducto + "_");
  }

  public void addProductImage(DbSession session, int idProducto, FileDocument productImage) throws AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.verificar(session, 0);

      productImage.validate();

      validateAndAddProductImage(session, idProducto, productImage);

      DbHelper.commit(session);
    } catch (Exception e) {
      throw DbHelper.wrapError(session, e);
    }
  }

  static void validateAndAddProductImage(DbSession session, int idProducto, FileDocument productImage) throws Exception {
    // Verificar que sea un producto.
    int tipo = ProductoDao.getProductType(session, idProducto);
    // Below 0 means the product no longer exists, above 0 a service or other concept; only 0 is
    // accepted.
    if (tipo < 0) throw new AppException("Ya NO EXISTE el producto indicado.");
    if (tipo > 0) throw new AppException("Ha seleccionado algo que no es un producto si no un servicio u otro concepto.");
    storeProductImage(session, idProducto, productImage);
  }

  static void storeProductImage(DbSession session, int idProducto, FileDocument productImage) throws Exception {
    // Normalises jpeg to jpg, because findImageFile and removeProductImageFiles only try .jpg,
    // .png and .gif.
    productImage.replaceExtension("jpeg", "jpg");

    // Reservar los números de archivo de las versiones normal y mini de la imagen
    long numArchivo;
    // Two separate numbers keep the full image and its thumbnail from sharing a file number, so
    // the purge can match each file to one column.
    numArchivo = nextFileNumber(session);

    long numArchivoMini;
    numArchivoMini = nextFileNumber(session);

    ProductoDao.addImage(session, idProducto, numArchivo, numArchivoMini);

    String extension;
    extension = fileExtension(productImage);

    String nombreImagen = imageDir(session) + File.separator + "prod_" + numArchivo + "_." + extension;
    String nombreImagenMini = imageDir(session) + File.separator + "prod-mini_" + numArchivoMini + "_." + extension;

    BufferedImage image;
    try {
      image = ImageIO.read(new ByteArrayInputStream(productImage.data));
      image = Util.scaleImage(image, 160, 160);
      ImageIO.write(image, extension, new ByteArrayOutputStream());
    } catch (Exception e) {
      throw new AppException("No se pudo leer bien la imagen, quiz\u00e1 no sea una imagen " + extension.toUpperCase() + " v\u00e1lida.");
    }
    // The full image is the uploaded bytes unchanged; only the thumbnail is the 160x160 version.
    productImage.saveTo(new File(nombreImagen));
    // Si es GIF, convertir la miniatura antes de escribirla
    if (extension.equalsIgnoreCase("gif")) ImageIO.write(Util.convertForGif(image), extension, new File(nombreImagenMini));
    // Si no, generar el mini de la misma imagen (a todo color)
    else ImageIO.write(image, extension, new File(nombreImagenMini));
  }

  /**
   * All ids are checked before any file is written, so one invalid entry leaves no images stored.
   * Each product then gets its own pair of numbers and its own copies of the same upload. Elements
   * must be Integer, and an empty vector commits without changes.
   */
  public void addProductImages(DbSession session, Vector idProductos, FileDocument productImage) throws AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.verificar(session, 0);

      productImage.validate();

      // Verificar de una vez que todos son productos y no servicios, antes de guardar ninguna imagen.
      for (int i = 0; i < idProductos.size(); i++) {
        int idProducto = (Integer)idProductos.get(i);
        int tipo = ProductoDao.getProductType(session, idProducto);
        if (tipo < 0) throw new AppException("Ya NO EXISTE el producto indicado (el seleccionado n\u00famero " + (i+1) + ")");
        if (tipo > 0)
          throw new AppException("Ha seleccionado algo que no es un producto si no un servicio u otro concepto (el seleccionado n\u00famero " + (i+1) + ")");
      }

      for (int i = 0; i < idProductos.size(); i++) {
        int idProducto = (Integer)idProductos.get(i);
        storeProductImage(session, idProducto, productImage);
      }

      DbHelper.commit(session);
    } catch (Exception e) {
      throw DbHelper.wrapError(session, e);
    }
  }

  public void deleteProductImage(DbSession session, int idProducto, int numero) throws AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.verificar(session, 0);

      // Asegurarse de que el producto sigue existiendo
      if (!ProductoDao.productExists(session, idProducto))
        throw new AppException("Ya NO EXISTE el producto indicado.");

      removeProductImageFiles(session, idProducto, numero);
      DbHelper.commit(session);
    } catch (Exception e) {
      throw DbHelper.wrapError(session, e);
    }
  }

  /**
   * Removes image number numero (1-based) of a product: its files under every supported extension,
   * its row, and the renumbering of later images so numbers stay consecutive. Renumbering runs
   * upward: removing 2 of 4 turns 3 into 2, then 4 into 3. Going downward would move 4 onto a 3
   * that still exists. imagenes is read before the delete, so its size still counts the removed
   * image.
   */
  static void removeProductImageFiles(DbSession session, int idProducto, int numero) throws Exception {
    Vector imagenes = ProductoDao.queryImageRecords(session, idProducto);
    // numero 1 is element 0. A numero outside 1..size makes Vector.get throw, and the caller
    // receives the wrapped error.
    ImageRecord ie = (ImageRecord)imagenes.get(numero-1);

    // Borrar los archivos del disco duro
    Util.deleteFileAt(imageDir(session) + File.separator + "prod_" + ie.archivo + "_.jpg");
    // Every extension findImageFile looks for is tried, since the row gives only the numbers.
    Util.deleteFileAt(imageDir(session) + File.separator + "prod-mini_" + ie.archivoMini + "_.jpg");
    Util.deleteFileAt(imageDir(session) + File.separator + "prod_" + ie.archivo + "_.png");
    Util.deleteFileAt(imageDir(session) + File.separator + "prod-mini_" + ie.archivoMini + "_.png");
    Util.deleteFileAt(imageDir(session) + File.separator + "prod_" + ie.archivo + "_.gif");
    Util.deleteFileAt(imageDir(session) + File.separator + "prod-mini_" + ie.archivoMini + "_.gif");

    // Borrar el registro de la base de datos
    DbHelper.execute(session, "DELETE FROM ImagenProducto WHERE IdProducto=" + idProducto + " AND Numero=" + numero);

    // Hacer corridas las otras imágenes del mismo producto
    for (int i = numero+1; i <= imagenes.size(); i++)
      DbHelper.execute(session, "UPDATE ImagenProducto SET Numero=Numero-1 WHERE IdProducto=" + idProducto + " AND Numero=" + i);

    // Si originalmente se leyó 1 imagen entonces éste era el único registro,
    // así que debemos marcar el producto como "Sin imágenes".
    if (imagenes.size() == 1) {
      // A size of 1 means the image just deleted was the product's last, so both the table flag
      // and the in-memory copy are cleared.
      DbHelper.execute(session, "UPDATE Producto SET tieneImagen=0 WHERE id=" + idProducto);
      ProductMemSync.updateImageFlag(session, idProducto, 0);
    }
  }

  public FileDocument getEmployeeImage(DbSession session, long idEmpleado) throws AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.verificar(session, 0);
      FileDocument empImage = loadEmployeeImage(session, idEmpleado);
      DbHelper.finish(session);
      return empImage;
    } catch (Exception e) {
      throw DbHelper.wrapError(session, e);
    }
  }

  static FileDocument loadEmployeeImage(DbSession session, long idEmpleado) throws Exception {
    return loadImageFile(session, "emp_" + idEmpleado + "_");
  }

  public FileDocument getEmployeeMiniImage(DbSession session, long idEmpleado) throws AppException {
    try {
      DbHelper.beginRead(session);
      Permisos.verificar(session, 0);
      FileDocument empMiniImage = loadEmployeeMiniImage(session, idEmpleado);
      DbHelper.finish(session);
      return empMiniImage;
    } catch (Exception e) {
      throw DbHelper.wrapError(session, e);
    }
  }

  static FileDocument loadEmployeeMiniImage(DbSession session, long idEmpleado) throws Exception {
    return loadImageFile(session, "emp-mini_" + idEmpleado + "_");
  }

  /**
   * Same flow as storeProductImage, for employees and without the GIF conversion. The full image
   * keeps the uploaded bytes, and the thumbnail is the 160x160 version.
   */
  public void addEmployeeImage(DbSession session, int idEmpleado, FileDocument empImage) throws AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.verificar(session, 0);

      empImage.validate();

      // Asegurarse de que el empleado sigue existiendo
      if (!EmpleadoDao.existsById(session, idEmpleado))
        throw new AppException("Ya NO EXISTE el empleado indicado.");

      // Reservar los números de archivo de las versiones normal y mini de la imagen
      long numArchivo;
      numArchivo = nextFileNumber(session);

      long numArchivoMini;
      numArchivoMini = nextFileNumber(session);

      EmpleadoDao.insertImagen(session, idEmpleado, numArchivo, numArchivoMini);

      System.out.println("Pesa " + empImage.data.length + " bytes.");
      String extension;
      extension = fileExtension(empImage);

      String nombreImagen = imageDir(session) + File.separator + "emp_" + numArchivo + "_." + extension;
      String nombreImagenMini = imageDir(session) + File.separator + "emp-mini_" + numArchivoMini + "_." + extension;

      BufferedImage image;
      try {
        image = ImageIO.read(new ByteArrayInputStream(empImage.data));
        image = Util.scaleImage(image, 160, 160);
        ImageIO.write(image, extension, new ByteArrayOutputStream());
      } catch (Exception e) {
        throw new AppException("No se pudo leer bien la imagen, quiz\u00e1 no sea una imagen JPG o PNG v\u00e1lida.");
      }
      empImage.saveTo(new File(nombreImagen));
      ImageIO.write(image, extension, new File(nombreImagenMini));

      DbHelper.commit(session);
    } catch (Exception e) {
      throw DbHelper.wrapError(session, e);
    }
  }

  public void deleteEmployeeImage(DbSession session, int idEmpleado, int numero) throws AppException {
    try {
      DbHelper.beginWrite(session);
      Permisos.verificar(session, 0);

      // Asegurarse de que el empleado sigue existiendo
      if (!EmpleadoDao.existsById(session, idEmpleado))
        throw new AppException("Ya NO EXISTE el empleado indicado.");

      removeEmployeeImageFiles(session, idEmpleado, numero);
      DbHelper.commit(session);
    } catch (Exception e) {
      throw DbHelper.wrapError(session, e);
    }
  }

  /**
   * Same contract as removeProductImageFiles: numero is 1-based and later images move down by one.
   * There is no per-employee image flag to clear.
   */
  static void removeEmployeeImageFiles(DbSession session, int idEmpleado, int numero) throws Exception {
    Vector imagenes = EmpleadoDao.queryImagenes(session, idEmpleado);
    ImageRecord ie = (ImageRecord)imagenes.get(numero-1);

    // Borrar los archivos del disco duro
    Util.deleteFileAt(imageDir(session) + File.separator + "emp_" + ie.archivo + "_.jpg");
    Util.deleteFileAt(imageDir(session) + File.separator + "emp-mini_" + ie.archivoMini + "_.jpg");
    Util.deleteFileAt(imageDir(session) + File.separator + "emp_" + ie.archivo + "_.png");
    Util.deleteFileAt(imageDir(session) + File.separator + "emp-mini_" + ie.archivoMini + "_.png");

    // Borrar el registro de la base de datos
    DbHelper.execute(session, "DELETE FROM ImagenEmpleado WHERE IdEmpleado=" + idEmpleado + " AND Numero=" + numero);

    // Hacer corridas las otras imágenes del mismo empleado
    for (int i = numero+1; i <= imagenes.size(); i++) {
      // Ascending order matters because each UPDATE moves a number onto the one freed by the step
      // before. Deleting 1 of 3 makes 2 become 1, then 3 become 2.
      DbHelper.execute(session, "UPDATE ImagenEmpleado SET Numero=Numero-1 WHERE IdEmpleado=" + idEmpleado + " AND Numero=" + i);
    }
  }

  /**
   * Deletes every file in the image directory whose number appears in activos; the elements must
   * be Long. Names that do not parse give -1, so they are removed only if -1 is in the list.
   */
  static void deleteOrphanFiles(DbSession session, Vector activos) throws Exception {
    long numArchivo;

    File dir = new File(imageDir(session));
    File[] files = dir.listFiles();
    // Borrar los archivos cuyo número esté en la lista recibida
    for (File archivo : files) {
      numArchivo = parseFileId(archivo.getName());
      for (int i = 0; i < activos.size(); i++) {
        if (numArchivo == (Long)activos.get(i)) {
          archivo.delete();
          break;
        }
      }
    }
  }

  /**
   * Reads the number from names shaped "<prefix>_<n>_.<ext>". "prod-mini_17_.jpg" splits into
   * "prod-mini", "17" and ".jpg", giving 17. The trailing underscore is what yields three parts;
   * "prod_17.jpg" splits into two and returns -1.
   */
  static long parseFileId(String name) {
    String[] nombre = name.split("_");
    if (nombre.length < 3) return -1; // Desconocido
    return Util.parseLong(nombre[1]);
  }

  /**
   * One counter serves product images, thumbnails, employee images and signatures, so numbers
   * under different prefixes do not collide. That is why the purge methods can match a file to a
   * row by number alone. The increment comes before the read, both inside the caller's write
   * transaction: with NArchivoActual at 41 the call returns 42.
   */
  static long nextFileNumber(DbSession session) throws Exception {
    DbHelper.execute(session, "UPDATE Valores SET NArchivoActual=NArchivoActual+1");
    return (Long)DbHelper.queryValue(session, "SELECT NArchivoActual FROM Valores");
  }

  /**
   * Reconciles ImagenProducto with the prod_ and prod-mini_ files in both directions. IDsImgProd
   * and archivos are filled together, so index i of one describes index i of the other, and step 2
   * relies on that pairing.
   */
  private static void purgeProductFiles(DbSession session) throws Exception {
    // Asegurarse de que exista el directorio de IMG
    Util.ensureDir("datos" + File.separator + "emp_" + session.companyRut + File.separator + "img");

    // Obtener la lista de IDs de imágenes de productos
    DataTable imagenes = DbHelper.query(session,
        "SELECT IdProducto, Numero, NArchivo, NArchivoMini FROM ImagenProducto ORDER BY IdProducto, Numero DESC");

    // Listar el directorio y procesar el listado para generar un arreglo de archivos
    Vector IDsImgProd = new Vector();
    Vector archivos = new Vector();
    long numArchivo;

    // Generar un arreglo con el nombre de todos los archivos y su ID de imágenes a productos
    File[] files = new File(imageDirFor(session.companyRut)).listFiles();
    // Util.ensureDir above keeps listFiles from returning null for a missing directory, which
    // would make this loop throw.
    for (File archivo : files) {
      if (!(archivo.getName().toLowerCase().startsWith("prod_") || archivo.getName().toLowerCase().startsWith("prod-mini_")))
        continue;

      // Obtener el ID de la imagen
      numArchivo = parseFileId(archivo.getName());

      // Agregar el ID al listado de archivos encontrados
      IDsImgProd.add(numArchivo);
      archivos.add(archivo);
    }

    // Paso 1. Eliminar los registros cuyas imágenes falten en el disco duro.
    int idProducto;
    int numero;
    // Rows come ordered by Numero DESC within each product. removeProductImageFiles shifts down
    // only the higher numbers of the same product, so it never moves a row still waiting in this
    // snapshot. With images 1..3 where 2 and 3 lack files, 3 is removed first, then 2, and both
    // Numero values still match the table.
    for (int i = 0; i < imagenes.rowCount(); i++) {
      idProducto = imagenes.getInt(i, 0);
      numero = imagenes.getInt(i, 1);
      numArchivo = imagenes.getLong(i, 2);
      // A row is dropped when either its full or its thumbnail number has no file;
      // removeProductImageFiles then deletes whichever file remains.
      long numArchivoMini = imagenes.getLong(i, 3);

      // Si falta su imagen de éste registro eliminarlo
      if (!(Util.contains(numArchivo, IDsImgProd) && Util.contains(numArchivoMini, IDsImgProd)))
        removeProductImageFiles(session, idProducto, numero);
    }

    // Paso 2. Eliminar las imágenes que no tienen registro en la base de datos.
    for (int i = 0; i < IDsImgProd.size(); i++) {
      numArchivo = (Long)IDsImgProd.get(i);

      // Buscar si está presente en la base de datos
      boolean registroEncontrado = false;
      for (int j = 0; j < imagenes.rowCount(); j++) {
        long numArchivoRegistro = imagenes.getLong(j, 2);
        long numArchivoMini = imagenes.getLong(j, 3);
        // A file counts as used if its number matches either column, whether its prefix is prod_
        // or prod-mini_.
        if (numArchivo == numArchivoRegistro || numArchivo == numArchivoMini) {
          registroEncontrado = true;
          break;
        }
      }
      if (!registroEncontrado) ((File)archivos.get(i)).delete();
    }
  }

  /**
   * Same reconciliation as purgeProductFiles, for ImagenEmpleado and the emp_ and emp-mini_ files,
   * with Numero DESC for the same reason.
   */
  private static void purgeEmployeeFiles(DbSession session) throws Exception {
    // Asegurarse de que exista el directorio de IMG
    Util.ensureDir("datos" + File.separator + "emp_" + session.companyRut + File.separator + "img");

    // Obtener la lista de IDs de imágenes de empleados
    DataTable imagenes = DbHelper.query(session,
        "SELECT IdEmpleado, Numero, NArchivo, NArchivoMini FROM ImagenEmpleado ORDER BY IdEmpleado, Numero DESC");

    // Listar el directorio y procesar el listado para generar un arreglo de archivos
    Vector IDsImgEmp = new Vector();
    Vector archivos = new Vector();
    long numArchivo;

    // Generar un arreglo con el nombre de todos los archivos y su ID de imágenes a empleados
    File[] files = new File(imageDirFor(session.companyRut)).listFiles();
    for (File archivo : files) {
      if (!(archivo.getName().toLowerCase().startsWith("emp_") || archivo.getName().toLowerCase().startsWith("emp-mini_")))
        continue;

      // Obtener el ID de la imagen
      numArchivo = parseFileId(archivo.getName());

      // Agregar el ID al listado de archivos encontrados
      IDsImgEmp.add(numArchivo);
      archivos.add(archivo);
    }

    // Paso 1. Eliminar los registros cuyas imágenes falten en el disco duro.
    int idEmpleado;
    int numero;
    for (int i = 0; i < imagenes.rowCount(); i++) {
      idEmpleado = imagenes.getInt(i, 0);
      numero = imagenes.getInt(i, 1);
      numArchivo = imagenes.getLong(i, 2);
      long numArchivoMini = imagenes.getLong(i, 3);

      // Si falta su imagen de éste registro eliminarlo
      if (!(Util.contains(numArchivo, IDsImgEmp) && Util.contains(numArchivoMini, IDsImgEmp)))
        removeEmployeeImageFiles(session, idEmpleado, numero);
    }

    // Paso 2. Eliminar las imágenes que no tienen registro en la base de datos.
    for (int i = 0; i < IDsImgEmp.size(); i++) {
      numArchivo = (Long)IDsImgEmp.get(i);

      // Buscar si está presente en la base de datos
      boolean registroEncontrado = false;
      for (int j = 0; j < imagenes.rowCount(); j++) {
        long numArchivoRegistro = imagenes.getLong(j, 2);
        long numArchivoMini = imagenes.getLong(j, 3);
        if (numArchivo == numArchivoRegistro || numArchivo == numArchivoMini) {
          registroEncontrado = true;
          break;
        }
      }
      if (!registroEncontrado) ((File)archivos.get(i)).delete();
    }
  }

  /**
   * Reconciles Empleado.NArchivoFirma with the firma_ files. Employees with NArchivoFirma 0
   * usually fail the contains check and reach removeSignatureFile, which returns at once for 0. A
   * file left behind when saveSignature gave an employee a new number has no row and is deleted in
   * step 2.
   */
  private static void purgeSignatureFiles(DbSession session) throws Exception {
    // Asegurarse de que exista el directorio de IMG
    Util.ensureDir("datos" + File.separator + "emp_" + session.companyRut + File.separator + "img");

    // Obtener la lista de IDs de firmas de empleados
    DataTable registros = DbHelper.query(session, "SELECT id, NArchivoFirma FROM Empleado ORDER BY Id, NArchivoFirma");

    // Listar el directorio y procesar el listado para generar un arreglo de archivos
    Vector IDsImgEmp = new Vector();
    Vector archivos = new Vector();
    long numArchivo;

    // Generar un arreglo con el nombre de todos los archivos y su ID de firmas a empleados
    File[] files = new File(imageDirFor(session.companyRut)).listFiles();
    for (File archivo : files) {
      if (!archivo.getName().toLowerCase().startsWith("firma_")) continue;

      // Obtener el ID de la imagen
      numArchivo = parseFileId(archivo.getName());
      // Agregar el ID al listado de archivos encontrados
      IDsImgEmp.add(numArchivo);
      archivos.add(archivo);
    }

    // Paso 1. Eliminar los registros cuyas imágenes falten en el disco duro.
    int idEmpleado;
    for (int i = 0; i < registros.rowCount(); i++) {
      idEmpleado = registros.getInt(i, 0);
      numArchivo = registros.getLong(i, 1);

      // Si falta su imagen de éste registro eliminarlo
      if (!Util.contains(numArchivo, IDsImgEmp))
        removeSignatureFile(session, idEmpleado);
    }

    // Paso 2. Eliminar las imágenes que no tienen registro en la base de datos.
    for (int i = 0; i < IDsImgEmp.size(); i++) {
      numArchivo = (Long)IDsImgEmp.get(i);

      // Buscar si está presente en la base de datos
      boolean registroEncontrado = false;
      for (int j = 0; j < registros.rowCount(); j++) {
        if (numArchivo == registros.getLong(j, 1)) {
          registroEncontrado = true;
          break;
        }
      }
      // Si no se ha encontrado el registro, borrar el archivo.
      if (!registroEncontrado) ((File)archivos.get(i)).delete();
    }

  }


  private static String fileExtension(FileDocument doc) throws AppException {
    // Takes the text after the last dot in lower case, with jpeg given as jpg: "logo.PNG" gives
    // "png", and a name with no dot gives the whole name. A separator in the result is rejected so
    // the extension cannot add a path component to the built file name.
    String extension = doc.fileName.substring(doc.fileName.lastIndexOf(".")+1).toLowerCase();
    if (extension.equals("jpeg")) extension = "jpg";
    if (extension.indexOf('/') >= 0 || extension.indexOf('\\') >= 0 || extension.indexOf(File.separatorChar) >= 0)
      throw new AppException("El nombre del archivo de imagen no es v\u00e1lido.");
    return extension;
  }

  static String imageDir(DbSession session) {
    return imageDirFor(session.companyRut);
  }

  /**
   * Relative to the working directory: empresa "3" gives datos/emp_3/img where the separator is
   * '/'.
   */
  static String imageDirFor(String empresa) {
    return "datos" + File.separator + "emp_" + empresa + File.separator + "img";
  }

}
