package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import reutil.Util;

/** Acceso a datos de productos (importación, precios, stock, imágenes y códigos). */
public class ProductoDao {

  /** Importa archivo con productos (products), ingresando aquellos no existentes en el sistema
      (según código o descripción), usando por defecto la clasificación (idDefExt), categoría
      (idDef) y subcategoría (subCategory) indicadas. plp es la lista de precios base donde se
      guarda el precio indicado.
      Si btpreciocon, el costo del archivo viene con impuesto.
      bwprecio indica si el precio para la lista de precios viene con impuesto.
      Si bwact, al encontrar producto lo actualiza con datos en archivo (datos, clasificación,
      categoría y, si bwgactcosto, costo del proveedor).
      Si bwgactprecvarios, guarda el precio de productos existentes en la lista de precios.
      Si bwgimpuadic, actualiza los impuestos adicionales de productos existentes.
      Si bwgguardacambiocosto, actualiza el costo de productos existentes y guarda una
      corrección de costo con los datos del archivo.
      Si bwborraotros, procesa los productos no existentes en archivo.
      Si bodega es distinta de -1, ingresa en ella el stock indicado en archivo. */
  public void importProducts(reutil.DbSession s, Vector products, int idDefExt,
    int idDef, int subCategory, int plp, int bodega, boolean btpreciocon,
  boolean bwprecio, boolean bwgguardacambiocosto, boolean bwgactcosto, boolean bwgactprecvarios,
  boolean bwgimpuadic, boolean bwact, boolean bwborraotros)
      throws reutil.AppException {
    try {
      // All rows share one write session. Any exception skips endWrite and is converted by
      // toAppException.
      reutil.DbHelper.beginWrite(s);

      reutil.Permisos.check(s,0);

        // Id de productos pre-existentes y guardados en archivo:
      Vector idsProductsExisting = new Vector();

      // Configuración de precios:
      facturacion.ent.CompanySettings configuracionPrecios=ValoresDao.loadConfigPrecios(s);
      // Redondeos:
      Vector redondeos=RoundingDao.queryRoundings(s);

      // Porcentage IVA:
      BigDecimal ivaPorc=ValoresDao.loadPorcIva(s);
      int nDecPreciosCalculados=ValoresDao.loadNDecPreciosCalculados(s);

      // Chequea lista de precio base:
      facturacion.ent.PriceList plist=PriceListService.loadPriceListById(s,plp,false);
      if (plist==null) throw new reutil.AppException("YA NO EXISTE la lista de precios indicada");
      if (plist.type!=facturacion.ent.PriceList.BASE_TYPE)
        throw new reutil.AppException("YA NO EXISTE la lista de precios indicada");

      // Chequea bodega indicada:
      if (BodegaService.loadBodega(s,bodega)==null) throw new reutil.AppException("YA NO EXISTE la bodega indicada");

      // Chequea clasificación y categoría:
      if (idDef!=-1) {
        if (CategoryStore.findCategoryById(s,idDef).classification!=idDefExt)
          throw new reutil.AppException("Favor revise clasificación y categoría indicada, pues no se correlacionan");
        if (subCategory!=-1 && SubCategoryService.findSubCategory(s,subCategory).categoryId!=idDef)
          throw reutil.AppException.categoryMismatch();
      }

      // Para cada producto, ingresa o actualiza los datos:
      BigDecimal dbl;
      for (int i=0;i<products.size();i++) {
        facturacion.ent.ImportRow product=(facturacion.ent.ImportRow)products.get(i);
        product.normalize();

        facturacion.ent.Product material=new facturacion.ent.Product();
        material.active=1;
        material.sellable=1;
        material.code=product.code;
        material.shortName=product.shortName;
        material.description=product.description;
        material.alternateDescription=product.alternateDescription;
        material.observation=product.observation;
        material.tracksStock=1;
        material.taxInfo=product.taxInfo;
        material.margin=BigDecimal.ONE;
        if (product.taxName.length()!=0) {
          facturacion.ent.Impuesto imp=TaxDataAccess.loadTaxByName(s,product.taxName);
          if (imp==null)
            throw new reutil.AppException("No hay impuesto adicional registrado de nombre '"+product.taxName+"'");
          material.taxInfo.taxes.add(imp);
        }

        // Costo o precio (de buscar):
        if (product.margin!=null && product.margin.compareTo(BigDecimal.ONE)>0) {
            // Correlaciona el dato con el impuesto defecto:
          if (btpreciocon) {
            dbl=new BigDecimal(100).add(ivaPorc);
            if (facturacion.config.Configuracion.extraTaxEnabled && material.taxInfo.taxes.size()>0) {
              facturacion.ent.Impuesto imp=TaxDataAccess.loadTax(s,((facturacion.ent.Impuesto)material.taxInfo.taxes.get(0)).id);
              dbl=dbl.add(imp.rate);
            }
            // Converts a tax-inclusive file value to net by dividing by 100 plus the VAT rate
            // plus, when extra taxes are enabled, the rate of the first extra tax. With VAT 19 and
            // no extra tax, 119 becomes 119*100/119 = 100. Rounding mode 4 is
            // BigDecimal.ROUND_HALF_UP.
            material.margin=product.margin.multiply(new BigDecimal(100)).divide(dbl,nDecPreciosCalculados,4);
          }
          else material.margin=product.margin;
          material.cost=material.margin;
        }

        // Valida nombre de marca, si no existe la registra:
        if (product.brandName.length()!=0) {
          facturacion.ent.Brand marca=UnitService.loadUnitByShortName(s,product.brandName);
          if (marca!=null) material.brand=marca;
          else {
            marca=new facturacion.ent.Brand();
            material.brand=marca;
            marca.name=marca.shortName=product.brandName;
            // Unknown brand names are registered, so the product always receives a brand record.
            marca.id=UnitService.insertUnit(s,marca);
          }
        }

        // Busca producto existente por código o descripción:
        facturacion.ent.Product materialByCod;
        // Products are matched by code when the row has one, otherwise by description.
        if (material.code.length()!=0) materialByCod=findProductoByCodigo(s,material.code);
        else materialByCod=findProductoByDescripcion(s,material.description);
        
        // Chequea categoría:
        int idDefTem=idDef;
        int subCat=subCategory;
        // The category is resolved by name only when no category was fixed by the caller and the
        // row is new or bwact is set. A "* sin clasificar *" name, in any letter case, counts as
        // having no category, and unknown names are created under idDefExt.
        if ((materialByCod==null || bwact) && idDefTem==-1 && product.categoryName.length()!=0
				  && !product.categoryName.equalsIgnoreCase("* sin clasificar *")) {
          // Determina categoría:
          facturacion.ent.Category2 categoria=CategoryStore.findByNameAndClassification(s,product.categoryName,idDefExt);
          if (categoria!=null) idDefTem=categoria.id;
          else {
            categoria=new facturacion.ent.Category2();
            categoria.name=product.categoryName;
            categoria.classification=idDefExt;
            CategoryStore.insertCategory(s,categoria);
            idDefTem=categoria.id;
          }

          // Determina subcategoría:
          if (product.subCategoryName.length()!=0 
					&& !product.subCategoryName.equalsIgnoreCase("* sin clasificar *")) {
            facturacion.ent.Category cat=SubCategoryService.findByName(s,product.subCategoryName,idDefTem);
            if (cat!=null) subCat=cat.id;
            else {
              cat=new facturacion.ent.Category();
              cat.name=product.subCategoryName;
              cat.categoryId=idDefTem;
              SubCategoryService.insertSubCategory(s,cat);
              subCat=cat.id;
            }
          }
        }
        // When a category is known but no subcategory, the category's unclassified subcategory is
        // used.
        if (idDefTem!=-1 && subCat==-1) {
          facturacion.ent.Category subCat2=SubCategoryService.findUnclassified(s,idDefTem);
          subCat=subCat2.id;
        }

        // Actualiza o ingresa el material:
        if (materialByCod!=null) {
          product.matched=true;
          idsProductsExisting.add(Integer.valueOf(materialByCod.id));
          // Non-empty file fields overwrite stored values. Empty ones keep what the product
          // already has.
          if (material.description.length()!=0) materialByCod.description=material.description;
          if (material.alternateDescription.length()!=0) materialByCod.description=material.alternateDescription;
          if (material.shortName.length()!=0) materialByCod.shortName=material.shortName;
          if (material.brand.id!=0) materialByCod.brand=material.brand;
          if (material.observation.length()!=0) materialByCod.observation=material.observation;
          if (bwgimpuadic) materialByCod.taxInfo=material.taxInfo;
          // The file cost becomes the product margin only when cost changes are recorded.
          if (bwgguardacambiocosto && material.margin!=null) materialByCod.margin=material.margin;
          
          if (bwgimpuadic) materialByCod.taxInfo=material.taxInfo;
          if (bwgguardacambiocosto && material.margin!=null) materialByCod.margin=material.margin;

          // Actualiza el producto existente:
          if (bwact) {
            // Without bwact the copied fields are not saved here. materialByCod.taxInfo still
            // feeds the price calculation at the list price step.
            updateProductRecord(s,materialByCod);

            // Determina categoría:
            if (idDefTem!=-1) reasignarCategorias(s,Util.singleton(materialByCod.id),idDefExt,idDefTem,subCat);
            
            // Chequea proveedor, luego guarda su costo si se indica:
            if (product.supplierName.length()!=0) {
              int idprove=ProveedorDao.queryIdByNombre(s,product.supplierName);
              if (idprove==-1) idprove=ProveedorDao.queryIdByNombreCorto(s,product.supplierName);
              // A supplier name that matches neither a full nor a short name aborts the whole
              // import.
              if (idprove==-1) throw new reutil.AppException("NO EXISTE proveedor registrado de nombre: "+product.supplierName);
              if (idprove!=-1 && material.cost.compareTo(BigDecimal.ONE)>0) {
                facturacion.ent.ProductoCambio produ=new facturacion.ent.ProductoCambio();
                produ.cost=material.cost;
                if (bwgactcosto) {
                  // Correlaciona el dato con el impuesto defecto:
                  dbl=new BigDecimal(100).add(ivaPorc);
                  // This divisor holds only 100 plus VAT, with no extra tax, so the supplier cost
                  // can differ from material.cost when the product carries an extra tax.
                  if (btpreciocon)
                      produ.cost=product.margin.multiply(new BigDecimal(100))
												.divide(dbl,nDecPreciosCalculados,4);
                  else produ.cost=product.margin;
                  produ.productId=materialByCod.id;
                  produ.supplierId=idprove;
                  // For an existing product the supplier cost is written only when bwgactcosto is
                  // set.
                  upsertProveProd(s,produ);
                }
              }
            }
          }

          // Guarda precio en la lista de precio:
          if (bwgactprecvarios) {
            setPriceListEntry(s,configuracionPrecios,redondeos,materialByCod.id,plp,product
              .price,bwprecio,materialByCod.taxInfo,ivaPorc,
              nDecPreciosCalculados);
          }

          // Id material:
          product.id=materialByCod.id;
        }

        // Si no existe, lo agrega:
        else {
            // Sin subcategoría, usa la subcategoría sin clasificar de la categoría:
          if (idDefTem!=-1 && subCat==-1) {
            facturacion.ent.Category subCat2=SubCategoryService.findUnclassified(s,idDefTem);
            subCat=subCat2.id;
          }

            // Inserta el material:
          material.id=insertProduct(s,material,idDefTem,subCat);

          // Usa el id indicado en archivo:
          if (product.id>0) {
            // The generated id is replaced by the file id before prices, the supplier link and the
            // id list are written, so all of them refer to the final id.
            reutil.DbHelper.execute(s,"UPDATE Producto SET id="+product.id+" WHERE id="+material.id);
            material.id=product.id;
          }
          else product.id=material.id;
          // Every matched or inserted id is collected here, and the bwborraotros step treats every
          // product not in this list as missing from the file.
          idsProductsExisting.add(Integer.valueOf(material.id));

          // Guarda precios para la lista de precio:
          setPriceListEntry(s,configuracionPrecios,redondeos,material.id,plp,
              product.price,bwprecio,material.taxInfo,ivaPorc,
              nDecPreciosCalculados);

          // Almacena costo si dato ingresado en archivo:
          if (product.supplierName.length()!=0) {
            int idprove=ProveedorDao.queryIdByNombre(s,product.supplierName);
            if (idprove==-1) idprove=ProveedorDao.queryIdByNombreCorto(s,product.supplierName);
            if (idprove==-1) throw new reutil.AppException("NO EXISTE proveedor registrado de nombre: "+product.supplierName);
            if (idprove!=-1 && material.cost.compareTo(BigDecimal.ONE)>0) {
              facturacion.ent.ProductoCambio produ=new facturacion.ent.ProductoCambio();
              produ.cost=material.cost;

              // Correlaciona el dato con el impuesto defecto:
              dbl=new BigDecimal(100).add(ivaPorc);
              if (btpreciocon)
                produ.cost=product.margin.multiply(new BigDecimal(100))
										.divide(dbl,nDecPreciosCalculados,4);
              else produ.cost=product.margin;
              produ.productId=material.id;
              produ.supplierId=idprove;

              // Agrega la relación proveedor-producto si no existe:
              String sql1="SELECT * FROM ProveProd WHERE idProducto="+produ.productId+" AND idProveedor="+produ.supplierId;
              // For a new product the supplier link is inserted only when no ProveProd row exists
              // yet for that pair. An existing link is left unchanged.
              if (!reutil.DbHelper.exists(s,sql1)) insertProveProd(s,produ);
            }
          }

        }
      }

      // Procesa los productos que no vienen en el archivo de entrada:
      if (bwborraotros) {

        // Ordena el id de los productos presentes en el archivo:
        Util.removeDuplicates(idsProductsExisting);
        // binarySearch only gives correct answers on a sorted array; a negative result means the
        // id was not in the file.
        int[] idSort=Util.toIntArray(idsProductsExisting);
        Arrays.sort(idSort);

        // Recopila los id de productos (tipo 0) ausentes del archivo:
        Vector lista=new Vector();
        // Only type 0 products are candidates; other types are never passed on even if absent from
        // the file.
        reutil.DataTable todos=reutil.DbHelper.queryTable(s,"SELECT id FROM Producto WHERE tipo=0");
        for (int i=0;i<todos.rowCount();i++) {
          int id=todos.getInt(i,0);
          if (Arrays.binarySearch(idSort,id)<0) lista.add(Integer.valueOf(id));
        }

        deactivateIfNoStock(s,lista);
      }

      // Ingresa el stock del archivo en la bodega indicada:
      if (bodega!=-1) {
        facturacion.ent.InventoryCount inventario=new facturacion.ent.InventoryCount();
        inventario.date=new reutil.DateValue();
        inventario.observation="Stock importado de archivo.";
        for (int i=0;i<products.size();i++) {
          facturacion.ent.ImportRow product=(facturacion.ent.ImportRow)products.get(i);
          // Every processed row has its id set by now. A line is added only when the row carries a
          // stock value.
          if (product.stock!=null && product.id!=0) {
            facturacion.ent.InventoryLine linea=new facturacion.ent.InventoryLine();
            linea.productId=product.id;
            linea.warehouseId=bodega;
            linea.quantity=product.stock;
            inventario.addLine(linea);
          }
        }

        // Guarda sólo si existen productos con stock:
        if (inventario.lines.size()>0) InventoryCountService.insertCount(s,inventario,-1);
      }

      // Registra cambio en costo si dato en archivo:
      if (bwgguardacambiocosto) {
        facturacion.ent.ActualizacionPrecio correc=new facturacion.ent.ActualizacionPrecio();
        correc.date=new reutil.DateValue();
        correc.observation="Corrección importada de archivo.";
        correc.user="ADMIN";
        for (int i=0;i<products.size();i++) {
          facturacion.ent.ImportRow product=(facturacion.ent.ImportRow)products.get(i);
          // Correction lines are only made for rows that matched an existing product, so newly
          // inserted products never get one. With VAT 19, a gross 119 gives net 100, and a net 100
          // gives gross 119.
          if (product.margin!=null && product.margin.compareTo(BigDecimal.ONE)>0 && product.matched && product.id!=0) {
            facturacion.ent.DetalleCorreccion linea=new facturacion.ent.DetalleCorreccion();
            linea.productId=product.id;
            dbl=new BigDecimal(100).add(ivaPorc);
            if (btpreciocon) {
              linea.costNet=product.margin.multiply(new BigDecimal(100)).divide(dbl,nDecPreciosCalculados,4);
              linea.costGross=product.margin;
            }
            else {
              linea.costNet=product.margin;
              linea.costGross=product.margin.multiply(dbl).divide(new BigDecimal(100),nDecPreciosCalculados,4);
            }
            correc.addLine(linea);
          }
        }
        // No cost correction is stored when no matched row has a cost above 1.
        if (correc.lines.size()>0) CorreccionCostoDao.saveRecord(s,correc);
      }

      reutil.DbHelper.endWrite(s);
    } catch (Exception e) { throw reutil.DbHelper.toAppException(s,e); }
  }

