/*
 * An own account of kind cash, petty cash or bank, chosen by tipo. It carries a general default
 * flag and six more default flags, predicates that classify it, and a validate that trims its
 * texts and requires a bank only for bank accounts.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;

public class BankAccount implements Serializable {
    public int tipo;
    public int id;
    public String numero;
    public int idBanco;
    public String rutTitular;
    public String nombreTitular;
    public int tipoCuentaBanco;
    public int inactiva;
    public int porDefecto;
    public int porDefectoTCV;
    public int porDefectoTDV;
    public int porDefectoTDC;
    public int porDefectoCHC;
    public int porDefectoVVC;
    public int porDefectoTRC;
    public int tipoMoneda;

    /** Account kinds (tipo) as stored in CuentaPropia: caja, caja chica, bank account. */
    public static final int TIPO_CAJA = 1;
    public static final int TIPO_CAJA_CHICA = 2;
    public static final int TIPO_BANCO = 3;

    public boolean isBank() {
        return tipo == TIPO_BANCO;
    }

    public boolean isCaja() {
        // Both cash kinds count as caja, so a petty-cash account answers true here and false to
        // isBank.
        return tipo == TIPO_CAJA || tipo == TIPO_CAJA_CHICA;
    }

    /** An active account of a known kind. */
    public boolean esValida() {
        // A tipo other than 1, 2 or 3 makes the account invalid even when it is active.
        return inactiva == 0 && (isBank() || isCaja());
    }

    /** True when the account holds any of the default flags. */
    public boolean isAnyDefault() {
        // Each flag counts only when it is exactly 1; any other value is treated as not set.
        return porDefecto == 1 || porDefectoTCV == 1 || porDefectoTDV == 1 || porDefectoTDC == 1
            || porDefectoCHC == 1 || porDefectoVVC == 1 || porDefectoTRC == 1;
    }

    public void validate() throws AppException {
        numero = numero == null ? "" : numero.trim();
        rutTitular = rutTitular == null ? "" : rutTitular.trim();
        nombreTitular = nombreTitular == null ? "" : nombreTitular.trim();
        // Cash accounts may leave idBanco at 0; the texts are made non-null and trimmed first, but
        // none of them is required.
        if (isBank() && idBanco == 0) throw new AppException("Debe indicar el BANCO de la cuenta.");
    }
}
