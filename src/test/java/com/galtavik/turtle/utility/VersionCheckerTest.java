/*
 * Runs VersionChecker against a local HTTP server that answers every request with a "version="
 * line, pointing it there through the version.url system property. A newer version shows up as the
 * exception from its dialog, an equal one as a normal return, and an address with no listener as
 * an ERROR line in log4j output.
 */
package com.galtavik.turtle.utility;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.awt.HeadlessException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;

// without a display, the dialog that run() asks for is a HeadlessException
public class VersionCheckerTest {

    static {
        // Setting the property in a static block puts AWT in headless mode before any test touches
        // it.
        System.setProperty("java.awt.headless", "true");
    }

    private HttpServer server;

    private void serve(String version) throws Exception {
        // Port 0 lets the system choose a free port, and the chosen port is read back when
        // building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("version=" + version + "\n").getBytes();
            // The length is given in advance, so the body is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("version.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test(expected = HeadlessException.class)
    public void newerVersionAsksForDialog() throws Exception {
        serve("99.0");
        new VersionChecker(null).run();
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        // For "1.0" the test expects run to return without showing a dialog.
        serve("1.0");
        new VersionChecker(null).run();
    }

    @Test
    public void unreadableAddressIsLogged() throws Exception {
        int port;
        // The port is closed again before use, so the request finds no listener and fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("version.url", "http://127.0.0.1:" + port + "/");
        StringWriter log = new StringWriter();
        Logger.getLogger(VersionChecker.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        new VersionChecker(null).run();
        // SimpleLayout begins each line with the level name, so an error logged by run starts the
        // captured text with "ERROR".
        assertTrue(log.toString().startsWith("ERROR"));
    }
}
