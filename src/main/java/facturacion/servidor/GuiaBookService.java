/*
 * Manages the monthly dispatch-guide books stored in LibroG: it creates, lists, assigns documents
 * to, closes, reopens, declares and deletes them, and builds their signed XML. Public methods open
 * a session transaction with DbHelper and check permissions with Permisos before doing anything
 * else. Static helpers run inside a transaction the caller has already opened. State codes in the
 * estado column drive every transition: 1 is "in entry", 3 is closed, 2 is closed and sent, and 6
 * is set on declaration. Book id 1 is the "unassigned DTEs" pseudo-book, and books with idPC 0
 * cannot be closed or reopened. buildLibroXml reads GuiaV rows, tallies summary totals, and signs
 * the EnvioLibro element before wrapping it in LibroGuia.
 */
package facturacion.servidor;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.EnvioSii2;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.SalesBook;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import reutil.AppException;
import reutil.DocumentRecord;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.SignatureData;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Timestamp;
import reutil.Util;
import reutil.UtilXMLExtra;
import reutil.XmlFile;
import reutil.XmlReader;

/**
 * Stateless service: every method works only through the DbSession it receives, so one instance
 * can be shared.
 */
public class GuiaBookService
{
	public void checkBook(DbSession session, int idLibroNominaG)
		throws AppException
	{
	}

	/**
	 * Binds each params entry as a string to the ? placeholders in order, so text columns such as
	 * obs and codAutRec are not spliced into the SQL. The prepared statement is closed before the
	 * outer statement, including when executeUpdate throws.
	 */
	private static void executeWithText(DbSession session, String sql, String... params) throws SQLException
	{
		Statement stm = DbHelper.getStatement(session);
		try
		{
			PreparedStatement ps = stm.getConnection().prepareStatement(sql);
			try
			{
				for (int i = 0; i < params.length; i++)
					ps.setString(i + 1, params[i]);
				ps.executeUpdate();
			}
			finally { ps.close(); }
		}
		finally { stm.close(); }
	}

	/**
	 * Finds the book that lists document nDoc of type tipoDoc in DetalleLibroG and whose estado is
	 * 2, then loads it through loadBook.
	 */
	static SalesBook findBookByDocument(DbSession session, long nDoc, int tipoDoc) throws SQLException
	{
		return loadBook(session, DbHelper.queryInt(session, "SELECT a.id FROM LibroG a, DetalleLibroG b WHERE a.id=b.idLibro AND b.nDoc="+nDoc+" AND b.tipoDoc="+tipoDoc+" AND a.estado=2"));
	}

	/**
	 * Blocks deleting a sales document when its guide book has a positive state other than 1 or 4.
	 * The book is reached through the document table chosen by its type.
	 */
	static void checkDeletable(DbSession session, DocumentRef doc) throws AppException, SQLException
	{
		String tableName = DteImporter.getSaleDocName(doc.tipo);

		// Estado del libro de guías en que figura el documento (1 = en ingreso)
		int estado = DbHelper.queryInt(session, "SELECT b.estado FROM "+tableName+" a, LibroG b WHERE a.idLibro=b.id AND a.idDoc="+doc.idDoc);
		// Only states 1 and 4 let the document go. For example, a document in a book with estado 3
		// raises the error, and one in a book with estado 1 passes.
		if (estado > 0 && estado != 1 && estado != 4)
			throw new AppException("No puede eliminar el documento pues figura en libro de guías cerrado");
	}

	/**
	 * Same state rule as checkDeletable, but the error speaks of cancelling the document.
	 */
	static void checkCancellable(DbSession session, DocumentRef doc) throws AppException, SQLException
	{
		String tableName = DteImporter.getSaleDocName(doc.tipo);

		// Estado del libro de guías en que figura el documento (1 = en ingreso)
		int estado = DbHelper.queryInt(session, "SELECT b.estado FROM "+tableName+" a, LibroG b WHERE a.idLibro=b.id AND a.idDoc="+doc.idDoc);
		if (estado > 0 && estado != 1 && estado != 4)
			throw new AppException("No puede anular el documento pues figura en libro de guías cerrado");
	}

