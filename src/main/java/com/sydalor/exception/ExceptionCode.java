package com.sydalor.exception;

/**
 * Error category passed to StarException alongside a message; ScheduleConflictException always
 * uses SCHEDULE.
 */
public enum ExceptionCode {
    INVALID_ARGUMENT, // invalid arguments
    NOT_EXIST, // target instance not exists
    ALREADY_EXIST, // target instance exists, duplicate register/ creation happens
    NOT_ALLOWED, // not allowed operation
    GRPC, // failed to execute grpc call
    JOURNAL, // journal operation errors
    IO, // file access error
    NOT_LEADER, // only leader allowed
    SCHEDULE, // service scheduling related errors
    INTERNAL, // errors may not be predicted, need internal check
}
