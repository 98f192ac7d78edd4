/*
 * Reads and maintains SubCategoria rows, each tied to a category by idCategoria and mapped onto
 * facturacion.ent.Category objects. The static helpers run queries on a session the caller has
 * already opened. The public methods open the session for reading or writing, check permission 0
 * (getFullName skips the check), call the helpers and release the session. Names must be unique
 * within a category on add and rename, and a subcategory cannot be deleted while any ProdSubCat
 * row refers to it.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.util.Vector;

import reutil.AppException;
import reutil.DbSession;

public class SubCategoryService {
    /**
     * Returns every subcategory of one category ordered by Nombre, or an empty Vector when there
     * are none. idCategoria is copied from the argument rather than read from the row.
     */
    static Vector listByCategory(reutil.DbSession session, int idCategoria) throws java.sql.SQLException {
        Vector lista = new Vector();
        java.sql.Statement stmt = reutil.DbHelper.getConnection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        java.sql.ResultSet rs = stmt.executeQuery("SELECT * FROM SubCategoria WHERE IdCategoria=" + idCategoria + " ORDER BY Nombre");

        while (rs.next()) {
            facturacion.ent.Category sub = new facturacion.ent.Category();
            sub.id = rs.getInt("Id");
            sub.nombre = rs.getString("Nombre");
            sub.idCategoria = idCategoria;
            lista.add(sub);
        }
        stmt.close();

        return lista;
    }

    /**
     * Returns null when no subcategory has that id.
     */
    public facturacion.ent.Category getSubCategory(reutil.DbSession session, int id) throws AppException {
        try {
            reutil.DbHelper.openForRead(session);
            reutil.Permisos.checkPermission(session, 0);
            facturacion.ent.Category sub = findSubCategory(session, id);
            reutil.DbHelper.release(session);
            return sub;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(session, ex);
        }
    }

    static facturacion.ent.Category findSubCategory(reutil.DbSession session, int id) throws java.sql.SQLException {
        java.sql.Statement stmt = reutil.DbHelper.getConnection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        java.sql.ResultSet rs = stmt.executeQuery("SELECT * FROM SubCategoria WHERE Id=" + id);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        facturacion.ent.Category sub = new facturacion.ent.Category();
        sub.id = rs.getInt("Id");
        sub.nombre = rs.getString("Nombre");
        sub.idCategoria = rs.getInt("idCategoria");
        stmt.close();
        return sub;
    }

    /**
     * Finds the subcategory of the category whose name is exactly "* sin clasificar *", or returns
     * null when that category has none.
     */
    static facturacion.ent.Category findUnclassified(DbSession session, int idCategoria) throws java.sql.SQLException {
        java.sql.Statement stmt = reutil.DbHelper.createStatement(session);
        java.sql.ResultSet rs = stmt.executeQuery("SELECT * FROM SubCategoria WHERE IdCategoria="
                + idCategoria + " AND Nombre='" + "* sin clasificar *" + "'");
        if (!rs.next()) {
            stmt.close();
            return null;
        }

        facturacion.ent.Category sub = new facturacion.ent.Category();
        sub.id = rs.getInt("Id");
        sub.nombre = rs.getString("Nombre");
        sub.idCategoria = idCategoria;
        stmt.close();
        return sub;
    }

    /**
     * Uses two queries: the first finds the id by exact name within the category, then
     * findSubCategory loads the full row. It returns null when the name is not found.
     */
    static facturacion.ent.Category findByName(reutil.DbSession session, String nombre, int idCategoria) throws java.sql.SQLException {
        java.sql.Statement stmt = reutil.DbHelper.createStatement(session);

        java.sql.ResultSet rs = stmt.executeQuery("SELECT id FROM SubCategoria WHERE nombre=" + reutil.SqlFormat.formatString(nombre)
                + " AND idCategoria=" + idCategoria);

        if (!rs.next()) {
            stmt.close();
            return null;
        }
        int id = rs.getInt("Id");
        stmt.close();

        return findSubCategory(session, id);
    }

    public String getFullName(DbSession session, int id) throws AppException {
        try {
            reutil.DbHelper.openForRead(session);
            String nombreCompleto = buildFullName(session, id);
            reutil.DbHelper.release(session);
            return nombreCompleto;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(session, ex);
        }
    }

    /**
     * Joins the category and subcategory names, so category "Bebidas" with subcategory "Jugos"
     * gives "Bebidas -> Jugos". It returns null when the subcategory id does not exist.
     */
    static String buildFullName(DbSession session, int id) throws java.sql.SQLException {
        facturacion.ent.Category sub = findSubCategory(session, id);
        if (sub == null) {
            return null;
        }
        facturacion.ent.Category2 categoria = CategoryStore.findCategoryById(session, sub.idCategoria);
        return categoria.nombre + " -> " + sub.nombre;
    }

    /**
     * Refuses a name already used in the same category, then inserts the row and returns the id
     * that insertSubCategory assigned.
     */
    public int addSubCategory(DbSession session, facturacion.ent.Category sub) throws AppException {
        try {
            reutil.DbHelper.openForWrite(session);
            reutil.Permisos.checkPermission(session, 0);
            sub.validate();

            if (reutil.DbHelper.exists(session, "SELECT * FROM SubCategoria WHERE Nombre=" + reutil.SqlFormat.formatString(sub.nombre)
                    + " AND idCategoria=" + sub.idCategoria)) {
                throw new AppException("Ya existe una SubCategoría con ese Nombre en la Categoría. No se puede agregar.");
            }
            insertSubCategory(session, sub);
            reutil.DbHelper.release(session);

            return sub.id;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(session, ex);
        }
    }

    /**
     * Takes the id from DbHelper.nextId, stores it in the object and also returns it.
     */
    static int insertSubCategory(reutil.DbSession session, facturacion.ent.Category sub) throws java.sql.SQLException {
        sub.id = reutil.DbHelper.nextId(session, "SubCategoria");
        reutil.DbHelper.executeUpdate(session, "INSERT INTO SubCategoria (Id, Nombre, idCategoria)"
                + " VALUES (" + sub.id + "," + reutil.SqlFormat.formatString(sub.nombre) + "," + sub.idCategoria + ")");
        return sub.id;
    }

    public void updateSubCategory(DbSession session, facturacion.ent.Category sub) throws AppException {
        try {
            reutil.DbHelper.openForWrite(session);
            reutil.Permisos.checkPermission(session, 0);
            sub.validate();

            // The Id<> condition leaves the row itself out of the check, so saving a subcategory
            // with its current name still passes.
            if (reutil.DbHelper.exists(session, "SELECT * FROM SubCategoria WHERE Nombre=" + reutil.SqlFormat.formatString(sub.nombre)
                    + " AND idCategoria=" + sub.idCategoria + " AND Id<>" + sub.id)) {
                throw new AppException("Ya existe otra SubCategoría con ese Nombre en la Categoría. No se puede modificar.");
            }
            // Only Nombre changes; the idCategoria in the object is used for the duplicate check
            // but is not written.
            reutil.DbHelper.executeUpdate(session, "UPDATE SubCategoria SET Nombre=" + reutil.SqlFormat.formatString(sub.nombre) + " WHERE Id=" + sub.id);
            reutil.DbHelper.release(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(session, ex);
        }
    }

    public void deleteSubCategory(DbSession session, int id) throws AppException {
        try {
            reutil.DbHelper.openForWrite(session);
            reutil.Permisos.checkPermission(session, 0);

            // Any product still linked to this subcategory blocks the delete before the row is
            // touched.
            if (reutil.DbHelper.queryRows(session, "SELECT * FROM ProdSubCat WHERE IdSubCategoria=" + id).size() > 0) {
                throw new AppException("Hay productos en la sub-categoría. No se puede eliminar.");
            }
            reutil.DbHelper.executeUpdate(session, "DELETE FROM SubCategoria WHERE Id=" + id);
            reutil.DbHelper.release(session);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(session, ex);
        }
    }
}
