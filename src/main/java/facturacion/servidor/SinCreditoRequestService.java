/*
 * Handles requests to sell to a client without credit, kept as rows of SolicitudVentaSinCredito
 * keyed by numero. saveRequest and submitRequest create a request, and both go through
 * insertRecord to number and insert it. submitRequest also checks that the chosen user may
 * authorize at the request's branch, draws a key and emails that authorizer a summary of the
 * client's account. A reviewer then calls claimRequest to mark the request blocked under their
 * nick, updateAuthorization to set it authorized, rejected or back to pending, and
 * readAuthorization to read the outcome with the reviewer's name. Every public method opens the
 * session, checks permission 0 and passes any exception to DbHelper.handleException.
 */
package facturacion.servidor;

import java.security.SecureRandom;
import java.sql.ResultSet;

import facturacion.ent.CreditBalance;
import reutil.AppException;
import reutil.DbSession;

public class SinCreditoRequestService {
    /**
     * Reads one row by numero into a new request and its documento, and returns null when no row
     * matches; the statement is closed on both paths. The monto and claveAut columns are not read.
     * It neither opens nor releases the session, so the caller must already have it open, as
     * claimRequest does.
     */
    static facturacion.ent.SinCreditoRequest loadRequest(DbSession session, int numero) throws java.sql.SQLException {
        java.sql.Statement stmt = reutil.DbHelper.getConnection(session).createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        java.sql.ResultSet rs = stmt.executeQuery("SELECT * FROM SolicitudVentaSinCredito WHERE numero=" + numero);
        if(!rs.next()) {
            stmt.close();
            return null;
        }
        facturacion.ent.SinCreditoRequest solicitud = new facturacion.ent.SinCreditoRequest();
        solicitud.numero = numero;
        solicitud.hora = reutil.SqlTime.read(rs, "hora");
        solicitud.montoRequerido = rs.getLong("montoRequerido");
        solicitud.montoAutorizado = rs.getLong("montoAutorizado");
        solicitud.documento.tipo = rs.getInt("tipo");
        solicitud.documento.idCliente = rs.getInt("idCliente");
        solicitud.documento.fechaEmision = reutil.DateValue.read(rs, "fechaEmision");
        solicitud.documento.anulada = rs.getInt("anulada");
        solicitud.documento.idVendedor = rs.getInt("idVendedor");
        solicitud.documento.condicionPago = rs.getString("PA_condicionPago");
        solicitud.idUsuarioFacturador = rs.getString("idUsuarioFacturador");
        solicitud.idUsuarioRevisador = rs.getString("idUsuarioRevisador");
        solicitud.obsFacturador = rs.getString("obsFacturador");
        solicitud.obsAutorizador= rs.getString("obsAutorizador");
        solicitud.estado = rs.getInt("estado");
        solicitud.documento.idSucursal = rs.getInt("idSucursal");
        stmt.close();
        return solicitud;
    }

    /**
     * Writes the reviewer's decision in a transaction after the authorization's own validate. The
     * authorized and rejected branches run the same statement except for the estado value, and
     * both keep idUsuarioRevisador as it is. Any other estado resets the row to pending and
     * ignores montoAutorizado and observacion.
     */
    public void updateAuthorization(DbSession session, facturacion.ent.SinCreditoAuthorization autorizacion) throws AppException {
        try {
            reutil.DbHelper.beginTransaction(session);
            reutil.Permisos.checkPermission(session, 0);
            autorizacion.validate();
            if(autorizacion.estado == facturacion.ent.SinCreditoRequest.ESTADO_AUTORIZADO)
                reutil.DbHelper.executeUpdate(session, 
                    "UPDATE SolicitudVentaSinCredito SET estado=" + facturacion.ent.SinCreditoRequest.ESTADO_AUTORIZADO 
                    + ", montoAutorizado=" + autorizacion.montoAutorizado 
                    + ", obsAutorizador=" + reutil.SqlFormat.formatString(autorizacion.observacion)
                    + " WHERE numero=" + autorizacion.numero);

            else if(autorizacion.estado == facturacion.ent.SinCreditoRequest.ESTADO_RECHAZADO)
                reutil.DbHelper.executeUpdate(session, 
                    "UPDATE SolicitudVentaSinCredito SET estado=" + facturacion.ent.SinCreditoRequest.ESTADO_RECHAZADO 
                        + ", montoAutorizado=" + autorizacion.montoAutorizado 
                        + ", obsAutorizador=" + reutil.SqlFormat.formatString(autorizacion.observacion)
                        + " WHERE numero=" + autorizacion.numero);

            else {
                // Any other state returns the request to pending and releases the reviewer
                reutil.DbHelper.executeUpdate(session, 
                    "UPDATE SolicitudVentaSinCredito SET estado=" + facturacion.ent.SinCreditoRequest.ESTADO_PENDIENTE 
                        + ", idUsuarioRevisador=NULL WHERE numero=" + autorizacion.numero);
            }
            // Commit is reached only after one of the three updates has run; a failure in the
            // permission check, validation or update skips it and goes to handleException.
            reutil.DbHelper.commitTransaction(session);
        } catch(Exception ex) {
            throw reutil.DbHelper.handleException(session, ex);
        }
    }

