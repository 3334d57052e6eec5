/*
 * Holds an access key and secret key pair and copies both unchanged into an AwsCredentialInfo
 * message.
 */
package com.sydalor.credential;

import com.sydalor.proto.AwsCredentialInfo;

public class AwsCredential {
    private final String accessKey;
    private final String secretKey;

    public AwsCredential(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public AwsCredentialInfo toProtobuf() {
        return AwsCredentialInfo.newBuilder().setAccessKey(accessKey).setSecretKey(secretKey).build();
    }
}
