/*
 * A cost-correction document with DetalleCorreccion lines. addDetalle numbers a new line after the
 * current count. recalcTotals renumbers every line from 1 and sets its document number, and
 * normalize trims the texts before doing the same. validate requires a date, at least one line,
 * and a product and a non-negative cost on each line.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.Timestamp;

public class ActualizacionPrecio implements Serializable, Cloneable {
    public int numero;
    public DateValue fechaEmision;
    public int idDoc;
    public int anulada;
    public String titulo;
    public String comentario;
    public String idUsuarioAgregador;
    public Timestamp fhRegistro;
    public Timestamp fhUltRev;
    public int nRevisiones;
    public Vector<DetalleCorreccion> items = new Vector<>();

    public ActualizacionPrecio copy() {
        try {
            // Object.clone is shallow: the copy shares the same items Vector and line objects, so
            // editing lines through one changes the other.
            return (ActualizacionPrecio) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a line, numbered after the last one. */
    public void addDetalle(DetalleCorreccion d) {
        // Based on the current size, so after a removal a new line can repeat an existing number
        // until recalcTotals runs.
        d.nItem = items.size() + 1;
        items.add(d);
    }

    public void addLine(DetalleCorreccion d) {
        addDetalle(d);
    }

    /** The products the correction touches, each once. */
    public Vector productIds() {
        Vector v = new Vector();
        for (int i = 0; i < items.size(); i++) {
            Integer id = Integer.valueOf(items.get(i).idProducto);
            // Keeps first-appearance order; products on several lines appear once.
            if (!v.contains(id)) v.add(id);
        }
        return v;
    }

    /** The lines are numbered 1..n under the correction's number. */
    public void recalcTotals() {
        for (int i = 0; i < items.size(); i++) {
            DetalleCorreccion d = items.get(i);
            d.nDoc = numero;
            d.nItem = i + 1;
        }
    }

    public void normalize() {
        titulo = titulo == null ? "" : titulo.trim();
        comentario = comentario == null ? "" : comentario.trim();
        recalcTotals();
    }

    public void validate() throws AppException {
        if (fechaEmision == null) throw new AppException("Debe indicar la FECHA de la corrección de costo.");
        if (items.size() == 0) throw new AppException("La corrección de costo debe tener al menos un detalle.");
        for (int i = 0; i < items.size(); i++) {
            DetalleCorreccion d = items.get(i);
            if (d.idProducto == 0) throw new AppException("El detalle N°" + (i + 1) + " no tiene producto.");
            // A cost of zero passes; only a null or negative costoNEX is rejected.
            if (d.costoNEX == null || d.costoNEX.signum() < 0) throw new AppException("El detalle N°" + (i + 1) + " no tiene un costo válido.");
        }
    }
}
