package bzh.caisse.android;

import static bzh.caisse.android.Till.click;
import static bzh.caisse.android.Till.dialog;
import static bzh.caisse.android.Till.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbConnectionShadow.class)
public class HardwareTest {
    private final Till till = new Till();

    @Test public void capsTellWhatTheTabletHas() throws Exception {
        shadowOf(till.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        assertEquals("{\"tcp\":true,\"readIdle\":true,\"probe\":true,\"bt\":true,\"usb\":true,\"version\":\"1.2.2\"}",
                till.call("hw", "{document: {op: 'caps'}}").toString());
        assertEquals("bad_op", till.call("hw", "{document: {op: 'serial.write'}}").getString("error"));
    }

    @Test public void tcpRunsOnceTheUserApprovesTheTarget() throws Exception {
        Till.isolated();
        try (ServerSocket device = new ServerSocket()) {
            device.bind(new InetSocketAddress("10.77.0.20", 9100));
            Thread echo = new Thread(() -> {
                for (int n = 0; n < 2; n++) {
                    try (Socket client = device.accept()) {
                        InputStream input = client.getInputStream();
                        client.getOutputStream().write(input.readNBytes(5));
                    } catch (Exception closed) {
                        return;
                    }
                }
            });
            echo.start();
            String hello = "{document: {op: 'tcp', args: {host: '10.77.0.20', port: 9100, data: 'aGVsbG8=', read: 64, readTimeoutMs: 5000}}}";
            List<String> replies = till.post("hw", hello);
            AlertDialog approval = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(approval).getMessage().toString().contains("10.77.0.20 (port 9100) ?\nUsage habituel de ce port : impression directe"));
            approval.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("aGVsbG8=", till.result(replies).getString("reply"));
            int dialogs = ShadowDialog.getShownDialogs().size();
            assertTrue(till.call("hw", hello).getBoolean("ok"));
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

            click(till.bar, "Imprimante");
            click(dialog(), "Oublier 10.77.0.20:9100");
            assertNotNull(find(dialog(), "Aucun pour le moment."));
            replies = till.post("hw", hello);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertEquals("not_approved", till.result(replies).getString("error"));

            till.prefs.edit().putBoolean("kiosk", true).commit();
            replies = till.post("hw", hello);
            AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Administration du poste", shadowOf(pin).getTitle().toString());
            pin.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertEquals("not_approved", till.result(replies).getString("error"));
        }
    }

    @Test public void tcpRefusesOtherHostsAndBadDataWithoutAsking() throws Exception {
        for (String host : new String[] {"127.0.0.1", "8.8.8.8"}) {
            assertEquals("bad_host", till.call("hw", "{document: {op: 'tcp', args: {host: '" + host + "', port: 9100}}}").getString("error"));
        }
        assertEquals("too_large", till.call("hw", "{document: {op: 'tcp', args: {host: '10.77.0.20', port: 9100, data: '*'}}}").getString("error"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void usbListsAndWritesToThePrinter() throws Exception {
        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printer.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04b8, 0x0e28, 0, 0, 0, "EPSON", "TM-T20IV", "1",
                new UsbConfiguration[] {configuration}, "X1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) till.activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        assertEquals("[{\"vid\":1208,\"pid\":3624,\"name\":\"TM-T20IV\",\"printer\":true,\"permission\":true}]",
                till.call("hw", "{document: {op: 'usb.list'}}").getJSONArray("devices").toString());
        assertTrue(till.call("hw", "{document: {op: 'usb.write', args: {vid: 1208, pid: 3624, data: 'G0A='}}}").getBoolean("ok"));
        assertArrayEquals(new byte[] {0x1b, 0x40}, UsbConnectionShadow.SENT.toByteArray());
        assertEquals(0x02, UsbConnectionShadow.endpoint);
        assertEquals("not_plugged", till.call("hw", "{document: {op: 'usb.write', args: {vid: 1208, pid: 1, data: 'G0A='}}}").getString("error"));
    }

    @Test public void bluetoothAsksForItsPermissionThenWrites() throws Exception {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(((BluetoothManager) till.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setBondedDevices(Set.of(printer));
        String write = "{document: {op: 'bt.write', args: {address: '00:11:22:33:44:55', data: 'G0A='}}}";
        shadowOf(till.activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("no_permission", till.call("hw", write).getString("error"));
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(till.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(41, shadowOf(till.activity).getLastRequestedPermission().requestCode);
        assertEquals("[]", till.call("hw", "{document: {op: 'bt.list'}}").getJSONArray("devices").toString());

        shadowOf(till.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("00:11:22:33:44:55", till.call("hw", "{document: {op: 'bt.list'}}").getJSONArray("devices").getJSONObject(0).getString("address"));
        assertTrue(till.call("hw", write).getBoolean("ok"));
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        assertArrayEquals(new byte[] {0x1b, 0x40}, sink.readNBytes(2));
    }
}
