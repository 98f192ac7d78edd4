package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

/**
 * Esta clase se encarga de generar el listado de envios a otros contribuyentes.
 */
public class ContributorSendReport {

		/**
		* Genera el listado de envios a otros contribuyentes, filtrándolo según la informacion recibida.
		*
		* @param session  session para la conexión a la base de datos
		* @param orden  factor de ordenamiento (0=ID delEnvio, 1=FechaDTC+Tipo+Num, 2=Tipo+Num)
		* @param periodoEnvio  si !=null filtra los envios hechos en este rango
		* @param periodoEmision  si !=null filtra los envios cuyo documento tiene esta fecha de emisión
		* @param idSucursal  si !=-1 filtra por este id de sucursal
		* @param idCliente  si !=-1 filtra los DocsV hechos a este cliente
		* @param idProveedor  si !=-1 filtra los DocsC hechos a este proveedor
		* @param nDoc  si !=-1 filtra los documentos con este numero
		* @param tipos  si !=vacío agrega estos tipos de documentos al encabezado
		* @param xmlPendiente  si=true filtra los envios cuyo detalle tiene codEstadoXML=0
		* @param xmlRecibido  si=true filtra los envios cuyo detalle tiene codEstadoXML>0
		* @param dteRecibido19983  si=true filtra los envios cuyo detalle tiene codEstado19983=1
		* @param dteRechazado19983  si=true filtra los envios cuyo detalle tiene codEstado19983=-1
		* @param comercialAceptado  si=true filtra los envios cuyo detalle tiene codEstadoComercial=0 o codEstadoComercial=1
		* @param comercialRechazado  si=true filtra los envios cuyo detalle tiene codEstadoComercial=2
		* @param comercialNoAplica  si=true filtra los envios cuyo detalle tiene codEstadoComercial=1000
		* @param pendienteEnvio  si=true filtra los envios cuyo estado sea codEstado=-2, pendientes a envio inmediato
		*/
		public static DataTable buildContributorSendReport(DbSession session, int orden, DateRange periodoEnvio, DateRange periodoEmision, int idSucursal, int idCliente, int idProveedor, long nDoc, Vector tipos, boolean xmlPendiente, boolean xmlRecibido, boolean dteRecibido19983, boolean dteRechazado19983, boolean extra4, boolean comercialAceptado, boolean comercialRechazado, boolean comercialNoAplica, boolean pendienteEnvio) throws Exception {
        // Builds the list of sends to other taxpayers. A purchase-document branch and two
        // sales-document branches, for clients and for mandantes, are joined with UNION ALL.
        DataTable data = new DataTable("LISTADO DE ENVÍOS A OTROS CONTRIBUYENTES");
        String whereDetail = "";
        if (idSucursal!=-1) {
            whereDetail += "AND a.idSucursal="+idSucursal+" ";
            data.addFilter("Sucursal", SucursalDao.loadNombreSucursal(session, idSucursal));
        }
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
        if (nDoc!=-1) {
            whereDetail += "AND c.nDoc="+nDoc+" ";
            data.addFilter("N°Documento", nDoc+"");
        }
		if (pendienteEnvio) {
            whereDetail += "AND a.codEstado=-2 ";
            data.addFilter("Filtro", "PENDIENTE DE ENVÍO");
        }
		// In each status group only the first true flag applies, checked in parameter order.
		if (xmlPendiente) {
            whereDetail += "AND b.codEstadoXML=0 ";
        } else if (xmlRecibido) {
            whereDetail += "AND b.codEstadoXML>0 ";
        }
		if (dteRecibido19983) {
            whereDetail += "AND b.codEstado19983=1 ";
        } else if (dteRechazado19983) {
            whereDetail += "AND b.codEstado19983=-1 ";
        }
		if (comercialAceptado) {
			whereDetail += "AND (b.codEstadoComercial=0 OR b.codEstadoComercial=1) ";
		} else if (comercialRechazado) {
			whereDetail += "AND b.codEstadoComercial=2 ";
		} else if (comercialNoAplica) {
			whereDetail += "AND b.codEstadoComercial=1000 ";
		}
        // Purchase and sales branches take different extra conditions, so each starts from its own
        // copy of the shared conditions.
        String whereDetailDocC = whereDetail, whereDetailDocV = whereDetail, whereDetailNCV = whereDetail;
        if (tipos!=null && tipos.size()>0) {
            data.addFilter("de los tipos sgtes", Util.listToText(DocumentType.names(tipos)));
            whereDetailDocC += DteImporter.buildIdFilter("c.tipoDoc", Util.intersect(tipos, new int[] {DocumentType.PURCHASE_DOC, DocumentType.PURCHASE_DOC_ALT, DocumentType.PURCHASE_OTHER_DOC, DocumentType.PURCHASE_OTHER_DOC_ALT}));

            whereDetailDocV += DteImporter.buildIdFilter("c.tipoDoc", Util.intersect(tipos, new int[] {DocumentType.SALES_DOC, DocumentType.SALES_DOC_ALT}));

            whereDetailNCV += DteImporter.buildIdFilter("c.tipoDoc", Util.intersect(tipos, new int[] {DocumentType.SALES_CREDIT_NOTE, DocumentType.SALES_CREDIT_NOTE_ALT}));
        }
        // Only the sales branches get the client filter, and this includes the mandante branch.
        // Only the purchase branch gets the supplier filter.
        if (idCliente!=-1) {
            whereDetailDocV += "AND c.idCliente="+idCliente+" ";
            data.addFilter("Cliente", ClienteServicio.consultarNombre(session, idCliente));
        }
		if (idProveedor!=-1) {
            whereDetailDocC += "AND c.IdProveedor="+idProveedor+" ";
            data.addFilter("Proveedor", ProveedorDao.queryNombre(session, idProveedor));
        }

	    // Result columns: 0 idDocC, 1 idDocV, 2 send id, 3 send time, 4 e-mail, 5 tipoDoc, 6 date,
	    // 7 nDoc, 8 source tag, 9 name, 10 rut, 11 amount, 12-14 status codes, 15-17 receipt
	    // e-mails, 18 send codEstado.
	    String query =
				"SELECT b.idDocC, null, a.id AS A_ID, a.fhEnvio AS A_FHENVIO, a.emailDestino, c.tipoDoc AS C_TIPODOC, "+
					"c.fechaEmision AS C_FECHA, c.nDoc AS C_NDOC, 'pr', d.nombre, d.rut, c.monto, "+
					"b.codEstadoXML, b.codEstado19983, b.codEstadoComercial, b.emailXMLRecibido, b.email19983Recibido, b.emailComercialRecibido, a.codEstado "+
				"FROM EnvioHecho a, DetalleEnvioHecho b, DTC c, Proveedor d "+
				"WHERE a.id=b.idEnvio AND b.idDocC=c.id AND c.idProveedor=d.id "+ whereDetailDocC +
				"UNION ALL " +
				"SELECT null, b.idDocV, a.id AS A_ID, a.fhEnvio AS A_FHENVIO, a.emailDestino, c.tipoDoc AS C_TIPODOC, "+
					"c.fechaEmision AS C_FECHA, c.nDoc AS C_NDOC, 'cl', d.nombre, d.rut, c.monto, "+
					"b.codEstadoXML, b.codEstado19983, b.codEstadoComercial, b.emailXMLRecibido, b.email19983Recibido, b.emailComercialRecibido, a.codEstado "+
				"FROM EnvioHecho a, DetalleEnvioHecho b, DTV c, Cliente d "+
				"WHERE a.id=b.idEnvio AND b.idDocV=c.id AND c.idCliente=d.id "+ whereDetailDocV +
				"UNION ALL " +
				"SELECT null, b.idDocV, a.id AS A_ID, a.fhEnvio AS A_FHENVIO, a.emailDestino, c.tipoDoc AS C_TIPODOC, "+
					"c.fechaEmision AS C_FECHA, c.nDoc AS C_NDOC, 'ma', d.nombre, d.rut, c.monto, "+
					"b.codEstadoXML, b.codEstado19983, b.codEstadoComercial, b.emailXMLRecibido, b.email19983Recibido, b.emailComercialRecibido, a.codEstado "+
				"FROM EnvioHecho a, DetalleEnvioHecho b, DTV c, Mandante d "+
				"WHERE a.id=b.idEnvio AND b.idDocV=c.id AND c.idMandante=d.id "+ whereDetailDocV;

        // Any orden other than 0..2 adds no ORDER BY.
        if (orden==0) query += "ORDER BY A_ID ";
        else if (orden==1) query += "ORDER BY C_FECHA, C_TIPODOC, C_NDOC, A_ID ";
		else if (orden==2) query += "ORDER BY C_TIPODOC, C_NDOC, A_ID ";

        data.runQuery(session, query);

        // Keeps named copies of number and type because the visible type cell is overwritten
        // below.
        data.copyColumnAs(7,"nDoc");
        data.copyColumnAs(5,"tipoDoc");
        // Index 1 is moved before index 0, so index 0 still refers to idDocC. After both moves the
        // status codes sit at 10..12 and codEstado is last.
        data.moveColumnAs(1,"idDocV");
		data.moveColumnAs(0,"idDocC");

        // This is codEstado, read per row and then removed.
        int col = data.getColumnCount()-1;

        for (int i=0; i<data.getRowCount(); i++) {
            // Sends with codEstado -2 have their id shown with a "(p)" prefix.
            if (data.getInt(i, col)==-2) data.setValue(i, 0, "(p)"+data.getValue(i,0));
			// Reads the type from the named copy because column 3 now holds the text abbreviation.
			data.setValue(i,3, DocumentType.abbreviation(data.getNamedNumber(i,"tipoDoc").intValue()));
            // XML code 0 shows "ok", positive codes show "rech", and negative codes show a blank.
            int estado = data.getInt(i,10);
            if (estado==0) data.setValue(i,10, "ok");
            else if (estado>0) data.setValue(i,10, "rech");
            else data.setValue(i,10, "");

            estado = data.getInt(i,11);
			if (estado==1) data.setValue(i,11, "ok");
			else data.setValue(i,11, "");

			// Commercial codes outside 0, 1, 2 and 1000 keep their numeric value.
			estado = data.getInt(i,12);
			if (estado==0) data.setValue(i,12, "ok");
			else if (estado==1) data.setValue(i,12, "ok(*)");
			else if (estado==2) data.setValue(i,12, "rech");
			else if (estado==1000) data.setValue(i,12, "");

			// The receipt e-mail columns are emptied on every row and only their headers remain.
			data.setValue(i,13,"");
			data.setValue(i,14,"");
			data.setValue(i,15,"");
        }

        data.removeColumn(col);

        // Column 9 is the amount once codEstado is gone.
        data.addTotal("Monto Total", data.sumColumn(9));
        data.setHeaders(new String[]{"N°Envío","Fech.Hora Envío","E-mail destino","Doc","Fecha","Número"," ","Receptor","RUT","Monto","XML?","19.983?","Comerc?","Fecha XML","Fecha 19.983","Fecha Comerc"});
        data.setNumericColumns(new int[]{0, 5, 9});
        return data;
    }
}
