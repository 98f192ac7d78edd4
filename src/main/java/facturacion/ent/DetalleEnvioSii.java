/*
 * Serializable shipment line whose many id fields point at the document or book it carries, with
 * accepted, rejected and with-objections flags; data only.
 */
package facturacion.ent;

import java.io.Serializable;

public class DetalleEnvioSii implements Serializable {
    public int idDocV;
    public int idConsumoFolios;
    public int idLibroC;
    public int idLibroV;
    public int idLibroBol;
    public int nDoc;
    public int nItem;
    public int idDocC;
    public int aceptado;
    public int rechazado;
    public int conReparos;
    public int idLibroG;
    public int idDocElec;
    public int idNotaCredito;
    public int idLibro;
    public int idLibroCompras;
}
