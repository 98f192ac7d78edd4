/*
 * Reads and maintains customer contact modes stored in ModoContactoCliente. Each public method
 * opens the session, runs Permisos.check, calls a static helper and closes, and any exception goes
 * through DbHelper.wrapException. Reads open with openReadOnly; writes use open and close rather
 * than beginTransaction and commitTransaction. Uniqueness is enforced on the short name only, and
 * deletion is refused while collection contact records reference the mode.
 */
package facturacion.servidor;

import facturacion.ent.CustomerContactMode;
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

public class CustomerContactModeService {
    /**
     * estado is matched against DocumentType.ACTIVE_ONLY and INACTIVE_ONLY; any other value
     * returns every mode.
     */
    public Vector listCustomerContactModes(DbSession session, int estado) throws AppException {
        try {
            DbHelper.openReadOnly(session);
            Permisos.check(session, 0);
            Vector modes = queryCustomerContactModes(session, estado);
            DbHelper.close(session);
            return modes;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static Vector queryCustomerContactModes(DbSession session, int estado) throws SQLException {
        Statement statement = DbHelper.getConnection(session).createStatement(1004, 1007);
        String sql = "SELECT * FROM ModoContactoCliente ";
        if (estado == DocumentType.ACTIVE_ONLY) {
            sql += "WHERE Inactivo=0 ";
        } else if (estado == DocumentType.INACTIVE_ONLY) {
            sql += "WHERE Inactivo=1 ";
        }
        // With INACTIVE_ONLY the text becomes SELECT * FROM ModoContactoCliente WHERE Inactivo=1
        // ORDER BY NombreCorto. With no filter, ORDER BY follows the SELECT directly.
        sql += "ORDER BY NombreCorto";
        ResultSet rs = statement.executeQuery(sql);
        Vector modes = new Vector();
        while (rs.next()) {
            CustomerContactMode customerContactMode = new CustomerContactMode();
            customerContactMode.id = rs.getInt("Id");
            customerContactMode.shortName = rs.getString("nombreCorto");
            customerContactMode.description = rs.getString("descripcion");
            customerContactMode.inactive = rs.getInt("Inactivo");
            modes.add(customerContactMode);
        }
        statement.close();
        return modes;
    }

    public CustomerContactMode getCustomerContactMode(DbSession session, int id) throws AppException {
        try {
            DbHelper.openReadOnly(session);
            Permisos.check(session, 0);
            CustomerContactMode contactMode = queryCustomerContactMode(session, id);
            DbHelper.close(session);
            return contactMode;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Returns null for an unknown id; the id on the result is the argument itself.
     */
    static CustomerContactMode queryCustomerContactMode(DbSession session, int id) throws SQLException {
        Statement statement = DbHelper.getConnection(session).createStatement(1004, 1007);
        ResultSet rs = statement.executeQuery("SELECT * FROM ModoContactoCliente WHERE Id=" + id);
        if (!rs.next()) {
            statement.close();
            return null;
        }
        CustomerContactMode contactMode = new CustomerContactMode();
        contactMode.id = id;
        contactMode.shortName = rs.getString("nombreCorto");
        contactMode.description = rs.getString("descripcion");
        contactMode.inactive = rs.getInt("Inactivo");
        statement.close();
        return contactMode;
    }

    public String getCustomerContactModeName(DbSession session, int id) throws AppException {
        try {
            DbHelper.openReadOnly(session);
            Permisos.check(session, 0);
            String name = queryCustomerContactModeName(session, id);
            DbHelper.close(session);
            return name;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Creates its statement through DbHelper.createStatement rather than the connection. It
     * returns null both for a missing row and for a null NombreCorto.
     */
    static String queryCustomerContactModeName(DbSession session, int id) throws SQLException {
        Statement statement = DbHelper.createStatement(session);
        ResultSet rs = statement.executeQuery("SELECT NombreCorto FROM ModoContactoCliente WHERE id=" + id);
        if (!rs.next()) {
            statement.close();
            return null;
        }
        String name = rs.getString("NombreCorto");
        statement.close();
        return name;
    }

    /**
     * Validation runs first, then the short-name check excluding this Id, so renaming a mode to a
     * name held by another record fails before the UPDATE. The description is not checked for
     * duplicates.
     */
    public void updateCustomerContactMode(DbSession session, CustomerContactMode contactMode) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.check(session, 0);
            contactMode.validate();
            // An empty short name is still checked here, so a second mode with a blank NombreCorto
            // is rejected like any other duplicate.
            if (recordExists(session, "SELECT * FROM ModoContactoCliente WHERE NombreCorto=? AND Id<>" + contactMode.id, new String[] {contactMode.shortName})) {
                throw new AppException("YA EXISTE otro Modo de Contacto con ese NOMBRE CORTO. No se puede modificar.");
            }
            executeStatement(session, "UPDATE ModoContactoCliente SET NombreCorto=?, descripcion=?, Inactivo=" + contactMode.inactive + " WHERE Id=" + contactMode.id, new String[] {contactMode.shortName, contactMode.description});
            DbHelper.close(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public int addCustomerContactMode(DbSession session, CustomerContactMode contactMode) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.check(session, 0);
            contactMode.validate();
            if (recordExists(session, "SELECT * FROM ModoContactoCliente WHERE NombreCorto=?", new String[] {contactMode.shortName})) {
                throw new AppException("YA EXISTE un modo de contacto con ese NOMBRE CORTO. No se puede agregar.");
            }
            // The id is taken from DbHelper.nextId and stored on the passed object before the
            // INSERT, so the returned value and contactMode.id agree.
            contactMode.id = DbHelper.nextId(session, "ModoContactoCliente");
            executeStatement(session, "INSERT INTO ModoContactoCliente (id, nombreCorto, descripcion, inactivo) VALUES (" + contactMode.id + ", ?, ?, " + contactMode.inactive + ")", new String[] {contactMode.shortName, contactMode.description});
            DbHelper.close(session);
            return contactMode.id;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public void deleteCustomerContactMode(DbSession session, int id) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.check(session, 0);
            // Any ContactoConClienteCobranza row whose idModo equals this id blocks the delete; in
            // that case the mode can only be made inactive.
            if (DbHelper.exists(session, "SELECT * FROM ContactoConClienteCobranza WHERE idModo=" + id)) {
                throw new AppException("Hay contactos efectuados asociados al Modo. No se puede eliminar, s\u00f3lo dejar inactivo.");
            }
            DbHelper.executeUpdate(session, "DELETE FROM ModoContactoCliente WHERE Id=" + id);
            DbHelper.close(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * Binds strings by position starting at index 1; the params length must equal the number of ?
     * placeholders.
     */
    private static PreparedStatement prepare(DbSession session, String sql, String[] params) throws SQLException {
        PreparedStatement statement = DbHelper.getConnection(session).prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setString(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * True when the query returns any row. The statement is closed in finally even if executeQuery
     * throws.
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
     * Runs the update and discards the affected row count, so an unmatched Id is not reported.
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
