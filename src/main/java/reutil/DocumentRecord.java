/*
 * Carries one company between the config list and the company's own data as public fields,
 * serializable for RMI. Text fields start null, except email, which starts as "". validate, called
 * directly or through prepare, turns every null String into "". It leaves dates, numbers and the
 * branch Vector untouched, so branch can still be null afterwards. containsRut and toString work
 * on rut and name, so they are best used after validate.
 */
package reutil;

import java.io.Serializable;
import java.util.Objects;
import java.util.Vector;

/**
 * A company: the entry of the company list in the config database (rut, name, country, cache,
 * first key) and the company's own data read from its Empresa row (address, resolutions, legal
 * representative, contacts, activity codes). Travels over RMI.
 */
public class DocumentRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    public String rut;
    public String name;
    /** 1 Chile, 2 the other country offered by the company dialog, 0 none. */
    public int country;
    public int cache;
    public String primeraClave;
    public boolean exigirPrimeraClave;

    public String address;
    public int communeId;
    public String phone1;
    public String phone2;
    public String fax;
    public String mobile;
    public String giro;
    public String email = "";
    public int warehouseId;
    /** Date and number of the SII resolution for electronic documents. */
    public DateValue fechaResolucion;
    public long feResolNumber;
    /** Date and number of the SII resolution for electronic boletas. */
    public DateValue beResolDate;
    public long beResolNumber;
    /** RUT and name of the legal representative, who signs and sends to the SII. */
    public String rutEnvia;
    public String repLegalName;
    public String xmlContactName;
    public String xmlContactPhone;
    public String xmlContactEmail;
    public String acepComContactName;
    public String acepComContactPhone;
    public String acepComContactEmail;
    /** Id of the mail account used for electronic exchange; 0 or less when none is set. */
    public int mailConfigId;
    public int ocLyNEnXml;
    public Vector branch;
    /**
     * Starts as an empty Vector, unlike branch, which stays null until something assigns it.
     */
    public Vector activityCodes = new Vector();

    /** True when one of the records in the list has this RUT, ignoring case. */
    public static boolean containsRut(Vector records, String rut) {
        // Linear scan that casts each element, so a list holding anything but DocumentRecord
        // throws ClassCastException. A record whose rut is still null throws NullPointerException,
        // and a null argument simply never matches.
        for (Object o : records) {
            if (((DocumentRecord) o).rut.equalsIgnoreCase(rut)) {
                return true;
            }
        }
        return false;
    }

    /** Replaces null texts by empty ones. */
    public void validate() {
        // Objects.toString(x, "") gives "" for null and the text itself otherwise. Only String
        // fields are covered; fechaResolucion, beResolDate, branch and activityCodes keep whatever
        // they hold.
        rut = Objects.toString(rut, "");
        name = Objects.toString(name, "");
        primeraClave = Objects.toString(primeraClave, "");
        address = Objects.toString(address, "");
        phone1 = Objects.toString(phone1, "");
        phone2 = Objects.toString(phone2, "");
        fax = Objects.toString(fax, "");
        mobile = Objects.toString(mobile, "");
        giro = Objects.toString(giro, "");
        email = Objects.toString(email, "");
        rutEnvia = Objects.toString(rutEnvia, "");
        repLegalName = Objects.toString(repLegalName, "");
        xmlContactName = Objects.toString(xmlContactName, "");
        xmlContactPhone = Objects.toString(xmlContactPhone, "");
        xmlContactEmail = Objects.toString(xmlContactEmail, "");
        acepComContactName = Objects.toString(acepComContactName, "");
        acepComContactPhone = Objects.toString(acepComContactPhone, "");
        acepComContactEmail = Objects.toString(acepComContactEmail, "");
    }

    /**
     * Only runs validate, so calling it twice is harmless and gives the same result.
     */
    public void prepare() {
        validate();
    }

    /** Shown by the company lists. */
    @Override
    public String toString() {
        // For rut "1-9" and name "Norte" this shows "1-9 Norte". Before validate, null fields
        // appear as "null".
        return rut + " " + name;
    }
}
