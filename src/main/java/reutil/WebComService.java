package reutil;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The pivot server that relays web catalog requests ("webCom"). */
public interface WebComService extends Remote {

    /** The pending request; "p" asks for the catalog. */
    String pollRequest() throws RemoteException;

    /** Sends the zipped catalog XML. */
    void sendCatalog(byte[] catalog) throws RemoteException;
}
