/*
 * Reads and writes the company's configuration: the one-row tables Valores, Valores2,
 * OpcionesStock and OpcionesInf, the session user's Usuario row, employee notification flags,
 * overtime surcharge bands, and daily or monthly indicator values (UF, dollar, euro, UTM). Each
 * public method opens the DbSession with openRead, openWrite or openTransaction and usually checks
 * Permisos.verificar(ed, 0). It then calls a static load or read helper or runs an UPDATE, and
 * closes or commits; any exception goes through DbHelper.wrap and comes out as an AppException.
 * The static helpers never open or close the session, so they must run inside one that another
 * method opened, and getDatosSesion and getInfoCredito call several of them in a row. Writes that
 * touch several tables, or that rebuild a list by deleting and reinserting, run in one transaction
 * so the pieces commit together.
 */
package facturacion.servidor;

import java.io.File;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

import facturacion.ent.Bodega;
import facturacion.ent.CompanySettings;
import facturacion.ent.ConjuntoLogos;
import facturacion.ent.DatosSesion;
import facturacion.ent.DocumentType;
import facturacion.ent.OpcionesOC;
import facturacion.ent.OpcionesStock;
import facturacion.ent.OpcionesUsuario;
import facturacion.ent.PriceList;
import facturacion.ent.RecargoOTG;
import facturacion.ent.RecargoOTGConfig;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DiaHora;
import reutil.FileChecksum;
import reutil.FileEntry;
import reutil.IdHora;
import reutil.MesAno;
import reutil.OpcionesInforme;
import reutil.Permisos;
import reutil.CodImp;
import reutil.Printer;
import reutil.PropertyBag;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Util;
import reutil.ValorPorTipo;

/**
 * Has no fields. Every method works only through the DbSession it is given, so one instance can
 * serve any session. The package-private static helpers can also be called by other classes in
 * facturacion.servidor.
 */
public class CodigoSecuencia
{
	// ===============================
	// ====== SECCION RECARGO OTG ====
	// ===============================
	
