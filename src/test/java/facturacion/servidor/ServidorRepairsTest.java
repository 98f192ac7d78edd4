/*
 * Calls the services behind the repair and loading entries directly, on a session for a company
 * copied from the template into the temporary folder for each test; connections are closed
 * afterwards. dte builds a one-line DTE whose VAT and total come from its net by integer
 * arithmetic, and file writes the inputs in ISO-8859-1. Importer calls run inside an explicit
 * transaction that is committed before count reads the stored rows; count returns the first column
 * of the first row as an int.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import facturacion.ent.BankAccount;
import facturacion.ent.DetallePago;
import facturacion.ent.DocumentType;
import facturacion.ent.Deposito;
import facturacion.ent.DepositoItem;
import facturacion.ent.Payment;
import facturacion.ent.Product;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import reutil.CodeValidator;
import reutil.ConectorBD;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ParametrosConexion;
import reutil.TraceFile;
import reutil.Util;
import reutil.XmlInput;

/**
 * The work behind the window's hidden repair and loading entries ("...2" and the handlers with no
 * label), on a company made from the template. Their handlers ask for the company in a dialog, so
 * the tests run the code each handler hands the chosen company to.
 */
public class ServidorRepairsTest {

    private static final String RUT = "76.000.003-8";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DbSession s;

    @Before
    public void company() throws Exception {
        DatabaseTemplates.createMissing(tmp.getRoot());
        File company = new File(tmp.getRoot(), "datos/emp_" + RUT);
        Util.copyDirectory(new File(tmp.getRoot(), "emp_inicio").getPath(), company.getPath());
        ConectorBD c = new ConectorBD(RUT);
        c.agregarConexion(new ParametrosConexion("org.h2.Driver", "jdbc:h2:file:" + company + "/bd/bd", "sa", ""));
        DbHelper.registrarConector(c, false);
        s = new DbSession();
        s.user = "ADMIN";
        s.companyRut = RUT;
    }

    @After
    public void tearDown() {
        DbHelper.closeAll();
    }

    private int count(String sql) throws Exception {
        // Reads only the first column of the first row, so every query passed here selects one
        // value.
        return DbHelper.query(s, sql).getInt(0, 0);
    }

