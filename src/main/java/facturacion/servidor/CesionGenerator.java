/*
 * Builds electronic invoice cession files (AEC XML) for a batch of invoices listed in a
 * spreadsheet export. processCesiones picks the assignee for the session's company RUT and checks
 * its address, commune and contact email. It then reads the rows of ces<id>.csv, loads each
 * invoice from the database or from a folder of XML files, and reconciles the row's amount and due
 * date with the document. It calls writeCesionXml once per accepted row. writeCesionXml assembles
 * a cover, the assigned document with its own signature, one signed cession and an outer
 * signature, then writes the result under cesion<id>, while failed rows leave empty marker files
 * in the working directory.
 */
package facturacion.servidor;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import facturacion.ent.Client;
import facturacion.ent.DocumentType;
import facturacion.ent.Supplier;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.CodeValidator;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.FileBuffer;
import reutil.LectorArchTab;
import reutil.SignatureData;
import reutil.Timestamp;
import reutil.Util;
import reutil.UtilXMLExtra;
import reutil.XmlReader;

public class CesionGenerator {

	/**
	 * Drives the whole batch. Rows are handled in file order, and each accepted row consumes one
	 * sequence number before it is written.
	 */
	static void processCesiones(DbSession session) throws Exception {
		// Loaded once and passed to every writeCesionXml call, which overwrites its email field on
		// each call.
		DocumentRecord rec = CompanyInfoRepository.queryCompanyInfo(session);

		// Stays null unless one of the RUT branches below matches, and a null here ends in the
		// exception at the first check.
		Supplier prov = null;

		// For this company the supplier record is looked up, or built if absent. Address, commune
		// and contact are then set on it either way, so stored values for those fields are
		// replaced.
		if (session.companyRut.equals("96.695.020-K")) {
			//cesion a tottus
			prov = ProveedorDao.findProveedorByRut(session, "78.627.210-6");
			if (prov == null) {
				prov = new Supplier();
				prov.rut = "78.627.210-6";
				prov.nombre="HIPERMERCADOS TOTTUS SA";
			}
			prov.direccion = "Nataniel cox 620, piso  -1";
			prov.comuna = ComunaService.queryIdComunaPorNombre(session, "Santiago");
			prov.contacto = "M.Soto";
			prov.emailContacto = "contacto1@cesionario1.example";
		}
		if (session.companyRut.equals("76.184.649-3")) {
			prov = new Supplier();
			prov.rut = "76.009.462-5";
			prov.nombre = "BANTATTERSALL FACTORING S.A";
			prov.contacto = "R.Vega";
			prov.emailContacto = "rvega@cesionario2.example";
			prov.direccion = "Isidora Goynechea 3600 Piso 5";
			prov.comuna = ComunaService.queryComunaPorNombreNorm(session, "Las Condes").id;
		}
		// This is a plain if, so the else-if chain below runs only when it fails. A company
		// matched earlier falls through it with prov unchanged.
		if (session.companyRut.equals("8.287.140-3")) {
			prov = new Supplier();
			prov.rut = "96.655.860-1";
			prov.nombre = "FACTORING SECURITY S.A.";
			prov.direccion = "Apoquindo 3150 Piso 9";
			prov.comuna = ComunaService.queryIdComunaPorNombre(session, "Las Condes");
			prov.contacto = "Tomás Reyes";
			prov.emailContacto = "tomas.reyes@cesionario3.example";
		}
		else if (session.companyRut.equals("96.855.910-9")) {
			prov = ProveedorDao.findProveedorByRut(session, "96.861.280-8");
			prov.contacto = "P. Muñoz";
			prov.emailContacto = "pmunoz@cesionario4.example";
		}
		else if (session.companyRut.equals("76.297.872-5")) {
			prov = ProveedorDao.findProveedorByRut(session, "76.009.462-5");
			prov.contacto = "Rosa Vega";
			prov.emailContacto = "rvega@cesionario2.example";
			prov.direccion = "Isidora Goynechea 3600 Piso 5";
			prov.comuna = ComunaService.queryComunaPorNombreNorm(session, "Las Condes").id;
		}

		if (prov == null)
			throw new AppException(
					"No hay proveedor de factoring definido para la empresa " + session.companyRut + ".");

		// The three checks run in order and stop at the first missing field: address, then commune
		// id 0, then contact email.
		if (prov.direccion.length() == 0)
			throw new AppException(
					"El proveedor de factoring no tiene indicada DIRECCIÓN en su ficha.\n"
							+ "Favor indicar DIRECCIÓN correctamente.");

		if (prov.comuna == 0)
			throw new AppException(
					"El proveedor de factoring no tiene indicada la COMUNA en su ficha.\n"
							+ "Favor indicar dirección correctamente.");

		if (prov.emailContacto.length() == 0)
			throw new AppException(
					"El proveedor de factoring no tiene indicado EMAIL de CONTACTO en su ficha.\n"
							+ "Favor indicar E-MAIL correctamente.");

		// Selects all file locations for the run: input ces133.csv, optional folder ces133_xml and
		// output folder cesion133.
		int idCesion = 133;

		// Incremented before each accepted row, so the first document gets 10451. That value
		// becomes the DocumentoAEC ID "c10451" and part of the output file name.
		int str = 10450;

		//formato excel
		int c_nro = 1, c_mntCesion = 5, c_fecha = 3;
		// When this is -1 the document's own due date is kept; any other value derives the date
		// from the emission date through DateFormatter.convert.
		int descultdia = -1;
		// Chooses between reading each document from the XML folder and loading it from the
		// database.
		boolean desdexml = false;

		// With 1, 5 and 3 this gives 5, so the reader is asked for 6 columns, enough to reach the
		// highest index used.
		int maxcol = Math.max(Math.max(c_nro, c_mntCesion), c_fecha);
		File f = new File("ces" + idCesion + ".csv");
		DataTable list = new LectorArchTab(f, maxcol + 1).read();
		list.normalize();

		System.out.println(list.rowCount() + " filas");
		for (int f1 = 0; f1 < list.rowCount(); f1++) {
			// Dots are stripped as thousands separators, so "1.234" becomes "1234". Header or
			// blank rows fail the numeric test and are skipped without using a sequence number.
			String num = ("" + list.getValue(f1, c_nro)).replace(".", "");
			if (!CodeValidator.isNumber(num)) {
				System.out.println("no es nro: " + list.getValue(f1, c_nro));
				continue;
			}

			str++;
			// Copy of the counter taken after the increment, so the value passed on belongs to
			// this row.
			int currStr = str;
			long nro = Util.parseLong(num);
			TaxDocument dte = null;
			int tipdoc = DocumentType.FEL;
			byte[] xml2 = null;

			if (desdexml) {
				File cartpeticion = new File("ces" + idCesion + "_xml");

				File[] lists = cartpeticion.listFiles();
				for (int j = 0; j < lists.length; j++) {
					File file = lists[j];
					// Only a file whose name starts with the type prefix and folio is used. The
					// trailing underscore keeps folio 50 ("FEL_n50_") from matching a file for
					// folio 500.
					if ((tipdoc == DocumentType.FEL && !file.getName().startsWith("FEL_n" + nro + "_"))
							|| (tipdoc == DocumentType.FEXEL && !file.getName().startsWith("FEXEL_n" + nro + "_")))
						continue;
					FileBuffer fs = new FileBuffer();
					fs.load(file);
					Element rootElement = XmlReader.parseBytes(fs.getContent()).getRootElement();
					Element e = XmlReader.getChild(rootElement, "Documento");
					dte = new TaxDocument();
					dte.fromXml( e);
					byte[] xml = fs.content;
					// ISO-8859-1 maps every byte to exactly one char, so the substring and
					// getBytes round-trip keeps the original bytes. The cut starts at the first
					// "<D" and drops everything before it.
					String todo = new String(xml, "ISO-8859-1");
					xml2 = todo.substring(todo.indexOf("<D")).getBytes("ISO-8859-1");
					break;
				}
				// Reached when no file in the folder matched the folio, and it stops the whole
				// batch.
				if (dte == null)
					throw new AppException("No existe " + nro);

			}

			if (!desdexml)
				dte = InvoiceService.loadInvoice(session, nro, tipdoc);

			// Defaults to the document total and is replaced by the sheet's amount when the amount
			// column is enabled.
			long mntCesion = dte.totales.monto.longValue();
			if (c_mntCesion != -1) {
				mntCesion = Util.parseLong(("" + list.getValue(f1, c_mntCesion)).replace(".", ""));
				if (mntCesion != dte.totales.monto.longValue()) {
					// An amount above the document total leaves a marker file and skips the row.
					// Because the sequence was already incremented, this leaves a gap in the
					// numbering.
					if (mntCesion > dte.totales.monto.longValue()) {
						File marcaError = new File("monto_cesion_es_mayor_a_monto_doc_f" + dte.numero);
						try {
							marcaError.createNewFile();
						} catch (Exception ex) {
						}
						continue;
					}

					// A lower amount only leaves a marker, and the row is still written with the
					// sheet's amount.
					File marcaError = new File("cesion_monto_no_coincide_f" + dte.numero);
					try {
						marcaError.createNewFile();
					} catch (Exception ex) {
					}

				}
			}

			System.out.println(DocumentType.getSigla(tipdoc) + " " + dte.numero);

			DateValue mivenc = dte.fechaVencimiento;
			if (descultdia != -1) {
				mivenc = DateFormatter.convert(dte.fechaEmision, descultdia);
			}
			// Example: cell "'15-03-24'" becomes "'15/03/24'" and then, with quotes removed,
			// "15/03/24", giving day 15, month 3 and year 24. The year is then raised to 2024.
			if (c_fecha != -1) {
				String o = "" + list.getValue(f1, c_fecha);
				if (o.length() > 0) {
					o = o.replace("-", "/");
					if (o.startsWith("'"))
						o = o.substring(1);
					if (o.endsWith("'"))
						o = o.substring(0, o.length() - 1);

					// mivenc is the same object as dte.fechaVencimiento unless line 178 replaced it, so
					// these fields change the document's due date.
					mivenc.day = Integer.parseInt(o.substring(0, o.indexOf("/")));
					mivenc.mes = Integer.parseInt(o.substring(o.indexOf("/") + 1, o.lastIndexOf("/")));

					mivenc.year = Integer.parseInt(o.substring(o.lastIndexOf("/") + 1));
					if (mivenc.year < 100)
						mivenc.year = 2000 + mivenc.year;
				}
			}
			if (rec.email.length() == 0) {
			}
			// The row number is not passed on; only the sequence copy and the prepared values
			// reach the writer.
			writeCesionXml(session, idCesion, rec, currStr, dte, prov, mivenc, mntCesion, xml2);

		}

	}

