/*
 * Builds the data that several job tests start from, all through the harness's remote objects as
 * the forms do. product and stockedProduct add products and return their ids. product also creates
 * a global price list, makes it the default and prices the product on it, so later sales get 1000
 * net without a price on each line. boleta and purchaseInvoice only build documents in memory for
 * the caller to save, while entry saves a stock entry voucher itself.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleVD;
import facturacion.ent.DocumentType;
import facturacion.ent.EntradaNote;
import facturacion.ent.PriceList;
import facturacion.ent.Product;
import facturacion.ent.TaxDocument;
import reutil.DateValue;

/** Sales, stock and purchase data that several job tests start from, made through the remote objects. */
class SalesFixture {
    /**
     * A product sold at 1000 net: added, then priced on a new global list that the boletas and
     * invoices take by default, as the product and price-list forms do it.
     */
    static int product(ServerHarness h) throws Exception {
        Product p = new Product();
        p.codigo = "P-1";
        p.descripcion = "Producto";
        p.precio = new BigDecimal("1000");
        p.precioEnPorc = p.margen = p.stockMinimo = p.stockMaximo = BigDecimal.ZERO;
        int id = h.rmi.applyCredit(h.session, p, null);
        PriceList l = new PriceList();
        l.nombre = "Venta";
        l.tipo = PriceList.TIPO_GLOBAL;
        l.margenInicial = l.margenInicialServicios = l.porcMaxDescuentoInicial = l.valorAdicInicial = BigDecimal.ZERO;
        l.margenRefCRInicial = l.margenMinCRInicial = l.margenMaxCRInicial = BigDecimal.ZERO;
        l.factorListaBase = l.factorListaBaseS = BigDecimal.ONE;
        // The list has to exist before it can be made the default, and its id fills all three
        // default slots.
        int lista = h.rmi.createPriceList(h.session, l);
        h.rmi.setDefaultLists(h.session, lista, lista, lista);
        Vector<Integer> ids = new Vector<>();
        ids.add(id);
        // Both the net 1000 and the gross 1190, which is 1000 plus 19% VAT, are set for the single
        // product id.
        h.rmi.setPricesForDetails(h.session, ids, lista, new BigDecimal(1000), new BigDecimal(1190), PriceList.QUIEN_PRECIO);
        return id;
    }

    /** A paper boleta of that number to the anonymous client: two units of the product at 1000. */
    static TaxDocument boleta(long numero, int producto) {
        TaxDocument b = new TaxDocument();
        b.tipo = DocumentType.BOLETA;
        b.numero = numero;
        b.idCliente = 1;
        b.idSucursal = 1;
        b.fechaEmision = new DateValue();
        b.fechaVencimiento = new DateValue();
        // Only the VAT rate is set on the totals, and normalizar runs last, after the line is
        // added; the reports expect 2000 net per boleta, from two units at 1000.
        b.totales.porcIva = new BigDecimal("19");
        DetalleDocumento d = new DetalleDocumento();
        d.idProducto = producto;
        d.descripcion = "Producto";
        d.cantidad = new BigDecimal("2");
        d.precio = new BigDecimal("1000");
        b.detalles.add(d);
        b.normalizar();
        return b;
    }

    /** A stocked product with no price, as the product form adds it. */
    static int stockedProduct(ServerHarness h, String codigo, String descripcion) throws Exception {
        Product p = new Product();
        p.codigo = codigo;
        p.descripcion = descripcion;
        p.precio = p.precioEnPorc = p.margen = p.stockMinimo = p.stockMaximo = BigDecimal.ZERO;
        p.llevaStock = 1;
        return h.rmi.applyCredit(h.session, p, null);
    }

    /** Ten units of the product into the warehouse at that unit cost, through an entry voucher. */
    static void entry(ServerHarness h, int producto, int bodega, String precio) throws Exception {
        EntradaNote in = new EntradaNote();
        in.fechaEmision = new DateValue();
        in.titulo = "Compra";
        DetalleVD d = new DetalleVD();
        d.idProducto = producto;
        d.idBodega = bodega;
        d.cantidad = new BigDecimal("10");
        // The net and gross unit costs are the same string, and the totals are ten times that
        // value: a cost of 100 gives 1000.
        d.precioNEX = d.precioBruto = new BigDecimal(precio);
        d.precioTotalNEX = d.precioTotalBruto = d.precioNEX.multiply(d.cantidad);
        // The description stays fixed whatever product is passed in.
        d.descripcion = "Cemento";
        in.detalles.add(d);
        h.rmiz.saveVoucher(h.session, in);
    }

    /** A supplier's electronic invoice of that number: one line of paint at 20000 net. */
    static TaxDocument purchaseInvoice(long numero, int proveedor) {
        TaxDocument f = new TaxDocument();
        f.tipo = DocumentType.FACTURA_ELECTRONICA;
        f.numero = numero;
        f.idProveedor = proveedor;
        f.fechaEmision = f.fechaVencimiento = new DateValue();
        f.totales.porcIva = new BigDecimal("19");
        // Unlike boleta, this line has no product id and normalizar is not called, so the caller
        // saves the invoice with only the VAT rate in its totals.
        DetalleDocumento d = new DetalleDocumento();
        d.descripcion = "Pintura";
        d.cantidad = BigDecimal.ONE;
        d.precio = new BigDecimal("20000");
        f.detalles.add(d);
        return f;
    }
}
