/*
 * Stores and reports equipment intake records: a header row in IngresoEquipoC keyed by numero, and
 * its dated observation rows in DetalleHEC linked through idIngreso. Public methods open a query,
 * operation or transaction on the session, check permission level 0, and delegate to the static
 * helpers loadIngreso, insertRecord, insertAnulado, deleteDetalles and refreshEstado, which assume
 * that setup is already done. The header's idEstado is a cached copy of the state on its most
 * recent detail, so refreshEstado must run after any write that could change that. Values are
 * built into the SQL text directly, with escapeSql applied to the free-text fields.
 */
package facturacion.servidor;

import facturacion.ent.Counter;
import facturacion.ent.DetalleEquipo;
import facturacion.ent.DocumentType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.DateFormatter;
import reutil.UtilI;

/**
 * Each public method follows the same shape: a begin call, Permisos.validar, the work, then
 * endOperation or commit. Any exception, including the AppException thrown by its own checks, goes
 * through DbHelper.handleError and is rethrown as an AppException.
 */
public class IngresoEquipoDao
{
	/**
	 * Changes only the tpmh column. It first loads the record so that a missing or annulled intake
	 * fails with a readable message instead of silently updating nothing.
	 */
	public void setTpmh(DbSession session, int numero, int tpmh) throws AppException
	{
		try {
			DbHelper.beginOperation(session);
			Permisos.validar(session, 0);
			// Validaciones
			Counter documento = loadIngreso(session, numero);
			if (documento == null)
				throw new AppException("YA NO EXISTE Ingreso N°" + numero);
			if (documento.anulado == 1)
				throw new AppException("El documento N°"+numero+" se encuentra ANULADO");
			// Actualizar
			DbHelper.execute(session, "UPDATE IngresoEquipoC SET tpmh="
							+ tpmh
							+ " WHERE numero=" + numero);
			DbHelper.endOperation(session);
		} catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}
	
	/**
	 * Lists the intakes of one piece of equipment, newest reception first, with ties broken by the
	 * higher number. Because these are inner joins, an intake with no matching Cliente or
	 * EstadoEquipoC row is left out.
	 */
	public DataTable listIngresosByEquipo(DbSession session, int idEquipo) throws AppException
	{
		try {
			DbHelper.beginQuery(session);
			Permisos.validar(session, 0);
			DataTable tabla = new DataTable();
			tabla.load(session, "SELECT a.numero, a.fechaRecepcion, b.nombre, c.nombre "
					+ "FROM IngresoEquipoC a, Cliente b, EstadoEquipoC c "
					+ "WHERE a.idCliente=b.id AND a.idEstado=c.id AND a.idEquipoC=" + idEquipo + " "
					+ "ORDER BY a.fechaRecepcion DESC, a.numero DESC");
			tabla.setColumnNames(new String[] {"Número", "F.Recepción", "Cliente", "Estado"});
			DbHelper.endOperation(session);
			return tabla;
		} catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}
	
