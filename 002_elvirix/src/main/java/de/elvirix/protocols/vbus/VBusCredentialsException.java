/*
 * An IOException subtype, with or without a message, that callers can catch apart from other I/O
 * failures.
 */
package de.elvirix.protocols.vbus;

import java.io.IOException;

public class VBusCredentialsException extends IOException {

    public VBusCredentialsException() {
        super();
    }

    public VBusCredentialsException(String message) {
        super(message);
    }

}
