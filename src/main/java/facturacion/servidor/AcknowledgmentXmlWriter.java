/*
 * Stores a receipt acknowledgment response with its details, and renders the same data as a JDOM
 * SetRecibos tree. saveAcknowledgment assigns the response id and writes the header row. It then
 * sends each detail either to a linked-detail table, also marking its received-document row, or to
 * a separate table numbered by a local counter. buildSetRecibos turns the header into a Caratula
 * and appends one Recibo per detail through buildRecibo. The SetRecibos ID attribute comes from
 * resp.id, which saveAcknowledgment assigns, so building before saving uses whatever id the object
 * already held.
 */
package facturacion.servidor;

public class AcknowledgmentXmlWriter {
    
    /**
     * Runs in the caller's session without beginning or committing, so the caller owns the
     * transaction. resp.fhFirma and each dr.tmstFirma must be non-null. Detail rows use
     * dr.idRespuesta as given, not resp.id.
     */
    static int saveAcknowledgment(reutil.DbSession session,facturacion.ent.AcknowledgmentResponse resp) throws java.sql.SQLException{
        resp.id = reutil.DbHelper.nextId(session,"Respuesta19983Env");
        // Runs before resp.fecha is read by the header insert and by the DetalleEnvioRecibido
        // update below.
        resp.initFecha();
        String sql;

        // The id and both timestamps are concatenated as literals, while the six text fields are
        // placeholders that executeWith binds in order.
        sql= "INSERT INTO Respuesta19983Env (id, fecha, rutResponde, rutRecibe, nombreContacto, fonoContacto, emailContacto, firma, fhFirma) VALUES ("+
            resp.id+", "+reutil.SqlFormat.formatDate(resp.fecha)+", ?, ?";
        sql+= ", ?, ?, ?";
        sql+= ", ?, "+resp.fhFirma.toSql()+")";
        executeWith(session,sql,resp.rutResponde,resp.rutRecibe,resp.nombreContacto,resp.fonoContacto,resp.emailContacto,resp.firma);

        // cont numbers only the details without a linked document, starting from 1 on each call.
        // For idCasiDTE values 5, 0, 7, 0, the second detail gets nItem 1 and the fourth gets
        // nItem 2, and each value stays in its detail object after the call.
        int cont=0;
        for(int i=0;i<resp.detalles.size();i++){
            facturacion.ent.DetalleResp19983Data dr=resp.detalles.get(i);
            // A positive idCasiDTE links the detail to a received document; zero or a negative
            // value stores the detail's own document fields in DetalleResp19983EnvAparte instead.
            if(dr.idCasiDTE>0){
                executeWith(session,
                    "INSERT INTO DetalleResp19983Env (idRespuesta, idCasiDTE, firma, fhFirma, recinto, rutFirmante) VALUES ("+
                    dr.idRespuesta+", "+dr.idCasiDTE+", ?, "+dr.tmstFirma.toSql()+", ?, ?)",
                    dr.firma, dr.recinto, dr.signerRut
                );
                // Only linked details touch DetalleEnvioRecibido: the row gets codEstado19983 and
                // email19983Enviado set to 1, and fecha19983 set to the response date.
                reutil.DbHelper.execute(session,
                    "UPDATE DetalleEnvioRecibido SET codEstado19983=1, email19983Enviado=1, fecha19983="+resp.fecha.toSql()+" WHERE idCasiDTE="+dr.idCasiDTE
                );
            }else{
                cont++;
                dr.nItem = cont;
                executeWith(session,
                    "INSERT INTO DetalleResp19983EnvAparte (idRespuesta, nItem, idDoc, nDoc, tipoDoc, rutEmisor, firma, fhFirma, recinto, rutFirmante) VALUES ("+
                    dr.idRespuesta+", "+dr.nItem+", "+dr.idDoc+", "+dr.nDoc+", "+dr.tipoDoc+", ?"+
                    ", ?, "+dr.tmstFirma.toSql()+", ?, ?)",
                    dr.rutEmisor, dr.firma, dr.recinto, dr.signerRut
                );
            }
        }
        return resp.id;

    }

