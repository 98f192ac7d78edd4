package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.DocumentType;
import facturacion.ent.SeguroVenta;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

/** Atiende las peticiones acerca de los Aseguramientos de ventas. */
public class SeguroVentaService {

/**
 * Devuelve una tabla con un resumen (código y nombre) de los aseguramientos registrados.
 * @param number  Texto para filtrar por código o nombre
 * @param Estado  Filtro por activos o inactivos
 * @return  Una tabla. El primer campo es el ID, el resto de campos están en el mismo orden en que se mostrarán en la tabla
 * @throws AppException
 */
public DataTable listar(DbSession oSession, String number, int Estado) throws AppException {
  // The permission check runs only after beginRead. Any exception from the check, the query or
  // finish goes to handleError, and its result is thrown.
  try  {
    DbHelper.beginRead(oSession);
    // Verificar permisos
    Permisos.check(oSession, 0);
    // Ejecutar consulta
    DataTable oTabla = consultarLista(oSession, Util.nullIfEmpty(number), Estado);
    // Fin de operaciones con la BDD
    DbHelper.finish(oSession);
    return oTabla;
    }
    catch (Exception e) {
      throw DbHelper.handleError(oSession, e);
    }
  }

  
  /**
   * Consulta que sea usada por el listar
   * @param oSession
   * @return
   * @throws SQLException
   */
  static DataTable consultarLista(DbSession oSession, String number,int estado ) throws SQLException {
    String condicion ="";

    // Verificar si se filtra por activos o inactivos
    if ( estado ==   DocumentType.ACTIVE_ONLY) {
        condicion+="AND a.inactivo=0 ";
    }
    else if ( estado == DocumentType.INACTIVE_ONLY ) {
        condicion+="AND a.inactivo=1 ";
    }
    
    String sql = "SELECT a.id, a.codigo, a.nombre FROM SeguroVentas a ";

    // Each condition starts with "AND ", and substring(4) removes the first one. For example, "AND
    // a.inactivo=0 " becomes "WHERE a.inactivo=0 ". Any other estado value adds no WHERE, so all
    // rows are listed.
    if (condicion.length() > 0)
      sql += "WHERE " + condicion.substring(4);
    // Ejecutar consulta
    sql += " ORDER BY nombre, codigo";
    DataTable oTabla = DbHelper.queryTable(oSession, sql);

    // Aplicar filtro por codigo o nombre
    if (number != null) {
      String sNombre = Util.normalize(number);
      // The loop runs from the last row to the first so that removeRow does not shift the rows
      // still to be checked.
      for (int iFila = oTabla.getRowCount() - 1; iFila >= 0; iFila--) {
        // Column 1 is codigo and column 2 is nombre, following the SELECT order. Concatenating
        // with "" turns every cell, even a null one, into text before normalizing.
        String sCodigo = Util.normalize("" + oTabla.getValue(iFila, 1));
        String sNombre_ = Util.normalize("" + oTabla.getValue(iFila, 2));
        // A row stays when its code starts with the filter text or its name contains the filter
        // words. It is removed only when both tests fail.
        if (!sCodigo.startsWith(sNombre) && !Util.containsWords(sNombre, sNombre_))
            oTabla.removeRow(iFila);
        }
      }

    // Column 0 keeps the ID under the name "id". The headers cover only the two visible columns
    // after it.
    oTabla.setColumnName(0, "id");
    oTabla.setHeaders(new String[] {"C\u00f3digo", "Nombre"});
    return oTabla;
  }


/**
 * Devuelve un objeto SeguroVenta con los datos del aseguramiento solicitado.
 * @param id
 * @return  Un obj SeguroVenta
 * @throws AppException
 */
public SeguroVenta getSeguroVenta(DbSession oSession, int id) throws AppException {
  try  {
    DbHelper.beginRead(oSession);
    // Verificar permisos
    Permisos.check(oSession, 0);
    // Ejecutar consulta
    SeguroVenta oSeguroVenta = buscarPorId(oSession, id);
    // Fin de operaciones con la BDD
    DbHelper.finish(oSession);
    return oSeguroVenta;
    }
    catch (Exception e) {
      throw DbHelper.handleError(oSession, e);
    }
  }


