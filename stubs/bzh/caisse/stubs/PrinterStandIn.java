package bzh.caisse.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Stand-in for the Epson TM-T20IV receipt printer (a device, not rebuilt here): a TCP server on
 * a given address, port 9100, that keeps every byte it receives, answers DLE EOT n with one
 * status byte (paper present unless set out of paper) and gives the text it printed, ESC/POS
 * commands left out and windows-1252 decoded.
 */
public final class PrinterStandIn implements Closeable {
    private static final int ESC = 0x1b, GS = 0x1d, DLE = 0x10;
    private final ServerSocket server = new ServerSocket();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean paperOut;

    public PrinterStandIn(String address) throws IOException {
        server.bind(new InetSocketAddress(InetAddress.getByName(address), 9100));
        Thread thread = new Thread(this::serve, "printer-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void paperOut(boolean out) {
        paperOut = out;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                InputStream input = client.getInputStream();
                int before = -1, last = -1;
                for (int value; (value = input.read()) != -1; before = last, last = value) {
                    synchronized (received) {
                        received.write(value);
                    }
                    // This fires as soon as EOT arrives, before the n byte is read, and sends the
                    // roll-paper byte whatever n is. An ESC/POS printer waits for n and answers
                    // DLE EOT 1, 2, 3 and 4 each with a different status byte.
                    if (before == DLE && last == 0x04) {
                        // Roll paper sensor: fixed bits 1 and 4, bits 5 and 6 when the paper is out.
                        client.getOutputStream().write(paperOut ? 0x72 : 0x12);
                    }
                }
            } catch (IOException closed) {
                // The next client, or the end.
            }
        }
    }

    public byte[] bytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /** The printed text: ESC @, ESC x n, GS V m [n] and DLE EOT n are commands, LF ends a line. */
    public String text() {
        byte[] data = bytes();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 0xff;
            if (value == ESC) {
                i += i + 1 < data.length && data[i + 1] == '@' ? 1 : 2;
            } else if (value == GS) {
                i += i + 2 < data.length && data[i + 1] == 'V' && (data[i + 2] & 0xff) >= 65 ? 3 : 2;
            } else if (value == DLE) {
                i += 2;
            } else if (value == '\n' || value >= 0x20) {
                text.write(value);
            }
        }
        return new String(text.toByteArray(), Charset.forName("windows-1252"));
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
