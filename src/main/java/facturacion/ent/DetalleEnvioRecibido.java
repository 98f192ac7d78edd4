/*
 * Serializable line of a received shipment, with code and text pairs for the XML, 19983 and
 * commercial states and a sent flag for each related email; data only.
 */
package facturacion.ent;

import java.io.Serializable;

public class DetalleEnvioRecibido implements Serializable {
    public int idEnvio;
    public int nItem;
    public int idDocC;
    public int idDocV;
    public int codEstadoXML;
    public String glosaEstadoXML;
    public int codEstado19983;
    public String glosaEstado19983;
    public int codEstadoComercial;
    public String glosaEstadoComercial;
    public int acepManual19983;
    public int email19983Enviado;
    public int emailComercialEnviado;
    public int emailXMLEnviado;
    public int idCasiDTE;
}
