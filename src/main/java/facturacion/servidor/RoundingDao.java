/*
 * Keeps the price-rounding table RedondeoPrecios, where each row pairs a minimum amount with an
 * interval. Listing returns the rows sorted by minimum amount. Saving replaces the whole table in
 * one transaction and then calls PriceListService.recalcAllPrices before the commit, so the
 * recalculation sees the new rows.
 */
package facturacion.servidor;

import facturacion.ent.RedondeoPrecios;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class RoundingDao {

    public Vector listRoundings(DbSession oSd) throws AppException {
        try {
            DbHelper.beginRead(oSd);
            Permisos.check(oSd, 0);
            Vector v = queryRoundings(oSd);
            DbHelper.end(oSd);
            return v;
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * Rows come back ordered by MontoMin ascending.
     */
    static Vector queryRoundings(DbSession oSd) throws SQLException {
        Statement st = DbHelper.getConnection(oSd).createStatement(
                java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                java.sql.ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = st.executeQuery("SELECT * FROM RedondeoPrecios "
                + "ORDER BY MontoMin");
        RedondeoPrecios rp;
        Vector v = new Vector();
        while (rs.next()) {
            rp = new RedondeoPrecios();
            rp.id = rs.getInt("id");
            rp.montoMin = rs.getBigDecimal("montoMin");
            rp.intervalo = rs.getInt("intervalo");
            v.add(rp);
        }
        st.close();
        return v;
    }

    public void saveRoundings(DbSession oSd, Vector vRedondeos)
            throws AppException {
        try {
            DbHelper.beginTransaction(oSd);
            Permisos.check(oSd, 0);
            // The whole table is cleared first, so the vector must hold the complete set, and an
            // empty vector leaves no roundings. If any insert or the recalculation fails,
            // handleError runs without the commit.
            DbHelper.execute(oSd, "DELETE FROM RedondeoPrecios");
            for (int i = 0; i < vRedondeos.size(); i++) {
                insertRounding(oSd, (RedondeoPrecios) vRedondeos.get(i));
            }
            PriceListService.recalcAllPrices(oSd);
            DbHelper.commit(oSd);
        } catch (Exception oEx) {
            throw DbHelper.handleError(oSd, oEx);
        }
    }

    /**
     * Overwrites rp.id with a fresh id, whatever it held before. The BigDecimal and int values are
     * concatenated into the SQL text.
     */
    private static int insertRounding(DbSession oSd, RedondeoPrecios rp)
            throws SQLException {
        rp.id = DbHelper.nextId(oSd, "RedondeoPrecios");
        DbHelper.execute(oSd, "INSERT INTO RedondeoPrecios "
                + "(id, montoMin, intervalo) VALUES ("
                + rp.id + ", "
                + rp.montoMin + ", "
                + rp.intervalo
                + ")");
        return rp.id;
    }

}
