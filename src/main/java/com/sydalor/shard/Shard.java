package com.sydalor.shard;

import com.sydalor.filecache.FileCache;
import com.sydalor.filestore.FilePath;
import com.sydalor.replica.Replica;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A shard of a group, where its files live, its cache settings and the workers holding it.
 */
public class Shard {
    private final long groupId;
    private final long shardId;
    private final FilePath filePath;
    private final FileCache fileCache;
    private final Map<String, String> properties;
    // changed by the scheduler thread while callers read it
    private final List<Replica> replicas = new CopyOnWriteArrayList<>();

    public Shard(long groupId, long shardId, FilePath filePath, FileCache fileCache, Map<String, String> properties) {
        this.groupId = groupId;
        this.shardId = shardId;
        this.filePath = filePath;
        this.fileCache = fileCache;
        this.properties = properties;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getShardId() {
        return shardId;
    }

    public FilePath getFilePath() {
        return filePath;
    }

    public FileCache getFileCache() {
        return fileCache;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public List<Replica> getReplicas() {
        return replicas;
    }
}
