/*
 * Holds two four-entry name arrays, one for quotation states and one for detail states, in
 * matching order.
 */
package facturacion.ent;

import java.io.Serializable;

public class Quotation implements Serializable {
    public static final String[] estados = {"Emitida", "Aceptada", "Rechazada", "Facturada"};
    public static final String[] estadosDetalle = {"Pendiente", "Aceptado", "Rechazado", "Facturado"};

}
