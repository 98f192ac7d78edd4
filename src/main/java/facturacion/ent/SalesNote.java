package facturacion.ent;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;
import reutil.AppException;
import reutil.DateValue;
import reutil.SqlTime;

public class SalesNote implements Serializable {
    /**
     * Divisor for every percentage here, so a rate of 19 means 19%.
     */
    private static final BigDecimal CIEN = new BigDecimal(100);
    public static final int COMPLETED = 1;
    public static final int ESTADO_PENDIENTE = 0;
    /**
     * PENDING and ESTADO_PENDIENTE share the value 0, so both are named "Pendiente".
     */
    public static final int PENDING = 0;

    public int adjusterId;
    public DateValue approvalDate;
    public int approvalState;
    public SqlTime approvalTime;
    public String approverId;
    public String approverNotes;
    public String attention;
    public int branchId;
    public int cancelada;
    public int checkOnDelivery;
    public String claimNumber;
    public TaxDocument.Party clientBranch = new TaxDocument.Party();
    public int clientId;
    public String comment;
    public int costCenterId;
    public String creatorId;
    public int currencyType;
    public int dataVerified;
    public String deliveryCondition;
    public DateValue deliveryDate;
    public String deliveryPlace;
    public int deliveryPlaceId;
    public Vector details = new Vector();
    public String dispatchTo;
    public int docId;
    /**
     * When set to 1, line amounts include VAT, and recalculateTotals takes the VAT out before
     * adding them to net.
     */
    public int grossAmounts;
    public int immediateDelivery;
    public DateValue issueDate;
    public String licensePlate;
    public BigDecimal montoPagado;
    public String notesForApprover;
    public long number;
    public String observations;
    public int operationId;
    public int orderDocType;
    public String partsShipment;
    public String paymentCondition;
    public int paymentDays;
    public int paymentForm;
    public String paymentMedium;
    public String paymentTermsCode;
    public String paymentTermsDescription;
    public String pickupName;
    public String pickupRut;
    public String purchaseOrder;
    public DateValue purchaseOrderArrivalDate;
    public SqlTime purchaseOrderArrivalTime;
    public DateValue purchaseOrderDate;
    public String quotation;
    public DateValue registrationDate;
    public SqlTime registrationTime;
    public Vector relatedDocs = new Vector();
    public int sellerId;
    public int specialStateId;
    public int state;
    public TaxDocument.Totals totals = new TaxDocument.Totals();
    public TaxDocument.Transport transport = new TaxDocument.Transport();
    public int type;
    public int voided;

    /** The name of a billing state: pending or completed. */
    public static String billingStateName(int estado) {
        // Any value other than 0 or 1 gives empty text.
        return estado == COMPLETED ? "Facturada" : estado == PENDING ? "Pendiente" : "";
    }

    public void cargarDetalles() {
        recalculateDetails();
    }

    /** The line with this 1-based item number, or null. */
    public DetalleDocumento detail(int item) {
        // item is 1-based, matching the nItem that recalculateDetails assigns; 0 or a number past
        // the end gives null.
        return item >= 1 && item <= details.size() ? (DetalleDocumento) details.get(item - 1) : null;
    }

    public Vector getItems() {
        // Returns the live Vector, so edits made through it change the note without renumbering
        // the lines.
        return details;
    }

    /** The lines that carry a product. */
    public Vector getProductItems() {
        Vector v = new Vector();
        for (int i = 0; i < details.size(); i++) {
            if (((DetalleDocumento) details.get(i)).idProducto != 0) {
                v.add(details.get(i));
            }
        }
        return v;
    }

    /** Whether any line is already matched against purchases or sales. */
    public boolean isSquared() {
        for (int i = 0; i < details.size(); i++) {
            if (((DetalleDocumento) details.get(i)).cuadresNotaVenta.size() > 0) {
                return true;
            }
        }
        return false;
    }

    public static String nombreEstado(int estado) {
        return billingStateName(estado);
    }

