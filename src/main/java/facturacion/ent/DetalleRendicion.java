/*
 * Serializable amount tied to an idSolicitud and an idRendicion; data only.
 */
package facturacion.ent;

import java.io.Serializable;

public class DetalleRendicion implements Serializable {
    public int idSolicitud;
    public int idRendicion;
    public long monto;
}