  /**
   * Consulta que sea usada por el getSeguroVenta
   * @param oSession
   * @param id
   * @return
   * @throws SQLException
   */
  static SeguroVenta buscarPorId(DbSession oSession, int id) throws SQLException {
    // Ejecutar consulta
    Statement oStm = DbHelper.createStatement(oSession);
    // The result is null when no row has that id.
    ResultSet oRs = oStm.executeQuery("SELECT * FROM SeguroVentas WHERE Id=" + id);
    if (!oRs.next()) {
        oStm.close();
        return null;
      }
    SeguroVenta oSeguroVenta = new SeguroVenta();
    // The id is taken from the argument, not read back from the row.
    oSeguroVenta.id = id;
    oSeguroVenta.codigo = oRs.getString("Codigo");
    oSeguroVenta.nombre = oRs.getString("Nombre");

    oSeguroVenta.inactivo = oRs.getInt("Inactivo");

    oStm.close();
    return oSeguroVenta;
  }

 

  /**
 * Devuelve el nombre del aseguramiento solicitado.
 * @param id
 * @return  Un String 
 * @throws AppException
 */
public String getNombre(DbSession oSession, int id) throws AppException {
  try  {
    DbHelper.beginRead(oSession);
    // Verificar permisos
    Permisos.check(oSession, 0);
    // Ejecutar consulta
    String sDato = buscarNombre(oSession, id);
    // Fin de operaciones con la BDD
    DbHelper.finish(oSession);
    return sDato;
    }
    catch (Exception e) {
      throw DbHelper.handleError(oSession, e);
    }
  }


