package io.tpa.tpalib.events;

import android.util.Log;

import io.tpa.tpalib.DebugFlags;
import io.tpa.tpalib.proto.Messages.Event;
import io.tpa.tpalib.proto.runtime.MessageBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends events to the upload server. An event sent now is posted at once, others wait in the queue
 * until flush(). Posts run one after another on a background thread, so they arrive in the order
 * sent. Each post body holds one or more events, each written as a varint length and the message.
 * The server's address is the system property tpa.server.url; without it nothing is posted.
 */
public class EventSender {
    private static final String TAG = "EventSender";
    public static final String SERVER_URL_PROPERTY = "tpa.server.url";

    /**
     * Holds events already serialized. Guard every access with synchronized (queue).
     */
    private static final List<byte[]> queue = new ArrayList<>();
    /**
     * A single thread keeps the posts in order. As a daemon it does not hold the process open, so
     * posts still waiting at exit are lost.
     */
    private static final ExecutorService poster = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "TpaEventSender");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static Event createEvent() {
        return new Event();
    }

    /**
     * The event is serialized right away, so later changes to it are not sent.
     */
    public static void send(Event event, boolean sendNow) {
        byte[] bytes = MessageBase.toByteArray(event);
        if (sendNow) {
            // This event goes alone in its own body, so it can arrive before events that were
            // queued earlier and not yet flushed.
            post(bytes);
        } else {
            synchronized (queue) {
                queue.add(bytes);
            }
        }
    }

    public static void flush() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        synchronized (queue) {
            if (queue.isEmpty()) return;
            for (byte[] bytes : queue) {
                writeDelimited(body, bytes);
            }
            // The queue is cleared before posting. A failed or dropped upload loses these events,
            // and nothing retries them.
            queue.clear();
        }
        // Posted outside the lock, so send() is not blocked while the body is handed off.
        postBody(body.toByteArray());
    }

    private static void post(byte[] event) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeDelimited(body, event);
        postBody(body.toByteArray());
    }

    /**
     * The length is a base-128 varint, low 7 bits first, with the high bit marking that more bytes
     * follow. 300 is written as 0xAC 0x02, and lengths below 128 take one byte.
     */
    private static void writeDelimited(ByteArrayOutputStream out, byte[] bytes) {
        int length = bytes.length;
        while ((length & ~0x7F) != 0) {
            out.write((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        out.write(length);
        out.write(bytes, 0, bytes.length);
    }

    private static void postBody(final byte[] body) {
        // The property is read on every post, so setting or clearing it affects later posts only.
        final String server = System.getProperty(SERVER_URL_PROPERTY);
        if (server == null) {
            if (DebugFlags.isEnabled()) Log.d(TAG, "No upload server set, dropping " + body.length + " bytes");
            return;
        }
        poster.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-protobuf");
                    // The body length is known in advance, so it is sent with a fixed
                    // Content-Length rather than chunked.
                    connection.setFixedLengthStreamingMode(body.length);
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    // Reading the response code completes the request. A non-2xx answer is only
                    // logged and the events are not resent.
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    if (code / 100 != 2) {
                        Log.w(TAG, "Upload server answered " + code);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Upload to " + server + " failed: " + e);
                }
            }
        });
    }
}