	/**
	 * Builds the history of one piece of equipment with one row per detail observation. The first
	 * UNION branch covers intakes with a branch (sucursal), and the second covers those whose
	 * idSucursalCliente is NULL, filling the branch name with ''. Rows are sorted by intake, date
	 * and item, then C_NITEM is dropped once it is no longer needed for ordering.
	 */
	public DataTable reportHistorial(DbSession session, int idEquipo) throws AppException
	{
		try {
			DbHelper.beginQuery(session);
			Permisos.validar(session, 0);
			DataTable tabla = new DataTable();
			String sql = "SELECT a.numero AS A_NUMERO, a.fechaRecepcion, b.nombre, c.fecha AS C_FECHA, c.obs, "
						+ "d.nombre, a.tipoDocRecepcion, a.nDocRecepcion, a.tipoDocEntrega, a.nDocEntrega, e.nombre, c.nItem AS C_NITEM "
						+ "FROM "
						+ "IngresoEquipoC a, Cliente b, DetalleHEC c, EstadoEquipoC d, SucursalCliente e "
						+ "WHERE "
						+ "a.idCliente=b.id AND a.numero=c.idIngreso AND c.idEstado=d.id AND a.idSucursalCliente=e.id "
						+ "AND a.idEquipoC=" + idEquipo + " "
						+ "UNION ALL "
						+ "SELECT a.numero AS A_NUMERO, a.fechaRecepcion, b.nombre, c.fecha AS C_FECHA, c.obs, "
						+ "d.nombre, a.tipoDocRecepcion, a.nDocRecepcion, a.tipoDocEntrega, a.nDocEntrega, '', c.nItem AS C_NITEM "
						+ "FROM "
						+ "IngresoEquipoC a, Cliente b, DetalleHEC c, EstadoEquipoC d "
						+ "WHERE "
						+ "a.idCliente=b.id AND a.numero=c.idIngreso AND c.idEstado=d.id AND a.idEquipoC=" + idEquipo + " "
						+ "AND a.idSucursalCliente IS NULL "
						+ " ORDER BY A_NUMERO, C_FECHA, C_NITEM";
			tabla.load(session, sql);
			tabla.removeColumnByName("C_NITEM", true);
			// Tratar docRecepcion, docEntrega
			for (int i=0; i<tabla.getRowCount(); i++)
			{
				// These casts assume the driver loads these four columns as Integer. Column 6 is
				// then overwritten with the type name plus the number, e.g. "<name> 15", or ""
				// when the document number is 0.
				int tipoDocRecep = ((Integer)tabla.getValue(i, 6)).intValue();
				int nDocRecep = ((Integer)tabla.getValue(i, 7)).intValue();
				if (nDocRecep != 0)
					tabla.setValue(i, 6, DocumentType.getNombre(tipoDocRecep) + " " + nDocRecep);
				else
					tabla.setValue(i, 6, "");
				int tipoDocEntr = ((Integer)tabla.getValue(i, 8)).intValue();
				int nDocEntr = ((Integer)tabla.getValue(i, 9)).intValue();
				if (nDocEntr != 0)
					tabla.setValue(i, 8, DocumentType.getNombre(tipoDocEntr) + " " + nDocEntr);
				else
					tabla.setValue(i, 8, "");
			}
			// Column 9 is removed before column 7 so that index 7 still points at the same column.
			// After both removals the layout is: 0 number, 1 reception date, 2 client, 3
			// observation date, 4 observation, 5 state, 6 reception doc, 7 delivery doc, 8 branch.
			tabla.removeColumn(9);
			tabla.removeColumn(7);
			tabla.replaceInColumn(6,"0","");
			tabla.replaceInColumn(7,"0","");
			tabla.setColumnNames(new String[]{"N°Ingreso", "F.Recepción", "Cliente",
								"Fecha Obs", "Observación", "Estado",
								"Doc.Recep.", "Doc.Entrega", "Sucursal Cliente"});
			// Dejar en blanco los datos repetidos de un mismo ingreso
			if (tabla.getRowCount()!= 0) {
				// Seeding with row 0's number means the first row never counts as a repeat. The
				// i!=0 check below enforces the same rule.
				int numeroAnterior = ((Integer)tabla.getValue(0, 0)).intValue();
				for (int i=0; i<tabla.getRowCount(); i++)
				{
					// For the second and later details of the same intake, the reception date,
					// client and both documents are blanked so they appear only once per intake.
					int numeroActual = ((Integer)tabla.getValue(i, 0)).intValue();
					// Si tiene más de un detalle
					if (i!=0 && numeroActual==numeroAnterior) {
						tabla.setValue(i, 1, "");
						tabla.setValue(i, 2, "");
						tabla.setValue(i, 6, "");
						tabla.setValue(i, 7, "");
					}
					// Si se necesita ajustar la tabla debido a múltiples observaciones
					Vector vector = UtilI.splitLines(tabla.getValue(i, 4) + "");
					tabla.setValue(i, 4, vector.get(0));
					for (int k=1; k<vector.size(); k++)
						tabla.insertRow(i+k, new Object[] {Integer.valueOf(numeroActual), "", "", "", vector.get(k), "", "", ""});
					i += vector.size()-1;
					numeroAnterior = numeroActual;
				}
			}
			DbHelper.endOperation(session);
			return tabla;
		} catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}
	
