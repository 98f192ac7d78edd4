package facturacion.config;

/** Process-wide parameters of the SII senders. */
public class Parametros {

    /**
     * When false declaring a book or a folio consumption writes no XML, ArchivoLibro or EnvioAlSII row. Off
     * unless the CONFIG column of its name sets it (Configuracion.reload).
     */
    public static boolean envioSiiActivo = false;
}
