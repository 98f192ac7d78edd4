/*
 * Reads and maintains warehouse rows in table Bodega, their per-product stock rows in ProdBod, and
 * the named groups in BodInternet that bodegas can be assigned to. Each public method follows one
 * pattern: it opens a read or a transaction on the DbSession, calls Permisos.validarAcceso, runs a
 * static worker, and then ends the read or confirms the transaction. Any exception is handed to
 * DbHelper.procesarExcepcion, and whatever that returns is thrown. The static workers open no read
 * or transaction and check no access, so package callers must supply that context themselves. Most
 * single lookups build their Bodega through cargarBodega, which returns null when the id has no
 * row.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.Bodega;
import facturacion.ent.BodegaInternet;
import facturacion.ent.DocumentType;
import facturacion.ent.WarehouseKeeper;
import reutil.AppException;
import reutil.BranchInfo;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

/**
 * Has no fields, so all state lives in the DbSession passed to each call and in the database.
 */
public class BodegaService {
	/**
	 * Arma vector con las bodegas registradas del tipo indicado.
	 */
	public Vector getBodegas(DbSession s, int tipoBodegas) throws AppException {
		try {
			DbHelper.iniciarLectura(s);
			Permisos.validarAcceso(s, 0);
			Vector v = cargarBodegas(s, tipoBodegas);
			// The read is ended only on the normal path; on any failure control jumps to the
			// catch, which gives the session and exception to procesarExcepcion.
			DbHelper.terminarLectura(s);
			return v;
		} catch (Exception e) {
			throw DbHelper.procesarExcepcion(s, e);
		}
	}
	
	/**
	 * Builds the list form of Bodega, which fills fewer fields than cargarBodega: phones, fax,
	 * PorDefecto and idSucursalLugar stay unset.
	 */
	static Vector cargarBodegas(DbSession s, int tipoBodegas) throws SQLException {
		Statement st = DbHelper.crearStatement(s);
		String sql = "SELECT * FROM Bodega WHERE Id>0 ";
		// A tipoBodegas other than BODEGAS_ACTIVAS or BODEGAS_INACTIVAS adds no Inactiva filter,
		// so every row with Id>0 is listed.
		if (tipoBodegas == DocumentType.BODEGAS_ACTIVAS)
			sql += "AND Inactiva=0 ";
		else {
			if (tipoBodegas == DocumentType.BODEGAS_INACTIVAS)
				sql += "AND Inactiva=1 ";
		}
		ResultSet r = st.executeQuery(sql + " ORDER BY Nombre");
		Vector v = new Vector();
		while (r.next()) {
			Bodega bodega = new Bodega();
			bodega.id = r.getInt("Id");
			bodega.codigo = r.getString("Codigo");
			bodega.nombre = r.getString("Nombre");
			bodega.observacion = r.getString("Observacion");
			bodega.direccion = r.getString("Direccion");
			bodega.idComuna = r.getInt("IdComuna");
			bodega.esBodegaTransito = r.getInt("esBodegaTransito");
			bodega.inactiva = r.getInt("Inactiva");
			v.add(bodega);
		}
		st.close();
		return v;
	}

	/**
	 * Applies the same filters and name order as cargarBodegas, but returns only the ids as
	 * Integer objects.
	 */
	static Vector cargarIdsBodegas(DbSession s, int tipoBodegas) throws SQLException {
		Statement st = DbHelper.crearStatement(s);
		String sql = "SELECT id FROM Bodega WHERE Id>0 ";
		if (tipoBodegas == DocumentType.BODEGAS_ACTIVAS)
			sql += "AND Inactiva=0 ";
		else {
			if (tipoBodegas == DocumentType.BODEGAS_INACTIVAS)
				sql += "AND Inactiva=1 ";
		}
		ResultSet r = st.executeQuery(sql + " ORDER BY Nombre");
		Vector v = new Vector();
		while (r.next()) {
			v.add(Integer.valueOf(r.getInt("Id")));
		}
		st.close();
		return v;
	}

