/*
 * Reads and maintains commission rules, each a ReglaComisionD row with its RangoComisionD ranges
 * keyed by idRC. Public methods open a read or a transaction on the DbSession, call
 * Permisos.check, do the work and close with DbHelper.end or commit. Any exception is passed to
 * DbHelper.handleError and its result is thrown. Package-level static query methods hold the SQL
 * without that bracketing, so other code on an already open session can call them. Writes treat a
 * rule and its ranges as one unit: an update deletes every range and reinserts the given set
 * inside the same transaction.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.CommissionRange;
import facturacion.ent.CommissionRule;
import facturacion.ent.Entidades;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class CommissionRuleDao {

    public Vector listRules(DbSession oSd, int cualesMostrar) throws AppException {
        try {
            DbHelper.beginRead(oSd);
            Permisos.check(oSd, 0);
            Vector vReturn = queryRules(oSd, cualesMostrar);
            DbHelper.end(oSd);
            return vReturn;
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * Any cualesMostrar other than ACTIVOS or INACTIVOS adds no WHERE, so every rule is listed;
     * for ACTIVOS the text becomes SELECT Id, Nombre, obs FROM ReglaComisionD WHERE inactiva=0
     * ORDER BY Nombre.
     */
    static Vector queryRules(DbSession oSd, int cualesMostrar) throws SQLException {
        CommissionRule oCR;
        String qry = "SELECT Id, Nombre, obs FROM ReglaComisionD ";
        if (cualesMostrar == Entidades.ACTIVOS) {
            //only active items
            qry = qry + "WHERE inactiva=0 ";
        } else if (cualesMostrar == Entidades.INACTIVOS) {
            //only inactive items
            qry = qry + "WHERE inactiva=1 ";
        }
        qry = qry + "ORDER BY Nombre";
        DataTable dt = DbHelper.queryTable(oSd, qry);
        // Only id, nombre and obs are filled; inactiva and rangos keep whatever CommissionRule
        // sets by default, so use queryRule when the ranges are needed.
        Vector v = new Vector();
        for (int r = 0; r < dt.rowCount(); r++) {
            oCR = new CommissionRule();
            oCR.id = dt.getInt(r, 0);
            // If getValue returns null, concatenating it with an empty string produces the text
            // null rather than a null field.
            oCR.nombre = dt.getValue(r, 1) + "";
            oCR.obs = dt.getValue(r, 2) + "";
            v.add(oCR);
        }
        return v;
    }

    public CommissionRule getRule(DbSession oSd, int ruleId) throws AppException {
        try {
            DbHelper.beginRead(oSd);
            Permisos.check(oSd, 0);
            CommissionRule oR = queryRule(oSd, ruleId);
            DbHelper.end(oSd);
            return oR;
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * Returns null when no rule has this id. The one statement runs the header query and then the
     * range query, and closing it at the end also closes the second result set.
     */
    static CommissionRule queryRule(DbSession oSd, int ruleId) throws SQLException {
        ResultSet rs;
        CommissionRule oCR = null;
        CommissionRange oRC;
        Statement st = DbHelper.getConnection(oSd).createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                java.sql.ResultSet.CONCUR_READ_ONLY);
        rs = st.executeQuery("SELECT * FROM ReglaComisionD WHERE Id=" + ruleId);
        if (!rs.next()) {
            st.close();
            return null;
        }
        oCR = new CommissionRule();
        oCR.id = rs.getInt("Id");
        oCR.nombre = rs.getString("Nombre");
        oCR.obs = rs.getString("obs");
        oCR.inactiva = rs.getInt("inactiva");
        rs.close();
        // Ranges come back sorted by porcDescuentoHasta ascending, so rangos is ordered by the
        // upper discount bound.
        rs = st.executeQuery("SELECT * FROM RangoComisionD WHERE idRC=" + ruleId + " ORDER BY porcDescuentoHasta");
        while (rs.next()) {
            oRC = new CommissionRange();
            oRC.idRegla = rs.getInt("idRC");
            oRC.porcDescuentoHasta = rs.getBigDecimal("porcDescuentoHasta");
            oRC.porcComision = rs.getBigDecimal("porcComision");
            oCR.rangos.add(oRC);
        }
        st.close();
        return oCR;
    }

    public String getRuleName(DbSession oSd, int ruleId) throws AppException {
        try {
            DbHelper.beginRead(oSd);
            Permisos.check(oSd, 0);
            String n = queryRuleName(oSd, ruleId);
            DbHelper.end(oSd);
            return n;
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * Returns the name, or null when no row matches.
     */
    static String queryRuleName(DbSession oSd, int ruleId) throws SQLException {
        String nombre = null;
        Statement st = DbHelper.createStatement(oSd);
        ResultSet rs = st.executeQuery("SELECT Nombre FROM ReglaComisionD WHERE Id=" + ruleId);
        if (rs.next()) {
            nombre = rs.getString("Nombre");
        } else {
            st.close();
            return null;
        }
        st.close();
        return nombre;
    }

    public int insertRule(DbSession oSd, CommissionRule nueva)
            throws AppException {
        try {
            DbHelper.beginTransaction(oSd);
            Permisos.check(oSd, 0);
            nueva.validate();
            // The id is assigned before the duplicate-name check, so a rejected object still
            // carries the new id when the exception reaches the caller.
            nueva.id = DbHelper.nextId(oSd, "ReglaComisionD");
            if (exists(oSd,
                    "SELECT * FROM ReglaComisionD WHERE Nombre=?", nueva.nombre)) {
                throw new AppException("YA EXISTE una regla de comisión con ese NOMBRE. No se puede agregar.");
            }
            execute(oSd, "INSERT INTO ReglaComisionD (id, nombre, obs, inactiva) VALUES (?, ?, ?, ?)",
                    nueva.id, nueva.nombre, nueva.obs, nueva.inactiva);
            // The unchecked cast means any element of rangos that is not a CommissionRange throws
            // ClassCastException here, and the transaction goes to handleError without a commit.
            for (CommissionRange r : (Vector<CommissionRange>) nueva.rangos) {
                // BigDecimal values are written with their toString form directly in the SQL text.
                DbHelper.execute(oSd, "INSERT INTO RangoComisionD (IdRC, porcDescuentoHasta, porcComision) VALUES ("
                        + nueva.id + ", "
                        + r.porcDescuentoHasta + ", "
                        + r.porcComision
                        + ")");
            }
            DbHelper.commit(oSd);
            return nueva.id;
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    public void updateRule(DbSession oSd, CommissionRule r) throws AppException {
        try {
            DbHelper.beginTransaction(oSd);
            Permisos.check(oSd, 0);
            r.validate();
            // Id<>? leaves the rule's own row out, so saving a rule under its current name passes.
            if (exists(oSd,
                    "SELECT * FROM ReglaComisionD WHERE nombre=? AND Id<>?", r.nombre, r.id)) {
                throw new AppException("YA EXISTE otra regla de comisión con ese NOMBRE. No se puede modificar.");
            }

            execute(oSd, "UPDATE ReglaComisionD SET "
                    + "Nombre=?, "
                    + "obs=?, "
                    + "inactiva=?"
                    + " WHERE Id=?",
                    r.nombre, r.obs, r.inactiva, r.id);
            // Ranges are replaced as a whole. rangos must hold the complete set, and an empty
            // vector leaves the rule with no ranges.
            DbHelper.execute(oSd, "DELETE FROM RangoComisionD WHERE IdRC=" + r.id);
            for (CommissionRange commissionRange : (Vector<CommissionRange>) r.rangos) {
                DbHelper.execute(oSd, "INSERT INTO RangoComisionD "
                        + "(IdRC, porcDescuentoHasta, porcComision) VALUES ("
                        + r.id + ", "
                        + commissionRange.porcDescuentoHasta + ", "
                        + commissionRange.porcComision
                        + ")");
            }
            DbHelper.commit(oSd);
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    public void deleteRule(DbSession oSd, int ruleId) throws AppException {
        try {
            DbHelper.beginTransaction(oSd);
            Permisos.check(oSd, 0);
            // Deletion is refused while the rule is referenced from ListaComisionesSP or
            // DetalleListaCom. The two checks produce the same message.
            if (DbHelper.exists(oSd,
                    "SELECT * FROM ListaComisionesSP WHERE idReglaComisionDPD=" + ruleId)) {
                throw new AppException("La regla se referencia en una lista de comisiones por producto. No se puede eliminar.");
            }
            if (DbHelper.exists(oSd,
                    "SELECT * FROM DetalleListaCom WHERE idReglaComisionD=" + ruleId)) {
                throw new AppException("La regla se referencia en una lista de comisiones por producto. No se puede eliminar.");
            }
            // Ranges are deleted before the rule row, all inside one transaction.
            DbHelper.execute(oSd, "DELETE FROM RangoComisionD WHERE idRC=" + ruleId);
            DbHelper.execute(oSd, "DELETE FROM ReglaComisionD WHERE Id=" + ruleId);
            DbHelper.commit(oSd);
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * Binds params in order to the 1-based placeholders with setObject and returns true when at
     * least one row exists. The statement is closed in finally, which also closes its result set,
     * even when execution throws.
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
     * Same binding as exists, but runs an update and ignores the affected row count.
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
