package com.quavebex.lintangeati;

final class Connectivity {
    static boolean isConnected() {
        throw new UnsupportedOperationException("issue 5: download cache");
    }
}