	public Counter findIngreso(DbSession session, int numero) throws AppException
	{
		try {
			DbHelper.beginQuery(session);
			Permisos.validar(session, 0);
			// Runs inside the query opened above. A null result means no intake exists with that
			// number.
			Counter documento = loadIngreso(session, numero);
			DbHelper.endOperation(session);
			return documento;
		} catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}
	
	/**
	 * Returns null when no header row exists; otherwise returns the header with its details
	 * ordered by fecha, then nItem. JDBC getInt yields 0 for SQL NULL, so a missing
	 * idSucursalCliente comes back as 0. It needs the caller to have already started work on the
	 * session.
	 */
	static Counter loadIngreso(DbSession session, int numero) throws SQLException
	{
		// Buscar documento
		Counter documento;
		Statement smt = DbHelper.createStatement(session);
		ResultSet res = smt.executeQuery("SELECT * FROM IngresoEquipoC WHERE numero="+numero);
		if (!res.next()) {
			smt.close();
			return null;
		}
		documento = new Counter();
		documento.numero = res.getInt("numero");
		documento.idEquipoC = res.getInt("idEquipoC");
		documento.idCliente = res.getInt("idCliente");
		documento.idSucursalCliente = res.getInt("idSucursalCliente");
		documento.fechaRecepcion = DateValue.fromResultSet(res, "fechaRecepcion");
		documento.docRecepcion = res.getString("docRecepcion");
		documento.tipoDocRecepcion = res.getInt("tipoDocRecepcion");
		documento.nDocRecepcion = res.getInt("nDocRecepcion");
		documento.idEstado = res.getInt("idEstado");
		documento.tipoDocEntrega = res.getInt("tipoDocEntrega");
		documento.nDocEntrega = res.getInt("nDocEntrega");
		documento.obs = res.getString("obs");
		documento.anulado = res.getInt("anulado");
		documento.idTecnico = res.getInt("idTecnico");
		documento.tpmh = res.getInt("tpmh");
		smt.close();
		// Cargar detalles
		Statement smtd = DbHelper.createStatement(session);
		ResultSet resd = smtd.executeQuery("SELECT * FROM DetalleHEC "
											+ "WHERE idIngreso=" + documento.numero + " ORDER BY fecha, nItem");
		while (resd.next()) {
			DetalleEquipo detalle = new DetalleEquipo();
			detalle.idEquipoC = resd.getInt("idEquipoC");
			detalle.nItem = resd.getInt("nItem");
			detalle.fecha = DateValue.fromResultSet(resd, "fecha");
			detalle.obs = resd.getString("obs");
			detalle.idEstado = resd.getInt("idEstado");
			detalle.idIngreso = resd.getInt("idIngreso");
			documento.detalles.add(detalle);
		}
		smtd.close();
		return documento;
	}
	
	/**
	 * Only for numbers that have no row at all. It reserves the number by inserting an annulled
	 * placeholder, inside a transaction so that the check and the insert commit together.
	 */
	public void anularPorNumero(DbSession session, int numero, DateValue fecha) throws AppException
	{
		try {
			DbHelper.beginTransaction(session);
			Permisos.validar(session, 0);
			// Validación
			if (DbHelper.exists(session, "SELECT * FROM IngresoEquipoC WHERE Numero="+numero))
				throw new AppException("YA EXISTE un ingreso de equipo del NÚMERO indicado. No puede anularlo desde este módulo.");
			// Insertar
			insertAnulado(session, numero, fecha);
			DbHelper.commit(session);
		} catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}
	
	/**
	 * Writes only Numero, FechaRecepcion and Anulado=1. All other columns take whatever the table
	 * supplies for omitted columns.
	 */
	static void insertAnulado(DbSession session, int numero, DateValue fecha) throws SQLException
	{
		String sql = "INSERT INTO IngresoEquipoC (Numero, FechaRecepcion, Anulado) "
					+ "VALUES ("+numero
					+ ",'"+DateFormatter.toSql(fecha)+"', 1)";
		DbHelper.execute(session, sql);
	}
	