  /** Agrega (o reemplaza) precio (con o sin impuesto) a la lista de precios indicada
      (plp) para el producto idprod.
      Llamado desde importProducts(). */
  private static void setPriceListEntry(reutil.DbSession s, facturacion.ent.CompanySettings conPreco,
      Vector redondeos, int idprod, int plp, BigDecimal precio, boolean btpreciocon,
      facturacion.ent.InfoImpuestosProducto infoImpuestos, BigDecimal ivaPorc,
      int nDecPreciosCalculados) throws reutil.AppException, SQLException {

    // A null price leaves the price list untouched. Prices below 1 are stored as 1 both with and
    // without tax.
    if (precio==null) return;
    BigDecimal precioSinImpues=precio, dbl;
    BigDecimal precioConImpues=precio;
    if (precio.compareTo(BigDecimal.ONE)<0) precioConImpues=precioSinImpues=BigDecimal.ONE;
    else if (infoImpuestos.mode==0) {

      // Correlaciona el dato con el impuesto defecto:
      dbl=new BigDecimal(100).add(ivaPorc);
      // Only the first extra tax of the product is added, and only when extra taxes are enabled.
      if (facturacion.config.Configuracion.extraTaxEnabled && infoImpuestos.taxes.size()>0) {
        facturacion.ent.Impuesto imp=TaxDataAccess.loadTax(s,((facturacion.ent.Impuesto)infoImpuestos.taxes.get(0)).id);
        dbl=dbl.add(imp.rate);
      }
      if (btpreciocon)
        precioSinImpues=precioConImpues.multiply(new BigDecimal(100))
							.divide(dbl,nDecPreciosCalculados,4);
      else
        precioConImpues=precioSinImpues.multiply(dbl)
							.divide(new BigDecimal(100),nDecPreciosCalculados,4);
    }

    // Redondea precios:
    BigDecimal precioRedonSinImpues=Util.roundPrice(precioSinImpues);
    BigDecimal precioRedonConImpues=Util.roundPrice(precioConImpues);

    // Guarda precios para la lista de precio:
    PriceListService.applyPricesWithTax(s,conPreco,redondeos,Util.singleton(idprod),plp,precioRedonSinImpues,
        precioRedonConImpues,facturacion.ent.PriceList.CLIENT_TYPE);
  }

