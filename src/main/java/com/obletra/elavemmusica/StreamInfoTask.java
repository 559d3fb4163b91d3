package com.obletra.elavemmusica;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream's server for its status page /7.html and reads it into an AudioResult.
 */
class StreamInfoTask extends InfoFetchTask<String, AudioResult> {

    interface ResultListener {
        /** Called once per lookup; AudioResult.empty() if it failed. */
        void onResult(AudioResult result);

        /** Called before onResult when the lookup failed: code -3 = the server's page is no status
         * line, -1 = the page could not be read, otherwise the HTTP status. */
        default void onError(String url, int code) {}
    }

    private final ResultListener listener;
    private String url;
    private int error;

    StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioResult doInBackground(String... params) {
        url = params[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers answer the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    error = code;
                    return null;
                }
                AudioResult result = AudioResult.parse(read(connection.getInputStream()));
                if (result == null) error = -3;
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            error = -1;
            return null;
        }
    }

    /** Reads at most 8 KiB: a status page is one short line. */
    private static String read(InputStream in) throws IOException {
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while (out.size() < 8192 && (read = body.read(buffer)) != -1) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        }
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        if (result == null) {
            listener.onError(url, error);
            result = AudioResult.empty();
        }
        listener.onResult(result);
    }
}
