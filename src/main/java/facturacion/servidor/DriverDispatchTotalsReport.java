/*
 * Builds a per-driver table of dispatched amounts from dispatch guides (GuiaV), adding up each
 * guide's value under the employee in idChofer. One of two query shapes is chosen. With no
 * category, subcategory or postnet filter, whole-guide amounts are summed. Otherwise guide detail
 * lines (DetalleGV) are joined, so products or modality can be filtered and each line amount times
 * its discount factor is summed. Each active filter adds an "AND ..." fragment to the WHERE clause
 * and a readable parameter looked up through other services, before the table is loaded,
 * renumbered, formatted and linked to the employee.
 */
package facturacion.servidor;

import facturacion.ent.DocumentType;
import facturacion.ent.GuiaDespacho;
import java.math.BigDecimal;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateFormatter;
import reutil.DbSession;

/**
 * Despachos totales por chofer.
 */

public class DriverDispatchTotalsReport {

    /**
     * Obtiene lista de dispachado por chofer.
     * @param ses Session activa
     * @param modoOrd Modo de orden de los elementos(1=Alfabético,
     * 	0=Monto Descendente).
     * @param periodo El período de tiempo en que se crearon las guías
     * @param idCliente ID del cliente
     * @param idCategoria ID de la categoría
     * @param idSubcategoria ID de la sub-categoría
     * @param idTipoCliente ID de tipo de cliente
     * @param idVendedor ID de vendedor
     * @param tipoDOc Tipo de documento.
     * @param onlyPostnet Si es true considera sólo las modalidades postnet
     * @return tabla con número, RUT, nombre y monto despachado por chofer
     * @throws Exception En caso de error
     */
    public static DataTable dispatchedTotalsByDriver(final DbSession ses,
            final int modoOrd, final DateRange periodo, int idCliente,
            int idCategoria, int idSubcategoria, int idTipoCliente,
            int idVendedor, final int tipoDOc, boolean onlyPostnet)
        throws Exception
    {
        // The same table carries the report parameters added while the filters are built and the
        // rows loaded later by tab.load.
        DataTable tab = new DataTable("TOTALES DESPACHADOS POR CHOFER");

        // Whole-guide path, usable only when no filter needs product or modality data from detail
        // lines; -1 means "no filter" for every id argument.
        if (idCategoria == -1 && idSubcategoria == -1 && !onlyPostnet) {
            // Every fragment starts with "AND " and ends with a space, so any combination can be
            // appended after the fixed WHERE conditions; with no filters cond stays empty and adds
            // nothing.
            String cond = "";
            // Both bounds are inclusive, so guides issued on the start or end date are counted.
            if (periodo != null) {
                cond += "AND a.FechaEmision>='" + DateFormatter
                    .toSqlDate(periodo.start) + "' ";
                cond += "AND a.FechaEmision<='" + DateFormatter
                    .toSqlDate(periodo.end) + "' ";
                tab.addParameter("Período", "" + periodo);
            }

            // In this query alias a is GuiaV and c is Cliente; the detail branch below swaps these
            // letters.
            if (idCliente != -1) {
                cond += "AND a.IdCliente=" + idCliente + " ";
                tab.addParameter("Cliente", ClienteServicio.consultarNombre(ses,
                    idCliente));
            }

            // Customer type is read from Cliente (alias c), so it filters the guide through its
            // customer.
            if (idTipoCliente != -1) {
                cond += "AND c.IdTipo=" + idTipoCliente + " ";
                tab.addParameter("Tipo Cliente",
                    CustomerTypeService.queryName(ses, idTipoCliente));
            }

            if (idVendedor != -1) {
                cond += "AND a.IdVendedor=" + idVendedor + " ";
                tab.addParameter("Vendedor", EmpleadoDao.queryNombre(ses,
                    idVendedor));
            }

            // Every type other than BRUTO sums net plus exempt; BRUTO sums the gross monto column.
            String campo = "(a.Neto+a.Exento)";
            if (tipoDOc == DocumentType.BRUTO) 
                campo = "a.monto";

            // The inner query yields one row per guide with the driver's id, RUT, name and amount,
            // and the outer query adds them up; the empty literal reserves a column that later
            // holds the row number.
            String sql = "SELECT Id, '', Rut, Nombre, SUM(PLATA) AS Monto " +
            		"FROM (" +
            		"SELECT g.Id, g.Rut, g.Nombre, "+campo+" AS PLATA " +
            		"FROM Empleado g, Cliente c, GuiaV a " +
            		"WHERE c.Id=a.IdCliente " +
            		"AND a.idChofer=g.id " +
            		"AND a.anuladaPost=0 "+
            		 cond + ") ";
            // Grouping on Id, Rut and Nombre together gives one row per driver.
            sql += "GROUP BY Id, Rut, Nombre ";

            // A modoOrd other than 0 or 1 adds no ORDER BY, so rows come in whatever order the
            // database returns.
            if (modoOrd == 0)
                sql += "ORDER BY Monto DESC";
            else if (modoOrd == 1)
                sql += "ORDER BY Nombre";

            tab.load(ses, sql);
            // Column 0 becomes the row id "IdEmpleado", used by setLink at the end; the four
            // remaining columns match the four names set below, with the amount at index 3.
            tab.setIdColumn(0, "IdEmpleado");
            // The label depends only on tipoDOc == NETO; any other type gets "Monto".
            if(tipoDOc == DocumentType.NETO){
                // Whole-guide amounts are totaled as long here, while the detail branch totals
                // them as BigDecimal.
                tab.addTotal("Neto+Exento", tab.sumLong(3));
                tab.setNumericColumn(3);
                tab.setColumnNames(new String[] {"N",
                		"RUT",
                    "Chofer",
                    "Neto+Exento"
                });
            }else{
                tab.addTotal("Monto Total", tab.sumLong(3));
                tab.setNumericColumn(3);
                tab.setColumnNames(new String[] {"N",
                    "RUT",
                    "Chofer",
                    "Monto"
                });
            }
        } else {
            // Detail path, entered when a category, a subcategory or onlyPostnet is requested;
            // here a is Cliente, b is GuiaV and c is DetalleGV, so guide filters use b.
            String cond = "";
            if (periodo != null) {
                cond += "AND b.FechaEmision>='" + DateFormatter
                    .toSqlDate(periodo.start) + "' ";
                cond += "AND b.FechaEmision<='" + DateFormatter
                    .toSqlDate(periodo.end) + "' ";
                tab.addParameter("Período", "" + periodo);
            }
            // Same customer filter as the whole-guide path, written against alias b.
            if (idCliente != -1) {
                cond += "AND b.IdCliente=" + idCliente + " ";
                tab.addParameter("Cliente", ClienteServicio.consultarNombre(ses,
                    idCliente));
            }
            
            if (idVendedor != -1) {
                cond += "AND b.IdVendedor=" + idVendedor + " ";
                tab.addParameter("Vendedor", EmpleadoDao.queryNombre(ses,
                    idVendedor));
            }

            // Customer type now comes from alias a, which is Cliente in this branch.
            if (idTipoCliente != -1) {
                cond += "AND a.IdTipo=" + idTipoCliente + " ";
                tab.addParameter("Tipo Cliente", CustomerTypeService
                    .queryName(ses, idTipoCliente));
            }
            // The three modality comparisons are grouped in parentheses so the ORs stay inside the
            // surrounding ANDs.
            if(onlyPostnet){
            	cond +="AND (b.modalidad="+ GuiaDespacho.MODALIDAD_POSTNET + " OR b.modalidad="+ GuiaDespacho.MODALIDAD_POSTNET_PARCIAL + " OR b.modalidad="+GuiaDespacho.MODALIDAD_POSTNET_TOTAL + ") ";
            }

            // Line amount: net-exempt total by default, gross total for BRUTO; with onlyPostnet,
            // (cantidad - cantidadFB) times the adjusted unit price, e.g. 10 - 4 = 6 units at 1000
            // gives 6000 before FactorDescuento.
            String campo = "c.precioTotalNEX";
            if (tipoDOc == DocumentType.BRUTO){ 
                campo = "c.precioTotalBruto";
                if(onlyPostnet){
                	campo = "(c.cantidad-c.cantidadFB)*c.precioBrutoAjustado";
                }
            }else{
            	if(onlyPostnet){
                	campo = "(c.cantidad-c.cantidadFB)*c.precioNEXAjustado";
                }
            }
            String sql = "";
            // The category takes precedence: when both category and subcategory are set, only the
            // category filter and label are applied.
            if (idCategoria != -1) {
                tab.addParameter("Categoría de ítems", CategoryStore
                    .queryCategoryName(ses, idCategoria));
                // Guide, detail and ProdCat are joined through number, type and product, keeping
                // lines whose product is in the chosen category; each line's amount is multiplied
                // by FactorDescuento.
                sql = "SELECT Id, '', Rut, Nombre, SUM (PLATA) AS Monto " +
                		"FROM ("+
                		"SELECT g.Id, g.Rut, g.Nombre, (" + campo
                    + "*c.FactorDescuento) AS PLATA " +
                    "FROM Empleado g, Cliente a, GuiaV b, DetalleGV c, " +
                    "ProdCat e " +
                    "WHERE a.Id=b.IdCliente AND b.Numero=c.NDoc " +
                    "AND b.Tipo=c.TipoDoc " +
                    "AND c.IdProducto=e.IdProducto " +
                    "AND b.idChofer=g.id "+
                    "AND e.IdCategoria=" + idCategoria + " " +
                    "AND b.anuladaPost=0 "+   
                    cond + ") ";
            } else if (idSubcategoria != -1) {
                // Reached only when the category is -1; the label uses the subcategory's full
                // name.
                tab.addParameter("Categoría de ítems", SubCategoryService
                    .buildFullName(ses, idSubcategoria));
                sql = "SELECT Id, '', Rut, Nombre, SUM (PLATA) AS Monto " +
                		"FROM (SELECT g.Id, g.Rut, g.Nombre, (" + campo
                    + "*c.FactorDescuento) AS PLATA " +
                    "FROM Empleado g, Cliente a, GuiaV b, DetalleGV c, " +
                    "ProdSubCat e " +
                    "WHERE a.Id=b.IdCliente " +
                    "AND b.Numero=c.NDoc " +
                    "AND b.Tipo=c.TipoDoc " +
                    "AND c.IdProducto=e.IdProducto " +
                    "AND b.idChofer=g.id "+
                    "AND e.IdSubCategoria=" + idSubcategoria + " " +
                    "AND b.anuladaPost=0 "+
                    cond + ") ";
            } else {
                // Reached only when both category and subcategory are -1, which inside this branch
                // means onlyPostnet is true.
                sql = "SELECT Id, '', Rut, Nombre, SUM (PLATA) AS Monto " +
                		"FROM ("+
                		"SELECT g.Id, g.Rut, g.Nombre, (" + campo + "*c.FactorDescuento) AS PLATA " +
                		"FROM Empleado g, Cliente a, GuiaV b, DetalleGV c " +
                		"WHERE a.Id=b.IdCliente " +
                		"AND b.Numero=c.NDoc " +
                		"AND b.Tipo=c.TipoDoc " +
                		"AND b.idChofer=g.id "+
                		"AND b.anuladaPost=0 "+
                		 cond + ") ";
            }
            // Same per-driver grouping and the same ordering rule as the whole-guide path.
            sql += "GROUP BY Id, Rut, Nombre ";
            if (modoOrd == 0)
                sql += "ORDER BY Monto DESC";
            else if (modoOrd == 1)
                sql += "ORDER BY Nombre";
            tab.load(ses, sql);
            // As in the whole-guide path, the id column leaves the amount at index 3, which
            // sumDecimal(3) reads.
            tab.setIdColumn(0, "IdEmpleado");
            // Obtiene el monto total y lo redondea
            BigDecimal montot = tab.sumDecimal(3);
            // Se limita el total a 2 decimales para mostrarlo
            if (montot.scale() > 2)
                montot = montot.setScale(2, BigDecimal.ROUND_HALF_UP);
            // The already rounded montot is shown as the total under a label chosen the same way
            // as above.
            if(tipoDOc == DocumentType.NETO){
                tab.addDecimalTotal("Neto+Exento", montot);
                tab.setColumnNames(new String[] {"N",
                    "RUT", "Chofer",
                    "Neto+Exento"
                });
            }else{
                tab.addDecimalTotal("Monto", montot);
                tab.setColumnNames(new String[] {"N",
                    "RUT", "Chofer",
                    "Monto"
                });
            }
        }
        // Applies to both paths: column 3 (amount) is numeric and shown with 2 decimals.
        tab.setNumericColumns(new int[] {3});
        tab.setDecimals(3, 2);
        // Fills the reserved column with 1-based positions after ordering, e.g. the third row gets
        // 3.
        for(int x=0;x<tab.rowCount(); x++){
            tab.setValue(x,0,Integer.valueOf(x+1));
        }
        // Links the driver-name column (index 2) to Empleado.nombre through the hidden idEmpleado
        // id.
        tab.setLink(2, "Empleado.nombre", "idEmpleado");
        return tab;
    }
}