  /** Obtiene la imagen reducida de cada id de producto indicado, o nulo si no tiene imagen. */
  public Vector getProducts(reutil.DbSession s, Vector idprods) throws reutil.AppException {
    try {
      reutil.DbHelper.beginRead(s);
      Vector imag=new Vector();
      for (int i=0;i<idprods.size();i++) {
        Vector reg=queryImageRecords(s,(Integer)idprods.get(i));
        // A product without image records gets a null at its position, so the result stays aligned
        // with idprods.
        if (reg.size()==0) imag.add(null);
        else {
          // Only the first image record of the product is used, and only its reduced image is
          // loaded.
          reutil.ImageFile img=ImageStore.loadProductMiniImage(s,((facturacion.ent.ImageRecord)reg.get(0)).fileId);
          imag.add(img);
        }
      }
      reutil.DbHelper.endRead(s);
      return imag;
    } catch (Exception e) { throw reutil.DbHelper.toAppException(s,e); }
  }

  /** Idéntica a getProducts(), pero si recibe un nombre de archivo y la imagen tiene el mismo,
      retorna nulo en su lugar. Si vecPrevImg es nulo o de tamaño 0, retorna todas las imágenes. */
  public Vector getProductsIfChanged(reutil.DbSession s, Vector idprods, Vector vecPrevImg) throws reutil.AppException {
    try {
      reutil.DbHelper.beginRead(s);
      Vector imag=new Vector();
      for (int i=0;i<idprods.size();i++) {
        Vector reg=queryImageRecords(s,(Integer)idprods.get(i));
        if (reg.size()==0) imag.add(null);
        else {
          reutil.ImageFile img=ImageStore.loadProductMiniImage(s,((facturacion.ent.ImageRecord)reg.get(0)).fileId);

          // Omite la imagen si coincide con la previa:
          if (vecPrevImg==null || vecPrevImg.size()==0) imag.add(img);
          else if (vecPrevImg.get(i)==null) imag.add(img);
          else if (!((String)vecPrevImg.get(i)).equalsIgnoreCase(img.fileName())) imag.add(img);
          else imag.add(null);
        }
      }
      reutil.DbHelper.endRead(s);
      return imag;
    } catch (Exception e) { throw reutil.DbHelper.toAppException(s,e); }
  }

