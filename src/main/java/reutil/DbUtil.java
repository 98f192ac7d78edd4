/*
 * Forwards every call unchanged to the static method of DbHelper with the matching purpose. It
 * adds no logic, state or checks of its own, so results and exceptions are exactly DbHelper's.
 * Several names lead to one target, so callers written against different names share one
 * implementation.
 */
package reutil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/** {@link DbHelper} under the name some callers use. */
public class DbUtil {

    /**
     * beginRead and openReadOnly both reach DbHelper.beginRead. Every other begin or open name
     * below reaches DbHelper.beginTransaction.
     */
    public static void beginRead(DbSession s) throws SQLException { DbHelper.beginRead(s); }
    public static void openReadOnly(DbSession s) throws SQLException { DbHelper.beginRead(s); }
    public static void beginTransaction(DbSession s) throws SQLException { DbHelper.beginTransaction(s); }
    public static void beginWork(DbSession s) throws SQLException { DbHelper.beginTransaction(s); }
    public static void beginWrite(DbSession s) throws SQLException { DbHelper.beginTransaction(s); }
    public static void open(DbSession s) throws SQLException { DbHelper.beginTransaction(s); }
    /**
     * commit, commitTransaction, commitWork, endRead and close all call the same DbHelper.end, so
     * choosing among them changes nothing here. None of them declares a checked exception.
     */
    public static void commit(DbSession s) { DbHelper.end(s); }
    public static void commitTransaction(DbSession s) { DbHelper.end(s); }
    public static void commitWork(DbSession s) { DbHelper.end(s); }
    public static void endRead(DbSession s) { DbHelper.end(s); }
    public static void close(DbSession s) { DbHelper.end(s); }
    /**
     * Both names return DbHelper.toAppException(s, ex) without throwing it, so the caller must
     * throw or handle the returned AppException itself.
     */
    public static AppException handleError(DbSession s, Exception ex) { return DbHelper.toAppException(s, ex); }
    public static AppException handleException(DbSession s, Exception ex) { return DbHelper.toAppException(s, ex); }
    public static Connection getConnection(DbSession s) throws SQLException { return DbHelper.getConnection(s); }
    public static Statement createStatement(DbSession s) throws SQLException { return DbHelper.createStatement(s); }
    public static Statement newStatement(DbSession s) throws SQLException { return DbHelper.createStatement(s); }
    public static int execute(DbSession s, String sql) throws SQLException { return DbHelper.execute(s, sql); }
    /**
     * exists and hasRows are one call. Likewise queryTable is query, and newStatement is
     * createStatement.
     */
    public static boolean exists(DbSession s, String sql) throws SQLException { return DbHelper.exists(s, sql); }
    public static boolean hasRows(DbSession s, String sql) throws SQLException { return DbHelper.exists(s, sql); }
    public static int nextId(DbSession s, String table) throws SQLException { return DbHelper.nextId(s, table); }
    public static DataTable query(DbSession s, String sql) throws SQLException { return DbHelper.query(s, sql); }
    public static DataTable queryTable(DbSession s, String sql) throws SQLException { return DbHelper.query(s, sql); }
    public static int queryInt(DbSession s, String sql) throws SQLException { return DbHelper.queryInt(s, sql); }
    public static String queryString(DbSession s, String sql) throws SQLException { return DbHelper.queryString(s, sql); }
    /**
     * The result is a raw Vector because DbHelper.queryRows returns one; the annotation only
     * silences the raw-type warning.
     */
    @SuppressWarnings("rawtypes")
    public static Vector queryRows(DbSession s, String sql) throws SQLException { return DbHelper.queryRows(s, sql); }
}
