/*
 * Runs the window's handlers in this process: run builds a Servidor without its constructors and
 * invokes a handler by name with a null event, while company copies the template into the
 * temporary folder and registers a connector for it. The loaders read their files by relative
 * name, so write puts each file in the process's working directory. tearDown deletes the last file
 * written, clears ServerConfig.companies and closes all connections, so every test starts with no
 * registered company.
 */
package facturacion.servidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import facturacion.ent.Caf;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.ConectorBD;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.ParametrosConexion;
import reutil.Util;

/**
 * Maintenance entries of the server window that run without a dialog, called headless on a
 * window object that is never shown (no display here); the legacy loaders read their file from the
 * working directory, so each test writes it there and removes it.
 */
public class ServidorMaintenanceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds only the last file written; each test writes at most one.
     */
    private File input;

    @After
    public void tearDown() {
        if (input != null) {
            input.delete();
        }
        ServerConfig.companies.clear();
        DbHelper.closeAll();
    }

    private DbSession company(String rut) throws Exception {
        // The template is built once per temporary folder, so a test that makes two companies
        // reuses it.
        if (!new File(tmp.getRoot(), "emp_inicio").exists()) {
            DatabaseTemplates.createMissing(tmp.getRoot());
        }
        File dir = new File(tmp.getRoot(), "datos/emp_" + rut);
        // Each RUT gets its own copy of the template, so companies made in the same test share no
        // rows.
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), dir.getPath());
        ConectorBD c = new ConectorBD(rut);
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + dir + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = rut;
        return s;
    }

    /** The first company of the window's list, with two products stocked in its warehouse. */
    private DbSession firstCompany() throws Exception {
        DbSession s = company("76.000.010-0");
        DocumentRecord r = new DocumentRecord();
        r.rut = s.companyRut;
        // The handlers act on the first company in this list.
        ServerConfig.companies.add(r);
        // Both products start with 100 units in warehouse 1 and with list prices of 1000 and 500
        // net.
        DbHelper.execute(s, "INSERT INTO Producto (id, tipo, codigo, descripcion, Precio, precioNEX, precioBruto, costoNEX, LlevaStock) "
            + "VALUES (10, 0, 'P100', 'Tornillo', 1000, 1000, 1190, 500, 1), (11, 0, 'P200', 'Tuerca', 500, 500, 595, 200, 1)");
        DbHelper.execute(s, "INSERT INTO ProdBod (IdBodega, IdProducto, Stock) VALUES (1, 10, 100), (1, 11, 100)");
        DbHelper.execute(s, "INSERT INTO DetalleLP (IdListaPrecios, nItem, IdProducto, precioNEX, precioBruto) VALUES (1, 1, 10, 1000, 1190), (1, 2, 11, 500, 595)");
        return s;
    }

    /** Runs a handler of the window as its menu item does. */
    private static void run(String handler) throws Exception {
        // This constructor creates the window object without running Servidor's constructors, so
        // no window is shown.
        Constructor<?> c = sun.reflect.ReflectionFactory.getReflectionFactory()
            .newConstructorForSerialization(Servidor.class, Object.class.getDeclaredConstructor());
        Method m = Servidor.class.getDeclaredMethod(handler, ActionEvent.class);
        m.setAccessible(true);
        m.invoke(c.newInstance(), (ActionEvent) null);
    }

    private void write(String name, String text) throws Exception {
        // Relative to the process's working directory, which is where the loaders look; tearDown
        // removes the file.
        input = new File(name);
        Files.write(input.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void purchasesOfDetComprasBecomeInvoicesAndCreditNotesWithTheirSupplier() throws Exception {
        DbSession s = firstCompany();
        // The first line is a header. Invoice 1001 has two lines of 2000 and 1500, so its net is
        // 3500, VAT 19% is 665 and the total 4165; the credit note 1002 is written with negative
        // quantity and total.
        write("det_compras.csv", "Numero;Fecha;Tipo;Rut;Detalle;Cant;Hechizo;x;Total;;;;;\n"
            + "1001;05/03/2024;Factura;12.345.678-5;Tornillo;2;2;;2000;;;;;\n"
            + "1001;05/03/2024;Factura;12.345.678-5;Tuerca;3;3;;1500;;;;;\n"
            + "1002;06/03/2024;N.Crédito;12.345.678-5;Tornillo;-1;-1;;-1000;;;;;\n");
        run("importComprasMenuItem_actionPerformed");
        assertEquals("1001 20240305", DbHelper.queryValue(s, "SELECT numero || ' ' || fechaVencimiento FROM FacturaC"));
        assertEquals(2, DbHelper.queryInt(s, "SELECT COUNT(*) FROM DetalleFC"));
        // A single NotaCC row shows that the N.Crédito line made a credit note, not a third
        // invoice line.
        assertEquals(1002, DbHelper.queryInt(s, "SELECT numero FROM NotaCC"));
        // the lines carry quantity and total only: the documents keep the file's amounts
        assertEquals("3500 665 4165.000000", DbHelper.queryValue(s, "SELECT neto || ' ' || iva || ' ' || monto FROM FacturaC"));
        // The credit note's −1000 is stored as a positive 1000, with 190 VAT and 1190 in total.
        assertEquals("1000 190 1190", DbHelper.queryValue(s, "SELECT neto || ' ' || iva || ' ' || monto FROM NotaCC"));
        // The supplier's RUT was unknown, so the loader created the supplier with the placeholder
        // name.
        assertEquals("sin nombre", DbHelper.queryValue(s, "SELECT nombre FROM Proveedor WHERE rut='12.345.678-5'"));
    }

    @Test
    public void salesOfDetVentasBecomeAnInvoiceAndABoleta() throws Exception {
        DbSession s = firstCompany();
        // Sales invoice totals are net: 2000 plus 380 VAT is 2380. The boleta's 500 is gross
        // instead: 500 / 1.19 gives a net of 420, and VAT is the remaining 80.
        write("det_ventas1.csv", "Numero;Fecha;Tipo;Rut;Detalle;Cant;Hechizo;x;Total;;;\n"
            + "2001;05/03/2024;Factura;12.345.678-5;Tornillo;2;2;;2000;;;\n"
            + "2002;05/03/2024;Boleta;66.666.666-6;Tuerca;1;1;;500;;;\n");
        run("importVentasMenuItem_actionPerformed");
        assertEquals(2001, DbHelper.queryInt(s, "SELECT numero FROM FacturaV"));
        assertEquals(2002, DbHelper.queryInt(s, "SELECT numero FROM BoletaV"));
        assertEquals("2000 380 2380", DbHelper.queryValue(s, "SELECT neto || ' ' || iva || ' ' || monto FROM FacturaV"));
        assertEquals("420 80 500.000000", DbHelper.queryValue(s, "SELECT neto || ' ' || iva || ' ' || monto FROM BoletaV"));
    }

    @Test
    public void aBoletaOfDetBoletasTakesTheDateOfItsFirstLine() throws Exception {
        DbSession s = firstCompany();
        // The first line's "Boleta N 15" gives the number, and the data row's 2380 is gross: a net
        // of 2000 plus 380 VAT.
        write("det_boletas.csv", "Boleta N 15;;;;;;;;;;;\n05/03/2024;P100;x;Tornillo;x;2;2;2380;;;;\n");
        run("importData");
        assertEquals("15 20240305", DbHelper.queryValue(s, "SELECT numero || ' ' || fechaEmision FROM BoletaV"));
        assertEquals("2000 380 2380.000000", DbHelper.queryValue(s, "SELECT neto || ' ' || iva || ' ' || monto FROM BoletaV"));
    }

    @Test
    public void deactivatingLeavesTheServiceInactive() throws Exception {
        // Starts from an active service so that the handler's change is visible.
        Util.activo = 1;
        run("desactivarServidor");
        assertEquals(0, Util.activo);
    }

    /**
     * "recalcular PC según libros" (rebuildData) runs this for the company picked in its dialog; the
     * purchase documents' DTC rows, keyed by id as DteImporter writes them, follow their documents.
     */
    @Test
    public void purchaseDocumentsTakeThePeriodOfTheirBook() throws Exception {
        DbSession s = company("76.000.011-9");
        // Books with id 2 point to period 3 (April), while the documents start in period 2;
        // documents in book 1 must end in period 1, the period of the template's book 1.
        DbHelper.execute(s, "INSERT INTO PeriodoContable (id, ano, mes) VALUES (2, 2024, 3), (3, 2024, 4)");
        DbHelper.execute(s, "INSERT INTO LibroC (id, idPC) VALUES (2, 3)");
        DbHelper.execute(s, "INSERT INTO LibroV (id, idPC) VALUES (2, 3)");
        DbHelper.execute(s, "INSERT INTO FacturaC (idDoc, numero, tipo, idProveedor, idLibro, idPeriodoContable) VALUES (50, 1, 30, 1, 2, 2)");
        DbHelper.execute(s, "INSERT INTO FacturaV (idDoc, numero, tipo, idCliente, idLibro, idPeriodoContable) VALUES (60, 1, 33, 1, 2, 2)");
        DbHelper.execute(s, "INSERT INTO FacturaC (idDoc, numero, tipo, idProveedor, idLibro, idPeriodoContable) "
            + "VALUES (51, 2, 33, 1, 1, 2), (52, 3, 33, 1, 1, 2), (53, 4, 33, 1, 1, 2)");
        // The DTC rows share their ids with FacturaC documents 51 to 53, which is how they follow
        // those documents to the new period.
        DbHelper.execute(s, "INSERT INTO DTC (id, nDoc, tipoDoc, idProveedor, idPeriodoContable) VALUES (51, 2, 33, 1, 2), (52, 3, 33, 1, 2), (53, 4, 33, 1, 2)");
        ServerConfig.syncAccountingPeriods(s);
        assertEquals("1 1 1", DbHelper.queryValue(s, "SELECT LISTAGG(idPeriodoContable, ' ') WITHIN GROUP (ORDER BY idDoc) FROM FacturaC WHERE idLibro=1"));
        assertEquals("1 1 1", DbHelper.queryValue(s, "SELECT LISTAGG(idPeriodoContable, ' ') WITHIN GROUP (ORDER BY id) FROM DTC"));
        assertEquals(3, DbHelper.queryInt(s, "SELECT idPeriodoContable FROM FacturaC WHERE idLibro=2"));
        assertEquals(3, DbHelper.queryInt(s, "SELECT idPeriodoContable FROM FacturaV"));
    }

    @Test
    public void aCafCopiedToAnotherCompanyKeepsItsXml() throws Exception {
        DbSession from = company("76.000.012-7");
        DbSession to = company("76.000.013-5");
        // The stored content is a short binary blob that the last assertion compares with the
        // bytes of "<CAF>".
        DbHelper.execute(from, "INSERT INTO CAF (id, tipoDoc, desde, hasta, rut, fechaAut, cont) VALUES (1, 33, 1, 100, '76.000.012-7', 20240101, X'3C4341463E')");
        // The CAF is read from one company and inserted into the other, so the stored XML must
        // survive the round trip through the Caf object.
        Vector cafs = CafManager.loadAllCafs(from);
        CafManager.insertCaf(to, (Caf) cafs.get(0));
        assertArrayEquals("<CAF>".getBytes(StandardCharsets.UTF_8), DbHelper.select(to, "SELECT cont FROM CAF WHERE tipoDoc=?", rs -> rs.getBytes(1), 33).get(0));
        // Available folios are counted from the range: 100 − 1 + 1 = 100.
        assertEquals(100, DbHelper.queryInt(to, "SELECT cantDisp FROM CAF"));
    }
}
