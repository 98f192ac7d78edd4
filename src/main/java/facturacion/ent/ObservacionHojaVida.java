package facturacion.ent;

import java.io.Serializable;

public class ObservacionHojaVida implements Serializable {
    private static final long serialVersionUID = 1L;


}
