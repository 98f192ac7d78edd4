/*
 * Serves the Retencion table: listing as a DataTable, lookup by id or by code, and insert, update
 * and delete with integrity checks. Public methods wrap a DbHelper read or write block with a
 * permission check and pass every exception to DbHelper.handleError, while the static helpers only
 * run SQL on the already open session. Inserts and updates reject a description or a non-empty
 * code already used by another retencion, and a code already used in Impuesto. Updates refuse to
 * change a code in a fixed standard list. Deletes refuse to remove such a retencion, or any
 * retencion still referenced elsewhere.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.Retencion;
import reutil.AppException;
import reutil.CodeValidator;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

/**
 * Data Access Object for {@link facturacion.ent.Retencion}.
 * <p>
 * Every public method takes the caller's {@link reutil.DbSession}; errors are
 * reported as {@link reutil.AppException}.
 */
public class RetencionDao {

    /** Returns all retenciones, optionally filtered by status. */
    public DataTable listRetenciones(DbSession session, int situacion) throws AppException {
        // The permission check runs inside the read block, so a refusal also goes through
        // handleError.
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            DataTable tabla = queryRetenciones(session, situacion);
            DbHelper.end(session);
            return tabla;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Any situacion other than ACTIVOS or INACTIVOS adds no WHERE clause, so every row is
     * returned. Rows are always sorted by descripcion.
     */
    static DataTable queryRetenciones(DbSession session, int situacion) throws java.sql.SQLException {
        DataTable tabla = new DataTable();
        Statement stmt = DbHelper.createStatement(session);
        String sql = "SELECT a.id, a.codigoSII, a.nombre, a .descripcion FROM Retencion a ";
        if (situacion == DocumentType.ACTIVOS)
            sql += "WHERE a.inactivo=0 ";
        else if (situacion == DocumentType.INACTIVOS)
            sql += "WHERE a.inactivo=1 ";
        sql += "ORDER BY descripcion";
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
            Vector fila = new Vector();
            // Row layout is id, codigoSII, nombre, descripcion. Column 0 becomes the key column
            // below, and the three headers label the remaining columns.
            fila.add(Integer.valueOf(rs.getInt("Id")));
            fila.add(rs.getString("codigoSII"));
            fila.add(rs.getString("nombre"));
            fila.add(rs.getString("descripcion"));
            tabla.addRow(fila);
        }
        tabla.setKeyColumn(0, "Id");
        tabla.setHeaders(new String[] { "Cód.SII", "Nombre", "Descripción" });
        stmt.close();
        return tabla;
    }

