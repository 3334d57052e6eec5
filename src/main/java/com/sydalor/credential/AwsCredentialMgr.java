/*
 * Builds an AwsCredential either from the S3_AK and S3_SK fields of Config or from an
 * AwsCredentialInfo message, copying both keys as given.
 */
package com.sydalor.credential;

import com.sydalor.proto.AwsCredentialInfo;
import com.sydalor.util.Config;

public class AwsCredentialMgr {
    public static AwsCredential getCredentialFromConfig() {
        return new AwsCredential(Config.S3_AK, Config.S3_SK);
    }

    public static AwsCredential fromProtobuf(AwsCredentialInfo credentialInfo) {
        return new AwsCredential(credentialInfo.getAccessKey(), credentialInfo.getSecretKey());
    }
}
