/*
 * Serializable voucher header with its DetalleVD lines. computeTotals writes each line's
 * precioTotal and the rounded montoNEX, so it must run again after the lines change. prepare turns
 * null text into empty strings and trims it.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;
import reutil.DateValue;

public class ValeDevolucion implements Serializable {

    public int anulado;
    public String cargoEntregador;
    public String comentario;
    public Vector<DetalleVD> detalles = new Vector<>();
    public DateValue fechaEmision;
    public int idBodegaUnica;
    public int idBodeguero;
    public int idCentroCosto;
    public int idDoc;
    public int idEntregador;
    public int idPersonaACargo;
    public long montoNEX;
    public int numero;

    /** Each line's total is quantity times price; the voucher's net amount is their sum in whole pesos. */
    public void computeTotals() {
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < detalles.size(); i++) {
            DetalleVD d = detalles.get(i);
            // A missing quantity or price counts as zero, so such a line totals zero instead of
            // failing.
            BigDecimal c = d.cantidad == null ? BigDecimal.ZERO : d.cantidad;
            BigDecimal p = d.precio == null ? BigDecimal.ZERO : d.precio;
            d.precioTotal = c.multiply(p);
            total = total.add(d.precioTotal);
        }
        // Line totals keep their full scale and only the sum is rounded half up: 10.25 plus 5.30
        // gives 15.55, stored as 16.
        montoNEX = total.setScale(0, RoundingMode.HALF_UP).longValue();
    }

    public Vector<DetalleVD> getDetalles() {
        return detalles;
    }

    public void prepare() {
        cargoEntregador = cargoEntregador == null ? "" : cargoEntregador.trim();
        comentario = comentario == null ? "" : comentario.trim();
    }
}
