package com.quavebex.lintangeati;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SHOUTcast v1 server's status page, http://host:port/7.html, whose body is
 * "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE" (the song title is all after the sixth
 * comma), and tells the listener what it says.
 */
class TrackMetadataFetcher {
    interface Listener {
        void onMetadataLoaded(TrackMetadata metadata);

        /**
         * url is the stream whose status page failed. code: -1 the body is not in the 7.html
         * format, -2 the server could not be reached or read, -3 it answered with an HTTP error.
         */
        void onLoadFailed(String url, int code);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final Listener listener;

    TrackMetadataFetcher(Listener listener) {
        this.listener = listener;
    }

    void load(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A v1 server sends its stream rather than the page to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() >= 400) {
                listener.onLoadFailed(url, -3);
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                html.write(buffer, 0, n);
            }
            Matcher body = BODY.matcher(html.toString("UTF-8"));
            String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
            if (fields.length < 7) {
                listener.onLoadFailed(url, -1);
                return;
            }
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            listener.onMetadataLoaded(metadata);
        } catch (NumberFormatException e) {
            listener.onLoadFailed(url, -1);
        } catch (IOException e) {
            listener.onLoadFailed(url, -2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
