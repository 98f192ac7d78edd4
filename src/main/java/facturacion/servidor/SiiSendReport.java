package facturacion.servidor;

import facturacion.ent.DocumentType;
import facturacion.ent.EnvioSii2;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;

/**
 * Esta clase se encarga de generar el listado de envios al SII.
 */
public class SiiSendReport {

	/**
	 * Elabora el informe de envios al SII, filtrándolo según los parametros recibidos.
	 *
	 * @param session  session para la conexión a la base de datos
	 * @param orden  factor de ordenamiento (0=idEnvio, otro valor=sin orden)
	 * @param periodoEnvio  si !=null filtra los envios hechos en este rango
	 * @param periodoEmision  si !=null filtra los envios cuyo DocV tiene esta fecha de emisión
	 * @param idSucursal  si !=-1 lanza una excepción, el filtro por sucursal no está soportado
	 * @param estadoPendienteRecibo  si=true filtra envios que están aún pendientes de recibo en el SII
	 * @param estadoPendienteProceso  si=true filtra envios que están aún pendientes de proceso en el SII
	 * @param estadoPendienteReciboOProceso  si=true filtra envios que están aún pendientes de recibo y/o proceso en el SII
	 * @param estadoRechazoSii  si=true filtra envios con rechazo del SII
	 * @param estadoAceptadoSii  si=true filtra envios que están aceptados en el SII
	 * @param estadoNoAceptado  si=true filtra envios que NO está aceptado en el SII
	 */
    public static DataTable buildSiiSendReport(DbSession session, int orden, DateRange periodoEnvio, DateRange periodoEmision, int idSucursal, boolean estadoPendienteRecibo, boolean estadoPendienteProceso, boolean estadoPendienteReciboOProceso, boolean estadoRechazoSii, boolean estadoAceptadoSii, boolean estadoNoAceptado) throws Exception {
        // Builds the list of sends to the SII. The branches cover sales documents to clients and
        // to mandantes, guias, purchase invoices, sales and purchase books, and detail rows that
        // reference no document.
        DataTable data = new DataTable("LISTADO DE ENVÍOS AL SII");
        String whereDetail = "";
        if (periodoEnvio!=null) {
            whereDetail += "AND a.fhEnvio>="+periodoEnvio.start.startOfDayTimestamp()+" "+
                "AND a.fhEnvio<="+periodoEnvio.end.endOfDayTimestamp()+" ";
            data.addFilter("Período Envío", ""+periodoEnvio);
        }
        if (periodoEmision!=null) {
            whereDetail += "AND c.fechaEmision>="+periodoEmision.start.toDateNumber()+" "+
			"AND c.fechaEmision<="+periodoEmision.end.toDateNumber()+" ";
            data.addFilter("Período Emisión", ""+periodoEmision);
        }
        // This check runs before any query, so any value other than -1 makes the whole report
        // fail.
        if (idSucursal!=-1) {
            throw new AppException("No se soporta aún filtrar este informe por sucursal");
        }
        // Status flags are ANDed with each other. If more than one is set, the header keeps only
        // the last "Estado" label added.
        if (estadoPendienteRecibo) {
            whereDetail += "AND (a.estado=0 OR a.estado="+EnvioSii2.cestEsperandoDTERef+") ";
            data.addFilter("Estado", "pendiente de recibo en SII");
        }
        if (estadoPendienteProceso) {
            whereDetail += "AND a.estado="+EnvioSii2.cestDTEsPendienteDeProceso+" ";
            data.addFilter("Estado", "pendiente de proceso por SII");
        }
        if (estadoPendienteReciboOProceso) {
            whereDetail += "AND (a.estado=0 OR a.estado="+EnvioSii2.cestDTEsPendienteDeProceso+") ";
            data.addFilter("Estado", "pendiente de recibo o proceso por SII");
        }
        if (estadoRechazoSii) {
            whereDetail += "AND (a.estado="+EnvioSii2.cestDTERechazadosPorSII+" OR "+
                                "a.estado="+EnvioSii2.cestCarpetaEnvioRechazadasPorSII+" OR "+
                                "a.estado="+EnvioSii2.cestSubeException+" OR a.estado="+EnvioSii2.cestDTECanceladosPorRechazoDTERef+") ";
            data.addFilter("Estado", "con rechazo del SII");
        }
        if (estadoAceptadoSii) {
            whereDetail += "AND a.estado="+EnvioSii2.cestListo+" ";
            data.addFilter("Estado", "Listo (aceptado por SII)");
        }
        if (estadoNoAceptado) {
            whereDetail += "AND a.estado<>"+EnvioSii2.cestListo+" ";
            data.addFilter("Estado", "No aceptado");
        }

		// Result columns: 0 send id, 1 date, 2 source tag, 3 name, 4 type, 5 number, 6 amount, 7
		// send time, 8 estado, 9 codEnvio, 10 estadoSII, 11 numAtencion, 12 conReparos.
		String query =
				"SELECT a.id, c.fechaEmision, 'c', d.nombre, c.tipoDoc, c.nDoc, c.monto, a.fhEnvio, a.estado, a.codEnvio, a.estadoSII, a.numAtencion, b.conReparos "+
				"FROM EnvioAlSII a, DetalleEnvioAlSII b, DTV c, Cliente d "+
				"WHERE a.id=b.nDoc AND b.idDocV=c.id AND c.idCliente=d.id "+whereDetail+
				"UNION ALL " +
				"SELECT a.id, c.fechaEmision, 'm', d.nombre, c.tipoDoc, c.nDoc, c.monto, "+
					"a.fhEnvio, a.estado, a.codEnvio, a.estadoSII, a.numAtencion, b.conReparos "+
				"FROM EnvioAlSII a, DetalleEnvioAlSII b, DTV c, Mandante d "+
				"WHERE a.id=b.nDoc AND b.idDocV=c.id AND c.idMandante=d.id "+whereDetail+
				"UNION ALL " +
				"SELECT a.id, c.fechaEmision, 't', '-traslado-', c.tipo, c.numero, c.monto, "+
					"a.fhEnvio, a.estado, a.codEnvio, a.estadoSII, a.numAtencion, b.conReparos "+
				"FROM EnvioAlSII a, DetalleEnvioAlSII b, GuiaV c "+
				"WHERE a.id=b.nDoc AND b.idDocV=c.idDoc AND c.idCliente=1 "+whereDetail+
				"UNION ALL " +
				"SELECT a.id, c.fechaEmision, 'p', d.nombre, c.tipo, c.numero, c.monto, "+
					"a.fhEnvio, a.estado, a.codEnvio, a.estadoSII, a.numAtencion, b.conReparos "+
				"FROM EnvioAlSII a, DetalleEnvioAlSII b, FacturaCC c, Proveedor d "+
				"WHERE a.id=b.nDoc AND b.idDocC=c.idDoc AND c.idProveedor=d.id "+whereDetail+
				"UNION ALL " +
				"SELECT a.id, c.fechaEmision, 'lv', ''||c.anomes, 0, c.id, 0, "+
					"a.fhEnvio, a.estado, a.codEnvio, a.estadoSII, a.numAtencion, b.conReparos "+
				"FROM EnvioAlSII a, DetalleEnvioAlSII b, LibroV c "+
				"WHERE a.id=b.nDoc AND b.idLibroV=c.id "+whereDetail+
				"UNION ALL " +
				"SELECT a.id, c.fechaEmision, 'lc', ''||c.anomes, 0, c.id, 0, "+
					"a.fhEnvio, a.estado, a.codEnvio, a.estadoSII, a.numAtencion, b.conReparos "+
				"FROM EnvioAlSII a, DetalleEnvioAlSII b, LibroC c "+
				"WHERE a.id=b.nDoc AND b.idLibroC=c.id "+whereDetail+
				"UNION ALL " +
				"SELECT a.id, NULL, '', '-doc.eliminado-', b.tipoDocElim, b.nDocElim, NULL, "+
					"a.fhEnvio, a.estado, a.codEnvio, a.estadoSII, a.numAtencion, b.conReparos "+
				"FROM EnvioAlSII a, DetalleEnvioAlSII b "+
				"WHERE a.id=b.nDoc AND b.idDocV IS NULL AND b.idDocC IS NULL AND b.idLibroC IS NULL AND b.idLibroV IS NULL "+whereDetail.replaceAll("AND c\\.\\S+ ", "");

        // Any orden other than 0 leaves the union unsorted.
        if (orden==0) query += "ORDER BY id";
        data.runQuery(session,query);
        // conReparos is taken out of the visible columns and read by name when the status text is
        // chosen.
        data.moveColumnAs(12,"conReparos");
        data.copyColumnAs(4,"tipoDoc");

        int cantPendientesR=0, cantPendientesP=0, cantAceptados=0, cantRechazados=0, cantCancelados=0;
        for (int i=0; i<data.getRowCount(); i++) {
            int tipoDoc = data.getInt(i,4);
            // Book rows carry type 0, so they take the else branch.
            if (tipoDoc > 0) {
                data.setValue(i,4, DocumentType.abbreviation(tipoDoc));
            } else { // libro de ventas/compras: la columna 3 trae el año y mes (aaaamm)
                // For aaaamm, fecha%100 gives the month index into MONTH_NAMES and fecha/100 gives
                // the year. The 'lv'/'lc' tag is moved into the type column.
                int fecha = Integer.parseInt(data.getValue(i,3)+"");
                data.setValue(i,3, DateFormatter.MONTH_NAMES[fecha%100]+" "+fecha/100);
                data.setValue(i,4, data.getValue(i,2));
                data.setValue(i,2, "");
            }
            // Each row is counted in exactly one total, and its numeric status is replaced by
            // text.
            int estado = data.getInt(i,8);
            if (estado==0) {
                cantPendientesR += 1;
                data.setValue(i,8,"Enviando");
            } else if (estado==EnvioSii2.cestEsperandoDTERef) {
                cantPendientesR += 1;
                data.setValue(i,8,"Esperando doc.ref.");
			} else if (estado==EnvioSii2.cestDTECanceladosPorRechazoDTERef) {
                cantCancelados += 1;
                data.setValue(i,8,"Cancelado por rechazo doc.ref.");
			} else if (estado==EnvioSii2.cestDTEsPendienteDeProceso) {
                cantPendientesP += 1;
                data.setValue(i,8,"Recibido en SII");
            } else if (estado==EnvioSii2.cestDTERechazadosPorSII) {
                cantRechazados += 1;
                data.setValue(i,8,"Rechazo DTE");
                data.setNamedValue(i,"conReparos", 1);
            } else if (estado==EnvioSii2.cestCarpetaEnvioRechazadasPorSII || estado==EnvioSii2.cestSubeException) {
                cantRechazados += 1;
                data.setValue(i,8,"Rechazo Envío");
                data.setNamedValue(i,"conReparos", 1);
            } else {
				cantAceptados += 1;
                if (data.getNamedNumber(i,"conReparos").intValue()==0) data.setValue(i,8,"Aceptado");
                else data.setValue(i,8,"Aceptado c/reparos");

				data.setValue(i,10,"");
				data.setValue(i,11,"");
            }
        }

		data.addTotal("Cant.Pendientes Recibo", cantPendientesR);
		data.addTotal("Cant.Pendientes Proceso", cantPendientesP);
		// A blank info line separates the pending totals from the outcome totals.
		data.addInfo("", "");
		data.addTotal("Cant.Aceptados", cantAceptados);
		data.addTotal("Cant.Rechazados", cantRechazados);
		data.addTotal("Cant.Cancelados", cantCancelados);

		data.setHeaders(new String[] {"N°Envío","Fecha Doc"," ","Cliente","Tipo Doc","N°Doc","Monto","Fech.Hora Envío","Estado SII", "Id Envío SII","Cod.Est.SII","Num.Atención SII"});
		data.setNumericColumns(new int[]{0, 5, 6});
		return data;
	}
}
