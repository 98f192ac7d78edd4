/*
 * Reads and maintains contact mode records held in the ModoContactoCC table. Each public method
 * opens the session (or begins a transaction for writes), runs Permisos.check, delegates to a
 * static helper, then closes or commits. Any exception is passed with the session to
 * DbHelper.wrapException and the result is thrown. The static helpers expect a session that is
 * already open, so other code in the package can call them inside its own work. Writes require a
 * unique description and a unique non-empty short name before touching the table, and deletion is
 * refused while contact records still point at the mode.
 */
package facturacion.servidor;

import facturacion.ent.ContactMode;
import facturacion.ent.DocumentType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class ContactModeService {
    /**
     * The onlyActive value selects the filter applied by queryContactModes, and the list comes
     * back ordered by short name. DbHelper.close is reached only on the success path.
     */
    public Vector listContactModes(DbSession session, int onlyActive) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.check(session, 0);
            Vector modes = queryContactModes(session, onlyActive);
            DbHelper.close(session);
            return modes;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static Vector queryContactModes(DbSession session, int onlyActive) throws SQLException {
        Statement statement = DbHelper.createStatement(session);
        String where = "SELECT * FROM ModoContactoCC ";
        // ACTIVE_ONLY adds Inactivo=0, INACTIVE_ONLY adds Inactivo=1, and any other value leaves
        // the query unfiltered. With ACTIVE_ONLY the final text is SELECT * FROM ModoContactoCC
        // WHERE Inactivo=0 ORDER BY nombreCorto, and the trailing spaces keep the clauses apart.
        if (onlyActive == DocumentType.ACTIVE_ONLY) {
            where += "WHERE Inactivo=0 ";
        } else if (onlyActive == DocumentType.INACTIVE_ONLY) {
            where += "WHERE Inactivo=1 ";
        }
        where += "ORDER BY nombreCorto";
        ResultSet rs = statement.executeQuery(where);
        Vector modes = new Vector();
        // Each row becomes a new ContactMode, so an empty table yields an empty Vector rather than
        // null.
        while (rs.next()) {
            ContactMode contactMode = new ContactMode();
            contactMode.id = rs.getInt("Id");
            contactMode.shortName = rs.getString("nombreCorto");
            contactMode.description = rs.getString("descripcion");
            contactMode.inactive = rs.getInt("Inactivo");
            modes.add(contactMode);
        }
        statement.close();
        return modes;
    }

    public ContactMode getContactMode(DbSession session, int id) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.check(session, 0);
            ContactMode cm = queryContactMode(session, id);
            DbHelper.close(session);
            return cm;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Returns null when no row has the id; otherwise the id field is copied from the argument, not
     * read back from the row.
     */
    static ContactMode queryContactMode(DbSession session, int id) throws SQLException {
        Statement statement = DbHelper.getConnection(session).createStatement(1004, 1007);
        ResultSet rs = statement.executeQuery("SELECT * FROM ModoContactoCC WHERE id=" + id);
        if (!rs.next()) {
            statement.close();
            return null;
        }
        ContactMode contactMode = new ContactMode();
        contactMode.id = id;
        contactMode.shortName = rs.getString("nombreCorto");
        contactMode.description = rs.getString("descripcion");
        contactMode.inactive = rs.getInt("inactivo");
        statement.close();
        return contactMode;
    }

    public String getContactModeShortName(DbSession session, int id) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.check(session, 0);
            String name = queryContactModeShortName(session, id);
            DbHelper.close(session);
            return name;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * A null result means either that no row exists or that nombreCorto is null; callers cannot
     * tell these apart.
     */
    static String queryContactModeShortName(DbSession session, int id) throws SQLException {
        Statement statement = DbHelper.getConnection(session).createStatement(1004, 1007);
        ResultSet rs = statement.executeQuery("SELECT nombreCorto FROM ModoContactoCC WHERE id=" + id);
        if (!rs.next()) {
            statement.close();
            return null;
        }
        String nombreCorto = rs.getString("nombreCorto");
        statement.close();
        return nombreCorto;
    }

    /**
     * Same lookup as queryContactModeShortName but for the Descripcion column. This class gives it
     * no public wrapper, so callers must open the session themselves.
     */
    static String queryContactModeDescription(DbSession session, int id) throws SQLException {
        Statement statement = DbHelper.getConnection(session).createStatement(1004, 1007);
        ResultSet rs = statement.executeQuery("SELECT Descripcion FROM ModoContactoCC WHERE id=" + id);
        if (!rs.next()) {
            statement.close();
            return null;
        }
        String descr = rs.getString("Descripcion");
        statement.close();
        return descr;
    }

    /**
     * Runs inside a transaction. Validation and both duplicate checks happen before
     * insertContactMode, so a rejected record leaves the table untouched, and the new id is
     * returned after the commit.
     */
    public int addContactMode(DbSession session, ContactMode contactMode) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            contactMode.validate();
            // An empty short name skips the uniqueness test, so several modes may share a blank
            // short name, while the description is always checked.
            if (contactMode.shortName.length() != 0 && recordExists(session, "SELECT nombreCorto FROM ModoContactoCC WHERE nombreCorto=?", new String[] {contactMode.shortName})) {
                throw new AppException("YA EXISTE un registro con ese NOMBRE CORTO. No se puede agregar.");
            }
            if (recordExists(session, "SELECT descripcion FROM ModoContactoCC WHERE descripcion=?", new String[] {contactMode.description})) {
                throw new AppException("YA EXISTE un registro con esa DESCRIPCI\u00d3N. No se puede agregar.");
            }
            int id = insertContactMode(session, contactMode);
            DbHelper.commitTransaction(session);
            return id;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Stores the id from DbHelper.nextId on the passed object before inserting, so the caller's
     * ContactMode carries the new id. Short name and description are bound as parameters, while id
     * and inactive are written into the SQL text as numbers.
     */
    static int insertContactMode(DbSession session, ContactMode contactMode) throws SQLException {
        contactMode.id = DbHelper.nextId(session, "ModoContactoCC");
        executeStatement(session, "INSERT INTO ModoContactoCC (id, nombreCorto, descripcion, inactivo) VALUES (" + contactMode.id + ", ?, ?, " + contactMode.inactive + ")", new String[] {contactMode.shortName, contactMode.description});
        return contactMode.id;
    }

    public void updateContactMode(DbSession session, ContactMode contactMode) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            contactMode.validate();
            // The id<> clause excludes the record being edited, so saving a mode with its own
            // unchanged short name is not reported as a duplicate.
            if (contactMode.shortName.length() != 0 && recordExists(session, "SELECT nombreCorto FROM ModoContactoCC WHERE nombreCorto=? AND id<>" + contactMode.id, new String[] {contactMode.shortName})) {
                throw new AppException("YA EXISTE otro registro con ese NOMBRE CORTO. No se puede modificar.");
            }
            if (recordExists(session, "SELECT descripcion FROM ModoContactoCC WHERE descripcion=? AND id<>" + contactMode.id, new String[] {contactMode.description})) {
                throw new AppException("YA EXISTE otro registro con esa DESCRIPCI\u00d3N. No se puede modificar.");
            }
            // No row count is checked, so an id that matches no row updates nothing and raises no
            // error here.
            executeStatement(session, "UPDATE ModoContactoCC SET nombreCorto=?, descripcion=?, inactivo=" + contactMode.inactive + " WHERE id=" + contactMode.id, new String[] {contactMode.shortName, contactMode.description});
            DbHelper.commitTransaction(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public void deleteContactMode(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginTransaction(session);
            Permisos.check(session, 0);
            // Any ContactoConCliente row with this idModoContacto blocks the delete; the message
            // points the user to marking the mode inactive instead.
            if (DbHelper.exists(session, "SELECT id FROM ContactoConCliente WHERE idModoContacto=" + id)) {
                throw new AppException("El modo se referencia en contactos efectuados. No se puede eliminar, s\u00f3lo dejar como inactivo.");
            }
            DbHelper.executeUpdate(session, "DELETE FROM ModoContactoCC WHERE id=" + id);
            DbHelper.commitTransaction(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Binds params by position starting at index 1, all as strings, so the array length must match
     * the number of ? placeholders in sql; an empty array binds nothing.
     */
    private static PreparedStatement prepare(DbSession session, String sql, String[] params) throws SQLException {
        PreparedStatement statement = DbHelper.getConnection(session).prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setString(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * True when the query yields at least one row. The statement is closed in finally whether the
     * query succeeds or throws.
     */
    private static boolean recordExists(DbSession session, String sql, String[] params) throws SQLException {
        PreparedStatement statement = prepare(session, sql, params);
        try {
            return statement.executeQuery().next();
        } finally {
            statement.close();
        }
    }

    /**
     * The update count returned by executeUpdate is discarded.
     */
    private static void executeStatement(DbSession session, String sql, String[] params) throws SQLException {
        PreparedStatement statement = prepare(session, sql, params);
        try {
            statement.executeUpdate();
        } finally {
            statement.close();
        }
    }
}
