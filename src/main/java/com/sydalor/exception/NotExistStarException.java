package com.sydalor.exception;

/**
 * Missing target instance, always coded NOT_EXIST.
 */
public class NotExistStarException extends StarException {

    public NotExistStarException(String msg, Object... args) {
        super(ExceptionCode.NOT_EXIST, msg, args);
    }
}
