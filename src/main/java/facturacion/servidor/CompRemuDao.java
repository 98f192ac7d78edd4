/*
 * Reports whether a CompRemu row exists for the given employee and week, using DbHelper.exists on
 * the open session.
 */
package facturacion.servidor;

import java.sql.SQLException;

import reutil.DbHelper;
import reutil.DbSession;

public class CompRemuDao {
    static boolean hasCompRemu(DbSession session, int semana, int idEmpleado) throws SQLException {
        return DbHelper.exists(session, "SELECT * FROM CompRemu " +
                "WHERE idEmpleado="+idEmpleado+" AND idSemana="+semana);
    }
    
}
