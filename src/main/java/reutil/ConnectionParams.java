/*
 * Bundles the driver class name, JDBC URL, user and password, fixed when built;
 * ConectorBD.newConnection loads the driver and connects with them.
 */
package reutil;

/** What a JDBC connection is opened with. */
public class ConnectionParams {

    public final String driver;
    public final String url;
    public final String user;
    public final String password;

    public ConnectionParams(String driver, String url, String user, String password) {
        this.driver = driver;
        this.url = url;
        this.user = user;
        this.password = password;
    }
}
