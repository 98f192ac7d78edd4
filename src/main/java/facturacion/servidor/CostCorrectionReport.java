/*
 * Builds a titled table of cost-correction documents, narrowed by optional period, category,
 * subcategory, product and free-text filters. Each active filter appends an AND clause to one
 * shared string and adds a matching info line to the table. That same string is appended to both
 * halves of a UNION ALL: one half lists non-voided documents with their title, the other lists
 * voided ones with a fixed placeholder title and flag 1. After an optional ORDER BY and a possible
 * product-table swap, the rows are loaded, the number is copied to a hidden column, the flag
 * column is dropped and headers are set.
 */
package facturacion.servidor;

import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DbSession;
import reutil.Util;

/**
 * Informe de Correcciones de COsto
 */
public class CostCorrectionReport {

    /**
     * The id parameters use -1 for no filter, periodo uses null, and codBuscar uses null or empty.
     * orden 0 sorts by number, 1 by date then number and 2 by idDoc; any other value adds no ORDER
     * BY.
     */
    public static DataTable buildCostCorrectionList(DbSession session, int orden,
            DateRange periodo, int idCategoria,
            int idSubCategoria, int idProducto,
            String codBuscar) throws Exception {
        DataTable tabla = new DataTable("LISTADO DE CORRECCIONES DE COSTO");
        String add = "";
        int idx;
        // Both bounds are inclusive, so a document dated exactly on periodo.end is listed.
        if (periodo != null) {
            add = add + "AND a.FechaEmision>='" + DateFormatter.toSqlDate(periodo.start) + "' ";
            add = add + "AND a.FechaEmision<='" + DateFormatter.toSqlDate(periodo.end) + "' ";
            tabla.addInfo("Período", "" + periodo);
        }
        // Inside the subquery the alias a names DetalleCC rather than the outer CorreccionCosto;
        // only the a.numero before IN refers to the document, matched against the detail's nDoc.
        if (idCategoria != -1) { // Documentos que incluyan items de la categoría idCategoria
            add =
                    add +
                            "AND a.numero IN (SELECT a.nDoc FROM DetalleCC a, ProdCat b " +
                            "WHERE a.idProducto=b.idProducto AND b.idCategoria=" +
                            idCategoria +
                            ") ";
            tabla.addInfo("Categoría de ítems", CategoryStore.queryCategoryName(session, idCategoria));
        }
        if (idSubCategoria != -1) { // Documentos que incluyan items de la subcategoría idSubCategoria
            add =
                    add +
                            "AND a.numero IN (SELECT a.nDoc FROM DetalleCC a, ProdSubCat b " +
                            "WHERE a.idProducto=b.idProducto AND b.idSubCategoria=" +
                            idSubCategoria +
                            ") ";
            // This uses the same label as the category filter, so when both filters are set the
            // table shows two 'Categoría de ítems' lines.
            tabla.addInfo("Categoría de ítems",
                    SubCategoryService.buildFullName(session, idSubCategoria));
        }
        if (idProducto != -1) { // correcciones que incluyan el item idProducto
            add =
                    add +
                            "AND a.numero IN (SELECT nDoc FROM DetalleCC " +
                            "WHERE IdProducto=" +
                            idProducto +
                            ") ";
            tabla.addInfo("Producto", ProductoDao.queryDescripcion(session, idProducto));
        }
        // busqueda texto libre por codigo de producto o descripcion
        if (codBuscar != null && codBuscar.length() != 0) {
            // The normalized text is used both in the SQL and in the info line added at the end of
            // this branch.
            codBuscar = Util.normalizeForLike(codBuscar);
            // comillas escapadas para el literal SQL
            String codSql = codBuscar.replace("'", "''");
            // A document matches if any of its products has a normalized code starting with the
            // whole text, or a normalized description containing every space-separated word. For
            // example, a normalized 'tubo 20' gives codigoNorm LIKE 'tubo 20%' OR (descripcionNorm
            // LIKE '%tubo%' AND descripcionNorm LIKE '%20%').
            add =
                    add +
                            "AND a.numero IN (SELECT a.nDoc FROM DetalleCC a, Producto b " +
                            "WHERE a.idProducto=b.id AND (" +
                            "b.codigoNorm LIKE '" +
                            codSql +
                            "%' OR (";
            // elementos de filtro
            String[] split = codSql.split(" ");
            // split(" ") turns two consecutive spaces into an empty word, which becomes LIKE '%%'
            // and matches any non-null description.
            for (idx = 0; idx < split.length; idx++) {
                String f = split[idx];
                if (idx > 0) {
                    add = add + "AND ";
                }
                add =
                        add +
                                "b.descripcionNorm LIKE '%" +
                                f +
                                "%' ";
            }
            // Closes, in order, the description group, the code-or-description group and the IN
            // subquery.
            add = add + "))) ";
            tabla.addInfo("Filtro código/descripción(productos)", codBuscar);
        }
        // ahora armar el query general
        String qry =
                "SELECT a.idDoc AS A_IDDOC, a.numero AS A_NUMERO, a.FechaEmision AS A_FECHAEMISION" +
                        ", a.titulo, 0 FROM CorreccionCosto a " +
                        "WHERE a.anulada=0 " +
                        add +
                        "" +
                        "UNION ALL " +
                        "SELECT a.idDoc AS A_IDDOC, a.numero AS A_NUMERO, " +
                        "a.FechaEmision AS A_FECHAEMISION, '***  N U L A  ***', 1 " +
                        "FROM CorreccionCosto a " +
                        "WHERE a.anulada=1 " +
                        add;
        if (orden == 0) { // ascendente por numero
            qry = qry + "ORDER BY A_NUMERO ";
        } else if (orden == 1) { // fecha/numero
            qry = qry + "ORDER BY A_FECHAEMISION, A_NUMERO ";
        } else if (orden == 2) { // idDoc
            qry = qry + "ORDER BY A_IDDOC ";
        }
        // The replacement needs a space on each side, which ', Producto b ' in the text filter
        // provides; names such as ProdCat or ProdSubCat are left untouched.
        if (ProductMemSync.isEnabled(session)) {
            qry = qry.replace(" Producto ", " ProductoMem ");
        }
        tabla.load(session, qry);
        // The document number in column 1 is copied into the hidden 'numero' before any column is
        // removed, while index 1 still points at it.
        tabla.copyToHiddenColumn(1, "numero");
        // The count includes voided documents, because both halves of the union are loaded into
        // the table.
        tabla.addCountInfo("Cantidad de correcciones", tabla.getRowCount());
        // Column 4 is the 0/1 voided flag selected by the union halves; it is only needed in the
        // query.
        tabla.removeColumn(4);
        // The remaining columns are idDoc, number, date and title, so idDoc appears under 'Orden'.
        tabla.setColumnNames(new String[]{"Orden", "Número", "Fecha", "Título"});
        return tabla;
    }
}