    /**
     * Loads the request before changing it, so a numero with no row returns null and nothing is
     * updated. Otherwise the row becomes blocked with session.user as reviewer. The returned
     * object holds the values read before that update, so its estado and idUsuarioRevisador are
     * the earlier ones.
     */
    public facturacion.ent.SinCreditoRequest claimRequest(reutil.DbSession session, int id) throws AppException {
        try {
            reutil.DbHelper.openForWrite(session);
            reutil.Permisos.checkPermission(session, 0);

            facturacion.ent.SinCreditoRequest solicitud = loadRequest(session, id);
            if (solicitud == null) {
                // Release here as well, because this early return skips the release at the end of
                // the normal path.
                reutil.DbHelper.release(session);
                return null;
            }

            // Locks the request for the current user as reviewer
            reutil.DbHelper.executeUpdate(session, 
                "UPDATE SolicitudVentaSinCredito SET estado=" + facturacion.ent.SinCreditoRequest.ESTADO_BLOQUEADO
                    + ", idUsuarioRevisador=" + reutil.SqlFormat.formatString(session.user)
                    + " WHERE numero=" + id);
            reutil.DbHelper.release(session);
            return solicitud;
        } catch(Exception ex) {
            throw reutil.DbHelper.handleException(session, ex);
        }
    }

    /**
     * Returns null when the row is missing or its estado is none of blocked, authorized or
     * rejected, for example pending. For those three states it looks up the reviewer's name in
     * Usuario by nick, and only authorized and rejected also copy montoAutorizado.
     */
    public facturacion.ent.SinCreditoAuthorization readAuthorization(reutil.DbSession session, int id) throws AppException {
        try {
            reutil.DbHelper.openForRead(session);
            reutil.Permisos.checkPermission(session, 0);
            String nick;
            reutil.DataTable datos = reutil.DbHelper.queryTable(session,
                    "SELECT estado, obsAutorizador, idUsuarioRevisador, montoAutorizado "
                            + "FROM SolicitudVentaSinCredito WHERE numero=" + id);
            if (datos.rowCount() == 0) {
                reutil.DbHelper.release(session);
                return null;
            }
            facturacion.ent.SinCreditoAuthorization autorizacion = new facturacion.ent.SinCreditoAuthorization();
            autorizacion.estado = datos.getInt(0, 0);
            // Concatenating with "" turns a null obsAutorizador into the text "null" rather than a
            // null observacion.
            autorizacion.observacion = "" + datos.getValue(0, 1);
            if (autorizacion.estado == facturacion.ent.SinCreditoRequest.ESTADO_BLOQUEADO) {
                // Column 2 is idUsuarioRevisador; a null there becomes the nick "null" through the
                // same concatenation.
                nick = "" + datos.getValue(0, 2);
                reutil.DataTable usuario = reutil.DbHelper.queryTable(session, "SELECT nombre FROM Usuario WHERE nick=" + reutil.SqlFormat.formatString(nick));
                autorizacion.nombreRevisador = "" + usuario.getValue(0, 0);
            }

            else if (autorizacion.estado == facturacion.ent.SinCreditoRequest.ESTADO_AUTORIZADO) {
                nick = "" + datos.getValue(0, 2);
                autorizacion.montoAutorizado = datos.getLong(0, 3);
                reutil.DataTable usuario = reutil.DbHelper.queryTable(session, "SELECT nombre FROM Usuario WHERE nick=" + reutil.SqlFormat.formatString(nick));
                autorizacion.nombreRevisador = "" + usuario.getValue(0, 0);
            }

            else if (autorizacion.estado == facturacion.ent.SinCreditoRequest.ESTADO_RECHAZADO) {
                nick = "" + datos.getValue(0, 2);
                autorizacion.montoAutorizado = datos.getLong(0, 3);
                reutil.DataTable usuario = reutil.DbHelper.queryTable(session, "SELECT nombre FROM Usuario WHERE nick=" + reutil.SqlFormat.formatString(nick));
                autorizacion.nombreRevisador = "" + usuario.getValue(0, 0);
            }

            else {
                reutil.DbHelper.release(session);
                return null;
            }

            reutil.DbHelper.release(session);
            return autorizacion;
        } catch(Exception ex) {
            throw reutil.DbHelper.handleException(session, ex);
        }
    }

