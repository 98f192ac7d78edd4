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

/**
 * Server-side operations on sales debit notes (NotaDV and its line, tax, cost-center and balance
 * tables). Each public method runs inside one session transaction or read block, checks access
 * first, and passes any failure through handleError, which produces the exception thrown to the
 * caller.
 */
public class DebitNoteService
{
	static void recalculateCostCenters(DbSession _dbSession__, long _nDoc__, int _tipoDoc__, int _recargoAcum__) throws SQLException
	{
     // The count goes up by one on each hop to a related credit note's recalculation. Reaching 3
     // stops the chain, so recalculations passing between debit and credit notes always end.
     if (_recargoAcum__ == 3)
      return;
		// loadNote returns null when the note is missing; this method expects the note to exist.
		TaxDocument _nota__ = loadNote(_dbSession__, _nDoc__, _tipoDoc__);
		for (int _iDet__=0; _iDet__ < _nota__.detalles.size(); _iDet__++)
		{
			DetalleDocumento _det__ = (DetalleDocumento)_nota__.detalles.get(_iDet__);
			// Only product lines get a new center here. Other lines are reinserted below with
			// their stored center.
			if (!Product.esProducto(_det__.tipo))
				continue;
			if (_det__.nDocF == 0L)
			{
				for (int _iCua__=0; _iCua__ < _det__.cuadres.size(); _iCua__++)
				{
					DetailBalance _cua__ = (DetailBalance)_det__.cuadres.get(_iCua__);
					if (_cua__.nDocF != 0L)
					{
						// Only the first balance that has a reference decides the center, and the
						// break skips the rest. The line must have at least one allocation,
						// because centros.get(0) fails on an empty list. Only that first
						// allocation receives the center.
						int _idCentroCosto__ = DbHelper.queryInt(_dbSession__, "SELECT idCentroCosto FROM FacturaV WHERE numero="+_cua__.nDocF+" AND tipo="+_cua__.tipoDocF);
						AsignacionCentroCosto _cc__ = _det__.asignacionesCC.get(0);
						_cc__.idCentroCosto = _idCentroCosto__;
						break;
					}
					else if (_cua__.nDocNC != 0L)
					{
						int _idCentroCosto__ = DbHelper.queryInt(_dbSession__, "SELECT idCentroCosto FROM AsigCCDetNCV WHERE nDoc="+_cua__.nDocNC+" AND tipoDoc="+_cua__.tipoDocNC+" AND nItem="+_cua__.nItemNC);
						AsignacionCentroCosto _cc__ = _det__.asignacionesCC.get(0);
						_cc__.idCentroCosto = _idCentroCosto__;
						break;
					}
				}
				_nota__.refreshDetalles();
			}
			else
			{
				// An invoice on the line itself takes precedence over its balances.
				int _idCentroCosto__ = DbHelper.queryInt(_dbSession__, "SELECT idCentroCosto FROM FacturaV WHERE numero="+_det__.nDocF+" AND tipo="+_det__.tipoDocF);
				AsignacionCentroCosto _cc__ = _det__.asignacionesCC.get(0);
				_cc__.idCentroCosto = _idCentroCosto__;
			}
		}

		// recalcula la distrib. por CC
		DbHelper.execute(_dbSession__, "DELETE FROM AsigCCDetNDV WHERE nDoc="+_nota__.numero+" AND tipoDoc="+_nota__.tipo);
		// The old rows were deleted just above. insertDetailAllocations only inserts, so without
		// that delete every allocation would be stored twice.
		insertDetailAllocations(_dbSession__, _nota__);

		// y lo propio con las Notas de Crédito relacionadas
		for (int i=0; i < _nota__.docRefs.size(); i++)
		{
			DocumentRef docRef = (DocumentRef)_nota__.docRefs.get(i);
			if (DocumentType.esNotaCredito(docRef.tipo))
				CreditNoteManager.refreshCostCenters(_dbSession__, docRef.numero, docRef.tipo, _recargoAcum__+1);
		}
	}

	public void relateDocument(DbSession _dbSession__, long _numero__, int _tipo__, int _idDocRelacionado__) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(_dbSession__);
			Permisos.verifyAccess(_dbSession__, 0);

			checkRelation(_dbSession__, _numero__, _tipo__, _idDocRelacionado__);

