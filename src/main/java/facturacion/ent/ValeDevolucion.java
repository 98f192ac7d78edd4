package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;

public class ValeDevolucion implements Serializable {

    public int anulado;
    public String cargoEntregador;
    public String comentario;
    public Vector detalles;
    public DateValue fechaEmision;
    public int idBodegaUnica;
    public int idBodeguero;
    public int idCentroCosto;
    public int idDoc;
    public int idEntregador;
    public int idPersonaACargo;
    public long montoNEX;
    public int numero;

    public void computeTotals() { }

    public Vector getDetalles() {
        return detalles;
    }

    public void prepare() {
        cargoEntregador = cargoEntregador == null ? "" : cargoEntregador.trim();
        comentario = comentario == null ? "" : comentario.trim();
    }
}
