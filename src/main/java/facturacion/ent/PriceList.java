/*
 * Holds a price list: per-product prices in detalles as FormatoValor entries, margin codes, and
 * list-wide settings. It also has static BigDecimal price arithmetic. calcularPrecio builds a
 * price from a cost and a margin, and calcularMargen inverts it. aplicarPorcentaje reuses
 * calcularPrecio for a plain percentage, and calcularBruto and calcularNeto convert between net
 * and gross by a tax rate. Instance methods look up a product's price or a code's margin, and
 * validar checks the name before saving.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;
import reutil.AppException;

public class PriceList implements Serializable {
    public static final int BASE_TYPE = 0;
    public static final int BY_MARGIN = 1;
    public static final int CLIENT_TYPE = 1;
    public static final int GLOBAL = 0;
    public static final int PARTIAL = 1;
    public static final int QUIEN_FACTOR = 2;
    public static final int QUIEN_MANDA_MARGEN = 1;
    public static final int QUIEN_MANDA_PRECIO = 0;
    public static final int QUIEN_MARGEN = 1;
    public static final int QUIEN_PRECIO = 0;
    public static final int TIPO_GLOBAL = 0;
    public static final int TIPO_PARCIAL = 1;
    public static final int TYPE_DEFAULT = 0;
    /**
     * This field is static and not final, so one value is shared by every list in the JVM and a
     * change made anywhere is seen by all.
     */
    public static int quienMandaInicial = 0;

    public Vector detalles = new Vector();
    public int enFichas;
    public BigDecimal factorListaBase;
    public BigDecimal factorListaBaseS;
    public int id;
    public int idListaBase;
    public int margenFijo;
    public BigDecimal margenInicial;
    public BigDecimal margenInicialServicios;
    public BigDecimal margenMaxCRInicial;
    public BigDecimal margenMinCRInicial;
    public BigDecimal margenRefCRInicial;
    public Vector margenesCodigo = new Vector();
    public String nombre;
    public int permitePondPXC;
    public int porDefecto;
    public BigDecimal porcMaxDescuentoInicial;
    public int redondearPondPXC;
    public int redondearPreciosBrutos;
    public int redondearPreciosNEX;
    public int redondeo;
    public int tipo;
    public BigDecimal valorAdicInicial;

    /**
     * The constant 100 used by every percentage formula here.
     */
    private static final BigDecimal CIEN = new BigDecimal(100);

    /**
     * Applies a plain percentage to a price: precio * (100 + porc) / 100, at nDec decimals, then
     * the rounding table when asked for.
     */
    public static BigDecimal aplicarPorcentaje(BigDecimal precio, BigDecimal porc, int nDec, Vector redondeos, boolean redondear) {
        // Runs in multiply mode with no extra cost or value. For example, 1000 with porc 19 and
        // nDec 0 gives 1190.
        return calcularPrecio(precio, porc, "M", BigDecimal.ZERO, BigDecimal.ZERO, nDec, redondeos, redondear);
    }

    /** Gross from net: neto * (100 + tasa) / 100 at dec decimals. */
    public static BigDecimal calcularBruto(BigDecimal neto, BigDecimal tasa, int dec) {
        // For example, neto 100, tasa 19 and dec 0 give 100 * 119 / 100 = 119.
        return neto.multiply(CIEN.add(tasa)).divide(CIEN, dec, RoundingMode.HALF_UP);
    }

    /** The margin of a price over a cost, at two decimals. */
    public static BigDecimal calcularMargen(BigDecimal precio, BigDecimal costo, String tipoFactor) {
        // Passes zero extra cost and value and two decimals.
        return calcularMargen(precio, costo, tipoFactor, BigDecimal.ZERO, BigDecimal.ZERO, 2);
    }

    /**
     * The margin of (precio - valorAdic) over (costo + costoAdic), the inverse of calcularPrecio.
     * "D": (1 - costo / precio) * 100, a margin on the price; otherwise (precio / costo - 1) * 100,
     * a margin on the cost. A zero divisor gives a zero margin.
     */
    public static BigDecimal calcularMargen(BigDecimal precio, BigDecimal costo, String tipoFactor, BigDecimal costoAdic, BigDecimal valorAdic, int nDec) {
        BigDecimal p = precio.subtract(valorAdic == null ? BigDecimal.ZERO : valorAdic);
        BigDecimal c = costo.add(costoAdic == null ? BigDecimal.ZERO : costoAdic);
        // For example, with precio 1190 and costo 1000: in mode D, 1 - 1000/1190 = 0.1596638655,
        // which gives 15.97 at two decimals. Otherwise, 1190/1000 - 1 = 0.19, which gives 19.00.
        // The ratio is kept at 10 decimals before the final scale.
        if ("D".equals(tipoFactor)) {
            if (p.signum() == 0) {
                return BigDecimal.ZERO.setScale(nDec);
            }
            return BigDecimal.ONE.subtract(c.divide(p, 10, RoundingMode.HALF_UP)).multiply(CIEN).setScale(nDec, RoundingMode.HALF_UP);
        }
        if (c.signum() == 0) {
            return BigDecimal.ZERO.setScale(nDec);
        }
        return p.divide(c, 10, RoundingMode.HALF_UP).subtract(BigDecimal.ONE).multiply(CIEN).setScale(nDec, RoundingMode.HALF_UP);
    }

    public static BigDecimal calcularMargenSimple(BigDecimal precio, BigDecimal costo, String tipoFactor) {
        return calcularMargen(precio, costo, tipoFactor);
    }

    /** Net from gross: the divisor (100 + tasa) / 100 is taken at 4 decimals first. */
    public static BigDecimal calcularNeto(BigDecimal bruto, BigDecimal tasa, int dec) {
        // Rounding the divisor shifts some rates. Tasa 12.345 gives 1.12345, which is taken as
        // 1.1235. Tasa 19 gives exactly 1.19, so bruto 119 returns 100.
        BigDecimal divisor = CIEN.add(tasa).divide(CIEN, 4, RoundingMode.HALF_UP);
        return bruto.divide(divisor, dec, RoundingMode.HALF_UP);
    }

    /**
     * The price for a cost and a margin: with "D" (costo + costoAdic) * 100 / (100 - margen), else
     * (costo + costoAdic) * (100 + margen) / 100; valorAdic is added, the result taken at nDec
     * decimals and, when redondear is set and there is a rounding table, rounded by it.
     */
    public static BigDecimal calcularPrecio(BigDecimal costo, BigDecimal margen, String tipoFactor, BigDecimal costoAdic, BigDecimal valorAdic,
            int nDec, Vector redondeos, boolean redondear) {
        BigDecimal base = costo.add(costoAdic == null ? BigDecimal.ZERO : costoAdic);
        BigDecimal precio;
        if ("D".equals(tipoFactor)) {
            // For example, cost 1000 with margin 20 gives 1250, so the margin is 20% of the price.
            // A margin of 100 makes the divisor zero, and divide throws ArithmeticException.
            precio = base.multiply(CIEN).divide(CIEN.subtract(margen), 10, RoundingMode.HALF_UP);
        } else {
            // For example, cost 1000 with margin 20 gives 1200, so the margin is 20% of the cost.
            precio = base.multiply(CIEN.add(margen)).divide(CIEN, 10, RoundingMode.HALF_UP);
        }
        // valorAdic is added after the margin, so it is not marked up. The price is scaled to nDec
        // before the rounding table runs, so the table sees the already rounded price.
        precio = precio.add(valorAdic == null ? BigDecimal.ZERO : valorAdic).setScale(nDec, RoundingMode.HALF_UP);
        if (redondear && redondeos != null) {
            precio = RedondeoPrecios.redondear(precio, redondeos);
        }
        return precio;
    }

    /**
     * The first margin code, in nItem order, whose text stands in the product code at its place
     * (1-based; 0 or less means the start), or null.
     */
    public MargenCodigo margenPorCodigo(String codigo) {
        if (codigo == null || margenesCodigo == null) {
            return null;
        }
        for (int i = 0; i < margenesCodigo.size(); i++) {
            MargenCodigo m = (MargenCodigo) margenesCodigo.get(i);
            // Uses startsWith with an offset. For example, codigo AB123 with texto 12 and lugar 3
            // is tested from index 2 and matches. An offset past the code's length gives false
            // rather than an exception. Entries with a null texto are skipped.
            if (m.texto != null && codigo.startsWith(m.texto, m.lugar > 0 ? m.lugar - 1 : 0)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Turns a null name into an empty string and trims it.
     */
    public void normalizar() {
        nombre = nombre == null ? "" : nombre.trim();
    }

    /** The list's gross (modoIva 1) or net price for the product, or null when it isn't listed. */
    public BigDecimal precioProducto(int idProducto, int modoIva) {
        for (int i = 0; i < detalles.size(); i++) {
            FormatoValor det = (FormatoValor) detalles.get(i);
            if (det.idProducto == idProducto) {
                // The first matching detail wins. Any modoIva other than 1 gives the NEX price,
                // which may itself be null.
                return modoIva == 1 ? det.precioBruto : det.precioNEX;
            }
        }
        return null;
    }

    public void validar() throws AppException {
        // A whitespace-only name counts as blank and throws AppException.
        if (nombre == null || nombre.trim().length() == 0) {
            throw new AppException("Debe ingresar el nombre.");
        }
    }
}
