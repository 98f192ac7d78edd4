/*
 * Opens the template database directly over JDBC and checks that it moves cost-correction lines
 * when a header is renumbered. IFEXISTS=TRUE makes H2 open only the file that createMissing made,
 * instead of quietly creating an empty one. The test inserts correction 7 with one DetalleCC line
 * and changes the header's number to 50. The test never updates DetalleCC itself, so finding the
 * line under nDoc 50 means the schema moved it.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Renumbering a cost correction changes only its header row (CorreccionCostoDao.renumber); the
 * company template must carry its lines along to the new number.
 */
public class CostCorrectionSchemaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void renumberingTheHeaderMovesItsLines() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        String url = "jdbc:h2:file:" + new File(tmp.getRoot(), "emp_inicio/bd/bd").getAbsolutePath() + ";IFEXISTS=TRUE";
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
            st.execute("INSERT INTO CorreccionCosto (numero, idDoc, titulo) VALUES (7, 1, 'x')");
            st.execute("INSERT INTO DetalleCC (nDoc, nItem, idProducto, costoNEX) VALUES (7, 1, 1, 10)");
            st.execute("UPDATE CorreccionCosto SET Numero=50 WHERE Numero=7");
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM DetalleCC WHERE nDoc=50");
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }
}
