/*
 * Builds a report of the detail lines of dispatch guides (GuiaV rows with the dispatch modality),
 * each expanded with the invoice or boleta lines that billed it. The method first turns the
 * optional filters into SQL conditions and header notes, picks the price columns by price type,
 * and loads one query. It then moves the id columns into fields and walks the rows: codes become
 * names, each line gets a net/exempt/gross marker, and extra rows are inserted for each related
 * sales document. Finally it adds counts, totals, headers and formats. Every column index used
 * after loading depends on the exact SELECT order and on each earlier move or removal, so a change
 * to the SELECT must be matched in every index below.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import reutil.Util;

/**
 * Reporte en que se listan las guías de despacho emitidas, junto con su relación respecto a 
 * Facturas y Boletas.
 */
public class DispatchVsBillingReport {
	/**
	 * @param idCliente -1 es todos los clientes
	 */
	public static reutil.DataTable buildDispatchVsBillingReport(reutil.DbSession dbSession, 
			int agruparPor, int idCliente, reutil.DateRange periodo, int idCategoria, int idSubCategoria, int idProd, 
			String filtro, boolean descCodigo, int idVendedor, int tipoPrecio, boolean soloPendientes, long nFacturaV, 
			long nGuiaV, long nNotaVenta, boolean mostrarAntecedentes) throws Exception {		
		// An empty filter is treated as absent, so no LIKE clause is built for it.
		if(filtro!=null) {
			if(filtro.length()==0)
				filtro=null;
		}
		reutil.DataTable reporte=new reutil.DataTable("DETALLES DE GUÍAS DE DESPACHO EMITIDAS versus FACTURACIÓN");
		String sql;
		String condiciones="";
		if(idCategoria!=-1) {
			// Each optional filter appends an "AND ..." clause to condiciones, which goes after
			// the fixed join conditions, and records a header line; -1 means the filter is not
			// applied.
			condiciones+="AND c.IdProducto IN (SELECT IdProducto FROM ProdCat WHERE IdCategoria="+idCategoria+") ";
			reporte.addHeaderInfo("Categoría de ítems", CategoryStore.queryCategoryName(dbSession, idCategoria));
		}
		if(idSubCategoria!=-1) {
			condiciones+="AND c.IdProducto IN (SELECT IdProducto FROM ProdSubCat WHERE IdSubCategoria="+idSubCategoria+") ";
			reporte.addHeaderInfo("Categoría de ítems", SubCategoryService.buildFullName(dbSession, idSubCategoria));
		}
		if(idProd!=-1) {
			condiciones+="AND c.IdProducto="+idProd+" ";
			reporte.addHeaderInfo("Ítem", ProductoDao.queryDescripcion(dbSession, idProd));
		}
		if(periodo!=null){
			// Both period bounds are inclusive on the emission date.
			condiciones+="AND a.FechaEmision>='"+reutil.DateFormatter.toSqlDate(periodo.start)+"' ";
			condiciones+="AND a.FechaEmision<='"+reutil.DateFormatter.toSqlDate(periodo.end)+"' ";
			reporte.addHeaderInfo("Período",""+periodo);
		}
		if(idCliente!=-1) {
			condiciones+="AND a.IdCliente="+idCliente+" ";
			reporte.addHeaderInfo("Cliente", ClienteServicio.consultarNombre(dbSession, idCliente));
		}
		if(idVendedor!=-1) {
			condiciones+="AND a.IdVendedor="+idVendedor+" ";
			reporte.addHeaderInfo("Vendedor", EmpleadoDao.queryNombre(dbSession, idVendedor));
		}
		if(filtro != null){
			String filtroNormalizado=Util.normalize(filtro);
			// The filter matches either a product code starting with the whole normalized text, or
			// a description containing every space-separated word. For example, a normalized
			// "perno 10" gives codigoNorm LIKE 'perno 10%' OR (descripcionNorm LIKE '%perno%' AND
			// descripcionNorm LIKE '%10%'). Single quotes are doubled so they stay literal.
			condiciones+="AND (d.codigoNorm LIKE '"+filtroNormalizado.replace("'", "''")+"%' "
					+"OR (";
			
			String[] palabrasClave = filtroNormalizado.split(" ");
			for(int i=0;i<palabrasClave.length;i++) {
				String palabra=palabrasClave[i].replace("'", "''");
				if(i>0)
					condiciones+="AND ";
				// descCodigo chooses the product's official description (d) over the text written
				// on the guide line (c).
				if(descCodigo)
					condiciones+="d.descripcionNorm LIKE '%"+palabra+"%' ";
				else
					condiciones+="c.descripcionNorm LIKE '%"+palabra+"%' ";
			}
			condiciones+=")) ";
			
			if(descCodigo)
				reporte.addHeaderInfo("Filtro código/descripción oficial", filtroNormalizado);
			else
				reporte.addHeaderInfo("Filtro código/descripción en documento", filtroNormalizado);
		}
		
		if(soloPendientes){
			// Keeps only lines whose quantity exceeds what invoices or boletas have covered
			// (cantidadFB), on guides not annulled afterwards.
			condiciones+="AND c.cantidad>c.cantidadFB AND a.anuladaPost=0 ";
			reporte.addHeaderInfo("filtro", "sólo pendientes de facturar");
		}
		
		if(nFacturaV>0) {
			// Keeps guides linked in CuadreGFV to the given number, whether that number is an
			// invoice or a boleta.
			condiciones+="AND a.numero IN (SELECT a.nDoc FROM CuadreGFV a WHERE a.nDocF="+nFacturaV+" OR a.nDocB="+nFacturaV+") ";
			reporte.addHeaderInfo("filtro", "Notas de Venta relacionadas con N° de Factura/Boleta: "+nFacturaV);
		}
		if(nGuiaV>0) {
			condiciones+="AND a.numero="+nGuiaV+" ";
			reporte.addHeaderInfo("N°Guía Despacho", ""+nGuiaV);
		}
		if(nNotaVenta>0) {
			// Keeps guides linked in CuadreNVV to the given sales note.
			condiciones+="AND a.numero IN (SELECT a.nDocG FROM CuadreNVV a WHERE a.nDoc="+nNotaVenta+") ";
			reporte.addHeaderInfo("filtro","Guías relacionadas con N° de Nota de Venta: "+nNotaVenta);
		}
		
		String nombreCampoPrecio="Precio";
		String nombreCampoPrecioTotal="PrecioTotal";
		// Chooses which unit price and line total columns are read; any other price type keeps the
		// plain Precio and PrecioTotal columns.
		if(tipoPrecio==facturacion.ent.DocumentType.PRICE_NET){
			nombreCampoPrecio="PrecioNEX";
			nombreCampoPrecioTotal="PrecioTotalNEX";
		}
		else if(tipoPrecio==facturacion.ent.DocumentType.PRICE_GROSS){
			nombreCampoPrecio="PrecioBruto";
			nombreCampoPrecioTotal="PrecioTotalBruto";
		}
		
		// The four empty literals are placeholders, later filled with the related sales document's
		// type, number, item and quantity.
		sql="SELECT a.idCliente, d.id, d.tipo, a.idDoc, a.Tipo AS A_TIPO, a.FechaEmision AS A_FECHA, a.Numero AS A_NUMERO, b.Nombre AS B_NOMBRE, c.nItem AS C_NITEM, c."
				+"Cantidad, d.codigo, d.descripcion AS D_DESCRIPCION, c.Descripcion AS C_DESCRIPCION, a.tipoMoneda, c."+nombreCampoPrecio+", -c.porcDescuento, -c.montoDescuento, c."
				+nombreCampoPrecioTotal+", a.MontosBrutos, "
				+"c.Exento, c.cantidad-c.cantidadFB, '', '', '', '' ";
		// Both variants end with the net and gross line totals as the last two columns. These feed
		// only the report totals and are removed afterwards.
		if(mostrarAntecedentes){
			sql+=", c.precioTotalNEX, c.precioTotalBruto ";
			sql+="FROM GuiaV a, Cliente b, DetalleGV c, Producto d WHERE a.IdCliente=b.Id AND "
					+"a.Numero=c.nDoc AND a.tipo=c.tipoDoc AND c.idProducto=d.id "
					+"AND (c.tipo=0 OR c.tipo=4) "
					+"AND a.modalidad="+facturacion.ent.GuiaDespacho.MODALIDAD_DESPACHO+" "+condiciones;
		}
		else{
			// Two more empty placeholders later receive the sales note and quote numbers for each
			// row. The join with Empleado drops guides whose seller has no Empleado row.
			sql+=", e.nombre, '', '', a.ordenCompra ";
			sql+=", a.despachoA, a.tr_nBoleto, a.tr_nBultos, a.tr_idEmpresaTransporte, a.tr_costoDespacho, a.nombreRecibidor, a.rutRecibidor ";
			sql+=", a.fechaRecepcion, a.tr_nombreChofer, a.tr_patente, c.precioTotalNEX, c.precioTotalBruto ";
			sql+="FROM GuiaV a, Cliente b, DetalleGV c, Producto d, Empleado e WHERE a.IdCliente=b.Id AND "
					+"a.Numero=c.NDoc AND a.Tipo=c.TipoDoc AND c.idProducto=d.id AND a.idVendedor=e.id "
					+"AND (c.tipo=0 OR c.tipo=4) "
					+"AND a.modalidad="+facturacion.ent.GuiaDespacho.MODALIDAD_DESPACHO+" "+condiciones;
		}
		
		// Values outside 0 to 6 leave the query without ORDER BY.
		if(agruparPor==0){
			sql+="ORDER BY A_NUMERO, C_NITEM";
		}
		else if(agruparPor==1){
			sql+="ORDER BY A_FECHA, A_TIPO, A_NUMERO, C_NITEM";
		}
		else if(agruparPor==2){
			sql+="ORDER BY A_FECHA, D_DESCRIPCION";
		}
		else if(agruparPor==3){
			sql+="ORDER BY A_FECHA, C_DESCRIPCION";
		}
		else if(agruparPor==4){
			sql+="ORDER BY C_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
		}
		else if(agruparPor==5){
			sql+="ORDER BY D_DESCRIPCION, A_TIPO, A_NUMERO, C_NITEM";
		}
		else if(agruparPor==6){
			sql+="ORDER BY B_NOMBRE, A_TIPO, A_NUMERO, C_NITEM";
		}
		
		reporte.loadQuery(dbSession, sql);
		// tipoDoc is copied into a field while its column stays. Four id columns are then moved
		// out from the highest index down, so the indices still to be moved stay valid. Afterwards
		// column 0 is the document type, 2 the guide number and 4 the item number.
		reporte.copyColumnToField(4,"tipoDoc");
		reporte.moveColumnToField(3,"idG");
		reporte.moveColumnToField(2,"tipoProducto");
		reporte.moveColumnToField(1,"idProducto");
		reporte.moveColumnToField(0,"idCliente");
		
		// tipo del documento de venta relacionado en cada fila
		reporte.addField("tipoDocRel",0);
		
		// Merging the two discount columns shifts every later column one place left. From here 13
		// holds MontosBrutos, 14 the exempt flag, 15 the pending quantity and 16 to 19 the
		// related-document placeholders.
		reutil.DataTable.mergeColumns(reporte, 11,12);
			
		// Distinct guide numbers, used only for the header counts; a guide counts as pending when
		// any of its lines has a pending quantity above zero.
		Vector guiasDistintas=new Vector();
		Vector guiasDistintasPendientes=new Vector();
		
		for(int i=0;i<reporte.getRowCount(); i++){
			// en reporte tenemos tipoDoc y falta buscar el nombre
			int tipoDoc=(Integer)reporte.getValue(i, 0);
			reporte.setValue(i, 0, facturacion.ent.DocumentType.getName(tipoDoc));
			
			//buscamos los datos mestro y detalle para detector los documentos relacionados
			long nGuia=reporte.getLong(i, 2);
			int nItem=reporte.getInt(i, 4);
			
			java.math.BigDecimal cantPend=(java.math.BigDecimal)reporte.getValue(i, 15);
			if(!Util.contains(nGuia, guiasDistintas))
				guiasDistintas.add(nGuia);
			if(cantPend.compareTo(BigDecimal.ZERO)>0 && !Util.contains(nGuia, guiasDistintasPendientes))
				guiasDistintasPendientes.add(nGuia);
					
			// These two values are the official description (7) and the document description (8).
			// A document description that differs other than in letter case gets the prefix "(*)".
			String nombreCliente1 = "" + reporte.getValue(i, 7);
			String nombreCliente2 = "" + reporte.getValue(i, 8);				
			if(!nombreCliente2.equalsIgnoreCase(nombreCliente1)){
				reporte.setValue(i, 8, "(*)"+nombreCliente2);
			}
			
			// Column 13 is reused as the net/exempt/gross marker. An exempt line gets "e";
			// otherwise MontosBrutos 0 gives "n" and non-zero gives "b". When the requested price
			// type differs from the document's, the price is rounded to 2 decimals and the marker
			// follows the requested type, so a net line shown with gross prices becomes "b".
			int exento = (Integer)reporte.getValue(i, 13);
			if( ((Integer)reporte.getValue(i, 14))==1){
				reporte.setValue(i, 13, "e");
			}
			else if(exento==0){
				reporte.setValue(i, 13, "n");
				if(tipoPrecio==facturacion.ent.DocumentType.PRICE_GROSS){
					reporte.setValue(i, 10, Util.round( (java.math.BigDecimal)reporte.getValue(i, 10), 2));
					reporte.setValue(i, 13, "b");
				}
			}
			else{
				reporte.setValue(i, 13, "b");
				if(tipoPrecio==facturacion.ent.DocumentType.PRICE_NET){
					reporte.setValue(i, 10, Util.round( (java.math.BigDecimal)reporte.getValue(i, 10), 2));
					reporte.setValue(i, 13, "n");
				}
			}
			
			
			// por último mostramos los datos relacionados
			if(!mostrarAntecedentes){
				String a;
				// Column 27 holds a.tr_idEmpresaTransporte. Its id is replaced by the company name from
				// TransportCompanyRepository.queryTransportCompanyName.
				if( reporte.hasValue(i, 27)){
					a=TransportCompanyRepository.queryTransportCompanyName(dbSession, reporte.getInt(i, 27));
					reporte.setValue(i, 27,a);
				}
				// Column 28 holds the dispatch cost; a zero cost is blanked.
				if(reporte.getInt(i, 28)==0){
					reporte.setValue(i, 28, "");
				}
				
				// Related documents are looked up through the guide's idG field. Directly linked
				// quotes are collected, sales note numbers are listed comma-separated in column
				// 21, and each sales note's own quotes are added to the quote list.
				Vector contra=DteImporter.queryRelatedDocuments(dbSession, (Integer)reporte.getFieldValue(i, "idG"));
				Vector antGuias=facturacion.ent.DocumentRef.filterByType(contra, facturacion.ent.DocumentType.QUOTE);
				contra=facturacion.ent.DocumentRef.filterByType(contra, facturacion.ent.DocumentType.SALES_NOTE);
				String paraImprimir="";
				if(contra.size()>0){
					for(int j = 0; j < contra.size(); j++){
						if(j>0)
							paraImprimir+=",";
						paraImprimir+=Util.formatNumber(((facturacion.ent.DocumentRef)contra.get(j)).numero);
						//ver si la NV tiene antecedentes
						Vector docsNV=DteImporter.queryRelatedDocuments(dbSession, ((facturacion.ent.DocumentRef)contra.get(j)).idDoc);
						antGuias.addAll(facturacion.ent.DocumentRef.filterByType(docsNV, facturacion.ent.DocumentType.QUOTE));
					}
					reporte.setValue(i, 21, paraImprimir);
					// Duplicates are removed only when at least one sales note was found; the
					// quote numbers then go comma-separated into column 22.
					facturacion.ent.DocumentRef.removeDuplicates(antGuias);
				}
				
				paraImprimir="";
				if(antGuias.size()>0){
					for(int j = 0; j < antGuias.size(); j++){
						if(j>0)
							paraImprimir+=",";
						paraImprimir+=Util.formatNumber(((facturacion.ent.DocumentRef)antGuias.get(j)).numero);
					}
					reporte.setValue(i, 22, paraImprimir);
				}
			} // if(!mostrarAntecedentes)
			
			//check for vta en GFV			
			sql="SELECT b.fechaEmision AS B_FECHA, a.tipoDocF, a.nDocF AS A_NDOC, a.nItemF, a.cantidad FROM CuadreGFV a, FacturaV b "
				+"WHERE a.nDocF=b.numero AND a.tipoDocF=b.tipo AND a.nDoc="+nGuia+" AND a.tipoDoc="+tipoDoc+" AND a.nItem="+nItem+" "
				+"UNION ALL "
				+"SELECT b.fechaEmision AS B_FECHA, a.tipoDocB, a.nDocB AS A_NDOC, a.nItemB, a.cantidad "
				+"FROM CuadreGFV a, BoletaV b "
				+"WHERE a.nDocB=b.numero AND a.tipoDocB=b.tipo AND a.nDoc="+nGuia+" AND a.tipoDoc="+tipoDoc+" AND a.nItem="+nItem+" "
				+"UNION ALL "
				+"SELECT NULL AS B_FECHA, NULL, NULL AS A_NDOC, NULL, a.cantidad "
				+"FROM CuadreGFV a "
				+"WHERE a.nDoc="+nGuia+" AND a.tipoDoc="+tipoDoc+" AND a.nItem="+nItem+" AND a.nDocF IS NULL AND a.nDocB IS NULL "
				+"ORDER BY B_FECHA, A_NDOC";
			reutil.DataTable docRel=reutil.DbHelper.executeQuery(dbSession, sql);
			docRel.removeColumn(0);
			// The first related line fills the current row. Each further one gets a row inserted
			// just below, and that row's last two total cells are cleared so the line's net and
			// gross totals are summed once. A line with three related documents thus becomes three
			// rows.
			for(int j=0;j<docRel.getRowCount(); j++){
				if(j>0){			
					//borrar celdas con dato de documento original si aplica
					reporte.insertRow(i+j);
					reporte.setValue(i+j, reporte.getColumnCount()-1, null);
					reporte.setValue(i+j, reporte.getColumnCount()-2, null);
				}
				int tipoDocRel=docRel.getInt(j, 0);
				long nGuiaRel=docRel.getLong(j, 1);
				int itemRel=docRel.getInt(j, 2);
				java.math.BigDecimal cant=docRel.getBigDecimal(j, 3);					
				reporte.setValue(i+j, 16, facturacion.ent.DocumentType.getName(tipoDocRel));
				reporte.setValue(i+j, 17, nGuiaRel);
				reporte.setValue(i+j, 18, itemRel);
				reporte.setValue(i+j, 19, cant);
				// cantidad sin factura ni boleta relacionada
				if(tipoDocRel==0){
					reporte.setValue(i+j, 16, "Vendido(F)");
					reporte.setValue(i+j, 17, null);
					reporte.setValue(i+j, 18, null);
				}				
				reporte.setFieldValue(i+j, "tipoDocRel", tipoDocRel);
			}
			// Skips the inserted rows so they are not processed as guide lines again. With no
			// related rows, the placeholders keep their empty values.
			if(docRel.getRowCount()>1){
				i=i+docRel.getRowCount()-1;
			}
		}
		
		reporte.addHeaderCount("Cantidad Guías", guiasDistintas.size());
		reporte.addHeaderCount("Cantidad Guías x Facturar", guiasDistintasPendientes.size());
		
		for(int i=0;i<reporte.getRowCount(); i++){
			// The currency conversion runs after row insertion and touches only cells that are
			// numeric.
			if(reporte.isNumeric(i, 9))
				reporte.setValue(i, 9, Util.currencyName(reporte.getInt(i, 9)));
		}
		
		if(reporte.getRowCount()>0) {
			//si los tipos neb de las filas son distintos se muestra el total en neto
			boolean distintasMonedas=false;
			String s;
			
			//tipo neb por defecto
			s=""+reporte.getValue(0, 13);
			// Starting from the first row's marker s, the flag is set by a "b" row when s is not
			// "b", or by a non-"b" row when s is neither "n" nor "e". "n" and "e" mix freely. For
			// example, markers n,e,n are unmixed and total in net, b,b total in gross, and b,n are
			// mixed.
			for(int i=0;i<reporte.getRowCount(); i++){
				String s1=""+reporte.getValue(i, 13);
				if (s1.equals("b")){
					if(!s.equals("b")){
						distintasMonedas=true;
						break;
					}
				}
				else if(s.equals("n") || s.equals("e")){
					continue;
				}
				else{
					distintasMonedas=true;
					break;
				}
			}
			// The two trailing columns are the net and gross line totals.
			int col1= reporte.getColumnCount()-2;
			int col2 = reporte.getColumnCount()-1;
			
			// Totals are gross when gross prices were requested or every row is "b"; otherwise
			// they are net. Both the overall total and the pending total read the chosen column.
			// Both total columns are then removed, the higher index first so the lower one keeps
			// its position.
			if(tipoPrecio!=facturacion.ent.DocumentType.PRICE_GROSS && (distintasMonedas || !s.equals("b"))){
				reporte.addColumnTotal("Total(neto)", 9, col1);
				reporte.addFilteredColumnTotal("Total Pendiente(neto)", 9, col1, 15, 5);
			}
			else{
				reporte.addColumnTotal("Total(bruto)", 9, col2);
				reporte.addFilteredColumnTotal("Total Pendiente(bruto)", 9, col2, 15, 5);
			}

			reporte.removeColumn(col1+1);
			reporte.removeColumn(col1);
		}
		
		// Drops the exempt flag column, after which the pending quantity is column 14 and the
		// related-document columns are 15 to 18.
		reporte.removeColumn(14);
		
		int[] ctas={14};
		reporte.setTotalColumns(ctas);
		
		if(mostrarAntecedentes){
			reporte.setColumnHeaders(new String[]{ 	"Doc","Fecha","Número","Cliente","N°Det.","Cantidad","Código",
					"Desc.Oficial Actual","Descripción en Documento"," ",
					"Precio","desc","Total","neb","Pendiente","doc.vta","N°doc.vta","N°det.vta","Cant.rel."});
		}
		else{
			reporte.setColumnHeaders(new String[]{ 	"Doc","Fecha","Número","Cliente","N°Det.","Cantidad","Código",
					"Desc.Oficial Actual","Descripción en Documento"," ",
					"Precio","desc","Total","neb","Pendiente","doc.vta","N°doc.vta","N°det.vta","Cant.rel.",
					"vendedor", "nota venta", "cotización", "orden", 
					"dir.despacho", "n°boleto", "n°bultos","vía despacho","costo desp.", 
					"recepcionó", "RUT recep.","fecha recep.","chofer", "vehículo"});
			int cols[]={24,25};
			reporte.setPlainNumberColumns(cols);
		}

		// These indices refer to the final layout, after all removals.
		reporte.setColumnFormat(5, reutil.DataTable.FORMAT_QUANTITY);	//cantidad
		reporte.setColumnFormat(14, reutil.DataTable.FORMAT_QUANTITY);	//cantidad pendiente a facturar
		reporte.setColumnFormat(18, reutil.DataTable.FORMAT_QUANTITY);	//cantidad del documento de venta relacionado
		reporte.setColumnFormat(10, reutil.DataTable.FORMAT_PRICE);	//precio
		int[] ocultos={2,4,5,10,11,12,14,16,17,18};
		reporte.setNumericColumns(ocultos);
		if(!mostrarAntecedentes){
			int[] ocultos1={24,25, 27};
			reporte.setNumericColumns(ocultos1);
		}
		// When one product is selected its description is already in the header, so the code and
		// official description columns are hidden. Otherwise column 7 is looked up through the
		// idProducto field.
		if(idProd!=-1) {
			reporte.setColumnHidden(7, true);
			reporte.setColumnHidden(6, true);
		}
		else
			reporte.setLookupColumn(7, "Producto.descripcion", "idProducto");
		reporte.linkLookupColumn(3, "Cliente.nombre", "idCliente", true, true);
		return reporte;
	}

}//class
