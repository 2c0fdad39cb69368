/*
 * Lets tests read back USB bulk output: each bulkTransfer appends its slice of data to SENT and
 * records the endpoint address, while claiming, releasing and closing always succeed and do
 * nothing.
 */
package bzh.caisse.android;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what goes to each bulk endpoint: Robolectric's own connection blocks past 1 KiB. */
@Implements(UsbDeviceConnection.class)
public class UsbConnectionShadow {
    /**
     * Shared by every connection and never reset here, so a test has to clear it to see only its
     * own bytes.
     */
    static final ByteArrayOutputStream SENT = new ByteArrayOutputStream();
    static int endpoint;

    @Implementation protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation protected int bulkTransfer(UsbEndpoint out, byte[] data, int offset, int length, int timeout) {
        endpoint = out.getAddress();
        SENT.write(data, offset, length);
        return length;
    }

    @Implementation protected void close() {
    }
}
