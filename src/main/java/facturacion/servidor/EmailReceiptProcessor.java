/*
 * Reads incoming mail, or one uploaded attachment, and stores each message as an EmailRecibido
 * row. It parses every attachment as XML, classifies it by root element and schema validation, and
 * passes it to the matching DteReceptionService handler. processMailbox resolves the account in a
 * short read session and initialises UtilXMLExtra for the company, then processMessages walks the
 * fetched IMAP messages. Each message that is not skipped is committed in its own transaction. The
 * static helpers load and insert EnvioRecibido headers and their DetalleEnvioRecibido rows with
 * SQL built by string concatenation.
 */
package facturacion.servidor;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Semaphore;

import org.jdom.Document;
import org.jdom.Element;

import facturacion.ent.DetalleEnvioRecibido;
import facturacion.ent.EnvioRecepcionData;
import facturacion.ent.ProcesoDteResult;
import reutil.AppException;
import reutil.Attachment;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.EmailData;
import reutil.Mail;
import reutil.EmailAccount;
import reutil.MailFetchResult;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Util;
import reutil.UtilXMLExtra;
import reutil.XmlReader;

public class EmailReceiptProcessor {

	private static Semaphore  			processingLock      = new Semaphore(1);
	private static Semaphore  			importLock         = new Semaphore(1);
	
	/**
	 * Kind codes returned by detectDocumentType; its -1 result matches none of them, so both
	 * dispatchers ignore that attachment.
	 */
	static int kindEnvioDte =1,kindRecepcionEnvio=2,kindEnvioRecibos=3,kindResultadoDte=4;
	
	/**
	 * Returns null when no header row exists, closing the only statement opened so far. Otherwise
	 * it fills the header fields, then appends the detail rows in nItem order before closing both
	 * statements.
	 */
	static EnvioRecepcionData loadEnvioRecibido(DbSession s, int id) throws SQLException {
		Statement st = DbHelper.createStatement(s);
		ResultSet rs = st.executeQuery("SELECT * FROM EnvioRecibido WHERE id="
				+ id);
		if (!rs.next()) {
			st.close();
			return null;
		}

		EnvioRecepcionData envio = new EnvioRecepcionData();
		envio.id = id;
		envio.emailRemitente = rs.getString("emailRemitente");
		envio.fileName = rs.getString("nomArchivo");
		envio.nomArchivoOrig = rs.getString("nomArchivoOrig");
		envio.fechaRecibo = DateValue.fromResultSet(rs, "fechaRecibo");
		envio.horaRecibo = SqlTime.fromResultSet(rs, "horaRecibo");
		envio.idProveedor = rs.getInt("idProveedor");
		envio.idCliente = rs.getInt("idCliente");
		envio.setId = rs.getString("idExterno");
		envio.issuerRut = rs.getString("rutEmisor");
		envio.receiverRut = rs.getString("rutReceptor");

		Statement st2 = DbHelper.createStatement(s);
		ResultSet rs2 = st2.executeQuery("SELECT * FROM DetalleEnvioRecibido WHERE idEnvio="
				+ envio.id + " ORDER BY nItem");
		while (rs2.next()) {
			DetalleEnvioRecibido det = new DetalleEnvioRecibido();
			det.idEnvio = rs2.getInt("idEnvio");
			det.nItem = rs2.getInt("nItem");
			det.idDocC = rs2.getInt("idDocC");
			det.idDocV = rs2.getInt("idDocV");
			det.codEstadoXML = rs2.getInt("codEstadoXML");
			det.glosaEstadoXML = rs2.getString("glosaEstadoXML");
			det.codEstado19983 = rs2.getInt("codEstado19983");
			det.glosaEstado19983 = rs2.getString("glosaEstado19983");
			det.codEstadoComercial = rs2.getInt("codEstadoComercial");
			det.glosaEstadoComercial = rs2.getString("glosaEstadoComercial");
			det.acepManual19983 = rs2.getInt("acepManual19983");
			det.email19983Enviado = rs2.getInt("email19983Enviado");
			det.emailComercialEnviado = rs2.getInt("emailComercialEnviado");
			det.emailXMLEnviado = rs2.getInt("emailXMLEnviado");
			det.idCasiDTE=rs2.getInt("idCasiDTE");
			envio.detalles.add(det);
		}
		st2.close();
		st.close();

		return envio;
	}