	public RecargoOTGConfig getRecargoOTG(DbSession ed) throws AppException {
		// Loads the overtime surcharge configuration in a read session of its own. The work is
		// done by loadRecargoOTG, which expects the session to be open already.
		RecargoOTGConfig cfg;
		try {
			// DbHelper.close is reached only when loading succeeds. Any exception skips it and is
			// handed to DbHelper.wrap instead.
			DbHelper.openRead(ed);
			cfg = loadRecargoOTG(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return cfg;
	}
	
	/**
	 * Builds a RecargoOTGConfig from the scalar settings in Valores and every row of
	 * DefRecargoOTG. The caller must already have opened the session; this method neither opens
	 * nor closes it.
	 */
	static RecargoOTGConfig loadRecargoOTG(DbSession ed) throws SQLException {
		RecargoOTGConfig cfg;
		cfg = new RecargoOTGConfig();
		
		// valorHora is read as a long through readValorLong. The three minimum-hour counts below
		// go through readValorEntero, whose column name is validated by columna.
		cfg.valorHora = readValorLong(ed, "valorHoraOTG");
		
		cfg.nHorasMinHab = readValorEntero(ed, "nHorasMinOTGHab");
		cfg.nHorasMinSab = readValorEntero(ed, "nHorasMinOTGSab");
		cfg.nHorasMinDF = readValorEntero(ed, "nHorasMinOTGDF");
		
		Statement s = DbHelper.getConnection(ed).createStatement();
		// Bands come back grouped by day type and then by ascending start time. For example, two
		// rows of tipoDia 1 starting at 08:00 and 18:00 are added to cfg.recargos in that order.
		String sql = "SELECT * FROM DefRecargoOTG ORDER BY tipoDia, horaDesde";
		ResultSet rs = s.executeQuery(sql);
		
		while (rs.next()) {
			RecargoOTG r = new RecargoOTG();
			r.id = rs.getInt("id");
			r.tipoDia = rs.getInt("tipoDia");
			// Both limits are read with SqlTime.read. saveRecargoOTG later writes the same objects
			// back with toSql().
			r.horaDesde = SqlTime.read(rs, "horaDesde");
			r.horaHasta = SqlTime.read(rs, "horaHasta");
			r.porcRecargo = rs.getBigDecimal("porcRecargo");
			cfg.recargos.add(r);
		}
		// Closing the Statement also closes its ResultSet, which is a JDBC rule. So the loop must
		// finish reading before this line.
		s.close();
		return cfg;
	}
	
	/**
	 * Replaces the whole surcharge configuration in one transaction. The scalar values and
	 * iniFolioOTG go to Valores, then the band table is emptied and filled again from
	 * cfg.recargos.
	 */
	public void saveRecargoOTG(DbSession ed, RecargoOTGConfig cfg, int iniFolioOTG) throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			
			// The UPDATE has no WHERE clause, so it sets these columns on every Valores row. The
			// rest of this class reads Valores as a single row.
			String sql =
				"UPDATE Valores SET valorHoraOTG=" + cfg.valorHora + ","
				+ "nHorasMinOTGHab=" + cfg.nHorasMinHab + ", "
				+ "nHorasMinOTGSab=" + cfg.nHorasMinSab + ", "
				+ "nHorasMinOTGDF=" + cfg.nHorasMinDF + ", "
				+ "iniFolioOTG=" + iniFolioOTG;
			DbHelper.execute(ed, sql);
			
			// Deleting every band first makes cfg.recargos the complete new set: a band left out
			// of the list is simply gone. Commit is the last step, so nothing is committed unless
			// every insert has succeeded.
			DbHelper.execute(ed, "DELETE FROM DefRecargoOTG");
			for (int i=0; i<cfg.recargos.size(); i++) {
				RecargoOTG r = (RecargoOTG)cfg.recargos.get(i);
				// Each band gets a fresh id from DbHelper.nextId, and that id is stored back into
				// the RecargoOTG object. After the call, the caller's cfg holds the new ids and
				// the old ids are not kept.
				r.id = DbHelper.nextId(ed, "DefRecargoOTG");
				sql =
					"INSERT INTO DefRecargoOTG (id, tipoDia, horaDesde,"
					+ " horaHasta, porcRecargo)"
					+ " VALUES ("
					+ r.id + ","
					+ r.tipoDia + ","
					+ r.horaDesde.toSql() + ","
					+ r.horaHasta.toSql() + ","
					+ r.porcRecargo
					+ ")";
				DbHelper.execute(ed, sql);
			}
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Returns the low-folio thresholds as ValorPorTipo pairs, five per Valores2 row, in the fixed
	 * order factura, exportación, guía, nota de crédito, nota de débito. One row gives five
	 * entries and an empty Valores2 gives an empty vector. saveOpcionesFacturacion reads the same
	 * pairs back by document type.
	 */
	public Vector getPocosFolios(DbSession ed) throws AppException {
		Vector pocosFolios;
		try {
			DbHelper.openRead(ed);
			
			Statement s = DbHelper.createStatement(ed);
			ResultSet rs = s.executeQuery("SELECT * FROM Valores2");
			pocosFolios = new Vector();
			while (rs.next()) {
				pocosFolios.add(new ValorPorTipo(DocumentType.FACTURA, rs.getInt("pocosFoliosF")));
				pocosFolios.add(new ValorPorTipo(DocumentType.FACTURA_EXPORTACION, rs.getInt("pocosFoliosFEX")));
				pocosFolios.add(new ValorPorTipo(DocumentType.GUIA_DESPACHO, rs.getInt("pocosFoliosG")));
				pocosFolios.add(new ValorPorTipo(DocumentType.NOTA_CREDITO, rs.getInt("pocosFoliosNC")));
				pocosFolios.add(new ValorPorTipo(DocumentType.NOTA_DEBITO, rs.getInt("pocosFoliosND")));
			}
			s.close();
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return pocosFolios;
	}
	
	/**
	 * Stores the OTOrv starting folio and validity days with one UPDATE. A plain write session is
	 * enough here, since there is no second statement that would need to commit together with it.
	 */
	public void setFoliosOTOrv(DbSession ed, int iniFolioOTOrv, int diasValidezOTOrv) throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			
			String sql =
				"UPDATE Valores SET iniFolioOTOrv=" + iniFolioOTOrv
				+ ", diasValidezOTOrv=" + diasValidezOTOrv;
			DbHelper.execute(ed, sql);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Returns the validity days stored by setFoliosOTOrv. The read runs inside a session opened
	 * here.
	 */
	public int getDiasValidezOTOrv(DbSession ed) throws AppException {
		int diasValidez;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			diasValidez = loadDiasValidezOTOrv(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return diasValidez;
	}
	
	/**
	 * Reads from the first row of Valores. The result of rs.next() is not tested, so an empty
	 * Valores makes getInt throw an SQLException, which the public caller wraps. Most
	 * single-column loaders below follow this same pattern.
	 */
	static int loadDiasValidezOTOrv(DbSession ed) throws SQLException {
		Statement s = DbHelper.getConnection(ed).createStatement();
		ResultSet rs = s.executeQuery("SELECT diasValidezOTOrv" + " FROM Valores");
		rs.next();
		int diasValidezOTOrv = rs.getInt("diasValidezOTOrv");
		s.close();
		return diasValidezOTOrv;
	}
	
	/**
	 * Runs exactly the same steps as getIniFolioOTBis, so both return the IniFolioOT value that
	 * loadIniFolioOT reads.
	 */
	public int getIniFolioOT(DbSession ed) throws AppException {
		int iniFolioOT;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			iniFolioOT = loadIniFolioOT(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return iniFolioOT;
	}
	
	/**
	 * Returns the OTG starting folio, which saveRecargoOTG stores together with the surcharge
	 * settings.
	 */
	public int getIniFolioOTG(DbSession ed) throws AppException {
		int iniFolioOTG;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			iniFolioOTG = loadIniFolioOTG(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return iniFolioOTG;
	}
	
	/**
	 * Single-row read of the value saveRecargoOTG writes from its iniFolioOTG argument. It follows
	 * the same pattern as loadDiasValidezOTOrv.
	 */
	static int loadIniFolioOTG(DbSession ed) throws SQLException {
		Statement s = DbHelper.getConnection(ed).createStatement();
		ResultSet rs = s.executeQuery("SELECT IniFolioOTG" + " FROM Valores");
		rs.next();
		int iniFolioOTG = rs.getInt("IniFolioOTG");
		s.close();
		return iniFolioOTG;
	}
	
	/**
	 * Stores the cost calculation method code exactly as given, with no range check.
	 * getMetodoCalcCosto reads it back.
	 */
	public void setMetodoCalcCosto(DbSession ed, int metodo) throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			
			DbHelper.execute(ed, "UPDATE Valores SET metodoCalcCosto=" + metodo);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Saves the invoicing options, which are spread over Valores and Valores2. Both UPDATEs run in
	 * one transaction so neither is committed without the other.
	 */
	public void saveOpcionesFacturacion(DbSession ed, int impFESinEnvio,
			int impAutoDTE, int impTimbreEnDTERec, String responderAPDF,
			String emailsCopiaPDFsDTE,
			String firmaPDFFacturas, String emailDestPocosFolios,
			String emailDestVencCert, int ocLyNEnXML, Vector pocosFolios)
			throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			// Each free-text value is passed through Util.escape before it is placed inside single
			// quotes below. The integer flags are concatenated directly.
			responderAPDF = Util.escape(responderAPDF);
			emailsCopiaPDFsDTE = Util.escape(emailsCopiaPDFsDTE);
			emailDestPocosFolios = Util.escape(emailDestPocosFolios);
			firmaPDFFacturas = Util.escape(firmaPDFFacturas);
			emailDestVencCert = Util.escape(emailDestVencCert);
			
			String sql = "UPDATE Valores SET impFESinEnvio=" + impFESinEnvio
				+ ", impAutoDTE=" + impAutoDTE
				+ ", responderAPDF='" + responderAPDF + "'"
				+ ", emailsCopiaPDFsDTE='" + emailsCopiaPDFsDTE + "'"
				+ ", firmaPDFFacturas='" + firmaPDFFacturas + "'"
				+ ", ocLyNEnXML=" + ocLyNEnXML;
			DbHelper.execute(ed, sql);
			
			// The five thresholds are taken from the pocosFolios vector by document type with
			// ValorPorTipo.valorDe. This matches the pairs getPocosFolios builds, so a vector from
			// that method can be edited and passed back unchanged.
			sql = "UPDATE Valores2 SET emailDestPocosFolios='"
				+ emailDestPocosFolios + "', "
				+ "emailDestVencCert='" + emailDestVencCert + "', "
				+ "impTimbreEnDTERec=" + impTimbreEnDTERec + ", "
				+ "pocosFoliosF=" + ValorPorTipo.valorDe(DocumentType.FACTURA, pocosFolios) + ", "
				+ "pocosFoliosFEX=" + ValorPorTipo.valorDe(DocumentType.FACTURA_EXPORTACION, pocosFolios) + ", "
				+ "pocosFoliosG=" + ValorPorTipo.valorDe(DocumentType.GUIA_DESPACHO, pocosFolios) + ", "
				+ "pocosFoliosNC=" + ValorPorTipo.valorDe(DocumentType.NOTA_CREDITO, pocosFolios) + ", "
				+ "pocosFoliosND=" + ValorPorTipo.valorDe(DocumentType.NOTA_DEBITO, pocosFolios);
			DbHelper.execute(ed, sql);
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Returns the value stored by setMetodoCalcCosto.
	 */
	public int getMetodoCalcCosto(DbSession ed) throws AppException {
		int metodo;
		try {
			DbHelper.openRead(ed);
			
			metodo = loadMetodoCalcCosto(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return metodo;
	}
	
	/**
	 * Single-row read of Valores.metodoCalcCosto, running inside the caller's session.
	 */
	static int loadMetodoCalcCosto(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		ResultSet rs = s.executeQuery("SELECT metodoCalcCosto FROM Valores");
		rs.next();
		int metodoCalcCosto = rs.getInt("metodoCalcCosto");
		s.close();
		return metodoCalcCosto;
	}
	
	/**
	 * Normalizes the price lists and lets each Bodega prepare itself before anything is written.
	 * Then both collections are saved in one transaction. Every element of bodegas must be a
	 * Bodega; otherwise the cast fails before any save runs.
	 */
	public void saveListasNotificacion(DbSession ed, Vector listasPrecios,
			Vector bodegas) throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			Util.normalizar(listasPrecios);
			for (int i=0; i<bodegas.size(); i++) {
				Bodega b = (Bodega)bodegas.get(i);
				b.prepararGuardar();
			}
			PriceListService.saveExportableLists(ed, listasPrecios);
			BodegaService.saveBodegas(ed, bodegas);
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Per-user setting: the WHERE on nick restricts the update to the session user's Usuario row.
	 * getDatosSesion reads it back as confPreciosEnBoletasExp.
	 */
	public void setConfPreciosEnBoletasExp(DbSession ed,
			int confPreciosEnBoletasExp) throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Usuario"
				+ " SET confPreciosEnBoletasExp=" + confPreciosEnBoletasExp
				+ " WHERE nick='" + ed.user + "'";
			DbHelper.execute(ed, sql);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Returns the purchase-order options assembled by loadOpcionesOC, inside a read session opened
	 * here.
	 */
	public OpcionesOC getOpcionesOC(DbSession ed) throws AppException {
		OpcionesOC op;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			op = loadOpcionesOC(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return op;
	}
	
	/**
	 * Builds OpcionesOC from the first Valores row plus further lookups on the same session. The
	 * ResultSet rs is still being read after those nested queries, and is only closed at the end.
	 */
	static OpcionesOC loadOpcionesOC(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		ResultSet rs = s.executeQuery("SELECT * FROM Valores");
		rs.next();
		
		OpcionesOC op = new OpcionesOC();
		op.iniFolio = rs.getInt("iniFolioOC");
		op.incFolio = rs.getInt("incFolioOC");
		// modParcial comes from a separate query (loadModParcialOC) and not from rs, even though
		// the same row is open here.
		op.modParcial = loadModParcialOC(ed);
		op.usarNRevision = rs.getInt("usarNRevisionOC");
		op.opcionTipoMoneda = rs.getInt("opcionTipoMonedaOC");
		op.confirmarTipoMoneda = rs.getInt("confirmarTipoMonedaOC");
		op.idCuentaEmail = rs.getInt("idCuentaEmailOC");
		// The sender address is looked up only for a positive account id. With 0 or less,
		// cuentaEmail keeps whatever value OpcionesOC starts with.
		if (op.idCuentaEmail > 0) {
			op.cuentaEmail = EmailAccountService.queryEmailAddress(ed, op.idCuentaEmail);
		}
		op.firmaEmail = rs.getString("firmaEmailOC");
		op.textoSupEmail = rs.getString("textoSupEmailOC");
		op.responderA = rs.getString("responderAOC");
		
		// Three employee id lists follow, one per forced-notification flag, each ordered by
		// employee name. saveOpcionesOC clears and sets these same three flags.
		String sql = "SELECT a.id FROM Empleado a"
			+ " WHERE notifOCSinAprobForzada=1"
			+ " ORDER BY a.nombre";
		op.notifSinAprobForzada = DbHelper.queryIds(ed, sql);
			
		sql = "SELECT a.id FROM Empleado a"
			+ " WHERE notifOCAprobForzada=1"
			+ " ORDER BY a.nombre";
		op.notifAprobForzada = DbHelper.queryIds(ed, sql);
		
		sql = "SELECT a.id FROM Empleado a"
			+ " WHERE notifOCAprobPropiaForzada=1"
			+ " ORDER BY a.nombre";
		op.notifAprobPropiaForzada = DbHelper.queryIds(ed, sql);
		
		s.close();
		return op;
	}
	
	/**
	 * Returns the session user's options, or null when no Usuario row has that nick.
	 */
	public OpcionesUsuario getOpcionesUsuario(DbSession ed) throws AppException {
		OpcionesUsuario op;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			op = loadOpcionesUsuario(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return op;
	}
	
	/**
	 * Reads the Usuario row whose nick equals the session user. It returns null when there is no
	 * such row, so callers such as getDatosSesion must accept a null result.
	 */
	static OpcionesUsuario loadOpcionesUsuario(DbSession ed)
		throws SQLException
	{
		Statement s = DbHelper.createStatement(ed);
		String sql = "SELECT * FROM Usuario"
			+ " WHERE nick='" + ed.user + "'";
		ResultSet rs = s.executeQuery(sql);
		if (rs.next() == false) return null;
		
		OpcionesUsuario op = new OpcionesUsuario();
		op.ejecutarMailto = rs.getInt("ejecutarMailto");
		op.avisarStockBajo = rs.getInt("avisarStockBajo");
		op.mostrarGCAlInicio = rs.getInt("mostrarGCAlInicio");
		
		op.autVentaPB = rs.getInt("autVentaPB");
		op.autVentaSinCredito = rs.getInt("autVentaSinCredito");
		op.aprobandoNV = rs.getInt("aprobandoNV");
		
		op.avisoSolNC = rs.getInt("avisoSolNC");
		op.avisoSolNCAprob = rs.getInt("avisoSolNCAprob");
		op.avisoSolNCAprobPropia = rs.getInt("avisoSolNCAprobPropia");
		op.avisoNVAprob = rs.getInt("avisoNVAprob");
		op.avisoCot = rs.getInt("avisoCot");
		op.avisoOCSinAprob = rs.getInt("avisoOCSinAprob");
		op.avisoOCAprob = rs.getInt("avisoOCAprob");
		op.avisoOCAprobPropia = rs.getInt("avisoOCAprobPropia");
		
		op.idCCostoPDGastos = rs.getInt("idCCostoPDGastos");
		op.idTipoPDGastos = rs.getInt("idTipoPDGastos");
		op.idQuienAutorizaPDGastos = rs.getInt("idQuienAutorizaPDGastos");
		
		op.verCostoAlVender = rs.getInt("verCostoAlVender");
		op.factorPreview = rs.getInt("factorPreview");
		
		s.close();
		return op;
	}
	
	/**
	 * Writes every field of op to the session user's row in one UPDATE, so op must be fully filled
	 * in, for example from getOpcionesUsuario. The three id fields go through SqlFormat.idOrNull,
	 * the helper this class uses for every optional id column.
	 */
	public void saveOpcionesUsuario(DbSession ed, OpcionesUsuario op)
		throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Usuario"
				+ " SET ejecutarMailto=" + op.ejecutarMailto + ","
				+ " avisarStockBajo=" + op.avisarStockBajo + ","
				+ " mostrarGCAlInicio=" + op.mostrarGCAlInicio + ","
				+ " autVentaPB=" + op.autVentaPB + ","
				+ " autVentaSinCredito=" + op.autVentaSinCredito + ","
				+ " aprobandoNV=" + op.aprobandoNV + ","
				+ " avisoSolNC=" + op.avisoSolNC + ","
				+ " avisoSolNCAprob=" + op.avisoSolNCAprob + ","
				+ " avisoSolNCAprobPropia=" + op.avisoSolNCAprobPropia + ","
				+ " avisoNVAprob=" + op.avisoNVAprob + ","
				+ " avisoCot=" + op.avisoCot + ","
				+ " avisoOCSinAprob=" + op.avisoOCSinAprob + ","
				+ " avisoOCAprob=" + op.avisoOCAprob + ","
				+ " avisoOCAprobPropia=" + op.avisoOCAprobPropia + ","
				+ " idCCostoPDGastos=" + SqlFormat.idOrNull((long) op.idCCostoPDGastos) + ","
				+ " idTipoPDGastos=" + SqlFormat.idOrNull((long) op.idTipoPDGastos) + ","
				+ " idQuienAutorizaPDGastos=" + SqlFormat.idOrNull((long) op.idQuienAutorizaPDGastos) + ","
				+ " verCostoAlVender=" + op.verCostoAlVender + ","
				+ " factorPreview=" + op.factorPreview
				+ " WHERE nick='" + ed.user + "'";
			DbHelper.execute(ed, sql);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Gathers, in one read session, everything a client needs at the start of a session. That
	 * covers authorization flags, tax rates, report options, company, branch, warehouses, user,
	 * own accounts, printer, seller and warehouse keeper, access rights, colors and print profile.
	 * It also includes user options and the differences between the client's logo files and the
	 * server's. conjuntoLogos holds the names and fingerprints of the logos the client already
	 * has.
	 */
	public DatosSesion getDatosSesion(DbSession ed, ConjuntoLogos conjuntoLogos)
		throws AppException
	{
		DatosSesion d;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			// validar runs before any query, so an invalid logo set makes the whole call fail
			// before any data is read.
			conjuntoLogos.validar();
			
			d = new DatosSesion();
			// A value of 0 or less turns the pending-guides check off. Otherwise the check applies
			// only within the last nDias days of the month.
			int nDias = loadNDiasListadoAutoGuiasPend(ed);
			if (nDias > 0) {
				DateValue now = new DateValue();
				// Días que quedan del mes, incluido hoy
				int dia1 = now.day;
				// Counts the days left in the month, today included. On day 28 of a 30-day month
				// this gives 30 - 28 + 1 = 3, so with nDias 5 the check runs (3 <= 5). On day 20
				// it gives 11 and the flag stays false.
				dia1 = DateFormatter.lastDayOfMonth(now) - dia1 + 1;
				if (dia1 <= nDias) {
					// The flag is set only when the user's linked employee has
					// listarAutoGuiasPend=1, the flag that saveConfigGuias maintains.
					String sql = "SELECT rut FROM Empleado a, Usuario b"
						+ " WHERE a.id=b.idEmpleado AND a.listarAutoGuiasPend=1"
						+ " AND b.nick='" + ed.user + "'";
					if (DbHelper.exists(ed, sql)) d.listarAutoGuiasPend = true;
				}
			}
			
			// Authorization is shown by the presence of the user's nick in AutorizaPrecioBajo or
			// AutorizaVentaSinCredito. Being present sets the matching field to 1.
			String sql = "SELECT idUsuario FROM AutorizaPrecioBajo"
				+ " WHERE idUsuario='" + ed.user + "'";
			if (DbHelper.exists(ed, sql)) d.autorizaPrecioBajo = 1;
			sql = "SELECT idUsuario FROM AutorizaVentaSinCredito"
				+ " WHERE idUsuario='" + ed.user + "'";
			if (DbHelper.exists(ed, sql)) d.autorizaVentaSinCredito = 1;
			
			sql = "SELECT confImpFESinEnv FROM Usuario"
				+ " WHERE nick='" + ed.user + "'";
			d.confImpFESinEnv = DbHelper.queryInt(ed, sql);
			
			d.porcIva = loadPorcIva(ed);
			d.porcImpH = loadPorcImpH(ed);
			d.opcionesInforme = loadOpcionesInforme(ed);
			
			d.nCopiasN = readValorEntero(ed, "nCopiasN");
			
			d.empresa = CompanyInfoRepository.queryCompanyInfo(ed);
			// The current branch is loaded before the warehouses because its id selects both the
			// branch's warehouses and its main warehouse.
			d.sucursal = SucursalDao.loadSucursalActual(ed, true);
			d.bodegas = BodegaService.loadBodegasSucursal(ed, d.sucursal.id);
			d.bodegaPrincipal = BodegaService.cargarBodegaSucursal(ed, d.sucursal.id);
			d.datosUsuario = UserRemoteService.loadUser(ed, ed.user);
			
			d.cuentasCorrientes = OwnAccountDao.loadCuentasCorrientes(ed);
			d.cuentasCaja = OwnAccountDao.loadCuentasCaja(ed);
			d.cuentasAhorro = OwnAccountDao.loadCuentasAhorro(ed);
			d.tarjetasCredito = OwnAccountDao.loadTarjetasCredito(ed);
			d.lineasCredito = OwnAccountDao.loadLineasCredito(ed);
			d.cuentasVista = OwnAccountDao.loadCuentasVista(ed);
			d.cuentasInversion = OwnAccountDao.loadCuentasInversion(ed);
			
			// Only the first printer PrinterDao returns is kept, or null when there is none.
			// getCode picks the same printer.
			Vector v = PrinterDao.queryPrinters(ed);
			d.impresora = v.size() > 0 ? (Printer)v.get(0) : null;
			
			// Seller and warehouse-keeper data are loaded only for users linked to an employee,
			// which a positive employeeId indicates.
			if (ed.employeeId > 0) {
				d.vendedor = SellerDao.loadSeller(ed, ed.employeeId);
				d.bodeguero = WarehouseKeeperDao.queryWarehouseKeeper(ed, ed.employeeId);
			}
			d.accesos = UserRemoteService.loadUserPermissions(ed, ed.user);
			
			d.conPuntoYGuion = loadConPuntoYGuion(ed);
			d.colorFondo = loadColorFondo(ed);
			d.colorFondo2 = loadColorFondo2(ed);
			
			sql = "SELECT idPerfilImpresion FROM Usuario WHERE nick='" + ed.user + "'";
			// getInt(0, 0) reads the first cell of the result, so the user's row is expected to
			// exist.
			int idPerfil = DbHelper.queryTable(ed, sql).getInt(0, 0);
			d.perfilImpresion = PrintProfileService.loadProfile(ed, idPerfil);
			
			sql = "SELECT idUsuario FROM AccesoAListaOE"
				+ " WHERE idUsuario='" + ed.user + "'";
			if (DbHelper.exists(ed, sql)) d.accesoListaOE = true;
			
			sql = "SELECT idUsuario FROM AccesoAStockOE"
				+ " WHERE idUsuario='" + ed.user + "'";
			if (DbHelper.exists(ed, sql)) d.accesoStockOE = true;
			
			d.pais = DbHelper.queryInt(ed, "SELECT pais FROM Valores");
			
			// Can be null, because loadOpcionesUsuario returns null when no Usuario row matches.
			d.opcionesUsuario = loadOpcionesUsuario(ed);
			
			sql = "SELECT confPreciosEnBoletasExp FROM Usuario"
				+ " WHERE nick='" + ed.user + "'";
			d.confPreciosEnBoletasExp = DbHelper.queryInt(ed, sql);
			
			// Logos
			Vector logosEnDirPrincipal = Util.listarArchivos(Util.baseDir
				+ File.separator + "datos" + File.separator + "emp_" + ed.companyRut
				+ File.separator + "logos", "logo_");
			// The server's logos are the files named with the prefix logo_ under
			// baseDir/datos/emp_<companyRut>/logos. logosEnCli is built one-for-one from that
			// list, with Util.huella of each file's data. So index j refers to the same file in
			// both vectors.
			ConjuntoLogos logosEnCli = new ConjuntoLogos();
			for (int i=0; i<logosEnDirPrincipal.size(); i++) {
				FileEntry f = (FileEntry)logosEnDirPrincipal.get(i);
				FileChecksum logo = new FileChecksum(f.name, Util.huella(f.datos));
				logosEnCli.logos.add(logo);
			}
			// For each logo the client holds there are three cases. Same name (ignoring case) and
			// same fingerprint: it is dropped from both server lists and not resent. Same name but
			// a different fingerprint: it is marked for deletion while the server copy stays in
			// the list and is sent as new. No match at all: it is marked for deletion.
			for (int i=0; i<conjuntoLogos.logos.size(); i++) {
				FileChecksum logo = (FileChecksum)conjuntoLogos.logos.get(i);
				boolean b = false;
				for (int j=0; j<logosEnCli.logos.size(); j++) {
					FileChecksum logo2 = (FileChecksum)logosEnCli.logos.get(j);
					if (logo.nombre.compareToIgnoreCase(logo2.nombre) == 0) {
						b = true;
						
						System.out.println("bytes igual? (" + logo.nombre + ")");
						if (logo.huella.compareToIgnoreCase(logo2.huella) != 0) {
							System.out.println("=> distinto");
							d.cambiosLogos.borrar.add(logo.nombre);
						}
						else {
							System.out.println("=> igual");
							// Both vectors drop index j together, which keeps them parallel for
							// the client logos still to come. The break that follows leaves the
							// inner loop before the shifted indexes are used again.
							logosEnCli.logos.removeElementAt(j);
							logosEnDirPrincipal.removeElementAt(j);
						}
						break;
					}
				}
				if (b == false) {
					System.out.println("borrando " + logo.nombre);
					d.cambiosLogos.borrar.add(logo.nombre);
				}
			}
			// Every file still in logosEnDirPrincipal is sent as new. Example: the client has
			// A(h1) and B(h2), the server has A(h1), B(h3) and C. Then borrar is [B] and nuevos is
			// [B, C], so B is replaced and C is added.
			System.out.println(logosEnDirPrincipal.size() + " logos nuevos");
			for (int i=0; i<logosEnDirPrincipal.size(); i++)
				d.cambiosLogos.nuevos.add(logosEnDirPrincipal.get(i));
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return d;
	}
	
	/**
	 * Returns two tables in a PropertyBag. The first lists, per branch, the sender accounts for
	 * low-price and no-credit sale requests. The second lists the active users who hold either
	 * authorization, with the address where each one receives requests.
	 */
	public PropertyBag getInfEmails(DbSession ed) throws AppException {
		PropertyBag datos;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			datos = new PropertyBag();
			String sql = "SELECT a.id, a.nombre, a.idRemitenteSolicVPB,"
				+ " a.idRemitenteSolicVSC FROM Sucursal a"
				+ " ORDER BY a.nombre";
			DataTable tabla = DbHelper.queryTable(ed, sql);
			tabla.setKeyColumn(0, "idSucursal");
			tabla.setHeaders(new String[] {"Sucursal", "E-mail Ventas Precios Bajos", "E-mail Ventas s/Cr\u00e9dito"});
			// Columns 1 and 2 come in as account ids and are replaced in place by the address from
			// EmailAccountService. A cell with no value becomes an empty string, so the client
			// never sees ids in these columns.
			for (int i=0; i<tabla.rowCount(); i++) {
				if (tabla.hasValue(i, 1)) {
					Object cta = EmailAccountService.queryEmailAddress(ed, tabla.getInt(i, 1));
					tabla.setValue(i, 1, cta);
				}
				else tabla.setValue(i, 1, (Object) "");
				if (tabla.hasValue(i, 2)) {
					Object cta = EmailAccountService.queryEmailAddress(ed, tabla.getInt(i, 2));
					tabla.setValue(i, 2, cta);
				}
				else tabla.setValue(i, 2, (Object) "");
			}
			
			// The UNION lists a user once even when the nick appears in both authorization tables.
			// Users with inactivo other than 0 are left out.
			sql = "SELECT a.nick, a.nombre, a.emailAutEnLinea"
				+ " FROM Usuario a"
				+ " WHERE a.nick IN (SELECT idUsuario FROM AutorizaVentaSinCredito"
				+ " UNION SELECT idUsuario FROM AutorizaPrecioBajo)"
				+ " AND a.inactivo=0 ORDER BY a.nombre";
			DataTable tabla2 = DbHelper.queryTable(ed, sql);
			tabla2.setKeyColumn(0, "idUsuario");
			tabla2.setHeaders(new String[] {"Usuario", "E-mail donde recibe"});
			
			datos.put("infEmailsSuc", tabla);
			datos.put("infEmailsUsuarios", tabla2);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return datos;
	}
	
		/**
		 * Reads an integer column of Valores chosen by name. The name goes through Util.escape and
		 * then columna, so anything not shaped like an identifier is rejected with an
		 * SQLException, which DbHelper.wrap turns into an AppException.
		 */
		public int getValorEntero(DbSession ed, String id) throws AppException {
			int entero;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				entero = readValorEntero(ed, Util.escape(id));
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return entero;
		}
		
	/**
	 * The column name is concatenated into the SELECT, so columna checks it first. The value comes
	 * from the first row through queryInt. The getPropiedades methods call this with fixed column
	 * names.
	 */
	static int readValorEntero(DbSession ed, String id) throws SQLException {
		id = columna(id);
		String sql = "SELECT " + id + " FROM Valores";
		return DbHelper.queryInt(ed, sql);
	}
	
	/**
	 * Accepts only a letter or underscore followed by letters, digits or underscores. For example,
	 * "nCopiasN" and "_x1" pass, while null, "1a", "a b" and "a;b" throw. A valid name is returned
	 * unchanged, case included.
	 */
	private static String columna(String id) throws SQLException {
		if (id == null || !id.matches("[A-Za-z_][A-Za-z0-9_]*"))
			throw new SQLException("Nombre de valor no v\u00e1lido");
		return id;
	}
	
	/**
	 * Reads a long column of Valores by name. loadRecargoOTG uses it with the fixed name
	 * valorHoraOTG.
	 */
	static long readValorLong(DbSession ed, String id) throws SQLException {
		id = Util.escape(id);
		String sql = "SELECT " + id + " FROM Valores";
		return DbHelper.queryLong(ed, sql);
	}
	
		/**
		 * Same shape as getValorEntero, but returns a date value from Valores2.
		 */
		public DateValue getValorFecha(DbSession ed, String id) throws AppException {
			DateValue fecha;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				fecha = loadValorFecha(ed, Util.escape(id));
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return fecha;
		}
		
	/**
	 * Validates the name with columna and reads from Valores2, not Valores, using
	 * DbHelper.queryDate.
	 */
	static DateValue loadValorFecha(DbSession ed, String id) throws SQLException {
		id = columna(id);
		String sql = "SELECT " + id + " FROM Valores2";
		return DbHelper.queryDate(ed, sql);
	}
	
		/**
		 * Returns a text column of Valores chosen by name, after the same escape and columna
		 * checks as getValorEntero.
		 */
		public String getValorTexto(DbSession ed, String id) throws AppException {
			String texto;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				texto = loadValorTexto(ed, Util.escape(id));
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return texto;
		}
		
	/**
	 * Text counterpart of readValorEntero. The name is validated before it goes into the SELECT.
	 */
	static String loadValorTexto(DbSession ed, String id) throws SQLException {
		id = columna(id);
		String sql = "SELECT " + id + " FROM Valores";
		return DbHelper.queryString(ed, sql);
	}
	
		/**
		 * Same as getValorTexto but reads from Valores2.
		 */
		public String getValorTextoSecundario(DbSession ed, String id) throws AppException {
			String texto;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				texto = loadValorTextoSecundario(ed, Util.escape(id));
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return texto;
		}
		
	/**
	 * Text read from Valores2. The column name is validated by columna as in loadValorFecha.
	 */
	static String loadValorTextoSecundario(DbSession ed, String id) throws SQLException {
		id = columna(id);
		String sql = "SELECT " + id + " FROM Valores2";
		return DbHelper.queryString(ed, sql);
	}
	
	/**
	 * Opens and closes its own read session around loadValorTexto, with no Permisos check. A
	 * caller therefore needs no session open beforehand.
	 */
	static String readValorTexto(DbSession ed, String id) throws AppException {
		String texto;
		try {
			DbHelper.openRead(ed);
			texto = loadValorTexto(ed, id);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return texto;
	}
	
	/**
	 * Public but static, and it throws SQLException instead of wrapping it. It expects a session
	 * that is already open, and getInfoCredito calls it that way. A NULL column reads as 0 through
	 * getLong.
	 */
	public static long getCreditoPorDefecto(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		ResultSet rs = s.executeQuery("SELECT CreditoPorDefecto FROM Valores");
		rs.next();
		long cred = rs.getLong("CreditoPorDefecto");
		s.close();
		return cred;
	}
	
	/**
	 * Returns the flag that saveOpcionesVenta stores as vendedorEsQuienRegistra.
	 */
	public int getVendedorEsQuienRegistra(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			b = loadVendedorEsQuienRegistra(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
	/**
	 * Single-row read, same pattern as loadDiasValidezOTOrv.
	 */
	static int loadVendedorEsQuienRegistra(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		String sql = "SELECT vendedorEsQuienRegistra FROM Valores";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int b = rs.getInt("vendedorEsQuienRegistra");
		s.close();
		return b;
	}
	
	/**
	 * Returns the day count that getDatosSesion uses to decide when to check for pending guides.
	 */
	public int getNDiasListadoAutoGuiasPend(DbSession ed) throws AppException {
		int n;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			n = loadNDiasListadoAutoGuiasPend(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return n;
	}
	
	/**
	 * Single-row read of the value saveConfigGuias writes from its nDias argument.
	 */
	static int loadNDiasListadoAutoGuiasPend(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		String sql = "SELECT nDiasListadoAutoGuiasPend FROM Valores";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int n = rs.getInt("nDiasListadoAutoGuiasPend");
		s.close();
		return n;
	}
	
	/**
	 * Saves the guide options and rebuilds the set of employees whose listarAutoGuiasPend flag is
	 * on. Both steps run in one transaction.
	 */
	public void saveConfigGuias(DbSession ed, int nDias, Vector empleados,
			int tipoDocRef, int mostrarAvisoSinStockEnPasoDetallesG, int indexCampoCodigoRapidoGV,
			int colCodigoEnPantallaGV, int imprimirComoTicketGV) throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores"
				+ " SET tipoGuiaPorDefecto=" + tipoDocRef
				+ ", nDiasListadoAutoGuiasPend=" + nDias
				+ ", mostrarAvisoSinStockEnPasoDetallesG=" + mostrarAvisoSinStockEnPasoDetallesG
				+ ", campoCodigoRapidoGV=" + indexCampoCodigoRapidoGV
				+ ", colCodigoEnPantallaGV=" + colCodigoEnPantallaGV
				+ ", imprimirComoTicketGV=" + imprimirComoTicketGV;
			DbHelper.execute(ed, sql);
			// Clearing the flag for every employee first makes empleados the complete set. An id
			// not in the vector is switched off, a duplicate id just sets 1 twice, and an empty
			// vector switches everyone off. Every element must be an Integer.
			sql = "UPDATE Empleado SET listarAutoGuiasPend=0";
			DbHelper.execute(ed, sql);
			for (int i=0; i<empleados.size(); i++) {
				int idEmpl = ((Integer)empleados.get(i)).intValue();
				sql = "UPDATE Empleado SET listarAutoGuiasPend=1"
					+ " WHERE id=" + idEmpl;
				DbHelper.execute(ed, sql);
			}
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Returns the first background color as a three-element vector.
	 */
	public Vector getColorFondo(DbSession ed) throws AppException {
		Vector v;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			v = loadColorFondo(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return v;
	}
	
	/**
	 * Elements are in red, green, blue order, as Integer objects. saveOpcionesInforme reads
	 * indexes 0 to 2 in that same order.
	 */
	static Vector loadColorFondo(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		String sql = "SELECT colorFondoRojo, colorFondoVerde,"
			+ " colorFondoAzul FROM Valores";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		Vector v = new Vector();
		v.add(Integer.valueOf(rs.getInt("colorFondoRojo")));
		v.add(Integer.valueOf(rs.getInt("colorFondoVerde")));
		v.add(Integer.valueOf(rs.getInt("colorFondoAzul")));
		s.close();
		return v;
	}
	
	/**
	 * Returns the second background color, with the same layout as getColorFondo.
	 */
	public Vector getColorFondo2(DbSession ed) throws AppException {
		Vector v;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			v = loadColorFondo2(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return v;
	}
	
	/**
	 * Same layout as loadColorFondo, read from the colorFondo2 columns.
	 */
	static Vector loadColorFondo2(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		String sql = "SELECT colorFondo2Rojo, colorFondo2Verde,"
			+ " colorFondo2Azul FROM Valores";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		Vector v = new Vector();
		v.add(Integer.valueOf(rs.getInt("colorFondo2Rojo")));
		v.add(Integer.valueOf(rs.getInt("colorFondo2Verde")));
		v.add(Integer.valueOf(rs.getInt("colorFondo2Azul")));
		s.close();
		return v;
	}
	
	/**
	 * Returns the OT format type written by setTipoFormatoOT.
	 */
	public int getTipoFormatoOT(DbSession ed) throws AppException {
		int tipo;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			tipo = loadTipoFormatoOT(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return tipo;
	}
	
	/**
	 * Single-row read of Valores.TipoFormatoOT.
	 */
	static int loadTipoFormatoOT(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		String sql = "SELECT TipoFormatoOT FROM Valores";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int tipo = rs.getInt("TipoFormatoOT");
		s.close();
		return tipo;
	}
	
	/**
	 * Stores the format type as given, with one UPDATE in a write session.
	 */
	public void setTipoFormatoOT(DbSession ed, int tipo) throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores SET TipoFormatoOT=" + tipo;
			DbHelper.execute(ed, sql);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Returns the conPuntoYGuion setting, which saveOpcionesInforme writes from
	 * indexConPuntoYGuion.
	 */
	public int getConPuntoYGuion(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			b = loadConPuntoYGuion(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
	/**
	 * Single-row read. getDatosSesion also calls it inside its own session.
	 */
	static int loadConPuntoYGuion(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		String sql = "SELECT conPuntoYGuion FROM Valores";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int b = rs.getInt("conPuntoYGuion");
		s.close();
		return b;
	}
	
	/**
	 * Returns the VAT percentage as stored, keeping the BigDecimal's scale.
	 */
	public BigDecimal getPorcIva(DbSession ed) throws AppException {
		BigDecimal v;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			v = loadPorcIva(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return v;
	}
	
		/**
		 * Single-row read of PorcIva, shared with getDatosSesion.
		 */
		static BigDecimal loadPorcIva(DbSession ed) throws SQLException {
			Statement s = DbHelper.getConnection(ed).createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			String query = "SELECT PorcIva FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			BigDecimal v = rs.getBigDecimal("PorcIva");
			s.close();
			return v;
		}
	
	/**
	 * The new VAT rate and the recalculation of list prices share one transaction, so recalculated
	 * prices are never committed against the old rate. recalcListPrices is given -1.
	 */
	public void setPorcIva(DbSession ed, BigDecimal porcIva) throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores SET PorcIva=" + porcIva;
			DbHelper.execute(ed, sql);
			
			PriceListService.recalcListPrices(ed, -1);
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Returns PorcImpH as stored.
	 */
	public BigDecimal getPorcImpH(DbSession ed) throws AppException {
		BigDecimal v;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			v = loadPorcImpH(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return v;
	}
	
		/**
		 * Single-row read of PorcImpH, shared with getDatosSesion.
		 */
		static BigDecimal loadPorcImpH(DbSession ed) throws SQLException {
			Statement s = DbHelper.getConnection(ed).createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			String sql = "SELECT PorcImpH FROM Valores";
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			BigDecimal v = rs.getBigDecimal("PorcImpH");
			s.close();
			return v;
		}
	
	/**
	 * Unlike setPorcIva, no price recalculation follows this change.
	 */
	public void setPorcImpH(DbSession ed, BigDecimal porcImpH) throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores SET PorcImpH=" + porcImpH;
			DbHelper.execute(ed, sql);
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Each loadActStock helper reads one flag from the first OpcionesStock row, the same row that
	 * saveOpcionesStock updates and getOpcionesStock reads in full.
	 */
	static int loadActStockFV(DbSession ed) throws SQLException {
		Statement s = DbHelper.getConnection(ed).createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		String sql = "SELECT ActStockFV FROM OpcionesStock";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int b = rs.getInt("ActStockFV");
		s.close();
		return b;
	}
	
		/**
		 * Runs the query directly, without a separate static helper, inside its own read session.
		 */
		public int getActStockFCV(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				Statement s = DbHelper.getConnection(ed).createStatement(
						ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				String sql = "SELECT ActStockFCV FROM OpcionesStock";
				ResultSet rs = s.executeQuery(sql);
				rs.next();
				b = rs.getInt("ActStockFCV");
				s.close();
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
		
	static int loadActStockBV(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		String sql = "SELECT ActStockBV FROM OpcionesStock";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int b = rs.getInt("ActStockBV");
		s.close();
		return b;
	}
	
	/**
	 * Returns impTimbreEnDTERec, which saveOpcionesFacturacion stores in Valores2.
	 */
	public int getImpTimbreEnDTERec(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			b = loadImpTimbreEnDTERec(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
	/**
	 * Reads from Valores2, unlike most flags here, which live in Valores.
	 */
	static int loadImpTimbreEnDTERec(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		String sql = "SELECT impTimbreEnDTERec FROM Valores2";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int b = rs.getInt("impTimbreEnDTERec");
		s.close();
		return b;
	}
	
	/**
	 * Single-row read of the valesConFechaDocRel flag in OpcionesStock.
	 */
	static int loadValesConFechaDocRel(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		ResultSet rs = s.executeQuery("SELECT valesConFechaDocRel FROM OpcionesStock");
		rs.next();
		int b = rs.getInt("valesConFechaDocRel");
		s.close();
		return b;
	}
	
		/**
		 * Returns ActStockGV through loadActStockGV.
		 */
		public int getActStockGV(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				b = loadActStockGV(ed);
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
		
	static int loadActStockGV(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		String sql = "SELECT ActStockGV FROM OpcionesStock";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int b = rs.getInt("ActStockGV");
		s.close();
		return b;
	}
	
	static int loadActStockNCV(DbSession ed) throws SQLException {
		Statement s = DbHelper.getConnection(ed).createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		String sql = "SELECT ActStockNCV FROM OpcionesStock";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int b = rs.getInt("ActStockNCV");
		s.close();
		return b;
	}
	
	static int loadActStockNDV(DbSession ed) throws SQLException {
		Statement s = DbHelper.getConnection(ed).createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		String sql = "SELECT ActStockNDV FROM OpcionesStock";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int b = rs.getInt("ActStockNDV");
		s.close();
		return b;
	}
	
	/**
	 * Returns ActStockFC through loadActStockFC.
	 */
	public int getActStockFC(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			b = loadActStockFC(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadActStockFC(DbSession ed) throws SQLException {
			Statement s = DbHelper.getConnection(ed).createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			String sql = "SELECT ActStockFC FROM OpcionesStock";
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			int b = rs.getInt("ActStockFC");
			s.close();
			return b;
		}
	
	static int loadActStockGC(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		String sql = "SELECT ActStockGC FROM OpcionesStock";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int b = rs.getInt("ActStockGC");
		s.close();
		return b;
	}
	
	static int loadActStockNCC(DbSession ed) throws SQLException {
		Statement s = DbHelper.getConnection(ed).createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		String sql = "SELECT ActStockNCC FROM OpcionesStock";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int b = rs.getInt("ActStockNCC");
		s.close();
		return b;
	}
	
	static int loadActStockNDC(DbSession ed) throws SQLException {
		Statement s = DbHelper.getConnection(ed).createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		String sql = "SELECT ActStockNDC FROM OpcionesStock";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int b = rs.getInt("ActStockNDC");
		s.close();
		return b;
	}
	
	/**
	 * Single-row read of the default stock-keeping flag in OpcionesStock.
	 */
	static int loadLlevarStockPorDefecto(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		String sql = "SELECT LlevarStockPorDefecto FROM OpcionesStock";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int b = rs.getInt("LlevarStockPorDefecto");
		s.close();
		return b;
	}
	
	/**
	 * Leaves at most one client group marked as default. All flags are cleared, then only the
	 * given group is set; -1 leaves none marked. Both statements share the transaction.
	 */
	public void setPorDefectoEnInfRentab(DbSession ed, int idGrupo)
			throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			DbHelper.execute(ed, "UPDATE GrupoClientes SET porDefectoEnInfRentab=0");
			if (idGrupo != -1)
				DbHelper.execute(ed, "UPDATE GrupoClientes SET porDefectoEnInfRentab=1"
						+ " WHERE id=" + idGrupo);
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Writes every field of op to OpcionesStock with one UPDATE, so op must be fully filled in,
	 * for example from getOpcionesStock.
	 */
	public void saveOpcionesStock(DbSession ed, OpcionesStock op)
			throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE OpcionesStock SET actStockFV=" + op.actStockFV + ", "
				+ "actStockFCV=" + op.actStockFCV + ", "
				+ "actStockGV=" + op.actStockGV + ", "
				+ "actStockBV=" + op.actStockBV + ", "
				+ "actStockNCV=" + op.actStockNCV + ", "
				+ "actStockNDV=" + op.actStockNDV + ", "
				+ "actStockFC=" + op.actStockFC + ", "
				+ "actStockFCC=" + op.actStockFCC + ", "
				+ "actStockGC=" + op.actStockGC + ", "
				+ "actStockNCC=" + op.actStockNCC + ", "
				+ "actStockNDC=" + op.actStockNDC + ", "
				+ "llevarStockPorDefecto=" + op.llevarStockPorDefecto + ", "
				+ "llevarStockConVales=" + op.llevarStockConVales + ", "
				+ "codRapidoVStock=" + op.codRapidoVStock + ", "
				+ "valesConFechaDocRel=" + op.valesConFechaDocRel;
			DbHelper.execute(ed, sql);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Reads the whole OpcionesStock row. It mirrors saveOpcionesStock field for field, so a read,
	 * edit and save round trip keeps every value.
	 */
	public OpcionesStock getOpcionesStock(DbSession ed) throws AppException {
		OpcionesStock op;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			String sql = "SELECT * FROM OpcionesStock";
			Statement s = DbHelper.createStatement(ed);
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			op = new OpcionesStock();
			op.actStockFV = rs.getInt("actStockFV");
			op.actStockFCV = rs.getInt("actStockFCV");
			op.actStockGV = rs.getInt("actStockGV");
			op.actStockBV = rs.getInt("actStockBV");
			op.actStockNCV = rs.getInt("actStockNCV");
			op.actStockNDV = rs.getInt("actStockNDV");
			op.actStockFC = rs.getInt("actStockFC");
			op.actStockFCC = rs.getInt("actStockFCC");
			op.actStockGC = rs.getInt("actStockGC");
			op.actStockNCC = rs.getInt("actStockNCC");
			op.actStockNDC = rs.getInt("actStockNDC");
			op.llevarStockPorDefecto = rs.getInt("llevarStockPorDefecto");
			op.llevarStockConVales = rs.getInt("llevarStockConVales");
			op.valesConFechaDocRel = rs.getInt("valesConFechaDocRel");
			op.codRapidoVStock = rs.getInt("codRapidoVStock");
			s.close();
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return op;
	}
	
	/**
	 * Returns the report options built by loadOpcionesInforme.
	 */
	public OpcionesInforme getOpcionesInforme(DbSession ed) throws AppException {
		OpcionesInforme v;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			v = loadOpcionesInforme(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return v;
	}
	
		/**
		 * Reads the first OpcionesInf row into an OpcionesInforme. saveOpcionesInforme writes the
		 * same seven columns.
		 */
		static OpcionesInforme loadOpcionesInforme(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			ResultSet rs = s.executeQuery("SELECT * FROM OpcionesInf");
			rs.next();
			OpcionesInforme v = new OpcionesInforme();
			v.porteLetra = rs.getInt("PorteLetra");
			v.usarLogo = rs.getInt("UsarLogo");
			v.nDecMinVistosCant = rs.getInt("NDecMinVistosCant");
			v.nDecMinVistosPrec = rs.getInt("NDecMinVistosPrec");
			v.intercalarTonalidades = rs.getInt("IntercalarTonalidades");
			v.alinearCeldasADerecha = rs.getInt("AlinearCeldasADerecha");
			v.cabecerasBlancas = rs.getInt("CabecerasBlancas");
			s.close();
			return v;
		}

		/**
		 * Report options go to OpcionesInf, and the number format and both background colors go to
		 * Valores, all in one transaction. colorFondo and colorFondo2 must each have at least
		 * three elements (red, green, blue). Otherwise get(2) throws before the second UPDATE runs
		 * and nothing is committed.
		 */
		public void saveOpcionesInforme(DbSession ed, OpcionesInforme opciones,
				int indexConPuntoYGuion, Vector colorFondo, Vector colorFondo2)
			throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE OpcionesInf"
				+ " SET PorteLetra=" + opciones.porteLetra + ","
				+ " UsarLogo=" + opciones.usarLogo + ","
				+ " NDecMinVistosCant=" + opciones.nDecMinVistosCant + ","
				+ " NDecMinVistosPrec=" + opciones.nDecMinVistosPrec + ","
				+ " IntercalarTonalidades=" + opciones.intercalarTonalidades + ","
				+ " AlinearCeldasADerecha=" + opciones.alinearCeldasADerecha + ","
				+ "CabecerasBlancas=" + opciones.cabecerasBlancas;
			DbHelper.execute(ed, sql);
			
			sql = "UPDATE Valores"
				+ " SET conPuntoYGuion=" + indexConPuntoYGuion + ","
				+ " colorFondoRojo=" + colorFondo.get(0) + ","
				+ " colorFondoVerde=" + colorFondo.get(1) + ","
				+ " colorFondoAzul=" + colorFondo.get(2) + ","
				+ " colorFondo2Rojo=" + colorFondo2.get(0) + ","
				+ " colorFondo2Verde=" + colorFondo2.get(1) + ","
				+ " colorFondo2Azul=" + colorFondo2.get(2);
			DbHelper.execute(ed, sql);
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
		/**
		 * Returns the DTsEnMayusculas flag written by setDTsEnMayusculas.
		 */
		public int getDTsEnMayusculas(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				b = loadDTsEnMayusculas(ed);
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
		
		/**
		 * Single-row read of Valores.DTsEnMayusculas.
		 */
		static int loadDTsEnMayusculas(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String sql = "SELECT DTsEnMayusculas FROM Valores";
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			int b = rs.getInt("DTsEnMayusculas");
			s.close();
			return b;
		}
		
	public void setDTsEnMayusculas(DbSession ed, int dtsEnMayusculas) throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			
			DbHelper.execute(ed, "UPDATE Valores SET DTsEnMayusculas=" + dtsEnMayusculas);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * The city is escaped before it is placed inside single quotes. getCiudadEmision returns the
	 * stored text.
	 */
	public void setCiudadEmision(DbSession ed, String ciudad) throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			ciudad = Util.escape(ciudad);
			
			String sql = "UPDATE Valores SET CiudadEmision='" + ciudad + "'";
			DbHelper.execute(ed, sql);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Reads the city inline, with no static helper. A NULL column comes back as null from
	 * getString.
	 */
	public String getCiudadEmision(DbSession ed) throws AppException {
		String ciudad;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			Statement s = DbHelper.createStatement(ed);
			String sql = "SELECT CiudadEmision FROM Valores";
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			ciudad = rs.getString("CiudadEmision");
			s.close();
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return ciudad;
	}
	
	/**
	 * Returns the quotation validity days, which saveOpcionesCotizacion writes.
	 */
	public int getDiasValidezCot(DbSession ed) throws AppException {
		int n;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			Statement s = DbHelper.createStatement(ed);
			String sql = "SELECT DiasValidezCot FROM Valores";
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			n = rs.getInt("DiasValidezCot");
			s.close();
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return n;
	}
	
	/**
	 * Returns the first CartaP folio stored by setIniFolioCartaP.
	 */
	public int getIniFolioCartaP(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			b = loadIniFolioCartaP(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadIniFolioCartaP(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String sql = "SELECT IniFolioCartaP FROM Valores";
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			int folio = rs.getInt("IniFolioCartaP");
			s.close();
			return folio;
		}
		
	/**
	 * Stores the starting folio exactly as given, with no range check.
	 */
	public void setIniFolioCartaP(DbSession ed, int folio) throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			
			DbHelper.execute(ed, "UPDATE Valores"
				+ " SET IniFolioCartaP=" + folio);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	public int getIncFolioCartaP(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			b = loadIncFolioCartaP(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadIncFolioCartaP(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String sql = "SELECT IncFolioCartaP FROM Valores";
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			int inc = rs.getInt("IncFolioCartaP");
			s.close();
			return inc;
		}
		
	/**
	 * Stores the CartaP folio increment exactly as given.
	 */
	public void setIncFolioCartaP(DbSession ed, int inc) throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			
			DbHelper.execute(ed, "UPDATE Valores"
				+ " SET IncFolioCartaP=" + inc);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	// Cotizaciones
	public int getIniFolioCot(DbSession ed) throws AppException {
		// Returns the quotation starting folio, which saveOpcionesCotizacion writes.
		int v;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			v = loadIniFolioCot(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return v;
	}
	
		static int loadIniFolioCot(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT IniFolioCot FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int v = rs.getInt("IniFolioCot");
			s.close();
			return v;
		}
		
	/**
	 * Saves all quotation options with one UPDATE on Valores. The parameters opcionTipoMoneda and
	 * confirmarTipoMoneda go to the columns ending in Cot.
	 */
	public void saveOpcionesCotizacion(DbSession ed, int iniFolioCot,
			int incFolioCot, int diasValidezCot, int tipoFormatoCot,
			int modParcialCot, int usarNRevisionCot,
			int conDetalleExtendido, int opcionTipoMoneda,
			int confirmarTipoMoneda, int cotConOC)
		throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores"
				+ " SET IniFolioCot=" + iniFolioCot + ","
				+ " incFolioCot=" + incFolioCot + ","
				+ " DiasValidezCot=" + diasValidezCot + ","
				+ " tipoFormatoCot=" + tipoFormatoCot + ","
				+ " modParcialCot=" + modParcialCot + ","
				+ " usarNRevisionCot=" + usarNRevisionCot + ","
				+ " conDetalleExtendido=" + conDetalleExtendido + ","
				+ " opcionTipoMonedaCot=" + opcionTipoMoneda + ","
				+ " confirmarTipoMonedaCot=" + confirmarTipoMoneda + ","
				+ " cotConOC=" + cotConOC;
			DbHelper.execute(ed, sql);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
		/**
		 * Returns the quotation folio increment, which saveOpcionesCotizacion writes as
		 * incFolioCot.
		 */
		public int getIncFolioCot(DbSession ed) throws AppException {
			int v;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				v = loadIncFolioCot(ed);
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return v;
		}
		
		static int loadIncFolioCot(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT IncFolioCot FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int v = rs.getInt("IncFolioCot");
			s.close();
			return v;
		}
	
	// Órdenes de Servicio
	public int getIniFolioOTBis(DbSession ed) throws AppException {
		// Same steps as getIniFolioOT, so both return the same IniFolioOT value.
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			b = loadIniFolioOT(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadIniFolioOT(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT IniFolioOT FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int ini = rs.getInt("IniFolioOT");
			s.close();
			return ini;
		}
		
	/**
	 * Stores IniFolioOT, the value read by getIniFolioOT and getIniFolioOTBis.
	 */
	public void setIniFolioOT(DbSession ed, int folio) throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			
			DbHelper.execute(ed, "UPDATE Valores"
				+ " SET IniFolioOT=" + folio);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
		public int getTipoFormatoCot(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				b = loadTipoFormatoCot(ed);
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
		
		static int loadTipoFormatoCot(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT TipoFormatoCot FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int tipo = rs.getInt("TipoFormatoCot");
			s.close();
			return tipo;
		}
		
		public int getModParcialCot(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				b = loadModParcialCot(ed);
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
		
		static int loadModParcialCot(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT ModParcialCot FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int b = rs.getInt("ModParcialCot");
			s.close();
			return b;
		}
		
		/**
		 * Returns the partial-modification flag for purchase orders, also read into
		 * OpcionesOC.modParcial.
		 */
		public int getModParcialOC(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);

				b = loadModParcialOC(ed);
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
		
		/**
		 * Called by loadOpcionesOC while that method's own ResultSet is still open.
		 */
		static int loadModParcialOC(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT ModParcialOC FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int b = rs.getInt("ModParcialOC");
			s.close();
			return b;
		}
	
		static int loadUsarNRevisionOC(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT usarNRevisionOC FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int b = rs.getInt("usarNRevisionOC");
			s.close();
			return b;
		}
	
		static int loadUsarNRevisionCot(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT usarNRevisionCot FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int b = rs.getInt("usarNRevisionCot");
			s.close();
			return b;
		}
		
		/**
		 * Single-row loaders for the OC and OD folio settings. saveOpcionesOC writes iniFolioOC
		 * and incFolioOC.
		 */
		static int loadIniFolioOC(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String sql = "SELECT IniFolioOC FROM Valores";
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			int folio = rs.getInt("IniFolioOC");
			s.close();
			return folio;
		}
		
		static int loadIncFolioOC(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String sql = "SELECT IncFolioOC FROM Valores";
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			int inc = rs.getInt("IncFolioOC");
			s.close();
			return inc;
		}
		
		static int loadIniFolioOD(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String sql = "SELECT IniFolioOD FROM Valores";
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			int b = rs.getInt("IniFolioOD");
			s.close();
			return b;
		}
	
		// NVs
		public int getIniFolioNV(DbSession ed) throws AppException {
			// Returns the sales-note starting folio, which saveOpcionesNV writes.
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				b = loadIniFolioNV(ed);
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
		
			static int loadIniFolioNV(DbSession ed) throws SQLException {
				Statement s = DbHelper.createStatement(ed);
				String query = "SELECT IniFolioNV FROM Valores";
				ResultSet rs = s.executeQuery(query);
				rs.next();
				int b = rs.getInt("IniFolioNV");
				s.close();
				return b;
			}
			
		/**
		 * Returns the sales-note folio increment, which saveOpcionesNV writes as IncFolioNV.
		 */
		public int getIncFolioNV(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				b = loadIncFolioNV(ed);
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
		
			static int loadIncFolioNV(DbSession ed) throws SQLException {
				Statement s = DbHelper.createStatement(ed);
				String query = "SELECT IncFolioNV FROM Valores";
				ResultSet rs = s.executeQuery(query);
				rs.next();
				int b = rs.getInt("IncFolioNV");
				s.close();
				return b;
			}
			
		// Otras OT
		public int getIniFolioOTTA(DbSession ed) throws AppException {
			// Returns the OTTA starting folio, which saveOpcionesOTTA writes.
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				b = loadIniFolioOTTA(ed);
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
		
			static int loadIniFolioOTTA(DbSession ed) throws SQLException {
				Statement s = DbHelper.createStatement(ed);
				String query = "SELECT iniFolioOTTA FROM Valores";
				ResultSet rs = s.executeQuery(query);
				rs.next();
				int b = rs.getInt("iniFolioOTTA");
				s.close();
				return b;
			}
	
			// Opciones NVs
			public int getOpcionImprimirNVSinValores(DbSession ed) throws AppException {
				// Returns the print-without-values option, which saveOpcionesNV writes from
				// opImpSinValoresNV.
				int b;
				try {
					DbHelper.openRead(ed);
					Permisos.verificar(ed, 0);
					b = loadOpcionImprimirNVSinValores(ed);
					DbHelper.close(ed);
				}
				catch (Exception e) { throw DbHelper.wrap(ed, e); }
				return b;
			}
			
				static int loadOpcionImprimirNVSinValores(DbSession ed) throws SQLException {
					Statement s = DbHelper.createStatement(ed);
					String query = "SELECT opcionImprimirNVSinValores FROM Valores";
					ResultSet rs = s.executeQuery(query);
					rs.next();
					int b = rs.getInt("opcionImprimirNVSinValores");
					s.close();
					return b;
				}
				
	/**
	 * Stores both daily-cash flags with one UPDATE inside a transaction. getRestarGastosEFEnCajaD
	 * and getListarDTEnCajaD read them back.
	 */
	public void setRestarYListarDTEnCajaD(DbSession ed,
			int restarGastosEFEnCajaD, int listarDTEnCajaD) throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores"
				+ " SET restarGastosEFEnCajaD=" + restarGastosEFEnCajaD + ", "
				+ "listarDTEnCajaD=" + listarDTEnCajaD;
			DbHelper.execute(ed, sql);
			
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	public int getRestarGastosEFEnCajaD(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			b = loadRestarGastosEFEnCajaD(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
	/**
	 * Single value through DbHelper.queryInt, in the caller's session.
	 */
	static int loadRestarGastosEFEnCajaD(DbSession ed) throws SQLException {
		String sql = "SELECT restarGastosEFEnCajaD FROM Valores";
		return DbHelper.queryInt(ed, sql);
	}
	
	public int getListarDTEnCajaD(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			b = loadListarDTEnCajaD(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
	static int loadListarDTEnCajaD(DbSession ed) throws SQLException {
		return DbHelper.queryInt(ed, "SELECT listarDTEnCajaD FROM Valores");
	}
	
	/**
	 * Control sequence that starts the printer's code set (CodImp.codigosIni) for printing the
	 * daily cash: the printer is the first one, as in the session data; empty when it has no code
	 * set.
	 */
	static String getCode(DbSession ed) throws SQLException {
		// With no printers the result is an empty string, the same as for a printer without a code
		// set.
		Vector v = PrinterDao.queryPrinters(ed);
		if (v.size() == 0) return "";
		CodImp codImp = ((Printer)v.get(0)).codImp;
		return codImp == null ? "" : codImp.codigosIni;
	}
	
	/**
	 * Saves the sales-note options and rebuilds the set of employees who receive forced
	 * notifications, in one transaction.
	 */
	public void saveOpcionesNV(DbSession ed, int iniFolioNV, int incFolioNV,
			int confirmarCPNV, int indicarFechaEntNV, int opImpSinValoresNV,
			int opTipoMonedaNV, int confirmarTipoMonedaNV,
			int imprimirComoTicketNV, Vector empleados,
			int opcionImprimirNVConUbic, int omitirClienteNV,
			int confCCostoNV, int indicarCCostoNV, int avisarFaltaStockNV)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores SET iniFolioNV=" + iniFolioNV
				+ ", IncFolioNV=" + incFolioNV
				+ ", confirmarCPNV=" + confirmarCPNV
				+ ", indicarFechaEntNV=" + indicarFechaEntNV
				+ ", opcionImprimirNVSinValores=" + opImpSinValoresNV
				+ ", opcionTipoMonedaNV=" + opTipoMonedaNV
				+ ", confirmarTipoMonedaNV=" + confirmarTipoMonedaNV
				+ ", imprimirComoTicketNV=" + imprimirComoTicketNV
				+ ", opcionImpNVConUbic=" + opcionImprimirNVConUbic
				+ ", omitirClienteNV=" + omitirClienteNV
				+ ", confCCostoNV=" + confCCostoNV
				+ ", indicarCCostoNV=" + indicarCCostoNV
				+ ", avisarFaltaStockNV=" + avisarFaltaStockNV;
			DbHelper.execute(ed, sql);
			
			// Empleados a quienes se envían los avisos
			sql = "UPDATE Empleado SET notifNVForzada=0";
			// Uses the same clear-then-set pattern as saveConfigGuias: after commit, exactly the
			// ids in empleados have notifNVForzada=1. Every element must be an Integer.
			DbHelper.execute(ed, sql);
			for (int i=0; i<empleados.size(); i++) {
				int idEmpleado = ((Integer)empleados.get(i)).intValue();
				sql = "UPDATE Empleado SET notifNVForzada=1"
					+ " WHERE id=" + idEmpleado;
				DbHelper.execute(ed, sql);
			}
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Returns a HashMap with two Integer entries keyed by their column names. setCodigoCCOrden
	 * writes both columns.
	 */
	public HashMap getOrdenCC(DbSession ed) throws AppException {
		HashMap h;
		try {
			DbHelper.openRead(ed);
			
			h = new HashMap();
			Statement s = DbHelper.createStatement(ed);
			ResultSet rs = s.executeQuery("SELECT"
				+ " * FROM Valores");
			rs.next();
			h.put("codigoCCObligatorio", Integer.valueOf(rs.getInt("codigoCCObligatorio")));
			h.put("ordenarCCPorCodigo", Integer.valueOf(rs.getInt("ordenarCCPorCodigo")));
			s.close();
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return h;
	}
	
	/**
	 * Returns only ordenarCCPorCodigo, through loadOrdenarCCPorCodigo.
	 */
	public int getOrdenarCCPorCodigo(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			b = loadOrdenarCCPorCodigo(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
	static int loadOrdenarCCPorCodigo(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		ResultSet rs = s.executeQuery("SELECT ordenarCCPorCodigo FROM Valores");
		rs.next();
		int b = rs.getInt("ordenarCCPorCodigo");
		s.close();
		return b;
	}
	
	/**
	 * Writes both cost-center settings with one UPDATE in a write session.
	 */
	public void setCodigoCCOrden(DbSession ed, int codigoCCObligatorio, int ordenarCCPorCodigo) throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			String sql = "UPDATE Valores SET"
				+ " codigoCCObligatorio=" + codigoCCObligatorio + ","
				+ " ordenarCCPorCodigo=" + ordenarCCPorCodigo;
			DbHelper.execute(ed, sql);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Returns the list-price margin type as text, which saveTiposMargen changes through
	 * applyTipoFactorLP.
	 */
	public String getTipoFactorLP(DbSession ed) throws AppException {
		String v;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			v = loadTipoFactorLP(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return v;
	}
	
		static String loadTipoFactorLP(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT TipoFactorLP FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			String v = rs.getString("TipoFactorLP");
			s.close();
			return v;
		}
		
	/**
	 * Changes the list-price margin type, then recomputes prices. It runs inside saveTiposMargen's
	 * transaction and expects nuevoTipo to be escaped already.
	 */
	static void applyTipoFactorLP(DbSession ed, String nuevoTipo,
			boolean recalculo) throws SQLException, AppException
	{
		String actualTipo = loadTipoFactorLP(ed);
		// Returns before any write when the type has not changed, so no price recalculation
		// happens either.
		if (actualTipo.equals(nuevoTipo)) return;
		
		String sql = "UPDATE Valores SET TipoFactorLP='" + nuevoTipo + "'";
		DbHelper.execute(ed, sql);
		
		if (recalculo) {
			// Avisar que no se puede cambiar en caso de que ya haya
			// un margen mayor o igual a 100% si se cambia a 'D'
			if (nuevoTipo.equals("D")) {
				// Only a switch to "D" with recalculo is checked. TOP 1 fetches a single example
				// row with a margin of 100 or more, and any such row blocks the change.
				sql = "SELECT TOP 1 a.tipo, a.nombre, b.margen"
					+ " FROM ListaPrecios a, DetalleLP b"
					+ " WHERE a.id=b.idListaPrecios"
					+ " AND b.margen>=100";
				DataTable tabla = DbHelper.queryTable(ed,sql);
				if (tabla.rowCount() > 0) {
					int tipo = tabla.getInt(0, 0);
					String nombre = "" + tabla.getValue(0, 1);
					BigDecimal margen = tabla.getBigDecimal(0, 2);
					String m = "margen de " + Util.formatear(margen) + "% en"
						+ " Lista de precios ";
					String tip;
					// PriceList.TIPO_GLOBAL is described as global; any other list type is
					// described as parcial.
					if (tipo == PriceList.TIPO_GLOBAL)
						tip = m + "global ";
					else tip = m + "parcial ";
					tip += "'" + nombre + "'";
					// The UPDATE above has already run, but throwing here means the caller's
					// commit is never reached. The message ends with an example such as Lista de
					// precios parcial 'Mayorista'.
					throw new AppException("No se puede modificar el"
						+ " tipo de margen en listas de precios"
						+ "\n"
						+ "porque hay uno o m\u00e1s m\u00e1rgenes mayores o iguales"
						+ " a 100."
						+ "\n"
						+ "Por ejemplo, " + tip);
				}
			}
			
			// With recalculo every price is recomputed. Without it, recalcPricesForProducts runs
			// with -1 and null.
			PriceListService.recalcAllPrices(ed);
		}
		else PriceListService.recalcPricesForProducts(ed, -1, null);
	}
	
	/**
	 * Returns the report margin type that saveTiposMargen stores.
	 */
	public String getTipoMargenInf(DbSession ed) throws AppException {
		String v;
		try {
			DbHelper.openWrite(ed);
			v = DbHelper.queryString(ed, "SELECT tipoMargenInf FROM Valores");
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return v;
	}
	
		static String loadTipoMargenInf(DbSession ed) throws SQLException {
			String sql = "SELECT tipoMargenInf FROM Valores";
			return DbHelper.queryString(ed, sql);
		}
		
	/**
	 * Returns the quantity-weighting factor type that setTipoFactorPondPXC changes.
	 */
	public String getTipoFactorPondPXC(DbSession ed) throws AppException {
		String v;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			v = loadTipoFactorPondPXC(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return v;
	}
	
		static String loadTipoFactorPondPXC(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT TipoFactorPondPXC FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			String v = rs.getString("TipoFactorPondPXC");
			s.close();
			return v;
		}
		
	/**
	 * Changes the quantity-weighting factor type and replaces every stored factor with its
	 * inverse. It does nothing when the type is unchanged.
	 */
	static void setTipoFactorPondPXC(DbSession ed, String nuevoTipo) throws SQLException
	{
		String actualTipo = loadTipoFactorPondPXC(ed);
		if (actualTipo.equals(nuevoTipo)) return;
		
		String sql = "UPDATE Valores SET TipoFactorPondPXC='" + nuevoTipo + "'";
		DbHelper.execute(ed, sql);
		
		// Al cambiar el tipo, cada factor se reemplaza por su inverso
		Statement s2 = DbHelper.getConnection(ed).createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		sql = "SELECT IdPondPXC, CantidadMin, Factor FROM DetallePondPXC";
		ResultSet rs = s2.executeQuery(sql);
		while (rs.next()) {
			int id = rs.getInt("IdPondPXC");
			BigDecimal cantidadMin = rs.getBigDecimal("CantidadMin");
			BigDecimal factor = rs.getBigDecimal("Factor");
			// Divides 1 by the factor at scale 4 with rounding mode 4, which is
			// BigDecimal.ROUND_HALF_UP. A factor of 1.25 becomes 0.8000 and a factor of 3 becomes
			// 0.3333. A zero factor makes divide throw ArithmeticException, which ends the loop
			// before the caller commits.
			BigDecimal factor2 = new BigDecimal("1").divide(factor,
					4,
					4);
			factor2 = Util.redondear(factor2, 4);
			// Each row is matched on IdPondPXC plus CantidadMin, the same pair just read, so each
			// UPDATE touches only that row. s2 is scroll-insensitive, so the rows it is reading
			// are not expected to reflect these updates.
			sql = "UPDATE DetallePondPXC SET Factor=" + factor2
				+ " WHERE IdPondPXC=" + id
				+ " AND CantidadMin=" + cantidadMin;
			DbHelper.execute(ed, sql);
		}
		s2.close();
	}
	
	/**
	 * Escapes the three types, then applies the list-price type, which may throw and so block
	 * everything. Next it applies the PXC type and finally the report margin type, all in one
	 * transaction.
	 */
	public void saveTiposMargen(DbSession ed, String tipoFactorLP,
			String tipoFactorPondPXC, String tipoMargenInf, boolean recalculo)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			tipoFactorLP = Util.escape(tipoFactorLP);
			tipoFactorPondPXC = Util.escape(tipoFactorPondPXC);
			tipoMargenInf = Util.escape(tipoMargenInf);
			
			applyTipoFactorLP(ed, tipoFactorLP, recalculo);
			setTipoFactorPondPXC(ed, tipoFactorPondPXC);
			
			String sql = "UPDATE Valores SET tipoMargenInf='"
				+ tipoMargenInf + "'";
			DbHelper.execute(ed, sql);
			
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
		/**
		 * Returns the price calculation type that savePrecios stores as TipoPrecios.
		 */
		public int getTipoPrecios(DbSession ed) throws AppException {
			int fv;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				fv = loadTipoPrecios(ed);
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return fv;
		}
		
		static int loadTipoPrecios(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT TipoPrecios FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int tipo = rs.getInt("TipoPrecios");
			s.close();
			return tipo;
		}
	
	/**
	 * Returns the default account type for cash payments, which savePagosCompra writes.
	 */
	public int getTipoCuentaPagosEFPorDefecto(DbSession ed) throws AppException {
		int a;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			a = loadTipoCuentaPagosEFPorDefecto(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return a;
	}
	
		static int loadTipoCuentaPagosEFPorDefecto(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String sql = "SELECT TipoCuentaPagosEFPorDefecto FROM Valores";
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			int a = rs.getInt("TipoCuentaPagosEFPorDefecto");
			s.close();
			return a;
		}
		
	/**
	 * Returns the second price type that savePrecios stores as tipoPreciosF.
	 */
	public int getTipoPreciosF(DbSession ed) throws AppException {
		int fv;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			fv = loadTipoPreciosF(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return fv;
	}
	
		static int loadTipoPreciosF(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			ResultSet rs = s.executeQuery("SELECT TipoPreciosF FROM Valores");
			rs.next();
			int tipo = rs.getInt("TipoPreciosF");
			s.close();
			return tipo;
		}
	
		/**
		 * Returns the number of decimals for calculated prices, which savePrecios writes.
		 */
		public int getNDecPreciosCalculados(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				b = loadNDecPreciosCalculados(ed);
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
		
		static int loadNDecPreciosCalculados(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String sql = "SELECT NDecPreciosCalculados FROM Valores";
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			int b = rs.getInt("NDecPreciosCalculados");
			s.close();
			return b;
		}
		
	/**
	 * Collects the price settings into one CompanySettings from a single query: calculation type,
	 * both factor types, decimals and VAT rate.
	 */
	static CompanySettings loadConfigPrecios(DbSession ed) throws SQLException
	{
		Statement s = DbHelper.createStatement(ed);
		String sql = "SELECT tipoPrecios, tipoFactorLP, tipoFactorPondPXC,"
			+ " NDecPreciosCalculados, porcIva FROM Valores";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		CompanySettings vm = new CompanySettings();
		vm.tipoCalculo = rs.getInt("tipoPrecios");
		vm.tipoFactor = rs.getString("tipoFactorLP");
		vm.tipoFactorPondPXC = rs.getString("tipoFactorPondPXC");
		vm.decimales = rs.getInt("NDecPreciosCalculados");
		vm.porcIva = rs.getBigDecimal("porcIva");
		s.close();
		return vm;
	}
	
	/**
	 * Stores the price types and decimals, then recalculates list prices with -1 in the same
	 * transaction, so the new settings and the new prices commit together.
	 */
	public void savePrecios(DbSession ed, int fc, int fv, int nDecTotal)
			throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores"
				+ " SET TipoPrecios=" + fc + ","
				+ " tipoPreciosF=" + fv;
			DbHelper.execute(ed, sql);
			sql = "UPDATE Valores"
				+ " SET NDecPreciosCalculados=" + nDecTotal;
			DbHelper.execute(ed, sql);
			
			PriceListService.recalcListPrices(ed, -1);
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Returns the default invoice type that saveOpcionesFactura writes.
	 */
	public int getTipoFacturaPorDefecto(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			b = loadTipoFacturaPorDefecto(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadTipoFacturaPorDefecto(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT TipoFacturaPorDefecto FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int b = rs.getInt("TipoFacturaPorDefecto");
			s.close();
			return b;
		}
		
	/**
	 * Returns the default credit-note type that saveOpcionesFactura writes.
	 */
	public int getTipoNotaCreditoPD(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			b = loadTipoNotaCreditoPD(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadTipoNotaCreditoPD(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String sql = "SELECT tipoNotaCreditoPD FROM Valores";
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			int b = rs.getInt("tipoNotaCreditoPD");
			s.close();
			return b;
		}
		
	/**
	 * Returns the default debit-note type that saveOpcionesFactura writes.
	 */
	public int getTipoNotaDebitoPD(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			b = loadTipoNotaDebitoPD(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadTipoNotaDebitoPD(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String sql = "SELECT tipoNotaDebitoPD FROM Valores";
			ResultSet rs = s.executeQuery(sql);
			rs.next();
			int b = rs.getInt("tipoNotaDebitoPD");
			s.close();
			return b;
		}
		
	/**
	 * Returns the default guide type, which saveConfigGuias writes from tipoDocRef.
	 */
	public int getTipoGuiaPorDefecto(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			b = loadTipoGuiaPorDefecto(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadTipoGuiaPorDefecto(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT TipoGuiaPorDefecto FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int b = rs.getInt("TipoGuiaPorDefecto");
			s.close();
			return b;
		}
		
	/**
	 * Returns the registrarCostoF flag through loadRegistrarCostoF.
	 */
	public int getRegistrarCostoF(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			b = loadRegistrarCostoF(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadRegistrarCostoF(DbSession ed) throws SQLException {
			Statement s = DbHelper.getConnection(ed).createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			String query = "SELECT registrarCostoF FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int b = rs.getInt("registrarCostoF");
			s.close();
			return b;
		}
		
	/**
	 * Saves the invoice options with one UPDATE. Some parameters go to columns with other names:
	 * confImpF to confirmarCPFV, modVentaC_F to modalidadCantYProdF, indicarReceptorFV to
	 * accesoFVReceptor. getPropiedadesFactura reads them under the column names.
	 */
	public void saveOpcionesFactura(DbSession ed, int tipoFacturaPD,
			int confImpF, int indicarCanalVentaF, int confirmarCanalVentaF,
			int indexCampoCodigoRapidoFV,
			int mostrarAvisoSinStockEnPasoDetallesF, int pedirProductoPrimeroFV,
			int mostrarPreciosAlBuscarPOSF, int modVentaC_F,
			int avisarAlTerminarSinPagoFV,
			int tipoNotaCreditoPD, int tipoNotaDebitoPD,
			int indexCampoCodigoRapidoNCDV, int pedirProductoPrimeroNCDV,
			int indicarReceptorFV, int despachoF,
			int factGNDesc, int factGAgrupDistPrec, int factGAgrupDistDesc,
			int nCopiasN)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores"
				+ " SET TipoFacturaPorDefecto=" + tipoFacturaPD + ","
				+ " confirmarCPFV=" + confImpF + ","
				+ " indicarCanalVentaF=" + indicarCanalVentaF + ","
				+ " confirmarCanalVentaF=" + confirmarCanalVentaF + ","
				+ " campoCodigoRapidoFV=" + indexCampoCodigoRapidoFV + ","
				+ " mostrarAvisoSinStockEnPasoDetallesF=" + mostrarAvisoSinStockEnPasoDetallesF + ","
				+ " pedirProductoPrimeroFV=" + pedirProductoPrimeroFV + ","
				+ " mostrarPreciosAlBuscarPOSF=" + mostrarPreciosAlBuscarPOSF + ","
				+ " modalidadCantYProdF=" + modVentaC_F + ","
				+ " avisarAlTerminarSinPagoFV=" + avisarAlTerminarSinPagoFV + ","
				+ " tipoNotaCreditoPD=" + tipoNotaCreditoPD + ","
				+ " tipoNotaDebitoPD=" + tipoNotaDebitoPD + ","
				+ " campoCodigoRapidoNCDV=" + indexCampoCodigoRapidoNCDV + ","
				+ " pedirProductoPrimeroNCDV=" + pedirProductoPrimeroNCDV + ","
				+ " accesoFVReceptor=" + indicarReceptorFV + ","
				+ " despachoF=" + despachoF + ","
				+ " factGNDesc=" + factGNDesc + ","
				+ " factGAgrupDistPrec=" + factGAgrupDistPrec + ","
				+ " factGAgrupDistDesc=" + factGAgrupDistDesc + ","
				+ " nCopiasN=" + nCopiasN;
			DbHelper.execute(ed, sql);
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
		/**
		 * Returns the OmitirClienteBV flag that saveOpcionesBoleta writes.
		 */
		public int getOmitirClienteBV(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				Statement s = DbHelper.getConnection(ed).createStatement(
						ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				String query = "SELECT OmitirClienteBV FROM Valores";
				ResultSet rs = s.executeQuery(query);
				rs.next();
				b = rs.getInt("OmitirClienteBV");
				s.close();
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
		
		/**
		 * Returns the SaltarseClienteBV flag that saveOpcionesBoleta writes.
		 */
		public int getSaltarseClienteBV(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				Statement s = DbHelper.getConnection(ed).createStatement(
						ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				String query = "SELECT SaltarseClienteBV FROM Valores";
				ResultSet rs = s.executeQuery(query);
				rs.next();
				b = rs.getInt("SaltarseClienteBV");
				s.close();
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
		
		/**
		 * Returns the default receipt type that saveOpcionesBoleta writes.
		 */
		public int getTipoBoletaPorDefecto(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				Statement s = DbHelper.getConnection(ed).createStatement(
						ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				String query = "SELECT tipoBoletaPorDefecto FROM Valores";
				ResultSet rs = s.executeQuery(query);
				rs.next();
				b = rs.getInt("tipoBoletaPorDefecto");
				s.close();
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}

		/**
		 * Saves the receipt options with one UPDATE inside a transaction. confImpF is stored as
		 * confirmarCPBV, and modVentaC_F as modalidadCantYProdB.
		 */
		public void saveOpcionesBoleta(DbSession ed,
				int omitirClienteBV, int saltarseClienteBV, int tipoBoletaPorDefecto,
				int confImpF, int indicarCanalVentaB, int confirmarCanalVentaB,
				int indexCampoCodigoRapidoBV,
				int mostrarAvisoSinStockEnPasoDetallesB,
				int pedirProductoPrimeroBV,
				int mostrarPreciosAlBuscarPOSB, int modVentaC_F,
				int avisarAlTerminarSinPagoBV, int imprimirComoTicketBV)
			throws AppException
		{
			try {
				DbHelper.openTransaction(ed);
				Permisos.verificar(ed, 0);
				
				String sql = "UPDATE Valores"
					+ " SET omitirClienteBV=" + omitirClienteBV + ","
					+ " saltarseClienteBV=" + saltarseClienteBV + ","
					+ " tipoBoletaPorDefecto=" + tipoBoletaPorDefecto + ","
					+ " confirmarCPBV=" + confImpF + ","
					+ " indicarCanalVentaB=" + indicarCanalVentaB + ","
					+ " confirmarCanalVentaB=" + confirmarCanalVentaB + ","
					+ " campoCodigoRapidoBV=" + indexCampoCodigoRapidoBV + ","
					+ " mostrarAvisoSinStockEnPasoDetallesB=" + mostrarAvisoSinStockEnPasoDetallesB + ","
					+ " pedirProductoPrimeroBV=" + pedirProductoPrimeroBV + ","
					+ " mostrarPreciosAlBuscarPOSB=" + mostrarPreciosAlBuscarPOSB + ","
					+ " modalidadCantYProdB=" + modVentaC_F + ","
					+ " avisarAlTerminarSinPagoBV=" + avisarAlTerminarSinPagoBV + ","
					+ " imprimirComoTicketBV=" + imprimirComoTicketBV;
				DbHelper.execute(ed, sql);
				DbHelper.commit(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
		}
	
	/**
	 * Stores the four client requirement flags. The rut parameter goes to exigirRutCliente, and
	 * getPropiedadesCliente reads them back.
	 */
	public void saveExigenciasCliente(DbSession ed, int rut, int tipo,
			int tipoLE, int nombreLE) throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores"
				+ " SET exigirRutCliente=" + rut + ","
				+ " exigirTipoCliente=" + tipo + ","
				+ " exigirTipoLECliente=" + tipoLE + ","
				+ " exigirNombreLECliente=" + nombreLE;
			DbHelper.execute(ed, sql);
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Stores the product form options, all in columns prefixed opFProd_, with one UPDATE.
	 */
	public void saveOpcionesProducto(DbSession ed, int poderOmitirCodigo,
			int cursorEnDescripcion, int codigoAuto, int codigoAutoIni,
			int poderIndicarCategoria, int categoriaObligatoria)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores"
				+ " SET opFProd_poderOmitirCodigo=" + poderOmitirCodigo + ","
				+ " opFProd_cursorEnDescripcion=" + cursorEnDescripcion + ","
				+ " opFProd_codigoAuto=" + codigoAuto + ","
				+ " opFProd_codigoAutoIni=" + codigoAutoIni + ","
				+ " opFProd_poderIndicarCategoria=" + poderIndicarCategoria + ","
				+ " opFProd_categoriaObligatoria=" + categoriaObligatoria;
			DbHelper.execute(ed, sql);
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Returns the use-last-price flag that saveOpcionesVenta writes.
	 */
	public int getUsarUltimoPrecioV(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			Statement s = DbHelper.getConnection(ed).createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			String query = "SELECT usarUltimoPrecioV FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			b = rs.getInt("usarUltimoPrecioV");
			s.close();
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
	/**
	 * Returns the minimum sales margin as a BigDecimal, keeping its decimals.
	 */
	static BigDecimal loadMinimoMargenVentas(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		ResultSet rs = s.executeQuery("SELECT minimoMargenVentas FROM Valores");
		rs.next();
		BigDecimal m = rs.getBigDecimal("minimoMargenVentas");
		s.close();
		return m;
	}
	
	/**
	 * Saves the sales options and one confirmation time per branch in one transaction. Each
	 * element of infConfFecha must be an IdHora; its hora goes through SqlFormat.horaOrNull and
	 * updates only the branch with that id.
	 */
	public void saveOpcionesVenta(DbSession ed, int usarUltimoPrecioV,
			BigDecimal minimoMargenVentas, int subdividirBotonDescuentoV,
			int vendedorEsQuienRegistra, int colCodigoEnPantallaV,
			Vector infConfFecha)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores"
				+ " SET usarUltimoPrecioV=" + usarUltimoPrecioV + ","
				+ " MinimoMargenVentas=" + minimoMargenVentas + ","
				+ " subdividirBotonDescuentoV=" + subdividirBotonDescuentoV + ","
				+ " vendedorEsQuienRegistra=" + vendedorEsQuienRegistra + ","
				+ " colCodigoEnPantallaV=" + colCodigoEnPantallaV;
			DbHelper.execute(ed, sql);
			
			for (int i=0; i<infConfFecha.size(); i++) {
				IdHora a = (IdHora)infConfFecha.get(i);
				sql = "UPDATE Sucursal"
					+ " SET horaConfFechaEmis=" + SqlFormat.horaOrNull(a.hora)
					+ " WHERE id=" + a.id;
				DbHelper.execute(ed, sql);
			}
			
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Returns the credit settings in a PropertyBag under the keys cuandoMostrarDetalleCredito,
	 * creditoPD and chequesCarteraSonDeudaCredito. All three reads share the session opened here.
	 */
	public PropertyBag getInfoCredito(DbSession ed) throws AppException {
		PropertyBag datos;
		try {
			DbHelper.openRead(ed);
			
			datos = new PropertyBag();
			
			int cuandoMostrarDetalleCredito = loadCuandoMostrarDetalleCredito(ed);
			datos.put("cuandoMostrarDetalleCredito", Integer.valueOf(cuandoMostrarDetalleCredito));
			
			long creditoPD = getCreditoPorDefecto(ed);
			datos.put("creditoPD", Long.valueOf(creditoPD));
			
			int i = readValorEntero(ed, "chequesCarteraSonDeudaCredito");
			datos.put("chequesCarteraSonDeudaCredito", Integer.valueOf(i));
			
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return datos;
	}
	
	/**
	 * datos.check() runs before the SQL is built. The two integer entries are concatenated as
	 * their string form, and creditoPD is read with getLong. The key names match those of
	 * getInfoCredito.
	 */
	public void saveInfoCredito(DbSession ed, PropertyBag datos) throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			datos.check();
			
			String sql = "UPDATE Valores"
				+ " SET cuandoMostrarDetalleCredito=" + datos.get("cuandoMostrarDetalleCredito") + ","
				+ " creditoPorDefecto=" + datos.getLong("creditoPD") + ","
				+ " chequesCarteraSonDeudaCredito=" + datos.get("chequesCarteraSonDeudaCredito");
			DbHelper.execute(ed, sql);
			
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Single-row read, shared by getInfoCredito.
	 */
	static int loadCuandoMostrarDetalleCredito(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		String sql = "SELECT cuandoMostrarDetalleCredito FROM Valores";
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		int a = rs.getInt("cuandoMostrarDetalleCredito");
		s.close();
		return a;
	}
	
	static int loadChequesCarteraSonDeudaCredito(DbSession ed) throws SQLException {
		Statement s = DbHelper.createStatement(ed);
		String query = "SELECT chequesCarteraSonDeudaCredito FROM Valores";
		ResultSet rs = s.executeQuery(query);
		rs.next();
		int v = rs.getInt("chequesCarteraSonDeudaCredito");
		s.close();
		return v;
	}
	
		/**
		 * Returns the OmitirDetallesFCC flag, read inline.
		 */
		public int getOmitirDetallesFCC(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				
				Statement s = DbHelper.createStatement(ed);
				String query = "SELECT OmitirDetallesFCC FROM Valores";
				ResultSet rs = s.executeQuery(query);
				rs.next();
				b = rs.getInt("OmitirDetallesFCC");
				s.close();
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
		
		/**
		 * Returns the OmitirDetallesBHC flag, which saveOpcionesCompra writes.
		 */
		public int getOmitirDetallesBHC(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				Statement s = DbHelper.getConnection(ed).createStatement(
						ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				String query = "SELECT OmitirDetallesBHC FROM Valores";
				ResultSet rs = s.executeQuery(query);
				rs.next();
				b = rs.getInt("OmitirDetallesBHC");
				s.close();
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
	
	/**
	 * Single-row read of the flag that controls cost updates from purchases.
	 */
	static int loadActCostosConCompras(DbSession ed) throws SQLException {
		Statement s = DbHelper.getConnection(ed).createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		String query = "SELECT actCostosConCompras FROM Valores";
		ResultSet rs = s.executeQuery(query);
		rs.next();
		int b = rs.getInt("actCostosConCompras");
		s.close();
		return b;
	}
	
	/**
	 * Saves the purchase options with one UPDATE. getPropiedadesCompra returns most of these
	 * columns, some under other key names.
	 */
	public void saveOpcionesCompra(DbSession ed, int omitirDetallesFC,
			int omitirDetallesNCDC, int omitirDetallesBHC,
			int indicarMC, int confirmarMC, int colCodigoEnPantallaC,
			int confirmarCPC, int ordenarCtaCblePorCod) throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores"
				+ " SET omitirDetallesFC=" + omitirDetallesFC
				+ ", omitirDetallesNCDC=" + omitirDetallesNCDC
				+ ", omitirDetallesBHC=" + omitirDetallesBHC
				+ ", indicarMC=" + indicarMC
				+ ", confirmarMC=" + confirmarMC
				+ ", colCodigoEnPantallaC=" + colCodigoEnPantallaC
				+ ", confirmarCPC=" + confirmarCPC
				+ ", ordenarCtaCblePorCod=" + ordenarCtaCblePorCod;
			DbHelper.execute(ed, sql);
			
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Stores the purchase-payment settings with one UPDATE inside a transaction.
	 */
	public void savePagosCompra(DbSession ed, int iniFolioPagoC,
			int tipoCuentaPagosEFPorDefecto, int imprimirPagoC,
			int nChequeObligC, int nValeVistaObligC)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores"
				+ " SET iniFolioPagoC=" + iniFolioPagoC + ","
				+ " tipoCuentaPagosEFPorDefecto=" +	tipoCuentaPagosEFPorDefecto + ","
				+ " imprimirPagoC=" + imprimirPagoC + ","
				+ " nChequeObligC=" + nChequeObligC + ","
				+ " nValeVistaObligC=" + nValeVistaObligC;
			DbHelper.execute(ed, sql);
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Stores the sale-payment settings. plazaChequeObligV is written to the column
	 * plazaChequeOblig.
	 */
	public void savePagosVenta(DbSession ed, int iniFolioPagoV,
			int imprimirPagoV, int nChequeObligV, int nValeVistaObligV,
			int cuentaChequeObligV, int plazaChequeObligV)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores"
				+ " SET iniFolioPagoV=" + iniFolioPagoV + ","
				+ " imprimirPagoV=" + imprimirPagoV + ","
				+ " nChequeObligV=" + nChequeObligV + ","
				+ " nValeVistaObligV=" + nValeVistaObligV + ","
				+ " cuentaChequeObligV=" + cuentaChequeObligV + ","
				+ " plazaChequeOblig=" + plazaChequeObligV;
			DbHelper.execute(ed, sql);
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
		/**
		 * Returns the quick-code field setting for receipts, which saveOpcionesBoleta writes.
		 */
		public int getCampoCodigoRapidoBV(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				
				Statement s = DbHelper.createStatement(ed);
				String query = "SELECT campoCodigoRapidoBV FROM Valores";
				ResultSet rs = s.executeQuery(query);
				rs.next();
				b = rs.getInt("campoCodigoRapidoBV");
				s.close();
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
	
	/**
	 * Returns the purchase-payment starting folio that savePagosCompra writes.
	 */
	public int getIniFolioPagoC(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			b = loadIniFolioPagoC(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadIniFolioPagoC(DbSession ed) throws SQLException {
			Statement s = DbHelper.getConnection(ed).createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			String query = "SELECT iniFolioPagoC FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int b = rs.getInt("iniFolioPagoC");
			s.close();
			return b;
		}
		
	/**
	 * Returns the print-purchase-payment flag that savePagosCompra writes.
	 */
	public int getImprimirPagoC(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			b = loadImprimirPagoC(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadImprimirPagoC(DbSession ed) throws SQLException {
			Statement s = DbHelper.getConnection(ed).createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			String query = "SELECT imprimirPagoC FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int b = rs.getInt("imprimirPagoC");
			s.close();
			return b;
		}
		
	/**
	 * Returns the print-sale-payment flag that savePagosVenta writes.
	 */
	public int getImprimirPagoV(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			b = loadImprimirPagoV(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadImprimirPagoV(DbSession ed) throws SQLException {
			Statement s = DbHelper.getConnection(ed).createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			String query = "SELECT imprimirPagoV FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int b = rs.getInt("imprimirPagoV");
			s.close();
			return b;
		}
		
	/**
	 * Returns the sale-payment starting folio that savePagosVenta writes.
	 */
	public int getIniFolioPagoV(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			b = loadIniFolioPagoV(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadIniFolioPagoV(DbSession ed) throws SQLException {
			Statement s = DbHelper.getConnection(ed).createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			String query = "SELECT iniFolioPagoV FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int b = rs.getInt("iniFolioPagoV");
			s.close();
			return b;
		}
	
	/**
	 * Stores the country code, which getDatosSesion reads back into DatosSesion.pais.
	 */
	public void setPais(DbSession ed, int pais) throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores"
				+ " SET pais=" + pais;
			DbHelper.execute(ed, sql);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * The signature name is escaped before it is quoted. The printer code id goes through
	 * SqlFormat.idOrNull, and getCodImpGM reads it back.
	 */
	public void saveFirmaGM(DbSession ed, int imprimirGM, String nombreFirmaGM,
			int idCodImpGM) throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			nombreFirmaGM = Util.escape(nombreFirmaGM);
			
			String sql = "UPDATE Valores SET imprimirGM=" + imprimirGM + ","
				+ " nombreFirmaGM='" + nombreFirmaGM + "',"
				+ " idCodImpGM=" + SqlFormat.idOrNull((long) idCodImpGM);
			DbHelper.execute(ed, sql);
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Saves the purchase-order options and rebuilds all three forced-notification employee sets in
	 * one transaction. The three texts are escaped before they are quoted.
	 */
	public void saveOpcionesOC(DbSession ed, int iniFolioOC,
			int incFolioOC, int modParcialOC, int usarNRevisionOC,
			int opcionTipoMonedaOC, int confirmarTipoMonedaOC,
			Vector sinAprobForzada, Vector aprobForzada,
			Vector aprobPropiaForzada, int idCuentaEmailOC,
			String textoSupEmailOC, String firmaEmailOC,
			String responderAOC)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			textoSupEmailOC = Util.escape(textoSupEmailOC);
			firmaEmailOC = Util.escape(firmaEmailOC);
			responderAOC = Util.escape(responderAOC);
			
			String sql = "UPDATE Valores SET iniFolioOC=" + iniFolioOC
				+ ",incFolioOC=" + incFolioOC
				+ ",modParcialOC=" + modParcialOC
				+ ",usarNRevisionOC=" + usarNRevisionOC
				+ ",opcionTipoMonedaOC=" + opcionTipoMonedaOC
				+ ",confirmarTipoMonedaOC=" + confirmarTipoMonedaOC
				+ ",idCuentaEmailOC=" + SqlFormat.idOrNull((long) idCuentaEmailOC)
				+ ",textoSupEmailOC='" + textoSupEmailOC + "'"
				+ ",firmaEmailOC='" + firmaEmailOC + "'"
				+ ",responderAOC='" + responderAOC + "'";
			DbHelper.execute(ed, sql);
			
			// Aprobación forzada
			sql = "UPDATE Empleado SET notifOCSinAprobForzada=0, notifOCAprobForzada=0, notifOCAprobPropiaForzada=0";
			// All three flags are cleared for everyone first, then set list by list. So each
			// vector is the complete set for its flag, and one employee may appear in several
			// lists. Every element must be an Integer.
			DbHelper.execute(ed, sql);
			for (int i=0; i<sinAprobForzada.size(); i++) {
				int idEmpleado = ((Integer)sinAprobForzada.get(i)).intValue();
				DbHelper.execute(ed, "UPDATE Empleado SET notifOCSinAprobForzada=1 WHERE id=" + idEmpleado);
			}
			for (int i=0; i<aprobForzada.size(); i++) {
				int idEmpleado = ((Integer)aprobForzada.get(i)).intValue();
				DbHelper.execute(ed, "UPDATE Empleado SET notifOCAprobForzada=1 WHERE id=" + idEmpleado);
			}
			for (int i=0; i<aprobPropiaForzada.size(); i++) {
				int idEmpleado = ((Integer)aprobPropiaForzada.get(i)).intValue();
				DbHelper.execute(ed, "UPDATE Empleado SET notifOCAprobPropiaForzada=1 WHERE id=" + idEmpleado);
			}
			
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	
	/**
	 * Stores the OTTA options with one UPDATE inside a transaction.
	 */
	public void saveOpcionesOTTA(DbSession ed, int iniFolioOTTA,
			int poderImpOTSinValores, int permitirOTSinDet)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores SET iniFolioOTTA=" + iniFolioOTTA
				+ ",poderImpOTSinValores=" + poderImpOTSinValores
				+ ",permitirOTSinDet=" + permitirOTSinDet;
			DbHelper.execute(ed, sql);
			
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Stores the SC folio and currency options. The parameters ending in Sugerida go to the
	 * columns ending in SC.
	 */
	public void saveOpcionesSC(DbSession ed, int iniFolioSC,
			int incFolioSC, int opcionTipoMonedaSugerida,
			int confirmarTipoMonedaSugerida)
		throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores"
				+ " SET iniFolioSC=" + iniFolioSC
				+ ", incFolioSC=" + incFolioSC
				+ ", opcionTipoMonedaSC=" + opcionTipoMonedaSugerida
				+ ", confirmarTipoMonedaSC=" + confirmarTipoMonedaSugerida;
			DbHelper.execute(ed, sql);
			
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Stores the expense options with one UPDATE. getConfigGastos reads back the same four
	 * columns.
	 */
	public void saveOpcionesGasto(DbSession ed, int imprimirPagoGasto, int ccGastoOblig,
			int tipoGastoOblig, int tipoCuentaGastosPorDefecto)
		throws AppException
	{
		try {
			DbHelper.openWrite(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "UPDATE Valores SET imprimirPagoGasto=" + imprimirPagoGasto + ","
				+ "ccGastoOblig=" + ccGastoOblig + ", "
				+ "tipoGastoOblig=" + tipoGastoOblig + ","
				+ "tipoCuentaGastosPorDefecto=" + tipoCuentaGastosPorDefecto;
			
			DbHelper.execute(ed, sql);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Returns the four expense settings in a HashMap whose keys equal the column names, using four
	 * separate single-value queries.
	 */
	public HashMap getConfigGastos(DbSession ed) throws AppException {
		HashMap h;
		try {
			DbHelper.openRead(ed);
			h = new HashMap();
			String sql = "SELECT imprimirPagoGasto FROM Valores";
			h.put("imprimirPagoGasto", Integer.valueOf(DbHelper.queryInt(ed, sql)));
			
			sql = "SELECT ccGastoOblig FROM Valores";
			h.put("ccGastoOblig", Integer.valueOf(DbHelper.queryInt(ed, sql)));
			
			sql = "SELECT tipoGastoOblig FROM Valores";
			h.put("tipoGastoOblig", Integer.valueOf(DbHelper.queryInt(ed, sql)));

			sql = "SELECT tipoCuentaGastosPorDefecto FROM Valores";
			h.put("tipoCuentaGastosPorDefecto", Integer.valueOf(DbHelper.queryInt(ed, sql)));

			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return h;
	}
	
	/**
	 * Returns PondPXCSegunCantidadTotal, which setPondPXCSegunCantidadTotal writes.
	 */
	public int getPondPXCSegunCantidadTotal(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			b = loadPondPXCSegunCantidadTotal(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadPondPXCSegunCantidadTotal(DbSession ed) throws SQLException {
			Statement s = DbHelper.getConnection(ed).createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			String query = "SELECT PondPXCSegunCantidadTotal FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int b = rs.getInt("PondPXCSegunCantidadTotal");
			s.close();
			return b;
		}
		
	/**
	 * Stores the flag as given, with one UPDATE inside a transaction.
	 */
	public void setPondPXCSegunCantidadTotal(DbSession ed, int pondPXCSegunCantidadTotal)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			DbHelper.execute(ed, "UPDATE Valores SET"
				+ " PondPXCSegunCantidadTotal=" + pondPXCSegunCantidadTotal);
			
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	
	/**
	 * Returns the SC folio increment that saveOpcionesSC writes.
	 */
	public int getIncFolioSC(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			b = loadIncFolioSC(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadIncFolioSC(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT IncFolioSC FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int b = rs.getInt("IncFolioSC");
			s.close();
			return b;
		}
	
	/**
	 * Returns the SC starting folio that saveOpcionesSC writes.
	 */
	public int getIniFolioSC(DbSession ed) throws AppException {
		int b;
		try {
			DbHelper.openRead(ed);
			Permisos.verificar(ed, 0);
			
			b = loadIniFolioSC(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return b;
	}
	
		static int loadIniFolioSC(DbSession ed) throws SQLException {
			Statement s = DbHelper.createStatement(ed);
			String query = "SELECT IniFolioSC FROM Valores";
			ResultSet rs = s.executeQuery(query);
			rs.next();
			int b = rs.getInt("IniFolioSC");
			s.close();
			return b;
		}

	/**
	 * Adds the UF value for one date and refuses a date that already has one. The existence check
	 * and the INSERT share the transaction. updateValorUF changes or removes an existing value.
	 */
	public void insertValorUF(DbSession ed, DateValue fecha, BigDecimal nuevoValor)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			String cond = "Fecha='" + fecha.toSql() + "'";
			String sql = "SELECT * FROM ValorUF WHERE " + cond;
			if (DbHelper.exists(ed, sql)) throw new AppException("YA EXISTE valor"
					+ " definido para ese d\u00eda.");
			sql = "INSERT INTO ValorUF (fecha, valor)"
				+ " VALUES ('" + fecha.toSql() + "', " + nuevoValor + ")";
			DbHelper.execute(ed, sql);
			
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * A null value deletes that date's row; any other value updates it. For a date with no row,
	 * the UPDATE changes nothing and no error is raised.
	 */
	public void updateValorUF(DbSession ed, DateValue fecha, BigDecimal nuevoValor)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String cond = "Fecha='" + fecha.toSql() + "'";
			String sql;
			if (nuevoValor == null)
				sql = "DELETE FROM ValorUF WHERE " + cond;
			else {
				sql = "UPDATE ValorUF SET Valor=" + nuevoValor
					+ " WHERE " + cond;
			}
			DbHelper.execute(ed, sql);

			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
		/**
		 * Returns null when ValorUF has no row for the date. Otherwise it returns the stored
		 * Valor.
		 */
		static BigDecimal loadValorUF(DbSession ed, DateValue fecha) throws SQLException {
			Statement s2 = DbHelper.getConnection(ed).createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = s2.executeQuery("SELECT Valor"
					+ " FROM ValorUF"
					+ " WHERE Fecha='" + fecha.toSql() + "'");
			BigDecimal v = null;
			if (rs.next()) {
				v = rs.getBigDecimal("Valor");
			}
			s2.close();
			return v;
		}

		/**
		 * Both range bounds are inclusive. A null range returns the whole table, always ordered by
		 * date.
		 */
		public DataTable getTablaValorUF(DbSession ed, DateRange rango)
				throws AppException
		{
			DataTable tabla;
			try {
				DbHelper.openRead(ed);
				
				tabla = new DataTable("Valores UF");
				String sql = "SELECT Fecha, Valor FROM ValorUF ";
				if (rango != null) {
					sql += "WHERE Fecha>='" + rango.start.toSql() + "' ";
					sql += "AND Fecha<='" + rango.end.toSql() + "' ";
				}
				sql += "ORDER BY Fecha";
				tabla.load(ed, sql);
				tabla.setHeaders(new String[] {"Fecha", "Valor"});
				tabla.setNumericColumns(new int[] {1});
				tabla.setColumnFormat(1, 2);
				
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return tabla;
		}
	
		/**
		 * Returns the imprimirGM flag that saveFirmaGM writes.
		 */
		public int getImprimirGM(DbSession ed) throws AppException {
			int b;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				Statement s = DbHelper.createStatement(ed);
				String query = "SELECT imprimirGM FROM Valores";
				ResultSet rs = s.executeQuery(query);
				rs.next();
				b = rs.getInt("imprimirGM");
				s.close();
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return b;
		}
		
		/**
		 * Returns the signature name that saveFirmaGM stores, or null when the column is NULL.
		 */
		public String getNombreFirmaGM(DbSession ed) throws AppException {
			String nombre;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				Statement s = DbHelper.createStatement(ed);
				String query = "SELECT nombreFirmaGM FROM Valores";
				ResultSet rs = s.executeQuery(query);
				rs.next();
				nombre = rs.getString("nombreFirmaGM");
				s.close();
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return nombre;
		}
		
		/**
		 * getInt turns a NULL idCodImpGM into 0, so an unset or non-positive id returns null.
		 * Otherwise the printer code comes from PrinterDao.queryCode in the same session.
		 */
		public CodImp getCodImpGM(DbSession ed) throws AppException {
			CodImp codImp;
			try {
				DbHelper.openRead(ed);
				Permisos.verificar(ed, 0);
				
				Statement s = DbHelper.createStatement(ed);
				String query = "SELECT idCodImpGM FROM Valores";
				ResultSet rs = s.executeQuery(query);
				rs.next();
				int idCodImp = rs.getInt("idCodImpGM");
				s.close();
				
				codImp = null;
				if (idCodImp > 0) {
					codImp = PrinterDao.queryCode(ed, idCodImp);
				}
				
				DbHelper.close(ed);
			}
			catch (Exception e) { throw DbHelper.wrap(ed, e); }
			return codImp;
		}
		
	/**
	 * Same steps as insertValorUF, applied to ValorDolar: a date that already has a value is
	 * refused.
	 */
	public void insertValorDolar(DbSession ed, DateValue fecha, BigDecimal nuevoValor)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			String cond = "Fecha='" + fecha.toSql() + "'";
			String sql = "SELECT * FROM ValorDolar WHERE " + cond;
			if (DbHelper.exists(ed, sql)) throw new AppException("YA EXISTE valor"
					+ " definido para ese d\u00eda.");
			sql = "INSERT INTO ValorDolar (fecha, valor)"
				+ " VALUES ('" + fecha.toSql() + "', " + nuevoValor + ")";
			DbHelper.execute(ed, sql);

			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Same steps as updateValorUF on ValorDolar: null deletes, anything else updates.
	 */
	public void updateValorDolar(DbSession ed, DateValue fecha, BigDecimal nuevoValor)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String cond = "Fecha='" + fecha.toSql() + "'";
			String sql;
			if (nuevoValor == null)
				sql = "DELETE FROM ValorDolar WHERE " + cond;
			else {
				sql = "UPDATE ValorDolar SET Valor=" + nuevoValor
					+ " WHERE " + cond;
			}
			DbHelper.execute(ed, sql);

			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Picks the source table by indicator: Util.INDICADOR_DOLAR, Util.INDICADOR_EURO, and UF for
	 * any other id. It returns null when there is no value for that date.
	 */
	public BigDecimal getValorIndicadorDia(DbSession ed, DateValue fecha, int idIndicador) throws AppException
	{
		try {
			DbHelper.openRead(ed);

			BigDecimal valor = null;
			if (idIndicador == Util.INDICADOR_DOLAR) {
				valor = loadValorDolar(ed, fecha);
			}
			else if (idIndicador == Util.INDICADOR_EURO) {
				valor = loadValorEuro(ed, fecha);
			}
			else {
				valor = loadValorUF(ed, fecha);
			}

			DbHelper.close(ed);
			return valor;
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Reads the sales settings through readValorEntero. Some keys are renamed: usarUltimoPrecioV
	 * becomes usarUltimoPrecio, subdividirBotonDescuentoV becomes subdividirBotonDescuento,
	 * colCodigoEnPantallaV becomes colCodigoEnPantalla. The infConfFecha table lists branches by
	 * name with their confirmation time.
	 */
	public PropertyBag getPropiedadesVenta(DbSession ed) throws AppException {
		PropertyBag d;
		try {
			DbHelper.openRead(ed);
			
			d = new PropertyBag();
			int a = readValorEntero(ed, "usarUltimoPrecioV");
			d.put("usarUltimoPrecio", Integer.valueOf(a));
			a = readValorEntero(ed, "minimoMargenVentas");
			d.put("minimoMargenVentas", Integer.valueOf(a));
			a = readValorEntero(ed, "subdividirBotonDescuentoV");
			d.put("subdividirBotonDescuento", Integer.valueOf(a));
			a = readValorEntero(ed, "vendedorEsQuienRegistra");
			d.put("vendedorEsQuienRegistra", Integer.valueOf(a));
			a = readValorEntero(ed, "colCodigoEnPantallaV");
			d.put("colCodigoEnPantalla", Integer.valueOf(a));

			String sql = "SELECT id, nombre, horaConfFechaEmis"
				+ " FROM Sucursal ORDER BY nombre";
			DataTable tabla = DbHelper.queryTable(ed, sql);
			tabla.setKeyColumn(0, "idSucursal");
			tabla.setHeaders(new String[] {"Sucursal", "Hora"});
			tabla.setLookup(0, "Sucursal.nombre", "idSucursal");

			d.put("infConfFecha", tabla);
			
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return d;
	}

	/**
	 * Reads the purchase settings. Some keys are renamed: indicarMC becomes indicarMotivoCompra,
	 * confirmarMC becomes confirmarMotivoCompra, confirmarCPC becomes confirmarCP, and the C
	 * suffix is dropped from subdividirBotonDescuento and colCodigoEnPantalla.
	 */
	public PropertyBag getPropiedadesCompra(DbSession ed) throws AppException {
		PropertyBag d;
		try {
			DbHelper.openRead(ed);
			
			d = new PropertyBag();
			int a = readValorEntero(ed, "omitirDetallesFC");
			d.put("omitirDetallesFC", Integer.valueOf(a));
			a = readValorEntero(ed, "omitirDetallesNCDC");
			d.put("omitirDetallesNCDC", Integer.valueOf(a));
			a = readValorEntero(ed, "omitirDetallesBHC");
			d.put("omitirDetallesBHC", Integer.valueOf(a));
			a = readValorEntero(ed, "indicarMC");
			d.put("indicarMotivoCompra", Integer.valueOf(a));
			a = readValorEntero(ed, "confirmarMC");
			d.put("confirmarMotivoCompra", Integer.valueOf(a));
			a = readValorEntero(ed, "subdividirBotonDescuentoC");
			d.put("subdividirBotonDescuento", Integer.valueOf(a));
			a = readValorEntero(ed, "colCodigoEnPantallaC");
			d.put("colCodigoEnPantalla", Integer.valueOf(a));
			a = readValorEntero(ed, "confirmarCPC");
			d.put("confirmarCP", Integer.valueOf(a));
			a = readValorEntero(ed, "ordenarCtaCblePorCod");
			d.put("ordenarCtaCblePorCod", Integer.valueOf(a));
			
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return d;
	}
	
	/**
	 * Returns the four client requirement flags under shorter keys, for example exigirRUTCliente
	 * as exigirRUT.
	 */
	public PropertyBag getPropiedadesCliente(DbSession ed) throws AppException {
		PropertyBag d;
		try {
			DbHelper.openRead(ed);
			
			d = new PropertyBag();
			int a = readValorEntero(ed, "exigirRUTCliente");
			d.put("exigirRUT", Integer.valueOf(a));
			a = readValorEntero(ed, "exigirTipoCliente");
			d.put("exigirTipo", Integer.valueOf(a));
			a = readValorEntero(ed, "exigirTipoLECliente");
			d.put("exigirTipoLE", Integer.valueOf(a));
			a = readValorEntero(ed, "exigirNombreLECliente");
			d.put("exigirNombreLE", Integer.valueOf(a));
			
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return d;
	}
	
	/**
	 * Keys equal the column names, except that TipoFacturaPorDefecto is returned as tipoFacturaPD.
	 * These are the same columns saveOpcionesFactura writes.
	 */
	public PropertyBag getPropiedadesFactura(DbSession ed) throws AppException {
		PropertyBag d;
		try {
			DbHelper.openRead(ed);
			
			d = new PropertyBag();
			int a = readValorEntero(ed, "TipoFacturaPorDefecto");
			d.put("tipoFacturaPD", Integer.valueOf(a));
			a = readValorEntero(ed, "confirmarCPFV");
			d.put("confirmarCPFV", Integer.valueOf(a));
			a = readValorEntero(ed, "confirmarCanalVentaF");
			d.put("confirmarCanalVentaF", Integer.valueOf(a));
			a = readValorEntero(ed, "indicarCanalVentaF");
			d.put("indicarCanalVentaF", Integer.valueOf(a));
			a = readValorEntero(ed, "campoCodigoRapidoFV");
			d.put("campoCodigoRapidoFV", Integer.valueOf(a));
			a = readValorEntero(ed, "mostrarAvisoSinStockEnPasoDetallesF");
			d.put("mostrarAvisoSinStockEnPasoDetallesF", Integer.valueOf(a));
			a = readValorEntero(ed, "pedirProductoPrimeroFV");
			d.put("pedirProductoPrimeroFV", Integer.valueOf(a));
			a = readValorEntero(ed, "modalidadCantYProdF");
			d.put("modalidadCantYProdF", Integer.valueOf(a));
			a = readValorEntero(ed, "avisarAlTerminarSinPagoFV");
			d.put("avisarAlTerminarSinPagoFV", Integer.valueOf(a));
			a = readValorEntero(ed, "tipoNotaCreditoPD");
			d.put("tipoNotaCreditoPD", Integer.valueOf(a));
			a = readValorEntero(ed, "tipoNotaDebitoPD");
			d.put("tipoNotaDebitoPD", Integer.valueOf(a));
			a = readValorEntero(ed, "campoCodigoRapidoNCDV");
			d.put("campoCodigoRapidoNCDV", Integer.valueOf(a));
			a = readValorEntero(ed, "pedirProductoPrimeroNCDV");
			d.put("pedirProductoPrimeroNCDV", Integer.valueOf(a));
			a = readValorEntero(ed, "mostrarPreciosAlBuscarPOSF");
			d.put("mostrarPreciosAlBuscarPOSF", Integer.valueOf(a));
			a = readValorEntero(ed, "accesoFVReceptor");
			d.put("accesoFVReceptor", Integer.valueOf(a));
			a = readValorEntero(ed, "despachoF");
			d.put("despachoF", Integer.valueOf(a));
			a = readValorEntero(ed, "factGNDesc");
			d.put("factGNDesc", Integer.valueOf(a));
			a = readValorEntero(ed, "factGAgrupDistPrec");
			d.put("factGAgrupDistPrec", Integer.valueOf(a));
			a = readValorEntero(ed, "factGAgrupDistDesc");
			d.put("factGAgrupDistDesc", Integer.valueOf(a));
			a = readValorEntero(ed, "nCopiasN");
			d.put("nCopiasN", Integer.valueOf(a));
				
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return d;
	}
	
	/**
	 * Opens its own read session and calls loadNotifSD directly.
	 */
	public PropertyBag getPropiedadesNotif(DbSession ed) throws AppException {
		PropertyBag d;
		try {
			DbHelper.openRead(ed);
			d = loadNotifSD(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return d;
	}
	
	/**
	 * Static variant that opens and closes its own read session, so a caller needs no session open
	 * beforehand.
	 */
	static PropertyBag loadPropiedadesNotif(DbSession ed) throws AppException {
		PropertyBag d;
		try {
			DbHelper.openRead(ed);
			
			d = loadNotifSD(ed);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return d;
	}
	
	/**
	 * Collects the notification settings. remitenteSD is the masked sender account, or null when
	 * the id is 0 or less. emailsNotifSD is a vector of addresses in alphabetical order.
	 * horasNotifSD is a vector of DiaHora sorted by day and then hour.
	 */
	static PropertyBag loadNotifSD(DbSession ed) throws SQLException {
		PropertyBag d = new PropertyBag();
		int a = readValorEntero(ed, "notifEmailSD");
		d.put("notifEmailSD", Integer.valueOf(a));
		a = readValorEntero(ed, "idRemitenteNotifEmailSD");
		if (a > 0) {
			Object cta = EmailAccountService.queryEmailAccountMasked(ed, a);
			d.put("remitenteSD", cta);
		}
		else d.put("remitenteSD", null);
		Vector v = new Vector();
		String sql = "SELECT email FROM EmailNotifSD ORDER BY email";
		DataTable tabla = DbHelper.queryTable(ed,sql);
		for (int i=0; i<tabla.rowCount(); i++)
			v.add("" + tabla.getValue(i, 0));
		d.put("emailsNotifSD", v);
				
		v = new Vector();
		sql = "SELECT dia, hora FROM HoraNotifSD ORDER BY dia, hora";
		tabla = DbHelper.queryTable(ed, sql);
		for (int i=0; i<tabla.rowCount(); i++) {
			DiaHora h = new DiaHora();
			h.dia = tabla.getInt(i, 0);
			h.hora = tabla.getTime(i, 1);
			v.add(h);
		}
		d.put("horasNotifSD", v);
		
		return d;
	}

	/**
	 * Rebuilds the notification settings in one transaction. The emails are cleaned with
	 * Util.depurar first, Valores is updated, and both lists are deleted and fully reinserted. The
	 * vectors passed in are therefore the complete new sets.
	 */
	public void saveNotifSD(DbSession ed, int conNotificacion, Vector horas,
			int idRemitente, Vector emails)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			
			Util.depurar(emails);
			
			String q = "UPDATE VALORES SET notifEmailSD=" + conNotificacion + ", idRemitenteNotifEmailSD=" + SqlFormat.idOrNull((long) idRemitente);
			DbHelper.execute(ed, q);
			q = "DELETE FROM EmailNotifSD";
			DbHelper.execute(ed, q);
			q = "DELETE FROM HoraNotifSD";
			DbHelper.execute(ed, q);
			
			for (int i=0; i<horas.size(); i++) {
				DiaHora h = (DiaHora)horas.get(i);
				q = "INSERT INTO HoraNotifSD (dia, hora)"
					+ " VALUES (" + h.dia + "," + h.hora.toSql() + ")";
				DbHelper.execute(ed, q);
			}
			// Addresses are bound as parameters through one PreparedStatement reused for each
			// insert, so they need no escaping. The hours above are written as a numeric day and a
			// time rendered by toSql.
			q = "INSERT INTO EmailNotifSD (email) VALUES (?)";
			PreparedStatement ps = DbHelper.getConnection(ed).prepareStatement(q);
			for (int i=0; i<emails.size(); i++) {
				ps.setString(1, (String)emails.get(i));
				ps.executeUpdate();
			}
			ps.close();
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}

	// ======= VALOR DOLAR ======

	static BigDecimal loadValorDolar(DbSession ed, DateValue fecha) throws SQLException {
		// Returns null when ValorDolar has no row for the date.
		Statement s2 = DbHelper.getConnection(ed).createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = s2.executeQuery("SELECT Valor"
				+ " FROM ValorDolar"
				+ " WHERE Fecha='" + fecha.toSql() + "'");
		BigDecimal v = null;
		if (rs.next()) {
			v = rs.getBigDecimal("Valor");
		}
		s2.close();
		return v;
	}

	/**
	 * Same query and format as getTablaValorUF, on ValorDolar. Range bounds are inclusive and a
	 * null range returns every row.
	 */
	public DataTable getTablaValorDolar(DbSession ed, DateRange rango) throws AppException
	{
		DataTable tabla;
		try {
			DbHelper.openRead(ed);
			
			tabla = new DataTable("Valores D\u00f3lar");
			String sql = "SELECT Fecha, Valor FROM ValorDolar ";
			if (rango != null) {
				sql += "WHERE Fecha>='" + rango.start.toSql() + "' ";
				sql += "AND Fecha<='" + rango.end.toSql() + "' ";
			}
			sql += "ORDER BY Fecha";
			tabla.load(ed, sql);
			tabla.setHeaders(new String[] {"Fecha", "Valor"});
			tabla.setNumericColumns(new int[] {1});
			tabla.setColumnFormat(1, 2);
			
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return tabla;
	}
	
	// ===== VALOR UTM =======
	
	public DataTable getTablaUTM(DbSession ed, int ano) throws AppException
	{
		// Returns one year of monthly UTM values, with the first column turned from the anomes
		// number into a MesAno.
		DataTable tabla;
		try {
			DbHelper.openRead(ed);
			
			tabla = new DataTable("Valores UTM");
			// anomes is treated as year times 100 plus month, as the loop below splits it. The
			// WHERE keeps the rows whose quotient by 100 equals ano.
			String sql = "SELECT anomes, valorUTM"
				+ " FROM ValorIndMensual"
				+ " WHERE anomes/100=" + ano
				+ " ORDER BY anomes";
			tabla.load(ed, sql);
			tabla.setHeader(0, "Anomes");
			for (int i=0; i<tabla.rowCount(); i++) {
				int anomes = tabla.getInt(i, 0);
				// For example, anomes 202403 gives 202403 % 100 = 3 and 202403 / 100 = 2024, so
				// the cell becomes MesAno(3, 2024).
				tabla.setValue(i, 0, new MesAno(anomes%100, anomes/100));
			}
			tabla.setHeaders(new String[] {"Mes", "Valor"});
			tabla.setNumericColumns(new int[] {1});
			
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return tabla;
	}
	
	/**
	 * Returns the UTM for the month of the given date, or null when there is none.
	 */
	public BigDecimal getValorUTM(DbSession ed, DateValue mes) throws AppException
	{
		BigDecimal v;
		try {
			DbHelper.openRead(ed);
			v = loadValorUTM(ed, mes);
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return v;
	}
	
	/**
	 * The key is compared with fecha.toAnoMes(). A missing month returns null instead of throwing.
	 */
	static BigDecimal loadValorUTM(DbSession ed, DateValue fecha) throws SQLException {
		String sql = "SELECT ValorUTM"
			+ " FROM ValorIndMensual"
			+ " WHERE anomes=" + fecha.toAnoMes();
		Statement s = DbHelper.createStatement(ed);
		ResultSet rs = s.executeQuery(sql);
		BigDecimal v = null;
		if (rs.next()) {
			v = rs.getBigDecimal("ValorUTM");
		}
		s.close();
		return v;
	}
	
	/**
	 * Refuses a month that already has a value. The existence check and the INSERT share the
	 * transaction.
	 */
	public void insertValorUTM(DbSession ed, int anomes, long valorUTM) throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String cond = "anomes=" + anomes;
			String sql = "SELECT * FROM ValorIndMensual WHERE " + cond;
			if (DbHelper.exists(ed, sql)) throw new AppException("YA EXISTE valor"
					+ " definido para ese mes.");
			sql = "INSERT INTO ValorIndMensual (anomes, valorUTM)"
				+ " VALUES (" + anomes + ", " + valorUTM + ")";
			DbHelper.execute(ed, sql);
			
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Deletes the month's value. A month with no row deletes nothing and raises no error.
	 */
	public void deleteValorUTM(DbSession ed, int anomes) throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String cond = "anomes=" + anomes;
			String sql = "DELETE FROM ValorIndMensual WHERE " + cond;
			DbHelper.execute(ed, sql);
			
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Upsert: updates the month if it exists, otherwise inserts it. The existence check and the
	 * write share the transaction.
	 */
	public void saveValorUTM(DbSession ed, int anomes, long valorUTM) throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String sql = "SELECT * FROM ValorIndMensual WHERE anomes=" + anomes;
			if (DbHelper.exists(ed, sql))
				sql = "UPDATE ValorIndMensual SET valorUTM=" + valorUTM
					+ " WHERE anomes=" + anomes;
			else
				sql = "INSERT INTO ValorIndMensual (anomes, valorUTM)"
					+ " VALUES (" + anomes + ", " + valorUTM + ")";
			DbHelper.execute(ed, sql);
			
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	// ======= VALOR EURO ======
	
	public void insertValorEuro(DbSession ed, DateValue fecha, BigDecimal nuevoValor)
		throws AppException
	{
		// Same steps as insertValorUF, applied to ValorEuro: a date that already has a value is
		// refused.
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String cond = "Fecha='" + fecha.toSql() + "'";
			String sql = "SELECT * FROM ValorEuro WHERE " + cond;
			if (DbHelper.exists(ed, sql)) throw new AppException("YA EXISTE valor"
					+ " definido para ese d\u00eda.");
			sql = "INSERT INTO ValorEuro (fecha, valor)"
				+ " VALUES ('" + fecha.toSql() + "', " + nuevoValor + ")";
			DbHelper.execute(ed, sql);
			
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * A null value deletes that date's euro row; any other value updates it.
	 */
	public void updateValorEuro(DbSession ed, DateValue fecha, BigDecimal nuevoValor)
		throws AppException
	{
		try {
			DbHelper.openTransaction(ed);
			Permisos.verificar(ed, 0);
			
			String cond = "Fecha='" + fecha.toSql() + "'";
			String sql;
			if (nuevoValor == null)
				sql = "DELETE FROM ValorEuro WHERE " + cond;
			else
				sql = "UPDATE ValorEuro SET Valor=" + nuevoValor
					+ " WHERE " + cond;
			DbHelper.execute(ed, sql);
			
			DbHelper.commit(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
	}
	
	/**
	 * Returns null when ValorEuro has no row for the date.
	 */
	static BigDecimal loadValorEuro(DbSession ed, DateValue fecha) throws SQLException
	{
		Statement s2 = DbHelper.getConnection(ed).createStatement(
				ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = s2.executeQuery("SELECT Valor"
			+ " FROM ValorEuro"
			+ " WHERE Fecha='" + fecha.toSql() + "'");
		BigDecimal v = null;
		if (rs.next())
			v = rs.getBigDecimal("Valor");
		s2.close();
		return v;
	}
	
	/**
	 * Same query and format as getTablaValorUF, on ValorEuro. Range bounds are inclusive and a
	 * null range returns every row.
	 */
	public DataTable getTablaValorEuro(DbSession ed, DateRange rango) throws AppException
	{
		DataTable tabla;
		try {
			DbHelper.openRead(ed);

			tabla = new DataTable("Valores Euro");
			String sql = "SELECT Fecha, Valor FROM ValorEuro ";
			if (rango != null) {
				sql += "WHERE Fecha>='" + rango.start.toSql() + "' ";
				sql += "AND Fecha<='" + rango.end.toSql() + "' ";
			}
			sql += "ORDER BY Fecha";
			tabla.load(ed, sql);
			tabla.setHeaders(new String[] {"Fecha", "Valor"});
			tabla.setNumericColumns(new int[] {1});
			tabla.setColumnFormat(1, 2);
			
			DbHelper.close(ed);
		}
		catch (Exception e) { throw DbHelper.wrap(ed, e); }
		return tabla;
	}
}
