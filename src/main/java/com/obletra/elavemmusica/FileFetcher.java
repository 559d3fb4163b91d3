/*
 * Streams an HTTP(S) response into a file in 16 KB reads, reporting bytes to an optional listener
 * at intervals set by its chunk size. Non-2xx codes, rejected content types, short bodies and I/O
 * errors throw. The finally block always disconnects and deletes the file unless the whole body
 * was written and accepted.
 */
package com.obletra.elavemmusica;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP(S), reporting progress to a listener that can cancel.
 */
final class FileFetcher {

    interface ProgressListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);
    }

    private FileFetcher() {}

    /**
     * Fetches url into to. A cancelled or failed download leaves no file behind; a failure throws.
     */
    static void fetch(String url, File to, String accept, Collection<String> badMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        // Fails after 15 seconds waiting to connect, or 30 seconds without data on any read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (accept != null) connection.setRequestProperty("Accept", accept);
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && badMimeTypes != null) {
                // Parameters are dropped before the comparison, so "text/html; charset=utf-8" is
                // checked as "text/html".
                String mime = type.split(";")[0].trim();
                for (String bad : badMimeTypes) {
                    if (mime.equalsIgnoreCase(bad)) throw new IOException("Unacceptable content type " + mime + ": " + url);
                }
            }
            long total = connection.getContentLength();
            // An unknown length (-1) is reported as 0, and the short-body check below is then
            // skipped.
            if (listener != null) listener.setTotalBytes(Math.max(total, 0));
            File parent = to.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                // With no listener, the threshold is Long.MAX_VALUE, so onProgress is never
                // reached inside the loop.
                long nextReport = listener != null ? listener.getChunkSize() : Long.MAX_VALUE;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    bytes += read;
                    // With a 65536-byte chunk size, the first report comes on the read that
                    // reaches 65536 bytes, and the next at that count plus 65536.
                    if (bytes >= nextReport) {
                        if (listener.onProgress(bytes)) return;
                        nextReport = bytes + listener.getChunkSize();
                    }
                }
                if (total > 0 && bytes < total) throw new IOException("Connection closed after " + bytes + " of " + total + " bytes: " + url);
                // The last report always carries the full byte count, and even here returning true
                // discards the file.
                if (listener != null && listener.onProgress(bytes)) return;
                complete = true;
            }
        } finally {
            connection.disconnect();
            // Early returns from cancellation also leave complete false, so the partial file is
            // removed.
            if (!complete) to.delete();
        }
    }
}
