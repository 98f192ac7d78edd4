package reutil;

import java.io.Serializable;

/** A branch a user is authorised for. */
public class BranchEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    public int branchId;
}
