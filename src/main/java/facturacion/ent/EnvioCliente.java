/*
 * A sending of documents to a customer: its lines, destination e-mail, file, digest, and a state
 * code with its text.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.DateValue;
import reutil.Timestamp;

public class EnvioCliente implements Serializable {
    private static final long serialVersionUID = 1L;

    public int codEstado;
    public Vector<DetalleEnvioCliente> detalles = new Vector<>();
    public String digest;
    public String emailDestino;
    public Timestamp fhEnvio;
    public String glosaEstado;
    public int id;
    public int idCliente;
    public int idMandante;
    public int idProveedor;
    public String nomArchivo;
    public long numero;
    public String rutReceptor;

    /**
     * Fills null texts with empty strings; numbers, timestamp and lines are left as they are.
     */
    public void prepareInsert() {
        if (digest == null) digest = "";
        if (emailDestino == null) emailDestino = "";
        if (glosaEstado == null) glosaEstado = "";
        if (nomArchivo == null) nomArchivo = "";
        if (rutReceptor == null) rutReceptor = "";
    }
}
