/*
 * Reads and maintains payment-list reasons stored in MotivoListaPagosV through a DbSession. Each
 * public method opens a DbHelper read or transaction, checks access with Permisos, calls a
 * package-level static query helper or inline SQL, then ends the read or commits. Any exception is
 * routed through DbHelper.handleException, so callers only see AppException. The static helpers
 * run their SQL on the session's current connection, so they can be reused inside another caller's
 * read or transaction. Writes reject duplicate names, and saving a row with porDefecto=1 first
 * clears the flag on every row, so rows written here leave at most one default.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.PaymentListReason;
import reutil.Permisos;

public class PaymentListReasonDao {

  /**
   * Wraps queryPaymentListReasons in a read bracket. endRead runs only on success; any failure,
   * including a denied access check, becomes an AppException through handleException.
   */
  public DataTable getPaymentListReasonBundle(DbSession session, int quienList)
    throws AppException
  {
    try {
      DbHelper.beginRead(session);
      Permisos.checkAccess(session, 0);

      DataTable tablaMots = queryPaymentListReasons(session, quienList);

      DbHelper.endRead(session);
      return tablaMots;
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Builds the list query with an optional Inactivo filter and returns one row per reason, sorted
   * by Nombre.
   */
  static DataTable queryPaymentListReasons(DbSession session, int quienList)
    throws SQLException
  {
    DataTable tablaMots = new DataTable();
    Statement stmt = DbHelper.createStatement(session);

    String cm = "SELECT a.id, a.nombre, a.obs " +
      "FROM MotivoListaPagosV a ";

    // DocumentType.ACTIVOS adds Inactivo=0 and DocumentType.INACTIVOS adds Inactivo=1. Any other
    // value adds no WHERE clause, so every row is listed.
    if (quienList == DocumentType.ACTIVOS)
      cm += "WHERE a.Inactivo=0 ";
    else if (quienList == DocumentType.INACTIVOS)
      cm += "WHERE a.Inactivo=1 ";
    // The trailing space left after each WHERE clause lets ORDER BY be appended directly.
    cm += "ORDER BY Nombre";
    ResultSet rs = stmt.executeQuery(cm);
    while (rs.next()) {
      // Each row is a Vector holding the id as an Integer, then nombre, then obs. That position
      // order is what setIdColumn(0) and the two column names below rely on.
      Vector linea = new Vector();
      linea.add(Integer.valueOf(rs.getInt("Id")));
      linea.add(rs.getString("Nombre"));
      linea.add(rs.getString("Obs"));
      tablaMots.addRow(linea);
    }
    // Marks position 0 of each row as the Id and names the remaining Nombre and Obs values.
    tablaMots.setIdColumn(0, "Id");
    tablaMots.setColumnNames(new String[] { "Nombre", "Obs" });
    tablaMots.setColumnField(0, "MotivoListaPagosV.nombre", "id");

    stmt.close();
    return tablaMots;
  }

  /**
   * Returns null when no row has that id, passing through what queryPaymentListReason returns.
   */
  public PaymentListReason getPaymentListReason(DbSession session, int idMot)
    throws AppException
  {
    try {
      DbHelper.beginRead(session);
      Permisos.checkAccess(session, 0);

      PaymentListReason m = queryPaymentListReason(session, idMot);

      DbHelper.endRead(session);
      return m;
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Reads only the first matching row. The statement is closed on both the found and not-found
   * paths before returning.
   */
  static PaymentListReason queryPaymentListReason(DbSession session, int idMot)
    throws SQLException
  {
    Statement stmt = DbHelper.createStatement(session);
    ResultSet rs = stmt.executeQuery("SELECT * " +
      "FROM MotivoListaPagosV WHERE Id=" + idMot);
    if (rs.next()) {
      PaymentListReason m = new PaymentListReason();
      m.id = rs.getInt("id");
      m.nombre = rs.getString("nombre");
      m.obs = rs.getString("obs");
      m.porDefecto = rs.getInt("porDefecto");
      m.inactivo = rs.getInt("inactivo");
      stmt.close();
      return m;
    }
    else {
      stmt.close();
      return null;
    }
  }

  /**
   * Uses the same read bracket as the other readers but fetches only the Nombre column; returns
   * null for an unknown id.
   */
  public String getPaymentListReasonName(DbSession session, int idMot)
    throws AppException
  {
    try {
      DbHelper.beginRead(session);
      Permisos.checkAccess(session, 0);

      String nombre = queryPaymentListReasonName(session, idMot);

      DbHelper.endRead(session);
      return nombre;
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  static String queryPaymentListReasonName(DbSession session, int idMot)
    throws SQLException
  {
    Statement stmt = DbHelper.createStatement(session);

    ResultSet rs = stmt.executeQuery("SELECT Nombre " +
      "FROM MotivoListaPagosV WHERE Id=" + idMot);
    if (rs.next()) {
      String nombre = rs.getString("Nombre");
      stmt.close();
      return nombre;
    }
    else {
      stmt.close();
      return null;
    }
  }

  public PaymentListReason getDefaultPaymentListReason(DbSession session)
    throws AppException
  {
    try {
      DbHelper.beginRead(session);
      Permisos.checkAccess(session, 0);

      PaymentListReason m = queryDefaultPaymentListReason(session);

      DbHelper.endRead(session);
      return m;
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Finds the row flagged porDefecto=1, closes that statement, and then reloads the row in full
   * through queryPaymentListReason on the same session. If several rows carry the flag, only the
   * first one returned is used; if none does, the result is null.
   */
  static PaymentListReason queryDefaultPaymentListReason(DbSession session)
    throws SQLException
  {
    Statement stmt = DbHelper.createStatement(session);

    ResultSet rs = stmt.executeQuery(
      "SELECT id FROM MotivoListaPagosV WHERE porDefecto=1");
    if (rs.next()) {
      int id = rs.getInt("Id");
      stmt.close();
      return PaymentListReasonDao.queryPaymentListReason(session, id);
    }
    else {
      stmt.close();
      return null;
    }
  }

  /**
   * Runs in one transaction: validate, take the next id from DbHelper.nextId, reject a duplicate
   * nombre, clear any existing default if the new row is the default, then insert. The id is
   * written into mot before the duplicate check, so on rejection the caller's object already holds
   * the new id.
   */
  public int addPaymentListReason(DbSession session,
    PaymentListReason mot)
    throws AppException
  {
    try {
      DbHelper.beginTransaction(session);
      Permisos.checkAccess(session, 0);

      mot.validate();
      mot.id = DbHelper.nextId(session, "MotivoListaPagosV");

      String consulta = "SELECT * FROM MotivoListaPagosV " +
        "WHERE Nombre=?";
      if (existsRow(session, consulta, mot.nombre))
        throw new AppException(
          "YA EXISTE un motivo de lista de pagos con ese NOMBRE. No se puede agregar.");

      // solamente maximo y solamente un motivo como "por defecto"
      if (mot.porDefecto == 1)
        DbHelper.execute(session, "UPDATE MotivoListaPagosV SET porDefecto=0");

      // Id, porDefecto and inactivo are ints concatenated into the text. Nombre and obs fill the
      // two ? placeholders in that order, matching the argument order passed to executeUpdate.
      String cm = "INSERT INTO MotivoListaPagosV " +
        "(id, nombre, obs, porDefecto, inactivo) VALUES " +
        "(" + mot.id + ",?,?," + mot.porDefecto + "," +
        mot.inactivo + ")";

      executeUpdate(session, cm, mot.nombre, mot.obs);

      DbHelper.commit(session);
      return mot.id;
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Follows the same steps as add but is keyed on the existing mot.id. That id is excluded from
   * the duplicate-name check, so a reason can keep its own name. Because every porDefecto is
   * cleared before the UPDATE, saving the current default with porDefecto=1 clears it and then
   * sets it again.
   */
  public void updatePaymentListReason(DbSession session,
    PaymentListReason mot)
    throws AppException
  {
    try {
      DbHelper.beginTransaction(session);
      Permisos.checkAccess(session, 0);

      mot.validate();

      String consulta = "SELECT * FROM MotivoListaPagosV " +
        "WHERE nombre=? AND id<>" + mot.id;
      if (existsRow(session, consulta, mot.nombre))
        throw new AppException(
          "YA EXISTE otro Motivo con ese NOMBRE. No se puede modificar.");

      // solamente maximo y solamente un motivo como "por defecto"
      if (mot.porDefecto == 1)
        DbHelper.execute(session, "UPDATE MotivoListaPagosV SET porDefecto=0");

      String cm = "UPDATE MotivoListaPagosV SET " +
        "nombre=?, " +
        "obs=?, " +
        "porDefecto=" + mot.porDefecto + ", " +
        "inactivo=" + mot.inactivo + " " +
        "WHERE Id=" + mot.id;
      executeUpdate(session, cm, mot.nombre, mot.obs);

      DbHelper.commit(session);
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Refuses to delete a reason still referenced by idMotivo in ListaPagosV; otherwise removes the
   * MotivoListaPagosV row.
   */
  public void deletePaymentListReason(DbSession session,
    int idMot)
    throws AppException
  {
    try {
      DbHelper.beginUpdate(session);
      Permisos.checkAccess(session, 0);

      String cm = "SELECT idMotivo FROM ListaPagosV WHERE idMotivo=" +
        idMot;
      if (DbHelper.exists(session, cm))
        throw new AppException(
          "Existen listas de pagos asociados a este motivo. No se puede eliminar.");

      cm = "DELETE FROM MotivoListaPagosV WHERE Id=" + idMot;
      DbHelper.execute(session, cm);

      DbHelper.endRead(session);
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Binds each value, in order, to placeholders 1..n as strings and reports whether the query
   * yields at least one row. The number of values must equal the number of ? in sql. The finally
   * block closes the statement whether the query succeeds or throws.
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
   * Uses the same string binding as existsRow, then runs the statement as an update. The
   * affected-row count is discarded, so an UPDATE matching no rows returns normally.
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