	/**
	 * The new id comes from DbHelper.nextId, is written back into envio and into every detail's
	 * idEnvio, and is returned. Detail nItem values are inserted as the caller set them. This
	 * insert has no idCasiDTE column, unlike saveDetalleEnvio.
	 */
	static int saveEnvioRecibido(DbSession s, EnvioRecepcionData envio)
			throws AppException, SQLException {

		envio.id = DbHelper.nextId(s, "EnvioRecibido");
		envio.prepareText();
		envio.prepareDates();
		String sql = "INSERT INTO EnvioRecibido (id, emailRemitente, nomArchivo, nomArchivoOrig, fechaRecibo, horaRecibo, idProveedor, "
				+ "idExterno, rutEmisor, rutReceptor, idEmailRecibido) VALUES (" + envio.id
				+ ", '"
				+ envio.emailRemitente
				+ "', '"
				+ envio.fileName
				+ "', '"
				+ envio.nomArchivoOrig
				+ "', "
				+ SqlFormat.sqlDate(envio.fechaRecibo)
				+ ", "
				+ envio.horaRecibo.toSql()
				+ ", "
				+ SqlFormat.sqlId(envio.idProveedor)
				+ ", '"
				+ envio.setId
				+ "'"
				+ ", '" + envio.issuerRut + "'" + ", '" + envio.receiverRut + "'" + ", " + envio.emailId+ ")";

		DbHelper.execute(s, sql);
		//guardar info del envío recibido
		for (int i = 0; i < envio.detalles.size(); i++) {
			DetalleEnvioRecibido det = envio.detalles.get(i);
			// Links each detail to the header id assigned above, overwriting whatever idEnvio the
			// detail carried.
			det.idEnvio = envio.id;
			sql = "INSERT INTO DetalleEnvioRecibido (idEnvio, nItem, idDocC, idDocV, codEstadoXML, glosaEstadoXML, codEstado19983, glosaEstado19983, codEstadoComercial, glosaEstadoComercial, "
					+ "acepManual19983, email19983Enviado, emailComercialEnviado, emailXMLEnviado) VALUES ("
					+ det.idEnvio
					+ ", "
					+ det.nItem
					+ ", "
					+ SqlFormat.sqlId(det.idDocC)
					+ ", "
					+ SqlFormat.sqlId(det.idDocV)
					+ ", "
					+ det.codEstadoXML
					+ ", '"
					+ det.glosaEstadoXML
					+ "', "
					+ det.codEstado19983
					+ ", '"
					+ det.glosaEstado19983
					+ "'"
					+ ", "
					+ det.codEstadoComercial + ", " + "'" + det.glosaEstadoComercial + "'" + ", " + det.acepManual19983 + ", "
					+ det.email19983Enviado + ", "
					+ det.emailComercialEnviado + ", "
					+ det.emailXMLEnviado + ")";

			DbHelper.execute(s, sql);
		}// fin for detalle

		return envio.id;
	}

