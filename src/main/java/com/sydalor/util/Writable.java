/*
 * Serializes an object to a DataOutput; Journal uses it to capture entry bodies.
 */
package com.sydalor.util;

import java.io.DataOutput;
import java.io.IOException;

public interface Writable {
    void write(DataOutput out) throws IOException;
}
