// Stand-in for Capacitor's PluginCall, one call from the web code: only what this project calls,
// and the host's side, which reads or waits for what the call resolved or rejected with.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {
    private final JSObject options;
    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile JSObject result;
    private volatile String error;

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String name, String defaultValue) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = options.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result = data;
        answered.countDown();
    }

    public void reject(String message) {
        reject(message, null);
    }

    /**
     * The exception is ignored here, whereas Capacitor's reject passes it on with the error.
     */
    public void reject(String message, Exception exception) {
        error = message;
        answered.countDown();
    }

    /**
     * The host's side: waits up to 15 s for the answer, which results arrive with on worker threads.
     * Returns what the call resolved with as JSON, "rejected: " and its code, or "no answer".
     */
    public String await() throws InterruptedException {
        if (!answered.await(15, TimeUnit.SECONDS)) return "no answer";
        return error != null ? "rejected: " + error : result.toString();
    }

    /** What the call resolved with, or null. */
    public JSObject getResult() {
        return result;
    }
}
