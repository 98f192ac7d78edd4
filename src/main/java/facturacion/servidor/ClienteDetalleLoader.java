/*
 * Builds a ClienteDetalle for one client within a single read: the client, its latest
 * ContactoCobranza, its retiros and its future contacts. Each part is loaded by another class's
 * static helper on the same session. A missing client aborts with an AppException.
 */
package facturacion.servidor;

import facturacion.ent.ClienteDetalle;
import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class ClienteDetalleLoader {
    public ClienteDetalle loadDetail(DbSession session, int idCliente) throws AppException {
		try {
            DbHelper.beginRead(session);
            Permisos.checkPermission(session, 0);
			ClienteDetalle det = new ClienteDetalle();
		
            det.cliente = ClienteServicio.cargarCliente(session, idCliente);
			if (det.cliente == null)
				throw new AppException("YA NO EXISTE el cliente indicado");
			
			//	carga último contacto de cobranza
			det.contactoCobranza = null;
			// The latest contact is chosen by fecha, then hora, then id, all descending, and TOP 1
			// keeps only the first. With no contacts, the field stays null.
			String sql = "SELECT TOP 1 id FROM ContactoCobranza WHERE idCliente="+idCliente+
			" ORDER BY fecha DESC, hora DESC, id DESC";
            DataTable tabla = DbHelper.queryTable(session, sql);
			if (tabla.rowCount() > 0)
				det.contactoCobranza 	= ContactoCobranzaDao.loadContactoCobranza(session,
						 				  tabla.getValue(0, 0));

			// carga retiros
            det.retiros 			= RetiroPagoDao.queryRetiros(session, idCliente);
			det.futurosContactos	= FuturoContactoDao.queryContactosCliente(session, idCliente);
			
            DbHelper.endRead(session);
			return det;	
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}		
	}
}
