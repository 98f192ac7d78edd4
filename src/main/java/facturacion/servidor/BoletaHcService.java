/*
 * Reads and writes received fee receipts, each stored as one BoletaHC header row keyed by number,
 * type and supplier, with DetalleBHC item rows and AsigCCDetBHC cost-center allocation rows under
 * each item. Public methods do their work through the package-level static helpers, which run
 * inside the caller's transaction and neither check permissions nor commit. Writes keep a linked
 * purchase document in step through DteImporter, found by the header's idDoc. When
 * idRendicionFondos is not zero, writes also update the linked fund rendition through
 * RendicionFondosService.
 */
package facturacion.servidor;

import facturacion.ent.AsignacionCentroCosto;
import facturacion.ent.Boleta;
import facturacion.ent.DetalleDocumento;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

import reutil.AppException;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.Util;

/**
 * BoletaHcService — servicio para boletas de honorarios recibidas:
 * consulta, alta, modificación, eliminación y cambio de número o tipo.
 * Cada método público abre su transacción, la confirma al terminar y
 * entrega cualquier error a DbHelper.handleError.
 */
public class BoletaHcService
{
	/**
	 * True when a header row matches the full three-part key, with the values concatenated into
	 * the query as numbers. Insert, number change and type change use it as their duplicate check.
	 */
	static boolean existsInDb(DbSession conn, long numero, int tipo, int idProveedor) throws SQLException {
		return DbHelper.hasRows(conn, "SELECT Numero FROM BoletaHC WHERE Numero="+numero+" AND Tipo="+tipo+" AND IdProveedor="+idProveedor);
	}

	/**
	 * Binds each ? placeholder, in order, from params as a string, then returns the affected row
	 * count. The Statement is created only to reach its JDBC Connection. Finally blocks close both
	 * the prepared statement and that Statement, even when the update throws. Free text such as
	 * comments and descriptions is sent this way, while numbers and dates are concatenated into
	 * the SQL.
	 */
	private static int executeParamUpdate(DbSession conn, String sql, String... params) throws SQLException {
		Statement st = DbHelper.createStatement(conn);
		try {
			PreparedStatement ps = st.getConnection().prepareStatement(sql);
			try {
				for( int i=0;i<params.length;i++ )
					ps.setString(i+1, params[i]);
				return ps.executeUpdate();
			} finally {
				ps.close();
			}
		} finally {
			st.close();
		}
	}

	/**
	 * Looks a header up by its purchase-document id instead of by the composite key.
	 */
	static boolean existsByIdDoc(DbSession conn, int idDoc) throws SQLException {
		return DbHelper.hasRows(conn, "SELECT Numero FROM BoletaHC WHERE IdDoc="+idDoc);
	}

	public boolean exists(DbSession conn, long numero, int tipo, int idProveedor) throws AppException {
		try {
			DbHelper.beginQuickRead(conn);
			Permisos.checkAccess(conn, 0);
			// Returns false when no header matches; any failure, including a permission failure,
			// is rethrown through handleError.
			boolean respuesta = existsInDb(conn, numero, tipo, idProveedor);
			DbHelper.endRead(conn);
			return respuesta;
		} catch (Exception e) {
			throw DbHelper.handleError(conn, e);
		}
	}

	public Boleta getBoleta(DbSession conn, long numero, int tipo, int idProveedor) throws AppException {
		try {
			DbHelper.beginRead(conn);
			Permisos.checkAccess(conn, 0);
			// Null when no header matches the key; otherwise the header with its items and their
			// allocations.
			Boleta b = loadWithDetails(conn, numero, tipo, idProveedor);
			DbHelper.endRead(conn);
			return b;
		} catch (Exception e) {
			throw DbHelper.handleError(conn, e);
		}
	}

