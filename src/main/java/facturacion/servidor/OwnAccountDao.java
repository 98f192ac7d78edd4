/*
 * Reads and writes rows of the CuentaPropia table, which holds the cash boxes (tipo 1 CAJA and
 * tipo 2 CAJA CHICA) and the bank accounts (tipo 3), and recomputes an account's stored balance
 * from its movements. Every public method opens a read or a transaction on the DbSession, calls
 * Permisos.check(ds,0), delegates to a static helper, then ends the read or commits, passing any
 * exception through DbHelper.wrapException. The static helpers never open or commit anything
 * themselves, so other server classes can combine them inside their own session work. Most lookups
 * first find an id and then build the full BankAccount through loadById.
 */
package facturacion.servidor;

import facturacion.ent.BalanceEntry;
import facturacion.ent.BankAccount;
import facturacion.ent.DocumentType;
import java.sql.PreparedStatement;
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

/**
 * Has no fields, so an instance carries no state and each method depends only on the session
 * passed in.
 */
public class OwnAccountDao
{
	// Recalcula el saldo de la cuenta a partir del último saldo consolidado
	static void updateBalance(DbSession ds, int idCuenta) throws SQLException
	{
		// The account is loaded only to read tipo, which chooses between the bank-account and the
		// cash-account movement queries below.
		BankAccount cuenta = loadById(ds, idCuenta);
		// The last element of the consolidated balances is the starting point; with none, the sum
		// starts at zero from a fixed early date.
		Vector vecSaldo = SaldoCorreccionService.queryCorrecciones(ds,idCuenta);
		DateValue fecha = new DateValue(1,1,2000);
        long saldo=0;
		if(vecSaldo.size()>0)
		{
			saldo = ((BalanceEntry)vecSaldo.lastElement()).saldo;
			fecha = ((BalanceEntry)vecSaldo.lastElement()).fecha;
		}
        String q;
		// Both filters use >=, so movements dated on the starting date itself are summed. cl2
		// filters on fechaCobro instead of fecha and is used only for Pago rows of tipo CH or VV
		// and PagoC rows of tipo CH.
		String cl1= " AND fecha>='"+fecha.toSqlDate()+"' ";
		String cl2= " AND fechaCobro>='"+fecha.toSqlDate()+"' ";
		if(cuenta.tipo == 3)	// OTRA CUENTA
		{
			// Each branch yields two columns, money into the account first and money out second.
			// Deposito, AbonoCuenta, incoming TransferenciaInt, Pago destinations and CuadreRF go
			// in the first; Giro, CargoCuenta, outgoing TransferenciaInt, PagoC origins and
			// SolicitudFondos origins go in the second. The two Pago branches and the two PagoC
			// branches have opposite tipo conditions, so each payment is counted once, under
			// exactly one date filter.
			q =
				"SELECT monto, 0 FROM Deposito WHERE idCuenta="+idCuenta+cl1+
				"UNION ALL "+
				"SELECT 0, monto FROM Giro WHERE idCuenta="+idCuenta+cl1+
				"UNION ALL "+
				"SELECT monto, 0 FROM AbonoCuenta WHERE idCuenta="+idCuenta+cl1+
				"UNION ALL "+
				"SELECT 0, monto FROM CargoCuenta WHERE idCuenta="+idCuenta+cl1+
				"UNION ALL "+
				"SELECT monto, 0 FROM TransferenciaInt WHERE idCuentaDestino="+idCuenta+cl1+
				"UNION ALL "+
				"SELECT 0, monto FROM TransferenciaInt WHERE idCuentaOrigen="+idCuenta+cl1+
				"UNION ALL "+	
				"SELECT b.monto, 0 FROM Pago a, CuentaDestinoPago b "+
					"WHERE a.id=b.idPago AND (a.tipo='CH' OR a.tipo='VV') AND b.idCuenta="+idCuenta+cl2+
				"UNION ALL "+	
				"SELECT b.monto, 0 FROM Pago a, CuentaDestinoPago b "+
				"WHERE a.id=b.idPago AND (a.tipo<>'CH' AND a.tipo<>'VV') "+
				"AND b.idCuenta="+ idCuenta + cl1 +
				"UNION ALL "+	
				"SELECT 0, b.monto FROM PagoC a, CuentaOrigenPago b "+
					"WHERE a.id=b.idPago AND a.tipo='CH' AND b.idCuenta="+idCuenta+cl2+
				"UNION ALL "+	
				"SELECT 0, b.monto FROM PagoC a, CuentaOrigenPago b "+
					"WHERE a.id=b.idPago AND a.tipo<>'CH' AND b.idCuenta="+idCuenta+cl1+
				"UNION ALL "+	
				"SELECT 0, b.monto FROM SolicitudFondos a, OrigenFondos b "+
					"WHERE a.id=b.idSolicitudFondos AND b.idCuenta="+idCuenta+cl1+
				"UNION ALL "+
				"SELECT b.monto, 0 FROM CuadreRF a, DestinoSaldoRF b "+
					"WHERE a.id=b.idCuadreRF AND b.idCuenta="+idCuenta+cl1;
		}
		else
		{
			// For cash accounts, movements reach the account only through the link tables, and
			// every branch filters on fecha. Here a Deposito is an outflow, with the account as
			// its origin, while Pago and Giro destinations are inflows.
			q =
				"SELECT 0, b.monto FROM Deposito a, CuentaOrigenDep b "+
					"WHERE a.id=b.idDeposito AND b.idCuenta="+idCuenta+cl1+
				"UNION ALL "+
				"SELECT b.monto, 0 FROM Pago a, CuentaDestinoPago b "+
					"WHERE a.id=b.idPago AND b.idCuenta="+idCuenta+cl1+
				"UNION ALL "+
				"SELECT b.monto, 0 FROM Giro a, CuentaDestinoGiro b "+
					"WHERE a.id=b.idGiro AND b.idCuenta="+idCuenta+cl1+
				"UNION ALL "+
				"SELECT 0, b.monto FROM PagoC a, CuentaOrigenPago b "+
					"WHERE a.id=b.idPago AND b.idCuenta="+idCuenta+cl1+
				"UNION ALL "+	
				"SELECT 0, b.monto FROM SolicitudFondos a, OrigenFondos b "+
					"WHERE a.id=b.idSolicitudFondos AND b.idCuenta="+idCuenta+cl1+
				"UNION ALL "+
				"SELECT b.monto, 0 FROM CuadreRF a, DestinoSaldoRF b "+
					"WHERE a.id=b.idCuadreRF AND b.idCuenta="+idCuenta+cl1;
		}
		// Recuperar información
		DataTable dt = DbHelper.query(ds,q);
		// Example: a last consolidated saldo of 1000, a first column totalling 500 and a second
		// totalling 200 give 1000 + 500 - 200 = 1300, which overwrites the stored saldo.
		saldo += dt.sumColumn(0) - dt.sumColumn(1);
		// There is no begin or commit here; the update joins whatever the caller has open on ds.
		DbHelper.execute(ds,"UPDATE CuentaPropia SET saldo="+saldo+" WHERE id="+idCuenta);
	}

