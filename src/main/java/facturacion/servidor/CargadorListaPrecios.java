/*
 * obtenerPrecio first runs the optional seVende check, then asks idListaSucursal for the branch's
 * single list. It reads the product's DetalleLP row from that list through detalle and falls back
 * to the given list; the first row found fills a new CostoProveedor.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.CostoProveedor;
import reutil.DbHelper;
import reutil.DbSession;

/**
 * Lee de las listas de precios (ListaPrecios, DetalleLP) el precio de un producto para la
 * sucursal que lo vende.
 */
public class CargadorListaPrecios {

    /**
     * The price of a product for the branch that sells it: the sales branch, or without one the
     * branch where the branch warehouse stands (Bodega.idSucursalLugar). With
     * Configuracion.listaUnicaPorSucursal and a branch whose idListaUnica is set, that list
     * prices the product; otherwise the given list does. When the branch list lacks the product,
     * the given list prices it only with listaDadaSiNoHay.
     * tipoPrecio 1 gives the gross price (precioBruto), any other value the net one (precioNEX).
     * With conDescuento, porcDescuento is the list's extra discount for the product
     * (porcDescuentoExtra); the price itself stays the list price. With soloSeVende, a product
     * not for sale (seVende=0) has no price.
     * Null when no list prices the product. The user and the kilos do not change the price.
     * The caller has the session open.
     */
    public static CostoProveedor obtenerPrecio(DbSession s, int idUsuario, int idSucursalVenta, int idProducto,
            int idListaPrecio, int idBodegaSucursal, int tipoPrecio, BigDecimal kilos, boolean conDescuento,
            boolean soloSeVende, boolean listaDadaSiNoHay) throws SQLException {
        // Short-circuit: the Producto query runs only when soloSeVende is set.
        if (soloSeVende && DbHelper.select(s, "SELECT id FROM Producto WHERE id=? AND seVende=1",
                rs -> rs.getInt(1), idProducto).isEmpty()) {
            return null;
        }
        Vector<BigDecimal[]> fila = null;
        int idListaSucursal = idListaSucursal(s, idSucursalVenta, idBodegaSucursal);
        // When the branch list is the given list it is not queried twice; fila stays null, and the
        // given list is read once below.
        if (idListaSucursal > 0 && idListaSucursal != idListaPrecio) {
            fila = detalle(s, idListaSucursal, idProducto);
            // Example: branch list 5 lacks the product and the given list 3 has it; without
            // listaDadaSiNoHay the result is null, and with it list 3 prices the product.
            if (fila.isEmpty() && !listaDadaSiNoHay) {
                return null;
            }
        }
        if (fila == null || fila.isEmpty()) {
            fila = detalle(s, idListaPrecio, idProducto);
        }
        if (fila.isEmpty()) {
            return null;
        }
        CostoProveedor precios = new CostoProveedor();
        // Only the first matching DetalleLP row is used.
        precios.precioNEX = fila.get(0)[0];
        precios.precioBruto = fila.get(0)[1];
        precios.precio = (tipoPrecio == 1 ? precios.precioBruto : precios.precioNEX);
        if (conDescuento) {
            // Without conDescuento, porcDescuento is left as CostoProveedor initialized it.
            precios.porcDescuento = fila.get(0)[2];
        }
        return precios;
    }

    /** The single list of the selling branch when lists go by branch; -1 if there is none. */
    private static int idListaSucursal(DbSession s, int idSucursalVenta, int idBodegaSucursal) throws SQLException {
        if (!Configuracion.listaUnicaPorSucursal) {
            return -1;
        }
        Vector<Integer> listas;
        // A sales branch takes precedence; the warehouse is consulted only when idSucursalVenta is
        // 0 or negative.
        if (idSucursalVenta > 0) {
            listas = DbHelper.select(s, "SELECT idListaUnica FROM Sucursal WHERE id=?",
                    rs -> rs.getInt(1), idSucursalVenta);
        } else {
            listas = DbHelper.select(s, "SELECT a.idListaUnica FROM Sucursal a, Bodega b "
                    + "WHERE a.id=b.idSucursalLugar AND b.id=?", rs -> rs.getInt(1), idBodegaSucursal);
        }
        // An idListaUnica of 0 means no list, and JDBC getInt also returns 0 for a NULL column, so
        // a NULL value gives -1, as does a missing branch.
        return (listas.isEmpty() || listas.get(0) == 0 ? -1 : listas.get(0));
    }

    /** precioNEX, precioBruto and porcDescuentoExtra of the product in the list; empty if absent. */
    private static Vector<BigDecimal[]> detalle(DbSession s, int idLista, int idProducto) throws SQLException {
        // Each row becomes {precioNEX, precioBruto, porcDescuentoExtra}, which obtenerPrecio reads
        // by index.
        return DbHelper.select(s, "SELECT precioNEX, precioBruto, porcDescuentoExtra FROM DetalleLP "
                + "WHERE idListaPrecios=? AND idProducto=?",
                rs -> new BigDecimal[] { rs.getBigDecimal(1), rs.getBigDecimal(2), rs.getBigDecimal(3) },
                idLista, idProducto);
    }
}
