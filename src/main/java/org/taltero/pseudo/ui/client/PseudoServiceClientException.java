package org.taltero.pseudo.ui.client;

/**
 * Checked exception raised by the client, for example while parsing a response or building a
 * certificate request; the wrapping constructors keep the original exception as the cause.
 */
public class PseudoServiceClientException extends Exception {

    private static final long serialVersionUID = 2767774490991846236L;

    /**
     * Constructor
     */
    public PseudoServiceClientException() {
        super();
    }

    /**
     * Constructor
     * 
     * @param message
     *            Error Message
     * @param exception
     *            Wrapped Exception
     */
    public PseudoServiceClientException(String message, Exception exception) {
        super(message, exception);
    }

    /**
     * Constructor
     * 
     * @param exception
     *            Wrapped Exception
     */
    public PseudoServiceClientException(Exception exception) {
        super(exception);
    }

    /**
     * Constructor
     * 
     * @param message
     *            Error Message
     */
    public PseudoServiceClientException(String message) {
        super(message);
    }
}
