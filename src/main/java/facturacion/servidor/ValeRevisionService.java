/*
 * Keeps the revision history of transfer vouchers (ValeTraspaso) and applies a new revision to a
 * voucher. ValeTraspaso.nRevisiones holds how many revisions exist. Each revision is stored as a
 * RevisionVT header plus DetalleRVT lines, keyed by voucher number and revision number, with
 * revision 0 holding the voucher as first issued. Applying a revision rebuilds the voucher through
 * TransferVoucherDao, writes the history rows, recomputes stock through ValeStockManager and
 * stamps the revision time, all inside the transaction that addRevision opens.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DetalleVD;
import facturacion.ent.DocumentType;
import facturacion.ent.RevisionRecord;
import facturacion.ent.ValeTraspaso;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Timestamp;
import reutil.Util;

public class ValeRevisionService {

	/**
	 * Returns null when the voucher does not exist and an empty Vector when it has no revisions.
	 * Otherwise it returns revisions 0 through n inclusive; with nRevisiones=2 that is three
	 * records, revisions 0, 1 and 2. A missing header row is added as null.
	 */
	static Vector listRevisions(DbSession ds, long numero) throws SQLException {
		int n;

		n = countRevisions(ds, numero);
		if (n == -1) {
			return null;
		}

		Vector res = new Vector();
		if (n > 0) {
			for (int i = 0; i <= n; i++) {
				RevisionRecord r;

				r = loadRevision(ds, numero, i);
				res.add(r);
			}
		}
		return res;
	}

	public RevisionRecord getRevision(DbSession ds, long numero, int revision)
			throws AppException {
		try {
			DbHelper.openRead(ds);
			Permisos.check(ds, 0);
			RevisionRecord res = loadRevision(ds, numero, revision);
			DbHelper.close(ds);
			return res;

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	public RevisionRecord getUltimaRevision(DbSession ds, long numero)
			throws AppException {
		try {
			DbHelper.openRead(ds);
			Permisos.check(ds, 0);
			// buildRevision returns null only when the voucher itself is missing, and that case is
			// turned into an error here.
			RevisionRecord res = buildRevision(ds, numero);
			if (res == null) {
				throw new AppException("YA NO EXISTE el Vale N" + '\u00b0'
						+ numero);
			}
			DbHelper.close(ds);
			return res;

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	/**
	 * When revisions exist, the latest stored revision n is the current state. When there are
	 * none, the record is built from the live voucher with a new DateValue, and its revision field
	 * is not assigned.
	 */
	static RevisionRecord buildRevision(DbSession ds, long numero)
			throws SQLException {
		int n;
		RevisionRecord res;
		ValeTraspaso d;

		n = countRevisions(ds, numero);
		if (n == -1) {
			return null;
		}
		if (n > 0) {
			res = loadRevision(ds, numero, n);
		} else {
			d = TransferVoucherDao.loadComplete(ds, numero);
			res = new RevisionRecord();
			res.numero = d.numero;
			res.fecha = new DateValue();
			res.idBodegaOrigen = d.idBodegaOrigen;
			res.idBodegaDestino = d.idBodegaDestino;
			res.details = d.detalles;
		}
		return res;
	}

	static int countRevisions(DbSession ds, long numero) throws SQLException {
		DataTable dt;

		// -1 signals that no voucher has this number, as distinct from 0, which means a voucher
		// with no revisions.
		dt = DbHelper.query(ds, "SELECT a.nRevisiones FROM ValeTraspaso a WHERE a.numero=" + numero);
		if (dt.rowCount() == 0) {
			return -1;
		}
		return dt.getInt(0, 0);
	}

	static RevisionRecord loadRevision(DbSession ds, long numero, int revision)
			throws SQLException {
		RevisionRecord res;
		Statement s, s2;
		ResultSet rs, rs2;

		s = DbHelper.getConnection(ds).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		// Null is returned when the header is missing; the lines are read only after the header
		// exists, ordered by nItem.
		rs = s.executeQuery("SELECT * FROM RevisionVT WHERE nDoc=" + numero
				+ " AND nRevision=" + revision);

		if (!rs.next()) {
			s.close();
			return null;
		}

		res = new RevisionRecord();
		res.numero = numero;
		res.revision = revision;
		res.fecha = DateValue.fromResultSet(rs, "fecha");
		res.idUsuario = rs.getString("idUsuario");
		res.automatica = rs.getInt("automatica");
		res.idBodegaOrigen = rs.getInt("idBodegaOrigen");
		res.idBodegaDestino = rs.getInt("idBodegaDestino");

		s2 = DbHelper.getConnection(ds).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		rs2 = s2.executeQuery("SELECT * FROM DetalleRVT WHERE nDoc=" + res.numero
				+ " AND nRevision=" + res.revision + " order by nItem");

		while (rs2.next()) {
			DetalleVD d;

			d = new DetalleVD();
			d.nDoc = numero;
			d.revision = revision;
			d.nItem = rs2.getInt("nItem");
			d.idBodega = rs2.getInt("idBodega");
			d.idBodegaDestinoTraspaso = rs2.getInt("idBodegaDestinoTraspaso");
			d.cantidad = rs2.getBigDecimal("cantidad");
			d.idProducto = rs2.getInt("idProducto");
			res.details.add(d);
		}
		s2.close();
		s.close();
		return res;
	}

	public int addRevision(DbSession ds, RevisionRecord revision)
			throws AppException {
		try {
			DbHelper.beginTransaction(ds);
			Permisos.check(ds, 0);
			revision.validate();
			int res = saveRevision(ds, revision);
			DbHelper.commit(ds);
			return res;

		} catch (Exception ex) {
			throw DbHelper.handleError(ds, ex);
		}
	}

	static int saveRevision(DbSession ds, RevisionRecord revision)
			throws AppException, SQLException {
		ValeTraspaso anterior;
		ValeTraspaso actual;
		Vector revisiones;
		RevisionRecord primera;

		// The voucher is loaded twice so that anterior keeps its state from before the edit. It
		// serves the unchanged-detail test, the revision 0 snapshot and the stock recomputation,
		// while actual is modified and reinserted.
		anterior = TransferVoucherDao.loadComplete(ds, revision.numero);
		// History is read before deleteVoucher runs and is written back by the loop below.
		revisiones = listRevisions(ds, revision.numero);
		if (DetalleVD.sameDetalles(revision.details, anterior.detalles)) {
			throw new AppException("NO hizo ninguna MODIFICACI\u00d3N");
		}

		actual = TransferVoucherDao.loadComplete(ds, revision.numero);
		TransferVoucherDao.deleteVoucher(ds, actual.numero, false);

		actual.idBodegaOrigen = revision.idBodegaOrigen;
		actual.idBodegaDestino = revision.idBodegaDestino;
		actual.detalles = revision.details;
		actual.recalculate();

		// The rebuilt voucher keeps the original ValeStock id (its place in the stock sequence).
		TransferVoucherDao.insert(ds, actual, anterior.idDoc);

		// The counter is set from the count read before the edit, so after n revisions it becomes
		// n+1.
		DbHelper.executeUpdate(ds, "UPDATE ValeTraspaso SET nRevisiones=" + (anterior.nRevisiones + 1)
				+ " WHERE numero=" + actual.numero);

		// guardar las revisiones anteriores
		for (int i = 0; i < revisiones.size(); i++) {
			RevisionRecord rev;

			rev = (RevisionRecord) revisiones.get(i);
			insertRevisionRows(ds, rev);
		}

		// guardar la ultima revision
		revision.revision = anterior.nRevisiones + 1;
		revision.fecha = new DateValue();
		revision.idUsuario = ds.user;
		insertRevisionRows(ds, revision);

		// Only the first revision creates revision 0, copying the voucher's issue date, creator,
		// warehouses and original lines.
		if (anterior.nRevisiones == 0) {
			primera = new RevisionRecord();
			primera.numero = anterior.numero;
			primera.revision = 0;
			primera.fecha = anterior.fechaEmision;
			primera.idUsuario = anterior.idUsuarioAgregador;
			primera.idBodegaOrigen = anterior.idBodegaOrigen;
			primera.idBodegaDestino = anterior.idBodegaDestino;

			for (int i = 0; i < anterior.detalles.size(); i++) {
				DetalleVD det = (DetalleVD) anterior.detalles.get(i);
				primera.addDetalle(det);
			}

			insertRevisionRows(ds, primera);
		}

		// actualizar el stock en bodegas
		Vector productos = anterior.getProducts();
		productos.addAll(actual.getProducts());
		Util.removeDuplicates(productos);

		Vector ids = anterior.getProductIds();
		ids.addAll(actual.getProductIds());
		Util.removeDuplicates(ids);

		Vector bodegas = BodegaService.cargarIdsBodegas(ds, DocumentType.BODEGAS);
		for (int i = 0; i < ids.size(); i++) {
			int id = ((Integer) ids.get(i)).intValue();
			// Stock is recomputed per product across every warehouse id returned by
			// cargarIdsBodegas, passing the voucher's original ValeStock id.
			ValeStockManager.recomputeProductStock(ds, id, productos, bodegas, anterior.idDoc);
		}

		DbHelper.executeUpdate(ds, "UPDATE ValeTraspaso SET fhUltRev="
				+ new Timestamp().toSqlValue() + " WHERE numero=" + actual.numero);

		return anterior.nRevisiones + 1;
	}

	/**
	 * Writes one RevisionVT header and one DetalleRVT row per line. nItem is renumbered from the
	 * list position, so lines loaded with nItem 1 and 3 are stored as 1 and 2.
	 */
	static void insertRevisionRows(DbSession ds, RevisionRecord rev)
			throws SQLException {
		DbHelper.executeUpdate(ds, "INSERT INTO RevisionVT (nDoc, nRevision, fecha, idUsuario, automatica, "
				+ "idBodegaOrigen, idBodegaDestino) VALUES (" + rev.numero
				+ ", " + rev.revision + ", " + SqlFormat.dateLiteral(rev.fecha) + ", "
				+ SqlFormat.stringLiteral(rev.idUsuario) + ", " + rev.automatica + ", "
				+ rev.idBodegaOrigen + ", " + rev.idBodegaDestino + ")");
		for (int i = 0; i < rev.details.size(); i++) {
			DetalleVD d;

			d = (DetalleVD) rev.details.get(i);
			DbHelper.executeUpdate(ds, "INSERT INTO DetalleRVT (nDoc, nRevision, nItem, cantidad, idProducto, "
					+ "idBodega, idBodegaDestinoTraspaso) VALUES (" + rev.numero + ", "
					+ rev.revision + ", " + (i + 1) + ", " + d.cantidad + ", " + d.idProducto + ", "
					+ d.idBodega + "," + d.idBodegaDestinoTraspaso + ")");
		}
	}

}
