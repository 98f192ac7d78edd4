/*
 * Reads and writes equipment rows in EquipoC and their history lines in DetalleHEC. Each public
 * method opens a read or a transaction on the session through DbHelper, checks access with
 * Permisos, does its work, then ends the read or commits. Any exception goes to
 * DbHelper.handleError, and its result is thrown. The package-level static helpers add no read or
 * transaction of their own, so other server classes can run them inside a larger transaction.
 * Every insert, update or delete of a detail line is followed by a refresh of the state of each
 * intake in IngresoEquipoC that uses the equipment, through IngresoEquipoDao.refreshEstado.
 */
package facturacion.servidor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DetalleEquipo;
import facturacion.ent.Equipo;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

/**
 * DAO de equipos: Equipo + DetalleEquipo.
 */
public class EquipoDao {

    /** Busca equipos por N° serie (LIKE xxx%); devuelve null si hay 1000 filas o más. */
    public DataTable searchBySerial(DbSession session, String serie) throws AppException {
        // Works in two passes: first it collects matching ids, then it runs the display query
        // restricted to those ids, so the row limit is applied before the joined, sorted query.
        try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session, 0);

            // The normalized serial is used as a prefix, so a search for 123 also matches 1234 and
            // 123-A.
            String s = Util.normalize(serie);
            // Both queries share these joins, so equipment whose brand, model or client row is
            // missing never appears in the results.
            String from = "FROM EquipoC a, Marca b, Modelo c, Cliente d "
                    + "WHERE a.idMarca=b.id AND a.idModelo=c.id AND a.idCliente=d.id ";
            PreparedStatement ps = prepare(session, "SELECT a.id " + from + "AND a.nSerie LIKE ?");
            ps.setString(1, s + "%");
            ResultSet r = ps.executeQuery();
            StringBuffer ids = new StringBuffer();
            int n = 0;
            // The n < 1000 test comes first, so r.next() is not called again once 1000 ids are
            // held. Exactly 1000 matches also reaches the limit.
            while (n < 1000 && r.next()) {
                if (n > 0) {
                    ids.append(", ");
                }
                ids.append(r.getInt(1));
                n++;
            }
            ps.close();
            DataTable t;
            // A null result means too many matches, which callers must tell apart from an empty
            // table.
            if (n >= 1000) {
                t = null;
            } else {
                // With no ids, "IN ()" would not be valid SQL, so AND 1=0 is used instead and
                // returns an empty table with the same columns.
                t = DbHelper.query(session,
                        "SELECT a.id, a.nSerie, b.nombre, c.nombre, d.nombre "
                        + from
                        + (n == 0 ? "AND 1=0 " : "AND a.id IN (" + ids + ") ")
                        + "ORDER BY b.nombre, c.nombre, a.nSerie");
                // Column 0 is renamed id so callers can look up the row key by name.
                t.setColumnName(0, "id");
                t.setHeaders(new String[] { "N° Serie", "Marca", "Modelo", "Cliente" });
            }

            DbHelper.endRead(session);
            return t;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /** Lee un equipo por id. */
    public Equipo loadById(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session, 0);

            Equipo e = queryById(session, id);

            DbHelper.endRead(session);
            return e;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Borrows the session's connection by creating a Statement, reading its connection and closing
     * the Statement. Under JDBC, closing a Statement leaves its Connection open. The caller must
     * close the returned PreparedStatement.
     */
    private static PreparedStatement prepare(DbSession session, String sql) throws SQLException {
        Statement st = DbHelper.createStatement(session);
        Connection c = st.getConnection();
        st.close();
        return c.prepareStatement(sql);
    }

    /**
     * Returns null when no row has this id. Otherwise it returns an Equipo whose fields are read
     * by column name.
     */
    static Equipo queryById(DbSession session, int id) throws SQLException {
        Statement st = DbHelper.createStatement(session);
        ResultSet r = st.executeQuery("SELECT * FROM EquipoC WHERE id=" + id);
        if (!r.next()) {
            st.close();
            return null;
        }
        Equipo e = new Equipo();
        e.id = id;
        e.nSerie = r.getString("nSerie");
        e.idMarca = r.getInt("idMarca");
        e.idModelo = r.getInt("idModelo");
        e.idCliente = r.getInt("idCliente");
        e.idSucursalCliente = r.getInt("idSucursalCliente");
        st.close();
        return e;
    }

