/*
 * Checks each plugin path by comparing the exact text that PluginCall.await returns, either JSON
 * or "rejected: " followed by the code. Every test builds its state with RestoPrinterExample's
 * helpers: it binds NetworkPrinter listeners, attaches a USB device or pairs a Bluetooth one, and
 * grants or withholds permissions. It then steps the main looper with tapFirstPrinter or idle so
 * dialogs and callbacks run. Sent bytes are compared with what the printer side read.
 */
package com.ralvotra.app;

import static com.ralvotra.app.RestoPrinterExample.PRINTER_ADDRESS;
import static com.ralvotra.app.RestoPrinterExample.answerUsbPermission;
import static com.ralvotra.app.RestoPrinterExample.attachUsbPrinter;
import static com.ralvotra.app.RestoPrinterExample.bluetoothSink;
import static com.ralvotra.app.RestoPrinterExample.call;
import static com.ralvotra.app.RestoPrinterExample.pairBluetoothPrinter;
import static com.ralvotra.app.RestoPrinterExample.receive;
import static com.ralvotra.app.RestoPrinterExample.startPlugin;
import static com.ralvotra.app.RestoPrinterExample.tapFirstPrinter;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.getcapacitor.PluginCall;
import com.ralvotra.app.RestoPrinterExample.KeepingUsbManager;
import com.ralvotra.app.RestoPrinterExample.NetworkPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Base64;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeepingUsbManager.class)
public class RestoPrinterPluginTest {
    /**
     * Compared as a string, so the keys must keep this order and no others may appear.
     */
    private static final String SENT = "{\"ok\":true,\"confirmed\":false}";
    /**
     * JUnit creates a new instance for each test, so every test gets its own plugin, and tearDown
     * destroys it.
     */
    private final RestoPrinterPlugin plugin = startPlugin();

    @After
    public void tearDown() {
        plugin.handleOnDestroy();
    }

    private static byte[] job(int length) {
        byte[] bytes = new byte[length];
        // Seeding with the length makes the bytes repeatable for a given size.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String session(PluginCall connect) throws Exception {
        String answer = connect.await();
        // The failure message shows the actual answer.
        assertTrue(answer, answer.startsWith("{\"ok\":true,\"session\":"));
        return connect.getResult().getString("session");
    }

