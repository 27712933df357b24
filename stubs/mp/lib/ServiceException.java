/*
 * Stand-in for the carrier-billing SDK's ServiceException (the SDK is not served): a billing
 * server's refusal, with its error code and reason.
 */
package mp.lib;

import java.io.IOException;

public class ServiceException extends IOException {

    private final int code;
    private final String reason;

    public ServiceException(int code, String message, String reason) {
        super(message);
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
