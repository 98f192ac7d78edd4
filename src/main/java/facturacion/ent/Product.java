/*
 * Extends Producto with the catalogue, pricing, cost and per-warehouse stock data of one item, and
 * adds static predicates on the tipo code. Every predicate tests tipo against 0, 4 or both, the
 * last through the inherited esProductoOServicio. Stock per warehouse lives in stockList as
 * ProductoBodega entries matched on bodegaId, and addStock and getStock read and update them.
 * cleanFields, also reached through sanitize, turns null text fields into empty strings and trims
 * the rest.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class Product extends Producto implements Serializable {
    /**
     * Static, so one value is shared by every product and is not serialized with an instance.
     */
    public static int tracksStock = 0;

    public int active;
    public String alternateDescription;
    /**
     * Created up front so a new product has a non-null brand, category and unidad; unidad is also
     * a Brand.
     */
    public Brand brand = new Brand();
    public Category categoria = new Category();
    public int clase;
    public String codigoBarras;
    public String codigoInterno;
    public BigDecimal cost;
    /**
     * These amounts default to zero, so arithmetic on them needs no null check. cost, price, stock
     * and the other BigDecimal fields left unset start as null.
     */
    public BigDecimal costoNEXReferencia = BigDecimal.ZERO;
    public BigDecimal costoReferencia;
    public BigDecimal costoStockInicialBruto = BigDecimal.ZERO;
    public BigDecimal costoStockInicialNEX = BigDecimal.ZERO;
    public String descripcion;
    public String descripcionExtensa;
    public Vector detallesComponentes = new Vector();
    public Vector detallesMateriaPrima = new Vector();
    public Vector detallesPrecio;
    public Vector entradasStock;
    public int esComisionMartillo;
    public int esProductoPromocion;
    public int esReposicion;
    public int exento;
    public int idDeptoMandante;
    public int idLocalMandante;
    public int idMandante;
    public int idMarca;
    public int idModelo;
    public int idPondPXC;
    public int idProveedorPreferido;
    public int inactivo;
    public int inventoried;
    public BigDecimal kilos = BigDecimal.ZERO;
    public int llevaStock;
    public BigDecimal margen = BigDecimal.ZERO;
    public BigDecimal margenActCostoInf;
    public BigDecimal margenActCostoSup;
    public BigDecimal margin;
    public Vector materiales;
    public String obsProveedores;
    public String observation;
    public BigDecimal packFactor;
    public int pedirValorDR;
    public int porDefectoDR;
    public BigDecimal precio;
    public BigDecimal precioEnPorc = BigDecimal.ZERO;
    public int precioSobreQue;
    public BigDecimal price;
    public int seCompra;
    public int seVende;
    public int sellable;
    public String shortName;
    public int sinStock;
    public BigDecimal stock;
    public Vector stockBodegas = new Vector();
    /**
     * Holds ProductoBodega entries; addStock and getStock cast every element, so any other type
     * here throws ClassCastException.
     */
    public Vector stockList = new Vector();
    public BigDecimal stockMaximo = BigDecimal.ZERO;
    public BigDecimal stockMinimo = BigDecimal.ZERO;
    public BigDecimal stockSinLotear;
    public BigDecimal taxRate;
    public int taxable;
    public int tieneImagen;
    public int tipoActCosto;
    public int tipoDescuento;
    public int tipoEspecifico;
    public String ubicacionBodega;
    public Brand unidad = new Brand();
    public BigDecimal unitFactor;
    public String urlFichaTecnica;

    /**
     * Only tipo 0 passes. esInventariable, afectaInventario, tracksStock and isNormal give the
     * same answer, so a tipo 4 item fails all of them.
     */
    public static boolean esProducto(int tipo) {
        return tipo == 0;
    }

    public static boolean esInventariable(int tipo) {
        return tipo == 0;
    }

    public static boolean afectaInventario(int tipo) {
        return tipo == 0;
    }

    public static boolean tracksStock(int tipo) {
        return tipo == 0;
    }

    public static boolean isNormal(int tipo) {
        return tipo == 0;
    }

    /**
     * True for tipo 0 or 4 through Producto.esProductoOServicio; isComisionable and
     * admiteCentroCosto follow the same rule.
     */
    public static boolean isItem(int tipo) {
        return esProductoOServicio(tipo);
    }

    public static boolean isComisionable(int tipo) {
        return esProductoOServicio(tipo);
    }

    public static boolean admiteCentroCosto(int tipo) {
        return esProductoOServicio(tipo);
    }

    /**
     * Only tipo 4 passes, here and in isEditable.
     */
    public static boolean permiteDescripcionLibre(int tipo) {
        return tipo == 4;
    }

    public static boolean isEditable(int tipo) {
        return tipo == 4;
    }

    public static String getTypeName(int tipo) {
        // Example: 0 gives "Producto", 4 gives "Servicio", and any other value, such as 1 or -1,
        // gives "Otro".
        return tipo == 0 ? "Producto" : tipo == 4 ? "Servicio" : "Otro";
    }

    /** Adds a quantity to the running stock of a warehouse in stockList. */
    public void addStock(int idBodega, BigDecimal cantidad) {
        // Every matching entry is updated, not just the first, and an unlisted warehouse is
        // skipped without creating an entry. The entry's stock must be non-null. Example: stock 10
        // plus cantidad -3 gives 7.
        for (int i = 0; i < stockList.size(); i++) {
            ProductoBodega p = (ProductoBodega) stockList.get(i);
            if (p.bodegaId == idBodega) {
                p.stock = p.stock.add(cantidad);
            }
        }
    }

    public void cleanFields() {
        alternateDescription = alternateDescription == null ? "" : alternateDescription.trim();
        // codigo is inherited from Producto.
        codigo = codigo == null ? "" : codigo.trim();
        codigoBarras = codigoBarras == null ? "" : codigoBarras.trim();
        codigoInterno = codigoInterno == null ? "" : codigoInterno.trim();
        descripcion = descripcion == null ? "" : descripcion.trim();
        descripcionExtensa = descripcionExtensa == null ? "" : descripcionExtensa.trim();
        obsProveedores = obsProveedores == null ? "" : obsProveedores.trim();
        observation = observation == null ? "" : observation.trim();
        shortName = shortName == null ? "" : shortName.trim();
        ubicacionBodega = ubicacionBodega == null ? "" : ubicacionBodega.trim();
        urlFichaTecnica = urlFichaTecnica == null ? "" : urlFichaTecnica.trim();
    }

    /** The running stock of a warehouse in stockList, zero when it isn't listed. */
    public BigDecimal getStock(int idBodega) {
        for (int i = 0; i < stockList.size(); i++) {
            ProductoBodega p = (ProductoBodega) stockList.get(i);
            if (p.bodegaId == idBodega) {
                // The first match wins. Its stock is returned as stored, so it may be null if it
                // was never set.
                return p.stock;
            }
        }
        return BigDecimal.ZERO;
    }

    public void sanitize() {
        cleanFields();
    }
}
