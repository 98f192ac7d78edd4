/*
 * Builds the quotation detail report. Each optional argument adds a condition to one WHERE
 * fragment and a parameter label. The query joins quotation, client, detail and product. The rows
 * are then reshaped: id columns move into hidden fields, codes are turned into text, and a second
 * query per row lists related documents. Every column index after the load assumes the SELECT
 * column order and each earlier removal.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.Quotation;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Util;

public class QuotationReport {

	public static DataTable buildQuotationReport(DbSession conn, int orden, int idCliente, DateRange rangoFechas, int idCategoria, int idSubCategoria, int idProducto, String filtro, boolean ofic, int idVendedor, int tipoDetalle, int estado) throws Exception {

		// An empty filter string is treated as no filter.
		if (filtro!=null && filtro.length()==0) filtro = null;
		DataTable dt = new DataTable("DETALLES DE COTIZACIONES");
		String sql, where="", uniPrecio, campoPrecioTotal;

		if (idCategoria!=-1) {
			where = where + "AND c.IdProducto IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria="+idCategoria+") ";
			dt.addParameter("Categoría de ítems",CategoryStore.queryCategoryName(conn,idCategoria));
		}
		if (idSubCategoria!=-1) {
			where = where + "AND c.IdProducto IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria="+idSubCategoria+") ";
			dt.addParameter("Categoría de ítems",SubCategoryService.buildFullName(conn,idSubCategoria));
		}
		if (idProducto!=-1) {
			where = where + "AND c.IdProducto="+idProducto+" ";
			dt.addParameter("Ítem",ProductoDao.queryDescripcion(conn,idProducto));
		}
		// Both ends of the date range are inclusive.
		if (rangoFechas!=null) {
			where = where + "AND a.FechaEmision>='"+DateFormatter.toSqlDate(rangoFechas.start)+"' ";
			where = where + "AND a.FechaEmision<='"+DateFormatter.toSqlDate(rangoFechas.end)+"' ";
			dt.addParameter("Período",rangoFechas+"");
		}
		if (idCliente!=-1) {
			where = where + "AND a.IdCliente="+idCliente+" ";
			dt.addParameter("Cliente",ClienteServicio.consultarNombre(conn,idCliente));
		}
		if (idVendedor!=-1) {
			where = where + "AND a.IdVendedor="+idVendedor+" ";
			dt.addParameter("Vendedor",EmpleadoDao.queryNombre(conn,idVendedor));
		}
		if (estado!=-1) {
			where = where + "AND a.Estado="+estado+" ";
			dt.addParameter("Estado",Quotation.estados[estado]);
		}
		if (filtro!=null) {
			// The filter matches when the product code starts with the whole text, or when every
			// space-separated word appears in the chosen description. For example, "perno acero"
			// gives codigoNorm LIKE 'perno acero%' OR (descripcionNorm LIKE '%perno%' AND
			// descripcionNorm LIKE '%acero%'). ofic picks the official product description or the
			// one in the document.
			filtro = Util.normalize(filtro);
			// Comillas escapadas para el SQL
			String filtroSql = filtro.replace("'","''");
			where = where + "AND (d.codigoNorm LIKE '"+filtroSql+"%' OR (";
			String[] filtros = filtroSql.split(" ");
			for (int iC=0; iC<filtros.length; iC++) {
				String aFiltro = filtros[iC];
				if (iC>0) where = where + "AND ";
				if (ofic) where = where + "d.descripcionNorm LIKE '%"+aFiltro+"%' ";
				else where = where + "c.descripcionNorm LIKE '%"+aFiltro+"%' ";
			}
			where = where + ")) ";
			if (ofic) dt.addParameter("Filtro código/descripción oficial",filtro);
			else dt.addParameter("Filtro código/descripción en documento",filtro);
		}

		// Obtener el monto en el tipo de precio pedido
		uniPrecio = "Precio";
		campoPrecioTotal = "PrecioTotal";
		// tipoDetalle picks which unit price and total columns are read. Net is the default, with
		// NEX and gross as the alternatives.
		if (tipoDetalle==DocumentType.tipoNex) {
			uniPrecio = "PrecioNEX";
			campoPrecioTotal = "PrecioTotalNEX";
		}
		else if (tipoDetalle==DocumentType.tipoBruto) {
			uniPrecio = "PrecioBruto";
			campoPrecioTotal = "PrecioTotalBruto";
		}

		// The unit price is multiplied by FactorDescuento, and both discounts are negated so they
		// show as negative amounts.
		sql ="SELECT a.idCliente, d.id, d.tipo, a.idDoc, "+
			 DocumentType.tipoCotizacion+" AS A_TIPO, a.FechaEmision AS A_FECHA, "+
			 "a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.nItem AS C_NITEM, c.Cantidad, "+
			 "d.codigo AS D_CODIGO, d.descripcion AS D_DESCRIPCION, c.descripcion AS C_DESCRIPCION, "+
			 "a.tipoMoneda, c."+uniPrecio+"*c.FactorDescuento, -c.porcDescuento, -c.montoDescuento, c."+campoPrecioTotal+", "+
			 "a.MontosBrutos, "+
			 "c.Exento, a.estado, '' ";

		sql = sql+"FROM Cotizacion a, Cliente b, DetalleCot c, Producto d "+
				"WHERE a.IdCliente=b.Id "+
				"AND a.Numero=c.nDoc "+
				"AND c.idProducto=d.id "+
				"AND a.numero>0 "+
				where;

		// Usar tabla en memoria de productos si corresponde
		if (ProductMemSync.isEnabled(conn)) {
			sql = sql.replace(" Producto "," ProductoMem ");
		}

		// orden chooses the sort. Any value outside 0 to 6 adds no ORDER BY.
		if (orden==0) sql = sql + "ORDER BY A_NUMERO, c.nSeccion, c.nSubSeccion, C_NITEM";
		if (orden==1) sql = sql + "ORDER BY A_FECHA, A_TIPO, A_NUMERO, c.nSeccion, c.nSubSeccion, C_NITEM";
		else if (orden==2) sql = sql + "ORDER BY A_FECHA, D_DESCRIPCION";
		else if (orden==3) sql = sql + "ORDER BY A_FECHA, C_DESCRIPCION";
		else if (orden==4) sql = sql + "ORDER BY C_DESCRIPCION, A_TIPO, A_NUMERO, c.nSeccion, c.nSubSeccion, C_NITEM";
		else if (orden==5) sql = sql + "ORDER BY D_DESCRIPCION, A_TIPO, A_NUMERO, c.nSeccion, c.nSubSeccion, C_NITEM";
		else if (orden==6) sql = sql + "ORDER BY B_NOMBRE, A_TIPO, A_NUMERO, c.nSeccion, c.nSubSeccion, C_NITEM";

		dt.load(conn,sql);

		// Columns are moved from the highest index down so the lower indices stay valid. Column 4,
		// the document type, is copied rather than moved, so it stays as the first column.
		dt.copyColumnToField(4,"tipoDoc");
		dt.moveColumnToField(3,"idDoc");
		dt.moveColumnToField(2,"tipoProducto");
		dt.moveColumnToField(1,"idProducto");
		dt.moveColumnToField(0,"idCliente");

		dt.addField("tipoDocRel",0);
		// The two discount columns become one, leaving one column fewer. Everything after them
		// shifts left, which is why the loop reads currency at 9, price at 10, MontosBrutos at 13,
		// Exento at 14, state at 15 and the placeholder at 16.
		DataTable.combineColumns(dt,11,12);

		Vector cotizacionesDist = new Vector();
		for (int iC=0; iC<dt.rowCount(); iC++) {
			dt.setValue(iC,0,DocumentType.nombre((Integer)dt.getValue(iC,0)));
			// Column 2 is now the quotation number, gathered without duplicates for the count at
			// the end.
			long idCotizacion = dt.getLong(iC,2);
			dt.getInt(iC,4);

			int estadoDetalle = (Integer)dt.getValue(iC, 15);
			dt.setValue(iC, 15, Quotation.estadosDetalle[estadoDetalle]);

			if (!Util.contains(idCotizacion,cotizacionesDist)) {
				cotizacionesDist.add(idCotizacion);
			}

			String COdigo = "" + dt.getValue(iC, 7);
			String CODESC = "" + dt.getValue(iC, 8);
			// A "(*)" prefix marks rows whose document description differs from the current
			// official description, ignoring case.
			if (!CODESC.equalsIgnoreCase(COdigo)) {
				dt.setValue(iC, 8, "(*)" + CODESC);
			}

			int montoNETO = (Integer)dt.getValue(iC, 13);
			int montosBr = (Integer)dt.getValue(iC, 14);
			// Column 14, Exento, equal to 1 marks the row "e". Otherwise MontosBrutos 0 gives "n"
			// and any other value gives "b". When the requested price type differs from the
			// document's, the price is rounded to 2 decimals and the marker follows the requested
			// type.
			if (montosBr==1) {
				// Monto Exento
				dt.setValue(iC, 13, "e");
			}
			else if (montoNETO==0) {
				// NETOS
				dt.setValue(iC, 13, "n");
				if (tipoDetalle==DocumentType.tipoBruto) {
					dt.setValue(iC, 10, Util.round((BigDecimal)dt.getValue(iC,10), 2));
					dt.setValue(iC, 13, "b");
				}
			}
			else {
				// Brutos
				dt.setValue(iC, 13, "b");
				if (tipoDetalle==DocumentType.tipoNex) {
					dt.setValue(iC, 10, Util.round((BigDecimal)dt.getValue(iC,10), 2));
					dt.setValue(iC, 13, "n");
				}
			}

			// Documentos relacionados
			int docId = dt.getFieldInt(iC,"idDoc");
			sql =
			   	"SELECT b.nDoc, b.tipoDoc "+
			   	"FROM DocRelV a, DTV b "+
			   	"WHERE a.idDocRel=b.id "+
			   	"AND a.idDoc="+docId+" "+
			   	"ORDER BY b.id";
			DataTable dtDocRel = DbHelper.query(conn,sql);
			String docsRel = "";
			for (int i=0; i<dtDocRel.rowCount(); i++) {
				int docRelGen = dtDocRel.getInt(i,0);
				int docRelTipo = dtDocRel.getInt(i,1);
				docsRel = docsRel + DocumentType.nombre(docRelTipo)+docRelGen+", ";
			}
			if (docsRel.length()>0) {
				dt.setValue(iC, 16, docsRel.substring(0,docsRel.length()-2));
			}

		}
		dt.addParameter("Cantidad Cotizaciones",cotizacionesDist.size());

		// Moneda del documento
		for (int iC=0; iC<dt.rowCount(); iC++) {
			// Rows without a currency value are left as they are.
			if (!dt.hasValue(iC, 9)) continue;
			dt.setValue(iC, 9, Util.currencyName(dt.getInt(iC, 9)));
		}

		// Exento is dropped after the loop has used it, leaving the 16 columns named by the
		// headers.
		dt.removeColumn(14);
		dt.setHeaders(new String[] {"Doc","Fecha","Número","Cliente","N°Det.","Cantidad","Código","Desc.Oficial Actual","Descripción en Documento"," ","Precio","desc","Total","neb","Estado","Docs.rel."});
		dt.setFormat(5, DataTable.QUANTITY_FORMAT);
		dt.setFormat(10, DataTable.PRICE_FORMAT);
		dt.setNumericColumns(new int[] {2,4,5,10,11,12});

		// With a single product selected, the code and official description columns would repeat
		// on every row, so they are hidden. Otherwise they are resolved through idProducto.
		if (idProducto!=-1) {
			dt.setHidden(7,true);
			dt.setHidden(6,true);
		}
		else {
			dt.setLookup(7,"Producto.descripcion","idProducto");
			dt.setLookup(6,"Producto.codigo","idProducto",true);
		}

		dt.setLookup(3,"Cliente.nombre","idCliente",true,true);
		dt.setHidden(4,true);
		dt.setHidden(0,true);

		return dt;
	}
}
