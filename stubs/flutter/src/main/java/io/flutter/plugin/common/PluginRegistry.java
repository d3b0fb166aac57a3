/*
 * Stand-in for the Flutter embedding, written for this project (the real embedding ships with the Flutter
 * engine, a host program that no package registry serves). Only what this app uses.
 */
package io.flutter.plugin.common;

import android.content.Intent;

/** The listener types a plugin adds to its {@code ActivityPluginBinding}. */
public interface PluginRegistry {
    /**
     * The registrar of the older embedding, which this host never uses: plugins come in through
     * {@code FlutterEngine.getPlugins()}. Kept as a type because plugins still name it.
     */
    interface Registrar {
    }

    interface ActivityResultListener {
        /** Returns true when the listener handled the result; later listeners then don't get it. */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface RequestPermissionsResultListener {
        /** Returns true when the listener handled the result; later listeners then don't get it. */
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
