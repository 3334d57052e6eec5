/*
 * Signals a scheduling conflict, always carrying the SCHEDULE exception code and a message.
 */
package com.sydalor.exception;

public class ScheduleConflictException extends StarException {

    public ScheduleConflictException() {
        this("schedule conflicts");
    }

    public ScheduleConflictException(String msg) {
        super(ExceptionCode.SCHEDULE, msg);
    }
}
