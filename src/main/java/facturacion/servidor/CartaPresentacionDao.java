/*
 * Reads and writes cover letters, each stored as one CartaP header row plus text lines in
 * DetalleCartaP that are keyed by NDoc and ordered by NItem. Public methods open a read session or
 * a transaction on the DbSession, check permission 0, and then call package-level static helpers.
 * Those helpers run plain SQL without opening anything themselves, so a caller must already hold
 * an open session or transaction. Every failure goes through DbHelper.handleError, and its result
 * is thrown. An annulled letter is a header row with Anulada=1 that carries only a number and a
 * date.
 */
package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.CartaPresentacion;
import facturacion.ent.DetalleCarta;
import reutil.AppException;
import reutil.DateFormatter;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;

/**
 * Capa DAO para cartas de presentacion.
 */
public class CartaPresentacionDao {

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal; for example,
	 * O'Hara becomes O''Hara. A null value is returned as null.
	 */
	private static String esc(String s) {
		return s == null ? null : s.replaceAll("'", "''");
	}

	/**
	 * Counts any CartaP row with the number, whether it is annulled or not.
	 */
	static boolean existsCarta(DbSession oConn, int nDoc) throws SQLException{
		// return true si existe la carta
		return DbHelper.queryRows(oConn, "SELECT Numero FROM CartaP WHERE Numero=" + nDoc).size() != 0; 
	}
	
	/**
	 * Uses a read-only open rather than a transaction, and returns null when no letter has the
	 * number.
	 */
	public CartaPresentacion getCarta(DbSession oConn, int nDoc ) throws AppException {
		try{
			DbHelper.openRead(oConn);
			Permisos.verificar(oConn, 0);
			CartaPresentacion obj = findCarta(oConn, nDoc);
			DbHelper.close(oConn);
			return obj;
		} catch(Exception e){
			throw DbHelper.handleError(oConn, e);
		}
	}
	
	/**
	 * Both queries reuse one Statement, and the header ResultSet is closed before the second
	 * executeQuery runs. When no header row exists the method returns null and reads no detail
	 * lines.
	 */
	static CartaPresentacion findCarta(DbSession oConn, int nDoc) throws SQLException{
		Statement st = DbHelper.createStatement(oConn);
		ResultSet rs = st.executeQuery("SELECT * FROM CartaP WHERE Numero=" + nDoc );
		if(!rs.next()) {
			st.close();
			return null;
		}
		CartaPresentacion obj = new CartaPresentacion();
		obj.numero = rs.getInt("numero");
		obj.idCliente = rs.getInt("idCliente");
		obj.fechaEmision = DateValue.fromResultSet(rs, "fechaEmision" );
		obj.anulada = rs.getInt("anulada");
		obj.responsable.nombre = rs.getString("RE_nombre");
		obj.responsable.contacto = rs.getString("RE_contacto");
		obj.responsable.departamento = rs.getString("RE_departamento");
		obj.idVendedor = rs.getInt("idVendedor");
		
		rs.close();
		// Detail lines are appended to obj.detalles in NItem order, so their list position follows
		// the stored item number.
		rs = st.executeQuery("SELECT * FROM DetalleCartaP WHERE NDoc=" + nDoc + " ORDER BY NItem");
		while(rs.next()) {
			DetalleCarta det = new DetalleCarta();
			det.nDoc = rs.getInt("nDoc");
			det.nItem = rs.getInt("nItem");			
			det.formato.texto = rs.getString("texto");
			det.formato.tipoLetra = rs.getString("tipoLetra");
			det.formato.porteLetra = rs.getInt("porteLetra"); 
			det.formato.negrita = rs.getInt("negrita");
			det.formato.italic = rs.getInt("italic");
			det.formato.subrayado = rs.getInt("subrayado");
			det.formato.sp = rs.getInt("sp");
			det.formato.interlineado = rs.getInt("interlineado");
			det.formato.align = rs.getInt("align");
			det.formato.comando = rs.getString("comando");
			obj.detalles.add(det);
		}		
		st.close();
		return obj;
	}

