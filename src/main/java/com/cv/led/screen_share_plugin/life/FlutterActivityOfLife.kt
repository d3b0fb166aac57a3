/*
 * Base class for a Flutter plugin that routes Dart method calls, activity results and permission
 * results to subclass code. On engine attach it opens one method channel per path from
 * methodChannelPathList, all sharing one handler that finds an annotated method by call name and
 * invokes it reflectively. It also opens event channels whose sinks are stored per path while Dart
 * listens. On activity attach it registers itself for activity and permission results and forwards
 * each to the listener stored under its request code. Engine detach clears the handlers and maps
 * of both channel kinds.
 */
package com.cv.led.screen_share_plugin.life

import android.content.Intent

import com.cv.led.screen_share_plugin.FlutterInvoke

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.lang.reflect.Method

abstract class FlutterActivityOfLife : ActivityAware, FlutterPlugin,
    PluginRegistry.ActivityResultListener,
    PluginRegistry.RequestPermissionsResultListener {
    //Activity 绑定生命周期
    var activityPluginBinding: ActivityPluginBinding? = null
        protected set
    private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    /**
     * One listener per request code; registering the same code again replaces the earlier
     * listener.
     */
    private val activityResultMap: HashMap<Int, PluginRegistry.ActivityResultListener> = HashMap()
    private val permissionResultMap: HashMap<Int, PluginRegistry.RequestPermissionsResultListener> =
        HashMap()
    /**
     * Holds the channels opened on engine attach so detach can remove their handlers.
     */
    private val methodChannelList by lazy {
        ArrayList<MethodChannel>()
    }
    /**
     * Keyed by channel path; an entry exists from engine attach until detach, whether or not Dart
     * is listening.
     */
    private val eventSinkMap by lazy {
        HashMap<String, EventSinkEntity>()
    }
    /**
     * Built on first use. Keys are bare method names, so overloaded annotated methods overwrite
     * each other. Only methods declared directly on getFlutterInvokeClass() are found, not inherited
     * ones.
     */
    private val flutterMethodMap by lazy {
        val temp = HashMap<String, Method>()
        getFlutterInvokeClass().declaredMethods.forEach {
            if (it.isAnnotationPresent(FlutterInvoke::class.java)) {
                temp[it.name] = it
            }
        }
        temp
    }

    /**
     * Returns null for unknown paths, and also for known paths before Dart starts listening or
     * after it cancels, so callers must check before sending.
     */
    fun getEventSink(path: String): EventChannel.EventSink? {
        return eventSinkMap[path]?.eventSink
    }

    /**
     * A null path list opens no channels; every channel shares methodCallHandler, so one annotated
     * method serves the same call name on all paths.
     */
    private fun registerMethodChannel(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        methodChannelPathList()?.let {
            it.forEach { path ->
                val channel = MethodChannel(flutterPluginBinding.binaryMessenger, path)
                channel.setMethodCallHandler(methodCallHandler)
                methodChannelList.add(channel)
            }
        }

    }

    private fun unregisterMethodChannel() {
        methodChannelList.forEach {
            it.setMethodCallHandler(null)
        }
        methodChannelList.clear()
    }

    abstract fun getFlutterInvokeClass(): Class<*>
    abstract fun methodChannelPathList(): ArrayList<String>?
    abstract fun eventSinkPathList(): ArrayList<String>?

    private fun startEventSinkListen(binaryMessenger: BinaryMessenger) {
        eventSinkPathList()?.let {
            it.forEach { path ->
                if (eventSinkMap[path] == null) {
                    val channel = EventChannel(binaryMessenger, path)
                    val entity = EventSinkEntity(channel, null)
                    channel.setStreamHandler(object : EventChannel.StreamHandler {
                        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                            // Stored here so getEventSink can hand it to code that emits events.
                            entity.eventSink = events
                        }

                        override fun onCancel(arguments: Any?) {
                            entity.eventSink = null
                        }
                    })
                    eventSinkMap[path] = entity
                }
            }
        }


    }

    /**
     * A Dart call "foo" runs the annotated method foo on this instance with (call, result); a
     * method with any other parameter list makes invoke throw, and the catch below replies with an
     * error.
     */
    private val methodCallHandler = MethodChannel.MethodCallHandler { call, result ->
        val method = flutterMethodMap[call.method]
        if (method == null) {  //是否实现此方法
            result.notImplemented()
        } else {
            try {
                method.invoke(this, call, result)
            } catch (e: Exception) {
                // The error code sent to Dart is the called method's name.
                result.error(call.method, e.message, e)
            }

        }
    }


    /**
     * After this, getEventSink returns null for every path until the next engine attach.
     */
    private fun stopEventSinkListen() {
        eventSinkMap.forEach {
            it.value.eventChannel.setStreamHandler(null)
        }
        eventSinkMap.clear()
    }

    /**
     * Channels are set up here, independent of any activity, so Dart calls can arrive while
     * activityPluginBinding is still null.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding = binding
        registerMethodChannel(binding)
        startEventSinkListen(binding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterPluginBinding = null
        unregisterMethodChannel()
        stopEventSinkListen()
    }


    override fun onDetachedFromActivity() {
        activityPluginBinding = null
    }

    /**
     * Goes through the normal attach so the new binding gets this object's listeners again.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
        activityPluginBinding = binding
    }

    /**
     * Handled like a full detach: activityPluginBinding stays null until reattach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    //回调，startActivityForResult使用
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // False tells the embedding this plugin did not handle the result.
        if (!activityResultMap.containsKey(requestCode)) {
            return false
        }
        // The stored listener's own return value decides whether the result counts as handled.
        return activityResultMap.getValue(requestCode)
            .onActivityResult(requestCode, resultCode, data)
    }

    //回调，requestPermissions使用
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // Only codes registered through addPermissionsListen are forwarded.
        if (!permissionResultMap.containsKey(requestCode)) {
            return false
        }
        return permissionResultMap.getValue(requestCode)
            .onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * 添加生命周期听
     * @param requestCode Int
     * @param listener ActivityResultListener
     */
    fun addActivityResultListen(
        requestCode: Int,
        listener: PluginRegistry.ActivityResultListener
    ) {
        // Register before starting the activity with this code, or its result finds no listener
        // and is reported unhandled.
        activityResultMap[requestCode] = listener
    }

    /**
     * 添加生命周期听
     * @param requestCode Int
     * @param listener RequestPermissionsResultListener
     */
    protected fun addPermissionsListen(
        requestCode: Int,
        listener: PluginRegistry.RequestPermissionsResultListener
    ) {
        // Protected, unlike addActivityResultListen, so only subclasses can register permission
        // listeners.
        permissionResultMap[requestCode] = listener
    }


}
