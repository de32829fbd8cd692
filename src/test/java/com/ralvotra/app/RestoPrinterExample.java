package com.ralvotra.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part, as Capacitor does in an app: builds an activity, creates the plugin, hands
 * it the activity, routes the web app's calls and prints what each resolved or rejected with, and
 * what each printer received. The printers are stand-ins: a listener at 169.254.91.2:9100, a USB
 * printer attached with permission given and a paired Bluetooth printer. Run it with
 * mvn -q test -Dtest=RestoPrinterExample -Dtext="..." (and -Dhost=, -Dport= for the network calls).
 * The tests share its host setup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RestoPrinterExample.KeepingUsbManager.class)
public class RestoPrinterExample {
    /**
     * Both the default host of run and the bind address of every NetworkPrinter, here and in the
     * tests.
     */
    static final String PRINTER_ADDRESS = "169.254.91.2";

    /**
     * Keeps the connection that the plugin opens, so the host can read what reached the printer.
     */
    @Implements(UsbManager.class)
    public static class KeepingUsbManager extends ShadowUsbManager {
        /**
         * Static so the host can reach the connection without the shadow instance. Volatile
         * because it is written on the plugin's thread and read on the test thread.
         */
        static volatile UsbDeviceConnection opened;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Delegates to Robolectric's shadow and keeps the result of each call, so only the
            // most recent connection is held.
            return opened = super.openDevice(device);
        }
    }

    /**
     * A network printer listening at an address of the test JVM's namespace: every connection's
     * bytes, once it closes, are one job.
     */
    static final class NetworkPrinter implements AutoCloseable {
        /**
         * Filled by the listener thread. The test polls it with a timeout.
         */
        final BlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();
        private final ServerSocket server;

        NetworkPrinter(String address, int port) throws IOException {
            // The backlog is 8 and the socket is bound to this one address, so a connection to any
            // other address or port finds no listener here.
            server = new ServerSocket(port, 8, InetAddress.getByName(address));
            Thread listener = new Thread(() -> {
                try {
                    // Connections are handled one at a time: each is read until its peer closes
                    // before the next accept. A connection that sends nothing, as check does, is
                    // queued as an empty array.
                    while (true) try (Socket socket = server.accept()) { jobs.add(socket.getInputStream().readAllBytes()); }
                } catch (IOException closed) {
                    // The printer was switched off.
                }
            });
            // A daemon thread, so a listener still blocked in accept does not keep the JVM
            // running.
            listener.setDaemon(true);
            listener.start();
        }

        @Override
        public void close() throws IOException {
            // Closing the server makes the pending accept throw, which ends the listener loop.
            server.close();
        }
    }

    static RestoPrinterPlugin startPlugin() {
        RestoPrinterPlugin plugin = new RestoPrinterPlugin();
        // The activity is set before load because the stub's getContext returns that activity and
        // would be null before it.
        plugin.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        plugin.load();
        return plugin;
    }

    /**
     * Routes a web app's call, such as RestoPrinter.send({host, port, data}), to the plugin method
     * of that name, with the options given as name, value pairs.
     */
    static PluginCall call(RestoPrinterPlugin plugin, String method, Object... options) throws Exception {
        JSObject data = new JSObject();
        // Options come in name, value pairs. For example, "host", h, "port", 9100 gives
        // {"host":h,"port":9100}. The port is boxed to an Integer, which getInt accepts. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int index = 0; index < options.length; index += 2) data.put((String) options[index], options[index + 1]);
        PluginCall call = new PluginCall(data);
        // Only a public method that takes one PluginCall is found. The call returns without
        // waiting, and the PluginCall may be answered later on another thread.
        plugin.getClass().getMethod(method, PluginCall.class).invoke(plugin, call);
        return call;
    }

    static void attachUsbPrinter(Context context, boolean permitted) {
        // USB_DIR_OUT is 0, so the endpoint address is 0 | 1 = 1: a bulk OUT endpoint with a
        // 512-byte maximum packet.
        UsbEndpoint bulkOut = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new UsbEndpoint[] { bulkOut });
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[] { printer });
        // The vendor and product numbers and the device path reappear in the label that the USB
        // test expects, "USB Printer (1208:514) /dev/bus/usb/001/002".
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 514, 0, 0, 0, "Maker", null, "1.0",
                new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // permitted decides whether the manager reports permission as held. With false, the plugin
        // has to ask, and answerUsbPermission supplies the answer.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
    }

    /**
     * Answers a USB permission request as Android does: with the broadcast the transport registered for.
     */
    static void answerUsbPermission(Context context) {
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            String action = registered.getIntentFilter().getAction(0);
            // Only the first action of each registered filter is compared. The intent carries no
            // extras, and the test that uses this expects usb_permission_denied.
            if (action.contains(".USB_PRINTER_PERMISSION.")) context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
        }
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static BluetoothDevice pairBluetoothPrinter(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // Without this, bluetoothConnect rejects with bluetooth_unavailable.
        shadowOf(adapter).setEnabled(true);
        // The device has no name, so the chooser labels it "Bluetooth Printer 00:11:22:33:44:55".
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        return device;
    }

    /**
     * What the printer's end of the shared Bluetooth socket reads.
     */
    static InputStream bluetoothSink(BluetoothDevice device) throws IOException {
        return shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
    }

    /**
     * Reads what a printer receives on another thread: the stand-ins' pipes block the writer until read.
     */
    static Future<byte[]> receive(InputStream printer, int length) {
        // readNBytes blocks until length bytes arrive or the stream ends, so a short send shows up
        // as fewer bytes rather than as a hang.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return printer.readNBytes(length);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
    }

    /**
     * Delivers a permission answer that is waiting, then the user taps the first printer listed.
     */
    static void tapFirstPrinter() {
        // The first idle runs anything the connect call posted, such as a permission callback that
        // shows the dialog. If no dialog is showing because the call was already rejected, nothing
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) shadowOf(dialog).clickOnItem(0);
        // Runs whatever the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints the call's answer and returns the session it opened, if any.
     */
    private static String show(String name, PluginCall call) throws Exception {
        // Blocks for up to 15 s, and prints "no answer" if nothing arrives.
        System.out.println(name + ": " + call.await());
        // A rejected or unanswered call has no result, so the session is "".
        return call.getResult() == null ? "" : call.getResult().optString("session");
    }

    private static void showReceived(String printer, Future<byte[]> received) throws Exception {
        // Waits at most 2 s, otherwise throws TimeoutException.
        System.out.println(printer + " received: " + new String(received.get(2, TimeUnit.SECONDS), UTF_8));
    }

    @Test
    public void run() throws Exception {
        String host = System.getProperty("host", PRINTER_ADDRESS);
        int port = Integer.getInteger("port", 9100);
        byte[] text = System.getProperty("text", "RestoPrinter example\n").getBytes(UTF_8);
        String data = Base64.getEncoder().encodeToString(text);
        RestoPrinterPlugin plugin = startPlugin();
        Activity activity = plugin.getActivity();
        // The listener is always at PRINTER_ADDRESS:9100, so a different -Dhost or -Dport sends to
        // a real printer instead.
        try (NetworkPrinter network = new NetworkPrinter(PRINTER_ADDRESS, 9100)) {
            show("check", call(plugin, "check", "host", host, "port", port));
            show("send", call(plugin, "send", "host", host, "port", port, "data", data));
            byte[] job;
            // Drains jobs until none arrives for 1 s. The empty job from check is skipped by the
            // length test.
            while ((job = network.jobs.poll(1, TimeUnit.SECONDS)) != null) {
                if (job.length > 0) System.out.println("network printer received: " + new String(job, UTF_8));
            }

            attachUsbPrinter(activity, true);
            PluginCall connect = call(plugin, "usbConnect");
            tapFirstPrinter();
            String session = show("usbConnect", connect);
            Future<byte[]> received = receive(shadowOf(KeepingUsbManager.opened).getOutgoingDataStream(), text.length);
            show("usbSend", call(plugin, "usbSend", "session", session, "data", data));
            showReceived("USB printer", received);
            show("usbDisconnect", call(plugin, "usbDisconnect", "session", session));

            BluetoothDevice printer = pairBluetoothPrinter(activity);
            connect = call(plugin, "bluetoothConnect");
            // Granted after the call but before tapFirstPrinter runs the looper, so the permission
            // callback finds the permission held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
            tapFirstPrinter();
            session = show("bluetoothConnect", connect);
            received = receive(bluetoothSink(printer), text.length);
            show("bluetoothSend", call(plugin, "bluetoothSend", "session", session, "data", data));
            showReceived("Bluetooth printer", received);
            show("bluetoothDisconnect", call(plugin, "bluetoothDisconnect", "session", session));
        } finally {
            // Runs even when a step throws, so open sessions and worker threads are released.
            plugin.handleOnDestroy();
        }
    }
}
