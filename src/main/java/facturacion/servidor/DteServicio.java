/*
 * Server-side operations for electronic tax documents and their exchange with the SII: resetting
 * sends for resending, recording exchange emails and book notes, zipping stored XML as backups,
 * reading TED stamps, loading documents by type, and building signed EnvioDTE, EnvioBOLETA and AEC
 * files. Public methods share one pattern: open a read session, write session or transaction on
 * the DbSession, do the work, close or confirm it, and route any exception through
 * DbHelper.manejarError (a few use AppException.envolver instead). Static helpers open nothing
 * themselves, so the caller must already hold an open session or transaction. Signing runs from
 * generarSetDte through generarTedElement, which either reuses a document's stored XML or stamps,
 * signs, persists and stores it once. The signed set is then re-signed as a whole, and each cloned
 * Signature gets digests computed separately. Verification progress is shared only through
 * VerifyTask.activeTasks, looked up by task id.
 */
package facturacion.servidor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import facturacion.ent.Caf;
import facturacion.ent.CasiDte;
import facturacion.ent.Client;
import facturacion.ent.ConsumoFoliosRecord;
import facturacion.ent.DetalleEnvio;
import facturacion.ent.DetalleEnvioSii;
import facturacion.ent.DetalleFactoring;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EnvioCliente;
import facturacion.ent.EnvioSii;
import facturacion.ent.EnvioSii2;
import facturacion.ent.FactoringOperation;
import facturacion.ent.Referencia;
import facturacion.ent.SalesBook;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;

import reutil.AppException;
import reutil.Archivo;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.LibroRef;
import reutil.Permisos;
import reutil.SignatureData;
import reutil.StringEscaper;
import reutil.TaskProgress;
import reutil.Timestamp;
import reutil.Util;
import reutil.UtilXMLExtra;
import reutil.Validate;
import reutil.XmlReader;
import reutil.ZIP;

/**
 * Stateless service: it has no fields, so every call depends only on its arguments, the session
 * and the database.
 */
public class DteServicio
{
  /**
   * Uses a plain write session, not a transaction, because there is only one UPDATE; the row is
   * chosen by the session's user nick.
   */
  public void actualizarConfImpSinEnvio(DbSession sesion, int valor) throws AppException
  {
	try
	{
		DbHelper.abrirEscritura(sesion);
		DbHelper.ejecutar(sesion,"UPDATE Usuario SET confImpFESinEnv="+valor+" WHERE nick='"+sesion.user+"'");
		DbHelper.cerrar(sesion);
	} catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }  
  
  /**
   * Every id is handled inside one transaction, so an AppException for any id stops the loop
   * before confirmarTransaccion and no commit is made; the Vector must hold Integer ids.
   */
  public void reenviarEnvios(DbSession sesion, Vector idsEnvio) throws AppException
  {
	  try
	  {
		  DbHelper.iniciarTransaccion(sesion);
		  for(int idxReenvios=0;idxReenvios<idsEnvio.size();idxReenvios++) 
		  {
			  int nEnvio = ((Integer)idsEnvio.get(idxReenvios)).intValue();
			  EnvioSii2 envS = SiiSender.loadEnvioSii(sesion,nEnvio);
			  // A send with no SII response may be resent only on a later day: comparar returning
			  // 0 means the send date is today, and that case is refused.
			  if(envS.state == EnvioSii2.ESTADO_SIN_RESPUESTA)
			  {
				 //los envios sin respuesta solo se pueden reenviar desde el dia siguiente
				 if(envS.fechaEnvio.fecha().comparar(new DateValue()) == 0)
					throw new AppException(
							"En el caso de DTEs ya enviados pero sin respuesta del SII,\n"+
					        "sólo podrá reenviarlos desde el día siguiente.\n\n"+
					        "El de id "+nEnvio+" no corresponde.\n\n"+
							"Recuerde además que hay días en que el sistema del SII no responde durante algunas horas,\n"+
					        "lo que está dentro de lo 'normal' en la práctica así que favor espere.");
			  }
			  else if(!EnvioSii2.puedeReenviarse(envS.state))
					throw new AppException(
							"Sólo puede reenviar DTEs ya enviados al SII, que estén con rechazo o aún sin respuesta.\n\n"+
					        "El de id "+nEnvio+" no corresponde.");				  
			  // Only the first detail is inspected; when it names neither a sales (idDocV) nor a
			  // purchase (idDocC) document, the send is a book or no longer valid, and both cases
			  // are refused.
			  DetalleEnvioSii deS = (DetalleEnvioSii)envS.detalles.get(0);
			  if(deS.idDocV<=0 && deS.idDocC<=0)
			  {
		   		  if(envS.esLibro())
		   		     throw new AppException("Función no implementada para reenviar libros. Podría contactar a soporte explicando urgencia.");
				  throw new AppException("Envío de id "+nEnvio+" ya no procede su reenvío");
			  }
	   		  // Puts the header back in state 0 with the SII tracking codes emptied, and clears
	   		  // the accept, reject and repair flags of all its details, so the send starts over
	   		  // from its initial state.
	   		  DbHelper.ejecutar(sesion,"UPDATE EnvioAlSII SET estado=0, codEnvio='', statusSII='', estadoSII='', numAtencion='' WHERE id="+nEnvio);
  		      DbHelper.ejecutar(sesion,"UPDATE DetalleEnvioAlSII SET aceptado=0, rechazado=0, conReparos=0 WHERE nDoc="+nEnvio);
	   		  //los envios pendientes de los documentos referenciados vuelven a estado inicial
			  if(deS.idDocV>0)
			  {
				    // Only for sales documents: each reference is resolved to a sales document by
				    // folio and type, and any of its sends still in ESTADO_PROYECTO is reset to
				    // state 0; purchase-side sends are left as they are.
				    Vector docsSegunRefs = DteImporter.obtenerReferencias(sesion,deS.idDocV);
				    for(int i=0;i<docsSegunRefs.size();i++)
				    {
				       Referencia refActual = (Referencia)docsSegunRefs.get(i);
				       if(DocumentType.esDocumentoVenta(refActual.tipoDoc))
				       {
				             // The reference folio and type are strings; a non-numeric value
				             // throws NumberFormatException, which ends in manejarError like any
				             // other failure.
				             int idDocV = DteImporter.buscarIdDocV(sesion,Long.parseLong(refActual.folio),Integer.parseInt(refActual.tipoDoc));
				             if(idDocV!=-1)
				             {
				                 // DISTINCT keeps a send listed once even when several of its
				                 // detail rows point at the same document.
				                 DataTable dtSubEnvios = DbHelper.consultar(sesion,"SELECT DISTINCT a.id FROM EnvioAlSII a, DetalleEnvioAlSII b WHERE a.id=b.nDoc AND b.idDocV="+idDocV+" AND a.estado="+EnvioSii2.ESTADO_PROYECTO);
				                 for(int j=0;j<dtSubEnvios.filas();j++)
				                 {
				                     int nEnviodeProyecto = dtSubEnvios.getInt(j,0);
				                     DbHelper.ejecutar(sesion,"UPDATE EnvioAlSII SET estado=0 WHERE id="+nEnviodeProyecto);
				                 }
				             }
				       }
				    }
			  } 
		  }
		  // The commit happens only after every id passed all checks and resets.
		  DbHelper.confirmarTransaccion(sesion);
	  }
	  catch(Exception ex) {throw DbHelper.manejarError(sesion,ex);}
  }
  
/**
 * Looks up the RUT in FacturadorE and writes the result into row nDoc of the given table; the
 * table name is taken as passed.
 */
static void actualizarEmailIntercambioFE(DbSession sesion, String rutCliente, int nDoc, String tabla) throws SQLException
{
     int valorFElectronica = 0;
     String emailFactuElect = "";
     // Takes the part before '-' and removes the dots, e.g. "12.345.678-9" gives "12.345.678" and
     // then 12345678; a RUT without '-' makes indexOf return -1 and substring throw.
     int rutClienteSinDv = Integer.parseInt(rutCliente.substring(0,rutCliente.indexOf("-")).replace(".",""));
     //verificar si el cliente esta en base de datos de FE del SII
     DataTable dtFacturadorE = DbHelper.consultar(sesion,"SELECT portalSII, email FROM FacturadorE WHERE rutSinDV="+rutClienteSinDv);
     if(dtFacturadorE.filas()>0)
     {
         // esFacturElec is the stored portalSII value plus one, so 0 always means the RUT was not
         // found and a found row gives at least 1 when portalSII is 0.
         valorFElectronica = dtFacturadorE.getInt(0,0)+1;
         emailFactuElect = ""+dtFacturadorE.getObject(0,1);
     }
     DbHelper.ejecutar(sesion,"UPDATE "+tabla+" SET esFacturElec="+valorFElectronica+", emailIntercambioXML='"+emailFactuElect+"' WHERE id="+nDoc);

}

/**
 * Writes the same values that actualizarEmailIntercambioFE writes for a RUT not found in
 * FacturadorE.
 */
static void limpiarEsFacturElec(DbSession sesion, int nDoc, String tabla) throws SQLException
{
     DbHelper.ejecutar(sesion,"UPDATE "+tabla+" SET esFacturElec=0, emailIntercambioXML='' WHERE id="+nDoc);
}

/**
 * Picks the table to read the exchange email from by document type: the supplier table for every
 * type except purchase invoices, which read the client table.
 */
static String obtenerDatoPorTipo(DbSession sesion, String rutCliente, int tipoDoc) throws SQLException
{
     String emailAProbar = "";
     if(!DocumentType.esFacturaCompra(tipoDoc))
     {
         emailAProbar = ProveedorDao.queryXmlExchangeEmailByRut(sesion,rutCliente);
     }
     else
     {
        emailAProbar = ClienteServicio.consultarEmailIntercambioPorRut(sesion,rutCliente);
     }
     return emailAProbar;

}

/**
 * Like obtenerDatoPorTipo, but liquidation invoices go to the mandante table first; because that
 * test comes first, it wins for any type that both predicates accept.
 */
static String obtenerDatoPorTipoCompleto(DbSession sesion, String rutCliente, int tipoDoc) throws SQLException
{
     String emailAProbar = "";
     if(DocumentType.esLiquidacionFactura(tipoDoc))
     {
        emailAProbar = MandanteDao.queryEmailIntercambioXMLByRut(sesion,rutCliente);
     }
     else if(DocumentType.esFacturaCompra(tipoDoc))
     {
         emailAProbar = ProveedorDao.queryXmlExchangeEmailByRut(sesion,rutCliente);
     }
     else
     {
        emailAProbar = ClienteServicio.consultarEmailIntercambioPorRut(sesion,rutCliente);
     }
     return emailAProbar;

}

