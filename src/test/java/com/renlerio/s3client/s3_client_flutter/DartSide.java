package com.renlerio.s3client.s3_client_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * The Dart side of the channel, as the Flutter engine joins it to the plugin: it keeps the
 * plugin's handler, calls the plugin through it, and keeps (and may print) what the plugin sends.
 */
class DartSide implements BinaryMessenger {
    /**
     * call() looks the handler up under this name. If the plugin registered under another name or
     * has detached, get gives null and onMethodCall throws NullPointerException.
     */
    static final String CHANNEL = "s3_client_flutter";
    // the S3 stand-in's key pair (stubs/s3/s3proxy.conf)
    static final String ACCESS_KEY = "stand-in-access-key";
    static final String PRIVATE_KEY = "stand-in-private-key";

    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /**
     * await removes entries during its for-each. A copy-on-write list iterates a snapshot, so
     * neither that removal nor a send from another thread throws ConcurrentModificationException.
     */
    final List<MethodCall> received = new CopyOnWriteArrayList<>();
    private final boolean print;

    DartSide(boolean print) {
        this.print = print;
    }

    /**
     * An argument map as the engine decodes it, from keys and values in turn.
     */
    static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        // An odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
        // ClassCastException. A repeated key keeps the later value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Attaches the plugin as the engine does, over Robolectric's application.
     */
    FlutterPlugin.FlutterPluginBinding attach(FlutterPlugin plugin) {
        FlutterPlugin.FlutterPluginBinding binding =
                new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), this);
        plugin.onAttachedToEngine(binding);
        return binding;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        received.add(call);
        if (print) {
            System.out.println("<- " + call.method + " " + call.arguments);
        }
    }

    /**
     * Calls the plugin; returns "success VALUE", "error CODE", "notImplemented", or null for no reply.
     */
    String call(String method, Object arguments) {
        // A one-element array lets the anonymous Result store the reply. It stays null when the
        // handler answers later or never.
        String[] reply = {null};
        handlers.get(CHANNEL).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = "success " + result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error " + errorCode;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        if (print) {
            System.out.println("-> " + method + ": " + reply[0]);
        }
        return reply[0];
    }

    /**
     * Idles the main looper, where transfer callbacks land, until the plugin sends the method;
     * takes it out and returns its arguments, or null once the time is out.
     */
    Object await(String method, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs the tasks queued on the main looper. Without this, callbacks posted there stay
            // queued and nothing would reach received.
            shadowOf(Looper.getMainLooper()).idle();
            for (MethodCall call : received) {
                if (call.method.equals(method)) {
                    // Only the first match is taken, so a second await for the same method returns
                    // the next such call.
                    received.remove(call);
                    return call.arguments;
                }
            }
            // Checked after a scan, so even 0 ms scans once. The wait can overrun by one idle plus
            // 50 ms.
            if (System.currentTimeMillis() > end) {
                return null;
            }
            Thread.sleep(50);
        }
    }
}
