package facturacion.servidor;

import java.rmi.Naming;
import java.util.Vector;

import javax.swing.JProgressBar;

/** Registers the server's remote objects in the RMI registry. */
public class RmiRegistrar {
    /** Remote objects created here are kept in this Vector. */
    public static Vector registeredObjects = new Vector();
    public static JProgressBar progressBar = null;

    private static void updateProgress(String txt) {
        // The bar starts at 30 and gains 5 per registered object, so after all four registrations
        // it reads 50.
        if (progressBar!=null) progressBar.setValue(30+registeredObjects.size()*5);
    }
    /**
     * Enlaza objetos en 'nombre' (parte derecha de URL RMI) en el registro RMI
     * @param server referencia al frame del servidor. Si no es null, se usa su barra de progreso.
     * @param nombre parte del nombre URL
     * @param port puerto en servidor
     */
    public static void bindServices(Servidor server, String nombre, int port) throws Exception {
        // A null server leaves any previously set progress bar in place.
        if (server != null) {
            progressBar = server.progressBar;
        }
        String url = "rmi://"+nombre+"/";
        System.out.println(url);
        InfsRemoteImpl infs = new InfsRemoteImpl(port);
        Naming.rebind(url+"Infs", infs);
        registeredObjects.add(infs);
        updateProgress("infs");

        RmiRemoteImpl rmi = new RmiRemoteImpl(port);
        Naming.rebind(url+"RMI", rmi);
        registeredObjects.add(rmi);
        updateProgress("rmi");

        RmiZRemoteImpl rmiz = new RmiZRemoteImpl(port);
        Naming.rebind(url+"RMIz", rmiz);
        registeredObjects.add(rmiz);
        updateProgress("rmiz");

        UserRemoteService usuario = new UserRemoteService(port);
        Naming.rebind(url+"Usuario", usuario);
        registeredObjects.add(usuario);
        updateProgress("Usuario");
    }
}