  /**
   * Single quotes are doubled so the note fits inside an SQL string literal; all books are updated
   * in one transaction.
   */
  public void actualizarObsLibros(DbSession sesion, Vector libros, String observacion) throws AppException
  {
	 try
	 {
		String obs = observacion==null ? null : observacion.replace("'","''");
		DbHelper.iniciarTransaccion(sesion);
		for(int i=0;i<libros.size();i++)
		{
			int id = ((LibroRef)libros.get(i)).id;
			// A type of "V" in any case goes to LibroV; every other value, not only "C", goes to
			// LibroC.
			if(((LibroRef)libros.get(i)).tipo.equalsIgnoreCase("V"))
			   DbHelper.ejecutar(sesion,"UPDATE LibroV SET obs='"+obs+"' WHERE id="+id);
		    else DbHelper.ejecutar(sesion,"UPDATE LibroC SET obs='"+obs+"' WHERE id="+id);
		}
		DbHelper.confirmarTransaccion(sesion);
	 } catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }
  /**
   * Same as actualizarObsLibros, but the Vector holds Integer ids and every id goes to LibroBol.
   */
  public void actualizarObsLibrosBoleta(DbSession sesion, Vector idsLibro, String observacion) throws AppException
  {
	 try
	 {
		String obs = observacion==null ? null : observacion.replace("'","''");
		DbHelper.iniciarTransaccion(sesion);
		for(int i=0;i<idsLibro.size();i++)
		{
			int id = ((Integer)idsLibro.get(i)).intValue();
			DbHelper.ejecutar(sesion,"UPDATE LibroBol SET obs='"+obs+"' WHERE id="+id);
		}
		DbHelper.confirmarTransaccion(sesion);
	 } catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }
  
  /**
   * Always returns a three-entry Vector in the order name, phone, email; when no row matches, the
   * three entries are empty strings.
   */
  public Vector obtenerContactoRespuesta(DbSession sesion, int idRespuesta, String tipoRespuesta) throws AppException
  {
	  try
	  {
		  DbHelper.abrirLectura(sesion);
		  Vector results = new Vector();
		  // "19983" selects Respuesta19983Rec and "COM" selects AcepDTERec, case-insensitively;
		  // any other value falls back to RespuestaEnviosRec.
		  String tabla = "RespuestaEnviosRec";
		  if(tipoRespuesta.equalsIgnoreCase("19983"))
		  {
			  tabla = "Respuesta19983Rec";
		  }
		  else if (tipoRespuesta.equalsIgnoreCase("COM"))
		  {
		      tabla = "AcepDTERec";
		  }
		  Statement sentencia = DbHelper.crearStatement(sesion);
		  ResultSet rs = sentencia.executeQuery("SELECT nombreContacto, fonoContacto, emailContacto FROM "+tabla+" WHERE id="+idRespuesta);
		  if(rs.next())
		  {
		      results.add(rs.getString("nombreContacto"));
		      results.add(rs.getString("fonoContacto"));
		      results.add(rs.getString("emailContacto"));
		  }
		  else
		  {
		      results.add("");
		      results.add("");
		      results.add("");
		  }
		  sentencia.close();
		  DbHelper.cerrar(sesion);
		  return results;
	  }
	  catch(Exception e) {throw AppException.envolver(e);}
  }

  /**
   * Needs an active verifier for the session's company RUT; the new task is built with a fresh id,
   * and that id is what the progress and cancel methods search for in VerifyTask.activeTasks.
   */
  public long iniciarVerificacion(DbSession sesion, Vector documentos) throws AppException
  {
	  try
	  {
		DteVerifier verificador = DteVerifier.findByRut(sesion.companyRut);
		if(verificador==null) throw new AppException("No se encuentra verificador activo.");
		long taskId = Util.nuevoId();
		new VerifyTask(taskId,verificador,documentos);
		return taskId;
	  }
	  catch(Exception ex){ throw AppException.envolver(ex);}
  }
 
  /**
   * Fails when no verifier is active even if the task exists; returns a snapshot of verifiedCount
   * and done for the first matching task, or null when the id is not in activeTasks.
   */
  public TaskProgress obtenerProgresoVerificacion(DbSession sesion, long taskId) throws AppException 
  {
	  try
	  {
		DteVerifier verificador = DteVerifier.findByRut(sesion.companyRut);
		if(verificador == null) throw new AppException("No se encuentra verificador activo.");
		for(int i=0;i<VerifyTask.activeTasks.size();i++)
		{
 		   VerifyTask vt = (VerifyTask)VerifyTask.activeTasks.get(i);
		   if(vt.taskId == taskId)
		   {
		       TaskProgress progreso = new TaskProgress(vt.verifiedCount,vt.done);
			   return progreso;
		   }
		}
		return null;
	  }
	  catch(Exception ex){ throw AppException.envolver(ex);}
  }
  
  /**
   * Cancels every entry with this id, with no verifier check; an unknown id does nothing and
   * raises no error.
   */
  public void cancelarVerificacion(DbSession sesion, long taskId) throws AppException 
  {
	  try
	  {
		for(int i=0;i<VerifyTask.activeTasks.size();i++)
		{
		   VerifyTask vt = (VerifyTask)VerifyTask.activeTasks.get(i);
		   if(vt.taskId == taskId)
		   {
                vt.cancel();
		   }
		}
	  }
	  catch(Exception ex){ throw AppException.envolver(ex);}
  }

/**
 * Detaches both received-file rows and received-send details whose idDocC column equals the given
 * id, setting it to NULL rather than deleting rows.
 */
static void limpiarReferenciasCasiDte(DbSession sesion, int nCasiDte) throws SQLException
{
     DbHelper.ejecutar(sesion,"UPDATE ArchivoDTERecibido SET idDocC=NULL WHERE idDocC="+nCasiDte);
     DbHelper.ejecutar(sesion,"UPDATE DetalleEnvioRecibido SET idDocC=NULL WHERE idDocC="+nCasiDte);
}

  /**
   * Returns only entries with no CasiDTE row of the same number and type whose client or supplier
   * RUT equals the entry's RUT; the returned entries are the caller's own objects, now normalized
   * and possibly flagged.
   */
  public Vector filtrarCasiDtesNuevos(DbSession sesion, Vector casiDtes) throws AppException
  {
 	try
	{
		DbHelper.abrirLectura(sesion);
		Permisos.verificar(sesion,0);
	        // All entries are normalized before any lookup, so the RUT, number and type used in
	        // the queries are the normalized values.
	        for(int i=0;i<casiDtes.size();i++)
	        {
	        	CasiDte cd = (CasiDte)casiDtes.get(i); 
	        	cd.normalizar();
	        }
		Vector sols = new Vector();
		for(int i=0;i<casiDtes.size();i++)
		{
		    CasiDte entradaParaAdd = (CasiDte)casiDtes.get(i);
		    String rutEntrada = entradaParaAdd.rut()==null ? null : entradaParaAdd.rut().replace("'","''");
		    if(!DbHelper.existe(sesion,"SELECT id FROM CasiDTE WHERE nDoc="+entradaParaAdd.nDoc+" AND tipoDoc="+entradaParaAdd.tipoDoc+" AND (rutCliente='"+rutEntrada+"' OR rutProveedor='"+rutEntrada+"') "))
	                {
	           		// For types other than purchase invoices, when the RUT belongs to a known
	           		// supplier, yaCargado is set to whether a DTC with the same number, type and
	           		// supplier already exists.
	           		if(!DocumentType.esFacturaCompra(entradaParaAdd.tipoDoc))
	           		{
	           		   int idProveedor = ProveedorDao.findIdByRut(sesion,entradaParaAdd.rut());
	           		   if(idProveedor!=-1)
	           		   {
	           		      //marca si el documento ya esta cargado como DTC del proveedor
	           		      entradaParaAdd.yaCargado = DbHelper.existe(sesion,"SELECT id FROM DTC WHERE nDoc="+entradaParaAdd.nDoc+" AND tipoDoc="+entradaParaAdd.tipoDoc+" AND idProveedor="+idProveedor);
	           		   }
	           		}
	                   sols.add(entradaParaAdd);
	                }
		}
		DbHelper.cerrar(sesion);
		return sols;
	}
	catch(Exception e)
	{
	 	throw DbHelper.manejarError(sesion,e);
	}
  }

