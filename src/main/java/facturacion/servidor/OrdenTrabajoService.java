/*
 * Server-side operations on work orders: headers in OrdenTrabajoTA, detail lines in DetalleOTTA
 * with per-line taxes in ImpDetOTTA, quantity links ("cuadres") from lines to invoice, receipt,
 * dispatch guide or sales note lines in CuadreOTTAV, and two-way document links in DocRelV. Public
 * methods open a read or a transaction on the DbSession, check access, call the static helpers,
 * then confirm or hand any exception to DbHelper.manejarError. The static helpers assume the
 * caller already holds that transaction. Line edits load the whole order through cargarOrden,
 * change it in memory, recalculate, and write totals back with guardarTotales. A cuadre adds its
 * quantity to the line's cantidadFBG and removing it subtracts that quantity, while the order's
 * facturada flag is reset to 0 or recomputed through actualizarFacturada.
 */
package facturacion.servidor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import facturacion.ent.DetalleDocumento;
import facturacion.ent.DetalleRef;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.ImpuestoDetalle;
import facturacion.ent.OrdenTrabajo;
import facturacion.ent.Product;
import facturacion.ent.Vehicle;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;
import reutil.SqlFormat;
import reutil.SqlTime;
import reutil.Timestamp;
import reutil.Util;

/**
 * Holds no fields, so every method works only through the DbSession passed in, and one instance
 * can serve any number of calls.
 */
public class OrdenTrabajoService {

