/*
 * Keeps RendicionFondos records and the documents linked to them: FacturaC, FacturaCC, NotaCC,
 * NotaDC, BoletaHC and Gasto rows point back through IdRendicionFondos. It also matches groups of
 * rendiciones with SolicitudFondos in a CuadreRF record. Each public method wraps static
 * package-level helpers, using DbHelper.open/close for reads or begin/commit for writes, and
 * passes any exception through DbHelper.toAppException. The Cuadrada flag is the shared state:
 * insertCuadre sets it, revertRendicion clears it, and adding documents or deleting a rendición is
 * refused while it is 1. Each add and remove method ends with recalculateMontos, so the stored
 * totals follow the linked document tables.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.AbonoDetallado;
import facturacion.ent.AbonoItem;
import facturacion.ent.CargoDetallado;
import facturacion.ent.DetalleRendicion;
import facturacion.ent.DocumentType;
import facturacion.ent.Empleado;
import facturacion.ent.RendicionFondos;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

public class RendicionFondosService {

    /**
     * Read-only entry point: opens the session, delegates to loadRendicion and closes. A missing
     * id gives null, not an exception.
     */
    public RendicionFondos getRendicion(DbSession session, int id) throws AppException {
	try {
	    DbHelper.open(session);
	    RendicionFondos r = loadRendicion(session, id);
	    DbHelper.close(session);
	    return r;
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }

    /* package */ static RendicionFondos loadRendicion(DbSession session, int id) throws SQLException {
	// One scroll-insensitive statement serves two queries in turn, the header row and then the
	// detail rows. The first result set is closed before the second query runs.
	Statement st = DbHelper.connection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	
	ResultSet rs = st.executeQuery("SELECT * FROM RendicionFondos WHERE id=" + id + "");
	// An unknown id returns null. Callers such as addGasto and deleteRendicion dereference the
	// result directly, so they expect an existing id.
	if (!rs.next()) {
	    st.close();
	    return null;
	}
	
	RendicionFondos r = new RendicionFondos();
	
	r.id = rs.getInt("id");
	r.codigo = rs.getString("codigo");
	r.fecha = DateValue.fromResultSet(rs, "fecha");
	r.monto = rs.getLong("monto");
	r.montoFacturas = rs.getLong("montoFacturas");
	r.montoOtrosDoc = rs.getLong("montoOtrosDoc");
	r.idEmpleado = rs.getInt("idEmpleado");
	r.cuadrada = rs.getInt("cuadrada");
	r.idCuadreRF = rs.getInt("idCuadreRF");
	r.nOrdenTrabajo = rs.getInt("nOrdenTrabajo");
	r.obs = rs.getString("obs");
	rs.close();
	
	// The inner join keeps only detail rows whose IdSolicitud matches a SolicitudFondos row, and
	// orders them by that request's Fecha. idRendicion is filled from the argument instead of
	// being read from the row.
	ResultSet rs1 = st.executeQuery("SELECT a.* " +
			"FROM DetalleRF a, SolicitudFondos b " +
			"WHERE a.IdSolicitud=b.Id AND IdRendicion=" + id + " ORDER BY b.Fecha");
	while (rs1.next()) {
	    DetalleRendicion d = new DetalleRendicion();
	    d.idSolicitud = rs1.getInt("IdSolicitud");
	    d.idRendicion = id;
	    d.monto = rs1.getLong("Monto");
	    r.detalles.add(d);
	}
	
	st.close();
	return r;
    }

    /* package */ static int getOrdenTrabajo(DbSession session, int id) throws SQLException {
	// Returns 0 both when no row matches and, following JDBC getInt, when NOrdenTrabajo is SQL
	// NULL. updateOrdenTrabajoGastos treats that 0 as "nothing to propagate".
	Statement st = DbHelper.connection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	ResultSet rs = st.executeQuery("SELECT NOrdenTrabajo FROM RendicionFondos " +
			"WHERE id=" + id);
	if (!rs.next()) {
	    st.close();
	    return 0;
	}
	int nOrden = rs.getInt("NOrdenTrabajo");
	st.close();
	return nOrden;
    }
    
    /**
     * Read-only wrapper around loadCuadre, with the same open/close and error path as
     * getRendicion.
     */
    public AbonoDetallado getCuadre(DbSession session, int id) throws AppException {
	try {
	    DbHelper.open(session);
	    AbonoDetallado c = loadCuadre(session, id);
	    DbHelper.close(session);
	    return c;
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }

    /* package */ static AbonoDetallado loadCuadre(DbSession session, int id) throws SQLException {
	// Builds an AbonoDetallado from the CuadreRF header, its DestinoSaldoRF rows, the fund
	// requests linked to the cuadre and its rendiciones. Returns null when the CuadreRF id has no
	// row.
	Statement st = DbHelper.connection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	ResultSet rs = st.executeQuery("SELECT * FROM CuadreRF WHERE id=" + id);
	if (!rs.next()) {
	    st.close();
	    return null;
	}

	AbonoDetallado c = new AbonoDetallado();
	
	c.id = rs.getInt("id");
	c.fecha = DateValue.fromResultSet(rs, "fecha");
	c.saldo = rs.getLong("saldo");
	
	// The DestinoSaldoRF rows are read through a second statement and collected into c.destinos in
	// the order the database returns them; no ORDER BY is applied.
	Statement st1 = DbHelper.connection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	
	ResultSet rs1 = st1.executeQuery("SELECT * FROM DestinoSaldoRF WHERE idCuadreRF=" + c.id);
	while (rs1.next()) {
	    AbonoItem ds = new AbonoItem();
	    ds.idCuadreRF = rs1.getInt("idCuadreRF");
	    ds.nItem = rs1.getInt("nItem");
	    ds.idCuenta = rs1.getInt("idCuenta");
	    ds.monto = rs1.getLong("monto");
	    c.destinos.add(ds);
	}
	st1.close();
	
	// Solicitudes come from FundRequestService and rendiciones from loadRendicionesByCuadre, so
	// each rendición arrives with its own detail list. revertRendicion and updateCuadre rely on
	// this to collect solicitud ids.
	c.solicitudes = FundRequestService.queryByCuadre(session, id);
	c.rendiciones = loadRendicionesByCuadre(session, id);
	return c;
    }
    
    /* package */ static Vector loadRendicionesByCuadre(DbSession session, int id) throws SQLException {
	// Collects ids first, ordered by Fecha then Codigo, and then reloads each id in full through
	// loadRendicion. That costs one query for the header and one for the details per rendición.
	Statement st = DbHelper.connection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	ResultSet rs = st.executeQuery("SELECT Id FROM RendicionFondos " +
			"WHERE idCuadreRF=" + id + " ORDER BY Fecha, Codigo");
	Vector v = new Vector();
	while (rs.next()) {
	    int id2 = rs.getInt("Id");
	    RendicionFondos r = loadRendicion(session, id2);
	    v.add(r);
	}
	st.close();
	return v;
    }
    
    /**
     * Wrapper returning only the Codigo column, or null when the id is unknown.
     */
    public String getCodigo(DbSession session, int id) throws AppException {
	try {
	    DbHelper.open(session);
	    String s = loadCodigo(session, id);
	    DbHelper.close(session);
	    return s;
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }

    /* package */ static String loadCodigo(DbSession session, int id) throws SQLException {
	Statement st = DbHelper.connection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	ResultSet rs = st.executeQuery("SELECT Codigo FROM RendicionFondos " +
			"WHERE id=" + id);
	if (!rs.next()) {
	    st.close();
	    return null;
	}
	String codigo = rs.getString("codigo");
	st.close();
	return codigo;
    }
    
    /**
     * Opens a transaction, lets the entity normalize itself, inserts the row and commits. The
     * caller's object comes back with id and codigo overwritten.
     */
    public int insertRendicion(DbSession session, RendicionFondos rendicion) throws AppException {
	try {
	    DbHelper.begin(session);
	    rendicion.normalize();
	    int id = insertRendicionRow(session, rendicion);
	    DbHelper.commit(session);
	    return id;
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }

    /* package */ static int insertRendicionRow(DbSession session, RendicionFondos rendicion) throws SQLException {
	// The id always comes from DbHelper.nextId and the codigo from generateCodigo, so any values
	// the caller placed in those fields are discarded.
	rendicion.id = DbHelper.nextId(session, "RendicionFondos");
	rendicion.codigo = generateCodigo(session, rendicion.fecha);
	// Only id, codigo, fecha, idEmpleado, nOrdenTrabajo and obs are written. Monto, MontoFacturas
	// and MontoOtrosDoc are set later by recalculateMontos, and Cuadrada and IdCuadreRF later by
	// insertCuadre.
	PreparedStatement ps = DbHelper.connection(session).prepareStatement("INSERT INTO RendicionFondos (id, codigo, fecha, idEmpleado, nOrdenTrabajo, obs) VALUES (" +
			rendicion.id + ", ?, ?, " +
			rendicion.idEmpleado + ", " + SqlFormat.format(rendicion.nOrdenTrabajo) + ", ?)");
	try {
	    ps.setString(1, rendicion.codigo);
	    ps.setString(2, DateFormatter.format(rendicion.fecha));
	    ps.setString(3, rendicion.obs);
	    ps.executeUpdate();
	} finally {
	    ps.close();
	}
	return rendicion.id;
    }
    
    /**
     * Genera el código a partir de la fecha, seguido de un correlativo
     * de dos dígitos dentro del mismo día.
     */
    /* package */ static String generateCodigo(DbSession session, DateValue d) throws SQLException {
	// n2 ends as the highest sequence number already used on that date, or 0 when the date has no
	// rendiciones yet, so the first code of a day ends in 01.
	int n2 = 0;
	Vector codigos = DbHelper.queryRows(session, "SELECT Codigo FROM RendicionFondos WHERE Fecha='" + DateFormatter.format(d) + "'");
	for (int i = 0; i < codigos.size(); i++) {
	    String codigo = "" + ((Vector) codigos.get(i)).get(0);
	    // The numeric suffix is read from index 7 onward because the prefix built below is seven
	    // characters long. With a ten-character date string it takes 2+2+2 characters plus the
	    // dash.
	    String sn = codigo.substring(7);
	    int n = Integer.parseInt(sn);
	    if (n > n2) {
		n2 = n;
	    }
	}
	n2++;
	String s = "" + d;
	// Takes characters 0–1, 3–4 and from 8 to the end of the date's string form, then appends a
	// dash. For a ten-character string, indexes 2 and 5 are skipped along with the first two
	// characters of the last group.
	String codigo = s.substring(0, 2) + s.substring(3, 5) + s.substring(8) + "-";
	// Pads to two digits only below 10. A maximum of 3 gives suffix 04, a maximum of 9 gives 10,
	// and a maximum of 99 gives the three-digit suffix 100.
	if (n2 < 10) {
	    codigo = codigo + "0" + n2;
	} else {
	    codigo = codigo + n2;
	}
	return codigo;
    }
    
    /**
     * Transactional update of fecha and obs, preceded by Permisos.check and entity normalization.
     */
    public void updateRendicion(DbSession session, RendicionFondos r) throws AppException {
	try {
	    DbHelper.begin(session);
	    Permisos.check(session, 0);
	    r.normalize();
	    updateRendicionRow(session, r);
	    DbHelper.commit(session);
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }

    /* package */ static void updateRendicionRow(DbSession session, RendicionFondos r) throws SQLException, AppException {
	// Cuadrada is set only on the in-memory object, 1 when it carries detail rows and 0 otherwise.
	// The UPDATE below does not write it.
	if (r.detalles.size() != 0) {
	    r.cuadrada = 1;
	} else {
	    r.cuadrada = 0;
	}
	
	RendicionFondos r2 = loadRendicion(session, r.id);
	// The stored row must exist and its codigo must equal the caller's, ignoring case. Otherwise
	// AppException.create() aborts the transaction before anything is written.
	if (r2 == null || !r2.codigo.equalsIgnoreCase(r.codigo)) {
	    throw AppException.create();
	}
	
	// Only fecha and obs change. The id goes into the SQL text and the two values are bound as
	// parameters.
	PreparedStatement ps = DbHelper.connection(session).prepareStatement("UPDATE RendicionFondos SET fecha=?" + 
			", obs=? WHERE Id=" + r.id);
	try {
	    ps.setString(1, DateFormatter.format(r.fecha));
	    ps.setString(2, r.obs);
	    ps.executeUpdate();
	} finally {
	    ps.close();
	}
    }

    /* package */ static void updateOrdenTrabajoGastos(DbSession session, int id) throws SQLException {
	// Copies the rendición's NOrdenTrabajo onto all its Gasto rows. When the order number is 0,
	// whether missing or NULL, the gastos keep their current values.
	long nOrden = getOrdenTrabajo(session, id);
	if (nOrden == 0) {
	    return;
	}
	DbHelper.execute(session, "UPDATE Gasto SET nOrdenTrabajo=" + nOrden + " WHERE IdRendicionFondos=" + id);
    }
    
    /**
     * Read wrapper, checked through Permisos.check, returning the employee's rendiciones that are
     * not yet cuadradas.
     */
    public Vector listRendicionesPendientes(DbSession session, int id) throws AppException {
	try {
	    DbHelper.open(session);
	    Permisos.check(session, 0);
	    Vector v = loadRendicionesPendientes(session, id);
	    DbHelper.close(session);
	    return v;
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }

    /* package */ static Vector loadRendicionesPendientes(DbSession session, int id) throws SQLException {
	Statement st = DbHelper.connection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	// The id parameter here is an idEmployee, not a rendición id. Rows are ordered by Fecha then
	// Codigo, and each one is reloaded in full with its details.
	ResultSet rs = st.executeQuery("SELECT Id FROM RendicionFondos WHERE idEmpleado=" + id +
			" AND cuadrada=0 ORDER BY Fecha, Codigo");
	Vector v = new Vector();
	while (rs.next()) {
	    int id2 = rs.getInt("Id");
	    RendicionFondos r = loadRendicion(session, id2);
	    v.add(r);
	}
	st.close();
	return v;
    }
    
    /**
     * Builds a report table listing every document linked to the rendición, titled with its codigo
     * and subtitled with the employee name, with a net total footer.
     */
    public DataTable getDocumentos(DbSession session, int id) throws AppException {
	try {
	    DbHelper.open(session);
	    Permisos.check(session, 0);
	    
	    DataTable table = new DataTable();
	    // Six branches share one column layout (type, ordering key, description, date, amount,
	    // number, provider, gasto id). The ORDEN constant groups rows by source table. NotaCC and
	    // NotaDC have no description, Gasto rows use Numero 0 and a NULL provider, and only Gasto
	    // fills the last column with its own Id.
	    table.load(session, 
		"SELECT a.Tipo, 1 AS ORDEN, " +
		"a.Descripcion, a.FechaEmision, a.Monto, a.Numero, a.IdProveedor, 0 " +
		"FROM FacturaC a WHERE a.IdRendicionFondos=" + id + " " +
		"UNION ALL " +
		"SELECT a.Tipo, 2 AS ORDEN, " +
		"a.Descripcion, a.FechaEmision, a.Monto, a.Numero, a.IdProveedor, 0 " +
		"FROM FacturaCC a WHERE a.IdRendicionFondos=" + id + " " +
		"UNION ALL " +
		"SELECT a.Tipo, 3 AS ORDEN, " +
		"'', a.FechaEmision, a.Monto, a.Numero, a.IdProveedor, 0 " +
		"FROM NotaCC a WHERE a.IdRendicionFondos=" + id + " " +
		"UNION ALL " +
		"SELECT a.Tipo, 4 AS ORDEN, " +
		"'', a.FechaEmision, a.Monto, a.Numero, a.IdProveedor, 0 " +
		"FROM NotaDC a WHERE a.IdRendicionFondos=" + id + " " +
		"UNION ALL " +
		"SELECT a.Tipo, 5 AS ORDEN, " +
		"a.Descripcion, a.FechaEmision, a.Liquido, a.Numero, a.IdProveedor, 0 " +
		"FROM BoletaHC a WHERE a.IdRendicionFondos=" + id + " " +
		"UNION ALL " +
		"SELECT a.TipoDoc, 6 AS ORDEN, " +
		"a.Descripcion, a.Fecha, a.Monto, 0, NULL, a.Id " +
		"FROM Gasto a WHERE a.IdRendicionFondos=" + id + " " +
		"ORDER BY ORDEN");
	    
	    table.setHeader(0, "Tipo");
	    // Dropping the ORDEN column shifts the rest left, so Descripcion becomes index 1, the date
	    // 2, the amount 3, Numero 4, IdProveedor 5 and the gasto Id 6. The hidden-column indexes
	    // above and the later uses of column 3 depend on this.
	    table.removeColumn(1);
	    table.setHiddenColumn(6, "Id");
	    table.setHiddenColumn(5, "IdProveedor");
	    table.setHiddenColumn(4, "Numero");
	    // Replaces each numeric type code with its display name and negates the amount for types
	    // DocumentType.isNegative reports. The footer sum then becomes a net figure.
	    for (int i = 0; i < table.rowCount(); i++) {
		int tipo = ((Integer) table.get(i, 0)).intValue();
		table.set(i, 0, (Object) DocumentType.getName(tipo));
		if (DocumentType.isNegative(tipo)) {
		    table.set(i, 3, Long.valueOf(-table.getLong(i, 3)));
		}
	    }
	    
	    // The rendición and employee are loaded after the table is filled, only to supply the
	    // title and subtitle.
	    RendicionFondos rendicion = loadRendicion(session, id);
	    Empleado empleado = EmpleadoDao.loadEmpleado(session, rendicion.idEmpleado);
	    table.setTitle("Rendición " + rendicion.codigo);
	    table.setSubtitle(empleado.nombre);
	    // The total is taken after the sign changes. For example, a 1000 invoice and a 200
	    // negative-type note give 800.
	    table.addFooter("Monto Total", (Object) ("  $ " + Util.formatNumber(table.sumColumn(3))));
	    table.setColumnNames(new String[] {
		"Tipo Documento", "Descripción", "Fecha", "Monto"
	    });
	    table.setTotalColumns(new int[] { 3 });
	    
	    DbHelper.close(session);
	    return table;
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }

    /**
     * Computes, without writing anything, how the rendición's Monto would be spread over the
     * employee's open fund requests. Their order is the one FundRequestService.queryOpenByEmployee
     * returns.
     */
    public Vector allocateSolicitudes(DbSession session, int id) throws AppException {
	try {
	    DbHelper.open(session);
	    Permisos.check(session, 0);

	    RendicionFondos rendicion = loadRendicion(session, id);
	    rendicion.detalles.clear();
	    
	    Vector v = FundRequestService.queryOpenByEmployee(session, rendicion.idEmpleado);

	    // Greedy fill: each request absorbs up to its remaining saldo until montoQueda is covered.
	    // For Monto 1000 and saldos 400, 300 and 500, the details are 400, 300 and 300, and the
	    // loop stops at the third request.
	    long montoQueda = rendicion.monto;
	    for (int i = 0; i < v.size(); i++) {
		CargoDetallado d = (CargoDetallado) v.get(i);
		
		DetalleRendicion dr = new DetalleRendicion();
		dr.idRendicion = rendicion.id;
		dr.idSolicitud = d.id;
		// When a saldo covers the remainder, that request gets exactly the remainder and the loop
		// ends. If the saldos together fall short, every request is taken in full and the rest
		// stays unallocated.
		if (d.getSaldo() >= montoQueda) {
		    dr.monto = montoQueda;
		    rendicion.detalles.add(dr);
		    break;
		} else {		
		    dr.monto = d.getSaldo();
		    rendicion.detalles.add(dr);
		    montoQueda -= dr.monto;
		}
	    }
	    // The detail list is only returned. Nothing is saved to DetalleRF, and the rendición's
	    // existing details are cleared only in memory.
	    DbHelper.close(session);
	    return rendicion.detalles;
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }

    /**
     * Elimina todas las rendiciones parciales entre el cuadre y la rendición,
     * y deja a ambos (rendición y cuadre) como no cuadrados. 
     */
    /* package */ static void revertRendicion(DbSession session, int id) throws SQLException {
	// Does nothing for a rendición that is not cuadrada. Otherwise it undoes the whole cuadre the
	// rendición belongs to, not just this rendición.
	RendicionFondos rendicion = loadRendicion(session, id);
	if (rendicion.cuadrada == 0) {
	    return;
	}
	
	// The cuadre is loaded before any deletion because its solicitud ids are needed at the end to
	// recompute balances, after the CuadreRF row is gone.
	AbonoDetallado cuadre = loadCuadre(session, rendicion.idCuadreRF);

	// Elimina los movimientos de la cuenta (cargos y abonos respectivos):
	AccountActivityDao.deleteByCuadre(session, rendicion.idCuadreRF);
	
	// This rendición is cleared first. rendicion.idCuadreRF still holds the old cuadre id in
	// memory, so the statements below can keep using it.
	DbHelper.execute(session, "UPDATE RendicionFondos SET Cuadrada=0, IdCuadreRF=NULL WHERE Id=" + id);
	
	// Elimina los detalles RF ingresados por el usuario (rendiciones parciales):
	for (DetalleRendicion detalle : (Vector<DetalleRendicion>) rendicion.detalles) {
	    // Each detail row is undone by subtracting its monto from the request's MontoRendido and
	    // reopening the request, before the DetalleRF rows themselves are deleted.
	    DbHelper.execute(session, "UPDATE SolicitudFondos SET MontoRendido=MontoRendido-" + detalle.monto + ", Rendida=0 WHERE Id=" + detalle.idSolicitud);
	}
	DbHelper.execute(session, "DELETE FROM DetalleRF WHERE IdRendicion=" + id);
	
	// Every request and rendición still pointing at this cuadre is reopened, not only those with
	// detail rows, so the whole group returns to the not-cuadrado state.
	DbHelper.execute(session, "UPDATE SolicitudFondos SET Rendida=0, IdCuadreRF=NULL WHERE IdCuadreRF=" + rendicion.idCuadreRF);
	DbHelper.execute(session, "UPDATE RendicionFondos SET Cuadrada=0, IdCuadreRF=NULL WHERE IdCuadreRF=" + rendicion.idCuadreRF);

	DbHelper.execute(session, "DELETE FROM DestinoSaldoRF WHERE IdCuadreRF=" + rendicion.idCuadreRF);
	DbHelper.execute(session, "DELETE FROM CuadreRF WHERE Id=" + rendicion.idCuadreRF);

	// Balances are recomputed per request only after all rows are changed, so OwnAccountDao sees
	// the final state.
	Vector ids = cuadre.getSolicitudIds();
	for (int i = 0; i < ids.size(); i++) {
	    int idSolicitud = ((Integer) ids.get(i)).intValue();
	    OwnAccountDao.updateBalance(session, idSolicitud);
	}
    }
    
    /* package */ static void recalculateMontos(DbSession session, int id) throws SQLException {
	
	// Totals are rebuilt from scratch on every call. For example, FacturaC 1000, NotaCC 200,
	// NotaDC 50, Gasto 300 and BoletaHC Liquido 400 give MontoFacturas 850, MontoOtrosDoc 700 and
	// Monto 1550.
	long montoFacturas = 0;
	DataTable t1 = DbHelper.queryTable(session, "SELECT a.Monto FROM FacturaC a WHERE a.IdRendicionFondos=" + id);
	for (int i = 0; i < t1.rowCount(); i++) {
	    montoFacturas += t1.getLong(i, 0);
	}
	
	DataTable t2 = DbHelper.queryTable(session, "SELECT a.Monto FROM FacturaCC a WHERE a.IdRendicionFondos=" + id);
	for (int i = 0; i < t2.rowCount(); i++) {
	    montoFacturas += t2.getLong(i, 0);
	}
	
	// NotaCC amounts are subtracted while NotaDC amounts are added, so both note kinds count
	// toward MontoFacturas with opposite signs.
	DataTable t3 = DbHelper.queryTable(session, "SELECT a.Monto FROM NotaCC a WHERE a.IdRendicionFondos=" + id);
	for (int i = 0; i < t3.rowCount(); i++) {
	    montoFacturas -= t3.getLong(i, 0);
	}
	
	DataTable t4 = DbHelper.queryTable(session, "SELECT a.Monto FROM NotaDC a WHERE a.IdRendicionFondos=" + id);
	for (int i = 0; i < t4.rowCount(); i++) {
	    montoFacturas += t4.getLong(i, 0);
	}
	
	
	long montoOtros = 0;
	
	DataTable t5 = DbHelper.queryTable(session, "SELECT a.Monto FROM Gasto a WHERE a.IdRendicionFondos=" + id);
	for (int i = 0; i < t5.rowCount(); i++) {
	    montoOtros += t5.getLong(i, 0);
	}
	
	DataTable t6 = DbHelper.queryTable(session, "SELECT a.Liquido FROM BoletaHC a WHERE a.IdRendicionFondos=" + id);
	for (int i = 0; i < t6.rowCount(); i++) {
	    montoOtros += t6.getLong(i, 0);
	}
	
	// Monto is always the sum of the two partial totals. With no linked documents all three become
	// 0.
	DbHelper.execute(session, "UPDATE RendicionFondos " +
			"SET Monto=" + (montoFacturas + montoOtros) + ", MontoFacturas=" + montoFacturas +
			", MontoOtrosDoc=" + montoOtros +
			" WHERE Id=" + id);
    }
    
    /**
     * Creates a CuadreRF linking the given requests and rendiciones in one transaction. Every
     * listed request must not be rendida and every listed rendición must not be cuadrada.
     */
    public int insertCuadre(DbSession session, AbonoDetallado c, Vector idSolicitudes, Vector idRendiciones) throws AppException {
	try {
	    DbHelper.begin(session);
	    Permisos.check(session, 0);

	    c.id = DbHelper.nextId(session, "CuadreRF");
	    c.normalize();
	    
	    c.solicitudes.clear();
	    c.rendiciones.clear();

	    // The collections are refilled from the database, so checks and validation run on stored
	    // data rather than on what the caller sent. A single already-closed item aborts the whole
	    // operation.
	    for (int i = 0; i < idSolicitudes.size(); i++) {
		CargoDetallado s = FundRequestService.loadFundRequest(session, ((Integer) idSolicitudes.get(i)).intValue());
		if (s.rendida == 1) {
		    throw new AppException("Una solicitud indicada ya está rendida.");
		}
		c.solicitudes.add(s);
	    }
	    
	    for (int i = 0; i < idRendiciones.size(); i++) {
		RendicionFondos r = loadRendicion(session, ((Integer) idRendiciones.get(i)).intValue());
		if (r.cuadrada == 1) {
		    throw new AppException("Una rendición indicada ya está cuadrada.");
		}
		c.rendiciones.add(r);
	    }

	    c.validate();
	    // Both lists must be non-empty. This check runs after c.validate(), so validate sees the
	    // loaded objects first.
	    if (c.rendiciones.size() == 0 || c.solicitudes.size() == 0) {
		throw new AppException("Debe indicar Rendiciones Y Solicitudes.");
	    }

	    // The header is written before the DestinoSaldoRF rows and the account postings that refer
	    // to c.id.
	    DbHelper.execute(session, "INSERT INTO CuadreRF (id, fecha, saldo) VALUES (" +
			    c.id + ", '" + c.fecha.toSqlString() + "', " + c.saldo + ")");
	    
	    for (int i = 0; i < c.destinos.size(); i++) {
		AbonoItem ds = c.destinos.get(i);
		DbHelper.execute(session, "INSERT INTO DestinoSaldoRF (idCuadreRF, nItem, idCuenta, monto) VALUES (" +
			ds.idCuadreRF + ", " + ds.nItem + ", " + SqlFormat.format((long) ds.idCuenta) + ", " + ds.monto + ")");
	    }
	    
	    // Account movements are posted only after the header and destinations exist, so
	    // postAbonoDetails works on a fully populated cuadre.
	    AccountActivityDao.postAbonoDetails(session, c);
	    
	    // Requests and rendiciones are marked last, so a failure earlier in the transaction leaves
	    // none of them flagged.
	    for (int i = 0; i < idSolicitudes.size(); i++) {
		DbHelper.execute(session, "UPDATE SolicitudFondos SET Rendida=1, IdCuadreRF=" +
			c.id + " WHERE Id=" + idSolicitudes.get(i));
	    }
	    
	    for (int i = 0; i < idRendiciones.size(); i++) {
		DbHelper.execute(session, "UPDATE RendicionFondos SET Cuadrada=1, IdCuadreRF=" +
			c.id + " WHERE Id=" + idRendiciones.get(i));
	    }
	    
	    DbHelper.commit(session);
	    return c.id;
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }
    
    /**
     * Rewrites an existing cuadre: it recalculates the object, replaces its postings and
     * destinations, updates fecha and recomputes balances. The saldo column and the linked
     * requests and rendiciones are not changed here.
     */
    public void updateCuadre(DbSession session, AbonoDetallado c) throws AppException {
	try {
	    DbHelper.begin(session);
	    Permisos.check(session, 0);
	    
	    c.normalize();

            c.recalculate();

            // The stored version is read before its postings are deleted, so its solicitud ids
            // remain available for the balance update below.
            AbonoDetallado c2 = loadCuadre(session, c.id);
            AccountActivityDao.deleteByCuadre(session, c.id);

            // Actualizar:
	    DbHelper.execute(session, "UPDATE CuadreRF SET fecha=" + SqlFormat.format(c.fecha) +
			" WHERE id=" + c.id);
	    
	    // Destinations are replaced wholesale, deleted and reinserted, so items dropped by the
	    // caller disappear and nItem values come from the caller.
	    DbHelper.execute(session, "DELETE FROM DestinoSaldoRF WHERE IdCuadreRF=" + c.id);
	    for (int i = 0; i < c.destinos.size(); i++) {
		AbonoItem ds = c.destinos.get(i);
		DbHelper.execute(session, "INSERT INTO DestinoSaldoRF (idCuadreRF, nItem, idCuenta, monto) VALUES (" +
			ds.idCuadreRF + ", " + ds.nItem + ", " + SqlFormat.format((long) ds.idCuenta) + ", " + ds.monto + ")");
	    }
	    
	    AccountActivityDao.postAbonoDetails(session, c);
	    
	    // Balances are recomputed over the old ids merged with the new ones by Util.union.
	    // Requests leaving the cuadre are updated as well as those joining it.
	    Vector idSolicitudes = c2.getSolicitudIds();
	    Util.union(idSolicitudes, c.getSolicitudIds());
	    for (int i = 0; i < idSolicitudes.size(); i++) {
		int idSolicitud = ((Integer) idSolicitudes.get(i)).intValue();
		OwnAccountDao.updateBalance(session, idSolicitud);
	    }
	    
	    DbHelper.commit(session);
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }
    
    /**
     * Transactional wrapper around revertRendicion, after the permission check.
     */
    public void cancelRendicion(DbSession session, int id) throws AppException {
	try {
	    DbHelper.begin(session);
	    Permisos.check(session, 0);
	    revertRendicion(session, id);
	    DbHelper.commit(session);
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }

    /* package */ static void addGasto(DbSession session, int id, int idGasto) throws SQLException, AppException {
	// Refused while the rendición is cuadrada. Otherwise the Gasto is linked by its Id and the
	// totals are recomputed in the same call.
	RendicionFondos r = loadRendicion(session, id);
	if (r.cuadrada == 1) {
	    throw new AppException("La rendición se encuentra cuadrada con solicitudes, no puede agregar gasto.");
	}
	DbHelper.execute(session, "UPDATE Gasto SET IdRendicionFondos=" +
		id + " WHERE Id=" + idGasto);
	recalculateMontos(session, id);
    }

    /* package */ static void addBoleta(DbSession session, int id, long numero, int tipo, int idProveedor) throws SQLException, AppException {
	RendicionFondos r = loadRendicion(session, id);
	if (r.cuadrada == 1) {
	    throw new AppException("La rendición se encuentra cuadrada con solicitudes, no puede agregar boleta.");
	}
	// BoletaHC, FacturaC, NotaCC and NotaDC are matched by Numero, Tipo and IdProveedor and are
	// also marked cancelada=1 when linked. If the key matches no row, nothing changes apart from
	// the recalculation.
	DbHelper.execute(session, "UPDATE BoletaHC SET IdRendicionFondos=" +
		id + ", cancelada=1 WHERE Numero=" + numero + " AND Tipo=" + tipo +
		" AND IdProveedor=" + idProveedor);
	recalculateMontos(session, id);
    }

    /* package */ static void addFactura(DbSession session, int id, long numero, int tipo, int idProveedor) throws SQLException, AppException {
	RendicionFondos r = loadRendicion(session, id);
	if (r.cuadrada == 1) {
	    throw new AppException("La rendición se encuentra cuadrada con solicitudes, no puede agregar factura.");
	}
	DbHelper.execute(session, "UPDATE FacturaC SET IdRendicionFondos=" +
		id + ", cancelada=1 WHERE Numero=" + numero + " AND Tipo=" + tipo +
		" AND IdProveedor=" + idProveedor);
	recalculateMontos(session, id);
    }

    /* package */ static void addFacturaCompra(DbSession session, int id, long numero, int tipo) throws SQLException, AppException {
	RendicionFondos r = loadRendicion(session, id);
	if (r.cuadrada == 1) {
	    throw new AppException("La rendición se encuentra cuadrada con solicitudes, no puede agregar factura-de-compra.");
	}
	// FacturaCC is matched by Numero and Tipo only, with no provider, and its cancelada flag is
	// left alone.
	DbHelper.execute(session, "UPDATE FacturaCC SET IdRendicionFondos=" +
		id + " WHERE Numero=" + numero + " AND Tipo=" + tipo);
	recalculateMontos(session, id);
    }

    /* package */ static void addNotaCredito(DbSession session, int id, long numero, int tipo, int idProveedor) throws SQLException, AppException {
	RendicionFondos r = loadRendicion(session, id);
	if (r.cuadrada == 1) {
	    throw new AppException("La rendición se encuentra cuadrada con solicitudes, no puede agregar nota de crédito.");
	}
	DbHelper.execute(session, "UPDATE NotaCC SET IdRendicionFondos=" +
		id + ", cancelada=1 WHERE Numero=" + numero + " AND Tipo=" + tipo +
		" AND IdProveedor=" + idProveedor);
	recalculateMontos(session, id);
    }

    /* package */ static void addNotaDebito(DbSession session, int id, long numero, int tipo, int idProveedor) throws SQLException, AppException {
	RendicionFondos r = loadRendicion(session, id);
	if (r.cuadrada == 1) {
	    throw new AppException("La rendición se encuentra cuadrada con solicitudes, no puede agregar nota de débito.");
	}
	DbHelper.execute(session, "UPDATE NotaDC SET IdRendicionFondos=" +
		id + ", cancelada=1 WHERE Numero=" + numero + " AND Tipo=" + tipo +
		" AND IdProveedor=" + idProveedor);
	recalculateMontos(session, id);
    }

    /* package */ static void checkMontoEditable(DbSession session, int id) throws SQLException, AppException {
	// Guard plus recalculation used when a linked document's amount changes. It throws for a
	// cuadrada rendición, otherwise it brings the stored totals in line.
	RendicionFondos r = loadRendicion(session, id);
	if (r.cuadrada == 1) {
	    throw new AppException("La rendición a la que pertenece el documento ya está cuadrada con solicitudes.\nYa no puede cambiarle el monto al documento.");
	}
	recalculateMontos(session, id);
    }

    /* package */ static void checkLiquidoEditable(DbSession session, int id) throws SQLException, AppException {
	// Same guard as checkMontoEditable, with a message specific to BoletaHC's Liquido, which is
	// the value recalculateMontos sums for boletas.
	RendicionFondos r = loadRendicion(session, id);
	if (r.cuadrada == 1) {
	    throw new AppException("La rendición a la que pertenece la boleta de honorarios ya está cuadrada con solicitudes.\nYa no puede cambiarle el líquido a la boleta.");
	}
	recalculateMontos(session, id);
    }
    
    public void removeGasto(DbSession session, int id, int idGasto) throws AppException {
	try {
	    DbHelper.begin(session);
	    Permisos.check(session, 0);

	    // Unlinks the Gasto and recomputes the totals of rendición id. The caller must pass the
	    // rendición the gasto was linked to for the totals to change.
	    DbHelper.execute(session, "UPDATE Gasto SET IdRendicionFondos=" +
		    "NULL WHERE Id=" + idGasto);

	    recalculateMontos(session, id);	

	    DbHelper.commit(session);
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }
    public void removeFactura(DbSession session, int id, long numero, int tipo, int idProveedor) throws AppException {
	try {
	    DbHelper.begin(session);
	    Permisos.check(session, 0);
	    
	    // Unlinking and the cancelada reset are separate statements. The reset matches by document
	    // key alone, so it applies whatever rendición the document was in.
	    DbHelper.execute(session, "UPDATE FacturaC SET IdRendicionFondos=" +
		    "NULL WHERE Numero=" + numero + " AND Tipo=" + tipo +
		    " AND IdProveedor=" + idProveedor);
	    
	    // Deja el documento como no cancelado si aún no está pagado por completo.
	    DbHelper.execute(session, "UPDATE FacturaC SET cancelada=0 " +
		    "WHERE numero=" + numero + " AND tipo=" + tipo +
		    " AND idProveedor=" + idProveedor +
		    " AND montoPagado<monto");
	    
	    recalculateMontos(session, id);
	    
	    DbHelper.commit(session);
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }
    public void removeFacturaCompra(DbSession session, int id, long numero, int tipo) throws AppException {
	try {
	    DbHelper.begin(session);
	    Permisos.check(session, 0);
	    
	    // FacturaCC has no cancelada reset, matching addFacturaCompra, which never sets it.
	    DbHelper.execute(session, "UPDATE FacturaCC SET IdRendicionFondos=" +
		    "NULL WHERE Numero=" + numero + " AND Tipo=" + tipo);
	    
	    recalculateMontos(session, id);
	    
	    DbHelper.commit(session);
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }
    public void removeBoleta(DbSession session, int id, long numero, int tipo, int idProveedor) throws AppException {
	try {
	    DbHelper.begin(session);
	    Permisos.check(session, 0);
	    
	    // Same two-step pattern as removeFactura: unlink, reopen only when montoPagado is still
	    // below monto, then recompute the rendición's totals.
	    DbHelper.execute(session, "UPDATE BoletaHC SET IdRendicionFondos=" +
		    "NULL WHERE Numero=" + numero + " AND Tipo=" + tipo +
		    " AND IdProveedor=" + idProveedor);
	    
	    // Deja el documento como no cancelado si aún no está pagado por completo.
	    DbHelper.execute(session, "UPDATE BoletaHC SET cancelada=0 " +
		    "WHERE numero=" + numero + " AND tipo=" + tipo +
		    " AND idProveedor=" + idProveedor +
		    " AND montoPagado<monto");
	    
	    recalculateMontos(session, id);
	    
	    DbHelper.commit(session);
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }
    public void removeNotaCredito(DbSession session, int id, long numero, int tipo, int idProveedor) throws AppException {
	try {
	    DbHelper.begin(session);
	    Permisos.check(session, 0);
	    
	    // Unlinking a NotaCC raises MontoFacturas on recalculation, because notes of this kind are
	    // subtracted.
	    DbHelper.execute(session, "UPDATE NotaCC SET IdRendicionFondos=" +
		    "NULL WHERE Numero=" + numero + " AND Tipo=" + tipo +
		    " AND IdProveedor=" + idProveedor);

	    // Deja el documento como no cancelado si aún no está pagado por completo.
	    DbHelper.execute(session, "UPDATE NotaCC SET cancelada=0 " +
		    "WHERE numero=" + numero + " AND tipo=" + tipo +
		    " AND idProveedor=" + idProveedor +
		    " AND montoPagado<monto");
	    
	    recalculateMontos(session, id);
	    
	    DbHelper.commit(session);
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }
    public void removeNotaDebito(DbSession session, int id, long numero, int tipo, int idProveedor) throws AppException {
	try {
	    DbHelper.begin(session);
	    Permisos.check(session, 0);
	    
	    // Unlinking a NotaDC lowers MontoFacturas on recalculation, because notes of this kind are
	    // added.
	    DbHelper.execute(session, "UPDATE NotaDC SET IdRendicionFondos=" +
		    "NULL WHERE Numero=" + numero + " AND Tipo=" + tipo +
		    " AND IdProveedor=" + idProveedor);

	    // Deja el documento como no cancelado si aún no está pagado por completo.
	    DbHelper.execute(session, "UPDATE NotaDC SET cancelada=0 " +
		    "WHERE numero=" + numero + " AND tipo=" + tipo +
		    " AND idProveedor=" + idProveedor +
		    " AND montoPagado<monto");
	    
	    recalculateMontos(session, id);
	    
	    DbHelper.commit(session);
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }
    
    public void deleteRendicion(DbSession session, int id) throws AppException {
	try {
	    DbHelper.begin(session);
	    Permisos.check(session, 0);
	    
	    // A cuadrada rendición cannot be deleted here. revertRendicion, through cancelRendicion,
	    // has to clear the cuadre first.
	    RendicionFondos r = loadRendicion(session, id);
	    if (r.cuadrada == 1) {
		throw new AppException("La rendición de fondos se encuentra cuadrada con solicitudes,\nno se puede eliminar directamente.");
	    }
	    
	    // Every document kind is unlinked before the row is deleted, so no document keeps pointing
	    // at the removed id.
	    // Deja los documentos como no cancelados si aún no están pagados por completo.
	    DbHelper.execute(session, "UPDATE BoletaHC SET cancelada=0 WHERE IdRendicionFondos=? AND montoPagado<monto", id);
	    DbHelper.execute(session, "UPDATE FacturaC SET cancelada=0 WHERE IdRendicionFondos=? AND montoPagado<monto", id);
	    DbHelper.execute(session, "UPDATE NotaCC SET cancelada=0 WHERE IdRendicionFondos=? AND montoPagado<monto", id);
	    DbHelper.execute(session, "UPDATE NotaDC SET cancelada=0 WHERE IdRendicionFondos=? AND montoPagado<monto", id);
	    // The cancelada resets above must run before these unlinks, because they find documents
	    // through IdRendicionFondos=id. Once that column is nulled the resets would match no rows.
	    DbHelper.execute(session, "UPDATE BoletaHC SET IdRendicionFondos=NULL WHERE IdRendicionFondos=" + id);
	    DbHelper.execute(session, "UPDATE FacturaC SET IdRendicionFondos=NULL WHERE IdRendicionFondos=" + id);
	    DbHelper.execute(session, "UPDATE FacturaCC SET IdRendicionFondos=NULL WHERE IdRendicionFondos=" + id);
	    DbHelper.execute(session, "UPDATE NotaCC SET IdRendicionFondos=NULL WHERE IdRendicionFondos=" + id);
	    DbHelper.execute(session, "UPDATE NotaDC SET IdRendicionFondos=NULL WHERE IdRendicionFondos=" + id);
	    DbHelper.execute(session, "UPDATE Gasto SET IdRendicionFondos=NULL WHERE IdRendicionFondos=" + id);
	    // The row is deleted last, after every document kind has been unlinked.
	    DbHelper.execute(session, "DELETE FROM RendicionFondos WHERE Id=" + id);
	    DbHelper.commit(session);
	} catch (Exception e) {
	    throw DbHelper.toAppException(session, e);
	}
    }
}