    /**
     * Stores the request exactly as given, with whatever estado and idUsuarioRevisador it holds,
     * and with no key or email. It returns the numero that insertRecord assigned.
     */
    public int saveRequest(reutil.DbSession session, facturacion.ent.SinCreditoRequest solicitud) throws AppException {
        try {
            reutil.DbHelper.beginTransaction(session);
            reutil.Permisos.checkPermission(session, 0);
            solicitud.validate();

            insertRecord(session, solicitud);
            reutil.DbHelper.commitTransaction(session);

            return solicitud.numero;
        } catch(Exception ex) {
            throw reutil.DbHelper.handleException(session, ex);
        }
    }

    /**
     * Runs as one transaction that commits only after the email is sent, so a failure in any
     * lookup, the insert or the send reaches handleException before the commit. The normalized
     * usuario replaces idUsuarioRevisador and must be listed in AutorizaVentaSinCredito for the
     * request's idSucursal.
     */
    public int submitRequest(reutil.DbSession session, facturacion.ent.SinCreditoRequest solicitud, String usuario) throws AppException {
        try {
            reutil.DbHelper.beginTransaction(session);
            reutil.Permisos.checkPermission(session, 0);
            solicitud.validate();
            String idUsuario = reutil.Util.normalize(usuario);

            solicitud.idUsuarioRevisador = idUsuario;
            
            boolean existe = reutil.DbHelper.exists(session, 
                            "SELECT * FROM AutorizaVentaSinCredito WHERE idUsuario=" + reutil.SqlFormat.formatString(idUsuario) + " AND idSucursal=" + solicitud.documento.idSucursal);
            if(!existe)
                throw new AppException("El usuario indicado YA NO autoriza solicitudes de venta sin crédito en la sucursal");

            // Eight-digit authorization key sent to the authorizer
            solicitud.claveAut = 10000000 + new SecureRandom().nextInt(90000000);

            insertRecord(session, solicitud);

            // The branch's sender account id must be positive; zero or less aborts before any
            // email is built.
            int idRemitente = reutil.DbHelper.queryInt(session, "SELECT idRemitenteSolicVSC FROM Sucursal WHERE id=" + solicitud.documento.idSucursal);
            if(idRemitente <= 0)
                throw new AppException("No está configurada la opción de email remitente para esta sucursal para enviar estas solicitudes.");

            reutil.EmailAccount remitente = EmailAccountService.queryEmailAccount(session, idRemitente);

            String authEmail = UserRemoteService.getAuthEmail(session, idUsuario);

            // Starts as the requester's nick and is replaced by the employee name when the
            // Usuario–Empleado join finds one.
            String solicitante = solicitud.idUsuarioFacturador;
            String nombreEmpleado = reutil.DbHelper.queryString(session, 
                "SELECT b.nombre FROM Usuario a, Empleado b WHERE a.idEmpleado=b.id AND a.nick=" + reutil.SqlFormat.formatString(solicitud.idUsuarioFacturador));

            if(nombreEmpleado != null)
                solicitante = nombreEmpleado;

            // The key is shown in two groups, so 12345678 appears as "1234 5678".
            String cuerpo = "Solicitante :   " + solicitante + "\n"
                    + "Clave autorización :   " + ("" + solicitud.claveAut).substring(0, 4) + " " + 
                                                 ("" + solicitud.claveAut).substring(4) + "\n\n"
                    + "Tipo Documento :   " + facturacion.ent.DocumentType.getName(solicitud.documento.tipo) + "\n"
                    + "Cliente :   " + ClienteServicio.consultarNombre(session, solicitud.documento.idCliente) + "\n\n";

            // obsFacturador must not be null here, since length() is called on it; an empty text
            // leaves the observation line out.
            if(solicitud.obsFacturador.length() > 0) {
                cuerpo += "Observación del solicitante: " + solicitud.obsFacturador + "\n\n";
            }
            CodigoSecuencia.loadChequesCarteraSonDeudaCredito(session);

            CreditBalance saldo = ClienteServicio.construirEstadoCuenta(session, solicitud.documento.idCliente);

            cuerpo += "Monto Venta solicitado:  $" + reutil.Util.formatNumber(solicitud.montoRequerido) + "\n";
            // saldoCredito() is printed twice, as the credit balance and again as the maximum new
            // sale.
            cuerpo += "Saldo de Crédito:  $" + reutil.Util.formatNumber(saldo.saldoCredito()) + "\n\n";
            cuerpo += "Detalle:\n\n";
            cuerpo += "Pendiente Vencido:  $" + reutil.Util.formatNumber(saldo.deudaVencida) + "\n";
            cuerpo += "Pendiente No Vencido:  $" + reutil.Util.formatNumber(saldo.deudaVigente) + "\n";
            cuerpo += "Cheques en Cartera:  $" + reutil.Util.formatNumber(saldo.chequesCartera) + "\n\n";
            cuerpo += "Notas Crédito a Favor:  $" + reutil.Util.formatNumber(saldo.saldoNcAbonos) + "\n";
            cuerpo += "=> Total Pendiente:  $" + reutil.Util.formatNumber(saldo.totalPendiente()) + "\n";
            cuerpo += "Máx.Crédito Asignado:  $" + reutil.Util.formatNumber(saldo.credito) + "\n";
            cuerpo += "=>Máximo Nueva Venta:  $" + reutil.Util.formatNumber(saldo.saldoCredito()) + "\n\n";
            cuerpo += "Últimas Ventas al Cliente:\n\n";
            // Adds one line per row of ultimosDocumentos: column 0 as text, column 1 as a
            // formatted number after "N°", column 2 as text and column 3 as an amount.
            for(int i = 0; i < saldo.ultimosDocumentos.rowCount(); i++) {
                cuerpo += saldo.ultimosDocumentos.getValue(i, 0) + "N° " + reutil.Util.formatNumber(saldo.ultimosDocumentos.getLong(i, 1)) + " "
                        + saldo.ultimosDocumentos.getText(i, 2) + "  $" + reutil.Util.formatNumber(saldo.ultimosDocumentos.getLong(i, 3)) + "\n";
            }

            // Sent from the branch's configured account to the authorizer's address, with the
            // branch name in the subject.
            reutil.Mail.send(remitente, authEmail, 
                "Solicitud venta SIN CRÉDITO, sucursal " 
                + SucursalDao.loadNombreSucursal(session, solicitud.documento.idSucursal), cuerpo);

            reutil.DbHelper.commitTransaction(session);

            return solicitud.numero;
        } catch(Exception ex) {
            throw reutil.DbHelper.handleException(session, ex);
        }
    }

