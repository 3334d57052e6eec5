/*
 * No-op Journald: all four methods return at once, so writes are discarded and replay and role
 * changes have no effect.
 */
package com.sydalor.journal;

import com.sydalor.exception.StarException;

public class DummyJournald implements Journald {
    @Override
    public void write(Journal journal) throws StarException {
        // do nothing
    }

    @Override
    public void replayTo(long journalId) throws StarException {
        // do nothing
    }

    @Override
    public void becomeLeader() {
        // do nothing
    }

    @Override
    public void becomeFollower() {
        // do nothing
    }
}
