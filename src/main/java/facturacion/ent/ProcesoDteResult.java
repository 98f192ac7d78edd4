/*
 * Holds an EnvioRecepcionData, a ResponseEnvelope and the response XML as raw bytes, plus boolean
 * flags that each mark one outcome case.
 */
package facturacion.ent;

import java.io.Serializable;

public class ProcesoDteResult implements Serializable {

    public boolean deleteOnEmpty;
    public EnvioRecepcionData envio;
    public boolean noSender;
    public boolean nothingToSend;
    public ResponseEnvelope response;
    public byte[] responseXml;
    public boolean schemaRejected;
    public boolean wrongReceiver;
}
