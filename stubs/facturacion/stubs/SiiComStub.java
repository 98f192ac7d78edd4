/*
 * Stand-in for the communication service "SIICom<port>" that the window's RMI check
 * (Servidor.connectRmi, entry "mostrar Info debug") looks up on this machine at the port that
 * config_com.txt names (puertoRMI=<port>). It runs a loopback RMI registry on that port with one
 * reutil.RemoteService object bound as SIICom<port>; the interface has no methods, so the lookup
 * is the whole exchange.
 * Start: java -cp <classes>:<test-classes>:<deps> facturacion.stubs.SiiComStub <port>
 */
package facturacion.stubs;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import reutil.RemoteService;

public class SiiComStub implements RemoteService {
    private Registry registry;

    /** Exports the object and binds it as SIICom<port> in a new registry on the port of this machine. */
    public static SiiComStub start(int port) throws RemoteException {
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        }
        SiiComStub s = new SiiComStub();
        s.registry = LocateRegistry.createRegistry(port);
        s.registry.rebind("SIICom" + port, UnicastRemoteObject.exportObject(s, 0));
        return s;
    }

    public void stop() throws RemoteException {
        UnicastRemoteObject.unexportObject(this, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        start(port);
        System.out.println("SIICom" + port + " en rmi://127.0.0.1:" + port + " (config_com.txt: puertoRMI=" + port + ")");
    }
}
