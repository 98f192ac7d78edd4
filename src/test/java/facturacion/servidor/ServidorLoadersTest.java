/*
 * Runs the window's file loaders end to end. The @Before method builds the company from the
 * template under the temporary folder, and each test writes an input file there. run then starts
 * this class's main in a fresh JVM whose working directory is that folder, and the test reopens
 * the database to query what the loader stored. The parent closes its connections before the child
 * starts and reopens them once it exits, because both processes use the same H2 file. value turns
 * single query results into strings, so one assertion can compare several columns joined by
 * spaces.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.ConectorBD;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.ParametrosConexion;
import reutil.Util;
import reutil.UtilI;

/**
 * The window's legacy loaders ("cargar compras", "cargar ventas", "cargar comercialdelta",
 * "importar datos extra"): each reads its file from the working directory, so the handler runs
 * in a child JVM working in the test's folder, on the first company, and the rows it wrote are
 * read afterwards.
 */
public class ServidorLoadersTest {

    /**
     * The child's main uses the same constant, so parent and child open the same datos/emp_<RUT>
     * directory.
     */
    private static final String RUT = "76.000.010-0";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DbSession s;

    /**
     * Static so that main can call it in the child, where root is the working directory; it
     * registers an H2 file connector under the RUT and returns an ADMIN session for that company.
     */
    private static DbSession open(File root) throws Exception {
        File dir = new File(root, "datos/emp_" + RUT);
        ConectorBD c = new ConectorBD(RUT);
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + dir + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        DbSession s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = RUT;
        return s;
    }

