/*
 * Runs every EGL and GLES call on one dedicated single-thread executor, because an EGL context is
 * current only on the thread that made it. initVirtualDisplay submits setUpGl and waits with a
 * timeout; on success it hands the listener the SurfaceTexture-backed input surface, and on any
 * failure it tears down on that same thread and defers to the superclass. Each
 * recordVirtualDisplay waits on the inherited awaitNextFrame, runs drawFrame on the GL thread,
 * waits for it, then calls onDataUpdate. release clears the executor field first and then queues
 * tearDownGl behind any pending draw. mIsGlRendering chooses between the GL path and the
 * superclass path.
 */
package com.evrebex.maxhub.screensharesdk.mirror.video.framecontrol;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.codec.Resolution;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.mirror.MirrorHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * OpenGL帧控制策略（默认）
 * The VirtualDisplay draws into an intermediate SurfaceTexture; at every frame slot the latest
 * image is drawn with GLES onto the encoder's surface, so the encoder gets a steady frame rate
 * even while the screen does not change. All EGL/GLES work runs on one thread of its own.
 * Where the device gives no EGL display, the strategy falls back to the default one: the
 * VirtualDisplay then draws straight into the encoder's surface.
 */
public class OpenGlFpsControlStrategy extends DefaultFpsControlStrategy {

    private static final String TAG = "OpenGlFpsControl";

    /**
     * Bounds every wait on a GL-thread task, so a stalled GL thread cannot block the caller
     * forever. On timeout, init falls back to the superclass, a draw throws IllegalStateException,
     * and release only logs.
     */
    private static final long GL_TASK_TIMEOUT_MS = 2000;
    /**
     * Debug only: how many frame times MirrorHelper.sEncodeTimeMap keeps.
     */
    private static final int DEBUG_TIME_MAP_SIZE = 300;
    /**
     * Counts rendered frames like MediaCodecVideoEncoder.sCount counts encoded ones, so the two
     * meet in MirrorHelper.sEncodeTimeMap.
     */
    private static final AtomicInteger sFrameCount = new AtomicInteger(0);

    /**
     * Passes clip-space positions through unchanged, and multiplies each texture coordinate by the
     * SurfaceTexture's per-frame transform, keeping only xy.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTexCoord;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = aPosition;\n"
                    + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
                    + "}\n";

    /**
     * Needs the external-image extension and samplerExternalOES because a SurfaceTexture's texture
     * is bound to GL_TEXTURE_EXTERNAL_OES, not GL_TEXTURE_2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                    + "}\n";

    /**
     * Four clip-space corners with two floats each: bottom-left, bottom-right, top-left,
     * top-right. Drawn as a 4-vertex GL_TRIANGLE_STRIP, they form two triangles that cover the
     * whole viewport.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * One texture coordinate per vertex, in the same order, so the full texture maps onto the full
     * surface before uTexMatrix is applied.
     */
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * Volatile because it is written in init and read or cleared in recordVirtualDisplay and
     * release, which may run on other threads. release sets it to null before tearing down, so a
     * later draw finds null and returns.
     */
    private volatile ExecutorService mGlExecutor;
    /**
     * Becomes true only after setUpGl succeeds. It is written after mGlExecutor and mGlListener,
     * so a thread that reads true here also sees those two fields.
     */
    private volatile boolean mIsGlRendering = false;
    /**
     * Told through onDataUpdate after each frame has been swapped onto the encoder surface.
     */
    private FpsControlListener mGlListener;

    // 以下字段只在GL线程中使用
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private int mProgram;
    private int mTextureId;
    private int mPositionHandle;
    private int mTexCoordHandle;
    private int mTexMatrixHandle;
    private SurfaceTexture mSurfaceTexture;
    private Surface mInputSurface;
    /**
     * Refilled from the SurfaceTexture after every updateTexImage and uploaded as uTexMatrix.
     */
    private final float[] mTexMatrix = new float[16];
    /**
     * Set in initVirtualDisplay before setUpGl is submitted; submitting to the executor makes
     * these values visible on the GL thread. They size the viewport and the SurfaceTexture
     * buffers.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Direct buffers in native byte order, as glVertexAttribPointer needs when it is given a Java
     * buffer.
     */
    private final FloatBuffer mVertexBuffer = toFloatBuffer(VERTICES);
    private final FloatBuffer mTexCoordBuffer = toFloatBuffer(TEX_COORDS);