  /**
   * Consulta que sea usada por el getNombre
   * @param oSession
   * @param id
   * @return
   * @throws SQLException
   */
  static String buscarNombre(DbSession oSession, int id) throws SQLException {
    // Ejecutar consulta
    Statement oStm = DbHelper.createStatement(oSession);
    ResultSet oRs = oStm.executeQuery("SELECT Nombre FROM SeguroVentas WHERE id=" + id);
    if (!oRs.next()) {
        oStm.close();
        return null;
      }
    String sDato = oRs.getString("Nombre");
    oStm.close();
    return sDato;
  }

 
  /** 
   * Metodo para modificar los datos de un aseguramiento. 
   * Actualiza la tabla SeguroVentas de la BDD. 
   * EL ID del aseguramiento es usado como identificador. 
   * @param oSeguroVenta
   * @throws AppException 
   */ 
  public void modificar(DbSession oSession, SeguroVenta oSeguroVenta) throws AppException { 
    try  { 
      // Inicio de operaciones con la BDD 
      DbHelper.beginWrite(oSession); 
      // Verificar permisos 
      Permisos.check(oSession, 0); 
      // Normalizar texto 
      oSeguroVenta.normalize();
      // Verificar si ya existe otro aseguramiento con ese nombre
      if (existe(oSession, "SELECT * FROM SeguroVentas WHERE Nombre=? AND Id<>" + oSeguroVenta.id, oSeguroVenta.nombre))
        throw new AppException("YA EXISTE otro Aseguramiento registrado con ese NOMBRE. No se puede modificar.");
      // Verificar si ya existe otro aseguramiento con ese codigo
      if (existe(oSession, "SELECT * FROM SeguroVentas WHERE codigo=? AND Id<>" + oSeguroVenta.id, oSeguroVenta.codigo))
        throw new AppException("YA EXISTE otro Aseguramiento registrado con ese C\u00d3DIGO. No se puede modificar.");
      // Actualizar aseguramiento
      ejecutar(oSession, "UPDATE SeguroVentas SET codigo=?, nombre=?, inactivo=" + oSeguroVenta.inactivo + " WHERE Id=" + oSeguroVenta.id,
          oSeguroVenta.codigo, oSeguroVenta.nombre);
      // Fin de operaciones con la BDD 
      DbHelper.finish(oSession);
  } 
   catch (Exception e) { 
      throw DbHelper.handleError(oSession, e); 
    } 
  } 

 
  /** 
* Metodo para agregar un aseguramiento. 
* Actualiza la tabla SeguroVentas de la BDD. 
* Devuelve el ID asignado al nuevo aseguramiento, el ID tambien queda en el objeto. 
* @param oSeguroVenta
* @throws AppException 
*/ 

public int agregar(DbSession oSession, SeguroVenta oSeguroVenta) throws AppException { 
    try { 
      // Inicio de operaciones con la BDD 
      DbHelper.beginWrite(oSession); 
      // Verificar permisos 
      Permisos.check(oSession, 0); 
      // Normalizar texto 
      oSeguroVenta.normalize();
      // Verificar si ya existe el codigo
      if (existe(oSession, "SELECT * FROM SeguroVentas WHERE codigo=?", oSeguroVenta.codigo))
        throw new AppException("YA EXISTE un Aseguramiento registrado con ese C\u00d3DIGO. No se puede agregar.");
      // Verificar si ya existe un aseguramiento con ese nombre 
      if (existe(oSession, "SELECT * FROM SeguroVentas WHERE Nombre=?", oSeguroVenta.nombre)) 
        throw new AppException("YA EXISTE un Aseguramiento registrado con ese NOMBRE. No se puede agregar."); 
      // Generar Id 
      oSeguroVenta.id = DbHelper.nextId(oSession, "SeguroVentas"); 
      // Insertar aseguramiento 
      String sSql = "INSERT INTO SeguroVentas (Id, Nombre, Codigo, Inactivo) VALUES (" + oSeguroVenta.id + ", ?, ?, " + oSeguroVenta.inactivo + ")";
      // The parameters must follow the order of the ? marks: Nombre first, then Codigo. The UPDATE
      // in modificar binds them the other way round.
      ejecutar(oSession, sSql, oSeguroVenta.nombre, oSeguroVenta.codigo);
      // Fin de operaciones con la BDD 
      DbHelper.finish(oSession);
      return oSeguroVenta.id; 
    } 
    catch (Exception e) { 
      throw DbHelper.handleError(oSession, e); 
    } 
  } 
 
 
  /** 
  * Metodo para eliminar un aseguramiento. 
  * Actualiza la tabla SeguroVentas de la BDD. 

  * @param id  ID del aseguramiento 
  * @throws AppException 
  */ 
   public void eliminar(DbSession oSession, int id ) throws AppException { 
    try { 
      // Inicio de operaciones con la BDD 
      DbHelper.beginWrite(oSession); 
      // Verificar permisos 
      Permisos.check(oSession, 0); 
      // Verificar si hay clientes asignados 
      if (DbHelper.exists(oSession, "SELECT id FROM Cliente WHERE idSeguroVenta=" + id))
        throw new AppException("Hay clientes asignados a este aseguramiento. No se puede eliminar.");
      DbHelper.execute(oSession, "DELETE FROM SeguroVentas WHERE id=" + id);
      // Fin de operaciones con la BDD 
      DbHelper.finish(oSession);
      return; 
    } 
    catch (Exception e) {
      throw DbHelper.handleError(oSession, e); 
    } 
  } 

  /**
   * Binds each string to the ? marks in order, starting at JDBC index 1. It returns true when the
   * query yields at least one row. The statement is closed even if the query throws.
   */
  private static boolean existe(DbSession oSession, String sql, String... params) throws SQLException {
    PreparedStatement oPs = DbHelper.getConnection(oSession).prepareStatement(sql);
    try {
      for (int i = 0; i < params.length; i++)
        oPs.setString(i + 1, params[i]);
      ResultSet oRs = oPs.executeQuery();
      return oRs.next();
    } finally {
      oPs.close();
    }
  }

  /**
   * Binds the strings in the same way as existe and ignores the update count. The statement is
   * closed in every case.
   */
  private static void ejecutar(DbSession oSession, String sql, String... params) throws SQLException {
    PreparedStatement oPs = DbHelper.getConnection(oSession).prepareStatement(sql);
    try {
      for (int i = 0; i < params.length; i++)
        oPs.setString(i + 1, params[i]);
      oPs.executeUpdate();
    } finally {
      oPs.close();
    }
  }

}
