/*
 * Checks stock vouchers on a server started once per class; start() makes one warehouse named
 * Central and a stock-keeping product TOR-1. Helpers build products, voucher lines priced at 100
 * into Central, entry vouchers, transfers and inventory counts. Tests save these through h.rmiz,
 * then read back the voucher, the product's stock through getCredit, or a report from h.infs. Most
 * tests make their own product, so that each one's stock comes only from that test's vouchers.
 * Stock is compared with compareTo, so the scale of the BigDecimal does not matter.
 */
package facturacion.servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import facturacion.ent.Bodega;
import facturacion.ent.Clasificacion;
import facturacion.ent.ConsumptionVoucher;
import facturacion.ent.DetalleVD;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EntradaNote;
import facturacion.ent.InventoryCount;
import facturacion.ent.InventoryLine;
import facturacion.ent.LotStockDocument;
import facturacion.ent.Product;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import facturacion.ent.ValeDevolucion;
import facturacion.ent.ValeTraspaso;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;

/** Stock entry, exit and transfer vouchers and inventory counts, through the remote objects as the client calls them. */
public class StockVouchersJobsTest {
    static ServerHarness h;
    static int producto;
    static int bodega;

    @BeforeClass
    public static void start() throws Exception {
        h = new ServerHarness().start();
        Bodega b = new Bodega();
        b.nombre = "Central";
        // addBodega returns the new warehouse's id, and line() puts that id on every voucher line
        // it builds.
        bodega = h.rmi.addBodega(h.session, b);
        producto = product("TOR-1");
    }

    /**
     * Saves a product whose code is also its description, with all prices, margin and stock limits
     * at zero and llevaStock set to 1, and returns the id that applyCredit gives back.
     */
    static int product(String codigo) throws Exception {
        Product p = new Product();
        p.codigo = codigo;
        p.descripcion = codigo;
        p.precio = p.precioEnPorc = p.margen = p.stockMinimo = p.stockMaximo = BigDecimal.ZERO;
        p.llevaStock = 1;
        return h.rmi.applyCredit(h.session, p, null);
    }

    @AfterClass
    public static void stop() throws Exception {
        h.stop();
    }

    /**
     * Builds a voucher line of the class's TOR-1 product in Central, and callers overwrite
     * idProducto when they need another product. Net and gross prices are both 100, so the totals
     * are 100 times the quantity, for example 400 for a quantity of 4.
     */
    static DetalleVD line(String cantidad) {
        DetalleVD d = new DetalleVD();
        d.idProducto = producto;
        d.idBodega = bodega;
        d.cantidad = new BigDecimal(cantidad);
        d.precioNEX = d.precioBruto = new BigDecimal("100");
        d.precioTotalNEX = d.precioTotalBruto = d.precioNEX.multiply(d.cantidad);
        d.descripcion = "Tornillo";
        return d;
    }

    /** An entry voucher dated today with one line of cantidad of producto into the Central bodega. */
    static EntradaNote entry(int producto, String cantidad) {
        EntradaNote in = new EntradaNote();
        in.fechaEmision = new DateValue();
        DetalleVD d = line(cantidad);
        d.idProducto = producto;
        in.detalles.add(d);
        return in;
    }

    /**
     * Returns the product's current stock as the server gives it through getCredit.
     */
    static BigDecimal stock(int producto) throws Exception {
        return h.rmi.getCredit(h.session, producto).stock;
    }

    @Test
    public void anEntryVoucherAddsStockAndAnExitVoucherTakesItOut() throws Exception {
        EntradaNote in = new EntradaNote();
        in.fechaEmision = new DateValue();
        in.titulo = "Compra";
        in.detalles.add(line("10"));
        // saveVoucher returns the entry's number, which is used to load the entry back and later
        // to renumber it.
        long n = h.rmiz.saveVoucher(h.session, in);
        EntradaNote back = h.rmiz.entryVoucherServiceLoadVoucher(h.session, n);
        assertEquals(1, back.detalles.size());
        // stockPosterior is the product's stock after this line, here 0 + 10.
        assertEquals(0, new BigDecimal("10").compareTo(back.detalles.get(0).stockPosterior));
        assertEquals(0, new BigDecimal("10").compareTo(stock(producto)));
        LotStockDocument out = new LotStockDocument();
        out.fechaEmision = new DateValue();
        out.titulo = "Consumo";
        out.detalles.add(line("4"));
        long s = h.rmiz.emitVale(h.session, out);
        assertEquals(1, h.rmiz.loadVale(h.session, s).detalles.size());
        // The exit of 4 leaves 10 - 4 = 6.
        assertEquals(0, new BigDecimal("6").compareTo(stock(producto)));
        // The exit voucher is renumbered to 500 and the entry is renamed to 500 as well, and each
        // one loads back by that number from its own service with its one line.
        h.rmiz.valeSalidaDaoRenumber(h.session, s, 500);
        assertEquals(1, h.rmiz.loadVale(h.session, 500).detalles.size());
        h.rmiz.renameVoucher(h.session, n, 500);
        assertEquals(1, h.rmiz.entryVoucherServiceLoadVoucher(h.session, 500).detalles.size());
    }

