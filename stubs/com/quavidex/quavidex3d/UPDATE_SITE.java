/*
 * The update site's stand-in: the real site cannot be had here. It serves a folder over HTTP on
 * this machine (Jetty's ResourceHandler): a plain request gets 200 and the whole file, a
 * "Range: bytes=A-B" request gets 206 and just those bytes. Each request is printed and kept in ASKED.
 * Start: java -cp <test class path> com.quavidex.quavidex3d.UPDATE_SITE FOLDER PORT
 */
package com.quavidex.quavidex3d;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.resource.ResourceFactory;

public final class UPDATE_SITE {

    /** Each request as "PATH RANGE", the range null when none was asked. */
    public static final List<String> ASKED = Collections.synchronizedList(new ArrayList<String>());

    /** Serves the folder on the loopback address; port 0 takes a free one. */
    public static Server serve(String folder, int port) throws Exception {
        // Only the loopback address is bound, so unlike a public site this one is reached only
        // from this machine, where the app runs in Robolectric.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // Files are read afresh at each request, so a site changed in place is served as it is now.
        ResourceHandler files = new ResourceHandler() {
            @Override
            protected HttpContent.Factory newHttpContentFactory() {
                return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes());
            }
        };
        files.setBaseResource(ResourceFactory.of(server).newResource(Paths.get(folder).toAbsolutePath()));
        files.setDirAllowed(false);
        server.setHandler(new Handler.Wrapper(files) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                String asked = request.getHttpURI().getPath() + " " + request.getHeaders().get("Range");
                System.out.println("site " + asked);
                ASKED.add(asked);
                return super.handle(request, response, callback);
            }
        });
        server.start();
        return server;
    }

    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void main(String[] arguments) throws Exception {
        Server server = serve(arguments[0], Integer.parseInt(arguments[1]));
        System.out.println("update site on http://127.0.0.1:" + port(server) + "/ serving " + arguments[0]);
        server.join();
    }
}
