/*
 * Serializable shipping data for one document: origin and destination address, commune and city,
 * the carrier id, the vehicle plate, driver and ticket fields, the package count and notes, the
 * dispatch flags, the dispatch cost and two DateValue dates. It has no behaviour, and every field
 * is public and starts at null or zero.
 */
package facturacion.ent;

import java.io.Serializable;
import reutil.DateValue;

public class Transporte implements Serializable {
    public String direccionOrigen;
    public String comunaOrigen;
    public String ciudadOrigen;
    public String direccionDestino;
    public String comunaDestino;
    public int idComunaDestino;
    public String ciudadDestino;
    public int idEmpresaTransporte;
    public int nBoleto;
    public String patente;
    public String rutTransportista;
    public String rutChofer;
    public String nombreChofer;
    public int despachamos;
    public int aInstCliente;
    public int nBultos;
    public String medioTransporte;
    public long costoDespacho;
    public DateValue fechaEnTransporte;
    public DateValue fechaEnCL;
    public int idChofer;
    public String obsBultos;
}
