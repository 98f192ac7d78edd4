/*
 * Lists, reads, creates, updates and deletes Sustrato rows. Each public method runs one unit of
 * work on the DbSession, opening it or beginning a transaction, then calling Permisos.check where
 * present. It then runs a static helper or inline SQL and closes or commits, passing any exception
 * to DbUtil.handleError and throwing what it returns. Names are kept unique by a bound-parameter
 * SELECT that runs in the same transaction before each insert or update. Deletion is refused while
 * an OrdenTrabajo row refers to the substrate.
 */
package facturacion.servidor;

import facturacion.ent.Constantes;
import facturacion.ent.Sustrato;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DbUtil;
import reutil.Permisos;
import reutil.DbSession;
import reutil.SqlFormat;

public class SustratoDao {

    public Vector<Sustrato> listSustratos(DbSession dapp, int filtro) throws AppException {
        try {
            DbUtil.open(dapp);
            Permisos.check(dapp, 0);
            Vector<Sustrato> resp = loadSustratos(dapp, filtro);
            DbUtil.close(dapp);
            return resp;
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * Always leaves out rows with id 0 or below. FILTRO_NO_INACTIVOS adds Inactivo=0 and
     * FILTRO_INACTIVOS adds Inactivo=1; any other value lists all rows. Results are ordered by
     * Nombre. getInt reads a NULL idProductoES as 0, while getBigDecimal keeps a NULL quantity as
     * null.
     */
    static Vector<Sustrato> loadSustratos(DbSession dapp, int filtro) throws SQLException {
        Vector<Sustrato> resp = new Vector<Sustrato>();
        Statement stmt = DbUtil.getConnection(dapp).createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        String sql;
        ResultSet rs;
        Sustrato tipo;
        sql = "SELECT * FROM Sustrato WHERE id>0 ";
        if (filtro == Constantes.FILTRO_NO_INACTIVOS) {
            sql += "AND Inactivo=0 ";
        } else if (filtro == Constantes.FILTRO_INACTIVOS) {
            sql += "AND Inactivo=1 ";
        }
        sql += "ORDER BY Nombre";
        rs = stmt.executeQuery(sql);
        while (rs.next()) {
            tipo = new Sustrato();
            tipo.id = rs.getInt("Id");
            tipo.nombre = rs.getString("Nombre");
            tipo.idProductoES = rs.getInt("idProductoES");
            tipo.cantidadProductoESxM2 = rs.getBigDecimal("cantidadProductoESxM2");
            tipo.inactivo = rs.getInt("Inactivo");
            resp.add(tipo);
        }
        stmt.close();
        return resp;
    }

    public Sustrato getSustrato(DbSession dapp, int idSustrato) throws AppException {
        try {
            DbUtil.open(dapp);
            Permisos.check(dapp, 0);
            Sustrato resp = loadSustrato(dapp, idSustrato);
            DbUtil.close(dapp);
            return resp;
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }

    }

    /**
     * Returns null when there is no row. Unlike loadSustratos, it does not skip ids of 0 or below,
     * so such rows can still be fetched by id.
     */
    static Sustrato loadSustrato(DbSession dapp, int idSustrato) throws SQLException {
        Sustrato resp;
        Statement stmt = DbUtil.getConnection(dapp).createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        String sql;
        ResultSet rs;
        sql = "SELECT * FROM Sustrato WHERE Id=" + idSustrato;
        rs = stmt.executeQuery(sql);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        resp = new Sustrato();
        resp.id = rs.getInt("id");
        resp.nombre = rs.getString("nombre");
        resp.idProductoES = rs.getInt("idProductoES");
        resp.cantidadProductoESxM2 = rs.getBigDecimal("cantidadProductoESxM2");
        resp.inactivo = rs.getInt("inactivo");
        stmt.close();
        return resp;
    }

    /**
     * Unlike getSustrato, this does no Permisos.check. It returns null when the id has no row.
     */
    public String getNombreSustrato(DbSession dapp, int idSustrato) throws AppException {
        try {
            DbUtil.open(dapp);
            String resp = loadNombreSustrato(dapp, idSustrato);
            DbUtil.commit(dapp);
            return resp;
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }

    }

    static String loadNombreSustrato(DbSession dapp, int idSustrato) throws SQLException {
        String resp;
        Statement stmt = DbUtil.getConnection(dapp).createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        String sql;
        ResultSet rs;
        sql = "SELECT Nombre FROM Sustrato WHERE Id=" + idSustrato;
        rs = stmt.executeQuery(sql);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        resp = rs.getString("Nombre");
        stmt.close();
        return resp;
    }

    /**
     * Refuses a name that any existing row already has and returns the new id. The check and the
     * insert share one transaction.
     */
    public int addSustrato(DbSession dapp, Sustrato sustrato) throws AppException {
        try {
            DbUtil.beginTransaction(dapp);
            Permisos.check(dapp, 0);
            sustrato.normalize();
            String sql;
            sql = "SELECT nombre FROM Sustrato WHERE nombre=?";
            if (existsWithText(dapp, sql, sustrato.nombre)) {
                throw new AppException("YA EXISTE un registro con ese NOMBRE."
                        + " No se puede agregar.");
            }
            int resp = insertSustrato(dapp, sustrato);
            DbUtil.commit(dapp);
            return resp;
        } catch (Exception e) {
            throw DbUtil.handleError(dapp, e);
        }
    }

    /**
     * Overwrites sustrato.id with DbUtil.nextId. idProductoES is passed through
     * SqlFormat.nullIfZero before it goes into the SQL. cantidadProductoESxM2 is concatenated
     * directly, so a null BigDecimal appears as the text null. Only nombre is bound as a
     * parameter.
     */
    static int insertSustrato(DbSession dapp, Sustrato sustrato) throws SQLException {
        sustrato.id = DbUtil.nextId(dapp, "Sustrato");
        String sql;
        sql = "INSERT INTO Sustrato (id, nombre, inactivo, idProductoES, "
                + "cantidadProductoESxM2) VALUES ("
                + sustrato.id + ", ?"
                + ", " + sustrato.inactivo
                + ", " + SqlFormat.nullIfZero((long) sustrato.idProductoES)
                + ", " + sustrato.cantidadProductoESxM2 + ")";
        executeWithText(dapp, sql, sustrato.nombre);
        return sustrato.id;
    }

    /**
     * Binds the single string to placeholder 1 and runs an update. The statement is closed in
     * finally.
     */
    private static void executeWithText(DbSession dapp, String sql, String value) throws SQLException {
        PreparedStatement ps = DbUtil.getConnection(dapp).prepareStatement(sql);
        try {
            ps.setString(1, value);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Returns true when the query yields at least one row; only the first row is looked at. The
     * ResultSet is released when the statement is closed.
     */
    private static boolean existsWithText(DbSession dapp, String sql, String value) throws SQLException {
        PreparedStatement ps = DbUtil.getConnection(dapp).prepareStatement(sql);
        try {
            ps.setString(1, value);
            ResultSet rs = ps.executeQuery();
            return rs.next();
        } finally {
            ps.close();
        }
    }

    /**
     * The name check excludes the row itself (id<>sustrato.id). So saving with an unchanged name
     * passes, but taking another row's name fails. If no row has sustrato.id, the UPDATE changes
     * nothing and still commits.
     */
    public void updateSustrato(DbSession dapp, Sustrato sustrato) throws AppException {
        try {
            DbUtil.beginTransaction(dapp);
            Permisos.check(dapp, 0);
            sustrato.normalize();
            String sql;
            sql = "SELECT nombre FROM Sustrato WHERE nombre=?"
                    + " AND id<>" + sustrato.id;
            if (existsWithText(dapp, sql, sustrato.nombre)) {
                throw new AppException("YA EXISTE otro registro con ese NOMBRE."
                        + " No se puede modificar.");
            }
            sql = "UPDATE Sustrato SET "
                + "nombre=?, "
                + "idProductoES=" + SqlFormat.nullIfZero((long) sustrato.idProductoES) + ", "
                + "cantidadProductoESxM2=" + sustrato.cantidadProductoESxM2 + ", "
                + "inactivo=" + sustrato.inactivo + " "
                + "WHERE id=" + sustrato.id;
            executeWithText(dapp, sql, sustrato.nombre);
            DbUtil.commit(dapp);
        } catch (Exception ex) {
            throw DbUtil.handleError(dapp, ex);
        }
    }

    /**
     * Refuses deletion while any OrdenTrabajo row refers to the id and tells the user to mark it
     * inactive instead. An unknown id deletes nothing and still commits.
     */
    public void deleteSustrato(DbSession dapp, int idSustrato) throws AppException {
        try {
            DbUtil.beginTransaction(dapp);
            Permisos.check(dapp, 0);
            String sql;
            sql = "SELECT idSustrato FROM OrdenTrabajo "
                  + "WHERE idSustrato=" + idSustrato;
            if (DbUtil.exists(dapp, sql)) {
                throw new AppException("El sustrato se relaciona con órdenes de trabajo."
                            + " No se puede eliminar, sólo dejar inactivo.");
            }
            sql = "DELETE FROM Sustrato WHERE id=" + idSustrato;
            DbUtil.execute(dapp, sql);
            DbUtil.commit(dapp);
        } catch (Exception ex) {
            throw DbUtil.handleError(dapp, ex);
        }
    }
}
