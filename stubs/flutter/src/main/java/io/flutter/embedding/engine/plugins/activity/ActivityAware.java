/*
 * Stand-in for the Flutter embedding, written for this project (the real embedding ships with the Flutter
 * engine, a host program that no package registry serves). Only what this app uses.
 */
package io.flutter.embedding.engine.plugins.activity;

/** A plugin that wants the activity hosting the engine. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    /** The activity goes away for a configuration change. */
    void onDetachedFromActivityForConfigChanges();

    /** The activity that replaces one detached for a configuration change. */
    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