	static Boleta findByIdDoc(DbSession conn, int idDoc) throws SQLException {
		Statement st = DbHelper.createStatement(conn);
		// Resolves the composite key from idDoc. When several rows share the idDoc, only the first
		// returned is used. Returns null when none match.
		ResultSet rs   = st.executeQuery("SELECT Numero, Tipo, IdProveedor FROM BoletaHC WHERE IdDoc="+idDoc);
		if( !rs.next() ) {
			st.close();
			return null;
		}
		long numero   = rs.getLong  ("Numero");
		int  tipo     = rs.getInt   ("Tipo");
		int  idProvee = rs.getInt   ("IdProveedor");
		// The statement is closed before loadWithDetails opens its own statements for the same
		// session.
		st.close();
		return loadWithDetails(conn, numero, tipo, idProvee);
	}

	/** Carga solo la fila de encabezado (sin detalles). */
	static Boleta loadBoleta(DbSession conn, long numero, int tipo, int idProveedor) throws SQLException {
		// The key fields of the result are copied from the arguments rather than read back from
		// the row. Returns null when no row matches.
		Statement st = DbHelper.createStatement(conn);
		ResultSet rs   = st.executeQuery( "SELECT * FROM BoletaHC WHERE numero="+numero+" AND tipo="+tipo+" AND idProveedor="+idProveedor );
		if( !rs.next() ) {
			st.close();
			return null;
		}
		Boleta o     = new Boleta();
		o.numero            = numero;
		o.tipo              = tipo;
		o.idProveedor       = idProveedor;
		o.idDoc             = rs.getInt   ("idDoc");
		o.idSucursal        = rs.getInt   ("idSucursal");
		o.fechaEmision      = DateValue.fromResultSet( rs, "fechaEmision" );
		o.fechaVencimiento  = DateValue.fromResultSet( rs, "fechaVencimiento" );
		o.descuento         = rs.getLong  ("descuento");
		o.recargo           = rs.getLong  ("recargo");
		o.liquido           = rs.getLong  ("liquido");
		o.impuesto          = rs.getLong  ("impuesto");
		o.monto             = rs.getLong  ("monto");
		// montoPagado is a BigDecimal, unlike the long amounts above; callers test it against
		// BigDecimal.ZERO to decide whether payments exist.
		o.montoPagado       = rs.getBigDecimal("montoPagado");
		o.cancelada         = rs.getInt   ("cancelada");
		o.porcImp           = rs.getBigDecimal("porcImp");
		o.retieneReceptor   = rs.getInt   ("retieneReceptor");
		o.idPeriodoContable = rs.getInt   ("idPeriodoContable");
		o.idRendicionFondos = rs.getInt   ("idRendicionFondos");
		o.descripcion       = rs.getString("descripcion");
		o.comentario        = rs.getString("comentario");
		o.idUsuarioAgregador= rs.getString("idUsuarioAgregador");
		o.fechaRegistro     = DateValue.fromResultSet( rs, "fechaRegistro" );
		o.horaRegistro      = SqlTime.fromResultSet( rs, "horaRegistro" );
		o.idCuentaContable  = rs.getInt   ("idCuentaContable");
		o.pagoRet           = rs.getInt   ("pagoRet");
		st.close();
		return o;
	}