	/**
	 * Busca bodega por ID.
	 */
	public Bodega getBodega(DbSession s, int id) throws AppException {
		try {
			DbHelper.iniciarLectura(s);
			Permisos.validarAcceso(s, 0);
			Bodega p = cargarBodega(s, id);
			DbHelper.terminarLectura(s);
			return p;
		} catch (Exception e) {
			throw DbHelper.procesarExcepcion(s, e);
		}
	}
	
	/**
	 * Busca bodega por codigo.
	 */
	public Bodega getBodegaPorCodigo(DbSession s, String codigo) throws AppException {
		try {
			DbHelper.iniciarLectura(s);
			Permisos.validarAcceso(s, 0);
			
			// The code is sanitized before it is concatenated into the query text below.
			codigo = Util.sanitizar(codigo);
			
			int id;
			Statement st = DbHelper.crearStatement(s);
			ResultSet r = st.executeQuery("SELECT Id FROM Bodega WHERE Codigo='" + codigo + "'");
			// Only the first matching row is used if several bodegas share a code; an empty code
			// can match several, because modificarBodega and agregarBodega skip the code check
			// when the code is empty.
			if (r.next())
				id = r.getInt("Id");
			else {
				// This early return still closes the statement and ends the read, keeping every
				// iniciarLectura paired with a terminarLectura.
				st.close();
				DbHelper.terminarLectura(s);
				return null;
			}
			st.close();
			
			Bodega p = cargarBodega(s, id);
			DbHelper.terminarLectura(s);
			return p;
		} catch (Exception e) {
			throw DbHelper.procesarExcepcion(s, e);
		}
	}

	/**
	 * @param idUser Id de usuario (bodeguero)
	 * @return null si ese usuario no es bodeguero.
	 */
	public Bodega getBodegaDeBodeguero(DbSession s, int idUser) throws AppException {
		try {
			DbHelper.iniciarLectura(s);
			Permisos.validarAcceso(s, 0);
			
			// A null result means the user has no WarehouseKeeper row, and the method returns
			// null.
			WarehouseKeeper bodeguero = WarehouseKeeperDao.queryWarehouseKeeper(s, idUser);
			if (bodeguero == null) {
				DbHelper.terminarLectura(s);
				return null;
			}
			
			// If the keeper's idBodega no longer matches a Bodega row, cargarBodega also yields
			// null here.
			Bodega p = cargarBodega(s, bodeguero.idBodega);
			DbHelper.terminarLectura(s);
			return p;
		} catch (Exception e) {
			throw DbHelper.procesarExcepcion(s, e);
		}
	}

	/**
	 * Loads the full row for one id; the id is copied from the argument rather than read back, and
	 * null is returned when no row matches.
	 */
	static Bodega cargarBodega(DbSession s, int idBodega) throws SQLException {
		Statement st = DbHelper.crearStatement(s);
		ResultSet r = st.executeQuery("SELECT * FROM Bodega WHERE Id=" + idBodega);
		if (!r.next()) {
			st.close();
			return null;
		}
		Bodega p = new Bodega();
		p.id = idBodega;
		p.codigo = r.getString("Codigo");
		p.nombre = r.getString("Nombre");
		p.observacion = r.getString("Observacion");
		p.direccion = r.getString("Direccion");
		p.idComuna = r.getInt("IdComuna");
		p.fono1 = r.getString("Fono1");
		p.fono2 = r.getString("Fono2");
		p.fax = r.getString("Fax");
		p.celular = r.getString("Celular");
		p.esBodegaTransito = r.getInt("esBodegaTransito");
		p.porDefecto = r.getInt("PorDefecto");
		p.inactiva = r.getInt("Inactiva");
		p.idSucursalLugar = r.getInt("idSucursalLugar");
		st.close();
		return p;
	}

	/**
	 * Busca la bodega de trabajo para la sucursal indicada, o bien si es -1, entre sus asignadas al vendedor que sea la para trabajar.
	 */
	public Bodega getBodegaSucursal(DbSession s, int idSucursal) throws AppException {
		try {
			DbHelper.iniciarLectura(s);
			Permisos.validarAcceso(s, 0);
			
			Bodega p = cargarBodegaSucursal(s, idSucursal);
			DbHelper.terminarLectura(s);
			return p;
		} catch (Exception e) {
			throw DbHelper.procesarExcepcion(s, e);
		}
	}