  /**
   * Selects the LibroV row with this id, so the loop runs zero or one time; with no row the zip is
   * returned empty, while a row without stored XML raises an AppException.
   */
  public Archivo respaldoLibroVenta(DbSession sesion, int idLibro) throws AppException
  {
	  /*
	   * Retorna un zip con todos los xml de un libro de venta
	   */
	  try
	  {
		  DbHelper.abrirLectura(sesion);
		  Permisos.verificar(sesion,0);
		  DataTable dtIds = DbHelper.consultar(sesion,"SELECT id, anomes FROM LibroV WHERE id="+idLibro);
		  ByteArrayOutputStream baosZip = new ByteArrayOutputStream();
	 	  ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(baosZip));
		  for(int i=0;i<dtIds.filas();i++)
		  {
			  // anomes is split with /100 and %100, e.g. 202403 gives 2024 and 3, the month being
			  // passed to Util.rellenar with width 2 for the file name.
			  int anomes = dtIds.getInt(i,1);
			  byte [] bufArchivo = ArchiveStore.loadLibroVenta(sesion,idLibro);
			  if(bufArchivo==null) throw new AppException("No hay libro de venta "+anomes/100+"-"+Util.rellenar(anomes%100,2)+" declarado");
			  String nombreArchivo = "Libro_Venta_"+anomes/100+"-"+Util.rellenar(anomes%100,2)+".xml";
			  Archivo arch = new Archivo(nombreArchivo,bufArchivo);
			  ZIP.agregar(arch,zos);
		  }
	      // The zip must be closed before toByteArray so the last entry and the zip directory are
	      // flushed through the buffer into baosZip.
	      zos.close();
    	  Archivo archResulta = new Archivo("respaldo_libro_venta.zip",baosZip.toByteArray());
		  DbHelper.cerrar(sesion);
		  return archResulta;
	  }
	  catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }
  
  /**
   * Same flow as respaldoLibroVenta, but reads LibroC and the stored purchase book.
   */
  public Archivo respaldoLibroCompra(DbSession sesion, int idLibro) throws AppException
  {
	  /*
	   * Retorna un zip con todos los xml de un libro de compra
	   */
	  try
	  {
		  DbHelper.abrirLectura(sesion);
		  Permisos.verificar(sesion,0);
		  DataTable dtIds = DbHelper.consultar(sesion,"SELECT id, anomes FROM LibroC WHERE id="+idLibro);
		  ByteArrayOutputStream baosZip = new ByteArrayOutputStream();
	 	  ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(baosZip));
		  for(int i=0;i<dtIds.filas();i++)
		  {
			  int anomes = dtIds.getInt(i,1);
			  byte [] bufArchivo = ArchiveStore.loadLibroCompra(sesion,idLibro); 
			  if(bufArchivo==null) throw new AppException("No hay libro de compra "+anomes/100+"-"+Util.rellenar(anomes%100,2)+" declarado");
			  String nombreArchivo = "Libro_Compra_"+anomes/100+"-"+Util.rellenar(anomes%100,2)+".xml";
			  Archivo arch = new Archivo(nombreArchivo,bufArchivo);
			  ZIP.agregar(arch,zos);
		  }
	      zos.close();
    	  Archivo archResulta = new Archivo("respaldo_libro_compra.zip",baosZip.toByteArray());
		  DbHelper.cerrar(sesion);
		  return archResulta;
	  }
	  catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }
  
  /**
   * Collects every detail marked aceptado=1 in sends whose fhEnvio falls between the start of the
   * first day and the end of the last day, with sales rows (DTV) and purchase rows (DTC) joined by
   * UNION ALL.
   */
  public Archivo respaldoDtesEmitidos(DbSession sesion, DateRange rango) throws AppException
  {
	  /*
	   * Retorna un zip con todos los xml del periodo aceptados por el SII
	   */
	  try
	  {
		  DbHelper.abrirLectura(sesion);
		  Permisos.verificar(sesion,0);
		  String sentenciaSQL = 
			  //VENTA
			  "SELECT a.id AS A_ID, b.idDocV, NULL, c.nDoc, c.tipoDoc, c.fechaEmision FROM EnvioAlSII a, DetalleEnvioAlSII b, DTV c " +
		      "WHERE a.id=b.nDoc AND b.idDocV=c.id AND a.fhEnvio>="+rango.start.inicioDiaNumero()+" AND a.fhEnvio<="+rango.end.finDiaNumero()+" " +
		      "AND b.aceptado=1 "+ 
	          "UNION ALL "+
	          //COMPRA
	          "SELECT a.id AS A_ID, NULL, b.idDocC, c.nDoc, c.tipoDoc, c.fechaEmision "+
	          "FROM EnvioAlSII a, DetalleEnvioAlSII b, DTC c "+
		      "WHERE a.id=b.nDoc AND b.idDocC=c.id "+
		      "AND a.fhEnvio>="+rango.start.inicioDiaNumero()+" AND a.fhEnvio<="+rango.end.finDiaNumero()+" "+
		      "AND b.aceptado=1 "+
		      "ORDER BY A_ID"; 
		  // Column 1 holds idDocV only in the sales half and column 2 holds idDocC only in the
		  // purchase half; the other column is NULL, and rows are ordered by send id.
		  DataTable dtIds = DbHelper.consultar(sesion,sentenciaSQL);
		  if(dtIds.filas()==0) throw new AppException("El período "+rango+" no registra DTEs emitidos aceptados.");
		  ByteArrayOutputStream baosZip = new ByteArrayOutputStream();
		  ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(baosZip));
		  for(int i=0;i<dtIds.filas();i++)
		  {
			  int idTabla = dtIds.getInt(i,0);
			  int idVent = dtIds.getInt(i,1);
			  int idComp = dtIds.getInt(i,2);
			  long folio = dtIds.getLong(i,3);
			  int tipoDoc = dtIds.getInt(i,4);
			  DateValue fechaEmision = dtIds.getFecha(i,5);
			  byte [] bufArchivo;
			  // A row whose column 1 is not positive is read as a purchase document and loaded by
			  // idComp.
			  if(idVent>0)
			      bufArchivo = ArchiveStore.loadDteGeneradoVenta(sesion,idVent,true);
			  else
			  {
			      bufArchivo = ArchiveStore.loadDteGeneradoCompra(sesion,idComp,true);
			  }
			  // A missing XML is only printed; the loop goes on and still builds the zip entry for
			  // that row.
			  if(bufArchivo==null) 
			  {
			       System.out.println("no hay archivo para "+DocumentType.nombre(tipoDoc)+" n°"+folio+", idDocV="+idVent);
			  }
			  // The send id is part of the name because the same folio can be accepted in more
			  // than one send, e.g. folio 15 in send 7 gives "..._n15_fEmis<date>_id7.xml".
			  String nombreArchivo = DocumentType.nombreArchivo(tipoDoc)+"_n"+folio+"_fEmis"+fechaEmision+"_id"+idTabla+".xml";
			  Archivo arch = new Archivo(nombreArchivo,bufArchivo);
			  ZIP.agregar(arch,zos);
		  }
	      zos.close();
    	  Archivo archResulta = new Archivo("respaldo_dtes_emitidos.zip",baosZip.toByteArray());
		  DbHelper.cerrar(sesion);
		  return archResulta;
	  }
	  catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }
  
  /**
   * Gathers received documents whose send's fechaRecibo lies in the range, comparing against
   * aNumero of both ends, not the start-of-day and end-of-day values used for emitted sends.
   */
  public Archivo respaldoDtesRecibidos(DbSession sesion, DateRange rango) throws AppException
  {
	  /*
	   * Retorna un zip con todos los xml recibidos en el periodo
	   */
	  try
	  {
		  DbHelper.abrirLectura(sesion);
		  Permisos.verificar(sesion,0);
		  String sentenciaSQL = "SELECT a.id AS A_ID, c.id, c.nDoc, c.tipoDoc, a.rutEmisor, c.fechaEmision " +
		  	"FROM EnvioRecibido a, DetalleEnvioRecibido b, CasiDTE c, ArchivoDTERecibido d "+
            "WHERE a.id=b.idEnvio AND b.idCasiDTE=c.id AND c.id=d.idCasiDTE AND " +
            "a.fechaRecibo>="+rango.start.aNumero()+" AND a.fechaRecibo<="+rango.end.aNumero()+" "+
            "ORDER BY A_ID";
		  DataTable dtIds = DbHelper.consultar(sesion,sentenciaSQL);
		  if(dtIds.filas()==0) throw new AppException("El período de carga "+rango+" no registra DTEs recibidos.");
		  ByteArrayOutputStream baosZip = new ByteArrayOutputStream();
		  ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(baosZip));
		  for(int i=0;i<dtIds.filas();i++)
		  {
			  int idTabla = dtIds.getInt(i,0);
			  // Column 1 is the CasiDTE id, which is also the key for loading the received XML.
			  int idArchivo = dtIds.getInt(i,1);
			  long folio = dtIds.getLong(i,2);
			  int tipoDoc = dtIds.getInt(i,3);
			  String rutEmisor = ""+dtIds.getObject(i,4);
			  DateValue fechaEmis = dtIds.getFecha(i,5);
			  byte [] bufArchivo = ArchiveStore.loadDteRecibidoCasi(sesion,idArchivo,true);
			  // The issuer RUT is part of the name because different issuers can use the same
			  // folio and type.
			  String nombreArchivo = DocumentType.nombreArchivo(tipoDoc)+"_n"+folio+"_rut"+rutEmisor+"_fEmis"+fechaEmis+"_id"+idTabla+".xml";
			  Archivo arch = new Archivo(nombreArchivo,bufArchivo);
			  ZIP.agregar(arch,zos);
		  }
	      zos.close();
    	  Archivo archResulta = new Archivo("respaldo_dtes_recibidos.zip",baosZip.toByteArray());
		  DbHelper.cerrar(sesion);
		  return archResulta;
	  }
	  catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }
  
  /**
   * Selects DTV rows in the range that no send detail refers to; purchase invoices are checked
   * against idDocC and every other type against idDocV.
   */
  public Archivo respaldoDtesImportadosEmitidos(DbSession sesion, DateRange rango) throws AppException
  {
	  /*
	   * Retorna un zip con todos los xml del periodo que no forman parte de un envio al SII
	   */
	  try
	  {
		  DbHelper.abrirLectura(sesion);
		  Permisos.verificar(sesion,0);
		  // The subqueries drop NULL ids because NOT IN against a list containing NULL yields no
		  // rows in SQL.
		  String sentenciaSQL = 
			  "SELECT a.id, a.nDoc, a.tipoDoc, a.fechaEmision FROM DTV a WHERE " +
			  "((a.tipoDoc<>"+DocumentType.TIPO_FACTURA_COMPRA+" AND a.id NOT IN (SELECT idDocV FROM DetalleEnvioAlSII WHERE idDocV IS NOT NULL)) OR "+
			  "      (a.tipoDoc="+DocumentType.TIPO_FACTURA_COMPRA+" AND a.id NOT IN (SELECT idDocC FROM DetalleEnvioAlSII WHERE idDocC IS NOT NULL))) "+
			  "AND a.fechaEmision>="+rango.start.aNumero()+" AND a.fechaEmision<="+rango.end.aNumero()+" " +
			  "ORDER BY a.tipoDoc, a.nDoc";
		  DataTable dtIds = DbHelper.consultar(sesion,sentenciaSQL);
		  if(dtIds.filas()==0) throw new AppException("El período "+rango+" no registra DTEs importados emitidos.");
		  ByteArrayOutputStream baosZip = new ByteArrayOutputStream();
		  ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(baosZip));
		  for(int i=0;i<dtIds.filas();i++)
		  {
			  int idTabla = dtIds.getInt(i,0);
			  long folio = dtIds.getLong(i,1);
			  int tipoDoc = dtIds.getInt(i,2);
			  DateValue fechaEmision = dtIds.getFecha(i,3);
			  byte [] bufArchivo;
			  if(!DocumentType.esFacturaCompra(tipoDoc))
				  bufArchivo = ArchiveStore.loadDteGeneradoVenta(sesion,idTabla,true);
			  else
			  {
			      bufArchivo = ArchiveStore.loadDteGeneradoCompra(sesion,idTabla,true);
			  }
			  if(bufArchivo==null)
			  {
				   System.out.println("no hay archivo para "+DocumentType.nombre(tipoDoc)+" n°"+folio+", idDoc="+idTabla);
			  }
			  // No send id is added here because these documents belong to no send; rows come
			  // ordered by type and folio.
			  String nombreArchivo = DocumentType.nombreArchivo(tipoDoc)+"_n"+folio+"_fEmis"+fechaEmision+".xml";
			  Archivo arch = new Archivo(nombreArchivo,bufArchivo);
			  ZIP.agregar(arch,zos);
		  }
	      zos.close();
    	  Archivo archResulta = new Archivo("respaldo_dtes_importados_emitidos.zip",baosZip.toByteArray());
		  DbHelper.cerrar(sesion);
		  return archResulta;
	  }
	  catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }

  /**
   * Opens a write session and empties the table; building CargadorEmailsFE with the session and
   * table is the whole load step, and the instance is not kept.
   */
  public void cargarEmailsFE(DbSession sesion, DataTable tabla) throws AppException
  {
    try
	{
		DbHelper.abrirEscritura(sesion);
        Permisos.verificar(sesion,0);
		tabla.limpiar();
	    new CargadorEmailsFE(sesion,tabla);
		DbHelper.cerrar(sesion);
	}catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }

/**
 * Opens and closes no session itself and hands the loader a copy of the session together with the
 * date to update.
 */
