/*
 * Lists, reads, adds, updates and deletes carrier companies in the EmpresaTransporte table. Each
 * public method opens a DbHelper read or write scope, checks permission level 0, and sends any
 * exception through DbHelper.handleException. The static query helpers run on a scope the caller
 * already holds. Adding or updating a carrier is refused when its name or short name is already
 * taken, and deleting one is refused while dispatch guides or invoices still reference it. Text
 * values are bound through prepare, while ids and the inactive flag are placed directly in the
 * SQL.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import facturacion.ent.TransportCompany;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class TransportCompanyRepository {

    /**
     * Wraps queryTransportCompanies in a read scope with a permission check, and returns the same
     * Vector it produces.
     */
    public Vector listTransportCompanies(DbSession session, int filter) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            Vector<TransportCompany> companies = queryTransportCompanies(session, filter);
            DbHelper.finish(session);
            return companies;
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * The filter chooses the WHERE clause. ACTIVE keeps Inactiva=0, INACTIVE keeps Inactiva=1, and
     * any other value returns every row. Example: INACTIVE builds "SELECT * FROM EmpresaTransporte
     * WHERE Inactiva=1 ORDER BY Nombre". An empty table gives an empty Vector, not null.
     */
    static Vector queryTransportCompanies(DbSession session, int filter) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        String sql = "SELECT * FROM EmpresaTransporte ";
        if (filter == DocumentType.ACTIVE)
            sql += "WHERE Inactiva=0 ";
        else if (filter == DocumentType.INACTIVE)
            sql += "WHERE Inactiva=1 ";
        sql += "ORDER BY Nombre";
        ResultSet rs = stmt.executeQuery(sql);
        Vector<TransportCompany> companies = new Vector<TransportCompany>();
        while (rs.next()) {
            TransportCompany tc = new TransportCompany();
            tc.id = rs.getInt("Id");
            tc.name = rs.getString("Nombre");
            tc.shortName = rs.getString("NombreCorto");
            tc.inactive = rs.getInt("Inactiva");
            companies.add(tc);
        }
        stmt.close();
        return companies;
    }

    /**
     * Returns null when no row has the given id. On both paths the statement is closed and the
     * scope is finished before returning.
     */
    public TransportCompany getTransportCompany(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            Statement stmt = DbHelper.createStatement(session);
            ResultSet rs = stmt.executeQuery("SELECT * FROM EmpresaTransporte WHERE Id=" + id);
            if (!rs.next()) {
                stmt.close();
                DbHelper.finish(session);
                return null;
            }
            TransportCompany tc = new TransportCompany();
            tc.id = rs.getInt("Id");
            tc.name = rs.getString("Nombre");
            tc.shortName = rs.getString("NombreCorto");
            tc.inactive = rs.getInt("Inactiva");
            stmt.close();
            DbHelper.finish(session);
            return tc;
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * Returns null both for an unknown id and for a carrier whose Nombre is NULL, so callers
     * cannot tell these two cases apart.
     */
    public String getTransportCompanyName(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginRead(session);
            Permisos.check(session, 0);
            String name = queryTransportCompanyName(session, id);
            DbHelper.finish(session);
            return name;
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * This is the bare lookup behind getTransportCompanyName, so the caller must hold an open
     * scope.
     */
    static String queryTransportCompanyName(DbSession session, int id) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT Nombre FROM EmpresaTransporte WHERE Id=" + id);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        String name = rs.getString("Nombre");
        stmt.close();
        return name;
    }

    /**
     * Works like queryTransportCompanyName but reads NombreCorto, again returning null when the id
     * is unknown.
     */
    static String queryTransportCompanyShortName(DbSession session, int id) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        ResultSet rs = stmt.executeQuery("SELECT NombreCorto FROM EmpresaTransporte WHERE Id=" + id);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        String name = rs.getString("NombreCorto");
        stmt.close();
        return name;
    }

    /**
     * validate() runs first, and then the new id is stored in tc.id before the duplicate checks.
     * As a result, tc carries the new id even when a check then throws. Both checks compare exact
     * bound values.
     */
    public int addTransportCompany(DbSession session, TransportCompany tc) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            tc.validate();
            tc.id = DbHelper.nextId(session, "EmpresaTransporte");
            if (existsWith(session, "SELECT * FROM EmpresaTransporte WHERE Nombre=?", tc.name))
                throw new AppException("YA EXISTE una empresa transporte con ese NOMBRE. No se puede agregar.");
            if (existsWith(session, "SELECT * FROM EmpresaTransporte WHERE NombreCorto=?", tc.shortName))
                throw new AppException("YA EXISTE una empresa transporte con ese NOMBRE CORTO. No se puede agregar.");
            executeWith(session, "INSERT INTO EmpresaTransporte (Id, Nombre, NombreCorto, Inactiva) VALUES ("
                    + tc.id + ",?,?," + tc.inactive + ")", tc.name, tc.shortName);
            DbHelper.finish(session);
            return tc.id;
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    public void updateTransportCompany(DbSession session, TransportCompany tc) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            tc.validate();
            // The record's own id is excluded, so saving a carrier with its names unchanged
            // passes. Example: updating id 4 to the name "Norte" fails only if some other id
            // already has the name "Norte".
            if (existsWith(session, "SELECT * FROM EmpresaTransporte WHERE Nombre=? AND id<>" + tc.id, tc.name))
                throw new AppException("YA EXISTE otra empresa transporte con ese NOMBRE. No se puede modificar.");
            if (existsWith(session, "SELECT * FROM EmpresaTransporte WHERE NombreCorto=? AND id<>" + tc.id, tc.shortName))
                throw new AppException("YA EXISTE otra empresa transporte con ese NOMBRE CORTO. No se puede modificar.");
            // An id that matches no row updates nothing and raises no error, because the update
            // count is not checked.
            executeWith(session, "UPDATE EmpresaTransporte SET Nombre=?, nombreCorto=?, inactiva=" + tc.inactive
                    + " WHERE Id=" + tc.id, tc.name, tc.shortName);
            DbHelper.finish(session);
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * The delete is refused if any GuiaV or FacturaV row references the id. An unknown id passes
     * both checks and deletes nothing.
     */
    public void deleteTransportCompany(DbSession session, int id) throws AppException {
        try {
            DbHelper.beginWrite(session);
            Permisos.check(session, 0);
            if (DbHelper.exists(session, "SELECT numero FROM GuiaV WHERE TR_idEmpresaTransporte=" + id))
                throw new AppException("Existen guías de despacho que referencian a esta empresa de transporte. No se puede eliminar.");
            if (DbHelper.exists(session, "SELECT numero FROM FacturaV WHERE TR_idEmpresaTransporte=" + id))
                throw new AppException("Existen facturas que referencian a esta empresa de transporte. No se puede eliminar.");
            DbHelper.execute(session, "DELETE FROM EmpresaTransporte WHERE Id=" + id);
            DbHelper.finish(session);
        } catch (Exception ex) {
            throw DbHelper.handleException(session, ex);
        }
    }

    /**
     * Returns true when the query yields at least one row. Closing ps in finally also closes its
     * ResultSet.
     */
    private static boolean existsWith(DbSession session, String sql, String... params) throws SQLException {
        PreparedStatement ps = prepare(session, sql, params);
        try {
            return ps.executeQuery().next();
        } finally {
            ps.close();
        }
    }

    /**
     * Runs the bound statement as an update and always closes it, whatever the outcome. The
     * affected-row count is ignored.
     */
    private static void executeWith(DbSession session, String sql, String... params) throws SQLException {
        PreparedStatement ps = prepare(session, sql, params);
        try {
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Gets the session connection through a short-lived Statement, closed in finally, and binds
     * each param as a string in order. The caller owns the returned statement and must close it;
     * both existsWith and executeWith do so in finally.
     */
    private static PreparedStatement prepare(DbSession session, String sql, String... params) throws SQLException {
        Statement stmt = DbHelper.createStatement(session);
        PreparedStatement ps;
        try {
            ps = stmt.getConnection().prepareStatement(sql);
        } finally {
            stmt.close();
        }
        for (int i = 0; i < params.length; i++)
            ps.setString(i + 1, params[i]);
        return ps;
    }
}