    /** The first company, with its warehouse 1 and a warehouse 2, and product P100 stocked in warehouse 1. */
    @Before
    public void company() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        // The template company is copied into the directory that open points its JDBC URL at, so
        // open must run only after this copy.
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), new File(tmp.getRoot(), "datos/emp_" + RUT).getPath());
        s = open(tmp.getRoot());
        // Both warehouses start P100 at zero stock, so every stock figure asserted later comes
        // only from the movements the loader made; the price-list row gives the product a list
        // price of 1000 net and 1190 gross.
        DbHelper.execute(s, "INSERT INTO Bodega (Id, Nombre, PorDefecto) VALUES (2, 'Bodega 2', 0)");
        DbHelper.execute(s, "INSERT INTO Producto (id, tipo, codigo, descripcion, precioNEX, precioBruto, costoNEX, LlevaStock) VALUES (10, 0, 'P100', 'Tornillo', 1000, 1190, 500, 1)");
        DbHelper.execute(s, "INSERT INTO ProdBod (IdBodega, IdProducto, Stock) VALUES (1, 10, 0), (2, 10, 0)");
        DbHelper.execute(s, "INSERT INTO DetalleLP (IdListaPrecios, nItem, IdProducto, precioNEX, precioBruto) VALUES (1, 1, 10, 1000, 1190)");
    }

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the handler as its menu item does, in a JVM working in the test's folder. */
    private void run(String handler) throws Exception {
        // The child cannot open the database file while this process holds it.
        DbHelper.closeAll();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File log = new File(tmp.getRoot(), "child.log");
        // The child gets the same classpath and runs headless in the temporary folder, and its
        // stdout and stderr both go to child.log.
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                ServidorLoadersTest.class.getName(), handler)
                .directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
        // The log's text is the assertion message, so when the child exits with a code other than
        // 0 the failure shows what it printed.
        assertEquals(new String(Files.readAllBytes(log.toPath()), "UTF-8"), 0, p.waitFor());
        // Reconnects, because the connector was closed before the child ran.
        s = open(tmp.getRoot());
    }

    /**
     * Child entry point: a[0] names the Servidor handler to run, and the handler must take an
     * ActionEvent.
     */
    public static void main(String[] a) throws Exception {
        UtilI.headless = true;
        // The working directory is the test's folder, so this opens the company that the parent
        // prepared.
        open(new File(".").getAbsoluteFile());
        DocumentRecord r = new DocumentRecord();
        r.rut = RUT;
        // Adding the record makes this RUT the first company in the window's list, which is the
        // company the handlers act on.
        ServerConfig.companies.add(r);
        Field session = Servidor.class.getDeclaredField("session");
        session.setAccessible(true);
        // Servidor's static session field is filled with a ServerConfig built from nulls, because
        // no window constructor runs to set it.
        session.set(null, new ServerConfig(null, null, null));
        Method m = Servidor.class.getDeclaredMethod(a[0], ActionEvent.class);
        m.setAccessible(true);
        // The serialization constructor builds a Servidor without running any of its constructors,
        // so no window is created; the handler gets a null event, as in the tests.
        m.invoke(sun.reflect.ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(Servidor.class, Object.class.getDeclaredConstructor()).newInstance(), (Object) null);
        // Releases the file before the JVM exits, so the parent's reopen in run succeeds.
        DbHelper.closeAll();
    }

    private String value(String sql) throws Exception {
        // The empty-string prefix turns a null result into the text "null" instead of throwing.
        return "" + DbHelper.queryValue(s, sql);
    }

    @Test
    public void purchasesOfCompras2BecomeAnInvoiceWhoseStockEntryTakesTheLinePrice() throws Exception {
        StringBuilder f = new StringBuilder();
        // Thirteen filler lines come before the data rows in this file.
        for (int i = 0; i < 13; i++) {
            f.append("cabecera ").append(i).append("\n");
        }
        // Both rows belong to purchase 1 from the same supplier, 2 and then 3 units at 1190, and
        // code P.100 still reaches product P100: the invoice's net is 5 × 1190 = 5950, its one
        // stock entry carries quantity 5 at 1190, and warehouse 1 goes from 0 to 5.
        f.append("1\t\t05/03/24\tP.100\tTornillo\t2\t1190\t\t\t\t\t\t\t12.345.678-5\n");
        f.append("1\t\t05/03/24\tP.100\tTornillo\t3\t1190\t\t\t\t\t\t\t12.345.678-5\n");
        write("compras2.txt", f.toString());
        run("importPurchasesFile");
        assertEquals("20240305 5950", value("SELECT fechaEmision || ' ' || neto FROM FacturaC"));
        assertEquals("1190.000000 5.000000", value("SELECT MAX(b.precioNEX) || ' ' || SUM(b.cantidad) FROM ValeEntrada a, DetalleVE b, FacturaC c WHERE a.numero=b.nDoc AND a.idDocC=c.idDoc"));
        assertEquals("5.000000", value("SELECT stock FROM ProdBod WHERE idBodega=1 AND idProducto=10"));
        assertEquals("5950", value("SELECT montoNEX FROM ValeEntrada"));
    }

    @Test
    public void aBoletaOfVentas2IsSoldToClientOneAndItsStockExitFollowsIt() throws Exception {
        // After three filler lines, boleta 501 sells 2 units at 1190: net 2 × 1190 = 2380, VAT 19%
        // of 2380 = 452, total 2832, and the stock exit records −2.
        write("ventas2.txt", "a\nb\nc\n1\t05/03/2024\tP100\tTornillo\t1190\t2\t\t\t\t501\n");
        run("importarVentas");
        assertEquals("1", value("SELECT idCliente FROM BoletaV WHERE numero=501"));
        assertEquals("2380 452 2832.000000 19.000000", value("SELECT neto || ' ' || iva || ' ' || monto || ' ' || porcIva FROM BoletaV WHERE numero=501"));
        assertEquals("-2.000000", value("SELECT b.cantidad FROM ValeSalida a, DetalleVS b, BoletaV c WHERE a.numero=b.nDoc AND a.idDocV=c.idDoc"));
    }

    /** A line of 10 asked and 8 given for 9600 is 10 at the list price 1200 less 20%, in each of the three loads. */
    @Test
    public void aLineWhoseTwoQuantitiesDifferKeepsItsListPriceAndPercentDiscountInTheThreeLoads() throws Exception {
        // Columns hold 10 asked, 8 given and a total of 9600, so the list price is 9600 / 8 = 1200
        // and the discount is 1 − 8/10 = 20%; 10 × 1200 × 0.8 = 9600 again.
        write("det_compras.csv", "1\t05/03/2024\tFactura\t12.345.678-5\tTornillo\t10\t8\t\t9600\n");
        run("importComprasMenuItem_actionPerformed");
        assertEquals("10.000000 1200.000000 20.000000 9600", value("SELECT cantidad || ' ' || precio || ' ' || porcDescuento || ' ' || precioTotal FROM DetalleFC"));
        assertEquals("9600", value("SELECT neto FROM FacturaC"));
        write("det_ventas1.csv", "7\t05/03/2024\tFactura\t12.345.678-5\tTornillo\t10\t8\t\t9600\n");
        run("importVentasMenuItem_actionPerformed");
        assertEquals("10.000000 1200.000000 20.000000 9600", value("SELECT cantidad || ' ' || precio || ' ' || porcDescuento || ' ' || precioTotal FROM DetalleFV"));
        assertEquals("9600", value("SELECT neto FROM FacturaV WHERE numero=7"));
        // The first line gives the boleta's number, and the data row gives 8 of 10 for 9520: 9520
        // / 8 = 1190, with the same 20% discount.
        write("det_boletas.csv", "Boleta n 501\n05/03/2024\tP100\t\tTornillo\t\t10\t8\t9520\n");
        run("importData");
        assertEquals("10.000000 1190.000000 20.000000 9520", value("SELECT cantidad || ' ' || precio || ' ' || porcDescuento || ' ' || precioTotal FROM DetalleBV"));
        assertEquals("9520.000000", value("SELECT monto FROM BoletaV WHERE numero=501"));
    }

    @Test
    public void workOrdersOfExpFilesTakeTheirClientVehicleDateAndLines() throws Exception {
        // The client file adds the client by name and RUT, and the work order in exp_ot2 refers to
        // that client by name.
        write("exp_clientes.txt", "TALLER SUR LTDA\t76.111.222-8\tTaller\tSantiago\tAna\n");
        // This row gives the order's number, the vehicle's plate and its net "30.000"; the
        // thousands dot is dropped, giving 30000 net and 30000 × 1.19 = 35700 in total.
        write("exp_ot2.txt", "1201\t05-03-2024\tTALLER SUR LTDA\tAB-1234\tx\tToyota\tYaris\tx\t30.000\n");
        // The detail file's date (06/03) prevails over the 05-03 in exp_ot2, its Km "12.500"
        // becomes 12500, and "Cambio de aceite" with quantity 2 is priced 30000 / 2 = 15000.
        // Filtro has no quantity and is stored as 1 unit at 0, and the Total line adds no row.
        write("exp_ots.txt", "Folio: 1201\t\tFecha: 06/03/2024\tKm: 12.500\t\n\tCambio de aceite\t\t\t2\n\tFiltro\t\t\t\nTotal\t\t\t\t\n");
        run("importarExpedientes");
        assertEquals("TALLER SUR LTDA", value("SELECT nombre FROM Cliente WHERE rut='76.111.222-8'"));
        assertEquals("20240306 12500 AB-1234 TALLER SUR LTDA", value("SELECT o.fechaEmision || ' ' || o.kilometraje || ' ' || v.patente || ' ' || c.nombre "
            + "FROM OrdenTrabajoTA o, Vehiculo v, Cliente c WHERE o.numero=1201 AND o.idVehiculo=v.id AND o.idCliente=c.id"));
        assertEquals("30000.000000 35700.000000", value("SELECT neto || ' ' || monto FROM OrdenTrabajoTA WHERE numero=1201"));
        assertEquals("Cambio de aceite 2.000000 15000.000000,Filtro 1.000000 0.000000", value("SELECT GROUP_CONCAT(descripcion || ' ' || cantidad || ' ' || COALESCE(CAST(precio AS VARCHAR), '') ORDER BY nItem) FROM DetalleOTTA"));
    }

    @Test
    public void stockMovementsOfCargaRvdBecomeDatedVouchersPricedFromTheirTotals() throws Exception {
        // The rows come under the product named in the second line. Each row gives a kind, date,
        // document title, number, quantity in, quantity out and a total: 10 in for 5.000 gives 500
        // each, 3 out gives −3, and the transfer of 2 for 1.000 also prices at 500, under the
        // singular title TRASPASO. Stock ends at 10 − 3 + 2 = 9.
        write("carga_rvd.csv", ";PRODUCTO;;;;;;;;;;;;;;\n;Harina;;;;;;;;;;;;;;\n"
            + ";;COMPRAS;01/03/2024;DECLARACION;7;;;;;;;10;0;;5.000\n"
            + ";;VENTAS;05/03/2024;FACTURA;55;;;Cliente;;;;0;3;;0\n"
            + ";;X;06/03/2024;TRASPASOS;9;;;;;;;2;0;;1.000\n");
        run("importCargaRvd");
        assertEquals("20240301 DECLARACION 7 500.000000 5000.000000,20240306 TRASPASO 9 500.000000 1000.000000",
            value("SELECT GROUP_CONCAT(a.fechaEmision || ' ' || a.titulo || ' ' || b.precioNEX || ' ' || b.precioTotalNEX ORDER BY a.numero) FROM ValeEntrada a, DetalleVE b WHERE a.numero=b.nDoc"));
        assertEquals("20240305 -3.000000", value("SELECT a.fechaEmision || ' ' || b.cantidad FROM ValeSalida a, DetalleVS b WHERE a.numero=b.nDoc"));
        assertEquals("1 9.000000", value("SELECT llevaStock || ' ' || stock FROM Producto WHERE descripcion='Harina'"));
    }
}
