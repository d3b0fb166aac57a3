/*
 * Serves one bound media file over a NanoHTTPD server so a receiver can stream it by URL,
 * answering either whole-file or byte-range requests. A caller binds the file with bindPlayObject
 * and starts the server. serve matches each request URI against the bound file's Uri, picks a MIME
 * type from the file type and name, and opens a stream from either a local path or the app's
 * ContentResolver. Requests that don't match, or that throw while building the response, fall back
 * to NanoHTTPD's default handling. stopServer clears the binding before stopping.
 */
package com.evrebex.maxhub.screensharesdk.httpserver;

import android.text.TextUtils;

import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.base.BaseFileInfo;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Desc : http服务管理类
 */
public class HttpServerManager extends NanoHTTPD {
    /**
     * Port 0 asks the system for any free port when the server socket binds.
     */
    public static final int DEFAULT_SERVER_PORT = 0;

    private static final String TAG = "HttpServer";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    private static final String AUDIO_TYPE_PREFIX = "audio/";
    private static final String VIDEO_TYPE_PREFIX = "video/";
    /**
     * The only file this server answers for; it is null before binding and after stopServer, and
     * then serve always falls through to the default response.
     */
    private BaseFileInfo mFileInfo;

    /**
     * Used only to reach Response's protected constructor, which takes an explicit byte count for
     * the body.
     */
    private static class MyResponse extends Response{
        protected MyResponse(IStatus status, String mimeType, InputStream data, long totalBytes) {
            super(status, mimeType, data, totalBytes);
        }
    }

    private HttpServerManager() {
        super(DEFAULT_SERVER_PORT);
    }

    private static volatile HttpServerManager sInstance;

    /**
     * Double-checked locking on the volatile field, so concurrent first calls create a single
     * instance.
     */
    public static HttpServerManager getInstance() {
        if (sInstance == null) {
            synchronized (HttpServerManager.class) {
                if (sInstance == null) {
                    sInstance = new HttpServerManager();
                }
            }
        }
        return sInstance;
    }

    public void bindPlayObject(BaseFileInfo fileInfo) {
        this.mFileInfo = fileInfo;
    }

    public void stopServer() {
        this.mFileInfo = null;
        this.stop();
    }

    @Override
    public Response serve(IHTTPSession session) {

        String uri = session.getUri();
        if (!TextUtils.isEmpty(uri) && ! uri.contains("/content://")){
            uri = uri.replace("/content:/","/content://");
        }
        RLog.d(TAG,"serve: " + uri);
        if (!TextUtils.isEmpty(uri) && mFileInfo != null && uri.contains(mFileInfo.getUri().toString())) {
            try {
                String range = getRange(session);
                // Any failure while building the response, including a malformed number in the
                // range, is answered by NanoHTTPD's default serve instead.
                return getResponse(range, getMimeType());
            } catch (Exception e) {
                e.printStackTrace();
                return super.serve(session);
            }
        }

        return super.serve(session);
    }

    public boolean isServerAlive() {
        return isAlive();
    }

    public void startServer() throws IOException {
        this.start();
    }

    private Response getResponse(String range, String mimeType) throws IOException {
        Response response;
        //http 请求头是没有range的情况
        if (TextUtils.isEmpty(range)) {
            InputStream inputStream = getInputStream();
            // Without a range, the whole file is sent with status 200 and the bound file's size as
            // the length.
            response = new MyResponse(Response.Status.OK, mimeType, inputStream, mFileInfo.getSize());
        } else {
            //http请求头有range的情况
            RLog.d(TAG,"getResponse: " + range);
            response = getPartialResponse(range, mimeType);
        }
        return response;
    }

    private String getRange(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        return headers.get("range");
    }

    /**
     * Type 1 gives "video/" plus the extension, type 2 gives "audio/" plus it, and every other
     * type gets the generic binary type. For "clip.mp4" with type 1 the result is "video/mp4"; a
     * name without a dot uses the whole name as the extension.
     */
    private String getMimeType() {
        String name = mFileInfo.getName();
        int type = mFileInfo.getFileType();
        String suffix = name.substring(name.lastIndexOf(".") + 1);
        StringBuilder stringBuilder;
        if (1 == type) {
            stringBuilder = new StringBuilder(VIDEO_TYPE_PREFIX);
            stringBuilder.append(suffix);
        } else if (2 == type) {
            stringBuilder = new StringBuilder(AUDIO_TYPE_PREFIX);
            stringBuilder.append(suffix);
        } else {
            stringBuilder = new StringBuilder(DEFAULT_MIME_TYPE);
        }
        return stringBuilder.toString();
    }

