/*
 * Sets a product cost-calculation method for a list of product ids, and re-runs cost recalculation
 * for each product whose row changed. It is meant to run as a Runnable, with the outcome read
 * afterwards through getResultado and getError: 0 until run finishes, 1 on success, -1 on failure
 * with the exception kept.
 */
package facturacion.servidor;

import java.util.Vector;
import reutil.DbHelper;
import reutil.DbSession;

/**
 * CostMethodUpdater: Clase que actualiza el --metodoCalc-- de los productos
 * dado un listado de ---ids--
 */
class CostMethodUpdater implements Runnable {

	long      numero;
	DbSession     conn;
	Vector    ids;
	int       metodoCalc;
	int       resultado;
	Exception error;
	final ProductoDao owner;

	public CostMethodUpdater( ProductoDao owner, DbSession conn, long numero, Vector ids, int metodoCalc ) {
		this.owner = owner;
		resultado = 0;
		this.conn  = conn;
		this.numero      = numero;
		this.ids   = ids;
		this.metodoCalc = metodoCalc;
	}

	@Override
	public void run() {
		try {
			DbHelper.beginWrite ( conn );
			long nextLongRun = System.currentTimeMillis();
			for( int i=0;i<ids.size();i++ ) {
				int idProd = (Integer)ids.get(i);
				int filasAfectadas = DbHelper.executeUpdate(
						conn,
						"UPDATE Producto SET metodoCalcCosto="+metodoCalc+
						" WHERE id="+idProd+" AND tipo=0"
				);
				// Ids with no row of tipo 0 update nothing and skip recalculation.
				if( filasAfectadas != 0 ) {
					ValeStockManager.recalcCostsFrom( conn, idProd, 1 );
					// confirmamos en bloques para no retener la transacción demasiado tiempo
					if( System.currentTimeMillis() > nextLongRun+2000 ) {
						DbHelper.commit ( conn );
						DbHelper.beginWrite ( conn );
						nextLongRun = System.currentTimeMillis();
					}
				}
			}
			DbHelper.commit ( conn );
			resultado = 1;
		}
		catch(Exception ex2){
			DbHelper.handleError ( conn, ex2 );
			error = ex2;
			resultado = -1;
		}
	}
	public int getResultado() {
		return resultado;
	}
	public Exception getError() {
		return error;
	}
}
