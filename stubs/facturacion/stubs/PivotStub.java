/*
 * Stand-in for the pivot server: the outside RMI server ("webCom") through which the web shop asks
 * the billing server for its catalog (CatalogoWebPusher, reutil.WebComService). It runs a loopback
 * RMI registry with one webCom object that asks for the catalog ("p") at start and again on each
 * request(), and keeps every catalog it receives, unzipped.
 * Start: java -cp <classes>:<test-classes>:<deps> facturacion.stubs.PivotStub <port>
 * (Enter asks for the catalog again; each catalog received is written to catalogo.xml).
 */
package facturacion.stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import reutil.WebComService;

public class PivotStub implements WebComService {
    /** The catalogs received, as XML text (ISO-8859-1, as sent). */
    public final List<String> received = new Vector<>();
    /** Where each catalog received is also written; null for none. */
    public File saveTo;
    private boolean wanted = true;
    private Registry registry;

    /** Exports the object and binds it as webCom in a new registry on the port of this machine. */
    public static PivotStub start(int port) throws RemoteException {
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "localhost");
        }
        PivotStub p = new PivotStub();
        p.registry = LocateRegistry.createRegistry(port);
        p.registry.rebind("webCom", UnicastRemoteObject.exportObject(p, 0));
        return p;
    }

    public void stop() throws RemoteException {
        UnicastRemoteObject.unexportObject(this, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }

    /** "p" once for each pending request, else an empty answer. */
    @Override
    public synchronized String pollRequest() {
        String r = wanted ? "p" : "";
        wanted = false;
        return r;
    }

    /** Asks for the catalog at the next poll. */
    public synchronized void request() {
        wanted = true;
    }

    @Override
    public void sendCatalog(byte[] catalog) throws RemoteException {
        String xml;
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(catalog))) {
            xml = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            if (saveTo != null) {
                Files.write(saveTo.toPath(), xml.getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            throw new RemoteException("catálogo ilegible", e);
        }
        synchronized (this) {
            received.add(xml);
            notifyAll();
        }
        System.out.println("catálogo recibido: " + (xml.split("<Producto>", -1).length - 1) + " productos");
    }

    /** The first catalog received, waiting for it up to ms milliseconds; null if none came. */
    public synchronized String awaitCatalog(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return received.isEmpty() ? null : received.get(0);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        PivotStub p = start(port);
        p.saveTo = new File("catalogo.xml");
        System.out.println("pivote webCom en el puerto " + port + "; Enter pide el catálogo de nuevo");
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            in.nextLine();
            p.request();
        }
        Thread.currentThread().join();
    }
}
