/*
 * Holds one Permiso row for the user administration list as public fields, serializable so it can
 * be sent between processes.
 */
package reutil;

import java.io.Serializable;

/** A right of table Permiso, as the user administration lists it. */
public class PermissionEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    /** 1 for a right assigned to the user. */
    public int kind;
}
