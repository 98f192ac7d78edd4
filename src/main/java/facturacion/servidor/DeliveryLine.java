package facturacion.servidor;

import java.math.BigDecimal;
import java.util.Vector;

import reutil.Util;

/**
 * Clase auxiliar para la generacion del reporte "Entrega mercaderia"
 */
class DeliveryLine {
	/** Propiedades */
	public String code;
	public String description;
	/**
	 * Package-visible so addQuantity can append to another line's list.
	 */
	Vector quantities;

	/** Constructor */
	public DeliveryLine() {
		quantities = new Vector();
	}

	/** Retorna el total de la suma de todas las cantidades */
	public BigDecimal total() {
		// An empty list totals zero.
		BigDecimal total = BigDecimal.ZERO;
		for (int i = 0; i < quantities.size(); i++)
			total = total.add((BigDecimal) quantities.get(i));
		return total;
	}

	/** Retorna texto con todas las cantidades separadas por punto y coma y un espacio (vacío si hay una sola) */
	public String formatQuantities() {
		// With exactly one quantity the text is empty because the total already shows it. An empty
		// list also yields "". Otherwise the values are joined by "; ".
		if (quantities.size() == 1)
			return "";
		String texto = "";
		for (int i = 0; i < quantities.size(); i++) {
			if (i > 0)
				texto += "; ";
			texto += Util.format(Util.normalize((BigDecimal) quantities.get(i)));
		}
		return texto;
	}

	/**
	 * Agrega la cantidad a la linea con el mismo codigo y descripcion de la lista; si no existe, crea una nueva linea
	 * con la cantidad
	 */
	public void addQuantity(Vector lineas, String codigo, String descripcion, BigDecimal cantidad) {
		for (int i = 0; i < lineas.size(); i++) {
			DeliveryLine linea = (DeliveryLine) lineas.get(i);
			// Matching ignores case in both code and description, so codes differing only in case
			// merge into one line.
			if (linea.code.equalsIgnoreCase(codigo) && linea.description.equalsIgnoreCase(descripcion)) {
				linea.quantities.add(cantidad);
				return;
			}
		}

		// Creamos la linea si no existia
		DeliveryLine linea = new DeliveryLine();
		linea.code = codigo;
		linea.description = descripcion;
		linea.quantities.add(cantidad);
		lineas.add(linea);
	}
}