	/**
	 * Writes one AEC file for one document. When dteXml is null the stored XML is loaded instead,
	 * and when none is found the method leaves a marker file and returns without writing anything.
	 */
	static void writeCesionXml(DbSession session, int idCesion,DocumentRecord company, int seq, TaxDocument dte,
			Supplier prov,  DateValue vencim, long mntCesion, byte[] dteXml) throws Exception {

		// A zero amount means the full document total is ceded.
		if (mntCesion == 0)
			mntCesion = dte.totales.monto.longValue();
		// Overrides the company email per RUT on the shared record. Unlisted RUTs keep whatever
		// the previous call or the database left there.
		if(session.companyRut.equals("76.184.649-3"))
			company.email = "cedente1@empresa1.example";
		else
		if(session.companyRut.equals("76.515.963-6"))
			company.email = "contacto@empresa2.example";
		else
		if(session.companyRut.equals("96.855.910-9"))
			company.email = "contacto@empresa3.example";
		else
		if(session.companyRut.equals("96.695.020-K"))
			company.email = "contacto@empresa4.example";
		else
		if(session.companyRut.equals("76.297.872-5"))
			company.email = "contacto@empresa5.example";
		else
		if(session.companyRut.equals("76.527.119-3"))
		company.email = "contacto@empresa6.example";

		// Commune names are resolved up front because both the Cedente and Cesionario addresses
		// are written as "address, commune".
		String descPais = ComunaService.queryNombreComuna(session, company.communeId);
		String descPais2 = ComunaService.queryNombreComuna(session, prov.comuna);

		//preparando XML aec
		Document aecdoc = new Document();
		Element aec = new Element("AEC");
		aecdoc.setRootElement(aec);
		aec.setAttribute("version", "1.0");

		Element doc = new Element("DocumentoAEC");
		// The "c"+seq ID is the reference that the outer signature covers at the end.
		doc.setAttribute("ID", "c" + seq);

		//--- caratula
		Element car = new Element("Caratula").setAttribute("version", "1.0");
		doc.addContent(car);
		car.addContent(new Element("RutCedente").setText(Util.formatRut(session.companyRut)));
		car.addContent(new Element("RutCesionario").setText(Util.formatRut(prov.rut)));

		// Cover contact data is chosen per company RUT, and any unlisted RUT falls to the final
		// else.
		if(session.companyRut.equals("76.184.649-3")) {
			car.addContent(new Element("NmbContacto").setText(Util.truncate("Carlos Pino", 40)));
			car.addContent(new Element("FonoContacto").setText(Util.truncate("22 000 0001", 40)));
			car.addContent(new Element("MailContacto").setText(Util.truncate("cedente1@empresa1.example", 80)));
		}
		else
		if(session.companyRut.equals("76.515.963-6"))
		{
			car.addContent(new Element("NmbContacto").setText(Util.truncate("Ana Rivas", 40)));// nombre de quien factura
			car.addContent(new Element("FonoContacto").setText(Util.truncate("2 20000002", 40)));
			car.addContent(new Element("MailContacto").setText(Util.truncate("contacto@empresa2.example", 80)));
		}else
		if(session.companyRut.equals("96.855.910-9"))
		{
			car.addContent(new Element("NmbContacto").setText(Util.truncate("M.Fuentes", 40)));// nombre dequien factura
			car.addContent(new Element("FonoContacto").setText(Util.truncate("90000003", 40)));
			car.addContent(new Element("MailContacto").setText(Util.truncate("contacto@empresa3.example", 80)));
		}else
		if(session.companyRut.equals("96.695.020-K"))
		{
			car.addContent(new Element("NmbContacto").setText(Util.truncate("Elena Castillo", 40)));// nombre de la que contesta
			car.addContent(new Element("FonoContacto").setText(Util.truncate("22000 0004", 40)));
			car.addContent(new Element("MailContacto").setText(Util.truncate("contacto@empresa4.example", 80)));
		}
		else
		if(session.companyRut.equals("76.297.872-5")) {
			car.addContent(new Element("NmbContacto").setText(Util.truncate("Felipe Medina", 40)));
			car.addContent(new Element("FonoContacto").setText(Util.truncate("2000 0005", 40)));
			car.addContent(new Element("MailContacto").setText(Util.truncate("contacto@empresa5.example", 80)));
		}
		else
		if(session.companyRut.equals("76.527.119-3")) {
			car.addContent(new Element("NmbContacto").setText(Util.truncate("Raúl Espinoza", 40)));
			car.addContent(new Element("FonoContacto").setText(Util.truncate("56900000006", 40)));
			car.addContent(new Element("MailContacto").setText(Util.truncate("contacto@empresa6.example", 80)));
			}

		else
		{
			car.addContent(new Element("NmbContacto").setText(Util.truncate("Mario Lagos Cortés", 40)));// nombre de quien factura
			car.addContent(new Element("FonoContacto").setText(Util.truncate("02-20000007", 40)));
			car.addContent(new Element("MailContacto").setText(Util.truncate("contacto@empresa7.example", 80)));
		}
		// A single timestamp is reused for TmstFirmaEnvio, TmstFirma and TmstCesion, so all three
		// carry the same value.
		Timestamp ahora = new Timestamp();

		car.addContent(new Element("TmstFirmaEnvio").setText(ahora.format()));

		//--- cesiones
		Element cesiones = new Element("Cesiones");
		doc.addContent(cesiones);

		//--- DTE cedido
		Element dtecesido = new Element("DTECedido");
		cesiones.addContent(dtecesido);

		dtecesido.setAttribute("version", "1.0");

		Element DocumentoDTECedido = new Element("DocumentoDTECedido");
		// Example: folio 500 of type 7 gives "F500T7c", the ID the first signature refers to.
		DocumentoDTECedido.setAttribute("ID", "F" + dte.numero + "T" + dte.tipo + "c");

		// mi doc a ceder
		if (dteXml == null)
			dteXml = ArchiveStore.loadDteGeneradoVenta(session, dte.idDoc);
		if (dteXml == null) {
			File marcaError = new File("cesion_falto_f" + dte.numero);
			try {
				marcaError.createNewFile();
			} catch (Exception ex) {
			}

			return;
		}

		// The original text is kept because the digests below are computed with it and it is put
		// back into the output at the end.
		String diskDte = new String(dteXml, "ISO-8859-1");

		DocumentoDTECedido.addContent(XmlReader.parseFragment(dteXml));

		DocumentoDTECedido.addContent(new Element("TmstFirma").setText(ahora.format()));

		// signXml is used only to obtain a Signature element with the right structure. Its
		// DigestValue and SignatureValue are replaced below with values computed by
		// signWithDigest, which also receives the original DTE text.
		byte[] firmadordte = UtilXMLExtra.signXml(session.companyRut, DocumentoDTECedido,
				Namespace.NO_NAMESPACE, "F" + dte.numero + "T" + dte.tipo + "c");

		Document dordte = XmlReader.parse(new String(firmadordte, "UTF-8"), "UTF-8");
		Element sigdte = XmlReader.findElement(dordte.getRootElement(), "Signature", 2);
		// JDOM does not allow adding an element that still has a parent, so the signature is
		// cloned out of the parsed document.
		sigdte = (Element) sigdte.clone();

		SignatureData result = UtilXMLExtra.signWithDigest(session.companyRut,
				DocumentoDTECedido, Namespace.NO_NAMESPACE, "F" + dte.numero + "T" + dte.tipo + "c",
				diskDte);
		Element e = XmlReader.getChild(sigdte, "DigestValue");
		Element e2 = XmlReader.getChild(sigdte, "SignatureValue");
		e.setText(result.digestValue);
		e2.setText(result.signatureValue);

		dtecesido.addContent(DocumentoDTECedido);
		dtecesido.addContent(sigdte);
		// The debtor is looked up by client id, then by normalized RUT, and finally built from the
		// receptor fields so the email check below always has an object.
		Client cli  =ClienteServicio.cargarCliente(session, dte.idCliente);

		if(cli==null) {
			// busca el cliente por rut
			cli = ClienteServicio.buscarClientePorRut(session, Util.normalizeRut(dte.receptor.rut));
		}

		if(cli==null)
				{
			cli=new Client();
			cli.rut=dte.receptor.rut;
			cli.direccion=dte.receptor.direccion;
			cli.comuna=dte.receptor.comuna;
			cli.email=dte.receptor.email;

				}
		//--- lista de cesiones
		final int NUM_CESIONES = 1;//debe ser al menos una

		// Runs once, so SeqCesion is always "1".
		for (int i = 0; i < NUM_CESIONES; i++) {
			// Gets the "dc" suffix so its ID differs from the assigned document's "c" ID within
			// the same file.
			String id = "F" + dte.numero + "T" + dte.tipo + "dc";

			Supplier prov2 = prov;

			Element cesion = new Element("Cesion");
			cesiones.addContent(cesion);
			cesion.setAttribute("version", "1.0");

			Element ces = new Element("DocumentoCesion");
			ces.setAttribute("ID", id);

			Element dtecedido2 = new Element("SeqCesion");
			ces.addContent(dtecedido2);
			dtecedido2.setText("" + (i + 1));

			Element idDTE = new Element("IdDTE");
			ces.addContent(idDTE);

			idDTE.addContent(new Element("TipoDTE").setText("" + dte.tipo));
			idDTE.addContent(new Element("RUTEmisor").setText(Util.formatRut(dte.emisor.rut)));
			idDTE.addContent(new Element("RUTReceptor").setText(Util.formatRut(dte.receptor.rut)));
			idDTE.addContent(new Element("Folio").setText("" + dte.numero));
			idDTE.addContent(new Element("FchEmis").setText(dte.fechaEmision.toXmlDate()));
			idDTE.addContent(new Element("MntTotal").setText("" + dte.totales.monto));

			Element cedentevalor = new Element("Cedente");
			ces.addContent(cedentevalor);
			cedentevalor.addContent(new Element("RUT").setText(Util.formatRut(session.companyRut)));
			cedentevalor
					.addContent(new Element("RazonSocial").setText(Util.truncate(company.name, 100)));
			cedentevalor.addContent(new Element("Direccion")
					.setText(Util.truncate(company.address + ", " + descPais, 80)));
			cedentevalor.addContent(new Element("eMail").setText(Util.truncate(company.email, 80)));

			Element RUTAutorizado = new Element("RUTAutorizado");
			cedentevalor.addContent(RUTAutorizado);
			// The authorized RUT comes from the company record, while the name next to it is
			// chosen per company RUT.
			RUTAutorizado.addContent(new Element("RUT").setText(Util.formatRut(company.rutEnvia)));

			if(session.companyRut.equals("76.184.649-3"))
				RUTAutorizado.addContent(new Element("Nombre").setText(Util.truncate("Carlos Pino", 40)));
			else if(session.companyRut.equals("76.515.963-6"))
				RUTAutorizado.addContent(new Element("Nombre").setText(Util.truncate("Laura Pizarro", 40)));
			else if(session.companyRut.equals("96.855.910-9"))
				RUTAutorizado.addContent(new Element("Nombre").setText(Util.truncate("Pablo Molina", 40)));
			else if(session.companyRut.equals("96.695.020-K"))
				RUTAutorizado.addContent(new Element("Nombre").setText(Util.truncate("Daniel Herrera", 40)));
			else if(session.companyRut.equals("76.297.872-5"))
				RUTAutorizado.addContent(new Element("Nombre").setText(Util.truncate("Andrés Medina", 40)));
			else if(session.companyRut.equals("76.527.119-3"))
				RUTAutorizado.addContent(new Element("Nombre").setText(Util.truncate("Raúl Espinoza", 40)));

			else
				RUTAutorizado.addContent(new Element("Nombre").setText(Util.truncate("Mario Lagos Cortés", 40)));

			Element DeclaracionJurada = new Element("DeclaracionJurada");
			cedentevalor.addContent(DeclaracionJurada);
			DeclaracionJurada.setText("Se declara bajo juramento que "
					+ company.name + ", RUT "
					+ company.rut + " " + "ha puesto a disposición del cesionario "
					+ prov2.nombre + ", RUT " + prov2.rut + ", "
					+ "el o los documentos donde constan los recibos de las mercaderías entregadas o "
					+ "servicios prestados, entregados por parte del deudor de la factura "
					+ dte.receptor.nombre + ", RUT " + dte.receptor.rut
					+ ", de acuerdo a lo establecido en la Ley Nº19.983");

			Element cesionario = new Element("Cesionario");
			ces.addContent(cesionario);

			cesionario.addContent(new Element("RUT").setText(Util.formatRut(prov2.rut)));

			cesionario.addContent(
					new Element("RazonSocial").setText(Util.truncate(prov2.nombre, 100)));
			cesionario.addContent(new Element("Direccion")
					.setText(Util.truncate(prov2.direccion + ", " + descPais2, 80)));
			cesionario.addContent(new Element("eMail").setText(Util.truncate(prov2.emailContacto, 80)));

			ces.addContent(new Element("MontoCesion").setText("" + mntCesion));
			ces.addContent(new Element("UltimoVencimiento").setText(vencim.toXmlDate()));

			// eMailDeudor is written only for a valid address and in upper case. Otherwise the
			// element is left out.
			if(CodeValidator.isValidEmail(cli.email)) {
				ces.addContent(new Element("eMailDeudor").setText(Util.truncate(cli.email.toUpperCase(), 80)));
			}
			else
			{
				if(session.companyRut.equals("76.184.649-3"))
				{
				}
				}

			ces.addContent(new Element("TmstCesion").setText("" + ahora.format()));

			// Same template-then-replace pattern as the document signature, here with signDetached
			// supplying the values for this cession.
			byte[] firmador2 = UtilXMLExtra.signXml(session.companyRut, ces,
					Namespace.NO_NAMESPACE, id);

			Document d2 = XmlReader.parse(new String(firmador2, "UTF-8"), "UTF-8");
			Element sig = XmlReader.getChild(d2.getRootElement(), "Signature");
			sig = (Element) sig.clone();
			//--- doble firma
			SignatureData result2 = UtilXMLExtra.signDetached(session.companyRut, ces,
					Namespace.NO_NAMESPACE, id);
			e = XmlReader.getChild(sig, "DigestValue");
			e2 = XmlReader.getChild(sig, "SignatureValue");
			e.setText(result2.digestValue);
			e2.setText(result2.signatureValue);

			cesion.addContent(ces);
			cesion.addContent(sig);

		}

		// The tree is moved into the SiiDte namespace before the outer signature, so the signed
		// content carries the namespace it will have in the final file.
		Namespace ns = Namespace.getNamespace("http://www.sii.cl/SiiDte");
		XmlReader.setNamespaceRecursive(doc, ns, Util.qualifiedName("Signature"));

		Namespace xsi = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

		doc.addNamespaceDeclaration(xsi);

		//agrega la firma con el digestValue de dte
		byte[] bsig = UtilXMLExtra.signXml(session.companyRut, doc,
				Namespace.getNamespace("http://www.sii.cl/SiiDte"), "c" + seq);

		Document d3 = XmlReader.parse(new String(bsig, "UTF-8"), "UTF-8");
		Element sig3 = XmlReader.findElement(d3.getRootElement(), "Signature", 2);
		sig3 = (Element) sig3.clone();

		// Values come from signDetachedWithDigest with the original DTE text, matching what
		// embedSignature later puts back into the serialized output.
		SignatureData result3 = UtilXMLExtra.signDetachedWithDigest(session.companyRut, doc,
				Namespace.NO_NAMESPACE, "c" + seq, diskDte);
		e = XmlReader.getChild(sig3, "DigestValue");
		e2 = XmlReader.getChild(sig3, "SignatureValue");
		e.setText(result3.digestValue);
		e2.setText(result3.signatureValue);

		// The document and its signature join the root only after signing, which keeps the AEC
		// root out of the signed content.
		aec.addContent(doc);
		aec.addContent(sig3);

		ns = Namespace.getNamespace("http://www.sii.cl/SiiDte");
		XmlReader.setNamespaceRecursive(aec, ns, Util.qualifiedName("Signature"));

		aec.addNamespaceDeclaration(xsi);
		// schemaLocation is set in the xsi namespace declared on the root just above.
		aec.setAttribute("schemaLocation", "http://www.sii.cl/SiiDte AEC_v10.xsd", xsi);

		// Example: sequence 10451 and folio 500 give "cesion133/cesion_10451_<sigla>500.xml".
		String nfile = "cesion" + idCesion + File.separator + "cesion_" + seq + "_" + DocumentType.getSigla(dte.tipo)
		+ dte.numero + ".xml";

		byte[] xmlvuelta = XmlReader.serialize(aecdoc, "ISO-8859-1");
		// Serializes in ISO-8859-1 and then passes the result and the original DTE text to
		// embedSignature, so the document part corresponds to the bytes the digests were computed
		// with.
		String dtemas = XmlReader.embedSignature(new String(xmlvuelta, "ISO-8859-1"),"DTE",diskDte);

		FileBuffer fb = new FileBuffer();
		fb.setContent(dtemas.getBytes("ISO-8859-1"));
		File miarchgen=new File(nfile);

		// mkdir creates only the last directory level, so the output folder is expected to sit
		// directly in an existing working directory.
		miarchgen.getAbsoluteFile().getParentFile().mkdir();
		fb.save(miarchgen);

	}

}
