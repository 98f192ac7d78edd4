/*
 * Manages tow-truck work orders stored in table OTGrua, and keeps each order's sales-document
 * record (through DteImporter) and its DocRelV relations in step. Every public method opens a read
 * or a transaction on the given DbSession, runs Permisos.check, does its work through the static
 * helpers, and commits or ends the read; any exception is passed to DbHelper.handleError and the
 * result is thrown. The static helpers (readGrua, insertRow, removeRow, insertAnnulment,
 * addRelation, removeRelation) never begin or commit anything, so they rely on the caller's open
 * transaction. An order row and its document are linked by idDoc, so inserts register the document
 * first and deletes read the row before removing it.
 */
package facturacion.servidor;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.GruaOrder;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;

/**
 * Has no fields; all state lives in the DbSession and the database.
 */
public class GruaOrderService {

	/**
	 * Busca y devuelve una OT para el número dado. Si no existe, devuelve null.
	 * @param session Una sesión ya iniciada.
	 * @throws AppException en caso de error.
	 */
	public GruaOrder findGrua(DbSession session, long numero) throws AppException {
		// Stays null when no row has this number, and that null is what the caller gets back.
		GruaOrder grua = null;

		try {
			// endRead is only reached on success; on any failure control jumps to handleError with
			// the read still open on the session.
			DbHelper.beginRead(session);
			Permisos.check(session, 0);
			grua = queryGrua(session, numero);
			DbHelper.endRead(session);
		}
		catch (Exception e) {
			// Catches SQLException and AppException alike, so callers only ever see what
			// handleError produces.
			throw DbHelper.handleError(session, e);
		}

		return grua;
	}

	/**
	 * Busca y devuelve una OT para el número dado. Si no existe, devuelve null.
	 * @param session Una sesión ya iniciada.
	 * @throws SQLException en caso de error.
	 */
	static GruaOrder queryGrua(DbSession session, long numero) throws SQLException {
		// Returns readGrua's result unchanged; both branches of the conditional yield grua.
		GruaOrder grua = readGrua(session, numero);
		
		return ((grua == null) ? null : grua);
	}

	static GruaOrder readGrua(DbSession session, long numero) throws SQLException {
		Statement stmt = DbHelper.getConnection(session).createStatement();
		// numero is a long, so the concatenated WHERE clause holds only digits.
		ResultSet rs = stmt.executeQuery("SELECT * FROM OTGrua WHERE Numero="+numero);
		
		// A missing number is reported as null, which every caller turns into a "YA NO EXISTE"
		// style error.
		if (!rs.next()) {
			stmt.close();
			return null;
		}

		GruaOrder grua = new GruaOrder();
		// The number comes from the argument, not from the result set.
		grua.numero = numero;
		// getInt and getLong return 0 for SQL NULL, so an annulment row (which insertAnnulment
		// writes with only Numero, idDoc, Fecha and Anulada) reads back with idCliente 0 and zero
		// totals, while the text columns read back as null.
		grua.idCliente = rs.getInt("idCliente");
		grua.fecha = DateValue.read(rs, "fecha");
		grua.idDoc = rs.getInt("idDoc");
		grua.anulada = rs.getInt("anulada");
		grua.direccion = rs.getString("direccion");
		grua.fono = rs.getString("fono");
		grua.idGrua = rs.getInt("idGrua");
		grua.idEncargado = rs.getInt("idEncargado");
		grua.horaIni = SqlTime.read(rs, "horaIni");
		grua.horaFin = SqlTime.read(rs, "horaFin");
		grua.horaSalida = SqlTime.read(rs, "horaSalida");
		grua.fechaLlegada = DateValue.read(rs, "fechaLlegada");
		grua.horaLlegada = SqlTime.read(rs, "horaLlegada");
		grua.horas = rs.getBigDecimal("horas");
		grua.valorHoraNormal = rs.getLong("valorHoraNormal");
		grua.minutosNormales = rs.getInt("minutosNormales");
		grua.minutosRecargo = rs.getInt("minutosRecargo");
		grua.totalNormal = rs.getLong("totalNormal");
		grua.totalRecargo = rs.getLong("totalRecargo");
		grua.total = rs.getLong("total");
		grua.recibidoPor = rs.getString("recibidoPor");
		grua.condiciones = rs.getString("condiciones");
		grua.fechaRegistro = DateValue.read(rs, "fechaRegistro");
		grua.horaRegistro = SqlTime.read(rs, "horaRegistro");
		grua.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
		
		// Uses the idDoc just read and the same session while the result set is still open.
		grua.docsRelacionados = DteImporter.getRelatedDocs(session, grua.idDoc);
		
		// Closing the Statement also closes its ResultSet under JDBC rules.
		stmt.close();
		return grua;
	}
	
