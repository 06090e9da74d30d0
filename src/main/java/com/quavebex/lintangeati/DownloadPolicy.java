package com.quavebex.lintangeati;

final class DownloadPolicy {
    static boolean canDownloadNow() {
        throw new UnsupportedOperationException("issue 5: download cache");
    }
}
