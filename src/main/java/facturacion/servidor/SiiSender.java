/*
 * Registers sends to the SII in EnvioAlSII and DetalleEnvioAlSII and reads them back. Each create
 * method follows one pattern: draw the next EnvioAlSII id, build a file name and path, let a
 * DteServicio method write the XML and fill the send, attach one detail pointing at the sent item,
 * then insertEnvioSii writes the header before its details. The folio-consumption and book senders
 * return 0 and touch nothing when Parametros.envioSiiActivo is off. The public methods and
 * fetchEnvioSii open and end a read around the static helpers, which rely on the caller's
 * transaction. stamp and stampById reuse a document's existing send and create one only when none
 * is found.
 */
package facturacion.servidor;

public class SiiSender
{
  public SiiSender()
  {
  }

  public boolean hasSiiSend(reutil.DbSession ses, int idDocV) throws reutil.AppException
  {
    try
    {
      // A read is opened around the static helper, and any exception is replaced by what
      // handleError returns, as in the other public methods here.
      reutil.DbHelper.beginRead(ses);
      boolean existe = existsSiiSend(ses, idDocV);
      reutil.DbHelper.endRead(ses);
      return existe;
    }
    catch (Exception ex)
    {
      throw reutil.DbHelper.handleError(ses, ex);
    }
  }
  
// INTERNAL USE.
 static boolean existsSiiSend(reutil.DbSession ses, int idDocV) throws java.sql.SQLException
 {
    // The join with the send header means only details whose header row exists count.
    String sql = "SELECT id FROM EnvioAlSII a, DetalleEnvioAlSII b "+
        "WHERE a.id=b.nDoc AND b.idDocV="+idDocV;
    return reutil.DbHelper.exists(ses, sql);
 }
 
static int findSiiEnvio(reutil.DbSession ses, int idDocV) throws java.sql.SQLException
 {
   String sql = "SELECT b.nDoc FROM DetalleEnvioAlSII b WHERE b.idDocV="+idDocV;
   // A result of 0 is mapped to -1, the no-send marker that stamp tests for.
   int id = reutil.DbHelper.queryInt(ses, sql);
   if (id==0)
     return -1;
   return id;
 }
 