static void cargarEmailsFEConFecha(DbSession sesion, DataTable tabla, DateValue fechaAActualizar) throws AppException
{
    try
	{
        System.out.println("00");
		tabla.limpiar();
	    new CargadorEmailsFE(sesion.copiar(),tabla,fechaAActualizar);
        System.out.println("01");
	}catch(Exception e) {throw AppException.envolver(e);}
}

  /**
   * Wraps buscarTedCompra in a read session; it returns null when neither a purchase file nor a
   * received file has a stamp.
   */
  public String obtenerTedCompra(DbSession sesion, long folio, int tipoDoc, int idProveedor) throws AppException
  {
	  try
	  {
		DbHelper.abrirLectura(sesion);
		Permisos.verificar(sesion,0);
		String ted = buscarTedCompra(sesion,folio,tipoDoc,idProveedor);
		DbHelper.cerrar(sesion);
		return ted;
	  } catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }
  
  /**
   * Wraps buscarTedRecibido in a read session.
   */
  public String obtenerTedRecibido(DbSession sesion, int idCasiDte) throws AppException
  {
	  try
	  {
		DbHelper.abrirLectura(sesion);
		Permisos.verificar(sesion,0);
		String ted = buscarTedRecibido(sesion,idCasiDte);
		DbHelper.cerrar(sesion);
		return ted;
	 } catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }

  /**
   * The result runs parallel to the input ids, with null in each position whose received XML is
   * not stored.
   */
  public Vector obtenerTedsRecibidos(DbSession sesion, Vector idsCasiDte) throws AppException
  {
	  try
	  {
		DbHelper.abrirLectura(sesion);
		Permisos.verificar(sesion,0);
		Vector resulta = new Vector();
		for(int i=0;i<idsCasiDte.size();i++)
		   resulta.add(buscarTedRecibido(sesion,((Integer)idsCasiDte.get(i)).intValue()));
		DbHelper.cerrar(sesion);
		return resulta;
	  } catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }

  /**
   * Same as obtenerTedsRecibidos, but each DocumentRef is looked up by folio, type and supplier id
   * through buscarTedCompra.
   */
  public Vector obtenerTedsCompra(DbSession sesion, Vector refs) throws AppException
  {
	  try
	  {
		DbHelper.abrirLectura(sesion);
		Permisos.verificar(sesion,0);
		Vector resulta = new Vector();
		for(int i=0;i<refs.size();i++)
		{
		    DocumentRef refActual = (DocumentRef)refs.get(i);
		    resulta.add(buscarTedCompra(sesion,refActual.numero,refActual.tipo,refActual.idProveedor));
		}
		DbHelper.cerrar(sesion);
		return resulta;
	  } catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }

  /**
   * First tries the stored XML of the DTC found by folio, type and supplier; if that DTC is
   * missing or has no XML, it falls back to the CasiDTE matched by folio, type and the supplier's
   * RUT.
   */
  static String buscarTedCompra(DbSession sesion, long folio, int tipoDoc, int idProveedor) throws Exception
  {
	  /*
	   * Retorna el timbre de un documento de compra recibido, o null si no existe.
	   */
	   		int id = DteImporter.buscarIdDtc(sesion,folio,tipoDoc,idProveedor);
	   		if(id!=-1)
	      	{
	   			byte[] buf = ArchiveStore.loadDteRecibidoCompra(sesion,id);
	           	if(buf!=null)
	           	{
	               	// Returns the text of the first TED element in the parsed file.
	               	return XmlReader.aTexto(XmlReader.buscarElemento(XmlReader.parsear(buf),"TED"));
	  			}
 	   		}
	 		int idCasiDte = CasiDteDao.findCasiDteId(sesion,folio,tipoDoc,ProveedorDao.queryRut(sesion,idProveedor));
	 		if(idCasiDte!=-1)
	 		{
	   			return buscarTedRecibido(sesion,idCasiDte);
	 		}
	        return null;
	}

  /**
   * Reads the stored received XML for this CasiDTE; null when nothing is stored.
   */
  static String buscarTedRecibido(DbSession sesion, int idCasiDte) throws Exception
  {
	  byte[] buf = ArchiveStore.loadDteRecibidoCasi(sesion,idCasiDte);
	  if(buf!=null)
	  {
		  return XmlReader.aTexto(XmlReader.buscarElemento(XmlReader.parsear(buf),"TED"));
	  }
	  return null;
  }
  
  /**
   * A null stamp turns into an AppException, which manejarError handles like any other failure.
   */
  public String obtenerTedFirmado(DbSession sesion, long folio, int tipoDoc) throws AppException
  {
	  try
	  {
	   	  DbHelper.abrirLectura(sesion);
		  Permisos.verificar(sesion,0);
		  String tedFirmado = buscarTedFirmado(sesion,folio,tipoDoc);
		  if(tedFirmado==null) throw new AppException("El documento no está firmado");
		  DbHelper.cerrar(sesion);
		  return tedFirmado;
	  }
      catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }

  /**
   * Picks the loader by type, with boletas as the default for any type no earlier test accepts,
   * then returns the TED from stored XML or rebuilds it from stored values.
   */
  static String buscarTedFirmado(DbSession sesion, long folio, int tipoDoc) throws Exception
  {
       	  TaxDocument doc;
       	  if(DocumentType.esFactura(tipoDoc))
       	  {
       		 doc = InvoiceService.cargar(sesion,folio,tipoDoc);
       	  }
       	  else if(DocumentType.esNotaCredito(tipoDoc))
       	  {
       		 doc = CreditNoteManager.loadNote(sesion,folio,tipoDoc);
       	  }
       	  else if(DocumentType.esNotaDebito(tipoDoc))
       	  {
       		 doc = DebitNoteService.loadNote(sesion,folio,tipoDoc);
       	  }
       	  else if(DocumentType.esLiquidacionFactura(tipoDoc))
       	  {
       		 doc = LiqFacturaService.loadFactura(sesion,folio,tipoDoc);
       	  }
       	  else if(DocumentType.esGuiaDespacho(tipoDoc))
       	  {
       	     doc = GuiaDespachoDao2.cargarGuia(sesion,folio,tipoDoc).toTaxDocument();
       	  }
       	  else
       	  {
       		 doc = BoletaService.loadBoletaDetail(sesion,folio,tipoDoc);
       	  }
       	  //sin firma del timbre no hay nada que devolver
       	  if(doc.firmaTimbre.length()==0)
    		   return null;
     	  // Both branches read the same stored XML; the CAF is needed only when no XML is stored
     	  // and the stamp has to be rebuilt.
     	  if(CafManager.findCafForFolio(sesion,folio,tipoDoc)==null)
          {
	  	    byte[] buf = ArchiveStore.loadDteGeneradoVenta(sesion,doc.idDoc);
	        if(buf!=null)
	        {
	      	   return XmlReader.aTexto(XmlReader.buscarElemento(XmlReader.parsear(buf),"TED"));
	  	    }
          }
          else
          {
	  	    byte[] buf = ArchiveStore.loadDteGeneradoVenta(sesion,doc.idDoc);
	        if(buf!=null)
	        {
	      	   return XmlReader.aTexto(XmlReader.buscarElemento(XmlReader.parsear(buf),"TED"));
	  	    }
          }
	  	  //sin xml guardado se rearma el timbre con la firma registrada
	  	  DocumentRecord ke2 = CompanyInfoRepository.queryCompanyInfo(sesion);
	  	  // The rebuild re-uses the recorded timbre signature and its time instead of signing
	  	  // again, so it returns the TED as it was first signed; it still needs the CAF for the
	  	  // FRMA block.
	  	  Caf caf = CafManager.findCafForFolio(sesion,folio,tipoDoc);
          if(caf==null) throw new AppException("Error. CAF se ha eliminado del sistema.");
	  	  Element eDoc = doc.generarXml(ke2,caf,Namespace.NO_NAMESPACE);
	 	  Element eCaf = XmlReader.buscarElemento(eDoc,"CAF");
	 	  Element eFrma = new Element("FRMA");
	 	  eFrma.setAttribute("algoritmo","SHA1withRSA");
	 	  eFrma.setText(caf.firmaDatos);
	 	  eCaf.addContent(eFrma);
	      Element eTed = XmlReader.buscarElemento(eDoc,"TED");
          // TSTED is set from fhFirmaTimbre so the rebuilt stamp carries the original signing
          // time, not the current time.
          XmlReader.buscarElemento(eTed,"TSTED").setText(doc.fhFirmaTimbre.aTextoIso());
          Element eFrmt = new Element("FRMT");
          eFrmt.setAttribute("algoritmo","SHA1withRSA");
          eFrmt.setText(doc.firmaTimbre);
          eTed.addContent(eFrmt);
    	  return XmlReader.aTexto(eTed);
  }
  
  /**
   * Returns true only when at least one detail exists and every detail has rechazado non-zero,
   * e.g. rows [1,1] give true, [1,0] give false and no rows give false.
   */
  public boolean estaTodoRechazado(DbSession sesion, int idDocV) throws AppException
  {
	 //verdadero si todos los detalles de envio del documento estan rechazados
     try
     {
	     DbHelper.abrirLectura(sesion);
		 DataTable dtDetalles = DbHelper.consultar(sesion,"SELECT rechazado FROM DetalleEnvioAlSII WHERE idDocV="+idDocV);
		 if(dtDetalles.filas()==0)
		 {
	        DbHelper.cerrar(sesion);
			return false;
		 }
		 for(int i=0;i<dtDetalles.filas();i++)
			if(dtDetalles.getInt(i,0)==0)
			{
	         DbHelper.cerrar(sesion);
			 return false;
			}
		 DbHelper.cerrar(sesion);
		 return true;
      }
      catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }
  
/**
 * Builds the purchase book XML, writes it to the file, stores the same document as ISO-8859-1
 * bytes under the book id, and only then stamps the send time.
 */
static void guardarXmlTipoA(DbSession sesion, SalesBook libro, File archivo, EnvioSii2 envio) throws Exception
{
	  Document libroXml = LibroCompraDb.buildDefaultBookXml(sesion,libro);
	  XmlReader.guardar(libroXml,archivo.getAbsolutePath());
	  ArchiveStore.saveLibroCompra(sesion,libro.id,XmlReader.aBytes(libroXml,"ISO-8859-1"));
	  envio.fechaEnvio = new Timestamp();        
}

/**
 * Same steps as guardarXmlTipoA for the sales book, stored with saveLibroVenta.
 */
static void guardarXmlTipoB(DbSession sesion, SalesBook libro, File archivo, EnvioSii2 envio) throws Exception
{
	  Document ventasXml = BookQueries.buildEnvioLibro(sesion,libro);
	  XmlReader.guardar(ventasXml,archivo.getAbsolutePath());
	  ArchiveStore.saveLibroVenta(sesion,libro.id,XmlReader.aBytes(ventasXml,"ISO-8859-1"));
	  envio.fechaEnvio = new Timestamp();
}

/**
 * Same steps for the boleta book, stored with saveLibroBoletas.
 */
static void guardarXmlTipoC(DbSession sesion, SalesBook libro, File archivo, EnvioSii2 envio) throws Exception
{
	Document bvXml = LibroBoletaService.buildDocument(sesion,libro);
	XmlReader.guardar(bvXml,archivo.getAbsolutePath());
    ArchiveStore.saveLibroBoletas(sesion,libro.id,XmlReader.aBytes(bvXml,"ISO-8859-1"));
	envio.fechaEnvio = new Timestamp();
}

/**
 * Same steps for a folio-consumption record, stored under the record's own id.
 */
static void guardarXmlAp(DbSession sesion, ConsumoFoliosRecord consumo, File archivo, EnvioSii2 envio) throws Exception
{
	Document cfXml = ConsumoFoliosService.buildXmlDocument(sesion,consumo);
	XmlReader.guardar(cfXml,archivo.getAbsolutePath());
    ArchiveStore.saveConFolios(sesion,consumo.id,XmlReader.aBytes(cfXml,"ISO-8859-1"));
	envio.fechaEnvio = new Timestamp();
}

/**
 * Same steps for the dispatch-guide book, stored with saveLibroGuias.
 */
static void guardarXmlTipoD(DbSession sesion, SalesBook libro, File archivo, EnvioSii2 envio) throws Exception
{
	Document guiaXml = GuiaBookService.buildDocument(sesion,libro);
	XmlReader.guardar(guiaXml,archivo.getAbsolutePath());
    ArchiveStore.saveLibroGuias(sesion,libro.id,XmlReader.aBytes(guiaXml,"ISO-8859-1"));
	envio.fechaEnvio = new Timestamp();
}
  
/**
 * Wraps one document as a one-item set for an SII send; passing null for the client send tells
 * generarSetDte which kind it builds.
 */
static void generarEnvioDte(DbSession sesion, DocumentRef ref, File archivo, EnvioSii2 envio) throws Exception
{
    Vector refDocs = new Vector();
    refDocs.add(ref);
    generarSetDte(sesion,refDocs,archivo,envio,null);
}

