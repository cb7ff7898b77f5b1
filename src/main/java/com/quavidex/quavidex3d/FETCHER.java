package com.quavidex.quavidex3d;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

// FETCHER downloads a URL to an array of bytes. It runs in the background and hands the
// result back to the engine.
final class FETCHER {

    // the largest body accepted, in bytes. A larger body counts as a failure.
    private static final int LARGEST = 268_435_456;

    // how long to wait to connect and to read, in milliseconds
    private static final int WAIT = 15_000;

    // download the given address. It is done on a new thread so that the engine does not
    // wait. When the download finishes, or fails, the result is handed back to the engine
    // with the number the engine used, so that the engine can tell which download this is.
    static void start(final int number, final String address) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // download the address. It returns the bytes, or nothing when it fails.
                byte[] bytes = fetch(address);

                // hand the result back to the engine. A failure hands back no bytes and
                // false.
                QuavidexActivity.fetch_came(number, bytes == null ? new byte[0] : bytes,
                        bytes != null);
            }
        }, "quavidex fetch").start();
    }

    // download the given address and give back the bytes. It gives back nothing at the
    // first failure, so that a half-copy is never handed back.
    private static byte[] fetch(String address) {

        HttpURLConnection connection = null;
        try {

            // open the connection and wait for the answer from the server. It asks for a
            // gzipped body, which the server may or may not give back.
            connection = (HttpURLConnection) new URL(address).openConnection();
            // Without these timeouts a stalled server could hold this thread with no end.
            connection.setConnectTimeout(WAIT);
            connection.setReadTimeout(WAIT);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            // Any status other than 200 counts as a failure, other 2xx codes included.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            // read the body, unzipping it while it is read. It stops filling memory and
            // gives nothing back when the body outgrows the limit.
            InputStream body = connection.getInputStream();
            // Unzip only when the server says it sent gzip; otherwise the body is read as it came.
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                body = new GZIPInputStream(body);
            }
            ByteArrayOutputStream everything = new ByteArrayOutputStream();
            byte[] piece = new byte[65536];
            int read;
            while ((read = body.read(piece)) > 0) {

                // The check comes before the write, so the buffer never holds more than LARGEST
                // (256 MiB). With 268,435,000 bytes held, a read of 1,000 bytes fails the whole
                // download.
                if (everything.size() + read > LARGEST) return null;

                everything.write(piece, 0, read);
            }
            body.close();

            return everything.toByteArray();
        } catch (Exception e) {
            // a bad address, a network failure or a broken body
            return null;
        } finally {
            // This runs on every way out, the early nulls included, so no connection is left open.
            if (connection != null) connection.disconnect();
        }
    }
}
