/*
 * Builds a yearly stock movement report with one row per product, showing entries, exits and
 * related documents for each month. buildStockHistory assembles a filtered UNION ALL query over
 * stock voucher lines and names the twelve visible columns. buildMonthlyStockReport relies on that
 * column layout and on each product's rows being adjacent. The per-product folding runs only when
 * no warehouse is chosen, while the entry, exit and stock cost totals are added in both cases.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

public class MonthlyStockReport {

	public static DataTable buildMonthlyStockReport(DbSession ed,int ordenarPor,int idClasificacion,int idBodega,int anio,int idCategoria,int idSubCategoria,int idProducto)throws Exception{
		DateRange r=new DateRange(anio);
		DataTable dt=buildStockHistory(ed,ordenarPor,idClasificacion,idBodega,r,idCategoria,idSubCategoria,idProducto);
		DataTable dt2=new DataTable("MOVIMIENTO TOTAL DE STOCK POR PRODUCTO POR MES");
		dt2.copyColumns(dt.getColumns());
		
		// With a warehouse selected, no rows are added to dt2.
		if(idBodega==-1){
			for(int i=0;i<dt.rowCount();i++){
				int idProd=(Integer)dt.getObject(i,"IdProducto");
				// last row of the current product's block
				int i2=dt.rowCount()-1;
				// Finds the last row of this product; if no later row differs, i2 stays at the
				// table's last row.
				for(int j=i+1;j<dt.rowCount();j++){
					int idProd2=(Integer)dt.getObject(j,"IdProducto");
					if(idProd!=idProd2){
						i2=j-1;
						break;
					}
				}
				// Per month, at index mes-1: summed entries, summed exits, and the ids of related
				// purchase and sales documents.
				BigDecimal[]cnts=new BigDecimal[12];
				BigDecimal[]cntv=new BigDecimal[12];
				Vector[]notesc=new Vector[12];
				Vector[]notesv=new Vector[12];
				for(int x=0;x<12;x++){
					cnts[x]=BigDecimal.ZERO;
					cntv[x]=BigDecimal.ZERO;
					notesc[x]=new Vector();
					notesv[x]=new Vector();
				}
				// This loop advances the outer index i through the block itself, so each row is
				// visited once.
				for(;i<=i2;i++){
					// Column positions follow the headers set in buildStockHistory: 4 quantity, 7
					// date, 8 stock, 9 cost, 10 purchase document id, 11 sales document id.
					BigDecimal cant=dt.getDecimal(i,4);
					int mes=dt.getCellObject(i,7).mes;
					// Zero or positive quantities count as entries and negative ones as exits, so
					// exit totals stay negative; rows +10 and -4 in March give 10 and -4 for MAR.
					if(cant.compareTo(BigDecimal.ZERO)>=0){
						cnts[mes-1]=cnts[mes-1].add(cant);
					} else {
						cntv[mes-1]=cntv[mes-1].add(cant);
					}
					
					if(dt.isNotNull(i,10)){
						int idDocC=dt.getInt(i,10);
						notesc[mes-1].add(Integer.valueOf(idDocC));
					}
					if(dt.isNotNull(i,11)){
						int idDocV=dt.getInt(i,11);
						notesv[mes-1].add(Integer.valueOf(idDocV));
					}
				}
				// A document with several lines for the product in one month is listed only once.
				for(int m=0;m<12;m++){
					Util.removeDuplicates(notesc[m]);
					Util.removeDuplicates(notesv[m]);
				}
				// Steps back to the block's last row, both to read its descriptive and stock cells
				// and so that the outer i++ lands on the next product's first row.
				i--;
				Vector vres=new Vector();
				vres.add(dt.getCell(i,0));
				vres.add(dt.getCell(i,1));
				vres.add(dt.getCell(i,2));
				vres.add(dt.getCell(i,3));
				// Placeholders let set address the 36 month cells. Month m uses 4+3m for entries,
				// 5+3m for exits and 6+3m for document text; December (m=11) uses 37, 38 and 39.
				for(int k=0;k<12;k++){
					vres.add("");
					vres.add("");
					vres.add("");
				}
				for(int m=0;m<12;m++){
					vres.set(4+(m*3),cnts[m]);
					vres.set(4+(m*3)+1,cntv[m]);
					String doc="";
					// Sales documents follow V: and purchase documents follow C:. Each is written
					// as a type abbreviation plus number, space separated, and each purchase
					// document carries ProveedorDao.queryRut for its dr.idProveedor in
					// parentheses.
					if(notesv[m].size()>0){
						String docv="V:";
						for(int v=0;v<notesv[m].size();v++){
							// Each listed id costs one database lookup, and each purchase id costs
							// one more for the RUT.
							DocumentRef dr=DteImporter.loadSalesDocument(ed,((Integer)notesv[m].get(v)).intValue());
							if(v==0){
								docv+=(DocumentType.getAbbreviation(dr.tipo)+dr.numero);
							} else {
								docv+=(" "+DocumentType.getAbbreviation(dr.tipo)+dr.numero);
							}
						}
						doc+=docv;
					}
					if(notesc[m].size()>0){
						String docc="C:";
						for(int v=0;v<notesc[m].size();v++){
							DocumentRef dr=DteImporter.queryPurchaseDocument(ed,((Integer)notesc[m].get(v)).intValue());
							if(v==0){
								docc+=(DocumentType.getAbbreviation(dr.tipo)+dr.numero);
							} else {
								docc+=(" "+DocumentType.getAbbreviation(dr.tipo)+dr.numero);
							}
							String rutcli=ProveedorDao.queryRut(ed,dr.idProveedor);
							docc+=("("+rutcli+")");
						}
						if(doc.length()==0){
							doc+=docc;
						} else {
							doc+=(" "+docc);
						}
					}
					vres.set(4+(m*3)+2,doc);
				}
				
				// Stock and cost come from the block's last row. Column 41 is their product cut
				// toward zero by longValue, so 2.5 × 3 = 7.5 becomes 7.
				BigDecimal cuc=dt.getDecimal(i,8);
				BigDecimal costo=dt.getDecimal(i,9);
				BigDecimal stockXCosto=cuc.multiply(costo);
				long longv=stockXCosto.longValue();
				vres.add(cuc);
				vres.add(Long.valueOf(longv));
				// The product id goes last, at column 42, which is made the key column below.
				vres.add(Integer.valueOf(idProd));
				dt2.addRow(vres);
			}
			dt2.setLabel(0,"* sin clasificar *","");
			dt2.setLabel(1,"* sin clasificar *","");
			dt2.setKeyColumn(42,"IdProducto");
			dt2.setHeaders(new String[]{"Categoría","SubCat.","Cód","Ítem"
					,"ENE(ent)","ENE(sal)","Doc.rel."
					,"FEB(ent)","FEB(sal)","Doc.rel."
					,"MAR(ent)","MAR(sal)","Doc.rel."
					,"ABR(ent)","ABR(sal)","Doc.rel."
					,"MAY(ent)","MAY(sal)","Doc.rel."
					,"JUN(ent)","JUN(sal)","Doc.rel."
					,"JUL(ent)","JUL(sal)","Doc.rel."
					,"AGO(ent)","AGO(sal)","Doc.rel."
					,"SEP(ent)","SEP(sal)","Doc.rel."
					,"OCT(ent)","OCT(sal)","Doc.rel."
					,"NOV(ent)","NOV(sal)","Doc.rel."
					,"DIC(ent)","DIC(sal)","Doc.rel."
					,"Stock Actual","Costo Stock"});
			
			// Each month's entry and exit columns get currency format and totals; the document
			// columns get neither.
			for(int m=0;m<12;m++){
				dt2.setFormat(4+(m*3),DataTable.FORMAT_CURRENCY);
				dt2.setFormat(4+(m*3)+1,DataTable.FORMAT_CURRENCY);
				dt2.setTotalColumns(new int[]{4+(3*m)});
				dt2.setTotalColumns(new int[]{4+(3*m)+1});
			}
	
			dt2.setFormat(40,DataTable.FORMAT_CURRENCY);
			dt2.setTotalColumns(new int[]{40,41});
		}
		
		// Adding up all entry and exit columns gives yearly totals. Because exits are negative,
		// Total E-S is their plain sum, so 120 + (-45) = 75.
		BigDecimal sumEntradas=BigDecimal.ZERO;
		BigDecimal sumSalidas=BigDecimal.ZERO;
		for(int m=0;m<12;m++){
			BigDecimal cntse=dt2.sumDecimal(4+(3*m));
			sumEntradas=sumEntradas.add(cntse);
			BigDecimal cntss=dt2.sumDecimal(4+(3*m)+1);
			sumSalidas=sumSalidas.add(cntss);
		}
		dt2.addSummary("Total Entradas",sumEntradas);
		dt2.addSummary("Total Salidas",sumSalidas);
		dt2.addSummary("Total E-S",sumEntradas.add(sumSalidas));
		// Shows the total of column 41, the stock-times-cost value.
		dt2.addFilter("Total Costo Stock Actual",dt2.getTotalValue(41));
		return dt2;
	}

	private static DataTable buildStockHistory(DbSession ed,int ordenarPor,int idClasificacion,int idBodega,DateRange r,int idCategoria,int idSubCategoria,int idProducto)throws Exception{
		DataTable dt=new DataTable("HISTORIAL DE MOVIMIENTOS DE STOCK (vista detalle)");
		// w collects extra WHERE conditions, each starting with AND and ending with a space, so
		// the same text can be appended to every branch of the union.
		String w="";
		// Dates are compared as formatted string literals, inclusive at both ends.
		if(r!=null){
			w+="AND a.FechaEmision>='"+DateFormatter.formatDate(r.start)+"' "
					+"AND a.FechaEmision<='"+DateFormatter.formatDate(r.end)+"' ";
			dt.addFilter("Período",""+r);
		}
		// A subcategory filter takes precedence; the category filter applies only when no
		// subcategory is given.
		if(idSubCategoria!=-1){
			w+="AND e.id IN (SELECT a.idProducto FROM ProdSubCat a WHERE a.idSubCategoria="+idSubCategoria+") ";
			dt.addFilter("Categoría de productos",SubCategoryService.buildFullName(ed,idSubCategoria));
		} else if(idCategoria!=-1){
			w+="AND e.id IN (SELECT a.idProducto FROM ProdCat a WHERE a.idCategoria="+idCategoria+") ";
			dt.addFilter("Categoría de productos",CategoryStore.queryCategoryName(ed,idCategoria));
		}
		if(idProducto!=-1){
			w+="AND e.id="+idProducto+" ";
			dt.addFilter("Producto",ProductoDao.queryDescripcion(ed,idProducto));
		}
		
		// transfer vouchers are filtered by origin/destination warehouse instead of d.idBodega
		String wex=w;
		
		// The warehouse condition goes only into w, so wex keeps every other filter.
		if(idBodega!=-1){
			w+="AND d.idBodega="+idBodega+" ";
			dt.addFilter("Bodega",BodegaService.cargarNombre(ed,idBodega));
		}
		
		String sql=null;
		
		// Without a warehouse, the union covers entry, exit and adjustment lines and shows the
		// product's own stock. With a warehouse, it joins ProdBod for the stock column and adds
		// transfer lines.
		if(idBodega==-1){
			// The leading constant is the voucher type, later keyed as tipoVale. Adjustment rows
			// have no related documents and yield NULL for both ids.
			sql="SELECT "+DocumentType.VALE_ENTRADA+", e.id AS A_ID, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, " +
					"e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, " +
					"a.fechaEmision, e.stock, e.costoNEX, a.idDocC, a.idDocV " +
					"FROM ValeEntrada a, DetalleVE d, Producto e, ProdSubCat f, SubCategoria g, Categoria h " +
					"WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto " +
					"AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion="+idClasificacion+" " +
					w+"UNION ALL SELECT "+DocumentType.VALE_SALIDA+", e.id AS A_ID, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, " +
					"e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, " +
					"a.fechaEmision, e.stock, e.costoNEX, a.idDocC, a.idDocV " +
					"FROM ValeSalida a, DetalleVS d, Producto e, ProdSubCat f, SubCategoria g, Categoria h " +
					"WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto " +
					"AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion="+idClasificacion+" " +
					w+"UNION ALL SELECT "+DocumentType.VALE_AJUSTE+", e.id AS A_ID, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, " +
					"e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, " +
					"a.fechaEmision, e.stock, e.costoNEX, NULL, NULL " +
					"FROM ValeAjuste a, DetalleVA d, Producto e, ProdSubCat f, SubCategoria g, Categoria h " +
					"WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto " +
					"AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion="+idClasificacion+" " +
					w;
		} else {
			// A transfer appears in two branches. Leaving the warehouse, it has a negated quantity
			// and stockPosterior; arriving, it has a positive quantity and
			// stockPosteriorDestinoTraspaso. Neither carries a purchase document id.
			sql="SELECT "+DocumentType.VALE_ENTRADA+", e.id AS A_ID, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, " +
					"e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, " +
					"a.fechaEmision, i.stock, e.costoNEX, a.idDocC, a.idDocV " +
					"FROM ValeEntrada a, DetalleVE d, Producto e, ProdSubCat f, SubCategoria g, Categoria h, ProdBod i " +
					"WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND e.id=i.idProducto " +
					"AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion="+idClasificacion+" " +
					w+"UNION ALL SELECT "+DocumentType.VALE_SALIDA+", e.id AS A_ID, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, " +
					"e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, " +
					"a.fechaEmision, i.stock, e.costoNEX, a.idDocC, a.idDocV " +
					"FROM ValeSalida a, DetalleVS d, Producto e, ProdSubCat f, SubCategoria g, Categoria h, ProdBod i " +
					"WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND e.id=i.idProducto " +
					"AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion="+idClasificacion+" " +
					w+"UNION ALL SELECT "+DocumentType.VALE_AJUSTE+", e.id AS A_ID, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, " +
					"e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosterior, d.stockPosteriorTotal, " +
					"a.fechaEmision, i.stock, e.costoNEX, NULL, NULL " +
					"FROM ValeAjuste a, DetalleVA d, Producto e, ProdSubCat f, SubCategoria g, Categoria h, ProdBod i " +
					"WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND e.id=i.idProducto " +
					"AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion="+idClasificacion+" " +
					w+"UNION ALL SELECT "+DocumentType.VALE_TRASPASO+", e.id AS A_ID, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, " +
					"e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, -d.cantidad, d.stockPosterior, d.stockPosteriorTotal, " +
					"a.fechaEmision, i.stock, e.costoNEX, NULL, a.idDocV " +
					"FROM ValeTraspaso a, DetalleVT d, Producto e, ProdSubCat f, SubCategoria g, Categoria h, ProdBod i " +
					"WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND e.id=i.idProducto " +
					"AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion="+idClasificacion+" " +
					wex+" AND a.idBodegaOrigen="+idBodega+" "+
					"UNION ALL SELECT "+DocumentType.VALE_TRASPASO+", e.id AS A_ID, h.nombre AS H_NOMBRE, g.nombre AS G_NOMBRE, " +
					"e.codigo AS E_CODIGO, e.descripcion AS E_DESCRIPCION, d.cantidad, d.stockPosteriorDestinoTraspaso, d.stockPosteriorTotal, " +
					"a.fechaEmision, i.stock, e.costoNEX, NULL, a.idDocV " +
					"FROM ValeTraspaso a, DetalleVT d, Producto e, ProdSubCat f, SubCategoria g, Categoria h, ProdBod i " +
					"WHERE a.numero=d.nDoc AND d.idProducto=e.id AND e.id=f.idProducto AND e.id=i.idProducto " +
					"AND f.idSubCategoria=g.id AND g.idCategoria=h.id AND h.idClasificacion="+idClasificacion+" " +
					wex+" AND a.idBodegaDestino="+idBodega+" ";
		}
		// Matching ' Producto ' with its surrounding spaces swaps only the table name in the FROM
		// lists.
		if(ProductMemSync.isEnabled(ed)){
			sql=sql.replace(" Producto "," ProductoMem ");
		}
		// A_ID ends every ordering so one product's rows stay adjacent when descriptions or codes
		// tie, which the block scan in buildMonthlyStockReport needs. Any ordenarPor other than 0,
		// 1 or 2 gets the last ordering.
		if(ordenarPor==0) sql+="ORDER BY E_DESCRIPCION, E_CODIGO, A_ID";
		else if(ordenarPor==1) sql+="ORDER BY E_CODIGO, E_DESCRIPCION, A_ID";
		else if(ordenarPor==2) sql+="ORDER BY H_NOMBRE, E_DESCRIPCION, E_CODIGO, A_ID";
		else sql+="ORDER BY H_NOMBRE, E_CODIGO, E_DESCRIPCION, A_ID";
		dt.load(ed,sql);
		// The query's first two columns become keys. The 12 headers below name the rest, and
		// buildMonthlyStockReport reads cells by these positions.
		dt.setKeyColumn(1,"idProducto");
		dt.setKeyColumn(0,"tipoVale");
		dt.setHeaders(new String[]{"Categoría","SubCategoría","Código","Producto"
				,"Cantidad","S.Post.Bod.","S.Post.Tot.","Fecha","Stock","CostoNEX","idDocC","idDocV"});
		return dt;
	}

}
