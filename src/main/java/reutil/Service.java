package reutil;

import java.rmi.Remote;

/** A remote service the server is handed (ServiceRegistry). */
public interface Service extends Remote {
}
