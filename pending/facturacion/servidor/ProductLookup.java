package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.ConfiguracionGlobal;
import facturacion.ent.DetallePonderamiento;
import facturacion.ent.DocumentType;
import facturacion.ent.Impuesto;
import facturacion.ent.InfoImpuestosProducto;
import facturacion.ent.PonderamientoPxc;
import facturacion.ent.PriceList;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.StringTriple;
import reutil.Util;

public class ProductLookup {
  /**
   * Every element of idProductos must be an Integer, otherwise the cast fails. All deletes commit
   * together after the loop.
   */
  public void deleteProductTaxes(DbSession dbSession, Vector idProductos, int idImpuesto) throws AppException {
    try {
      DbHelper.beginTransaction(dbSession);

      Permisos.check(dbSession, 0);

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

        // An id of 0 yields an empty string so the result keeps one entry per input position. A
        // null location is turned into an empty string as well.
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

        // An id of 0 gets an empty triple, keeping the output aligned with the input. The barcode
        // and customer code default to an empty string, but the code in first is not defaulted.
        if (idProducto == 0) {
          info.add(new StringTriple());
        } else {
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
        // Only products with tipo 0 are changed. Other ids are silently left as they are.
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

      // The permission check runs in its own short read before the thread starts, so a refused
      // user never launches the background work.
      Permisos.check(dbSession, 0);

      DbHelper.endRead(dbSession);
    } catch (Exception e) {
      throw DbHelper.toAppException(dbSession, e);
    }

    long idSesion = Util.newId();

    MetodoCostRunnable mc = new MetodoCostRunnable(this, dbSession, idSesion, idProductos, metodoCalcCosto);

    Thread t = new Thread(mc);

    t.start();

    // Espera hasta ~4 segundos; si no termina, se retorna el id para consultar despues
    for (int i=0; i<100; i++) {
      Util.sleep(40);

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

    ResultSet rs = stmt.executeQuery("SELECT metodoCalcCosto FROM Producto WHERE id="+idProducto);   

    // Returns -1 when the product does not exist.
    if (! rs.next()) {
      stmt.close();
      return -1;
    }

    int metodo = rs.getInt("metodoCalcCosto");

    stmt.close();

    return metodo;
  }

  static void recalcStockTakenFor(DbSession dbSession, int idProducto) throws SQLException {
    recalcStockTaken(dbSession, Util.vectorOf(idProducto));
  }

  /**
   * Each product's stockTomado is overwritten from its DetalleNV lines. Products whose tipo is not
   * 0 are never updated.
   */
  static void recalcStockTaken(DbSession dbSession, Vector idProductos) throws SQLException {
    //El stock tomado es cantidad menos lo cantidad facturada en guias.

    for (int i=0; i<idProductos.size(); i++) {
      int idProducto = ((Integer)idProductos.get(i)).intValue();

      String sql = "SELECT a.cantidad-a.cantidadFBG"
        + " FROM DetalleNV a"
        + " WHERE a.idProducto=" + idProducto + " ";

      BigDecimal            stomado = DbHelper.query(dbSession, sql).getColumnDecimal(0);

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

        // Value rows go first, then the product's characteristic row. Commit happens only after
        // every product is processed.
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

    ResultSet rs = stmt.executeQuery("SELECT kilos FROM Producto WHERE Id="+idProducto);

    // Returns null when the product does not exist, so callers must check before using the weight.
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
      
      for (int i=0; i<idProductos.size(); i++) {
        int    idProducto = ((Integer)idProductos.get(i)).intValue();

        String sql = "UPDATE Producto "
          + " SET ubicacionBodega='" + ubicacionSql + "'"
          + " WHERE id=" + idProducto
          + " AND tipo=0";

        DbHelper.execute(dbSession, sql);

        // When Membership is enabled, ProductoMem gets the same change so both tables stay alike.
        if (Membership.isEnabled(dbSession)) {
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

  /**
   * When info.tipo is 1 the price is returned unchanged. Otherwise, with a price of 1000, IVA of
   * 19 and an additional tax of 10, suma is 129 and the result is 1290.000000 before normalize.
   * Only the first tax in the list is added, and only when impuestoAdicional is on.
   */
  static BigDecimal addTax(DbSession dbSession, int idProducto, BigDecimal precio) throws SQLException {
    InfoImpuestosProducto info = loadInfoImpuestos(dbSession, idProducto);

    if (info.tipo == 1) {
      return precio;
    }

    BigDecimal porcIva = CodigoSecuencia.loadPorcIva(dbSession);
    BigDecimal suma    = new BigDecimal(100);

    suma = suma.add(porcIva);

    if (Configuracion.impuestoAdicional) {
      if (info.impuestos.size() > 0) {
        Impuesto imp          = (Impuesto)info.impuestos.get(0);
        BigDecimal factorImp  = ImpuestoDao.loadTax(dbSession, imp.id).porcentaje;

        suma = suma.add(factorImp);
      }
    }

    //precio * suma / 100
    precio = precio.multiply(suma);
    // The scale is 6 with half-up rounding, so the quotient is never left with an unbounded
    // decimal expansion.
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

  /**
   * The caller's vector is changed here. Ids with no Producto row are removed from it, and the
   * index steps back so the next element is not skipped. Any product whose stock is not exactly
   * zero, negative included, aborts the whole call with its description in the message.
   */
  static void deactivateIfNoStock(DbSession dbSession, Vector idProductos) throws SQLException, AppException {
    //Falla si algun producto tiene stock; los productos que no existen se quitan del vector

    //Validar los productos que se pueden desactivar
    Vector idProductosConStock = new Vector();

    for (int i=0; i<idProductos.size(); i++) {
      int         idProducto = ((Integer)idProductos.get(i)).intValue();
      String      sql        = "SELECT llevaStock, stock, descripcion FROM Producto WHERE id="+idProducto;
      DataTable   dt         = DbHelper.queryWith(dbSession, sql, Membership.version);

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

      if (llevaStock == 1) {
        idProductosConStock.add(new Integer(idProducto));
      }
    }

    //Dejar a cero el stock de los productos que se puede dejar a cero
    InventoryCountService.zeroStockForProducts(dbSession, idProductosConStock);

    //Desactivar los productos seleccionados
    for (int i=0; i<idProductos.size(); i++) {
      int    idProducto = ((Integer)idProductos.get(i)).intValue();
      String sql        = "UPDATE Producto SET inactivo=1, llevaStock=0 WHERE id="+idProducto;

      DbHelper.execute(dbSession, sql);

      if (Membership.isEnabled(dbSession)) {
        sql = "UPDATE ProductoMem SET inactivo=1, llevaStock=0 WHERE id="+idProducto;

        DbHelper.execute(dbSession, sql);
      }
    }
  }

  /**
   * Unlike setSellable, this sets inactivo to 0 without filtering on tipo.
   */
  public void activate(DbSession dbSession, Vector idProductos) throws AppException {
    try {
      DbHelper.beginTransaction(dbSession);

      Permisos.check(dbSession, 0);
      
      for (int i=0; i<idProductos.size(); i++) {
        int    idProducto = ((Integer)idProductos.get(i)).intValue();
        String sql        = "UPDATE Producto SET inactivo=0 WHERE id="+idProducto;

        DbHelper.execute(dbSession, sql);

        if (Membership.isEnabled(dbSession)) {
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

        // Stock is read from ProductoMem whenever Membership is enabled. Only ids with nonzero
        // stock are returned, in input order.
        String tabla = Membership.isEnabled(dbSession) ? "ProductoMem" : "Producto";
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
    // Picks the most recent purchase from three sources. Ties on date fall back to the higher
    // idDoc, then to the higher item number. GuiaC lines count only when precioNEX is above 1, and
    // InvoiceC lines contribute a discount of 0.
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
      sql = "UPDATE Producto SET fechaUC=NULL, idProveedorUC=NULL, costoNEXUC=0, porcDescuentoUC=0, costoNEXUCAjustado=0"
        + " WHERE id=" + idProducto;

      DbHelper.execute(dbSession, sql);
      
      return;
    }

    DateValue  fechaUC          = dt.getDate(0, 0);
    int        idProveedorUC    = dt.getInt(0,1);
    BigDecimal costoNEXUC       = dt.getDecimal(0,2);
    BigDecimal porcDescuentoUC  = dt.getDecimal(0,3);
    BigDecimal costoNEXUCAjust  = dt.getDecimal(0,4);

    sql = "UPDATE Producto SET fechaUC='" + fechaUC.toSqlString() + "', idProveedorUC="+idProveedorUC+", "
      + "costoNEXUC="+costoNEXUC+", porcDescuentoUC="+porcDescuentoUC+", "
      + "costoNEXUCAjustado="+costoNEXUCAjust
      + " WHERE id="+idProducto;

    DbHelper.execute(dbSession, sql);
  }

  static DataTable getPriceLists(DbSession dbSession, int idProducto, int tipoDoc) throws SQLException {
    int idPondPXC = queryIdPondPXC(dbSession, idProducto);

    Vector pdc = new Vector();

    pdc.add(ReglasPrecioCantidad.queryPonderamiento(dbSession, idPondPXC));

    // This stays 0 unless idPondPXC is 0, so no per-scale columns are added in that case. Scales
    // with quantity 0 and factor 1 are dropped before counting. Three remaining details give 3
    // columns, or 6 for NETO_Y_BRUTO.
    int nColsItem = 0;

    //Con ponderamiento 0 se consideran todas las escalas, salvo las triviales
    if (idPondPXC == 0) {
      for (int i=0; i<pdc.size(); i++) {
        PonderamientoPxc pd = (PonderamientoPxc)pdc.get(i);

        for (int j=0; j<pd.detalles.size(); j++) {
          DetallePonderamiento dPd = (DetallePonderamiento)pd.detalles.get(j);

          if (dPd.cantidad.compareTo(BigDecimal.ZERO) == 0 && dPd.factor.compareTo(BigDecimal.ONE) == 0) {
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

      // The extra price columns start after index nDet and are filled per row below.
      dt.addColumns(nColsItem, (Object) "", "");

      ConfiguracionGlobal cfg     = CodigoSecuencia.loadConfigPrecios(dbSession);
      Vector                      redondeos = new Vector();   

      for (int i=0; i<dt.rowCount(); i++) {
        PriceList plMaestra = CargadorListaPrecios.loadPriceListById(dbSession, dt.getNumber(i,"idLista").intValue(), false);

        //Si alguna lista tiene redondeo o margen fijo, se deben cargar los redondeos
        if (plMaestra.redondeo != 0 || plMaestra.margenFijo != 0) {
          redondeos = Redondeos.queryRoundings(dbSession);
        }

        if (tipoDoc != DocumentType.NETO_Y_BRUTO) {
          PriceListReport.addRowPriceColumns(dt, i, plMaestra, pdc, redondeos, cfg, 1, nDet, nDet + 1, tipoDoc);
        } else {
          PriceListReport.addRowPriceColumns(dt, i, plMaestra, pdc, redondeos, cfg, 1, nDet, nDet, DocumentType.NETO);
          PriceListReport.addRowPriceColumns(dt, i, plMaestra, pdc, redondeos, cfg, 2, nDet, nDet + nColsItem/2, DocumentType.BRUTO);
        }
      } 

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
}
