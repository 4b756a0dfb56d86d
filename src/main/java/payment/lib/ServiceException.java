/*
 * Reports a failed service fetch or action with an error code and a message.
 */
package payment.lib;

/**
 * A failure while fetching the service or running one of its actions.
 */
public class ServiceException extends FetchException {

    /**
     * @param local true when the error was found on the device (no connection, airplane mode,
     *              nothing cached) rather than answered by the billing server
     */
    public ServiceException(boolean local, int errorCode, String message) {
        // For a local error the message also serves as the details; a server error gets no details
        // through this constructor.
        super(errorCode, message, local ? message : null);
    }

    public ServiceException(int errorCode, String message, String details) {
        super(errorCode, message, details);
    }
}
