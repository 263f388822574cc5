package com.tortavik.bsp_rankup.gametest;

import com.tortavik.bsp_rankup.storage.Resp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A throwaway Redis for the network tests, speaking just enough of the wire to carry them: AUTH, PING,
 * SUBSCRIBE and PUBLISH. It does not store or expire anything. Stoppable and restartable by hand, so
 * the tests can hold and end a connection.
 */
public final class FakeRedis implements AutoCloseable {

    private final String password;
    private final int port;
    private volatile ServerSocket listener;
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<Client>> channels = new ConcurrentHashMap<>();

    private FakeRedis(String password, int port) throws IOException {
        this.password = password;
        this.port = port;
        listen();
    }

    /**
     * Starts a fake answering on 127.0.0.1 at a port that was free a moment ago.
     *
     * @param password what a client must AUTH with, or "" for a Redis with no password
     */
    public static FakeRedis start(String password) throws IOException {
        int port;
        // The port is only known to be free when the probe closes; another process could take it
        // before the bind in listen().
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        return new FakeRedis(password, port);
    }

    public int port() {
        return port;
    }

    /**
     * How many connections are holding a SUBSCRIBE on the channel.
     */
    public int subscribers(String channel) {
        Set<Client> set = channels.get(channel);
        return set == null ? 0 : set.size();
    }

    /**
     * Stops listening and drops every connection and subscription.
     */
    public void stop() {
        ServerSocket l = listener;
        listener = null;
        if (l != null) {
            try {
                l.close();
            } catch (IOException ignored) {
            }
        }
        for (Client c : clients) {
            c.close();
        }
        clients.clear();
        channels.clear();
    }

    public void restart() throws IOException {
        if (listener == null) {
            listen();
        }
    }

    @Override
    public void close() {
        stop();
    }

    private void listen() throws IOException {
        ServerSocket l = new ServerSocket();
        // Reuse lets restart() bind the same port again while the old connections are still
        // closing.
        l.setReuseAddress(true);
        l.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        listener = l;
        Thread t = new Thread(() -> {
            // Each accept loop owns one socket; once stop() swaps the listener out, the loop ends
            // even though accept may throw first.
            while (listener == l) {
                try {
                    Socket s = l.accept();
                    Client c = new Client(s);
                    clients.add(c);
                    Thread ct = new Thread(c::serve, "fake-redis-client");
                    ct.setDaemon(true);
                    ct.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "fake-redis-accept");
        t.setDaemon(true);
        t.start();
    }

    /** One accepted connection, possibly sitting in SUBSCRIBE. */
    private final class Client {
        private final Socket socket;
        private final OutputStream out;
        private boolean authed;
        private boolean subscribed;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
            // With an empty password a client counts as logged in from the start, as a Redis with
            // no password does.
            this.authed = password.isEmpty();
        }

        void serve() {
            try (socket) {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                while (true) {
                    Object command = Resp.read(in);
                    if (!(command instanceof List<?> args) || args.isEmpty()) {
                        reply("-ERR protocol\r\n");
                        continue;
                    }
                    String cmd = String.valueOf(args.get(0)).toUpperCase(Locale.ROOT);
                    if (cmd.equals("AUTH")) {
                        // The last argument is the password, so both "AUTH pw" and "AUTH user pw"
                        // are checked the same way. With no password set the client stays logged in.
                        authed = password.isEmpty() || String.valueOf(args.get(args.size() - 1)).equals(password);
                        reply(authed ? "+OK\r\n" : "-WRONGPASS invalid username-password pair or user is disabled.\r\n");
                        continue;
                    }
                    if (!authed) {
                        reply("-NOAUTH Authentication required.\r\n");
                        continue;
                    }
                    if (cmd.equals("PING")) {
                        // Once a connection subscribes, a PING must come back as a two-part array
                        // rather than +PONG, as Redis does in that mode.
                        if (subscribed) {
                            array("pong", "");
                        } else {
                            reply("+PONG\r\n");
                        }
                        continue;
                    }
                    if (cmd.equals("SUBSCRIBE") && args.size() == 2) {
                        String ch = String.valueOf(args.get(1));
                        channels.computeIfAbsent(ch, k -> ConcurrentHashMap.newKeySet()).add(this);
                        subscribed = true;
                        // The reply is written under the client's lock so a message published from
                        // another connection cannot interleave with it.
                        synchronized (this) {
                            out.write("*3\r\n".getBytes(StandardCharsets.US_ASCII));
                            Resp.bulk(out, "subscribe");
                            Resp.bulk(out, ch);
                            // The subscriber count is always 1, since a connection here can only
                            // hold one channel per SUBSCRIBE.
                            out.write(":1\r\n".getBytes(StandardCharsets.US_ASCII));
                            out.flush();
                        }
                        continue;
                    }
                    if (cmd.equals("PUBLISH") && args.size() == 3) {
                        String ch = String.valueOf(args.get(1));
                        String message = String.valueOf(args.get(2));
                        int n = 0;
                        for (Client c : channels.getOrDefault(ch, Set.of())) {
                            if (c.message(ch, message)) {
                                n++;
                            }
                        }
                        // The reply counts only subscribers that could still be written to.
                        reply(":" + n + "\r\n");
                        continue;
                    }
                    reply("-ERR unknown command '" + cmd + "'\r\n");
                }
            } catch (IOException connectionGone) {
                // a client hanging up is not an error
            } finally {
                clients.remove(this);
                // A closed connection is removed from every channel so subscribers() drops back
                // and publishes skip it.
                channels.values().forEach(set -> set.remove(this));
            }
        }

        private synchronized void reply(String raw) throws IOException {
            out.write(raw.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        private synchronized void array(String... parts) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            buf.write(("*" + parts.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
            for (String p : parts) {
                Resp.bulk(buf, p);
            }
            out.write(buf.toByteArray());
            out.flush();
        }

        /** A published message, as Redis would push it, or false when the holder is gone. */
        boolean message(String channel, String message) {
            try {
                array("message", channel, message);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
