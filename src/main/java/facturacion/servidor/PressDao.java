/*
 * Reads and maintains rows of the Prensa table: listing them, fetching one by id or just its name,
 * adding, updating and deleting. Each public method opens a session transaction through DbHelper
 * (begin for reads, beginWrite for writes), then runs the Permisos check, then does its work, and
 * ends with endRead or commit. Any exception is passed to DbHelper.rollback, and the exception it
 * returns is thrown. The static query helpers only run SQL on a session whose transaction is
 * already open, so other server code can call them inside its own transaction. Adding and updating
 * refuse duplicate names, and deleting is refused while OrdenTrabajo rows point at the id.
 */
package facturacion.servidor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.Press;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class PressDao {

    /**
     * Callers pass the status filter straight through to queryPresses, which decides which rows to
     * return.
     */
    public Vector listPresses(DbSession session, int status) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.checkPermission(session, 0);

            Vector result = queryPresses(session, status);

            DbHelper.endRead(session);
            return result;
        } catch (Exception e) {
            throw DbHelper.rollback(session, e);
        }
    }

    /**
     * The status picks the WHERE clause: ACTIVE gives Inactiva=0, INACTIVE gives Inactiva=1, and
     * any other value adds no filter, so every row is returned. For example, INACTIVE builds
     * "SELECT * FROM Prensa WHERE Inactiva=1 ORDER BY Nombre". When no rows match, the result is
     * an empty Vector, never null.
     */
    static Vector queryPresses(DbSession session, int status) throws SQLException {
        Connection conn = DbHelper.connection(session);
        Statement statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

        String sql = "SELECT * FROM Prensa ";
        if (status == DocumentType.ACTIVE) {
            sql += "WHERE Inactiva=0 ";
        } else if (status == DocumentType.INACTIVE) {
            sql += "WHERE Inactiva=1 ";
        }
        sql += "ORDER BY Nombre";

        ResultSet rs = statement.executeQuery(sql);

        Vector result = new Vector();
        Press p;
        while (rs.next()) {
            p = new Press();
            p.id = rs.getInt("Id");
            p.name = rs.getString("Nombre");
            p.inactive = rs.getInt("Inactiva");
            result.add(p);
        }
        statement.close();
        return result;
    }

    public Press findPress(DbSession session, int id) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.checkPermission(session, 0);

            Press result = queryPressById(session, id);

            DbHelper.endRead(session);
            return result;
        } catch (Exception e) {
            throw DbHelper.rollback(session, e);
        }
    }

    /**
     * Returns null when no row has this id. The id is taken from the argument rather than read
     * back from the row.
     */
    static Press queryPressById(DbSession session, int id) throws SQLException {
        Connection conn = DbHelper.connection(session);
        Statement statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = statement.executeQuery("SELECT * FROM Prensa WHERE id=" + id);
        if (!rs.next()) {
            statement.close();
            return null;
        }

        Press result = new Press();
        result.id = id;
        result.name = rs.getString("nombre");
        result.inactive = rs.getInt("inactiva");
        statement.close();
        return result;
    }

    public String getPressName(DbSession session, int id) throws AppException {
        try {
            DbHelper.begin(session);
            Permisos.checkPermission(session, 0);

            String result = queryPressName(session, id);

            DbHelper.endRead(session);
            return result;
        } catch (Exception e) {
            throw DbHelper.rollback(session, e);
        }
    }

    /**
     * A null result can mean either that there is no such row or that the row's Nombre is SQL
     * NULL, since getString returns null for NULL columns; callers cannot tell these apart.
     */
    static String queryPressName(DbSession session, int id) throws SQLException {
        Connection conn = DbHelper.connection(session);
        Statement statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = statement.executeQuery("SELECT Nombre FROM Prensa WHERE id=" + id);
        if (!rs.next()) {
            statement.close();
            return null;
        }
        String nombre = rs.getString("Nombre");
        statement.close();
        return nombre;
    }

    public int addPress(DbSession session, Press p) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.checkPermission(session, 0);
            // prepare runs before the duplicate check, so the check and the insert both see the
            // name as prepare leaves it.
            p.prepare();

            // The empty extra condition means any existing row with this name blocks the insert.
            if (pressNameExists(session, p.name, "")) {
                throw new AppException("YA EXISTE un registro con ese NOMBRE. No se puede agregar.");
            }

            int result = insertPress(session, p);

            DbHelper.commit(session);
            return result;
        } catch (Exception e) {
            throw DbHelper.rollback(session, e);
        }
    }

    static int insertPress(DbSession session, Press p) throws SQLException {
        // The new id is stored into the caller's Press before the INSERT runs and is also
        // returned. If the insert then fails, p.id still holds that id.
        p.id = DbHelper.nextId(session, "Prensa");
        String sql = "INSERT INTO Prensa (id, nombre, inactiva) "
                + "VALUES (" + p.id + ", ?, " + p.inactive + ")";
        Connection conn = DbHelper.connection(session);
        PreparedStatement statement = conn.prepareStatement(sql);
        try {
            statement.setString(1, p.name);
            statement.executeUpdate();
        } finally {
            statement.close();
        }
        return p.id;
    }

    /**
     * extraCondition is appended verbatim after the name filter, while the name itself is bound as
     * a parameter. The method returns true as soon as one matching row exists.
     */
    private static boolean pressNameExists(DbSession session, String name, String extraCondition) throws SQLException {
        Connection conn = DbHelper.connection(session);
        PreparedStatement statement = conn.prepareStatement("SELECT nombre FROM Prensa WHERE nombre=?" + extraCondition);
        try {
            statement.setString(1, name);
            ResultSet rs = statement.executeQuery();
            return rs.next();
        } finally {
            statement.close();
        }
    }

    public void updatePress(DbSession session, Press p) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.checkPermission(session, 0);
            p.prepare();

            // Leaving out the row being edited lets a press keep its own name. For example, id 7
            // adds " AND id<>7", so only other rows count as conflicts.
            if (pressNameExists(session, p.name, " AND id<>" + p.id)) {
                throw new AppException("YA EXISTE otro registro con ese NOMBRE. No se puede modificar.");
            }

            // Only nombre and inactiva change; the id in the WHERE clause stays fixed.
            String sql = "UPDATE Prensa SET nombre=?, "
                    + "inactiva=" + p.inactive + " "
                    + "WHERE id=" + p.id;
            Connection conn = DbHelper.connection(session);
            PreparedStatement statement = conn.prepareStatement(sql);
            try {
                statement.setString(1, p.name);
                statement.executeUpdate();
            } finally {
                statement.close();
            }

            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.rollback(session, e);
        }
    }

    public void deletePress(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.checkPermission(session, 0);

            // The reference check runs inside the same write transaction as the DELETE, so the
            // delete is refused if any OrdenTrabajo row has this idPrensa.
            if (DbHelper.exists(session, "SELECT numero FROM OrdenTrabajo WHERE idPrensa=" + id)) {
                throw new AppException("Existen \u00d3rdenes de Trabajo asociadas a esta Prensa. No se puede eliminar.");
            }

            DbHelper.execute(session, "DELETE FROM Prensa WHERE id=" + id);

            DbHelper.commit(session);
        } catch (Exception e) {
            throw DbHelper.rollback(session, e);
        }
    }
}
