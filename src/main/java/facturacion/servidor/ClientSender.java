/*
 * Sends a sales DTE to its receiver by email and records that send in EnvioHecho and
 * DetalleEnvioHecho. resendDocument is the public entry. Inside one write transaction it reloads
 * the document through SiiSender.loadDocument and refuses it when its SII send is rejected or
 * pending. It then either creates a first client send through sendDocToClient or archives the
 * previous send into EnvioHechoAnt and marks it for resending. sendDocToClient names the XML with
 * buildClientFile, has DteServicio generate it and inserts the rows with insertEnvio. readEnvio
 * expects the caller to hold a read, and fetchEnvio opens one around it; a codEstado of -2 marks a
 * send in progress and blocks another resend.
 */
package facturacion.servidor;

public class ClientSender
{
  public ClientSender()
  {
  }

  /**
   * Reenvía al email del receptor el DTE dado por referencia. Devuelve el id del
   * nuevo envío al cliente, o -1 si no se creó un envío nuevo (receptor es la
   * propia empresa, o se reenvía un envío ya registrado). No envía nada al SII.
   */
  public int resendDocument(reutil.DbSession ses, facturacion.ent.DocumentRef ref, String destinatario) throws reutil.AppException
  {
     {
       reutil.DbSession s = ses;
       try
       {
         // Everything up to commit runs in one write transaction, so the archive insert and the
         // update below are committed together; any exception is passed to handleError and the
         // exception it returns is thrown.
         reutil.DbHelper.beginWrite(s);
         // The id alone is not enough: number and type must also match the reference, otherwise
         // the row now holds a different document.
         facturacion.ent.TaxDocument doc = SiiSender.loadDocument(s, ref.idDoc);
         if (doc==null || doc.numero!=ref.numero || doc.tipo!=ref.tipo)
           throw new reutil.AppException("El documento referenciado YA NO EXISTE");
         if (destinatario==null)
         {
           // With no address given, the receiver's stored address is looked up by its RUT and the
           // document type; null or empty means there is nowhere to send it.
           destinatario = DteServicio.obtenerDatoPorTipoCompleto(s, doc.receptor.rut, doc.tipo);
           if (destinatario==null || destinatario.length()==0)
             throw new reutil.AppException("El receptor no registra email de intercambio electr\u00f3nico");
         }
         // si el documento tiene envío al SII, verificar que no esté rechazado ni pendiente
         int nDoc = -1;
         boolean aprobado = false;
         // Only the first matching SII send row is examined, and a document with no SII send row
         // at all passes this check and goes on to the client send.
         String sql = "SELECT a.id, a.estado FROM EnvioAlSII a, DetalleEnvioAlSII b WHERE a.id=b.nDoc AND b.idDocV="+doc.idDoc;
         reutil.DataTable dt = reutil.DbHelper.query(s, sql);
         if (dt.rowCount()>0)
         {
           nDoc = dt.getInt(0, 0);
           int estado = dt.getInt(0, 1);
           if (facturacion.ent.EnvioSii.isRechazado(estado))
            throw new reutil.AppException("El env\u00edo del DTE fue rechazado o cancelado.");
           if (facturacion.ent.EnvioSii.isPendiente(estado))
            throw new reutil.AppException("El DTE a\u00fan no es aprobado por el SII.");
           aprobado = true;
         }
         // verificar si ya ha sido enviado al cliente
         int idEnvio = -1;
         sql = "SELECT a.id, a.codEstado, a.emailDestino, a.fhEnvio FROM EnvioHecho a, DetalleEnvioHecho b WHERE a.id=b.idEnvio AND b.idDocV="+doc.idDoc;
         dt = reutil.DbHelper.query(s, sql);
         // No earlier client send exists, so a new one is created and its id, or -1 when the
         // receiver is the company itself, is what the method returns.
         if (dt.rowCount()==0)
           idEnvio = sendDocToClient(s, doc, destinatario);
         else
         {
           int idEnvioAnt = dt.getInt(0, 0);
           int codEstado = dt.getInt(0, 1);
           String emailDestino = "" + dt.getValue(0, 2);
           reutil.Timestamp fhEnvio = dt.getTimestamp(0, 3);
           // -2 is also the state insertEnvio writes for every new send, so a resend is refused
           // while the first send or an earlier resend still holds that state.
           if (codEstado==-2)//reenviando
             throw new reutil.AppException("Ya se encuentra pendiente un env\u00edo del DTE al cliente. Favor esperar que termine.");
           // guardar el envío anterior en EnvioHechoAnt
           int nItem = reutil.DbHelper.nextItem(s, "EnvioHechoAnt", "nItem", "WHERE idEnvio="+idEnvioAnt);
           // Single quotes in the address are doubled so the value stays a valid SQL string
           // literal.
           sql = "INSERT INTO EnvioHechoAnt (idEnvio, nItem, fhEnvio, emailDestino) VALUES (" + idEnvioAnt + ", " + nItem + ", " + fhEnvio.toSql() + ", '" + emailDestino.replace("'", "''") + "')";
           reutil.DbHelper.execute(s, sql);
           // actualiza registro de envío al cliente
           sql = "UPDATE EnvioHecho SET codEstado=-2, fhEnvio="+(new reutil.Timestamp()).toSql()+", emailDestino='"+destinatario.replace("'", "''")+"' WHERE id="+idEnvioAnt;
           reutil.DbHelper.execute(s, sql);
         }
         reutil.DbHelper.commit(s);
         return idEnvio;
       }
       catch (Exception ex)
       {
         throw reutil.DbHelper.handleError(s, ex);
       }
     }
  }
  
