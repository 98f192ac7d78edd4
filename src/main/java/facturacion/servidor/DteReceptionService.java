/*
 * Receives exchange envelopes of electronic tax documents from other issuers, records them and
 * answers them, and processes the responses other parties send about the company's own documents.
 * Public methods open a transaction or read scope on the DbSession through DbHelper, delegate to a
 * static worker and commit, or route any exception through DbHelper.abort; the static workers
 * assume the caller already holds that scope. processEnvio stores each accepted document as a
 * CasiDte row plus its archived XML, which readDocument, findEnvio and reconcileDocument later
 * read back. sendReceiptMail and sendAcceptance build signed XML, write it under Util.baseDir,
 * mail it and then reconcile the document against purchase or sales records. The three
 * process*Response-style methods skip a response already stored with the same signing time and
 * digest, insert it, then mark DetalleEnvioHecho rows of the matching own document.
 */
package facturacion.servidor;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import facturacion.ent.AcceptanceSet;
import facturacion.ent.AcknowledgmentResponse;
import facturacion.ent.CasiDte;
import facturacion.ent.CommercialResult;
import facturacion.ent.CreditNoteRetention;
import facturacion.ent.DetalleEnvioCliente;
import facturacion.ent.DetalleEnvioRecibido;
import facturacion.ent.DetalleResp19983Data;
import facturacion.ent.DetalleRespEnviosData;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentStatus;
import facturacion.ent.DocumentType;
import facturacion.ent.EnvioRecepcionData;
import facturacion.ent.Impuesto;
import facturacion.ent.ProcesoDteResult;
import facturacion.ent.ReceptionResult;
import facturacion.ent.ResponseEnvelope;
import facturacion.ent.Retencion;
import facturacion.ent.SentEnvio;
import facturacion.ent.TaxDocument;

import reutil.AppException;
import reutil.Base64Text;
import reutil.CodeValidator;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.FileContent;
import reutil.Mail;
import reutil.EmailAccount;
import reutil.EmailData;
import reutil.SignatureData;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.Util;
import reutil.UtilI;
import reutil.UtilXMLExtra;
import reutil.XmlReader;

/**
 * Has no fields; every method works only through the DbSession passed in, so any instance behaves
 * like any other.
 */
public class DteReceptionService {

	/**
	 * Writes the same observation into the DetalleEnvioRecibido row of each almost-DTE id, all in
	 * one transaction, so one failing update leaves none applied; an empty vector commits without
	 * touching anything. Every element must be an Integer, since the loop unboxes it.
	 */
	public void updateObservation(DbSession dbs, Vector coleccionIds, String observacion) throws AppException{

		try {
			DbHelper.beginTransaction(dbs);

			// The text ends up inside a quoted SQL literal, so it goes through Util.sanitize once,
			// before the loop, and is reused for every row.
			observacion = Util.sanitize(observacion);

			for (int i : (Vector<Integer>)coleccionIds) {

				String sql = "UPDATE DetalleEnvioRecibido SET obs='"+observacion+"' WHERE idCasiDTE="+i;

				DbHelper.execute(dbs, sql);

			}

			DbHelper.commit(dbs);
		}
		catch (Exception ex) {
			// Every failure leaves through DbHelper.abort, which receives the session and the
			// cause and whose result is thrown.
			throw DbHelper.abort(dbs, ex);
		}

	}

	/**
	 * Reads each id through readDocument inside one read scope and returns the documents in the
	 * order of the ids, one per id; an empty vector gives an empty result, and any id that fails
	 * aborts the call with no partial list.
	 */
	public Vector loadDocuments(DbSession dbs, Vector coleccionIds) throws AppException{

		try {
			DbHelper.beginRead(dbs);

			Vector coleccion = new Vector();

			for (int i=0; i<coleccionIds.size(); i++) {
				int id = (Integer) coleccionIds.get(i);

				TaxDocument td = DteReceptionService.readDocument(dbs, id);

				coleccion.add(td);
			}

			DbHelper.endRead(dbs);
			return coleccion;
		}
		catch (Exception ex) {
			throw DbHelper.abort(dbs,ex);
		}
	}

	/**
	 * Single-id form of loadDocuments, with its own read scope around readDocument.
	 */
	public TaxDocument loadDocument(DbSession dbs, int id) throws AppException{

		try {
			DbHelper.beginRead(dbs);

			TaxDocument td = DteReceptionService.readDocument(dbs, id);

			DbHelper.endRead(dbs);
			return td;
		}
		catch (Exception ex) {
			throw DbHelper.abort(dbs,ex);
		}
	}

	/**
	 * Rebuilds a received document from two stores: the archived XML of the almost-DTE gives the
	 * document body, and the CasiDte row gives the supplier and client ids and the reception
	 * status and note. The caller must already hold a read or transaction scope; loadDocument,
	 * loadDocuments, reconcileStored and reconcileDocument all rely on it.
	 */
	static TaxDocument readDocument(DbSession dbs, int idCasi) throws Exception{
		TaxDocument td = null;

		CasiDte cd = CasiDteDao.findCasiDte(dbs, idCasi);

		Element raiz = XmlReader.parseRoot(ArchiveStore.loadDteRecibidoCasi(dbs, idCasi));
		Namespace nsx = raiz.getNamespace();
		// The body sits in a Documento child of the archived root, in the root's own namespace;
		// when that is absent the Liquidacion child is used instead.
		Element edoc = raiz.getChild("Documento",nsx);
		if (edoc==null)
			edoc = raiz.getChild("Liquidacion",nsx);

		TaxDocument doc = new TaxDocument();
		doc.loadFrom(edoc);

		// These four values are assigned after loadFrom, so they always come from the CasiDte row,
		// whatever the XML parsing left in them.
		doc.idProveedor = cd.idProveedor;
		doc.idCliente = cd.idCliente;
		doc.receptionStatus = cd.receptionStatus;
		doc.receptionNote = cd.receptionNote;

		td=doc;

		return td;

	}

	/**
	 * Picks the address for a response about the document: first the value
	 * DteServicio.obtenerDatoPorTipoCompleto gives for the issuer RUT and document type, and only
	 * when that is null the emailRemitente of the envio that brought idCasiDte, which processEnvio
	 * filled from carpetaDestino.
	 */
	public String getDestination(DbSession dbs, int idCasiDte, TaxDocument doc) throws AppException{
		try {
			DbHelper.beginRead(dbs);

			// normalize works on the caller's object, so the caller sees the normalized document
			// afterwards.
			doc.normalize();

			String tiempoVigCertificado = DteServicio.obtenerDatoPorTipoCompleto(dbs, doc.emisor.rut , doc.tipo);

			if (tiempoVigCertificado==null) {
				EnvioRecepcionData envio = findEnvio(dbs, idCasiDte);
				tiempoVigCertificado = envio.emailRemitente;
			}

			DbHelper.endRead(dbs);

			return tiempoVigCertificado;
		}
		catch (Exception ex) {
			throw DbHelper.abort(dbs, ex);
		}
	}


/**
 * Transaction wrapper around sendReceiptStrict; the mail goes out before reconcileDocument runs,
 * so a later failure aborts the database work even though the message was already sent.
 */
public void sendReceipt(DbSession dbs, AcknowledgmentResponse receipt, int idCasiDte, TaxDocument doc) throws AppException{
	try {
		DbHelper.beginTransaction(dbs);

		sendReceiptStrict(dbs, receipt, idCasiDte, doc);

		DbHelper.commit(dbs);
	}
	catch (Exception ex) {
		throw DbHelper.abort(dbs, ex);
	}
}


	/**
	 * Requires that the issuer has a registered exchange email; sendReceiptMail rejects the call
	 * before signing anything when it does not.
	 */
	static void sendReceiptStrict(DbSession dbs, AcknowledgmentResponse ar, int idCasiDte, TaxDocument doc) throws Exception{
		sendReceiptMail(dbs, ar, idCasiDte, doc, true);
	}


