package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.AppException;
import reutil.DateValue;

public class RevisionRecord implements Serializable {

    public int automatic;
    public int automatica;
    public int bodegaDestino;
    public int bodegaOrigen;
    public DateValue date;
    public Vector details;
    public Vector detalles;
    public long docNumber;
    public DateValue fecha;
    public DateValue fechaEmision;
    public DateValue fechaRevision;
    public int idBodegaDestino;
    public int idBodegaOrigen;
    public String idUsuario;
    public long nVale;
    public long numero;
    public long numeroToma;
    public long numeroVale;
    public String obs;
    public int revision;
    public int revisionNumber;
    public String userId;
    public String usuario;
    public int vigente;

    public void addDetail(DetalleVD a0) { }

    public void addDetalle(DetalleVD a0) { }

    public void normalize() {
        idUsuario = idUsuario == null ? "" : idUsuario.trim();
        obs = obs == null ? "" : obs.trim();
        userId = userId == null ? "" : userId.trim();
        usuario = usuario == null ? "" : usuario.trim();
    }

    public void prepare() {
        idUsuario = idUsuario == null ? "" : idUsuario.trim();
        obs = obs == null ? "" : obs.trim();
        userId = userId == null ? "" : userId.trim();
        usuario = usuario == null ? "" : usuario.trim();
    }

    public void prepareDetails() { }

    public Vector toInventoryLines() { return null; }

    public void validate() throws AppException {
    }
}
