/*
 * Authenticates a session against table Usuario and works out its rights from AsignacionPermiso.
 * check does both and stores the result in a per-thread set that hasRight reads later without
 * touching the database. hasPermission and userHasPermission instead query one right on every call
 * and ignore that set. Local sessions skip every query and hold all rights. The many other names
 * at the end only forward to check, hasPermission or userHasPermission.
 */
package reutil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

/**
 * Who may do what. A session that comes from a client must name a user of table Usuario with its
 * password; the user's rights are the ids of table Permiso assigned to it in AsignacionPermiso.
 * The server's own sessions (see {@link DbSession#local}) hold every right.
 */
public class Permisos {

    /** Rights of the user that the last {@link #check} of this thread let through; null is all. */
    private static final ThreadLocal<HashSet<Integer>> rights = ThreadLocal.withInitial(HashSet::new);

    /**
     * Refuses a session whose user or password does not match table Usuario, and, when
     * {@code level} is not 0, one whose user lacks that right. The user's rights are kept for
     * {@link #hasRight} in this thread.
     */
    public static void check(DbSession s, int level) throws SQLException, AppException {
        // Local sessions need no password and no query; null in the thread's set makes hasRight
        // answer true for every id.
        if (s.local) {
            rights.set(null);
            return;
        }
        // Cleared to an empty set first, so a check that fails on the password or the right leaves
        // the thread with no rights instead of the previous user's.
        rights.set(new HashSet<Integer>());
        // The stored password is compared with plain equals; an unknown user, a null stored
        // password and a mismatch all give the same error.
        PreparedStatement ps = DbHelper.getConnection(s).prepareStatement("SELECT Password FROM Usuario WHERE Nick=?");
        try {
            ps.setString(1, s.user);
            ResultSet rs = ps.executeQuery();
            if (!rs.next() || rs.getString(1) == null || !rs.getString(1).equals(s.password)) {
                throw new AppException("Usuario o contraseña no válidos.");
            }
        } finally {
            // Closing the statement also closes its ResultSet, under JDBC rules.
            ps.close();
        }
        HashSet<Integer> held = new HashSet<Integer>();
        ps = DbHelper.getConnection(s).prepareStatement("SELECT IdPermiso FROM AsignacionPermiso WHERE IdUsuario=?");
        try {
            ps.setString(1, s.user);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                held.add(Integer.valueOf(rs.getInt(1)));
            }
        } finally {
            ps.close();
        }
        // A level of 0 asks for no particular right, but the password check above still applies.
        if (level != 0 && !held.contains(Integer.valueOf(level))) {
            throw new AppException("No tiene permiso para realizar esta operación.");
        }
        // Stored only after every test passed; the set stays with this thread until its next
        // check.
        rights.set(held);
    }

    /** Whether the user that the thread's last check let through holds the right. */
    public static boolean hasRight(int id) {
        // Before any check in a thread, the initial value is an empty set, so every right is
        // denied.
        HashSet<Integer> held = rights.get();
        return held == null || held.contains(Integer.valueOf(id));
    }

    /** Whether the user named holds the right, read from AsignacionPermiso. */
    public static boolean userHasPermission(DbSession s, String nick, int id) throws SQLException {
        PreparedStatement ps = DbHelper.getConnection(s).prepareStatement(
            "SELECT IdPermiso FROM AsignacionPermiso WHERE IdUsuario=? AND IdPermiso=?");
        try {
            ps.setString(1, nick);
            ps.setInt(2, id);
            // True when at least one matching row exists; no password is checked and the thread's
            // stored set is not used.
            return ps.executeQuery().next();
        } finally {
            ps.close();
        }
    }

    /** Whether the session's user holds the right; the server's own sessions hold all. */
    public static boolean hasPermission(DbSession s, int id) throws SQLException {
        // Local sessions answer true without a query; any other session is queried on every call.
        return s.local || userHasPermission(s, s.user, id);
    }

    public static boolean isDenied(DbSession s, int id) throws SQLException {
        return !hasPermission(s, id);
    }

    /**
     * Every method in this block only calls check with the same arguments, with the same effect on
     * the thread's stored rights.
     */
    public static void checkAccess(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void checkPermission(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void checkLevel(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void require(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void requireAccess(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void verify(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void verifyAccess(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void loadPermissions(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void loadPermisos(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void setContext(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void setModule(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void setMode(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void verificar(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void verificarAcceso(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void verificarPermiso(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void validar(DbSession s, int level) throws SQLException, AppException { check(s, level); }
    public static void validarAcceso(DbSession s, int level) throws SQLException, AppException { check(s, level); }

    /**
     * These forward to hasPermission, and the two taking a nick forward to userHasPermission.
     */
    public static boolean has(DbSession s, int id) throws SQLException { return hasPermission(s, id); }
    public static boolean hasPermiso(DbSession s, int id) throws SQLException { return hasPermission(s, id); }
    public static boolean hasPrivilege(DbSession s, int id) throws SQLException { return hasPermission(s, id); }
    public static boolean tiene(DbSession s, int id) throws SQLException { return hasPermission(s, id); }
    public static boolean tienePermiso(DbSession s, int id) throws SQLException { return hasPermission(s, id); }
    public static boolean hasPermission(DbSession s, String nick, int id) throws SQLException { return userHasPermission(s, nick, id); }
    public static boolean userHas(DbSession s, String nick, int id) throws SQLException { return userHasPermission(s, nick, id); }
}