    /**
     * Changes the passed request. It assigns the next numero, copies it to the document,
     * recalculates before reading totales.monto into the monto column, and stamps the current
     * time. claveAut is written as quoted text.
     */
    static void insertRecord(reutil.DbSession session, facturacion.ent.SinCreditoRequest solicitud) throws java.sql.SQLException {
        // The numero comes from DbHelper.nextNumber on SolicitudVentaSinCredito, and the caller
        // reads it back from the object after this returns.
        solicitud.numero = reutil.DbHelper.nextNumber(session, "SolicitudVentaSinCredito", "numero");
        solicitud.documento.numero = solicitud.numero;
        solicitud.documento.recalculate();
        solicitud.hora = new reutil.SqlTime();

        // estado is written as the object holds it; neither saveRequest nor submitRequest sets it,
        // so the caller decides the initial state.
        reutil.DbHelper.executeUpdate(session, "INSERT INTO SolicitudVentaSinCredito (numero, tipo, idCliente, fechaEmision,"
                + " hora, montoRequerido, monto, anulada, idVendedor, PA_condicionPago,"
                + " idUsuarioFacturador, idUsuarioRevisador, obsFacturador, obsAutorizador,"
                + " estado, idSucursal, claveAut)"
                + " VALUES ("
                + solicitud.numero + ", "
                + solicitud.documento.tipo + ", "
                + solicitud.documento.idCliente + ", "
                + reutil.SqlFormat.formatDate(solicitud.documento.fechaEmision) + ", "
                + solicitud.hora.toSql() + ", "
                + solicitud.montoRequerido + ", "
                + solicitud.documento.totales.monto + ", "
                + solicitud.documento.anulada + ", "
                + reutil.SqlFormat.formatLong((long) solicitud.documento.idVendedor) + ", "
                + reutil.SqlFormat.formatString(solicitud.documento.condicionPago) + ", "
                + reutil.SqlFormat.formatString(solicitud.idUsuarioFacturador) + ", "
                + reutil.SqlFormat.formatString(solicitud.idUsuarioRevisador) + ", "
                + reutil.SqlFormat.formatString(solicitud.obsFacturador) + ", "
                + reutil.SqlFormat.formatString(solicitud.obsAutorizador) +  ", "
                + solicitud.estado + ", "
                + reutil.SqlFormat.formatLong((long) solicitud.documento.idSucursal) + ", '"
                + solicitud.claveAut + "')");
    }

    /**
     * Deletes the row by numero whatever its estado, and does not check that a row existed.
     */
    public void deleteRequest(reutil.DbSession session, int id) throws AppException {
        try {
            reutil.DbHelper.beginTransaction(session);
            reutil.Permisos.checkPermission(session, 0);
            reutil.DbHelper.executeUpdate(session, "DELETE FROM SolicitudVentaSinCredito WHERE numero=" + id);
            reutil.DbHelper.commitTransaction(session);
        } catch(Exception ex) {
            throw reutil.DbHelper.handleException(session, ex);
        }
    }
}