	/** Carga encabezado + detalles (incluyendo asignaciones de centros de costo). Usado por todos los métodos que retornan una Boleta completa. */
	static Boleta loadWithDetails(DbSession conn, long numero, int tipo, int idProveedor) throws SQLException {
		Boleta o = loadBoleta(conn, numero, tipo, idProveedor);
		// A missing header returns null before any item query runs.
		if( o == null )
			return null;

		Statement st = DbHelper.createStatement(conn);
		// Items are read in NItem order, so detalles keeps the stored item order.
		ResultSet rs = st.executeQuery( "SELECT * FROM DetalleBHC WHERE NDoc="+numero+" AND TipoDoc="+tipo+" AND IdProveedor="+idProveedor+ " ORDER BY NItem" );
		while( rs.next() ) {
			DetalleDocumento det = new DetalleDocumento();
			det.nDoc            = numero;
			det.tipoDoc         = tipo;
			det.idProveedor     = idProveedor;
			det.nItem           = rs.getInt    ("NItem"  );
			det.cantidad        = rs.getBigDecimal("Cantidad");
			det.idProducto      = rs.getInt    ("IdProducto");
			det.descripcion     = rs.getString ("Descripcion");
			det.precio          = rs.getBigDecimal("Precio");
			// PrecioTotal is read as a long and wrapped in a BigDecimal, while the other price
			// columns are read as BigDecimal directly.
			det.precioTotal     = new java.math.BigDecimal( rs.getLong("PrecioTotal") );
			det.precioBruto     = rs.getBigDecimal("PrecioBruto");
			det.precioNEX       = rs.getBigDecimal("PrecioNEX");
			det.precioTotalBruto= rs.getBigDecimal("PrecioTotalBruto");
			det.precioTotalNEX  = rs.getBigDecimal("PrecioTotalNEX");
			// A second statement runs one allocation query per item while the outer result set is
			// still open, and it is closed before the next item.
			Statement st1 = DbHelper.createStatement(conn);
			ResultSet rs1 = st1.executeQuery("SELECT * FROM AsigCCDetBHC WHERE nDoc="+det.nDoc+" AND tipoDoc="+det.tipoDoc+" AND idProveedor="+det.idProveedor+" AND NItem="+det.nItem);
			while( rs1.next() ) {
				AsignacionCentroCosto asig     = new AsignacionCentroCosto();
				asig.nDoc            = det.nDoc;
				asig.tipoDoc         = det.tipoDoc;
				asig.idProveedor     = det.idProveedor;
				asig.nItem           = det.nItem;
				asig.cantidad        = rs1.getBigDecimal("cantidad");
				asig.idCentroCosto   = rs1.getInt   ("idCentroCosto");
				asig.precioTotal     = rs1.getLong  ("precioTotal");
				asig.precioTotalBruto= rs1.getBigDecimal("precioTotalBruto");
				asig.precioTotalNEX  = rs1.getBigDecimal("precioTotalNEX");
				asig.precioTotalBrutoAjustado= rs1.getBigDecimal("precioTotalBrutoAjustado");
				asig.precioTotalNEXAjustado  = rs1.getBigDecimal("precioTotalNEXAjustado");
				det.asignacionesCC.add(asig);
			}
			st1.close();
			o.detalles.add(det);
		}
		st.close();
		return o;
	}

	public Vector listProveedorIds(DbSession conn, long numero, int tipo) throws AppException {
		try {
			DbHelper.beginRead(conn);
			Permisos.checkAccess(conn, 0);
			// The same number and type may exist for several suppliers, so every matching supplier
			// id is returned. The result is empty when none match.
			Vector filas = DbHelper.queryRows(conn, "SELECT IdProveedor FROM BoletaHC WHERE Numero="+numero+" AND Tipo="+tipo);
			Vector<Integer> ids    = new Vector<Integer>();
			for(Enumeration e = filas.elements(); e.hasMoreElements();) {
				Vector fila = (Vector)e.nextElement();
				// Each row from queryRows is a Vector whose first column is cast to Integer.
				ids.add ( (Integer)fila.get(0) );
			}
			DbHelper.endRead(conn);
			return ids;
		} catch (Exception e) {
			throw DbHelper.handleError(conn, e);
		}
	}

