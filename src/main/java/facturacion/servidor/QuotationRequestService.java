/*
 * Manages quotation requests stored as a SolicitudCotizacion header keyed by Numero and DetalleSC
 * detail rows keyed by NDoc and NItem. Public methods run inside a DbHelper read or write bracket,
 * call Permisos.checkAccess(s, 0), and convert any exception through DbHelper.wrap. The
 * package-level statics (existsQuotation, loadQuotation, deleteQuotationRows,
 * insertAnnulledQuotation) do the table work without a bracket. Annulling replaces a request with
 * a bare header flagged Anulada=1 that keeps only the number and issue date, so the number stays
 * taken.
 */
package facturacion.servidor;

import java.sql.SQLException;

/** Caso de uso: solicitudes de cotización (SolicitudCotizacion + DetalleSC). */
public class QuotationRequestService {

	/**
	 * Returns null when the number is unknown, because loadQuotation does so.
	 */
	public facturacion.ent.QuotationRequest findQuotation(reutil.DbSession s, long quotationNumber) throws reutil.AppException {
		try {
			reutil.DbHelper.beginRead(s);
			reutil.Permisos.checkAccess(s, 0);
			facturacion.ent.QuotationRequest rf = loadQuotation(s, quotationNumber);
			reutil.DbHelper.endRead(s);
			return rf;
		} catch (Exception ex) {
			throw reutil.DbHelper.wrap(s, ex);
		}
	}

	/**
	 * True when at least one header row carries that number.
	 */
	static boolean existsQuotation(reutil.DbSession s, long number) throws SQLException {
		java.util.Vector<Object[]> rows = reutil.DbHelper.queryRows(s, "SELECT Numero FROM SolicitudCotizacion WHERE Numero=" + number);
		return rows.size() != 0;
	}

	/**
	 * Reads every header field first, because running the detail query on the same Statement
	 * closes the header ResultSet. Details come back ordered by NItem. Returns null without
	 * reading any details when no header matches.
	 */
	static facturacion.ent.QuotationRequest loadQuotation(reutil.DbSession s, long number) throws SQLException {
		facturacion.ent.QuotationRequest rf = new facturacion.ent.QuotationRequest();
		java.sql.ResultSet rs, rst;
		java.sql.Statement st = reutil.DbHelper.createStatement(s);
		rs = st.executeQuery("SELECT * FROM SolicitudCotizacion WHERE Numero=" + number);
		if (!rs.next()) {
			st.close();
			return null;
		}
		rf.number = rs.getInt("Numero");
		rf.issueDate = reutil.DateValue.readDate(rs, "FechaEmision");
		rf.expiryDate = reutil.DateValue.readDate(rs, "FechaVencimiento");
		rf.closeDate = reutil.DateValue.readDate(rs, "FechaCierre");
		rf.annulled = rs.getInt("Anulada");
		rf.comment = rs.getString("Comentario");
		rf.paymentCondition = rs.getString("CondicionPago");
		rf.deliveryCondition = rs.getString("CondicionEntrega");
		rf.deliveryDate = reutil.DateValue.readDate(rs, "FechaEntrega");
		rf.immediateDelivery = rs.getInt("entregaInmediata");
		rf.deliveryPlace = rs.getString("LugarEntrega");
		rf.costCenterId = rs.getInt("idCentroCosto");
		rf.categoryId = rs.getInt("idCategoria");
		rf.warehouseId = rs.getInt("idBodega");
		rs.close();

		rst = st.executeQuery("SELECT * FROM DetalleSC WHERE NDoc=" + number + " ORDER BY NItem");
		while (rst.next()) {
			facturacion.ent.DetalleDocumento det = new facturacion.ent.DetalleDocumento();
			// nDoc comes from the argument rather than from the row.
			det.nDoc = number;
			det.nItem = rst.getInt("NItem");
			det.cantidad = rst.getBigDecimal("Cantidad");
			det.idProducto = rst.getInt("IdProducto");
			det.codigo = rst.getString("Codigo");
			det.unidad = rst.getString("Unidad");
			det.descripcion = rst.getString("Descripcion");
			det.tipo = rst.getInt("Tipo");
			rf.details.add(det);
		}
		st.close();
		return rf;
	}

