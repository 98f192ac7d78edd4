package facturacion.ent;

import java.io.Serializable;
import reutil.DocumentRecord;

/** A document loaded for printing, with the issuing company's data, kept until its PDFs are made. */
public class DocumentoCacheEntry implements Serializable {
    public boolean impreso;
    public DocumentRecord empresa;
    public TaxDocument documento;
    public GuiaDespacho guia;
    public long numero;
    public int tipo;
    public String usuario;

    public DocumentoCacheEntry(boolean impreso, DocumentRecord empresa, TaxDocument documento) {
        this.impreso = impreso;
        this.empresa = empresa;
        this.documento = documento;
        this.numero = documento.numero;
        this.tipo = documento.tipo;
        this.usuario = documento.idUsuarioAgregador;
    }

    public DocumentoCacheEntry(boolean impreso, DocumentRecord empresa, GuiaDespacho guia) {
        this.impreso = impreso;
        this.empresa = empresa;
        this.guia = guia;
        this.numero = guia.numero;
        this.tipo = guia.tipo;
        this.usuario = guia.idUsuarioAgregador;
    }

    public int getNumber() {
        return (int) numero;
    }

    /** True for the entry of document ref loaded by user (an entry without user matches any). */
    public boolean matches(String user, DocumentRef ref) {
        return ref.numero == numero && ref.tipo == tipo
            && (usuario == null || usuario.length() == 0 || usuario.equals(user));
    }
}
