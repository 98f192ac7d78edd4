package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;
import reutil.DateValue;
import reutil.SqlTime;

public class OrdenCompra implements Serializable {
    private static final long serialVersionUID = 1L;

    public BigDecimal amountPaid;
    public DateValue approvalDate;
    public int approved;
    public String approvedBy;
    public String comment;
    public int costCenterId;
    public String createdBy;
    public String currencyIso;
    public int currencyType;
    public DateValue deliveryDate;
    public String deliveryPlace;
    public String deliveryTerms;
    /**
     * Raw Vector that computeTotals casts element by element to DetalleDocumento; any other
     * element type makes it throw ClassCastException.
     */
    public Vector details = new Vector<>();
    public int docId;
    public String fdNotes;
    public int grossAmounts;
    public int immediateDelivery;
    public DateValue issueDate;
    public long number;
    public long operationId;
    public int paidOff;
    public int paymentDays;
    public String paymentNotes;
    public String paymentTerms;
    public String projectCode;
    public String projectName;
    public String quotation;
    public Recipient recipient = new Recipient();
    public DateValue registrationDate;
    public SqlTime registrationTime;
    public Vector relatedDocs = new Vector<>();
    public int requesterId;
    public int revision;
    public int revisionCount;
    public int shippingCondition;
    public int supplierId;
    /**
     * Created with each order, so computeTotals can write into it without a null check; its
     * amounts stay null until that runs.
     */
    public Totals totals = new Totals();
    public int type;
    public int voided;
    public String warehouseCode;
    public int warehouseId;
    public String warehouseName;
    public int withCodeColumn;
    public int withSupplierCodeColumn;

    /**
     * The order's totals from its lines' net totals: product and service lines add, discount
     * lines (type 2) subtract, to the exempt amount or to the net one; VAT is totals.vatRate
     * percent of the net, each additional tax of a line its net total at the tax's rate. Amounts
     * are whole pesos, half up.
     */
    public void computeTotals() {
        BigDecimal net = BigDecimal.ZERO, exempt = BigDecimal.ZERO, additional = BigDecimal.ZERO;
        BigDecimal cien = BigDecimal.valueOf(100);
        for (int i = 0; i < details.size(); i++) {
            DetalleDocumento d = (DetalleDocumento) details.get(i);
            // Uses the net total when present and falls back to precioTotal; a line with neither
            // contributes nothing.
            BigDecimal t = d.precioTotalNEX != null ? d.precioTotalNEX : d.precioTotal;
            if (t == null) continue;
            // Type 2 lines are negated and always kept; any other type that is not a product or
            // service is skipped before taxes are looked at.
            if (d.tipo == 2) t = t.negate();
            else if (!Producto.esProductoOServicio(d.tipo)) continue;
            // Exempt lines feed only exempt and bear no VAT or additional tax, even if they list
            // taxes.
            if (d.infoImpuestos.exento == 1) {
                exempt = exempt.add(t);
                continue;
            }
            net = net.add(t);
            for (int j = 0; j < d.infoImpuestos.impuestos.size(); j++) {
                BigDecimal pct = ((ImpuestoDetalle) d.infoImpuestos.impuestos.get(j)).porcentaje;
                // Each tax is kept at six decimals and rounded only once, in the sum. Example: a
                // 1000 line with a 10 percent tax adds 100.000000, and a type 2 line of 100 with
                // the same tax subtracts 10.
                if (pct != null) additional = additional.add(t.multiply(pct).divide(cien, 6, RoundingMode.HALF_UP));
            }
        }
        // A null rate counts as zero, so VAT comes out as zero instead of failing.
        BigDecimal rate = totals.vatRate == null ? BigDecimal.ZERO : totals.vatRate;
        totals.net = net.setScale(0, RoundingMode.HALF_UP);
        totals.exempt = exempt.setScale(0, RoundingMode.HALF_UP);
        // VAT is taken from the already rounded net. Example: net 900.4 rounds to 900, and 19
        // percent of it gives 171.
        totals.vat = totals.net.multiply(rate).divide(cien, 0, RoundingMode.HALF_UP);
        totals.additionalTax = additional.setScale(0, RoundingMode.HALF_UP);
        // The total is the sum of the four rounded parts; discount and surcharge are neither read
        // nor written. Example: net 900, exempt 500, VAT 171 and additional 90 give 1661.
        totals.total = totals.net.add(totals.exempt).add(totals.vat).add(totals.additionalTax);
    }

    /**
     * Returns the live Vector, so changes made through it alter the order.
     */
    public Vector getDetails() {
        return details;
    }

    /** The order's key: its document id, number, type and supplier. */
    public DocumentRef getRef() {
        // Builds a new DocumentRef on each call; idProveedor is set afterwards because the
        // constructor takes only id, number and type.
        DocumentRef r = new DocumentRef(docId, number, type);
        r.idProveedor = supplierId;
        return r;
    }

    public DocumentRef toDocument() {
        return getRef();
    }

    /**
     * Only the order's own texts are defaulted; the Recipient fields are left as they are.
     */
    public void validate() {
        if (approvedBy == null) approvedBy = "";
        if (comment == null) comment = "";
        if (currencyIso == null) currencyIso = "";
        if (deliveryPlace == null) deliveryPlace = "";
        if (deliveryTerms == null) deliveryTerms = "";
        if (fdNotes == null) fdNotes = "";
        if (paymentNotes == null) paymentNotes = "";
        if (paymentTerms == null) paymentTerms = "";
        if (projectCode == null) projectCode = "";
        if (projectName == null) projectName = "";
        if (quotation == null) quotation = "";
        if (warehouseCode == null) warehouseCode = "";
        if (warehouseName == null) warehouseName = "";
    }


    /** The recipient part of the record. */
    public static class Recipient implements Serializable {
        private static final long serialVersionUID = 1L;
        public String address;
        public String city;
        public String commune;
        public String contact;
        public String contactEmail;
        public String contactPhone;
        public String country;
        public String department;
        public String fax;
        public String name;
        public String phone;
        public String rut;
    }

    /** The totals part of the record. */
    public static class Totals implements Serializable {
        private static final long serialVersionUID = 1L;
        public BigDecimal additionalTax;
        public BigDecimal discount;
        public BigDecimal exempt;
        public BigDecimal net;
        public BigDecimal surcharge;
        public BigDecimal total;
        public BigDecimal vat;
        public BigDecimal vatRate;
    }
}