    private Response getPartialResponse(String range, String mimeType) throws IOException {
        if (range == null) {
            return null;
        }
        // 去除没有用的字段
        String rangeValue = range.trim().substring(6);
        long fileLen = mFileInfo.getSize();
        long startFrom = 0;
        long endAt = -1;
        // Suffix form: with "-500" and a 2000-byte file, the range starts at 1500 and ends at
        // 1999 (the last byte; range ends are inclusive).
        if (rangeValue.startsWith("-")) {
            // Content-Range: bytes-1000
            // 最后1000个位置
            startFrom = Math.max(0, fileLen - Long.parseLong(rangeValue.substring(1)));
            endAt = fileLen - 1;
        } else {
            // For "100-", String.split drops the trailing empty string and leaves one element, so
            // the range runs open-ended to the last byte.
            String[] rangeInfo = rangeValue.split("-");
            startFrom = Long.parseLong(rangeInfo[0]);
            // Content-Range: bytes=0- 从0一直到末尾
            // Content-Range: bytes=0-100 从0到100
            if (rangeInfo.length > 1) {
                endAt = Long.parseLong(rangeInfo[1]);
            } else {
                endAt = fileLen - 1;
            }
        }
        // 取内容所需字节的实际总长度
        if (endAt >= fileLen) {
            endAt = fileLen - 1;
        }
        RLog.d(TAG, "getPartialResponse, file size: " + fileLen + ", start: " + startFrom + ", end: " + endAt);
        // An inverted range, such as "3000-" on a 2000-byte file (start 3000, end 1999), gets
        // status 416 with the raw header as a text body.
        if (startFrom > endAt) {
            // 请求范围不符合要求
            try {
                byte[] content = range.getBytes("UTF-8");
                InputStream inputStream = new ByteArrayInputStream(content);
                return new MyResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/html", inputStream, content.length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            InputStream inputStream = getInputStream();
            if (inputStream != null) {
                // Skipping positions the stream at the range start; the skip result only decides
                // whether the success line is logged.
                long skip = inputStream.skip(startFrom);
                if (skip == startFrom) {
                    RLog.d(TAG, "skip " + startFrom + " success");
                }
                // Length is inclusive: "100-199" sends 100 bytes, with Content-Range "bytes
                // 100-199/2000" for a 2000-byte file.
                Response response = new MyResponse(Response.Status.PARTIAL_CONTENT, mimeType, inputStream, endAt - startFrom + 1);
                response.addHeader("Accept-Ranges", "bytes");
                response.addHeader("Content-Length", Long.toString(endAt - startFrom + 1));
                response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                RLog.d(TAG,"getPartialResponse Content-Range: " + response.getHeader("Content-Range"));
                return response;
            }
        }
        // Reached when the stream could not be opened or the 416 body could not be encoded.
        return null;
    }

    private InputStream getInputStream() {
        InputStream inputStream = null;
        try {
            final String fileStringPath = mFileInfo.getUri().toString();
            // An empty Uri string returns null; a file or Uri that can't be opened is logged and
            // also yields null.
            if (TextUtils.isEmpty(fileStringPath))return null;
            File file = new File(fileStringPath);
            // Type 3 with an existing file at the Uri string is read straight from disk;
            // everything else, such as content Uris, goes through the app context's
            // ContentResolver.
            if (mFileInfo.getFileType() == 3 && file.exists()) {
                inputStream = new FileInputStream(file);
            }else{
                inputStream = ScreenShare.getInstance().getContext().getContentResolver().openInputStream(mFileInfo.getUri());
            }
        } catch (FileNotFoundException e) {
            RLog.d(TAG, "getInputStream: " + e.getMessage());
        }
        return inputStream;
    }
}