    @Test
    public void aRenumberedReturnVoucherKeepsItsLines() throws Exception {
        ConsumptionVoucher v = new ConsumptionVoucher();
        v.fechaEmision = new DateValue();
        v.detalles.add(line("2"));
        v.detalles.get(0).idProducto = product("DEV-1");
        h.rmiz.insertVoucher(h.session, v);
        ValeDevolucion vd = new ValeDevolucion();
        vd.fechaEmision = new DateValue();
        // The return voucher reuses the same DetalleVD object, so setting its cantidad to 1 also
        // changes v's line, which was already saved with 2.
        vd.detalles.add(v.detalles.get(0));
        vd.detalles.get(0).cantidad = BigDecimal.ONE;
        int n = h.rmiz.createValeDevolucion(h.session, vd);
        // After being renumbered to 700, the return voucher still loads with its one line.
        h.rmiz.renumberValeDevolucion(h.session, n, 700);
        assertEquals(1, h.rmiz.getValeDevolucion(h.session, 700).detalles.size());
    }

    @Test
    public void anEntryOfAMissingProductIsRefused() throws Exception {
        EntradaNote in = new EntradaNote();
        in.fechaEmision = new DateValue();
        DetalleVD d = line("1");
        // No product with id 999 is created, so the save must fail, and the message carries N°1
        // rather than the id.
        d.idProducto = 999;
        in.detalles.add(d);
        try {
            h.rmiz.saveVoucher(h.session, in);
            fail();
        } catch (AppException e) {
            assertEquals("El producto N°1 YA NO EXISTE", e.getMessage());
        }
    }

    @Test
    public void anInventoryCountSetsTheCountedStock() throws Exception {
        int contado = product("CLA-1");
        InventoryCount toma = new InventoryCount();
        toma.fecha = new DateValue();
        toma.titulo = "Inventario anual";
        InventoryLine l = new InventoryLine();
        l.idProducto = contado;
        l.idBodega = bodega;
        l.cantidad = new BigDecimal("7");
        toma.addLine(l);
        // The counted 7 becomes the product's stock.
        long n = h.rmiz.saveCount(h.session, toma);
        assertEquals(1, h.rmiz.loadCount(h.session, n).lineas.size());
        assertEquals(0, new BigDecimal("7").compareTo(stock(contado)));
    }

    @Test
    public void aTransferMovesStockBetweenWarehouses() throws Exception {
        Bodega b = new Bodega();
        b.nombre = "Sala";
        int sala = h.rmi.addBodega(h.session, b);
        int movido = product("MOV-1");
        h.rmiz.saveVoucher(h.session, entry(movido, "5"));
        // Moving 2 of the 5 units from Central to Sala leaves 3 in the origin (stockPosterior) and
        // 2 in the destination (stockPosteriorDestinoTraspaso).
        long primero = h.rmiz.create(h.session, transfer(movido, sala, "2"));
        DetalleVD t = (DetalleVD) h.rmiz.transferVoucherDaoGetVoucher(h.session, primero).detalles.get(0);
        assertEquals(0, new BigDecimal("3").compareTo(t.stockPosterior));
        assertEquals(0, new BigDecimal("2").compareTo(t.stockPosteriorDestinoTraspaso));
        // The stock history of Sala shows the product's current cost as the 100 of its entry line.
        DataTable r = h.infs.stockHistoryReport(h.session, 0, sala, null, -1, -1, movido, null, false, false, true, true, true, true, true, true, false, false, false, -1, -1);
        assertEquals(0, new BigDecimal("100").compareTo(r.getDecimal(0, r.getColumnIndex("Costo Actual"))));
        // A second transfer of 1 starts from the first transfer's results, 3 in Central and 2 in
        // Sala. The product's total stock stays at 5, because the transfers move stock between
        // warehouses without adding any.
        long segundo = h.rmiz.create(h.session, transfer(movido, sala, "1"));
        t = (DetalleVD) h.rmiz.transferVoucherDaoGetVoucher(h.session, segundo).detalles.get(0);
        assertEquals(0, new BigDecimal("3").compareTo(t.stockAnterior));
        assertEquals(0, new BigDecimal("2").compareTo(t.stockAnteriorDestinoTraspaso));
        assertEquals(0, new BigDecimal("5").compareTo(stock(movido)));
        h.rmiz.transferVoucherDaoRenumber(h.session, segundo, 600);
        assertEquals(1, h.rmiz.transferVoucherDaoGetVoucher(h.session, 600).detalles.size());
    }

