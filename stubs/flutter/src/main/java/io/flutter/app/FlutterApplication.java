/*
 * Stand-in for the Flutter embedding, written for this project (the real embedding ships with the Flutter
 * engine, a host program that no package registry serves). Only what this app uses.
 */
package io.flutter.app;

import android.app.Application;

/**
 * The application class a Flutter app extends. The engine here needs no process-wide start-up, so this adds
 * nothing to {@link Application}; each {@code FlutterActivity} makes its own engine.
 */
public class FlutterApplication extends Application {
}
