/*
 * Records a work order with client, crane unit, arrival and work times, hours, normal and
 * surcharge minutes and totals, and related documents. getCode builds its DocumentRef under type
 * OT_GRUA. normalize trims and blanks the text fields, while prepareInsert only blanks nulls and
 * keeps surrounding spaces.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.DateValue;
import reutil.SqlTime;

public class GruaOrder implements Serializable {
    private static final long serialVersionUID = 1L;

    public int anulada;
    public String condiciones;
    public String direccion;
    public Vector docsRelacionados = new Vector<>();
    public DateValue fecha;
    public DateValue fechaLlegada;
    public DateValue fechaRegistro;
    public String fono;
    public SqlTime horaFin;
    public SqlTime horaIni;
    public SqlTime horaLlegada;
    public SqlTime horaRegistro;
    public SqlTime horaSalida;
    public BigDecimal horas;
    public int idCliente;
    public int idDoc;
    public int idEncargado;
    public int idGrua;
    public String idUsuarioAgregador;
    public int minutosNormales;
    public int minutosRecargo;
    public long numero;
    public String recibidoPor;
    public long total;
    public long totalNormal;
    public long totalRecargo;
    public long valorHoraNormal;

    /** The order's entry in the document registry: its idDoc, number, type, date, client and total. */
    public DocumentRef getCode() {
        // The type is always DocumentType.OT_GRUA, unlike GuiaDespacho.getRef, which uses the
        // record's own tipo.
        DocumentRef r = new DocumentRef(idDoc, numero, DocumentType.OT_GRUA);
        r.fecha = fecha;
        r.idCliente = idCliente;
        // total is a whole number, so BigDecimal.valueOf gives scale 0: 15000 stays 15000.
        r.monto = BigDecimal.valueOf(total);
        return r;
    }

    public void normalize() {
        condiciones = condiciones == null ? "" : condiciones.trim();
        direccion = direccion == null ? "" : direccion.trim();
        fono = fono == null ? "" : fono.trim();
        idUsuarioAgregador = idUsuarioAgregador == null ? "" : idUsuarioAgregador.trim();
        recibidoPor = recibidoPor == null ? "" : recibidoPor.trim();
    }

    public void prepareInsert() {
        if (condiciones == null) condiciones = "";
        if (direccion == null) direccion = "";
        if (fono == null) fono = "";
        if (idUsuarioAgregador == null) idUsuarioAgregador = "";
        if (recibidoPor == null) recibidoPor = "";
    }
}