    public Retencion getRetencion(DbSession session, int idRetencion) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            Retencion ret = findRetencion(session, idRetencion);
            DbHelper.end(session);
            return ret;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Returns null when no row has that Id. Otherwise it copies the columns and takes id from the
     * argument rather than from the row.
     */
    static Retencion findRetencion(DbSession session, int idRetencion) throws java.sql.SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT * FROM Retencion WHERE Id=" + idRetencion);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        Retencion ret = new Retencion();
        ret.id = idRetencion;
        ret.codigoSII = rs.getString("CodigoSII");
        ret.nombre = rs.getString("Nombre");
        ret.porcentaje = rs.getBigDecimal("Porcentaje");
        ret.descripcion = rs.getString("Descripcion");
        stmt.close();
        return ret;
    }

    /**
     * Resolves the code to an id with one query and then reloads the full row through
     * findRetencion. Returns null when no row has that code.
     */
    static Retencion findRetencionByCodigo(DbSession session, String codigoSII) throws java.sql.SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT id FROM Retencion WHERE codigoSII=" + SqlFormat.stringLiteral(codigoSII));
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        int idRet = rs.getInt("id");
        stmt.close();
        return findRetencion(session, idRet);
    }

    public String getDescripcionByCodigo(DbSession session, String codigoSII) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            // The code is passed through Util.normalize before the lookup, so it is compared to
            // stored codes only in its normalized form.
            String des = findDescripcionByCodigo(session, Util.normalize(codigoSII));
            DbHelper.end(session);
            return des;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Compares the code exactly as given and returns the description, or null when no row matches.
     */
    static String findDescripcionByCodigo(DbSession session, String codigo) throws java.sql.SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT descripcion FROM Retencion WHERE codigoSII=" + SqlFormat.stringLiteral(codigo));
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        String des = rs.getString("descripcion");
        stmt.close();
        return des;
    }

    /** Inserts a new retencion. Returns its generated Id. */
    public int addRetencion(DbSession session, Retencion ret) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            // Validation runs before any SQL, so an invalid object never reaches the database
            // calls.
            ret.validate();
            int iRet = insertRetencion(session, ret);
            DbHelper.end(session);
            return iRet;
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    static int insertRetencion(DbSession session, Retencion ret) throws java.sql.SQLException, AppException {
        // The id is drawn from DbHelper.nextId and stored in ret.id before the duplicate checks,
        // so it is set even when a check then throws.
        ret.id = DbHelper.nextId(session, "Retencion");
        // Check duplicate descripción.
        if (DbHelper.exists(session, "SELECT * FROM Retencion WHERE Descripcion=" + SqlFormat.stringLiteral(ret.descripcion)))
            throw new AppException("Ya existe otra Retención con esa Descripción. No se puede agregar.");
        // Check duplicate código.
        if (ret.codigoSII.length() != 0) {
            if (DbHelper.exists(session, "SELECT * FROM Retencion WHERE codigoSII=" + SqlFormat.stringLiteral(ret.codigoSII)))
                throw new AppException("Ya existe una retención con ese código. No se puede agregar.");
            // Codes must also be unique across Impuesto, so a code already used by a tax is
            // rejected as well.
            if (DbHelper.exists(session, "SELECT * FROM Impuesto WHERE codigoSII=" + SqlFormat.stringLiteral(ret.codigoSII)))
                throw new AppException("Ya existe un impuesto con ese código. No se puede agregar.");
        }
        // INSERT
        DbHelper.executeUpdate(session, "INSERT INTO Retencion" +
                " (Id, CodigoSII, Nombre, Porcentaje, Descripcion)" +
                " VALUES (" + ret.id + "," + SqlFormat.stringLiteral(ret.codigoSII) + "," +
                SqlFormat.stringLiteral(ret.nombre) + "," +
                ret.porcentaje + "," + SqlFormat.stringLiteral(ret.descripcion) + ")");
        // Returns the id drawn at the start, which the caller's object also holds now.
        return ret.id;
    }

    public void updateRetencion(DbSession session, Retencion ret) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            ret.validate();
            // Re-reads the stored row so the code change can be compared with the current value. A
            // vanished row stops the update with an AppException.
            Retencion located = findRetencion(session, ret.id);
            if (located == null)
                throw new AppException("La retención referida YA NO EXISTE.");
            // Same rule as insert, but the row being edited is excluded by Id, so keeping its own
            // description passes.
            if (DbHelper.exists(session, "SELECT * FROM Retencion" +
                    " WHERE Descripcion=" + SqlFormat.stringLiteral(ret.descripcion) + " AND Id<>" + ret.id)) {
                throw new AppException("Ya existe otra Retención con esa Descripción. No se puede modificar.");
            } else if (ret.codigoSII.length() != 0 && !ret.codigoSII.equalsIgnoreCase(located.codigoSII)) {
                // The code of a standard retencion cannot be changed.
                if (located.codigoSII.length() > 0 && CodeValidator.isValid(located.codigoSII, 1)) {
                    int[] retsStandard = { 15, 30, 31, 32, 33, 34, 36, 37, 38, 39, 41, 46, 47, 48, 49, 52, 53 };
                    if (Util.contains(Integer.parseInt(located.codigoSII), retsStandard))
                        throw new AppException("No se puede eliminar una retención estándar" +
                                " (código SII: " + located.codigoSII + ")");
                }
                // Checked only after the standard-code rule, so a protected code is reported
                // first.
                if (DbHelper.exists(session, "SELECT * FROM Retencion" +
                        " WHERE CodigoSII=" + SqlFormat.stringLiteral(ret.codigoSII) + " AND Id<>" + ret.id)) {
                    throw new AppException("Ya existe otra Retención con ese Código. No se puede modificar.");
                } else if (DbHelper.exists(session, "SELECT * FROM Impuesto" +
                        " WHERE CodigoSII=" + SqlFormat.stringLiteral(ret.codigoSII))) {
                    throw new AppException("Ya existe un Impuesto con ese Código. No se puede modificar.");
                }
            }
            // Every editable column is rewritten from ret, keyed by its Id.
            DbHelper.executeUpdate(session, "UPDATE Retencion SET " +
                    "CodigoSII=" + SqlFormat.stringLiteral(ret.codigoSII) + ", " +
                    "Nombre=" + SqlFormat.stringLiteral(ret.nombre) + ", " +
                    "Porcentaje=" + ret.porcentaje + "," +
                    "Descripcion=" + SqlFormat.stringLiteral(ret.descripcion) +
                    " WHERE Id=" + ret.id);
            DbHelper.end(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

    /**
     * Checks the referencing tables in a fixed order: products, then quotation, sales and purchase
     * document details, then purchase order details. It reports the first table that has rows for
     * this id. Each check loads the matching rows and only tests whether there are any.
     */
    public void deleteRetencion(DbSession session, int idRetencion) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            // Ensure the retencion is not referenced elsewhere.
            if (DbHelper.queryRows(session, "SELECT IdRetencion FROM RetProd" +
                    " WHERE IdRetencion=" + idRetencion).size() > 0)
                throw new AppException("La retención está asignada a producto(s)." +
                        " No se puede eliminar.");
            if (DbHelper.queryRows(session, "SELECT IdRetencion FROM RetDetCot" +
                    " WHERE IdRetencion=" + idRetencion).size() > 0)
                throw new AppException("La retención está asignada a detalle(s)" +
                        " de cotización. No se puede eliminar.");
            if (DbHelper.queryRows(session, "SELECT IdRetencion FROM RetDetGV" +
                    " WHERE IdRetencion=" + idRetencion).size() > 0)
                throw new AppException("La retención está asignada a detalle(s)" +
                        " de guía(s) de venta. No se puede eliminar.");
            if (DbHelper.queryRows(session, "SELECT IdRetencion FROM RetDetNCV" +
                    " WHERE IdRetencion=" + idRetencion).size() > 0)
                throw new AppException("La retención está asignada a detalle(s)" +
                        " de nota(s) de crédito de venta. No se puede eliminar.");
            if (DbHelper.queryRows(session, "SELECT IdRetencion FROM RetDetNDV" +
                    " WHERE IdRetencion=" + idRetencion).size() > 0)
                throw new AppException("La retención está asignada a detalle(s)" +
                        " de nota(s) de débito de venta. No se puede eliminar.");
            if (DbHelper.queryRows(session, "SELECT IdRetencion FROM RetDetFCV" +
                    " WHERE IdRetencion=" + idRetencion).size() > 0)
                throw new AppException("La retención está asignada a detalle(s)" +
                        " de factura-de-compra(s) de venta. No se puede eliminar.");
            if (DbHelper.queryRows(session, "SELECT IdRetencion FROM RetDetFCC" +
                    " WHERE IdRetencion=" + idRetencion).size() > 0)
                throw new AppException("La retención está asignada a detalle(s)" +
                        " de factura-de-compra(s) de compra. No se puede eliminar.");
            if (DbHelper.queryRows(session, "SELECT IdRetencion FROM RetDetNCC" +
                    " WHERE IdRetencion=" + idRetencion).size() > 0)
                throw new AppException("La retención está asignada a detalle(s)" +
                        " de nota(s) de crédito de compra. No se puede eliminar.");
            if (DbHelper.queryRows(session, "SELECT IdRetencion FROM RetDetNDC" +
                    " WHERE IdRetencion=" + idRetencion).size() > 0)
                throw new AppException("La retención está asignada a detalle(s)" +
                        " de nota(s) de débito de compra. No se puede eliminar.");
            if (DbHelper.queryRows(session, "SELECT IdRetencion FROM RetDetOC" +
                    " WHERE IdRetencion=" + idRetencion).size() > 0)
                throw new AppException("La retención está asignada a detalle(s)" +
                        " de orden de compra. No se puede eliminar.");
            // Reached only when no reference exists. The stored code is then tested against the
            // same standard list as in updateRetencion, so both copies of the list must change
            // together.
            Retencion located = findRetencion(session, idRetencion);
            // No se puede eliminar una retención estándar.
            if (located.codigoSII.length() > 0 && CodeValidator.isValid(located.codigoSII, 1)) {
                int[] retsStandard = { 15, 30, 31, 32, 33, 34, 36, 37, 38, 39, 41, 46, 47, 48, 49, 52, 53 };
                if (Util.contains(Integer.parseInt(located.codigoSII), retsStandard))
                    throw new AppException("No se puede eliminar una retención estándar" +
                            " (código SII: " + located.codigoSII + ")");
            }
            // DELETE
            DbHelper.executeUpdate(session, "DELETE FROM Retencion WHERE Id=" + idRetencion);
            DbHelper.end(session);
        } catch (Exception e) {
            throw DbHelper.handleError(session, e);
        }
    }

}
