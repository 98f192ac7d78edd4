/*
 * Checks the template databases that DatabaseTemplates.createMissing builds under a root folder: a
 * configuration database and a starting company database, each opened afterwards through H2 in
 * file mode. The first test reads back the seeded rows; the second shows that a second call leaves
 * an existing database and a waiting script untouched.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import reutil.DbSession;

public class DatabaseTemplatesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * IFEXISTS=TRUE makes H2 refuse to create a new database, so opening fails unless
     * createMissing built the file at that path.
     */
    private Connection open(String path) throws Exception {
        return DriverManager.getConnection("jdbc:h2:file:" + new File(tmp.getRoot(), path).getAbsolutePath()
                + ";IFEXISTS=TRUE", "sa", "");
    }

    /**
     * Returns the first column of the first row; every query here yields exactly one row.
     */
    private static String one(Statement st, String sql) throws Exception {
        ResultSet rs = st.executeQuery(sql);
        rs.next();
        return rs.getString(1);
    }

    @Test
    public void buildsConfigAndCompanyTemplateWithSeededRows() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        try (Connection c = open("datos/config/bd"); Statement st = c.createStatement()) {
            assertEquals("1", one(st, "SELECT COUNT(*) FROM CONFIG"));
            // Host and both ports are joined with spaces so the single seeded row is checked in
            // one assertion.
            assertEquals("127.0.0.1 1099 1100", one(st, "SELECT NombreHost||' '||PuertoRMI||' '||PuertoDatos FROM CONFIG"));
            assertEquals("0", one(st, "SELECT COUNT(*) FROM Empresa"));
        }
        try (Connection c = open("emp_inicio/bd/bd"); Statement st = c.createStatement()) {
            // The stored password equals DbSession.hashPassword of the same text, so the seed
            // stores it hashed the same way.
            assertEquals(DbSession.hashPassword("123456"), one(st, "SELECT Password FROM Usuario WHERE Nick='ADMIN'"));
            // ADMIN holds every right but those that narrow what he sees or deny annulling or deleting.
            assertEquals("3577 7006 7016 7018 7019 7020", one(st, "SELECT GROUP_CONCAT(id ORDER BY id SEPARATOR ' ') FROM Permiso WHERE id NOT IN "
                    + "(SELECT idPermiso FROM AsignacionPermiso WHERE idUsuario='ADMIN')"));
            // Each settings table holds exactly one row, and exactly one printer configuration is
            // marked default.
            assertEquals("1 1 1 1 1", one(st, "SELECT (SELECT COUNT(*) FROM Valores)||' '||(SELECT COUNT(*) FROM Valores2)"
                    + "||' '||(SELECT COUNT(*) FROM OpcionesStock)||' '||(SELECT COUNT(*) FROM PosisImpF)"
                    + "||' '||(SELECT COUNT(*) FROM ConfigImpCB WHERE PorDefecto=1)"));
            assertEquals("66.666.666-6", one(st, "SELECT Rut FROM Cliente WHERE Id=1"));
            assertEquals("Descuento Recargo", one(st, "SELECT (SELECT descripcion FROM Producto WHERE id=1)||' '"
                    + "||(SELECT descripcion FROM Producto WHERE id=2)"));
            // Each of the four placeholder rows is counted once, so the sum is 4 only if all four
            // exist.
            assertEquals("4", one(st, "SELECT (SELECT COUNT(*) FROM Cliente WHERE id=0)+(SELECT COUNT(*) FROM Sucursal WHERE id=1)"
                    + "+(SELECT COUNT(*) FROM MotivoCompra WHERE id=0)+(SELECT COUNT(*) FROM CuentaContable WHERE id=0)"));
            assertEquals("Vinos", one(st, "SELECT nombre FROM Impuesto WHERE codigoSII='25'"));
            assertEquals("1", one(st, "SELECT Id FROM CondicionPago WHERE PorDefectoV=1 AND PorDefectoC=1 AND PorDefectoBV=1"));
        }
    }

    @Test
    public void leavesPresentDatabasesAndWaitingScriptsAlone() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        try (Connection c = open("datos/config/bd"); Statement st = c.createStatement()) {
            st.executeUpdate("UPDATE CONFIG SET NombreHost='otro'");
        }
        File restore = new File(tmp.getRoot(), "emp_inicio/bd");
        for (File f : restore.listFiles()) {
            f.delete();
        }
        new File(restore, "bd.script").createNewFile();

        // Runs again after the config database was edited and the company folder was emptied
        // except for an empty script file.
        DatabaseTemplates.createMissing(tmp.getRoot());
        try (Connection c = open("datos/config/bd"); Statement st = c.createStatement()) {
            // The edit survives, so the existing config database was not rebuilt.
            assertEquals("otro", one(st, "SELECT NombreHost FROM CONFIG"));
        }
        // No database file appears beside the waiting script, so its presence keeps createMissing
        // from building that database.
        assertFalse(new File(restore, "bd.mv.db").exists());
    }
}
