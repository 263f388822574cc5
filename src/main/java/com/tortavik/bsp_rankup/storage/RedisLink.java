/*
 * Keeps two Redis connections per link: a daemon subscriber thread that reconnects in a loop and
 * passes each channel message to the listener, and a single-thread executor that owns the
 * publishing socket. Every connect, send and close on that socket runs on the executor in
 * submission order, so pubSocket, pubIn and pubOut are touched on that thread alone. The volatile
 * flags and subSocket are shared with the caller's thread for status and close. The constructor
 * starts both sides at once, and once close has run, publish does nothing.
 */
package com.tortavik.bsp_rankup.storage;

import com.tortavik.bsp_rankup.BSPRankUp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * RankUp's own small Redis client for cross-server notices: one connection SUBSCRIBEs to the
 * channel and hands every message to the listener, another PUBLISHes. Both log in with AUTH when a
 * password is set. The subscriber reconnects by itself after an outage; the publisher reconnects
 * on the next send. Nothing here blocks the server thread.
 */
public final class RedisLink {

    /** Where Redis is. Servers sharing notices use the same channel, which gets the bsp_ru: prefix. */
    public record Settings(String host, int port, String username, String password, String channel) {
        /**
         * The prefix is added here, so a channel "main" is used on the wire as "bsp_ru:main".
         */
        public String fullChannel() {
            return "bsp_ru:" + channel;
        }

        @Override
        public String toString() {
            // Used in log lines and status; it prints host, port and channel but neither username
            // nor password.
            return host + ":" + port + " " + fullChannel();
        }
    }

    /**
     * Bounds only the connect; no read timeout is set, so a subscriber read waits until a message
     * comes or the socket is closed.
     */
    private static final int CONNECT_TIMEOUT_MS = 3_000;
    /**
     * Pause before the subscriber tries again, after a failure or after the connection drops.
     */
    private static final long RETRY_MS = 2_000;

    private final Settings settings;
    private final Consumer<String> onMessage;
    private final ExecutorService sender;
    private final Thread subscriber;
    private volatile boolean closed;
    private volatile boolean subscribed;
    private volatile boolean publishing;
    /**
     * Starts empty so status shows no error part until a failure is recorded.
     */
    private volatile String lastError = "";
    /**
     * Volatile so close, on another thread, sees the current socket and can close it to break the
     * subscriber's blocking read.
     */
    private volatile Socket subSocket;
    private Socket pubSocket;
    private InputStream pubIn;
    private OutputStream pubOut;