/**
 * Client variant: the SII send is null, so generarSetDte takes the receiver RUT from the document
 * and numbers the set URI with the client send.
 */
static void generarEnvioDteGi(DbSession sesion, DocumentRef ref, File archivo, EnvioCliente envio) throws Exception
{
    Vector refDocs = new Vector();
    refDocs.add(ref);
    generarSetDte(sesion,refDocs,archivo,null,envio);
}

/**
 * Builds and writes an AEC file: a DocumentoAEC with a Caratula, a signed DTECedido wrapping the
 * stored DTE, one signed Cesion, and a Signature over the whole DocumentoAEC.
 */
static void generarAec(DbSession sesion, FactoringOperation operacion, TaxDocument documento, File archivo, EnvioSii envio) throws Exception
{
      DocumentRecord ke = CompanyInfoRepository.queryCompanyInfo(sesion);
	  String rutCesionario = ProveedorDao.queryRut(sesion,operacion.idProveedor);
	  String sEm = ComunaService.queryNombreComuna(sesion,ke.communeId);
      Document doc = new Document();       
      Element arbol = new Element("AEC");
      doc.setRootElement(arbol);
      arbol.setAttribute("version","1.0");
      Element eDocumento = new Element("DocumentoAEC");
      // "c"+envio.id is also the URI used when signing the whole DocumentoAEC further down, so the
      // two must stay equal.
      eDocumento.setAttribute("ID","c"+envio.id);
      Element eCaratula = new Element("Caratula").setAttribute("version","1.0");
      eDocumento.addContent(eCaratula);
      eCaratula.addContent(new Element("RutCedente").setText(Util.formatearRut(sesion.companyRut)));
      eCaratula.addContent(new Element("RutCesionario").setText(Util.formatearRut(rutCesionario)));
      eCaratula.addContent(new Element("NmbContacto").setText(Util.truncar(operacion.contactoCed,40)));
      eCaratula.addContent(new Element("FonoContacto").setText(Util.truncar(operacion.fonoCed,40)));
      eCaratula.addContent(new Element("MailContacto").setText(Util.truncar(operacion.emailCed,80)));
      Timestamp ff = new Timestamp();
      eCaratula.addContent(new Element("TmstFirmaEnvio").setText(ff.aTextoIso()));
      Element eCesiones = new Element("Cesiones");
      eDocumento.addContent(eCesiones);
      Element eDTECedido = new Element("DTECedido");
      eCesiones.addContent(eDTECedido);
      eDTECedido.setAttribute("version","1.0");
      Element eDocumentoDte = new Element("DocumentoDTECedido");
      // The ID is "F<folio>T<type>c", e.g. folio 120 of type 33 gives "F120T33c"; the same string
      // is the URI for both signing calls of this block.
      eDocumentoDte.setAttribute("ID","F"+documento.numero+"T"+documento.tipo+"c");
      byte [] bufArchivo = ArchiveStore.loadDteGeneradoVenta(sesion,documento.idDoc);
      if(bufArchivo==null) throw new AppException("No existe archivo XML para "+DocumentType.descripcion(documento.tipo)+" N°"+documento.numero);
      // The stored DTE is kept as its raw ISO-8859-1 text so it can feed the digest calculations
      // and be put back verbatim at the end.
      String xmlSinTimbre = new String(bufArchivo,"ISO-8859-1");
      Element eRaiz = XmlReader.parsear(bufArchivo);
      eDocumentoDte.addContent(eRaiz);
      eDocumentoDte.addContent(new Element("TmstFirma").setText(ff.aTextoIso()));
      byte[] xmlFirmado = UtilXMLExtra.firmar(sesion.companyRut,eDocumentoDte,Namespace.NO_NAMESPACE,"F"+documento.numero+"T"+documento.tipo+"c");
      // The cloned Signature is the second one because the embedded DTE already carries its own
      // Signature, which comes first in the signed output.
      Element eSignature = (Element)XmlReader.buscarElementoNumero(XmlReader.leerDocumento(new String(xmlFirmado,"UTF-8"),"UTF-8").getRootElement(),"Signature",2).clone();
      // The cloned signature's digest and value are overwritten with ones computed against the
      // original DTE text, matching the document as it appears in the final file.
      SignatureData di = UtilXMLExtra.calcularFirmaConDte(sesion.companyRut,eDocumentoDte,Namespace.NO_NAMESPACE,"F"+documento.numero+"T"+documento.tipo+"c",xmlSinTimbre);
      Element eDiget = XmlReader.buscarElemento(eSignature,"DigestValue"); 
      Element eSignatureR = XmlReader.buscarElemento(eSignature,"SignatureValue");
      eDiget.setText(di.digestValue);
      eSignatureR.setText(di.signatureValue);
      eDTECedido.addContent(eDocumentoDte);
      eDTECedido.addContent(eSignature);
      // The debtor is looked up by client id, then by RUT without check digit; if both fail, a
      // Client is built from the receiver data, and only its email is used below.
      Client clienteBase = ClienteServicio.cargarCliente(sesion,documento.idCliente);
      if(clienteBase==null) clienteBase = ClienteServicio.buscarClientePorRut(sesion,Util.rutSinDv(documento.receptor.rut));
      if(clienteBase==null)
      {
          clienteBase = new Client();
          clienteBase.rut = documento.receptor.rut;
          clienteBase.direccion = documento.receptor.direccion;
          clienteBase.comuna = documento.receptor.comuna;
	      clienteBase.email = documento.receptor.email;
	  }
	  DetalleEnvio deDeSalgas = (DetalleEnvio)envio.detalles.get(0);
      // nItemFactoring is 1-based, hence the -1 when indexing the operation's details.
      DetalleFactoring deFac = operacion.detalles.get(deDeSalgas.nItemFactoring-1);
      // With cantCesiones fixed at 1 the loop runs once and SeqCesion is "1"; the count is reused
      // further down to find the outer Signature.
      int cantCesiones = 1;
      for(int i=0;i<cantCesiones;i++)
      {
          // The cession ID differs from the DTECedido ID only by the extra "d", e.g. "F120T33dc".
          String idCesionUnica = "F"+documento.numero+"T"+documento.tipo+"dc";
          Supplier proveedorBase = ProveedorDao.findProveedorByRut(sesion,rutCesionario);
          DateValue fechaUltVenc = deDeSalgas.fechaV;
          long montoCesion = deDeSalgas.monto;
          Element eCesion = new Element("Cesion");
          eCesiones.addContent(eCesion);
          eCesion.setAttribute("version","1.0");
          Element eDocumentoCesion = new Element("DocumentoCesion");
          eDocumentoCesion.setAttribute("ID",idCesionUnica);
          Element eSeqCesion = new Element("SeqCesion");
          eDocumentoCesion.addContent(eSeqCesion);
          eSeqCesion.setText(""+(i+1));
          Element eIdDte = new Element("IdDTE");
          eDocumentoCesion.addContent(eIdDte);
          eIdDte.addContent(new Element("TipoDTE").setText(""+documento.tipo));
          eIdDte.addContent(new Element("RUTEmisor").setText(Util.formatearRut(documento.emisor.rut)));
          eIdDte.addContent(new Element("RUTReceptor").setText(Util.formatearRut(documento.receptor.rut)));
          eIdDte.addContent(new Element("Folio").setText(""+documento.numero));
          eIdDte.addContent(new Element("FchEmis").setText(documento.fechaEmision.aTextoIso()));
          eIdDte.addContent(new Element("MntTotal").setText(""+documento.totales.monto));
          Element eCedente = new Element("Cedente");
          eDocumentoCesion.addContent(eCedente);
          eCedente.addContent(new Element("RUT").setText(Util.formatearRut(sesion.companyRut)));
          eCedente.addContent(new Element("RazonSocial").setText(Util.truncar(ke.name,100)));
          eCedente.addContent(new Element("Direccion").setText(Util.truncar(ke.address+", "+sEm,80)));
          eCedente.addContent(new Element("eMail").setText(Util.truncar(operacion.emailCed,80)));
          Element eAutorizado = new Element("RUTAutorizado");
          eCedente.addContent(eAutorizado);
          eAutorizado.addContent(new Element("RUT").setText(Util.formatearRut(ke.rutEnvia)));
          eAutorizado.addContent(new Element("Nombre").setText(Util.truncar(ke.repLegalName,40)));
          Element eDeclaracionJurada = new Element("DeclaracionJurada");
          eCedente.addContent(eDeclaracionJurada);
          // The sworn statement is built from the company name and RUT, the cessionary name and
          // RUT, and the debtor name and RUT.
          eDeclaracionJurada.setText("Se declara bajo juramento que "+ke.name+", RUT "+ke.rut+" "+
                  "ha puesto a disposición del cesionario "+envio.nombreCes+", RUT "+rutCesionario+", "+
                  "el o los documentos donde constan los recibos de las mercaderías entregadas o "+
                  "servicios prestados, entregados por parte del deudor de la factura "+documento.receptor.nombre+
                  ", RUT "+documento.receptor.rut+", de acuerdo a lo establecido en la Ley N°19.983");
          Element eCesionario = new Element("Cesionario");
          eDocumentoCesion.addContent(eCesionario);
		  eCesionario.addContent(new Element("RUT").setText(Util.formatearRut(rutCesionario)));		
		  eCesionario.addContent(new Element("RazonSocial").setText(Util.truncar(proveedorBase.nombre,100)));
		  eCesionario.addContent(new Element("Direccion").setText(Util.truncar(envio.direccionCes,80)));
      	  eCesionario.addContent(new Element("eMail").setText(Util.truncar(envio.emailCes,80)));            
          eDocumentoCesion.addContent(new Element("MontoCesion").setText(""+montoCesion));
          eDocumentoCesion.addContent(new Element("UltimoVencimiento").setText(fechaUltVenc.aTextoIso()));
          // The debtor email is added only when Validate accepts it, and it is upper-cased and cut
          // to 80 characters.
          if(Validate.esValido(clienteBase.email))
              eDocumentoCesion.addContent(new Element("eMailDeudor").setText(Util.truncar(clienteBase.email.toUpperCase(),80)));
          eDocumentoCesion.addContent(new Element("TmstCesion").setText(""+ff.aTextoIso()));
          byte[] xmlFirmadoC = UtilXMLExtra.firmar(sesion.companyRut,eDocumentoCesion,Namespace.NO_NAMESPACE,idCesionUnica);
          // Here the first Signature is taken because the Cesion is signed on its own and holds no
          // other signature.
          Element eSignatureC = (Element)XmlReader.buscarElemento(XmlReader.leerDocumento(new String(xmlFirmadoC,"UTF-8"),"UTF-8").getRootElement(),"Signature").clone();      
          // Unlike the DTECedido, the Cesion digest is computed without the original DTE text
          // because it contains no DTE.
          SignatureData diC = UtilXMLExtra.calcularFirma(sesion.companyRut,eDocumentoCesion,Namespace.NO_NAMESPACE,idCesionUnica);
          Element eDigetC = XmlReader.buscarElemento(eSignatureC,"DigestValue"); 
          Element eSignatureRC = XmlReader.buscarElemento(eSignatureC,"SignatureValue");
          eDigetC.setText(diC.digestValue);
          eSignatureRC.setText(diC.signatureValue);
          eCesion.addContent(eDocumentoCesion);
          eCesion.addContent(eSignatureC);
      }

      // The SII namespace is put on the document tree but not on elements named Signature, so the
      // cloned signatures keep their own namespace.
      XmlReader.aplicarNamespace(eDocumento,Namespace.getNamespace("http://www.sii.cl/SiiDte"),Util.vectorDe("Signature"));
      Namespace theNSxsi = Namespace.getNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
      eDocumento.addNamespaceDeclaration(theNSxsi);
      byte[] xmlFirmado2 = UtilXMLExtra.firmar(sesion.companyRut,eDocumento,Namespace.getNamespace("http://www.sii.cl/SiiDte"),"c"+envio.id);
      // With one cession, the signatures found are the DTE's own, the DTECedido's, the Cesion's
      // and then this outer one, hence index cantCesiones+3 = 4.
      Element eSignature2 = (Element)XmlReader.buscarElementoNumero(XmlReader.leerDocumento(new String(xmlFirmado2,"UTF-8"),"UTF-8").getRootElement(),"Signature",cantCesiones+3).clone();
      // The outer digest is also computed against the original DTE text, since the whole
      // DocumentoAEC includes the DTE.
      SignatureData di2 = UtilXMLExtra.calcularFirmaEnvioConDte(sesion.companyRut,eDocumento,Namespace.NO_NAMESPACE,"c"+envio.id,xmlSinTimbre);
      Element eDiget2 = XmlReader.buscarElemento(eSignature2,"DigestValue"); 
      Element eSignature2r = XmlReader.buscarElemento(eSignature2,"SignatureValue");
      eDiget2.setText(di2.digestValue);
      eSignature2r.setText(di2.signatureValue);
      arbol.addContent(eDocumento);
      arbol.addContent(eSignature2);
      XmlReader.aplicarNamespace(arbol,Namespace.getNamespace("http://www.sii.cl/SiiDte"),Util.vectorDe("Signature"));
      arbol.addNamespaceDeclaration(theNSxsi);
      arbol.setAttribute("schemaLocation","http://www.sii.cl/SiiDte AEC_v10.xsd",theNSxsi);
      byte[] bufx = XmlReader.aBytes(doc,"ISO-8859-1");
      //se repone el DTE original para que su timbre siga siendo valido
      String xmlCompletoFinal = XmlReader.reemplazarElemento(new String(bufx,"ISO-8859-1"),"DTE",xmlSinTimbre);
      Archivo bufEnvio = new Archivo();
      bufEnvio.setDatos(xmlCompletoFinal.getBytes("ISO-8859-1"));
      bufEnvio.guardar(archivo);
}
  /**
   * Builds an EnvioBOLETA or EnvioDTE file for the referenced documents, choosing the root from
   * the first ref's type, and signs the SetDTE with a URI that is unique per client send.
   */
  static void generarSetDte(DbSession sesion, Vector refs, File archivo, EnvioSii2 envioSii, EnvioCliente envioCliente) throws Exception
  {
     DocumentRecord ke = CompanyInfoRepository.queryCompanyInfo(sesion);
     DocumentRef refDoc = (DocumentRef)refs.get(0);
     Element eRaiz;
   	 if(DocumentType.esBoleta(refDoc.tipo))
   	    eRaiz = new Element("EnvioBOLETA");
   	 else eRaiz = new Element("EnvioDTE");
     eRaiz.setAttribute("version","1.0");
     eRaiz.setNamespace(Namespace.getNamespace("http://www.sii.cl/SiiDte"));
     String rutReceptor;
     // For a client send the receiver RUT comes from the first document; for an SII send a fixed
     // RUT literal is used.
     if(envioSii==null) rutReceptor = obtenerRutReceptor(sesion,refDoc.numero,refDoc.tipo);
	 else rutReceptor = "60803000-K";
     Element eSetDTE = new Element("SetDTE");
     String uriParaFirma = "SetDoc";
     // The URI is "SetDoc" for SII sends and "SetDoc"+numero for client sends, e.g. send 42 gives
     // "SetDoc42".
     if(envioCliente!=null)
     {
         uriParaFirma = "SetDoc"+envioCliente.numero;
     }
     eSetDTE.setAttribute("ID",uriParaFirma);
     Element eCaratula = new Element("Caratula");
     eSetDTE.addContent(eCaratula);
     eCaratula.setAttribute("version","1.0");
     eCaratula.addContent(new Element("RutEmisor").setText(Util.normalizarRut(ke.rut)));
     eCaratula.addContent(new Element("RutEnvia").setText(Util.normalizarRut(ke.rutEnvia)));
     eCaratula.addContent(new Element("RutReceptor").setText(Util.normalizarRut(rutReceptor)));
     // Boletas carry the boleta resolution date and number; every other type carries the
     // electronic-invoice resolution.
     if(DocumentType.esBoleta(refDoc.tipo))
     {
         eCaratula.addContent(new Element("FchResol").setText(Util.formatoFecha(ke.beResolDate)));
         eCaratula.addContent(new Element("NroResol").setText(""+ke.beResolNumber));
     }
     else
     {
         eCaratula.addContent(new Element("FchResol").setText(Util.formatoFecha(ke.fechaResolucion)));
         eCaratula.addContent(new Element("NroResol").setText(""+ke.feResolNumber));
     }
     Timestamp sicc = new Timestamp();
     // This time is only a placeholder; the element is kept as emSicc and overwritten with prelim
     // below.
     Element emSicc = new Element("TmstFirmaEnv").setText(Util.formatoFechaHora(sicc.fecha(),sicc.hora()));
     eCaratula.addContent(emSicc);
     //cantidad de documentos por tipo
     Vector tipos = new Vector();
     Vector cuantos = new Vector();
     for(int i=0;i<refs.size();i++)
     {
        int tipoDocActual = ((DocumentRef)refs.get(i)).tipo;
        int indexDelTipoEnVectorTipos = Util.indiceDe(tipoDocActual,tipos);
        if(indexDelTipoEnVectorTipos==-1)
        {
            tipos.add(Integer.valueOf(tipoDocActual)); cuantos.add(Integer.valueOf(1));
        }
        else
        {
            cuantos.set(indexDelTipoEnVectorTipos,Integer.valueOf(((Integer)cuantos.get(indexDelTipoEnVectorTipos)).intValue()+1));
        }
     }
         
     for(int i=0;i<tipos.size();i++)
        {
            int tipo = ((Integer)tipos.get(i)).intValue();
            int cantidad = ((Integer)cuantos.get(i)).intValue();
            Element eSubTot = new Element("SubTotDTE");
            eCaratula.addContent(eSubTot);
            eSubTot.addContent(new Element("TpoDTE").setText(""+tipo));
            eSubTot.addContent(new Element("NroDTE").setText(""+cantidad));
        }
     
     for(int i=0;i<refs.size();i++)
     {
        long nDoc = ((DocumentRef)refs.get(i)).numero;
        int tipoDoc = ((DocumentRef)refs.get(i)).tipo;
        Element eDte;
        // A failure is printed and rethrown, so one bad document aborts the whole set; documents
        // handled earlier in the loop may already have been stamped and stored by
        // generarTedElement.
        try
        {
            eDte = generarTedElement(sesion,nDoc,tipoDoc);
        }catch(Exception ex) {ex.printStackTrace(); throw ex;}
        eSetDTE.addContent(eDte);
     }
     eRaiz.addContent(eSetDTE);
     Timestamp prelim = new Timestamp();
     // The send time is set only when still empty, so a send that already has a time keeps it,
     // while the file always gets prelim.
     if(envioSii!=null && envioSii.fechaEnvio==null)
     {
        envioSii.fechaEnvio = prelim;
     }
     else if(envioCliente!=null && envioCliente.fhEnvio==null)
     {
        envioCliente.fhEnvio = prelim;
     }
     emSicc.setText(Util.formatoFechaHora(prelim.fecha(),prelim.hora()));
         
     XmlReader.aplicarNamespace(eSetDTE,Namespace.getNamespace("http://www.sii.cl/SiiDte"),Util.vectorDe("Signature"));
     Namespace theNSxsi = Namespace.getNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
     eSetDTE.addNamespaceDeclaration(theNSxsi);
     // The set is signed under the SII namespace with uriParaFirma, which must equal the ID
     // attribute given to SetDTE above.
     byte[] xmlFirmado = UtilXMLExtra.firmar(sesion.companyRut,eSetDTE,Namespace.getNamespace("http://www.sii.cl/SiiDte"),uriParaFirma);
     //la firma del set va despues de las firmas de cada documento
     Element eSignature = (Element)XmlReader.buscarElementoNumero(XmlReader.leerDocumento(new String(xmlFirmado,"ISO-8859-1"),"ISO-8859-1").getRootElement(),"Signature",refs.size()+1).clone();
     // The cloned signature's digest and value are replaced with values from calcularFirmaSet over
     // the same element and URI.
     SignatureData digests = UtilXMLExtra.calcularFirmaSet(sesion.companyRut,eSetDTE,Namespace.NO_NAMESPACE,uriParaFirma);
     Element eDiget = XmlReader.buscarElemento(eSignature,"DigestValue"); 
     Element eSignatureR = XmlReader.buscarElemento(eSignature,"SignatureValue");
     eDiget.setText(digests.digestValue);
     eSignatureR.setText(digests.signatureValue);
     // Only client sends record the digest of the set.
     if(envioCliente!=null) envioCliente.digest = digests.digestValue;
     eRaiz.addContent(eSignature);
      
     XmlReader.aplicarNamespace(eRaiz,Namespace.getNamespace("http://www.sii.cl/SiiDte"),Util.vectorDe("Signature"));
     eRaiz.addNamespaceDeclaration(theNSxsi);
     if(DocumentType.esBoleta(refDoc.tipo))
        eRaiz.setAttribute("schemaLocation","http://www.sii.cl/SiiDte EnvioBOLETA_v11.xsd",theNSxsi);
     else eRaiz.setAttribute("schemaLocation","http://www.sii.cl/SiiDte EnvioDTE_v10.xsd",theNSxsi);
     // Writes the root element straight to the target file; nothing is returned.
     XmlReader.guardarElemento(eRaiz,archivo.getAbsolutePath());
  }
      
  /**
   * Loads only the document header by type and returns its receiver RUT; purchase invoices are
   * tested before the general invoice test, and boletas are the default.
   */
  static String obtenerRutReceptor(DbSession sesion, long folio, int tipoDoc) throws Exception
  {
      TaxDocument docActual;
      if(DocumentType.esGuiaDespacho(tipoDoc))
      {
         docActual = GuiaDespachoDao2.leerGuia(sesion,folio,tipoDoc).toTaxDocument();
      }
      else if(DocumentType.esFacturaCompra(tipoDoc)) 
      {
         docActual = FacturaCompraService.leerFactura(sesion,folio,tipoDoc);
      }
      else if(DocumentType.esFactura(tipoDoc))
      {
         docActual = InvoiceService.cargarBasico(sesion,folio,tipoDoc);
      }
      else if(DocumentType.esNotaCredito(tipoDoc))
      {
         docActual = CreditNoteManager.loadNoteHeader(sesion,folio,tipoDoc);
      }
      else if(DocumentType.esNotaDebito(tipoDoc))
      {
         docActual = DebitNoteService.readNoteHeader(sesion,folio,tipoDoc);
      }
      else if(DocumentType.esLiquidacionFactura(tipoDoc))
      {
         docActual = LiqFacturaService.readFactura(sesion,folio,tipoDoc);
      }
      else
      {
         docActual = BoletaService.loadBoletaHeader(sesion,folio,tipoDoc);
      }
      String rutReceptor = docActual.receptor.rut;
      return rutReceptor;
  }
      
  /**
   * Returns a document's DTE element: its stored XML if present, otherwise a newly stamped and
   * signed one that is persisted and stored before returning.
   */
  static Element generarTedElement(DbSession sesion, long folio, int tipoDoc) throws Exception
  {
      TaxDocument docActual = null;
      if(DocumentType.esGuiaDespacho(tipoDoc))
      {
         docActual = GuiaDespachoDao2.cargarGuia(sesion,folio,tipoDoc).toTaxDocument();
      }
      else if(DocumentType.esFactura(tipoDoc)) 
      {
         docActual = InvoiceService.cargar(sesion,folio,tipoDoc);
      }
      else if(DocumentType.esNotaCredito(tipoDoc))
      {
         docActual = CreditNoteManager.loadNote(sesion,folio,tipoDoc);
      }
      else if(DocumentType.esNotaDebito(tipoDoc))
      {
         docActual = DebitNoteService.loadNote(sesion,folio,tipoDoc);
      }
      else if(DocumentType.esBoleta(tipoDoc))
      {
         docActual = BoletaService.loadBoletaDetail(sesion,folio,tipoDoc);
      }
      else if(DocumentType.esLiquidacionFactura(tipoDoc))
      {
         docActual = LiqFacturaService.loadFactura(sesion,folio,tipoDoc);
      }
      // Reusing the stored XML means a document is stamped and signed only once; later sets embed
      // the same signature.
      byte [] bufArchivo = ArchiveStore.loadDteGeneradoVenta(sesion,docActual.idDoc);
      if(bufArchivo!=null)
	  {
          return XmlReader.parsear(bufArchivo);
      }
      //el documento aun no esta firmado: se timbra, se firma y se guarda
      DocumentRecord ke2 = CompanyInfoRepository.queryCompanyInfo(sesion);
      // The CAF is found by the document's folio and type; without one nothing can be stamped, so
      // the user is asked to load folios first.
      Caf caf = CafManager.findCafForFolio(sesion,docActual.numero,tipoDoc);
      if(caf==null)
          throw new AppException("Hace falta primero cargar un nuevo archivo de folios!\n\npara "+
                  DocumentType.descripcion(tipoDoc)+"\n\n"+
                  "Favor efectuar operación o solicitar a persona autorizada.");
      // The stamp and DTE signature times are one shared instant.
      docActual.fhFirmaDTE = docActual.fhFirmaTimbre = new Timestamp();
      Element eDoc;
	  if(DocumentType.esBoleta(docActual.tipo))
	  {
	     eDoc = docActual.generarXmlBoleta(ke2,caf,Namespace.NO_NAMESPACE);
	  }
	  else eDoc = docActual.generarXml(ke2,caf,Namespace.NO_NAMESPACE);
	  Element eCaf = XmlReader.buscarElemento(eDoc,"CAF");
	  Element eFrma = new Element("FRMA");
	  eFrma.setAttribute("algoritmo","SHA1withRSA");
	  eFrma.setText(caf.firmaDatos);
	  eCaf.addContent(eFrma);
	  Element eTed = XmlReader.buscarElemento(eDoc,"TED");
	  // TSTED is filled before the DD text is taken and signed with the CAF private key, and the
	  // base64 result becomes FRMT.
	  XmlReader.buscarElemento(eTed,"TSTED").setText(docActual.fhFirmaTimbre.aTextoIso());
	  String xmlDd = XmlReader.aTexto(eTed.getChild("DD"));
	  String firmaTed = FirmaDigital.signBase64(caf.llavePrivadaTimbrajeRSA,xmlDd);
	  Element eFrmt = new Element("FRMT");
	  eFrmt.setAttribute("algoritmo","SHA1withRSA");
	  eFrmt.setText(firmaTed);	
	  eTed.addContent(eFrmt);
      // Liquidation invoices sign their Liquidacion element and all other types sign Documento;
      // TmstFirma is added first so the signature covers it.
      Element eTag = DocumentType.esLiquidacionFactura(docActual.tipo) ? XmlReader.buscarElemento(eDoc,"Liquidacion")
              : XmlReader.buscarElemento(eDoc,"Documento");
      Element eTIFD = new Element("TmstFirma");
      eTIFD.setText(docActual.fhFirmaDTE.aTextoIso());
      eTag.addContent(eTIFD);
      // The URI is "F<folio>T<type>", e.g. "F120T33", without the "c" suffix used in the AEC.
      byte[] xmlFirmado = UtilXMLExtra.firmar(sesion.companyRut,eTag,Namespace.NO_NAMESPACE,"F"+docActual.numero+"T"+docActual.tipo);
      Element eSignature = (Element)XmlReader.buscarElemento(XmlReader.leerDocumento(new String(xmlFirmado,"ISO-8859-1"),"ISO-8859-1").getRootElement(),"Signature").clone();
      SignatureData digestFirmTDoc = UtilXMLExtra.calcularFirma(sesion.companyRut,eTag,Namespace.NO_NAMESPACE,"F"+docActual.numero+"T"+docActual.tipo);
      Element eDiget = XmlReader.buscarElemento(eSignature,"DigestValue"); 
      Element eSignatureR = XmlReader.buscarElemento(eSignature,"SignatureValue");
      eDiget.setText(digestFirmTDoc.digestValue);
      eSignatureR.setText(digestFirmTDoc.signatureValue);
      eDoc.addContent(eSignature);
      // The stamp times, TED signature, digest and escaped DTE signature go to the sales table of
      // the document's type, matched by folio and type.
      if(DocumentType.esFactura(tipoDoc))
          DbHelper.ejecutar(sesion,"UPDATE FacturaV SET fhFirmaTimbre="+docActual.fhFirmaTimbre.aNumero()+", fhFirmaDTE="+docActual.fhFirmaDTE.aNumero()+", firmaTimbre='"+firmaTed+"', digestDTE='"+digestFirmTDoc.digestValue+"', firmaDTE='"+StringEscaper.escapar(digestFirmTDoc.signatureValue)+"' WHERE numero="+folio+" AND tipo="+tipoDoc);
      else if(DocumentType.esGuiaDespacho(tipoDoc))
          DbHelper.ejecutar(sesion,"UPDATE GuiaV SET fhFirmaTimbre="+docActual.fhFirmaTimbre.aNumero()+", fhFirmaDTE="+docActual.fhFirmaDTE.aNumero()+", firmaTimbre='"+firmaTed+"', digestDTE='"+digestFirmTDoc.digestValue+"', firmaDTE='"+StringEscaper.escapar(digestFirmTDoc.signatureValue)+"' WHERE numero="+folio+" AND tipo="+tipoDoc);
      else if(DocumentType.esNotaCredito(tipoDoc))
          DbHelper.ejecutar(sesion,"UPDATE NotaCV SET fhFirmaTimbre="+docActual.fhFirmaTimbre.aNumero()+", fhFirmaDTE="+docActual.fhFirmaDTE.aNumero()+", firmaTimbre='"+firmaTed+"', digestDTE='"+digestFirmTDoc.digestValue+"', firmaDTE='"+StringEscaper.escapar(digestFirmTDoc.signatureValue)+"' WHERE numero="+folio+" AND tipo="+tipoDoc);
      else if(DocumentType.esNotaDebito(tipoDoc))
          DbHelper.ejecutar(sesion,"UPDATE NotaDV SET fhFirmaTimbre="+docActual.fhFirmaTimbre.aNumero()+", fhFirmaDTE="+docActual.fhFirmaDTE.aNumero()+", firmaTimbre='"+firmaTed+"', digestDTE='"+digestFirmTDoc.digestValue+"', firmaDTE='"+StringEscaper.escapar(digestFirmTDoc.signatureValue)+"' WHERE numero="+folio+" AND tipo="+tipoDoc);
      else if(DocumentType.esBoleta(tipoDoc))
          DbHelper.ejecutar(sesion,"UPDATE BoletaV SET fhFirmaTimbre="+docActual.fhFirmaTimbre.aNumero()+", fhFirmaDTE="+docActual.fhFirmaDTE.aNumero()+", firmaTimbre='"+firmaTed+"', digestDTE='"+digestFirmTDoc.digestValue+"', firmaDTE='"+StringEscaper.escapar(digestFirmTDoc.signatureValue)+"' WHERE numero="+folio+" AND tipo="+tipoDoc);
      else if(DocumentType.esLiquidacionFactura(tipoDoc))
          DbHelper.ejecutar(sesion,"UPDATE LiqFacturaV SET fhFirmaTimbre="+docActual.fhFirmaTimbre.aNumero()+", fhFirmaDTE="+docActual.fhFirmaDTE.aNumero()+", firmaTimbre='"+firmaTed+"', digestDTE='"+digestFirmTDoc.digestValue+"', firmaDTE='"+StringEscaper.escapar(digestFirmTDoc.signatureValue)+"' WHERE numero="+folio+" AND tipo="+tipoDoc);
      // Storing the XML makes the next call for this document take the stored-XML path above.
      byte[] bufXmlTimbreTmp = XmlReader.elementoABytes(eDoc,"ISO-8859-1");
      ArchiveStore.saveDteGeneradoVenta(sesion,docActual.idDoc,bufXmlTimbreTmp);
      return eDoc;
  }

