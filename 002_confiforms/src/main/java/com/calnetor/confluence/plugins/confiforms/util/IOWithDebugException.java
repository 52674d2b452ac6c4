package com.calnetor.confluence.plugins.confiforms.util;

import java.io.IOException;

/**
 * A failed remote call: the message is short enough for a user, the debug text tells the whole
 * request and response for the form's debug mode.
 */
public class IOWithDebugException extends IOException {
    private final String debugMessage;

    public IOWithDebugException(String message, String debugMessage) {
        super(message);
        this.debugMessage = debugMessage;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