  static java.io.File buildClientFile(reutil.DbSession ses, int nDocV, long nFolio, int tipoDTE) throws Exception
  {
    String nomArchivo = "env_id"+nDocV+"_"+facturacion.ent.DocumentType.codigoArchivo(tipoDTE)+"_"+nFolio+"___otroContrib.xml";
    // Only the path under baseDir/datos/emp_<company RUT>/archivos_enviados/envios_doc is built
    // here; nothing is created on disk.
    java.io.File file = new java.io.File(reutil.Util.baseDir+java.io.File.separator+"datos"+java.io.File.separator+"emp_"+ses.companyRut+java.io.File.separator+"archivos_enviados"+java.io.File.separator+"envios_doc", nomArchivo);
    return file;
  }

  static int sendDocToClient(reutil.DbSession ses, facturacion.ent.TaxDocument doc, String destinatario) throws Exception
  {
    if (doc.receptor.rut.equals(ses.companyRut))  //si el receptor es la propia empresa no hay
          //que enviar nada.
      return -1;

    facturacion.ent.EnvioCliente envio = new facturacion.ent.EnvioCliente();
    // The id is drawn before the file name is built because buildClientFile puts it in the name,
    // and insertEnvio keeps a non-zero id instead of drawing another.
    envio.id = reutil.DbHelper.nextId(ses, "EnvioHecho");
    envio.idCliente = doc.idCliente;
    envio.idProveedor = doc.idProveedor;
    envio.idMandante = doc.idMandante;
    envio.rutReceptor = doc.receptor.rut;
    envio.emailDestino = destinatario;  //email destino.
    //ruta del archivo
    java.io.File file = buildClientFile(ses, envio.id, doc.numero, doc.tipo);
    envio.nomArchivo = file.getName();

    // The XML is produced before any row is inserted, so an exception here leaves no EnvioHecho
    // row from this call.
    DteServicio.generarEnvioDteGi(ses, doc.getDte(), file, envio);
    //crear detalle en el envío
    facturacion.ent.DetalleEnvioCliente det = new facturacion.ent.DetalleEnvioCliente();
    // One detail per send, pointing at the sales document; the state values set on it are not what
    // gets stored, because insertEnvio writes fixed states.
    det.idDocV = doc.idDoc;
    det.codEstado19983 = -1;
    det.codEstadoComercial = -1;
    det.codEstadoXML = -1;
    envio.detalles.add(det);
    insertEnvio(ses, envio);
    return envio.id;
  }