			DbHelper.commit(_dbSession__);
		}
		catch (Exception ex__)
		{
			throw DbHelper.handleError(_dbSession__, ex__);
		}
	}

	public void unrelateDocument(DbSession _dbSession__, long _numero__, int _tipo__, int _idDocRelacionado__) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(_dbSession__);
			Permisos.verifyAccess(_dbSession__, 0);

			removeRelation(_dbSession__, _numero__, _tipo__, _idDocRelacionado__);

			DbHelper.commit(_dbSession__);
		}
		catch (Exception ex__)
		{
			throw DbHelper.handleError(_dbSession__, ex__);
		}
	}

	static void removeRelation(DbSession _dbSession__, long _numero__, int _tipo__, int _idDocRelacionado__) throws SQLException, AppException
	{
		TaxDocument _nota__ = loadNote(_dbSession__, _numero__, _tipo__);
		if (_nota__ == null)
			throw new AppException("YA NO EXISTE la "+DocumentType.nombre(_tipo__)+" N°"+_numero__);
		if (_nota__.anulada == 1)
			throw new AppException("La "+DocumentType.nombre(_tipo__)+" N°"+_numero__+" está ANULADA");

		DocumentRef docRel = DteImporter.getDocumentRef(_dbSession__, _idDocRelacionado__);
		if (docRel == null)
			throw new AppException("YA NO EXISTE el documento al que se iba a dejar de relacionar");

		// Links are kept as two mirrored rows, which registerNote inserts together. Both must go,
		// or the link would still show from the other document.
		DbHelper.execute(_dbSession__, "DELETE FROM DocRelV WHERE idDoc="+_nota__.idDoc+" AND idDocRel="+_idDocRelacionado__);
		DbHelper.execute(_dbSession__, "DELETE FROM DocRelV WHERE idDoc="+_idDocRelacionado__+" AND idDocRel="+_nota__.idDoc);
	}

	static void checkRelation(DbSession _dbSession__, long _numero__, int _tipo__, int _idDocRelacionado__) throws SQLException, AppException
	{
		TaxDocument _nota__ = loadNote(_dbSession__, _numero__, _tipo__);
		if (_nota__ == null)
			throw new AppException("YA NO EXISTE la "+DocumentType.nombre(_tipo__)+" N°"+_numero__);
		if (_nota__.anulada == 1)
			throw new AppException("La "+DocumentType.nombre(_tipo__)+" N°"+_numero__+" está ANULADA");

		DocumentRef docRel = DteImporter.getDocumentRef(_dbSession__, _idDocRelacionado__);
		if (docRel == null)
			throw new AppException("YA NO EXISTE el documento al que se iba a relacionar");
		// Documents can only be related when both belong to the same client.
		if (docRel.idCliente != _nota__.idCliente)
			throw new AppException("El CLIENTE NO ES EL MISMO en ambos documentos");

		if (DocumentType.esFactura(docRel.tipo) || (DocumentType.esNotaCredito(docRel.tipo) && _nota__.modalidad == TaxDocument.ANULA))
			throw new AppException("Sólo puede indicar documento relacionado a nivel de detalles.");

		else
			throw new AppException("No se puede relacionar con dicho documento.");
	}

	public DataTable listAssociatedDocs(DbSession _dbSession__, int _idDoc__) throws AppException
	{
		try
		{
			DbHelper.beginRead(_dbSession__);
			Permisos.verifyAccess(_dbSession__, 0);

			DataTable tblRefs = buildAssociatedDocsTable(_dbSession__, _idDoc__);

			DbHelper.endRead(_dbSession__);
			return tblRefs;
		}
		catch (Exception ex__)
		{
			throw DbHelper.handleError(_dbSession__, ex__);
		}
	}

	static DataTable buildAssociatedDocsTable(DbSession _dbSession__, int _idDoc__) throws SQLException
	{
		Vector _docRefs__ = DteImporter.getRelatedDocs(_dbSession__, _idDoc__);
		DataTable tblRefs = new DataTable("Documentos asociados");
		for (int i=0; i < _docRefs__.size(); i++)
		{
			DocumentRef docRef = (DocumentRef)_docRefs__.get(i);
			tblRefs.addRow(new Object[] {
				Integer.valueOf(docRef.idDoc), docRef.fecha,
				Integer.valueOf(docRef.tipo), Long.valueOf(docRef.numero) });
		}
		// The type is copied to a hidden column while it still sits at index 2. Hiding idDoc at
		// index 0 then shifts every column left, so the type ends up at index 1, which the loop
		// reads and replaces with its name. Doing the move first would copy the number column
		// instead.
		tblRefs.copyToHidden(2, "tipoDoc");
		tblRefs.moveToHidden(0, "idDoc");
		for (int i=0; i < tblRefs.rowCount(); i++)
		{
			int tipoDoc = ((Integer)tblRefs.getValue(i, 1)).intValue();
			tblRefs.setValue(i, 1, (Object)DocumentType.nombre(tipoDoc));
		}
		// ahora hacer los títulos:
		tblRefs.setTitles(new String[] { "Fecha", "Tipo Doc.", "N° Doc." });

		return tblRefs;
	}

	/**
	 * Removes balance rows of every debit note that points at the given invoice, not just one
	 * note's rows.
	 */
	static void deleteBalancesByInvoice(DbSession _dbSession__, long _nDoc__, int _tipoDoc__) throws SQLException
	{
		DbHelper.execute(_dbSession__, "DELETE FROM CuadreNDV WHERE nDocF="+_nDoc__+" AND tipoDocF="+_tipoDoc__);
	}

	/**
	 * Same as above, for balances that point at the given credit note.
	 */
	static void deleteBalancesByCreditNote(DbSession _dbSession__, long _nDoc__, int _tipoDoc__) throws SQLException
	{
		DbHelper.execute(_dbSession__, "DELETE FROM CuadreNDV WHERE nDocNC="+_nDoc__+" AND tipoDocNC="+_tipoDoc__);
	}

	/**
	 * Same as above, for the LF reference columns.
	 */
	static void deleteBalancesByDocLF(DbSession _dbSession__, long _nDoc__, int _tipoDoc__) throws SQLException
	{
		DbHelper.execute(_dbSession__, "DELETE FROM CuadreNDV WHERE nDocLF="+_nDoc__+" AND tipoDocLF="+_tipoDoc__);
	}

	static boolean existsNote(DbSession _dbSession__, long _nDoc__, int _tipoDoc__) throws SQLException
	{
		return DbHelper.exists(_dbSession__, "SELECT Numero FROM NotaDV WHERE Numero="+_nDoc__+" AND Tipo="+_tipoDoc__);
	}

	static boolean hasNotesForDoc(DbSession _dbSession__, int _idDoc__) throws SQLException
	{
		return DbHelper.queryList(_dbSession__, "SELECT Numero FROM NotaDV WHERE IdDoc="+_idDoc__).size() != 0;
	}

	/**
	 * Only text values go through ? placeholders; callers splice numbers and dates into _sql__.
	 * Values bind by position, so their count and order must match the ? marks exactly. The
	 * Statement is opened only to reach its connection, and both are closed in finally blocks,
	 * inner one first.
	 */
	private static void executeWithText(DbSession _dbSession__, String _sql__, String... _textos__) throws SQLException
	{
		Statement st = DbHelper.createStatement(_dbSession__);
		try
		{
			PreparedStatement ps = st.getConnection().prepareStatement(_sql__);
			try
			{
				for (int i=0; i < _textos__.length; i++)
					ps.setString(i+1, _textos__[i]);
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

	public long assignNumber(DbSession _dbSession__, int _tipoDoc__, int _idSucursal__) throws AppException
	{
		try
		{
			DbHelper.beginRead(_dbSession__);
			// Electronic types with folioElectronico take the next folio from CafManager for the
			// branch. A -1 from nextAvailableFolio is returned unchanged here, while saveNewNote treats
			// that value as no folio left.
			if (Configuracion.electronicaActiva && DocumentType.esElectronico(_dbSession__, _tipoDoc__))
			{
				long _folio__ = CafManager.nextAvailableFolio(_dbSession__, _tipoDoc__, _idSucursal__);
				DbHelper.endRead(_dbSession__);
				return _folio__;
			}

			// Proposes the last global folio and the last branch folio plus one each; for example,
			// last 120 and 45 propose 121 and 46.
			int _folio__ = FolioManager.findFreeFolio(_dbSession__, FolioManager.getLastFolio(_dbSession__, _tipoDoc__)+1, FolioManager.getLastBranchFolio(_dbSession__, _tipoDoc__, _idSucursal__)+1, _tipoDoc__, _idSucursal__);
			DbHelper.endRead(_dbSession__);

			return _folio__;
		}
		catch (Exception ex__)
		{
			throw DbHelper.handleError(_dbSession__, ex__);
		}
	}

	public TaxDocument getNote(DbSession _dbSession__, long _nDoc__, int _tipoDoc__) throws AppException
	{
		try
		{
			DbHelper.beginRead(_dbSession__);
			Permisos.verifyAccess(_dbSession__, 0);

			TaxDocument nota__ = loadNote(_dbSession__, _nDoc__, _tipoDoc__);

			DbHelper.endRead(_dbSession__);
			return nota__;
		}
		catch (Exception ex__)
		{
			throw DbHelper.handleError(_dbSession__, ex__);
		}
	}

	public TaxDocument getNoteHeader(DbSession _dbSession__, long _nDoc__, int _tipoDoc__) throws AppException
	{
		try
		{
			DbHelper.beginRead(_dbSession__);
			Permisos.verifyAccess(_dbSession__, 0);

			TaxDocument notaHdr__ = readNoteHeader(_dbSession__, _nDoc__, _tipoDoc__);

			DbHelper.endRead(_dbSession__);

			return notaHdr__;
		}
		catch (Exception ex__)
		{
			throw DbHelper.handleError(_dbSession__, ex__);
		}
	}

	static DetalleDocumento loadDetailLine(DbSession _dbSession__, long _nDoc__, int _tipoDoc__, int _iDet__) throws SQLException
	{
		Statement st = DbHelper.createStatement(_dbSession__);
		ResultSet _rs__ = st.executeQuery("SELECT * FROM DetalleNDV WHERE nDoc="+_nDoc__+" AND tipoDoc="+_tipoDoc__+" AND nItem="+_iDet__);
		// Returns null when the note has no line with that item number.
		if (!_rs__.next())
		{
			st.close();
			return null;
		}

		DetalleDocumento detNota = readDetailLine(_dbSession__, _rs__);
		st.close();
		return detNota;
	}

	static DetalleDocumento readDetailLine(DbSession _dbSession__, ResultSet _rs__) throws SQLException
	{
		DetalleDocumento det = new DetalleDocumento();

		det.nDoc = _rs__.getInt("nDoc");
		det.tipoDoc = _rs__.getInt("tipoDoc");
		det.nItem = _rs__.getInt("nItem");
		det.cantidad = _rs__.getBigDecimal("Cantidad");
		det.idProducto = _rs__.getInt("IdProducto");
		det.codigo = _rs__.getString("Codigo");
		det.unidad = _rs__.getString("Unidad");
		det.descripcion = _rs__.getString("Descripcion");
		det.precio = _rs__.getBigDecimal("Precio");
		det.precioBruto = _rs__.getBigDecimal("PrecioBruto");
		det.precioNEX = _rs__.getBigDecimal("PrecioNEX");
		det.precioEnPorc = _rs__.getBigDecimal("PrecioEnPorc");
		det.precioSobreQue = _rs__.getInt("PrecioSobreQue");
		det.porcDescuento = _rs__.getBigDecimal("PorcDescuento");
		// getLong turns SQL NULL into 0, so these two amounts are never null and hold whole
		// numbers only. Columns read with getBigDecimal stay null when NULL.
		det.montoDescuento = new BigDecimal(_rs__.getLong("MontoDescuento"));
		det.drEnPesos = _rs__.getInt("drEnPesos");
		det.precioTotal = new BigDecimal(_rs__.getLong("PrecioTotal"));
		det.precioTotalBruto = _rs__.getBigDecimal("PrecioTotalBruto");
		det.precioTotalNEX = _rs__.getBigDecimal("PrecioTotalNEX");

		det.precioNEXAjustado = _rs__.getBigDecimal("precioNEXAjustado");
		det.precioBrutoAjustado = _rs__.getBigDecimal("precioBrutoAjustado");
		det.precioTotalNEXAjustado = _rs__.getBigDecimal("precioTotalNEXAjustado");
		det.precioTotalBrutoAjustado = _rs__.getBigDecimal("precioTotalBrutoAjustado");
		det.porcDescuentoAjustado = _rs__.getBigDecimal("porcDescuentoAjustado");
		det.precioAjustado = _rs__.getBigDecimal("precioAjustado");
		det.precioTotalAjustado = _rs__.getBigDecimal("precioTotalAjustado");

		det.drEnPesos = _rs__.getInt("drEnPesos");

		det.infoImpuestos.exento = _rs__.getInt("Exento");

		det.tipo = _rs__.getInt("Tipo");
		// A NULL reference reads as 0, and 0 means "no reference" throughout, matching nullIfZero
		// on insert.
		det.nDocF = _rs__.getInt("nDocF");
		det.tipoDocF = _rs__.getInt("tipoDocF");
		det.esComiMart = _rs__.getInt("esComiMart");

		// A second statement is needed because the caller may still be reading _rs__, and a new
		// query on that Statement would close it. st2 serves three queries in turn; each
		// executeQuery closes the previous result.
		Statement st2 = DbHelper.createStatement(_dbSession__);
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
			// Only the first position is checked, and only when other allocations exist. For
			// example [0, A, B] becomes [A, B, 0], where the letters are centers sorted by name.
			det.asignacionesCC.add(det.asignacionesCC.get(0));
			det.asignacionesCC.remove(0);
		}
		rs2.close();

		rs2 = st2.executeQuery("SELECT * FROM CuadreNDV WHERE nDoc="+det.nDoc+" AND tipoDoc="+det.tipoDoc+" AND nItem="+det.nItem+" ORDER BY nSubItem");
		while (rs2.next())
		{
			// Each balance points either at an invoice line (the F fields) or at a credit note
			// line (the NC fields); the unused side reads 0.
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
	 * Loads the header plus its lines ordered by item number. Returns null when the header is
	 * missing.
	 */
	static TaxDocument loadNote(DbSession _dbSession__, long _nDoc__, int _tipoDoc__) throws SQLException
	{
		TaxDocument nota = readNoteHeader(_dbSession__, _nDoc__, _tipoDoc__);
		if (nota == null)
			return null;

		// readDetailLine opens its own statements for each line, so rs2 stays open while the lines
		// are read.
		Statement st2 = DbHelper.createStatement(_dbSession__);
		ResultSet rs2 = st2.executeQuery("SELECT * FROM DetalleNDV WHERE NDoc="+_nDoc__+" AND TipoDoc="+_tipoDoc__+" ORDER BY NItem");

		while (rs2.next())
		{
			DetalleDocumento det = readDetailLine(_dbSession__, rs2);

			nota.detalles.add(det);
		}
		st2.close();

     return nota;
	}

	/**
	 * Returns null when no header row matches. Otherwise it also loads related documents, header
	 * references and document-level taxes, but never the lines.
	 */
	static TaxDocument readNoteHeader(DbSession _dbSession__, long _nDoc__, int _tipoDoc__) throws SQLException
	{
		TaxDocument nota = new TaxDocument();
		Statement st1 = DbHelper.createStatement(_dbSession__);
		ResultSet rs1 = st1.executeQuery("SELECT * FROM NotaDV WHERE Numero="+_nDoc__+" AND Tipo="+_tipoDoc__);
		if (!rs1.next())
		{
			st1.close();
			return null;
		}

		nota.tipo = _tipoDoc__;
		nota.numero = _nDoc__;
		nota.idDoc = rs1.getInt("IdDoc");
		nota.idCliente = rs1.getInt("IdCliente");
		nota.modalidad = rs1.getInt("modalidad");
		nota.idSucursal = rs1.getInt("idSucursal");
		nota.fechaEmision = DateValue.fromResultSet(rs1, "FechaEmision");
		nota.fechaVencimiento = DateValue.fromResultSet(rs1, "FechaVencimiento");
		nota.idUsuarioAgregador = rs1.getString("idUsuarioAgregador");
		nota.fechaRegistro = DateValue.fromResultSet(rs1, "fechaRegistro");
		nota.horaRegistro = SqlTime.fromResultSet(rs1, "horaRegistro");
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

		// st1 is closed before the helper lookups below open their own queries.
		st1.close();

		nota.docRefs = DteImporter.getRelatedDocs(_dbSession__, nota.idDoc);
		nota.referencias = DteImporter.getReferencias(_dbSession__, nota.getId());

		Statement st2 = DbHelper.createStatement(_dbSession__);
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
	 * Finds the number and type for an idDoc, then loads the full note. Returns null when no note
	 * has that idDoc.
	 */
	static TaxDocument getNoteByDocId(DbSession _dbSession__, int _idDoc__) throws SQLException
	{
		Statement st = DbHelper.createStatement(_dbSession__);
		ResultSet _rs__ = st.executeQuery("SELECT Numero, Tipo FROM NotaDV WHERE IdDoc="+_idDoc__);
		if (!_rs__.next())
		{
			st.close();
			return null;
		}
		long _nDoc__ = _rs__.getLong("Numero");
		int _tipoDoc__ = _rs__.getInt("Tipo");
		st.close();

		return loadNote(_dbSession__, _nDoc__, _tipoDoc__);
	}

	public void updateNote(DbSession _dbSession__, TaxDocument _nota__) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(_dbSession__);
			Permisos.verifyAccess(_dbSession__, 0);

			_nota__.normalize();

			// The stored note is reloaded inside the transaction so the edit is compared with
			// current data.
			TaxDocument _anterior__ = loadNote(_dbSession__, _nota__.numero, _nota__.tipo);
			if (_anterior__ == null)
				throw new AppException("La nota de débito "+_nota__.numero+" ya no existe.");

			// A different idDoc or annulment state means the note was replaced or annulled after
			// the client read it.
			if (_anterior__.idDoc != _nota__.idDoc || _anterior__.anulada != _nota__.anulada)
				throw AppException.dataChanged();

			DateValue fechaAntigua = _anterior__.fechaEmision;
			// Holders of permission 920 may edit any date. Others need 921, and both the stored
			// and the new emission date must be today.
			if (!Permisos.hasPermission(_dbSession__, 920))
			{
			  if (!Permisos.hasPermission(_dbSession__, 921))
					throw new AppException("No tiene permiso para modificar notas de débito.");
			  if (!DateFormatter.isToday(fechaAntigua) || !DateFormatter.isToday(_nota__.fechaEmision))
			    throw new AppException("No tiene permiso para modificar nota de débito de fecha no actual.");
			}

			// The total can never change through an edit. Date or branch rules apply only when the
			// total matches.
			if (_anterior__.totales.monto.compareTo(_nota__.totales.monto) != 0)
				throw new AppException("La nota de débito tiene monto $"+_anterior__.totales.monto+", no es posible modificarlo.");
			else if (_nota__.fechaEmision.compareDate(_anterior__.fechaEmision) != 0)
			{
				// With permission 3570, neither the new day nor the old day may be closed. The two
				// checkDate calls then cover both the new and the old date and branch.
				if (Permisos.hasPermission(_dbSession__, 3570))
				{
					if (DayClosing.isClosed(_dbSession__, _nota__.fechaEmision))
						throw new AppException("El día "+_nota__.fechaEmision+" se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para modificar la fecha así.");

					if (DayClosing.isClosed(_dbSession__, _anterior__.fechaEmision))
						throw new AppException("El día "+_anterior__.fechaEmision+" se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para modificar la fecha así.");
				}

				BlockExceptionService.isDateBlocked(_dbSession__, _nota__.tipo, _nota__.fechaEmision, _nota__.idSucursal);
				BlockExceptionService.isDateBlocked(_dbSession__, _nota__.tipo, _anterior__.fechaEmision, _anterior__.idSucursal);
			}
			else if (_nota__.idSucursal != _anterior__.idSucursal)
			{
				// A branch change alone runs the same two date checks for the old and new branch.
				BlockExceptionService.isDateBlocked(_dbSession__, _nota__.tipo, _nota__.fechaEmision, _nota__.idSucursal);
				BlockExceptionService.isDateBlocked(_dbSession__, _nota__.tipo, _anterior__.fechaEmision, _anterior__.idSucursal);
			}

	      // si se cambio el período contable, verificar que esté abierto (para movimientos de ventas)
			if (_nota__.idPeriodoContable != _anterior__.idPeriodoContable)
			{
				// Without per-period closing, both the new and the old period must be open for
				// sales. With it, the change is dropped and the stored period is kept.
				if (!Configuracion.mantenerPeriodoOriginal)
	      {
				  AccountingPeriod __periodoNuevo__ = PeriodoContableDao.consultarPeriodo(_dbSession__, _nota__.idPeriodoContable);
			    if (__periodoNuevo__.cerradoVentas == 1)
				    throw new AppException("El período contable relacionado("+__periodoNuevo__+") está CERRADO a movimientos de VENTAS.");

				  AccountingPeriod __periodoAntiguo__ = PeriodoContableDao.consultarPeriodo(_dbSession__, _anterior__.idPeriodoContable);
			    if (__periodoAntiguo__.cerradoVentas == 1)
				    throw new AppException("El período contable relacionado originalmente("+__periodoAntiguo__+") está CERRADO a movimientos de VENTAS.");
		    }
		    else
	        _nota__.idPeriodoContable = _anterior__.idPeriodoContable;
			}

			// Runs only after every check above has passed.
			writeNoteChanges(_dbSession__, _anterior__, _nota__);

			DbHelper.commit(_dbSession__);
		}
		catch (Exception ex__)
		{
			throw DbHelper.handleError(_dbSession__, ex__);
		}
	}	// updateNote

	static void writeNoteChanges(DbSession _dbSession__, TaxDocument _noEstabaModif__, TaxDocument _nota__) throws AppException, SQLException
	{
		// Once an electronic note has been sent, only the fields listed below come from the edit.
		// Dates, amounts, client data and everything else keep their stored values. The stored
		// object itself receives these fields and becomes the one written.
		if (Configuracion.electronicaActiva && DocumentType.esElectronico(_dbSession__, _nota__.tipo)
		  && SiiSender.existsSiiSend(_dbSession__, _nota__.idDoc))
	  {
	 		DteImporter.updateLockedDocument(_dbSession__, _nota__.getId(), _noEstabaModif__.idSucursal, _nota__.idSucursal);
			TaxDocument _modificada__ = _nota__.copy();
			// se conserva la nota registrada, tomando sólo estos datos de la modificada
			_nota__ = _noEstabaModif__;
			_nota__.idSucursal = _modificada__.idSucursal;
			_nota__.idVendedor = _modificada__.idVendedor;
			_nota__.emisor.codVendedor = _modificada__.emisor.codVendedor;
			_nota__.emisor.celVendedor = _modificada__.emisor.celVendedor;
			_nota__.glosa = _modificada__.glosa;
			_nota__.glosaAdicional = _modificada__.glosaAdicional;
			_nota__.notaInterna = _modificada__.notaInterna;
			_nota__.idVendedorSecundario = _modificada__.idVendedorSecundario;
			_nota__.idConceptoCont = _modificada__.idConceptoCont;
			_nota__.idProyecto = _modificada__.idProyecto;
			_nota__.nombreSolicitante = _modificada__.nombreSolicitante;
	  }
	  else
    	DteImporter.updateDocument(_dbSession__, _nota__.getId(), _noEstabaModif__.idSucursal, _nota__.idSucursal);
		// recalculate runs on whichever object is about to be written.
		_nota__.recalculate();

		// Luego, actualizar lo básico de la nota de débito
		executeWithText(_dbSession__, "UPDATE NotaDV SET "
			+"FechaEmision='"+DateFormatter.formatDb(_nota__.fechaEmision)+"', "
			+"FechaVencimiento='"+DateFormatter.formatDb(_nota__.fechaVencimiento)+"',"
			+"IdPeriodoContable="+_nota__.idPeriodoContable+","
			+"TextoCorreccion=?,"
			+"Atencion=?,"
			+"Comentario=?,"
			+"DespachoA=?,"
			+"Facturas=?,"
			+"IdCentroCosto="+_nota__.idCentroCosto+","
			+"IdVendedor="+_nota__.idVendedor+","
			+"EM_codVendedor=?,"
			+"OrdenCompra=?,"
			+"idSucursal="+_nota__.idSucursal+", "
			+"idConceptoCont="+_nota__.idConceptoCont+" "
			+"WHERE Numero="+_nota__.numero+" AND Tipo="+_nota__.tipo,
			_nota__.textoCorreccion, _nota__.atencion, _nota__.comentario, _nota__.despachoA, _nota__.facturas,
			_nota__.emisor.codVendedor, _nota__.ordenCompra);

		executeWithText(_dbSession__, "UPDATE NotaDV SET "
			+"PA_CondicionPago=?, PA_FormaPago="+_nota__.paFormaPago+", "
			+"PA_CodigoTerminosPago=?, PA_DescripcionTerminosPago=?"
			+", PA_DiasPago="+_nota__.paDiasPago+", PA_MedioPago=? "
			+"WHERE Numero="+_nota__.numero+" AND Tipo="+_nota__.tipo,
			_nota__.paCondicionPago, _nota__.paCodigoTerminosPago, _nota__.paDescripcionTerminosPago, _nota__.paMedioPago);

		DetalleDocumento _detalle__;
		// NOTAS DE DEBITO: NO reconstruir los detalles
		for (int _ix__=0; _ix__ < _nota__.getDetalles().size(); _ix__++)
		{
			_detalle__ = (DetalleDocumento)_nota__.getDetalles().get(_ix__);
			if (!Product.esProducto(_detalle__.tipo))
				continue;
			executeWithText(_dbSession__, "UPDATE DetalleNDV SET "
				+"descripcion=?, descripcionNorm=?,"
				+"unidad=? "
				+"WHERE NDoc="+_nota__.numero+" AND TipoDoc="+_nota__.tipo+" AND NItem="+_detalle__.nItem,
				_detalle__.descripcion, Util.normalize(_detalle__.descripcion), _detalle__.unidad);
		}
	}

	/**
	 * Inserts one row per allocation and deletes nothing. The caller must clear the note's
	 * existing rows first, or they are duplicated.
	 */
	static void insertDetailAllocations(DbSession _dbSession__, TaxDocument nota) throws SQLException
	{
		for (int i=0; i < nota.getDetalles().size(); i++)
		{
			DetalleDocumento det = (DetalleDocumento)nota.getDetalles().get(i);

			for (int j=0; j < det.asignacionesCC.size(); j++)
			{
				AsignacionCentroCosto asigCC = det.asignacionesCC.get(j);
				DbHelper.execute(_dbSession__, "INSERT INTO AsigCCDetNDV (nDoc, tipoDoc, nItem, idCentroCosto, cantidad, cantidadInf, precioTotal, precioTotalNEX, precioTotalBruto, precioTotalNEXAjustado, precioTotalBrutoAjustado) VALUES ("
					+asigCC.nDoc+", "+asigCC.tipoDoc+", "+asigCC.nItem+", "+asigCC.idCentroCosto+", "+asigCC.cantidad
					+", "+asigCC.cantidadInf
					+", "+asigCC.precioTotal+", "+asigCC.precioTotalNex+", "+asigCC.precioTotalBruto
					+", "+asigCC.precioTotalNexAjustado+", "+asigCC.precioTotalBrutoAjustado+")");
			}
		}
	}

	public void deleteNote(DbSession _dbSession__, long _nDoc__, int _tipoDoc__) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(_dbSession__);
			Permisos.verifyAccess(_dbSession__, 0);

			TaxDocument _nota__ = readNoteHeader(_dbSession__, _nDoc__, _tipoDoc__);
			if (_nota__ == null)
				throw new AppException("La nota de débito "+_nDoc__+" ya no existe.");

			// Holders of 920 may delete any note. Others need 921 and the note must be dated
			// today.
			if (!Permisos.hasPermission(_dbSession__, 920))
			{
				if (!Permisos.hasPermission(_dbSession__, 921))
					throw new AppException("No tiene permiso para eliminar notas de débito.");
				else if (!DateFormatter.isToday(_nota__.fechaEmision))
					throw new AppException("No tiene permiso para eliminar nota de débito de fecha no actual.");
			}

			// With permission 3572, a note on a closed day cannot be deleted.
			if (Permisos.hasPermission(_dbSession__, 3572))
			{
				if (DayClosing.isClosed(_dbSession__, _nota__.fechaEmision))
					throw new AppException("El día "+_nota__.fechaEmision+" se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para efectuar esta operación.");		// en todo caso, abajo se verificará periodo contable
			}

			// A paid note cannot be deleted if any of its payments also covers other documents.
			// Payments covering only this note do not block.
			if (_nota__.montoPagado.compareTo(BigDecimal.ZERO) > 0
			&& Payments.checkDocumentPayments(_dbSession__, _nota__.idDoc, true) == Payment.ABARCA_OTROS)
				throw new AppException("No se puede eliminar la Nota de Débito porque registra PAGOS que también abarcan otros documentos.");

			removeNoteRecords(_dbSession__, _nDoc__, _tipoDoc__);

			DbHelper.commit(_dbSession__);
		}
		catch (Exception ex__)
		{
			throw DbHelper.handleError(_dbSession__, ex__);
		}
	}

	/**
	 * The full note is loaded first because its branch, mode and related documents are still
	 * needed after its rows are gone.
	 */
	static void removeNoteRecords(DbSession _dbSession__, long _nDoc__, int _tipoDoc__) throws SQLException, AppException
	{
		TaxDocument _nota__ = loadNote(_dbSession__, _nDoc__, _tipoDoc__);

		AccountingPeriod periodo = PeriodoContableDao.consultarPeriodo(_dbSession__, _nota__.idPeriodoContable);
		if (periodo.cerradoVentas == 1)
			throw new AppException("El período contable relacionado("+periodo+") está CERRADO c/r a movimientos de VENTAS.");

		BlockExceptionService.isDateBlocked(_dbSession__, _nota__.tipo, _nota__.fechaEmision, _nota__.idSucursal);

		// Dependent rows are removed before the NotaDV header row, which goes last apart from the
		// document entry.
		DbHelper.execute(_dbSession__, "DELETE FROM CuadreNDV WHERE nDoc="+_nDoc__+" AND tipoDoc="+_tipoDoc__);

		ValeSalidaDao.unlinkDocV(_dbSession__, _nota__.getId());

		CreditNoteManager.deleteCuadreByDebitNote(_dbSession__, _nota__.numero, _nota__.tipo);

		DbHelper.execute(_dbSession__, "DELETE FROM AsigCCDetNDV WHERE nDoc="+_nDoc__+" AND tipoDoc="+_tipoDoc__);
		DbHelper.execute(_dbSession__, "DELETE FROM ImpDetNDV WHERE NDoc="+_nDoc__+" AND TipoDoc="+_tipoDoc__);
		DbHelper.execute(_dbSession__, "DELETE FROM SerieDetND WHERE NDoc="+_nDoc__+" AND TipoDoc="+_tipoDoc__);
		DbHelper.execute(_dbSession__, "DELETE FROM DetalleNDV WHERE NDoc="+_nDoc__+" AND TipoDoc="+_tipoDoc__);
		BookQueries.checkDocumentoNotInClosedLibro(_dbSession__, _nota__.getId());
		DbHelper.execute(_dbSession__, "DELETE FROM ImpDocNDV WHERE nDoc="+_nDoc__+" AND tipoDoc="+_tipoDoc__);
		DbHelper.execute(_dbSession__, "DELETE FROM NotaDV WHERE Numero="+_nDoc__+" AND Tipo="+_tipoDoc__);

		DteImporter.deleteDocument(_dbSession__, _nota__.getId(), _nota__.idSucursal);

		// revisión de las NOTAS DE CREDITO (directas):
		if (_nota__.modalidad == TaxDocument.ANULA)
		{
			for (int i=0; i < _nota__.docRefs.size(); i++)
			{
				DocumentRef docRef = (DocumentRef)_nota__.docRefs.get(i);
				if (!DocumentType.esNotaCredito(docRef.tipo))
					continue;	// sólo NCs

				// la NC deja de estar anulada si ninguna otra nota de débito anuladora sigue relacionada a ella
				if (!DbHelper.exists(_dbSession__, "SELECT b.idDoc FROM DocRelV a, NotaDV b WHERE a.idDocRel=b.idDoc AND a.idDoc="+docRef.idDoc+" AND b.modalidad="+TaxDocument.ANULA))
					DbHelper.execute(_dbSession__, "UPDATE NotaCV SET anuladaPost=0 WHERE numero="+docRef.numero+" AND tipo="+docRef.tipo);
			}
		}

		DeletedDocDao.archiveTaxDocument(_dbSession__, _nota__);

		PdfStore.deletePdf(_dbSession__, 1, _nota__.idDoc);
	}

	public CotizacionRef registerNote(DbSession _dbSession__, TaxDocument _nota__, Vector _abonos__) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(_dbSession__);
			Permisos.verifyAccess(_dbSession__, 0);
			_nota__.normalize();
			for (AbonoAsociado aa : (Vector<AbonoAsociado>)_abonos__)
			{
				aa.calcular();
			}

			if (!Permisos.hasPermission(_dbSession__, 920))
			{
				if (!Permisos.hasPermission(_dbSession__, 921))
					throw new AppException("No tiene permiso para registrar notas de débito.");
				else if (!DateFormatter.isToday(_nota__.fechaEmision))
					throw new AppException("No tiene permiso para registrar notas de débito de fecha no actual.");
			}

			if (Permisos.hasPermission(_dbSession__, 3572))
			{
				if (DayClosing.isClosed(_dbSession__, _nota__.fechaEmision))
					throw new AppException("El día "+_nota__.fechaEmision+" se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para efectuar esta operación.");		// en todo caso, abajo se verificará periodo contable
			}

			// Electronic notes with a number already supplied, where manual folios are allowed,
			// skip stamping and the client balance lookups below.
			boolean valideManual = (Configuracion.permiteFolioManual() && DocumentType.esElectronico(_dbSession__, _nota__.tipo) && _nota__.numero > 0L);
			// A repeated idOp returns the reference of the note already stored and commits without
			// inserting a second one.
			if (_nota__.idOp > 0L)
			{
				// la operación ya había sido registrada: se devuelve lo registrado
				DataTable dt = DbHelper.queryTable(_dbSession__, "SELECT numero, idDoc, fechaRegistro, horaRegistro FROM NotaDV WHERE idOp="+_nota__.idOp);
				if (dt.rowCount() > 0)
				{
					CotizacionRef refNota = new CotizacionRef(dt.getDate(0, 2), dt.getTime(0, 3), dt.getInt(0, 1));
					refNota.numero = dt.getLong(0, 0);
					refNota.referencias = DteImporter.getReferencias(_dbSession__, _nota__.getId());

					if (DocumentType.esElectronico(_dbSession__, _nota__.tipo) && Configuracion.usaCobranza(_dbSession__) && !valideManual)
					{
						refNota.estadoTimbre = SiiSender.stampById(_dbSession__, refNota.idDoc);
						refNota.saldoCliente = ClienteServicio.obtenerSaldoDisponible(_dbSession__, _nota__.idCliente, CodigoSecuencia.loadChequesCarteraSonDeudaCredito(_dbSession__) == 1, false);
						refNota.saldoVencidoCliente = ClienteServicio.construirEstadoCuenta(_dbSession__, _nota__.idCliente).deudaVencida;
					}

					DbHelper.commit(_dbSession__);
					return refNota;
				}
			}

			saveNewNote(_dbSession__, _nota__, _abonos__);

			// Runs after saveNewNote, so it also covers documents added there from balances and
			// line invoices. Only invoices and credit notes get links; each link is two mirrored
			// rows, skipped when the forward row exists.
			for (int i=0; i < _nota__.docRefs.size(); i++)
			{
				DocumentRef docRef = (DocumentRef)_nota__.docRefs.get(i);
				if (DocumentType.esFactura(docRef.tipo))
				{
					if (!DbHelper.exists(_dbSession__, "SELECT * FROM DocRelV WHERE idDoc="+_nota__.idDoc+" AND idDocRel="+docRef.idDoc))
					{
						DbHelper.execute(_dbSession__, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+_nota__.idDoc+", "+docRef.idDoc+")");
						DbHelper.execute(_dbSession__, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+docRef.idDoc+", "+_nota__.idDoc+")");
					}
				}
				else if (DocumentType.esNotaCredito(docRef.tipo))
				{
					if (!DbHelper.exists(_dbSession__, "SELECT * FROM DocRelV WHERE idDoc="+_nota__.idDoc+" AND idDocRel="+docRef.idDoc))
					{
						DbHelper.execute(_dbSession__, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+_nota__.idDoc+", "+docRef.idDoc+")");
						DbHelper.execute(_dbSession__, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+docRef.idDoc+", "+_nota__.idDoc+")");
					}
				}
			}

			CotizacionRef refNota = new CotizacionRef(_nota__.fechaRegistro, _nota__.horaRegistro,  _nota__.idDoc);
			refNota.numero = _nota__.numero;

			// Stamping happens only for types that require a book, when collections are in use and
			// the folio was not entered manually.
			if (DocumentType.requiereLibro(_nota__.tipo) && Configuracion.usaCobranza(_dbSession__) && !valideManual)
			{
				refNota.estadoTimbre = SiiSender.stamp(_dbSession__, _nota__);
				refNota.saldoCliente = ClienteServicio.obtenerSaldoDisponible(_dbSession__, _nota__.idCliente, CodigoSecuencia.loadChequesCarteraSonDeudaCredito(_dbSession__) == 1, false);
				refNota.saldoVencidoCliente = ClienteServicio.construirEstadoCuenta(_dbSession__, _nota__.idCliente).deudaVencida;
			}

			DbHelper.commit(_dbSession__);
			return refNota;
		}
		catch (Exception ex__)
		{
			throw DbHelper.handleError(_dbSession__, ex__);
		}
	}

	static void saveNewNote(DbSession _dbSession__, TaxDocument _nota__, Vector _abonos__) throws SQLException, AppException
	{
		_nota__.idUsuarioAgregador = _dbSession__.user;
		Timestamp _tms__ = new Timestamp();
		_nota__.fechaRegistro = _tms__.getDate();
		_nota__.horaRegistro = _tms__.getTime();

		// 497 characters plus "..." make exactly 500; for example, a 600-character list is stored
		// as its first 497 characters and "...". facturas must not be null.
		if (_nota__.facturas.length() > 500)
			_nota__.facturas = _nota__.facturas.substring(0, 497)+"...";

		// A number of 0 asks for one to be assigned. That is only allowed for electronic types
		// using SII folios, and -1 means none are left.
		if (_nota__.numero == 0L)
		{
			if (!DocumentType.esElectronico(_dbSession__, _nota__.tipo) || !Configuracion.usaFoliosSii(_dbSession__))
				throw new AppException("Documento sin número!");
			_nota__.numero = CafManager.nextAvailableFolio(_dbSession__, _nota__.tipo, _nota__.idSucursal);
			if (_nota__.numero == -1L)
				throw new AppException("No hay folio disponible! (Debe cargar folios nuevos en menú SII)");
		}
		else
		{
			// A supplied number must be unused for this type. For electronic SII folios it is then
			// marked as used.
			if (existsNote(_dbSession__, _nota__.numero, _nota__.tipo))
				throw new AppException("YA EXISTE una "+DocumentType.nombre(_nota__.tipo)+" registrada con el NÚMERO "+_nota__.numero);

			if (DocumentType.esElectronico(_dbSession__, _nota__.tipo)
			&& Configuracion.usaFoliosSii(_dbSession__))
			{
				CafManager.consumeFolio(_dbSession__, _nota__.numero, _nota__.tipo);
			}
		}

		AccountingPeriod periodo__ = PeriodoContableDao.consultarPeriodo(_dbSession__, _nota__.idPeriodoContable);
		if (periodo__.cerradoVentas == 1)
			throw new AppException("El período contable relacionado("+periodo__+") está CERRADO a movimientos de VENTAS.");

		// With no book given, the book comes from the emission year and month, and its period
		// replaces the one sent. The book must be in stage 1.
		if (_nota__.idLibro == 0)
		{
			_nota__.idLibro = BookQueries.ensureLibroId(_dbSession__, _nota__.fechaEmision.yearMonth());
			SalesBook libro = BookQueries.readLibro(_dbSession__, _nota__.idLibro);
			_nota__.idPeriodoContable = libro.idPC;
			if (libro.estado != 1)
				throw new AppException("El Libro de Venta de "+libro.describir()+" NO se encuentra abierto (en etapa de INGRESO)");
		}

		BlockExceptionService.isDateBlocked(_dbSession__, _nota__.tipo, _nota__.fechaEmision, _nota__.idSucursal);

		// idDoc is obtained before the header insert because NotaDV stores it.
		_nota__.idDoc = DteImporter.insertDocument(_dbSession__, _nota__.getId(), _nota__.idSucursal);
		_nota__.recalculate();

		if (_nota__.receptor.idSucursalCliente == 0)
			_nota__.receptor.idSucursalCliente = ClienteServicio.consultarIdCasaMatriz(_dbSession__, _nota__.idCliente);	// sólo se rellena si falta

		// The 17 text values bind in the order of the ? marks: six header texts, nine receptor
		// fields, then obs and rutSolicitante. A new text column needs its ? and its value at the
		// same position.
		executeWithText(_dbSession__, "INSERT INTO NotaDV (Numero, Tipo, IdDoc, IdCliente, idSucursalCliente, modalidad, FechaEmision, FechaVencimiento, Descuento, DescuentoNEX, DescuentoBruto, Recargo, RecargoNEX, RecargoBruto, Neto, Exento, Iva, ImpAdic, Monto, Facturas, OrdenCompra, DespachoA, Atencion, Comentario, PorcIva, IdVendedor, EM_CodVendedor, IdCentroCosto, idPeriodoContable, idLibro, MontosBrutos, RE_rut, RE_nombre, RE_giro, RE_direccion, RE_comuna, RE_idComuna, RE_ciudad, RE_fono, RE_fax, RE_celular, idUsuarioAgregador, fechaRegistro, horaRegistro, idSucursal, obs, rutSolicitante, maxNCarDescXML, idConceptoCont, idOp, nexEspecies, netoCM, ivaCM, nexOtrosRecargos, ivaOtrosRecargos, idRemate) VALUES ("
			+_nota__.numero+","+_nota__.tipo+","+_nota__.idDoc+","
			+_nota__.idCliente+","+SqlFormat.nullIfZero(_nota__.receptor.idSucursalCliente)+","
			+_nota__.modalidad+",'"+DateFormatter.formatDb(_nota__.fechaEmision)+"',"
			+"'"+DateFormatter.formatDb(_nota__.fechaVencimiento)+"',"
			+_nota__.totales.descuento+","+_nota__.totales.descuentoNEX+","+_nota__.totales.descuentoBruto+","
			+_nota__.totales.recargo+","+_nota__.totales.recargoNEX+","+_nota__.totales.recargoBruto+","
			+_nota__.totales.neto+","+_nota__.totales.exento+","+_nota__.totales.iva+","+_nota__.totales.impAdic+","
			+_nota__.totales.monto+",?,?,?,"
			+"?,?,"+_nota__.totales.porcIva+","
			+_nota__.idVendedor+",?,"
			+_nota__.idCentroCosto+","+_nota__.idPeriodoContable+","+_nota__.idLibro+","+_nota__.montosBrutos+","
			+"?,?,?,?,"
			+"?,"+_nota__.receptor.idComuna+",?,?,"
			+"?,?,"+SqlFormat.nullIfEmpty(_nota__.idUsuarioAgregador)+","
			+"'"+_nota__.fechaRegistro.toDbString()+"',"+_nota__.horaRegistro.toSql()+","
			+_nota__.idSucursal+","
			+"?,?,"
			+_nota__.maxNCarDescXml+","
			+_nota__.idConceptoCont+","+_nota__.idOp+","
			+_nota__.totales.nexEspecies+","+_nota__.totales.netoCm+","+_nota__.totales.ivaCm+","+_nota__.totales.nexOtrosRecargos+","+_nota__.totales.ivaOtrosRecargos+","+SqlFormat.nullIfZero(_nota__.idRemate)+")",
			_nota__.facturas, _nota__.ordenCompra, _nota__.despachoA, _nota__.atencion, _nota__.comentario,
			_nota__.emisor.codVendedor,
			_nota__.receptor.rut, _nota__.receptor.nombre, _nota__.receptor.giro, _nota__.receptor.direccion,
			_nota__.receptor.comuna, _nota__.receptor.ciudad, _nota__.receptor.fono,
			_nota__.receptor.fax, _nota__.receptor.celular,
			_nota__.obs, _nota__.rutSolicitante);

		// The issuer is filled from the stored issuer and branch only when its rut is empty, and
		// rut must not be null. The update below always writes the issuer fields.
		if (_nota__.emisor.rut.length() == 0)
		{
			DocumentRecord docFirmante = CompanyInfoRepository.queryCompanyInfo(_dbSession__);
			BranchInfo signatoryBranch = SucursalDao.loadSucursal(_dbSession__, _nota__.idSucursal);
			DteImporter.fillIssuer(_dbSession__, _nota__.emisor, docFirmante, signatoryBranch);
		}
		executeWithText(_dbSession__, "UPDATE NotaDV SET EM_Rut=?, EM_Nombre=?, EM_Giro=?, EM_Direccion=?, EM_Comuna=?, EM_Ciudad=?, EM_Fono=?, EM_Fono2=?, EM_Email=?, EM_NombreSucursal=?, EM_CodigoSucursal="+_nota__.emisor.codigoSucursal+" WHERE Numero="+_nota__.numero+" AND Tipo="+_nota__.tipo,
			_nota__.emisor.rut, _nota__.emisor.nombre, _nota__.emisor.giro, _nota__.emisor.direccion, _nota__.emisor.comuna,
			_nota__.emisor.ciudad, _nota__.emisor.fono, _nota__.emisor.fono2, _nota__.emisor.email, _nota__.emisor.nombreSucursal);

		executeWithText(_dbSession__, "UPDATE NotaDV SET "
			+"PA_CondicionPago=?, PA_FormaPago="+_nota__.paFormaPago+", "
			+"PA_CodigoTerminosPago=?, "
			+"PA_DescripcionTerminosPago=?"
			+", PA_DiasPago="+_nota__.paDiasPago+", PA_MedioPago=? "
			+"WHERE Numero="+_nota__.numero+" AND Tipo="+_nota__.tipo,
			_nota__.paCondicionPago, _nota__.paCodigoTerminosPago, _nota__.paDescripcionTerminosPago, _nota__.paMedioPago);

     // The stamp signature is written only when one is present.
     if (_nota__.firmaTimbre.length() > 0)
     {
   	  executeWithText(_dbSession__, "UPDATE NotaDV SET fhFirmaTimbre="+_nota__.fhFirmaTimbre.toSql()+", "
   	   +"firmaTimbre=? "
   	   +"WHERE numero="+_nota__.numero+" AND tipo="+_nota__.tipo, _nota__.firmaTimbre);
     }

		TaxDataAccess.resolveDocumentTaxes(_dbSession__, _nota__, true);
		// totales acumulados a Docto:
		for (int j=0; j < _nota__.totales.impuestos.size(); j++)
		{
			DocTax _impDoc__ = _nota__.totales.impuestos.get(j);
			executeWithText(_dbSession__, "INSERT INTO ImpDocNDV (nDoc, tipoDoc, idImpuesto, codigoSII, monto, porcentaje, tipo, montoXM3, montoXM3Base) VALUES ("
				+_impDoc__.nDoc+", "+_impDoc__.tipoDoc+", "+SqlFormat.nullIfZero((long)_impDoc__.idImpuesto)+", "
				+"?, "
				+_impDoc__.monto+", "+_impDoc__.porcentaje+", "
				+_impDoc__.tipo+", "
				+_impDoc__.montoXm3+", "+_impDoc__.montoXm3Base
				+")", _impDoc__.codigoSII);
		}

		for (int i=0; i < _nota__.getDetalles().size(); i++)
		{
      	DetalleDocumento det = (DetalleDocumento)_nota__.getDetalles().get(i);

		  // Lines of item type 2 are stored with factor -1; all others with 1.
		  int nRet = 1;
       if (det.tipo == 2)
        nRet = -1;

			// Lines are renumbered 1, 2, 3 by list position, whatever det.nItem held. The line
			// taxes below use the same i+1.
			executeWithText(_dbSession__, "INSERT INTO DetalleNDV (NDoc, TipoDoc, NItem, Cantidad, cantidadInf, IdProducto, Codigo, Unidad, Descripcion, DescripcionNorm, Precio, PrecioEnPorc, PrecioSobreQue, PorcDescuento, MontoDescuento, PrecioTotal, Exento, Tipo, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, precioNEXAjustado, precioBrutoAjustado, precioTotalNEXAjustado, precioTotalBrutoAjustado, porcDescuentoAjustado, precioAjustado, precioTotalAjustado, drEnPesos, factorDescuento, nDocF, tipoDocF, esComiMart) VALUES ("
				+_nota__.numero+","+_nota__.tipo+","+(i+1)+","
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
				executeWithText(_dbSession__, "INSERT INTO ImpDetNDV (NDoc, TipoDoc, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje, tipo, montoXM3, montoXM3Base) VALUES ("
					+_nota__.numero+", "+_nota__.tipo+", "+(i+1)+", "+imp.idImpuesto+", "
					+"?, "
					+"?, "+imp.porcentaje+", "+imp.tipo
					+", "+imp.montoXM3+", "+imp.montoXM3Base
					+")", imp.codigoSII, imp.nombre);
			}


			// Priority for the cost center: the line's own invoice, then the first balance's
			// invoice, then the first balance's credit note line. The result overwrites every
			// allocation; with none of these, the allocations keep their centers.
			int idCentroCosto = 0;
			if (det.nDocF > 0L)
			{
				idCentroCosto = DbHelper.queryInt(_dbSession__, "SELECT idCentroCosto FROM FacturaV WHERE numero="+det.nDocF+" AND tipo="+det.tipoDocF);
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
					idCentroCosto = DbHelper.queryInt(_dbSession__, "SELECT idCentroCosto FROM FacturaV WHERE numero="+cua0.nDocF
          +" AND tipo="+cua0.tipoDocF);
					for (int j=0; j < det.asignacionesCC.size(); j++)
					{
						AsignacionCentroCosto asigCC = det.asignacionesCC.get(j);
						asigCC.idCentroCosto = idCentroCosto;
					}
				}
				else if (cua0.nDocNC > 0L)
				{
					idCentroCosto = DbHelper.queryInt(_dbSession__, "SELECT idCentroCosto FROM AsigCCDetNCV WHERE nDoc="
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
				DbHelper.execute(_dbSession__, "INSERT INTO AsigCCDetNDV (nDoc, tipoDoc, nItem, idCentroCosto, cantidad, cantidadInf, precioTotal, precioTotalNEX, precioTotalBruto, precioTotalNEXAjustado, precioTotalBrutoAjustado) VALUES ("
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
				DetailBalance cua__ = (DetailBalance)det.cuadres.get(j);

				// verificamos que existan realmente los detalles referenciados
				//
				int _idDocRelacionado__ = 0;
				BigDecimal _cantidadAbarcada__ = null;
				// The referenced line must still exist. Its document id and quantity are captured
				// for the checks below.
				if (cua__.nDocF > 0)
				{
					DataTable datosFac = DbHelper.queryTable(_dbSession__,
						"SELECT a.idDoc, b.cantidad FROM FacturaV a, DetalleFV b "
						+"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND b.nDoc="
						+cua__.nDocF+" AND b.tipoDoc="+cua__.tipoDocF+" AND b.nItem="
						+cua__.nItemF);
					if (datosFac.rowCount() == 0)
						throw new AppException("YA NO EXISTE el detalle de factura referenciado\n(detalle N°"+cua__.nItemF+" de la "+DocumentType.nombre(cua__.tipoDocF)+" N°"+cua__.nDocF+")");
					_idDocRelacionado__ = datosFac.getInt(0,0);
					_cantidadAbarcada__ = datosFac.getDecimal(0, 1);
				}
				else
				{
					DataTable datosNC = DbHelper.queryTable(_dbSession__,
						"SELECT a.idDoc, b.cantidad FROM NotaCV a, DetalleNCV b "
						+"WHERE a.numero=b.nDoc AND a.tipo=b.tipoDoc AND b.nDoc="
						+cua__.nDocNC+" AND b.tipoDoc="+cua__.tipoDocNC+" AND b.nItem="
						+cua__.nItemNC);
					if (datosNC.rowCount() == 0)
						throw new AppException("YA NO EXISTE el detalle de nota de crédito referenciado\n(detalle N°"+cua__.nItemNC+" de la "+DocumentType.nombre(cua__.tipoDocNC)+" N°"+cua__.nDocNC+")");
				 	_idDocRelacionado__ = datosNC.getInt(0,0);
					_cantidadAbarcada__ = datosNC.getDecimal(0, 1);
				}

				// Only in price-correction mode may a balance not exceed the referenced line. For
				// an invoice line of 10 units, a balance of 12 is rejected and 10 is accepted.
				if (_nota__.modalidad == TaxDocument.PRECIOS && cua__.cantidad.compareTo(_cantidadAbarcada__) > 0)
				{
					if (cua__.nDocF > 0)
						throw new AppException("La cantidad indicada en el detalle N°"+(i+1)+",\n"
							+"estaría SOBREPASANDO la cantidad en el detalle N°"+cua__.nItemF
							+" de la "+DocumentType.nombre(cua__.tipoDocF)+" N°"+cua__.nDocF);
					else
						throw new AppException("La cantidad indicada en el detalle N°"+(i+1)+",\n"
							+"estaría SOBREPASANDO la cantidad en el detalle N°"+cua__.nItemNC
							+" de la "+DocumentType.nombre(cua__.tipoDocNC)+" N°"+cua__.nDocNC);
				}
				DbHelper.execute(_dbSession__, "INSERT INTO CuadreNDV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocF, tipoDocF, nItemF, nDocNC, tipoDocNC, nItemNC) VALUES ("
					+cua__.nDoc+", "+cua__.tipoDoc+", "+cua__.nItem
					+", "+cua__.nSubItem+", "+cua__.cantidad
					+", "+SqlFormat.nullIfZero(cua__.nDocF)
					+", "+SqlFormat.nullIfZero((long)cua__.tipoDocF)
					+", "+SqlFormat.nullIfZero((long)cua__.nItemF)
					+", "+SqlFormat.nullIfZero(cua__.nDocNC)
					+", "+SqlFormat.nullIfZero((long)cua__.tipoDocNC)
					+", "+SqlFormat.nullIfZero((long)cua__.nItemNC)
					+")");

				// Documents are compared by idDoc, so one referenced by many lines is listed once.
				if (!DocumentRef.contains(_idDocRelacionado__, _nota__.docRefs))
				{
					DocumentRef newDocRef = null;
					if (cua__.nDocF > 0)
					{
						newDocRef = new DocumentRef(_idDocRelacionado__,
							cua__.nDocF, cua__.tipoDocF);
						_nota__.docRefs.add(newDocRef);
					}
					else
					{
						newDocRef = new DocumentRef(_idDocRelacionado__,
  	        	cua__.nDocNC, cua__.tipoDocNC);
  	        _nota__.docRefs.add(newDocRef);
					}
				}
			}

			if (det.nDocF > 0L)
			{
				// También se registra el vínculo de estos campos sueltos NDocF

				int _idDocOtrosImp__ = DteImporter.findIdDoc(_dbSession__, det.nDocF, det.tipoDocF, _nota__.idCliente);
				// -1 means no such document exists for this note's client.
				if (_idDocOtrosImp__ == -1)
					throw new AppException("YA NO EXISTE LA "+DocumentType.nombre(det.tipoDocF)+" N°"+det.nDocF);

				// evitamos repeticiones:
				if (!DocumentRef.contains(_idDocOtrosImp__, _nota__.docRefs))
				{
					DocumentRef newDocRef = new DocumentRef(_idDocOtrosImp__, det.nDocF, det.tipoDocF);
  	      _nota__.docRefs.add(newDocRef);
				}
			}

		}

		// Also covers the references added above. Invoices or credit notes already annulled are
		// rejected.
		for (int i=0; i < _nota__.docRefs.size(); i++)
		{
			DocumentRef docRef = (DocumentRef)_nota__.docRefs.get(i);

			int estaAnulada=-1, estaAnuladaDirecta=-1;
			int aplicarSignoReferencia = 0;
			int modalidadRef = -1;
			if (DocumentType.esFactura(docRef.tipo))
			{
				DataTable tblDocFuente = DbHelper.queryTable(_dbSession__, "SELECT anulada, anuladaPost FROM FacturaV WHERE numero="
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
				DataTable tblDocFuente = DbHelper.queryTable(_dbSession__, "SELECT anulada, anuladaPost, modalidad FROM NotaCV WHERE numero="+docRef.numero+" AND tipo="+docRef.tipo);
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

        // An annulling note marks the credit note as annulled afterwards; removeNoteRecords undoes
        // this when no other annulling note remains.
        if (_nota__.modalidad == TaxDocument.ANULA)
    		  DbHelper.execute(_dbSession__, "UPDATE NotaCV SET anuladaPost=1 WHERE numero="+docRef.numero+" AND tipo="+docRef.tipo);
			}

			// Anexamos estas referencias a nivel de cabecera
			//
			if (!Referencia.exists(_nota__.referencias, docRef) && (DocumentType.esFactura(docRef.tipo) || DocumentType.esNotaCredito(docRef.tipo)))
			{
				DocumentRef dteRef = DteImporter.findDocumentRef(_dbSession__, docRef.numero, docRef.tipo);

		  	Referencia ref = new Referencia(_nota__.getId(), dteRef);
		  	ref.nroLinea = _nota__.referencias.size()+1;

				if (_nota__.modalidad == TaxDocument.ANULA)
				{
			  	ref.codigo = 1;
			  	ref.razonRef = "ANULA DOCUMENTO";
				}
				else if (_nota__.modalidad == TaxDocument.PRECIOS)
				{
	    		ref.codigo = 3;
			  	ref.razonRef = "CORRECCIÓN DE PRECIOS";
				}
				else if (_nota__.modalidad == TaxDocument.CANTIDAD)
				{
	    		ref.codigo = 3;
			  	ref.razonRef = "CORRECCIÓN DE CANTIDAD";
				}
		  	_nota__.referencias.add(ref);
			}

		}
		DteImporter.saveReferencias(_dbSession__, _nota__.idDoc, _nota__.referencias);

		// Only annulling and quantity-correction notes create an exit voucher.
		if (_nota__.modalidad == TaxDocument.ANULA || _nota__.modalidad == TaxDocument.CANTIDAD)
			ValeSalidaDao.createFromDocument(_dbSession__, _nota__, _abonos__);

		// Types that do not require a book get one assigned afterwards. A result of 0 or less
		// leaves idLibro as it was.
		if (!DocumentType.requiereLibro(_nota__.tipo))
		{
			int idLibroNuevo = BookQueries.findLibroIdByDocumento(_dbSession__, _nota__.numero, _nota__.tipo, null);
			if (idLibroNuevo > 0)
			{
				_nota__.idLibro = idLibroNuevo;
				DbHelper.execute(_dbSession__, "UPDATE NotaDV SET idLibro="+idLibroNuevo+" WHERE numero="+_nota__.numero+" AND tipo="+_nota__.tipo);
			}
		}
	}	// saveNewNote

	/**
	 * Registers a number as an annulled placeholder note holding only its dates, book, period and
	 * branch.
	 */
	public void createNote(DbSession _dbSession__, long _nDoc__, int _tipoDoc__, DateValue _fechaNota__, int _idSucursal__, int _idSucursalAnt__) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(_dbSession__);
			Permisos.verifyAccess(_dbSession__, 0);

			if (!Permisos.hasPermission(_dbSession__, 920))
			{
				if (!Permisos.hasPermission(_dbSession__, 921))
					throw new AppException("No tiene permiso para registrar notas de débito.");
				else if (!DateFormatter.isToday(_fechaNota__))
					throw new AppException("No tiene permiso para registrar notas de débito de fecha no actual.");
			}

			if (DbHelper.exists(_dbSession__, "SELECT * FROM NotaDV WHERE Numero="+_nDoc__+" AND Tipo="+_tipoDoc__))
				throw new AppException("YA EXISTE una "+DocumentType.nombre(_tipoDoc__)+" N°"+_nDoc__+" registrada.");

			if (Permisos.hasPermission(_dbSession__, 3572))
			{
				if (DayClosing.isClosed(_dbSession__, _fechaNota__))
					throw new AppException("El día "+_fechaNota__+" se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para efectuar esta operación.");
			}

			if (DateFormatter.isTooFarAhead(_fechaNota__))
				throw new AppException("No puede registrar "+DocumentType.nombre(_tipoDoc__)+" con FECHA de EMISIÓN tan posterior");

			insertNoteRow(_dbSession__, _nDoc__, _tipoDoc__, _fechaNota__, _idSucursal__, _idSucursalAnt__);

			DbHelper.commit(_dbSession__);
		}
		catch (Exception _ex__)
		{
			throw DbHelper.handleError(_dbSession__, _ex__);
		}
	}

	static int insertNoteRow(DbSession _dbSession__, long _nDoc__, int _tipoDoc__, DateValue _fechaNota__, int _idSucursal__, int _idSucursalAnt__) throws AppException, SQLException
	{
		// Repeated here because cancelNote and changeNumberInternal call this without that check.
		if (Permisos.hasPermission(_dbSession__, 3572))
		{
			if (DayClosing.isClosed(_dbSession__, _fechaNota__))
				throw new AppException("El día "+_fechaNota__+" se encuentra cerrado c/r a ventas y pagos recibidos. No tiene permiso para efectuar esta operación.");
		}

		int _idLibro__, _idPeriodoContable__;
		SalesBook libro = BookQueries.findLibroVigenteByFecha(_dbSession__, _fechaNota__);
		if (libro != null)
		{
		  if (libro.estado != 1)
			  throw new AppException("El libro de ventas del período "+libro.describir()+" NO se encuentra en etapa de INGRESO");
			_idLibro__ = libro.id;
			_idPeriodoContable__ = libro.idPC;
		}
		else
		{
			// year*100+month gives a six-digit key whose last two digits are the month, so month 7
			// ends in 07.
			int _añoMes__ = _fechaNota__.year*100+_fechaNota__.mes;
			_idLibro__ = BookQueries.ensureLibroId(_dbSession__, _añoMes__);
			_idPeriodoContable__ = BookQueries.getPeriodoContable(_dbSession__, _idLibro__);
		}

		DocumentRef docRef__ = new DocumentRef(_nDoc__, _tipoDoc__, _fechaNota__);
		int _idDoc__ = DteImporter.insertDocumentRef(_dbSession__, docRef__, _idSucursal__);
		DbHelper.execute(_dbSession__, "INSERT INTO NotaDV (Numero, Tipo, IdDoc, FechaEmision, FechaVencimiento, Anulada, IdPeriodoContable, idLibro, idSucursal) VALUES ("
			+_nDoc__+","+_tipoDoc__+","+_idDoc__
			+",'"+DateFormatter.formatDb(_fechaNota__)+"','"+DateFormatter.formatDb(_fechaNota__)+"',1,"		// por ser documento anulado, fecha de vencimiento = fecha de emisión
			+_idPeriodoContable__+","+_idLibro__
			+","+_idSucursal__+")");

 		// For electronic types, a book found for the document overrides the book and period chosen
 		// above.
 		if (DocumentType.esElectronico(_dbSession__, _tipoDoc__))
		{
  		SalesBook __libroRef__ = BookQueries.findLibroByDocumento(_dbSession__, _nDoc__, _tipoDoc__, null);
	  	if (__libroRef__ != null)
	  	{
	      DbHelper.execute(_dbSession__, "UPDATE NotaDV SET idLibro="+__libroRef__.id+", idPeriodoContable="+__libroRef__.idPC+" WHERE numero="+_nDoc__+" AND tipo="+_tipoDoc__);
		  }
		}

		return _idDoc__;
	}

	public void cancelNote(DbSession _dbSession__, long _nDoc__, int _tipoDoc__, int _idSucursalAnt__) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(_dbSession__);
			Permisos.verifyAccess(_dbSession__, 0);

			TaxDocument _nota__ = readNoteHeader(_dbSession__, _nDoc__, _tipoDoc__);
			if (_nota__ == null)
				throw new AppException("NO EXISTE "+DocumentType.nombre(_tipoDoc__)+" N°"+_nDoc__+" registrada.");
			else if (_nota__.anulada == 1)
				throw new AppException("La "+DocumentType.nombre(_tipoDoc__)+" N°"+_nDoc__+" YA ESTÁ ANULADA.");

			if (!Permisos.hasPermission(_dbSession__, 920))
			{
				if (!Permisos.hasPermission(_dbSession__, 921))
					throw new AppException("No tiene permiso para anular notas de débito.");
				else if (!DateFormatter.isToday(_nota__.fechaEmision))
					throw new AppException("No tiene permiso para anular notas de débito de fecha no actual.");
			}

			if (_nota__.montoPagado.compareTo(BigDecimal.ZERO) > 0
			&& Payments.checkDocumentPayments(_dbSession__, _nota__.idDoc, true) == Payment.ABARCA_OTROS)
				throw new AppException("No se puede anular la Nota de Débito porque registra PAGOS que también abarcan otros documentos.");

			// Annulment deletes the note and reinserts its number as a placeholder with a new
			// idDoc. The vouchers' accounting is captured before the removal deletes it, then
			// reattached to the new idDoc.
			Vector contabParaVales = ValeStockManager.unlinkSalesVouchers(_dbSession__, _nota__.idDoc);

			removeNoteRecords(_dbSession__, _nDoc__, _tipoDoc__);
			_nota__.idDoc = insertNoteRow(_dbSession__, _nDoc__, _tipoDoc__, _nota__.fechaEmision, _nota__.idSucursal, _idSucursalAnt__);

			ValeStockManager.annulVouchersForSale(_dbSession__, contabParaVales, _nota__.idDoc, _nota__.numero, _nota__.tipo);
			DeletedDocDao.markLastAsAnnulled(_dbSession__);


			DbHelper.commit(_dbSession__);
		}
		catch (Exception ex1__)
		{
			throw DbHelper.handleError(_dbSession__, ex1__);
		}
	}

	public void renumberNote(DbSession _dbSession__, long _nDoc__, int _tipoDoc__, int _nuevoNumero__) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(_dbSession__);
			Permisos.verifyAccess(_dbSession__, 0);

			// Same as changeNumber without restoring the old number.
			changeNumberInternal(_dbSession__, _nDoc__, _tipoDoc__, (long)_nuevoNumero__, false, -1);

			DbHelper.commit(_dbSession__);
		}
		catch (Exception ex1__)
		{
			throw DbHelper.handleError(_dbSession__, ex1__);
		}
	}

	/**
	 * Cambia el número de la nota de débito; si se indica, se vuelve a registrar
	 * el número original como nota anulada.
	 */
	public void changeNumber(DbSession _dbSession__, long _nDoc__, int _tipoDoc__, int _nuevoNumero__, boolean _regenerarNota__, int _idSucursalAnt__) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(_dbSession__);
			Permisos.verifyAccess(_dbSession__, 0);

			changeNumberInternal(_dbSession__, _nDoc__, _tipoDoc__, (long)_nuevoNumero__, _regenerarNota__, _idSucursalAnt__);

			DbHelper.commit(_dbSession__);
		}
		catch (Exception ex1__)
		{
			throw DbHelper.handleError(_dbSession__, ex1__);
		}
	}

	static void changeNumberInternal(DbSession _dbSession__, long _nDoc__, int _tipoDoc__, long _nuevoNumero__, boolean _regenerarNota__, int _idSucursalAnt__) throws Exception
	{
		TaxDocument _nota__ = readNoteHeader(_dbSession__, _nDoc__, _tipoDoc__);
		if (_nota__ == null)
			throw new AppException("YA NO EXISTE la nota de débito referenciada");

		// The new number must be free for this type.
		if (existsNote(_dbSession__, _nuevoNumero__, _tipoDoc__))
    	throw new AppException("YA EXISTE una nota de débito registrada con el número "+_nuevoNumero__);

		// EL CAMBIO DE FOLIOS NO SE PERMITE EN DIAS CERRADOS C/R A VENTAS Y PAGOS
		if (Permisos.hasPermission(_dbSession__, 3570))
			if (DayClosing.isClosed(_dbSession__, _nota__.fechaEmision))
				throw new AppException("El día "+_nota__.fechaEmision+" se encuentra cerrado c/r a ventas y pagos recibidos. Esto incluye modificación de folios.");

		DbHelper.execute(_dbSession__, "UPDATE NotaDV SET Numero="+_nuevoNumero__+" WHERE Numero="+_nDoc__+" AND Tipo="+_tipoDoc__);

		DteImporter.renumberDocument(_dbSession__, _nota__.idDoc, _nota__.idSucursal, _tipoDoc__, _nDoc__, _nuevoNumero__);

		if (_regenerarNota__)
		{
			// Runs after the renumbering so the old number is free again; otherwise this insert
			// would collide with the existing row.
			insertNoteRow(_dbSession__, _nDoc__, _tipoDoc__, _nota__.fechaEmision, _nota__.idSucursal, _idSucursalAnt__);
		}
	}

	public void changeNoteType(DbSession _dbSession__, long _nDoc__, int _tipoDoc__, int _nuevoTipoDoc__) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(_dbSession__);
			Permisos.verifyAccess(_dbSession__, 0);

			// The number must be free under the new type before the existing note is read.
			if (existsNote(_dbSession__, _nDoc__, _nuevoTipoDoc__))
				throw new AppException("YA EXISTE una nota de débito registrada del tipo indicado, con el mismo número");

			TaxDocument _nota__ = readNoteHeader(_dbSession__, _nDoc__, _tipoDoc__);
			if (_nota__ == null)
				throw new AppException("La nota de débito indicada YA NO EXISTE.");

			if (Permisos.hasPermission(_dbSession__, 3570))
			{
				if (DayClosing.isClosed(_dbSession__, _nota__.fechaEmision))
					throw new AppException("El día "+_nota__.fechaEmision+" se encuentra cerrado c/r a ventas y pagos recibidos. Esto incluye modificación de tipo documento.");
			}

			DbHelper.execute(_dbSession__, "UPDATE NotaDV SET Tipo="+_nuevoTipoDoc__+" WHERE Numero="+_nDoc__+" AND Tipo="+_tipoDoc__);

			DteImporter.changeDocumentType(_dbSession__, _nota__.idDoc, _nota__.idSucursal, _nDoc__, _nota__.tipo, _nuevoTipoDoc__);

			DbHelper.commit(_dbSession__);
		}
		catch (Exception ex1__)
		{
			throw DbHelper.handleError(_dbSession__, ex1__);
		}
	}

}
