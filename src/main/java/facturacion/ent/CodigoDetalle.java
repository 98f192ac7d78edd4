/*
 * Serializable record that links a codigo and its tipo to nDoc, tipoDoc, idProveedor, nItem and
 * nCodigo.
 */
package facturacion.ent;

import java.io.Serializable;

public class CodigoDetalle implements Serializable {
    public long nDoc;
    public int tipoDoc;
    public int idProveedor;
    public int nItem;
    public int nCodigo;
    public String codigo;
    public String tipo;
}
