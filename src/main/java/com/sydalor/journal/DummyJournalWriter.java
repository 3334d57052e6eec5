/*
 * No-op JournalWriter: write accepts any journal, including null, and never throws.
 */
package com.sydalor.journal;

import com.sydalor.exception.StarException;

public class DummyJournalWriter implements JournalWriter {
    @Override
    public void write(Journal journal) throws StarException {
        // do nothing
    }
}
