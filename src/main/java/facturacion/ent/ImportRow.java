/*
 * One imported row that mixes product data (code, descriptions, brand, category, supplier, price,
 * margin, stock, tax) with document data (rut, razonSocial, tipo, numero, fecha, and net, exempt,
 * IVA and total amounts). normalize() and validate() both go over the same twelve String fields
 * and replace null with an empty string; only normalize() also trims them. Neither method touches
 * the BigDecimal, DateValue or taxInfo fields, so these may stay null after either call.
 */
package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import reutil.DateValue;

public class ImportRow implements Serializable {
    private static final long serialVersionUID = 1L;

    public String alternateDescription;
    public String brandName;
    public String categoryName;
    public String code;
    public int codigoImpAdic;
    public String description;
    public DateValue fecha;
    public int id;
    public int impAdicConCredito;
    public int impAdicSinCredito;
    public long iva;
    public BigDecimal margin;
    /**
     * Plain flag: nothing in this class reads or writes it, so its meaning is set by the code that
     * fills the row.
     */
    public boolean matched;
    public int montoExento;
    public int montoNeto;
    public long montoTotal;
    public long numero;
    public String observation;
    public BigDecimal price;
    public String razonSocial;
    public String rut;
    public String shortName;
    public BigDecimal stock;
    public String subCategoryName;
    public String supplierName;
    /**
     * Exemption, additional taxes and retentions for the row; null unless something assigns it,
     * since neither normalize() nor validate() creates one.
     */
    public InfoImpuestosProducto taxInfo;
    public String taxName;
    public int tipo;

    /**
     * Trims as well as fills, so " A-12 " becomes "A-12" and null becomes "".
     */
    public void normalize() {
        alternateDescription = alternateDescription == null ? "" : alternateDescription.trim();
        brandName = brandName == null ? "" : brandName.trim();
        categoryName = categoryName == null ? "" : categoryName.trim();
        code = code == null ? "" : code.trim();
        description = description == null ? "" : description.trim();
        observation = observation == null ? "" : observation.trim();
        razonSocial = razonSocial == null ? "" : razonSocial.trim();
        rut = rut == null ? "" : rut.trim();
        shortName = shortName == null ? "" : shortName.trim();
        subCategoryName = subCategoryName == null ? "" : subCategoryName.trim();
        supplierName = supplierName == null ? "" : supplierName.trim();
        taxName = taxName == null ? "" : taxName.trim();
    }

    /**
     * Same twelve fields as normalize(), but a non-null value is kept exactly as given,
     * surrounding spaces included.
     */
    public void validate() {
        if (alternateDescription == null) alternateDescription = "";
        if (brandName == null) brandName = "";
        if (categoryName == null) categoryName = "";
        if (code == null) code = "";
        if (description == null) description = "";
        if (observation == null) observation = "";
        if (razonSocial == null) razonSocial = "";
        if (rut == null) rut = "";
        if (shortName == null) shortName = "";
        if (subCategoryName == null) subCategoryName = "";
        if (supplierName == null) supplierName = "";
        if (taxName == null) taxName = "";
    }
}
