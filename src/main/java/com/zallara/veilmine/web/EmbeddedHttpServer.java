/*
 * Wraps the JDK HttpServer. start binds host and port, sends every request to the single
 * ApiRouter, and runs handlers on a pool of two daemon threads. stop shuts the server down and
 * then the pool, and it does nothing before start.
 */
package com.zallara.veilmine.web;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class EmbeddedHttpServer {
    private final String host;
    private final int port;
    private final ApiRouter router;
    private HttpServer server;
    private ExecutorService executor;

    public EmbeddedHttpServer(String host, int port, ApiRouter router) {
        this.host = host;
        this.port = port;
        this.router = router;
    }

    public void start() throws IOException {
        // 64 is the backlog of pending connections the socket may queue.
        server = HttpServer.create(new InetSocketAddress(host, port), 64);
        // The "/" context matches every path, so ApiRouter does all the routing.
        server.createContext("/", router);
        // With two threads, at most two requests are handled at once and the rest wait in the pool
        // queue.
        executor = Executors.newFixedThreadPool(2, new WebThreadFactory());
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            // Waits up to one second for exchanges in progress before closing.
            server.stop(1);
        }
        if (executor != null) {
            // shutdownNow interrupts handlers that are still running.
            executor.shutdownNow();
        }
    }

    private static final class WebThreadFactory implements ThreadFactory {
        private int index;

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "VeilMineX-Web-" + (++index));
            // Daemon threads do not keep the JVM alive at shutdown.
            thread.setDaemon(true);
            return thread;
        }
    }
}
