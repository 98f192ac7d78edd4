/*
 * Plain package-visible holder whose constructor stores its four arguments unchanged; nothing is
 * checked, so the date and the quantity may be null.
 */
package facturacion.servidor;

import java.math.BigDecimal;

import reutil.DateValue;

/**
 * A pending arrival of an import: the quantity of one product that the import document still
 * awaits, and the day it is due to arrive.
 */
class ArriboImportacion
{
	int idDoc;
	DateValue arribo;
	int idArticulo;
	BigDecimal cantidad;

	ArriboImportacion( int idDoc, DateValue arribo, int idArticulo, BigDecimal cantidad )
	{
		this.idDoc = idDoc;
		this.arribo = arribo;
		this.idArticulo = idArticulo;
		this.cantidad = cantidad;
	}
}
