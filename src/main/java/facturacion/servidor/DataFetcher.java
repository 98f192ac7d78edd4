package facturacion.servidor;

import reutil.AppException;
import reutil.ClientConnection;
import reutil.CompanyData;
import reutil.DbHelper;
import reutil.DbSession;

public class DataFetcher {
  /** Obtiene los datos de la empresa usando la conexion de la sesion */
  public CompanyData consultar(DbSession oSession, int idEmpresa, long Ts) throws AppException {
    // Obtener la conexion de la sesion
    ClientConnection oCon = DbHelper.getClientConnection(oSession);
    // With no connection, the method sleeps one second and retries, five times in all, regardless
    // of success. If there is still no connection, it returns null.
    if (oCon == null) {
      for (int i = 0; i < 5; i++) {
        try { // Esperar un segundo antes de la sgte conexion
          Thread.sleep(1000);
        } catch (Exception e2) {
        }
        oCon = DbHelper.getClientConnection(oSession);
      }
      if (oCon == null)
        return null;
    }
  
    // Obtener los datos
    CompanyData data = oCon.fetchData(idEmpresa,Ts);
  
    // Cargar los maps decodificadores
    try {
      data.loadDecoders();
    } catch (Exception e) {
      // Only the message of a loadDecoders failure is kept in the new AppException.
      throw new AppException(e.getMessage());
    }    
  
    return data;
  }
  
}