/**
 * Signs a set under uriParaFirma, clones its posFirma-th Signature with recomputed digests, wraps
 * both in a new root nombreRaiz with schema esquema, and returns ISO-8859-1 bytes without writing
 * any file.
 */
static byte[] generarSobreDte(DbSession sesion, Element eSet, String uriParaFirma, String nombreRaiz, String esquema, int posFirma) throws Exception
{
      XmlReader.aplicarNamespace(eSet,Namespace.getNamespace("http://www.sii.cl/SiiDte"),new Vector());
      Namespace theNSxsi = Namespace.getNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
      eSet.addNamespaceDeclaration(theNSxsi);
	  byte[] xmlFirmado = UtilXMLExtra.firmar(sesion.companyRut,eSet,Namespace.NO_NAMESPACE,uriParaFirma);
	  Document docFinal = XmlReader.leerDocumento(new String(xmlFirmado,"ISO-8859-1"),"ISO-8859-1");
	  Element eSignature = (Element)XmlReader.buscarElementoNumero(docFinal.getRootElement(),"Signature",posFirma).clone();
	  Namespace nse = eSignature.getNamespace();
      // For EnvioRecibos the signature's own namespace is re-applied to all its children before
      // the values are replaced.
      if(nombreRaiz.equals("EnvioRecibos")) XmlReader.aplicarNamespace(eSignature,nse,new Vector());
	  SignatureData digests = UtilXMLExtra.calcularFirmaSet(sesion.companyRut,eSet,Namespace.NO_NAMESPACE,uriParaFirma);
	  Element eDiget = XmlReader.buscarElemento(eSignature,"DigestValue"); 
	  Element eSignatureR = XmlReader.buscarElemento(eSignature,"SignatureValue");
	  eDiget.setText(digests.digestValue);
	  eSignatureR.setText(digests.signatureValue);
	  Element eRaiz = new Element(nombreRaiz);
	  eRaiz.setAttribute("version","1.0");
	  eRaiz.addContent(eSet);
	  eRaiz.addContent(eSignature);
	  Document docEnvioDTE = new Document();
	  docEnvioDTE.setRootElement(eRaiz);
      eRaiz.addNamespaceDeclaration(theNSxsi);
	  XmlReader.aplicarNamespace(eRaiz,Namespace.getNamespace("http://www.sii.cl/SiiDte"),Util.vectorDe("Signature"));
	  eRaiz.setAttribute("schemaLocation","http://www.sii.cl/SiiDte "+esquema,theNSxsi);
	  byte[] bufx = XmlReader.aBytes(docEnvioDTE,"ISO-8859-1");
      return bufx;
}
  
  /**
   * Read-session wrapper over cargarDocumento.
   */
  public TaxDocument obtenerDocumento(DbSession sesion, DocumentRef ref) throws AppException 
  {
	  try
	  {
           	DbHelper.abrirLectura(sesion);
           	TaxDocument doc = cargarDocumento(sesion,ref);
           	DbHelper.cerrar(sesion);
           	return doc;
	  }
      catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }

  /**
   * Same read-session wrapper as obtenerDocumento, as a static method callable without an
   * instance.
   */
  static TaxDocument obtenerDocumentoAislado(DbSession sesion, DocumentRef ref) throws AppException
  {
	try
	{
           	DbHelper.abrirLectura(sesion);
           	TaxDocument doc = cargarDocumento(sesion,ref);
           	DbHelper.cerrar(sesion);
           	return doc;
	}
        catch(Exception e) {throw DbHelper.manejarError(sesion,e);}
  }
  
  /**
   * cargarDocumentos adds exactly one entry per ref, so this returns that entry, which is whatever
   * the type's loader returned.
   */
  static TaxDocument cargarDocumento(DbSession sesion, DocumentRef ref) throws SQLException
  {
	  Vector docs = new Vector();
	  docs.add(ref);
	  Vector docs2 = cargarDocumentos(sesion,docs);
	  if(docs2.size()==0) return null;
	  return (TaxDocument)docs2.firstElement();
  }
 
  /**
   * Header-only variant built from folio and type instead of a DocumentRef.
   */
  static TaxDocument cargarDocumentoTimbre(DbSession sesion, long folio, int tipoDoc) throws SQLException
  {
	  Vector docs = new Vector();
      docs.add(new DocumentRef(folio,tipoDoc));
 	  Vector docs2 = cargarDocumentosTimbre(sesion,docs);
	  if(docs2.size()==0) return null;
	  return (TaxDocument)docs2.firstElement();
  }

  /**
   * Read-session wrapper over cargarDocumentosCompra.
   */
  public Vector obtenerDocumentosCompra(DbSession sesion, Vector refs) throws AppException
  {
 	try
	{
           	DbHelper.abrirLectura(sesion);
           	Vector docs2 = cargarDocumentosCompra(sesion,refs);
           	DbHelper.cerrar(sesion);
           	return docs2;
	}
	catch(Exception e)
	{
	 	throw DbHelper.manejarError(sesion,e);
	}
  }
  
  /**
   * Loads full purchase documents by type; types other than invoice, guide, credit note or debit
   * note add null, so the result always runs parallel to refs.
   */
  static Vector cargarDocumentosCompra(DbSession sesion, Vector refs) throws SQLException
  {
	      Vector docs2  = new Vector();
          for(int i=0;i<refs.size();i++)
          {
              DocumentRef docActual = (DocumentRef)refs.get(i);
              TaxDocument doc = null;
              // The supplier id is resolved from the RUT only when unknown, the RUT is non-empty
              // and it differs from the excluded literal; the resolved id is written back into the
              // caller's DocumentRef.
              if(docActual.idProveedor<=0&&docActual.rut.length()>0&&docActual.rut.compareTo("55.555.555-5")!=0)
              {
            	   docActual.idProveedor = ProveedorDao.findIdByRut(sesion,docActual.rut);
              }
              //sin proveedor conocido se toma el del DTC si es unico
              if(docActual.idProveedor<=0)
	          {
            	  // As a last resort the supplier is taken from DTC, but only when exactly one row
            	  // matches type and number and its supplier is not NULL.
            	  DataTable dtDtc = DbHelper.consultar(sesion,"SELECT idProveedor FROM DTC WHERE tipoDoc="+docActual.tipo+" AND nDoc="+docActual.numero);
	           	  if(dtDtc.filas()==1)
	    	      {
	    	    	  if(dtDtc.getObject(0,0)!=null)
	    	    	  {
	    		           docActual.idProveedor = dtDtc.getInt(0,0);
	    	    	  }
	    	      }
	          }
         	  if(DocumentType.esFactura(docActual.tipo))
        	  {
        	     doc = PurchaseInvoiceService.loadInvoiceWithDetails(sesion,docActual.numero,docActual.tipo,docActual.idProveedor);
        	  }
        	  else if(DocumentType.esGuiaDespacho(docActual.tipo))
        	  {
        	     doc = GuiaDespachoDao.loadGuia(sesion,docActual.numero,docActual.tipo,docActual.idProveedor).toTaxDocument();
        	  }
              else if(DocumentType.esNotaCredito(docActual.tipo))
     	   	  {
                 doc = CreditNoteService.loadCreditNoteWithDetails(sesion,docActual.numero,docActual.tipo,docActual.idProveedor);
              }
              else if(DocumentType.esNotaDebito(docActual.tipo))
              {
                 doc = DebitNoteDao.loadWithDetails(sesion,docActual.numero,docActual.tipo,docActual.idProveedor);
              }	
              docs2.add(doc);
          }
          return docs2;
   }

  /**
   * Read-session wrapper over cargarDocumentos.
   */
  public Vector obtenerDocumentos(DbSession sesion, Vector refs) throws AppException
  {
 	try
	{
           	DbHelper.abrirLectura(sesion);
           	Vector docs2 = cargarDocumentos(sesion,refs);
           	DbHelper.cerrar(sesion);
           	return docs2;
	}
	catch(Exception e)
	{
	 	throw DbHelper.manejarError(sesion,e);
	}
  }

  /**
   * Loads full sales documents in ref order, choosing the loader by type with boletas as the
   * default.
   */
  static Vector cargarDocumentos(DbSession sesion, Vector refs) throws SQLException
  {
	  Vector docs2 = new Vector();
      for(int i=0;i<refs.size();i++)
      {
  		  DocumentRef docActual = (DocumentRef)refs.get(i);
          TaxDocument doc;
          if(DocumentType.esFactura(docActual.tipo))
          {
             doc = InvoiceService.cargar(sesion,docActual.numero,docActual.tipo);
          }
          else if(DocumentType.esGuiaDespacho(docActual.tipo))
          {
         	 doc = GuiaDespachoDao2.cargarGuia(sesion,docActual.numero,docActual.tipo).toTaxDocument();
          }
          else if(DocumentType.esNotaCredito(docActual.tipo))
     	  {
              doc = CreditNoteManager.loadNote(sesion,docActual.numero,docActual.tipo);
          }
          else if(DocumentType.esNotaDebito(docActual.tipo))
          {
              doc = DebitNoteService.loadNote(sesion,docActual.numero,docActual.tipo);
          }
          else if(DocumentType.esLiquidacionFactura(docActual.tipo))
          {
              doc = LiqFacturaService.loadFactura(sesion,docActual.numero,docActual.tipo);
          }
          else
          {
              doc = BoletaService.loadBoletaDetail(sesion,docActual.numero,docActual.tipo);
          }
          docs2.add(doc);
      }
      return docs2;
  }

  /**
   * Same type dispatch as cargarDocumentos, but every loader reads only the header.
   */
  static Vector cargarDocumentosTimbre(DbSession sesion, Vector refs) throws SQLException
  {
	  Vector docs2 = new Vector();
      for(int i=0;i<refs.size();i++)
      {
  		  DocumentRef docActual = (DocumentRef)refs.get(i);
          TaxDocument doc;
          if(DocumentType.esFactura(docActual.tipo))
          {
             doc = InvoiceService.cargarBasico(sesion,docActual.numero,docActual.tipo);
          }
          else if(DocumentType.esGuiaDespacho(docActual.tipo))
          {
         	 doc = GuiaDespachoDao2.leerGuia(sesion,docActual.numero,docActual.tipo).toTaxDocument();
          }
          else if(DocumentType.esNotaCredito(docActual.tipo))
     	  {
              doc = CreditNoteManager.loadNoteHeader(sesion,docActual.numero,docActual.tipo);
          }
          else if(DocumentType.esNotaDebito(docActual.tipo))
          {
              doc = DebitNoteService.readNoteHeader(sesion,docActual.numero,docActual.tipo);
          }
          else if(DocumentType.esLiquidacionFactura(docActual.tipo))
          {
              doc = LiqFacturaService.readFactura(sesion,docActual.numero,docActual.tipo);
          }
          else
          {
              doc = BoletaService.loadBoletaHeader(sesion,docActual.numero,docActual.tipo);
          }
          docs2.add(doc);
      }
      return docs2;
  }

  /**
   * Basic purchase loader: an unknown supplier id is always resolved from the RUT, with no
   * empty-RUT check and no DTC fallback, and unmatched types add null.
   */
  static Vector cargarDocumentosCompraBasicos(DbSession sesion, Vector refs) throws SQLException
  {
	  Vector docs2 = new Vector();
      for(int i=0;i<refs.size();i++)
      {
  		  DocumentRef docActual = (DocumentRef)refs.get(i);
          if(docActual.idProveedor<=0) docActual.idProveedor = ProveedorDao.findIdByRut(sesion,docActual.rut);
          TaxDocument doc = null;
          if(DocumentType.esFactura(docActual.tipo))
          {
             doc = PurchaseInvoiceService.findInvoice(sesion,docActual.numero,docActual.tipo,docActual.idProveedor);
          }
          else if(DocumentType.esGuiaDespacho(docActual.tipo))
          {
         	 doc = GuiaDespachoDao.loadGuiaBase(sesion,docActual.numero,docActual.tipo,docActual.idProveedor).toTaxDocument();
          }
          else if(DocumentType.esNotaCredito(docActual.tipo))
     	  {
              doc = CreditNoteService.loadCreditNote(sesion,docActual.numero,docActual.tipo,docActual.idProveedor);
          }
          else if(DocumentType.esNotaDebito(docActual.tipo))
          {
              doc = DebitNoteDao.loadDebitNote(sesion,docActual.numero,docActual.tipo,docActual.idProveedor);
          }
          docs2.add(doc);
      }
      return docs2;
  }

  /**
   * Elimina la información del DTE asociado al documento de compra de id 'idDocC': el DTE
   * generado se borra y el DTE recibido deja de apuntar al documento.
   */
  static void deleteDte(DbSession sesion, int idDocC) throws SQLException
  {
      // These statements bind idDocC as a parameter; besides the two rows in the comment above,
      // received send details are also detached.
      DbHelper.execute(sesion,"DELETE FROM ArchivoDTEGenerado WHERE idDocC=?",idDocC);
      DbHelper.execute(sesion,"UPDATE ArchivoDTERecibido SET idDocC=NULL WHERE idDocC=?",idDocC);
      DbHelper.execute(sesion,"UPDATE DetalleEnvioRecibido SET idDocC=NULL WHERE idDocC=?",idDocC);
  }
}
