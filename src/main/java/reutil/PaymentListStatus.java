/*
 * Plain serializable record; normalize only turns a null nombre or obs into an empty string,
 * leaving id, porDefecto and inactivo as set.
 */
package reutil;

import java.io.Serializable;
import java.util.Objects;

/** A state of a payment list (EstadoListaPagosV). */
public class PaymentListStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public String nombre;
    public String obs;
    public int porDefecto;
    public int inactivo;

    /** Replaces null texts by empty ones. */
    public void normalize() {
        nombre = Objects.toString(nombre, "");
        obs = Objects.toString(obs, "");
    }
}
