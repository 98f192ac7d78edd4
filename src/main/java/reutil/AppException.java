/*
 * Gives server code ready-made errors whose messages reach the user. The four fixed texts back the
 * factories outdated, notFound, inconsistent and errorInterno. Each alias method below only calls
 * one of those, so every name for a condition shows the same text. wrap turns any exception into
 * one of these without wrapping an AppException twice.
 */
package reutil;

/**
 * Error that the server reports to the user: its message is shown as is. Every other exception
 * reaches the user wrapped in one of these (see {@link DbHelper#toAppException}).
 */
public class AppException extends Exception {

    private static final long serialVersionUID = 1L;

    static final String DATOS_MODIFICADOS =
        "La información fue modificada por otro usuario. Vuelva a cargarla e intente nuevamente.";
    static final String NO_EXISTE = "El registro ya no existe. Fue eliminado por otro usuario.";
    static final String INCONSISTENTE = "Los datos son inconsistentes. No se puede realizar la operación.";
    static final String ERROR_INTERNO = "Error interno. No se puede realizar la operación.";

    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The data changed since the caller read it. */
    public static AppException outdated() {
        return new AppException(DATOS_MODIFICADOS);
    }

    /** The record the caller works on no longer exists. */
    public static AppException notFound() {
        return new AppException(NO_EXISTE);
    }

    /** The data sent or stored breaks a rule of the operation. */
    public static AppException inconsistent() {
        return new AppException(INCONSISTENTE);
    }

    /** A state the code does not expect. */
    public static AppException errorInterno() {
        return new AppException(ERROR_INTERNO);
    }

    /**
     * The only factory whose text is not one of the four constants.
     */
    public static AppException categoryMismatch() {
        return new AppException("La categoría no corresponde. No se puede realizar la operación.");
    }

    /** The exception itself when it is an AppException, else one carrying its message. */
    public static AppException wrap(Exception e) {
        // An AppException comes back as is, with its message and cause untouched.
        if (e instanceof AppException) {
            return (AppException) e;
        }
        String msg = e.getMessage();
        // A null or empty message falls back to toString, so the user sees at least the
        // exception's class; the original is kept as cause.
        return new AppException(msg == null || msg.length() == 0 ? e.toString() : msg, e);
    }

    /**
     * Aliases: each leads to one of the four factories, so changing a message means changing only
     * its constant.
     */
    public static AppException staleData() { return outdated(); }
    public static AppException staleRecord() { return outdated(); }
    public static AppException outdatedData() { return outdated(); }
    public static AppException dataChanged() { return outdated(); }
    public static AppException datosModificados() { return outdated(); }
    public static AppException documentoModificado() { return outdated(); }
    public static AppException informacionDesactualizada() { return outdated(); }
    public static AppException noLongerExists() { return notFound(); }
    public static AppException noExiste() { return notFound(); }
    public static AppException noEncontrado() { return notFound(); }
    public static AppException invalid() { return inconsistent(); }
    public static AppException invalidData() { return inconsistent(); }
    public static AppException invalidState() { return inconsistent(); }
    public static AppException inconsistency() { return inconsistent(); }
    public static AppException inconsistentData() { return inconsistent(); }
    public static AppException unexpected() { return errorInterno(); }
    /**
     * create gives the internal-error message, not an empty one.
     */
    public static AppException create() { return errorInterno(); }
    public static AppException envolver(Exception e) { return wrap(e); }
}
