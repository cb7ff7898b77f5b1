package com.quavidex.quavidex3d;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// a LINE_PIPE holds one socket connection for the engine. It connects on its own thread,
// hands every read back to the engine as it comes, and writes what the engine queues on a
// second thread.
final class LINE_PIPE {

    // the largest piece read at a time, in bytes
    private static final int PIECE = 32768;

    // how long to wait to connect and for the TLS handshake, in milliseconds
    private static final int DIAL_WAIT = 10_000;

    // which line this is, the number the engine used. It is handed back with every call
    // to the engine.
    private final int number;

    // where to connect, and whether the connection is wrapped in TLS
    private final String host;
    private final int port;
    private final boolean secure;

    // the open socket. It is set once connected, and closed on hang up.
    private volatile Socket socket;

    // the bytes the engine queued to be written. An empty array only wakes the writer.
    private final LinkedBlockingQueue<byte[]> to_write = new LinkedBlockingQueue<>();

    // set once the line is hung up, for any reason
    private volatile boolean ended = false;

    // set when the engine itself ended the line, so that it is not told of the drop
    private volatile boolean ended_by_engine = false;

    LINE_PIPE(int number, String host, int port, boolean secure) {
        this.number = number;
        this.host = host;
        this.port = port;
        this.secure = secure;
        new Thread(new Runnable() {
            @Override
            public void run() { dial_and_read(); }
        }, "quavidex line in").start();
    }

    // connect, and when secure, wrap the socket in TLS with host name checking
    private Socket dial() throws IOException {
        Socket plain = new Socket();
        plain.connect(new InetSocketAddress(host, port), DIAL_WAIT);
        plain.setTcpNoDelay(true);
        // Set before the handshake, so that hang_up closes this socket if the handshake fails.
        socket = plain;
        if (!secure) return plain;

        SSLSocket tls_socket =
                (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(plain, host, port, true);
        SSLParameters parameters = tls_socket.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        tls_socket.setSSLParameters(parameters);
        tls_socket.setSoTimeout(DIAL_WAIT);
        tls_socket.startHandshake();
        // The handshake may wait only DIAL_WAIT; after it, reads wait with no limit.
        tls_socket.setSoTimeout(0);
        return tls_socket;
    }

    // connect, then read from the socket until it closes or the line is ended
    private void dial_and_read() {

        boolean dialled = false;
        try {

            Socket connected = dial();
            socket = connected;

            // if the line was ended while connecting, there is no need to go on
            if (ended) {
                connected.close();
                return;
            }
            dialled = true;
            QuavidexActivity.line_dialled(number, true, "");

            // the writes go on their own thread, so that reading never waits for them
            final OutputStream out = connected.getOutputStream();
            new Thread(new Runnable() {
                @Override
                public void run() { write_all(out); }
            }, "quavidex line out").start();

            // read until the stream ends or the line is ended, and hand each read back
            InputStream in = connected.getInputStream();
            byte[] piece = new byte[PIECE];
            int read;
            while ((read = in.read(piece)) >= 0 && !ended) {
                // piece is filled again by the next read, so these bytes are only good during this
                // call.
                if (read > 0) QuavidexActivity.line_bytes(number, piece, read);
            }

        } catch (IOException e) {
            // a failure to connect is told to the engine here; a failure after that is
            // told as a drop below
            if (!dialled && !ended) {
                String reason = e.getMessage();
                // Some exceptions carry no message, so the reason falls back to the exception's
                // own text.
                if (reason == null) reason = e.toString();
                QuavidexActivity.line_dialled(number, false, reason);
            }

        } finally {
            hang_up();
            // A line that never connected was told through line_dialled instead, so the engine
            // hears at most one of the two. A line the engine ended itself hears neither.
            if (dialled && !ended_by_engine) QuavidexActivity.line_dropped(number);
        }
    }

    // write what the engine queues, in order, until the line is ended
    private void write_all(OutputStream out) {
        try {
            while (!ended) {
                byte[] piece = to_write.take();
                if (piece.length > 0) {
                    out.write(piece);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // Closing the socket also breaks the reader out of its read. The reader then reports
            // the drop, unless the engine ended the line.
            hang_up();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // queue bytes to be written. It never blocks, and drops the bytes once the line ended.
    void write(byte[] data) {
        if (ended) return;
        to_write.offer(data);
    }

    // the engine ends this line
    void end() {
        ended_by_engine = true;
        hang_up();
    }

    // mark the line ended, wake the writer and close the socket
    private void hang_up() {
        ended = true;
        // The empty array wakes a writer blocked in take(), so it sees ended and stops.
        to_write.offer(new byte[0]);
        Socket on = socket;
        if (on != null) try { on.close(); } catch (IOException e) { }
    }
}
