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

    /** Set by the code that brings in the connection to the SII; null while there is none. */
    public static TokenService tokenService;

    /** Fails while no token service has been set. */
    public static void connectTokenService() throws RemoteException {
        if (tokenService == null) {
            throw new RemoteException("No hay conexión configurada con el servicio de token del SII");
        }
    }
}
