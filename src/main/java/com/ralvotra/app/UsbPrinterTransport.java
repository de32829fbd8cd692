/*
 * Lets the user pick a USB printer-class device from a dialog, gets USB permission through a
 * private broadcast, then opens the device and claims an interface with a bulk OUT endpoint,
 * returning a random session id. send writes base64-decoded bytes to that session in chunks under
 * a time limit; disconnect, any send failure and destroy close sessions. The pairing state
 * (pending, selected, dialog) is changed from the UI thread and the receiver, while opening and
 * writing run on one worker thread. Only one pairing can be in progress at a time.
 */
package com.ralvotra.app;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class UsbPrinterTransport {
    /**
     * Pairs an open connection with its output endpoint; closed is volatile so a send loop on the
     * worker sees a close made from another thread.
     */
    private static final class Session {
        final UsbDeviceConnection connection;
        final UsbEndpoint endpoint;
        volatile boolean closed;
        Session(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
        }
        /**
         * The flag is set before closing, so a running send stops at its next chunk check.
         */
        void close() {
            closed = true;
            connection.close();
        }
    }

    private final RestoPrinterPlugin plugin;
    private final UsbManager manager;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Keys are random UUIDs. The map is concurrent because disconnect removes entries from the
     * calling thread while the worker reads them.
     */
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * A random suffix makes the broadcast action unique to this instance and its receiver.
     */
    private final String action;
    private volatile boolean destroyed;
    private AlertDialog dialog;
    /**
     * The one connect call waiting for selection or permission; non-null means pairing is busy.
     */
    private PluginCall pending;
    private UsbDevice selected;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with another action, or arriving after pending was cleared, are ignored.
            // Permission is checked through the manager rather than read from the intent.
            if (!action.equals(intent.getAction()) || pending == null || selected == null) return;
            if (!manager.hasPermission(selected)) rejectPending("usb_permission_denied");
            else openSelected();
        }
    };

    UsbPrinterTransport(RestoPrinterPlugin plugin) {
        this.plugin = plugin;
        manager = (UsbManager) plugin.getContext().getSystemService(Context.USB_SERVICE);
        action = plugin.getContext().getPackageName() + ".USB_PRINTER_PERMISSION." + UUID.randomUUID();
        IntentFilter filter = new IntentFilter(action);
        // From API 33 the receiver is registered as not exported, so only broadcasts from inside
        // the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) plugin.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else plugin.getContext().registerReceiver(receiver, filter);
    }

    // Returns the bulk OUT endpoint of a printer-class interface, or null
    private static UsbEndpoint output(UsbInterface usbInterface) {
        // Only the first bulk OUT endpoint counts; interrupt and control endpoints are skipped.
        if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) return null;
        for (int index = 0; index < usbInterface.getEndpointCount(); index++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(index);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * A device qualifies if any of its interfaces yields an output endpoint.
     */
    private static boolean printable(UsbDevice device) {
        for (int index = 0; index < device.getInterfaceCount(); index++) {
            if (output(device.getInterface(index)) != null) return true;
        }
        return false;
    }

    void connect(PluginCall call) {
        // The dialog must be shown on the UI thread, which also keeps pending and selected updates
        // on that thread.
        plugin.getActivity().runOnUiThread(() -> {
            if (destroyed || pending != null) { call.reject("usb_pairing_busy"); return; }
            List<UsbDevice> printers = new ArrayList<>();
            for (UsbDevice device : manager.getDeviceList().values()) if (printable(device)) printers.add(device);
            if (printers.isEmpty()) { call.reject("usb_printer_not_found"); return; }
            pending = call;
            String[] names = new String[printers.size()];
            for (int index = 0; index < printers.size(); index++) {
                UsbDevice item = printers.get(index);
                // Example: a nameless device with vendor 1208 and product 514 is listed as "USB
                // Printer (1208:514) " followed by its device name.
                names[index] = (item.getProductName() == null ? "USB Printer" : item.getProductName())
                        + " (" + item.getVendorId() + ":" + item.getProductId() + ") " + item.getDeviceName();
            }
            boolean spanish = Locale.getDefault().getLanguage().equals("es");
            dialog = new AlertDialog.Builder(plugin.getActivity())
                    .setTitle(spanish ? "Seleccionar impresora USB" : "Select USB printer")
                    .setItems(names, (dialogItem, index) -> {
                        selected = printers.get(index);
                        // A device that already has permission opens at once; otherwise the user's
                        // answer arrives later through the receiver.
                        if (manager.hasPermission(selected)) openSelected();
                        else {
                            // setPackage makes the broadcast explicit to this app; FLAG_IMMUTABLE
                            // meets the mutability flag Android 12 requires.
                            Intent intent = new Intent(action).setPackage(plugin.getContext().getPackageName());
                            PendingIntent permission = PendingIntent.getBroadcast(plugin.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            try { manager.requestPermission(selected, permission); }
                            catch (Exception exception) { rejectPending("usb_permission_failed"); }
                        }
                    })
                    .setOnCancelListener(cancelledDialog -> rejectPending("usb_selection_cancelled"))
                    .create();
            dialog.show();
        });
    }

    /**
     * State is cleared before rejecting so a new connect can start; with nothing pending it only
     * clears.
     */
    private void rejectPending(String code) {
        PluginCall call = pending;
        pending = null;
        selected = null;
        if (call != null) call.reject(code);
    }

    /**
     * Taking and clearing pending and selected before the worker runs lets a new pairing start,
     * and a late broadcast then finds nothing pending.
     */
    private void openSelected() {
        UsbDevice device = selected;
        PluginCall call = pending;
        pending = null;
        selected = null;
        if (call == null || device == null) return;
        worker.execute(() -> {
            UsbDeviceConnection connection = null;
            try {
                // Permission and shutdown are checked again on the worker, since either may change
                // after the hand-off.
                if (destroyed || !manager.hasPermission(device)) throw new IllegalStateException();
                connection = manager.openDevice(device);
                if (connection == null) throw new IllegalStateException();
                boolean claimed = false;
                for (int index = 0; index < device.getInterfaceCount(); index++) {
                    UsbInterface usbInterface = device.getInterface(index);
                    UsbEndpoint endpoint = output(usbInterface);
                    // With force false no kernel driver is detached, so an interface held by one
                    // fails to claim and the loop moves on.
                    if (endpoint != null && connection.claimInterface(usbInterface, false)) {
                        // An interface on alternate setting 0 is used as is; otherwise
                        // setInterface must succeed or the interface is released.
                        if (usbInterface.getAlternateSetting() == 0 || connection.setInterface(usbInterface)) {
                            String id = UUID.randomUUID().toString();
                            Session session = new Session(connection, endpoint);
                            sessions.put(id, session);
                            // destroyed is checked after the put, so a destroy that already walked
                            // the map cannot leave this session open.
                            if (destroyed) {
                                sessions.remove(id);
                                session.close();
                                throw new IllegalStateException();
                            }
                            JSObject ret = new JSObject();
                            ret.put("ok", true);
                            ret.put("session", id);
                            call.resolve(ret);
                            claimed = true;
                            break;
                        }
                        connection.releaseInterface(usbInterface);
                    }
                }
                // Reaching here without a claimed interface sends the call to the catch, which
                // closes the connection.
                if (!claimed) throw new IllegalStateException();
            } catch (Exception exception) {
                if (connection != null) connection.close();
                call.reject("usb_open_failed");
            }
        });
    }

    void send(PluginCall call) {
        // The id is read on the calling thread; the lookup happens on the worker, after earlier
        // jobs such as a pending open.
        String id = call.getString("session", "");
        worker.execute(() -> {
            Session session = sessions.get(id);
            try {
                if (session == null || session.closed) throw new IllegalStateException();
                String encoded = call.getString("data", "");
                // The encoded length is capped before decoding; 2 MiB of data encodes to 2,796,204
                // characters, just under 2,800,000.
                if (encoded.length() > 2_800_000) throw new IllegalArgumentException();
                byte[] data = Base64.decode(encoded, Base64.DEFAULT);
                if (data.length == 0 || data.length > 2_097_152) throw new IllegalArgumentException();
                // One 10 second deadline covers the whole job, not each chunk.
                long deadline = SystemClock.elapsedRealtime() + 10_000;
                for (int offset = 0; offset < data.length;) {
                    long remaining = deadline - SystemClock.elapsedRealtime();
                    if (session.closed || remaining <= 0) throw new IllegalStateException();
                    // Example: 40,000 bytes go out as 16,384, 16,384 and 7,232, each transfer
                    // waiting at most 3,000 ms or the time left.
                    int chunk = Math.min(16_384, data.length - offset);
                    int written = session.connection.bulkTransfer(session.endpoint, data, offset, chunk, (int) Math.min(3_000, remaining));
                    // A short write fails the job; some bytes may already have reached the
                    // printer, hence the "result unknown" code.
                    if (written != chunk) throw new IllegalStateException();
                    offset += written;
                }
                JSObject ret = new JSObject();
                ret.put("ok", true);
                ret.put("confirmed", false);
                call.resolve(ret);
            } catch (Exception exception) {
                // Any failure closes and removes the session, so the caller must connect again.
                close(id);
                call.reject("usb_write_result_unknown");
            }
        });
    }

    /**
     * Runs on the calling thread and resolves even for an unknown id; closing can make a running
     * send fail.
     */
    void disconnect(PluginCall call) {
        close(call.getString("session", ""));
        call.resolve();
    }

    private void close(String id) {
        Session session = sessions.remove(id);
        if (session != null) session.close();
    }

    void destroy() {
        // The flag is set first so worker jobs abort, then the dialog, pending call, receiver,
        // sessions and worker are closed in turn.
        destroyed = true;
        if (dialog != null) dialog.dismiss();
        rejectPending("usb_transport_closed");
        try { plugin.getContext().unregisterReceiver(receiver); } catch (Exception ignored) { }
        // Removing entries while iterating a ConcurrentHashMap key set is allowed; the iterator is
        // weakly consistent.
        for (String id : sessions.keySet()) close(id);
        worker.shutdownNow();
    }
}
