/*
 * Looks up and maintains ports in the Puerto table: filtered lists, lookup by id, code or name,
 * and insert, update and delete with uniqueness and reference checks. Each public method brackets
 * its work with DbHelper.beginRead or beginWrite and DbHelper.end after Permisos.check, and passes
 * any exception to DbHelper.handleError. Listing combines an SQL filter on the inactive flag and
 * on id 0 with an in-memory match on code or name. Writes use beginWrite and end rather than a
 * transaction with commit.
 */
package facturacion.servidor;

import facturacion.ent.Entidades;
import facturacion.ent.Port;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class PortDao {

    public DataTable listPorts(
            DbSession oSd, String partialName,
            boolean incluirIdCero,
            int paraUsuario) throws AppException {

        try {
            DbHelper.beginRead(oSd);
            Permisos.check(oSd, 0);
            // paraUsuario is passed as buildPortList's cualesMostrar, so it selects active,
            // inactive or all ports.
            DataTable dt = buildPortList(oSd, Util.sanitize(partialName), incluirIdCero, paraUsuario);
            DbHelper.end(oSd);
            return dt;
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * Every condition is built with a leading AND. For ACTIVOS with incluirIdCero false,
     * tipoMostrar is AND a.inactivo=0 AND a.id>0, and the query becomes WHERE a.inactivo=0 AND
     * a.id>0 ORDER BY nombre.
     */
    static DataTable buildPortList(
            DbSession oSd, String partialName,
            boolean incluirIdCero,
            int cualesMostrar) throws SQLException {
        String tipoMostrar = "";
        if (cualesMostrar == Entidades.ACTIVOS) {
            //only active items
            tipoMostrar = tipoMostrar + "AND a.inactivo=0 ";
        } else if (cualesMostrar == Entidades.INACTIVOS) {
            //only inactive items
            tipoMostrar = tipoMostrar + "AND a.inactivo=1 ";
        }
        if (!incluirIdCero) {
            tipoMostrar = tipoMostrar + "AND a.id>0 ";
        }
        String qryPuertos = "SELECT a.id, a.codigo, a.nombre FROM Puerto a ";
        // substring(4) removes the first four characters, which are the leading AND and its space.
        // With no conditions the WHERE is left out entirely.
        if (tipoMostrar.length() > 0) {
            //drop the leading "AND "
            qryPuertos += "WHERE " + tipoMostrar.substring(4);
        }

        DataTable dt = DbHelper.queryTable(oSd, qryPuertos + " ORDER BY nombre");
        // A null fragment skips the name filter, so every row the SQL returned is kept.
        if (partialName != null) {
            partialName = Util.normalize(partialName);
            String codigo, nombre;
            // Rows are walked from last to first so that removeRow does not shift rows that have
            // not been visited yet.
            for (int r = dt.rowCount() - 1; r >= 0; r--) {
                codigo = Util.normalize("" + dt.getValue(r, 1));
                nombre = Util.normalize("" + dt.getValue(r, 2));
                // A row stays if its normalized code starts with the normalized fragment, or if
                // Util.containsText accepts the fragment against the normalized name.
                if (!(codigo.startsWith(partialName)
                        || Util.containsText(partialName, nombre))) {
                    dt.removeRow(r);
                }
            }
        }
        // Column 0 is registered as the id key. The two headers label the code and name columns.
        dt.setKeyColumn(0, "id");
        dt.setHeaders(new String[]{"Código", "Nombre"});
        return dt;
    }

    public Port getPort(DbSession oSd, int portId) throws AppException {
        try {
            DbHelper.beginRead(oSd);
            Permisos.check(oSd, 0);
            Port p = loadPort(oSd, portId);
            DbHelper.end(oSd);
            return p;
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * Returns null when no row has this id. The id is copied from the argument rather than read
     * from the row.
     */
    static Port loadPort(DbSession oSd, int portId)
            throws SQLException {

        Port p = null;
        Statement st = DbHelper.createStatement(oSd);
        ResultSet rs = st.executeQuery("SELECT * FROM Puerto WHERE Id=" + portId);
        if (rs.next()) {
            p = new Port();
            p.id = portId;
            p.codigo = rs.getString("Codigo");
            p.nombre = rs.getString("Nombre");
            p.inactivo = rs.getInt("Inactivo");
        }
        st.close();
        return p;

    }

    public String getPortName(DbSession oSd, int portId) throws AppException {
        try {
            DbHelper.beginRead(oSd);
            Permisos.check(oSd, 0);
            String n = queryPortName(oSd, portId);
            DbHelper.end(oSd);
            return n;
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * Returns null when the id matches no port.
     */
    static String queryPortName(DbSession oSd, int portId)
            throws SQLException {
        String nombre = null;
        Statement st = DbHelper.createStatement(oSd);
        ResultSet rs = st.executeQuery("SELECT Nombre FROM Puerto WHERE id=" + portId);
        if (rs.next()) {
            nombre = rs.getString("Nombre");
        }
        st.close();
        return nombre;
    }

    public Port getPortByCode(DbSession oSd, String portCode) throws AppException {
        try {
            DbHelper.beginRead(oSd);
            Permisos.check(oSd, 0);
            // The code is sanitized and then bound as a parameter. A match on Codigo yields its
            // Id, and the full record is then loaded through loadPort on the same session. The
            // statement is closed before that second query runs.
            portCode = Util.sanitize(portCode);
            PreparedStatement st = DbHelper.getConnection(oSd).prepareStatement(
                    "SELECT Id FROM Puerto WHERE Codigo=?");
            st.setString(1, portCode);
            ResultSet rs = st.executeQuery();
            if (!rs.next()) {
                st.close();
                DbHelper.end(oSd);
                return null;
            } else {
                int iId = rs.getInt("Id");
                st.close();
                Port p = loadPort(oSd, iId);
                DbHelper.end(oSd);
                return p;
            }
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    public void updatePort(DbSession oSd, Port p) throws AppException {
        try {
            DbHelper.beginWrite(oSd);
            Permisos.check(oSd, 0);
            p.validate();

            // Id<>? excludes the port being edited, so keeping its own name or code passes.
            if (exists(oSd,
                    "SELECT * FROM Puerto WHERE Nombre=? AND Id<>?", p.nombre, p.id)) {
                throw new AppException("YA EXISTE otro Puerto registrado con ese NOMBRE. No se puede modificar.");
            }
            // The code is checked for uniqueness only when it is non-empty, so several ports may
            // have an empty code. codigo must not be null, since length() is called on it.
            if (p.codigo.length() > 0) {
                if (exists(oSd,
                        "SELECT * FROM Puerto WHERE codigo=? AND Id<>?", p.codigo, p.id)) {
                    throw new AppException("YA EXISTE otro Puerto registrado con ese CÓDIGO. No se puede modificar.");
                }
            }
            execute(oSd, "UPDATE Puerto SET "
                    + "Codigo=?, "
                    + "Nombre=?, "
                    + "Inactivo=?"
                    + " WHERE Id=?",
                    p.codigo, p.nombre, p.inactivo, p.id);
            DbHelper.end(oSd);
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    public int insertPort(DbSession oSd, Port p) throws AppException {
        try {
            DbHelper.beginWrite(oSd);
            Permisos.check(oSd, 0);
            p.validate();
            if (exists(oSd,
                    "SELECT * FROM Puerto WHERE Nombre=?", p.nombre)) {
                throw new AppException("YA EXISTE un Puerto registrado con ese NOMBRE. No se puede agregar.");
            }
            // Unlike the rule and region inserts, both duplicate checks run before nextId, so a
            // rejected port gets no new id.
            if (p.codigo.length() != 0) {
                if (exists(oSd,
                        "SELECT * FROM Puerto WHERE Codigo=?", p.codigo)) {
                    throw new AppException("YA EXISTE un Puerto registrado con ese CÓDIGO. No se puede agregar.");
                }
            }
            p.id = DbHelper.nextId(oSd, "Puerto");
            execute(oSd, "INSERT INTO Puerto (Id, Nombre, Codigo, Inactivo) VALUES (?, ?, ?, ?)",
                    p.id, p.nombre, p.codigo, p.inactivo);
            DbHelper.end(oSd);
            return p.id;
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * Refuses to delete while any InvoiceC row matches this id in IdPuertoArribo.
     */
    public void deletePort(DbSession oSd, int portId) throws AppException {
        try {
            DbHelper.beginWrite(oSd);
            Permisos.check(oSd, 0);
            if (DbHelper.exists(oSd,
                    "SELECT * FROM InvoiceC WHERE IdPuertoArribo=" + portId)) {
                throw new AppException("Hay invoices que mencionan este puerto como puerto de arribo. No se puede eliminar.");
            }
            // Only the Puerto row is removed, once the arrival-port check above has passed.
            DbHelper.execute(oSd, "DELETE FROM Puerto WHERE id=" + portId);
            DbHelper.end(oSd);
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * Binds params in order to 1-based placeholders and reports whether any row exists. The
     * finally block closes the statement even if the query throws.
     */
    private static boolean exists(DbSession oSd, String sql, Object... params) throws SQLException {
        PreparedStatement ps = DbHelper.getConnection(oSd).prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeQuery().next();
        } finally {
            ps.close();
        }
    }

    /**
     * Binds params the same way and runs the update. The statement is always closed in finally.
     */
    private static void execute(DbSession oSd, String sql, Object... params) throws SQLException {
        PreparedStatement ps = DbHelper.getConnection(oSd).prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
