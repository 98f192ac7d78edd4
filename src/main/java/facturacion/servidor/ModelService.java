/*
 * Reads and maintains product models in the Modelo table, each tied to a brand through IdMarca.
 * Public methods open the session (read-only for lookups), run Permisos.check, call a static
 * helper and close, passing any exception to DbHelper.wrapException. A model name must be unique
 * within its brand, so add and update check name plus IdMarca before writing, and findModelByName
 * looks a model up by that same pair. A model cannot be deleted while any Producto row refers to
 * it.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import facturacion.ent.Model;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class ModelService {
    public Vector listModels(DbSession ds, int idMarca, int inactivo) throws AppException {
        try {
            DbHelper.openReadOnly(ds);
            Permisos.check(ds, 0);
            Vector models = queryModels(ds, idMarca, inactivo);
            DbHelper.close(ds);
            return models;
        } catch (Exception e) {
            throw DbHelper.wrapException(ds, e);
        }
    }

    static Vector queryModels(DbSession ds, int idMarca, int inactivo) throws SQLException {
        Statement statement = DbHelper.getConnection(ds).createStatement(1004, 1007);
        // The a.id>=0 condition lets every optional filter start with AND, and it also keeps rows
        // with a negative id out of the list.
        String sql = "SELECT * FROM Modelo a WHERE a.id>=0 ";
        // -1 means any brand
        if (idMarca != -1) {
            sql += "AND a.idMarca=" + idMarca + " ";
        }
        // Example: idMarca=3 with ACTIVE_ONLY builds SELECT * FROM Modelo a WHERE a.id>=0 AND
        // a.idMarca=3 AND a.inactivo=0 ORDER BY a.nombre, a.idMarca. Any inactivo value other than
        // the two constants adds no condition.
        if (inactivo == DocumentType.ACTIVE_ONLY) {
            sql += "AND a.inactivo=0 ";
        } else if (inactivo == DocumentType.INACTIVE_ONLY) {
            sql += "AND a.inactivo=1 ";
        }
        // Ordering by name first, then brand, places models that share a name across brands next
        // to each other.
        sql += "ORDER BY a.nombre, a.idMarca";
        ResultSet rs = statement.executeQuery(sql);
        Vector models = new Vector();
        while (rs.next()) {
            Model model = new Model();
            model.id = rs.getInt("Id");
            model.name = rs.getString("Nombre");
            model.brandId = rs.getInt("IdMarca");
            model.inactive = rs.getInt("Inactivo");
            models.add(model);
        }
        statement.close();
        return models;
    }

    public Model getModel(DbSession ds, int idModelo) throws AppException {
        try {
            DbHelper.openReadOnly(ds);
            Permisos.check(ds, 0);
            Model model = findModel(ds, idModelo);
            DbHelper.close(ds);
            return model;
        } catch (Exception e) {
            throw DbHelper.wrapException(ds, e);
        }
    }

    /**
     * This lookup has no id>=0 condition, so any id in the table is returned; null means no row.
     */
    static Model findModel(DbSession ds, int id) throws SQLException {
        Statement statement = DbHelper.getConnection(ds).createStatement(1004, 1007);
        ResultSet rs = statement.executeQuery("SELECT * FROM Modelo WHERE Id=" + id);
        if (!rs.next()) {
            statement.close();
            return null;
        }
        Model model = new Model();
        model.id = id;
        model.name = rs.getString("Nombre");
        model.brandId = rs.getInt("IdMarca");
        model.inactive = rs.getInt("Inactivo");
        statement.close();
        return model;
    }

    /**
     * Finds the id by name within one brand, then loads the full row through findModel while the
     * first statement is still open. Only the first matching row is used, and null is returned
     * when none matches.
     */
    static Model findModelByName(DbSession ds, String nombreModelo, int marcaID) throws SQLException {
        PreparedStatement statement = DbHelper.getConnection(ds).prepareStatement("SELECT id FROM Modelo WHERE nombre=? AND idMarca=" + marcaID, 1004, 1007);
        statement.setString(1, nombreModelo);
        ResultSet rs = statement.executeQuery();
        if (!rs.next()) {
            statement.close();
            return null;
        }
        Model model = findModel(ds, rs.getInt("id"));
        statement.close();
        return model;
    }

    public String getModelName(DbSession session, int idModelo) throws AppException {
        try {
            DbHelper.openReadOnly(session);
            Permisos.check(session, 0);
            String name = queryModelName(session, idModelo);
            DbHelper.close(session);
            return name;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static String queryModelName(DbSession session, int idModelo) throws SQLException {
        Statement statement = DbHelper.getConnection(session).createStatement(1004, 1007);
        ResultSet rs = statement.executeQuery("SELECT Nombre FROM Modelo WHERE Id=" + idModelo);
        if (!rs.next()) {
            statement.close();
            return null;
        }
        String nombre = rs.getString("Nombre");
        statement.close();
        return nombre;
    }

    public void updateModel(DbSession session, Model model) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.check(session, 0);
            model.validate();
            // The check uses the new brandId and excludes this Id, so moving a model to another
            // brand fails when that brand already has a model of the same name.
            if (recordExists(session, "SELECT * FROM Modelo WHERE Nombre=? AND IdMarca=" + model.brandId + " AND Id<>" + model.id, new String[] {model.name})) {
                throw new AppException("Ya existe otro Modelo de la Marca con ese Nombre. No se puede modificar.");
            }
            // Only the name is bound as a parameter; brand, inactive flag and id are written into
            // the SQL as numbers.
            executeStatement(session, "UPDATE Modelo SET Nombre=?, IdMarca=" + model.brandId + ", Inactivo=" + model.inactive + " WHERE Id=" + model.id, new String[] {model.name});
            DbHelper.close(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    public void deleteModel(DbSession session, int id) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.check(session, 0);
            // Fetches the matching IdModelo values and refuses the delete when that list is
            // non-empty.
            if (DbHelper.queryList(session, "SELECT IdModelo FROM Producto WHERE IdModelo=" + id).size() > 0) {
                throw new AppException("Hay producto(s) del Modelo. No se puede eliminar.");
            }
            DbHelper.executeUpdate(session, "DELETE FROM Modelo WHERE Id=" + id);
            DbHelper.close(session);
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    /**
     * After validation and the name-within-brand check, insertModel stores the new id on model,
     * which is the value this method returns.
     */
    public int addModel(DbSession session, Model model) throws AppException {
        try {
            DbHelper.open(session);
            Permisos.check(session, 0);
            model.validate();
            if (recordExists(session, "SELECT * FROM Modelo WHERE Nombre=? AND IdMarca=" + model.brandId, new String[] {model.name})) {
                throw new AppException("YA EXISTE un Modelo de la Marca con ese NOMBRE. No se puede agregar.");
            }
            insertModel(session, model);
            DbHelper.close(session);
            return model.id;
        } catch (Exception e) {
            throw DbHelper.wrapException(session, e);
        }
    }

    static void insertModel(DbSession session, Model model) throws SQLException {
        // The id is written onto the passed Model before the INSERT, so callers see it afterwards.
        model.id = DbHelper.nextId(session, "Modelo");
        executeStatement(session, "INSERT INTO Modelo (Id, Nombre, IdMarca, Inactivo) VALUES (" + model.id + ",?," + model.brandId + "," + model.inactive + ")", new String[] {model.name});
    }

    /**
     * Binds each param as a string at positions 1 to n, matching the ? placeholders in order.
     */
    private static PreparedStatement prepare(DbSession session, String sql, String[] params) throws SQLException {
        PreparedStatement statement = DbHelper.getConnection(session).prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setString(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * True if at least one row matches; the statement is closed in finally.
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
     * Ignores the affected row count, so updating a missing Id completes without error here.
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
