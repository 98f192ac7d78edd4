/*
 * Lists special sales documents of the SRF type with their tax amounts. Optional filters cover
 * branch, client, emission dates, accounting period, type list and cost center. Each document's
 * type code becomes its name, and cost center code and name can optionally be added per document.
 * The tax columns are read into summary captions before the two placeholder columns are removed
 * and the final headers, totals and hidden columns are set.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.AccountingPeriod;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.Util;

public class SrfSalesReport {

    // Every filter given is applied; the cost center ones are not offered here.
    public static reutil.DataTable buildSrfSalesReport(reutil.DbSession session,
            int orden, int idCliente, reutil.DateRange periodoEmision, int idPeriodoContable, 
			int idSucursal, Vector tipos) throws Exception {
        // Passes -1 for the cost center and false for its detail, so neither is used.
        return buildSrfSalesReportFiltered(session, orden, idCliente, periodoEmision, idPeriodoContable, idSucursal, -1, false, tipos);
    }

    static reutil.DataTable buildSrfSalesReportFiltered(reutil.DbSession session,
            int orden, int idCliente, reutil.DateRange periodoEmision, int idPeriodoContable,
            int idSucursal, int idCentroCosto, boolean detalleCentroCosto, Vector tipos) throws Exception {
        DataTable tabla = new DataTable("LISTADO DE SRF (ventas)");
		// The base query already limits a.tipo to the SRF type, so the filters below only narrow
		// it further. The two literal 0 columns are placeholders removed later, and the two ''
		// columns receive the cost center code and name.
		String sql="SELECT 1, a.Tipo, a.idCliente, a.FechaEmision, a.numero, b.Nombre AS B_NOMBRE, b.Rut, 0, 0, "+
		"a.Exento, a.Neto, a.Iva, a.ImpAdic, a.imp18211, a.Monto, '', '' "+
		"FROM DocEspV a, Cliente b, DTV c "+
		"WHERE a.IdCliente=b.Id AND a.idDoc=c.id AND a.tipo="+DocumentType.tipoSrf+" ";
		String filtro="";
		if (idSucursal!=-1){
			filtro+="AND a.idSucursal="+idSucursal+" ";
			tabla.addFiltro("Sucursal",SucursalDao.loadNombreSucursal(session,idSucursal));
		}	
		if (idCliente!=-1) {
			// -1 skips the client filter; the same sentinel applies to branch, accounting period
			// and cost center.
			filtro+="AND a.idCliente='"+idCliente+"' ";
			tabla.addFiltro("Cliente",ClienteServicio.consultarNombre(session,idCliente));
		}
		if (periodoEmision!=null) {
			filtro+="AND a.fechaEmision>='"+reutil.DateFormatter.format(periodoEmision.start)+"' ";
			filtro+="AND a.fechaEmision<='"+reutil.DateFormatter.format(periodoEmision.end)+"' ";
			tabla.addFiltro("Período Emisión",""+periodoEmision);
		}
		if (idPeriodoContable!=-1) {
			filtro+="AND a.idPeriodoContable="+idPeriodoContable+" ";
			AccountingPeriod periodo=PeriodoContableDao.consultarPeriodo(session,idPeriodoContable);
			tabla.addFiltro("Período Contable",""+periodo);
		}
		if (tipos!=null && tipos.size()>0) {
			filtro+=DteImporter.buildIdFilter("a.tipo",tipos);
			tabla.addFiltro("de los tipos sgtes",Util.join(DocumentType.getNombres(tipos)));
		}
		if (idCentroCosto!=-1) {
			// Keeps documents whose idDoc appears among invoices with a type 0 or 4 detail line
			// assigned to the given cost center.
			filtro+="AND a.idDoc IN (SELECT a.IdDoc FROM FacturaC a, DetalleFC b, AsigCCDetFC c "+
			"WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND a.IdProveedor=b.IdProveedor AND "+
			"b.nDoc=c.nDoc AND b.tipoDoc=c.tipoDoc AND b.idProveedor=c.idProveedor AND b.nItem=c.nItem "+
			"AND c.idCentroCosto="+idCentroCosto+" AND (b.tipo=0 OR b.tipo=4)) ";
			tabla.addFiltro("Centro de Costo (rel. a algún detalle)",CostCenterService.queryNameById(session,idCentroCosto));
		}
		sql+=filtro;
		// Any orden other than 0 or 1 leaves rows unsorted.
		if (orden==0) {
			sql+="ORDER BY a.FechaEmision, b.Nombre ";
		} else if (orden==1) {
			sql+="ORDER BY b.Nombre, a.FechaEmision ";
		}
        tabla.loadQuery(session,sql);
		// The key is column 2, so indices from 2 upward shift down by one: the date becomes 2,
		// exento 8 and monto 13.
		tabla.setKeyColumn(2,"idCliente");
		// The numeric type is kept in a hidden copy because column 1 is overwritten with the type
		// name in the loop.
		tabla.copyToHidden(1,"Tipo");
		for (int row=0; row<tabla.rowCount(); ++row) {
			int tipoDoc=(Integer)tabla.getValue(row,"Tipo");
			tabla.setValue(row,1,DocumentType.getNombre(tipoDoc));
			
			if (detalleCentroCosto) {
				long nDoc=tabla.getLong(row,"numero");
				int idProveedor=tabla.getInt(row,"idProveedor");
				// Each distinct cost center found gives a code and name pair.
				DataTable t=DbHelper.query(session,"SELECT DISTINCT b.codigo, b.nombre FROM AsigCCDetFC a, CentroCosto b "+
				"WHERE a.idCentroCosto=b.id AND a.nDoc="+nDoc+" AND a.tipoDoc="+tipoDoc+" AND idProveedor="+idProveedor);
				for (int j=0; j<t.rowCount(); ++j) {
					if (j>0) tabla.setContinuation(row+j,true);
					String codigo=""+t.getValue(j,0);
					String nombre=""+t.getValue(j,1);
					// Columns 14 and 15 become Código CC and Nombre CC once columns 6 and 7 are
					// removed.
					tabla.setValue(row+j,14,codigo);
					tabla.setValue(row+j,15,nombre);
				}
				// Skips past the rows marked as continuations so they are not processed as
				// documents.
				if (t.rowCount()>1) row+=t.rowCount()-1;						
			}			
		}
		// Columns 8 to 13 are exento, neto, IVA, additional tax, the 18.211 tax and monto, read
		// before any column is removed.
		long exento=tabla.getLong(8),
		neto=tabla.getLong(9),
		iva=tabla.getLong(10),
		impAdicionales=tabla.getLong(11),
		impLey18211=tabla.getLong(12),
		total=tabla.getLong(13);
		tabla.addFiltro("Exento",exento);
		tabla.addFiltro("Neto",neto);
		tabla.addFiltro("IVA",iva);
		tabla.addFiltro("Imp. adicionales",impAdicionales);
		tabla.addFiltro("Imp. ley 18.211",impLey18211);
		tabla.addFiltro("Total",total);
        // Removed from the higher index first so index 6 still points at the other zero
        // placeholder. The 14 remaining columns match the headers below.
        tabla.removeColumn(7);
        tabla.removeColumn(6);
        tabla.setHeaders(new String[]{"Corr","Tipo","Fecha","Número","Cliente","RUT","Exento","Neto","IVA","+ Imp","18.211","Monto","Código CC","Nombre CC"});
        tabla.setTotalColumns(new int[]{3,6,7,8,9,10,11});
		tabla.setLookup(4,"Cliente.nombre","idCliente");
		// Without cost center detail, the two cost center columns stay empty and are hidden.
		if (!detalleCentroCosto) {
			tabla.setHiddenColumn(13,true); // nombre CC
			tabla.setHiddenColumn(12,true); // código CC
		}
		// Hides the constant-1 Corr column.
		tabla.setHiddenColumn(0,true); 
        return tabla;
    }
	
}