	/**
	 * Looks up the supplier of the response to this request whose Estado equals
	 * QuotationStatus.ACTIVE_STATUS, and returns null when no such response exists. The value from
	 * queryScalar is cast to Integer before the supplier lookup.
	 */
	public facturacion.ent.Supplier findSupplier(reutil.DbSession s, long rfNumber) throws reutil.AppException {
		try {
			reutil.DbHelper.beginRead(s);
			reutil.Permisos.checkAccess(s, 0);
			Object value = reutil.DbHelper.queryScalar(s, "SELECT IdProveedor FROM RespuestaSC  WHERE NDoc=" + rfNumber + " AND Estado=" + facturacion.ent.QuotationStatus.ACTIVE_STATUS);
			facturacion.ent.Supplier prov = null;
			if (value != null) {
				prov = ProveedorDao.queryProveedorById(s, ((Integer)value).intValue());
			}
			reutil.DbHelper.endRead(s);
			return prov;
		} catch (Exception ex) {
			throw reutil.DbHelper.wrap(s, ex);
		}
	}

	/**
	 * Rewrites the header columns. For detail lines, only the description of lines whose type
	 * Product.isEditable accepts is changed, so quantities, products and the line count stay as
	 * stored.
	 */
	public void updateQuotation(reutil.DbSession s, facturacion.ent.QuotationRequest rf) throws reutil.AppException {
		try {
			reutil.DbHelper.beginWrite(s);
			reutil.Permisos.checkAccess(s, 0);

			rf.normalize();
			// Loaded only to confirm that the request still exists before anything is written.
			facturacion.ent.QuotationRequest rfr = loadQuotation(s, rf.number);
			if (rfr == null) {
				throw new reutil.AppException("La Solicitud de Cotización " + rf.number + " ya no existe.");
			}
			// The three optional dates go through DateValue.toSql while the issue date is quoted
			// directly; Anulada is not changed here.
			executeWithText(s, "UPDATE SolicitudCotizacion SET FechaEmision='" + reutil.DateFormatter.format(rf.issueDate) + "',FechaVencimiento=" + reutil.DateValue.toSql(rf.expiryDate) + ",FechaCierre=" + reutil.DateValue.toSql(rf.closeDate) + ",FechaEntrega=" + reutil.DateValue.toSql(rf.deliveryDate) + ",condicionPago=?,entregaInmediata=" + rf.immediateDelivery + ",CondicionEntrega=?,LugarEntrega=?,Comentario=?,IdCentroCosto=" + rf.costCenterId + ",IdCategoria=" + rf.categoryId + " WHERE Numero=" + rf.number, rf.paymentCondition, rf.deliveryCondition, rf.deliveryPlace, rf.comment);
            // A warehouseId of 0 means none and clears the column to NULL.
            if (rf.warehouseId != 0) {
            	reutil.DbHelper.execute(s, "UPDATE SolicitudCotizacion SET idBodega=" + rf.warehouseId + " WHERE Numero=" + rf.number);
            } else {
				reutil.DbHelper.execute(s, "UPDATE SolicitudCotizacion SET idBodega=NULL WHERE Numero=" + rf.number);
			}
			for (int k = 0; k < rf.getDetails().size(); k++) {
				facturacion.ent.DetalleDocumento det = (facturacion.ent.DetalleDocumento) rf.getDetails().get(k);
				if (facturacion.ent.Product.isEditable(det.tipo)) {
					executeWithText(s, "UPDATE DetalleSC SET Descripcion=? WHERE NDoc=" + rf.number + " AND NItem=" + det.nItem, det.descripcion);
				}
			}
			reutil.DbHelper.endWrite(s);
		} catch (Exception ex) {
			throw reutil.DbHelper.wrap(s, ex);
		}
	}