	/**
	 * Requires an existing, non-annulled intake. It deletes its details and header, then reinserts
	 * the same number as an annulled placeholder that keeps the original reception date. The
	 * delete must come first, or the insert would add a second row with this number.
	 */
	public void desanular(DbSession session, int numero) throws AppException
	{
		try {
			DbHelper.beginTransaction(session);
			Permisos.validar(session, 0);
			// Buscando el documento, que no debe estar anulado
			Counter documento = loadIngreso(session, numero);
			if (documento==null || documento.anulado==1)
				throw new AppException("YA NO EXISTE ingreso como el referenciado que no esté anulado.");
			// Eliminar
			deleteDetalles(session, numero);
			// Insertar como anulado
			insertAnulado(session, numero, documento.fechaRecepcion);
			DbHelper.commit(session);
		} catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}
	
	public void renumber(DbSession session, int numeroNuevo, int numeroAnterior)
		throws AppException
	{
		try {
			// Inicio de transacción
			DbHelper.beginTransaction(session);
			Permisos.validar(session, 0);
			// Validación
			if (DbHelper.query(session, "SELECT Numero FROM IngresoEquipoC WHERE Numero=?", numeroNuevo).rowCount() > 0)
				throw new AppException("YA EXISTE un ingreso de equipo del NÚMERO indicado.");
			// Operación
			DbHelper.execute(session, "UPDATE IngresoEquipoC SET Numero="+numeroNuevo
							+ " WHERE Numero="+numeroAnterior);
			// Details are moved in the same transaction so they keep pointing at the renumbered
			// header.
			DbHelper.execute(session, "UPDATE DetalleHEC SET idIngreso="+numeroNuevo
							+ " WHERE idIngreso="+numeroAnterior);
			// Confirmar transacción
			DbHelper.commit(session);
		} catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}
	
	/**
	 * Returns the number that insertRecord assigned; that number is also written back into
	 * documento.numero.
	 */
	public int insertIngreso(DbSession session, Counter documento) throws AppException
	{
		try {
			DbHelper.beginTransaction(session);
			Permisos.validar(session, 0);
			// Insertar
			documento.validar();
			insertRecord(session, documento);
			DbHelper.commit(session);
			return documento.numero;
		} catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}
	
	static void insertRecord(DbSession session, Counter documento) throws SQLException
	{
		// The number is assigned here, overwriting any numero the caller set, before
		// prepararInsercion runs on the record.
		documento.numero = DbHelper.nextNumber(session, "IngresoEquipoC", "Numero");
		documento.prepararInsercion();
		// Si el cliente y el documento no estaban provistos de sucursal, averiguar la principal
		if (documento.idSucursalCliente==0 && documento.idCliente>1)
			documento.idSucursalCliente = ClienteServicio.consultarIdCasaMatriz(session, documento.idCliente);
		String sql = "INSERT INTO IngresoEquipoC "
				+ "(numero, idEquipoC, idCliente, idSucursalCliente, fechaRecepcion, "
				+ "docRecepcion, nDocRecepcion, tipoDocRecepcion, idEstado, "
				+ "tipoDocEntrega, nDocEntrega, obs, "
				+ "anulado, idTecnico, tpmh) "
				+ "VALUES ("
				+ documento.numero
				+ ", " + documento.idEquipoC
				+ ", " + SqlFormat.formatId((long)documento.idCliente)
				+ ", " + SqlFormat.formatId((long)documento.idSucursalCliente)
				+ ", " + SqlFormat.formatDate(documento.fechaRecepcion)
				+ ", '" + escapeSql(documento.docRecepcion) + "'"
				+ ", " + documento.nDocRecepcion
				+ ", " + documento.tipoDocRecepcion
				+ "," + documento.idEstado
				+ ", " + documento.tipoDocEntrega
				+ ", " + documento.nDocEntrega
				+ ", '" + escapeSql(documento.obs) + "'"
				+ "," + documento.anulado
				+ "," + documento.idTecnico
				+ "," + documento.tpmh
				+ ")";
		DbHelper.execute(session, sql);
		// Recomputes idEstado from the details, so the idEstado value inserted above is replaced
		// by the state of the newest detail, or 0 if there are none.
		refreshEstado(session, documento.numero);
	}
	
