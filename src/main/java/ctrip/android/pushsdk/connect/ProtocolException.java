package ctrip.android.pushsdk.connect;

/**
 * A packet of the push channel that cannot be read: malformed JSON, a missing required key or a
 * broken frame.
 */
public class ProtocolException extends Exception {

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(Throwable cause) {
        super(cause);
    }
}
