/*
 * Reads and writes employee rows and their child rows (EmpCar cargo links, DescuentoRemuEmp
 * discounts, ImagenEmpleado images) through a DbSession. Each public method begins a read or write
 * through DbHelper and runs Permisos.checkAccess. It then hands the work to a package-level static
 * helper and ends the read or commits; any exception is passed through DbHelper.wrap. The static
 * helpers share one pattern: they take a Statement from DbHelper.createStatement and close it
 * before returning, and they use executeWithParams for values taken from Empleado fields. Writes
 * replace child rows by deleting and reinserting them. delete refuses an employee still referenced
 * by documents before it cascades.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

import facturacion.ent.Cargo;
import facturacion.ent.DocumentType;
import facturacion.ent.Empleado;
import facturacion.ent.EmpleadoCargo;
import facturacion.ent.EmpleadoDescuento;
import facturacion.ent.ImageRecord;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.Util;

public class EmpleadoDao {

	/**
	 * True when some Empleado row has this id; the id is an int, so it is concatenated into the
	 * SQL directly.
	 */
	static boolean existsById(DbSession session, int id) throws SQLException {
		return DbHelper.exists(session, "SELECT Rut FROM Empleado WHERE id=" + id);
	}

	/**
	 * Binds params by position, so element 0 fills placeholder 1, and runs the SQL as an update;
	 * the count of params must match the placeholders. A null element goes through setNull with
	 * Types.NULL, so setObject never receives null. The extra Statement is only used to reach its
	 * connection, and both objects are closed in finally blocks, inner first, even when binding or
	 * execution throws.
	 */
	private static void executeWithParams(DbSession session, String sql, Object... params) throws SQLException {
		Statement st = DbHelper.createStatement(session);
		try {
			PreparedStatement ps = st.getConnection().prepareStatement(sql);
			try {
				for (int i = 0; i < params.length; i++) {
					if (params[i] == null)
						ps.setNull(i + 1, Types.NULL);
					else
						ps.setObject(i + 1, params[i]);
				}
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		} finally {
			st.close();
		}
	}

	/**
	 * Exact match on the Rut column, with the value bound as a parameter; returns whether at least
	 * one row came back.
	 */
	private static boolean existsByRut(DbSession session, String rut) throws SQLException {
		Statement st = DbHelper.createStatement(session);
		try {
			PreparedStatement ps = st.getConnection().prepareStatement("SELECT id FROM Empleado WHERE Rut=?");
			try {
				ps.setString(1, rut);
				ResultSet rs = ps.executeQuery();
				boolean existe = rs.next();
				rs.close();
				return existe;
			} finally {
				ps.close();
			}
		} finally {
			st.close();
		}
	}

	/**
	 * Name filter goes through Util.sanitize before buildListing appends it to the query; ina and
	 * conCargo are passed on unchanged.
	 */
	public DataTable list(DbSession session, int ina, String nombre, int conCargo, boolean conAdmin) throws AppException {
		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);
			DataTable tb = buildListing(session, ina, Util.sanitize(nombre), conCargo, conAdmin);
			DbHelper.endRead(session);
			return tb;
		} catch(Exception e) {
			throw DbHelper.wrap(session, e);
		}
	}

	/**
	 * Builds the query by appending clauses. The first clause always starts with WHERE, so every
	 * later one can start with AND. Example: ina ACTIVE_ONLY, conAdmin false and conCargo
	 * WITH_RESERVED_CARGO gives WHERE Inactivo=0 AND id<>1 AND id IN (...) ORDER BY nombre.
	 */
	static DataTable buildListing(DbSession session, int ina, String nombre, int conCargo, boolean conAdmin) throws SQLException {
		Statement st = DbHelper.createStatement(session);
		// Every fragment ends with a space so the next appended fragment stays a separate token;
		// alias a is what the name filter below is built against.
		String q = "SELECT id, rut, nombre FROM Empleado a ";
		// Any ina other than the two DocumentType constants falls to Inactivo>=0, which keeps rows
		// whose Inactivo is zero or positive.
		if (ina == DocumentType.ACTIVE_ONLY) {
			q += "WHERE Inactivo=0 "; /* Solo activos */
		} else if (ina == DocumentType.INACTIVE_ONLY) {
			q += "WHERE Inactivo=1 ";
		} else {
			q += "WHERE Inactivo>=0 ";
		}
		// The row with id 1 is left out unless conAdmin is true.
		if (!conAdmin)
			q += "AND id<>1 ";
		// A conCargo other than these two Empleado constants adds no cargo clause at all.
		if (conCargo == Empleado.WITH_RESERVED_CARGO)
			q += "AND id IN (SELECT IdEmpleado FROM EmpCar WHERE IdCargo=" + Cargo.RESERVED_ID + ") ";
		else if (conCargo == Empleado.WITHOUT_RESERVED_CARGO)
			q += "AND id NOT IN (SELECT IdEmpleado FROM EmpCar WHERE IdCargo=" + Cargo.RESERVED_ID + ") ";
		// Skipped for a null or empty name; the alias a is passed so the filter can qualify its
		// columns.
		if(nombre != null && nombre.length() > 0)
			q += DteImporter.buildRutNameFilter(nombre, "a");
		DataTable tb = new DataTable("Empleados");
		q += "ORDER BY nombre";
		ResultSet rs = st.executeQuery(q);
		while (rs.next()) {
			Vector v = new Vector();
			// Column 0 holds the id as an Integer and is named separately with setColumnName,
			// while setHeaders gets labels for the RUT and Nombre columns only.
			v.add(Integer.valueOf(rs.getInt("Id")));
			v.add(rs.getString("Rut"));
			v.add(rs.getString("Nombre"));
			tb.addRow(v);
		}
		tb.setColumnName(0, "Id");
		tb.setHeaders(new String[] { "RUT", "Nombre" });
		tb.setColumnField(1, "Empleado.nombre", "id");
		st.close();
		return tb;
	}

	/**
	 * Uses the same WHERE construction as buildListing, without a name filter. Returns Empleado
	 * objects with only id, rut and nombre read from the row; no other column is copied.
	 */
	static Vector queryEmpleados(DbSession session, int ina, int conCargo, boolean conAdmin) throws SQLException {
		Statement st = DbHelper.createStatement(session);
		String q = "SELECT * FROM Empleado ";
		if (ina == DocumentType.ACTIVE_ONLY) {
			q += "WHERE Inactivo=0 ";
		} else if (ina == DocumentType.INACTIVE_ONLY) {
			q += "WHERE Inactivo=1 ";
		} else {
			q += "WHERE Inactivo>=0 ";
		}
		if (!conAdmin)
			q += "AND id<>1 ";
		if (conCargo == Empleado.WITH_RESERVED_CARGO)
			q += "AND id IN (SELECT IdEmpleado FROM EmpCar WHERE IdCargo=" + Cargo.RESERVED_ID + ") ";
		else if (conCargo == Empleado.WITHOUT_RESERVED_CARGO) {
			q += "AND id NOT IN (SELECT IdEmpleado FROM EmpCar WHERE IdCargo=" + Cargo.RESERVED_ID + ") ";
		}
		q += "ORDER BY Nombre";
		ResultSet rs = st.executeQuery(q);
		Vector emps = new Vector();
		while (rs.next()) {
			Empleado e = new Empleado();
			e.id = rs.getInt("id");
			e.rut = rs.getString("Rut");
			e.nombre    = rs.getString("Nombre");
			emps.add(e);
		}
		st.close();
		return emps;
	}

	/**
	 * Finds the Usuario row whose nick is session.user and follows its idEmpleado to a fully
	 * loaded Empleado. Returns null when there is no user row or the stored id is zero or
	 * negative. Also returns null when loadEmpleado finds no such employee.
	 */
	public Empleado findByUser(DbSession session) throws AppException {
		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);
			String q = "SELECT idEmpleado FROM Usuario WHERE nick='" + session.user + "'";
			DataTable tb = DbHelper.queryTable(session, q);
			if (tb.getRowCount() == 0 || tb.getInt(0, 0) <= 0) {
				/* No existe o no está asociado a un empleado */
				DbHelper.endRead(session);
				return null;
			}
			Empleado emp = loadEmpleado(session, tb.getInt(0, 0));
			DbHelper.endRead(session);
			return emp;
		} catch(Exception e) {
			throw DbHelper.wrap(session, e);
		}
	}

	/**
	 * Returns null when no row matches and also when the match is id 1, so that row never comes
	 * back through this path, in line with the conAdmin exclusion in the listings. With several
	 * matches only the first row is used.
	 */
	public Empleado findByRut(DbSession session, String rut) throws AppException {
		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);
			String rutNorm = Util.sanitize(rut);
			String q = "SELECT id FROM Empleado WHERE rut='" + rutNorm + "'";
			DataTable tb = DbHelper.queryTable(session, q);
			if (tb.getRowCount() == 0 || tb.getInt(0, 0) == 1) {
				DbHelper.endRead(session);
				return null;
			}
			Empleado emp = loadEmpleado(session, tb.getInt(0, 0));
			DbHelper.endRead(session);
			return emp;
		} catch(Exception e) {
			throw DbHelper.wrap(session, e);
		}
	}

	/**
	 * Returns null when no Empleado row has this id, as loadEmpleado does.
	 */
	public Empleado findById(DbSession session, int idEmpleado) throws AppException {
		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);
			Empleado emp = loadEmpleado(session, idEmpleado);
			DbHelper.endRead(session);
			return emp;
		} catch(Exception e) {
			throw DbHelper.wrap(session, e);
		}
	}

	/**
	 * Fills an Empleado from three queries run in turn on one Statement. They read the Empleado
	 * row, then its EmpCar rows joined to Cargo ordered by cargo name, then its DescuentoRemuEmp
	 * rows ordered by discount name. Each ResultSet is closed before the next query because a new
	 * query on the same Statement replaces it. When the id has no row it returns null without
	 * running the child queries.
	 */
	static Empleado loadEmpleado(DbSession session, int id) throws SQLException {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT * FROM Empleado WHERE id="+id);
		if (!rs.next()) {
			st.close();
			return null;
		}
		Empleado emp = new Empleado();
		emp.id = id;
		emp.rut = rs.getString("Rut");
		emp.nombre	= rs.getString("Nombre");
		emp.direccion = rs.getString("Direccion");
		emp.idComuna  = rs.getInt("IdComuna");
		emp.fono1     = rs.getString("Fono1");
		emp.fono2     = rs.getString("Fono2");
		emp.fax	= rs.getString("Fax");
		emp.celular = rs.getString("Celular");
		emp.email   = rs.getString("Email");
		emp.obs     = rs.getString("Obs");
		// getLong yields 0 for a NULL amount, while getBigDecimal yields null, so porcHoraExtra
		// and porcHoraDF may be null.
		emp.sueldoBase = rs.getLong("sueldoBase");
		emp.valorHoraNormal = rs.getLong("valorHoraNormal");
		emp.valorHoraExtra = rs.getLong("valorHoraExtra");
		emp.valorHoraDF = rs.getLong("valorHoraDF");
		emp.porcHoraExtra  = rs.getBigDecimal("porcHoraExtra");
		emp.porcHoraDF  = rs.getBigDecimal("porcHoraDF");
		// A NULL IdSucursal reads as 0 because getInt returns 0 for SQL NULL; writeUpdate turns 0
		// back into NULL.
		emp.idSucursal = rs.getInt("IdSucursal");
		emp.inactivo   = rs.getInt("Inactivo");
		// nArchivoFirma is not among the columns written by writeUpdate or writeInsert, so an
		// update keeps its stored value.
		emp.nArchivoFirma = rs.getInt("nArchivoFirma");
		rs.close();
		rs = st.executeQuery("SELECT a.*, b.Nombre FROM EmpCar a, Cargo b WHERE a.IdCargo=b.Id AND a.IdEmpleado="+id+" ORDER BY b.Nombre");
		while (rs.next()) {
			EmpleadoCargo ec = new EmpleadoCargo();
			// CargoDao.selectById is called once per EmpCar row while rs is still open; b.Nombre
			// serves only the ordering.
			ec.cargo = CargoDao.selectById(session, rs.getInt("IdCargo"));
			ec.codigo = rs.getString("Codigo");
			ec.obs     = rs.getString("Obs");
			emp.cargos.add(ec);
		}
		rs.close();
		// emp.id equals id here, so this selects the same employee's discounts.
		rs = st.executeQuery("SELECT a.* FROM DescuentoRemuEmp a, DescuentoRemu b WHERE a.idDescuento=b.id AND a.idEmpleado=" + emp.id + " ORDER BY b.nombre");
		while (rs.next()) {
			EmpleadoDescuento d = new EmpleadoDescuento();
			d.idEmpleado = emp.id;
			d.idDescuento = rs.getInt("idDescuento");
			d.valor = rs.getLong("valor");
			d.valorEnPorc  = rs.getBigDecimal("valorEnPorc");
			d.obs = rs.getString("obs");
			emp.descuentos.add(d);
		}
		st.close();
		return emp;
	}

	/**
	 * Employees with listarAutoGuiasPend=1 in name order, each fully loaded, which costs one
	 * loadEmpleado per row. No Inactivo or id 1 filter applies.
	 */
	public Vector listAutoGuiasPend(DbSession session) throws AppException {
		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);
			DataTable tb = DbHelper.queryTable(session, "SELECT id FROM Empleado WHERE listarAutoGuiasPend=1 ORDER BY Nombre");
			Vector emps = new Vector();
			for (int i=0; i<tb.getRowCount(); i++)
				emps.add(loadEmpleado(session, tb.getInt(i, 0)));
			DbHelper.endRead(session);
			return emps;
		} catch(Exception e) {
			throw DbHelper.wrap(session, e);
		}
	}

	/**
	 * Same shape as listAutoGuiasPend, selecting on notifNVForzada=1.
	 */
	public Vector listNotifNVForzada(DbSession session) throws AppException {
		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);
			DataTable tb = DbHelper.queryTable(session, "SELECT id FROM Empleado WHERE notifNVForzada=1 ORDER BY Nombre");
			Vector emps = new Vector();
			for (int i=0; i<tb.getRowCount(); i++)
				emps.add(loadEmpleado(session, tb.getInt(i, 0)));
			DbHelper.endRead(session);
			return emps;
		} catch(Exception e) {
			throw DbHelper.wrap(session, e);
		}
	}

	public String findNombre(DbSession session, int id) throws AppException {
		try {
			DbHelper.beginRead(session);
			Permisos.checkAccess(session, 0);
			String n = queryNombre(session, id);
			DbHelper.endRead(session);
			return n;
		} catch(Exception e) {
			throw DbHelper.wrap(session, e);
		}
	}

	/**
	 * Returns null when no row exists, and also when the Nombre column itself is NULL.
	 */
	static String queryNombre(DbSession session, int id) throws SQLException {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT Nombre FROM Empleado WHERE id="+id);
		if (!rs.next()) {
			st.close();
			return null;
		}
		String n = rs.getString("Nombre");
		st.close();
		return n;
	}

	/**
	 * emp.validate runs before any read, so invalid input fails without touching the tables. A RUT
	 * is checked for duplicates only when it changed, because an unchanged RUT would always match
	 * the employee's own row. The duplicate check and writeUpdate run inside the same write, and
	 * nothing is committed if either throws.
	 */
	public void update(DbSession session, Empleado emp) throws AppException {
		try {
			DbHelper.beginWrite(session);
			Permisos.checkAccess(session, 0);
			emp.validate();
			/* Ojo que en la actualización pueden variar rut, pero no debe COLARSE
			 * una repetida. Algo como:
			 * SELECT rut FROM Empleado WHERE id=otro_id AND rut=se_quiere_actualizar
			 */
			Empleado empOri = loadEmpleado(session, emp.id);
			// The row may have been deleted after the caller loaded it, so a missing row stops the
			// update before anything is written.
			if (empOri == null)
				throw new AppException("YA NO EXISTE el empleado referido.");
			if (!emp.rut.equals(empOri.rut)) {
				boolean existe = existsByRut(session, emp.rut);
				if (existe)
					throw new AppException("YA EXISTE otro Empleado con ese RUT. No se puede modificar.");
			}
			writeUpdate(session, emp);
			DbHelper.commit(session);
		} catch(Exception e) {
			throw DbHelper.wrap(session, e);
		}
	}

	/**
	 * Overwrites the Empleado row from emp, then rebuilds EmpCar and DescuentoRemuEmp from emp's
	 * lists, then copies the name to linked users. rutNorm is recomputed from rut on every write
	 * so both columns stay in step.
	 */
	static void writeUpdate(DbSession session, Empleado emp) throws SQLException {
		executeWithParams(session, "UPDATE Empleado SET Rut=?, rutNorm=?, Nombre=?, Direccion=?, "+
				"IdComuna=?, Fono1=?, Fono2=?, Fax=?, Celular=?, Email=?"+
				", sueldoBase=?, valorHoraNormal=?, valorHoraExtra=?, valorHoraDF=?, "+
				"porcHoraExtra=?, porcHoraDF=?, Obs=?, Inactivo=? WHERE id=?",
				emp.rut, Util.normalizeRut(emp.rut), emp.nombre, emp.direccion,
				emp.idComuna, emp.fono1, emp.fono2, emp.fax, emp.celular, emp.email,
				emp.sueldoBase, emp.valorHoraNormal, emp.valorHoraExtra, emp.valorHoraDF,
				emp.porcHoraExtra, emp.porcHoraDF, emp.obs, emp.inactivo, emp.id);
		// IdSucursal is written separately so that 0 is stored as NULL rather than as 0.
		if (emp.idSucursal != 0)
			DbHelper.execute(session, "UPDATE Empleado SET IdSucursal="+emp.idSucursal+" WHERE id="+emp.id);
		else
			DbHelper.execute(session, "UPDATE Empleado SET IdSucursal=NULL WHERE id="+emp.id);
		// The reserved cargo row survives this delete, and any reserved cargo in emp.cargos is
		// skipped below. An update can therefore neither add nor drop that link. Example: cargos
		// {reserved, 7} leave the reserved row as it was and rewrite only the row for 7.
		DbHelper.execute(session, "DELETE FROM EmpCar WHERE IdEmpleado="+emp.id+" AND IdCargo<>"+Cargo.RESERVED_ID);
		for (EmpleadoCargo ec : emp.cargos) {
			if (Cargo.isReserved(ec.cargo.id))
				continue;
			executeWithParams(session, "INSERT INTO EmpCar (IdEmpleado, IdCargo, Codigo, Obs) VALUES (?, ?, ?, ?)",
					emp.id, ec.cargo.id, ec.codigo, ec.obs);
		}
		// Every discount is replaced; an empty emp.descuentos removes all discounts of the
		// employee.
		DbHelper.execute(session, "DELETE FROM DescuentoRemuEmp WHERE IdEmpleado=" + emp.id);
		for (EmpleadoDescuento d : emp.descuentos) {
			executeWithParams(session, "INSERT INTO DescuentoRemuEmp (idEmpleado, idDescuento, valor, valorEnPorc, obs) VALUES (?, ?, ?, ?, ?)",
					emp.id, d.idDescuento, d.valor, d.valorEnPorc, d.obs);
		}
		// Keeps Usuario.Nombre equal to the employee name for each user linked through IdEmpleado;
		// no rows change when none is linked.
		executeWithParams(session, "UPDATE Usuario SET Nombre=? WHERE IdEmpleado=?", emp.nombre, emp.id);
	}

	/**
	 * Rejects a RUT already present, then writes and commits. The returned id is the one
	 * writeInsert stored in emp.id, and it is only reached when no exception was thrown.
	 */
	public int insert(DbSession session, Empleado emp) throws AppException {
		try {
			DbHelper.beginWrite(session);
			Permisos.checkAccess(session, 0);
			emp.validate();
			boolean existe = existsByRut(session, emp.rut);
			if (existe)
				throw new AppException("YA EXISTE un Empleado registrado con ese RUT. No se puede agregar.");
			writeInsert(session, emp);
			DbHelper.commit(session);
		} catch(Exception e) {
			throw DbHelper.wrap(session, e);
		}
		return emp.id;
	}

	/**
	 * emp.id is taken from DbHelper.nextId before any row is written, so the caller's object
	 * carries the new id. Unlike writeUpdate, cargos are inserted exactly as given, including a
	 * reserved cargo.
	 */
	static int writeInsert(DbSession session, Empleado emp) throws SQLException {
		emp.id = DbHelper.nextId(session, "Empleado");
		executeWithParams(session, "INSERT INTO Empleado (id, rut, rutNorm, Nombre, Direccion, IdComuna, Fono1, Fono2, Fax, Celular, Email, "+
				"sueldoBase, valorHoraNormal, valorHoraExtra, valorHoraDF, porcHoraExtra, porcHoraDF, Obs, Inactivo) VALUES ("+
				"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				emp.id, emp.rut, Util.normalizeRut(emp.rut), emp.nombre, emp.direccion, emp.idComuna, emp.fono1, emp.fono2, emp.fax, emp.celular,
				emp.email, emp.sueldoBase, emp.valorHoraNormal, emp.valorHoraExtra, emp.valorHoraDF, emp.porcHoraExtra, emp.porcHoraDF, emp.obs, emp.inactivo);
		// With idSucursal 0 the column is not set at all, so the row keeps whatever the INSERT
		// left there.
		if (emp.idSucursal != 0)
			DbHelper.execute(session, "UPDATE Empleado SET IdSucursal="+emp.idSucursal+" WHERE id="+emp.id);
		for (EmpleadoCargo ec : emp.cargos)
			executeWithParams(session, "INSERT INTO EmpCar (IdEmpleado, IdCargo, Codigo, Obs) VALUES (?, ?, ?, ?)",
					emp.id, ec.cargo.id, ec.codigo, ec.obs);
		for (EmpleadoDescuento d : emp.descuentos) {
			executeWithParams(session, "INSERT INTO DescuentoRemuEmp (idEmpleado, idDescuento, valor, valorEnPorc, obs) VALUES (?, ?, ?, ?, ?)",
					emp.id, d.idDescuento, d.valor, d.valorEnPorc, d.obs);
		}
		// Runs inside the same write as the inserts; deleteCascade later removes all Asistencia
		// rows of the employee.
		AttendanceService.createAttendanceForEmployee(session, emp.id);
		return emp.id;
	}

	public Vector listImagenes(DbSession session, int idEmpleado) throws AppException {
		try {
			DbHelper.beginRead(session);
			Vector iimg = queryImagenes(session, idEmpleado);
			DbHelper.endRead(session);
			return iimg;
		} catch(Exception e) {
			throw DbHelper.wrap(session, e);
		}
	}

	/**
	 * Each ImageRecord gets Numero and the two file numbers nArchivo and nArchivoMini, ordered by
	 * Numero; other columns are not read.
	 */
	static Vector queryImagenes(DbSession session, int idEmpleado) throws SQLException {
		Statement st = DbHelper.createStatement(session);
		ResultSet rs = st.executeQuery("SELECT * FROM ImagenEmpleado WHERE IdEmpleado="+idEmpleado+" ORDER BY Numero");
		Vector iimg = new Vector();
		while (rs.next()) {
			ImageRecord img = new ImageRecord();
			img.numero = rs.getInt("numero");
			img.archivo = rs.getLong("nArchivo");
			img.archivoMini   = rs.getLong("nArchivoMini");
			iimg.add(img);
		}
		st.close();
		return iimg;
	}

	static void insertImagen(DbSession session, int idEmpleado, long nArchivo, long nArchivoMini) throws SQLException {
		ImageRecord img = new ImageRecord();
		img.archivo = nArchivo;
		img.archivoMini   = nArchivoMini;
		// nextNumber is scoped by WHERE IdEmpleado, so image numbers count per employee rather
		// than across the table.
		img.numero = DbHelper.nextNumber(session, "ImagenEmpleado", "Numero", "WHERE IdEmpleado=" + idEmpleado);
		DbHelper.execute(session, "INSERT INTO ImagenEmpleado (idEmpleado, numero, nArchivo, nArchivoMini) VALUES ("+
				idEmpleado + ", " + img.numero + ", " + img.archivo + ", " + img.archivoMini + ")");
	}

	/**
	 * Flattens the images into Longs, full file then mini file for each image, so two images give
	 * four entries. It must run before the image rows are deleted, since the file numbers are only
	 * held in those rows.
	 */
	static Vector imagenArchivoIds(DbSession session, int idEmpleado) throws SQLException {
		Vector iimg = queryImagenes(session, idEmpleado);
		Vector nn = new Vector();
		for (int i = 0; i < iimg.size(); i++) {
			ImageRecord img = (ImageRecord)iimg.get(i);
			nn.add(Long.valueOf(img.archivo));
			nn.add(Long.valueOf(img.archivoMini));
		}
		return nn;
	}

	/**
	 * Each referencing table is checked in turn, and the first match throws its own message. The
	 * order of the checks decides which message is shown when several apply. Only after all checks
	 * pass does deleteCascade run. Nothing is committed unless every step succeeds.
	 */
	public void delete(DbSession session, int id) throws AppException {
		try {
			DbHelper.beginWrite(session);
			Permisos.checkAccess(session, 0);
			if (DbHelper.exists(session, "SELECT * FROM Gasto WHERE IdEmpleado=" + id))
				throw new AppException("Hay Gastos asociados al Empleado. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT IdVendedor FROM FacturaV WHERE IdVendedor="+id))
				throw new AppException("El empleado se encuentra asociado a una o más facturas como vendedor. No se puede eliminar.");
			if(DbHelper.exists(session, "SELECT IdVendedor FROM BoletaV WHERE IdVendedor="+id))
				throw new AppException("El empleado se encuentra asociado a una o más boletas como vendedor. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT IdVendedor FROM NotaCV WHERE IdVendedor=" + id))
				throw new AppException("El empleado se encuentra asociado a una nota de crédito como vendedor. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT IdVendedor FROM NotaDV WHERE IdVendedor=" + id))
				throw new AppException("El empleado se encuentra asociado a una nota de débito como vendedor. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT IdVendedor FROM Cotizacion WHERE IdVendedor=" + id))
				throw new AppException("El empleado se encuentra asociado a una o más cotizaciones como vendedor. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT * FROM NotaVenta WHERE IdVendedor=" + id))
				throw new AppException("El empleado se encuentra asociado a una nota de venta como vendedor. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT IdEmpleado FROM RendicionFondos WHERE IdEmpleado="+id))
				throw new AppException("El empleado se encuentra asociado a una o más rendiciones de fondos. No se puede eliminar.");
			if(DbHelper.exists(session, "SELECT * FROM SolicitudFondos WHERE IdEmpleado="+id))
				throw new AppException("El empleado se encuentra asociado a una o más solicitudes de fondos. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT * FROM ValeConsumo WHERE IdBodeguero=" + id))
				throw new AppException("El empleado se encuentra asociado a un vale de consumo de materiales como bodeguero. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT * FROM ValeDevolucion WHERE IdBodeguero=" + id))
				throw new AppException("El empleado se encuentra asociado a un vale de devolución de materiales como bodeguero. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT * FROM ValeEntrada WHERE IdBodeguero=" + id))
				throw new AppException("El empleado se encuentra asociado a un vale de entrada de stock como bodeguero. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT * FROM ValeEntrada WHERE IdRecibidor=" + id))
				throw new AppException("El empleado se encuentra asociado a un vale de entrada de stock como recibidor. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT * FROM ValeTraspaso WHERE IdBodeguero="+id))
				throw new AppException("El empleado se encuentra asociado a un vale de traspaso de materiales como bodeguero. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT * FROM ValeAjuste WHERE IdBodeguero=" + id))
				throw new AppException("El empleado se encuentra asociado a un vale de ajuste de inventario como bodeguero. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT * FROM ValeConsumo WHERE IdRetirador=" + id))
				throw new AppException("El empleado se encuentra asociado a un vale de consumo de materiales como retirador. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT * FROM ValeTraspaso WHERE IdRetirador=" + id))
				throw new AppException("El empleado se encuentra asociado a un vale de traspaso de materiales como retirador. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT IdEntregador FROM ValeDevolucion WHERE IdEntregador=" + id))
				throw new AppException("El empleado se encuentra asociado a un vale de devolución de materiales como entregador. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT * FROM TomaInventario WHERE IdBodeguero=" + id))
				throw new AppException("El empleado se encuentra asociado a una toma de inventario como bodeguero. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT * FROM OrdenProduccion WHERE IdEncargado=" + id))
				throw new AppException("El empleado se encuentra asociado a una orden de producción como encargado. No se puede eliminar.");
			// Only attendance rows with horaIni>=0 block deletion; any other Asistencia rows of
			// the employee are deleted in deleteCascade.
			if (DbHelper.exists(session, "SELECT * FROM Asistencia WHERE idEmpleado=" + id + " AND horaIni>=0"))
				throw new AppException("El empleado registra asistencias. No se puede eliminar.");
			if (DbHelper.exists(session, "SELECT * FROM ContactoConCliente WHERE idVendedor=" + id))
				throw new AppException("El empleado se encuentra asociado a una gestión de contacto con cliente como vendedor. No se puede eliminar.");
			// Any failure in the cascade, such as a reference not covered by the checks above,
			// surfaces as this one message instead of the driver's text.
			try {
				deleteCascade(session, id);
			} catch(Exception e) {
				throw new AppException("No se puede borrar el Empleado, ya que ya está siendo referenciado. "+
						"Puede dejarlo como inactivo.");
			}
			DbHelper.commit(session);
		} catch(Exception e) {
			throw DbHelper.wrap(session, e);
		}
	}

	/**
	 * Order matters. Seller and warehouse-keeper rows go first. Next, Usuario references are set
	 * to NULL and CenEmp, EmpCar, ImagenEmpleado, DescuentoRemuEmp, Asistencia and DetalleHV rows
	 * are removed. The Empleado row itself is deleted last among the rows.
	 */
	static void deleteCascade(DbSession session, int id) throws SQLException, Exception {
		SellerDao.deleteSellerRows(session, id);
		WarehouseKeeperDao.deleteWarehouseKeeper(session, id);
		DbHelper.execute(session, "UPDATE Usuario SET IdEmpleado=NULL WHERE IdEmpleado="+id);
		DbHelper.execute(session, "UPDATE Usuario SET idQuienAutorizaPDGastos=NULL WHERE idQuienAutorizaPDGastos="+id);
		DbHelper.execute(session, "DELETE FROM CenEmp WHERE IdEmpleado="+id);
		DbHelper.execute(session, "DELETE FROM EmpCar WHERE IdEmpleado="+id);
		/* Se guardan los archivos de las imágenes antes de borrar sus filas, para eliminarlos al final */
		Vector imgIds = imagenArchivoIds(session, id);
		DbHelper.execute(session, "DELETE FROM ImagenEmpleado WHERE IdEmpleado="+id);
		DbHelper.execute(session, "DELETE FROM DescuentoRemuEmp WHERE IdEmpleado=" + id);
		DbHelper.execute(session, "DELETE FROM Asistencia WHERE IdEmpleado=" + id);
		DbHelper.execute(session, "DELETE FROM DetalleHV WHERE IdEmpleado=" + id);
		// removeSignatureFile gets only the employee id and is called while the Empleado row still
		// exists.
		ImageStore.removeSignatureFile(session, id);
		DbHelper.execute(session, "DELETE FROM Empleado WHERE id="+id);
		// Image files are removed last, after the Empleado row delete succeeded, so a failure
		// earlier in the cascade leaves them in place.
		ImageStore.deleteOrphanFiles(session, imgIds);
	}

}
