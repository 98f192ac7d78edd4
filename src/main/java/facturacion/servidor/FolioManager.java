/*
 * Tracks folio numbering per document type and per branch. UltimoFolio holds the last folio per
 * type, and UltimoFolioSuc holds it per type and branch. updateLastFolio only raises these
 * counters, while reviseLastFolio recounts them from the document table that getFolioTable picks
 * for the type. The pair helpers run the revise before the update. FolioSuc stores numbered ranges
 * desde–hasta per type and branch: insertFolioRange refuses overlaps, removeFolioRange carves a
 * range out of the existing ones and stores it for its own branch, and findFreeFolio scans these
 * ranges for a number not yet used in DTV.
 */
package facturacion.servidor;

import java.sql.SQLException;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.FolioRange2;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class FolioManager {

	/**
	 * These are the types with a general counter in UltimoFolio. It is the same set for which
	 * getFolioTable returns a table name, so callers that test this first never get a null table.
	 */
	static boolean isFolioDocType(int nTipoDoc) throws SQLException {
		return DocumentType.isFactura(nTipoDoc) || DocumentType.isBoleta(nTipoDoc)
			|| DocumentType.isGuia(nTipoDoc) || DocumentType.isNotaCredito(nTipoDoc)
			|| DocumentType.isNotaDebito(nTipoDoc) || DocumentType.isCotizacion(nTipoDoc)
			|| DocumentType.isNotaVenta(nTipoDoc)
			|| nTipoDoc == DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA;
	}

	/**
	 * A subset that also keeps a per-branch counter. Cotizaciones, notas de venta and TA work
	 * orders are left out, so they have only the general counter.
	 */
	static boolean isBranchFolioDocType(int nTipoDoc) throws SQLException {
		return DocumentType.isFactura(nTipoDoc) || DocumentType.isBoleta(nTipoDoc)
			|| DocumentType.isGuia(nTipoDoc) || DocumentType.isNotaCredito(nTipoDoc)
			|| DocumentType.isNotaDebito(nTipoDoc);
	}

	/**
	 * Uses the stored UltimoFolio value when a row exists. Otherwise it takes what
	 * DbHelper.nextNumber returns for numero and subtracts one, e.g. 101 gives 100. Cotizaciones
	 * are counted with no tipo filter.
	 */
	public static int getLastFolio(DbSession oDbSession, int nTipoDoc) throws SQLException {
		DataTable oDataTable = DbHelper.query(oDbSession, "SELECT nDoc FROM UltimoFolio WHERE tipoDoc=" + nTipoDoc);
		if (oDataTable.rowCount() > 0) {
			return oDataTable.getInt(0, 0);
		}
		else {
			return DbHelper.nextNumber(oDbSession, getFolioTable(nTipoDoc), "numero", DocumentType.isCotizacion(nTipoDoc) ? "" : "WHERE tipo=" + nTipoDoc) - 1;
		}
	}

	/**
	 * The branch version of getLastFolio. It reads UltimoFolioSuc, and otherwise falls back to the
	 * document table filtered by both tipo and idSucursal.
	 */
	static int getLastBranchFolio(DbSession oDbSession, int nTipoDoc, int nIdSucursal) throws SQLException {
		DataTable oDataTable = DbHelper.query(oDbSession, "SELECT nDoc FROM UltimoFolioSuc WHERE tipoDoc=" + nTipoDoc
			+ " AND idSucursal=" + nIdSucursal);
		if (oDataTable.rowCount() > 0) {
			return oDataTable.getInt(0, 0);
		}
		else {
			return DbHelper.nextNumber(oDbSession, getFolioTable(nTipoDoc), "numero", "WHERE tipo=" + nTipoDoc
				+ " AND idSucursal=" + nIdSucursal) - 1;
		}
	}

	/**
	 * Only raises the counters and never lowers them. With a stored last of 120, folio 118 changes
	 * nothing and folio 125 stores 125. When no counter row exists, the UPDATE matches nothing.
	 */
	static void updateLastFolio(DbSession oDbSession, int nTipoDoc, int nIdSucursal, long nFolio) throws SQLException {
		if (!isFolioDocType(nTipoDoc)) {
			return;
		}

		if (nFolio > getLastFolio(oDbSession, nTipoDoc)) {
			DbHelper.execute(oDbSession, "UPDATE UltimoFolio SET nDoc=" + nFolio + " WHERE tipoDoc=" + nTipoDoc);
		}

		if (isBranchFolioDocType(nTipoDoc))
		{
			if (nFolio > getLastBranchFolio(oDbSession, nTipoDoc, nIdSucursal)) {
				DbHelper.execute(oDbSession, "UPDATE UltimoFolioSuc SET nDoc=" + nFolio
					+ " WHERE tipoDoc=" + nTipoDoc + " AND idSucursal=" + nIdSucursal);
			}
		}
	}

	/**
	 * Gives a new branch one UltimoFolioSuc row at nDoc 0 for each of the fifteen constants
	 * TIPO_DOC_01 to TIPO_DOC_15, so the branch UPDATEs elsewhere in this class have rows to
	 * change.
	 */
	static void insertBranchFolioRows(DbSession oDbSession, int nIdSucursal) throws SQLException {
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_01 + ", " + nIdSucursal + ", 0)");
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_02 + ", " + nIdSucursal + ", 0)");
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_03 + ", " + nIdSucursal + ", 0)");
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_04 + ", " + nIdSucursal + ", 0)");
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_05 + ", " + nIdSucursal + ", 0)");
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_06 + ", " + nIdSucursal + ", 0)");
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_07 + ", " + nIdSucursal + ", 0)");
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_08 + ", " + nIdSucursal + ", 0)");
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_09 + ", " + nIdSucursal + ", 0)");
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_10 + ", " + nIdSucursal + ", 0)");
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_11 + ", " + nIdSucursal + ", 0)");
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_12 + ", " + nIdSucursal + ", 0)");
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_13 + ", " + nIdSucursal + ", 0)");
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_14 + ", " + nIdSucursal + ", 0)");
		DbHelper.execute(oDbSession, "INSERT INTO UltimoFolioSuc (tipoDoc, idSucursal, nDoc) VALUES ("
			+ DocumentType.TIPO_DOC_15 + ", " + nIdSucursal + ", 0)");
	}

	/**
	 * Corrige, si es necesario, la última numeración (tablas UltimoFolio y UltimoFolioSuc)
	 */
	static void reviseLastFolio(DbSession oDbSession, int nTipoDoc, int nIdSucursal, long nFolio)
			throws SQLException
	{
		int nNext;

		if (!isFolioDocType(nTipoDoc)) {
			return;
		}

		// primero se corrige el último folio en general
		boolean bReviseLast = false;
		// Recounts only when this folio could be the top one. A folio of 0 forces it; otherwise
		// the folio must be at or above the stored last. With last 120, folio 120 triggers a
		// recount while folio 50 leaves the counter alone.
		if (nFolio == 0) {
			bReviseLast = true;
		}
		else if (nFolio >= getLastFolio(oDbSession, nTipoDoc)) {
				bReviseLast = true;
		}
		if (bReviseLast) {
			if (nTipoDoc != DocumentType.TIPO_DOC_16) {
				nNext = DbHelper.nextNumber(oDbSession, getFolioTable(nTipoDoc), "numero", "WHERE tipo=" + nTipoDoc);
			}
			else {
				// para este tipo se toma el último número de la tabla, sin filtrar por tipo
				nNext = DbHelper.lastNumber(oDbSession, getFolioTable(nTipoDoc), "numero") + 1;
			}
			// Storing nNext - 1 keeps nDoc meaning the last used number, the same meaning
			// updateLastFolio gives it.
			DbHelper.execute(oDbSession, "UPDATE UltimoFolio SET nDoc=" + (nNext - 1) + " WHERE tipoDoc=" + nTipoDoc);
		}

		if (!isBranchFolioDocType(nTipoDoc)) {
			return;
		}

		// ahora se corrige el último folio de la sucursal
		boolean bReviseBranch = false;
		// The same rule for the branch counter, this time recounted only from documents of this
		// type in this branch.
		if (nFolio == 0) {
			bReviseBranch = true;
		}
		else if (nFolio >= getLastBranchFolio(oDbSession, nTipoDoc, nIdSucursal)) {
			bReviseBranch = true;
		}
		if (bReviseBranch) {
			nNext = DbHelper.nextNumber(oDbSession, getFolioTable(nTipoDoc), "numero", "WHERE tipo=" + nTipoDoc
				+ " AND idSucursal=" + nIdSucursal);
			DbHelper.execute(oDbSession, "UPDATE UltimoFolioSuc SET nDoc=" + (nNext - 1)
				+ " WHERE tipoDoc=" + nTipoDoc + " AND idSucursal=" + nIdSucursal);
		}
	}

	static String getFolioTable(int nTipoDoc) {
		if (DocumentType.isFactura(nTipoDoc)) {
			return "FacturaV";
		}
		else if (DocumentType.isBoleta(nTipoDoc)) {
			return "BoletaV";
		}
		else if (DocumentType.isGuia(nTipoDoc)) {
			return "GuiaV";
		}
		else if (DocumentType.isNotaCredito(nTipoDoc)) {
			return "NotaCV";
		}
		else if (DocumentType.isNotaDebito(nTipoDoc)) {
			return "NotaDV";
		}
		else if (DocumentType.isCotizacion(nTipoDoc)) {
			return "Cotizacion";
		}
		else if (DocumentType.isNotaVenta(nTipoDoc)) {
			return "NotaVenta";
		}
		else if (nTipoDoc == DocumentType.TIPO_DOC_ORDEN_TRABAJO_TA) {
			return "OrdenTrabajoTA";
		}

		return null;
	}

	/**
	 * Revisa la numeración con el primer folio y luego la actualiza con el segundo
	 */
	static void updateFolioPair(DbSession oDbSession, int nTipoDoc, int nIdSucursal, long nFolio1, long nFolio2)
			throws SQLException
	{
		// The revise must come first. If the raise ran first, a revise with nFolio1 at or above
		// the new last would recount from the table and could undo the raise.
		reviseLastFolio(oDbSession, nTipoDoc, nIdSucursal, nFolio1);
		updateLastFolio(oDbSession, nTipoDoc, nIdSucursal, nFolio2);
	}

	/**
	 * En la sucursal indicada, revisa la numeración de tipoDoc1 y actualiza la de tipoDoc2 con el folio dado
	 */
	static void updateFolioPairForBranch(DbSession oDbSession, int nIdSucursal, long nFolio, int nTipoDoc1, int nTipoDoc2)
			throws SQLException
	{
		// primero se revisa la numeración del primer tipo
		reviseLastFolio(oDbSession, nTipoDoc1, nIdSucursal, nFolio);
		// ahora se actualiza la numeración del segundo tipo
		updateLastFolio(oDbSession, nTipoDoc2, nIdSucursal, nFolio);
	}

	/**
	 * Cuando cambia la sucursal de un documento, revisa la numeración en la sucursal anterior y la actualiza en la
	 * nueva
	 */
	static void reviseFolioPairForBranch(DbSession oDbSession, int nTipoDoc, long nFolio, int nSucursalAnterior,
		int nSucursalActual) throws SQLException
	{
		// Work happens only when the branch changed. The old branch is recounted because the folio
		// may have been its top, then the new branch's counter is raised to cover the folio.
		if (nSucursalAnterior == nSucursalActual) {
			// no ha cambiado la sucursal, así que no se debe revisar
			return;
		}
		// primero se revisa la numeración en la sucursal anterior
		reviseLastFolio(oDbSession, nTipoDoc, nSucursalAnterior, nFolio);
		// ahora se actualiza la numeración en la nueva sucursal
		updateLastFolio(oDbSession, nTipoDoc, nSucursalActual, nFolio);
	}

	/**
	 * Builds a table with Folios and Sucursal columns for one type. Any type that is not a
	 * factura, guía, nota de crédito or nota de débito reads from BoletaV.
	 */
	public DataTable listFoliosBySucursal(DbSession oDbSession, int nTipoDoc) throws AppException {
		String sTabla;
		int nPos, nPos0, nAux;	// posiciones dentro de datos
		String sValor;
		boolean bBreak = true;

		try {
			DbHelper.beginRead(oDbSession);
			sTabla = "BoletaV";
			if (DocumentType.isFactura(nTipoDoc)) {
				sTabla = "FacturaV";
			}
			else if (DocumentType.isGuia(nTipoDoc)) {
				sTabla = "GuiaV";
			}
			else if (DocumentType.isNotaCredito(nTipoDoc)) {
				sTabla = "NotaCV";
			}
			else if (DocumentType.isNotaDebito(nTipoDoc)) {
				sTabla = "NotaDV";
			}
			// The second half of the UNION ALL lists annulled documents under the label **  NULA
			// ** with id -1. The whole union is sorted by number, so column 0 is the number,
			// column 1 the branch name and column 2 the branch id.
			DataTable oDataTable = DbHelper.query(oDbSession,"SELECT a.numero AS A_NUMERO, b.nombre, b.id " + "FROM "
					+ sTabla + " a, Sucursal b " + "WHERE a.idSucursal=b.id AND a.tipo=" + nTipoDoc + " " + "UNION ALL "
					+ "SELECT a.numero AS A_NUMERO, '**  NULA  **', -1 " + "FROM " + sTabla + " a " + "WHERE a.anulada=1 AND a.tipo="
					+ nTipoDoc + " " + "ORDER BY A_NUMERO");

			// se hace una nueva tabla con los folios agrupados por sucursal
			DataTable oDataTable1 = new DataTable();
			// se copian las filas consecutivas que tienen igual Id
			nPos0 = 0;
			// Groups runs of consecutive rows that share a branch id. Interleaved branches split
			// into several groups, e.g. ids 1,1,2,1 give three groups.
			while (nPos0 < oDataTable.rowCount()) {
				// los que tienen el mismo id
				nAux = oDataTable.getInt(nPos0, 2);
				nPos = nPos0;
				while (nPos < oDataTable.rowCount() && oDataTable.getInt(nPos, 2) == nAux)
					nPos++;
				// nPos stops one past the run, so it steps back to the run's last row. Setting
				// nPos0 = nPos, plus the increment at the loop end, then lands on the first row of
				// the next run.
				nPos--;

				Vector aux1 = new Vector();
				for (int i = nPos0; i <= nPos; i++)
					aux1.add(Integer.valueOf(oDataTable.getInt(i, 0)));
				sValor = Util.join(aux1);
				bBreak = true;
				// la lista se corta en la primera coma desde la posición 23
				while (bBreak) {
					// Splits long lists into several rows. Each piece ends before the first comma
					// at index 23 or later, that comma is dropped, and the rest continues on a new
					// row with the same branch name. A remainder with no such comma ends the
					// group.
					nAux = sValor.indexOf(",", 23);
					if (nAux == -1) {
						oDataTable1.addRow(new Object[] {
								sValor, oDataTable.getString(nPos0, 1)
						});
						bBreak = false;
						nPos0 = nPos;
					} else {
						oDataTable1.addRow(new Object[] {
								sValor.substring(0, nAux), oDataTable.getString(nPos0, 1)
						});
						sValor = sValor.substring(nAux + 1);
					}
				}
				nPos0++;
			}
			oDataTable1.setColumns(new String[] { "Folios", "Sucursal" });
			DbHelper.end(oDbSession);
			return oDataTable1;
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(oDbSession, ex);
		}
	}

	/**
	 * Scans, in ascending order, the FolioSuc ranges of this type and branch that end at or after
	 * nDesde. It returns the first number that no DTV row of the type uses; DTV is not filtered by
	 * branch. nFolio is returned when there are no such ranges or every number in them is taken.
	 */
	static int findFreeFolio(DbSession oDbSession, int nFolio, int nDesde, int nTipoDoc, int nIdSucursal)
			throws SQLException
	{
		// se verifica la secuencia en la tabla FolioSuc y se retorna el primer nDoc no asignado en DTV
		DataTable oDataTableFolios = DbHelper.query(oDbSession, "SELECT desde, hasta FROM FolioSuc "
			+ "WHERE tipoDoc=" + nTipoDoc + " AND idSucursal=" + nIdSucursal + " AND hasta>=" + nDesde + " ORDER BY desde");
		if (oDataTableFolios.rowCount() == 0) {
			// si no hay rangos, se retorna 'nFolio'
			return nFolio;
		}

		DataTable oDataTableDtv = DbHelper.query(oDbSession, "SELECT nDoc FROM DTV WHERE tipoDoc=" + nTipoDoc
			+ " AND nDoc>=" + nDesde + " ORDER BY nDoc");
		Vector vFolios = new Vector();
		for (int i = 0; i < oDataTableDtv.rowCount(); i++) {
			vFolios.add(Integer.valueOf(oDataTableDtv.getInt(i, 0)));
		}
		int nFolioDesde, nFolioHasta;
		for (int i = 0; i < oDataTableFolios.rowCount(); i++) {
			nFolioDesde = oDataTableFolios.getInt(i, 0);
			nFolioHasta = oDataTableFolios.getInt(i, 1);
			// A range that starts before nDesde is scanned from nDesde. Example: range 100 to 105,
			// nDesde 102, and DTV holding 102 and 103 yields 104.
			if (nDesde > nFolioDesde) {
				nFolioDesde = nDesde;
			}
			for (int j = nFolioDesde; j <= nFolioHasta; j++) {
				if (!Util.contains(j, vFolios)) {
					return j;
				}
			}
		}

		return nFolio;
	}

	public DataTable listFolioRanges(DbSession oDbSession, int nTipoDoc) throws AppException {
		try {
			DbHelper.beginRead(oDbSession);
			DataTable oDataTable = queryFolioRanges(oDbSession, nTipoDoc);
			DbHelper.end(oDbSession);
			return oDataTable;
		}
		catch (Exception e) {
			throw DbHelper.wrapException(oDbSession, e);
		}
	}

	/**
	 * Needs an open session. Columns 0 and 1, Desde and Hasta, are passed to hideColumns, leaving
	 * Sucursal as the remaining column.
	 */
	static DataTable queryFolioRanges(DbSession oDbSession, int nTipoDoc) throws SQLException {
		DataTable oDataTable = null;

		oDataTable = DbHelper.query(oDbSession, "SELECT a.desde, a.hasta, b.nombre " + "FROM FolioSuc a, Sucursal b "
			+ "WHERE a.idSucursal=b.id AND a.tipoDoc=" + nTipoDoc + " " + "ORDER BY a.desde");
		oDataTable.setColumns(new String[] { "Desde", "Hasta", "Sucursal" });
		oDataTable.hideColumns(new int[] { 0, 1 });
		return oDataTable;
	}

	/**
	 * The range is validated before insertFolioRange checks it for overlaps, all within one write
	 * session.
	 */
	public void addFolioRange(DbSession oDbSession, FolioRange2 oFolioRange2) throws AppException {
		try {
			DbHelper.beginWrite(oDbSession);
			// validación de permisos
			Permisos.check(oDbSession, 0);
			// se validan los datos
			oFolioRange2.validate();
			// se agrega el registro
			insertFolioRange(oDbSession, oFolioRange2);
			DbHelper.end(oDbSession);
		}
		catch (Exception e) {
			throw DbHelper.wrapException(oDbSession, e);
		}
	}

	/**
	 * Together the three queries catch any overlap with a range of the same tipoDoc in any branch:
	 * one containing desde, one containing hasta, or one lying strictly inside. With 100 to 200
	 * stored, 150 to 250 hits the first, 50 to 120 the second and 50 to 250 the third.
	 */
	static void insertFolioRange(DbSession oDbSession, FolioRange2 oFolioRange2) throws SQLException, AppException {
		// se verifica que no solape con rango anterior
		if (DbHelper.exists(oDbSession, "SELECT * FROM FolioSuc WHERE tipoDoc=" + oFolioRange2.tipoDoc
			+ " AND desde<=" + oFolioRange2.desde + " AND " + oFolioRange2.desde + "<=hasta")
			|| DbHelper.exists(oDbSession, "SELECT * FROM FolioSuc WHERE tipoDoc=" + oFolioRange2.tipoDoc
				+ " AND desde<=" + oFolioRange2.hasta + " AND " + oFolioRange2.hasta + "<=hasta")
			|| DbHelper.exists(oDbSession, "SELECT * FROM FolioSuc WHERE tipoDoc=" + oFolioRange2.tipoDoc
				+ " AND " + oFolioRange2.desde + "<desde AND hasta<" + oFolioRange2.hasta))
		{
			throw new AppException("El rango indicado SOLAPA con otro ya registrado. No se puede Agregar.");
		}
		DbHelper.execute(oDbSession, "INSERT INTO FolioSuc (tipoDoc, desde, hasta, idSucursal) "
			+ "VALUES (" + oFolioRange2.tipoDoc + ", " + oFolioRange2.desde + ", " + oFolioRange2.hasta + ", "
			+ oFolioRange2.idSucursal + ")");
	}

	public void removeFolioRange(DbSession oDbSession, FolioRange2 oFolioRange2) throws AppException {
		try {
			// In one transaction, every range of the type that crosses the given one, in any
			// branch, is deleted, trimmed or split, and the given range is then inserted for its
			// own idSucursal. Example: 100 to 300 in branch 1 plus 150 to 200 for branch 2 leaves
			// 100 to 149 and 201 to 300 in branch 1, and 150 to 200 in branch 2.
			DbHelper.beginTransaction(oDbSession);
			// validación de permisos
			Permisos.check(oDbSession, 0);
			// se validan los datos
			oFolioRange2.validate();

			// se quitan o recortan los rangos registrados que se cruzan con el indicado
			DbHelper.execute(oDbSession, "DELETE FROM FolioSuc WHERE tipoDoc=" + oFolioRange2.tipoDoc
				+ " AND " + oFolioRange2.desde + "<=desde AND hasta<=" + oFolioRange2.hasta);
			// A range that starts at or before desde and ends inside the given range keeps only
			// its left part, now ending at desde - 1.
			DbHelper.execute(oDbSession, "UPDATE FolioSuc SET hasta=" + (oFolioRange2.desde - 1)
				+ " WHERE tipoDoc=" + oFolioRange2.tipoDoc + " AND desde<=" + oFolioRange2.desde + " AND "
				+ oFolioRange2.desde + "<=hasta AND hasta<=" + oFolioRange2.hasta);
			// A range that starts inside the given range and ends at or after hasta keeps only its
			// right part, now starting at hasta + 1.
			DbHelper.execute(oDbSession, "UPDATE FolioSuc SET desde=" + (oFolioRange2.hasta + 1)
				+ " WHERE tipoDoc=" + oFolioRange2.tipoDoc + " AND " + oFolioRange2.desde + "<=desde AND desde<="
				+ oFolioRange2.hasta + " AND " + oFolioRange2.hasta + "<=hasta");
			// After the three steps above, the only ranges still matching enclose the given range
			// with room on both sides. They are read before deletion so their left and right
			// remainders can be reinserted under their own branch.
			DataTable oDataTable = DbHelper.query(oDbSession, "SELECT desde, hasta, idSucursal FROM FolioSuc "
				+ "WHERE tipoDoc=" + oFolioRange2.tipoDoc + " AND desde<=" + oFolioRange2.desde + " AND " + oFolioRange2.hasta
				+ "<=hasta");
			DbHelper.execute(oDbSession, "DELETE FROM FolioSuc WHERE tipoDoc=" + oFolioRange2.tipoDoc
				+ " AND desde<=" + oFolioRange2.desde + " AND " + oFolioRange2.hasta + "<=hasta");
			int nDesde;		// desde del nuevo registro
			int nHasta;		// hasta del nuevo registro
			int nIdSucursal;
			for (int i = 0; i < oDataTable.rowCount(); i++) {
				nDesde = oDataTable.getInt(i, 0);
				nHasta = oDataTable.getInt(i, 1);
				nIdSucursal = oDataTable.getInt(i, 2);
				if (oFolioRange2.desde > nDesde) {
					DbHelper.execute(oDbSession, "INSERT INTO FolioSuc (tipoDoc, desde, hasta, idSucursal) "
						+ "VALUES (" + oFolioRange2.tipoDoc + ", " + nDesde + ", " + (oFolioRange2.desde - 1) + ", " + nIdSucursal + ")");
				}
				if (oFolioRange2.hasta < nHasta) {
					DbHelper.execute(oDbSession, "INSERT INTO FolioSuc (tipoDoc, desde, hasta, idSucursal) "
						+ "VALUES (" + oFolioRange2.tipoDoc + ", " + (oFolioRange2.hasta + 1) + ", " + nHasta + ", " + nIdSucursal + ")");
				}
			}
			DbHelper.execute(oDbSession, "INSERT INTO FolioSuc (tipoDoc, desde, hasta, idSucursal) "
				+ "VALUES (" + oFolioRange2.tipoDoc + ", " + oFolioRange2.desde + ", " + oFolioRange2.hasta + ", "
				+ oFolioRange2.idSucursal + ")");
			DbHelper.commitTransaction(oDbSession);
		}
		catch (Exception e) {
			throw DbHelper.wrapException(oDbSession, e);
		}
	}

	/**
	 * In one transaction, deletes each FolioSuc range of the type whose desde equals one of the
	 * given values, whatever its branch. Elements must be Integer, and an empty Vector commits
	 * without deleting anything.
	 */
	public void removeFolioNumbers(DbSession oDbSession, int nTipoDoc, Vector desdeNumeros) throws AppException {
		int nDesde;
		try {
			DbHelper.beginTransaction(oDbSession);
			// validación de permisos
			Permisos.check(oDbSession, 0);
			for (int i = 0; i < desdeNumeros.size(); i++) {
				nDesde = ((Integer) desdeNumeros.get(i)).intValue();
				DbHelper.execute(oDbSession, "DELETE FROM FolioSuc WHERE tipoDoc=" + nTipoDoc
					+ " AND desde=" + nDesde);
			}
			DbHelper.commitTransaction(oDbSession);
		}
		catch (Exception e) {
			throw DbHelper.wrapException(oDbSession, e);
		}
	}

}
