/*
 * Drives sales invoices through the remote objects of one ServerHarness started for the class,
 * covering saving, annulment, renumbering, date blocks, closed days and the invoice reports.
 * invoice builds an unsaved invoice of one freight line with its totals already filled in, and
 * save stores it and returns the number the server assigns. product and sell build kit products
 * and multi-line invoices on top of these two. All tests share the harness and its database, so
 * fixed numbers such as 500 and 900 are each used by one test only. The reports are asked for one
 * date range, one client or one list of documents.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.BlockException;
import facturacion.ent.Client;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.Empleado;
import facturacion.ent.Product;
import facturacion.ent.ProductComponent;
import facturacion.ent.SectorDespacho;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.PartyInfo;

/** Sales invoices, through the remote objects as the client calls them. */
public class SalesInvoicesJobsTest {
    static final int FACTURA = DocumentType.FACTURA;
    static ServerHarness h;
    static int producto;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        Product p = new Product();
        p.codigo = "FLE-1";
        p.descripcion = "Servicio de flete";
        p.precio = p.precioEnPorc = p.margen = p.stockMinimo = p.stockMaximo = BigDecimal.ZERO;
        // The id of the freight product becomes the product on every line that invoice builds.
        producto = h.rmi.applyCredit(h.session, p, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * The line is 2 units at 5000, so the 10000 net, the 1900 VAT at 19% and the 11900 total set
     * on the header agree with it. No number is set, because the server assigns one on save.
     */
    static TaxDocument invoice(DateValue fecha) {
        TaxDocument f = new TaxDocument();
        f.tipo = FACTURA;
        f.idCliente = 1;
        f.idSucursal = 1;
        f.fechaEmision = fecha;
        f.receptor.nombre = "Sin cliente";
        f.totales.neto = new BigDecimal(10000);
        f.totales.iva = new BigDecimal(1900);
        f.totales.monto = new BigDecimal(11900);
        f.totales.porcIva = new BigDecimal(19);
        DetalleDocumento d = new DetalleDocumento();
        d.idProducto = producto;
        d.codigo = "FLE-1";
        d.descripcion = "Servicio de flete";
        d.cantidad = new BigDecimal(2);
        d.precio = d.precioNEX = d.precioNEXAjustado = new BigDecimal(5000);
        d.precioTotal = new BigDecimal(10000);
        f.detalles.add(d);
        return f;
    }

    static long save(TaxDocument f) throws Exception {
        // Saves with empty extra vectors and both flags false, and keeps only the number from the
        // document the server returns.
        return h.rmi.buildTicketTotals(h.session, f, new Vector(), new Vector(), false, false).numero;
    }

    @Test
    public void anInvoiceIsSavedWithItsLinesAndTotalsAndAnnulledOnce() throws Exception {
        long numero = save(invoice(new DateValue()));
        TaxDocument f = h.rmi.findTicketWithDetails(h.session, numero, FACTURA);
        assertEquals(0, new BigDecimal(11900).compareTo(f.totales.monto));
        assertEquals(0, new BigDecimal(1900).compareTo(f.totales.iva));
        assertEquals(1, f.detalles.size());
        assertEquals("Servicio de flete", ((DetalleDocumento) f.detalles.get(0)).descripcion);
        // Annulling keeps the invoice but flags it and drops its lines, as the next read shows;
        // annulling it again finds no live invoice and throws.
        h.rmi.resetBilling(h.session, numero, FACTURA, 0);
        f = h.rmi.findTicketWithDetails(h.session, numero, FACTURA);
        assertEquals(1, f.anulada);
        assertEquals(0, f.detalles.size());
        try {
            h.rmi.resetBilling(h.session, numero, FACTURA, 0);
            fail();
        } catch (AppException e) {
            assertEquals("YA NO EXISTE factura " + numero + " que no esté anulada.", e.getMessage());
        }
    }

    @Test
    public void anInvoiceIsRenumberedWithItsLinesOntoAFreeNumberOnly() throws Exception {
        long numero = save(invoice(new DateValue()));
        // Moves the saved invoice to number 900 along with its lines, after which a second invoice
        // cannot take the number already in use.
        h.rmi.lockAccount(h.session, numero, FACTURA, 900);
        assertEquals(1, h.rmi.findTicketWithDetails(h.session, 900, FACTURA).detalles.size());
        long otro = save(invoice(new DateValue()));
        try {
            h.rmi.lockAccount(h.session, otro, FACTURA, 900);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una " + DocumentType.getNombre(FACTURA) + " N°900", e.getMessage());
        }
    }

    @Test
    public void aDateBlockIsListedPerDocumentTypeAndRefusesAnInvoiceOnOrBeforeIt() throws Exception {
        assertEquals(24, h.rmi.getDocumentBlocks(h.session).rowCount());
        Vector tipos = new Vector();
        tipos.add(DocumentType.FACTURA_EXENTA);
        // Only the exempt invoice type is blocked, and row 1 of the list then shows that type's
        // name with the block date as an integer.
        h.rmi.updateDocumentBlocks(h.session, tipos, new DateValue(31, 1, 2020));
        DataTable bloqueos = h.rmi.getDocumentBlocks(h.session);
        assertEquals(DocumentType.nombre(DocumentType.FACTURA_EXENTA) + " 20200131", bloqueos.getString(1, 0) + " " + bloqueos.getInt(1, 1));
        TaxDocument f = invoice(new DateValue(15, 1, 2020));
        f.tipo = DocumentType.FACTURA_EXENTA;
        try {
            // The invoice is dated before the block date, so saving it must fail. Only the start
            // of the message is compared, which leaves any text after the type name free.
            save(f);
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No puede realizarse la operación ya que la fecha "
                + f.fechaEmision + " ya se encuentra bloqueada para el tipo de documento " + DocumentType.nombre(f.tipo)));
        }
    }

    @Test
    public void aVoidNumberIsRecordedOnceAndAClosedDayTakesNoInvoice() throws Exception {
        // Records number 500 as a void invoice, which reads back as annulled, and the same number
        // cannot be recorded twice.
        h.rmi.addBillingEntry(h.session, 500, FACTURA, new DateValue(), 1, 0);
        assertEquals(1, h.rmi.findTicketWithDetails(h.session, 500, FACTURA).anulada);
        try {
            h.rmi.addBillingEntry(h.session, 500, FACTURA, new DateValue(), 1, 0);
            fail();
        } catch (AppException e) {
            assertEquals("YA EXISTE una " + DocumentType.getNombre(FACTURA) + " N°500 registrada.", e.getMessage());
        }
        DateValue cerrado = new DateValue(2, 1, 2026);
        // Once that day is closed, a new invoice dated on it is refused with the closed-day
        // message.
        h.rmi.closeDay(h.session, cerrado);
        try {
            save(invoice(cerrado));
            fail();
        } catch (AppException e) {
            assertEquals("El día " + cerrado + " se encuentra cerrado c/r a ventas y pagos recibidos. "
                + "No tiene permiso para efectuar esta operación.", e.getMessage());
        }
    }

    @Test
    public void aDateBlockExceptionIsListedUnderItsKey() throws Exception {
        BlockException b = new BlockException();
        b.fechaDesde = b.fechaHasta = new DateValue();
        // Setting both flags to 1 makes the list show the all-users and all-branches labels in
        // columns 3 and 4 instead of a name.
        b.todoUsuario = b.todaSucursal = 1;
        b.tiposDoc.add(FACTURA);
        int id = h.rmi.addBlockException(h.session, b);
        DataTable t = h.rmi.getBlockExceptions(h.session);
        assertEquals(id, t.getInt(0, "id"));
        assertEquals(" -todos- ", t.getValue(0, 3));
        assertEquals(" -todas- ", t.getValue(0, 4));
        // Column 0 holds the type's code, and reading the exception back by id returns the same
        // list of types.
        assertEquals(DocumentType.codigo(FACTURA), t.getValue(0, 0));
        assertEquals(b.tiposDoc, h.rmi.getBlockException(h.session, id).tiposDoc);
    }

    /**
     * A product of those kilos a unit, made of the components given as (id, amount a unit) pairs,
     * saved as the product form saves it.
     */
    static int product(String codigo, String kilos, int... componentes) throws Exception {
        Product p = ProductsJobsTest.product(codigo, "Producto " + codigo);
        p.llevaStock = 0;
        p.kilos = new BigDecimal(kilos);
        // componentes must have an even length, because with an odd one the last componentes[i +
        // 1] is out of bounds. The id that saveProducto returns is the method's result.
        for (int i = 0; i < componentes.length; i += 2) {
            ProductComponent c = new ProductComponent();
            c.idProductoEs = componentes[i];
            c.cantidad = new BigDecimal(componentes[i + 1]);
            p.detallesComponentes.add(c);
        }
        return h.rmiz.saveProducto(h.session, p, -1, -1);
    }

    /** The invoice of that date with one line of each product, of the quantity that follows it. */
    static void sell(DateValue fecha, int... productos) throws Exception {
        TaxDocument f = invoice(fecha);
        // The template line is taken off the invoice and copied once per product, so each copy
        // keeps its 5000 price and only its product, code, description and quantity change.
        DetalleDocumento modelo = (DetalleDocumento) f.detalles.remove(0);
        for (int i = 0; i < productos.length; i += 2) {
            DetalleDocumento d = modelo.copiar();
            // The product is read back by id to get the code and description that the server
            // stored.
            Product p = h.rmi.getCredit(h.session, productos[i]);
            d.idProducto = p.id;
            d.codigo = p.codigo;
            d.descripcion = p.descripcion;
            d.cantidad = new BigDecimal(productos[i + 1]);
            f.detalles.add(d);
        }
        save(f);
    }

    @Test
    public void theSalesDetailListsEachKitComponentWithItsQuantityAndKilosAndAPlainProductAsItIs() throws Exception {
        int c1 = product("COM-1", "0.5"), c2 = product("COM-2", "2"), c3 = product("COM-3", "0.25");
        int kit2 = product("KIT-2", "10", c1, 2, c2, 3), kit3 = product("KIT-3", "10", c1, 1, c2, 2, c3, 4);
        int simple = product("SIM-1", "1.5");
        DateValue fecha = new DateValue(10, 3, 2025);
        // KIT-2 sold 3 times breaks down into COM-1 at 3 x 2 = 6 units and 6 x 0.5 = 3 kilos, and
        // COM-2 at 3 x 3 = 9 units and 9 x 2 = 18 kilos. SIM-1 has no components, so it stays one
        // line of 4 units and 4 x 1.5 = 6 kilos.
        sell(fecha, kit2, 3, simple, 4);
        // KIT-3 sold twice gives COM-1 2 units, COM-2 4 and COM-3 8, so COM-3 weighs 8 x 0.25 = 2
        // kilos; the kits' own 10 kilos appear nowhere.
        sell(fecha, kit3, 2);
        // The range covers only the day passed to sell, and the rows are expected in the order the
        // lines were sold.
        DataTable t = h.infs.salesDetailReport(h.session, 0, -1, -1, new DateRange(fecha, fecha), -1, -1, -1, null, false, -1);
        // código, cantidad (line quantity x amount a unit), kilos (component's kilos x quantity)
        String[][] filas = {{"COM-1", "6", "3"}, {"COM-2", "9", "18"}, {"SIM-1", "4", "6"},
            {"COM-1", "2", "1"}, {"COM-2", "4", "8"}, {"COM-3", "8", "2"}};
        assertEquals(filas.length, t.rowCount());
        for (int r = 0; r < filas.length; r++) {
            assertEquals(filas[r][0], t.getValue(r, 6));
            assertEquals("row " + r, 0, new BigDecimal(filas[r][1]).compareTo(t.getDecimal(r, 5)));
            assertEquals("row " + r, 0, new BigDecimal(filas[r][2]).compareTo(t.getDecimal(r, 9)));
        }
    }

    @Test
    public void theDocumentReceiptShowsEachInvoicesDispatchOrClientBranchAddressSkipsABoletaAndRefusesAVoidInvoice() throws Exception {
        String[][] clientes = {{"11.111.111-1", "Ferretería Uno", "Av. Matta 100"}, {"22.222.222-2", "Comercial Dos", "Los Aromos 25"}};
        Vector<DocumentRef> documentos = new Vector<>();
        for (String[] c : clientes) {
            Client cliente = CustomersJobsTest.client(c[0], c[1]);
            BranchInfo sucursal = new BranchInfo();
            // saveClient returns the client whose id the branch takes, and saveStockMovement,
            // given that branch, returns the id the invoice stores as idSucursalCliente.
            sucursal.idCliente = h.rmi.saveClient(h.session, cliente).id;
            sucursal.nombre = "Local";
            sucursal.direccion = c[2];
            TaxDocument f = invoice(new DateValue());
            f.idCliente = sucursal.idCliente;
            f.receptor.idSucursalCliente = h.rmi.saveStockMovement(h.session, sucursal);
            f.receptor.nombre = c[1];
            documentos.add(new DocumentRef(save(f), FACTURA));
        }
        h.rmi.agregar(h.session, SalesFixture.boleta(701, producto), new Vector(), new Vector());
        // The boleta goes in at index 1, so documentos runs first invoice, boleta, second invoice,
        // and the dispatch invoice is added after them at index 3.
        documentos.add(1, new DocumentRef(701, DocumentType.BOLETA));
        TaxDocument despacho = invoice(new DateValue());
        despacho.despachoA = "Bodega Norte 5";
        documentos.add(new DocumentRef(save(despacho), FACTURA));
        DataTable t = h.infs.documentReceiptReport(h.session, 0, documentos);
        // The boleta is left out of the receipt, so its three rows are the invoices, and row r
        // matches documentos index r * 2, that is 0 and 2.
        assertEquals(3, t.rowCount());
        for (int r = 0; r < 2; r++) {
            assertEquals(documentos.get(r * 2).numero, ((Number) t.getValue(r, 1)).longValue());
            assertEquals(clientes[r][1] + " " + clientes[r][2] + ", - no indicada -", t.getValue(r, 3) + " " + t.getValue(r, 4));
        }
        // With despachoA set, column 4 shows it in place of a branch address.
        assertEquals("Bodega Norte 5", t.getValue(2, 4));
        // Index 3 is the dispatch invoice, and once it is annulled the whole receipt is refused.
        h.rmi.resetBilling(h.session, documentos.get(3).numero, FACTURA, 0);
        try {
            h.infs.documentReceiptReport(h.session, 0, documentos);
            fail();
        } catch (AppException e) {
            assertEquals("La " + DocumentType.nombreTipo(FACTURA) + " N° " + documentos.get(3).numero + " está ANULADA", e.getMessage());
        }
    }

    @Test
    public void anInvoicesDriverIsShownOnTheDocumentReceiptAndInTheDriverSalesListingWithOrWithoutTheOffice() throws Exception {
        Empleado e = new Empleado();
        e.rut = "12.345.678-5";
        e.nombre = "Rodrigo Fuentes Araya";
        e.porcHoraExtra = e.porcHoraDF = BigDecimal.ZERO;
        // The id returned for the saved employee becomes the driver of the first invoice.
        int chofer = h.rmi.countWarehouseItems(h.session, e);
        // The listing takes the sector of the receiver's commune.
        SectorDespacho sector = new SectorDespacho();
        sector.nombre = "Norte";
        sector.descripcion = "Sector norte";
        PartyInfo comuna = new PartyInfo();
        comuna.nombre = "Quilicura";
        Vector<Integer> comunas = new Vector<>();
        // insertAuditEntry returns the commune's id, and assignComunas ties that commune to the id
        // that addSector returns.
        comunas.add(h.rmi.insertAuditEntry(h.session, comuna));
        h.rmiz.assignComunas(h.session, comunas, h.rmiz.addSector(h.session, sector));
        int cliente = h.rmi.saveClient(h.session, CustomersJobsTest.client("33.333.333-3", "Comercial Tres")).id;
        Vector<DocumentRef> documentos = new Vector<>();
        for (int id : new int[] {chofer, 1}) { // 1: the office
            TaxDocument f = invoice(new DateValue());
            f.idCliente = cliente;
            f.despachoA = "Bodega Norte 5";
            f.receptor.idComuna = comunas.get(0);
            f.chofer.id = id;
            documentos.add(new DocumentRef(save(f), FACTURA));
        }
        DataTable recibo = h.infs.documentReceiptReport(h.session, 0, new Vector<>(documentos.subList(0, 1)));
        // Only the driver's invoice goes to the receipt, and its notes are read through reflection
        // on DataTable's private notes field; they must hold just the driver line.
        Field notas = DataTable.class.getDeclaredField("notes");
        notas.setAccessible(true);
        assertEquals(List.of("Chofer: Rodrigo Fuentes Araya"), notas.get(recibo));
        DataTable t = h.infs.driverSalesReport(h.session, 2, -1, cliente, -1, -1, -1, null, true);
        assertEquals(2, t.rowCount());
        // With the last argument true the office invoice is listed as well, and it comes first
        // under OFICINA, while the driver's row carries the sector name in column 8.
        assertEquals("OFICINA " + documentos.get(1).numero, t.getValue(0, 6) + " " + t.getValue(0, 2));
        assertEquals("Rodrigo Fuentes Araya " + documentos.get(0).numero + " Norte", t.getValue(1, 6) + " " + t.getValue(1, 2) + " " + t.getValue(1, 8));
        // With false, only the driver's invoice remains.
        t = h.infs.driverSalesReport(h.session, 2, -1, cliente, -1, -1, -1, null, false);
        assertEquals(1, t.rowCount());
        assertEquals("Rodrigo Fuentes Araya", t.getValue(0, 6));
    }

    @Test
    public void anInvoiceSavedWithoutAClientBranchTakesItsClientsHeadOfficeAndTheReceiptShowsItsAddress() throws Exception {
        Client c = CustomersJobsTest.client("44.444.444-4", "Distribuidora Cuatro");
        c.direccion = "Av. Grecia 300";
        TaxDocument f = invoice(new DateValue());
        f.idCliente = h.rmi.saveClient(h.session, c).id;
        f.receptor.nombre = c.nombre;
        long numero = save(f);
        Vector<DocumentRef> documentos = new Vector<>(List.of(new DocumentRef(numero, FACTURA)));
        DataTable t = h.infs.documentReceiptReport(h.session, 0, documentos);
        // No branch id is set on this invoice, yet the receipt shows the client's name and
        // address.
        assertEquals("Distribuidora Cuatro Av. Grecia 300, - no indicada -", t.getValue(0, 3) + " " + t.getValue(0, 4));
        assertEquals(h.rmi.countUsers(h.session, f.idCliente), // the client's head office
            h.rmi.findTicketWithDetails(h.session, numero, FACTURA).receptor.idSucursalCliente);
    }

    /** The merchandise delivery report's "Cantidad Productos" totals the quantities of every product with their fractions. */
    @Test
    public void theMerchandiseDeliveryReportTotalsTheQuantitiesOfAllProductsKeepingFractions() throws Exception {
        TaxDocument f = invoice(new DateValue());
        DetalleDocumento d = (DetalleDocumento) f.detalles.get(0);
        // The first invoice gets 4 freight units and one unit of KIL-1, and the second gets 9.5
        // freight units, so the total is 4 + 1 + 9.5 = 14.5.
        d.cantidad = new BigDecimal(4);
        Product p = h.rmi.getCredit(h.session, product("KIL-1", "1"));
        // The copy is taken after the quantity change and is then given its own product and a
        // quantity of 1.
        d = d.copiar();
        d.idProducto = p.id;
        d.codigo = p.codigo;
        d.descripcion = p.descripcion;
        d.cantidad = BigDecimal.ONE;
        f.detalles.add(d);
        Vector<DocumentRef> documentos = new Vector<>(List.of(new DocumentRef(save(f), FACTURA)));
        f = invoice(new DateValue());
        ((DetalleDocumento) f.detalles.get(0)).cantidad = new BigDecimal("9.5");
        documentos.add(new DocumentRef(save(f), FACTURA));
        DataTable t = h.infs.merchandiseDeliveryReport(h.session, 0, documentos);
        assertEquals(2, t.rowCount()); // the flete lines of both invoices merge
        // The header entry is found by its label, and its value is parsed and stripped of trailing
        // zeros, so a total with a longer scale such as 14.500 still matches.
        Object total = t.getHeaderInfo().stream().filter(c -> "Cantidad Productos".equals(c[0])).findFirst().get()[1];
        assertEquals("14.5", new BigDecimal(total.toString()).stripTrailingZeros().toPlainString());
    }

    @Test
    public void aPurchaseInvoiceKeepsItsLinesWhenRenumberedAndRetyped() throws Exception {
        TaxDocument f = invoice(new DateValue());
        f.tipo = DocumentType.FACTURA_COMPRA;
        f.numero = 61;
        f.fechaVencimiento = f.fechaEmision;
        // The purchase invoice is saved under number 61 and then renumbered to 62, and the read at
        // 62 must still hold its one line.
        h.rmi.applyMemoInvoice(h.session, f, new Vector(), new Vector());
        h.rmi.applyMemoAmount(h.session, 61, DocumentType.FACTURA_COMPRA, 1, 62);
        assertEquals(1, h.rmi.getMemoInvoice(h.session, 62, DocumentType.FACTURA_COMPRA, 1).detalles.size());
        // Changing its type to the electronic purchase invoice must keep that line as well.
        h.rmi.setMemoState(h.session, 62, DocumentType.FACTURA_COMPRA, 1, DocumentType.FACTURA_COMPRA_ELECTRONICA);
        assertEquals(1, h.rmi.getMemoInvoice(h.session, 62, DocumentType.FACTURA_COMPRA_ELECTRONICA, 1).detalles.size());
    }
}
