/*
 * Picks a bonded Bluetooth device, opens an RFCOMM socket to it and lets the caller write to it by
 * session id until it is closed. connect shows the chooser on the UI thread and parks the call in
 * pending. A tap hands that call and the chosen device to the single worker, which connects and
 * resolves with a new id. send and disconnect find the socket by that id in the concurrent
 * sessions map. destroy depends on the destroyed flag, which connect and the worker both check,
 * and then closes whatever the map still holds.
 */
package com.ralvotra.app;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lets the user pick a paired Bluetooth printer from a dialog, connects to it over RFCOMM, and
 * keeps the socket as a session keyed by a random UUID. Connects and sends share one worker thread.
 */
final class BluetoothPrinterTransport {
    /**
     * The Serial Port Profile, which Bluetooth receipt printers speak.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Holds one open socket with its closed flag. Errors from closing the socket are dropped, so
     * closing a session that has already failed still completes.
     */
    private static final class Session {
        final BluetoothSocket socket;
        /**
         * Volatile so the worker sees a close made from another thread.
         */
        volatile boolean closed;
        Session(BluetoothSocket socket) {
            this.socket = socket;
        }
        void close() {
            closed = true;
            try { socket.close(); } catch (Exception ignored) { }
        }
    }

    private final RestoPrinterPlugin plugin;
    /**
     * One thread runs both connects and writes, so writes to a socket never overlap, and a send
     * queued behind a connect waits until the connect ends.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Concurrent because the worker adds entries while disconnect and destroy remove them from the
     * calling thread.
     */
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
    private volatile boolean destroyed;
    private AlertDialog dialog;
    private PluginCall pending;

    BluetoothPrinterTransport(RestoPrinterPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns at once. The call is answered later: by one of the rejections below, by the cancel
     * listener, or by the worker once the user picks a device.
     */
    void connect(PluginCall call) {
        plugin.getActivity().runOnUiThread(() -> {
            // pending and dialog are only touched on the UI thread. Only one selection can be in
            // progress at a time.
            if (destroyed || pending != null) { call.reject("bluetooth_pairing_busy"); return; }
            BluetoothManager manager = (BluetoothManager) plugin.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            // A missing manager leaves the adapter null, which is rejected as
            // bluetooth_unavailable.
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) { call.reject("bluetooth_unavailable"); return; }
            // Copying the bonded set into a list fixes an order, so each dialog index maps to one
            // device.
            List<BluetoothDevice> printers = new ArrayList<>(adapter.getBondedDevices());
            if (printers.isEmpty()) { call.reject("bluetooth_printer_not_found"); return; }
            // Set only after every check has passed, so an early rejection never leaves a
            // selection marked as in progress.
            pending = call;
            String[] names = new String[printers.size()];
            for (int index = 0; index < printers.size(); index++) {
                BluetoothDevice item = printers.get(index);
                // Label example: an unnamed device gives "Bluetooth Printer 00:11:22:33:44:55".
                names[index] = (item.getName() == null ? "Bluetooth Printer" : item.getName()) + " " + item.getAddress();
            }
            // Any Spanish locale, whatever its region, gets the Spanish title. Every other locale
            // gets English.
            boolean spanish = Locale.getDefault().getLanguage().equals("es");
            dialog = new AlertDialog.Builder(plugin.getActivity())
                    .setTitle(spanish ? "Seleccionar impresora Bluetooth" : "Select Bluetooth printer")
                    .setItems(names, (dialogItem, index) -> open(printers.get(index)))
                    .setOnCancelListener(cancelledDialog -> rejectPending("bluetooth_selection_cancelled"))
                    .create();
            dialog.show();
        });
    }

    /**
     * State is cleared before rejecting so a new connect can start. If nothing is waiting, this
     * does nothing.
     */
    private void rejectPending(String code) {
        PluginCall call = pending;
        pending = null;
        if (call != null) call.reject(code);
    }

    private void open(BluetoothDevice device) {
        // pending is taken here on the UI thread before the worker runs. If destroy has already
        // rejected the call, the tap does nothing.
        PluginCall call = pending;
        pending = null;
        if (call == null) return;
        worker.execute(() -> {
            BluetoothSocket socket = null;
            try {
                // Thrown into the catch below, so a connect that starts after destroy is answered
                // with bluetooth_connect_failed.
                if (destroyed) throw new IllegalStateException();
                socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                // Blocks the worker until the link is up or fails.
                socket.connect();
                String id = UUID.randomUUID().toString();
                sessions.put(id, new Session(socket));
                // destroy may already have walked sessions before this put, so the new session is
                // removed here rather than left open.
                if (destroyed) {
                    sessions.remove(id);
                    throw new IllegalStateException();
                }
                JSObject ret = new JSObject();
                ret.put("ok", true);
                ret.put("session", id);
                call.resolve(ret);
            } catch (Exception exception) {
                // Also closes a socket that destroy may already have closed, which is harmless
                // because the error is ignored.
                if (socket != null) try { socket.close(); } catch (Exception ignored) { }
                call.reject("bluetooth_connect_failed");
            }
        });
    }

    void send(PluginCall call) {
        // A missing session option gives "", which is never a key, so the send is rejected.
        String id = call.getString("session", "");
        worker.execute(() -> {
            Session session = sessions.get(id);
            try {
                // An unknown or closed id is rejected with the same bluetooth_write_result_unknown
                // code as a failed write.
                if (session == null || session.closed) throw new IllegalStateException();
                String encoded = call.getString("data", "");
                // Checked before decoding to bound memory, as for USB.
                if (encoded.length() > 2_800_000) throw new IllegalArgumentException();
                // Malformed Base64 throws IllegalArgumentException, which the catch turns into the
                // same rejection.
                byte[] data = Base64.decode(encoded, Base64.DEFAULT);
                if (data.length == 0 || data.length > 2_097_152) throw new IllegalArgumentException();
                OutputStream output = session.socket.getOutputStream();
                output.write(data);
                output.flush();
                JSObject ret = new JSObject();
                ret.put("ok", true);
                // confirmed stays false because nothing is read back from the printer. Success
                // only means that write and flush returned.
                ret.put("confirmed", false);
                call.resolve(ret);
            } catch (Exception exception) {
                // Some bytes may already have reached the printer, so the session is closed and
                // the caller must connect again.
                close(id);
                call.reject("bluetooth_write_result_unknown");
            }
        });
    }

    void disconnect(PluginCall call) {
        // An unknown or empty id changes nothing, and the call still resolves.
        close(call.getString("session", ""));
        call.resolve();
    }

    private void close(String id) {
        // Removing before closing means that of two concurrent closes, only the one that gets the
        // session closes it.
        Session session = sessions.remove(id);
        if (session != null) session.close();
    }

    /**
     * The flag is set first so a worker task that is already running sees it once its connect
     * returns.
     */
    void destroy() {
        destroyed = true;
        // Dismissing does not fire the cancel listener, so the pending call is rejected explicitly
        // on the next line.
        if (dialog != null) dialog.dismiss();
        rejectPending("bluetooth_transport_closed");
        // ConcurrentHashMap allows removal while iterating its keys.
        for (String id : sessions.keySet()) close(id);
        // shutdownNow interrupts the task that is running and drops the tasks that are queued.
        worker.shutdownNow();
    }
}