    public RedisLink(Settings settings, Consumer<String> onMessage) {
        this.settings = settings;
        this.onMessage = onMessage;
        this.sender = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "RankUp Redis publisher");
            t.setDaemon(true);
            return t;
        });
        // The first connect runs on the executor so the constructor never waits on the network.
        sender.execute(this::connectPublisher);
        this.subscriber = new Thread(this::subscribeLoop, "RankUp Redis subscriber");
        subscriber.setDaemon(true);
        subscriber.start();
    }

    /** Sends a message to every server on the channel; a failure is noted, not thrown. */
    public void publish(String message) {
        if (closed) return;
        // Sends run one at a time on the executor, so two commands never interleave on the socket.
        sender.execute(() -> {
            if (closed) return;
            try {
                // Reconnects lazily; after a failed connect closePublisher has left pubSocket
                // null, so the next line drops this message without retrying it.
                if (pubSocket == null) connectPublisher();
                if (pubSocket == null) return;
                command(pubOut, "PUBLISH", settings.fullChannel(), message);
                // The reply, the count of receivers, is read only to keep the stream in step; an
                // error reply throws and closes the connection.
                Resp.read(pubIn);
            } catch (IOException e) {
                failed(e);
                closePublisher();
            }
        });
    }

    /** True while the subscribed connection is up. */
    public boolean subscribed() {
        return subscribed;
    }

    /** True until a send fails (and again once one gets through). */
    public boolean publishing() {
        return publishing;
    }

    public String status() {
        return "Redis " + settings + ": " + (subscribed ? "subscribed" : "not subscribed") + ", "
                + (publishing ? "publishing" : "not publishing")
                + (lastError.isEmpty() ? "" : ", last error: " + lastError);
    }

    /**
     * closed is set first so both loops stop. Closing subSocket ends the subscriber's blocking
     * read, closePublisher is queued before shutdown so it still runs, and the interrupt cuts
     * short a retry sleep.
     */
    public void close() {
        closed = true;
        subscribed = false;
        publishing = false;
        quietly(subSocket);
        sender.execute(this::closePublisher);
        sender.shutdown();
        subscriber.interrupt();
    }

    private void connectPublisher() {
        if (closed) return;
        try {
            Socket s = open();
            pubSocket = s;
            pubIn = new BufferedInputStream(s.getInputStream());
            pubOut = new BufferedOutputStream(s.getOutputStream());
            auth(pubIn, pubOut);
            // Set only after AUTH succeeds; an error reply to AUTH throws and lands in the catch.
            publishing = true;
        } catch (IOException e) {
            failed(e);
            closePublisher();
        }
    }

    /**
     * pubIn and pubOut are left as they are, but publish checks pubSocket first, so they are not
     * used again.
     */
    private void closePublisher() {
        publishing = false;
        quietly(pubSocket);
        pubSocket = null;
    }

    private void subscribeLoop() {
        while (!closed) {
            try (Socket s = open()) {
                subSocket = s;
                InputStream in = new BufferedInputStream(s.getInputStream());
                OutputStream out = new BufferedOutputStream(s.getOutputStream());
                auth(in, out);
                command(out, "SUBSCRIBE", settings.fullChannel());
                // Waits for the SUBSCRIBE confirmation before reporting subscribed; an error reply
                // throws here.
                Resp.read(in);
                subscribed = true;
                BSPRankUp.LOGGER.info("RankUp: subscribed to Redis {}", settings);
                while (!closed) {
                    Object reply = Resp.read(in);
                    // Pushed messages arrive as ["message", channel, payload]; any other reply is
                    // skipped.
                    if (reply instanceof List<?> parts && parts.size() == 3 && "message".equals(parts.get(0))) {
                        // The listener runs on this thread, so no further message is read until it
                        // returns.
                        onMessage.accept(String.valueOf(parts.get(2)));
                    }
                }
            } catch (IOException e) {
                // During close the read fails because the socket was closed on purpose, so nothing
                // is logged.
                if (!closed) failed(e);
            } finally {
                subscribed = false;
            }
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * On a failed connect the socket is closed before the error goes on.
     */
    private Socket open() throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(settings.host(), settings.port()), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        return s;
    }

    /** AUTH with the password, and the username only where one is set (ACL users). */
    private void auth(InputStream in, OutputStream out) throws IOException {
        // An empty password means no AUTH is sent at all.
        if (settings.password().isEmpty()) return;
        if (settings.username().isEmpty()) command(out, "AUTH", settings.password());
        else command(out, "AUTH", settings.username(), settings.password());
        Resp.read(in);
    }

    /**
     * Writes a RESP array of bulk strings: PUBLISH bsp_ru:main hi becomes
     * "*3\r\n$7\r\nPUBLISH\r\n$11\r\nbsp_ru:main\r\n$2\r\nhi\r\n".
     */
    private static void command(OutputStream out, String... parts) throws IOException {
        out.write(("*" + parts.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
        for (String p : parts) Resp.bulk(out, p);
        out.flush();
    }

    private void failed(IOException e) {
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        // A retry every two seconds during an outage repeats the same message, so it is logged
        // once until the error text changes.
        if (!message.equals(lastError)) {
            BSPRankUp.LOGGER.warn("RankUp: Redis {}: {}", settings, message);
        }
        lastError = message;
    }

    private static void quietly(Socket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
            // already gone
        }
    }
}
