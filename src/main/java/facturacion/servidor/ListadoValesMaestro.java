/*
 * Builds the master listing of stock vales (entry, exit, adjustment and transfer vales, plus cost
 * corrections) as one SQL UNION ALL query. Each arm joins a vale table to its related purchase
 * document and supplier, its sales document and client, its inventory count, or nothing. Optional
 * filters are gathered as "AND ..." fragments into several condition strings, one per vale table,
 * because the warehouse and related-document tests use different columns in each table. Each
 * active filter also adds a heading line through addInfo. After loading, code columns are copied
 * to hidden columns and then replaced with display names, zero revision counts are blanked, and
 * titles are set.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import reutil.CodeValidator;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

/**
 * Listado maestro de vales
 */
public class ListadoValesMaestro
{
    /**
     * A value of -1 for bodega or producto and a null range each skip that filter. An orden of 0
     * sorts by idDoc, and any other value sorts by registration timestamp and then idDoc.
     */
    public static DataTable crearListado(DbSession dbSession, int orden,
	    DateRange rangoEmision, DateRange rangoRegistro, DateRange rangoRevision,
	    int bodega, int producto, boolean soloConDetalle, boolean sinDocRelacionado, String numeroDoc) throws Exception
    {
	// An empty document number is treated as absent, so the arms for vales without a related
	// document are still added below.
	if (numeroDoc != null && numeroDoc.length() == 0)
	    numeroDoc = null;
	DataTable tabla = new DataTable("LISTADO DE VALES MAESTRO");
	// Each fragment starts with "AND " and ends with a space, so it can be appended straight after
	// a WHERE clause that already has a predicate.
	String condicion = "";
	if (rangoEmision != null)
	{
	    condicion += "AND a.FechaEmision>='"+DateFormatter.toSql(rangoEmision.start)+"' ";
	    condicion += "AND a.FechaEmision<='"+DateFormatter.toSql(rangoEmision.end)+"' ";
	    tabla.addInfo("Período Vale",""+rangoEmision);
	}
	if (rangoRegistro != null)
	{
	    // fhRegistro is divided by 1000000 before it is compared with the formatted range ends.
	    condicion += "AND a.fhRegistro/1000000>="+DateFormatter.toSql(rangoRegistro.start)+" ";
	    condicion += "AND a.fhRegistro/1000000<="+DateFormatter.toSql(rangoRegistro.end)+" ";
	    tabla.addInfo("Período Registro",""+rangoRegistro);
	}
	if (rangoRevision != null)
	{
	    condicion += "AND a.fhUltRev/1000000>='"+DateFormatter.toSql(rangoRevision.start)+"' ";
	    condicion += "AND a.fhUltRev/1000000<='"+DateFormatter.toSql(rangoRevision.end)+"' ";
	    // Requiring at least one revision keeps never-revised vales out, whatever their fhUltRev
	    // holds.
	    condicion += "AND a.nRevisiones>0 ";
	    tabla.addInfo("Período Última Revisión",""+rangoRevision);
	}
	if (producto != -1)		// incluye vales de salida, entrada, ajuste y traspaso
	{
	    // The subquery collects the idDoc of every entry, exit, adjustment or transfer vale with a
	    // detail line for the product. Because the fragment is in condicion before condicion2 is
	    // copied, it also restricts cost corrections by idDoc.
	    condicion += "AND a.idDoc IN (SELECT a.idDoc FROM ValeEntrada a, DetalleVE b "
		    + "WHERE a.numero=b.nDoc AND b.idProducto="+producto
		    + " UNION ALL SELECT a.idDoc FROM ValeSalida a, DetalleVS b "
		    + "WHERE a.numero=b.nDoc AND b.idProducto="+producto
		    + " UNION ALL SELECT a.idDoc FROM ValeAjuste a, DetalleVA b "
		    + "WHERE a.numero=b.nDoc AND b.idProducto="+producto
		    + " UNION ALL SELECT a.idDoc FROM ValeTraspaso a, DetalleVT b "
		    + "WHERE a.numero=b.nDoc AND b.idProducto="+producto+") ";
	    tabla.addInfo("Producto",ProductoDao.queryDescripcion(dbSession,producto));
	}
	// condicion2 is a snapshot taken before the detail, warehouse and unrelated-document filters,
	// and it feeds only the CorreccionCosto arm.
	String condicion2 = condicion;		// condiciones sólo para correcciones de costo
	if (soloConDetalle)
	{
	    condicion += "AND a.nItems>0 ";
	    tabla.addInfo("Filtro","sólo vales con detalles.");
	}
	// Four separate copies are needed because the warehouse test below differs for each vale
	// table.
	String condicionEntrada = condicion;
	String condicionSalida = condicion;
	String condicionAjuste = condicion;
	String condicionTraspaso = condicion;
	if (bodega != -1)
	{
	    // A vale matches when its single-warehouse column is the warehouse or when any of its
	    // detail lines uses it. Transfers instead match on origin or destination.
	    condicionEntrada += "AND (a.idBodegaUnica="+bodega+" OR a.numero IN "
		    + "(SELECT DISTINCT nDoc FROM DetalleVE WHERE idBodega="+bodega+")) ";
	    condicionSalida += "AND (a.idBodegaUnica="+bodega+" OR a.numero IN "
		    + "(SELECT DISTINCT nDoc FROM DetalleVS WHERE idBodega="+bodega+")) ";
	    condicionAjuste += "AND (a.idBodegaUnica="+bodega+" OR a.numero IN "
		    + "(SELECT DISTINCT nDoc FROM DetalleVA WHERE idBodega="+bodega+")) ";
	    condicionTraspaso += "AND (a.idBodegaOrigen="+bodega+" OR a.idBodegaDestino="+bodega+") ";
	    tabla.addInfo("Bodega", BodegaService.cargarNombre(dbSession, bodega));
	    // For cost corrections the warehouse filter becomes a.numero<0 rather than a warehouse
	    // test.
	    condicion2 += "AND a.numero<0 ";
	}
	if (sinDocRelacionado)
	{
	    condicion += "AND a.idDocV IS NULL AND a.idDocC IS NULL ";
	    condicionEntrada += "AND a.idDocV IS NULL AND a.idDocC IS NULL ";
	    condicionSalida += "AND a.idDocV IS NULL AND a.idDocC IS NULL ";
	    condicionAjuste += "AND a.idDocV IS NULL AND a.idDocC IS NULL ";
	    // Transfer arms are only joined to DTV, so only idDocV is tested for them.
	    condicionTraspaso += "AND a.idDocV IS NULL ";
	    tabla.addInfo("Filtro","sólo vales sin factura/g/n.c./n.d. relacionado");
	    condicion2 += "AND a.numero<0 ";
	}
	String condicionDocC = "";
	String condicionDocV = "";
	// If numeroDoc is non-null but fails CodeValidator, no nDoc filter is added, yet the arms
	// without a related document stay omitted because numeroDoc is still non-null.
	if (numeroDoc != null && CodeValidator.isValid(numeroDoc,1L))
	{
	    long numero = Util.toLong(numeroDoc);
	    condicionDocC = "AND b.nDoc="+numero+" ";
	    condicionDocV = "AND b.nDoc="+numero+" ";
	    tabla.addInfo("N° Factura u otro doc.trib.",Util.formatNumber(numero));
	}
	// Every arm yields the same 12 columns in the same order, as UNION ALL requires: idDoc,
	// related date, related type, related number, 'P'/'C' marker, counterpart name, vale date,
	// vale type constant, vale number, title, revisions and registration timestamp.
	String consultaEntrada = "SELECT a.idDoc AS A_IDDOC, b.FechaEmision, b.tipoDoc, b.nDoc, 'P', "
		+ "c.Nombre AS C_NOMBRE, a.fechaEmision, "+DocumentType.VALE_ENTRADA+", a.numero, a.titulo, "
		+ "a.nRevisiones AS A_NREVS, a.fhRegistro AS A_FHREGISTRO "
		+ "FROM ValeEntrada a, DTC b, Proveedor c "
		+ "WHERE a.idDocC=b.id AND b.idProveedor=c.id "+condicionEntrada+condicionDocC
		+ "UNION ALL SELECT a.idDoc AS A_IDDOC, b.FechaEmision, b.tipoDoc, "
		+ "b.nDoc, 'C', c.Nombre AS C_NOMBRE, a.fechaEmision, "+DocumentType.VALE_ENTRADA+", "
		+ "a.numero, a.titulo, a.nRevisiones AS A_NREVS, a.fhRegistro AS A_FHREGISTRO "
		+ "FROM ValeEntrada a, DTV b, Cliente c "
		+ "WHERE a.idDocV=b.id AND b.idCliente=c.id AND a.anulado=0 "+condicionEntrada+condicionDocV
		+ "UNION ALL SELECT a.idDoc AS A_IDDOC, b.FechaEmision, b.tipoDoc, "
		+ "b.nDoc, '', '' AS C_NOMBRE, a.fechaEmision, "+DocumentType.VALE_ENTRADA+", a.numero, "
		+ "a.titulo, a.nRevisiones AS A_NREVS, a.fhRegistro AS A_FHREGISTRO "
		+ "FROM ValeEntrada a, DTV b "
		+ "WHERE a.idDocV=b.id AND a.anulado=0 AND b.idCliente IS NULL "+condicionEntrada+condicionDocV;
	// Arms with no related document cannot match a document number, so they are added only when
	// none was given. They fill the related columns with NULL, 0, 0 and blanks.
	if (numeroDoc == null)
	    consultaEntrada += "UNION ALL SELECT a.idDoc AS A_IDDOC, NULL, 0, 0, '', '' AS C_NOMBRE, "
		    + "a.fechaEmision, "+DocumentType.VALE_ENTRADA+", a.numero, "
		    + "a.titulo, a.nRevisiones AS A_NREVS, a.fhRegistro AS A_FHREGISTRO "
		    + "FROM ValeEntrada a "
		    + "WHERE a.idDocC IS NULL AND a.idDocV IS NULL AND a.anulado=0 "+condicionEntrada;
	// Each consulta string extends the previous one, so consultaTraspaso ends up holding the whole
	// union.
	String consultaSalida = consultaEntrada
		+ "UNION ALL SELECT a.idDoc AS A_IDDOC, b.FechaEmision, b.tipoDoc, "
		+ "b.nDoc, 'C', c.Nombre AS C_NOMBRE, a.fechaEmision, "+DocumentType.VALE_SALIDA+", "
		+ "a.numero, a.titulo, a.nRevisiones AS A_NREVS, a.fhRegistro AS A_FHREGISTRO "
		+ "FROM ValeSalida a, DTV b, Cliente c "
		+ "WHERE a.idDocV=b.id AND b.idCliente=c.id "+condicionSalida+condicionDocV+ 
		"UNION ALL SELECT a.idDoc AS A_IDDOC, b.FechaEmision, b.tipoDoc, "
		+ "b.nDoc, '', '' AS C_NOMBRE, a.fechaEmision, "+DocumentType.VALE_SALIDA+", a.numero, "
		+ "a.titulo, a.nRevisiones AS A_NREVS, a.fhRegistro AS A_FHREGISTRO "
		+ "FROM ValeSalida a, DTV b "
		+ "WHERE a.idDocV=b.id AND b.idCliente IS NULL AND a.anulado=0 "+condicionSalida+condicionDocV+ 
		"UNION ALL SELECT a.idDoc AS A_IDDOC, b.fechaEmision, b.tipoDoc, "
		+ "b.nDoc, 'P', c.Nombre AS C_NOMBRE, a.fechaEmision, "+DocumentType.VALE_SALIDA+", "
		+ "a.numero, a.titulo, a.nRevisiones AS A_NREVS, a.fhRegistro AS A_FHREGISTRO "
		+ "FROM ValeSalida a, DTC b, Proveedor c "
		+ "WHERE a.idDocC=b.id AND b.idProveedor=c.id AND a.anulado=0 "+condicionSalida+condicionDocC;
	// Adjustment vales tied to an inventory count report TOMA_INVENTARIO as their related type and
	// the count number as their related number.
	if (numeroDoc == null)
	    consultaSalida += "UNION ALL SELECT a.idDoc AS A_IDDOC, NULL, 0, 0, '', '' AS C_NOMBRE, "
		    + "a.fechaEmision, "+DocumentType.VALE_SALIDA+", a.numero, "
		    + "a.titulo, a.nRevisiones AS A_NREVS, a.fhRegistro AS A_FHREGISTRO "
		    + "FROM ValeSalida a "
		    + "WHERE a.idDocC IS NULL AND a.idDocV IS NULL AND a.anulado=0 "+condicionSalida
		    + "UNION ALL SELECT a.idDoc AS A_IDDOC, b.Fecha, "+DocumentType.TOMA_INVENTARIO+", "
		    + "b.numero, "
		    + "'', '' AS C_NOMBRE, a.fechaEmision, "+DocumentType.VALE_AJUSTE+", a.numero, "
		    + "a.titulo, a.nRevisiones AS A_NREVS, a.fhRegistro AS A_FHREGISTRO "
		    + "FROM ValeAjuste a, TomaInventario b "
		    + "WHERE a.nTomaInventario=b.numero "+condicionAjuste;
	String consultaAjuste = consultaSalida
		+ "UNION ALL SELECT a.idDoc AS A_IDDOC, b.fechaEmision, b.tipoDoc, "
		+ "b.nDoc, 'C', c.nombre AS C_NOMBRE, a.fechaEmision, "+DocumentType.VALE_AJUSTE+", "
		+ "a.numero, a.titulo, a.nRevisiones AS A_NREVS, a.fhRegistro AS A_FHREGISTRO "
		+ "FROM ValeAjuste a, DTV b, Cliente c "
		+ "WHERE a.idDocV=b.id AND b.idCliente=c.id "+condicionAjuste+condicionDocV;
	if (numeroDoc == null)
	    consultaAjuste += "UNION ALL SELECT a.idDoc AS A_IDDOC, NULL, 0, 0, '', '' AS C_NOMBRE, "
		    + "a.fechaEmision, "+DocumentType.VALE_AJUSTE+", "
		    + "a.numero, a.titulo, a.nRevisiones AS A_NREVS, a.fhRegistro AS A_FHREGISTRO "
		    + "FROM ValeAjuste a "
		    + "WHERE a.nTomaInventario IS NULL AND a.idDocV IS NULL AND a.idDocC IS NULL AND a.anulado=0 "
		    + condicionAjuste;
	String consultaTraspaso = consultaAjuste
		+ "UNION ALL SELECT a.idDoc AS A_IDDOC, b.FechaEmision, b.tipoDoc, "
		+ "b.nDoc, '', '' AS C_NOMBRE, a.fechaEmision, "+DocumentType.VALE_TRASPASO+", "
		+ "a.numero, a.titulo, a.nRevisiones AS A_NREVS, a.fhRegistro AS A_FHREGISTRO "
		+ "FROM ValeTraspaso a, DTV b "
		+ "WHERE a.idDocV=b.id "+condicionTraspaso+condicionDocV;
	if (numeroDoc == null)
	    consultaTraspaso += "UNION ALL SELECT a.idDoc AS A_IDDOC, NULL, 0, 0, '', '' AS C_NOMBRE, "
		    + "a.fechaEmision, "+DocumentType.VALE_TRASPASO+", "
		    + "a.numero, a.titulo, a.nRevisiones AS A_NREVS, a.fhRegistro AS A_FHREGISTRO "
		    + "FROM ValeTraspaso a "
		    + "WHERE a.idDocV IS NULL AND a.anulado=0 "+condicionTraspaso
		    + "UNION ALL SELECT a.idDoc AS A_IDDOC, NULL, 0, 0, '', '' AS C_NOMBRE, "
		    + "a.fechaEmision, "+DocumentType.CORRECCION_COSTO+", a.numero, a.titulo, "
		    + "a.nRevisiones AS A_NREVS, a.fhRegistro AS A_FHREGISTRO "
		    + "FROM CorreccionCosto a "
		    + "WHERE a.anulada=0 "+condicion2;
	String sql;
	// The ORDER BY is appended after the last arm, so it sorts the whole union by the shared
	// aliases.
	if (orden == 0)
	    sql = consultaTraspaso + "ORDER BY A_IDDOC ";
	else
	    sql = consultaTraspaso + "ORDER BY A_FHREGISTRO, A_IDDOC ";
	tabla.load(dbSession,sql);
	tabla.setColumnVisible("A_FHREGISTRO",false);
	int colRevisiones = tabla.columnIndex("A_NREVS");
	// The numeric vale number, vale type and related type are saved to hidden columns before the
	// loop overwrites columns 7 and 2 with display names. Moving these calls after the loop would
	// lose the codes.
	tabla.copyToHidden(8,"nVale");
	tabla.copyToHidden(7,"tipoVale");
	tabla.copyToHidden(2,"tipoDoc");
	for (int fila=0; fila<tabla.rowCount(); fila++)
	{
	    // A related type of 0 comes only from the no-document arms, which select 0, 0. Both the
	    // type and the number cells are blanked, so such a row shows empty cells instead of "0".
	    int tempDoc = (Integer)tabla.getValue(fila,2);
	    if (tempDoc != 0)
		tabla.setValue(fila,2,(Object)DocumentType.getDocName(tempDoc));
	    else
	    {	tabla.setValue(fila,2,(Object)"");
		tabla.setValue(fila,3,(Object)"");
	    }
	    int cuantasRevisiones = tabla.getInt(fila, colRevisiones);
	    // A vale with 0 revisions shows an empty cell in the nr column.
	    if (cuantasRevisiones == 0)
		tabla.setValue(fila,colRevisiones,(Object)"");
	    tabla.setValue(fila,7,(Object)DocumentType.getValeName((Integer)tabla.getValue(fila,7)));
	}
	tabla.addCount("Cantidad de Vales",tabla.rowCount());
	// There are eleven titles because the A_FHREGISTRO column was hidden after load.
	String []titCols = new String[]{"Orden","Fecha doc.rel.","Tipo doc.rel.","N° doc.rel.",
		"CP","Cliente/proveedor","Fecha Vale","Tipo Vale","N° Vale","Título Vale","nr"};
	tabla.setTitles(titCols);
	return tabla;
    }
}
