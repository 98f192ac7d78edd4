/*
 * Reads and maintains purchase reasons in the MotivoCompra table. Public methods open a DbHelper
 * read or transaction, check access through Permisos, run package-level static helpers or inline
 * SQL, then end the read or commit. Any exception becomes an AppException via
 * DbHelper.handleException. Writes reject duplicate names, and saving a reason with porDefecto=1
 * first resets porDefecto on every row. Deletion is refused while FacturaC or FacturaCC rows refer
 * to the reason; otherwise CasiDTE references are reset to 0 before the row is removed.
 */
package facturacion.servidor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.PurchaseReason;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class PurchaseReasonDao {

  /**
   * ACTIVOS selects inactivo=0, INACTIVOS selects inactivo=1, and any other value lists every row,
   * sorted by Nombre. Only id, nombre and obs are filled on each PurchaseReason; porDefecto and
   * inactivo keep whatever PurchaseReason starts them with.
   */
  public Vector listPurchaseReasons(
    DbSession session, int quienList)
    throws AppException
  {
    try {
      DbHelper.beginRead(session);
      Permisos.checkAccess(session, 0);

      Statement stmt = DbHelper.createStatement(session);
      String cm = "SELECT * FROM MotivoCompra ";
      if (quienList == DocumentType.ACTIVOS)
        cm += "WHERE inactivo=0 ";
      else if (quienList == DocumentType.INACTIVOS)
        cm += "WHERE inactivo=1 ";
      cm += " ORDER BY Nombre";
      ResultSet rs = stmt.executeQuery(cm);

      Vector datos = new Vector();
      while (rs.next()) {
        PurchaseReason mot = new PurchaseReason();
        mot.id = rs.getInt("Id");
        mot.nombre = rs.getString("Nombre");
        mot.obs = rs.getString("obs");
        datos.add(mot);
      }
      // The statement is closed before endRead, so the read bracket ends after its cursor is
      // released.
      stmt.close();
      DbHelper.endRead(session);
      return datos;
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  public PurchaseReason getPurchaseReason(DbSession session, int idMot)
    throws AppException
  {
    try {
      DbHelper.beginRead(session);
      Permisos.checkAccess(session, 0);

      PurchaseReason m = PurchaseReasonDao.queryPurchaseReason(session, idMot);

      DbHelper.endRead(session);
      return m;
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Returns the id of the row flagged porDefecto=1, or 0 when no row is flagged; with several
   * flagged rows, the first one returned wins. Callers must treat 0 as "no default" because no
   * null is used here.
   */
  static int findDefaultId(DbSession session)
    throws SQLException
  {
    Connection cn = DbHelper.getConnection(session);
    Statement stmt = cn.createStatement(
      ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

    ResultSet rs = stmt.executeQuery(
      "SELECT id FROM MotivoCompra WHERE porDefecto=1");
    if (!rs.next()) {
      stmt.close();
      return 0;
    }
    int id = rs.getInt("id");

    stmt.close();
    return id;
  }

  /**
   * Returns null for an unknown id. Otherwise it fills every field of the reason.
   */
  static PurchaseReason queryPurchaseReason(
    DbSession session, int idMot)
    throws SQLException
  {
    Connection cn = DbHelper.getConnection(session);
    Statement stmt = cn.createStatement(
      ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

    ResultSet rs = stmt.executeQuery(
      "SELECT * FROM MotivoCompra WHERE id=" + idMot);
    if (!rs.next()) {
      stmt.close();
      return null;
    }
    PurchaseReason m = new PurchaseReason();
    // The id comes from the argument rather than the row, since the WHERE clause makes them equal.
    m.id = idMot;
    m.nombre = rs.getString("nombre");
    m.obs = rs.getString("obs");
    m.porDefecto = rs.getInt("porDefecto");
    m.inactivo = rs.getInt("inactivo");

    stmt.close();
    return m;

  }

  /**
   * Same read bracket as getPurchaseReason but fetches only Nombre; returns null when the id is
   * absent.
   */
  public String getPurchaseReasonName(DbSession session, int idMot)
    throws AppException
  {
    try {
      DbHelper.beginRead(session);
      Permisos.checkAccess(session, 0);

      String nombre = queryPurchaseReasonName(session, idMot);

      DbHelper.endRead(session);
      return nombre;
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  static String queryPurchaseReasonName(DbSession session, int idMot)
    throws SQLException
  {
    Connection cn = DbHelper.getConnection(session);
    Statement stmt = cn.createStatement(
      ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

    ResultSet rs = stmt.executeQuery(
      "SELECT Nombre FROM MotivoCompra WHERE id=" + idMot);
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

  /**
   * Validation and the duplicate-name check run before insertPurchaseReason assigns an id, so a
   * rejected reason leaves mot.id unchanged.
   */
  public int addPurchaseReason(DbSession session, PurchaseReason mot)
    throws AppException
  {
    try {
      DbHelper.beginTransaction(session);
      Permisos.checkAccess(session, 0);

      mot.validate();

      String consulta = "SELECT id FROM MotivoCompra WHERE " +
        "Nombre=?";
      if (existsRow(session, consulta, mot.nombre))
        throw new AppException(
        "YA EXISTE un Motivo de Compra con ese NOMBRE. No se puede agregar.");

      insertPurchaseReason(session, mot);

      DbHelper.commit(session);
      return mot.id;
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Assigns the next id, clears the old default when needed, and inserts. It neither validates,
   * checks for duplicates nor commits, so the caller's transaction decides whether the insert
   * persists. The new id is returned and also left in mot.id.
   */
  static int insertPurchaseReason(DbSession session, PurchaseReason mot)
    throws SQLException
  {
    mot.id = DbHelper.nextId(session, "MotivoCompra");

    // solo un motivo puede quedar marcado como "por defecto"
    if (mot.porDefecto == 1)
      DbHelper.execute(session, "UPDATE MotivoCompra SET porDefecto=0");

    // Nombre and obs fill the two ? placeholders in that order; the id and flags are concatenated
    // ints.
    String cmdIns = "INSERT INTO MotivoCompra " +
      "(id, nombre, obs, porDefecto, inactivo) " +
      "VALUES (" + mot.id + ", ?, ?, " +
      mot.porDefecto + ", " + mot.inactivo + ")";

    executeUpdate(session, cmdIns, mot.nombre, mot.obs);

    return mot.id;
  }

  /**
   * The current id is excluded from the duplicate-name check, so a reason may keep its own name.
   * Resetting porDefecto on all rows before the UPDATE lets this row become, or stay, the single
   * default.
   */
  public void updatePurchaseReason(DbSession session, PurchaseReason mot)
    throws AppException
  {
    try {
      DbHelper.beginTransaction(session);
      Permisos.checkAccess(session, 0);

      mot.validate();

      String consulta = "SELECT id FROM MotivoCompra WHERE " +
        "Nombre=? AND Id<>" + mot.id;
      if (existsRow(session, consulta, mot.nombre))
        throw new AppException(
          "YA EXISTE otro Motivo de Compra con ese NOMBRE. No se puede modificar.");

      // solo un motivo puede quedar marcado como "por defecto"
      if (mot.porDefecto == 1)
        DbHelper.execute(session, "UPDATE MotivoCompra SET porDefecto=0");

      String cmdUpd = "UPDATE MotivoCompra SET " +
        "nombre=?, " +
        "obs=?, " +
        "porDefecto=" + mot.porDefecto + ", " +
        "inactivo=" + mot.inactivo + " " +
        "WHERE id=" + mot.id;
      executeUpdate(session, cmdUpd, mot.nombre, mot.obs);

      DbHelper.commit(session);
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Order matters here. Both invoice checks run before anything changes, so a refused delete
   * leaves CasiDTE untouched. Only after they pass are CasiDTE references reset and the row
   * deleted, all in one transaction.
   */
  public void deletePurchaseReason(DbSession session, int idMot)
    throws AppException
  {
    try {
      DbHelper.beginTransaction(session);
      Permisos.checkAccess(session, 0);

      String cm = "SELECT idMotivoCompra FROM FacturaC " +
        "WHERE idMotivoCompra=" + idMot;
      if (DbHelper.exists(session, cm))
        throw new AppException(
          "El Motivo de Compra se menciona en factura(s). No se puede eliminar.");

      cm = "SELECT idMotivoCompra FROM FacturaCC " +
        "WHERE idMotivoCompra=" + idMot;
      if (DbHelper.exists(session, cm))
        throw new AppException(
          "El Motivo de Compra se menciona en factura-de-compra(s). No se puede eliminar.");

      // CasiDTE references do not block deletion; their idMotivoCompra is set to 0 so none points
      // at the deleted id.
      cm = "UPDATE CasiDTE SET idMotivoCompra=0 " +
        "WHERE idMotivoCompra=" + idMot;
      DbHelper.execute(session, cm);

      cm = "DELETE FROM MotivoCompra WHERE id=" + idMot;
      DbHelper.execute(session, cm);

      DbHelper.commit(session);
    }
    catch (Exception x) {
      throw DbHelper.handleException(session, x);
    }
  }

  /**
   * Binds the values as strings to placeholders 1..n in order and returns true when at least one
   * row matches; the statement is closed in finally.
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
   * Binds the values as strings in placeholder order and runs the update; the statement is closed
   * even if execution throws.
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
