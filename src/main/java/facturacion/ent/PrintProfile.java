/*
 * Holds a named print profile for a branch: for each of twenty document kinds it keeps a printer
 * id and a preguntar flag, plus an inactive flag and a flag for new users. usesPrinter tells
 * whether a printer id appears in any of the twenty printer slots, and validate rejects a profile
 * whose name is missing.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.AppException;

public class PrintProfile implements Serializable {

    public int id;
    public int idImpresoraB;
    public int idImpresoraBE;
    public int idImpresoraBEX;
    public int idImpresoraBEXE;
    public int idImpresoraBTA;
    public int idImpresoraF;
    public int idImpresoraFC;
    public int idImpresoraFE;
    public int idImpresoraFEX;
    public int idImpresoraFEXE;
    public int idImpresoraG;
    public int idImpresoraGE;
    public int idImpresoraLC;
    public int idImpresoraLV;
    public int idImpresoraNC;
    public int idImpresoraNCE;
    public int idImpresoraND;
    public int idImpresoraNDE;
    public int idImpresoraOD;
    public int idImpresoraOtros;
    public int idSucursal;
    public int inactivo;
    public String nombre;
    public int porDefectoUsuariosNuevos;
    public int preguntarB;
    public int preguntarBE;
    public int preguntarBEX;
    public int preguntarBEXE;
    public int preguntarBTA;
    public int preguntarF;
    public int preguntarFC;
    public int preguntarFE;
    public int preguntarFEX;
    public int preguntarFEXE;
    public int preguntarG;
    public int preguntarGE;
    public int preguntarLC;
    public int preguntarLV;
    public int preguntarNC;
    public int preguntarNCE;
    public int preguntarND;
    public int preguntarNDE;
    public int preguntarOD;
    public int preguntarOtros;

    /** Whether any document kind of the profile prints on printer idImpresora. */
    public boolean usesPrinter(int idImpresora) {
        // The array is rebuilt on every call, so a printer field added later counts only if it is
        // listed here too. Unset slots hold 0, so asking about printer 0 matches any profile with
        // an empty slot.
        int[] ids = {idImpresoraB, idImpresoraBE, idImpresoraBEX, idImpresoraBEXE, idImpresoraBTA, idImpresoraF,
                idImpresoraFC, idImpresoraFE, idImpresoraFEX, idImpresoraFEXE, idImpresoraG, idImpresoraGE,
                idImpresoraLC, idImpresoraLV, idImpresoraNC, idImpresoraNCE, idImpresoraND, idImpresoraNDE,
                idImpresoraOD, idImpresoraOtros};
        for (int id : ids) {
            if (id == idImpresora) return true;
        }
        return false;
    }

    public void validate() throws AppException {
        // trim() makes a name of only spaces count as empty, so "  " fails just as null does.
        if (nombre == null || nombre.trim().length() == 0) {
            throw new AppException("Debe ingresar el nombre.");
        }
    }
}
