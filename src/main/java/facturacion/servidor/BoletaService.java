/*
 * Reads and writes boletas kept in BoletaV, with their lines in DetalleBV and per-line taxes in
 * ImpDetBV, and keeps the shared sales-document record handled by DteImporter in step with them.
 * Each public method opens a query or a transaction on the DbSession and checks access. It then
 * calls the static helpers and ends the query or commits; any exception is passed to
 * DbHelper.handleException and its result is thrown. The static helpers expect the caller to have
 * already begun the query or transaction, so they can be chained, as anular does with
 * deleteCascade and insertBoletaVacia. Detail rows with quantity zero or more are loaded as
 * ordinary lines and rows with negative quantity as discounts or surcharges. The print table, the
 * cascade delete and the voucher creation all branch on that split.
 */
package facturacion.servidor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import reutil.UtilI;

/**
 * Servicios relacionados con Boletas.
 */
public class BoletaService {

    /**
     * Devuelve una tabla con los detalles y los descuentos/recargos de la boleta
     * indicada, para ser usada en el impreso.
     */
    public reutil.DataTable buildPrintTable(reutil.DbSession dbs, long numero, int tipo)
            throws reutil.AppException {
        // The read runs between beginQuery and endQuery. endQuery is reached only when every step
        // succeeds. Otherwise the exception goes to handleException and its result is thrown
        // instead of the table.
        try {
            reutil.DbHelper.beginQuery(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            // Loads the header together with both line lists, so the two loops below can read
            // ordinary lines and discount/surcharge lines without further queries.
            facturacion.ent.TaxDocument v = loadBoletaDetail(dbs, numero, tipo);
            Vector detalles = v.getDetalles();
            reutil.DataTable tabla = new reutil.DataTable();
            // detalles
            for (int i = 0; i < detalles.size(); i++) {
                facturacion.ent.DetalleDocumento dv = (facturacion.ent.DetalleDocumento) detalles.get(i);
                // Only normal products are printed; other details are skipped.
                if (!facturacion.ent.Product.isNormal(dv.tipo))
                    continue;
                // Seven columns, matching the headers set after both loops: row label, quantity,
                // code, item text, unit price, discount percent and total.
                Object[] fila = new Object[7];
                // The label uses the position in the full detail list, counting lines that were
                // skipped. If the second of three lines is not a normal product, the printed
                // labels are 1.- and 3.-.
                fila[0] = (i + 1) + ".-";
                fila[1] = dv.cantidad;
                fila[4] = dv.precio;
                fila[6] = dv.precioTotal;
                fila[2] = dv.codigo;
                fila[3] = dv.descripcion;
                // The description is prefixed with (*) when the line points to a product and its
                // stored text differs from what ProductoDao returns for that product today. For
                // example, a line saved as "Tornillo 5mm" for a product now described "Tornillo"
                // prints "(*)Tornillo 5mm". Lines with idProducto 0 skip the lookup.
                if (dv.idProducto != 0 && !ProductoDao.queryDescripcion(dbs, dv.idProducto).equals(dv.descripcion))
                    fila[3] = "(*)" + dv.descripcion;
                // Left as an empty string unless the line has a non-zero discount percent.
                // compareTo is used instead of equals because BigDecimal.equals also compares
                // scale, so 0.00 would not equal 0.
                fila[5] = "";
                // The percent is formatted with zero decimal places before the % sign is appended,
                // so the column holds text rather than a number.
                if (dv.porcDescuento.compareTo(new java.math.BigDecimal("0")) != 0)
                    fila[5] = reutil.Util.format(dv.porcDescuento, 0) + "%";
                // Rows are appended in list order, so ordinary lines always print before every
                // discount/surcharge row.
                tabla.addRow(reutil.Util.toRow(fila));
            }
            // descuentos y recargos
            for (int i = 0; i < v.getDescuentosRecargos().size(); i++) {
                // Discount/surcharge rows reuse the same seven columns. Quantity and unit price
                // start blank because these rows print an amount or a percentage instead.
                facturacion.ent.DetalleDocumento dv = (facturacion.ent.DetalleDocumento) v.getDescuentosRecargos().get(i);
                Object[] fila = new Object[7];
                fila[1] = "";
                fila[4] = "";
                // Type 2 prints as a discount with its total negated, so a stored 5000 shows as
                // -5000. Type 1 prints as a surcharge with the total as stored. A row of any other
                // type keeps null in columns 0 and 6.
                if (dv.tipo == 2) {
                    fila[0] = "Descuento (neto)";
                    // The exento flag loaded by readDetalle picks between the net and exempt
                    // wording of the label.
                    if (dv.infoImpuestos.exento == 1)
                        fila[0] = "Descuento (exento)";
                    fila[6] = dv.precioTotal.negate();
                    // When the discount is expressed as a percentage, column 4 shows it with a
                    // leading minus: precioEnPorc 10 becomes -10%.
                    if (dv.precioEnPorc.compareTo(new java.math.BigDecimal("0")) != 0)
                        fila[4] = "-" + reutil.Util.format(dv.precioEnPorc, 0) + "%";
                } else if (dv.tipo == 1) {
                    fila[0] = "Recargo (neto)";
                    if (dv.infoImpuestos.exento == 1)
                        fila[0] = "Recargo (exento)";
                    fila[6] = dv.precioTotal;
                    // Surcharge percentages print without a sign, the mirror of the discount case
                    // above.
                    if (dv.precioEnPorc.compareTo(new java.math.BigDecimal("0")) != 0)
                        fila[4] = reutil.Util.format(dv.precioEnPorc, 0) + "%";
                }
                fila[2] = dv.codigo;
                fila[3] = dv.descripcion;
                // Same (*) rule as for ordinary lines: it applies only when the row is tied to a
                // product whose current description differs from the stored one.
                if (dv.idProducto != 0 && !ProductoDao.queryDescripcion(dbs, dv.idProducto).equals(dv.descripcion))
                    fila[3] = "(*)" + dv.descripcion;
                fila[5] = "";
                if (dv.porcDescuento.compareTo(new java.math.BigDecimal("0")) != 0)
                    fila[5] = reutil.Util.format(dv.porcDescuento, 0) + "%";
                tabla.addRow(reutil.Util.toRow(fila));
            }
            // encabezado y formato de columnas
            tabla.setHeaders(new String[] { " ", "Cantidad", "Código", "Ítem", "Precio Unit.", "% desc", "Total" });
            // Quantity and unit price get their own formatting types. The Total column has no
            // column type and is only marked numeric below.
            tabla.setColumnType(1, reutil.DataTable.TIPO_CANTIDAD);
            tabla.setColumnType(4, reutil.DataTable.TIPO_PRECIO);
            // Columns 1, 4, 5 and 6 are flagged numeric, even though column 5 and some cells of
            // column 4 hold preformatted percent text.
            tabla.setNumericColumns(new int[] { 1, 4, 5, 6 });
            reutil.DbHelper.endQuery(dbs);
            return tabla;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Actualiza la sucursal de una boleta.
     *
     * @param numero
     *            Número de documento
     * @param tipo
     *            Tipo de documento
     * @param idNuevaSucursal
     *            Id de la nueva sucursal
     * @param bActualizarDirFact
     *            true si se desea actualizar los datos de facturación de la boleta
     *            con los de la sucursal indicada.
     *
     * @throws reutil.AppException
     *             Si no existe la boleta
     */
    public void updateSucursal(reutil.DbSession dbs, long numero, int tipo, int idNuevaSucursal,
            boolean bActualizarDirFact) throws reutil.AppException {
        try {
            // The checks and the single chosen UPDATE run inside one transaction. The commit
            // happens only after the UPDATE succeeds.
            reutil.DbHelper.beginTransaction(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            // obtengo solo el encabezado de la boleta
            facturacion.ent.TaxDocument dvOriginal = loadBoletaHeader(dbs, numero, tipo);
            if (dvOriginal == null)
                throw new reutil.AppException(
                        "YA NO EXISTE la " + facturacion.ent.DocumentType.getNombre(tipo) + " N°" + numero);
            // Annulled boletas are refused. Their headers are loaded without receptor or total
            // fields.
            if (dvOriginal.anulada == 1)
                throw new reutil.AppException("La " + facturacion.ent.DocumentType.getNombre(tipo) + " N°" + numero
                        + " se encuentra ANULADA");
            // verifico que la nueva sucursal exista y que pertenezca al cliente
            reutil.BranchInfo s = ClienteServicio.consultarSucursal(dbs, idNuevaSucursal);
            if (s == null)
                throw new reutil.AppException("YA NO EXISTE la Sucursal referenciada");
            if (dvOriginal.idCliente != s.idCliente)
                throw new reutil.AppException("La Sucursal referenciada ");
            // When requested, the boleta's billing fields are overwritten from the branch. The
            // comuna name is looked up from the branch's idComuna, so that RE_comuna and
            // RE_idComuna describe the same comuna.
            if (bActualizarDirFact) {
                String comuna = ComunaService.queryNombreComuna(dbs, s.idComuna);
                // The four ? placeholders are bound in order by executeUpdate, so the arguments
                // must follow them: direccion, comuna, fono, fax. The ids are concatenated into
                // the SQL.
                executeUpdate(dbs, "UPDATE BoletaV SET idSucursalCliente=" + idNuevaSucursal + ", RE_direccion=?"
                        + ", RE_idComuna=" + s.idComuna + ", RE_comuna=?, RE_fono=?"
                        + ", RE_fax=? " + "WHERE numero=" + numero + " AND tipo=" + tipo,
                        s.direccion, comuna, s.fono1, s.fax);
            } else {
                // Without the address update only the branch id changes. The receptor data copied
                // when the boleta was issued is kept.
                reutil.DbHelper.execute(dbs,
                        "UPDATE BoletaV SET idSucursalCliente=" + idNuevaSucursal + " WHERE numero=" + numero + " AND tipo=" + tipo);
            }
            reutil.DbHelper.commitTransaction(dbs);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Obtiene el monto pagado de la boleta indicada. Si no existe, devuelve 0.
     */
    public java.math.BigDecimal getMontoPagado(reutil.DbSession dbs, long numero, int tipo) throws reutil.AppException {
        try {
            reutil.DbHelper.beginQuery(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            // Reads just the paid amount instead of loading the whole header.
            reutil.DataTable t = reutil.DbHelper.queryTable(dbs, "SELECT montoPagado FROM BoletaV "
                    + "WHERE numero=" + numero + " AND tipo=" + tipo);
            // Starts at zero, so a boleta with no row yields 0 instead of an error.
            java.math.BigDecimal montoPagado = java.math.BigDecimal.ZERO;
            if (t.getRowCount() > 0) {
                // Row 0, column 0 is the only selected value.
                montoPagado = t.getBigDecimal(0, 0);
            }
            reutil.DbHelper.endQuery(dbs);
            return montoPagado;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Prepares sql on the session's connection and binds each text to the ? placeholders starting
     * at index 1, so textos must match the placeholders in count and order. Only strings are
     * bound; callers concatenate numbers, ids and dates into sql. The statement is closed in
     * finally, also when executeUpdate throws.
     */
    private static void executeUpdate(reutil.DbSession dbs, String sql, String... textos) throws SQLException {
        PreparedStatement ps = reutil.DbHelper.getConnection(dbs).prepareStatement(sql);
        try {
            for (int i = 0; i < textos.length; i++)
                ps.setString(i + 1, textos[i]);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * True when BoletaV already holds a row with this number and type. insertBoleta,
     * cambiarNumeroDb and cambiarTipo call it to keep that pair unique before writing.
     */
    static boolean existsBoleta(reutil.DbSession dbs, long numero, int tipo) throws SQLException {
        return reutil.DbHelper.exists(dbs, "SELECT Numero FROM BoletaV WHERE Numero=" + numero
                + " AND Tipo=" + tipo);
    }

    // verifica si hay boleta registrada con el IdDoc indicado
    static boolean existsByIdDoc(reutil.DbSession dbs, int idDoc) throws SQLException {
        // Matches on IdDoc alone, whatever the document type.
        return reutil.DbHelper.exists(dbs, "SELECT Numero FROM BoletaV "
                + "WHERE IdDoc=" + idDoc);
    }

    /**
     * Busca la boleta mediante su idDoc.
     */
    static facturacion.ent.TaxDocument findByIdDoc(reutil.DbSession dbs, int idDoc) throws SQLException {
        // Resolves idDoc to number and type, then loads the full boleta through loadBoletaDetail.
        // Returns null when no row matches.
        Statement s = reutil.DbHelper.createStatement(dbs);
        ResultSet rs = s.executeQuery("SELECT Numero, Tipo FROM BoletaV WHERE IdDoc=" + idDoc);
        // si no hay registros, regreso null
        if (!rs.next()) {
            s.close();
            return null;
        }
        // Only the first row is read. Its values are copied out before the statement is closed,
        // because closing a Statement also closes its ResultSet.
        long lNum = rs.getLong("Numero");
        int iTipo = rs.getInt("Tipo");
        s.close();
        // The statement is already closed here; loadBoletaDetail opens its own statements.
        return loadBoletaDetail(dbs, lNum, iTipo);
    }

    /**
     * Carga la boleta indicada (encabezado, detalles, descuentos/recargos) a
     * partir de su número. Si no existe, devuelve null.
     */
    public facturacion.ent.TaxDocument loadBoletaFull(reutil.DbSession dbs, long numero, int tipo)
            throws reutil.AppException {
        try {
            // Wraps loadBoletaDetail in a read. A missing boleta returns null without an
            // exception.
            reutil.DbHelper.beginQuery(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            facturacion.ent.TaxDocument dv = loadBoletaDetail(dbs, numero, tipo);
            reutil.DbHelper.endQuery(dbs);
            return dv;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Carga encabezado, detalles y descuentos/recargos de la boleta indicada.
     */
    static facturacion.ent.TaxDocument loadBoletaDetail(reutil.DbSession dbs, long numero, int tipo)
            throws SQLException {
        // The header is read first. If it is missing, neither line query runs and null is
        // returned. For an annulled boleta the header is partial, but both line lists are still
        // loaded.
        facturacion.ent.TaxDocument v = loadBoletaHeader(dbs, numero, tipo);
        if (v == null)
            return null; // no existe boleta
        // obtengo detalles
        v.detalles = loadDetalles(dbs, numero, tipo);
        // obtengo descuentos y recargos
        v.descuentosRecargos = loadDescuentosRecargos(dbs, numero, tipo);
        return v;
    }

    /**
     * Carga los datos del encabezado de la boleta indicada.
     */
    public facturacion.ent.TaxDocument loadBoletaBasic(reutil.DbSession dbs, long numero, int tipo)
            throws reutil.AppException {
        try {
            reutil.DbHelper.beginQuery(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            // Header only, with no lines. An annulled boleta comes back with just identity, dates,
            // user and book fields.
            facturacion.ent.TaxDocument dv = loadBoletaHeader(dbs, numero, tipo);
            reutil.DbHelper.endQuery(dbs);
            return dv;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Carga los datos del encabezado de la boleta a partir de su número.
     */
    static facturacion.ent.TaxDocument loadBoletaHeader(reutil.DbSession dbs, long numero, int tipo)
            throws SQLException {
        // Reads the whole BoletaV row. Numero and Tipo are copied from the arguments instead of
        // from the row.
        Statement s = reutil.DbHelper.createStatement(dbs);
        java.sql.ResultSet rs = s.executeQuery("SELECT * FROM BoletaV " + "WHERE Numero=" + numero
                + " AND Tipo=" + tipo);
        if (!rs.next()) {
            s.close();
            return null; // no existe, devuelvo null
        }
        facturacion.ent.TaxDocument dv = new facturacion.ent.TaxDocument();
        // cargo datos básicos
        dv.tipo = tipo;
        dv.numero = numero;
        dv.idDoc = rs.getInt("IdDoc");
        dv.idSucursal = rs.getInt("idSucursal");
        dv.idCliente = rs.getInt("IdCliente");
        dv.fechaEmision = reutil.DateValue.read(rs, "FechaEmision");
        dv.fechaVencimiento = reutil.DateValue.read(rs, "FechaVencimiento");
        dv.fechaVencOrig = reutil.DateValue.read(rs, "fechaVencOrig");
        dv.idPeriodoContable = rs.getInt("IdPeriodoContable");
        dv.fechaRegistro = reutil.DateValue.read(rs, "fechaRegistro");
        dv.horaRegistro = reutil.SqlTime.read(rs, "horaRegistro");
        dv.idUsuarioAgregador = rs.getString("idUsuarioAgregador");
        // Anulada is read before the early return below, so callers can test dv.anulada even on
        // the partial object.
        dv.anulada = rs.getInt("Anulada");
        dv.idLibro = rs.getInt("idLibro");
        dv.idLibroBol = rs.getInt("idLibroBol");
        // si la boleta está anulada, salgo inmediatamente
        if (dv.anulada == 1) {
            s.close();
            // Early return for annulled boletas. Totals, receptor, emitter, transport and
            // signature fields and docRefs keep the values a new TaxDocument starts with.
            return dv;
        }
        // continuo cargando datos si la boleta no está anulada
        dv.totales.costoNEX = rs.getLong("costoNEX");
        // Descuento, Recargo, Neto, Exento, Iva, ImpAdic, Monto and MontoSinDev are read with
        // getLong and wrapped, so they are whole amounts and a NULL column gives 0. The NEX and
        // Bruto columns use getBigDecimal, which keeps decimals and returns null for NULL.
        dv.totales.descuento = new java.math.BigDecimal(rs.getLong("Descuento"));
        dv.totales.descuentoNEX = rs.getBigDecimal("DescuentoNEX");
        dv.totales.descuentoBruto = rs.getBigDecimal("DescuentoBruto");
        dv.totales.recargo = new java.math.BigDecimal(rs.getLong("Recargo"));
        dv.totales.recargoNEX = rs.getBigDecimal("RecargoNEX");
        dv.totales.recargoBruto = rs.getBigDecimal("RecargoBruto");
        dv.totales.neto = new java.math.BigDecimal(rs.getLong("Neto"));
        dv.totales.exento = new java.math.BigDecimal(rs.getLong("Exento"));
        dv.totales.iva = new java.math.BigDecimal(rs.getLong("Iva"));
        dv.totales.impAdic = new java.math.BigDecimal(rs.getLong("ImpAdic"));
        dv.totales.monto = new java.math.BigDecimal(rs.getLong("Monto"));
        dv.totales.montoSinDev = new java.math.BigDecimal(rs.getLong("MontoSinDev"));
        dv.totales.porcIva = rs.getBigDecimal("PorcIva");
        // eliminar, anular and cambiarTipoYNumero compare this paid amount with zero to decide
        // whether payment checks apply.
        dv.montoPagado = rs.getBigDecimal("MontoPagado");
        dv.cancelada = rs.getInt("Cancelada");
        dv.montosBrutos = rs.getInt("MontosBrutos");
        dv.atencion = rs.getString("Atencion");
        dv.comentario = rs.getString("Comentario");
        dv.obs = rs.getString("obs");
        dv.condicionPago = rs.getString("PA_CondicionPago");
        dv.cotizacion = rs.getString("Cotizacion");
        dv.despachoA = rs.getString("DespachoA");
        dv.guiaDespacho = rs.getString("GuiaDespacho");
        dv.idCanalVenta = rs.getInt("idCanalVenta");
        dv.idCentroCosto = rs.getInt("IdCentroCosto");
        dv.idConceptoCont = rs.getInt("idConceptoCont");
        dv.idVendedor = rs.getInt("IdVendedor");
        dv.ordenCompra = rs.getString("OrdenCompra");
        dv.textoInicio = rs.getString("textoInicio");
        dv.textoFinal = rs.getString("textoFinal");
        // emisor
        dv.emisor.codVendedor = rs.getString("EM_CodVendedor");
        // receptor
        dv.receptor.idSucursalCliente = rs.getInt("idSucursalCliente");
        dv.receptor.rut = rs.getString("RE_Rut");
        dv.receptor.nombre = rs.getString("RE_Nombre");
        dv.receptor.giro = rs.getString("RE_Giro");
        dv.receptor.direccion = rs.getString("RE_Direccion");
        dv.receptor.comuna = rs.getString("RE_Comuna");
        dv.receptor.idComuna = rs.getInt("RE_IdComuna");
        dv.receptor.ciudad = rs.getString("RE_Ciudad");
        dv.receptor.fono = rs.getString("RE_Fono");
        dv.receptor.fax = rs.getString("RE_Fax");
        dv.receptor.celular = rs.getString("RE_Celular");

        // The fields from here on are also loaded only for boletas that are not annulled, like
        // everything after the early return.
        dv.maxNCarDescXML = rs.getInt("maxNCarDescXML");
        dv.tipoServicios = rs.getInt("tipoServicios");
        dv.periodoDesde = reutil.DateValue.read(rs, "periodoDesde");
        dv.periodoHasta = reutil.DateValue.read(rs, "periodoHasta");
        dv.emisor.rut = rs.getString("EM_rut");
        dv.emisor.nombre = rs.getString("EM_nombre");
        dv.emisor.giro = rs.getString("EM_giro");
        dv.emisor.direccion = rs.getString("EM_direccion");
        dv.emisor.comuna = rs.getString("EM_comuna");
        dv.emisor.ciudad = rs.getString("EM_ciudad");

        // datos transporte
        dv.transporte.direccionOrigen = rs.getString("TR_direccionOrigen");
        dv.transporte.comunaOrigen = rs.getString("TR_comunaOrigen");
        dv.transporte.ciudadOrigen = rs.getString("TR_ciudadOrigen");
        dv.transporte.direccionDestino = rs.getString("TR_direccionDestino");
        dv.transporte.comunaDestino = rs.getString("TR_comunaDestino");
        dv.transporte.idComunaDestino = rs.getInt("TR_idComunaDestino");
        dv.transporte.ciudadDestino = rs.getString("TR_ciudadDestino");

        // firma electrónica
        dv.firmaTimbre = rs.getString("firmaTimbre");
        dv.firmaDTE = rs.getString("firmaDTE");
        // Signature times use reutil.Timestamp.read, emission and period dates use DateValue.read,
        // and the registration time uses SqlTime.read, each given the column name.
        dv.fhFirmaTimbre = reutil.Timestamp.read(rs, "fhFirmaTimbre");
        dv.fhFirmaDTE = reutil.Timestamp.read(rs, "fhFirmaDTE");
        dv.digestDTE = rs.getString("digestDTE");

        // The statement is closed before the related documents are fetched, because that call runs
        // its own queries on the same session.
        s.close();
        // docRefs lists the documents related to this idDoc. insertBoleta walks a list of the same
        // kind to create links when a boleta is added.
        dv.docRefs = DteImporter.getRelatedDocs(dbs, dv.idDoc);
        return dv;
    }

    // Devuelve los detalles del documento indicado
    static Vector loadDetalles(reutil.DbSession dbs, long numero, int tipo) throws SQLException {
        // Ordinary lines are rows with cantidad zero or more, in NItem order, so a zero-quantity
        // line counts as ordinary. buildPrintTable numbers its rows from this order.
        Statement s = reutil.DbHelper.createStatement(dbs);
        ResultSet rs = s.executeQuery("SELECT * FROM DetalleBV "
                + "WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND cantidad>=0 " + // solo cantidades positivas
                "ORDER BY NItem");
        Vector lista = new Vector();
        while (rs.next()) {
            // Each row calls readDetalle, which runs two more queries for taxes and cuadres. A
            // boleta with 5 ordinary lines therefore costs 1 + 2×5 = 11 queries.
            lista.add(readDetalle(dbs, rs));
        }
        s.close();
        return lista;
    }

    // Devuelve descuentos/recargos del documento
    static Vector loadDescuentosRecargos(reutil.DbSession dbs, long numero, int tipo) throws SQLException {
        // Same table with the complementary filter, cantidad below zero. Every row with a non-null
        // quantity lands in exactly one of the two lists.
        Statement s = reutil.DbHelper.createStatement(dbs);
        ResultSet rs = s.executeQuery("SELECT * FROM DetalleBV " + "WHERE NDoc=" + numero + " AND TipoDoc=" + tipo
                + " AND cantidad<0 " + // solo cantidades negativas
                "ORDER BY NItem");
        Vector lista = new Vector();
        while (rs.next()) {
            lista.add(readDetalle(dbs, rs));
        }
        s.close();
        return lista;
    }

    /**
     * Maps the current row of rs into a DetalleDocumento without advancing rs. It then loads that
     * line's taxes and cuadres with a separate statement, keyed by the nDoc, tipoDoc and nItem
     * just read, so rs stays usable for the caller's loop.
     */
    static facturacion.ent.DetalleDocumento readDetalle(reutil.DbSession dbs, ResultSet rs) throws SQLException {
        facturacion.ent.DetalleDocumento dv = new facturacion.ent.DetalleDocumento();
        dv.nDoc = rs.getInt("nDoc");
        dv.tipoDoc = rs.getInt("tipoDoc");
        dv.nItem = rs.getInt("NItem");
        dv.cantidad = rs.getBigDecimal("Cantidad");
        dv.cantidadDev = rs.getBigDecimal("CantidadDev");
        dv.idProducto = rs.getInt("IdProducto");
        dv.codigo = rs.getString("Codigo");
        dv.unidad = rs.getString("Unidad");
        dv.descripcion = rs.getString("Descripcion");
        dv.precio = rs.getBigDecimal("Precio");
        dv.precioBruto = rs.getBigDecimal("PrecioBruto");
        dv.precioNEX = rs.getBigDecimal("PrecioNEX");
        dv.precioEnPorc = rs.getBigDecimal("PrecioEnPorc");
        dv.porcDescuento = rs.getBigDecimal("PorcDescuento");
        // MontoDescuento and PrecioTotal are read as long and wrapped, so they are whole amounts.
        // The other price columns keep their decimals, and a NULL there becomes null.
        dv.montoDescuento = new java.math.BigDecimal(rs.getLong("MontoDescuento"));
        dv.drEnPesos = rs.getInt("drEnPesos");
        dv.precioTotal = new java.math.BigDecimal(rs.getLong("PrecioTotal"));
        dv.precioTotalBruto = rs.getBigDecimal("PrecioTotalBruto");
        dv.precioTotalNEX = rs.getBigDecimal("PrecioTotalNEX");
        dv.precioNEXAjustado = rs.getBigDecimal("PrecioNEXAjustado");
        dv.precioBrutoAjustado = rs.getBigDecimal("PrecioBrutoAjustado");
        dv.precioTotalBrutoAjustado = rs.getBigDecimal("PrecioTotalBrutoAjustado");
        dv.precioTotalNEXAjustado = rs.getBigDecimal("PrecioTotalNEXAjustado");
        dv.precioSobreQue = rs.getInt("PrecioSobreQue");
        // The Exento column fills infoImpuestos.exento, which buildPrintTable uses to choose
        // between the net and exempt labels.
        dv.infoImpuestos.exento = rs.getInt("Exento");
        dv.tipo = rs.getInt("Tipo");
        dv.costoNex = rs.getBigDecimal("costoNEX");
        dv.costoTotalNEX = rs.getBigDecimal("costoTotalNEX");
        dv.costoPromedio = rs.getBigDecimal("costoNEXPromedio");
        dv.costoManual = rs.getBigDecimal("costoNEXManual");
        dv.costoNEXReferencia = rs.getBigDecimal("costoNEXReferencia");
        dv.tipoCosto = rs.getInt("tipoCosto");
        dv.precioTotalMin = rs.getLong("precioTotalMin");
        // cargo impuestos
        Statement si = reutil.DbHelper.createStatement(dbs);
        ResultSet rsi = si.executeQuery("SELECT * FROM ImpDetBV " + "WHERE NDoc=" + dv.nDoc + " AND TipoDoc="
                + dv.tipoDoc + " AND NItem=" + dv.nItem);
        // Each ImpDetBV row for the line appends one tax. A line with no rows keeps an empty tax
        // list.
        while (rsi.next()) {
            facturacion.ent.ImpuestoDetalle imp = new facturacion.ent.ImpuestoDetalle();
            imp.idImpuesto = rsi.getInt("IdImpuesto");
            imp.codigoSII = rsi.getString("CodigoSII");
            imp.nombre = rsi.getString("Nombre");
            imp.porcentaje = rsi.getBigDecimal("Porcentaje");
            dv.infoImpuestos.impuestos.add(imp);
        }
        rsi.close();
        // cargo cuadres con Nota de Venta y OT
        ResultSet cnv = si.executeQuery(
                "SELECT * FROM CuadreNVV a " + "WHERE a.nDocB=" + dv.nDoc + " AND a.tipoDocB=" + dv.tipoDoc
                        + " AND a.nItemB=" + dv.nItem + " " + "ORDER BY a.tipoDoc, a.nDoc, a.nItem");
        // Cuadres are the CuadreNVV rows whose B-side keys point at this line, sorted by target
        // type, number and item. orden follows that sort: the first row gets 1, the second 2, and
        // so on.
        while (cnv.next()) {
            facturacion.ent.CuadreNotaVenta cuadre = new facturacion.ent.CuadreNotaVenta();
            // The B-side keys are copied from the line instead of read from the row, because the
            // query filtered on exactly those values.
            cuadre.nDocB = dv.nDoc;
            cuadre.tipoDocB = dv.tipoDoc;
            cuadre.nItemB = dv.nItem;
            cuadre.orden = dv.cuadres.size() + 1;
            cuadre.cantidad = cnv.getBigDecimal("cantidad");
            cuadre.nDoc = cnv.getLong("nDoc");
            cuadre.tipoDoc = cnv.getInt("tipoDoc");
            cuadre.nItem = cnv.getInt("nItem");
            dv.cuadres.add(cuadre);
        }
        // Closing the shared statement also closes the cuadre result set.
        si.close();
        return dv;
    }

    /**
     * Actualiza la boleta 'boleta'.
     *
     * @throws reutil.AppException
     *             si no existe
     */
    public void actualizar(reutil.DbSession dbs, facturacion.ent.TaxDocument boleta) throws reutil.AppException {
        try {
            // Every check and the final writes share one transaction. A failed check throws before
            // any write, and the commit runs only after applyBoletaChanges returns.
            reutil.DbHelper.beginTransaction(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            boleta.setEnServidor();
            // obtengo la boleta (para poder compararla)
            facturacion.ent.TaxDocument dvOriginal = loadBoletaDetail(dbs, boleta.numero, boleta.tipo);
            if (dvOriginal == null)
                throw new reutil.AppException("YA NO EXISTE la boleta referenciada.");
            // verifico si puede o no cambiar la fecha
            if (!reutil.Permisos.tienePermiso(dbs, 130))
                if (reutil.Permisos.tienePermiso(dbs, 131))
                    if (!reutil.DateFormatter.isHoy(dvOriginal.fechaEmision)
                            || !reutil.DateFormatter.isHoy(boleta.fechaEmision))
                        throw new reutil.AppException(""
                                + "No tiene permiso para modificar boleta de fecha no actual.");
                    else
                        ; // todo ok, tiene permiso
                else
                    throw new reutil.AppException("No tiene permiso para modificar boletas.");

            // el monto de la boleta no puede modificarse
            if (dvOriginal.totales.monto.compareTo(boleta.totales.monto) != 0)
                throw new reutil.AppException(""
                        + "La boleta tiene monto $" + dvOriginal.totales.monto + ", no es posible modificarlo.");
            // The submitted idDoc is replaced with the stored one, so the later steps act on the
            // existing shared record.
            boleta.idDoc = dvOriginal.idDoc;
            // A date change runs the day-closing checks on both the new and the old date, but only
            // for holders of permission 3570. The date-block checks then run for both date and
            // branch pairs whatever the permissions. With an unchanged date but a moved branch,
            // only the block checks run. With neither changed, none run.
            if (boleta.fechaEmision.compare(dvOriginal.fechaEmision) != 0) {
                // caso: se ha ingresado una nueva fecha que es diferente de la original
                if (reutil.Permisos.tienePermiso(dbs, 3570)) {
                    if (DayClosing.isClosed(dbs, boleta.fechaEmision)) {
                        throw new reutil.AppException("El día " + boleta.fechaEmision
                                + " se encuentra cerrado c/r a ventas y pagos recibidos. "
                                + "No tiene permiso para modificar la fecha así.");
                    }
                    if (DayClosing.isClosed(dbs, dvOriginal.fechaEmision)) {
                        throw new reutil.AppException("El día " + dvOriginal.fechaEmision
                                + " se encuentra cerrado c/r a ventas y pagos recibidos. "
                                + "No tiene permiso para modificar la fecha así.");
                    }
                }
                // The new date is checked with the new branch and the original date with the
                // original branch, so both ends of the move go through isDateBlocked.
                BlockExceptionService.isDateBlocked(dbs, boleta.tipo, boleta.fechaEmision, boleta.idSucursal);
                BlockExceptionService.isDateBlocked(dbs, boleta.tipo, dvOriginal.fechaEmision, dvOriginal.idSucursal);
            } else if (boleta.idSucursal != dvOriginal.idSucursal) {
                BlockExceptionService.isDateBlocked(dbs, boleta.tipo, boleta.fechaEmision, boleta.idSucursal);
                BlockExceptionService.isDateBlocked(dbs, boleta.tipo, dvOriginal.fechaEmision, dvOriginal.idSucursal);
            }
            // verifica si los períodos contables involucrados están cerrados
            if (boleta.idPeriodoContable != dvOriginal.idPeriodoContable) {
                facturacion.ent.AccountingPeriod pc = PeriodoContableDao.consultarPeriodo(dbs, boleta.idPeriodoContable);
                if (pc.cerradoVentas == 1) {
                    throw new reutil.AppException("El período contable relacionado(" + pc
                            + ") está CERRADO c/r a VENTAS.");
                }
                pc = PeriodoContableDao.consultarPeriodo(dbs, dvOriginal.idPeriodoContable);
                if (pc.cerradoVentas == 1) {
                    throw new reutil.AppException("El período contable relacionado originalmente(" + pc
                            + ") está CERRADO c/r a VENTAS.");
                }
            }
            // Header fields and line descriptions are written only after every check above has
            // passed.
            applyBoletaChanges(dbs, dvOriginal, boleta);
            reutil.DbHelper.commitTransaction(dbs);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Aplica los cambios a la boleta detallados en 'dv'.
     *
     * @param dvOriginal
     *            contiene la boleta tal como está actualmente registrada
     * @param dv
     *            es la boleta que se desea grabar
     */
    static void applyBoletaChanges(reutil.DbSession dbs, facturacion.ent.TaxDocument dvOriginal, facturacion.ent.TaxDocument dv)
            throws reutil.AppException, SQLException {
        // The shared sales-document record is moved from the original branch to the new one before
        // the header update. It is called even when the branch is unchanged, with equal old and
        // new ids.
        DteImporter.changeSalesDocumentBranch(dbs, dv.getDocumentRef(), dvOriginal.idSucursal, dv.idSucursal);

        dv.actualizarDetalles();
        // Totals, dates and ids are concatenated into the SQL. Eleven free-text fields are bound
        // as ? in this order: atencion, comentario, condicionPago, cotizacion, despachoA,
        // guiaDespacho, codVendedor, ordenCompra, textoInicio, textoFinal, obs. A new text column
        // needs its ? and its argument at matching positions.
        executeUpdate(dbs, "UPDATE BoletaV SET " + "FechaEmision='"
                + reutil.DateFormatter.toSql(dv.fechaEmision) + "', " + "FechaVencimiento='"
                + reutil.DateFormatter.toSql(dv.fechaVencimiento) + "',"
                + "IdPeriodoContable=" + dv.idPeriodoContable + "," + "Descuento=" + dv.totales.descuento
                + "," + "DescuentoNEX=" + dv.totales.descuentoNEX + "," + "DescuentoBruto="
                + dv.totales.descuentoBruto + "," + "Recargo=" + dv.totales.recargo + "," + "Neto="
                + dv.totales.neto + "," + "Exento=" + dv.totales.exento + "," + "Iva="
                + dv.totales.iva + "," + "ImpAdic=" + dv.totales.impAdic + "," + "Monto="
                + dv.totales.monto + "," + "PorcIva=" + dv.totales.porcIva + ","
                + "MontosBrutos=" + dv.montosBrutos + "," + "Atencion=?,"
                + "Comentario=?," + "PA_CondicionPago=?,"
                + "Cotizacion=?," + "DespachoA=?,"
                + "GuiaDespacho=?,"
                + "IdCentroCosto=" + dv.idCentroCosto + "," + "IdVendedor=" + dv.idVendedor + "," + "EM_codVendedor=?,"
                + "OrdenCompra=?,"
                + "textoInicio=?," + "textoFinal=?,"
                + "idSucursal=" + dv.idSucursal + "," + "idCanalVenta=" + dv.idCanalVenta + ", obs=?, "
                + "idConceptoCont=" + dv.idConceptoCont + " "
                + "WHERE Numero=" + dv.numero + " AND Tipo=" + dv.tipo,
                dv.atencion, dv.comentario, dv.condicionPago, dv.cotizacion, dv.despachoA, dv.guiaDespacho,
                dv.emisor.codVendedor, dv.ordenCompra, dv.textoInicio, dv.textoFinal, dv.obs);
        // A client id of 0 leaves the stored client as it is. Any other value overwrites it, and
        // the receptor fields are not touched here.
        if (dv.idCliente != 0) {
            reutil.DbHelper.execute(dbs, "UPDATE BoletaV SET IdCliente=" + dv.idCliente
                    + " WHERE Numero=" + dv.numero + " AND Tipo=" + dv.tipo);
        }
        // actualizo la descripción de los detalles, que pudo haber sido modificada
        for (int i = 0; i < dv.getDetalles().size(); i++) {
            facturacion.ent.DetalleDocumento dvTmp = (facturacion.ent.DetalleDocumento) dv.getDetalles().get(i);
            executeUpdate(dbs, "UPDATE DetalleBV SET "
                    + "Descripcion=?, " + "DescripcionNorm=? "
                    + "WHERE NDoc=" + dv.numero + " AND TipoDoc=" + dv.tipo + " AND NItem="
                    + dvTmp.nItem, dvTmp.descripcion, reutil.Util.normalize(dvTmp.descripcion));
        }
        // Runs for the client id on the submitted object, even when that id is 0 and the stored
        // client was kept.
        DteImporter.updateClientLastDate(dbs, dv.idCliente); // actualizo fecha última vta
    }

    /**
     * Elimina el documento tipo 'tipo' número 'numero'.
     *
     * @throws reutil.AppException
     *             si ocurre error
     */
    public void eliminar(reutil.DbSession dbs, long numero, int tipo) throws reutil.AppException {
        try {
            // The permission, closing and payment checks all run before deleteCascade writes
            // anything. A refusal therefore leaves the boleta untouched.
            reutil.DbHelper.beginTransaction(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            // obtengo solo el encabezado de la boleta
            facturacion.ent.TaxDocument encabezadoDv = loadBoletaHeader(dbs, numero, tipo);
            if (encabezadoDv == null)
                throw new reutil.AppException("La boleta indicada ya no existe.");
            reutil.DateValue fecha = encabezadoDv.fechaEmision;
            // Same rule as for the other operations: 130 allows any date, otherwise 131 allows
            // deleting only a boleta issued today.
            if (!reutil.Permisos.tienePermiso(dbs, 130)) // tiene permiso?
                if (reutil.Permisos.tienePermiso(dbs, 131)) {
                    if (!reutil.DateFormatter.isHoy(fecha))
                        throw new reutil.AppException(""
                                + "No tiene permiso para eliminar boletas de fecha no actual.");
                } else {
                    throw new reutil.AppException(""
                            + "No tiene permiso para eliminar boletas.");
                }

            // The day-closing check applies only to holders of permission 3572. Other users skip
            // it.
            if (reutil.Permisos.tienePermiso(dbs, 3572)) {
                if (DayClosing.isClosed(dbs, encabezadoDv.fechaEmision)) {
                    throw new reutil.AppException("El día " + encabezadoDv.fechaEmision
                            + " se encuentra cerrado c/r a ventas y pagos recibidos. "
                            + "No tiene permiso para efectuar esta operación.");
                }
            }

            // si tiene pagos, no se permite eliminar si éstos abarcan otros documentos
            if (encabezadoDv.montoPagado.compareTo(java.math.BigDecimal.ZERO) > 0) {
                // A paid boleta can be deleted only if its payments do not also cover other
                // documents. A boleta with nothing paid skips this check.
                if (Payments.checkDocumentPayments(dbs, encabezadoDv.idDoc, true) == facturacion.ent.Payment.PAGO_COMPARTIDO) {
                    throw new reutil.AppException(""
                            + "No se puede eliminar la Boleta porque registra PAGOS que también abarcan otros documentos además de la boleta.");
                }
            }
            // deleteCascade checks no user permissions, but it adds its own date-block,
            // accounting-period and book checks.
            deleteCascade(dbs, numero, tipo);
            reutil.DbHelper.commitTransaction(dbs);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Realiza la eliminación en cascada propiamente tal, sin verificar permisos del
     * usuario.
     */
    static void deleteCascade(reutil.DbSession dbs, long numero, int tipo)
            throws SQLException, reutil.AppException {
        // The full boleta is reloaded because the voucher branch below depends on whether it has
        // discount/surcharge lines, and the archive at the end stores the whole object.
        facturacion.ent.TaxDocument v = loadBoletaDetail(dbs, numero, tipo);
        // The emission date must not be blocked for the boleta's branch before anything is
        // removed.
        BlockExceptionService.isDateBlocked(dbs, v.tipo, v.fechaEmision, v.idSucursal);
        // verifico periodo contable
        facturacion.ent.AccountingPeriod pc = PeriodoContableDao.consultarPeriodo(dbs, v.idPeriodoContable);
        if (pc.cerradoVentas == 1) {
            throw new reutil.AppException("El período contable relacionado(" + pc
                    + ") está CERRADO c/r a movimientos de VENTAS.");
        }
        // With discount/surcharge lines the document goes through AdjustmentVoucherDb, otherwise
        // through ValeSalidaDao. This mirrors the choice insertBoleta makes when it creates the
        // voucher.
        if (v.descuentosRecargos.size() > 0)
            AdjustmentVoucherDb.markDocumentDeleted(dbs, v.getDocumentRef());
        else
            ValeSalidaDao.unlinkDocV(dbs, v.getDocumentRef());
        // Links from sales notes, work orders and credit-note cuadres are removed before the rows
        // they point at are deleted.
        SalesNoteService.unlinkSaleDocument(dbs, numero, tipo, v.idDoc);
        OrdenTrabajoService.quitarCuadresDeDocumento(dbs, numero, tipo, v.idDoc);
        CreditNoteManager.deleteCuadreByBoleta(dbs, numero, tipo);

        // Child rows go first: per-line taxes, then serial rows, then the lines themselves. The
        // header is deleted only afterwards.
        reutil.DbHelper.execute(dbs, "DELETE FROM ImpDetBV WHERE NDoc=" + numero
                + " AND TipoDoc=" + tipo);
        reutil.DbHelper.execute(dbs, "DELETE FROM SerieDetB WHERE NDoc=" + numero
                + " AND TipoDoc=" + tipo);
        reutil.DbHelper.execute(dbs, "DELETE FROM DetalleBV WHERE NDoc=" + numero
                + " AND TipoDoc=" + tipo);
        // The book checks run after the line deletes but before the header delete. If either
        // throws, the header row stays and the caller does not commit.
        BookQueries.checkDocumentoNotInClosedLibro(dbs, v.getDocumentRef());
        LibroBoletaService.checkDocumentDeletable(dbs, v.getDocumentRef());
        reutil.DbHelper.execute(dbs, "DELETE FROM BoletaV WHERE Numero=" + numero + " AND Tipo=" + tipo);
        // The shared record is removed with the branch that was stored on the boleta.
        DteImporter.deleteSalesDocument(dbs, v.getDocumentRef(), v.idSucursal);
        // actualizo la última venta para el cliente
        DteImporter.updateClientLastDate(dbs, v.idCliente);
        // The boleta as loaded, including its lines, is archived after all the deletes. anular
        // then calls markLastAsAnnulled on that archive.
        DeletedDocDao.archiveTaxDocument(dbs, v);
    }

    /**
     * Agrega la boleta 'boleta' incluyendo sus detalles, pagos y descuentos/recargos.
     *
     * @return contenedor con información adicional, como el id de la boleta
     *         ingresada.
     */
    public facturacion.ent.CotizacionRef agregar(reutil.DbSession dbs, facturacion.ent.TaxDocument boleta, java.util.Vector pagos, java.util.Vector prenda)
            throws reutil.AppException {
        try {
            // The duplicate check, the insert and the TED generation share one transaction,
            // committed on either return path.
            reutil.DbHelper.beginTransaction(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            boleta.setEnServidor();

            // Every payment and every associated credit is validated before any write, so bad
            // input fails before a folio is taken.
            for (facturacion.ent.Payment p : (java.util.Vector<facturacion.ent.Payment>) pagos) {
                p.validar();
            }
            for (facturacion.ent.AbonoAsociado dpr : (java.util.Vector<facturacion.ent.AbonoAsociado>) prenda) {
                dpr.validar();
            }
            // no se otorga folio si el documento electrónico ya viene foliado desde fuera
            boolean bOtorgarFolio = true;
            // With external foliation on and a DTE type, a boleta that already has a positive
            // number keeps it and counts as not being granted a folio. This also skips TED
            // generation and the client e-mail lookups below. In every other case bOtorgarFolio
            // stays true.
            if (facturacion.config.Configuracion.esFoliacionExterna() && facturacion.ent.DocumentType.isDte(dbs, boleta.tipo))
                if (boleta.numero > 0)
                    bOtorgarFolio = false;
            // Adding follows the same rule as editing: 130 allows any emission date, 131 only
            // today's, and without either the insert is refused.
            if (!reutil.Permisos.tienePermiso(dbs, 130)) // tiene permiso?
                if (reutil.Permisos.tienePermiso(dbs, 131)) {
                    if (!reutil.DateFormatter.isHoy(boleta.fechaEmision))
                        throw new reutil.AppException(""
                                + "No tiene permiso para agregar boleta de fecha no actual.");
                } else {
                    throw new reutil.AppException(""
                            + "No tiene permiso para agregar boletas.");
                }
            // The day-closing check on the emission date applies only to holders of permission
            // 3572.
            if (reutil.Permisos.tienePermiso(dbs, 3572)) {
                if (DayClosing.isClosed(dbs, boleta.fechaEmision)) {
                    throw new reutil.AppException("El día " + boleta.fechaEmision
                            + " se encuentra cerrado c/r a ventas y pagos recibidos. "
                            + "No tiene permiso para efectuar esta operación.");
                }
            }
            // A positive idOp makes the insert idempotent. If a BoletaV row already carries this
            // operation id, the stored number, idDoc and registration date and time are returned
            // and nothing is inserted.
            if (boleta.idOp > 0) { // si tiene idOp, verifico si la operación ya fue ingresada
                reutil.DataTable dtBoletaExistente = reutil.DbHelper.queryTable(dbs, "SELECT numero, idDoc, fechaRegistro, horaRegistro "
                        + "FROM BoletaV WHERE idOp=" + boleta.idOp);
                if (dtBoletaExistente.getRowCount() > 0) {
                    // devuelvo los datos de la boleta ya existente
                    facturacion.ent.CotizacionRef infoBol = new facturacion.ent.CotizacionRef(
                            dtBoletaExistente.getDate(0, 2), dtBoletaExistente.getTime(0, 3),
                            dtBoletaExistente.getInt(0, 1));
                    // The constructor took the date from column 2, the time from column 3 and the
                    // idDoc from column 1. The number in column 0 is set afterwards.
                    infoBol.numero = dtBoletaExistente.getLong(0, 0);
                    infoBol.docRef = DteImporter.lookupDocument(dbs, boleta.getDocumentRef());
                    // The electronic-invoice flag and PDF e-mail are filled only for DTE types,
                    // when the company emits timbre, a folio is being granted and the client id is
                    // above 1. Otherwise they keep their initial values.
                    if (facturacion.ent.DocumentType.isDte(dbs, boleta.tipo)) {
                        if (facturacion.config.Configuracion.emiteTimbre(dbs)) {
                            if (bOtorgarFolio && boleta.idCliente > 1) {
                                infoBol.esFacturaElectronica = ClienteServicio.esFacturaElectronica(dbs, boleta.idCliente);
                                infoBol.emailEnvioPdf = ClienteServicio.consultarEmailEnvioPdf(dbs, boleta.idCliente);
                            }
                        }
                    }
                    // The transaction is committed on this early return as well, although this
                    // call wrote no rows.
                    reutil.DbHelper.commitTransaction(dbs);
                    return infoBol;
                }
            }
            insertBoleta(dbs, boleta, pagos, prenda);
            // The reply carries the registration date and time and the idDoc and number that
            // insertBoleta assigned on the boleta object.
            facturacion.ent.CotizacionRef infoVale = new facturacion.ent.CotizacionRef(boleta.fechaRegistro, boleta.horaRegistro,
                    boleta.idDoc, boleta.numero, 0);
            if (facturacion.ent.DocumentType.isDte(dbs, boleta.tipo)) {
                if (facturacion.config.Configuracion.emiteTimbre(dbs)) { // genero TED
                    if (bOtorgarFolio) {
                        // Called only after insertBoleta has stored the row, and only under the
                        // same three conditions as the client lookups.
                        DteServicio.generarTedElement(dbs, boleta.numero, boleta.tipo);
                        if (boleta.idCliente > 1) {
                            infoVale.esFacturaElectronica = ClienteServicio
                                    .esFacturaElectronica(dbs, boleta.idCliente);
                            infoVale.emailEnvioPdf = ClienteServicio
                                    .consultarEmailEnvioPdf(dbs, boleta.idCliente);
                        }
                    }
                }
            }
            reutil.DbHelper.commitTransaction(dbs);
            return infoVale;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Inserta la boleta, sus detalles, pagos, y vale de salida o nota de abono
     * según corresponda.
     */
    static void insertBoleta(reutil.DbSession dbs, facturacion.ent.TaxDocument dv, java.util.Vector pagos, java.util.Vector prenda)
            throws SQLException, reutil.AppException {
        // la versión de evaluación admite una cantidad limitada de documentos
        if (UtilI.versionEvaluacion || UtilI.versionDemo) {
            // Evaluation and demo builds refuse new documents once DTV holds 1000 or more rows
            // that are neither quotations nor sales notes. With 999 such rows one more is
            // accepted; with 1000 the next is refused.
            if (reutil.DbHelper.queryTable(dbs, "SELECT id FROM DTV "
                    + "WHERE tipoDoc<>" + facturacion.ent.DocumentType.COTIZACION + " AND tipoDoc<>"
                    + facturacion.ent.DocumentType.NOTA_VENTA).getRowCount() >= 1000)
                throw new reutil.AppException("Versión de EVALUACIÓN. "
                        + "Debe comprar el programa si desea seguir usándolo.");
        }
        // The emission date must not be blocked for the issuing branch. This runs before any
        // number is assigned or row written.
        BlockExceptionService.isDateBlocked(dbs, dv.tipo, dv.fechaEmision, dv.idSucursal);
        // Registration date and time come from the server and override whatever the client sent.
        reutil.Timestamp reg = new reutil.Timestamp(); // fecha de registro actual del servidor
        dv.fechaRegistro = reg.getFecha();
        dv.horaRegistro = reg.getHora();
        dv.idUsuarioAgregador = dbs.user;
        dv.fechaVencOrig = dv.fechaVencimiento; // guardo fecha vencimiento original
        // A number of 0 means one must be assigned. Only DTE types with folio granting enabled get
        // the next folio from CafManager; every other combination is refused.
        if (dv.numero == 0) {
            if (facturacion.ent.DocumentType.isDte(dbs, dv.tipo)) {
                if (facturacion.config.Configuracion.otorgaFolios(dbs)) {
                    dv.numero = CafManager.nextAvailableFolio(dbs, dv.tipo, dv.idSucursal);
                } else
                    throw new reutil.AppException("Documento sin número!");
            } else
                throw new reutil.AppException("Documento sin número!");
            // -1 from nextAvailableFolio means no folio is left. This is checked only on the
            // assignment path.
            if (dv.numero == -1)
                throw new reutil.AppException(
                        "No hay folio disponible! (Debe cargar folios nuevos en menú SII)");
        } else {
            // A number supplied by the caller must be unused for this type. For DTE types with
            // folio granting it is then consumed from the folio ranges.
            if (existsBoleta(dbs, dv.numero, dv.tipo))
                throw new reutil.AppException("YA EXISTE una " + facturacion.ent.DocumentType.getNombre(dv.tipo)
                        + " registrada con ese NÚMERO.");
            if (facturacion.ent.DocumentType.isDte(dbs, dv.tipo) && facturacion.config.Configuracion.otorgaFolios(dbs)) {
                CafManager.consumeFolio(dbs, dv.numero, dv.tipo);
            }
        }
        dv.actualizarDetalles();
        // When no boleta book is given, both books are resolved. The boleta book comes from the
        // emission date's period and the sales book from the due date's period, and the sales
        // book's accounting period becomes idPeriodoContable. Both books must be in state 1. With
        // idLibroBol already set, idLibro and idPeriodoContable are used as supplied.
        if (dv.idLibroBol == 0) { // si no indicó libro, lo obtengo
            dv.idLibroBol = LibroBoletaService.findOrCreateBook(dbs, dv.fechaEmision.getPeriodo());
            facturacion.ent.SalesBook boletasLibroBol = LibroBoletaService.loadBook(dbs, dv.idLibroBol);
            if (boletasLibroBol.estado != 1)
                throw new reutil.AppException("El Libro de Boletas de " + boletasLibroBol.getDescripcion()
                        + " NO se encuentra abierto (en etapa de INGRESO)");
            dv.idLibro = BookQueries.ensureLibroId(dbs, dv.fechaVencimiento.getPeriodo());
            facturacion.ent.SalesBook ventaLibroVta = BookQueries.readLibro(dbs, dv.idLibro);
            dv.idPeriodoContable = ventaLibroVta.idPC;
            if (ventaLibroVta.estado != 1)
                throw new reutil.AppException("El Libro de Venta de " + ventaLibroVta.getDescripcion()
                        + " NO se encuentra abierto (en etapa de INGRESO)");
        }
        // The accounting period is checked on every insert, whether it was resolved above or
        // supplied by the caller.
        facturacion.ent.AccountingPeriod pc = PeriodoContableDao.consultarPeriodo(dbs, dv.idPeriodoContable);
        if (pc.cerradoVentas == 1) {
            throw new reutil.AppException("El período contable relacionado(" + pc
                    + ") está CERRADO a movimientos de VENTAS.");
        }
        // When the company uses folio consumption, a record for the emission date is found or
        // created before the boleta is written.
        if (facturacion.config.Configuracion.usaConsumoFolios(dbs.companyRut))
            ConsumoFoliosService.findOrCreateByDate(dbs, dv.fechaEmision);
        // actualizo costos de los productos de los detalles normales
        boolean bCalcularPrecio = false;
        // For ordinary type-0 lines with a product, the reference cost is always refreshed. Cost
        // and manual cost are overwritten with the current product cost unless the product appears
        // in prenda, and only that overwrite triggers recalculating the totals.
        for (int i = 0; i < dv.detalles.size(); i++) {
            facturacion.ent.DetalleDocumento dvTmp = (facturacion.ent.DetalleDocumento) dv.detalles.get(i);
            if (dvTmp.tipo == 0 && dvTmp.idProducto != 0) {
                dvTmp.costoNEXReferencia = ProductoDao.queryCostoNEXReferencia(dbs, dvTmp.idProducto);
                if (!facturacion.ent.AbonoAsociado.contieneProducto(prenda, dvTmp.idProducto)) {
                    dvTmp.costoNex = dvTmp.costoManual = ProductoDao.queryCostoNEX(dbs, dvTmp.idProducto);
                    dvTmp.tipoCosto = facturacion.ent.DocumentType.TIPO_COSTO_PRODUCTO;
                    bCalcularPrecio = true;
                }
            }
        }
        if (bCalcularPrecio)
            dv.calcularTotales(); // actualizo totales en base a nuevos costos
        // Current list prices are applied after the totals recalculation, so the stored prices
        // reflect both steps.
        PriceListService.applyCurrentPricesToSale(dbs, dv);
        dv.totales.montoSinDev = dv.totales.monto; // the total before any return, as DataUpgrader fills it
        new facturacion.ent.ResumenTotales();
        facturacion.ent.ResumenTotales resumen = PriceListService.loadSaleForClient(dbs, dv.tipo, dv.idCliente,
                dv.getDetallesVenta(), dv.idCliente, dv.montosBrutos, dv.totales.descuentoGlobal);
        // Minimum price i times the quantity of detail i is written to that detail of getDetalles(), so the list returned by
        // loadSaleForClient must follow the same order.
        for (int i = 0; i < resumen.preciosMinimos.size(); i++) {
            // A minimum unit price of 1200.50 and a quantity of 3 store 3601 in precioTotalMin,
            // because longValue drops the fraction of 3601.50.
            java.math.BigDecimal precioMinimo = (java.math.BigDecimal) resumen.preciosMinimos.get(i);
            ((facturacion.ent.DetalleDocumento) dv.getDetalles().get(i)).precioTotalMin = precioMinimo.multiply(((facturacion.ent.DetalleDocumento) dv.getDetalles().get(i)).cantidad).longValue();
        }
        // The shared sales-document record is created before the BoletaV row, so its id can be
        // written into IdDoc and passed to every insertDetalle call.
        dv.idDoc = DteImporter.insertSalesDocument(dbs, dv.getDocumentRef(), dv.idSucursal);
        // si no tiene sucursal de cliente (y no es cliente anónimo), uso la casa matriz
        if (dv.receptor.idSucursalCliente == 0 && dv.idCliente > 1) {
            dv.receptor.idSucursalCliente = ClienteServicio.consultarIdCasaMatriz(dbs, dv.idCliente);
        }
        // completo el emisor si no trae sus datos
        if (dv.emisor.rut.length() == 0) {
            // Emitter data is filled from the company record and the issuing branch only when the
            // boleta arrives with an empty emitter RUT.
            reutil.DocumentRecord empresa = CompanyInfoRepository.queryCompanyInfo(dbs);
            reutil.BranchInfo sucEmis = SucursalDao.loadSucursal(dbs, dv.idSucursal);
            DteImporter.fillDocumentFields(dbs, dv.emisor, empresa, sucEmis);
        }
        // procedo a grabar la boleta
        executeUpdate(dbs, "INSERT INTO BoletaV "
                + "(Numero, Tipo, " + "IdDoc, IdCliente, idSucursalCliente, " + "FechaEmision, FechaVencimiento, "
                + "Descuento, DescuentoNEX, DescuentoBruto, Recargo, RecargoNEX, RecargoBruto, "
                + "Neto, Exento, Iva, ImpAdic, monto, montoSinDev, costoNEX, "
                + "GuiaDespacho, OrdenCompra, PA_CondicionPago, "
                + "DespachoA, Atencion, Cotizacion, "
                + "Comentario, PorcIva, IdVendedor, EM_CodVendedor, IdCentroCosto, "
                + "IdPeriodoContable, idLibro, idLibroBol, MontosBrutos, "
                + "RE_rut, RE_nombre, RE_giro, RE_direccion, RE_comuna, RE_idComuna, RE_ciudad, RE_fono, RE_fax, RE_celular, "
                + "textoInicio, textoFinal, idUsuarioAgregador, idSucursal, montoMinimoNormal, montoNEXNormal, montoBrutoNormal, "
                + "idCanalVenta, fechaRegistro, horaRegistro, maxNCarDescXML, idConceptoCont, idOp, tipoServicios, "
                + "periodoDesde, periodoHasta, EM_rut, EM_nombre, EM_giro, " + "EM_direccion, EM_comuna, EM_ciudad, "
                + "TR_direccionOrigen, TR_comunaOrigen, TR_ciudadOrigen, "
                + "TR_direccionDestino, TR_comunaDestino, TR_idComunaDestino, TR_ciudadDestino, " + "fechaVencOrig"
                + ") VALUES (" + dv.numero + "," + dv.tipo + "," + dv.idDoc + "," + dv.idCliente + ","
                + reutil.SqlFormat.nullableId(dv.receptor.idSucursalCliente) + "," // sucursal cliente nulleable
                + "'" + reutil.DateFormatter.toSql(dv.fechaEmision) + "','" + reutil.DateFormatter.toSql(dv.fechaVencimiento) + "',"
                + dv.totales.descuento + "," + dv.totales.descuentoNEX + "," + dv.totales.descuentoBruto + ","
                + dv.totales.recargo + "," + dv.totales.recargoNEX + "," + dv.totales.recargoBruto + ","
                + dv.totales.neto + "," + dv.totales.exento + "," + dv.totales.iva + "," + dv.totales.impAdic + ","
                + dv.totales.monto + "," + dv.totales.montoSinDev + ","
                + dv.totales.costoNEX + "," + "?,?,?,"
                + "?,?,"
                + "?,"
                + "?,"
                + dv.totales.porcIva + "," + dv.idVendedor + ",?,"
                + dv.idCentroCosto + ","
                + dv.idPeriodoContable + ","
                + dv.idLibro + ","
                + dv.idLibroBol + ","
                + " " + dv.montosBrutos + "," + "?,?,?,"
                + "?," + "?," + dv.receptor.idComuna + ","
                + "?," + "?," + "?,"
                + "?," + "?,"
                + "?," + reutil.SqlFormat.nullableText(dv.idUsuarioAgregador) + ","
                + dv.idSucursal + ","
                + resumen.montoMinimo + ","
                + dv.totales.montoNEXNormal + ","
                + dv.totales.montoBrutoNormal + ","
                + dv.idCanalVenta + "," + "'" + dv.fechaRegistro.toSqlString() + "'," + dv.horaRegistro.toSqlValue() + ","
                + dv.maxNCarDescXML + ","
                + dv.idConceptoCont + ","
                + dv.idOp + "," // id operación
                + dv.tipoServicios + ","
                + reutil.SqlFormat.nullableDate(dv.periodoDesde) + "," + reutil.SqlFormat.nullableDate(dv.periodoHasta) + ","
                + "?,?,?," + "?," + "?,?,"
                + "?,?,?,"
                + "?,?"
                + "," + reutil.SqlFormat.nullableId(dv.transporte.idComunaDestino) + "," + "?,"
                + reutil.SqlFormat.nullableDate(dv.fechaVencOrig)
                + ")",
                dv.guiaDespacho, dv.ordenCompra, dv.condicionPago, dv.despachoA, dv.atencion, dv.cotizacion,
                dv.comentario, dv.emisor.codVendedor,
                dv.receptor.rut, dv.receptor.nombre, dv.receptor.giro, dv.receptor.direccion, dv.receptor.comuna,
                dv.receptor.ciudad, dv.receptor.fono, dv.receptor.fax, dv.receptor.celular, dv.textoInicio,
                dv.textoFinal,
                dv.emisor.rut, dv.emisor.nombre, dv.emisor.giro, dv.emisor.direccion, dv.emisor.comuna,
                dv.emisor.ciudad,
                dv.transporte.direccionOrigen, dv.transporte.comunaOrigen, dv.transporte.ciudadOrigen,
                dv.transporte.direccionDestino, dv.transporte.comunaDestino, dv.transporte.ciudadDestino);
        // The stamp signature is not part of the INSERT above. When firmaTimbre is non-empty, it
        // and its timestamp are written by a second update on the same number and type.
        if (dv.firmaTimbre.length() > 0) {
            executeUpdate(dbs, "UPDATE BoletaV SET " + "fhFirmaTimbre=" + dv.fhFirmaTimbre.toSqlValue() + ", " + "firmaTimbre=? "
                    + "WHERE numero=" + dv.numero + " AND tipo=" + dv.tipo, dv.firmaTimbre);
        }
        // ahora inserto los detalles
        for (int i = 0; i < dv.getDetalles().size(); i++) {
            facturacion.ent.DetalleDocumento dvTmp = (facturacion.ent.DetalleDocumento) dv.getDetalles()
                    .get(i);
            // Lines keep the NItem values already set on each object; insertDetalle does not
            // renumber them.
            insertDetalle(dbs, dvTmp, dv.idDoc);
        }
        // ahora inserto descuentos y recargos
        for (int i = 0; i < dv.descuentosRecargos.size(); i++) {
            facturacion.ent.DetalleDocumento dvTmp = (facturacion.ent.DetalleDocumento) dv.descuentosRecargos
                    .get(i);
            // Discount/surcharge rows go into the same DetalleBV table. They are told apart later
            // only by their negative quantity and their Tipo.
            insertDetalle(dbs, dvTmp, dv.idDoc);
        }
        // movimiento de botellas
        for (int i = 0; i < dv.movBotellas.size(); i++) {
            facturacion.ent.MovimientoBotella dvTmp = (facturacion.ent.MovimientoBotella) dv.movBotellas
                    .get(i);
            // Bottle movements are numbered 1, 2, 3 by list position, independent of the lines'
            // NItem values.
            reutil.DbHelper.execute(dbs, "" + "INSERT INTO "
                    + "MovBotB (nDoc, tipoDoc, nItem, idProducto, cantEnviada, cantRetBuena, cantRetMala) "
                    + "VALUES (" + dv.numero + ", " + dv.tipo + ", " + (i + 1) + ", " + dvTmp.idProducto + ", "
                    + dvTmp.cantEnviada + ", " + dvTmp.cantRetBuena + ", " + dvTmp.cantRetMala + ")");
        }
        // movimiento de dispositivos
        for (int i = 0; i < dv.movDispositivos.size(); i++) {
            facturacion.ent.MovimientoDispositivo dvTmp = (facturacion.ent.MovimientoDispositivo) dv.movDispositivos
                    .get(i);
            // Device movements use the same position-based numbering, with three sent and three
            // returned quantities per row.
            reutil.DbHelper.execute(dbs, "" + "INSERT INTO "
                    + "MovDispB (nDoc, tipoDoc, nItem, idProducto, cantEnviadaComodato, cantEnviadaArriendo, cantEnviadaVariable, cantRetComodato, cantRetArriendo, cantRetVariable) "
                    + "VALUES (" + dv.numero
                    + ", " + dv.tipo + ", " + (i + 1) + ", " + dvTmp.idProducto + ", "
                    + dvTmp.cantEnviadaComodato + ", "
                    + dvTmp.cantEnviadaArriendo + ", "
                    + dvTmp.cantEnviadaVariable + ", "
                    + dvTmp.cantRetComodato + ", "
                    + dvTmp.cantRetArriendo + ", "
                    + dvTmp.cantRetVariable + ")");
        }
        // los pagos
        for (int i = 0; i < pagos.size(); i++) {
            // Before each payment is saved, its first detail is pointed at the new idDoc. Any
            // other details of the same payment keep their ids.
            facturacion.ent.Payment pa = (facturacion.ent.Payment) pagos.get(i);
            ((facturacion.ent.DetallePago) pa.detalles.get(0)).idDoc = dv.idDoc;
            Payments.validateAndSavePayment(dbs, pa, dv.tipo);
        }

        // nota de abono si hay descuentos/recargos, si no vale de salida
        if (dv.descuentosRecargos.size() > 0) {
            // With discount/surcharge lines and a payment on account, every existing prenda entry
            // is forced negative, so 3 or -3 both become -3. Then one positive entry per
            // discount/surcharge line with a product is appended, carrying that line's absolute
            // quantity and the account payment id. The caller's prenda Vector is changed in place.
            if (dv.idPagoCuenta != 0) {
                // los abonos asociados existentes quedan en negativo
                for (int i = 0; i < prenda.size(); i++) {
                    facturacion.ent.AbonoAsociado dpr = (facturacion.ent.AbonoAsociado) prenda.get(i);
                    dpr.cantidad = dpr.cantidad.abs().negate();
                }
                // agrego un abono asociado por cada descuento/recargo con producto
                for (int i = 0; i < dv.descuentosRecargos.size(); i++) {
                    facturacion.ent.DetalleDocumento dvTmp = (facturacion.ent.DetalleDocumento) dv.descuentosRecargos
                            .get(i);
                    if (dvTmp.idProducto != 0) {
                        facturacion.ent.AbonoAsociado dpr = new facturacion.ent.AbonoAsociado();
                        dpr.cantidad = dvTmp.cantidad.abs();
                        dpr.idPago = dv.idPagoCuenta;
                        dpr.idProducto = dvTmp.idProducto;
                        prenda.add(dpr);
                    }
                }
            }
            // Discount/surcharge boletas get their voucher from AdjustmentVoucherDb with the
            // adjusted prenda. All others get an exit voucher from ValeSalidaDao, the same split
            // deleteCascade undoes.
            AdjustmentVoucherDb.fillDocument(dbs, dv, prenda);
        } else {
            ValeSalidaDao.createFromDocument(dbs, dv, prenda);
        }
        // Commissions are recalculated here and again after the references and the client date are
        // written.
        CommissionListStore.recalculateCommissions(dbs, dv);
        // inserto vínculos con los documentos relacionados
        for (int i = 0; i < dv.docRefs.size(); i++) {
            // Each related document is linked according to its type: quotation, sales note,
            // dispatch guide or work order. Other types are passed over.
            facturacion.ent.DocumentRef dr = (facturacion.ent.DocumentRef) dv.docRefs.get(i);
            if (facturacion.ent.DocumentType.isCotizacion(dr.tipo)) {
                CotizacionDao.linkData(dbs, dr.numero, dr.tipo, dv.idDoc);
            } else if (facturacion.ent.DocumentType.isNotaVenta(dr.tipo)) {
                SalesNoteService.addRelation(dbs, dr.numero, dr.tipo, dv.idDoc);
            } else if (facturacion.ent.DocumentType.isGuiaDespacho(dr.tipo)) {
                GuiaDespachoDao2.agregarRelacion(dbs, dr.numero, dr.tipo, dv.idDoc);
            } else if (dr.tipo == facturacion.ent.DocumentType.ORDEN_TRABAJO) {
                OrdenTrabajoService.relacionar(dbs, dr.numero, dr.tipo, dv.idDoc);
            }
        }
        // agrego como referencia las guías relacionadas que aún no lo estén
        for (int i = 0; i < dv.docRefs.size(); i++) {
            facturacion.ent.DocumentRef dr = (facturacion.ent.DocumentRef) dv.docRefs.get(i);
            if (!facturacion.ent.Referencia.contiene(dv.referencias, dr) && facturacion.ent.DocumentType.isGuiaDespacho(dr.tipo)) {
                facturacion.ent.DocumentRef drRel = DteImporter.queryInvoice(dbs, dr.numero, dr.tipo);
                facturacion.ent.Referencia refP = new facturacion.ent.Referencia(dv.getDocumentRef(), drRel);
                refP.nroLinea = dv.referencias.size() + 1;
                dv.referencias.add(refP);
            }
        }
        if (dv.ordenCompra.length() > 0 && dv.ordenCompra.length() <= 18) {
            if (dv.fechaOrdenCompra != null) {
                if (!facturacion.ent.Referencia.contieneTipo(dv.referencias, "801")) {
                    // referencia a la orden de compra, como primera referencia
                    facturacion.ent.Referencia refP = new facturacion.ent.Referencia(
                            dv.getDocumentRef());
                    refP.folio = dv.ordenCompra;
                    refP.tipoDoc = "801";
                    refP.fechaDocRef = dv.fechaOrdenCompra;
                    dv.referencias.insertElementAt(refP, 0);
                    // corregir número de línea de todas las referencias
                    for (int i = 0; i < dv.referencias.size(); i++)
                        ((facturacion.ent.Referencia) dv.referencias.get(i)).nroLinea = i + 1;
                }
            }
        }
        // consolidación de referencias: un DTE no puede tener más de 40 referencias
        if (dv.referencias.size() > 40 || dv.razonReferenciaMasiva.length() > 0) {
            System.out.println("aki1");
            // When there are more than 40 references, or a mass-reference reason is set, each
            // guide type with more than 20 references is replaced by one global reference. It has
            // folio "0", the emission date and the mass reason or a default text. Example: 45
            // references, 30 of them paper guides, become 15 + 1 = 16.
            if (facturacion.ent.Referencia.filtrarPorTipo(dv.referencias, facturacion.ent.DocumentType.GUIA_DESPACHO)
                    .size() > 20) {
                System.out.println("aki2");
                // reemplazo las referencias de este tipo por una referencia global
                facturacion.ent.Referencia.eliminarPorTipo(dv.referencias, facturacion.ent.DocumentType.GUIA_DESPACHO);
                facturacion.ent.Referencia refP = new facturacion.ent.Referencia(dv.getDocumentRef());
                refP.tipoDoc = "" + facturacion.ent.DocumentType.GUIA_DESPACHO;
                refP.refGlobal = 1; // global
                refP.razonRef = dv.razonReferenciaMasiva.length() > 0 ? dv.razonReferenciaMasiva : "facturación masiva de guías";
                refP.folio = "0";
                refP.fechaDocRef = dv.fechaEmision; // fecha doc
                dv.referencias.add(refP);
                System.out.println("quedaron " + dv.referencias.size());
            }
            // The same consolidation for electronic dispatch guides, checked independently. Both
            // guide types can be collapsed in the same call.
            if (facturacion.ent.Referencia
                    .filtrarPorTipo(dv.referencias, facturacion.ent.DocumentType.GUIA_DESPACHO_ELECTRONICA).size() > 20) {
                // reemplazo las referencias de este tipo por una referencia global
                facturacion.ent.Referencia.eliminarPorTipo(dv.referencias, facturacion.ent.DocumentType.GUIA_DESPACHO_ELECTRONICA);
                facturacion.ent.Referencia refP = new facturacion.ent.Referencia(dv.getDocumentRef());
                refP.tipoDoc = "" + facturacion.ent.DocumentType.GUIA_DESPACHO_ELECTRONICA;
                refP.refGlobal = 1; // global
                refP.razonRef = dv.razonReferenciaMasiva.length() > 0 ? dv.razonReferenciaMasiva : "facturación masiva de guías";
                refP.folio = "0";
                refP.fechaDocRef = dv.fechaEmision; // fecha doc
                dv.referencias.add(refP);
            }

            // Checked after consolidation. If more than 40 references remain, the whole insert is
            // refused and nothing is committed.
            if (dv.referencias.size() > 40)
                throw new reutil.AppException(
                        "Un documento tributario electrónico no puede tener más de 40 referencias a otros documentos.");
        }
        // References are stored after all the additions and consolidations above, with the line
        // numbers they ended up with.
        DteImporter.insertDocReferences(dbs, dv.idDoc, dv.referencias);
        // actualizo la última venta para el cliente
        DteImporter.updateClientLastDate(dbs, dv.idCliente);
        CommissionListStore.recalculateCommissions(dbs, dv);
        // For non-DTE types, the sales book that actually contains the document is looked up
        // afterwards. If one is found, its id and accounting period replace idLibro and
        // idPeriodoContable.
        if (!facturacion.ent.DocumentType.isDte(dbs, dv.tipo)) {
            facturacion.ent.SalesBook boletasLibroFac = BookQueries.findLibroByDocumento(dbs, dv.numero, dv.tipo, null);
            if (boletasLibroFac != null) {
                reutil.DbHelper.execute(dbs, ""
                        + "UPDATE BoletaV SET idLibro=" + boletasLibroFac.id + ", idPeriodoContable=" + boletasLibroFac.idPC + " "
                        + "WHERE numero=" + dv.numero + " AND tipo=" + dv.tipo);
            }
        }
    }

    /**
     * Inserta el detalle indicado en el documento idDoc, junto con sus impuestos y
     * sus cuadres con Nota de Venta u OT.
     */
    static void insertDetalle(reutil.DbSession dbs, facturacion.ent.DetalleDocumento dv, int idDoc)
            throws SQLException, reutil.AppException {
        // los descuentos se graban con factor -1
        int factorDescuento = 1;
        // Type-2 rows are stored with FactorDescuento -1 and every other row with 1. The amounts
        // themselves are written with whatever sign they carry.
        if (dv.tipo == 2)
            factorDescuento = -1;
        // Four texts are bound: codigo, unidad, descripcion and its normalized form. Every numeric
        // field is concatenated, so a null BigDecimal is written as the SQL keyword null.
        executeUpdate(dbs, "INSERT INTO DetalleBV "
                + "(NDoc, TipoDoc, NItem, Cantidad, IdProducto, Codigo, Unidad, "
                + "Descripcion, DescripcionNorm, costoNEX, costoNEXReferencia, costoNEXManual, costoTotalNEX, tipoCosto, Precio, "
                + "PrecioEnPorc, PorcDescuento, MontoDescuento, drEnPesos, "
                + "PrecioTotal, PrecioSobreQue, Exento, Tipo, " + "PrecioListaNEX, PrecioTotalListaNEX, "
                + "FactorDescuento, PrecioNEXAjustado, PrecioBrutoAjustado, PrecioTotalNEXAjustado, PrecioTotalBrutoAjustado, "
                + "precioBruto, precioNEX, precioTotalBruto, precioTotalNEX, precioTotalMin, "
                + "precioNormal, precioNEXNormal, precioBrutoNormal, precioTotalNormal, precioTotalNEXNormal, precioTotalBrutoNormal, "
                + "precioAjustado, precioTotalAjustado" + ") VALUES (" + dv.nDoc + "," + dv.tipoDoc + "," + dv.nItem + ","
                + dv.cantidad + "," + dv.idProducto + ",?,?," + "?,"
                + "?," + dv.costoNex + "," + dv.costoNEXReferencia + "," + dv.costoManual + ","
                + dv.costoTotalNEX + "," + dv.tipoCosto + "," + dv.precio + "," + dv.precioEnPorc + "," + dv.porcDescuento + "," + dv.montoDescuento
                + "," + dv.drEnPesos + "," + dv.precioTotal + "," + dv.precioSobreQue + "," + dv.infoImpuestos.exento + ","
                + dv.tipo + "," + dv.precioListaNEX + ","
                + dv.precioTotalListaNEX + ","
                + factorDescuento + ","
                + dv.precioNEXAjustado + "," + dv.precioBrutoAjustado + ","
                + dv.precioTotalNEXAjustado + "," + dv.precioTotalBrutoAjustado + ","
                + dv.precioBruto + "," + dv.precioNEX + "," + dv.precioTotalBruto + "," + dv.precioTotalNEX + ","
                + dv.precioTotalMin + ","
                + dv.precioNormal + "," + dv.precioNEXNormal + "," + dv.precioBrutoNormal + ","
                + dv.precioTotalNormal + "," + dv.precioTotalNEXNormal + "," + dv.precioTotalBrutoNormal + ","
                + dv.precioAjustado + "," + dv.precioTotalAjustado
                + ")", dv.codigo, dv.unidad, dv.descripcion, reutil.Util.normalize(dv.descripcion));
        // ingresa los impuestos referidos a este detalle
        for (int i = 0; i < dv.infoImpuestos.impuestos.size(); i++) {
            // One ImpDetBV row per tax, keyed by the line's nDoc, tipoDoc and nItem, which
            // readDetalle later reads back with the same keys.
            facturacion.ent.ImpuestoDetalle imp = (facturacion.ent.ImpuestoDetalle) dv.infoImpuestos.impuestos.get(i);
            executeUpdate(dbs, "" + "INSERT INTO ImpDetBV "
                    + "(NDoc, TipoDoc, NItem, IdImpuesto, CodigoSII, Nombre, Porcentaje) "
                    + "VALUES (" + dv.nDoc + ", " + dv.tipoDoc + ", " + dv.nItem + ", " + imp.idImpuesto
                    + ", " + "?, " + "?, " + imp.porcentaje + ")", imp.codigoSII, imp.nombre);
        }
        // Cuadres are linked after the line and its taxes exist, using the document's idDoc.
        linkCuadres(dbs, dv, idDoc);
    }

    /** Links the line dv of document idDoc with the sales-note or work-order lines it bills. */
    static void linkCuadres(reutil.DbSession dbs, facturacion.ent.DetalleDocumento dv, int idDoc)
            throws SQLException, reutil.AppException {
        // inserto el vínculo con la nota de venta o la OT
        for (int i = 0; i < dv.cuadres.size(); i++) {
            // A cuadre whose target is a sales note goes to SalesNoteService, and any other goes
            // to OrdenTrabajoService. Both receive the billing line and the target line as
            // DetalleRef pairs, plus quantity, product and idDoc.
            facturacion.ent.CuadreNotaVenta nvv = (facturacion.ent.CuadreNotaVenta) dv.cuadres.get(i);
            if (facturacion.ent.DocumentType.isNotaVenta(nvv.tipoDoc))
                SalesNoteService.linkFromSaleDocument(dbs, new facturacion.ent.DetalleRef(dv.nDoc, dv.tipoDoc, dv.nItem), new facturacion.ent.DetalleRef(nvv.nDoc, nvv.tipoDoc, nvv.nItem),
                        nvv.cantidad, dv.idProducto, idDoc);
            else
                // debe ser una OT
                OrdenTrabajoService.cuadrarDetalle(dbs, new facturacion.ent.DetalleRef(dv.nDoc, dv.tipoDoc, dv.nItem), new facturacion.ent.DetalleRef(nvv.nDoc, nvv.tipoDoc, nvv.nItem),
                        nvv.cantidad, dv.idProducto, idDoc);
        }
    }

    /**
     * Relaciona la boleta tipo 'tipo' número 'numero' con el documento cuyo idDoc
     * es 'idDocRel'.
     *
     * @throws reutil.AppException
     *             si ocurre error
     */
    public void relacionarDocumento(reutil.DbSession dbs, long numero, int tipo, int idDocRel)
            throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            // The existence, annulment and client checks all happen inside relacionar, within this
            // transaction.
            relacionar(dbs, numero, tipo, idDocRel);
            reutil.DbHelper.commitTransaction(dbs);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Remueve la relación de la boleta tipo 'tipo' número 'numero' con el
     * documento cuyo idDoc es 'idDocRel'.
     */
    public void desrelacionarDocumento(reutil.DbSession dbs, long numero, int tipo, int idDocRel)
            throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            // Both directions of the relation are removed inside this one transaction.
            desrelacionar(dbs, numero, tipo, idDocRel);
            reutil.DbHelper.commitTransaction(dbs);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Remueve la relación con el documento de idDoc indicado, para la boleta de
     * tipo 'tipo' y número 'numero'.
     *
     * @throws SQLException
     *             si ocurre error y AppException si no existe alguno de los 2
     *             documentos.
     */
    static void desrelacionar(reutil.DbSession dbs, long numero, int tipo, int idDocRel)
            throws SQLException, reutil.AppException {
        // The full load is used only to get idDoc and the annulled flag.
        facturacion.ent.TaxDocument dvBol = loadBoletaDetail(dbs, numero, tipo);
        if (dvBol == null)
            throw new reutil.AppException("YA NO EXISTE la "
                    + facturacion.ent.DocumentType.getNombre(tipo) + " N°" + numero);
        if (dvBol.anulada == 1)
            throw new reutil.AppException("La " + facturacion.ent.DocumentType.getNombre(tipo) + " N°"
                    + numero + " está ANULADA");
        // The other document must still exist; nothing is deleted otherwise.
        if (DteImporter.loadSalesDocument(dbs, idDocRel) == null)
            throw new reutil.AppException(
                    "YA NO EXISTE el documento al que se iba a dejar de relacionar");
        // remuevo la relación en ambos sentidos
        reutil.DbHelper.execute(dbs, ""
                + "DELETE FROM DocRelV WHERE idDoc=" + dvBol.idDoc + " AND idDocRel=" + idDocRel + "");
        // A relation may be stored in either direction, so both are deleted. A direction with no
        // row is simply unaffected.
        reutil.DbHelper.execute(dbs, ""
                + "DELETE FROM DocRelV WHERE idDoc=" + idDocRel + " AND idDocRel=" + dvBol.idDoc + "");
    }

    /**
     * Relaciona la boleta tipo 'tipo' número 'numero' con el documento
     * relacionado cuyo idDoc es 'idDocRel'.
     *
     * @throws SQLException
     *             si ocurre error y AppException si algún documento no existe o
     *             no se puede relacionar.
     */
    static void relacionar(reutil.DbSession dbs, long numero, int tipo, int idDocRel)
            throws SQLException, reutil.AppException {
        // Missing or annulled boletas are refused before the related document is loaded.
        facturacion.ent.TaxDocument dvBol = loadBoletaDetail(dbs, numero, tipo);
        if (dvBol == null)
            throw new reutil.AppException("YA NO EXISTE la "
                    + facturacion.ent.DocumentType.getNombre(tipo) + " N°" + numero);
        if (dvBol.anulada == 1)
            throw new reutil.AppException("La " + facturacion.ent.DocumentType.getNombre(tipo) + " N°"
                    + numero + " está ANULADA");
        facturacion.ent.DocumentRef dvRel = DteImporter.loadSalesDocument(dbs, idDocRel);
        if (dvRel == null)
            throw new reutil.AppException(
                    "YA NO EXISTE el documento al que se iba a relacionar");
        // el cliente debe ser el mismo en ambos documentos
        if (dvRel.idCliente != dvBol.idCliente)
            throw new reutil.AppException(
                    "El CLIENTE NO ES EL MISMO en ambos documentos");
        // The first matching kind links and returns: dispatch guide, then quotation, then sales
        // note. Any other type is refused, and only after the client check has passed.
        if (facturacion.ent.DocumentType.isGuiaDespacho(dvRel.tipo)) {
            GuiaDespachoDao2.agregarRelacion(dbs, dvRel.numero, dvRel.tipo, dvBol.idDoc);
            return;
        }
        if (facturacion.ent.DocumentType.isCotizacion(dvRel.tipo)) {
            CotizacionDao.linkData(dbs, dvRel.numero, dvRel.tipo, dvBol.idDoc);
            return;
        }
        if (facturacion.ent.DocumentType.isNotaVenta(dvRel.tipo)) {
            SalesNoteService.addRelation(dbs, dvRel.numero, dvRel.tipo, dvBol.idDoc);
            return;
        }
        throw new reutil.AppException("No se puede relacionar con dicho documento.");
    }

    /**
     * Obtiene el listado de los documentos asociados al documento indicado.
     *
     * @param numero
     *            número de documento
     * @param tipo
     *            tipo de documento
     */
    static reutil.DataTable listDocumentosAsociados(reutil.DbSession dbs, long numero, int tipo)
            throws SQLException {
        // Resolves number and type to idDoc, then reuses the idDoc-based builder.
        int idDoc = DteImporter.queryDocumentId(dbs, numero, tipo);
        return buildDocumentosAsociadosTable(dbs, idDoc);
    }

    /**
     * Obtiene el listado de los documentos asociados al documento indicado.
     *
     * @param idDoc
     *            id de documento al que se quiere consultar los docs. asociados
     * @return tabla con fecha, tipo y número de los documentos relacionados
     */
    static reutil.DataTable buildDocumentosAsociadosTable(reutil.DbSession dbs, int idDoc)
            throws SQLException {
        java.util.Vector docsRel = DteImporter.getRelatedDocs(dbs, idDoc);
        reutil.DataTable dtDocRel = new reutil.DataTable("Documentos asociados a la Boleta");
        // Each row holds idDoc, date, type code and number. Only three headers are set for those
        // four columns, and column 0 is tagged with the type "idDoc".
        for (int i = 0; i < docsRel.size(); i++) {
            facturacion.ent.DocumentRef dr = (facturacion.ent.DocumentRef) docsRel.get(i);
            dtDocRel.appendRow(new Object[] { Integer.valueOf(dr.idDoc), dr.fecha,
                    Integer.valueOf(dr.tipo), Long.valueOf(dr.numero) });
        }
        dtDocRel.setColumnType(0, "idDoc");
        // reemplazo el código del tipo de documento por su descripción
        for (int i = 0; i < dtDocRel.getRowCount(); i++) {
            int tipo = ((Integer) dtDocRel.getValue(i, 2)).intValue();
            dtDocRel.setValue(i, 2, (Object) facturacion.ent.DocumentType.getNombre(tipo));
        }
        dtDocRel.setHeaders(new String[] { "Fecha", "Tipo Doc.", "N° Doc." });
        return dtDocRel;
    }

    /**
     * Registra una boleta anulada con el número, tipo y fecha indicados.
     */
    public void agregarBoletaVacia(reutil.DbSession dbs, long numero, int tipo, reutil.DateValue fecha, int forzar, int idSucursal, int secTC)
            throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            // Registering a blank annulled boleta follows the same permission rule as adding one,
            // checked against the given date.
            if (!reutil.Permisos.tienePermiso(dbs, 130)) // tiene permiso?
                if (reutil.Permisos.tienePermiso(dbs, 131)) {
                    if (!reutil.DateFormatter.isHoy(fecha))
                        throw new reutil.AppException(""
                                + "No tiene permiso para agregar boleta de fecha no actual.");
                } else {
                    throw new reutil.AppException(""
                            + "No tiene permiso para agregar boletas.");
                }
            // The number must be unused for this type; an existing boleta is never overwritten.
            if (reutil.DbHelper.exists(dbs, "SELECT * FROM BoletaV "
                    + "WHERE Numero=" + numero + " AND Tipo=" + tipo)) {
                throw new reutil.AppException("YA EXISTE una "
                        + facturacion.ent.DocumentType.getNombre(tipo) + " N°" + numero + " registrada");
            }
            if (reutil.Permisos.tienePermiso(dbs, 3572)) {
                if (DayClosing.isClosed(dbs, fecha)) {
                    throw new reutil.AppException("El día " + fecha
                            + " se encuentra cerrado c/r a ventas y pagos recibidos. "
                            + "No tiene permiso para efectuar esta operación.");
                }
            }
            // Only idSucursal and secTC are passed on; forzar does not reach the insert.
            insertBoletaVacia(dbs, numero, tipo, fecha, idSucursal, secTC);
            reutil.DbHelper.commitTransaction(dbs);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Inserta una boleta anulada y devuelve su idDoc.
     */
    static int insertBoletaVacia(reutil.DbSession dbs, long numero, int tipo, reutil.DateValue fecha, int idSucursal, int sec)
            throws reutil.AppException, SQLException {
        // The sales book in force for the date is preferred, and it must be in state 1. Otherwise
        // ensureLibroId is given the period as year × 100 + month, and the accounting period is
        // read from the book it returns.
        facturacion.ent.SalesBook boletasLibroVta = BookQueries.findLibroVigenteByFecha(dbs, fecha);
        // These initial values of 1 are replaced on every path below.
        int idLibro = 1;
        int periodo = 1;
        if (boletasLibroVta != null) { // hay libro vigente al cual se debe asociar el documento
            if (boletasLibroVta.estado != 1)
                throw new reutil.AppException("El libro de ventas del período "
                        + boletasLibroVta.getDescripcion() + " NO se encuentra en etapa de INGRESO");
            idLibro = boletasLibroVta.id;
            periodo = boletasLibroVta.idPC;
        } else {
            idLibro = BookQueries.ensureLibroId(dbs, fecha.year * 100 + fecha.mes);
            periodo = BookQueries.getPeriodoContable(dbs, idLibro);
        }
        // The boleta book for the date's period is reused when it exists and is in state 1, and
        // created otherwise.
        facturacion.ent.SalesBook boletasLibroFac = LibroBoletaService.findBookForPeriod(dbs, fecha);
        int idLibroBol = 1;
        if (boletasLibroFac == null) { // no existe, lo creo
            idLibroBol = LibroBoletaService.findOrCreateBook(dbs, fecha.year * 100 + fecha.mes);
        } else {
            if (boletasLibroFac.estado != 1)
                throw new reutil.AppException("El libro de boletas del período "
                        + boletasLibroFac.getDescripcion() + " NO se encuentra en etapa de INGRESO");
            idLibroBol = boletasLibroFac.id;
        }
        // The shared record is created first, so its id can go into IdDoc.
        int idDoc = DteImporter.insertSalesDocument(dbs,
                new facturacion.ent.DocumentRef(numero, tipo, fecha), idSucursal);
        // Only identity, dates, Anulada = 1, period, books and branch are written. Emission and
        // due date both take the given date, and every total and receptor column is left out of
        // the insert.
        reutil.DbHelper.execute(dbs, "INSERT INTO BoletaV " + "("
                + "Numero, Tipo, IdDoc, " + "FechaEmision, " + "FechaVencimiento, " + "Anulada, " + "IdPeriodoContable, "
                + "idLibro, idLibroBol, "
                + "idSucursal"
                + ") VALUES (" + numero + "," + tipo + "," + idDoc + "," + "'" + reutil.DateFormatter.toSql(fecha) + "',"
                + "'" + reutil.DateFormatter.toSql(fecha) + "', 1, "
                + periodo + "," + idLibro + ","
                + idLibroBol + ","
                + idSucursal
                + ")");
        return idDoc;
    }

    /**
     * Anula la boleta tipo 'tipo' número 'numero': la elimina y la registra
     * nuevamente como anulada.
     */
    public void anular(reutil.DbSession dbs, long numero, int tipo, int sec) throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            // Only the header is needed to check existence, annulment, date and payments.
            facturacion.ent.TaxDocument dvFactOriginal = loadBoletaHeader(dbs, numero, tipo);
            if (dvFactOriginal == null)
                throw new reutil.AppException("NO EXISTE "
                        + facturacion.ent.DocumentType.getNombre(tipo) + " N°" + numero + " registrada.");
            if (dvFactOriginal.anulada == 1)
                throw new reutil.AppException("La " + facturacion.ent.DocumentType.getNombre(tipo) + " N°"
                        + numero + " YA ESTÁ ANULADA.");
            // verifica si el usuario posee permiso para anular
            if (!reutil.Permisos.tienePermiso(dbs, 130)) // tiene permiso?
                if (reutil.Permisos.tienePermiso(dbs, 131)) {
                    if (!reutil.DateFormatter.isHoy(dvFactOriginal.fechaEmision))
                        throw new reutil.AppException(""
                                + "No tiene permiso para anular boleta de fecha no actual.");
                } else {
                    throw new reutil.AppException("No tiene permiso para anular boletas.");
                }
            if (reutil.Permisos.tienePermiso(dbs, 3572)) {
                if (DayClosing.isClosed(dbs, dvFactOriginal.fechaEmision)) {
                    throw new reutil.AppException("El día " + dvFactOriginal.fechaEmision
                            + " se encuentra cerrado c/r a ventas y pagos recibidos. "
                            + "No tiene permiso para efectuar esta operación.");
                }
            }
            // si tiene pagos, no se permite anular si éstos abarcan otros documentos
            if (dvFactOriginal.montoPagado.compareTo(java.math.BigDecimal.ZERO) > 0) {
                if (Payments.checkDocumentPayments(dbs, dvFactOriginal.idDoc, true) == facturacion.ent.Payment.PAGO_COMPARTIDO) {
                    throw new reutil.AppException(""
                            + "No se puede anular la boleta porque registra PAGOS que también abarcan otros documentos además de la boleta.");
                }
            }
            // Sales voucher links are detached and kept before the cascade delete. They are handed
            // back after the annulled row exists, so they attach to its new idDoc.
            Vector direlTmp = ValeStockManager.unlinkSalesVouchers(dbs, dvFactOriginal.idDoc);
            deleteCascade(dbs, numero, tipo);
            // The annulled row gets a new shared record, so idDoc changes here. The stored object
            // is updated so the voucher step uses the new id.
            dvFactOriginal.idDoc = insertBoletaVacia(dbs, numero, tipo, dvFactOriginal.fechaEmision, dvFactOriginal.idSucursal,
                    sec);
            ValeStockManager.annulVouchersForSale(dbs, direlTmp, dvFactOriginal.idDoc, dvFactOriginal.numero, dvFactOriginal.tipo);
            // Marks the archive entry that deleteCascade just wrote as an annulment instead of a
            // plain deletion.
            DeletedDocDao.markLastAsAnnulled(dbs);
            reutil.DbHelper.commitTransaction(dbs);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Cambia número de boleta tipo 'tipo' número 'numero' por el número 'nuevoNum'.
     */
    public void cambiarFolioConTipo(reutil.DbSession dbs, long numero, int tipo, int nuevoNum)
            throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            // Renumbers within the same type without registering the old number as annulled. sec
            // is -1 because no blank boleta is inserted.
            cambiarNumeroDb(dbs, numero, tipo, nuevoNum, false, -1);
            reutil.DbHelper.commitTransaction(dbs);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Cambia número de boleta tipo 'tipo' número 'numero' por el número 'nuevoNum'.
     */
    public void cambiarNumero(reutil.DbSession dbs, long numero, int tipo, long nuevoNum, boolean cambiarTipo,
            int sec) throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            cambiarNumeroDb(dbs, numero, tipo, nuevoNum, cambiarTipo, sec);
            reutil.DbHelper.commitTransaction(dbs);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    static void cambiarNumeroDb(reutil.DbSession dbs, long numero, int tipo, long nuevoNum, boolean cambiarTipo, int sec)
            throws SQLException, reutil.AppException {
        // The full load provides idDoc, branch and emission date for the checks and the
        // shared-record update.
        facturacion.ent.TaxDocument dvFact = loadBoletaDetail(dbs, numero, tipo);
        if (dvFact == null)
            throw new reutil.AppException("YA NO EXISTE "
                    + facturacion.ent.DocumentType.getNombre(tipo) + " " + numero);
        // verifico que número esté disponible
        if (existsBoleta(dbs, nuevoNum, tipo)) {
            throw new reutil.AppException("YA EXISTE una boleta registrada con el NÚMERO "
                    + nuevoNum);
        }
        // The day-closing check on the emission date applies only to holders of permission 3570.
        if (reutil.Permisos.tienePermiso(dbs, 3570)) {
            if (DayClosing.isClosed(dbs, dvFact.fechaEmision)) {
                throw new reutil.AppException("El día " + dvFact.fechaEmision
                        + " se encuentra cerrado c/r a ventas y pagos recibidos. "
                        + "Esto incluye modificación de folios.");
            }
        }
        // The header number changes first. The shared record is then given the old and new numbers
        // with the same type and branch.
        reutil.DbHelper.execute(dbs, "UPDATE BoletaV "
                + "SET numero=" + nuevoNum + " "
                + "WHERE numero=" + numero + " AND tipo=" + tipo);
        DteImporter.changeSalesDocumentNumber(dbs, dvFact.idDoc, dvFact.idSucursal, tipo, numero,
                nuevoNum);
        // With cambiarTipo true, the old number is registered as an annulled boleta of the same
        // type, using the boleta's own branch and the given sec.
        if (cambiarTipo) {
            // registro el número antiguo como boleta anulada
            insertBoletaVacia(dbs, numero, tipo, dvFact.fechaEmision, dvFact.idSucursal, sec);
        }
    }

    /**
     * Cambia tipo documento en boleta tipo 'tipoAnterior' número 'numero' por el
     * nuevo tipo 'nuevoTipo'.
     */
    public void cambiarTipo(reutil.DbSession dbs, long numero, int tipoAnterior, int nuevoTipo) throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            // Loaded under the old type. It must exist there, and the same number must be free
            // under the new type.
            facturacion.ent.TaxDocument dvFact = loadBoletaDetail(dbs, numero, tipoAnterior);
            if (dvFact == null)
                throw new reutil.AppException("YA NO EXISTE "
                        + facturacion.ent.DocumentType.getNombre(tipoAnterior) + " " + numero);
            // verifico que número no esté usado
            if (existsBoleta(dbs, numero, nuevoTipo))
                throw new reutil.AppException(
                        "Ya hay una boleta registrada del tipo indicado, con el mismo número");
            if (reutil.Permisos.tienePermiso(dbs, 3570)) {
                if (DayClosing.isClosed(dbs, dvFact.fechaEmision))
                    throw new reutil.AppException("El día " + dvFact.fechaEmision
                            + " se encuentra cerrado c/r a ventas y pagos recibidos. "
                            + "Esto incluye modificación de tipo documento.");
            }
            // The header type changes first, then the shared record is told the old and new types
            // for this number.
            reutil.DbHelper.execute(dbs, "UPDATE BoletaV "
                    + "SET Tipo=" + nuevoTipo + " " + "WHERE Numero=" + numero + " AND Tipo=" + tipoAnterior);
            DteImporter.changeSalesDocumentType(dbs, dvFact.idDoc, dvFact.idSucursal, numero,
                    dvFact.tipo, nuevoTipo);
            reutil.DbHelper.commitTransaction(dbs);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Cambia tipo y número de la boleta tipo 'tipoB' número 'numero', asignándole
     * el próximo número disponible del nuevo tipo.
     *
     * @return el nuevo número asignado al documento
     */
    public long cambiarTipoYNumero(reutil.DbSession dbs, long numero, int tipoB, int nuevoTipo, int idSucursal,
            boolean eliminarBoleta) throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            facturacion.ent.TaxDocument dvBol = loadBoletaDetail(dbs, numero, tipoB);
            if (dvBol == null)
                throw new reutil.AppException("YA NO EXISTE "
                        + facturacion.ent.DocumentType.getNombre(tipoB) + " " + numero);
            // con pagos registrados no puede modificarse el tipo
            if (dvBol.montoPagado.compareTo(java.math.BigDecimal.ZERO) > 0) {
                // Any positive paid amount blocks the change before a new number is computed.
                throw new reutil.AppException("La "
                        + facturacion.ent.DocumentType.getNombre(tipoB) + " ya tiene pagos. " + "No puede modificar tipo.");
            }
            if (reutil.Permisos.tienePermiso(dbs, 3570)) {
                if (DayClosing.isClosed(dbs, dvBol.fechaEmision))
                    throw new reutil.AppException("El día " + dvBol.fechaEmision
                            + " se encuentra cerrado c/r a ventas y pagos recibidos. "
                            + "Esto incluye modificación de tipo documento.");
            }
            // The new number is computed for the new type and the idSucursal argument, not
            // necessarily the boleta's own branch.
            long numFinal = computeNextFolio(dbs, nuevoTipo, idSucursal);
            reutil.DbHelper.execute(dbs, "UPDATE BoletaV "
                    + "SET tipo=" + nuevoTipo + ", " + "numero=" + numFinal + " " + "WHERE Numero=" + numero
                    + " AND Tipo=" + tipoB);
            // The shared record first changes type under the old number, then changes number under
            // the new type. That matches the state the header row reaches in the single UPDATE
            // above.
            DteImporter.changeSalesDocumentType(dbs, dvBol.idDoc, dvBol.idSucursal, numero,
                    tipoB, nuevoTipo);
            DteImporter.changeSalesDocumentNumber(dbs, dvBol.idDoc, dvBol.idSucursal, nuevoTipo,
                    numero, numFinal);
            // The old number is registered as annulled under the old type, with the idSucursal
            // argument and sec -1.
            if (eliminarBoleta) {
                // registro el número antiguo como boleta anulada
                insertBoletaVacia(dbs, numero, tipoB, dvBol.fechaEmision, idSucursal, -1);
            }
            reutil.DbHelper.commitTransaction(dbs);
            return numFinal;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * Calcula el próximo número de documento disponible del tipo indicado.
     *
     * @param tipo
     *            Tipo de documento
     * @param idSucursal
     *            Id de sucursal
     * @return número disponible
     */
    public int nextFolio(reutil.DbSession dbs, int tipo, int idSucursal) throws reutil.AppException {
        try {
            reutil.DbHelper.beginQuery(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            // computeNextFolio only reads; no folio is reserved by this call.
            int numFinal = computeNextFolio(dbs, tipo, idSucursal);
            reutil.DbHelper.endQuery(dbs);
            return numFinal;
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

    /**
     * The candidates are one past the last global folio and one past the last branch folio for the
     * type, and FolioManager.findFreeFolio picks the final number from both. With last global 120
     * and last branch 95, it receives 121 and 96.
     */
    static int computeNextFolio(reutil.DbSession dbs, int tipo, int idSucursal) throws SQLException {
        int numGlobal = FolioManager.getLastFolio(dbs, tipo) + 1;
        int numPorSuc = FolioManager.getLastBranchFolio(dbs, tipo, idSucursal) + 1;
        int numFinal = FolioManager.findFreeFolio(dbs, numGlobal, numPorSuc, tipo, idSucursal);
        return numFinal;
    }

    /**
     * Devuelve el detalle indicado, o null si no existe.
     */
    static facturacion.ent.DetalleDocumento loadDetalleItem(reutil.DbSession dbs, long numero, int tipo, int item)
            throws SQLException {
        // Uses a plain statement on the session's connection. readDetalle opens its own statements
        // for taxes and cuadres while this result set is still open.
        java.sql.Connection c = reutil.DbHelper.getConnection(dbs);
        Statement s = c.createStatement();
        ResultSet rs = s.executeQuery(
                "SELECT * FROM DetalleBV "
                        + "WHERE NDoc=" + numero + " AND TipoDoc=" + tipo + " AND NItem=" + item + "");
        if (!rs.next()) {
            s.close();
            return null;
        }
        // The outer statement is closed only after readDetalle has finished with the current row.
        facturacion.ent.DetalleDocumento det = readDetalle(dbs, rs);
        s.close();
        return det;
    }

    /**
     * Asigna idCliente indicado como cliente de la boleta tipo 'tipoBol' número
     * 'numero', junto con sus pagos.
     */
    public void actualizarCliente(reutil.DbSession dbs, long numero, int tipoBol, int idCliente) throws reutil.AppException {
        try {
            reutil.DbHelper.beginTransaction(dbs);
            reutil.Permisos.verificarAcceso(dbs, 0);
            // The full load gives the emission date for the permission rule and the idDoc for the
            // payment updates.
            facturacion.ent.TaxDocument boleta = loadBoletaDetail(dbs, numero, tipoBol);
            if (boleta == null)
                throw new reutil.AppException("YA NO EXISTE boleta " + numero);
            // verifica si el usuario posee permiso para modificar
            if (!reutil.Permisos.tienePermiso(dbs, 130)) // tiene permiso?
                if (reutil.Permisos.tienePermiso(dbs, 131)) {
                    if (!reutil.DateFormatter.isHoy(boleta.fechaEmision))
                        throw new reutil.AppException(""
                                + "No tiene permiso para modificar boleta de fecha no actual.");
                } else {
                    throw new reutil.AppException(
                            "No tiene permiso para modificar boletas.");
                }
            reutil.DbHelper.execute(dbs, "UPDATE BoletaV "
                    + "SET IdCliente=" + idCliente + " " + "WHERE Numero=" + numero + " AND Tipo=" + tipoBol + "");
            // Switching to client 1 blanks every receptor text column and sets RE_idComuna to
            // NULL. Any other client id leaves the receptor data as it was.
            if (idCliente == 1) { // cliente anónimo: limpio los datos del receptor
                reutil.DbHelper.execute(dbs, "UPDATE BoletaV "
                        + "SET RE_rut='', " + "RE_nombre='', " + "RE_giro='', "
                        + "RE_direccion='', RE_idComuna=NULL, RE_comuna='', RE_ciudad='', " + "RE_fono='', RE_fax='', RE_celular='' "
                        + "WHERE Numero=" + numero + " AND Tipo=" + tipoBol);
            }
            // no se permite si tiene pagos que abarcan otros documentos
            if (Payments.queryDocumentPaymentsStatus(dbs, boleta.idDoc) == facturacion.ent.Payment.PAGO_COMPARTIDO) {
                // This check comes after the two updates above. When it throws, commitTransaction
                // is skipped, so this method does not commit those updates.
                throw new reutil.AppException(""
                        + "Lamentablemente no podrá cambiar el cliente, ya que boleta tiene pago que abarca otros documentos.");
            }
            // The shared record and the payments follow the boleta to the new client only after
            // the shared-payment check has passed.
            DteImporter.changeSalesDocumentClient(dbs, boleta.idDoc, idCliente);
            // Every payment linked to this idDoc through DetallePagoV is reassigned to the new
            // client.
            reutil.DbHelper.execute(dbs, "UPDATE Pago "
                    + "SET idCliente=" + idCliente + " " + "WHERE id IN (SELECT idPago FROM DetallePagoV WHERE idDoc=" + boleta.idDoc
                    + ")");
            reutil.DbHelper.commitTransaction(dbs);
        } catch (Exception ex) {
            throw reutil.DbHelper.handleException(dbs, ex);
        }
    }

}