	/**
	 * For a given sucursal, reads its IdBodega column; for -1, uses the bodega of the current
	 * sucursal as loaded by SucursalDao.loadSucursalActual.
	 */
	static Bodega cargarBodegaSucursal(DbSession s, int idSucursal) throws SQLException, AppException {
		int idBodega = -1;
		if (idSucursal != -1) {
			Statement st = DbHelper.crearStatement(s);
			ResultSet r = st.executeQuery("SELECT IdBodega FROM Sucursal WHERE id=" + idSucursal);
			if (r.next())
				idBodega = r.getInt(1);
			else {
				st.close();
				// A missing sucursal is an error here, whereas cargarBodegaDevolucion returns null
				// in the same case.
				throw new AppException("YA NO EXISTE sucursal indicada");
			}
			st.close();
		}
		else {
			idBodega = SucursalDao.loadSucursalActual(s, true).idBodega;
		}
		
		// If the sucursal's IdBodega is SQL NULL, JDBC getInt yields 0, so the lookup runs for
		// Id=0.
		return cargarBodega(s, idBodega);
	}
	
	/**
	 * Busca la bodega para mercadería devuelta, para la sucursal indicada, o bien si es -1, la bodega por defecto.
	 */
	public Bodega getBodegaDevolucion(DbSession s, int idSucursal) throws AppException {
		try {
			DbHelper.iniciarLectura(s);
			Permisos.validarAcceso(s, 0);
			
			Bodega p = cargarBodegaDevolucion(s, idSucursal);
			DbHelper.terminarLectura(s);
			return p;
		} catch (Exception e) {
			throw DbHelper.procesarExcepcion(s, e);
		}
	}

	/**
	 * Chooses between the sucursal's IdBodegaDev column and the bodega flagged PorDefecto=1 when
	 * idSucursal is -1.
	 */
	static Bodega cargarBodegaDevolucion(DbSession s, int idSucursal) throws SQLException {
		int idBodega = -1;

		Statement st = DbHelper.crearStatement(s);
		ResultSet r;
		if (idSucursal != -1) {
			r = st.executeQuery("SELECT IdBodegaDev FROM Sucursal WHERE id=" + idSucursal);
		}
		else
			r = st.executeQuery("SELECT Id FROM Bodega WHERE PorDefecto=1");
		// Either query returns null when it finds no row; if several rows have PorDefecto=1, only
		// the first one read is used.
		if (r.next())
			idBodega = r.getInt(1);
		else {
			st.close();
			return null;
		}
		st.close();
		
		return cargarBodega(s, idBodega);
	}

	/**
	 * @param loadAsignadas si es true, se asignan tambien las bodegas definidas para ellas.
	 */
	public Vector getBodegasInternet(DbSession s, boolean loadAsignadas) throws AppException {
		try {
			DbHelper.iniciarLectura(s);
			Permisos.validarAcceso(s, 0);
			Vector v = cargarBodegasInternet(s, loadAsignadas);
			DbHelper.terminarLectura(s);
			return v;
		} catch (Exception e) {
			throw DbHelper.procesarExcepcion(s, e);
		}
	}
	
	/**
	 * Issues one extra query per group when loadAsignadas is true, so N groups cost N+1 queries.
	 */
	static Vector cargarBodegasInternet(DbSession s, boolean loadAsignadas) throws SQLException {
		DataTable dt = DbHelper.consultarTabla(s, "SELECT id, nombre FROM BodInternet ORDER BY nombre");
		Vector v = new Vector();
		for (int i = 0; i < dt.cantFilas(); i++) {
			BodegaInternet internet = new BodegaInternet();
			internet.id = dt.getInt(i, 0);
			// Concatenating with an empty string turns the column value into text whatever its
			// Java type.
			internet.nombre = dt.getValor(i, 1) + "";
			
			// Without loadAsignadas, idsBodegas keeps whatever the BodegaInternet constructor
			// sets.
			if (loadAsignadas)
				internet.idsBodegas = DbHelper.consultarListaEnteros(s, "SELECT id FROM Bodega WHERE idBodInternet=" + internet.id + " ORDER BY nombre");
			
			v.add(internet);
		}
		return v;
	}

