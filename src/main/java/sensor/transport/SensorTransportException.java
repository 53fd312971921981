package sensor.transport;

import app.route.TextUtils2;

import java.io.IOException;

/** Internal failure carrying a stable diagnostic code. */
public final class SensorTransportException extends IOException {

    public final int errorCode;

    /**
     * The message is the code's name, and errorCode keeps the number for mapping.
     */
    public SensorTransportException(final int code) {
        super(TextUtils2.errorName(code));
        errorCode = code;
    }

}
