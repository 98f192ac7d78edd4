/*
 * Reads and writes supplier rows (table Proveedor) together with their branches
 * (SucursalProveedor) and the per-supplier accounting rows created alongside them. Public methods
 * open a session or transaction through reutil.DbHelper, call reutil.Permisos.check, delegate to a
 * static query or record method, then close or commit. Any exception is passed to
 * DbHelper.handleError and the value it returns is thrown. The static helpers assume the caller
 * already holds an open session and leave the session state alone, so other server classes can
 * combine them inside one transaction, as importProveedores does with insertProveedor and
 * updateProveedorRecord. Creating a supplier also creates its SobrantePagoC and AdelantoC
 * documents, and deleting one removes them again.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

import facturacion.ent.Client;
import facturacion.ent.ClienteImportado;
import facturacion.ent.DocumentType;
import facturacion.ent.PaymentCondition;
import facturacion.ent.ResultadoAlta;
import facturacion.ent.Supplier;
import reutil.AppException;
import reutil.Bitacora;
import reutil.BranchInfo;
import reutil.CodeValidator;
import reutil.DataTable;
import reutil.DateValue;
import reutil.PartyInfo;
import reutil.Util;

/**
 * Holds no fields, so one instance can serve any number of calls; every bit of state lives in the
 * DbSession passed in.
 */
public class ProveedorDao {
	public ProveedorDao(){
	}

	/**
	 * Borrows a Statement only to reach its Connection and closes it right after; the
	 * PreparedStatement comes from that connection. Each params value is bound with setObject at
	 * position i+1, so the values must follow the order of the ? marks in sql.
	 */
	private static PreparedStatement prepare(reutil.DbSession sesion, String sql, Object... params)
	throws SQLException{
		Statement st=reutil.DbHelper.createStatement(sesion);
		PreparedStatement ps=st.getConnection().prepareStatement(sql);
		st.close();
		for (int i=0;i<params.length;i++){
			ps.setObject(i+1,params[i]);
		}
		return ps;
	}

	/**
	 * Returns true as soon as the query yields one row; the number of matching rows does not
	 * matter. Closing the PreparedStatement also closes its ResultSet under JDBC.
	 */
	private static boolean existsRow(reutil.DbSession sesion, String sql, Object... params)
	throws SQLException{
		PreparedStatement ps=prepare(sesion,sql,params);
		ResultSet rs=ps.executeQuery();
		boolean found=rs.next();
		ps.close();
		return found;
	}

	/**
	 * The affected row count is discarded, so an UPDATE that matches no row passes without error.
	 */
	private static void executeUpdate(reutil.DbSession sesion, String sql, Object... params)
	throws SQLException{
		PreparedStatement ps=prepare(sesion,sql,params);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Each element of ids must be an Integer; any other type throws ClassCastException, which
	 * reaches handleError before commit. An empty vector simply commits with nothing changed.
	 */
	public void assignPaymentCondition(reutil.DbSession sesion, Vector ids, int idCondicion)
		throws reutil.AppException{
		try{
			reutil.DbHelper.beginTransaction(sesion);
			reutil.Permisos.check(sesion,0);

			for (int i=0;i<ids.size();i++){
				int idProveedor=((Integer)ids.get(i)).intValue();

				// Runs one UPDATE per supplier id inside the transaction opened above, so the
				// whole list is written or none of it.
				reutil.DbHelper.execute(sesion,"UPDATE Proveedor SET idCondicionPago=" + idCondicion +
					" WHERE Id=" + idProveedor);
			}

			reutil.DbHelper.commit(sesion);
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion, e);
		}
	}	

