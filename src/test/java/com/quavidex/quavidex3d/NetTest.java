/*
 * Tests the engine's network calls on an activity from ENGINE.start: fetch_start against a local
 * HTTP server, open_in_browser checked through the activities Robolectric records as started, and
 * numbered lines opened with line_dial to an echo server. Every outcome is read as a text line the
 * engine heard, waited for with heard or collected with heard_all. echo_server and echoed serve
 * only the line tests.
 */
package com.quavidex.quavidex3d;

import static com.quavidex.quavidex3d.HELPERS.answer;
import static com.quavidex.quavidex3d.HELPERS.heard;
import static com.quavidex.quavidex3d.HELPERS.heard_all;
import static com.quavidex.quavidex3d.HELPERS.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fetching a URL, opening a link and the network line. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    @Test
    public void a_fetched_file_comes_back_to_the_engine() throws Exception {
        String site = serve(answer(200, "some bytes".getBytes("UTF-8")));
        ENGINE.start().fetch_start(7, site + "file");
        // The line holds the fetch number, the body's byte count (10 for "some bytes"), the quoted
        // body and true for success.
        assertEquals("fetch_came 7 10:\"some bytes\" true", heard("fetch_came"));
    }

    @Test
    public void a_status_other_than_200_fails_and_gzip_is_unzipped() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(zipped)) { z.write("unzipped".getBytes("UTF-8")); }
        final byte[] body = zipped.toByteArray();
        String site = serve(exchange -> {
            // Every path gets the same gzipped body; only /zipped says so in its headers, and only
            // /partial gets a status other than 200.
            if (exchange.getRequestURI().getPath().equals("/zipped")) exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            int status = exchange.getRequestURI().getPath().equals("/partial") ? 203 : 200;
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        QuavidexActivity app = ENGINE.start();
        app.fetch_start(1, site + "partial");
        // Even a 2xx status such as 203 counts as failure: an empty body and false.
        assertEquals("fetch_came 1 0:\"\" false", heard("fetch_came 1"));
        app.fetch_start(2, site + "zipped");
        // 8 is the length after unzipping, not the length of the compressed body that was sent.
        assertEquals("fetch_came 2 8:\"unzipped\" true", heard("fetch_came 2"));
    }

    @Test
    public void only_web_links_are_opened() {
        QuavidexActivity app = ENGINE.start();
        // The file link starts nothing, so the first started activity is the https one and none
        // follows it.
        app.open_in_browser("file:///data/secret");
        app.open_in_browser("https://example.org/page");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/page", opened.getDataString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Echoes what each connection sends; a connection that sends "bye" is closed by the server. */
    static int echo_server() throws Exception {
        // Port 0 picks a free port; backlog 5, on loopback only. Each accepted connection gets its
        // own thread, so one open line never holds up another.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    final Socket s = server.accept();
                    new Thread(() -> {
                        try (Socket c = s; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
                            byte[] b = new byte[1024];
                            // read gives -1 at the end of the stream, which ends the loop. A read
                            // holding exactly "bye" returns, and try-with-resources then closes
                            // the socket, which is the server hanging up; "bye" joined with other
                            // bytes in one read would be echoed instead.
                            for (int n; (n = in.read(b)) > 0; ) {
                                if (new String(b, 0, n, "UTF-8").equals("bye")) return;
                                out.write(b, 0, n);
                            }
                        } catch (Exception e) { }
                    }).start();
                }
            } catch (Exception e) { }
        }).start();
        return server.getLocalPort();
    }

    static String echoed(int line) {
        StringBuilder all = new StringBuilder();
        for (String l : heard_all("line_bytes " + line + " ")) all.append(l.substring(l.indexOf(":\"") + 2, l.lastIndexOf('"')));
        return all.toString();
    }

    @Test
    public void bytes_written_on_a_line_come_back_in_order_and_a_hang_up_is_no_drop() throws Exception {
        int port = echo_server();
        QuavidexActivity app = ENGINE.start();
        app.line_dial(1, "127.0.0.1", port, false);
        assertEquals("line_dialled 1 true \"\"", heard("line_dialled"));
        for (String piece : new String[] {"one ", "two ", "three"}) app.line_write(1, piece.getBytes("UTF-8"));
        // Echoes may come back split or joined in any way, so the loop waits until the joined text
        // matches instead of counting lines.
        for (int i = 0; i < 300 && !echoed(1).equals("one two three"); i++) ENGINE.pass(10);
        assertEquals("one two three", echoed(1));
        app.line_hang_up(1);
        // Leaves 300 ms for a late line_dropped to show up after our own hang-up.
        ENGINE.pass(300);
        assertTrue(heard_all("line_dropped").isEmpty());
    }

    @Test
    public void a_line_the_server_closes_is_dropped_and_old_line_numbers_are_ignored() throws Exception {
        int port = echo_server();
        QuavidexActivity app = ENGINE.start();
        app.line_dial(1, "127.0.0.1", port, false);
        heard("line_dialled 1");
        app.line_dial(2, "127.0.0.1", port, false);
        heard("line_dialled 2");
        app.line_write(1, "old".getBytes("UTF-8"));
        app.line_write(2, "new".getBytes("UTF-8"));
        // Waiting for the echo of "new" first means "bye" reaches the server in a read of its own.
        heard("line_bytes 2");
        app.line_write(2, "bye".getBytes("UTF-8"));
        assertEquals("line_dropped 2", heard("line_dropped"));
        assertEquals("new", echoed(2));
        assertTrue(heard_all("line_bytes 1").isEmpty());
        assertEquals(1, heard_all("line_dropped").size());
    }

    @Test
    public void a_failed_dial_gives_its_reason_and_no_drop() throws Exception {
        // Binding and then closing a socket yields a port that nothing listens on, so the dial is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        ENGINE.start().line_dial(3, "127.0.0.1", port, false);
        String dialled = heard("line_dialled");
        // The reason must not be empty: the line has to be longer than one ending in empty quotes.
        assertTrue(dialled, dialled.startsWith("line_dialled 3 false \"") && dialled.length() > "line_dialled 3 false \"\"".length());
        ENGINE.pass(200);
        assertTrue(heard_all("line_dropped").isEmpty());
    }
}