	/**
	 * Builds, signs, stores and mails a goods-receipt acknowledgment for one received document,
	 * then reconciles that document. ar.detalles must hold at least one detail, since only the
	 * first is filled, and the issuer RUT must contain a dash. The caller owns the transaction.
	 */
	static void sendReceiptMail(DbSession dbs, AcknowledgmentResponse ar, int idCasiDte, TaxDocument doc, boolean verificarEmailReceptorEstaRegistrado) throws Exception{

		doc.normalize();
		ar.prepare();

		DocumentRecord drEmpPropia = CompanyInfoRepository.queryCompanyInfo(dbs);

		// A mail config id of zero is rejected; only a positive id loads an account, while a
		// negative id leaves configMail null.
		if(drEmpPropia.mailConfigId==0)
			throw new AppException("En los datos de su empresa debe indicar el E-mail de intercambio electrónico");

		EmailAccount configMail = null;
		if(drEmpPropia.mailConfigId>0)
			configMail = EmailAccountService.queryEmailAccount(dbs, drEmpPropia.mailConfigId);

		// Strips the check digit and the dots from the issuer RUT to match FacturadorE.rutSinDV,
		// e.g. 12.345.678-5 gives indexOf("-") = 10, substring 12.345.678, and then 12345678.
		String rutEmisorDTE = doc.emisor.rut.substring(0, doc.emisor.rut.indexOf("-")).replace(".", "");

		ar.email = DbHelper.queryString(dbs,"SELECT email FROM FacturadorE WHERE rutSinDV="+rutEmisorDTE);

		// With the strict flag, a null or empty exchange email stops the call here, before any XML
		// is built or any file is written.
		if (verificarEmailReceptorEstaRegistrado)
			if (ar.email==null || ar.email.length() == 0)
				throw new AppException("No hay registrado email de intercambio electrónico para RUT "+doc.emisor.rut+"\n"+"Considere actualizar datos de facturadores electrónicos en SII->opciones");

		// One Timestamp is taken once and reused for the response, its date and the detail's
		// tmstFirma, so all three agree; the date also names the output file at receiptPath.
		ar.rutResponde = dbs.companyRut;
		ar.rutRecibe = doc.emisor.rut;
		ar.fhFirma = new Timestamp();
		ar.fecha = ar.fhFirma.toDate();


		// Only the first detail is completed from the document and the session; any further
		// details are used as the caller built them.
		DetalleResp19983Data dr = ar.detalles.get(0);
		dr.totalAmount= doc.totales.monto.longValue();
		dr.rutEmisor = doc.emisor.rut;
		dr.receiverRut = dbs.companyRut;
		dr.tmstFirma = ar.fhFirma;

		// The legal representative's RUT from the company data is recorded as the signer of the
		// receipt.
		dr.signerRut = CompanyInfoRepository.queryRepLegalRut(dbs);

		// The signed Recibo and its Signature element are built first, and the Signature's
		// namespace is captured here for the normalization below.
		Element raizDTE = buildSignedReceipt(dbs, ar);
		Element rdte = XmlReader.findFirst(raizDTE,"Signature");
		Namespace nsDte = rdte.getNamespace();

		// buildSetRecibos creates the set with an unsigned Recibo, which is detached so that the
		// signed one built above takes its place.
		Element raiz = AcknowledgmentXmlWriter.buildSetRecibos(dbs, ar);
		Element rec = XmlReader.findFirst(raiz,"Recibo");

		//se reemplaza el Recibo sin firma por el firmado
		rec.detach();

		// The signed Recibo is appended after the set's remaining children, and the signature
		// normalization below runs only once it sits in its final position.
		raiz.addContent(raizDTE);

		XmlReader.normalizeNamespace(rdte, nsDte, new Vector());

		// The acknowledgment is saved before ar.id is read; that id then feeds the ID attribute,
		// the envelope reference and the file name, e.g. id 15 gives SR15 and
		// env_acuse19983_id15_d followed by the date.
		AcknowledgmentXmlWriter.saveAcknowledgment(dbs, ar);


		raiz.setAttribute("ID", "SR"+ar.id);


		byte[] archivoXML = DteServicio.generarSobreDte(dbs, raiz,"SR"+ar.id,"EnvioRecibos","EnvioRecibos_v10.xsd", 2);

		// ISO-8859-1 maps every byte to one char and back, so the text replacements below change
		// only the matched tags and leave all other bytes exactly as the envelope produced them.
		String contenido = new String(archivoXML,"ISO-8859-1");

		// prefijo is the last segment of the namespace that the three replacements strip from the
		// signature tags.
		String prefijo = "SiiDte";


		//los nodos de la firma no llevan el namespace del SII
		contenido = contenido.replace("SignedInfo xmlns=\"http://www.sii.cl/"+prefijo+"\"", "SignedInfo");
		// Each replacement matches the exact opening text, so a tag written any other way is left
		// unchanged; the first line does the same for SignedInfo.
		contenido = contenido.replace("SignatureValue xmlns=\"http://www.sii.cl/"+prefijo+"\"", "SignatureValue");
		contenido = contenido.replace("KeyInfo xmlns=\"http://www.sii.cl/"+prefijo+"\"", "KeyInfo");

		archivoXML = contenido.getBytes("ISO-8859-1");

		// The file path is relative to Util.baseDir and is built from ar.id and ar.fecha, so both
		// must be set at this point.
		File f = new File(Util.baseDir, receiptPath(dbs,ar.id, ar.fecha));

		FileContent xmlWriter = new FileContent(archivoXML);
		xmlWriter.writeTo(f);


		// The written file is attached and sent with the EnvioRecibos label and the company name
		// through the configured account.
		Mail.send(configMail, ar.email, "EnvioRecibos", drEmpPropia.name, f);

		// Reconciling runs last, after the receipt has been sent, and its ReceptionResult is not
		// used here.
		DteReceptionService.reconcileDocument(dbs, doc);

	}



	/**
	 * Builds the Recibo element for the first detail only and signs its DocumentoRecibo child with
	 * the signature id DR1; the Signature ends up inside the returned Recibo.
	 */
	static Element buildSignedReceipt(DbSession dbs, AcknowledgmentResponse ar) throws Exception{

		Element ref = AcknowledgmentXmlWriter.buildRecibo(dbs, ar.detalles.get(0));
		Element ede = XmlReader.findFirst(ref, "DocumentoRecibo");


		DteReceptionService.appendSignature(dbs, ede, ref, "DR1");


		return ref;
	}


		/**
		 * Signs eIncluir twice with the same RUT, namespace and id: the XML from UtilXMLExtra.sign
		 * supplies the structure of the Signature element, and computeSignature supplies the
		 * digest and signature values written into a copy of it. The copy is appended to eIzq and
		 * then has its namespace normalized.
		 */
		static void appendSignature(DbSession dbs, Element eIncluir, Element eIzq, String idSignature) throws Exception{

		byte[] ids  = UtilXMLExtra.sign(dbs.companyRut, eIncluir, Namespace.NO_NAMESPACE, idSignature);

		Document dsxml = XmlReader.parse(new String(ids, "ISO-8859-1"), "ISO-8859-1");
		Element dreciboxml = XmlReader.findFirst(dsxml.getRootElement(), "Signature");

		Namespace nsdocs = dreciboxml.getNamespace();


		// The parsed Signature still belongs to the document read at the line above, and JDOM
		// refuses to add an element that already has a parent, so a clone is what gets attached.
		Element dreciboxmlClon = (Element)dreciboxml.clone();

		SignatureData ds;
		ds = UtilXMLExtra.computeSignature(dbs.companyRut, eIncluir, Namespace.NO_NAMESPACE, idSignature);

		// Only the first DigestValue and the first SignatureValue in the copy are overwritten.
		Element dstmp = XmlReader.findFirst(dreciboxmlClon, "DigestValue");

		Element evaltmp = XmlReader.findFirst(dreciboxmlClon, "SignatureValue");
		dstmp.setText(ds.digestValue);
		evaltmp.setText(ds.signatureValue);


		eIzq.addContent(dreciboxmlClon);


		System.out.println("uuuuuri: "+ nsdocs.getURI());

		// Normalization runs after the clone is attached to eIzq, using the namespace the parsed
		// signature carried.
		XmlReader.normalizeNamespace(dreciboxmlClon, nsdocs, new Vector());

	}




	/**
	 * Transaction wrapper for an envelope that has no stored email record yet: idEnv -1 makes
	 * processEnvio create one. A null result means the envelope was the company's own outgoing
	 * message and nothing was stored.
	 */
	public ProcesoDteResult receiveEnvio(DbSession dbs, FileContent archivoXML, String carpetaDestino, boolean conEnvioXML, boolean enviarRespuesta) throws AppException{

		try {
			DbHelper.beginTransaction(dbs);

			// carpetaDestino becomes the envio's emailRemitente and the default response
			// destination, so it is sanitized once here.
			carpetaDestino = Util.sanitize(carpetaDestino);

			ProcesoDteResult pdr = processEnvio(dbs, archivoXML, carpetaDestino, conEnvioXML, enviarRespuesta, -1);

			DbHelper.commit(dbs);

			return pdr;
		}
		catch (Exception ex) {
			throw DbHelper.abort(dbs, ex);
		}
	}



