/*
 * Checks that Configuracion.reload reads its switches from the CONFIG table of the database that
 * the session names. The test builds an H2 file database in a temporary folder, registers a
 * connector for it under the session's companyRut, points Configuracion.database at that session
 * and reloads. restoreDefaults then closes the registered connections and resets the static
 * fields, so that values set here do not leak into other tests.
 */
package facturacion.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import reutil.ConectorBD;
import reutil.ConnectionParams;
import reutil.DbHelper;
import reutil.DbSession;

public class ConfiguracionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restoreDefaults() throws Exception {
        DbHelper.closeAll();
        Configuracion.usaLotes = false;
        Configuracion.electronicaActiva = true;
        Configuracion.conectarSii = false;
        Configuracion.database = null;
    }

    @Test
    public void reloadTakesSwitchesFromConfigColumnsAndKeepsTheOthers() throws Exception {
        String url = "jdbc:h2:" + new File(tmp.getRoot(), "bd").getAbsolutePath();
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE CONFIG (NombreHost VARCHAR, PuertoRMI INTEGER, "
                    + "USALOTES BOOLEAN, electronicaActiva BOOLEAN)");
            // USALOTES true and electronicaActiva false are the opposite of the values restored
            // after each test, so the asserts can only pass if this row was read.
            st.execute("INSERT INTO CONFIG VALUES ('127.0.0.1', 1099, TRUE, FALSE)");
        }
        ConectorBD connector = new ConectorBD("CFG_SERVIDOR");
        connector.setParams(new ConnectionParams("org.h2.Driver", url, "sa", ""));
        DbHelper.register(connector, false);
        DbSession session = new DbSession();
        session.companyRut = "CFG_SERVIDOR";
        Configuracion.database = session;
        Configuracion.conectarSii = true;

        Configuracion.reload();

        assertTrue(Configuracion.usaLotes);
        assertFalse(Configuracion.electronicaActiva);
        assertFalse(Configuracion.otorgaFolios(session));
        // CONFIG has no column for conectarSii, which was set to true beforehand, so reload must
        // leave it unchanged.
        assertTrue(Configuracion.conectarSii);
    }
}
