package facturacion.config;

/** Process-wide parameters of the SII senders. */
public class Parametros {

    /** When false the SII sender writes no envelope files. Off unless set. */
    public static boolean envioSiiActivo = false;
}
