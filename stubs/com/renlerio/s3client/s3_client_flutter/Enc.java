// STAND-IN: the product's string decoder is not part of this repository. This stand-in decodes
// nothing; S3Constant, its only caller, is read by nothing.
package com.renlerio.s3client.s3_client_flutter;

class Enc {
    static String decrypt(byte[] data) {
        throw new UnsupportedOperationException("Enc is a stand-in and decodes nothing");
    }
}
