/*
 * Creates a ComprobanteE under the next Numero, binding only the comment as a parameter. It then
 * writes that number into NComprobante of each PagoC listed in idsPagoC and commits once,
 * returning the number.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;

import facturacion.ent.ClientLookup;
import reutil.AppException;
import reutil.DateFormatter;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

public class ComprobanteDao {

    public int insert(DbSession session, ClientLookup c) throws AppException {
		try {
            DbHelper.beginWrite(session);
            Permisos.checkPermission(session, 0);
            
			c.normalize();
			c.numero = DbHelper.nextNumber(session, "ComprobanteE", "Numero");
			PreparedStatement ps = DbHelper.getConnection(session).prepareStatement(
                    "INSERT INTO ComprobanteE (Numero, FechaEmision, Monto, Comentario) "+
					"VALUES ("+c.numero+", '"+DateFormatter.format(c.fechaEmision)+"', "+c.monto+", ?)");
			try {
				ps.setString(1, c.comentario);
				ps.executeUpdate();
			}
			finally {
				ps.close();
			}

            // Each element of idsPagoC must be an Integer. An empty list creates the comprobante
            // without linking any payment.
            for (int i = 0; i < c.idsPagoC.size(); i++) {
				int idPagoC = ((Integer)c.idsPagoC.get(i)).intValue();
                DbHelper.execute(session, "UPDATE PagoC SET NComprobante="+c.numero+" WHERE Id="+idPagoC);
			}
            DbHelper.commit(session);
			return c.numero;
		}
		catch (Exception e) {
            throw DbHelper.toAppException(session, e);
		}
	}
}
