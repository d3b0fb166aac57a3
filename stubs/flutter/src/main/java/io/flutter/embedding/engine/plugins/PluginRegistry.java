/*
 * Stand-in for the Flutter embedding, written for this project (the real embedding ships with the Flutter
 * engine, a host program that no package registry serves). Only what this app uses.
 */
package io.flutter.embedding.engine.plugins;

/** The engine's plugins, as {@code FlutterEngine.getPlugins()} gives them. */
public interface PluginRegistry {
    /**
     * Adds the plugin and attaches it to the engine (and to the activity, if one is attached). A second
     * plugin of the same class is ignored.
     */
    void add(FlutterPlugin plugin);
}
