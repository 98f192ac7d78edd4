/*
 * Holds a record with dates, version and revision counters, a status, codAutRec and obs. normalize
 * trims obs, and prepareInsert builds on normalize for a new row.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class ConsumoFoliosRecord implements Serializable {
    public int estado;
    public DateValue fechaFin;
    public DateValue fechaIni;
    public DateValue fechaEmision;
    public int secEnvio;
    public int id;
    public int tipoLibro;
    public String obs;
    public int nVersion;
    public int nRevisiones;
    public int nRevision;
    public String codAutRec;

    public void normalize() {
        obs = obs == null ? "" : obs.trim();
    }

    /** A new record starts unrevised, dated today when no date came with it. */
    public void prepareInsert() {
        normalize();
        if (fechaEmision == null) fechaEmision = new DateValue();
        // This overwrites any count the caller supplied, while nRevision and nVersion are left as
        // given.
        nRevisiones = 0;
    }
}