  /** Obtiene, para cada referencia de producto, su descripción y el stock por bodega. */
  public Vector getProductDetails(reutil.DbSession s, Vector productRefs) throws reutil.AppException {
    try {
      reutil.DbHelper.beginRead(s);
      reutil.Permisos.check(s,0);
      Vector vec=new Vector();
      for (int i=0;i<productRefs.size();i++){
    	  facturacion.ent.ProductRef prodRef=(facturacion.ent.ProductRef)productRefs.get(i);
        facturacion.ent.ProductEntry res=new facturacion.ent.ProductEntry();
        res.productId=prodRef.productId;
        res.reference=prodRef.reference;
        res.description=queryDescripcion(s,prodRef.productId);
        res.stocks=getWarehouseStock(s,prodRef.productId);
        vec.add(res);
      }
      reutil.DbHelper.endRead(s);
      return vec;
    } catch (Exception e) { throw reutil.DbHelper.toAppException(s,e); }
  }

  static Vector getWarehouseStock(reutil.DbSession s, int idprod) throws SQLException {
    // Returns one entry per ProdBod row, or an empty vector when the product has no stock rows.
    ResultSet rs=reutil.DbHelper.createStatement(s).executeQuery(
        "SELECT b.IdBodega, b.Stock FROM ProdBod b WHERE b.IdProducto="+idprod);
    Vector vec=new Vector();
    while (rs.next()){
    	facturacion.ent.ProductoBodega  pb= new facturacion.ent.ProductoBodega();
      pb.productId=idprod;
      pb.warehouseId=rs.getInt("IdBodega");
      pb.quantity=rs.getBigDecimal("Stock");
      vec.add(pb);
    }
    return vec;
  }

