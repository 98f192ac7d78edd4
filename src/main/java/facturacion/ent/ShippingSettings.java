package facturacion.ent;

import java.io.Serializable;

public class ShippingSettings implements Serializable {

}