	/**
	 * Purga tabla Bodinternet y recrea con las definiciones de bodegas internet,
	 * y actualiza en Bodega las referencias.
	 */
	static void guardarBodegasInternet(DbSession s, Vector v) throws SQLException, AppException {
		// Clearing every reference before deleting BodInternet means no Bodega points at a group
		// id that is about to disappear. It also makes the duplicate check below work, because any
		// reference found afterwards was written earlier in this same loop.
		DbHelper.ejecutar(s, "UPDATE Bodega SET idBodInternet=null");
		DbHelper.ejecutar(s, "DELETE FROM BodInternet");

		for (int i = 0; i < v.size(); i++) {
			BodegaInternet internet = (BodegaInternet)v.get(i);
			
			// Each group gets a fresh id, and the new id is written back into the caller's
			// BodegaInternet object.
			internet.id = DbHelper.siguienteId(s, "BodInternet");
			PreparedStatement ps = DbHelper.getConexion(s).prepareStatement("INSERT INTO BodInternet (id, nombre) VALUES (" + internet.id + ", ?)");
			try {
				ps.setString(1, internet.nombre);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			
			// idsBodegas must hold Integer objects, because each element is cast before it is
			// used.
			for (int j = 0; j < internet.idsBodegas.size(); j++) {
				int idBodega = ((Integer)internet.idsBodegas.get(j)).intValue();
				
				// A positive idBodInternet means a group processed earlier in this call already
				// claimed the bodega. For example, if bodega 3 sits in groups A and B, the
				// assignment for B finds A's id and throws, naming both groups.
				int idBodInternetOtro = DbHelper.consultarEntero(s, "SELECT idBodInternet FROM Bodega WHERE id=" + idBodega);
				if (idBodInternetOtro > 0) {
					String nombreBodOtro = DbHelper.consultarTexto(s, "SELECT nombre FROM BodInternet WHERE id=" + idBodInternetOtro);
					throw new AppException("Se repite bodega asignada entre bodegas internet sgtes: '" + nombreBodOtro + "', y '" + internet.nombre + "'");
				}
				
				// The method opens no transaction itself; after an exception, the deletes and
				// assignments already issued remain part of the caller's transaction.
				DbHelper.ejecutar(s, "UPDATE Bodega SET idBodInternet=" + internet.id + " WHERE id=" + idBodega);
			}
		}
	}
	
	/**
	 * Retorna nombre de la bodega con ID indicado.
	 */
	public String getNombre(DbSession s, int idBodega) throws AppException {
		try {
			DbHelper.iniciarLectura(s);
			Permisos.validarAcceso(s, 0);
			String nombre = cargarNombre(s, idBodega);
			DbHelper.terminarLectura(s);
			return nombre;
		} catch (Exception e) {
			throw DbHelper.procesarExcepcion(s, e);
		}
	}

	public String getCodigo(DbSession s, int idBodega) throws AppException {
		try {
			DbHelper.iniciarLectura(s);
			Permisos.validarAcceso(s, 0);
			String codigo = cargarCodigo(s, idBodega);
			DbHelper.terminarLectura(s);
			return codigo;
		} catch (Exception e) {
			throw DbHelper.procesarExcepcion(s, e);
		}
	}

	static String cargarNombre(DbSession s, int idBodega) throws SQLException {
		// Uses a scroll-insensitive, read-only statement from the raw connection instead of
		// DbHelper.crearStatement, and returns null when the id has no row.
		Statement st =  DbHelper.getConexion(s).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet r = st.executeQuery("SELECT Nombre FROM Bodega WHERE Id=" + idBodega);
		if (!r.next()) {
			st.close();
			return null;
		}
		String nombre = r.getString("Nombre");
		st.close();
		return nombre;
	}

	/**
	 * Works like cargarNombre but reads the Codigo column.
	 */
	static String cargarCodigo(DbSession s, int idBodega) throws SQLException {
		Statement st =  DbHelper.getConexion(s).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet r = st.executeQuery("SELECT Codigo FROM Bodega WHERE Id=" + idBodega);
		if (!r.next()) {
			st.close();
			return null;
		}
		String nombre = r.getString("Codigo");
		st.close();
		return nombre;
	}

	/**
	 * Actualiza datos de bodega con Id indicado.
	 */
	public void modificar(DbSession s, Bodega bodega) throws AppException {
		try {
			DbHelper.iniciarTransaccion(s);
			Permisos.validarAcceso(s, 0);
			// validar runs on the incoming object before any database check, inside the
			// transaction opened above.
			bodega.validar();
			
			modificarBodega(s, bodega);
			DbHelper.confirmarTransaccion(s);
		} catch (Exception e) {
			throw DbHelper.procesarExcepcion(s, e);
		}
	}

	static void modificarBodega(DbSession s, Bodega p) throws SQLException, AppException {
		// An empty code skips the uniqueness check, so several bodegas may share an empty code.
		// The name is always checked, and both checks exclude the bodega's own id.
		if (p.codigo.length() != 0 && existeTexto(s, "SELECT Id FROM Bodega WHERE codigo=? AND id<>" + p.id, p.codigo))
			throw new AppException("YA EXISTE otra Bodega con ese C\u00D3DIGO. No se puede modificar.");
		if (existeTexto(s, "SELECT Id FROM Bodega WHERE nombre=? AND id<>" + p.id, p.nombre))
			throw new AppException("YA EXISTE otra Bodega con ese NOMBRE. No se puede modificar.");

		// The PorDefecto flag is read from the stored row, not from the incoming object, so the
		// default bodega cannot be marked inactive.
		if (p.inactiva == 1 && DbHelper.existe(s, "SELECT Id FROM Bodega WHERE Id=" + p.id + " AND PorDefecto=1"))
			throw new AppException("Esta bodega se está usando como la por defecto. No puede dejarla inactiva.");

		// The stored row is read before the UPDATE so that the stock check afterwards can tell
		// whether the bodega is switching from active to inactive. Because this check runs after
		// the UPDATE, its exception reaches modificar before confirmarTransaccion is called.
		Bodega bodOriginal = cargarBodega(s, p.id);
		
		// When a place sucursal is set, its direccion and idComuna replace the values supplied by
		// the caller, both in the UPDATE and in the caller's object.
		if (p.idSucursalLugar > 0) {
			BranchInfo sr = SucursalDao.loadSucursal(s, p.idSucursalLugar);
			if (sr == null)
				throw new AppException("La sucursal indicada YA NO EST\u00C1 REGISTRADA!");

			p.direccion = sr.direccion;
			p.idComuna = sr.idComuna;
		}
		
		// The UPDATE never touches PorDefecto or esBodegaTransito; in this class PorDefecto is
		// changed only by definirPorDefecto.
		PreparedStatement ps = DbHelper.getConexion(s).prepareStatement(
				"UPDATE Bodega SET Codigo=?" + 
				", Nombre=?" + 
				", Observacion=?" + 
				", Direccion=?" + 
				", IdComuna=" + p.idComuna + 
				", Fono1=?" + 
				", Fono2=?" + 
				", Fax=?" + 
				", Celular=?" + 
				", idSucursalLugar=" + SqlFormat.enteroONull((long) p.idSucursalLugar) + ", inactiva=" + p.inactiva + 
				" WHERE Id=" + p.id);
		try {
			ps.setString(1, p.codigo);
			ps.setString(2, p.nombre);
			ps.setString(3, p.observacion);
			ps.setString(4, p.direccion);
			ps.setString(5, p.fono1);
			ps.setString(6, p.fono2);
			ps.setString(7, p.fax);
			ps.setString(8, p.celular);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		
		//Si se acaba de inhabilitar, primero no debe tener stock....
		if (p.inactiva == 1 && bodOriginal.inactiva == 0 && DbHelper.existe(s, "SELECT * FROM ProdBod WHERE IdBodega=" + p.id + " AND Stock<>0"))
			throw new AppException("La bodega tiene un stock distinto de cero, no puede dejarla como inactiva.");
	}

	/**
	 * Agrega una nueva bodega.
	 * @return Id de bodega creada.
	 */
	public int agregar(DbSession s, Bodega bodega) throws AppException {
		try {
			DbHelper.iniciarTransaccion(s);
			Permisos.validarAcceso(s, 0);
			bodega.validar();
			
			Vector v = DbHelper.consultarLista(s, "SELECT id FROM Bodega");
			// All rows in Bodega are counted, with no Id>0 filter, so the tenth existing row
			// blocks an eleventh.
			if (v.size() >= 10)
				throw new AppException("Ya hay 10 bodegas registradas. El máximo soportado.");

			agregarBodega(s, bodega);
			DbHelper.confirmarTransaccion(s);
			return bodega.id;
		} catch (Exception e) {
			throw DbHelper.procesarExcepcion(s, e);
		}
	}

	/**
	 * Checks code and name uniqueness, inserts the row under a new id, and then creates a
	 * zero-stock ProdBod row for each product with tipo=0 and Id>0. The new id is both stored in
	 * p.id and returned.
	 */
	static int agregarBodega(DbSession s, Bodega p) throws SQLException, AppException {
		if (p.codigo.length() != 0 && existeTexto(s, "SELECT * FROM Bodega WHERE Codigo=?", p.codigo))
			throw new AppException("YA EXISTE una Bodega con ese CÓDIGO. No se puede agregar.");
		if (existeTexto(s, "SELECT * FROM Bodega WHERE Nombre=?", p.nombre))
			throw new AppException("YA EXISTE una Bodega con ese NOMBRE. No se puede agregar.");

		if (p.idSucursalLugar > 0) {
			BranchInfo sr = SucursalDao.loadSucursal(s, p.idSucursalLugar);
			if (sr == null)
				throw new AppException("La sucursal indicada YA NO EST\u00C1 REGISTRADA!");

			p.direccion = sr.direccion;
			p.idComuna = sr.idComuna;
		}
		
		p.id = DbHelper.siguienteId(s, "Bodega");
		
		// esBodegaTransito is not part of the insert, so the new row takes the column's database
		// default.
		PreparedStatement ps = DbHelper.getConexion(s).prepareStatement("INSERT INTO Bodega " +
				"(id, codigo, nombre, direccion, idComuna, fono1, fono2, fax, celular, observacion, " +
				"porDefecto, inactiva, idSucursalLugar) VALUES (" +
				p.id + ", ?" + 
				", ?" + 
				", ?" + 
				", " + SqlFormat.enteroONull((long) p.idComuna) + 
				", ?" + 
				", ?" + 
				", ?" + 
				", ?" + 
				", ?" +
				", " + p.porDefecto + "" +
				", " + p.inactiva +
				", " + SqlFormat.enteroONull((long) p.idSucursalLugar) + ")");
		try {
			ps.setString(1, p.codigo);
			ps.setString(2, p.nombre);
			ps.setString(3, p.direccion);
			ps.setString(4, p.fono1);
			ps.setString(5, p.fono2);
			ps.setString(6, p.fax);
			ps.setString(7, p.celular);
			ps.setString(8, p.observacion);
			ps.executeUpdate();
		} finally {
			ps.close();
		}

		//Crear todo el stock en 0..
		Statement st = DbHelper.crearStatement(s);
		ResultSet r = st.executeQuery("SELECT id FROM Producto WHERE tipo=0 AND Id>0");
		String sql = "INSERT INTO ProdBod (IdBodega, IdProducto, Stock) VALUES";
		// Values are batched into multi-row INSERTs. The first 100 products are appended while the
		// counter goes from 0 to 100. The 101st product sees 100, so it is appended with a comma
		// and the 101-row statement is executed. The counter is then set to -1, and the increment
		// below brings it back to 0 for a fresh batch.
		int cantRegUpdate = 0;
		while (r.next()) {
			int idProducto = r.getInt("Id");
			
			if (cantRegUpdate == 100) {
				DbHelper.ejecutar(s, sql + ",(" + p.id + ", " + idProducto + ", 0)");
				sql = "INSERT INTO ProdBod (IdBodega, IdProducto, Stock) VALUES";
				cantRegUpdate = -1;
			}
			else {
				// A comma goes before every value after the first one in a batch; a counter of 0
				// marks a batch start.
				if (cantRegUpdate > 0)
					sql += ", ";
				sql += "(" + p.id + ", " + idProducto + ", 0)";
			}
			cantRegUpdate++;
		}
		// Flushes the last partial batch. If the product count ends exactly on a flushed batch,
		// such as 101, the counter is 0 and nothing more is sent.
		if (cantRegUpdate > 0)
			DbHelper.ejecutar(s, sql);

		st.close();
		
		return p.id;
	}

	/**
	 * Binds a single text parameter and reports whether the query returns at least one row; the
	 * statement is closed even when the query fails.
	 */
	private static boolean existeTexto(DbSession s, String sql, String valor) throws SQLException {
		PreparedStatement ps = DbHelper.getConexion(s).prepareStatement(sql);
		try {
			ps.setString(1, valor);
			ResultSet r = ps.executeQuery();
			return r.next();
		} finally {
			ps.close();
		}
	}

	/**
	 * Elimina una bodega, en caso de no estar siendo ocupada.
	 */
	public void eliminar(DbSession s, int idBodega) throws AppException {
		try {
			DbHelper.iniciarTransaccion(s);
			Permisos.validarAcceso(s, 0);
			
			Vector v = DbHelper.consultarLista(s, "SELECT Id FROM Bodega");
			// Counts every Bodega row; when exactly one exists, deletion is refused even if the id
			// given is some other value.
			if (v.size() == 1)
				throw new AppException("La bodega indicada es la única. No se puede eliminar.");

			// The checks run in order and the first match decides the message. Transfers
			// (DetalleVT, DetalleRVT) also count a bodega used as the destination. Production
			// orders count any of their three bodega columns.
			if (DbHelper.existe(s, "SELECT * FROM DetalleVE WHERE IdBodega=" + idBodega))
				throw new AppException("La bodega indicada ya ha sido referida en actualizaciones de stock. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT * FROM DetalleVS WHERE IdBodega=" + idBodega))
				throw new AppException("La bodega indicada ya ha sido referida en actualizaciones de stock. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT * FROM DetalleVA WHERE IdBodega=" + idBodega))
				throw new AppException("La bodega indicada ya ha sido referida en actualizaciones de stock. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT * FROM DetalleVT WHERE IdBodega=" + idBodega + " OR idBodegaDestinoTraspaso=" + idBodega))
				throw new AppException("La bodega indicada ya ha sido referida en actualizaciones de stock. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT * FROM DetalleRVE WHERE IdBodega=" + idBodega))
				throw new AppException("La bodega indicada ya ha sido referida en actualizaciones de stock. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT * FROM DetalleRVS WHERE IdBodega=" + idBodega))
				throw new AppException("La bodega indicada ya ha sido referida en actualizaciones de stock. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT * FROM DetalleRVA WHERE IdBodega=" + idBodega))
				throw new AppException("La bodega indicada ya ha sido referida en actualizaciones de stock. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT * FROM DetalleRVT WHERE IdBodega=" + idBodega + " OR idBodegaDestinoTraspaso=" + idBodega))
				throw new AppException("La bodega indicada ya ha sido referida en actualizaciones de stock. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT * FROM DetalleVC WHERE IdBodega=" + idBodega))
				throw new AppException("La bodega indicada ya ha sido mencionada en vales de consumo. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT * FROM DetalleVD WHERE IdBodega=" + idBodega))
				throw new AppException("La bodega indicada ya ha sido mencionada en vales de devoluci\u00F3n. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT Id FROM Bodega WHERE Id=" + idBodega + " AND PorDefecto=1"))
				throw new AppException("La bodega está siendo usada como la por defecto. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT IdBodega FROM Bodeguero WHERE IdBodega=" + idBodega))
				throw new AppException("Hay un bodeguero asignado a la bodega. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT * FROM OrdenProduccion WHERE IdBodegaMP=" + idBodega +	" OR IdBodegaTrabajo=" + idBodega + " OR IdBodegaProduccion=" + idBodega))
				throw new AppException("La bodega indicada se menciona en Orden de Producci\u00F3n. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT IdBodega FROM OrdenCompra WHERE IdBodega=" + idBodega))
				throw new AppException("La bodega indicada se menciona en Orden de Compra. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT IdBodega FROM SolicitudCot WHERE IdBodega=" + idBodega))
				throw new AppException("La bodega indicada se menciona en Solicitud de Cotizaci\u00F3n. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT * FROM Sucursal WHERE IdBodega=" + idBodega))
				throw new AppException("La bodega indicada es la por defecto de una sucursal. No se puede eliminar.");
			if (DbHelper.existe(s, "SELECT * FROM Sucursal WHERE IdBodegaDev=" + idBodega))
				throw new AppException("La bodega indicada es la por defecto de una sucursal para productos devueltos. No se puede eliminar.");

			// ProdBod rows are removed before the Bodega row they refer to. If no row has the id,
			// both deletes change nothing and the transaction is still confirmed.
			DbHelper.ejecutar(s, "DELETE FROM ProdBod WHERE IdBodega=" + idBodega);
			DbHelper.ejecutar(s, "DELETE FROM Bodega WHERE Id=" + idBodega);
			
			DbHelper.confirmarTransaccion(s);
		} catch (Exception e) {
			throw DbHelper.procesarExcepcion(s, e);
		}
	}

	/**
	 * Define bodega que lo será por defecto.
	 */
	public void definirPorDefecto(DbSession s, int idBodega) throws AppException {
		try {
			DbHelper.iniciarTransaccion(s);
			Permisos.validarAcceso(s, 0);
			
			Bodega bod = cargarBodega(s, idBodega);
			if (bod == null)
				throw new AppException("Ya no existe la bodega indicada.");
			if (bod.inactiva == 1)
				throw new AppException("La bodega indicada no se encuentra activa.");

			// Clearing every flag before setting one leaves exactly one bodega marked PorDefecto=1
			// after this method succeeds.
			DbHelper.ejecutar(s, "UPDATE Bodega SET PorDefecto=0");
			DbHelper.ejecutar(s, "UPDATE Bodega SET PorDefecto=1 WHERE Id=" + idBodega);
			
			DbHelper.confirmarTransaccion(s);
		} catch (Exception e) {
			throw DbHelper.procesarExcepcion(s, e);
		}
	}

	/**
	 * Bodegas located at the sucursal indicated (idSucursalLugar), ordered by Nombre.
	 */
	static Vector loadBodegasSucursal(DbSession s, int idSucursal) throws SQLException {
		// Gathers the ids first and closes the prepared statement before loading each row.
		// cargarBodega then opens its own statement, costing one query per bodega.
		Vector ids = new Vector();
		PreparedStatement ps = DbHelper.getConexion(s).prepareStatement("SELECT Id FROM Bodega WHERE Id>0 AND idSucursalLugar=? ORDER BY Nombre");
		try {
			ps.setInt(1, idSucursal);
			ResultSet r = ps.executeQuery();
			while (r.next())
				ids.add(Integer.valueOf(r.getInt(1)));
		} finally {
			ps.close();
		}
		Vector v = new Vector();
		// Each element is a full Bodega from cargarBodega, in the same name order as the ids.
		for (int i = 0; i < ids.size(); i++)
			v.add(cargarBodega(s, ((Integer)ids.get(i)).intValue()));
		return v;
	}

	/**
	 * Saves each bodega of the vector through modificarBodega; it opens no transaction of its own.
	 */
	static void saveBodegas(DbSession s, Vector bodegas) throws SQLException, AppException {
		// Stops at the first bodega that fails its checks; bodegas earlier in the vector have
		// already been updated within the caller's transaction.
		for (int i = 0; i < bodegas.size(); i++)
			modificarBodega(s, (Bodega)bodegas.get(i));
	}
}
