/*
 * Serializable record of one reviewer's start and end date and time on a document line, keyed by
 * type, number and item.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;
import reutil.SqlTime;

public class ReviewRecord implements Serializable {

    public DateValue fechaFin;
    public DateValue fechaInicio;
    public SqlTime horaFin;
    public SqlTime horaInicio;
    public int idRevisor;
    public long nDoc;
    public int nItem;
    public int tipoDoc;
}
