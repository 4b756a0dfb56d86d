/*
 * Carries a billing failure as an IOException with a numeric code and optional server details,
 * falling back to the message when the details are null.
 */
package payment.lib;

import java.io.IOException;

/**
 * An error of the billing server or of the connection to it, with its error code and the details
 * that go with it. MpActivity picks the message it shows by the code.
 */
public class FetchException extends IOException {

    private final int errorCode;
    private final String details;

    public FetchException(int errorCode, String message, String details) {
        super(message);
        this.errorCode = errorCode;
        this.details = details;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The server's explanation of the error; for an error raised on the device, its message.
     */
    public String getDetails() {
        return details != null ? details : getMessage();
    }
}
