/*
 * Wraps the RMI stub shared by CatalogoWebPusher. Each call is tried once; on a RemoteException it
 * prints the trace, reconnects through the owning pusher and retries once, and a second failure
 * propagates to the caller.
 */
package facturacion.servidor;

import java.rmi.RemoteException;

class WebChannel {
	final CatalogoWebPusher server;
	WebChannel(CatalogoWebPusher server) { this.server=server; }
	public String pollRequest() throws java.lang.Exception {
		try {
			return CatalogoWebPusher.remote.pollRequest();
		} catch (RemoteException e) { 
System.out.println("mmmm");
			e.printStackTrace();
			server.connect(CatalogoWebPusher.pivotAddress); 
			return CatalogoWebPusher.remote.pollRequest();
		}
	}
	public void sendCatalog(byte[] arr) throws java.lang.Exception {
		try {
			CatalogoWebPusher.remote.sendCatalog(arr);
		} catch (RemoteException e) {
System.out.println("mmmm");
			e.printStackTrace();
			server.connect(CatalogoWebPusher.pivotAddress); 
			CatalogoWebPusher.remote.sendCatalog(arr);
		}
	}
}
