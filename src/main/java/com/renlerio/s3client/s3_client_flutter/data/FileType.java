/*
 * Kinds a file_type ordinal maps to: 0 is IMAGE, 1 is VIDEO.
 */
package com.renlerio.s3client.s3_client_flutter.data;

public enum FileType {
    IMAGE,
    VIDEO
}
