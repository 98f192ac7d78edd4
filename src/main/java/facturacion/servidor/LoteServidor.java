/*
 * Manages product lots, each with a product, an expiry date fechaV and a stock. It lists a
 * product's lots, reads one lot or just its date, and registers new lots, at most one per product
 * and date. It also edits a lot's observation, reads the lot movements of a document line and
 * plans how sale lines draw on stock. The public methods wrap the static helpers between
 * beginRead/release or beginTransaction/commit and pass exceptions through DbHelper.handleError.
 * The helpers expect an open session. Lot planning only reads the database and writes its result
 * into the objects passed in.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import reutil.Util;

public class LoteServidor {

  /**
   * Loads the lot movements of line nItem of document nDoc from the detail table chosen by tipo.
   * It joins LoteV for each lot's expiry date and sorts by it. nDoc and nItem on each movement
   * come from the arguments, not from the row. A line with no movements gives an empty Vector.
   */
  static Vector cargarDetalleLotes(reutil.DbSession sesion, long nDoc, int tipo, int nItem) throws SQLException {
    Vector abonosLote = new Vector();
    String tabla = DteImporter.getLotDetailTable(tipo);
    Statement st = reutil.DbHelper.createStatement(sesion);
    ResultSet rs = st.executeQuery("SELECT a.*, b.fechaV FROM " +
      tabla + " a, LoteV b " +
      "WHERE a.idLoteV=b.id AND a.nDoc=" + nDoc + " " +
      "AND a.nItem=" + nItem + " ORDER BY a.nItem, b.fechaV");
    while (rs.next()) {
      facturacion.ent.LoteMovimiento ab = new facturacion.ent.LoteMovimiento();
      ab.nDoc = nDoc;
      ab.nItem = nItem;
      ab.fechaV = reutil.DateValue.fromResultSet(rs, "fechaV");
      ab.cantidad = rs.getBigDecimal("cantidad");
      ab.idLoteV = rs.getInt("idLoteV");
      abonosLote.add(ab);
    }
    st.close();
    return abonosLote;
  }

  public reutil.DataTable listarLotesProducto(reutil.DbSession sesion, int idProducto, String
      suc) throws reutil.AppException {
    try {
      reutil.DbHelper.beginRead(sesion);

      String sucursal = Util.normalize(suc);
      reutil.DataTable tabla = generarGrillaLotes(sesion, idProducto, sucursal);

      reutil.DbHelper.release(sesion);
      return tabla;
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }

  // la sucursal no interviene en la consulta
  static reutil.DataTable generarGrillaLotes(reutil.DbSession sesion, int idProducto, String
      sucursal) throws SQLException {
    // Builds one row per lot of the product: id, expiry date and stock. Rows are ordered by expiry
    // date and then id, so lots that share a date keep a fixed order. The first column is named Id
    // and the other two names are added after it.
    Statement st = reutil.DbHelper.createStatement(sesion);
    String filtro = "idProducto=" + idProducto + " ";
    String sql = "SELECT id, fechaV, stock FROM LoteV a WHERE " + filtro;
    reutil.DataTable tabla = new reutil.DataTable("Lotes");
    ResultSet rs = st.executeQuery(
      sql + "ORDER BY fechaV, id"
    );
    while (rs.next()) {
      Vector reg = new Vector();
      reg.add(Integer.valueOf(rs.getInt("id")));
      reg.add(reutil.DateValue.fromResultSet(rs, "fechaV"));
      reg.add(rs.getBigDecimal("stock"));
      tabla.appendRow(reg);
    }
    tabla.setColumnName(0, "Id");
    tabla.addColumnNames(new String[] { "Fecha Vencto", "Stock" });
    st.close();
    return tabla;
  }

  public reutil.DateValue obtenerFechaLote(reutil.DbSession sesion, int id) throws reutil.AppException {
    try {
      reutil.DbHelper.beginRead(sesion);

      reutil.Permisos.verificar(sesion, 0);

      reutil.DateValue fecha = consultarFechaLote(sesion, id);

      reutil.DbHelper.release(sesion);
      return fecha;
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }

  static reutil.DateValue consultarFechaLote(reutil.DbSession sesion, int id) throws SQLException {
    return reutil.DbHelper.queryDate(sesion, "SELECT fechaV FROM LoteV WHERE id=" + id);
  }

  public facturacion.ent.Lote obtenerLote(reutil.DbSession sesion, int id) throws
      reutil.AppException {
    try {
      reutil.DbHelper.beginRead(sesion);

      reutil.Permisos.verificar(sesion, 0);

      facturacion.ent.Lote lot = consultarLote(sesion, id);

      reutil.DbHelper.release(sesion);
      return lot;
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }


  /**
   * Reads one lot with a scrollable, read-only statement taken from the session's connection,
   * using only the first row. Returns null when id matches no lot.
   */
  static facturacion.ent.Lote consultarLote(reutil.DbSession sesion, int id) throws SQLException {
    Statement st = reutil.DbHelper.getConnection(sesion).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    ResultSet rs = st.executeQuery("SELECT * FROM LoteV WHERE id=" + id);
    if (!rs.next()) {
      st.close();
      return null;
    }
    facturacion.ent.Lote lot = new facturacion.ent.Lote();
    lot.id = id;
    lot.idProducto = rs.getInt("idProducto");
    lot.codigo = rs.getString("codigo");
    lot.fechaV = reutil.DateValue.fromResultSet(rs, "fechaV");
    lot.stock = rs.getBigDecimal("stock");
    lot.obs = rs.getString("obs");

    st.close();
    return lot;
  }

  /**
   * Creates a lot in one transaction and returns its new id. The product must have a positive id
   * and product type 0, otherwise invalidData is thrown. A second lot for the same product and
   * expiry date is refused with a message, so through this method each product gets at most one
   * lot per fechaV.
   */
  public int registrarLote(reutil.DbSession sesion, facturacion.ent.Lote doc) throws
      reutil.AppException {
    try {
      reutil.DbHelper.beginTransaction(sesion);

      reutil.Permisos.verificar(sesion, 0);

      doc.validar();

      if (doc.idProducto <= 0 || ProductoDao.getProductType(sesion, doc.idProducto) != 0)
        throw reutil.AppException.invalidData();
      String sql = "SELECT id FROM LoteV WHERE idProducto=" + doc.idProducto + " " +
        "AND fechaV=" + doc.fechaV.toSql();
      if (reutil.DbHelper.exists(sesion, sql))
        throw new reutil.AppException("YA EXISTE lote del producto registrado con esa FECHA");

      insertarLote(sesion, doc);

      reutil.DbHelper.commit(sesion);
      return doc.id;
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }

  /**
   * Takes the id before normalizar and the insert, and leaves it on obj for the caller. stock is
   * not among the inserted columns, so its first value comes from the table.
   */
  static int insertarLote(reutil.DbSession sesion, facturacion.ent.Lote obj) throws SQLException, reutil.AppException {
    obj.id = reutil.DbHelper.nextId(sesion, "LoteV");

    obj.normalizar();

    reutil.DbHelper.execute(sesion,
      "INSERT INTO LoteV (id, idProducto, codigo, fechaV, obs) VALUES (" + obj.id +
      ", " + obj.idProducto + ", " + reutil.SqlFormat.stringLiteral(obj.codigo) + ", " + obj.fechaV.toSql() + ", " + reutil.SqlFormat.stringLiteral(obj.obs) + ")"
    );

    return obj.id;
  }

  // no modifica datos: solo abre y confirma la transacción
  public void procesarLote(reutil.DbSession sesion, int idLote) throws reutil.AppException {
    try {
      reutil.DbHelper.beginTransaction(sesion);

      reutil.Permisos.verificar(sesion, 0);

      reutil.DbHelper.commit(sesion);
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }

  /**
   * Only the obs column of lot doc.id changes, after validar; the other stored fields stay as they
   * are.
   */
  public void actualizarObservacionLote(reutil.DbSession sesion, facturacion.ent.Lote doc) throws
      reutil.AppException {
    try {
      reutil.DbHelper.beginTransaction(sesion);

      reutil.Permisos.verificar(sesion, 0);

      doc.validar();

      reutil.DbHelper.execute(sesion,
        "UPDATE LoteV SET obs=" + reutil.SqlFormat.stringLiteral(doc.obs) + " " +
        "WHERE id=" + doc.id
      );

      reutil.DbHelper.commit(sesion);
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }

  /**
   * Fills the lot plan of each line in deudores in place and returns the same Vector. It runs as a
   * read, so nothing is stored and the movements carry nDoc 0.
   */
  public Vector asignarLotesVenta(reutil.DbSession sesion, Vector deudores) throws
      reutil.AppException {
    try {
      reutil.DbHelper.beginRead(sesion);

      asignarLotesDetalle(sesion, deudores, 0);

      reutil.DbHelper.release(sesion);
      return deudores;
    } catch(Exception ex) {
      throw reutil.DbHelper.handleError(sesion, ex);
    }
  }


  /**
   * For each line whose product has llevaLotesV = 1, appends negative LoteMovimiento entries to
   * abono.lotes that draw the line's quantity from lots with stock, earliest expiry first.
   * Quantities are taken as absolute values. If the lots run out, the line keeps what it got and
   * nothing marks the gap: with lots of 4 and 2 and a line of 9, it gets -4 and -2, and 3 stay
   * unassigned.
   */
  @SuppressWarnings("unchecked")
  static void asignarLotesDetalle(reutil.DbSession sesion, Vector obj, long nDocNov) throws SQLException {
    for(int i = 0; i < obj.size(); i++) {
      facturacion.ent.AbonoAsociado abono = (facturacion.ent.AbonoAsociado)obj.get(i);
      // Lines whose product does not return exactly 1 here get no lots.
      if (reutil.DbHelper.queryInt(sesion, "SELECT llevaLotesV FROM Producto WHERE id=" + abono.idProducto) != 1)
        continue;
      String sql = "SELECT id, stock, fechaV FROM LoteV " +
        "WHERE idProducto=" + abono.idProducto + " AND stock>0 " +
        "ORDER BY fechaV";
      // Stock is read as stored, with nothing from this loop applied to it. The lots used by
      // earlier lines of the same product are therefore skipped by hand through cantidad below.
      reutil.DataTable lotesDisponibles = reutil.DbHelper.query(sesion, sql);
      // cantidad ya pedida del mismo producto en las líneas anteriores
      BigDecimal cantidad = BigDecimal.ZERO;
      // Earlier lines count at their full quantity, even when the lots could not cover them.
      for(int j = 0; j < i; j++) {
        facturacion.ent.AbonoAsociado reg = (facturacion.ent.AbonoAsociado)obj.get(j);
        if (reg.idProducto == abono.idProducto)
          cantidad = cantidad.add(reg.cantidad.abs());
      }
      // lo que falta asignar de esta línea
      BigDecimal falta = abono.cantidad.abs();
      for(int j = 0; j < lotesDisponibles.rowCount(); j++) {
        int idLoteV = lotesDisponibles.getInt(j, 0);
        BigDecimal cantidadDisponible = lotesDisponibles.getBigDecimal(j, 1);
        reutil.DateValue fechaV = lotesDisponibles.getDate(j, 2);
        facturacion.ent.LoteMovimiento loteAjuste = null;
        // The earlier lines take the oldest lots first; this line takes what they leave, lot by
        // lot, until it is covered. For example, with lots of 10 and 5, 3 earlier and 9
        // requested: -7 from the first lot and -2 from the second.
        if (cantidad.compareTo(cantidadDisponible) >= 0) {
          cantidad = cantidad.subtract(cantidadDisponible);
          continue;
        }
        // The first lot that earlier lines did not use up loses their remainder. cantidad is then
        // zero, so later lots count in full.
        cantidadDisponible = cantidadDisponible.subtract(cantidad);
        cantidad = BigDecimal.ZERO;
        // This lot holds enough for what is left, so one movement closes the line and the loop
        // stops.
        if (cantidadDisponible.compareTo(falta) >= 0) {
          loteAjuste = new facturacion.ent.LoteMovimiento();
          loteAjuste.idLoteV = idLoteV;
          loteAjuste.fechaV = fechaV;
          loteAjuste.cantidad = falta.negate();
          loteAjuste.nDoc = nDocNov;
          // Movements are numbered 1, 2, … after any already on the line.
          loteAjuste.nItem = abono.lotes.size() + 1;
          abono.lotes.add(loteAjuste);
          break;
        } else {
          loteAjuste = new facturacion.ent.LoteMovimiento();
          loteAjuste.idLoteV = idLoteV;
          loteAjuste.fechaV = fechaV;
          loteAjuste.cantidad = cantidadDisponible.negate();
          loteAjuste.nDoc = nDocNov;
          loteAjuste.nItem = abono.lotes.size() + 1;
          abono.lotes.add(loteAjuste);
          falta = falta.subtract(cantidadDisponible);
        }
      }
    }
  }

}
