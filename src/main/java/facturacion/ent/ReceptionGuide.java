package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.DateValue;

public class ReceptionGuide implements Serializable {

    public int anulada;
    public Vector detalles;
    public DateValue fechaEmision;
    public int idAreaCliente;
    public int idCliente;
    public int idDoc;
    public int idLibro;
    public String idUsuarioAgregador;
    public BigDecimal kilosEnReproceso;
    public BigDecimal kilosOrig;
    public BigDecimal kilosSaldo;
    public int numero;
    public String obs;
    public int ropaAReproceso;
    public int ropaDePersonal;
    public int tipo;
    public int trabajada;

    public void assignDefaults() {
        idUsuarioAgregador = idUsuarioAgregador == null ? "" : idUsuarioAgregador.trim();
        obs = obs == null ? "" : obs.trim();
    }

    public boolean containsProduct(int a0) { return false; }

    public ReceptionGuideDetail detailAt(int a0) { return null; }

    public void getFechaEmision() { }

    public void recalcKilos() { }

    public void resetKilos() { }
}
