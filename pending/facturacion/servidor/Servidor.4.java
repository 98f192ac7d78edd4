package facturacion.servidor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.math.BigDecimal;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import facturacion.ent.AccountingPeriod;
import facturacion.ent.Brand;
import facturacion.ent.Client;
import facturacion.ent.ClienteImportado;
import facturacion.ent.DetalleDocumento;
import facturacion.ent.DocumentType;
import facturacion.ent.Model;
import facturacion.ent.OrdenTrabajo;
import facturacion.ent.Product;
import facturacion.ent.TaxDocument;
import facturacion.ent.Vehicle;
import reutil.AliasComuna;
import reutil.AppException;
import reutil.CodeValidator;
import reutil.DataTable;
import reutil.DateValue;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.LectorArchTab;
import reutil.PeriodoAnoMes;
import reutil.Util;
import reutil.UtilI;

public class Servidor extends JFrame implements ActionListener, MouseListener, WindowListener, Runnable{
	private static ServerConfig session = null;
	private JPanel content_panel;
	private JMenuItem backupMenuItem2;
	
	private void importarVentas(ActionEvent evt){
		DbSession sesion = new DbSession();
		sesion.user = "ADMIN";
		sesion.schema = ((DocumentRecord)ServerConfig.companies.get(0)).id;
		
		LectorArchTab arch = new LectorArchTab(new File("ventas2.txt"), 10);
		DataTable tab = null; 
		try{
			tab = arch.read();
			tab.normalize();
		}
		catch(Exception exc){
			UtilI.showError(this, exc);
			return;
		}
		int secuencial = 0;
		// elimina filas que no sean fecha
		for(int i=0; i<tab.rowCount(); i++){
			// Rows 0-2 are skipped as headers. The 9372 limit counts rows after any removals
			// above.
			if(i <= 2)
				continue;
			else if(i >= 9372)
				break;
				
			String fecha = ("" + tab.get(i, 1)).replace("/", "-");
			// Two-digit years get a century: "05-03-10" becomes "05-03-2010".
			if(fecha.length() == 8)
				fecha = fecha.substring(0, 6) + "20" + fecha.substring(6);
			// June has 30 days, so this date is moved to the last day of that month.
			if(fecha.compareTo("31-06-2010") == 0)
				fecha = "30-06-2010";
				
			// Values still shorter than 10 characters are not dates, so the row is dropped. The
			// i-- rechecks the row that shifts into this slot.
			if(fecha.length() < 10){
				tab.removeRow(i);
				i--;
			}
			else
				tab.set(i, 1, (Object) fecha);
		}
		try{
			DbHelper.begin(sesion);
			for(int i=0; i<tab.rowCount(); i++){
				if(i <= 2)
					continue;
				else if(i >= 9372)
					break;
					
				// The batch check runs only on the first row of each document, since i jumps to
				// the end of the group, so a batch can cover more than 140 rows. Committing here
				// keeps earlier batches if a later row fails.
				if(i % 140 == 0){
					DbHelper.commit(sesion);
					DbHelper.execute(sesion, "ANALYZE");
					DbHelper.begin(sesion);
				}
				DateValue ultFecVenta = new DateValue("" + tab.get(i, 1));
				TaxDocument documento = new TaxDocument();
				documento.tipo = DocumentType.TIPO_VENTA;
				documento.formaPago = 1;
				documento.idSucursal = 1;
				documento.fechaVencimiento = ultFecVenta;
				documento.fechaEmision = ultFecVenta;
				documento.moneda = 1;
				documento.idVendedor = 1;
				
				documento.cliente.nombre = "sin cliente";
				documento.cliente.rut = "66.666.666-6";
				
				AccountingPeriod periodoAbierto = PeriodoContableService.consultarPeriodoPorAnoMes(sesion, new PeriodoAnoMes(documento.fechaEmision.anio, documento.fechaEmision.mes));
				if(periodoAbierto == null){
					periodoAbierto = new AccountingPeriod();
					periodoAbierto.anio = documento.fechaEmision.anio;
					periodoAbierto.mes = documento.fechaEmision.mes;
					periodoAbierto.id = PeriodoContableService.insertarPeriodo(sesion, periodoAbierto);
				}
				documento.idPeriodo = periodoAbierto.id;
				documento.impuesto.tasa = new BigDecimal("19");
				if(CodeValidator.isValidInt("" + tab.get(i, 9), 1))
					documento.folio = Integer.parseInt("" + tab.get(i, 9));
					
				// A document spans the following rows that share its folio. If there is no folio,
				// or the next row has none, it spans the rows that share its date. If no row ends
				// the group, the range runs to the last row of the table.
				int limInferior = i, limSuperior = tab.rowCount()-1;
				for(int j=i+1; j<tab.rowCount() && j<=9371; j++){
					if(documento.folio == 0 || !CodeValidator.isValidInt("" + tab.get(j, 9), 1)){
						DateValue tmp = new DateValue("" + tab.get(j, 1));
						if(tmp.compareTo(ultFecVenta) != 0){
							limSuperior = j-1;
							break;
						}
					}
					else if(Integer.parseInt("" + tab.get(j, 9)) != documento.folio){
						limSuperior = j-1;
						break;
					}
				}
				for(int j=limInferior; j<=limSuperior; j++){
					DetalleDocumento det = new DetalleDocumento();
					String codigo = ("" + tab.get(j, 2)).replace(".", "");
					String nombreProd = "" + tab.get(j, 3);
					
					int idProducto = ProductoDao.queryProductoIdByCodigo(sesion, codigo);
					if(idProducto == -1){
						Product prod = new Product();
						prod.codigo = codigo;
						prod.descripcion = nombreProd;
						prod.tipo = 1;
						
						idProducto = ProductoDao.insertProduct(sesion, prod, -1, -1);
					}
					det.idProducto = idProducto;
					// omite filas con cantidad o precio inválidos
					if(!CodeValidator.isValidDecimal("" + tab.get(j, 5), 0, false, 6) || !CodeValidator.isValidDecimal("" + tab.get(j, 4), 0, true, 6)){
						continue;
					}
					// Dots are thousands separators: "1.500" becomes 1500.
					det.cantidad = new BigDecimal(("" + tab.get(j, 5)).replace(".", ""));
					det.precioUnitario = new BigDecimal(("" + tab.get(j, 4)).replace(".", ""));
					det.codigo = codigo;
					det.descripcion = nombreProd;
					String optCol7 = ("" + tab.get(j, 7)).trim();
					if(optCol7.length() == 0)
						optCol7 = ("" + tab.get(j, 8)).trim();
					if(optCol7.length() > 0){
						int pos;
						if((pos = optCol7.indexOf(" ")) != -1){
							String precio = optCol7.substring(pos).trim();
							precio = precio.replace(".", "");
							if(CodeValidator.isValidInt(precio, 1)){
								det.agregarImpuesto(Util.IVA, 1, new BigDecimal("19"));
								// The amount after the first space becomes a percentage of
								// cantidadBase. For example, "x 2.000" gives 2000, and with
								// cantidadBase 10000 the discount is 2000*100/10000 = 20.
								det.porcentajeDescuento = Util.redondear(new BigDecimal(precio).multiply(new BigDecimal(100)).divide(det.cantidadBase, 6, java.math.BigDecimal.ROUND_HALF_UP));
							}
						}
					}
					
					documento.addDetalle(det);
				}
				// This continue skips the jump to limSuperior, so the next pass starts at the row
				// right after i, inside the same group.
				if(documento.detalles.size() == 0)
					continue;
				
				// Documents without a folio are numbered 1, 2, 3... in insertion order.
				if(documento.folio == 0)
					documento.folio = ++secuencial;
					
				Vector detallesConEstado = DetalleDocumento.withBodega(documento.detalles, BodegaService.loadBodegaBySucursal(sesion, 1).id);
				BoletaService.insertBoleta(sesion, documento, new Vector(), detallesConEstado);
				// crear vale a fecha de doc y sobre-moverlo
				DataTable valeConsulta = reutil.DbHelper.query(sesion, "SELECT idDoc, numero FROM ValeSalida WHERE idDocV="+documento.idDoc);
				int idValeSrc = valeConsulta.getInt(0, 0);
				int numValeSrc = valeConsulta.getInt(0, 1);
				
				// The target id is one past the newest ValeEntrada dated on or before the emission
				// date. For example, source 500 and max 120 give target 121 and an offset of 379.
				valeConsulta = reutil.DbHelper.query(sesion, "SELECT max(idDoc) FROM ValeEntrada WHERE fechaEmision<='" + documento.fechaEmision.toSqlDate() + "'");
				if(valeConsulta.rowCount() > 0){
					int idValeDest = valeConsulta.getInt(0, 0)+1;
					ValeStockManager.moveStockPosition(sesion, idValeSrc, numValeSrc, DocumentType.TIPO_VALE, idValeSrc-idValeDest);
				}
				// Resumes after the last row this document used.
				i = limSuperior;
			}
			reutil.DbHelper.commit(sesion);
		}
		catch(Exception ioe){
			reutil.DbHelper.logError(sesion, ioe);
		}
	}
	