    /**
     * Binds the arguments to placeholders 1..n in order and closes the statement in finally, even
     * when executeUpdate throws.
     */
    private static void executeWith(reutil.DbSession session,String sql,Object... params) throws java.sql.SQLException {
        java.sql.PreparedStatement ps=reutil.DbHelper.connection(session).prepareStatement(sql);
        try{
            for(int i=0;i<params.length;i++) ps.setObject(i+1,params[i]);
            ps.executeUpdate();
        }finally{ ps.close(); }
    }

/**
 * Contact elements are added only when non-empty, and are cut to 40, 40 and 80 characters before
 * trimming. The fields must be non-null because length() is called on them.
 */
static org.jdom.Element buildSetRecibos(reutil.DbSession se,facturacion.ent.AcknowledgmentResponse envResp) throws java.sql.SQLException{

    // elemento raiz "SetRecibos"
    org.jdom.Element eSetRecibos = new org.jdom.Element("SetRecibos");
    eSetRecibos.setAttribute("ID", "SR"+envResp.id);
    // elemento "Caratula"
    org.jdom.Element eCaratula = new org.jdom.Element("Caratula");
    eSetRecibos.addContent(eCaratula);
    eCaratula.setAttribute("version", "1.0");
    eCaratula.addContent(new org.jdom.Element("RutResponde").setText(reutil.Util.formatRut(envResp.rutResponde)));
    eCaratula.addContent(new org.jdom.Element("RutRecibe").setText(reutil.Util.formatRut(envResp.rutRecibe)));
    if(envResp.nombreContacto.length()>0) eCaratula.addContent(new org.jdom.Element("NmbContacto").setText(reutil.Util.truncate(envResp.nombreContacto,40).trim()));
    if(envResp.fonoContacto.length()>0) eCaratula.addContent(new org.jdom.Element("FonoContacto").setText(reutil.Util.truncate(envResp.fonoContacto,40).trim()));
    if(envResp.emailContacto.length()>0) eCaratula.addContent(new org.jdom.Element("MailContacto").setText(reutil.Util.truncate(envResp.emailContacto,80).trim()));
    // A missing signing time is filled in on envResp itself, so the value written to TmstFirmaEnv
    // stays on the object for a later save.
    if(envResp.fhFirma==null) envResp.fhFirma=new reutil.Timestamp();
    eCaratula.addContent(new org.jdom.Element("TmstFirmaEnv").setText(envResp.fhFirma.toIsoString()));

    // build "Recibo" XMLs
    for(int i=0;i<envResp.detalles.size();i++){
        facturacion.ent.DetalleResp19983Data d=envResp.detalles.get(i);
        eSetRecibos.addContent(buildRecibo(se,d));
    }
    return eSetRecibos;
}




/**
 * Every DocumentoRecibo gets the fixed ID DR1. Recinto is cut to 80 characters without the trim
 * applied to the Caratula contact fields. d.issueDate and d.tmstFirma must be non-null.
 */
static org.jdom.Element buildRecibo(reutil.DbSession se,facturacion.ent.DetalleResp19983Data d) throws java.sql.SQLException{

    // elemento raiz "Recibo"
    org.jdom.Element eRecibo = new org.jdom.Element("Recibo");
    eRecibo.setAttribute("version", "1.0");

    // elemento "DocumentoRecibo"
    org.jdom.Element eDocumentoRecibo = new org.jdom.Element("DocumentoRecibo");
    eRecibo.addContent(eDocumentoRecibo);
    eDocumentoRecibo.setAttribute("ID", "DR1");
    eDocumentoRecibo.addContent(new org.jdom.Element("TipoDoc").setText(d.tipoDoc+""));
    eDocumentoRecibo.addContent(new org.jdom.Element("Folio").setText(d.nDoc+""));
    eDocumentoRecibo.addContent(new org.jdom.Element("FchEmis").setText(d.issueDate.toIsoDate()));
    eDocumentoRecibo.addContent(new org.jdom.Element("RUTEmisor").setText(reutil.Util.formatRut(d.rutEmisor)));
    eDocumentoRecibo.addContent(new org.jdom.Element("RUTRecep").setText(reutil.Util.formatRut(d.receiverRut)));
    eDocumentoRecibo.addContent(new org.jdom.Element("MntTotal").setText(d.totalAmount+""));
    eDocumentoRecibo.addContent(new org.jdom.Element("Recinto").setText(reutil.Util.truncate(d.recinto,80)));
    eDocumentoRecibo.addContent(new org.jdom.Element("RutFirma").setText(reutil.Util.formatRut(d.signerRut)));
    eDocumentoRecibo.addContent(new org.jdom.Element("Declaracion").setText(
        "El acuse de recibo que se declara en este acto, de acuerdo a lo dispuesto en"+
        " la letra b) del Art. 4, y la letra c) del Art. 5 de la Ley 19.983, acredita que"+
        " la entrega de mercaderias o servicio(s) prestado(s) ha(n) sido recibido(s)."
    ));
    eDocumentoRecibo.addContent(new org.jdom.Element("TmstFirmaRecibo").setText(d.tmstFirma.toIsoString()));
    return eRecibo;
}

}
