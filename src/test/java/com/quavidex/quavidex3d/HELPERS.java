/*
 * Shared waiting and serving for the tests. heard polls ENGINE.HEARD through heard_all and lets
 * engine time pass with ENGINE.pass between looks, failing the test if no line with the wanted
 * start appears. serve runs an HTTP server on a free loopback port, answer makes a handler that
 * always gives one status and body, and wav writes a temporary WAV file for the sound tests.
 */
package com.quavidex.quavidex3d;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** What the tests share: waiting for the engine to hear a call, a server on loopback, WAV files. */
final class HELPERS {

    /** Lets time pass until the engine has heard a call that starts with the given words. */
    static String heard(String start) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds of engine time; the first matching line in
        // heard order is returned, so an earlier call with the same start wins over a later one.
        for (int i = 0; i < 500; i++) {
            for (String line : heard_all(start)) return line;
            ENGINE.pass(10);
        }
        fail("the engine never heard " + start + "; it heard " + ENGINE.HEARD);
        // Never reached, since fail throws; the method still needs a return value.
        return null;
    }

    static List<String> heard_all(String start) {
        List<String> lines = new ArrayList<String>();
        synchronized (ENGINE.HEARD) {
            for (String line : ENGINE.HEARD) if (line.startsWith(start)) lines.add(line);
        }
        return lines;
    }

    /** A server on loopback that answers every request with the handler; its address ends in "/". */
    static String serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, and the server listens on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static HttpHandler answer(final int status, final byte[] body) {
        return exchange -> {
            // A length of -1 tells the server that no body follows; 0 would announce a chunked
            // body instead.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        };
    }

    /** A 16-bit mono WAV file at 8000 Hz holding the given samples. */
    static File wav(short[] samples) throws Exception {
        // 44 header bytes plus two per sample, so 16000 samples give 32044 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(36 + 2 * samples.length).putInt(0x45564157);
        // The rate fields follow from one 16-bit channel at 8000 Hz: 8000 × 2 = 16000 bytes a
        // second, and 2 bytes a frame.
        b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        b.putInt(0x61746164).putInt(2 * samples.length);
        for (short s : samples) b.putShort(s);
        File f = File.createTempFile("sound", ".wav");
        Files.write(f.toPath(), b.array());
        return f;
    }
}
