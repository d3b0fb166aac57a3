/*
 * Compresses images in the background: the builder setters only record options and sources, and
 * launch submits one job per source to a single shared worker thread. Each job runs compress,
 * which reads the whole source, probes its bounds, scales by computeSampleSize, rotates by
 * readOrientation and stores through write. Results reach the listener through post, which tags
 * them with the GENERATION value read at launch. destroy bumps that value, cancels the futures in
 * TASKS and clears the main handler, so it acts on every instance at once.
 */
package com.evrebex.maxhub.screensharesdk.common.photocompress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 图片压缩
 * <p>
 * Luban.with(ctx).ignoreBy(kb).setFocusAlpha(b).load(adapter).setTargetDir(dir)
 * .setRenameListener(..).filter(..).setCompressListener(..).launch()
 * <p>
 * Each source is read on a background thread. A source the filter declines is handed back as
 * new File(getPath()) untouched. A JPEG or PNG source of at most ignoreBy KB (or one that cannot
 * be decoded) is copied into the target dir as it is; anything else is decoded with a power-of-two
 * inSampleSize, turned upright by its EXIF orientation and encoded as JPEG (PNG when focusAlpha is
 * set and the image has alpha) into the target dir, under the rename listener's name. Callbacks run
 * on the main thread. destroy() stops running work and drops callbacks not yet delivered.
 */
public class Luban {

