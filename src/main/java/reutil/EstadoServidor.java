package reutil;

/** Process-wide state of the server. */
public class EstadoServidor {

    /** Set once the server has opened its configuration and is running. */
    public static volatile boolean activo;
}
