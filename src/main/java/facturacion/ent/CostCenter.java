/*
 * Describes a customer's cost center, with address, parent in the hierarchy and assigned staff;
 * normalize tidies its texts before they are stored.
 */
package facturacion.ent;

import java.util.Vector;
import java.io.Serializable;

public class CostCenter implements Serializable {
    public int id;
    public int idCliente;
    public String nombre;
    public String codigo;
    public String direccion;
    public int idComuna;
    public int inactivo;
    public int esObra;
    public int stockCerrado;
    public int idPadre;
    public int idGerencia;
    public int idVendedor;
    public String obs;

    /**
     * Null texts become empty strings and the rest are trimmed, so the four text fields never hold
     * null.
     */
    public void normalize() {
        nombre = nombre == null ? "" : nombre.trim();
        codigo = codigo == null ? "" : codigo.trim();
        direccion = direccion == null ? "" : direccion.trim();
        obs = obs == null ? "" : obs.trim();
    }
}