    private static final String TAG = "Luban";
    //未设置目标目录时的默认缓存目录
    private static final String DEFAULT_DISK_CACHE_DIR = "luban_disk_cache";
    //inSampleSize 只在长边缩小后仍不小于此值时加倍
    private static final int TARGET_LONG_SIDE = 1920;
    private static final int JPEG_QUALITY = 75;
    private static final int DEFAULT_IGNORE_SIZE_KB = 100;

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * One worker thread for all instances, so sources are compressed one after another in
     * submission order; it is a daemon, so it does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "luban-compress");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Bumped by destroy(): work launched under an older value delivers no more callbacks.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /**
     * Futures of launched jobs from every instance, guarded by locking the list itself.
     */
    private static final List<Future<?>> TASKS = new ArrayList<>();

    private final Context mContext;
    private int mIgnoreSizeKb = DEFAULT_IGNORE_SIZE_KB;
    private boolean mFocusAlpha;
    private final List<InputStreamAdapter> mSources = new ArrayList<>();
    private String mTargetDir;
    private OnRenameListener mRenameListener;
    private CompressionPredicate mFilter;
    private OnCompressListener mCompressListener;

    private Luban(Context context) {
        // Keeps the application context when there is one, so the instance holds no reference to a
        // shorter-lived context such as an activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    /**
     * 不压缩的阈值, 单位 KB
     */
    public Luban ignoreBy(int sizeKb) {
        mIgnoreSizeKb = sizeKb;
        return this;
    }

    /**
     * true: 带透明通道的图片保存为 PNG
     */
    public Luban setFocusAlpha(boolean focusAlpha) {
        mFocusAlpha = focusAlpha;
        return this;
    }

    public Luban load(InputStreamAdapter source) {
        mSources.add(source);
        return this;
    }

    public Luban setTargetDir(String targetDir) {
        mTargetDir = targetDir;
        return this;
    }

    public Luban setRenameListener(OnRenameListener listener) {
        mRenameListener = listener;
        return this;
    }

    public Luban filter(CompressionPredicate filter) {
        mFilter = filter;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        mCompressListener = listener;
        return this;
    }

    /**
     * 异步压缩所有已加载的源
     */
    public void launch() {
        // Read once per launch: every callback of this batch carries this value, and a destroy in
        // between makes them all drop.
        final int generation = GENERATION.get();
        for (final InputStreamAdapter source : mSources) {
            // Posted before the job is submitted, so on the main looper each source's onStart
            // comes ahead of its onSuccess or onError.
            post(generation, () -> mCompressListener.onStart());
            Future<?> future = EXECUTOR.submit(() -> {
                try {
                    File file = compress(source);
                    post(generation, () -> mCompressListener.onSuccess(file));
                } catch (Throwable e) {
                    RLog.e(TAG, "compress " + source.getPath() + " fail", e);
                    post(generation, () -> mCompressListener.onError(e));
                }
            });
            synchronized (TASKS) {
                // Finished futures are pruned on each submit, so the list holds only work that can
                // still be cancelled.
                for (Iterator<Future<?>> it = TASKS.iterator(); it.hasNext(); ) {
                    if (it.next().isDone()) {
                        it.remove();
                    }
                }
                TASKS.add(future);
            }
        }
        // Emptied so the same builder can load new sources and launch again without compressing
        // these twice.
        mSources.clear();
    }

    /**
     * 停止所有压缩任务, 未送达的回调不再送达
     */
    public static void destroy() {
        // Bumped before the handler is cleared, so a job still finishing that posts afterwards is
        // dropped by the check in post.
        GENERATION.incrementAndGet();
        synchronized (TASKS) {
            for (Future<?> future : TASKS) {
                // cancel(true) keeps queued jobs from starting and interrupts the one that is
                // running.
                future.cancel(true);
            }
            TASKS.clear();
        }
        // Removes every pending post of MAIN_HANDLER; only this class posts to it.
        MAIN_HANDLER.removeCallbacksAndMessages(null);
    }

    private void post(int generation, Runnable callback) {
        // Checked on the posting thread: with no listener nothing is queued, so the listener
        // lambdas never run against null.
        if (mCompressListener == null) {
            return;
        }
        MAIN_HANDLER.post(() -> {
            if (generation == GENERATION.get()) {
                callback.run();
            }
        });
    }

    private File compress(InputStreamAdapter source) throws IOException {
        String path = source.getPath();
        if (mFilter != null && !mFilter.apply(path)) {
            RLog.d(TAG, "filter declined, no compress: " + path);
            return new File(path);
        }
        byte[] data = readAll(source);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only decode: fills outWidth, outHeight and outMimeType without allocating pixels;
        // for data it cannot read the sizes are not positive.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        boolean decodable = options.outWidth > 0 && options.outHeight > 0;
        boolean plainFormat = "image/jpeg".equals(options.outMimeType) || "image/png".equals(options.outMimeType);
        // The KB value is widened to long before multiplying, so it cannot overflow; with the
        // default 100, a JPEG or PNG of up to 102400 bytes is copied as it is, while a decodable
        // source of another type is re-encoded whatever its size.
        if (!decodable || (plainFormat && data.length <= mIgnoreSizeKb * 1024L)) {
            RLog.d(TAG, "no compress, copy: " + path + ", size: " + data.length);
            // A source that is neither JPEG nor PNG only gets here undecodable, and is written
            // with the .img extension.
            return write(path, data, extensionOf(options.outMimeType));
        }

        // Only JPEG sources are checked for an EXIF orientation; every other type is treated as
        // upright.
        int orientation = "image/jpeg".equals(options.outMimeType) ? readOrientation(data)
                : ExifInterface.ORIENTATION_NORMAL;
        options.inJustDecodeBounds = false;
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            throw new IOException("decode fail: " + path);
        }
        bitmap = rotate(bitmap, orientation);
        // PNG only when focusAlpha is set and the decoded bitmap has alpha; for PNG the quality of
        // 100 is ignored by the encoder.
        boolean png = mFocusAlpha && bitmap.hasAlpha();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                png ? 100 : JPEG_QUALITY, out);
        bitmap.recycle();
        byte[] compressed = out.toByteArray();
        // An upright, full-size plain source that does not get smaller is kept as it is.
        if (plainFormat && compressed.length >= data.length && options.inSampleSize == 1
                && orientation == ExifInterface.ORIENTATION_NORMAL) {
            // Example: an upright 1600x1200 JPEG of 300 KB (sample size 1) that re-encodes to 320
            // KB is written as the original 300 KB.
            return write(path, data, extensionOf(options.outMimeType));
        }
        RLog.d(TAG, "compress " + path + ": " + data.length + " -> " + compressed.length);
        return write(path, compressed, png ? ".png" : ".jpg");
    }

    /**
     * Doubles while halving once more still leaves the long side at least TARGET_LONG_SIDE:
     * 4000x3000 gives 2, 8000 gives 4 (4000, 2000, then 1000 stops), 1920x1080 gives 1, and a size
     * of zero gives 1.
     */
    static int computeSampleSize(int width, int height) {
        int longSide = Math.max(width, height);
        int sampleSize = 1;
        while (longSide / (sampleSize * 2) >= TARGET_LONG_SIDE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static int readOrientation(byte[] data) {
        // ExifInterface's InputStream constructor needs API 24; older devices skip the lookup and
        // treat the image as upright.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data));
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int orientation) {
        int degrees;
        // Only the three plain rotations are handled; mirrored and transposed orientations are
        // left as decoded.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may hand back the same bitmap, so the source is recycled only when a new
        // one was made and the result is never recycled.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    private static String extensionOf(String mimeType) {
        if ("image/png".equals(mimeType)) {
            return ".png";
        }
        if ("image/jpeg".equals(mimeType)) {
            return ".jpg";
        }
        return ".img";
    }

    private static byte[] readAll(InputStreamAdapter source) throws IOException {
        // Closes the stream from open() even when a read throws.
        try (InputStream in = source.open()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Writes through a temporary file, so a cut-off write never leaves a partial file under the
     * target name (callers treat an existing target as a finished result).
     *
     * @param extension used only for the generated name when there is no rename listener
     */
    private File write(String path, byte[] data, String extension) throws IOException {
        // With no target dir set, output goes to luban_disk_cache under the app's cache dir.
        File dir = TextUtils.isEmpty(mTargetDir)
                ? new File(mContext.getCacheDir(), DEFAULT_DISK_CACHE_DIR) : new File(mTargetDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can not create dir " + dir);
        }
        String name = mRenameListener != null ? mRenameListener.rename(path) : null;
        if (TextUtils.isEmpty(name)) {
            // Used when there is no listener or it returns null or empty: current millis, an
            // underscore, a number from 0 to 999 and the extension.
            name = System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + extension;
        }
        // getName keeps only the last path segment, so a rename result such as a/b.jpg is written
        // as b.jpg directly in dir.
        File target = new File(dir, new File(name).getName());
        File temp = new File(dir, target.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
        if (target.exists()) {
            // The old target is removed first, because File.renameTo does not reliably replace an
            // existing file on every platform.
            target.delete();
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("can not write " + target);
        }
        return target;
    }
}
