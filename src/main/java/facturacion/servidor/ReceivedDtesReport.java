/*
 * Builds a listing of received electronic tax documents from one SQL text, then rewrites each row
 * with its registration status and display codes. Each set parameter adds an SQL fragment and a
 * header info line. The fragment is appended to every branch of a UNION ALL over registered
 * purchase and sales documents and unregistered CasiDTE rows, and an ORDER BY follows. After
 * loading, key columns move into named hidden columns, the purchase or sales tables are queried
 * per row to fill the status column, and totals, headers and numeric columns are set.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

/**
 * Operacion para generar reporte de DTEs recibidos.
 */
public class ReceivedDtesReport
{
	/**
	 * Int and long filters use -1 for "not set" and DateRange filters use null. The XML, 19.983
	 * and commercial flags are tested in if/else order, so only the first true flag of each group
	 * filters; with xmlOk and xmlRechazo both true, only codEstadoXML=0 applies. orderBy 0 to 3
	 * select a sort, and any other value sorts by emitter name, RUT, issue date and shipment id.
	 */
	public static DataTable buildReceivedReport(DbSession dbSession, int orderBy, int idProveedor, DateRange emisionRange, 
												   DateRange cargaRange, int idSucursal, Vector tiposAtrans, long nDoc, 
												   boolean filtrarNoRegistrados, boolean xmlOk, boolean xmlRechazo, boolean interno19983Ok, 
												   boolean interno19983Rechazo, boolean interno19983Pendiente, boolean comercialOk, boolean comercialRechazo, 
												   boolean comercialPendiente, boolean errorVerifSii) 
	 
