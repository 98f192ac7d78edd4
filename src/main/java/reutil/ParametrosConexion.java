/*
 * Adds nothing: its constructor passes driver, url, user and password straight to
 * ConnectionParams.
 */
package reutil;

/** {@link ConnectionParams} under the name the Spanish callers use. */
public class ParametrosConexion extends ConnectionParams {

    public ParametrosConexion(String driver, String url, String user, String password) {
        super(driver, url, user, password);
    }
}