	/**
	 * Handles one received EnvioDTE file. It writes it to a temporary file, validates it against
	 * the schema, parses it and reads the SetDTE ID and the cover RUTs, then picks one outcome: an
	 * own envelope returns null; an invalid issuer RUT returns noSender; an invalid file is either
	 * rejected outright or recorded with state 1; a receiver RUT that is not the company is
	 * recorded with state 3; otherwise state 0 and each DTE is checked and stored. The caller owns
	 * the transaction.
	 */
	static ProcesoDteResult processEnvio(DbSession dbs, FileContent archivoXML, String carpetaDestino, boolean conEnvioXML, boolean enviarRespuesta, int idEnv) throws Exception{

		DocumentRecord drEmpPropia = CompanyInfoRepository.queryCompanyInfo(dbs);

		// Zero means no exchange email is configured and stops the process; only a positive id
		// loads the account used for responses.
		if(drEmpPropia.mailConfigId==0)
			throw new AppException("Indicar primero el E-MAIL de INTERCAMBIO de documentos electrónicos (opciones->predefinir->datos de la empresa)");
		EmailAccount configMail = null;
		if(drEmpPropia.mailConfigId>0)
			configMail = EmailAccountService.queryEmailAccount(dbs, drEmpPropia.mailConfigId);

		EnvioRecepcionData envio = new EnvioRecepcionData();

		envio.emailId=idEnv;
		envio.emailRemitente = carpetaDestino;
		envio.fechaRecibo = new DateValue();
		envio.horaRecibo = new SqlTime();
		// The original file name is captured before archivoXML.name is replaced with the temporary
		// file's name a few lines below.
		envio.nomArchivoOrig = archivoXML.name;
		// The random number keeps two envelopes received at the same timestamp from sharing a
		// temporary file name.
		int n = Util.randomInt(1000000);

		String nombreXML = new Timestamp().toFileName() + "__" + n + ".xml";

		// The response envelope starts with carpetaDestino as its destination, which the
		// FacturadorE lookup below may replace.
		ResponseEnvelope yfs = new ResponseEnvelope();
		yfs.rutResponde = dbs.companyRut;
		yfs.nombreContacto = drEmpPropia.xmlContactName;
		yfs.fonoContacto = drEmpPropia.xmlContactPhone;
		yfs.emailContacto = drEmpPropia.xmlContactEmail;
		yfs.destination= carpetaDestino;

		File archivoEsquema = new File(Util.baseDir, "EnvioDTE_v10.xsd");

		File fecibido = new File(Util.baseDir, nombreXML);
		// deleteOnExit removes the temporary file only when the JVM exits, so it stays on disk for
		// the whole process.
		fecibido.deleteOnExit();

		archivoXML.writeTo(fecibido);
		archivoXML.name = fecibido.getName();


		// The schema result is the first signal; a parse failure below also sets xmlValido to
		// false.
		boolean xmlValido = XmlReader.validate(fecibido, archivoEsquema);

		System.out.println("xmlValido 1o="+xmlValido);

		Document docSII = null;
		Namespace nsDoc = null;

		// When parsing fails, docSII stays null and the SetDTE lookup below fails inside its own
		// empty catch, leaving eSet and eCaratula null.
		try {
		    docSII = XmlReader.read(fecibido);
			nsDoc = docSII.getRootElement().getNamespace();
		}
		catch(Exception ex) {
			System.out.println(ex.getMessage());
			xmlValido = false;
		}

		System.out.println("xmlValido 2o="+xmlValido);

		Element eSet = null, eCaratula = null;
		try {
			eSet = docSII.getRootElement().getChild("SetDTE", nsDoc);
			eCaratula = eSet.getChild("Caratula", nsDoc);
		}
		catch(Exception ex) {
		}

		// Each cover field is read in its own catch, so a missing RutEmisor does not prevent
		// reading RutReceptor; the outer catch covers a null eSet when reading the ID.
		try {
			try {
				envio.issuerRut = eCaratula.getChild("RutEmisor", nsDoc).getText();
			}
			catch(Exception excep) {}

			try {
				envio.receiverRut = eCaratula.getChild("RutReceptor", nsDoc).getText();
			}
			catch(Exception excep) {}

			envio.issuerRut = Util.normalizeRut(envio.issuerRut);
			envio.receiverRut = Util.normalizeRut(envio.receiverRut);

			envio.setId = eSet.getAttributeValue("ID");

			// A SetDTE without an ID attribute yields an empty set id; otherwise the attribute is
			// sanitized before it is stored.
			if (envio.setId==null)
				envio.setId = "";
			else
				envio.setId = Util.sanitize(envio.setId);
		}
		catch(Exception ex) {
		}

		// An envelope whose issuer is the company itself is its own outgoing message; it returns
		// null before anything is stored or answered.
		if (envio.issuerRut.compareToIgnoreCase(drEmpPropia.rut)==0) {
			System.out.println("mensaje de salida propio!");
			return null;
		}

		yfs.rutRecibe = envio.issuerRut;

		// For a valid issuer RUT, the exchange email registered in FacturadorE (matched on the RUT
		// without dots or check digit) replaces carpetaDestino as the response destination.
		if(CodeValidator.isValidRut(envio.issuerRut)){
			String rutEmisorDTE = envio.issuerRut.substring(0, envio.issuerRut.indexOf("-")).replace(".", "");

			String emailReceptorAppao = DbHelper.queryString(dbs,"SELECT email FROM FacturadorE WHERE rutSinDV="+rutEmisorDTE);

			if(emailReceptorAppao!=null) {
				yfs.destination= emailReceptorAppao;
			}
		}


		// The single envelope detail is attached to the response before any branch, so every
		// stored response carries it with the issuer, receiver and set id.
		DetalleRespEnviosData dr = new DetalleRespEnviosData();
		dr.rutEmisorEnvio = envio.issuerRut;
		dr.receiverRut = envio.receiverRut;
		dr.envioDteId = envio.setId;


		yfs.details.add(dr);

		// Without a valid issuer RUT nothing is stored and no response is built; only noSender is
		// reported.
		if (!CodeValidator.isValidRut(envio.issuerRut)) {
			ProcesoDteResult pdr = new ProcesoDteResult();
			pdr.noSender = true;
			System.out.println("sin RUT remitente");
			return pdr;
		}

		if (!xmlValido) {

			ProcesoDteResult pdr = new ProcesoDteResult();

			// When conEnvioXML is false a schema failure is reported as schemaRejected and nothing
			// is stored; otherwise the rejection is recorded and answered.
			if (!conEnvioXML) {
				pdr.schemaRejected = true;
				System.out.println("rechazo total x schema");
				return pdr;
			}

			pdr.envio = envio;
			pdr.response = yfs;

			dr.state = 1;
			dr.stateText = "Envio Rechazado - Error de Schema";

			// With no email record (idEnv zero or negative) a placeholder EmailData dated today is
			// saved, and its id links the envio; the same step repeats in the other recording
			// branches.
			envio.emailId=idEnv;
			if(idEnv<=0){
				EmailData ccc=new EmailData();
				ccc. fechaEmail=new DateValue();
				ccc. fechaCarga=new DateValue();
				envio.emailId=EmailReceiptProcessor.saveEmailRecibido(dbs, ccc);
			}

			EmailReceiptProcessor.saveEnvioRecibido(dbs, envio);


			// envio.id is read only after saveEnvioRecibido, and it links the response detail to
			// the stored envio.
			dr.envioId = envio.id;

			// The response is inserted before the envelope is built, since yfs.id and yfs.fhFirma
			// are read afterwards to name the XML reference and the file.
			RespuestaEnviosStore.insertRespuestaEnvios(dbs, yfs);

			// The rejection is answered only when enviarRespuesta is set and an account exists,
			// and it is mailed only when the destination passes the email check.
			if(enviarRespuesta && configMail!=null) {
					byte[] archivoRespXML = DteServicio.generarSobreDte(dbs, RespuestaEnviosStore.buildResultadoXml(dbs, yfs), "R"+yfs.id+"","RespuestaDTE","RespuestaEnvioDTE_v10.xsd", 1);

					File f2 = new File(envioAckPath(dbs,yfs.id, yfs.fhFirma.toDate()));

					FileContent xmlWriter2 = new FileContent(archivoRespXML);
					xmlWriter2.writeTo(f2);

					if(CodeValidator.isValidEmail(yfs.destination))
						Mail.send(configMail, yfs.destination, "RespuestaEnvioDTE", drEmpPropia.name, f2);
			}


			return pdr;
		}


		if (envio.issuerRut.compareToIgnoreCase(drEmpPropia.rut)==0) {
			System.out.println("mensaje de salida propio!");
			return null;
		}

		// A receiver RUT other than the company's still stores the envio and its original XML, but
		// marks the envelope detail with state 3 and stores none of its documents.
		if (envio.receiverRut.compareToIgnoreCase(drEmpPropia.rut)!=0) {

			dr.state = 3;
			dr.stateText = "Envío Rechazado - RUT Receptor No Corresponde";

			envio.emailId=idEnv;
			if(idEnv<=0){
				EmailData ccc=new EmailData();
				ccc. fechaEmail=new DateValue();
				ccc. fechaCarga=new DateValue();
				envio.emailId=EmailReceiptProcessor.saveEmailRecibido(dbs, ccc);
			}
			EmailReceiptProcessor.saveEnvioRecibido(dbs, envio);

			// The stored file name depends on envio.id and the reception date, so it is built
			// after saveEnvioRecibido, and its base name is written back to the row.
			File f2 = new File(Util.baseDir, receivedEnvioPath(dbs,envio.id, envio.fechaRecibo));
			envio.fileName = f2.getName();
			DbHelper.execute(dbs,"UPDATE EnvioRecibido SET nomArchivo='"+envio.fileName+"' WHERE id="+envio.id);
			archivoXML.writeTo(f2);

			dr.envioId = envio.id;

			RespuestaEnviosStore.insertRespuestaEnvios(dbs, yfs);


			ProcesoDteResult pdr = new ProcesoDteResult();
			pdr.envio = envio;
			pdr.response = yfs;
			pdr.wrongReceiver = true;


			// This branch does not look at enviarRespuesta; it answers whenever an account is
			// configured.
			if(configMail!=null){
					byte[] archivoRespXML = DteServicio.generarSobreDte(dbs, RespuestaEnviosStore.buildResultadoXml(dbs, yfs), "R"+yfs.id+"","RespuestaDTE","RespuestaEnvioDTE_v10.xsd", 1);

					FileContent r2 = new FileContent(archivoRespXML);

					f2 = new File(envioAckPath(dbs,yfs.id, yfs.fhFirma.toDate()));
					r2.writeTo(f2);
					if(CodeValidator.isValidEmail(yfs.destination))
						Mail.send(configMail, yfs.destination, "RespuestaEnvioDTE", drEmpPropia.name, f2);
			}
			return pdr;
		}

		// Past every envelope-level check, the envelope is accepted and each DTE is judged on its
		// own below.
		dr.state = 0;
		dr.stateText = "Envio Recibido Conforme";


	    System.out.println("envío recibido aki222");
		envio.emailId=idEnv;
		if(idEnv<=0){
			EmailData ccc=new EmailData();
			ccc. fechaEmail=new DateValue();
			ccc. fechaCarga=new DateValue();
			envio.emailId=EmailReceiptProcessor.saveEmailRecibido(dbs, ccc);
		}
		EmailReceiptProcessor.saveEnvioRecibido(dbs, envio);



		// The original XML is kept under the received-files path for the envio, and its name is
		// stored on the EnvioRecibido row.
		File f = new File(Util.baseDir, receivedEnvioPath(dbs,envio.id, envio.fechaRecibo));
		envio.fileName = f.getName();
		DbHelper.execute(dbs,"UPDATE EnvioRecibido SET nomArchivo='"+envio.fileName+"' WHERE id="+envio.id);
		archivoXML.writeTo(f);

		dr.envioId = envio.id;

		Vector vtd = new Vector();

		// An envelope with no DTE element throws, which makes receiveEnvio abort the envio rows
		// written above, although the copied file stays on disk.
		List eListaDocs = XmlReader.findAll(eSet, "DTE", nsDoc);
		if (eListaDocs.size()==0)
			throw new AppException("No tiene documentos");

		int idClienteProvNuevo = -1;

		for (int i=0; i<eListaDocs.size(); i++) {
	     	Element et = (Element)eListaDocs.get(i);

		    TaxDocument td = new TaxDocument();

			// Same Documento-then-Liquidacion fallback as readDocument.
			Element edoc = et.getChild("Documento", nsDoc);
			if (edoc==null)
				edoc = et.getChild("Liquidacion",nsDoc);

        	td.loadFrom(edoc);

        	// The document is normalized before its number, type, dates, totals and RUTs are
        	// copied into its status.
        	td.normalize();


        	DocumentStatus sd = new DocumentStatus();
        	sd.folio = td.numero;
        	sd.type = td.tipo;
        	sd.issueDate = td.fechaEmision;
        	sd.totalAmount = td.totales.monto.longValue();
        	sd.issuerRut = td.emisor.rut;
        	sd.receiverRut = td.receptor.rut;

        	sd.state = 0;
        	sd.stateText = "DTE Recibido Conforme";

			boolean errorRecep=false;
			// esSoloDesc is true only for the five type families listed; any other type ends at
			// state 99 if it passes the earlier checks.
			boolean esSoloDesc=DocumentType.isInvoice(td.tipo)||DocumentType.isGuide(td.tipo)
				||DocumentType.isCustomerSide(td.tipo)||
				DocumentType.isCreditNote(td.tipo)||
				DocumentType.isDebitNote(td.tipo);

			// The receiver check comes first, so a DTE whose receiver and issuer both fail is
			// reported with state 3, not 2; the issuer is compared with the envelope's issuer, not
			// with the company.
			if(Util.normalizeRut(td.receptor.rut).compareToIgnoreCase(dbs.companyRut)!=0){
				errorRecep=true;
	        	sd.state = 3;
	        	sd.stateText = "DTE No Recibido - Error en RUT Receptor";
			}
			else if(Util.normalizeRut(td.emisor.rut).compareToIgnoreCase(Util.normalizeRut(envio.issuerRut))!=0){
				errorRecep=true;
	        	sd.state = 2;
	        	sd.stateText = "DTE No Recibido - Error en RUT Emisor";
	        }

			int idProveedor = -1;
			int idCliente = -1;

			// Duplicates are looked up only for documents that passed the RUT checks. Sales-side
			// types search FacturaCV rows loaded from XML for the issuer's client, and others
			// search purchase documents loaded from XML for the issuer's supplier; in both cases
			// only a record with archived XML counts. An existing CasiDte with the same folio,
			// type and issuer is also a duplicate.
			if(!errorRecep) {
				boolean repetido=false;
				//ver si está repetido
				if(DocumentType.isCustomerSide(sd.type)){
					td.idCliente=ClienteServicio.buscarIdPorRut(dbs,Util.normalizeRut(envio.issuerRut));
					if(td.idCliente!=-1){
						//debe ver que no se haya cargado del xml (podría haberse cargado en forma manual..)
						String sql="SELECT idDoc FROM FacturaCV WHERE numero="+td.numero+" AND tipo="+td.tipo+" AND idCliente="+td.idCliente+" AND cargadoDeXML=1";

						// A positive idDoc means a matching sales document loaded from XML exists,
						// which counts as a duplicate only if its received XML is archived.
						int idDoc=DbHelper.queryInt(dbs,sql);
						if(idDoc>0){
							if(ArchiveStore.existsDteRecibidoVenta(dbs,idDoc)){
								repetido=true;
							}
						}
					}

					if(!repetido)
						repetido=CasiDteDao.existsCasiDte(dbs, sd.folio, sd.type, sd.issuerRut);
				}
				else{
					td.idProveedor=ProveedorDao.findIdByRut(dbs,Util.normalizeRut(envio.issuerRut));

					if(td.idProveedor!=-1){
						DocumentRef dr3=DteImporter.queryPurchaseDocumentByKey(dbs,td.numero, td.tipo, td.idProveedor);

						if(dr3!=null){
							//ver q no se haya cargado xml
							String sql="SELECT cargadoDeXML FROM "+DteImporter.getPurchaseDocName(dr3.tipo)+" WHERE numero="+dr3.numero+" AND tipo="+dr3.tipo+" AND idProveedor="+dr3.idProveedor;
							// The purchase table name comes from the found document's type, and
							// only a cargadoDeXML of 1 leads to the archive check.
							int cargadoDeXML=DbHelper.queryInt(dbs,sql);

							if(cargadoDeXML==1){
								if(ArchiveStore.existsDteRecibidoCompra(dbs,dr3.idDoc))
									repetido=true;
							}
						}
					}
					if(!repetido)
						repetido=CasiDteDao.existsCasiDte(dbs, sd.folio, sd.type, sd.issuerRut);

				}


				if(repetido){
	            	sd.state = 4;
	            	sd.stateText = "DTE No Recibido - DTE Repetido";
				}
			}

			// The type check applies only to documents still at state 0, so an earlier RUT error
			// or duplicate keeps its own code.
			if(sd.state==0 && (!esSoloDesc || !DocumentType.isSupported(td.tipo))){
	        	sd.state = 99;
	        	sd.stateText = "DTE No Recibido - tipo DTE no reconocido";
			}


			// Only state-0 documents get a CasiDte row, an envio detail and archived XML; rejected
			// ones appear solely as statuses in the response.
			if (sd.state==0) {
		    	CasiDte cd = new CasiDte(td);

		       	CasiDteDao.insertCasiDte(dbs, cd);

	        	DetalleEnvioRecibido ded = new DetalleEnvioRecibido();
				ded.idEnvio = envio.id;
				// The new CasiDte id goes to both the detail row and the status, so the response
				// and the stored detail point to the same document.
				sd.idCasiDTE = ded.idCasiDTE = cd.id;
	        	ded.codEstadoXML = sd.state;
	        	ded.glosaEstadoXML = sd.stateText;

				envio.detalles.add(ded);

		       	EmailReceiptProcessor.saveDetalleEnvio(dbs, ded);


	           	vtd.add(td);

				// The first SignatureValue inside the DTE element is normalized and stored
				// alongside the archived XML.
				String firma=XmlReader.findFirst(et,"SignatureValue").getTextTrim();
				firma=Base64Text.normalize(firma);

				// Non-sales types are archived as purchase DTEs and sales-side types as sales
				// DTEs, both keyed by the CasiDte id.
				if(!DocumentType.isCustomerSide(cd.tipoDoc))
					ArchiveStore.saveDteRecibidoCompra(dbs, cd.id, 0, XmlReader.toBytes(et, "ISO-8859-1"), firma);
				else
					ArchiveStore.saveDteRecibidoVenta(dbs, cd.id, 0, XmlReader.toBytes(et, "ISO-8859-1"), firma);

			}


			// Every DTE, accepted or rejected, adds its status to the one envelope detail.
			dr.documentos.add(sd);
		}


		ProcesoDteResult pdr = new ProcesoDteResult();
		pdr.envio = envio;
		pdr.response = yfs;


	   	// After prepare, a detail with no document statuses means nothing is answered: no response
	   	// row, no file and no mail.
	   	if (yfs.details.size()>0) {

			yfs.prepare();

			DetalleRespEnviosData dre = (DetalleRespEnviosData)yfs.details.get(0);

			if (dre.documentos.size()==0) {
				//nada que enviar
				pdr.nothingToSend = true;
				return pdr;
			}
		}

		// The accepted-envelope response is inserted, wrapped, and written under Util.baseDir
		// before the delivery choice.
		RespuestaEnviosStore.insertRespuestaEnvios(dbs, yfs);

        byte[] archivoRespXML = DteServicio.generarSobreDte(dbs, RespuestaEnviosStore.buildResultadoXml(dbs, yfs), "R"+yfs.id+"","RespuestaDTE","RespuestaEnvioDTE_v10.xsd", 1);

	    FileContent r2 = new FileContent(archivoRespXML);

        f = new File(Util.baseDir, envioAckPath(dbs,yfs.id, yfs.fhFirma.toDate()));
		r2.writeTo(f);

		// Without enviarRespuesta the response file is opened locally through UtilI.open and not
		// mailed.
		if (!enviarRespuesta) {
			UtilI.open(f);
			return pdr;
		}


		// An invalid destination address skips the mail without any error, and the result is
		// returned either way.
		if(CodeValidator.isValidEmail(yfs.destination))
			Mail.send(configMail, yfs.destination, "RespuestaEnvioDTE", drEmpPropia.name, f);


		return pdr;
	}


