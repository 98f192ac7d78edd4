/*
 * Keeps the product catalogue of the invoicing server. It imports product files and reads products
 * with their stock, taxes, costs, images and codes. It writes prices, costs and flags, and it
 * inserts, updates, merges, replaces or deletes products together with their child tables. Most
 * public methods open a read, write or transaction scope on the DbSession, check Permisos, and
 * call static helpers that run SQL on that same session; they then end or commit the scope,
 * converting exceptions through DbHelper. Many helpers read ProductoMem instead of Producto when
 * ProductMemSync is enabled, and writers of shared columns update both tables. Gross amounts are
 * net times (100 plus IVA, plus the first additional tax where configured) divided by 100.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import reutil.Util;
import facturacion.config.Configuracion;
import facturacion.ent.ActualizacionPrecio;
import facturacion.ent.Caracteristica;
import facturacion.ent.CharacteristicValue;
import facturacion.ent.CostoProveedor;
import facturacion.ent.DetalleCorreccion;
import facturacion.ent.DetalleMateriaPrima;
import facturacion.ent.DocumentType;
import facturacion.ent.Impuesto;
import facturacion.ent.InfoImpuestosProducto;
import facturacion.ent.Product;
import facturacion.ent.ProductoBodega;
import facturacion.ent.ProductoCambio;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import java.sql.PreparedStatement;
import facturacion.ent.Bodega;
import facturacion.ent.Category2;
import facturacion.ent.ProductComponent;
import reutil.CodeValidator;
import reutil.SqlFormat;
import facturacion.ent.AdjustmentNote;
import facturacion.ent.ImageRecord;
import facturacion.ent.ConfiguracionGlobal;
import facturacion.ent.DetallePonderamiento;
import facturacion.ent.PonderamientoPxc;
import facturacion.ent.PriceList;
import reutil.StringTriple;
import facturacion.ent.ProductCostEntry;
import facturacion.ent.ProductCostGroup;
import facturacion.ent.DetalleDocumento;
import reutil.IdTipo;
import facturacion.ent.ProductInfo;
import reutil.FileDocument;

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
    // The whole import shares one write scope, opened next and closed by endWrite after the last
    // pass. Any exception leaves through DbHelper.toAppException, including the AppExceptions
    // raised for a missing list, warehouse, tax or supplier, so a failing row stops the import at
    // that point.
    try {
      reutil.DbHelper.beginWrite(s);

      reutil.Permisos.check(s,0);

        // Id de productos pre-existentes y guardados en archivo:
      Vector idsProductsExisting = new Vector();

      // Configuración de precios:
      facturacion.ent.CompanySettings configuracionPrecios=CodigoSecuencia.loadConfigPrecios(s);
      // Redondeos:
      Vector redondeos=RoundingDao.queryRoundings(s);

      // Porcentage IVA:
      BigDecimal ivaPorc=CodigoSecuencia.loadPorcIva(s);
      // nDecPreciosCalculados is the scale of every division below that turns a tax-inclusive
      // figure into a net one; the rounding-mode argument 4 used with it is
      // BigDecimal.ROUND_HALF_UP. The price configuration, roundings and IVA percentage above are
      // loaded once and reused for every row.
      int nDecPreciosCalculados=CodigoSecuencia.loadNDecPreciosCalculados(s);

      // Chequea lista de precio base:
      facturacion.ent.PriceList plist=PriceListService.loadPriceListById(s,plp,false);
      // The base list plp must still exist and be of type BASE_TYPE; both failures give the same
      // message, and nothing has been written yet.
      if (plist==null) throw new reutil.AppException("YA NO EXISTE la lista de precios indicada");
      if (plist.tipo!=facturacion.ent.PriceList.BASE_TYPE)
        throw new reutil.AppException("YA NO EXISTE la lista de precios indicada");

      // Chequea bodega indicada:
      if (bodega!=-1 && BodegaService.cargarBodega(s,bodega)==null) throw new reutil.AppException("YA NO EXISTE la bodega indicada");

      // Chequea clasificación y categoría:
      if (idDef!=-1) {
        // A fixed category must belong to classification idDefExt, and a fixed subcategory to that
        // category. When idDef is -1 these checks are skipped, and categories may come from the
        // names in the file instead.
        if (CategoryStore.findCategoryById(s,idDef).idClasificacion!=idDefExt)
          throw new reutil.AppException("Favor revise clasificación y categoría indicada, pues no se correlacionan");
        if (subCategory!=-1 && SubCategoryService.findSubCategory(s,subCategory).idCategoria!=idDef)
          throw reutil.AppException.categoryMismatch();
      }

      // Para cada producto, ingresa o actualiza los datos:
      BigDecimal dbl;
      // Each ImportRow becomes a Product draft, is matched against stored products, and is then
      // merged into the match or inserted. The row's id and matched fields are written back
      // because the stock and cost-correction passes after this loop read them again.
      for (int i=0;i<products.size();i++) {
        // Rows are cast to ImportRow and normalize is called on each before any of its fields is
        // read.
        facturacion.ent.ImportRow product=(facturacion.ent.ImportRow)products.get(i);
        product.normalize();

        // The draft starts active, sellable and stock-tracked with margin set to ONE. Margin then
        // carries the file's cost, and only a file cost above one replaces that starting value.
        facturacion.ent.Product material=new facturacion.ent.Product();
        material.active=1;
        material.sellable=1;
        material.codigo=product.code;
        material.shortName=product.shortName;
        material.descripcion=product.description;
        material.alternateDescription=product.alternateDescription;
        material.observation=product.observation;
        material.tracksStock=1;
        material.impuestos=product.taxInfo;
        material.margin=BigDecimal.ONE;
        // A non-empty taxName must match a registered tax by name. It is appended to the row's
        // taxInfo list, whose first entry later acts as the additional tax in price and cost
        // conversions.
        if (product.taxName.length()!=0) {
          facturacion.ent.Impuesto imp=TaxDataAccess.loadTaxByName(s,product.taxName);
          if (imp==null)
            throw new reutil.AppException("No hay impuesto adicional registrado de nombre '"+product.taxName+"'");
          material.impuestos.impuestos.add(imp);
        }

        // Costo o precio (de buscar):
        if (product.margin!=null && product.margin.compareTo(BigDecimal.ONE)>0) {
            // Correlaciona el dato con el impuesto defecto:
          if (btpreciocon) {
            // With btpreciocon the file cost includes tax and is brought to net. The divisor is
            // 100 plus IVA, plus the first additional tax when usaImpuestoAdicional is set.
            // Example: ivaPorc 19 and no additional tax give 119, so 1190 becomes 1190*100/119 =
            // 1000; an additional tax of 10 makes the divisor 129.
            dbl=new BigDecimal(100).add(ivaPorc);
            if (facturacion.config.Configuracion.usaImpuestoAdicional && material.impuestos.impuestos.size()>0) {
              facturacion.ent.Impuesto imp=TaxDataAccess.loadTax(s,((facturacion.ent.Impuesto)material.impuestos.impuestos.get(0)).id);
              dbl=dbl.add(imp.porcentaje);
            }
            material.margin=product.margin.multiply(new BigDecimal(100)).divide(dbl,nDecPreciosCalculados,4);
          }
          else material.margin=product.margin;
          // cost mirrors the net figure so the supplier steps below can compare it with one.
          // margin keeps the same value for the optional cost update of an existing product.
          material.cost=material.margin;
        }

        // Valida nombre de marca, si no existe la registra:
        if (product.brandName.length()!=0) {
          // Brand names are looked up through UnitService by short name. An unknown name is
          // inserted with that name, and the new id is kept on the draft.
          facturacion.ent.Brand marca=UnitService.loadUnitByShortName(s,product.brandName);
          if (marca!=null) material.brand=marca;
          else {
            marca=new facturacion.ent.Brand();
            material.brand=marca;
            marca.nombre=product.brandName;
            marca.id=UnitService.insertUnit(s,marca);
          }
        }

        // Busca producto existente por código o descripción:
        facturacion.ent.Product materialByCod;
        // Rows with a code are matched by exact code, and rows without one by exact description;
        // only the first matching id is loaded.
        if (material.codigo.length()!=0) materialByCod=findProductoByCodigo(s,material.codigo);
        else materialByCod=findProductoByDescripcion(s,material.descripcion);
        
        // Chequea categoría:
        int idDefTem=idDef;
        // idDefTem and subCat start from the fixed category and subcategory. File names replace
        // them only when no category is fixed, the row names a category other than '* sin
        // clasificar *', and the product is new or bwact is set.
        int subCat=subCategory;
        if ((materialByCod==null || bwact) && idDefTem==-1 && product.categoryName.length()!=0
				  && !product.categoryName.equalsIgnoreCase("* sin clasificar *")) {
          // Determina categoría:
          facturacion.ent.Category2 categoria=CategoryStore.findByNameAndClassification(s,product.categoryName,idDefExt);
          // An unknown category name is created under idDefExt, and its id is read back from the
          // object that insertCategory filled.
          if (categoria!=null) idDefTem=categoria.id;
          else {
            categoria=new facturacion.ent.Category2();
            categoria.nombre=product.categoryName;
            categoria.idClasificacion=idDefExt;
            CategoryStore.insertCategory(s,categoria);
            idDefTem=categoria.id;
          }

          // Determina subcategoría:
          if (product.subCategoryName.length()!=0 
					&& !product.subCategoryName.equalsIgnoreCase("* sin clasificar *")) {
            // The subcategory name is searched only inside the category just chosen, and an
            // unknown one is created under it. Example: category Tools with subcategory Drills
            // creates Drills under Tools when it is missing.
            facturacion.ent.Category cat=SubCategoryService.findByName(s,product.subCategoryName,idDefTem);
            if (cat!=null) subCat=cat.id;
            else {
              cat=new facturacion.ent.Category();
              cat.nombre=product.subCategoryName;
              cat.idCategoria=idDefTem;
              SubCategoryService.insertSubCategory(s,cat);
              subCat=cat.id;
            }
          }
        }
        // A category without a subcategory falls back to that category's unclassified subcategory,
        // so reasignarCategorias and insertProduct receive a usable pair.
        if (idDefTem!=-1 && subCat==-1) {
          facturacion.ent.Category subCat2=SubCategoryService.findUnclassified(s,idDefTem);
          subCat=subCat2.id;
        }

        // Actualiza o ingresa el material:
        if (materialByCod!=null) {
          // matched marks rows tied to a stored product; only those rows feed the cost correction
          // at the end. The id also joins the set of products present in the file.
          product.matched=true;
          idsProductsExisting.add(Integer.valueOf(materialByCod.id));
          // Only non-empty text fields and a brand with a non-zero id overwrite stored values, so
          // blank cells in the file keep what the product already has.
          if (material.descripcion.length()!=0) materialByCod.descripcion=material.descripcion;
          if (material.alternateDescription.length()!=0) materialByCod.alternateDescription=material.alternateDescription;
          if (material.shortName.length()!=0) materialByCod.shortName=material.shortName;
          if (material.brand.id!=0) materialByCod.brand=material.brand;
          if (material.observation.length()!=0) materialByCod.observation=material.observation;
          // Taxes are replaced only with bwgimpuadic, and margin only with bwgguardacambiocosto
          // and a file cost. These values reach updateProduct and setPriceListEntry below.
          if (bwgimpuadic) materialByCod.impuestos=material.impuestos;
          if (bwgguardacambiocosto && material.margin!=null) materialByCod.margin=material.margin;
          
          if (bwgimpuadic) materialByCod.impuestos=material.impuestos;
          if (bwgguardacambiocosto && material.margin!=null) materialByCod.margin=material.margin;

          // Actualiza el producto existente:
          if (bwact) {
            // materialByCod was loaded in full by readProducto, so updateProduct rewrites the row
            // and keeps the fields the file does not carry. When a category is known, the product
            // is then moved to it within classification idDefExt.
            updateProduct(s,materialByCod);

            // Determina categoría:
            if (idDefTem!=-1) reasignarCategorias(s,Util.singleton(materialByCod.id),idDefExt,idDefTem,subCat);
            
            // Chequea proveedor, luego guarda su costo si se indica:
            if (product.supplierName.length()!=0) {
              // Suppliers are matched by full name first and by short name second; an unknown
              // supplier name aborts the whole import.
              int idprove=ProveedorDao.queryIdByNombre(s,product.supplierName);
              if (idprove==-1) idprove=ProveedorDao.queryIdByNombreCorto(s,product.supplierName);
              if (idprove==-1) throw new reutil.AppException("NO EXISTE proveedor registrado de nombre: "+product.supplierName);
              // A supplier cost is stored only when the file gave a cost above one and bwgactcosto
              // is set. It goes through upsertProveProd, which updates the existing
              // product-supplier link or creates it.
              if (idprove!=-1 && material.cost.compareTo(BigDecimal.ONE)>0) {
                facturacion.ent.ProductoCambio produ=new facturacion.ent.ProductoCambio();
                produ.costoNEX=material.cost;
                if (bwgactcosto) {
                  // Correlaciona el dato con el impuesto defecto:
                  dbl=new BigDecimal(100).add(ivaPorc);
                  // Here the net cost is derived with IVA only. Example: ivaPorc 19 and a file
                  // cost of 1190 with tax give 1000; without btpreciocon the file value is used as
                  // it is.
                  if (btpreciocon)
                      produ.costoNEX=product.margin.multiply(new BigDecimal(100))
												.divide(dbl,nDecPreciosCalculados,4);
                  else produ.costoNEX=product.margin;
                  produ.idProducto=materialByCod.id;
                  produ.idProveedor=idprove;
                  upsertProveProd(s,produ);
                }
              }
            }
          }

          // Guarda precio en la lista de precio:
          if (bwgactprecvarios) {
            // Stored products get a price in list plp only with bwgactprecvarios. Their tax list,
            // either stored or just replaced, drives the net and gross conversion.
            setPriceListEntry(s,configuracionPrecios,redondeos,materialByCod.id,plp,product
              .price,bwprecio,materialByCod.impuestos,ivaPorc,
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
            // A positive id in the file replaces the generated one. The Producto row and each
            // child table listed next are renumbered, and the ProductoMem copy is deleted and
            // inserted again under the new id. Example: generated id 57 and file id 1200 leave
            // every row under 1200, and product.id stays 1200.
            reutil.DbHelper.execute(s,"UPDATE Producto SET id="+product.id+" WHERE id="+material.id);
            String[] tablasHijas={"DetalleListaCom","DetalleES","DetalleMP","PEC","ProveProd","DetalleLP","ProdBod","ProdSubCat","ProdCat","ImpProd","ImagenProducto"};
            for (int k=0;k<tablasHijas.length;k++)
              reutil.DbHelper.execute(s,"UPDATE "+tablasHijas[k]+" SET IdProducto="+product.id+" WHERE IdProducto="+material.id);
            ProductMemSync.delete(s,material.id);
            material.id=product.id;
            ProductMemSync.insert(s,material);
          }
          else product.id=material.id;
          // New ids join the set as well, so a product created from this file is not treated as
          // absent by the bwborraotros pass.
          idsProductsExisting.add(Integer.valueOf(material.id));

          // Guarda precios para la lista de precio:
          setPriceListEntry(s,configuracionPrecios,redondeos,material.id,plp,
              product.price,bwprecio,material.impuestos,ivaPorc,
              nDecPreciosCalculados);

          // Almacena costo si dato ingresado en archivo:
          if (product.supplierName.length()!=0) {
            // For a new product the supplier link is inserted only when the pair has none, and
            // bwgactcosto is not consulted. The cost is the file figure, turned to net with IVA
            // only when btpreciocon is set.
            int idprove=ProveedorDao.queryIdByNombre(s,product.supplierName);
            if (idprove==-1) idprove=ProveedorDao.queryIdByNombreCorto(s,product.supplierName);
            if (idprove==-1) throw new reutil.AppException("NO EXISTE proveedor registrado de nombre: "+product.supplierName);
            if (idprove!=-1 && material.cost.compareTo(BigDecimal.ONE)>0) {
              facturacion.ent.ProductoCambio produ=new facturacion.ent.ProductoCambio();
              produ.costoNEX=material.cost;

              // Correlaciona el dato con el impuesto defecto:
              dbl=new BigDecimal(100).add(ivaPorc);
              if (btpreciocon)
                produ.costoNEX=product.margin.multiply(new BigDecimal(100))
										.divide(dbl,nDecPreciosCalculados,4);
              else produ.costoNEX=product.margin;
              produ.idProducto=material.id;
              produ.idProveedor=idprove;

              // Agrega la relación proveedor-producto si no existe:
              String sql1="SELECT * FROM ProveProd WHERE idProducto="+produ.idProducto+" AND idProveedor="+produ.idProveedor;
              if (!reutil.DbHelper.exists(s,sql1)) insertProveProd(s,produ);
            }
          }

        }
      }

      // Procesa los productos que no vienen en el archivo de entrada:
      if (bwborraotros) {

        // Ordena el id de los productos presentes en el archivo:
        Util.removeDuplicates(idsProductsExisting);
        // Duplicates are removed and the ids are sorted so Arrays.binarySearch can test
        // membership; a negative result means the product is absent from the file.
        int[] idSort=Util.toIntArray(idsProductsExisting);
        Arrays.sort(idSort);

        // Recopila los id de productos (tipo 0) ausentes del archivo:
        Vector lista=new Vector();
        // Only products of tipo 0 are candidates. Each absent one goes to deactivateIfNoStock,
        // which throws when any of them still has stock and so aborts the import.
        reutil.DataTable todos=reutil.DbHelper.queryTable(s,"SELECT id FROM Producto WHERE tipo=0");
        for (int i=0;i<todos.rowCount();i++) {
          int id=todos.getInt(i,0);
          if (Arrays.binarySearch(idSort,id)<0) lista.add(Integer.valueOf(id));
        }

        deactivateIfNoStock(s,lista);
      }

      // Ingresa el stock del archivo en la bodega indicada:
      if (bodega!=-1) {
        // The stock pass builds one InventoryCount dated now. It holds a line for each row that
        // has a stock value and a product id, all in the chosen warehouse, and insertCount runs
        // only when at least one line exists.
        facturacion.ent.InventoryCount inventario=new facturacion.ent.InventoryCount();
        inventario.fecha=new reutil.DateValue();
        inventario.obs="Stock importado de archivo.";
        for (int i=0;i<products.size();i++) {
          facturacion.ent.ImportRow product=(facturacion.ent.ImportRow)products.get(i);
          if (product.stock!=null && product.id!=0) {
            facturacion.ent.InventoryLine linea=new facturacion.ent.InventoryLine();
            linea.idProducto=product.id;
            linea.idBodega=bodega;
            linea.cantidad=product.stock;
            inventario.addLine(linea);
          }
        }

        // Guarda sólo si existen productos con stock:
        if (inventario.lineas.size()>0) InventoryCountService.insertCount(s,inventario,-1);
      }

      // Registra cambio en costo si dato en archivo:
      if (bwgguardacambiocosto) {
        // A single cost correction, recorded as added by ADMIN, gets a line for each stored
        // product whose row gave a cost above one. Net and gross are derived from each other with
        // IVA only. Example: ivaPorc 19 and btpreciocon false turn a cost of 1000 into costoNEX
        // 1000 and costoBruto 1190.
        facturacion.ent.ActualizacionPrecio correc=new facturacion.ent.ActualizacionPrecio();
        correc.fechaEmision=new reutil.DateValue();
        correc.comentario="Corrección importada de archivo.";
        correc.idUsuarioAgregador="ADMIN";
        for (int i=0;i<products.size();i++) {
          facturacion.ent.ImportRow product=(facturacion.ent.ImportRow)products.get(i);
          if (product.margin!=null && product.margin.compareTo(BigDecimal.ONE)>0 && product.matched && product.id!=0) {
            facturacion.ent.DetalleCorreccion linea=new facturacion.ent.DetalleCorreccion();
            linea.idProducto=product.id;
            dbl=new BigDecimal(100).add(ivaPorc);
            if (btpreciocon) {
              linea.costoNEX=product.margin.multiply(new BigDecimal(100)).divide(dbl,nDecPreciosCalculados,4);
              linea.costoBruto=product.margin;
            }
            else {
              linea.costoNEX=product.margin;
              linea.costoBruto=product.margin.multiply(dbl).divide(new BigDecimal(100),nDecPreciosCalculados,4);
            }
            correc.addLine(linea);
          }
        }
        // New products and rows without a cost above one add no line, and the correction is saved
        // only when at least one line exists.
        if (correc.items.size()>0) CorreccionCostoDao.saveRecord(s,correc);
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

    // A null price leaves the list untouched. A price below one is stored as one, both net and
    // gross, without tax conversion.
    if (precio==null) return;
    BigDecimal precioSinImpues=precio, dbl;
    BigDecimal precioConImpues=precio;
    if (precio.compareTo(BigDecimal.ONE)<0) precioConImpues=precioSinImpues=BigDecimal.ONE;
    else if (infoImpuestos.exento==0) {

      // Correlaciona el dato con el impuesto defecto:
      dbl=new BigDecimal(100).add(ivaPorc);
      // For a non-exempt product the factor is 100 plus IVA, plus the first tax of the product's
      // list (reloaded by id) when usaImpuestoAdicional is set. Example: ivaPorc 19 turns a net
      // 1000 into a gross 1190, or a gross 1190 into a net 1000. Exempt products keep net equal to
      // gross.
      if (facturacion.config.Configuracion.usaImpuestoAdicional && infoImpuestos.impuestos.size()>0) {
        facturacion.ent.Impuesto imp=TaxDataAccess.loadTax(s,((facturacion.ent.Impuesto)infoImpuestos.impuestos.get(0)).id);
        dbl=dbl.add(imp.porcentaje);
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
    // Both figures pass through Util.roundPrice. applyPricesWithTax then writes them for this
    // single product into list plp with CLIENT_TYPE, together with the configuration and roundings
    // the caller loaded.
    BigDecimal precioRedonConImpues=Util.roundPrice(precioConImpues);

    // Guarda precios para la lista de precio:
    PriceListService.applyPricesWithTax(s,conPreco,redondeos,Util.singleton(idprod),plp,precioRedonSinImpues,
        precioRedonConImpues,facturacion.ent.PriceList.CLIENT_TYPE);
  }

  /** Obtiene la imagen reducida de cada id de producto indicado, o nulo si no tiene imagen. */
  public Vector getProducts(reutil.DbSession s, Vector idprods) throws reutil.AppException {
    // The result has one entry per requested id, in input order: the small image of the product's
    // first ImagenProducto record by Numero, or null when the product has no record.
    try {
      reutil.DbHelper.beginRead(s);
      Vector imag=new Vector();
      for (int i=0;i<idprods.size();i++) {
        Vector reg=queryImageRecords(s,(Integer)idprods.get(i));
        if (reg.size()==0) imag.add(null);
        else {
          reutil.FileDocument img=ImageStore.loadProductMiniImage(s,((facturacion.ent.ImageRecord)reg.get(0)).archivoMini);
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
          // vecPrevImg runs in parallel with idprods. A null entry, or a name that differs
          // ignoring case, sends the image; an equal name sends null so the caller keeps its copy.
          // Example: previous 'a.jpg' and current 'A.JPG' give null.
          reutil.FileDocument img=ImageStore.loadProductMiniImage(s,((facturacion.ent.ImageRecord)reg.get(0)).archivoMini);

          // Omite la imagen si coincide con la previa:
          if (vecPrevImg==null || vecPrevImg.size()==0) imag.add(img);
          else if (vecPrevImg.get(i)==null) imag.add(img);
          else if (!((String)vecPrevImg.get(i)).equalsIgnoreCase(img.fileName)) imag.add(img);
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
      // Each ProductRef yields a ProductEntry holding the ref's id and reference, the description
      // from queryDescripcion, and the per-warehouse stock from getWarehouseStock. The description
      // is null for a product that no longer exists.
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

  /**
   * Returns one ProductoBodega per ProdBod row of the product, with productId, warehouseId and
   * quantity filled; a product without warehouse rows gives an empty Vector.
   */
  static Vector getWarehouseStock(reutil.DbSession s, int idprod) throws SQLException {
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
    // Only the first CodProdCli row for the pair is read, and its value is turned into text by
    // concatenation. The missing case gives null, which loadProductInfo replaces with an empty
    // string.
    reutil.DataTable cod=reutil.DbHelper.queryTable(s,"SELECT codigo FROM CodProdCli"+" WHERE idProducto="+idprod+" AND idCliente="+idcli);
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
    // Reads ProductoMem when ProductMemSync is enabled, otherwise Producto. The statement is
    // closed on both the found path and the missing path.
    String tabProd=ProductMemSync.isEnabled(s)?"ProductoMem":"Producto";
    Statement stmt=reutil.DbHelper.createStatement(s);
    ResultSet rs=stmt.executeQuery("SELECT tipo FROM "+tabProd+" WHERE Id="+iProd);
    if (!rs.next()){ stmt.close(); return -1; }

    int result=rs.getInt("tipo");
    stmt.close();
    return result;
  }

  /** Obtiene id, codigo y descripcion de producto, o nulo si no existe. */
  static facturacion.ent.ProductInfo getProductInfo(reutil.DbSession s, int iProd) throws SQLException {
    // Uses the same table choice as getProductType. The returned ProductInfo holds the id passed
    // in, plus the stored code and description.
    String tabProd=ProductMemSync.isEnabled(s)?"ProductoMem":"Producto";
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
    String tabProd=ProductMemSync.isEnabled(s)?"ProductoMem":"Producto";
    Statement stmt=reutil.DbHelper.createStatement(s);
    // The columns are selected as Codigo, Descripcion and Tipo but read back in lower case, which
    // works because JDBC matches column labels without regard to case.
    ResultSet rs=stmt.executeQuery("SELECT Codigo, Descripcion, Tipo FROM "+ tabProd+" WHERE Id="+iProd);
    if (!rs.next()) { stmt.close(); return null; }
    facturacion.ent.ProductStock prod=new facturacion.ent.ProductStock();  
    prod.id=iProd; 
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
      // consultarProductosStock receives -1 for the user and DocumentType.ALL in the
      // inactive-filter position. It gets no stock, sellable, warehouse, search or category
      // filter, so only its per-user category restriction can narrow the tipo 0 list.
      reutil.DataTable t=consultarProductosStock(s,-1,facturacion.ent.DocumentType.ALL,false,false,false,-1,null,-1,-1);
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
      // Arguments go positionally into consultarProductosStock's idUsuario, inactivos, conStock,
      // conStockBod, soloProductosSeVende, idBodega and busq parameters. For example, bod selects
      // the inactive filter and modoordena selects the warehouse.
      reutil.DataTable t=consultarProductosStock(s,cat,bod,btmostrartodo,inclServ,btnocero,modoordena,
          strfiltro,-1,-1);
      // More than MAX_ROWS rows ends the read and returns null, so callers must read null as too
      // many results, not as none.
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
      // Uses the same positional mapping as searchProducts. filainicial and filafinal land in the
      // idCategoria and idSubCategoria positions, so a value other than -1 adds a ProdCat filter,
      // or a ProdSubCat filter when the first one is -1.
      reutil.DataTable t=consultarProductosStock(s,cat,bod,btmostrartodo,inclServ,btnocero,modoordena,
          strfiltro,filainicial,filafinal);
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


  /**
   * Replaces, for each product id in v, its rows for characteristic idCarac with the values in
   * vidVal, inside the caller's transaction. It throws when the characteristic or a value no
   * longer exists, or when the values do not fit selectionType.
   */
  static void saveCaracteristicaProducto(DbSession ed, Vector v, int idCarac, Vector vidVal)  
    throws AppException, SQLException
  {
    Caracteristica carac = ProductFeatureService.loadFeature(ed, idCarac);
    if (carac == null)
      throw new AppException("Ya NO EXISTE la característica seleccionada. Favor repetir la operación desde el principio.");
    int idProd;
    for(int i=0;i<v.size();i++)  {
      idProd = ((Integer) v.get(i)).intValue();
      // Borrar por si hubiera algo anterior
      DbHelper.executeUpdate(ed, "DELETE FROM ValorCaracProd WHERE idProducto="+idProd+" AND idCarac="+idCarac);
      DbHelper.executeUpdate(ed, "DELETE FROM CaracProd WHERE idProducto="+idProd+" AND idCarac="+idCarac);
      // The yes/no type takes exactly one value among 0, 1 and -1. A 0 or 1 is stored in siono,
      // and -1 only clears. Example: vidVal [1] stores siono 1, while vidVal [-1] leaves no
      // CaracProd row.
      if (carac.selectionType == 1)  { // Es Sí / No
        if (vidVal.size() > 1 || ((Integer) vidVal.get(0)).intValue()!=0 && ((Integer) vidVal.get(0)).intValue()!=1
        && ((Integer) vidVal.get(0)).intValue()!=-1)
          throw new AppException("Usted está trabajando con información no actualizada. Por favor repita la operación desde el principio.");
        int sino = ((Integer) vidVal.get(0)).intValue();
        if (sino == 0 || sino == 1)
          DbHelper.executeUpdate(ed, "INSERT INTO CaracProd (idProducto, idCarac, siono) VALUES ("+idProd+","+
            idCarac+", "+sino+")");
      }
      else {
        // selectionType 2 takes at most one value, and other types take a list. Each value must
        // exist and belong to idCarac; it is checked right before its own insert, so a bad value
        // fails after earlier products were already rewritten in the open transaction.
        if (carac.selectionType == 2 && vidVal.size() > 1)
          throw new AppException("La Característica indicada NO admite más de 1 solo valor");
        DbHelper.executeUpdate(ed, "INSERT INTO CaracProd (idProducto, idCarac) VALUES ("+idProd+","+idCarac+")");
        for(int j=0;j<vidVal.size();j++)  {
          int idVal = ((Integer) vidVal.get(j)).intValue();
          CharacteristicValue val = CharacteristicValueDao.loadValue(ed,idVal);
          if (val == null || val.idCarac != idCarac)
            throw new AppException("Ya NO EXISTE la característica o un valor de los seleccionados. Favor repetir la operación desde el principio.");
          DbHelper.executeUpdate(ed, "INSERT INTO ValorCaracProd (idProducto, idCarac, idValor) VALUES ("+idProd+","+
            idCarac+","+idVal+")");
        }
      }
    }
  }

  public Product getProducto(DbSession ed, int idProducto) throws AppException {
    try  {
      DbHelper.beginRead(ed);
      Permisos.verificar(ed, 0);
      Product prod = readProducto(ed, idProducto);
      DbHelper.endRead(ed);
      return prod;
    }
    catch(Exception e)  {
      throw DbHelper.wrapException(ed, e);
    }
  }

  /**
   * Loads the whole Producto row into a Product, resolving the unit through UnitService only when
   * IdUnidad is non-zero; returns null when no row matches.
   */
  static Product readProducto(DbSession ed, int idProducto) throws SQLException {
    Statement st = DbHelper.createStatement(ed);
    ResultSet rs = st.executeQuery("SELECT * FROM Producto WHERE Id="+idProducto);
    if (!rs.next())  {
      st.close();
      return null;
    }
    Product prod = new Product();
    prod.id = idProducto;
    prod.codigo = rs.getString("Codigo");
    prod.codigoBarras = rs.getString("codigoBarras");
    int idUnidad = rs.getInt("IdUnidad");
    if (idUnidad != 0)
      prod.unidad = UnitService.loadUnit(ed, idUnidad);
    prod.kilos = rs.getBigDecimal("kilos");
    prod.descripcion = rs.getString("Descripcion");
    prod.precioNEX = rs.getBigDecimal("PrecioNEX");
    prod.precioBruto = rs.getBigDecimal("PrecioBruto");
    prod.costoNEX = rs.getBigDecimal("CostoNEX");
    prod.costoNEXReferencia = rs.getBigDecimal("CostoNEXReferencia");
    prod.costoBruto = rs.getBigDecimal("CostoBruto");
    prod.costoStockInicialNEX = rs.getBigDecimal("costoStockInicialNEX");
    prod.costoStockInicialBruto = rs.getBigDecimal("costoStockInicialBruto");
    prod.margenActCostoSup = rs.getBigDecimal("margenActCostoSup");
    prod.margenActCostoInf = rs.getBigDecimal("margenActCostoInf");
    prod.tipoActCosto = rs.getInt("tipoActCosto");
    prod.precioEnPorc = rs.getBigDecimal("PrecioEnPorc");
    prod.precioSobreQue = rs.getInt("PrecioSobreQue");
    prod.margen = rs.getBigDecimal("Margen");
    prod.stock = rs.getBigDecimal("Stock");
    prod.stockMinimo = rs.getBigDecimal("StockMinimo");
    prod.stockMaximo = rs.getBigDecimal("StockMaximo");
    prod.stockSinLotear = rs.getBigDecimal("StockSinLotear");
    prod.inactivo = rs.getInt("Inactivo");
    prod.seVende = rs.getInt("SeVende");
    prod.seCompra = rs.getInt("SeCompra");
    prod.llevaStock = rs.getInt("LlevaStock");
    prod.tipo = rs.getInt("Tipo");
    prod.tipoDescuento = rs.getInt("TipoDescuento");
    prod.esComisionMartillo = rs.getInt("EsComisionMartillo");
    prod.impuestos . exento = rs.getInt("Exento");
    prod.impuestos . conIvaRetenido = rs.getInt("ConIvaRetenido");
    prod.idMandante = rs.getInt("IdMandante");
    prod.idPondPXC = rs.getInt("IdPondPXC");
    prod.idMarca = rs.getInt("IdMarca");
    prod.idModelo = rs.getInt("IdModelo");
    prod.obsProveedores = rs.getString("ObsProveedores");
    prod.descripcionExtensa = rs.getString("descripcionExtensa");
    prod.urlFichaTecnica = rs.getString("URLFichaTecnica");
    prod.ubicacionBodega = rs.getString("ubicacionBodega");
    prod.tieneImagen = rs.getInt("tieneImagen");
    prod.idProveedorPreferido = rs.getInt("idProveedorPreferido");
    prod.esProductoPromocion = rs.getInt("esProductoPromocion");
    prod.pedirValorDR = rs.getInt("pedirValorDR");
    prod.porDefectoDR = rs.getInt("porDefectoDR");
    prod.esReposicion = rs.getInt("esReposicion");
    rs.close();
    // Stock de bod
    rs = st.executeQuery("SELECT IdBodega, Stock FROM ProdBod WHERE IdProducto="+idProducto);
    while (rs.next())  {
      ProductoBodega pb = new ProductoBodega();
      pb.idProducto = idProducto;
      pb.idBodega = rs.getInt("IdBodega");
      pb.stock = rs.getBigDecimal("Stock");
      prod.stockBodegas.add(pb);
    }
    st.close();
    prod.stockBodegas = getWarehouseStock(ed, idProducto);
    // Components come from DetalleES through getStockEntries. Raw materials come from DetalleMP
    // only when materias primas or fabricación is configured, followed by the price-list details
    // and the tax list; each helper runs its own query.
    prod.entradasStock = getStockEntries(ed, idProducto);
    if (Configuracion.usaMateriasPrimas || Configuracion.usaFabricacion)
      prod.materiales=loadMateriales(ed, idProducto);
    prod.detallesPrecio = PriceListService.loadDetailsForProductSheet(ed, prod);
    prod.impuestos . impuestos = loadImpuestos(ed, idProducto);
    return prod;
  }

  static Vector loadImpuestos(DbSession ed, int idProd)
    throws SQLException
  {
    // Without a date no UTM lookup happens, so specific taxes keep the amounts TaxDataAccess
    // loaded.
    return loadImpuestosConUtm(ed, idProd, null);
  }

  // Con fecha, los impuestos específicos reciben sus montos según el valor UTM del mes
  static Vector loadImpuestosConUtm(DbSession ed, int idProd, DateValue fecha)
    throws SQLException
  {
    Statement st = DbHelper.createStatement(ed);
    ResultSet rs = st.executeQuery("SELECT IdImpuesto FROM ImpProd WHERE IdProducto="+idProd);
    Vector impuestos = new Vector();
    while (rs.next())  {
      // Each ImpProd row becomes a full Impuesto loaded through TaxDataAccess, in the order the
      // database returns the rows.
      Impuesto imp = TaxDataAccess.loadTax(ed, rs.getInt("IdImpuesto"));
      impuestos.add(imp);
      // Only TIPO_ESPECIFICO taxes with a date get amounts. The month's valorUTM must be positive,
      // and the newest CompImpEsp row dated on or before the date is used. Example: valorUTM 50000
      // with base 0.5 and variable 0.2 gives montoBase 25000 and montoTotal 35000.
      if (imp.tipo == Impuesto.TIPO_ESPECIFICO && fecha != null)  {
        long valUTM = DbHelper.queryLong(ed, "SELECT valorUTM FROM ValorIndMensual WHERE anomes="
          +fecha.anomes());
        if (valUTM > 0L)  {
          DataTable dt=DbHelper.queryTable(ed, "SELECT TOP 1 valorBaseEnUTM, valorVariableEnUTM FROM CompImpEsp "
            +"WHERE idImpuesto="+imp.id+" AND fechaDesde<="+fecha.sqlLiteral()
            +" ORDER BY fechaDesde DESC");
          if (dt.rowCount() > 0)  {
            BigDecimal baseUTM = dt.getBigDecimal(0, 0);
            BigDecimal varUTM = dt.getBigDecimal(0, 1);
            BigDecimal totUTM = baseUTM.add(varUTM);
            imp.montoTotal = new BigDecimal(valUTM).multiply(totUTM);
            imp.montoBase = new BigDecimal(valUTM).multiply(baseUTM);
            System.out.println(""+imp.montoTotal);
            System.out.println(""+imp.montoBase);
          }
        }
      }
    }
    st.close();
    return impuestos;
  }

  /**
   * Read-scoped wrapper that calls loadMateriales after the permission check.
   */
  public Vector getMateriales(DbSession ed, int idProducto) throws AppException {
    try  {
      DbHelper.beginRead(ed);
      Permisos.verificar(ed, 0);
      Vector mm = loadMateriales(ed, idProducto);
      DbHelper.endRead(ed);
      return mm;
    }
    catch(Exception e)  {
      throw DbHelper.wrapException(ed, e);
    }
  }

  /**
   * Joins DetalleMP to Producto on IdProductoMP to give each raw material's quantity, id, code,
   * description and net cost. With no ORDER BY, the row order is whatever the database returns.
   */
  static Vector loadMateriales(DbSession ed, int idProd) throws SQLException {
    Statement st = DbHelper.createStatement(ed);
    ResultSet rs=st.executeQuery("SELECT a.Cantidad, a.IdProductoMP, b.codigo, b.Descripcion, b.CostoNEX "
      +"FROM DetalleMP a, Producto b WHERE a.IdProductoMP=b.Id AND a.IdProducto="+idProd);
    Vector mm = new Vector();
    while (rs.next())  {
      DetalleMateriaPrima dmp = new DetalleMateriaPrima();
      dmp.cantidad = rs.getBigDecimal("Cantidad");
      dmp.idProductoMp = rs.getInt("IdProductoMP");
      dmp.codigo = rs.getString("codigo");
      dmp.descripcion = rs.getString("descripcion");
      dmp.costoNEX = rs.getBigDecimal("costoNEX");
      mm.add(dmp);
    }
    st.close();
    return mm;
  }

  public InfoImpuestosProducto getInfoImpuestos(DbSession ed, int idProd) throws AppException {
    try  {
      DbHelper.beginRead(ed);
      Permisos.verificar(ed, 0);
      InfoImpuestosProducto info = loadInfoImpuestos(ed, idProd);
      DbHelper.endRead(ed);
      return info;
    }
    catch(Exception e)  {
      throw DbHelper.wrapException(ed, e);
    }
  }

  /**
   * Like getInfoImpuestos, but the date lets specific taxes receive amounts from that month's UTM
   * value.
   */
  public InfoImpuestosProducto getInfoImpuestosConUtm(DbSession ed, int idProd, DateValue fecha) throws AppException {
    try  {
      DbHelper.beginRead(ed);
      Permisos.verificar(ed, 0);
      InfoImpuestosProducto info = readInfoImpuestosConUtm(ed, idProd, fecha);
      DbHelper.endRead(ed);
      return info;
    }
    catch(Exception e)  {
      throw DbHelper.wrapException(ed, e);
    }
  }

  static InfoImpuestosProducto loadInfoImpuestos(DbSession ed, int idProd) throws SQLException {
    return readInfoImpuestosConUtm(ed, idProd, null);
  }

  /**
   * Returns null for an unknown product. Otherwise it returns the Exento and ConIvaRetenido flags
   * and then, after that statement is closed, the tax list for the given date or for null.
   */
  static InfoImpuestosProducto readInfoImpuestosConUtm(DbSession ed, int idProd, DateValue fecha)
    throws SQLException
  {
    Statement st = DbHelper.createStatement(ed);
    ResultSet rs = st.executeQuery("SELECT Exento, ConIvaRetenido FROM Producto WHERE Id="+idProd);
    if (!rs.next())  {
      st.close();
      return null;
    }
    InfoImpuestosProducto info = new InfoImpuestosProducto();
    info.exento = rs.getInt("Exento");
    info.conIvaRetenido = rs.getInt("ConIvaRetenido");
    st.close();
    info.impuestos = loadImpuestosConUtm(ed, idProd, fecha);
    return info;
  }

  /**
   * Wraps loadCostoProveedor in a read scope after the permission check.
   */
  public CostoProveedor getCostoProveedor(DbSession ed, int idProd, int idPedCom, BigDecimal descPed,
    int idComPromocion)
    throws AppException
  {
    try  {
      DbHelper.beginRead(ed);
      Permisos.verificar(ed, 0);
      CostoProveedor cp = loadCostoProveedor(ed, idProd, idPedCom, descPed, idComPromocion);
      DbHelper.endRead(ed);
      return cp;
    }
    catch(Exception e)  {
      throw DbHelper.wrapException(ed, e);
    }
  }

  /**
   * The cost is looked up in order: first the ProveProd row of supplier idComPromocion when that
   * id is not -1, then the product's CostoNEX with no discount. recalcular runs last on whatever
   * was found.
   */
  static CostoProveedor loadCostoProveedor(DbSession ed, int idProd, int idPedCom, BigDecimal descPed,
    int idComPromocion) throws SQLException
  {
    CostoProveedor cp = null;
    Statement st = DbHelper.createStatement(ed);
    if (idComPromocion != -1)  {
      ResultSet rs=st.executeQuery("SELECT costoNEX, porcDescuento FROM ProveProd WHERE idProducto="+idProd+
        " AND idProveedor="+idComPromocion);
      if (rs.next())  {
        cp = new CostoProveedor();
        cp.costoNEX = rs.getBigDecimal("costoNEX");
        cp.porcDescuento = rs.getBigDecimal("porcDescuento");
      }
    }
    st.close();
    if (cp == null)  {
      BigDecimal costo = queryCostoNEX(ed, idProd);
      if (costo != null) {
        cp = new CostoProveedor();
        cp.costoNEX = costo;
      }
    }
    // When idPedCom is 1 and the product is not exempt, the cost grows by descPed percent, at
    // DECIMALES_COSTO decimals rounded half up. Example: cost 1000 and descPed 5 give 1000*105/100
    // = 1050.
    if (idPedCom == 1)  {
      InfoImpuestosProducto info = loadInfoImpuestos(ed, idProd);
      if (info != null && info.exento == 0)  {
        BigDecimal tot = descPed.add(new BigDecimal(100));
        cp.costoNEX = cp.costoNEX.multiply(tot).divide(new BigDecimal(100), DocumentType.DECIMALES_COSTO,
          BigDecimal.ROUND_HALF_UP);
      }
    }
    if (cp != null) cp.recalcular();
    return cp;
  }

  /**
   * Reads the total stock from ProductoMem when sync is enabled, otherwise from Producto; returns
   * null when the id does not exist.
   */
  static BigDecimal loadStock(DbSession ed, int idProd) throws SQLException {
    Statement st = DbHelper.createStatement(ed);
    ResultSet rs;
    if (ProductMemSync.isEnabled(ed))
      rs = st.executeQuery("SELECT stock FROM ProductoMem WHERE id="+idProd);
    else
      rs = st.executeQuery("SELECT stock FROM Producto WHERE id="+idProd);
    if (!rs.next())  {
      st.close();
      return null;
    }
    BigDecimal stock = rs.getBigDecimal("stock");
    st.close();
    return stock;
  }

  // idBodega -1: stock total del producto
  static BigDecimal loadStockBodega(DbSession ed, int idProd, int idBodega) throws SQLException {
    // An idBodega of -1 reads the total from Producto whatever ProductMemSync says. Otherwise it
    // reads the ProdBod row for the pair, and returns null when the product has no row in that
    // warehouse.
    Statement st = DbHelper.createStatement(ed);
    ResultSet rs;
    if (idBodega == -1)
      rs = st.executeQuery("SELECT stock FROM Producto WHERE Id="+idProd);
    else
      rs = st.executeQuery("SELECT stock FROM ProdBod WHERE idProducto="+idProd+" AND idBodega="+idBodega);
    if (!rs.next())  {
      st.close();
      return null;
    }
    BigDecimal stock = rs.getBigDecimal("stock");
    st.close();
    return stock;
  }

  public void updatePrecioVenta(DbSession ed, int idProd, BigDecimal pv) throws AppException {
    try  {
      DbHelper.beginTransaction(ed);
      Permisos.verificar(ed, 0);
      // Only an existing product of tipo 0 can be priced. The change is not written to Producto
      // here; it is saved as an ActualizacionPrecio through CorreccionCostoDao inside this
      // transaction.
      Product prod = readProducto(ed, idProd);
      if (prod == null || prod.tipo != 0)
        throw new AppException("El producto indicado YA NO EXISTE");
      // The price is first rounded to 6 decimals and normalized. Gross adds IVA and, when the
      // product has taxes, the first one's percentage. Example: net 1000, IVA 19 and an additional
      // 10 give 1000*129/100 = 1290; exempt products get gross equal to net.
      pv = Util.normalizar(Util.redondear(pv, 6));
      ActualizacionPrecio act = new ActualizacionPrecio();
      act.fechaEmision = new DateValue();
      act.comentario = "Modificación desde lista de precios";
      DetalleCorreccion det = new DetalleCorreccion();
      det.idProducto = idProd;
      det.precioNEX = pv;
      if (prod.impuestos . exento == 1)
        det.precioBruto = det.precioNEX;
      else  {
        BigDecimal porcIva = CodigoSecuencia.loadPorcIva(ed);
        porcIva = porcIva.add(new BigDecimal(100));
        if (prod.impuestos . impuestos.size() > 0)  {
          Impuesto impuesto = (Impuesto)prod.impuestos . impuestos.get(0);
          porcIva = porcIva.add(impuesto.porcentaje);
        }
        det.precioBruto = Util.normalizar(pv.multiply(porcIva).divide(new BigDecimal(100), 6,
          BigDecimal.ROUND_HALF_UP));
      }
      act.addDetalle(det);
      CorreccionCostoDao.saveRecord(ed, act);
      DbHelper.commitTransaction(ed);
    }
    catch(Exception e)  {
      throw DbHelper.wrapException(ed, e);
    }
  }

  /**
   * Writes a net cost and its gross form to Producto and mirrors only the net cost into
   * ProductoMem when sync is on. PriceListService then recalculates the product's list details.
   * The additional tax joins the gross only with sumaImpuestoEnCostoBruto. Example: cost 500 and
   * IVA 19 give costoBruto 595.
   */
  static void updateCostoNEX(DbSession ed, int idProd, BigDecimal costo) throws SQLException,
    AppException
  {
    BigDecimal costoBruto = costo;
    InfoImpuestosProducto info = loadInfoImpuestos(ed, idProd);
    if (info.exento == 0)  {
      BigDecimal porcIva = CodigoSecuencia.loadPorcIva(ed);
      porcIva = porcIva.add(new BigDecimal(100));
      if (Configuracion.sumaImpuestoEnCostoBruto && info.impuestos.size() > 0)  {
        Impuesto impuesto = (Impuesto)info.impuestos.get(0);
        porcIva = porcIva.add(impuesto.porcentaje);
      }
      costoBruto = Util.normalizar(costo.multiply(porcIva).divide(
        new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP));
    }
    DbHelper.executeUpdate(ed, "UPDATE Producto SET costoNEX="+costo
      +", costoBruto="+costoBruto+" WHERE Id="+idProd);
    if (ProductMemSync.isEnabled(ed))
      DbHelper.executeUpdate(ed, "UPDATE ProductoMem SET costoNEX="+costo
        +" WHERE id="+idProd);
    PriceListService.recalcProductDetails(ed, idProd, true, false);
  }

  public void updateCostoReferencia(DbSession ed, Vector idProductos, BigDecimal costoNEX)
    throws AppException
  {
    try  {
      DbHelper.beginTransaction(ed);
      Permisos.verificar(ed, 0);
      // IVA is loaded once for the whole batch. Each product's gross reference adds IVA only,
      // rounded half up to DECIMALES_COSTO. Example: 1000 gives 1190 for a non-exempt product and
      // 1000 for an exempt one.
      BigDecimal porcIva = CodigoSecuencia.loadPorcIva(ed);
      int decimales = DocumentType.DECIMALES_COSTO;
      for(int i=0;i<idProductos.size();i++) {
        int idProd = ((Integer) idProductos.get(i)).intValue();
        InfoImpuestosProducto info = loadInfoImpuestos(ed, idProd);
        BigDecimal costoBruto = costoNEX;
        if (info.exento == 0)
          costoBruto = Util.normalizar(costoNEX.multiply(porcIva.add(new BigDecimal(100)))
            .divide(new BigDecimal(100), decimales, BigDecimal.ROUND_HALF_UP));
        // Only the two reference columns change. costoNEX, ProductoMem and price lists are not
        // touched by this method.
        DbHelper.executeUpdate(ed, "UPDATE Producto SET costoNEXReferencia=" + costoNEX +
          ", costoBrutoReferencia=" + costoBruto + " WHERE Id=" + idProd);
      }
      DbHelper.commitTransaction(ed);
    }
    catch(Exception e)  {
      throw DbHelper.wrapException(ed, e);
    }
  }

  public void updateLlevaStock(DbSession ed, Vector idProductos, boolean llevaStock) throws AppException {
    try  {
      DbHelper.beginTransaction(ed);
      Permisos.verificar(ed, 0);
      for(int i=0;i<idProductos.size();i++) {
        int idProd = ((Integer) idProductos.get(i)).intValue();
        // Turning tracking on also reactivates the product, because updateProduct refuses an
        // inactive product that tracks stock; turning it off only clears the flag. Only tipo 0
        // rows change, in Producto and, with sync, in ProductoMem.
        if (llevaStock)  {
          DbHelper.executeUpdate(ed, "UPDATE Producto SET llevaStock=1, inactivo=0 "
            +" WHERE id=" + idProd+" AND tipo=0");
          if (ProductMemSync.isEnabled(ed))
            DbHelper.executeUpdate(ed, "UPDATE ProductoMem SET llevaStock=1, inactivo=0 "
              +" WHERE id=" + idProd+" AND tipo=0");
        }
        else  {
          DbHelper.executeUpdate(ed, "UPDATE Producto SET llevaStock=0 "
            +" WHERE id=" + idProd+" AND tipo=0");
          if (ProductMemSync.isEnabled(ed))
            DbHelper.executeUpdate(ed, "UPDATE ProductoMem SET llevaStock=0 "
              +" WHERE id=" + idProd+" AND tipo=0");
        }
      }
      DbHelper.commitTransaction(ed);
    }
    catch(Exception e)  {
      throw DbHelper.wrapException(ed, e);
    }
  }


  public void updateCostoStockInicial(DbSession ed, Vector idProductos, BigDecimal costoStockInicialNEX)
    throws AppException
  {
    try  {
      DbHelper.beginTransaction(ed);
      Permisos.verificar(ed, 0);
      // The opening cost follows the same IVA-only gross rule as updateCostoReferencia. After each
      // product is written, ValeStockManager.recalcCostsFrom is called for it with 1, inside the
      // same transaction.
      BigDecimal porcIva = CodigoSecuencia.loadPorcIva(ed);
      int decimales = DocumentType.DECIMALES_COSTO;
      for(int i=0;i<idProductos.size();i++) {
        int idProd = ((Integer) idProductos.get(i)).intValue();
        InfoImpuestosProducto info = loadInfoImpuestos(ed, idProd);
        BigDecimal costoStockInicialBruto = costoStockInicialNEX;
        if (info.exento == 0)
          costoStockInicialBruto = Util.normalizar(costoStockInicialNEX.multiply(porcIva.add(new BigDecimal(100)))
            .divide(new BigDecimal(100), decimales, BigDecimal.ROUND_HALF_UP));
        DbHelper.executeUpdate(ed, "UPDATE Producto SET costoStockInicialNEX=" + costoStockInicialNEX +
          ", costoStockInicialBruto=" + costoStockInicialBruto + " WHERE Id=" + idProd);
        ValeStockManager.recalcCostsFrom(ed, idProd, 1);
      }
      DbHelper.commitTransaction(ed);
    }
    catch(Exception e)  {
      throw DbHelper.wrapException(ed, e);
    }
  }

  public void saveProducto(DbSession ed, ProductoCambio prodC) throws AppException {
    try  {
      DbHelper.beginTransaction(ed);
      Permisos.verificar(ed, 0);
      // prodC is validated before insertProveProd, which refuses a product-supplier pair that
      // already exists. This method therefore only creates links; saveProveProd is the one that
      // also updates.
      prodC.validar();
      insertProveProd(ed, prodC);
      DbHelper.commitTransaction(ed);
    }
    catch(Exception e)  {
      throw DbHelper.wrapException(ed, e);
    }
  }


	/**
	 * Creates a product with all its dependent rows inside the caller's transaction and returns
	 * the id obtained from DbHelper.nextId, which is also left in product.id.
	 */
	static int insertProduct(DbSession ed, Product product, int idCategoria, int idSubCategoria) throws SQLException, AppException {
		// Grabar productos nuevos

		// Obtener el Id del producto
		product.id = DbHelper.nextId(ed, "Producto");

		// Si está marcado el código como autogenerado, genera el nuevo código.
		if (product.codigo.equalsIgnoreCase("[auto]")) {
			// A code of '[auto]' is resolved from two stored settings. With opFProd_codigoAuto 0
			// the product gets no code; otherwise it gets one more than the largest stored code
			// accepted by CodeValidator.isValid(...,1), counting from opFProd_codigoAutoIni.
			// Example: start 1000 with stored numeric codes 1005 and 998 gives 1006; with no such
			// codes it gives 1000.
			int opFProd_codigoAuto = CodigoSecuencia.readValorEntero(ed, "opFProd_codigoAuto");
			int opFProd_codigoAutoIni = CodigoSecuencia.readValorEntero(ed, "opFProd_codigoAutoIni");

			if (opFProd_codigoAuto == 0) {
				product.codigo = "";
			} else {
				DataTable rs_prod = DbHelper.query(ed, "SELECT codigo FROM Producto WHERE codigo<>''");

				int maxCod = opFProd_codigoAutoIni - 1;
				for (int rx = 0; rx < rs_prod.rowCount(); rx++) {
					if (CodeValidator.isValid(rs_prod.get(rx, 0) + "", 1)) {
						int codInt = Integer.parseInt(rs_prod.get(rx, 0) + "");
						if (codInt > maxCod) {
							maxCod = codInt;
						}
					}
				}
				product.codigo = (maxCod + 1) + "";
			}
		}

		// Validar nuevo código
		if (product.codigo.length() != 0) {
			// The code and description checks use parameterized queries. An empty code skips the
			// code check, and the description check runs only when permiteDescripcionRepetida is
			// false.
			if (existsWith(ed, "SELECT * FROM Producto WHERE Codigo=?", new String[] { product.codigo })) {
				throw new AppException("YA EXISTE un producto con ese CÓDIGO (" + product.codigo + "). No se puede agregar.");
			}
		}

		// Validar nueva descripcion
		if (Configuracion.permiteDescripcionRepetida == false) {
			if (existsWith(ed, "SELECT * FROM Producto WHERE Descripcion=?", new String[] { product.descripcion })) {
				throw new AppException("YA EXISTE un Producto o Servicio con esa DESCRIPCIÓN. No se puede agregar.");
			}
		}

		// Si el producto está inactivo, el idPondPXC debe ser 0.
		if (product.inactivo == 1) {
			product.idPondPXC = 0;
		}

		// El costo NEX y el costo NEX del stock inicial toman el valor del costoNexReferencia.
		product.costoNEX = product.costoStockInicialNEX = product.costoNEXReferencia;

		/* Si el producto no es exento, se obtiene el % de impuestos y se
		 * aplica a los costos. */
		if (product.impuestos.exento == 0) {
			// All costs of a new product start from costoNEXReferencia. For a non-exempt product,
			// gross is net times (100 plus IVA, plus the first additional tax when
			// usaImpuestoAdicional) over 100 at 6 decimals, then passed through Util.redondear; it
			// also becomes the opening-stock gross. Example: reference 1000 and IVA 19 give 1190.
			BigDecimal impuestos;
			impuestos = new BigDecimal(100).add(CodigoSecuencia.loadPorcIva(ed)); // Le sumo el valor del iva
			if (Configuracion.usaImpuestoAdicional && product.impuestos.impuestos.size() > 0) { // Si corresponde y hay impuestos aplicados
				impuestos = impuestos.add(TaxDataAccess.loadTax(ed, ((Impuesto) product.impuestos.impuestos.get(0)).id).porcentaje);
			}

			product.costoBruto = product.costoNEX.multiply(impuestos).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP);
			product.costoBruto = product.costoStockInicialBruto = Util.redondear(product.costoBruto);
		} else {
			product.costoBruto = product.costoNEX;
		}

		// Se desmarca por defecto a los demás productos del mismo tipo.
		if (product.porDefectoDR == 1) {
			// Each tipo keeps one default product per pricing kind, percentage or fixed, matching
			// the two findProductoPorDefecto lookups. The flag is cleared on the others before
			// this product's insert sets it.
			if (product.precioEnPorc.compareTo(BigDecimal.ZERO) != 0) {
				DbHelper.execute(ed, "UPDATE Producto SET porDefectoDR=0 WHERE tipo=" + product.tipo + " AND precioEnPorc<>0");
			} else {
				DbHelper.execute(ed, "UPDATE Producto SET porDefectoDR=0 WHERE tipo=" + product.tipo + " AND precioEnPorc=0");
			}
		}

		/* Definiendo el tipo de calculo de costos del producto. */
		int opFProd_metodoCalcCosto =  CodigoSecuencia.loadMetodoCalcCosto(ed);

		// Grabar nuevo producto.
		executeWith(ed, "INSERT INTO Producto (Id, Codigo, CodigoNorm, codigoBarras, IdUnidad, unidad, Descripcion, DescripcionNorm, PrecioNEX, PrecioBruto, CostoNEX, CostoNEXReferencia, CostoBruto, CostoStockInicialNEX, CostoStockInicialBruto, PrecioEnPorc, PrecioSobreQue, Margen, Exento, StockMinimo, StockMaximo, Inactivo, SeVende, SeCompra, LlevaStock, Tipo, TipoDescuento, ConIvaRetenido, EsComisionMartillo, IdPondPXC, IdMarca, IdModelo, descripcionExtensa, URLFichaTecnica, ubicacionBodega, kilos, idProveedorPreferido, esProductoPromocion, pedirValorDR, porDefectoDR, esReposicion, metodoCalcCosto) VALUES (" + product.id + ",?,?,?," + SqlFormat.formatId(product.unidad.id) + ",?,?,?," + product.precioNEX + "," + product.precioBruto + "," + product.costoNEX + "," + product.costoNEXReferencia + "," + product.costoBruto + "," + product.costoStockInicialNEX + "," + product.costoStockInicialBruto + "," + product.precioEnPorc + "," + product.precioSobreQue + "," + product.margen + "," + product.impuestos.exento + "," + product.stockMinimo + "," + product.stockMaximo + "," + product.inactivo + "," + product.seVende + ",1," + product.llevaStock + "," + product.tipo + "," + product.tipoDescuento + "," + product.impuestos.conIvaRetenido + "," + product.esComisionMartillo + "," + product.idPondPXC + "," + product.idMarca + "," + product.idModelo + ",?,?,?," + product.kilos + "," + SqlFormat.formatId(product.idProveedorPreferido) + "," + product.esProductoPromocion + "," + product.pedirValorDR + "," + product.porDefectoDR + "," + product.esReposicion + "," + opFProd_metodoCalcCosto + ")", textValues(product));

		// Registrar el producto en memoria.
		ProductMemSync.insert(ed, product);

		// Insertar los impuestos que le afectan al producto
		for (int ix = 0; ix < product.impuestos.impuestos.size(); ix++) {
			// Taxes, raw materials and components are written after the Producto row. NItem
			// numbers raw materials and components from 1, in list order.
			Impuesto impuesto = (Impuesto) product.impuestos.impuestos.get(ix);
			DbHelper.execute(ed, "INSERT INTO ImpProd (IdProducto, IdImpuesto) VALUES (" + product.id + ", " + impuesto.id + ")");
		}

		// Insertar los detalles de materia prima
		for (int ix = 0; ix < product.detallesMateriaPrima.size(); ix++) {
			DetalleMateriaPrima detalleMP = (DetalleMateriaPrima) product.detallesMateriaPrima.get(ix);

			DbHelper.execute(ed, "INSERT INTO DetalleMP (IdProducto, NItem, Cantidad, IdProductoMP) VALUES (" + product.id + ", " + (ix + 1) + ", " + detalleMP.cantidad + ", " + detalleMP.idProductoMp + ")");
		}

		// Insertar los detalles de productos Componentes
		for (int ix = 0; ix < product.detallesComponentes.size(); ix++) {
			ProductComponent detalleES = (ProductComponent) product.detallesComponentes.get(ix);

			DbHelper.execute(ed, "INSERT INTO DetalleES (IdProducto, NItem, Cantidad, IdProductoES) VALUES (" + product.id + ", " + (ix + 1) + ", " + detalleES.cantidad + ", " + detalleES.idProductoEs + ")");
		}

		// Insertar en la categoria seleccionada
		if (idCategoria != -1 && idSubCategoria == -1) {
			// Category and subcategory complete each other: a category alone takes its
			// unclassified subcategory, and a subcategory alone takes its parent. With both at -1,
			// the product only gets the unclassified pairs found below.
			idSubCategoria = SubCategoryService.findUnclassified(ed, idCategoria).id;
		} else if (idCategoria == -1 && idSubCategoria != -1) {
			idCategoria = SubCategoryService.findSubCategory(ed, idSubCategoria).idCategoria;
		}

		Statement stmt = DbHelper.createStatement(ed);
		// The query finds the '* sin clasificar *' category and subcategory of every
		// classification, and a chosen category excludes its own classification. Example:
		// classifications A, B and C with a chosen category in B give the chosen pair in B and the
		// unclassified pairs in A and C.
		String sql = "SELECT a.Id AS A_ID, b.Id AS B_ID FROM Categoria a, SubCategoria b WHERE a.Id=b.IdCategoria AND a.Nombre='* sin clasificar *' AND b.Nombre='* sin clasificar *'";

		if (idCategoria != -1) {
			Category2 catSel = CategoryStore.findCategoryById(ed, idCategoria);
			sql += " AND a.IdClasificacion<>" + catSel.idClasificacion;

			// The chosen category and subcategory are linked first; the unclassified links for the
			// other classifications follow from the query.
			DbHelper.execute(ed, "INSERT INTO ProdCat (IdProducto, IdCategoria) VALUES (" + product.id + "," + idCategoria + ")");
			DbHelper.execute(ed, "INSERT INTO ProdSubCat (IdProducto, IdSubCategoria) VALUES (" + product.id + "," + idSubCategoria + ")");
		}

		// Asignar la categoría "* sin clasificar *" de las demás clasificaciones
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			int idCat = rs.getInt("A_ID");
			int idSubCat = rs.getInt("B_ID");

			DbHelper.execute(ed, "INSERT INTO ProdCat (IdProducto, IdCategoria) VALUES (" + product.id + "," + idCat + ")");
			DbHelper.execute(ed, "INSERT INTO ProdSubCat (IdProducto, IdSubCategoria) VALUES (" + product.id + "," + idSubCat + ")");
		}
		stmt.close();

		// Only tipo 0 products get a zero-stock ProdBod row in each warehouse that cargarBodegas
		// returns for DocumentType.PRODUCTO. After that the product is added to all price lists
		// and to the commission lists.
		if (product.tipo == 0) {
			// Insertar el producto en todas las bodegas para control de stock
			Vector v_bodega = BodegaService.cargarBodegas(ed, DocumentType.PRODUCTO);
			for (int ix = 0; ix < v_bodega.size(); ix++) {
				Bodega bodega = (Bodega) v_bodega.get(ix);

				DbHelper.execute(ed, "INSERT INTO ProdBod (IdBodega, IdProducto, Stock) VALUES (" + bodega.id + ", " + product.id + ", 0)");
			}
		}

		// Insertar el producto en todas las listas
		PriceListService.addProductToAllLists(ed, product);

		// Añadir el producto a las listas de comisiones de martillos
		CommissionListStore.addProductToLists(ed, product);

		return product.id;
	}

	/**
	 * Modifica un producto en la BD dentro de una transacción.
	 * 
	 * @param ed
	 * @param product
	 * @throws AppException
	 */
	public void modifyProduct(DbSession ed, Product product) throws AppException {
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verificar(ed, 0);

			// updateProduct does all the work; this wrapper only adds the transaction and the
			// permission check.
			updateProduct(ed, product);
			
			DbHelper.commit(ed);
		} catch (Exception e) {
			throw DbHelper.handleError(ed, e);
		}
	}

	/**
	 * Validates code and description, applies the inactive and stock-tracking rules, and derives
	 * costs. It then rewrites the Producto row and ProductoMem, replaces taxes, raw materials and
	 * components, notifies BrandService and recalculates list details, all in the caller's
	 * transaction. Rule violations throw before the first write.
	 */
	static void updateProduct(DbSession ed, Product product) throws SQLException, AppException {
		
		// Validar nueva descripcion
		if (Configuracion.permiteDescripcionRepetida == false) {
			if (existsWith(ed, "SELECT * FROM Producto WHERE Descripcion=? AND Id<>" + product.id, new String[] { product.descripcion })) {
				throw new AppException("YA EXISTE otro Producto con esa DESCRIPCIÓN. No se puede modificar.");
			}
		}

		// Validar nuevo código
		if (product.codigo.length() != 0) {
			// The query excludes the product itself, and each returned code is compared again
			// ignoring case before the change is rejected.
			PreparedStatement ps = prepare(ed, "SELECT id, codigo FROM Producto WHERE Codigo=? AND Id<>" + product.id, new String[] { product.codigo });
			try {
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					if ((rs.getString(2) + "").equalsIgnoreCase(product.codigo)) {
						throw new AppException("YA EXISTE otro Producto con ese CÓDIGO (" + product.codigo + "). No se puede modificar.");
					}
				}
			} finally {
				ps.close();
			}
		}

		// Si el producto está inactivo y tiene stock a la vez
		if (product.inactivo == 1) {
			// An inactive product that still tracks stock is rejected; an inactive product also
			// loses its idPondPXC.
			if (product.llevaStock == 1) {
				throw new AppException("No puede dejar el producto como inactivo y llevarle stock a la vez.");
			}

			// Si el producto está inactivo, el idPondPXC debe ser 0.
			product.idPondPXC = 0;
		}

		// Si no lleva stock, se limpian los datos de stock
		if (product.llevaStock == 0) {
			// Turning tracking off zeroes the limits. Only when the stored row still has
			// LlevaStock=1 does InventoryCountService zero the product's stock; a product that was
			// not tracking stock is left alone.
			product.stockMinimo = BigDecimal.ZERO;
			product.stockMaximo = BigDecimal.ZERO;

			if (DbHelper.exists(ed, "SELECT Id FROM Producto WHERE Id=" + product.id + " AND LlevaStock=1")) {
				InventoryCountService.zeroStockForProduct(ed, product.id);
			}
		}

		// Los productos de tipo 0 conservan el costo NEX grabado; los de tipo 4 toman el CostoNEXReferencia.
		// Esto se debe hacer antes de calcular el costo bruto.
		if (product.tipo == 0) {
			// Products of any other tipo keep the costoNEX they arrive with.
			product.costoNEX = DbHelper.queryDecimal(ed, "SELECT CostoNEX FROM Producto WHERE Id=" + product.id);
		} else if (product.tipo == 4) {
			DbHelper.execute(ed, "UPDATE Producto SET costoNEX=" + product.costoNEXReferencia + " WHERE id=" + product.id);
			product.costoNEX = product.costoNEXReferencia;
		}

		/* Si el producto no es exento, se obtiene el % de impuestos y se
		 * aplica a los costos. */
		if (product.impuestos.exento == 0) {
			// Gross uses the same factor as insertProduct but is not copied into the opening-stock
			// gross. Example: net 800 and IVA 19 give 952.
			BigDecimal impuestos;
			impuestos = new BigDecimal(100).add(CodigoSecuencia.loadPorcIva(ed)); // Le sumo el valor del iva
			if (Configuracion.usaImpuestoAdicional && product.impuestos.impuestos.size() > 0) { // Si corresponde y hay impuestos aplicados
				impuestos = impuestos.add(TaxDataAccess.loadTax(ed, ((Impuesto) product.impuestos.impuestos.get(0)).id).porcentaje);
			}

			product.costoBruto = product.costoNEX.multiply(impuestos).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP);
			product.costoBruto = Util.redondear(product.costoBruto);
		} else {
			product.costoBruto = product.costoNEX;
		}

		// Se desmarca por defecto a los demás productos del mismo tipo.
		if (product.porDefectoDR == 1) {
			if(product.precioEnPorc.compareTo(BigDecimal.ZERO) != 0){
				DbHelper.execute(ed, "UPDATE Producto SET porDefectoDR=0 WHERE tipo=" + product.tipo + " AND precioEnPorc<>0");	
			} else {
				DbHelper.execute(ed, "UPDATE Producto SET porDefectoDR=0 WHERE tipo=" + product.tipo + " AND precioEnPorc=0");	
			}
			
		}

		// Grabar cambios en producto
		executeWith(ed, 
		"UPDATE Producto SET "+
		"Codigo=?, CodigoNorm=?, "+
		"codigoBarras=?,IdUnidad=" + SqlFormat.formatId(product.unidad.id) + ", "+
		"unidad=?, Descripcion=?, "+
		"DescripcionNorm=?, "+
		"CostoNEXReferencia=" + product.costoNEXReferencia + ", "+
		"CostoBruto=" + product.costoBruto + ", "+
		"PrecioNEX=" + product.precioNEX + ", "+
		"PrecioBruto=" + product.precioBruto + ", "+
		"PrecioEnPorc=" + product.precioEnPorc + ", "+
		"PrecioSobreQue=" + product.precioSobreQue + ", "+
		"Margen=" + product.margen + ", "+
		"Exento=" + product.impuestos.exento + ", "+
		"Inactivo=" + product.inactivo + ", "+
		"seVende=" + product.seVende + ", "+
		"stockMinimo=" + product.stockMinimo + ", StockMaximo=" + product.stockMaximo + ", "+
		"LlevaStock=" + product.llevaStock + ", "+
		"conIvaRetenido=" + product.impuestos.conIvaRetenido + ", "+
		"EsComisionMartillo=" + product.esComisionMartillo + ", "+
		"idPondPXC=" + product.idPondPXC + ", "+
		"idMarca=" + product.idMarca + ", "+
		"idModelo=" + product.idModelo + ", "+
		"TipoDescuento=" + product.tipoDescuento + ","+
		"descripcionExtensa=?,"+
		"URLFichaTecnica=?,"+
		"ubicacionBodega=?,"+
		"kilos=" + product.kilos + ","+
		"idProveedorPreferido=" + SqlFormat.formatId(product.idProveedorPreferido) + ","+
		"esProductoPromocion=" + product.esProductoPromocion + ","+
		"pedirValorDR=" + product.pedirValorDR + ","+
		"porDefectoDR=" + product.porDefectoDR + ","+
		"esReposicion=" + product.esReposicion + " "+
		"WHERE Id=" + product.id, textValues(product));

		// Actualizar el producto en memoria.
		ProductMemSync.update(ed, product);

		// Borrar impuestos del producto y grabar los impuestos modificados.
		DbHelper.execute(ed, "DELETE FROM ImpProd WHERE IdProducto=" + product.id);

		// Insertar los impuestos que le afectan al producto
		for (int ix = 0; ix < product.impuestos.impuestos.size(); ix++) {
			// Taxes, raw materials and components are replaced by delete then insert, so each list
			// on product is the complete new set, and an empty list removes all of its rows.
			Impuesto element = (Impuesto) product.impuestos.impuestos.get(ix);
			DbHelper.execute(ed, "INSERT INTO ImpProd (IdProducto, IdImpuesto) VALUES (" + product.id + ", " + element.id + ")");
		}

		// Borrar detalles de materia prima del producto y grabar los detalles de materia prima modificados
		DbHelper.execute(ed, "DELETE FROM DetalleMP WHERE IdProducto=" + product.id);

		// Insertar los detalles de materia prima
		for (int ix = 0; ix < product.detallesMateriaPrima.size(); ix++) {
			DetalleMateriaPrima detalleMP = (DetalleMateriaPrima) product.detallesMateriaPrima.get(ix);
			DbHelper.execute(ed, "INSERT INTO DetalleMP (IdProducto, NItem, Cantidad, IdProductoMP) VALUES (" + product.id + ", " + (ix + 1) + ", " + detalleMP.cantidad + ", " + detalleMP.idProductoMp + ")");
		}

		// Borrar detalles de productos Componentes
		DbHelper.execute(ed, "DELETE FROM DetalleES WHERE IdProducto=" + product.id);

		// Insertar los detalles de productos Componentes
		for (int ix = 0; ix < product.detallesComponentes.size(); ix++) {
			ProductComponent detalleES = (ProductComponent) product.detallesComponentes.get(ix);
			DbHelper.execute(ed, "INSERT INTO DetalleES (IdProducto, NItem, Cantidad, IdProductoES) VALUES (" + product.id + ", " + (ix + 1) + ", " + detalleES.cantidad + ", " + detalleES.idProductoEs + ")");
		}

		// Brand bookkeeping and price-list recalculation run last, once the row and the child
		// tables hold the new data.
		BrandService.onChange(ed, product.id, product.idMarca);

		PriceListService.recalcProductDetails(ed, product.id, true, true);
	}

	/**
	 * Actualiza solo la fila del producto, sin tocar su stock, impuestos ni detalles.
	 * 
	 * @param ed
	 * @param product
	 */
	static void updateProductRow(DbSession ed, Product product) throws SQLException, AppException {
		// Validar nueva descripcion
		if (Configuracion.permiteDescripcionRepetida == false) {
			// Shares updateProduct's validation, inactive rule and cost derivation. It does not
			// zero stock when tracking is turned off, and it leaves taxes, raw materials,
			// components, brand handling and price lists untouched.
			if (existsWith(ed, "SELECT * FROM Producto WHERE Descripcion=? AND Id<>" + product.id, new String[] { product.descripcion })) {
				throw new AppException("YA EXISTE otro Producto con esa DESCRIPCIÓN. No se puede modificar.");
			}
		}

		// Validar nuevo código
		if (product.codigo.length() != 0) {
			PreparedStatement ps = prepare(ed, "SELECT id, codigo FROM Producto WHERE Codigo=? AND Id<>" + product.id, new String[] { product.codigo });
			try {
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					if ((rs.getString(2) + "").equalsIgnoreCase(product.codigo)) {
						throw new AppException("YA EXISTE otro Producto con ese CÓDIGO (" + product.codigo + "). No se puede modificar.");
					}
				}
			} finally {
				ps.close();
			}
		}

		// Si el producto está inactivo y tiene stock a la vez
		if (product.inactivo == 1) {
			if (product.llevaStock == 1) {
				throw new AppException("No puede dejar el producto como inactivo y llevarle stock a la vez.");
			}

			// Si el producto está inactivo, el idPondPXC debe ser 0.
			product.idPondPXC = 0;
		}

		// Los productos de tipo 0 conservan el costo NEX grabado; los de
		// tipo 4 toman el CostoNEXReferencia. Esto se debe hacer antes de
		// calcular el costo bruto.
		if (product.tipo == 0) {
			product.costoNEX = DbHelper.queryDecimal(ed, "SELECT CostoNEX FROM Producto WHERE Id=" + product.id);
		} else if (product.tipo == 4) {
			DbHelper.execute(ed, "UPDATE Producto SET costoNEX=" + product.costoNEXReferencia + " WHERE id=" + product.id);
			product.costoNEX = product.costoNEXReferencia;
		}

		// Si el producto es exento, el costo bruto es el costoNEX.
		// Si no es exento, se obtiene el % de impuestos para aplicarse
		if (product.impuestos.exento == 0) {
			BigDecimal impuestos;
			impuestos = new BigDecimal(100).add(CodigoSecuencia.loadPorcIva(ed)); // Le sumo el valor del iva
			if (Configuracion.usaImpuestoAdicional && product.impuestos.impuestos.size() > 0) { // Si corresponde y hay impuestos aplicados
				impuestos = impuestos.add(TaxDataAccess.loadTax(ed, ((Impuesto) product.impuestos.impuestos.get(0)).id).porcentaje);
			}

			product.costoBruto = product.costoNEX.multiply(impuestos).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP);
			product.costoBruto = Util.redondear(product.costoBruto);
		} else {
			product.costoBruto = product.costoNEX;
		}

		// Grabar cambios en producto
		executeWith(ed, "UPDATE Producto SET " + "Codigo=?, CodigoNorm=?, " + "codigoBarras=?,IdUnidad=" + SqlFormat.formatId(product.unidad.id) + ", " + "unidad=?, Descripcion=?, " + "DescripcionNorm=?, " + "CostoNEXReferencia=" + product.costoNEXReferencia + ", " + "CostoBruto=" + product.costoBruto + ", " + "PrecioNEX=" + product.precioNEX + ", " + "PrecioBruto=" + product.precioBruto + ", " + "PrecioEnPorc=" + product.precioEnPorc + ", " + "PrecioSobreQue=" + product.precioSobreQue + ", " + "Margen=" + product.margen + ", " + "Exento=" + product.impuestos.exento + ", " + "Inactivo=" + product.inactivo + ", " + "seVende=" + product.seVende + ", " + "stockMinimo=" + product.stockMinimo + ", StockMaximo=" + product.stockMaximo + ", " + "LlevaStock=" + product.llevaStock + ", " + "conIvaRetenido=" + product.impuestos.conIvaRetenido + ", " + "EsComisionMartillo=" + product.esComisionMartillo + ", " + "idPondPXC=" + product.idPondPXC + ", " + "idMarca=" + product.idMarca + ", " + "idModelo=" + product.idModelo + ", " + "TipoDescuento=" + product.tipoDescuento + "," + "descripcionExtensa=?," + "URLFichaTecnica=?," + "ubicacionBodega=?," + "kilos=" + product.kilos + "," + "idProveedorPreferido=" + SqlFormat.formatId(product.idProveedorPreferido) + "," + "esProductoPromocion=" + product.esProductoPromocion + "," + "pedirValorDR=" + product.pedirValorDR + "," + "porDefectoDR=" + product.porDefectoDR + "," + "esReposicion=" + product.esReposicion + " " + "WHERE Id=" + product.id, textValues(product));

		// Actualizar el producto en memoria.
		ProductMemSync.update(ed, product);
	}
	
	/**
	 * The nine strings fill the ? markers in the order the INSERT and both UPDATEs use: code,
	 * normalized code, barcode, unit name, description, normalized description, extended
	 * description, technical sheet URL and warehouse location. String.valueOf turns a null field
	 * into the text null.
	 */
	private static String[] textValues(Product product) {
		return new String[] { String.valueOf(product.codigo), String.valueOf(Util.normalizar(product.codigo)), String.valueOf(product.codigoBarras), String.valueOf(product.unidad.nombre), String.valueOf(product.descripcion), String.valueOf(Util.normalizar(product.descripcion)), String.valueOf(product.descripcionExtensa), String.valueOf(product.urlFichaTecnica), String.valueOf(product.ubicacionBodega) };
	}

	/**
	 * Borrows the session's connection through a temporary Statement, which is closed right after
	 * prepareStatement. Every value is bound as a string starting at parameter 1, and the caller
	 * must close the returned PreparedStatement.
	 */
	private static PreparedStatement prepare(DbSession ed, String sql, String[] values) throws SQLException, AppException {
		Statement stmt = DbHelper.createStatement(ed);
		PreparedStatement ps;
		try {
			ps = stmt.getConnection().prepareStatement(sql);
		} finally {
			stmt.close();
		}
		for (int ix = 0; ix < values.length; ix++) {
			ps.setString(ix + 1, values[ix]);
		}
		return ps;
	}

	/**
	 * Returns true when the query yields at least one row; the statement is closed on every path.
	 */
	private static boolean existsWith(DbSession ed, String sql, String[] values) throws SQLException, AppException {
		PreparedStatement ps = prepare(ed, sql, values);
		try {
			ResultSet rs = ps.executeQuery();
			return rs.next();
		} finally {
			ps.close();
		}
	}

	/**
	 * Runs the update with the bound strings and closes the statement even when the update fails.
	 */
	private static void executeWith(DbSession ed, String sql, String[] values) throws SQLException, AppException {
		PreparedStatement ps = prepare(ed, sql, values);
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public void assignCategories(DbSession ed, Vector products, int classificationId, int categoryId, int subCategoryId) throws AppException {
		try {
			DbHelper.beginTransaction(ed);
			Permisos.verificar(ed, 0);

			// Before reassigning, the subcategory must belong to categoryId and that category to
			// classificationId. Without a subcategory only the category's classification is
			// checked, and a failed check throws invalidData.
			if (subCategoryId != -1) {
				// Validar que las categorias tengan el mismo idClasificacion
				if (!DbHelper.exists(ed, "SELECT a.id FROM SubCategoria a, Categoria b WHERE a.idCategoria=b.id AND a.id=" + subCategoryId + " AND b.id=" + categoryId + " AND b.idClasificacion=" + classificationId)) {
					throw AppException.invalidData();
				}
			} else {
				// Validar si la categoria pertenece a la clasificacion
				if (!DbHelper.exists(ed, "SELECT a.id FROM Categoria a WHERE a.id=" + categoryId + " AND a.idClasificacion=" + classificationId)) {
					throw AppException.invalidData();
				}
			}

			// reasignarCategorias rewrites only the existing links in classificationId, so each
			// product gets the new pair in place of its old one.
			reasignarCategorias(ed, products, classificationId, categoryId, subCategoryId);
			
			DbHelper.commit(ed);
		} catch (Exception e) {
			throw DbHelper.handleError(ed, e);
		}
	}

/**
 * Operaciones de servidor sobre productos: clasificación, proveedores, códigos por cliente y eliminación.
 */

   static void clasificarProductos(DbSession sesion) throws SQLException {

      // Repairs classification links for every product with id above 0. For each classification it
      // keeps one category, the highest id, or adds '* sin clasificar *' when there is none. It
      // drops subcategories outside the product's categories, then keeps one subcategory of the
      // kept category, adding the unclassified one when there is none.
      DataTable prods = DbHelper.query(sesion, "SELECT id FROM Producto WHERE id>0 ORDER BY id");
      DataTable clasfs = DbHelper.query(sesion, "SELECT id FROM Clasificacion ORDER BY id");
      for (int i = 0; i < prods.rowCount(); i++) {
         int prodId = prods.getInt(i, 0);
         for (int j = 0; j < clasfs.rowCount(); j++) {
            int clasfId = clasfs.getInt(j, 0);
            int categId = -1;
            // Descending order puts the highest id in row 0, which is kept; rows from 1 on are
            // deleted. Example: categories 12 and 7 in one classification keep 12 and delete 7.
            DataTable dtCateg = DbHelper.query(sesion, "SELECT a.idCategoria FROM ProdCat a, Categoria b WHERE a.idCategoria"
                  + "=b.id AND a.idProducto=" + prodId + " AND b.idClasificacion=" + clasfId
                  + " ORDER BY a.idCategoria DESC");
            if (dtCateg.rowCount() == 0) {
               categId = CategoryStore.findByNameAndClassification(sesion, "* sin clasificar *", clasfId).id;
               DbHelper.update(sesion, "INSERT INTO ProdCat (idProducto, idCategoria) VALUES (" + prodId + ", "
                     + categId + ")");
            } else {
               categId = dtCateg.getInt(0, 0);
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
            // The same rule applies to subcategories of the kept category. Example: subcategories
            // 30 and 25 keep 30; with none, the category's '* sin clasificar *' subcategory is
            // added.
            if (dtSubCat.rowCount() == 0) {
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
    * For each product, moves its category in classification idClasficOriginal to idCategSel and
    * its subcategories there to idSubcategSel. Only existing links are rewritten, so a product
    * without a category in that classification gains none. Example: idCategSel 5 with
    * idSubcategSel -1 uses the unclassified subcategory of 5.
    */
   @SuppressWarnings("unchecked")
   static void reasignarCategorias(DbSession sesion, Vector ids, int idClasficOriginal, int idCategSel,
         int idSubcategSel) throws SQLException, AppException {
      // La primera o sin clasificar, si viene con -1
      if (idSubcategSel == -1)
         idSubcategSel = SubCategoryService.findUnclassified(sesion, idCategSel).id;
      for (Integer prodId : (Vector<Integer>) ids) {
         DbHelper.update(sesion, "UPDATE ProdCat SET IdCategoria=" + idCategSel + " WHERE IdProducto=" + prodId
               + " AND IdCategoria IN (SELECT Id FROM Categoria WHERE IdClasificacion=" + idClasficOriginal + ")");
         DbHelper.update(sesion, "UPDATE ProdSubCat SET IdSubCategoria=" + idSubcategSel + " WHERE IdProducto=" + prodId
               + " AND IdSubCategoria IN (SELECT a.Id FROM SubCategoria a, Categoria b WHERE "
               + "a.IdCategoria=b.Id AND b.IdClasificacion=" + idClasficOriginal + ")");
      }
   }

   public Vector listarProductos(DbSession sesion, int soloActivosOinactivos) throws AppException {

      try {
         DbHelper.beginRead(sesion);
         Permisos.verificar(sesion, 0);
         // Lists only tipo 4 products, ordered by description. ACTIVOS and INACTIVOS narrow the
         // list by Inactivo, and any other value lists both; each Product carries only id, code,
         // description and tipo.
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

   static DataTable consultarProveedoresProducto(DbSession sesion, int idProducto) throws SQLException {

      // The supplier id becomes the id column, so the five headers label name, net cost, discount
      // percent, supplier code and notes.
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

   static DataTable queryClientesProducto(DbSession sesion, int idProducto) throws SQLException {

      // The customer id becomes the id column, and the three headers label the special code, the
      // customer name and the RUT.
      DataTable dt = DbHelper.query(sesion, "SELECT b.id, a.codigo, b.nombre, b.rut FROM CodProdCli a, Cliente b WHERE "
            + "a.idCliente=b.id AND a.idProducto=" + idProducto + " ORDER BY b.nombre, b.rut ");
      dt.setIdColumn(0, "idCliente");
      dt.setHeaders(new String[] { "Código especial", "para Cliente", "RUT" });
      return dt;
   }

   public void guardarCodigoCliente(DbSession sesion, int idProducto, int idCliente, String codigoAGuardar)
         throws AppException {

      try {
         DbHelper.beginWrite(sesion);
         Permisos.verificar(sesion, 0);
         // Works as an upsert: an UPDATE that changes no row means the pair has no code yet, so an
         // INSERT follows. The code and its Util.normalize form pass through escaparComillas.
         // Example: O'Neil is written as O''Neil.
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

   public void guardarCodigoClienteBloqueado(DbSession sesion, int idProducto, int idCliente, String codigoAGuardar)
         throws AppException {

      try {
         // Same upsert as guardarCodigoCliente, but inside beginTransaction and commit instead of
         // a write scope.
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
         // Deleting a pair that has no code changes nothing and raises no error.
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
         // Overwrites the product's supplier notes with quotes escaped; a null note passes through
         // escaparComillas unchanged.
         DbHelper.update(sesion, "UPDATE Producto SET ObsProveedores='" + escaparComillas(obsAGuardar) + "' WHERE Id="
               + idProducto);
         DbHelper.release(sesion);
      } catch (Exception ex) {
         throw DbHelper.wrapException(sesion, ex);
      }
   }

   // Duplica las comillas simples para incluir el texto en un literal SQL
   private static String escaparComillas(String s) {
      // null stays null. Example: it's becomes it''s.
      return s == null ? null : s.replace("'", "''");
   }

   /** Elimina producto, controlando que no esté referenciado en detalles */
   public void eliminarProducto(DbSession sesion, int idProducto) throws AppException {

      // Refuses deletion, with a specific message, when the product appears in any of the
      // document, order, voucher or equivalence tables checked below. Adjustment lines in
      // DetalleVA and DetalleRVA with zero quantity are the only references tolerated, and they
      // are removed, together with their vouchers when those hold no other line.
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
         // This table is checked on IdProductoMP: a product used as raw material by others cannot
         // be deleted, while its own raw-material list is removed later by deleteProductData.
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
            // The message names the product whose equivalence includes this one, as returned by
            // queryInt. It shows that product's code when it has one, and its description through
            // Util.formatText.
            ProductInfo p = getProductInfo(sesion, DbHelper.queryInt(sesion,
                  "SELECT idProducto FROM DetalleES WHERE idProductoES=" + idProducto));
            String detOtro = "Dicho otro producto ";
            if (p.code.length() > 0)
               detOtro += "(de código: " + p.code + ") ";
            detOtro += "es:\n\n" + Util.formatText(p.description);
            throw new AppException("El ítem es parte de la equivalencia de stock de otro producto. No se puede " +
                  "eliminar.\n\n" + detOtro);
         }

         // Quedan solo detalles de ajuste con cantidad cero
         DbHelper.update(sesion, "DELETE FROM DetalleRVA WHERE idProducto=" + idProducto);

         // Eliminar los vales de ajuste que solo contienen este producto
         DataTable dtValesVA = DbHelper.query(sesion, "SELECT numero FROM ValeAjuste WHERE numero IN (SELECT nDoc FROM "
               + "DetalleVA WHERE idProducto=" + idProducto + ")");
         // Each adjustment voucher still holding the product is removed only when it has a single
         // line, which by the checks above is this product's zero-quantity line. Its details,
         // header, ValeStock row and linked inventory count with its lines are deleted; a voucher
         // with other lines stops the deletion.
         for (int i = 0; i < dtValesVA.rowCount(); i++) {
            long numVale = dtValesVA.getLong(i, 0);
            AdjustmentNote vale = AdjustmentVoucherDb.readVoucher(sesion, numVale);
            if (vale.getDetails().size() == 1) {
               DbHelper.update(sesion, "DELETE FROM DetalleVA WHERE nDoc=" + numVale);
               DbHelper.update(sesion, "DELETE FROM ValeAjuste WHERE numero=" + numVale);
               DbHelper.update(sesion, "DELETE FROM ValeStock WHERE id=" + vale.idDoc);
               DbHelper.update(sesion, "DELETE FROM DetalleTI WHERE nDoc=" + vale.nTomaInventario);
               // Once the count is deleted, the loop that follows closes the gap in ValeStock ids
               // by moving each next id down by one until an UPDATE matches no row. Example: with
               // 40 freed, the remaining ids 41 to 43 become 40 to 42, and the UPDATE looking for
               // 44 ends the loop.
               DbHelper.update(sesion, "DELETE FROM TomaInventario WHERE numero=" + vale.nTomaInventario);
               // Renumerar los vales de stock siguientes para cerrar el hueco del eliminado
               for (int id = vale.idDoc; DbHelper.update(sesion, "UPDATE ValeStock SET id=" + id + " "
                     + "WHERE id=" + (id + 1)) != 0; id++)
                  ;
            } else {
               throw new AppException("El producto se menciona en actualizaciones de stock, no se puede eliminar.");
            }
         }

         // Identificadores de archivos asociados al producto, leídos antes de borrar sus registros
         Vector ids = obtenerIdsDetalles(sesion, idProducto);

         // Image file ids were read first because deleteProductData removes the ImagenProducto
         // rows they come from. ImageStore.deleteOrphanFiles then receives them within the same
         // transaction.
         deleteProductData(sesion, idProducto);

         ImageStore.deleteOrphanFiles(sesion, ids);

         DbHelper.commit(sesion);
      } catch (Exception ex) {
         throw DbHelper.wrapException(sesion, ex);
      }
   }

   @SuppressWarnings("unchecked")
   static Vector obtenerIdsDetalles(DbSession sesion, int idProducto) throws SQLException {

      // Gives two Long ids per image record, the full file then the small file, in Numero order.
      Vector detalles = queryImageRecords(sesion, idProducto);
      Vector ids = new Vector();
      for (int i = 0; i < detalles.size(); i++) {
         ImageRecord rec = (ImageRecord) detalles.get(i);
         ids.add(Long.valueOf(rec.archivo));
         ids.add(Long.valueOf(rec.archivoMini));
      }
      return ids;
   }

  public void deleteProductTaxes(DbSession dbSession, Vector idProductos, int idImpuesto) throws AppException {
    try {
      DbHelper.beginTransaction(dbSession);

      Permisos.check(dbSession, 0);

      // Removes one tax from each listed product in a single transaction; a product without that
      // tax is unaffected.
      for (int i=0; i<idProductos.size(); i++) {
        int    idProducto = ((Integer)idProductos.get(i)).intValue();

        String query = "DELETE FROM ImpProd"
          + " WHERE idProducto=" + idProducto
          + " AND idImpuesto=" + idImpuesto;

        DbHelper.execute(dbSession, query);
      }

      DbHelper.commit(dbSession);
    } catch (Exception e) {
      throw DbHelper.toAppException(dbSession, e);
    }
  }

  public Vector getWarehouseLocations(DbSession dbSession, Vector idProductos) throws AppException {
    try {
      DbHelper.beginRead(dbSession);

      Vector ubicaciones = new Vector();

      for (int i=0; i<idProductos.size(); i++) {
        int    idProducto = ((Integer)idProductos.get(i)).intValue();

        // The result runs in parallel with the input, and both id 0 and a null location give an
        // empty string.
        if (idProducto == 0) {
          ubicaciones.add("");
        } else {
          String s = getWarehouseLocation(dbSession, idProducto);

          if (s == null) {
            ubicaciones.add("");
          } else {
            ubicaciones.add(s);
          }
        }
      }

      DbHelper.endRead(dbSession);

      return ubicaciones;
    } catch (Exception e) {
      throw DbHelper.toAppException(dbSession, e);
    }
  }

  static String getWarehouseLocation(DbSession dbSession, int idProducto) throws SQLException {
    String sql = "SELECT ubicacionBodega"
      + " FROM Producto"
      + " WHERE id=" + idProducto;

    // Reads Producto directly, whatever ProductMemSync says.
    String s = DbHelper.queryString(dbSession, sql);

    return s;
  }

  public Vector loadProductInfo(DbSession dbSession, Vector idProductos, 
                                int idCliente) throws AppException 
  {
    try {
      DbHelper.beginRead(dbSession);

      Vector info = new Vector();

      for (int i=0; i<idProductos.size(); i++) {
        int    idProducto = ((Integer)idProductos.get(i)).intValue();

        if (idProducto == 0) {
          info.add(new StringTriple());
        } else {
          // first holds the code, which is null for a product that no longer exists. second holds
          // the barcode and third the special code for idCliente, and both become '' when missing.
          // Id 0 gives an empty StringTriple.
          StringTriple pi = new StringTriple();

          pi.first  = queryCodigo(dbSession, idProducto);
          pi.second = queryCodigoBarras(dbSession, idProducto);
          pi.third  = getCustomerProductCode(dbSession, idProducto, idCliente);

          if (pi.second == null) {
            pi.second = "";
          }

          if (pi.third == null) {
            pi.third = "";
          }

          info.add(pi);
        }
      }

      DbHelper.endRead(dbSession);

      return info;
    } catch (Exception e) {
      throw DbHelper.toAppException(dbSession, e);
    }
  }

  public void setSellable(DbSession dbSession, Vector idProductos, 
                          int seVende) throws AppException {
    try {
      DbHelper.beginTransaction(dbSession);

      Permisos.check(dbSession, 0);

      for (int i=0; i<idProductos.size(); i++) {
        int    idProducto = ((Integer)idProductos.get(i)).intValue();
        // Only tipo 0 rows change; other types and unknown ids match nothing.
        String query      = "UPDATE Producto SET seVende="+seVende+" WHERE id="+idProducto+" AND tipo=0";

        DbHelper.execute(dbSession, query);
      }

      DbHelper.commit(dbSession);
    } catch (Exception e) {
      throw DbHelper.toAppException(dbSession, e);
    }
  }

  public long runInBackground(DbSession dbSession, Vector idProductos, 
                              int metodoCalcCosto) throws AppException 
  {
    try {
      DbHelper.beginRead(dbSession);

      Permisos.check(dbSession, 0);

      DbHelper.endRead(dbSession);
    } catch (Exception e) {
      throw DbHelper.toAppException(dbSession, e);
    }

    // idSesion names the background job; it becomes 0 when the job reports success during the wait
    // below.
    long idSesion = Util.newId();

    // CostMethodUpdater runs on its own thread and receives this DAO, the session, the job id, the
    // products and the chosen method.
    CostMethodUpdater mc = new CostMethodUpdater(this, dbSession, idSesion, idProductos, metodoCalcCosto);

    Thread t = new Thread(mc);

    t.start();

    // Espera hasta ~4 segundos; si no termina, se retorna el id para consultar despues
    for (int i=0; i<100; i++) {
      Util.sleep(40);

      // A positive result means the job finished. A negative one means it failed, and the worker's
      // error is rethrown; zero keeps waiting. After 100 polls of 40 ms, about four seconds, a
      // still-running job's id is returned so the caller can ask again later.
      int res = mc.getResultado();

      if (res > 0) {
        idSesion = 0;
        break;
      }
      
      if (res < 0) {
        throw AppException.wrap(mc.getError());
      }
    }

    return idSesion;
  }

  static int getCostMethod(DbSession dbSession, int idProducto) throws SQLException {
    Statement stmt = DbHelper.createStatement(dbSession);

    // Returns the stored metodoCalcCosto, or -1 when the product does not exist.
    ResultSet rs = stmt.executeQuery("SELECT metodoCalcCosto FROM Producto WHERE id="+idProducto);   

    if (! rs.next()) {
      stmt.close();
      return -1;
    }

    int metodo = rs.getInt("metodoCalcCosto");

    stmt.close();

    return metodo;
  }

  static void recalcStockTakenFor(DbSession dbSession, int idProducto) throws SQLException {
    // Wraps the single id in a Vector and hands it to recalcStockTaken.
    recalcStockTaken(dbSession, Util.vectorOf(idProducto));
  }

  static void recalcStockTaken(DbSession dbSession, Vector idProductos) throws SQLException {
    //El stock tomado es cantidad menos lo cantidad facturada en guias.

    for (int i=0; i<idProductos.size(); i++) {
      int idProducto = ((Integer)idProductos.get(i)).intValue();

      // Taken stock is the sum, over all DetalleNV lines of the product, of cantidad minus
      // cantidadFBG. Example: lines of 10 with 4 invoiced and 5 with none give 11. Only a tipo 0
      // row is updated.
      String sql = "SELECT a.cantidad-a.cantidadFBG"
        + " FROM DetalleNV a"
        + " WHERE a.idProducto=" + idProducto + " ";

      BigDecimal            stomado = DbHelper.query(dbSession, sql).sumDecimal(0);

      sql = "UPDATE Producto"
        + " SET stockTomado=" + stomado
        + " WHERE id=" + idProducto
        + " AND tipo=0";

      DbHelper.execute(dbSession, sql);
    }
  } 

  public void deleteCharacteristics(DbSession dbSession, Vector idProductos,
                                    int idCarac) throws AppException
  {
    try {
      DbHelper.beginTransaction(dbSession);

      Permisos.check(dbSession, 0);
      
      for (int i=0; i<idProductos.size(); i++) {
        int  idProducto = ((Integer)idProductos.get(i)).intValue();

        // Value rows are deleted before the CaracProd row, the same order
        // saveCaracteristicaProducto uses.
        String sql = "DELETE FROM ValorCaracProd"
          + " WHERE idProducto=" + idProducto
          + " AND idCarac=" + idCarac;
        DbHelper.execute(dbSession, sql);

        sql = "DELETE FROM CaracProd"
          + " WHERE idProducto=" + idProducto
          + " AND idCarac=" + idCarac;
        DbHelper.execute(dbSession, sql);
      }

      DbHelper.commit(dbSession);
    } catch (Exception e) {
      throw DbHelper.toAppException(dbSession, e);
    }
  }

  static BigDecimal getWeight(DbSession dbSession, int idProducto) throws SQLException {
    Statement stmt = DbHelper.createStatement(dbSession);

    // Returns null when the product does not exist, otherwise its kilos value.
    ResultSet rs = stmt.executeQuery("SELECT kilos FROM Producto WHERE Id="+idProducto);

    if (! rs.next()) {
      stmt.close();
      return null;
    }

    BigDecimal kilos = rs.getBigDecimal("kilos");

    stmt.close();

    return kilos;
  }

  public void setWarehouseLocation(DbSession dbSession, Vector idProductos, 
                                   String ubicacion) throws AppException 
  {
    try {
      DbHelper.beginTransaction(dbSession);

      Permisos.check(dbSession, 0);

      //Se escapan las comillas simples para el literal SQL
      String ubicacionSql = ubicacion == null ? null : ubicacion.replace("'", "''");
      
      // The escaped text is reused for Producto and ProductoMem, and only tipo 0 rows change.
      for (int i=0; i<idProductos.size(); i++) {
        int    idProducto = ((Integer)idProductos.get(i)).intValue();

        String sql = "UPDATE Producto "
          + " SET ubicacionBodega='" + ubicacionSql + "'"
          + " WHERE id=" + idProducto
          + " AND tipo=0";

        DbHelper.execute(dbSession, sql);

        // When ProductMemSync is enabled, ProductoMem gets the same change so both tables stay alike.
        if (ProductMemSync.isEnabled(dbSession)) {
          sql = "UPDATE ProductoMem "
            + " SET ubicacionBodega='" + ubicacionSql + "'"
            + " WHERE id=" + idProducto
            + " AND tipo=0";

          DbHelper.execute(dbSession, sql);
        }
      }

      DbHelper.commit(dbSession);
    } catch (Exception e) {
      throw DbHelper.toAppException(dbSession, e);
    }
  }

  static BigDecimal addTax(DbSession dbSession, int idProducto, BigDecimal precio) throws SQLException {
    InfoImpuestosProducto info = loadInfoImpuestos(dbSession, idProducto);

    // Returns the gross form of a net price. Exempt products get the price back unchanged.
    // Otherwise it is price times (100 plus IVA, plus the first additional tax when
    // usaImpuestoAdicional) over 100 at 6 decimals, then normalized. Example: 200 with IVA 19
    // gives 238.
    if (info.exento == 1) {
      return precio;
    }

    BigDecimal porcIva = CodigoSecuencia.loadPorcIva(dbSession);
    BigDecimal suma    = new BigDecimal(100);

    suma = suma.add(porcIva);

    if (Configuracion.usaImpuestoAdicional) {
      if (info.impuestos.size() > 0) {
        Impuesto imp          = (Impuesto)info.impuestos.get(0);
        BigDecimal factorImp  = TaxDataAccess.loadTax(dbSession, imp.id).porcentaje;

        suma = suma.add(factorImp);
      }
    }

    //precio * suma / 100
    precio = precio.multiply(suma);
    precio = precio.divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP);

    precio = Util.normalize(precio);

    return precio;
  }

  public void deactivate(DbSession dbSession, Vector idProductos) throws AppException {
    try {
      DbHelper.beginTransaction(dbSession);

      Permisos.check(dbSession, 0);

      deactivateIfNoStock(dbSession, idProductos);

      DbHelper.commit(dbSession);
    } catch (Exception e) {
      throw DbHelper.toAppException(dbSession, e);
    }
  }

  static void deactivateIfNoStock(DbSession dbSession, Vector idProductos) throws SQLException, AppException {
    //Falla si algun producto tiene stock; los productos que no existen se quitan del vector

    //Validar los productos que se pueden desactivar
    Vector idProductosConStock = new Vector();

    // The check pass covers every id before any write, so one product with non-zero stock aborts
    // without changing the others. Missing ids are removed from the caller's Vector in place, and
    // i steps back to revisit the element that shifted into that slot.
    for (int i=0; i<idProductos.size(); i++) {
      int         idProducto = ((Integer)idProductos.get(i)).intValue();
      String      sql        = "SELECT llevaStock, stock, descripcion FROM Producto WHERE id="+idProducto;
      DataTable   dt         = DbHelper.queryWith(dbSession, sql, ProductMemSync.version);

      if (dt.rowCount() == 0) {
        idProductos.remove(i);
        i--;
        continue;
      }

      int             llevaStock = dt.getInt(0, 0);
      BigDecimal               stock      = dt.getDecimal(0, 1);

      if (stock.compareTo(BigDecimal.ZERO) != 0) {
        throw new AppException("Ha seleccionado un producto que TIENE STOCK ("+dt.getValue(0,2)+")");
      }

      // Products that track stock, all of which have zero stock at this point, go to
      // zeroStockForProducts before their flags are cleared.
      if (llevaStock == 1) {
        idProductosConStock.add(new Integer(idProducto));
      }
    }

    //Dejar a cero el stock de los productos que se puede dejar a cero
    InventoryCountService.zeroStockForProducts(dbSession, idProductosConStock);

    //Desactivar los productos seleccionados
    for (int i=0; i<idProductos.size(); i++) {
      // Each remaining id gets inactivo=1 and llevaStock=0 together, keeping the rule that
      // updateProduct enforces: an inactive product does not track stock.
      int    idProducto = ((Integer)idProductos.get(i)).intValue();
      String sql        = "UPDATE Producto SET inactivo=1, llevaStock=0 WHERE id="+idProducto;

      DbHelper.execute(dbSession, sql);

      if (ProductMemSync.isEnabled(dbSession)) {
        sql = "UPDATE ProductoMem SET inactivo=1, llevaStock=0 WHERE id="+idProducto;

        DbHelper.execute(dbSession, sql);
      }
    }
  }

  public void activate(DbSession dbSession, Vector idProductos) throws AppException {
    try {
      DbHelper.beginTransaction(dbSession);

      Permisos.check(dbSession, 0);
      
      // Only inactivo is cleared; llevaStock stays as it is, and no stock check is made.
      for (int i=0; i<idProductos.size(); i++) {
        int    idProducto = ((Integer)idProductos.get(i)).intValue();
        String sql        = "UPDATE Producto SET inactivo=0 WHERE id="+idProducto;

        DbHelper.execute(dbSession, sql);

        if (ProductMemSync.isEnabled(dbSession)) {
          sql = "UPDATE ProductoMem SET inactivo=0 WHERE id="+idProducto;

          DbHelper.execute(dbSession, sql);
        }
      }

      DbHelper.commit(dbSession);
    } catch (Exception e) {
      throw DbHelper.toAppException(dbSession, e);
    }
  }

  public Vector getProductsWithStock(DbSession dbSession, Vector idProductos) throws AppException {
    try {
      DbHelper.beginTransaction(dbSession);
      Permisos.check(dbSession, 0);

      Vector conStock = new Vector();

      for (int i=0; i<idProductos.size(); i++) {
        int idProducto = ((Integer)idProductos.get(i)).intValue();

        // Stock is read from ProductoMem whenever ProductMemSync is enabled. Only ids with nonzero
        // stock are returned, in input order.
        String tabla = ProductMemSync.isEnabled(dbSession) ? "ProductoMem" : "Producto";
        String sql   = "SELECT id FROM "+tabla+" WHERE id="+idProducto+" AND stock<>0";

        if (DbHelper.exists(dbSession, sql)) {
          conStock.add(new Integer(idProducto));
        }
      }

      DbHelper.commit(dbSession);

      return conStock;
    } catch (Exception e) {
      throw DbHelper.toAppException(dbSession, e);
    }
  }

  static boolean productExists(DbSession dbSession, int idProducto) throws SQLException {
    String sql = "SELECT Id FROM Producto WHERE Id="+idProducto;
    return DbHelper.exists(dbSession, sql);
  }

  static void updateLastPurchase(DbSession dbSession, int idProducto) throws SQLException {
    // Chooses the newest purchase line among purchase invoices, purchase guides with precioNEX
    // above 1, and InvoiceC lines with discount 0. Lines are ordered by date, then document id,
    // then item, all descending. Example: two lines on one date from documents 80 and 81 pick
    // document 81.
    String sql = "SELECT TOP 1 A_FECHAEMISION, idProveedor, precioNEX, porcDescuento, precioNEXAjustado FROM"
      + " (SELECT a.fechaEmision AS A_FECHAEMISION, a.idDoc AS A_IDDOC, c.nItem AS C_NITEM, a.idProveedor, c.precioNEX, c.porcDescuento, c.precioNEXAjustado"
      + " FROM FacturaC a, DetalleFC c"
      + " WHERE a.numero=c.nDoc AND a.tipo=c.tipoDoc AND a.idProveedor=c.idProveedor AND c.idProducto=" + idProducto + " "
      + "UNION ALL "
      + "SELECT a.fechaEmision AS A_FECHAEMISION, a.idDoc AS A_IDDOC, c.nItem AS C_NITEM, a.idProveedor, c.precioNEX, c.porcDescuento, c.precioNEXAjustado"
      + " FROM GuiaC a, DetalleGC c"
      + " WHERE a.numero=c.nDoc AND a.tipo=c.tipoDoc AND a.idProveedor=c.idProveedor AND c.idProducto=" + idProducto + " "
      + "AND c.precioNEX>1 "
      + "UNION ALL "
      + "SELECT a.fechaEmision AS A_FECHAEMISION, a.idDoc AS A_IDDOC, c.nItem AS C_NITEM, a.idProveedor, c.precioNEX, 0, c.precioNEXAjustado"
      + " FROM InvoiceC a, DetalleInvC c"
      + " WHERE a.numero=c.nDoc AND a.tipo=c.tipoDoc AND c.idProducto=" + idProducto + " "
      + ") ORDER BY A_FECHAEMISION DESC, A_IDDOC DESC, C_NITEM DESC ";

    DataTable dt = DbHelper.query(dbSession, sql);

    //La consulta podria no tener tuplas si no hay ninguna compra
    if (dt.rowCount() == 0) {
      // With no purchase line at all, the last-purchase columns are reset: the date and supplier
      // to NULL, the amounts to 0.
      sql = "UPDATE Producto SET fechaUC=NULL, idProveedorUC=NULL, costoNEXUC=0, porcDescuentoUC=0, costoNEXUCAjustado=0"
        + " WHERE id=" + idProducto;

      DbHelper.execute(dbSession, sql);
      
      return;
    }

    // Values are read by position from the outer SELECT: date, supplier, net price, discount and
    // adjusted net price.
    DateValue  fechaUC          = dt.getDate(0, 0);
    int        idProveedorUC    = dt.getInt(0,1);
    BigDecimal costoNEXUC       = dt.getDecimal(0,2);
    BigDecimal porcDescuentoUC  = dt.getDecimal(0,3);
    BigDecimal costoNEXUCAjust  = dt.getDecimal(0,4);

    // The date goes in as a quoted toSqlString literal, and the amounts as their decimal text.
    sql = "UPDATE Producto SET fechaUC='" + fechaUC.toSqlString() + "', idProveedorUC="+idProveedorUC+", "
      + "costoNEXUC="+costoNEXUC+", porcDescuentoUC="+porcDescuentoUC+", "
      + "costoNEXUCAjustado="+costoNEXUCAjust
      + " WHERE id="+idProducto;

    DbHelper.execute(dbSession, sql);
  }

  /**
   * Builds the price grid of a product sheet. It has one row per list flagged enFichas that holds
   * a DetalleLP entry for the product, with that list's net and gross price. A product with
   * idPondPXC 0 also gets per-quantity price columns computed by PriceListReport.
   */
  static DataTable getPriceLists(DbSession dbSession, int idProducto, int tipoDoc) throws SQLException {
    int idPondPXC = queryIdPondPXC(dbSession, idProducto);

    Vector pdc = new Vector();

    // pdc holds only the product's own PonderamientoPxc, loaded by its idPondPXC.
    pdc.add(PonderamientoPxcService.queryPonderamiento(dbSession, idPondPXC));

    int nColsItem = 0;

    //Con ponderamiento 0 se consideran todas las escalas, salvo las triviales
    if (idPondPXC == 0) {
      // Scales with cantidadMin 0 and factor 1 are dropped as trivial; nColsItem is the count
      // left, doubled for NETO_Y_BRUTO. Example: three scales, one of them trivial, give 2
      // columns, or 4 for NETO_Y_BRUTO.
      for (int i=0; i<pdc.size(); i++) {
        PonderamientoPxc pd = (PonderamientoPxc)pdc.get(i);

        for (int j=0; j<pd.detalles.size(); j++) {
          DetallePonderamiento dPd = (DetallePonderamiento)pd.detalles.get(j);

          if (dPd.cantidadMin.compareTo(BigDecimal.ZERO) == 0 && dPd.factor.compareTo(BigDecimal.ONE) == 0) {
            pd.detalles.removeElementAt(j);
            j--;
          }
        }

        if (pd.detalles.size() > nColsItem) {
          nColsItem = pd.detalles.size();
        }
      }
    }

    //Existen 2 columnas para cada detalle (s/IVA y c/IVA)
    if (tipoDoc == DocumentType.NETO_Y_BRUTO) {
      nColsItem = nColsItem * 2;
    }


    //Listas de precios
    String sql = "SELECT a.id, a.nombre, b.precioNEX, b.precioBruto, " + idPondPXC + " "
      + "FROM ListaPrecios a, DetalleLP b "
      + "WHERE a.id=b.idListaPrecios AND b.idProducto=" + idProducto
      + " AND a.enFichas=1 "
      + "ORDER BY a.nombre";

    DataTable dt = DbHelper.query(dbSession, sql);

    dt.setColumnKey(0, "idLista");
    dt.setHeaders(new String[]{"Lista", "$ s/IVA", "$ c/IVA", "Pond"});
    dt.setMoneyColumns(new int[]{1, 2});

    if (idPondPXC == 0) {
      //Se incluyen las columnas segun el numero de detalles del ponderamiento
      int nDet = 3;

      // nColsItem empty columns are appended. nDet 3 and the target column tell addRowPriceColumns
      // where to write; for NETO_Y_BRUTO the gross block starts nColsItem/2 columns after the net
      // block.
      dt.addColumns(nColsItem, (Object) "", "");

      facturacion.ent.CompanySettings cfg = CodigoSecuencia.loadConfigPrecios(dbSession);
      Vector                      redondeos = new Vector();   

      for (int i=0; i<dt.rowCount(); i++) {
        // Roundings are loaded once a list with redondeo or margenFijo appears and are reused for
        // later rows; before that, an empty Vector is passed.
        PriceList plMaestra = PriceListService.loadPriceListById(dbSession, dt.getNumber(i,"idLista").intValue(), false);

        //Si alguna lista tiene redondeo o margen fijo, se deben cargar los redondeos
        if (plMaestra.redondeo != 0 || plMaestra.margenFijo != 0) {
          redondeos = RoundingDao.queryRoundings(dbSession);
        }

        if (tipoDoc != DocumentType.NETO_Y_BRUTO) {
          PriceListReport.addRowPriceColumns(dt, i, plMaestra, pdc, redondeos, cfg, 1, nDet, nDet + 1, tipoDoc);
        } else {
          PriceListReport.addRowPriceColumns(dt, i, plMaestra, pdc, redondeos, cfg, 1, nDet, nDet, DocumentType.NETO);
          PriceListReport.addRowPriceColumns(dt, i, plMaestra, pdc, redondeos, cfg, 2, nDet, nDet + nColsItem/2, DocumentType.BRUTO);
        }
      } 

      // The added columns become money columns. With NETO_Y_BRUTO the first half is headed as net
      // and the rest as gross; otherwise all of them follow tipoDoc.
      for (int i=nDet+1; i<dt.columnCount(); i++) {
        dt.setColumnType(i, DataTable.MONEY);

        if (tipoDoc == DocumentType.NETO || 
           (tipoDoc == DocumentType.NETO_Y_BRUTO && i <= dt.columnCount() - 1 - nColsItem/2)) 
        {
          dt.setHeader(i, "$ s/IVA(xC)");
        } else {
          dt.setHeader(i, "$ c/IVA(xC)");
        }
      }

      //Se ocultan las columnas finales sin datos
      for (int i=dt.columnCount()-1; i>dt.columnCount()-nColsItem; i--) { 
        // Only trailing added columns are tested, and those without data are hidden.
        if (! dt.hasData(i)) {
          dt.setHidden(i, true);
        }
      }
    }

    //Se oculta la columna Pond
    dt.setHidden(3, true);

    if (tipoDoc == DocumentType.NETO) {
      //Se oculta la columna $ c/IVA
      dt.setHidden(2, true);
    } else if (tipoDoc == DocumentType.BRUTO) {
      //Se oculta la columna $ s/IVA
      dt.setHidden(1, true);
    }

    return dt;
  }

/**
 * Consultas de productos: listados con stock, con precios por lista/bodega,
 * por categoría y con sus caracteristicas, y guardado de caracteristicas.
 */

    public DataTable listarProductosPrecio(DbSession session, int idUsuario, int inactivos, boolean conStockBod, boolean conStock, int idBodega, String busq, int idListaPrecio, int idBodegaSucursal, int idSucursalVenta, int tipoPrecio, boolean soloProductosSeVende, BigDecimal kilosCosecha, boolean cosecha) throws AppException {
        try {
			DbHelper.beginRead(session);
            Permisos.checkAccess(session,0);
			// Without cosecha the kilos are dropped before the query. Arguments pass positionally,
			// so conStockBod lands in listarProductosListaPrecio's conStock position, which drives
			// its positive-stock filter; no category filter applies.
			if (!cosecha)
				kilosCosecha = null;
			DataTable d = listarProductosListaPrecio(session, idUsuario, inactivos, conStockBod, conStock, idBodega, busq, idListaPrecio, idBodegaSucursal, idSucursalVenta, soloProductosSeVende, tipoPrecio, kilosCosecha, -1, -1);
			// More than MAX_ROWS rows returns null after ending the read; otherwise the code and
			// description columns are linked to Producto for lookups by id.
			if (d.getRowCount() > DocumentType.MAX_ROWS) {
				DbHelper.endRead(session);
                return null;
			}
            
			d.setLookupColumn(0, "Producto.codigo", "id", true);
			d.setLookupColumn(1, "Producto.descripcion", "id");
            
			DbHelper.endRead(session);
            return d;
        }
        catch (Exception exc) {
			throw(DbHelper.handleException(session, exc));
        }
    }
        
        
    public DataTable listarProductosPrecioCategoria(DbSession session, int idUsuario, int inactivos, boolean conStockBod, boolean conStock, int idBodega, String busq, int idListaPrecio, int idBodegaSucursal, int idSucursalVenta, int tipoPrecio, boolean soloProductosSeVende, BigDecimal kilosCosecha, boolean cosecha, int idCategoria, int idSubCategoria) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session,0);
			if (!cosecha)
				kilosCosecha = null;
			// Same as listarProductosPrecio, plus a category filter, or a subcategory filter when
			// idCategoria is -1.
			DataTable d = listarProductosListaPrecio(session, idUsuario, inactivos, conStockBod, conStock, idBodega, busq, idListaPrecio, idBodegaSucursal, idSucursalVenta, soloProductosSeVende, tipoPrecio, kilosCosecha, idCategoria, idSubCategoria);
			if (d.getRowCount() > DocumentType.MAX_ROWS) {
				DbHelper.endRead(session);
                return null;
			}
            
			d.setLookupColumn(0, "Producto.codigo", "id", true);
			d.setLookupColumn(1, "Producto.descripcion", "id");
            
			DbHelper.endRead(session);
            return d;
        }
        catch (Exception exc) {
			throw(DbHelper.handleException(session, exc));
        }
    }

    
    /**
     * Lists tipo 0 products ordered by DescripcionNorm, reading ProductoMem when sync is enabled.
     * Rows hold id, code, description, warehouse stock (null without a warehouse), total stock,
     * LlevaStock, barcode and tieneImagen; id 0 is skipped.
     */
    static DataTable consultarProductosStock(DbSession session, int idUsuario, int inactivos, boolean conStock, boolean conStockBod, boolean soloProductosSeVende, int idBodega, String busq, int idCategoria, int idSubCategoria) throws SQLException, AppException {
		long t1 = System.currentTimeMillis();
        DataTable d = new DataTable();
		String tab = (ProductMemSync.isEnabled(session)?"ProductoMem":"Producto");
		Statement stm = DbHelper.createStatement(session);
		String sql;
		if (idBodega != -1) {
			sql = "SELECT a.Id, a.Codigo, a.codigoBarras, a.LlevaStock, b.stock AS B_STOCK, a.Stock, a.Descripcion, a.tieneImagen FROM "+tab+" a, ProdBod b WHERE a.id=b.idProducto AND b.idBodega="+idBodega+" AND a.tipo=0 ";
		} else {
			sql = "SELECT a.Id, a.Codigo, a.codigoBarras, a.LlevaStock, NULL AS B_STOCK, a.Stock, a.Descripcion, a.tieneImagen FROM "+tab+" a WHERE a.tipo=0 ";
		}
		// A category filter takes precedence over a subcategory filter, and -1 in both applies
		// neither.
		if (idCategoria != -1) {
            sql+= "AND a.id IN (SELECT a.idProducto FROM ProdCat a WHERE idCategoria="+idCategoria+") ";
        } else if (idSubCategoria != -1) {
            sql+= "AND a.id IN (SELECT a.idProducto FROM ProdSubCat a WHERE idSubCategoria="+idSubCategoria+") ";
        }
		if (inactivos == DocumentType.ACTIVE_ONLY)  //sin productos inactivos
			sql+= "AND a.Inactivo=0 ";
		else if (inactivos == DocumentType.INACTIVE_ONLY)  //solo productos inactivos
			sql+= "AND a.Inactivo=1 ";
			
		if (conStock)  //llevan stock
			sql+= "AND a.LlevaStock=1 ";

		// With a warehouse, positive stock means ProdBod.Stock above 0 in that warehouse; without
		// one, it means the product's total Stock above 0.
		if (conStockBod) {  //tienen stock en bodega
			if (idBodega != -1) {
				sql+= " AND a.Id IN (SELECT IdProducto FROM ProdBod WHERE IdBodega="+idBodega+" AND Stock>0) ";
			} else {
				sql+= " AND a.Stock>0 ";
			}
		}

		if (soloProductosSeVende)
			sql+= " AND a.seVende=1 ";
			
		if (busq != null) {
			sql+= DteImporter.buildCodeDescFilter(busq,"a");
        }
        
        // For users holding permission 7016, the user row must exist or the listing is refused.
        // The user's subcategory, when above 0, narrows the list; otherwise the user's category
        // does, and with neither the list is not narrowed.
        if (Permisos.hasPermission(session,7016)) {
            DataTable d1 = DbHelper.queryTable(session,"SELECT idCategoria, idSubCategoria FROM Usuario WHERE nick='"+session.user+"'");
            if (d1.getRowCount() == 0)
                throw new AppException("No tiene permiso para seleccionar producto (usuario no tiene categoría de productos asignada)");
            //si tiene una subcategoria, seleccionar solo dentro de esa subcategoría
            //si no tiene subcategoria pero tiene categoria, solo de ésa categoria
            //si no tiene categoria tampoco, seleccionar cualquier categoria
            int idCatPerm = d1.getInt(0,0);
            int idSubCatPerm = d1.getInt(0,1);
            if (idSubCatPerm > 0)
                sql+= "AND a.id IN (SELECT idProducto FROM ProdSubCat WHERE idSubCategoria="+idSubCatPerm+") ";
            else if (idCatPerm > 0)
                sql+= "AND a.id IN (SELECT idProducto FROM ProdCat WHERE idCategoria="+idCatPerm+") ";
        }
		
		ResultSet rs = stm.executeQuery(sql+"ORDER BY DescripcionNorm");
		while (rs.next()) {
			Vector v = new Vector();
			int idProducto = rs.getInt("id");
			if (idProducto == 0)
				continue;
			v.add(idProducto);
			v.add(rs.getString("codigo"));
			v.add(rs.getString("descripcion"));
			v.add(rs.getBigDecimal("B_STOCK"));
			v.add(rs.getBigDecimal("Stock"));
			v.add(rs.getInt("LlevaStock"));
			v.add(rs.getString("CodigoBarras"));
			v.add(rs.getInt("tieneImagen"));
            d.addRow(v);
		}
		// Names are set on the id, LlevaStock, CodigoBarras and tieneImagen columns so callers can
		// read them by name; the headers cover the four visible columns.
		d.setColumnName(7, "tieneImagen");
		d.setColumnName(6, "CodigoBarras");
		d.setColumnName(5, "LlevaStock");
		d.setColumnName(0, "Id");
		stm.close();
		d.setHeaders(new String[]{"Código","Descripción","Stock Bod","Stock Total"});
		d.setColumnFormat(2, DataTable.QUANTITY_FORMAT);
		d.setColumnFormat(3, DataTable.QUANTITY_FORMAT);
		d.setNumericColumns(new int[]{2,3});
		long t2 = System.currentTimeMillis();
		System.out.println("tiempo2= "+(t2-t1)+" ms");
        return d;
	}

	
	/**
	 * Works like consultarProductosStock but joins DetalleLP of list idListaPrecio, so products
	 * without a price in that list are left out. The price column is precioBruto when tipoPrecio
	 * is 1, otherwise precioNEX.
	 */
	static DataTable listarProductosListaPrecio(DbSession session, int idUsuario, int inactivos, boolean conStock, boolean conStockBod, int idBodega, String busq, int idListaPrecio, int idBodegaSucursal, int idSucursalVenta, boolean soloProductosSeVende, int tipoPrecio, BigDecimal kilosCosecha, int idCategoria, int idSubCategoria) throws SQLException {
		long t1 = System.currentTimeMillis();
        int conStockMin = 0;
		DataTable d = new DataTable();
		String colPrecio = "precioNEX";
		if (tipoPrecio == 1)  //bruto
			colPrecio = "precioBruto";
		String tab = (ProductMemSync.isEnabled(session)?"ProductoMem":"Producto");
        Statement stm = DbHelper.createStatement(session);
		String sql;
		if (idBodega != -1) {
			sql = "SELECT a.Id, a.Codigo, a.codigoBarras, a.LlevaStock, c.stock AS C_STOCK, a.Stock, a.descripcion, b."+colPrecio+", a.tieneImagen "+
				  "FROM "+tab+" a, DetalleLP b, ProdBod c WHERE a.id=b.idProducto AND a.id=c.idProducto "+
				  "AND b.idListaPrecios="+idListaPrecio+" AND c.idBodega="+idBodega+" AND a.Tipo=0 ";
		} else {
			sql = "SELECT a.Id, a.Codigo, a.codigoBarras, a.LlevaStock, NULL AS C_STOCK, a.Stock, a.descripcion, b."+colPrecio+", a.tieneImagen "+
				  "FROM "+tab+" a, DetalleLP b WHERE a.id=b.idProducto AND b.idListaPrecios="+idListaPrecio+" AND a.Tipo=0 ";
		}
		if (idCategoria != -1) {
            sql+= "AND a.id IN (SELECT a.idProducto FROM ProdCat a WHERE idCategoria="+idCategoria+") ";
        } else if (idSubCategoria != -1) {
            sql+= "AND a.id IN (SELECT a.idProducto FROM ProdSubCat a WHERE idSubCategoria="+idSubCategoria+") ";
        }
		if (inactivos == DocumentType.ACTIVE_ONLY)  //sin productos inactivos
			sql+= "AND a.Inactivo=0 ";
		else if (inactivos == DocumentType.INACTIVE_ONLY)  //solo productos inactivos
			sql+= "AND a.Inactivo=1 ";
			
		if (conStockMin != 0)  //llevan stock
			sql+= "AND a.LlevaStock=1 ";

		if (conStock) {  //tienen stock en bodega
			if (idBodega != -1) {
				sql+= " AND a.Id IN (SELECT IdProducto FROM ProdBod WHERE IdBodega="+idBodega+" AND Stock>0) ";
			} else {
				sql+= " AND a.Stock>0 ";
			}
		}
		
		if (soloProductosSeVende)
			sql+= " AND a.seVende=1 ";
			
		if (busq != null) {
			sql+= DteImporter.buildCodeDescFilter(busq,"a");
        }
        
		ResultSet rs = stm.executeQuery(sql+"ORDER BY a.descripcionNorm");
		while (rs.next()) {
			Vector v = new Vector();
			v.add(rs.getInt("Id"));
			v.add(rs.getString("Codigo"));
			v.add(rs.getString("Descripcion"));
			v.add(rs.getBigDecimal("C_STOCK"));
			v.add(rs.getBigDecimal("Stock"));
			v.add(rs.getInt("LlevaStock"));
			v.add(rs.getString("CodigoBarras"));
			v.add(rs.getBigDecimal(colPrecio));
			v.add(rs.getInt("tieneImagen"));
            d.addRow(v);
		}
		d.setColumnName(8, "tieneImagen");
		d.setColumnName(6, "codigoBarras");
		d.setColumnName(5, "llevaStock");
		d.setColumnName(0, "id");
		stm.close();
		d.setHeaders(new String[]{"Código","Descripción","Stock Bod","Stock Total","$ Precio U."});
		d.setColumnFormat(2, DataTable.QUANTITY_FORMAT);
		d.setColumnFormat(3, DataTable.QUANTITY_FORMAT);
		d.setColumnFormat(4, DataTable.AMOUNT_FORMAT);
		d.setNumericColumns(new int[]{2,3,4});
		long t2 = System.currentTimeMillis();
		System.out.println("tiempo1= "+(t2-t1)+" ms");
        
        // With a sales branch above 0 or a branch warehouse, each row's price is recalculated by
        // CargadorListaPrecios.obtenerPrecio. A non-zero discount turns the cell into text: the
        // formatted price followed by the discount. Example: price 1000 with discount 5 shows the
        // formatted 1000 followed by (-5%).
        if (idSucursalVenta > 0 || idBodegaSucursal != -1) {
            //recalcula el precio de cada fila; si hay descuento lo muestra junto al precio
            for (int i=0;i<d.getRowCount();i++) {
                CostoProveedor cp = CargadorListaPrecios.obtenerPrecio(session, idUsuario, idSucursalVenta, d.getInteger(i,"id"), idListaPrecio, idBodegaSucursal, tipoPrecio, kilosCosecha, true, soloProductosSeVende, false);
                if (cp != null && cp.precio != null) {
                    if (cp.porcDescuento != null && cp.porcDescuento.compareTo(BigDecimal.ZERO) != 0) {
                        d.setValueAt(i,4, Util.formatNumber(cp.precio)+"(-"+Util.formatNumber(cp.porcDescuento)+"%)");
                    } else {
                        d.setValueAt(i,4, cp.precio);
                    }
                }
            } 
        }
		long t3 = System.currentTimeMillis();
		System.out.println("tiempo2= "+(t3-t1)+" ms. "+d.getRowCount()+" filas");
		return d;
	}
    
	
	/**
	 * Returns the product's StockPrecio groups in nItem order, each with its StockPrecioVale
	 * entries of the same nItem. The entries are read through a second statement opened and closed
	 * for each group while the outer result stays open.
	 */
	static Vector listarStockPrecios(DbSession session, int idProducto) throws SQLException {
		Statement stm = DbHelper.createStatement(session);
		ResultSet rs = stm.executeQuery("SELECT * FROM StockPrecio b WHERE b.IdProducto="+idProducto+" ORDER BY nItem");
		Vector v = new Vector();
		while (rs.next()) {
			ProductCostGroup sp = new ProductCostGroup();
			sp.productId = idProducto;
			sp.nItem = rs.getInt("nItem");
			sp.stock = rs.getBigDecimal("Stock");
			sp.costo = rs.getBigDecimal("costoNEX");
			
			Statement stm1 = DbHelper.createStatement(session);
			ResultSet rs1 = stm1.executeQuery("SELECT * FROM StockPrecioVale b WHERE b.IdProducto="+idProducto+" AND b.nItem="+sp.nItem+" ORDER BY nItem");
			while (rs1.next()) {
				ProductCostEntry spv = new ProductCostEntry();
				spv.productId = idProducto;
				spv.nItem = sp.nItem;
				spv.stock = rs1.getBigDecimal("Stock");
				spv.idVale = rs1.getInt("idVale");
				sp.entries.add(spv);
			}
			stm1.close();
			v.add(sp);
		}
		stm.close();
		return v;
	}
    
	
    
    //productos del tipo idTipo
    public Vector listarProductos(DbSession session, int idTipo, int inactivos) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session,0);
			Vector v = consultarProductosTipo(session, idTipo, inactivos);
            DbHelper.endRead(session);            
			return v;
        } catch (Exception exc) {
            throw(DbHelper.handleException(session, exc));
        }
    }
	
	
	static Vector consultarProductosTipo(DbSession session, int idTipo, int inactivos) throws SQLException {
		Vector v = new Vector();
		String sql = "SELECT Id, Descripcion, PrecioEnPorc, PrecioNEX, PrecioBruto, PrecioSobreQue FROM Producto WHERE Tipo="+idTipo+" ";
		if (inactivos == DocumentType.ACTIVE_ONLY)  //sin productos inactivos
			sql+= "AND Inactivo=0 ";
		else if (inactivos == DocumentType.INACTIVE_ONLY)  //solo productos inactivos
			sql+= "AND Inactivo=1 ";

		Statement stm = DbHelper.createStatement(session);
		ResultSet r = stm.executeQuery(sql+"ORDER BY Descripcion");
		while (r.next()) {
			Product p = new Product();
			p.id = r.getInt("Id");
			// Ids 0, 1 and 2 are left out, whatever their type.
			if (p.id <= 2)
				continue;
			p.descripcion = r.getString("Descripcion");
			p.precioEnPorc = r.getBigDecimal("PrecioEnPorc");
			p.precioNEX = r.getBigDecimal("PrecioNEX");
			p.precioBruto = r.getBigDecimal("PrecioBruto");
			p.precioSobreQue = r.getInt("PrecioSobreQue");
			v.add(p);
		}
		stm.close();
		return v;
    }
    
	
	/**
	*	Obtiene los productos comprendidos bajo una categoría o subcategoría específica
	*/
	public DataTable listarProductosPorCategoria(DbSession session, int idCategoria, int idSubCategoria, int inactivos, boolean conStock) throws AppException {
		try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session,0);
			// conStock reaches consultarProductosCategoria as its consVentas parameter.
			DataTable d = consultarProductosCategoria(session, idCategoria, idSubCategoria, inactivos, conStock);
			DbHelper.endRead(session);
			return d;
		} catch (Exception exc) {
			throw(DbHelper.handleException(session, exc));
        }        
	}
	
	
	static DataTable consultarProductosCategoria(DbSession session, int idCategoria, int idSubCategoria, int inactivos, boolean consVentas) throws SQLException {
		String tab = (ProductMemSync.isEnabled(session)?"ProductoMem":"Producto");
		String sql;
		// A subcategory takes precedence over a category; with neither, all products with id above
		// 0 are taken. consVentas keeps only products with positive stock or a tipo above 0.
		if (idSubCategoria != -1) {
			sql = "SELECT a.Id, a.Codigo, a.Descripcion, a.Tipo FROM "+tab+" a, ProdSubCat b "+
			"WHERE a.id=b.idProducto AND b.idSubCategoria="+idSubCategoria+" ";
		} else if (idCategoria != -1) {
			sql = "SELECT a.Id, a.Codigo, a.Descripcion, a.Tipo FROM "+tab+" a, ProdCat b "+
			"WHERE a.id=b.idProducto AND b.idCategoria="+idCategoria+" ";
		} else {
			sql = "SELECT a.Id, a.Codigo, a.Descripcion, a.Tipo FROM "+tab+" a "+
			"WHERE a.id>0 ";
		}
		if (inactivos == DocumentType.ACTIVE_ONLY)  //sin productos inactivos
			sql+= "AND a.Inactivo=0 ";
		else if (inactivos == DocumentType.INACTIVE_ONLY)  //solo productos inactivos
			sql+= "AND a.Inactivo=1 ";
		if (consVentas)
			sql+= "AND (a.Stock>0 OR a.Tipo>0) ";
		sql+= "ORDER BY a.DescripcionNorm";
		DataTable d = new DataTable();
		Statement stm = DbHelper.createStatement(session);
		ResultSet rs = stm.executeQuery(sql);
		while (rs.next()) {
			int nc = rs.getInt("Id");
			if (nc == 0)
				continue;
			// Each row holds code, description, id and tipo. Only the first two get headers, while
			// id and tipo are named for lookups.
			d.addRowValues(new Object[]{rs.getString("codigo"),rs.getString("descripcion"),nc,rs.getInt("tipo")});
		}
		stm.close();
		d.setColumnName(3, "tipo");
		d.setColumnName(2, "id");
		d.setHeaders(new String[]{"Código","Descripción"});
		return d;
	}
	
	
	/**
	*	Obtiene una tabla con los productos, donde se muestran los valores de cada caracteristica elegida, según niveles de categorías
    *   @param caracteristicas vector que contiene los ID de las caracteristicas a mostrar para cada producto.
	*/		
	public DataTable listarProductosCaracteristicas(DbSession session, int idCategoria, int idSubCategoria, int inactivos, boolean conStock, Vector caracteristicas) throws AppException {
		// Adds one column per requested characteristic after code and description. A
		// characteristic that no longer exists aborts before any product is queried.
		try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session,0);
			DataTable d = consultarProductosCategoria(session, idCategoria, idSubCategoria, inactivos, conStock);
            Vector carItems = new Vector();
            for (int i=0;i<caracteristicas.size();i++) {
                Caracteristica car = ProductFeatureService.loadFeature(session, (Integer) caracteristicas.get(i));
                if (car == null)
                    throw new AppException("Ha indicado una característica a mostrar que YA NO EXISTE. Favor repetir la operación desde el principio.");
                carItems.add(car);
            }
            d.addColumns(carItems.size(), null);  //agregar columnas vacías que se llenarán a continuación
            String [] titulos = new String[2+carItems.size()];
            titulos[0] = "Código";
            titulos[1] = "Descripción";
            for (int i=0;i<carItems.size();i++) {
                Caracteristica car = (Caracteristica) carItems.get(i);
                titulos[2+i] = car.name;
            }
            d.setHeaders(titulos);
			for (int i=0;i<d.getRowCount();i++) {
                int idProducto = d.getInteger(i,"id");
                for (int z=0;z<carItems.size();z++) {
                    Caracteristica car = (Caracteristica) carItems.get(z);
                    // Yes/no characteristics show sí or no from siono, and the cell stays empty
                    // when there is no row. List characteristics join their value glosas with
                    // commas in nItem order. Example: values red at nItem 1 and blue at nItem 2
                    // give red,blue.
                    if (car.selectionType == 1) {  //SI o NO
                        DataTable tcar = DbHelper.queryTable(session, "SELECT a.siono FROM CaracProd a WHERE a.idProducto="+idProducto+" AND a.idCarac="+car.id);
                        if (tcar.getRowCount() == 1) {
                            int c = tcar.getInt(0,0);
                            if (c == 1)
                                d.setValueAt(i, 2+z, "sí");
                            else if (c == 0)
                                d.setValueAt(i, 2+z, "no");
                        }
                    } else {  //LISTA
                        DataTable tcar = DbHelper.queryTable(session, "SELECT b.glosa FROM ValorCaracProd a, ValorCaracProdPos b WHERE a.idValor=b.id AND a.idProducto="+idProducto+" AND a.idCarac="+car.id+" ORDER BY b.nItem");
                        String s = "";
                        for (int x=0;x<tcar.getRowCount();x++) {
                            if (x > 0)
                                s+= ",";
                            s+= tcar.getValue(x,0);
                        }
                        d.setValueAt(i, 2+z, s);
                    }
                }
            }
            
            DbHelper.endRead(session);
            return d;
		} catch (Exception exc) {
			throw(DbHelper.handleException(session, exc));
        }        
	}

	
	/**
	*	Guarda una característica tipo SI o NO para los productos indicados
	*/	
	public void guardarCaracteristicaUnica(DbSession session, Vector idProductos, int idCaracteristica, int siOno) throws AppException {
		try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session,0);
			
			// siOno is wrapped in a one-element Vector, so saveCaracteristicaProducto applies its
			// yes/no rules: 0 or 1 is stored and -1 clears.
			saveCaracteristicaProducto(session, idProductos, idCaracteristica, Util.vectorOf(siOno));
			
            DbHelper.commitTransaction(session);
		} catch (Exception exc) {
			throw(DbHelper.handleException(session, exc));
        }        	
	}
		
	
	/**
	*	Método que guarda caracteristicas con diferentes valores para un mismo idProducto
	*/	
	public void guardarCaracteristicas(DbSession session, Vector idProductos, int idCaracteristica, Vector listaEncontrados) throws AppException {
		try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session,0);
			
			// The values pass through Util.normalizeVector before saveCaracteristicaProducto
			// checks each one against the characteristic.
			Util.normalizeVector(listaEncontrados);
			
			saveCaracteristicaProducto(session, idProductos, idCaracteristica, listaEncontrados);
			
            DbHelper.commitTransaction(session);
		} catch (Exception exc) {
			throw(DbHelper.handleException(session, exc));
        }        	
	}


    static void insertProveProd(DbSession con, ProductoCambio p) throws SQLException, AppException {
        // This is a strict insert. An existing pair throws, naming the product's description
        // (passed through Util.truncate with 100), its code and the supplier's name. Code and
        // notes are quote-escaped by sqlText.
        if (DbHelper.exists( con, "SELECT * FROM ProveProd WHERE IdProducto=" + p.idProducto 
                                       + " AND IdProveedor=" + p.idProveedor)) {
            String codigo = queryCodigo(con, p.idProducto);
            String descripcion = queryDescripcion(con, p.idProducto);
            String nombre = ProveedorDao.queryNombre( con, p.idProveedor);
            throw new AppException("YA EXISTE el registro del proveedor para el producto."
                        + "\nSi desea modificarlo encuéntrelo y modifíquelo."
                        + "\n\nProducto: " + Util.truncate(descripcion, 100) + " (Cód: " + codigo + ")"
                        + "\nProveedor: " + nombre);
        }

        DbHelper.execute( con, "INSERT INTO ProveProd (IdProducto, IdProveedor, Codigo, CostoNEX, PorcDescuento, MontoDescuento, Obs) VALUES (" 
                                       + p.idProducto + ", " + p.idProveedor + ", '" + sqlText(p.codigo) + "', "
                                       + p.costoNEX + ", " + p.porcDescuento + ", " + p.montoDescuento + ",'" + sqlText(p.obs) + "')");
    }

    public void saveProveProd(DbSession con, ProductoCambio p) throws AppException {
        try {
            DbHelper.beginTransaction( con);
            // p is validated before the permission check; upsertProveProd then updates the pair or
            // inserts it.
            p.validate();
            Permisos.check(con, 0);
            upsertProveProd(con, p);
            DbHelper.commitTransaction( con);
        } catch (Exception e) {
            throw DbHelper.wrapException( con, e);
        }
    }

    static void upsertProveProd(DbSession con, ProductoCambio p) throws AppException, SQLException {
        // Every stored column of an existing pair is overwritten, and when there is no pair a row
        // is inserted; unlike insertProveProd, it never raises a duplicate error.
        if (DbHelper.exists( con, "SELECT * FROM ProveProd WHERE IdProducto=" + p.idProducto 
                                       + " AND IdProveedor=" + p.idProveedor)) {
            DbHelper.execute( con, "UPDATE ProveProd SET Codigo='" + sqlText(p.codigo) 
                                           + "', CostoNEX=" + p.costoNEX
                                           + ", PorcDescuento=" + p.porcDescuento
                                           + ", MontoDescuento=" + p.montoDescuento
                                           + ", Obs='" + sqlText(p.obs) + "' "
                                           + "WHERE IdProducto=" + p.idProducto 
                                           + " AND IdProveedor=" + p.idProveedor);
        } else {
            DbHelper.execute( con, "INSERT INTO ProveProd (IdProducto, IdProveedor, Codigo, CostoNEX, PorcDescuento, MontoDescuento, Obs) VALUES (" 
                                           + p.idProducto + ", " + p.idProveedor + ", '" + sqlText(p.codigo) + "', "
                                           + p.costoNEX + ", " + p.porcDescuento + ", " + p.montoDescuento + ",'" + sqlText(p.obs) + "')");
        }
    }

    public void deleteProveProd(DbSession con, int idProducto, int idProveedor) throws AppException {
        try {
            DbHelper.beginTransaction( con);
            Permisos.check(con, 0);
            // Deleting a pair that does not exist changes nothing.
            DbHelper.execute( con, "DELETE FROM ProveProd WHERE IdProducto=" + idProducto + " AND IdProveedor=" + idProveedor);
            DbHelper.commitTransaction( con);
        } catch (Exception e) {
            throw DbHelper.wrapException( con, e);
        }
    }

    // busca por codigo y si no encuentra busca por codigo de barras
    public Product findProductoByAnyCodigo(DbSession con, String codigo)
    throws AppException {
        try {
            DbHelper.beginRead( con);
            Permisos.check(con, 0);
            // Tries an exact code match first. Only when no code matches is the barcode tried, and
            // that match needs exactly one product with the barcode.
            Product p = findProductoByCodigo(con, codigo);
            if (p == null)
                p = findProductoByCodigoBarras(con, codigo);
            DbHelper.endRead( con);
            return p;
        } catch (Exception e) {
            throw DbHelper.wrapException( con, e);
        }
    }

    public static Product findProductoByCodigo(DbSession con, String codigo)
    throws SQLException {
        Statement s = DbHelper.createStatement( con);
        // Returns null when no row matches; otherwise the first matching id is loaded in full by
        // readProducto, after the statement is closed.
        ResultSet rs = s.executeQuery("SELECT Id FROM Producto WHERE "
                                     + "Codigo='" + sqlText(codigo) + "'");
        if (!rs.next()) {
            s.close();
            return null;
        }
        int id = rs.getInt("Id");
        s.close();
        return readProducto(con, id);
    }

    public Vector getProductoRefsByCodigos(DbSession con, Vector codigos) throws AppException {
    	try {
            DbHelper.beginRead( con);
            Permisos.check(con, 0);

            Vector result = new Vector();            
            
            // The result runs in parallel with codigos. A null, empty or unknown code gives null;
            // any other code gives an IdTipo with the first matching id and its tipo.
            for (int i = 0; i < codigos.size(); i++){
            	String codigo = (String) codigos.get(i);           	
            	if (codigo == null || codigo.length() == 0) {
            		result.add(null);
            		continue;
            	}
                DataTable dt = DbHelper.queryTable( con, "SELECT id, tipo FROM Producto WHERE " +
                		"codigo='" + sqlText(codigo) + "'");
                if (dt.rowCount() == 0)
                	result.add(null);
                else 
                	result.add(new IdTipo(dt.getInt(0, 0), dt.getInt(0,1)));
            }
            
            DbHelper.endRead( con);

            return result;
        } catch (Exception e) {
            throw DbHelper.wrapException( con, e);
        }
    }
    
    public int getProductoIdByCodigo(DbSession con, String codigo)
    throws AppException {
    	try {
            DbHelper.beginRead( con);
            int id = queryProductoIdByCodigo(con, codigo);
            DbHelper.endRead( con);
            return id;
    	} catch (Exception e) {
            throw DbHelper.wrapException( con, e);
    	}
    }
    
    static int queryProductoIdByCodigo(DbSession con, String codigo)
        throws SQLException {
        Statement s = DbHelper.createStatement( con);
        // Returns -1 when no product has the code.
        ResultSet rs = s.executeQuery("SELECT id FROM Producto WHERE "
                                     + "Codigo='" + sqlText(codigo) + "'");
        if (!rs.next()) {
            s.close();
            return -1;
        }
        int id = rs.getInt("Id");
        s.close();
        return id;
    }

    static Product findProductoByCodigoBarras(DbSession con, String barcode)
    throws SQLException {
        // Example: two products sharing one barcode give null, which findProductoByAnyCodigo then
        // reports as no match.
        DataTable dt = DbHelper.queryTable( con, "SELECT Id FROM Producto WHERE "
                                       + "codigoBarras='" + sqlText(barcode) + "'");
        if (dt.rowCount() != 1) {  // ninguno o más de un producto con ese codigo de barras
            return null;
        }
        int id = dt.getInt(0, 0);
        return  readProducto(con, id);
    }

    static Product findProductoByDescripcion(DbSession con, String descripcion)
    throws SQLException {
        Statement s = DbHelper.createStatement( con);
        // Exact description match, which importProducts uses for rows without a code; the first
        // matching id wins.
        ResultSet rs = s.executeQuery("SELECT Id FROM Producto WHERE descripcion='" 
                                             + sqlText(descripcion) + "'");
        if (!rs.next()) {
            s.close();
            return null;
        }
        int id = rs.getInt("Id");
        s.close();
        return readProducto(con, id);
    }

    public String getDescripcion(DbSession con, int idProducto)
	    throws AppException {
		try {
	        DbHelper.beginRead( con);
	        String res = queryDescripcion(con, idProducto);
	        DbHelper.endRead( con);
	        return res;
			
		} catch(Exception e) {
			throw DbHelper.wrapException( con, e);
		}
	}

    static String queryDescripcion(DbSession con, int idProducto)
        throws SQLException {
        // Reads ProductoMem when sync is enabled and returns null for a missing product.
        // getDescripcion and getDescripcionById both wrap this helper.
        String table = ProductMemSync.isEnabled(con) ? "ProductoMem" : "Producto";
        Statement s = DbHelper.createStatement( con);
        ResultSet rs = s.executeQuery("SELECT descripcion FROM " + table
                                             + " WHERE Id=" + idProducto);
        if (!rs.next()) {
            s.close();
            return null;
        }
        String res = rs.getString("descripcion");
        s.close();
        return res;
    }

	public String getDescripcionById(DbSession con, int idProducto)
	    throws AppException {
		try {
	        DbHelper.beginRead( con);
	        String res = queryDescripcion(con, idProducto);
	        DbHelper.endRead( con);
	        return res;
			
		} catch(Exception e) {
			throw DbHelper.wrapException( con, e);
		}
	}

	public String getDescripcionExtensa(DbSession con, int idProducto)
	    throws AppException {
		try {
	        DbHelper.beginRead( con);
	        Permisos.check(con, 0);
	        String res = queryDescripcionExtensa(con, idProducto);
	        DbHelper.endRead( con);
	        return res;
			
		} catch(Exception e) {
			throw DbHelper.wrapException( con, e);
		}
	}
	static String queryDescripcionExtensa(DbSession con, int idProducto)
        throws SQLException {
        Statement s = DbHelper.createStatement( con);
        // Always reads Producto, whatever ProductMemSync says, and returns null for a missing
        // product.
        ResultSet rs = s.executeQuery("SELECT DescripcionExtensa FROM Producto WHERE "
                                             + "Id=" + idProducto);
        if (!rs.next()) {
            s.close();
            return null;
        }
        String res = rs.getString("DescripcionExtensa");
        s.close();
        return res;
    }
	
	public String getCodigo(DbSession con, int idProducto)
	    throws AppException {
		try {
	        DbHelper.beginRead( con);
	        String res = queryCodigo(con, idProducto);
	        DbHelper.endRead( con);
	        return res;
			
		} catch(Exception e) {
			throw DbHelper.wrapException( con, e);
		}
	}

    static String queryCodigo(DbSession con, int idProducto)
        throws SQLException {
        // Reads ProductoMem when sync is enabled, otherwise Producto; returns null when the
        // product does not exist.
        String table = ProductMemSync.isEnabled(con) ? "ProductoMem" : "Producto";
        Statement s = DbHelper.createStatement(con);
        ResultSet rs = s.executeQuery("SELECT Codigo FROM " + table
                                     + " WHERE Id=" + idProducto);
        if (!rs.next()) {
            s.close();
            return null;
        }
        String res = rs.getString("Codigo");
        s.close();
        return res;
    }

    static String queryCodigoBarras(DbSession con, int idProducto)
        throws SQLException {
        // Runs the same query as queryCodigoBarrasById and returns null when the product does not
        // exist.
        String table = ProductMemSync.isEnabled(con) ? "ProductoMem" : "Producto";
        Statement s = DbHelper.createStatement(con);
        ResultSet rs = s.executeQuery("SELECT CodigoBarras FROM " + table
                                     + " WHERE Id=" + idProducto);
        if (!rs.next()) {
            s.close();
            return null;
        }
        String res = rs.getString("CodigoBarras");
        s.close();
        return res;
    }

    public Vector getCodigoBarrasList(DbSession con, Vector idList)
    throws AppException {
        try {
            DbHelper.beginRead( con);

            Vector result = new Vector();
            for (int i = 0; i < idList.size(); i++) {
                // Gives one barcode per id, in input order, with null for a missing product.
                String cod = queryCodigoBarrasById(con, ((Integer)idList.get(i)).intValue());
                result.add(cod);
            }
            
            DbHelper.endRead( con);
            return result;
            
        } catch(Exception e) {
            throw DbHelper.wrapException( con, e);
        }
    }

    public String getCodigoBarras(DbSession con, int idProducto) throws AppException {
        try {
            DbHelper.beginRead( con);
            String res = queryCodigoBarrasById( con, idProducto);
            DbHelper.endRead( con);
            return res;
        } catch(Exception e) {
            throw DbHelper.wrapException( con, e);
        }
    }

    static String queryCodigoBarrasById(DbSession con, int idProducto)
        throws SQLException {
        String table = ProductMemSync.isEnabled(con) ? "ProductoMem" : "Producto";
        Statement s = DbHelper.createStatement(con);
        ResultSet rs = s.executeQuery("SELECT CodigoBarras FROM " + table
                                     + " WHERE Id=" + idProducto);
        if (!rs.next()) {
            s.close();
            return null;
        }
        String res = rs.getString("CodigoBarras");
        s.close();
        return res;
    }

    public BigDecimal getCostoNEX(DbSession con, int id) throws AppException {
    	try {
            DbHelper.beginRead( con);
            Permisos.check(con, 0);
            BigDecimal res = queryCostoNEX(con, id);
            DbHelper.endRead( con);
            return res;
    	} catch (Exception e) {
    		throw DbHelper.wrapException( con, e);
    	}
    }

    static BigDecimal queryCostoNEX(DbSession con, int id) throws SQLException {
        // Reads ProductoMem when sync is enabled, otherwise Producto, and returns null when the id
        // does not exist.
        String table = ProductMemSync.isEnabled(con) ? "ProductoMem" : "Producto";
        Statement s = DbHelper.createStatement(con);
        ResultSet rs = s.executeQuery("SELECT CostoNEX FROM " + table
                                     + " WHERE Id=" + id);
        if (!rs.next()) {
            s.close();
            return null;
        }
        BigDecimal res = rs.getBigDecimal("CostoNEX");
        s.close();
        return res;
    }
    
    static BigDecimal queryCostoBruto(DbSession con, int id) throws SQLException {
    	Statement s = DbHelper.createStatement( con);
    	// Always reads Producto, and returns null when the id does not exist.
    	ResultSet rs = s.executeQuery("SELECT CostoBruto FROM Producto WHERE Id=" + id);
    	if (!rs.next()) {
    		s.close();
    		return null;
    	}
    	BigDecimal res = rs.getBigDecimal("CostoBruto");
    	s.close();
    	return res;
    }

    static BigDecimal queryCostoNEXReferencia(DbSession con, int id)
    throws SQLException {
    	Statement s = DbHelper.createStatement( con);
    	// Always reads Producto, and returns null when the id does not exist.
    	ResultSet rs = s.executeQuery("SELECT CostoNEXReferencia FROM Producto WHERE Id=" + id);
    	if (!rs.next()) {
    		s.close();
    		return null;
    	}
    	BigDecimal res = rs.getBigDecimal("CostoNEXReferencia");
    	s.close();
    	return res;
    }

    static BigDecimal queryCostoStockInicialNEX(DbSession con, int id)
    throws SQLException {
    	Statement s = DbHelper.createStatement( con);
    	// Always reads Producto, and returns null when the id does not exist.
    	ResultSet rs = s.executeQuery("SELECT costoStockInicialNEX FROM Producto WHERE Id=" + id);
    	if (!rs.next()) {
    		s.close();
    		return null;
    	}
    	BigDecimal res = rs.getBigDecimal("costoStockInicialNEX");
    	s.close();
    	return res;
    }

    public Product findProductoPorDefectoConPorcentaje(DbSession con, int tipo) throws AppException{
    	try {
            DbHelper.beginRead( con);
            // A queryInt result of 0 or less means there is no default product of that tipo with a
            // percentage price; otherwise the full product is read.
            int id = DbHelper.queryInt( con, "SELECT id FROM Producto WHERE porDefectoDR=1 AND tipo=" 
                                           + tipo + " AND precioEnPorc<>0");
            if(id <= 0) {
            	DbHelper.endRead( con);
            	return null;
            }
            else {
                Product prod = readProducto( con, id);
                DbHelper.endRead( con);
                return prod;
            }
    	} catch (Exception e) {
    		throw DbHelper.wrapException( con, e);
    	}
    }

    public Product findProductoPorDefectoSinPorcentaje(DbSession con, int tipo) throws AppException{
    	try {
            DbHelper.beginRead( con);
            Product res = queryProductoPorDefectoSinPorcentaje(con, tipo);
            DbHelper.endRead( con);
            return res;
    	} catch (Exception e) {
    		throw DbHelper.wrapException( con, e);
    	}
    }

    static Product queryProductoPorDefectoSinPorcentaje(DbSession con, int tipo) throws SQLException{
        // Same lookup as the percentage variant, but for the fixed-price default where
        // precioEnPorc is 0.
        int id = DbHelper.queryInt( con, "SELECT id FROM Producto WHERE porDefectoDR=1 AND tipo=" 
                                       + tipo + " AND precioEnPorc=0");
        if (id <= 0) {
        	return null;
        }
        else {
            return readProducto( con, id);
        }
    }

    public Vector getCostoNEXList(DbSession con, Vector idList)
    throws AppException {
        try {
            DbHelper.beginRead( con);
            Permisos.check(con, 0);

            Vector result = new Vector();
            for (int i = 0; i < idList.size(); i++) {
                // Gives one net cost per id, in input order, with null for a missing product.
                BigDecimal costoNEX = queryCostoNEX(con, ((Integer)idList.get(i)).intValue());
                result.add(costoNEX);
            }
            
            DbHelper.endRead( con);
            return result;
            
        } catch(Exception e) {
            throw DbHelper.wrapException( con, e);
        }
    }

    /** LlevaStock del producto (solo tipo=0) desde la tabla que toca según
      * ProductMemSync; -1 si no existe. */
    static int queryLlevaStock(DbSession con, int idProducto) throws SQLException {
        String table = ProductMemSync.isEnabled(con) ? "ProductoMem" : "Producto";
        Statement s = DbHelper.createStatement(con);
        // -1 is also returned for a product that exists but has a tipo other than 0.
        ResultSet rs = s.executeQuery("SELECT LlevaStock FROM " + table
            + " WHERE Id=" + idProducto + " AND tipo=0");
        if (!rs.next()) {
            s.close();
            return -1;
        }
        int res = rs.getInt("LlevaStock");
        s.close();
        return res;
    }

    /** idPondPXC del producto desde la tabla que toca según ProductMemSync;
      * -1 si no existe. */
    static int queryIdPondPXC(DbSession con, int idProducto) throws SQLException {
        String table = ProductMemSync.isEnabled(con) ? "ProductoMem" : "Producto";
        Statement s = DbHelper.createStatement(con);
        // getPriceLists relies on this id, and -1 comes back for a missing product.
        ResultSet rs = s.executeQuery("SELECT idPondPXC FROM " + table
            + " WHERE Id=" + idProducto);
        if (!rs.next()) {
            s.close();
            return -1;
        }
        int res = rs.getInt("idPondPXC");
        s.close();
        return res;
    }

    /** UPDATE del idPondPXC de los productos del lote (solo tipo=0) en
      * Producto; cuando ProductMemSync está activo, también en ProductoMem. */
    public void updateIdPondPXC(DbSession session, Vector ids, int idPondPXC)
    throws AppException {
    	try {
    		DbHelper.beginTransaction( session);
    		Permisos.check(session, 0);
    		for (int i = 0; i < ids.size(); i++) {
    			// Ids are parsed from their trimmed text, so the Vector may hold Integers, Longs
    			// or numeric strings; a non-numeric entry throws, and the exception is wrapped by
    			// wrapException.
    			long id = Long.parseLong(String.valueOf(ids.get(i)).trim());
    			DbHelper.execute( session, "UPDATE Producto SET idPondPXC="
    				+ idPondPXC + " WHERE id=" + id + " AND tipo=0");
    			if (ProductMemSync.isEnabled(session)) {
    				DbHelper.execute( session, "UPDATE ProductoMem SET idPondPXC="
    					+ idPondPXC + " WHERE id=" + id + " AND tipo=0");
    			}
    		}
    		DbHelper.commitTransaction( session);
    	} catch (Exception e) {
    		throw DbHelper.wrapException( session, e);
    	}
    }

    /**
     * For each line, reuses the product of an earlier line of the same batch that has the same
     * description ignoring case, or, when both descriptions are empty, the same barcode. Otherwise
     * it creates a product through insertProduct with no category. The returned ids run in
     * parallel with detalles.
     */
    public Vector findOrCreateProductos(DbSession con, Vector detalles)
    throws AppException {
    	try {
            DbHelper.beginTransaction( con);
            Permisos.check(con, 0);

            Vector result = new Vector();
            for (int iDet = 0; iDet < detalles.size(); iDet++) {
            	DetalleDocumento det = (DetalleDocumento)detalles.get(iDet);
            	boolean encontre = false;
            	
            	// ver si ya lo encontre en el mismo documento (para que los articulos que se repiten en el mismo documento no me los duplique)
            	for(int i = 0; i < iDet; i++){
            		DetalleDocumento detExistente = (DetalleDocumento)detalles.get(i);
            		// A reused line copies idProducto from the earlier line; only lines without a
            		// match reach insertProduct.
            		if (det.descripcion.length() > 0 && det.descripcion.equalsIgnoreCase(detExistente.descripcion)) {
            			encontre = true;
            			det.idProducto = detExistente.idProducto;
            			result.add(det.idProducto);
            			break;
            		} else if(det.descripcion.length() == 0 && detExistente.descripcion.length() == 0 && det.codigoBarras.equalsIgnoreCase(detExistente.codigoBarras)) {
            			encontre = true;
            			det.idProducto = detExistente.idProducto;
            			result.add(det.idProducto);
            			break;
            		}
            	}
            	
            	if (encontre == false) {
	            	Product p = new Product();
	            	p.descripcion = det.descripcion;
	            	p.codigoBarras = det.codigoBarras;
	            	p.categoria.id = det.categoria.id;
	            	// All costs start equal to the line's costo. clase is set to 1 only for
	            	// tipo 0.
	            	p.costoNEX = det.costo;
	            	// insertProduct later resets costoNEX from costoNEXReferencia, which here
	            	// holds the same value.
	            	p.costoBruto = p.costoNEX;
	            	p.costoReferencia = p.costoNEX;
	            	p.costoNEXReferencia = p.costoNEX;
	            	p.tipo = det.tipo;
	            	if (p.tipo == 0)
	            		p.clase = 1;
	            	p.id = insertProduct(con, p, -1, -1);
	                result.add(p.id);
            	} 
            }

            DbHelper.commitTransaction( con);
            return result;
    
            
    	} catch (Exception e) {
    		throw DbHelper.wrapException( con, e);
    	}
    }

    public int saveProducto(DbSession con, 
                             Product p,
                             int precio,
                             int decimales)
    throws AppException{
    	try {
            DbHelper.beginTransaction( con);
            
            Permisos.check(con, 0);

            // precio and decimales pass positionally into insertProduct's idCategoria and
            // idSubCategoria; the returned p.id is the id insertProduct assigned.
            insertProduct(con, p, precio, decimales);
            
            DbHelper.commitTransaction( con);
            return p.id;
    	} catch(Exception e) {
    		throw DbHelper.wrapException( con, e);
    	}
    }

    // escapa las comillas simples de un texto que va dentro de un literal SQL
    private static String sqlText(String s) {
        // null stays null. Example: it's becomes it''s.
        return s == null ? null : s.replace("'", "''");
    }


  public FileDocument getMainImage(DbSession session, int id) throws AppException {
    try {
      DbHelper.openRead(session);
      // The first record by Numero supplies the small image, and a product without records gives
      // null.
      Vector images = queryImageRecords(session, id);
      if (images.size() == 0) {
        DbHelper.close(session);
        return null;
      }

      FileDocument mainImage = ImageStore.loadProductMiniImage(session, ( (ImageRecord) images.get(0)).
                                         archivoMini);

      DbHelper.close(session);
      return mainImage;
    }
    catch (Exception ex) {
      throw DbHelper.handleError(session, ex);
    }

  }

  public Vector getImageFiles(DbSession session, int id) throws AppException {
    try {
      DbHelper.openRead(session);
      ProductInfo productInfo = getProductInfo(session, id);
      Vector result = new Vector();
      Vector images = queryImageRecords(session, id);
      String extension;
      FileDocument image;
      for (int i = 0; i < images.size(); i++) {
        image = ImageStore.loadProductImage(session, ( (ImageRecord) images.get(i)).archivo);
        // The extension keeps its dot. The first image is named after the product code and later
        // ones code_2, code_3 and so on; without a code, the name is _id, the product id, an
        // underscore and the extension. Example: code A10 with three .jpg files gives A10.jpg,
        // A10_2.jpg and A10_3.jpg.
        extension = image.fileName.substring(image.fileName.lastIndexOf("."));
        if (productInfo.code.length() > 0) {
          if (i == 0) {
            image.fileName = productInfo.code + extension;
          }
          else {
            image.fileName = productInfo.code + "_" + (i + 1) + extension;
          }
        }
        else {
          image.fileName = "_id" + id + "_" + extension;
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

  static Vector queryImageRecords(DbSession session, int id) throws SQLException {
    Statement statement = DbHelper.createStatement(session);
    // Records come in Numero order, so index 0 is the main image used by getProducts,
    // getProductsIfChanged and getMainImage.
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

  static void addImage(DbSession session, int id, long image, long smallImage) throws SQLException {
    ImageRecord imgRecord = new ImageRecord();
    imgRecord.archivo = image;
    imgRecord.archivoMini = smallImage;
    // Numero is the next number among this product's images, and the record numbered 1 also sets
    // tieneImagen in Producto and ProductoMem. Example: a product's first image gets 1 and sets
    // the flag, and its second image gets 2.
    imgRecord.numero = DbHelper.nextNumber(session, "ImagenProducto", "Numero", "WHERE IdProducto=" + id);
    DbHelper.execute(session,
              "INSERT INTO ImagenProducto (idProducto, numero, nArchivo, nArchivoMini) VALUES (" +
              id + ", " + imgRecord.numero + ", " + imgRecord.archivo + ", " +
              imgRecord.archivoMini + ")");

    //  by default this img is used as main img.
    if (imgRecord.numero == 1) {
      DbHelper.execute(session, "UPDATE Producto SET tieneImagen=1 WHERE id=" + id);
      ProductMemSync.updateImageFlag(session, id, 1);
    }

  }

  static void deleteProductData(DbSession session, int id) throws SQLException {
    // Child tables are deleted first and the Producto row last, followed by the ProductoMem copy.
    // Reference checks are left to callers such as eliminarProducto and replaceProduct.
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
    ProductMemSync.delete(session, id);
  }

  public void replaceProduct(DbSession session, int oldId, int newId) throws AppException {
    try {
      DbHelper.beginTransaction(session);
      Permisos.check(session, 0);

      // Rejects id 0 on either side, and a product replaced by itself, before any change. It then
      // refuses when oldId appears in stock voucher, voucher revision or deleted-document lines,
      // tables the updates below do not move.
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

      // DetalleMP and DetalleES are updated on IdProducto, so the old product's own raw materials
      // and components move to newId before deleteProductData removes oldId.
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

      //  Borrar producto
      deleteProductData(session, oldId);

      //  Termina operación
      DbHelper.commit(session);

    }
    catch (Exception ex) {
      throw DbHelper.handleError(session, ex);
    }
  }

  public void mergeProduct(DbSession session, int oldId, int newId) throws AppException {
    try {
      DbHelper.beginTransaction(session);
      Permisos.check(session, 0);

      // Applies the same id checks as replaceProduct but without the stock voucher checks.
      // Document lines, including DetalleFCV, move to newId, and oldId itself is kept.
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

      // Stock is recomputed through ValeStockManager for both products, the old one first, after
      // all lines have moved.
      ValeStockManager.recomputeProductStock(session, oldId, null, null, 1);
      ValeStockManager.recomputeProductStock(session, newId, null, null, 1);

      //  Termina operación
      DbHelper.commit(session);
    }
    catch (Exception ex) {
      throw DbHelper.handleError(session, ex);
    }
  }

  public void deleteProducts(DbSession session, Vector ids) throws AppException {
    try {
      // Permission is checked in its own short session before any deletion.
      DbHelper.openSession(session);
      Permisos.check(session, 0);
      DbHelper.close(session);
    }
    catch (Exception ex1) {
      throw DbHelper.handleError(session, ex1);
    }

    //  Each product is deleted in its own transaction; a failure does not stop the rest
    for (int i = 0; i < ids.size(); i++) {
      int productId = ( (Integer) ids.get(i)).intValue();
      try {
        DbHelper.beginTransaction(session);
        // Each id gets deleteProductData in its own transaction, without the reference checks of
        // eliminarProducto.
        deleteProductData(session, productId);
        DbHelper.commit(session);
      }
      catch (Exception ex) {
        DbHelper.handleError(session, ex);
      }
    }
  }

  static Vector getStockEntries(DbSession session, int productId) throws SQLException {
    // Passing false keeps components whatever their LlevaStock.
    return queryStockEntries(session, productId, false);
  }

  static Vector queryStockEntries(DbSession session, int productId, boolean onlyInventariables) throws SQLException {
    String whereosql = "";
    if (onlyInventariables) {
      whereosql += "AND b.llevaStock=1 ";
    }

    // Components whose product has a unit give the unit's short name, and those with a NULL
    // IdUnidad give ''. onlyInventariables adds LlevaStock=1 to both halves, and rows come ordered
    // by nItem.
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

  static void addStock(DbSession session, int productId, int bodegaId, BigDecimal cantidad) throws SQLException{
    // Adds a signed quantity to the total in Producto, to the warehouse's ProdBod row and, with
    // sync, to ProductoMem. Example: stock 10 with cantidad -3 gives 7. A missing ProdBod row
    // leaves only the totals changed.
    DbHelper.execute(session,
                         "UPDATE Producto SET Stock=Stock+" + cantidad +
                         " WHERE Id=" + productId);
    DbHelper.execute(session,
               "UPDATE ProdBod SET Stock=Stock+" + cantidad +
               " WHERE IdProducto=" + productId +
               " AND IdBodega=" + bodegaId);

    if (ProductMemSync.isEnabled(session)){
      DbHelper.execute(session,
                           "UPDATE ProductoMem SET Stock=Stock+" + cantidad +
                           " WHERE Id=" + productId);
    }

  }

  static void setStock(DbSession session, int productId, BigDecimal stock) throws SQLException{
    // Sets only the total; ProdBod rows keep their per-warehouse stock.
    DbHelper.execute(session,
                         "UPDATE Producto SET Stock=" + stock +
                         " WHERE Id=" + productId);
    if (ProductMemSync.isEnabled(session)){
      DbHelper.execute(session,
                           "UPDATE ProductoMem SET Stock=" + stock +
                           " WHERE Id=" + productId);
    }
  }
}
