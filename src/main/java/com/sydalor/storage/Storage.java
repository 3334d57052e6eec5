/*
 * Pairs a storage name with its object-storage connection info and serializes the pair as a
 * StorageInfo protobuf message. For the Writable contract, write stores the encoded message as a
 * byte block through Text.writeBytes, and read parses that block back through fromProtobuf.
 */
package com.sydalor.storage;

import com.sydalor.proto.ObjectStorageInfo;
import com.sydalor.proto.StorageInfo;
import com.sydalor.util.Text;
import com.sydalor.util.Writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Storage implements Writable {
    private String name;
    private ObjectStorageInfo objectStorageInfo;

    public Storage(String name, ObjectStorageInfo objectStorageInfo) {
        this.name = name;
        this.objectStorageInfo = objectStorageInfo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObjectStorageInfo(ObjectStorageInfo objectStorageInfo) {
        this.objectStorageInfo = objectStorageInfo;
    }

    public String getName() {
        return this.name;
    }

    public ObjectStorageInfo getObjectStorageInfo() {
        return this.objectStorageInfo;
    }

    public StorageInfo toProtobuf() {
        return StorageInfo.newBuilder().setStorageName(name).setStorageInfo(objectStorageInfo).build();
    }

    public static Storage fromProtobuf(StorageInfo storageInfo) {
        // A message with an empty name counts as absent and yields null, so read can also return
        // null.
        if (storageInfo.getStorageName().isEmpty()) {
            return null;
        }
        return new Storage(storageInfo.getStorageName(), storageInfo.getStorageInfo());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        byte[] bytes = toProtobuf().toByteArray();
        Text.writeBytes(out, bytes);
    }

    /**
     * Static because the instance is built from the stream; it reads exactly the block that write
     * produces.
     */
    public static Storage read(DataInput in) throws IOException {
        byte[] bytes = Text.readBytes(in);
        StorageInfo storageInfo = StorageInfo.parseFrom(bytes);
        return fromProtobuf(storageInfo);
    }
}
