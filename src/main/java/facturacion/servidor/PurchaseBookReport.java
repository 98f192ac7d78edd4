/*
 * Builds the purchase book report as a DataTable of document rows with a per-type totals table
 * attached. A book whose estado is 2 or 4 is rendered from its stored archive bytes, parsed by
 * EnvioLibro, and the supplier, branch, date range and modo arguments play no part there.
 * Otherwise rows come from a UNION ALL over FacturaC, NotaCC, NotaDC and DocEspC joined to
 * Proveedor and DTC, filtered and then ordered by modo. The rows are then reshaped column by
 * column while each one is folded into a DocumentTypeTotals for its type. Every later column index
 * depends on the positions fixed by the SELECT lists.
 */
package facturacion.servidor;

import java.util.Vector;

import facturacion.ent.DocumentType;
import facturacion.ent.DocumentTypeTotals;
import facturacion.ent.SalesBook;
import reutil.CodeValidator;
import reutil.DataTable;
import reutil.DateRange;
import reutil.DateUtil;
import reutil.DateValue;
import reutil.DbSession;

public class PurchaseBookReport
{
	public static DataTable buildPurchaseBook(DbSession dbs, int modo, int idProveedor, DateRange rangoEmision, int idLibro, int idSucursal, boolean incluirPRopocion) throws Exception {
		DataTable dt = new DataTable("LIBRO DE COMPRAS");
		SalesBook lib = LibroCompraDb.loadBook(dbs, idLibro);
		// Books in status 2 or 4 are built from their stored content instead of the documents
		if (lib.estado == 2 || lib.estado == 4) {
			if (idLibro != -1) {
				dt.addHeaderInfo("Libro", lib.getDescription());
			}
			
			final byte[] bytes = ArchiveStore.loadLibroCompra(dbs, idLibro);
			final EnvioLibro libro = new EnvioLibro(dbs, bytes, true);
			// Rows are the parsed details of the stored book, cast to DocumentoTributario; column
			// 0 first holds the raw type code.
			for (int i = 0; i < libro.details.size(); i++) {
				DocumentoTributario dc = (DocumentoTributario) libro.details.get(i);
				dt.addRow(new Object[] {
						dc.tipoDocumento, 
						dc.fechaDocumento, 
						dc.numeroDocumento, 
						dc.razonSocial, 
						dc.rutDocumento,
						dc.montoExento, 
						dc.montoNeto,
						dc.montoIva,
						dc.otrosImpuestosTotal,
						dc.montoTotal,
						dc.ivaNoRetenido,
						dc.ivaNoRecuperableTotal,
						dc.montoSinCredito,

						dc.montoActivoFijo,
						dc.ivaActivoFijo,
						dc.tabacoPuros,
						dc.tabacoCigarrillos,
						dc.tabacoElaborado,
						dc.impuestoVehiculo,
						});
				
				// Column 10 holds ivaNoRetenido; for types without IVA no retenido it is blanked
				// so it shows empty rather than a number.
				if (!DocumentType.hasIvaNoRetenido(dc.tipoDocumento)) {
					dt.setValue(dt.getRowCount()-1,10,(Object)"");
				}
			}
			// The numeric type is copied to hidden column tipo before column 0 is overwritten with
			// the type name, so the code is still available.
			dt.copyToHidden(0,"tipo");
			for (int i = 0; i < dt.getRowCount(); i++) {
				dt.setValue(i,0,(Object)DocumentType.getName(dt.getHiddenInteger(i,"tipo")));
			}
			
			// Totals come from the parsed book rather than being recomputed from the rows; types
			// without data are skipped.
			Vector<DocumentTypeTotals> tots = libro.totals;
			
			DataTable dtTot = new DataTable();
			for (int i = 0; i < tots.size(); i++)
			{
				DocumentTypeTotals dtt = tots.get(i);
				if (dtt.hasData())
				{
					dtTot.addRow( new Object[] {
							DocumentType.getName(dtt.tipo),
							dtt.cantidad,
							dtt.nulas,
							dtt.exento, 
							dtt.neto, 
							dtt.iva, 
							dtt.impAdicional, 
							dtt.total, 
							dtt.ivaNoRetenido, 
							dtt.ivaNoRec, 
							dtt.impSinCredito,
							dtt.netoActivoFijo, 
							dtt.ivaActivoFijo, 
							dtt.tabPuros, 
							dtt.tabCigarrillos, 
							dtt.tabElaborado, 
							dtt.impVehiculo, 
					});
					if (!DocumentType.hasIvaNoRetenido(dtt.tipo)) {
						dtTot.setValue(dtTot.getRowCount()-1,8,(Object)"");
					}
				}
			}
			
			// The suma row is computed before it is appended, so each sum covers only the per-type
			// rows above it.
			dtTot.addRow( new Object[] {
					"suma=",
					dtTot.sumColumn(1),
					dtTot.sumColumn(2),
					dtTot.sumColumn(3),
					dtTot.sumColumn(4),
					dtTot.sumColumn(5),
					dtTot.sumColumn(6),
					dtTot.sumColumn(7),
					dtTot.sumColumn(8),
					dtTot.sumColumn(9),
					dtTot.sumColumn(10),
					dtTot.sumColumn(11),
					dtTot.sumColumn(12),
					dtTot.sumColumn(13),
					dtTot.sumColumn(14),
					dtTot.sumColumn(15),
					dtTot.sumColumn(16),
			});
			
			dtTot.setColumnNames( new String[] {
					"Tpo Doc",
					"Cuantas",
					"FC nulas",
					"Exento",
					"Neto",
					"IVA rec",
					"+Imp(cc)",
					"Total",
					"IVA no ret",
					"IVA no rec",
					
					"+Imp(sc)",
					"Neto Act.Fijo",
					"IVA Act.Fijo",
					"Tab.Puros",
					"Tab.Cigarrillos",
					"Tab.Elaborado",
					"Imp.Vehículo",
			});
			
			dtTot.setNumberColumns(new int[] {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16});
			dtTot.addSpacer(3, " ");
			dtTot.addSpacer(3, " ");
			
			dt.attachTable(dtTot);
			
			dt.setColumnNames(
					new String[] { "Tipo", "Fecha", "Número", "Proveedor", "RUT",  
							"Exento", "Neto", "IVA rec", 
							
							"+Imp(cc)", "Monto", 
							"IVA no ret", "IVA no rec", "+Imp(sc)",
							"Neto Act.Fijo", "IVA Act.Fijo", "Tab.Puros", "Tab.Cigarrillos", "Tab.Elaborado", "Imp.Vehículo"
					}
					);
			dt.setNumberColumns(new int[] {2,5,6,7,8,9,10,11,12,13,14,15,16,17,18});
			
			return dt;
		}

		// Each filter appends an AND clause and a matching header entry; -1 for an id or null for
		// the range means no filter on it.
		String searchCriteria = "";
		boolean bHasDepartment = (idSucursal != -1);

		if (bHasDepartment) {
			searchCriteria += "AND a.idSucursal=" + idSucursal + " ";
			dt.addHeaderInfo("Sucursal", SucursalDao.loadNombreSucursal(dbs, idSucursal));
		}
		if (idProveedor != -1) {
			searchCriteria += "AND a.IdProveedor=" + idProveedor + " ";
			dt.addHeaderInfo("Proveedor", ProveedorDao.queryNombre(dbs, idProveedor));
		}
		if (rangoEmision != null) {
			searchCriteria += "AND a.FechaEmision>='" + DateUtil.toSqlDate(rangoEmision.start) + "' ";
			searchCriteria += "AND a.FechaEmision<='" + DateUtil.toSqlDate(rangoEmision.end) + "' ";
			dt.addHeaderInfo("Período", rangoEmision.toString());
		}
		if (idLibro != -1) {
			searchCriteria += "AND a.idLibro=" + idLibro + " ";
			dt.addHeaderInfo("Libro", LibroCompraDb.getBookLabel(dbs, idLibro));
		}
		
		// For book id 1 with incluirPRopocion, a further lower bound on emission date is added,
		// five months before a DateValue whose day is set to 1.
		if (idLibro == 1 && incluirPRopocion) {
			DateValue d = new DateValue();
			d.day = 1;
			DateValue d2 = DateUtil.addMonths(d,-5);
			searchCriteria += "AND a.fechaEmision>=" + d2.toSqlValue() + " ";
		}
		
		String sc1 = searchCriteria;
		String sc2 = searchCriteria;
		String sc3 = searchCriteria;

		// Each SELECT lists the same 28 columns in the same order so UNION ALL can stack them;
		// ORDEN is 1 to 4 by source table, and the three '' literals fill the slots later named
		// Código CC, Nombre CC and IVA no ret.
		String q1 = "SELECT a.idDoc, c.nOrdenLibro AS C_CORR, a.Tipo AS A_TIPO, 1 AS ORDEN, " 
			+ "a.IdProveedor, a.FechaEmision AS Fecha, a.numero AS A_NUMERO, b.nombre AS Proveedor, b.Rut, a.Descripcion, "
			+ "0, 0, a.Exento, a.Neto, a.Iva, a.ImpAdicCC, a.Monto, '', '', '', a.ivaNoRec, a.impAdic-a.impAdicCC, a.netoActivoFijo, a.ivaActivoFijo, "
			+ "a.tabPuros, a.tabCigarrillos, a.tabElaborado, a.impVehiculo "
			+ "FROM FacturaC a, Proveedor b, DTC c WHERE a.IdProveedor=b.Id AND a.idDoc=c.id "
			+ sc1;
		// NotaCC negates every amount, so its rows enter the totals and the suma row as negatives.
		String q2 = "SELECT a.idDoc, c.nOrdenLibro AS C_CORR, a.Tipo AS A_TIPO, 2 AS ORDEN, " 
			+ "a.IdProveedor, a.FechaEmision AS Fecha, "
			+ "a.numero AS A_NUMERO, b.nombre AS Proveedor, b.Rut, '', "
			+ "-a.RecargoNEX, -a.DescuentoNEX, -a.Exento, -a.Neto, -a.Iva, -a.ImpAdicCC, -a.Monto, '', '', '', -a.ivaNoRec, -(a.impAdic-a.impAdicCC), -a.netoActivoFijo, -a.ivaActivoFijo, "
			+ "-a.tabPuros, -a.tabCigarrillos, -a.tabElaborado, -a.impVehiculo "
			+ "FROM NotaCC a, Proveedor b, DTC c WHERE a.IdProveedor=b.Id AND a.idDoc=c.id "
			+ sc2;
		// In the slot where FacturaC reports ImpAdicCC, NotaDC and DocEspC report ImpAdic.
		String q3 = "SELECT a.idDoc, c.nOrdenLibro AS C_CORR, a.Tipo AS A_TIPO, 3 AS ORDEN, " 
			+ "a.IdProveedor, a.FechaEmision AS Fecha, "
			+ "a.numero AS A_NUMERO, b.nombre AS Proveedor, b.Rut, '', "
			+ "a.RecargoNEX, a.DescuentoNEX, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.Monto, '', '', '', a.ivaNoRec, a.impAdic-a.impAdicCC, a.netoActivoFijo, a.ivaActivoFijo, "
			+ "a.tabPuros, a.tabCigarrillos, a.tabElaborado, a.impVehiculo "
			+ "FROM NotaDC a, Proveedor b, DTC c WHERE a.IdProveedor=b.Id AND a.idDoc=c.id "
			+ sc3;

		String q4 = "SELECT a.idDoc, c.nOrdenLibro AS C_CORR, a.Tipo AS A_TIPO, 4 AS ORDEN, " 
			+ "a.IdProveedor, a.FechaEmision AS Fecha, "
			+ "a.numero AS A_NUMERO, b.nombre AS Proveedor, b.Rut, '', "
			+ "0, 0, a.Exento, a.Neto, a.Iva, a.ImpAdic, a.Monto, '', '', '', a.ivaNoRec, a.impAdic-a.impAdicCC, a.netoActivoFijo, a.ivaActivoFijo, "
			+ "a.tabPuros, a.tabCigarrillos, a.tabElaborado, a.impVehiculo "
			+ "FROM DocEspC a, Proveedor b, DTC c WHERE a.IdProveedor=b.Id AND a.idDoc=c.id "
			+ sc3;
		
		String q = q1 + "UNION ALL " + q2 + "UNION ALL " + q3 + "UNION ALL " + q4;
		// modo 0 groups by source table and then type, modo 1 by emission date, and modo 2 by
		// C_CORR; any other value leaves the union with no ORDER BY.
		if (modo == 0) { //Orden de tipo documento
			q += "ORDER BY ORDEN, A_TIPO, Fecha, Proveedor, A_NUMERO ";
		}
		else
			if (modo == 1) { //Orden de fecha de emision
				q += "ORDER BY Fecha, ORDEN, A_TIPO, Proveedor ";
			}		
			else
				if (modo == 2) { //Orden de contabilizacion
					q += "ORDER BY C_CORR, Fecha ";
				}
		
		dt.loadQuery(dbs, q);

		// Later indices assume setKeyColumn takes its column out of view: IdProveedor goes first,
		// A_TIPO is copied to hidden tipo while still at 2, idDoc goes next, and removeColumn(2)
		// drops ORDEN, leaving C_CORR at 0, the type at 1 and Fecha at 2.
		dt.setKeyColumn(4, "IdProveedor");
		dt.copyToHidden(2, "tipo");
		dt.setKeyColumn(0, "idDoc");
		dt.removeColumn(2);
		dt.replaceValue(0, "1000000", "");

		// Ten accumulators, one per purchase book type, looked up below by each row's hidden tipo.
		Vector<DocumentTypeTotals> tots = new Vector<DocumentTypeTotals>();
		tots.add(new DocumentTypeTotals(DocumentType.PURCHASE_BOOK_TYPE_1));
		tots.add(new DocumentTypeTotals(DocumentType.PURCHASE_BOOK_TYPE_2));
		tots.add(new DocumentTypeTotals(DocumentType.PURCHASE_BOOK_TYPE_3));
		tots.add(new DocumentTypeTotals(DocumentType.PURCHASE_BOOK_TYPE_4));
		tots.add(new DocumentTypeTotals(DocumentType.PURCHASE_BOOK_TYPE_5));
		
		tots.add(new DocumentTypeTotals(DocumentType.PURCHASE_BOOK_TYPE_6));
		
		tots.add(new DocumentTypeTotals(DocumentType.PURCHASE_BOOK_TYPE_7));
		tots.add(new DocumentTypeTotals(DocumentType.PURCHASE_BOOK_TYPE_8));
		tots.add(new DocumentTypeTotals(DocumentType.PURCHASE_BOOK_TYPE_9));
		tots.add(new DocumentTypeTotals(DocumentType.PURCHASE_BOOK_TYPE_10));

		// Documents issued more than two months before the book period
		DateValue deadLine = new DateValue();
		deadLine.day = 1;
		// anomes packs the year and month as year*100+month; for month 3, the deadline becomes day
		// 1 of month 1 of the same year.
		deadLine.year = lib.anomes / 100;
		deadLine.mes = lib.anomes % 100;
		deadLine = DateUtil.addMonths(deadLine,-2);
		
		for (int i = 0; i < dt.getRowCount(); i++)
		{
			int t = dt.getHiddenInteger( i, "tipo" );
			dt.setValue( i, 1, (Object) DocumentType.getName(t) );
			DateValue date = dt.getDate( i, 2 );
			
			// Columns read: 11 Iva into exenta, 12 ImpAdicCC into neta, 17 ivaNoRec into
			// impAdicSinCC, 18 impAdic-impAdicCC into ivaNoRecuperable, and 19 to 24 the
			// fixed-asset and tobacco and vehicle amounts.
			long exenta = dt.getLong( i, 11 );
			long neta = dt.getLong( i, 12 );

			long impAdicSinCC = dt.getLong( i, 17 );

			long ivaNoRecuperable = dt.getLong( i, 18 );
			long activoFijoNeto = dt.getLong( i, 19 );
			long activoFijoIva = dt.getLong( i, 20 );
			
			long tab_puros = dt.getLong( i, 21 );
			long tab_cigarrillos = dt.getLong( i, 22 );
			long tab_elaborado = dt.getLong( i, 23 );
			long imp_vehiculo = dt.getLong( i, 24 );

			// For a document before the deadline, its Iva moves into the ivaNoRec column and is
			// zeroed in the row; ImpAdicCC is added to the +Imp(sc) amount and the fixed-asset
			// amounts are zeroed only in the totals, since row columns 12, 18, 19 and 20 keep
			// their values.
			if (date.compareTo(deadLine) < 0 && date.year != 10000) {
				impAdicSinCC = exenta;
				exenta = 0;
				ivaNoRecuperable += neta;
				neta = 0;
				
				dt.setValue(i, 11, 0);
				dt.setValue(i, 17, impAdicSinCC);
				
				activoFijoNeto = 0;
				activoFijoIva = 0;
			}
			else if (impAdicSinCC > 0 && exenta > 0) {
				exenta -= impAdicSinCC;
				if (exenta < 0) {
					exenta = 0;
				}
				dt.setValue(i, 11, exenta);
			}

			DocumentTypeTotals dtt = DocumentTypeTotals.find(tots, t);

			dtt.cantidad++;
			// Exento and Neto come straight from columns 9 and 10 and Monto from column 13, while
			// Iva and ImpAdicCC come from the adjusted locals.
			dtt.exento += dt.getLong( i, 9 );
			dtt.neto += dt.getLong( i, 10 );
			dtt.iva += exenta;
			dtt.impAdicional += neta;
			dtt.impSinCredito += ivaNoRecuperable;
			dtt.total += dt.getLong( i, 13 );

			// Column 16 is added to ivaNoRetenido only when CodeValidator.isAtLeast accepts its
			// integer text against 1.
			if (CodeValidator.isAtLeast(""+dt.getIntegerValue(i, 16) , 1L)) {
				dtt.ivaNoRetenido += dt.getLong( i, 16 );
			}

			dtt.ivaNoRec += impAdicSinCC;

			dtt.netoActivoFijo += activoFijoNeto;
			dtt.ivaActivoFijo += activoFijoIva;
			dtt.tabPuros += tab_puros;
			dtt.tabCigarrillos += tab_cigarrillos;
			dtt.tabElaborado += tab_elaborado;
			dtt.impVehiculo += imp_vehiculo;
		}
		
		DataTable dtTot = new DataTable();
		for (int i = 0; i < tots.size(); i++)
		{
			DocumentTypeTotals dtt = tots.get(i);
			if (dtt.hasData()) {
				// Types without IVA no retenido get an empty cell in column 8 in place of their
				// ivaNoRetenido total.
				if (DocumentType.hasIvaNoRetenido(dtt.tipo)) {
					dtTot.addRow(
							new Object[] {
									DocumentType.getName(dtt.tipo),
									dtt.cantidad,
									dtt.nulas,
									dtt.exento, 
									dtt.neto, 
									dtt.iva, 
									dtt.impAdicional, 
									dtt.total, 
									dtt.ivaNoRetenido, 
									dtt.ivaNoRec, 
									dtt.impSinCredito,
									dtt.netoActivoFijo, 
									dtt.ivaActivoFijo, 
									dtt.tabPuros, 
									dtt.tabCigarrillos, 
									dtt.tabElaborado, 
									dtt.impVehiculo, 
							});
				}
				else {
					dtTot.addRow( new Object[] {
							DocumentType.getName(dtt.tipo),
							dtt.cantidad,
							dtt.nulas,
							dtt.exento, 
							dtt.neto, 
							dtt.iva, 
							dtt.impAdicional, 
							dtt.total, 
							"", 
							dtt.ivaNoRec, 
							dtt.impSinCredito,
							dtt.netoActivoFijo, 
							dtt.ivaActivoFijo, 
							dtt.tabPuros, 
							dtt.tabCigarrillos, 
							dtt.tabElaborado, 
							dtt.impVehiculo, 
					});
				}
			}
		}

		dtTot.addRow( new Object[] {
				"suma=",
				dtTot.sumColumn(1),
				dtTot.sumColumn(2),
				dtTot.sumColumn(3),
				dtTot.sumColumn(4),
				dtTot.sumColumn(5),
				dtTot.sumColumn(6),
				dtTot.sumColumn(7),
				dtTot.sumColumn(8),
				dtTot.sumColumn(9),
				dtTot.sumColumn(10),
				dtTot.sumColumn(11),
				dtTot.sumColumn(12),
				dtTot.sumColumn(13),
				dtTot.sumColumn(14),
				dtTot.sumColumn(15),
				dtTot.sumColumn(16),
		});

		dtTot.setColumnNames( new String[] {
				"Tpo Doc",
				"Cuantas",
				"FC nulas",
				"Exento",
				"Neto",
				"IVA rec",
				"+Imp(cc)",
				"Total",
				"IVA no ret",
				"IVA no rec",

				"+Imp(sc)",
				"Neto Act.Fijo",
				"IVA Act.Fijo",
				"Tab.Puros",
				"Tab.Cigarrillos",
				"Tab.Elaborado",
				"Imp.Vehículo",
		});
		
		
		dtTot.setNumberColumns(new int[] {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16});
		dtTot.addSpacer(3," ");
		dtTot.addSpacer(3," ");
		
		dt.attachTable(dtTot);
		// Removal runs from the highest index down so each index still points at its column: 8
		// DescuentoNEX, 7 RecargoNEX, 6 Descripcion.
		dt.removeColumn(8);
		dt.removeColumn(7);
		dt.removeColumn(6);
		
		dt.setColumnNames(
				new String[] { "Corr", "Tipo", "Fecha", "Número", "Proveedor", "RUT",  
						"Exento", "Neto", "IVA rec", 
						
						"+Imp(cc)", "Monto", "Código CC", "Nombre CC", 
						"IVA no ret", "IVA no rec", "+Imp(sc)",
						"Neto Act.Fijo", "IVA Act.Fijo", "Tab.Puros", "Tab.Cigarrillos", "Tab.Elaborado", "Imp.Vehículo"
				}
				);
		dt.setNumberColumns(new int[] {3,6,7,8,9,10, 13,14,15,16,17,18,19,20,21});
		// After the removals, 12 is Nombre CC, 11 is Código CC and 0 is Corr; hiding them leaves
		// Tipo as the first shown column.
		dt.setColumnHidden(12,true);
		dt.setColumnHidden(11,true);
		dt.setColumnHidden(0,true);
		
		return dt;
	}
}
