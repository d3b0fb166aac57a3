/*
 * Stand-in for WebView's browser engine (Chromium, which Robolectric leaves out: its ShadowWebView keeps the history
 * but loads nothing), written for this project. It fetches each page it is given, reads its title, images and
 * links, and calls the app's WebViewClient and WebChromeClient as a WebView does; it hit-tests the person's long
 * press on an image and follows the person's tap on a link. Listed in robolectric.properties.
 */
package standin.android;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowBrowserWebView extends ShadowWebView {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern IMG = Pattern.compile("<img[^>]*\\ssrc\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern LINK = Pattern.compile("<a[^>]*\\shref\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

    @RealObject private WebView view;
    private volatile List<String> images = Collections.emptyList();
    private volatile List<String> links = Collections.emptyList();
    private final AtomicInteger loading = new AtomicInteger();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        pushEntryToHistory(url);
        load(url);
    }

    @Implementation
    @Override
    protected void goBack() {
        boolean back = canGoBack();
        super.goBack();
        if (back) load(getUrl());
    }

    /**
     * The person's long press on the page's image number {@code index}: the hit test finds it, then the view's
     * long-click listener runs (the engine's view delegate, which WebView hands performLongClick to, is absent).
     */
    public boolean longPressImage(int index) {
        setHitTestResult(createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, images.get(index)));
        View.OnLongClickListener listener = getOnLongClickListener();
        return listener != null && listener.onLongClick(view);
    }

    /** The person's tap on the page's link number {@code index}: the client may take it, else the page loads. */
    public void tapLink(int index) {
        String url = links.get(index);
        WebViewClient client = getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(view, request(url))) view.loadUrl(url);
    }

    /** True from a load's start until its page has finished (or failed). */
    public boolean isLoading() {
        return loading.get() > 0;
    }

    private void load(String url) {
        loading.incrementAndGet();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (getWebViewClient() != null) getWebViewClient().onPageStarted(view, url, null);
        });
        new Thread(() -> {
            String html = null, error = null;
            try (InputStream in = new URL(url).openStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) bytes.write(buf, 0, n);
                html = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                error = e.toString();
            }
            String page = html, failure = error;
            main.post(() -> {
                if (page != null) {
                    images = find(IMG, page, url);
                    links = find(LINK, page, url);
                    Matcher title = TITLE.matcher(page);
                    if (getWebChromeClient() != null) {
                        getWebChromeClient().onReceivedTitle(view, title.find() ? title.group(1).trim() : url);
                    }
                } else if (getWebViewClient() != null) {
                    getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, failure, url);
                }
                if (getWebViewClient() != null) getWebViewClient().onPageFinished(view, url);
                loading.decrementAndGet();
            });
        }, "webview-load").start();
    }

    private static List<String> find(Pattern pattern, String html, String base) {
        List<String> found = new ArrayList<>();
        Matcher m = pattern.matcher(html);
        while (m.find()) {
            String src = m.group(1);
            try {
                found.add(src.startsWith("data:") ? src : new URL(new URL(base), src).toString());
            } catch (IOException e) {
                found.add(src);
            }
        }
        return found;
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