		throws Exception
	{
		// Each piece starts with "AND" and ends with a space so it follows a branch's join
		// conditions directly; since it is reused in all branches, every branch aliases shipment,
		// detail and document tables as a, b and c.
		String qryFilter = "";
		DataTable dtReporte = new DataTable("LISTADO DE DTEs RECIBIDOS");
		
		if (nDoc != -1) {
			qryFilter = qryFilter + "AND c.nDoc=" + nDoc + " ";
			dtReporte.addInfo("N°Documento", Util.formatNumber(nDoc));
		}
		if (idSucursal != -1) {
			qryFilter = qryFilter + "AND a.idSucursal=" + idSucursal + " ";
			dtReporte.addInfo("Sucursal", SucursalDao.loadNombreSucursal(dbSession, idSucursal));
		}
		if (idProveedor != -1) {
			// Matches either the shipment's provider id or its emitter RUT, so shipments recorded
			// only by RUT are also found.
			String rutProveedor = ProveedorDao.queryRut(dbSession, idProveedor);
			qryFilter = qryFilter + "AND (a.IdProveedor=" + idProveedor + " " +
					    "OR a.rutEmisor='" + rutProveedor + "') ";
			dtReporte.addInfo("Proveedor", ProveedorDao.queryNombre(dbSession, idProveedor));
		}
		if (emisionRange != null) {
			qryFilter = qryFilter + "AND c.FechaEmision>='" + DateFormatter.toSqlDate(emisionRange.start) + "' ";
			qryFilter = qryFilter + "AND c.FechaEmision<='" + DateFormatter.toSqlDate(emisionRange.end) + "' ";
			dtReporte.addInfo("Período", "" + emisionRange);
		}
		if (cargaRange != null) {
			qryFilter = qryFilter + "AND a.fechaRecibo>='" + DateFormatter.toSqlDate(cargaRange.start) + "' ";
			qryFilter = qryFilter + "AND a.fechaRecibo<='" + DateFormatter.toSqlDate(cargaRange.end) + "' ";
			dtReporte.addInfo("Período Carga", "" + cargaRange);
		}
		if ((tiposAtrans != null) && (tiposAtrans.size() > 0)) {
			dtReporte.addInfo("de los tipos sgtes", Util.joinList(DocumentType.getNames(tiposAtrans)));
			// The selected types, combined by Util.combine with six fixed filter types, become the
			// condition on c.tipoDoc; the header lists only the selected types.
			qryFilter = qryFilter + DteImporter.buildIdFilter("c.tipoDoc", Util.combine(tiposAtrans, new int[] {DocumentType.TIPO_FILTRO_RECIBIDOS_1, DocumentType.TIPO_FILTRO_RECIBIDOS_2, DocumentType.TIPO_FILTRO_RECIBIDOS_3, DocumentType.TIPO_FILTRO_RECIBIDOS_4, 
																											   DocumentType.TIPO_FILTRO_RECIBIDOS_5, DocumentType.TIPO_FILTRO_RECIBIDOS_6}));
		}
		// filtros adicionales
		if (xmlOk) {
			qryFilter = qryFilter + "AND b.codEstadoXML=0 ";
			dtReporte.addInfo("filtro", "con acuse XML OK");
		}
		else if (xmlRechazo) {
			qryFilter = qryFilter + "AND b.codEstadoXML>0 ";
			dtReporte.addInfo("filtro", "con rechazo XML");
		}
		if (interno19983Ok) {
			qryFilter = qryFilter + "AND b.codEstado19983=1 ";
			dtReporte.addInfo("filtro", "con acuse 19.983");
		}
		else if (interno19983Rechazo) {
			qryFilter = qryFilter + "AND b.codEstado19983=-1 ";
			dtReporte.addInfo("filtro", "con rechazo interno 19.983");
		}
		else if (interno19983Pendiente) {
			// Pending means neither accepted (1) nor rejected (-1), so any other stored code
			// qualifies.
			qryFilter = qryFilter + "AND b.codEstado19983<>1 " +
				    				"AND b.codEstado19983<>-1 ";
			dtReporte.addInfo("filtro", "con acuse 19.983 pendiente");
		}
		if (comercialOk) {
			// Both codes 0 and 1 count as accepted; the display later shows 1 as "ok(*)".
			qryFilter = qryFilter + "AND (b.codEstadoComercial=0 " +
								    "OR b.codEstadoComercial=1) ";
			dtReporte.addInfo("filtro", "con aceptación comercial");
		}
		else if (comercialRechazo){
			qryFilter = qryFilter + "AND b.codEstadoComercial=2 ";
			dtReporte.addInfo("filtro", "con rechazo comercial");
		}
		else if (comercialPendiente) {
			qryFilter = qryFilter + "AND b.codEstadoComercial=1000 ";
			dtReporte.addInfo("filtro", "con aceptación comercial pendiente");
		}
		if (errorVerifSii) {
			qryFilter = qryFilter + "AND b.verifSII=-1 ";
			dtReporte.addInfo("filtro", "CON ERROR en verificación con SII");
		}
		// aqui vienen los archivos registrados
		String qry = "SELECT a.id AS A_ID, b.idCasiDTE, c.id, NULL, " +
					 "b.verifSII, b.codEstadoSII, 'R', a.emailRemitente, " +
					 "a.fechaRecibo AS A_FECHA, a.horaRecibo AS A_HORA, " + 
					 "c.tipoDoc AS C_TIPO, c.fechaEmision AS C_FECHA, c.nDoc AS C_NDOC, " + 
					 "'P', d.nombre AS EMI_NOMBRE, d.rut AS EMI_RUT, c.monto, " +
					 "b.codEstadoXML, b.codEstado19983, b.codEstadoComercial, " +
					 "b.emailXMLEnviado, b.email19983Enviado, b.emailComercialEnviado, " +
					 "b.obs " +
					 "FROM EnvioRecibido a, DetalleEnvioRecibido b, DTC c, Proveedor d " +
					 "WHERE a.id=b.idEnvio " +
					 "AND b.idDocC=c.id " +
					 "AND c.idProveedor=d.id " +
					 qryFilter + 
					 "UNION ALL " +
					 "SELECT a.id AS A_ID, b.idCasiDTE, NULL, c.id, " +
					 "b.verifSII, b.codEstadoSII, 'R', a.emailRemitente, " +
					 "a.fechaRecibo AS A_FECHA, a.horaRecibo AS A_HORA, " + 
					 "c.tipoDoc AS C_TIPO, c.fechaEmision AS C_FECHA, c.nDoc AS C_NDOC, " + 
					 "'C', d.nombre AS EMI_NOMBRE, d.rut AS EMI_RUT, c.monto, " +
					 "b.codEstadoXML, b.codEstado19983, b.codEstadoComercial, " +
					 "b.emailXMLEnviado, b.email19983Enviado, b.emailComercialEnviado, " +
					 "b.obs " +
					 "FROM EnvioRecibido a, DetalleEnvioRecibido b, DTV c, Cliente d " +
					 "WHERE a.id=b.idEnvio " +
					 "AND b.idDocV=c.id " +
					 "AND c.idCliente=d.id " +
					 qryFilter + 
					 "UNION ALL ";
		// The registered part above joins purchases (DTC, Proveedor) and sales (DTV, Cliente) and
		// already ends in UNION ALL so the CasiDTE branches can follow; when only unregistered
		// documents are wanted that text is dropped.
		if (filtrarNoRegistrados) {
			// DTEs recibidos que no están registrados
			qry = "";
			dtReporte.addInfo("filtro", "NO registrados");
		}
		// The four branches take detail rows with neither idDocC nor idDocV: the first two cover
		// RUTs absent from Proveedor or Cliente, taking name and RUT from CasiDTE, the last two
		// cover RUTs that match, taking them from the master table. All branches return the same
		// 24 columns in the same order, as UNION ALL needs, with 'P' or 'C' marking the side; the
		// ORDER BY appended later sorts the whole union by alias.
		qry = qry + 
			  "SELECT a.id AS A_ID, b.idCasiDTE, NULL, NULL, " +
			  "b.verifSII, b.codEstadoSII, '', a.emailRemitente, " +
			  "a.fechaRecibo AS A_FECHA, a.horaRecibo AS A_HORA, " + 
			  "c.tipoDoc AS C_TIPO, c.fechaEmision AS C_FECHA, c.nDoc AS C_NDOC, " + 
			  "'P', c.nombreProveedor AS EMI_NOMBRE, c.rutProveedor AS EMI_RUT, c.monto, " +
			  "b.codEstadoXML, b.codEstado19983, b.codEstadoComercial, " +
			  "b.emailXMLEnviado, b.email19983Enviado, b.emailComercialEnviado, " +
			  "b.obs " + 
			  "FROM EnvioRecibido a, DetalleEnvioRecibido b, CasiDTE c " +
			  "WHERE a.id=b.idEnvio " +
			  "AND b.idCasiDTE=c.id " +
			  "AND b.idDocC IS NULL " +
			  "AND b.idDocV IS NULL " +
			  "AND c.rutProveedor<>'' " +
			  "AND c.rutProveedor NOT IN (SELECT rut FROM Proveedor) " + qryFilter + 
			  "UNION ALL " +  
			  "SELECT a.id AS A_ID, b.idCasiDTE, NULL, NULL, " +
			  "b.verifSII, b.codEstadoSII, '', a.emailRemitente, " +
			  "a.fechaRecibo AS A_FECHA, a.horaRecibo AS A_HORA, " + 
			  "c.tipoDoc AS C_TIPO, c.fechaEmision AS C_FECHA, c.nDoc AS C_NDOC, " + 
			  "'C', c.nombreCliente AS EMI_NOMBRE, c.rutCliente AS EMI_RUT, c.monto, " +
			  "b.codEstadoXML, b.codEstado19983, b.codEstadoComercial, " +
			  "b.emailXMLEnviado, b.email19983Enviado, b.emailComercialEnviado, " +
			  "b.obs " + 
			  "FROM EnvioRecibido a, DetalleEnvioRecibido b, CasiDTE c " +
			  "WHERE a.id=b.idEnvio " +
			  "AND b.idCasiDTE=c.id " +
			  "AND b.idDocC IS NULL " +
			  "AND b.idDocV IS NULL " +
			  "AND c.rutCliente<>'' " +
			  "AND c.rutCliente NOT IN (SELECT rut FROM Cliente) " + qryFilter + 
			  "UNION ALL " +
			  "SELECT a.id AS A_ID, b.idCasiDTE, NULL, NULL, " +
				 "b.verifSII, b.codEstadoSII, '', a.emailRemitente, " +
				 "a.fechaRecibo AS A_FECHA, a.horaRecibo AS A_HORA, " + 
				 "c.tipoDoc AS C_TIPO, c.fechaEmision AS C_FECHA, c.nDoc AS C_NDOC, " + 
				 "'P', d.nombre AS EMI_NOMBRE, d.rut AS EMI_RUT, c.monto, " +
				 "b.codEstadoXML, b.codEstado19983, b.codEstadoComercial, " +
				 "b.emailXMLEnviado, b.email19983Enviado, b.emailComercialEnviado, " +
				 "b.obs " + 
				 "FROM EnvioRecibido a, DetalleEnvioRecibido b, CasiDTE c, Proveedor d " +
				 "WHERE a.id=b.idEnvio " +
				 "AND b.idCasiDTE=c.id " +
				 "AND c.rutProveedor=d.rut " +
				 "AND b.idDocC IS NULL " +
				 "AND b.idDocV IS NULL " +
				 "AND c.rutProveedor<>'' " + qryFilter + 
			  "UNION ALL " +  
			  "SELECT a.id AS A_ID, b.idCasiDTE, NULL, NULL, " +
			  "b.verifSII, b.codEstadoSII, '', a.emailRemitente, " +
			  "a.fechaRecibo AS A_FECHA, a.horaRecibo AS A_HORA, " +
			  "c.tipoDoc AS C_TIPO, c.fechaEmision AS C_FECHA, c.nDoc AS C_NDOC, " + 
			  "'C', d.nombre AS EMI_NOMBRE, d.rut AS EMI_RUT, c.monto, " +
			  "b.codEstadoXML, b.codEstado19983, b.codEstadoComercial, " +
			  "b.emailXMLEnviado, b.email19983Enviado, b.emailComercialEnviado, " +
			  "b.obs " + 
			  "FROM EnvioRecibido a, DetalleEnvioRecibido b, CasiDTE c, Cliente d " +
			  "WHERE a.id=b.idEnvio " +
			  "AND b.idCasiDTE=c.id " +
			  "AND c.rutCliente=d.rut " +
			  "AND b.idDocC IS NULL " +
			  "AND b.idDocV IS NULL " +
			  "AND c.rutCliente<>'' " + qryFilter;
		// orden a aplicar
		if (orderBy == 0)
			qry = qry + "ORDER BY A_ID, idCasiDTE ";
		else if (orderBy == 1)
			qry = qry + "ORDER BY C_FECHA, C_TIPO, C_NDOC, A_ID ";
		else if (orderBy == 2)
			qry = qry + "ORDER BY C_TIPO, C_NDOC, C_FECHA, A_ID ";
		else if (orderBy == 3)
			qry = qry + "ORDER BY EMI_NOMBRE, EMI_RUT, C_TIPO, C_NDOC ";
		else 
			qry = qry + "ORDER BY EMI_NOMBRE, EMI_RUT, C_FECHA, A_ID ";
		// ahora generamos el reporte
		dtReporte.loadQuery(dbSession, qry);
		// dejamos en columnas ocultas con nombre los datos que se consultan por fila
		int verif, iDocC, iDocV;
		long NDoc;
		int tipo, i;
		// Indices refer to the 24 selected columns: 12 is the document number and 10 the type,
		// copied to hidden columns before the visible ones are rewritten; removing 9 (receipt
		// time) shifts later columns down by one.
		dtReporte.copyToHiddenColumn(12, "numero");
		dtReporte.copyToHiddenColumn(10, "tipo");
		dtReporte.removeColumn(9);
		// Moving from index 4 down to 0 keeps lower indices unchanged. Afterwards the visible
		// columns are 0 SII state, 1 registration marker, 2 sender e-mail, 3 receipt date, 4 type,
		// 5 issue date, 6 number, 7 side, 8 name, 9 RUT, 10 amount, 11-13 XML, 19.983 and
		// commercial codes, 14-16 e-mail flags and 17 obs, matching the 18 headers set at the end.
		dtReporte.moveToHiddenColumn(4, "verifSII");
		dtReporte.moveToHiddenColumn(3, "idDocV");
		dtReporte.moveToHiddenColumn(2, "idDocC");
		dtReporte.moveToHiddenColumn(1, "idCasiDTE");
		dtReporte.moveToHiddenColumn(0, "idEnvio");
		// Rows removed by the unregistered filter are not counted in either total.
		int dtesPendientes = 0, dtesNoCoinciden = 0;
		for (i = 0; i < dtReporte.rowCount(); i++) {
			verif = dtReporte.getHiddenInt(i, "verifSII");
			iDocC = dtReporte.getHiddenInt(i, "idDocC");
			iDocV = dtReporte.getHiddenInt(i, "idDocV");
			NDoc = dtReporte.getHiddenLong(i, "numero");
			tipo = dtReporte.getHiddenInt(i, "tipo");
			
			// The numeric type stays in the hidden "tipo" column used below.
			dtReporte.setValue(i, 4, DocumentType.getShortName(tipo));
			// buscamos el estado de los registros de estos DTEs
			if (DocumentType.isCustomerSide(tipo)) {
				// venta
				String tabla = DteImporter.getSalesTable(tipo);
				// A positive idDocV means the detail already links to the sales record, so
				// cargadoDeXML is read by idDoc; 0 means it was entered by hand.
				if (iDocV > 0) {
					// ya se referencia el documento, así que se buscan datos acá
					int cargado = DbHelper.queryInt(dbSession, "SELECT cargadoDeXML FROM " + tabla + " WHERE idDoc=" + iDocV);
					if (cargado == 0)
						// documento registrado manualmente
						dtReporte.setValue(i, 1, "registro manual ok");
					else
						// registro normal
						dtReporte.setValue(i, 1, "registro normal");
				}
				else {
					// Without a link the client comes from the RUT in column 9 and the record is
					// searched by number, type and client; "no" marks an unregistered document,
					// the only value the unregistered filter keeps.
					int idCliente = ClienteServicio.buscarIdPorRut(dbSession, Util.parseRut("" + dtReporte.getValue(i, 9)));
					if (!DbHelper.exists(dbSession, "SELECT numero FROM " + tabla + " WHERE numero=" + NDoc + " AND tipo=" + tipo + " AND idCliente=" + idCliente) ) {
						dtReporte.setValue(i, 1, "no");
					}
					else {
						int cargado = DbHelper.queryInt(dbSession, "SELECT cargadoDeXML FROM " + tabla + " WHERE numero=" + NDoc + " AND tipo=" + tipo + " AND idCliente=" + idCliente);
						if (cargado == 0)
							// documento registrado manualmente, pendiente de validar
							dtReporte.setValue(i, 1, "registro manual por validar");
						else
							// registro normal
							dtReporte.setValue(i, 1, "");
					}	
				}
			}
			else {
				// compra
				String tabla = DteImporter.getPurchaseTable(tipo);
				// Mirrors the sales side, but types with VAT join LibroC to get anomes for a month
				// prefix.
				if (iDocC > 0) {
					// ya se referencia el documento, así que se buscan datos acá
					int cargado;
					String periodo = "";
					if (!DocumentType.isWithoutVat(tipo)) {
						// registro de IVA
						Vector vDatos = DbHelper.queryRow(dbSession, "SELECT a.cargadoDeXML, b.anomes FROM " + tabla + " a, LibroC b WHERE a.idLibro=b.id AND a.idDoc=" + iDocC);
						cargado = ((Integer) vDatos.get(0)).intValue();
						int anom = ((Integer) vDatos.get(1)).intValue();
						periodo = "(-) ";
						// The month comes from the last two digits, so an anomes ending in 07
						// yields MONTHS[7]; the value 1000000 keeps the "(-) " prefix.
						if (anom != 1000000)
							periodo = "(" + DateFormatter.MONTHS[anom % 100] + ") ";
					}
					else {
						// registro sin IVA
						cargado = DbHelper.queryInt(dbSession, "SELECT a.cargadoDeXML FROM " + tabla + " a WHERE a.idDoc=" + iDocC);
					}
					if (cargado == 0)
						// documento registrado manualmente
						dtReporte.setValue(i, 1, periodo + "reg.manual ok");
					else
						// registro normal
						dtReporte.setValue(i, 1, periodo + "reg.normal");
				}
				else {
					int idProv = ProveedorDao.findIdByRut(dbSession, Util.parseRut("" + dtReporte.getValue(i, 9)));
					if (!DbHelper.exists(dbSession, "SELECT numero FROM " + tabla + " WHERE numero=" + NDoc + " AND tipo=" + tipo + " AND idProveedor=" + idProv))
						dtReporte.setValue(i, 1, "no");
					else {
						int cargado;
						String periodo = "";
						if (!DocumentType.isWithoutVat(tipo)) {
							Vector vDatos = DbHelper.queryRow(dbSession, "SELECT a.cargadoDeXML, b.anomes FROM " + tabla + " a, LibroC b WHERE a.idLibro=b.id AND a.numero=" + NDoc + " AND a.tipo=" + tipo + " AND a.idProveedor=" + idProv);
							cargado = ((Integer) vDatos.get(0)).intValue();
							int anom = ((Integer) vDatos.get(1)).intValue();
							periodo = "(-) ";
							if (anom != 1000000)
								periodo = "(" + DateFormatter.MONTHS[anom % 100] + ") ";
						}
						else {
							cargado = DbHelper.queryInt(dbSession, "SELECT a.cargadoDeXML FROM " + tabla + " a WHERE a.numero=" + NDoc + " AND a.tipo=" + tipo + " AND a.idProveedor=" + idProv);
						}
						// A hand-entered unlinked record shows "reg.manual por validar"; one
						// loaded from XML shows only the month prefix, such as "(" + MONTHS[7] +
						// ") ".
						if (cargado == 0)
							// documento registrado manualmente, pendiente de validar
							dtReporte.setValue(i, 1, periodo + "reg.manual por validar");
						else 
							dtReporte.setValue(i, 1, periodo);
					}
				}
			}
			// si se está filtrando por documentos no registrados borramos los que sí lo estén
			if (filtrarNoRegistrados && !dtReporte.getValue(i, 1).equals("no")) {
				// Removing row i shifts the next row into index i, so decrementing i examines it
				// instead of skipping it; rowCount() is re-read each pass.
				dtReporte.removeRow(i);
				i--;
			}
			else {
				// verificacion SII
				if (verif == 0) {
					// Column 0 starts as codEstadoSII and becomes "p" for rows still awaiting SII
					// verification.
					dtReporte.setValue(i, 0, "p");
					dtesPendientes++;
				}
				else if (verif == -1)
					dtesNoCoinciden++;
				// cambiamos signo si corresponde
				if (DocumentType.isCustomerSide(tipo) || DocumentType.isSubtractive(tipo))
					dtReporte.setValue(i, 10, Long.valueOf(-dtReporte.getLong(i, 10)));
				// datos envío XML; otros valores no se muestran
				int estado = dtReporte.getInt(i, 11);
				// Negative XML codes keep the raw number.
				if (estado == 0)
					dtReporte.setValue(i, 11, "ok");
				else if (estado > 0)
					dtReporte.setValue(i, 11, "rech");
				// datos envío 19.983
				estado = dtReporte.getInt(i, 12);
				// Rejection (-1) and pending both show blank; only 1 shows "ok".
				if (estado == 1)
					dtReporte.setValue(i, 12, "ok");
				else
					dtReporte.setValue(i, 12, "");
				// datos envío comercial
				estado = dtReporte.getInt(i, 13);
				// Codes other than 0, 1, 2 and 1000 keep the raw number.
				if (estado == 0)
					dtReporte.setValue(i, 13, "ok");
				else if (estado == 1)
					dtReporte.setValue(i, 13, "ok(*)");
				else if (estado == 2)
					dtReporte.setValue(i, 13, "rech");
				else if (estado == 1000)
					dtReporte.setValue(i, 13, "");
			}
		}
		// Amounts for sales and subtractive types were negated, so the total is net: a 1000
		// purchase and a 300 subtractive document sum to 700.
		dtReporte.addNumericInfo("Monto Total", dtReporte.sumColumn(10));
		if (dtesNoCoinciden > 0)
			dtReporte.addNumericInfo("DTEs con datos NO coincidentes en SII", dtesNoCoinciden);
		if (dtesPendientes > 0)
			dtReporte.addNumericInfo("DTEs aún por verificar en SII", dtesPendientes);
		// configuramos columnas
		dtReporte.setHeaders(new String[] {"Verif", "Estado registro", "E-mail remitente", "F.Carga", "Tipo", "Fecha", "Número",
										   " ", "Emisor", "RUT", "Monto", "XML?", "19.983?", "Comerc?",
										   "E-mail XML", "E-mail 19.983", "E-mail Comerc", "Obs"});
		dtReporte.setNumericColumns(new int[] {6, 10});
		
		return dtReporte;
	}
}