  /** Obtiene código de producto de cliente, o nulo si no existe (i.e
      no hay reg. en CodProdCli). */
  static String getCustomerProductCode(reutil.DbSession s, int idprod, int idcli) throws SQLException {
    reutil.DataTable cod=reutil.DbHelper.queryTable(s,"SELECT codigo FROM CodProdCli"+" WHERE idProducto="+idprod+" AND idCliente="+idcli);
    // No CodProdCli row gives null, unlike getSupplierProductCode, which gives an empty string.
    if (cod.rowCount()==0) return null;
    else return ""+cod.getValue(0,0);
  }

  /** Obtiene código de producto de proveedor, o '' si no existe. */
  public String getSupplierProductCode(reutil.DbSession s, int idprod, int idprove) throws reutil.AppException {
    try {
      reutil.DbHelper.beginRead(s);
      reutil.Permisos.check(s,0);
      String resul="";
      reutil.DataTable cod=reutil.DbHelper.queryTable(s,"SELECT codigo FROM ProveProd"+" WHERE IdProducto="+idprod+" AND IdProveedor="+idprove);
      if (cod.rowCount()!=0) resul=""+cod.getValue(0,0);
      reutil.DbHelper.endRead(s);
      return resul;
    } catch (Exception e) { throw reutil.DbHelper.toAppException(s,e); }
  }

