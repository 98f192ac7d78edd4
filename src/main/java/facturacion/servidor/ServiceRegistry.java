/*
 * Holds process-wide static state: a service reference assigned through setService, a shared
 * Vector of entries, and a single-permit semaphore.
 */
package facturacion.servidor;

import java.io.Serializable;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class ServiceRegistry implements Serializable {

  public static reutil.Service service;

  public static Vector entries = new Vector();

  static Semaphore lock = new Semaphore(1);

  public static void setService(reutil.Service service) {
    ServiceRegistry.service = service; 
  }

}
