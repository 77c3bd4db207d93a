/*
 * Holds four static byte arrays and two key strings. The static initializer fills the two strings
 * once, when the class loads, by passing the first two arrays to Enc.decrypt.
 */
package com.renlerio.s3client.s3_client_flutter;

class S3Constant {
    static byte[] accessKeyEncoded = "ENCRYPTED_ACCESS_KEY_PLACEHOLDER".getBytes();
    static byte[] secretKeyEncoded = "ENCRYPTED_SECRET_KEY_PLACEHOLDER".getBytes();

    public static String A_KEY;
    public static String S_KEY;

    static byte[] accessKeyData = "ENCRYPTED_ACCESS_KEY_DATA_PLACEHOLDER".getBytes();

    static byte[] secretKeyData = "ENCRYPTED_SECRET_KEY_DATA_PLACEHOLDER".getBytes();

    static {
        A_KEY = Enc.decrypt(accessKeyEncoded);

        S_KEY = Enc.decrypt(secretKeyEncoded);
    }
}