	/**
	 * Declares a closed book. It requires estado 3, stamps today's date as fechaEmision, sets
	 * estado 6, and then hands the book to SiiSender.sendGuia.
	 */
	public void declare(DbSession session, int idLibroNominaG) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);
			Permisos.check(session, 0);
			SalesBook libroG = loadBook(session, idLibroNominaG);
			if (libroG == null) throw new AppException("El libro indicado YA NO EXISTE");
			if (libroG.estado != 3)
				throw new AppException("Sólo es posible declarar libros CERRADOS");

			// The row is updated before sending, but the commit runs only after sendGuia returns.
			// An exception from the send skips the commit and goes through DbHelper.toException.
			DbHelper.execute(session, "UPDATE LibroG SET fechaEmision="+new DateValue().toSql()+", estado=6 WHERE id="+idLibroNominaG);

			SiiSender.sendGuia(session, libroG);
			DbHelper.commit(session);
		}
		catch (Exception e) { throw DbHelper.toException(session, e); }
	}

	/**
	 * Returns the accounting-period id stored on the book, or -1 when no LibroG row has that id.
	 */
	static int getIdPC(DbSession session, int idLibroG) throws SQLException, AppException
	{
		int idPC = -1;
		Statement stm = DbHelper.getStatement(session);
		ResultSet rs = stm.executeQuery("SELECT idPC FROM LibroG WHERE id="+idLibroG);
		if (!rs.next()) { stm.close(); return -1; }
		idPC = rs.getInt(1);
		stm.close();
		return idPC;
	}

	/**
	 * Moves each document in idDocs to the destination book. Both the destination book and each
	 * document's current book must be either book 1 or in state 1. The first failing document
	 * aborts the loop, and the commit runs only after all updates succeed.
	 */
	public void assignDocuments(DbSession session, Vector idDocs, int idLibroNominaG) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);
			Permisos.check(session, 0);
			SalesBook libroGuia = loadBook(session, idLibroNominaG);
			if (libroGuia == null) throw new AppException("El libro destino indicado YA NO EXISTE");
			if (libroGuia.id != 1 && libroGuia.estado != 1)
				throw new AppException("El libro destino NO se encuentra EN INGRESO");

			for (int i = 0; i < idDocs.size(); i++)
			{
				// Elements of idDocs are cast to Integer, so the vector must hold Integer values.
				int idDoc = (Integer)idDocs.get(i);

				DocumentRef doc = DteImporter.loadSalesDocument(session, idDoc);
				if (doc == null) throw AppException.invalidState();

				String tblName = DteImporter.getSaleDocName(doc.tipo);

				// Chequear además que el libro en que
				// estaba antes el doc, estuviera sin declarar.
				int idLibroOld = DbHelper.queryInt(session, "SELECT idLibro FROM "+tblName+" WHERE idDoc="+idDoc);
				SalesBook libroOld = loadBook(session, idLibroOld);
				if (libroOld.id != 1 && libroOld.estado != 1)
				{
					throw new AppException("El libro origen NO se encuentra EN INGRESO, ni es el libro auxiliar. No puede quitarle un documento.");
				}
				// Both the book and the accounting period are copied from the destination. For
				// example, moving a document to book 7 whose idPC is 12 sets idLibro=7 and
				// idPeriodoContable=12.
				DbHelper.execute(session, "UPDATE "+tblName+" SET idLibro="+idLibroNominaG+", idPeriodoContable="+libroGuia.idPC+" WHERE idDoc="+idDoc);
			}
			DbHelper.commit(session);
		}
		catch (Exception e) { throw DbHelper.toException(session, e); }
	}

	/**
	 * Closes a book in state 1 by setting estado 3. Unlike the other writers, it uses begin/end
	 * rather than beginWrite/commit. The checks run in order so each wrong state gets its own
	 * message.
	 */
	public void close(DbSession session, int idLibroG) throws AppException
	{
		try
		{
			DbHelper.begin(session);
			Permisos.check(session, 0);

			SalesBook libroGuia = loadBook(session, idLibroG);
			if (libroGuia == null) throw new AppException("El libro indicado YA NO EXISTE");
			if (libroGuia.idPC == 0) // libro temporal asignados
				throw new AppException("El 'libro' de DTEs no asignados no se puede cerrar.");
			if (libroGuia.estado == 3)
				throw new AppException("El libro ya estaba cerrado");
			if (libroGuia.estado == 2)
				throw new AppException("El libro YA FUE CERRADO y ENVIADO");
			if (libroGuia.estado != 1)
				throw new AppException("El libro no se encuentra en ingreso. No se puede cerrar.");

			// Joins SII sends through their detail rows to the guides of this book. The first row
			// whose send state EnvioSii2.esPendiente treats as pending aborts the close, naming
			// that guide's type and number.
			DataTable envios = DbHelper.queryTable(session, "SELECT a.estado, c.numero, c.tipo FROM EnvioAlSII a, DetalleEnvioAlSII b, GuiaV c WHERE a.id=b.nDoc AND b.idDocV=c.idDoc AND c.idLibro="+idLibroG);
			for (int j = 0; j < envios.rowCount(); j++)
			{
				if (EnvioSii2.esPendiente(envios.getInt(j, 0)))
				{
					long nDocOtro = envios.getLong(j, 1);
					int tipoOtro = envios.getInt(j, 2);
					throw new AppException("NO se cerrará el libro ya que hay al menos un documento con Envío o Aprobación PENDIENTE por parte del SII\n\n("+DocumentType.nombre(tipoOtro)+" n° "+nDocOtro+")");
				}
			}

			DbHelper.execute(session, "UPDATE LibroG SET estado=3 WHERE id="+idLibroG);
			DbHelper.end(session);
		}
		catch (Exception e) { throw DbHelper.toException(session, e); }
	}

	/**
	 * Reopens a book. With conAutorizacion, the book must be in state 2. With soloReemplazo, it
	 * must be in state 5. In either mode the current row is first copied to LibroReempG before the
	 * book returns to state 1. With neither flag, only a closed book (state 3) can go back to 1,
	 * and no backup is made.
	 */
	public void reopen(DbSession session, int idLibroG,
		boolean conAutorizacion, String codAutRec, boolean soloReemplazo) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);
			Permisos.check(session, 0);
			// Normalized before use, so the stored code has the form Util.normalizeCodAut
			// produces.
			codAutRec = Util.normalizeCodAut(codAutRec);

			SalesBook libroGuia = loadBook(session, idLibroG);
			if (libroGuia == null) throw new AppException("El libro indicado YA NO EXISTE");
			if (libroGuia.idPC == 0) // libro temporal asignados
				throw new AppException("El 'libro' de DTEs no asignados no se puede reabrir, ni cerrar.");

			if (conAutorizacion || soloReemplazo)
			{
				if (conAutorizacion && libroGuia.estado != 2) throw AppException.invalidState();
				if (soloReemplazo && libroGuia.estado != 5) throw AppException.invalidState();

				// Se respalda.
				int idReemp = DbHelper.nextId(session, "LibroReempG");

				// The backup keeps the old codAutRec and obs from the loaded book, while the newly
				// supplied code is written to LibroG below.
				executeWithText(session, "INSERT INTO LibroReempG (id, fechaEmision, tipo, anomes, estado, obs, idPC, codAutRec) VALUES ("+idReemp+", "+libroGuia.fechaEmision.toSql()+", "+libroGuia.tipoLibro+", "+libroGuia.anomes+", "+libroGuia.estado+", ?, "+libroGuia.idPC+", ?)", libroGuia.obs, libroGuia.codAutRec);
				if (conAutorizacion)
				{
					// Reopening with authorization also sets tipoLibro to 1 and stores the new
					// authorization code.
					executeWithText(session, "UPDATE LibroG SET tipoLibro=1, codAutRec=?, estado=1 WHERE id="+idLibroG, codAutRec);
				}
				else // soloReemplazo
				{
					DbHelper.execute(session, "UPDATE LibroG SET estado=1 WHERE id="+idLibroG);
				}

				// Los archivos del libro pasan al respaldo.
				DbHelper.execute(session, "UPDATE ArchivoLibro SET idLibroReempG="+idReemp+", idLibroG=NULL WHERE idLibroG="+idLibroG);
			}
			else
			{
				if (libroGuia.estado != 3) throw new AppException("El libro NO ESTÁ CERRADO");
				DbHelper.execute(session, "UPDATE LibroG SET estado=1 WHERE id="+idLibroG);
			}
			DbHelper.commit(session);
		}
		catch (Exception e) { throw DbHelper.toException(session, e); }
	}

	/**
	 * Lists only the current revision of each book (nRevision equal to nRevisiones). Books in
	 * state 4 are hidden unless anulado is true. Raw columns are rewritten in place into month
	 * name, year and state name.
	 */
	public DataTable listBooks(DbSession session,
		boolean asignado, boolean anulado) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);
			Permisos.check(session, 0);

			DataTable tbl = new DataTable();
			String sql = "SELECT a.id, a.anomes, 1, estado FROM LibroG a "
				 +  "WHERE a.nRevision=a.nRevisiones ";
			if (!anulado) sql += "AND estado<>4 ";
			tbl.load(session, sql + "ORDER BY a.anomes");
			// After id becomes the key column, data index 0 holds anomes, index 1 the literal 1,
			// and index 2 estado, which is how the loop below reads them.
			tbl.setKeyColumn(0, "id");

			for (int i = 0; i < tbl.rowCount(); i++)
			{
				// Book 1 is either relabelled "No asignado" with blank year and state, or dropped
				// when asignado is false.
				if (tbl.getInteger(i, "id").intValue() == 1) // asignados
				{
					if (asignado)
					{
						tbl.setValue(i, 0, "No asignado");
						tbl.setValue(i, 1, "");
						tbl.setValue(i, 2, "");
					}
					else
					{
						tbl.removeRow(i);
						// Stepping back after removeRow keeps the row that shifted into position i
						// from being skipped.
						i--;
					}
				}
				else
				{
					// anomes packs year and month. For example, 202309 gives MESES[9] as the month
					// and 2023 as the year.
					int anomes = tbl.getInt(i, 0);
				   tbl.setValue(i, 0, DateFormatter.MESES[anomes % 100]);
				   tbl.setValue(i, 1, (anomes / 100));
					tbl.setValue(i, 2, SalesBook.estadoName(tbl.getInt(i, 2)));
				}
			}

			tbl.setColumnNames(new String[] {"Mes", "Año", "Estado"});
			tbl.setHiddenColumns(new int[] {1});
			DbHelper.end(session);
			return tbl;
		}
		catch (Exception e) { throw DbHelper.toException(session, e); }
	}

	/**
	 * Returns the id of any book already stored for anomes, whatever its state. Otherwise it
	 * inserts a new book in state 1, tied to the accounting period of that month and year.
	 */
	static int getOrCreateByAnomes(DbSession session, int anomes) throws SQLException, AppException
	{
		int id = DbHelper.queryInt(session, "SELECT id FROM LibroG WHERE anomes="+anomes);
		if (id > 0) return id;

		SalesBook libroG = new SalesBook();
		libroG.estado = 1;
		libroG.idPC = PeriodoContableDao.getIdPeriodoMesAno(session, anomes % 100, anomes / 100);
		libroG.anomes = anomes;
		return insert(session, libroG);
	}

	static boolean hasGuias(DbSession session, int idLibro) throws SQLException
	{
		return DbHelper.exists(session, "SELECT idLibro FROM GuiaV WHERE idLibro="+idLibro);
	}

	/**
	 * Describes a book for display. Book 1 has a fixed label. For example, a book with anomes
	 * 202311 yields MESES[11] followed by ", 2023". An anomes that is not positive yields an empty
	 * string.
	 */
	static String describe(DbSession session, int id) throws SQLException, AppException
	{
		if (id == 1)
			return "DTEs no asignados";

		int anomes = DbHelper.queryInt(session, "SELECT anomes FROM LibroG WHERE id="+id);
		if (anomes > 0)
			return DateFormatter.MESES[anomes % 100]+", "+anomes / 100;
		return "";
	}

	/**
	 * Creates an in-entry book for the given month. The period's start date must fall between the
	 * first day of the month 60 months back and the first day of the month two ahead. For example,
	 * when today is in month M, a period starting on day 1 of M+2 compares equal and is accepted,
	 * while M+3 is refused.
	 */
	public int create(DbSession session, reutil.MonthPeriod fecha) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);
			Permisos.check(session, 0);
			DateValue nextMonth = new DateValue();
			nextMonth.day = 1;
			nextMonth = DateFormatter.addMonths(nextMonth, 2);
			DateValue sixtyMonthsBefore = new DateValue();
			sixtyMonthsBefore.day = 1;
			sixtyMonthsBefore = DateFormatter.addMonths(sixtyMonthsBefore, -60);

			DateValue fechaEmision = fecha.rango().start;
			if (fechaEmision.compareTo(sixtyMonthsBefore) < 0) throw new AppException("No puede crear un libro tan antiguo");
			if (fechaEmision.compareTo(nextMonth) > 0) throw new AppException("Sólo puede crear libro hasta el mes siguiente al actual");

			SalesBook libroGuia = new SalesBook();
			libroGuia.fechaEmision = new DateValue();
			// For example, year 2023 and month 9 give anomes 202309.
			libroGuia.anomes = fecha.year * 100 + fecha.month;
			libroGuia.estado = 1;
			insert(session, libroGuia);
			DbHelper.commit(session);
			// insert writes the new id into libroGuia itself, so it can be read from the same
			// object here.
			return libroGuia.id;
		}
		catch (Exception e) { throw DbHelper.toException(session, e); }
	}

	/**
	 * Inserts a book with the next LibroG id. Any other book of the same anomes whose state is not
	 * 4 or 5 blocks the insert. fillDefaults runs before the period lookup, and tipo 0 recomputes
	 * idPC from anomes, replacing any value the caller set.
	 */
	static int insert(DbSession session, SalesBook libroGuia) throws SQLException, AppException
	{
		if (DbHelper.exists(session, "SELECT id FROM LibroG WHERE anomes="+libroGuia.anomes+" AND estado<>4 AND estado<>5"))
			throw new AppException("YA EXISTE un libro de ese mes y año.");

		libroGuia.id = DbHelper.nextId(session, "LibroG");
		libroGuia.fillDefaults();
		if (libroGuia.tipo == 0)
			libroGuia.idPC = PeriodoContableDao.getIdPeriodoMesAno(session, libroGuia.anomes % 100, libroGuia.anomes / 100);

		// Only obs is bound as text. idPC passes through SqlFormat.toSql as a long.
		executeWithText(session, "INSERT INTO LibroG (id, tipo, anomes, estado, obs, idPC) VALUES ("+libroGuia.id+", "+libroGuia.tipo+", "+libroGuia.anomes+", "+libroGuia.estado+", ?, "+SqlFormat.toSql((long) libroGuia.idPC)+")", libroGuia.obs);
		return libroGuia.id;
	}

	/**
	 * Deletes a book only when it is not book 1, is in state 1, holds no GuiaV rows, and every SII
	 * send linked directly to it allows deletion per EnvioSii2.permiteEliminar.
	 */
	public void delete(DbSession session, int idLibro) throws AppException
	{
		try
		{
			DbHelper.beginWrite(session);
			Permisos.check(session, 0);

			SalesBook libroGuia = loadBook(session, idLibro);
			if (libroGuia == null) throw new AppException("El Libro referenciado ya no existía.");
			if (libroGuia.id == 1)
				throw new AppException("No se puede eliminar el listado de DTEs no asignados.");
			if (libroGuia.estado != 1)
				throw new AppException("El Libro referenciado debe estar en estado 'En Ingreso' para poder eliminarlo.");
			if (hasGuias(session, libroGuia.id))
				throw new AppException("El libro tiene asignado guía(s) de despacho. No se puede eliminar.");

			DataTable rss = DbHelper.queryTable(session, "SELECT a.estado FROM EnvioAlSII a, DetalleEnvioAlSII b WHERE a.id=b.nDoc AND b.idLibroG="+idLibro);
			for (int i = 0; i < rss.rowCount(); i++)
			{
				if (EnvioSii2.permiteEliminar(rss.getInt(i, 0)) == false)
					throw new AppException("No se puede eliminar, a menos que no haya sido enviado al SII, o haya sido rechazado el mismo o todos sus envíos.");
			}

			DbHelper.execute(session, "DELETE FROM LibroG WHERE id="+idLibro);
			DbHelper.commit(session);
		}
		catch (Exception e) { throw DbHelper.toException(session, e); }
	}

	/**
	 * Returns null rather than failing when no book has that id, because loadBook does so.
	 */
	public SalesBook getBook(DbSession session, int id) throws AppException
	{
		try
		{
			DbHelper.begin(session);
			Permisos.check(session, 0);

			SalesBook libroGuia = loadBook(session, id);
			DbHelper.end(session);
			return libroGuia;
		}
		catch (Exception e) { throw DbHelper.toException(session, e); }
	}

	/**
	 * Maps one LibroG row into a SalesBook, always marked with bookType 'V'. It returns null when
	 * the id matches no row.
	 */
	static SalesBook loadBook(DbSession session, int id) throws SQLException
	{
		Statement stm = DbHelper.getStatement(session);
		ResultSet rs = stm.executeQuery("SELECT * FROM LibroG WHERE id="+id);
		if (!rs.next()) { stm.close(); return null; }
		SalesBook libro = new SalesBook();
		libro.id = id;
		libro.bookType = 'V';
		libro.tipo = rs.getInt("tipo");
		libro.fechaEmision = DateValue.fromResultSet(rs, "fechaEmision");
		libro.anomes = rs.getInt("anomes");
		libro.estado = rs.getInt("estado");
		libro.obs = rs.getString("obs");
		libro.idPC = rs.getInt("idPC");
		libro.nRevision = rs.getInt("nRevision");
		libro.nRevisiones = rs.getInt("nRevisiones");
		libro.codAutRec = rs.getString("codAutRec");
		libro.tipoLibro = rs.getInt("tipoLibro");
		stm.close();
		return libro;
	}

	/**
	 * Finds the current revision of the book for the month of the given date. For example, year
	 * 2023 and mes 9 look up anomes 202309. An id of zero or less means no book was found.
	 */
	static SalesBook findByPeriod(DbSession session, DateValue fechaEmision2) throws SQLException
	{
		int idLibro = DbHelper.queryInt(session, "SELECT id FROM LibroG WHERE anomes="+(fechaEmision2.year*100+fechaEmision2.mes)+" AND nRevision=nRevisiones");
		if (idLibro <= 0)
			return null;
		return loadBook(session, idLibro);
	}

	/**
	 * Same lookup-or-insert as getOrCreateByAnomes. A book found in any state is reused.
	 */
	static int findOrCreateId(DbSession session, int anomes) throws SQLException, AppException
	{
		int id = DbHelper.queryInt(session, "SELECT id FROM LibroG WHERE anomes="+anomes);
		if (id <= 0)
		{
			SalesBook libro = new SalesBook();
			libro.estado = 1;
			libro.idPC = PeriodoContableDao.getIdPeriodoMesAno(session, anomes % 100, anomes / 100);
			libro.anomes = anomes;
			id = insert(session, libro);
		}
		return id;
	}

	/**
	 * Produces the unsigned-by-caller file: it builds a non-rectifying detailed book, names it
	 * libroGuias.xml, and encodes it as ISO-8859-1.
	 */
	public XmlFile generateXml(DbSession session, SalesBook libroG, Vector infos,
		int mesRectifica,
		Vector contenidos) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);
			Permisos.check(session, 0);
			libroG.prepareXml();

			Document doc = buildDocumentDetail(session, libroG, infos, mesRectifica, contenidos);
			XmlFile xml = new XmlFile();
			xml.nombre = "libroGuias.xml";
			xml.setContent(XmlReader.toBytes(doc, "ISO-8859-1"));

			DbHelper.end(session);
			return xml;
		}
		catch (Exception e) { throw DbHelper.toException(session, e); }
	}

	/**
	 * Builds the book's own XML and marks it as rectifying exactly when the stored codAutRec is
	 * non-empty. This reads the string's length, so it expects codAutRec to be non-null.
	 */
	static Document buildDocument(DbSession session, SalesBook libroG)
		throws Exception
	{
		return buildLibroXml(session, libroG, new Vector(), -1, new Vector(), libroG.codAutRec.length() > 0, libroG.codAutRec);
	}

	static Document buildDocumentDetail(DbSession session, SalesBook libroG,
		Vector infos, int mesRectifica, Vector contenidos) throws Exception
	{
		return buildLibroXml(session, libroG, infos, mesRectifica, contenidos, false, null);
	}

	/**
	 * Builds and signs the guide book. notAllSamePeriod is true only when no book is given and the
	 * request is not a single period with no rectified month and no listed contents. That case
	 * makes the book ESPECIAL.
	 */
	static Document buildLibroXml(DbSession session, SalesBook libro,
		Vector infos, int mesRectifica, Vector rListed,
		boolean rectifica, String codAutRec)
		throws Exception
	{
		DocumentRecord info = CompanyInfoRepository.queryCompanyInfo(session);
		boolean notAllSamePeriod = libro == null && (infos.size() != 1 || mesRectifica != -1 || rListed.size() != 0);

		String sql;
		sql = "SELECT numero, fechaEmision, RE_rut, RE_nombre, "
			+ "neto, exento, porcIva, iva, monto, modalidad, idDoc, "
			+ "anulada, anuladaPost, entregaParcial FROM GuiaV ";
		// Guides are filtered by the book, or by a single period's date range when no book is
		// given. Otherwise every guide of this type is read.
		sql += "WHERE tipo="+DocumentType.TIPO_GUIA+" ";
		if (libro != null)
			sql += "AND idLibro="+libro.id+" ";
		else if (infos.size() == 1)
			sql += "AND fechaEmision>="+((reutil.MonthPeriod)infos.get(0)).rango().start.toSql()+" AND fechaEmision<="+((reutil.MonthPeriod)infos.get(0)).rango().end.toSql()+" ";
		
		System.out.println(sql);
		DataTable tb = new DataTable("Detalle");
		tb.load(session, sql + "ORDER BY numero");

		Element libroGuiaElem = new Element("EnvioLibro");

		Element caratulaElem = new Element("Caratula");
		caratulaElem.addContent(new Element("RutEmisorLibro").setText(Util.formatRut(info.rut)));
		caratulaElem.addContent(new Element("RutEnvia").setText(Util.formatRut(info.rutEnvia)));
		if (libro != null)
			caratulaElem.addContent(new Element("PeriodoTributario").setText(libro.periodo().periodoTributario()));
		else if (notAllSamePeriod)
			caratulaElem.addContent(new Element("PeriodoTributario").setText(((reutil.MonthPeriod)infos.get(0)).periodoTributario()));
		caratulaElem.addContent(new Element("FchResol").setText(info.fechaResolucion.toXmlDate()));
		caratulaElem.addContent(new Element("NroResol").setText(""+info.feResolNumber));
		if (notAllSamePeriod)
		{
			caratulaElem.addContent(new Element("TipoLibro").setText("ESPECIAL"));
		}
		else
		{
			if (rectifica)
				caratulaElem.addContent(new Element("TipoLibro").setText("RECTIFICA"));
			else
				caratulaElem.addContent(new Element("TipoLibro").setText("MENSUAL"));
		}
		caratulaElem.addContent(new Element("TipoEnvio").setText("TOTAL"));
		if (rectifica)
		{
			caratulaElem.addContent(new Element("CodAutRec").setText(codAutRec));
		}
		libroGuiaElem.addContent(caratulaElem);

		Vector detalleGuiaElems = new Vector();
		int totFolAnulado = 0;
		int totGuiaAnulada = 0;
		int totGuiaVenta = 0;
		long totMntGuiaVta = 0;
		Vector tipoTraslados = new Vector();
		Vector totGuiasPorTipo = new Vector();
		Vector totMontoGuiasPorTipo = new Vector();

		for (int j = 0; j < tb.rowCount(); j++)
		{
			long nDoc = tb.getLong(j, 0);
			DateValue fecha = tb.getDate(j, 1);
			String rut = ""+tb.getObject(j, 2);
			String razon = ""+tb.getObject(j, 3);
			long neto = tb.getLong(j, 4);
			long exento = tb.getLong(j, 5);
			BigDecimal porcIva = tb.getDecimal(j, 6);
			long iva = tb.getLong(j, 7);
			long total = tb.getLong(j, 8);
			int modalidad = tb.getInt(j, 9);
			int idDoc = tb.getInt(j, 10);
			int anulada = tb.getInt(j, 11);
			int anuladaPost = tb.getInt(j, 12);
			int entregaParcial = tb.getInt(j, 13);

			// Guides that have SII send detail rows, none of them accepted, are dropped from the
			// table and the book. Guides never sent stay in.
			if (!DbHelper.exists(session, "SELECT idDocV FROM DetalleEnvioAlSII WHERE idDocV="+idDoc+" AND aceptado=1")
				&& DbHelper.exists(session, "SELECT idDocV FROM DetalleEnvioAlSII WHERE idDocV="+idDoc))
			{
				// Enviada al SII pero nunca aceptada: no va en el libro.
				tb.removeRow(j);
				// Stepping back after removeRow keeps the next row from being skipped.
				j--;
				continue;
			}

			// anuladaPost takes precedence over anulada in the totals. Only non-voided sale guides
			// add to the sale count and amount.
			if (anuladaPost == 1)
				totGuiaAnulada++;
			else if (anulada == 1)
				totFolAnulado++;
			else
			{
				if (modalidad == GuiaDespacho.TIPO_VENTA)
				{
					totGuiaVenta++;
					totMntGuiaVta += total;
				}
			}
			
			Element detElem = new Element("Detalle");

			detElem.addContent(new Element("Folio").setText(""+nDoc));
			// The Anulado code is 1 for a voided folio, 2 for a voided guide, or 3 for partial
			// delivery. When several flags are set, the earlier test wins.
			if (anulada == 1)
				detElem.addContent(new Element("Anulado").setText("1"));
			else if (anuladaPost == 1)
				detElem.addContent(new Element("Anulado").setText("2"));
			else if (entregaParcial == 1)
				detElem.addContent(new Element("Anulado").setText("3"));
			
			if (anulada == 0)
			{
				// Los anulados no requieren nada de esto.
				int ptoTraslado = -1;
				// Sale guides get operation code 1 and stay out of the per-type transfer totals.
				// The other modalities map to codes 2, 3, 5 and 7, with 6 for any unlisted
				// modality.
				if (modalidad == GuiaDespacho.TIPO_VENTA)
				{
					ptoTraslado = 1;
					detElem.addContent(new Element("TpoOper").setText("1"));
				}
				else
				{
					if (modalidad == GuiaDespacho.TIPO_TRASLADO_INTERNO)
						ptoTraslado = 2;
					else if (modalidad == GuiaDespacho.TIPO_CONSIGNACION)
						ptoTraslado = 5;
					else if (modalidad == GuiaDespacho.TIPO_DEVOLUCION)
						ptoTraslado = 7;
					else if (modalidad == GuiaDespacho.TIPO_TRASLADO_OTRO)
						ptoTraslado = 3;
					else
						ptoTraslado = 6;
					detElem.addContent(new Element("TpoOper").setText(""+ptoTraslado));

					// The three vectors are parallel, so one index refers to the same code in
					// each. For example, two consignment guides of 1000 and 500 leave [5], [2] and
					// [1500].
					int posExistente = Util.indexOf(ptoTraslado, tipoTraslados);
					if (posExistente == -1)
					{
						tipoTraslados.add(ptoTraslado);
						totGuiasPorTipo.add(1);
						// total is boxed as a Long, matching the Long cast used when it is added
						// to below.
						totMontoGuiasPorTipo.add(total);
					}
					else
					{
						totGuiasPorTipo.set(posExistente, (Integer)totGuiasPorTipo.get(posExistente) + 1);
						totMontoGuiasPorTipo.set(posExistente, (Long)totMontoGuiasPorTipo.get(posExistente) + total);
					}
				}

				// RUT y razón social sólo para venta y traslado interno.
				if (ptoTraslado == 1 || ptoTraslado == 2)
				{
					detElem.addContent(new Element("RUTDoc").setText(Util.formatRut(rut)));
					detElem.addContent(new Element("RznSoc").setText(Util.truncate(razon, 50)));
				}

				detElem.addContent(new Element("MntNeto").setText(""+neto));
				detElem.addContent(new Element("TasaImp").setText(Util.formatDecimal(porcIva)));
				detElem.addContent(new Element("IVA").setText(""+iva));
				detElem.addContent(new Element("MntTotal").setText(""+total));

				// OJO: Es multi-referencia.
				Vector refs = DocumentRef.refsOf(DteImporter.getRelatedDocs(session, idDoc));
				// Only the first related document is written, even when there are several.
				if (refs.size() > 0)
				{
					DocumentRef ref2 = (DocumentRef)refs.get(0);
					detElem.addContent(new Element("TpoDocRef").setText(ref2.tipo+""));
					detElem.addContent(new Element("FolioDocRef").setText(ref2.numero+""));
					detElem.addContent(new Element("FchDocRef").setText(ref2.fecha.toXmlDate()));
				}
			}

			detalleGuiaElems.add(detElem);
		}
		// The summary is added before the detail elements, so it precedes them inside EnvioLibro.
		Element resumenElem = new Element("ResumenPeriodo");
		resumenElem.addContent(new Element("TotFolAnulado").setText(""+totFolAnulado));
		resumenElem.addContent(new Element("TotGuiaAnulada").setText(""+totGuiaAnulada));
		resumenElem.addContent(new Element("TotGuiaVenta").setText(""+totGuiaVenta));
		resumenElem.addContent(new Element("TotMntGuiaVta").setText(""+totMntGuiaVta));
		for (int i = 0; i < tipoTraslados.size(); i++)
		{
			Element totTrasladoElem = new Element("TotTraslado");
			totTrasladoElem.addContent(new Element("TpoTraslado").setText(""+(Integer)tipoTraslados.get(i)));
			// Los totales sólo van cuando el tipo sea distinto de Venta.
			// Aquí se excluyó lo de ventas.
			totTrasladoElem.addContent(new Element("CantGuia").setText(""+(Integer)totGuiasPorTipo.get(i)));
			totTrasladoElem.addContent(new Element("MntGuia").setText(""+(Long)totMontoGuiasPorTipo.get(i)));
			resumenElem.addContent(totTrasladoElem);
		}
		libroGuiaElem.addContent(resumenElem);
		
		for (int j = 0; j < detalleGuiaElems.size(); j++)
			libroGuiaElem.addContent((Element)detalleGuiaElems.get(j));
		
		// The ID value "libro" is the same reference passed to the canonicalize and signature
		// calls below.
		libroGuiaElem.setAttribute("ID", "libro");
		Timestamp ahora = new Timestamp();
		libroGuiaElem.addContent(new Element("TmstFirma").setText(ahora.format()));
	
		Namespace defaultNS = Namespace.getNamespace("http://www.sii.cl/SiiDte");
		XmlReader.setNamespace(libroGuiaElem, defaultNS, new Vector());
		Namespace ns2 = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		libroGuiaElem.addNamespaceDeclaration(ns2);
		// The canonical bytes are parsed back only to obtain a Signature element. It is cloned so
		// it can be attached to a new parent, then filled with the digest and signature values
		// computed for the same element.
		byte[] bytes1 = UtilXMLExtra.canonicalize(session.companyRut, libroGuiaElem, Namespace.NO_NAMESPACE, "libro");

		Element docElemFirma = XmlReader.child(XmlReader.parse(new String(bytes1, "ISO-8859-1"), "ISO-8859-1").getRootElement(), "Signature");
		docElemFirma = (Element)docElemFirma.clone();

		SignatureData res3 = UtilXMLExtra.computeSignature(session.companyRut, libroGuiaElem, Namespace.NO_NAMESPACE, "libro");
		XmlReader.child(docElemFirma, "DigestValue").setText(res3.digestValue);
		XmlReader.child(docElemFirma, "SignatureValue").setText(res3.signatureValue);
		// Agregar la firma al libro y al documento.

		Element libroGuiaElemPadre = new Element("LibroGuia");
		libroGuiaElemPadre.setAttribute("version", "1.0");
		libroGuiaElemPadre.addContent(libroGuiaElem);
		libroGuiaElemPadre.addContent(docElemFirma);
		Document doc = new Document();
		doc.setRootElement(libroGuiaElemPadre);
		libroGuiaElemPadre.addNamespaceDeclaration(ns2);
		XmlReader.setNamespace(libroGuiaElemPadre, Namespace.getNamespace("http://www.sii.cl/SiiDte"), Util.toVector("Signature"));
		libroGuiaElemPadre.setAttribute("schemaLocation", "http://www.sii.cl/SiiDte LibroGuia_v10.xsd", ns2);
	
		return doc;
	}
}
