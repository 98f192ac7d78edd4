/*
 * An employee with positions, discounts, contact data and pay rates. cleanFields replaces null
 * texts with empty strings and trims the rest. validate only replaces nulls and keeps spacing as
 * given. Neither touches the numbers, the percentages or the lists.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

public class Empleado implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both lists start empty, never null, so lines can be added without a check.
     */
    public Vector<EmpleadoCargo> cargos = new Vector<>();
    public String celular;
    public Vector<EmpleadoDescuento> descuentos = new Vector<>();
    public String direccion;
    public String email;
    public String fax;
    public String fono1;
    public String fono2;
    public int id;
    public int idComuna;
    public int idSucursal;
    public int inactivo;
    public int nArchivoFirma;
    public String nombre;
    public String obs;
    public BigDecimal porcHoraDF;
    public BigDecimal porcHoraExtra;
    public String rut;
    public long sueldoBase;
    public long valorHoraDF;
    public long valorHoraExtra;
    public long valorHoraNormal;

    public void cleanFields() {
        celular = celular == null ? "" : celular.trim();
        direccion = direccion == null ? "" : direccion.trim();
        email = email == null ? "" : email.trim();
        fax = fax == null ? "" : fax.trim();
        fono1 = fono1 == null ? "" : fono1.trim();
        fono2 = fono2 == null ? "" : fono2.trim();
        nombre = nombre == null ? "" : nombre.trim();
        obs = obs == null ? "" : obs.trim();
        rut = rut == null ? "" : rut.trim();
    }

    public void validate() {
        if (celular == null) celular = "";
        if (direccion == null) direccion = "";
        if (email == null) email = "";
        if (fax == null) fax = "";
        if (fono1 == null) fono1 = "";
        if (fono2 == null) fono2 = "";
        if (nombre == null) nombre = "";
        if (obs == null) obs = "";
        if (rut == null) rut = "";
    }

    /** Employee list filters: with or without the reserved position (0 lists all). */
    public static final int WITH_RESERVED_CARGO = 1, WITHOUT_RESERVED_CARGO = 2;
}