	/**
	 * Imports rows from a spreadsheet. A row is inserted as a new supplier unless ignorarNombre is
	 * true and an existing supplier is matched by RUT or name, in which case that supplier is
	 * updated. Every row runs in one transaction, and any AppException or parse error on any row
	 * stops the import before commit.
	 */
	public void importProveedores(reutil.DbSession sesion, Vector listaNueva, boolean ignorarNombre, boolean cargarCondPago)
		throws reutil.AppException{
		try{
			reutil.DbHelper.beginTransaction(sesion);
			reutil.Permisos.check(sesion,0);

			// Normalizes every row before the main loop begins.
			for (Iterator iter = listaNueva.iterator(); iter.hasNext();) {
				ClienteImportado clienteXls = (ClienteImportado) iter.next();
				clienteXls.normalizar();
			}

			// Both lookup lists are loaded once and reused for every row so that commune names are
			// not queried row by row.
			Vector bitacoraAlias=AliasComunaDao.loadAliases(sesion);

			Vector comunas = ComunaService.queryAllComunas(sesion);
			// Default payment condition for every new supplier, unless the row names its own.
			PaymentCondition condPago = PaymentConditionService.queryDefaultCredit(sesion);

			for (int i=0;i<listaNueva.size();i++){
				ClienteImportado clienteXls=(ClienteImportado)listaNueva.get(i);
				clienteXls.normalizar();

				Supplier supplierXls=new Supplier();
				supplierXls.idCondicionPago = condPago.id;
				supplierXls.rut=clienteXls.rut;
				supplierXls.nombre=clienteXls.nombre;
				supplierXls.giro=clienteXls.giro;
				supplierXls.direccion=clienteXls.direccion;
				supplierXls.fono1=clienteXls.fono1;
				supplierXls.fono2=clienteXls.fono2;
				supplierXls.fax=clienteXls.fax;
				supplierXls.direccion=clienteXls.direccion;
				supplierXls.contacto=clienteXls.contacto;
				supplierXls.emailContacto=clienteXls.emailContacto;
				supplierXls.fonoContacto=clienteXls.fonoContacto;
				supplierXls.detalles=clienteXls.detalles;

				// The row's commune and each candidate name go through Util.normalizarComparacion
				// and are then compared ignoring case. A spreadsheet value matches a Comuna row
				// only after the same normalization.
				clienteXls.comuna = Util.normalizarComparacion(clienteXls.comuna);
				// Takes the first commune whose normalized name is equal; later duplicates are
				// never reached.
				for (int j=0;j<comunas.size();j++){
					String s = ((PartyInfo)comunas.get(j)).nombre;
					s = Util.normalizarComparacion(s);

					if (clienteXls.comuna.equalsIgnoreCase(s)){
						// From here on, an idComuna other than 0 means a commune was found; the
						// alias search and the check below rely on that.
						supplierXls.idComuna=((PartyInfo)comunas.get(j)).id;
						break;
					}
				}

				if (supplierXls.idComuna==0){ //no lo encontró en comuna, hay que buscar en el REGISTRO de ALIAS
					for (int j=0;j<bitacoraAlias.size();j++){
						String s = ((Bitacora)bitacoraAlias.get(j)).nombre;
						s = Util.normalizarComparacion(s);

						if (clienteXls.comuna.equalsIgnoreCase(s)){
							// An alias row supplies its idRef as the commune id, so an alias
							// resolves to a commune only through that reference.
							supplierXls.idComuna=((Bitacora)bitacoraAlias.get(j)).idRef;
							break;
						}
					}
				}
				// An empty commune is allowed and leaves idComuna at 0; only a non-empty name that
				// neither list resolves stops the import.
				if (supplierXls.idComuna==0 && clienteXls.comuna.length()!=0) {
					//no lo encontró en alias, informa al usuario
					throw new AppException("NO EXISTE registro de comuna llamada '" + clienteXls.comuna +
						"'\nRegistre alias si es necesario.");
				}

				if (clienteXls.condicionPago.length()>0){ //puede que no venga en el xls, entonces puede seguir con la condición default
					// Looks up the condition by its description text; a missing match throws and
					// cancels the whole import.
					PaymentCondition cp = PaymentConditionService.queryByDescription(sesion,clienteXls.condicionPago);
					if (cp==null){
						throw new AppException("NO HAY CONDICIÓN DE PAGO REGISTRADA DE NOMBRE: "+clienteXls.condicionPago);
					}
					supplierXls.idCondicionPago=cp.id;
				}

				//busca match RUT o NOMBRE
				Supplier supplierTarget=null;
				// With ignorarNombre false there is no matching at all, and every row goes
				// straight to insertion below.
				if (ignorarNombre) {
					if (supplierXls.rut.length()!=0){
						// A RUT match wins. Example: the row has RUT R and a stored supplier has
						// RUT R, so that supplier is updated whatever its name.
						supplierTarget=findProveedorByRut(sesion,supplierXls.rut);

						if (supplierTarget==null){
							//RUT sin match: busca por NOMBRE, solo si el encontrado no tiene RUT
							Supplier o = queryByNombre(sesion,supplierXls.nombre);
							if (o != null) {
								if (o.rut.length()==0) {
									supplierTarget=o;
								}
							}
						}
					} else {
						//sin RUT, solo puede ser por NOMBRE
						supplierTarget = queryByNombre(sesion,supplierXls.nombre);
					}

					//UPDATE de Supplier con datos de xls
					if (supplierTarget!=null){
						//el RUT solo se asigna si el proveedor existente no lo tiene
						if (supplierXls.rut.length()!=0 && supplierTarget.rut.length()==0){
							// An existing RUT is never replaced during import; a blank stored RUT
							// is filled from the spreadsheet.
							supplierTarget.rut=supplierXls.rut;
						}
						// Each field below replaces the stored value only when the spreadsheet
						// cell is non-empty, so blank cells keep what the database already holds.
						if (supplierXls.nombre.length()!=0){
							supplierTarget.nombre=supplierXls.nombre;
						}
						if (supplierXls.direccion.length()!=0){
							supplierTarget.direccion=supplierXls.direccion;
						}
						if (supplierXls.idComuna != 0){
							supplierTarget.idComuna=supplierXls.idComuna;
						}
						if (supplierXls.giro.length()!=0){
							supplierTarget.giro=supplierXls.giro;
						}
						if (supplierXls.fono1.length()!=0){
							supplierTarget.fono1=supplierXls.fono1;
						}
						if (supplierXls.fono2.length()!=0){
							supplierTarget.fono2=supplierXls.fono2;
						}
						if (supplierXls.fax.length()!=0){
							supplierTarget.fax=supplierXls.fax;
						}
						if (supplierXls.contacto.length()!=0){
							supplierTarget.contacto=supplierXls.contacto;
						}
						if (supplierXls.emailContacto.length()!=0){
							supplierTarget.emailContacto=supplierXls.emailContacto;
						}
						if (supplierXls.fonoContacto.length()!=0){
							supplierTarget.fonoContacto=supplierXls.fonoContacto;
						}
						if (supplierXls.detalles.length()!=0){
							supplierTarget.detalles=supplierXls.detalles;
						}

						// Goes through the same validation as a manual edit, so RUT or short-name
						// conflicts with other suppliers throw here and abort the import.
						updateProveedorRecord(sesion,supplierTarget);

						// updateProveedorRecord already wrote idCondicionPago from supplierTarget,
						// which the spreadsheet does not change; this extra UPDATE writes the
						// condition named in the row when cargarCondPago is set.
						if (cargarCondPago && clienteXls.condicionPago.length()>0){
							PaymentCondition condPagoProv=PaymentConditionService.queryByDescription(sesion, clienteXls.condicionPago);
							if (condPagoProv==null){
								throw new AppException("NO HAY CONDICIÓN DE PAGO REGISTRADA DE NOMBRE: "+ 
									clienteXls.condicionPago + ".\nNo se generan automáticamente. Favor registrar condición de pago primero.");
							}

							reutil.DbHelper.execute(sesion,"UPDATE Proveedor SET idCondicionPago=" + condPagoProv.id +
								" WHERE id=" + supplierTarget.id);
						}

						// An updated supplier skips the insert and renumbering steps below.
						continue;
					}
				}

				if (supplierXls.idPais<=0){
					supplierXls.idPais =  1;
				}

				//INSERT de Supplier con datos de xls
				supplierXls.id=insertProveedor(sesion, supplierXls);

				// When the spreadsheet carries its own id, the new supplier is renumbered to it.
				// Example: nextId gave 57 and the row says 12, so Proveedor, SobrantePagoC,
				// AdelantoC and DTC rows with 57 are moved to 12. A non-numeric id throws
				// NumberFormatException and aborts the import.
				if (clienteXls.id.length()!=0){
					int idResult = Integer.parseInt(clienteXls.id);

					// The supplier row is renumbered first, then each table that insertProveedor
					// filled with the old id, so no row created by that insert keeps pointing at
					// the old id.
					reutil.DbHelper.execute(sesion,"UPDATE Proveedor SET id=" + idResult + " WHERE id=" + supplierXls.id);
					reutil.DbHelper.execute(sesion,"UPDATE SobrantePagoC SET idProveedor=" + idResult + " WHERE idProveedor=" + supplierXls.id);
					reutil.DbHelper.execute(sesion,"UPDATE AdelantoC SET idProveedor=" + idResult + " WHERE idProveedor=" + supplierXls.id);
					reutil.DbHelper.execute(sesion,"UPDATE DTC SET IdProveedor=" + idResult + " WHERE IdProveedor=" + supplierXls.id);
					supplierXls.id=idResult;
				}
			}

			reutil.DbHelper.commit(sesion);
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * Wraps buildProveedorTable with its own session and permission check.
	 */
	public DataTable listProveedores(reutil.DbSession sesion, int estado)
		throws reutil.AppException{
		try{
			reutil.DbHelper.openSession(sesion);
			reutil.Permisos.check(sesion,0);

			DataTable dt=buildProveedorTable(sesion, estado);

			reutil.DbHelper.closeSession(sesion);

			return dt;
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * estado selects active rows (Inactivo=0), inactive rows (Inactivo=1), or, for any other
	 * value, every row. Rows are sorted by Nombre.
	 */
	static DataTable buildProveedorTable(reutil.DbSession sesion, int estado)
		throws SQLException{
		DataTable dt=new DataTable();

		Statement st=reutil.DbHelper.createStatement(sesion);
		String sql="SELECT a.Id, a.Rut, a.Nombre, a.NombreCorto FROM Proveedor a ";

		//estado: todos, activos o inactivos
		if (estado==DocumentType.ESTADO_ACTIVO)
			sql+="WHERE a.Inactivo=0 ";
		else if (estado==DocumentType.ESTADO_INACTIVO)
			sql+="WHERE a.Inactivo=1 ";

		ResultSet rs=st.executeQuery(sql + "ORDER BY Nombre");

		while (rs.next()){
			// Each row holds Id, Rut, Nombre and NombreCorto in that order; index 0 is then
			// registered as the id column.
			Vector row=new Vector();
			row.add(Integer.valueOf(rs.getInt("Id")));
			row.add(rs.getString("Rut"));
			row.add(rs.getString("Nombre"));
			row.add(rs.getString("NombreCorto"));

			dt.addRow(row);
		}
		dt.setIdColumn(0,"Id");
		String[] header={"RUT","Nombre","Nombre corto"};
		dt.setHeaders(header);
		dt.bindColumn(1,"Proveedor.nombre","id");
		dt.bindUniqueColumn(0,"Proveedor.rut","id",true);

		st.close();

		return dt;
	}

	/**
	 * Returns null when no supplier has that id.
	 */
	public Supplier getProveedor(reutil.DbSession sesion, int idProveedor)
		throws reutil.AppException{
		try{
			reutil.DbHelper.openSession(sesion);
			reutil.Permisos.check(sesion,0);

			Supplier result=queryProveedorById(sesion, idProveedor);

			reutil.DbHelper.closeSession(sesion);

			return result;
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * The RUT is passed through Util.limpiarEntrada before lookup, so it must match the stored
	 * value after that cleanup.
	 */
	public Supplier getProveedorByRut(reutil.DbSession sesion, String rut)
		throws reutil.AppException{
		try{
			reutil.DbHelper.openSession(sesion);
			reutil.Permisos.check(sesion,0);

			rut=Util.limpiarEntrada(rut);

			Supplier result=findProveedorByRut(sesion, rut);

			reutil.DbHelper.closeSession(sesion);

			return result;
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * Two steps: find the id by exact RUT, then load the full record with queryProveedorById. If
	 * several rows share the RUT, the first row the database returns is used. Returns null when
	 * none matches.
	 */
	static Supplier findProveedorByRut(reutil.DbSession sesion, String rut)
	throws SQLException{
		Supplier result=null;

		PreparedStatement st=prepare(sesion,"SELECT Id FROM Proveedor WHERE Rut=?",rut);
		ResultSet rs=st.executeQuery();
		if (!rs.next()){
			st.close();
			return null;
		}
		int id=rs.getInt("id");

		st.close();

		result=queryProveedorById(sesion,id);

		return result;
	}

	/**
	 * Same cleanup as getProveedorByRut, but only the id is returned, with -1 instead of null for
	 * no match.
	 */
	public int getProveedorIdByRut(reutil.DbSession sesion, String rut)
		throws reutil.AppException{
		try{
			reutil.DbHelper.openSession(sesion);
			reutil.Permisos.check(sesion,0);

			rut=Util.limpiarEntrada(rut);

			int result=findIdByRut(sesion, rut);

			reutil.DbHelper.closeSession(sesion);

			return result;
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * Returns -1 when no row has that RUT; with duplicates, the first row returned wins.
	 */
	static int findIdByRut(reutil.DbSession sesion, String rut)
	throws SQLException{
		int id;

		PreparedStatement st=prepare(sesion,"SELECT Id FROM Proveedor WHERE Rut=?",rut);
		ResultSet rs=st.executeQuery();
		if (!rs.next()){
			st.close();
			return -1;
		}

		id=rs.getInt("id");

		st.close();

		return id;
	}

	/**
	 * Opens and closes its own session around queryXmlExchangeEmail; null means no supplier with
	 * that id.
	 */
	public String getXmlExchangeEmail(reutil.DbSession sesion, int idProveedor)
		throws reutil.AppException{
		try{
			reutil.DbHelper.openSession(sesion);

			String s=queryXmlExchangeEmail(sesion, idProveedor);

			reutil.DbHelper.closeSession(sesion);

			return s;
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}		
	}

	/**
	 * Package-level twin of getXmlExchangeEmail for other server classes. It opens and closes the
	 * session itself, so it should not be called from inside an open transaction of the caller.
	 */
	static String fetchXmlExchangeEmail(reutil.DbSession sesion, int idProveedor)
		throws reutil.AppException{
		try{
			reutil.DbHelper.openSession(sesion);
			String s = queryXmlExchangeEmail(sesion, idProveedor);
			reutil.DbHelper.closeSession(sesion);
			return s;
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * Null covers two cases: no row for the id, or a row whose emailIntercambioXML column is NULL.
	 */
	static String queryXmlExchangeEmail(reutil.DbSession sesion, int idProveedor)
	throws SQLException{
		String sql;
		String emailIntercambioXML=null;

		Statement st=reutil.DbHelper.createStatement(sesion);

		sql="SELECT emailIntercambioXML FROM Proveedor WHERE id=" + idProveedor;
		ResultSet rs=st.executeQuery(sql);
		if (!rs.next()){
			st.close();
			return null;
		}
		emailIntercambioXML=rs.getString("emailIntercambioXML");

		st.close();

		return emailIntercambioXML;
	}

	/**
	 * Looks up by exact RUT text with no cleanup, unlike the public RUT getters.
	 */
	static String queryXmlExchangeEmailByRut(reutil.DbSession sesion, String rutProveedor)
	throws SQLException{
		String sql;
		String emailIntercambioXML=null;

		sql="SELECT emailIntercambioXML FROM Proveedor WHERE rut=?";
		PreparedStatement st=prepare(sesion,sql,rutProveedor);
		ResultSet rs=st.executeQuery();
		if (!rs.next()){
			st.close();
			return null;
		}
		emailIntercambioXML=rs.getString("emailIntercambioXML");

		st.close();

		return emailIntercambioXML;
	}

	/**
	 * Same open, query and close pattern as fetchXmlExchangeEmail, for the PDF address.
	 */
	static String fetchPdfEmail(reutil.DbSession sesion, int idProveedor)
		throws Exception{
		try{
			reutil.DbHelper.openSession(sesion);

			String s = queryPdfEmail(sesion, idProveedor);

			reutil.DbHelper.closeSession(sesion);

			return s;
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * Returns null when the id does not exist or when the column is NULL.
	 */
	static String queryPdfEmail(reutil.DbSession sesion, int idProveedor)
	throws SQLException{
		String sql;
		String emailEnvioPDF=null;

		Statement st=reutil.DbHelper.createStatement(sesion);

		sql="SELECT emailEnvioPDF FROM Proveedor WHERE id=" + idProveedor;
		ResultSet rs=st.executeQuery(sql);
		if (!rs.next()){
			st.close();
			return null;
		}
		emailEnvioPDF=rs.getString("emailEnvioPDF");

		st.close();
		return emailEnvioPDF;
	}

	/**
	 * Exact name match; returns the first matching id or -1.
	 */
	static int queryIdByNombre(reutil.DbSession sesion, String nombreProveedor)
	throws SQLException{
		PreparedStatement st=prepare(sesion,"SELECT id FROM Proveedor WHERE nombre=?",nombreProveedor);
		ResultSet rs=st.executeQuery();
		if (!rs.next()){
			st.close();
			return -1;
		}
		int id=rs.getInt("id");

		st.close();

		return id;
	}

	/**
	 * Returns -1 both when no row matches and when two or more rows share the short name. Example:
	 * two suppliers with NombreCorto "X" give -1, the same result as none at all.
	 */
	static int queryIdByNombreCorto(reutil.DbSession sesion, String nombreCorto)
	throws SQLException{
		PreparedStatement st=prepare(sesion,"SELECT id FROM Proveedor WHERE nombreCorto=?",nombreCorto);
		ResultSet rs=st.executeQuery();
		if (!rs.next()){
			st.close();
			return -1;
		}
		int id=rs.getInt("id");

		if (rs.next()){
			//avisa que existe más de 1 proveedor con igual NC (deben ser únicos)
			id=-1;
		}

		st.close();

		return id;
	}

	/**
	 * Exact name match. When names repeat, the first row returned is loaded. Used by the import to
	 * find targets by name.
	 */
	static Supplier queryByNombre(reutil.DbSession sesion, String nombreProveedor)
	throws SQLException{
		Supplier sup=null;

		PreparedStatement st=prepare(sesion,"SELECT Id FROM Proveedor WHERE nombre=?",nombreProveedor);
		ResultSet rs=st.executeQuery();
		if (!rs.next()){
			st.close();
			return null;
		}
		int id=rs.getInt("id");

		st.close();

		sup=queryProveedorById(sesion, id);

		return sup;
	}

	/**
	 * Loads every column of one supplier plus its branches through querySucursales, which opens
	 * its own statement on the same session. Returns null when the id does not exist.
	 */
	static Supplier queryProveedorById(reutil.DbSession sesion, int idProveedor)
		throws SQLException{
		Supplier sup=new Supplier();
		String sql;

		Statement st=reutil.DbHelper.createStatement(sesion);

		sql="SELECT * FROM Proveedor WHERE Id=" + idProveedor;
		ResultSet rs=st.executeQuery(sql);
		if (!rs.next()){
			st.close();
			return null;
		}
		// The id is taken from the argument rather than from the row, since the WHERE clause
		// already fixes it.
		sup.id=idProveedor;
		sup.rut=rs.getString("Rut");
		sup.nombre=rs.getString("Nombre");
		sup.nombreCorto=rs.getString("NombreCorto");
		sup.direccion=rs.getString("Direccion");
		sup.idComuna=rs.getInt("IdComuna");
		sup.fono1=rs.getString("Fono1");
		sup.fono2=rs.getString("Fono2");
		sup.fax=rs.getString("Fax");
		sup.celular=rs.getString("Celular");
		sup.contacto=rs.getString("Contacto");
		sup.emailContacto=rs.getString("EmailContacto");
		sup.fonoContacto=rs.getString("FonoContacto");
		sup.giro=rs.getString("Giro");
		sup.detalles=rs.getString("Detalles");
		sup.nombreGiradoA=rs.getString("nombreGiradoA");
		sup.rutGiradoA=rs.getString("rutGiradoA");
		sup.obsPago=rs.getString("obsPago");
		sup.idCondicionPago=rs.getInt("idCondicionPago");
		sup.inactivo=rs.getInt("Inactivo");
		sup.esFacturElec=rs.getInt("esFacturElec");
		sup.emailIntercambioXML=rs.getString("emailIntercambioXML");
		sup.emailEnvioPDF=rs.getString("emailEnvioPDF");
		sup.idPais=rs.getInt("idPais");

		// Branches are loaded before st is closed; both statements stay open together on the one
		// session for this moment.
		sup.sucursales=querySucursales(sesion,idProveedor);

		st.close();
		return sup;
	}

	/**
	 * The session is closed on both the not-found path and the found path, so every return leaves
	 * it closed.
	 */
	public Supplier getProveedorByNombreCorto(reutil.DbSession sesion, String nombreCorto)
		throws reutil.AppException{
		try{
			reutil.DbHelper.openSession(sesion);
			reutil.Permisos.check(sesion,0);

			nombreCorto=Util.limpiarEntrada(nombreCorto);

			PreparedStatement st=prepare(sesion,"SELECT Id FROM Proveedor WHERE NombreCorto=?",nombreCorto);
			ResultSet rs=st.executeQuery();
			if (!rs.next()){
				st.close();
				reutil.DbHelper.closeSession(sesion);
				return null;
			}
			int id=rs.getInt("id");

			st.close();

			Supplier sup = queryProveedorById(sesion,id);

			reutil.DbHelper.closeSession(sesion);

			return sup;
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * Returns null when the id does not exist.
	 */
	public String getProveedorNombre(reutil.DbSession sesion, int idProveedor)
		throws reutil.AppException{
		try{
			reutil.DbHelper.openSession(sesion);
			reutil.Permisos.check(sesion,0);

			String nombre=queryNombre(sesion, idProveedor);

			reutil.DbHelper.closeSession(sesion);

			return nombre;
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * Uses the session already opened by the caller and does not close it.
	 */
	static String queryNombre(reutil.DbSession sesion, int idProveedor)
		throws SQLException{
		Statement st=reutil.DbHelper.createStatement(sesion);

		String sql="SELECT Nombre FROM Proveedor WHERE id=" + idProveedor;
		ResultSet rs=st.executeQuery(sql);
		if (!rs.next()){
			st.close();
			return null;
		}
		String s=rs.getString("Nombre");

		st.close();
		return s;
	}

	/**
	 * Returns null when the id does not exist or the column is NULL.
	 */
	static String queryNombreCorto(reutil.DbSession sesion, int idProveedor)
		throws SQLException{
		Statement st=reutil.DbHelper.createStatement(sesion);

		String sql="SELECT NombreCorto FROM Proveedor WHERE Id=" + idProveedor;
		ResultSet rs=st.executeQuery(sql);
		if (!rs.next()){
			st.close();
			return null;
		}
		String s=rs.getString("NombreCorto");

		st.close();
		return s;
	}

	/**
	 * Returns null when the id does not exist.
	 */
	public String getProveedorRut(reutil.DbSession sesion, int idProveedor) 
		throws reutil.AppException {
		try{
			reutil.DbHelper.openSession(sesion);
			reutil.Permisos.check(sesion,0);

			String rut = queryRut(sesion, idProveedor);
			reutil.DbHelper.closeSession(sesion);

			return rut;
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * updateProveedorRecord relies on this null to detect that the supplier was deleted in the
	 * meantime.
	 */
	static String queryRut(reutil.DbSession sesion, int idProveedor)
		throws SQLException{
		Statement st=reutil.DbHelper.createStatement(sesion);

		String sql="SELECT Rut FROM Proveedor WHERE Id=" + idProveedor;
		ResultSet rs=st.executeQuery(sql);
		if (!rs.next()){
			st.close();
			return null;
		}
		String s=rs.getString("Rut");

		st.close();

		return s;
	}

	/**
	 * Normalizes the supplier, inserts it and commits. The returned ResultadoAlta carries the id
	 * and the electronic-invoicing fields that insertProveedor filled in, not the values the
	 * caller sent.
	 */
	public ResultadoAlta addProveedor(reutil.DbSession sesion, Supplier newProv) 
		throws reutil.AppException{
		try{
			reutil.DbHelper.beginTransaction(sesion);
			reutil.Permisos.check(sesion,0);

			newProv.normalizar();
			insertProveedor(sesion,newProv);

			ResultadoAlta rs=new ResultadoAlta();
			rs.id=newProv.id;
			rs.esFacturElec=newProv.esFacturElec;
			rs.emailIntercambioXML=newProv.emailIntercambioXML;

			reutil.DbHelper.commit(sesion);

			return rs;
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * Validates and inserts one supplier, then creates its two accounting documents. Assumes an
	 * open transaction and fields already normalized, because rut and nombreCorto are read with
	 * length() with no null check.
	 */
	static int insertProveedor(reutil.DbSession sesion, Supplier np)
		throws AppException, SQLException{
		// Caller-supplied electronic-invoicing values are discarded; they are set only from the
		// FacturadorE lookup below.
		np.emailIntercambioXML = "";
		np.esFacturElec = 0;

		String sql="";

		if (np.rut.length()!=0){
			// Reserved RUTs, as decided by Client.esRutReservado, are refused outright. An empty
			// RUT skips every RUT check and lookup.
			if (Client.esRutReservado(np.rut)){
				throw new AppException("No puede asignarle ese RUT (" + np.rut + ")");
			}
			else{
				if (existsRow(sesion,"SELECT * FROM Proveedor WHERE Rut=?",np.rut))
					throw new AppException("YA EXISTE un Proveedor registrado con ese RUT(" + np.rut + "). No se puede agregar.");
			}

			// The FacturadorE lookup runs only for RUTs that pass CodeValidator.esRutValido, and
			// it needs a hyphen in the text.
			if (CodeValidator.esRutValido(np.rut)){
				// Drops the verifier digit and the dots. Example: "12.345.678-5" becomes
				// "12.345.678" and then the number 12345678.
				int rutSinDV=Integer.parseInt(np.rut.substring(0,np.rut.indexOf("-")).replace(".",""));

				String sqlInt = "SELECT portalSII, email FROM FacturadorE WHERE rutSinDV=" + rutSinDV;
				DataTable dt = reutil.DbHelper.queryTable(sesion,sqlInt);

				if (dt.rowCount() > 0){
					// portalSII is shifted by one, so any matched row gives a value that differs
					// from the 0 set above. Example: portalSII 0 stores 1 and portalSII 1 stores
					// 2.
					np.esFacturElec = dt.getInt(0,0) + 1;
					np.emailIntercambioXML = "" + dt.getValue(0,1);
				}
			}
		}

		// An empty short name is not checked, so many suppliers may have none.
		if (np.nombreCorto.length()!=0){
			if (existsRow(sesion,"SELECT * FROM Proveedor WHERE NombreCorto=?",np.nombreCorto))
				throw new AppException("YA EXISTE un Proveedor con ese NOMBRE CORTO. No se puede agregar.");
		}

		//Obtiene id del nuevo registro
		np.id = reutil.DbHelper.nextId(sesion,"Proveedor");

		// 0 means no condition was chosen; the default credit condition is used instead.
		if (np.idCondicionPago==0){
			np.idCondicionPago=PaymentConditionService.queryDefaultCreditId(sesion);
		}
		if (np.idPais==0){
			np.idPais=1;
		}

		sql="INSERT INTO Proveedor (Id, Rut, rutNorm, Nombre, nombreNorm, NombreCorto, Direccion, IdComuna, " +
			"Fono1, Fono2, Fax, Celular, Contacto, EmailContacto, FonoContacto, Giro, Detalles, " +
			"nombreGiradoA, rutGiradoA, obsPago, idCondicionPago, inactivo, esFacturElec, " +
			"emailIntercambioXML, emailEnvioPDF, idPais) VALUES (" +
			"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		// The 26 values follow the column list above one for one. rutNorm and nombreNorm are
		// derived here with Util, so they always come from the same rut and nombre being stored.
		executeUpdate(sesion,sql,
			np.id, np.rut, Util.normalizarRut(np.rut), np.nombre,
			Util.normalizarNombre(np.nombre), np.nombreCorto, np.direccion, np.idComuna, np.fono1, np.fono2,
			np.fax, np.celular, np.contacto, np.emailContacto,
			np.fonoContacto, np.giro, np.detalles, np.nombreGiradoA,
			np.rutGiradoA, np.obsPago, np.idCondicionPago, np.inactivo, np.esFacturElec,
			np.emailIntercambioXML, np.emailEnvioPDF, np.idPais);

		//agregar documentos contables,  que debe tener
		int id=DteImporter.insertPurchaseDocument(sesion,0L,DocumentType.SOBRANTE_PAGO_C,np.id,new DateValue(),0L);
		// Each supplier gets one SobrantePagoC document. deleteProveedorRecord skips this document
		// type when checking for documents and removes it again.
		sql="INSERT INTO SobrantePagoC (idDoc, idProveedor) VALUES (" + id+ "," + np.id + ")";
		reutil.DbHelper.execute(sesion,sql);

		//agregar documentos contables,  que debe tener
		id=DteImporter.insertPurchaseDocument(sesion,0L,DocumentType.ADELANTO_C,np.id,new DateValue(),0L);
		// Likewise one AdelantoC document per supplier, created with the same date and zero
		// amounts.
		sql="INSERT INTO AdelantoC (idDoc, idProveedor) VALUES (" + id+ "," + np.id + ")";
		reutil.DbHelper.execute(sesion,sql);

		return np.id;
	}

	/**
	 * Normalizes the supplier and saves it in one transaction.
	 */
	public void updateProveedor(reutil.DbSession sesion, Supplier myProv) 
		throws reutil.AppException{
		try{
			reutil.DbHelper.beginTransaction(sesion);
			reutil.Permisos.check(sesion,0);

			myProv.normalizar();
			updateProveedorRecord(sesion,myProv);

			reutil.DbHelper.commit(sesion);
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * Saves every editable field of an existing supplier. A reserved RUT makes it return at once
	 * without writing anything and without an error.
	 */
	static void updateProveedorRecord(reutil.DbSession sesion, Supplier myProv)
	throws AppException, SQLException{
		String rut = "";

		if (Client.esRutReservado(myProv.rut)){
			return;
		}

		// Both uniqueness checks exclude the supplier's own id, so keeping its current RUT or
		// short name does not count as a conflict.
		if (myProv.rut.length()!=0){
			//verifica que el RUT no lo tenga otro proveedor
			if (existsRow(sesion,"SELECT id FROM Proveedor WHERE Rut=? AND Id<>?",myProv.rut,myProv.id))
				throw new AppException("YA EXISTE otro Proveedor con ese RUT. No se puede modificar.");
		}
		if (myProv.nombreCorto.length()!=0){
			//verifica que el NC no lo tenga otro proveedor
			if (existsRow(sesion,"SELECT id FROM Proveedor WHERE NombreCorto=? AND Id<>?",myProv.nombreCorto,myProv.id))
				throw new AppException("YA EXISTE otro Proveedor con ese NOMBRE CORTO. No se puede modificar.");
		}

		// The RUT is compared with the stored value so the exchange email is refreshed only when
		// the RUT actually changed and is valid.
		if (myProv.rut.length()>0){ //Proveedor con RUT
			rut = queryRut(sesion,myProv.id);

			if (rut==null){
				throw new AppException("YA NO EXISTE el proveedor que intenta modificar");
			}
			else if (myProv.rut.compareTo(rut)!=0){ //modificaron/pusieron el RUT
				if (CodeValidator.esRutValido(myProv.rut)){
					//actualiza el email de intercambio para el nuevo RUT
					DteServicio.actualizarEmailIntercambioFE(sesion,myProv.rut,myProv.id,"Proveedor");
				}
			}
		}
		else{ //eliminaron el rut del Proveedor
			// With the RUT removed, DteServicio.limpiarEsFacturElec is called for this supplier
			// id.
			DteServicio.limpiarEsFacturElec(sesion,myProv.id,"Proveedor");
		}

		// esFacturElec and emailIntercambioXML are not in this SET list, so an edit leaves them as
		// the DteServicio calls above left them.
		String sql1 = "UPDATE Proveedor SET Rut=?, rutNorm=?, nombre=?, " +
			"nombreNorm=?, NombreCorto=?, Direccion=?, IdComuna=?, " +
			"Fono1=?, Fono2=?, Fax=?, Celular=?, " +
			"Contacto=?, EmailContacto=?, FonoContacto=?, Giro=?, " +
			"Detalles=?, nombreGiradoA=?, rutGiradoA=?, " +
			"obsPago=?, idCondicionPago=?, inactivo=?, " +
			"emailEnvioPDF=?,idPais=? " +
			"WHERE Id=?";

		// Values follow the ? marks in order, and the id for the WHERE clause comes last.
		executeUpdate(sesion,sql1,
			myProv.rut, Util.normalizarRut(myProv.rut), myProv.nombre,
			Util.normalizarNombre(myProv.nombre), myProv.nombreCorto, myProv.direccion, myProv.idComuna,
			myProv.fono1, myProv.fono2, myProv.fax, myProv.celular,
			myProv.contacto, myProv.emailContacto, myProv.fonoContacto, myProv.giro,
			myProv.detalles, myProv.nombreGiradoA, myProv.rutGiradoA,
			myProv.obsPago, myProv.idCondicionPago, myProv.inactivo,
			myProv.emailEnvioPDF, myProv.idPais,
			myProv.id);
	}

	/**
	 * Runs every check and delete in one transaction, so a failed check leaves the supplier
	 * untouched.
	 */
	public void deleteProveedor(reutil.DbSession sesion, int idProveedor) 
		throws reutil.AppException{
		try{
			reutil.DbHelper.beginTransaction(sesion);
			reutil.Permisos.check(sesion,0);

			deleteProveedorRecord(sesion,idProveedor);

			reutil.DbHelper.commit(sesion);
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * Refuses deletion while any dependent record exists, then removes the supplier's own rows.
	 * Checks come before any delete, so an AppException leaves nothing partly removed.
	 */
	static void deleteProveedorRecord(reutil.DbSession sesion, int idProveedor)
	throws SQLException, AppException{
		//verifica que no registre documentos
		Statement st=reutil.DbHelper.createStatement(sesion);
		// The two document types created by insertProveedor are excluded, so a supplier with only
		// those can still be deleted. The first other document type found is named in the error.
		String sql="SELECT tipoDoc FROM DTC WHERE IdProveedor=" + idProveedor + " " + 
			"AND tipoDoc<>" + DocumentType.SOBRANTE_PAGO_C + " " +
			"AND tipoDoc<>" + DocumentType.ADELANTO_C;
		ResultSet rs=st.executeQuery(sql);
		if (rs.next()){
			int td=rs.getInt("tipoDoc");
			st.close();
			throw new AppException("El proveedor registra " + DocumentType.describir(td) + ". No se puede eliminar.");
		}
		st.close();

		//verifica que no registre pagos
		if (reutil.DbHelper.exists(sesion,"SELECT id FROM PagoC WHERE idProveedor=" + idProveedor)){
			throw new AppException("El proveedor registra PAGO(s). No se puede eliminar.");
		}

		//verifica que no registre operaciones de factoring
		if (reutil.DbHelper.exists(sesion,"SELECT idProveedor FROM Factoring WHERE idProveedor=" + idProveedor)){
			throw new AppException("El proveedor registra operaciones de FACTORING de Facturas. No se puede eliminar.");
		}

		if (reutil.DbHelper.exists(sesion,"SELECT idProveedor FROM FactoringCheques WHERE idProveedor=" + idProveedor)){
			throw new AppException("El proveedor registra operaciones de FACTORING de Cheques. No se puede eliminar.");
		}

		//verifica que no registre documentos/pagos eliminados
		if (reutil.DbHelper.exists(sesion,"SELECT id FROM DocEliminado WHERE idProveedor=" + idProveedor)){
			throw new AppException("El proveedor registra documentos eliminados. No se puede eliminar sin " +
				"eliminar primero esos registros(menú 'Más').");
		}

		if (reutil.DbHelper.exists(sesion,"SELECT id FROM PagoEliminado WHERE idProveedor=" + idProveedor)){
			throw new AppException("El proveedor registra pagos recibidos eliminados. No se puede eliminar " +
				"sin eliminar primero esos registros(menú 'Más').");
		}

		//borra sobrantes de pagos
		int idDoc=PagoService.selectSobrantePagoId(sesion,idProveedor);
		sql="DELETE FROM SobrantePagoC WHERE IdProveedor=" + idProveedor;
		reutil.DbHelper.execute(sesion,sql);
		sql="DELETE FROM DTC WHERE Id=" + idDoc;
		reutil.DbHelper.execute(sesion,sql);

		//borra adelantos si tiene
		idDoc=PagoService.selectAdelantoId(sesion,idProveedor);
		sql="DELETE FROM AdelantoC WHERE IdProveedor=" + idProveedor;
		reutil.DbHelper.execute(sesion,sql);
		sql="DELETE FROM DTC WHERE Id=" + idDoc;
		reutil.DbHelper.execute(sesion,sql);

		//borra registros en cuentaProveedor, sucursalesProveedor, proveprod
		sql="DELETE FROM CuentaProveedor WHERE IdProveedor=" + idProveedor;
		reutil.DbHelper.execute(sesion,sql);
		sql="DELETE FROM SucursalProveedor WHERE IdProveedor=" + idProveedor;
		reutil.DbHelper.execute(sesion,sql);
		sql="DELETE FROM ProveProd WHERE IdProveedor=" + idProveedor;
		reutil.DbHelper.execute(sesion,sql);

		sql="DELETE FROM Proveedor WHERE id=" + idProveedor;
		reutil.DbHelper.execute(sesion,sql);
	}

	/**
	 * Opens a write session rather than a transaction, and the single DELETE is not checked
	 * against any supplier. A missing id deletes nothing and raises no error.
	 */
	public void deleteSucursal(reutil.DbSession sesion, int idSucursal) 
		throws reutil.AppException{
		try{
			reutil.DbHelper.openWriteSession(sesion);
			reutil.Permisos.check(sesion,0);

			String sql="DELETE FROM SucursalProveedor WHERE Id=" + idSucursal;
			reutil.DbHelper.execute(sesion,sql);

			reutil.DbHelper.closeSession(sesion);
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * Inserts one branch inside a transaction and returns its new id.
	 */
	public int addSucursal(reutil.DbSession sesion, BranchInfo newSuc) 
		throws reutil.AppException{
		try{
			reutil.DbHelper.beginTransaction(sesion);
			reutil.Permisos.check(sesion,0);

			newSuc.normalizar();
			int id=insertSucursal(sesion,newSuc);

			reutil.DbHelper.commit(sesion);

			return id;			
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * Gets a new id, clears the CompraAqui flag on the supplier's other branches when needed, and
	 * inserts. The clearing and the insert share the caller's transaction.
	 */
	static int insertSucursal(reutil.DbSession sesion, BranchInfo newSuc)
	throws SQLException{
		String sql="";

		//Obtiene id del nuevo registro
		newSuc.id = reutil.DbHelper.nextId(sesion,"SucursalProveedor");

		//solo una sucursal del proveedor queda con CompraAqui=1
		if (newSuc.compraAqui==1){
			// Clearing before inserting keeps at most one branch per supplier with CompraAqui=1,
			// as long as every write goes through these methods.
			sql="UPDATE SucursalProveedor SET CompraAqui=0 WHERE IdProveedor=" + newSuc.idProveedor;
			reutil.DbHelper.execute(sesion,sql);
		}

		sql="INSERT INTO SucursalProveedor (Id, IdProveedor, Direccion, IdComuna," +
			"Fono1, Fono2, Fax, Celular, Contacto, Comentario, CompraAqui) VALUES (" + 
			"?,?,?,?,?,?,?,?,?,?,?)";

		// Values follow the column list one for one.
		executeUpdate(sesion,sql,
			newSuc.id, newSuc.idProveedor, newSuc.direccion, newSuc.idComuna,
			newSuc.fono1, newSuc.fono2, newSuc.fax, newSuc.celular,
			newSuc.contacto, newSuc.comentario, newSuc.compraAqui);

		return newSuc.id;
	}

	/**
	 * Normalizes the branch and saves it in one transaction.
	 */
	public void updateSucursal(reutil.DbSession sesion, BranchInfo sucEdit) 
		throws reutil.AppException{
		try{
			reutil.DbHelper.beginTransaction(sesion);
			reutil.Permisos.check(sesion,0);

			sucEdit.normalizar();
			updateSucursalRecord(sesion,sucEdit);

			reutil.DbHelper.commit(sesion);
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * idProveedor must be set on sucEdit, because the clearing below uses it while the UPDATE
	 * itself matches only on the branch id.
	 */
	static void updateSucursalRecord(reutil.DbSession sesion, BranchInfo sucEdit)
	throws SQLException{
		//solo una sucursal del proveedor queda con CompraAqui=1
		if (sucEdit.compraAqui==1){
			// This also clears the edited branch itself; the UPDATE below then sets it back to 1,
			// so this branch ends up the only one marked.
			reutil.DbHelper.execute(sesion,"UPDATE SucursalProveedor SET CompraAqui=0 " +
				"WHERE IdProveedor=" + sucEdit.idProveedor);
		}

		String sql="UPDATE SucursalProveedor SET Direccion=?," +
			"IdComuna=?,Fono1=?,Fono2=?," +
			"Fax=?," +
			"Celular=?, Contacto=?, " +
			"Comentario=?," +
			"CompraAqui=? " +
			"WHERE Id=?";

		executeUpdate(sesion,sql,
			sucEdit.direccion, sucEdit.idComuna, sucEdit.fono1, sucEdit.fono2,
			sucEdit.fax, sucEdit.celular, sucEdit.contacto,
			sucEdit.comentario, sucEdit.compraAqui,
			sucEdit.id);
	}

	/**
	 * Wraps querySucursales with its own session and permission check.
	 */
	public Vector listSucursales(reutil.DbSession sesion, int idProveedor)
		throws reutil.AppException{
		try{
			reutil.DbHelper.openSession(sesion);
			reutil.Permisos.check(sesion,0);

			Vector result=querySucursales(sesion, idProveedor);

			reutil.DbHelper.closeSession(sesion);

			return result;
		}
		catch (Exception e){
			throw reutil.DbHelper.handleError(sesion,e);
		}
	}

	/**
	 * The inner join with Comuna leaves out any branch whose IdComuna has no Comuna row, including
	 * 0. Results are sorted by commune name, then address.
	 */
	static Vector querySucursales(reutil.DbSession sesion, int idProveedor)
	throws SQLException{
		Statement st=reutil.DbHelper.createStatement(sesion);

		String sql="SELECT a.*, b.Nombre AS Comuna FROM SucursalProveedor a, Comuna b " +
			"WHERE a.IdComuna=b.Id AND a.IdProveedor=" + idProveedor + " ORDER BY Comuna, Direccion";
		ResultSet rs=st.executeQuery(sql);

		Vector sucursales = new Vector();
		while (rs.next()){
			BranchInfo bi = new BranchInfo();
			bi.id = rs.getInt("Id");
			// idProveedor is copied from the argument, which the WHERE clause already matches.
			bi.idProveedor = idProveedor;
			bi.direccion = rs.getString("Direccion");
			bi.idComuna = rs.getInt("IdComuna");
			bi.fono1 = rs.getString("Fono1");
			bi.fono2 = rs.getString("Fono2");
			bi.fax = rs.getString("Fax");
			bi.celular = rs.getString("Celular");
			bi.contacto = rs.getString("Contacto");
			bi.comentario = rs.getString("Comentario");
			bi.compraAqui = rs.getInt("CompraAqui");

			sucursales.add(bi);
		}

		st.close();

		return sucursales;
	}
}
