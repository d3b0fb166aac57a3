/*
 * Stand-in for the Flutter embedding, written for this project (the real embedding ships with the Flutter
 * engine, a host program that no package registry serves). Only what this app uses.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

/**
 * The activity a plugin is attached to. Listeners added here get the activity's results until the plugin is
 * detached from it.
 */
public interface ActivityPluginBinding {
    Activity getActivity();

    void addActivityResultListener(PluginRegistry.ActivityResultListener listener);

    void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);
}
