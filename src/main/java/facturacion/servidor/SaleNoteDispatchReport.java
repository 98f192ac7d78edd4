/*
 * Lists sales notes with the dispatch guides issued against them and the products still pending
 * dispatch. A four-branch union loads one row per note. Each row is then enriched from related
 * documents: a quotation number, pending product codes, and one row per dispatch guide, with extra
 * rows inserted right below the note. The output format then picks either the full column set or a
 * shorter one.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import facturacion.ent.SalesNote;
import reutil.DataTable;
import reutil.Util;

public class SaleNoteDispatchReport {

    public static reutil.DataTable buildSaleNoteDispatchReport(reutil.DbSession session, int orden, int idVendedor, int idCliente,
            reutil.DateRange periodo, int idSucursal, int estado, String nSiniestro, int formato) throws Exception {
        DataTable tabla = new DataTable("LISTADO NOTAS DE VENTA VERSUS DESPACHOS");
		String filtro="";
		if (idVendedor!=-1) {
			filtro+="AND a.IdVendedor="+idVendedor+" ";
			tabla.addFiltro("Vendedor",EmpleadoDao.queryNombre(session,idVendedor));
		}
		if (idCliente!=-1) {
			filtro+="AND a.IdCliente="+idCliente+" ";
			tabla.addFiltro("Cliente",ClienteServicio.consultarNombre(session,idCliente));
		}
		if (periodo!=null) {
			// Both bounds are inclusive.
			filtro+="AND a.FechaEmision>='"+reutil.DateFormatter.format(periodo.start)+"' ";
			filtro+="AND a.FechaEmision<='"+reutil.DateFormatter.format(periodo.end)+"' ";
			tabla.addFiltro("Período",""+periodo);
		}
		if (estado!=-1) {
			filtro+="AND a.estado="+estado+" ";
			tabla.addFiltro("Estado",SalesNote.nombreEstado(estado));
		}
		if (nSiniestro!=null && nSiniestro.length()!=0) {
			// Single quotes are doubled to keep the value inside the SQL literal; an empty string
			// skips the filter.
			filtro+="AND a.nSiniestro='"+nSiniestro.replace("'","''")+"' ";
			tabla.addFiltro("N° Siniestro",nSiniestro);
		}
		// The four branches cover each combination of liquidador contact and delivery place being
		// present or null, filling absent ones with ''. The literal columns N_GUIA through PENDIEN
		// are placeholders filled in the loop below. filtro is repeated in every branch, so it may
		// only refer to alias a.
		String sql="SELECT a.idDoc, b.nombre AS B_NOMBRE, '' AS N_COT, a.numero AS A_NUMERO, a.nSiniestro AS A_NSINIESTRO, a.ordenCompra, a.fechaLlegadaOC, a.patente, g.nombre AS CIUDAD_, e.nombre, d.nombre, d.email, d.fono, a.monto, '' AS N_GUIA, '' AS N_BOLETO, '' AS N_BULTOS, '' AS VIA_DESP, '' AS F_DESP, '' AS COSTO_DESP, '' AS NOM_REC, '' AS RUT_RECEP, c.nombre AS C_NOMBRE, '' AS PENDIEN "+
		"FROM NotaVenta a, Cliente b, Empleado c, ContactoCliente d, LugarEntregaCliente e, Comuna f, Ciudad g  "+
		"WHERE a.idCliente=b.id AND a.idVendedor=c.id AND a.idLiquidador=d.id AND e.idComuna=f.id AND f.idCiudad=g.id AND a.idLugarEntrega=e.id "+filtro+
		"UNION ALL "+
		"SELECT a.idDoc, b.nombre AS B_NOMBRE, '' AS N_COT, a.numero AS A_NUMERO, "+
		"a.nSiniestro AS A_NSINIESTRO, a.ordenCompra, a.fechaLlegadaOC, a.patente, "+
		"'' AS CIUDAD_, '', d.nombre, d.email, d.fono, a.monto, "+
		"'' AS N_GUIA, '' AS N_BOLETO, '' AS N_BULTOS, '' AS VIA_DESP, '' AS F_DESP, "+
		"'' AS COSTO_DESP, '' AS NOM_REC, '' AS RUT_RECEP, c.nombre AS C_NOMBRE, '' AS PENDIEN "+
		"FROM NotaVenta a, Cliente b, Empleado c, ContactoCliente d  "+
		"WHERE a.idCliente=b.id AND a.idVendedor=c.id AND a.idLiquidador=d.id AND a.idLugarEntrega IS NULL "+filtro+"UNION ALL "+
		"SELECT a.idDoc, b.nombre AS B_NOMBRE, '' AS N_COT, a.numero AS A_NUMERO, "+
		"a.nSiniestro AS A_NSINIESTRO, a.ordenCompra, a.fechaLlegadaOC, a.patente, "+
		"g.nombre AS CIUDAD_, e.nombre, '', '', '', a.monto, "+
		"'' AS N_GUIA, '' AS N_BOLETO, '' AS N_BULTOS, '' AS VIA_DESP, '' AS F_DESP, "+
		"'' AS COSTO_DESP, '' AS NOM_REC, '' AS RUT_RECEP, c.nombre AS C_NOMBRE, '' AS PENDIEN "+
		"FROM NotaVenta a, Cliente b, Empleado c, LugarEntregaCliente e, Comuna f, Ciudad g  "+
		"WHERE a.idCliente=b.id AND a.idVendedor=c.id AND a.idLugarEntrega=e.id AND e.idComuna=f.id AND f.idCiudad=g.id AND a.idLiquidador IS NULL "+filtro+
		"UNION ALL "+
		"SELECT a.idDoc, b.nombre AS B_NOMBRE, '' AS N_COT, a.numero AS A_NUMERO, "+
		"a.nSiniestro AS A_NSINIESTRO, a.ordenCompra, a.fechaLlegadaOC, a.patente, "+
		"'' AS CIUDAD_, '', '', '', '', a.monto, "+
		"'' AS N_GUIA, '' AS N_BOLETO, '' AS N_BULTOS, '' AS VIA_DESP, '' AS F_DESP, "+
		"'' AS COSTO_DESP, '' AS NOM_REC, '' AS RUT_RECEP, c.nombre AS C_NOMBRE, '' AS PENDIEN "+
		"FROM NotaVenta a, Cliente b, Empleado c  "+
		"WHERE a.idCliente=b.id AND a.idVendedor=c.id AND a.idLiquidador IS NULL AND a.idLugarEntrega IS NULL "+filtro;
		// Orden values outside 0 to 3 leave rows unsorted.
		if (orden==0) {
			sql+="ORDER BY A_NUMERO ";
		} else if (orden==1) {
			sql+="ORDER BY B_NOMBRE, A_NUMERO ";
		} else if (orden==2) {
			sql+="ORDER BY C_NOMBRE, A_NUMERO ";
		} else if (orden==3) {
			sql+="ORDER BY A_NSINIESTRO, A_NUMERO";
		}
		tabla.loadQuery(session,sql);
		// Copied before the key column is set, while index 3 still holds the note number.
		tabla.copyToHidden(3,"nDocNV");
		tabla.setKeyColumn(0,"idDocNV");
		// After setKeyColumn, indices shift down by one: 1 is the quotation, 2 the note number, 13
		// to 20 the dispatch fields and 22 the pending column.
		for (int i=0; i<tabla.rowCount(); ++i) {
			int idDocNV=tabla.getInt(i,"idDocNV");
			int nDocNV=tabla.getInt(i,2);
			Vector docs=DteImporter.getRelatedDocs(session,idDocNV);
			Vector docsE=DocumentRef.filterByTipo(docs,DocumentType.tipoFiltro);
			Vector docsD=DocumentRef.getDetailRefs(docs);
			// Only the first related document of the filtered type is shown as the quotation.
			if (docsE.size()>0) {
				tabla.setValue(i,1,((DocumentRef)docsE.get(0)).numero);
			}			
			Vector v=SalesNoteService.pendingDetails(session,nDocNV,DocumentType.tipoDetalle);
			String descripcionSinDespachar="";
			for (int pos=0; pos<v.size(); ++pos) {
				DetalleDocumento det=(DetalleDocumento)v.get(pos);
				String codigo=ProductoDao.queryCodigo(session,det.idProducto);
				descripcionSinDespachar+=codigo;
				// compareTo is used instead of equals so that a scale difference such as 1.00
				// still counts as one unit. A quantity of one lists only the code; other
				// quantities follow it in parentheses. Commas separate entries, with none after
				// the last.
				if (det.cantidad.compareTo(BigDecimal.ONE)!=0) {
					descripcionSinDespachar+="("+Util.formatDecimal(det.cantidad)+")";
				}
				if (pos<v.size()-1) {
					descripcionSinDespachar+=", ";
				}
			}
			if (descripcionSinDespachar.length()!=0) {
				tabla.setValue(i,22,descripcionSinDespachar);
			}
			// For n guides, n-1 rows are inserted below the note. The hidden id and number columns
			// get the same values so each added row still links to its note.
			for (int j=1; j<docsD.size(); ++j) {
				tabla.insertRow(i+j);
				tabla.getColumn("idDocNV").add(i+j,idDocNV);
				tabla.getColumn("nDocNV").add(i+j,nDocNV);
			}
			// Guide j is written to row i+j, so the first guide shares the note's own row. A
			// boleto, bulto count or carrier id of zero leaves that cell unset.
			for (int j=0; j<docsD.size(); ++j) {
				DocumentRef docRef=(DocumentRef)docsD.get(j);
				GuiaDespacho guia=GuiaDespachoDao2.leerGuia(session,docRef.numero,docRef.tipo);
				tabla.setValue(i+j,13,guia.numero);
				if (guia.transporte.nBoleto!=0) {
					tabla.setValue(i+j,14,guia.transporte.nBoleto);
				}
				if (guia.transporte.nBultos!=0) {
					tabla.setValue(i+j,15,guia.transporte.nBultos);
				}
				if (guia.transporte.idEmpresaTransporte!=0) {
					tabla.setValue(i+j,16,TransportCompanyRepository.queryTransportCompanyShortName(session,guia.transporte.idEmpresaTransporte));
				}
				tabla.setValue(i+j,17,guia.transporte.fechaEnTransporte);
				tabla.setValue(i+j,18,guia.transporte.costoDespacho);
				tabla.setValue(i+j,19,guia.nombreRecibidor);
				tabla.setValue(i+j,20,guia.rutRecibidor);
			}
			// Skips the inserted rows so they are not treated as notes; with 3 guides, i advances
			// by 2 here and then by 1 in the loop header.
			if (docsD.size()>1) i+=docsD.size()-1;
		}
		tabla.setEmptyValue(3,"0","");
		tabla.setEmptyValue(18,"0","");
		// Any formato other than 0 gives the short layout. Totals are only set for the long one.
		if (formato==0) { // formato largo
			tabla.setHeaders(new String[]{"Cliente","Cotiz.","Not.Venta","N°Siniestro","Orden","Fecha Llegada O.","Patente","Ciudad","Taller","Liquidador","E-mail Liq.","Fono Liq.","Total Orden","N°Guía","N°Boleto","N°Bultos","Vía Desp.","F.Desp.","Costo Desp.","Recepcionó","RUT","Vendedor","Pendiente"});
			tabla.setTotalColumns(new int[]{12,18});
		} else {
			// Columns are removed from the highest index down so each lower index still points at
			// the intended column. Removing eight of the 23 leaves the 15 named in the short
			// headers.
			tabla.removeColumn(21); // vendedor
			tabla.removeColumn(20); // RUT recep.
			tabla.removeColumn(18); // costo despacho
			tabla.removeColumn(12); // total orden
			tabla.removeColumn(10); // E-mail liq.
			tabla.removeColumn(6); // patente
			tabla.removeColumn(2); // número nota de venta
			tabla.removeColumn(1); // cotización
			tabla.setHeaders(new String[]{"Cliente","N°Siniestro","Orden","Fecha Llegada O.","Ciudad","Taller","Liquidador","Fono Liq.","N°Guía","N°Boleto","N°Bultos","Vía Desp.","F.Desp.","Recepcionó","Pendiente"});			
		}
        return tabla;
    }
	
}
