/*
 * Produces a report table with one row per client, listing for each product on the client's
 * scheduled deliveries its summed quantity, limited by optional client, product, weekday and shift
 * filters. The SQL and the filter captions are built together. The joined detail rows are loaded
 * sorted by client, and each client's rows are folded into its first row.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.ShiftCode;
import reutil.DataTable;
import reutil.DbSession;
import reutil.Util;

public class ClientOrderTotals {
	
	public static DataTable buildClientOrderTotals(DbSession ed,int idCliente,int idProducto,Vector diasSemana,boolean maniana,boolean tarde)throws Exception{
		DataTable dt=new DataTable("TOTALES PEDIDOS POR CLIENTE");
		String sql="SELECT a.id, c.idProducto, a.nombre, c.cantidad, d.codigo, d.descripcion FROM Cliente a, EntregaProgramada b, DetalleEP c, Producto d WHERE a.id=b.IdCliente AND b.Numero=c.NDoc AND c.IdProducto=d.Id ";
		// A value of -1 means no filter for client or product, and each active filter also adds a
		// caption.
		if(idCliente!=-1){
			sql+="AND b.IdCliente="+idCliente+" ";
			dt.addFilter("Cliente",ClienteServicio.consultarNombre(ed,idCliente));
		}
		if(idProducto!=-1){
			sql+="AND d.Id="+idProducto+" ";
			dt.addFilter("Producto",ProductoDao.queryDescripcion(ed,idProducto));
		}
		// An empty day list adds no condition. Otherwise any chosen day matches: [1,3] gives
		// diaSemana=1 OR diaSemana=3.
		if(diasSemana.size()!=0){
			sql+="AND b.numero IN (SELECT nDoc FROM DiaEP WHERE ";
			for(int i=0;i<diasSemana.size();i++){
				int dia=((Integer)diasSemana.get(i)).intValue();
				if(i==0) sql+="diaSemana="+dia+" ";
				else sql+="OR diaSemana="+dia+" ";
			}
			sql+=") ";
			String dias=Util.joinValues(diasSemana).replace("1","Lu").replace("2","Ma").replace("3","Mi").replace("4","Ju")
					.replace("5","Vi").replace("6","Sá").replace("7","Do");
			if(diasSemana.size()==1) dt.addFilter("día",Util.DAY_NAMES[((Integer)diasSemana.get(0)).intValue()]);
			else dt.addFilter("c/algún día de los sgtes",dias);
		}
		if(maniana){
			sql+="AND b.mot="+ShiftCode.MORNING+" ";
			dt.addFilter("Mañana/Tarde","Mañana");
		}
		if(tarde){
			sql+="AND b.mot="+ShiftCode.AFTERNOON+" ";
			dt.addFilter("Mañana/Tarde","Tarde");
		}
		
		// Sorting by client, then product code, keeps each client's rows and each product's rows
		// adjacent, which the merge loop depends on.
		sql+="ORDER BY a.nombre, a.id, d.codigo, d.descripcion, c.idProducto";
		dt.load(ed,sql);
		dt.setKeyColumn(1,"idProducto");
		dt.setKeyColumn(0,"idCliente");
		// collapse all rows of the same client into one row with a per-product summary
		for(int i=0;i<dt.rowCount();i++){
			int idcli=dt.getIntByKey(i,"idCliente");
			int idprod=(Integer)dt.getObject(i,"idProducto");
			Vector vcant=new Vector();
			Vector vnprod=new Vector();
			BigDecimal cnt=dt.getDecimal(i,1);
			String nombre=""+dt.getCell(i,2);
			if(nombre.length()==0) nombre=""+dt.getCell(i,3);
			vcant.add(cnt);
			vnprod.add(nombre);
			int cant_a_borrar=0;
			// Scans forward until the client changes: the same product adds to its last amount and
			// a new product opens an entry, so rows P1 2, P1 3, P2 1 become P1(5) P2(1).
			for(int j=i+1;j<dt.rowCount();j++){
				int idcli2=dt.getIntByKey(j,"idCliente");
				int idprod2=(Integer)dt.getObject(j,"idProducto");
				BigDecimal cnt2=dt.getDecimal(j,1);
				String nombre2=""+dt.getCell(j,2);
				if(nombre2.length()==0) nombre2=""+dt.getCell(j,3);
				if(idcli!=idcli2) break;
				else {
					cant_a_borrar++;
					if(idprod==idprod2){
						vcant.set(vcant.size()-1,((BigDecimal)vcant.lastElement()).add(cnt2));
					} else {
						//otro producto
						idprod=idprod2;
						vcant.add(cnt2);
						vnprod.add(nombre2);
					}
				}
				
			}
			String t="";
			for(int z=0;z<vcant.size();z++){
				t+=((String)vnprod.get(z)+"("+Util.formatDecimal((BigDecimal)vcant.get(z))+") ");
			}
			for(int k=0;k<cant_a_borrar;k++){
				dt.removeRow(i+1);
			}
			dt.setCell(i,1,(Object)t);
		}
		// Column 3 is removed before column 2 so the second removal is not shifted onto another
		// index.
		dt.removeColumn(3);
		dt.removeColumn(2);
		dt.addFilter("Total de Clientes",dt.rowCount());
		dt.setHeaders(new String[]{"Cliente","Detalle"});
		return dt;
	}

}
