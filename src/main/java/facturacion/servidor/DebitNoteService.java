/*
 * Manages sales debit notes stored in NotaDV and its child tables: the line items (DetalleNDV),
 * line taxes (ImpDetNDV), cost-center allocations (AsigCCDetNDV), links to invoice or credit-note
 * items (CuadreNDV) and document taxes (ImpDocNDV). Each public method opens a transaction or read
 * bracket, runs Permisos.verifyAccess, delegates to a static helper and commits, or passes any
 * exception to DbHelper.handleError. The static helpers do the SQL and are chained: cancelNote
 * calls removeNoteRecords and then insertNoteRow, and registerNote calls saveNewNote.
 * readNoteHeader and readDetailLine are the shared loaders that rebuild a TaxDocument from these
 * tables.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.config.Configuracion;
import facturacion.ent.AbonoAsociado;
import facturacion.ent.AccountingPeriod;
import facturacion.ent.AsignacionCentroCosto;
import facturacion.ent.CotizacionRef;
import facturacion.ent.DetailBalance;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocTax;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.Payment;
import facturacion.ent.Product;
import facturacion.ent.Referencia;
import facturacion.ent.SalesBook;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.Util;

public class DebitNoteService
{
	/**
	 * Resolves the cost center of each product line from the document it comes from, rewrites this
	 * note's allocation rows, and then asks every related credit note to do the same. A line with
	 * a direct invoice (nDocF) takes that invoice's center. Otherwise the first cuadre that points
	 * to an invoice, or else to a credit-note item, supplies it. Only the first allocation of each
	 * line is changed, so each product line is expected to hold at least one allocation.
	 */
	static void recalculateCostCenters(DbSession session, long nDoc, int tipoDoc, int recargoAcum) throws SQLException
	{
     // recargoAcum is a depth counter passed on as recargoAcum+1 to the credit-note side, so a
     // call chain that comes back here stops at depth 3. For example, a first call with 0 reaches
     // the credit notes with 1.
     if (recargoAcum == 3)
      return;
		TaxDocument nota = loadNote(session, nDoc, tipoDoc);
		for (int iDet=0; iDet < nota.detalles.size(); iDet++)
		{
			DetalleDocumento det = (DetalleDocumento)nota.detalles.get(iDet);
			if (!Product.esProducto(det.tipo))
				continue;
			// Lines with no direct invoice fall back to their cuadres. The loop breaks at the
			// first cuadre that names either kind of document, so later cuadres are ignored.
			if (det.nDocF == 0L)
			{
				for (int iCua=0; iCua < det.cuadres.size(); iCua++)
				{
					DetailBalance cua = (DetailBalance)det.cuadres.get(iCua);
					// A zero nDocF or nDocNC means the column was NULL: saveNewNote writes zeros
					// as NULL, and getInt reads NULL back as 0.
					if (cua.nDocF != 0L)
					{
						int idCentroCosto = DbHelper.queryInt(session, "SELECT idCentroCosto FROM FacturaV WHERE numero="+cua.nDocF+" AND tipo="+cua.tipoDocF);
						AsignacionCentroCosto cc = det.asignacionesCC.get(0);
						cc.idCentroCosto = idCentroCosto;
						break;
					}
					else if (cua.nDocNC != 0L)
					{
						// For a credit-note item the center is taken from that item's own
						// allocation row rather than from the credit-note header.
						int idCentroCosto = DbHelper.queryInt(session, "SELECT idCentroCosto FROM AsigCCDetNCV WHERE nDoc="+cua.nDocNC+" AND tipoDoc="+cua.tipoDocNC+" AND nItem="+cua.nItemNC);
						AsignacionCentroCosto cc = det.asignacionesCC.get(0);
						cc.idCentroCosto = idCentroCosto;
						break;
					}
				}
				nota.refreshDetalles();
			}
			else
			{
				int idCentroCosto = DbHelper.queryInt(session, "SELECT idCentroCosto FROM FacturaV WHERE numero="+det.nDocF+" AND tipo="+det.tipoDocF);
				AsignacionCentroCosto cc = det.asignacionesCC.get(0);
				cc.idCentroCosto = idCentroCosto;
			}
		}

		// recalcula la distrib. por CC
		DbHelper.execute(session, "DELETE FROM AsigCCDetNDV WHERE nDoc="+nota.numero+" AND tipoDoc="+nota.tipo);
		// The delete above must run first, because insertDetailAllocations only adds rows and
		// would otherwise duplicate every allocation. It writes all lines' allocations, not just
		// the product lines changed above.
		insertDetailAllocations(session, nota);

		// y lo propio con las Notas de Crédito relacionadas
		for (int i=0; i < nota.docRefs.size(); i++)
		{
			DocumentRef docRef = (DocumentRef)nota.docRefs.get(i);
			// Only credit notes among the related documents are refreshed; related invoices are
			// left alone.
			if (DocumentType.esNotaCredito(docRef.tipo))
				CreditNoteManager.refreshCostCenters(session, docRef.numero, docRef.tipo, recargoAcum+1);
		}
	}

	/**
	 * Transaction wrapper around checkRelation. A commit happens only if checkRelation returns
	 * without an exception.
	 */
	public void relateDocument(DbSession session, long numero, int tipo, int idDocRelacionado) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(session);
			Permisos.verifyAccess(session, 0);

			checkRelation(session, numero, tipo, idDocRelacionado);

			DbHelper.commit(session);
		}
		catch (Exception ex)
		{
			throw DbHelper.handleError(session, ex);
		}
	}

	/**
	 * Transaction wrapper around removeRelation; any failure from the helper is routed through
	 * handleError instead of committing.
	 */
	public void unrelateDocument(DbSession session, long numero, int tipo, int idDocRelacionado) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(session);
			Permisos.verifyAccess(session, 0);

			removeRelation(session, numero, tipo, idDocRelacionado);

			DbHelper.commit(session);
		}
		catch (Exception ex)
		{
			throw DbHelper.handleError(session, ex);
		}
	}

	/**
	 * Checks that the note still exists, is not annulled and that the other document exists, then
	 * removes the link between them. The full note, details included, is loaded only to run these
	 * checks.
	 */
	static void removeRelation(DbSession session, long numero, int tipo, int idDocRelacionado) throws SQLException, AppException
	{
		TaxDocument nota = loadNote(session, numero, tipo);
		if (nota == null)
			throw new AppException("YA NO EXISTE la "+DocumentType.nombre(tipo)+" N°"+numero);
		if (nota.anulada == 1)
			throw new AppException("La "+DocumentType.nombre(tipo)+" N°"+numero+" está ANULADA");

		DocumentRef docRel = DteImporter.getDocumentRef(session, idDocRelacionado);
		if (docRel == null)
			throw new AppException("YA NO EXISTE el documento al que se iba a dejar de relacionar");

		// Links are stored as two mirrored DocRelV rows (registerNote inserts both directions), so
		// both must be deleted, or one document would still list the other.
		DbHelper.execute(session, "DELETE FROM DocRelV WHERE idDoc="+nota.idDoc+" AND idDocRel="+idDocRelacionado);
		DbHelper.execute(session, "DELETE FROM DocRelV WHERE idDoc="+idDocRelacionado+" AND idDocRel="+nota.idDoc);
	}

	/**
	 * Validates a proposed link: the note must exist and not be annulled, and the other document
	 * must exist and belong to the same client (idCliente). After those checks it raises an
	 * exception whose message depends on the target. Invoices, and credit notes when this note's
	 * modalidad is ANULA, get a message saying the link belongs at detail level; any other target
	 * gets a generic refusal.
	 */
	static void checkRelation(DbSession session, long numero, int tipo, int idDocRelacionado) throws SQLException, AppException
	{
		TaxDocument nota = loadNote(session, numero, tipo);
		if (nota == null)
			throw new AppException("YA NO EXISTE la "+DocumentType.nombre(tipo)+" N°"+numero);
		if (nota.anulada == 1)
			throw new AppException("La "+DocumentType.nombre(tipo)+" N°"+numero+" está ANULADA");

		DocumentRef docRel = DteImporter.getDocumentRef(session, idDocRelacionado);
		if (docRel == null)
			throw new AppException("YA NO EXISTE el documento al que se iba a relacionar");
		if (docRel.idCliente != nota.idCliente)
			throw new AppException("El CLIENTE NO ES EL MISMO en ambos documentos");

		if (DocumentType.esFactura(docRel.tipo) || (DocumentType.esNotaCredito(docRel.tipo) && nota.modalidad == TaxDocument.ANULA))
			throw new AppException("Sólo puede indicar documento relacionado a nivel de detalles.");

		else
			throw new AppException("No se puede relacionar con dicho documento.");
	}

	/**
	 * Read-bracket wrapper that returns the table built by buildAssociatedDocsTable for a document
	 * id.
	 */
	public DataTable listAssociatedDocs(DbSession session, int idDoc) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);
			Permisos.verifyAccess(session, 0);

			DataTable tblRefs = buildAssociatedDocsTable(session, idDoc);

			DbHelper.endRead(session);
			return tblRefs;
		}
		catch (Exception ex)
		{
			throw DbHelper.handleError(session, ex);
		}
	}

	/**
	 * Builds a display table of the documents related to idDoc. Each row starts as (idDoc, fecha,
	 * tipo, numero). The numeric tipo is copied to a hidden column, idDoc is moved out of the
	 * visible columns, and the remaining tipo column is replaced by the type's name. The visible
	 * row then reads (fecha, type name, numero).
	 */
	static DataTable buildAssociatedDocsTable(DbSession session, int idDoc) throws SQLException
	{
		Vector docRefs = DteImporter.getRelatedDocs(session, idDoc);
		DataTable tblRefs = new DataTable("Documentos asociados");
		for (int i=0; i < docRefs.size(); i++)
		{
			DocumentRef docRef = (DocumentRef)docRefs.get(i);
			tblRefs.addRow(new Object[] {
				Integer.valueOf(docRef.idDoc), docRef.fecha,
				Integer.valueOf(docRef.tipo), Long.valueOf(docRef.numero) });
		}
		// The copy must come before moveToHidden(0). Once column 0 is moved out, every later
		// column shifts left by one and tipo is no longer at index 2.
		tblRefs.copyToHidden(2, "tipoDoc");
		tblRefs.moveToHidden(0, "idDoc");
		for (int i=0; i < tblRefs.rowCount(); i++)
		{
			// Column 1 holds the numeric tipo here only because idDoc was moved out of column 0
			// above.
			int tipoDoc = ((Integer)tblRefs.getValue(i, 1)).intValue();
			tblRefs.setValue(i, 1, (Object)DocumentType.nombre(tipoDoc));
		}
		// ahora hacer los títulos:
		tblRefs.setTitles(new String[] { "Fecha", "Tipo Doc.", "N° Doc." });

		return tblRefs;
	}

	/**
	 * Removes every debit-note cuadre that points to the given invoice, across all notes.
	 */
	static void deleteBalancesByInvoice(DbSession session, long nDoc, int tipoDoc) throws SQLException
	{
		DbHelper.execute(session, "DELETE FROM CuadreNDV WHERE nDocF="+nDoc+" AND tipoDocF="+tipoDoc);
	}

	/**
	 * Removes every debit-note cuadre that points to the given credit note, across all notes.
	 */
	static void deleteBalancesByCreditNote(DbSession session, long nDoc, int tipoDoc) throws SQLException
	{
		DbHelper.execute(session, "DELETE FROM CuadreNDV WHERE nDocNC="+nDoc+" AND tipoDocNC="+tipoDoc);
	}

	/**
	 * Removes every debit-note cuadre whose nDocLF and tipoDocLF match the arguments.
	 */
	static void deleteBalancesByDocLF(DbSession session, long nDoc, int tipoDoc) throws SQLException
	{
		DbHelper.execute(session, "DELETE FROM CuadreNDV WHERE nDocLF="+nDoc+" AND tipoDocLF="+tipoDoc);
	}

	/**
	 * True when a NotaDV row with this number and type exists. saveNewNote and
	 * changeNumberInternal use it to reject duplicates.
	 */
	static boolean existsNote(DbSession session, long nDoc, int tipoDoc) throws SQLException
	{
		return DbHelper.exists(session, "SELECT Numero FROM NotaDV WHERE Numero="+nDoc+" AND Tipo="+tipoDoc);
	}

	/**
	 * True when at least one NotaDV row carries this IdDoc. It works by fetching the list of
	 * matching numbers and testing the list size.
	 */
	static boolean hasNotesForDoc(DbSession session, int idDoc) throws SQLException
	{
		return DbHelper.queryList(session, "SELECT Numero FROM NotaDV WHERE IdDoc="+idDoc).size() != 0;
	}

	/**
	 * Only text values go through ? placeholders; callers splice numbers and dates into sql.
	 * Values bind by position, so their count and order must match the ? marks exactly. The
	 * Statement is opened only to reach its connection, and both are closed in finally blocks,
	 * inner one first.
	 */
	private static void executeWithText(DbSession session, String sql, String... textos) throws SQLException
	{
		Statement st = DbHelper.createStatement(session);
		try
		{
			PreparedStatement ps = st.getConnection().prepareStatement(sql);
			try
			{
				// JDBC parameter indexes start at 1, so textos[0] fills the first ? mark.
				for (int i=0; i < textos.length; i++)
					ps.setString(i+1, textos[i]);
				ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}
		}
		finally
		{
			st.close();
		}
	}

	/**
	 * Proposes a number for a new note without reserving it. Two callers may therefore receive the
	 * same value, and saveNewNote checks the number again before inserting.
	 */
	public long assignNumber(DbSession session, int tipoDoc, int idSucursal) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);
			// Electronic types with folioElectronico take the next folio from CafManager for the
			// branch. A -1 from nextAvailableFolio is returned unchanged here, while saveNewNote treats
			// that value as no folio left.
			if (Configuracion.electronicaActiva && DocumentType.esElectronico(session, tipoDoc))
			{
				long folio = CafManager.nextAvailableFolio(session, tipoDoc, idSucursal);
				DbHelper.endRead(session);
				return folio;
			}

			// Non-electronic numbering searches for a free folio starting one past the last folio
			// of the type and one past the last folio of the branch. For example, last folios 40
			// and 12 give starting points 41 and 13.
			int folio = FolioManager.findFreeFolio(session, FolioManager.getLastFolio(session, tipoDoc)+1, FolioManager.getLastBranchFolio(session, tipoDoc, idSucursal)+1, tipoDoc, idSucursal);
			DbHelper.endRead(session);

			return folio;
		}
		catch (Exception ex)
		{
			throw DbHelper.handleError(session, ex);
		}
	}

	/**
	 * Returns the full note (header, details, taxes, allocations, cuadres and references), or null
	 * when no NotaDV row matches.
	 */
	public TaxDocument getNote(DbSession session, long nDoc, int tipoDoc) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);
			Permisos.verifyAccess(session, 0);

			TaxDocument nota = loadNote(session, nDoc, tipoDoc);

			DbHelper.endRead(session);
			return nota;
		}
		catch (Exception ex)
		{
			throw DbHelper.handleError(session, ex);
		}
	}

	/**
	 * Returns the header only: no detail lines, but it still includes the related documents, the
	 * references and the document-level taxes.
	 */
	public TaxDocument getNoteHeader(DbSession session, long nDoc, int tipoDoc) throws AppException
	{
		try
		{
			DbHelper.beginRead(session);
			Permisos.verifyAccess(session, 0);

			TaxDocument notaHdr = readNoteHeader(session, nDoc, tipoDoc);

			DbHelper.endRead(session);

			return notaHdr;
		}
		catch (Exception ex)
		{
			throw DbHelper.handleError(session, ex);
		}
	}

	/**
	 * Loads a single detail line by its nItem, or returns null when that item does not exist. The
	 * statement is closed on both paths.
	 */
	static DetalleDocumento loadDetailLine(DbSession session, long nDoc, int tipoDoc, int iDet) throws SQLException
	{
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT * FROM DetalleNDV WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+iDet);
		if (!rs.next())
		{
			st.close();
			return null;
		}

		DetalleDocumento detNota = readDetailLine(session, rs);
		st.close();
		return detNota;
	}

	/**
	 * Maps the current row of rs to a DetalleDocumento without advancing rs. It then attaches the
	 * line's taxes, cost-center allocations and cuadres, using the keys read from that row.
	 */
	static DetalleDocumento readDetailLine(DbSession session, ResultSet rs) throws SQLException
	{
		DetalleDocumento det = new DetalleDocumento();

		det.nDoc = rs.getInt("nDoc");
		det.tipoDoc = rs.getInt("tipoDoc");
		det.nItem = rs.getInt("nItem");
		det.cantidad = rs.getBigDecimal("Cantidad");
		det.idProducto = rs.getInt("IdProducto");
		det.codigo = rs.getString("Codigo");
		det.unidad = rs.getString("Unidad");
		det.descripcion = rs.getString("Descripcion");
		det.precio = rs.getBigDecimal("Precio");
		det.precioBruto = rs.getBigDecimal("PrecioBruto");
		det.precioNEX = rs.getBigDecimal("PrecioNEX");
		det.precioEnPorc = rs.getBigDecimal("PrecioEnPorc");
		det.precioSobreQue = rs.getInt("PrecioSobreQue");
		det.porcDescuento = rs.getBigDecimal("PorcDescuento");
		// MontoDescuento and PrecioTotal are read with getLong and wrapped as BigDecimal, so they
		// come back as whole amounts. The other price columns are read as decimals.
		det.montoDescuento = new BigDecimal(rs.getLong("MontoDescuento"));
		det.drEnPesos = rs.getInt("drEnPesos");
		det.precioTotal = new BigDecimal(rs.getLong("PrecioTotal"));
		det.precioTotalBruto = rs.getBigDecimal("PrecioTotalBruto");
		det.precioTotalNEX = rs.getBigDecimal("PrecioTotalNEX");

		det.precioNEXAjustado = rs.getBigDecimal("precioNEXAjustado");
		det.precioBrutoAjustado = rs.getBigDecimal("precioBrutoAjustado");
		det.precioTotalNEXAjustado = rs.getBigDecimal("precioTotalNEXAjustado");
		det.precioTotalBrutoAjustado = rs.getBigDecimal("precioTotalBrutoAjustado");
		det.porcDescuentoAjustado = rs.getBigDecimal("porcDescuentoAjustado");
		det.precioAjustado = rs.getBigDecimal("precioAjustado");
		det.precioTotalAjustado = rs.getBigDecimal("precioTotalAjustado");

		det.drEnPesos = rs.getInt("drEnPesos");

		det.infoImpuestos.exento = rs.getInt("Exento");

		det.tipo = rs.getInt("Tipo");
		det.nDocF = rs.getInt("nDocF");
		det.tipoDocF = rs.getInt("tipoDocF");
		det.esComiMart = rs.getInt("esComiMart");

		// A second statement is needed because the caller may still be reading rs, and a new
		// query on that Statement would close it. st2 serves three queries in turn; each
		// executeQuery closes the previous result.
		Statement st2 = DbHelper.createStatement(session);
		// Line taxes are keyed by the same (NDoc, TipoDoc, NItem) triple that saveNewNote writes
		// for the line.
		ResultSet rs2 = st2.executeQuery("SELECT * FROM ImpDetNDV WHERE NDoc="+det.nDoc+" AND TipoDoc="+det.tipoDoc+" AND NItem="+det.nItem);
		while (rs2.next())
		{
			ImpuestoDetalle imp = new ImpuestoDetalle();
			imp.idImpuesto = rs2.getInt("IdImpuesto");
			imp.codigoSII = rs2.getString("CodigoSII");
			imp.nombre = rs2.getString("Nombre");
			imp.porcentaje = rs2.getBigDecimal("Porcentaje");
			imp.tipo = rs2.getInt("tipo");
			imp.montoXM3 = rs2.getBigDecimal("montoXM3");
			imp.montoXM3Base = rs2.getBigDecimal("montoXM3Base");
			det.infoImpuestos.impuestos.add(imp);
		}
		rs2.close();

		// Joining CentroCosto orders the allocations by cost-center name. An allocation is
		// returned only if its idCentroCosto matches a CentroCosto row.
		rs2 = st2.executeQuery(
			"SELECT a.* FROM AsigCCDetNDV a, CentroCosto b "
			+"WHERE a.nDoc="+det.nDoc+" AND a.tipoDoc="+det.tipoDoc+" AND a.nItem="+det.nItem+" "
			+"AND a.idCentroCosto=b.id "
			+"ORDER BY b.nombre");
		while (rs2.next())
		{
			AsignacionCentroCosto asigCC = new AsignacionCentroCosto();
			asigCC.nDoc = det.nDoc;
			asigCC.tipoDoc = det.tipoDoc;
			asigCC.nItem = det.nItem;
			asigCC.cantidad = rs2.getBigDecimal("cantidad");
			asigCC.cantidadInf = rs2.getBigDecimal("cantidadInf");
			asigCC.idCentroCosto = rs2.getInt("idCentroCosto");
			asigCC.precioTotal = rs2.getLong("precioTotal");
			asigCC.precioTotalBruto = rs2.getBigDecimal("precioTotalBruto");
			asigCC.precioTotalNex = rs2.getBigDecimal("precioTotalNEX");
			asigCC.precioTotalBrutoAjustado = rs2.getBigDecimal("precioTotalBrutoAjustado");
			asigCC.precioTotalNexAjustado = rs2.getBigDecimal("precioTotalNEXAjustado");

			det.asignacionesCC.add(asigCC);
		}

		// la asignación sin centro de costo queda al final
		if (det.asignacionesCC.size() > 1 && det.asignacionesCC.get(0).idCentroCosto == 0)
		{
			// Adding the first element at the end and then removing index 0 rotates it to the last
			// position. For example, centers [0, A, B] become [A, B, 0]. Only one zero entry is
			// moved, and only when the list has more than one allocation.
			det.asignacionesCC.add(det.asignacionesCC.get(0));
			det.asignacionesCC.remove(0);
		}
		rs2.close();

		// Cuadres come back in nSubItem order. Each one points either to an invoice item (nDocF,
		// tipoDocF, nItemF) or to a credit-note item (nDocNC, tipoDocNC, nItemNC); the unused side
		// reads as 0 because those columns are NULL.
		rs2 = st2.executeQuery("SELECT * FROM CuadreNDV WHERE nDoc="+det.nDoc+" AND tipoDoc="+det.tipoDoc+" AND nItem="+det.nItem+" ORDER BY nSubItem");
		while (rs2.next())
		{
			DetailBalance cuadre = new DetailBalance();
			cuadre.nDoc = det.nDoc;
			cuadre.tipoDoc = det.tipoDoc;
			cuadre.nItem = det.nItem;
			cuadre.nSubItem = rs2.getInt("nSubItem");
			cuadre.nDocF = rs2.getInt("nDocF");
			cuadre.tipoDocF = rs2.getInt("tipoDocF");
			cuadre.nItemF = rs2.getInt("nItemF");
			cuadre.nDocNC = rs2.getInt("nDocNC");
			cuadre.tipoDocNC = rs2.getInt("tipoDocNC");
			cuadre.nItemNC = rs2.getInt("nItemNC");
			cuadre.cantidad = rs2.getBigDecimal("cantidad");

			det.cuadres.add(cuadre);
		}

		st2.close();

		return det;
	}

	/**
	 * Combines readNoteHeader with every detail line, in NItem order. It returns null when the
	 * header is missing and skips the detail query in that case.
	 */
	static TaxDocument loadNote(DbSession session, long nDoc, int tipoDoc) throws SQLException
	{
		TaxDocument nota = readNoteHeader(session, nDoc, tipoDoc);
		if (nota == null)
			return null;

		Statement st2 = DbHelper.createStatement(session);
		ResultSet rs2 = st2.executeQuery("SELECT * FROM DetalleNDV WHERE NDoc="+nDoc+" AND TipoDoc="+tipoDoc+" ORDER BY NItem");

		while (rs2.next())
		{
			// readDetailLine opens its own statement for its sub-queries, so rs2 stays open while
			// the loop continues.
			DetalleDocumento det = readDetailLine(session, rs2);

			nota.detalles.add(det);
		}
		st2.close();

     return nota;
	}

	/**
	 * Reads one NotaDV row into a new TaxDocument, or returns null when none matches. It then adds
	 * the related documents, the header references and the per-tax document totals.
	 */
	static TaxDocument readNoteHeader(DbSession session, long nDoc, int tipoDoc) throws SQLException
	{
		TaxDocument nota = new TaxDocument();
		Statement st1 = DbHelper.createStatement(session);
		ResultSet rs1 = st1.executeQuery("SELECT * FROM NotaDV WHERE Numero="+nDoc+" AND Tipo="+tipoDoc);
		if (!rs1.next())
		{
			st1.close();
			return null;
		}

		// tipo and numero are taken from the arguments rather than from the row; the WHERE clause
		// guarantees they are equal.
		nota.tipo = tipoDoc;
		nota.numero = nDoc;
		nota.idDoc = rs1.getInt("IdDoc");
		nota.idCliente = rs1.getInt("IdCliente");
		nota.modalidad = rs1.getInt("modalidad");
		nota.idSucursal = rs1.getInt("idSucursal");
		nota.fechaEmision = DateValue.fromResultSet(rs1, "FechaEmision");
		nota.fechaVencimiento = DateValue.fromResultSet(rs1, "FechaVencimiento");
		nota.idUsuarioAgregador = rs1.getString("idUsuarioAgregador");
		nota.fechaRegistro = DateValue.fromResultSet(rs1, "fechaRegistro");
		nota.horaRegistro = SqlTime.fromResultSet(rs1, "horaRegistro");
		// Amount totals such as descuento, recargo, neto and monto are read as whole numbers
		// through getLong. Their NEX and Bruto variants keep decimals.
		nota.totales.descuento = new BigDecimal(rs1.getLong("descuento"));
		nota.totales.descuentoNEX = rs1.getBigDecimal("descuentoNEX");
		nota.totales.descuentoBruto = rs1.getBigDecimal("descuentoBruto");
		nota.totales.recargo = new BigDecimal(rs1.getLong("recargo"));
		nota.totales.recargoNEX = rs1.getBigDecimal("recargoNEX");
		nota.totales.recargoBruto = rs1.getBigDecimal("recargoBruto");
		nota.totales.neto = new BigDecimal(rs1.getLong("Neto"));
		nota.totales.exento = new BigDecimal(rs1.getLong("Exento"));
		nota.totales.iva = new BigDecimal(rs1.getLong("Iva"));
		nota.totales.impAdic = new BigDecimal(rs1.getLong("ImpAdic"));
		nota.totales.monto = new BigDecimal(rs1.getLong("Monto"));
		nota.montoPagado = rs1.getBigDecimal("MontoPagado");
		nota.cancelada = rs1.getInt("Cancelada");
		nota.anulada = rs1.getInt("Anulada");
		nota.facturas = rs1.getString("Facturas");
		nota.ordenCompra = rs1.getString("OrdenCompra");
		nota.paCondicionPago = rs1.getString("PA_condicionPago");
		nota.paFormaPago = rs1.getInt("PA_formaPago");
		nota.paMedioPago = rs1.getString("PA_medioPago");
		nota.paCodigoTerminosPago = rs1.getString("PA_codigoTerminosPago");
		nota.paDescripcionTerminosPago = rs1.getString("PA_descripcionTerminosPago");
		nota.paDiasPago = rs1.getInt("PA_diasPago");

		nota.receptor.idSucursalCliente = rs1.getInt("idSucursalCliente");
		nota.receptor.rut = rs1.getString("RE_rut");
		nota.receptor.nombre = rs1.getString("RE_nombre");
		nota.receptor.giro = rs1.getString("RE_giro");
		nota.receptor.direccion = rs1.getString("RE_direccion");
		nota.receptor.comuna = rs1.getString("RE_comuna");
		nota.receptor.idComuna = rs1.getInt("RE_idComuna");
		nota.receptor.ciudad = rs1.getString("RE_ciudad");
		nota.receptor.fono = rs1.getString("RE_fono");
		nota.receptor.fax = rs1.getString("RE_fax");
		nota.receptor.celular = rs1.getString("RE_celular");

		nota.despachoA = rs1.getString("DespachoA");
		nota.atencion = rs1.getString("Atencion");
		nota.comentario = rs1.getString("Comentario");
		nota.textoCorreccion = rs1.getString("textoCorreccion");
		nota.totales.porcIva = rs1.getBigDecimal("PorcIva");
		nota.montosBrutos = rs1.getInt("MontosBrutos");

		nota.idCentroCosto = rs1.getInt("IdCentroCosto");
		nota.idConceptoCont = rs1.getInt("idConceptoCont");
		nota.idPeriodoContable = rs1.getInt("idPeriodoContable");
		nota.idVendedor = rs1.getInt("IdVendedor");

		nota.emisor.rut = rs1.getString("EM_Rut");
		nota.emisor.codigoAdic = rs1.getString("EM_CodigoAdic");
		nota.emisor.nombre = rs1.getString("EM_Nombre");
		nota.emisor.giro = rs1.getString("EM_Giro");
		nota.emisor.email = rs1.getString("EM_Email");
		nota.emisor.direccion = rs1.getString("EM_Direccion");
		nota.emisor.comuna = rs1.getString("EM_Comuna");
		nota.emisor.ciudad = rs1.getString("EM_Ciudad");
		nota.emisor.fono = rs1.getString("EM_Fono");
		nota.emisor.fono2 = rs1.getString("EM_Fono2");
		nota.emisor.nombreSucursal = rs1.getString("EM_nombreSucursal");
		nota.emisor.codigoSucursal = rs1.getInt("EM_CodigoSucursal");
		nota.emisor.codigoAdicSucursal = rs1.getString("EM_CodigoAdicSucursal");
		nota.emisor.codVendedor = rs1.getString("EM_CodVendedor");
		nota.emisor.celVendedor = rs1.getString("EM_CelVendedor");

   	nota.obs = rs1.getString("obs");
   	nota.rutSolicitante = rs1.getString("rutSolicitante");

		nota.firmaTimbre = rs1.getString("firmaTimbre");
		nota.firmaDTE = rs1.getString("firmaDTE");
		nota.fhFirmaTimbre = Timestamp.fromResultSet(rs1, "fhFirmaTimbre");
		nota.fhFirmaDTE = Timestamp.fromResultSet(rs1, "fhFirmaDTE");
		nota.digestDTE = rs1.getString("digestDTE");
		nota.idCertificado = rs1.getInt("idCertificado");
		nota.maxNCarDescXml = rs1.getInt("maxNCarDescXML");

		// st1 is closed before the related-document queries, so that result set is not left open
		// during them.
		st1.close();

		// Related documents are looked up by the internal idDoc, while the references use
		// nota.getId().
		nota.docRefs = DteImporter.getRelatedDocs(session, nota.idDoc);
		nota.referencias = DteImporter.getReferencias(session, nota.getId());

		Statement st2 = DbHelper.createStatement(session);
		// Document-level taxes are ordered by codigoSII and then idImpuesto.
		ResultSet rs2 = st2.executeQuery("SELECT * FROM ImpDocNDV WHERE nDoc="+nota.numero+" AND tipoDoc="+nota.tipo+" ORDER BY codigoSII, idImpuesto");
		while (rs2.next())
		{
			DocTax impDoc = new DocTax();
			impDoc.nDoc = nota.numero;
			impDoc.tipoDoc = nota.tipo;
			impDoc.idImpuesto = rs2.getInt("idImpuesto");
			impDoc.codigoSII = rs2.getString("codigoSII");
			impDoc.monto = new BigDecimal(rs2.getLong("monto"));
			impDoc.porcentaje = rs2.getBigDecimal("porcentaje");
			impDoc.montoXm3 = rs2.getBigDecimal("montoXM3");
			impDoc.montoXm3Base = rs2.getBigDecimal("montoXM3Base");
			impDoc.tipo = rs2.getInt("tipo");

			nota.totales.impuestos.add(impDoc);
		}
		st2.close();

		return nota;
	}

	/**
	 * Resolves a document id to Numero and Tipo and then performs a full loadNote. Only the first
	 * matching row is used, and the method returns null when there is none.
	 */
	static TaxDocument getNoteByDocId(DbSession session, int idDoc) throws SQLException
	{
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT Numero, Tipo FROM NotaDV WHERE IdDoc="+idDoc);
		if (!rs.next())
		{
			st.close();
			return null;
		}
		long nDoc = rs.getLong("Numero");
		int tipoDoc = rs.getInt("Tipo");
		st.close();

		return loadNote(session, nDoc, tipoDoc);
	}

	/**
	 * Edits an existing note. The stored version is compared with the submitted one, permission,
	 * date, branch and accounting-period rules are enforced, and writeNoteChanges then persists
	 * the changes. The total amount can never change through this path.
	 */
	public void updateNote(DbSession session, TaxDocument nota) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(session);
			Permisos.verifyAccess(session, 0);

			// Normalizing first makes the comparisons below use the same canonical form as the
			// stored note.
			nota.normalize();

			TaxDocument anterior = loadNote(session, nota.numero, nota.tipo);
			if (anterior == null)
				throw new AppException("La nota de débito "+nota.numero+" ya no existe.");

			// This is an optimistic check. If the note was re-registered under a new idDoc, or
			// annulled or un-annulled since the client loaded it, the edit is refused with
			// dataChanged.
			if (anterior.idDoc != nota.idDoc || anterior.anulada != nota.anulada)
				throw AppException.dataChanged();

			DateValue fechaAntigua = anterior.fechaEmision;
			// Holders of permission 920 skip this block. Anyone else needs 921, and both the
			// stored and the new issue dates must be today.
			if (!Permisos.hasPermission(session, 920))
			{
			  if (!Permisos.hasPermission(session, 921))
					throw new AppException("No tiene permiso para modificar notas de débito.");
			  if (!DateFormatter.isToday(fechaAntigua) || !DateFormatter.isToday(nota.fechaEmision))
			    throw new AppException("No tiene permiso para modificar nota de débito de fecha no actual.");
			}

			// The branches are exclusive. When the date changes, its checks also cover any branch
			// change, because the new date is tested with the new branch and the old date with the
			// old branch. The branch-only case below runs the same two checks.
			if (anterior.totales.monto.compareTo(nota.totales.monto) != 0)
				throw new AppException("La nota de débito tiene monto $"+anterior.totales.monto+", no es posible modificarlo.");
			else if (nota.fechaEmision.compareDate(anterior.fechaEmision) != 0)
			{
				// Closed-day checks here apply only to users who hold permission 3570. Both the
				// target day and the original day must be open.
				if (Permisos.hasPermission(session, 3570))
				{
					if (DayClosing.isClosed(session, nota.fechaEmision))
						throw new AppException("El día "+nota.fechaEmision+" se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para modificar la fecha así.");

					if (DayClosing.isClosed(session, anterior.fechaEmision))
						throw new AppException("El día "+anterior.fechaEmision+" se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para modificar la fecha así.");
				}

				BlockExceptionService.isDateBlocked(session, nota.tipo, nota.fechaEmision, nota.idSucursal);
				BlockExceptionService.isDateBlocked(session, nota.tipo, anterior.fechaEmision, anterior.idSucursal);
			}
			else if (nota.idSucursal != anterior.idSucursal)
			{
				BlockExceptionService.isDateBlocked(session, nota.tipo, nota.fechaEmision, nota.idSucursal);
				BlockExceptionService.isDateBlocked(session, nota.tipo, anterior.fechaEmision, anterior.idSucursal);
			}

	      // si se cambio el período contable, verificar que esté abierto (para movimientos de ventas)
			if (nota.idPeriodoContable != anterior.idPeriodoContable)
			{
				// With mantenerPeriodoOriginal set, a requested period change is silently reverted
				// to the stored period instead of being validated.
				if (!Configuracion.mantenerPeriodoOriginal)
	      {
				  AccountingPeriod periodoNuevo = PeriodoContableDao.consultarPeriodo(session, nota.idPeriodoContable);
			    if (periodoNuevo.cerradoVentas == 1)
				    throw new AppException("El período contable relacionado("+periodoNuevo+") está CERRADO a movimientos de VENTAS.");

				  AccountingPeriod periodoAntiguo = PeriodoContableDao.consultarPeriodo(session, anterior.idPeriodoContable);
			    if (periodoAntiguo.cerradoVentas == 1)
				    throw new AppException("El período contable relacionado originalmente("+periodoAntiguo+") está CERRADO a movimientos de VENTAS.");
		    }
		    else
	        nota.idPeriodoContable = anterior.idPeriodoContable;
			}

			// Runs inside this method's transaction, so the checks above and the writes commit
			// together.
			writeNoteChanges(session, anterior, nota);

			DbHelper.commit(session);
		}
		catch (Exception ex)
		{
			throw DbHelper.handleError(session, ex);
		}
	}	// updateNote

	/**
	 * Persists an edit. When the note is electronic and has already been sent (existsSiiSend), the
	 * stored version is kept and only a fixed set of fields is taken from the edit: branch,
	 * salespeople, notes, accounting concept and project. Otherwise the submitted note is written
	 * as given. Detail lines are never rebuilt; only their description and unit change.
	 */
	static void writeNoteChanges(DbSession session, TaxDocument noEstabaModif, TaxDocument nota) throws AppException, SQLException
	{
		if (Configuracion.electronicaActiva && DocumentType.esElectronico(session, nota.tipo)
		  && SiiSender.existsSiiSend(session, nota.idDoc))
	  {
	 		DteImporter.updateLockedDocument(session, nota.getId(), noEstabaModif.idSucursal, nota.idSucursal);
			// modificada keeps the edited values, while nota is repointed to the stored note. In
			// the locked case, the UPDATE below therefore rewrites the stored dates, period and
			// texts unchanged.
			TaxDocument modificada = nota.copy();
			// se conserva la nota registrada, tomando sólo estos datos de la modificada
			nota = noEstabaModif;
			nota.idSucursal = modificada.idSucursal;
			nota.idVendedor = modificada.idVendedor;
			nota.emisor.codVendedor = modificada.emisor.codVendedor;
			nota.emisor.celVendedor = modificada.emisor.celVendedor;
			nota.glosa = modificada.glosa;
			nota.glosaAdicional = modificada.glosaAdicional;
			nota.notaInterna = modificada.notaInterna;
			nota.idVendedorSecundario = modificada.idVendedorSecundario;
			nota.idConceptoCont = modificada.idConceptoCont;
			nota.idProyecto = modificada.idProyecto;
			nota.nombreSolicitante = modificada.nombreSolicitante;
	  }
	  else
    	DteImporter.updateDocument(session, nota.getId(), noEstabaModif.idSucursal, nota.idSucursal);
		// Totals are recalculated on whichever object is being written, before any field is used
		// in SQL.
		nota.recalculate();

		// Luego, actualizar lo básico de la nota de débito
		executeWithText(session, "UPDATE NotaDV SET "
			+"FechaEmision='"+DateFormatter.formatDb(nota.fechaEmision)+"', "
			+"FechaVencimiento='"+DateFormatter.formatDb(nota.fechaVencimiento)+"',"
			+"IdPeriodoContable="+nota.idPeriodoContable+","
			+"TextoCorreccion=?,"
			+"Atencion=?,"
			+"Comentario=?,"
			+"DespachoA=?,"
			+"Facturas=?,"
			+"IdCentroCosto="+nota.idCentroCosto+","
			+"IdVendedor="+nota.idVendedor+","
			+"EM_codVendedor=?,"
			+"OrdenCompra=?,"
			+"idSucursal="+nota.idSucursal+", "
			+"idConceptoCont="+nota.idConceptoCont+" "
			+"WHERE Numero="+nota.numero+" AND Tipo="+nota.tipo,
			nota.textoCorreccion, nota.atencion, nota.comentario, nota.despachoA, nota.facturas,
			nota.emisor.codVendedor, nota.ordenCompra);

		// Payment terms are written by a separate UPDATE, binding condition, terms code, terms
		// description and payment medium in that order.
		executeWithText(session, "UPDATE NotaDV SET "
			+"PA_CondicionPago=?, PA_FormaPago="+nota.paFormaPago+", "
			+"PA_CodigoTerminosPago=?, PA_DescripcionTerminosPago=?"
			+", PA_DiasPago="+nota.paDiasPago+", PA_MedioPago=? "
			+"WHERE Numero="+nota.numero+" AND Tipo="+nota.tipo,
			nota.paCondicionPago, nota.paCodigoTerminosPago, nota.paDescripcionTerminosPago, nota.paMedioPago);

		DetalleDocumento detalle;
		// NOTAS DE DEBITO: NO reconstruir los detalles
		for (int ix=0; ix < nota.getDetalles().size(); ix++)
		{
			detalle = (DetalleDocumento)nota.getDetalles().get(ix);
			if (!Product.esProducto(detalle.tipo))
				continue;
			// Rows are matched by the stored nItem. Only the description, its normalized form
			// (used for searching) and the unit are updated; quantities and amounts stay as
			// registered.
			executeWithText(session, "UPDATE DetalleNDV SET "
				+"descripcion=?, descripcionNorm=?,"
				+"unidad=? "
				+"WHERE NDoc="+nota.numero+" AND TipoDoc="+nota.tipo+" AND NItem="+detalle.nItem,
				detalle.descripcion, Util.normalize(detalle.descripcion), detalle.unidad);
		}
	}

	/**
	 * Inserts one AsigCCDetNDV row for every allocation of every detail line, product or not. Each
	 * row is keyed by the allocation's own nDoc, tipoDoc and nItem. It never deletes, so callers
	 * must clear the existing rows first.
	 */
	static void insertDetailAllocations(DbSession session, TaxDocument nota) throws SQLException
	{
		for (int i=0; i < nota.getDetalles().size(); i++)
		{
			DetalleDocumento det = (DetalleDocumento)nota.getDetalles().get(i);

			for (int j=0; j < det.asignacionesCC.size(); j++)
			{
				AsignacionCentroCosto asigCC = det.asignacionesCC.get(j);
				DbHelper.execute(session, "INSERT INTO AsigCCDetNDV (nDoc, tipoDoc, nItem, idCentroCosto, cantidad, cantidadInf, precioTotal, precioTotalNEX, precioTotalBruto, precioTotalNEXAjustado, precioTotalBrutoAjustado) VALUES ("
					+asigCC.nDoc+", "+asigCC.tipoDoc+", "+asigCC.nItem+", "+asigCC.idCentroCosto+", "+asigCC.cantidad
					+", "+asigCC.cantidadInf
					+", "+asigCC.precioTotal+", "+asigCC.precioTotalNex+", "+asigCC.precioTotalBruto
					+", "+asigCC.precioTotalNexAjustado+", "+asigCC.precioTotalBrutoAjustado+")");
			}
		}
	}

	/**
	 * Deletes a note after checking that it exists, the user's permissions and the closed-day
	 * rule, and that none of its payments also cover other documents. removeNoteRecords then runs
	 * the accounting-period and date-block checks before deleting.
	 */
	public void deleteNote(DbSession session, long nDoc, int tipoDoc) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(session);
			Permisos.verifyAccess(session, 0);

			TaxDocument nota = readNoteHeader(session, nDoc, tipoDoc);
			if (nota == null)
				throw new AppException("La nota de débito "+nDoc+" ya no existe.");

			// Same rule as for editing: without 920, permission 921 is needed and the issue date
			// must be today.
			if (!Permisos.hasPermission(session, 920))
			{
				if (!Permisos.hasPermission(session, 921))
					throw new AppException("No tiene permiso para eliminar notas de débito.");
				else if (!DateFormatter.isToday(nota.fechaEmision))
					throw new AppException("No tiene permiso para eliminar nota de débito de fecha no actual.");
			}

			if (Permisos.hasPermission(session, 3572))
			{
				if (DayClosing.isClosed(session, nota.fechaEmision))
					throw new AppException("El día "+nota.fechaEmision+" se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para efectuar esta operación.");		// en todo caso, abajo se verificará periodo contable
			}

			// The payment check runs only when something has been paid. If a payment also covers
			// other documents (ABARCA_OTROS), deletion is refused so those documents are not
			// affected.
			if (nota.montoPagado.compareTo(BigDecimal.ZERO) > 0
			&& Payments.checkDocumentPayments(session, nota.idDoc, true) == Payment.ABARCA_OTROS)
				throw new AppException("No se puede eliminar la Nota de Débito porque registra PAGOS que también abarcan otros documentos.");

			removeNoteRecords(session, nDoc, tipoDoc);

			DbHelper.commit(session);
		}
		catch (Exception ex)
		{
			throw DbHelper.handleError(session, ex);
		}
	}

	/**
	 * Removes every row of a note, child tables before the NotaDV header. It then undoes the
	 * credit-note annulment this note caused, archives the note and deletes its stored PDF.
	 * Callers verify beforehand that the note exists, since the loaded note is used without a null
	 * check.
	 */
	static void removeNoteRecords(DbSession session, long nDoc, int tipoDoc) throws SQLException, AppException
	{
		// The full note is loaded before anything is deleted, because its docRefs, modalidad and
		// ids are needed after the rows are gone.
		TaxDocument nota = loadNote(session, nDoc, tipoDoc);

		AccountingPeriod periodo = PeriodoContableDao.consultarPeriodo(session, nota.idPeriodoContable);
		if (periodo.cerradoVentas == 1)
			throw new AppException("El período contable relacionado("+periodo+") está CERRADO c/r a movimientos de VENTAS.");

		BlockExceptionService.isDateBlocked(session, nota.tipo, nota.fechaEmision, nota.idSucursal);

		DbHelper.execute(session, "DELETE FROM CuadreNDV WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc);

		ValeSalidaDao.unlinkDocV(session, nota.getId());

		// Cuadres held by credit notes that point to this debit note are cleared too, so no
		// credit-note row is left referencing a deleted note.
		CreditNoteManager.deleteCuadreByDebitNote(session, nota.numero, nota.tipo);

		DbHelper.execute(session, "DELETE FROM AsigCCDetNDV WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc);
		DbHelper.execute(session, "DELETE FROM ImpDetNDV WHERE NDoc="+nDoc+" AND TipoDoc="+tipoDoc);
		DbHelper.execute(session, "DELETE FROM SerieDetND WHERE NDoc="+nDoc+" AND TipoDoc="+tipoDoc);
		DbHelper.execute(session, "DELETE FROM DetalleNDV WHERE NDoc="+nDoc+" AND TipoDoc="+tipoDoc);
		// The closed-book check runs after the lines are deleted but before the header and
		// document taxes go. A failure here stops the rest of the removal.
		BookQueries.checkDocumentoNotInClosedLibro(session, nota.getId());
		DbHelper.execute(session, "DELETE FROM ImpDocNDV WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc);
		DbHelper.execute(session, "DELETE FROM NotaDV WHERE Numero="+nDoc+" AND Tipo="+tipoDoc);

		DteImporter.deleteDocument(session, nota.getId(), nota.idSucursal);

		// revisión de las NOTAS DE CREDITO (directas):
		if (nota.modalidad == TaxDocument.ANULA)
		{
			// Only a note whose modalidad is ANULA set anuladaPost on its credit notes in
			// saveNewNote, so only such a note needs the reversal.
			for (int i=0; i < nota.docRefs.size(); i++)
			{
				DocumentRef docRef = (DocumentRef)nota.docRefs.get(i);
				if (!DocumentType.esNotaCredito(docRef.tipo))
					continue;	// sólo NCs

				// la NC deja de estar anulada si ninguna otra nota de débito anuladora sigue relacionada a ella
				if (!DbHelper.exists(session, "SELECT b.idDoc FROM DocRelV a, NotaDV b WHERE a.idDocRel=b.idDoc AND a.idDoc="+docRef.idDoc+" AND b.modalidad="+TaxDocument.ANULA))
					DbHelper.execute(session, "UPDATE NotaCV SET anuladaPost=0 WHERE numero="+docRef.numero+" AND tipo="+docRef.tipo);
			}
		}

		// The archive receives the note as loaded before the deletions, with all its lines.
		DeletedDocDao.archiveTaxDocument(session, nota);

		PdfStore.deletePdf(session, 1, nota.idDoc);
	}

	/**
	 * Registers a new note and returns its date, time, id and number. When the call repeats an
	 * operation id (idOp) that is already stored, the earlier result is returned instead of
	 * inserting again. For electronic collection setups it also stamps the document and reports
	 * the client's available and overdue balances.
	 */
	public CotizacionRef registerNote(DbSession session, TaxDocument nota, Vector abonos) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(session);
			Permisos.verifyAccess(session, 0);
			nota.normalize();
			// Each associated payment computes its own amounts before anything is validated or
			// stored.
			for (AbonoAsociado aa : (Vector<AbonoAsociado>)abonos)
			{
				aa.calcular();
			}

			if (!Permisos.hasPermission(session, 920))
			{
				if (!Permisos.hasPermission(session, 921))
					throw new AppException("No tiene permiso para registrar notas de débito.");
				else if (!DateFormatter.isToday(nota.fechaEmision))
					throw new AppException("No tiene permiso para registrar notas de débito de fecha no actual.");
			}

			if (Permisos.hasPermission(session, 3572))
			{
				if (DayClosing.isClosed(session, nota.fechaEmision))
					throw new AppException("El día "+nota.fechaEmision+" se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para efectuar esta operación.");		// en todo caso, abajo se verificará periodo contable
			}

			// A manually entered number for an electronic type skips the stamping and balance
			// lookups below, in both the replay path and the new path.
			boolean valideManual = (Configuracion.permiteFolioManual() && DocumentType.esElectronico(session, nota.tipo) && nota.numero > 0L);
			if (nota.idOp > 0L)
			{
				// la operación ya había sido registrada: se devuelve lo registrado
				DataTable dt = DbHelper.queryTable(session, "SELECT numero, idDoc, fechaRegistro, horaRegistro FROM NotaDV WHERE idOp="+nota.idOp);
				if (dt.rowCount() > 0)
				{
					// The columns are read by position from the query: 2 is fechaRegistro, 3 is
					// horaRegistro, 1 is idDoc and 0 is numero.
					CotizacionRef refNota = new CotizacionRef(dt.getDate(0, 2), dt.getTime(0, 3), dt.getInt(0, 1));
					refNota.numero = dt.getLong(0, 0);
					refNota.referencias = DteImporter.getReferencias(session, nota.getId());

					// In this replay path, stamping is gated by esElectronico, while the new-note
					// path below uses requiereLibro.
					if (DocumentType.esElectronico(session, nota.tipo) && Configuracion.usaCobranza(session) && !valideManual)
					{
						refNota.estadoTimbre = SiiSender.stampById(session, refNota.idDoc);
						refNota.saldoCliente = ClienteServicio.obtenerSaldoDisponible(session, nota.idCliente, CodigoSecuencia.loadChequesCarteraSonDeudaCredito(session) == 1, false);
						refNota.saldoVencidoCliente = ClienteServicio.construirEstadoCuenta(session, nota.idCliente).deudaVencida;
					}

					DbHelper.commit(session);
					return refNota;
				}
			}

			// saveNewNote may append documents to nota.docRefs from the line cuadres, so the
			// linking loop below must run after it.
			saveNewNote(session, nota, abonos);

			// Each related invoice or credit note gets a pair of mirrored DocRelV rows, added only
			// if the forward row is missing. removeRelation deletes both rows of the pair.
			for (int i=0; i < nota.docRefs.size(); i++)
			{
				DocumentRef docRef = (DocumentRef)nota.docRefs.get(i);
				if (DocumentType.esFactura(docRef.tipo))
				{
					if (!DbHelper.exists(session, "SELECT * FROM DocRelV WHERE idDoc="+nota.idDoc+" AND idDocRel="+docRef.idDoc))
					{
						DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+nota.idDoc+", "+docRef.idDoc+")");
						DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+docRef.idDoc+", "+nota.idDoc+")");
					}
				}
				else if (DocumentType.esNotaCredito(docRef.tipo))
				{
					if (!DbHelper.exists(session, "SELECT * FROM DocRelV WHERE idDoc="+nota.idDoc+" AND idDocRel="+docRef.idDoc))
					{
						DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+nota.idDoc+", "+docRef.idDoc+")");
						DbHelper.execute(session, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+docRef.idDoc+", "+nota.idDoc+")");
					}
				}
			}

			CotizacionRef refNota = new CotizacionRef(nota.fechaRegistro, nota.horaRegistro,  nota.idDoc);
			refNota.numero = nota.numero;

			// The stamping result and the balances are only filled in here; otherwise those fields
			// of refNota keep their defaults.
			if (DocumentType.requiereLibro(nota.tipo) && Configuracion.usaCobranza(session) && !valideManual)
			{
				refNota.estadoTimbre = SiiSender.stamp(session, nota);
				refNota.saldoCliente = ClienteServicio.obtenerSaldoDisponible(session, nota.idCliente, CodigoSecuencia.loadChequesCarteraSonDeudaCredito(session) == 1, false);
				refNota.saldoVencidoCliente = ClienteServicio.construirEstadoCuenta(session, nota.idCliente).deudaVencida;
			}

			DbHelper.commit(session);
			return refNota;
		}
		catch (Exception ex)
		{
			throw DbHelper.handleError(session, ex);
		}
	}

	/**
	 * Writes a new note and everything it depends on. In order, it settles the number, checks the
	 * accounting period and sales book, inserts the header, issuer, payment, signature and tax
	 * rows, then each line with its taxes, cost centers and cuadres. It then validates the
	 * referenced documents, adds the header references, creates the stock voucher and fixes the
	 * book id. Any exception leaves the work to the caller's transaction handling.
	 */
	static void saveNewNote(DbSession session, TaxDocument nota, Vector abonos) throws SQLException, AppException
	{
		nota.idUsuarioAgregador = session.user;
		Timestamp tms = new Timestamp();
		nota.fechaRegistro = tms.getDate();
		nota.horaRegistro = tms.getTime();

		// Facturas is capped at 500 characters: 497 are kept and "..." is appended. For example, a
		// 620-character list is stored as 500 characters.
		if (nota.facturas.length() > 500)
			nota.facturas = nota.facturas.substring(0, 497)+"...";

		// A zero number is allowed only for electronic types that use SII folios; it takes the
		// branch's next available folio, and -1 means none are left. A given number is checked for
		// duplicates, and for electronic types its folio is consumed.
		if (nota.numero == 0L)
		{
			if (!DocumentType.esElectronico(session, nota.tipo) || !Configuracion.usaFoliosSii(session))
				throw new AppException("Documento sin número!");
			nota.numero = CafManager.nextAvailableFolio(session, nota.tipo, nota.idSucursal);
			if (nota.numero == -1L)
				throw new AppException("No hay folio disponible! (Debe cargar folios nuevos en menú SII)");
		}
		else
		{
			if (existsNote(session, nota.numero, nota.tipo))
				throw new AppException("YA EXISTE una "+DocumentType.nombre(nota.tipo)+" registrada con el NÚMERO "+nota.numero);

			if (DocumentType.esElectronico(session, nota.tipo)
			&& Configuracion.usaFoliosSii(session))
			{
				CafManager.consumeFolio(session, nota.numero, nota.tipo);
			}
		}

		// This checks the period the note arrived with. When idLibro is 0, the period is then
		// replaced by the book's period, which is gated by the book being in state 1 instead.
		AccountingPeriod periodo = PeriodoContableDao.consultarPeriodo(session, nota.idPeriodoContable);
		if (periodo.cerradoVentas == 1)
			throw new AppException("El período contable relacionado("+periodo+") está CERRADO a movimientos de VENTAS.");

		if (nota.idLibro == 0)
		{
			// The book is found or created for the issue month, taken from
			// fechaEmision.yearMonth().
			nota.idLibro = BookQueries.ensureLibroId(session, nota.fechaEmision.yearMonth());
			SalesBook libro = BookQueries.readLibro(session, nota.idLibro);
			nota.idPeriodoContable = libro.idPC;
			if (libro.estado != 1)
				throw new AppException("El Libro de Venta de "+libro.describir()+" NO se encuentra abierto (en etapa de INGRESO)");
		}

		BlockExceptionService.isDateBlocked(session, nota.tipo, nota.fechaEmision, nota.idSucursal);

		// The document id must exist before the header insert, because NotaDV stores IdDoc.
		nota.idDoc = DteImporter.insertDocument(session, nota.getId(), nota.idSucursal);
		// Totals are recalculated here because they are spliced into the header insert below.
		nota.recalculate();

		if (nota.receptor.idSucursalCliente == 0)
			nota.receptor.idSucursalCliente = ClienteServicio.consultarIdCasaMatriz(session, nota.idCliente);	// sólo se rellena si falta

		// The 17 ? marks are bound in this order: facturas, ordenCompra, despachoA, atencion,
		// comentario, codVendedor, eight receptor fields from rut to celular (skipping idComuna,
		// which is spliced), obs and rutSolicitante. A zero client branch and a zero idRemate are
		// written as NULL.
		executeWithText(session, "INSERT INTO NotaDV (Numero, Tipo, IdDoc, IdCliente, idSucursalCliente, modalidad, FechaEmision, FechaVencimiento, Descuento, DescuentoNEX, DescuentoBruto, Recargo, RecargoNEX, RecargoBruto, Neto, Exento, Iva, ImpAdic, Monto, Facturas, OrdenCompra, DespachoA, Atencion, Comentario, PorcIva, IdVendedor, EM_CodVendedor, IdCentroCosto, idPeriodoContable, idLibro, MontosBrutos, RE_rut, RE_nombre, RE_giro, RE_direccion, RE_comuna, RE_idComuna, RE_ciudad, RE_fono, RE_fax, RE_celular, idUsuarioAgregador, fechaRegistro, horaRegistro, idSucursal, obs, rutSolicitante, maxNCarDescXML, idConceptoCont, idOp, nexEspecies, netoCM, ivaCM, nexOtrosRecargos, ivaOtrosRecargos, idRemate) VALUES ("
			+nota.numero+","+nota.tipo+","+nota.idDoc+","
			+nota.idCliente+","+SqlFormat.nullIfZero(nota.receptor.idSucursalCliente)+","
			+nota.modalidad+",'"+DateFormatter.formatDb(nota.fechaEmision)+"',"
			+"'"+DateFormatter.formatDb(nota.fechaVencimiento)+"',"
			+nota.totales.descuento+","+nota.totales.descuentoNEX+","+nota.totales.descuentoBruto+","
			+nota.totales.recargo+","+nota.totales.recargoNEX+","+nota.totales.recargoBruto+","
			+nota.totales.neto+","+nota.totales.exento+","+nota.totales.iva+","+nota.totales.impAdic+","
			+nota.totales.monto+",?,?,?,"
			+"?,?,"+nota.totales.porcIva+","
			+nota.idVendedor+",?,"
			+nota.idCentroCosto+","+nota.idPeriodoContable+","+nota.idLibro+","+nota.montosBrutos+","
			+"?,?,?,?,"
			+"?,"+nota.receptor.idComuna+",?,?,"
			+"?,?,"+SqlFormat.nullIfEmpty(nota.idUsuarioAgregador)+","
			+"'"+nota.fechaRegistro.toDbString()+"',"+nota.horaRegistro.toSql()+","
			+nota.idSucursal+","
			+"?,?,"
			+nota.maxNCarDescXml+","
			+nota.idConceptoCont+","+nota.idOp+","
			+nota.totales.nexEspecies+","+nota.totales.netoCm+","+nota.totales.ivaCm+","+nota.totales.nexOtrosRecargos+","+nota.totales.ivaOtrosRecargos+","+SqlFormat.nullIfZero(nota.idRemate)+")",
			nota.facturas, nota.ordenCompra, nota.despachoA, nota.atencion, nota.comentario,
			nota.emisor.codVendedor,
			nota.receptor.rut, nota.receptor.nombre, nota.receptor.giro, nota.receptor.direccion,
			nota.receptor.comuna, nota.receptor.ciudad, nota.receptor.fono,
			nota.receptor.fax, nota.receptor.celular,
			nota.obs, nota.rutSolicitante);

		// When the caller sent no issuer tax id, the issuer fields are filled from the company
		// record and the note's branch. The UPDATE below then writes the issuer in either case.
		if (nota.emisor.rut.length() == 0)
		{
			DocumentRecord docFirmante = CompanyInfoRepository.queryCompanyInfo(session);
			BranchInfo signatoryBranch = SucursalDao.loadSucursal(session, nota.idSucursal);
			DteImporter.fillIssuer(session, nota.emisor, docFirmante, signatoryBranch);
		}
		// Ten issuer text fields are bound in order from rut to nombreSucursal; codigoSucursal is
		// spliced.
		executeWithText(session, "UPDATE NotaDV SET EM_Rut=?, EM_Nombre=?, EM_Giro=?, EM_Direccion=?, EM_Comuna=?, EM_Ciudad=?, EM_Fono=?, EM_Fono2=?, EM_Email=?, EM_NombreSucursal=?, EM_CodigoSucursal="+nota.emisor.codigoSucursal+" WHERE Numero="+nota.numero+" AND Tipo="+nota.tipo,
			nota.emisor.rut, nota.emisor.nombre, nota.emisor.giro, nota.emisor.direccion, nota.emisor.comuna,
			nota.emisor.ciudad, nota.emisor.fono, nota.emisor.fono2, nota.emisor.email, nota.emisor.nombreSucursal);

		executeWithText(session, "UPDATE NotaDV SET "
			+"PA_CondicionPago=?, PA_FormaPago="+nota.paFormaPago+", "
			+"PA_CodigoTerminosPago=?, "
			+"PA_DescripcionTerminosPago=?"
			+", PA_DiasPago="+nota.paDiasPago+", PA_MedioPago=? "
			+"WHERE Numero="+nota.numero+" AND Tipo="+nota.tipo,
			nota.paCondicionPago, nota.paCodigoTerminosPago, nota.paDescripcionTerminosPago, nota.paMedioPago);

     // The stamp signature and its timestamp are stored only when a signature was supplied.
     if (nota.firmaTimbre.length() > 0)
     {
   	  executeWithText(session, "UPDATE NotaDV SET fhFirmaTimbre="+nota.fhFirmaTimbre.toSql()+", "
   	   +"firmaTimbre=? "
   	   +"WHERE numero="+nota.numero+" AND tipo="+nota.tipo, nota.firmaTimbre);
     }

		// The document-level tax totals are resolved first, then one ImpDocNDV row is written per
		// tax. A zero idImpuesto is stored as NULL.
		TaxDataAccess.resolveDocumentTaxes(session, nota, true);
		// totales acumulados a Docto:
		for (int j=0; j < nota.totales.impuestos.size(); j++)
		{
			DocTax impDoc = nota.totales.impuestos.get(j);
			executeWithText(session, "INSERT INTO ImpDocNDV (nDoc, tipoDoc, idImpuesto, codigoSII, monto, porcentaje, tipo, montoXM3, montoXM3Base) VALUES ("
				+impDoc.nDoc+", "+impDoc.tipoDoc+", "+SqlFormat.nullIfZero((long)impDoc.idImpuesto)+", "
				+"?, "
				+impDoc.monto+", "+impDoc.porcentaje+", "
				+impDoc.tipo+", "
				+impDoc.montoXm3+", "+impDoc.montoXm3Base
				+")", impDoc.codigoSII);
		}

		for (int i=0; i < nota.getDetalles().size(); i++)
		{
      	DetalleDocumento det = (DetalleDocumento)nota.getDetalles().get(i);

		  // factorDescuento is -1 for lines of tipo 2 and 1 for all others.
		  int nRet = 1;
       if (det.tipo == 2)
        nRet = -1;

			// Lines are stored with NItem = position + 1, so the first line is item 1 whatever
			// det.nItem held. Their taxes below use the same numbering.
			executeWithText(session, "INSERT INTO DetalleNDV (NDoc, TipoDoc, NItem, Cantidad, cantidadInf, IdProducto, Codigo, Unidad, Descripcion, DescripcionNorm, Precio, PrecioEnPorc, PrecioSobreQue, PorcDescuento, MontoDescuento, PrecioTotal, Exento, Tipo, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, precioNEXAjustado, precioBrutoAjustado, precioTotalNEXAjustado, precioTotalBrutoAjustado, porcDescuentoAjustado, precioAjustado, precioTotalAjustado, drEnPesos, factorDescuento, nDocF, tipoDocF, esComiMart) VALUES ("
				+nota.numero+","+nota.tipo+","+(i+1)+","
				+det.cantidad+","+det.cantidadInf+","+det.idProducto+","
				+"?,?,"
				+"?,?,"
				+det.precio+","+det.precioEnPorc+","+det.precioSobreQue+","
				+det.porcDescuento+","
				+det.montoDescuento+","+det.precioTotal+","+det.infoImpuestos.exento+","+det.tipo+","
				+det.precioBruto+","+det.precioNEX+","+det.precioTotalBruto+","+det.precioTotalNEX+","
				+det.precioNEXAjustado+", "+det.precioBrutoAjustado+", "+det.precioTotalNEXAjustado+", "+det.precioTotalBrutoAjustado+", "+det.porcDescuentoAjustado+", "+det.precioAjustado+", "+det.precioTotalAjustado+", "
				+det.drEnPesos+","
				+nRet+","+SqlFormat.nullIfZero(det.nDocF)+","+SqlFormat.nullIfZero((long)det.tipoDocF)+","+det.esComiMart
				+")", det.codigo, det.unidad, det.descripcion, Util.normalize(det.descripcion));

			// Luego agregamos todos los posibles impuestos que podría tener dicho detalle
			//
			for (int j=0; j < det.infoImpuestos.impuestos.size(); j++)
			{
				ImpuestoDetalle imp = (ImpuestoDetalle)det.infoImpuestos.impuestos.get(j);
				executeWithText(session, "INSERT INTO ImpDetNDV (NDoc, TipoDoc, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje, tipo, montoXM3, montoXM3Base) VALUES ("
					+nota.numero+", "+nota.tipo+", "+(i+1)+", "+imp.idImpuesto+", "
					+"?, "
					+"?, "+imp.porcentaje+", "+imp.tipo
					+", "+imp.montoXM3+", "+imp.montoXM3Base
					+")", imp.codigoSII, imp.nombre);
			}


			// Every allocation of the line gets the same center: from the direct invoice if there
			// is one, otherwise from the first cuadre's invoice or credit-note item.
			// recalculateCostCenters, by contrast, updates only the first allocation.
			int idCentroCosto = 0;
			if (det.nDocF > 0L)
			{
				idCentroCosto = DbHelper.queryInt(session, "SELECT idCentroCosto FROM FacturaV WHERE numero="+det.nDocF+" AND tipo="+det.tipoDocF);
				for (int j=0; j < det.asignacionesCC.size(); j++)
				{
					AsignacionCentroCosto asigCC = det.asignacionesCC.get(j);
					asigCC.idCentroCosto = idCentroCosto;
				}
			}
			else if (det.cuadres.size() > 0)
			{
				// Búsqueda del centro de costo a partir de la F o NC referenciada
				DetailBalance cua0 = (DetailBalance)det.cuadres.get(0);
				if (cua0.nDocF > 0L)
				{
					idCentroCosto = DbHelper.queryInt(session, "SELECT idCentroCosto FROM FacturaV WHERE numero="+cua0.nDocF
          +" AND tipo="+cua0.tipoDocF);
					for (int j=0; j < det.asignacionesCC.size(); j++)
					{
						AsignacionCentroCosto asigCC = det.asignacionesCC.get(j);
						asigCC.idCentroCosto = idCentroCosto;
					}
				}
				else if (cua0.nDocNC > 0L)
				{
					idCentroCosto = DbHelper.queryInt(session, "SELECT idCentroCosto FROM AsigCCDetNCV WHERE nDoc="
          +cua0.nDocNC+" AND tipoDoc="+cua0.tipoDocNC+" AND nItem="+cua0.nItemNC);
					for (int j=0; j < det.asignacionesCC.size(); j++)
					{
						AsignacionCentroCosto asigCC = det.asignacionesCC.get(j);
						asigCC.idCentroCosto = idCentroCosto;
					}
				}

			}
			for (int j=0; j < det.asignacionesCC.size(); j++)
			{
				AsignacionCentroCosto asigCC = det.asignacionesCC.get(j);
				DbHelper.execute(session, "INSERT INTO AsigCCDetNDV (nDoc, tipoDoc, nItem, idCentroCosto, cantidad, cantidadInf, precioTotal, precioTotalNEX, precioTotalBruto, precioTotalNEXAjustado, precioTotalBrutoAjustado) VALUES ("
					+asigCC.nDoc+", "+asigCC.tipoDoc+", "+asigCC.nItem+", "+asigCC.idCentroCosto+", "+asigCC.cantidad
					+", "+asigCC.cantidadInf
					+", "+asigCC.precioTotal+", "+asigCC.precioTotalNex+", "+asigCC.precioTotalBruto
					+", "+asigCC.precioTotalNexAjustado+", "+asigCC.precioTotalBrutoAjustado+")");
			}

			//
			// Agregamos los cuadres respectivos
			//
			for (int j=0; j < det.cuadres.size(); j++)
			{
				// Each cuadre is validated against the referenced item before insertion, yielding
				// that document's idDoc and the item's quantity.
				DetailBalance cua = (DetailBalance)det.cuadres.get(j);

				// verificamos que existan realmente los detalles referenciados
				//
				int idDocRelacionado = 0;
				BigDecimal cantidadAbarcada = null;
				// A cuadre with no invoice number is treated as pointing to a credit-note item.
				if (cua.nDocF > 0)
				{
					DataTable datosFac = DbHelper.queryTable(session,
						"SELECT a.idDoc, b.cantidad FROM FacturaV a, DetalleFV b "
						+"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND b.nDoc="
						+cua.nDocF+" AND b.tipoDoc="+cua.tipoDocF+" AND b.nItem="
						+cua.nItemF);
					if (datosFac.rowCount() == 0)
						throw new AppException("YA NO EXISTE el detalle de factura referenciado\n(detalle N°"+cua.nItemF+" de la "+DocumentType.nombre(cua.tipoDocF)+" N°"+cua.nDocF+")");
					idDocRelacionado = datosFac.getInt(0,0);
					cantidadAbarcada = datosFac.getDecimal(0, 1);
				}
				else
				{
					DataTable datosNC = DbHelper.queryTable(session,
						"SELECT a.idDoc, b.cantidad FROM NotaCV a, DetalleNCV b "
						+"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND b.nDoc="
						+cua.nDocNC+" AND b.tipoDoc="+cua.tipoDocNC+" AND b.nItem="
						+cua.nItemNC);
					if (datosNC.rowCount() == 0)
						throw new AppException("YA NO EXISTE el detalle de nota de crédito referenciado\n(detalle N°"+cua.nItemNC+" de la "+DocumentType.nombre(cua.tipoDocNC)+" N°"+cua.nDocNC+")");
				 	idDocRelacionado = datosNC.getInt(0,0);
					cantidadAbarcada = datosNC.getDecimal(0, 1);
				}

				// Only in PRECIOS mode is the quantity capped by the referenced item. For example,
				// a cuadre of 7 against an item of 5 is refused, while 5 passes.
				if (nota.modalidad == TaxDocument.PRECIOS && cua.cantidad.compareTo(cantidadAbarcada) > 0)
				{
					if (cua.nDocF > 0)
						throw new AppException("La cantidad indicada en el detalle N°"+(i+1)+",\n"
							+"estaría SOBREPASANDO la cantidad en el detalle N°"+cua.nItemF
							+" de la "+DocumentType.nombre(cua.tipoDocF)+" N°"+cua.nDocF);
					else
						throw new AppException("La cantidad indicada en el detalle N°"+(i+1)+",\n"
							+"estaría SOBREPASANDO la cantidad en el detalle N°"+cua.nItemNC
							+" de la "+DocumentType.nombre(cua.tipoDocNC)+" N°"+cua.nDocNC);
				}
				// Unused reference columns are written as NULL, which readDetailLine later reads
				// back as 0.
				DbHelper.execute(session, "INSERT INTO CuadreNDV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocF, tipoDocF, nItemF, nDocNC, tipoDocNC, nItemNC) VALUES ("
					+cua.nDoc+", "+cua.tipoDoc+", "+cua.nItem
					+", "+cua.nSubItem+", "+cua.cantidad
					+", "+SqlFormat.nullIfZero(cua.nDocF)
					+", "+SqlFormat.nullIfZero((long)cua.tipoDocF)
					+", "+SqlFormat.nullIfZero((long)cua.nItemF)
					+", "+SqlFormat.nullIfZero(cua.nDocNC)
					+", "+SqlFormat.nullIfZero((long)cua.tipoDocNC)
					+", "+SqlFormat.nullIfZero((long)cua.nItemNC)
					+")");

				// Appending the referenced document here lets the validation loop below and
				// registerNote's DocRelV linking include it. contains prevents duplicates.
				if (!DocumentRef.contains(idDocRelacionado, nota.docRefs))
				{
					DocumentRef newDocRef = null;
					if (cua.nDocF > 0)
					{
						newDocRef = new DocumentRef(idDocRelacionado,
							cua.nDocF, cua.tipoDocF);
						nota.docRefs.add(newDocRef);
					}
					else
					{
						newDocRef = new DocumentRef(idDocRelacionado,
  	        	cua.nDocNC, cua.tipoDocNC);
  	        nota.docRefs.add(newDocRef);
					}
				}
			}

			// A line-level invoice number must match an existing document of the same client;
			// findIdDoc returns -1 otherwise.
			if (det.nDocF > 0L)
			{
				// También se registra el vínculo de estos campos sueltos NDocF

				int idDocOtrosImp = DteImporter.findIdDoc(session, det.nDocF, det.tipoDocF, nota.idCliente);
				if (idDocOtrosImp == -1)
					throw new AppException("YA NO EXISTE LA "+DocumentType.nombre(det.tipoDocF)+" N°"+det.nDocF);

				// evitamos repeticiones:
				if (!DocumentRef.contains(idDocOtrosImp, nota.docRefs))
				{
					DocumentRef newDocRef = new DocumentRef(idDocOtrosImp, det.nDocF, det.tipoDocF);
  	      nota.docRefs.add(newDocRef);
				}
			}

		}

		// Validates every related document and records the header references. Invoices must be
		// neither annulled nor annulled by a credit note; credit notes must be neither annulled
		// nor already annulled by a debit note. A document that does not exist fails the same way.
		for (int i=0; i < nota.docRefs.size(); i++)
		{
			DocumentRef docRef = (DocumentRef)nota.docRefs.get(i);

			int estaAnulada=-1, estaAnuladaDirecta=-1;
			int aplicarSignoReferencia = 0;
			int modalidadRef = -1;
			if (DocumentType.esFactura(docRef.tipo))
			{
				DataTable tblDocFuente = DbHelper.queryTable(session, "SELECT anulada, anuladaPost FROM FacturaV WHERE numero="
					+docRef.numero+" AND tipo="+docRef.tipo);
				if (tblDocFuente.rowCount() == 0)
					throw new AppException("No existe la "+DocumentType.nombre(docRef.tipo)+" N°"+docRef.numero);
				estaAnulada = tblDocFuente.getInt(0, 0);
				estaAnuladaDirecta = tblDocFuente.getInt(0, 1);

				if (estaAnulada == 1)
					throw new AppException("La "+DocumentType.nombre(docRef.tipo)+" N°"+docRef.numero+" está ANULADA (folio anulado)");
				if (estaAnuladaDirecta == 1)
    		  throw new AppException("La "+DocumentType.nombre(docRef.tipo)+" N°"+docRef.numero+" está ANULADA con Nota de Crédito");
			}

			else if (DocumentType.esNotaCredito(docRef.tipo))
			{
				DataTable tblDocFuente = DbHelper.queryTable(session, "SELECT anulada, anuladaPost, modalidad FROM NotaCV WHERE numero="+docRef.numero+" AND tipo="+docRef.tipo);
				if (tblDocFuente.rowCount() == 0)
					throw new AppException("No existe la "+DocumentType.nombre(docRef.tipo)+" N°"+docRef.numero);
				estaAnulada = tblDocFuente.getInt(0, 0);
				estaAnuladaDirecta = tblDocFuente.getInt(0, 1);
				modalidadRef = tblDocFuente.getInt(0, 2);

				if (estaAnulada == 1)
					throw new AppException("La "+DocumentType.nombre(docRef.tipo)+" N°"+docRef.numero+" está ANULADA directamente, sin Nota de Débito");
				if (estaAnuladaDirecta == 1)
    		  throw new AppException("La "+DocumentType.nombre(docRef.tipo)+" N°"+docRef.numero+" ya está ANULADA con Nota de Débito");
				if (modalidadRef == TaxDocument.SIN_NOTA)
				{
				}

        // An annulling note marks each related credit note with anuladaPost=1. removeNoteRecords
        // reverses the mark when no other annulling note remains linked.
        if (nota.modalidad == TaxDocument.ANULA)
    		  DbHelper.execute(session, "UPDATE NotaCV SET anuladaPost=1 WHERE numero="+docRef.numero+" AND tipo="+docRef.tipo);
			}

			// Anexamos estas referencias a nivel de cabecera
			//
			if (!Referencia.exists(nota.referencias, docRef) && (DocumentType.esFactura(docRef.tipo) || DocumentType.esNotaCredito(docRef.tipo)))
			{
				DocumentRef dteRef = DteImporter.findDocumentRef(session, docRef.numero, docRef.tipo);

		  	Referencia ref = new Referencia(nota.getId(), dteRef);
		  	ref.nroLinea = nota.referencias.size()+1;

				// The code and reason follow the note's modalidad; any other modalidad keeps
				// whatever values the Referencia constructor set.
				if (nota.modalidad == TaxDocument.ANULA)
				{
			  	ref.codigo = 1;
			  	ref.razonRef = "ANULA DOCUMENTO";
				}
				else if (nota.modalidad == TaxDocument.PRECIOS)
				{
	    		ref.codigo = 3;
			  	ref.razonRef = "CORRECCIÓN DE PRECIOS";
				}
				else if (nota.modalidad == TaxDocument.CANTIDAD)
				{
	    		ref.codigo = 3;
			  	ref.razonRef = "CORRECCIÓN DE CANTIDAD";
				}
		  	nota.referencias.add(ref);
			}

		}
		// All references, old and new, are saved in one call after the loop.
		DteImporter.saveReferencias(session, nota.idDoc, nota.referencias);

		// Stock vouchers are created only for the ANULA and CANTIDAD modalities, using the
		// associated payments.
		if (nota.modalidad == TaxDocument.ANULA || nota.modalidad == TaxDocument.CANTIDAD)
			ValeSalidaDao.createFromDocument(session, nota, abonos);

		// For types that do not require a sales book, the note's book id is replaced by the book
		// already listing this number and type, if there is one.
		if (!DocumentType.requiereLibro(nota.tipo))
		{
			int idLibroNuevo = BookQueries.findLibroIdByDocumento(session, nota.numero, nota.tipo, null);
			if (idLibroNuevo > 0)
			{
				nota.idLibro = idLibroNuevo;
				DbHelper.execute(session, "UPDATE NotaDV SET idLibro="+idLibroNuevo+" WHERE numero="+nota.numero+" AND tipo="+nota.tipo);
			}
		}
	}	// saveNewNote

	/**
	 * Registers a note number as an annulled placeholder with no content, after checks on
	 * permissions, duplicate numbers, closed days and issue dates too far in the future.
	 */
	public void createNote(DbSession session, long nDoc, int tipoDoc, DateValue fechaNota, int idSucursal, int idSucursalAnt) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(session);
			Permisos.verifyAccess(session, 0);

			if (!Permisos.hasPermission(session, 920))
			{
				if (!Permisos.hasPermission(session, 921))
					throw new AppException("No tiene permiso para registrar notas de débito.");
				else if (!DateFormatter.isToday(fechaNota))
					throw new AppException("No tiene permiso para registrar notas de débito de fecha no actual.");
			}

			if (DbHelper.exists(session, "SELECT * FROM NotaDV WHERE Numero="+nDoc+" AND Tipo="+tipoDoc))
				throw new AppException("YA EXISTE una "+DocumentType.nombre(tipoDoc)+" N°"+nDoc+" registrada.");

			if (Permisos.hasPermission(session, 3572))
			{
				if (DayClosing.isClosed(session, fechaNota))
					throw new AppException("El día "+fechaNota+" se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para efectuar esta operación.");
			}

			if (DateFormatter.isTooFarAhead(fechaNota))
				throw new AppException("No puede registrar "+DocumentType.nombre(tipoDoc)+" con FECHA de EMISIÓN tan posterior");

			insertNoteRow(session, nDoc, tipoDoc, fechaNota, idSucursal, idSucursalAnt);

			DbHelper.commit(session);
		}
		catch (Exception ex)
		{
			throw DbHelper.handleError(session, ex);
		}
	}

	/**
	 * Inserts an annulled NotaDV header (Anulada=1) and its document entry, and returns the new
	 * idDoc. The closed-day check is repeated here so that cancelNote and changeNumberInternal,
	 * which call this directly, also apply it.
	 */
	static int insertNoteRow(DbSession session, long nDoc, int tipoDoc, DateValue fechaNota, int idSucursal, int idSucursalAnt) throws AppException, SQLException
	{
		if (Permisos.hasPermission(session, 3572))
		{
			if (DayClosing.isClosed(session, fechaNota))
				throw new AppException("El día "+fechaNota+" se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para efectuar esta operación.");
		}

		int idLibro, idPeriodoContable;
		// The current book for the date is used only while it is in entry state (1). When there is
		// none, a book is found or created for year*100 + month; for example, month 7 of year Y
		// gives Y*100+7.
		SalesBook libro = BookQueries.findLibroVigenteByFecha(session, fechaNota);
		if (libro != null)
		{
		  if (libro.estado != 1)
			  throw new AppException("El libro de ventas del período "+libro.describir()+" NO se encuentra en etapa de INGRESO");
			idLibro = libro.id;
			idPeriodoContable = libro.idPC;
		}
		else
		{
			int añoMes = fechaNota.year*100+fechaNota.mes;
			idLibro = BookQueries.ensureLibroId(session, añoMes);
			idPeriodoContable = BookQueries.getPeriodoContable(session, idLibro);
		}

		DocumentRef docRef = new DocumentRef(nDoc, tipoDoc, fechaNota);
		int idDoc = DteImporter.insertDocumentRef(session, docRef, idSucursal);
		DbHelper.execute(session, "INSERT INTO NotaDV (Numero, Tipo, IdDoc, FechaEmision, FechaVencimiento, Anulada, IdPeriodoContable, idLibro, idSucursal) VALUES ("
			+nDoc+","+tipoDoc+","+idDoc
			+",'"+DateFormatter.formatDb(fechaNota)+"','"+DateFormatter.formatDb(fechaNota)+"',1,"		// por ser documento anulado, fecha de vencimiento = fecha de emisión
			+idPeriodoContable+","+idLibro
			+","+idSucursal+")");

 		// For electronic types, a book that already lists this number and type overrides the book
 		// and period chosen above.
 		if (DocumentType.esElectronico(session, tipoDoc))
		{
  		SalesBook libroRef = BookQueries.findLibroByDocumento(session, nDoc, tipoDoc, null);
	  	if (libroRef != null)
	  	{
	      DbHelper.execute(session, "UPDATE NotaDV SET idLibro="+libroRef.id+", idPeriodoContable="+libroRef.idPC+" WHERE numero="+nDoc+" AND tipo="+tipoDoc);
		  }
		}

		return idDoc;
	}

	/**
	 * Annuls a note while keeping its number. The full note is removed and then re-inserted as an
	 * annulled placeholder under the same number, type, date and branch, so it gets a new idDoc.
	 * Its sales vouchers are then annulled against that new id.
	 */
	public void cancelNote(DbSession session, long nDoc, int tipoDoc, int idSucursalAnt) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(session);
			Permisos.verifyAccess(session, 0);

			TaxDocument nota = readNoteHeader(session, nDoc, tipoDoc);
			if (nota == null)
				throw new AppException("NO EXISTE "+DocumentType.nombre(tipoDoc)+" N°"+nDoc+" registrada.");
			else if (nota.anulada == 1)
				throw new AppException("La "+DocumentType.nombre(tipoDoc)+" N°"+nDoc+" YA ESTÁ ANULADA.");

			if (!Permisos.hasPermission(session, 920))
			{
				if (!Permisos.hasPermission(session, 921))
					throw new AppException("No tiene permiso para anular notas de débito.");
				else if (!DateFormatter.isToday(nota.fechaEmision))
					throw new AppException("No tiene permiso para anular notas de débito de fecha no actual.");
			}

			if (nota.montoPagado.compareTo(BigDecimal.ZERO) > 0
			&& Payments.checkDocumentPayments(session, nota.idDoc, true) == Payment.ABARCA_OTROS)
				throw new AppException("No se puede anular la Nota de Débito porque registra PAGOS que también abarcan otros documentos.");

			// The voucher data is collected before removeNoteRecords runs, because the removal
			// unlinks the vouchers from the note.
			Vector contabParaVales = ValeStockManager.unlinkSalesVouchers(session, nota.idDoc);

			removeNoteRecords(session, nDoc, tipoDoc);
			nota.idDoc = insertNoteRow(session, nDoc, tipoDoc, nota.fechaEmision, nota.idSucursal, idSucursalAnt);

			ValeStockManager.annulVouchersForSale(session, contabParaVales, nota.idDoc, nota.numero, nota.tipo);
			// Runs after removeNoteRecords has archived the note within this same transaction.
			DeletedDocDao.markLastAsAnnulled(session);


			DbHelper.commit(session);
		}
		catch (Exception ex1)
		{
			throw DbHelper.handleError(session, ex1);
		}
	}

	/**
	 * Renumbers a note without re-registering the old number; changeNumberInternal receives false
	 * and -1.
	 */
	public void renumberNote(DbSession session, long nDoc, int tipoDoc, int nuevoNumero) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(session);
			Permisos.verifyAccess(session, 0);

			changeNumberInternal(session, nDoc, tipoDoc, (long)nuevoNumero, false, -1);

			DbHelper.commit(session);
		}
		catch (Exception ex1)
		{
			throw DbHelper.handleError(session, ex1);
		}
	}

	/**
	 * Cambia el número de la nota de débito; si se indica, se vuelve a registrar
	 * el número original como nota anulada.
	 */
	public void changeNumber(DbSession session, long nDoc, int tipoDoc, int nuevoNumero, boolean regenerarNota, int idSucursalAnt) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(session);
			Permisos.verifyAccess(session, 0);

			changeNumberInternal(session, nDoc, tipoDoc, (long)nuevoNumero, regenerarNota, idSucursalAnt);

			DbHelper.commit(session);
		}
		catch (Exception ex1)
		{
			throw DbHelper.handleError(session, ex1);
		}
	}

	/**
	 * Moves a note to a new number. The note must exist and the target number must be free, and
	 * users with permission 3570 cannot touch a closed day. The header and document records are
	 * renumbered, and when regenerarNota is set the old number is re-registered as an annulled
	 * placeholder.
	 */
	static void changeNumberInternal(DbSession session, long nDoc, int tipoDoc, long nuevoNumero, boolean regenerarNota, int idSucursalAnt) throws Exception
	{
		TaxDocument nota = readNoteHeader(session, nDoc, tipoDoc);
		if (nota == null)
			throw new AppException("YA NO EXISTE la nota de débito referenciada");

		if (existsNote(session, nuevoNumero, tipoDoc))
    	throw new AppException("YA EXISTE una nota de débito registrada con el número "+nuevoNumero);

		// EL CAMBIO DE FOLIOS NO SE PERMITE EN DIAS CERRADOS C/R A VENTAS Y PAGOS
		if (Permisos.hasPermission(session, 3570))
			if (DayClosing.isClosed(session, nota.fechaEmision))
				throw new AppException("El día "+nota.fechaEmision+" se encuentra cerrado c/r a ventas y pagos recibidos. Esto incluye modificación de folios.");

		// Only the NotaDV header's Numero is changed here; the document record is renumbered
		// through DteImporter on the next line.
		DbHelper.execute(session, "UPDATE NotaDV SET Numero="+nuevoNumero+" WHERE Numero="+nDoc+" AND Tipo="+tipoDoc);

		DteImporter.renumberDocument(session, nota.idDoc, nota.idSucursal, tipoDoc, nDoc, nuevoNumero);

		if (regenerarNota)
		{
			// The placeholder reuses the original date and branch, so the freed number stays
			// accounted for in the same book.
			insertNoteRow(session, nDoc, tipoDoc, nota.fechaEmision, nota.idSucursal, idSucursalAnt);
		}
	}

	/**
	 * Changes a note's type while keeping its number. The target type must not already hold that
	 * number, and users with permission 3570 cannot change a closed day. The header is updated,
	 * then the document record through DteImporter.
	 */
	public void changeNoteType(DbSession session, long nDoc, int tipoDoc, int nuevoTipoDoc) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(session);
			Permisos.verifyAccess(session, 0);

			if (existsNote(session, nDoc, nuevoTipoDoc))
				throw new AppException("YA EXISTE una nota de débito registrada del tipo indicado, con el mismo número");

			TaxDocument nota = readNoteHeader(session, nDoc, tipoDoc);
			if (nota == null)
				throw new AppException("La nota de débito indicada YA NO EXISTE.");

			if (Permisos.hasPermission(session, 3570))
			{
				if (DayClosing.isClosed(session, nota.fechaEmision))
					throw new AppException("El día "+nota.fechaEmision+" se encuentra cerrado c/r a ventas y pagos recibidos. Esto incluye modificación de tipo documento.");
			}

			DbHelper.execute(session, "UPDATE NotaDV SET Tipo="+nuevoTipoDoc+" WHERE Numero="+nDoc+" AND Tipo="+tipoDoc);

			DteImporter.changeDocumentType(session, nota.idDoc, nota.idSucursal, nDoc, nota.tipo, nuevoTipoDoc);

			DbHelper.commit(session);
		}
		catch (Exception ex1)
		{
			throw DbHelper.handleError(session, ex1);
		}
	}

}
