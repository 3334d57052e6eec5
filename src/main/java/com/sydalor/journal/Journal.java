/*
 * Records a storage change as an operation type plus a byte body serialized at construction
 * through a Writable. The three static factories are the only way to build an entry. Add and
 * update serialize the Storage itself, while remove writes only the storage name. An IOException
 * during writing becomes a StarException coded JOURNAL.
 */
package com.sydalor.journal;

import com.sydalor.exception.ExceptionCode;
import com.sydalor.exception.StarException;
import com.sydalor.storage.Storage;
import com.sydalor.util.Text;
import com.sydalor.util.Writable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One journal entry: an operation type and the body that replays it.
 */
public class Journal {
    public enum OperationType {
        ADD_STORAGE,
        REMOVE_STORAGE,
        UPDATE_STORAGE,
    }

    private final OperationType operationType;
    private final byte[] body;

    private Journal(OperationType operationType, Writable body) throws StarException {
        this.operationType = operationType;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // Writing goes to memory, so an IOException here comes from the body's own write
            // method.
            body.write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // The message names the operation type, so a failure says which kind of entry could
            // not be written.
            throw new StarException(ExceptionCode.JOURNAL, "failed to write {} journal: {}", operationType, e.getMessage());
        }
        this.body = bytes.toByteArray();
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public byte[] getBody() {
        return body;
    }

    public static Journal logAddStorage(Storage storage) throws StarException {
        return new Journal(OperationType.ADD_STORAGE, storage);
    }

    public static Journal logRemoveStorage(String storageName) throws StarException {
        return new Journal(OperationType.REMOVE_STORAGE,
                out -> Text.writeBytes(out, storageName.getBytes(StandardCharsets.UTF_8)));
    }

    public static Journal logUpdateStorage(Storage storage) throws StarException {
        return new Journal(OperationType.UPDATE_STORAGE, storage);
    }
}