	/**
	 * Runs in one transaction: validate, confirm the letter still exists, normalize, rewrite the
	 * header, and then replace every detail line. idCliente and anulada are not in the UPDATE, so
	 * they keep their stored values.
	 */
	public void updateCarta(DbSession oConn, CartaPresentacion obj) throws AppException {
		try {
			DbHelper.beginTransaction(oConn);
			Permisos.verificar(oConn, 0);
			obj.validate();
			if(findCarta(oConn, obj.numero) == null) {				 
				throw new AppException("La carta referenciada ya no existe.");
			}		
			obj.normalize();
			// RE_nombre is the only bound parameter and is passed to DbHelper.execute. The other
			// text columns are inlined after esc.
			String sSql = "UPDATE CartaP SET fechaEmision=" + SqlFormat.formatDate(obj.fechaEmision) +
					", RE_nombre=?" +
					", RE_contacto='" + esc(obj.responsable.contacto) + "'" +
					", RE_departamento='" + esc(obj.responsable.departamento) + "'" +
					", idVendedor=" + obj.idVendedor +
					" WHERE numero=" + obj.numero;
			DbHelper.execute(oConn, sSql, obj.responsable.nombre);
			
			// Deleting every line first means a line removed from obj.detalles also disappears
			// from the table, instead of staying next to the reinserted ones.
			DbHelper.executeUpdate(oConn, "DELETE FROM DetalleCartaP WHERE NDoc=" + obj.numero);
			for(int i=0; i<obj.detalles.size(); i++) {
				DetalleCarta det = obj.detalles.get(i);
				// Each line is keyed by its own det.nDoc and det.nItem, not by obj.numero, so
				// findCarta reads it back only when det.nDoc equals the letter number.
				sSql = "INSERT INTO DetalleCartaP (nDoc, nItem, texto, porteLetra, tipoLetra, negrita, italic, sp, subrayado, interlineado, align, comando) " +
						"VALUES (" + det.nDoc + ", " + det.nItem + ", " +
						"'" + esc(det.formato.texto) + "', " + det.formato.porteLetra + ", '" + esc(det.formato.tipoLetra) + "', " +
						det.formato.negrita + ", " + det.formato.italic + ", " + det.formato.sp + ", " +
						det.formato.subrayado + ", " + det.formato.interlineado + ", " + det.formato.align + ", " +
						"'" + esc(det.formato.comando) + "')";
						
				DbHelper.executeUpdate(oConn, sSql);
			}
			DbHelper.commit(oConn);
		} catch(Exception e) {
			throw DbHelper.handleError(oConn, e);
		}
	}
	
	/**
	 * Fails with an AppException when the number has no CartaP row. Annulled rows count as
	 * existing and are deleted like any other letter.
	 */
	public void deleteCarta(DbSession oConn, int nDoc) throws AppException {
		try {
			DbHelper.beginTransaction(oConn);
			Permisos.verificar(oConn, 0);
			if(findCarta(oConn, nDoc) == null) {				 
				throw new AppException("La carta de presentación indicada ya no existe.");
			}
			deleteCartaRows( oConn, nDoc );
			DbHelper.commit(oConn);
		} catch(Exception e) {
			throw DbHelper.handleError(oConn, e);
		}
	}
	
	/**
	 * Deletes the detail lines first and then the header. Both statements join whatever
	 * transaction the caller opened.
	 */
	static void deleteCartaRows( DbSession oConn, int nDoc ) throws SQLException, AppException {
		DbHelper.executeUpdate(oConn, "DELETE FROM DetalleCartaP WHERE NDoc=" + nDoc);
		DbHelper.executeUpdate(oConn, "DELETE FROM CartaP WHERE Numero=" + nDoc);
	}

	public int insertCarta(DbSession oConn, CartaPresentacion obj) throws AppException {
		try {
			DbHelper.beginTransaction(oConn);			
			Permisos.verificar(oConn, 0);
			obj.validate();
			// Starts from the number DbHelper.nextNumber returns and aligns it to the folio series
			// set by the configured start and step. Example: with start 100, step 5 and candidate
			// 113, (113-100)/5 = 2, so the first try is 110. That is below 113, so the loop moves
			// on to 115. A start at or above the candidate is used as it is, and with step 1 the
			// candidate is kept.
			obj.numero = DbHelper.nextNumber(oConn, "CartaP", "Numero");
			int inicio = CodigoSecuencia.loadIniFolioCartaP(oConn);
			int salto = CodigoSecuencia.loadIncFolioCartaP(oConn);
			if(inicio >= obj.numero){
				obj.numero = inicio;
			} else if(salto != 1){
				// primer numero de la serie inicio + k*salto que no sea menor al siguiente libre
				int intentos = (obj.numero - inicio) / salto;
				int intento = (intentos * salto) + inicio;
				while(intento < obj.numero){
					intento = intento + salto;
				}			
				obj.numero = intento;
			}
			int noRet = insertCartaRows( oConn, obj );
			DbHelper.commit(oConn);
			return noRet;
		} catch( Exception e ) {
			throw DbHelper.handleError(oConn, e);
		}
	}
	
