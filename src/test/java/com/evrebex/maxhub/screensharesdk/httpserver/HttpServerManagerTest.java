/*
 * Starts the shared HttpServerManager, binds a single file of 1000 random bytes and fetches it
 * over HTTP with and without a Range header. check compares the status, Content-Range,
 * Content-Length and body against the slice [from, to) of the same bytes. The server is stopped in
 * finally, so a failed assert does not leave it listening.
 */
package com.evrebex.maxhub.screensharesdk.httpserver;

import android.net.Uri;

import com.evrebex.maxhub.screensharesdk.common.base.BaseFileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The server that boards fetch photos and media from: whole answers, Range answers (206) and refusals. */
@RunWith(RobolectricTestRunner.class)
public class HttpServerManagerTest {
    /**
     * The bytes are kept on the instance so that check can cut out the expected slice.
     */
    private byte[] data;

    @Test
    public void rangeRequestsGetTheirBytesWithRightContentRangeAndLength() throws Exception {
        data = new byte[1000];
        new Random(7).nextBytes(data);
        File f = File.createTempFile("media", ".bin");
        Files.write(f.toPath(), data);
        BaseFileInfo info = new BaseFileInfo(3, Uri.parse(f.getAbsolutePath()), f.getName());
        info.setSize(data.length);
        HttpServerManager server = HttpServerManager.getInstance();
        server.startServer();
        server.bindPlayObject(info);
        try {
            String base = "http://127.0.0.1:" + server.getListeningPort();
            // The request path is the file's absolute path followed by "/file_name=" and its name,
            // matching the path that the Uri was parsed from.
            String url = base + f.getAbsolutePath() + "/file_name=" + f.getName();
            check(url, null, 200, null, 0, 1000);
            check(url, "bytes=0-99", 206, "bytes 0-99/1000", 0, 100);
            // An open-ended range runs to the last byte: 990- gives 990-999, 10 bytes.
            check(url, "bytes=990-", 206, "bytes 990-999/1000", 990, 1000);
            // A suffix range counts from the end: -300 of 1000 gives 700-999. A suffix longer than
            // the file (-5000) gives the whole file, and an end past the file (900-5000) is cut to
            // 999.
            check(url, "bytes=-300", 206, "bytes 700-999/1000", 700, 1000);
            check(url, "bytes=-5000", 206, "bytes 0-999/1000", 0, 1000);
            check(url, "bytes=900-5000", 206, "bytes 900-999/1000", 900, 1000);
            // A range that starts at the length itself has no bytes to return, so the answer is
            // 416.
            assertEquals(416, open(url, "bytes=1000-").getResponseCode());
            // A path that was never bound gives 404.
            assertEquals(404, open(base + "/other/file", null).getResponseCode());
        } finally {
            server.stopServer();
        }
    }

    private void check(String url, String range, int status, String contentRange, int from, int to) throws Exception {
        HttpURLConnection c = open(url, range);
        // The range is passed as the assert message, so a failure shows which case broke; it is
        // null for the plain request.
        assertEquals(range, status, c.getResponseCode());
        assertEquals(range, contentRange, c.getHeaderField("Content-Range"));
        assertEquals(range, to - from, c.getContentLengthLong());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            // Reads until read returns -1 (a 0 also stops the loop).
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        assertArrayEquals(range, Arrays.copyOfRange(data, from, to), body.toByteArray());
    }

    private static HttpURLConnection open(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A stalled answer fails after 5 s instead of hanging the test.
        c.setReadTimeout(5000);
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }
}
