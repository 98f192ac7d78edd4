/*
 * Checks DataTable, the row-and-column table built from a JDBC result set or filled by hand.
 * Besides its visible columns it keeps named hidden columns that travel with their rows through
 * sort, remove and insert. The tests cover typed reads, those hidden columns, sums and totals,
 * format tags and text cleanup. Most tests take their data from query, which creates a new H2
 * database in a temporary folder on every call.
 */
package reutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class DataTableTest {

    /**
     * Every call gets a new folder, so the three rows are always the same and no test sees
     * another's changes. The fecha column holds dates as eight-digit integers.
     */
    private DataTable query(String sql) throws Exception {
        String dir = Files.createTempDirectory("dt").toString();
        try (Connection con = DriverManager.getConnection("jdbc:h2:" + dir + "/bd");
                Statement st = con.createStatement()) {
            st.execute("CREATE TABLE Doc (id INTEGER, tipo SMALLINT, fecha INTEGER, monto BIGINT, neto DECIMAL(10,2), obs CLOB)");
            st.execute("INSERT INTO Doc VALUES (1, 33, 20240115, 1000, 10.50, 'a'), (2, 61, 20240201, -300, 2.25, NULL), (3, 33, 20231231, 500, 0, 'c')");
            try (ResultSet rs = st.executeQuery(sql)) {
                return new DataTable(rs);
            }
        }
    }

    @Test
    public void fillsFromAQueryWithTypedValues() throws Exception {
        DataTable t = query("SELECT id, tipo, fecha, monto, neto, obs AS OBS FROM Doc ORDER BY id");
        assertEquals(3, t.getRowCount());
        assertEquals(6, t.getColumnCount());
        assertEquals(Integer.valueOf(61), t.getValue(1, 1));
        assertEquals(2024, t.getDate(0, 2).year);
        assertEquals(15, t.getDate(0, 2).day);
        assertEquals(-300L, t.getLong(1, 3));
        assertEquals(new BigDecimal("2.25"), t.getDecimal(1, 4));
        assertEquals("a", t.getString(0, 5));
        assertNull(t.getString(1, 5));
        // The alias is upper case but lookup by "obs" still finds it, so column names match
        // without regard to case.
        assertEquals(5, t.getColumnIndex("obs"));
    }

    @Test
    public void hiddenColumnsMoveOrStayAndFollowTheRows() throws Exception {
        DataTable t = query("SELECT id, tipo, fecha, monto FROM Doc ORDER BY id");
        // copyToHidden keeps tipo in view, while moveToHidden takes id out of view. That leaves
        // three visible columns with tipo at 0.
        t.copyToHidden(1, "tipoDoc");
        t.moveToHidden(0, "idDoc");
        assertEquals(3, t.getColumnCount());
        assertEquals(33, t.getInt(0, 0));
        // Sorting column 2 (monto) in descending order gives rows for ids 1, 3, 2, which the
        // hidden keys read next must follow.
        t.sortBy(2, false);
        assertEquals(1, t.getNamedInt(0, "idDoc"));
        assertEquals(Integer.valueOf(33), t.getHiddenValue(1, "tipoDoc"));
        assertEquals(2, t.getKeyInt(2, "idDoc"));
        t.removeRow(0);
        assertEquals(3, t.getInt(0, "idDoc"));
        // After the remove the rows are ids 3 and 2. The row inserted at 1 takes the hidden key 3
        // of the row above it, while its visible cells are null.
        t.insertRow(1, true);
        assertEquals(3, t.getInt(1, "idDoc"));
        assertNull(t.getValue(1, 0));
    }

    @Test
    public void rowsAddedBeforeTheHeadersTakeTheirKeyAndNames() {
        DataTable t = new DataTable();
        // The row has three values before any header exists. setKeyColumn then takes the first as
        // the key "id", and the two headers name what is left.
        t.addRow(new Object[] {7, 15, "Los Lagos"});
        t.setKeyColumn(0, "id");
        t.setHeaders(new String[] {"N°", "Nombre"});
        assertEquals(2, t.getColumnCount());
        assertEquals("Nombre", t.getColumns().get(1));
        assertEquals("Los Lagos", t.getValue(0, 1));
        assertEquals(7, t.getKeyInt(0, "id"));
        DataTable empty = new DataTable();
        empty.setKeyColumn(0, "id");
        empty.setHeaders(new String[] {"N°", "Nombre"});
        assertEquals(2, empty.getColumnCount());
        assertEquals(0, empty.getRowCount());
    }

    @Test
    public void sortsNullsFirstAndNumbersByValue() throws Exception {
        DataTable t = new DataTable(new String[] {"n"});
        t.addRow(new BigDecimal("10"));
        t.addRow((Object) null);
        t.addRow(Long.valueOf(9));
        // The values are a BigDecimal, a null and a Long. They sort by numeric value whatever
        // their type, with null first.
        t.sortBy(0, true);
        assertNull(t.getValue(0, 0));
        assertEquals(9, t.getInt(1, 0));
        assertEquals(10, t.getInt(2, 0));
    }

    @Test
    public void sumsAndTotals() throws Exception {
        DataTable t = query("SELECT monto, neto, tipo FROM Doc");
        // monto sums 1000 − 300 + 500 = 1200, and neto sums 10.50 + 2.25 + 0 = 12.75.
        assertEquals(1200L, t.sumColumn(0));
        assertEquals(new BigDecimal("12.75"), t.sumDecimal(1));
        t.addTotal("Total", t.sumColumn(0));
        t.addTotal("Neto", t.sumDecimal(1));
        assertEquals(1200L, t.totalsRow().getLong(0, 1));
        assertEquals(1200L, t.totalByName("Total"));
        t.computePercentColumn(1, 1, 0, 2);
        // The expected 1.05 is row 0's neto 10.50 as a percentage of its monto 1000, kept to 2
        // decimals.
        assertEquals(new BigDecimal("1.05"), t.getDecimal(0, 1));
        // tipo is a SMALLINT, yet it is counted against the text "33", and two rows match.
        assertEquals(2, t.countValues(2, "33"));
    }

    @Test
    public void formatTagsKeyColumnsAndColumnTotals() throws Exception {
        DataTable t = query("SELECT id, tipo, fecha, monto FROM Doc ORDER BY id");
        // markKeyColumn leaves the column in view, unlike the tagColumn call with a key name at
        // the end, which takes column 0 out and leaves three.
        t.markKeyColumn(0, "idDoc");
        t.tagColumn(1, DataTable.NUMBER_TAG);
        t.setColumnKey(3, DataTable.AMOUNT_KEY);
        assertEquals(4, t.getColumnCount());
        assertEquals(2, t.getNamedInt(1, "idDoc"));
        assertEquals(DataTable.FORMAT_NUMBER, t.getColumnAttribute(1, "format"));
        assertEquals(DataTable.FORMAT_MONEY, t.getColumnAttribute(3, "format"));
        // With only a column index, getLong returns that column's total, 1000 − 300 + 500 = 1200.
        assertEquals(1200L, t.getLong(3));
        t.tagColumn(0, "idDoc2");
        assertEquals(3, t.getColumnCount());
    }

    @Test
    public void hideColumnTakesTheColumnOutOfView() throws Exception {
        DataTable t = query("SELECT id, monto, tipo, fecha FROM Doc ORDER BY id");
        // monto is hidden first, while it is still at index 1. Hiding id first would shift monto
        // to index 0, and the second call would then hide tipo.
        t.hideColumn(1, "monto");
        t.hideColumn(0, "id");
        assertEquals(2, t.getColumnCount());
        assertEquals(33, t.getInt(0, 0));
        assertEquals(20240115, t.getInt(0, 1));
        assertEquals(1000, t.getHiddenInt(0, "monto"));
    }

    @Test
    public void namedColumnStaysInSightWhileExtractedOneLeaves() throws Exception {
        DataTable t = query("SELECT id, tipo, monto FROM Doc ORDER BY id");
        // nameColumn only names monto, while extractColumn takes id out of view. Once id is gone,
        // monto sits at index 1.
        t.nameColumn(2, "monto");
        t.extractColumn(0, "id");
        assertEquals(2, t.getColumnCount());
        assertEquals(-300L, t.getLong(1, 1));
        assertEquals(-300L, t.getLong(1, "monto"));
        assertEquals(Integer.valueOf(2), t.getValue(1, "id"));
    }

    @Test
    public void aNamedColumnStaysInSightWhileTheIdColumnIsMovedOut() {
        DataTable t = new DataTable("Documentos asociados");
        // setNombreColumna keeps tipoDoc in view and setColumnaId takes column 0 out of view. That
        // moves the Long from index 3 to 2.
        t.agregarFila(new Object[] {Integer.valueOf(12), "14/12/2026", Integer.valueOf(33), Long.valueOf(7)});
        t.setNombreColumna(2, "tipoDoc");
        t.setColumnaId(0, "idDoc");
        assertEquals(3, t.getColumnCount());
        assertEquals(Integer.valueOf(33), t.getInteger(0, "tipoDoc"));
        assertEquals(Long.valueOf(7), t.getValue(0, 2));
        assertEquals(12, t.getInt(0, "idDoc"));
    }

    @Test
    public void aDecimalReadByColumnAloneIsTheColumnTotalAndZeroWithoutRows() throws Exception {
        assertEquals(0, new BigDecimal("12.75").compareTo(query("SELECT neto FROM Doc ORDER BY id").getDecimal(0)));
        // A query with no rows gives a column total of zero rather than null or an exception.
        assertEquals(0, BigDecimal.ZERO.compareTo(query("SELECT neto FROM Doc WHERE id=9").getDecimal(0)));
    }

    @Test
    public void aHiddenColumnIsFoundWhateverTheCaseOfItsName() throws Exception {
        DataTable t = query("SELECT id, tipo AS A_TIPO, monto FROM Doc ORDER BY id");
        t.copyToHidden(1, "tipo");
        t.moveToHidden(0, "IdCliente");
        // Both the hidden "tipo" and the visible "A_TIPO" are in the table. "Tipo" finds the
        // hidden one and "idCliente" finds "IdCliente", so hidden names match without regard to
        // case.
        assertEquals(Integer.valueOf(61), t.getValue(1, "Tipo"));
        assertEquals(3, t.getInt(2, "idCliente"));
    }

    @Test
    public void aCleanedTableKeepsItsRowsWithTrimmedText() {
        DataTable t = new DataTable();
        t.addRow(new java.util.Vector<Object>(java.util.Arrays.asList(76086428, " dte@proveedor.cl ")));
        // limpiar trims the spaces around text cells but keeps the row and leaves the integer cell
        // as it is.
        t.limpiar();
        assertEquals(1, t.rowCount());
        assertEquals("dte@proveedor.cl", t.get(0, 1));
        assertEquals(76086428, t.getInt(0, 0));
    }
}
