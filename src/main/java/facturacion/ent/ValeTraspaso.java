package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.AppException;
import reutil.DateValue;
import reutil.Timestamp;

public class ValeTraspaso implements Serializable {

    public int anulado;
    public String cargoRetirador;
    public Vector detalles;
    public DateValue fecha;
    public DateValue fechaEmision;
    public int fechaMovimiento;
    public DateValue fhRegistro;
    public Timestamp fhUltRev;
    public int idBodegaDestino;
    public int idBodegaOrigen;
    public int idBodeguero;
    public int idDoc;
    public int idDocV;
    public int idOp;
    public int idRetirador;
    public String idUsuario;
    public String idUsuarioAgregador;
    public long montoNEX;
    public int nRevisiones;
    public long numero;
    public String obs;
    public String obsDocRelEliminado;
    public String titulo;

    public void applyDefaults() {
        cargoRetirador = cargoRetirador == null ? "" : cargoRetirador.trim();
        idUsuario = idUsuario == null ? "" : idUsuario.trim();
        idUsuarioAgregador = idUsuarioAgregador == null ? "" : idUsuarioAgregador.trim();
        obs = obs == null ? "" : obs.trim();
        obsDocRelEliminado = obsDocRelEliminado == null ? "" : obsDocRelEliminado.trim();
        titulo = titulo == null ? "" : titulo.trim();
    }

    public Vector getDetalles() {
        return detalles;
    }

    public Vector getProductIds() { return null; }

    public Vector getProducts() { return null; }

    public void recalculate() { }

    public void validate() throws AppException {
    }
}