    @Test
    public void anEntryMovedBeforeATransferIntoItsWarehouseKeepsTheTransferredStock() throws Exception {
        Bodega b = new Bodega();
        b.nombre = "Patio";
        int patio = h.rmi.addBodega(h.session, b);
        int movido = product("MOV-2");
        h.rmiz.saveVoucher(h.session, entry(movido, "5"));
        h.rmiz.create(h.session, transfer(movido, patio, "2"));
        EntradaNote in = entry(movido, "1");
        // The second entry goes straight into Patio, where 2 units were already transferred.
        in.detalles.get(0).idBodega = patio;
        // The entry is loaded back by the number that saveVoucher returns, which supplies the
        // idDoc and numero for the DocumentRef.
        EntradaNote later = h.rmiz.entryVoucherServiceLoadVoucher(h.session, h.rmiz.saveVoucher(h.session, in));
        Vector moves = new Vector();
        moves.add(new DocumentRef(later.idDoc, later.numero, DocumentType.VALE_ENTRADA));
        // After the later entry is passed to applyVoucherMoves, the total stock is still 5 + 1 =
        // 6, so the transferred units are kept.
        h.rmiz.applyVoucherMoves(h.session, moves, 1);
        assertEquals(0, new BigDecimal("6").compareTo(stock(movido)));
    }

    @Test
    public void theVoucherListingAndTheCostAndStockHistoriesShowTheVoucherUnderTheirTitles() throws Exception {
        int historico = product("HIS-1");
        EntradaNote in = entry(historico, "3");
        in.titulo = "Maestro";
        long n = h.rmiz.saveVoucher(h.session, in);
        String entrada = DocumentType.getValeName(DocumentType.VALE_ENTRADA);
        // The voucher listing, the cost history and the stock history are each filtered to the
        // HIS-1 product, so each should hold only this entry.
        DataTable t = h.infs.listadoValesMaestro(h.session, 0, null, null, null, -1, historico, false, false, null);
        assertVoucher(t, entrada, n);
        t = h.infs.costHistoryReport(h.session, 0, null, -1, -1, historico, null, false);
        assertVoucher(t, entrada, n);
        assertEquals(0, new BigDecimal("3").compareTo(t.getDecimal(0, t.getColumnIndex("Cantidad"))));
        t = h.infs.stockHistoryReport(h.session, 0, -1, null, -1, -1, historico, null, false, false, true, true, true, true, true, true, false, false, false, -1, -1);
        assertVoucher(t, entrada, n);
        assertEquals(0, new BigDecimal("3").compareTo(t.getDecimal(0, t.getColumnIndex("Cantidad"))));
    }

    /**
     * Expects exactly one row, an empty related-document type, and the given voucher type name and
     * number under their column titles.
     */
    static void assertVoucher(DataTable t, String tipo, long numero) {
        assertEquals(1, t.getRowCount());
        assertEquals("", t.getValue(0, t.getColumnIndex("Tipo doc.rel.")));
        assertEquals(tipo, t.getValue(0, t.getColumnIndex("Tipo Vale")));
        assertEquals(numero, t.getLong(0, t.getColumnIndex("N° Vale")));
    }

    /**
     * Builds a transfer from Central to destino with one line whose destination warehouse matches
     * the voucher's, added through addDetalle.
     */
    static ValeTraspaso transfer(int producto, int destino, String cantidad) {
        ValeTraspaso v = new ValeTraspaso();
        v.fechaEmision = new DateValue();
        v.idBodegaOrigen = bodega;
        v.idBodegaDestino = destino;
        DetalleVD d = line(cantidad);
        d.idProducto = producto;
        d.idBodegaDestinoTraspaso = destino;
        v.addDetalle(d);
        return v;
    }

