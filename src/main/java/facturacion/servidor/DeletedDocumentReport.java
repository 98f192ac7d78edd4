/*
 * Builds a report table of deleted or annulled tax documents read from DocEliminado. Each argument
 * that is not -1, null or false adds an SQL condition and a readable filter caption. The combined
 * conditions are appended to three UNION ALL branches. The loaded rows are then reworked to show
 * type names and mark annulled entries, and the flag column is dropped before headers and totals
 * are set.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.DataTable;

public class DeletedDocumentReport {

    public static reutil.DataTable buildDeletedDocumentReport(reutil.DbSession session,
            int orden, int idCliente, int idProveedor, reutil.DateRange periodoEmision, reutil.DateRange periodoEliminacion,
            int nDoc, String idUsuarioAgregador, String idUsuarioEliminador, boolean soloVenta, boolean soloCompra) throws Exception {
        DataTable tabla = new DataTable("LISTADO DE DOCUMENTOS TRIBUTARIOS ANULADOS o ELIMINADOS");
		// Grows by one "AND ..." clause per active filter; each clause ends in a space so the next
		// clause or keyword joins cleanly.
		String filtro="";
		// -1 means "no filter" here and for the supplier and document number arguments.
		if (idCliente!=-1) {
			filtro+="AND a.IdCliente="+idCliente+" ";
			tabla.addFiltro("Cliente",ClienteServicio.consultarNombre(session,idCliente));
		}
		if (idProveedor!=-1) {
			filtro+="AND a.idProveedor="+idProveedor+" ";
			tabla.addFiltro("Proveedor",ProveedorDao.queryNombre(session,idProveedor));
		}
		// Both bounds are inclusive; a null range leaves the emission date unrestricted.
		if (periodoEmision!=null) {
			filtro+="AND a.FechaEmision>='"+reutil.DateFormatter.format(periodoEmision.start)+"' ";
			filtro+="AND a.FechaEmision<='"+reutil.DateFormatter.format(periodoEmision.end)+"' ";
			tabla.addFiltro("Período Emisión",""+periodoEmision);
		}
		if (periodoEliminacion!=null) {
			filtro+="AND a.FechaEliminacion>='"+reutil.DateFormatter.format(periodoEliminacion.start)+"' ";
			filtro+="AND a.FechaEliminacion<='"+reutil.DateFormatter.format(periodoEliminacion.end)+"' ";
			tabla.addFiltro("Período Eliminación",""+periodoEliminacion);
		}
		if (nDoc!=-1) {
			filtro+="AND a.nDoc="+nDoc+" ";
			tabla.addFiltro("N°Doc.",""+nDoc);
		}
		if (idUsuarioAgregador!=null) {
			// Single quotes are doubled so the id stays inside the quoted SQL literal.
			filtro+="AND a.idUsuarioAgregador='"+idUsuarioAgregador.replace("'","''")+"' ";
			tabla.addFiltro("Usuario agregador",UserRemoteService.loadUserName(session,idUsuarioAgregador));
		}
		if (idUsuarioEliminador!=null) {
			filtro+="AND a.idUsuarioEliminador='"+idUsuarioEliminador.replace("'","''")+"' ";
			tabla.addFiltro("Usuario eliminador",UserRemoteService.loadUserName(session,idUsuarioEliminador));
		}
		// If soloVenta and soloCompra are both true, the two conditions contradict each other and
		// no row matches.
		if (soloVenta) {
			filtro+="AND a.ventaOTrasladoPropio=1 ";
			tabla.addFiltro("Filtro","Sólo venta o traslado propio");
		}
		if (soloCompra) {
			filtro+="AND a.ventaOTrasladoPropio=0 ";
			tabla.addFiltro("Filtro","Sólo compra y otros");
		}
		// The branches cover documents tied to a client, tied to a supplier, or tied to neither.
		// filtro is repeated in each branch, so it may only use DocEliminado columns through alias
		// a. Only the third branch reads a.anulado; the others select 0.
		String sql="SELECT a.id, a.fechaEliminacion AS A_FECHAELI, a.horaEliminacion AS A_HORAELI, a.idUsuarioEliminador, a.fechaEmision, a.tipoDoc AS A_TIPODOC, a.nDoc AS A_NDOC, 'Cli', b.nombre, a.monto AS A_MONTO, 0 FROM DocEliminado a, Cliente b WHERE a.IdCliente=b.Id "+filtro+
		"UNION ALL "+
		"SELECT a.id, a.fechaEliminacion AS A_FECHAELI, a.horaEliminacion AS A_HORAELI, a.idUsuarioEliminador, "+
		"a.fechaEmision, a.tipoDoc AS A_TIPODOC, a.nDoc AS A_NDOC, 'Pro', b.nombre, a.monto AS A_MONTO, 0 "+
		"FROM DocEliminado a, Proveedor b "+
		"WHERE a.IdProveedor=b.Id "+filtro+
		"UNION ALL "+
		"SELECT a.id, a.fechaEliminacion AS A_FECHAELI, a.horaEliminacion AS A_HORAELI, a.idUsuarioEliminador, "+
		"a.fechaEmision, a.tipoDoc AS A_TIPODOC, a.nDoc AS A_NDOC, '', '', a.monto AS A_MONTO, a.anulado "+
		"FROM DocEliminado a "+
		"WHERE a.IdProveedor IS NULL AND a.idCliente IS NULL "+filtro;
		// ORDER BY must use the column aliases because it sorts the whole union; any orden other
		// than 0 or 1 leaves rows unsorted.
		if (orden==0) {
			sql+="ORDER BY A_FECHAELI, A_HORAELI ";
		} else if (orden==1) {
			sql+="ORDER BY A_MONTO ";
		}
		tabla.loadQuery(session,sql);
		// With the key column set, visible indices start at the deletion date: 4 is the type code,
		// 7 the name, 8 the amount and 9 the anulado flag, matching the headers below.
		tabla.setKeyColumn(0,"id");		
		for (int i=0; i<tabla.rowCount(); ++i) {
			tabla.setValue(i,4,DocumentType.getNombre((Integer)tabla.getValue(i,4)));
			// Only third-branch rows can carry 1, so an annulled document with no client or
			// supplier shows "** NULO **" as its name and a blank amount.
			if (tabla.getInt(i,9)==1) {
				tabla.setValue(i,7,"** NULO **");
				tabla.setValue(i,8,""); // monto
			}
		}
		tabla.addFiltro("Cantidad de eliminaciones",tabla.rowCount());
		// Removed only after the loop has used it, leaving the nine columns the headers name.
		tabla.removeColumn(9); // anulado
		tabla.setHeaders(new String[]{"Fecha elim.","Hora elim.","Usuario", "Fecha Doc.","Doc.","Número","CP","Cliente/Proveedor","Monto"});
		tabla.setTotalColumns(new int[]{5,8});
        return tabla;
    }
	
}
