/*
 * Exposes printer access to the web layer as a Capacitor plugin named RestoPrinter: Bluetooth and
 * USB calls are forwarded to two transport objects created in load, while check and send open a
 * raw TCP connection to a private IPv4 printer on ports 9100 to 9109, and send also writes
 * base64-decoded bytes. Network jobs run one after another on a single worker thread, and a shared
 * timer closes any socket whose job runs past 12 seconds. handleOnDestroy tears down both
 * transports and then both executors.
 */
package com.ralvotra.app;

import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(
    name = "RestoPrinter",
    permissions = @Permission(alias = "bluetoothPrinter", strings = { "android.permission.BLUETOOTH_CONNECT" })
)
public class RestoPrinterPlugin extends Plugin {
    // One scheduler thread serves every network job and only ever closes sockets as a watchdog.
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    // A single thread runs check and send jobs in submission order, so a slow connect delays every
    // call queued behind it.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private UsbPrinterTransport usb;
    private BluetoothPrinterTransport bluetooth;

    @Override
    public void load() {
        usb = new UsbPrinterTransport(this);
        bluetooth = new BluetoothPrinterTransport(this);
    }

    @PluginMethod
    public void bluetoothConnect(PluginCall call) {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API S). The request
        // parks the call and resumes it in the method named by the string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("bluetoothPrinter") != PermissionState.GRANTED) {
            requestPermissionForAlias("bluetoothPrinter", call, "bluetoothPermissionResult");
            return;
        }
        bluetooth.connect(call);
    }

    @PermissionCallback
    private void bluetoothPermissionResult(PluginCall call) {
        // The state is read again after the user answers, so a denial rejects the call instead of
        // connecting.
        if (getPermissionState("bluetoothPrinter") == PermissionState.GRANTED) bluetooth.connect(call);
        else call.reject("bluetooth_permission_denied");
    }

    @PluginMethod public void bluetoothSend(PluginCall call) { bluetooth.send(call); }
    @PluginMethod public void bluetoothDisconnect(PluginCall call) { bluetooth.disconnect(call); }
    @PluginMethod public void usbConnect(PluginCall call) { usb.connect(call); }
    @PluginMethod public void usbSend(PluginCall call) { usb.send(call); }
    @PluginMethod public void usbDisconnect(PluginCall call) { usb.disconnect(call); }
    // check passes transmit false, so it only tests that the printer accepts a TCP connection.
    @PluginMethod public void check(PluginCall call) { dispatch(call, false); }
    @PluginMethod public void send(PluginCall call) { dispatch(call, true); }

    private void dispatch(PluginCall call, boolean transmit) {
        worker.execute(() -> {
            try {
                String ip = call.getString("host", "");
                int port = call.getInt("port", 9100);
                if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}") || port < 9100 || port > 9109) throw new IllegalArgumentException("private_printer_endpoint_required");
                String[] parts = ip.split("\\.");
                byte[] address = new byte[4];
                for (int i = 0; i < 4; i++) {
                    int value = Integer.parseInt(parts[i]);
                    if (value > 255) throw new IllegalArgumentException("invalid_ip");
                    address[i] = (byte) value;
                }
                // Masking turns the signed byte back into 0..255: (byte) 192 is -64, and -64 & 255
                // is 192.
                int first = address[0] & 255;
                int second = address[1] & 255;
                // Only private and link-local IPv4 ranges are allowed as printer targets
                if (!(first == 10 || first == 172 && second >= 16 && second <= 31 || first == 192 && second == 168 || first == 169 && second == 254)) {
                    throw new IllegalArgumentException("private_ip_required");
                }
                // For check the data stays empty and the size test is skipped; 2,097,152 bytes is
                // 2 MiB.
                byte[] data = transmit ? Base64.decode(call.getString("data", ""), Base64.DEFAULT) : new byte[0];
                if (transmit && (data.length == 0 || data.length > 2_097_152)) throw new IllegalArgumentException("invalid_job_size");
                try (Socket socket = new Socket()) {
                    // Closes the socket if the whole job takes too long
                    ScheduledFuture<?> watchdog = timer.schedule(() -> { try { socket.close(); } catch (Exception ignored) { } }, 12, TimeUnit.SECONDS);
                    try {
                        // The 5000 ms limit covers only the connect; if the watchdog closes the
                        // socket mid-write, the write throws and the call is rejected.
                        socket.connect(new InetSocketAddress(InetAddress.getByAddress(address), port), 5000);
                        if (transmit) {
                            socket.getOutputStream().write(data);
                            socket.getOutputStream().flush();
                        }
                        JSObject ret = new JSObject();
                        ret.put("ok", true);
                        // Nothing is read back from the printer, so success means only that the
                        // bytes reached the socket.
                        ret.put("confirmed", false);
                        call.resolve(ret);
                    } finally {
                        // Cancelling stops a later watchdog run; try-with-resources still closes
                        // the socket.
                        watchdog.cancel(false);
                    }
                }
            } catch (Exception exception) {
                // Validation errors and I/O errors share this one code, with the exception
                // attached.
                call.reject("printer_connection_or_write_failed", exception);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        if (usb != null) usb.destroy();
        if (bluetooth != null) bluetooth.destroy();
        // shutdownNow interrupts the running job and returns queued jobs without running them.
        worker.shutdownNow();
        timer.shutdownNow();
    }
}
