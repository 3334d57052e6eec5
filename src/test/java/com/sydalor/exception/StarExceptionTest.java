/*
 * Checks that exception subclasses carry their expected code and that placeholders are filled in
 * order. It also checks that DummyJournald and DummyJournalWriter accept a write and a replay
 * without throwing.
 */
package com.sydalor.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalor.journal.DummyJournalWriter;
import com.sydalor.journal.DummyJournald;
import com.sydalor.journal.Journal;

import org.junit.jupiter.api.Test;

class StarExceptionTest {
    @Test
    void carriesCodeAndFilledMessage() {
        StarException e = new NotExistStarException("shard {} of {} not exist", 3, "svc");
        assertEquals(ExceptionCode.NOT_EXIST, e.getExceptionCode());
        // 3 fills the first {} and "svc" the second, producing this message.
        assertEquals("shard 3 of svc not exist", e.getMessage());
        assertEquals(ExceptionCode.INVALID_ARGUMENT, new InvalidArgumentStarException("bad").getExceptionCode());

        ScheduleConflictException conflict = new ScheduleConflictException();
        assertEquals(ExceptionCode.SCHEDULE, conflict.getExceptionCode());
        // With no constructor arguments, both the code and the message asserted here are fixed by
        // the class itself.
        assertEquals("schedule conflicts", conflict.getMessage());
    }

    @Test
    void dummyJournalsDiscardWrites() {
        // No assertion follows; the test passes as long as none of these calls throws.
        Journal journal = Journal.logRemoveStorage("s1");
        new DummyJournald().write(journal);
        new DummyJournald().replayTo(1);
        new DummyJournalWriter().write(journal);
    }
}