	/**
	 * Fails with a message when the number is unknown; otherwise it removes the request through
	 * deleteQuotationRows.
	 */
	public void deleteQuotation(reutil.DbSession s, long quotationNumber) throws reutil.AppException {
		try {
			reutil.DbHelper.beginWrite(s);
			java.sql.Statement st;
			java.sql.ResultSet rs;
			reutil.Permisos.checkAccess(s, 0);
			st = reutil.DbHelper.createStatement(s);
			rs = st.executeQuery("SELECT FechaEmision FROM SolicitudCotizacion WHERE Numero=" + quotationNumber);
			if (!rs.next()) {
				st.close();
				throw new reutil.AppException("La solicitud de cotización " + quotationNumber + " ya no existe.");
			}
			reutil.DateValue.readDate(rs, "FechaEmision");
			st.close();
			deleteQuotationRows(s, quotationNumber);
			reutil.DbHelper.endWrite(s);
		} catch (Exception ex) {
			throw reutil.DbHelper.wrap(s, ex);
		}
	}

	/**
	 * Details are removed first so that no DetalleSC row outlives its header.
	 */
	static void deleteQuotationRows(reutil.DbSession s, long number) throws SQLException {
		reutil.DbHelper.execute(s, "DELETE FROM DetalleSC WHERE nDoc=" + number);
		reutil.DbHelper.execute(s, "DELETE FROM SolicitudCotizacion WHERE Numero=" + number);
	}

	/**
	 * Takes the next Numero from DbHelper.nextNumber and inserts the header with its required
	 * fields. Each optional date and the warehouse is then set by a separate UPDATE only when
	 * present, so absent ones are never written.
	 */
	public int insertQuotation(reutil.DbSession s, facturacion.ent.QuotationRequest rf) throws reutil.AppException {
		try {
			reutil.DbHelper.beginWrite(s);
			reutil.Permisos.checkAccess(s, 0);
			rf.normalize();
			rf.number = reutil.DbHelper.nextNumber(s, "SolicitudCotizacion", "Numero");
			executeWithText(s, "INSERT INTO SolicitudCotizacion (Numero, FechaEmision, CondicionPago, CondicionEntrega, LugarEntrega, Comentario, IdCentroCosto, EntregaInmediata, IdCategoria) VALUES (" + rf.number + ",'" + reutil.DateFormatter.format(rf.issueDate) + "',?, ?, ?, ?, " + rf.costCenterId + ", " + rf.immediateDelivery + ", " + rf.categoryId + ")", rf.paymentCondition, rf.deliveryCondition, rf.deliveryPlace, rf.comment);
			if (rf.expiryDate != null) {
				reutil.DbHelper.execute(s, "UPDATE SolicitudCotizacion SET FechaVencimiento='" + reutil.DateFormatter.format(rf.expiryDate) + "' WHERE Numero=" + rf.number);
			}
			if (rf.closeDate != null) {
				reutil.DbHelper.execute(s, "UPDATE SolicitudCotizacion SET FechaCierre='" + reutil.DateFormatter.format(rf.closeDate) + "' WHERE Numero=" + rf.number);
			}
			if (rf.deliveryDate != null) {
				reutil.DbHelper.execute(s, "UPDATE SolicitudCotizacion SET FechaEntrega='" + reutil.DateFormatter.format(rf.deliveryDate) + "' WHERE Numero=" + rf.number);
			}
			if (rf.warehouseId != 0) {
				reutil.DbHelper.execute(s, "UPDATE SolicitudCotizacion SET IdBodega=" + rf.warehouseId + " WHERE Numero=" + rf.number);
			}
			for (int k = 0; k < rf.getDetails().size(); k++) {
				facturacion.ent.DetalleDocumento det = (facturacion.ent.DetalleDocumento) rf.getDetails().get(k);
				// Lines are renumbered by position: three details get NItem 1, 2 and 3 whatever
				// nItem they carried. cantidad is concatenated as text, while codigo, unidad and
				// descripcion are bound.
				executeWithText(s, "INSERT INTO DetalleSC (NDoc, NItem, Cantidad, IdProducto, Codigo, Unidad, Descripcion, Tipo) VALUES (" + rf.number + "," + (k + 1) + "," + det.cantidad + "," + det.idProducto + ",?,?,?," + det.tipo + ")", det.codigo, det.unidad, det.descripcion);
			}
			reutil.DbHelper.endWrite(s);
			return rf.number;
		} catch (Exception ex) {
			throw reutil.DbHelper.wrap(s, ex);
		}
	}

