/*
 * Holds price data for product idProducto in list idLista: prices with and without tax, their min,
 * max and reference bounds, margins, extra costs and the quienManda selectors. copiar makes a deep
 * copy by serialising the object and reading it back, so later edits to the copy never reach the
 * original. format hands display to reutil.Util.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;

public class FormatoValor implements Serializable {
    private static final long serialVersionUID = 1L;

    public BigDecimal costoAdic;
    public BigDecimal factorListaBase;
    public int idLista;
    public int idProducto;
    public BigDecimal margen;
    public BigDecimal margenMaxCR;
    public BigDecimal margenMinCR;
    public BigDecimal margenReferenciaCR;
    public int nItem;
    public BigDecimal porcMaxDescuento;
    public BigDecimal precioBruto;
    public BigDecimal precioBrutoFinal;
    public BigDecimal precioBrutoMax;
    public BigDecimal precioBrutoMin;
    public BigDecimal precioBrutoReferencia;
    public BigDecimal precioNEX;
    public BigDecimal precioNEXFinal;
    public BigDecimal precioNEXMax;
    public BigDecimal precioNEXMin;
    public BigDecimal precioNEXReferencia;
    public int quienManda;
    public int quienMandaMax;
    public int quienMandaMin;
    public int quienMandaReferencia;
    public int tipoOM;
    public BigDecimal valorAdic;
    public BigDecimal valorOM;

    /** The value with its decimals, as the program shows numbers. */
    public static String format(BigDecimal valor) {
        return reutil.Util.formatDecimal(valor);
    }

    public FormatoValor copiar() {
        try {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream oo = new java.io.ObjectOutputStream(bo);
            // Every field must stay Serializable, because a field that is not would raise
            // NotSerializableException, which is rethrown as IllegalStateException.
            oo.writeObject(this);
            oo.close();
            return (FormatoValor) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bo.toByteArray())).readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final int TIPO_DESCUENTO_EXTRA = 1;
}
