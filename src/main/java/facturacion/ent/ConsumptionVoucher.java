/*
 * Holds a voucher with header fields and a typed vector of DetalleVD lines. normalize trims the
 * header texts and each line's descripcion and unidad. validate checks the date, that there is at
 * least one line, and each line's product and quantity, and it stamps each line with the voucher
 * number and its position.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class ConsumptionVoucher implements Serializable {
    public int numero;
    public DateValue fechaEmision;
    public int idDoc;
    public int anulado;
    public int idCentroCosto;
    public int idPersonaACargo;
    public int idBodeguero;
    public int idRetirador;
    public String cargoRetirador;
    public String comentario;
    public long montoNEX;
    public int idBodegaUnica;
    public Vector<DetalleVD> detalles = new Vector<>();

    /**
     * Returns the live vector, so changes made through it alter this voucher.
     */
    public Vector<DetalleVD> getDetalles() {
        return detalles;
    }

    public void normalize() {
        comentario = comentario == null ? "" : comentario.trim();
        cargoRetirador = cargoRetirador == null ? "" : cargoRetirador.trim();
        for (int i = 0; i < detalles.size(); i++) {
            DetalleVD d = detalles.get(i);
            d.descripcion = d.descripcion == null ? "" : d.descripcion.trim();
            d.unidad = d.unidad == null ? "" : d.unidad.trim();
        }
    }

    /** Checks the voucher and numbers its details 1..n under its number. */
    public void validate() throws AppException {
        if (fechaEmision == null) throw new AppException("Debe indicar la FECHA de emisión.");
        if (detalles.size() == 0) throw new AppException("El vale debe tener al menos un detalle.");
        for (int i = 0; i < detalles.size(); i++) {
            DetalleVD d = detalles.get(i);
            if (d.idProducto == 0) throw new AppException("El detalle N°" + (i + 1) + " no tiene producto.");
            // Only a missing or zero cantidad fails here. The loop stops at the first bad line,
            // and messages count lines from 1.
            if (d.cantidad == null || d.cantidad.signum() == 0) throw new AppException("El detalle N°" + (i + 1) + " no tiene cantidad.");
            // numero must be set before validate runs. Lines already visited keep their new nDoc
            // and nItem even if a later line throws, so three good lines get nItem 1, 2 and 3.
            d.nDoc = numero;
            d.nItem = i + 1;
        }
    }
}