	public void updateBoleta(DbSession conn, Boleta o) throws AppException {
		try {
			DbHelper.beginWrite(conn);
			Permisos.checkAccess(conn, 0);
			// validar and calcular run before the stored header is loaded, so the liquido compared
			// below is the recalculated one.
			o.validar();
			o.calcular();
			Boleta  oBD    = loadBoleta(conn, o.numero, o.tipo, o.idProveedor);
			if( oBD == null )
				throw new AppException("La boleta indicada ya no existe.");
			// Permission 1180 allows any edit. Without it, 1182 allows an edit only when both the
			// stored and the new emission dates are today. With neither permission, the edit is
			// refused. Example: stored date today, new date yesterday, user holding only 1182, so
			// the edit is refused.
			if( !Permisos.hasPermission(conn,1180) ) {
				if( Permisos.hasPermission(conn,1182) ) {
					if( !DateFormatter.isToday(oBD.fechaEmision) || !DateFormatter.isToday(o.fechaEmision) ) {
						throw new AppException( "No tiene permiso para modificar boleta de honorarios de fecha no actual." );
					}
				}
				else {
					throw new AppException("No tiene permiso para modificar boletas de honorarios recibidas." );
				}
			}
			// The net amount may change only while the stored montoPagado is exactly zero; other
			// fields stay editable even when payments exist.
			if( oBD.liquido != o.liquido ) {
				if( oBD.montoPagado.compareTo(BigDecimal.ZERO) != 0 ) {
					throw new AppException("La boleta tiene líquido $"+oBD.liquido+", y registra pagos, así que no es posible modificarlo." );
				}
			}
			
			// actualizamos DOCUMENTO:
			DteImporter.updatePurchaseDocumentAmount(conn, o.idDoc, o.fechaEmision, o.liquido);
			
			// The two placeholders bind comment, then description. The key in the WHERE clause is
			// taken from the incoming receipt, and RetieneReceptor, PorcImp and the registration
			// fields are not in the SET list.
			executeParamUpdate( conn, "UPDATE BoletaHC SET FechaEmision='" + DateFormatter.toSql( o.fechaEmision ) + "', FechaVencimiento='" + DateFormatter.toSql( o.fechaVencimiento ) + "', "+
				"Recargo="+o.recargo+",Descuento="+o.descuento+",Liquido="+o.liquido+",Impuesto="+o.impuesto+",Monto="+o.monto+",Comentario=?" + ",IdPeriodoContable="+o.idPeriodoContable+ ",Descripcion=?,idSucursal="+o.idSucursal+",idCuentaContable="+o.idCuentaContable+
				" WHERE Numero="+o.numero+" AND Tipo="+o.tipo+" AND IdProveedor="+o.idProveedor,
				o.comentario, o.descripcion
			);
			// Allocations are deleted before items, then every item is reinserted with NItem
			// renumbered 1..n by list position; for example, items stored as 1, 5, 7 are rewritten
			// as 1, 2, 3.
			DbHelper.executeUpdate( conn, "DELETE FROM AsigCCDetBHC WHERE NDoc="+o.numero+" AND TipoDoc="+o.tipo+" AND IdProveedor="+o.idProveedor );
			DbHelper.executeUpdate( conn, "DELETE FROM DetalleBHC WHERE NDoc="+o.numero+" AND TipoDoc="+o.tipo+" AND IdProveedor="+o.idProveedor );
			for( int i=0;i<o.getDetalles().size();i++ ) {
				DetalleDocumento det = o.getDetalles().get(i);
				executeParamUpdate( conn, "INSERT INTO DetalleBHC (NDoc, TipoDoc, IdProveedor, NItem, Cantidad, IdProducto, Descripcion, DescripcionNorm, Precio, PrecioTotal, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, idCentroCosto) "+ "VALUES ("+o.numero+","+o.tipo+","+o.idProveedor+","+(i+1)+","+det.cantidad+","+det.idProducto+",?,?,"+det.precio+","+det.precioTotal+","+det.precioBruto+","+det.precioNEX+","+det.precioTotalBruto+","+det.precioTotalNEX+","+det.idCentroCosto+")", det.descripcion, Util.normalize(det.descripcion) );
				for( int j=0;j<det.asignacionesCC.size();j++ ) {
					// Each allocation row is written with the nDoc, tipoDoc, idProveedor and nItem
					// held on the allocation object, not with the header key or the renumbered
					// index.
					AsignacionCentroCosto asig = det.asignacionesCC.get(j);
					// AGREGAMOS DETALLE DE ASIGNACIÓN DE COSTOS PARA EL DETALLE:
					DbHelper.executeUpdate( conn, "INSERT INTO AsigCCDetBHC (nDoc, tipoDoc, idProveedor, nItem, idCentroCosto, cantidad, precioTotal, precioTotalNEX, precioTotalBruto, precioTotalNEXAjustado, precioTotalBrutoAjustado) VALUES (" + asig.nDoc + ", " + asig.tipoDoc + ", " + asig.idProveedor + ", " + asig.nItem + ", " + asig.idCentroCosto + ", " + asig.cantidad + ", " + asig.precioTotal + ", " + asig.precioTotalNEX + ", " + asig.precioTotalBruto + ", " + asig.precioTotalNEXAjustado + ", " + asig.precioTotalBrutoAjustado + ")");
				}
			}	
			// For a receipt tied to a fund rendition, a changed net amount must pass
			// checkLiquidoEditable, and the rendition's work-order expenses are recomputed either
			// way. Both calls run after the rows are rewritten, so a failure there is thrown
			// before the commit.
			if( oBD.idRendicionFondos != 0 ) {
				if( oBD.liquido != o.liquido )
					RendicionFondosService.checkLiquidoEditable( conn, oBD.idRendicionFondos );
				RendicionFondosService.updateOrdenTrabajoGastos( conn, oBD.idRendicionFondos );
			}
			DbHelper.commit(conn);
		} catch (Exception e) {
			throw DbHelper.handleError(conn, e);
		}
	}

