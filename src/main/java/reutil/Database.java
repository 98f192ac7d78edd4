/*
 * Forwards three calls to DbHelper: execute runs one statement with no bound values, close
 * unregisters and closes a named connector, and isOpen checks registration.
 */
package reutil;

import java.sql.SQLException;

/** The connector part of {@link DbHelper} under the name one caller uses. */
public class Database {

    public static int execute(DbSession s, String sql) throws SQLException {
        return DbHelper.execute(s, sql);
    }

    public static void close(String name) throws SQLException {
        DbHelper.unregister(name);
    }

    public static boolean isOpen(String name) {
        return DbHelper.isOpen(name);
    }
}
