/*
 * Archives deleted billing documents and their line items in the DocEliminado and DetalleDE
 * tables, reads them back, and purges them. The package-level helpers (insertDeletedDoc, the
 * archive wrappers and save) run inside a session the caller has already opened, and they let
 * SQLException escape. The public methods open their own read or transaction and check permission
 * 0. They route every failure through DbHelper.wrapException. A purge goes ahead only when the
 * record's deletion date is on or before the date 18 months back from today.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Boleta;
import facturacion.ent.DeletedDocument;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.TaxDocument;
import reutil.AppException;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.Util;

public class DeletedDocDao {
	/**
	 * The permission check runs after the read has begun. endRead is reached only on success, and
	 * any exception, including a failed check, is handed to wrapException with the session. The
	 * result is null when no archived row has this id.
	 */
	public DeletedDocument getDeletedDocument(DbSession dbSession, int id) throws AppException {
		try {
			DbHelper.beginRead(dbSession);
			Permisos.check(dbSession, 0);
			DeletedDocument doc = readDeletedDoc(dbSession, id);
			DbHelper.endRead(dbSession);
			return doc;
		}
		catch (Exception ex) {
			throw DbHelper.wrapException(dbSession, ex);
		}
	}
	
	/**
	 * Runs inside the caller's read or transaction and does not begin or end one itself. When no
	 * row matches, the statement is closed and null is returned. Otherwise every header column is
	 * copied into a new DeletedDocument, and its detail rows are then appended.
	 */
	static DeletedDocument readDeletedDoc(DbSession dbSession, int id) throws SQLException {
		Statement s = DbHelper.createStatement(dbSession);
		ResultSet r = s.executeQuery("SELECT * FROM DocEliminado WHERE id=" + id);
		if (r.next() == false) {
			s.close();
			return null;
		}
		DeletedDocument doc = new DeletedDocument();
		doc.id = id;		
		doc.nDoc = r.getLong("nDoc");
		doc.tipoDoc = r.getInt("tipoDoc");
		doc.idCliente = r.getInt("idCliente");
		doc.idProveedor = r.getInt("idProveedor");
		doc.fechaEmision = DateValue.fromResultSet(r,"fechaEmision");
		doc.anulado = r.getInt("anulado");
		doc.fechaVencimiento = DateValue.fromResultSet(r,"fechaVencimiento");
		//importes
		doc.importes.descuento = r.getBigDecimal("descuento");
		doc.importes.recargo = r.getBigDecimal("recargo");
		doc.importes.neto = r.getBigDecimal("neto");
		doc.importes.exento = r.getBigDecimal("exento");
		doc.importes.iva = r.getBigDecimal("iva");
		doc.importes.impAdic = r.getBigDecimal("impAdic");
		doc.importes.monto = r.getBigDecimal("monto");
		doc.feErratas = r.getString("feErratas");
		doc.despachoA = r.getString("despachoA");
		doc.cotizacion = r.getString("cotizacion");
		doc.guiaDespacho = r.getString("guiaDespacho");
		doc.idSucursal = r.getInt("idSucursal");
		doc.idVendedor = r.getInt("idVendedor");
		doc.idCentroCosto = r.getInt("idCentroCosto");
		doc.montosBrutos = r.getInt("montosBrutos");
		doc.condicionPago = r.getString("PA_condicionPago");
		doc.fechaEliminacion = DateValue.fromResultSet(r, "fechaEliminacion");
		doc.horaEliminacion = SqlTime.fromResultSet(r, "horaEliminacion");
		doc.fechaRegistro = DateValue.fromResultSet(r, "fechaRegistro");
		doc.horaRegistro = SqlTime.fromResultSet(r, "horaRegistro");
		doc.idUsuarioAgregador = r.getString("idUsuarioAgregador");
		doc.idUsuarioEliminador = r.getString("idUsuarioEliminador");
		doc.ventaOTrasladoPropio = r.getInt("ventaOTrasladoPropio");
		doc.motivo = r.getString("motivo");
		doc.esAnulacion = r.getInt("esAnulacion");

		// Detail rows get their own statement, and the header statement s is closed only after
		// them. Details are looked up by the archive id doc.id, not by the document number nDoc,
		// and each one's nDoc is set to that archive id.
		Statement s2 = DbHelper.getConnection(dbSession).createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
		ResultSet r2 = s2.executeQuery("SELECT * FROM DetalleDE WHERE nDoc=" + doc.id);
		while (r2.next()) {
			DetalleDocumento det = new DetalleDocumento();
			det.nDoc = doc.id;
			det.nItem = r2.getInt("nItem");
			det.cantidad = r2.getBigDecimal("cantidad");
			det.descripcion = r2.getString("descripcion");
			det.precio = r2.getBigDecimal("precio");
			det.precioEnPorc = r2.getBigDecimal("precioEnPorc");
			det.porcDescuento = r2.getBigDecimal("porcDescuento");
			det.montoDescuento = r2.getBigDecimal("montoDescuento");
			det.precioTotal = r2.getBigDecimal("precioTotal");
			det.precioSobreQue = r2.getInt("precioSobreQue");
			det.idProducto = r2.getInt("idProducto");
			det.tipo = r2.getInt("tipo");
			
			doc.detalles.add(det);
		}
		s2.close();
		
		s.close();

		return doc;
	}
	
	/**
	 * Reads only the deletion date, so a purge can be checked without loading the whole record. A
	 * null result means no archived row has this id.
	 */
	static DateValue readDeletionDate(DbSession dbSession, int id) throws SQLException {
		Statement s = DbHelper.createStatement(dbSession);
		ResultSet r = s.executeQuery("SELECT fechaEliminacion FROM DocEliminado WHERE id=" + id);
		if (r.next() == false) {
			s.close();
			return null;
		}
		DateValue date = DateValue.fromResultSet(r,"fechaEliminacion");
		s.close();
		return date;
	}
	
	// Doubles single quotes so the value can be embedded in a quoted SQL literal; null stays null.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Gives the record a new id from DbHelper.nextId before prepareForArchive runs. It then
	 * overwrites the deletion date, time and user with the current moment and the session user,
	 * whatever the caller set. Text fields are placed between quotes after escapeSql doubles any
	 * quote. Identifier columns go through SqlFormat.sqlId, and amounts are written as the numbers
	 * themselves.
	 */
	static void insertDeletedDoc(DbSession dbSession, DeletedDocument doc) throws SQLException {
		doc.id = DbHelper.nextId(dbSession,"DocEliminado");
		doc.prepareForArchive();
		Timestamp now = new Timestamp();
		doc.fechaEliminacion = now.getDate();
		doc.horaEliminacion = now.getTime();
		doc.idUsuarioEliminador = dbSession.user;

		System.out.println(doc.fechaRegistro+", "+doc.horaRegistro+" "+doc.idUsuarioAgregador);
		DbHelper.executeUpdate(dbSession, "INSERT INTO DocEliminado (" +
                "id, nDoc, tipoDoc, idCliente, idProveedor, fechaEmision, fechaVencimiento, descuento, recargo, neto," +
                " exento, iva, impAdic, monto, despachoA, cotizacion, guiaDespacho, idSucursal, idVendedor," +
                " idCentroCosto, montosBrutos, PA_condicionPago, fechaEliminacion, horaEliminacion," +
                " idUsuarioAgregador, fechaRegistro, horaRegistro, idUsuarioEliminador, ventaOTrasladoPropio, motivo," +
                " esAnulacion, anulado, feErratas" +
                ") VALUES (" +
                doc.id +  ", " + doc.nDoc + ", " + doc.tipoDoc +  ", " + SqlFormat.sqlId((long)doc.idCliente) +  ", " +  SqlFormat.sqlId((long)doc.idProveedor) + ", " +
                SqlFormat.sqlDate(doc.fechaEmision) +  ", " + SqlFormat.sqlDate(doc.fechaVencimiento) + ", " + doc.importes.descuento +  ", " + doc.importes.recargo + ", " + doc.importes.neto + ", " + doc.importes.exento + ", "+
                doc.importes.iva +  ", " + doc.importes.impAdic + ", " + doc.importes.monto + ", '" + escapeSql(doc.despachoA) +  "', '" + escapeSql(doc.cotizacion) +
                "'" + ",'" + escapeSql(doc.guiaDespacho) +  "'," + SqlFormat.sqlId((long)doc.idSucursal) + ", " + SqlFormat.sqlId((long)doc.idVendedor) + ", " + SqlFormat.sqlId((long)doc.idCentroCosto) +  ", " +
                doc.montosBrutos +  ", '" + escapeSql(doc.condicionPago) + "', " + SqlFormat.sqlDate(doc.fechaEliminacion) + ", " + doc.horaEliminacion.toSqlLiteral()+ "," +
                SqlFormat.sqlString(doc.idUsuarioAgregador) +  ", " + SqlFormat.sqlDate(doc.fechaRegistro) + ", " + doc.horaRegistro.toSqlLiteral() + ", " + SqlFormat.sqlString(doc.idUsuarioEliminador) +
                ", " + doc.ventaOTrasladoPropio+  ",'" + escapeSql(doc.motivo)+  "'," + doc.esAnulacion+  "," + doc.anulado + ",'" + escapeSql(doc.feErratas)+ "')");
		// Writes one INSERT per detail, in list order, using each detail's own nDoc.
		// descripcionNorm holds Util.normalize of the description, escaped the same way.
		for (int j = 0; j < doc.detalles.size(); j++) {
			DetalleDocumento det = doc.detalles.get(j);
			DbHelper.executeUpdate(dbSession,"INSERT INTO DetalleDE (nDoc, nItem, cantidad, descripcion, precio, precioEnPorc, porcDescuento, montoDescuento, precioTotal, precioSobreQue, idProducto, tipo, descripcionNorm) VALUES (" +
					 det.nDoc + ", " + det.nItem + ", " + det.cantidad + ", '" + escapeSql(det.descripcion) + "'" +
					", " + det.precio + ", " + det.precioEnPorc + ", " + det.porcDescuento + ", " + det.montoDescuento + ", " +
					det.precioTotal + ", " + det.precioSobreQue + ", " + SqlFormat.sqlId((long)det.idProducto) + ", " + det.tipo + ", '" + escapeSql(Util.normalize(det.descripcion)) + "')");
		}
	}
	
	/**
	 * Everything runs in one transaction. A missing record fails with an "already deleted"
	 * message. A deletion date later than today minus 18 months is refused: a record deleted 17
	 * months ago compares greater than the cutoff and is rejected, one deleted 19 months ago
	 * passes, and one deleted exactly on the cutoff also passes, since only > 0 is refused.
	 */
	public void deleteDocument(DbSession dbSession, int id) throws AppException {
		try {
			DbHelper.beginTransaction(dbSession);
			Permisos.check(dbSession, 0);
	
			DateValue fecha = readDeletionDate(dbSession, id);
			if (fecha == null) {
				throw new AppException("El registro YA ESTABA ELIMINADO.");
			}
			else if (fecha.compareTo(DateFormatter.addMonths(new DateValue(), -18)) > 0) {
				throw new AppException("Para poder borrar el registro, debe tener más de 18 MESES de antigüedad");
			}
			
			// Detail rows are removed before the header row that they refer to by archive id.
			DbHelper.executeUpdate(dbSession, "DELETE FROM DetalleDE WHERE nDoc=" + id);
			DbHelper.executeUpdate(dbSession, "DELETE FROM DocEliminado WHERE id=" + id);
			DbHelper.commit(dbSession);
		}
		
		catch (Exception ex) {
			throw DbHelper.wrapException(dbSession, ex);
		}
	}	
		
	/**
	 * Works in two passes. All ids are checked first, and only then is anything deleted, so a
	 * single record that is too recent throws before any row is removed, and the transaction never
	 * commits. Each element must be an Integer, or the cast fails and the failure is wrapped.
	 * Unlike deleteDocument, an id with no archived row is skipped during the check, and its
	 * DELETEs simply match nothing.
	 */
	public void deleteDocuments(DbSession dbSession, Vector docIds) throws AppException {
		try {
			DbHelper.beginTransaction(dbSession);
			Permisos.check(dbSession, 0);
			
			//Verifico las fechas de eliminacion, solo procedo si estan todas ok...
			for (int i = 0; i < docIds.size(); i++) {
				int id = ((Integer)docIds.get(i)).intValue();
				DateValue fecha = readDeletionDate(dbSession, id);
				if (fecha != null && fecha.compareTo(DateFormatter.addMonths(new DateValue(), -18)) > 0) {
					DeletedDocument doc = readDeletedDoc(dbSession, id);
					// When the record has a supplier (idProveedor > 0), the message adds the
					// supplier's name from ProveedorDao. Otherwise it gives only the document
					// type, number and deletion date.
					if (doc.idProveedor > 0) {
						String provNombre = ProveedorDao.queryNombre(dbSession, doc.idProveedor);
						throw new AppException(
							"Para poder borrar el registro, debe tener más de 18 MESES de antigüedad." +
							"\n\nLa " + DocumentType.getName(doc.tipoDoc) +
							" N°" + doc.nDoc +
							" recibida de " + provNombre +
							", se eliminó el " + fecha);
					}
					else {
						throw new AppException(
							"Para poder borrar el registro, debe tener más de 18 MESES de antigüedad." +
							"\n\nLa " + DocumentType.getName(doc.tipoDoc) +
							" N°" + doc.nDoc +
							" se eliminó el " + fecha);
					}
				}
			}
			
			// Deletes each id's details and then its header, all within the same transaction,
			// which is committed once at the end.
			for (int i = 0; i < docIds.size(); i++) {
				int id = ((Integer)docIds.get(i)).intValue();				
				DbHelper.executeUpdate(dbSession, "DELETE FROM DetalleDE WHERE nDoc=" + id);
				DbHelper.executeUpdate(dbSession, "DELETE FROM DocEliminado WHERE id=" + id);
			}
			DbHelper.commit(dbSession);
		}
		
		catch (Exception ex) {
			throw DbHelper.wrapException(dbSession, ex);
		}
	}
	
	
	/**
	 * Copies the tax document into a new archive record, inserts it, and returns the archive id
	 * that insertDeletedDoc assigned. The guide and boleta variants below do the same.
	 */
	static int archiveTaxDocument(DbSession dbSession, TaxDocument taxDoc) throws SQLException {
		DeletedDocument doc = new DeletedDocument();
		doc.copyFromTaxDocument(taxDoc);
		insertDeletedDoc(dbSession, doc);
		return doc.id;
	}
	
	static int archiveGuiaDespacho(DbSession dbSession, GuiaDespacho gd) throws SQLException {
		DeletedDocument doc = new DeletedDocument();
		doc.copyFromGuiaDespacho(gd);
		insertDeletedDoc(dbSession, doc);
		return doc.id;
	}
	
	static int archiveBoleta(DbSession dbSession, Boleta boleta) throws SQLException {
		DeletedDocument doc = new DeletedDocument();
		doc.copyFromBoleta(boleta);
		insertDeletedDoc(dbSession, doc);
		return doc.id;
	}
	
	static void markLastAsAnnulled(DbSession dbSession) throws SQLException {
		// Targets the id one below what nextId returns now, taken to be the record the latest
		// archive insert created. It should therefore run right after that insert, in the same
		// session, with no other DocEliminado id taken in between. If no row has that id, the
		// UPDATE changes nothing.
		int lastDocId = DbHelper.nextId(dbSession, "DocEliminado") - 1;
		DbHelper.executeUpdate(dbSession, "UPDATE DocEliminado SET esAnulacion=1 WHERE id=" + lastDocId);
	}
	
	/**
	 * Archives a document known only by its key: number, type, issue date and client.
	 */
	static int save(DbSession dbSession, facturacion.ent.DocumentRef ref) throws SQLException {
		// Only the number, type, issue date and client are filled in. All other fields keep their
		// DeletedDocument defaults, and insertDeletedDoc then sets the id and the deletion date,
		// time and user.
		DeletedDocument doc = new DeletedDocument();
		doc.nDoc = ref.numero;
		doc.tipoDoc = ref.tipo;
		doc.fechaEmision = ref.fecha;
		doc.idCliente = ref.idCliente;
		insertDeletedDoc(dbSession, doc);
		return doc.id;
	}

}