    /** The ids of the products on the lines, each once; ids up to minId are left out. */
    public Vector productIds(int minId) {
        Vector v = new Vector();
        for (int i = 0; i < details.size(); i++) {
            // Autoboxing gives Integer objects, and contains compares them by value, so duplicates
            // are skipped; lines with products 7, 3, 7 and a minId of 0 give [7, 3].
            Integer id = ((DetalleDocumento) details.get(i)).idProducto;
            if (id > minId && !v.contains(id)) {
                v.add(id);
            }
        }
        return v;
    }

    /** Puts the lines under the note's number and type, numbers them from 1 in their order and recomputes each line total. */
    public void recalculateDetails() {
        for (int i = 0; i < details.size(); i++) {
            DetalleDocumento d = (DetalleDocumento) details.get(i);
            d.nDoc = number;
            d.tipoDoc = type;
            d.nItem = i + 1;
            // A null quantity or price makes the line total 0 rather than failing.
            BigDecimal t = d.cantidad == null || d.precio == null ? BigDecimal.ZERO : d.cantidad.multiply(d.precio);
            if (d.porcDescuento != null && d.porcDescuento.signum() != 0) {
                // Quantity 3, price 1000 and a 10% discount give 3000 - 3000*10/100 = 2700; the
                // discount is kept at six decimals until the line is rounded to whole units below.
                t = t.subtract(t.multiply(d.porcDescuento).divide(CIEN, 6, RoundingMode.HALF_UP));
            }
            d.precioTotal = t.setScale(0, RoundingMode.HALF_UP);
        }
    }

    /**
     * The totals from the lines: exempt lines add to exempt, the others to net (gross lines are
     * brought to net with the VAT rate); VAT and each additional tax at their rates, whole pesos.
     */
    public void recalculateTotals() {
        recalculateDetails();
        BigDecimal neto = BigDecimal.ZERO;
        BigDecimal exento = BigDecimal.ZERO;
        BigDecimal adic = BigDecimal.ZERO;
        // A null ivaPercent counts as 0, so VAT is then 0 and gross amounts are not reduced.
        BigDecimal porcIva = totals.ivaPercent == null ? BigDecimal.ZERO : totals.ivaPercent;
        for (int i = 0; i < details.size(); i++) {
            DetalleDocumento d = (DetalleDocumento) details.get(i);
            BigDecimal t = d.precioTotal;
            if (d.infoImpuestos.exento == 1) {
                exento = exento.add(t);
                continue;
            }
            if (grossAmounts == 1) {
                // At 19%, a gross 1190 becomes 1190*100/119 = 1000, and additional taxes are then
                // charged on that net figure.
                t = t.multiply(CIEN).divide(CIEN.add(porcIva), 6, RoundingMode.HALF_UP);
            }
            neto = neto.add(t);
            for (int j = 0; j < d.infoImpuestos.impuestos.size(); j++) {
                BigDecimal pct = ((ImpuestoDetalle) d.infoImpuestos.impuestos.get(j)).porcentaje;
                if (pct != null) {
                    adic = adic.add(t.multiply(pct).divide(CIEN, 6, RoundingMode.HALF_UP));
                }
            }
        }
        totals.net = neto.setScale(0, RoundingMode.HALF_UP);
        totals.exempt = exento.setScale(0, RoundingMode.HALF_UP);
        // VAT comes from the rounded net total, not from each line, so per-line rounding
        // differences do not add up; a net of 1000 at 19 gives 190.
        totals.iva = totals.net.multiply(porcIva).divide(CIEN, 0, RoundingMode.HALF_UP);
        totals.additionalTax = adic.setScale(0, RoundingMode.HALF_UP);
        totals.total = totals.net.add(totals.exempt).add(totals.iva).add(totals.additionalTax);
    }

    public void removeDetail(int indice) {
        // indice is 0-based, unlike the 1-based item of detail; the lines after it move up and are
        // renumbered.
        details.remove(indice);
        recalculateDetails();
    }

    public static String stateName(int estado) {
        return billingStateName(estado);
    }

    /** The note's key for the deleted-documents backup. */
    public DocumentRef toBackup() {
        return toDocRef();
    }

    /** The note's key: id, number, type, date and client. */
    public DocumentRef toDocRef() {
        DocumentRef r = new DocumentRef(number, type, issueDate, clientId, -1);
        r.idDoc = docId;
        return r;
    }

    public void validate() throws AppException {
    }
}
