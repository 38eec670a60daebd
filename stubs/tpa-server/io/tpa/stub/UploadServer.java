/*
 * STAND-IN for the feedback SDK's upload server, which is unknown (no address, API or format of
 * it is in the tree). It takes what io.tpa.tpalib.events.EventSender posts: HTTP POST bodies
 * holding one or more protobuf Events (io.tpa.tpalib.proto.Messages.Event), each written as a
 * varint length and the message. It stores each Event as received: as event-N.pb files when
 * given a folder, else in memory for tests.
 *
 * Run: java stubs/tpa-server/io/tpa/stub/UploadServer.java PORT [FOLDER], then start the app with
 * -Dtpa.server.url=http://127.0.0.1:PORT/
 */
package io.tpa.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UploadServer {
    private final HttpServer server;
    private final File folder;
    private final BlockingQueue<byte[]> events = new LinkedBlockingQueue<>();
    private int count;

    /**
     * Listens on 127.0.0.1 at the port, or a free one for port 0.
     */
    public UploadServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 405;
                if ("POST".equals(exchange.getRequestMethod())) {
                    status = receive(exchange.getRequestBody()) ? 200 : 400;
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The next stored Event, or null when none arrives within the time.
     */
    public byte[] next(long timeoutMillis) throws InterruptedException {
        return events.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized boolean receive(InputStream body) throws IOException {
        DataInputStream in = new DataInputStream(body);
        int first;
        while ((first = in.read()) != -1) {
            int length = 0;
            int shift = 0;
            for (int b = first; ; b = in.read()) {
                if (b == -1 || shift > 28) return false;
                length |= (b & 0x7F) << shift;
                shift += 7;
                if ((b & 0x80) == 0) break;
            }
            byte[] event = new byte[length];
            in.readFully(event);
            if (folder != null) {
                Files.write(new File(folder, "event-" + (++count) + ".pb").toPath(), event);
            } else {
                events.add(event);
            }
        }
        return true;
    }

    public static void main(String[] args) throws IOException {
        File folder = args.length > 1 ? new File(args[1]) : null;
        if (folder != null) folder.mkdirs();
        UploadServer server = new UploadServer(Integer.parseInt(args[0]), folder);
        System.out.println("TPA upload stand-in at " + server.url() + (folder != null ? ", storing in " + folder : ""));
    }
}