    @Test
    public void theStockMovementTotalsShowEachProductsEntriesAndStock() throws Exception {
        Clasificacion c = new Clasificacion();
        c.nombre = "Movimientos";
        // The classification id that saveDriver returns is the first filter of the stock movement
        // report below.
        int clasificacion = h.rmi.saveDriver(h.session, c);
        int movido = product("TOT-1");
        EntradaNote in = entry(movido, "3");
        in.titulo = "Ingreso";
        h.rmiz.saveVoucher(h.session, in);
        // The report has one row for TOT-1, with 3 in the Entrada column and a total stock after
        // the entry of 3.
        DataTable t = h.infs.stockMovementReport(h.session, 0, clasificacion, -1, null, -1, -1, movido, null, false, false, true, true, true, true, true, true);
        assertEquals(1, t.getRowCount());
        assertEquals("TOT-1", t.getValue(0, t.getColumnIndex("Cód")));
        assertEquals(0, new BigDecimal("3").compareTo(t.getDecimal(0, t.getColumnIndex("Entrada"))));
        assertEquals(0, new BigDecimal("3").compareTo(t.getDecimal(0, t.getColumnIndex("S.Post.Tot."))));
    }

    @Test
    public void aRetriedEntryForAPurchaseInvoiceReturnsTheVoucherAlreadySaved() throws Exception {
        Supplier s = new Supplier();
        s.rut = "77.777.777-7";
        s.nombre = "Distribuidora Sur";
        int proveedor = h.rmiz.addProveedor(h.session, s).id;
        TaxDocument f = PurchasesJobsTest.invoice(9100);
        f.idProveedor = proveedor;
        h.rmi.savePurchaseInvoice(h.session, f, new Vector(), new Vector(), null);
        EntradaNote in = new EntradaNote();
        in.fechaEmision = new DateValue();
        // The entry is tied through idDocC to purchase invoice 9100, found by number, type and
        // supplier, and it carries idOp 41.
        in.idDocC = h.rmi.findInvoiceHeader(h.session, 9100, f.tipo, proveedor).idDoc;
        in.idOp = 41;
        DetalleVD d = line("2");
        d.idProducto = product("OP-1");
        in.detalles.add(d);
        long n = h.rmiz.saveVoucher(h.session, in);
        // Saving the same entry again returns the same number and adds no stock, so the stock is
        // 2, not 4.
        assertEquals(n, h.rmiz.saveVoucher(h.session, in));
        assertEquals(0, new BigDecimal("2").compareTo(stock(d.idProducto)));
    }

    @Test
    public void mergingTwoCountsGivesTheSecondTheLinesOnlyTheFirstHad() throws Exception {
        int a = product("FUS-1");
        int b = product("FUS-2");
        long n1 = h.rmiz.saveCount(h.session, count(a, "3"));
        long n2 = h.rmiz.saveCount(h.session, count(b, "5"));
        // The counts are named by the idDoc that the voucher listing gives for each product, not
        // by their numbers n1 and n2.
        h.rmiz.mergeCounts(h.session, countVoucher(a), countVoucher(b));
        InventoryCount merged = h.rmiz.loadCount(h.session, n2);
        // The second count now holds both FUS-2's line and FUS-1's line, while both stocks stay at
        // their counted 3 and 5.
        assertEquals(2, merged.lineas.size());
        assertEquals(0, new BigDecimal("3").compareTo(stock(a)));
        assertEquals(0, new BigDecimal("5").compareTo(stock(b)));
    }

    /**
     * Builds a count dated today with one line of that product and quantity in Central.
     */
    static InventoryCount count(int producto, String cantidad) {
        InventoryCount toma = new InventoryCount();
        toma.fecha = new DateValue();
        InventoryLine l = new InventoryLine();
        l.idProducto = producto;
        l.idBodega = bodega;
        l.cantidad = new BigDecimal(cantidad);
        toma.addLine(l);
        return toma;
    }

    /** The idDoc of the one voucher that moves the product, as the general voucher listing gives it. */
    static int countVoucher(int producto) throws Exception {
        DataTable t = h.infs.listadoValesMaestro(h.session, 0, null, null, null, -1, producto, false, false, null);
        // Reads row 0, column 0, so if the product has several vouchers only the first one listed
        // is taken.
        return t.getInt(0, 0);
    }

    @Test
    public void aConsumptionVoucherIsReadBackWithItsAmount() throws Exception {
        ConsumptionVoucher v = new ConsumptionVoucher();
        v.fechaEmision = new DateValue();
        v.montoNEX = 5000;
        v.detalles.add(line("2"));
        int n = h.rmiz.insertVoucher(h.session, v);
        // montoNEX is set directly to 5000 on the voucher and reads back unchanged, not as its
        // line total of 2 × 100.
        assertEquals(5000, h.rmiz.consumptionVoucherServiceGetVoucher(h.session, n).montoNEX);
    }
}
