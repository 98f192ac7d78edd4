/*
 * Reads the company's chosen printer code id from Valores and returns that code's initial codes
 * string, falling back to an empty string whenever a step finds nothing.
 */
package facturacion.servidor;

import java.sql.SQLException;
import java.util.Vector;
import reutil.CodImp;
import reutil.DbHelper;
import reutil.DbSession;

/**
 * The printer configuration that the pre-printed layouts (PosisImpG, PosisImpNC) carry: the
 * initial codes of the printer codes chosen for the company (Valores.idCodImpGM).
 */
public class PrinterConfigDao {

    /** The chosen printer codes' initial codes; empty when none is chosen. Runs on the caller's section. */
    static String loadPrinterConfig(DbSession session) throws SQLException {
        Vector<Integer> ids = DbHelper.select(session, "SELECT idCodImpGM FROM Valores", rs -> rs.getInt(1));
        // getInt yields 0 for a SQL NULL, so an unset id lands here too; only the first row
        // returned from Valores is looked at.
        if (ids.isEmpty() || ids.get(0) <= 0) {
            return "";
        }
        CodImp codImp = PrinterDao.queryCode(session, ids.get(0));
        return codImp == null || codImp.codigosIni == null ? "" : codImp.codigosIni;
    }
}