	/**
	 * Binds the texts to placeholders 1..n in order and closes the statement even if the update
	 * throws.
	 */
	private static void executeWithText(reutil.DbSession s, String sql, String... texts) throws SQLException {
		java.sql.PreparedStatement ps = reutil.DbHelper.getConnection(s).prepareStatement(sql);
		try {
			for (int i = 0; i < texts.length; i++) {
				ps.setString(i + 1, texts[i]);
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Writes a header with only the number, issue date and Anulada=1, and no details.
	 */
	static void insertAnnulledQuotation(reutil.DbSession s, long rfNumber, reutil.DateValue date) throws SQLException {
		reutil.DbHelper.execute(s, "INSERT INTO SolicitudCotizacion (Numero, FechaEmision, Anulada) VALUES (" + rfNumber + ",'" + reutil.DateFormatter.format(date) + "', 1)");
	}

	/**
	 * Only a request with Anulada=0 qualifies. Its issue date is kept, all of its rows are
	 * deleted, and a bare annulled header is inserted under the same number. A second annul of the
	 * same number fails because the lookup then finds Anulada=1.
	 */
	public void annulQuotation(reutil.DbSession s, long rfNumber) throws reutil.AppException {
		try {
			reutil.DbHelper.beginWrite(s);
			reutil.Permisos.checkAccess(s, 0);
			java.sql.Statement st = reutil.DbHelper.createStatement(s);
			java.sql.ResultSet rs = st.executeQuery("SELECT FechaEmision FROM SolicitudCotizacion WHERE Numero=" + rfNumber + " AND Anulada=0");
			if (!rs.next()) {
				st.close();
				throw new reutil.AppException("Ya no existe solicitud de cotización " + rfNumber + " que no esté anulada.");
			}
			reutil.DateValue dt = reutil.DateValue.readDate(rs, "FechaEmision");
			st.close();

			deleteQuotationRows(s, rfNumber);
			insertAnnulledQuotation(s, rfNumber, dt);
			reutil.DbHelper.endWrite(s);
		} catch (Exception ex) {
			throw reutil.DbHelper.wrap(s, ex);
		}
	}

	/**
	 * Moves the header and details from rfOriginalNumber to rfNewNumber after checking that the
	 * source exists and the target number is free. The header is updated first, then the details.
	 */
	public void renumberQuotation(reutil.DbSession s, int rfNewNumber, int rfOriginalNumber) throws reutil.AppException {
		try {
			reutil.DbHelper.beginTransaction(s);
			reutil.Permisos.checkAccess(s, 0);
			facturacion.ent.QuotationRequest rfr = loadQuotation(s, rfOriginalNumber);
			if (rfr == null) {
				throw new reutil.AppException("La Solicitud de Cotización " + rfOriginalNumber + " ya no existe.");
			}
			if (existsQuotation(s, rfNewNumber)) {
				throw new reutil.AppException("Ya hay una solicitud de cotización registrada con el número " + rfNewNumber);
			}
			reutil.DbHelper.execute(s, "UPDATE SolicitudCotizacion SET Numero=" + rfNewNumber + " WHERE Numero=" + rfOriginalNumber);
			// Both numbers are passed to DbHelper.execute as arguments for the two placeholders.
			reutil.DbHelper.execute(s, "UPDATE DetalleSC SET NDoc=? WHERE NDoc=?", rfNewNumber, rfOriginalNumber);
			reutil.DbHelper.endRead(s);
		} catch (Exception ex) {
			throw reutil.DbHelper.wrap(s, ex);
		}
	}
}
