/*
 * Manages warehouse keepers: employees with a Bodeguero row, whose matching EmpCar row for
 * Cargo.BODEGUERO is kept in step. Public methods open a DbHelper read or transaction, check
 * access via Permisos, and convert any exception with DbHelper.handleException. Reads combine
 * Empleado and Bodeguero data. A lookup by rut first resolves the employee id and then loads the
 * keeper by that id. Adds and updates write the same Codigo and Obs to Bodeguero and EmpCar in one
 * transaction, and removal deletes both rows.
 */
package facturacion.servidor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Cargo;
import facturacion.ent.WarehouseKeeper;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class WarehouseKeeperDao {

  public Vector listWarehouseKeepers(DbSession session)
    throws AppException
  {
    try {
      DbHelper.beginRead(session);
      Permisos.checkAccess(session, 0);

      Vector datos = queryWarehouseKeepers(session);

      DbHelper.endRead(session);
      return datos;
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Inner join of Empleado and Bodeguero, so employees without a Bodeguero row are skipped;
   * results are sorted by employee name. Only id, rut, nombre and codigo are filled, and filling
   * them assumes a new WarehouseKeeper already holds an empleado object.
   */
  static Vector queryWarehouseKeepers(DbSession session)
    throws SQLException
  {
    Connection cn;
    cn = DbHelper.getConnection(session);
    Statement stmt = cn.createStatement(
      ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

    String cmd;
    cmd = "SELECT a.id, a.rut, a.Nombre, b.Codigo " +
      "FROM Empleado a, Bodeguero b " +
      "WHERE a.id=b.IdEmpleado " +
      "ORDER BY a.Nombre";
    ResultSet rs = stmt.executeQuery(cmd);

    Vector datos = new Vector();
    while (rs.next()) {
      WarehouseKeeper e = new WarehouseKeeper();
      e.empleado.id = rs.getInt("id");
      e.empleado.rut = rs.getString("Rut");
      e.empleado.nombre = rs.getString("Nombre");
      e.codigo = rs.getString("Codigo");
      datos.add(e);
    }

    stmt.close();
    return datos;
  }

  /**
   * Normalizes the rut with Util.normalizeRut before matching. Returns null when no employee has
   * that rut. An employee who exists but has no Bodeguero row also yields null, through
   * queryWarehouseKeeper.
   */
  public WarehouseKeeper getWarehouseKeeperByRut(DbSession session, String rut)
    throws AppException
  {
    try {
      DbHelper.beginRead(session);
      Permisos.checkAccess(session, 0);

      rut = Util.normalizeRut(rut);
      PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(
        "SELECT id FROM Empleado WHERE rut=?");
      ps.setString(1, rut);
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) {
        ps.close();
        // The early return also calls endRead, so the read bracket is closed on every successful
        // path.
        DbHelper.endRead(session);
        return null;
      }

      int id = rs.getInt(1);
      ps.close();
      WarehouseKeeper datos =
        queryWarehouseKeeper(session, id);

      DbHelper.endRead(session);
      return datos;
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  public WarehouseKeeper getWarehouseKeeper(DbSession session, int id)
    throws AppException
  {
    try {
      DbHelper.beginRead(session);
      Permisos.checkAccess(session, 0);

      WarehouseKeeper datos = queryWarehouseKeeper(session, id);

      DbHelper.endRead(session);
      return datos;
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Returns null when the employee has no Bodeguero row, and also when EmpleadoDao.loadEmpleado
   * finds no employee. A keeper is therefore returned only together with its employee data, which
   * replaces the empleado created by the constructor.
   */
  static WarehouseKeeper queryWarehouseKeeper(DbSession session, int id)
    throws SQLException
  {
    Connection cn = DbHelper.getConnection(session);
    Statement stmt = cn.createStatement(
      ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

    ResultSet rs = stmt.executeQuery("SELECT * " +
      "FROM Bodeguero " +
      "WHERE IdEmpleado=" + id);
    if (!rs.next()) {
      stmt.close();
      return null;
    }

    WarehouseKeeper e = new WarehouseKeeper();
    e.empleado = EmpleadoDao.loadEmpleado(session, id);
    if (e.empleado == null) {
      stmt.close();
      return null;
    }

    e.codigo = rs.getString("Codigo");
    e.idBodega = rs.getInt("IdBodega");
    e.obs = rs.getString("Obs");

    stmt.close();
    return e;
  }

  /**
   * The employee id is the key and never changes. Codigo must be unique among the other keepers.
   * Codigo and Obs are written to both Bodeguero and the EmpCar row for Cargo.BODEGUERO so the two
   * stay equal. If that EmpCar row is absent, the second UPDATE simply changes no rows.
   */
  public void updateWarehouseKeeper(
    DbSession session, WarehouseKeeper bodeguero)
    throws AppException
  {
    try {
      DbHelper.beginTransaction(session);
      Permisos.checkAccess(session, 0);

      bodeguero.validate();

      String cm = "SELECT * FROM Bodeguero WHERE Codigo=?" +
        " AND IdEmpleado<>" + bodeguero.empleado.id;
      if (existsRow(session, cm, bodeguero.codigo))
        throw new AppException("Ya existe otro Bodeguero con ese CÓDIGO. No se puede modificar.");

      // OJO: el ID no se cambia
      cm = "UPDATE Bodeguero SET " +
        "Codigo=?, " +
        "Obs=?, " +
        "IdBodega=" + bodeguero.idBodega + " " +
        "WHERE IdEmpleado=" + bodeguero.empleado.id;
      executeUpdate(session, cm, bodeguero.codigo, bodeguero.obs);

      // actualizar el cargo que desempena
      cm = "UPDATE EmpCar SET " +
        "Codigo=?, " +
        "Obs=? " +
        "WHERE IdEmpleado=" + bodeguero.empleado.id + " " +
        "AND IdCargo=" + Cargo.BODEGUERO;
      executeUpdate(session, cm, bodeguero.codigo, bodeguero.obs);

      DbHelper.commit(session);
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Refuses an employee that already has a Bodeguero row, and a Codigo any keeper already uses. It
   * then inserts the Bodeguero row and an EmpCar row for Cargo.BODEGUERO carrying the same Codigo
   * and Obs.
   */
  public void addWarehouseKeeper(DbSession session, WarehouseKeeper bodeguero)
    throws AppException
  {
    try {
      DbHelper.beginTransaction(session);
      Permisos.checkAccess(session, 0);

      bodeguero.validate();

      String cm = "SELECT * FROM Bodeguero WHERE idEmpleado=" +
        bodeguero.empleado.id;
      if (DbHelper.exists(session, cm))
        throw new AppException(
          "El empleado ya está registrado como bodeguero.");

      cm = "SELECT * FROM Bodeguero WHERE Codigo=?";
      if (existsRow(session, cm, bodeguero.codigo))
        throw new AppException(
          "Ya existe un Bodeguero con ese CÓDIGO. No se puede agregar.");

      // IdEmpleado and IdBodega are concatenated ints. The two ? take codigo and then obs,
      // matching the executeUpdate arguments.
      cm = "INSERT INTO Bodeguero " +
        "(IdEmpleado, Codigo, IdBodega, Obs) VALUES " +
        "(" + bodeguero.empleado.id + ",?," + bodeguero.idBodega + ",?)";
      executeUpdate(session, cm, bodeguero.codigo, bodeguero.obs);

      // registrar que desempena el cargo
      cm = "INSERT INTO EmpCar " +
        "(IdEmpleado, IdCargo, Codigo, Obs) VALUES " +
        "(" + bodeguero.empleado.id + "," + Cargo.BODEGUERO + ",?," +
        "?)";
      executeUpdate(session, cm, bodeguero.codigo, bodeguero.obs);

      DbHelper.commit(session);
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Runs deleteWarehouseKeeper inside its own transaction after the access check.
   */
  public void removeWarehouseKeeper(DbSession session, int id)
    throws AppException
  {
    try {
      DbHelper.beginTransaction(session);
      Permisos.checkAccess(session, 0);

      deleteWarehouseKeeper(session, id);

      DbHelper.commit(session);
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Deletes the EmpCar row for Cargo.BODEGUERO first and then the Bodeguero row. It neither checks
   * access nor commits, so it depends on a transaction opened by its caller. Other EmpCar cargos
   * and the Empleado row are left in place.
   */
  static void deleteWarehouseKeeper(
    DbSession session, int idEmp)
    throws SQLException
  {
    String cm;

    // borrar al encargado en la tabla "EmpCar"
    cm = "DELETE FROM EmpCar " +
      "WHERE IdEmpleado=" + idEmp + " " +
      "AND IdCargo=" + Cargo.BODEGUERO;
    DbHelper.execute(session, cm);

    cm = "DELETE FROM Bodeguero WHERE IdEmpleado=" + idEmp;
    DbHelper.execute(session, cm);
  }

  /**
   * Binds each value as a string to placeholders 1..n and returns whether the query finds any row;
   * the finally block closes the statement.
   */
  private static boolean existsRow(DbSession session, String sql,
    String... values)
    throws SQLException
  {
    PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(sql);
    try {
      for (int i = 0; i < values.length; i++)
        ps.setString(i + 1, values[i]);
      return ps.executeQuery().next();
    }
    finally {
      ps.close();
    }
  }

  /**
   * Binds the values in placeholder order and executes the update; the row count is ignored and
   * the statement is always closed.
   */
  private static void executeUpdate(DbSession session, String sql,
    String... values)
    throws SQLException
  {
    PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(sql);
    try {
      for (int i = 0; i < values.length; i++)
        ps.setString(i + 1, values[i]);
      ps.executeUpdate();
    }
    finally {
      ps.close();
    }
  }
}