	/**
	 * Appends one detail to an existing envio. nItem is taken from DbHelper.nextNumber, scoped by
	 * "WHERE idEnvio=" plus d.idEnvio, so idEnvio must be set before the call. The chosen nItem is
	 * written back into d.
	 */
	static void saveDetalleEnvio(DbSession s, DetalleEnvioRecibido d)
			throws SQLException {
		d.nItem = DbHelper.nextNumber(s, "DetalleEnvioRecibido", "nItem", "WHERE idEnvio="
				+ d.idEnvio);
		String sql = "INSERT INTO DetalleEnvioRecibido (idEnvio, nItem, idDocC, idDocV, codEstadoXML, glosaEstadoXML, codEstado19983, glosaEstado19983, "
				+ "codEstadoComercial, glosaEstadoComercial, acepManual19983, email19983Enviado, emailComercialEnviado, emailXMLEnviado, idCasiDTE) VALUES ("
				+ d.idEnvio
				+ ", "
				+ d.nItem
				+ ", "
				+ SqlFormat.sqlId(d.idDocC)
				+ ", "
				+ SqlFormat.sqlId(d.idDocV)
				+ ", "
				+ d.codEstadoXML
				+ ", '"
				+ d.glosaEstadoXML
				+ "', "
				+ d.codEstado19983
				+ ", '"
				+ d.glosaEstado19983
				+ "'"
				+ ", "
				+ d.codEstadoComercial
				+ ", "
				+ "'"
				+ d.glosaEstadoComercial
				+ "'"
				+ ", "
				+ d.acepManual19983
				+ ", "
				+ d.email19983Enviado
				+ ", " 
				+ d.emailComercialEnviado
				+ ", " 
				+ d.emailXMLEnviado + ", " + SqlFormat.sqlId(d.idCasiDTE)+")";

		DbHelper.execute(s, sql);
	}
	
	/**
	 * Lists the messages of the company's exchange e-mail account, or of the
	 * account emailAcc when it is not -1.
	 */
	public DataTable fetchMessages(DbSession s, int emailAcc, int maxLeidos,
			DateRange rango) throws AppException {
		try {
			DbHelper.openSession(s);
			int emailDefault = CompanyInfoRepository.queryEmailId(s);
			if (emailDefault <= 0) {
				throw new AppException(
						"No hay definido email de intercambio electrónico");
			}

			// An explicit account other than -1 replaces the default, but a company default must
			// still exist or the exception above is thrown first.
			if (emailAcc != -1) {
				if (emailAcc != emailDefault) {
					emailDefault = emailAcc;
				}
			} 
			// leer la info
			DataTable correos = openMailConnection(s, emailDefault, maxLeidos, rango);							

			// The session is closed only on success. Any failure goes through DbHelper.rollback,
			// whose returned exception is what gets thrown.
			DbHelper.closeSession(s);
			return (correos);
		} catch (Exception e) {
			throw DbHelper.rollback(s, e);
		}
	}
	
	/**
	 * Fails with an AppException naming the account when it does not exist or has no IMAP
	 * connection data; otherwise Mail.listMessages produces the table.
	 */
	static DataTable openMailConnection(DbSession s, int idEmailAcc, int maxLeidos,
			DateRange rango) throws Exception {
		EmailAccount cuenta = EmailAccountService.queryEmailAccount(s, idEmailAcc);
		if (cuenta == null) {
			throw new AppException("No hay cuenta de correo definida");
		}
		if (!cuenta.hasImapConfig()) {
			throw new AppException("La cuenta de e-mail "
					+ cuenta.email + " no tiene datos de conexión IMAP definidas en su ficha");
		}
		return Mail.listMessages(cuenta, maxLeidos, rango);
	}

	/**
	 * Handles one attachment in a single transaction. A blank EmailData, with an empty sender and
	 * current dates, is saved first so the handlers receive an e-mail id to link their records to.
	 */
	public void processXmlFile(DbSession s, Attachment att, String nombreOrig)
			throws AppException {
		try {
			DbHelper.beginTransaction(s);

			// File names are cleaned before the name is printed or passed to the handlers.
			att.name = Util.cleanFileName(att.name);
			nombreOrig = Util.cleanFileName(nombreOrig);

			System.out.println("archivo: " + att.name);
			
			EmailData email = new EmailData();
			email.emailRemitente = "";
			email.fechaEmail = new DateValue();
			email.fechaCarga = new DateValue();
			
			saveEmailRecibido(s, email);
											
			Document xml = XmlReader.parse(att.getContent());
			int queEs = detectDocumentType(s, att, xml);
			System.out.println("queEs=" + queEs);
			if (queEs == kindEnvioDte) {
				DteReceptionService.processEnvio(s, att, email.emailRemitente, true, true, email.id);
			} else if (queEs == kindRecepcionEnvio) {
				DteReceptionService.processEnvioResponse(s, att, xml, email.id);
			} else if (queEs == kindEnvioRecibos) {
				DteReceptionService.processReceipt(s, att, xml, email.id);
			} else if (queEs == kindResultadoDte) {
				DteReceptionService.processAcceptance(s, att, xml, email.id);
			}

			// Reached even when the kind is -1, so an unrecognised file still leaves a committed
			// EmailRecibido row marked processed.
			DbHelper.execute(s, "UPDATE EmailRecibido SET procesado=1 WHERE id=" + email.id);
			DbHelper.commit(s);
		} catch (Exception e) {
			throw DbHelper.rollback(s, e);
		}
	}

