package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;
import reutil.DateValue;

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
    public Vector details = new Vector<>();
    public int docId;
    public String fdNotes;
    public int grossAmounts;
    public int idProveedor;
    public int immediateDelivery;
    public DateValue issueDate;
    public long number;
    public long numero;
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
    public DateValue registrationTime;
    public Vector relatedDocs = new Vector<>();
    public int requesterId;
    public int revision;
    public int revisionCount;
    public int shippingCondition;
    public int supplierId;
    public int tipo;
    public Totals totals = new Totals();
    public int type;
    public int voided;
    public String warehouseCode;
    public int warehouseId;
    public String warehouseName;
    public int withCodeColumn;
    public int withSupplierCodeColumn;

    public void computeTotals() {
        // TODO
    }

    public Vector getDetails() {
        return details;
    }

    /** The order's key: its document id, number, type and supplier. */
    public DocumentRef getRef() {
        DocumentRef r = new DocumentRef(docId, numero, tipo);
        r.idProveedor = idProveedor;
        return r;
    }

    public DocumentRef toDocument() {
        return getRef();
    }

    public void validate() {
        if (approvedBy == null) approvedBy = "";
        if (comment == null) comment = "";
        if (createdBy == null) createdBy = "";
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
        public Vector address;
        public String city;
        public String commune;
        public String contact;
        public String contactEmail;
        public String contactPhone;
        public int country;
        public String department;
        public String fax;
        public String name;
        public String phone;
        public String rut;
    }

    /** The totals part of the record. */
    public static class Totals implements Serializable {
        private static final long serialVersionUID = 1L;
        public String additionalTax;
        public String discount;
        public String exempt;
        public long net;
        public String surcharge;
        public long total;
        public String vat;
        public String vatRate;
    }
}
