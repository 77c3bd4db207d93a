package com.renlerio.s3client.s3_client_flutter;

public final class R {
    private R() {
    }
}
