/*
 * Journal daemon contract combining writes, replay up to a journal id and leader or follower
 * switches.
 */
package com.sydalor.journal;

import com.sydalor.exception.StarException;

public interface Journald {
    void write(Journal journal) throws StarException;
    void replayTo(long journalId) throws StarException;
    /**
     * Role changes declare no checked exception, unlike write and replayTo.
     */
    void becomeLeader();
    void becomeFollower();
}
