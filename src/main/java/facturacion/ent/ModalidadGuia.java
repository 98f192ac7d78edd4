/*
 * Serializable holder of dispatch-mode constants that take their values straight from
 * GuiaDespacho, so a constant here always compares equal to its GuiaDespacho counterpart and
 * follows any change made there.
 */
package facturacion.ent;

import java.io.Serializable;

public class ModalidadGuia implements Serializable {
    private static final long serialVersionUID = 1L;


    /** Dispatch modes, as in GuiaDespacho. */
    public static final int VENTA = GuiaDespacho.VENTA, VENTA_DIFERIDA = GuiaDespacho.MODALIDAD_POR_FACTURAR,
            CONSIGNACION = GuiaDespacho.CONSIGNACION, TRASLADO = GuiaDespacho.TRASLADO_INTERNO,
            OTRO_TRASLADO = GuiaDespacho.TRASLADO_OTRO, DEVOLUCION = GuiaDespacho.DEVOLUCION,
            VENTA_PARCIAL = GuiaDespacho.MODALIDAD_POSTNET_PARCIAL;
}
