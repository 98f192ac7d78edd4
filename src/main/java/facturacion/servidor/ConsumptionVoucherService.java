/*
 * Reads and writes consumption vouchers: a ValeConsumo header, its DetalleVC lines keyed by NDoc
 * and NItem, and a ValeStock row whose id becomes the header's IdDoc. Each public method opens a
 * session bracket (beginRead/endRead for reads, begin/commit for writes), sets module 0 and checks
 * permissions. It then calls the static row helpers, which expect that bracket to be open already.
 * Permission 550 allows any change; without it, 551 is required and the voucher date must fall in
 * the current period. Any exception, including the AppExceptions thrown for missing rows or
 * permissions, is passed through DbHelper.toAppException.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.ConsumptionVoucher;
import facturacion.ent.DetalleVD;
import reutil.AppException;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

public class ConsumptionVoucherService {
	/**
	 * Binds the texts to placeholders 1..n in array order, so the array must hold exactly one
	 * entry per question mark, in the order they appear in sql. Free text goes through here, while
	 * numbers and dates are concatenated into the SQL. The statement is closed in the finally
	 * block even when the update throws.
	 */
	private static void executeWithText(DbSession db, String sql, String[] texts) throws SQLException {
		PreparedStatement ps = DbHelper.getConnection(db).prepareStatement(sql);
		try {
			for (int i = 0; i < texts.length; i++)
				ps.setString(i + 1, texts[i]);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Package-level existence test, used by renumberVoucher to refuse a target number that is
	 * already taken.
	 */
	static boolean existsVoucher(DbSession db, long x) throws SQLException {
		return DbHelper.exists(db, "SELECT Numero FROM ValeConsumo WHERE Numero=" + x);
	}

	/**
	 * Returns null rather than throwing when no voucher has that number. endRead is reached only
	 * on success; on an exception the session is handed to toAppException instead.
	 */
	public ConsumptionVoucher getVoucher(DbSession db, long documentNumber) throws AppException {
		try {
			DbHelper.beginRead(db);
			Permisos.setModule(db, 0);
			ConsumptionVoucher v = queryVoucher(db, documentNumber);
			DbHelper.endRead(db);
			return v;
		} catch (Exception ex) {
			throw DbHelper.toAppException(db, ex);
		}
	}

	/**
	 * Needs a session already opened by the caller, since it neither begins nor ends one. It
	 * returns null when the header row is missing, after closing its statement, so every caller
	 * tests for null. The lines are read in NItem order, and the header statement is closed only
	 * after they are read.
	 */
	static ConsumptionVoucher queryVoucher(DbSession db, long documentNumber) throws SQLException {
		Statement st = DbHelper.getConnection(db).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = st.executeQuery("SELECT * FROM ValeConsumo WHERE numero=" + documentNumber);
		if (!rs.next()) {
			st.close();
			return null;
		}
		ConsumptionVoucher v = new ConsumptionVoucher();
		v.numero = rs.getInt("numero");
		v.fechaEmision = DateValue.fromResultSet(rs, "fechaEmision");
		v.idDoc = rs.getInt("idDoc");
		v.anulado = rs.getInt("anulado");
		v.idCentroCosto = rs.getInt("idCentroCosto");
		v.idPersonaACargo = rs.getInt("idPersonaACargo");
		v.idBodeguero = rs.getInt("idBodeguero");
		v.idRetirador = rs.getInt("idRetirador");
		v.cargoRetirador = rs.getString("cargoRetirador");
		v.comentario = rs.getString("comentario");
		v.montoNEX = rs.getLong("montoNEX");
		v.idBodegaUnica = rs.getInt("idBodegaUnica");
		Statement st2 = DbHelper.getConnection(db).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		// Each line's nDoc is copied from the header's number rather than read from the detail
		// row.
		ResultSet rs2 = st2.executeQuery("SELECT * FROM DetalleVC WHERE nDoc=" + v.numero + " ORDER BY NItem");
		while (rs2.next()) {
			DetalleVD det = new DetalleVD();
			det.nDoc = v.numero;
			det.nItem = rs2.getInt("nItem");
			det.cantidad = rs2.getBigDecimal("cantidad");
			det.codigo = rs2.getString("codigo");
			det.unidad = rs2.getString("unidad");
			det.descripcion = rs2.getString("descripcion");
			det.precio = rs2.getBigDecimal("precio");
			det.precioTotal = rs2.getBigDecimal("precioTotal");
			det.idProducto = rs2.getInt("idProducto");
			det.idBodega = rs2.getInt("idBodega");
			v.detalles.add(det);
		}
		st2.close();
		st.close();
		return v;
	}

	/**
	 * Only the header date, amount, comment, cargoRetirador, idBodeguero and idRetirador change,
	 * and for each line only Descripcion and Unidad, matched by NItem. Quantities, prices,
	 * products and warehouses stay as stored, and a line whose NItem is not stored matches no row
	 * and is skipped without error.
	 */
	public void updateVoucher(DbSession db, ConsumptionVoucher mod) throws AppException {
		try {
			DbHelper.begin(db);
			Permisos.setModule(db, 0);
			mod.normalize();
			mod.validate();
			// The stored copy supplies the old date for the period check below.
			ConsumptionVoucher ref = queryVoucher(db, mod.numero);
			if (ref == null)
				throw new AppException("El documento referenciado ya no existe.");
			if (!Permisos.hasPermission(db, 550)) {
				if (!Permisos.hasPermission(db, 551))
					throw new AppException("No tiene permiso para modificar este tipo de documentos.");
				// Both dates are tested, so a user without 550 can neither edit a past-period
				// voucher nor move a current one into another period.
				if (!DateFormatter.isCurrentPeriod(ref.fechaEmision) || !DateFormatter.isCurrentPeriod(mod.fechaEmision))
					throw new AppException("No tiene permiso para modificar este documento, de fecha no actual.");
			}
			executeWithText(
							db,
							"UPDATE ValeConsumo SET fechaEmision='"
									+ DateFormatter.formatDateValueSql(mod.fechaEmision)
									+ "', MontoNEX="
									+ mod.montoNEX
									+ ", Comentario=?, cargoRetirador=?, idBodeguero="
									+ SqlFormat.formatId((long) mod.idBodeguero)
									+ ", idRetirador="
									+ SqlFormat.formatId((long) mod.idRetirador) + " WHERE Numero=" + mod.numero,
							new String[]{mod.comentario, mod.cargoRetirador});
			for (int i = 0; i < mod.getDetalles().size(); i++) {
				DetalleVD det = mod.getDetalles().get(i);
				executeWithText(db, "UPDATE DetalleVC SET Descripcion=?, Unidad=? WHERE NDoc=" + mod.numero + " AND NItem="
						+ det.nItem, new String[]{det.descripcion, det.unidad});
			}
			DbHelper.commit(db);
		} catch (Exception ex) {
			throw DbHelper.toAppException(db, ex);
		}
	}

	public void deleteVoucher(DbSession db, long documentNumber) throws AppException {
		try {
			DbHelper.begin(db);
			Permisos.setModule(db, 0);
			ConsumptionVoucher v = queryVoucher(db, documentNumber);
			if (v == null)
				throw new AppException("El documento referenciado ya no existe.");
			if (!Permisos.hasPermission(db, 550)) {
				if (!Permisos.hasPermission(db, 551))
					throw new AppException("No tiene permiso para eliminar vales de consumo.");
				if (!DateFormatter.isCurrentPeriod(v.fechaEmision))
					throw new AppException("No tiene permiso para eliminar un vale de consumo de fecha no actual.");
			}
			// Removal is shared with annulVoucher and deleteAnnulledVoucher through
			// deleteVoucherRows.
			deleteVoucherRows(db, documentNumber);
			DbHelper.commit(db);
		} catch (Exception ex) {
			throw DbHelper.toAppException(db, ex);
		}
	}

	/**
	 * Clears GuiaV links to the number first, then deletes the lines, then the header, so no GuiaV
	 * row keeps a number that no longer exists. The ValeStock row named by IdDoc is left in place.
	 */
	static void deleteVoucherRows(DbSession db, long documentNumber) throws SQLException, AppException {
		DbHelper.execute(db, "UPDATE GuiaV SET NValeConsumo=NULL WHERE NValeConsumo=" + documentNumber);
		DbHelper.execute(db, "DELETE FROM DetalleVC WHERE NDoc=" + documentNumber);
		DbHelper.execute(db, "DELETE FROM ValeConsumo WHERE Numero=" + documentNumber);
	}

	/**
	 * Returns the newly assigned number, which is also written back into v.numero; any number the
	 * caller set is overwritten.
	 */
	public int insertVoucher(DbSession db, ConsumptionVoucher v) throws AppException {
		try {
			DbHelper.begin(db);
			Permisos.setModule(db, 0);
			v.normalize();
			if (!Permisos.hasPermission(db, 550)) {
				if (!Permisos.hasPermission(db, 551))
					throw new AppException("No tiene permiso para emitir vales de consumo.");
				if (!DateFormatter.isCurrentPeriod(v.fechaEmision))
					throw new AppException("No tiene permiso para emitir vale de consumo de fecha no actual.");
			}
			v.numero = insertVoucherRows(db, v);
			DbHelper.commit(db);
			return v.numero;
		} catch (Exception ex) {
			throw DbHelper.toAppException(db, ex);
		}
	}

	/**
	 * The number comes from DbHelper.nextId, and validate runs only after it is set. A new
	 * ValeStock row is inserted first so that its id can be stored as IdDoc. Comment and
	 * cargoRetirador fill the header's two placeholders in that order. Each line binds codigo,
	 * unidad and descripcion in that order, and its nItem is taken from the caller unchanged.
	 */
	static int insertVoucherRows(DbSession db, ConsumptionVoucher v) throws SQLException, AppException {
		v.numero = DbHelper.nextId(db, "ValeConsumo", "Numero");
		v.validate();
		v.idDoc = DbHelper.nextSequence(db, "ValeStock");
		DbHelper.execute(db, "INSERT INTO ValeStock (ID) VALUES (" + v.idDoc + ")");
		executeWithText(
						db,
						"INSERT INTO ValeConsumo (Numero, FechaEmision, IdDoc, MontoNEX, comentario, idBodegaUnica, idCentroCosto, cargoRetirador, idBodeguero, idRetirador) VALUES ("
								+ v.numero
								+ ",'"
								+ DateFormatter.formatDateValueSql(v.fechaEmision)
								+ "',"
								+ v.idDoc
								+ ","
								+ v.montoNEX
								+ ",?,"
								+ SqlFormat.formatId((long) v.idBodegaUnica)
								+ ","
								+ v.idCentroCosto
								+ ",?,"
								+ v.idBodeguero + "," + v.idRetirador + ")",
						new String[]{v.comentario, v.cargoRetirador});
		for (int i = 0; i < v.getDetalles().size(); i++) {
			DetalleVD det = v.getDetalles().get(i);
			executeWithText(
							db,
							"INSERT INTO DetalleVC (NDoc, NItem, IdBodega, Cantidad, IdProducto, Codigo, Unidad, Descripcion, Precio, PrecioTotal) VALUES ("
									+ v.numero + "," + det.nItem
									+ ","
									+ det.idBodega
									+ ", "
									+ det.cantidad
									+ ","
									+ det.idProducto
									+ ",?,?,?," + det.precio + "," + det.precioTotal + ")",
							new String[]{det.codigo, det.unidad, det.descripcion});
		}
		return v.numero;
	}

	/**
	 * Reserves a number as an annulled voucher with no content, and refuses if any header already
	 * uses that number, annulled or not.
	 */
	public void registerAnnulledVoucher(DbSession db, long voucherNumber, DateValue fecha) throws AppException {
		try {
			DbHelper.begin(db);
			Permisos.setModule(db, 0);
			if (!Permisos.hasPermission(db, 550)) {
				if (!Permisos.hasPermission(db, 551))
					throw new AppException("No tiene permiso para registrar vales de consumo.");
				if (!DateFormatter.isCurrentPeriod(fecha))
					throw new AppException("No tiene permiso para registrar vale de consumo de fecha no actual.");
			}
			if (DbHelper.exists(db, "SELECT * FROM ValeConsumo WHERE Numero=" + voucherNumber))
				throw new AppException("YA EXISTE un vale de consumo del NÚMERO indicado. No puede anularlo desde este módulo.");
			insertAnnulledRows(db, voucherNumber, fecha);
			DbHelper.commit(db);
		} catch (Exception ex) {
			throw DbHelper.toAppException(db, ex);
		}
	}

	/**
	 * Writes a fresh ValeStock row and a bare header with Anulado=1 pointing at it. No lines are
	 * written, and the other header columns are not set here.
	 */
	static void insertAnnulledRows(DbSession db, long number, DateValue fecha) throws SQLException {
		int idStock = DbHelper.nextSequence(db, "ValeStock");
		DbHelper.execute(db, "INSERT INTO ValeStock (ID) VALUES (" + idStock + ")");
		DbHelper.execute(db, "INSERT INTO ValeConsumo (Numero, FechaEmision, IdDoc, Anulado) VALUES (" + number + ",'" + DateFormatter.formatDateValueSql(fecha) + "'," + idStock + ",1)");
	}

	/**
	 * Only a header flagged Anulado=1 qualifies; for a regular voucher the existence check fails
	 * and nothing is deleted.
	 */
	public void deleteAnnulledVoucher(DbSession db, int docNumber) throws AppException {
		try {
			DbHelper.begin(db);
			Permisos.setModule(db, 0);
			if (!DbHelper.exists(db, "SELECT * FROM ValeConsumo WHERE Numero=" + docNumber + " AND Anulado=1"))
				throw new AppException("NO EXISTE Vale de consumo nulo como el referenciado");
			if (!Permisos.hasPermission(db, 550)) {
				if (!Permisos.hasPermission(db, 551))
					throw new AppException("No tiene permiso para eliminar vales de consumo.");
				ConsumptionVoucher v = queryVoucher(db, docNumber);
				if (v != null && !DateFormatter.isCurrentPeriod(v.fechaEmision))
					throw new AppException("No tiene permiso para eliminar un vale de consumo de fecha no actual.");
			}
			deleteVoucherRows(db, docNumber);
			DbHelper.commit(db);
		} catch (Exception ex) {
			throw DbHelper.toAppException(db, ex);
		}
	}

	/**
	 * Annulling replaces the voucher rather than flagging it. All its rows are deleted, and a bare
	 * annulled header is reinserted with the same number and original date but a new IdDoc. For
	 * example, voucher 120 with three lines ends up as header 120 with Anulado=1, no lines and no
	 * GuiaV pointing at it.
	 */
	public void annulVoucher(DbSession db, long voucherNumber) throws AppException {
		try {
			DbHelper.begin(db);
			Permisos.setModule(db, 0);
			ConsumptionVoucher v = queryVoucher(db, voucherNumber);
			if (v == null)
				throw new AppException("YA NO EXISTE el Vale de Consumo referenciado");
			if (v.anulado == 1)
				throw new AppException("El Vale referenciado YA ESTABA ANULADO");
			if (!Permisos.hasPermission(db, 550)) {
				if (!Permisos.hasPermission(db, 551))
					throw new AppException("No tiene permiso para anular vales de consumo.");
				if (!DateFormatter.isCurrentPeriod(v.fechaEmision))
					throw new AppException("No tiene permiso para anular vale de consumo de fecha no actual.");
			}
			deleteVoucherRows(db, voucherNumber);
			insertAnnulledRows(db, voucherNumber, v.fechaEmision);
			DbHelper.commit(db);
		} catch (Exception ex) {
			throw DbHelper.toAppException(db, ex);
		}
	}

	/**
	 * Changes only the ValeConsumo header's Numero; no DetalleVC or GuiaV statement is issued
	 * here. If oldNumber does not exist, the date check is skipped, the update matches no row and
	 * the call still commits.
	 */
	public void renumberVoucher(DbSession db, long oldNumber, long newNumber) throws AppException {
		try {
			DbHelper.begin(db);
			Permisos.setModule(db, 0);
			if (!Permisos.hasPermission(db, 550)) {
				if (!Permisos.hasPermission(db, 551))
					throw new AppException("No tiene permiso para modificar vales de consumo.");
				ConsumptionVoucher v = queryVoucher(db, oldNumber);
				if (v != null && !DateFormatter.isCurrentPeriod(v.fechaEmision))
					throw new AppException("No tiene permiso para modificar vale de consumo de fecha no actual.");
			}
			// The target is checked after the permission checks, inside the same transaction as
			// the update.
			if (existsVoucher(db, newNumber))
				throw new AppException("Ya hay un vale de consumo registrado con el número " + newNumber);
			DbHelper.execute(db, "UPDATE ValeConsumo SET Numero=" + newNumber + " WHERE Numero=" + oldNumber);
			DbHelper.commit(db);
		} catch (Exception ex) {
			throw DbHelper.toAppException(db, ex);
		}
	}
}
