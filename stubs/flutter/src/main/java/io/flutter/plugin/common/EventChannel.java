/*
 * Stand-in for the Flutter embedding, written for this project (the real embedding ships with the Flutter
 * engine, a host program that no package registry serves). Only what this app uses.
 */
package io.flutter.plugin.common;

/** A named channel of events from here to the Dart side, which listens to it and may cancel. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Handles the Dart side's listen and cancel from now on; null removes the handler. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        /** The Dart side listens: events sent to the sink reach it until it cancels. */
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Sends events to the listening Dart side; after a cancel they are dropped. Any thread. */
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }
}
