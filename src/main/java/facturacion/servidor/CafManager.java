/*
 * Keeps the CAF table of authorized folio ranges for each document type in step with the sale
 * documents that use those folios. Public methods open a DbHelper read or write session, check
 * access and turn any failure into an AppException. The package-level static helpers run inside a
 * session the caller has already opened. Importing unzips and parses the CAF XML, checks the RUT
 * and that the stamping keys work as a pair, rejects overlapping ranges and inserts a row whose
 * cantDisp counts unused folios. Later, the consume, release, replace and move helpers shift that
 * counter by one, and nextAvailableFolio finds the lowest free number.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;

import facturacion.config.Configuracion;
import facturacion.ent.Caf;
import facturacion.ent.DocumentType;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.EncriptadorRSA;
import reutil.Permisos;
import reutil.Util;
import reutil.XmlReader;
import reutil.ZIP;

public class CafManager {

	static EncriptadorRSA rsaCipher = null;

	/**
	 * Builds one summary row per document type: five types always, plus the two boleta types when
	 * Configuracion enables them for the company. Each row starts with a zero count and empty
	 * cells, so a type with no CAF still appears.
	 */
	public DataTable listCafs(DbSession ctx) throws AppException {
		try {
			DbHelper.beginRead(ctx);
			Permisos.requireAccess(ctx, 0);

			Vector tipos = Util.toVector(new int[] { DocumentType.FACTURA_AFECTA, DocumentType.FACTURA_EXENTA_ELECTRONICA, DocumentType.GUIA_DESPACHO_ELECTRONICA, DocumentType.NOTA_CREDITO_ELECTRONICA, DocumentType.NOTA_DEBITO_ELECTRONICA });
			if (Configuracion.isEnabledFor(ctx.companyRut)) {
				tipos.add(Integer.valueOf(DocumentType.BOLETA_AFECTA));
				tipos.add(Integer.valueOf(DocumentType.BOLETA_EXENTA_ELECTRONICA));
			}
			DataTable dt = new DataTable();
			for (int i = 0; i < tipos.size(); i++) {
				int tipo = ((Integer) tipos.get(i)).intValue();

				// The row index equals the position in tipos, which the setValue calls below rely
				// on.
				dt.addRow(new Object[] { Integer.valueOf(tipo), DocumentType.getDocTypeName(tipo), Integer.valueOf(0), "", "", "", "" });

				// Picks the range with the highest start folio, and its date and bounds are what
				// get shown.
				DataTable dbdt = DbHelper.queryTable(ctx, "SELECT TOP 1 fechaAut, desde, hasta FROM CAF WHERE tipoDoc=" + tipo + " ORDER BY desde DESC");
				if (dbdt.rowCount() > 0) {
					DateValue fechaAut = dbdt.getDate(0, 0);
					int desdeCAF = dbdt.getInt(0, 1);
					int hastaCAF = dbdt.getInt(0, 2);
					dt.setValue(i, 3, fechaAut);
					dt.setValue(i, 4, Integer.valueOf(desdeCAF));
					dt.setValue(i, 5, Integer.valueOf(hastaCAF));

					// The count adds up cantDisp over every range of the type, not only the newest
					// one; ranges with 3 and 10 free folios show 13.
					dt.setValue(i, 2, Long.valueOf(DbHelper.queryTable(ctx, "SELECT cantDisp FROM CAF WHERE tipoDoc=" + tipo + " AND cantDisp>0").sumColumn(0)));
				}
			}
			// Once tipoDoc is hidden, the six headers and the numeric indices refer to the six
			// remaining columns.
			dt.hideColumn(0, "tipoDoc");
			dt.setHeaders(new String[] { "Tipo Documento", "Cant.Folios Disponibles", "Fecha Aut.", "Desde", "Hasta", "Obs" });
			dt.setNumericColumns(new int[] { 1, 3, 4 });

			DbHelper.endRead(ctx);
			return dt;
		}
		catch (Exception e) {
			throw DbHelper.toAppException(ctx, e);
		}
	}

	/**
	 * Lists every stored CAF, with optional filters. A null rangoCAF skips the date filter and
	 * tipo -1 skips the type filter; each filter that is applied is also recorded as a criterion
	 * on the table. An order of 0 sorts by type and then start folio; any other value sorts by
	 * authorization date first.
	 */
	public DataTable reportCafDetail(DbSession ctx, int order, DateRange rangoCAF, int tipo) throws AppException {
		try {
			DbHelper.beginRead(ctx);
			Permisos.requireAccess(ctx, 0);

			DataTable dt = new DataTable("Detalle de CAF cargados");

			String criteria = "";
			if (rangoCAF != null) {
				criteria += "AND a.fechaAut>='" + DateFormatter.formatDate(rangoCAF.start) + "' ";
				criteria += "AND a.fechaAut<='" + DateFormatter.formatDate(rangoCAF.end) + "' ";
				dt.addCriterion("Período CAF", "" + rangoCAF);
			}
			if (tipo != -1) {
				criteria += "AND a.tipoDoc=" + tipo + " ";
				dt.addCriterion("Tipo Documento", DocumentType.getDocTypeName(tipo));
			}
			// The two empty literal columns hold the used and available lists filled in below. The
			// condition a.id>0 lets every criterion begin with AND.
			String q = "SELECT a.id, a.cantDisp, a.tipoDoc, a.fechaAut, a.desde, a.hasta, '', ''" + " FROM CAF a" + " WHERE a.id>0 " + criteria;

			if (order == 0)
				q += "ORDER BY a.tipoDoc, a.desde";
			else
				q += "ORDER BY a.fechaAut, a.tipoDoc, a.desde";

			dt.loadQuery(ctx, q);

			// tipoDoc is copied to a hidden column before the hides. Afterwards the loop uses
			// visible column 0 for the type name, 2 and 3 for desde and hasta, and 4 and 5 for the
			// lists.
			dt.copyColumnToHidden(2, "tipoDoc");
			dt.hideColumn(1, "cantDisp");
			dt.hideColumn(0, "id");

			for (int i = 0; i < dt.rowCount(); i++) {
				int tipoDelCaf = dt.getHiddenInt(i, "tipoDoc");
				dt.setValue(i, 0, (Object) DocumentType.getDocTypeName(tipoDelCaf));

				long desdeCAF = dt.getLong(i, 2);
				long hastaCAF = dt.getLong(i, 3);
				int cantDisp = dt.getHiddenInt(i, "cantDisp");

				if (cantDisp == 0)
					dt.setValue(i, 4, (Object) "todos");
				else if (cantDisp == (hastaCAF + 1 - desdeCAF))
					dt.setValue(i, 5, (Object) "todos");
				else {
					// Issued numbers come from the type's sale document table, and the gaps count
					// as available. For range 1–5 with folios 1, 2 and 4 issued, 3 and 5 are
					// listed as available.
					Vector folios = DbHelper.queryTable(ctx, "SELECT numero FROM " + DteImporter.getSaleDocName(tipoDelCaf) + " WHERE tipo=" + tipoDelCaf + " AND numero>=" + desdeCAF + " AND numero<=" + hastaCAF + " ORDER BY numero").getColumn(0);
					dt.setValue(i, 4, (Object) Util.formatList(folios));
					dt.setValue(i, 5, (Object) Util.formatList(Util.missingInRange(desdeCAF, hastaCAF, folios)));
				}
			}

			dt.setHeaders(new String[] { "Tipo Documento", "Fecha Aut.", "Desde", "Hasta", "Folios Usados", "Folios Disponibles" });
			dt.setNumericColumns(new int[] { 2, 3 });

			DbHelper.endRead(ctx);
			return dt;
		}
		catch (Exception e) {
			throw DbHelper.toAppException(ctx, e);
		}
	}

	/**
	 * Returns a folio to its range by raising cantDisp on the CAF whose inclusive desde..hasta
	 * contains it. Types that need no folio, and folios outside every stored range, leave the
	 * table unchanged.
	 */
	static void releaseFolio(DbSession ctx, long folio, int tipo) throws SQLException {
		if (!DocumentType.requiresFolio(tipo))
			return;

		Caf caf = findCafForFolio(ctx, folio, tipo);
		if (caf != null)
			DbHelper.execute(ctx, "UPDATE CAF SET cantDisp=cantDisp+1 WHERE id=" + caf.id);

	}

	/**
	 * Mirror of releaseFolio: lowers cantDisp on the range holding the folio, inside the caller's
	 * transaction.
	 */
	static void consumeFolio(DbSession ctx, long folio, int tipo) throws SQLException {
		if (!DocumentType.requiresFolio(tipo))
			return;

		Caf caf = findCafForFolio(ctx, folio, tipo);
		if (caf != null)
			DbHelper.execute(ctx, "UPDATE CAF SET cantDisp=cantDisp-1 WHERE id=" + caf.id);
	}

	/**
	 * Renumbers a document by freeing desdeFolio and taking hastaFolio. Each folio is looked up on
	 * its own, so the two may fall in different ranges, or in none.
	 */
	static void replaceFolio(DbSession ctx, long desdeFolio, int tipo, long hastaFolio) throws SQLException {
		if (!DocumentType.requiresFolio(tipo))
			return;

		Caf caf = findCafForFolio(ctx, desdeFolio, tipo);
		if (caf != null)
			DbHelper.execute(ctx, "UPDATE CAF SET cantDisp=cantDisp+1 WHERE id=" + caf.id);

		caf = findCafForFolio(ctx, hastaFolio, tipo);
		if (caf != null)
			DbHelper.execute(ctx, "UPDATE CAF SET cantDisp=cantDisp-1 WHERE id=" + caf.id);
	}

	/**
	 * The same folio number changes type: the old type's range gains one and the new type's range
	 * loses one. Unlike the helpers above, there is no requiresFolio check.
	 */
	static void moveFolio(DbSession ctx, long folio, int oldTipo, int newTipo) throws SQLException {
		Caf caf = findCafForFolio(ctx, folio, oldTipo);
		if (caf != null)
			DbHelper.execute(ctx, "UPDATE CAF SET cantDisp=cantDisp+1 WHERE id=" + caf.id);

		caf = findCafForFolio(ctx, folio, newTipo);
		if (caf != null)
			DbHelper.execute(ctx, "UPDATE CAF SET cantDisp=cantDisp-1 WHERE id=" + caf.id);
	}

	/**
	 * Reads a whole CAF row into a Caf and returns null when no row has that id. The cont column
	 * holds the bytes saved at import; cantDisp is not copied into the Caf.
	 */
	static Caf loadCaf(DbSession ctx, int id) throws SQLException {
		Statement st = DbHelper.createStatement(ctx);
		ResultSet rs = st.executeQuery("SELECT * FROM CAF WHERE id=" + id);
		if (!rs.next()) {
			st.close();
			return null;
		}

		Caf c = new Caf();
		c.id = id;
		c.version = rs.getString("version");
		c.fechaAut = DateValue.fromResultSet(rs, "fechaAut");
		c.tipoDoc = rs.getInt("tipoDoc");
		c.desde = rs.getLong("desde");
		c.hasta = rs.getLong("hasta");
		c.rut = rs.getString("rut");
		c.nombre = rs.getString("nombre");
		c.algoritmoFirmaDatos = rs.getInt("algoritmoFirmaDatos");
		c.firmaDatos = rs.getString("firmaDatos");
		c.llavePublicaRSAM = rs.getString("llavePublicaRSAM");
		c.llavePublicaRSAE = rs.getString("llavePublicaRSAE");
		c.llavePrivadaTimbrajeRSA = rs.getString("llavePrivadaTimbrajeRSA");
		c.llavePublicaTimbrajeRSA = rs.getString("llavePublicaTimbrajeRSA");
		c.idkLlavePub = rs.getString("idkLlavePub");
		c.xmlBytes = rs.getBytes("cont");

		st.close();
		return c;
	}

	/**
	 * Runs one loadCaf query per id, in ascending id order.
	 */
	static Vector loadAllCafs(DbSession ctx) throws Exception {
		DataTable dt = DbHelper.queryTable(ctx, "SELECT id FROM CAF ORDER BY id");
		Vector out = new Vector();
		for (int i = 0; i < dt.rowCount(); i++)
			out.add(loadCaf(ctx, dt.getInt(i, 0)));
		return out;
	}

	/**
	 * Both range ends are inclusive. If several rows match, the first row returned is used.
	 */
	static Caf findCafForFolio(DbSession ctx, long folio, int tipo) throws SQLException {
		DataTable dt = DbHelper.queryTable(ctx, "SELECT id FROM CAF WHERE desde<=" + folio + " AND hasta>=" + folio + " AND tipoDoc=" + tipo);
		if (dt.rowCount() == 0)
			return null;
		return loadCaf(ctx, dt.getInt(0, 0));
	}

	/**
	 * Returns -1 when no range of the type has cantDisp above zero. Otherwise it takes the
	 * available range with the lowest start and scans the sale documents already numbered inside
	 * it for the first gap.
	 */
	static long nextAvailableFolio(DbSession ctx, int tipo, int cantNecesaria) throws SQLException, AppException {
		// recalcula los folios disponibles de la guía de despacho para este RUT
		if (ctx.companyRut.equals("77.000.001-1") && tipo == DocumentType.GUIA_DESPACHO_ELECTRONICA) {
			// For this RUT and dispatch guides, cantDisp is first recounted from the fixed folio
			// window by counting numbers with no GuiaV row. The result is written to the range
			// starting at folio 1 before the query below reads cantDisp.
			int cantDisp = 0;
			for (int ff = 75; ff <= 100; ff++) {
				if (!DbHelper.exists(ctx, "SELECT numero FROM GuiaV WHERE numero=" + ff + " AND tipo=" + DocumentType.GUIA_DESPACHO_ELECTRONICA))
					cantDisp++;
			}
			DbHelper.execute(ctx, "UPDATE CAF SET cantDisp=" + cantDisp + " WHERE tipoDoc=" + DocumentType.GUIA_DESPACHO_ELECTRONICA + " AND desde=1");
		}
		// para estos RUT se saltan los CAF anteriores a un folio dado
		String q2 = "";
		// q2 adds per-type lower bounds on hasta, so ranges that end before a set folio are
		// skipped. It follows cantDisp>0, which is why each part starts with AND.
		if (ctx.companyRut.equals("11.000.002-2")) {
			if (DocumentType.isInvoice(tipo))
				q2 += "AND hasta>=573 ";
			if (DocumentType.isGuia(tipo))
				q2 += "AND hasta>=45 ";
		}
		if (ctx.companyRut.equals("76.000.003-3")) {
			if (DocumentType.isInvoice(tipo))
				q2 += "AND hasta>=91941 ";
			if (DocumentType.isBoleta(tipo))
				q2 += "AND hasta>=7001 ";
			if (DocumentType.isGuia(tipo))
				q2 += "AND hasta>=3677 ";
			if (DocumentType.isNota(tipo))
				q2 += "AND hasta>=53 ";
		}
		DataTable rangos = DbHelper.queryTable(ctx, "SELECT TOP 1 desde, hasta FROM CAF WHERE tipoDoc=" + tipo + " AND cantDisp>0 " + q2 + " ORDER BY desde");
		if (rangos.rowCount() == 0)
			return -1;

		long desdeCAF = rangos.getLong(0, 0);

		// The same floors then raise the scan start when the chosen range begins below them; a
		// range 1–1000 with floor 573 is scanned from 573.
		if (ctx.companyRut.equals("11.000.002-2")) {
			if (DocumentType.isInvoice(tipo) && desdeCAF < 573)
				desdeCAF = 573;
			if (DocumentType.isGuia(tipo) && desdeCAF < 45)
				desdeCAF = 45;
		}
		if (ctx.companyRut.equals("76.000.003-3")) {
			if (DocumentType.isInvoice(tipo) && desdeCAF < 91941)
				desdeCAF = 91941;
			if (DocumentType.isBoleta(tipo) && desdeCAF < 7001)
				desdeCAF = 7001;
			if (DocumentType.isGuia(tipo) && desdeCAF < 3677)
				desdeCAF = 3677;
			if (DocumentType.isNota(tipo) && desdeCAF < 53)
				desdeCAF = 53;
		}

		// The upper bound always stays the range's own hasta.
		long hastaCAF = rangos.getLong(0, 1);

		// para este RUT las boletas comienzan en el folio 75
		if (ctx.companyRut.equals("77.000.001-1") && DocumentType.isBoleta(tipo) && desdeCAF < 75)
			desdeCAF = 75;

		String table = DteImporter.getSaleDocName(tipo);
		DataTable folios = DbHelper.queryTable(ctx, "SELECT numero FROM " + table + " WHERE numero>=" + desdeCAF + " AND numero<=" + hastaCAF + " AND tipo=" + tipo + " ORDER BY numero");

		// With sorted numbers and no gaps, row i equals desdeCAF+i, so the first larger row marks
		// a free number. Starting at 10 with 10, 11 and 13 used, row 2 holds 13 against 12, so 12
		// is returned.
		for (int i = 0; i < folios.rowCount(); i++) {
			if (folios.getLong(i, 0) > desdeCAF + i)
				return desdeCAF + i;
		}

		// No gap was found. If the rows fill the whole range, cantDisp>0 contradicts the data, so
		// the method throws. Otherwise the number after the last used one is free; starting at 10
		// with 10 and 11 used, it returns 12.
		if (folios.rowCount() >= (hastaCAF - desdeCAF + 1))
			throw new AppException("Cantidad de Folios Disponible en CAF inconsistente,\n\npara tipo " + DocumentType.getDocTypeName(tipo) + ", rango (" + desdeCAF + " - " + hastaCAF + ")");

		return desdeCAF + folios.rowCount();
	}

	// duplica las comillas simples para usar el texto dentro de un literal SQL
	private static String sqlText(String s) {
		return s == null ? null : s.replace("'", "''");
	}

	/**
	 * The three checks reject a same-type stored range that contains the new start, contains the
	 * new end, or lies inside the new range. For example, stored 1–100 against new 50–150 trips
	 * the first check.
	 */
	static int insertCaf(DbSession ctx, Caf cf) throws AppException, SQLException {
		if (DbHelper.exists(ctx, "SELECT id FROM CAF WHERE tipoDoc=" + cf.tipoDoc + " AND desde<=" + cf.desde + " AND " + cf.desde + "<hasta") || DbHelper.exists(ctx, "SELECT id FROM CAF WHERE tipoDoc=" + cf.tipoDoc + " AND desde<" + cf.hasta + " AND " + cf.hasta + "<=hasta") || DbHelper.exists(ctx, "SELECT id FROM CAF WHERE tipoDoc=" + cf.tipoDoc + " AND " + cf.desde + "<=desde AND hasta<=" + cf.hasta))
			throw new AppException("El CAF indicado ya fue cargado anteriormente o no concuerda");

		int usados = 0;
		// Counts documents already numbered inside the new range. Range 1–100 with 5 such
		// documents is stored with cantDisp 95.
		DataTable usadosdt = DbHelper.queryTable(ctx, "SELECT COUNT(*) FROM " + DteImporter.getSaleDocName(cf.tipoDoc) + " WHERE numero>=" + cf.desde + " AND numero<=" + cf.hasta + " AND tipo=" + cf.tipoDoc);
		if (usadosdt.rowCount() > 0)
			usados = usadosdt.getInt(0, 0);

		long disponibles = (cf.hasta - cf.desde + 1) - usados;

		// The id comes from DbHelper.nextId, is written back into cf and is returned to the
		// caller.
		cf.id = DbHelper.nextId(ctx, "CAF");
		// Text fields pass through sqlText, and xmlBytes is written as a hexadecimal binary
		// literal.
		DbHelper.execute(ctx, "INSERT INTO CAF (id, version, fechaAut, tipoDoc, desde, hasta, cantDisp, rut, nombre, algoritmoFirmaDatos, firmaDatos, llavePublicaRSAM, llavePublicaRSAE, llavePrivadaTimbrajeRSA, llavePublicaTimbrajeRSA, idkLlavePub, cont) VALUES (" + cf.id + ", '" + sqlText(cf.version) + "'," + cf.fechaAut.toSqlDate() + "," + cf.tipoDoc + ", " + cf.desde + "," + cf.hasta + "," + disponibles + ",'" + sqlText(cf.rut) + "'" + ", '" + sqlText(cf.nombre) + "'," + cf.algoritmoFirmaDatos + ",'" + sqlText(cf.firmaDatos) + "'" + ", '" + sqlText(cf.llavePublicaRSAM) + "','" + sqlText(cf.llavePublicaRSAE) + "','" + sqlText(cf.llavePrivadaTimbrajeRSA) + "'" + ", '" + sqlText(cf.llavePublicaTimbrajeRSA) + "','" + sqlText(cf.idkLlavePub) + "',X'" + Util.toHex(cf.xmlBytes) + "')");
		return cf.id;
	}

	/**
	 * Write session, access check, key update, then commit. Any exception goes through
	 * toAppException.
	 */
	public void uploadCafXml(DbSession ctx, String xml) throws AppException {
		try {
			DbHelper.beginWrite(ctx);
			Permisos.requireAccess(ctx, 0);

			updateKeysFromXml(ctx, xml);

			DbHelper.commit(ctx);
		}
		catch (Exception e) {
			throw DbHelper.toAppException(ctx, e);
		}

	}

	/**
	 * Parses the same XML layout as parseCafZip, but from plain text with no unzip or encoding
	 * patch. After the RUT, algorithm and key checks pass, only the two stamping-key columns of
	 * the stored CAF holding the range's start folio are overwritten.
	 */
	static void updateKeysFromXml(DbSession ctx, String xml) throws Exception {
		Document doc = XmlReader.parse(xml, "ISO-8859-1");
		Element central = doc.getRootElement();
		Element cafEl = central.getChild("CAF");
		Element daEl = cafEl.getChild("DA");
		Caf cf = new Caf();

		cf.version = cafEl.getAttributeValue("version");

		cf.rut = daEl.getChildText("RE");
		cf.nombre = daEl.getChildText("RS");
		// formatRut normalizes the file's RUT before it is compared with the session's RUT.
		if (!ctx.companyRut.equals(Util.formatRut(cf.rut)))
			throw new AppException("RUT no coincide!\n\n" + "El RUT de esta razón social es:  " + ctx.companyRut + ",\n" + "pero el archivo indicado tiene folios para empresa de RUT:  " + Util.formatRut(cf.rut));

		cf.tipoDoc = Integer.parseInt(daEl.getChildText("TD"));
		Element rngEl = daEl.getChild("RNG");
		Element rsapkEl = daEl.getChild("RSAPK");

		cf.desde = Util.toLong(rngEl.getChildText("D"));
		cf.hasta = Util.toLong(rngEl.getChildText("H"));

		cf.fechaAut = DateValue.parseDate(daEl.getChildText("FA"));

		cf.llavePublicaRSAM = rsapkEl.getChildText("M");
		cf.llavePublicaRSAE = rsapkEl.getChildText("E");
		cf.idkLlavePub = daEl.getChildText("IDK");

		Element frmaEl = cafEl.getChild("FRMA");
		cf.firmaDatos = frmaEl.getText();
		String algoritmoFirma = frmaEl.getAttributeValue("algoritmo");
		// The algorithm name maps to code 1 or 2 in algoritmoFirmaDatos; any other name aborts the
		// update.
		if (algoritmoFirma.equalsIgnoreCase("SHA1withRSA"))
			cf.algoritmoFirmaDatos = 1;
		else if (algoritmoFirma.equalsIgnoreCase("SHA1withDSA"))
			cf.algoritmoFirmaDatos = 2;
		else
			throw new AppException("Algoritmo de firma de datos de caf no conocido: " + algoritmoFirma);

		cf.llavePrivadaTimbrajeRSA = central.getChildText("RSASK");
		cf.llavePublicaTimbrajeRSA = central.getChildText("RSAPUBK");

// verificar las llaves
		EncriptadorRSA enc = new EncriptadorRSA();
		// A fixed text is encrypted with the public key and decrypted with the private key. A
		// mismatch means the two keys are not a usable pair.
		enc.loadKey(cf.llavePublicaTimbrajeRSA);

		EncriptadorRSA dec = new EncriptadorRSA(-1);
		dec.loadKey(cf.llavePrivadaTimbrajeRSA);
		String qq = "hola loco buena onda 123 T";

		if (!qq.equals(dec.decrypt(enc.encrypt(qq, "ISO-8859-1"), "ISO-8859-1")))
			throw new AppException("Las LLAVES de timbraje proporcionadas en el archivo NO SON VÁLIDAS! (o no se reconocen)");

// por ahora esto solo grabamos las claves
		Caf existe = findCafForFolio(ctx, cf.desde, cf.tipoDoc);
		DbHelper.execute(ctx, "UPDATE CAF SET llavePrivadaTimbrajeRSA='" + sqlText(cf.llavePrivadaTimbrajeRSA) + "', llavePublicaTimbrajeRSA='" + sqlText(cf.llavePublicaTimbrajeRSA) + "' WHERE id=" + existe.id);
	}

	/**
	 * verify runs after parseCafZip has inserted the row but before commit, so a failure there
	 * skips the commit.
	 */
	public Caf importCaf(DbSession ctx, byte[] zip) throws AppException {
		try {
			DbHelper.beginWrite(ctx);
			Permisos.requireAccess(ctx, 0);

			Caf cf = parseCafZip(ctx, zip);
			cf.verify();

			DbHelper.commit(ctx);
			return cf;
		}
		catch (Exception e) {
			throw DbHelper.toAppException(ctx, e);
		}
	}

	/**
	 * Decodes the unzipped bytes as ISO-8859-1 text.
	 */
	static Caf parseCafZip(DbSession ctx, byte[] zip) throws Exception {
		String xml = new String(ZIP.unzip(zip), "ISO-8859-1");

		// When the XML declaration has no encoding attribute, ISO-8859-1 is added just before "?>"
		// so parsing uses the same charset.
		String xmlHeader = xml.substring(0, xml.indexOf("?>"));
		xmlHeader = xmlHeader.toLowerCase();
		int encosz = xmlHeader.indexOf("encoding");
		if (encosz == -1) {
			xml = xml.replace("?>", " encoding=\"ISO-8859-1\"?>");
		}

		Document doc = XmlReader.parse(xml, "ISO-8859-1");
		Element central = doc.getRootElement();
		Element cafEl = central.getChild("CAF");
		Element daEl = cafEl.getChild("DA");
		Caf cf = new Caf();
		// The compressed file itself, not the XML, is what insertCaf stores in cont.
		cf.xmlBytes = zip;
		cf.version = cafEl.getAttributeValue("version");
		cf.rut = daEl.getChildText("RE");
		cf.nombre = daEl.getChildText("RS");

		// For this RUT the session's own RUT replaces the file's RE, so the check below always
		// passes.
		if (ctx.companyRut.equals("12.000.004-4")) {
// para este RUT se usa el propio RUT en lugar del que trae el CAF
			cf.rut = "12.000.004-4";
		}

		if (!ctx.companyRut.equals(Util.formatRut(cf.rut)))
			throw new AppException("RUT no coincide!\n\n" + "El RUT de esta razón social es:  " + ctx.companyRut + ",\n" + "pero el archivo indicado tiene folios para empresa de RUT:  " + Util.formatRut(cf.rut));

		cf.tipoDoc = Integer.parseInt(daEl.getChildText("TD"));
		Element rngEl = daEl.getChild("RNG");
		Element rsapkEl = daEl.getChild("RSAPK");

		cf.desde = Util.toLong(rngEl.getChildText("D"));
		cf.hasta = Util.toLong(rngEl.getChildText("H"));

		cf.fechaAut = DateValue.parseDate(daEl.getChildText("FA"));

		cf.llavePublicaRSAM = rsapkEl.getChildText("M");
		cf.llavePublicaRSAE = rsapkEl.getChildText("E");
		cf.idkLlavePub = daEl.getChildText("IDK");

		Element frmaEl = cafEl.getChild("FRMA");
		cf.firmaDatos = frmaEl.getText();

		String algoritmoFirma = frmaEl.getAttributeValue("algoritmo");
		if (algoritmoFirma.equalsIgnoreCase("SHA1withRSA"))
			cf.algoritmoFirmaDatos = 1;
		else if (algoritmoFirma.equalsIgnoreCase("SHA1withDSA"))
			cf.algoritmoFirmaDatos = 2;
		else
			throw new AppException("Algoritmo de firma de datos de caf no conocido: " + algoritmoFirma);

		cf.llavePrivadaTimbrajeRSA = central.getChildText("RSASK");
		cf.llavePublicaTimbrajeRSA = central.getChildText("RSAPUBK");

// verificar las llaves
		EncriptadorRSA enc = new EncriptadorRSA();
		enc.loadKey(cf.llavePublicaTimbrajeRSA);

		EncriptadorRSA dec = new EncriptadorRSA(-1);
		dec.loadKey(cf.llavePrivadaTimbrajeRSA);
		String qq = "hola loco buena onda 123 T";

		if (!qq.equals(dec.decrypt(enc.encrypt(qq, "ISO-8859-1"), "ISO-8859-1")))
			throw new AppException("Las LLAVES de timbraje proporcionadas en el archivo NO SON VÁLIDAS! (o no se reconocen)");

		// insertCaf runs the overlap check and the insert, and sets cf.id.
		insertCaf(ctx, cf);

		return cf;
	}

}
