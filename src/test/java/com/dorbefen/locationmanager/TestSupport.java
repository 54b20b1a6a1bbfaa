/*
 * await polls a condition every 10 ms and drains Robolectric's main looper between polls, so
 * callbacks posted there run; it fails after 5 seconds. Server is an HTTP server on the loopback
 * address and a free port. It records each request body in arrival order and answers with the
 * status given to it and no body. close stops it at once, so it fits try-with-resources.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helpers: waiting for work on the library's thread pool, and an HTTP server on this machine that
 * keeps what is posted to it and answers with a given status.
 */
public class TestSupport {
    /**
     * The condition is checked first, so one already true returns without idling the looper.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Robolectric's main looper runs posted work only when idled; without this, work
            // posted to it never runs and await times out.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static class Server implements AutoCloseable {
        /**
         * Synchronized because the server's thread adds bodies while the test thread reads them.
         */
        public final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
        private final HttpServer server;

        public Server(int status) throws IOException {
            // Port 0 lets the system choose a free port; backlog 0 asks for the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
        }

        public String url() {
            return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
