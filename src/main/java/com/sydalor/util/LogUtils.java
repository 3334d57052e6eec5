package com.sydalor.util;

import com.sydalor.exception.ExceptionCode;
import com.sydalor.exception.StarException;

import org.apache.logging.log4j.Logger;

public class LogUtils {
    /**
     * Logs at FATAL, then throws StarException INTERNAL, so the caller never goes on.
     */
    public static void fatal(Logger log, String fmt, Object... args) {
        log.fatal(fmt, args);
        throw new StarException(ExceptionCode.INTERNAL, fmt, args);
    }
}
