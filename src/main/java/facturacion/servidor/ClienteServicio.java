/*
 * Server-side client service that reads and writes Cliente rows and the data hung off them:
 * branches in SucursalCliente, delivery places, pick-up people in Retirador, credit limits and
 * balances. Every instance method is an entry point that opens a read, a write or a transaction on
 * the caller's DbSession, usually calls Permisos.checkAccess(session, 0), does its work, then ends
 * or commits, and passes any exception through DbHelper.wrapError. The static helpers, apart from
 * obtenerEmailIntercambioSinTx and obtenerEmailEnvioPdf, do no session bracketing, so several can
 * run inside one outer transaction, as procesarImportacion does with insertarCliente,
 * setCreditoSinTx and actualizarCliente. Balances come from calcularSaldoDeudor and
 * construirEstadoCuenta, which sum open amounts over FacturaV, NotaDV and BoletaV. insertarCliente
 * also creates each new client's surplus and advance documents and its head-office branch, and
 * borrarDatosCliente deletes them again.
 */
package facturacion.servidor;

import java.util.Vector;

import reutil.Util;

/**
 * Declares no fields, so an instance keeps no state between calls and works only through the
 * DbSession passed to each method.
 */
public class ClienteServicio {

	/**
	 * Copies each listed client's emailContacto into emailEnvioPDF, overwriting whatever was
	 * there, even when emailContacto is empty.
	 */
	public void copiarEmailEnvioPdf(reutil.DbSession session, Vector ids) throws reutil.AppException {
		try {
    // The transaction is opened before the permission check, and the same begin-then-check order
    // is repeated in every entry point below.
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);
    
    int id;
    for(int i=0; i<ids.size(); i++) {
      // Elements of ids must be Integer; any other type makes the cast throw, and that exception
      // is passed through wrapError like a database error.
      id= ((Integer)ids.get(i)).intValue();
      // An id with no Cliente row updates nothing and raises no error, so unknown ids are skipped
      // silently.
      reutil.DbHelper.execute(session, "UPDATE Cliente SET emailEnvioPDF=emailContacto WHERE id="+id);
    }
    // Commit runs only after every id has been updated, so the whole batch is one transaction.
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
  * marca los clientes del Vector para que se les incluya el PDF por email
  * (no se modifican los que tienen esFacturElec=2)
  */
	public void setIncluirPdf(reutil.DbSession session, Vector ids, boolean incluir) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);

