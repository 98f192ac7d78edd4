/*
 * Finds a company's open connector by RUT through DbHelper, using a session that carries only the
 * RUT, and reads its section count from the connector's read-write lock.
 */
package reutil;

/**
 * The load of a company's database as the server window's "Carga" column shows it: the sections
 * (reads, transactions, exclusive work) open on its connection at this moment.
 */
public class CompanyLoad {

    /** The number of sections open on the company's database; empty when it is not open. */
    public static String describe(String rut) {
        DbSession s = new DbSession();
        s.companyRut = rut;
        ConectorBD c = DbHelper.getOpenConnector(s);
        if (c == null) {
            return "";
        }
        // The count adds the read holds of all threads and one more while the write lock is held:
        // two readers give "2", and an exclusive section alone gives "1".
        return String.valueOf(c.sections.getReadLockCount() + (c.sections.isWriteLocked() ? 1 : 0));
    }
}
