/*
 * Records one company id a user may reach; normalize has nothing to change because the only field
 * is an int.
 */
package reutil;

import java.io.Serializable;

/** A user's access to the lists or stock of another company (OtraEmpresa id). */
public class CompanyAccess implements Serializable {

    private static final long serialVersionUID = 1L;

    public int companyId;

    /** The record holds no text to clean up; kept for the callers that clean every record. */
    public void normalize() {
    }
}
