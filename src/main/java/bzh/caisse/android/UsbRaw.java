/*
 * Lists attached USB devices as JSON and writes a byte buffer to one device chosen by vendor and
 * product id, optionally narrowed by serial. write validates its inputs, locates the device
 * through find, and asks for permission if it is missing. It then marks the device busy, builds
 * one row per endpoint for UsbPick.choose, and opens and claims the chosen interface. The data
 * goes out in chunks, and the finally block releases the interface, closes the connection and
 * clears the busy mark. Every failure comes back as a RawSocket.Result carrying a short reason
 * string rather than as a thrown exception.
 */
package bzh.caisse.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw USB transport: locate an already-attached USB device by VID/PID,
 * request permission when missing, claim the chosen interface, and push the
 * bytes straight to a bulk endpoint. Errors surface as explicit
 * RawSocket.Result values ("not_plugged", "no_permission", "busy", ...).
 */
public final class UsbRaw {

    /**
     * Action of the broadcast the permission prompt answers with; write restricts the intent to
     * this app's package.
     */
    public static final String ACTION = "bzh.caisse.android.USB_PERMISSION";

    /**
     * Upper bound per bulkTransfer call: a 40000-byte buffer whose chunks are fully accepted goes
     * out as 16384, 16384 and 7232 bytes.
     */
    private static final int CHUNK = 16384;
    /**
     * Keys "vid:pid" of writes in progress, shared by all threads and guarded by locking on the
     * set itself; two devices with the same ids share one key.
     */
    private static final Set<String> BUSY = new HashSet<>();

    private UsbRaw() {}

    /**
     * Returns the first device in the manager's list that matches, or null when none does.
     */
    private static UsbDevice find(UsbManager manager, int vendorId, int productId,
                                  String serial) {
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() != vendorId || device.getProductId() != productId)
                continue;
            // When a serial was saved and permission is held, a readable serial
            // must match; an unreadable one keeps the plain VID/PID match.
            if (serial == null || serial.isEmpty() || !manager.hasPermission(device))
                return device;
            try {
                String s = device.getSerialNumber();
                if (s == null || serial.equals(s)) return device;
            } catch (SecurityException ignored) {
                // Reading the serial was refused, so the VID/PID match stands.
                return device;
            }
        }
        return null;
    }

    /** Connected USB devices as JSON. */
    public static JSONArray list(Context context) throws JSONException {
        JSONArray out = new JSONArray();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // With no USB service the caller gets an empty array, not an error.
        if (manager == null) return out;
        for (UsbDevice device : manager.getDeviceList().values()) {
            JSONObject item = new JSONObject();
            item.put("vid", device.getVendorId());
            item.put("pid", device.getProductId());
            item.put("name", device.getProductName() == null ? "" : device.getProductName());
            // Set when at least one interface reports the printer class.
            boolean printer = false;
            for (int i = 0; i < device.getInterfaceCount(); i++)
                if (device.getInterface(i).getInterfaceClass() == UsbPick.CLASS_PRINTER)
                    printer = true;
            item.put("printer", printer);
            item.put("permission", manager.hasPermission(device));
            out.put(item);
        }
        return out;
    }

    /** Push a byte stream to the device (one command or a whole multi-page
     *  batch). */
    public static RawSocket.Result write(Context context, int vendorId, int productId,
                                         String serial, byte[] data, int timeoutMs) {
        if (!UsbPick.idsOk(vendorId, productId))
            return RawSocket.refuse("bad_usb");
        // Null and empty buffers are refused under the same "too_large" reason as oversized ones.
        if (data == null || data.length == 0 || data.length > HwPolicy.MAX_BYTES)
            return RawSocket.refuse("too_large");
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) return RawSocket.refuse("no_usb");
        UsbDevice device = find(manager, vendorId, productId, serial);
        if (device == null) return RawSocket.refuse("not_plugged");

        // The permission request is asynchronous: this call returns "no_permission" at once, and
        // the caller must call write again after the user grants access.
        if (!manager.hasPermission(device)) {
            PendingIntent intent = PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION).setPackage(context.getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE);
            manager.requestPermission(device, intent);
            return RawSocket.refuse("no_permission");
        }

        String key = vendorId + ":" + productId;
        // Checking and adding inside one lock keeps two threads from both claiming the same key.
        synchronized (BUSY) {
            if (BUSY.contains(key)) return RawSocket.refuse("busy");
            BUSY.add(key);
        }
        UsbDeviceConnection connection = null;
        UsbInterface usbInterface = null;
        // Turns true once a bulkTransfer returns without error, so failures can report that part
        // of the data may already have reached the device.
        boolean any = false;
        try {
            // One row per endpoint: interface index, endpoint index, interface
            // class, direction (0 = out, 1 = in), type (2 = bulk, else 0).
            List<int[]> shapes = new ArrayList<>();
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface candidate = device.getInterface(i);
                for (int e = 0; e < candidate.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = candidate.getEndpoint(e);
                    shapes.add(new int[] {i, e, candidate.getInterfaceClass(),
                            endpoint.getDirection() == UsbConstants.USB_DIR_OUT ? 0 : 1,
                            endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK ? 2 : 0});
                }
            }
            // As the rows above are built, pick[0] is an interface index and pick[1] an endpoint
            // index into it.
            int[] pick = UsbPick.choose(shapes.toArray(new int[0][]));
            if (pick == null) return RawSocket.refuse("no_endpoint");
            usbInterface = device.getInterface(pick[0]);
            UsbEndpoint endpoint = usbInterface.getEndpoint(pick[1]);

            connection = manager.openDevice(device);
            if (connection == null) return RawSocket.refuse("open_failed");
            // Passing true lets the claim detach a kernel driver bound to the interface.
            if (!connection.claimInterface(usbInterface, true))
                return RawSocket.refuse("claim_failed");

            // The clamped value is the timeout for each chunk's transfer, not for the whole write.
            int deadline = HwPolicy.clamp(timeoutMs, 1000, 190000);
            int offset = 0;
            while (offset < data.length) {
                int length = Math.min(CHUNK, data.length - offset);
                // A transfer may accept fewer bytes than asked, so the offset advances by the
                // count actually sent.
                int sent = connection.bulkTransfer(endpoint, data, offset, length, deadline);
                // A negative count is a failure; the second flag says whether earlier chunks
                // already went out.
                if (sent < 0) return new RawSocket.Result(false, any || offset > 0,
                        new byte[0], "usb_write");
                any = true;
                offset += sent;
            }
            return new RawSocket.Result(true, true, new byte[0], "");
        } catch (RuntimeException ex) {
            return new RawSocket.Result(false, any, new byte[0], "usb");
        } finally {
            if (connection != null) {
                if (usbInterface != null) {
                    // A failed release is swallowed so that close and the busy-key removal still
                    // run.
                    try { connection.releaseInterface(usbInterface); }
                    catch (RuntimeException ignored) {}
                }
                connection.close();
            }
            // Removing the key in finally frees the device after every early return and every
            // exception.
            synchronized (BUSY) {
                BUSY.remove(key);
            }
        }
    }
}
