/*
 * Carries the user, password hash, connection name and mode of one database session across
 * serialization. copy duplicates every field, including the transient local flag, and
 * getGlobalSession derives an ADMIN session from such a copy. hashPassword turns plain text into
 * the lower-case hex SHA-256 form that setPassword stores.
 */
package reutil;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Who works on which database. A client sends one with every remote call; the server builds its
 * own for its background jobs. {@link DbHelper} finds the connection by {@link #companyRut},
 * {@link Permisos} checks {@link #user} and {@link #password} against the table Usuario.
 */
public class DbSession implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Nick of the user (Usuario.Nick). */
    public String user;
    /** Hash of the user's password, as {@link #hashPassword} gives it and Usuario.Password holds it. */
    public String password;
    /** Name of the registered connection: a company's RUT, or the configuration connection. */
    public String companyRut;
    /** Working mode the caller sets (1 for the server's own sessions). */
    public int mode;
    /** Employee linked to the user (Usuario.idEmpleado), 0 when none. */
    public int employeeId;

    /**
     * True for a session created in this process, i.e. one of the server's own jobs. It is not
     * serialized, so a session that arrives from a client is always false and must pass
     * {@link Permisos#check}.
     */
    transient boolean local = true;

    /** Same user, password and connection; a session received from a client stays one. */
    public DbSession copy() {
        DbSession c = new DbSession();
        c.user = user;
        c.password = password;
        c.companyRut = companyRut;
        c.mode = mode;
        c.employeeId = employeeId;
        // Copying local matters because the field initializer would otherwise set true, turning a
        // client's session into a local one just because the copy was made in this process.
        c.local = local;
        return c;
    }

    public DbSession copiar() {
        return copy();
    }

    /** A copy that works on the same connection as user ADMIN. */
    public DbSession getGlobalSession() {
        // Password, mode and the local flag carry over unchanged; only the user and the employee
        // are replaced.
        DbSession c = copy();
        c.user = "ADMIN";
        c.employeeId = 0;
        return c;
    }

    /** Keeps the hash of the given plain password. */
    public void setPassword(String plain) {
        password = hashPassword(plain);
    }

    /** SHA-256 of the UTF-8 text, in lower-case hex: the form stored in Usuario.Password. */
    public static String hashPassword(String plain) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(h.length * 2);
            for (byte b : h) {
                // Masking after the shift undoes sign extension: byte -1 shifted right by 4 gives
                // -1, and & 15 turns it into 15, written as f, so every byte yields two digits and
                // the result is always 64 characters.
                sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this exception is only wrapped as an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
