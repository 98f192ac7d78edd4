/*
 * Serializable per-document line of an electronic shipment. It keeps separate code and text pairs
 * for the XML, 19983 and commercial states, plus flags for whether each related email was
 * received; data only.
 */
package facturacion.ent;

import java.io.Serializable;

public class DetalleEnvioCliente implements Serializable {
    public int documentId;
    public String pendingId;
    public int idDocElec;
    public int idDocV;
    public int codEstado19983;
    public int codEstadoComercial;
    public int codEstadoXML;
    public int idEnvio;
    public int nItem;
    public int idDocC;
    public String glosaEstadoXML;
    public String glosaEstado19983;
    public String glosaEstadoComercial;
    public int acepManual19983;
    public int email19983Recibido;
    public int emailComercialRecibido;
    public int emailXMLRecibido;
}
