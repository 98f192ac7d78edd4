package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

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
import reutil.Util;

public class ProductoDao {

  /**
   * For every product id in v, this replaces the values of feature idCarac with those in vidVal.
   * Old rows are deleted first, so a call overwrites rather than adds. An exception on a later
   * product leaves earlier products already rewritten; only the surrounding session can undo that.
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
      // A yes/no feature takes exactly one entry. 1 or 0 is stored in siono, and -1 stores
      // nothing, which leaves the product without this feature. An empty vidVal fails at get(0)
      // with an index exception.
      if (carac.tipo == 1)  { // Es Sí / No
        if (vidVal.size() > 1 || ((Integer) vidVal.get(0)).intValue()!=0 && ((Integer) vidVal.get(0)).intValue()!=1
        && ((Integer) vidVal.get(0)).intValue()!=-1)
          throw new AppException("Usted está trabajando con información no actualizada. Por favor repita la operación desde el principio.");
        int sino = ((Integer) vidVal.get(0)).intValue();
        if (sino == 0 || sino == 1)
          DbHelper.executeUpdate(ed, "INSERT INTO CaracProd (idProducto, idCarac, siono) VALUES ("+idProd+","+
            idCarac+", "+sino+")");
      }
      else {
        // Type 2 allows at most one value, and other types allow any number. With an empty vidVal
        // the CaracProd row is still written, with no value rows.
        if (carac.tipo == 2 && vidVal.size() > 1)
          throw new AppException("La Característica indicada NO admite más de 1 solo valor");
        DbHelper.executeUpdate(ed, "INSERT INTO CaracProd (idProducto, idCarac) VALUES ("+idProd+","+idCarac+")");
        for(int j=0;j<vidVal.size();j++)  {
          int idVal = ((Integer) vidVal.get(j)).intValue();
          CharacteristicValue val = CharacteristicValueDao.loadValue(ed,idVal);
          // Each value must belong to idCarac, so ids taken from another feature are rejected.
          if (val == null || val.idCaracteristica != idCarac)
            throw new AppException("Ya NO EXISTE la característica o un valor de los seleccionados. Favor repetir la operación desde el principio.");
          DbHelper.executeUpdate(ed, "INSERT INTO ValorCaracProd (idProducto, idCarac, idValor) VALUES ("+idProd+","+
            idCarac+","+idVal+")");
        }
      }
    }
  }

  /**
   * Public readers check permission 0 inside a read. On any failure, endRead is skipped and the
   * session and exception go to wrapException.
   */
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
   * Returns null when the product does not exist. Materials are loaded only when raw materials or
   * manufacturing are configured.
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
    // A unit id of 0 means no unit, and unidad is left unset.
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
    prod.infoImpuestos . exento = rs.getInt("Exento");
    prod.infoImpuestos . conIvaRetenido = rs.getInt("ConIvaRetenido");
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
    // Closes the first result before the same Statement runs the warehouse query.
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
    prod.entradasStock = getStockEntries(ed, idProducto);
    if (Configuracion.usaMateriasPrimas || Configuracion.usaFabricacion)
      prod.materiales=loadMateriales(ed, idProducto);
    prod.detallesPrecio = PriceListService.getDetailsForProduct(ed, prod);
    prod.infoImpuestos . impuestos = loadImpuestos(ed, idProducto);
    return prod;
  }

  static Vector loadImpuestos(DbSession ed, int idProd)
    throws SQLException
  {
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
      Impuesto imp = TaxDataAccess.loadTax(ed, rs.getInt("IdImpuesto"));
      impuestos.add(imp);
      // Specific taxes get amounts only when a date is given and the month's UTM value is
      // positive. Otherwise the tax is returned exactly as loaded. The UTM value is read again for
      // each specific tax of the product.
      if (imp.tipo == Impuesto.TIPO_ESPECIFICO && fecha != null)  {
        long valUTM = DbHelper.queryLong(ed, "SELECT valorUTM FROM ValorIndMensual WHERE anomes="
          +fecha.anomes());
        if (valUTM > 0L)  {
          // Uses the newest CompImpEsp row starting on or before the date, so a later rate never
          // applies to an earlier date.
          DataTable dt=DbHelper.queryTable(ed, "SELECT TOP 1 valorBaseEnUTM, valorVariableEnUTM FROM CompImpEsp "
            +"WHERE idImpuesto="+imp.id+" AND fechaDesde<="+fecha.sqlLiteral()
            +" ORDER BY fechaDesde DESC");
          if (dt.rowCount() > 0)  {
            BigDecimal baseUTM = dt.getBigDecimal(0, 0);
            BigDecimal varUTM = dt.getBigDecimal(0, 1);
            BigDecimal totUTM = baseUTM.add(varUTM);
            // For example, UTM 60000, base 0.5 and variable 1.5 give montoTotal 120000 and
            // montoBase 30000.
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

  static Vector loadMateriales(DbSession ed, int idProd) throws SQLException {
    Statement st = DbHelper.createStatement(ed);
    // Inner join: a material whose product row is missing is left out.
    ResultSet rs=st.executeQuery("SELECT a.Cantidad, a.IdProductoMP, b.codigo, b.Descripcion, b.CostoNEX "
      +"FROM DetalleMP a, Producto b WHERE a.IdProductoMP=b.Id AND a.IdProducto="+idProd);
    Vector mm = new Vector();
    while (rs.next())  {
      DetalleMateriaPrima dmp = new DetalleMateriaPrima();
      dmp.cantidad = rs.getBigDecimal("Cantidad");
      dmp.idProductoMP = rs.getInt("IdProductoMP");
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

  public InfoImpuestosProducto getInfoImpuestosConUtm(DbSession ed, int idProd, DateValue f) throws AppException {
    try  {
      DbHelper.beginRead(ed);
      Permisos.verificar(ed, 0);
      InfoImpuestosProducto info = readInfoImpuestosConUtm(ed, idProd, f);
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

  static InfoImpuestosProducto readInfoImpuestosConUtm(DbSession ed, int idProd, DateValue fecha)
    throws SQLException
  {
    Statement st = DbHelper.createStatement(ed);
    ResultSet rs = st.executeQuery("SELECT Exento, ConIvaRetenido FROM Producto WHERE Id="+idProd);
    // Null for an unknown product. The statement is closed before the taxes are loaded.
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
   * Returns the supplier's cost and discount when idComPromocion is not -1 and a ProveProd row
   * exists. Otherwise it returns only the product's own CostoNEX, or null when there is none.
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
    // When idPedCom is 1 and the product is not exempt, the cost is scaled by (100 + descPed) /
    // 100. For example, descPed 10 turns 1000 into 1100. descPed must then be non-null.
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

  static BigDecimal loadStock(DbSession ed, int idProd) throws SQLException {
    Statement st = DbHelper.createStatement(ed);
    ResultSet rs;
    // Reads from ProductoMem when that mirror is enabled, otherwise from Producto. Returns null
    // when no row exists.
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
    Statement st = DbHelper.createStatement(ed);
    ResultSet rs;
    // -1 always reads the total from Producto. Null for a warehouse means the product has no row
    // there, which is not the same as zero stock.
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
      Product prod = readProducto(ed, idProd);
      // Only tipo 0 products are priced here. Other tipos get the same "no longer exists" message.
      if (prod == null || prod.tipo != 0)
        throw new AppException("El producto indicado YA NO EXISTE");
      // The price is kept to 6 decimals before the gross price is derived from it.
      pv = Util.normalizar(Util.redondear(pv, 6));
      ActualizacionPrecio act = new ActualizacionPrecio();
      act.fecha = new DateValue();
      act.observacion = "Modificación desde lista de precios";
      DetalleCorreccion det = new DetalleCorreccion();
      det.idProducto = idProd;
      det.precioNEX = pv;
      if (prod.infoImpuestos . exento == 1)
        det.precioBruto = det.precioNEX;
      else  {
        BigDecimal porcIva = ValoresDao.loadPorcIva(ed);
        porcIva = porcIva.add(new BigDecimal(100));
        // Only the first tax of the product is added to IVA. For example, IVA 19 and a tax of 10
        // give 129, so pv 1000 becomes gross 1290.
        if (prod.infoImpuestos . impuestos.size() > 0)  {
          Impuesto impuesto = (Impuesto)prod.infoImpuestos . impuestos.get(0);
          porcIva = porcIva.add(impuesto.porcentaje);
        }
        det.precioBruto = Util.normalizar(pv.multiply(porcIva).divide(new BigDecimal(100), 6,
          BigDecimal.ROUND_HALF_UP));
      }
      act.addDetalle(det);
      // The price is not written directly. It goes through a price-correction record dated today.
      CorreccionCostoDao.saveRecord(ed, act);
      DbHelper.commitTransaction(ed);
    }
    catch(Exception e)  {
      throw DbHelper.wrapException(ed, e);
    }
  }

  /**
   * The product must exist, because loadInfoImpuestos returns null otherwise. The additional tax
   * counts in the gross cost only when sumaImpuestoEnCostoBruto is set. The gross cost is rounded
   * to 6 decimals.
   */
  static void updateCostoNEX(DbSession ed, int idProd, BigDecimal costo) throws SQLException,
    AppException
  {
    BigDecimal costoBruto = costo;
    InfoImpuestosProducto info = loadInfoImpuestos(ed, idProd);
    if (info.exento == 0)  {
      BigDecimal porcIva = ValoresDao.loadPorcIva(ed);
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
    // ProductoMem receives only costoNEX, not costoBruto.
    if (ProductMemSync.isEnabled(ed))
      DbHelper.executeUpdate(ed, "UPDATE ProductoMem SET costoNEX="+costo
        +" WHERE id="+idProd);
    // Runs after both updates so the price-list details are computed from the new cost.
    PriceListService.recalcProductDetails(ed, idProd, true, false);
  }

  public void updateCostoReferencia(DbSession ed, Vector v, BigDecimal costoNEX)
    throws AppException
  {
    try  {
      DbHelper.beginTransaction(ed);
      Permisos.verificar(ed, 0);
      // IVA and the cost decimals are read once for the whole batch. The gross cost uses IVA only,
      // with no additional tax. For example, 1000 with IVA 19 gives 1190.
      BigDecimal porcIva = ValoresDao.loadPorcIva(ed);
      int decimales = ValoresDao.loadDecimalesCosto(ed);
      for(int i=0;i<v.size();i++) {
        int idProd = ((Integer) v.get(i)).intValue();
        InfoImpuestosProducto info = loadInfoImpuestos(ed, idProd);
        BigDecimal costoBruto = costoNEX;
        if (info.exento == 0)
          costoBruto = Util.normalizar(costoNEX.multiply(porcIva.add(new BigDecimal(100)))
            .divide(new BigDecimal(100), decimales, BigDecimal.ROUND_HALF_UP));
        DbHelper.executeUpdate(ed, "UPDATE Producto SET costoNEXReferencia=" + costoNEX +
          ", costoBrutoReferencia=" + costoBruto + " WHERE Id=" + idProd);
      }
      DbHelper.commitTransaction(ed);
    }
    catch(Exception e)  {
      throw DbHelper.wrapException(ed, e);
    }
  }

  public void updateLlevaStock(DbSession ed, Vector v, boolean llevaStock) throws AppException {
    try  {
      DbHelper.beginTransaction(ed);
      Permisos.verificar(ed, 0);
      for(int i=0;i<v.size();i++) {
        int idProd = ((Integer) v.get(i)).intValue();
        // Only tipo 0 rows change. Turning stock on also reactivates the product, but turning it
        // off leaves inactivo as it was. ProductoMem is kept in step when it is enabled.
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


  public void updateCostoStockInicial(DbSession ed, Vector v, BigDecimal costoStockInicialNEX)
    throws AppException
  {
    try  {
      DbHelper.beginTransaction(ed);
      Permisos.verificar(ed, 0);
      BigDecimal porcIva = ValoresDao.loadPorcIva(ed);
      int decimales = ValoresDao.loadDecimalesCosto(ed);
      for(int i=0;i<v.size();i++) {
        int idProd = ((Integer) v.get(i)).intValue();
        InfoImpuestosProducto info = loadInfoImpuestos(ed, idProd);
        BigDecimal costoStockInicialBruto = costoStockInicialNEX;
        if (info.exento == 0)
          costoStockInicialBruto = Util.normalizar(costoStockInicialNEX.multiply(porcIva.add(new BigDecimal(100)))
            .divide(new BigDecimal(100), decimales, BigDecimal.ROUND_HALF_UP));
        DbHelper.executeUpdate(ed, "UPDATE Producto SET costoStockInicialNEX=" + costoStockInicialNEX +
          ", costoStockInicialBruto=" + costoStockInicialBruto + " WHERE Id=" + idProd);
        // Recalculates after the update so it sees the new initial cost. This runs once per
        // product inside the same transaction.
        CostoStockDao.recalcular(ed, idProd, 1);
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
      // Validation runs inside the transaction and before the insert, so an exception from it
      // stops the call before anything is written.
      prodC.validar();
      insertProveProd(ed, prodC);
      DbHelper.commitTransaction(ed);
    }
    catch(Exception e)  {
      throw DbHelper.wrapException(ed, e);
    }
  }

}