	public void deleteBoleta(DbSession conn, long numero, int tipo, int idProveedor) throws AppException {
		try {
			DbHelper.beginWrite(conn);
			Permisos.checkAccess(conn, 0);
			// Checks run in this order: the receipt exists, it is not tied to a fund rendition,
			// the user has permission, and it has no payments. Nothing is deleted until all four
			// pass.
			Boleta oBD   = loadBoleta(conn, numero, tipo, idProveedor);
			if( oBD == null ) {
				throw new AppException("La boleta de honorarios indicada ya no existe.");
			}
			if( oBD.idRendicionFondos != 0 ) {
				throw new AppException("La boleta se menciona en una rendición de fondos, no se puede eliminar.");
			}
			// Same permission scheme as updateBoleta: with 1182 but not 1180, only receipts
			// emitted today may be deleted.
			if( !Permisos.hasPermission(conn, 1180) ) {
				if( Permisos.hasPermission(conn, 1182) ) {
					if( !DateFormatter.isToday( oBD.fechaEmision ) ) {
						throw new AppException("No tiene permiso para eliminar boleta de honorarios de fecha no actual.");
					}
				}
				else {
					throw new AppException("No tiene permiso para eliminar boletas de honorarios recibidas.");
				}
			}
			if( oBD.montoPagado.compareTo(BigDecimal.ZERO) != 0 ) {
				throw new AppException("La boleta de honorarios indicada registra pagos. No se puede eliminar.");
			}
			deleteCascade(conn, numero, tipo, idProveedor);
			DbHelper.commit(conn);
		} catch (Exception e) {
			throw DbHelper.handleError(conn, e);
		}
	}

	/**
	 * Cascada de borrado de una boleta de honorarios recibida.
	 */
	static void deleteCascade(DbSession conn, long numero, int tipo, int idProveedor) throws AppException, SQLException {
		// The full receipt is loaded before any delete, so its idDoc and contents are still at
		// hand for the document removal and the archive copy that follow.
		Boleta oBD = loadWithDetails(conn, numero, tipo, idProveedor);
		// Child rows go first: allocations, then items, then the header.
		DbHelper.executeUpdate(conn, "DELETE FROM AsigCCDetBHC WHERE nDoc="+numero+" AND tipoDoc="+tipo+" AND idProveedor="+idProveedor );
		DbHelper.executeUpdate(conn, "DELETE FROM DetalleBHC WHERE nDoc="+numero+" AND tipoDoc="+tipo+" AND idProveedor="+idProveedor );
		DbHelper.executeUpdate(conn, "DELETE FROM BoletaHC WHERE numero="+numero+" AND tipo="+tipo+" AND idProveedor="+idProveedor );
		// ELIMINAMOS DOCUMENTO DE LA BOLETA:
		DteImporter.deletePurchaseDocumentRecords(conn, oBD.idDoc);
		// The archived receipt is the copy loaded before the deletes, including its items and
		// allocations.
		DeletedDocDao.archiveBoleta(conn, oBD);
	}