	/**
	 * Filters by a set of tipo values, where an empty set means every tipo. For inactiva, ACTIVA
	 * and INACTIVA each pick one state and any other value keeps both. Only id, numero, idBanco
	 * and tipo are filled in on each result.
	 */
	public Vector listAccounts(DbSession ds, Vector tiposCuenta, int inactiva) throws AppException
	{
		try
		{
			DbHelper.beginRead(ds);
			Permisos.check(ds,0);

			// The same filter text is appended to both halves of the UNION, so it holds one
			// placeholder per tipo in each half.
			String cpluginst = "";
			if(tiposCuenta.size()>0)
			{
				cpluginst += "AND (";
				for(int i=0;i<tiposCuenta.size();i++)
				{
					if(i==0)
						cpluginst += "a.tipo=? ";
					else
						cpluginst += "OR a.tipo=? ";
				}
				cpluginst += ") ";
			}
			if(inactiva==DocumentType.ACTIVA)
				cpluginst += " AND a.inactiva=0";
			else if(inactiva==DocumentType.INACTIVA)
				cpluginst += " AND a.inactiva=1";

			// Accounts with no bank cannot join Banco, so the second half picks them up with the
			// constant name 'zzz'. The ORDER BY then places them after banks whose names sort
			// before it.
			String q = "SELECT a.id, a.numero, a.idBanco, a.tipo, b.nombre AS B_NOMBRE "+
							"FROM CuentaPropia a, Banco b "+
							"WHERE a.IdBanco=b.Id " + cpluginst +
				"UNION ALL "+
						"SELECT a.id, a.numero, NULL, a.tipo, 'zzz' AS B_NOMBRE "+
							"FROM CuentaPropia a "+
							"WHERE a.IdBanco IS NULL "+ cpluginst;

			PreparedStatement st = DbHelper.getConnection(ds).prepareStatement(q + " ORDER BY B_NOMBRE",ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			int nTipos = tiposCuenta.size();
			// Placeholders are numbered across the whole statement. With tipos [1,3], the first
			// half uses positions 1 and 2 and the second uses 3 and 4, so value i is bound at i+1
			// and at nTipos+i+1.
			for(int i=0;i<nTipos;i++)
			{
				st.setObject(i+1, tiposCuenta.get(i));
				st.setObject(nTipos+i+1, tiposCuenta.get(i));
			}
			ResultSet rs = st.executeQuery();
			Vector vec = new Vector();
			while(rs.next())
			{
				BankAccount ow = new BankAccount();
				ow.id = rs.getInt("id");
				ow.numero = rs.getString("numero");
				// For the rows with no bank, idBanco is SQL NULL, which getInt returns as 0.
				ow.idBanco = rs.getInt("idBanco");
				ow.tipo = rs.getInt("tipo");
				vec.add(ow);
			}
			st.close();
			DbHelper.endRead(ds);

			return vec;
		}
		catch(Exception ex)
		{
			throw DbHelper.wrapException(ds,ex);
		}
	}

	/**
	 * Maps the code returned by CodigoSecuencia.loadTipoCuentaPagosEFPorDefecto: 1 gives CAJA, 2
	 * gives CAJA CHICA, and any other code returns null.
	 */
	static BankAccount findByCurrentType(DbSession ds) throws SQLException
	{
		BankAccount ow=null;
		int cod = CodigoSecuencia.loadTipoCuentaPagosEFPorDefecto(ds);
		if(cod==1)	// CAJA
			ow = findCaja(ds);
		else if(cod==2) // CAJA CHICA
			ow = findCajaChica(ds);

		return ow;
	}

	/**
	 * Same mapping, but for a tipo chosen by the caller; tipo 3 or any other value returns null.
	 */
	static BankAccount getByType(DbSession ds, int tipo) throws SQLException
	{
		BankAccount ow=null;
		if(tipo==1)	// CAJA
			ow = findCaja(ds);
		else if(tipo==2) // CAJA CHICA
			ow = findCajaChica(ds);

		return ow;
	}

	public BankAccount getCaja(DbSession ds) throws AppException
	{
		try
		{
			DbHelper.beginRead(ds);
			Permisos.check(ds,0);

			BankAccount ow = findCaja(ds);

			DbHelper.endRead(ds);
			return ow;
		}
		catch(Exception ex)
		{
			throw DbHelper.wrapException(ds,ex);
		}
	}

	/**
	 * Finds the account by tipo 1 alone, so it expects a single CAJA row; findCajaChica does the
	 * same with tipo 2.
	 */
	static BankAccount findCaja(DbSession ds) throws SQLException
	{
		int id = DbHelper.queryInt(ds,"SELECT id FROM CuentaPropia WHERE tipo=1");
		return loadById(ds,id);
	}

	public BankAccount getCajaChica(DbSession ds) throws AppException
	{
		try
		{
			DbHelper.beginRead(ds);
			Permisos.check(ds,0);

			BankAccount ow = findCajaChica(ds);

			DbHelper.endRead(ds);
			return ow;
		}
		catch(Exception ex)
		{
			throw DbHelper.wrapException(ds,ex);
		}
	}

	static BankAccount findCajaChica(DbSession ds) throws SQLException
	{
		int id = DbHelper.queryInt(ds,"SELECT id FROM CuentaPropia WHERE tipo=2");
		return loadById(ds,id);
	}

	public BankAccount getById(DbSession ds, int id) throws AppException
	{
		try
		{
			DbHelper.beginRead(ds);
			Permisos.check(ds,0);

			BankAccount ow = loadById(ds,id);

			DbHelper.endRead(ds);
			return ow;
		}
		catch(Exception ex)
		{
			throw DbHelper.wrapException(ds,ex);
		}
	}

	/**
	 * Returns null when no row has the id. Otherwise every column BankAccount uses is copied, with
	 * SQL NULL in an integer column read as 0.
	 */
	static BankAccount loadById(DbSession ds, int id) throws SQLException
	{
		Statement st = DbHelper.getConnection(ds).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);

		ResultSet rs = st.executeQuery("SELECT * FROM CuentaPropia WHERE Id="+id);
		if(!rs.next())
		{
			st.close();
			return null;
		}
		BankAccount ow = new BankAccount();
		ow.id = rs.getInt("id");
		ow.numero = rs.getString("numero");
		ow.idBanco = rs.getInt("idBanco");
		ow.rutTitular = rs.getString("rutTitular");
		ow.nombreTitular = rs.getString("nombreTitular");
		ow.tipo = rs.getInt("tipo");
		ow.tipoCuentaBanco = rs.getInt("tipoCuentaBanco");
		ow.inactiva = rs.getInt("inactiva");
		ow.porDefecto = rs.getInt("porDefecto");
		ow.porDefectoTCV = rs.getInt("porDefectoTCV");
		ow.porDefectoTDV = rs.getInt("porDefectoTDV");
		ow.porDefectoTDC = rs.getInt("porDefectoTDC");
		ow.porDefectoCHC = rs.getInt("porDefectoCHC");
		ow.porDefectoVVC = rs.getInt("porDefectoVVC");
		ow.porDefectoTRC = rs.getInt("porDefectoTRC");
		ow.tipoMoneda = rs.getInt("tipoMoneda");
		st.close();
		return ow;
	}