    @Override
    public void initVirtualDisplay(final Surface encoderSurface, Resolution resolution, FpsControlListener listener) {
        mWidth = resolution.getWidth();
        mHeight = resolution.getHeight();
        // Must be the only thread that touches the GL fields. setUpGl, drawFrame and tearDownGl
        // all go through this one executor, so they never overlap.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "FpsControlGL"));
        Surface inputSurface;
        try {
            // Blocks for up to 2000 ms. The result is the intermediate surface the VirtualDisplay
            // will draw into, not the encoder surface.
            inputSurface = executor.submit(() -> setUpGl(encoderSurface))
                    .get(GL_TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            // Unwraps ExecutionException so the log shows the GL error itself; a timeout or
            // interrupt is logged as it is.
            Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
            RLog.w(TAG, "OpenGL frame control unavailable (" + cause
                    + "), the VirtualDisplay draws straight into the encoder surface");
            // Tear-down is queued on the same thread, so it runs after setUpGl even if setUpGl is
            // still running past the timeout, and it frees whatever part was built. shutdown lets
            // the queued task finish and then ends the thread.
            executor.submit(this::tearDownGl);
            executor.shutdown();
            // Fallback: the default strategy is given the encoder surface itself.
            super.initVirtualDisplay(encoderSurface, resolution, listener);
            return;
        }
        RLog.d(TAG, "initVirtualDisplay with OpenGL, " + mWidth + "x" + mHeight);
        // These fields are published only on success; a failed setup leaves them unset and
        // mIsGlRendering false.
        mGlExecutor = executor;
        mGlListener = listener;
        mIsGlRendering = true;
        // The listener receives the SurfaceTexture's surface, so the VirtualDisplay's output
        // passes through drawFrame before it reaches the encoder.
        listener.onCreateVirtualDisplay(inputSurface);
    }

    @Override
    public void recordVirtualDisplay() {
        if (!mIsGlRendering) {
            super.recordVirtualDisplay();
            return;
        }
        // When the inherited awaitNextFrame returns false, no frame is drawn on this call.
        if (!awaitNextFrame()) {
            return;
        }
        // Local copy, because release may set the field to null at any moment.
        ExecutorService executor = mGlExecutor;
        if (executor == null) {
            return;
        }
        try {
            // Waits for the draw, so at most one drawFrame is queued at a time and onDataUpdate
            // follows a finished swap.
            executor.submit(this::drawFrame).get(GL_TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // After release has shut the executor down, submit is rejected. If isReleased() is
            // true the call is dropped quietly; otherwise the rejection is rethrown.
            if (isReleased()) {
                return;
            }
            throw e;
        } catch (ExecutionException e) {
            // Errors from drawFrame, such as a failed eglSwapBuffers, reach the caller as
            // IllegalStateException with the original cause.
            throw new IllegalStateException("draw frame failed: " + e.getCause(), e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can see it, and skips onDataUpdate.
            Thread.currentThread().interrupt();
            return;
        } catch (TimeoutException e) {
            throw new IllegalStateException("draw frame timed out", e);
        }
        FpsControlListener listener = mGlListener;
        if (listener != null) {
            listener.onDataUpdate();
        }
    }

    @Override
    public void release() {
        // The field is cleared before tear-down is queued, so a concurrent recordVirtualDisplay
        // finds null or a shut-down executor instead of drawing on freed resources.
        super.release();
        ExecutorService executor = mGlExecutor;
        mGlExecutor = null;
        if (executor == null) {
            return;
        }
        try {
            // Submitting before shutdown queues tear-down behind any pending drawFrame. Failures
            // and timeouts here are only logged.
            Future<?> future = executor.submit(this::tearDownGl);
            executor.shutdown();
            future.get(GL_TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            RLog.e(TAG, "release OpenGL error: " + e);
        }
    }

    /**
     * GL线程：在编码器surface上创建EGL环境，并返回VirtualDisplay绘制用的中间surface
     */
    private Surface setUpGl(Surface encoderSurface) {
        // Every exception thrown here reaches initVirtualDisplay, which logs it and falls back.
        if (encoderSurface == null) {
            throw new IllegalStateException("encoder surface is null");
        }
        // Each failed step sets its own handle back to null, so tearDownGl skips what was never
        // created. Later failures keep the display, so tear-down still terminates it.
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEglDisplay == null || mEglDisplay == EGL14.EGL_NO_DISPLAY) {
            mEglDisplay = null;
            throw new IllegalStateException("no EGL display");
        }
        // eglInitialize writes the major version at index 0 and the minor at index 1 of the same
        // array.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            mEglDisplay = null;
            throw new IllegalStateException("eglInitialize failed: " + eglError());
        }
        // RGBA 8-bit, ES 2.0 renderable, and EGL_RECORDABLE_ANDROID, so the window surface can
        // feed a video encoder's input surface.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        // Only one matching config is requested, and the first is used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] <= 0 || configs[0] == null) {
            throw new IllegalStateException("no recordable EGL config: " + eglError());
        }
        // An OpenGL ES 2.0 context with no shared context.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (mEglContext == null || mEglContext == EGL14.EGL_NO_CONTEXT) {
            mEglContext = null;
            throw new IllegalStateException("eglCreateContext failed: " + eglError());
        }
        // Window surface on the encoder's input surface, so each eglSwapBuffers hands one frame to
        // the encoder.
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], encoderSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        if (mEglSurface == null || mEglSurface == EGL14.EGL_NO_SURFACE) {
            mEglSurface = null;
            throw new IllegalStateException("eglCreateWindowSurface failed: " + eglError());
        }
        // Binds the context to the GL thread; every later GLES call on this thread draws into the
        // encoder surface.
        if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw new IllegalStateException("eglMakeCurrent failed: " + eglError());
        }

        // Attribute and uniform locations are looked up by the names used in the shaders, once,
        // for drawFrame.
        mProgram = createProgram();
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        mTexMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");

        // Texture id 0 means none was generated. The texture is set to linear filtering with
        // clamped edges on the external target, then unbound.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        if (mTextureId == 0) {
            throw new IllegalStateException("glGenTextures failed");
        }
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        // The VirtualDisplay fills buffers of mWidth x mHeight; those buffers arrive in mTextureId
        // when updateTexImage is called.
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
        mInputSurface = new Surface(mSurfaceTexture);
        return mInputSurface;
    }

    /**
     * GL线程：取最新画面，绘制到编码器surface并提交
     */
    private void drawFrame() {
        // Does nothing before setup or after tear-down.
        if (mEglSurface == null || mSurfaceTexture == null) {
            return;
        }
        // Latches the newest queued buffer. If none arrived since the last slot, the previous
        // image stays and is drawn again, so frames keep flowing to the encoder on a static
        // screen. The matrix is read afterwards because it belongs to the latched buffer.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);

        // Black clear, then one textured full-screen quad drawn with the program, the texture on
        // unit 0, and the two attribute arrays; the bindings are reset to 0 afterwards.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glUniformMatrix4fv(mTexMatrixHandle, 1, false, mTexMatrix, 0);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);

        // The presentation time is set before the swap, so the encoder stamps this frame with
        // System.nanoTime() taken at draw time.
        EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, System.nanoTime());
        if (!EGL14.eglSwapBuffers(mEglDisplay, mEglSurface)) {
            throw new IllegalStateException("eglSwapBuffers failed: " + eglError());
        }

        // Debug only: frame numbers count up from 1, and each put removes the entry 300 frames
        // older. For example, frame 301 adds key 301 and removes key 1, so this path keeps at most
        // 300 entries. The map is locked because other threads use it too.
        if (ScreenShare.getInstance().getDebug()) {
            // 调试模式下记录每帧送入编码器的时间，供MediaCodecVideoEncoder统计编码延时
            int frame = sFrameCount.incrementAndGet();
            Map<Integer, Long> timeMap = MirrorHelper.sEncodeTimeMap;
            synchronized (timeMap) {
                timeMap.put(frame, System.currentTimeMillis());
                timeMap.remove(frame - DEBUG_TIME_MAP_SIZE);
            }
        }
    }

    /**
     * GL线程：释放GL与EGL资源，可在任何初始化阶段调用
     */
    private void tearDownGl() {
        // Order matters. The input surface and SurfaceTexture are released first, then GL objects
        // are deleted while the context is still current, then the bindings are dropped before the
        // surface and context are destroyed, and finally the display is terminated. Every step
        // checks for null or 0, so this works after a partial setup.
        try {
            if (mInputSurface != null) {
                mInputSurface.release();
                mInputSurface = null;
            }
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
            if (mEglDisplay != null) {
                // glDelete calls need a context, so they run only when one was created.
                if (mEglContext != null) {
                    if (mProgram != 0) {
                        GLES20.glDeleteProgram(mProgram);
                    }
                    if (mTextureId != 0) {
                        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
                    }
                }
                EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                if (mEglSurface != null) {
                    EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
                }
                if (mEglContext != null) {
                    EGL14.eglDestroyContext(mEglDisplay, mEglContext);
                }
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(mEglDisplay);
            }
        } catch (Throwable e) {
            RLog.e(TAG, "tearDownGl error: " + e);
        } finally {
            // Resetting the handles makes a second call skip the EGL part.
            mProgram = 0;
            mTextureId = 0;
            mEglSurface = null;
            mEglContext = null;
            mEglDisplay = null;
        }
    }

    /**
     * The shaders are deleted right after linking; the linked program keeps working without them.
     * On a link failure the program is deleted and its info log goes into the exception.
     */
    private int createProgram() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new IllegalStateException("glCreateProgram failed");
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new IllegalStateException("link program failed: " + log);
        }
        return program;
    }

    /**
     * Returns a compiled shader id. On a compile failure the shader is deleted and its info log is
     * thrown.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new IllegalStateException("glCreateShader failed");
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("compile shader failed: " + log);
        }
        return shader;
    }

    /**
     * Four bytes per float, so the 8-float VERTICES array takes 32 bytes. The position is reset to
     * 0 so GL reads from the first value.
     */
    private static FloatBuffer toFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Formats the last EGL error code in hex; for example, a code of 12289 reads as "0x3001".
     */
    private static String eglError() {
        return "0x" + Integer.toHexString(EGL14.eglGetError());
    }
}