    /**
     * VAT and total use integer division on the net: 50000 gives 9500 and 59500, 20000 gives 3800
     * and 23800, and 1000 gives 190 and 1190. The Documento ID is "D" followed by the folio.
     */
    private static String dte(int tipo, long folio, String emisor, String receptor, long neto) {
        return "<DTE xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\"><Documento ID=\"D" + folio + "\"><Encabezado>"
            + "<IdDoc><TipoDTE>" + tipo + "</TipoDTE><Folio>" + folio + "</Folio><FchEmis>2024-03-05</FchEmis></IdDoc>"
            + "<Emisor><RUTEmisor>" + emisor + "</RUTEmisor><RznSoc>Emisor</RznSoc></Emisor>"
            + "<Receptor><RUTRecep>" + receptor + "</RUTRecep><RznSocRecep>Receptor</RznSocRecep><CmnaRecep>Santiago</CmnaRecep></Receptor>"
            + "<Totales><MntNeto>" + neto + "</MntNeto><TasaIVA>19</TasaIVA><IVA>" + neto * 19 / 100 + "</IVA><MntTotal>" + neto * 119 / 100
            + "</MntTotal></Totales></Encabezado><Detalle><NroLinDet>1</NroLinDet><NmbItem>Tornillo</NmbItem><QtyItem>1</QtyItem>"
            + "<PrcItem>" + neto + "</PrcItem><MontoItem>" + neto + "</MontoItem></Detalle></Documento></DTE>";
    }

    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f;
    }

    /** "cargar compras de mipyme", "... Agregar ventas si no existen", "... sólo act XML ventas". */
    @Test
    public void portalFilesLoadPurchasesAndOnlyTheAskedSales() throws Exception {
        // The receiver is the company's RUT written without dots, which the importer must match to
        // 76.000.003-8 for the file to count as a purchase.
        File compra = file("compra.xml", dte(33, 9001, "76555444-6", "76000003-8", 50000));
        // The envelope holds sale 502, with apostrophes in the receiver's name and address, a
        // credit note (type 61, folio 7), and a third DTE whose issuer is not the company.
        File ventas = file("ventas.xml", "<EnvioDTE xmlns=\"http://www.sii.cl/SiiDte\"><SetDTE>"
            + dte(33, 502, "76000003-8", "76222333-3", 20000).replace("<RznSocRecep>Receptor</RznSocRecep>",
                "<RznSocRecep>Comercial O'Higgins Ltda.</RznSocRecep><DirRecep>Av. O'Higgins 640</DirRecep>")
            + dte(61, 7, "76000003-8", "76222333-3", 1000) + dte(33, 9, "11111111-1", "76000003-8", 5) + "</SetDTE></EnvioDTE>");
        DbHelper.beginTransaction(s);
        assertEquals(1, DteXmlImporter.importDte(s, new TraceFile(compra, TraceFile.FILE_MODE)));
        // loading the same file again adds nothing
        assertEquals(0, DteXmlImporter.importDte(s, new TraceFile(compra, TraceFile.FILE_MODE)));
        // "sólo act XML": a sale that is not registered is not added
        assertEquals(0, DteXmlImporter.importXml(s, new XmlInput(ventas, XmlInput.FILE), false, true));
        // No sale exists yet, so the update-only call leaves FacturaV empty.
        assertEquals(0, count("SELECT COUNT(*) FROM FacturaV"));
        // "agregar ventas": the company's invoice and credit note are added, the other issuer's DTE is not
        assertEquals(2, DteXmlImporter.importNewXml(s, new XmlInput(ventas, XmlInput.FILE), true, false));
        DbHelper.commit(s);
        // 50000 net plus 9500 VAT, as dte computed it.
        assertEquals(59500, count("SELECT monto FROM FacturaC WHERE numero=9001"));
        assertEquals(23800, count("SELECT monto FROM FacturaV WHERE numero=502 AND tipo=33"));
        assertEquals(1, count("SELECT COUNT(*) FROM NotaCV WHERE numero=7"));
        // The sale's generated XML was archived, and it can be found again by the document id of
        // folio 502, type 33.
        assertNotNull(ArchiveStore.loadDteGeneradoVenta(s, DteImporter.queryDocumentId(s, 502, 33)));
        // the receiver it did not know is added as a client, its quotes kept as written
        reutil.DataTable cliente = DbHelper.query(s, "SELECT nombre, direccion FROM Cliente WHERE rut='76222333-3'");
        assertEquals(1, cliente.rowCount());
        // The name and address keep their apostrophes, so they were not doubled or cut when the
        // client row was written.
        assertEquals("Comercial O'Higgins Ltda. | Av. O'Higgins 640", cliente.getString(0, 0) + " | " + cliente.getString(0, 1));
    }

    /** "cargar libros de mipyme": a purchase and a sale go to their issue month's books, with that month's period. */
    @Test
    public void portalBooksPutEachDocumentInItsMonthsBookAndPeriod() throws Exception {
        File libros = file("libros.xml", "<EnvioDTE xmlns=\"http://www.sii.cl/SiiDte\"><SetDTE>"
            + dte(33, 9001, "76555444-6", "76000003-8", 50000) + dte(33, 502, "76000003-8", "76222333-3", 20000) + "</SetDTE></EnvioDTE>");
        DbHelper.beginTransaction(s);
        // Both documents of the envelope are counted: the purchase from the other issuer and the
        // company's own sale.
        assertEquals(2, DteXmlImporter.importDteContable(s, new TraceFile(libros, TraceFile.FILE_MODE)));
        ServerConfig.syncAccountingPeriods(s);
        DbHelper.commit(s);
        int marzo = count("SELECT id FROM PeriodoContable WHERE ano=2024 AND mes=3");
        // The template's period has id 1, so a March period with a larger id was created for these
        // documents.
        assertTrue(marzo > 1);
        assertEquals(202403, count("SELECT b.anomes FROM FacturaC a, LibroC b WHERE a.idLibro=b.id AND a.numero=9001"));
        assertEquals(marzo, count("SELECT idPeriodoContable FROM FacturaC WHERE numero=9001"));
        assertEquals(202403, count("SELECT b.anomes FROM FacturaV a, LibroV b WHERE a.idLibro=b.id AND a.numero=502"));
        assertEquals(marzo, count("SELECT idPeriodoContable FROM FacturaV WHERE numero=502"));
    }

    /**
     * "reprocesar DTE recibidos" (reprocessReceivedDte) reads a purchase's stored DTE back, as here,
     * and rebuilds the purchase's extra-tax rows from the taxes the recalculated document carries.
     */
    @Test
    public void aStoredDteGivesBackTheAdditionalTaxesOfItsLines() throws Exception {
        // Adds a retention of code 27 at 10% of the 50000 net (5000) to the totals and marks the
        // line with the same code, so the recalculated document should carry exactly that tax.
        File compra = file("compra.xml", dte(33, 9002, "76555444-6", "76000003-8", 50000)
            .replace("<MntTotal>", "<ImptoReten><TipoImp>27</TipoImp><TasaImp>10</TasaImp><MontoImp>5000</MontoImp></ImptoReten><MntTotal>")
            .replace("<MontoItem>", "<CodImpAdic>27</CodImpAdic><MontoItem>"));
        DbHelper.beginTransaction(s);
        assertEquals(1, DteXmlImporter.importDte(s, new TraceFile(compra, TraceFile.FILE_MODE)));
        DbHelper.commit(s);
        int idDocC = count("SELECT idDoc FROM FacturaC WHERE numero=9002");
        // The XML comes back from the archive by the purchase's idDoc, not from the input file.
        org.jdom.Element dteE = reutil.XmlReader.parseElement(ArchiveStore.loadDteRecibidoCompra(s, idDocC));
        facturacion.ent.TaxDocument doc = new facturacion.ent.TaxDocument();
        doc.loadFromXml(dteE.getChild("Documento", dteE.getNamespace()));
        doc.recalculate();
        facturacion.ent.DocTax imp = doc.totales.impuestos.get(0);
        assertEquals("27 5000", imp.codigoSII + " " + imp.monto);
        // The import itself has already written one extra-tax row for the purchase.
        assertEquals(1, count("SELECT COUNT(*) FROM ImpDocFC WHERE nDoc=9002"));
    }

    /** "recrear impuestos adic": the additional taxes and retentions are there again. */
    @Test
    public void taxCatalogIsRecreated() throws Exception {
        // The template's count is kept so that the reseed can be checked against it.
        int impuestos = count("SELECT COUNT(*) FROM Impuesto");
        DbHelper.execute(s, "DELETE FROM Impuesto WHERE id>1");
        DbHelper.beginTransaction(s);
        new ServerConfig(null, null, null).seedTaxCatalog(s);
        DbHelper.commit(s);
        assertEquals(impuestos, count("SELECT COUNT(*) FROM Impuesto"));
        // Reseeding gives the same count and exactly one row with code 24, so the existing tax
        // with id 1 was not duplicated.
        assertEquals(1, count("SELECT COUNT(*) FROM Impuesto WHERE codigoSII='24'"));
    }

    /** "recalcular Asig Cats": one category (the highest) per classification, with a subcategory of it. */
    @Test
    public void eachProductKeepsOneCategoryPerClassification() throws Exception {
        DbHelper.execute(s, "INSERT INTO Clasificacion (id, nombre) VALUES (1, 'Rubro')");
        DbHelper.execute(s, "INSERT INTO Categoria (id, idClasificacion, nombre) VALUES (1, 1, '* sin clasificar *'), (2, 1, 'Ferreteria'), (3, 1, 'Aseo')");
        DbHelper.execute(s, "INSERT INTO SubCategoria (id, idCategoria, nombre) VALUES (1, 1, '* sin clasificar *'), (2, 2, '* sin clasificar *'), (3, 3, '* sin clasificar *')");
        // Product 1 is in categories 2 and 3 but has only category 2's subcategory; product 2 has
        // no category at all.
        DbHelper.execute(s, "INSERT INTO ProdCat (idCategoria, idProducto) VALUES (2, 1), (3, 1)");
        DbHelper.execute(s, "INSERT INTO ProdSubCat (idProducto, idSubCategoria) VALUES (1, 2)");
        DbHelper.beginTransaction(s);
        ProductoDao.clasificarProductos(s);
        DbHelper.commit(s);
        // Category 3 is the higher id, so it is the one kept, and the subcategory moves to 3,
        // which is category 3's "sin clasificar" row.
        assertEquals(3, count("SELECT idCategoria FROM ProdCat WHERE idProducto=1"));
        assertEquals(3, count("SELECT idSubCategoria FROM ProdSubCat WHERE idProducto=1"));
        // A product with no category falls into category 1 and its subcategory 1.
        assertEquals(1, count("SELECT idCategoria FROM ProdCat WHERE idProducto=2"));
        assertEquals(1, count("SELECT idSubCategoria FROM ProdSubCat WHERE idProducto=2"));
    }

    /** pagos.csv (importPagosCsv): the invoices of one deposit become the details of one payment. */
    @Test
    public void aPaymentsDetailsAreStoredUnderItsId() throws Exception {
        facturacion.ent.TaxDocument f = new facturacion.ent.TaxDocument();
        f.tipo = DocumentType.FACTURA_ELECTRONICA;
        f.numero = 1;
        f.idCliente = 1;
        f.idSucursal = 1;
        f.fechaEmision = new DateValue(5, 3, 2024);
        f.totales.monto = new BigDecimal("11900");
        DbHelper.beginTransaction(s);
        // The invoice must be stored first, because the payment detail refers to the idDoc that
        // this call gives it.
        InvoiceService.persistInvoice(s, f, new java.util.Vector(), new java.util.Vector());
        Payment p = new Payment();
        p.fecha = new DateValue(6, 3, 2024);
        p.tipo = "EF";
        p.idCliente = 1;
        DetallePago dp = new DetallePago();
        dp.idDoc = f.idDoc;
        dp.monto = new BigDecimal("5000");
        p.detalles.add(dp);
        p.monto = dp.monto;
        // The id returned here is what the detail rows must carry as idPago.
        int id = Payments.savePayment(s, p);
        DbHelper.commit(s);
        assertEquals(id, count("SELECT idPago FROM DetallePagoV WHERE idDoc=" + f.idDoc));
        assertEquals(5000, count("SELECT montoPagado FROM FacturaV WHERE idDoc=" + f.idDoc));
        // 5000 of 11900 is paid, so montoPagado is 5000 and the invoice stays open.
        assertEquals(0, count("SELECT cancelada FROM FacturaV WHERE idDoc=" + f.idDoc));
    }

    /** aaa.csv (importClientes): a credit written with thousands dots is a number. */
    @Test
    public void creditsWithThousandsDotsAreNumbers() {
        // Dots are accepted as thousands separators, but a decimal comma and a minus sign are not.
        assertTrue(CodeValidator.esNumero("1.500.000", 0L));
        assertTrue(!CodeValidator.esNumero("1,5", 0L));
        assertTrue(!CodeValidator.esNumero("-3", 0L));
    }

    /** depositos.csv (loadDeposits): a deposit of cash comes out of the origin account given in inf2.csv. */
    @Test
    public void aDepositFromAnAccountMovesBothBalances() throws Exception {
        DbHelper.execute(s, "INSERT INTO Banco (id, nombre) VALUES (5, 'BCI')");
        // Account 1 comes from the template; account 3 is the bank account that receives the
        // deposit.
        DbHelper.execute(s, "INSERT INTO CuentaPropia (id, idBanco, numero, tipo) VALUES (3, 5, '123', " + BankAccount.TIPO_BANCO + ")");
        Deposito d = new Deposito();
        d.tipo = 1;
        d.idCuenta = 3;
        d.fecha = new DateValue();
        d.monto = new BigDecimal("8000");
        d.obs = "caja";
        DepositoItem item = new DepositoItem();
        item.idCuenta = 1;
        item.monto = d.monto;
        d.cuentasOrigen.add(item);
        DbHelper.beginTransaction(s);
        DepositoService.crearDepositoInterno(s, d);
        DbHelper.commit(s);
        assertEquals(1, count("SELECT idCuenta FROM CuentaOrigenDep WHERE idDeposito=" + d.id));
        // 8000 goes into account 3 and comes out of origin account 1, which ends at −8000.
        assertEquals(8000, count("SELECT saldo FROM CuentaPropia WHERE id=3"));
        assertEquals(-8000, count("SELECT saldo FROM CuentaPropia WHERE id=1"));
    }

    /** The legacy loaders (carga_rvd.csv, ventas2.txt ...) add a product they don't find by its name alone. */
    @Test
    public void aProductKnownOnlyByItsDescriptionIsAdded() throws Exception {
        Product p = new Product();
        p.descripcion = "Tornillo 10mm";
        p.unidad.nombre = "?";
        DbHelper.beginTransaction(s);
        // The product has only a description and a placeholder unit; the two −1 arguments are
        // passed as the loaders pass them.
        int id = ProductoDao.insertProduct(s, p, -1, -1);
        DbHelper.commit(s);
        assertEquals(id, ProductoDao.findProductoByDescripcion(s, "Tornillo 10mm").id);
        // A description that matches no product gives null, not an exception.
        assertNull(ProductoDao.findProductoByDescripcion(s, "Tuerca"));
    }
}