  /** Obtiene el tipo del producto, o -1 si no existe. */
  static int getProductType(reutil.DbSession s, int iProd) throws SQLException {
    // Reads ProductoMem when the session uses the memory table, otherwise Producto.
    String tabProd=ProductMemSync.usesMemTable(s)?"ProductoMem":"Producto";
    Statement stmt=reutil.DbHelper.createStatement(s);
    ResultSet rs=stmt.executeQuery("SELECT tipo FROM "+tabProd+" WHERE Id="+iProd);
    // Closing the statement on both paths also closes its result set.
    if (!rs.next()){ stmt.close(); return -1; }

    int result=rs.getInt("tipo");
    stmt.close();
    return result;
  }

  /** Obtiene id, codigo y descripcion de producto, o nulo si no existe. */
  static facturacion.ent.ProductInfo getProductInfo(reutil.DbSession s, int iProd) throws SQLException {
    String tabProd=ProductMemSync.usesMemTable(s)?"ProductoMem":"Producto";
    Statement stmt=reutil.DbHelper.createStatement(s);
    ResultSet rs=stmt.executeQuery("SELECT codigo, descripcion FROM "+ tabProd+" WHERE Id="+iProd);
    if (!rs.next()){ stmt.close(); return null; }
    facturacion.ent.ProductInfo   info= new facturacion.ent.ProductInfo();
   
    info.id= iProd;
    info.code=rs.getString("codigo");
    info.description=rs.getString("descripcion");

    stmt.close();
    return info;
  }

