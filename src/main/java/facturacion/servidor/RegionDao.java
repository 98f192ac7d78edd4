/*
 * Reads and maintains regions in the Region table, each with an id, a number, a name and an
 * inactive flag. Public methods follow one pattern: open a read or write on the DbSession, call
 * Permisos.check, run the SQL, then DbHelper.end, with any exception passed to
 * DbHelper.handleError and its result thrown. Inserts and updates keep both name and number unique
 * among regions. A delete is blocked while cities refer to the region.
 */
package facturacion.servidor;

import facturacion.ent.Entidades;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Region;

public class RegionDao {

    /**
     * Id>0 is always applied, so the row with id 0 never appears in this table. Only ACTIVOS and
     * INACTIVOS add an inactiva filter.
     */
    public DataTable listRegionTable(DbSession oSd, int cualesMostrar) throws AppException {
        try {
            DbHelper.beginRead(oSd);
            Permisos.check(oSd, 0);
            ResultSet rs;
            Statement st = DbHelper.createStatement(oSd);
            String qry = "SELECT * FROM Region WHERE Id>0 ";
            if (cualesMostrar == Entidades.ACTIVOS) {
                qry = qry + "AND inactiva=0 ";
            } else if (cualesMostrar == Entidades.INACTIVOS) {
                qry = qry + "AND inactiva=1 ";
            }
            qry = qry + " ORDER BY numero";
            rs = st.executeQuery(qry);
            DataTable dt = new DataTable();
            while (rs.next()) {
                // Each row holds id, numero and nombre. Column 0 is then registered as the key,
                // and the two headers label number and name.
                dt.addRow(new Object[]{rs.getInt("id"), rs.getInt("numero"), rs.getString("nombre")});
            }
            st.close();
            dt.setKeyColumn(0, "id");
            dt.setHeaders(new String[]{"N°", "Nombre"});
            DbHelper.end(oSd);
            return dt;
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * With the flag true there is no WHERE, so rows with Id<=0 are included. Inactive regions are
     * returned in both cases.
     */
    public Vector listRegions(DbSession oSd, boolean blnIncluirProvinciaSinZona)
            throws AppException {
        try {
            DbHelper.beginRead(oSd);
            Permisos.check(oSd, 0);
            String query = "SELECT * FROM Region ";
            if (!blnIncluirProvinciaSinZona) {
                query = query + "WHERE Id>0 ";
            }
            Statement oSt = DbHelper.createStatement(oSd);
            ResultSet oRs = oSt.executeQuery(query + " ORDER BY numero");
            Vector v = new Vector();
            Region r;
            while (oRs.next()) {
                r = new Region();
                r.id = oRs.getInt("Id");
                r.nombre = oRs.getString("nombre");
                r.numero = oRs.getInt("numero");
                r.inactiva = oRs.getInt("inactiva");
                v.add(r);
            }
            oSt.close();
            DbHelper.end(oSd);
            return v;
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * Returns null when no region has this id. The id on the result comes from the argument.
     */
    public Region getRegion(DbSession oSd, int idRegion) throws AppException {
        try {
            DbHelper.beginRead(oSd);
            Permisos.check(oSd, 0);
            Statement st = DbHelper.getConnection(oSd).createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                    java.sql.ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = st.executeQuery("SELECT * FROM Region WHERE Id=" + idRegion);
            if (!rs.next()) {
                st.close();
                DbHelper.end(oSd);
                return null;
            } else {
                Region oR = new Region();
                oR.id = idRegion;
                oR.nombre = rs.getString("Nombre");
                oR.numero = rs.getInt("numero");
                oR.inactiva = rs.getInt("inactiva");
                st.close();
                DbHelper.end(oSd);
                return oR;
            }
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * Returns null when the number matches no row. Only the first matching row is read, and insert
     * and update keep numbers unique.
     */
    public Region getRegionByNumber(DbSession oSd, int nroRegion) throws AppException {
        try {
            DbHelper.beginRead(oSd);
            Permisos.check(oSd, 0);
            Statement st = DbHelper.getConnection(oSd).createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                    java.sql.ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = st.executeQuery("SELECT * FROM Region WHERE numero=" + nroRegion);
            if (!rs.next()) {
                st.close();
                DbHelper.end(oSd);
                return null;
            } else {
                Region oR = new Region();
                oR.id = rs.getInt("id");
                oR.numero = rs.getInt("numero");
                oR.nombre = rs.getString("Nombre");
                oR.inactiva = rs.getInt("inactiva");
                st.close();
                DbHelper.end(oSd);
                return oR;
            }
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    public int insertRegion(DbSession oSd, Region oRegion) throws AppException {
        try {
            DbHelper.beginWrite(oSd);
            Permisos.check(oSd, 0);
            oRegion.validate();
            // The id is taken before the uniqueness checks, so a rejected object still carries the
            // new id.
            oRegion.id = DbHelper.nextId(oSd, "Region");
            // The name is bound as a parameter, while the integer number is concatenated into the
            // SQL text.
            if (exists(oSd, "SELECT * FROM Region WHERE Nombre=?", oRegion.nombre)) {
                throw new AppException("YA EXISTE una Región con ese NOMBRE. No se puede agregar.");
            }
            if (DbHelper.exists(oSd, "SELECT * FROM Region WHERE numero=" + oRegion.numero)) {
                throw new AppException("YA EXISTE una Región con ese NÚMERO. No se puede agregar.");
            }
            execute(oSd, "INSERT INTO Region (id, numero, nombre, inactiva)"
                    + " VALUES (?, ?, ?, ?)",
                    oRegion.id, oRegion.numero, oRegion.nombre, oRegion.inactiva);
            DbHelper.end(oSd);
            return oRegion.id;
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    public void updateRegion(DbSession oSd, Region r) throws AppException {
        try {
            DbHelper.beginWrite(oSd);
            Permisos.check(oSd, 0);
            r.validate();
            // Both checks exclude the region's own id, so saving it unchanged passes.
            if (exists(oSd,
                    "SELECT * FROM Region WHERE nombre=? AND Id<>?", r.nombre, r.id)) {
                throw new AppException("YA EXISTE otra Región con ese NOMBRE. No se puede modificar.");
            }
            if (DbHelper.exists(oSd,
                    "SELECT * FROM Region WHERE numero=" + r.numero + " AND Id<>" + r.id)) {
                throw new AppException("YA EXISTE otra Región con ese NÚMERO. No se puede modificar.");
            }

            execute(oSd, "UPDATE Region SET "
                    + "Nombre=?, "
                    + "numero=?, "
                    + "inactiva=?"
                    + " WHERE Id=?",
                    r.nombre, r.numero, r.inactiva, r.id);
            DbHelper.end(oSd);
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    public void deleteRegion(DbSession oSd, int idRegion) throws AppException {
        try {
            DbHelper.beginWrite(oSd);
            Permisos.check(oSd, 0);
            // Any Ciudad row with this IdRegion blocks the delete.
            if (DbHelper.exists(oSd, "SELECT idRegion FROM Ciudad WHERE IdRegion=" + idRegion)) {
                throw new AppException("Hay ciudades en la región. No se puede eliminar.");
            }
            DbHelper.execute(oSd, "DELETE FROM Region WHERE Id=" + idRegion);
            DbHelper.end(oSd);
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * Binds params in order to 1-based placeholders and returns whether any row exists. The
     * statement is closed in finally.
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
     * Same binding as exists, then executeUpdate. The statement is closed in finally even on
     * failure.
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
