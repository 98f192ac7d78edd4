package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.AccountingPeriod;
import facturacion.ent.DocumentType;
import reutil.DateRange;
import reutil.DateUtil;
import reutil.DbSession;
import reutil.DbUtil;
import reutil.DataTable;
import reutil.Util;

/**
 * Builds the income declaration listing from DocEspC joined to Proveedor, with optional filters
 * shown as report parameters.
 */
public class DeclarationReport
{
	/**
	 * Only the order, provider and emission period reach the report. The other filters are passed
	 * as -1, false and null, which disable them.
	 */
	public static DataTable listDeclarations(DbSession oCon,int iOrden,int iGlsProveedor,DateRange oPerEmision,int iGlsPeriodoContable,int iGlsSucursal,int iGlsCC,boolean bInfoCC,Vector vGlsTiposDoc) throws Exception
	{
		//Delega en el armado del reporte sin los filtros adicionales
		return(buildDeclarationReport(oCon,iOrden,iGlsProveedor,oPerEmision,-1,-1,-1,false,null));
	}

	/**
	 * -1 disables a numeric filter, and a null period or null/empty vIdTipos disables that filter.
	 * iIdTipo picks the order: 0 is date then provider, 1 is provider then date, any other value
	 * gives no ORDER BY.
	 */
	static DataTable buildDeclarationReport(DbSession oCon,int iIdTipo,int iIdProvedor,DateRange oPerEmision,int iGlsPeriodoContable,int iGlsSucursal,int iGlsCC,boolean bInfoCC,Vector vIdTipos) throws Exception
	{
		//Crea la tabla para el reporte
		DataTable oReporte=new DataTable("LISTADO DE DECLARACIONES DE INGRESO");

		String sSql;

		// The constant 1 is the hidden correlative column. 0, 0 are placeholders removed later.
		// The two '' columns are for cost center code and name.
		sSql="SELECT 1, a.Tipo, a.idProveedor, a.FechaEmision, a.numero,"
			+ " b.Nombre AS Proveedor, b.Rut, 0, 0, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.imp18211, a.monto, '', ''"
			+ " FROM DocEspC a, Proveedor b, DTC c"
			+ " WHERE a.IdProveedor=b.Id AND a.idDoc=c.id ";

		// Filters are collected apart from sSql because the cost center step copies everything
		// gathered so far into its subquery. There, alias a means FacturaC, so that step must stay
		// last.
		String sAux="";

		//Si hay sucursal
		if(iGlsSucursal!=-1)
		{
			//Agrega el filtro al auxiliar
			sAux+="AND a.idSucursal="+iGlsSucursal+" ";

			//Agrega el nombre de la sucursal
			oReporte.addParameter("Sucursal",SucursalDao.loadNombreSucursal(oCon,iGlsSucursal));
		}

		//Si hay proveedor
		if(iIdProvedor!=-1)
		{
			//Agrega el filtro
			sAux+="AND a.IdProveedor='"+iIdProvedor+"' ";

			//Agrega el nombre del proveedor
			oReporte.addParameter("Proveedor",ProveedorDao.queryNombre(oCon,iIdProvedor));
		}

		//Si se indico periodo de emsion
		if(oPerEmision!=null)
		{
			//Agrega el filtro
			sAux+="AND a.FechaEmision>='"+DateUtil.toSqlDate(oPerEmision.start)+"' ";
			// Both emission bounds are inclusive.
			sAux+="AND a.FechaEmision<='"+DateUtil.toSqlDate(oPerEmision.end)+"' ";

			//Agrega el nombre del periodo
			oReporte.addParameter("Per\u00edodo Emisi\u00f3n",""+oPerEmision);
		}

		//Si se indico periodo contable
		if(iGlsPeriodoContable!=-1)
		{
			//Agrega el filtro
			sAux+="AND a.idPeriodoContable="+iGlsPeriodoContable+" ";

			//Agrega el nombre al reporte
			AccountingPeriod oPeriodo=PeriodoContableDao.consultarPeriodo(oCon,iGlsPeriodoContable);

			oReporte.addParameter("Per\u00edodo Contable",""+oPeriodo);
		}

		//Si se indico tipo
		if(vIdTipos!=null && vIdTipos.size()>0)
		{
			//Agrega el filtro para el tipo
			sAux+=DteImporter.buildIdFilter("a.tipo",vIdTipos);

			//Agrega el nombre del tipo a los parametros
			oReporte.addParameter("de los tipos sgtes",Util.joinNames(DocumentType.getNombres(vIdTipos)));
		}

		//Si hay centro de costos
		if(iGlsCC!=-1)
		{
			//Agrega el filtro
			sAux+="AND a.idDoc IN (SELECT a.IdDoc FROM FacturaC a, DetalleFC b, AsigCCDetFC c WHERE a.Numero=b.NDoc AND a.Tipo=b.TipoDoc AND a.IdProveedor=b.IdProveedor AND b.nDoc=c.nDoc AND b.tipoDoc=c.tipoDoc AND b.idProveedor=c.idProveedor AND b.nItem=c.nItem AND c.idCentroCosto="+iGlsCC+" AND (b.tipo=0 OR b.tipo=4) "+sAux+") ";

			//Agrega el nombre al reporte
			oReporte.addParameter("Centro de Costo (rel. a alg\u00fan detalle)",CostCenterService.queryNameById(oCon,iGlsCC));
		}

		//Agrega el filtro auxiliar a la sentencia
		sSql+=sAux;

		//Agrega el orden indicado
		switch(iIdTipo)
		{
			//Si es fecha
			case 0:
					// Each ORDER BY ends with a space, matching the trailing spaces on the
					// filters.
					sSql+="ORDER BY a.FechaEmision, b.Nombre ";
					break;
			case 1:
					sSql+="ORDER BY b.Nombre, a.FechaEmision ";
					break;
		}

		//Agrega el resultado de la consulta
		oReporte.loadQuery(oCon,sSql);

		//Pasa la columna del id de proveedor a una clave de la fila
		oReporte.moveColumnToKey(2,"IdProveedor");

		//Guarda el tipo como clave de la fila
		oReporte.copyColumnToKey(1,"Tipo");

		//Recorre las filas del reporte preparado
		for(int iND=0; iND<oReporte.getRowCount(); iND++)
		{
			//Obtiene el tipo de la fila actual
			int iTipo=(Integer)oReporte.getValue(iND,"Tipo");

			//Fija el nombre del tipo en la fila actual
			oReporte.setValueAt(iND,1,(Object)DocumentType.getNombre(iTipo));

			//Si se activo el flag para indicar informacion de centros de costos
			if(bInfoCC)
			{
				//Obtiene el numero de la fila actual
				long lNumero=oReporte.getLong(iND,"numero");

				//Obtiene el id del proveedor de la fila actual
				int idProveedor=oReporte.getInt(iND,"idProveedor");

				//Obtiene todo los codigo y nombres distintos de centros de costo de la declaracion
				DataTable oTabDetFCCC=DbUtil.queryTable(oCon,"SELECT DISTINCT b.codigo, b.nombre FROM AsigCCDetFC a, CentroCosto b WHERE a.idCentroCosto=b.id AND a.nDoc="+lNumero+" AND a.tipoDoc="+iTipo+" AND idProveedor="+idProveedor);

				//Recorre los items de la consulta
				for(int iITC=0; iITC<oTabDetFCCC.getRowCount(); iITC++)
				{
					//Si no es el primero
					if(iITC>0)
						//Inserta una fila para el centro de costo
						oReporte.insertRow(iND+iITC,true);

					//Obtiene el codigo del centro de costo
					String sGls1=""+(oTabDetFCCC.getValueAt(iITC,0));

					//Obtiene el nombre del centro de costo
					String sGls2=""+(oTabDetFCCC.getValueAt(iITC,1));

					//Agrega el codigo de centro de costo al reporte en la fila actual
					oReporte.setValueAt(iND+iITC,13,(Object)sGls1);

					//Agrega el nombre del centro de costo al reporte
					oReporte.setValueAt(iND+iITC,14,(Object)sGls2);
				}

				//Salta las filas agregadas para los centros de costo
				iND+=(oTabDetFCCC.getRowCount()>1 ? (oTabDetFCCC.getRowCount()-1) : 0);
			}


		}

		//Agrega el exento, neto, iva, impu adic, imp ley 18211 y total
		long lExento, lNeto, lIva, lImpAdic, lImp18211, lTotal;
		// Indexes count the columns as they are before the removals below, with the id column
		// already moved to a key: Exento is 8 and Monto is 13.
		lExento=oReporte.getColumnSum(8);
		lNeto=oReporte.getColumnSum(9);
		lIva=oReporte.getColumnSum(10);
		lImpAdic=oReporte.getColumnSum(11);
		lImp18211=oReporte.getColumnSum(12);
		lTotal=oReporte.getColumnSum(13);

		//Agrega los totales al reporte
		oReporte.addTotal("Exento",lExento);
		oReporte.addTotal("Neto",lNeto);
		oReporte.addTotal("IVA",lIva);
		oReporte.addTotal("Imp. adicionales",lImpAdic);
		oReporte.addTotal("Imp. ley 18.211",lImp18211);
		oReporte.addTotal("Total",lTotal);

		//Quita la columna 7
		oReporte.removeColumn(7);

		//Quita la columna 6
		oReporte.removeColumn(6);

		//Fija el nombre de las columnas
		oReporte.setColumnNames(new String[] {"Corr","Tipo","Fecha","N\u00famero","Proveedor","RUT","Exento","Neto","IVA","+ Imp","Ley 18.211","Monto","C\u00f3digo CC","Nombre CC"});

		//Alinea a la derecha las columnas de numero, montos e impuestos
		oReporte.setRightAligned(new int[] {3,6,7,8,9,10,11});

		//Enlaza la columna del proveedor con su id
		oReporte.setLink(4,"Proveedor.nombre","idProveedor");

		//Si no se activo el flag que muestra la informacion de Centros de Costo
		if(!bInfoCC)
		{
			//Oculta la columna de nombre de centro de costo al reporte
			oReporte.setColumnHidden(13,true);

			//Oculta la columna de codigo de centro de costo al reporte
			oReporte.setColumnHidden(12,true);
		}

		//Oculta la columna correlativa
		oReporte.setColumnHidden(0,true);

		//Devuelve el reporte
		return(oReporte);
	}

}
