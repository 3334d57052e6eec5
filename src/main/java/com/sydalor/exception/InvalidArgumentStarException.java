/*
 * Lets callers catch bad-argument errors by type as well as by code.
 */
package com.sydalor.exception;

/**
 * Invalid argument, always coded INVALID_ARGUMENT.
 */
public class InvalidArgumentStarException extends StarException {

    public InvalidArgumentStarException(String msg, Object... args) {
        super(ExceptionCode.INVALID_ARGUMENT, msg, args);
    }
}