	/**
	 * Relative path of a sent envelope-response file, e.g. id 7 gives datos, emp_ plus the company
	 * RUT, archivos_enviados, envios_acuseXML and then env_acuseXML_id7_d followed by the date
	 * text, joined with File.separator.
	 */
	static String envioAckPath(DbSession dbs, int id, DateValue dvd) {

		String als = "datos" +File.separator+
					"emp_"+dbs.companyRut+File.separator+
					"archivos_enviados"+File.separator+
					"envios_acuseXML"+File.separator+
					"env_acuseXML_id"+id+
					"_d"+dvd.toFileString()+
					".xml";

		return als;
	}




	/**
	 * Same layout as envioAckPath, under envios_acuse19983 with env_acuse19983_id prefixing the
	 * id.
	 */
	static String receiptPath(DbSession dbs, int id, DateValue dvd) {

		String als = "datos" +File.separator+
					"emp_"+dbs.companyRut+File.separator+
					"archivos_enviados"+File.separator+
					"envios_acuse19983"+File.separator+
					"env_acuse19983_id"+id+
					"_d"+dvd.toFileString()+
					".xml";

		return als;
	}


	/**
	 * Same layout as envioAckPath, under envios_acepCom with env_acepCom_id prefixing the id.
	 */
	static String acceptancePath(DbSession dbs, int id, DateValue dvd) {

		String als = "datos" +File.separator+
					"emp_"+dbs.companyRut+File.separator+
					"archivos_enviados"+File.separator+
					"envios_acepCom"+File.separator+
					"env_acepCom_id"+id+
					"_d"+dvd.toFileString()+
					".xml";

		return als;
	}





	/**
	 * Same layout, but under archivos_recibidos and recibos_doc, with rec_envioDTE_id prefixing
	 * the received envio's id.
	 */
	static String receivedEnvioPath(DbSession dbs, int id, DateValue dvd) {
		String als = "datos" +File.separator+
					"emp_"+dbs.companyRut+File.separator+
					"archivos_recibidos"+File.separator+
					"recibos_doc"+File.separator+
					"rec_envioDTE_id"+id+
					"_d"+dvd.toFileString()+
					".xml";

		return als;
	}





