package com.sydalor.util;

/**
 * Settings set by the caller before use; an empty string means not configured.
 */
public class Config {
    public static String S3_BUCKET = "";
    public static String S3_REGION = "";
    public static String S3_ENDPOINT = "";
    public static String S3_PATH_PREFIX = "";
    public static String S3_AK = "";
    public static String S3_SK = "";

    public static String HDFS_URL = "";

    public static int SHARD_SCHEDULER_LOOP_INTERVAL_SEC = 1;
}
