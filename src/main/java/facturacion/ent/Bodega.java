/*
 * A bodega record. prepararGuardar turns null texts into empty strings and trims every text, and
 * validar runs it before requiring a name and refusing an inactive default bodega.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class Bodega implements Serializable {
    public int id;
    public String codigo;
    public String nombre;
    public String observacion;
    public String direccion;
    public int idComuna;
    public int esBodegaTransito;
    public int inactiva;
    public String fono1;
    public String fono2;
    public String fax;
    public String celular;
    public int porDefecto;
    public int idSucursalLugar;

    /** Texts trimmed and never null, as the statements write them. */
    public void prepararGuardar() {
        codigo = codigo == null ? "" : codigo.trim();
        nombre = nombre == null ? "" : nombre.trim();
        observacion = observacion == null ? "" : observacion.trim();
        direccion = direccion == null ? "" : direccion.trim();
        fono1 = fono1 == null ? "" : fono1.trim();
        fono2 = fono2 == null ? "" : fono2.trim();
        fax = fax == null ? "" : fax.trim();
        celular = celular == null ? "" : celular.trim();
    }

    public void validar() throws AppException {
        // Trimming first means a name made only of spaces counts as missing.
        prepararGuardar();
        if (nombre.length() == 0) throw new AppException("Debe indicar el NOMBRE de la bodega.");
        // Both flags count only at exactly 1, so other values never trigger this rule.
        if (inactiva == 1 && porDefecto == 1) throw new AppException("La bodega por defecto no puede quedar inactiva.");
    }
}
