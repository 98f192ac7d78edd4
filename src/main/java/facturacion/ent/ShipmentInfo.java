package facturacion.ent;

import java.io.Serializable;

public class ShipmentInfo implements Serializable {

}
