/*
 * Stores account deposits (AbonoCuenta) and keeps the data derived from them in step. Each public
 * method opens its own transaction or read-only session, checks permission, and then calls the
 * static row helpers. Writing a deposit also posts it to the account activity log through
 * AccountActivityDao. Delete and update also recompute the affected account balance through
 * OwnAccountDao. Every exception passes through DbHelper.handleError, and the method throws what
 * it returns.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.AbonoCuenta;
import reutil.DateValue;

public class AbonoCuentaDao {

  /**
   * Validation runs after the permission check and before any row is written; the new id is read
   * from the object that insertRow filled.
   */
  public int insert(reutil.DbSession conn, AbonoCuenta abono)
      throws reutil.AppException {
    try {
      reutil.DbHelper.beginTransaction(conn);
      reutil.Permisos.check(conn, 0);
      abono.validate();
      insertRow(conn, abono);
      reutil.DbHelper.commit(conn);
      return abono.id;
    } catch (Exception e) {
      throw reutil.DbHelper.handleError(conn, e);
    }
  }

  /**
   * Needs a transaction already open on conn, as insert provides. It sets id, fhRegistro and
   * idUsuarioAg on the caller's object, so postAbonoRecord and the caller both see the stored
   * values.
   */
  static int insertRow(reutil.DbSession conn, AbonoCuenta abono)
      throws SQLException, reutil.AppException {
    abono.id = reutil.DbHelper.nextId(conn, "AbonoCuenta");

    abono.fhRegistro = new reutil.Timestamp();
    abono.idUsuarioAg = conn.user;

    PreparedStatement ps = reutil.DbHelper.getConnection(conn).prepareStatement(
        "INSERT INTO AbonoCuenta (id, descripcion, fecha, monto, idTipo, idCuenta, fhRegistro, idUsuarioAg) VALUES ("
            + abono.id + ", ?, "
            + reutil.SqlFormat.date(abono.fecha) + ", " + abono.monto + ", "
            + reutil.SqlFormat.number(abono.idTipo) + ", "
            + reutil.SqlFormat.number(abono.idCuenta) + "," + abono.fhRegistro.toSql()
            + ",?)");
    try {
      ps.setString(1, abono.descripcion);
      ps.setString(2, abono.idUsuarioAg);
      ps.executeUpdate();
    } finally {
      ps.close();
    }

    AccountActivityDao.postAbonoRecord(conn, abono);

    return abono.id;
  }

  public void delete(reutil.DbSession conn, int id) throws reutil.AppException {
    try {
      reutil.DbHelper.beginTransaction(conn);
      reutil.Permisos.check(conn, 0);

      // Read first because idCuenta is still needed after the row is gone, to recompute that
      // account's balance.
      AbonoCuenta abono = readRow(conn, id);

      // Activity entries go before the deposit row, and the balance is rebuilt from what remains.
      AccountActivityDao.deleteByAbono(conn, id);

      reutil.DbHelper.execute(conn, "DELETE FROM AbonoCuenta WHERE Id=" + id);

      OwnAccountDao.updateBalance(conn, abono.idCuenta);

      reutil.DbHelper.commit(conn);
    } catch (Exception e) {
      throw reutil.DbHelper.handleError(conn, e);
    }
  }

  public AbonoCuenta find(reutil.DbSession conn, int id)
      throws reutil.AppException {
    try {
      reutil.DbHelper.openReadOnly(conn);
      reutil.Permisos.check(conn, 0);
      AbonoCuenta abono = readRow(conn, id);
      reutil.DbHelper.close(conn);
      return abono;
    } catch (Exception e) {
      throw reutil.DbHelper.handleError(conn, e);
    }
  }

  /**
   * Returns null when no row has that id. Closing the Statement also closes its ResultSet. It
   * opens no transaction, so it uses whatever session the caller opened.
   */
  static AbonoCuenta readRow(reutil.DbSession conn, int id) throws SQLException {
    ResultSet r;
    AbonoCuenta abono = null;

    Statement s = reutil.DbHelper.getConnection(conn).createStatement(
        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    r = s.executeQuery("SELECT * FROM AbonoCuenta WHERE id=" + id);

    if (r.next()) {
      abono = new AbonoCuenta();
      abono.id = r.getInt("id");
      abono.descripcion = r.getString("descripcion");
      abono.fecha = DateValue.read(r, "fecha");
      abono.monto = r.getLong("monto");
      abono.idTipo = r.getInt("idTipo");
      abono.idCuenta = r.getInt("idCuenta");

      abono.fhRegistro = reutil.Timestamp.read(r, "fhRegistro");
      abono.idUsuarioAg = r.getString("idUsuarioAg");
    }

    s.close();
    return abono;
  }

  public void update(reutil.DbSession conn, AbonoCuenta abono)
      throws reutil.AppException {
    try {
      reutil.DbHelper.beginTransaction(conn);
      reutil.Permisos.check(conn, 0);
      abono.validate();

      AbonoCuenta oldAbono = readRow(conn, abono.id);

      // fhRegistro and idUsuarioAg are not in the SET list, so an edit keeps the original
      // registration stamp and user.
      PreparedStatement ps = reutil.DbHelper.getConnection(conn)
          .prepareStatement(
              "UPDATE AbonoCuenta SET "
                  + "id="
                  + abono.id
                  + ", "
                  + "descripcion=?, "
                  + "fecha="
                  + reutil.SqlFormat.date(abono.fecha)
                  + ", "
                  + "monto="
                  + abono.monto
                  + ", "
                  + "idTipo="
                  + reutil.SqlFormat.number(abono.idTipo)
                  + ", "
                  + "idCuenta="
                  + reutil.SqlFormat.number(abono.idCuenta)
                  + " "
                  +
                  "WHERE id="
                  + abono.id);
      try {
        ps.setString(1, abono.descripcion);
        ps.executeUpdate();
      } finally {
        ps.close();
      }

      AccountActivityDao.deleteByAbono(conn, abono.id);
      // The entry is rebuilt from a fresh read, not from abono, so it carries the stored stamp and
      // user.
      AccountActivityDao.postAbonoRecord(conn, readRow(conn, abono.id));

      OwnAccountDao.updateBalance(conn, abono.idCuenta);
      // Moving a deposit from account 5 to account 7 recomputes 7 and then 5; if the account is
      // unchanged, it is recomputed once.
      if (abono.idCuenta != oldAbono.idCuenta) {
        OwnAccountDao.updateBalance(conn, oldAbono.idCuenta);
      }

      reutil.DbHelper.commit(conn);
    } catch (Exception e) {
      throw reutil.DbHelper.handleError(conn, e);
    }
  }


}
