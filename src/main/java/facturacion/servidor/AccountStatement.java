package facturacion.servidor;

import java.util.Vector;
import facturacion.ent.AccountSide;
import facturacion.ent.BalanceEntry;
import facturacion.ent.BankAccount;
import facturacion.ent.BankTransfer;
import facturacion.ent.DetallePago;
import facturacion.ent.DocumentRef;
import facturacion.ent.DocumentType;
import facturacion.ent.Payment;
import reutil.AppException;
import reutil.DataTable;
import reutil.DateFormatter;
import reutil.DateRange;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.Permisos;

/**
 * Informe de movimientos y saldo de una cuenta.
 */
public class AccountStatement {
	
	public static DataTable accountStatement(DbSession db
	, int orden
	, int cuentaId
	, DateRange rango
	, boolean incluirCheques
	, boolean incluirCuentas) throws Exception {

		// Without permission 452 the range must exist and start no earlier than yesterday. A range
		// starting two days back, or a null range (the whole history), is rejected before any
		// query runs.
		if (!Permisos.tienePermiso(db, 452)) {
			// Sin el permiso 452 sólo se puede consultar desde la fecha mínima
			// (un día antes de la actual):
			DateValue fechaMinima = DateFormatter.offsetFromToday(new DateValue(), -1);
			if (rango == null || rango.start.compareTo(fechaMinima) < 0) {
				throw new AppException("Sólo puede consultar fechas desde " + fechaMinima);
			}
		}
		
		// The recursive opening-balance query calls buildStatement directly, so only the outermost
		// call is checked for permission.
		return buildStatement(db, orden, cuentaId, rango, incluirCheques, incluirCuentas);
	}

