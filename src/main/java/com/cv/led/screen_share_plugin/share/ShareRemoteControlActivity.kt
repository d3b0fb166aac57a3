/*
 * Shows a remote device's screen in a full-screen TextureView and lets the user take touch control
 * of it through the SDK's RemoteControlManager. Once the texture surface exists, it is handed to
 * the manager to start the stream. The start-control button requests control, and the listener's
 * success callback enables the back, home and mark buttons and opens touch forwarding.
 * Replacement, disconnect or a local exit close touch and disable those buttons again, and the
 * shared isControl flag decides which touches reach the manager. A connection error or disconnect
 * reported through ScreenSharePoxy finishes the activity, and onDestroy exits control, stops the
 * stream and unregisters both listeners.
 */
package com.cv.led.screen_share_plugin.share

import android.graphics.SurfaceTexture
import android.os.Bundle
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.cv.led.screen_share_plugin.R
import com.cv.led.screen_share_plugin.widget.TextImageView
import com.evrebex.maxhub.screensharesdk.ConnectListener
import com.evrebex.maxhub.screensharesdk.ScreenShare
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo
import com.evrebex.maxhub.screensharesdk.remotecontrol.OnRemoteControlListener
import com.evrebex.maxhub.screensharesdk.remotecontrol.RemoteControlManager
import com.evrebex.maxhub.screensharesdk.remotecontrol.bean.RemoteControlFeature

class ShareRemoteControlActivity : AppCompatActivity(), View.OnClickListener, TextureView.SurfaceTextureListener {

    companion object {
        const val tag = "ControlActivity"
    }

    private lateinit var quitButton: View
    private lateinit var backButton: View
    private lateinit var homeButton: View
    private lateinit var markButton: View
    private lateinit var collapseButton: View
    private lateinit var startControlButton:TextImageView
    private lateinit var itemGroupView: View
    private lateinit var unfoldView: View
    private lateinit var surfaceView: TextureView

    /**
     * Fetched once from the ScreenShare singleton when the activity object is constructed, so
     * every request below goes to that one manager.
     */
    private val remoteControlManager: RemoteControlManager = ScreenShare.getInstance().remoteControlManager
    /**
     * Written only inside changeViewState's UI-thread block; it is true from a success callback
     * until the next disable, and gates touch forwarding and the start-control toggle.
     */
    private var isControl = false

    /**
     * Every state change here goes through changeViewState, which moves the work onto the main
     * thread before touching views.
     */
    private val onRemoteControlListener = object : OnRemoteControlListener {
        override fun onRemoteControlReplace(message: String?) {
            Log.d(tag,"onRemoteControlReplace")
            changeViewState(false)
        }

        override fun onRemoteControlDisconnect() {
            Log.d(tag,"onRemoteControlDisconnect")
            changeViewState(false)
        }

        override fun onNotifyTcpInfo(tcpInfo: Int) {

        }

        override fun onRemoteControlSuccess() {
            Log.d(tag,"onRemoteControlSuccess")
            changeViewState(true)
        }

        // When another party holds control, this immediately asks for forced control instead of
        // surfacing the occupied state to the user.
        override fun onRemoteControlOccupied(message: String?) {
            Log.d(tag,"onRemoteControlOccupied")
            remoteControlManager.requestForceRemoteControl()
        }

        override fun onRemoteControlFail(message: String?, reason: Int) {
            Log.d(tag,"onRemoteControlFail")
        }

        override fun onOpenTouchResult(openTouchResult: Int) {
            Log.d(tag,"onOpenTouchResult $openTouchResult")
        }

        override fun onRemoteControlFeatures(remoteControlFeatures: RemoteControlFeature?) {
            Log.d(tag,"onRemoteControlFeatures")
        }

        override fun onVolumeResult(volume: Int) {
            Log.d(tag,"onVolumeResult")
        }

    }

