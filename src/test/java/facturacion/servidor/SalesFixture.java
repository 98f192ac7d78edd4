package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.PriceList;
import facturacion.ent.Product;
import facturacion.ent.TaxDocument;
import reutil.DateValue;

/** Sales data that several job tests start from, made through the remote objects. */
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
        int lista = h.rmi.createPriceList(h.session, l);
        h.rmi.setDefaultLists(h.session, lista, lista, lista);
        Vector<Integer> ids = new Vector<>();
        ids.add(id);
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
}
