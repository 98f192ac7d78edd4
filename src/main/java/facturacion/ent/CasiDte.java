/*
 * A tax document not yet loaded, built either field by field or from a TaxDocument. It holds both
 * parties' RUTs and names, the amount and the dates. normalize, and its alias normalizar, make the
 * texts non-null and trimmed and fill a missing registration date. rut picks the other party's
 * RUT.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.DateValue;

public class CasiDte implements Serializable {
    public String receptionStatus;
    public String receptionNote;
    public int id;
    public int idProveedor;
    public int idCliente;
    public int idCuentaContable;
    public int idMotivoCompra;
    public long nDoc;
    public int tipoDoc;
    public String rutProveedor;
    public String nombreProveedor;
    public String rutCliente;
    public String nombreCliente;
    public BigDecimal monto;
    public DateValue fechaEmision;
    public DateValue fechaRegistro;
    public boolean yaCargado;

    /** Texts trimmed and never null, and a missing registration date is today. */
    public void normalize() {
        rutProveedor = rutProveedor == null ? "" : rutProveedor.trim();
        nombreProveedor = nombreProveedor == null ? "" : nombreProveedor.trim();
        rutCliente = rutCliente == null ? "" : rutCliente.trim();
        nombreCliente = nombreCliente == null ? "" : nombreCliente.trim();
        // The TaxDocument constructor never sets fechaRegistro, so a record built from it gets its
        // date here.
        if (fechaRegistro == null) fechaRegistro = new DateValue();
    }

    public void normalizar() {
        normalize();
    }

    /** The RUT of the other party: the supplier's for a received document, else the customer's. */
    public String rut() {
        // A supplier RUT that is empty counts as missing, so the customer RUT is returned; before
        // normalize that may be null.
        if (rutProveedor != null && rutProveedor.length() > 0) return rutProveedor;
        return rutCliente;
    }

    public CasiDte() {
    }

    /** A received document not yet loaded: its number, type, parties, amount and date. */
    public CasiDte(TaxDocument td) {
        nDoc = td.numero;
        tipoDoc = td.tipo;
        idProveedor = td.idProveedor;
        idCliente = td.idCliente;
        // A null emisor, receptor or totales leaves the matching fields null. normalize later
        // fills the texts, but monto stays null.
        if (td.emisor != null) {
            rutProveedor = td.emisor.rut;
            nombreProveedor = td.emisor.nombre;
        }
        if (td.receptor != null) {
            rutCliente = td.receptor.rut;
            nombreCliente = td.receptor.nombre;
        }
        if (td.totales != null) monto = td.totales.monto;
        fechaEmision = td.fechaEmision;
    }
}