    /**
     * Builds a report of work orders with a positive amount that are still open and not invoiced,
     * narrowed by optional filters. For an id, -1 leaves that filter out, and a null rango leaves
     * the date filter out. Each active filter adds both an AND clause and an info line naming the
     * filtered value, so the report header shows what was asked. terminarLectura is reached only
     * on success. On any exception the session goes to DbHelper.manejarError.
     */
    public DataTable listarOrdenes(DbSession s, int tipoOrden, int idVehiculo, int idCliente, DateRange rango, int idEncargado, String filtroPatente, boolean ocultarMontos) throws AppException {
        try {
            DbHelper.iniciarLectura(s);
            // A null result here skips the plate condition at the LIKE clause further down.
            String patenteNorm = Util.limpiarFiltro(filtroPatente);
            
            DataTable dt = new DataTable("LISTADO DE ÓRDENES DE TRABAJO");
            String sql, where;
    
            where = "";

            if (idVehiculo != -1) {
                where += "AND a.idVehiculo=" + idVehiculo + " ";
                // The vehicle record is loaded only to print plate, brand name and model name in
                // the report header. The SQL itself just compares idVehiculo.
                Vehicle v = VehicleDao.loadVehicleRecord(s, idVehiculo);
                String brand = BrandService.queryName(s, v.idMarca);
                String mod = ModelService.queryModelName(s, v.idModelo);
                dt.agregarInfo("Vehículo", v.patente + " " + brand + " " + mod);
            }
            
            if (idCliente != -1) {
                where += "AND a.IdCliente=" + idCliente + " ";
                // The client filter compares the order's own IdCliente. The client column shown in
                // each row, however, comes from the vehicle's owner through the join below.
                dt.agregarInfo("Cliente", ClienteServicio.consultarNombre(s, idCliente));
            }

            if (rango != null) {
                where += "AND a.FechaEmision>='" + DateFormatter.aSql(rango.start) + "' ";
                where += "AND a.FechaEmision<='" + DateFormatter.aSql(rango.end) + "' ";
                // Both ends of the range are inclusive, since the SQL uses >= start and <= end on
                // FechaEmision. The header shows the range's own text form.
                dt.agregarInfo("Período", "" + rango);
            }

            if (idEncargado != -1) {
                where += "AND a.idEncargado=" + idEncargado + " ";
                // The manager filter uses the order's idEncargado, and the header shows the
                // manager's name read through EmpleadoDao.
                dt.agregarInfo("Encargado", EmpleadoDao.queryNombre(s, idEncargado));
            }

            // Filtro por Estado en la OT
            where += "AND a.cerrada=0 ";
            // Both state conditions are added unconditionally, so every row the query returns has
            // cerrada=0 and facturada=0. For such rows the state column computed in the loop below
            // comes out as A unless the plate is empty.
            dt.agregarInfo("Estado", "abiertas");
            where += "AND a.facturada=0 ";
            dt.agregarInfo("Estado", "por facturar");
            // The plate filter is a prefix match against the normalised plate column. Dashes are
            // stripped from the input first, so AB-12 becomes LIKE on AB12% after passing through
            // SqlFormat.texto.
            if (patenteNorm != null) {
                where += "AND b.patenteNorm LIKE " + SqlFormat.texto(patenteNorm.replace("-", "") + "%") + " ";
                dt.agregarInfo("filtro Patente", patenteNorm);
            }
            
            // Implicit inner joins to vehicle, client (through the vehicle's idCliente), manager,
            // brand and model drop any order missing one of those rows. Positions matter below.
            // Once the three id columns are hidden, visible index 2 is the plate, 11 neto+exento,
            // 13 monto, 14 manager, 15 cerrada, 16 facturada, and 17 the empty text column that
            // receives related documents.
            sql = "SELECT a.idDoc, a.idCliente, a.idEncargado, a.fechaEmision, a.numero AS A_NUMERO, b.patente, e.nombre, f.nombre, "
                + "b.año, b.chasis, b.motor, a.kilometraje, c.Nombre AS C_NOMBRE, c.rut AS C_RUT, a.neto+a.exento, a.iva, a.monto, "
                + "d.Nombre AS D_NOMBRE, a.cerrada, a.facturada, '' "
                + "FROM OrdenTrabajoTA a, Vehiculo b, Cliente c, Empleado d, Marca e, Modelo f "
                + "WHERE a.idVehiculo=b.id "
                + "AND b.idCliente=c.id "
                + "AND a.idEncargado=d.id "
                + "AND b.idMarca=e.id AND b.idModelo=f.id "
                + "AND a.monto>0 "
                + where;
            
            // orden de la lista: por número, por encargado o por cliente
            if (tipoOrden == 0) sql += "ORDER BY A_NUMERO ";
            else if (tipoOrden == 1) sql += "ORDER BY D_NOMBRE, A_NUMERO ";
            else if (tipoOrden == 2) sql += "ORDER BY C_NOMBRE, C_RUT, A_NUMERO ";
            
            // A tipoOrden other than 0, 1 or 2 leaves the SQL with no ORDER BY, so row order is
            // whatever the database returns.
            dt.cargar(s, sql);
            // The ids are hidden from the highest index down (2, 1, 0), so each index still names
            // the intended column when it is hidden. The values stay reachable by name, as
            // getValorOculto(i, "idDoc") shows in the loop.
            dt.ocultarColumna(2, "idEncargado");
            dt.ocultarColumna(1, "idCliente");
            dt.ocultarColumna(0, "idDoc");
            
            // Rewrites each row for display. A row whose plate is empty is shown as annulled.
            // Other rows get a state code and their related documents.
            for (int i = 0; i < dt.cantidadFilas(); i++) {
                // Concatenating with an empty string turns the cell into text. A null cell becomes
                // the text "null", which is not empty and so is not treated as annulled.
                String patente = "" + dt.getValor(i,2);
                // Year (5), KM (8), neto (11), IVA (12) and monto (13) are blanked, and the state
                // column takes ANUL.
                if (patente.length() == 0) {
                    dt.setValor(i, 5, "");
                    dt.setValor(i, 8, "");
                    dt.setValor(i, 11, "");
                    dt.setValor(i, 12, "");
                    dt.setValor(i, 13, "");
                    dt.setValor(i, 15, "ANUL");
                }
                else {
                    // cerrada and facturada are read as ints before column 15 is overwritten with
                    // text. 1 and 1 give CF, cerrada 1 alone gives C, and anything else gives A.
                    int cerrada = dt.getInt(i, 15);
                    int facturada = dt.getInt(i, 16);
                    if (cerrada == 1 && facturada == 1) dt.setValor(i, 15, "CF");
                    else if (cerrada == 1) dt.setValor(i, 15, "C");
                    else dt.setValor(i, 15, "A");
                    
                    // Related documents come from DteImporter by the hidden idDoc. Each one is
                    // written as its type's abbreviation followed by its number, with ", " after
                    // each.
                    Vector d = DteImporter.leerDocsRelacionados(s, dt.getValorOculto(i, "idDoc").intValue());
                    String docsRel = "";
                    for (int j=0; j<d.size(); j++) {
                        long nDoc = ((DocumentRef)d.get(j)).numero;
                        int tipoDoc = ((DocumentRef)d.get(j)).tipo;
                        docsRel += DocumentType.getAbreviatura(tipoDoc)+nDoc + ", ";
                    }
                    // The trailing ", " is cut, so X12, Y7, becomes X12, Y7. With no related
                    // documents the column keeps the empty text the query selected.
                    if (docsRel.length() > 0) dt.setValor(i, 17, docsRel.substring(0, docsRel.length()-2));
                }
            }
            
            // Removing facturada shifts the related-documents column from 17 to 16, which lines
            // the columns up with the 17 titles set below.
            dt.eliminarColumna(16); // facturada
            // Replaces the text (oficina) with an empty string in the manager column (14).
            dt.reemplazarEnColumna(14, "(oficina)", "");
            dt.agregarCantidad("Cantidad de O.T.", dt.cantidadFilas());
            // Totals sum neto+exento (column 11) and monto (column 13) over the rows after the
            // blanking above.
            dt.agregarTotal("Total Neto+Exento", dt.sumarColumna(11));
            dt.agregarTotal("Total Montos", dt.sumarColumna(13));
            dt.setTitulos(new String[] {
                "Fecha", "Número","Patente","Marca","Modelo","Año",
                "Chasis","Motor","KM","Cliente","RUT","Neto","IVA",
                "Monto","Encargado", "Est." , "Docs.Rel."});
            // The numeric columns are Número, Año, KM, Neto, IVA and Monto by the titles just set.
            dt.setColumnasNumericas(new int[] {1, 5, 8, 11, 12, 13});
            
            // With the flag set, columns 12, 8, 7, 6, 5, 4 and 3 are hidden. By the titles these
            // are IVA, KM, Motor, Chasis, Año, Modelo and Marca. Neto (11) and Monto (13) remain
            // visible.
            if (ocultarMontos) {
                dt.setColumnaOculta(12, true); // IVA
                dt.setColumnaOculta(8, true); // KM
                dt.setColumnaOculta(7, true);
                dt.setColumnaOculta(6, true);
                dt.setColumnaOculta(5, true);
                dt.setColumnaOculta(4, true);
                dt.setColumnaOculta(3, true);
            }
    
            DbHelper.terminarLectura(s);
            return dt;
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    /*
     * ELIMINAR DETALLE
     */
    public void eliminarDetalle(DbSession s, long nOrden, int tipoDoc, int nItem) throws AppException {
        try {
            // Removes one detail line and its taxes, renumbers the later lines, and saves
            // recalculated totals, all in one transaction. The removal is refused in these cases:
            // the order is gone, annulled or closed; it is the only current product or service
            // line; or part of its quantity is already linked to sales (cantidadFBG) or purchases
            // (purchasedQty).
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            
            // The full stored order is loaded, so the checks and the renumbering use the database
            // state rather than what the client holds.
            OrdenTrabajo ot = cargarOrden(s, nOrden, tipoDoc);
            if (ot == null) throw new AppException("YA NO EXISTE la "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden);
            if (ot.anulada == 1) throw new AppException("La "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden+" se encuentra ANULADA");
            if (ot.cerrada == 1) throw new AppException("La "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden+" se encuentra CERRADA");
            
            // getDetalle looks the line up by its number. A null result means another change
            // removed or renumbered it since the caller read the order.
            DetalleDocumento det = ot.getDetalle(nItem);
            if (det == null) throw new AppException("YA NO EXISTÍA el detalle referenciado.");
            if (ot.getDetallesVigentes().size() == 1 && Product.esProductoOServicio(det.tipo)) throw new AppException("El indicado es el ÚNICO detalle de producto o servicio en la Orden de Trabajo. No se puede eliminar.\nSi debe agregar detalles nuevos también, empiece por ahí.");
            // Any positive linked quantity blocks deletion. Those links must be removed first so
            // that cantidadFBG and purchasedQty drop back to zero.
            if (det.cantidadFBG.compareTo(BigDecimal.ZERO) > 0) throw new AppException("El detalle se encuentra relacionado ya con un despacho o una venta. No se puede eliminar sin corregir esa otra información primero.");
            if (det.purchasedQty.compareTo(BigDecimal.ZERO) > 0) throw new AppException("El detalle se encuentra relacionado ya con orden de compra. No se puede eliminar sin corregir esa otra información primero.");
            
            // Taxes are deleted under the same key, so no ImpDetOTTA row stays behind under a
            // number that the renumbering below gives to another line.
            DbHelper.ejecutar(s, "DELETE FROM DetalleOTTA WHERE nDoc="+nOrden+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
            DbHelper.ejecutar(s, "DELETE FROM ImpDetOTTA WHERE nDoc="+nOrden+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
            
            // corrijo numeracion de items
            for (int i=nItem+1; i<=ot.detalles.size(); i++) {
                DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET nItem="+(i-1)+" WHERE nDoc="+nOrden+" AND tipoDoc="+tipoDoc+" AND nItem="+i);
                DbHelper.ejecutar(s, "UPDATE ImpDetOTTA SET nItem="+(i-1)+" WHERE nDoc="+nOrden+" AND tipoDoc="+tipoDoc+" AND nItem="+i);
            }
            
            // quito del objeto en memoria
            ot.quitarDetalle(nItem-1);
            // quitarDetalle takes a zero-based index, hence nItem-1. The totals are then
            // recalculated from the remaining lines before guardarTotales stores them.
            ot.recalcular();
            guardarTotales(s, ot);
            
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    /**
     * INSERTAR NUEVO DETALLE
     */
    public void agregarDetalle(DbSession s, DetalleDocumento det) throws AppException {
        try {
            // Inserts a detail line where its kind belongs, shifts later lines up, and saves
            // recalculated totals in one transaction. Products and services go before the first
            // line that is not one. A non-product line of tipo 2 goes before the first line of
            // tipo 1. Anything else, or a line with no such place, goes after the last line.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            det.normalizar();
            // The order is reloaded inside the transaction, so the insert position is computed
            // from the stored lines.
            OrdenTrabajo ot = cargarOrden(s, det.nDoc, det.tipoDoc);
            if (ot == null) throw new AppException("YA NO EXISTE la "+DocumentType.getNombre(det.tipoDoc)+" N°"+det.nDoc);
            if (ot.anulada == 1) throw new AppException("La "+DocumentType.getNombre(det.tipoDoc)+" N°"+det.nDoc+" se encuentra ANULADA");
            if (ot.cerrada == 1) throw new AppException("La "+DocumentType.getNombre(det.tipoDoc)+" N°"+det.nDoc+" se encuentra CERRADA");
            
            for (int i=0; i<ot.detalles.size(); i++) {
                DetalleDocumento det2 = (DetalleDocumento) ot.detalles.get(i);
                if (Product.esProductoOServicio(det.tipo)) {
                    if ( ! Product.esProductoOServicio(det2.tipo)) {
                        det.nItem = det2.nItem ;
                        break;
                    }
                }
                else if (det.tipo == 2 && det2.tipo == 1) {
                    det.nItem = det2.nItem;
                    break;
                }
                if (i == ot.detalles.size() - 1) {
                    det.nItem = det2.nItem + 1;
                    break;
                }
            }
            
            // corro hacia adelante
            for (int i=ot.detalles.size(); i>=det.nItem; i--)
                DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET nItem="+(i+1)+" WHERE nDoc="+det.nDoc+" AND tipoDoc="+det.tipoDoc+" AND nItem="+i);
            
            ot.detalles.insertElementAt(det, det.nItem-1);
            
            // Amounts are refreshed from the list that now includes the new line, before anything
            // is written.
            ot.actualizarTotales();
            ot.recalcular();
            
            // guardo
            insertarDetalle(s, det);
            // insertarDetalle writes the new line and its taxes. guardarTotales then rewrites the
            // header totals and the price fields of every line, the new one included.
            guardarTotales(s, ot);
            
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    public void modificarCantidad(DbSession s, long nOrden, int tipoDoc, int nItem, BigDecimal nuevaCantidad) throws AppException {
        try {
            // Changes one product or service line's quantity and saves the resulting totals. The
            // new quantity must differ from the current one and may not fall below what is already
            // linked to sales (cantidadFBG) or purchases (purchasedQty). With cantidad 10 and
            // cantidadFBG 4, a value of 3 is refused and 4 is accepted.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            
            OrdenTrabajo ot = cargarOrden(s, nOrden, tipoDoc);
            if (ot == null) throw new AppException("YA NO EXISTE la "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden);
            if (ot.anulada == 1) throw new AppException("La "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden+" se encuentra ANULADA");
            if (ot.cerrada == 1) throw new AppException("La "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden+" se encuentra CERRADA");
            
            DetalleDocumento det = ot.getDetalle(nItem);
            if (det == null) throw new AppException("YA NO EXISTÍA el detalle referenciado.");
            // Lines that are not products or services cannot have their quantity edited here.
            // These are the lines agregarDetalle places after the products.
            if (! Product.esProductoOServicio(det.tipo))
                throw new AppException("El detalle indicado no corresponde a un detalle normal(producto o servicio),\n"+
                    "o usted no está trabajando con información actualizada.\n"+
                    "Favor repetir la operación desde el principio.");
            
            // compareTo is used rather than equals, so 5 and 5.00 count as the same quantity and
            // are refused.
            if (det.cantidad.compareTo(nuevaCantidad) == 0) throw new AppException("Ha indicado la misma cantidad que ya está mencionada en el detalle.");
            if (nuevaCantidad.compareTo(det.cantidadFBG) < 0) throw new AppException("Una cantidad mayor a la indicada ya se encuentra relacionada con despachos o ventas. No se puede modificar sin corregir esa otra información primero.");
            if (nuevaCantidad.compareTo(det.purchasedQty) < 0) throw new AppException("Una cantidad mayor a la indicada ya se encuentra relacionada con orden de compra. No se puede modificar sin corregir esa otra información primero.");
            
            // actualizo
            DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET cantidad="+nuevaCantidad+" WHERE nDoc="+nOrden+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
            // The quantity is written directly and also set on the in-memory line, so
            // actualizarTotales and guardarTotales compute amounts from it. guardarTotales itself
            // does not write cantidad.
            det.cantidad = nuevaCantidad;
            ot.actualizarTotales();
            guardarTotales(s, ot);
            
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    public void modificarPrecio(DbSession s, long nOrden, int tipoDoc, int nItem, BigDecimal nuevoPrecio, BigDecimal nuevoPorcDescuento) throws AppException {
        try {
            // Changes a product or service line's unit price and discount percentage. Unlike
            // modificarCantidad there is no direct UPDATE. The values are set in memory only and
            // reach DetalleOTTA through guardarTotales, which writes precio and porcDescuento
            // along with the recomputed amounts. The call is refused only when both values equal
            // the stored ones.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            
            OrdenTrabajo ot = cargarOrden(s, nOrden, tipoDoc);
            if (ot == null) throw new AppException("YA NO EXISTE la "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden);
            if (ot.anulada == 1) throw new AppException("La "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden+" se encuentra ANULADA");
            if (ot.cerrada == 1) throw new AppException("La "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden+" se encuentra CERRADA");
            
            DetalleDocumento det = ot.getDetalle(nItem);
            if (det == null) throw new AppException("YA NO EXISTÍA el detalle referenciado.");
            if (! Product.esProductoOServicio(det.tipo))
                throw new AppException("El detalle indicado no corresponde a un detalle normal(producto o servicio),\n"+
                    "o usted no está trabajando con información actualizada.\n"+
                    "Favor repetir la operación desde el principio.");
            
            if (det.precio.compareTo(nuevoPrecio) == 0 && det.porcDescuento.compareTo(nuevoPorcDescuento) == 0)
                throw new AppException("Ha indicado el mismo valor que ya está mencionado en el detalle.");
                       
            det.precio = nuevoPrecio;
            det.porcDescuento = nuevoPorcDescuento;
            ot.actualizarTotales();
            guardarTotales(s, ot);
            
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    /**
     * CUADRE DESDE VENTA, REEMPLAZANDO LA RELACIÓN PREVIA
     */
    public void reemplazarCuadre(DbSession s, DetalleRef orden, DetalleRef doc, BigDecimal nuevaCantidad) throws AppException {
        try {
            // Replaces the link between one work order line and one sales document line with a new
            // quantity. The old link is removed first so its quantity leaves cantidadFBG before
            // the new one is checked. Example: cantidad 10 and cantidadFBG 8, of which 5 belong to
            // this link; a new quantity of 7 passes because 3 + 7 = 10.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            
            // quito la relación previa, si existe
            quitarRelacion(s, orden.numero, orden.tipo, orden.nItem, doc.numero, doc.tipo, doc.nItem);

            // The type of doc picks the factura or boleta path. Every other type, including
            // non-guía types, takes the guía path.
            if (DocumentType.isFactura(doc.tipo))
                cuadrarConFactura(s, orden, doc, nuevaCantidad);
            else if (DocumentType.isBoleta(doc.tipo))
                cuadrarConBoleta(s, orden, doc, nuevaCantidad);
            else
                cuadrarConGuia(s, orden, doc, nuevaCantidad);
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
        
    /*
     * CUADRE DESDE VENTA
     */
    public void agregarCuadre(DbSession s, DetalleRef orden, DetalleRef boleta, BigDecimal nuevaCantidad) throws AppException {
        try {
            // Same dispatch as reemplazarCuadre, but nothing is removed first. A line already
            // linked to the same document line is therefore refused by the duplicate check in each
            // path. The parameter named boleta can be of any sales type.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);

            if (DocumentType.isFactura(boleta.tipo))
                cuadrarConFactura(s, orden, boleta, nuevaCantidad);
            else if (DocumentType.isBoleta(boleta.tipo))
                cuadrarConBoleta(s, orden, boleta, nuevaCantidad);
            else
                cuadrarConGuia(s, orden, boleta, nuevaCantidad);
            
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    /**
     * CUADRE DE UN DETALLE DE OT CON EL DETALLE DE OTRO DOCUMENTO
     */
    static void cuadrarDetalle(DbSession s, DetalleRef doc, DetalleRef orden, BigDecimal nuevaCantidad, int idProducto, int idDocRel) throws AppException, SQLException  {
        // Links a quantity of a work order line to a line of any sales document without reading
        // that document. The caller supplies the product id to match and the idDoc that relacionar
        // registers in DocRelV.
        DetalleDocumento detOT = leerDetalle(s, orden.numero, orden.tipo, orden.nItem);
        if (detOT == null) {
            // A missing line is reported as modified when the order header still exists, and as
            // gone otherwise.
            if (existeOrden(s, orden.numero, orden.tipo)) // MISMO, Orden de Trabajo
                throw new AppException("La "+DocumentType.getNombre(orden.tipo)+" N°"+orden.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");                  
            throw new AppException("YA NO EXISTE "+DocumentType.getNombre(orden.tipo)+" N°"+orden.numero);
        }
        // The product check catches a line that was renumbered or replaced since the caller read
        // it. The next check then requires cantidadFBG plus the new quantity to stay within
        // cantidad: with 10 ordered and 6 linked, 4 is accepted and 5 is refused.
        if (detOT.idProducto != idProducto) throw new AppException("La "+DocumentType.getNombre(orden.tipo)+" N°"+orden.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");
        
        // cuadre
        if (detOT.cantidadFBG.add(nuevaCantidad).compareTo(detOT.cantidad) > 0)
            throw new AppException("La cantidad ya documentada, más la que se está facturando, supera la cantidad total en el detalle N°"+orden.nItem+" de la "+DocumentType.getNombre(orden.tipo)+" N°"+orden.numero+" referenciada.");
        
        // relación
        DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET cantidadFBG=cantidadFBG+"+nuevaCantidad+" "+
            "WHERE nDoc="+orden.numero+" AND tipoDoc="+orden.tipo+" AND nItem="+orden.nItem);
        // nSubItem is the next number among this line's cuadre rows, so every link gets its own
        // row under the same nDoc, tipoDoc and nItem.
        int nSubItem = DbHelper.siguienteNumero(s, "CuadreOTTAV", "nSubItem", "WHERE nDoc="+orden.numero+" AND tipoDoc="+orden.tipo+" AND nItem="+orden.nItem);
        // Only one group of reference columns is filled per row: F for facturas, G for guías, B
        // for anything else. quitarCuadresDeDocumento and quitarRelacion search by the same
        // groups, so this choice decides which removal finds the row.
        if (DocumentType.isFactura(doc.tipo))
            DbHelper.ejecutar(s, "INSERT INTO CuadreOTTAV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocF, tipoDocF, nItemF) VALUES "+
                "("+orden.numero+","+orden.tipo+","+orden.nItem+","+nSubItem+","+nuevaCantidad+","+doc.numero+","+doc.tipo+","+doc.nItem+")"); 
        else if (DocumentType.isGuia(doc.tipo))
            DbHelper.ejecutar(s, "INSERT INTO CuadreOTTAV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocG, tipoDocG, nItemG) VALUES "+
                "("+orden.numero+","+orden.tipo+","+orden.nItem+","+nSubItem+","+nuevaCantidad+","+doc.numero+","+doc.tipo+","+doc.nItem+")"); 
        else
            DbHelper.ejecutar(s, "INSERT INTO CuadreOTTAV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocB, tipoDocB, nItemB) VALUES "+
                "("+orden.numero+","+orden.tipo+","+orden.nItem+","+nSubItem+","+nuevaCantidad+","+doc.numero+","+doc.tipo+","+doc.nItem+")"); 
        
        // actualizo relaciones en OT
        relacionar(s, orden.numero, orden.tipo, idDocRel);
    }
    
    /*
        CUADRE PARA UN DETALLE DE FACTURA DESDE O.T.
     */
    static void cuadrarConFactura(DbSession s, DetalleRef orden, DetalleRef factura, BigDecimal nuevaCantidad) throws AppException, SQLException  {
        // Links a quantity from a work order line to an invoice line. Both lines are read fresh
        // through the same session, so a removal done earlier in the transaction, as in
        // reemplazarCuadre, is already reflected in cantidadFBG. The documents must share a client
        // and the lines a product. The linked total may not pass the line's quantity. A second
        // link between the same two lines is refused.
        DetalleDocumento det = leerDetalle(s, orden.numero, orden.tipo, orden.nItem);
        if (det == null) {
            if (existeOrden(s, orden.numero, orden.tipo)) // MISMO, Orden de Trabajo
                throw new AppException("La "+DocumentType.getNombre(orden.tipo)+" N°"+orden.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");                  
            throw new AppException("YA NO EXISTE "+DocumentType.getNombre(orden.tipo)+" N°"+orden.numero);
        }
        // A missing invoice line is told apart the same way as the order line: modified if the
        // invoice still exists, gone otherwise.
        DetalleDocumento det2 = InvoiceService.readDetailLine(s, factura.numero, factura.tipo, factura.nItem);
        if (det2 == null) {
            if (InvoiceService.existe(s, factura.numero, factura.tipo)) // Factura, misma
                throw new AppException("La "+DocumentType.getNombre(factura.tipo)+" N°"+factura.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio."); 
            throw new AppException("YA NO EXISTE "+DocumentType.getNombre(factura.tipo)+" N°"+factura.numero);
        }
        
        // Clients are compared as DteImporter.getIdCliente reports them for each document.
        if (DteImporter.getIdCliente(s, orden.numero, orden.tipo) != DteImporter.getIdCliente(s, factura.numero, factura.tipo)) throw new AppException("El CLIENTE en ambos documentos referidos NO ES EL MISMO.");
        if (det.idProducto != det2.idProducto) throw new AppException("Los productos en ambos detalles no coinciden.");
        
        // cuadre
        if (det.cantidadFBG.add(nuevaCantidad).compareTo(det.cantidad) > 0)
            throw new AppException("La cantidad indicada, más la ya presente en documento(s) de venta, sobrepasa la cantidad original del detalle de OT.");
        
        // que no esté ya relacionada
        if (DbHelper.existe(s, "SELECT nDoc FROM CuadreOTTAV WHERE nDoc="+orden.numero+" AND tipoDoc="+orden.tipo+" AND nItem="+orden.nItem+" AND nDocF="+factura.numero+" AND tipoDocF="+factura.tipo+" AND nItemF="+factura.nItem))
            throw new AppException("El detalle de la OT YA ESTÁ relacionado con el detalle de la "+DocumentType.getNombre(factura.tipo)+"\nFavor fíjese bien y sólo aumentar cantidad de la relación.");

        // relación
        DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET cantidadFBG=cantidadFBG+"+nuevaCantidad+" WHERE nDoc="+orden.numero+" AND tipoDoc="+orden.tipo+" AND nItem="+orden.nItem);
        // The cantidadFBG increase and the CuadreOTTAV row carry the same quantity, and every
        // later subtraction reads it back from that row. relacionar then links the two documents
        // in DocRelV and recomputes facturada.
        int nSubItem = DbHelper.siguienteNumero(s, "CuadreOTTAV", "nSubItem", "WHERE nDoc="+orden.numero+" AND tipoDoc="+orden.tipo+" AND nItem="+orden.nItem);
        DbHelper.ejecutar(s, "INSERT INTO CuadreOTTAV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocF, tipoDocF, nItemF) VALUES "+
            "("+orden.numero+","+orden.tipo+","+orden.nItem+","+nSubItem+","+nuevaCantidad+","+factura.numero+","+factura.tipo+","+factura.nItem+")"); 
        
        // actualizo relaciones en OT
        relacionar(s, orden.numero, orden.tipo, DteImporter.getIdDoc(s, factura.numero, factura.tipo));
    }

    /*
     * CUADRE DESDE BOLETA
     */
    static void cuadrarConBoleta(DbSession s, DetalleRef orden, DetalleRef boleta, BigDecimal nuevaCantidad) throws AppException, SQLException {
        // Same steps as cuadrarConFactura for a receipt line, read through BoletaService and
        // stored in the B column group of CuadreOTTAV.
        DetalleDocumento det = leerDetalle(s, orden.numero, orden.tipo, orden.nItem);
        if (det == null) {
            if (existeOrden(s, orden.numero, orden.tipo)) // MISMO, Orden de Trabajo
                throw new AppException("La "+DocumentType.getNombre(orden.tipo)+" N°"+orden.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");                  
            throw new AppException("YA NO EXISTE "+DocumentType.getNombre(orden.tipo)+" N°"+orden.numero);
        }
        // BoletaService supplies the receipt line. A null result with the receipt still present
        // means its lines changed since the caller read them.
        DetalleDocumento det2 = BoletaService.loadDetalleItem(s, boleta.numero, boleta.tipo, boleta.nItem);
        if (det2 == null) {
            if (BoletaService.existsBoleta(s, boleta.numero, boleta.tipo)) // Boleta, misma
                throw new AppException("La "+DocumentType.getNombre(boleta.tipo)+" N°"+boleta.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio."); 
            throw new AppException("YA NO EXISTE "+DocumentType.getNombre(boleta.tipo)+" N°"+boleta.numero);
        }
        
        // The quantity, duplicate and relation steps that follow mirror the invoice path, with
        // nDocB, tipoDocB and nItemB as the reference columns.
        if (DteImporter.getIdCliente(s, orden.numero, orden.tipo) != DteImporter.getIdCliente(s, boleta.numero, boleta.tipo))
            throw new AppException("El CLIENTE en ambos documentos referidos NO ES EL MISMO.");
        if (det.idProducto != det2.idProducto) throw new AppException("Los productos en ambos detalles no coinciden.");
        
        // cuadre
        if (det.cantidadFBG.add(nuevaCantidad).compareTo(det.cantidad) > 0)
            throw new AppException("La cantidad indicada, más la ya presente en documento(s) de venta, sobrepasa la cantidad original del detalle de OT.");
        
        // que no esté ya relacionada
        if (DbHelper.existe(s, "SELECT nDoc FROM CuadreOTTAV WHERE nDoc="+orden.numero+" AND tipoDoc="+orden.tipo+" AND nItem="+orden.nItem+" AND nDocB="+boleta.numero+" AND tipoDocB="+boleta.tipo+" AND nItemB="+boleta.nItem))
            throw new AppException("El detalle de la OT YA ESTÁ relacionado con el detalle de la "+DocumentType.getNombre(boleta.tipo)+"\nFavor fíjese bien y sólo aumentar cantidad de la relación.");

        // relación
        DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET cantidadFBG=cantidadFBG+"+nuevaCantidad+" WHERE nDoc="+orden.numero+" AND tipoDoc="+orden.tipo+" AND nItem="+orden.nItem);
        int nSubItem = DbHelper.siguienteNumero(s, "CuadreOTTAV", "nSubItem", "WHERE nDoc="+orden.numero+" AND tipoDoc="+orden.tipo+" AND nItem="+orden.nItem);
        DbHelper.ejecutar(s, "INSERT INTO CuadreOTTAV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocB, tipoDocB, nItemB) VALUES "+
            "("+orden.numero+","+orden.tipo+","+orden.nItem+","+nSubItem+","+nuevaCantidad+","+boleta.numero+","+boleta.tipo+","+boleta.nItem+")"); 
        
        // actualizo relaciones en OT
        relacionar(s, orden.numero, orden.tipo, DteImporter.getIdDoc(s, boleta.numero, boleta.tipo));
    }

    /*
        CUADRE PARA UN DETALLE DE GUÍA DE DESPACHO
     */
    static void cuadrarConGuia(DbSession s, DetalleRef orden, DetalleRef guia, BigDecimal nuevaCantidad) throws AppException, SQLException  {
        // Dispatch guide variant of the same steps, using GuiaDespachoDao2 and the G column group.
        // An existing link between the two lines is refused here, before either line is read.
        if (DbHelper.existe(s, "SELECT * FROM CuadreOTTAV WHERE nDoc="+orden.numero+" AND tipoDoc="+orden.tipo+" AND nItem="+orden.nItem+" AND nDocG="+guia.numero+" AND tipoDocG="+guia.tipo+" AND nItemG="+guia.nItem))
            throw new AppException("YA EXISTE relación del detalle de la OT con el detalle de la Guía. Favor entonces sólo corregirle cantidad.");
        DetalleDocumento det = leerDetalle(s, orden.numero, orden.tipo, orden.nItem);
        if (det == null) {
            if (existeOrden(s, orden.numero, orden.tipo)) // MISMO, Orden de Trabajo
                throw new AppException("La "+DocumentType.getNombre(orden.tipo)+" N°"+orden.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");                  
            throw new AppException("YA NO EXISTE "+DocumentType.getNombre(orden.tipo)+" N°"+orden.numero);
        }
        // GuiaDespachoDao2 supplies the guide line. A null result with the guide still present
        // means the guide's lines changed.
        DetalleDocumento det2 = GuiaDespachoDao2.obtenerDetalle(s, guia.numero, guia.tipo, guia.nItem);
        if (det2 == null) {
            if (GuiaDespachoDao2.existeGuia(s, guia.numero, guia.tipo)) // Guía, misma
                throw new AppException("La "+DocumentType.getNombre(guia.tipo)+" N°"+guia.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio."); 
            throw new AppException("YA NO EXISTE "+DocumentType.getNombre(guia.tipo)+" N°"+guia.numero);
        }
        
        // Client, product, quantity and duplicate checks follow the same rules as the invoice
        // path.
        if (DteImporter.getIdCliente(s, orden.numero, orden.tipo) != DteImporter.getIdCliente(s, guia.numero, guia.tipo))
            throw new AppException("El CLIENTE en ambos documentos referidos NO ES EL MISMO.");
        if (det.idProducto != det2.idProducto) throw new AppException("Los productos en ambos detalles no coinciden.");
        
        // cuadre
        if (det.cantidadFBG.add(nuevaCantidad).compareTo(det.cantidad) > 0)
            throw new AppException("La cantidad indicada, más la ya presente en documento(s) de venta, sobrepasa la cantidad original del detalle de OT.");
        
        // que no esté ya relacionada
        if (DbHelper.existe(s, "SELECT nDoc FROM CuadreOTTAV WHERE nDoc="+orden.numero+" AND tipoDoc="+orden.tipo+" AND nItem="+orden.nItem+" AND nDocG="+guia.numero+" AND tipoDocG="+guia.tipo+" AND nItemG="+guia.nItem))
            throw new AppException("El detalle de la OT YA ESTÁ relacionado con el detalle de la "+DocumentType.getNombre(guia.tipo)+"\nFavor fíjese bien y sólo aumentar cantidad de la relación.");

        // relación
        DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET cantidadFBG=cantidadFBG+"+nuevaCantidad+" WHERE nDoc="+orden.numero+" AND tipoDoc="+orden.tipo+" AND nItem="+orden.nItem);
        int nSubItem = DbHelper.siguienteNumero(s, "CuadreOTTAV", "nSubItem", "WHERE nDoc="+orden.numero+" AND tipoDoc="+orden.tipo+" AND nItem="+orden.nItem);
        DbHelper.ejecutar(s, "INSERT INTO CuadreOTTAV (nDoc, tipoDoc, nItem, nSubItem, cantidad, nDocG, tipoDocG, nItemG) VALUES "+
            "("+orden.numero+","+orden.tipo+","+orden.nItem+","+nSubItem+","+nuevaCantidad+","+guia.numero+","+guia.tipo+","+guia.nItem+")"); 
        
        // actualizo relaciones en OT
        relacionar(s, orden.numero, orden.tipo, DteImporter.getIdDoc(s, guia.numero, guia.tipo));
    }
    
    /**
     * ACTUALIZACIÓN DESPUÉS DE UN BORRADO DE DOCUMENTO
     */
    static void quitarCuadresDeDocumento(DbSession s, long nDocRef, int tipoDocRef, int idDocRef) throws AppException, SQLException {
        // documentos afectados, para dejarlo como NO COMPLETAMENTE facturado
        DataTable docs;
        // Used when a sales document is deleted. Every cuadre row pointing at it, in any work
        // order, is found through the column group for its type: F for facturas, B for boletas, G
        // for anything else. Rows come ordered by order, line and sub-item.
        if (DocumentType.isFactura(tipoDocRef)) 
            docs = DbHelper.consultar(s, "SELECT b.nDoc, b.tipoDoc, b.nItem, b.nSubItem, b.cantidad FROM CuadreOTTAV b WHERE b.nDocF="+nDocRef+" AND b.tipoDocF="+tipoDocRef+" ORDER BY b.nDoc, b.tipoDoc, b.nItem, b.nSubItem");
        else if (DocumentType.isBoleta(tipoDocRef)) 
            docs = DbHelper.consultar(s, "SELECT b.nDoc, b.tipoDoc, b.nItem, b.nSubItem, b.cantidad FROM CuadreOTTAV b WHERE b.nDocB="+nDocRef+" AND b.tipoDocB="+tipoDocRef+" ORDER BY b.nDoc, b.tipoDoc, b.nItem, b.nSubItem");
        else // guia
            docs = DbHelper.consultar(s, "SELECT b.nDoc, b.tipoDoc, b.nItem, b.nSubItem, b.cantidad FROM CuadreOTTAV b WHERE b.nDocG="+nDocRef+" AND b.tipoDocG="+tipoDocRef+" ORDER BY b.nDoc, b.tipoDoc, b.nItem, b.nSubItem");
            
        for (int i=0; i<docs.cantidadFilas(); i++) {
            long nDoc = docs.getLong(i,0);
            int tipoDoc = docs.getInt(i, 1);
            int nItem = docs.getInt(i,2);
            // The quantity is read as BigDecimal and pasted into the SQL as text, so fractional
            // quantities are subtracted exactly.
            BigDecimal cantidad = docs.getDecimal(i, 4);
            
            DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET cantidadFBG=cantidadFBG-"+cantidad+" WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
            DbHelper.ejecutar(s, "UPDATE OrdenTrabajoTA SET facturada=0 WHERE numero="+nDoc+" AND tipo="+tipoDoc);
        }

        // borro TODAS las relaciones
        if (DocumentType.isFactura(tipoDocRef)) DbHelper.ejecutar(s, "DELETE FROM CuadreOTTAV WHERE nDocF="+nDocRef+" AND tipoDocF="+tipoDocRef);
        else if (DocumentType.isBoleta(tipoDocRef)) DbHelper.ejecutar(s, "DELETE FROM CuadreOTTAV WHERE nDocB="+nDocRef+" AND tipoDocB="+tipoDocRef);
        else DbHelper.ejecutar(s, "DELETE FROM CuadreOTTAV WHERE nDocG="+nDocRef+" AND tipoDocG="+tipoDocRef);
    }
    
    /**
     * QUITAR UNA RELACION DE CUADRE DE DETALLE DE OT DESDE VENTA
     */
    public void eliminarRelacion(DbSession s, long nDoc, int tipoDoc, int nItem, long nDocRef, int tipoDocRef, int itemRef) throws AppException {
        try {
            // Public entry to remove one link between a work order line and a sales line. Unlike
            // reemplazarCuadre, a link that no longer exists is reported as an error here.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            
            if ( ! quitarRelacion(s, nDoc, tipoDoc, nItem, nDocRef, tipoDocRef, itemRef))
                throw new AppException("La relación YA NO EXISTÍA");
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    static boolean quitarRelacion(DbSession s, long nDoc, int tipoDoc, int nItem, long nDocRef, int tipoDocRef, int itemRef) throws AppException, SQLException {
        // Removes every cuadre row between the given work order line and the given sales line,
        // searched in the column group for tipoDocRef. The DocRelV link between the two documents
        // is not touched.
        DataTable docs;
        if (DocumentType.isFactura(tipoDocRef)) 
            docs = DbHelper.consultar(s, "SELECT b.nSubItem, b.cantidad FROM CuadreOTTAV b WHERE b.nDoc="+nDoc+" AND b.tipoDoc="+tipoDoc+" AND b.nItem="+nItem+" AND b.nDocF="+nDocRef+" AND b.tipoDocF="+tipoDocRef+" AND nItemF="+itemRef);
        else if (DocumentType.isBoleta(tipoDocRef)) 
            docs = DbHelper.consultar(s, "SELECT b.nSubItem, b.cantidad FROM CuadreOTTAV b WHERE b.nDoc="+nDoc+" AND b.tipoDoc="+tipoDoc+" AND b.nItem="+nItem+" AND b.nDocB="+nDocRef+" AND b.tipoDocB="+tipoDocRef+" AND nItemB="+itemRef);
        else
            docs = DbHelper.consultar(s, "SELECT b.nSubItem, b.cantidad FROM CuadreOTTAV b WHERE b.nDoc="+nDoc+" AND b.tipoDoc="+tipoDoc+" AND b.nItem="+nItem+" AND b.nDocG="+nDocRef+" AND b.tipoDocG="+tipoDocRef+" AND nItemG="+itemRef);
        
        // Each row's quantity comes off cantidadFBG, the row is deleted by its nSubItem, and
        // facturada is set to 0. The return value reports whether any row was found.
        for (int i=0; i<docs.cantidadFilas(); i++) {
            int nSubItem = docs.getInt(i,0);
            BigDecimal cantidad = docs.getDecimal(i, 1);
            DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET cantidadFBG=cantidadFBG-"+cantidad+" WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem);
            DbHelper.ejecutar(s, "DELETE FROM CuadreOTTAV WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem+" AND nSubItem="+nSubItem);
            DbHelper.ejecutar(s, "UPDATE OrdenTrabajoTA SET facturada=0 WHERE numero="+nDoc+" AND tipo="+tipoDoc);
        }
        return docs.cantidadFilas() > 0;
    }
    
    /*
     * CUADRE DESDE NOTA VENTA, UN DETALLE CUALQUIERA
     */
    public void cuadrarDesdeNotaVenta(DbSession s, DetalleRef ordenTrabajo, BigDecimal nuevaCantidad) throws AppException {
        try {
            // Sets the sales note quantity of one work order line. Sales note links are
            // CuadreOTTAV rows whose F, G and B groups are all null, so they name no document. The
            // previous one is removed and its quantity subtracted before the new quantity is
            // checked and stored.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            
            DetalleDocumento det = leerDetalle(s, ordenTrabajo.numero, ordenTrabajo.tipo, ordenTrabajo.nItem);
            if (det == null) {
                if (existeOrden(s, ordenTrabajo.numero, ordenTrabajo.tipo)) // MISMO, Orden de Trabajo
                    throw new AppException("La "+DocumentType.getNombre(ordenTrabajo.tipo)+" N°"+ordenTrabajo.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");                  
                throw new AppException("YA NO EXISTE "+DocumentType.getNombre(ordenTrabajo.tipo)+" N°"+ordenTrabajo.numero);
            }
            
            // modificando cuadre previo (cantidad y detalle)
            DataTable tab = DbHelper.consultar(s, "SELECT cantidad FROM CuadreOTTAV WHERE nDoc="+ordenTrabajo.numero+" AND tipoDoc="+ordenTrabajo.tipo+" AND nItem="+ordenTrabajo.nItem+" AND nDocF IS NULL AND nDocG IS NULL AND nDocB IS NULL");
            // The previous quantity is taken from the first row returned. The in-memory
            // cantidadFBG is lowered too, because the check below uses the object rather than
            // re-reading the row.
            if (tab.cantidadFilas() > 0) {
                BigDecimal cantidadPrevia = tab.getDecimal(0, 0);
                DbHelper.ejecutar(s, "DELETE FROM CuadreOTTAV WHERE nDoc="+ordenTrabajo.numero+" AND tipoDoc="+ordenTrabajo.tipo+" AND nItem="+ordenTrabajo.nItem+" AND nDocF IS NULL AND nDocG IS NULL AND nDocB IS NULL");
                DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET cantidadFBG=cantidadFBG-"+cantidadPrevia+" WHERE nDoc="+ordenTrabajo.numero+" AND tipoDoc="+ordenTrabajo.tipo+" AND nItem="+ordenTrabajo.nItem);
                det.cantidadFBG = det.cantidadFBG.subtract(cantidadPrevia);
            }
            
            // cuadre
            if (det.cantidadFBG.add(nuevaCantidad).compareTo(det.cantidad) > 0)
                throw new AppException("La cantidad indicada, más la ya presente en documento(s) de venta, sobrepasa la cantidad original del detalle de nota de venta.");
            // Worked numbers: cantidad 10 and cantidadFBG 6, of which 4 came from the previous
            // note. After removal cantidadFBG is 2. A new 5 passes (2 + 5 = 7), and cantidadFBG
            // ends at 7.
            DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET cantidadFBG=cantidadFBG+"+nuevaCantidad+" WHERE nDoc="+ordenTrabajo.numero+" AND tipoDoc="+ordenTrabajo.tipo+" AND nItem="+ordenTrabajo.nItem);

            // The new row gets the next nSubItem for this line. actualizarFacturada then sets the
            // flag to 1 only if no line of the order is left with a pending quantity.
            int nSubItem = DbHelper.siguienteNumero(s, "CuadreOTTAV", "nSubItem", "WHERE nDoc="+ordenTrabajo.numero+" AND tipoDoc="+ordenTrabajo.tipo+" AND nItem="+ordenTrabajo.nItem);
            DbHelper.ejecutar(s, "INSERT INTO CuadreOTTAV (nDoc, tipoDoc, nItem, nSubItem, cantidad) VALUES "+
                "("+ordenTrabajo.numero+","+ordenTrabajo.tipo+","+ordenTrabajo.nItem+","+nSubItem+","+nuevaCantidad+")");
        
            // actualizo relaciones en OT
            actualizarFacturada(s, ordenTrabajo.numero, ordenTrabajo.tipo);
            
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    /*
     * CUADRE TOTAL DEL PENDIENTE DE CADA DETALLE, DESDE NOTA DE VENTA
     */
    public void cuadrarTotalDesdeNotaVenta(DbSession s, Vector ordenTrabajo) throws AppException {
        try {
            // For each line reference in the vector, replaces its sales note link with one
            // covering the line's whole pending quantity, in a single transaction. A line already
            // fully linked throws before confirmarTransaccion is reached, so the batch is not
            // confirmed.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            
            for (int i=0; i<ordenTrabajo.size(); i++) {
                // Every element must be a DetalleRef; the cast fails on anything else.
                DetalleRef otRef = (DetalleRef) ordenTrabajo.get(i);
                DetalleDocumento det = leerDetalle(s, otRef.numero, otRef.tipo, otRef.nItem);
                if (det == null) {
                    if (existeOrden(s, otRef.numero, otRef.tipo)) // MISMO, Orden de Trabajo
                        throw new AppException("La "+DocumentType.getNombre(otRef.tipo)+" N°"+otRef.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");                  
                    throw new AppException("YA NO EXISTE "+DocumentType.getNombre(otRef.tipo)+" N°"+otRef.numero);
                }
                
                // modificando cuadre previo (cantidad y detalle)
                DataTable tab = DbHelper.consultar(s, "SELECT cantidad FROM CuadreOTTAV WHERE nDoc="+otRef.numero+" AND tipoDoc="+otRef.tipo+" AND nItem="+otRef.nItem+" AND nDocF IS NULL AND nDocG IS NULL AND nDocB IS NULL");
                if (tab.cantidadFilas() > 0) {
                    BigDecimal cantidadPrevia = tab.getDecimal(0, 0);
                    DbHelper.ejecutar(s, "DELETE FROM CuadreOTTAV WHERE nDoc="+otRef.numero+" AND tipoDoc="+otRef.tipo+" AND nItem="+otRef.nItem+" AND nDocF IS NULL AND nDocG IS NULL AND nDocB IS NULL");
                    DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET cantidadFBG=cantidadFBG-"+cantidadPrevia+" WHERE nDoc="+otRef.numero+" AND tipoDoc="+otRef.tipo+" AND nItem="+otRef.nItem);
                    // The object is lowered along with the row, so the pending amount below
                    // includes the quantity the old note held.
                    det.cantidadFBG = det.cantidadFBG.subtract(cantidadPrevia);
                }
                
                // cuadre total para el pendiente
                BigDecimal nuevaCantidad = det.cantidad.subtract(det.cantidadFBG);
                // Pending is cantidad minus cantidadFBG after the old note row is taken off. With
                // cantidad 10 and cantidadFBG 7, of which 3 came from the note, removal leaves 4,
                // so the new row holds 6 and cantidadFBG returns to 10.
                if (nuevaCantidad.compareTo(BigDecimal.ZERO) == 0) throw new AppException("El detalle N°"+(det.nItem+1)+" de la "+DocumentType.getNombre(otRef.tipo)+" N°"+otRef.numero+" referenciada ya está cuadrada totalmente.");
                DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET cantidadFBG=cantidadFBG+"+nuevaCantidad+" WHERE nDoc="+otRef.numero+" AND tipoDoc="+otRef.tipo+" AND nItem="+otRef.nItem);

                int nSubItem = DbHelper.siguienteNumero(s, "CuadreOTTAV", "nSubItem", "WHERE nDoc="+otRef.numero+" AND tipoDoc="+otRef.tipo+" AND nItem="+otRef.nItem);
                DbHelper.ejecutar(s, "INSERT INTO CuadreOTTAV (nDoc, tipoDoc, nItem, nSubItem, cantidad) VALUES "+
                    "("+otRef.numero+","+otRef.tipo+","+otRef.nItem+","+nSubItem+","+nuevaCantidad+")");
                actualizarFacturada(s, otRef.numero, otRef.tipo); // actualizo relaciones en OT
            }
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    /*
     * BORRANDO CUADRE COMPLETAMENTE, DESDE NOTA DE VENTA
     */
    public void borrarCuadreDesdeNotaVenta(DbSession s, Vector ordenTrabajo) throws AppException {
        try {
            // Removes the sales note link from each referenced line, subtracting its quantity and
            // marking the order not fully invoiced. Lines without such a link are only checked for
            // existence.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            
            for (int i=0; i<ordenTrabajo.size(); i++) {
                DetalleRef otRef = (DetalleRef) ordenTrabajo.get(i);
                // The line is read only to confirm it still exists; its values are not used.
                if (leerDetalle(s, otRef.numero, otRef.tipo, otRef.nItem) == null) {
                    if (existeOrden(s, otRef.numero, otRef.tipo)) // MISMO, Orden de Trabajo
                        throw new AppException("La "+DocumentType.getNombre(otRef.tipo)+" N°"+otRef.numero+" referenciada ha sido modificada.\nPor favor repita toda la operación desde el principio.");                  
                    throw new AppException("YA NO EXISTE "+DocumentType.getNombre(otRef.tipo)+" N°"+otRef.numero);
                }
                
                // borro relación
                DataTable tab = DbHelper.consultar(s, "SELECT cantidad FROM CuadreOTTAV WHERE nDoc="+otRef.numero+" AND tipoDoc="+otRef.tipo+" AND nItem="+otRef.nItem+" AND nDocF IS NULL AND nDocG IS NULL AND nDocB IS NULL");
                if (tab.cantidadFilas() > 0) {
                    // The subtracted amount is the first row's quantity, which the DELETE removes
                    // along with any other note rows of that line.
                    BigDecimal cantidad = tab.getDecimal(0, 0);
                    DbHelper.ejecutar(s, "DELETE FROM CuadreOTTAV WHERE nDoc="+otRef.numero+" AND tipoDoc="+otRef.tipo+" AND nItem="+otRef.nItem+" AND nDocF IS NULL AND nDocG IS NULL AND nDocB IS NULL");
                    DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET cantidadFBG=cantidadFBG-"+cantidad+" WHERE nDoc="+otRef.numero+" AND tipoDoc="+otRef.tipo+" AND nItem="+otRef.nItem);
                    DbHelper.ejecutar(s, "UPDATE OrdenTrabajoTA SET facturada=0 WHERE numero="+otRef.numero+" AND tipo="+otRef.tipo);
                }
            }
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    /**
     * Verifica si existe una Orden de Trabajo
     */
    static boolean existeOrden(DbSession s, long nOrden, int tipoDoc) throws SQLException {
        // Called after a line lookup fails, to tell an order that changed (header still present)
        // from one that was deleted.
        return DbHelper.existe(s, "SELECT Numero FROM OrdenTrabajoTA WHERE Numero="+nOrden+" AND tipo="+tipoDoc);
    }
    
    /*
     * Leer una Orden de Trabajo con sus detalles
     */
    public OrdenTrabajo leerOrden(DbSession s, long nOrden, int tipoDoc) throws AppException {
        try {
            // Read-only public wrapper around cargarOrden. It returns null when no such order
            // exists rather than throwing.
            DbHelper.iniciarLectura(s);
            Permisos.verificarAcceso(s, 0);
            OrdenTrabajo ot = cargarOrden(s, nOrden, tipoDoc);
            DbHelper.terminarLectura(s);
            return ot;
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    static OrdenTrabajo cargarOrden(DbSession s, long nOrden, int tipoDoc)  throws SQLException {
        // The header is read first, and lines only when a header was found, so null means there is
        // no row in OrdenTrabajoTA. For an annulled order the header is partial (see
        // cargarCabecera), but lines are still read.
        OrdenTrabajo ot = cargarCabecera(s, nOrden, tipoDoc);
        if (ot == null) return null;
        ot.detalles = leerDetalles(s, nOrden, tipoDoc);
        return ot;
    }
    
    static Vector leerDetalles(DbSession s, long nOrden, int tipoDoc)  throws SQLException {
        // Lines are ordered by nItem, which lets agregarDetalle and eliminarDetalle treat list
        // index nItem-1 as the line numbered nItem.
        Vector dets = new Vector();
        Statement stmt = DbHelper.crearStatement(s);
        ResultSet rs = stmt.executeQuery("SELECT * FROM DetalleOTTA WHERE nDoc="+nOrden+" AND tipoDoc="+tipoDoc+" ORDER BY nItem");
        while (rs.next()) dets.add(crearDetalle(s, rs));
        stmt.close();
        return dets;
    }
    
    static DetalleDocumento leerDetalle(DbSession s, long nDetalle, int tipoDetalle, int nItem)  throws SQLException {
        // Returns null when the key matches no row. Callers read that as a modified or deleted
        // order.
        Statement stmt = DbHelper.crearStatement(s);
        ResultSet rs = stmt.executeQuery("SELECT * FROM DetalleOTTA WHERE nDoc="+nDetalle+" AND tipoDoc="+tipoDetalle+" AND nItem="+nItem);
        if ( ! rs.next()) {
            stmt.close();
            return null;
        }
        DetalleDocumento det = crearDetalle(s, rs);
        stmt.close();
        return det;
    }
    
    static DetalleDocumento crearDetalle(DbSession s, ResultSet rs) throws SQLException {
        // Maps one DetalleOTTA row to a DetalleDocumento, then queries ImpDetOTTA for the line's
        // taxes on a second statement while the caller's result set stays open. purchasedQty is
        // read from the cantidadFBGC column.
        DetalleDocumento det = new DetalleDocumento();
        det.nDoc = rs.getInt("nDoc");
        det.tipoDoc = rs.getInt("tipoDoc");
        det.nItem = rs.getInt("nItem");
        det.cantidad = rs.getBigDecimal("Cantidad");
        det.cantidadFBG = rs.getBigDecimal("cantidadFBG");
        det.purchasedQty = rs.getBigDecimal("cantidadFBGC");
        det.idProducto = rs.getInt("IdProducto");
        det.codigo = rs.getString("Codigo");
        det.unidad = rs.getString("Unidad");
        det.descripcion = rs.getString("Descripcion");
        det.precio = rs.getBigDecimal("Precio");
        det.precioBruto = rs.getBigDecimal("PrecioBruto");
        det.precioNEX = rs.getBigDecimal("PrecioNEX");
        det.precioBrutoAjustado = rs.getBigDecimal("PrecioBrutoAjustado");
        det.precioNEXAjustado = rs.getBigDecimal("PrecioNEXAjustado");
        det.precioEnPorc = rs.getBigDecimal("PrecioEnPorc");
        det.porcDescuento = rs.getBigDecimal("PorcDescuento");
        det.montoDescuento = rs.getBigDecimal("MontoDescuento");
        det.drEnPesos = rs.getInt("drEnPesos");
        det.precioTotal = rs.getBigDecimal("PrecioTotal");
        det.precioTotalBruto = rs.getBigDecimal("PrecioTotalBruto");
        det.precioTotalNEX = rs.getBigDecimal("PrecioTotalNEX");
        det.precioTotalBrutoAjustado = rs.getBigDecimal("PrecioTotalBrutoAjustado");
        det.precioTotalNEXAjustado = rs.getBigDecimal("PrecioTotalNEXAjustado");
        det.precioSobreQue = rs.getInt("PrecioSobreQue");
        det.infoImpuestos.exento = rs.getInt("Exento");
        det.tipo = rs.getInt("Tipo");

        // impuestos detalle
        Statement stmt = DbHelper.crearStatement(s);
        // One ImpuestoDetalle is added per ImpDetOTTA row matching the line's nDoc, tipoDoc and
        // nItem. A line with no tax rows gets no entries added.
        ResultSet rs2 = stmt.executeQuery("SELECT * FROM ImpDetOTTA WHERE nDoc="+det.nDoc+" AND tipoDoc="+det.tipoDoc+" AND nItem="+det.nItem);
        while (rs2.next()) {
            ImpuestoDetalle imp = new ImpuestoDetalle();
            imp.idImpuesto = rs2.getInt("idImpuesto");
            imp.codigoSII = rs2.getString("codigoSII");
            imp.nombre = rs2.getString("nombre");
            imp.porcentaje = rs2.getBigDecimal("porcentaje");
            det.infoImpuestos.impuestos.add(imp);
        }
        stmt.close();

        return det;
    }
    
    /*
     * Lee la cabecera de una Orden de Trabajo, sin detalles
     */
    public OrdenTrabajo leerCabecera(DbSession s, long nOrden, int tipoDoc) throws AppException {
        try {
            // Read-only wrapper that returns only the header, without detail lines, or null when
            // the order does not exist.
            DbHelper.iniciarLectura(s);
            Permisos.verificarAcceso(s, 0);
            OrdenTrabajo ot = cargarCabecera(s, nOrden, tipoDoc);
            DbHelper.terminarLectura(s);
            return ot;
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    static OrdenTrabajo cargarCabecera(DbSession s, long nDoc, int tipoDoc)  throws SQLException {
        Statement stmt = DbHelper.crearStatement(s);
        // Returns null when there is no header row for this number and type.
        ResultSet rs = stmt.executeQuery("SELECT * FROM OrdenTrabajoTA WHERE Numero="+nDoc+" AND tipo="+tipoDoc);
        if (! rs.next()) {
            stmt.close();
            return null;
        }
    
        // Number and type come from the arguments. Identity, client, dates, registering user and
        // the annulled flag are read for every order.
        OrdenTrabajo ot = new OrdenTrabajo();
        ot.numero = nDoc;
        ot.tipo = tipoDoc;
        ot.idDoc = rs.getInt("idDoc");
        ot.idCliente = rs.getInt("IdCliente");
        ot.fechaEmision = DateValue.leer(rs, "FechaEmision");
        ot.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
        ot.anulada = rs.getInt("anulada");
        ot.fechaRegistro = DateValue.leer(rs,"fechaRegistro");
        ot.horaRegistro = SqlTime.leer(rs, "horaRegistro");
        // An annulled order is returned right after those fields. Totals, payment, receiver,
        // vehicle, cerrada, facturada and related documents are not read, so callers check anulada
        // before relying on any of them.
        if (ot.anulada == 1) { // anulada
            stmt.close();
            return ot;
        }

        // Totals are read as stored. Nothing here recalculates them from the lines.
        ot.totales.descuento = rs.getBigDecimal("descuento");
        ot.totales.descuentoNEX = rs.getBigDecimal("descuentoNEX");
        ot.totales.descuentoBruto = rs.getBigDecimal("descuentoBruto");
        ot.totales.recargo = rs.getBigDecimal("recargo");
        ot.totales.recargoNEX = rs.getBigDecimal("recargoNEX");
        ot.totales.recargoBruto = rs.getBigDecimal("recargoBruto");
        ot.totales.neto = rs.getBigDecimal("neto");
        ot.totales.exento = rs.getBigDecimal("exento");
        ot.totales.iva = rs.getBigDecimal("iva");
        ot.totales.impAdic = rs.getBigDecimal("impAdic");
        ot.totales.monto = rs.getBigDecimal("monto");
        ot.ordenCompra = rs.getString("ordenCompra");
        ot.fechaLlegadaOC = DateValue.leer(rs, "fechaLlegadaOC");
        ot.cotizacion = rs.getString("cotizacion");
        ot.comentario = rs.getString("comentario");
        ot.totales.porcIva = rs.getBigDecimal("porcIva");
        ot.idEncargado = rs.getInt("idEncargado");
        ot.idCentroCosto = rs.getInt("idCentroCosto");
        ot.montosBrutos = rs.getInt("montosBrutos");
        ot.totales.costoNEX = rs.getLong("costoNEX");
        ot.obs = rs.getString("obs");
        ot.PA_condicionPago = rs.getString("PA_condicionPago");
        ot.PA_formaPago = rs.getInt("PA_formaPago");
        ot.PA_medioPago = rs.getString("PA_medioPago");
        ot.PA_codigoTerminosPago = rs.getString("PA_codigoTerminosPago");
        ot.PA_descripcionTerminosPago = rs.getString("PA_descripcionTerminosPago");
        ot.PA_diasPago = rs.getInt("PA_diasPago");
        
        // Receiver address and contact fields use the RE_ column prefix, matching the names
        // insertarOrden writes.
        ot.receptor.direccion = rs.getString("RE_direccion");
        ot.receptor.comuna = rs.getString("RE_comuna");
        ot.receptor.ciudad = rs.getString("RE_ciudad");
        ot.receptor.fono = rs.getString("RE_fono");
        ot.receptor.fax = rs.getString("RE_fax");
        ot.fechaEntrega = DateValue.leer(rs, "fechaEntrega");
        ot.lugarEntrega = rs.getString("lugarEntrega");
        ot.patente = rs.getString("patente");
        ot.tipoMoneda = rs.getInt("tipoMoneda");
        ot.montoPagado = rs.getBigDecimal("montoPagado");
        ot.cancelada = rs.getInt("cancelada");
        ot.nombreRetirador = rs.getString("nombreRetirador");
        ot.rutRetirador = rs.getString("rutRetirador");
        ot.tipoDocPedido = rs.getInt("tipoDocPedido");
        
        ot.idSucursal = rs.getInt("idSucursal");
        // Vehicle, kilometre reading, engine, closed and invoiced flags are read only for orders
        // that are not annulled.
        ot.idVehiculo = rs.getInt("idVehiculo");
        ot.kilometraje = rs.getInt("kilometraje");
        ot.motor = rs.getString("motor");
        ot.cerrada = rs.getInt("cerrada");
        ot.facturada = rs.getInt("facturada");
        
        // leyendo docs. relacionados
        ot.docsRelacionados = DteImporter.leerDocsRelacionados(s, ot.idDoc);

        stmt.close();
        return ot;
    }
    
    /**
     * EDITAR HEADER DE ORDEN DE TRABAJO
     */
    public void modificarCabecera(DbSession s, OrdenTrabajo ot) throws AppException {
        try {
            // Saves header edits and line descriptions in one transaction. The stored order must
            // still exist with the same idDoc and annulled flag. The user needs permission 820, or
            // permission 821 with both the stored and the new emission date being today. A branch
            // change goes through DteImporter.verificarCambioSucursal before anything is written.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            ot.normalizar();
            
            // chequeos
            OrdenTrabajo viejo = cargarOrden(s, ot.numero, ot.tipo);
            if (viejo == null) throw new AppException("YA NO EXISTE la "+DocumentType.getNombre(ot.tipo)+" referenciada.");
            // A different idDoc or annulled flag means the order was replaced or annulled since
            // the caller read it, so the edit is refused as stale.
            if (viejo.idDoc != ot.idDoc || viejo.anulada != ot.anulada) throw AppException.datosModificados();
            
            // permisos para editar
            boolean ok = false;
            if (Permisos.tienePermiso(s, 820)) ok = true;
            else if (Permisos.tienePermiso(s, 821)) {
                // Under 821 both dates must be today, so such a user can neither move an older
                // order to today nor a today's order to another date.
                if (DateFormatter.esHoy(viejo.fechaEmision) && DateFormatter.esHoy(ot.fechaEmision)) ok = true;
            }
            if ( ! ok) throw new AppException("No tiene permiso para modificar esta "+DocumentType.getNombre(ot.tipo)+".");
            
            // que en la nueva sucursal tenga folio
            DteImporter.verificarCambioSucursal(s, new DocumentRef(ot.numero, ot.tipo, ot.fechaEmision, viejo.idCliente, -1), viejo.idSucursal, ot.idSucursal);
            
            // actualizar
            ot.recalcular();
            // Totals are recalculated from ot just before this UPDATE. The SET list leaves out
            // client, vehicle, plate, receiver fields, cerrada and facturada, so those keep their
            // stored values whatever ot holds.
            String sql = "UPDATE OrdenTrabajoTA SET "+
                "FechaEmision='"+DateFormatter.aSql(ot.fechaEmision)+"',"+
                "Descuento="+ot.totales.descuento+","+
                "DescuentoNEX="+ot.totales.descuentoNEX+","+
                "DescuentoBruto="+ot.totales.descuentoBruto+","+
                "Recargo="+ot.totales.recargo+","+
                "RecargoNEX="+ot.totales.recargoNEX+","+
                "RecargoBruto="+ot.totales.recargoBruto+","+
                "Neto="+ot.totales.neto+","+
                "Exento="+ot.totales.exento+","+
                "Iva="+ot.totales.iva+","+
                "ImpAdic="+ot.totales.impAdic+","+
                "Monto="+ot.totales.monto+","+
                "OrdenCompra="+SqlFormat.texto(ot.ordenCompra)+","+
                "fechaLlegadaOC="+SqlFormat.fecha(ot.fechaLlegadaOC)+","+
                "Cotizacion="+SqlFormat.texto(ot.cotizacion)+","+
                "Comentario="+SqlFormat.texto(ot.comentario)+","+
                "PorcIva="+ot.totales.porcIva+","+
                "idEncargado="+ot.idEncargado+","+
                "IdCentroCosto="+ot.idCentroCosto+","+
                "MontosBrutos="+ot.montosBrutos+","+
                "Obs="+SqlFormat.texto(ot.obs)+","+
                "fechaEntrega="+SqlFormat.fecha(ot.fechaEntrega)+","+
                "lugarEntrega="+SqlFormat.texto(ot.lugarEntrega)+","+
                "nombreRetirador="+SqlFormat.texto(ot.nombreRetirador)+","+
                "rutRetirador="+SqlFormat.texto(ot.rutRetirador)+","+
                "tipoDocPedido="+ot.tipoDocPedido+","+
                "PA_condicionPago="+SqlFormat.texto(ot.PA_condicionPago)+", "+
                "PA_formaPago="+ot.PA_formaPago+", "+
                "PA_medioPago="+SqlFormat.texto(ot.PA_medioPago)+", "+
                "PA_codigoTerminosPago="+SqlFormat.texto(ot.PA_codigoTerminosPago)+", "+
                "PA_descripcionTerminosPago="+SqlFormat.texto(ot.PA_descripcionTerminosPago)+", "+
                "PA_diasPago="+ot.PA_diasPago+","+
                // solo taller
                "kilometraje="+ot.kilometraje+","+
                "motor="+SqlFormat.texto(ot.motor)+
            " WHERE Numero="+ot.numero+" AND tipo="+ot.tipo;
            // The statement targets the header by number and type, both taken from ot.
            DbHelper.ejecutar(s, sql);
            
            // Actualizando descripciones
            for (int i=0; i<ot.getDetalles().size(); i++) {
                // Only the description and its normalised copy are written for each line in ot.
                // Quantities and prices are not touched. Lines are matched by the order number
                // plus each line's own tipoDoc and nItem.
                DetalleDocumento det = (DetalleDocumento) ot.getDetalles().get(i);
                sql = "UPDATE DetalleOTTA SET Descripcion="+SqlFormat.texto(det.descripcion)+", "+
                    "descripcionNorm="+SqlFormat.texto(Util.normalizar(det.descripcion))+" "+
                "WHERE NDoc="+ot.numero+" AND tipoDoc="+det.tipoDoc+
                    " AND NItem="+det.nItem;
                DbHelper.ejecutar(s, sql);
            }

            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    static void guardarTotales(DbSession s, OrdenTrabajo ot) throws AppException, SQLException {
        // Writes ot's recalculated totals to the header and each line's price fields, but not
        // quantities, descriptions or taxes. DteImporter.verificarFolio runs first, so if it
        // throws nothing is written. ot.detalles must hold the stored numbering, since each line
        // UPDATE targets its nItem.
        DteImporter.verificarFolio(s, new DocumentRef(ot.numero, ot.tipo));
        // Recalculated here even when the caller already did so, so the stored values always come
        // from a final recalculation on the current lines.
        ot.recalcular();
        
        // Header totals and montosBrutos are written together so they stay consistent with the
        // line prices written next.
        DbHelper.ejecutar(s, "UPDATE OrdenTrabajoTA SET Descuento="+ot.totales.descuento+
            ",DescuentoNEX="+ot.totales.descuentoNEX+
            ",DescuentoBruto="+ot.totales.descuentoBruto+
            ",Recargo="+ot.totales.recargo+
            ",RecargoNEX="+ot.totales.recargoNEX+
            ",RecargoBruto="+ot.totales.recargoBruto+
            ",Neto="+ot.totales.neto+
            ",Exento="+ot.totales.exento+
            ",Iva="+ot.totales.iva+
            ",ImpAdic="+ot.totales.impAdic+
            ",Monto="+ot.totales.monto+
            ",PorcIva="+ot.totales.porcIva+
            ",MontosBrutos="+ot.montosBrutos+
            " WHERE Numero="+ot.numero+" AND tipo="+ot.tipo);
            
        // update detalles
        for (int i=0; i<ot.getDetalles().size(); i++) {
            DetalleDocumento det = (DetalleDocumento) ot.getDetalles().get(i);
            // Per line: unit, discounted and total prices in net, gross and non-taxed forms, plus
            // the adjusted totals and adjusted unit prices.
            DbHelper.ejecutar(s, "UPDATE DetalleOTTA SET "+
                "precio="+det.precio+","+
                "precioEnPorc="+det.precioEnPorc+","+
                "porcDescuento="+det.porcDescuento+","+
                "montoDescuento="+det.montoDescuento+","+
                "precioTotal="+det.precioTotal+","+
                "precioSobreQue="+det.precioSobreQue+","+
                // precios brutos
                "precioBruto="+det.precioBruto+", "+
                "precioNEX="+det.precioNEX+", "+
                "precioTotalBruto="+det.precioTotalBruto+", "+
                "precioTotalNEX="+det.precioTotalNEX+", "+
                "precioTotalNEXAjustado="+det.precioTotalNEXAjustado+", "+
                "precioTotalBrutoAjustado="+det.precioTotalBrutoAjustado+", "+
                "precioNEXAjustado="+det.precioNEXAjustado+", "+
                "precioBrutoAjustado="+det.precioBrutoAjustado+
            " WHERE nDoc="+ot.numero+" AND tipoDoc="+det.tipoDoc+" AND nItem="+det.nItem);
        }
    }
    
    /*
     * BORRADO DE ORDEN DE TRABAJO
     */
    public void eliminarOrden(DbSession s, long nOrden, int tipoDoc) throws AppException {
        try {
            // Deletes an order together with its lines, taxes and cuadre rows. Permission 820
            // allows any date; permission 821 only an order whose emission date is today.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            
            // The full order is loaded to confirm it exists and to read its emission date for the
            // permission check.
            OrdenTrabajo ot = cargarOrden(s, nOrden, tipoDoc);
            if (ot == null) throw new AppException("La "+DocumentType.getNombre(tipoDoc)+" referenciada ya no existe.");
            
            // permisos para borrar
            if (Permisos.tienePermiso(s, 7019)) throw new AppException("No tiene permiso para eliminar Órdenes de Trabajo.");
            boolean ok = false;
            if (Permisos.tienePermiso(s, 820)) ok = true;
            else if (Permisos.tienePermiso(s, 821)) {
                if (DateFormatter.esHoy(ot.fechaEmision)) ok = true;
            }
            if ( ! ok) throw new AppException("No tiene permiso para eliminar esta "+DocumentType.getNombre(tipoDoc)+".");
            
            // borro
            borrarOrden(s, nOrden, tipoDoc);
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    static void borrarOrden(DbSession s, long nOrden, int tipoDoc) throws SQLException, AppException {
        // The header is read before the rows are deleted, so number, type and branch are still at
        // hand for liberarFolio at the end. Child tables are emptied before the header. The caller
        // must have confirmed the order exists.
        OrdenTrabajo ot = cargarCabecera(s, nOrden, tipoDoc);
        DbHelper.ejecutar(s, "DELETE FROM CuadreOTTAV WHERE nDoc="+nOrden+" AND tipoDoc="+tipoDoc);
        DbHelper.ejecutar(s, "DELETE FROM ImpDetOTTA WHERE NDoc="+nOrden+" AND tipoDoc="+tipoDoc);
        DbHelper.ejecutar(s, "DELETE FROM DetalleOTTA WHERE NDoc="+nOrden+" AND tipoDoc="+tipoDoc);
        DbHelper.ejecutar(s, "DELETE FROM OrdenTrabajoTA WHERE Numero="+nOrden+" AND tipo="+tipoDoc);
        DteImporter.liberarFolio(s, new DocumentRef(ot.idDoc, ot.numero, ot.tipo), ot.idSucursal);
    }
    
    /**
     * AGREGAR NUEVA ORDEN DE TRABAJO
     */
    public long agregarOrden(DbSession s, OrdenTrabajo ot, boolean conNumero) throws AppException {
        try {
            // Creates a new order, or with conNumero true replaces the stored order with that
            // number. Returns the order's number.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            ot.normalizar();

            // idOp makes the call repeatable. When an order with the same positive idOp exists,
            // its number is returned and nothing is inserted, so a resent request does not create
            // a second order.
            if (ot.idOp > 0) {
                DataTable dt = DbHelper.consultar(s, "SELECT numero FROM OrdenTrabajoTA WHERE idOp=" + ot.idOp);
                if (dt.cantidadFilas() > 0) {
                    long nOrden = dt.getLong(0, 0);  // ya existe
                    DbHelper.confirmarTransaccion(s);
                    return nOrden;
                }
            }

            if ( ! conNumero) {
                // The number is the last folio for the type plus one, raised to the configured
                // minimum. A last folio of 120 with a minimum of 500 gives 500; a last folio of
                // 600 gives 601.
                ot.numero = FolioManager.getLastFolio(s, ot.tipo) + 1;
                int minimo = CodigoSecuencia.loadIniFolioOTTA(s);
                if (minimo > ot.numero) ot.numero = minimo;
                insertarOrden(s, ot);
            }
            else { // con numero
                // Replacing keeps the number. The stored order must exist and have no cuadres. It
                // is deleted with borrarOrden, which also calls DteImporter.liberarFolio, then
                // inserted again from ot.
                OrdenTrabajo viejo = cargarOrden(s, ot.numero, ot.tipo);
                if (viejo == null) throw new AppException("YA NO EXISTE la "+DocumentType.getNombre(ot.tipo)+" N°"+ot.numero+".");
                if (viejo.tieneCuadres()) throw new AppException(
                    "La Orden de Trabajo N°"+ot.numero+" ya está parcial o totalmente cuadrada con ventas.\n"+
                    "Sólo puede modificarla entonces desde el módulo de consulta de Orden de Trabajo."); 
                borrarOrden(s, ot.numero, ot.tipo); // borro
                insertarOrden(s, ot); // reinserto
                // The reinserted lines start with no links, so facturada is recomputed from them
                // and remains 0 only when a line is pending.
                actualizarFacturada(s, ot.numero, ot.tipo); // actualizo
            }
  
            // COMPROBAR PERMISO SEGÚN FECHA
            boolean ok = false;
            // The date permission is checked after the writes. A refusal throws before
            // confirmarTransaccion, so the insert is not confirmed. The idOp shortcut above
            // returns before this check.
            if (Permisos.tienePermiso(s, 820)) ok = true;
            else if (Permisos.tienePermiso(s, 821)) {
                if (DateFormatter.esHoy(ot.fechaEmision)) ok = true;
            }
            if ( ! ok) throw new AppException("No tiene permiso para agregar esta "+DocumentType.getNombre(ot.tipo)+".");
            
            DbHelper.confirmarTransaccion(s);
            return ot.numero;
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    /**
     * Stamps registration date, time and user, registers the order (its idDoc) for its branch,
     * and recomputes totals before building the INSERT. The idDoc must exist before the related
     * documents below are linked.
     */
    static long insertarOrden(DbSession s, OrdenTrabajo ot) throws SQLException, AppException {
    
        // Registration date and hour come from one Timestamp, so both describe the same instant.
        // The adding user is the session's user.
        Timestamp ahora = new Timestamp();
        ot.fechaRegistro = ahora.getFecha();
        ot.horaRegistro = ahora.getHora();
        
        ot.idUsuarioAgregador = s.user;
        // crearIdDoc must run before the INSERT because the new idDoc is one of its values, and
        // the related-document links below look the order up by it.
        ot.idDoc = DteImporter.crearIdDoc(s, new DocumentRef(ot.numero, ot.tipo, ot.fechaEmision, ot.idCliente, -1), ot.idSucursal);
        ot.recalcular();
        
        // idOp is stored with the header so the lookup at the start of agregarOrden finds this
        // order on a repeated call.
        String sql = 
            "INSERT INTO OrdenTrabajoTA (numero, tipo, idDoc, idCliente,"+
            " fechaEmision, descuento, descuentoNEX, descuentoBruto,"+
            " recargo, recargoNEX, recargoBruto, neto, exento, iva, impAdic, monto, anulada, "+
            " ordenCompra, fechaLlegadaOC, cotizacion, comentario, porcIva, idEncargado, idCentroCosto,"+
            " montosBrutos, costoNEX, obs, "+
            " PA_condicionPago, PA_formaPago, PA_medioPago, PA_codigoTerminosPago, "+
            " PA_descripcionTerminosPago, PA_diasPago, "+
            " RE_direccion, RE_comuna, RE_ciudad, RE_fono, RE_fax, "+
            " fechaEntrega, lugarEntrega, idUsuarioAgregador, "+
            " patente, fechaRegistro, horaRegistro, tipoMoneda, montoPagado, cancelada, nombreRetirador, rutRetirador, tipoDocPedido, "+
            " idSucursal, idVehiculo, kilometraje, motor, idOp) VALUES ("+
            ot.numero+", "+
            ot.tipo+", "+
            SqlFormat.idONulo(ot.idDoc)+", "+
            SqlFormat.idONulo(ot.idCliente)+", "+
            SqlFormat.fecha(ot.fechaEmision)+", "+
            ot.totales.descuento+", "+
            ot.totales.descuentoNEX+", "+
            ot.totales.descuentoBruto+", "+
            ot.totales.recargo+", "+
            ot.totales.recargoNEX+", "+
            ot.totales.recargoBruto+", "+
            ot.totales.neto+", "+
            ot.totales.exento+", "+
            ot.totales.iva+", "+
            ot.totales.impAdic+", "+
            ot.totales.monto+", "+
            ot.anulada+", "+
            SqlFormat.texto(ot.ordenCompra)+", "+
            SqlFormat.fecha(ot.fechaLlegadaOC)+", "+
            SqlFormat.texto(ot.cotizacion)+", "+
            SqlFormat.texto(ot.comentario)+", "+
            ot.totales.porcIva+", "+
            SqlFormat.idONulo((long) ot.idEncargado)+", "+
            ot.idCentroCosto+", "+
            ot.montosBrutos+", "+
            ot.totales.costoNEX+", "+
            SqlFormat.texto(ot.obs)+", "+
            SqlFormat.texto(ot.PA_condicionPago)+", "+
            ot.PA_formaPago+", "+
            SqlFormat.texto(ot.PA_medioPago)+", "+
            SqlFormat.texto(ot.PA_codigoTerminosPago)+", "+
            SqlFormat.texto(ot.PA_descripcionTerminosPago)+", "+
            ot.PA_diasPago+", "+
            SqlFormat.texto(ot.receptor.direccion)+", "+
            SqlFormat.texto(ot.receptor.comuna)+", "+
            SqlFormat.texto(ot.receptor.ciudad)+", "+
            SqlFormat.texto(ot.receptor.fono)+", "+
            SqlFormat.texto(ot.receptor.fax)+", "+
            SqlFormat.fecha(ot.fechaEntrega)+", "+
            SqlFormat.texto(ot.lugarEntrega)+", "+
            SqlFormat.texto(ot.idUsuarioAgregador)+", "+
            SqlFormat.texto(ot.patente)+", "+
            SqlFormat.fecha(ot.fechaRegistro)+", "+
            ot.horaRegistro.aEnteroSql()+", "+
            ot.tipoMoneda+", "+
            ot.montoPagado+", "+
            ot.cancelada+", "+
            SqlFormat.texto(ot.nombreRetirador)+", "+
            SqlFormat.texto(ot.rutRetirador)+", "+
            ot.tipoDocPedido+", "+
            SqlFormat.idONulo((long) ot.idSucursal)+", "+
            SqlFormat.idONulo((long) ot.idVehiculo)+", "+
            ot.kilometraje+", "+
            SqlFormat.texto(ot.motor)+", "+
            ot.idOp+
            ")";
            
        // The header is inserted before the lines and before relacionar runs, since relacionar
        // reloads the order through cargarOrden and refuses a missing one.
        DbHelper.ejecutar(s, sql);
    
        // Agregando detalles
        for (int i=0; i<ot.getDetalles().size(); i++) {
            DetalleDocumento det = (DetalleDocumento) ot.getDetalles().get(i); det.nDoc = ot.numero; det.tipoDoc = ot.tipo;
            // Each detail takes the order's number and type here; its nItem must already match its
            // place.
            insertarDetalle(s, det);
        }
        
        // agrego docs. relacionados
        for (int i=0; i<ot.docsRelacionados.size(); i++) {
            // Quotations from ot.docsRelacionados go to CotizacionDao, and guías and facturas go
            // to relacionar, which checks client and annulment and may throw. Other types are
            // skipped.
            DocumentRef dt = (DocumentRef) ot.docsRelacionados.get(i);
            if (DocumentType.isCotizacion(dt.tipo)) {
                CotizacionDao.relacionarConOT(s, dt.numero, dt.tipo, ot.idDoc);
            }
            else if (DocumentType.isGuia(dt.tipo)) relacionar(s, ot.numero, ot.tipo, dt.idDoc);
            else if (DocumentType.isFactura(dt.tipo)) relacionar(s, ot.numero, ot.tipo, dt.idDoc);
        }
     
        return ot.numero;
    }
    
    /**
     * Inserts one line under the nDoc, tipoDoc and nItem it already carries, then one ImpDetOTTA
     * row per tax under the same key.
     */
    static void insertarDetalle(DbSession s, DetalleDocumento det) throws SQLException {
        // los detalles de tipo 2 restan
        int factorDescuento = 1;
        // FactorDescuento is -1 for tipo 2 lines and 1 for every other line. It is stored with the
        // line, while the amounts are written as they are in det.
        if (det.tipo == 2) factorDescuento = -1;
                
        DbHelper.ejecutar(s, "INSERT INTO DetalleOTTA (nDoc, tipoDoc, nItem, Cantidad, IdProducto,"+
            " Codigo, Unidad, Descripcion, descripcionNorm, Precio, PrecioEnPorc, PorcDescuento,"+
            " MontoDescuento, drEnPesos, PrecioTotal, PrecioSobreQue, Exento, Tipo,"+
            " FactorDescuento, PrecioBruto, PrecioNEX, PrecioTotalBruto, PrecioTotalNEX, "+
            " PrecioTotalBrutoAjustado, PrecioTotalNEXAjustado"+
             ") VALUES ("+det.nDoc+","+det.tipoDoc+","+det.nItem+","+det.cantidad+","+det.idProducto+","+
            SqlFormat.texto(det.codigo)+","+SqlFormat.texto(det.unidad)+","+SqlFormat.texto(det.descripcion)+","+SqlFormat.texto(Util.normalizar(det.descripcion))+","+det.precio+","+det.precioEnPorc+","+det.porcDescuento+","+
            det.montoDescuento+","+det.drEnPesos+","+det.precioTotal+","+det.precioSobreQue+","+det.infoImpuestos.exento+","+det.tipo+","+
            factorDescuento+","+det.precioBruto+","+det.precioNEX+","+det.precioTotalBruto+","+det.precioTotalNEX+","+
            det.precioTotalBrutoAjustado+","+det.precioTotalNEXAjustado+")");

        // impuestos detalle
        for (int j=0; j<det.infoImpuestos.impuestos.size(); j++) {
            ImpuestoDetalle imp = (ImpuestoDetalle) det.infoImpuestos.impuestos.get(j);
            // Each tax row copies the tax id, SII code, name and percentage, so a later change to
            // the tax definition does not alter this line.
            DbHelper.ejecutar(s, "INSERT INTO ImpDetOTTA (NDoc, tipoDoc, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje)"+
                " VALUES ("+det.nDoc+", "+det.tipoDoc+", "+det.nItem+", "+imp.idImpuesto+", "+SqlFormat.texto(imp.codigoSII)+", "+SqlFormat.texto(imp.nombre)+", "+imp.porcentaje+")");
        }
    }
    
    /*
     * AGREGAR NUEVA ORDEN DE TRABAJO ANULADA
     */
    public void agregarOrdenAnulada(DbSession s, long nOrden, int tipoDoc, DateValue fechaEmision, int idSucursal) throws AppException {
        try {
            // Registers a number as an annulled order with no content. Permission 820 allows any
            // date; otherwise 821 is needed, plus today's emission date. A number already stored
            // for the type is refused.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
  
            // COMPROBAR PERMISO SEGUN FECHA
            if ( ! Permisos.tienePermiso(s, 820)) {
                if ( ! Permisos.tienePermiso(s, 821)) throw new AppException("No tiene permiso para agregar "+DocumentType.getNombre(tipoDoc)+".");
                if ( ! DateFormatter.esHoy(fechaEmision)) throw new AppException("No tiene permiso para agregar "+DocumentType.getNombre(tipoDoc)+" de fecha no actual.");
            }
            
            // SI NO EXISTE
            if (DbHelper.existe(s, "SELECT * FROM OrdenTrabajoTA WHERE Numero="+nOrden+" AND tipo="+tipoDoc))
                throw new AppException("YA EXISTE una "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden+" registrada.");
            // insertarOrdenAnulada creates its own idDoc, so the caller passes only number, type,
            // date and branch.
            insertarOrdenAnulada(s, nOrden, tipoDoc, fechaEmision, idSucursal);
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    // a diferencia de insertarOrden, el número lo indica quien llama y la OT queda anulada
    static void insertarOrdenAnulada(DbSession s, long nOrden, int tipoDoc, DateValue fechaEmision, int idSucursal) throws SQLException {
        // crearIdDocConNumero registers the document under the caller's number for the branch, and
        // the resulting idDoc goes into the row.
        int idDoc = DteImporter.crearIdDocConNumero(s, new DocumentRef(nOrden, tipoDoc, fechaEmision), idSucursal);
        
        // Only identity, emission date, the annulled flag, registration date and hour (now) and
        // branch are given values. No other column receives a value from this statement.
        String sql = "INSERT INTO OrdenTrabajoTA (Numero, tipo, idDoc, FechaEmision, Anulada, fechaRegistro, horaRegistro, idSucursal) "+
            "VALUES ("+nOrden+","+tipoDoc+", "+idDoc+",'"+DateFormatter.aSql(fechaEmision)+"', 1, '"+new DateValue().aTextoSql()+"', "+new SqlTime().aEnteroSql()+", "+idSucursal+")";
        DbHelper.ejecutar(s, sql);
    }
    
    /*
     * ANULAR ORDEN DE TRABAJO PREEXISTENTE
     */
    public void anularOrden(DbSession s, long nOrden, int tipoDoc) throws AppException {
        try {
            // Annuls an order by deleting it entirely, lines and cuadres included, and inserting
            // an annulled row with the same number, emission date and branch. An order already
            // annulled is refused with the same message as a missing one.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            
            // The full order is loaded before anything is deleted, because its emission date and
            // branch are needed after borrarOrden.
            OrdenTrabajo ot = cargarOrden(s, nOrden, tipoDoc);
            if (ot == null || ot.anulada == 1) {
                throw new AppException("Ya no existe "+DocumentType.getNombre(tipoDoc)+
                    " como la referenciada que no esté anulada.");
            }
            
            // permisos para anular
            if (Permisos.tienePermiso(s, 7019)) throw new AppException("No tiene permiso para anular Órdenes de Trabajo.");
            boolean ok = false;
            if (Permisos.tienePermiso(s, 820)) ok = true;
            else if (Permisos.tienePermiso(s, 821)) {
                if (DateFormatter.esHoy(ot.fechaEmision)) ok = true;
            }
            if ( ! ok) throw new AppException("No tiene permiso para anular esta "+DocumentType.getNombre(tipoDoc)+".");
            
            // ot still holds the header values read above after the row is gone.
            // insertarOrdenAnulada creates a new idDoc.
            borrarOrden(s, nOrden, tipoDoc);
            insertarOrdenAnulada(s, nOrden, tipoDoc, ot.fechaEmision, ot.idSucursal);
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    /**
     * CORREGIR NRO DE ORDEN DE TRABAJO
     */
    public void cambiarNumero(DbSession s, long nOrden, int tipoDoc, int nuevoNro) throws AppException {
        try {
            // Renumbers an order header and passes the change to DteImporter.cambiarNumero with
            // the old and new numbers. The target number must be free for the same type.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            
            // Only the header is needed, for its idDoc and idSucursal.
            OrdenTrabajo ot = cargarCabecera(s, nOrden, tipoDoc);
            if (ot == null) throw new AppException("YA NO EXISTE la Orden de Trabajo referenciada");
            if (DbHelper.existe(s, "SELECT Numero FROM OrdenTrabajoTA WHERE numero="+nuevoNro+" AND tipo="+tipoDoc))
                throw new AppException("YA EXISTE una orden de trabajo registrada con el número "+nuevoNro);
            DbHelper.ejecutar(s, "UPDATE OrdenTrabajoTA SET Numero="+nuevoNro+" WHERE Numero="+nOrden+" AND tipo="+tipoDoc);
            DteImporter.cambiarNumero(s, ot.idDoc, ot.idSucursal, tipoDoc, nOrden, nuevoNro);
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    /**
     * CERRAR O REABRIR ORDEN DE TRABAJO
     */
    public void setCerrada(DbSession s, long nOrden, int tipoDoc, int valor) throws AppException {
        try {
            DbHelper.iniciarEscritura(s);
            Permisos.verificarAcceso(s, 0);
            
            OrdenTrabajo ot = cargarCabecera(s, nOrden, tipoDoc);
            if (ot == null) throw new AppException("La "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden+" YA NO EXISTE");
            if (ot.anulada == 1) throw new AppException("La "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden+" está ANULADA");
            // The value is written as given, without a range check. Closed orders are refused by
            // eliminarDetalle, agregarDetalle, modificarCantidad and modificarPrecio, and
            // listarOrdenes omits them.
            DbHelper.ejecutar(s, "UPDATE OrdenTrabajoTA SET cerrada="+valor+" WHERE numero="+nOrden+" AND tipo="+tipoDoc);
            DbHelper.terminarLectura(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    /**
     * CHEQUEO SI ORDEN DE TRABAJO ESTÁ 100% FACTURADA, 0= NO, 1= SI.
     */
    static void actualizarFacturada(DbSession s, long nDoc, int tipoDoc) throws SQLException {
        // facturada is 1 exactly when no line has cantidadFBG below cantidad, so an order with no
        // lines counts as fully invoiced. Example: lines at 5 of 5 and 2 of 3 give 0; linking 1
        // more on the second line gives 1.
        Vector incompletos = leerDetallesPendientes(s, nDoc, tipoDoc);
        if (incompletos.size() > 0) { // NO facturado totalmente
            DbHelper.ejecutar(s, "UPDATE OrdenTrabajoTA SET facturada=0 WHERE numero="+nDoc+" AND tipo="+tipoDoc);
        }
        else { // SI facturado totalmente
            DbHelper.ejecutar(s, "UPDATE OrdenTrabajoTA SET facturada=1 WHERE numero="+nDoc+" AND tipo="+tipoDoc);
        }       
    }
    
    /**
     * LEE LOS DETALLES INCOMPLETOS DE CUADRAR PARA UNA ORDEN DE TRABAJO, CON LA CANTIDAD PENDIENTE.
     */
    static Vector leerDetallesPendientes(DbSession s, long nDoc, int tipoDoc) throws SQLException {
        // Returns the lines with quantity still to link, each rewritten so cantidad holds the
        // pending amount and cantidadFBG is zero. Example: cantidad 10 with cantidadFBG 4 comes
        // back as cantidad 6. The objects come fresh from leerDetalles, so nothing stored changes.
        Vector det = leerDetalles(s, nDoc, tipoDoc);
        Vector dets = new Vector();
        
        for (int i=0; i<det.size(); i++) {
            DetalleDocumento det2 = (DetalleDocumento) det.get(i);
            if (det2.cantidadFBG.compareTo(det2.cantidad) < 0) {
                det2.cantidad = det2.cantidad.subtract(det2.cantidadFBG);
                det2.cantidadFBG = BigDecimal.ZERO;
                dets.add(det2);
            }
        }
        
        return dets;
    }
    
    /*
     * Relacionar documentos
     */

    /**
     * AGREGAR RELACION DE ORDEN DE TRABAJO CON OTROS DOCUMENTOS
     */
    public void relacionarDocumento(DbSession s, long nOrden, int tipoDoc, int idDocRel) throws AppException {
        try {
            // Public wrapper that runs relacionar inside its own transaction after the access
            // check.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            relacionar(s, nOrden, tipoDoc, idDocRel);
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    /**
     * ELIMINAR RELACION DE ORDEN DE TRABAJO CON OTROS DOCUMENTOS
     */
    public void quitarDocumentoRelacionado(DbSession s, long nOrden, int tipoDoc, int idDocRel) throws AppException {
        try {
            // Public wrapper that runs desrelacionar inside its own transaction after the access
            // check.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            desrelacionar(s, nOrden, tipoDoc, idDocRel);
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    static void desrelacionar(DbSession s, long nOrden, int tipoDoc, int idDocRel) throws SQLException, AppException {
        // Removes the DocRelV link in both directions, matching the pair of rows relacionar
        // inserts, then recomputes facturada. Cuadre rows between the two documents are left
        // untouched.
        OrdenTrabajo ot = cargarOrden(s, nOrden, tipoDoc);
        if (ot == null) throw new AppException("YA NO EXISTE la "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden);
        if (ot.anulada == 1) throw new AppException("La "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden+" está ANULADA");
        DocumentRef rf = DteImporter.leerDocumento(s, idDocRel);
        if (rf == null) throw new AppException("YA NO EXISTE el documento al que se iba a dejar de relacionar");
        
        DbHelper.ejecutar(s, "DELETE FROM DocRelV WHERE idDoc="+ot.idDoc+" AND idDocRel="+idDocRel);
        DbHelper.ejecutar(s, "DELETE FROM DocRelV WHERE idDoc="+idDocRel+" AND idDocRel="+ot.idDoc);
        actualizarFacturada(s, nOrden, tipoDoc); // actualizo si está 100% facturada
    }

    static void relacionar(DbSession s, long nOrden, int tipoDoc, int idDocRel) throws SQLException, AppException {
        // Links the order with another document by its idDoc. The link is refused for an annulled
        // order, a missing document, a document with idCliente 0 (treated as annulled), or a
        // document of another client.
        OrdenTrabajo ot = cargarOrden(s, nOrden, tipoDoc);
        if (ot == null) throw new AppException("YA NO EXISTE la "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden);
        if (ot.anulada == 1) throw new AppException("La "+DocumentType.getNombre(tipoDoc)+" N°"+nOrden+" está ANULADA");
        DocumentRef dt = DteImporter.leerDocumento(s, idDocRel);
        if (dt == null) throw new AppException("YA NO EXISTE el documento al que se iba a relacionar");
        if (dt.idCliente == 0) throw new AppException("El documento al que se iba a relacionar está ANULADO");
        if (dt.idCliente != ot.idCliente) throw new AppException("El CLIENTE NO ES EL MISMO en ambos documentos");
        // Guías, facturas, boletas and sales notes get a pair of DocRelV rows, one per direction.
        // The pair is inserted only when the first direction is missing, so repeated calls add
        // nothing. facturada is recomputed either way. A quotation is linked through
        // CotizacionDao, and any other type is refused.
        if (DocumentType.isGuia(dt.tipo) || DocumentType.isFactura(dt.tipo) || DocumentType.isBoleta(dt.tipo) || DocumentType.isNotaVenta(dt.tipo)) {
            if ( ! DbHelper.existe(s, "SELECT * FROM DocRelV WHERE idDoc="+ot.idDoc+" AND idDocRel="+idDocRel)) {
                DbHelper.ejecutar(s, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+ot.idDoc+", "+idDocRel+")");
                DbHelper.ejecutar(s, "INSERT INTO DocRelV (idDoc, idDocRel) VALUES ("+idDocRel+", "+ot.idDoc+")");
            }
            actualizarFacturada(s, nOrden, tipoDoc); // actualizo si esta 100% facturada
        }
        else if (dt.tipo == DocumentType.tipoCotizacion) CotizacionDao.relacionarConOT(s, dt.numero, dt.tipo, ot.idDoc);
        else throw new AppException("No se puede relacionar la "+DocumentType.getNombre(tipoDoc)+" con un/una "+DocumentType.getNombre(dt.tipo));
    }
    
    /**
     * LEO TODOS LOS DOCUMENTOS RELACIONADOS
     */
    public DataTable leerDocumentosRelacionados(DbSession s, int idOrden) throws AppException {
        try {
            // Lists related documents as date, type name and number, using the order's idDoc.
            DbHelper.iniciarLectura(s);
            Permisos.verificarAcceso(s, 0);
            
            Vector docs = DteImporter.leerDocsRelacionados(s, idOrden);
            DataTable dt = new DataTable("Documentos asociados a la Orden de Trabajo");
            for (int i=0; i<docs.size(); i++) {
                DocumentRef rel = (DocumentRef) docs.get(i);
                dt.agregarFila(new Object[] {rel.idDoc, rel.fecha, rel.tipo, rel.numero});
            }
            // Rows start as idDoc, date, type code, number. The type code is copied to a hidden
            // tipoDoc column and idDoc is hidden, so visible column 1 is now the type, and its
            // code is replaced by the name. The Integer cast holds because the int tipo was boxed
            // when the row was built.
            dt.copiarColumnaOculta(2, "tipoDoc");
            dt.ocultarColumna(0, "idDoc");
            for (int i=0; i<dt.cantidadFilas(); i++) {
                dt.setValor(i, 1, DocumentType.getNombre( ((Integer) dt.getValor(i, 1)).intValue() ) );
            }
            dt.setTitulos(new String[] {"Fecha", "Tipo Doc.", "N° Doc."});
            DbHelper.terminarLectura(s);
            return dt;
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
    
    /**
     * CORREGIR PRODUCTO DE DETALLE ESPECÍFICO (cualquiera)
     */
    public void corregirProducto(DbSession s, DetalleDocumento det, int idProd, boolean conDescripcion) throws AppException {
        try {
            // Points one line at another product, optionally copying that product's description.
            // The line must still carry the product the caller saw and have nothing linked to
            // sales or purchases. The new product must have the same tipo as the stored line.
            // Permission 820 allows any date; 821 requires today's emission date.
            DbHelper.iniciarTransaccion(s);
            Permisos.verificarAcceso(s, 0);
            det.normalizar();
            
            OrdenTrabajo orden = cargarOrden(s, det.nDoc, det.tipoDoc); // cabecera
            if (orden == null) throw new AppException("La "+DocumentType.getNombre(det.tipoDoc)+" referenciada ya no existe.");
            // A line that now holds a different product counts as gone, because the caller's view
            // no longer matches.
            DetalleDocumento det2 = orden.getDetalle(det.nItem);
            if (det2 == null || det2.idProducto != det.idProducto) throw new AppException("El detalle referenciado YA NO EXISTE.");
            // The nesting only chooses the message: sales links alone, sales and purchases, or
            // purchases alone each get their own text.
            if (det2.cantidadFBG.compareTo(BigDecimal.ZERO) > 0) {
                if (det2.purchasedQty.compareTo(BigDecimal.ZERO) > 0)
                    throw new AppException("No se puede corregir producto ya que el detalle se encuentra total o parcialmente cuadrado con ventas y compras.");
                throw new AppException("No se puede corregir producto ya que el detalle se encuentra total o parcialmente cuadrado con ventas.");
            }
            if (det2.purchasedQty.compareTo(BigDecimal.ZERO) > 0) throw new AppException("No se puede corregir producto ya que el detalle se encuentra total o parcialmente cuadrado con compras.");
        
            // DEBO TENER PERMISO SEGUN FECHA
            boolean ok = false;
            if (Permisos.tienePermiso(s, 820)) ok = true;
            else if (Permisos.tienePermiso(s, 821)) {
                if (DateFormatter.esHoy(orden.fechaEmision)) ok = true;
            }
            if ( ! ok) throw new AppException( "No tiene permiso para modificar esta "+DocumentType.getNombre(det2.tipoDoc)+".");
        
            // chequeo que el nuevo producto exista
            Product prod = ProductoDao.readProducto(s, idProd);
            if (prod == null) throw new AppException("El producto indicado YA NO EXISTE");

            // compruebo que el detalle sea del mismo tipo que el producto nuevo
            DataTable t = DbHelper.consultar(s, "SELECT tipo FROM DetalleOTTA "+
                "WHERE nDoc="+det2.nDoc+" AND tipoDoc="+det2.tipoDoc+" AND nItem="+det2.nItem+" AND IdProducto="+det2.idProducto);
            if (t.cantidadFilas() == 0) throw new AppException("YA NO EXISTE el detalle referenciado");
            // The stored tipo is read again by line key and old product, then compared with the
            // new product's tipo. A mismatch is reported as data changed.
            if (t.getInt(0, 0) != prod.tipo) throw AppException.datosModificados();
        
            // chequeo y actualizo
            String sql = "UPDATE DetalleOTTA SET idProducto="+idProd;
            // With conDescripcion the normalised description is written too, the same pair
            // insertarDetalle and modificarCabecera keep together.
            if (conDescripcion) sql += ", descripcion="+SqlFormat.texto(prod.descripcion)+", descripcionNorm="+SqlFormat.texto(Util.normalizar(prod.descripcion))+" ";
            sql += " WHERE nDoc="+det2.nDoc+" AND tipoDoc="+det2.tipoDoc+" AND nItem="+det2.nItem;

            // Prices, quantities, taxes and links stay as they were; only the product and, when
            // asked, the description change.
            DbHelper.ejecutar(s, sql);
            DbHelper.confirmarTransaccion(s);
        }
        catch (Exception e) {throw DbHelper.manejarError(s, e);}
    }
}