    /**
     * Either callback finishes the activity, so the cleanup in onDestroy runs for connection
     * errors too.
     */
    private val connectListener = object: ConnectListener {
        override fun onError(reason: String?, errorCode: Int) {
            finish()
        }

        override fun onDisconnect(bean: ConnectionInfo?) {
            finish()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_share_remote_control)
        initView()
        // Registered after initView so that a callback calling changeViewState finds the lateinit
        // buttons already assigned.
        ScreenSharePoxy.addConnectListener(connectListener)
        remoteControlManager.setOnRemoteControlListener(onRemoteControlListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroy runs on the main thread, so runOnUiThread executes this at once and closeTouch
        // is called before the exit and stop requests.
        changeViewState(false)
        remoteControlManager.requestExitRemoteControl()
        remoteControlManager.requestStopShow()
        // Both listeners are cleared last so later callbacks no longer reach this finished
        // activity.
        remoteControlManager.setOnRemoteControlListener(null)
        ScreenSharePoxy.removeConnectListener(connectListener)
    }

    /**
     * runOnUiThread runs the block directly on the main thread and posts it otherwise. Example: a
     * success callback passes true, which enables the three buttons, calls openTouch and sets
     * isControl to true in one step.
     */
    private fun changeViewState(isEnable: Boolean){
        runOnUiThread {
            backButton.isEnabled = isEnable
            homeButton.isEnabled = isEnable
            markButton.isEnabled = isEnable
            if(isEnable){
                Log.d(tag, "open")
                remoteControlManager.openTouch()
            }else{
                Log.d(tag, "close")
                remoteControlManager.closeTouch()
            }
            isControl = isEnable
        }
    }

    private fun initView(){
        quitButton = findViewById(R.id.quit)
        quitButton.setOnClickListener(this)
        backButton = findViewById(R.id.backIv)
        backButton.setOnClickListener(this)
        homeButton = findViewById(R.id.home)
        homeButton.setOnClickListener(this)
        markButton = findViewById(R.id.mark)
        markButton.setOnClickListener(this)
        collapseButton = findViewById(R.id.collapse)
        collapseButton.setOnClickListener(this)
        startControlButton = findViewById(R.id.startControl)
        startControlButton.setOnClickListener(this)
        itemGroupView = findViewById(R.id.itemGroup)
        unfoldView = findViewById(R.id.topCollapse)
        unfoldView.setOnClickListener(this)
        // The toolbar starts expanded with the unfold handle hidden; collapse and topCollapse swap
        // the two so exactly one is shown.
        unfoldView.visibility = View.GONE
        // Starts with the control buttons disabled and touch closed until control is granted.
        changeViewState(false)

        surfaceView = findViewById(R.id.surfaceView)
        // Always returns true, consuming every touch; events are forwarded only while isControl is
        // set and are otherwise dropped.
        surfaceView.setOnTouchListener { view, event ->
            if(isControl){
                remoteControlManager.onTouchEvent(view, event)
            }
            true
        }
        surfaceView.surfaceTextureListener = this
    }

    override fun onClick(v: View?) {
        // The non-null assertion relies on click listeners being attached only to views found in
        // initView.
        when(v!!.id){
            R.id.quit->{
                // onDestroy sends requestExitRemoteControl again after this finish.
                remoteControlManager.requestExitRemoteControl()
                finish()
            }
            R.id.backIv->{
                remoteControlManager.requestRemoteDoBack()
            }
            R.id.home->{
                remoteControlManager.requestRemoteDoHome()
            }
            R.id.mark->{
                remoteControlManager.requestRemoteDoAnnotation()
            }
            R.id.collapse->{
                // The visibility checks make repeated taps no-ops.
                if(itemGroupView.visibility == View.VISIBLE){
                    itemGroupView.visibility = View.GONE
                    unfoldView.visibility = View.VISIBLE
                }
            }
            R.id.topCollapse->{
                if(itemGroupView.visibility == View.GONE){
                    itemGroupView.visibility = View.VISIBLE
                    unfoldView.visibility = View.GONE
                }
            }
            R.id.startControl->{
                // Exiting disables the UI locally without waiting for a callback; requesting
                // control leaves the UI disabled until onRemoteControlSuccess arrives.
                if(isControl){
                    remoteControlManager.requestExitRemoteControl()
                    changeViewState(false)
                }else{
                    remoteControlManager.requestRemoteControl()
                }
            }
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Streams into a new Surface wrapping this texture at the view's size when it becomes
        // available; later size changes are ignored below.
        remoteControlManager.requestStartShow(Surface(surface), width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself once this returns.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }
}