    /**
     * In one transaction, stores a commercial-acceptance response for a received document, writes
     * and mails it, and reconciles the document when the first detail's codEstado is 1.
     * acceptance.detalles must start with a CommercialResult, and the almost-DTE must belong to a
     * stored envio, since its issuer and id are copied into the response.
     */
    public ProcesoDteResult sendAcceptance(DbSession dbs, int idCasiDte, TaxDocument doc, AcceptanceSet acceptance) throws AppException{
		try {
			DbHelper.beginTransaction(dbs);

			doc.normalize();
			acceptance.prepare();

			DocumentRecord drEmpPropia = CompanyInfoRepository.queryCompanyInfo(dbs);

			if(drEmpPropia.mailConfigId==0)
				throw new AppException("En los datos de su empresa debe indicar el E-mail de intercambio electrónico");


			File f = null;

			EmailAccount configMail = null;
			// Unlike sendReceiptMail, any non-zero config id is loaded here.
			configMail = EmailAccountService.queryEmailAccount(dbs, drEmpPropia.mailConfigId);

			acceptance.rutResponde = dbs.companyRut;


			EnvioRecepcionData envio = findEnvio(dbs, idCasiDte);

			acceptance.rutRecibe = envio.issuerRut;
			acceptance.fhFirma = new Timestamp();
			CommercialResult dr = (CommercialResult)acceptance.detalles.get(0);
			dr.idEnvioRecibido = envio.id;
	        dr.monto = doc.totales.monto.longValue();
			dr.issuerRut = doc.emisor.rut;
			dr.receiverRut = doc.receptor.rut;
			dr.idCasiDTE = idCasiDte;
			// The supplier's exchange email is tried first and the client's second; when both are
			// null, acceptance.email keeps whatever the caller set.
			String mailProveedor = ProveedorDao.queryXmlExchangeEmailByRut(dbs, doc.emisor.rut);
			if(mailProveedor==null)
					mailProveedor = ClienteServicio.consultarEmailIntercambioPorRut(dbs, doc.emisor.rut);

			if(mailProveedor!=null)
				acceptance.email = mailProveedor;


			RespuestaDteStore.insertRespuestaDtes(dbs, acceptance);

			// acceptance.id and fhFirma are read only after the insert and build the XML reference
			// and the file path.
			byte[] archivoRespXML = DteServicio.generarSobreDte(dbs, RespuestaDteStore.buildResultadoXml(dbs, acceptance), "R"+acceptance.id+"","RespuestaDTE","RespuestaEnvioDTE_v10.xsd", 1);


			FileContent r2 = new FileContent(archivoRespXML);
			f = new File(Util.baseDir, acceptancePath(dbs,acceptance.id, acceptance.fhFirma.toDate()));
			r2.writeTo(f);

			Mail.send(configMail, acceptance.email, "RespuestaDTE", drEmpPropia.name, f);

			ProcesoDteResult pdr = new ProcesoDteResult();
			pdr.envio = envio;
			pdr.responseXml = archivoRespXML;

			// The caller sets codEstado; only the value 1 triggers reconciliation, after the mail
			// has been sent.
			if(dr.codEstado==1){
				DteReceptionService.reconcileDocument(dbs, doc);
			}

			DbHelper.commit(dbs);

			return pdr;
		}
		catch (Exception ex) {
			throw DbHelper.abort(dbs, ex);
		}

	}


	/**
	 * Reconciles a stored almost-DTE: loads it through readDocument, normalizes it and runs
	 * reconcileDocument in one transaction.
	 */
	public ReceptionResult reconcileStored(DbSession dbs, int idCasiDte) throws AppException{
		try {
			DbHelper.beginTransaction(dbs);

			TaxDocument doc = DteReceptionService.readDocument(dbs, idCasiDte);

			doc.normalize();

			ReceptionResult rr = reconcileDocument(dbs, doc);

			DbHelper.commit(dbs);

			return rr;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw DbHelper.abort(dbs, ex);
		}
	}


	/**
	 * Same as reconcileStored, for a document the caller already holds; normalize changes that
	 * object.
	 */
	public ReceptionResult reconcile(DbSession dbs, TaxDocument doc) throws AppException{
		try {
			DbHelper.beginTransaction(dbs);

			doc.normalize();

			ReceptionResult rr = reconcileDocument(dbs, doc);

			DbHelper.commit(dbs);

			return rr;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw DbHelper.abort(dbs, ex);
		}
	}