    // lee el envío al cliente dado.
  static facturacion.ent.EnvioCliente readEnvio(reutil.DbSession ses, int nCliente) throws java.sql.SQLException
  {
    // Scrollable read-only statement for the header; it is closed both on the not-found path and
    // after the details are read.
    java.sql.Statement st_encabezado = reutil.DbHelper.getConnection(ses).createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
    java.sql.ResultSet rs_envio = st_encabezado.executeQuery("SELECT * FROM EnvioHecho WHERE id="+nCliente);
    if (!rs_envio.next())
    {
      st_encabezado.close();
      // no existe el envío
      return null;
    }
    facturacion.ent.EnvioCliente cliente = new facturacion.ent.EnvioCliente();
    cliente.id = nCliente;
    cliente.nomArchivo = rs_envio.getString("nomArchivo");
    cliente.idCliente = rs_envio.getInt("idCliente");
    cliente.codEstado = rs_envio.getInt("codEstado");
    cliente.glosaEstado = rs_envio.getString("glosaEstado");
    cliente.idProveedor = rs_envio.getInt("idProveedor");
    cliente.idMandante = rs_envio.getInt("idMandante");
    cliente.rutReceptor = rs_envio.getString("rutReceptor");
    cliente.emailDestino = rs_envio.getString("emailDestino");
    cliente.fhEnvio = reutil.Timestamp.read(rs_envio, "fhEnvio");
    cliente.digest = rs_envio.getString("digest");


    // Details are read through a second statement and added in nItem order.
    java.sql.Statement st_detalles = reutil.DbHelper.createStatement(ses);
    java.sql.ResultSet rs_detEnvio = st_detalles.executeQuery("SELECT * FROM DetalleEnvioHecho WHERE idEnvio="+cliente.id+" ORDER BY nItem");
    while (rs_detEnvio.next())
    {
      facturacion.ent.DetalleEnvioCliente det = new facturacion.ent.DetalleEnvioCliente();
      det.idEnvio = rs_detEnvio.getInt("idEnvio");
      det.nItem = rs_detEnvio.getInt("nItem");
      det.idDocC = rs_detEnvio.getInt("idDocC");
      det.idDocV = rs_detEnvio.getInt("idDocV");
      det.codEstadoXML = rs_detEnvio.getInt("codEstadoXML");
      det.glosaEstadoXML = rs_detEnvio.getString("glosaEstadoXML");
      det.codEstado19983 = rs_detEnvio.getInt("codEstado19983");
      det.glosaEstado19983 = rs_detEnvio.getString("glosaEstado19983");
      det.codEstadoComercial = rs_detEnvio.getInt("codEstadoComercial");
      det.glosaEstadoComercial = rs_detEnvio.getString("glosaEstadoComercial");
      det.acepManual19983 = rs_detEnvio.getInt("acepManual19983");
      det.email19983Recibido = rs_detEnvio.getInt("email19983Recibido");
      det.emailComercialRecibido = rs_detEnvio.getInt("emailComercialRecibido");
      det.emailXMLRecibido = rs_detEnvio.getInt("emailXMLRecibido");
      cliente.detalles.add(det);
    }
    st_detalles.close();
    st_encabezado.close();
    return cliente;
  }

  static facturacion.ent.EnvioCliente fetchEnvio(reutil.DbSession ses, int nCliente) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.beginRead(ses);
      // Any exception from readEnvio, JDBC ones included, is replaced by what handleError returns.
      facturacion.ent.EnvioCliente enviocli = readEnvio(ses, nCliente);
      reutil.DbHelper.endRead(ses);
      return enviocli;
    }
    catch (Exception ex)
    {
      throw reutil.DbHelper.handleError(ses, ex);
    }
  }

  static int insertEnvio(reutil.DbSession ses, facturacion.ent.EnvioCliente cli) throws java.sql.SQLException
  {
    // An id of 0 means none was assigned yet, so the next EnvioHecho id is drawn; sendDocToClient
    // assigns it beforehand.
    if (cli.id==0)
      cli.id = reutil.DbHelper.nextId(ses, "EnvioHecho");
    cli.prepareInsert();
    int i = 0;
    // codEstado is always inserted as -2, the in-progress state that resendDocument checks,
    // whatever cli.codEstado holds; a null RUT becomes SQL NULL.
    String sql = "INSERT INTO EnvioHecho (id, nomArchivo, codEstado, idCliente, idProveedor, idMandante, rutReceptor, emailDestino, fhEnvio, digest) VALUES "+
            "("+cli.id+", '"+cli.nomArchivo+"', -2, "+reutil.SqlFormat.idOrNull(cli.idCliente)+", "+reutil.SqlFormat.idOrNull(cli.idProveedor)+
            ", "+reutil.SqlFormat.idOrNull(cli.idMandante)+", "+(cli.rutReceptor==null ? "NULL" : "'"+cli.rutReceptor.replace("'", "''")+"'")+
            ", '"+String.valueOf(cli.emailDestino).replace("'", "''")+"', "+cli.fhEnvio.toSql()+", '"+cli.digest+"')";
    reutil.DbHelper.execute(ses, sql);
    for (i = 0; i < cli.detalles.size(); i++)
    {
      facturacion.ent.DetalleEnvioCliente det = cli.detalles.get(i);
      // Each detail is written under the header's id with its own nItem, and its three state
      // columns get the fixed values -1, 0 and 1000 instead of the detail's fields.
      sql = "INSERT INTO DetalleEnvioHecho (idEnvio, nItem, idDocV, idDocC, codEstadoXML, codEstado19983, codEstadoComercial) VALUES "+
              "("+cli.id+", "+det.nItem+", "+reutil.SqlFormat.idOrNull(det.idDocV)+", "+reutil.SqlFormat.idOrNull(det.idDocC)+", -1, 0, 1000)";
      reutil.DbHelper.execute(ses, sql);
    }
    return cli.id;
  }
}
