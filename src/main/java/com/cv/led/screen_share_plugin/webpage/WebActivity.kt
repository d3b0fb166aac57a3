/*
 * Shows one web page in a WebView, with a toolbar whose title follows the page and whose back
 * button steps back through the WebView history before closing the activity. The URL comes from
 * the "key_url" intent extra, and pages that ask for a new window are loaded into the same WebView
 * instead. Long-pressing an image opens SaveImageDialogFragment; confirming launches saveImage on
 * the IO dispatcher, which fetches or decodes the bitmap and passes it to saveBitmapToGallery to
 * write a JPEG into the public Pictures directory. Every save runs in mScope, whose parent mJob is
 * created in onCreate and cancelled in onDestroy. JavaScript is on only between onResume and
 * onStop.
 */
package com.cv.led.screen_share_plugin.webpage

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.util.Base64
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.cv.led.screen_share_plugin.R
import com.cv.led.screen_share_plugin.ScreenUtils
import com.evrebex.maxhub.screensharesdk.common.utils.RLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebActivity : AppCompatActivity() {
    private lateinit var mBackButton: ImageView
    /**
     * Not private; it is assigned in initWebView during onCreate, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mWebView: WebView
    private lateinit var mTitleTextView: TextView
    /**
     * Runs on the main dispatcher with mJob as parent, so cancelling mJob also cancels every save
     * launched from the long-press dialog.
     */
    private lateinit var mScope: CoroutineScope
    private lateinit var mJob: Job

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and undone by ScreenUtils.cancelAdaptScreen in onDestroy.
        ScreenUtils.adapterDesign(this)
        super.onCreate(savedInstanceState)
        mJob = Job()
        mScope = CoroutineScope(Dispatchers.Main + mJob)

        setContentView(R.layout.activity_web)
        // A missing extra becomes an empty string, which is still passed to loadUrl.
        val url: String = intent.getStringExtra("key_url") ?: ""

        initToolbar()
        initWebView(url)
    }

    override fun onDestroy() {
        ScreenUtils.cancelAdaptScreen(this)
        super.onDestroy()
        mJob.cancel()
    }

    private fun initToolbar() {
        val toolbar: View = findViewById(R.id.toolbar)
        mBackButton = toolbar.findViewById(R.id.menuMainButton)
        mTitleTextView = toolbar.findViewById(R.id.pageTitle)
        mBackButton.setOnClickListener { back() }
    }

    private fun initWebView(url: String) {
        mWebView = findViewById(R.id.webView)
        // Wide viewport plus overview mode lays the page out at its declared width and zooms out
        // to fit the screen.
        mWebView.settings.useWideViewPort = true
        mWebView.settings.loadWithOverviewMode = true
        mWebView.settings.setSupportZoom(true)
        mWebView.settings.builtInZoomControls = true
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        mWebView.settings.displayZoomControls = false
        mWebView.settings.allowFileAccess = true
        mWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        mWebView.settings.loadsImagesAutomatically = true
        mWebView.settings.defaultTextEncodingName = "utf-8"
        mWebView.settings.domStorageEnabled = true
        mWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        // With multiple windows supported, target=_blank links and window.open reach
        // onCreateWindow below instead of loading in place.
        mWebView.settings.setSupportMultipleWindows(true)
        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                RLog.d("[WebChromeClient]onCreateWindow")

                // Links requested for a new window are loaded in the main view instead
                val childView = WebView(view.context)
                // The child WebView is never attached to the layout; its first navigation is
                // caught here and replayed in mWebView, and returning true keeps the child from
                // loading it.
                childView.webViewClient = object : WebViewClient() {
                    @RequiresApi(Build.VERSION_CODES.N)
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest
                    ): Boolean {
                        mWebView.loadUrl(request.url.toString())
                        return true
                    }

                    @Deprecated("Deprecated in Java")
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                        mWebView.loadUrl(url)
                        return true
                    }
                }

                // Setting the child on the transport and sending the message completes the window
                // request; returning true tells WebView a window was created.
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.webView = childView
                resultMsg.sendToTarget()

                return true
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // Replaces the URL placeholder set in onPageStarted; a null title leaves the bar
                // blank.
                mTitleTextView.text = title ?: ""
                RLog.d("[WebChromeClient]onReceivedTitle:$title")
            }
        }

        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Shows the URL as a temporary title until onReceivedTitle supplies the real one.
                mTitleTextView.text = url ?: ""
                RLog.d("[WebViewClient]onPageStarted")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                RLog.d("[WebViewClient]onPageFinished")
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning false lets the WebView load the URL itself.
                return false
            }
        }

        mWebView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // Only images, plain or wrapped in a link, open the save dialog; any other hit
                // returns false so default long-press handling continues.
                val result = mWebView.hitTestResult ?: return false
                return if (result.type == WebView.HitTestResult.IMAGE_TYPE
                    || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                ) {
                    val url =
                        result.extra ?: return false

                    val dialog = SaveImageDialogFragment()
                    dialog.setOnSaveClickListener {
                        // Runs on IO because saveImage blocks on Glide's get() and on decoding.
                        // Jobs launched here are cancelled with mJob in onDestroy.
                        mScope.launch(Dispatchers.IO) {
                            saveImage(url)
                        }
                    }
                    dialog.show(supportFragmentManager, "SaveImageDialogFragment")
                    return true
                } else {
                    false
                }
            }
        })
        mWebView.loadUrl(url)
    }

    override fun onResume() {
        super.onResume()
        // Turned back on at every resume because onStop switches it off.
        mWebView.settings.javaScriptEnabled = true
    }

    override fun onStop() {
        super.onStop()
        // Scripts stop running while the activity is not visible.
        mWebView.settings.javaScriptEnabled = false
    }

    override fun onBackPressed() {
        back()
    }

    private fun back() {
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            finish()
        }
    }

    @SuppressLint("RestrictedApi")
    internal suspend fun saveImage(data: String) {
        try {
            RLog.d("save url $data")
            var bitmap: Bitmap?
            if (URLUtil.isValidUrl(data)) {
                bitmap = Glide.with(this)
                    .asBitmap()
                    .load(data)
                    .submit()
                    .get()
            } else {
                // Strip a data-URI prefix such as "data:image/png;base64,"
                val base64 = if (data.contains(",")) {
                    // Keeps only the text between the first and second comma, so
                    // "data:image/png;base64,AAAA" yields "AAAA".
                    data.split(",")[1]
                } else {
                    data
                }
                // Invalid base64 throws IllegalArgumentException, which the catch below turns into
                // the failure toast; bytes that are not an image make decodeByteArray return null.
                val decodedString = Base64.decode(base64, Base64.NO_WRAP)
                bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            }

            if (bitmap != null) {
                saveBitmapToGallery(bitmap)
            } else {
                // Toasts are shown on the main thread because this method runs on IO.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@WebActivity,
                        R.string.save_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } catch (e: Exception) {
            RLog.e(e.message)
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    this@WebActivity,
                    R.string.save_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private suspend fun saveBitmapToGallery(bitmap: Bitmap) {
        // A random UUID name gives each save a new file in the public Pictures directory.
        val file = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "${UUID.randomUUID()}.jpg"
        )
        // The file is opened outside the inner try, so a failure to open it reaches saveImage's
        // catch and still shows the failure toast.
        FileOutputStream(file).use {
            try {
                // Quality 100 is the highest JPEG setting; compress returns false when it cannot
                // encode.
                val compressResult = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                if (compressResult) {
                    it.flush()
                } else {
                    // Sends the failure to the catch below, which shows the failure toast.
                    throw IOException("Bitmap compression failed")
                }
                // Scanning adds the new file to the media store so gallery apps list it; the
                // completion callback does nothing.
                MediaScannerConnection.scanFile(
                    this@WebActivity,
                    arrayOf(file.absolutePath),
                    arrayOf("image/jpeg")
                ) { _, _ ->
                }
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@WebActivity,
                        R.string.save_success,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                RLog.e(e.message)
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@WebActivity,
                        R.string.save_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