	/**
	 * Matches a received document to a purchase or sales record and reports the result in rr.code.
	 * A record found with state 0 whose data differs even when the afecto/exento split is ignored
	 * gives 5. A state-0 record with a stored almost-DTE gets its tax and retention rows replaced
	 * when it differs, the archive and envio detail linked, and 3. A record in any other state
	 * gives 2. With no record, a stored almost-DTE gives 1; otherwise 0.
	 */
	static ReceptionResult reconcileDocument(DbSession dbs, TaxDocument doc) throws Exception{
		ReceptionResult rr = new ReceptionResult();

		DocumentRef dr2 = null;


		if(!DocumentType.isCustomerSide(doc.tipo)){
			// A missing supplier id is looked up by issuer RUT, and a RUT with no supplier becomes
			// 0 rather than -1 before the purchase lookup.
			if(doc.idProveedor<=0){
				doc.idProveedor=ProveedorDao.findIdByRut(dbs, doc.emisor.rut);
				if(doc.idProveedor==-1)
					doc.idProveedor=0;
			}

			dr2 = DteImporter.queryPurchaseDocumentByKey(dbs,doc.numero, doc.tipo, doc.idProveedor);
		}
		else{
			if(doc.idCliente<=0){
				doc.idCliente=ClienteServicio.buscarIdPorRut(dbs, doc.emisor.rut);
				if(doc.idCliente==-1)
					doc.idCliente=0;
			}

			// Sales-side documents are located by number, type and client id and then loaded by
			// the id that query returns.
			dr2 = DteImporter.loadSalesDocument(dbs, DteImporter.queryDocumentIdByType(dbs,doc.numero, doc.tipo, doc.idCliente));
		}


		if (dr2 != null) {
			TaxDocument doc2=null;
			// The full document is loaded so that its state, idDoc, idLibro and totals can be
			// compared and reused below.
			if(!DocumentType.isCustomerSide(dr2.tipo))
				doc2 = (TaxDocument)DteServicio.cargarDocumentosCompra(dbs , new Vector(List.of(dr2))).get(0);
			else
				doc2 = PurchaseInvoiceDao.loadByDocId(dbs , dr2.idDoc);

			// Only a record in state 0 is updated or linked; any other state goes straight to code
			// 2.
			if(doc2.state==0){
				if(!sameDocument(dbs, doc, doc2)){
					// The strict comparison failed, so it is repeated with the afecto/exento split
					// ignored; differing there as well ends with code 5 and no changes.
					if(!compareDocuments(dbs, doc,doc2, true)){
						rr.code=5;
						return rr;
					}

					// Taxes are prepared before being copied, and the tables are chosen by the
					// first predicate that matches, in the order invoice, credit note, debit note,
					// guide, sales side.
					doc.prepareTaxes();
					if(DocumentType.isInvoice(dr2.tipo)){
					 	// Existing tax and retention rows of the record are deleted first, so the
					 	// inserts below fully replace them.
					 	DbHelper.execute(dbs,"DELETE FROM ImpDocFC WHERE nDoc="+dr2.numero+" AND tipoDoc="+dr2.tipo+" AND idProveedor="+dr2.idProveedor);
					 	DbHelper.execute(dbs,"DELETE FROM RetDocFC WHERE nDoc="+dr2.numero+" AND tipoDoc="+dr2.tipo+" AND idProveedor="+dr2.idProveedor);

						// Each tax is a copy whose own nDoc, tipoDoc and idProveedor key the row;
						// taxId is replaced only when a tax with that SII code exists, otherwise
						// the copied value stays.
						for(int n=0; n<doc.totales.impuestos.size(); n++){
							DocTax it=doc.totales.impuestos.get(n).copy();

							Impuesto im=TaxDataAccess.loadTaxByCode(dbs,it.codigoSII);
							if(im!=null)
							 	it.taxId=im.id;

							String sql="INSERT INTO ImpDocFC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, monto, porcentaje) VALUES ("+it.nDoc+", "+it.tipoDoc+", "+it.idProveedor+", "+SqlFormat.formatId(it.taxId)+", '"+it.codigoSII+"', "+it.monto+", "+it.porcentaje+")";
							DbHelper.execute(dbs,sql);
						}

						// Retentions go to RetDocFC the same way, storing the retention id in the
						// idImpuesto column when a retention with that SII code is found.
						for(int n=0; n<doc.totales.retenciones.size(); n++){
							CreditNoteRetention ret=doc.totales.retenciones.get(n).copy();

							Retencion re=RetencionDao.findRetencionByCodigo(dbs,ret.siiCode);
							if(re!=null)
							 	ret.retentionId=re.id;

							String sql="INSERT INTO RetDocFC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, monto, porcentaje) VALUES ("+ret.docNumber+", "+ret.docType+", "+ret.supplierId+", "+SqlFormat.formatId(ret.retentionId)+", '"+ret.siiCode+"', "+ret.amount+", "+ret.rate+")";
							DbHelper.execute(dbs,sql);
						}
					}
					else if(DocumentType.isCreditNote(dr2.tipo)){
					 	// Same delete-then-insert replacement for credit notes, in ImpDocNCC and
					 	// RetDocNCC.
					 	DbHelper.execute(dbs,"DELETE FROM ImpDocNCC WHERE nDoc="+dr2.numero+" AND tipoDoc="+dr2.tipo+" AND idProveedor="+dr2.idProveedor);
					 	DbHelper.execute(dbs,"DELETE FROM RetDocNCC WHERE nDoc="+dr2.numero+" AND tipoDoc="+dr2.tipo+" AND idProveedor="+dr2.idProveedor);

						for(int n=0; n<doc.totales.impuestos.size(); n++){
							DocTax it=doc.totales.impuestos.get(n).copy();

							Impuesto im=TaxDataAccess.loadTaxByCode(dbs,it.codigoSII);
							if(im!=null)
							 	it.taxId=im.id;

							String sql="INSERT INTO ImpDocNCC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, monto, porcentaje) VALUES ("+it.nDoc+", "+it.tipoDoc+", "+it.idProveedor+", "+SqlFormat.formatId(it.taxId)+", '"+it.codigoSII+"', "+it.monto+", "+it.porcentaje+")";
							DbHelper.execute(dbs,sql);
						}

						for(int n=0; n<doc.totales.retenciones.size(); n++){
							CreditNoteRetention ret=doc.totales.retenciones.get(n).copy();

							Retencion re=RetencionDao.findRetencionByCodigo(dbs,ret.siiCode);
							if(re!=null)
							 	ret.retentionId=re.id;

							String sql="INSERT INTO RetDocNCC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, monto, porcentaje) VALUES ("+ret.docNumber+", "+ret.docType+", "+ret.supplierId+", "+SqlFormat.formatId(ret.retentionId)+", '"+ret.siiCode+"', "+ret.amount+", "+ret.rate+")";
							DbHelper.execute(dbs,sql);
						}
					}
					else if(DocumentType.isDebitNote(dr2.tipo)){
					 	// Same replacement for debit notes, in ImpDocNDC and RetDocNDC.
					 	DbHelper.execute(dbs,"DELETE FROM ImpDocNDC WHERE nDoc="+dr2.numero+" AND tipoDoc="+dr2.tipo+" AND idProveedor="+dr2.idProveedor);
					 	DbHelper.execute(dbs,"DELETE FROM RetDocNDC WHERE nDoc="+dr2.numero+" AND tipoDoc="+dr2.tipo+" AND idProveedor="+dr2.idProveedor);

						for(int n=0; n<doc.totales.impuestos.size(); n++){
							DocTax it=doc.totales.impuestos.get(n).copy();

							Impuesto im=TaxDataAccess.loadTaxByCode(dbs,it.codigoSII);
							if(im!=null)
							 	it.taxId=im.id;

							String sql="INSERT INTO ImpDocNDC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, monto, porcentaje) VALUES ("+it.nDoc+", "+it.tipoDoc+", "+it.idProveedor+", "+SqlFormat.formatId(it.taxId)+", '"+it.codigoSII+"', "+it.monto+", "+it.porcentaje+")";
							DbHelper.execute(dbs,sql);
						}

						for(int n=0; n<doc.totales.retenciones.size(); n++){
							CreditNoteRetention ret=doc.totales.retenciones.get(n).copy();

							Retencion re=RetencionDao.findRetencionByCodigo(dbs,ret.siiCode);
							if(re!=null)
							 	ret.retentionId=re.id;

							String sql="INSERT INTO RetDocNDC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, monto, porcentaje) VALUES ("+ret.docNumber+", "+ret.docType+", "+ret.supplierId+", "+SqlFormat.formatId(ret.retentionId)+", '"+ret.siiCode+"', "+ret.amount+", "+ret.rate+")";
							DbHelper.execute(dbs,sql);
						}
					}
					else if(DocumentType.isGuide(dr2.tipo)){
					 	// Same replacement for guides, in ImpDocNGC and RetDocNGC.
					 	DbHelper.execute(dbs,"DELETE FROM ImpDocNGC WHERE nDoc="+dr2.numero+" AND tipoDoc="+dr2.tipo+" AND idProveedor="+dr2.idProveedor);
					 	DbHelper.execute(dbs,"DELETE FROM RetDocNGC WHERE nDoc="+dr2.numero+" AND tipoDoc="+dr2.tipo+" AND idProveedor="+dr2.idProveedor);

						for(int n=0; n<doc.totales.impuestos.size(); n++){
							DocTax it=doc.totales.impuestos.get(n).copy();

							Impuesto im=TaxDataAccess.loadTaxByCode(dbs,it.codigoSII);
							if(im!=null)
							 	it.taxId=im.id;

							String sql="INSERT INTO ImpDocNGC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, monto, porcentaje) VALUES ("+it.nDoc+", "+it.tipoDoc+", "+it.idProveedor+", "+SqlFormat.formatId(it.taxId)+", '"+it.codigoSII+"', "+it.monto+", "+it.porcentaje+")";
							DbHelper.execute(dbs,sql);
						}

						for(int n=0; n<doc.totales.retenciones.size(); n++){
							CreditNoteRetention ret=doc.totales.retenciones.get(n).copy();

							Retencion re=RetencionDao.findRetencionByCodigo(dbs,ret.siiCode);
							if(re!=null)
							 	ret.retentionId=re.id;

							String sql="INSERT INTO RetDocNGC (nDoc, tipoDoc, idProveedor, idImpuesto, codigoSII, monto, porcentaje) VALUES ("+ret.docNumber+", "+ret.docType+", "+ret.supplierId+", "+SqlFormat.formatId(ret.retentionId)+", '"+ret.siiCode+"', "+ret.amount+", "+ret.rate+")";
							DbHelper.execute(dbs,sql);
						}
					}
					else if(DocumentType.isCustomerSide(dr2.tipo)){
					 	// Sales-side rows are keyed by client instead of supplier, using the
					 	// copies' idCliente and customerId.
					 	DbHelper.execute(dbs,"DELETE FROM ImpDocFCV WHERE nDoc="+dr2.numero+" AND tipoDoc="+dr2.tipo+" AND idCliente="+dr2.idCliente);
					 	DbHelper.execute(dbs,"DELETE FROM RetDocFCV WHERE nDoc="+dr2.numero+" AND tipoDoc="+dr2.tipo+" AND idCliente="+dr2.idCliente);

						for(int n=0; n<doc.totales.impuestos.size(); n++){
							DocTax it=doc.totales.impuestos.get(n).copy();

							Impuesto im=TaxDataAccess.loadTaxByCode(dbs,it.codigoSII);
							if(im!=null)
							 	it.taxId=im.id;

							String sql="INSERT INTO ImpDocFCV (nDoc, tipoDoc, idCliente, idImpuesto, codigoSII, monto, porcentaje) VALUES ("+it.nDoc+", "+it.tipoDoc+", "+it.idCliente+", "+SqlFormat.formatId(it.taxId)+", '"+it.codigoSII+"', "+it.monto+", "+it.porcentaje+")";
							DbHelper.execute(dbs,sql);
						}

						for(int n=0; n<doc.totales.retenciones.size(); n++){
							CreditNoteRetention ret=doc.totales.retenciones.get(n).copy();

							Retencion re=RetencionDao.findRetencionByCodigo(dbs,ret.siiCode);
							if(re!=null)
							 	ret.retentionId=re.id;

							String sql="INSERT INTO RetDocFCV (nDoc, tipoDoc, idCliente, idImpuesto, codigoSII, monto, porcentaje) VALUES ("+ret.docNumber+", "+ret.docType+", "+ret.customerId+", "+SqlFormat.formatId(ret.retentionId)+", '"+ret.siiCode+"', "+ret.amount+", "+ret.rate+")";
							DbHelper.execute(dbs,sql);
						}
					}


				}

				// The stored almost-DTE is found by number, type and issuer RUT; without one, the
				// record is left as it is and the method ends with code 0.
				CasiDte cd=CasiDteDao.findCasiDteByRut(dbs,doc.numero, doc.tipo, doc.emisor.rut);

				if(cd!=null){
					// Purchase types link through idDocC and sales-side types through idDocV, both
					// in the archived-file row and in the envio detail row.
					if(!DocumentType.isCustomerSide(doc.tipo))
						DbHelper.execute(dbs,"UPDATE ArchivoDTERecibido SET idDocC="+doc2.idDoc+" WHERE idCasiDTE="+cd.id);
					else
						DbHelper.execute(dbs,"UPDATE ArchivoDTERecibido SET idDocV="+doc2.idDoc+" WHERE idCasiDTE="+cd.id);


					if(!DocumentType.isCustomerSide(doc.tipo))
						DbHelper.execute(dbs,"UPDATE DetalleEnvioRecibido SET idDocC="+doc2.idDoc+" WHERE idCasiDTE="+cd.id);
					else
						DbHelper.execute(dbs,"UPDATE DetalleEnvioRecibido SET idDocV="+doc2.idDoc+" WHERE idCasiDTE="+cd.id);


					rr.code=3;

					// The ledger label comes from the sales book for sales-side types and from the
					// purchase book for others, except guides, which get none.
					if(DocumentType.isCustomerSide(doc.tipo))
						rr.ledgerEntry=BookQueries.describePeriodo(dbs, doc2.idLibro);

					else if(!DocumentType.isGuide(doc.tipo))
							rr.ledgerEntry=LibroCompraDb.getBookLabel(dbs, doc2.idLibro);


					return rr;
				}
			}
			else{
					// A record that is not in state 0 is only reported, with its ledger label
					// chosen the same way as for code 3.
					rr.code=2;

					if(DocumentType.isCustomerSide(doc.tipo))
						rr.ledgerEntry=BookQueries.describePeriodo(dbs, doc2.idLibro);
					else if(!DocumentType.isGuide(doc.tipo)){
						rr.ledgerEntry=LibroCompraDb.getBookLabel(dbs, doc2.idLibro);
					}


					return rr;
			}
		}
		else {
			CasiDte cd = CasiDteDao.findCasiDteByRut(dbs, doc.numero, doc.tipo, doc.emisor.rut);
			if (cd!=null) {
				// The stored copy is read so that its idLibro can supply the ledger label.
				TaxDocument doc2 = readDocument(dbs, cd.id);

				rr.code = 1;

				if(DocumentType.isCustomerSide(doc.tipo))
					rr.ledgerEntry=BookQueries.describePeriodo(dbs, doc2.idLibro);
				else if(!DocumentType.isGuide(doc.tipo))
						rr.ledgerEntry=LibroCompraDb.getBookLabel(dbs, doc2.idLibro);

				return rr;
			}
			else rr.code = 0;

			return rr;
		}
		// Reached only when a state-0 record has no stored almost-DTE to link.
		rr.code = 0;

		return rr;
	}




	/**
	 * Strict comparison: the afecto/exento split must match as well.
	 */
	static boolean sameDocument(DbSession dbs, TaxDocument doc1, TaxDocument doc2) {
		return DteReceptionService.compareDocuments(dbs, doc1, doc2, false);
	}


	/**
	 * Documents match only when number, type and emission date are equal and the totals match
	 * under the given flag; e.g. the same folio and type with a different date is false whatever
	 * the totals are.
	 */
	static boolean compareDocuments(DbSession dbs, TaxDocument doc1, TaxDocument doc2, boolean nofijarse_afecExen) {

		if(doc1.numero==doc2.numero && doc1.tipo==doc2.tipo) {
			if (doc1.fechaEmision.compareTo(doc2.fechaEmision)==0) {

				if(!doc1.totales.matches(doc2.totales,nofijarse_afecExen))
					return false;

				return true;
			}
		}

		return false;

	}