	/**
	 * Builds one UNION ALL query over every movement source for the account. It then walks the
	 * rows in result order to fill a running balance, rewrite the texts and accumulate the totals
	 * appended at the end.
	 */
	static DataTable buildStatement(DbSession db
	, int orden
	, int cuentaId
	, DateRange rango
	, boolean incluirCheques
	, boolean incluirCuentas) throws Exception {
		
		DataTable tabla = new DataTable("Movimientos en Cuenta");
		BankAccount cuenta = OwnAccountDao.loadById(db, cuentaId);
		
		/* ------------------------------------------------------------
		Se preparan las condiciones adecuadas.
		------------------------------------------------------------ */
		if (cuenta.tipo == 1) {
			tabla.addSection("CAJA");
		} else if (cuenta.tipo == 2) {
			tabla.addSection("CAJA CHICA");
		} else {
			String nombreCuenta = BankRepository.queryBankName(db, cuenta.idBanco)+ " - " + cuenta.numero;
			tabla.addSection(nombreCuenta);
		}

		String filtroFecha = "";
		String filtroFechaCobro = "";
		String filtroFechaDep = ""; //Para depósitos de cheques y vv.
		String filtroVencimiento = "";
		String filtroFechaCheque = "";
		
		// Each filter starts with AND so it can be appended to any WHERE clause. When rango is
		// null all of them stay empty and every source is read without date limits.
		if (rango != null) {
			filtroFecha += "AND a.Fecha>='" + rango.start.format() + "' "; 
			filtroFecha += "AND a.Fecha<='" + rango.end.format() + "' ";
			
			filtroFechaCobro += "AND a.FechaCobro>='" + rango.start.format() + "' "; 
			filtroFechaCobro += "AND a.FechaCobro<='" + rango.end.format() + "' ";
			
			filtroFechaDep += "AND d.Fecha>='" + rango.start.format() + "' "; 
			filtroFechaDep += "AND d.Fecha<='" + rango.end.format() + "' ";
			
			filtroFechaCheque += "AND a.FechaCheque>='" + rango.start.format() + "' "; 
			filtroFechaCheque += "AND a.FechaCheque<='" + rango.end.format() + "' ";

			filtroVencimiento += "AND a.FechaVencimiento>='" + rango.start.format() + "' "; 
			filtroVencimiento += "AND a.FechaVencimiento<='" + rango.end.format() + "' ";

			tabla.addKeyValue("Período", rango.toString());
		}

		/* ------------------------------------------------------------
		Se preparan secciones de la consulta completa.
		------------------------------------------------------------ */		
		
		// ---------> Para registros del caso (A)
		String parte =	"SELECT 1, c.Id AS C_ID, 0, 0, a.Id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.Fecha AS A_FECHA, "
							+ "0, a.Monto, 0, b.Nombre, a.Descripcion, '', '' "
							+ "FROM ActCuenta c, AbonoCuenta a, TipoAbonoCuenta b "
							+ "WHERE c.IdAbonoCuenta=a.Id AND a.IdTipo=b.Id AND a.IdCuenta=" + cuentaId + " " + filtroFecha;

		// ---------> Para registros del caso (B)
		parte += "UNION ALL "
				+ "SELECT 2, c.Id AS C_ID, 0, 0, 0, a.Id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.Fecha AS A_FECHA, "
				+ "-a.Monto, 0, 0, b.Nombre, a.Descripcion, '', '' "
				+ "FROM ActCuenta c, CargoCuenta a, TipoCargoCuenta b "
				+ "WHERE c.IdCargoCuenta=a.Id AND a.IdTipo=b.Id AND a.IdCuenta=" + cuentaId + " " + filtroFecha;

		// Bank accounts take customer cheques and vales vista by their collection date (tipo 3).
		// Other accounts get them only once deposited, by deposit date (tipo 6). Tipo 4 takes all
		// remaining payment kinds by payment date, so each payment line appears only once.
		if (cuenta.isBank()) {
			// Los cheques y vales vista de clientes abonados a la cuenta se filtran
			// por su fecha de cobro.
			
			// ---------> Para registros del caso (C)
			parte += "UNION ALL "
					+ "SELECT 3, c.Id AS C_ID, a.Id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.FechaCobro AS A_FECHA, "
					+ "0, b.Monto, 0, 'Pago de Cliente', '', 'Cheque', a.Numero "
					+ "FROM ActCuenta c, Pago a, CuentaDestinoPago b "
					+ "WHERE c.IdPago=b.IdPago AND c.NItemP=b.NItem AND a.Id=b.IdPago AND (a.tipo='CH' OR a.tipo='VV') "
					+	"AND b.IdCuenta=" + cuentaId + " " + filtroFechaCobro;
		} else {
			// En las demás cuentas se incluyen los depósitos de cheques y vale vista:
			
			// ---------> Para registros del caso (Deposito de Cheque hacia Caja)
			parte += "UNION ALL "
					+ "SELECT 6, c.Id AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, d.id, 0, d.fecha AS A_FECHA, "
					+ "0, d.Monto, 0, 'Depósito cheques/vv', '', '', '' "
					+ "FROM ActCuenta c, Deposito d "
					+ "WHERE c.IdDeposito=d.Id AND d.tipo=2 " 
					+	"AND d.IdCuenta=" + cuentaId + " " + filtroFechaDep;
		}
		
		// ---------> Para registros del caso (D)
		parte += "UNION ALL "
				+ "SELECT 4, c.Id AS C_ID, a.Id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.Fecha AS A_FECHA, "
				+ "0, b.Monto, 0, 'Pago de Cliente', '', a.Tipo, a.Numero "
				+ "FROM ActCuenta c, Pago a, CuentaDestinoPago b "
				+ "WHERE c.IdPago=b.IdPago AND c.NItemP=b.NItem AND a.Id=b.IdPago AND (a.tipo<>'CH' AND a.tipo<>'VV') "
				+	"AND b.IdCuenta=" + cuentaId + " " + filtroFecha;
		
		// ---------> Para registros del caso (E)
		// Pagos con cheque ya cobrados, según su fecha de cobro.
		parte += "UNION ALL "
				+ "SELECT 7, c.Id AS C_ID, 0, a.Id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.FechaCobro AS A_FECHA, "
				+ "-b.Monto, 0, 0, 'Pago a Proveedor', '', 'Cheque', a.Numero "
				+ "FROM ActCuenta c, PagoC a, CuentaOrigenPago b "
				+ "WHERE c.IdPagoC=b.IdPago AND c.NItemPC=b.NItem AND a.Id=b.IdPago AND a.Tipo='CH' AND a.fechaCobro IS NOT NULL "
				+	"AND b.IdCuenta=" + cuentaId + " " + filtroFechaCobro;		

		// ---------> Para registros del caso (F)
		// Pagos distintos de cheque y de tipo 'DE'.
		parte += "UNION ALL "
				+ "SELECT 8, c.Id AS C_ID, 0, a.Id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.Fecha AS A_FECHA, "
				+ "-b.Monto, 0, 0, 'Pago a Proveedor', '', a.Tipo, a.Numero "
				+ "FROM ActCuenta c, PagoC a, CuentaOrigenPago b "
				+ "WHERE c.IdPagoC=b.IdPago AND c.NItemPC=b.NItem AND a.Id=b.IdPago AND a.Tipo<>'CH' AND a.Tipo<>'DE' "
				+	"AND b.IdCuenta=" + cuentaId + " " + filtroFecha;				
		
		// ---------> Para registros del caso (G)
		parte += "UNION ALL "
				+ "SELECT 9, c.Id AS C_ID, 0, 0, 0, 0, a.Id, b.NItem, 0, 0, 0, 0, 0, 0, 0, 0, a.Fecha AS A_FECHA, "
				+ "-b.Monto, 0, 0, 'Fondo a Rendir', d.Nombre, e.Descripcion, ''||a.nOrdenTrabajo "
				+ "FROM ActCuenta c, SolicitudFondos a, OrigenFondos b, Empleado d, FormaEF e "
				+ "WHERE c.IdSolicitudFondos=a.Id AND c.nItemSF=b.NItem AND a.Id=b.IdSolicitudFondos "
				+	"AND a.IdEmpleado=d.id AND a.IdFormaEF=e.Id AND b.IdCuenta=" + cuentaId + " " + filtroFecha;

		// ---------> Para registros del caso (H)
		parte += "UNION ALL "
				+ "SELECT 10, c.Id AS C_ID, 0, 0, 0, 0, 0, 0, a.Id, b.NItem, 0, 0, 0, 0, 0, 0, a.Fecha AS A_FECHA, "
				+ "0, b.Monto, 0, 'Saldo Rendición', '', '', '' "
				+ "FROM ActCuenta c, CuadreRF a, DestinoSaldoRF b "
				+ "WHERE c.IdCuadreRF=a.Id AND c.NItemCRF=b.NItem AND a.Id=b.IdCuadreRF AND a.Saldo>0 AND b.IdCuenta="
				+ cuentaId	+ " " + filtroFecha;
		
		// Pending cheques and vales vista (tipos 19 and 20) have C_ID 0 because no ActCuenta row
		// exists for them. incluirCuentas also switches them on.
		if (incluirCheques || incluirCuentas) {
			// ---------> Para registros del caso (I)
			parte += "UNION ALL "
					+ "SELECT 19, 0 AS C_ID, a.id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.FechaCheque AS A_FECHA, "
					+ "0, a.Monto, 0, 'Cheque por Cobrar', '', 'Cheque', a.numero "
					+ "FROM Pago a "
					+	"WHERE a.tipo='CH' AND a.fechaCobro IS NULL " + filtroFechaCheque;

			// SELECT  (J)
			// Los pagos con cheques del proveedor. Son cheques pendientes. **Se usa la fecha del cheque**
			parte += "UNION ALL "
					+ "SELECT 20, 0 AS C_ID, 0, a.id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.FechaCheque AS A_FECHA, "
					+ "-(a.Monto), 0, 0, 'Cheque por Pagarse', '', 'Cheque', a.numero "
					+ "FROM PagoC a "
					+	"WHERE a.idCuenta=" + cuentaId + " AND a.tipo='CH' AND a.fechaCobro IS NULL " + filtroFechaCheque;

			// SELECT  (K)
			parte += "UNION ALL "
					+ "SELECT 19, 0 AS C_ID, a.id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.Fecha AS A_FECHA, "
					+ "0, a.Monto, 0, 'Vale Vista por Cobrar', '', 'Vale Vista', a.numero "
					+ "FROM Pago a "
					+ "WHERE a.tipo='VV' AND a.fechaCobro IS NULL " + filtroFecha;
			
			// SELECT  (L)
			// Los pagos con vale vista del proveedor. Son vales vista pendientes. **Se usa la fecha del vale vista**
			parte += "UNION ALL "
					+ "SELECT 20, 0 AS C_ID, 0, a.id, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.Fecha AS A_FECHA, "
					+ "-(a.Monto), 0, 0, 'Vale Vista por Pagarse', '', 'Vale Vista', a.numero "
					+ "FROM PagoC a "
					+	"WHERE a.idCuenta=" + cuentaId + " AND a.tipo='VV' AND a.fechaCobro IS NULL " + filtroFecha;
		}

		// Receivables and payables carry the unpaid remainder, Monto minus MontoPagado (Liquido
		// for BoletaHC), and are dated by due date. Payables are negated like other cargos.
		if (incluirCuentas) {
			// Se consultan las cuentas por cobrar de ventas.
			// ---------> Para registros del caso (M)
			parte += "UNION ALL "
					+ "SELECT 11, 0 AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, a.IdDoc, 0, 0, 0, 0, 0, a.FechaVencimiento AS A_FECHA, "
					+ "0, a.Monto-a.MontoPagado, 0, 'Cuenta por Cobrar', b.Nombre, b.NombreCorto, '' "
					+ "FROM FacturaV a, Cliente b "
					+ "WHERE a.IdCliente=b.Id AND a.Cancelada=0 " + filtroVencimiento;
			
			parte += "UNION ALL "
					+ "SELECT 12, 0 AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, a.IdDoc, 0, 0, 0, 0, 0, a.FechaVencimiento AS A_FECHA, "
					+ "0, a.Monto-a.MontoPagado, 0, 'Cuenta por Cobrar', b.Nombre, b.NombreCorto, '' "
					+ "FROM NotaDV a, Cliente b "
					+ "WHERE a.IdCliente=b.Id AND a.Cancelada=0 " + filtroVencimiento;
			
			parte += "UNION ALL "
					+ "SELECT 13, 0 AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, a.IdDoc, 0, 0, 0, 0, 0, a.FechaVencimiento AS A_FECHA, "
					+ "0, a.Monto-a.MontoPagado, 0, 'Cuenta por Cobrar', b.Nombre, b.NombreCorto, '' "
					+ "FROM FacturaCV a, Cliente b "
					+ "WHERE a.IdCliente=b.Id AND a.Cancelada=0 " + filtroVencimiento;
			
			parte += "UNION ALL "
					+ "SELECT 14, 0 AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, a.IdDoc, 0, 0, 0, 0, 0, a.FechaVencimiento AS A_FECHA, "
					+ "0, a.Monto-a.MontoPagado, 0, 'Cuenta por Cobrar', b.Nombre, b.NombreCorto, '' "
					+ "FROM BoletaV a, Cliente b "
					+ "WHERE a.IdCliente=b.Id AND a.Cancelada=0 " + filtroVencimiento;

			// Se consultan las cuentas por pagar a proveedores.
			// ---------> Para registros del caso (N)
			parte += "UNION ALL "
					+ "SELECT 15, 0 AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.IdDoc, 0, 0, 0, 0, a.FechaVencimiento AS A_FECHA, "
					+ "-(a.Monto-a.MontoPagado), 0, 0, 'Cuenta por Pagar', b.Nombre, b.NombreCorto, '' "
					+ "FROM FacturaC a, Proveedor b "
					+ "WHERE a.IdProveedor=b.Id AND a.Cancelada=0 " + filtroVencimiento;
			
			parte += "UNION ALL "
					+ "SELECT 16, 0 AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.IdDoc, 0, 0, 0, 0, a.FechaVencimiento AS A_FECHA, "
					+ "-(a.Monto-a.MontoPagado), 0, 0, 'Cuenta por Pagar', b.Nombre, b.NombreCorto, '' "
					+ "FROM NotaDC a, Proveedor b "
					+ "WHERE a.IdProveedor=b.Id AND a.Cancelada=0 " + filtroVencimiento;
			
			parte += "UNION ALL "
					+ "SELECT 17, 0 AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.IdDoc, 0, 0, 0, 0, a.FechaVencimiento AS A_FECHA, "
					+ "-(a.Monto-a.MontoPagado), 0, 0, 'Cuenta por Pagar', b.Nombre, b.NombreCorto, '' "
					+ "FROM FacturaCC a, Proveedor b "
					+ "WHERE a.IdProveedor=b.Id AND a.Cancelada=0 " + filtroVencimiento;
			
			parte += "UNION ALL "
					+ "SELECT 18, 0 AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.IdDoc, 0, 0, 0, 0, a.FechaVencimiento AS A_FECHA, "
					+ "-(a.Liquido-a.MontoPagado), 0, 0, 'Cuenta por Pagar', b.Nombre, b.NombreCorto, '' "
					+ "FROM BoletaHC a, Proveedor b "
					+ "WHERE a.IdProveedor=b.Id AND a.Cancelada=0 " + filtroVencimiento;
		}

		// Account tipo 3 sees bank transfers, cash deposits in and giros out. The other kinds see
		// caja transfers, deposits out and giros in, so tipos 32/34 and 33/35 never appear
		// together.
		if (cuenta.tipo == 3) {
			// Para registros del caso (O)
			parte += "UNION ALL SELECT 30, c.Id AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.id, a.tipo, 0, 0, a.Fecha AS A_FECHA, "
				+ "0, a.Monto, 0, 'Transf.interna', a.obs, '', ''||a.numero "
				+ "FROM ActCuenta c, TransferenciaInt a "
				+ "WHERE c.idTransferenciaInt=a.id AND a.tipo=" + BankTransfer.TIPO_BANCO + " AND c.tipo=" + AccountSide.ABONO + " "
				+	"AND a.IdCuentaDestino=" + cuentaId + " " + filtroFecha;
								
			// Para registros del caso (P)
			parte += "UNION ALL SELECT 31, c.Id AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.id, a.tipo, 0, 0, a.Fecha AS A_FECHA, "
				+ "-a.Monto, 0, 0, 'Transf.interna', a.obs, '', ''||a.numero "
				+ "FROM ActCuenta c, TransferenciaInt a "
				+ "WHERE c.idTransferenciaInt=a.id AND a.tipo=" + BankTransfer.TIPO_BANCO + " AND c.tipo=" + AccountSide.CARGO + " "
				+	"AND a.IdCuentaOrigen=" + cuentaId + " " + filtroFecha;		
			
			// Para registros del caso (R)
			parte += "UNION ALL SELECT 32, c.Id AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.id, 0, a.Fecha AS A_FECHA, "
				+ "0, a.Monto, 0, 'Depósito efectivo', a.obs, '', ''||a.nBoleta "
				+ "FROM ActCuenta c, Deposito a "
				+ "WHERE c.idDeposito=a.id AND a.tipo=1 AND a.IdCuenta=" + cuentaId + " " + filtroFecha;

			// Para registros del caso (T).
			parte += "UNION ALL SELECT 34, c.Id AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.id, a.Fecha AS A_FECHA, "
				+ "-a.Monto, 0, 0, 'Giro', a.obs, '', ''||a.nBoleta "
				+ "FROM ActCuenta c, Giro a "
				+ "WHERE c.idGiro=a.id AND a.IdCuenta=" + cuentaId + " " + filtroFecha;			
		
		} else {
			// Para registros del caso (O)
			String concepto = "A Caja";
			// The labels name the other side of the transfer: a tipo 1 account (Caja) trades with
			// Caja Chica, any other non-bank account with Caja.
			String concepto2 = "Desde Caja";
			if (cuenta.tipo == 1) {
				concepto = "A Caja Chica";
				concepto2 = "Desde Caja Chica";
			}
			parte += "UNION ALL SELECT 30, c.Id AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.id, a.tipo, 0, 0, a.Fecha AS A_FECHA, "
				+ "0, a.Monto, 0, '" + concepto2 + "', a.obs, '', '' "
				+ "FROM ActCuenta c, TransferenciaInt a "
				+ "WHERE c.idTransferenciaInt=a.id AND a.tipo=" + BankTransfer.TIPO_CAJA + " AND c.tipo=" + AccountSide.ABONO + " "
				+	"AND a.IdCuentaDestino=" + cuentaId + " " + filtroFecha;
								
			// Para registros del caso (P)
			parte += "UNION ALL SELECT 31, c.Id AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.id, a.tipo, 0, 0, a.Fecha AS A_FECHA, "
				+ "-a.Monto, 0, 0, '" + concepto + "', a.obs, '', '' "
				+ "FROM ActCuenta c, TransferenciaInt a "
				+ "WHERE c.idTransferenciaInt=a.id AND a.tipo=" + BankTransfer.TIPO_CAJA + " AND c.tipo=" + AccountSide.CARGO + " "
				+	"AND a.IdCuentaOrigen=" + cuentaId + " " + filtroFecha;		
			
			// Para registros del caso (Q)
			parte += "UNION ALL SELECT 33, c.Id AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.id, 0, a.Fecha AS A_FECHA, "
				+ "-b.Monto, 0, 0, 'Para Depósito', a.obs, '', ''||a.nBoleta "
				+ "FROM ActCuenta c, Deposito a, CuentaOrigenDep b "
				+ "WHERE c.idDepositoOD=b.idDeposito AND c.nItemOD=b.nItem AND b.idDeposito=a.id AND b.IdCuenta=" + cuentaId + " " + filtroFecha;
			
			// Para registros del caso (S)
			parte += "UNION ALL SELECT 35, c.Id AS C_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, a.id, a.Fecha AS A_FECHA, "
				+ "0, b.Monto, 0, 'Giro de Banco', a.obs, '', ''||a.nBoleta "
				+ "FROM ActCuenta c, Giro a, CuentaDestinoGiro b "
				+ "WHERE c.idGiroDG=b.idGiro AND c.nItemDG=b.nItem AND a.id=b.idGiro AND b.IdCuenta=" + cuentaId + " " + filtroFecha;			
		}
		
		String sql = parte;
		
		// Only orden 0 sorts by date and then by ActCuenta id. The running balance is accumulated
		// in row order, so other orders give balances that do not follow the dates.
		if (orden == 0) {
			sql += "ORDER BY A_FECHA, C_ID";
		}
		
		/* ------------------------------------------------------------
		Variables para acumulación de totales de algunos tipos de ítem.
		------------------------------------------------------------ */
		long totalPagosVentas = 0;
		long totalDepositosEfectivo = 0;
		long totalCargosDepBanco = 0;
		long totalAbonosOtraCaja = 0;
		long totalSaldoRend = 0;
		long totalOtrosAbonos = 0;
		long totalPagosCompras = 0;
		long totalGiroBanco = 0;
		long totalGiros = 0;
		long totalCargosTransfCaja = 0;
		long totalSolicitudes = 0;
		long totalOtrosCargos = 0;
		/* ------------------------------------------------------------ */

		tabla.load(db, sql);
		
		System.out.println(sql);
		
		/* ------------------------------------------------------------
		Se le asignan nombres a las columnas.
		------------------------------------------------------------ */
		tabla.setColumnName(15, "idGiro");
		tabla.setColumnName(14, "idDeposito");
		tabla.setColumnName(13, "tipoTransferencia");
		tabla.setColumnName(12, "idTransferenciaInt");
		tabla.setColumnName(11, "idDocC");
		tabla.setColumnName(10, "idDocV");
		tabla.setColumnName(9, "nItemDS"); //Saldo
		tabla.setColumnName(8, "IdCuadreRF");
		tabla.setColumnName(7, "nItemSF"); //Item
		tabla.setColumnName(6, "IdSolicitudFondos");
		tabla.setColumnName(5, "idCargo");
		tabla.setColumnName(4, "idAbono");
		tabla.setColumnName(3, "idPagoC");
		tabla.setColumnName(2, "idPagoV");
		tabla.setColumnName(1, "idCuenta");
		// Only the sixteen key columns are named; the row loop reads them by name and the visible
		// columns by position.
		tabla.setColumnName(0, "tipo");
		
		/* ---------------------------------------------------
		Se prepara para el cálculo del saldo.
		--------------------------------------------------- */
		long saldo = 0; //Variable a usar para el cálculo del saldo.
		
		// Saldos registrados de la cuenta, por fecha:
		Vector saldos = SaldoCorreccionService.queryCorrecciones(db, cuentaId);

		// The opening balance is the last registered balance on or before the first row's date,
		// rolled forward to the day before that date.
		if (tabla.rowCount() != 0) {
			
			// Se obtiene el saldo correspondiente al primer registro 
			// del resultado de la consulta 'sql':
			DateValue fecha = tabla.getDate(0, 0);
			
			BalanceEntry saldoEntry = BalanceEntry.findEntry(saldos, fecha);
			
			// With no registered balance the account is treated as zero at 1/1/2000, so the
			// roll-forward covers all earlier movements.
			if (saldoEntry == null) {
				// Significa que no hay correcciones previas. El saldo inicial es cero:
				saldoEntry = new BalanceEntry();
				saldoEntry.fecha = new DateValue(1, 1, 2000);
				saldoEntry.cuentaId = cuentaId;
				saldoEntry.saldo = 0;
			}
			
			// A registered balance dated exactly on the first row's date is used as is, without a
			// sub-query.
			if (saldoEntry.fecha.compareTo(fecha) == 0) {
				saldo = saldoEntry.saldo;
			} else {
				// Consultar el saldo final del día anterior:
				DataTable subtabla = buildStatement(db
				, orden, cuentaId
				, new DateRange(saldoEntry.fecha, DateFormatter.offsetDate(fecha, -1))
				, incluirCheques, incluirCuentas);
				
				// An empty sub-range means nothing moved between the registered date and the first
				// row, so the registered value carries over unchanged.
				if (subtabla.rowCount() > 0) {
					saldo = subtabla.getLong(subtabla.rowCount()-1, 3);
				} else {
					// Sin movimientos intermedios se usa el saldo registrado:
					saldo = saldoEntry.saldo;
				}
			}
		}
		
		// Columna auxiliar con el gasto asociado a un pago de compras.
		tabla.addColumn("idGasto", 0);
		
		/* ---------------------------------------------------
		Se prepara la cadena (u otros valores) en cada caso y se acumula los
		totales de determinados tipos de ítem para luego incluirlos.
		--------------------------------------------------- */
		for (int i=0; i < tabla.rowCount(); i++) {
			// A registered balance dated after the previous row's date and found for this row's
			// date resets the accumulator before this row is added. Example: previous row on the
			// 3rd, registered balance 50000 dated the 5th, row on the 5th with abono 2000 gives
			// 52000 whatever had accumulated.
			if (i != 0) {
				DateValue fecha = tabla.getDate(i, 0);
				DateValue fechaAnterior = tabla.getDate(i-1, 0);
				BalanceEntry saldoEntry = BalanceEntry.findEntry(saldos, fecha);
				if (saldoEntry != null) {
					if (saldoEntry.fecha.compareTo(fechaAnterior) > 0) {
						// Un saldo registrado posterior a la fila anterior reemplaza el acumulado:
						saldo = saldoEntry.saldo;
					}
				}
			}
			
			// The cargo cell holds the negative amount, so this yields a positive cargo. Example:
			// cargo -5000 and abono 0 on a balance of 12000 gives 12000 + 0 - 5000 = 7000.
			long cargo = -tabla.getLong(i, 1);
			long abono = tabla.getLong(i, 2);
			
			saldo = saldo + abono - cargo;
			// The balance must be computed before the cargo or abono cell is blanked below,
			// because blanked cells are no longer numeric.
			tabla.setValue(i, 3, saldo);
			
			int tipo = ((Integer) tabla.getValueByName(i, "tipo")).intValue();
			// Payment-kind codes in column 6 are replaced by their readable form for payment rows
			// only.
			if (tipo == 4 || tipo == 8) {
				// Se traduce el código del tipo de pago.
				tabla.setValue(i, 6, Payment.fromCode("" + tabla.getValue(i, 6)));
			}
			
			// Tipos 1 and 2 also pass through the chains below. Since they match none of those
			// branches, they are counted only in the "otros" totals.
			if (tipo == 1) { //Abono
				tabla.setValue(i, 1, "");
				//Se acumula todos abonos que no sean Pagos de Clientes ni Depósitos de Efectivo ni Saldos de Rendiciones:
				totalOtrosAbonos += abono;
			} else if (tipo == 2) { //Cargo
				tabla.setValue(i, 2, "");
				//Se acumula todos cargos que no sean Pagos a Proveedor, Giros ni otro Abono entre cuentas:
				totalOtrosCargos += cargo;
			}
			
			if (tipo == 30) {
				// Corresponde a un abono por transferencia interna.
				tabla.setValue(i, 1, "");
				totalAbonosOtraCaja += abono;
			} else if (tipo == 31) {
				// Corresponde a un "Cargo por transferencia a otra caja o cta.Bco.".
				tabla.setValue(i, 2, "");
				totalCargosTransfCaja += cargo;
			}
			
			if (tipo == 32) {
				// Depósito de efectivo
				tabla.setValue(i, 1, "");
				totalDepositosEfectivo += abono;
			} else if (tipo == 33) {
				// Cargo por Depósito a CUENTA de BANCO
				tabla.setValue(i, 2, "");
				totalCargosDepBanco += cargo;
			}
			
			// Tipos 34 and 35 are excluded from the chain below, which handles all remaining
			// tipos.
			if (tipo == 34) {
				// Corresponde a un "Giro". Debe colocarse en otra columna:
				tabla.setValue(i, 2, "");
				totalGiros += cargo;
			} else if (tipo == 35) {
				tabla.setValue(i, 1, "");
				totalGiroBanco += abono;
			} else {
				if (tipo == 3 || tipo == 4) {
					// Corresponde al 'Pago de Cliente':
					tabla.setValue(i, 1, "");
					totalPagosVentas += abono;
					
					Payment pagoV = Payments.loadPayment(db, (Integer) tabla.getValueByName(i, "idPagoV"));
					if (pagoV.idCliente > 0) {
						// El cobro se hizo desde un cliente. Dejemos un alias al cliente:
						String nombre = ClienteServicio.consultarNombre(db, pagoV.idCliente);
						// Names longer than 16 characters are replaced by the short name when it
						// has 1 to 16 characters. Otherwise the first 16 characters plus "..." are
						// used. A 20-character name with an empty short name becomes 19
						// characters.
						if (nombre.length() > 16) {
							String nombreCorto = ClienteServicio.consultarNombreCorto(db, pagoV.idCliente);
							if (nombreCorto.length() > 0 && nombreCorto.length() <= 16) {
								nombre = nombreCorto;
							} else {
								nombre = nombre.substring(0, 16) + "...";
							}
						}
						
						String detalle = "";
						for (int j=0; j < pagoV.detalles.size(); j++) {
							DocumentRef ref = DteImporter.loadSalesDocument(db, ((DetallePago) pagoV.detalles.get(j)).idDoc);
							// Documents of type NONE are skipped. UNNAMED documents are shown by
							// label only, without a number.
							if (ref.tipo != DocumentType.NONE) {
								if (ref.tipo == DocumentType.UNNAMED) {
									detalle += DocumentType.getLabel(ref.tipo) + ", ";
								} else {
									detalle += DocumentType.getLabel(ref.tipo) + ref.numero + ", ";
								}
							}
						}
						
						// Drops the trailing ", " left after the last document.
						tabla.setValue(i, 5, nombre + ": " + (detalle.length() >= 2 ? detalle.substring(0, detalle.length() - 2) : detalle));
					} else {
						// A payment with no customer (clienteId 0 or less) is shown as a factoring
						// payment.
						tabla.setValue(i, 5, "Pago de Factoring de Facturas");
					}					
				} else if (tipo == 6) {
					// Depósito de cheques (o vale vista).
					tabla.setValue(i, 1, "");
					totalPagosVentas += abono; //El cheque corresponde a un pago de cliente:
				} else if (tipo == 7 || tipo == 8) {
					tabla.setValue(i, 2, "");
					totalPagosCompras += cargo;
					
					Payment pagoC = PagoService.loadPago(db, (Integer) tabla.getValueByName(i, "idPagoC"));
					if (pagoC.idProveedor != 0) {
						String nombre = ProveedorDao.queryNombre(db, pagoC.idProveedor);
						if (nombre.length() > 16) {
							String nombreCorto = ProveedorDao.queryNombreCorto(db, pagoC.idProveedor);
							if (nombreCorto.length() > 0 && nombreCorto.length() <= 16) {
								nombre = nombreCorto;
							} else {
								nombre = nombre.substring(0, 16) + "...";
							}
						}
						String detalle = "";
						for (int j=0; j<pagoC.detalles.size(); j++) {
							DocumentRef ref = DteImporter.queryPurchaseDocument(db, ((DetallePago) pagoC.detalles.get(j)).idDoc);
							if (ref.tipo != DocumentType.NONE) {
								if (ref.tipo == DocumentType.UNNAMED) {
									detalle += DocumentType.getLabel(ref.tipo) + ", ";
								} else {
									detalle += DocumentType.getLabel(ref.tipo) + ref.numero + ", ";
								}
							}
						}
						tabla.setValue(i, 5, nombre + ": " + (detalle.length() >= 2 ? detalle.substring(0, detalle.length() - 2) : detalle));
					} else {
						//El pago era a un gasto:
						tabla.setValue(i, 5, "Gasto: " + GastoDao.loadGasto(db, pagoC.idGasto).descripcion);
						tabla.setValue(i, "idGasto", pagoC.idGasto);
					}
				} else if (tipo == 9) {
					tabla.setValue(i, 2, "");
					totalSolicitudes += cargo;

					// The work-order number is moved into the detail text and its own cell is
					// cleared.
					if (tabla.hasValue(i, 7)) {
						tabla.setValue(i, 5, tabla.getValue(i, 5) + " / OT: " + tabla.getValue(i, 7));
						tabla.setValue(i, 7, "");
					}

				} else if (tipo == 10) {
					tabla.setValue(i, 1, "");
					totalSaldoRend += abono;

					//Debe actualizar el campo correspondiente al solicitante:
					int idCuadre = ((Integer) tabla.getValueByName(i, "IdCuadreRF")).intValue();
					// Takes the first employee found for the reconciliation as the requester.
					DataTable tempTabla = DbHelper.query(db
					, "SELECT a.Nombre FROM Empleado a, SolicitudFondos b WHERE a.id=b.IdEmpleado AND b.IdCuadreRF=" + idCuadre);
					tabla.setValue(i, 5, tempTabla.getValue(0, 0));
				} else if (tipo >= 11 && tipo <= 14) {
					// Cuenta por cobrar: nombre del cliente y documento.
					tabla.setValue(i, 1, "");
					String nombre = "" + tabla.getValue(i, 5);
					String alias = "" + tabla.getValue(i, 6);
					// Column 6 carried the short name only to build the text, so it is cleared
					// afterwards.
					tabla.setValue(i, 6, "");
					
					if (nombre.length() > 16) {
						if (alias.length() > 0 && alias.length() <= 16) {
							nombre = alias;
						} else {
							nombre = nombre.substring(0, 16) + "...";
						}
					}

					DocumentRef fact = DteImporter.loadSalesDocument(db, ((Integer) tabla.getValueByName(i, "idDocV")).intValue());
					nombre = nombre + ": " + DocumentType.getLabel(fact.tipo) + fact.numero;
					tabla.setValue(i, 5, nombre);
				} else if (tipo >= 15 && tipo <= 18) {
					// Cuenta por pagar: nombre del proveedor y documento.
					tabla.setValue(i, 2, "");
					String nombre = "" + tabla.getValue(i, 5);
					String alias = "" + tabla.getValue(i, 6);
					tabla.setValue(i, 6, "");
					if(nombre.length()>16) {
						if (alias.length() > 0 && alias.length() <= 16) {
							nombre = alias;
						} else {
							nombre = nombre.substring(0, 16) + "...";
						}
					}
					
					DocumentRef ref = DteImporter.queryPurchaseDocument(db, ((Integer) tabla.getValueByName(i, "idDocC")).intValue());
					nombre = nombre + ": " + DocumentType.getLabel(ref.tipo) + ref.numero;
					tabla.setValue(i, 5, nombre);
				} else if (tipo == 19) {
					//Cheque o vale vista de cliente por cobrar:
					tabla.setValue(i, 1, "");
					totalPagosVentas += abono; //El cheque corresponde a un pago de cliente
				} else if (tipo == 20) {
					//Cheque o vale vista a proveedor por pagarse:
					tabla.setValue(i, 2, "");
					totalPagosCompras += cargo;
				}
			}
		}
		//Fin del 'for'.
		
		/* ---------------------------------------------------
		Se incluye los totales.
		--------------------------------------------------- */
		// ---------> INGRESOS
		tabla.addTotal("Total Pagos Ventas", totalPagosVentas);
		tabla.addTotal("Total Saldo Rendiciones", totalSaldoRend);
		// The account kind chooses which totals are printed. The sums below always add all six
		// counters.
		if (cuenta.isBank()) {
			tabla.addTotal("Total Depósitos Efectivo", totalDepositosEfectivo);
			tabla.addTotal("Total Abonos por Transferencia interna", totalAbonosOtraCaja);
		} else {
			tabla.addTotal("Total Abonos por Giro desde Banco", totalGiroBanco);
			tabla.addTotal("Total Abonos desde otra Caja", totalAbonosOtraCaja);
		}
		tabla.addTotal("Total otros Abonos", totalOtrosAbonos);
		tabla.addTotal("", "");
		long totalIngresos = totalPagosVentas + totalSaldoRend + totalOtrosAbonos + totalAbonosOtraCaja
		+ totalGiroBanco + totalDepositosEfectivo;
		tabla.addTotal("=> Total Ingresos", totalIngresos);
		
		// ---------> EGRESOS
		tabla.addTotal("", "");
		tabla.addTotal("Total Pagos Compras", totalPagosCompras);
		tabla.addTotal("Total Solicitudes de Fondos", totalSolicitudes);
		
		if (cuenta.isBank()) {
			tabla.addTotal("Total Giros", totalGiros);
			tabla.addTotal("Total Cargos por Transferencia interna", totalCargosTransfCaja);
		} else {
			tabla.addTotal("Total Cargos por Depósitos a Banco", totalCargosDepBanco);
			tabla.addTotal("Total Cargos por Transferencia a otra Caja", totalCargosTransfCaja);
		}
		tabla.addTotal("Total otros Cargos", totalOtrosCargos);
		tabla.addTotal("", "");
		long totalEgresos = totalPagosCompras + totalSolicitudes + totalOtrosCargos + totalCargosDepBanco
			+ totalCargosTransfCaja + totalGiros;
		tabla.addTotal("=> Total Egresos", totalEgresos);
		
		// ---------> TOTAL DE INGRESOS MENOS EGRESOS
		tabla.addTotal("", "");
		// This is the net of the totals shown, not the final running balance, which also carries
		// the opening balance.
		tabla.addTotal("=> Ingresos - Egresos", totalIngresos - totalEgresos);

		tabla.setHeaders(new String[]{"Fecha", "Cargo($)", "Abono($)", "Saldo($)", "Concepto", "Detalle", "Tipo", "Número"});
		// Columns 1 and 2 contain blanked cells, so their sums only include the numeric side of
		// each row.
		tabla.setSumColumns(new int[]{1, 2, 3});
		tabla.setFormat(7, "0", "");
		
		return tabla;
	}

}