    public int insertEquipo(DbSession session, Equipo e) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            e.validate();
            int id = insertEquipoRecord(session, e);
            DbHelper.commit(session);
            return id;
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /** Inserta un equipo dentro de la transacción actual. Valida unicidad nSerie+idMarca. */
    static int insertEquipoRecord(DbSession session, Equipo e) throws SQLException, AppException {
        // The new id is written into e before the checks, so the caller's object carries it on
        // return.
        e.id = DbHelper.nextId(session, "EquipoC");
        // A client id of 0 is replaced by client 1 as the default; updateEquipo applies the same
        // rule.
        if (e.idCliente == 0) {
            e.idCliente = 1;
        }
        // The pair nSerie plus idMarca must be unique. A match raises an AppException, and the
        // caller's handler deals with the open transaction.
        PreparedStatement ps = prepare(session, "SELECT id FROM EquipoC WHERE nSerie=? AND idMarca=?");
        ps.setString(1, e.nSerie);
        ps.setInt(2, e.idMarca);
        boolean existe = ps.executeQuery().next();
        ps.close();
        if (existe) {
            throw new AppException("YA EXISTE un equipo con ese N°SERIE y MARCA");
        }
        // The serial is bound as a parameter. The ids go through SqlFormat.formatId, except
        // idCliente, which cannot be 0 here after the default above.
        ps = prepare(session,
                "INSERT INTO EquipoC (id, nSerie, idMarca, idModelo, idCliente, idSucursalCliente) VALUES ("
                + e.id + ", ?, " + SqlFormat.formatId(e.idMarca) + ", " + SqlFormat.formatId(e.idModelo)
                + ", " + e.idCliente + ", " + SqlFormat.formatId(e.idSucursalCliente) + ")");
        ps.setString(1, e.nSerie);
        ps.executeUpdate();
        ps.close();
        return e.id;
    }

