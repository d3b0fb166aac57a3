/*
 * Stand-in for the Flutter embedding, written for this project (the real embedding ships with the Flutter
 * engine, a host program that no package registry serves). Only what this app uses.
 */
package io.flutter.plugin.common;

/**
 * Carries channel traffic between the plugins and the Dart side. Here it runs in-process: channels register
 * their handlers by channel name, and the Dart side's calls (see {@code DartExecutor}) reach them directly.
 */
public interface BinaryMessenger {
    /** Sets the handler of method calls on the channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sets the handler of listen/cancel on the event channel; null removes it and ends its stream. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