  /** Obtiene id, codigo, descripcion y tipo de producto, o nulo si no existe. */
  static facturacion.ent.ProductStock getProductSummary(reutil.DbSession s, int iProd) throws SQLException {
    String tabProd=ProductMemSync.usesMemTable(s)?"ProductoMem":"Producto";
    Statement stmt=reutil.DbHelper.createStatement(s);
    ResultSet rs=stmt.executeQuery("SELECT Codigo, Descripcion, Tipo FROM "+ tabProd+" WHERE Id="+iProd);
    if (!rs.next()) { stmt.close(); return null; }
    facturacion.ent.ProductStock prod=new facturacion.ent.ProductStock();  
    prod.id=iProd; 
    // JDBC column labels are matched without regard to letter case, so the lower-case names read
    // the columns selected as Codigo, Descripcion and Tipo.
    prod.code=rs.getString("codigo");
    prod.description=rs.getString("descripcion");
    prod.type=rs.getInt("tipo");

    stmt.close();
    return prod;
  }

  /** Obtiene un datatable con el listado de todos los productos. */
  public reutil.DataTable listAllProducts(reutil.DbSession s) throws reutil.AppException {
    try {
      reutil.DbHelper.beginRead(s);
      reutil.Permisos.check(s,0);
      reutil.DataTable t=listarProductosStock(s,-1,facturacion.ent.DocumentType.ALL,false,false,false,-1,null,-1,-1);
      reutil.DbHelper.endRead(s);
      return t;
    } catch (Exception e) { throw reutil.DbHelper.toAppException(s,e); }
  }

  /** Obtiene un datatable con los productos según los filtros indicados.
      Si el resultado tiene más de MAX_ROWS filas, retorna nulo. */
  public reutil.DataTable searchProducts(reutil.DbSession s, int cat, int bod, boolean btmostrartodo,
      boolean inclServ, boolean btnocero, int modoordena, String strfiltro) throws reutil.AppException {
    try {
      reutil.DbHelper.beginRead(s);
      reutil.Permisos.check(s,0);
      reutil.DataTable t=listarProductosStock(s,cat,bod,btmostrartodo,inclServ,btnocero,modoordena,
          strfiltro,-1,-1);
      // The row limit is checked after the full query runs. The read is ended before null is
      // returned so the session is not left open.
      if (t.rowCount()>facturacion.ent.DocumentType.MAX_ROWS) {
        reutil.DbHelper.endRead(s); return null;
      }

      // Crea mods. de filas vistas en mantenedor. de codigo y desc:
      t.setColumn(0,"Producto.codigo","id",true);
      t.setColumn(1,"Producto.descripcion","id");
      reutil.DbHelper.endRead(s);
      return t;
    } catch (Exception e) { throw reutil.DbHelper.toAppException(s,e); }
  }

  /** Obtiene un datatable con los productos según los filtros indicados, en el rango de filas
      indicado. Si el resultado tiene más de MAX_ROWS filas, retorna nulo. */
  public reutil.DataTable searchProductsInRange(reutil.DbSession s, int cat, int bod, boolean btmostrartodo,
            boolean inclServ, boolean btnocero, int modoordena, String strfiltro,
            int filainicial, int filafinal) throws reutil.AppException {
    try {
      reutil.DbHelper.beginRead(s);
      reutil.Permisos.check(s,0);
      reutil.DataTable t=listarProductosStock(s,cat,bod,btmostrartodo,inclServ,btnocero,modoordena,
          strfiltro,filainicial,filafinal);
      // Same row limit as searchProducts, applied to the rows returned for the requested range.
      if (t.rowCount()>facturacion.ent.DocumentType.MAX_ROWS) {
        reutil.DbHelper.endRead(s); return null;
      }

      // Crea mods. de filas vistas en mantenedor. de codigo y desc:
      t.setColumn(0,"Producto.codigo","id",true);
      t.setColumn(1,"Producto.descripcion","id");
      reutil.DbHelper.endRead(s);
      return t;
    } catch (Exception e) { throw reutil.DbHelper.toAppException(s,e); }
  }


}