	public void insertBoleta(DbSession conn, Boleta o) throws AppException {
		try {
			DbHelper.beginWrite(conn);
			Permisos.checkAccess(conn, 0);
			o.validar();
			// VALIDAMOS QUE NO EXISTA LA BOLETA PARA EL PROVEEDOR:
			if( existsInDb(conn, o.numero, o.tipo, o.idProveedor) ) {
				throw new AppException("YA EXISTE una boleta registrada con ese NÚMERO del proveedor." );
			}
			// Same permission scheme as updateBoleta, applied to the new emission date alone.
			if( !Permisos.hasPermission(conn,1180) ) {
				if( Permisos.hasPermission(conn,1182) ) {
					if(!DateFormatter.isToday(o.fechaEmision)) {
						throw new AppException( "No tiene permiso para agregar boleta de honorarios de fecha no actual." );
					}
				}
				else {
					throw new AppException( "No tiene permiso para agregar boletas de honorarios." );
				}
			}
			// The adding user and the registration date and time come from the session and the
			// current timestamp, replacing any values the caller set.
			o.idUsuarioAgregador = conn.user;
			Timestamp ts = new Timestamp();
			o.fechaRegistro= ts.getDate();
			o.horaRegistro = ts.getTime();
			insertRows(conn, o);
			DbHelper.commit(conn);
		} catch (Exception e) {
			throw DbHelper.handleError(conn, e);
		}
	}

	/** Inserta las filas de encabezado/detalles/asignaciones de una Boleta ya validada. No hace el check de permisos ni el commit — eso queda a cargo del método público. */
	static void insertRows(DbSession conn, Boleta o) throws SQLException, AppException {
		// A period whose cerradoCompras is 1 is closed to purchases and rejects the insert before
		// anything is written.
		if( PeriodoContableDao.consultarPeriodo(conn, o.idPeriodoContable).cerradoCompras == 1 ) {
			// This check runs before anything is written, so a closed period leaves no purchase
			// document or receipt rows behind.
			throw new AppException("El período contable indicado está CERRADO a COMPRAS.");
		}
		
		// AGREGAMOS DOCUMENTO:
		o.idDoc = DteImporter.insertPurchaseDocument(conn, o.numero, o.tipo, o.idProveedor, o.fechaEmision, o.liquido);
		// Amounts are recalculated after idDoc has been assigned, and the header insert below
		// stores the recalculated values.
		o.calcular();
		// The three placeholders bind comment, description and adding user, in that order.
		// fechaRegistro and horaRegistro must already be set, as insertBoleta does, because their
		// SQL form is taken here.
		executeParamUpdate( conn, "INSERT INTO BoletaHC (Numero, Tipo, IdProveedor, IdDoc, FechaEmision, FechaVencimiento, RetieneReceptor, Recargo, Descuento, Liquido, Impuesto, Monto, Comentario, PorcImp, IdPeriodoContable, Descripcion, idSucursal, idUsuarioAgregador, fechaRegistro, horaRegistro, idCuentaContable) VALUES ("+o.numero+","+o.tipo+","+o.idProveedor+","+o.idDoc+",'"+DateFormatter.toSql(o.fechaEmision)+"','"+DateFormatter.toSql(o.fechaVencimiento)+"',"+o.retieneReceptor+","+o.recargo+","+o.descuento+","+o.liquido+","+o.impuesto+","+o.monto+",?,"+o.porcImp+","+o.idPeriodoContable+",?,"+o.idSucursal+",?,'"+o.fechaRegistro.toSql()+"',"+o.horaRegistro.toSqlValue()+","+o.idCuentaContable+")", o.comentario, o.descripcion, o.idUsuarioAgregador );
		// Items are numbered 1..n by list position, as in updateBoleta.
		for( int i=0;i<o.getDetalles().size();i++ ) {
			DetalleDocumento det = o.getDetalles().get(i);
			executeParamUpdate( conn, "INSERT INTO DetalleBHC (NDoc, TipoDoc, IdProveedor, NItem, Cantidad, IdProducto, Descripcion, DescripcionNorm, Precio, PrecioTotal, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, idCentroCosto) "+ "VALUES ("+o.numero+","+o.tipo+","+o.idProveedor+","+(i+1)+","+det.cantidad+","+det.idProducto+",?,?,"+det.precio+","+det.precioTotal+","+det.precioBruto+","+det.precioNEX+","+det.precioTotalBruto+","+det.precioTotalNEX+","+det.idCentroCosto+")", det.descripcion, Util.normalize(det.descripcion) );
		}
		// Allocations are inserted only after every item row exists.
		insertAsignaciones(conn, o);
		// A receipt tied to a fund rendition is added to it, and then the rendition's work-order
		// expenses are recomputed.
		if( o.idRendicionFondos != 0 ) {
			RendicionFondosService.addBoleta(conn, o.idRendicionFondos, o.numero, o.tipo, o.idProveedor);
			RendicionFondosService.updateOrdenTrabajoGastos( conn, o.idRendicionFondos );
		}
	}

