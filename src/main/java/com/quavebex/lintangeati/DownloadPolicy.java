package com.quavebex.lintangeati;

final class DownloadPolicy {
    /**
     * Tracks are downloaded ahead of playback only on a connection that is not metered, such as
     * Wi-Fi.
     */
    static boolean canDownloadNow() {
        return Connectivity.isConnected() && !Connectivity.getManager().isActiveNetworkMetered();
    }
}
