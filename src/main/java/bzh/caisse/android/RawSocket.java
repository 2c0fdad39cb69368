/*
 * Sends one request over a plain TCP socket to an IPv4 literal and gathers a bounded reply.
 * exchange first asks HwPolicy to approve the target, then checks the request size. It reserves
 * the target in the shared BUSY set so only one exchange per target runs across threads, and
 * bounds the timing and size arguments. It then opens the socket through the optional Connector or
 * the default open, writes, and reads. Its finally block closes the socket and releases the
 * target, and every outcome comes back as a Result rather than an exception.
 */
package bzh.caisse.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

public final class RawSocket {

    /**
     * Lets callers supply their own socket opener; when it is null, exchange uses open.
     */
    public interface Connector {
        Socket open(String ip, int port, int connectMs) throws IOException;
    }

    /**
     * Targets with an exchange in flight, keyed by HwPolicy.targetId and guarded by synchronizing
     * on the set itself.
     */
    private static final Set<String> BUSY = new HashSet<>();

    private RawSocket() {
    }

    /**
     * ok marks success, sent marks that the request was written, and error is empty on success or
     * holds a short reason code.
     */
    public static final class Result {
        public final boolean ok;
        public final boolean sent;
        public final byte[] reply;
        public final String error;

        Result(boolean ok, boolean sent, byte[] reply, String error) {
            this.ok = ok;
            this.sent = sent;
            this.reply = reply;
            this.error = error;
        }
    }

    /**
     * Used for failures before anything was written, with an empty reply.
     */
    static Result refuse(String reason) {
        return new Result(false, false, new byte[0], reason);
    }

    // Sends the request to one target at a time and collects the reply until the
    // limit, the overall deadline, the end of stream or a pause after data arrived.
    public static Result exchange(String ip, int port, byte[] request, int readLimit,
                                  int connectMs, int timeoutMs, int fragmentMs, Connector connector) {
        // A non-empty reason from HwPolicy.check ends the call before any reservation, so BUSY is
        // untouched.
        String rejected = HwPolicy.check(ip, port);
        if (!rejected.isEmpty()) {
            return refuse(rejected);
        }
        if (request == null || request.length > HwPolicy.MAX_BYTES) {
            return refuse("too_large");
        }
        String target = HwPolicy.targetId(ip, port);
        // Check and add happen under one lock, so two concurrent calls for the same target cannot
        // both pass; the second gets busy instead of waiting.
        synchronized (BUSY) {
            if (BUSY.contains(target)) {
                return refuse("busy");
            }
            BUSY.add(target);
        }
        // Bounds passed to clamp: a reply of up to 64 KiB, a connect time of 100 ms to 190 s, an
        // overall timeout of up to 190 s and a pause of up to 10 s.
        int limit = HwPolicy.clamp(readLimit, 0, 64 * 1024);
        int connect = HwPolicy.clamp(connectMs, 100, 190000);
        int timeout = HwPolicy.clamp(timeoutMs, 0, 190000);
        int fragment = HwPolicy.clamp(fragmentMs, 0, 10_000);

        Socket socket = null;
        boolean sent = false;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Result result;
        try {
            try {
                socket = connector != null
                        ? connector.open(ip, port, connect)
                        : open(ip, port, connect);
            } catch (IOException e) {
                // Returning here still runs the finally block, which releases the target; socket
                // is still null, so nothing is closed.
                return refuse("connect");
            }
            // An empty request only tests that the target accepts a connection.
            if (request.length == 0) {
                return new Result(true, false, new byte[0], "");
            }
            try {
                OutputStream output = socket.getOutputStream();
                output.write(request);
                output.flush();
            } catch (IOException e) {
                return new Result(false, true, new byte[0], "write");
            }
            sent = true;
            // A zero limit or timeout means no reply is awaited, so the call succeeds right after
            // the write.
            if (limit == 0 || timeout == 0) {
                return new Result(true, true, new byte[0], "");
            }
            long deadline = System.currentTimeMillis() + timeout;
            InputStream input = socket.getInputStream();
            byte[] buffer = new byte[4096];
            while (received.size() < limit) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    break;
                }
                // Once some data has arrived, each read waits at most fragment ms: with timeout
                // 5000 and fragment 200, a device that goes quiet after its first bytes ends the
                // exchange about 200 ms later instead of at the deadline.
                if (received.size() > 0 && fragment > 0) {
                    remaining = Math.min(remaining, fragment);
                }
                // Kept at least 1 because a socket timeout of 0 would block without limit.
                socket.setSoTimeout((int) Math.max(1, remaining));
                try {
                    // Never asks for more than the bytes still allowed, so the reply cannot exceed
                    // limit.
                    int part = input.read(buffer, 0, Math.min(buffer.length, limit - received.size()));
                    if (part < 0) {
                        break;
                    }
                    received.write(buffer, 0, part);
                } catch (SocketTimeoutException timedOut) {
                    // A timeout before any data just loops again; the deadline check then ends the
                    // wait.
                    if (received.size() > 0 && fragment > 0) {
                        break;
                    }
                }
            }
            result = new Result(true, true, received.toByteArray(), "");
        } catch (IOException e) {
            // A later I/O error still counts as success when partial data exists; otherwise it is
            // a failure whose reason follows sent.
            result = received.size() > 0
                    ? new Result(true, sent, received.toByteArray(), "")
                    : new Result(false, sent, new byte[0], sent ? "write" : "connect");
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            synchronized (BUSY) {
                BUSY.remove(target);
            }
        }
        return result;
    }

    /**
     * Builds the address from the literal's bytes with getByAddress, so no name lookup happens;
     * TCP_NODELAY is on, so small writes go out at once.
     */
    private static Socket open(String ip, int port, int connectMs) throws IOException {
        Socket socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(InetAddress.getByAddress(ipBytes(ip)), port),
                connectMs);
        return socket;
    }

    /**
     * Expects four dotted decimal parts; values from 128 to 255 wrap to negative bytes with the
     * same bit pattern, so 192 becomes -64.
     */
    static byte[] ipBytes(String literal) {
        String[] parts = literal.split("\\.");
        byte[] bytes = new byte[4];
        for (int index = 0; index < 4; index++) {
            bytes[index] = (byte) Integer.parseInt(parts[index]);
        }
        return bytes;
    }
}
