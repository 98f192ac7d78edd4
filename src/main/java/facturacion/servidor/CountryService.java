/*
 * Serves reads and writes on the Pais table through a DbSession. Each public method opens a
 * DbHelper scope (read-only, plain or write), checks access with Permisos, does its work, then
 * calls end or commit; any exception is passed to DbHelper.wrap and the result is thrown. The
 * static find and insert helpers open no scope of their own, so they must run inside one the
 * caller has already opened. Add and update reject a duplicate nombre, and a duplicate codAduana
 * when one is given, before writing. Delete refuses while Cliente or Proveedor rows still point at
 * the country.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.Constantes;
import facturacion.ent.Country;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class CountryService {
    // ==============================================================
    // Pais
    // ==============================================================
    public DataTable listCountries(DbSession session, int filter) throws AppException {
        try {
            // A read-only scope is enough here because the method only queries; on success it is
            // closed with end, on failure through wrap.
            DbHelper.beginReadOnly(session);
            Permisos.checkAccess(session, 0);

            // The filter adds a WHERE clause: FILTRO_VIGENTES gives "SELECT id, nombre FROM Pais
            // WHERE inactivo=0 ORDER BY nombre", FILTRO_INACTIVOS uses inactivo=1, and any other
            // value lists every country.
            String sql = "SELECT id, nombre FROM Pais ";
            if (filter == Constantes.FILTRO_VIGENTES) {
                sql += "WHERE inactivo=0 ";
            } else if (filter == Constantes.FILTRO_INACTIVOS) {
                sql += "WHERE inactivo=1 ";
            }
            sql += "ORDER BY nombre";

            DataTable contentTable = DbHelper.queryTable(session, sql);
            // Column 0 holds the id from the SELECT and is set as the key under the name "id".
            // Only one header is supplied, for nombre.
            contentTable.setKey(0, "id");
            contentTable.setHeaders(new String[] { "Nombre" });
            DbHelper.end(session);
            return contentTable;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    public Country getCountry(DbSession session, int idPais) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.checkAccess(session, 0);

            // The null that findCountry returns for an unknown id goes straight back to the
            // caller.
            Country p = findCountry(session, idPais);
            DbHelper.end(session);
            return p;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Runs inside the caller's open scope. It returns null when no row has the id; otherwise it
     * fills a Country from nombre, codAduana and inactivo, taking id from the argument rather than
     * the row. The statement is closed on both return paths.
     */
    static Country findCountry(DbSession session, int id) throws SQLException {
        Statement st = DbHelper.createStatement(session);
        ResultSet rs = st.executeQuery("SELECT * FROM Pais WHERE id=" + id);
        if (!rs.next()) {
            st.close();
            return null;
        }
        Country p = new Country();
        p.id = id;
        p.nombre = rs.getString("nombre");
        p.codAduana = rs.getString("codAduana");
        p.inactivo = rs.getInt("inactivo");
        st.close();
        return p;
    }

    public String getCountryName(DbSession session, int id) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.checkAccess(session, 0);

            String nombre = findCountryName(session, id);
            DbHelper.end(session);
            return nombre;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Same lookup as findCountry, but it reads only Nombre, through a scroll-insensitive,
     * read-only statement taken from the session connection. It returns null for an unknown id.
     */
    static String findCountryName(DbSession session, int id) throws SQLException {
        Statement st = DbHelper.connection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = st.executeQuery("SELECT Nombre FROM Pais WHERE id=" + id);
        if (!rs.next()) {
            st.close();
            return null;
        }
        String nombrePais = rs.getString("Nombre");
        st.close();
        return nombrePais;
    }

    /**
     * Binds params in order to the ? placeholders (the first to index 1) and returns whether the
     * query yields at least one row. The finally block closes the statement even when binding or
     * execution throws.
     */
    private static boolean queryExists(DbSession session, String sql, Object... params) throws SQLException {
        PreparedStatement ps = DbHelper.connection(session).prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next();
        } finally {
            ps.close();
        }
    }

    /**
     * Binds params the same way as queryExists and runs the statement as DML. The affected-row
     * count is discarded, so a statement that matches no rows returns normally.
     */
    private static void executeUpdate(DbSession session, String sql, Object... params) throws SQLException {
        PreparedStatement ps = DbHelper.connection(session).prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    public int addCountry(DbSession session, Country p) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.checkAccess(session, 0);
            // validate runs before the duplicate checks, so an invalid Country is rejected before
            // any query runs.
            p.validate();

            // An empty codAduana skips the uniqueness check, so several countries may share an
            // empty code. nombre must always be unique.
            if (p.codAduana.length() > 0 && queryExists(session, "SELECT id FROM Pais WHERE codAduana=?", p.codAduana)) {
                throw new AppException("YA EXISTE un registro con ese CÓDIGO DE ADUANA. No se puede agregar.");
            }
            if (queryExists(session, "SELECT nombre FROM Pais WHERE nombre=?", p.nombre)) {
                throw new AppException("YA EXISTE un registro con ese NOMBRE. No se puede agregar.");
            }

            // insertCountry sets p.id. commit runs only after the insert succeeds; a duplicate
            // error thrown earlier goes to wrap without a commit.
            int idPais = insertCountry(session, p);
            DbHelper.commit(session);
            return idPais;
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    /**
     * Gets the id from DbHelper.nextId for Pais and stores it in p.id, which changes the caller's
     * object. id and inactivo go into the SQL as literals; nombre and codAduana are bound.
     */
    static int insertCountry(DbSession session, Country p) throws SQLException {
        p.id = DbHelper.nextId(session, "Pais");
        executeUpdate(session,
                "INSERT INTO Pais (id, nombre, codAduana, inactivo) VALUES (" + p.id + ", ?, ?, " + p.inactivo + ")", p.nombre, p.codAduana);

        return p.id;
    }

    public void updateCountry(DbSession session, Country p) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.checkAccess(session, 0);
            p.validate();

            // The id<> condition leaves out the row being edited, so saving an unchanged country
            // does not clash with itself. For example, p.id 7 keeping its own code matches only
            // row 7 and passes.
            if (p.codAduana.length() > 0 && queryExists(session, "SELECT id FROM Pais WHERE codAduana=? AND id<>" + p.id, p.codAduana)) {
                throw new AppException("YA EXISTE otro registro con ese CÓDIGO DE ADUANA. No se puede modificar.");
            }
            if (queryExists(session, "SELECT nombre FROM Pais WHERE nombre=? AND id<>" + p.id, p.nombre)) {
                throw new AppException("YA EXISTE otro registro con ese NOMBRE. No se puede modificar.");
            }

            // All three columns are overwritten from p. An id with no row updates nothing and the
            // method still commits.
            executeUpdate(session, "UPDATE Pais SET nombre=?, " + "codAduana=?, inactivo=" + p.inactivo + " " + "WHERE id=" + p.id, p.nombre, p.codAduana);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

    public void deleteCountry(DbSession session, int idPais) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.checkAccess(session, 0);

            // Both reference checks run before the DELETE, so nothing is removed when either one
            // matches. An idPerfil with no Pais row passes both checks, and the DELETE removes
            // nothing.
            if (DbHelper.exists(session, "SELECT idPais FROM Cliente WHERE idPais=" + idPais)) {
                throw new AppException("Hay uno o más CLIENTES asignados al País. No se puede eliminar.");
            }
            if (DbHelper.exists(session, "SELECT idPais FROM Proveedor WHERE idPais=" + idPais)) {
                throw new AppException("Hay uno o más PROVEEDORES asignados al País. No se puede eliminar.");
            }

            DbHelper.execute(session, "DELETE FROM Pais WHERE id=" + idPais);
            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.wrap(session, e);
        }
    }

}