    @Test
    public void checkAndSendReachTheNetworkPrinter() throws Exception {
        byte[] bytes = job(5_000);
        try (NetworkPrinter printer = new NetworkPrinter(PRINTER_ADDRESS, 9100)) {
            // No port is given, so the plugin's default has to be 9100 for check to reach this
            // listener.
            assertEquals(SENT, call(plugin, "check", "host", PRINTER_ADDRESS).await());
            // check connects and closes without writing, so the printer records an empty job.
            assertArrayEquals(new byte[0], printer.jobs.poll(5, TimeUnit.SECONDS));
            assertEquals(SENT, call(plugin, "send", "host", PRINTER_ADDRESS, "port", 9100, "data", base64(bytes)).await());
            assertArrayEquals(bytes, printer.jobs.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void networkJobsOutsideTheRulesAreRejected() throws Exception {
        // Listeners where the rules forbid printers: loopback is not a private range, and 9110 is
        // outside 9100-9109.
        try (NetworkPrinter printer = new NetworkPrinter(PRINTER_ADDRESS, 9100);
             NetworkPrinter loopback = new NetworkPrinter("127.0.0.1", 9100);
             NetworkPrinter outOfRange = new NetworkPrinter(PRINTER_ADDRESS, 9110)) {
            // Every network failure here shares this one code.
            String rejected = "rejected: printer_connection_or_write_failed";
            assertEquals(rejected, call(plugin, "check", "host", "127.0.0.1").await());
            assertEquals(rejected, call(plugin, "check", "host", PRINTER_ADDRESS, "port", 9110).await());
            // An empty job, and no printer listening.
            assertEquals(rejected, call(plugin, "send", "host", PRINTER_ADDRESS, "data", "").await());
            // 9101 is inside the allowed range, but nothing listens there.
            assertEquals(rejected, call(plugin, "check", "host", PRINTER_ADDRESS, "port", 9101).await());
        }
    }

    @Test
    public void usbConnectSendAndDisconnect() throws Exception {
        attachUsbPrinter(plugin.getContext(), true);
        PluginCall connect = call(plugin, "usbConnect");
        assertEquals("USB Printer (1208:514) /dev/bus/usb/001/002",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        tapFirstPrinter();
        String session = session(connect);
        byte[] bytes = job(40_000);
        // Started before the send, since the pipe blocks the writer until the bytes are read.
        Future<byte[]> received = receive(shadowOf(KeepingUsbManager.opened).getOutgoingDataStream(), bytes.length);
        assertEquals(SENT, call(plugin, "usbSend", "session", session, "data", base64(bytes)).await());
        assertArrayEquals(bytes, received.get(5, TimeUnit.SECONDS));
        assertEquals("{}", call(plugin, "usbDisconnect", "session", session).await());
        // After disconnect the session id is unknown, and the plugin answers
        // usb_write_result_unknown for it.
        assertEquals("rejected: usb_write_result_unknown", call(plugin, "usbSend", "session", session, "data", base64(bytes)).await());
    }

    @Test
    public void usbConnectRejectsWithoutPrinterOrPermission() throws Exception {
        // With no device attached, the call is rejected without showing a chooser.
        assertEquals("rejected: usb_printer_not_found", call(plugin, "usbConnect").await());
        attachUsbPrinter(plugin.getContext(), false);
        PluginCall connect = call(plugin, "usbConnect");
        tapFirstPrinter();
        // The answering broadcast carries no grant, so the connect ends as denied.
        answerUsbPermission(plugin.getContext());
        assertEquals("rejected: usb_permission_denied", connect.await());
    }

    @Test
    public void bluetoothConnectAsksPermissionThenSendsAndDisconnects() throws Exception {
        BluetoothDevice printer = pairBluetoothPrinter(plugin.getContext());
        PluginCall connect = call(plugin, "bluetoothConnect");
        // The request happens when the call is made, before the looper runs.
        assertNotNull(shadowOf(plugin.getActivity()).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        // Runs the permission callback, which now finds the permission held and shows the chooser
        // checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bluetooth Printer 00:11:22:33:44:55",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        tapFirstPrinter();
        String session = session(connect);
        byte[] bytes = job(700);
        Future<byte[]> received = receive(bluetoothSink(printer), bytes.length);
        assertEquals(SENT, call(plugin, "bluetoothSend", "session", session, "data", base64(bytes)).await());
        assertArrayEquals(bytes, received.get(5, TimeUnit.SECONDS));
        // A new sink finds nothing left unread, so exactly the 700 bytes were written.
        assertEquals(0, bluetoothSink(printer).available());
        assertEquals("{}", call(plugin, "bluetoothDisconnect", "session", session).await());
        assertEquals("rejected: bluetooth_write_result_unknown", call(plugin, "bluetoothSend", "session", session, "data", base64(bytes)).await());
    }

    @Test
    public void bluetoothConnectRejectsRefusedPermissionAndAdapterOff() throws Exception {
        pairBluetoothPrinter(plugin.getContext());
        PluginCall refused = call(plugin, "bluetoothConnect");
        // The callback runs with the permission still withheld.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rejected: bluetooth_permission_denied", refused.await());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        // The permission is now held, but the adapter is off.
        shadowOf(plugin.getContext().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        assertEquals("rejected: bluetooth_unavailable", call(plugin, "bluetoothConnect").await());
    }

    @Test
    public void teardownRejectsPendingPicks() throws Exception {
        attachUsbPrinter(plugin.getContext(), true);
        pairBluetoothPrinter(plugin.getContext());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        PluginCall usb = call(plugin, "usbConnect");
        PluginCall bluetooth = call(plugin, "bluetoothConnect");
        // Neither chooser was tapped, so both calls are still waiting and each is rejected with
        // its own transport's code.
        plugin.handleOnDestroy();
        assertEquals("rejected: usb_transport_closed", usb.await());
        assertEquals("rejected: bluetooth_transport_closed", bluetooth.await());
    }
}
