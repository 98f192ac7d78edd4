/*
 * Serves payment lists: it loads a list header with its payment lines in order, creates, replaces
 * and deletes lists, and finds the payment that follows a given one in a list. Each public method
 * first opens the session with beginRead or beginTransaction. It then checks
 * Permisos.verificar(sesion, 0), does its work and ends with release or commit. Any exception goes
 * through DbHelper.handleError and is rethrown. The static helpers do no session handling, so the
 * caller must already have one open. Writes recompute the header's monto as the sum of Pago.monto
 * over the list's lines.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ListaPagosServidor {


  /**
   * Returns the payment right after payment idLista in the newest list that holds it, or null. The
   * first query finds that list and the payment's position in it, and the second asks for position
   * nItem + 1. For example, if payment 42 is item 2 of list 7, and list 7 is the newest such list,
   * the result is the header of the payment at item 3 of list 7.
   */
  public facturacion.ent.Payment obtenerPagoDeLista(reutil.DbSession sesion, int idLista) throws reutil.AppException {
    try {
      reutil.DbHelper.beginRead(sesion);

      reutil.Permisos.verificar(sesion, 0);

      // Newest list first, by date and then by id, so when the payment is in several lists the
      // first row decides which list is used.
      String sql = "SELECT a.id, b.nItem FROM ListaPagosV a, "
          + "DetalleListaPagosV b WHERE a.id=b.nDoc AND "
          + "b.idPago=" + idLista + " ORDER BY a.fecha DESC, a.id DESC";
      reutil.DataTable tabla = reutil.DbHelper.query(sesion, sql);
      if (tabla.rowCount() == 0) {
        reutil.DbHelper.release(sesion);
        return null;
      }

      int nDoc = tabla.getInt(0, 0);
      int nItem = tabla.getInt(0, 1);

      sql = "SELECT idPago FROM DetalleListaPagosV WHERE nDoc=" +
          nDoc + " AND nItem=" + (nItem + 1);
      int idPago = reutil.DbHelper.queryInt(sesion, sql);

      // A result of zero or below means there is no next item, so the last payment of a list
      // yields null.
      if (idPago <= 0) {
        reutil.DbHelper.release(sesion);
        return null;
      }
      facturacion.ent.Payment doc = Payments.queryPaymentHeader(sesion, idPago);
      reutil.DbHelper.release(sesion);
      return doc;
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }


  public facturacion.ent.ListaPagos getListaPagos(reutil.DbSession sesion, int id) throws reutil.AppException {
    try {
      reutil.DbHelper.beginRead(sesion);

      reutil.Permisos.verificar(sesion, 0);

      facturacion.ent.ListaPagos doc = cargarListaPagos(sesion, id);

      reutil.DbHelper.release(sesion);
      return doc;
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }

  /**
   * Needs a session opened by the caller. Returns null when no header matches id. Otherwise it
   * fills the header fields and appends one ListaPagosDetalle per line in nItem order. The second
   * statement is opened while the first result set is still in use.
   */
  static facturacion.ent.ListaPagos cargarListaPagos(reutil.DbSession sesion, int id) throws SQLException {

    Statement st = reutil.DbHelper.createStatement(sesion);
    ResultSet rs = st.executeQuery("SELECT * FROM ListaPagosV WHERE id=" + id);
    if (!rs.next()) {
      st.close();
      return null;
    }

    facturacion.ent.ListaPagos doc = new facturacion.ent.ListaPagos();
    doc.id = id;
    doc.fecha = reutil.DateValue.fromResultSet(rs, "fecha");
    doc.titulo = rs.getString("titulo");
    doc.idMotivo = rs.getInt("idMotivo");
    doc.idEstado = rs.getInt("idEstado");
    doc.nDocs = rs.getInt("nDocs");
    doc.obs = rs.getString("obs");
    doc.idUsuarioAg = rs.getString("idUsuarioAg");
    doc.fechaRegistro = reutil.DateValue.fromResultSet(rs, "fechaRegistro");
    doc.horaRegistro = reutil.SqlTime.fromResultSet(rs, "horaRegistro");
    doc.fechaUM = reutil.DateValue.fromResultSet(rs, "fechaUM");
    doc.horaUM = reutil.SqlTime.fromResultSet(rs, "horaUM");

    Statement st2 = reutil.DbHelper.createStatement(sesion);
    ResultSet rs2 = st2.executeQuery(
        "SELECT * FROM DetalleListaPagosV " +
        "WHERE nDoc=" + doc.id + " ORDER BY nItem"
    );
    while(rs2.next()) {
      facturacion.ent.ListaPagosDetalle item = new facturacion.ent.ListaPagosDetalle();
      item.nDoc = rs2.getInt("nDoc");
      item.nItem = rs2.getInt("nItem");
      item.idPago = rs2.getInt("idPago");
      doc.detalles.add(item);
    }
    st2.close();

    st.close();
    return doc;
  }

  /**
   * validar runs inside the transaction before any id is taken or any row is written, and the new
   * id is returned only after commit.
   */
  public int guardarListaPagos(reutil.DbSession sesion, facturacion.ent.ListaPagos doc) throws reutil.AppException {
    try {
      reutil.DbHelper.beginTransaction(sesion);

      reutil.Permisos.verificar(sesion, 0);

      doc.validar();

      int idNuevo = insertarListaPagos(sesion, doc);

      reutil.DbHelper.commit(sesion);
      return idNuevo;
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }

  /**
   * doc.id is set first because the header insert and the total query both use it. normalizar and
   * completar then run before any value is written.
   */
  static int insertarListaPagos(reutil.DbSession sesion, facturacion.ent.ListaPagos doc) throws SQLException {

    doc.id = reutil.DbHelper.nextId(sesion, "ListaPagosV");

    doc.normalizar();
    doc.completar();

    // The registration date, time and user come from the clock and the session, and replace
    // whatever the caller set.
    reutil.Timestamp tm = new reutil.Timestamp();
    doc.fechaRegistro = tm.getDate();
    doc.horaRegistro = tm.getTime();
    doc.idUsuarioAg = sesion.user;

    // The monto written here is provisional; it is overwritten below by the sum of the linked
    // payments.
    reutil.DbHelper.execute(sesion,
      "INSERT INTO ListaPagosV (id, fecha, titulo, idMotivo, idEstado, " +
      "nDocs, monto, obs, idUsuarioAg, fechaRegistro, horaRegistro) VALUES (" +
      doc.id + ", " +
      reutil.SqlFormat.dateLiteral(doc.fecha) + ", " +
      reutil.SqlFormat.stringLiteral(doc.titulo) + ", " +
      reutil.SqlFormat.idLiteral((long) doc.idMotivo) + ", " +
      reutil.SqlFormat.idLiteral((long) doc.idEstado) + ", " +
      doc.nDocs + ", " + doc.monto + ", " +
      reutil.SqlFormat.stringLiteral(doc.obs) + ", " +
      reutil.SqlFormat.stringLiteral(doc.idUsuarioAg) + ", " +
      reutil.SqlFormat.dateLiteral(doc.fechaRegistro) + ", " +
      reutil.SqlFormat.timeLiteral(doc.horaRegistro) + ")"
    );

    // Each line is stored with its own nDoc and nItem. Only lines whose nDoc equals doc.id count
    // in the total and load back with this list.
    for(int i = 0; i < doc.detalles.size(); i++) {
      facturacion.ent.ListaPagosDetalle item = doc.detalles.get(i);

      reutil.DbHelper.execute(sesion,
        "INSERT INTO DetalleListaPagosV (nDoc, nItem, idPago) " +
        "VALUES (" + item.nDoc + ", " + item.nItem + ", " +
        reutil.SqlFormat.idLiteral((long) item.idPago) + ")"
      );
    }

    // Sums Pago.monto over this list's lines, so payments of 100 and 250 give 350. The sum is kept
    // on doc and written to the header.
    String sql = "SELECT b.monto FROM DetalleListaPagosV a, "
        + "Pago b WHERE a.idPago=b.id AND "
        + "a.nDoc=" + doc.id;
    doc.monto = reutil.DbHelper.query(sesion, sql).sumColumn(0);

    sql = "UPDATE ListaPagosV SET monto=" + doc.monto + " WHERE id=" + doc.id;
    reutil.DbHelper.execute(sesion, sql);

    return doc.id;
  }

  /**
   * Replaces the list in one transaction: it overwrites the header, deletes all old lines, inserts
   * the given ones and recomputes monto. Registration date, time and user are left as stored.
   */
  public void actualizarListaPagos(reutil.DbSession sesion, facturacion.ent.ListaPagos doc) throws reutil.AppException {
    try {
      reutil.DbHelper.beginTransaction(sesion);

      reutil.Permisos.verificar(sesion, 0);

      doc.validar();

      doc.normalizar();
      doc.completar();

      reutil.DbHelper.execute(sesion,
        "UPDATE ListaPagosV SET fecha=" + doc.fecha.toSql() + ", " +
        "titulo=" + reutil.SqlFormat.stringLiteral(doc.titulo) + ", idMotivo=" + reutil.SqlFormat.idLiteral((long) doc.idMotivo) + ", " +
        "idEstado=" + reutil.SqlFormat.idLiteral((long) doc.idEstado) + ", nDocs=" + doc.nDocs + ", " +
        "monto=" + doc.monto + "," +
        "obs=" + reutil.SqlFormat.stringLiteral(doc.obs) + " " +
        "WHERE id=" + doc.id
      );

      // Because every old line is deleted first, lines missing from doc.detalles disappear and the
      // new nItem values cannot clash with old ones.
      reutil.DbHelper.execute(sesion,
        "DELETE FROM DetalleListaPagosV WHERE nDoc=" + doc.id
      );

      for(int i = 0; i < doc.detalles.size(); i++) {
        facturacion.ent.ListaPagosDetalle item = doc.detalles.get(i);

        reutil.DbHelper.execute(sesion,
          "INSERT INTO DetalleListaPagosV (nDoc, nItem, idPago) " +
          "VALUES (" + item.nDoc + ", " + item.nItem + ", " +
          item.idPago + ")"
        );
      }

      String sql = "SELECT b.monto FROM DetalleListaPagosV a, "
          + "Pago b WHERE a.idPago=b.id AND "
          + "a.nDoc=" + doc.id;
      doc.monto = reutil.DbHelper.query(sesion, sql).sumColumn(0);

      sql = "UPDATE ListaPagosV SET monto=" + doc.monto + " WHERE id=" + doc.id;
      reutil.DbHelper.execute(sesion, sql);

      reutil.DbHelper.commit(sesion);
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }


  /**
   * The lines are deleted first and the header second, in the same transaction.
   */
  public void eliminarListaPagos(reutil.DbSession sesion, int id) throws reutil.AppException {
    try {
      reutil.DbHelper.beginTransaction(sesion);

      reutil.Permisos.verificar(sesion, 0);

      reutil.DbHelper.execute(sesion, "DELETE FROM DetalleListaPagosV WHERE nDoc=" + id);

      reutil.DbHelper.execute(sesion, "DELETE FROM ListaPagosV WHERE id=" + id);

      reutil.DbHelper.commit(sesion);
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }
}
