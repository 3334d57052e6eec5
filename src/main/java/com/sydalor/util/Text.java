package com.sydalor.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Byte blocks written as an int length followed by the bytes.
 */
public class Text {
    public static void writeBytes(DataOutput out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    public static byte[] readBytes(DataInput in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }
}
