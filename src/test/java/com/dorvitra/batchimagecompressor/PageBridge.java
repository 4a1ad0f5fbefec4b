package com.dorvitra.batchimagecompressor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;

/**
 * Starts the app and calls the plugin as the page does: JSON messages into the WebView's
 * androidBridge interface. Every answer and listener event that goes back to the page is recorded.
 */
final class PageBridge {
    final MainActivity activity = Device.startApp();
    final Bridge bridge = activity.getBridge();
    private final List<JSObject> messages = new CopyOnWriteArrayList<>();
    private final MessageHandler androidBridge;
    private int lastCallbackId;

    PageBridge() {
        // A new handler registers itself as the WebView's androidBridge in place of the bridge's.
        new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult data, PluginResult error) {
                try {
                    JSObject message = new JSObject();
                    message.put("callbackId", call.getCallbackId());
                    message.put("data", new JSObject(data == null ? "{}" : data.toString()));
                    if (error != null) message.put("error", new JSObject(error.toString()));
                    messages.add(message);
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
                super.sendResponseMessage(call, data, error);
            }
        };
        androidBridge = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Sends a call as window.Capacitor.Plugins.BatchImageCompressor[method](options) does. */
    String call(String method, String options) {
        String callbackId = String.valueOf(++lastCallbackId);
        androidBridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"BatchImageCompressor\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    String listen(String eventName) {
        return call("addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    JSObject resolved(String callbackId) {
        JSObject answer = answer(callbackId);
        assertNull(String.valueOf(answer.opt("error")), answer.opt("error"));
        return answer.getJSObject("data");
    }

    String rejected(String callbackId) {
        JSObject error = answer(callbackId).getJSObject("error");
        assertNotNull("resolved instead of rejected", error);
        return error.getString("message");
    }

    /** The data of every answer sent under a listener's callback id so far. */
    List<JSObject> events(String listenerId) {
        List<JSObject> events = new ArrayList<>();
        for (JSObject message : messages(listenerId)) events.add(message.getJSObject("data"));
        return events;
    }

    /** The plugin works on Capacitor's own thread: runs the main looper until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private List<JSObject> messages(String callbackId) {
        List<JSObject> found = new ArrayList<>();
        for (JSObject message : messages) {
            if (message.getString("callbackId").equals(callbackId)) found.add(message);
        }
        return found;
    }

    private JSObject answer(String callbackId) {
        waitFor(() -> !messages(callbackId).isEmpty());
        return messages(callbackId).get(0);
    }
}