    int id, incluirSN;
    for(int i=0; i<ids.size(); i++) {
      id= ((Integer)ids.get(i)).intValue();
      // The boolean is stored as 1 or 0 in the integer column incluirPDF.
      incluirSN= incluir ? 1:0;
      reutil.DbHelper.execute(session, "UPDATE Cliente SET incluirPDF="+incluirSN+" WHERE id="+id+" "
                        +"AND esFacturElec<>2");
    }
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Runs one SELECT per id and keeps the first row of each, so rows come out in the order of
	 * ids, ids with no client are left out, and an id listed twice appears twice.
	 */
	public reutil.DataTable listarDatosClientes(reutil.DbSession session, Vector ids) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);

		reutil.DataTable ret= new reutil.DataTable();
		reutil.DataTable temp;
    int id;
    for(int i=0; i<ids.size(); i++) {
      id= ((Integer)ids.get(i)).intValue();
		  temp= reutil.DbHelper.query(session, "SELECT rut, "
			                          +"nombre, nombreCorto, giro, direccion, idComuna, "
                                        +"fono1, fono2, fax, celular, "
                                        +"contacto, emailContacto, fonoContacto, detalles, "
				                      +"idVendedor, idListaPreciosBP, idListaPreciosEsp, "
                                        +"idCondicionPago, credito "
				                    +"FROM Cliente "
				                    +"WHERE id="+id);
			// The query filters on the id alone, so at most one row is expected and only row 0 is
			// copied.
			if(temp.rowCount() > 0)
        ret.addRow(temp.getRow(0));
		}
    reutil.DbHelper.end(session);
		return ret;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
  * retorna el monto total de la deuda del cliente indicado
  */
	static long calcularSaldoDeudor(reutil.DbSession session, int idCliente, boolean incluirChequesNoCobrados, boolean incluirGuiasNoFacturadas) throws java.sql.SQLException {
		// Adds up the unpaid part (monto minus montoPagado) of every non-cancelled invoice, debit
		// note and receipt of the client. UNION ALL is needed: plain UNION would merge two
		// documents whose open amounts happen to be equal and undercount the debt.
		String sql= "SELECT monto-montoPagado FROM FacturaV "
              +"WHERE idCliente="+idCliente+" "
              +"AND cancelada=0 "
            +"UNION ALL "
            +"SELECT monto-montoPagado FROM NotaDV "
              +"WHERE idCliente="+idCliente+" "
              +"AND cancelada=0 "
            +"UNION ALL "
            +"SELECT monto-montoPagado FROM BoletaV "
              +"WHERE idCliente="+idCliente+" "
              +"AND cancelada=0";
    // sumColumn(0) adds the single column of all rows; when the client has no open documents the
    // union is empty and the total starts from the result of that sum.
    long rv= reutil.DbHelper.query(session, sql).sumColumn(0);

    // resto saldo en NC con abonos
    reutil.DataTable ncAbonos= facturacion.servidor.SalesCreditNoteWithPaymentList.buildReport(
        session, 0, idCliente, -1, null, true);
    // Adds the "saldo" column of every row of the credit-notes-with-payments report built for this
    // client with the arguments shown.
    long restoNcAbonos= 0, aux;
    for(int i=0; i<ncAbonos.rowCount(); i++) {
      aux= ncAbonos.getLong(i, "saldo");
      restoNcAbonos+= aux;
    }
    // That credit-note remainder lowers the debt, because it is money the client still has in its
    // favour.
    rv-= restoNcAbonos;

    // monto de pago con cheque no cobrado
		if(incluirChequesNoCobrados) {
			// Cheque payments of type 'CH' with no fechaCobro have not been cashed yet; when the
			// caller asks, they count as debt.
			sql= "SELECT monto FROM Pago "
					 +"WHERE idCliente="+idCliente+" "
					 +"AND tipo='CH' "
           +"AND fechaCobro IS NULL";
			long aux2= reutil.DbHelper.query(session, sql).sumColumn(0);
			rv+= aux2;
		}

    // sumo las guías no facturadas
		if(incluirGuiasNoFacturadas) {
			// Dispatch guides not yet invoiced count as debt, except those whose modalidad is
			// GuiaDespacho.MODALIDAD_EXCLUIDA.
			sql= "SELECT monto FROM GuiaV "
					+"WHERE idCliente="+idCliente+" "
					+"AND facturada=0 "
					+"AND modalidad<>"+facturacion.ent.GuiaDespacho.MODALIDAD_EXCLUIDA;
			rv+= reutil.DbHelper.query(session, sql).sumColumn(0);
		}

		// Example: open invoices of 150000 and 50000, a credit-note remainder of 30000, one
		// uncashed cheque of 40000 with incluirChequesNoCobrados true and no guides gives
		// 150000+50000-30000+40000 = 210000.
		return rv;
	}

	/**
	 * Returns the credit still available, that is the assigned credit minus the debt; the value is
	 * negative when the debt exceeds the credit.
	 */
	public long obtenerSaldoCliente(reutil.DbSession session, int id) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);    

    // los cheques no cobrados son deuda de crédito si así lo indicó en los valores generales
    boolean incluirChequesCobrados= CodigoSecuencia.loadChequesCarteraSonDeudaCredito(session) == 1;
    // Uncashed cheques are counted only when the general setting returns 1, and uninvoiced guides
    // are never counted here, because false is passed.
    long rv= obtenerSaldoDisponible(session, id, incluirChequesCobrados, false);
    // no incluyo guías pendientes de facturar

    reutil.DbHelper.end(session);
    return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

  // crédito asignado menos la deuda en documentos del cliente
	static long obtenerSaldoDisponible(reutil.DbSession session, int idCliente, boolean chequesCarteraSonDeudaCredito, boolean incluirGuiasNoFacturadas) throws java.sql.SQLException {
		// Example: with the 210000 debt traced in calcularSaldoDeudor and a credit of 500000, the
		// available amount is 500000 - 210000 = 290000.
		long deudaDocumentosCliente= calcularSaldoDeudor(
        session, idCliente, chequesCarteraSonDeudaCredito, incluirGuiasNoFacturadas);
		long disponible= obtenerCredito(session, idCliente) - deudaDocumentosCliente;
		return disponible;
	}

  // @return monto de crédito asignado al cliente indicado
	static long obtenerCredito(reutil.DbSession session, int idCliente) throws java.sql.SQLException {
		// Reads the credit limit stored on the client row.
		String sql= "SELECT credito FROM Cliente "
							 +"WHERE id="+idCliente;
		reutil.DataTable temp= reutil.DbHelper.query(session, sql);
		// A missing client is treated as having 0 credit, unlike obtenerCreditoRegistrado, which
		// reports -1.
		if(temp.rowCount() == 0)
			return 0;
		return temp.getInt(0,0);
	}

	/**
	 * Builds the statement inside a read and returns it after ending the read.
	 */
	public facturacion.ent.CreditBalance obtenerEstadoCuenta(reutil.DbSession session, int id) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);
    facturacion.ent.CreditBalance rv= construirEstadoCuenta(session, id);
    reutil.DbHelper.end(session);
    return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Fills a CreditBalance with overdue and current debt, uncashed cheques, the credit-note
	 * remainder, the credit limit and the five most recent documents.
	 */
	static facturacion.ent.CreditBalance construirEstadoCuenta(reutil.DbSession session, int id) throws java.sql.SQLException {
		facturacion.ent.CreditBalance temp= new facturacion.ent.CreditBalance();

		String sql;
		// Today's date splits the open documents into overdue and current, and both WHERE clauses
		// use the same date string.
		reutil.DateValue hoy= new reutil.DateValue();
		// Uses >= today, so a document due today counts as current; only a due date strictly
		// before today counts as overdue.
		String whereVigente= "WHERE idCliente=" + id + " AND cancelada=0 "
												 + "AND fechaVencimiento>='" + hoy.toDbString() + "' ";
		String whereVencido= "WHERE idCliente=" + id + " AND cancelada=0 "
											 + "AND fechaVencimiento<'" + hoy.toDbString() + "' ";

		// deuda vencida
		sql= "SELECT monto-montoPagado FROM FacturaV " + whereVencido + " "
       +"UNION ALL "
       +"SELECT monto-montoPagado FROM NotaDV " + whereVencido + " "
       +"UNION ALL "
       +"SELECT monto-montoPagado FROM BoletaV " + whereVencido;
		// Open amount of overdue documents across the same three tables that calcularSaldoDeudor
		// uses.
		temp.deudaVencida= reutil.DbHelper.query(session, sql).sumColumn(0);

		// deuda vigente
		sql= "SELECT monto-montoPagado FROM FacturaV " + whereVigente + " "
       +"UNION ALL "
       +"SELECT monto-montoPagado FROM NotaDV " + whereVigente + " "
			 +"UNION ALL "
       +"SELECT monto-montoPagado FROM BoletaV " + whereVigente;
		// Open amount of documents not yet due; together with deudaVencida it covers every
		// non-cancelled document of the client.
		temp.deudaVigente= reutil.DbHelper.query(session, sql).sumColumn(0);

		// cheques cartera
		sql= "SELECT monto FROM Pago "
				 +"WHERE idCliente="+id+" "
				 +"AND tipo='CH' "
         +"AND fechaCobro IS NULL";
    reutil.DataTable chequesCartera= reutil.DbHelper.query(session, sql);
		// Cheques go into their own field and are not added to deudaVencida or deudaVigente.
		temp.chequesCartera+= chequesCartera.sumColumn(0);
		// Records whether the general setting counts uncashed cheques as credit debt, using the
		// same test as obtenerSaldoCliente, so whoever reads the balance can apply it.
		temp.chequesCarteraSonDeuda= CodigoSecuencia.loadChequesCarteraSonDeudaCredito(session) == 1;

    // resto saldo en NC con abonos
    reutil.DataTable ncAbonos= facturacion.servidor.SalesCreditNoteWithPaymentList.buildReport(
        session, 0, id, -1, null, true);
    // Same summing of the report's "saldo" column as in calcularSaldoDeudor, kept here as a
    // separate figure instead of being subtracted.
    long restoNcAbonos= 0, aux;
    for(int i=0; i<ncAbonos.rowCount(); i++) {
      aux= ncAbonos.getLong(i, "saldo");
      restoNcAbonos+= aux;
    }
		temp.saldoNcAbonos= restoNcAbonos;

		// Uses obtenerCreditoRegistrado, so credito is -1 when no value is found, which keeps "no
		// value" apart from a real limit of 0.
		temp.credito= obtenerCreditoRegistrado(session, id);

		// The subquery unions the three document tables without a date filter, cancelled ones
		// included; ordering by FECHA_EMISION DESC lets TOP 5 keep the five newest, with ties
		// broken by type and then descending number.
		sql= "SELECT TOP 5 idDoc, TIPO_DOC, N_DOC, FECHA_EMISION, monto FROM ("
			  +"SELECT idDoc, tipo AS TIPO_DOC, numero AS N_DOC, fechaEmision AS FECHA_EMISION, monto "
				  +"FROM FacturaV WHERE idCliente="+id+" "
				 +"UNION ALL "
				 +"SELECT idDoc, tipo AS TIPO_DOC, numero AS N_DOC, fechaEmision AS FECHA_EMISION, monto "
				  +"FROM NotaDV WHERE idCliente="+id+" "
				 +"UNION ALL "
				 +"SELECT idDoc, tipo AS TIPO_DOC, numero AS N_DOC, fechaEmision AS FECHA_EMISION, monto "
				 +"FROM BoletaV WHERE idCliente="+id+") "
				+"ORDER BY FECHA_EMISION DESC, TIPO_DOC, N_DOC DESC";
		// Result columns are idDoc, TIPO_DOC, N_DOC, FECHA_EMISION and monto.
		temp.ultimosDocumentos= reutil.DbHelper.query(session, sql);
		// Copies the numeric type code into hidden column "tipoDoc" before the visible column is
		// overwritten with text below.
		temp.ultimosDocumentos.copyToHidden(1, "tipoDoc");
    // After column 0 becomes the hidden id, visible index 0 is the type code, which is why the
    // loop and the four headers count from there.
    temp.ultimosDocumentos.setIdColumn(0, "idDoc");
    // Replaces each numeric type code with its abbreviation from DocumentType.getAbreviatura.
    for(int i=0; i<temp.ultimosDocumentos.rowCount(); i++)
      temp.ultimosDocumentos.setValue(i, 0, (Object)facturacion.ent.DocumentType.getAbreviatura(temp.ultimosDocumentos.getInt(i, 0)));
		temp.ultimosDocumentos.setHeaders(new String[] {"Doc.", "Número","Fecha Emisión", "Monto"});
    // Indexes 1 and 3 are the number and amount columns of the four visible ones.
    temp.ultimosDocumentos.setNumericColumns(new int[] {1, 3});
		return temp;
	}

	/**
	 * Returns the stored credit limit, or -1 when queryValue returns null.
	 */
	static long obtenerCreditoRegistrado(reutil.DbSession session, int id) throws java.sql.SQLException {
		String sql= "SELECT credito FROM Cliente WHERE id="+id;
		Object credito= reutil.DbHelper.queryValue(session, sql);
		if(credito == null)
			return -1;
		// The cast expects queryValue to return a Long for the credito column.
		return ((Long)credito).longValue();
	}

	/**
	 * Sets the same credit limit on every listed client in one transaction.
	 */
	public void setCredito(reutil.DbSession session, Vector ids, long credito) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);
    // All the updates happen before the single commit below.
    setCreditoSinTx(session, ids, credito);
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Opens no transaction, so the caller must hold one; procesarImportacion calls it with a
	 * one-element vector from Util.toVector.
	 */
	static void setCreditoSinTx(reutil.DbSession session, Vector ids, long credito) throws java.sql.SQLException {
    int id;
    for(int i=0; i<ids.size(); i++) {
      id= ((Integer)ids.get(i)).intValue();
      // Unknown ids update nothing; duplicate ids just write the same value again.
      reutil.DbHelper.execute(session, "UPDATE Cliente SET credito="+credito+" WHERE id="+id);
    }
	}

	/**
	 * Gathers the fields used for printing, taking the commune and city names from Comuna and
	 * Ciudad.
	 */
	static facturacion.ent.ClienteImpresion obtenerDatosImpresion(reutil.DbSession session, int idCliente) throws java.sql.SQLException {
		// These are inner joins, so a client whose idComuna has no Comuna row, or whose commune
		// has no Ciudad row, yields no row and the method returns null.
		String sql= "SELECT a.*, b.nombre AS B_NOMBRE, c.nombre AS C_NOMBRE "
				 +"FROM Cliente a, Comuna b, Ciudad c "
				 +"WHERE a.idComuna=b.id "
				 +"AND b.idCiudad=c.id "
				 +"AND a.id="+idCliente;
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		java.sql.ResultSet rs= stmt.executeQuery(sql);
		if(!rs.next()) {
			stmt.close(); return null;
		}

		// Only RUT, name, address, commune, city, first phone and fax are copied.
		facturacion.ent.ClienteImpresion rv= new facturacion.ent.ClienteImpresion();
		rv.rut= rs.getString("rut");
		rv.nombre= rs.getString("nombre");
		rv.direccion= rs.getString("direccion");
		rv.comuna= rs.getString("B_NOMBRE");
		rv.ciudad= rs.getString("C_NOMBRE");
		rv.fono= rs.getString("fono1");
		rv.fax= rs.getString("fax");
		stmt.close();
		return rv;
	}

	/**
	 * Imports a batch of client records in one transaction; any AppException from a single row,
	 * such as an unknown commune or seller, stops the loop and commit is never reached.
	 */
	public void importarClientes(reutil.DbSession session, Vector vClientesImportar, boolean actualizarDatos, boolean actualizarSaldos, boolean sóloNoExistentes) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);
    for(int i=0; i<vClientesImportar.size(); i++) {
      ((facturacion.ent.ClienteImportado)vClientesImportar.get(i)).sanitize();
    }
    // The flags decide what happens to matches: actualizarDatos overwrites fields,
    // actualizarSaldos updates credit, payment condition and block flag, and sóloNoExistentes
    // rejects any record that already exists.
    procesarImportacion(session, vClientesImportar, actualizarDatos, actualizarSaldos, sóloNoExistentes);
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) {
    throw reutil.DbHelper.wrapError(session,e);
  }
	}

	static void procesarImportacion(reutil.DbSession session, Vector vClientesImportar, boolean actualizarDatos, boolean actualizarSaldos, boolean sóloNoExistentes) throws reutil.AppException, java.sql.SQLException {
    // Communes, commune aliases, the default global price list and the default sale payment
    // condition are loaded once and reused for every record.
    Vector comunAlias= AliasComunaDao.loadAliases(session);
		Vector comunas= ComunaService.queryAllComunas(session);
    int idListaGlobalBPDefecto= PriceListService.getDefaultListId(session);
    facturacion.ent.PaymentCondition condicionPagoDefecto= PaymentConditionService.queryDefaultSale(session);

		for(int i=0; i<vClientesImportar.size(); i++) {
      facturacion.ent.ClienteImportado clienteImportar= (facturacion.ent.ClienteImportado)vClientesImportar.get(i);
      clienteImportar.sanitize();
			facturacion.ent.Client cliente= new facturacion.ent.Client();
      // Each new Client starts with these defaults; values taken from the record below replace
      // them where present.
      cliente.idListaPreciosBP= idListaGlobalBPDefecto;
      cliente.idCondicionPago= condicionPagoDefecto.id;
      // Seller 1 is the fallback; the update path below copies idVendedor only when it is greater
      // than 1, so this default never overwrites an existing client's seller.
      cliente.idVendedor= 1; // vendedor número 1
			cliente.rut= clienteImportar.rut;
			cliente.nombre= clienteImportar.nombre;
			cliente.nombreCorto= clienteImportar.nombreCorto;
      cliente.giro= clienteImportar.giro;
      cliente.direccion= clienteImportar.direccion;
			cliente.fono1= clienteImportar.fono1;
			cliente.fono2= clienteImportar.fono2;
			cliente.fax= clienteImportar.fax;
			cliente.direccion= clienteImportar.direccion;
			cliente.contacto= clienteImportar.contacto;
			cliente.emailContacto= clienteImportar.emailContacto;
			cliente.celular= clienteImportar.celular;
      cliente.detalles= clienteImportar.detalles;
			// An empty seller field keeps the default; otherwise the code is tried first and the
			// name second, and if neither matches the import stops.
			if(clienteImportar.vendedor.length() != 0) { // vendedor
				facturacion.ent.Vendedor vendedor= SellerDao.loadSellerByCode(session, clienteImportar.vendedor);
        if(vendedor == null)
          vendedor= SellerDao.loadSellerByName(session, clienteImportar.vendedor);
        if(vendedor == null)
          throw new reutil.AppException("NO EXISTE Vendedor de código(o nombre) "+clienteImportar.vendedor);
				cliente.idVendedor= vendedor.empleado.id;
			}

			// comuna
			clienteImportar.comuna= Util.normalize(clienteImportar.comuna);
			for(int j=0; j<comunas.size(); j++) {
				String unaComuna= ((reutil.PartyInfo)comunas.get(j)).nombre;
				unaComuna= Util.normalize(unaComuna);
				if(clienteImportar.comuna.equalsIgnoreCase(unaComuna)) {
					cliente.idComuna= ((reutil.PartyInfo)comunas.get(j)).id;
					break;
				}
			}
			// When no commune name matched, alias names are tried, and a matching alias supplies
			// its idRef as the commune id.
			if(cliente.idComuna == 0) {
				// probar con un alias para comuna
				for(int j=0; j<comunAlias.size(); j++) {
					String unAlias= ((reutil.Bitacora)comunAlias.get(j)).nombre;
					unAlias= Util.normalize(unAlias);
					if(clienteImportar.comuna.equalsIgnoreCase(unAlias)) {
						cliente.idComuna= ((reutil.Bitacora)comunAlias.get(j)).idRef;
						break;
					}
				}
			}
      // A value ending in "." is retried without the last character against names and then
      // aliases, for example "Stgo." is compared as "Stgo".
      if(cliente.idComuna == 0 && clienteImportar.comuna.endsWith(".")) {
        // puede que en la planilla de excel tenga los nombres de comuna abreviados con puntos
        String sinPunto= clienteImportar.comuna.substring(0, clienteImportar.comuna.length()-1);
				for(int j=0; j<comunas.size(); j++) {
					String unaComuna= ((reutil.PartyInfo)comunas.get(j)).nombre;
					unaComuna= Util.normalize(unaComuna);
          if(sinPunto.equalsIgnoreCase(unaComuna)) {
            cliente.idComuna= ((reutil.PartyInfo)comunas.get(j)).id;
            break;
          }
				}
        if(cliente.idComuna == 0) {
          for(int j=0; j<comunAlias.size(); j++) {
            String unAlias= ((reutil.Bitacora)comunAlias.get(j)).nombre;
            unAlias= Util.normalize(unAlias);
            if(sinPunto.equalsIgnoreCase(unAlias)) {
              cliente.idComuna= ((reutil.Bitacora)comunAlias.get(j)).idRef;
              break;
            }
          }
        }
      }

      // An unresolved commune that was given is an error; only an empty commune goes on to be
      // guessed from the address.
      if(cliente.idComuna == 0) {
        if(clienteImportar.comuna.length() != 0)
          throw new reutil.AppException("NO EXISTE registro de comuna llamada '"+clienteImportar.comuna+"'\n"
                              +"Registre alias si es necesario.");
        // hay casos en que el cliente no tiene la comuna separada y está como UNA sóla cadena
        // con el nombre de la comuna al final. Intento con lo último luego del último espacio
        int ultimo= clienteImportar.direccion.lastIndexOf(" ");
        if(ultimo != -1) {
          String posibleComuna= clienteImportar.direccion.substring(ultimo+1);
          for(int j=0; j<comunas.size(); j++) {
            String unaComuna= ((reutil.PartyInfo)comunas.get(j)).nombre;
            unaComuna= Util.normalize(unaComuna);
            if(posibleComuna.equalsIgnoreCase(unaComuna)) {
              cliente.idComuna= ((reutil.PartyInfo)comunas.get(j)).id;
              break;
            }
          }
          if(cliente.idComuna != 0) {
            // sí tuve éxito, actualizo el nombre para quitar el nombre de la comuna al final
            clienteImportar.direccion= clienteImportar.direccion.substring(0, ultimo);
            cliente.direccion= clienteImportar.direccion;
          }
        }
      }

      // A named payment condition must already exist; otherwise the import stops, because
      // conditions are not created here.
      if(clienteImportar.condicionPago.length() > 0) {
        facturacion.ent.PaymentCondition condicion= PaymentConditionService.queryByDescription(session, clienteImportar.condicionPago);
        if(condicion != null)
          cliente.idCondicionPago= condicion.id;
        else
          throw new reutil.AppException("NO HAY CONDICIÓN DE PAGO REGISTRADA DE NOMBRE: "+clienteImportar.condicionPago);
      }

      // A value starting with "s" or "b" blocks the client; anything else, empty included, is
      // stored as 0. The comparison is case-sensitive.
      if(clienteImportar.bloqueado.startsWith("s") || clienteImportar.bloqueado.startsWith("b"))
        cliente.bloqueado= 1;
      else 
        cliente.bloqueado= 0;

			// sanitize runs after all fields are set, so the RUT and name used in the lookups
			// below are in sanitized form.
			cliente.sanitize();
			// inicio importación
			facturacion.ent.Client clienteDatabase= null;

      // clientes similares, usando RUT
			if(cliente.rut.length() != 0) {
        // The RUT is tried first; if it finds nothing, a client with the same name is accepted
        // only when that client has no RUT, so a RUT-less client can receive the imported RUT.
        clienteDatabase= buscarClientePorRut(session, cliente.rut);
        if(clienteDatabase == null) {
          // en algunas planillas hay clientes sin RUT
          clienteDatabase= buscarClientePorNombre(session, cliente.nombre);
          // A name match that already has a RUT is a different client, so the record is treated as
          // new.
          if(clienteDatabase != null && clienteDatabase.rut.length() != 0)
            clienteDatabase= null;
        }
      } else { // se intenta encontrar usando el nombre
        // With no RUT in the record, an exact name match is the only way to find the existing
        // client.
        clienteDatabase= buscarClientePorNombre(session, cliente.nombre);
      }

			// An existing client is changed only through the flag-driven steps below; with both
			// update flags false it is left as it is.
			if(clienteDatabase != null) { // existe, actualización
        // With sóloNoExistentes set, any match stops the whole import, including records already
        // processed in this transaction.
        if(sóloNoExistentes)
          throw new reutil.AppException("Cliente YA EXISTE: RUT "+clienteDatabase.rut+" Nombre "+clienteDatabase.nombre);
        // The credit, payment condition and block flag are each written only when the imported
        // column is non-empty.
        if(actualizarSaldos) {
          if(clienteImportar.credito.length() > 0)
            setCreditoSinTx(session, Util.toVector(clienteDatabase.id),
                                    Util.toLong(clienteImportar.credito));
          if(clienteImportar.condicionPago.length() > 0) {
            facturacion.ent.PaymentCondition condicion= PaymentConditionService.queryByDescription(session, clienteImportar.condicionPago);
            if(condicion == null)
              throw new reutil.AppException("NO HAY CONDICIÓN DE PAGO REGISTRADA DE NOMBRE: "+clienteImportar.condicionPago
                                  +".\nNo se generan automáticamente. Favor registrar condición de pago primero.");
            // Written straight to the row and also mirrored into clienteDatabase, so a later
            // actualizarCliente in the same pass writes the same condition and does not undo it.
            reutil.DbHelper.execute(session, "UPDATE Cliente SET idCondicionPago="+condicion.id+" WHERE id="
                                  +clienteDatabase.id);
            clienteDatabase.idCondicionPago= condicion.id;
          }
          // Uses the 0 or 1 worked out earlier from the imported text.
          if(clienteImportar.bloqueado.length() > 0)
            reutil.DbHelper.execute(session, "UPDATE Cliente SET bloqueado="+cliente.bloqueado+" WHERE id="+clienteDatabase.id);
        }
        // Empty imported values never erase stored ones; each field is replaced only when the
        // record supplies it.
        if(actualizarDatos) {
          clienteDatabase.sanitize();
          // The RUT is filled only when the stored client has none; an existing RUT is never
          // overwritten by the import.
          if(cliente.rut.length() != 0 && clienteDatabase.rut.length() == 0)
            clienteDatabase.rut= cliente.rut;
          if(cliente.nombre.length() != 0)
            clienteDatabase.nombre= cliente.nombre;
          if(cliente.nombreCorto.length() != 0)
            clienteDatabase.nombreCorto= cliente.nombreCorto;
          if(cliente.direccion.length() != 0)
            clienteDatabase.direccion= cliente.direccion;
          if(cliente.idComuna != 0)
            clienteDatabase.idComuna= cliente.idComuna;
          if(cliente.giro.length() != 0)
            clienteDatabase.giro= cliente.giro;
          if(cliente.fono1.length() != 0)
            clienteDatabase.fono1= cliente.fono1;
          if(cliente.fono2.length() != 0)
            clienteDatabase.fono2= cliente.fono2;
          if(cliente.fax.length() != 0)
            clienteDatabase.fax= cliente.fax;
          if(cliente.contacto.length() != 0)
            clienteDatabase.contacto= cliente.contacto;
          if(cliente.emailContacto.length() != 0)
            clienteDatabase.emailContacto= cliente.emailContacto;
          if(cliente.celular.length() != 0)
            clienteDatabase.celular= cliente.celular;
          if(cliente.detalles.length() != 0)
            clienteDatabase.detalles= cliente.detalles;
          // A value of 1 is the import default, so only an explicitly resolved seller replaces the
          // stored one.
          if(cliente.idVendedor > 1)
            clienteDatabase.idVendedor= cliente.idVendedor;
          // actualizarCliente returns without writing when the RUT is generic, so such clients are
          // not changed by this step.
          actualizarCliente(session, clienteDatabase);
        }
			} else { // agregación
        // A country of 0 or below defaults to 1 before insertion.
        if(cliente.idPais <= 0)
          cliente.idPais= 1;
        // insertarCliente also creates the surplus and advance documents and the head-office
        // branch, all keyed to the generated id.
        cliente.id= insertarCliente(session, cliente);

        // An explicit id in the record replaces the generated one, and every row just created
        // under the generated id is moved to it.
        if(clienteImportar.id.length() != 0) {
          // si me especificaron el id del cliente
          int id= Integer.parseInt(clienteImportar.id);
          // The '?' forms bind the new id first and the generated id second.
          reutil.DbHelper.execute(session, "UPDATE Cliente SET id="+id+" WHERE id="+cliente.id);
          reutil.DbHelper.execute(session, "UPDATE SobrantePago SET idCliente=? WHERE idCliente=?", id, cliente.id);
          // This must run before the Adelanto update, because the subquery finds the advance
          // document through Adelanto rows that still carry the generated id.
          reutil.DbHelper.execute(session, "UPDATE DTV SET idCliente=? WHERE id IN (SELECT idDoc FROM Adelanto WHERE idCliente=?)", id, cliente.id);
          reutil.DbHelper.execute(session, "UPDATE Adelanto SET idCliente=? WHERE idCliente=?", id, cliente.id);
          reutil.DbHelper.execute(session, "UPDATE SucursalCliente SET idCliente=? WHERE idCliente=?", id, cliente.id);
          cliente.id= id;
        }

        // The imported credit is applied after insertion because insertarCliente always overwrites
        // credito with the default credit.
        if(clienteImportar.credito.length() > 0)
          setCreditoSinTx(session, Util.toVector(cliente.id),
                                  Util.toLong(clienteImportar.credito));
        // Runs after the credit update, so a blocked client ends with credit 0 even when a credit
        // was imported.
        if(clienteImportar.bloqueado.length() > 0) {
          if(cliente.bloqueado == 1) // si "bloquear" es "sí"
            reutil.DbHelper.execute(session, "UPDATE Cliente SET bloqueado="+cliente.bloqueado+", credito=0"
                          +" WHERE id="+cliente.id);
          else
            reutil.DbHelper.execute(session, "UPDATE Cliente SET bloqueado="+cliente.bloqueado
                          +" WHERE id="+cliente.id);
        }
      }
		}
	}

	/**
	 * Lists active clients only, with the same seller restriction as buscarClientes.
	 */
	public reutil.DataTable listarClientes(reutil.DbSession session) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);

    reutil.DataTable rv= listarClientesPorEstado(session, facturacion.ent.DocumentType.ACTIVOS);

    reutil.DbHelper.end(session);
    return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
  * si el usuario tiene el permiso 7006 sólo se listan los clientes de los que es vendedor
  * @param estado puede ser <code>facturacion.ent.DocumentType.ACTIVOS, INACTIVOS</code> u otro para ambos
  * @return null si se encuentran más clientes que el máximo permitido
  */
	public reutil.DataTable buscarClientes(reutil.DbSession session, int estado, String rut, boolean incluirCasaMatriz) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);

		// Builds the full list for the requested state first; the RUT or name filter then runs in
		// memory.
		reutil.DataTable temp= listarClientesPorEstado(session, estado);

    // selección si el usuario ingresó el rut
		if(rut != null)
			temp= filtrarPorRut(temp, rut, incluirCasaMatriz);

    // si se encontraron más de cierto número de clientes mejor termino
    if(temp.rowCount() > facturacion.ent.DocumentType.MAX_RESULTADOS) {
      // The read is ended before the early null return, just as on the normal path.
      reutil.DbHelper.end(session);
			return null;
    }

    // Links the visible name and RUT columns to the hidden "id", passing true only for the RUT
    // column.
    temp.linkColumn(1, "Cliente.nombre", "id");
    temp.linkKeyColumn(0, "Cliente.rut", "id", true);
    reutil.DbHelper.end(session);
		return temp;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * The seller restriction is decided by whether an AsignacionPermiso row with idPermiso 7006
	 * exists for session.user.
	 */
	static reutil.DataTable listarClientesPorEstado(reutil.DbSession session, int estado) throws java.sql.SQLException {
		// determino si el usuario solo puede ver sus clientes o todos los clientes
		boolean soloClientesVendedor= reutil.DbHelper.exists(session,"SELECT idPermiso FROM AsignacionPermiso WHERE idPermiso=7006 AND "
													 +"idUsuario='"+session.user+"'");
		// Only the three visible headers are declared here, while each row below also carries the
		// id in first place.
		String columns[]= new String[] {"RUT", "Nombre", "Nombre Corto"};
		reutil.DataTable rv= new reutil.DataTable(columns);
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);

		// Adds the WHERE clause per branch below, because the restricted branch has to join
		// Usuario first.
		String sql= "SELECT a.Id, a.Rut, a.Nombre, a.NombreCorto FROM Cliente a ";
		// Restricted users see only clients whose idVendedor is the employee of the Usuario whose
		// nick is the session user; the state filter is then appended with AND.
		if(soloClientesVendedor) {
			sql+= ", Usuario b WHERE a.idVendedor=b.idEmpleado"
					+" AND b.nick='"+session.user+"' ";
			if(estado==facturacion.ent.DocumentType.ACTIVOS)
				sql+= "AND a.Inactivo=0 ";
			else if(estado==facturacion.ent.DocumentType.INACTIVOS)
				sql+= "AND a.Inactivo=1 ";
		} else {
			// Any state other than ACTIVOS or INACTIVOS adds no filter, so both are listed.
			if(estado==facturacion.ent.DocumentType.ACTIVOS)
				sql+= "WHERE a.Inactivo=0 ";
			else if(estado==facturacion.ent.DocumentType.INACTIVOS)
				sql+= "WHERE a.Inactivo=1 ";
		}
		sql+= "ORDER BY a.Nombre";
		java.sql.ResultSet rs= stmt.executeQuery(sql);

		// Each row is id, RUT, name and short name in that order, matching the id column set
		// below.
		while(rs.next()) {
			Vector row= new Vector();
			row.add(Integer.valueOf(rs.getInt("Id")));
			row.add(rs.getString("Rut"));
			row.add(rs.getString("Nombre"));
			row.add(rs.getString("NombreCorto"));
			rv.addRow(row);
		}
		// Turns column 0 into the hidden "Id", so RUT, name and short name become visible indexes
		// 0 to 2, which filtrarPorRut relies on.
		rv.setIdColumn(0, "Id");
		rv.setHeaders(new String[] {"RUT", "Nombre", "Nombre corto"});
		stmt.close();
		return rv;
	}

  /**
   * Builds a new table with the rows whose RUT starts with the search text or whose name or short
   * name contains it.
   */
  private static reutil.DataTable filtrarPorRut(reutil.DataTable clientes, String rut, boolean incluirCasaMatriz) {
    String columns[]= new String[] {"RUT", "Nombre", "Nombre Corto"};
		reutil.DataTable rv= new reutil.DataTable(columns);
		// Dots are removed first, for example "12.345.678-9" becomes "12345678-9".
		rut= Util.clean(rut).replace(".","");
		// Seven or more characters are taken to include the check digit, so the dash is removed
		// too and the example becomes "123456789"; shorter text keeps any dash.
		if(rut.length() >= 7) // asumo que rut incluye dv
			rut= rut.replace("-","");
		rut= Util.normalize(rut);
    int hallado;
    for(int i=0; i<clientes.rowCount(); i++) {
      String rut2= ""+clientes.getValue(i, 0); // rut
      String nombre= ""+clientes.getValue(i, 1);
      String nombreCorto= ""+clientes.getValue(i, 2);
      // Without incluirCasaMatriz, rows whose RUT is exactly "66.666.666-6" are skipped.
      if(!incluirCasaMatriz && rut2.equals("66.666.666-6"))
        continue;
      hallado= 0;
			// The stored RUT is stripped of dots and dashes before the prefix test, so
			// "12.345.678-9" matches the search "12345" or "123456789".
			if(    (rut2.replace(".","").replace("-",""))
                     .startsWith(rut) )
        hallado= 1;
			else if(Util.containsWords(rut, nombre+" "+nombreCorto))
        hallado= 1; // debe estar en su nombre o nombre corto
      if(hallado == 0)
        continue;

      // The new row puts the hidden id last, which is why the id column here is index 3 rather
      // than 0.
      Vector row= new Vector();
      row.add(clientes.getValue(i, 0));
      row.add(clientes.getValue(i, 1));
      row.add(clientes.getValue(i, 2));
      row.add(clientes.getHiddenValue(i, "Id"));
      rv.addRow(row);
    }
    rv.setIdColumn(3, "Id");
    return rv;
  }

	public int obtenerIdVendedor(reutil.DbSession session, int idCliente) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);    
    String sql= "SELECT idVendedor FROM Cliente WHERE id="+idCliente;
    int rv= reutil.DbHelper.queryInt(session, sql);
    // A zero result is reported as -1.
    if(rv == 0)
      rv= -1;
    reutil.DbHelper.end(session);
	  return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	public facturacion.ent.Client obtenerCliente(reutil.DbSession session, int id) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);

		// cargarCliente returns null for an unknown id, and that null is passed back to the
		// caller.
		facturacion.ent.Client rv= cargarCliente(session, id);
		reutil.DbHelper.end(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	public facturacion.ent.Client obtenerClientePorRut(reutil.DbSession session, String rut) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);

		// The RUT is escaped with Util.sqlEscape before it goes into the lookup.
		rut= Util.sqlEscape(rut);
		facturacion.ent.Client rv= buscarClientePorRut(session, rut);
    reutil.DbHelper.end(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Finds the first Cliente row whose Rut equals the text exactly, then loads the whole client
	 * by id.
	 */
	public static facturacion.ent.Client buscarClientePorRut(reutil.DbSession session, String rut) throws java.sql.SQLException {
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		java.sql.ResultSet rs= stmt.executeQuery("SELECT Id FROM Cliente "
																				+"WHERE Rut='"+rut+"'");
		if(!rs.next()) {
			stmt.close(); return null;
		}

		int id= rs.getInt("id");
		// The statement is closed before cargarCliente opens its own.
		stmt.close();
		return cargarCliente(session, id);
	}

	/**
	 * Same as buscarClientePorRut but compares the name exactly, taking the first match when
	 * several clients share a name.
	 */
	static facturacion.ent.Client buscarClientePorNombre(reutil.DbSession session, String nombre) throws java.sql.SQLException {
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		java.sql.ResultSet rs= stmt.executeQuery("SELECT Id FROM Cliente "
																				+"WHERE nombre='"+nombre+"'");
		if(!rs.next()) {
			stmt.close(); return null;
		}

		int id= rs.getInt("id");
		stmt.close();
		return cargarCliente(session, id);
	}

	/**
	 * Loads every Cliente column into a Client plus its branches; returns null when no row exists.
	 */
	static facturacion.ent.Client cargarCliente(reutil.DbSession session, int id) throws java.sql.SQLException {
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		String sql= "SELECT * FROM Cliente WHERE Id="+id;
		java.sql.ResultSet rs= stmt.executeQuery(sql);
		if(!rs.next()) {
			stmt.close(); return null;
		}

		facturacion.ent.Client temp= new facturacion.ent.Client();
		temp.id= id;
		temp.rut= rs.getString("Rut");
		temp.nombre= rs.getString("Nombre");
		temp.nombreCorto= rs.getString("NombreCorto");
		temp.idTipo= rs.getInt("idTipo");
		temp.direccion= rs.getString("Direccion");
		temp.idComuna= rs.getInt("IdComuna");
		temp.fono1= rs.getString("Fono1");
		temp.fono2= rs.getString("Fono2");
		temp.fax= rs.getString("Fax");
		temp.celular= rs.getString("Celular");
		temp.contacto= rs.getString("Contacto");
		temp.emailContacto= rs.getString("EmailContacto");
		temp.fonoContacto= rs.getString("FonoContacto");
		temp.giro= rs.getString("Giro");
		temp.detalles= rs.getString("Detalles");
		temp.idListaPreciosEsp= rs.getInt("IdListaPreciosEsp");
		temp.idListaPreciosBP= rs.getInt("IdListaPreciosBP");
		temp.ropaPersonalSeCobra= rs.getInt("ropaPersonalSeCobra");
		temp.idVendedor= rs.getInt("IdVendedor");
		temp.fechaCreacion= reutil.DateValue.fromResultSet(rs, "FechaCreacion");
		temp.selladoAVendedor= rs.getInt("SelladoAVendedor");
		temp.idCondicionPago= rs.getInt("IdCondicionPago");
		temp.inactivo= rs.getInt("Inactivo");
		temp.bloqueado= rs.getInt("bloqueado");
		temp.credito= rs.getLong("credito");
		temp.asegurado= rs.getInt("asegurado");
    temp.idSeguroVentas= rs.getInt("idSeguroVentas");
		temp.obsConsultaPagos= rs.getString("obsConsultaPagos");
		temp.obsRetiroPagos= rs.getString("obsRetiroPagos");
		temp.otrasObsCobranza= rs.getString("otrasObsCobranza");
    temp.idPais= rs.getInt("idPais");
    temp.idRuta= rs.getInt("idRuta");
    temp.esFacturElec= rs.getInt("esFacturElec");
    temp.emailIntercambioXML= rs.getString("emailIntercambioXML");
    temp.emailEnvioPDF= rs.getString("emailEnvioPDF");
    temp.avisarOC= rs.getInt("avisarOC");
    temp.incluirPDF= rs.getInt("incluirPDF");
    // cargarSucursales excludes the head-office branch, so sucursales holds only the other
    // branches.
    temp.sucursales= cargarSucursales(session, id);
		stmt.close();
		return temp;
	}

	public String obtenerNombre(reutil.DbSession session, int id) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);

    String rv= consultarNombre(session, id);
    reutil.DbHelper.end(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Returns null when the client does not exist or when its Nombre is SQL NULL.
	 */
	static String consultarNombre(reutil.DbSession session, int id) throws java.sql.SQLException {
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		String sql= "SELECT Nombre FROM Cliente WHERE Id="+id;
		java.sql.ResultSet rs= stmt.executeQuery(sql);
		if(!rs.next()) {
			stmt.close(); return null;
		}
		String nombre= rs.getString("Nombre");
		stmt.close();
		return nombre;
	}

	/**
	 * Sets bloqueado to 1 or 0 on each listed client within one transaction.
	 */
	public void setBloqueado(reutil.DbSession session, Vector ids, boolean estado) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);
    int id;
    for(int i=0; i<ids.size(); i++) {
      id= ((Integer)ids.get(i)).intValue();
      if(estado)
        reutil.DbHelper.execute(session, "UPDATE Cliente SET bloqueado=1 WHERE id="+id);
      else
        reutil.DbHelper.execute(session, "UPDATE Cliente SET bloqueado=0 WHERE id="+id);
    }
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Assigns the same sales-insurance id to every listed client.
	 */
	public void setSeguroVentas(reutil.DbSession session, Vector ids, int idSeguroVentas) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);
    int id;
    for(int i=0; i<ids.size(); i++) {
      id= ((Integer)ids.get(i)).intValue();
      reutil.DbHelper.execute(session, "UPDATE Cliente SET idSeguroVentas="+idSeguroVentas+" WHERE id="+id);
    }
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	public void setSelladoVendedor(reutil.DbSession session, Vector ids, int selladoAVendedor) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);
    int id;
    for(int i=0; i<ids.size(); i++) {
      id= ((Integer)ids.get(i)).intValue();
      // Rows whose idVendedor is 1 are left unchanged by the AND condition.
      reutil.DbHelper.execute(session, "UPDATE Cliente SET selladoAVendedor="+selladoAVendedor+" WHERE id="+id+" AND idVendedor<>1");
    }
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	public String obtenerRut(reutil.DbSession session, int id) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);

    String rv= consultarRut(session, id);
    reutil.DbHelper.end(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Returns null when no client has this id; modificarCliente uses that to detect a client
	 * deleted meanwhile.
	 */
	static String consultarRut(reutil.DbSession session, int idCliente) throws java.sql.SQLException {
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		String sql= "SELECT Rut FROM Cliente WHERE Id="+idCliente;
		java.sql.ResultSet rs= stmt.executeQuery(sql);
		if(!rs.next()) {
			stmt.close(); return null;
		}

		String rv= rs.getString("Rut");
		stmt.close();
		return rv;
	}

	/**
	 * Returns -1 when no client has exactly this RUT, otherwise the id of the first match.
	 */
	static int buscarIdPorRut(reutil.DbSession session, String rut) throws java.sql.SQLException {
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		java.sql.ResultSet rs= stmt.executeQuery("SELECT id FROM Cliente WHERE rut='"+rut+"'");
		if(!rs.next()) {
			stmt.close(); return -1;
		}

		int rv= rs.getInt("id");
		stmt.close();
		return rv;
	}

	/**
	 * Returns -1 when no client has exactly this name.
	 */
	static int buscarIdPorNombre(reutil.DbSession session, String nombre) throws java.sql.SQLException {
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		java.sql.ResultSet rs= stmt.executeQuery("SELECT id FROM Cliente WHERE nombre='"+nombre+"'");
		if(!rs.next()) {
			stmt.close(); return -1;
		}

		int rv= rs.getInt("id");
		stmt.close();
		return rv;
	}

	/**
	 * Returns null when the id is unknown.
	 */
	static String consultarNombreCorto(reutil.DbSession session, int id) throws java.sql.SQLException {
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		String sql= "SELECT NombreCorto FROM Cliente WHERE Id="+id;
		java.sql.ResultSet rs= stmt.executeQuery(sql);
		if(!rs.next()) {
			stmt.close(); return null;
		}
		String rv= rs.getString("NombreCorto");
		stmt.close();
		return rv;
	}

	public String obtenerEmailIntercambio(reutil.DbSession session, int idCliente) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    // Returns null for an unknown client.
    String rv= consultarEmailIntercambio(session, idCliente);
    reutil.DbHelper.end(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Does its own read bracketing, so it must not be called from inside another helper's open
	 * read.
	 */
	static String obtenerEmailIntercambioSinTx(reutil.DbSession session, int idCliente) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    String rv= consultarEmailIntercambio(session, idCliente);
    reutil.DbHelper.end(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Reads the stored exchange email, which insertarCliente fills from FacturadorE for RUTs found
	 * there.
	 */
	static String consultarEmailIntercambio(reutil.DbSession session, int idCliente) throws java.sql.SQLException {
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		String sql= "SELECT emailIntercambioXML FROM Cliente WHERE id="+idCliente;
		java.sql.ResultSet rs= stmt.executeQuery(sql);
		if(!rs.next()) {
			stmt.close(); return null;
		}
		String rv= rs.getString("emailIntercambioXML");
		stmt.close();
		return rv;
	}

	/**
	 * Looks up by exact RUT text and returns null when none matches.
	 */
	static String consultarEmailIntercambioPorRut(reutil.DbSession session, String rut) throws java.sql.SQLException {
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		String sql= "SELECT emailIntercambioXML FROM Cliente WHERE rut='"+rut+"'";
		java.sql.ResultSet rs= stmt.executeQuery(sql);
		if(!rs.next()) {
			stmt.close(); return null;
		}
		String rv= rs.getString("emailIntercambioXML");
		stmt.close();
		return rv;
	}

	/**
	 * Returns the raw esFacturElec value; insertarCliente stores 0 for clients not in FacturadorE
	 * and portalSII plus 1 for those found.
	 */
	static int esFacturaElectronica(reutil.DbSession session, int idCliente) throws java.sql.SQLException {
		String sql= "SELECT esFacturElec FROM Cliente WHERE id="+idCliente;
		return reutil.DbHelper.queryInt(session, sql);
	}

	/**
	 * Opens and ends its own read around the lookup.
	 */
	static String obtenerEmailEnvioPdf(reutil.DbSession session, int idCliente) throws Exception {
		try {
    reutil.DbHelper.beginRead(session);
    String rv= consultarEmailEnvioPdf(session, idCliente);
    reutil.DbHelper.end(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Returns null when no client has this id.
	 */
	static String consultarEmailEnvioPdf(reutil.DbSession session, int idCliente) throws java.sql.SQLException {
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		String sql= "SELECT emailEnvioPDF FROM Cliente WHERE id="+idCliente;
		java.sql.ResultSet rs= stmt.executeQuery(sql);
		if(!rs.next()) {
			stmt.close(); return null;
		}
		String rv= rs.getString("emailEnvioPDF");
		stmt.close();
		return rv;
	}

	public facturacion.ent.Client obtenerClientePorNombreCorto(reutil.DbSession session, String nombreCorto) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);

		// The short name is escaped before it is embedded; only the first matching row is used.
		nombreCorto= Util.sqlEscape(nombreCorto);
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		java.sql.ResultSet rs= stmt.executeQuery("SELECT Id FROM Cliente "
																				+"WHERE NombreCorto='"+nombreCorto+"'");
		if(!rs.next()) {
			// The read is ended on this early return as well.
			stmt.close(); reutil.DbHelper.end(session); return null;
		}

		int id= rs.getInt("Id");
		stmt.close();
		facturacion.ent.Client rv= cargarCliente(session, id);
    reutil.DbHelper.end(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Sets the inactive flag on each listed client.
	 */
	public void setInactivo(reutil.DbSession session, Vector ids, int inactivo) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);

    // The value is checked after the transaction has begun but before any update runs, so a bad
    // value changes nothing.
    if(inactivo != 0 && inactivo != 1)
      throw new reutil.AppException("Parámetro inválido");
    int id;
    for(int i=0; i<ids.size(); i++) {
      id= ((Integer)ids.get(i)).intValue();
      // Client id 1 is skipped even when listed.
      if(id != 1) // el cliente de id 1 no se modifica
        reutil.DbHelper.execute(session, "UPDATE Cliente SET inactivo="+inactivo+" WHERE Id="+id);
    }
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Sets the same client type on every listed client.
	 */
	public void setTipo(reutil.DbSession session, Vector ids, int idtipo) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);
    int id;
    for(int i=0; i<ids.size(); i++) {
      id= ((Integer)ids.get(i)).intValue();
      reutil.DbHelper.execute(session, "UPDATE Cliente SET IdTipo="+idtipo+" WHERE Id="+id);
    }
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Sets the same payment condition on every listed client; the id is not checked against
	 * existing conditions.
	 */
	public void setCondicionPago(reutil.DbSession session, Vector ids, int idcondicionpago) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);
    int id;
    for(int i=0; i<ids.size(); i++) {
      id= ((Integer)ids.get(i)).intValue();
      reutil.DbHelper.execute(session, "UPDATE Cliente SET idCondicionPago="+idcondicionpago+" WHERE Id="+id);
    }
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Sets the same seller on every listed client.
	 */
	public void setVendedor(reutil.DbSession session, Vector ids, int idVendedor) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);
    int id;
    for(int i=0; i<ids.size(); i++) {
      id= ((Integer)ids.get(i)).intValue();
      reutil.DbHelper.execute(session, "UPDATE Cliente SET idVendedor="+idVendedor+" WHERE Id="+id);
    }
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Sets the same route on every listed client.
	 */
	public void setRuta(reutil.DbSession session, Vector ids, int idRuta) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);
    int id;
    for(int i=0; i<ids.size(); i++) {
      id= ((Integer)ids.get(i)).intValue();
      reutil.DbHelper.execute(session, "UPDATE Cliente SET idRuta="+idRuta+" WHERE Id="+id);
    }
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	public facturacion.ent.ClienteResumen agregarCliente(reutil.DbSession session, facturacion.ent.Client cliente) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);

    // Sanitizing happens before insertarCliente so its checks and the INSERT see normalized
    // fields.
    cliente.sanitize();
		insertarCliente(session, cliente);

    facturacion.ent.ClienteResumen rv= new facturacion.ent.ClienteResumen();
    rv.id= cliente.id;
    // Returns the values insertarCliente actually stored, for example the default credit rather
    // than any credit the caller set.
    rv.credito= cliente.credito;
    rv.esFacturElec= cliente.esFacturElec;
    rv.emailIntercambioXML= cliente.emailIntercambioXML;

    reutil.DbHelper.commit(session);
    return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Inserts the client after validating the RUT, price lists and short name, then creates its
	 * surplus and advance documents and the head-office branch; returns the new id, also left in
	 * cliente.id.
	 */
	public static int insertarCliente(reutil.DbSession session, facturacion.ent.Client cliente) throws java.sql.SQLException, reutil.AppException {
    // Electronic-invoicing fields always start cleared and are set below only from FacturadorE, so
    // caller values are ignored.
    cliente.emailIntercambioXML= "";
    cliente.esFacturElec= 0;
		if(cliente.rut.length() != 0) {
      // Generic RUTs as judged by Client.esRutGenerico cannot be used for a new client.
      if(facturacion.ent.Client.esRutGenerico(cliente.rut))
        throw new reutil.AppException("No puede agregar cliente con ese RUT ("+cliente.rut+")");
			// RUTs are unique among clients; an empty RUT skips this check, so several clients may
			// have none.
			boolean existe= reutil.DbHelper.exists(session, "SELECT * FROM Cliente "
																		+"WHERE Rut='"+cliente.rut+"'");
			if(existe)
				throw new reutil.AppException("YA EXISTE un Cliente registrado con ese RUT("+cliente.rut+"). No se puede agregar.");

      // Only a RUT passing isValidRut is looked up in FacturadorE; an invalid but non-empty RUT is
      // still stored.
      if(reutil.CodeValidator.isValidRut(cliente.rut)) {
        int indice= cliente.rut.indexOf("-");
        String sRutSinDV= cliente.rut.substring(0, indice);
        // Example: "12.345.678-9" gives "12.345.678" before the dash and 12345678 once dots are
        // removed.
        int rutSinDV= Integer.parseInt(sRutSinDV.replace(".",""));
        reutil.DataTable temp= reutil.DbHelper.query(session, "SELECT portalSII, email "
                                          +"FROM FacturadorE "
                                          +"WHERE rutSinDV="+rutSinDV);
        if(temp.rowCount() > 0) {
          // Stores portalSII plus 1, so 0 becomes 1 and 1 becomes 2, keeping 0 for clients not
          // found in FacturadorE.
          cliente.esFacturElec= temp.getInt(0, 0)+1;
          cliente.emailIntercambioXML= ""+temp.getValue(0, 1);
        }
      }
		}
		// The global price list is required and must still exist; the partial list is optional and
		// checked only when non-zero.
		if(!PriceListService.isGlobalList(session, cliente.idListaPreciosBP))
			throw new reutil.AppException("La lista de precios global asignada YA NO EXISTE");
    if(cliente.idListaPreciosEsp != 0) {
      if(!PriceListService.isPartialList(session, cliente.idListaPreciosEsp))
        throw new reutil.AppException("La lista de precios parcial asignada YA NO EXISTE");
    }
    // Truncated to 50 characters before the uniqueness check, so the check compares the value that
    // will be stored; two short names that differ only after character 50 collide.
    cliente.nombreCorto= Util.truncate(cliente.nombreCorto, 50);
    if(cliente.nombreCorto.length() != 0) {
      boolean existe= reutil.DbHelper.exists(session, "SELECT * FROM Cliente WHERE NombreCorto='"+cliente.nombreCorto+"'");
      if(existe)
        throw new reutil.AppException("YA EXISTE un Cliente con ese NOMBRE CORTO. No se puede agregar."
                            +"\n\n("+cliente.nombreCorto+")");
    }
    // The id is taken before the INSERT because the documents and branch created below are keyed
    // to it.
    cliente.id= reutil.DbHelper.nextId(session,"Cliente");

    // A payment condition of 0 is replaced by the default sale condition.
    if(cliente.idCondicionPago == 0) // si la condición de pago no viene
      cliente.idCondicionPago= PaymentConditionService.queryDefaultSaleId(session);

    if(cliente.fechaCreacion == null)
      cliente.fechaCreacion= new reutil.DateValue();

    // The caller's credit is always replaced by the configured default credit.
    cliente.credito= CodigoSecuencia.getCreditoPorDefecto(session);
    // rutNorm and nombreNorm store normalized copies of RUT and name next to the originals; a
    // partial price list of 0 goes through SqlFormat.idOrNull.
    String sql= "INSERT INTO Cliente (id, rut, rutNorm, Nombre, nombreNorm, NombreCorto, IdTipo, "
                +"Direccion, IdComuna, "
                +"Fono1, Fono2, Fax, Celular, Contacto, EmailContacto, FonoContacto, Giro, Detalles, "
                +"IdListaPreciosBP, idListaPreciosEsp, ropaPersonalSeCobra, IdVendedor, fechaCreacion, "
                +"SelladoAVendedor, idCondicionPago, credito, idPais, idRuta, inactivo, esFacturElec, "
                +"emailIntercambioXML, emailEnvioPDF, avisarOC, incluirPDF, idSeguroVentas) VALUES ("
                +cliente.id+","
                +"'"+cliente.rut+"', '"+Util.normalizeRut(cliente.rut)+"',"
                +"'"+cliente.nombre+"', '"+Util.normalizeName(cliente.nombre)+"',"
                +"'"+cliente.nombreCorto+"',"
                +cliente.idTipo+","
                +"'"+cliente.direccion+"',"
                +cliente.idComuna+","
                +"'"+cliente.fono1+"',"
                +"'"+cliente.fono2+"',"
                +"'"+cliente.fax+"',"
                +"'"+cliente.celular+"',"
                +"'"+cliente.contacto+"',"
                +"'"+cliente.emailContacto+"',"
                +"'"+cliente.fonoContacto+"',"
                +"'"+cliente.giro+"',"
                +"'"+cliente.detalles+"',"
                +cliente.idListaPreciosBP+","
                +reutil.SqlFormat.idOrNull((long)cliente.idListaPreciosEsp)+","
                +cliente.ropaPersonalSeCobra+","
                +cliente.idVendedor+","
                +"'"+reutil.DateFormatter.toDbDate(cliente.fechaCreacion)+"',"
                +cliente.selladoAVendedor+","
                +cliente.idCondicionPago+","
						   	+cliente.credito+","
                +cliente.idPais+","
                +cliente.idRuta+","
                +cliente.inactivo+","
                +cliente.esFacturElec+","
                +"'"+cliente.emailIntercambioXML+"',"
                +"'"+cliente.emailEnvioPDF+"',"
                +cliente.avisarOC+","
                +cliente.incluirPDF+","
                +cliente.idSeguroVentas+")";
		reutil.DbHelper.execute(session, sql);

    // creo un DTV de sobrante, lo asocio con el cliente y lo agrego
    int idSobrante= DteImporter
        .insertSalesDocument(session, new facturacion.ent.DocumentRef(cliente.id,
        facturacion.ent.DocumentType.TIPO_SOBRANTE, new reutil.DateValue()), 0);
    // Links the new surplus document to the client; borrarDatosCliente deletes this row and that
    // document together.
    sql= "INSERT INTO SobrantePago (idDoc, idCliente) VALUES ("
         +idSobrante+","+cliente.id+")";
    reutil.DbHelper.execute(session, sql);

    // creo un DTV de adelanto, lo asocio con el cliente y lo agrego
    int idAdelanto= DteImporter
        .insertSalesDocument(session, new facturacion.ent.DocumentRef(0L,
        facturacion.ent.DocumentType.TIPO_ADELANTO, new reutil.DateValue(), cliente.id, -1), 0);
    // Links the new advance document to the client in the same way.
    sql= "INSERT INTO Adelanto (idDoc, idCliente) VALUES ("
         +idAdelanto+","+cliente.id+")";
    reutil.DbHelper.execute(session, sql);

    // agrego la casa matriz
    reutil.BranchInfo casaMatriz= new reutil.BranchInfo();
    // The head-office branch copies the client's address, commune and phones; actualizarCliente
    // keeps those in step later.
    casaMatriz.idCliente= cliente.id;
    casaMatriz.direccion= cliente.direccion;
    casaMatriz.idComuna= cliente.idComuna;
    casaMatriz.nombre= "Casa Matriz";
    casaMatriz.fono1= cliente.fono1;
    casaMatriz.fono2= cliente.fono2;
    casaMatriz.fax= cliente.fax;
    // esCM must be 1 before insertarSucursal runs, since that method rejects the name "Casa
    // Matriz" for branches with esCM 0.
    casaMatriz.esCM= 1;
    insertarSucursal(session, casaMatriz);

    return cliente.id;
  }

	/**
	 * Validates uniqueness, RUT rules and price lists, then writes the client with
	 * actualizarCliente, all in one transaction.
	 */
	public void modificarCliente(reutil.DbSession session, facturacion.ent.Client cliente) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);

    // Sanitizing first means the uniqueness queries compare normalized values.
    cliente.sanitize();
		String sql;

		// el RUT, si se indica, debe ser único
    if(cliente.rut.length() != 0) {
			// Uniqueness checks leave out the client's own id, so saving an unchanged RUT or name
			// passes.
			boolean existe= reutil.DbHelper.exists(session, "SELECT id FROM Cliente "
                                          +"WHERE Rut='"+cliente.rut+"' "
                                          +"AND Id<>"+cliente.id);
			if(existe)
				throw new reutil.AppException("YA EXISTE otro Cliente con ese RUT. No se puede modificar.");
    }

		// el nombre debe ser único
		boolean existe= reutil.DbHelper.exists(session, "SELECT id FROM Cliente "
																	+"WHERE Nombre='"+cliente.nombre+"' "
                                    +"AND Id<>"+cliente.id);
		// Unlike RUT and short name, the name is checked even when empty, so only one client can
		// have an empty name.
		if(existe)
			throw new reutil.AppException("YA EXISTE otro Cliente con ese NOMBRE. No se puede modificar.");

    // Same 50-character truncation as insertarCliente, applied before the check.
    cliente.nombreCorto= Util.truncate(cliente.nombreCorto, 50);
    if(cliente.nombreCorto.length() != 0) {
      existe= reutil.DbHelper.exists(session, "SELECT id FROM Cliente "
                                 +"WHERE NombreCorto='"+cliente.nombreCorto+"' "
                                 +"AND Id<>"+cliente.id);
      if(existe)
        throw new reutil.AppException("YA EXISTE otro Cliente con ese NOMBRE CORTO. No se puede modificar.");
    }
    if(cliente.rut.length() > 0) {
      // Reading the stored RUT also confirms the client still exists.
      String rutAntiguo= facturacion.servidor.ClienteServicio.consultarRut(session, cliente.id);
      if(rutAntiguo == null)
        throw new reutil.AppException("YA NO EXISTE el cliente que intenta modificar");
      // A generic RUT may only be kept, never newly assigned.
      if(facturacion.ent.Client.esRutGenerico(cliente.rut)) {
        // mantuvo su RUT genérico
        if(cliente.rut.equals(rutAntiguo)) { // ok, está todo bien (no hago nada)
          // Keeping a generic RUT ends the call with a rollback and no exception: none of the
          // other edits in cliente are saved.
          reutil.DbHelper.rollback(session);
          return;
        } else { // lo está cambiando
          throw new reutil.AppException("No puede asignarle ese RUT ("+cliente.rut+")");
        }
      }
      // A RUT can change when the old one was empty, or when only letter case differs, as
      // compareToIgnoreCase returns 0 then.
      if(rutAntiguo.length() > 0 && cliente.rut.compareToIgnoreCase(rutAntiguo) != 0) {
        // Collects the rechazado flag of every SII submission line for this client's documents.
        sql= "SELECT rechazado FROM DetalleEnvioAlSII a, DTV b WHERE a.idDocV=b.id AND b.idCliente="+cliente.id;
        reutil.DataTable temp= reutil.DbHelper.query(session, sql);
        boolean todosOK= temp.rowCount() == 0; // si no hay envíos, está bien
        // The change is refused only when some submission has rechazado 0; for example flags {1,1}
        // allow it and {1,0} do not.
        if(!todosOK && !temp.containsValue(0,0L))
          todosOK= true;
        if(!todosOK)
          throw new reutil.AppException("El Cliente YA REGISTRA documentos tributarios electrónicos emitidos"
          +" que requieren de RUT.\nNo puede modificar su RUT");
      }
      // A new valid RUT refreshes the client's exchange email through DteServicio.
      if(cliente.rut.compareTo(rutAntiguo) != 0 && reutil.CodeValidator.isValidRut(cliente.rut))
        DteServicio.actualizarEmailIntercambioFE(session, cliente.rut, cliente.id, "Cliente");
    } else {
			// Clearing the RUT is refused when any document either has one of the listed flags set
			// or is of type TIPO_DOC_CON_RUT.
			existe= reutil.DbHelper.exists(session, "SELECT IdCliente FROM DTV "
                        +"WHERE IdCliente="+cliente.id+" "
                        +"AND ((esFactura+esFacturaCompra+esGuiaDespacho+esBoletaHonorarios+esNotaCredito+esNotaDebito)>0 "
												+"OR tipoDoc="+facturacion.ent.DocumentType.TIPO_DOC_CON_RUT+")");
			if(existe)
				throw new reutil.AppException("El Cliente YA REGISTRA documentos emitidos que requieren de RUT."
                            +"\nNo puede dejarlo sin RUT");
      // A client with no RUT loses its electronic-invoicing settings.
      DteServicio.limpiarEsFacturElec(session, cliente.id, "Cliente");
		}

		// Same price-list checks as on insertion, so a list deleted since the client was loaded
		// blocks the save.
		if(!PriceListService.isGlobalList(session, cliente.idListaPreciosBP))
			throw new reutil.AppException("La lista de precios global asignada YA NO EXISTE");
    if(cliente.idListaPreciosEsp != 0) {
      if(!PriceListService.isPartialList(session, cliente.idListaPreciosEsp))
        throw new reutil.AppException("La lista de precios parcial asignada YA NO EXISTE");
    }
		// actualizarCliente returns without writing when the RUT is generic.
		actualizarCliente(session, cliente);

    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
  }

  /**
  * no modifica clientes con RUT genérico
  */
	public static void actualizarCliente(reutil.DbSession session, facturacion.ent.Client cliente) throws java.sql.SQLException {
    // A generic RUT ends the method before any write, head-office branch included.
    if(facturacion.ent.Client.esRutGenerico(cliente.rut)) {
      return;
    }
		// credito, bloqueado, esFacturElec, emailIntercambioXML, fechaCreacion and idSeguroVentas
		// are not in this UPDATE; they change only through their own methods. After it, the
		// head-office SucursalCliente row gets the same address, commune and phones.
		String sql= "UPDATE Cliente SET Rut='"+cliente.rut+"', rutNorm='"+Util.normalizeRut(cliente.rut)+"',"
              +"nombre='"+cliente.nombre+"', nombreNorm='"+Util.normalizeName(cliente.nombre)+"',"
							+"NombreCorto='"+cliente.nombreCorto+"',"
              +"IdTipo="+cliente.idTipo+","
							+"Direccion='"+cliente.direccion+"', IdComuna="+cliente.idComuna+","
							+"Fono1='"+cliente.fono1+"', Fono2='"+cliente.fono2+"', Fax='"+cliente.fax+"',"
              +"Celular='"+cliente.celular+"',"
              +"Contacto='"+cliente.contacto+"', EmailContacto='"+cliente.emailContacto+"',"
              +"FonoContacto='"+cliente.fonoContacto+"',"
							+"Giro='"+cliente.giro+"', Detalles='"+cliente.detalles+"',"
              +"IdListaPreciosBP="+cliente.idListaPreciosBP+","
              +"ropaPersonalSeCobra="+cliente.ropaPersonalSeCobra+","
              +"IdVendedor="+cliente.idVendedor+","
              +"IdCondicionPago="+cliente.idCondicionPago+","
              +"idPais="+cliente.idPais+","
              +"idRuta="+cliente.idRuta+","
              +"inactivo="+cliente.inactivo+", "
              +"emailEnvioPDF='"+cliente.emailEnvioPDF+"',"
              +"avisarOC="+cliente.avisarOC+","
              +"incluirPDF="+cliente.incluirPDF+","
              +"idListaPreciosEsp="+reutil.SqlFormat.idOrNull((long)cliente.idListaPreciosEsp)
							+" WHERE Id="+cliente.id;
		reutil.DbHelper.execute(session, sql);
    // SelladoAVendedor is written only when the session has permission 300; otherwise the stored
    // value stays.
    if(reutil.Permisos.hasPermission(session, 300)) // si tiene permiso
		  reutil.DbHelper.execute(session, "UPDATE Cliente SET SelladoAVendedor="+cliente.selladoAVendedor+" "
			                  +"WHERE Id="+cliente.id);
    // actualizo la casa matriz en Sucursal
		reutil.DbHelper.execute(session, "UPDATE SucursalCliente SET direccion='"+cliente.direccion+"', idComuna="+cliente.idComuna+", "
                  +"fono1='"+cliente.fono1+"', fono2='"+cliente.fono2+"', fax='"+cliente.fax+"' "
                  +"WHERE idCliente="+cliente.id+" AND esCM=1");
	}

  /**
	* @param estado <code>facturacion.ent.DocumentType.ACTIVOS, INACTIVOS</code> u otro para ambos
	*/
	public reutil.DataTable listarSucursales(reutil.DbSession session, int idCliente, boolean sóloLugarEntrega, int estado) throws reutil.AppException {
		// The boolean is passed as consultarSucursales' incluirCasaMatriz argument.
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);

		reutil.DataTable rv= consultarSucursales(session, idCliente, sóloLugarEntrega, estado);

    reutil.DbHelper.end(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Returns the branches as a table ordered by commune name and then branch name.
	 */
	static reutil.DataTable consultarSucursales(reutil.DbSession session, int idCliente, boolean incluirCasaMatriz, int estado) throws java.sql.SQLException {
		String columns[]= new String[] {"Tipo", "Nombre", "Dirección", "Comuna", "Comentario"};
		reutil.DataTable rv= new reutil.DataTable(columns);
		String queAgregar= "";

		// The state filter is added only to the non-head-office part of the query, so the head
		// office, when included, appears whatever its inactiva value.
		if(estado == facturacion.ent.DocumentType.ACTIVOS)
			queAgregar= "AND a.inactiva=0 ";
		else if(estado == facturacion.ent.DocumentType.INACTIVOS)
			queAgregar= "AND a.inactiva=1 ";

		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		// Both parts give the same column aliases so UNION ALL can combine them and the ORDER BY
		// can use them.
		String sql= "SELECT a.id AS A_ID, 'SUC' AS A_TIPO, a.nombre AS A_NOMBRE, "
								+"a.direccion, b.nombre AS B_NOMBRE, a.comentario AS A_COMENTARIO "
								+"FROM SucursalCliente a, Comuna b "
								+"WHERE a.idComuna=b.id "
								+"AND a.idCliente="+idCliente+" "
								+"AND a.esCM=0 "+queAgregar;
		// When asked, the head-office row is added with type 'CM' instead of 'SUC'.
		if(incluirCasaMatriz) {
			sql+= "UNION ALL "
					 +"SELECT a.id AS A_ID, 'CM' AS A_TIPO, a.nombre AS A_NOMBRE, "
					 +"a.direccion, b.nombre AS B_NOMBRE, a.comentario AS A_COMENTARIO "
					 +"FROM SucursalCliente a, Comuna b "
					 +"WHERE a.idComuna=b.id "
					 +"AND a.idCliente="+idCliente+" "
					 +"AND a.esCM=1 ";
		}
		// The ORDER BY applies to the whole union, so the head office is sorted among the other
		// branches by commune.
		sql+= "ORDER BY B_NOMBRE, A_NOMBRE";
		java.sql.ResultSet rs= stmt.executeQuery(sql);

		while(rs.next()) {
			Vector row= new Vector();
			row.add(Integer.valueOf(rs.getInt("A_ID")));
			row.add(rs.getString("A_TIPO"));
			row.add(rs.getString("A_NOMBRE"));
			row.add(rs.getString("direccion"));
			row.add(rs.getString("B_NOMBRE"));
			row.add(rs.getString("A_COMENTARIO"));
			rv.addRow(row);
		}
		// Column 0 becomes the hidden "Id", leaving the five declared columns visible.
		rv.setIdColumn(0, "Id");
		stmt.close();
		return rv;
	}

	public int obtenerIdCasaMatriz(reutil.DbSession session, int idCliente) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    int rv= consultarIdCasaMatriz(session, idCliente);
    reutil.DbHelper.end(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Returns the id of the client's head-office branch, or -1 when the result is 0.
	 */
	public static int consultarIdCasaMatriz(reutil.DbSession session, int idCliente) throws java.sql.SQLException {
		String sql= "SELECT id FROM SucursalCliente WHERE idCliente="+idCliente+" "
							 +"AND esCM=1";
		int rv= reutil.DbHelper.queryInt(session, sql);
		if(rv == 0)
			rv= -1;
		return rv;
	}

  /**
  * @return tabla con las sucursales y otros lugares de entrega del cliente
  * (columnas Tipo, Dirección, Comuna, Comentario, Nombre; id oculto)
  */
	public reutil.DataTable listarLugaresEntrega(reutil.DbSession session, int idCliente, int estado) throws reutil.AppException {
		// Combines branches and other delivery places into one table with branches first.
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);
		String columns[]= new String[] {"Tipo", "Dirección", "Comuna", "Comentario", "Nombre"};
		reutil.DataTable rv= new reutil.DataTable(columns);
		String queAgregarSuc= "", queAgregarLEC= "";
		
		// The two tables name the flag differently, inactiva in SucursalCliente and inactivo in
		// LugarEntregaCliente, so each part gets its own filter.
		if(estado == facturacion.ent.DocumentType.ACTIVOS) {
			queAgregarSuc= "AND a.inactiva=0 "; queAgregarLEC= "AND a.inactivo=0 ";
		} else if(estado == facturacion.ent.DocumentType.INACTIVOS) {
			queAgregarSuc= "AND a.inactiva=1 "; queAgregarLEC= "AND a.inactivo=1 ";
		}

		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		// AUX_ORDEN is 1 for branches and 2 for delivery places; it exists only for sorting.
		String sql= "SELECT a.id AS A_ID, a.esCM AS A_ESCM, 1 AS AUX_ORDEN, 'Suc.' AS A_TIPO, a.direccion AS A_DIRECCION, "
                +"b.nombre AS B_NOMBRE, a.comentario AS A_COMENTARIO, a.nombre AS A_NOMBRE "
								+"FROM SucursalCliente a, Comuna b "
								+"WHERE a.idComuna=b.id "
								+"AND a.idCliente="+idCliente+" "
								+queAgregarSuc+" ";
    // Delivery places have no head office, so A_ESCM is fixed at 0.
    sql+= "UNION ALL "
					 +"SELECT a.id AS A_ID, 0 AS A_ESCM, 2 AS AUX_ORDEN, 'Otro' AS A_TIPO, a.direccion AS A_DIRECCION, "
           +"b.nombre AS B_NOMBRE, a.comentario AS A_COMENTARIO, a.nombre AS A_NOMBRE "
					 +"FROM LugarEntregaCliente a, Comuna b "
					 +"WHERE a.idComuna=b.id "
					 +"AND a.idCliente="+idCliente+" "
					 +queAgregarLEC+" ";
		// Sorting by A_ESCM DESC puts the head office first among the branches, then by commune
		// and address.
		sql+= "ORDER BY AUX_ORDEN, A_ESCM DESC, B_NOMBRE, A_DIRECCION";
		java.sql.ResultSet rs= stmt.executeQuery(sql);

		while(rs.next()) {
			Vector row= new Vector();
			row.add(Integer.valueOf(rs.getInt("A_ID")));
      // The head office is labelled "CM", every other branch "Suc." and delivery places "Otro".
      if(rs.getInt("A_ESCM") == 1)
        row.add("CM");
      else
			  row.add(rs.getString("A_TIPO"));
			row.add(rs.getString("A_DIRECCION"));
			row.add(rs.getString("B_NOMBRE"));
			row.add(rs.getString("A_COMENTARIO"));
			row.add(rs.getString("A_NOMBRE"));
			rv.addRow(row);
		}
		rv.setIdColumn(0, "Id");
		stmt.close();
		reutil.DbHelper.end(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Sanitizes the branch before insertion and commits only after insertarSucursal succeeds.
	 */
	public int agregarSucursal(reutil.DbSession session, reutil.BranchInfo sucursal) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);
    sucursal.sanitize();
		int rv= insertarSucursal(session, sucursal);
    reutil.DbHelper.commit(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Inserts a branch and returns its new id, which is also left in sucursal.id.
	 */
	static int insertarSucursal(reutil.DbSession session, reutil.BranchInfo sucursal) throws reutil.AppException, java.sql.SQLException {
		// The id is taken before the flag updates so the INSERT can use it.
		sucursal.id= reutil.DbHelper.nextId(session,"SucursalCliente");

		String sql;
		// Setting despachoAqui clears it on the client's other branches before the new row is
		// inserted with 1, leaving one dispatch branch; facturacionAqui is handled the same way.
		if(sucursal.despachoAqui == 1)
			reutil.DbHelper.execute(session, "UPDATE SucursalCliente SET DespachoAqui=0 "
									+"WHERE idCliente="+sucursal.idCliente);
		if(sucursal.facturacionAqui == 1)
			reutil.DbHelper.execute(session, "UPDATE SucursalCliente SET FacturacionAqui=0 "
									+"WHERE idCliente="+sucursal.idCliente);

    // An empty name skips both name checks, so several unnamed branches may exist.
    if(sucursal.nombre.length() > 0) {
      if( (sucursal.nombre.equalsIgnoreCase("CM")
           || sucursal.nombre.equalsIgnoreCase("Casa Matriz"))
            && sucursal.esCM == 0)
        throw new reutil.AppException("La sucursal no puede llamarse '"+sucursal.nombre+"', es un nombre reservado.");
      // Names must be unique within one client; the comparison is left to the database.
      boolean existe= reutil.DbHelper.exists(session, "SELECT id FROM SucursalCliente "
                                 +"WHERE idCliente="+sucursal.idCliente+" "
                                 +"AND nombre='"+sucursal.nombre+"'");
      if(existe)
        throw new reutil.AppException("YA EXISTE una sucursal del cliente registrada con ese NOMBRE. No se puede agregar");
    }

		// esCM and inactiva come from the caller; insertarCliente passes esCM 1 for the head
		// office.
		sql= "INSERT INTO SucursalCliente (Id, IdCliente, Direccion, IdComuna, "
           +"DireccionPostal, Fono1, "
				   +"Fono2, Fax, Celular, Contacto, Comentario, "
				   +"DespachoAqui, FacturacionAqui, esCM, inactiva, nombre) VALUES ("
           +sucursal.id+","
					 +sucursal.idCliente+","
					 +"'"+sucursal.direccion+"',"
					 +sucursal.idComuna+",'"+sucursal.direccionPostal+"',"
					 +"'"+sucursal.fono1+"',"
					 +"'"+sucursal.fono2+"','"+sucursal.fax+"',"
					 +"'"+sucursal.celular+"', '"+sucursal.contacto+"',"
					 +"'"+sucursal.comentario+"',"
					 +sucursal.despachoAqui+","
					 +sucursal.facturacionAqui+","
           +sucursal.esCM+","
           +sucursal.inactiva+","
           +"'"+sucursal.nombre+"')";
		reutil.DbHelper.execute(session, sql);

		// The postal commune is written only when non-zero, in a second UPDATE.
		if(sucursal.idComunaPostal != 0)
			reutil.DbHelper.execute(session, "UPDATE SucursalCliente SET IdComunaPostal="+sucursal.idComunaPostal+" "
									+"WHERE Id="+sucursal.id);
		return sucursal.id;
	}

	/**
	 * Sanitizes and updates the branch in one transaction.
	 */
	public void modificarSucursal(reutil.DbSession session, reutil.BranchInfo sucursal) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);

    sucursal.sanitize();
		actualizarSucursal(session, sucursal);

    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Updates a branch's fields; esCM, DireccionPostal and IdComunaPostal are not changed.
	 */
	static void actualizarSucursal(reutil.DbSession session, reutil.BranchInfo sucursal) throws reutil.AppException, java.sql.SQLException {
		// The flag is cleared on all of the client's branches, this one included, and the UPDATE
		// below sets it back to 1, so the order matters.
		if(sucursal.despachoAqui == 1)
			reutil.DbHelper.execute(session, "UPDATE SucursalCliente SET DespachoAqui=0 WHERE IdCliente="+sucursal.idCliente);
		if(sucursal.facturacionAqui == 1)
			reutil.DbHelper.execute(session, "UPDATE SucursalCliente SET FacturacionAqui=0 WHERE IdCliente="+sucursal.idCliente);

    if(sucursal.nombre.length() > 0) {
      if( (sucursal.nombre.equalsIgnoreCase("CM")
           || sucursal.nombre.equalsIgnoreCase("Casa Matriz"))
            && sucursal.esCM == 0)
        throw new reutil.AppException("La sucursal no puede llamarse '"+sucursal.nombre+"', es un nombre reservado.");
      // Excludes the branch's own id so keeping its current name passes.
      String select= "SELECT id FROM SucursalCliente "
                      +"WHERE idCliente="+sucursal.idCliente+" "
                      +"AND nombre='"+sucursal.nombre+"' AND id<>"+sucursal.id;
      boolean existe= reutil.DbHelper.exists(session, select);
      if(existe)
        throw new reutil.AppException("YA EXISTE otra sucursal del cliente registrada con ese NOMBRE. No se puede modificar");
    }

		// Branches are matched by id only; the idCliente passed in is used only for the flag and
		// name checks.
		String sql= "UPDATE SucursalCliente SET "
								+"Direccion='"+sucursal.direccion+"',"
								+"IdComuna="+sucursal.idComuna+","
								+"Fono1='"+sucursal.fono1+"',Fono2='"+sucursal.fono2+"',Fax='"+sucursal.fax+"',"
								+"Celular='"+sucursal.celular+"', Contacto='"+sucursal.contacto+"', Comentario='"+sucursal.comentario+"',"
								+"DespachoAqui="+sucursal.despachoAqui+", FacturacionAqui="+sucursal.facturacionAqui+","
                +"inactiva="+sucursal.inactiva+","
                +"nombre='"+sucursal.nombre+"' "
								+"WHERE Id="+sucursal.id;
    reutil.DbHelper.execute(session, sql);
  }

	public Vector listarSucursalesCliente(reutil.DbSession session, int idcliente) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);    
		// false leaves out the head office.
		Vector rv= consultarSucursalesCliente(session, idcliente, false); // sin CM
    reutil.DbHelper.end(session);
	  return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Used by cargarCliente; the head office is not included.
	 */
	static Vector cargarSucursales(reutil.DbSession session, int idcliente) throws java.sql.SQLException {
		return consultarSucursalesCliente(session, idcliente, false);
	}

  /**
   * Loads branches as BranchInfo objects ordered by commune name and address.
   */
  static Vector consultarSucursalesCliente(reutil.DbSession session, int idcliente, boolean incluirCasaMatriz) throws java.sql.SQLException {
		String sql= "SELECT a.*, b.Nombre AS Comuna "
                +"FROM SucursalCliente a, Comuna b "
                +"WHERE a.IdComuna=b.Id AND a.IdCliente="+idcliente+" ";

    // Without this condition the head-office row would be included.
    if(!incluirCasaMatriz)
      sql+= "AND a.esCM=0 "; // excluye la casa matriz

		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		java.sql.ResultSet rs= stmt.executeQuery(sql+" ORDER BY Comuna, Direccion");
		Vector rv= new Vector();
		while(rs.next()) {
			// nombre, inactiva and the postal fields are not read here; consultarSucursal reads
			// nombre and inactiva.
			reutil.BranchInfo temp= new reutil.BranchInfo();
			temp.id= rs.getInt("Id");
			temp.idCliente= idcliente;
      temp.esCM= rs.getInt("esCM");
			temp.direccion= rs.getString("Direccion");
			temp.idComuna= rs.getInt("IdComuna");
			temp.fono1= rs.getString("Fono1");
			temp.fono2= rs.getString("Fono2");
			temp.fax= rs.getString("Fax");
			temp.celular= rs.getString("Celular");
			temp.contacto= rs.getString("Contacto");
			temp.comentario= rs.getString("Comentario");
			temp.despachoAqui= rs.getInt("DespachoAqui");
			temp.facturacionAqui= rs.getInt("FacturacionAqui");
			rv.add(temp);
		}
		stmt.close();
		return rv;
	}

	public reutil.BranchInfo obtenerSucursal(reutil.DbSession session, int id) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);    
    reutil.BranchInfo rv= consultarSucursal(session, id);
    reutil.DbHelper.end(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Returns null when the branch does not exist or its commune has no Comuna row, because of the
	 * inner join.
	 */
	static reutil.BranchInfo consultarSucursal(reutil.DbSession session, int id) throws java.sql.SQLException {
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		java.sql.ResultSet rs= stmt.executeQuery("SELECT a.*, b.Nombre AS Comuna "
																			+"FROM SucursalCliente a, Comuna b "
																			+"WHERE a.IdComuna=b.Id AND a.Id="+id);
		if(!rs.next()) {
			stmt.close(); return null;
		}
		reutil.BranchInfo temp= new reutil.BranchInfo();
		temp.id= id;
		temp.idCliente= rs.getInt("IdCliente");
		temp.direccion= rs.getString("Direccion");
		temp.idComuna= rs.getInt("IdComuna");
		temp.fono1= rs.getString("Fono1");
		temp.fono2= rs.getString("Fono2");
		temp.fax= rs.getString("Fax");
		temp.celular= rs.getString("Celular");
		temp.contacto= rs.getString("Contacto");
		temp.comentario= rs.getString("Comentario");
		temp.despachoAqui= rs.getInt("DespachoAqui");
		temp.facturacionAqui= rs.getInt("FacturacionAqui");
    temp.inactiva= rs.getInt("inactiva");
    temp.nombre= rs.getString("nombre");
    temp.esCM= rs.getInt("esCM");
		stmt.close();
		return temp;
	}

	public String obtenerNombreSucursal(reutil.DbSession session, int id) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    String rv= consultarNombreSucursal(session, id);
    reutil.DbHelper.end(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Returns null for an unknown branch id.
	 */
	static String consultarNombreSucursal(reutil.DbSession session, int id) throws java.sql.SQLException {
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		java.sql.ResultSet rs= stmt.executeQuery("SELECT a.nombre "
																			+"FROM SucursalCliente a "
																			+"WHERE a.id="+id);
		if(!rs.next()) {
			stmt.close();
			return null;
		}
		String rv= rs.getString("nombre");
		stmt.close();
		return rv;
	}

	/**
	 * Deletes a branch only when it is not the head office and no invoice, receipt, debit note or
	 * sales order refers to it.
	 */
	public void eliminarSucursal(reutil.DbSession session, int id) throws reutil.AppException {
		try {
    reutil.DbHelper.beginWrite(session);
    reutil.Permisos.checkAccess(session, 0);
		reutil.BranchInfo sucursal= consultarSucursal(session, id);
    // A missing branch is not an error; the checks still run and the DELETE removes nothing.
    if(sucursal != null)
      if(sucursal.esCM == 1)
        throw new reutil.AppException("No puede eliminar la Casa Matriz");
		// si la sucursal se usó en algún documento no se puede eliminar
		boolean haMovimientos= reutil.DbHelper.exists(session,"SELECT idSucursalCliente FROM FacturaV "
																	+"WHERE idSucursalCliente="+id);
		// Each document table is checked in turn, and the first one that refers to the branch
		// names itself in the error.
		if(haMovimientos)
			throw new reutil.AppException("La Sucursal se menciona en Factura del Cliente. No se puede eliminar, sólo dejar inactiva.");
		haMovimientos= reutil.DbHelper.exists(session,"SELECT idSucursalCliente FROM BoletaV "
																	+"WHERE idSucursalCliente="+id);
		if(haMovimientos)
			throw new reutil.AppException("La Sucursal se menciona en Boleta del Cliente. No se puede eliminar, sólo dejar inactiva.");
		haMovimientos= reutil.DbHelper.exists(session,"SELECT idSucursalCliente FROM NotaDV "
																	+"WHERE idSucursalCliente="+id);
		if(haMovimientos)
			throw new reutil.AppException("La Sucursal se menciona en Nota de Débito del Cliente. No se puede eliminar, sólo dejar inactiva.");
		haMovimientos= reutil.DbHelper.exists(session,"SELECT idSucursalCliente FROM NotaVenta "
																	+"WHERE idSucursalCliente="+id);
		if(haMovimientos)
			throw new reutil.AppException("La Sucursal se menciona en Nota de Venta al Cliente. No se puede eliminar, sólo dejar inactiva.");
		// Runs in a write, not a transaction, ended after the delete.
		reutil.DbHelper.execute(session,"DELETE FROM SucursalCliente WHERE Id="+id);
    reutil.DbHelper.end(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Stores the payment-inquiry note after escaping the text.
	 */
	public void setObsConsultaPagos(reutil.DbSession session, int idCliente, String texto) throws reutil.AppException {
		try {
    reutil.DbHelper.beginWrite(session);
    reutil.Permisos.checkAccess(session, 0);    
    texto= Util.sqlEscape(texto);
		reutil.DbHelper.execute(session, "UPDATE Cliente SET obsConsultaPagos='"+texto+"' "
									 +"WHERE id="+idCliente);
    reutil.DbHelper.end(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Stores the payment-pickup note after escaping the text.
	 */
	public void setObsRetiroPagos(reutil.DbSession session, int idCliente, String texto) throws reutil.AppException {
		try {
    reutil.DbHelper.beginWrite(session);
    reutil.Permisos.checkAccess(session, 0);
    texto= Util.sqlEscape(texto);
		reutil.DbHelper.execute(session, "UPDATE Cliente SET obsRetiroPagos='"+texto+"' "
									 +"WHERE id="+idCliente);
    reutil.DbHelper.end(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Stores the other collection notes after escaping the text.
	 */
	public void setOtrasObsCobranza(reutil.DbSession session, int idCliente, String texto) throws reutil.AppException {
		try {
    reutil.DbHelper.beginWrite(session);
    reutil.Permisos.checkAccess(session, 0);    
    texto= Util.sqlEscape(texto);
		reutil.DbHelper.execute(session, "UPDATE Cliente SET otrasObsCobranza='"+texto+"' "
									 +"WHERE id="+idCliente);
    reutil.DbHelper.end(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Refuses to delete a client with any history, checking each related table in turn, then
	 * deletes its own records.
	 */
	public void eliminarCliente(reutil.DbSession session, int id) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
    // Surplus and advance documents are left out because every client has them from
    // insertarCliente and borrarDatosCliente removes them.
    String sql= "SELECT tipoDoc FROM DTV WHERE IdCliente="+id+" "
                +"AND tipoDoc<>"+facturacion.ent.DocumentType.TIPO_SOBRANTE+" "
                +"AND tipoDoc<>"+facturacion.ent.DocumentType.TIPO_ADELANTO;
		java.sql.ResultSet rs= stmt.executeQuery(sql);
		// The first document found gives its type name to the message; the statement is closed
		// before throwing.
		if(rs.next()) {
      int tipoDoc= rs.getInt("tipoDoc");
      stmt.close();
      throw new reutil.AppException("El cliente registra "+facturacion.ent.DocumentType.getNombre(tipoDoc)
                                  +". No se puede eliminar.");
    }
    stmt.close();
		// Each check throws on the first related row found, so later tables are not checked once
		// one matches.
		if(reutil.DbHelper.exists(session, "SELECT id FROM Pago WHERE idCliente="+id))
			throw new reutil.AppException("El cliente registra PAGO(s). No se puede eliminar.");
		if(reutil.DbHelper.exists(session, "SELECT numero FROM CartaP WHERE IdCliente="+id))
			throw new reutil.AppException("El cliente registra cartas de presentación. No se puede eliminar.");
		if(reutil.DbHelper.exists(session, "SELECT numero FROM EntregaProgramada WHERE IdCliente="+id))
			throw new reutil.AppException("El cliente registra entrega(s) programada(s). No se puede eliminar.");
		if(reutil.DbHelper.exists(session, "SELECT * FROM OrdenTrabajo WHERE IdCliente="+id))
			throw new reutil.AppException("El cliente registra orden de trabajo. No se puede eliminar.");
		if(reutil.DbHelper.exists(session, "SELECT numero FROM IngresoEquipoC WHERE IdCliente="+id))
			throw new reutil.AppException("El cliente registra ingreso(s) de equipo(s). No se puede eliminar.");
		if(reutil.DbHelper.exists(session, "SELECT id FROM ContactoConCliente WHERE idCliente="+id))
			throw new reutil.AppException("El cliente registra gestiones de contacto. No se puede eliminar.");
		if(reutil.DbHelper.exists(session, "SELECT id FROM DocEliminado WHERE idCliente="+id))
			throw new reutil.AppException("El cliente registra documentos eliminados. No se puede eliminar sin eliminar primero esos registros(menú \"Más\").");
		// Reached only when every check above found nothing.
		borrarDatosCliente(session, id);
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Deletes the client and the records created with it, with no history checks; eliminarCliente
	 * and fusionarCliente call it.
	 */
	static void borrarDatosCliente(reutil.DbSession session, int id) throws java.sql.SQLException {
    // Each document id is read before its link row is deleted, then the DTV row itself is deleted.
    int idDocSobrante= Payments.querySurplusDocId(session, id);
    reutil.DbHelper.execute(session, "DELETE FROM SobrantePago WHERE IdCliente="+id);
    reutil.DbHelper.execute(session, "DELETE FROM DTV WHERE Id="+idDocSobrante);
    int idDocAdelanto= Payments.queryAdvanceDocId(session, id);
    reutil.DbHelper.execute(session, "DELETE FROM Adelanto WHERE IdCliente="+id);
    reutil.DbHelper.execute(session, "DELETE FROM DTV WHERE Id="+idDocAdelanto);
    reutil.DbHelper.execute(session, "DELETE FROM SolicitudVentaSinCredito WHERE idCliente="+id);
    // Both detail tables are cleared through subqueries on SolicitudPB, so they must run before
    // SolicitudPB rows are deleted.
    reutil.DbHelper.execute(session, "DELETE FROM ImpDetSPB WHERE nDoc IN (SELECT numero FROM SolicitudPB WHERE idCliente=?)", id);
    reutil.DbHelper.execute(session, "DELETE FROM DetalleSPB WHERE nDoc "+
      "IN (SELECT numero FROM SolicitudPB WHERE idCliente="+id+")");
    reutil.DbHelper.execute(session, "DELETE FROM SolicitudPB WHERE IdCliente="+id);
    reutil.DbHelper.execute(session, "DELETE FROM PEC WHERE idCliente="+id);
		// Cost centres are kept and only unlinked from the client.
		reutil.DbHelper.execute(session, "UPDATE CentroCosto SET IdCliente=NULL WHERE IdCliente="+id);
		// Branches, head office included, go before the client row.
		reutil.DbHelper.execute(session, "DELETE FROM SucursalCliente WHERE IdCliente="+id);
		reutil.DbHelper.execute(session, "DELETE FROM Cliente WHERE Id="+id);
	}

	/**
	 * Moves a RUT-less client's receipts, quotes and presentation letters to another client and
	 * then deletes the source.
	 */
	public void fusionarCliente(reutil.DbSession session, int idDesde, int idHasta) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);    
		facturacion.ent.Client cliente= cargarCliente(session, idDesde);
		// Only a source without a RUT may be merged.
		if(cliente.rut.length() != 0)
			throw new reutil.AppException("El cliente indicado ya tiene su RUT especificado.");
		// Only these three tables are repointed before the source client's own records are
		// deleted.
		reutil.DbHelper.execute(session, "UPDATE BoletaV SET IdCliente="+idHasta+" WHERE IdCliente="+idDesde);
		reutil.DbHelper.execute(session, "UPDATE Cotizacion SET IdCliente="+idHasta+" WHERE IdCliente="+idDesde);
    reutil.DbHelper.execute(session, "UPDATE CartaP SET IdCliente="+idHasta+" WHERE IdCliente="+idDesde);
		// borrarDatosCliente also deletes the source's surplus and advance documents and its
		// branches.
		borrarDatosCliente(session, idDesde);
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Sanitizes the pick-up person and inserts it in one transaction.
	 */
	public int agregarRetirador(reutil.DbSession session, facturacion.ent.Retirador retirador) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);
    retirador.sanitize();
		int rv= insertarRetirador(session, retirador);
    reutil.DbHelper.commit(session);
		return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Inserts the pick-up person and returns its new id, also left in retirador.id.
	 */
	static int insertarRetirador(reutil.DbSession session, facturacion.ent.Retirador retirador) throws java.sql.SQLException {
		retirador.id= reutil.DbHelper.nextId(session,"Retirador");

		String sql= "INSERT INTO Retirador (id, nombre, rut, idCliente) VALUES ("
                +retirador.id+", "
							 		+"'"+retirador.nombre+"', "
                	+"'"+retirador.rut+"', "
									+retirador.idCliente+")";
		reutil.DbHelper.execute(session, sql);
		return retirador.id;
	}

	/**
	 * Sanitizes and updates in one transaction.
	 */
	public void modificarRetirador(reutil.DbSession session, facturacion.ent.Retirador retirador) throws reutil.AppException {
		try {
    reutil.DbHelper.beginTransaction(session);
    reutil.Permisos.checkAccess(session, 0);
    retirador.sanitize();
		actualizarRetirador(session, retirador);
    reutil.DbHelper.commit(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Only name and RUT change; the owning client stays the same.
	 */
	static void actualizarRetirador(reutil.DbSession session, facturacion.ent.Retirador retirador) throws java.sql.SQLException {
		String sql= "UPDATE Retirador SET "
					+"nombre='"+retirador.nombre+"', "
					+"rut='"+retirador.rut+"' "
					+"WHERE id="+retirador.id;
		reutil.DbHelper.execute(session, sql);
	}

	public Vector obtenerRetiradores(reutil.DbSession session, int idCliente) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);
		Vector rv= consultarRetiradores(session, idCliente);
    reutil.DbHelper.end(session);
	  return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Returns the client's pick-up people ordered by name, or an empty vector.
	 */
	static Vector consultarRetiradores(reutil.DbSession session, int idCliente) throws java.sql.SQLException {
		String sql= "SELECT a.* FROM Retirador a "
								+"WHERE a.IdCliente="+idCliente+" "
								+"ORDER BY a.Nombre";
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		java.sql.ResultSet rs= stmt.executeQuery(sql);

		Vector<facturacion.ent.Retirador> rv= new Vector<>();
		while(rs.next()) {
			facturacion.ent.Retirador retirador= new facturacion.ent.Retirador();
			retirador.id= rs.getInt("Id");
			retirador.idCliente= idCliente;
			retirador.nombre= rs.getString("nombre");
			retirador.rut= rs.getString("rut");
			rv.add(retirador);
		}
		stmt.close();
		return rv;
	}

	public facturacion.ent.Retirador obtenerRetirador(reutil.DbSession session, int id) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);    
		facturacion.ent.Retirador rv= consultarRetirador(session, id);
    reutil.DbHelper.end(session);
	  return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Returns null when the id is unknown.
	 */
	static facturacion.ent.Retirador consultarRetirador(reutil.DbSession session, int id) throws java.sql.SQLException {
		String sql= "SELECT * FROM Retirador WHERE id="+id;
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		java.sql.ResultSet rs= stmt.executeQuery(sql);

		if(!rs.next()) {
			stmt.close();
			return null;
		}

		facturacion.ent.Retirador rv= new facturacion.ent.Retirador();
		rv.id= id;
		rv.nombre= rs.getString("nombre");
		rv.rut= rs.getString("rut");
		rv.idCliente= rs.getInt("idCliente");
		stmt.close();
		return rv;
	}

	public facturacion.ent.Retirador obtenerRetiradorPorRut(reutil.DbSession session, String rut, int idCliente) throws reutil.AppException {
		try {
    reutil.DbHelper.beginRead(session);
    reutil.Permisos.checkAccess(session, 0);    
		// The RUT is escaped before the lookup.
		rut= Util.sqlEscape(rut);
		facturacion.ent.Retirador rv= buscarRetiradorPorRut(session, rut, idCliente);
    reutil.DbHelper.end(session);
	  return rv;
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	/**
	 * Matches RUT and client together, so the same RUT registered for another client is not found.
	 */
	static facturacion.ent.Retirador buscarRetiradorPorRut(reutil.DbSession session, String rut, int idCliente) throws java.sql.SQLException {
		java.sql.Statement stmt= reutil.DbHelper.createStatement(session);
		String sql= "SELECT Id FROM Retirador WHERE rut='"+rut+"' AND idCliente="+idCliente;
		java.sql.ResultSet rs= stmt.executeQuery(sql);
		if(!rs.next()) {
			stmt.close();
			return null;
		}

		int id= rs.getInt("id");
		stmt.close();
		return consultarRetirador(session, id);
	}

	/**
	 * Deletes by id; an unknown id deletes nothing and raises no error.
	 */
	public void eliminarRetirador(reutil.DbSession session, int id) throws reutil.AppException {
		try {
    reutil.DbHelper.beginWrite(session);
    reutil.Permisos.checkAccess(session, 0);
		reutil.DbHelper.execute(session,"DELETE FROM Retirador WHERE Id="+id);
    reutil.DbHelper.end(session);
  } catch(java.lang.Exception e) { throw reutil.DbHelper.wrapError(session,e); }
	}

	// falla si el cliente ya no existe
	static void verificarCliente(reutil.DbSession session, int idCliente) throws java.sql.SQLException, reutil.AppException {
		// Uses the name lookup, so a client whose Nombre is SQL NULL also fails this check.
		if(consultarNombre(session, idCliente) == null)
			throw new reutil.AppException("YA NO EXISTE el Cliente indicado");
	}

	// @return el estado de bloqueo de crédito del cliente (1 bloqueado)
	static int getEstadoCredito(reutil.DbSession session, int idCliente) throws java.sql.SQLException {
		facturacion.ent.Client cliente= cargarCliente(session, idCliente);
		// A missing client reads as 0, not blocked.
		return cliente == null ? 0 : cliente.bloqueado;
	}

	static String getObservacionCliente(reutil.DbSession session, int idCliente) throws java.sql.SQLException {
		facturacion.ent.Client cliente= cargarCliente(session, idCliente);
		// A missing client gives an empty string rather than null.
		return cliente == null ? "" : cliente.detalles;
	}
}
