package com.sydalor.exception;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * Unchecked error carrying an ExceptionCode; each {} in the message is filled from args in order.
 */
public class StarException extends RuntimeException {
    private final ExceptionCode exceptionCode;

    public StarException(ExceptionCode exceptionCode, String message, Object... args) {
        super(ParameterizedMessage.format(message, args));
        this.exceptionCode = exceptionCode;
    }

    public ExceptionCode getExceptionCode() {
        return exceptionCode;
    }
}