    public void updateEquipo(DbSession session, Equipo e) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            e.validate();
            if (e.idCliente == 0) {
                e.idCliente = 1;
            }
            // The id<>? clause excludes the row being edited, so saving an equipment with its own
            // serial and brand does not count as a duplicate.
            PreparedStatement ps = prepare(session,
                    "SELECT id FROM EquipoC WHERE nSerie=? AND idMarca=? AND id<>?");
            ps.setString(1, e.nSerie);
            ps.setInt(2, e.idMarca);
            ps.setInt(3, e.id);
            boolean existe = ps.executeQuery().next();
            ps.close();
            if (existe) {
                throw new AppException("YA EXISTE otro equipo con ese N°SERIE y MARCA");
            }
            // If no row has e.id, executeUpdate changes nothing and no error is raised, because
            // its count is not checked.
            ps = prepare(session,
                    "UPDATE EquipoC SET nSerie=?, idMarca=" + SqlFormat.formatId(e.idMarca) + ", "
                    + "idModelo=" + SqlFormat.formatId(e.idModelo) + ", idCliente=" + e.idCliente + ", "
                    + "idSucursalCliente=" + SqlFormat.formatId(e.idSucursalCliente) + " "
                    + "WHERE id=" + e.id);
            ps.setString(1, e.nSerie);
            ps.executeUpdate();
            ps.close();
            DbHelper.commit(session);
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /** Busca el equipo exacto por N° serie + marca. */
    public Equipo loadBySerial(DbSession session, String serie, int idMarca) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session, 0);

            // The serial is normalized here; queryBySerial expects an already normalized value.
            Equipo e = queryBySerial(session, Util.normalize(serie), idMarca);

            DbHelper.endRead(session);
            return e;
        } catch (Exception ex) {
            throw DbHelper.handleError(session, ex);
        }
    }

    /**
     * Finds only the id, then reloads the full row through queryById. It returns null when nothing
     * matches, and if several rows match it uses the first one returned.
     */
    static Equipo queryBySerial(DbSession session, String serie, int idMarca) throws SQLException {
        PreparedStatement st = prepare(session, "SELECT Id FROM EquipoC WHERE NSerie=? AND idMarca=?");
        st.setString(1, serie);
        st.setInt(2, idMarca);
        ResultSet r = st.executeQuery();
        if (!r.next()) {
            st.close();
            return null;
        }
        int id = r.getInt("Id");
        st.close();
        return queryById(session, id);
    }

    /** Lista detalles del equipo. Si idIngreso = -1 se listan todos los detalles del equipo. */
    public Vector listDetalles(DbSession session, int idIngreso, int idEquipo) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.checkAccess(session, 0);

            Vector v = queryDetalles(session, idIngreso, idEquipo);

            DbHelper.endRead(session);
            return v;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * An idIngreso of -1 drops the intake filter and returns every detail of the equipment. The
     * sort by fecha, idIngreso, nItem keeps the history in date order.
     */
    static Vector queryDetalles(DbSession session, int idIngreso, int idEquipo)
            throws SQLException {
        Vector v = new Vector();
        Statement st = DbHelper.createStatement(session);
        String sql = "SELECT * FROM DetalleHEC WHERE idEquipoC=" + idEquipo + " ";
        if (idIngreso != -1) {
            sql = sql + "AND idIngreso=" + idIngreso + " ";
        }
        sql = sql + "ORDER BY fecha, idIngreso, nItem";
        ResultSet r = st.executeQuery(sql);
        while (r.next()) {
            DetalleEquipo d = new DetalleEquipo();
            d.idEquipoC = r.getInt("idEquipoC");
            d.nItem = r.getInt("nItem");
            d.fecha = DateValue.fromResultSet(r, "fecha");
            d.obs = r.getString("obs");
            d.idEstado = r.getInt("idEstado");
            d.idIngreso = r.getInt("idIngreso");
            v.add(d);
        }
        st.close();
        return v;
    }

    public void insertDetalle(DbSession session, DetalleEquipo d) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            d.validate();
            insertDetalleRecord(session, d);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Can be called directly inside a caller's transaction. When reached through insertDetalle, d
     * is validated twice.
     */
    static void insertDetalleRecord(DbSession session, DetalleEquipo d)
            throws SQLException, AppException {
        d.validate();
        // nItem is numbered within this equipment only, using the WHERE clause on IdEquipoC, not
        // across the whole table.
        d.nItem = DbHelper.nextNumber(session, "DetalleHEC", "nItem", "WHERE IdEquipoC=" + d.idEquipoC);
        PreparedStatement ps = prepare(session,
                "INSERT INTO DetalleHEC (idEquipoC, nItem, fecha, obs, idEstado, idIngreso) VALUES ("
                + d.idEquipoC + ", " + d.nItem + ", " + SqlFormat.formatDate(d.fecha) + ", ?, "
                + d.idEstado + ", " + SqlFormat.formatId(d.idIngreso) + ")");
        ps.setString(1, d.obs);
        ps.executeUpdate();
        ps.close();
        // refresca el estado de cada ingreso que usa el equipo
        DataTable t = DbHelper.query(session,
                "SELECT DISTINCT Numero FROM IngresoEquipoC WHERE IdEquipoC=" + d.idEquipoC);
        for (int i = 0; i < t.getRowCount(); i++) {
            // Assumes the Numero column comes back as Integer; any other type would raise a
            // ClassCastException inside the transaction.
            IngresoEquipoDao.refreshEstado(session, ((Integer) t.getValueAt(i, 0)).intValue());
        }
    }

    public void updateDetalle(DbSession session, DetalleEquipo d) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            d.validate();
            // Only obs, fecha and idEstado change. The row is found by idEquipoC plus nItem, and
            // idIngreso is never rewritten.
            PreparedStatement ps = prepare(session,
                    "UPDATE DetalleHEC SET Obs=?, Fecha='" + d.fecha.toSqlString() + "', "
                    + "idEstado=" + d.idEstado + " "
                    + "WHERE IdEquipoC=" + d.idEquipoC + " AND NItem=" + d.nItem);
            ps.setString(1, d.obs);
            ps.executeUpdate();
            ps.close();
            // The intake named in d is refreshed first. It may be refreshed again in the loop
            // below if it also uses this equipment.
            IngresoEquipoDao.refreshEstado(session, d.idIngreso);
            // refresca todos los ingresos donde se usa el equipo
            DataTable t = DbHelper.query(session,
                    "SELECT DISTINCT Numero FROM IngresoEquipoC WHERE IdEquipoC=" + d.idEquipoC);
            for (int i = 0; i < t.getRowCount(); i++) {
                IngresoEquipoDao.refreshEstado(session, ((Integer) t.getValueAt(i, 0)).intValue());
            }
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    public void deleteDetalle(DbSession session, int idEquipo, int nItem) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            // The refresh must run after the delete so intake states are recomputed without the
            // removed line.
            DbHelper.execute(session,
                    "DELETE FROM DetalleHEC WHERE idEquipoC=" + idEquipo + " AND NItem=" + nItem);
            DataTable t = DbHelper.query(session,
                    "SELECT DISTINCT Numero FROM IngresoEquipoC WHERE IdEquipoC=" + idEquipo);
            for (int i = 0; i < t.getRowCount(); i++) {
                IngresoEquipoDao.refreshEstado(session, ((Integer) t.getValueAt(i, 0)).intValue());
            }
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    public void deleteEquipo(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.checkAccess(session, 0);
            // Deletion is refused while any intake refers to the equipment. In that case the
            // exception is thrown before the DELETE runs.
            if (DbHelper.exists(session, "SELECT * FROM IngresoEquipoC WHERE IdEquipoC=" + id)) {
                throw new AppException("Hay ingresos ya del equipo. No se puede eliminar.");
            }
            DbHelper.execute(session, "DELETE FROM EquipoC WHERE Id=" + id);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }
}
