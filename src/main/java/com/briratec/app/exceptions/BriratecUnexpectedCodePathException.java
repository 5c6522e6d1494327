package com.briratec.app.exceptions;

/**
 * Reported (not thrown) when the code reaches a state it should never be in.
 */
public class BriratecUnexpectedCodePathException extends RuntimeException {

    /**
     * Unchecked, so it can be built and handed to a reporter without being declared.
     */
    public BriratecUnexpectedCodePathException(String message) {
        super(message);
    }
}