	/**
	 * Runs two queries: the first finds the id by bank and number, with quotes in numero doubled
	 * by sqlText; loadById then fills the object. Returns null when nothing matches.
	 */
	static BankAccount findByBankAndNumber(DbSession ds, int banco, String numero) throws SQLException
	{
		Statement st = DbHelper.createStatement(ds);
		ResultSet rs = st.executeQuery("SELECT id FROM CuentaPropia WHERE IdBanco="+banco+" AND numero='"+sqlText(numero)+"'");
		if(!rs.next())
		{
			st.close();
			return null;
		}
		int id = rs.getInt("id");
		st.close();
		return loadById(ds,id);
	}

	public String getDisplayName(DbSession ds, int idCuenta) throws AppException
	{
		try
		{
			DbHelper.beginRead(ds);
			Permisos.check(ds,0);

			String nombre = buildDisplayName(ds,idCuenta);

			DbHelper.endRead(ds);
			return nombre;
		}
		catch(Exception ex)
		{
			throw DbHelper.wrapException(ds,ex);
		}
	}

	/**
	 * Tipo 3 gives the bank name, a dash and the number, so numero 123 yields '<bank name> - 123'.
	 * Tipo 1 gives CAJA, any other tipo gives CAJA CHICA, and a missing id gives null.
	 */
	static String buildDisplayName(DbSession ds, int idCuenta) throws SQLException
	{
		Statement st = DbHelper.getConnection(ds).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = st.executeQuery("SELECT a.numero, a.tipo, a.idBanco "+
												 "FROM CuentaPropia a "+
												 "WHERE a.Id="+idCuenta);
		if(!rs.next())
		{
			st.close();
			return null;
		}
		String numero = rs.getString("Numero");
		int tipo = rs.getInt("tipo");
		int idBanco = rs.getInt("idBanco");
		// The statement is closed before the bank-name lookup, so only one of this method's
		// statements is open at a time.
		st.close();

		if(tipo==3)	//OTRA CUENTA
		{
			String banco = BankRepository.queryBankName(ds,idBanco);
			return banco + " - " + numero;
		}
		else if(tipo==1)	// CAJA
			return "CAJA";
		else
			return "CAJA CHICA";
	}