	/**
	 * Inserta las filas de asignación de centros de costo de los detalles
	 * de una boleta.
	 */
	static void insertAsignaciones(DbSession conn, Boleta boleta) throws SQLException {
		// Walks each item's allocation list in order, so items without allocations insert nothing.
		// Every value, including BigDecimal ones, enters the statement through its string form.
		for( int i=0;i<boleta.getDetalles().size();i++ ) {
			DetalleDocumento det = boleta.getDetalles().get(i);
			for( int j=0;j<det.asignacionesCC.size();j++ ) {
				AsignacionCentroCosto asig = det.asignacionesCC.get(j);
				// AGREGAMOS DETALLE DE ASIGNACIÓN DE COSTOS PARA EL DETALLE:
				DbHelper.executeUpdate( conn, "INSERT INTO AsigCCDetBHC (nDoc, tipoDoc, idProveedor, nItem, idCentroCosto, cantidad, precioTotal, precioTotalNEX, precioTotalBruto, precioTotalNEXAjustado, precioTotalBrutoAjustado) VALUES (" + asig.nDoc + ", " + asig.tipoDoc + ", " + asig.idProveedor + ", " + asig.nItem + ", " + asig.idCentroCosto + ", " + asig.cantidad + ", " + asig.precioTotal + ", " + asig.precioTotalNEX + ", " + asig.precioTotalBruto + ", " + asig.precioTotalNEXAjustado + ", " + asig.precioTotalBrutoAjustado + ")");
			}
		}
	}

	public void changeNumero(DbSession conn, long numero, int tipo, int idProveedor, int nuevoNumero) throws AppException {
		try {
			DbHelper.beginWrite(conn);
			Permisos.checkAccess(conn, 0);
			// The header is loaded first: it confirms that the old key exists and supplies idDoc
			// for renumbering the purchase document.
			Boleta o      = loadBoleta(conn, numero, tipo, idProveedor);
			if( o == null ) {
				throw new AppException("YA NO EXISTE el documento." );
			}
			// The new number must be free for the same type and supplier. Example: receipt 10 of
			// type 1 cannot become 12 if 12 of type 1 already exists for that supplier.
			if( existsInDb(conn, nuevoNumero, tipo, idProveedor) ) {
				throw new AppException("YA EXISTE una boleta de honorarios del proveedor registrada con el número "+nuevoNumero);
			}
			DbHelper.executeUpdate( conn, "UPDATE BoletaHC SET Numero="+nuevoNumero+" WHERE Numero="+numero+" AND Tipo="+tipo+" AND IdProveedor="+idProveedor );
			
			// ACTUALIZAMOS DOCUMENTO:
			DteImporter.updatePurchaseDocumentNumber(conn, o.idDoc, nuevoNumero, tipo);
			
			DbHelper.commit(conn);
		} catch( Exception e ) {
			throw DbHelper.handleError(conn, e);
		}
	}

	public void changeTipo(DbSession conn, long numero, int tipo, int idProveedor, int nuevoTipo) throws AppException {
		try {
			DbHelper.beginWrite(conn);
			Permisos.checkAccess(conn, 0);
			// The source receipt is not checked for existence. If no row matches, the update
			// changes nothing and the commit still runs.
			if( existsInDb(conn, numero, nuevoTipo, idProveedor) ) {
				throw new AppException("Ya hay una boleta de honorarios del proveedor de ese tipo con el número "+numero);
			}
			DbHelper.executeUpdate( conn, "UPDATE BoletaHC SET Tipo="+nuevoTipo+" WHERE Numero="+numero+" AND Tipo="+tipo+" AND IdProveedor="+idProveedor );
			DbHelper.commit(conn);
		} catch( Exception e ) {
			throw DbHelper.handleError(conn, e);
		}
	}
}
