package bzh.caisse.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Epson TM-T20IV on Ethernet (80 mm paper), driven with ESC/POS on TCP port 9100 through
 * RawSocket, so HwPolicy's target check and the busy guard apply to it too.
 */
public final class EpsonPrinter {
    static final int PORT = 9100;
    private static final byte ESC = 0x1b;
    private static final byte GS = 0x1d;
    private static final Charset CP1252 = Charset.forName("windows-1252");
    private volatile ExecutorService search;

    public EpsonPrinter(Context context) {
        // The printer is reached over TCP alone: nothing of the activity is kept.
    }

    public static JSONObject result(boolean ok, String code, String message) {
        try {
            return new JSONObject().put("ok", ok).put("code", code).put("message", message);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Prints on a background thread: reset, code page 16 (windows-1252), lines, feed and cut. */
    public void print(String ip, PrintDocument document, Consumer<JSONObject> done) {
        ByteArrayOutputStream ticket = new ByteArrayOutputStream();
        ticket.writeBytes(new byte[] {ESC, '@', ESC, 't', 16});
        for (String line : document.lines) {
            // Page text cannot carry printer commands: control characters become spaces.
            ticket.writeBytes(Policy.printable(line).getBytes(CP1252));
            ticket.write('\n');
        }
        ticket.writeBytes(new byte[] {ESC, 'd', 4, GS, 'V', 1});
        new Thread(() -> {
            RawSocket.Result sent = RawSocket.exchange(ip, PORT, ticket.toByteArray(), 0, 3000, 0, 0,
                    null);
            done.accept(sent.ok ? result(true, "printed", "Ticket imprimé.")
                    : result(false, sent.error, "Le ticket n’a pas été imprimé (" + sent.error + ")."));
        }, "epson-print").start();
    }

    /** DLE EOT 4: the roll paper sensor; bits 5 and 6 tell that the paper has run out. */
    public void status(String ip, Consumer<JSONObject> done) {
        new Thread(() -> {
            RawSocket.Result answer = RawSocket.exchange(ip, PORT, new byte[] {0x10, 0x04, 4}, 1, 3000,
                    2000, 0, null);
            if (!answer.ok || answer.reply.length == 0) {
                done.accept(result(false, "offline", "Imprimante injoignable : vérifiez qu’elle est "
                        + "allumée et sur le même réseau."));
            } else if ((answer.reply[0] & 0x60) != 0) {
                done.accept(result(false, "paper_out", "Papier épuisé."));
            } else {
                done.accept(result(true, "online", "Imprimante connectée, papier présent."));
            }
        }, "epson-status").start();
    }

    /**
     * Tries port 9100 on every host of the /24 of each private local IPv4 address for 8 seconds;
     * found gets each host that accepts, message the count at the end.
     */
    public synchronized void discover(Consumer<String> found, Consumer<String> message) {
        stopDiscovery();
        ExecutorService pool = Executors.newFixedThreadPool(64);
        search = pool;
        AtomicInteger count = new AtomicInteger();
        long deadline = System.currentTimeMillis() + 8000;
        for (String host : hosts()) {
            pool.execute(() -> {
                int left = (int) (deadline - System.currentTimeMillis());
                // An empty request only tests the connection.
                if (left > 0 && RawSocket.exchange(host, PORT, new byte[0], 0, Math.min(left, 1000), 0,
                        0, null).ok && !Thread.currentThread().isInterrupted()) {
                    count.incrementAndGet();
                    found.accept(host);
                }
            });
        }
        pool.shutdown();
        new Thread(() -> {
            try {
                if (!pool.awaitTermination(8, TimeUnit.SECONDS)) {
                    pool.shutdownNow();
                }
            } catch (InterruptedException stopped) {
                return;
            }
            if (search != pool) {
                return;
            }
            int printers = count.get();
            message.accept(printers == 0 ? "Aucune imprimante trouvée." : printers == 1
                    ? "1 imprimante trouvée." : printers + " imprimantes trouvées.");
        }, "epson-discovery").start();
    }

    public synchronized void stopDiscovery() {
        if (search != null) {
            search.shutdownNow();
            search = null;
        }
    }

    private static Set<String> hosts() {
        Set<String> hosts = new LinkedHashSet<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    String own = address.getHostAddress();
                    if (address instanceof Inet4Address && Policy.privateIPv4(own)) {
                        String network = own.substring(0, own.lastIndexOf('.') + 1);
                        for (int host = 1; host < 255; host++) {
                            hosts.add(network + host);
                        }
                    }
                }
            }
        } catch (SocketException noInterfaces) {
            // Nothing to search.
        }
        return hosts;
    }
}
