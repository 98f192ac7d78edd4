/*
 * Pairs a branch id with its name in public fields; the empty constructor leaves the id 0 and the
 * name null.
 */
package reutil;

import java.io.Serializable;

/** A branch a user is authorised for. */
public class BranchEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    public int branchId;
    public String branchName;

    public BranchEntry() {
    }

    public BranchEntry(int branchId, String branchName) {
        this.branchId = branchId;
        this.branchName = branchName;
    }
}
