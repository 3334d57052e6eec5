/*
 * Single-method contract for writing a journal, which may fail with StarException.
 */
package com.sydalor.journal;

import com.sydalor.exception.StarException;

public interface JournalWriter {
    void write(Journal journal) throws StarException;
}
