/*
 * A folio authorization file for one document type. It holds the folio range, the authorization
 * date, signature data, the stamping keys and the raw XML bytes. verify rejects a file that cannot
 * be used to stamp documents.
 */
package facturacion.ent;

import reutil.AppException;
import java.io.Serializable;
import reutil.DateValue;

public class Caf implements Serializable {
    public int id;
    public String version;
    public DateValue fechaAut;
    public int tipoDoc;
    public long desde;
    public long hasta;
    public String rut;
    public String nombre;
    public int algoritmoFirmaDatos;
    public String firmaDatos;
    public String llavePublicaRSAM;
    public String llavePublicaRSAE;
    public String llavePrivadaTimbrajeRSA;
    public String llavePublicaTimbrajeRSA;
    public String idkLlavePub;
    public byte[] xmlBytes;

    /** A usable CAF has a folio range, an authorization date and its stamping keys. */
    public void verify() throws AppException {
        // A range with desde equal to hasta is a single folio and passes; desde 0, or hasta below
        // desde, fails.
        if (desde <= 0 || hasta < desde) throw new AppException("El rango de folios del CAF no es válido.");
        if (fechaAut == null) throw new AppException("El CAF no tiene fecha de autorización.");
        // The other public key fields are not checked; only the stamping pair must be present.
        if (llavePrivadaTimbrajeRSA == null || llavePrivadaTimbrajeRSA.length() == 0
                || llavePublicaTimbrajeRSA == null || llavePublicaTimbrajeRSA.length() == 0)
            throw new AppException("El CAF no trae las llaves de timbraje.");
    }
}