	/**
	 * Account lookup runs in a read session that is closed before any mail server work begins. An
	 * emailSelNum of -1, or one equal to the default's id, selects the default; any other value is
	 * looked up by id.
	 */
	public void processMailbox(DbSession s, int emailSelNum, DateRange rango)
			throws AppException {
		EmailAccount emailDefault;
		EmailAccount emailSel;
		try {
			DbHelper.openReadSession(s);
			emailDefault = CompanyInfoRepository.loadEmailConfig(s);
			if(emailDefault==null) {
				throw new AppException("No hay email de intercambio registrado ("+s.companyRut+")");
			}
			if (emailSelNum == emailDefault.id || emailSelNum == -1) {
				emailSel = emailDefault;
			} else {
				emailSel = EmailAccountService.queryEmailAccount(s, emailSelNum);
			}
			DbHelper.closeSession(s);
		} catch (Exception e) {
			throw DbHelper.rollback(s, e);
		}

		try {
			// Runs after the session is closed and before messages are read. A failure here is
			// wrapped, and no message is processed.
			UtilXMLExtra.init(s.companyRut);
		} catch (Exception e) {
			throw AppException.wrap(e);
		}

		processMessages(s, emailDefault, emailSel, rango, false);
	}

	static boolean processMessages(DbSession s, EmailAccount emailDefault,
			EmailAccount emailSel, DateRange rango, boolean mensajesWebApp)
			throws AppException {

		try {			
			// Covers a selected account that queryEmailAccount returned as null, falling back to
			// the company configuration.
			if (emailSel == null) {
				emailSel = CompanyInfoRepository.queryEmailConfig(s);
			}
			MailFetchResult mc;
			try {
				mc = Mail.openMessages(emailSel, rango, mensajesWebApp);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			System.out.println("hay " + mc.messages.size() + " correos IMAP de "
					+ rango);

			int indEmail;
			for (indEmail = 0; indEmail < mc.messages.size(); indEmail++) {
				// skip mensaje analizado
				DateValue fechaMsg = Mail.getDate(mc.messages
						.get(indEmail));
				String uid = Mail.getUid(mc.messages.get(indEmail));
				// Window of seven days either side of the message date. For example, a message
				// dated the 10th matches stored rows dated from the 3rd to the 17th.
				DateRange dRangoNow = fechaMsg == null ? null : new DateRange(
						DateFormatter.addDays(fechaMsg, -7),
						DateFormatter.addDays(fechaMsg, 7));

				// Duplicates are detected only when the message has both a UID and a date. A
				// message missing either is processed again on every run.
				boolean yaSeAnalizo = uid.length() > 0 && 
									fechaMsg != null
									&& existsEmailRecibido(s, dRangoNow, uid);
				if (yaSeAnalizo) {
					// Handled or skipped messages are nulled in mc.messages. Entries still
					// non-null after the loop are those whose transaction failed.
					mc.messages.set(indEmail, null);
					continue;
				}

				//obtenemos el objeto EmailData "flat"
				EmailData e = Mail.toEmailData(
						mc.messages.get(indEmail), true);
				
				// skip email de la propia cuenta o sin adjuntos
				if (e.emailRemitente.equalsIgnoreCase(emailSel.email)
						|| e.emailRemitente.endsWith("<"
								+ emailSel.email.toLowerCase()
								+ ">")
						|| e.adjuntos.size() == 0) {
					// A sender counts as the account itself on a case-insensitive exact match, or
					// when it ends with the address lowercased and wrapped in angle brackets, as
					// in a display-name form.
					mc.messages.set(indEmail, null);
					continue;
				}

				// Each message has its own transaction, so a failure on one message rolls back
				// only that message. The loop then continues with the next one.
				try {
					DbHelper.beginTransaction(s);

					saveEmailRecibido(s, e);
					
					for (int k = 0; k < e.adjuntos.size(); k++) {
						Attachment att = e.adjuntos.get(k);
						System.out.println("adjunto: " + att.name);
						
						Document xml;
						int queEs;
						// A parse or validation exception skips only this attachment. The rest of
						// the message is still processed and committed.
						try {
						xml = XmlReader.parse(att.getContent());
						queEs = detectDocumentType(s, att, xml);
						}catch(Exception unehandled) {
							continue;
						}
						System.out.println("queEs=" + queEs);
						
						if (queEs == kindEnvioDte) {
							ProcesoDteResult response = DteReceptionService.processEnvio(s, att, e.emailRemitente, true, true, e.id);
							// An envio that ended with no details is removed when the handler asks
							// for it. Detail rows are deleted before the header row.
							if(response.envio!=null&&response.envio.detalles.size()==0
									&&response.deleteOnEmpty) {
								DbHelper.execute(s, "DELETE FROM DetalleEnvioRecibido WHERE idEnvio=" + response.envio.id);
								DbHelper.execute(s, "DELETE FROM EnvioRecibido WHERE id=" + response.envio.id);
							}
						} else if (queEs == kindRecepcionEnvio) {
							DteReceptionService.processEnvioResponse(s, att, xml, e.id);
						} 
						else if (queEs == kindEnvioRecibos) {							
							DteReceptionService.processReceipt(s, att, xml, e.id);
						}
						else if (queEs == kindResultadoDte) {							
							DteReceptionService.processAcceptance(s, att, xml, e.id);
						}
					}

					// Set only after every attachment has been handled, in the same transaction as
					// the inserts.
					DbHelper.execute(s, "UPDATE EmailRecibido SET procesado=1 WHERE id=" + e.id);
					DbHelper.commit(s);
					mc.messages.set(indEmail, null);
				} catch (Exception e1) {
					// The exception returned by rollback is dropped. The message stays unrecorded,
					// so it will not be found as a duplicate on the next run.
					DbHelper.rollback(s, e1);
				}

			}// fin for mensajes
			
			// Errors while closing the folder or the store are ignored, so they cannot turn a
			// completed run into a failure.
			try {
				if (mc.folder != null) {
					mc.folder.close(false);
				}
				if (mc.store != null) {
					mc.store.close();
				}
			} catch (Exception e) {
			}
			
			// The output stream is flushed and closed only in web-app mode, with errors ignored.
			if (mensajesWebApp) {
				try {
					mc.output.flush();
					mc.output.close();
				} catch (Exception e) {
				}
			}
			
			return (true);
		} catch (Exception e) {
			throw AppException.wrap(e);
		}
	}

	/**
	 * The date bounds are inlined through toSql, while the UID is bound as a parameter. Returns
	 * true when any row matches. rango must be non-null, which the only caller ensures by checking
	 * the message date first.
	 */
	private static boolean existsEmailRecibido(DbSession s, DateRange rango, String uid)
			throws SQLException {
		Statement st = DbHelper.createStatement(s);
		try {
			PreparedStatement ps = st.getConnection().prepareStatement(
					"SELECT id FROM EmailRecibido WHERE fechaEmail>=" + rango.start.toSql()
							+ " AND fechaEmail<=" + rango.end.toSql() + " AND UID=?");
			try {
				ps.setString(1, uid);
				ResultSet rs = ps.executeQuery();
				return rs.next();
			} finally {
				ps.close();
			}
		} finally {
			st.close();
		}
	}

	/**
	 * Nulls become empty strings and the text fields are cut to 300, 500, 254 and 150 characters
	 * before prepareText runs. fechaCarga is always replaced with a new DateValue. The counters
	 * and procesado start at 0.
	 */
	static int saveEmailRecibido(DbSession s, EmailData emailRetorno)
			throws SQLException {
		emailRetorno.id = DbHelper.nextId(s, "EmailRecibido");
		emailRetorno.fechaCarga = new DateValue();
		
		if (emailRetorno.tema == null)
			emailRetorno.tema = "";
		if (emailRetorno.mensaje == null)
			emailRetorno.mensaje = "";
		if (emailRetorno.emailRemitente == null)
			emailRetorno.emailRemitente = "";
		if (emailRetorno.uid == null)
			emailRetorno.uid = "";

		emailRetorno.tema = Util.truncate(emailRetorno.tema,
				300);
		emailRetorno.mensaje = Util.truncate(emailRetorno.mensaje,
				500);
		emailRetorno.emailRemitente = Util.truncate(emailRetorno.emailRemitente,
				254);
		emailRetorno.uid = Util.truncate(emailRetorno.uid,
				150);

		emailRetorno.prepareText();
		emailRetorno.prepareDates();

		String sql = "INSERT INTO EmailRecibido (id, tema, mensaje, emailRemitente, emailDestino, "
				+ "fechaEmail, horaEmail, fechaCarga, UID, cuantosOK, cuantosMalos, procesado) VALUES ("
				+ emailRetorno.id
				+ ", '"
				+ emailRetorno.tema
				+ "', '"
				+ emailRetorno.mensaje
				+ "', '"
				+ emailRetorno.emailRemitente
				+ "'"
				+ ", '"
				+ emailRetorno.emailDestino
				+ "', "
				+ SqlFormat.sqlDate(emailRetorno.fechaEmail)
				+ ", "
				+ SqlFormat.sqlTime(emailRetorno.horaEmail)
				+ ", "
				+ emailRetorno.fechaCarga.toSql()
				+ ", '"
				+ emailRetorno.uid
				+ "', 0, 0, 0)";

		DbHelper.execute(s, sql);
		return emailRetorno.id;
	}

	// returns the kind of document in the attachment, or -1 when it is not recognized or not valid
	static int detectDocumentType(DbSession s,Attachment att,Document xml) throws Exception {
		Element raiz = xml.getRootElement();
		String nomRaiz = raiz.getName();
		// EnvioDTE is accepted on its root name alone, with no schema check.
		if (nomRaiz.equals("EnvioDTE")) {
			return kindEnvioDte;
		} else if (nomRaiz.equals("EnvioRecibos")) {
			// Schema files are read from Util.baseDir. A document that fails validation falls
			// through to -1.
			File xsd = new File(Util.baseDir + File.separator + "EnvioRecibos_v10.xsd");
			if(XmlReader.validate(att, xsd)) {
				return kindEnvioRecibos;
			}
			System.out.println("ARNV EnvioRecibos NO VÁLIDO");
		} else if (nomRaiz.equals("RespuestaDTE")) {
			//buscar el RecepcionEnvio o ResultadoDTE
			File xsd = new File(Util.baseDir + File.separator + "RespuestaEnvioDTE_v10.xsd");
			if(!XmlReader.validate(att, xsd)) {
				System.out.println("ARNV RespuestaEnvioDTE");
				return -1;
			}
			// RecepcionEnvio is checked before ResultadoDTE, so a response containing both is
			// treated as a reception. A valid response containing neither returns -1.
			if(XmlReader.findChild(raiz, "RecepcionEnvio")!=null) {
				return kindRecepcionEnvio;
			}
			Element resultadoDte=XmlReader.findChild(raiz, "ResultadoDTE");
			if(resultadoDte!=null) {
				return kindResultadoDte;
			}
		}//respuesta dte
		return -1;
	}
}