	//Recepcion Estado Envio
	static boolean processEnvioResponse(DbSession dbs, FileContent archivoXMLRespuesta, Document doc, int idEmailXMLRecibido) throws Exception{

		// Handles a response to the company's own envelopes. It returns false, storing nothing,
		// when a response with the same signing time and digest exists or when any RecepcionEnvio
		// names the company as receiver. Otherwise it stores one detail per RecepcionEnvio with
		// its RecepcionDTE statuses, adds statuses for sent documents the response left out, and
		// updates DetalleEnvioHecho for each matched own document.
		Element raiz = doc.getRootElement();
		Namespace ns = raiz.getNamespace();
		Element eresul = raiz.getChild("Resultado",ns);
		Element ecar = eresul.getChild("Caratula",ns);

		ResponseEnvelope yfs = new ResponseEnvelope();
		yfs.idEmailRecibido = idEmailXMLRecibido;
		// The first DigestValue in the whole document is normalized and, together with the signing
		// time, identifies a repeated response.
		yfs.digest = XmlReader.findFirst(raiz,"DigestValue").getText();
		yfs.digest = Base64Text.normalize(yfs.digest);
		yfs.rutResponde = Util.normalizeRut(ecar.getChildTextTrim("RutResponde", ns));
		yfs.rutRecibe = Util.normalizeRut(ecar.getChildTextTrim("RutRecibe", ns));
		yfs.nombreContacto = XmlReader.readText(ecar.getChild("NmbContacto", ns));
		yfs.fonoContacto = XmlReader.readText(ecar.getChild("FonoContacto", ns));
		yfs.emailContacto = XmlReader.readText(ecar.getChild("MailContacto", ns));
		yfs.fhFirma = Timestamp.parse(ecar.getChildTextTrim("TmstFirmaResp", ns));
		yfs.idExtRespuesta = XmlReader.readNumber(ecar.getChild("IdRespuesta", ns));


		String sql="SELECT id FROM RespuestaEnviosRec WHERE fhFirma="+yfs.fhFirma.toSqlValue()+" AND digest='"+Util.sanitize(yfs.digest)+"'";
		int idExistente=DbHelper.queryInt(dbs,sql);
		if(idExistente>0)
			return false;


		List resultados = XmlReader.findAll(eresul, "RecepcionEnvio", ns);
		for (int i=0; i<resultados.size(); i++) {
			Element re = (Element)resultados.get(i);

			DetalleRespEnviosData or = new DetalleRespEnviosData();

			or.nomArchivoEnv = XmlReader.readText(re.getChild("NmbEnvio", ns));
			or.fhRecepEnv = XmlReader.readTimestamp(re.getChild("FchRecep", ns));
			or.envioDteId = XmlReader.readText(re.getChild("EnvioDTEID", ns)).trim();
			or.digestEnvio = XmlReader.readText(re.getChild("Digest", ns));
			or.envioCode = XmlReader.readNumber(re.getChild("CodEnvio", ns));
			or.state = Integer.parseInt(re.getChildText("EstadoRecepEnv", ns));
			or.stateText = re.getChildText("RecepEnvGlosa", ns);
			or.rutEmisorEnvio = XmlReader.readText(re.getChild("RutEmisor", ns));
			or.receiverRut = XmlReader.readText(re.getChild("RutReceptor", ns));

			// Returning inside the loop means a single RecepcionEnvio aimed at the company
			// discards the whole response before anything is inserted.
			if(Util.normalizeRut(or.receiverRut).equalsIgnoreCase(dbs.companyRut))
				return false;

			// The DTE count is read from the response's Caratula, so every detail gets the same
			// value.
			or.dteCount = XmlReader.readInt(ecar.getChild("NroDTE", ns));

			List recepciones = XmlReader.findAll(re, "RecepcionDTE", ns);
			for (int j=0; j<recepciones.size(); j++) {
				Element rd = (Element)recepciones.get(j);

				DocumentStatus sd = new DocumentStatus();

				// parseInt throws on a missing or non-numeric EstadoRecepDTE, which ends the
				// method with an exception.
				sd.state = Integer.parseInt(rd.getChildText("EstadoRecepDTE", ns));
				sd.stateText = rd.getChildText("RecepDTEGlosa", ns);
				sd.issuerRut = Util.normalizeRut(rd.getChildText("RUTEmisor", ns));
				sd.receiverRut = Util.normalizeRut(rd.getChildText("RUTRecep", ns));
				sd.folio = XmlReader.readNumber(rd.getChild("Folio", ns));
				sd.type = XmlReader.readInt(rd.getChild("TipoDTE", ns));
				sd.issueDate = XmlReader.readDate(rd.getChild("FchEmis", ns));
				sd.totalAmount = XmlReader.readNumber(rd.getChild("MntTotal", ns));

				or.documentos.add(sd);
			}

			yfs.details.add(or);
		}

		//completar los que falten....
		for (int i=0; i<yfs.details.size(); i++) {
			DetalleRespEnviosData sr = (DetalleRespEnviosData)yfs.details.get(i);

			facturacion.ent.EnvioCliente gi=null;

			System.out.println(sr.envioCode);
			System.out.println(sr.envioDteId);

			// The own envio id is taken from the characters after the first six of EnvioDTEID, but
			// only when there are more than six and CodeValidator.isNumber accepts them.
			if (sr.envioDteId.length()>6&&CodeValidator.isNumber(sr.envioDteId.substring(6),1))
				gi = ClientSender.readEnvio(dbs, Integer.parseInt(sr.envioDteId.substring(6)));

			if (gi!=null) {

				// Documents are added only when the Caratula count is 0 or equals the number of
				// documents that envio sent, so a partial count adds nothing.
				if((sr.dteCount==0) || (sr.dteCount==gi.detalles.size()) ){
					System.out.println("entró");
					for(int k=0;k<gi.detalles.size();k++) {
						DetalleEnvioCliente ej = gi.detalles.get(k);
						DocumentRef dr2 = null;
						// Each sent detail is loaded as a sales document when idDocV is positive
						// and as a purchase document otherwise.
						if(ej.idDocV>0)
						 	dr2 = DteImporter.loadSalesDocument(dbs, ej.idDocV);
						else
							dr2 = DteImporter.queryPurchaseDocument(dbs, ej.idDocC);

						boolean yaEsta=false;
						// A sent document already present in the response, by type and folio, is
						// not added again.
						for(int p=0;p<sr.documentos.size()&&!yaEsta;p++){
							DocumentStatus ds=(DocumentStatus)sr.documentos.get(p);

							if(ds.type==dr2.tipo && ds.folio==dr2.numero){
								yaEsta=true;
								break;
							}
						}

						System.out.println("yaEsta="+yaEsta);

						if(!yaEsta){
							DocumentStatus ds=new DocumentStatus();

							// A synthesized status takes 100 when the envelope state is above 0,
							// with the envelope code in its text, and 0 otherwise.
							if(sr.state>0){
								ds.state = 100;
								ds.stateText = "Envío rechazado c/código "+sr.state;
							}
							else{
								ds.state = 0;
								ds.stateText = "Envío recibido OK";
							}

							System.out.println("sd.glosaEstado="+ds.stateText);

							ds.issueDate=dr2.fecha;
							ds.folio=dr2.numero;
							ds.type=dr2.tipo;

							if(ej.idDocV>0)
								 ds.idDocV=dr2.idDoc;
							else
								ds.idDocC=dr2.idDoc;

							ds.totalAmount = dr2.monto.longValue();
							// The responder is the receiver of the original documents, so the
							// issuer is taken from rutRecibe and the receiver from rutResponde.
							ds.issuerRut= yfs.rutRecibe;
							ds.receiverRut= yfs.rutResponde;

							sr.documentos.add(ds);
						}
					}
				}
			}
		}



		// The ids and item numbers used by the updates below are read after this insert.
		RespuestaEnviosRecStore.insertRespuestaEnviosRec(dbs, yfs);

		for (int i=0; i<yfs.details.size(); i++) {
			DetalleRespEnviosData dr = (DetalleRespEnviosData)yfs.details.get(i);

			for (int j=0; j<dr.documentos.size(); j++) {
				DocumentStatus sd = (DocumentStatus)dr.documentos.get(j);

				// Only non-sales-side types are matched to own documents, by folio and type, and a
				// document whose receiver RUT differs from the status is skipped.
				if(DocumentType.isCustomerSide(sd.type))
					continue;

				TaxDocument doc2 = DteServicio.cargarDocumentoTimbre(dbs,sd.folio, sd.type);

				if (doc2==null)
					continue;

				if (!doc2.receptor.rut.equalsIgnoreCase(sd.receiverRut)) {
					System.out.println("drr="+doc2.receptor.rut+"  srr="+sd.receiverRut);
					continue;
				}

				DbHelper.execute(dbs,"UPDATE SubDetalleRespEnviosRec SET idDocV="+doc2.idDoc+" WHERE idRespuesta="+yfs.id+" AND nItem="+dr.nItem+" AND nSubItem="+sd.nSubItem);



				boolean eiar=true;

				// A state 4 does not overwrite a detail that already has a code other than -1;
				// e.g. an existing code 0 stays 0, while -1 becomes 4.
				if(sd.state==4 && DbHelper.exists(dbs,"SELECT codEstadoXML FROM DetalleEnvioHecho WHERE idDocV="+doc2.idDoc+" AND codEstadoXML<>-1"))
					eiar=false;


				if(eiar) {
				 	DbHelper.execute(dbs,"UPDATE DetalleEnvioHecho SET emailXMLRecibido=1, codEstadoXML="+sd.state+", glosaEstadoXML='"+Util.sanitize(sd.stateText)+"' WHERE idDocV="+doc2.idDoc);
				}

			}
		}

		return true;

	}

