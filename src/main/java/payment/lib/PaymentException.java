/*
 * Signals a failed payment request with an error code, a message and details, all passed up to
 * FetchException.
 */
package payment.lib;

/**
 * A failure of a payment request (card requests, payment checks) answered by the billing server or
 * met on the way to it.
 */
public class PaymentException extends FetchException {

    public PaymentException(int errorCode, String message, String details) {
        super(errorCode, message, details);
    }
}