	/**
	 * Actualiza una OT en la BD. Falla si la OT ya tiene documentos
	 * relacionados.
	 * @param session Una sesión ya iniciada.
	 * @throws AppException en caso de error.
	 */
	public void updateGrua(DbSession session, GruaOrder grua) throws AppException {
		try {
			// The staleness check, the related-documents check, the branch change and all UPDATEs
			// share one transaction, so either all or none commit.
			DbHelper.beginTransaction(session);
			Permisos.check(session, 0);
			
			GruaOrder grua2 = queryGrua(session, grua.numero);
			// A differing idDoc means the stored row was recreated under the same number, for
			// example by annulOrder, which deletes the row and inserts a new one with a freshly
			// registered idDoc.
			if (grua2 == null || grua2.idDoc != grua.idDoc)
				throw new AppException("YA NO EXISTE la "+DocumentType.getName(DocumentType.OT_GRUA)+" referenciada o usted está trabajando con información no actualizada.");
			
			// No puede actualizar si tiene documentos relacionados
			DataTable docs = buildRelatedDocsTable(session, grua.idDoc);
			// Any related document blocks the whole update, not only a change of client; an empty
			// table (no related documents) lets it proceed.
			if (docs.rowCount() > 0)
				throw new AppException("La OT ya tiene factura, no puede modificarle cliente");
	
			// normalize runs before the SQL text is built, so the statement uses the normalized
			// values.
			grua.normalize();
			DteImporter.changeSalesDocumentBranch(session, grua.getCode(), 1, 1);
	
			// Text fields go through quote; a null text field is concatenated as the four letters
			// null inside the quotes, while a null horas becomes an unquoted null. idCliente is
			// left out here on purpose and handled below.
			String vSql = "UPDATE OTGrua SET fecha="+SqlFormat.date(grua.fecha)+", direccion='"+quote(grua.direccion)+"', "
						+ "fono='"+quote(grua.fono)+"', idGrua="+SqlFormat.number(grua.idGrua)+", idEncargado="+SqlFormat.number(grua.idEncargado)+", "
						+ "horaIni="+SqlFormat.time(grua.horaIni)+", horaFin="+SqlFormat.time(grua.horaFin)+", "
						+ "horaSalida="+SqlFormat.time(grua.horaSalida)+", fechaLlegada="+SqlFormat.date(grua.fechaLlegada)+", "
						+ "horaLlegada="+SqlFormat.time(grua.horaLlegada)+", "
						+ "horas="+grua.horas+", valorHoraNormal="+grua.valorHoraNormal+", "
						+ "minutosNormales="+grua.minutosNormales+", minutosRecargo="+grua.minutosRecargo+","
						+ "totalNormal="+grua.totalNormal+", "
						+ "totalRecargo="+grua.totalRecargo+", total="+grua.total+", "
						+ "recibidoPor='"+quote(grua.recibidoPor)+"', condiciones='"+quote(grua.condiciones)+"' "
						+ "WHERE numero="+grua.numero;
			
			DbHelper.execute(session, vSql);
			
			// Only a changed client triggers the two extra UPDATEs: with stored idCliente 12 and
			// new 15, both OTGrua and the DTV row for this number and type OT_GRUA get 15; with
			// equal values nothing runs.
			if (grua.idCliente != grua2.idCliente) {
				DbHelper.execute(session, "UPDATE OTGrua SET idCliente="+grua.idCliente+" WHERE numero="+grua.numero);
				DbHelper.execute(session, "UPDATE DTV SET idCliente="+grua.idCliente+" WHERE nDoc="+grua.numero+" AND tipoDoc="+DocumentType.OT_GRUA);
			}
			
			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	public void deleteGrua(DbSession session, long numero) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.check(session, 0);
			
			// removeRow uses the row it reads without a null check, so existence is confirmed here
			// first to give a readable error.
			GruaOrder grua = queryGrua(session, numero);
			if (grua == null)
				throw new AppException("YA NO EXISTÍA la "+DocumentType.getName(DocumentType.OT_GRUA)+" referenciada.");
	
			removeRow(session, numero);
			
			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	static void removeRow(DbSession session, long numero) throws SQLException, AppException {
		// The row is read before it is deleted because getCode needs its data to find the sales
		// document; callers must have confirmed the row exists.
		GruaOrder grua = readGrua(session, numero);
		
		DbHelper.execute(session, "DELETE FROM OTGrua WHERE numero="+numero);
		DteImporter.deleteSalesDocument(session, grua.getCode(), 1);
	}

	public long insertGrua(DbSession session, GruaOrder grua) throws AppException {
		long numero = -1;

		try {
			DbHelper.beginTransaction(session);
			Permisos.check(session, 0);
			
			// Worked example: nextNumber gives 8 and the starting folio is 100, so the order
			// becomes 100; if nextNumber gave 150 it stays 150.
			grua.numero = DbHelper.nextNumber(session, "OTGrua", "Numero");
			
			int secuencia = CodigoSecuencia.loadIniFolioOTG(session);
			if (secuencia >= grua.numero)
				grua.numero = secuencia;
	
			// insertRow returns the number actually used; -1 can't reach the return because every
			// failure is thrown by handleError.
			numero = insertRow(session, grua);

			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
		
		return numero;
	}

	static long insertRow(DbSession session, GruaOrder grua) throws SQLException, AppException {

		// The author is taken from the session, never from the caller's object.
		grua.idUsuarioAgregador = session.user;

		// Crea la referencia para el documento
		DocumentRef dto = new DocumentRef(grua.numero, DocumentType.OT_GRUA);
		dto.fecha = grua.fecha;
		// new BigDecimal(long) holds the total exactly, e.g. 45000 becomes 45000 with scale 0.
		dto.monto = new BigDecimal(grua.total);
		dto.idCliente = grua.idCliente;
		
		// Y la ingresa a la BD de registro de documentos
		grua.idDoc = DteImporter.insertSalesDocument(session, dto, 1);

		grua.prepareInsert();

		// Assigned after prepareInsert, so these values replace whatever it may set for the
		// registration fields.
		grua.fechaRegistro = new DateValue();
		grua.horaRegistro = new SqlTime();
		grua.idUsuarioAgregador = session.user;

		// Ingresa la OT de Grúa
		String vSql = "INSERT INTO OTGrua (numero, idCliente, fecha, idDoc, anulada, direccion, "
					+ "fono, idGrua, idEncargado, horaIni, horaFin, horaSalida, "
					+ "fechaLlegada, horaLlegada, horas, valorHoraNormal, minutosNormales, "
					+ "minutosRecargo, totalNormal, totalRecargo, total, recibidoPor, "
					+ "condiciones, fechaRegistro, horaRegistro, idUsuarioAgregador) "
					+ "VALUES (" + grua.numero+", "+SqlFormat.number(grua.idCliente)+", "+SqlFormat.date(grua.fecha)+", "
					+ SqlFormat.number(grua.idDoc)+", "+grua.anulada + ", '" + quote(grua.direccion) + "', " + "'"+quote(grua.fono)+"'" + ", "
					+ SqlFormat.number(grua.idGrua)+", "+SqlFormat.number(grua.idEncargado)+", "+SqlFormat.time(grua.horaIni)+", "
					+ SqlFormat.time(grua.horaFin)+", "+SqlFormat.time(grua.horaSalida)+", "+SqlFormat.date(grua.fechaLlegada)+", "
					+ SqlFormat.time(grua.horaLlegada)+", "+grua.horas+", "+grua.valorHoraNormal+", "+grua.minutosNormales+", "
					+ grua.minutosRecargo+", "+grua.totalNormal+", "+grua.totalRecargo+", "+grua.total+", " + "'"+quote(grua.recibidoPor)+"'" + ", "
					+ "'"+quote(grua.condiciones)+"'" + ", "+SqlFormat.date(grua.fechaRegistro)+", "+grua.horaRegistro.toSql()+", "
					+ "'"+quote(grua.idUsuarioAgregador)+"')";

		DbHelper.execute(session, vSql);

		// May differ from what nextNumber proposed, as insertGrua can raise it to the starting
		// folio.
		return grua.numero;
	}

	// Duplica las comillas simples para usar el texto dentro de un literal SQL
	private static String quote(String text) {
		// Example: it's becomes it''s, which SQL reads back as it's; null passes through as null.
		return (text == null) ? null : text.replace("'", "''");
	}

	public void annul(DbSession session, long numero, DateValue fecha) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.check(session, 0);
			
			String vSQL = "SELECT * FROM OTGrua WHERE Numero="+numero;
			// Annulling from here is only for unused numbers; any existing row, annulled or not,
			// is rejected.
			if (DbHelper.exists(session, vSQL))
				throw new AppException("YA EXISTE una "+DocumentType.getName(DocumentType.OT_GRUA)+" N°"+numero+". No puede anularla desde este módulo.");
	
			insertAnnulment(session, numero, fecha);
			
			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	static void insertAnnulment(DbSession session, long numero, DateValue fecha) throws SQLException {
		DocumentRef docto = new DocumentRef();
		docto.numero = numero;
		docto.tipo = DocumentType.OT_GRUA;
		docto.fecha = fecha;
		
		// Ingresa el documento a la base de datos
		int idDocto = DteImporter.insertSalesDocument(session, docto, 1);

		// Ingresa la OT de Grúa
		String vSQL = "INSERT INTO OTGrua (Numero, idDoc, Fecha, Anulada) "
					+ "VALUES ("+numero+","+idDocto+","+"'"+DateFormatter.toSqlDate(fecha)+"', 1)";
		
		// Writes a row flagged Anulada=1 with only four columns; all other columns are left to the
		// table.
		DbHelper.execute(session, vSQL);
	}

	public void deleteAnnulment(DbSession session, long numero) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.check(session, 0);
			
			// Only an annulled row qualifies, so a live order with the same number still fails
			// with this error.
			String vSQL = "SELECT * FROM OTGrua WHERE numero="+numero+" AND anulada=1";
			if (!DbHelper.exists(session, vSQL))
				throw new AppException("YA NO EXISTÍA "+DocumentType.getName(DocumentType.OT_GRUA)+" nula como la referenciada");
	
			// Deletes both the annulled row and its sales document.
			removeRow(session, numero);
			
			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	public void annulOrder(DbSession session, long numero) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.check(session, 0);
			
			GruaOrder grua = queryGrua(session, numero);
			// An already annulled order is rejected as if it did not exist.
			if (grua == null || grua.anulada == 1)
				throw new AppException("YA NO EXISTE "+DocumentType.getName(DocumentType.OT_GRUA)+" como la referenciada que no esté anulada.");
	
			// Removal comes first so the number is free when insertAnnulment writes the new row
			// under the same Numero, keeping the original fecha; every other field of the order is
			// dropped.
			removeRow(session, numero);
			insertAnnulment(session, numero, grua.fecha);
			
			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	/**
	 * Cambia el número de la OT, y los registros de la tabla Documentos.
	 * @param session Una sesión ya iniciada.
	 * @param actual El número actual de la OT.
	 * @param nuevo El nuevo número de la OT.
	 * @throws AppException en caso de error.
	 */
	public void renumber(DbSession session, long actual, long nuevo) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.check(session, 0);
			
			GruaOrder grua = readGrua(session, actual);
			if (grua == null)
				throw new AppException("YA NO EXISTE la "+DocumentType.getName(DocumentType.OT_GRUA)+" referenciada");
			
			// The target number must be unused; renumbering 50 to 75 fails if 75 already has a
			// row.
			if (DbHelper.exists(session, "SELECT Numero FROM OTGrua WHERE numero="+nuevo))
				throw new AppException("YA EXISTE una "+DocumentType.getName(DocumentType.OT_GRUA)+" registrada con el número "+nuevo);
	
			// Only Numero changes; idDoc stays the same, and the document registry is then moved
			// from actual to nuevo for that same idDoc.
			DbHelper.execute(session, "UPDATE OTGrua SET Numero="+nuevo+" WHERE Numero="+actual);
			DteImporter.changeSalesDocumentNumber(session, grua.idDoc, 1, DocumentType.OT_GRUA, actual, nuevo);
			
			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	public void relate(DbSession session, long numero, int idDocRel) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.check(session, 0);
			
			// Validation and the DocRelV changes happen in addRelation inside this transaction.
			addRelation(session, numero, idDocRel);
			
			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	public void unrelate(DbSession session, long numero, int idDocRel) throws AppException {
		try {
			DbHelper.beginTransaction(session);
			Permisos.check(session, 0);
			
			// Validation and the DocRelV deletes happen in removeRelation inside this transaction.
			removeRelation(session, numero, idDocRel);
			
			DbHelper.commit(session);
		}
		catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}

	static void removeRelation(DbSession session, long numero, int idDocRel) throws SQLException, AppException {
		// Determina el nro. interno de la OT
		GruaOrder grua = queryGrua(session, numero);
		if (grua == null)
			throw new AppException("YA NO EXISTE la "+DocumentType.getName(DocumentType.OT_GRUA)+" N°"+numero);
		
		if (grua.anulada == 1)
			throw new AppException("La "+DocumentType.getName(DocumentType.OT_GRUA)+" N°"+numero+" está ANULADA");
		
		// Verifica que el documento relacionado exista
		DocumentRef docto = DteImporter.loadSalesDocument(session, idDocRel);
		if (docto == null)
			throw new AppException("YA NO EXISTE el documento al que se iba a dejar de relacionar");
		
		// A relation is stored as two mirror rows, so both directions are deleted.
		DbHelper.execute(session, "DELETE FROM DocRelV WHERE idDoc="+grua.idDoc+" AND idDocRel="+idDocRel);
		DbHelper.execute(session, "DELETE FROM DocRelV WHERE idDoc="+idDocRel+" AND idDocRel="+grua.idDoc);
	}

	static void addRelation(DbSession session, long numero, int idDocRel) throws SQLException, AppException {
		// Determina el nro. interno de la OT
		GruaOrder grua = queryGrua(session, numero);
		if (grua == null)
			throw new AppException("YA NO EXISTE la "+DocumentType.getName(DocumentType.OT_GRUA)+" N°"+numero);
		
		if (grua.anulada == 1)
			throw new AppException("La "+DocumentType.getName(DocumentType.OT_GRUA)+" N°"+numero+" está ANULADA");
		
		// Verifica que el documento a relacionar exista y no esté anulado
		DocumentRef docto = DteImporter.loadSalesDocument(session, idDocRel);
		if (docto == null)
			throw new AppException("YA NO EXISTE el documento al que se iba a relacionar");
		
		// A client id of 0 on the document is taken to mean it is annulled.
		if (docto.idCliente == 0)
			throw new AppException("El documento al que se iba a relacionar está ANULADO");
		
		// Verifica que los documentos sean del mismo cliente
		if (docto.idCliente != grua.idCliente)
			throw new AppException("El CLIENTE NO ES EL MISMO en ambos documentos");
		
		// Invoices, receipts, dispatch guides and sales notes are linked through DocRelV;
		// quotations go through CotizacionDao and every other type is rejected.
		if (DocumentType.isInvoice(docto.tipo) ||
			DocumentType.isReceipt(docto.tipo) ||
			DocumentType.isDispatchGuide(docto.tipo) ||
			DocumentType.isSalesNote(docto.tipo)) {

			// Verifica que los documentos no estén relacionados ya
			if (DbHelper.exists(session, "SELECT * FROM DocRelV WHERE idDoc="+grua.idDoc+" AND idDocRel="+idDocRel))
				return; 
			
			// Every existing link of the order in either direction is cleared first, leaving one
			// partner: with links 40↔7, relating order 40 to 9 deletes both rows and inserts 40→9
			// and 9→40.
			DbHelper.execute(session, "DELETE FROM DocRelV WHERE idDoc="+grua.idDoc+" OR idDocRel="+grua.idDoc);
			DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+grua.idDoc+", "+idDocRel+")");
			DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+idDocRel+", "+grua.idDoc+")");
		}
		else
			if (docto.tipo == DocumentType.COTIZACION)
				CotizacionDao.linkData(session, docto.numero, docto.tipo, grua.idDoc);
			else
				throw new AppException("No se puede relacionar con dicho documento.");
	}

	static DataTable buildRelatedDocsTable(DbSession session, int idDoc) throws SQLException {
		
		// Reads the same related documents that readGrua puts into docsRelacionados.
		Vector<DocumentRef> docs = DteImporter.getRelatedDocs(session, idDoc);
		DataTable dt = new DataTable("Documentos asociados a la "+DocumentType.getName(DocumentType.OT_GRUA));

		// Lo carga con los datos que necessita
		for (int i = 0; i < docs.size(); i++) {
			DocumentRef ref = docs.get(i);
			dt.addRow(new Object[] {
					ref.idDoc,
					ref.fecha,
					ref.tipo,
					ref.numero
			});
		}
		
		// Each row carries four values but only three headers are set: the first value, idDoc, is
		// the key column named idDoc.
		dt.setKeyColumn(0, "idDoc");
		
		// Convierte los tipos de documento a su nombre
		for (int i = 0; i < dt.rowCount(); i++)
			dt.setValueAt(i, 1, DocumentType.getName( ((Integer) dt.getValueAt(i, 1)).intValue() ));
		
		dt.setHeaders(new String[] { "Fecha", "Tipo Doc.", "N° Doc." });
		
		// updateGrua uses only this table's row count.
		return dt;
	}

}
