package facturacion.servidor;

import facturacion.ent.Client;
import facturacion.ent.Empleado;
import facturacion.ent.Product;
import facturacion.ent.Supplier;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import reutil.DataTable;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.DocumentRecord;
import reutil.Util;
import reutil.UtilI;

/**
 * Swing frame that is also its own action, mouse and window listener and can run as a Runnable.
 * resetCompanyData opens its dialogs with this frame as parent.
 */
public class Servidor extends JFrame implements ActionListener, MouseListener, WindowListener, Runnable {
	private JMenuItem backupMenuItem2;
	private JMenuItem secondaryMenuItem;
	private JPanel contentPanel;
	/**
	 * Maintenance action for one company. It cleans the text fields of employees, clients,
	 * suppliers and products, plus the description of every document detail line. Then, if the
	 * company's RUT matches one of the fixed values below, it rewrites the company data, the
	 * activity codes, the branch with id 1, a mail account and the electronic invoice print
	 * layout. A RUT that matches no block gets only the cleanup. All database work runs in the
	 * calling thread before the method returns.
	 */
	private void resetCompanyData(ActionEvent ev) {
		// Declining here returns before any database access, so nothing is changed.
		if (!UtilI.confirm (this, 
			"Se hará lo sgte, para la empresa que ud indique:\n\n"+
			"- Borrar CAFs de pruebas que hayan sido cargados.\n"+ 
			"- Limpiar algunos registros de caracteres extraños.\n"+
			"- Establecer config.de impresión de factura electrónica\n\n"+
			"Puede tardar varios minutos. Desea continuar?")) {
			return;
		}
		// The second argument is true and the selection is read right after construction. The code
		// therefore relies on the dialog having closed by the next line.
		CompanyPickerDialog companyPicker = new CompanyPickerDialog(this,true);
		// A null selection means no company was chosen, and the method ends without touching data.
		if( companyPicker.getSelectedCompany() == null ) {
			return;
			}
		DocumentRecord companyRecord = companyPicker.getSelectedCompany();
		// The session is built here rather than taken from a login, with user ADMIN, level 1 and
		// the chosen company's RUT. Every query and update below goes through it, so all changes
		// land on that company's data.
		DbSession dbSession = new DbSession();
		dbSession.user = "ADMIN";
		dbSession.companyRut = companyRecord.rut;
		dbSession.level = 1;
		try {
			DataTable dataTable;
			// Employees with id 0 or 1 are kept out by id>1 and never cleaned. Each remaining one
			// is loaded, cleaned and saved whole, so there is one load and one save per row
			// whether or not anything changed. An empty result skips the loop.
			dataTable = DbHelper.query(dbSession, "SELECT id FROM Empleado WHERE id>1");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final Empleado empleado = EmpleadoDao.load(dbSession, dataTable.getInt(row,0));
				empleado.cleanFields();
				EmpleadoDao.save(dbSession, empleado);
				}
			// Same rule as for employees: clients with id 0 or 1 are not touched.
			dataTable = DbHelper.query(dbSession, "SELECT id FROM Cliente WHERE id>1");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final Client cliente = ClienteServicio.load(dbSession, dataTable.getInt(row,0));
				cliente.cleanFields();
				ClienteServicio.save(dbSession, cliente);
				}
			// Every supplier is included; this query has no id filter.
			dataTable = DbHelper.query(dbSession, "SELECT id FROM Proveedor");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final Supplier proveedor = ProveedorDao.load(dbSession, dataTable.getInt(row,0));
				proveedor.cleanFields();
				ProveedorDao.save(dbSession, proveedor);
				}
			// id>0 keeps only product 0 out, unlike the id>1 filter used for employees and
			// clients.
			dataTable = DbHelper.query(dbSession, "SELECT id FROM Producto WHERE id>0");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final Product producto = ProductoDao.load(dbSession, dataTable.getInt(row,0));
				producto.cleanFields();
				ProductoDao.save(dbSession, producto);
				}
			// Detail lines are not loaded as objects. Only the description is read, and a row is
			// updated by its key columns when cleaning changes it.
			dataTable = DbHelper.query(dbSession, "SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleFV");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final int nDoc = dataTable.getInt(row,0);
				final int tipoDoc = dataTable.getInt(row,1);
				final int nItem = dataTable.getInt(row,2);
				// Prefixing an empty string turns any column value into text. A NULL description
				// arrives at cleanText as the four letters null and is compared like any other
				// string.
				final String descripcion = ""+dataTable.getValue(row,3);
				final String descripcionNorm = Util.cleanText(descripcion);
				// compareTo is 0 only for identical strings, so a row is written only when
				// cleanText changed it. Rows that are already clean cost one read and no write.
				if( descripcionNorm.compareTo(descripcion)!=0 ) {
					// descripcion and descripcionNorm are written together so the normalized
					// column always follows the cleaned text. Every single quote is doubled so it
					// stays inside the SQL literal: it's becomes it''s. String.valueOf accepts
					// whatever normalize returns; a null result would be written as the text null.
					// The key parts are ints read from the same row. For example, nDoc=15,
					// tipoDoc=2 and nItem=3 give WHERE nDoc=15 AND tipoDoc=2 AND nItem=3, which
					// matches only that line.
					DbHelper.execute(dbSession, 
						"UPDATE DetalleFV SET descripcion='"+descripcionNorm.replace("'", "''")+"', descripcionNorm='"+String.valueOf(Util.normalize(descripcionNorm)).replace("'", "''")+"' "+
						"WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem
						);
					}
				}
			dataTable = DbHelper.query(dbSession, "SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleNCV");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final int nDoc = dataTable.getInt(row,0);
				final int tipoDoc = dataTable.getInt(row,1);
				final int nItem = dataTable.getInt(row,2);
				final String descripcion = ""+dataTable.getValue(row,3);
				final String descripcionNorm = Util.cleanText(descripcion);
				if( descripcionNorm.compareTo(descripcion)!=0 ) {
					DbHelper.execute(dbSession, 
						"UPDATE DetalleNCV SET descripcion='"+descripcionNorm.replace("'", "''")+"', descripcionNorm='"+String.valueOf(Util.normalize(descripcionNorm)).replace("'", "''")+"' "+
						"WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem
						);
					}
				}
			dataTable = DbHelper.query(dbSession, "SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleNDV");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final int nDoc = dataTable.getInt(row,0);
				final int tipoDoc = dataTable.getInt(row,1);
				final int nItem = dataTable.getInt(row,2);
				final String descripcion = ""+dataTable.getValue(row,3);
				final String descripcionNorm = Util.cleanText(descripcion);
				if( descripcionNorm.compareTo(descripcion)!=0 ) {
					DbHelper.execute(dbSession, 
						"UPDATE DetalleNDV SET descripcion='"+descripcionNorm.replace("'", "''")+"', descripcionNorm='"+String.valueOf(Util.normalize(descripcionNorm)).replace("'", "''")+"' "+
						"WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem
						);
					}
				}
			dataTable = DbHelper.query(dbSession, "SELECT nDoc, tipoDoc, nItem, descripcion FROM DetalleNV");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final int nDoc = dataTable.getInt(row,0);
				final int tipoDoc = dataTable.getInt(row,1);
				final int nItem = dataTable.getInt(row,2);
				final String descripcion = ""+dataTable.getValue(row,3);
				final String descripcionNorm = Util.cleanText(descripcion);
				if( descripcionNorm.compareTo(descripcion)!=0 ) {
					DbHelper.execute(dbSession, 
						"UPDATE DetalleNV SET descripcion='"+descripcionNorm.replace("'", "''")+"', descripcionNorm='"+String.valueOf(Util.normalize(descripcionNorm)).replace("'", "''")+"' "+
						"WHERE nDoc="+nDoc+" AND tipoDoc="+tipoDoc+" AND nItem="+nItem
						);
					}
				}
			// DetalleCot lines are keyed by four columns. nSeccion and nSubSeccion must both
			// appear in the WHERE, otherwise the update would reach every item with the same nDoc
			// and nItem in other sections.
			dataTable = DbHelper.query(dbSession, "SELECT nDoc, nSeccion, nSubSeccion, nItem, descripcion FROM DetalleCot");
			for( int row=0; row<dataTable.rowCount(); row++ ) {
				final int nDoc = dataTable.getInt(row,0);
				final int nSeccion = dataTable.getInt(row,1);
				final int nSubSeccion = dataTable.getInt(row,2);
				final int nItem = dataTable.getInt(row,3);
				final String descripcion = ""+dataTable.getValue(row,4);
				final String descripcionNorm = Util.cleanText(descripcion);
				if( descripcionNorm.compareTo(descripcion)!=0 ) {
					DbHelper.execute(dbSession, 
						"UPDATE DetalleCot SET descripcion='"+descripcionNorm.replace("'", "''")+"', descripcionNorm='"+String.valueOf(Util.normalize(descripcionNorm)).replace("'", "''")+"' "+
						"WHERE nDoc="+nDoc+" AND nSeccion="+nSeccion+" AND nSubSeccion="+nSubSeccion+" AND nItem="+nItem
						);
					}
				}
			// Company-specific data and electronic invoice print layout, chosen by the company's RUT
			if( dbSession.companyRut.equals("76.597.144-6") ) {
				// Each RUT block is its own if with an exact, case-sensitive equals. The stored
				// RUT must therefore match the literal with its dots, hyphen and check digit. The
				// literals are all different, so at most one block runs. Valores is updated
				// without a WHERE, so these four default types reach every Valores row.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				// This update has no WHERE clause, so every Empresa row reachable through this
				// session is overwritten. idEmailFE is cleared here and set again once the new
				// CuentaEmail row exists.
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.597.144-6',"
					+" Nombre='EMPRESA UNO LTDA',"
					+" Direccion='calle ficticia 100',"
					+" IdComuna=247,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='Produccion,fabricacion y venta de productos alimenticios',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80, fechaResolBE=20140822, nResolBE=0,"
					+" rutRepLegal='10.000.001-1',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='56900000001',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Luis Ficticio',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='luis@empresa-uno.example',"
					+" idEmailFE=NULL"
				);
				// The activity-code list is replaced, not merged: all rows are removed, then only
				// this company's codes are inserted. Running the block twice gives the same list.
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (151130,'PRODUCCIÓN, PROCESAMIENTO Y CONSERVACIÓN DE CARNES DE AVE Y OTRAS CARNES DISTINTAS A LAS ROJAS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (151222,'ELABORACION DE CONGELADOS DE PESCADOS Y MARISCOS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (151300,'ELABORACION Y CONSERVACION DE FRUTAS, LEGUMBRES Y HORTALIZAS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (512290,'VENTA AL POR MAYOR DE HUEVOS, LECHE, ABARROTES, Y OTROS ALIMENTOS N.C.P.')");
				// Only the branch with id 1 is updated; other Sucursal rows keep their data.
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='calle ficticia 100', "
					+"IdComuna=247, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// nextId is read before the INSERT so that the same number can be written into
				// Empresa.idEmailFE two statements later. Between the Empresa update above and
				// that statement, idEmailFE is NULL, so a failure in between leaves the company
				// with no linked account. Each run adds one more CuentaEmail row; earlier rows are
				// neither removed nor relinked.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				// The account row stores an empty password and inactiva 0. Its id is the one read
				// just above.
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.uno@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				// This update has no WHERE, so every Empresa row is linked to the account just
				// inserted.
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				// PosisImpFE is updated without a WHERE, so every layout row gets these settings.
				// The text rows inserted below all hang from idPosis 1.
				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=0, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='PUERTO MONTT', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				// All four text tables are emptied first, so nItem can restart at 1 without
				// meeting old rows. TextoAdicFE and LineaFijaFE get no new rows in this block and
				// are left empty.
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				// Each TextoArribaFE row holds one printed text with its porte, color, x, y,
				// negrita and align. The vertical position comes from y alone: the name sits at 18
				// and the line at 23 is five units lower. The lines at 28, 32 and 36 are four
				// units apart. A new line needs its own y; nItem only numbers the rows.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA UNO LTDA',13, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'Producción, fabricación y venta de productos alimenticios',7, 0, 12, 23, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'Calle ficticia 100, Ciudad Uno',9, 0, 12, 28, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'Fono: +56900000003',9, 0, 12, 32, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 5, 'Web: www.empresa-uno.example  -  E-mail: ventas@empresa-uno.example',9, 0, 12, 36, 0, 0)"
				);
				// TextoCabeFE rows place header fields. etiqueta is empty, so only the content
				// prints. The left column has its label at x 15 and its content at x 31.
				// codContenido picks the field and nFila the row, so print order follows nFila,
				// not nItem. In the left column, row 3 holds code 4 and row 5 holds code 3. Each
				// column fills rows 1 to 6 exactly once.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				// From here on the right column, with its label at x 129 and its content at x 154.
				// Row 1 holds code 15, row 2 code 9, row 3 code 13, row 4 code 12, row 5 code 11
				// and row 6 code 14.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			if( dbSession.companyRut.equals("76.590.071-9") ) {
				// Same sequence as the first block: default types, company data, activity codes,
				// branch 1, mail account, layout and header texts.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.590.071-9',"
					+" Nombre='EMPRESA DOS LTDA',"
					+" Direccion='CALLE DOS 200',"
					+" IdComuna=300,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='IMPORTAC.DISTRIB.C/VTA MATERIAL Y EQUIPAM.DEL AREA DE SALUD.',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80, fechaResolBE=20140822, nResolBE=80,"
					+" rutRepLegal='10.000.002-2',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Carla',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (521900,'VENTA AL POR MENOR DE OTROS PRODUCTOS EN PEQUENOS ALMACENES NO ESPECIALIZADOS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523922,'COMERCIO AL POR MENOR DE LIBROS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523999,'VENTAS AL POR MENOR DE OTROS PRODUCTOS EN ALMACENES ESPECIALIZADOS N.C.P.')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE DOS 200', "
					+"IdComuna=300, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// As in the first block, the id is read first so it can be linked to Empresa after
				// the insert. Each run adds a new account row.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.dos@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				// soloMayusculas is 0 and porteLetraRef is 6 here, against 1 and 7 in the first
				// block.
				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=0, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='ÑUÑOA', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=0, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=6,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA DOS LTDA',13, 0, 12, 18, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'IMPORTACIÓN, DISTRIBUCIÓN, COMPRA, VENTA',7, 0, 12, 23, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'MATERIAL Y EQUIPAMIENTO DEL AREA DE SALUD',7, 0, 12, 26, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'CALLE DOS 200, CIUDAD DOS',9, 0, 12, 31, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			if( dbSession.companyRut.equals("76.211.518-2") ) {
				// Same sequence as the first block, with one activity code.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.211.518-2',"
					+" Nombre='EMPRESA TRES LTDA',"
					+" Direccion='CALLE TRES 300',"
					+" IdComuna=324,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='IMPORT,EXPORT,COMERCIALIZACION Y SOPORTE DE MAQUINAS INDUSTRIALES',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80, fechaResolBE=20140822, nResolBE=80,"
					+" rutRepLegal='10.000.003-3',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Mario',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523999,'VENTAS AL POR MENOR DE OTROS PRODUCTOS EN ALMACENES ESPECIALIZADOS N.C.P.')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE TRES 300', "
					+"IdComuna=324, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);				
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.tres@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=0, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO NORTE', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=0, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA TRES LTDA', 12, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'IMPORTACIÓN, EXPORTACIÓN, COMERCIALIZACIÓN',7, 0, 12, 23, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'Y SOPORTE DE MAQUINAS INDUSTRIALES',7, 0, 12, 26, 0, 0)"
				);
				// The labels at x 12 and the values starting with a colon at x 32 share y 31 and y
				// 35, which makes two label/value pairs.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'Casa Matriz',9, 0, 12, 31, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 5, ': CALLE TRES 300, CIUDAD TRES',9, 0, 32, 31, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 6, 'Sucursal',9, 0, 12, 35, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 7, ': CALLE TRES 310, CIUDAD TRES',9, 0, 32, 35, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			if( dbSession.companyRut.equals("76.683.991-6") ) {
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				// Unlike the first three blocks, this update leaves fechaResolBE and nResolBE as
				// stored.
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.683.991-6',"
					+" Nombre='EMPRESA CUATRO LTDA',"
					+" Direccion='CALLE CUATRO 400',"
					+" IdComuna=319,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='COMERCIALIZADORA DE PRODUCTOS DEL MAR E INSUMOS PARA COMIDA ORIENTAL',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80,"
					+" rutRepLegal='10.000.004-4',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Paula',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (522040,'VENTA AL POR MENOR DE PESCADOS, MARISCOS Y PRODUCTOS CONEXOS')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE CUATRO 400', "
					+"IdComuna=319, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.cuatro@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				// Header and detail line spacing are 10 here, against 11 in most other blocks.
				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=0, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO PONIENTE', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=10, "+
					"interlineadoDetalles=10, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA CUATRO LTDA',13, 0, 12, 18, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'COMERCIALIZADORA DE PRODUCTOS DEL MAR E INSUMOS PARA COMIDA ORIENTAL',7, 0, 12, 23, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'CALLE CUATRO 400',9, 0, 12, 28, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'CIUDAD CUATRO',9, 0, 12, 32, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			if( dbSession.companyRut.equals("76.449.617-5") ) {
				// Same sequence as the first block, with two activity codes.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.449.617-5',"
					+" Nombre='EMPRESA CINCO LTDA',"
					+" Direccion='CALLE CINCO 500',"
					+" IdComuna=291,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='VENTA AL POR MENOR DE PESCADOS, MARISCOS Y PRODUCTOS CONEXOS',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80,"
					+" rutRepLegal='10.000.005-5',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='56900000002',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Hugo Ficticio',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (522040,'VENTA AL POR MENOR DE PESCADOS, MARISCOS Y PRODUCTOS CONEXOS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523999,'VENTAS AL POR MENOR DE OTROS PRODUCTOS EN ALMACENES ESPECIALIZADOS N.C.P.')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE CINCO 500', "
					+"IdComuna=291, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);				
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.cinco@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=0, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO CENTRO', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA CINCO LTDA', 13, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'VENTA AL POR MENOR DE PESCADOS, MARISCOS Y PRODUCTOS CONEXOS', 7, 0, 12, 23, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'CALLE CINCO 500, CIUDAD CINCO', 9, 0, 12, 28, 0, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				// This block adds a thirteenth header field, code 16, in the right column at row
				// 6. Item 11 also sits in that row.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 13, '', 129, 154, 16, 6, 0)"
				);
				}
			if( dbSession.companyRut.equals("76.423.779-K") ) {
				// Same sequence as the first block, with one activity code.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.423.779-K',"
					+" Nombre='EMPRESA SEIS LTDA',"
					+" Direccion='CALLE SEIS 600',"
					+" IdComuna=301,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='REPARACION DE VEHICULOS PINTURA Y DESABOLLADURA',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80,"
					+" rutRepLegal='10.000.006-6',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='56900000001',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Elena Ficticia',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (502080,'MANTENIMIENTO Y REPARACION DE VEHICULOS AUTOMOTORES')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE SEIS 600', "
					+"IdComuna=301, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.seis@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				// conLogo is 1 from this block on, while the earlier blocks set 0.
				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=1, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='ÑUÑOA', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA SEIS LTDA', 12, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'REPARACION DE VEHICULOS PINTURA Y DESABOLLADURA', 7, 0, 12, 23, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'CALLE SEIS 600, CIUDAD SEIS', 9, 0, 12, 28, 0, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			if( dbSession.companyRut.equals("10.000.007-7") ) {
				// Same sequence as the first block. Here the company RUT and rutRepLegal hold the
				// same value.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='10.000.007-7',"
					+" Nombre='ROSA FICTICIA MODELO',"
					+" Direccion='CALLE SIETE 700',"
					+" IdComuna=295,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='COMERCIALIZAR PRODUCTOS TEXTILES PARA EL HOGAR Y OTROS PROD',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80,"
					+" rutRepLegal='10.000.007-7',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='R.Ficticia',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523290,'COMERCIO AL POR MENOR DE TEXTILES PARA EL HOGAR Y OTROS PRODUCTOS TEXTILES N.C.P.')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "+
					"SET Direccion='CALLE SIETE 700', "+
					"IdComuna=295, "+
					"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail "+
					"(id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.siete@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=1, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO NORTE', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'ROSA FICTICIA MODELO', 12, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'COMERCIO AL POR MENOR DE TEXTILES PARA EL HOGAR Y OTROS PRODUCTOS TEXTILES N.C.P.', 7, 0, 12, 23, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'CALLE SIETE 700, CIUDAD SIETE', 10, 0, 12, 28, 0, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'FONO: 22 000 0004', 10, 0, 12, 32, 0, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			if( dbSession.companyRut.equals("76.457.436-2") ) {
				// Same sequence as the first block, with three activity codes.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.457.436-2',"
					+" Nombre='EMPRESA OCHO LTDA',"
					+" Direccion='CALLE OCHO 800',"
					+" IdComuna=316,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='Servicios de asesoria y alojamiento informatico',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80,"
					+" rutRepLegal='10.000.008-8',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Raul Modelo',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523930,'COMERCIO AL POR MENOR DE COMPUTADORAS, SOFTWARES Y SUMINISTROS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (724000,'PROCESAMIENTO DE DATOS Y ACTIVIDADES RELACIONADAS CON BASES DE DATOS')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (726000,'EMPRESAS DE SERVICIOS INTEGRALES DE INFORMATICA')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE OCHO 800', "
					+"IdComuna=316, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.ocho@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=1, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO PONIENTE', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA OCHO LTDA', 13, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'Servicios de asesoria y alojamiento informatico', 7, 0, 12, 23, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'CALLE OCHO 800, CIUDAD OCHO', 9, 0, 12, 28, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'www.empresa-ocho.example  -  ventas@empresa-ocho.example', 10, 0, 12, 32, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			if( dbSession.companyRut.equals("76.308.122-2") ) {
				// Same sequence as the first block. This is the only block that sets Fono1 on both
				// Empresa and branch 1.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='76.308.122-2',"
					+" Nombre='EMPRESA NUEVE SERVICIOS GENERALES LTDA',"
					+" Direccion='CALLE NUEVE 900',"
					+" IdComuna=307,"
					+" Fono1='20000005', Fono2='', Fax='', Celular='',"
					+" Giro='CONTRAT.OO MM.,MONTAJE IND.-GAS INDUSTR. VTA HERRAM.Y SEGUR. TRANS.CAA',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80,"
					+" rutRepLegal='10.000.009-9',"
					+" nombreRepLegal='',"
					+" nombreContactoXML='P.Ejemplo',"
					+" fonoContactoXML='',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Ivan Ficticio',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (454000,'OBRAS MENORES EN CONSTRUCCION (CONTRATISTAS, ALBANILES, CARPINTEROS)')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (502080,'MANTENIMIENTO Y REPARACION DE VEHICULOS AUTOMOTORES')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (503000,'VENTA DE PARTES, PIEZAS Y ACCESORIOS DE VEHICULOS AUTOMOTORES')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523390,'VENTA AL POR MENOR DE APARATOS, ARTÍCULOS, EQUIPO DE USO DOMÉSTICO N.C.P.')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523410,'VENTA AL POR MENOR DE ARTÍCULOS DE FERRETERÍA Y MATERIALES DE CONSTRUCCIÓN')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (602300,'TRANSPORTE DE CARGA POR CARRETERA')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (749990,'OTRAS ACTIVIDADES EMPRESARIALES N.C.P.')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE NUEVE 900', "
					+"IdComuna=307, "
					+"Fono1='20000005', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.nueve@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				// anchoColCodigo is 26 and estiloCabecDet is 0 here, against 22 and 1 in the other
				// full layout updates.
				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=0, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO SUR', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=26, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=0,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA NUEVE SERVICIOS', 12, 0, 12, 18, 1, 0)"
				);
				// The activity lines are three units apart, from y 27 to 45, one for each
				// CodigoActEco row inserted above. The Casa Matriz and Sucursal lines follow at 50
				// and 54.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'OBRAS MENORES EN CONSTRUCCION (CONTRATISTAS, ALBANILES, CARPINTEROS)', 7, 0, 12, 27, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'MANTENIMIENTO Y REPARACION DE VEHICULOS AUTOMOTORES', 7, 0, 12, 30, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'VENTA DE PARTES, PIEZAS Y ACCESORIOS DE VEHICULOS AUTOMOTORES', 7, 0, 12, 33, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 5, 'VENTA AL POR MENOR DE APARATOS, ARTÍCULOS, EQUIPO DE USO DOMÉSTICO N.C.P.', 7, 0, 12, 36, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 6, 'VENTA AL POR MENOR DE ARTÍCULOS DE FERRETERÍA Y MATERIALES DE CONSTRUCCIÓN', 7, 0, 12, 39, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 7, 'TRANSPORTE DE CARGA POR CARRETERA', 7, 0, 12, 42, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 8, 'OTRAS ACTIVIDADES EMPRESARIALES N.C.P.', 7, 0, 12, 45, 1, 0)"
				);
				// The labels at x 12 and their addresses at x 34 share y 50 and y 54, which forms
				// a label column and a value column.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 9, 'Casa Matriz', 10, 0, 12, 50, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 10, 'Sucursal', 10, 0, 12, 54, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 11, ': CALLE NUEVE 900, CIUDAD NUEVE', 10, 0, 34, 50, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 12, ': CALLE NUEVE 910, CIUDAD NUEVE', 10, 0, 34, 54, 0, 0)"
				);
				// Item 13 is the second line of the company name. Its y of 22 places it between
				// item 1 at 18 and the activity lines starting at 27, so the printed order comes
				// from y, not from nItem.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 13, 'GENERALES LTDA', 12, 0, 12, 22, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
			}
			if( dbSession.companyRut.equals("10.000.010-K") ) {
				// Same sequence as the first block. Here nombreRepLegal is filled instead of left
				// empty.
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				DbHelper.execute(dbSession, "UPDATE Empresa SET"
					+" Rut='10.000.010-K',"
					+" Nombre='Tomas Ficticio Modelo Prueba',"
					+" Direccion='CALLE DIEZ 1000',"
					+" IdComuna=304,"
					+" Fono1='', Fono2='', Fax='', Celular='',"
					+" Giro='MARTILLERO PUBLICO, CORRETAJE DE PROPIEDADES',"
					+" Email='',"
					+" fechaResolFE=20140822, nResolFE=80,"
					+" rutRepLegal='10.000.010-K',"
					+" nombreRepLegal='Tomas Ficticio',"
					+" nombreContactoXML='M.Prueba',"
					+" fonoContactoXML='',"
					+" emailContactoXML='',"
					+" nombreContactoAcepCom='Tomas Ficticio',"
					+" fonoContactoAcepCom='',"
					+" emailContactoAcepCom='',"
					+" idEmailFE=NULL"
				);
				DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (671290,'OTROS SERVICIOS DE CORRETAJE')");
				DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (749950,'ACTIVIDADES DE SUBASTA (MARTILLEROS)')");
				DbHelper.execute(dbSession, 
					"UPDATE Sucursal "
					+"SET Direccion='CALLE DIEZ 1000', "
					+"IdComuna=304, "
					+"Fono1='', Fono2='', Fax='', Celular='', Email='' WHERE id=1"
				);
				// The id is read before the insert and linked to Empresa afterwards, as in the
				// first block.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.diez@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);

				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=1, logoX=12, logoY=14, anchoLogoMax=32, altoLogoMax=32, altoLogoAbajoMax=12, "+
					"lineaEntreDets=0, "+
					"unidadSII='LA FLORIDA', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=1, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=1, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=7,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'Tomas Ficticio Modelo Prueba', 12, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'MARTILLERO PUBLICO, CORRETAJE DE PROPIEDADES', 7, 0, 12, 23, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'CALLE DIEZ 1000, CIUDAD DIEZ', 9, 0, 12, 28, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'Cel: 569 000 00 006', 9, 0, 12, 32, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				}
			// This RUT gets the default types, the layout, the header texts and a mail account,
			// but no Empresa, CodigoActEco or Sucursal update, so those keep their stored values.
			// idEmailFE is not set to NULL first; it is simply replaced at the end of the block.
			if( dbSession.companyRut.equals("76.430.607-4") ) {
				DbHelper.execute(dbSession, "UPDATE Valores SET tipoFacturaPorDefecto=33, tipoNotaCreditoPD=61, tipoNotaDebitoPD=56, tipoGuiaPorDefecto=52");
				// anchoLogoMax is 28 here, and altoLogoAbajoMax is not listed, so it keeps its
				// stored value. colorRecuadroSup takes a different value from the 1 used in most
				// other blocks.
				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=1, logoX=12, logoY=14, anchoLogoMax=28, altoLogoMax=32, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO PONIENTE', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=11, "+
					"interlineadoDetalles=11, "+
					"colorRecuadroSup=255000000, "+
					"colNItem=1, colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=22, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0,"+
					"estiloCabecDet=1,"+
					"recibidoLargo=0, "+
					"soloMayusculas=0, "+
					"obs='', "+
					"porteLetraObs=7,"+
					"porteLetraRef=6,"+
					"montoEnPalF=0,"+
					"montoEnPalG=0,"+
					"signoPesoDet=0,"+
					"mostrarSumaCantF=0,"+
					"mostrarSumaCantG=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				DbHelper.execute(dbSession, "DELETE FROM LineaFijaFE");
				// These header texts start at x 42, where the other blocks use 12.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'EMPRESA ONCE LTDA', 13, 0, 42, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'IMPORTACION Y DISTRIBUCION DE NEUMATICOS', 7, 0, 42, 22, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'Casa Matriz', 8, 0, 42, 26, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'Sucursal', 8, 0, 42, 30, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 5, ': Calle Once 1100, Ciudad Once', 8, 0, 42, 26, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 6, ': Calle Once 1110, Ciudad Once', 8, 0, 42, 30, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 7, 'Fonos: 2-0000 0007, 2-0000 0008', 8, 0, 42, 34, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 8, 'contacto@empresa-once.example - www.empresa-once.example', 8, 0, 42, 38, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 129, 154, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 129, 154, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 129, 154, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 129, 154, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 129, 154, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 129, 154, 15, 1, 0)"
				);
				// In this block the account is added after the layout. Since these two steps only
				// touch CuentaEmail and Empresa, the order relative to the layout does not matter.
				int idCuenta = DbHelper.nextId( dbSession, "CuentaEmail");			
				DbHelper.execute(dbSession, 
					"INSERT INTO CuentaEmail (id, email, password, host, protTransporte, smtps, puerto, confiarSSL, startTLS, hostPop3, puertoPop3, pop3s, hostImap, inactiva) VALUES ("+
					idCuenta+", "+
					"'sistema.once@correo.example', '', 'smtp.gmail.com', 'SMTP', 1, 0, 0, 1, 'pop.gmail.com',0,1,'imap.googlemail.com',0"+
					")"
				);
				DbHelper.execute(dbSession, "UPDATE Empresa SET idEmailFE="+idCuenta);
				}
			// This block uses equalsIgnoreCase where the others use equals. The literal has no
			// letter, so both accept the same text. The content differs too. The PosisImpFE update
			// sets fewer columns and leaves the rest as stored. LineaFijaFE is not emptied. No
			// CuentaEmail row is added, and idEmailFE keeps its current value.
			if( dbSession.companyRut.equalsIgnoreCase("76.022.682-3") ) {
				// The interlineadoCabecera and interlineadoDetalles values are 4 here, against 10
				// or 11 elsewhere. Columns not listed, such as colNItem and estiloCabecDet, keep
				// their stored values.
				DbHelper.execute(dbSession, 
					"UPDATE PosisImpFE SET "+
					"porteX=215, porteY=279, conLogo=1, logoX=93, logoY=36, anchoLogoMax=40, altoLogoMax=32, "+
					"lineaEntreDets=0, "+
					"unidadSII='SANTIAGO CENTRO', "+
					"porteLetraCabecera=8, "+
					"ahorrarLineas=0, "+
					"porteLetraDetalles=8, "+
					"interlineadoCabecera=4, "+
					"interlineadoDetalles=4, "+
					"colorRecuadroSup=255000000, "+
					"colCodigo=1, colValorDesc=0, colPorcDesc=1, colPorcImpAdic=0, "+
					"anchoColCodigo=23, anchoColValorDesc=0, anchoColPorcDesc=0, anchoColPorcImpAdic=0"
				);
				DbHelper.execute(dbSession, "DELETE FROM TextoArribaFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoCabeFE");
				DbHelper.execute(dbSession, "DELETE FROM TextoAdicFE");
				// LineaFijaFE is not emptied in this block, so any fixed lines already stored stay
				// and print with the new texts.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 1, 'Empresa Doce Ltda.',13, 0, 12, 18, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 2, 'IMPORTACION, VENTA, SERVICIO TECNICO BICICLETAS,',8, 0, 12, 22, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 3, 'REPUESTOS Y ACCESORIOS',8, 0, 12, 26, 0, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 4, 'Casa Matriz:',8, 0, 12, 30, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 5, 'CALLE DOCE 1200, Ciudad Doce',8, 0, 36, 30, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 6, 'FONO: (56-2) 2000 00 10 - 2000 00 09',8, 0, 36, 34, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 7, 'Sucursal:',8, 0, 12, 38, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 8, 'CALLE DOCE 1210, Ciudad Doce',8, 0, 36, 38, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 9, 'FONO: (56-2) 2000 00 11',8, 0, 36, 42, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 10, 'E-mail:',8, 0, 12, 46, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 11, 'ventas@empresa-doce.example',8, 0, 36, 46, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoArribaFE (idPosis, nItem, texto, porte, color, x, y, negrita, align) VALUES "+
					"(1, 12, 'www.empresa-doce.example',8, 0, 36, 50, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 1, '', 15, 31, 1, 1, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 2, '', 15, 31, 2, 2, 0)"
					);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 3, '', 15, 31, 3, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 4, '', 15, 31, 4, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 5, '', 15, 31, 5, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 6, '', 15, 31, 7, 6, 0)"
				);
				// The right-column positions are 128 and 153 here, one less than the 129 and 154
				// used in the other blocks.
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 7, '', 128, 153, 9, 2, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 8, '', 128, 153, 11, 5, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 9, '', 128, 153, 12, 4, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 10, '', 128, 153, 13, 3, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 11, '', 128, 153, 14, 6, 0)"
				);
				DbHelper.execute(dbSession, 
					"INSERT INTO TextoCabeFE (idPosis, nItem, etiqueta, xEtiqueta, xContenido, codContenido, nFila, negrita) VALUES "+
					"(1, 12, '', 128, 153, 15, 1, 0)"
				);
				// This inner try covers only the company, activity-code and branch updates of this
				// RUT. A failure here is shown to the user and handled inside the block. The
				// layout and header rows written above stay in place, and the outer catch is never
				// reached from here.
				try {
					// Unlike the other Empresa updates, this one leaves nombreRepLegal, the BE
					// resolution fields and idEmailFE untouched.
					DbHelper.execute(dbSession, 
						"UPDATE Empresa SET"
						+" Rut='76.022.682-3',"
						+" Nombre='Empresa Doce Ltda.',"
						+" Direccion='CALLE DOCE 1200',"
						+" IdComuna=291,"
						+" Fono1='220000009', Fono2='220000010', Fax='', Celular='',"
						+" Giro='IMPORTACION VENTA SERVICIO TECNICO BICICLETAS, REPUESTOS Y ACCESORIOS',"
						+" Email='info@empresa-doce.example',"
						+" fechaResolFE=20140822, nResolFE=80,"
						+" rutRepLegal='10.000.011-1',"
						+" nombreContactoXML='PEDRO FICTICIO MODELO',"
						+" fonoContactoXML='220000011',"
						+" emailContactoXML='CONTACTO@EMPRESA-DOCE.EXAMPLE',"
						+" nombreContactoAcepCom='PEDRO FICTICIO MODELO',"
						+" fonoContactoAcepCom='220000011',"
						+" emailContactoAcepCom='CONTACTO@EMPRESA-DOCE.EXAMPLE'"
					);
					DbHelper.execute(dbSession, "DELETE FROM CodigoActEco");
					DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (523942,'COMERCIO AL POR MENOR DE BICICLETAS Y SUS REPUESTOS')");
					DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (525130,'VENTA AL POR MENOR EN EMPRESAS DE VENTA A DISTANCIA VÍA INTERNET; COMERCIO ELECTRÓNICO')");
					DbHelper.execute(dbSession, "INSERT INTO CodigoActEco (Codigo, Nombre) VALUES (526090,'OTRAS REPARACIONES DE EFECTOS PERSONALES Y ENSERES DOMESTICOS N.C.P.')");
					// Branch 1 gets the same phones and email as the Empresa row above.
					DbHelper.execute(dbSession, 
						"UPDATE Sucursal "
						+"SET Direccion='CALLE DOCE 1200', "
						+"IdComuna=291, "
						+"Fono1='220000009', Fono2='220000010', Fax='', Celular='', Email='info@empresa-doce.example' WHERE id=1"
					);
				} catch( Exception ex ) {
					UtilI.showError(this, ex);
					}
				}
		} catch( Exception ex ) {
			// Any exception from the cleanup loops or from a RUT block ends the method here, and
			// every step after the failing one is skipped. The trace goes only to standard error;
			// the user sees no dialog. The method itself never commits or rolls back, so what
			// stays written after a failure depends on DbHelper.
			ex.printStackTrace();
			}
		}
	}