	/**
	 * Validates, inserts and commits in one transaction, then returns the id that insertRow wrote
	 * into cuenta.
	 */
	public int insertAccount(DbSession ds, BankAccount cuenta) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(ds);
			Permisos.check(ds,0);
			cuenta.validate();
			insertRow(ds,cuenta);
			DbHelper.commit(ds);
			return cuenta.id;
		}
		catch(Exception ex)
		{
			throw DbHelper.wrapException(ds,ex);
		}
	}

	/**
	 * Any account with a bank is forced to tipo 3, whatever tipo the caller set. The id comes from
	 * DbHelper.nextId and is written back into ow, which is how insertAccount learns it.
	 */
	static int insertRow(DbSession ds, BankAccount ow) throws SQLException, AppException
	{
		// Ajustar tipo de Una cuenta bancaria
		if(ow.idBanco!=0)
			ow.tipo = 3;	// otra cuenta

		ow.id = DbHelper.nextId(ds,"CuentaPropia");

		// Rejects a second account with the same bank id and number.
		if(DbHelper.exists(ds,"SELECT * FROM CuentaPropia WHERE IdBanco="+ow.idBanco+" AND numero='"+sqlText(ow.numero)+"'"))
			throw new AppException("YA EXISTE una cuenta registrada con ese BANCO y N\u00daMERO. No se puede agregar.");

		// An inactive account may not hold any default flag, as reported by isAnyDefault.
		if(ow.inactiva==1)
		{
			if(ow.isAnyDefault())
				throw new AppException("Una cuenta por defecto no puede quedar inactiva.");
		}

		// Each default flag set on the new account is first cleared on every existing row, so
		// afterwards the new row is the only one holding it. Example: inserting with
		// porDefectoTCV=1 clears porDefectoTCV everywhere, and then the INSERT writes 1 for this
		// row.
		if(ow.porDefecto==1)
			DbHelper.execute(ds,"UPDATE CuentaPropia SET porDefecto=0");

		if(ow.porDefectoTCV==1)
			DbHelper.execute(ds,"UPDATE CuentaPropia SET porDefectoTCV=0");

		if(ow.porDefectoTDV==1)
			DbHelper.execute(ds,"UPDATE CuentaPropia SET porDefectoTDV=0");

		if(ow.porDefectoTDC==1)
			DbHelper.execute(ds,"UPDATE CuentaPropia SET porDefectoTDC=0");

		if(ow.porDefectoCHC==1)
			DbHelper.execute(ds,"UPDATE CuentaPropia SET porDefectoCHC=0");

		if(ow.porDefectoVVC==1)
			DbHelper.execute(ds,"UPDATE CuentaPropia SET porDefectoVVC=0");

		if(ow.porDefectoTRC==1)
			DbHelper.execute(ds,"UPDATE CuentaPropia SET porDefectoTRC=0");

		// Text values go through sqlText, so embedded single quotes are doubled.
		String q = "INSERT INTO CuentaPropia (id, numero, idBanco, rutTitular, nombreTitular, tipo,"+
						"tipoCuentaBanco, porDefecto, porDefectoTCV, porDefectoTDV, porDefectoTDC, "+
						"porDefectoCHC, porDefectoVVC, porDefectoTRC, tipoMoneda, inactiva"+
						") VALUES ("+
						ow.id+", '"+
						sqlText(ow.numero)+"', "+
						SqlFormat.idOrNull(ow.idBanco)+", '"+
						sqlText(ow.rutTitular)+"'"+
						",'"+
						sqlText(ow.nombreTitular)+"',"+
						ow.tipo+","+
						ow.tipoCuentaBanco+","+
						ow.porDefecto+","+
						ow.porDefectoTCV+","+
						ow.porDefectoTDV+","+
						ow.porDefectoTDC+","+
						ow.porDefectoCHC+", "+
						ow.porDefectoVVC+", "+
						ow.porDefectoTRC+","+
						ow.tipoMoneda+","+
						ow.inactiva+
						")";

		DbHelper.execute(ds,q);

		return ow.id;
	}

	/**
	 * Applies the same checks as insertRow inside one transaction. tipo is not part of the UPDATE,
	 * so it keeps its stored value even if idBanco changes.
	 */
	public void updateAccount(DbSession ds, BankAccount cuenta) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(ds);
			Permisos.check(ds,0);
			cuenta.validate();

			// The duplicate check leaves out the row's own id, so saving an unchanged number
			// passes.
			if(DbHelper.exists(ds,"SELECT * FROM CuentaPropia WHERE IdBanco="+cuenta.idBanco+" AND numero='"+sqlText(cuenta.numero)+"' AND Id<>"+cuenta.id))
				throw new AppException("YA EXISTE otra cuenta bancaria registrada con el mismo banco y n\u00famero. No se puede modificar.");

			if(cuenta.inactiva==1)
			{
				if(cuenta.isAnyDefault())
					throw new AppException("Una cuenta por defecto no puede quedar inactiva.");
			}

			// These resets also clear this row's own flags. The UPDATE below writes them back from
			// cuenta.
			if(cuenta.porDefecto==1)
				DbHelper.execute(ds,"UPDATE CuentaPropia SET porDefecto=0");

			if(cuenta.porDefectoTCV==1)
				DbHelper.execute(ds,"UPDATE CuentaPropia SET porDefectoTCV=0");

			if(cuenta.porDefectoTDV==1)
				DbHelper.execute(ds,"UPDATE CuentaPropia SET porDefectoTDV=0");

			if(cuenta.porDefectoTDC==1)
				DbHelper.execute(ds,"UPDATE CuentaPropia SET porDefectoTDC=0");

			if(cuenta.porDefectoCHC==1)
				DbHelper.execute(ds,"UPDATE CuentaPropia SET porDefectoCHC=0");

			if(cuenta.porDefectoVVC==1)
				DbHelper.execute(ds,"UPDATE CuentaPropia SET porDefectoVVC=0");

			if(cuenta.porDefectoTRC==1)
				DbHelper.execute(ds,"UPDATE CuentaPropia SET porDefectoTRC=0");

			String q = "UPDATE CuentaPropia SET numero='"+sqlText(cuenta.numero)+"', idBanco="+SqlFormat.idOrNull(cuenta.idBanco)+", "+
							"rutTitular='"+sqlText(cuenta.rutTitular)+"', nombreTitular='"+sqlText(cuenta.nombreTitular)+"', "+
							"tipoCuentaBanco="+cuenta.tipoCuentaBanco+", porDefecto="+cuenta.porDefecto+", "+
							"porDefectoTCV="+cuenta.porDefectoTCV+", porDefectoTDV="+cuenta.porDefectoTDV+", "+
							"porDefectoTDC="+cuenta.porDefectoTDC+", porDefectoCHC="+cuenta.porDefectoCHC+", "+
							"porDefectoVVC="+cuenta.porDefectoVVC+", porDefectoTRC="+cuenta.porDefectoTRC+", "+
							"tipoMoneda="+cuenta.tipoMoneda+", inactiva="+cuenta.inactiva+" "+
							"WHERE id="+cuenta.id;

			DbHelper.execute(ds,q);
			DbHelper.commit(ds);
		}
		catch(Exception ex)
		{
			throw DbHelper.wrapException(ds,ex);
		}
	}

	// Librería para obtener datos de cuentas propias (por defecto)
	public BankAccount getDefault(DbSession ds) throws AppException
	{
		try
		{
			DbHelper.beginRead(ds);
			Permisos.check(ds,0);

			BankAccount ow = findDefault(ds);

			DbHelper.endRead(ds);
			return ow;
		}
		catch(Exception ex)
		{
			throw DbHelper.wrapException(ds,ex);
		}
	}

	/**
	 * Returns the first row with PorDefecto=1, or null if there is none. The query has no ORDER
	 * BY, so if several rows are flagged the database picks which one is returned. The findDefault
	 * variants below repeat this for each of the other flags.
	 */
	static BankAccount findDefault(DbSession ds) throws SQLException
	{
		Statement st = DbHelper.getConnection(ds).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = st.executeQuery("SELECT Id FROM CuentaPropia WHERE PorDefecto=1");
		if(!rs.next())
		{
			st.close();
			return null;
		}
		int id = rs.getInt("Id");
		st.close();
		return loadById(ds,id);
	}

	static BankAccount findDefaultTCV(DbSession ds) throws SQLException
	{
		Statement st = DbHelper.getConnection(ds).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);

		ResultSet rs = st.executeQuery("SELECT Id FROM CuentaPropia WHERE PorDefectoTCV=1");
		if(!rs.next())
		{
			st.close();
			return null;
		}
		int id = rs.getInt("Id");
		st.close();
		return loadById(ds,id);
	}

	static BankAccount findDefaultTDV(DbSession ds) throws SQLException
	{
		// Uses DbHelper.createStatement instead of an explicit scrollable statement; only
		// rs.next() is called, so either kind serves.
		Statement st = DbHelper.createStatement(ds);

		ResultSet rs = st.executeQuery("SELECT Id FROM CuentaPropia WHERE PorDefectoTDV=1");
		if(!rs.next())
		{
			st.close();
			return null;
		}
		int id = rs.getInt("Id");
		st.close();
		return loadById(ds,id);
	}

	static BankAccount findDefaultTDC(DbSession ds) throws SQLException
	{
		Statement st = DbHelper.getConnection(ds).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = st.executeQuery("SELECT Id FROM CuentaPropia WHERE PorDefectoTDC=1");
		if(!rs.next())
		{
			st.close();
			return null;
		}
		int id = rs.getInt("Id");
		st.close();
		return loadById(ds,id);
	}

	static BankAccount findDefaultCHC(DbSession ds) throws SQLException
	{
		Statement st = DbHelper.createStatement(ds);
		ResultSet rs = st.executeQuery("SELECT Id FROM CuentaPropia WHERE PorDefectoCHC=1");
		if(!rs.next())
		{
			st.close();
			return null;
		}
		int id = rs.getInt("Id");
		st.close();
		return loadById(ds,id);
	}

	static BankAccount findDefaultVVC(DbSession ds) throws SQLException
	{
		Statement st = DbHelper.createStatement(ds);
		ResultSet rs = st.executeQuery("SELECT Id FROM CuentaPropia WHERE PorDefectoVVC=1");
		if(!rs.next())
		{
			st.close();
			return null;
		}
		int id = rs.getInt("Id");
		st.close();
		return loadById(ds,id);
	}

	static BankAccount findDefaultTRC(DbSession ds) throws SQLException
	{
		Statement st = DbHelper.createStatement(ds);

		ResultSet rs = st.executeQuery("SELECT Id FROM CuentaPropia WHERE PorDefectoTRC=1");
		if(!rs.next())
		{
			st.close();
			return null;
		}
		int id = rs.getInt("Id");
		st.close();
		return loadById(ds,id);
	}

	/**
	 * Refuses deletion while any movement table still references the account, and deletes only
	 * once every check has passed.
	 */
	public void deleteAccount(DbSession ds, int id) throws AppException
	{
		try
		{
			DbHelper.beginTransaction(ds);
			Permisos.check(ds,0);

			// Verificar que no existe movimiento
			if(DbHelper.exists(ds,"SELECT IdCuenta FROM AbonoCuenta WHERE IdCuenta="+id))
				throw new AppException("La cuenta registra movimiento(s). No se puede eliminar.");
			if(DbHelper.exists(ds,"SELECT IdCuenta FROM CargoCuenta WHERE IdCuenta="+id))
				throw new AppException("La cuenta registra movimiento(s). No se puede eliminar.");
			if(DbHelper.exists(ds,"SELECT IdCuenta FROM OrigenFondos WHERE IdCuenta="+id))
				throw new AppException("La cuenta registra movimiento(s). No se puede eliminar.");
			if(DbHelper.exists(ds,"SELECT IdCuenta FROM DestinoSaldoRF WHERE IdCuenta="+id))
				throw new AppException("La cuenta registra movimiento(s). No se puede eliminar.");
			if(DbHelper.exists(ds,"SELECT IdCuenta FROM CuentaDestinoPago WHERE IdCuenta="+id))
				throw new AppException("La cuenta registra movimiento(s). No se puede eliminar.");
			if(DbHelper.exists(ds,"SELECT IdCuenta FROM CuentaOrigenPago WHERE IdCuenta="+id))
				throw new AppException("La cuenta registra movimiento(s). No se puede eliminar.");
			if(DbHelper.exists(ds,"SELECT IdCuenta FROM CuentaOrigenDep WHERE IdCuenta="+id))
				throw new AppException("La cuenta registra movimiento(s). No se puede eliminar.");
			if(DbHelper.exists(ds,"SELECT IdCuenta FROM CuentaDestinoGiro WHERE IdCuenta="+id))
				throw new AppException("La cuenta registra movimiento(s). No se puede eliminar.");
			// Deposito and Giro get their own messages; every other check reports generic
			// movements.
			if(DbHelper.exists(ds,"SELECT IdCuenta FROM Deposito WHERE IdCuenta="+id))
				throw new AppException("La cuenta registra dep\u00f3sito(s). No se puede eliminar.");
			if(DbHelper.exists(ds,"SELECT IdCuenta FROM Giro WHERE IdCuenta="+id))
				throw new AppException("La cuenta registra giro(s). No se puede eliminar.");
			// Transfers are checked at both ends, as origin and as destination.
			if(DbHelper.exists(ds,"SELECT * FROM TransferenciaInt WHERE IdCuentaOrigen="+id+" OR idCuentaDestino="+id))
				throw new AppException("La cuenta registra movimiento(s). No se puede eliminar.");

			// Consolidated balance rows are the only dependent rows this method deletes. They go
			// before the account row, and both deletes commit together.
			DbHelper.execute(ds,"DELETE FROM SaldoConsolidadoCuenta WHERE IdCuenta="+id);
			DbHelper.execute(ds,"DELETE FROM CuentaPropia WHERE Id="+id);

			DbHelper.commit(ds);
		}
		catch(Exception ex)
		{
			throw DbHelper.wrapException(ds,ex);
		}
	}

	// Duplica las comillas simples para incluir texto dentro de un literal SQL
	private static String sqlText(String s)
	{
		// Example: a'b becomes a''b; null passes through unchanged.
		return s == null ? null : s.replace("'", "''");
	}

	// Clases de cuenta bancaria (tipoCuentaBanco) de las cuentas de tipo 3 que lista la sesión
	static final int CUENTA_CORRIENTE = 1;
	static final int CUENTA_AHORRO = 2;
	static final int TARJETA_CREDITO = 3;
	static final int LINEA_CREDITO = 4;
	static final int CUENTA_VISTA = 5;
	static final int CUENTA_INVERSION = 6;

	/**
	 * Active accounts of one kind, ordered by id: the bank accounts (type 3) whose tipoCuentaBanco
	 * is the given kind, or, for kind 0, the cash accounts (CAJA and CAJA CHICA).
	 */
	static Vector loadByKind(DbSession ds, int tipoCuentaBanco) throws SQLException
	{
		Vector ids;
		// Kind 0 selects tipo other than 3, that is, the cash accounts, and ignores
		// tipoCuentaBanco. Any other kind is bound as a parameter against tipoCuentaBanco.
		if(tipoCuentaBanco==0)
			ids = DbHelper.select(ds, "SELECT id FROM CuentaPropia WHERE inactiva=0 AND tipo<>3 ORDER BY id",
				rs -> Integer.valueOf(rs.getInt(1)));
		else
			ids = DbHelper.select(ds, "SELECT id FROM CuentaPropia WHERE inactiva=0 AND tipo=3 AND tipoCuentaBanco=? ORDER BY id",
				rs -> Integer.valueOf(rs.getInt(1)), tipoCuentaBanco);
		Vector vec = new Vector();
		// Makes one loadById call per id, kept in id order. Three matching accounts therefore cost
		// one id query plus three row queries.
		for(int i=0;i<ids.size();i++)
			vec.add(loadById(ds,((Integer)ids.get(i)).intValue()));
		return vec;
	}

	static Vector loadCuentasCorrientes(DbSession ds) throws SQLException { return loadByKind(ds, CUENTA_CORRIENTE); }

	/**
	 * Cash accounts use kind 0, which none of the constants above takes.
	 */
	static Vector loadCuentasCaja(DbSession ds) throws SQLException { return loadByKind(ds, 0); }

	static Vector loadCuentasAhorro(DbSession ds) throws SQLException { return loadByKind(ds, CUENTA_AHORRO); }

	static Vector loadTarjetasCredito(DbSession ds) throws SQLException { return loadByKind(ds, TARJETA_CREDITO); }

	static Vector loadLineasCredito(DbSession ds) throws SQLException { return loadByKind(ds, LINEA_CREDITO); }

	static Vector loadCuentasVista(DbSession ds) throws SQLException { return loadByKind(ds, CUENTA_VISTA); }

	static Vector loadCuentasInversion(DbSession ds) throws SQLException { return loadByKind(ds, CUENTA_INVERSION); }
}
