package reutil;

import java.io.Serializable;
import java.util.Objects;

/** A user of the program (table Usuario). */
public class UserData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String nick;
    public String password;
    public String name;
    public int inactive;
    public int employeeId;
    public int categoryId;
    public int subCategoryId;

    /** Replaces null texts by empty ones. */
    public void normalize() {
        nick = Objects.toString(nick, "");
        password = Objects.toString(password, "");
        name = Objects.toString(name, "");
    }
}
