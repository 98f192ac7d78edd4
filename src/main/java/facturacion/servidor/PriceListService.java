/*
 * Maintains price lists (ListaPrecios), their per-product details (DetalleLP), margins by code
 * (MargenIniCodigo), remote access rows and customer special prices (PEC), and computes sale
 * prices from them. Each public method opens a scope on the DbSession with beginRead, beginWrite
 * or beginTx, checks a permission, does or delegates its work, closes the scope, and passes any
 * exception through DbHelper.wrapError. The static helpers open no scope of their own and run
 * inside the caller's. A detail's quienManda says whether its price follows a margin over cost, a
 * fixed price, or a factor over the same product in the list's base list; a list with idListaBase
 * above zero is derived from that base. Changes to a non-derived list are pushed to its derived
 * lists, the recalc helpers re-derive prices after cost, tax, rounding or source changes, and sale
 * pricing reads the last charged price, PEC, the special list and then the general list.
 */
package facturacion.servidor;

import facturacion.config.Configuracion;
import facturacion.ent.AccesoRemoto;
import facturacion.ent.Client;
import facturacion.ent.CompanySettings;
import facturacion.ent.CostoProveedor;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.FormatoValor;
import facturacion.ent.Impuesto;
import facturacion.ent.InfoImpuestosProducto;
import facturacion.ent.LineaDocumento;
import facturacion.ent.MargenCodigo;
import facturacion.ent.PonderamientoPxc;
import facturacion.ent.PriceList;
import facturacion.ent.Producto;
import facturacion.ent.RedondeoPrecios;
import facturacion.ent.ResumenTotales;
import facturacion.ent.TaxDocument;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import reutil.AppException;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.ExportRow;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.Util;

/**
 * Server-side operations on price lists: price-list maintenance, global,
 * partial and derived list details, customer-specific prices (PEC) and
 * price calculation for sale documents.
 */
public class PriceListService {

    /**
     * The class declares no fields, and every method receives the DbSession it works on. One
     * instance can therefore serve any number of calls, and calls on different sessions share
     * nothing through it.
     */
    public PriceListService() {
    }

    // Doubles single quotes so a text value can be placed inside an SQL literal
    static String escapeSql(Object valor) {
        // Each single quote is doubled so the text can sit inside a quoted SQL literal. Example:
        // O'Higgins becomes O''Higgins. A null value becomes the text null through String.valueOf.
        // Callers still add the surrounding quotes themselves, as saveExportableLists,
        // loadPriceListsForRut, insertPriceList and updatePriceList do.
        return String.valueOf(valor).replace("'", "''");
    }

    /**
     * Reads the text setting stored under tipoFactorLP. applyMarginToServices passes the result as
     * the factor type used for the margins of derived-list rows; the other methods get their
     * factor type from CodigoSecuencia.loadTipoFactorLP.
     */
    static String getListFactorType(DbSession ses) throws SQLException {
        return CodigoSecuencia.loadValorTexto(ses, "tipoFactorLP");
    }

    /**
     * Compares the stored tipo of the list with PriceList.TIPO_GLOBAL, one query per call.
     * assignListToClients makes the same test on a PriceList it has already loaded instead of
     * calling this.
     */
    static boolean isGlobalList(DbSession ses, int listaId)
            throws SQLException {
        return DbHelper.queryInt(ses, "SELECT tipo FROM ListaPrecios WHERE id=" + listaId) == PriceList.TIPO_GLOBAL;
    }

    /**
     * Counterpart of isGlobalList for PriceList.TIPO_PARCIAL, again one query per call against the
     * stored tipo.
     */
    static boolean isPartialList(DbSession ses, int listaId)
            throws SQLException {
        return DbHelper.queryInt(ses, "SELECT tipo FROM ListaPrecios WHERE id=" + listaId) == PriceList.TIPO_PARCIAL;
    }

    // List exportable price lists for external commerce
    public DataTable getExportableLists(DbSession ses)
            throws AppException {
        try {
            // The read scope is opened before the permission check, so a failed check is also
            // routed through wrapError in the catch block together with the session.
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);

            // 0.-) Consulta
            DataTable expListas = DbHelper.queryTable(ses, "SELECT id, nombre, codigoExt, mostrarPorcDescExt FROM ListaPrecios WHERE paraComExt=1 ORDER BY nombre");
            // Listo
            expListas.setColumnKey(0, "id");
            // Counting columns after the keyed id column, as the three headers below do, index 2
            // is mostrarPorcDescExt, so its stored 1 and 0 are shown as sí and no.
            expListas.mapValue(2, "1", "sí");
            expListas.mapValue(2, "0", "no");
            // Three headers for the three visible columns left after the id key: nombre, codigoExt
            // and mostrarPorcDescExt. The query returns only lists flagged paraComExt=1, sorted by
            // name.
            expListas.setHeaders(new String[]{"Lista Precios", "Código externo", "Exportar % desc"});

            DbHelper.endRead(ses);
            return expListas;
        } catch (Exception ex) {
            // Every exception, AppException from the permission check included, is handed to
            // DbHelper.wrapError with the session, and the result is thrown, so callers only ever
            // receive what wrapError builds.
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Saves which price lists are exported to external commerce
    static void saveExportableLists(DbSession ses, Vector listas)
            throws SQLException, AppException {
        // 0.-) Validaciones
        if (ExportRow.tieneListaRepetida(listas)) {
            // Repeated list ids and repeated external codes are both refused before anything is
            // written, so a failed validation leaves the current export flags and codes exactly as
            // they were.
            throw new AppException("Hay lista de precios indicada dos veces, favor corrija.");
        }
        if (ExportRow.tieneCodigoRepetido(listas)) {
            throw new AppException("Hay 2 códigos externos repetidos, favor corrija.");
        }

        // 1.-) Desmarco todas las listas
        DbHelper.executeUpdate(ses, "UPDATE ListaPrecios SET paraComExt=0, codigoExt=''");

        // 2.-) Marco las nuevas
        for (int i = 0; i < listas.size(); i++) {
            ExportRow fila = (ExportRow) listas.get(i);
            // Each row sets the flag, its escaped external code and mostrarPorcDescExt. The
            // clearing statement before the loop resets only paraComExt and codigoExt, so a list
            // left out of the vector loses its flag and code but keeps its previous
            // mostrarPorcDescExt value.
            int nuevos = DbHelper.executeUpdate(ses, "UPDATE ListaPrecios SET paraComExt=1, codigoExt='" + escapeSql(fila.codigo) + "', mostrarPorcDescExt=" + fila.mostrarPorc + " WHERE id=" + fila.listaId);
            // Zero rows updated means the row's listaId matches no list. The error then propagates
            // after every list's flags have already been cleared in this session, so it stops the
            // save instead of silently dropping that list.
            if (nuevos == 0) {
                throw AppException.errorInterno();
            }
        }
    }

    // Copy price details to another (partial) price list
    public void copyDetailsToList(DbSession ses, int idListaOrigen, int idListaDestino, Vector ids, boolean copiarPrecios, boolean copiarPorcMaxDescuento, boolean copiarQuienManda)
            throws AppException {
        try {
            // 0.-) Inicio escritura
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);

            // 0.5.-) Verifica que exista la Lista Origen
            PriceList listaOrigen = loadPriceListById(ses, idListaOrigen, false);
            // Both lists are loaded without details because the checks below only need tipo and
            // idListaBase. A missing origin and a missing destination get different messages so
            // the user knows which one disappeared.
            if (listaOrigen == null) {
                throw new AppException("YA NO EXISTE La Lista de Precios de Origen");
            }

            // 1.-) Verifica que exista la Lista Destino y sea del tipo correcto
            PriceList listaDestino = loadPriceListById(ses, idListaDestino, false);
            if (listaDestino == null) {
                throw new AppException("YA NO EXISTE La Lista de Precios de Destino");
            }
            // Only partial lists accept copied rows here, because new detail rows may be inserted
            // below; copyPricesToList, which only updates rows, has no such restriction.
            if (listaDestino.tipo != PriceList.TIPO_PARCIAL) {
                throw new AppException("La Lista de Precios de Destino NO ES PARCIAL.");
            }

            // 1.5.-) trato lista origen derivada
            if (listaOrigen.idListaBase > 0) {
                // A derived origin may only feed a derived destination sharing its base list,
                // because its factorListaBase values are ratios over that base. A non-derived
                // origin may feed any partial destination; when that destination is derived, its
                // factor is recomputed below against the destination's base list.
                if (listaDestino.idListaBase == 0) {
                    throw new AppException("No se soporta copiar productos de una lista derivada a una lista no derivada");
                }
                if (listaOrigen.idListaBase != listaDestino.idListaBase) {
                    throw new AppException("No se soporta copiar productos entre listas derivadas a menos que tengan la misma lista base");
                }
            }

            // 2.-) Copia los detalles
            int nDec = CodigoSecuencia.loadNDecPreciosCalculados(ses);
            for (int i = 0; i < ids.size(); i++) {
                int idProd = ((Integer) ids.get(i)).intValue();
                // A missing origin detail aborts the whole copy, including rows already written
                // earlier in this loop, and asks the user to start over. Each product id in the
                // vector must still have a row in the origin list.
                FormatoValor detOrigen = loadDetail(ses, idListaOrigen, idProd);
                if (detOrigen == null) {
                    throw new AppException("YA NO EXISTE un detalle seleccionado. Por favor repita la operación desde el principio.");
                }

                // Verifica si el producto ya existe en la Lista de Destino
                if (DbHelper.exists(ses, "SELECT idProducto FROM DetalleLP WHERE idListaPrecios=" + idListaDestino + " AND idProducto=" + idProd)) {
                    // Actualizo lo que corresponda
                    if (copiarPrecios) {
                        // A derived destination gets costoAdic and valorAdic zeroed before
                        // copying. When the origin is not derived, factorListaBase is replaced by
                        // the ratio of the origin's net price to the net price of the same product
                        // in the destination's base list, which must hold it.
                        if (listaDestino.idListaBase > 0) {
                            detOrigen.costoAdic = BigDecimal.ZERO;
                            detOrigen.valorAdic = BigDecimal.ZERO;

                            // Si origen no es derivada
                            if (listaOrigen.idListaBase == 0) {
                                // detalle de la lista base del destino
                                FormatoValor detBaseDestino = loadDetail(ses, listaDestino.idListaBase, detOrigen.idProducto);
                                // calcularMargen in mode M over the base net price yields a
                                // percentage, which is turned into a factor by dividing by 100 and
                                // adding 1: if it returns 20, the factor is 20/100 + 1 = 1.200000,
                                // kept at 6 decimals with HALF_UP.
                                detOrigen.factorListaBase = PriceList.calcularMargen(detOrigen.precioNEX, detBaseDestino.precioNEX, "M", BigDecimal.ZERO, BigDecimal.ZERO, nDec).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP).add(BigDecimal.ONE);
                            }
                        }
                        // The four UPDATE variants differ only in whether QuienManda and
                        // porcMaxDescuento are copied; prices, margin, costoAdic, valorAdic and
                        // factorListaBase are copied in all four once copiarPrecios is set. With
                        // copiarPrecios false an existing destination row is left untouched.
                        if (copiarPorcMaxDescuento && copiarQuienManda) {
                            DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET precioNEX=" + detOrigen.precioNEX + ", precioBruto=" + detOrigen.precioBruto + ", Margen=" + detOrigen.margen + ", QuienManda=" + detOrigen.quienManda + ", porcMaxDescuento=" + detOrigen.porcMaxDescuento + ", costoAdic=" + detOrigen.costoAdic + ", valorAdic=" + detOrigen.valorAdic + ", factorListaBase=" + detOrigen.factorListaBase + " WHERE idListaPrecios=" + idListaDestino + " AND idProducto=" + idProd);
                        } else if (copiarPorcMaxDescuento) {
                            DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET precioNEX=" + detOrigen.precioNEX + ", precioBruto=" + detOrigen.precioBruto + ", Margen=" + detOrigen.margen + ", porcMaxDescuento=" + detOrigen.porcMaxDescuento + ", costoAdic=" + detOrigen.costoAdic + ", valorAdic=" + detOrigen.valorAdic + ", factorListaBase=" + detOrigen.factorListaBase + " WHERE idListaPrecios=" + idListaDestino + " AND idProducto=" + idProd);
                        } else if (copiarQuienManda) {
                            DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET precioNEX=" + detOrigen.precioNEX + ", precioBruto=" + detOrigen.precioBruto + ", Margen=" + detOrigen.margen + ", QuienManda=" + detOrigen.quienManda + ", costoAdic=" + detOrigen.costoAdic + ", valorAdic=" + detOrigen.valorAdic + ", factorListaBase=" + detOrigen.factorListaBase + " WHERE idListaPrecios=" + idListaDestino + " AND idProducto=" + idProd);
                        } else {
                            DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET precioNEX=" + detOrigen.precioNEX + ", precioBruto=" + detOrigen.precioBruto + ", Margen=" + detOrigen.margen + ", costoAdic=" + detOrigen.costoAdic + ", valorAdic=" + detOrigen.valorAdic + ", factorListaBase=" + detOrigen.factorListaBase + " WHERE idListaPrecios=" + idListaDestino + " AND idProducto=" + idProd);
                        }
                    }
                } else {
                    // Agrega el producto con los datos de la lista de origen
                    detOrigen = detOrigen.copiar();
                    // The copy is retargeted to the destination list with the next free nItem of
                    // that list. costoAdic and valorAdic are zeroed here even for non-derived
                    // destinations, and insertDetail does not write those two columns.
                    detOrigen.idLista = idListaDestino;
                    detOrigen.nItem = DbHelper.nextItem(ses, "DetalleLP", "nItem", "WHERE IdListaPrecios=" + detOrigen.idLista);
                    detOrigen.costoAdic = BigDecimal.ZERO;
                    detOrigen.valorAdic = BigDecimal.ZERO;

                    if (listaDestino.idListaBase > 0) {
                        // Si origen no es derivada
                        if (listaOrigen.idListaBase == 0) {
                            // detalle de la lista base del destino
                            FormatoValor detBaseDestino = loadDetail(ses, listaDestino.idListaBase, detOrigen.idProducto);
                            detOrigen.factorListaBase = PriceList.calcularMargen(detOrigen.precioNEX, detBaseDestino.precioNEX, "M", BigDecimal.ZERO, BigDecimal.ZERO, nDec).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP).add(BigDecimal.ONE);
                        }
                    }

                    // insertDetail also sets precioNEXFinal and precioBrutoFinal equal to the
                    // copied prices. The origin's enOferta and extra discount are not carried
                    // over, because readDetail never reads them into the FormatoValor.
                    insertDetail(ses, detOrigen);
                }
            }


            // 3.-) Fin escritura
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Copy prices to another price list (without adding details)
    public void copyPricesToList(DbSession ses, int idListaOrigen, int idListaDestino, Vector ids, boolean copiarPorcMaxDescuento, boolean copiarQuienManda)
            throws AppException {
        try {
            // 0.-) Inicio escritura
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);

            // 0.5.-) Verifica que exista la Lista Origen
            PriceList listaOrigen = loadPriceListById(ses, idListaOrigen, false);
            if (listaOrigen == null) {
                throw new AppException("YA NO EXISTE La Lista de Precios de Origen");
            }

            // 1.-) Verifica que exista la Lista Destino
            PriceList listaDestino = loadPriceListById(ses, idListaDestino, false);
            // Unlike copyDetailsToList, the destination may be of any tipo. Products missing from
            // the destination are not added: the UPDATE simply matches no row and nothing signals
            // it.
            if (listaDestino == null) {
                throw new AppException("YA NO EXISTE La Lista de Precios de Destino");
            }

            // 1.5.-) trato lista origen derivada
            if (listaOrigen.idListaBase > 0) {
                if (listaDestino.idListaBase == 0) {
                    throw new AppException("No se soporta copiar precios de una lista derivada a una lista no derivada");
                }
                if (listaOrigen.idListaBase != listaDestino.idListaBase) {
                    throw new AppException("No se soporta copiar precios entre listas derivadas a menos que tengan la misma lista base");
                }
            }

            // 2.-) Copia los precios
            int nDec = CodigoSecuencia.loadNDecPreciosCalculados(ses);
            for (int i = 0; i < ids.size(); i++) {
                int idProd = ((Integer) ids.get(i)).intValue();
                FormatoValor detOrigen = loadDetail(ses, idListaOrigen, idProd);
                if (detOrigen == null) {
                    throw new AppException("YA NO EXISTE un detalle seleccionado. Por favor repita la operación desde el principio.");
                }

                // Same handling of a derived destination as in copyDetailsToList: the extra cost
                // and extra value are zeroed and, for a non-derived origin, the factor is rebuilt
                // over the destination's base list net price, which must exist for each product.
                if (listaDestino.idListaBase > 0) {
                    detOrigen.costoAdic = BigDecimal.ZERO;
                    detOrigen.valorAdic = BigDecimal.ZERO;

                    // Si origen no es derivada
                    if (listaOrigen.idListaBase == 0) {
                        // detalle de la lista base del destino
                        FormatoValor detBaseDestino = loadDetail(ses, listaDestino.idListaBase, detOrigen.idProducto);
                        detOrigen.factorListaBase = PriceList.calcularMargen(detOrigen.precioNEX, detBaseDestino.precioNEX, "M", BigDecimal.ZERO, BigDecimal.ZERO, nDec).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP).add(BigDecimal.ONE);
                    }
                }
                // Four UPDATE variants, chosen by the two flags, decide whether QuienManda and
                // porcMaxDescuento are copied; the prices, margin, extras and factor are copied in
                // every variant.
                if (copiarPorcMaxDescuento && copiarQuienManda) {
                    DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET precioNEX=" + detOrigen.precioNEX + ", precioBruto=" + detOrigen.precioBruto + ", Margen=" + detOrigen.margen + ", QuienManda=" + detOrigen.quienManda + ", porcMaxDescuento=" + detOrigen.porcMaxDescuento + ", costoAdic=" + detOrigen.costoAdic + ", valorAdic=" + detOrigen.valorAdic + ", factorListaBase=" + detOrigen.factorListaBase + " WHERE idListaPrecios=" + idListaDestino + " AND idProducto=" + idProd);
                } else if (copiarPorcMaxDescuento) {
                    DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET precioNEX=" + detOrigen.precioNEX + ", precioBruto=" + detOrigen.precioBruto + ", Margen=" + detOrigen.margen + ", porcMaxDescuento=" + detOrigen.porcMaxDescuento + ", costoAdic=" + detOrigen.costoAdic + ", valorAdic=" + detOrigen.valorAdic + ", factorListaBase=" + detOrigen.factorListaBase + " WHERE idListaPrecios=" + idListaDestino + " AND idProducto=" + idProd);
                } else if (copiarQuienManda) {
                    DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET precioNEX=" + detOrigen.precioNEX + ", precioBruto=" + detOrigen.precioBruto + ", Margen=" + detOrigen.margen + ", QuienManda=" + detOrigen.quienManda + ", costoAdic=" + detOrigen.costoAdic + ", valorAdic=" + detOrigen.valorAdic + ", factorListaBase=" + detOrigen.factorListaBase + " WHERE idListaPrecios=" + idListaDestino + " AND idProducto=" + idProd);
                } else {
                    DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET precioNEX=" + detOrigen.precioNEX + ", precioBruto=" + detOrigen.precioBruto + ", Margen=" + detOrigen.margen + ", costoAdic=" + detOrigen.costoAdic + ", valorAdic=" + detOrigen.valorAdic + ", factorListaBase=" + detOrigen.factorListaBase + " WHERE idListaPrecios=" + idListaDestino + " AND idProducto=" + idProd);
                }
            }

