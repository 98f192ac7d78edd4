package reutil;

/** An {@link AppException} raised by a check on what the user asked for. */
public class UserException extends AppException {

    private static final long serialVersionUID = 1L;

    public UserException(String message) {
        super(message);
    }
}
