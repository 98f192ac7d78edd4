/*
 * Reads and writes dispatch places: a list sorted by name with the main fields, a full record by
 * id, an insert, a full update and a delete. Each public method calls Permisos.verificar(sesion,
 * 0) after opening the session and sends any exception through DbHelper.handleError. Reads run
 * between beginRead and release. Changes run between beginWrite and release, with no separate
 * commit call. Column names here are capitalised, unlike the other tables in this package.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.LugarDespacho;

public class LugarDespachoServidor {

  /**
   * Returns LugarDespacho objects ordered by Nombre with only id, rut, nombre, direccion and
   * idComuna filled; the other fields keep their defaults. An empty table gives an empty Vector.
   */
  public Vector listarLugaresDespacho(reutil.DbSession Sesion) throws reutil.AppException {

    try {
      reutil.DbHelper.beginRead(Sesion);

      reutil.Permisos.verificar(Sesion, 0);

      Vector v = new Vector();
      Statement ps = reutil.DbHelper.createStatement(Sesion);
      ResultSet rs = ps.executeQuery(
        "SELECT Id, Rut, Nombre, Direccion, IdComuna FROM LugarDespacho ORDER BY Nombre"
      );
      while(rs.next()) {
        LugarDespacho u = new LugarDespacho();
        u.id = rs.getInt("Id");
        u.rut = rs.getString("Rut");
        u.nombre = rs.getString("Nombre");
        u.direccion = rs.getString("Direccion");
        u.idComuna = rs.getInt("IdComuna");
        v.add(u);
      }
      ps.close();

      reutil.DbHelper.release(Sesion);
      return v;

    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(Sesion, ex);
    }
  }

  /**
   * Wraps cargarLugarDespacho in a read session and returns null when no place has this id.
   */
  public LugarDespacho obtenerLugarDespacho(reutil.DbSession sesion, int id) throws reutil.AppException {

    try {
      reutil.DbHelper.beginRead(sesion);

      reutil.Permisos.verificar(sesion, 0);
      LugarDespacho doc = cargarLugarDespacho(sesion, id);

      reutil.DbHelper.release(sesion);
      return doc;
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }

  /**
   * Needs an open session. Returns null for an unknown id; otherwise it fills the same fourteen
   * fields that crearLugarDespacho writes.
   */
  static LugarDespacho cargarLugarDespacho(reutil.DbSession sesion, int id) throws SQLException {
    Statement st = reutil.DbHelper.createStatement(sesion);
    ResultSet rs = st.executeQuery("SELECT * FROM LugarDespacho WHERE Id=" + id);
    if (!rs.next()) {
      st.close();
      return null;
    }
    LugarDespacho doc = new LugarDespacho();
    doc.id = id;
    doc.rut = rs.getString("Rut");
    doc.nombre = rs.getString("Nombre");
    doc.nombreCorto = rs.getString("NombreCorto");
    doc.direccion = rs.getString("Direccion");
    doc.idComuna = rs.getInt("IdComuna");
    doc.fono1 = rs.getString("Fono1");
    doc.fono2 = rs.getString("Fono2");
    doc.fax = rs.getString("Fax");
    doc.celular = rs.getString("Celular");
    doc.contacto = rs.getString("Contacto");
    doc.email = rs.getString("Email");
    doc.giro = rs.getString("Giro");
    doc.detalles = rs.getString("Detalles");

    st.close();
    return doc;
  }

  /**
   * validar runs before the id is taken, so invalid data uses no id. lugar.id is set before the
   * insert, so lugar keeps that id even if the insert fails.
   */
  public int crearLugarDespacho(reutil.DbSession sesion, LugarDespacho lugar) throws reutil.AppException {
    try {
      reutil.DbHelper.beginWrite(sesion);

      reutil.Permisos.verificar(sesion, 0);
      lugar.validar();
      lugar.id = reutil.DbHelper.nextId(sesion, "LugarDespacho");
      // Text fields go through SqlFormat.stringLiteral, while the new id and idComuna are written
      // as plain numbers.
      reutil.DbHelper.execute(sesion, "INSERT INTO LugarDespacho (Id, Rut, Nombre, NombreCorto, Direccion," +
          " IdComuna, Fono1, Fono2, Fax, Celular, Contacto, Email," +
          " Giro, Detalles) VALUES (" +
          lugar.id + "," +
          reutil.SqlFormat.stringLiteral(lugar.rut) + "," +
          reutil.SqlFormat.stringLiteral(lugar.nombre) + "," +
          reutil.SqlFormat.stringLiteral(lugar.nombreCorto) + "," +
          reutil.SqlFormat.stringLiteral(lugar.direccion) + "," +
          lugar.idComuna + "," +
          reutil.SqlFormat.stringLiteral(lugar.fono1) + "," +
          reutil.SqlFormat.stringLiteral(lugar.fono2) + "," +
          reutil.SqlFormat.stringLiteral(lugar.fax) + "," +
          reutil.SqlFormat.stringLiteral(lugar.celular) + "," +
          reutil.SqlFormat.stringLiteral(lugar.contacto) + "," +
          reutil.SqlFormat.stringLiteral(lugar.email) + "," +
          reutil.SqlFormat.stringLiteral(lugar.giro) + "," +
          reutil.SqlFormat.stringLiteral(lugar.detalles) + ")");

      // The new id is returned after release; it also stays on lugar.id for the caller.
      reutil.DbHelper.release(sesion);
      return lugar.id;
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }

  /**
   * Rewrites every column except Id from lugar, so the caller must send the full record. A field
   * left empty on lugar replaces the stored value, and an id that matches no row changes nothing
   * in the table.
   */
  public void actualizarLugarDespacho(reutil.DbSession sesion, LugarDespacho lugar) throws
      reutil.AppException {
    try {
      reutil.DbHelper.beginWrite(sesion);

      reutil.Permisos.verificar(sesion, 0);
      lugar.validar();
      reutil.DbHelper.execute(sesion, "UPDATE LugarDespacho SET " +
          "Rut=" + reutil.SqlFormat.stringLiteral(lugar.rut) + ", " +
          "Nombre=" + reutil.SqlFormat.stringLiteral(lugar.nombre) + ", " +
          "NombreCorto=" + reutil.SqlFormat.stringLiteral(lugar.nombreCorto) + ", " +
          "Direccion=" + reutil.SqlFormat.stringLiteral(lugar.direccion) + ", " +
          "IdComuna=" + lugar.idComuna + ", " +
          "Fono1=" + reutil.SqlFormat.stringLiteral(lugar.fono1) + ", " +
          "Fono2=" + reutil.SqlFormat.stringLiteral(lugar.fono2) + ", " +
          "Fax=" + reutil.SqlFormat.stringLiteral(lugar.fax) + ", " +
          "Celular=" + reutil.SqlFormat.stringLiteral(lugar.celular) + ", " +
          "Contacto=" + reutil.SqlFormat.stringLiteral(lugar.contacto) + ", " +
          "Email=" + reutil.SqlFormat.stringLiteral(lugar.email) + ", " +
          "Giro=" + reutil.SqlFormat.stringLiteral(lugar.giro) + ", " +
          "Detalles=" + reutil.SqlFormat.stringLiteral(lugar.detalles) + " " +
          "WHERE Id=" + lugar.id);

      reutil.DbHelper.release(sesion);
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }

  public void eliminarLugarDespacho(reutil.DbSession sesion, int id) throws reutil.AppException {
    try {
      reutil.DbHelper.beginWrite(sesion);

      reutil.Permisos.verificar(sesion, 0);
      // Deletes the single place with this Id; an unknown id removes no rows.
      reutil.DbHelper.execute(sesion, "DELETE FROM LugarDespacho WHERE Id=" + id);

      reutil.DbHelper.release(sesion);
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }
}
