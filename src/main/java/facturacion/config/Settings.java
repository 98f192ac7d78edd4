/*
 * Holds the SII's base URLs, the production switch and the handle of the token service. siiUrl
 * picks the production or certification URL from a flag. connectTokenService creates the program's
 * SOAP client only when no service has been set, so a handle assigned beforehand is kept.
 * productionMode and both URLs can be overwritten by Configuracion.reload().
 */
package facturacion.config;

import java.rmi.RemoteException;

/** Settings and handle of the SII token service (seed, then token for a signed seed). */
public class Settings {

    /** The SII seed and token web service. */
    public interface TokenService {

        /** XML reply holding the SEMILLA. */
        String getSeed() throws RemoteException;

        /** XML reply holding the TOKEN for the signed seed request. */
        String getToken(String signedRequest) throws RemoteException;
    }

    /** When false no token is asked for and the SII is not contacted. */
    public static boolean productionMode = false;

    /**
     * Base URLs of the SII's web services: its certification host, and the production host
     * selected by productionMode. A CONFIG column of the same name sets them on
     * Configuracion.reload().
     */
    public static String urlSii = "https://maullin.sii.cl";
    /**
     * Returned by siiUrl(true); urlSii is returned by siiUrl(false).
     */
    public static String urlSiiProduccion = "https://palena.sii.cl";

    /** The token service; connectTokenService brings it in when it is null. */
    public static TokenService tokenService;

    /** Base URL of the SII host in use. */
    public static String siiUrl(boolean produccion) {
        // Callers pass Settings.productionMode or Configuracion.getCertificado() to follow the
        // current mode.
        return produccion ? urlSiiProduccion : urlSii;
    }

    /** Brings in the program's client of the SII's token service where none is set. */
    public static void connectTokenService() throws RemoteException {
        // Later calls keep the first client created, so the token service is built at most once
        // while the field stays set.
        if (tokenService == null) {
            tokenService = new facturacion.servidor.SiiSoapClient();
        }
    }
}
