/*
 * Holds a named quantity-pricing rule whose detalles are DetallePonderamiento tiers. aplicar picks
 * a tier for a quantity and scales a price by that tier's factor. calcularPrecio and
 * calculatePrice are fixed multiply-mode entry points to aplicar, and buscar and find look a rule
 * up by id in a list.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;
import reutil.AppException;

public class PonderamientoPxc implements Serializable {

    public Vector detalles = new Vector();
    public int id;
    public String nombre;

    /**
     * Weights a price by quantity: the tier is the last detail, in ascending cantidadMin order,
     * whose cantidadMin is not above the quantity. Its factor multiplies the price, or divides it
     * when tipoFactor is "D". Without a tier the price stays; the result is at nDec decimals.
     */
    public BigDecimal aplicar(BigDecimal cantidad, BigDecimal precio, String tipoFactor, int nDec) {
        DetallePonderamiento tramo = null;
        for (int i = 0; i < detalles.size(); i++) {
            DetallePonderamiento d = (DetallePonderamiento) detalles.get(i);
            // Each qualifying tier overwrites the previous pick, so the result is the last
            // qualifying tier in list order, not the largest cantidadMin. For example, mins 1, 10
            // and 50 with quantity 20 pick 10. A null quantity picks none.
            if (d.cantidadMin != null && cantidad != null && d.cantidadMin.compareTo(cantidad) <= 0) {
                tramo = d;
            }
        }
        if (tramo == null || tramo.factor == null || precio == null) {
            // This path returns precio as given, not rescaled to nDec.
            return precio;
        }
        if ("D".equals(tipoFactor)) {
            // For example, 1000 with factor 0.9 and nDec 0 gives 1111. A zero factor makes divide
            // throw ArithmeticException.
            return precio.divide(tramo.factor, nDec, RoundingMode.HALF_UP);
        }
        return precio.multiply(tramo.factor).setScale(nDec, RoundingMode.HALF_UP);
    }

    /** The rule with this id in the list, or null. */
    public static PonderamientoPxc buscar(int id, Vector ponderamientos) {
        for (int i = 0; i < ponderamientos.size(); i++) {
            PonderamientoPxc p = (PonderamientoPxc) ponderamientos.get(i);
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    /** The price of the tier that starts at desde, kept at the price's own decimals. */
    public BigDecimal calcularPrecio(BigDecimal desde, BigDecimal precio, String tasaIva, String tasaAdicional) {
        // precio must not be null, because its scale is read here before aplicar's null check
        // runs.
        return aplicar(desde, precio, "M", precio.scale());
    }

    public BigDecimal calculatePrice(BigDecimal cantidad, BigDecimal precio, long iva, int decimales) {
        return aplicar(cantidad, precio, "M", decimales);
    }

    public static PonderamientoPxc find(int id, Vector ponderamientos) {
        return buscar(id, ponderamientos);
    }

    public void validate() throws AppException {
        if (nombre == null || nombre.trim().length() == 0) {
            throw new AppException("Debe ingresar el nombre.");
        }
    }
}
