/*
 * Stand-in for the Flutter embedding, written for this project (the real embedding ships with the Flutter
 * engine, a host program that no package registry serves). Only what this app uses, plus the host's part.
 */
package io.flutter.embedding.engine.dart;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The engine's in-process messenger. The plugins' channels register their handlers here by name; the Dart
 * side (the start, tests) uses the public methods {@link #invokeMethod} and {@link #listen}.
 * <p>
 * Values cross as the standard message codec would give them: null, Boolean, Integer (Long when it does not
 * fit), Double, String, byte[], ArrayList and HashMap of these; anything else is
 * refused with IllegalArgumentException. A Throwable as error details arrives as its stack trace text.
 */
public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, MethodChannel.MethodCallHandler> methodCallHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    /** The Dart side's active listen on each event channel. */
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodCallHandlers.remove(channel);
        } else {
            methodCallHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        // A listen belongs to the handler that took it: a new or no handler ends it.
        Subscription subscription = subscriptions.remove(channel);
        if (subscription != null) {
            subscription.active = false;
        }
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /**
     * Dart side: calls {@code method} on the method channel. The handler runs on this thread; its answer
     * arrives on {@code reply} when the handler gives it, now or later from any thread. With no handler on
     * the channel the reply is notImplemented. A handler that throws gives error("error", message, stack
     * trace). {@code reply} may be null when the answer is not wanted.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        Reply result = new Reply(channel + "#" + method, reply);
        MethodChannel.MethodCallHandler handler = methodCallHandlers.get(channel);
        if (handler == null) {
            Log.w(TAG, "No handler on channel " + channel + " for " + method);
            result.notImplemented();
            return;
        }
        MethodCall call = new MethodCall(method, toStandard(arguments));
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            Log.e(TAG, "Handler of " + channel + "#" + method + " failed", e);
            if (!result.submitted.get()) {
                result.error("error", e.getMessage(), e);
            }
        }
    }

    /**
     * Dart side: listens on the event channel; what the plugin sends to its sink arrives on {@code events}
     * (on the plugin's thread) until the plugin removes its handler. Listening again
     * cancels the earlier listen first. With no handler on the channel, events gets
     * error("MissingPluginException", ...) at once.
     */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            events.error("MissingPluginException", "No stream handler on event channel " + channel, null);
            return;
        }
        Subscription previous = subscriptions.remove(channel);
        if (previous != null) {
            previous.active = false;
            handler.onCancel(null);
        }
        Subscription subscription = new Subscription(events);
        subscriptions.put(channel, subscription);
        try {
            handler.onListen(toStandard(arguments), subscription);
        } catch (RuntimeException e) {
            Log.e(TAG, "Stream handler of " + channel + " failed on listen", e);
            subscriptions.remove(channel, subscription);
            subscription.active = false;
            events.error("error", e.getMessage(), stackTrace(e));
        }
    }

    /** The sink a stream handler gets: passes events on to the Dart side's sink while the listen lasts. */
    private static final class Subscription implements EventChannel.EventSink {
        private final EventChannel.EventSink events;
        volatile boolean active = true;

        Subscription(EventChannel.EventSink events) {
            this.events = events;
        }

        @Override
        public void success(Object event) {
            Object value = toStandard(event);
            if (active) {
                events.success(value);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            Object details = errorDetails(errorDetails);
            if (active) {
                events.error(errorCode, errorMessage, details);
            }
        }
    }

    /** The Result a handler gets: passes the one answer on to the Dart side. */
    private static final class Reply implements MethodChannel.Result {
        private final String call;
        private final MethodChannel.Result reply;
        final AtomicBoolean submitted = new AtomicBoolean();

        Reply(String call, MethodChannel.Result reply) {
            this.call = call;
            this.reply = reply;
        }

        private void submit() {
            if (!submitted.compareAndSet(false, true)) {
                throw new IllegalStateException("Reply already submitted for " + call);
            }
        }

        @Override
        public void success(Object result) {
            Object value = toStandard(result);
            submit();
            if (reply != null) {
                reply.success(value);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            Object details = errorDetails(errorDetails);
            submit();
            if (reply != null) {
                reply.error(errorCode, errorMessage, details);
            }
        }

        @Override
        public void notImplemented() {
            submit();
            if (reply != null) {
                reply.notImplemented();
            }
        }
    }

    private static Object errorDetails(Object details) {
        return details instanceof Throwable ? stackTrace((Throwable) details) : toStandard(details);
    }

    private static String stackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** A copy of the value as it would come out of the standard message codec. */
    private static Object toStandard(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Integer || value instanceof Double
                || value instanceof String || value instanceof byte[]) {
            return value;
        }
        if (value instanceof Long) {
            long l = (Long) value;
            return l == (int) l ? Integer.valueOf((int) l) : value;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(toStandard(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(toStandard(entry.getKey()), toStandard(entry.getValue()));
            }
            return map;
        }
        throw new IllegalArgumentException("Unsupported value: '" + value + "' of type " + value.getClass().getName());
    }
}