 // Obtiene el estado de un envío al SII.
  public int getEnvioEstado(reutil.DbSession ses, int nDocTM) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.beginRead(ses);
      int estado = FeSenderManager.getEnvioState(ses, nDocTM);
      if (estado==-1) // sin estado: se toma el del envío registrado
      {
        // If no stored send exists either, the -1 from getEnvioState is returned unchanged.
        facturacion.ent.EnvioSii envSii = loadEnvioSii(ses, nDocTM);
        if (envSii!=null)
          estado = envSii.state;
      }
      reutil.DbHelper.endRead(ses);
      return estado;
    }
    catch (Exception ex)
    {
      throw reutil.DbHelper.handleError(ses, ex);
    }
  }
  
  static int createSiiEnvio(reutil.DbSession ses, facturacion.ent.TaxDocument doc) throws Exception
  {
    facturacion.ent.EnvioSii envsii = new facturacion.ent.EnvioSii();
    envsii.id = reutil.DbHelper.nextId(ses, "EnvioAlSII");
    envsii.nomArchivo = "env_id"+envsii.id+"_"+facturacion.ent.DocumentType.codigoArchivo(doc.tipo)+
      "_"+doc.numero+".xml";
    String nomArchivo = "env_id"+envsii.id+"_"+facturacion.ent.DocumentType.codigoArchivo(doc.tipo)+"_"+doc.numero+"___SII.xml";
    // Unlike the book and consumption senders, this path is rooted at Util.baseDir.
    java.io.File file_xml = new java.io.File(reutil.Util.baseDir, "datos"+java.io.File.separator+"emp_"+ses.companyRut+java.io.File.separator+"archivos_enviados"+java.io.File.separator+"envios_doc"+java.io.File.separator+nomArchivo);

    // The XML is generated before any row is inserted, so an exception here registers nothing.
    DteServicio.generarEnvioDte(ses, doc.getDte(), file_xml, envsii);
    // detalle del envío
    facturacion.ent.DetalleEnvioSii det = new facturacion.ent.DetalleEnvioSii();
    det.idDocV = doc.idDoc;
    envsii.detalles.add(det);
    insertEnvioSii(ses, envsii);
    // registra el envío en el documento
    doc.idEnvioSii = envsii.id;
    FeSenderManager.desperarEmp(ses);
    return envsii.id;
  }
  
  // No registra ningún envío; devuelve 0.
  static int emptySend(reutil.DbSession ses, facturacion.ent.EnvioSii envSii) throws Exception
  {
    return 0;
  }
  
  static int sendConFolios(reutil.DbSession ses, facturacion.ent.ConsumoFoliosRecord consumo) throws Exception
  {
    // With SII sending off, nothing is generated or inserted and 0 is returned, the same value
    // emptySend gives.
    if (!facturacion.config.Parametros.envioSiiActivo)
      return 0;
    facturacion.ent.EnvioSii envSii = new facturacion.ent.EnvioSii();
    envSii.id = reutil.DbHelper.nextId(ses, "EnvioAlSII");
    // The name uses the consumo id, not the send id: env_id<consumo.id>_<fechaIni>_<secEnvio>.xml.
    envSii.nomArchivo = "env_id"+consumo.id+"_"+consumo.fechaIni.toFileString()+"_"+consumo.secEnvio+".xml";
    envSii.nomArchivo = envSii.nomArchivo.toString();
    // Relative path, which java.io.File resolves against the process working directory, under
    // envios_conFolios.
    java.io.File f_consumo = new java.io.File("datos"+java.io.File.separator+"emp_"+ses.companyRut+
            java.io.File.separator+"archivos_enviados"+java.io.File.separator+"envios_conFolios"+
            java.io.File.separator+envSii.nomArchivo);

    DteServicio.guardarXmlAp(ses, consumo, f_consumo, envSii);
    // detalle del envío
    facturacion.ent.DetalleEnvioSii det = new facturacion.ent.DetalleEnvioSii();
    // The only detail id set is idConsumoFolios, which links the send to this consumption record.
    det.idConsumoFolios = consumo.id;
    envSii.detalles.add(det);
    insertEnvioSii(ses, envSii);
    return envSii.id;
  }
  
  static int sendDocFile(reutil.DbSession ses, facturacion.ent.SalesBook libro) throws Exception
  {
    if (!facturacion.config.Parametros.envioSiiActivo)
      return 0;
    facturacion.ent.EnvioSii envSii = new facturacion.ent.EnvioSii();
    envSii.id = reutil.DbHelper.nextId(ses, "EnvioAlSII");
    // Spaces in the period become hyphens; e.g. book id 7 with period "a b" gives
    // env_id7_a-b_C.xml, starting with the book id, not the send id.
    envSii.nomArchivo = "env_id"+libro.id + "_" + libro.getPeriodo().replace(" ", "-") + "_C.xml";
    java.io.File f_libro = new java.io.File("datos"+java.io.File.separator+"emp_"+ses.companyRut+java.io.File.separator+"archivos_enviados"+java.io.File.separator+"envios_doc"+java.io.File.separator+envSii.nomArchivo);
    DteServicio.guardarXmlTipoA(ses, libro, f_libro, envSii);
    // detalle del envío
    facturacion.ent.DetalleEnvioSii det = new facturacion.ent.DetalleEnvioSii();
    det.idLibroC = libro.id;
    envSii.detalles.add(det);
    insertEnvioSii(ses, envSii);
    return envSii.id;
  }

  static int sendVoucher(reutil.DbSession ses, facturacion.ent.SalesBook voucher) throws Exception
  {
    if (!facturacion.config.Parametros.envioSiiActivo)
      return 0;
    facturacion.ent.EnvioSii envSii = new facturacion.ent.EnvioSii();
    envSii.id = reutil.DbHelper.nextId(ses, "EnvioAlSII");
    // Same naming scheme as sendDocFile with suffix _V; the detail links through idLibroV.
    envSii.nomArchivo = "env_id"+voucher.id + "_" + voucher.getPeriodo().replace(" ", "-") + "_V.xml";
    java.io.File f_libro = new java.io.File("datos"+java.io.File.separator+"emp_"+ses.companyRut+java.io.File.separator+"archivos_enviados"+java.io.File.separator+"envios_doc"+java.io.File.separator+envSii.nomArchivo);
    DteServicio.guardarXmlTipoB(ses, voucher, f_libro, envSii);
    // detalle del envío
    facturacion.ent.DetalleEnvioSii det = new facturacion.ent.DetalleEnvioSii();
    det.idLibroV = voucher.id;
    envSii.detalles.add(det);
    insertEnvioSii(ses, envSii);
    return envSii.id;
  }

 static int sendGuia(reutil.DbSession ses, facturacion.ent.SalesBook guia) throws Exception
  {
    if (!facturacion.config.Parametros.envioSiiActivo)
      return 0;
    facturacion.ent.EnvioSii envSii = new facturacion.ent.EnvioSii();
    envSii.id = reutil.DbHelper.nextId(ses, "EnvioAlSII");
    // Same naming scheme with suffix _G; the detail links through idLibroG.
    envSii.nomArchivo = "env_id"+guia.id + "_" + guia.getPeriodo().replace(" ", "-") + "_G.xml";
    java.io.File f_libro = new java.io.File("datos"+java.io.File.separator+"emp_"+ses.companyRut+java.io.File.separator+"archivos_enviados"+java.io.File.separator+"envios_doc"+java.io.File.separator+envSii.nomArchivo);
    DteServicio.guardarXmlTipoD(ses, guia, f_libro, envSii);
    // detalle del envío
    facturacion.ent.DetalleEnvioSii det = new facturacion.ent.DetalleEnvioSii();
    det.idLibroG = guia.id;
    envSii.detalles.add(det);
    insertEnvioSii(ses, envSii);
    return envSii.id;
  }

  static int sendBoleta(reutil.DbSession ses, facturacion.ent.SalesBook boleta) throws Exception
  {
    if (!facturacion.config.Parametros.envioSiiActivo)
      return 0;
    facturacion.ent.EnvioSii envSii = new facturacion.ent.EnvioSii();
    envSii.id = reutil.DbHelper.nextId(ses, "EnvioAlSII");
    // Same naming scheme with suffix _bol; the detail links through idLibroBol.
    envSii.nomArchivo = "env_id"+boleta.id + "_" + boleta.getPeriodo().replace(" ", "-") + "_bol.xml";
    java.io.File f_libro = new java.io.File("datos"+java.io.File.separator+"emp_"+ses.companyRut+java.io.File.separator+"archivos_enviados"+java.io.File.separator+"envios_doc"+java.io.File.separator+envSii.nomArchivo);
    DteServicio.guardarXmlTipoC(ses, boleta, f_libro, envSii);
    // detalle del envío
    facturacion.ent.DetalleEnvioSii det = new facturacion.ent.DetalleEnvioSii();
    det.idLibroBol = boleta.id;
    envSii.detalles.add(det);
    insertEnvioSii(ses, envSii);
    return envSii.id;
  }

  static facturacion.ent.EnvioSii loadEnvioSii(reutil.DbSession ses, int nDocTM) throws java.sql.SQLException
  {
    // Returns null when no EnvioAlSII row has this id, closing the statement first.
    java.sql.Statement st_encabezado = reutil.DbHelper.getConnection(ses).createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
    java.sql.ResultSet rs_envio = st_encabezado.executeQuery("SELECT * FROM EnvioAlSII WHERE id="+nDocTM);
    if (!rs_envio.next())
    {
      st_encabezado.close();
      // Sin envío registrado al SII
      return null;
    }
    facturacion.ent.EnvioSii envio = new facturacion.ent.EnvioSii();
    envio.id = nDocTM;
    envio.codEnvio = rs_envio.getString("codEnvio");
    envio.nomArchivo = rs_envio.getString("nomArchivo");
    // The estado column becomes state, the value that getEnvioEstado and stamp return.
    envio.state = rs_envio.getInt("estado");
    envio.estadoSII = rs_envio.getString("estadoSII");
    envio.statusSII = rs_envio.getString("statusSII");
    envio.fechaEnvio = reutil.Timestamp.read(rs_envio, "fhEnvio");

    java.sql.Statement st_detalles = reutil.DbHelper.createStatement(ses);
    // Details are read in nItem order through a second statement, and both statements are closed
    // at the end.
    java.sql.ResultSet rs_detEnvio = st_detalles.executeQuery("SELECT * FROM DetalleEnvioAlSII WHERE nDoc="+envio.id+" ORDER BY nItem");
    while (rs_detEnvio.next())
    {
      facturacion.ent.DetalleEnvioSii det = new facturacion.ent.DetalleEnvioSii();
      det.nDoc = rs_detEnvio.getInt("nDoc");
      det.nItem = rs_detEnvio.getInt("nItem");
      det.idDocV = rs_detEnvio.getInt("idDocV");
      det.idDocC = rs_detEnvio.getInt("idDocC");
      det.idLibroV = rs_detEnvio.getInt("idLibroV");
      det.idLibroC = rs_detEnvio.getInt("idLibroC");
      det.aceptado = rs_detEnvio.getInt("aceptado");
      det.rechazado = rs_detEnvio.getInt("rechazado");
      det.conReparos = rs_detEnvio.getInt("conReparos");
      envio.detalles.add(det);
    }
    st_detalles.close();
    st_encabezado.close();
    return envio;
  }
    
  public java.util.Vector listReparos(reutil.DbSession ses, int nDocTM) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.beginRead(ses);
      // The permission check runs after the read begins, so any exception it raises reaches
      // handleError like the rest.
      reutil.Permisos.check(ses, 0);
      java.util.Vector dts = new java.util.Vector();
      java.sql.Statement st = reutil.DbHelper.createStatement(ses);
      // Each observation of the send is returned as a string in nItem order; a send without
      // observations gives an empty Vector.
      java.sql.ResultSet rs = st.executeQuery("SELECT obs FROM ReparoEnvioAlSII WHERE nDoc="+nDocTM+" ORDER BY nItem");
      while (rs.next())
        dts.add(rs.getString("obs"));
      st.close();
      reutil.DbHelper.endRead(ses);
      return dts;
    }
    catch (Exception ex)
    {
      throw reutil.DbHelper.handleError(ses, ex);
    }
  }
  
   static facturacion.ent.EnvioSii fetchEnvioSii(reutil.DbSession ses, int nDocTM) throws reutil.AppException
  {
    try
    {
      reutil.DbHelper.beginRead(ses);
      facturacion.ent.EnvioSii envio = loadEnvioSii(ses, nDocTM);
      reutil.DbHelper.endRead(ses);
      return envio;
    }
    catch (Exception ex)
    {
      throw reutil.DbHelper.handleError(ses, ex);
    }
  }
  
  static int insertEnvioSii(reutil.DbSession ses, facturacion.ent.EnvioSii envsii) throws java.sql.SQLException
  {
    // 0 means unassigned; every create method in this class draws the id beforehand.
    if (envsii.id == 0)
      envsii.id = reutil.DbHelper.nextId(ses, "EnvioAlSII");
    envsii.prepareInsert();
    int i = 0;
    // The header goes in before its details, with estado taken from envsii.state as it stands
    // after prepareInsert.
    String sql = "INSERT INTO EnvioAlSII (id, codEnvio, nomArchivo, estado, fhEnvio) VALUES " +
            "(" + envsii.id + ", '" + envsii.codEnvio + "', '" + envsii.nomArchivo + "', " + envsii.state + ", " + envsii.fechaEnvio.toSql() + ")";
    reutil.DbHelper.execute(ses, sql);
    for (i = 0; i < envsii.detalles.size(); i++)
    {
      facturacion.ent.DetalleEnvioSii det = (facturacion.ent.DetalleEnvioSii)envsii.detalles.get(i);
      // Each detail carries its own nDoc and nItem; every id column goes through idOrNull, and the
      // create methods here set only one of them per detail.
      sql = "INSERT INTO DetalleEnvioAlSII (nDoc, nItem, idDocV, idDocC, idLibroV, idLibroC, idLibroG, idLibroBol, idConsumoFolios, aceptado, conReparos) VALUES " +
            "(" + det.nDoc + ", " + det.nItem + ", " + reutil.SqlFormat.idOrNull(det.idDocV) + ", " + reutil.SqlFormat.idOrNull(det.idDocC) + 
              ", " + reutil.SqlFormat.idOrNull(det.idLibroV) + ", " + reutil.SqlFormat.idOrNull(det.idLibroC) + ", " + reutil.SqlFormat.idOrNull(det.idLibroG) +
              ", " + reutil.SqlFormat.idOrNull(det.idLibroBol) + ", " + reutil.SqlFormat.idOrNull(det.idConsumoFolios) + ", " + det.aceptado + ", " + det.conReparos + ")";
      reutil.DbHelper.execute(ses, sql);
    }
    return envsii.id;
  }

  /**
   * The sales document registered as idDoc (DTV), loaded in full by its number and type; null when
   * the registry no longer holds it.
   */
  static facturacion.ent.TaxDocument loadDocument(reutil.DbSession ses, int idDoc) throws java.sql.SQLException
  {
    // The id is first resolved to a reference, and the full document is then loaded from that
    // reference.
    facturacion.ent.DocumentRef ref = DteImporter.loadSalesDocument(ses, idDoc);
    if (ref==null)
      return null;
    return DteServicio.cargarDocumento(ses, ref);
  }

  /**
   * Stamps the document: unless it already has a send to the SII, its DTE is stamped, signed and
   * registered in a new send (createSiiEnvio). Returns the state of the document's send.
   */
  static int stamp(reutil.DbSession ses, facturacion.ent.TaxDocument doc) throws Exception
  {
    // An existing send is reused, so stamping the same document again creates no second send.
    int idEnvio = findSiiEnvio(ses, doc.idDoc);
    if (idEnvio==-1)
      idEnvio = createSiiEnvio(ses, doc);
    // The returned state is read back from EnvioAlSII for either the existing send or the one just
    // created.
    return loadEnvioSii(ses, idEnvio).state;
  }

  /**
   * stamp for the sales document registered as idDoc.
   */
  static int stampById(reutil.DbSession ses, int idDoc) throws Exception
  {
    facturacion.ent.TaxDocument doc = loadDocument(ses, idDoc);
    // A missing document is reported with the same message that resendDocument uses.
    if (doc==null)
      throw new reutil.AppException("El documento referenciado YA NO EXISTE");
    return stamp(ses, doc);
  }
}
