/*
 * Stand-in for the Flutter embedding, written for this project (the real embedding ships with the Flutter
 * engine, a host program that no package registry serves). Only what this app uses, plus the host's part.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

/**
 * Holds the plugins and the in-process messenger ({@link DartExecutor}) that carries channel calls and events
 * between them and the Dart side. The host activity attaches it to an activity and hands it the activity's
 * results. All methods run on the main thread.
 */
public class FlutterEngine {
    private static final String TAG = "FlutterEngine";

    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    /** One plugin per class, in the order added. */
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final PluginRegistry pluginRegistry = this::addPlugin;
    private ActivityBinding activityBinding;

    public FlutterEngine(Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    /** The engine's messenger; its public methods are the Dart side's calls. */
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    private void addPlugin(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            Log.w(TAG, "Plugin " + plugin.getClass().getName() + " is already added; ignored");
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /** Attaches every activity-aware plugin to the activity, detaching them from an earlier one first. */
    public void attachToActivity(Activity activity) {
        if (activityBinding != null) {
            detachFromActivity(false);
        }
        activityBinding = new ActivityBinding(activity);
        for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    /** Detaches the activity-aware plugins; the listeners they added to the binding go with it. */
    public void detachFromActivity(boolean changingConfigurations) {
        if (activityBinding == null) {
            return;
        }
        for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
            if (plugin instanceof ActivityAware) {
                if (changingConfigurations) {
                    ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
                } else {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
        }
        activityBinding = null;
    }

    /**
     * Hands an activity result to the listeners in the order they were added, until one returns true.
     * Returns whether one did.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityBinding == null) {
            Log.w(TAG, "Activity result " + requestCode + " with no activity attached");
            return false;
        }
        for (ActivityResultListener listener : new ArrayList<>(activityBinding.activityResultListeners)) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }

    /** As {@link #onActivityResult}, for the answer to a permission request. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (activityBinding == null) {
            Log.w(TAG, "Permission result " + requestCode + " with no activity attached");
            return false;
        }
        for (RequestPermissionsResultListener listener
                : new ArrayList<>(activityBinding.permissionsResultListeners)) {
            if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                return true;
            }
        }
        return false;
    }

    /** Detaches every plugin from the engine (and from the activity, if still attached) and drops them. */
    public void destroy() {
        detachFromActivity(false);
        for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }

    private static final class ActivityBinding implements ActivityPluginBinding {
        private final Activity activity;
        /** Each listener once, in the order added. */
        private final Set<ActivityResultListener> activityResultListeners = new LinkedHashSet<>();
        private final Set<RequestPermissionsResultListener> permissionsResultListeners = new LinkedHashSet<>();

        ActivityBinding(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(ActivityResultListener listener) {
            activityResultListeners.add(listener);
        }

        @Override
        public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionsResultListeners.add(listener);
        }
    }
}