	/**
	 * Normalizes obj, writes the header with the number already chosen, then writes every detail
	 * line, and returns obj.numero. Detail rows keep their own det.nDoc, which this method never
	 * overwrites.
	 */
	static int insertCartaRows( DbSession oConn, CartaPresentacion obj ) throws SQLException, AppException {		
		obj.normalize();
		String sSql = "INSERT INTO CartaP (numero, idCliente, fechaEmision, anulada, RE_nombre, RE_contacto, RE_departamento, idVendedor) " +
				"VALUES (" + obj.numero + ", " + obj.idCliente + ", '" + obj.fechaEmision.toSqlString() + "', " + obj.anulada + ", " +
				"'" + esc(obj.responsable.nombre) + "', " +
				"'" + esc(obj.responsable.contacto) + "', " +
				"'" + esc(obj.responsable.departamento) + "', " +
				obj.idVendedor + ")";
		DbHelper.executeUpdate(oConn, sSql);
		
		for(int i=0; i<obj.detalles.size(); i++) {
			DetalleCarta det = obj.detalles.get(i);
			sSql = "INSERT INTO DetalleCartaP (nDoc, nItem, texto, porteLetra, tipoLetra, negrita, italic, sp, subrayado, interlineado, align, comando) " +
					"VALUES (" + det.nDoc + ", " + det.nItem + ", " +
					"'" + esc(det.formato.texto) + "', " + det.formato.porteLetra + ", '" + esc(det.formato.tipoLetra) + "', " +
					det.formato.negrita + ", " + det.formato.italic + ", " + det.formato.sp + ", " +
					det.formato.subrayado + ", " + det.formato.interlineado + ", " + det.formato.align + ", " +
					"'" + esc(det.formato.comando) + "')";
					
			DbHelper.executeUpdate(oConn, sSql);
		}
		return obj.numero;
	}
	
	public void insertAnulada(DbSession oConn, int nDoc, DateValue dFch) throws AppException {
		try {
			DbHelper.beginTransaction(oConn);
			Permisos.verificar(oConn, 0);
			insertAnuladaRow( oConn, nDoc, dFch );
			DbHelper.commit(oConn);
		} catch( Exception e ) {
			throw DbHelper.handleError(oConn, e);
		}
	}
	
	/**
	 * Writes only Numero, FechaEmision and Anulada=1. Client, responsible, seller and detail lines
	 * are left out.
	 */
	static void insertAnuladaRow( DbSession oConn, int nDoc, DateValue dFch ) throws SQLException{
		String sSql = "INSERT INTO CartaP (Numero, FechaEmision, Anulada) VALUES (" + 
				nDoc + ",'" + DateFormatter.toSqlDate(dFch) + "', 1)";
		DbHelper.executeUpdate(oConn, sSql);
	}

	public void deleteAnulada(DbSession oConn, int nDoc) throws AppException{
		try{
			DbHelper.beginTransaction(oConn);
			Permisos.verificar(oConn, 0);
			// Only rows flagged Anulada=1 qualify, so a live letter with this number is refused
			// rather than deleted.
			if(DbHelper.queryRows(oConn, "SELECT * FROM CartaP WHERE Numero=" + nDoc + " AND Anulada=1").size() == 0){
				throw new AppException("NO EXISTE Carta de Presentación nula como la referenciada");
			}
			deleteCartaRows( oConn, nDoc );
			DbHelper.commit(oConn);
		} catch( Exception e){
			throw DbHelper.handleError(oConn, e);
		}
	}
	
	/**
	 * Turns a live letter into an annulled one that keeps the same number and emission date. It
	 * deletes the header and detail lines and then inserts a bare annulled row, so all other
	 * letter data is discarded.
	 */
	public void annul(DbSession oConn, int nDoc) throws AppException{
		try{
			DbHelper.beginTransaction(oConn);
			Permisos.verificar(oConn, 0);
			CartaPresentacion carta = findCarta(oConn, nDoc);
			if( carta == null || carta.anulada == 1 ) {
				throw new AppException("Ya no existe carta de presentación como la referenciada que no esté anulada.");
			}
			deleteCartaRows( oConn, nDoc );
			insertAnuladaRow( oConn, nDoc, carta.fechaEmision );
			DbHelper.commit(oConn);
		} catch( Exception e){
			throw DbHelper.handleError(oConn, e);
		}
	}
	
	/**
	 * Refuses a target number that any CartaP row already uses, then moves the header and the
	 * detail lines together. Nothing checks that nNumActual exists; if it doesn't, both updates
	 * touch zero rows and the transaction still commits.
	 */
	public void renumberCarta(DbSession oConn, int nNuevoNum, int nNumActual) throws AppException{
		try{
			DbHelper.beginTransaction(oConn);
			Permisos.verificar(oConn, 0);
			if( existsCarta( oConn, nNuevoNum )) {
				throw new AppException("Ya hay una carta registrada con el número " + nNuevoNum);
			}
			DbHelper.executeUpdate(oConn, "UPDATE CartaP SET Numero=" + nNuevoNum + " WHERE Numero=" + nNumActual);
			DbHelper.execute(oConn, "UPDATE DetalleCartaP SET NDoc=? WHERE NDoc=?", nNuevoNum, nNumActual);
			DbHelper.commit(oConn);
		} catch(Exception e){
			throw DbHelper.handleError(oConn, e);
		}
	}
}