		//Recepcion de acuse comercial
	static boolean processAcceptance(DbSession dbs, FileContent archivoXMLRespuesta, Document doc, int idEmailXMLRecibido) throws Exception{

		// Handles a commercial-acceptance response to the company's documents. A response already
		// stored with the same signing time and digest, or any ResultadoDTE whose issuer is not
		// the company, returns false before anything is stored. Otherwise it stores the details
		// and copies each state and text to the DetalleEnvioHecho row of the matching own
		// document.
		Element raiz = doc.getRootElement();
		Namespace ns = raiz.getNamespace();
		Element eresul = raiz.getChild("Resultado",ns);
		Element ecar = eresul.getChild("Caratula",ns);

		AcceptanceSet yfs = new AcceptanceSet();
		yfs.idEmailRecibido = idEmailXMLRecibido;
		yfs.digest = XmlReader.findFirst(raiz,"DigestValue").getText();
		yfs.digest = Base64Text.normalize(yfs.digest);
		yfs.rutResponde = Util.normalizeRut(ecar.getChildTextTrim("RutResponde", ns));
		yfs.rutRecibe = Util.normalizeRut(ecar.getChildTextTrim("RutRecibe", ns));
		yfs.nombreContacto = XmlReader.readText(ecar.getChild("NmbContacto", ns));
		yfs.fonoContacto = XmlReader.readText(ecar.getChild("FonoContacto", ns));
		yfs.emailContacto = XmlReader.readText(ecar.getChild("MailContacto", ns));
		yfs.fhFirma = Timestamp.parse(ecar.getChildTextTrim("TmstFirmaResp", ns));
		yfs.responseId = XmlReader.readNumber(ecar.getChild("IdRespuesta", ns));

		String sql="SELECT id FROM AcepDTERec WHERE fhFirma="+yfs.fhFirma.toSqlValue()+" AND digest='"+Util.sanitize(yfs.digest)+"'";
		int idExistente=DbHelper.queryInt(dbs,sql);

		if(idExistente>0)
			return false;


		List resultados = XmlReader.findAll(eresul, "ResultadoDTE", ns);
		for (int i=0; i<resultados.size(); i++) {
			Element rd = (Element)resultados.get(i);

			CommercialResult dr = new CommercialResult();


			// parseInt throws on a missing or non-numeric EstadoDTE.
			dr.codEstado = Integer.parseInt(rd.getChildText("EstadoDTE",ns));
			dr.glosaEstado = rd.getChildText("EstadoDTEGlosa",ns);
			dr.issuerRut = Util.normalizeRut(rd.getChildText("RUTEmisor",ns));

			if(!dr.issuerRut.equalsIgnoreCase(dbs.companyRut))
				return false;

			dr.receiverRut = Util.normalizeRut(rd.getChildText("RUTRecep",ns));
			dr.nDoc = XmlReader.readNumber(rd.getChild("Folio", ns));
			dr.tipoDoc = XmlReader.readInt(rd.getChild("TipoDTE", ns));
			dr.fechaDoc = XmlReader.readDate(rd.getChild("FchEmis", ns));
			dr.monto = XmlReader.readNumber(rd.getChild("MntTotal", ns));
			dr.envioCode = XmlReader.readNumber(rd.getChild("CodEnvio", ns));

			yfs.detalles.add(dr);
		}

		// The details are stored in list order, and the updates below address them by nItem i+1,
		// so skipped details still take up their position.
		AcepDteRecStore.insertAcepDteRec(dbs, yfs);

		for (int i=0; i<yfs.detalles.size(); i++) {
			CommercialResult dr = (CommercialResult)yfs.detalles.get(i);

			if(DocumentType.isCustomerSide(dr.tipoDoc))
				continue;

			TaxDocument doc2 = DteServicio.cargarDocumentoTimbre(dbs,dr.nDoc, dr.tipoDoc);

			if (doc2==null)
				continue;

			if (!doc2.receptor.rut.equalsIgnoreCase(dr.receiverRut)) {
				System.out.println("drr="+doc2.receptor.rut);
				System.out.println("srr="+dr.receiverRut);
				continue;
			}

			DbHelper.execute(dbs,"UPDATE DetalleAcepDTERec SET idDocV="+doc2.idDoc+" WHERE idAcep="+yfs.id+" AND nItem="+(i+1));


			// The commercial state and text go to every DetalleEnvioHecho row of that document,
			// and emailComercialRecibido is set to 1.
			DbHelper.execute(dbs,"UPDATE DetalleEnvioHecho SET emailComercialRecibido=1, codEstadoComercial="+dr.codEstado+", glosaEstadoComercial='"+Util.sanitize(dr.glosaEstado)+"' WHERE idDocV="+doc2.idDoc);

		}

		return true;

	}



	//Recepcion de recibos de mercaderias (19983)
	static boolean processReceipt(DbSession dbs, FileContent archivoXMLRespuesta, Document doc, int idEmailXMLRecibido) throws Exception{

		// Handles a goods-receipt response for the company's documents, under SetRecibos.
		// Duplicate detection, the company-issuer check and storage follow processAcceptance, and
		// each matched own document is marked with codEstado19983 1 and the response's signing
		// date.
		Element raiz = doc.getRootElement();
		Namespace ns = raiz.getNamespace();
		Element eCup = raiz.getChild("SetRecibos",ns);
		Element eCas = eCup.getChild("Caratula",ns);

        AcknowledgmentResponse yfs = new AcknowledgmentResponse();
        yfs.idEmailRecibido = idEmailXMLRecibido;

        // Unlike the other responses, the digest comes from XmlReader.findNth with 2 rather than
        // from the first DigestValue.
        yfs.digest = XmlReader.findNth(raiz, "DigestValue", 2).getText();
        yfs.digest = Base64Text.normalize(yfs.digest);

        yfs.rutResponde = Util.normalizeRut(eCas.getChildTextTrim("RutResponde", ns));
		yfs.rutRecibe = Util.normalizeRut(eCas.getChildTextTrim("RutRecibe", ns));
		yfs.nombreContacto = XmlReader.readText(eCas.getChild("NmbContacto", ns));
        yfs.fonoContacto = XmlReader.readText(eCas.getChild("FonoContacto", ns));
        yfs.emailContacto = XmlReader.readText(eCas.getChild("MailContacto", ns));
        // The signing time comes from TmstFirmaEnv, while the other two responses read
        // TmstFirmaResp.
        yfs.fhFirma = Timestamp.parse(eCas.getChildTextTrim("TmstFirmaEnv", ns));

		String sql="SELECT id FROM Respuesta19983Rec WHERE fhFirma="+yfs.fhFirma.toSqlValue()+" AND digest='"+Util.sanitize(yfs.digest)+"'";
		int idExistente=DbHelper.queryInt(dbs,sql);

	 	if(idExistente>0)
			return false;


		List listaRecibos = XmlReader.findAll(eCup, "Recibo", ns);
		for (int i=0; i<listaRecibos.size(); i++) {
			 Element eRec = (Element)listaRecibos.get(i);

			 Element eDocRec = eRec.getChild("DocumentoRecibo", ns);
			 DetalleResp19983Data dr = new DetalleResp19983Data();
			 dr.declaration = XmlReader.readText(eDocRec.getChild("Declaracion", ns));
			 dr.recinto = eDocRec.getChildText("Recinto", ns);

			 dr.rutEmisor = Util.normalizeRut(eDocRec.getChildText("RUTEmisor", ns));

			 // A Recibo issued by anyone other than the company discards the whole set before
			 // insertion.
			 if(!dr.rutEmisor.equalsIgnoreCase(dbs.companyRut))
	 	 		return false;


			 dr.receiverRut = Util.normalizeRut(eDocRec.getChildText("RUTRecep", ns));
			 dr.nDoc = XmlReader.readNumber(eDocRec.getChild("Folio", ns));
			 dr.tipoDoc = XmlReader.readInt(eDocRec.getChild("TipoDoc", ns));
			 dr.issueDate = XmlReader.readDate(eDocRec.getChild("FchEmis", ns));
			 dr.totalAmount = XmlReader.readNumber(eDocRec.getChild("MntTotal", ns));
			 dr.signerRut=Util.normalizeRut(XmlReader.readText(eDocRec.getChild("RutFirma",ns)));
			 dr.tmstFirma=XmlReader.readTimestamp(eDocRec.getChild("TmstFirmaRecibo"));

			 yfs.detalles.add(dr);
		}

		RespuestaRecStore.insertRespuesta19983Rec(dbs, yfs);

		for (int i=0; i<yfs.detalles.size(); i++) {
			DetalleResp19983Data dr = yfs.detalles.get(i);

			if(DocumentType.isCustomerSide(dr.tipoDoc))
				continue;

			TaxDocument doc2 = DteServicio.cargarDocumentoTimbre(dbs,dr.nDoc, dr.tipoDoc);

			if (doc2==null)
				continue;

			if (!doc2.receptor.rut.equalsIgnoreCase(dr.receiverRut)) {
				System.out.println("docreprut="+doc2.receptor.rut);
				System.out.println("sdrutrece="+dr.receiverRut);
				continue;
			}

			// As in processAcceptance, the detail row is addressed by its 1-based position in the
			// list.
			DbHelper.execute(dbs,"UPDATE DetalleResp19983Rec SET idDocV="+doc2.idDoc+" WHERE idRespuesta="+yfs.id+" AND nItem="+(i+1));
			DbHelper.execute(dbs,"UPDATE DetalleEnvioHecho SET codEstado19983=1, email19983Recibido=1, fecha19983="+yfs.fhFirma.toDate().toSqlValue()+" WHERE idDocV="+doc2.idDoc);
		}

		return true;

	}


	/** The received envio that brought the almost-DTE idCasiDte, null when no envio detail names it. */
	static EnvioRecepcionData findEnvio(DbSession dbs, int idCasiDte) throws java.sql.SQLException {
		// When several details name the same almost-DTE, the first idEnvio returned is the one
		// loaded.
		Vector<Integer> ids = DbHelper.select(dbs, "SELECT idEnvio FROM DetalleEnvioRecibido WHERE idCasiDTE=?", rs -> rs.getInt(1), idCasiDte);
		return ids.isEmpty() ? null : EmailReceiptProcessor.loadEnvioRecibido(dbs, ids.get(0));
	}

}