	private void importarExpedientes(ActionEvent evt){
		DbSession sesion = new DbSession();
		sesion.user = "ADMIN";
		sesion.schema = ((DocumentRecord)ServerConfig.companies.get(0)).id;
		
		try{
			// Alias failures are shown but do not stop the import.
			AliasComunaDao.insertAlias(sesion, new AliasComuna(ComunaService.queryIdComunaPorNombre(sesion, "cerrillos"), "cerrillo"));
			AliasComunaDao.insertAlias(sesion, new AliasComuna(ComunaService.queryIdComunaPorNombre(sesion, "curacaví"), "curacautin"));
		}
		catch(Exception exc){
			UtilI.showError(this, exc);
		}
		
		LectorArchTab arch = new LectorArchTab(new File("exp_clientes.txt"), 5);
		DataTable tab = null; 
		try{
			tab = arch.read();
		}
		catch(Exception exc){
			UtilI.showError(this, exc);
			return;
		}
		
		DataTable expedientes = tab;
		expedientes.normalize();
		expedientes.insertRow(0, "");
		expedientes.insertRow(0, "RAZON SOCIAL");
		
		Vector<OrdenTrabajo> ordenesTrabajo = new Vector(); 
		arch = new LectorArchTab(new File("exp_ot2.txt"), 9);
		tab = null; 
		try{
			tab = arch.read();
		}
		catch(Exception exc){
			UtilI.showError(this, exc);
			return;
		}
		DataTable ots = tab;
		ots.normalize();
		ots.insertRow(1, "FECHA");
		ots.insertRow(2, "");
		
		arch = new LectorArchTab(new File("exp_ots.txt"), 5);
		tab = null; 
		try{
			tab = arch.read();
		}
		catch(Exception exc){
			UtilI.showError(this, exc);
			return;
		}
		
		DataTable otDetalles = tab; 
		otDetalles.normalize();
		otDetalles.insertRow(4, "CANTIDAD");
		try{
			DbHelper.begin(sesion);
			
			for(int i=0; i<ots.rowCount(); i++){
				OrdenTrabajo orden = new OrdenTrabajo();
				ots.setCurrentRow(i);
				
				orden.tipo = DocumentType.TIPO_ORDEN;
				orden.totales.tasa = new BigDecimal("19");
				orden.estado = 1;
				orden.idLugar = 0;
				orden.idVendedor = 1;
				orden.idRuta = 1;
				orden.numero = Integer.parseInt("" + ots.get(i, 0));
				orden.fecha = new DateValue("" + ots.get(i, 1));
				
				String rutListado = "" + ots.get(i, 2);
				String nomCliente = null;
				int j;
				// j is kept after the loop because the giro, city and contact columns below are
				// read from that same row.
				for(j=0; j<expedientes.rowCount(); j++){
					if(("" + expedientes.get(j, 0)).equalsIgnoreCase(rutListado)){
						nomCliente = "" + expedientes.get(j, 1);
						break;
					}
				}
				// A RUT missing from the client file ends the whole first pass. Orders committed
				// before it stay saved.
				if(nomCliente == null)
					throw new AppException("Nombres que no coinciden en ambos archivos!? " + rutListado);
				Client cliente = ClienteServicio.buscarClientePorRut(sesion, nomCliente);
				if(cliente == null){
					Vector<ClienteImportado> lista = new Vector();
					ClienteImportado clienteImportado = new ClienteImportado();
					clienteImportado.nombre = nomCliente;
					clienteImportado.rut = rutListado;
					clienteImportado.giro = "" + expedientes.get(j, 2);
					clienteImportado.ciudad = "" + expedientes.get(j, 3);
					clienteImportado.contacto = "" + expedientes.get(j, 4);
				
					if(!CodeValidator.isValidRut(clienteImportado.nombre))
						throw new AppException("RUT inválido: " + clienteImportado.nombre);
					lista.add(clienteImportado);
					ClienteServicio.procesarImportacion(sesion, lista, false, false, false);
					cliente = ClienteServicio.buscarClientePorRut(sesion, nomCliente); 
				}
				orden.idCliente = cliente.id;
				
				String patente = "" + ots.get(i, 3);
				Vehicle vehiculo = VehicleDao.loadVehicleRecordByPlate(sesion, patente);
				
				if(vehiculo == null){
					vehiculo = new Vehicle();
					vehiculo.placa = patente;
					String nomMarca = "" + ots.get(i, 5);
					Brand marca = BrandService.queryByName(sesion, nomMarca);
					if(marca == null){
						marca = new Brand();
						marca.nombre = nomMarca;
						BrandService.insert(sesion, marca);
					}
					vehiculo.idMarca = marca.id;
					
					String nomModelo = "" + ots.get(i, 6);
					Model modelo = ModelService.findModelByName(sesion, nomModelo, marca.id);
					if(modelo == null){
						modelo = new Model();
						modelo.nombre = nomModelo;
						modelo.idMarca = marca.id;
						ModelService.insertModel(sesion, modelo);
					}
					vehiculo.idModelo = modelo.id;				
					vehiculo.idCliente = orden.idCliente;			
					vehiculo.anio = 1950;
									
					VehicleDao.insertVehicleRecord(sesion, vehiculo);
				}
				
				String montoStr = "" + ots.get(i, 8);
				montoStr = montoStr.replace(".", "");
				orden.totales.monto = new BigDecimal(Util.normalizarDecimal(montoStr));			
									
				orden.idVehiculo = vehiculo.id;
				// Orders are only kept in memory here. They are inserted in the second pass, so an
				// order with no "Folio" block in the detail file is never stored.
				ordenesTrabajo.add(orden);
				reutil.DbHelper.commit(sesion);
			}
		}
		catch(Exception ioe){
			reutil.DbHelper.logError(sesion, ioe);
			UtilI.showError(this, ioe);
		}
		
		try{
			reutil.DbHelper.begin(sesion);
			
			for(int i=0; i<otDetalles.rowCount(); i++){
				String linea = "" + otDetalles.get(i, 0);
				// The detail file is laid out in blocks. Each block starts with a row whose column
				// 0 reads like "Folio: 123".
				if(!linea.startsWith("Folio"))
					continue;
					
				linea = "" + otDetalles.get(i, 0);
				int folio = Integer.parseInt(linea.substring(linea.indexOf(":")+1).trim());
				OrdenTrabajo orden = null;
				for(int j=0; j<ordenesTrabajo.size(); j++){
					if(ordenesTrabajo.get(j).numero == folio){
						orden = ordenesTrabajo.get(j);
						break;
					}
				}
				if(orden == null){
					System.out.println("NO HAY FOLIO en listado general pero sí en detalle: " + folio);
					continue;
				}
				String stdStr = "" + otDetalles.get(i, 2);
				String fecEmision = stdStr.substring(stdStr.indexOf(":")+1).trim();
				fecEmision = fecEmision.replace("/", "-");
				// The detail date replaces the date taken from the listing.
				orden.fecha = new DateValue(fecEmision);
				
				String km = "" + otDetalles.get(i, 3);
				// "Km: 12.500" gives 12500.
				orden.kilometraje = Integer.parseInt(km.substring(km.indexOf(":")+1).trim().replace(".", ""));
				
				orden.facturada = 1;
				// The vehicle mileage is written before its order is inserted.
				reutil.DbHelper.update(sesion, "UPDATE Vehiculo SET kilometraje=" + orden.kilometraje + " WHERE id=" + orden.idVehiculo);
				
				for(int j=i+1; j<otDetalles.rowCount(); j++){
					String nombre = "" + otDetalles.get(j, 1);
					if(nombre.length() > 0){
						DetalleDocumento detalle = new DetalleDocumento();
						detalle.descripcion = nombre;
						Product prod = ProductoDao.findProductoByDescripcion(sesion, nombre);
						if(prod != null)
							detalle.idProducto = prod.id;
						String strCantidad = "" + otDetalles.get(j, 4);
						// Turns "1.234,5" into "1234.5". A blank quantity means 1.
						strCantidad = strCantidad.replace(".", "").replace(",", ".").trim();
						if(strCantidad.length() != 0)
							detalle.cantidad = new BigDecimal(strCantidad);
						else
							detalle.cantidad = BigDecimal.ONE;
						
						// Only the first line gets a unit price, which is the order total divided
						// by its quantity. For example, 30000 / 2 = 15000.
						if(orden.detalles.size() == 0){
							detalle.precioUnitario = orden.totales.monto.divide(detalle.cantidad, 6, java.math.BigDecimal.ROUND_HALF_UP);
							detalle.precioUnitario = Util.redondear(detalle.precioUnitario);
						}
						orden.agregarDetalle(detalle);
					}
					else if(("" + otDetalles.get(j, 0)).length() > 0){
						// A row with a blank column 1 but a filled column 0 starts the next block.
						// i = j-1 lets the outer i++ land on it.
						i = j-1;
						break;
					}
				}				
				OrdenTrabajoService.insertarOrden(sesion, orden);
			}
			reutil.DbHelper.commit(sesion);
		}
		catch(Exception ioe){
			reutil.DbHelper.logError(sesion, ioe);
			UtilI.showError(this, ioe);
		}
	}
}