            // 3.-) Fin escritura
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Set the price source (margin / net price / factor) for selected details
    public void setDetailsSource(DbSession ses, Vector ids, int idLista, int opcion)
            throws AppException {
        try {
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);

            // 0.-)validacion
            if (opcion != PriceList.QUIEN_MARGEN && opcion != PriceList.QUIEN_PRECIO && opcion != PriceList.QUIEN_FACTOR) {
                throw new AppException("Información incorrecta");
            }

            // A factor source needs a base list. getBaseListId returns -1 for a non-derived list,
            // and that case is reported as an internal error before any row changes.
            if (opcion == PriceList.QUIEN_FACTOR && getBaseListId(ses, idLista) == -1) {
                throw AppException.errorInterno();
            }

            // 1.-) Aplica a cada uno
            applyDetailsSource(ses, ids, idLista, opcion);

            // 3.-) Fin escritura
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Stores the new source on each listed detail, then reprices: margin-driven rows through
     * recalcPricesForListProducts and factor-driven rows through recalcPricesForProducts, while a
     * price source keeps the stored prices. Under 50 ids each product is repriced right after its
     * update; from 50 up one pass over the whole list runs after the loop. Example: 10 ids give 10
     * single-product passes, 60 ids give one full-list pass.
     */
    static void applyDetailsSource(DbSession ses, Vector ids, int idLista, int opcion)
            throws SQLException {
        for (int i = 0; i < ids.size(); i++) {
            int idProd = ((Integer) ids.get(i)).intValue();
            DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET QuienManda=" + opcion + " WHERE idListaPrecios=" + idLista + " AND idProducto=" + idProd);
            if (opcion == PriceList.QUIEN_MARGEN && ids.size() < 50) {
                recalcPricesForListProducts(ses, idLista, Util.toVector(idProd));
            }
            if (opcion == PriceList.QUIEN_FACTOR && ids.size() < 50) {
                recalcPricesForProducts(ses, idLista, Util.toVector(idProd));
            }
        }
        // Con muchos productos se recalcula la lista completa una sola vez
        if (opcion == PriceList.QUIEN_MARGEN && ids.size() >= 50) {
            recalcPricesForListProducts(ses, idLista, null);
        }
        if (opcion == PriceList.QUIEN_FACTOR && ids.size() >= 50) {
            recalcPricesForProducts(ses, idLista, null);
        }
    }

    // Marks products as on offer
    public void setProductsOnOffer(DbSession ses, int idLista, Vector ids)
            throws AppException {
        try {
            // 0.-) Inicio
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);

            int idProducto;
            for (int i = 0; i < ids.size(); i++) {
                idProducto = ((Integer) ids.get(i)).intValue();
                // Marks the row in this list. The next statement extends the mark to factor-driven
                // rows of lists whose idListaBase is this list; rows there with a margin or price
                // source keep their own enOferta, and lists based on those derived lists are not
                // reached.
                DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET enOferta=1 WHERE idProducto=" + idProducto + " AND idListaPrecios=" + idLista);
                // incluyo las listas derivadas de esta cuyo precio manda el factor
                DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET enOferta=1 WHERE idProducto=" + idProducto + " AND quienManda=" + PriceList.QUIEN_FACTOR + "" + " AND idListaPrecios IN (SELECT id FROM ListaPrecios WHERE idListaBase=" + idLista + ")");
            }

            // z.-) Fin
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Removes the offer mark from products
    public void clearProductsOnOffer(DbSession ses, int idLista, Vector ids)
            throws AppException {
        try {
            // 0.-) Inicio
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);

            int idProducto;
            for (int i = 0; i < ids.size(); i++) {
                idProducto = ((Integer) ids.get(i)).intValue();
                // Mirror of setProductsOnOffer: clears enOferta here and on the factor-driven rows
                // of lists based directly on this one, leaving rows driven by margin or price
                // unchanged.
                DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET enOferta=0 WHERE idProducto=" + idProducto + " AND idListaPrecios=" + idLista);
                // incluyo las listas derivadas de esta cuyo precio manda el factor
                DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET enOferta=0 WHERE idProducto=" + idProducto + " AND quienManda=" + PriceList.QUIEN_FACTOR + "" + " AND idListaPrecios IN (SELECT id FROM ListaPrecios WHERE idListaBase=" + idLista + ")");
            }

            // z.-) Fin
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Table of the special prices of a customer
    static DataTable getClientPriceTable(DbSession ses, int idCliente)
            throws SQLException {
        DataTable tPEC = new DataTable("");

        tPEC.fill(ses, "SELECT b.id, b.tipo, b.codigo, b.descripcion, a.precioNEX, a.precioBruto " + "FROM PEC a, Producto b WHERE a.idProducto=b.id AND a.idCliente=" + idCliente + " " + "ORDER BY b.descripcion");
        // Columns 0 and 1, product id and tipo, become keyed columns, leaving codigo, descripcion,
        // precioNEX and precioBruto for the four headers. The indexes 2 and 3 formatted as money
        // count after the keys and so point at the two prices.
        tPEC.setColumnKey(1, "tipo");
        tPEC.setColumnKey(0, "idProducto");
        tPEC.setHeaders(new String[]{"Código", "Descripción", "$ s/IVA", "$ c/IVA"});
        tPEC.setColumnFormat(2, DataTable.FORMATO_DINERO);
        tPEC.setColumnFormat(3, DataTable.FORMATO_DINERO);
        tPEC.setNumericColumns(new int[]{2, 3});
        return tPEC;
    }

    // Adds a special price of a customer
    public void addClientPrice(DbSession ses, int idCliente, int idProducto, BigDecimal precio, BigDecimal precioIVA)
            throws AppException {
        try {
            // 0.-) Inicia transaccion
            DbHelper.beginTx(ses);
            Permisos.verificarPermiso(ses, 0);

            // Only items whose tipo passes Producto.esProductoOServicio can get a PEC. A missing
            // product and an item of another tipo produce the same message.
            Producto prod = ProductoDao.readProducto(ses, idProducto);
            if (prod == null || !Producto.esProductoOServicio(prod.tipo)) {
                throw new AppException("YA NO EXISTE el producto indicado.");
            }

            // An existing customer and product pair is refused here; updateClientPrice is the path
            // for changing its prices.
            if (DbHelper.exists(ses, "SELECT * FROM PEC WHERE idCliente=" + idCliente + " AND idProducto=" + idProducto)) {
                throw new AppException("El producto YA ESTÁ AGREGADO a la Lista. Puede MODIFICAR");
            }

            // Verifico para el caso EXENTO
            // si no son iguales, me manda error
            if (prod.impuestos.exento == 1 && precio.compareTo(precioIVA) != 0) {
                // For exempt products both prices must be equal, and they are stored as received
                // without any tax recalculation.
                throw new AppException("No puede dar distinto precio neto y bruto para" + "\nun producto que es EXENTO.");
            }
            // Verifico para el caso AFECTO
            if (prod.impuestos.exento == 0) {
                int tipoCalculo = CodigoSecuencia.loadTipoPrecios(ses);
                // For taxed products the pair must differ unless the net price is below 5: 4 and 4
                // passes, 5 and 5 is rejected.
                if (precio.compareTo(precioIVA) == 0 && precio.compareTo(new BigDecimal(5)) >= 0) {
                    throw new AppException("No puede dar el mismo precio neto y bruto para" + "\nun producto AFECTO A IVA.");
                }

                // Recalculo el precio que no manda
                BigDecimal porc = new BigDecimal(100).add(CodigoSecuencia.loadPorcIva(ses));
                // porc is 100 plus the IVA percentage, plus the first additional tax when that
                // feature is on and the product has one. Example: IVA 19 and a tax of 10 give 129.
                if (Configuracion.usaImpuestoAdicional && prod.impuestos.impuestos.size() > 0) {
                    porc = porc.add(((Impuesto) prod.impuestos.impuestos.get(0)).porcentaje);
                }
                // Only one of the two prices is kept as given, chosen by the company calculation
                // mode: from net, 1000 × 129 / 100 = 1290 gross; from gross, 1290 × 100 / 129 =
                // 1000 net. Division keeps 6 decimals with rounding mode 4 (HALF_UP) before
                // Util.normalize; any other mode stores both values as received.
                if (tipoCalculo == DocumentType.CALC_DESDE_NETO) {
                    precioIVA = Util.normalize(precio.multiply(porc).divide(new BigDecimal(100), 6, 4));
                } else if (tipoCalculo == DocumentType.CALC_DESDE_BRUTO) {
                    precio = Util.normalize(precioIVA.multiply(new BigDecimal(100)).divide(porc, 6, 4));
                }
            }

            // The insert stores the pair as left by the checks above, with the non-driving side
            // possibly recalculated from the driving one.
            DbHelper.executeUpdate(ses, "INSERT INTO PEC (idCliente, idProducto, precioNEX, precioBruto) " + "VALUES (" + idCliente + ", " + idProducto + ", " + precio + ", " + precioIVA + ")");

            // 2.-) Finaliza la transaccion
            DbHelper.endRead(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Updates a special price of a customer
    public void updateClientPrice(DbSession ses, int idCliente, int idProducto, BigDecimal precio, BigDecimal precioIVA)
            throws AppException {
        try {
            // 0.-) Inicia transaccion
            DbHelper.beginTx(ses);
            Permisos.verificarPermiso(ses, 0);

            Producto prod = ProductoDao.readProducto(ses, idProducto);
            if (prod == null || !Producto.esProductoOServicio(prod.tipo)) {
                throw new AppException("YA NO EXISTE el producto indicado.");
            }

            // The pair must already exist, otherwise the UPDATE below would match zero rows and
            // the change would be lost without any message.
            if (!DbHelper.exists(ses, "SELECT * FROM PEC WHERE idCliente=" + idCliente + " AND idProducto=" + idProducto)) {
                throw new AppException("El producto NO ESTÁ AGREGADO a la Lista. Agréguelo de nuevo.");
            }

            // Verifico para el caso EXENTO
            // si no son iguales, me manda error
            if (prod.impuestos.exento == 1 && precio.compareTo(precioIVA) != 0) {
                throw new AppException("No puede dar distinto precio neto y bruto para" + "\nun producto que es EXENTO.");
            }
            // Verifico para el caso AFECTO
            if (prod.impuestos.exento == 0) {
                // Same validation and recalculation as addClientPrice: equal prices only below 5,
                // and the non-driving side rebuilt from 100 plus IVA plus, when enabled, the first
                // additional tax.
                int tipoCalculo = CodigoSecuencia.loadTipoPrecios(ses);
                if (precio.compareTo(precioIVA) == 0 && precio.compareTo(new BigDecimal(5)) >= 0) {
                    throw new AppException("No puede dar el mismo precio neto y bruto para" + "\nun producto AFECTO A IVA.");
                }

                // Recalculo el precio que no manda
                BigDecimal porc = new BigDecimal(100).add(CodigoSecuencia.loadPorcIva(ses));
                if (Configuracion.usaImpuestoAdicional && prod.impuestos.impuestos.size() > 0) {
                    porc = porc.add(((Impuesto) prod.impuestos.impuestos.get(0)).porcentaje);
                }
                if (tipoCalculo == DocumentType.CALC_DESDE_NETO) {
                    precioIVA = Util.normalize(precio.multiply(porc).divide(new BigDecimal(100), 6, 4));
                } else if (tipoCalculo == DocumentType.CALC_DESDE_BRUTO) {
                    precio = Util.normalize(precioIVA.multiply(new BigDecimal(100)).divide(porc, 6, 4));
                }
            }

            DbHelper.executeUpdate(ses, "UPDATE PEC SET precioNEX=" + precio + "," + "precioBruto=" + precioIVA + " " + "WHERE idCliente=" + idCliente + " AND idProducto=" + idProducto);

            // 2.-) Finaliza la transaccion
            DbHelper.endRead(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Removes a special price of a customer
    public void removeClientPrice(DbSession ses, int idCliente, int idProducto)
            throws AppException {
        try {
            // 0.-) Inicia transaccion
            DbHelper.beginTx(ses);
            Permisos.verificarPermiso(ses, 0);

            // Deleting a pair that does not exist affects no rows and is not reported as an error.
            DbHelper.executeUpdate(ses, "DELETE FROM PEC WHERE idCliente=" + idCliente + " AND idProducto=" + idProducto);

            // 2.-) Finaliza la transaccion
            DbHelper.endRead(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Get all price lists
    public Vector getAllPriceLists(DbSession ses)
            throws AppException {
        try {
            // 0.-) Inicia transaccion
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);

            // 1.-) Consulta
            Vector listas = loadAllPriceLists(ses);

            // 2.-) Finaliza la transaccion
            DbHelper.endRead(ses);
            return listas;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Reads every list header ordered by name, without details, porDefecto or margins by code.
     * addProductToAllLists loads the margins by code separately for the non-derived lists that
     * need them.
     */
    static Vector loadAllPriceLists(DbSession ses)
            throws SQLException {
        Vector listas = new Vector();
        Statement stmt = DbHelper.createStatement(ses);
        ResultSet rs = stmt.executeQuery("SELECT * FROM ListaPrecios ORDER BY Nombre");
        while (rs.next()) {
            PriceList lista = new PriceList();
            lista.id = rs.getInt("Id");
            lista.nombre = rs.getString("Nombre");
            lista.tipo = rs.getInt("Tipo");
            lista.margenInicial = rs.getBigDecimal("MargenInicial");
            lista.margenInicialServicios = rs.getBigDecimal("MargenInicialServicios");
            lista.porcMaxDescuentoInicial = rs.getBigDecimal("porcMaxDescuentoInicial");
            lista.enFichas = rs.getInt("EnFichas");
            lista.redondearPreciosNEX = rs.getInt("redondearPreciosNEX");
            lista.redondearPreciosBrutos = rs.getInt("redondearPreciosBrutos");
            lista.quienMandaInicial = rs.getInt("quienMandaInicial");
            lista.idListaBase = rs.getInt("idListaBase");
            lista.factorListaBase = rs.getBigDecimal("factorListaBase");
            // factorListaBaseS is the factor a derived list applies to items whose tipo is not 0,
            // as insertDerivedDetails and createListDetails show; factorListaBase applies to
            // products.
            lista.factorListaBaseS = rs.getBigDecimal("factorListaBaseS"); lista.valorAdicInicial = rs.getBigDecimal("valorAdicInicial");
            listas.add(lista);
        }
        stmt.close();
        return listas;
    }

    // Get the price lists allowed for another company (by RUT)
    public Vector getPriceListsForRut(DbSession ses, String rut)
            throws AppException {
        try {
            // 0.-) Inicia transaccion
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);

            // 1.-) Consulta
            Vector listas = loadPriceListsForRut(ses, Util.normalizeRut(rut));

            // 2.-) Finaliza la transaccion
            DbHelper.endRead(ses);
            return listas;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Returns the lists reachable by another company through AccesoRemotoLP, matched by its rut,
     * which getPriceListsForRut normalizes and this method escapes into the literal. Fewer header
     * fields are read than in loadAllPriceLists: quienMandaInicial, factorListaBaseS and
     * valorAdicInicial are not read.
     */
    static Vector loadPriceListsForRut(DbSession ses, String rut)
            throws SQLException {
        Vector listas = new Vector();
        Statement stmt = DbHelper.createStatement(ses);
        ResultSet rs = stmt.executeQuery("SELECT * FROM ListaPrecios WHERE id IN " + "(SELECT a.idListaPrecios FROM AccesoRemotoLP a, OtraEmpresa b " + "WHERE a.idOtraEmpresa=b.id AND b.rut='" + escapeSql(rut) + "') ORDER BY Nombre");
        while (rs.next()) {
            PriceList lista = new PriceList();
            lista.id = rs.getInt("Id");
            lista.nombre = rs.getString("Nombre");
            lista.tipo = rs.getInt("Tipo");
            lista.margenInicial = rs.getBigDecimal("MargenInicial");
            lista.margenInicialServicios = rs.getBigDecimal("MargenInicialServicios");
            lista.porcMaxDescuentoInicial = rs.getBigDecimal("porcMaxDescuentoInicial");
            lista.enFichas = rs.getInt("EnFichas");
            lista.redondearPreciosNEX = rs.getInt("redondearPreciosNEX");
            lista.redondearPreciosBrutos = rs.getInt("redondearPreciosBrutos");
            lista.idListaBase = rs.getInt("idListaBase");
            lista.factorListaBase = rs.getBigDecimal("factorListaBase");
            listas.add(lista);
        }
        stmt.close();
        return listas;
    }

    // Get the default price list
    public PriceList getDefaultPriceList(DbSession ses, boolean conDetalles)
            throws AppException {
        try {
            // 0.-) inicia read
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);

            // getDefaultListId picks the list flagged porDefecto, which setDefaultLists assigns as
            // the invoice default; details are loaded only when conDetalles is set.
            PriceList lista = loadPriceListById(ses, getDefaultListId(ses), conDetalles);

            // 2.-) Finaliza el read
            DbHelper.endRead(ses);
            return lista;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Get a price list by ID
    public PriceList getPriceListById(DbSession ses, int idLista, boolean conDetalles)
            throws AppException {
        try {
            // 0.-) inicia read
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);

            PriceList lista = loadPriceListById(ses, idLista, conDetalles);

            // 2.-) Finaliza el read
            DbHelper.endRead(ses);
            return lista;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Returns null when no list has that id. Otherwise the header is read in full; with
     * conDetalles the DetalleLP rows follow ordered by idProducto through readDetail, and in every
     * found case the margins by code are attached through a separate statement after the first one
     * closes.
     */
    static PriceList loadPriceListById(DbSession ses, int idLista, boolean conDetalles)
            throws SQLException {
        Statement stmt = DbHelper.createStatement(ses);
        ResultSet rs = stmt.executeQuery("SELECT * FROM ListaPrecios WHERE Id=" + idLista);
        if (!rs.next()) {
            stmt.close();
            return null;
        }

        PriceList lista = new PriceList();
        lista.id = idLista;
        lista.nombre = rs.getString("Nombre");
        lista.tipo = rs.getInt("Tipo");
        lista.enFichas = rs.getInt("EnFichas");
        lista.porDefecto = rs.getInt("PorDefecto");
        lista.margenInicial = rs.getBigDecimal("MargenInicial");
        lista.margenInicialServicios = rs.getBigDecimal("MargenInicialServicios");
        lista.margenRefCRInicial = rs.getBigDecimal("margenReferenciaCRInicial");
        lista.margenMinCRInicial = rs.getBigDecimal("margenMinCRInicial");
        lista.margenMaxCRInicial = rs.getBigDecimal("margenMaxCRInicial");
        lista.idListaBase = rs.getInt("idListaBase");
        lista.factorListaBase = rs.getBigDecimal("factorListaBase");
        lista.factorListaBaseS = rs.getBigDecimal("factorListaBaseS");
        lista.porcMaxDescuentoInicial = rs.getBigDecimal("porcMaxDescuentoInicial");
        lista.redondearPreciosNEX = rs.getInt("redondearPreciosNEX");
        lista.redondearPreciosBrutos = rs.getInt("redondearPreciosBrutos");
        lista.redondearPondPXC = rs.getInt("redondearPondPXC");
        lista.quienMandaInicial = rs.getInt("quienMandaInicial");
        lista.valorAdicInicial = rs.getBigDecimal("valorAdicInicial");
        lista.permitePondPXC = rs.getInt("permitePondPXC");
        rs.close();

        // Segun opcion
        if (conDetalles) {
            // The same Statement is reused once the header ResultSet is closed, so the detail
            // query must run before stmt.close below.
            ResultSet rsDet = stmt.executeQuery("SELECT * FROM DetalleLP WHERE IdListaPrecios=" + idLista + " ORDER BY idProducto");
            while (rsDet.next()) {
                FormatoValor det = readDetail(rsDet);
                lista.detalles.add(det);
            }
            rsDet.close();
        }
        stmt.close();

        // Leo los Margenes x Codigo
        lista.margenesCodigo = getMarginCodes(ses, idLista);
        return lista;
    }

    // Add a product (or service) to a partial price list
    public FormatoValor addProductToList(DbSession ses, int idLista, int idProducto)
            throws AppException {
        try {
            // 1.-) Inicia transaccion
            DbHelper.beginTx(ses);
            Permisos.verificarPermiso(ses, 0);

            // 2.-) Verifica que exista la lista y sea la correcta
            PriceList lista = loadPriceListById(ses, idLista, false);
            if (lista == null) {
                throw new AppException("La Lista de Precios YA NO EXISTE");
            }
            // Only partial, non-derived lists take single products here; global lists are filled
            // with every product by createListDetails, and derived lists are refused just below.
            if (lista.tipo != PriceList.TIPO_PARCIAL) {
                throw new AppException("La Lista de Precios Parcial YA NO EXISTE");
            }

            if (lista.idListaBase > 0) {
                throw new AppException("No puede agregar productos a una lista derivada");
            }

            // Verifica que el producto o servicio no exista ya en el detalle
            if (DbHelper.exists(ses, "SELECT idProducto FROM DetalleLP WHERE IdListaPrecios=" + idLista + " AND IdProducto=" + idProducto)) {
                throw new AppException("El producto o servicio YA ESTÁ AGREGADO a la Lista.");
            }

            // Lee el precio de costo/precio normal del producto
            Statement stmt = DbHelper.createStatement(ses);
            // Only tipo 0 (products) and tipo 4 (services) are accepted; a product of any other
            // tipo is reported as missing.
            ResultSet rs = stmt.executeQuery("" + "SELECT a.costoNEX, a.costoBruto, a.tipo, a.precioNEX, a.precioBruto " + "FROM Producto a WHERE a.id=" + idProducto + " AND " + "(a.tipo=0 OR a.tipo=" + 4 + ")");

            if (!rs.next()) {
                stmt.close();
                throw new AppException("YA NO EXISTE el producto referenciado.");
            }

            // Leo los valores
            int nDec = CodigoSecuencia.loadNDecPreciosCalculados(ses);
            BigDecimal costoNEX = rs.getBigDecimal("costoNEX");
            BigDecimal costoBruto = rs.getBigDecimal("costoBruto");
            BigDecimal precioNEX = rs.getBigDecimal("precioNEX");
            BigDecimal precioBruto = rs.getBigDecimal("precioBruto");
            int tipoProd = rs.getInt("tipo");
            stmt.close();

            // Agrego el detalle con el precio por defecto
            FormatoValor det = new FormatoValor();
            det.idLista = idLista;
            det.nItem = DbHelper.nextItem(ses, "DetalleLP", "nItem", "WHERE IdListaPrecios=" + idLista);
            det.idProducto = idProducto;
            // The new row starts with the list's initial maximum discount and initial source, so
            // its later repricing follows the list's defaults.
            det.porcMaxDescuento = lista.porcMaxDescuentoInicial;
            det.quienManda = lista.quienMandaInicial;

            // Si se redondea el precio lo hago
            Vector redondeos = null;
            // Rounding tables are loaded only when the list rounds at least one of its two prices;
            // otherwise null is passed together with false flags.
            if (lista.redondearPreciosNEX + lista.redondearPreciosBrutos != 0) {
                redondeos = RoundingDao.queryRoundings(ses);
            }
            // Ahora calculo y actualizo los precios
            if (tipoProd == 0) {
                // Leo la info
                String tipoFactor = CodigoSecuencia.loadTipoFactorLP(ses);
                // Set initial margin
                det.margen = lista.margenInicial;
                // Products are priced from cost, net from costoNEX and gross from costoBruto, with
                // the list's initial margin under the configured factor type; each side is rounded
                // only if its own list flag is set.
                det.precioNEX = PriceList.calcularPrecio(costoNEX, det.margen, tipoFactor, det.costoAdic, det.valorAdic, nDec, redondeos, lista.redondearPreciosNEX == 1);
                det.precioBruto = PriceList.calcularPrecio(costoBruto, det.margen, tipoFactor, det.costoAdic, det.valorAdic, nDec, redondeos, lista.redondearPreciosBrutos == 1);
            } else {
                // Services take margenInicialServicios as a percentage over their own catalogue
                // prices rather than over cost.
                det.margen = lista.margenInicialServicios;
                det.precioNEX = PriceList.aplicarPorcentaje(precioNEX, det.margen, nDec, redondeos, lista.redondearPreciosNEX == 1);
                det.precioBruto = PriceList.aplicarPorcentaje(precioBruto, det.margen, nDec, redondeos, lista.redondearPreciosBrutos == 1);
            }

            // Agrego el detalle
            insertDetail(ses, det);

            // Add to the derived lists of this list
            insertDerivedDetails(ses, det, tipoProd, redondeos, nDec);

            // 4.-) Finaliza la transaccion
            DbHelper.endRead(ses);
            // The returned detail carries the computed prices of this list; the derived copies
            // created by insertDerivedDetails exist only in the database.
            return det;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Agrego el detalle
    static void insertDetail(DbSession ses, FormatoValor det)
            throws SQLException {
        // Writes the final prices equal to the list prices, so a new row starts with no extra
        // discount effect. costoAdic, valorAdic, enOferta and the extra discount columns are not
        // part of this insert.
        DbHelper.executeUpdate(ses, "INSERT INTO DetalleLP (IdListaPrecios, NItem, IdProducto, " + "PrecioNEX, PrecioBruto, Margen, factorListaBase, QuienManda, " + "porcMaxDescuento, precioNEXFinal, precioBrutoFinal) VALUES " + "(" + det.idLista + "," + det.nItem + "," + det.idProducto + "," + det.precioNEX + "," + det.precioBruto + "," + det.margen + "," + det.factorListaBase + ", " + det.quienManda + "," + det.porcMaxDescuento + "," + det.precioNEX + "," + det.precioBruto + ")");
    }

    // Add to the derived lists of the detail's list
    static void insertDerivedDetails(DbSession ses, FormatoValor det, int tipoProd, Vector redondeos, int nDec)
            throws SQLException {
        // Products (tipo 0) use each derived list's factorListaBase, every other item its
        // factorListaBaseS, read from the derived list header.
        String campoFactor = tipoProd == 0 ? "factorListaBase" : "factorListaBaseS";
        DataTable derivadas = DbHelper.queryTable(ses,
                "SELECT id, " + campoFactor + ", redondearPreciosNEX, redondearPreciosBrutos, porcMaxDescuentoInicial " + "FROM ListaPrecios WHERE idListaBase=" + det.idLista
        );

        // Every list whose idListaBase is the detail's list gets a factor-driven row. No existence
        // check is made here; addProductToList reaches this only after checking the product was
        // not yet in the base list.
        for (int i = 0; i < derivadas.rowCount(); i++) {
            int idDerivada = derivadas.getInt(i, 0);
            BigDecimal factor = derivadas.getBigDecimal(i, 1);
            int redondearNEX = derivadas.getInt(i, 2);
            int redondearBruto = derivadas.getInt(i, 3);
            BigDecimal maxDescuento = derivadas.getBigDecimal(i, 4);
            FormatoValor derDet = new FormatoValor();
            derDet.idLista = idDerivada;
            derDet.idProducto = det.idProducto;
            derDet.factorListaBase = factor;
            derDet.quienManda = PriceList.QUIEN_FACTOR;
            derDet.porcMaxDescuento = maxDescuento;
            // The factor becomes a percentage over the base price: factor 1.15 gives (1.15 − 1) ×
            // 100 = 15, applied in mode M to products and through aplicarPorcentaje to services,
            // each side rounded by the derived list's own flag.
            BigDecimal porcFactor = factor.subtract(BigDecimal.ONE).multiply(new BigDecimal(100));
            if (tipoProd == 0) {
                derDet.precioNEX = PriceList.calcularPrecio(det.precioNEX, porcFactor, "M", BigDecimal.ZERO, BigDecimal.ZERO, nDec, redondeos, redondearNEX == 1);
                derDet.precioBruto = PriceList.calcularPrecio(det.precioBruto, porcFactor, "M", BigDecimal.ZERO, BigDecimal.ZERO, nDec, redondeos, redondearBruto == 1);
            } else {
                derDet.precioNEX = PriceList.aplicarPorcentaje(det.precioNEX, porcFactor, nDec, redondeos, redondearNEX == 1);
                derDet.precioBruto = PriceList.aplicarPorcentaje(det.precioBruto, porcFactor, nDec, redondeos, redondearBruto == 1);
            }
            insertDetail(ses, derDet);
        }
    }

    // Add or update the detail in the derived lists of the detail's list, with the margin over the given cost
    static void insertDerivedDetailsWithMargin(DbSession ses, FormatoValor det, int tipoProd, BigDecimal costoBase, Vector redondeos, int nDec, String tipoFactor)
            throws SQLException {
        // Upsert used after margin or price changes on a non-derived list: each derived row is
        // repriced from the base detail's prices and the derived list's factor, its margin
        // recomputed over costoBase, and its source set to factor, whether the row is new or
        // already there.
        String campoFactor = tipoProd == 0 ? "factorListaBase" : "factorListaBaseS";
        DataTable derivadas = DbHelper.queryTable(ses,
                "SELECT id, " + campoFactor + ", redondearPreciosNEX, redondearPreciosBrutos, porcMaxDescuentoInicial " + "FROM ListaPrecios WHERE idListaBase=" + det.idLista
        );

        for (int i = 0; i < derivadas.rowCount(); i++) {
            int idDerivada = derivadas.getInt(i, 0);
            BigDecimal factor = derivadas.getBigDecimal(i, 1);
            int redondearNEX = derivadas.getInt(i, 2);
            int redondearBruto = derivadas.getInt(i, 3);
            BigDecimal maxDescuento = derivadas.getBigDecimal(i, 4);

            FormatoValor derDet = new FormatoValor();
            derDet.idLista = idDerivada;
            derDet.nItem = DbHelper.nextItem(ses, "DetalleLP", "nItem", "WHERE idListaPrecios=" + derDet.idLista);
            derDet.idProducto = det.idProducto;
            derDet.factorListaBase = factor;
            derDet.quienManda = PriceList.QUIEN_FACTOR;
            derDet.porcMaxDescuento = maxDescuento;

            BigDecimal porcFactor = factor.subtract(BigDecimal.ONE).multiply(new BigDecimal(100));
            if (tipoProd == 0) {
                derDet.precioNEX = PriceList.calcularPrecio(det.precioNEX, porcFactor, "M", BigDecimal.ZERO, BigDecimal.ZERO, nDec, redondeos, redondearNEX == 1);
                derDet.precioBruto = PriceList.calcularPrecio(det.precioBruto, porcFactor, "M", BigDecimal.ZERO, BigDecimal.ZERO, nDec, redondeos, redondearBruto == 1);
                // Products measure the derived margin over costoBase with the configured factor
                // type; services use mode M over costoBase, which the callers pass as the
                // service's catalogue net price.
                derDet.margen = PriceList.calcularMargen(derDet.precioNEX, costoBase, tipoFactor, BigDecimal.ZERO, BigDecimal.ZERO, nDec);
            } else {
                derDet.precioNEX = PriceList.aplicarPorcentaje(det.precioNEX, porcFactor, nDec, redondeos, redondearNEX == 1);
                derDet.precioBruto = PriceList.aplicarPorcentaje(det.precioBruto, porcFactor, nDec, redondeos, redondearBruto == 1);
                derDet.margen = PriceList.calcularMargen(derDet.precioNEX, costoBase, "M", BigDecimal.ZERO, BigDecimal.ZERO, nDec);
            }

            // Si no existe lo agrego, si existe lo actualizo
            if (!DbHelper.exists(ses, "SELECT idProducto FROM DetalleLP WHERE idProducto=" + derDet.idProducto + " AND idListaPrecios=" + idDerivada)) {
                derDet.nItem = DbHelper.nextItem(ses, "DetalleLP", "nItem", "WHERE idListaPrecios=" + idDerivada);
                // Agrego el producto
                insertDetail(ses, derDet);
            } else {
                // An existing derived row keeps its nItem, porcMaxDescuento, costoAdic and
                // valorAdic; only prices, margin, source and factor are overwritten.
                DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET precioNEX=" + derDet.precioNEX + ", precioBruto=" + derDet.precioBruto + ", margen=" + derDet.margen + ", quienManda=" + derDet.quienManda + ", factorListaBase=" + derDet.factorListaBase + " WHERE idProducto=" + derDet.idProducto + " AND idListaPrecios=" + idDerivada);
            }
        }
    }

    // Get a price detail (list + product)
    public FormatoValor getDetail(DbSession ses, int idLista, int idProducto)
            throws AppException {
        try {
            // 0.-) INICIA LECTURA
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);

            // 1.-) Lee el registro solicitado
            FormatoValor det = loadDetail(ses, idLista, idProducto);

            // 2.-) Finaliza lectura
            DbHelper.endRead(ses);
            return det;

        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Devuelve el $ neto de un detalle, o NULL si no existe.
    static BigDecimal getDetailNetPrice(DbSession ses, int idLista, int idProducto)
            throws SQLException {
        // Lighter than loadDetail when only the net price is needed; applyPricesWithTax uses it to
        // rebuild the factor over the base list. Returns null when the list has no row for the
        // product.
        Statement stmt = DbHelper.createStatement(ses);
        ResultSet rsDet = stmt.executeQuery(
                "SELECT precioNEX FROM DetalleLP WHERE IdListaPrecios=" + idLista + " " +
                "AND IdProducto=" + idProducto
        );
        if (!rsDet.next()) {
            stmt.close();
            return null;
        }
        BigDecimal precio = rsDet.getBigDecimal("precioNEX");
        stmt.close();
        return precio;
    }

    /**
     * Returns null when the list has no row for the product. copyDetailsToList,
     * applyMarginToDetails, applyMarginToServices and recalcProductDetails use the result at once
     * when building factors, so there the base list must hold the product.
     */
    static FormatoValor loadDetail(DbSession ses, int idLista, int idProducto)
            throws SQLException {
        Statement stmt = DbHelper.createStatement(ses);
        ResultSet rsDet = stmt.executeQuery(
                "SELECT * FROM DetalleLP WHERE IdListaPrecios=" + idLista + " " +
                "AND IdProducto=" + idProducto
        );
        if (!rsDet.next()) {
            stmt.close();
            return null;
        }
        FormatoValor det = readDetail(rsDet);
        stmt.close();
        return det;
    }

    // Get price list name
    public String getPriceListName(DbSession ses, int idLista)
            throws AppException {
        try {
            // 0.-) inicia read
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);

            String nombre = loadPriceListName(ses, idLista);

            // 2.-) Finaliza el read
            DbHelper.endRead(ses);
            return nombre;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Returns null when no list has that id. Besides getPriceListName, only the debug branch of
     * calculateSaleCore reads it.
     */
    static String loadPriceListName(DbSession ses, int idLista)
            throws SQLException {
        Statement stmt = DbHelper.createStatement(ses);
        ResultSet rs = stmt.executeQuery("SELECT Nombre FROM ListaPrecios WHERE Id=" + idLista);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        String nombre = rs.getString("Nombre");
        stmt.close();
        return nombre;
    }

    // Get the price of a product using the customer's price lists
    public CostoProveedor getPriceQuote(DbSession ses, int tipoDoc, int idCliente, int idProducto, int modoIva, BigDecimal margIni, boolean conPonderamiento)
            throws AppException {
        try {
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);
            // Prices the product through the customer's own global and special lists inside one
            // read scope; the result is null when the customer row does not exist.
            CostoProveedor precios = loadPriceQuote(ses, tipoDoc, idCliente, idProducto, modoIva, margIni, conPonderamiento);
            DbHelper.endRead(ses);
            return precios;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Reads idListaPreciosBP and idListaPreciosEsp from the customer row and passes them to
     * loadSalePrice; returns null when no customer has that id.
     */
    static CostoProveedor loadPriceQuote(DbSession ses, int tipoDoc, int idCliente, int idProducto, int modoIva, BigDecimal margIni, boolean conPonderamiento)
            throws SQLException {
        // 0.-) Lee las listas del cliente
        DataTable dtLista = DbHelper.queryTable(ses, "SELECT idListaPreciosBP, idListaPreciosEsp FROM Cliente WHERE id=" + idCliente);
        if (dtLista.rowCount() == 0) {
            return null;
        }
        return loadSalePrice(ses, tipoDoc, idCliente, idProducto, dtLista.getInt(0, 0), dtLista.getInt(0, 1), modoIva, margIni, conPonderamiento);
    }

    // Get the sale price for a product given the lists
    public CostoProveedor getSalePrice(DbSession ses, int tipoDoc, int idCliente, int idProducto, int idListaBP, int esp, int modoIva, BigDecimal margIni, boolean conPonderamiento)
            throws AppException {
        try {
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);
            CostoProveedor precios = loadSalePrice(ses, tipoDoc, idCliente, idProducto, idListaBP, esp, modoIva, margIni, conPonderamiento);
            DbHelper.endRead(ses);
            return precios;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Get the sale price for a product given the lists, optionally using the last price charged to the customer
    public CostoProveedor getSalePriceEx(DbSession ses, int tipoDoc, int idCliente, int idProducto, int idListaBP, int esp, int modoIva, BigDecimal margIni, boolean conPonderamiento, boolean laUltimaVale)
            throws AppException {
        try {
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);
            CostoProveedor precios = loadSalePriceEx(ses, tipoDoc, idCliente, idProducto, idListaBP, esp, modoIva, margIni, conPonderamiento, laUltimaVale);
            DbHelper.endRead(ses);
            return precios;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Same as loadSalePriceEx with laUltimaVale false, so the last charged price is never
     * consulted.
     */
    static CostoProveedor loadSalePrice(DbSession ses, int tipoDoc, int idCliente, int idProducto, int idListaBP, int idListaEsp, int modoIva, BigDecimal margIni, boolean conPonderamiento)
            throws SQLException {
        return loadSalePriceEx(ses, tipoDoc, idCliente, idProducto, idListaBP, idListaEsp, modoIva, margIni, conPonderamiento, false);
    }

    /**
     * Calls buildSalePrice with usarGenericoSiNoHay true, so the general list is always tried when
     * no PEC or special price exists.
     */
    static CostoProveedor loadSalePriceEx(DbSession ses, int tipoDoc, int idCliente, int idProducto, int idListaBP, int idListaEsp, int modoIva, BigDecimal margIni, boolean conPonderamiento, boolean laUltimaVale)
            throws SQLException {
        return buildSalePrice(ses, tipoDoc, idCliente, idProducto, idListaBP, idListaEsp, modoIva, margIni, conPonderamiento, laUltimaVale, true);
    }

    /**
     * Resolves the unit price of one product, first hit wins: the last price charged (only with
     * laUltimaVale), the customer's PEC, the special list, then the general list when
     * usarGenericoSiNoHay is set. The prices found may then be weighted by PXC and rounded, and
     * precio is taken from the gross side when modoIva is 1, otherwise net. Prices stay null when
     * nothing matched. margIni goes to PonderamientoPxc.aplicar; applyOffersToSale passes the line
     * quantity there.
     */
    static CostoProveedor buildSalePrice(DbSession ses, int tipoDoc, int idCliente, int idProducto, int idListaBP, int idListaEsp, int modoIva, BigDecimal margIni, boolean conPonderamiento, boolean laUltimaVale, boolean usarGenericoSiNoHay)
            throws SQLException {
        // Product id 0 yields a fresh CostoProveedor without any lookups or null-clearing.
        if (idProducto == 0) {
            return new CostoProveedor();
        }
        // Customer 0 becomes -1 so every idCliente > 0 test below skips the customer-specific
        // sources.
        if (idCliente == 0) {
            idCliente = -1;
        }

        // --- Price list override by branch ---
        if (Configuracion.listaUnicaPorSucursal) {
            // With one list per branch configured, a positive list returned by SucursalDao for
            // this tipoDoc replaces the given general list; the special list is not affected.
            int idListaSuc = SucursalDao.loadIdListaUnica(ses, tipoDoc);
            if (idListaSuc > 0) {
                idListaBP = idListaSuc;
            }
        }

        // --- Create structure ---
        CostoProveedor precios = new CostoProveedor();
        // All three prices start null; the null test on precioNEX drives each fallback below.
        precios.precioBruto = null;
        precios.precioNEX = null;
        precios.precio = null;
        PriceList lista = null;

        // Si se pide, usa el último precio cobrado al cliente
        if (laUltimaVale && idCliente > 0) {
            // The first row of the last-prices table supplies precio and, when its second value is
            // not a String, the extra discount. The method returns at once, leaving precioNEX and
            // precioBruto null and skipping ponderation and the modoIva selection.
            DataTable ultimos = InvoiceService.queryLastPrices(ses, idCliente, idProducto, modoIva);
            if (ultimos != null && ultimos.rowCount() > 0) {
                precios.precio = (BigDecimal) ultimos.getValue(0, 0);
                if (!(ultimos.getValue(0, 1) instanceof String)) {
                    precios.porcDescuentoExtra = (BigDecimal) ultimos.getValue(0, 1);
                }
                return precios;
            }
        }

        // 1.-) get PEC for client/product
        if (idCliente > 0) {
            Statement stmt = DbHelper.createStatement(ses);
            ResultSet rsDet = stmt.executeQuery("SELECT * FROM PEC WHERE idCliente=" + idCliente + " AND idProducto=" + idProducto);
            // A PEC hit disables PXC ponderation and leaves lista null, so the later fallbacks see
            // a non-null precioNEX and are skipped.
            if (rsDet.next()) {
                precios.precioNEX = rsDet.getBigDecimal("precioNEX");
                precios.precioBruto = rsDet.getBigDecimal("precioBruto");
                conPonderamiento = false;
            }
            stmt.close();
        }

        // 2.-) if no PEC, then use special list
        if (precios.precioNEX == null && idListaEsp > 0) {
            Statement stmt = DbHelper.createStatement(ses);
            ResultSet rs = stmt.executeQuery("SELECT a.precioNEX, a.precioBruto, a.porcDescuentoExtra " +
                    "FROM DetalleLP a WHERE a.idListaPrecios=" + idListaEsp + " AND " +
                    "a.idProducto=" + idProducto);
            // A special-list hit loads that list, so its permitePondPXC and rounding flags govern
            // the ponderation below.
            if (rs.next()) {
                precios.precioNEX = rs.getBigDecimal("precioNEX");
                precios.precioBruto = rs.getBigDecimal("precioBruto");
                precios.porcDescuentoExtra = rs.getBigDecimal("porcDescuentoExtra");
                lista = loadPriceListById(ses, idListaEsp, false);
            }
            stmt.close();
        }

        // 3.-) Si no hay precio esp, leo la general
        if (precios.precioNEX == null && usarGenericoSiNoHay) {
            // Zero or negative general list ids fall back to the invoice default list flagged
            // porDefecto.
            if (idListaBP <= 0) {
                idListaBP = getDefaultListId(ses);
            }
            // The general list is loaded before its detail is looked up, so lista is set even when
            // the product is missing from it; the prices then stay null and ponderation is
            // skipped.
            lista = loadPriceListById(ses, idListaBP, false);
            Statement stmt = DbHelper.createStatement(ses);
            ResultSet rs = stmt.executeQuery("SELECT a.precioNEX, a.precioBruto, a.porcDescuentoExtra " +
                    "FROM DetalleLP a WHERE a.idListaPrecios=" + idListaBP + " AND " +
                    "a.idProducto=" + idProducto);
            if (rs.next()) {
                precios.precioNEX = rs.getBigDecimal("precioNEX");
                precios.precioBruto = rs.getBigDecimal("precioBruto");
                precios.porcDescuentoExtra = rs.getBigDecimal("porcDescuentoExtra");
            }
            stmt.close();
        }

        // Ponderation by PXC of the product, if the list allows it
        if (conPonderamiento && margIni != null && precios.precioNEX != null && (lista == null || lista.permitePondPXC == 1)) {
            // Ponderation needs all four: it was requested, margIni is given, a price was found,
            // and the source list allows it or no list was loaded. Products without a ponderation
            // record keep their prices.
            PonderamientoPxc propPxc = PonderamientoPxcService.queryPonderamientoByProducto(ses, idProducto);
            if (propPxc != null) {
                String tipoFactor = CodigoSecuencia.loadTipoFactorPondPXC(ses);
                int nDec = CodigoSecuencia.loadNDecPreciosCalculados(ses);
                precios.precioNEX = propPxc.aplicar(margIni, precios.precioNEX, tipoFactor, nDec);
                precios.precioBruto = propPxc.aplicar(margIni, precios.precioBruto, tipoFactor, nDec);
                // Only the side matching modoIva is rounded after ponderation, and only if the
                // list also rounds that side: net for modoIva 0, gross for modoIva 1; other
                // modoIva values round nothing.
                if (lista != null && lista.redondearPondPXC == 1) {
                    // Round to nearest value
                    Vector redondeoVector = null;
                    if (lista.redondearPreciosNEX == 1 && modoIva == 0) {
                        redondeoVector = RoundingDao.queryRoundings(ses);
                        precios.precioNEX = RedondeoPrecios.redondear(precios.precioNEX, redondeoVector);
                    } else if (lista.redondearPreciosBrutos == 1 && modoIva == 1) {
                        redondeoVector = RoundingDao.queryRoundings(ses);
                        precios.precioBruto = RedondeoPrecios.redondear(precios.precioBruto, redondeoVector);
                    }
                }
            }
        }

        // 4.-) Precio segun modo de IVA
        if (modoIva == 1) {
            // modoIva 1 selects the gross price and any other value the net price, copied into
            // precio for the caller.
            precios.precio = precios.precioBruto;
        } else {
            precios.precio = precios.precioNEX;
        }
        return precios;
    }

    /**
     * Returns the id of the list flagged porDefecto. A row with that flag must exist; with several
     * flagged, the first one returned is used. setDefaultLists leaves exactly one list flagged.
     */
    public static int getDefaultListId(DbSession ses)
            throws SQLException {
        Statement stmt = DbHelper.createStatement(ses);
        ResultSet rs = stmt.executeQuery("SELECT id FROM ListaPrecios WHERE porDefecto=1");
        rs.next();
        int result = rs.getInt("id");
        stmt.close();
        return result;
    }

    // Sets the margin of product details
    public void setMarginForDetails(DbSession ses, Vector ids, int idLista, BigDecimal margen, int quienManda)
            throws AppException {
        try {
            // 0.-) Inicio escritura
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);

            // 1.-) Aplica
            applyMarginToDetails(ses, ids, idLista, margen, quienManda);

            // 2.-) Finalizo escritura
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Asigna valor adicional
    public void setExtraValueForDetails(DbSession ses, Vector ids, int idLista, BigDecimal valorExtra)
            throws AppException {
        try {
            // 0.-) Inicio escritura
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);

            // 1.-) Aplica
            applyExtraValue(ses, ids, idLista, valorExtra);

            // 2.-) Finalizo escritura
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Stores valorAdic on each listed detail of a non-derived list and reprices by the row's
     * source: margin-driven rows are recomputed from cost with the new value, price-driven rows
     * keep their prices and get the margin recomputed net of the value through
     * recalcProductAcrossLists, and factor-driven rows only store it.
     */
    static void applyExtraValue(DbSession ses, Vector ids, int idLista, BigDecimal valorExtra)
            throws SQLException, AppException {
        // No se permite en listas derivadas
        if (getBaseListId(ses, idLista) > 0) {
            throw new AppException("No puede asignar valor adicional en lista derivada");
        }


        // 1.-) Cambio el valor y recalcula los precios que correspondan
        for (int i = 0; i < ids.size(); i++) {
            int idProducto = ((Integer) ids.get(i)).intValue();
            DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET valorAdic=" + valorExtra + " WHERE idProducto=" + idProducto + " AND idListaPrecios=" + idLista);
            int quienManda = DbHelper.queryInt(ses, "SELECT quienManda FROM DetalleLP WHERE idListaPrecios=" + idLista + " AND idProducto=" + idProducto);
            // Para el caso de margen lo calculo
            if (quienManda == PriceList.QUIEN_MARGEN) {
                recalcPricesForListProducts(ses, idLista, Util.toVector(idProducto));
            } else if (quienManda == PriceList.QUIEN_PRECIO) {
                recalcProductAcrossLists(ses, idLista, idProducto);
            }
        }
    }

    /**
     * Maps an idListaBase of 0 or less to -1, so callers test either > 0 for derived or == -1 for
     * not derived.
     */
    static int getBaseListId(DbSession ses, int idLista)
            throws SQLException {
        int idListaBase = DbHelper.queryInt(ses, "SELECT idListaBase FROM ListaPrecios WHERE id=" + idLista);
        if (idListaBase <= 0) {
            return -1;
        } else {
            return idListaBase;
        }
    }

    // Sets the margin of service details
    public void setMarginForDetailsChecked(DbSession ses, Vector ids, int idLista, BigDecimal margen, int quienManda)
            throws AppException {
        try {
            // 0.-) Inicio escritura
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);

            // 1.-) Aplica
            applyMarginToServices(ses, ids, idLista, margen, quienManda);

            // 2.-) Finalizo escritura
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Sets one margin on selected product details (tipo 0) and reprices them from cost. With
     * factor type D a margin of 100 or more is refused up front. A positive quienManda replaces
     * the stored source; 0 or less keeps it. A derived list gets its factor over the base list
     * rebuilt, while a non-derived list pushes the new prices to every derived list.
     */
    static void applyMarginToDetails(DbSession ses, Vector ids, int idLista, BigDecimal margen, int quienManda)
            throws SQLException, AppException {
        // Formato del valor
        String tipoFactor = CodigoSecuencia.loadTipoFactorLP(ses);
        if (tipoFactor.equals("D") && margen.compareTo(new BigDecimal(100)) >= 0) {
            throw new AppException("El margen no puede ser mayor o igual a 100");
        }

        // 0.-) Leo las configs
        int nDec = CodigoSecuencia.loadNDecPreciosCalculados(ses);

        // The list must exist; its two rounding flags decide whether the rounding table is loaded
        // and whether each side is rounded.
        PriceList lista = loadPriceListById(ses, idLista, false);

        // Redondeo si corresponde
        Vector redondeos = null;
        if (lista.redondearPreciosBrutos + lista.redondearPreciosNEX != 0) {
            redondeos = RoundingDao.queryRoundings(ses);
        }

        // 1.-) Aplica
        for (int i = 0; i < ids.size(); i++) {
            int idProducto = ((Integer) ids.get(i)).intValue();
            Statement stmt = DbHelper.createStatement(ses);
            ResultSet rs = stmt.executeQuery("SELECT a.costoNEX, a.costoBruto, a.tipo, " +
                    "b.quienManda, b.costoAdic, b.valorAdic, b.factorListaBase FROM Producto a, DetalleLP b WHERE " +
                    "a.id=b.idProducto AND b.idListaPrecios=" + idLista + " " +
                    "AND b.idProducto=" + idProducto);
            // Each product must already have a detail in this list; the join returns its costs
            // together with the detail's source, extras and factor.
            rs.next();
            BigDecimal costoNEX = rs.getBigDecimal("costoNEX");
            BigDecimal costoBruto = rs.getBigDecimal("costoBruto");
            int tipoProd = rs.getInt("tipo");

            // Si es servicio muestro error
            if (tipoProd != 0) {
                // A service in the selection aborts the whole operation, including products
                // already updated earlier in this loop within the same write scope.
                throw new AppException("Ha seleccionado un SERVICIO");
            }

            // Estos representan la base
            FormatoValor det = new FormatoValor();
            det.idLista = idLista;
            det.idProducto = idProducto;
            det.quienManda = rs.getInt("quienManda");
            det.costoAdic = rs.getBigDecimal("costoAdic");
            det.valorAdic = rs.getBigDecimal("valorAdic");
            det.factorListaBase = rs.getBigDecimal("factorListaBase");
            stmt.close();

            // Actualizo los datos
            det.margen = margen;
            if (quienManda > 0) {
                det.quienManda = quienManda;
            }
            // The row's stored costoAdic and valorAdic are kept and fed to the price calculation
            // together with the new margin.
            det.precioNEX = PriceList.calcularPrecio(costoNEX, margen, tipoFactor, det.costoAdic, det.valorAdic, nDec, redondeos, lista.redondearPreciosNEX == 1);
            det.precioBruto = PriceList.calcularPrecio(costoBruto, margen, tipoFactor, det.costoAdic, det.valorAdic, nDec, redondeos, lista.redondearPreciosBrutos == 1);

            if (lista.idListaBase > 0) {
                FormatoValor baseDetail = loadDetail(ses, lista.idListaBase, det.idProducto);
                // The factor is rebuilt with 8 decimals in calcularMargen and 6 after the
                // division: if calcularMargen returns 15, the factor is 15/100 + 1 = 1.150000.
                det.factorListaBase = PriceList.calcularMargen(det.precioNEX, baseDetail.precioNEX, "M", BigDecimal.ZERO, BigDecimal.ZERO, 8).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP).add(BigDecimal.ONE);
            }

            DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET Margen=" + det.margen + ", PrecioNEX=" + det.precioNEX + ", PrecioBruto=" + det.precioBruto + ", " + "QuienManda=" + det.quienManda + ", factorListaBase=" + det.factorListaBase + " WHERE idListaPrecios=" + idLista + " AND idProducto=" + idProducto);

            // Add to the derived lists of this list
            if (lista.idListaBase == 0) {
                // costoNEX is passed as the base over which each derived row's margin is measured,
                // and the derived rows are forced to factor-driven.
                insertDerivedDetailsWithMargin(ses, det, tipoProd, costoNEX, redondeos, nDec, tipoFactor);
            }
        }
    }

    /**
     * Service counterpart of applyMarginToDetails: only tipo 4 is accepted, prices are the
     * catalogue prices raised by the margin through aplicarPorcentaje, and no factor-type limit
     * applies to the margin. Derived lists get the result with margins measured over the catalogue
     * net price.
     */
    static void applyMarginToServices(DbSession ses, Vector ids, int idLista, BigDecimal margen, int quienManda)
            throws SQLException, AppException {
        // 0.-) Leo las configs
        int nDec = CodigoSecuencia.loadNDecPreciosCalculados(ses);

        PriceList lista = loadPriceListById(ses, idLista, false);

        // Redondeo si corresponde
        Vector redondeos = null;
        if (lista.redondearPreciosBrutos + lista.redondearPreciosNEX != 0) {
            redondeos = RoundingDao.queryRoundings(ses);
        }

        // 1.-) Aplica
        for (int i = 0; i < ids.size(); i++) {
            int idProducto = ((Integer) ids.get(i)).intValue();
            Statement stmt = DbHelper.createStatement(ses);
            ResultSet rs = stmt.executeQuery("SELECT a.costoNEX, a.costoBruto, a.precioNEX, " +
                    "a.precioBruto, a.tipo, b.quienManda FROM Producto a, DetalleLP b WHERE " +
                    "a.id=b.idProducto AND b.idListaPrecios=" + idLista + " " +
                    "AND b.idProducto=" + idProducto);
            rs.next();
            BigDecimal precioNEX = rs.getBigDecimal("precioNEX");
            BigDecimal precioBruto = rs.getBigDecimal("precioBruto");
            int tipoProd = rs.getInt("tipo");

            // Si no es servicio muestro error
            if (tipoProd != 4) {
                throw new AppException("Ha seleccionado un PRODUCTO en lugar de un servicio.");
            }

            // Estos representan la base
            FormatoValor det = new FormatoValor();
            det.idLista = idLista;
            det.idProducto = idProducto;
            det.quienManda = rs.getInt("quienManda");
            stmt.close();

            // Actualizo los datos
            det.margen = margen;
            if (quienManda > 0) {
                det.quienManda = quienManda;
            }
            det.precioNEX = PriceList.aplicarPorcentaje(precioNEX, margen, nDec, redondeos, lista.redondearPreciosNEX == 1);
            det.precioBruto = PriceList.aplicarPorcentaje(precioBruto, margen, nDec, redondeos, lista.redondearPreciosBrutos == 1);

            if (lista.idListaBase > 0) {
                FormatoValor baseDetail = loadDetail(ses, lista.idListaBase, det.idProducto);
                det.factorListaBase = PriceList.calcularMargen(det.precioNEX, baseDetail.precioNEX, "M", BigDecimal.ZERO, BigDecimal.ZERO, 8).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP).add(BigDecimal.ONE);
            }

            DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET Margen=" + det.margen + ", PrecioNEX=" + det.precioNEX + ", PrecioBruto=" + det.precioBruto + ", " + "QuienManda=" + det.quienManda + ", factorListaBase=" + det.factorListaBase + " WHERE idListaPrecios=" + idLista + " AND idProducto=" + idProducto);

            // Add to the derived lists of this list
            if (lista.idListaBase == 0) {
                insertDerivedDetailsWithMargin(ses, det, tipoProd, precioNEX, redondeos, nDec, getListFactorType(ses));
            }
        }
    }

    // Sets the prices of product details
    public void setPricesForDetails(DbSession ses, Vector ids, int idLista, BigDecimal precioNEX, BigDecimal precioBruto, int opcion)
            throws AppException {
        try {
            // 0.-) Inicio escritura
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);

            // 1.-) Aplico
            applyPricesForDetails(ses, ids, idLista, precioNEX, precioBruto, opcion);

            // 2.-) Finalizo escritura
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Loads the company price settings and the rounding table once per call and delegates
     * everything else to applyPricesWithTax.
     */
    static void applyPricesForDetails(DbSession ses, Vector ids, int idLista, BigDecimal precioNEX, BigDecimal precioBruto, int opcion)
            throws SQLException, AppException {
        applyPricesWithTax(ses, CodigoSecuencia.loadConfigPrecios(ses), RoundingDao.queryRoundings(ses), ids, idLista, precioNEX, precioBruto, opcion);
    }

    /**
     * Sets given net and gross prices on selected details and derives the rest: tax rules are
     * checked per product, the non-driving side is rebuilt from the calculation mode, the margin
     * is measured back from the price, the factor is refreshed in derived lists, and non-derived
     * lists push the result to their derived lists. opcion above 0 replaces the source;
     * recalcListPrices passes -1 to keep it.
     */
    static void applyPricesWithTax(DbSession ses, CompanySettings configPrecios, Vector vectorRedondeo, Vector ids, int idLista, BigDecimal precioNEX, BigDecimal precioBruto, int opcion)
            throws SQLException, AppException {
        int idListaBase = getBaseListId(ses, idLista);

        for (int i = 0; i < ids.size(); i++) {
            int idProducto = ((Integer) ids.get(i)).intValue();
            Statement stmt = DbHelper.createStatement(ses);
            ResultSet rs = stmt.executeQuery("SELECT a.exento, a.costoNEX, a.costoBruto, a.precioNEX, a.precioBruto, " +
                    "a.tipo, b.quienManda, b.valorAdic, b.factorListaBase FROM Producto a, DetalleLP b WHERE " +
                    "a.id=b.idProducto AND b.idListaPrecios=" + idLista + " " +
                    "AND b.idProducto=" + idProducto);
            rs.next();
            int exento = rs.getInt("exento");

            // Verifico para el caso $ EXENTO
            // si no son iguales, me manda error
            if (exento == 1 && precioNEX.compareTo(precioBruto) != 0) {
                // The statement is closed before throwing because this loop opens a new one for
                // every product.
                stmt.close();
                throw new AppException("No puede dar distinto precio neto y bruto para" + "\nun producto que es EXENTO.");
            }
            // Verifico para el caso $ AFECTO
            if (exento == 0) {
                // Si no son distintos, error
                if (precioNEX.compareTo(precioBruto) == 0 && precioNEX.compareTo(new BigDecimal(5)) >= 0) {
                    stmt.close();
                    throw new AppException("No puede dar el mismo precio neto y bruto para" + "\nun producto AFECTO A IVA.");
                }

                // Vuelvo a calcular con el impto adic!
                Vector impCods = ProductoDao.loadImpuestos(ses, idProducto);
                // Tax rate from CompanySettings plus the first additional tax when that feature is
                // on and the product has one; IVA 19 with no extra tax gives porc 119.
                BigDecimal porc = new BigDecimal(100).add(configPrecios.porcIva);
                if (Configuracion.usaImpuestoAdicional && impCods.size() > 0) {
                    porc = porc.add(((Impuesto) impCods.get(0)).porcentaje);
                }

                // From net: 1000 × 119 / 100 = 1190 gross; from gross: 1190 × 100 / 119 = 1000
                // net, both at configPrecios.decimales with HALF_UP and then normalized.
                if (configPrecios.tipoCalculo == DocumentType.CALC_DESDE_NETO) {
                    precioBruto = Util.normalize(precioNEX.multiply(porc).divide(new BigDecimal(100), configPrecios.decimales, BigDecimal.ROUND_HALF_UP));
                } else if (configPrecios.tipoCalculo == DocumentType.CALC_DESDE_BRUTO) {
                    precioNEX = Util.normalize(precioBruto.multiply(new BigDecimal(100)).divide(porc, configPrecios.decimales, BigDecimal.ROUND_HALF_UP));
                }
            }


            BigDecimal costoNEX = rs.getBigDecimal("costoNEX");
            BigDecimal precioNEXProd = rs.getBigDecimal("precioNEX");
            int tipoProd = rs.getInt("tipo");

            // Estos representan la base
            FormatoValor det = new FormatoValor();
            det.idLista = idLista;
            det.idProducto = idProducto;
            det.quienManda = rs.getInt("quienManda");
            det.valorAdic = rs.getBigDecimal("valorAdic");
            det.factorListaBase = rs.getBigDecimal("factorListaBase");
            stmt.close();

            // Actualizo los datos
            det.precioNEX = precioNEX;
            det.precioBruto = precioBruto;
            if (tipoProd == 0) {
                // Products: margin of (precioNEX − valorAdic) over costoNEX, so a price of 1100
                // with valorAdic 100 is measured as 1000 over cost.
                det.margen = PriceList.calcularMargenSimple(det.precioNEX.subtract(det.valorAdic), costoNEX, configPrecios.tipoFactor);
            } else {
                // Services: margin of the list net price over the service's own catalogue net
                // price, under the company factor type.
                det.margen = PriceList.calcularMargenSimple(det.precioNEX, precioNEXProd, configPrecios.tipoFactor);
            }
            if (opcion > 0) {
                det.quienManda = opcion;
            }

            if (idListaBase > 0) {
                // The base list's net price is read directly and turned into a factor with the
                // same percentage-to-factor steps used elsewhere in this class.
                BigDecimal precioBase = getDetailNetPrice(ses, idListaBase, det.idProducto);
                det.factorListaBase = PriceList.calcularMargen(det.precioNEX, precioBase, "M", BigDecimal.ZERO, BigDecimal.ZERO, 8).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP).add(BigDecimal.ONE);
            }

            DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET Margen=" + det.margen + ", PrecioNEX=" + det.precioNEX + ", PrecioBruto=" + det.precioBruto + ", " + "QuienManda=" + det.quienManda + ", factorListaBase=" + det.factorListaBase + " WHERE idListaPrecios=" + idLista + " AND idProducto=" + idProducto);

            // Add to the derived lists of this list
            if (idListaBase <= 0) {
                // Derived rows take their margin base from cost for products and from the
                // catalogue net price for services.
                insertDerivedDetailsWithMargin(ses, det, tipoProd, tipoProd == 0 ? costoNEX : precioNEXProd, vectorRedondeo, configPrecios.decimales, configPrecios.tipoFactor);
            }
        }
    }

    // Recalculates the product's details in every price list
    static void recalcProductDetails(DbSession ses, int idProducto, boolean precios, boolean onlyTaxCalcCosts)
            throws SQLException, AppException {
        // 0.-) Leo el producto
        Statement stmt = DbHelper.createStatement(ses);
        // Re-derives every detail of one product in every list holding it, row by row according to
        // its source, then refreshes the final prices of rows carrying a percentage extra
        // discount. The product row must exist.
        ResultSet rs = stmt.executeQuery("SELECT tipo, costoNEX, costoBruto, precioNEX, precioBruto FROM Producto WHERE Id=" + idProducto);
        rs.next();
        int tipoProd = rs.getInt("tipo");
        BigDecimal costoNEX, costoBruto;
        // Products are repriced from cost; other items use their catalogue prices, which the
        // branches below treat as the base for aplicarPorcentaje.
        if (tipoProd == 0) {
            costoNEX = rs.getBigDecimal("costoNEX");
            costoBruto = rs.getBigDecimal("costoBruto");
        } else {
            costoNEX = rs.getBigDecimal("precioNEX");
            costoBruto = rs.getBigDecimal("precioBruto");
        }

        // 0.5.-) Leo el formato del valor
        int nDec = CodigoSecuencia.loadNDecPreciosCalculados(ses);
        String tipoFactor = CodigoSecuencia.loadTipoFactorLP(ses);
        rs.close();

        // 1.-) Leo merge de la Lista con su Detalle
        ResultSet rsDet = stmt.executeQuery("SELECT a.id, a.redondearPreciosNEX, a.redondearPreciosBrutos, a.idListaBase, " +
                "b.* FROM ListaPrecios a, DetalleLP b WHERE a.id=b.idListaPrecios AND b.idProducto=" + idProducto);
        // The outer ResultSet stays open on stmt while each branch below runs its own statements
        // and updates through the session.
        while (rsDet.next()) {
            int idLista = rsDet.getInt("id");
            int quienManda = rsDet.getInt("quienManda");
            int redondearNEX = rsDet.getInt("redondearPreciosNEX");
            int redondearBruto = rsDet.getInt("redondearPreciosBrutos");
            BigDecimal costoAdic = rsDet.getBigDecimal("costoAdic");
            BigDecimal valorAdic = rsDet.getBigDecimal("valorAdic");
            int idListaBase = rsDet.getInt("idListaBase");
            BigDecimal factorBase = rsDet.getBigDecimal("factorListaBase");

            // Vector de redondeo si corresponde
            Vector redondeos = null;
            // The rounding table is reloaded for every row whose list rounds either side;
            // otherwise null is passed.
            if (redondearBruto + redondearNEX != 0) {
                redondeos = RoundingDao.queryRoundings(ses);
            }

            // Calculo los precios otra vez
            BigDecimal factor = rsDet.getBigDecimal("factorListaBase");
            BigDecimal precioNEX, precioBruto;
            // Margin-driven rows keep their margin and get new prices from the base; in a derived
            // list the factor is re-measured against the base list's current net price.
            if (quienManda == PriceList.QUIEN_MARGEN) {
                BigDecimal margen = rsDet.getBigDecimal("Margen");
                if (tipoProd == 0) {
                    precioNEX = PriceList.calcularPrecio(costoNEX, margen, tipoFactor, costoAdic, valorAdic, nDec, redondeos, redondearNEX == 1);
                    precioBruto = PriceList.calcularPrecio(costoBruto, margen, tipoFactor, costoAdic, valorAdic, nDec, redondeos, redondearBruto == 1);
                } else {
                    precioNEX = PriceList.aplicarPorcentaje(costoNEX, margen, nDec, redondeos, redondearNEX == 1);
                    precioBruto = PriceList.aplicarPorcentaje(costoBruto, margen, nDec, redondeos, redondearBruto == 1);
                }

                // En una lista derivada recalculo el factor sobre la base
                if (idListaBase > 0) {
                    FormatoValor baseDetail = loadDetail(ses, idListaBase, idProducto);
                    factor = PriceList.calcularMargen(precioNEX, baseDetail.precioNEX, "M", BigDecimal.ZERO, BigDecimal.ZERO, 8).divide(new BigDecimal(100), 6, BigDecimal.ROUND_HALF_UP).add(BigDecimal.ONE);
                }

                DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET PrecioNEX=" + precioNEX + ", " + "PrecioBruto=" + precioBruto + ", factorListaBase=" + factor + " " + "WHERE idProducto=" + idProducto + " AND idListaPrecios=" + idLista);
            } else if (quienManda == PriceList.QUIEN_PRECIO) {
                // Leo los detalles
                precioNEX = rsDet.getBigDecimal("precioNEX");
                // Price-driven rows keep their stored prices and go through applyPricesForDetails,
                // which rechecks the tax rules and recomputes the margin and the other side;
                // exempt products get gross equal to net first so that check passes.
                precioBruto = rsDet.getBigDecimal("precioBruto");
                Vector ids = new Vector();
                ids.add(Integer.valueOf(idProducto));
                if (ProductoDao.loadInfoImpuestos(ses, idProducto).exento == 1) {
                    precioBruto = precioNEX;
                } else {
                    // Si son iguales, debo recalcular el bruto
                    if (precioBruto.compareTo(precioNEX) == 0) {
                        // An equal pair on a taxed product would be rejected at 5 or more by
                        // applyPricesForDetails, so the gross side is first rebuilt from the gross
                        // base and the stored margin.
                        BigDecimal margen = rsDet.getBigDecimal("Margen");
                        if (tipoProd == 0) {
                            precioBruto = PriceList.calcularPrecio(costoBruto, margen, tipoFactor, costoAdic, valorAdic, nDec, redondeos, redondearBruto == 1);
                        } else {
                            precioBruto = PriceList.aplicarPorcentaje(costoBruto, margen, nDec, redondeos, redondearBruto == 1);
                        }
                    }
                }

                // Aplico el precio a la lista (calcula margen)
                applyPricesForDetails(ses, ids, idLista, precioNEX, precioBruto, quienManda);
            } else {
                // Every other source, factor included, is repriced from the base list with the
                // row's own factor and source, then the new prices are read back for the extra
                // discount step.
                Vector ids = new Vector();
                ids.add(Integer.valueOf(idProducto));
                recalcDetailsWithRounding(ses, ids, idLista, idListaBase, factorBase, quienManda, redondeos, nDec);
                // Leo los precios ya calculados para el descuento extra porcentual
                DataTable dtLeePreciosCalc = DbHelper.queryTable(ses, "SELECT precioNEX, precioBruto FROM DetalleLP WHERE idProducto=" + idProducto + " AND idListaPrecios=" + idLista);
                precioNEX = dtLeePreciosCalc.getBigDecimal(0, 0);
                precioBruto = dtLeePreciosCalc.getBigDecimal(0, 1);
            }

            // verifica descuento extra porcentual
            if (rsDet.getInt("tipoDescuentoExtra") == FormatoValor.TIPO_DESCUENTO_EXTRA) {
                // Recalcula descuento
                BigDecimal porcDesc = rsDet.getBigDecimal("porcDescuentoExtra");
                // The discount is applied as a negative percentage in mode M: porcDescuentoExtra
                // 10 becomes −10 over the new prices, and only the Final columns are written.
                BigDecimal nuevoNEX = PriceList.calcularPrecio(precioNEX, porcDesc.negate(), "M", BigDecimal.ZERO, BigDecimal.ZERO, nDec, redondeos, redondearNEX == 1);
                BigDecimal nuevoBruto = PriceList.calcularPrecio(precioBruto, porcDesc.negate(), "M", BigDecimal.ZERO, BigDecimal.ZERO, nDec, redondeos, redondearBruto == 1);

                DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET precioNEXFinal=" + nuevoNEX + ", " + "precioBrutoFinal=" + nuevoBruto + " WHERE " + "IdProducto=" + idProducto + " AND IdListaPrecios=" + idLista);
            }
        }
        stmt.close();
    }

    // Applies a factor over the base list to details of a derived list
    public void recalcMarginForDetails(DbSession ses, Vector ids, int idLista, BigDecimal factor, int quienManda)
            throws AppException {
        try {
            // 0.-) Inicio escritura
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);

            int nDec = CodigoSecuencia.loadNDecPreciosCalculados(ses);
            // Leo la lista base
            int idListaBase = getBaseListId(ses, idLista);
            // Only derived lists accept a factor; a non-derived list gives an internal error
            // before any row changes.
            if (idListaBase == -1) {
                throw AppException.errorInterno();
            }


            // 1.-) Aplico
            recalcDetailsWithRounding(ses, ids, idLista, idListaBase, factor, quienManda, null, nDec);

            // 2.-) Finalizo escritura
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Reprices selected details of a derived list as the base list price scaled by factor, storing
     * the factor and the margin over the product's net cost. quienManda -1 reads each row's own
     * source; any source other than factor, margin or price leaves the row untouched. The base
     * list must hold each product, and null redondeos loads the table only when the list rounds.
     */
    static void recalcDetailsWithRounding(DbSession ses, Vector ids, int idLista,
            int idListaBase, BigDecimal factor, int quienManda, Vector redondeos, int nDec)
            throws SQLException {
        // 0.-) Tipo de factor
        String tipoFactor = CodigoSecuencia.loadTipoFactorLP(ses);

        // 0.5.-) Leo los datos de la lista
        Vector precList = DbHelper.queryRow(ses, "SELECT redondearPreciosNEX, redondearPreciosBrutos " + "FROM ListaPrecios WHERE id=" + idLista);
        int redondearNEX = ((Integer) precList.get(0)).intValue();
        int redondearBruto = ((Integer) precList.get(1)).intValue();

        // Redondeo si corresponde
        if (redondeos == null && redondearNEX + redondearBruto > 0) {
            redondeos = RoundingDao.queryRoundings(ses);
        }

        // 1.-) Aplica a cada producto
        for (int i = 0; i < ids.size(); i++) {
            int idProducto = ((Integer) ids.get(i)).intValue();
            int quien = quienManda;

            // 1.5.-) Leo el quien manda
            if (quienManda == -1) {
                quien = DbHelper.queryInt(ses, "SELECT quienManda FROM DetalleLP WHERE idProducto=" + idProducto + " AND idListaPrecios=" + idLista);
            }
            DataTable dtDetalles = DbHelper.queryTable(ses, "SELECT precioNEX, precioBruto FROM DetalleLP WHERE idProducto=" + idProducto + " " + "AND idListaPrecios=" + idListaBase);
            BigDecimal precioNEXBase = dtDetalles.getBigDecimal(0, 0);
            BigDecimal precioBrutoBase = dtDetalles.getBigDecimal(0, 1);

            // 2.-) Nuevos precios
            BigDecimal nuevoPorc = factor.subtract(BigDecimal.ONE).multiply(new BigDecimal(100));
            // Factor 1.2 gives nuevoPorc (1.2 − 1) × 100 = 20, applied in mode M to both base
            // prices with no extra cost or value.
            BigDecimal nuevoPrecioNEX = PriceList.calcularPrecio(precioNEXBase, nuevoPorc, "M",
                    BigDecimal.ZERO, BigDecimal.ZERO, nDec, redondeos, redondearNEX == 1);
            BigDecimal nuevoPrecioBruto = PriceList.calcularPrecio(precioBrutoBase, nuevoPorc, "M",
                    BigDecimal.ZERO, BigDecimal.ZERO, nDec, redondeos, redondearBruto == 1);
            // The margin is measured against the product's current net cost under the configured
            // factor type, whatever the row's source.
            BigDecimal nuevoMargen = PriceList.calcularMargen(nuevoPrecioNEX, ProductoDao.queryCostoNEX(ses, idProducto), tipoFactor, BigDecimal.ZERO, BigDecimal.ZERO, nDec);

            // 3.-) Actualiza segun corresponda
            if (quien == PriceList.QUIEN_FACTOR) {
                // The three source branches write the same columns; the factor branch writes
                // QUIEN_FACTOR and the others write back their own source.
                DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET factorListaBase=" + factor + ", " + "precioNEX=" + nuevoPrecioNEX + ", " + "precioBruto=" + nuevoPrecioBruto + ", " + "margen=" + nuevoMargen + ", " + "quienManda=" + PriceList.QUIEN_FACTOR + " WHERE idProducto=" + idProducto + " " + "AND idListaPrecios=" + idLista);
            } else if (quien == PriceList.QUIEN_MARGEN) {
                DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET factorListaBase=" + factor + ", " + "precioNEX=" + nuevoPrecioNEX + ", " + "precioBruto=" + nuevoPrecioBruto + ", " + "margen=" + nuevoMargen + ", " + "quienManda=" + quien + " WHERE idProducto=" + idProducto + " " + "AND idListaPrecios=" + idLista);
            } else if (quien == PriceList.QUIEN_PRECIO) {
                DbHelper.executeUpdate(ses, "UPDATE DetalleLP SET factorListaBase=" + factor + ", " + "precioNEX=" + nuevoPrecioNEX + ", " + "precioBruto=" + nuevoPrecioBruto + ", " + "margen=" + nuevoMargen + ", " + "quienManda=" + quien + " WHERE idProducto=" + idProducto + " " + "AND idListaPrecios=" + idLista);
            }
        }
    }

    // Sets the list price of each product detail of an open document
    static void applyOffersToSale(DbSession ses, TaxDocument doc)
            throws SQLException {
        // Un documento cerrado no se toca
        if (doc.cerrado == 1) {
            return;
        }

        // Walks the document lines and rewrites precioPec and the margin-derived fields of each
        // product or service line; every other line is skipped.
        for (DetalleDocumento det : (Vector<DetalleDocumento>) doc.detalles) {
            if (!Producto.esProductoOServicio(det.tipo)) {
                continue;
            }

            // leo las listas
            int idListaBP = -1;
            int idListaEsp = -1;
            // Customers with id above 1 supply both lists, reloaded for every line; otherwise only
            // the receipt default list is used and the special list stays -1.
            if (doc.idCliente > 1) {
                Client cli = ClienteServicio.cargarCliente(ses, doc.idCliente);
                if (cli != null) {
                    idListaBP = cli.idListaPreciosBP;
                    idListaEsp = cli.idListaPreciosEsp;
                }
            } else {
                // por defecto boleta
                idListaBP = loadReceiptPriceList(ses).id;
            }

            // Net prices (modoIva 0) are requested, the line quantity is passed as margIni, and
            // ponderation is asked for only on tipo 0 lines.
            CostoProveedor quotes = loadSalePrice(ses, doc.tipo, doc.idCliente, det.idProducto, idListaBP, idListaEsp, 0, det.cantidad, det.tipo == 0);
            quotes.ajustar();
            det.precioPec = quotes.precio;

            // aplicarMargen uses the document's criterio, montosBrutos and global discount, so the
            // line is evaluated as it would be on this document.
            det.aplicarMargen(doc.criterio, doc.montosBrutos, doc.totales.descuentoGlobal);
        }
    }

    // Stores in the document the prices it would have with the current price lists
    static void applyCurrentPricesToSale(DbSession ses, TaxDocument doc)
            throws SQLException {
        // Un documento cerrado no se toca
        if (doc.cerrado == 1) {
            return;
        }

        // The live document is repriced first, then a copy is priced separately, so the original
        // lines keep their own prices while receiving the reference values below.
        applyOffersToSale(ses, doc);

        TaxDocument paParaCalcular = doc.copiar();
        for (int i = 0; i < paParaCalcular.detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) paParaCalcular.detalles.get(i);
            if (!Producto.esProductoOServicio(det.tipo)) {
                // Non-product lines are removed from the copy and i steps back, so the line that
                // moved into this index is not skipped.
                paParaCalcular.eliminarDetalle(i);
                i--;
            } else {
                // Unlike applyOffersToSale, the copy is priced through the customer's own lists
                // via loadPriceQuote and in the document's IVA mode.
                CostoProveedor quotes = loadPriceQuote(ses, paParaCalcular.tipo, paParaCalcular.idCliente, det.idProducto, paParaCalcular.montosBrutos, det.cantidad, det.tipo == 0);
                quotes.ajustar();
                det.precio = quotes.precio;
                det.recalcularBase();
            }
        }
        paParaCalcular.recalcular();

        // Copio la nueva información a los detalles del documento original
        int iCalculado = 0;
        for (int i = 0; i < doc.detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) doc.detalles.get(i);
            if (Producto.esProductoOServicio(det.tipo)) {
                // iCalculado walks the copy, which now holds only product and service lines in the
                // same order: for lines product, text, service, the third original line pairs with
                // copy index 1.
                DetalleDocumento det1 = (DetalleDocumento) paParaCalcular.detalles.get(iCalculado);
                iCalculado++;

                det.precioPrevio = det1.precio;
                det.margenPrevio = det1.margen;
                det.minPrevio = det1.minimo;
                det.finalPrevio = det1.precioFinal;
                det.maxPrevio = det1.maximo;
                det.descPrevio = det1.descuentoExtra;
            }
        }

        // The copy's rounding amounts for arguments 0 and 1 are stored as the document's
        // descuentoNEX and descuentoBruto.
        doc.totales.descuentoNEX = paParaCalcular.totales.montoRedondeo(0);
        doc.totales.descuentoBruto = paParaCalcular.totales.montoRedondeo(1);
    }

    /**
     * Maps one DetalleLP row onto a FormatoValor. enOferta, porcDescuentoExtra and the Final price
     * columns are not read, so details loaded through it carry none of those values.
     */
    static FormatoValor readDetail(ResultSet rs)
            throws SQLException {
        FormatoValor det = new FormatoValor();
        det.idLista = rs.getInt("idListaPrecios");
        det.nItem = rs.getInt("NItem");
        det.idProducto = rs.getInt("IdProducto");
        det.precioNEX = rs.getBigDecimal("PrecioNEX");
        det.precioBruto = rs.getBigDecimal("PrecioBruto");
        det.margen = rs.getBigDecimal("Margen");
        det.quienManda = rs.getInt("quienManda");
        det.precioNEXReferencia = rs.getBigDecimal("precioNEXReferencia");
        det.precioBrutoReferencia = rs.getBigDecimal("precioBrutoReferencia");
        det.margenReferenciaCR = rs.getBigDecimal("margenReferenciaCR");
        det.factorListaBase = rs.getBigDecimal("factorListaBase");
        det.quienMandaReferencia = rs.getInt("quienMandaReferencia");
        det.precioNEXMin = rs.getBigDecimal("precioNEXMin");
        det.precioNEXMax = rs.getBigDecimal("precioNEXMax");
        det.precioBrutoMin = rs.getBigDecimal("precioBrutoMin");
        det.precioBrutoMax = rs.getBigDecimal("precioBrutoMax");
        det.margenMinCR = rs.getBigDecimal("margenMinCR");
        det.margenMaxCR = rs.getBigDecimal("margenMaxCR");
        det.quienMandaMin = rs.getInt("quienMandaMin");
        det.quienMandaMax = rs.getInt("quienMandaMax");
        det.porcMaxDescuento = rs.getBigDecimal("porcMaxDescuento");
        det.valorOM = rs.getBigDecimal("valorOM");
        det.tipoOM = rs.getInt("tipoOM");
        det.costoAdic = rs.getBigDecimal("costoAdic");
        det.valorAdic = rs.getBigDecimal("valorAdic");
        return det;
    }

    // Details of the product in the lists shown in product sheets
    static Vector loadDetailsForProductSheet(DbSession ses, Producto prod)
            throws SQLException {
        // Returns the product's details only from lists flagged enFichas, sorted by list name.
        Statement stmt = DbHelper.createStatement(ses);
        ResultSet rs = stmt.executeQuery("SELECT b.* FROM ListaPrecios a, DetalleLP b WHERE a.id=b.idListaPrecios AND a.enFichas=1 AND b.idProducto="
                + prod.id + " ORDER BY a.nombre");
        Vector detalles = new Vector();
        while (rs.next()) {
            detalles.add(readDetail(rs));
        }
        stmt.close();
        return detalles;
    }

    /**
     * Reads the margins by code of one list in nItem order; each entry carries text, lugar,
     * margin, maximum discount and extra value, which PriceList.margenPorCodigo matches against
     * product codes.
     */
    static Vector getMarginCodes(DbSession ses, int idLista)
            throws SQLException {
        Statement stmt = DbHelper.createStatement(ses);
        ResultSet rs = stmt.executeQuery("SELECT a.* FROM MargenIniCodigo a WHERE idListaPrecios=" + idLista
                + " ORDER BY a.nItem");
        Vector margenes = new Vector();
        while (rs.next()) {
            MargenCodigo margen = new MargenCodigo();
            margen.idLista = idLista;
            margen.nItem = rs.getInt("nItem");
            margen.texto = rs.getString("texto");
            margen.lugar = rs.getInt("lugar");
            margen.margen = rs.getBigDecimal("margen");
            margen.porcMaxDescuento = rs.getBigDecimal("porcMaxDescuento");
            margen.valorAdic = rs.getBigDecimal("valorAdic");
            margenes.add(margen);
        }
        stmt.close();
        return margenes;
    }

    // Assigns the price list to the given customers
    public void assignListToClients(DbSession ses, int idLista, Vector idsClientes)
            throws AppException {
        try {
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);
            // The list is checked once and the customers not at all. Global lists go to the
            // customer's BP column, every other tipo to the special column, and unknown customer
            // ids update nothing.
            PriceList lista = loadPriceListById(ses, idLista, false);
            if (lista == null) {
                throw new AppException("La lista de precios indicada YA NO EXISTE.");
            }
            for (int i = 0; i < idsClientes.size(); i++) {
                int idCliente = ((Integer) idsClientes.get(i)).intValue();
                if (lista.tipo == PriceList.TIPO_GLOBAL) {
                    DbHelper.executeUpdate(ses, "UPDATE Cliente SET IdListaPreciosBP=" + idLista + " WHERE Id=" + idCliente);
                } else {
                    DbHelper.executeUpdate(ses, "UPDATE Cliente SET IdListaPreciosEsp=" + idLista + " WHERE Id=" + idCliente);
                }
            }
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Removes the special price list of the given customers
    public void clearSpecialListOfClients(DbSession ses, Vector idsClientes)
            throws AppException {
        try {
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);
            for (int i = 0; i < idsClientes.size(); i++) {
                int idCliente = ((Integer) idsClientes.get(i)).intValue();
                // NULL is stored, not -1; loadSaleWithRange turns a missing value into -1 through
                // hasValue.
                DbHelper.executeUpdate(ses, "UPDATE Cliente SET idListaPreciosEsp=NULL WHERE id=" + idCliente);
            }
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Creates a price list with its details
    public int createPriceList(DbSession ses, PriceList lista)
            throws AppException {
        try {
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);
            // Validation runs before any id is taken; insertPriceList then writes the header, the
            // margins by code and the details.
            lista.validar();
            insertPriceList(ses, lista);
            DbHelper.endWrite(ses);
            return lista.id;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Inserts the header with a fresh id, its margins by code and then the details through
     * createListDetails, returning the new id, which is also written into lista.id.
     */
    static int insertPriceList(DbSession ses, PriceList lista)
            throws SQLException, AppException {
        // With factor type D the initial margin must be under 100, the same limit
        // applyMarginToDetails enforces.
        if (CodigoSecuencia.loadTipoFactorLP(ses).equals("D") && lista.margenInicial.compareTo(new BigDecimal(100)) >= 0) {
            throw new AppException("Indique un MARGEN V\u00c1LIDO (menor a 100)");
        }
        lista.id = DbHelper.nextId(ses, "ListaPrecios");
        lista.normalizar();
        DbHelper.executeUpdate(ses,
                "INSERT INTO ListaPrecios (id, nombre, enFichas, tipo, margenInicial, margenInicialServicios, margenReferenciaCRInicial, margenMinCRInicial, margenMaxCRInicial, idListaBase, factorListaBase, factorListaBaseS, porcMaxDescuentoInicial, quienMandaInicial, valorAdicInicial, redondearPreciosNEX, redondearPreciosBrutos, redondearPondPXC, permitePondPXC) VALUES ("
                + lista.id + ", '" + escapeSql(lista.nombre) + "', " + lista.enFichas + ", " + lista.tipo + ", " + lista.margenInicial + ", " + lista.margenInicialServicios + ", " + lista.margenRefCRInicial
                + ", " + lista.margenMinCRInicial + ", " + lista.margenMaxCRInicial + ", " + SqlFormat.formatId((long) lista.idListaBase) + ", " + lista.factorListaBase + ", " + lista.factorListaBaseS + ", "
                + lista.porcMaxDescuentoInicial + ", " + lista.quienMandaInicial + ", " + lista.valorAdicInicial + ", " + lista.redondearPreciosNEX + ", " + lista.redondearPreciosBrutos + ", " + lista.redondearPondPXC + ", " + lista.permitePondPXC + ")");
        // Each margin by code is inserted with its own idLista and nItem as received, its text
        // escaped.
        for (int i = 0; i < lista.margenesCodigo.size(); i++) {
            MargenCodigo margen = (MargenCodigo) lista.margenesCodigo.get(i);
            DbHelper.executeUpdate(ses,
                    "INSERT INTO MargenIniCodigo (idListaPrecios, nItem, texto, lugar, margen, porcMaxDescuento, valorAdic) VALUES ("
                    + margen.idLista + ", " + margen.nItem + ", '" + escapeSql(margen.texto) + "', " + margen.lugar + ", " + margen.margen + ", " + margen.porcMaxDescuento + ", " + margen.valorAdic
                    + ")");
        }
        // Details are built only after the header exists, because createListDetails reloads the
        // list by id.
        createListDetails(ses, lista.id);
        return lista.id;
    }

    // Fills the details of a new list: derived lists from their base list, global lists with every product
    static void createListDetails(DbSession ses, int idLista)
            throws SQLException {
        // Three cases: a derived list copies every row of its base list repriced by its factors; a
        // non-derived partial list is left empty; a global list gets a row for every product and
        // service.
        PriceList lista = loadPriceListById(ses, idLista, false);
        if (lista.idListaBase != 0) {
            String tipoFactor = CodigoSecuencia.loadTipoFactorLP(ses);
            int nDec = CodigoSecuencia.loadNDecPreciosCalculados(ses);
            Vector redondeos = null;
            if (lista.redondearPreciosNEX + lista.redondearPreciosBrutos != 0) {
                redondeos = RoundingDao.queryRoundings(ses);
            }
            // Products and other items use separate factors: factorListaBase 1.10 and
            // factorListaBaseS 1.05 give 10 and 5 percent over the base prices.
            BigDecimal porcFactor = lista.factorListaBase.subtract(BigDecimal.ONE).multiply(new BigDecimal(100));
            BigDecimal porcFactorS = lista.factorListaBaseS.subtract(BigDecimal.ONE).multiply(new BigDecimal(100));
            DataTable detallesBase = DbHelper.queryTable(ses,
                    "SELECT a.id, a.tipo, a.costoNEX, a.precioNEX, b.precioNEX, b.precioBruto FROM Producto a, DetalleLP b WHERE a.id=b.idProducto AND b.idListaPrecios="
                    + lista.idListaBase);
            for (int i = 0; i < detallesBase.rowCount(); i++) {
                int idProducto = detallesBase.getInt(i, 0);
                int tipoProd = detallesBase.getInt(i, 1);
                BigDecimal costoNEX = detallesBase.getBigDecimal(i, 2);
                BigDecimal precioNEXProd = detallesBase.getBigDecimal(i, 3);
                BigDecimal precioNEXBase = detallesBase.getBigDecimal(i, 4);
                BigDecimal precioBrutoBase = detallesBase.getBigDecimal(i, 5);
                BigDecimal precioNEX;
                BigDecimal precioBruto;
                BigDecimal margen;
                BigDecimal factor;
                if (tipoProd == 0) {
                    // Product margins are measured over costoNEX from the new derived price; for
                    // services the margin compares the catalogue net price with costoNEX instead.
                    precioNEX = PriceList.calcularPrecio(precioNEXBase, porcFactor, "M", BigDecimal.ZERO, BigDecimal.ZERO, nDec,
                            redondeos, lista.redondearPreciosNEX == 1);
                    precioBruto = PriceList.calcularPrecio(precioBrutoBase, porcFactor, "M", BigDecimal.ZERO, BigDecimal.ZERO, nDec,
                            redondeos, lista.redondearPreciosBrutos == 1);
                    margen = PriceList.calcularMargen(precioNEX, costoNEX, tipoFactor, BigDecimal.ZERO, BigDecimal.ZERO, nDec);
                    factor = lista.factorListaBase;
                } else {
                    precioNEX = PriceList.aplicarPorcentaje(precioNEXBase, porcFactorS, nDec, redondeos, lista.redondearPreciosNEX == 1);
                    precioBruto = PriceList.aplicarPorcentaje(precioBrutoBase, porcFactorS, nDec, redondeos, lista.redondearPreciosBrutos == 1);
                    margen = PriceList.calcularMargen(precioNEXProd, costoNEX, tipoFactor, BigDecimal.ZERO, BigDecimal.ZERO, nDec);
                    factor = lista.factorListaBaseS;
                }
                // Rows are numbered from 1 in the order the base query returns them, take the
                // list's initial maximum discount and start factor-driven; final prices are not
                // set by this insert.
                DbHelper.executeUpdate(ses,
                        "INSERT INTO DetalleLP (idListaPrecios, nItem, idProducto, factorListaBase, margen, precioNEX, precioBruto, porcMaxDescuento, quienManda) VALUES ("
                        + idLista + "," + (i + 1) + "," + idProducto + ", " + factor + ", " + margen + ", " + precioNEX + ", " + precioBruto
                        + ", " + lista.porcMaxDescuentoInicial + ", " + PriceList.QUIEN_FACTOR + ")");
            }
            return;
        }
        // Non-derived partial lists start empty; products are added one by one through
        // addProductToList.
        if (lista.tipo != PriceList.TIPO_GLOBAL) {
            return;
        }
        Vector redondeos = null;
        if (lista.redondearPreciosNEX + lista.redondearPreciosBrutos != 0) {
            redondeos = RoundingDao.queryRoundings(ses);
        }
        String tipoFactor = CodigoSecuencia.loadTipoFactorLP(ses);
        int nDec = CodigoSecuencia.loadNDecPreciosCalculados(ses);
        // Only ids above 0 with tipo 0 or 4 qualify; nItem is the position in this result plus 1.
        DataTable productos = DbHelper.queryTable(ses,
                "SELECT id, codigo, tipo, costoNEX, costoBruto, precioNEX, precioBruto FROM Producto WHERE Id>0 AND (tipo=0 OR tipo=4)");
        String inicioInsert = "INSERT INTO DetalleLP (IdListaPrecios, NItem, IdProducto, PrecioNEX, PrecioBruto, Margen, QuienManda, porcMaxDescuento, precioNEXFinal, precioBrutoFinal, valorAdic) VALUES";
        String sql = inicioInsert;
        // Se insertan en lotes de varias filas por sentencia
        int enLote = 0;
        for (int i = 0; i < productos.rowCount(); i++) {
            int idProducto = productos.getInt(i, 0);
            String codigo = "" + productos.getValue(i, 1);
            int tipoProd = productos.getInt(i, 2);
            BigDecimal costoNEX = productos.getBigDecimal(i, 3);
            BigDecimal costoBruto = productos.getBigDecimal(i, 4);
            BigDecimal precioNEX = productos.getBigDecimal(i, 5);
            BigDecimal precioBruto = productos.getBigDecimal(i, 6);
            FormatoValor det = new FormatoValor();
            det.idLista = lista.id;
            det.idProducto = idProducto;
            det.porcMaxDescuento = lista.porcMaxDescuentoInicial;
            det.quienManda = lista.quienMandaInicial;
            if (tipoProd == 0) {
                det.margen = lista.margenInicial;
                det.valorAdic = lista.valorAdicInicial;
                // A matching margin by code overrides margin, maximum discount and extra value for
                // that product; otherwise the list's initial values apply.
                MargenCodigo margenCodigo = lista.margenPorCodigo(codigo);
                if (margenCodigo != null) {
                    det.margen = margenCodigo.margen;
                    det.porcMaxDescuento = margenCodigo.porcMaxDescuento;
                    det.valorAdic = margenCodigo.valorAdic;
                }
                // Cost-based pricing with no extra cost and the chosen extra value, each side
                // rounded by its own list flag.
                det.precioNEX = PriceList.calcularPrecio(costoNEX, det.margen, tipoFactor, BigDecimal.ZERO, det.valorAdic, nDec, redondeos, lista.redondearPreciosNEX == 1);
                det.precioBruto = PriceList.calcularPrecio(costoBruto, det.margen, tipoFactor, BigDecimal.ZERO, det.valorAdic, nDec, redondeos, lista.redondearPreciosBrutos == 1);
            } else {
                // Services are priced from their catalogue net and gross prices through
                // aplicarPorcentaje instead of from cost.
                det.precioNEX = PriceList.aplicarPorcentaje(precioNEX, det.margen, nDec, redondeos, lista.redondearPreciosNEX == 1);
                det.precioBruto = PriceList.aplicarPorcentaje(precioBruto, det.margen, nDec, redondeos, lista.redondearPreciosBrutos == 1);
            }
            det.precioNEXFinal = det.precioNEX;
            det.precioBrutoFinal = det.precioBruto;
            // enLote counts the rows already in sql. At 100 the current row is appended as the
            // 101st and the statement runs; enLote becomes -1 so the increment below restarts it
            // at 0. Rows 0 to 100 go in the first statement, 101 to 201 in the next, and so on.
            if (enLote == 100) {
                DbHelper.executeUpdate(ses,
                        sql + ",(" + lista.id + "," + (i + 1) + "," + det.idProducto + "," + det.precioNEX + "," + det.precioBruto + "," + det.margen + ","
                        + det.quienManda + "," + det.porcMaxDescuento + "," + det.precioNEXFinal + "," + det.precioBrutoFinal + "," + det.valorAdic + ")");
                sql = inicioInsert;
                enLote = -1;
            } else {
                if (enLote > 0) {
                    sql = sql + ", ";
                }
                sql = sql + "(" + lista.id + "," + (i + 1) + "," + det.idProducto + "," + det.precioNEX + "," + det.precioBruto + "," + det.margen + ","
                        + det.quienManda + "," + det.porcMaxDescuento + "," + det.precioNEXFinal + "," + det.precioBrutoFinal + "," + det.valorAdic + ")";
            }
            enLote++;
        }
        // Sends the partial last batch. With no products, or when the last row closed a full
        // batch, nothing is pending and no statement runs.
        if (enLote > 0) {
            DbHelper.executeUpdate(ses, sql);
        }
    }

    // Updates a price list's header and its margins by code
    public void updatePriceList(DbSession ses, PriceList lista)
            throws AppException {
        try {
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);
            lista.validar();
            // Reloads the stored list so the incoming copy can be checked against it: tipo and
            // idListaBase must not change.
            PriceList actual = loadPriceListById(ses, lista.id, false);
            if (actual == null) {
                throw new AppException("YA NO EXISTE la lista de precios indicada.");
            }
            if (lista.tipo != actual.tipo) {
                throw new AppException("Est\u00e1 trabajando con informaci\u00f3n NO ACTUALIZADA. Por favor haga todo de nuevo.");
            }
            lista.validar();
            lista.normalizar();
            if (lista.idListaBase != actual.idListaBase) {
                throw AppException.errorInterno();
            }
            // Derived lists skip the under-100 rule; non-derived ones apply it to the initial
            // margin and to every margin by code when the factor type is D.
            if (lista.idListaBase <= 0 && CodigoSecuencia.loadTipoFactorLP(ses).equals("D")) {
                if (lista.margenInicial.compareTo(new BigDecimal(100)) >= 0) {
                    throw new AppException("El margen debe ser menor a 100");
                }
                for (int i = 0; i < lista.margenesCodigo.size(); i++) {
                    if (((MargenCodigo) lista.margenesCodigo.get(i)).margen.compareTo(new BigDecimal(100)) >= 0) {
                        throw new AppException("Los m\u00e1rgenes seg\u00fan c\u00f3digo deben ser menor a 100");
                    }
                }
            }
            DbHelper.executeUpdate(ses,
                    "UPDATE ListaPrecios SET nombre='" + escapeSql(lista.nombre) + "', enFichas=" + lista.enFichas + ", "
                    + "margenInicial=" + lista.margenInicial + ", margenInicialServicios=" + lista.margenInicialServicios + ", "
                    + "margenReferenciaCRInicial=" + lista.margenRefCRInicial + ", "
                    + "margenMinCRInicial=" + lista.margenMinCRInicial + ", margenMaxCRInicial=" + lista.margenMaxCRInicial + ", "
                    + "idListaBase=" + SqlFormat.formatId((long) lista.idListaBase) + ", factorListaBase=" + lista.factorListaBase + ", "
                    + "factorListaBaseS=" + lista.factorListaBaseS + ","
                    + "porcMaxDescuentoInicial=" + lista.porcMaxDescuentoInicial + ", quienMandaInicial=" + lista.quienMandaInicial + ", "
                    + "valorAdicInicial=" + lista.valorAdicInicial + ", redondearPreciosNEX=" + lista.redondearPreciosNEX + ", "
                    + "redondearPreciosBrutos=" + lista.redondearPreciosBrutos + ", redondearPondPXC=" + lista.redondearPondPXC + ", "
                    + "permitePondPXC=" + lista.permitePondPXC + " WHERE id=" + lista.id);
            // Margins by code are replaced as a whole: every row of the list is deleted and the
            // incoming ones inserted.
            DbHelper.executeUpdate(ses, "DELETE FROM MargenIniCodigo WHERE idListaPrecios=" + lista.id);
            for (int i = 0; i < lista.margenesCodigo.size(); i++) {
                MargenCodigo margen = (MargenCodigo) lista.margenesCodigo.get(i);
                DbHelper.executeUpdate(ses,
                        "INSERT INTO MargenIniCodigo (idListaPrecios, nItem, texto, lugar, margen, porcMaxDescuento, valorAdic) VALUES ("
                        + margen.idLista + ", " + margen.nItem + ", '" + escapeSql(margen.texto) + "', " + margen.lugar + ", " + margen.margen + ", " + margen.porcMaxDescuento + ", "
                        + margen.valorAdic + ")");
            }
            // Si cambia el redondeo se recalculan los precios de la lista
            if (lista.redondearPreciosNEX != actual.redondearPreciosNEX || lista.redondearPreciosBrutos != actual.redondearPreciosBrutos) {
                // Only margin- and price-driven rows of this list are repriced; factor-driven rows
                // keep their prices.
                recalcPricesForListProducts(ses, lista.id, null);
            }
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Deletes a price list that is not in use
    public void deletePriceList(DbSession ses, int idLista)
            throws AppException {
        try {
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);
            // Lists referenced by any customer, in either list column, cannot be deleted.
            if (DbHelper.exists(ses, "SELECT id FROM Cliente WHERE IdListaPreciosEsp=" + idLista + " OR IdListaPreciosBP=" + idLista)) {
                throw new AppException("La lista de precios se encuentra asociada a cliente(s). No se puede eliminar.");
            }
            // The sum test refuses a list holding any of the three default flags.
            if (DbHelper.exists(ses,
                    "SELECT Id FROM ListaPrecios WHERE Id=" + idLista
                    + " AND PorDefecto+porDefectoInformes+porDefectoBoletas>0")) {
                throw new AppException("La lista de precios se est\u00e1 usando como una por defecto. No se puede eliminar.");
            }
            // Dependent rows are deleted first and the header last.
            DbHelper.executeUpdate(ses, "DELETE FROM MargenIniCodigo WHERE IdListaPrecios=" + idLista);
            DbHelper.executeUpdate(ses, "DELETE FROM AccesoRemotoLP WHERE IdListaPrecios=" + idLista);
            DbHelper.executeUpdate(ses, "DELETE FROM DetalleLP WHERE IdListaPrecios=" + idLista);
            DbHelper.executeUpdate(ses, "DELETE FROM ListaPrecios WHERE Id=" + idLista);
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Lists the remote accesses of other companies to price lists
    public Vector getRemoteAccesses(DbSession ses)
            throws AppException {
        try {
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);
            Vector accesos = new Vector();
            DataTable dtAccesos = DbHelper.queryTable(ses,
                    "SELECT idOtraEmpresa, idListaPrecios FROM AccesoRemotoLP ORDER BY idOtraEmpresa");
            for (int i = 0; i < dtAccesos.rowCount(); i++) {
                AccesoRemoto acceso = new AccesoRemoto();
                acceso.idOtraEmpresa = dtAccesos.getInt(i, 0);
                acceso.idListaPrecios = dtAccesos.getInt(i, 1);
                accesos.add(acceso);
            }
            DbHelper.endRead(ses);
            return accesos;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Registers another company's access to a list after validation; an existing pair is refused
     * before the insert.
     */
    public void addRemoteAccess(DbSession ses, AccesoRemoto acceso)
            throws AppException {
        try {
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);
            acceso.validar();
            if (DbHelper.exists(ses,
                    "SELECT * FROM AccesoRemotoLP WHERE IdListaPrecios=" + acceso.idListaPrecios + " AND IdOtraEmpresa=" + acceso.idOtraEmpresa)) {
                throw new AppException("YA EST\u00c1 REGISTRADO.");
            }
            DbHelper.executeUpdate(ses,
                    "INSERT INTO AccesoRemotoLP (idOtraEmpresa, idListaPrecios) VALUES (" + acceso.idOtraEmpresa + ", " + acceso.idListaPrecios + ")");
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Deleting a missing pair affects no rows and is not reported.
     */
    public void removeRemoteAccess(DbSession ses, int idOtraEmpresa, int idLista)
            throws AppException {
        try {
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);
            DbHelper.executeUpdate(ses, "DELETE FROM AccesoRemotoLP WHERE idOtraEmpresa=" + idOtraEmpresa + " AND idListaPrecios=" + idLista);
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Removes products from a partial, non-derived list
    public void removeDetailsFromList(DbSession ses, int idLista, Vector ids)
            throws AppException {
        try {
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);
            // Reads tipo and idListaBase in one row; an empty row means the list no longer exists.
            Vector datosLista = DbHelper.queryRow(ses, "SELECT tipo, idListaBase FROM ListaPrecios WHERE id=" + idLista);
            if (datosLista.size() == 0) {
                throw AppException.errorInterno();
            }
            int tipo = (Integer) datosLista.get(0);
            int idListaBase = (Integer) datosLista.get(1);
            if (tipo == -1) {
                throw AppException.errorInterno();
            }
            // Only partial, non-derived lists lose rows here; global and derived lists are
            // refused.
            if (tipo != PriceList.TIPO_PARCIAL) {
                throw new AppException("Tipo de Lista NO CORRESPONDE");
            }
            if (idListaBase > 0) {
                throw new AppException("No puede quitar detalles de lista derivada");
            }
            for (Integer idProducto : (Vector<Integer>) ids) {
                int id = idProducto;
                // Rows of the same products in lists derived from this one are not deleted by this
                // loop.
                DbHelper.executeUpdate(ses, "DELETE FROM DetalleLP WHERE IdListaPrecios=" + idLista + " AND idProducto=" + id);
            }
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Sets the default lists for invoices, receipts and reports
    public void setDefaultLists(DbSession ses, int idListaFacturas, int idListaBoletas, int idListaInformes)
            throws AppException {
        try {
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);
            // All three target lists must exist before any flag is cleared.
            if (!DbHelper.exists(ses, "SELECT Id FROM ListaPrecios WHERE Id=" + idListaFacturas)) {
                throw new AppException("YA NO EXISTE la lista de precios para facturas indicada!");
            }
            if (!DbHelper.exists(ses, "SELECT Id FROM ListaPrecios WHERE Id=" + idListaBoletas)) {
                throw new AppException("YA NO EXISTE la lista de precios para boletas indicada!");
            }
            if (!DbHelper.exists(ses, "SELECT Id FROM ListaPrecios WHERE Id=" + idListaInformes)) {
                throw new AppException("YA NO EXISTE la lista de precios para informes indicada!");
            }
            // Clearing every flag first leaves exactly one list per flag; one list may hold two or
            // all three flags.
            DbHelper.executeUpdate(ses, "UPDATE ListaPrecios SET PorDefecto=0, porDefectoBoletas=0, porDefectoInformes=0");
            DbHelper.executeUpdate(ses, "UPDATE ListaPrecios SET PorDefecto=1 WHERE Id=" + idListaFacturas);
            DbHelper.executeUpdate(ses, "UPDATE ListaPrecios SET PorDefectoBoletas=1 WHERE Id=" + idListaBoletas);
            DbHelper.executeUpdate(ses, "UPDATE ListaPrecios SET PorDefectoInformes=1 WHERE Id=" + idListaInformes);
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * The invoice default is the list flagged porDefecto, loaded without details.
     */
    public PriceList getInvoiceDefaultList(DbSession ses)
            throws AppException {
        try {
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);
            PriceList lista = loadInvoiceDefaultList(ses);
            DbHelper.endRead(ses);
            return lista;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Takes the first id flagged porDefecto; at least one such row must exist.
     */
    static PriceList loadInvoiceDefaultList(DbSession ses)
            throws SQLException {
        return loadPriceListById(ses,
                ((Integer) ((Vector) DbHelper.queryRows(ses, "SELECT Id FROM ListaPrecios WHERE PorDefecto=1").get(0)).get(0))
                .intValue(), false);
    }

    /**
     * The receipt default is the list flagged PorDefectoBoletas, loaded without details.
     */
    public PriceList getReceiptDefaultList(DbSession ses)
            throws AppException {
        try {
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);
            PriceList lista = loadReceiptPriceList(ses);
            DbHelper.endRead(ses);
            return lista;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Takes the first id flagged PorDefectoBoletas; at least one such row must exist.
     */
    static PriceList loadReceiptPriceList(DbSession ses)
            throws SQLException {
        return loadPriceListById(ses,
                ((Integer) ((Vector) DbHelper.queryRows(ses, "SELECT Id FROM ListaPrecios WHERE PorDefectoBoletas=1").get(0))
                .get(0)).intValue(), false);
    }

    /**
     * The report default is the list flagged PorDefectoInformes, loaded without details.
     */
    public PriceList getReportDefaultList(DbSession ses)
            throws AppException {
        try {
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);
            PriceList lista = loadReportDefaultList(ses);
            DbHelper.endRead(ses);
            return lista;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Takes the first id flagged PorDefectoInformes; at least one such row must exist.
     */
    static PriceList loadReportDefaultList(DbSession ses)
            throws SQLException {
        return loadPriceListById(ses,
                ((Integer) ((Vector) DbHelper.queryRows(ses, "SELECT Id FROM ListaPrecios WHERE PorDefectoInformes=1").get(0))
                .get(0)).intValue(), false);
    }

    // Recalculates net/gross costs and service prices with the current taxes (-1: every product)
    static void recalcProductTaxes(DbSession ses, int idProducto)
            throws SQLException {
        // Recomputes the dependent cost side for one product or, with -1, every product with id
        // above 0, then reprices their list details.
        CompanySettings config = CodigoSecuencia.loadConfigPrecios(ses);
        String sqlBase = "SELECT a.id, a.tipo, a.exento, a.costoNEX, a.costoBruto, a.precioNEX, a.precioBruto FROM Producto a ";
        String sql;
        if (idProducto != -1) {
            sql = sqlBase + "WHERE a.Id=" + idProducto;
        } else {
            sql = sqlBase + "WHERE a.Id>0";
        }
        Statement stmt = DbHelper.createStatement(ses);
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
            // Exempt items keep their costs; the repricing after the loop still includes them.
            if (rs.getInt("Exento") == 1) {
                continue;
            }
            int id = rs.getInt("Id");
            int tipoProd = rs.getInt("tipo");
            BigDecimal porcImpuesto = config.porcIva;
            // The first additional tax counts only for products (tipo 0) when the feature is on.
            if (Configuracion.usaImpuestoAdicional && tipoProd == 0) {
                InfoImpuestosProducto info = ProductoDao.loadInfoImpuestos(ses, id);
                if (info.impuestos.size() > 0) {
                    porcImpuesto = porcImpuesto.add(((Impuesto) info.impuestos.get(0)).porcentaje);
                }
            }
            // From net, costoBruto is rebuilt from costoNEX; from gross, costoNEX = costoBruto /
            // ((porc + 100) / 100), the divisor at 4 decimals. Example IVA 19: 1190 / 1.19 = 1000.
            if (config.tipoCalculo == DocumentType.CALC_DESDE_NETO) {
                BigDecimal costoBruto = PriceList.calcularBruto(rs.getBigDecimal("CostoNEX"), porcImpuesto, config.decimales);
                DbHelper.executeUpdate(ses, "UPDATE Producto SET CostoBruto=" + costoBruto + " WHERE Id=" + id);
            } else if (config.tipoCalculo == DocumentType.CALC_DESDE_BRUTO) {
                BigDecimal costoNEX = rs.getBigDecimal("CostoBruto")
                        .divide(porcImpuesto.add(new BigDecimal(100)).divide(new BigDecimal(100), 4, RoundingMode.HALF_UP), config.decimales,
                        RoundingMode.HALF_UP);
                DbHelper.executeUpdate(ses, "UPDATE Producto SET CostoNEX=" + costoNEX + " WHERE Id=" + id);
            }
            // Services (tipo 4) also get their catalogue price pair rebuilt, with IVA only.
            if (tipoProd == 4) {
                BigDecimal precioNEX = rs.getBigDecimal("precioNEX");
                BigDecimal precioBruto = rs.getBigDecimal("precioBruto");
                if (config.tipoCalculo == DocumentType.CALC_DESDE_NETO) {
                    precioBruto = PriceList.calcularBruto(precioNEX, config.porcIva, config.decimales);
                } else if (config.tipoCalculo == DocumentType.CALC_DESDE_BRUTO) {
                    precioNEX = PriceList.calcularNeto(precioBruto, config.porcIva, config.decimales);
                }
                DbHelper.executeUpdate(ses,
                        "UPDATE Producto SET precioNEX=" + precioNEX + ", precioBruto=" + precioBruto + " WHERE Id="
                        + id);
            }
        }
        stmt.close();
        // Every list (-1) is repriced for margin- and price-driven rows of this product, or of all
        // products.
        if (idProducto != -1) {
            recalcPricesForListProducts(ses, -1, Util.toVector(idProducto));
        } else {
            recalcPricesForListProducts(ses, -1, null);
        }
    }

    // Sets the maximum discount of product details
    public void setMaxDiscountForDetails(DbSession ses, int idLista, Vector ids, BigDecimal porcMaxDescuento)
            throws AppException {
        try {
            DbHelper.beginWrite(ses);
            Permisos.verificarPermiso(ses, 0);
            for (int i = 0; i < ids.size(); i++) {
                int idProducto = (Integer) ids.get(i);
                // Only this list's rows change; derived lists keep their own maximum discount.
                DbHelper.executeUpdate(ses,
                        "UPDATE DetalleLP SET porcMaxDescuento=" + porcMaxDescuento + " WHERE idProducto=" + idProducto
                        + " AND IdListaPrecios=" + idLista);
            }
            DbHelper.endWrite(ses);
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Reapplies the current prices of every detail of a list (-1: every list)
    static void recalcListPrices(DbSession ses, int idLista)
            throws AppException, SQLException {
        // Re-applies each detail's stored prices through applyPricesWithTax with opcion -1, so
        // sources stay while margins and the non-driving side are rebuilt and derived lists
        // refreshed; idLista -1 covers every list in id order.
        CompanySettings config = CodigoSecuencia.loadConfigPrecios(ses);
        Vector redondeos = RoundingDao.queryRoundings(ses);
        Vector idsListas = new Vector();
        if (idLista != -1) {
            idsListas.add(Integer.valueOf(idLista));
        } else {
            DataTable dtListas = DbHelper.queryTable(ses, "SELECT id FROM ListaPrecios ORDER BY id");
            for (int i = 0; i < dtListas.rowCount(); i++) {
                idsListas.add(Integer.valueOf(dtListas.getInt(i, 0)));
            }
        }
        for (int i = 0; i < idsListas.size(); i++) {
            int id = (Integer) idsListas.get(i);
            // Only products and services (tipo 0 or 4) are re-applied, one product per call.
            DataTable detalles = DbHelper.queryTable(ses,
                    "SELECT a.id, b.precioNEX, b.precioBruto FROM Producto a, DetalleLP b WHERE a.id=b.idProducto AND (a.tipo=0 OR a.tipo=4) AND b.idListaPrecios="
                    + id);
            for (int j = 0; j < detalles.rowCount(); j++) {
                int idProducto = detalles.getInt(j, 0);
                BigDecimal precioNEX = detalles.getBigDecimal(j, 1);
                BigDecimal precioBruto = detalles.getBigDecimal(j, 2);
                applyPricesWithTax(ses, config, redondeos, Util.toVector(idProducto), id, precioNEX, precioBruto, -1);
            }
        }
    }

    // Reapplies the current prices of a product in a list (-1: every list)
    static void recalcProductAcrossLists(DbSession ses, int idLista, int idProducto)
            throws AppException, SQLException {
        // Same as recalcListPrices restricted to one product; lists not holding it yield no rows.
        CompanySettings config = CodigoSecuencia.loadConfigPrecios(ses);
        Vector redondeos = RoundingDao.queryRoundings(ses);
        Vector idsListas = new Vector();
        if (idLista != -1) {
            idsListas.add(Integer.valueOf(idLista));
        } else {
            DataTable dtListas = DbHelper.queryTable(ses, "SELECT id FROM ListaPrecios ORDER BY id");
            for (int i = 0; i < dtListas.rowCount(); i++) {
                idsListas.add(Integer.valueOf(dtListas.getInt(i, 0)));
            }
        }
        for (int i = 0; i < idsListas.size(); i++) {
            int id = (Integer) idsListas.get(i);
            DataTable detalles = DbHelper.queryTable(ses,
                    "SELECT a.id, b.precioNEX, b.precioBruto FROM Producto a, DetalleLP b WHERE a.id=b.idProducto AND (a.tipo=0 OR a.tipo=4) AND b.idListaPrecios="
                    + id + " AND b.idProducto=" + idProducto);
            for (int j = 0; j < detalles.rowCount(); j++) {
                int idProd = detalles.getInt(j, 0);
                BigDecimal precioNEX = detalles.getBigDecimal(j, 1);
                BigDecimal precioBruto = detalles.getBigDecimal(j, 2);
                applyPricesWithTax(ses, config, redondeos, Util.toVector(idProd), id, precioNEX, precioBruto, -1);
            }
        }
    }

    // Recalculates factor-driven details of derived lists (null ids: every product)
    static void recalcPricesForProducts(DbSession ses, int idLista, Vector ids)
            throws SQLException {
        // Reprices factor-driven details of derived lists from their base lists; ids null runs one
        // pass over the list, or every list with -1, otherwise one pass per product.
        int nDec = CodigoSecuencia.loadNDecPreciosCalculados(ses);
        String tipoFactor = CodigoSecuencia.loadTipoFactorLP(ses);
        Vector redondeos = RoundingDao.queryRoundings(ses);
        if (ids == null) {
            recalcFactorDrivenDetails(ses, idLista, -1, nDec, tipoFactor, redondeos);
        } else {
            for (int i = 0; i < ids.size(); i++) {
                recalcFactorDrivenDetails(ses, idLista, ((Integer) ids.get(i)).intValue(), nDec, tipoFactor, redondeos);
            }
        }
    }

    /**
     * Reprices margin- and price-driven details of every product in every list.
     */
    static void recalcAllPrices(DbSession ses)
            throws SQLException {
        recalcPricesForListProducts(ses, -1, null);
    }

    // Recalculates margin- and price-driven details (idLista -1: every list, null ids: every product)
    static void recalcPricesForListProducts(DbSession ses, int idLista, Vector ids)
            throws SQLException {
        // Reprices margin- and price-driven details; idLista -1 and null ids widen to every list
        // and product. Settings and the rounding table are loaded once per call.
        int nDec = CodigoSecuencia.loadNDecPreciosCalculados(ses);
        String tipoFactor = CodigoSecuencia.loadTipoFactorLP(ses);
        Vector redondeos = RoundingDao.queryRoundings(ses);
        if (ids == null) {
            recalcMarginDrivenDetails(ses, idLista, -1, nDec, tipoFactor, redondeos);
        } else {
            for (int i = 0; i < ids.size(); i++) {
                recalcMarginDrivenDetails(ses, idLista, ((Integer) ids.get(i)).intValue(), nDec, tipoFactor, redondeos);
            }
        }
    }

    /**
     * One query joins product, detail and list, optionally narrowed by list and product. Margin-
     * and price-driven rows are repriced from the base with the stored margin and extras; derived
     * lists get a new factor, non-derived lists push to their derived lists.
     */
    static void recalcMarginDrivenDetails(DbSession ses, int idLista, int idProducto, int nDec, String tipoFactor, Vector redondeos)
            throws SQLException {
        String sql = "SELECT a.Id, a.tipo, a.Exento, a.costoNEX, a.costoBruto, a.precioNEX AS A_PRECIONEX, a.precioBruto AS A_PRECIOBRUTO, b.*, c.redondearPreciosNEX, c.redondearPreciosBrutos, c.idListaBase FROM Producto a, DetalleLP b, ListaPrecios c WHERE a.id=b.idProducto AND b.idListaPrecios=c.id ";
        if (idLista != -1) {
            sql = sql + "AND c.id=" + idLista + " ";
        }
        if (idProducto != -1) {
            sql = sql + "AND a.id=" + idProducto + " ";
        }
        Statement stmt = DbHelper.createStatement(ses);
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
            int idListaDet = rs.getInt("idListaPrecios");
            int idProd = rs.getInt("Id");
            int tipoProd = rs.getInt("tipo");
            BigDecimal costoAdic = rs.getBigDecimal("costoAdic");
            BigDecimal valorAdic = rs.getBigDecimal("valorAdic");
            BigDecimal baseNEX;
            BigDecimal baseBruto;
            if (tipoProd == 0) {
                baseNEX = rs.getBigDecimal("costoNEX");
                baseBruto = rs.getBigDecimal("costoBruto");
            } else {
                baseNEX = rs.getBigDecimal("A_PRECIONEX");
                baseBruto = rs.getBigDecimal("A_PRECIOBRUTO");
            }
            int quienManda = rs.getInt("quienManda");
            Vector redondeosLista = null;
            int redondearNEX = rs.getInt("redondearPreciosNEX");
            int redondearBruto = rs.getInt("redondearPreciosBrutos");
            // The shared rounding table is used only for lists that round at least one side.
            if (redondearNEX + redondearBruto != 0) {
                redondeosLista = redondeos;
            }
            // Factor-driven rows are left to recalcFactorDrivenDetails; price-driven rows are
            // repriced from their margin here, like margin-driven ones.
            if (quienManda != PriceList.QUIEN_MARGEN && quienManda != PriceList.QUIEN_PRECIO) {
                continue;
            }
            int idListaBase = rs.getInt("idListaBase");
            BigDecimal factor = rs.getBigDecimal("factorListaBase");
            BigDecimal margen = rs.getBigDecimal("margen");
            BigDecimal precioNEX;
            BigDecimal precioBruto;
            if (tipoProd == 0) {
                precioNEX = PriceList.calcularPrecio(baseNEX, margen, tipoFactor, costoAdic, valorAdic, nDec, redondeosLista,
                        redondearNEX == 1);
                precioBruto = PriceList.calcularPrecio(baseBruto, margen, tipoFactor, costoAdic, valorAdic, nDec, redondeosLista,
                        redondearBruto == 1);
            } else {
                precioNEX = PriceList.aplicarPorcentaje(baseNEX, margen, nDec, redondeosLista, redondearNEX == 1);
                precioBruto = PriceList.aplicarPorcentaje(baseBruto, margen, nDec, redondeosLista, redondearBruto == 1);
            }
            if (idListaBase > 0) {
                // The factor is a plain ratio at 6 decimals: 1150 / 1000 = 1.150000. The base list
                // must hold the product.
                factor = Util.normalize(precioNEX.divide(DbHelper.queryTable(ses,
                        "SELECT precioNEX, precioBruto FROM DetalleLP WHERE idProducto=" + idProd + " AND idListaPrecios="
                        + idListaBase).getBigDecimal(0, 0), 6, RoundingMode.HALF_UP));
            }
            DbHelper.executeUpdate(ses,
                    "UPDATE DetalleLP SET precioNEX=" + precioNEX + ", precioBruto=" + precioBruto + ", factorListaBase="
                    + factor + " WHERE IdProducto=" + idProd + " AND idListaPrecios=" + idListaDet);
            if (idListaBase <= 0) {
                // Pushing to derived lists sets their rows for this product back to factor-driven.
                FormatoValor det = new FormatoValor();
                det.idProducto = idProd;
                det.idLista = idListaDet;
                det.precioNEX = precioNEX;
                det.precioBruto = precioBruto;
                det.margen = margen;
                insertDerivedDetailsWithMargin(ses, det, tipoProd, baseNEX, redondeos, nDec, tipoFactor);
            }
        }
        stmt.close();
    }

    /**
     * Joins each derived detail with the same product's detail in its base list (d), keeping rows
     * with a positive factor. Only factor-driven rows are rewritten: prices from base prices and
     * factor, margin over cost (catalogue net price for services) with no extras.
     */
    static void recalcFactorDrivenDetails(DbSession ses, int idLista, int idProducto, int nDec, String tipoFactor, Vector redondeos)
            throws SQLException {
        String sql = "SELECT a.Id, a.tipo, a.Exento, a.costoNEX, a.costoBruto, a.precioNEX AS A_PRECIONEX, a.precioBruto AS A_PRECIOBRUTO, b.*, c.redondearPreciosNEX, c.redondearPreciosBrutos, d.precioNEX AS PRECIONEX_ORIG, d.precioBruto AS PRECIOBRUTO_ORIG FROM Producto a, DetalleLP b, ListaPrecios c, DetalleLP d WHERE a.id=b.idProducto AND b.idListaPrecios=c.id AND c.idListaBase=d.idListaPrecios AND d.idProducto=b.idProducto AND b.factorListaBase>0 ";
        if (idLista != -1) {
            sql = sql + "AND c.id=" + idLista + " ";
        }
        if (idProducto != -1) {
            sql = sql + "AND a.id=" + idProducto + " ";
        }
        Statement stmt = DbHelper.createStatement(ses);
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
            int idListaDet = rs.getInt("idListaPrecios");
            int idProd = rs.getInt("Id");
            int tipoProd = rs.getInt("tipo");
            BigDecimal costoAdic = BigDecimal.ZERO;
            BigDecimal valorAdic = BigDecimal.ZERO;
            BigDecimal costoBase;
            if (tipoProd == 0) {
                costoBase = rs.getBigDecimal("costoNEX");
                rs.getBigDecimal("costoBruto");
            } else {
                costoBase = rs.getBigDecimal("A_PRECIONEX");
                rs.getBigDecimal("A_PRECIOBRUTO");
            }
            int quienManda = rs.getInt("quienManda");
            Vector redondeosLista = null;
            int redondearNEX = rs.getInt("redondearPreciosNEX");
            int redondearBruto = rs.getInt("redondearPreciosBrutos");
            if (redondearNEX + redondearBruto != 0) {
                redondeosLista = redondeos;
            }
            // Example: factor 1.25 over a base net price of 800 gives porcFactor 25 in mode M.
            if (quienManda == PriceList.QUIEN_FACTOR) {
                BigDecimal factor = rs.getBigDecimal("factorListaBase");
                BigDecimal precioNEXBase = rs.getBigDecimal("precioNEX_orig");
                BigDecimal precioBrutoBase = rs.getBigDecimal("precioBruto_orig");
                BigDecimal porcFactor = factor.subtract(BigDecimal.ONE).multiply(new BigDecimal(100));
                BigDecimal precioNEX = PriceList.calcularPrecio(precioNEXBase, porcFactor, "M", BigDecimal.ZERO, BigDecimal.ZERO,
                        nDec, redondeosLista, redondearNEX == 1);
                BigDecimal precioBruto = PriceList.calcularPrecio(precioBrutoBase, porcFactor, "M", BigDecimal.ZERO, BigDecimal.ZERO,
                        nDec, redondeosLista, redondearBruto == 1);
                BigDecimal margen = PriceList.calcularMargen(precioNEX, costoBase, tipoFactor, costoAdic, valorAdic, nDec);
                DbHelper.executeUpdate(ses,
                        "UPDATE DetalleLP SET precioNEX=" + precioNEX + ", precioBruto=" + precioBruto + ", margen="
                        + margen + " WHERE idProducto=" + idProd + " AND idListaPrecios=" + idListaDet);
            }
        }
        stmt.close();
    }

    // Adds a new product to every global list and derived list
    static void addProductToAllLists(DbSession ses, Producto prod)
            throws SQLException {
        // Items that are neither product nor service are not added to any list.
        if (!Producto.esProductoOServicio(prod.tipo)) {
            return;
        }
        int nDec = CodigoSecuencia.loadNDecPreciosCalculados(ses);
        String tipoFactor = CodigoSecuencia.loadTipoFactorLP(ses);
        Vector listas = loadAllPriceLists(ses);
        for (int i = 0; i < listas.size(); i++) {
            PriceList lista = (PriceList) listas.get(i);
            // Partial lists that are not derived are skipped; global lists and every derived list
            // get a row.
            if (lista.tipo != PriceList.TIPO_PARCIAL || lista.idListaBase != 0) {
                // Margins by code are loaded here because loadAllPriceLists does not read them.
                if (lista.idListaBase == 0) {
                    lista.margenesCodigo = getMarginCodes(ses, lista.id);
                }
                FormatoValor det = new FormatoValor();
                det.idLista = lista.id;
                det.nItem = DbHelper.nextItem(ses, "DetalleLP", "nItem", "WHERE IdListaPrecios=" + lista.id);
                det.idProducto = prod.id;
                det.porcMaxDescuento = lista.porcMaxDescuentoInicial;
                det.quienManda = lista.quienMandaInicial;
                det.valorAdic = lista.valorAdicInicial;
                Vector redondeos = null;
                if (lista.redondearPreciosNEX + lista.redondearPreciosBrutos != 0) {
                    redondeos = RoundingDao.queryRoundings(ses);
                }
                // Only non-derived lists compute prices and margin here; rows in derived lists are
                // inserted with the source, discount and extra value set above.
                if (lista.idListaBase == 0) {
                    if (prod.tipo == 0) {
                        BigDecimal costoNEX = prod.costoNEX;
                        BigDecimal costoBruto = prod.costoBruto;
                        det.margen = lista.margenInicial;
                        // A code match overrides margin, maximum discount and extra value.
                        MargenCodigo margenCodigo = lista.margenPorCodigo(prod.codigo);
                        if (margenCodigo != null) {
                            det.margen = margenCodigo.margen;
                            det.porcMaxDescuento = margenCodigo.porcMaxDescuento;
                            det.valorAdic = margenCodigo.valorAdic;
                        }
                        det.precioNEX = PriceList.calcularPrecio(costoNEX, det.margen, tipoFactor, det.costoAdic, det.valorAdic, nDec, redondeos, lista.redondearPreciosNEX == 1);
                        det.precioBruto = PriceList.calcularPrecio(costoBruto, det.margen, tipoFactor, det.costoAdic, det.valorAdic, nDec, redondeos, lista.redondearPreciosBrutos == 1);
                    } else {
                        BigDecimal precioNEX = prod.precioNEX;
                        BigDecimal precioBruto = prod.precioBruto;
                        det.margen = lista.margenInicialServicios;
                        det.precioNEX = PriceList.aplicarPorcentaje(precioNEX, det.margen, nDec, redondeos, lista.redondearPreciosNEX == 1);
                        det.precioBruto = PriceList.aplicarPorcentaje(precioBruto, det.margen, nDec, redondeos, lista.redondearPreciosBrutos == 1);
                    }
                }
                // This insert writes costoAdic and valorAdic but not the Final price columns.
                DbHelper.executeUpdate(ses,
                        "INSERT INTO DetalleLP (IdListaPrecios, NItem, IdProducto, PrecioNEX, PrecioBruto, Margen, QuienManda, porcMaxDescuento, costoAdic, valorAdic) VALUES ("
                        + det.idLista + "," + det.nItem + "," + det.idProducto + "," + det.precioNEX + "," + det.precioBruto + "," + det.margen + "," + det.quienManda
                        + "," + det.porcMaxDescuento + "," + det.costoAdic + "," + det.valorAdic + ")");
            }
        }
    }

    // Compares a sale against the minimum allowed prices
    public ResumenTotales calculateSale(DbSession ses, int tipoDoc, int idCliente, int idSucursal, Vector prods, int idListaBP, int idListaEsp, int modoIva, BigDecimal porcDesc)
            throws AppException {
        try {
            // 0.-) Inicio leyendo
            DbHelper.beginRead(ses);
            Permisos.verificarPermiso(ses, 0);

            // idSucursal goes to calculateSaleCore, where a value above 1 is used as the customer
            // id for PEC lookups.
            ResumenTotales resumen = calculateSaleCore(ses, tipoDoc, idCliente, idSucursal, prods, idListaBP, idListaEsp, modoIva, porcDesc, null);

            // 2.-) Finalizo la lectura
            DbHelper.endRead(ses);
            return resumen;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    // Compares a sale against the minimum allowed prices, using the customer's lists
    public ResumenTotales calculateSaleForClient(DbSession ses, int tipoDoc, int idCliente, Vector prods, int idTipoPrecio, int modoIva, BigDecimal porcDesc)
            throws AppException {
        try {
            DbHelper.beginTx(ses);
            Permisos.verificarPermiso(ses, 0);
            // No maximum-discount range is passed, so list maxima are not capped.
            ResumenTotales prodsTotales = loadSaleWithRange(ses, tipoDoc, idCliente, prods, idTipoPrecio, modoIva, porcDesc, null);
            DbHelper.endRead(ses);
            return prodsTotales;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Static form of calculateSaleForClient, without a maximum-discount range.
     */
    static ResumenTotales loadSaleForClient(DbSession ses, int tipoDoc, int idCliente, Vector prods, int idTipoPrecio, int modoIva, BigDecimal porcDesc)
            throws AppException, SQLException {
        return loadSaleWithRange(ses, tipoDoc, idCliente, prods, idTipoPrecio, modoIva, porcDesc, null);
    }

    // Same as calculateSaleForClient, with an upper limit for the maximum discount
    public ResumenTotales calculateSaleWithRange(DbSession ses, int tipoDoc, int idCliente, Vector prods, int idTipoPrecio, int modoIva, BigDecimal porcDesc, BigDecimal porcMaxRango)
            throws AppException {
        try {
            DbHelper.beginTx(ses);
            Permisos.verificarPermiso(ses, 0);
            ResumenTotales prodsTotales = loadSaleWithRange(ses, tipoDoc, idCliente, prods, idTipoPrecio, modoIva, porcDesc, porcMaxRango);
            DbHelper.endRead(ses);
            return prodsTotales;
        } catch (Exception ex) {
            throw DbHelper.wrapError(ses, ex);
        }
    }

    /**
     * Picks the lists for a sale: idTipoPrecio above 1 is a customer id whose two lists are read;
     * otherwise receipts (boletas) use the PorDefectoBoletas list and other documents the
     * porDefecto list, with no special list. idTipoPrecio is then passed on as the id for PEC
     * lookups.
     */
    static ResumenTotales loadSaleWithRange(DbSession ses, int tipoDoc, int idCliente, Vector prods, int idTipoPrecio, int modoIva, BigDecimal porcDesc, BigDecimal porcMaxRango)
            throws AppException, SQLException {
        // 0.-) Saca las listas... global y especial
        ResumenTotales prodTotales;
        int idListaBP, idListaEsp;
        DataTable dtListas;
        // si es cliente normal..
        if (idTipoPrecio > 1) {
            // leo el tipo de lista segun cliente
            dtListas = DbHelper.queryTable(ses, "SELECT idListaPreciosBP, idListaPreciosEsp FROM Cliente WHERE id=" + idTipoPrecio);
        }
        // si es boleta..
        else if (DocumentType.esBoleta(tipoDoc)) {
            dtListas = DbHelper.queryTable(ses, "SELECT id, NULL FROM ListaPrecios " + "WHERE PorDefectoBoletas=1");
        }
        // si es cualquier otro tipo de documento
        else {
            dtListas = DbHelper.queryTable(ses, "SELECT id, NULL FROM ListaPrecios " + "WHERE porDefecto=1");
        }
        if (dtListas.rowCount() == 0) {
            // No row means the customer, or the default list, was not found; both cases get the
            // customer message.
            throw new AppException("El cliente YA NO EXISTE!");
        }
        idListaBP = ((Integer) dtListas.getValue(0, 0)).intValue();
        // A NULL special list column, as left by clearSpecialListOfClients, becomes -1.
        if (dtListas.hasValue(0, 1)) {
            idListaEsp = ((Integer) dtListas.getValue(0, 1)).intValue();
        } else {
            idListaEsp = -1;
        }
        // 1.-) Realizo la logica del procedimiento
        prodTotales = calculateSaleCore(ses, tipoDoc, idCliente, idTipoPrecio, prods, idListaBP, idListaEsp, modoIva, porcDesc, porcMaxRango);
        return prodTotales;
    }

    // Calculates the minimum prices of a sale and lists the details priced below them
    static ResumenTotales calculateSaleCore(DbSession ses, int tipoDoc, int idCliente, int idSucursal, Vector prods, int idListaBP, int idListaEsp, int modoIva, BigDecimal porcDesc, BigDecimal porcMaxRango)
            throws AppException, SQLException {
        // 0.-) Inicializo los datos a ocupar
        boolean impDebug = false;
        // Builds, per product or service line, the lowest price the sale may use and compares it
        // with the entered lines; timing starts here and is printed at the end.
        long tIni = System.currentTimeMillis();
        // porcMinimo is the company minimum sales margin; 0 or less turns off the cost floor.
        BigDecimal porcMinimo = CodigoSecuencia.loadMinimoMargenVentas(ses);
        String tipoFactor = CodigoSecuencia.loadTipoFactorLP(ses);
        int nDec = CodigoSecuencia.loadNDecPreciosCalculados(ses);
        int permPonPXC, redondearPonPXC;
        Vector redondeosPonPXC;

        // Leo las listas -- y los permisos de ponderamiento PXC
        PriceList espLst = null;
        // The special list is loaded with details so precioProducto can read its prices in memory.
        if (idListaEsp != -1) {
            espLst = loadPriceListById(ses, idListaEsp, true);
        }
        // Permiso de PonderarPXC con la lista
        if (espLst != null) {
            // Ponderation permission and rounding come from the special list when there is one,
            // else from the general list row, which must exist.
            permPonPXC = espLst.permitePondPXC == 1 ? 1 : 0;
            if (permPonPXC != 0 && espLst.redondearPondPXC == 1) {
                redondearPonPXC = 1;
                redondeosPonPXC = RoundingDao.queryRoundings(ses);
            } else {
                redondearPonPXC = 0;
                redondeosPonPXC = new Vector();
            }
        } else {
            Vector infoPonderamiento = DbHelper.queryRow(ses, "SELECT permitePondPXC, redondearPondPXC FROM ListaPrecios WHERE id=" + idListaBP);
            permPonPXC = ((Integer) infoPonderamiento.get(0)).intValue() == 1 ? 1 : 0;
            if (permPonPXC != 0 && ((Integer) infoPonderamiento.get(1)).intValue() == 1) {
                redondearPonPXC = 1;
                redondeosPonPXC = RoundingDao.queryRoundings(ses);
            } else {
                redondearPonPXC = 0;
                redondeosPonPXC = new Vector();
            }
        }

        // Info
        if (impDebug) {
            String nombreBP = loadPriceListName(ses, idListaBP);
            System.out.println("Lista Global  : " + nombreBP);
            if (espLst != null) {
                System.out.println("Lista Especial: " + espLst.nombre);
            }
        }

        // Documentos de trabajo: con precios mínimos, sin mínimo de margen y el original con todas las líneas
        TaxDocument valPrevio = new TaxDocument();
        TaxDocument valMinimo = new TaxDocument();
        // minPonderado keeps every input line as entered and is the sale being checked; valPrevio
        // and valMinimo hold only product and service lines and receive the computed minimum
        // prices, with and without the cost floor.
        TaxDocument minPonderado = new TaxDocument();
        minPonderado.tipo = tipoDoc;
        valMinimo.tipo = tipoDoc;
        valPrevio.tipo = tipoDoc;
        valPrevio.montosBrutos = modoIva;
        valPrevio.totales.descuentoGlobal = porcDesc;
        valMinimo.montosBrutos = modoIva;
        valMinimo.totales.descuentoGlobal = porcDesc;
        minPonderado.montosBrutos = modoIva;
        minPonderado.totales.descuentoGlobal = porcDesc;
        for (int i = 0; i < prods.size(); i++) {
            DetalleDocumento prod = (DetalleDocumento) prods.get(i);
            DetalleDocumento det = prod.copiar();
            minPonderado.detalles.add(det);
            if (Producto.esProductoOServicio(prod.tipo)) {
                valPrevio.detalles.add(det.copiar());
                valMinimo.detalles.add(det.copiar());
            }
        }
        // Totals of the entered sale are computed once here and compared at the end.
        minPonderado.recalcular();

        // 1.-) Por cada detalle, cargo el precio actual ... recalculo
        for (int i = 0; i < valPrevio.detalles.size(); i++) {
            DetalleDocumento det = (DetalleDocumento) valPrevio.detalles.get(i);
            if (det.idProducto != 0) {
                det.recalcularBase();

                // 1.6.-) Precio con el margen mínimo de ventas
                DetalleDocumento detMin = det.copiar();
                // Cost floor: product cost raised by porcMinimo, net cost for modoIva 0 and gross
                // otherwise, never rounded.
                if (modoIva == 0) {
                    detMin.precio = PriceList.calcularPrecio(ProductoDao.queryCostoNEX(ses, det.idProducto), porcMinimo, tipoFactor, BigDecimal.ZERO, BigDecimal.ZERO, nDec, null, false);
                } else {
                    detMin.precio = PriceList.calcularPrecio(ProductoDao.queryCostoBruto(ses, det.idProducto), porcMinimo, tipoFactor, BigDecimal.ZERO, BigDecimal.ZERO, nDec, null, false);
                }

                // Clearing precio lets the null test below fall back from the special list to the
                // general list.
                det.precio = null;
                // 2.-) Ahora reviso si esta en la lista especial
                int idListaLeer = idListaBP;
                if (espLst != null) {
                    det.precio = espLst.precioProducto(det.idProducto, valPrevio.montosBrutos);
                    idListaLeer = espLst.id;
                }
                // The general-list fallback also reads enOferta; a special-list price leaves
                // enOferta as copied from the input line.
                if (det.precio == null) {
                    // Leo la lista global
                    String camposPrecio = valPrevio.montosBrutos == 1 ? "precioBruto" : "precioNEX";
                    Statement stmt = DbHelper.createStatement(ses);
                    ResultSet rs = stmt.executeQuery("SELECT " + camposPrecio + ", enOferta " + "FROM DetalleLP WHERE idProducto=" + det.idProducto + " AND " + "idListaPrecios=" + idListaBP);
                    if (rs.next()) {
                        det.precio = rs.getBigDecimal(1);
                        det.enOferta = rs.getInt(2);
                    }
                    stmt.close();
                    idListaLeer = idListaBP;
                }

                // 3.-) Leo el descuento máximo según la lista que corresponda
                det.porcMaxDescuento = getPriceMaxDiscount(ses, idListaLeer, det.idProducto);
                // The maximum discount comes from the list the price came from and is capped by
                // porcMaxRango: list 15 and range 10 give 10.
                if (porcMaxRango != null && porcMaxRango.compareTo(det.porcMaxDescuento) < 0) {
                    det.porcMaxDescuento = porcMaxRango;
                }
                // Se usa el mayor entre el descuento máximo y el descuento extra
                BigDecimal descExtra = getExtraDiscountValue(ses, idListaLeer, det.idProducto);

                // A positive extra discount larger than the maximum replaces it: maximum 10 and
                // extra 12 give 12.
                if (descExtra.compareTo(BigDecimal.ZERO) > 0 && descExtra.compareTo(det.porcMaxDescuento) > 0) {
                    det.porcMaxDescuento = descExtra;
                }

                // The list line and the cost-floor line are both evaluated with the default
                // criterion, the sale's IVA mode and global discount, so their precioFinal values
                // are comparable.
                det.aplicarMargen(Util.criterioDefecto, modoIva, porcDesc);
                detMin.aplicarMargen(Util.criterioDefecto, modoIva, porcDesc);
                if (impDebug) {
                    System.out.println("precio min antes pec y margen ventas, " + "N°" + i + ": " + det.precio);
                    System.out.println("porc.d min antes pec y margen ventas, " + "N°" + i + ": " + det.porcMaxDescuento);
                }
                // busco PEC (Precio Especial por Cliente) y me quedo con el menor
                if (idSucursal > 1) {
                    // The PEC replaces the list line only when its final price is lower; it is
                    // searched with idSucursal as the customer id.
                    BigDecimal pec = getClientPriceForProduct(ses, idSucursal, det.idProducto, modoIva);
                    if (pec != null) {
                        DetalleDocumento pecDet = det.copiar();
                        pecDet.precio = pec;
                        pecDet.aplicarMargen(Util.criterioDefecto, modoIva, porcDesc);
                        if (pecDet.precioFinal.compareTo(det.precioFinal) < 0) {
                            valPrevio.detalles.set(i, pecDet);
                            det = pecDet;
                            det.enOferta = 0;
                        }
                    }
                }

                // Si hay margen mínimo de ventas y su precio es mayor, manda ese
                if (porcMinimo.compareTo(BigDecimal.ZERO) > 0 && detMin.precioFinal.compareTo(det.precioFinal) > 0) {
                    // With a positive minimum margin the cost floor wins whenever its final price
                    // is higher, overriding a lower list or PEC price.
                    valPrevio.detalles.set(i, detMin);
                    det = detMin;
                    det.enOferta = 0;
                }
                if (impDebug) {
                    System.out.println("precio min despues pec y margen ventas, " + "N°" + i + ": " + det.precio);
                    System.out.println("porc.d min despues pec y margen ventas, " + "N°" + i + ": " + det.porcMaxDescuento);
                }

                // 4.-) Al final de todo, se pondera por PXC
                if (det.tipo == 0 && permPonPXC != 0) {
                    // PXC ponderation applies last and only to products (tipo 0) whose product row
                    // has a ponderation id above 0.
                    int idPonPXC = ProductoDao.queryIdPondPXC(ses, det.idProducto);
                    if (idPonPXC > 0) {
                        PonderamientoPxc propPXC = PonderamientoPxcService.queryPonderamiento(ses, idPonPXC);
                        String tipoFactorPondPXC = CodigoSecuencia.loadTipoFactorPondPXC(ses);

                        // Aplicar sobre total o sobre detalle individual?
                        if (CodigoSecuencia.loadPondPXCSegunCantidadTotal(ses) == 1) {
                            // With the total-quantity setting the ponderation input is what
                            // valPrevio.getPrecioProducto returns for the product; otherwise the
                            // line's own quantity.
                            det.precio = propPXC.aplicar(valPrevio.getPrecioProducto(det.idProducto), det.precio, tipoFactorPondPXC, nDec);
                        } else {
                            det.precio = propPXC.aplicar(det.cantidad, det.precio, tipoFactorPondPXC, nDec);
                        }
                        if (redondearPonPXC != 0) {
                            // Rounding after ponderation only when the governing list asks for it.
                            det.precio = RedondeoPrecios.redondear(det.precio, redondeosPonPXC);
                        }
                    }
                }
            }
        }

        // 1b.-) Lo mismo sin margen mínimo de ventas
        for (int i = 0; i < valMinimo.detalles.size(); i++) {
            // valMinimo follows the same steps without maximum-discount lookup, range cap or cost
            // floor; its porcMaxDescuento starts from the input line and can only be raised by the
            // extra discount.
            DetalleDocumento det = (DetalleDocumento) valMinimo.detalles.get(i);
            if (det.idProducto != 0) {
                det.recalcularBase();

                det.precio = null;

                int idListaLeer = idListaBP;
                if (espLst != null) {
                    det.precio = espLst.precioProducto(det.idProducto, valMinimo.montosBrutos);
                    idListaLeer = espLst.id;
                }
                if (det.precio == null) {
                    // Leo la lista global
                    String camposPrecio = valMinimo.montosBrutos == 1 ? "precioBruto" : "precioNEX";
                    Statement stmt = DbHelper.createStatement(ses);
                    ResultSet rs = stmt.executeQuery("SELECT " + camposPrecio + ", enOferta " + "FROM DetalleLP WHERE idProducto=" + det.idProducto + " AND " + "idListaPrecios=" + idListaBP);
                    if (rs.next()) {
                        det.precio = rs.getBigDecimal(1);
                        det.enOferta = rs.getInt(2);
                    }
                    stmt.close();
                    idListaLeer = idListaBP;
                }

                // 3.6.-) Busco descuento extra y si corresponde lo aplico
                BigDecimal descExt = getExtraDiscountValue(ses, idListaLeer, det.idProducto);
                if (descExt.compareTo(BigDecimal.ZERO) > 0 && descExt.compareTo(det.porcMaxDescuento) > 0) {
                    det.porcMaxDescuento = descExt;
                }
                det.aplicarMargen(Util.criterioDefecto, modoIva, porcDesc);
                // busco PEC (Precio Especial por Cliente) y me quedo con el menor
                if (idSucursal > 1) {
                    BigDecimal pec = getClientPriceForProduct(ses, idSucursal, det.idProducto, modoIva);
                    if (pec != null) {
                        DetalleDocumento pecDet = det.copiar();
                        pecDet.precio = pec;
                        pecDet.aplicarMargen(Util.criterioDefecto, modoIva, porcDesc);
                        if (pecDet.precioFinal.compareTo(det.precioFinal) < 0) {
                            valMinimo.detalles.set(i, pecDet);
                            det = pecDet;
                            det.enOferta = 0;
                        }
                    }
                }

                // 4.-) Al final de todo, se pondera por PXC
                if (det.tipo == 0 && permPonPXC != 0) {
                    int idPonPXC = ProductoDao.queryIdPondPXC(ses, det.idProducto);
                    if (idPonPXC > 0) {
                        PonderamientoPxc propPXC = PonderamientoPxcService.queryPonderamiento(ses, idPonPXC);
                        String tipoFactorPondPXC = CodigoSecuencia.loadTipoFactorPondPXC(ses);
                        // Aplicar sobre total o sobre detalle individual?
                        if (CodigoSecuencia.loadPondPXCSegunCantidadTotal(ses) == 1) {
                            // The total-quantity input is still taken from valPrevio here.
                            det.precio = propPXC.aplicar(valPrevio.getPrecioProducto(det.idProducto), det.precio, tipoFactorPondPXC, nDec);
                        } else {
                            det.precio = propPXC.aplicar(det.cantidad, det.precio, tipoFactorPondPXC, nDec);
                        }
                        if (redondearPonPXC != 0) {
                            det.precio = RedondeoPrecios.redondear(det.precio, redondeosPonPXC);
                        }
                    }
                }
            }
        }

        // 5.-) Calculo los totales y los asigno...
        valPrevio.recalcular();
        valMinimo.recalcular();
        ResumenTotales resTot = new ResumenTotales();
        // documento summarises the minimum prices with the cost floor, documentoAlterno those
        // without it.
        resTot.documento = valPrevio.resumen();
        resTot.documentoAlterno = valMinimo.resumen();
        resTot.montoMinimo = modoIva == 1 ? valPrevio.totales.monto : valPrevio.totales.neto.add(valPrevio.totales.exento); // the minimum total: gross, else net plus exempt (as ReportePreciosBajos compares it)

        // 6.-) Finalmente, listo los detalles cuyo precio queda bajo el mínimo
        int iMin = 0;
        for (int i = 0; i < valPrevio.detalles.size(); i++) {
            // Rows are taken in document order and paired with the product and service lines of
            // minPonderado.detalles. A row is listed when the final price in minPonderado is below
            // the minimum final price from valPrevio. The first three values are keyed columns, so
            // the nine headers cover the remaining nine values.
            DetalleDocumento det = (DetalleDocumento) valPrevio.detalles.get(i);
            if (Producto.esProductoOServicio(det.tipo)) {
                while (!Producto.esProductoOServicio(((DetalleDocumento) minPonderado.detalles.get(iMin)).tipo)) {
                    iMin++;
                }
                DetalleDocumento detMin = (DetalleDocumento) minPonderado.detalles.get(iMin);
                iMin++;

                // Every product or service line's minimum final price is recorded, whether or not
                // the line is listed.
                resTot.preciosMinimos.add(det.precioFinal);
                if (detMin.precioFinal.compareTo(det.precioFinal) < 0) {
                    // The row number is i + 1, counting product and service lines only, so text
                    // lines take no number.
                    resTot.tabla.addRow(new Object[]{
                            Integer.valueOf(detMin.idProducto),
                            Integer.valueOf(detMin.tipo),
                            Integer.valueOf(det.enOferta),
                            Integer.valueOf(i + 1),
                            detMin.cantidad,
                            detMin.descripcion,
                            detMin.precio,
                            detMin.porcMaxDescuento,
                            detMin.descuento,
                            det.precio,
                            det.porcMaxDescuento,
                            det.calcularPrecio(Util.criterioDefecto, modoIva, porcDesc)});
                }
            }
        }
        resTot.tabla.setColumnKey(2, "enOferta");
        resTot.tabla.setColumnKey(1, "tipo");
        resTot.tabla.setColumnKey(0, "idProducto");
        resTot.tabla.setHeaders(new String[]{
                "N°Det",
                "Cantidad",
                "Descripción",
                "Precio Usado",
                "desc.",
                "desc",
                "Precio Normal",
                "% desc.máx.",
                "Precio c/desc."});
        resTot.tabla.setNumericColumns(new int[]{1, 3, 4, 5, 6, 7, 8});
        DataTable.alignColumns(resTot.tabla, 4, 5);

        // 8.-) Aviso si el total queda bajo el mínimo
        if (modoIva == 1 && minPonderado.totales.monto.add(BigDecimal.ONE).compareTo(valPrevio.totales.monto) < 0) {
            // A tolerance of 1 applies: with a minimum of 1000.50, an entered total of 999.60
            // passes (1000.60 is not below) while 999.40 triggers the message. Gross mode compares
            // monto, net mode net plus exempt.
            resTot.mensaje = "El monto final es muy bajo, debajo de lo permitido. \n" +
                    "El TOTAL debería ser MÍNIMO $ " + Util.formatMoney(valPrevio.totales.monto);
        } else if (modoIva == 0 && minPonderado.totales.neto.add(minPonderado.totales.exento).add(BigDecimal.ONE).compareTo(valPrevio.totales.neto.add(valPrevio.totales.exento)) < 0) {
            resTot.mensaje = "El monto final es muy bajo, debajo de lo permitido. \n" +
                    "El TOTAL SIN IVA debería ser MÍNIMO $ " + Util.formatMoney(valPrevio.totales.neto.add(valPrevio.totales.exento));
        }

        // The elapsed time is printed on every call.
        System.out.println("VPmi en " + (System.currentTimeMillis() - tIni) + " ms.");

        // 9.-) Devuelvo la respuesta.
        return resTot;

    }

    /**
     * Returns null when the list has no row for the product.
     */
    static BigDecimal getPriceMaxDiscount(DbSession ses, int idLista, int idProducto)
            throws SQLException {
        Statement stmt = DbHelper.createStatement(ses);
        ResultSet rs = stmt.executeQuery("SELECT porcMaxDescuento FROM DetalleLP " + "WHERE idListaPrecios=" + idLista + " " + "AND idProducto=" + idProducto);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        BigDecimal porcDesc = rs.getBigDecimal("porcMaxDescuento");
        stmt.close();
        return porcDesc;
    }

    // get value to apply extra discount.
    static BigDecimal getExtraDiscountValue(DbSession ses, int idLista, int idProducto)
            throws SQLException {
        // Returns null when the list has no row for the product.
        Statement stmt = DbHelper.createStatement(ses);
        ResultSet rs = stmt.executeQuery("SELECT porcDescuentoExtra FROM DetalleLP " + "WHERE idListaPrecios=" + idLista + " " + "AND idProducto=" + idProducto);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        BigDecimal porcDesc = rs.getBigDecimal("porcDescuentoExtra");
        stmt.close();
        return porcDesc;
    }

    // Special price (PEC) of a customer for a product, or NULL if none
    static BigDecimal getClientPriceForProduct(DbSession ses, int idCliente, int idProducto, int modoIva)
            throws SQLException {
        // The column follows modoIva: gross for 1, net otherwise; null when the pair has no PEC.
        Statement stmt = DbHelper.createStatement(ses);
        String strSql = "SELECT precioNEX FROM PEC " + "WHERE idCliente=" + idCliente + " " + "AND idProducto=" + idProducto;
        if (modoIva == 1) {
            strSql = "SELECT precioBruto FROM PEC " + "WHERE idCliente=" + idCliente + " " + "AND idProducto=" + idProducto;
        }
        ResultSet rs = stmt.executeQuery(strSql);
        if (!rs.next()) {
            stmt.close();
            return null;
        }
        BigDecimal precio = rs.getBigDecimal(1);
        stmt.close();
        return precio;
    }
}