	// Duplica las comillas simples para usar el texto dentro de un literal SQL
	private static String escapeSql(String texto)
	{
		// Doubles single quotes, so d'or becomes d''or; null is returned unchanged.
		return (texto == null) ? null : texto.replace("'", "''");
	}
	
	/**
	 * Picks the state of the detail with the latest Fecha, using the highest NItem to break ties.
	 * With no details, the header's IdEstado is set to 0.
	 */
	static void refreshEstado(DbSession session, int numero) throws SQLException
	{
		String sql = "SELECT TOP 1 IdEstado FROM DetalleHEC "
					+ "WHERE IdIngreso=" + numero + " "
					+ "ORDER BY Fecha DESC, NItem DESC";
		DataTable tabla = DbHelper.query(session, sql);
		// Nuevo estado
		if (tabla.getRowCount() == 0) {
			DbHelper.execute(session, "UPDATE IngresoEquipoC SET IdEstado=0 "
							+ "WHERE Numero=" + numero);
			return;
		}
		int idEstado = ((Integer)tabla.getValue(0, 0)).intValue();
		// Actualizar
		DbHelper.execute(session, "UPDATE IngresoEquipoC SET IdEstado=" + idEstado + " "
						+ "WHERE Numero=" + numero);
	}
	
	/**
	 * Rewrites the editable header fields but leaves anulado, tpmh and numero untouched. idEstado
	 * is not taken from documento; refreshEstado recomputes it from the stored details before
	 * commit.
	 */
	public void updateIngreso(DbSession session, Counter documento) throws AppException
	{
		try {
			DbHelper.beginTransaction(session);
			Permisos.validar(session, 0);
			// Operación
			documento.validar();
			DbHelper.execute(session, "UPDATE IngresoEquipoC SET "
							+ "idEquipoC=" + documento.idEquipoC
							+ ", idCliente=" + SqlFormat.formatId((long)documento.idCliente)
							+ ", idSucursalCliente=" + SqlFormat.formatId((long)documento.idSucursalCliente)
							+ ", "
							+ "fechaRecepcion=" + SqlFormat.formatDate(documento.fechaRecepcion)
							+ ", docRecepcion='" + escapeSql(documento.docRecepcion) + "'"
							+ ", "
							+ "nDocRecepcion=" + documento.nDocRecepcion
							+ ", tipoDocRecepcion=" + documento.tipoDocRecepcion
							+ ", "
							+ "tipoDocEntrega=" + documento.tipoDocEntrega
							+ ", "
							+ "nDocEntrega=" + documento.nDocEntrega
							+ ", obs='" + escapeSql(documento.obs) + "'"
							+ ", idTecnico=" + documento.idTecnico + " "
							+ "WHERE numero=" + documento.numero);
			refreshEstado(session, documento.numero);
			DbHelper.commit(session);
		} catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}
	
	/**
	 * Fails if the intake is already gone. Otherwise it deletes its details and then its header
	 * within one transaction.
	 */
	public void deleteIngreso(DbSession session, int numero) throws AppException
	{
		try {
			DbHelper.beginTransaction(session);
			Permisos.validar(session, 0);
			// Validación
			if (loadIngreso(session, numero) == null)
				throw new AppException("El ingreso de equipo YA HABÍA SIDO ELIMINADO.");
			// Operación
			DbHelper.execute(session, "DELETE FROM DetalleHEC WHERE idIngreso="+numero);
			DbHelper.execute(session, "DELETE FROM IngresoEquipoC WHERE Numero="+numero);
			DbHelper.commit(session);
		} catch (Exception e) {
			throw DbHelper.handleError(session, e);
		}
	}
	
	/**
	 * Deletes the header as well as its details, so callers that keep the number must insert a new
	 * row afterwards, as desanular does.
	 */
	static void deleteDetalles(DbSession session, int numero) throws SQLException
	{
		DbHelper.execute(session, "DELETE FROM DetalleHEC WHERE idIngreso="+numero);
		DbHelper.execute(session, "DELETE FROM IngresoEquipoC WHERE Numero="+numero);
	}
}
