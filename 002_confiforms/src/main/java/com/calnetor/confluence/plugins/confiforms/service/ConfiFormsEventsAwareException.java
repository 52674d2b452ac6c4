package com.calnetor.confluence.plugins.confiforms.service;

/**
 * Raised while an entry is saved and its rules run, with the message to show next to the form.
 */
public class ConfiFormsEventsAwareException extends RuntimeException {
    public ConfiFormsEventsAwareException(String message) {
        super(message);
    }
}
